// Stand-in for Qiniu's Android SDK (the served one resolves hosts through fixed public DNS servers): put sends the file on a background
// thread as a multipart/form-data POST (token, key when given, file) to http://upload.qiniu.example/, which the
// JVM's proxy setting brings to the server replacement, and hands the JSON answer over on the main thread.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UploadManager {
    private static final String UPLOAD_URL = "http://upload.qiniu.example/";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void put(final File file, final String key, final String token, final UpCompletionHandler handler,
                    final UploadOptions options) {
        new Thread(() -> {
            ResponseInfo info;
            JSONObject response = null;
            try {
                // Each upload is one attempt at this fixed URL, whereas Qiniu's UploadManager
                // picks hosts from its zone configuration and retries failed attempts.
                HttpURLConnection connection = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
                String answer = upload(connection, file, key, token, options);
                if (answer == null) {
                    info = new ResponseInfo(ResponseInfo.CANCELLED, "cancelled by user");
                } else if (connection.getResponseCode() == 200) {
                    response = new JSONObject(answer);
                    info = new ResponseInfo(200, null);
                } else {
                    String error;
                    try {
                        error = new JSONObject(answer).optString("message", answer);
                    } catch (JSONException e) {
                        error = answer;
                    }
                    info = new ResponseInfo(connection.getResponseCode(), error);
                }
            } catch (IOException | JSONException e) {
                info = new ResponseInfo(-1, e.toString());
            }
            final ResponseInfo result = info;
            final JSONObject body = response;
            mainHandler.post(() -> handler.complete(key, result, body));
        }).start();
    }

    /** Sends the form and returns the answer's body, or null when cancelled. */
    private String upload(HttpURLConnection connection, File file, final String key, String token,
                          UploadOptions options) throws IOException {
        // The whole file always goes in one multipart form, whereas Qiniu's SDK switches to a
        // chunked, resumable upload for files above a size threshold.
        String boundary = "qiniu-" + System.nanoTime();
        StringBuilder head = new StringBuilder();
        field(head, boundary, "token", token);
        if (key != null) {
            field(head, boundary, "key", key);
        }
        if (options != null && options.params != null) {
            for (Map.Entry<String, String> param : options.params.entrySet()) {
                field(head, boundary, param.getKey(), param.getValue());
            }
        }
        String mimeType = options != null && options.mimeType != null ? options.mimeType : "application/octet-stream";
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(file.getName()).append("\"\r\nContent-Type: ").append(mimeType).append("\r\n\r\n");
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        final long total = file.length();

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setFixedLengthStreamingMode(start.length + total + end.length);
        // Left open when cancelled: closing a fixed-length stream before all bytes are written throws.
        OutputStream out = connection.getOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            out.write(start);
            byte[] buffer = new byte[16 * 1024];
            long sent = 0;
            int count;
            while ((count = in.read(buffer)) > 0) {
                if (options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
                    connection.disconnect();
                    return null;
                }
                out.write(buffer, 0, count);
                sent += count;
                if (options != null && options.progressHandler != null) {
                    final double percent = (double) sent / total;
                    mainHandler.post(() -> options.progressHandler.progress(key, percent));
                }
            }
            out.write(end);
        }
        out.close();
        InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (body != null) {
            try (InputStream in = body) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    answer.write(buffer, 0, count);
                }
            }
        }
        return answer.toString("UTF-8");
    }

    private static void field(StringBuilder form, String boundary, String name, String value) {
        form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name)
                .append("\"\r\n\r\n").append(value).append("\r\n");
    }
}
