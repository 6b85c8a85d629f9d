/*
 * Exposes a resource id for use as a key with View.setTag.
 */
package app.view;

import com.obronex.smartapp.R;

/**
 * Keys of the view tags the app sets.
 */
public class ViewTags {
    public static final int childrenAlphaTag = R.id.childrenAlphaTag;
}
