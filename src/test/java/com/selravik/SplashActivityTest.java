/*
 * Covers the sign-up screen: filling in nickname, gender and interest; a successful sign-up that
 * stores the user and opens the main screen; the failure and inactive-button paths; the
 * half-second forward for a user who is already signed in; and the forced-update dialog driven by
 * remote config. fill and signUp share the form steps. signUp checks what a successful sign-up
 * leaves: a started MainActivity, a userid pref equal to the auth uid, and an fcm_token on the
 * user node.
 */
package com.selravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SplashActivityTest extends TestSupport {

    private static SplashActivity fill(String nickname, int genderBtn, int interestBtn) {
        SplashActivity splash = start(SplashActivity.class, null);
        ((EditText) splash.findViewById(R.id.username_et)).setText(nickname);
        // Passing 0 skips the gender choice, so the form has no gender.
        if (genderBtn != 0) {
            splash.findViewById(R.id.gender_tv).performClick();
            splash.findViewById(genderBtn).performClick();
        }
        splash.findViewById(R.id.interest_in_tv).performClick();
        splash.findViewById(interestBtn).performClick();
        return splash;
    }

    private static DataSnapshot signUp(SplashActivity splash) {
        assertTrue(splash.findViewById(R.id.get_start_btn).performClick());
        // Sign-up finishes asynchronously. Peeking waits for the start without taking the intent,
        // so the next line can still take it.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        String uid = Common.prefs.getString("userid", "");
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), uid);
        DataSnapshot user = read("users/" + uid);
        assertNotNull(user.child("fcm_token").getValue());
        return user;
    }

    @Test
    public void newUserSignsUpAndOpensMainScreen() {
        DataSnapshot user = signUp(fill("Ann", R.id.female_btn, R.id.interest_in_male_btn));
        assertEquals("Ann", user.child("nickname").getValue());
        // The database returns numbers as Long. Female is 2 and male is 1; interest in males is 1
        // and no preference is 0. The prefs keep the same numbers as ints.
        assertEquals(2L, user.child("gender").getValue());
        assertEquals(1L, user.child("interested_in").getValue());
        assertEquals("Ann", Common.prefs.getString("nickname", ""));
        assertEquals(2, Common.prefs.getInt("gender", 0));
        assertEquals(1, Common.prefs.getInt("interested_in", 0));
    }

    @Test
    public void interestNotSpecifiedIsEnoughToSignUp() {
        DataSnapshot user = signUp(fill("Bo", R.id.male_btn, R.id.interest_in_no_specific_btn));
        assertEquals(1L, user.child("gender").getValue());
        assertEquals(0L, user.child("interested_in").getValue());
    }

    @Test
    public void failedSignUpShowsTheFormAgain() {
        // This nickname is expected to make authentication fail. The form comes back, the progress
        // bar hides, and no screen is started.
        SplashActivity splash = fill("Ann@home", R.id.female_btn, R.id.interest_in_male_btn);
        assertTrue(splash.findViewById(R.id.get_start_btn).performClick());
        idleUntil(() -> "Authentication failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.details_ll).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void blankNicknameOrNoGenderKeepsTheButtonInactive() {
        SplashActivity blank = fill("   ", R.id.male_btn, R.id.interest_in_male_btn);
        // performClick returns false when no click listener runs, so both a whitespace-only
        // nickname and a missing gender leave the start button without an action.
        assertFalse(blank.findViewById(R.id.get_start_btn).performClick());
        SplashActivity noGender = fill("Cy", 0, R.id.interest_in_female_btn);
        assertFalse(noGender.findViewById(R.id.get_start_btn).performClick());
        // Idling runs any queued work first, so a sign-in that happened late would still show up
        // in the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signedInUserGoesToMainScreenAfterHalfASecond() {
        // Creating an account directly leaves a user signed in, which sends the splash past the
        // form.
        Task<AuthResult> account = FirebaseAuth.getInstance().createUserWithEmailAndPassword("d@users.example", "pw");
        idleUntil(account::isSuccessful);
        SplashActivity splash = start(SplashActivity.class, null);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Nothing has started right after setup; only after 500 ms of main-looper time does the
        // main screen open. The fcm_token is stored for this user as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(value("users/" + account.getResult().getUser().getUid() + "/fcm_token"));
    }

    @Test
    public void requiredUpdateAsksForTheNewVersionOnlyWhenVersionsDiffer() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Published values take effect only after fetch and activateFetched. A current version of
        // 1.0.0, the same as the version label checked in the settings test, shows no dialog,
        // while 2.0.0 differs and shows one.
        config.setPublishedValue("force_update_required", true);
        config.setPublishedValue("force_update_store_url", "https://store.example/app");
        try {
            config.setPublishedValue("force_update_current_version", "1.0.0");
            config.fetch(0);
            config.activateFetched();
            start(SplashActivity.class, null);
            assertNull(ShadowDialog.getLatestDialog());

            config.setPublishedValue("force_update_current_version", "2.0.0");
            config.fetch(0);
            config.activateFetched();
            SplashActivity splash = start(SplashActivity.class, null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The positive button opens the store URL from remote config with ACTION_VIEW.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://store.example/app", store.getDataString());
        } finally {
            // Setting null and activating again clears the three keys, so later tests run with no
            // forced update; cleanState does not reset remote config.
            config.setPublishedValue("force_update_required", null);
            config.setPublishedValue("force_update_current_version", null);
            config.setPublishedValue("force_update_store_url", null);
            config.fetch(0);
            config.activateFetched();
        }
    }
}
