/*
 * Holds one public, mutable, static game identifier string shared across callers.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    public static String gameId = "YOUR_GAME_ID";
}
