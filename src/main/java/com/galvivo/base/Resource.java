package com.galvivo.base;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Files in the app's files directory and resources looked up by name. Nothing here logs through
 * Logger (ConfigurationImpl reads its raw file through this class).
 */
public class Resource {
    public static boolean isExistFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).exists();
    }

    public static String readFile(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) break;
                    read += n;
                }
                return new String(data, 0, read, "UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeFile(File file, String text) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** null when the context is null or there is no raw resource of that name. */
    public static InputStream openRawResource(Context context, String rawName) {
        if (context == null) return null;
        int id = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        return id == 0 ? null : context.getResources().openRawResource(id);
    }

    /** "" when the context is null or there is no string of that name. */
    public static String getString(Context context, String resName) {
        if (context == null) return "";
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
