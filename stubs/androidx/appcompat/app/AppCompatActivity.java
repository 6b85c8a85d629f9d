// Stand-in for androidx.appcompat.app.AppCompatActivity, over the framework action bar.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /** Null when the theme has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper on every call, unlike AppCompat, which keeps one action bar.
        return bar == null ? null : new ActionBar(bar);
    }
}
