/*
 * Exposes the app's drawable resource ids as public constants, so the library's other classes
 * reach drawables through one class instead of R directly. Each field is only a copy of its R
 * value, read when the class is initialised.
 */
package com.dalbenor.emulib;

public final class DrawableIds {
    public static final int backgroundDark = R.drawable.background_dark;
    public static final int backgroundLight = R.drawable.background_light;
    public static final int battery = R.drawable.battery;
    public static final int cheat = R.drawable.cheat;
    public static final int colors = R.drawable.colors;
    public static final int folder = R.drawable.folder;
    /**
     * The constant is named cheatArrow but is backed by the drawable named i, so renaming either
     * side means updating this line.
     */
    public static final int cheatArrow = R.drawable.i;
    public static final int links = R.drawable.links;
    public static final int music = R.drawable.music;
    public static final int newGame = R.drawable.new_game;
    public static final int overlayDefault = R.drawable.overlay_default;
    public static final int overlayShape1 = R.drawable.overlay_shape1;
    public static final int overlayShape2 = R.drawable.overlay_shape2;
    public static final int overlayShape3 = R.drawable.overlay_shape3;
    public static final int parentFolderIcon = R.drawable.parent_folder_icon;
    public static final int patch = R.drawable.patch;
    public static final int slotFrame = R.drawable.slot_frame;
    public static final int thumbFrame = R.drawable.thumb_frame;
    public static final int thumbnailBackground = R.drawable.thumbnail_background;
    public static final int fabIcon = R.drawable.fab_icon;
}
