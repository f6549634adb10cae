/*
 * Exposes menu resource ids as public constants, one per menu definition, so the library's
 * activities inflate menus through one class.
 */
package com.dalbenor.emulib;

public final class MenuIds {
    public static final int cheatContextMenu = R.menu.cheat_context_menu;
    public static final int cheatMenu = R.menu.cheat_menu;
    public static final int cheatOptionsMenu = R.menu.cheat_options_menu;
    public static final int contextMenu = R.menu.context_menu;
    public static final int galleryOptionsMenu = R.menu.gallery_options_menu;
    public static final int layoutEditorMenu = R.menu.layout_editor_menu;
    public static final int mainMenu = R.menu.main_menu;
    public static final int optionsMenu = R.menu.options_menu;
    public static final int popupMenu = R.menu.popup_menu;
}
