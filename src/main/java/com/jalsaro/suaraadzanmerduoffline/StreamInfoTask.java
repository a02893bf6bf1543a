package com.jalsaro.suaraadzanmerduoffline;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's SHOUTcast status page, /7.html on the stream's host and port, whose body
 * holds seven comma-separated fields: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title (which may itself hold commas).
 * An unreachable server or an unreadable page gives {@link StreamMetadata#empty()}.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /** SHOUTcast servers answer their status page to browsers only. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko)"
            + " Chrome/120.0 Mobile Safari/537.36";
    /**
     * Applied to the connect and to each read separately, so a slow page can take more than 10 s
     * in all.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_CHARS = 16384;

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String uri = params.length > 0 ? params[0] : null;
        if (uri == null) {
            return StreamMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            String protocol = stream.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return StreamMetadata.empty();
            }
            // getPort is -1 when the URL names no port, and the URL then uses the protocol's
            // default port. The stream's own path and query are dropped.
            URL page = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200 gives empty metadata.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            return parse(read(connection.getInputStream(), charset(connection.getContentType())));
        } catch (IOException | IllegalArgumentException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The page's figures, or {@link StreamMetadata#empty()} when it does not hold all seven fields. */
    static StreamMetadata parse(String page) {
        if (page == null) {
            return StreamMetadata.empty();
        }
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        // Only the text from the <body ...> tag to </body> is kept. A page with no body tag is
        // taken whole, and a missing </body> runs to the end of the page.
        int tag = lower.indexOf("<body");
        int open = tag >= 0 ? page.indexOf('>', tag) : -1;
        if (open >= 0) {
            int close = lower.indexOf("</body", open);
            body = page.substring(open + 1, close >= 0 ? close : page.length());
        }
        // The limit of 7 keeps commas inside the last field, the title: "12,1,40,100,9,128,Artist
        // - Song, Live" gives the title "Artist - Song, Live".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            // One non-number among the six figures discards the whole page.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }

    /** The charset the server names, else ISO-8859-1, which SHOUTcast pages are written in. */
    private static String charset(String contentType) {
        if (contentType != null) {
            int at = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (at >= 0) {
                // The + 8 skips past "charset=", and quotes and any later parameter are cut:
                // "text/html; charset=\"UTF-8\"; x=1" gives "UTF-8".
                return contentType.substring(at + 8).replace("\"", "").split(";")[0].trim();
            }
        }
        return "ISO-8859-1";
    }

    private String read(InputStream in, String charset) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, charset)) {
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so the text can pass it by up to one buffer,
            // to at most 16383 + 1024 = 17407 chars. isCancelled ends a slow read early.
            while (text.length() < MAX_PAGE_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        }
        return text.toString();
    }
}
