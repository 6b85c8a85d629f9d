/*
 * Built once per inflated step view: the constructor looks up the four bar views and wires back
 * and next to the listener, and the chained setters return this. Info and action buttons get click
 * handlers only through setInfoAction and setAction. withArguments lets a host adjust the next and
 * back buttons from fragment arguments.
 */
package app.setup.listeners;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.smartapp.R;

/**
 * Wires the bottom bar (layout nav_bar, included in each step's layout) of an inflated view:
 * back calls {@link NavigationListener#goBack()}, next calls {@link NavigationListener#next()},
 * the info button and the extra action button run the given Runnables.
 */
public class BackPressHandler {
    /** Argument keys read by {@link #withArguments(Bundle)}. */
    public static final String KEY_RIGHT_VISIBLE = "BottomBar_rightVisible";
    /**
     * Value types: the visible keys are booleans, the right text is a string resource id.
     */
    public static final String KEY_RIGHT_TEXT = "BottomBar_rightText";
    public static final String KEY_LEFT_VISIBLE = "BottomBar_leftVisible";

    private final TextView backButton;
    private final TextView nextButton;
    private final View infoButton;
    private final TextView actionButton;

    public BackPressHandler(View root, final NavigationListener listener) {
        // The root must contain nav_back and nav_next, since their click listeners are set at
        // once; nav_info and nav_action are only touched by the setters.
        backButton = (TextView) root.findViewById(R.id.nav_back);
        nextButton = (TextView) root.findViewById(R.id.nav_next);
        infoButton = root.findViewById(R.id.nav_info);
        actionButton = (TextView) root.findViewById(R.id.nav_action);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.goBack();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.next();
            }
        });
    }

    /** Applies the bar options a host put in the fragment's arguments; absent keys change nothing. */
    public BackPressHandler withArguments(Bundle args) {
        // Null arguments leave the bar as it is.
        if (args == null) {
            return this;
        }
        if (args.containsKey(KEY_RIGHT_VISIBLE)) {
            // Right is the next button and left the back button.
            setNextVisible(args.getBoolean(KEY_RIGHT_VISIBLE));
        }
        if (args.containsKey(KEY_LEFT_VISIBLE)) {
            setBackVisible(args.getBoolean(KEY_LEFT_VISIBLE));
        }
        if (args.containsKey(KEY_RIGHT_TEXT)) {
            // Read with getInt as a string resource id and passed to setText(int).
            setConfirmText(args.getInt(KEY_RIGHT_TEXT));
        }
        return this;
    }

    public BackPressHandler setBackEnabled(boolean enabled) {
        // A disabled back button stays visible but ignores clicks.
        backButton.setEnabled(enabled);
        return this;
    }

    public BackPressHandler setBackVisible(boolean visible) {
        // Back is hidden with GONE, which frees its space, but next with INVISIBLE, which keeps
        // its space in the layout.
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public BackPressHandler setNextVisible(boolean visible) {
        nextButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public BackPressHandler setConfirmText(int textRes) {
        nextButton.setText(textRes);
        return this;
    }

    public BackPressHandler setInfoVisibility(int visibility) {
        infoButton.setVisibility(visibility);
        return this;
    }

    public BackPressHandler setInfoAction(final Runnable action) {
        // Setting the action also makes the info button visible.
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        return this;
    }

    /** Shows the extra action button; it runs the given action. */
    public BackPressHandler setAction(final Runnable action) {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        return this;
    }

    public BackPressHandler setActionVisibility(int visibility) {
        actionButton.setVisibility(visibility);
        return this;
    }

    /** The label of the extra action button. */
    public BackPressHandler setTitleRes(int textRes) {
        // Sets the text of the extra action button, not a screen title.
        actionButton.setText(textRes);
        return this;
    }
}
