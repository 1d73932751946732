package com.selnolia.workflow.ble.callback;

public interface PrintProgressCallback {
    /**
     * remaining print jobs still queued; isExceptionQuit is true when printing stopped because the
     * device disconnected.
     */
    void onPrintProgress(int remaining, boolean isExceptionQuit);
}
