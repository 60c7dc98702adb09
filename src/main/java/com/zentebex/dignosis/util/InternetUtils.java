/*
 * Opens an HttpURLConnection with the request's URL, method and headers, reads the whole reply
 * body as UTF-8 text and always disconnects afterward. Every failure ends in null rather than an
 * exception.
 */
package com.zentebex.dignosis.util;

import com.zentebex.dignosis.config.AppConfig;
import com.zentebex.dignosis.network.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Runs an HttpRequest and returns its body text.
 */
public class InternetUtils {

    /**
     * Returns the body of the reply (an error reply's body too), or null when the request fails.
     */
    public static String executeRequest(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setRequestMethod(request.getMethod());
            // The same limit applies to connecting and to each read.
            connection.setConnectTimeout((int) AppConfig.HTTP_TIMEOUT_MS);
            connection.setReadTimeout((int) AppConfig.HTTP_TIMEOUT_MS);
            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Codes below 400 read the normal stream and codes of 400 and above read the error
            // stream. For example, a 404 page's body comes back as text, while a reply without an
            // error body gives null.
            InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Logger.logWarning("InternetUtils", request.getUrl() + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
