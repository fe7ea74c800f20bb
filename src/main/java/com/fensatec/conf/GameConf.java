package com.fensatec.conf;

/**
 * Real-name settings of the game. This overseas build asks for no real-name verification, so
 * needRealName stays false unless the game sets it.
 */
public class GameConf {
    /** The game must verify the player's real name. */
    public static boolean needRealName = false;
    /** The player has completed real-name verification. */
    public static boolean isRealNamed = false;
}
