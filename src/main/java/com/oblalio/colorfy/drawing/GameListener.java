package com.oblalio.colorfy.drawing;

/**
 * Hears what happens on a DrawingView. Every call arrives on the main thread.
 */
public interface GameListener {

    /**
     * After each fill, with the number of fills in effect (undone fills are not counted).
     */
    void onStep(int fillCount);

    /**
     * On every touch that starts on the view, before any fill it makes.
     */
    void onTouch();

    /**
     * When a fill paints the last unpainted region.
     */
    void onComplete();
}
