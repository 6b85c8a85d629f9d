// Stand-in for the TPA SDK's io.tpa.tpalib.LogLevel.
package io.tpa.tpalib;

public enum LogLevel {
    DEBUG
}
