/*
 * Recursive file-tree helpers built on java.io.File. CopyDirectory walks the source tree and hands
 * each plain file to CopyFile, while DeleteDirectory removes children depth-first before their
 * parent. A failure stops at the throwing point, so whatever was already copied or deleted stays
 * that way.
 */
package com.privotix.unityplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and directory copy and delete. Each method throws on failure; callers count only a throw
 * as failure.
 */
public class DirectoryUtil {

    /**
     * Replaces target with a copy of source, creating target's parent folders.
     */
    public static void CopyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists, which would otherwise throw.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("CopyFile, can't create directory: " + parent);
        }

        InputStream in = new FileInputStream(source);
        try {
            // FileOutputStream truncates an existing target, so the copy replaces it rather than
            // appending.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[1024 * 16];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // The nested finally blocks close the output before the input, and still close the
                // input when opening the output throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes directory with everything under it (or a single file). A missing path is no failure.
     */
    public static void DeleteDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            return;
        }

        // listFiles returns null for a plain file, so a file skips the loop and is deleted
        // directly.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteDirectory(child);
            }
        }

        // Reached only after every child is gone, since File.delete fails on a non-empty
        // directory.
        if (!directory.delete()) {
            throw new IOException("DeleteDirectory, can't delete: " + directory);
        }
    }

    /**
     * Copies sourceLocation into targetLocation, folders and files, over what is there.
     */
    public static void CopyDirectory(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.isDirectory() && !targetLocation.mkdirs()) {
                throw new IOException("CopyDirectory, can't create directory: " + targetLocation);
            }

            String[] children = sourceLocation.list();
            // Unlike DeleteDirectory, an unlistable source directory throws rather than being
            // treated as empty.
            if (children == null) {
                throw new IOException("CopyDirectory, can't list: " + sourceLocation);
            }
            for (String child : children) {
                CopyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
            }
        } else {
            // A non-directory source, including a missing one, goes to CopyFile, whose
            // FileInputStream throws for a missing file after the target's parent folders are
            // created.
            CopyFile(sourceLocation, targetLocation);
        }
    }
}
