package com.oblalio.colorfy.drawing;

/**
 * Answers DrawingView.save. Exactly one of the three is called, on the main thread.
 */
public interface SaveCallback {

    void onSaved(CaptureResult result);

    void onFailed();

    /**
     * An earlier save has not finished, so this one did not start.
     */
    void onAlreadyRunning();
}
