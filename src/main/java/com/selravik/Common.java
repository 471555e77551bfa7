/*
 * Application class that holds app-wide static state and configures libraries when the process
 * starts. onCreate relaxes StrictMode's VM policy, turns on Firebase disk persistence with the
 * root kept synced, sets Remote Config defaults and fetches new values, sets AQuery network and
 * image-cache limits, and finally opens the default SharedPreferences. Screens read prefs and
 * selected_chat_room from here, so prefs is usable only after this onCreate has run.
 */
package com.selravik;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selravik.model.ChatRoom;

import java.util.HashMap;
import java.util.Map;

public class Common extends Application {

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    public static FirebaseUser currentUser;
    public static String regid;
    public static Integer current_version;
    public static DatabaseReference mDatabase;

    /**
     * The room the chat screen opens; ChatActivity reads its ids and background from here and
     * writes a newly chosen background back.
     */
    public static ChatRoom selected_chat_room;

    private static final String TAG = Common.class.getSimpleName();

    @Override
    public void onCreate() {

        super.onCreate();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // A builder with no detections set yields a VM policy that reports nothing.
        StrictMode.setVmPolicy(builder.build());

        try{
            // setPersistenceEnabled throws once the database is already in use; the exception is
            // ignored, and it also skips keepSynced on the root.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            FirebaseDatabase.getInstance().getReference().keepSynced(true);
        }catch (Exception e){

        }

        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


        Map<String, Object> remoteConfigDefaults = new HashMap<String, Object>();
        remoteConfigDefaults.put("force_update_required", false);
        remoteConfigDefaults.put("force_update_current_version", "1.0.0");
        remoteConfigDefaults.put("force_update_store_url", "https://play.google.com/store/apps/details?id=com.kittychatz");

        firebaseRemoteConfig.setDefaults(remoteConfigDefaults);
        // Fetched values count as fresh for 60 seconds and are activated only on a successful
        // fetch; until then the defaults above apply.
        firebaseRemoteConfig.fetch(60L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "remote config is fetched.");
                            firebaseRemoteConfig.activateFetched();
                        }
                    }
                });


        // AQuery caps on concurrent network requests, cached bitmap counts and bitmap pixel sizes.
        AjaxCallback.setNetworkLimit(8);
        BitmapAjaxCallback.setIconCacheLimit(100);
        BitmapAjaxCallback.setCacheLimit(100);
        BitmapAjaxCallback.setPixelLimit(400 * 400);
        BitmapAjaxCallback.setMaxPixelLimit(2000000);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

    }
}
