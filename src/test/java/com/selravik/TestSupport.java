/*
 * Base class for the app's Robolectric tests. Before each test it resets the database, signs out,
 * clears the selected chat room and starts the backend; after each test it resets the database
 * again and drains the main looper. Its static helpers write and read database paths, run the main
 * looper until a condition holds, start activities and follow the ones they launch, tap
 * RecyclerView rows, and make a picked JPEG. read, tap, changeBackground and the waiting steps in
 * every test go through idleUntil, because database, auth and network callbacks arrive on the main
 * looper.
 */
package com.selravik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selravik.backend.WebBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Shared set-up for the app's tests: a clean database and a signed-up user "me". */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    @Before
    public void cleanState() {
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        // Common.selected_chat_room is static, so without this a value would carry over from one
        // test into the next.
        Common.selected_chat_room = null;
        WebBackend.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
    }

    @After
    public void drain() {
        FirebaseDatabase.reset();
        // Idling after the reset runs callbacks the test left queued, so they do not fire during
        // the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The prefs a sign-up leaves, and the user's node. */
    static void signedUp(String userid, String nickname) {
        // commit writes the prefs synchronously, so an activity started right afterwards sees the
        // userid and nickname.
        Common.editor.putString("userid", userid).putString("nickname", nickname).commit();
        set("users/" + userid + "/nickname", nickname);
    }

    static void set(String path, Object value) {
        // Returns without waiting for the write; tests that depend on it wait later through read
        // or idleUntil.
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
    }

    static DataSnapshot read(String path) {
        AtomicReference<DataSnapshot> result = new AtomicReference<>();
        // A single-value listener delivers one snapshot and is then dropped. onCancelled leaves
        // result null, so a cancelled read ends in the timeout assertion.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result.set(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    static Object value(String path) {
        return read(path).getValue();
    }

    /** Runs the main looper until the condition holds (background work may take a while). */
    static void idleUntil(BooleanSupplier condition) {
        // Fails after 15 seconds of wall-clock time. Each pass runs queued main-looper work,
        // checks the condition, and then sleeps 20 ms so that background threads can post their
        // results; the condition is always checked once more before the timeout assertion.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one started last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    /** Like next, but hands back the controller, so a test can leave the screen. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // Takes the recorded started intent off the queue. The assertion fails if the intent is
        // for another class, and an empty queue makes getComponent throw on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void tap(RecyclerView rv, int position, boolean longPress) {
        idleUntil(() -> rv.getLayoutManager().findViewByPosition(position) != null);
        View row = rv.getLayoutManager().findViewByPosition(position);
        long down = SystemClock.uptimeMillis();
        // Both touch events land on the centre of the row in RecyclerView coordinates. For
        // example, a row with left 0, width 100, top 50 and height 40 is tapped at (50, 70).
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding the press for one second of looper time before the up event lets the
            // long-press timeout pass.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A picked JPEG, 40 x 30 pixels, as the picker hands it back. */
    static Intent pickedJpeg(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Writes a blank 40 by 30 RGB image into the cache directory. Tests look for an intrinsic
        // width of 40 to tell when this image has been loaded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return new Intent().setData(Uri.fromFile(file));
    }

    /** The started ChangeBackgroundActivity picks and uploads the file; its result goes back to from. */
    static Intent changeBackground(Activity from, Intent picked) {
        // The request is peeked so that, after next() takes its intent, the result can still be
        // routed back to from, as startActivityForResult would.
        Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
        ChangeBackgroundActivity change = next(from, ChangeBackgroundActivity.class);
        shadowOf(change).receiveResult(shadowOf(change).getNextStartedActivity(), Activity.RESULT_OK, picked);
        // The change screen finishes once its upload is done; only then are its result code and
        // intent handed back to from.
        idleUntil(change::isFinishing);
        shadowOf(from).receiveResult(started, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        return shadowOf(change).getResultIntent();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(String path) {
        return (Map<String, Object>) value(path);
    }
}
