/*
 * Holds the notification settings that Gson parses from the manifest meta-data. These are the
 * channel id, name and description, the default icon and background resource names, three display
 * switches, and two sets of four retry timings. Most timing fields are not readable one by one.
 * Each set is packed into a new RetryPolicy whenever one is asked for, so every caller gets a
 * policy whose time budget starts at that call.
 */
package com.melravo.unity.notifications.models;

import com.melravo.unity.notifications.networking.IRetryPolicy;
import com.melravo.unity.notifications.networking.RetryPolicy;

/**
 * The notifications settings, read by Gson from the manifest meta-data NOTIFICATION_CONFIG.
 * Java getters, so Kotlin code may read each value as a property or call its getter.
 */
public class NotificationConfig {
    /**
     * There are no setters because Gson fills these private fields by reflection. A key missing
     * from the JSON leaves its field at the Java default: null, 0 or false.
     */
    private String channelId;
    private String channelName;
    private String channelDescription;
    private String defaultStatusBarIconName;
    private int defaultStatusBarIconTint;
    private String defaultCollapsedIconName;
    private String defaultExpandedBackgroundName;
    private boolean showNotificationsInForeground;
    private boolean showNotificationsForThirdPartyProviders;
    private boolean requestPermissionOnAppStartup;
    private long imageLoadingMinRetryDelayMs;
    private long imageLoadingMaxRetryDelayMs;
    private long imageLoadingRequestTimeoutMs;
    private long imageLoadingRetriesTimeoutMs;
    private long analyticsMinRetryDelayMs;
    private long analyticsMaxRetryDelayMs;
    private long analyticsRequestTimeoutMs;
    private long analyticsRetriesTimeoutMs;

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelDescription() {
        return channelDescription;
    }

    public String getDefaultStatusBarIconName() {
        return defaultStatusBarIconName;
    }

    public int getDefaultStatusBarIconTint() {
        return defaultStatusBarIconTint;
    }

    public String getDefaultCollapsedIconName() {
        return defaultCollapsedIconName;
    }

    public String getDefaultExpandedBackgroundName() {
        return defaultExpandedBackgroundName;
    }

    public boolean getShowNotificationsInForeground() {
        return showNotificationsInForeground;
    }

    public boolean getShowNotificationsForThirdPartyProviders() {
        return showNotificationsForThirdPartyProviders;
    }

    public boolean getRequestPermissionOnAppStartup() {
        return requestPermissionOnAppStartup;
    }

    /**
     * This is the only timing with its own getter. VolleyNetworkService.loadBitmap takes a retries
     * timeout as a separate argument besides the policy, and this value can supply it.
     */
    public long getImageLoadingRetriesTimeoutMs() {
        return imageLoadingRetriesTimeoutMs;
    }

    /**
     * A new policy on each call: a RetryPolicy counts its time budget from when it is made.
     */
    public IRetryPolicy getImageLoadingRetryPolicy() {
        // The four longs must follow RetryPolicy's constructor order: min delay, max delay,
        // request timeout, retries timeout. A swapped pair would still compile.
        return new RetryPolicy(imageLoadingMinRetryDelayMs, imageLoadingMaxRetryDelayMs,
                imageLoadingRequestTimeoutMs, imageLoadingRetriesTimeoutMs);
    }

    /**
     * Built the same way as the image-loading policy, with a new RetryPolicy on each call, but
     * from the four analytics timings.
     */
    public IRetryPolicy getAnalyticsRetryPolicy() {
        return new RetryPolicy(analyticsMinRetryDelayMs, analyticsMaxRetryDelayMs,
                analyticsRequestTimeoutMs, analyticsRetriesTimeoutMs);
    }
}
