/*
 * Ends a failed track-info request by removing the Audio368675 wait dialog, then showing a long
 * toast that the info is unavailable.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.widget.Toast;

final class AudioThirdErrorToastRunnable
implements Runnable {
    final Audio368675 audio;

    AudioThirdErrorToastRunnable(Audio368675 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio368675.DIALOG_TRACK_INFO_WAIT);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
