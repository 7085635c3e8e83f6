/*
 * Each request first broadcasts DOWNLOADING, then passes three checks before any byte is written:
 * an existing file without OVERWRITE, a status outside 2xx, or a media type on the
 * UNACCEPTABLE_MIME_TYPES list. The body is then streamed through an 8 KB buffer, with one
 * PROGRESS broadcast per chunk. The volatile cancelled flag, which onDestroy sets, is checked
 * between chunks and picks CANCELLED over DOWNLOADED at the end. The connection is closed in
 * finally on every path.
 */
package com.oblerix.gambaranhati.miraputri;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH, one request at a time. Every broadcast
 * carries the request's extras, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT come back as they were asked for. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends AudioCacheWorker {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Each refusal and each exception ends here: ERROR goes out with ERROR_MESSAGE added to the
     * request's own extras.
     */
    private void error(final Intent request, final String message) {
        this.broadcast("com.example.player.FileDownloader.broadcast.ERROR", request, new Intent().putExtra("com.example.player.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(final Intent request) {

        final File file = new File(request.getStringExtra("com.example.player.extra.TO_PATH"));
        // DOWNLOADING goes out before any check, so a refused request is seen as DOWNLOADING
        // followed by ERROR.
        this.broadcast("com.example.player.FileDownloader.broadcast.DOWNLOADING", request, new Intent());

        // Without OVERWRITE an existing file is kept and the request fails with "<path> exists".
        // With it, the file is replaced once the body is streamed.
        if (file.exists() && !request.getBooleanExtra("com.example.player.extra.OVERWRITE", false)) {
            this.error(request, file.getPath() + " exists");
            return;
        }

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL
                    (request.getStringExtra("com.example.player.extra.FROM_URI")).openConnection();
            connection.setRequestProperty
                    ("Accept", request.getStringExtra("com.example.player.extra.ACCEPT_HEADER"));

            // Only the media type is kept: "text/html; charset=utf-8" becomes "text/html". A
            // missing header becomes the string "null" through String.valueOf.
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            final ArrayList<String> unacceptableTypes = request
                    .getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");

            // Integer division takes the status class: 200 or 206 gives 2 and passes, while 404
            // gives 4 and ends with "HTTP 404". The file is not opened until after this check and
            // the type check.
            if (connection.getResponseCode() / 100 != 2) {
                this.error(request, "HTTP " + connection.getResponseCode());
                return;
            }

            if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                this.error(request, "Unacceptable type " + type);
                return;
            }

            // HttpURLConnection gives -1 when the length is unknown, and that value goes out
            // unchanged as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long progress = 0;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {

                final byte[] buffer = new byte[8192];

                // The loop ends when read returns -1 at end of stream or when cancelled is set.
                // For example, a 20000-byte body read a full buffer at a time reports progress at
                // 8192, 16384 and 20000.
                for (int n; !this.cancelled && (n = in.read(buffer)) > 0; ) {

                    out.write(buffer, 0, n);
                    progress += n;
                    this.broadcast("com.example.player.FileDownloader.broadcast.PROGRESS", request, new Intent()
                            .putExtra("com.example.player.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.example.player.extra.TOTAL_BYTES", total));
                }
            }

            // The streams are closed by now, so the partial file can be deleted before CANCELLED
            // is sent.
            if (this.cancelled) {
                file.delete();
                this.broadcast("com.example.player.FileDownloader.broadcast.CANCELLED", request, new Intent());
            }

            else {
                this.broadcast("com.example.player.FileDownloader.broadcast.DOWNLOADED", request, new Intent());
            }
        }

        catch (IOException e) {
            // The IOException may come from connecting, reading or writing; any partial file goes,
            // and the message is the exception's toString.
            file.delete();
            this.error(request, e.toString());
        }

        finally {

            // finally also runs after the early returns, so every path releases the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
