// Stand-in for the LiteSuits FileUtil helper: deletes a file, or a folder with its content.
package com.litesuits.common.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    /** True when nothing is left at the path; a file that cannot be removed is reported as IOException. */
    public static boolean deleteFile(File file) throws IOException {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
        return true;
    }
}
