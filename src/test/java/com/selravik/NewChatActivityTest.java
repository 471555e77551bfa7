/*
 * Drives the new-chat screen against the local database and the backend's HTTP endpoint, playing
 * the second user by posting forms to get_me_room/. The main test follows one pairing from the
 * waiting panel through room creation, the match, text and photo messages in both directions, and
 * the storage permission prompt. The other tests check that leaving early, either after the room
 * exists or before it arrives, leaves no last_msg for ann1, and that an unreachable backend closes
 * the screen with a toast. Every test relies on TestSupport's per-test reset and on idleUntil to
 * wait for asynchronous database and network work.
 */
package com.selravik;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.selravik.backend.WebBackend;
import com.selravik.fragment.ChatFragment;
import com.selravik.model.ChatMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class NewChatActivityTest extends TestSupport {

    /** What the app of another user sends to the backend. */
    static String post(String endpoint, String form) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. The form is written as UTF-8 and its
        // stream is closed before the response is read. The \A delimiter makes the Scanner return
        // the whole response body as one token, and an error status makes getInputStream throw.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + endpoint);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void pairsWithAStrangerAndChatsBothWays() throws Exception {
        signedUp("ann1", "Ann");
        MainActivity main = start(MainActivity.class, null);
        // Waits until the chat list shows its empty state, which means ann1 has no chats, before
        // the new-chat button is used.
        idleUntil(() -> ChatFragment.no_current_chats_rl.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.start_new_chat_btn).performClick();
        ActivityController<NewChatActivity> screen = open(main, NewChatActivity.class);
        NewChatActivity chat = screen.get();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.waiting_rl).getVisibility());
        // Opening the screen makes exactly one waiting room appear, with ann1 as first_person, and
        // its key serves as the chat id for the rest of the test.
        idleUntil(() -> read("chat_rooms").getChildrenCount() == 1);
        String chatId = read("chat_rooms").getChildren().iterator().next().getKey();
        assertEquals("ann1", value("chat_rooms/" + chatId + "/first_person"));

        set("users/bee2/nickname", "Bee");
        // Bee's nickname is written first. Posting as bee2 must return the same chat_id, which
        // shows that the backend placed the second user into ann1's waiting room.
        assertEquals(chatId, new JSONObject(post("get_me_room/", "id=bee2&nickname=Bee")).getString("chat_id"));
        // The match reaches the screen asynchronously: the waiting panel goes from visible to
        // gone, and the toolbar title becomes the partner's nickname.
        idleUntil(() -> chat.findViewById(R.id.waiting_rl).getVisibility() == View.GONE
                && "Bee".equals(((Toolbar) chat.findViewById(R.id.toolbar)).getTitle()));
        // The room node links each participant's own room id under users/<id>/chat_rooms, and
        // those ids are the paths where last_msg is checked.
        DataSnapshot room = read("chat_rooms/" + chatId);
        String annRoom = (String) room.child("first_person_chat_room_id").getValue();
        String beeRoom = (String) room.child("second_person_chat_room_id").getValue();
        assertEquals("Connected", value("users/ann1/chat_rooms/" + annRoom + "/last_msg"));

        ((EditText) chat.findViewById(R.id.messageTxt)).setText("hi");
        chat.findViewById(R.id.sendBtn).performClick();
        RecyclerView messages = chat.findViewById(R.id.messagesList);
        // One sent text shows up as one list item and updates last_msg in both users' room
        // entries.
        idleUntil(() -> messages.getAdapter().getItemCount() == 1);
        assertEquals("hi", value("users/bee2/chat_rooms/" + beeRoom + "/last_msg"));
        assertEquals("hi", value("users/ann1/chat_rooms/" + annRoom + "/last_msg"));

        // This message's text is a chat_photos_ URL built with the app name, pushed straight into
        // the room's chats as if bee2 had sent it, so that its row shows an image that can be
        // clicked.
        String photo = "http://127.0.0.1:1/chat_photos_" + chat.getString(R.string.app_name) + "/p.jpg";
        ChatMessage fromBee = new ChatMessage(photo, "Bee");
        fromBee.from_user_id = "bee2";
        FirebaseDatabase.getInstance().getReference().child("chat_rooms/" + chatId + "/chats").push().setValue(fromBee);
        // The second condition waits for both rows to be laid out, because findViewByPosition(1)
        // below returns null for a row that isn't bound.
        idleUntil(() -> messages.getAdapter().getItemCount() == 2 && messages.getChildCount() == 2);
        assertTrue(messages.getLayoutManager().findViewByPosition(1).findViewById(R.id.image_iv).performClick());
        assertEquals(View.VISIBLE, NewChatActivity.fullscreen_imageView_rl.getVisibility());

        // With a rationale requested, the first tap on the image button ends in a
        // READ_EXTERNAL_STORAGE request. After the grant, each tap starts a picker, and the
        // picker's result is fed back to the screen.
        shadowOf(chat.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        chat.findViewById(R.id.imageBtn).performClick();
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(chat.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // Two picks of the same file bring the list from 2 to 3 and then to 4 items. count copies
        // sent because the lambda needs an effectively final value.
        for (int sent = 3; sent <= 4; sent++) {
            chat.findViewById(R.id.imageBtn).performClick();
            shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, pickedJpeg("same.jpg"));
            int count = sent;
            idleUntil(() -> messages.getAdapter().getItemCount() == count);
        }
        // ann1 sent the "hi" text and the two photos, so a set size of 3 means the two uploads of
        // the same file got different URLs.
        Set<Object> photos = new HashSet<>();
        for (DataSnapshot m : read("chat_rooms/" + chatId + "/chats").getChildren()) {
            if ("ann1".equals(m.child("from_user_id").getValue())) photos.add(m.child("text").getValue());
        }
        assertEquals(3, photos.size());

        // After destroy, the test writes a message with key zz, and the adapter still counts 4, so
        // the destroyed screen no longer receives updates to the room.
        screen.pause().stop().destroy();
        set("chat_rooms/" + chatId + "/chats/zz/text", "later");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, messages.getAdapter().getItemCount());
    }

    @Test
    public void leavingBeforeAStrangerJoinsStartsNoChat() throws Exception {
        signedUp("ann1", "Ann");
        // setup runs the screen through resume, so it creates its waiting room, and the test waits
        // for that room before tearing the screen down.
        ActivityController<NewChatActivity> screen = Robolectric.buildActivity(NewChatActivity.class).setup();
        idleUntil(() -> read("chat_rooms").getChildrenCount() == 1);
        DataSnapshot room = read("chat_rooms").getChildren().iterator().next();
        screen.pause().stop().destroy();
        // The stranger joins only after ann1 has left, and ann1's room entry must still have no
        // last_msg.
        post("get_me_room/", "id=bee2&nickname=Bee");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(value("users/ann1/chat_rooms/" + room.child("first_person_chat_room_id").getValue() + "/last_msg"));
    }

    @Test
    public void leavingBeforeTheRoomArrivesStartsNoChat() throws Exception {
        signedUp("ann1", "Ann");
        // Only create runs, followed at once by back and destroy, so the screen is gone before its
        // room request comes back. The room still appears in the database afterwards.
        ActivityController<NewChatActivity> screen = Robolectric.buildActivity(NewChatActivity.class).create();
        screen.get().onBackPressed();
        screen.destroy();
        idleUntil(() -> read("chat_rooms").getChildrenCount() == 1);
        DataSnapshot room = read("chat_rooms").getChildren().iterator().next();
        post("get_me_room/", "id=bee2&nickname=Bee");
        // Nothing is supposed to happen here, so there is no event to wait for; the test idles for
        // half a second of wall-clock time and then checks that no last_msg was written.
        long settled = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertNull(value("users/ann1/chat_rooms/" + room.child("first_person_chat_room_id").getValue() + "/last_msg"));
    }

    @Test
    public void unreachableBackendEndsTheWaitWithAMessage() {
        signedUp("ann1", "Ann");
        // With the backend stopped, the room request fails, and the screen must finish itself and
        // show the retry toast.
        WebBackend.stop();
        NewChatActivity chat = start(NewChatActivity.class, null);
        idleUntil(chat::isFinishing);
        assertEquals("Could not start a chat, try again.", ShadowToast.getTextOfLatestToast());
    }
}
