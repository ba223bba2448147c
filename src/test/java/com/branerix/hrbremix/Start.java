/*
 * Launches the app under Robolectric and prints the launcher activity's title, then one indented
 * line per track-list row. main runs the single test through JUnitCore, prints each failure's
 * trace to stderr and exits with 1 on any failure or 0 otherwise. Before launching, start can copy
 * a playlist file named by the playlist system property into the app's files directory under the
 * PLAYLIST_FILE name. launch and rows are static helpers holding the launch loop and the row
 * reading.
 */
package com.branerix.hrbremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric and prints what its screen shows: mvn -q test-compile exec:exec,
 * with -Dplaylist=FILE to start it on a playlist file of one's own.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The empty default means no file is copied and the app starts on whatever it finds
        // itself.
        String playlist = System.getProperty("playlist", "");
        if (!playlist.isEmpty()) {
            File files = RuntimeEnvironment.getApplication().getFilesDir();
            // Without REPLACE_EXISTING, Files.copy throws if a file of that name is already there.
            Files.copy(Paths.get(playlist), new File(files, Audioplayer_1588244059_0bb6280295.PLAYLIST_FILE).toPath());
        }
        Activity activity = launch();
        System.out.println(activity.getTitle());
        for (String row : rows(activity)) {
            System.out.println("  " + row);
        }
    }

    /**
     * Launches the manifest's launcher activity and, as the device would, runs the services it
     * starts, until its track list shows (10 s at most).
     */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first activity answering MAIN and LAUNCHER in the app's own package; get(0)
        // throws if the manifest declares none.
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main)
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        long end = System.currentTimeMillis() + 10000;
        // Loops until the track list has at least one child, checking the 10000 ms deadline on
        // each pass.
        while (list.getChildCount() == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The track list did not show");
            }
            // Robolectric only records started services, so each pass drains that record and
            // creates and starts each one with start id 1. Services started along the way are
            // picked up by the next pass.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> service = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
            // The pause gives background work time to post its results before the main looper is
            // idled to apply them.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** The texts of each row the track list shows, joined by " - ". */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must be a ViewGroup and each of its children a TextView; anything else
            // throws ClassCastException.
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                // A row holding the texts A and B gives "A - B"; a row with no children gives an
                // empty string.
                text.append(j > 0 ? " - " : "").append(((TextView) row.getChildAt(j)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
