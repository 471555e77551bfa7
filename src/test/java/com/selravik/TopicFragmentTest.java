/*
 * Tests the posts tab of the main screen. The floating button's popup adds a post and ignores an
 * empty one. Tapping another user's post lets the user send the author a first message, which
 * creates a chat room for both of them. answerPopup fills in and confirms whichever popup was
 * shown last, and the final step stops the backend to check the failure toast.
 */
package com.selravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.selravik.backend.WebBackend;
import com.selravik.fragment.TopicFragment;
import com.selravik.model.Post;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TopicFragmentTest extends TestSupport {

    private static void answerPopup(String text) {
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.title_et)).setText(text);
        popup.findViewById(R.id.action_btn_tv).performClick();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void fabAddsAPostAndIgnoresAnEmptyOne() {
        signedUp("me", "Me");
        MainActivity main = start(MainActivity.class, null);
        // The progress bar hides once the posts have loaded, so the fab is used against a list
        // that has finished loading.
        idleUntil(() -> TopicFragment.progressBar.getVisibility() == View.GONE);

        main.findViewById(R.id.fab).performClick();
        // An empty title is dropped: only the second post is stored, as the count of 1 below
        // shows.
        answerPopup("");
        main.findViewById(R.id.fab).performClick();
        answerPopup("Looking for a chess partner");
        idleUntil(() -> TopicFragment.mPostsRecycler.getAdapter().getItemCount() == 1);
        DataSnapshot post = read("posts").getChildren().iterator().next();
        Post saved = post.getValue(Post.class);
        assertEquals("Looking for a chess partner", saved.title);
        assertEquals("Me", saved.nickname);
        assertEquals("me", saved.from_user_id);
        assertEquals(1, read("posts").getChildrenCount());
    }

    @Test
    public void messageToAPostsAuthorOpensAChatForBoth() {
        signedUp("me", "Me");
        set("posts/p1/title", "Anyone for tennis?");
        set("posts/p1/nickname", "Tom");
        set("posts/p1/from_user_id", "tom1");
        set("posts/p2/title", "Mine");
        set("posts/p2/nickname", "Me");
        set("posts/p2/from_user_id", "me");
        MainActivity main = start(MainActivity.class, null);
        idleUntil(() -> TopicFragment.mPostsRecycler.getChildCount() == 2);

        // Row 1 is the user's own post, p2. Messaging that post is refused with a toast, and no
        // popup opens.
        tap(TopicFragment.mPostsRecycler, 1, false);
        main.findViewById(R.id.send_a_message_btn).performClick();
        assertEquals("Cant send msg.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        tap(TopicFragment.mPostsRecycler, 0, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.post_clicked_ll).getVisibility());
        assertEquals("Anyone for tennis?", text(main, R.id.title1_tv));
        assertEquals("Tom", text(main, R.id.from_post_iv));
        main.findViewById(R.id.send_a_message_btn).performClick();
        answerPopup("hello there");
        // Sending creates a room entry under both users, and the chat's first message carries the
        // text and the sender's id.
        idleUntil(() -> read("users/tom1/chat_rooms").exists() && read("users/me/chat_rooms").exists());
        DataSnapshot mine = read("users/me/chat_rooms").getChildren().iterator().next();
        assertEquals("Tom", mine.child("nickname").getValue());
        assertEquals("tom1", mine.child("stranger_id").getValue());
        DataSnapshot first = read("chat_rooms/" + mine.child("chat_id").getValue() + "/chats").getChildren().iterator().next();
        assertEquals("hello there", first.child("text").getValue());
        assertEquals("me", first.child("from_user_id").getValue());
        // The success toast is shown asynchronously, so the test waits for it.
        idleUntil(() -> "Your message has been sent.".equals(ShadowToast.getTextOfLatestToast()));

        // With the backend stopped, a second message to the same author ends in the failure toast.
        WebBackend.stop();
        tap(TopicFragment.mPostsRecycler, 0, false);
        main.findViewById(R.id.send_a_message_btn).performClick();
        answerPopup("are you there?");
        idleUntil(() -> "Your message could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
