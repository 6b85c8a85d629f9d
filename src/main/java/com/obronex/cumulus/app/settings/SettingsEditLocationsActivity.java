/*
 * Lets the user rename or delete rooms or houses, chosen by the "edit_type" intent extra: 1 uses a
 * RoomNameEditor and 2 a HouseNameEditor, both seen through the LocationItem interface. Tapping a
 * row opens a rename dialog that validates the trimmed name and stays open until the name passes.
 * Swiping rows only takes them out of the adapter and queues them in deletedItems while an undo
 * popup shows; undo empties the queue and reloads from the data source. Queued items are removed
 * for real in onStop, after which the app restarts at first use if the repository has no pairings
 * left.
 */
package com.obronex.cumulus.app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.db.HomeDatabase;
import app.dominion.mapping.RoomObserver;
import ui.ListSelectionTouchListener;
import app.ui.util.ViewUtils;
import app.ui.compat.DrawableUtil;

public class SettingsEditLocationsActivity extends AppCompatActivity implements RoomObserver
{
    /**
     * Keeps no state of its own; it builds each rename dialog for this activity.
     */
    private RenameHelper renameHelper = new RenameHelper();
    private UndoPopup undoPopup;

    /**
     * Items swiped away but not yet removed. The list is emptied on undo and again after removal
     * in onStop.
     */
    private List<LocationItem> deletedItems = new ArrayList<LocationItem>();
    private LocationAdapter adapter;
    private LocationItem dataSource;
    /**
     * Stays 0 until onCreate reads the extra. 1 means rooms and 2 means houses; any other value
     * picks the pairing wording in the undo popup.
     */
    private int editType = 0;


    private void redirectToFirstUseIfNeeded()
    {
        if (!HomeDatabase.getRepository().hasPairings())
        {
            Intent intent = new Intent(this, FirstUseActivity.class);
            // These flags clear the existing task, so this settings screen does not stay beneath
            // first use.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void removePendingItems()
    {
        // Removal happens only here, so an undo before onStop costs nothing. The queue is cleared
        // afterwards so that a later onStop does not remove the same items twice.
        for (LocationItem item : deletedItems)
        {
            removeItem(item);
        }
        deletedItems.clear();
    }

    private void removeItem(LocationItem item)
    {
        item.remove();
    }

    private class UndoClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Dropping the queue and reloading from the data source brings every swiped row back,
            // since none of them was removed yet.
            deletedItems.clear();
            refreshList();
            if (undoPopup.popupWindow.isShowing())
            {
                undoPopup.popupWindow.dismiss();
            }
        }
    }

    public void dismissUndoPopup()
    {
        // onStop calls this even when the popup was never shown, hence the check.
        if (undoPopup.popupWindow.isShowing())
        {
            undoPopup.popupWindow.dismiss();
        }
    }

    class UndoPopup
    {
        private Button undoButton;
        private TextView messageText;
        private PopupWindow popupWindow;
        private float density;

        private void updateButtonText()
        {
            // More than one queued item picks the undo_all string, otherwise the undo string.
            String buttonText = deletedItems.size() > 1 ?
                    getResources().getString(R.string.undo_all)
                    : getResources().getString(R.string.undo);
            undoButton.setText(buttonText);
        }

        private void updateMessage()
        {
            int textResource;
            int multiTextResource;
            if (editType == 2)
            {
                textResource = R.string.settings_edit_location_house_deleted;
                multiTextResource = R.string.settings_edit_location_houses_deleted;
            }
            else if (editType == 1)
            {
                textResource = R.string.settings_edit_location_room_deleted;
                multiTextResource = R.string.settings_edit_location_rooms_deleted;
            }
            else
            {
                textResource = R.string.settings_edit_location_pairing_deleted;
                multiTextResource = R.string.settings_edit_location_pairings_deleted;
            }

            // The plural string is formatted with the count, so three swiped rows give the plural
            // text with 3. An empty queue sets null text.
            String content = null;
            if (deletedItems.size() > 1)
            {
                content = getResources().getString(multiTextResource, deletedItems.size());
            }
            else if (deletedItems.size() >= 1)
            {
                content = getResources().getString(textResource);
            }

            messageText.setText(content);
        }

        public void init()
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the view lives in its own PopupWindow.
            View popupView = inflater.inflate(R.layout.undo_popup, null);

            undoButton = (Button) popupView.findViewById(R.id.undo);
            undoButton.setOnClickListener(new UndoClickListener());
            messageText = (TextView) popupView.findViewById(R.id.text);

            // The last argument false makes the popup non-focusable, so it does not take focus
            // from the list.
            popupWindow = new PopupWindow(
                    popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

            popupWindow.setAnimationStyle(R.style.undo_fade_animation);
            // Kept so that show can turn the 400 dp width cap into pixels.
            density = getResources().getDisplayMetrics().density;
        }

        public void show(final int width, final View view)
        {
            // The texts are refreshed on every show because the queue size changes between swipes.
            updateButtonText();
            updateMessage();

            float bottomOffset = getResources().getDimension(R.dimen.undo_bottom_offset);
            // The width is the smaller of 400 dp and 90% of the list. With density 2.0 and a 1080
            // px list, min(800, 972) gives 800 px.
            popupWindow.setWidth((int)(Math.min(density * 400, width * 0.9f)));
            popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)bottomOffset);
        }
    }

    public void refreshList()
    {
        // Rebuilds the whole list from the data source. Rows queued for deletion reappear because
        // their items still exist.
        adapter.clear();
        adapter.addAll(dataSource.getItems());
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_edit_locations);

        undoPopup = new UndoPopup();
        undoPopup.init();

        // getInt returns 0 when the extra is absent, and the next check rejects that.
        editType = getIntent().getExtras().getInt("edit_type");
        if (editType == 0)
        {
            throw new RuntimeException("No edit type was found");
        }
        if (editType == 1)
        {
            setTitle(R.string.settings_edit_locations);
            dataSource = new RoomNameEditor();
        }
        else if (editType == 2)
        {
            setTitle(R.string.settings_edit_houses);
            dataSource = new HouseNameEditor();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ListView lv = (ListView) findViewById(R.id.list);
        // The adapter starts empty and is filled by refreshList before it is attached to the list.
        adapter = new LocationAdapter(new ArrayList<>());
        refreshList();

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                SettingsEditLocationsActivity.LocationItem item = adapter.getItem(position);

                // When editType is 3, a tap does nothing.
                if (editType != 3)
                {
                    renameHelper.showRenameDialog(item);
                }
            }
        });

        ListSelectionTouchListener touchListener = new ListSelectionTouchListener(lv, new ListSelectionTouchListener.Callback()
        {
            @Override
            public void onItemsSelected(ListView listView, int[] selectedItems)
            {
                // Each selected row leaves the adapter, but its item is only queued; the popup
                // then reports the queue size.
                for (int position : selectedItems)
                {
                    LocationItem item = adapter.getItem(position);
                    SettingsEditLocationsActivity.this.deletedItems.add(item);
                    adapter.remove(item);
                }
                undoPopup.show(lv.getWidth(), lv);
            }

            @Override
            public boolean canSelect(int position)
            {
                // Every row may be swiped.
                return true;
            }
        });
        lv.setOnTouchListener(touchListener);
        lv.setOnScrollListener(touchListener.getScrollListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The popup goes first so that it does not outlive the visible activity. The queued items
        // are removed next, and only after that is the repository asked for pairings.
        dismissUndoPopup();
        removePendingItems();
        redirectToFirstUseIfNeeded();
    }

    public interface LocationItem
    {
        void remove();

        String getName();

        void rename(String text);

        List<Integer> validateName(String newName);

        List<LocationItem> getItems();

    }

    public class LocationAdapter extends ArrayAdapter<LocationItem>
    {
        /**
         * This is the same list the ArrayAdapter holds, so clear, addAll and remove on the adapter
         * show through here.
         */
        private final ArrayList<LocationItem> items;

        public LocationAdapter(ArrayList<LocationItem> items)
        {
            super(SettingsEditLocationsActivity.this, R.layout.settings_list_item, items);
            // Sorts the list passed in by name, ignoring case; when either name is null the
            // comparator returns 1.
            Collections.sort(items, new Comparator<LocationItem>()
            {
                @Override
                public int compare(LocationItem a, LocationItem b)
                {
                    String nameA = a.getName();
                    String nameB = b.getName();
                    return (nameA != null && nameB != null) ? nameA.compareToIgnoreCase(nameB) : 1;
                }
            });
            this.items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // A new row is inflated on each call; the recycled view argument is not used.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LocationItem item = items.get(position);
            View row = inflater.inflate(R.layout.settings_list_item, parent, false);

            TextView textView = (TextView) row.findViewById(R.id.textView);
            textView.setText(item.getName());

            return row;
        }
    }

    class RenameHelper
    {
        private String buildErrorMessage(List<Integer> errorIds)
        {
            StringBuilder builder = new StringBuilder();
            // Needs at least one id, and the caller only calls it with a non-empty list. Messages
            // are joined by blank lines, so two ids give the first text, an empty line, then the
            // second text.
            builder.append(getResources().getString(errorIds.get(0)));
            for (int index = 1; index < errorIds.size(); index++)
            {
                builder.append("\n\n" + getResources().getString(errorIds.get(index)));
            }
            return builder.toString();
        }

        private void saveName(LocationItem item, String text)
        {
            Log.d("SettingsEditLocationsActivity", "saveName: " + text);
            item.rename(text);
            // The row shows the item's new name; a reload would bring back rows swiped away.
            adapter.notifyDataSetChanged();
        }

        public void showRenameDialog(LocationItem item)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsEditLocationsActivity.this, R.style.AppTheme_RenameAlertDialog);
            builder.setTitle(R.string.settings_edit_location_rename);
            EditText text = new EditText(builder.getContext());
            text.setText(item.getName());
            text.setTextColor(DrawableUtil.getColor(SettingsEditLocationsActivity.this, R.color.text_black));
            builder.setView(text);

            // Both buttons get null listeners here; the positive one is replaced once the dialog
            // is shown.
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, null);


            // The whole old name is selected so that typing replaces it.
            text.selectAll();
            text.requestFocus();
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new RenameDialogShowListener(this, text, item));
            // Asks for the soft keyboard to be visible when the dialog window appears.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
            // Colors are applied after show, once the dialog's buttons exist.
            ViewUtils.applyDialogColors(dialog, getResources());
        }

        class RenameDialogShowListener implements DialogInterface.OnShowListener
        {
            final RenameHelper helper;
            final EditText text;
            final LocationItem item;

            RenameDialogShowListener(RenameHelper renameHelper, EditText text, LocationItem item)
            {
                helper = renameHelper;
                this.text = text;
                this.item = item;
            }

            @Override
            public void onShow(final DialogInterface dialog)
            {
                // Own listener so that the dialog stays open when the name is invalid
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new RenameSaveClickListener(dialog));
            }

            class RenameSaveClickListener implements View.OnClickListener
            {
                final DialogInterface dialog;

                RenameSaveClickListener(DialogInterface dialog)
                {
                    this.dialog = dialog;
                }

                @Override
                public void onClick(View dialogView)
                {
                    // Trimmed, so "  Kitchen " is both checked and saved as "Kitchen".
                    String newName = text.getText().toString().trim();

                    // A null or empty list means the name is accepted.
                    List<Integer> errorIds = item.validateName(newName);
                    if (errorIds != null && errorIds.size() > 0)
                    {
                        // The error shows on the field, and the dialog stays open for another try.
                        text.setError(helper.buildErrorMessage(errorIds));
                        Toast.makeText(SettingsEditLocationsActivity.this, "Error 123", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Renames, redraws the list, then closes the dialog.
                        helper.saveName(item, newName);
                        dialog.dismiss();
                    }
                }
            }
        }


    }
}
