package app.ui.base;

import c0.d_2;

/**
 * Base of the app's fragments.
 */
public class BaseFragment extends d_2 {
}
