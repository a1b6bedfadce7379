/*
 * Runs one screen inside JUnit so the Robolectric runner supplies the Android environment; main
 * exits with 0 when show succeeds and 1 otherwise. show resolves the screen class in this package
 * and launches it with a launcher intent. It waits for the playlist to fill, lays the decor view
 * out at 480x800, prints the title, rows and player texts, and then draws the picture.
 */
package com.mivorio.dev781143.app1017844;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: opens one screen under Robolectric as the launcher does (Audio577143 unless
 * -Dscreen names another), prints what it shows and saves a picture of it as
 * target/<screen>.png. Not a test; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // An empty first argument is ignored, leaving -Dscreen or the default in force.
        if (args.length > 0 && args[0].length() > 0) System.setProperty("screen", args[0]);
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        String screen = System.getProperty("screen", "Audio577143");
        Host.start();
        // The name is built from this class's package, so the screen must be an Activity there;
        // otherwise forName or asSubclass throws.
        Class<? extends Activity> c = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), c);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(c, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits up to 10000 ms for an adapter holding at least one row.
        Host.waitFor("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        Host.settle();
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand fixes the view at 480x800, the same size as the bitmap
        // drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // The cast requires the screen's recycler to use AudioListAdapter.
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            System.out.println("Row " + (i + 1) + ": " + adapter.getItem(i).title);
        }
        TextView player = activity.findViewById(R.id.track_title);
        TextView current = activity.findViewById(R.id.time_current);
        TextView total = activity.findViewById(R.id.time_total);
        // The player line is printed only when the screen has a track_title view; current and
        // total are then assumed present.
        if (player != null) {
            System.out.println("Player: " + player.getText() + "  " + current.getText() + " / " + total.getText());
        }
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File file = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
