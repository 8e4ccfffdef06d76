/*
 * Lists the one player type, STREAM, whose ordinal the PLAYER_TYPE extra carries.
 */
package com.mivorio.dev845013.app1028284;

/** How tracks are played; the ordinal is the PLAYER_TYPE extra (0 = STREAM). */
public enum PlayerType {
    STREAM
}
