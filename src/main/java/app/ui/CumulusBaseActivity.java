/*
 * Base activity that turns control-connection events from the proxy into UI callbacks for
 * subclasses and routes back presses through an optional action. A setContentView overload creates
 * the connection handler, onStart and onStop add and remove its listener, and onResume and onPause
 * gate delivery through the resumed flag. Callbacks are posted to the UI thread, and each
 * connection state arrives just after a loading-state call of false.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.client.ConnectionEvent;
import app.client.MdgProxy;
import app.client.Transport;

/**
 * Base class for activities of the app.
 * Provides a central unit of listening to connection state events.
 * Handles back pressed.
 */
public class CumulusBaseActivity extends AppCompatActivity {

    /**
     * True between onResume and onPause; while it is false, connection and spinner notifications
     * are dropped rather than queued.
     */
    protected boolean resumed;
    /**
     * Created only by a setContentView overload. onResume throws without it, and onStart, onStop
     * and onDestroy use it unchecked, so subclasses must set their content in onCreate.
     */
    private ConnectionLostHandler connectionHandler;

    /**
     * Each setContentView call replaces the handler; subclasses override this to look up views
     * once the content exists.
     */
    protected void createConnectionHandler() {
        connectionHandler = new ConnectionLostHandler();
    }

    public void resetConnection() {
        connectionHandler.reset();
    }

    public class ConnectionLostHandler {
        /**
         * True at creation, after pause and after reset; resume replays the last known state only
         * when it is false.
         */
        private boolean needsRefresh = true;
        private boolean connected = false;
        private boolean spinnerVisible = false;

        private final Transport.TransportListener connectionListener = new ConnectionListener();

        /**
         * Reports connected without changing the stored flag and asks subclasses to hide the
         * spinner.
         */
        public void reset() {
            needsRefresh = true;
            spinnerVisible = false;
            notifyConnectionState(true);
            updateSpinner();
        }

        public ConnectionLostHandler() {
        }

        public void destroy() {
        }

        public void startListening() {
            MdgProxy.addListener(connectionListener);
        }

        public void stopListening() {
            MdgProxy.removeListener(connectionListener);
        }

        public void pause() {
            needsRefresh = true;
        }

        /**
         * After a pause needsRefresh is true, so nothing is replayed here, and onResume then
         * reports the proxy's live state instead.
         */
        public void resume() {
            if (!needsRefresh)
                notifyConnectionState(connected);
            needsRefresh = false;
            updateSpinner();
        }

        /**
         * resumed is checked on the calling thread when the event arrives, not when the posted
         * runnable runs.
         */
        public void notifyConnectionState(final boolean state) {
            if (resumed) {
                CumulusBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadingStateChanged(false);
                        onConnectionStateChanged(state);
                    }
                });
            }
        }

        public void updateSpinner() {
            if (resumed) {
                CumulusBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads spinnerVisible when the runnable runs, not when it was posted.
                        onSpinnerVisibilityChanged(spinnerVisible);
                    }
                });
            }
        }


        private class ConnectionListener extends Transport.TransportListener {
            @Override
            public void onControlStateChanged(ConnectionEvent event) {
                // Any event other than control_connected is treated as a lost connection.
                if (event == ConnectionEvent.control_connected) {
                    connected = true;
                    Log.d("ConnectionLostHandler", "connectionOk");
                    notifyConnectionState(connected);
                } else {
                    connected = false;
                    Log.d("ConnectionLostHandler", "connectionFailed");
                    notifyConnectionState(connected);
                }
            }
        }

    }


    private Runnable backPressedAction = null;

    public void setBackPressedAction(Runnable runnable) {
        backPressedAction = runnable;
    }


    /**
     * A set action replaces all other handling; otherwise the default runs only if
     * handleBackPressed returns false.
     */
    @Override
    public final void onBackPressed() {
        if (backPressedAction != null)
            backPressedAction.run();
        else {
            if (!handleBackPressed())
                super.onBackPressed();
        }
    }

    protected boolean handleBackPressed() {
        return false;
    }

    @Override
    protected void onDestroy() {
        connectionHandler.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
        connectionHandler.pause();
    }

    @Override
    protected void onResume() {
        if (connectionHandler == null) {
            throw new IllegalStateException("Subclasses of CumulusBaseActivity must invoke setContentView()");
        }
        super.onResume();

        resumed = true;
        connectionHandler.resume();
        // Pushes the live connection state on every resume, which covers events dropped while
        // paused.
        connectionHandler.notifyConnectionState(MdgProxy.isControlConnected());
    }

    @Override
    protected void onStart() {
        super.onStart();

        connectionHandler.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();

        connectionHandler.stopListening();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        createConnectionHandler();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        createConnectionHandler();
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        createConnectionHandler();
    }


    /*
        Overridable callbacks:
     */

    protected void onLoadingStateChanged(boolean loadingState) {
    }

    protected void onConnectionStateChanged(boolean connectionState) {
    }

    protected void onSpinnerVisibilityChanged(boolean show) {
    }
}
