// Stand-in for the TPA SDK's io.tpa.tpalib.LogOutput: where TpaManager writes log lines.
package io.tpa.tpalib;

public enum LogOutput {
    CONSOLE
}
