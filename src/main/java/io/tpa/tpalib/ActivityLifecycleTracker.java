package io.tpa.tpalib;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import io.tpa.tpalib.lifecycle.ActivityEventListener;
import io.tpa.tpalib.lifecycle.ApplicationEventListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Class used for tracking activity lifecycle.
 */
public class ActivityLifecycleTracker {

	/**
	 * Keyed by activity hash code. An activity stays here from its resume until its stop, so an
	 * empty map means no activity is visible.
	 */
	private SparseArray<ActivityState> activityStates;

	private Set<ApplicationEventListener> applicationListeners;
	private Set<ActivityEventListener> activityListeners;
	
	private Activity currentActivity;
	
	ActivityLifecycleTracker(Application application) {
		activityStates = new SparseArray<ActivityState>();
		applicationListeners = new HashSet<ApplicationEventListener>();
		activityListeners = new HashSet<ActivityEventListener>();
		
		application.registerActivityLifecycleCallbacks(new ActivityLifecycleForwarder(this));
	}

	/**
	 * Returns whether an activity is active.
	 * Note: It doesn't care if it is resumed or paused.
	 */
	public static boolean isActive(Activity activity) {
		// Activity.isDestroyed exists only from API 17; older versions can only check isFinishing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return !activity.isFinishing() && !activity.isDestroyed();
		} else {
			return !activity.isFinishing();
		}
	}
	
	/**
	 * Adds a new activity listener.
	 */
	public void addActivityListener(ActivityEventListener listener) {
		activityListeners.add(listener);
	}
	
	/**
	 * Adds a new application listener.
	 */
	public void addApplicationListener(ApplicationEventListener listener) {
		applicationListeners.add(listener);
	}
	
	/**
	 * Called when an activity is created.
	 */
	public void dispatchActivityCreated(Activity activity, Bundle savedInstanceState) {
		for (ActivityEventListener al:activityListeners) {
			al.onActivityCreated(activity, savedInstanceState);
		}
	}
	
	public Activity getCurrentActivity() {
		return currentActivity;
	}
	
	/**
	 * Called when an activity is paused.
	 */
	public void dispatchActivityPaused(Activity activity) {
		// A paused activity stays in the map, so moving between activities does not look like the
		// app stopping.
		activityStates.put(activity.hashCode(), ActivityState.PAUSED);
		
		for (ActivityEventListener al:activityListeners) {
			al.onActivityPaused(activity);
		}
	}
	
	/**
	 * Called when an activity is resumed.
	 */
	public void dispatchActivityResumed(Activity activity) {
		//application "resume" detection
		if (activityStates.size() == 0) {
			// An empty map means nothing was between resume and stop, so this resume brings the
			// app back. Application listeners hear it before activity listeners.
			for (ApplicationEventListener al:applicationListeners) {
				al.onApplicationResumed();
			}
		}
		
		for (ActivityEventListener al:activityListeners) {
			al.onActivityResumed(activity);
		}
		
		// Recorded only after the listeners run, so the emptiness check above sees the state from
		// before this resume.
		activityStates.put(activity.hashCode(), ActivityState.RESUMED);
		
		currentActivity = activity;
	}

	/**
	 * Called when saving instance state of an activity is requested.
	 */
	public void dispatchActivitySaveInstanceState(Activity activity, Bundle outState) {
		for (ActivityEventListener al:activityListeners) {
			al.onActivitySaveInstanceState(activity, outState);
		}
	}

	
	/**
	 * Called when an activity is stopped.
	 */
	public void dispatchActivityStopped(Activity activity) {
		// Another activity may already have resumed. If A starts B, then B resumes before A stops,
		// and B must stay current.
		if (currentActivity != null && currentActivity == activity) {
			currentActivity = null;
		};
		
		// Example: A resumed, A starts B. A pauses (1 entry), B resumes (2), A stops (1), so no
		// stop event is sent. The event fires only when the last entry leaves.
		activityStates.delete(activity.hashCode());
		
		//application "stop"
		if (activityStates.size() == 0) {
			for (ApplicationEventListener al:applicationListeners) {
				al.onApplicationStopped();
			}
		}
	}
	
	
	enum ActivityState {
		RESUMED,
		PAUSED
	}
	
	/**
	 * Class that hooks up to the Activity lifecycle callbacks and forwards the calls to the tracker.
	 */
	private static class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks {
		
		private ActivityLifecycleTracker tracker;
		
		ActivityLifecycleForwarder(ActivityLifecycleTracker tracker) {
			this.tracker = tracker;
		}
		
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// Each callback drops null activities before they reach the tracker.
			if (activity != null) {
				tracker.dispatchActivityCreated(activity, savedInstanceState);
			}
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (activity != null) {
				tracker.dispatchActivityPaused(activity);
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (activity != null) {
				tracker.dispatchActivityResumed(activity);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			if (activity != null) {
				tracker.dispatchActivitySaveInstanceState(activity, outState);
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
			
		}

		@Override
		public void onActivityStopped(Activity activity) {
			if (activity != null) {
				tracker.dispatchActivityStopped(activity);
			}
		}
		
	}
}
