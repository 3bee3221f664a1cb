/*
 * Smoke test that finds every launcher activity the manifest declares and starts each under
 * Robolectric, with its services run through AppHost. It then checks that the screen shows at
 * least one list row. rows searches the view tree depth-first for the first RecyclerView that has
 * children, and text flattens each row's TextViews into one printed line.
 */
package com.oblarix.nussadanrara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The app's start, with Robolectric as its host: launches each launcher entry of the manifest,
 * runs the services it starts, and prints the screen's title and the rows of its list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void eachLauncherScreenShowsItsPlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
        // The manifest must declare exactly three launcher entries; adding or removing one changes
        // this count.
        assertEquals(3, entries.size());
        for (ResolveInfo entry : entries) {
            // Copies the launcher intent, so each screen sees ACTION_MAIN with the launcher
            // category, as when it is opened from the home screen.
            Intent intent = new Intent(launcher).setClassName(context, entry.activityInfo.name);
            Class<? extends Activity> screenClass = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume. Services it starts are
            // only recorded until runServices runs them, and only then can the list fill.
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            AppHost.runServices();
            List<String> rows = rows(screen.getWindow().getDecorView());
            System.out.println("== " + screen.getTitle() + " (" + screenClass.getSimpleName() + ")");
            for (String row : rows) {
                System.out.println("   " + row);
            }
            assertFalse(screen.getTitle() + " shows no rows", rows.isEmpty());
        }
    }

    /* The text of each row of the first list in the view tree. */
    private static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        // A RecyclerView's children are only its laid-out rows, so this lists what is on screen,
        // not every adapter item.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(text(list.getChildAt(i)));
            }
        }
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Stops at the first subtree that yields rows. An empty RecyclerView yields none, so
            // the search goes on to later siblings.
            for (int i = 0; i < group.getChildCount() && rows.isEmpty(); i++) {
                rows.addAll(rows(group.getChildAt(i)));
            }
        }
        return rows;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            // Buttons and other TextView subclasses are read here; any other leaf view gives an
            // empty string.
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // For example, children "Song" and "3:20" give "Song | 3:20". An empty first child
                // adds no separator, but an empty later child leaves a trailing " | ".
                text.append(text.length() > 0 ? " | " : "").append(text(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
