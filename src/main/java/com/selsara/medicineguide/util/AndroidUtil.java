package com.selsara.medicineguide.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AndroidUtil {

    /**
     * Downloads url into file. The bytes go to a temporary file first, so file exists only once
     * the download is complete.
     */
    public static boolean downloadFile(String url, File file) {
        File temp = new File(file.getPath() + ".tmp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                copy(conn.getInputStream(), temp);
            } finally {
                conn.disconnect();
            }
            return temp.renameTo(file);
        } catch (Exception e) {
            temp.delete();
            return false;
        }
    }

    /**
     * Compares dotted versions. The result is 0 when they are equal, otherwise the 1-based place
     * of the first part that differs, positive when a is newer: "2.1.0" against "2.0.1" gives 2,
     * "2.0.1" against "2.0.2" gives -3. Missing parts count as 0.
     */
    public static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? Integer.parseInt(as[i].trim()) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i].trim()) : 0;
            if (x != y) {
                return x > y ? i + 1 : -(i + 1);
            }
        }
        return 0;
    }

    public static void openWebPage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "请安装浏览器应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a file path for a file or content Uri. Content without a file of its own is copied
     * into the cache directory under its display name.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).exists()) {
                    return cursor.getString(data);
                }
                int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = displayName >= 0 ? cursor.getString(displayName) : null;
            }
        } catch (Exception e) {
            return null;
        }
        try {
            File file = new File(context.getCacheDir(), name != null ? name : uri.getLastPathSegment());
            copy(context.getContentResolver().openInputStream(uri), file);
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static void copy(InputStream input, File file) throws java.io.IOException {
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
