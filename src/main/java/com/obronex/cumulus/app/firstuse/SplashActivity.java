/*
 * Shows a splash screen on a red window background, then opens MainActivity if HomeDatabase
 * reports pairings or FirstUseActivity if not. The first onResume schedules navigation 900 ms
 * later, and later resumes navigate at once. The launched flag lets navigateOnce start the next
 * screen only once per instance.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.smartapp.R;

import io.tpa.tpalib.lifecycle.TpaNoCheck;

import app.dominion.mapping.RoomObserver;

import app.db.HomeDatabase;

public class SplashActivity extends AppCompatActivity implements TpaNoCheck, RoomObserver {

    /**
     * pendingStart is cleared by the first onResume once the delayed start is posted; resumed
     * tracks whether the activity is in the foreground, which the delayed task checks.
     */
    private boolean pendingStart = true;
    private boolean launched = false;
    private boolean resumed = false;

    private void navigateOnce() {
        if (launched) return;
        launched = true;
        navigateToNext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.active_red)));
        setContentView(R.layout.firstuse_splash);
        pendingStart = true;
        launched = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (pendingStart) {
            pendingStart = false;
            // Navigate after a short delay, but only if still in the foreground
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    // If the activity was paused before the 900 ms passed, this does nothing; the
                    // next onResume then finds pendingStart false and navigates right away.
                    if (resumed) navigateOnce();
                }
            }, 900);
        } else {
            navigateOnce();
        }
    }

    private void navigateToNext() {
        boolean hasDevices = HomeDatabase.getInstance().hasPairings();

        Intent next = hasDevices
                ? new Intent(SplashActivity.this, MainActivity.class)
                : new Intent(SplashActivity.this, FirstUseActivity.class);
        startActivity(next);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // show it again.
        finish();
    }


}
