// Stand-in for androidx.appcompat.widget.LinearLayoutCompat (minified g0), the base of Material's
// ForegroundLinearLayout: the framework's LinearLayout.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class g0_2 extends LinearLayout {

    public g0_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
