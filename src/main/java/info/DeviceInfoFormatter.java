/*
 * Builds a text listing of every value a device data model yields. forEachValue hands each group,
 * param and byte array to a callback, which appends one line with the bytes in hex.
 */
package info;

import app.dominion.mapping.DeviceDataModel;
import app.wifi.AppUtils;

/**
 * Text dump of a thermostat's data for the debug dialog: one line per value,
 * "group/param: hex bytes".
 */
public class DeviceInfoFormatter {

    public static String format(DeviceDataModel model) {
        final StringBuilder text = new StringBuilder();
        // A null model gives an empty string instead of throwing.
        if (model != null) {
            model.forEachValue(new DeviceDataModel.ValueVisitor() {
                @Override
                public void accept(int group, int param, byte[] data) {
                    // Lines appear in the order forEachValue visits them, and each ends with '\n',
                    // so a non-empty result ends with a newline.
                    text.append(group).append('/').append(param).append(": ")
                            .append(AppUtils.bytesToHex(data)).append('\n');
                }
            });
        }
        return text.toString();
    }
}
