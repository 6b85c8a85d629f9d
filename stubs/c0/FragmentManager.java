// Stand-in for androidx.fragment.app.FragmentManager (its minified name is never written in the code),
// over android.app.FragmentManager.
package c0;

import support.ScreenTransaction;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction */
    public ScreenTransaction a() {
        return new ScreenTransaction(manager.beginTransaction());
    }

    public ScreenTransaction beginTransaction() {
        return a();
    }

    public d_2 findFragmentById(int id) {
        return (d_2) manager.findFragmentById(id);
    }

    /** findFragmentByTag */
    public d_2 c(String tag) {
        return (d_2) manager.findFragmentByTag(tag);
    }
}
