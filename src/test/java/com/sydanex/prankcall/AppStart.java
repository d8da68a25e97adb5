/*
 * Finds the launcher activity through the package manager's launch intent, so the test follows
 * whatever the manifest declares. It then walks that screen's view tree depth first and prints
 * each visible text view.
 */
package com.sydanex.prankcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric, as Android does: the activity that the manifest
 * names as launcher, then prints what its screen shows. README: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws ClassNotFoundException {
        Intent launch = Calls.app().getPackageManager().getLaunchIntentForPackage(Calls.app().getPackageName());
        // Throws ClassNotFoundException if the manifest names a class that is not on the
        // classpath.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, as a real launch would.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + "; its screen shows:");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Returning here skips a hidden view together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A ListView has no row views until they are laid out, so its rows are populated first and
        // then printed as children.
        if (view instanceof ListView) shadowOf((ListView) view).populateItems();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in parentheses instead, so blank form fields still
            // show what they are for.
            System.out.println("  [" + view.getClass().getSimpleName() + "] "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
