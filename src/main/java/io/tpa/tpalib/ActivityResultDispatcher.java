/*
 * Keeps one shared map from request codes to callbacks: registerCallback stores a callback under a
 * code, and onActivityResult later looks it up, calls it with a copy of the result intent and
 * removes the entry, so each registration fires at most once.
 */
package io.tpa.tpalib;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Class for delivering activity results via a callback.
 */
final class ActivityResultDispatcher {

	private static ActivityResultDispatcher instance;

	private SparseArray<ActivityResultCallback> callbacks;
	
	private ActivityResultDispatcher() {
		callbacks = new SparseArray<ActivityResultDispatcher.ActivityResultCallback>();
	}
	
	static ActivityResultDispatcher getInstance() {
		if (instance == null) {
			instance = new ActivityResultDispatcher();
		}
		return instance;
	}

	/**
	 * Delivers a result to the callback registered for the request code, then unregisters it.
	 */
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		ActivityResultCallback successCallback = callbacks.get(requestCode);

		if (successCallback != null) {
			// A null intent stays null; otherwise the callback gets a clone rather than the
			// caller's intent.
			successCallback.onResult(activity, resultCode, data == null ? null : (Intent) data.clone());
		}
		
		callbacks.remove(requestCode);
	}
	
	void registerCallback(int requestCode, ActivityResultCallback callback) {
		callbacks.append(requestCode, callback);
	}
	
	interface ActivityResultCallback {
		void onResult(Activity activity, int resultCode, Intent data);
	}

}
