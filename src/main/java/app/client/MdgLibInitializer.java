/*
 * Constructing it builds one MDG library status with fixed flags.
 */
package app.client;

import com.obnefen.mdglib.MdgLib;

public class MdgLibInitializer {
    public MdgLibInitializer() {
        new MdgLib.MdgStatus(false, true, false, false, false);
    }
}
