package com.syvavio.zahrat_althaloth;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track's info could not be got.
 */
final class Audio530047ShowInfoError
    implements Runnable {

    /** The object that is a reference back to the instantiating object. */
    final Audio530047 owner;

    /**
     * Constructor.
     * 
     * @param owner The object that is a reference back to the instantiating
     *            object.
     */
    Audio530047ShowInfoError(Audio530047 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio530047.PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
