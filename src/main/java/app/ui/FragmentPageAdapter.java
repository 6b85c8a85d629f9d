/*
 * Abstract pager adapter whose subclasses supply a BaseFragment per position. Each page is added
 * to the pager's container in its own transaction and removed again when the pager drops it.
 */
package app.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.ui.base.BaseFragment;

/**
 * Pager adapter whose pages are fragments, added to the pager through the given fragment manager.
 */
public abstract class FragmentPageAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPageAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract BaseFragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment fragment = getItem(position);
        // The returned fragment is the page key the pager later passes back to destroyItem.
        fragmentManager.beginTransaction().add(container.getId(), fragment).commit();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // commit is asynchronous, so the removal completes after this method returns.
        fragmentManager.beginTransaction().remove((Fragment) object).commit();
    }
}
