/*
 * Hosts the first-use flow: it sets the container layout, runs ActivityHelper.setUp and shows
 * WelcomeFragment in R.id.container. When demo mode is chosen through DemoModeListener, it opens
 * MainActivity and finishes itself.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.os.Bundle;

import app.firstuse.fragments.DemoModeListener;
import app.firstuse.fragments.WelcomeFragment;

import helpers.ActivityHelper;

import com.obronex.cumulus.ui.BaseActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.smartapp.R;

public class FirstUseActivity extends BaseActivity implements DemoModeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firstuse_activity_container);

        ActivityHelper.setUp(this);

        // Replace rather than add, so a recreated activity ends up with one fresh WelcomeFragment
        // in the container instead of a stacked copy.
        FragmentTransaction fragmentTransaction = getScreenManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, WelcomeFragment.newInstance());
        fragmentTransaction.commit();

    }

    @Override
    public void onDemoSelected() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // Finishing removes this activity from the back stack, so Back from MainActivity does not
        // return to the welcome flow.
        finish();
    }
}
