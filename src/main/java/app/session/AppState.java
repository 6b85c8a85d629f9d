/*
 * Two calls that pair up: start turns on ConnectManager and then the proxy connection, stop turns
 * both off in the same order.
 */
package app.session;

import app.client.ConnectManager;
import app.client.MdgProxy;
import app.dominion.mapping.HouseManager;

/**
 * Switches the connection to the MDG server (or the demo client) on and off: ConnectManager
 * listens for the control state and connects the selected house's thermostats once it is
 * connected.
 */
public class AppState {

    public void startCloudConnection() {
        // Started before connect, so it is already listening when a control state arrives.
        ConnectManager.getInstance().start();
        MdgProxy.connect();
        // Already connected: no new control state will come, so the house's peers are applied now.
        if (MdgProxy.isControlConnected()) {
            HouseManager.getInstance().clearSelection();
        }
    }

    public void stopCloudConnection() {
        ConnectManager.getInstance().stop();
        MdgProxy.disconnect();
    }
}
