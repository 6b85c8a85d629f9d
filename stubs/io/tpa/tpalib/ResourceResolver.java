// Stand-in for the TPA SDK's io.tpa.tpalib.ResourceResolver.
package io.tpa.tpalib;

interface ResourceResolver {
    Keys.Key resolve(String token);
}
