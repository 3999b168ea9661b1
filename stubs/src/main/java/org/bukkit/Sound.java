/*
 * Stand-in for Paper's Sound: the sounds the plug-in's configs name. The stand-in server prints a
 * played sound by its name.
 */
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP,
    BLOCK_NOTE_BLOCK_PLING,
    BLOCK_NOTE_BLOCK_BELL,
    BLOCK_NOTE_BLOCK_CHIME,
    UI_TOAST_CHALLENGE_COMPLETE,
    ENTITY_PLAYER_LEVELUP,
    UI_BUTTON_CLICK
}
