// Stand-in for Material's R.styleable (minified j2.i): k = ForegroundLinearLayout and its indexes
// l = android:foreground, m = android:foregroundGravity, n = foregroundInsidePadding. As with a
// library's R in an app build, the values are the app's generated ones.
package j2;

import com.obronex.smartapp.R;

public final class i_2 {

    private i_2() {
    }

    public static final int[] k = R.styleable.ForegroundLinearLayout;
    public static final int l = R.styleable.ForegroundLinearLayout_android_foreground;
    public static final int m = R.styleable.ForegroundLinearLayout_android_foregroundGravity;
    public static final int n = R.styleable.ForegroundLinearLayout_foregroundInsidePadding;
}
