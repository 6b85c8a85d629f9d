// Stand-in for androidx.appcompat.app.AppCompatActivity (minified as c_2; AppCompatActivity is the
// same class under its readable name and extends this one), over the framework action bar.
package androidx.appcompat.app;

import c0.e_2;

public class c_2 extends e_2 {

    /** getSupportActionBar: null when the theme has no action bar */
    public ActionBar R() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    public ActionBar getSupportActionBar() {
        return R();
    }
}
