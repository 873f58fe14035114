/*
 * Small file helpers that return a flag or null instead of throwing: an existence check, directory
 * creation, reading a whole file as text and writing a byte array.
 */
package org.soltador.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {

    public static boolean isExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns true only when it creates the directory; an existing path, whether file or
     * directory, gives false.
     */
    public static boolean createDir(String path) {
        File file = new File(path);
        if (!file.isDirectory() && !file.exists()) {
            return file.mkdirs();
        }
        return false;
    }

    /**
     * Reads 1 KB chunks into a byte buffer and decodes once at the end with the default charset,
     * so multi-byte characters split across chunks stay intact; any error gives null.
     */
    public static String readFile(File file) {
        try {
            StringBuilder sb = new StringBuilder();
            try (FileInputStream fin = new FileInputStream(file)) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = fin.read(buffer)) > 0) {
                    bout.write(buffer, 0, len);
                }
                sb.append(bout.toString());
                fin.close();
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites the file; returns true only if every byte was written and the stream closed
     * without error.
     */
    public static boolean writeFile(File file, byte[] data) {
        boolean result = false;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            fout.write(data);
            fout.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
}
