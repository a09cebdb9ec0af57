package tr.com.torterix.iu.auzef.devutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtils {

    /**
     * Deletes a file, or a folder with everything in it. A missing file is left alone.
     */
    public void delete(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children)
                    delete(child);
            }
        }
        if (file.exists() && !file.delete())
            throw new IOException("Could not delete " + file);
    }

    /**
     * Copies a file onto another, or merges a folder into another, creating the parents. A failed
     * copy is only printed.
     */
    public void copy(File src, File dst) {
        try {
            if (src.isDirectory()) {
                dst.mkdirs();
                File[] children = src.listFiles();
                if (children != null) {
                    for (File child : children)
                        copy(child, new File(dst, child.getName()));
                }
                return;
            }
            dst.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0)
                    out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names of the folders directly inside dir, sorted.
     */
    public static List<String> getSubDirectoryNames(File dir) {
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory())
                    names.add(child.getName());
            }
        }
        Collections.sort(names);
        return names;
    }
}
