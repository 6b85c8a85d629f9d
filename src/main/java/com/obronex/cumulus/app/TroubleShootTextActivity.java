/*
 * Shows the longer explanation for a failed connection, chosen from two flags passed in by the
 * caller. putConnectionExtras writes the flags into an intent, and onCreate reads them back under
 * the same keys. The flags then select one of three titles and matching explanation texts. Back
 * and Up close the screen.
 */
package com.obronex.cumulus.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.smartapp.R;

public class TroubleShootTextActivity extends AppCompatActivity {
	private boolean connected;
	private boolean wifi;

	/**
	 * The extra keys written here must match those read in onCreate; renaming only one side makes
	 * the flag read as false.
	 */
	public static void putConnectionExtras(Intent intent,
			boolean connectionIsConnected, boolean connectionIsWifi) {
		intent.putExtra("ConnectionIsConnect", connectionIsConnected);
		intent.putExtra("ConnectionIsWifi", connectionIsWifi);
	}

	/**
	 * Same case order as getTitleText: no network first, then Wi-Fi, otherwise mobile.
	 */
	private int getExplanationText() {
		final int retVal;
		if (!this.connected) {
			retVal = R.string.troubleshooter_pairing_failed_no_network_explanation;

		} else if (this.wifi) {
			retVal = R.string.troubleshooter_pairing_failed_no_access_to_cc_cloud_wifi_explanation;
		} else {
			retVal = R.string.troubleshooter_pairing_failed_no_access_to_cc_cloud_mobile_explanation;
		}
		return retVal;
	}

	private int getTitleText() {
		final int retVal;
		if (!this.connected) {
			retVal = R.string.first_time_startup_pairing_failed_no_network;
		} else if (wifi) {
			retVal = R.string.first_time_startup_pairing_failed_no_access_to_cc_cloud_wifi;
		} else {
			retVal = R.string.first_time_startup_pairing_failed_no_access_to_cc_cloud_mobile;
		}
		return retVal;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("TroubleShootTextActivity", "onCreate: ");
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.network_troubleshooter_text);
		this.setTitle(R.string.first_time_startup_pairing_failed_troubleshoot);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		final Bundle connectionBundle = this.getIntent().getExtras();
		// Bundle.getBoolean returns false for an absent key, so an intent without these extras
		// selects the no-network texts.
		this.connected = connectionBundle.getBoolean("ConnectionIsConnect");
		this.wifi = connectionBundle.getBoolean("ConnectionIsWifi");
		final TextView titleText = (TextView) this.findViewById(R.id.textView1);
		titleText.setText(this.getTitleText());
		final TextView explanationText = (TextView) this
			.findViewById(R.id.maintextview);
		// Lets the explanation scroll inside its TextView when it is longer than the view.
		explanationText.setMovementMethod(new ScrollingMovementMethod());
		explanationText.setText(this.getExplanationText());

		final View backButton = this.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Log.d("TroubleShootTextActivity", "onOptionsItemSelected: finish");
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
