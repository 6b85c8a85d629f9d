/*
 * Shows the selected house's pairings as a list in which each room header row is followed by that
 * room's pairing rows, all built by Pairing.loadPairings through an empty Pairing instance. If the
 * house lets users be edited, pairing rows (never headers) can be swiped away. Swiped rows are
 * queued with an undo popup, and undo empties the queue and reloads the list. Queued pairings are
 * revoked in onStop, after which the app restarts at first use if no pairings remain in the
 * repository.
 */
package com.obronex.cumulus.app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.List;

import app.db.HomeDatabase;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.RoomObserver;
import ui.ListSelectionTouchListener;

public class SettingsShowPairingsActivity extends AppCompatActivity implements RoomObserver {
   private PairingUndoPopup undoPopup;

   /**
    * Swiped pairings waiting to be revoked; the list is cleared on undo and again after revoking
    * in onStop.
    */
   private List<Pairing> deletedPairings = new ArrayList<>();
   private PairingAdapter adapter;

   /**
    * Used only to call loadPairings.
    */
   Pairing manager = new Pairing();


   private void redirectToFirstUseIfNeeded() {
      if (!HomeDatabase.getRepository().hasPairings()) {
         Intent intent = new Intent(this, FirstUseActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(intent);
      }
   }

   private void removePendingItems() {
      for (Pairing item : deletedPairings) {
         removeItem(item);
      }
      deletedPairings.clear();
   }

   private void removeItem(Pairing item) {
      // revoke sends nothing for this device's own pairing, so removing that row only hides it
      // until the next load.
      item.revoke();
   }

   private class PairingUndoClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         // Nothing has been revoked yet, so a fresh load restores every swiped row.
         deletedPairings.clear();
         refreshList();
         if (undoPopup.popupWindow.isShowing()) {
            undoPopup.popupWindow.dismiss();
         }
      }
   }

   public void dismissUndoPopup() {
      if (undoPopup.popupWindow.isShowing()) {
         undoPopup.popupWindow.dismiss();
      }
   }

   class PairingUndoPopup {
      private Button undoButton;
      private TextView messageText;
      private PopupWindow popupWindow;
      private float density;

      private void updateButtonText() {
         String buttonText = deletedPairings.size() > 1 ?
               getResources().getString(R.string.undo_all)
               : getResources().getString(R.string.undo);
         undoButton.setText(buttonText);
      }

      private void updateMessage() {
         // Always uses the pairing strings. More than one queued pairing formats the plural string
         // with the count, and an empty queue sets null text.
         int textResource = R.string.settings_edit_location_pairing_deleted;
         int multiTextResource = R.string.settings_edit_location_pairings_deleted;

         String content = null;
         if (deletedPairings.size() > 1) {
            content = getResources().getString(multiTextResource, deletedPairings.size());
         } else if (deletedPairings.size() >= 1) {
            content = getResources().getString(textResource);
         }

         messageText.setText(content);
      }

      public void init() {
         LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View popupView = inflater.inflate(R.layout.undo_popup, null);

         undoButton = (Button) popupView.findViewById(R.id.undo);
         undoButton.setOnClickListener(new PairingUndoClickListener());
         messageText = (TextView) popupView.findViewById(R.id.text);

         popupWindow = new PopupWindow(
               popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

         popupWindow.setAnimationStyle(R.style.undo_fade_animation);
         density = getResources().getDisplayMetrics().density;
      }

      public void show(final int width, final View view) {
         updateButtonText();
         updateMessage();

         float bottomOffset = getResources().getDimension(R.dimen.undo_bottom_offset);
         // The width is capped at 400 dp or at 90% of the list width, whichever is smaller.
         popupWindow.setWidth((int) (Math.min(density * 400, width * 0.9f)));
         popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) bottomOffset);
      }
   }

   public void refreshList() {
      adapter.clear();
      // Clears the list and loads it again from the peers' data models, so the rows follow any
      // change in that data.
      adapter.addAll(manager.loadPairings());
   }

   /**
    * Called when the activity is first created.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.settings_edit_locations);
      setTitle(R.string.settings_paired_devices);

      undoPopup = new PairingUndoPopup();
      undoPopup.init();


      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);

      ListView lv = (ListView) findViewById(R.id.list);
      List<Pairing> pairings = manager.loadPairings();
      // The adapter wraps this list; refreshList then clears it and loads it again.
      adapter = new PairingAdapter(pairings);
      refreshList();
      lv.setAdapter(adapter);

      // Without the right to edit users, no swipe listener is set and the list cannot be changed
      // from here.
      if (HouseManager.getInstance().getSelectedHouse().canEditUsers()) {
         ListSelectionTouchListener touchListener = new ListSelectionTouchListener(lv, new ListSelectionTouchListener.Callback() {
            @Override
            public void onItemsSelected(ListView listView, int[] selectedItems) {
               for (int position : selectedItems) {
                  // Each row is taken out of the adapter by equals, which matches the header flag,
                  // peer and id. The row is then queued until onStop.
                  Pairing item = adapter.getItem(position);
                  SettingsShowPairingsActivity.this.deletedPairings.add(item);
                  adapter.remove(item);
               }
               undoPopup.show(lv.getWidth(), lv);
            }

            @Override
            public boolean canSelect(int position) {
               // Only pairing rows can be removed, not the headers
               return adapter.getItemViewType(position) == 1;
            }
         });
         lv.setOnTouchListener(touchListener);
         lv.setOnScrollListener(touchListener.getScrollListener());
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         // Respond to the action bar's Up/Home button
         case android.R.id.home:
            finish();
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The popup is dismissed before revoking, and the first-use check runs last, after the
      // revokes have been sent.
      dismissUndoPopup();
      removePendingItems();
      redirectToFirstUseIfNeeded();
   }

   public class PairingAdapter extends ArrayAdapter<Pairing> {
      /**
       * This is the same list the ArrayAdapter holds, so adapter changes are visible here.
       */
      private final List<Pairing> items;

      public PairingAdapter(List<Pairing> items) {
         super(SettingsShowPairingsActivity.this, R.layout.settings_list_item, items);

         this.items = items;
      }

      @Override
      public int getItemViewType(int position) {
         Pairing item = getItem(position);
         // Type 0 marks header rows and 1 marks pairing rows; canSelect relies on the value 1.
         if (item.isHeader()) {
            return 0;
         } else {
            return 1;
         }
      }

      @Override
      public int getViewTypeCount() {
         // Must match the two values that getItemViewType returns.
         return 2;
      }

      @Override
      public View getView(int position, View view, ViewGroup parent) {
         Log.d("SettingsShowPairingsActivity", "getView: " + position);
         LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         Pairing pairing = items.get(position);

         int type = getItemViewType(position);
         // Header rows use the group layout and pairing rows the list item layout; the passed view
         // is always replaced.
         switch (type) {
            case 0:
               view = inflater.inflate(R.layout.settings_group_item, parent, false);
               break;
            case 1:
               view = inflater.inflate(R.layout.settings_list_item, parent, false);
               break;
         }

         TextView textView = (TextView) view.findViewById(R.id.textView);
         textView.setText(pairing.getName());

         return view;
      }
   }

}
