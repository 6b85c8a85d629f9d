// Stand-in for the TPA SDK's io.tpa.tpalib.TokenSource.
package io.tpa.tpalib;

interface TokenSource {
    String getToken();
}
