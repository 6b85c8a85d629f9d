// Stand-in for io.tpa.tpalib.lifecycle.TpaNoCheck of the TPA logging SDK: the marker by which an
// activity opts out of the SDK's per-activity check.
package io.tpa.tpalib.lifecycle;

public interface TpaNoCheck {
}
