// Stand-in for Material's com.google.android.material.internal.ThemeEnforcement (minified d):
// h = obtainStyledAttributes.
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class d_2 {

    private d_2() {
    }

    public static TypedArray h(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
        return context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes);
    }
}
