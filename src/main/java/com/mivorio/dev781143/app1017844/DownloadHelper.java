/*
 * Streams an HTTP resource into a file in 8 KB chunks. Non-200 answers and listed content types
 * are refused before the file is opened. An optional listener receives the total size and progress
 * and can stop the transfer.
 */
package com.mivorio.dev781143.app1017844;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class DownloadHelper {
    public interface ProgressListener {
        void onTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytesDownloaded);

        /**
         * Number of bytes that must accumulate between two onProgress calls.
         */
        int getProgressInterval();
    }

    private DownloadHelper() {
    }

    /**
     * Downloads uri into file over HTTP. An answer whose content type starts with one of
     * unacceptableMimeTypes, or a status other than 200, is refused with an IOException.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                for (String mime : unacceptableMimeTypes) {
                    // The content type is lowercased but the listed prefixes are not, so they must
                    // be given in lower case to match.
                    if (contentType.toLowerCase(java.util.Locale.US).startsWith(mime)) {
                        throw new IOException("Unacceptable content type " + contentType + " for " + uri);
                    }
                }
            }
            // getContentLength is -1 when the server sends no length.
            if (listener != null) listener.onTotalBytes(connection.getContentLength());
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long total = 0, reported = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Example: with an interval of 65536 and full 8192-byte reads, reports fall at
                    // 65536, 131072 and so on.
                    if (listener != null && total - reported >= listener.getProgressInterval()) {
                        reported = total;
                        // A stop request returns early. The finally blocks still close both
                        // streams and disconnect, and the partial file stays in place.
                        if (listener.onProgress(total)) return;
                    }
                }
                // A final report with the full total, made even when the last interval was not
                // reached.
                if (listener != null) listener.onProgress(total);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
