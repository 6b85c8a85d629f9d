/*
 * Makes a list appear endless by reporting Integer.MAX_VALUE as its count and mapping every
 * position onto the wrapped adapter with position modulo realCount. Non-positional queries such as
 * view type count, stable ids and emptiness pass straight through. realCount is read in the
 * constructor and refreshed only in notifyDataSetChanged, so changes to the wrapped data must be
 * announced through this adapter for the mapping to follow them.
 */
package app.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Class used to add wrap-around capability to an adapter. After this decorator is applied, the
 * total count is set to integer max (2^31 - 1), and the actual count is factored in when reading
 * item data.
 *
 */
public class WrappedListAdapter extends BaseAdapter {

    /**
     * When the wrapped adapter is empty this is 0, and every position-based call below would then
     * throw ArithmeticException on the modulo.
     */
    private int realCount;
    private BaseAdapter wrappedAdapter;

    public WrappedListAdapter(BaseAdapter listAdapter) {
        if(listAdapter == null) {
            throw new IllegalArgumentException("listAdapter cannot be null.");
        }

        wrappedAdapter = listAdapter;
        realCount = wrappedAdapter.getCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrappedAdapter.areAllItemsEnabled();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // With realCount 7, position 100 maps to 100 % 7 = 2, the wrapped adapter's third row.
        return wrappedAdapter.getDropDownView(position % realCount, convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        return wrappedAdapter.getItem(position % realCount);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position % realCount);
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position % realCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrappedAdapter.getView(position % realCount, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return wrappedAdapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrappedAdapter.isEnabled(position % realCount);
    }

    @Override
    public void notifyDataSetChanged() {
        wrappedAdapter.notifyDataSetChanged();
        // The wrapped adapter is notified first and its count re-read before super notifies this
        // adapter's observers, so they see the updated mapping.
        realCount = wrappedAdapter.getCount();

        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        // realCount is not re-read here, so positions keep mapping onto the previous count.
        wrappedAdapter.notifyDataSetInvalidated();

        super.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // Fixed regardless of the wrapped data; the real size is applied only through the modulo
        // in the positional methods.
        return Integer.MAX_VALUE;
    }
}
