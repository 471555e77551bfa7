/*
 * Exercises the settings controls on the main screen: the version label, the nickname popup, the
 * default wallpaper flow through ChangeBackgroundActivity, and the rate, invite and contact
 * buttons that start intents outside the app. Results are read back from the database, from
 * Common.prefs, from the images shown, and from the intents that Robolectric records as started.
 */
package com.selravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravik.fragment.ChatFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsFragmentTest extends TestSupport {

    @Test
    public void showsTheVersionAndChangesTheNickname() {
        signedUp("me", "Me");
        MainActivity main = start(MainActivity.class, null);
        assertEquals("1.0.0", ((TextView) main.findViewById(R.id.version_tv)).getText().toString());

        main.findViewById(R.id.change_nickname_rl).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText nickname = popup.findViewById(R.id.title_et);
        assertEquals("Me", nickname.getText().toString());
        // An empty nickname is ignored, so the stored value stays Me.
        nickname.setText("");
        popup.findViewById(R.id.action_btn_tv).performClick();
        assertEquals("Me", value("users/me/nickname"));

        main.findViewById(R.id.change_nickname_rl).performClick();
        popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.title_et)).setText("Zed");
        popup.findViewById(R.id.action_btn_tv).performClick();
        assertEquals("Zed", value("users/me/nickname"));
        // A non-empty nickname is written to both the user node and the saved preferences.
        assertEquals("Zed", Common.prefs.getString("nickname", ""));
    }

    @Test
    public void defaultWallpaperIsSavedShownAndUsedByChats() throws Exception {
        signedUp("me", "Me");
        set("users/me/chat_rooms/r1", ChatFragmentTest.room("c1", "Ann", "hello"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        main.findViewById(R.id.change_wallpaper_rl).performClick();
        // The request is only peeked, so next() can still take the intent; the kept copy is what
        // lets main receive the result, as Android would deliver it.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        ChangeBackgroundActivity cancelled = next(main, ChangeBackgroundActivity.class);
        // Cancelling the picker makes ChangeBackgroundActivity finish with RESULT_CANCELED, and
        // passing that result on to main leaves default_background empty.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("", Common.prefs.getString("default_background", ""));

        main.findViewById(R.id.change_wallpaper_rl).performClick();
        // Main is paused while the change screen runs and resumed afterwards, as in a real
        // hand-off between screens; the resumed screen must then show the new wallpaper.
        controller.pause();
        String url = changeBackground(main, pickedJpeg("default.jpg")).getStringExtra("background_url");
        controller.resume();
        assertEquals(url, Common.prefs.getString("default_background", ""));
        ImageView shown = main.findViewById(R.id.default_bg_iv);
        // The picked JPEG is 40 pixels wide, so an intrinsic width of 40 shows that the picked
        // image itself was loaded into the view.
        idleUntil(() -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() == 40);

        idleUntil(() -> ChatFragment.mChatsRecycler.getChildCount() == 1);
        // Opening the only chat checks that ChatActivity also uses the saved default wallpaper as
        // its background.
        tap(ChatFragment.mChatsRecycler, 0, false);
        ImageView chatBackground = next(main, ChatActivity.class).findViewById(R.id.chat_bg);
        idleUntil(() -> chatBackground.getDrawable() != null && chatBackground.getDrawable().getIntrinsicWidth() == 40);
    }

    @Test
    public void ratesInvitesAndContactsTheDeveloper() {
        signedUp("me", "Me");
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.invite_friends_rl).performClick();
        // Invite and contact wrap their intents in a chooser, so the actual send intent is read
        // from EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.selravik"));

        main.findViewById(R.id.contact_developer_rl).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"developer@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        main.findViewById(R.id.rate_us_rl).performClick();
        assertEquals("market://details?id=com.selravik", shadowOf(main).getNextStartedActivity().getDataString());
        String web = "http://play.google.com/store/apps/details?id=com.selravik";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves now, and checkActivities(true) makes starting an unresolvable
        // intent throw. The market link therefore fails, and rate-us has to open the store web
        // page instead.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(main.getApplication()).checkActivities(true);
        main.findViewById(R.id.rate_us_rl).performClick();
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
