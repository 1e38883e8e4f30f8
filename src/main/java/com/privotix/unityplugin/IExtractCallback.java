/*
 * SevenZipTask implements these to turn them into SevenZipManager deliveries. Z7Extractor calls
 * them synchronously, so a slow implementation holds up the extraction.
 */
package com.privotix.unityplugin;

/**
 * Events of one Z7Extractor.JavaExtractFile run, called on the thread that runs it: onStart, then
 * onGetFileNum with the archive's entry count, onProgress for each entry written, and at the end
 * either onSucceed or onError.
 */
public interface IExtractCallback {
    void onStart();

    void onGetFileNum(int fileNum);

    void onProgress(String fileName, long size);

    void onError(int errorCode, String message);

    void onSucceed();
}
