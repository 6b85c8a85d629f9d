// Stand-in for androidx.fragment.app.FragmentActivity (minified as c0.e_2), over android.app.Activity
// and its framework fragment manager.
package c0;

import android.app.Activity;

public class e_2 extends Activity {

    /** getSupportFragmentManager */
    public FragmentManager G() {
        return new FragmentManager(getFragmentManager());
    }
}
