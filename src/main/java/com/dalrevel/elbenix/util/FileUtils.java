package com.dalrevel.elbenix.util;

import java.io.File;
import java.io.IOException;

/**
 * A missing path is no error. A path that stays after its delete is, as an IOException.
 */
public class FileUtils {

    /**
     * Removes a file, or a folder with everything in it.
     */
    public static void deleteRecursively(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            cleanDirectory(file);
        }
        if (!file.delete()) {
            throw new IOException("Could not delete " + file);
        }
    }

    public static void deleteDirectory(File dir) throws IOException {
        deleteRecursively(dir);
    }

    public static void delete(File file) throws IOException {
        deleteRecursively(file);
    }

    public static void deleteFile(File file) throws IOException {
        deleteRecursively(file);
    }

    /**
     * Removes everything in the folder and keeps the folder.
     */
    public static void cleanDirectory(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteRecursively(file);
        }
    }

    /**
     * Removes the folder's files named *.ext (ext without the dot); subfolders are left alone.
     */
    public static void deleteByExtension(File dir, String ext) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith("." + ext)) {
                deleteRecursively(file);
            }
        }
    }

    public static void deleteFilesWithExtension(File dir, String ext) throws IOException {
        deleteByExtension(dir, ext);
    }
}
