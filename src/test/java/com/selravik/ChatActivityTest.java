/*
 * Robolectric tests of the chat screen, each starting from openChat, which calls signedUp, seeds
 * one room with one message and opens the room by tapping the first row of the chats list.
 * Database state is read back with value and map. idleUntil waits for the asynchronous listeners
 * before the assertions run. The tests cover sending text and photos, the stranger's mirrored room
 * entry, full-screen viewing with Back, a destroyed chat receiving no more messages, and changing
 * the background.
 */
package com.selravik;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.selravik.fragment.ChatFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public class ChatActivityTest extends TestSupport {

    /** Signed up as "me" with a room r1 (chat c1) with Ann, opened from the chats list. */
    private static ActivityController<ChatActivity> openChat() {
        signedUp("me", "Me");
        set("users/me/chat_rooms/r1", ChatFragmentTest.room("c1", "Ann", "hello"));
        set("chat_rooms/c1/chats/m1/text", "hello");
        set("chat_rooms/c1/chats/m1/from_user_id", "s_Ann");
        // The room is opened by tapping its list row, which ChatFragmentTest shows is what sets
        // Common.selected_chat_room.
        MainActivity main = start(MainActivity.class, null);
        // Waits until the room listener has bound exactly one row before tapping it.
        idleUntil(() -> ChatFragment.mChatsRecycler.getChildCount() == 1);
        tap(ChatFragment.mChatsRecycler, 0, false);
        return open(main, ChatActivity.class);
    }

    private static RecyclerView messages(Activity chat) {
        return chat.findViewById(R.id.messagesList);
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageTxt)).setText(text);
        chat.findViewById(R.id.sendBtn).performClick();
    }

    @Test
    public void sendsTextAndUpdatesBothRoomEntries() {
        ChatActivity chat = openChat().get();
        assertEquals("Ann", ((Toolbar) chat.findViewById(R.id.toolbar)).getTitle());
        idleUntil(() -> messages(chat).getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, ChatActivity.loading_rl.getVisibility());

        // A blank message must add nothing; the later count of 2 shows that only the trimmed hi
        // was sent alongside the seeded m1.
        send(chat, "   ");
        send(chat, " hi ");
        idleUntil(() -> messages(chat).getAdapter().getItemCount() == 2);
        // Removing the seeded m1 from a copy leaves only the pushed message, whose generated key
        // is not known ahead of time.
        Map<String, Object> chats = new HashMap<>(map("chat_rooms/c1/chats"));
        assertEquals(2, chats.size());
        chats.remove("m1");
        assertEquals("{from_user_id=me, nickname=Me, text=hi}", chats.values().iterator().next().toString());
        assertEquals("hi", value("users/me/chat_rooms/r1/last_msg"));
        // The stranger's side is found through the seeded stranger_id s_Ann and
        // stranger_chat_room_id sr_Ann from ChatFragmentTest.room, and its entry points back to me
        // and r1.
        assertEquals("hi", value("users/s_Ann/chat_rooms/sr_Ann/last_msg"));
        assertEquals("me", value("users/s_Ann/chat_rooms/sr_Ann/stranger_id"));
        assertEquals("r1", value("users/s_Ann/chat_rooms/sr_Ann/stranger_chat_room_id"));
        // Draining the main looper once more and counting again shows the sent message was not
        // added twice.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, messages(chat).getAdapter().getItemCount());
    }

    @Test
    public void sendsAPhotoAndShowsItFullScreen() throws Exception {
        ChatActivity chat = openChat().get();
        // With the rationale flag set and no grant, the first tap only requests the permission;
        // after the grant, the second tap launches the picker.
        shadowOf(chat.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        chat.findViewById(R.id.imageBtn).performClick();
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(chat.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        chat.findViewById(R.id.imageBtn).performClick();
        // Hands the started picker intent back as RESULT_OK with a jpeg, the same path a real pick
        // takes.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, pickedJpeg("photo.jpg"));
        idleUntil(() -> messages(chat).getAdapter().getItemCount() == 2 && messages(chat).getChildCount() == 2);
        // For a photo message, the room summary on both sides reads Image instead of the URL.
        assertEquals("Image", value("users/me/chat_rooms/r1/last_msg"));
        assertEquals("Image", value("users/s_Ann/chat_rooms/sr_Ann/last_msg"));

        ImageView photo = messages(chat).getLayoutManager().findViewByPosition(1).findViewById(R.id.image_iv);
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        assertEquals(View.VISIBLE, ChatActivity.fullscreen_imageView_rl.getVisibility());
        // Waits for the full-screen image to finish loading asynchronously, checked by its
        // drawable width.
        idleUntil(() -> ChatActivity.fullscreen_imageView.getDrawable() != null
                && ChatActivity.fullscreen_imageView.getDrawable().getIntrinsicWidth() == 40);

        // The first Back only hides the full-screen overlay; the second Back finishes the
        // activity.
        chat.onBackPressed();
        assertEquals(View.GONE, ChatActivity.fullscreen_imageView_rl.getVisibility());
        assertFalse(chat.isFinishing());
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void aLeftChatNoLongerReceivesTheRoomsMessages() {
        ActivityController<ChatActivity> chat = openChat();
        RecyclerView list = messages(chat.get());
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Full teardown happens before the new message is written, so a list that stays at one
        // item shows the destroyed chat no longer receives the room's messages.
        chat.pause().stop().destroy();
        set("chat_rooms/c1/chats/m2/text", "later");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void changedBackgroundIsSavedOnTheRoomAndShown() throws Exception {
        ChatActivity chat = openChat().get();
        ImageView background = chat.findViewById(R.id.chat_bg);
        // The background starts at a drawable width of 32; reaching 40 later shows that a
        // different image has been loaded.
        assertEquals(32, background.getDrawable().getIntrinsicWidth());
        shadowOf(chat).clickMenuItem(R.id.action_change_background);
        android.content.Intent result = changeBackground(chat, pickedJpeg("wall.jpg"));
        String url = result.getStringExtra("background_url");
        // The loopback host shows the tests' storage calls go to a local server.
        assertTrue(url.startsWith("http://127.0.0.1:"));
        // The chosen URL is also written to this room's own entry under background.
        assertEquals(url, value("users/me/chat_rooms/r1/background"));
        idleUntil(() -> background.getDrawable() != null && background.getDrawable().getIntrinsicWidth() == 40);
    }
}
