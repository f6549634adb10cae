/*
 * Exposes layout ids, and a few view ids, as public constants so the library's other classes refer
 * to these resources through one class.
 */
package com.dalbenor.emulib;

public final class LayoutIds {
    public static final int cheatItem = R.layout.cheat_item;
    public static final int cheatItemWhite = R.layout.cheat_item_white;
    public static final int fileChooserLayout = R.layout.file_chooser_layout;
    public static final int fileGallery = R.layout.file_gallery;
    public static final int gridItem = R.layout.grid_item;
    public static final int gridTilesItem = R.layout.grid_tiles_item;
    public static final int gridWhiteItem = R.layout.grid_white_item;
    public static final int huntStart = R.layout.hunt_start;
    public static final int layoutEditor = R.layout.layout_editor;
    public static final int listItem = R.layout.list_item;
    public static final int listRow = R.layout.list_row;
    public static final int listRowWhite = R.layout.list_row_white;
    public static final int listTilesItem = R.layout.list_tiles_item;
    public static final int listWhiteItem = R.layout.list_white_item;
    public static final int stateSlot = R.layout.state_slot;
    public static final int stateSlotItem = R.layout.state_slot_item;
    public static final int packageLinks = R.layout.package_links;
    /**
     * Row layout used by KeyEditor's adapter.
     */
    public static final int keyRow = R.layout.key_row;
    /**
     * Shared by NetPlay's server list and PaletteEditor's colour list.
     */
    public static final int serverRow = R.layout.server_row;
    /**
     * From here on the values come from R.id and name views inside a layout, so they cannot be
     * used where a layout id is expected.
     */
    public static final int arrows = R.id.arrows;
    public static final int firea = R.id.firea;
    public static final int fireb = R.id.fireb;
    public static final int firel = R.id.firel;
    public static final int firer = R.id.firer;
    public static final int firex = R.id.firex;
    public static final int select = R.id.select;
    public static final int start = R.id.start;
}
