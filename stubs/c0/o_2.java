// Stand-in for androidx.fragment.app.FragmentTransaction (minified as c0.o_2), over
// android.app.FragmentTransaction. support.ScreenTransaction is the same class under its other name.
package c0;

import android.app.FragmentTransaction;

public class o_2 {
    private final FragmentTransaction transaction;

    public o_2(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** replace(containerViewId, fragment, tag) */
    public o_2 j(int containerViewId, d_2 fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    /** replace(containerViewId, fragment) */
    public o_2 i(int containerViewId, d_2 fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public o_2 replace(int containerViewId, d_2 fragment) {
        return i(containerViewId, fragment);
    }

    /** setCustomAnimations(enter, exit): view animations, run by d_2.onCreateAnimator */
    public o_2 k(int enter, int exit) {
        transaction.setCustomAnimations(enter, exit);
        return this;
    }

    /** setTransition */
    public o_2 l(int transition) {
        transaction.setTransition(transition);
        return this;
    }

    /** addToBackStack */
    public o_2 d(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** commit */
    public int f() {
        return transaction.commit();
    }

    public int commit() {
        return f();
    }
}
