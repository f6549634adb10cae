/*
 * Palette editing screen. onCreate takes the game path from a VIEW intent's data, derives the .pal
 * path, loads the colours and builds one three-slider picker shared by every colour dialog.
 * Tapping a colour loads its channels into the sliders and shows the picker in a dialog.
 * onProgressChanged keeps currentColor in step with the sliders, and the confirm listener gets the
 * chosen row. Colours are held as 0xRRGGBB ints and are written back three bytes each when Back is
 * pressed.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Edits the palette of a game. The palette file holds three bytes (R, G, B) per colour. The
 * colours start from the saved palette file, or from getDefaultColors(), which an emulator's
 * subclass supplies. Back saves the file and returns RESULT_OK with its Uri.
 */
public class PaletteEditor extends ListActivity
    implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnCancelListener
{
    // The one picker view, moved into each colour dialog and taken out again when it closes
    View colorPickerView;
    /**
     * The picker's colour as 0xRRGGBB; it is set from the row when a dialog opens and rebuilt on
     * every slider change.
     */
    int currentColor;
    PaletteAdapter adapter;
    ArrayList colors;
    String paletteFile;
    /**
     * Red, green and blue sliders in that order, each ranging 0..255.
     */
    private SeekBar[] channels;

    /**
     * The emulator's own colours as a new list of PaletteColor entries; the base has none.
     */
    protected ArrayList getDefaultColors()
    {
        return new ArrayList();
    }

    /**
     * The palette file beside the game: its extension replaced by ".pal" as FileItem looks for.
     */
    protected String getPaletteFile(String gamePath)
    {
        // "/sdcard/roms/game.sms" becomes "/sdcard/roms/game.pal", and a name with no extension
        // just gains ".pal". The class [^./] stops a dot in a folder name from matching, so
        // "/a.b/game" gives "/a.b/game.pal".
        return gamePath.replaceFirst("\\.[^\\./]*$", "") + ".pal";
    }

    private void loadPalette()
    {
        // Defaults come first; file entries then override them by index, and any extra entries are
        // appended as "Color n".
        colors = getDefaultColors();
        // Any failure, such as no palette file yet, leaves the defaults plus whatever was already
        // read.
        try
        {
            File file = AppInfo.getCachedFile(paletteFile);
            byte[] data = new byte[(int)file.length()];
            FileInputStream in = new FileInputStream(file);
            int len = in.read(data);
            in.close();
            // Only the bytes the single read returned are used, and a trailing partial triple is
            // skipped: 7 bytes give two colours. A read returning -1 gives none.
            for(int i = 0; i + 2 < len; i += 3)
            {
                // Masking with 0xFF stops bytes of 0x80 and above from sign-extending; bytes 0x12,
                // 0x34, 0x56 give 0x123456.
                int color = ((data[i]&0xFF)<<16) | ((data[i+1]&0xFF)<<8) | (data[i+2]&0xFF);
                if(i/3 < colors.size())
                    ((PaletteColor)colors.get(i/3)).color = color;
                else
                    colors.add(new PaletteColor("Color "+(i/3), color));
            }
        }
        catch(Exception e) {}
    }

    private File savePalette()
    {
        File file = new File(paletteFile);
        // Any write failure returns null, so onBackPressed then leaves the result as
        // RESULT_CANCELED.
        try
        {
            FileOutputStream out;
            // The first try writes next to the game; only a FileNotFoundException moves the save
            // to AppInfo's storage path.
            try { out = new FileOutputStream(file); }
            catch(FileNotFoundException ex)
            {
                // Fall back to the alternative storage path
                file = new File(AppInfo.getStoragePath(paletteFile));
                out = new FileOutputStream(file);
            }
            // Three bytes per colour; each cast keeps the low 8 bits, so 0x123456 is written as
            // 0x12, 0x34, 0x56.
            byte[] data = new byte[colors.size()*3];
            for(int i = 0; i < colors.size(); ++i)
            {
                int color = ((PaletteColor)colors.get(i)).color;
                data[i*3]   = (byte)(color>>16);
                data[i*3+1] = (byte)(color>>8);
                data[i*3+2] = (byte)color;
            }
            out.write(data);
            out.close();
        }
        catch(Exception e) { return null; }
        return file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stays cancelled unless Back manages to save the file.
        setResult(Activity.RESULT_CANCELED);

        String path = null;
        if(Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null)
            path = getIntent().getData().getPath();
        // Without a VIEW intent carrying a data path there is no game, so the screen closes and
        // reports cancellation.
        if(path == null) { finish(); return; }

        paletteFile = getPaletteFile(path);
        loadPalette();
        adapter = new PaletteAdapter(this, this, LayoutIds.serverRow, colors);
        setListAdapter(adapter);

        // The picker: one slider for each of red, green and blue
        LinearLayout picker = new LinearLayout(this);
        picker.setOrientation(LinearLayout.VERTICAL);
        channels = new SeekBar[3];
        for(int i = 0; i < 3; ++i)
        {
            channels[i] = new SeekBar(this);
            // A maximum of 255 makes each slider's progress exactly one channel value.
            channels[i].setMax(255);
            channels[i].setOnSeekBarChangeListener(this);
            picker.addView(channels[i]);
        }
        colorPickerView = picker;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        PaletteColor color = adapter.getColor(position);
        int start = color.color;
        // Each setProgress that changes a value calls onProgressChanged, which mixes the new
        // channels with old ones part-way through.
        channels[0].setProgress((start>>16)&0xFF);
        channels[1].setProgress((start>>8)&0xFF);
        channels[2].setProgress(start&0xFF);
        // Set after the sliders so currentColor is exactly the row's colour, even when the last
        // setProgress changed nothing and so fired no callback.
        currentColor = start;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(color.label);
        // The same view is reused by every dialog, so it must have no parent here; the cancel path
        // below removes it when a dialog is cancelled.
        alert.setView(colorPickerView);
        alert.setPositiveButton("Ok", new PaletteColorConfirmListener(this, color));
        alert.setNegativeButton("Cancel", new PaletteCancelListener(this));
        alert.setOnCancelListener(this);
        alert.show();
    }

    // Back in the colour dialog takes the picker out too
    @Override
    public void onCancel(DialogInterface dialog)
    {
        ((ViewGroup)colorPickerView.getParent()).removeView(colorPickerView);
    }

    // Back saves the palette and hands its file back
    @Override
    public void onBackPressed()
    {
        // Saved before super.onBackPressed finishes the activity, so the caller receives the
        // result.
        File file = savePalette();
        if(file != null)
            setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        super.onBackPressed();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    {
        // fromUser is ignored, so the programmatic setProgress calls in onListItemClick also land
        // here. Sliders at 18, 52 and 86 give 0x123456.
        currentColor = (channels[0].getProgress()<<16) | (channels[1].getProgress()<<8) | channels[2].getProgress();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {}

    @Override
    public void onStopTrackingTouch(SeekBar bar) {}
}
