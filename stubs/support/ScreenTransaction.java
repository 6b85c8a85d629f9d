// Stand-in for the fragment transaction under the name FirstUseActivity imports it by
// (support.ScreenTransaction): the same class as c0.o_2 (androidx.fragment.app.FragmentTransaction).
package support;

import android.app.FragmentTransaction;

import c0.o_2;

public class ScreenTransaction extends o_2 {
    public ScreenTransaction(FragmentTransaction transaction) {
        super(transaction);
    }
}
