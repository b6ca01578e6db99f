package com.zenratra.keosklib.cover.interfaces;

/**
 * Receives the choices made in the menu's shop group list.
 */
public interface MenuGroupsDelegateInterface {

    /**
     * Chosen through the menu's first row.
     */
    void showAllGroupsCovers();

    /**
     * groupId is the chosen group's getId().
     */
    void showGroupCovers(String groupId);
}
