/*
 * Inflates a numeric keypad and turns taps on its keys into key events for whatever view has focus
 * in the host activity. Each key's tag holds its key code, and one shared KeyClickListener reads
 * it and sends a down and then an up event to the focused view.
 */
package com.obronex.shared.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.KeyIds;
import app.resources.LayoutIds;
import app.resources.StringIds;

public class CustomKeyboardView extends RelativeLayout {

    private View rootView;

    // Triples of key view id, digit label and key code
    private int keyLayout[] = {
            KeyIds.key_1, 1, KeyEvent.KEYCODE_1,
            KeyIds.key_2, 2, KeyEvent.KEYCODE_2,
            KeyIds.key_3, 3, KeyEvent.KEYCODE_3,
            KeyIds.key_4, 4, KeyEvent.KEYCODE_4,
            KeyIds.key_5, 5, KeyEvent.KEYCODE_5,
            KeyIds.key_6, 6, KeyEvent.KEYCODE_6,
            KeyIds.key_7, 7, KeyEvent.KEYCODE_7,
            KeyIds.key_8, 8, KeyEvent.KEYCODE_8,
            KeyIds.key_9, 9, KeyEvent.KEYCODE_9,
            KeyIds.key_0, 0, KeyEvent.KEYCODE_0
    };

    private static class KeyClickListener implements View.OnClickListener {
        private final Activity activity;

        public KeyClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            View currentFocus = activity.getWindow().getCurrentFocus();

            // Taps while nothing has focus are ignored.
            if (currentFocus != null) {
                // The tag is the boxed key code set by configureKey or by the delete key setup.
                int keyCode = (Integer) v.getTag();
                currentFocus.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                currentFocus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                currentFocus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            }
        }
    }

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateKeyboard(context);
    }

    public void configureKey(OnClickListener listener, TextView view, String text, int tag) {
        view.setText(text);
        view.setOnClickListener(listener);
        view.setHapticFeedbackEnabled(true);
        view.setSoundEffectsEnabled(true);
        view.setTag(tag);
    }

    public void inflateKeyboard(Context context) {
        rootView = LayoutInflater.from(context).inflate(LayoutIds.custom_keyboard, this);

        // In the layout editor only the layout is shown; the Activity cast and the listeners are
        // skipped.
        if(isInEditMode())
            return;

        // The context must be an Activity; any other context throws ClassCastException here.
        KeyClickListener clickListener = new KeyClickListener((Activity) context);

        // Steps through keyLayout three entries at a time: view id, label, key code.
        for (int i = 0; i < keyLayout.length; i+=3) {
            configureKey(clickListener, ((TextView) rootView.findViewById(keyLayout[i])),
                    "" + keyLayout[i+1],
                    keyLayout[i+2]);
        }

        configureKey(clickListener, ((TextView) rootView.findViewById(KeyIds.key_enter)),
                context.getString(StringIds.enter),
                KeyEvent.KEYCODE_ENTER);

        // The delete key keeps its layout label and only gets the listener and its code.
        View deleteButton = rootView.findViewById(KeyIds.key_delete);
        deleteButton.setOnClickListener(clickListener);
        deleteButton.setTag(KeyEvent.KEYCODE_DEL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the keyboard itself, so it does not pass to views
        // behind it.
        return true;
    }
}
