/*
 * Opens HelpContextualActivity with the given URL under the KEY_HELP_URL extra, then applies
 * ActivityTransitions' transition to the calling activity.
 */
package app.setup.phaseone;

import android.app.Activity;
import android.content.Intent;

import com.obronex.cumulus.app.firstuse.setup.flow.HelpContextualActivity;

public class HelpLauncher {
    public static void start(Activity context, String url) {
        Intent intent = new Intent(context, HelpContextualActivity.class);
        intent.putExtra("KEY_HELP_URL", url);
        context.startActivity(intent);
        ActivityTransitions.applyTransition(context);
    }
}
