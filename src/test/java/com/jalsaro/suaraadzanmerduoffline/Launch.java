package com.jalsaro.suaraadzanmerduoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (`mvn -q test -Dtest=Launch`): opens the audio screen as a tap on the launcher
 * icon does, with AppHost as the rest of the Android host, prints what the screen shows and saves
 * a picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // AppHost supplies the services and background tasks the screen binds and starts.
        Audio213002 activity = new AppHost().launch().get();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.title) + " - " + text(row, R.id.description)
                    + (row.isActivated() ? "  (current)" : ""));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        System.out.println("Shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));

        View window = activity.getWindow().getDecorView();
        // GraphicsMode NATIVE makes draw() render real pixels into the bitmap.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // FileOutputStream needs the target folder to exist, as it does under Maven.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static CharSequence text(View parent, int id) {
        // Fails if the id is absent or the view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText();
    }
}
