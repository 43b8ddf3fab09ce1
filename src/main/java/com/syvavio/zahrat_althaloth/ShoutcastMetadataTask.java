package com.syvavio.zahrat_althaloth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's SHOUTcast server for its state (the /7.html page at the
 * stream's scheme, host and port); execute(streamUri).
 */
class ShoutcastMetadataTask extends MetadataTask<String, ShoutcastInfo> {

    private static final int TIMEOUT_MS = 10000;
    /** A 7.html line is short; a server that streams audio instead is cut off here. */
    private static final int MAX_BODY_BYTES = 8192;

    private final PlaylistListener.Callback callback;

    // set by doInBackground when it returns null, read in onPostExecute
    private String errorMessage;
    private int errorType;

    ShoutcastMetadataTask(PlaylistListener.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // SHOUTcast servers only answer browsers with the page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Either wait ends after 10 s with an IOException, which is reported as
            // ERROR_NO_REPLY.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(streamUri, PlaylistListener.ERROR_HTTP_STATUS);
            }
            ShoutcastInfo info = ShoutcastInfo.parse(readBody(connection.getInputStream()));
            return info != null ? info : fail(streamUri, PlaylistListener.ERROR_BAD_REPLY);
        } catch (IOException e) {
            // A malformed address lands here too; valueOf turns a null message into "null".
            return fail(String.valueOf(e.getMessage()), PlaylistListener.ERROR_NO_REPLY);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ShoutcastInfo fail(String message, int type) {
        errorMessage = message;
        errorType = type;
        return null;
    }

    private static String readBody(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The cap is checked before each read, so up to 8191 + 1024 = 9215 bytes may be kept.
            while (out.size() < MAX_BODY_BYTES && (count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // A multi-byte character cut at the limit decodes as U+FFFD.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            // onError comes first, so the caller has the error before the empty result.
            callback.onError(errorMessage, errorType);
            // the caller closes its progress dialog on a result, so always give one
            info = ShoutcastInfo.empty();
        }
        callback.onResult(info);
    }
}
