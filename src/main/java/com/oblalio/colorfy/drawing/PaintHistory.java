package com.oblalio.colorfy.drawing;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fills and undos made on one painting, kept in the file "<name>.history" of the app's files
 * folder. The file starts with the palette (an int count, then each colour as an int), so that a
 * record's paletteIndex maps back to a colour, followed by one 16-byte DrawAction record per step.
 * Every method is synchronized, because a save writes the file off the main thread.
 */
public class PaintHistory {

    private static final int RECORD_SIZE = 16;

    public PaintHistory(String name) {
        this.name = name;
    }

    public synchronized boolean isLoaded() {
        return file != null;
    }

    /**
     * Reads the file, if there is one. A missing or unreadable file leaves an empty history.
     */
    public synchronized void load(Context context) {
        file = new File(context.getFilesDir(), name + ".history");
        palette.clear();
        actions.clear();
        if (!file.exists()) {
            return;
        }
        try {
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            ByteBuffer buffer = ByteBuffer.wrap(data);
            int paletteSize = buffer.getInt();
            for (int i = 0; i < paletteSize; i++) {
                palette.add(buffer.getInt());
            }
            while (buffer.remaining() >= RECORD_SIZE) {
                actions.add(DrawAction.read(buffer));
            }
        } catch (Exception e) {
            Log.e("PaintHistory", "Failed to read " + file, e);
            palette.clear();
            actions.clear();
        }
    }

    /**
     * The size of the file in bytes, 0 when there is none.
     */
    public synchronized long getSize() {
        return file == null ? 0 : file.length();
    }

    /**
     * The colour of each painted region, in the order the regions got those colours.
     */
    public synchronized int[] getRegions() {
        Map<Integer, Integer> painted = getPaintedRegions();
        int[] colors = new int[painted.size()];
        int i = 0;
        for (int color : painted.values()) {
            colors[i++] = color;
        }
        return colors;
    }

    public synchronized int getPaintedCount() {
        return getPaintedRegions().size();
    }

    /**
     * Region id to colour for every region painted now, in the order of each region's last fill.
     */
    synchronized Map<Integer, Integer> getPaintedRegions() {
        Map<Integer, Integer> painted = new LinkedHashMap<>();
        for (DrawAction fill : getFills()) {
            painted.remove(fill.getTargetIndex());
            painted.put(fill.getTargetIndex(), palette.get(fill.getPaletteIndex()));
        }
        return painted;
    }

    /**
     * The number of fills in effect, that is those not taken back by an undo.
     */
    synchronized int getFillCount() {
        return getFills().size();
    }

    synchronized void addFill(int regionId, int color) {
        int paletteIndex = palette.indexOf(color);
        if (paletteIndex < 0) {
            paletteIndex = palette.size();
            palette.add(color);
        }
        // One drawing per file, and a fill has no brush.
        actions.add(DrawAction.createPaint(0, regionId, paletteIndex, 0));
    }

    /**
     * Takes back the last fill in effect and returns its region, or returns -1 and records nothing
     * when there is no fill to take back.
     */
    synchronized int undo() {
        List<DrawAction> fills = getFills();
        if (fills.isEmpty()) {
            return -1;
        }
        actions.add(DrawAction.createUndo());
        return fills.get(fills.size() - 1).getTargetIndex();
    }

    /**
     * Writes the whole history over the file. Call load first.
     */
    synchronized void write() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 * palette.size() + RECORD_SIZE * actions.size());
        buffer.putInt(palette.size());
        for (int color : palette) {
            buffer.putInt(color);
        }
        for (DrawAction action : actions) {
            action.writeTo(buffer);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(buffer.array());
        } finally {
            out.close();
        }
    }

    /**
     * Forgets every step and deletes the file, so the painting starts blank.
     */
    synchronized void clear() {
        palette.clear();
        actions.clear();
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Replays the records: a paint pushes a fill, an undo pops the last one.
     */
    private List<DrawAction> getFills() {
        List<DrawAction> fills = new ArrayList<>();
        for (DrawAction action : actions) {
            if (action.getType() == ActionType.PAINT) {
                fills.add(action);
            } else if (!fills.isEmpty()) {
                fills.remove(fills.size() - 1);
            }
        }
        return fills;
    }

    private String name;
    private File file;
    private List<Integer> palette = new ArrayList<>();
    private List<DrawAction> actions = new ArrayList<>();
}
