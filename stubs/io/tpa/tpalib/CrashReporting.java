// Stand-in for the TPA SDK's io.tpa.tpalib.CrashReporting (its Mode and Reporter types).
package io.tpa.tpalib;

public final class CrashReporting {

    public enum Mode {
        DISABLED
    }

    public interface Reporter {
    }
}
