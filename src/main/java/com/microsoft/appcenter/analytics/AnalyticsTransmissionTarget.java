/*
 * Represents one analytics transmission target in a chain of parents and decides whether it is
 * enabled. A target counts as enabled only when its own stored flag and the stored flag of every
 * ancestor are true, each read from shared preferences under a key built from the Analytics prefix
 * and the token's target key. Each target owns one PropertyConfigurator, created in the
 * constructor with a reference back to the target. initInBackground stores the context and
 * registers that configurator on the channel. It must run before the configurator needs the
 * context to read the device ID.
 */
package com.microsoft.appcenter.analytics;

import android.content.Context;

import java.util.HashMap;

import com.microsoft.appcenter.channel.AbstractChannelListener;
import com.microsoft.appcenter.channel.Channel;
import com.microsoft.appcenter.ingestion.models.Log;

import com.microsoft.appcenter.ingestion.models.one.PartAUtils;
import com.microsoft.appcenter.utils.storage.SharedPreferencesManager;

/**
 * Transmission target keyed by a token; targets form a chain through their parent targets.
 */
public class AnalyticsTransmissionTarget {
    private final String transmissionTargetToken;
    /**
     * Null for a root target; areAncestorsEnabled and the configurator's fallback lookups follow
     * this link upward until they reach null.
     */
    final AnalyticsTransmissionTarget parentTarget;
    private final PropertyConfigurator propertyConfigurator;
    /**
     * Package-private and null until initInBackground runs; PropertyConfigurator reads it to get
     * the content resolver for the Android ID.
     */
    Context context;

    AnalyticsTransmissionTarget(String token, AnalyticsTransmissionTarget parent) {
        new HashMap<>();
        this.transmissionTargetToken = token;
        this.parentTarget = parent;
        this.propertyConfigurator = new PropertyConfigurator(this);
    }

    static Channel.Listener getChannelListener() {
        return new AbstractChannelListener() {
            @Override
            public void onPreparingLog(final Log log, final String containerId) {
                AnalyticsTransmissionTarget.prepareLog(log);
            }
        };
    }

    private static void prepareLog(Log log) {
    }

    public PropertyConfigurator getPropertyConfigurator() {
        return propertyConfigurator;
    }

    String getTransmissionTargetToken() {
        return transmissionTargetToken;
    }

    void initInBackground(Context context, Channel channel) {
        this.context = context;
        channel.addListener(propertyConfigurator);
    }

    /**
     * Enabled only if this target and every ancestor up to the root are enabled.
     */
    boolean isEnabled() {
        // Ancestors are checked first and the && stops early: with root → child → grandchild, a
        // false flag on the root disables the grandchild without reading its own flag.
        return areAncestorsEnabled() && isEnabledInStorage();
    }

    private boolean areAncestorsEnabled() {
        AnalyticsTransmissionTarget target = parentTarget;
        while (target != null) {
            if (!target.isEnabledInStorage()) {
                return false;
            }
            target = target.parentTarget;
        }
        return true;
    }

    private boolean isEnabledInStorage() {
        String enabledKey = getEnabledPreferenceKey();
        // A key that was never written reads as true, so a target nobody has disabled is enabled.
        return SharedPreferencesManager.getBoolean(enabledKey, true);
    }

    /**
     * Each token gets its own key: the Analytics prefix followed by the target key of the token.
     */
    private String getEnabledPreferenceKey() {
        return Analytics.getInstance().getEnabledPreferenceKeyPrefix() + PartAUtils.getTargetKey(transmissionTargetToken);
    }
}
