package com.mivorio.dev781143.app1017844;

/**
 * How the player gets a remote track: streamed while it plays, or downloaded first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
