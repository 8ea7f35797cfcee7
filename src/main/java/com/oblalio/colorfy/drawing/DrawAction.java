/*
 * Holds one drawing action, either a paint of a region or an undo, built through two factories.
 * Each action converts to and from a fixed 16-byte record in a ByteBuffer.
 */
package com.oblalio.colorfy.drawing;

import java.nio.ByteBuffer;

class DrawAction {

    public static DrawAction createPaint(int drawingId, int regionId, int paletteIndex, int brushSize) {
        return new DrawAction(ActionType.PAINT, drawingId, regionId, paletteIndex, brushSize);
    }

    public static DrawAction createUndo() {
        // An undo has no target, so every numeric field is -1, and -1 survives the short encoding
        // of palette index and brush size.
        return new DrawAction(ActionType.UNDO, -1, -1, -1, -1);
    }

    DrawAction(ActionType type, int drawingId, int regionId, int paletteIndex, int brushSize) {
        this.type = type;
        this.targetId = drawingId;
        this.targetIndex = regionId;
        this.paletteIndex = paletteIndex;
        this.brushSize = brushSize;
    }

    public ActionType getType() {
        return type;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public int getPaletteIndex() {
        return paletteIndex;
    }

    public int getBrushSize() {
        return brushSize;
    }

    public void writeTo(ByteBuffer buffer) {
        buffer.putInt(type.ordinal());
        // Palette index and brush size are narrowed to shorts, so only values from -32768 to 32767
        // read back unchanged. The full layout is int, short, short, int, int, which is 4+2+2+4+4
        // = 16 bytes, and read must consume the fields in this same order.
        buffer.putShort((short) paletteIndex).putShort((short) brushSize);
        buffer.putInt(targetId).putInt(targetIndex);
    }

    public static DrawAction read(ByteBuffer buffer) {
        int actionType = buffer.getInt();
        short paletteIndex = buffer.getShort();
        short brushSize = buffer.getShort();
        int targetId = buffer.getInt();
        int targetIndex = buffer.getInt();

        // The shorts widen back to int with their sign kept. A type code outside ActionType's
        // range throws ArrayIndexOutOfBoundsException, and reordering the enum constants changes
        // what stored codes mean.
        return new DrawAction(ActionType.values()[actionType], targetId, targetIndex, paletteIndex, brushSize);
    }

    private ActionType type;
    private int targetId;
    private int targetIndex;
    private int paletteIndex;
    private int brushSize;
}
