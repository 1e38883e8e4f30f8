/*
 * Receives SevenZipTask events. SevenZipManager.deliver maps each event constant to one method
 * here, and success is also its fallback for any unknown event.
 */
package com.privotix.sevenzip;

/**
 * A SevenZipTask's events, delivered on the Looper given to SevenZipManager.setHandlerCallback:
 * start, the archive's entry count, each entry written, then succeeded or (after its retries)
 * failed.
 */
public interface ISevenZipTaskCallback {
    void onSevenZipTaskStart(SevenZipTask task);

    void onSevenZipTaskSetTotalFileCount(SevenZipTask task);

    void onSevenZipTaskSetProgress(SevenZipTask task);

    void onSevenZipTaskFailed(SevenZipTask task);

    void onSevenZipTaskSucceeded(SevenZipTask task);
}
