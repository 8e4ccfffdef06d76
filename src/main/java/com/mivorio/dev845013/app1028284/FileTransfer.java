/*
 * Streams a URL's body into a local file, first refusing listed MIME types, then copying in 8 KiB
 * chunks. The ProgressCallback is told the expected size, asked for its report interval on every
 * chunk, and polled through onProgress, whose true answer cancels the copy. Both streams are
 * closed on every path, and the target file is deleted unless the copy ran to the end and the
 * final report did not cancel.
 */
package com.mivorio.dev845013.app1028284;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL into a file, reporting progress to a ProgressCallback, which may cancel it. */
public final class FileTransfer {

    public interface ProgressCallback {
        /** Bytes between two progress reports. */
        int reportInterval();

        /** Returns true to cancel the transfer. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    /**
     * A refused MIME type, an HTTP error or a broken connection throw. A transfer that does not
     * finish, cancelled or failed, leaves no partial file behind.
     */
    public static void transfer(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        // The Accept header has to be set here, before getInputStream sends the request.
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        InputStream in = connection.getInputStream();
        try {
            String type = connection.getContentType();
            // Parameters after the first semicolon are dropped and the rest is lower-cased, so
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg"; a missing Content-Type becomes
            // "".
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Refused MIME type " + mimeType + " from " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as is.
            callback.setTotalBytes(connection.getContentLength());
            OutputStream out = new FileOutputStream(to);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long progress = 0, reported = 0;
                boolean cancelled = false;
                // The loop ends at end of stream, when read gives -1, or on the chunk after a
                // cancel; a cancel takes effect only after the chunk that was just written.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // With an interval of 65536, reports fall at the first chunk that reaches 64
                    // KiB past the previous report, so they track chunk boundaries rather than
                    // exact multiples.
                    if (progress - reported >= callback.reportInterval()) {
                        reported = progress;
                        cancelled = callback.onProgress(progress);
                    }
                }
                // The last report also gives a cancel its last chance.
                complete = !cancelled && !callback.onProgress(progress);
            } finally {
                out.close();
                // Covers a cancel and any exception from reading, writing or the callback, since
                // complete is set only on the last line of the try.
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            in.close();
        }
    }
}
