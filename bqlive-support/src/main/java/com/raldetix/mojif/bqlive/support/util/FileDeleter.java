package com.raldetix.mojif.bqlive.support.util;

import java.io.File;

public class FileDeleter {
    // deletes a file, or a folder with everything it holds
    public static void delete(File file) {
        // Children are removed before their folder, because a non-empty directory cannot be
        // deleted. listFiles gives null for a plain file. Failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
