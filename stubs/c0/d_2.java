// Stand-in for androidx.fragment.app.Fragment (minified as c0.d_2), written over android.app.Fragment.
// The code calls both the minified names and the readable ones; each minified name maps onto the
// framework member of the same meaning, so an override under either name takes part in the lifecycle.
package c0;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.animation.Animator;
import android.animation.ValueAnimator;

public class d_2 extends Fragment {

    // Lifecycle: the framework calls the readable name, which runs the minified one.

    /** onAttach */
    public void l0(Context context) { super.onAttach(context); }
    @Override public void onAttach(Context context) { l0(context); }

    /** onCreate */
    public void o0(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }
    @Override public void onCreate(Bundle savedInstanceState) { o0(savedInstanceState); }

    /** onCreateView */
    public View s0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return s0(inflater, container, savedInstanceState);
    }

    /** onResume */
    public void I0() { super.onResume(); }
    @Override public void onResume() { I0(); }

    /** onPause */
    public void E0() { super.onPause(); }
    @Override public void onPause() { E0(); }

    /** onDestroy */
    public void w0() { super.onDestroy(); }
    @Override public void onDestroy() { w0(); }

    /** onOptionsItemSelected */
    public boolean C0(MenuItem item) { return super.onOptionsItemSelected(item); }
    @Override public boolean onOptionsItemSelected(MenuItem item) { return C0(item); }

    /** onRequestPermissionsResult */
    public void H0(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        H0(requestCode, permissions, grantResults);
    }

    // Accessors and actions under their minified names.

    /** setArguments */
    public void r1(Bundle args) { setArguments(args); }
    /** getArguments */
    public Bundle y() { return getArguments(); }
    /** getActivity */
    public e_2 p() { return (e_2) getActivity(); }
    /** requireActivity */
    public e_2 l1() {
        e_2 activity = p();
        if (activity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }
    /** getParentFragment */
    public d_2 O() { return (d_2) getParentFragment(); }
    /** getChildFragmentManager */
    public FragmentManager D() { return new FragmentManager(getChildFragmentManager()); }
    /** getResources */
    public Resources Q() { return getResources(); }
    /** getContext */
    public Context E() { return getContext(); }
    /** getView */
    public View W() { return getView(); }
    /** getString */
    public String V(int resId) { return getString(resId); }
    /** setHasOptionsMenu */
    public void s1(boolean hasMenu) { setHasOptionsMenu(hasMenu); }
    /** requestPermissions */
    public void k1(String[] permissions, int requestCode) { requestPermissions(permissions, requestCode); }
    /** shouldShowRequestPermissionRationale */
    public boolean C1(String permission) { return shouldShowRequestPermissionRationale(permission); }
    /** startActivity */
    public void D1(Intent intent) { startActivity(intent); }

    /**
     * The code gives transactions view animations (R.anim, as androidx does); the framework
     * FragmentManager wants animators. The view animation runs on the fragment's view, and an
     * animator of the same length keeps the view in place until it ends.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (nextAnim == 0) return null;
        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        View view = getView();
        if (view != null) view.startAnimation(animation);
        return ValueAnimator.ofFloat(0f, 1f).setDuration(animation.getDuration());
    }
}
