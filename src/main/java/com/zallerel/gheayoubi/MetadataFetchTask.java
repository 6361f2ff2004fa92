/*
 * Fetches the status page of a live station in the background and reports either the parsed
 * TrackData or an error code. doInBackground derives the status URL from the stream URL, downloads
 * the page and passes it to parse, and it stores the reason in errorCode before each null return.
 * streamUrl and errorCode are written in doInBackground and read back in onPostExecute, which
 * AsyncTask runs on the main thread afterwards, so the callback gets the failing URL together with
 * its code.
 */
package com.zallerel.gheayoubi;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the status of a live station from the Shoutcast status page "7.html" on the stream's
 * host (scheme://host:port/7.html). Its body is
 * "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE"; the song title may hold commas.
 * The result goes to the Callback on the main thread.
 */
class MetadataFetchTask extends InfoTask<String, TrackData> {
    /** The host answered, but not with a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The stream URL names no HTTP host to ask. */
    private static final int ERROR_BAD_URL = -2;
    /** The host could not be reached or the page could not be read. */
    static final int ERROR_IO = -3;

    /**
     * Applies to connecting and to each read, so a host that does not answer ends in ERROR_IO
     * instead of holding the task.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    interface Callback {
        void onTrackDataFetched(TrackData data);

        /**
         * @param url the stream URL that gave no station data (the screens keep it so they do not
         *            ask again)
         * @param code -1: not a status page; -2: no HTTP host in the URL; -3: host unreachable or
         *             read failed
         */
        void onFetchError(String url, int code);
    }

    private final Callback callback;
    private String streamUrl;
    private int errorCode;

    MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        streamUrl = urls[0];
        URL statusUrl;
        try {
            URL url = new URL(streamUrl);
            // Only scheme, host and port are kept, and the path is replaced. For example, a stream
            // on port 8000 with path /stream gives the same host and port with path /7.html. A URL
            // without a port gives -1 here, which keeps the scheme's default port.
            statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the stream itself instead of the page to a non-browser agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as not a status page rather than as an I/O failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            TrackData data = parse(page.toString());
            if (data == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return data;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when the page is not a status page.
     */
    private static TrackData parse(String page) {
        String lowerCase = page.toLowerCase(Locale.US);
        int start = lowerCase.indexOf("<body>");
        // The closing tag is searched for only after the opening one; a missing tag on either side
        // leaves end negative and rejects the page.
        int end = start < 0 ? -1 : lowerCase.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "12,1,30,500,9,128,A, B" splits into six
        // numbers and the title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // All six leading fields must be integers, with surrounding spaces allowed; one bad number
        // rejects the whole page.
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is HTML-escaped on the page ("&amp;" for "&").
        String title = Html.fromHtml(fields[6]).toString().trim();
        return new TrackData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }

    @Override
    protected void onPostExecute(TrackData data) {
        if (data != null) {
            callback.onTrackDataFetched(data);
        } else {
            callback.onFetchError(streamUrl, errorCode);
        }
    }
}
