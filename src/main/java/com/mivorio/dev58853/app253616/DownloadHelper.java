/*
 * Fetches a URL into a file. The HTTP status and content type are checked before any byte is read,
 * and the body is then copied in chunks the size of the listener's buffer. The listener hears the
 * total size, then the running byte count after each chunk, and can stop the copy. Any ending but
 * a complete read deletes the file.
 */
package com.mivorio.dev58853.app253616;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP(S) to a file.
 */
public final class DownloadHelper {

    /**
     * Told the total size before the body is read (0 when the server gives none), then the bytes
     * written so far after each buffer of getBufferSize() bytes; onProgress returns true to stop.
     */
    public interface Listener {
        boolean onProgress(long downloadedBytes);

        int getBufferSize();

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Sends acceptHeader as the Accept header when given. Throws IOException when the server
     * answers with an error status or a content type listed in unacceptableMimeTypes, or the
     * transfer fails. A download that fails or is stopped leaves no file behind.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the response code sends the request, so the Accept header has to be set
            // before this line.
            int code = connection.getResponseCode();
            // Only 2xx goes on; a 404 throws an IOException with a message such as "HTTP 404 Not
            // Found: " followed by the URI.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the collection has to list
                // lowercase types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLength gives -1 when the size is unknown, and the listener then sees 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            byte[] buffer = new byte[listener.getBufferSize()];
            boolean stopped = false;
            boolean done = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                long downloaded = 0;
                int count = 0;
                while (!done && !stopped) {
                    // Each read fills the rest of the buffer. With a 4096-byte buffer, reads of
                    // 1000 and 3096 bytes end in one write and one onProgress(4096).
                    int n = in.read(buffer, count, buffer.length - count);
                    if (n < 0) {
                        done = true;
                    } else {
                        count += n;
                    }
                    // At the end of the stream a partly filled buffer is written too; an empty
                    // body writes nothing, never calls onProgress and keeps an empty file.
                    if (count == buffer.length || (done && count > 0)) {
                        out.write(buffer, 0, count);
                        downloaded += count;
                        count = 0;
                        stopped = listener.onProgress(downloaded);
                    }
                }
            } finally {
                // done is still false after a stop or an exception, so a partial file is removed.
                if (!done) {
                    file.delete();
                }
            }
        } finally {
            // The connection is closed in every case, including when a status or type check
            // throws.
            connection.disconnect();
        }
    }
}
