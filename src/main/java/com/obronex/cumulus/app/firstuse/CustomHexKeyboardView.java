/*
 * Embeds a hex keypad layout in this view and turns each button press into key events for
 * whichever view has focus in the host activity's window. inflateKeypad wires the sixteen digit
 * buttons and OK through setupKey, which tags each button with its key code, and gives the back
 * button KEYCODE_DEL. One shared KeyClickListener reads that tag on each click and dispatches a
 * down then an up event to the focused view. setPositiveOnClickListener later swaps the OK
 * button's listener for a caller's own.
 */
package com.obronex.cumulus.app.firstuse;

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

import com.obronex.smartapp.R;

public class CustomHexKeyboardView extends RelativeLayout {

    private View keypadView;

    public CustomHexKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateKeypad(context);
    }

    /**
     * The tag stores the key code as an Integer, which KeyClickListener.onClick casts back; a
     * button wired to that listener without an Integer tag would make the cast fail.
     */
    public void setupKey(View.OnClickListener listener, TextView btn, String btnText, int keyCode) {
        btn.setText(btnText);
        btn.setOnClickListener(listener);
        btn.setHapticFeedbackEnabled(true);
        btn.setSoundEffectsEnabled(true);
        btn.setTag(keyCode);
    }


    public void inflateKeypad(Context context) {
        keypadView = LayoutInflater.from(context).inflate(R.layout.hex_keypad_layout, this);
        // The layout preview stops here, after inflation, because its context need not be an
        // Activity and the cast below would then fail.
        if (isInEditMode()) return;

        // The constructor's context must be an Activity, or construction throws
        // ClassCastException.
        View.OnClickListener keyClickListener = new KeyClickListener((Activity) context);

        setupKey(keyClickListener, keypadView.findViewById(R.id.button0), "0", KeyEvent.KEYCODE_0);
        setupKey(keyClickListener, keypadView.findViewById(R.id.button1), "1", KeyEvent.KEYCODE_1);
        setupKey(keyClickListener, keypadView.findViewById(R.id.button2), "2", KeyEvent.KEYCODE_2);
        setupKey(keyClickListener, keypadView.findViewById(R.id.button3), "3", KeyEvent.KEYCODE_3);
        setupKey(keyClickListener, keypadView.findViewById(R.id.button4), "4", KeyEvent.KEYCODE_4);
        setupKey(keyClickListener, keypadView.findViewById(R.id.button5), "5", KeyEvent.KEYCODE_5);
        setupKey(keyClickListener, keypadView.findViewById(R.id.button6), "6", KeyEvent.KEYCODE_6);
        setupKey(keyClickListener, keypadView.findViewById(R.id.button7), "7", KeyEvent.KEYCODE_7);
        setupKey(keyClickListener, keypadView.findViewById(R.id.button8), "8", KeyEvent.KEYCODE_8);
        setupKey(keyClickListener, keypadView.findViewById(R.id.button9), "9", KeyEvent.KEYCODE_9);
        setupKey(keyClickListener, keypadView.findViewById(R.id.buttonA), "A", KeyEvent.KEYCODE_A);
        setupKey(keyClickListener, keypadView.findViewById(R.id.buttonB), "B", KeyEvent.KEYCODE_B);
        setupKey(keyClickListener, keypadView.findViewById(R.id.buttonC), "C", KeyEvent.KEYCODE_C);
        setupKey(keyClickListener, keypadView.findViewById(R.id.buttonD), "D", KeyEvent.KEYCODE_D);
        setupKey(keyClickListener, keypadView.findViewById(R.id.buttonE), "E", KeyEvent.KEYCODE_E);
        setupKey(keyClickListener, keypadView.findViewById(R.id.buttonF), "F", KeyEvent.KEYCODE_F);
        setupKey(keyClickListener, keypadView.findViewById(R.id.buttonOK), context.getString(R.string.ok), KeyEvent.KEYCODE_ENTER);
        // The back button only gets a listener and a tag, so its text, haptic and sound settings
        // stay as the layout defines them.
        View clearButton = keypadView.findViewById(R.id.buttonBack);
        clearButton.setOnClickListener(keyClickListener);
        clearButton.setTag(KeyEvent.KEYCODE_DEL);
    }


    /**
     * Requires inflateKeypad to have run, which the constructor does. The OK button keeps its
     * KEYCODE_ENTER tag, but with this listener a press no longer sends a synthetic Enter.
     */
    public void setPositiveOnClickListener(View.OnClickListener listener) {
        TextView button = keypadView.findViewById(R.id.buttonOK);
        setupKey(listener, button, getContext().getString(R.string.ok), KeyEvent.KEYCODE_ENTER);
    }


    /**
     * Returning true consumes every touch that reaches this view itself, such as taps between
     * buttons, so they do not pass through to views behind the keypad.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }



    private static class KeyClickListener implements View.OnClickListener {

        private final Activity activity;

        public KeyClickListener(Activity context) {
            activity = context;
        }

        @Override
        public void onClick(View view) {

            // The target is looked up at click time, so presses go to whatever field has focus
            // then; with no focused view the press is silently dropped.
            View focusedView = activity.getWindow().getCurrentFocus();
            if (focusedView != null) {
                int keyCode = (Integer) view.getTag();
                focusedView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // A down then an up event form one complete press; for example the A button sends
                // KEYCODE_A down and then KEYCODE_A up.
                KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                focusedView.dispatchKeyEvent(keyEventDown);
                focusedView.dispatchKeyEvent(keyEventUp);
            }


        }
    }
}
