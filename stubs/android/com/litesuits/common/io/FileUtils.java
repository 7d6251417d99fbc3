// Stand-in for the LiteSuits FileUtils (io) helper: writes a string to a file as UTF-8.
package com.litesuits.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
    /** Creates missing parent folders and replaces any earlier content. */
    public static void writeStringToFile(File file, String data) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (data != null) {
                out.write(data.getBytes("UTF-8"));
            }
        }
    }
}
