/*
 * Opens the archive with SevenZFile, counts its entries from the header, then streams the entries
 * in order into outDir, creating folders as needed. Open failures and extraction failures map to
 * the two error codes. The archive is closed on both the failure path and the success path before
 * the final callback.
 */
package com.privotix.unityplugin;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Extracts a 7z archive (Resources*.dat, libResources.so) into a folder, entry paths kept, with
 * commons-compress doing the decoding.
 */
public class Z7Extractor {
    /** The archive can't be opened or read as 7z. */
    public static final int ERROR_OPEN = 1;
    /** An entry could not be decoded or written. */
    public static final int ERROR_EXTRACT = 2;

    /**
     * Runs on the calling thread and reports through callback; nothing is thrown. Files already in
     * outDir are overwritten.
     */
    public static void JavaExtractFile(String file, String outDir, IExtractCallback callback) {
        callback.onStart();
        SevenZFile archive;
        try {
            // A missing file or a non-7z file ends the run here with ERROR_OPEN, before any
            // onGetFileNum call.
            archive = SevenZFile.builder().setFile(new File(file)).get();
        } catch (Throwable e) {
            callback.onError(ERROR_OPEN, file + ": " + e);
            return;
        }
        try {
            // The count comes from the header's entry list, so the total is known before any data
            // is decoded; it includes directory entries, and each of these later gets an
            // onProgress too.
            int count = 0;
            for (SevenZArchiveEntry entry : archive.getEntries()) {
                ++count;
            }
            callback.onGetFileNum(count);

            byte[] buffer = new byte[64 * 1024];
            SevenZArchiveEntry entry;
            // getNextEntry moves to the next entry; read then returns only that entry's bytes and
            // gives -1 at its end.
            while ((entry = archive.getNextEntry()) != null) {
                // The entry name is resolved under outDir, so the folder structure inside the
                // archive is recreated there.
                File target = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    // isDirectory is checked first because mkdirs returns false for a folder that
                    // already exists.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("can't create directory: " + target);
                    }
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("can't create directory: " + parent);
                    }
                    // try-with-resources closes the file even when read throws; an empty entry
                    // still produces an empty file.
                    try (OutputStream out = new FileOutputStream(target)) {
                        int len;
                        while ((len = archive.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
                // Reported after the entry is fully written, so the caller's running count equals
                // the finished entries.
                callback.onProgress(entry.getName(), entry.getSize());
            }
        } catch (Throwable e) {
            // Closed before the callback on both paths, so the archive file is no longer open when
            // the caller learns the result.
            closeQuietly(archive);
            callback.onError(ERROR_EXTRACT, e.toString());
            return;
        }
        closeQuietly(archive);
        callback.onSucceed();
    }

    /**
     * Close errors are logged as warnings and never turn a finished run into a failure.
     */
    private static void closeQuietly(SevenZFile archive) {
        try {
            archive.close();
        } catch (IOException e) {
            Utile.LogWarn("Z7Extractor", "close: " + e);
        }
    }
}
