/*
 * Static settings lookups with no state. The context argument is never read, so every caller gets
 * the same answer.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.content.Context;

public class PodcastPreferences {

    /**
     * The user's choice between streaming and downloading. No setting offers another choice, so
     * this is always STREAM. Never null.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
