// Stand-in for the TPA SDK's io.tpa.tpalib.lifecycle.ActivityEventListener.
package io.tpa.tpalib.lifecycle;

import android.app.Activity;
import android.os.Bundle;

public interface ActivityEventListener {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);
}
