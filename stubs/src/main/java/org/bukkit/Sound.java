// Stand-in for the Paper 1.21.1 API (a subset of the enum); see README.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_PLAYER_LEVELUP,
    ITEM_BOOK_PAGE_TURN,
    UI_BUTTON_CLICK,
    UI_TOAST_CHALLENGE_COMPLETE
}
