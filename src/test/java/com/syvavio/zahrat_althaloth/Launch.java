package com.syvavio.zahrat_althaloth;

import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on the Robolectric host and prints what its screen shows. Not a test: run it by name. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Host host = new Host();
        Audio530047 activity = host.start(null);
        AudioService player = host.service(AudioService.class);
        host.until(() -> player.isPlaying());
        // The clock moves 1200 ms, so the printed current time is past zero.
        host.advance(1000);
        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (String row : host.rows())
            System.out.println("   " + row);
        System.out.println("-- " + host.text(R.id.track_title) + "  " + host.text(R.id.time_current)
                           + " / " + host.text(R.id.time_total));
    }
}
