// Stand-in for the TPA SDK's io.tpa.tpalib.Keys (the Key type that KeyResolver hands out).
package io.tpa.tpalib;

final class Keys {

    static final class Key {
    }
}
