/* Stand-in of the platform's knowledge file helpers: split type by extension, a resettable copy of a stream, readable file sizes. */
package kd.bos.gptas.kmbase.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class KnowledgeUtils {
    /** "qa" for QA knowledge, else "excel" for xls/xlsx, "markdown" for md, "paragraph" for the rest. */
    public static String getSplitTypeByExtention(String extension, boolean isQA) {
        String ext = extension == null ? "" : extension.toLowerCase();
        if (isQA) {
            return "qa";
        }
        if (ext.equals("xls") || ext.equals("xlsx")) {
            return "excel";
        }
        return ext.equals("md") || ext.equals("markdown") ? "markdown" : "paragraph";
    }

    /** Reads the rest of the stream (without closing it) into a stream that supports mark/reset. */
    public static InputStream copyInputStream(InputStream in) {
        try {
            return new ByteArrayInputStream(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** e.g. 512 gives "512B", 1536 gives "1.50KB", 3145728 gives "3.00MB". */
    public static String getFileSizeFormat(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(java.util.Locale.ROOT, "%.2f%s", value, units[unit]);
    }
}
