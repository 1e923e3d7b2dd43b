/*
 * Lists the playback kinds a screen can pick; STREAM is the only one.
 */
package com.teldeto.Irinarimescelmaibundj;

/**
 * How the screens play audio. STREAM comes first, so its ordinal 0 is the PLAYER_TYPE value the
 * intents carry.
 */
public enum PlayerType {
    STREAM
}
