package com.dalrevel.elbenix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {

    /**
     * Copies src to dst, replacing dst. The folder of dst must exist.
     */
    public static void copy(String src, String dst) throws IOException {
        copyStream(new FileInputStream(src), dst);
    }

    public static void copyFile(String src, String dst) throws IOException {
        copy(src, dst);
    }

    /**
     * The path of an existing file holding the Uri's content. A file Uri gives its path, a
     * content Uri the file that MediaStore names for it. When the provider names no file that
     * exists, the content is copied, under the name it shows, to the app's Music folder and that
     * copy's path is returned.
     */
    public static String getPath(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String name = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int dataIndex = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataIndex >= 0) {
                    path = c.getString(dataIndex);
                }
                int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    name = c.getString(nameIndex);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (path != null && new File(path).exists()) {
            return path;
        }
        if (name == null) {
            name = "music";
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        File copy = new File(dir, new File(name).getName());
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Could not read " + uri);
        }
        copyStream(in, copy.getAbsolutePath());
        return copy.getAbsolutePath();
    }

    private static void copyStream(InputStream in, String dst) throws IOException {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
