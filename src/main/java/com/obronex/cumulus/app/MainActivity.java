/*
 * Builds the main screen from activity_main and hands every lifecycle step to one
 * MainScreenController. The controller refreshes on resume, resets on pause, is released on
 * destroy, and shows connection changes reported by the base activity. Back is consumed only when
 * it changes the active screen of the RootNavigationView.
 */
package com.obronex.cumulus.app;

import android.os.Bundle;

import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.smartapp.R;

import app.home.MainScreenController;
import app.ui.GlassPaneActivity;

/**
 * The main screen: menu, schedule circle and rooms in one horizontal scroller, driven by
 * MainScreenController.
 */
public class MainActivity extends GlassPaneActivity {

    private RootNavigationView root;
    private MainScreenController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The circle pane is one screen wide; RootNavigationView takes its left edge as the circle's position.
        findViewById(R.id.glassPane).getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
        root = (RootNavigationView) findViewById(R.id.main_root_navigation_view);
        // The controller keeps the activity and the root view for the activity's whole life and is
        // released in onDestroy.
        controller = new MainScreenController(this, root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.refreshOnResume();
    }

    @Override
    protected void onPause() {
        controller.resetMainScreen();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        controller.unregisterAndRelease();
        super.onDestroy();
    }

    @Override
    protected void onConnectionStateChanged(boolean connectionState) {
        super.onConnectionStateChanged(connectionState);
        controller.showConnectionState(connectionState);
    }

    /**
     * Back returns to the circle when RootNavigationView moves there; otherwise the default
     * handling finishes the screen.
     */
    @Override
    protected boolean handleBackPressed() {
        RootNavigationView.Screen before = root.getActive();
        root.resetToCircle();
        // Comparing the active screen before and after tells whether the reset moved anything;
        // when the circle is already active, this returns false and the base class handles back.
        return root.getActive() != before;
    }
}
