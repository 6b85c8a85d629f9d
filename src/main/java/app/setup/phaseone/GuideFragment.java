/*
 * Shows a paged help guide. onCreateView reads parallel text and image resource arrays from the
 * arguments and builds one HelpImageFragment page per index. It wires a navigation bar whose back
 * and next first move through the pages, and only at either end pass to the host activity. An
 * optional per-page overlay array controls an info button: tapping it shows an overlay with that
 * page's description, and the close button hides it again.
 */
package app.setup.phaseone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;
import app.ui.FragmentPageAdapter;

public class GuideFragment extends BaseFragment implements NavigationListener {
    /**
     * Number of pages, the shorter of the two argument arrays; read by the adapter's getCount()
     * and by next().
     */
    private int pageCount;
    /**
     * Host activity, set in onAttach; it receives next() and goBack() once the pager is already at
     * the last or first page.
     */
    private NavigationListener listener;
    private BackPressHandler navBar;
    private RelativeLayout overlay;
    private ViewPager pager;

    /**
     * Sets the info button for the page at position. With no overlay array, or an entry of -1, the
     * button is hidden; any other entry is a string resource put into the overlay's description.
     * For example, {-1, id} hides info on page 0 and shows the text for id on page 1.
     */
    private void showHint(int position, int[] helpOverlay, TextView description) {
        if(helpOverlay != null) {
            int overlayId = helpOverlay[position];
            if(overlayId == -1) {
                navBar.setInfoVisibility(View.GONE);
            }
            else {
                navBar.setInfoVisibility(View.VISIBLE);
                description.setText(overlayId);
            }
        }
        else {
            navBar.setInfoVisibility(View.GONE);
        }
    }

    /**
     * Shared by the close button and the overlay itself. Only a click whose view id is
     * close_button hides the overlay; clicks on the overlay match no case, so it stays open, and
     * being clickable it takes touches meant for views beneath it.
     */
    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.close_button:
                    overlay.setVisibility(View.GONE);
                    return;
            }
        }
    };

    /**
     * Passed to the nav bar as its info action; it only reveals the overlay, whose text showHint
     * has already set for the current page.
     */
    private final Runnable showOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            overlay.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle fragmentArgs = getArguments();

        // HelpOverlay may be absent, while the text and image arrays must both be present.
        final int[] helpTexts = fragmentArgs.getIntArray("HelpTexts");
        final int[] helpImages = fragmentArgs.getIntArray("HelpImages");
        final int[] helpOverlay = fragmentArgs.getIntArray("HelpOverlay");
        if(helpTexts == null || helpImages == null)
            throw new IllegalArgumentException("Arguments are mandatory");

        // Extra entries in the longer array are ignored, e.g. 5 texts and 4 images give 4 pages.
        pageCount = Math.min(helpTexts.length, helpImages.length);

        View root = inflater.inflate(R.layout.fragment_guide, container, false);

        overlay = (RelativeLayout)root.findViewById(R.id.info_overlay);
        TextView subHeader = (TextView)root.findViewById(R.id.info_subheader);
        TextView description = (TextView)root.findViewById(R.id.info_description);
        View closeButton = root.findViewById(R.id.close_button);
        closeButton.setOnClickListener(closeClickListener);
        overlay.setOnClickListener(closeClickListener);
        subHeader.setVisibility(View.GONE);

        TextView title = (TextView)root.findViewById(R.id.info_header);
        title.setText(R.string.help);

        pager = (ViewPager)root.findViewById(R.id.pager);
        // Pages are built on demand by index, each getting the text and image entries at that
        // position; the image entry selects the animation in HelpImageFragment.
        pager.setAdapter(new FragmentPageAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public BaseFragment getItem(int position) {
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putInt("HelpText", helpTexts[position]);
                fragmentArgs.putInt("HelpImage", helpImages[position]);

                HelpImageFragment fragment = new HelpImageFragment();
                fragment.setArguments(fragmentArgs);
                return fragment;
            }
        });

        // This fragment is the navigation listener, so the nav bar's back and next go through
        // goBack() and next() below. Info starts invisible until showHint sets it.
        navBar = new BackPressHandler(root, this).withArguments(getArguments()).setInfoVisibility(View.INVISIBLE).setInfoAction(showOverlayRunnable);
        // Keeps the info button in step with whichever page the user swipes or steps to.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showHint(position, helpOverlay, description);
            }
        });

        // The page listener only reacts to later changes, so the first page's hint is set here
        // directly.
        showHint(0, helpOverlay, description);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help, menu);
    }

    /**
     * The help action opens the FAQ address through HelpLauncher; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_help:
                HelpLauncher.start(getActivity(), getString(R.string.http_app_faq));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requesting an options menu makes the framework call onCreateOptionsMenu to add the help
     * action.
     */
    public GuideFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Steps forward one page with animation; on the last page, e.g. item 2 of 3, it hands off to
     * the host's next() instead.
     */
    @Override
    public void next() {
        int currentItem = pager.getCurrentItem();

        if(currentItem + 1 < pageCount)
            pager.setCurrentItem(currentItem + 1, true);
        else
            listener.next();
    }

    /**
     * Steps back one page; on page 0 it hands off to the host's goBack(), leaving the guide.
     */
    @Override
    public void goBack() {
        int currentItem = pager.getCurrentItem();

        if(currentItem > 0)
            pager.setCurrentItem(currentItem - 1, true);
        else
            listener.goBack();
    }

    /**
     * Fails at attach time if the host cannot receive navigation calls, before onCreateView needs
     * it.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
