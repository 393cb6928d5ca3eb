/*
 * Sends a JSON string as a UTF-8 POST body and returns the response body as text. For status 400
 * and above it reads the error stream, so the server's error body still reaches the caller.
 */
package com.belmelia.soln.cnzmcq.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpManager {

    /**
     * Returns an empty string when the error stream is null. Each line read gets a trailing
     * newline, so a one-line body {} comes back as {} followed by a newline. Connect and read time
     * out after 30 s and 60 s, I/O failures propagate as IOException, and the connection is
     * disconnected in the finally block.
     */
    public String executePost(String targetURL, String json) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(targetURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(60 * 1000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            byte[] body = json.getBytes("UTF-8");
            // Content-Length comes from the encoded bytes, not the string length; the two differ
            // for non-ASCII text.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();

            InputStream is = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (is == null)
                return "";
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line).append('\n');
            }
            rd.close();
            return response.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
