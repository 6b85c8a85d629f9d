/*
 * Fills the app, user and device fields of common schema logs just before the channel sends them.
 * It acts as a channel listener, which its target registers in initInBackground. For app ID, app
 * version, app name and user ID, it writes this configurator's own value when one is set.
 * Otherwise it walks the target's parent chain and copies the first non-null value it finds
 * through each ancestor's configurator getters. When deviceIdEnabled is true, it also writes the
 * Android ID as the device local ID. Other log types, logs for other targets, and targets in a
 * disabled chain pass through unchanged.
 */
package com.microsoft.appcenter.analytics;

import android.provider.Settings;

import com.microsoft.appcenter.channel.AbstractChannelListener;
import com.microsoft.appcenter.ingestion.models.Log;

import com.microsoft.appcenter.ingestion.models.one.AppExtension;
import com.microsoft.appcenter.ingestion.models.one.CommonSchemaLog;
import com.microsoft.appcenter.ingestion.models.one.DeviceExtension;
import com.microsoft.appcenter.ingestion.models.one.UserExtension;

/**
 * Fills common schema fields of logs sent to its own target, taking each unset value from the
 * nearest ancestor that has one.
 */
public class PropertyConfigurator extends AbstractChannelListener {
    /**
     * Indicates whether the Android ID should be included in the logs.
     */
    private boolean deviceIdEnabled;
    /**
     * This field and the three app fields start null, meaning unset; a null here makes
     * onPreparingLog fall back to an ancestor's value.
     */
    private String userId;
    /**
     * Transmission target.
     */
    private final AnalyticsTransmissionTarget transmissionTarget;
    private String appName;
    private String appId;
    private String appVersion;

    PropertyConfigurator(final AnalyticsTransmissionTarget target) {
        new EventProperties();
        this.transmissionTarget = target;
    }

    /**
     * These private getters are called on ancestor configurators during the fallback search, not
     * on this instance's own fields.
     */
    private String getAppName() {
        return appName;
    }

    private String getAppId() {
        return appId;
    }

    private String getAppVersion() {
        return appVersion;
    }

    private String getUserId() {
        return userId;
    }

    /**
     * Only common schema logs aimed at this very target, with the whole chain enabled, are
     * changed.
     */
    private boolean shouldOverridePartAFields(Log log) {
        // The tag is compared by reference, so a log tagged with a child target is not changed by
        // the parent's configurator even though the parent is in the child's chain. The enabled
        // check reads shared preferences for the whole chain on every log.
        return log instanceof CommonSchemaLog && log.getTag() == transmissionTarget && transmissionTarget.isEnabled();
    }

    @Override
    public void onPreparingLog(Log log, String containerId) {

        /* Check the log is to be sent to this target. */
        if (shouldOverridePartAFields(log)) {

            /* Start from parent when parent available. */
            AnalyticsTransmissionTarget target = transmissionTarget;

            /* Take existing common schema values. */
            CommonSchemaLog commonSchemaLog = (CommonSchemaLog) log;
            // These extension objects come from the log itself, so the setters below write
            // straight into the log being prepared.
            AppExtension app = commonSchemaLog.getExt().getApp();
            UserExtension user = commonSchemaLog.getExt().getUser();
            DeviceExtension device = commonSchemaLog.getExt().getDevice();

            /* Use this target's values, else the nearest parent's. */
            if (appId == null) {
                // The search starts at the parent and stops at the first non-null value or at the
                // root; if no ancestor has one, the field stays as it was.
                do {
                    // Example: for root (appId "r") → mid (appId null) → this (appId null), the
                    // first pass moves to mid and finds null, and the second pass moves to root,
                    // sets "r" and breaks.
                    target = target.parentTarget;
                    if (target == null) {
                        break;
                    }
                    String value = target.getPropertyConfigurator().getAppId();
                    if (value != null) {
                        app.setId(value);
                        break;
                    }
                } while (target != null);
            } else {
                // An own value always wins over an ancestor's and replaces whatever the log
                // already held.
                app.setId(appId);
            }
            if (appVersion == null) {
                // Restart from this target, since the previous search moved target; each field may
                // come from a different ancestor.
                target = transmissionTarget;
                do {
                    target = target.parentTarget;
                    if (target == null) {
                        break;
                    }
                    String value = target.getPropertyConfigurator().getAppVersion();
                    if (value != null) {
                        app.setVer(value);
                        break;
                    }
                } while (target != null);
            } else {
                app.setVer(appVersion);
            }
            if (appName == null) {
                target = transmissionTarget;
                do {
                    target = target.parentTarget;
                    if (target == null) {
                        break;
                    }
                    String value = target.getPropertyConfigurator().getAppName();
                    if (value != null) {
                        app.setName(value);
                        break;
                    }
                } while (target != null);
            } else {
                app.setName(appName);
            }
            // The user ID goes into the user extension's local ID, not into the app extension.
            if (userId == null) {
                target = transmissionTarget;
                do {
                    target = target.parentTarget;
                    if (target == null) {
                        break;
                    }
                    String value = target.getPropertyConfigurator().getUserId();
                    if (value != null) {
                        user.setLocalId(value);
                        break;
                    }
                } while (target != null);
            } else {
                user.setLocalId(userId);
            }
            // Unlike the other fields, the device ID is never inherited: only this configurator's
            // own flag counts.
            if (deviceIdEnabled) {
                // Needs the target's context, which is only set in its initInBackground call; the ID is written
                // with an "a:" prefix.
                device.setLocalId("a:" + Settings.Secure.getString(this.transmissionTarget.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }

        }
    }

}
