/*
 * Callback a child list uses to ask its parent to show the list for one SettingType.
 */
package app.melreto.ui;

import app.navigation.TechnicianListener;

public interface SettingSelectionListener extends TechnicianListener {
    void openSettingList(SettingType settingType);

    public enum SettingType {
        SENSOR, ROOM, FLOOR, CONTROL_MODE, OUTPUT, TIMER
    }
}
