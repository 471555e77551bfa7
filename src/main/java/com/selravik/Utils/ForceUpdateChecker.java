/*
 * Compares remote config values with the installed versionName and passes the update URL to a
 * listener when they differ. Callers build it with with(context), attach a listener with
 * onUpdateNeeded and then call check. check only reads values the remote config instance already
 * holds and starts no fetch itself.
 */
package com.selravik.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Asks for an update when remote config requires one and names another version than this app's
 * versionName. The keys are the ones Common sets defaults for.
 */
public class ForceUpdateChecker {

    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_URL = "force_update_store_url";

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    private final Context context;
    /**
     * Optional; when it is null, check does nothing.
     */
    private OnUpdateNeededListener onUpdateNeededListener;

    private ForceUpdateChecker(Context context) {
        this.context = context;
    }

    public static ForceUpdateChecker with(Context context) {
        return new ForceUpdateChecker(context);
    }

    public ForceUpdateChecker onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
        this.onUpdateNeededListener = onUpdateNeededListener;
        return this;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The required flag is tested first, so a version mismatch on its own never calls the
        // listener.
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED) && onUpdateNeededListener != null) {
            String currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
            // Any difference counts, not just a newer remote version: a remote 2.1 against an
            // installed 2.0 calls the listener, and so does a remote 1.9.
            if (!TextUtils.equals(currentVersion, getAppVersion())) {
                onUpdateNeededListener.onUpdateNeeded(remoteConfig.getString(KEY_UPDATE_URL));
            }
        }
    }

    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, this returned value is what check compares against
            // the remote version.
            return "";
        }
    }
}
