// Stand-in for androidx.viewpager.widget.PagerAdapter: supplies the pages of the ViewPager stand-in.
package androidx.viewpager.widget;

import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    /** Adds the page at position to container; returns the object that stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes a page that instantiateItem added. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);
}
