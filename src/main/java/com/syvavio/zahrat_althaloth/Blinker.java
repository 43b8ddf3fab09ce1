package com.syvavio.zahrat_althaloth;

import android.os.Handler;

/** Runs a toggle every {@link #delay} ms while {@link #running}; its owner posts {@link #task} and sets running. */
final class Blinker {

    final Handler handler = new Handler();
    final long delay = 500L;
    volatile boolean running;
    final Runnable task;

    Blinker(final Runnable toggle) {
        this.task = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                if (running)
                    handler.postDelayed(this, delay);
            }
        };
    }
}
