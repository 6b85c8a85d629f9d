// Stand-in for androidx.fragment.app.FragmentActivity, over android.app.Activity and its framework
// fragment manager.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on every call; androidx returns one manager.
        return new FragmentManager(getFragmentManager());
    }
}
