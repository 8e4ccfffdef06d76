/*
 * Performs one status lookup per execution on an AsyncTask worker thread. The background step
 * resolves "/7.html" against the stream URI, reads at most about a status page's worth of body,
 * strips HTML tags and parses six integer fields plus an optional song title into a StreamStatus.
 * Any failure leaves the result null and records a code in a field, which onPostExecute, on the
 * main thread, passes to onError before calling onTrackMetadata. The uri and error fields are
 * written by the worker and read only after it returns.
 */
package com.mivorio.dev845013.app1028284;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page "/7.html" of the server of a live stream, given by the stream URI it
 * runs with, and parses its comma-separated body
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * On the main thread the listener gets onTrackMetadata with the result; on a failure it first gets
 * onError(uri, code) and then onTrackMetadata(null), so the screen still closes its progress dialog.
 * The screens record the URI for codes -1 and -3, which no later lookup would change, and skip it
 * from then on; -2 may pass, so it is not recorded.
 */
final class OnlineMetadataTask extends TrackInfoTask<StreamStatus> {

    /** The server has no status page there: an HTTP error status or a malformed URI. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or stopped answering. */
    static final int ERROR_NETWORK = -2;
    /** The page is not a status page. */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * A status page is a single short line, so 4096 characters leaves plenty of room.
     */
    private static final int MAX_PAGE_CHARS = 4096;

    interface TrackListener {
        void onTrackMetadata(StreamStatus status);

        void onError(String uri, int code);
    }

    private final TrackListener listener;
    /**
     * Set by doInBackground so that onPostExecute can report which URI failed.
     */
    private String uri;
    /**
     * Stays 0 on success; any failure sets one of the negative codes before null is returned.
     */
    private int error;

    OnlineMetadataTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(Object... params) {
        uri = (String) params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server answers with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; a non-200 answer means no status page rather than
            // a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            // Read no more than a status page holds, in case the body is a never-ending stream.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[MAX_PAGE_CHARS];
            // The check comes before each read, so the read that crosses the limit still appends
            // its chunk and the page can hold up to 8191 characters.
            for (int n; page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) > 0; ) {
                page.append(buffer, 0, n);
            }
            reader.close();
            // The split limit of 7 keeps any commas in the song title, so
            // "<body>3,1,10,100,2,128,Artist - Song, Live</body>" gives the title "Artist - Song,
            // Live".
            String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            int[] values = new int[6];
            for (int i = 0; i < values.length; i++) {
                // Fewer than six fields throws ArrayIndexOutOfBoundsException and a non-numeric
                // field throws NumberFormatException; both land in the RuntimeException catch
                // below.
                values[i] = Integer.parseInt(fields[i].trim());
            }
            // A page with exactly six fields gets an empty title instead of null.
            return new StreamStatus(values[0], values[1], values[2], values[3], values[4], values[5],
                    fields.length > 6 ? fields[6] : "");
        } catch (MalformedURLException e) {
            error = ERROR_NO_STATUS_PAGE;
        } catch (IOException e) {
            error = ERROR_NETWORK;
        } catch (RuntimeException e) {
            // Too few fields or a count that is not a number.
            error = ERROR_BAD_PAGE;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a non-200 status.
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        if (status == null) {
            // onError always comes before onTrackMetadata(null), so a listener can record the
            // failure before it closes its UI.
            listener.onError(uri, error);
        }
        listener.onTrackMetadata(status);
    }
}
