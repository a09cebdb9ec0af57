/*
 * Formats byte counts as whole-number strings with a 1024-based unit, either for a given size or
 * for the total under a directory, which browseFiles sums recursively. Both public methods use the
 * same formatting steps and return "0" for a zero or negative size.
 */
package tr.com.torterix.iu.auzef.devutils;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class FileSizeUtils {

    public static String getFileSize(long size) {
        if (size <= 0)
            return "0";
        String file_size = "0";
        try {
            String[] units = new String[]{"b", "kb", "mb", "gb", "tb"};
            // digit is the whole power of 1024 below the size, e.g. 1536 gives 1. Then 1536 / 1024
            // = 1.5 rounds HALF_DOWN with no decimals to "1 kb". Sizes from about 1024^5 index
            // past the units array; the exception is printed and "0" is returned.
            int digit = (int) (Math.log10(size) / Math.log10(1024));
            DecimalFormat decimalFormat = new DecimalFormat("0");
            decimalFormat.setRoundingMode(RoundingMode.HALF_DOWN);
            file_size = decimalFormat.format(size / Math.pow(1024, digit)) + " " + units[digit];

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file_size;
    }

    /**
     * Adds every entry's length, including directories' own, and recurses into subdirectories.
     * listFiles returns null for a non-directory or unreadable path, which throws
     * NullPointerException here. getBookFileSize calls this outside its try block, so that
     * exception reaches the caller.
     */
    private static long browseFiles(File file) {
        long size = 0;
        for (File f : file.listFiles()) {
            size += f.length();
            if (f.isDirectory()) {
                size += browseFiles(f);
            }
        }
        return size;
    }

    public static String getBookFileSize(File file) {
        long size = browseFiles(file);
        if (size <= 0)
            return "0";
        String file_size = "0";
        try {
            String[] units = new String[]{"b", "kb", "mb", "gb", "tb"};
            int digit = (int) (Math.log10(size) / Math.log10(1024));
            DecimalFormat decimalFormat = new DecimalFormat("0");
            decimalFormat.setRoundingMode(RoundingMode.HALF_DOWN);
            file_size = decimalFormat.format(size / Math.pow(1024, digit)) + " " + units[digit];

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file_size;
    }
}
