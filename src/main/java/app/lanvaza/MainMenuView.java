/*
 * Runs a side menu made of a list of fixed entries and a house picker list that is inserted into
 * and removed from the container layout. The constructor wires both lists and the title tap,
 * registers with HeatingController, and calls updateMenu(false), so entries start disabled until a
 * SystemInfo update enables them. updateMenu changes the badge and enabled flags on shared static
 * entries and then refreshes the adapter. Picking a house selects it in HouseManager, refreshes
 * the title, collapses the picker and runs the collapse callback. Callers must call stop() to
 * unregister the status listener.
 */
package app.lanvaza;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.client.MdgProxy;

import app.dominion.mapping.HeatingController;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;

public class MainMenuView implements HeatingController.StatusListener {
    /**
     * Icon and title resource ids are fixed per entry, while badgeCount and enabled are changed in
     * place and read at bind time.
     */
    public static class MenuEntry {
        public int badgeCount = 0;
        public boolean enabled = true;
        public final int iconRes;
        public final int titleRes;

        public MenuEntry(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }

    /**
     * Static, so every MainMenuView shares these objects, and updateMenu on one instance changes
     * what any other instance shows.
     */
    public final static MenuEntry statusItem = new MenuEntry(R.drawable.ic_menu_status, R.string.mainmenu_status);
    public final static MenuEntry scheduleItem = new MenuEntry(R.drawable.ic_menu_schedule, R.string.mainmenu_schedule);
    public final static MenuEntry settingsItem = new MenuEntry(R.drawable.ic_menu_settings, R.string.mainmenu_settings);
    public final static MenuEntry devicesItem = new MenuEntry(R.drawable.ic_menu_devices, R.string.mainmenu_on_off_devices);

    static {
        new MenuEntry(R.drawable.ic_menu_news, R.string.mainmenu_news);
    }

    public final static MenuEntry helpItem = new MenuEntry(R.drawable.ic_menu_news, R.string.mainmenu_help);
    public final static MenuEntry exitDemoItem = new MenuEntry(R.drawable.ic_menu_exit_demo, R.string.settings_exit_demo_mode);

    private final ListView menuList;
    private final LayoutInflater inflater;
    private final TextView title;
    private final MenuAdapter menuAdapter;
    private final View divider;
    private final LinearLayout container;
    /**
     * Built in code rather than found in the layout, and it is part of the container only while
     * expanded.
     */
    private ListView houseList;

    private boolean houseListExpanded = false;
    private Runnable collapseListener;
    private OnItemClickListener itemClickListener;
    private int animTime;
    /**
     * Snapshot the picker shows, filled by refreshHouses only when expanding; it never contains
     * the currently selected house.
     */
    private List<House> houses = new ArrayList<>();
    private HouseManager houseStore = HouseManager.getInstance();

    public MainMenuView(LinearLayout v) {
        container = v;
        menuList = (ListView) v.findViewById(R.id.main_menu_listview);
        // Delay before the title caret icon is swapped after a toggle.
        animTime = v.getResources().getInteger(android.R.integer.config_shortAnimTime);

        houseList = new ListView(v.getContext(),null);
        houseList.setPadding(0,0,0,(int)v.getResources().getDimension(R.dimen.main_menu_house_element_padding_tb));
        houseList.setAdapter(new HouseAdapter());
        houseList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectHouse(position);
                // The picker is visible whenever a row can be tapped, so this toggle always
                // collapses it.
                toggleHouseList(true);
            }
        });

        divider = v.findViewById(R.id.main_menu_house_divider);

        title = (TextView) v.findViewById(R.id.main_menu_house_title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHouseList(true);
            }
        });
        // The adapter is built before inflater is assigned, but setAdapter runs later, so getView
        // already has an inflater.
        menuAdapter = new MenuAdapter(buildMenuItems());
        inflater = (LayoutInflater) menuList.getContext().getSystemService(Application.LAYOUT_INFLATER_SERVICE);
        // Registration lasts until stop() is called.
        HeatingController.getInstance().addListener(this);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An inactive item stays listed but ignores taps.
                if (menuAdapter.getItem(position).enabled) {
                    if (itemClickListener!=null) itemClickListener.onItemClick(parent,view,position,id);
                    // The activated highlight lasts only until the row is rebound, because
                    // bindMenuItem resets it to false.
                    view.setActivated(true);
                }
            }
        });
        // Start inactive: status, schedule and devices stay disabled until a SystemInfo update.
        updateMenu(false);
    }

    private List<MenuEntry> buildMenuItems() {
        List<MenuEntry> items = new ArrayList<MenuEntry>();
        items.add(statusItem);
        items.add(scheduleItem);
        items.add(settingsItem);
        items.add(devicesItem);
        items.add(helpItem);
        // The demo check runs once, when the menu is built, so the list does not change if demo
        // mode changes later.
        if (MdgProxy.isDemoMode()) {
            items.add(exitDemoItem);
        }
        return items;
    }



    /**
     * Reuses a recycled row if given and fills in the title, the tinted icon and the badge; for
     * example, badgeCount 3 shows "3", and 0 or less hides the badge.
     */
    private View bindMenuItem(MenuEntry item, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.main_menu_item, parent, false);
        }

        TextView tv = (TextView) view.findViewById(R.id.mainmenu_text);
        ImageView iv = (ImageView) view.findViewById(R.id.mainmenu_icon);
        TextView tvalert = (TextView) view.findViewById(R.id.mainmenu_alert);
        Drawable d = view.getResources().getDrawable(R.drawable.ic_notification);
        TintUtils.setTintResource(d, R.color.active_red);
        tvalert.setBackground(d);

        tv.setText(item.titleRes);
        iv.setImageResource(item.iconRes);
        TintUtils.setTintFromStateList(iv.getDrawable(), R.color.tint_list);
        if (item.badgeCount > 0) {
            tvalert.setText("" + item.badgeCount);
            tvalert.setVisibility(View.VISIBLE);
        } else {
            tvalert.setVisibility(View.GONE);
        }
        view.setActivated(false);
        tv.setEnabled(item.enabled);
        iv.setEnabled(item.enabled);
        return view;
    }


    private class HouseAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return houses.size();
        }

        @Override
        public Object getItem(int i) {
            return houses.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view==null) {
                view = inflater.inflate(R.layout.main_menu_house_item, viewGroup, false);
            }
            String name = houses.get(i).getNameText();
            TextView tv = (TextView) view.findViewById(R.id.house_text);
            tv.setText(name);
            return view;
        }
    }

    private class MenuAdapter extends BaseAdapter {
        private List<MenuEntry> items;

        public MenuAdapter(List<MenuEntry> items) {
            this.items = items;
        }

        public MenuEntry getItem(int position) { return items.get(position); }
        public int getCount() {
            return items.size();
        }
        public long getItemId(int position) {
            // Every entry reports id 0.
            return 0;
        }
        public boolean hasStableIds() {
            return false;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuEntry item = getItem(position);
            return bindMenuItem(item, convertView, parent);
        }
    }

    private void selectHouse(int i) {
        // i indexes the filtered, sorted snapshot, not HouseManager's own list.
        House h = houses.get(i);
        houseStore.selectHouse(h.getId());
        houseStore.clearSelection();
        updateTitle();
        if (collapseListener!=null) collapseListener.run();
    }

    private void toggleHouseList(boolean animate) {
        // Expanding reloads the snapshot and inserts the list at index 1 of the container, just
        // after its first child. The caret icon changes only when animate is true.
        if (houseListExpanded) {
            container.removeView(houseList);
            if (animate) title.postDelayed(new Runnable() {
                @Override
                public void run() {
                    title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_caret_down_expand, 0);
                }
            }, animTime);
        } else {
            refreshHouses();
            container.addView(houseList, 1);
            if (animate) title.postDelayed(new Runnable() {
                @Override
                public void run() {
                    title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_caret_down_collapse, 0);
                }
            }, animTime);
        }
        // The flag flips after the view change, so it always matches whether houseList is in the
        // container.
        houseListExpanded = !houseListExpanded;
    }

    private void updateTitle() {
        House house = houseStore.getSelectedHouse();
        // With no selected house, the previous title text stays.
        if (house!=null) title.setText(house.getNameText());
    }

    private void refreshHouses() {
        houses.clear();
        houses.addAll(houseStore.getHouses());
        // sort ascending
        Collections.sort(houses, new Comparator<House>() {
            @Override
            public int compare(House o1, House o2) {
                String name1 = o1.getNameText();
                String name2 = o2.getNameText();
                // Both named: compared ignoring case, so "attic" sorts before "Barn". Otherwise
                // named houses come before unnamed ones, and two unnamed houses compare equal.
                if (name1!=null&&name2!=null)
                    return name1.compareToIgnoreCase(name2);
                else
                    // houses without a name go last
                    return name1!=null ? -1 : name2!=null ? 1 : 0;
            }
        });
        // remove currently selected
        House selected = houseStore.getSelectedHouse();
        if (selected!=null) {
            for (Iterator<House> iterator = houses.iterator(); iterator.hasNext(); ) {
                House house = iterator.next();
                // Matches by id, so every copy of the selected house is dropped; with two houses,
                // the picker shows one.
                if (house.getId() == selected.getId())
                    iterator.remove();
            }
        }
    }

    @Override
    public void onUpdate(HeatingController.StatusListener.UpdateType updateType) {
        // NO_CONNECTION disables entries, SystemInfo enables them, and any other update type is
        // ignored.
        if (updateType==HeatingController.StatusListener.UpdateType.NO_CONNECTION) {
            updateMenu(false);
        } else if (updateType==HeatingController.StatusListener.UpdateType.SystemInfo) {
            updateMenu(true);
        }
    }

    public void collapseHouses() {
        if (houseListExpanded) {
            // Collapses without the delayed caret swap.
            toggleHouseList(false);
        }
    }

    public void updateMenu(boolean active) {
        int entryCount = HeatingController.getInstance().getEntryCount();
        // The status badge shows the controller's entry count and is hidden when that count is 0.
        statusItem.badgeCount = entryCount;
        boolean multiHouses = HouseManager.getInstance().getHouses().size()>1;
        // The title and divider, the only way to open the picker, are shown only when more than
        // one house exists.
        if (multiHouses) {
            title.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // Settings, help and exit-demo are never changed here, so they stay enabled.
        statusItem.enabled = active;
        scheduleItem.enabled = active;
        devicesItem.enabled = active;
        menuAdapter.notifyDataSetChanged();
        updateTitle();
    }

    public void stop() {
        HeatingController.getInstance().removeListener(this);
    }

    public void setCollapseListener(Runnable r) {
        this.collapseListener = r;
    }


    public void setItemClickListener(OnItemClickListener topLevelItemClickListener) {
        this.itemClickListener = topLevelItemClickListener;
    }
}
