/*
 * Opens ShayActivity as a notification tap would, with the page address in a Bundle stored under
 * the "notification" extra. It checks that the web view loaded that address. It then sends a back
 * key press and expects DiagnoseActivity to be the next activity started.
 */
package com.zentebex.dignosis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShayActivityTest extends AppTestCase {

    @Test
    public void notificationPageLoadsAndBackOpensDiagnose() {
        Bundle notification = new Bundle();
        notification.putString("url", "https://diagnostics.example/news/1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShayActivity.class)
                .putExtra("notification", notification);
        ShayActivity shay = Robolectric.buildActivity(ShayActivity.class, intent).setup().get();
        WebView webView = shay.findViewById(R.id.web_view);
        assertEquals("https://diagnostics.example/news/1", shadowOf(webView).getLastLoadedUrl());

        // Both the down and the up event are sent to make a full key press; the check then reads
        // the next started intent from the activity's shadow.
        shay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(DiagnoseActivity.class.getName(),
                shadowOf(shay).getNextStartedActivity().getComponent().getClassName());
    }
}
