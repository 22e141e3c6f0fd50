package com.syneren.kalimosodo;

/**
 * The kinds of player a screen can use.
 */
public enum PlayerType {
	/** The player streams the tracks itself (AudioService). */
	STREAM
}
