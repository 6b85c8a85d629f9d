package app.ui.util;

/**
 * The interface sets no rule for calling refresh() while isRefreshing() is true; implementers
 * decide.
 */
public interface Refreshable {
    /**
     * Look whether we are refreshing or not.
     *
     * @return true if we are refreshing.
     */
    boolean isRefreshing();

    /**
     * Refresh.
     */
    void refresh();
}
