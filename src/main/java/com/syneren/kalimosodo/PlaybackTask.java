package com.syneren.kalimosodo;

/**
 * The type of the screen's playbackTask field, which is only ever set to null. It has no
 * behaviour.
 */
class PlaybackTask {
}
