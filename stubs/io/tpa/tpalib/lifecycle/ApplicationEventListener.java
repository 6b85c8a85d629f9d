// Stand-in for the TPA SDK's io.tpa.tpalib.lifecycle.ApplicationEventListener.
package io.tpa.tpalib.lifecycle;

public interface ApplicationEventListener {
    void onApplicationResumed();

    void onApplicationStopped();
}
