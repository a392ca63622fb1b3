/*
 * Drives a full launch of the app's activity under Robolectric and waits until the header image
 * has a drawable and the track list has rows. It then prints the title, the header's size and the
 * text of each row.
 */
package com.cynelor.laguiklimbandoffline;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start (see README): launches Audio548617 as Android would, runs the services it
 * starts and binds, and prints what its screen shows. Left out of the test run: it asserts
 * nothing.
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Audio548617 activity = launch().get();
        ImageView header = (ImageView) activity.findViewById(R.id.header_image);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // The header image and the rows appear asynchronously, so until keeps running the looper
        // and the started services until both exist.
        until(() -> header.getDrawable() != null && list.getChildCount() > 0);
        System.out.println(activity.getTitle());
        System.out.println("[header image " + header.getWidth() + "x" + header.getHeight() + "]");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i)).getText());
        }
    }
}
