/*
 * File helpers that find the app's internal files directory, delete files, test whether a file
 * exists and copy bytes between files. Deletion works either by full path or by directory, base
 * name and extension. The result of File.delete is ignored, so no removal method reports whether a
 * file was actually removed.
 */
package net.jalraro.eorder2.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

public class FileUtils {
    public static final String DATA_BASE_FILE_EXTENSION = "db";

    public static String getDownloadedFilesLocationPath(Context context) {
        return context.getFilesDir().getPath();
    }

    public static void removeFile(String path, String baseFilename, String extension) {
        Log.i("eorder",path + "/" + baseFilename + "." + extension);
        // The name is built as path/baseFilename.extension, so "dir", "orders" and "db" give
        // dir/orders.db. There is no existence check, and deleting a missing file just returns
        // false.
        new File(path + "/" + baseFilename + "." + extension).delete();
    }
    public static void removeFiles(String path, Collection<String> baseFilenames, String extension) {
        for (String name : baseFilenames) {
            removeFile(path, name, extension);
        }
    }
    public static void removeFile(String filenameWithPath) {
        if (StringUtils.isEmpty(filenameWithPath)) {
            return;
        }
        File file = new File(filenameWithPath);
        if (file.exists()) {
            file.delete();
        }
    }
    public static void removeFiles(Collection<String> filenamesWithPath) {
        if (Utils.isCollectionEmpty(filenamesWithPath)) {
            return;
        }
        for (String fileName : filenamesWithPath) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    public static boolean isFileExists(String filename) {
        if (Utils.isStringEmpty(filename)){
            return false;
        }
        File file = new File(filename);
        return file.exists();
    }

    /**
     * FileOutputStream creates or truncates the destination. Try-with-resources closes both
     * streams even when a read or write throws, and the exception is passed on to the caller.
     */
    public static void copy(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            try (OutputStream out = new FileOutputStream(destination)) {
                byte[] buf = new byte[1024];
                int len;
                // Each pass reads up to 1024 bytes. read returns -1 at end of stream, which ends
                // the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

}
