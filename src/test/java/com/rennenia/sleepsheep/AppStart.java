/*
 * Starts the app's launcher activity as found through the package manager's launch intent and
 * prints its visible view tree to standard output. When the "server" property is set, it is stored
 * as the SERVER preference before launch. When "click" is set, the view with that resource name is
 * clicked, the activity it started is built and given about three seconds to settle, and that
 * screen is printed instead.
 */
package com.rennenia.sleepsheep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenia.applib.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does and prints the screen it shows (README:
 * mvn -B -q test -Dtest=AppStart [-Dserver=http://127.0.0.1:PORT] [-Dclick=VIEW_ID]): with click, it
 * taps that view and prints the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (System.getProperty("server") != null) {
            AppPrefs.getPrefs(context).edit().putString("SERVER", System.getProperty("server")).commit();
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is loaded by the name in the launch intent's component so that
        // Robolectric can build it. The cast is unchecked, hence the suppression.
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        String click = System.getProperty("click");
        if (click != null) {
            // The id name from the command line is resolved to a numeric id in the app's own
            // package before the view is looked up.
            activity.findViewById(activity.getResources().getIdentifier(click, "id", context.getPackageName())).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            // 30 rounds of 100 ms, about 3 seconds, give background work on the new screen time to
            // finish. The main looper runs after each round so its posted results reach the views.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only views with a positive id have a resource name, so views without one print "-".
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
        // TextViews print their text and other views their content description. When it is null,
        // the quoted part is left out.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + (text != null ? " \"" + text + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of the tree is indented by two more spaces.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
