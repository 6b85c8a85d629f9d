// Stand-in for the TPA SDK's io.tpa.tpalib.RemoteLogMode: remote logging is off.
package io.tpa.tpalib;

public enum RemoteLogMode {
    DISABLED
}
