/*
 * Robolectric tests of the chats tab on the main screen, using database paths written with set and
 * read back with value. room builds a room entry whose stranger fields are derived from the
 * nickname. rowText reads a TextView from a row that has been laid out. The tests cover the tab
 * set and empty state, listing rooms and updating them live, opening a room by tap, and the
 * long-press dialog that either clears a room's messages or deletes the room.
 */
package com.selravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selravik.fragment.ChatFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

public class ChatFragmentTest extends TestSupport {

    /**
     * The derived fields follow the nickname: Ann gives stranger_id s_Ann and
     * stranger_chat_room_id sr_Ann; last_msg_time is the current time, so the row's time label is
     * not empty.
     */
    static Map<String, Object> room(String chatId, String nickname, String lastMsg) {
        Map<String, Object> room = new HashMap<>();
        room.put("chat_id", chatId);
        room.put("nickname", nickname);
        room.put("stranger_id", "s_" + nickname);
        room.put("stranger_chat_room_id", "sr_" + nickname);
        room.put("last_msg", lastMsg);
        room.put("last_msg_time", System.currentTimeMillis());
        return room;
    }

    static String rowText(RecyclerView rv, int position, int id) {
        // Works only for rows that are laid out; findViewByPosition returns null for a position
        // that has no view.
        return ((TextView) rv.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenHasThreeTabsAndAnEmptyChatListStartsANewChat() {
        signedUp("me", "Me");
        MainActivity main = start(MainActivity.class, null);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Settings", tabs.getTabAt(2).getText());

        // With no rooms seeded, the no-chats view becomes visible, and its start button launches
        // NewChatActivity.
        idleUntil(() -> ChatFragment.no_current_chats_rl.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.start_new_chat_btn).performClick();
        assertEquals(NewChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void roomsAreListedKeptCurrentAndOpenTheirChat() {
        signedUp("me", "Me");
        set("users/me/chat_rooms/r1", room("c1", "Ann", "hello"));
        set("users/me/chat_rooms/r2", room("c2", "Bob", "hey"));
        MainActivity main = start(MainActivity.class, null);
        RecyclerView rv = ChatFragment.mChatsRecycler;
        // Both counts are awaited, because the adapter can hold both rooms before both rows are
        // laid out, and rowText needs laid-out rows.
        idleUntil(() -> rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2);
        assertEquals(View.GONE, ChatFragment.no_current_chats_rl.getVisibility());
        // Bob is at position 1 because rows follow the order in which rooms arrive, r1 before r2
        // by key.
        assertEquals("Bob", rowText(rv, 1, R.id.nickname_tv));
        assertEquals("hey", rowText(rv, 1, R.id.last_msg_tv));
        assertFalse(rowText(rv, 1, R.id.time_tv).isEmpty());

        set("users/me/chat_rooms/r2/last_msg", "see you");
        idleUntil(() -> rowText(rv, 1, R.id.last_msg_tv).equals("see you"));

        tap(rv, 1, false);
        // A tap stores the tapped room on Common, with its uid taken from the database key, before
        // starting ChatActivity.
        assertEquals("r2", Common.selected_chat_room.uid);
        assertEquals("c2", Common.selected_chat_room.chat_id);
        assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressClearsOrDeletesAChat() {
        signedUp("me", "Me");
        set("users/me/chat_rooms/r1", room("c1", "Ann", "hello"));
        set("users/me/chat_rooms/r2", room("c2", "Bob", "hey"));
        set("chat_rooms/c1/chats/m1/text", "hello");
        set("chat_rooms/c2/chats/m1/text", "hey");
        start(MainActivity.class, null);
        RecyclerView rv = ChatFragment.mChatsRecycler;
        idleUntil(() -> rv.getChildCount() == 2);

        // A long press on row 0 opens a dialog; action_btn1_tv clears c1's messages but keeps the
        // user's room entry.
        tap(rv, 0, true);
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.action_btn1_tv).performClick();
        assertNull(value("chat_rooms/c1/chats"));
        assertNotNull(value("users/me/chat_rooms/r1"));

        // action_btn_tv removes both the messages and the room entry, and the resulting child
        // removal drops Bob's row, leaving Ann at position 0.
        tap(rv, 1, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_btn_tv).performClick();
        assertNull(value("chat_rooms/c2/chats"));
        assertNull(value("users/me/chat_rooms/r2"));
        idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Ann", rowText(rv, 0, R.id.nickname_tv));
    }
}
