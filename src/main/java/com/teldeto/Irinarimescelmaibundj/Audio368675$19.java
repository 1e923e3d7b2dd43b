package com.teldeto.Irinarimescelmaibundj;

import android.widget.Toast;

final class Audio368675$19
implements Runnable {
    final Audio368675 this$0;

    Audio368675$19(Audio368675 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
