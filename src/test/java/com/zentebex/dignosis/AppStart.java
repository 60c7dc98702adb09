/*
 * Starts the app under Robolectric as a user would: SplashActivity, then the DiagnoseActivity it
 * starts, then the settings screen if that activity asks for it. It prints the main screen's title
 * and each diagnosis card's header and short description. It then renders the screen into a bitmap
 * and writes it as a PNG.
 */
package com.zentebex.dignosis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;
import com.zentebex.dignosis.layers.presentation.main.NavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this host: runs the launcher activity under Robolectric, follows the
 * activities it opens, prints the main screen and saves it as target/main-screen.png.
 * Run by the README's start command, not by the test command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the main looper for up to ten seconds while waiting for the splash to start its
        // next activity.
        Intent next = awaitStartedActivity(10000);
        System.out.println("SplashActivity opened " + next.getComponent().getShortClassName());
        // The splash's intent is passed into DiagnoseActivity so it starts with the same extras.
        Activity activity = Robolectric.buildActivity(DiagnoseActivity.class, next).setup().get();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        if (settings != null) {
            // no e-mail saved yet: DiagnoseActivity sends the user to the settings screen
            Robolectric.buildActivity(NavigationActivity.class, settings).setup();
            System.out.println("DiagnoseActivity opened " + settings.getComponent().getShortClassName() + " (settings)");
        }
        View screen = activity.getWindow().getDecorView();
        // The six diagnosis cards whose header and description are printed. Each id must be on the
        // main screen, or findViewById returns null and the print fails.
        int[] cards = {R.id.verify_connectivity, R.id.speed_test, R.id.wifi_inspector,
                R.id.active_users, R.id.data_usage, R.id.network_response};
        System.out.println("== " + activity.getTitle());
        for (int card : cards) {
            View view = screen.findViewById(card);
            System.out.println(((TextView) view.findViewById(R.id.tv_header_name)).getText()
                    + ": " + ((TextView) view.findViewById(R.id.tv_short_description)).getText());
        }
        // Forces the screen to 480 by 960 pixels, the same size as the bitmap it is drawn into.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 960);
        Bitmap bitmap = Bitmap.createBitmap(480, 960, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist. Try-with-resources closes the file even when
        // compress fails, and PNG is lossless, so the quality value has no effect.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/main-screen.png");
    }
}
