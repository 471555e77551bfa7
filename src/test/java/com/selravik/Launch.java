/*
 * Runs as a single Robolectric test: it starts the backend at the app's server_url string, asks
 * the package manager for the package's launch intent, builds that activity from the intent's
 * component class name, and then walks the window's view tree depth first, printing the activity's
 * simple name and then every visible text.
 */
package com.selravik;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selravik.backend.WebBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the web backend stand-in, then the manifest's
 * launcher activity, and prints the texts that its first screen shows.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        WebBackend.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Class.forName with asSubclass turns the component's class name into an Activity type,
        // and setup drives the activity through create, start and resume, so its first screen is
        // laid out before anything is printed.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown also checks the ancestors, and returning here skips the whole subtree, so
        // nothing under a hidden group is printed.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to its hint in square brackets, so an empty field with hint
            // X prints [X]; a view with neither a text nor a hint prints [null].
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
