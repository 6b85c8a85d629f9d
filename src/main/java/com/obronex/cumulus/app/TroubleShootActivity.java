/*
 * Shows a network troubleshooting screen matched to the device's current connection. onCreate
 * reads the active network once into the connected and wifi flags. It then uses those flags to
 * choose both the heading text and a layout that is inflated into the container. The
 * troubleshooter button passes the same flags to TroubleShootTextActivity through
 * putConnectionExtras, and both the back button and Up close the screen.
 */
package com.obronex.cumulus.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.smartapp.R;

public class TroubleShootActivity extends AppCompatActivity {
	/**
	 * Both flags are set once in onCreate; wifi can be true only when connected is true.
	 */
	private boolean connected;
	private boolean wifi;

	/**
	 * Picks one of three layouts: no connection, connected over Wi-Fi, or any other connected
	 * network, which gets the mobile layout; getTroubleshooterTitle tests the flags in the same
	 * order.
	 */
	private int getTroubleshooterLayout() {
		final int retVal;
		if (!this.connected) {
			retVal = R.layout.troubleshooter_failconnect_network;
		} else if (this.wifi) {
			retVal = R.layout.troubleshooter_failconnect_wifi_internet_no_lan;
		} else {
			retVal = R.layout.troubleshooter_failconnect_mobile_internet;
		}
		return retVal;
	}

	private int getTroubleshooterTitle() {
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
		Log.d("TroubleShootActivity", "onCreate: ");
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.network_troubleshooter);

		this.setTitle(R.string.first_time_startup_pairing_failed_troubleshoot);

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		// A null active network counts as not connected, and the short-circuit in the next
		// statement keeps getType from being called on null.
		this.connected = networkInfo != null && networkInfo.isConnected();

		this.wifi = this.connected
			&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

		final TextView titleText = (TextView) this.findViewById(R.id.textView1);
		titleText.setText(this.getTroubleshooterTitle());
		final ViewGroup container = (ViewGroup) this
			.findViewById(R.id.container);
		// The chosen layout is added as a child of the container rather than replacing the
		// screen's content.
		this.getLayoutInflater().inflate(this.getTroubleshooterLayout(),
			container);

		final View backButton = this.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		final View troubleshooterButton = this
			.findViewById(R.id.troubleShooterButton);
		troubleshooterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final Intent intent = new Intent(TroubleShootActivity.this,
					TroubleShootTextActivity.class);
				// The text screen does not query the network itself, so it shows the state
				// captured when this screen opened.
				TroubleShootTextActivity.putConnectionExtras(intent,
					TroubleShootActivity.this.connected,
					TroubleShootActivity.this.wifi);
				startActivity(intent);

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Log.d("TroubleShootActivity", "onOptionsItemSelected: finish");
			this.finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

}
