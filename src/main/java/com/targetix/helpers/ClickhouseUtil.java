/*
 * Posts SQL as the request body to the ClickHouse HTTP endpoint in clickhouse.url and returns the
 * response stream. Any status other than 200 becomes an IOException carrying the server's error
 * text.
 */
package com.targetix.helpers;

import com.targetix.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ClickhouseUtil {
    private static final String URL = Config.properties.getProperty("clickhouse.url");

    /**
     * Runs the query on ClickHouse's HTTP interface and gives the body of its answer.
     */
    public static InputStream getStream(String sql) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(sql.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request. The error stream can be null, and then only the
        // status message is reported.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            try (InputStream error = connection.getErrorStream()) {
                throw new IOException("ClickHouse: " + (error == null ? connection.getResponseMessage()
                        : new String(error.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        // The caller owns this stream and should close it to release the connection.
        return connection.getInputStream();
    }
}
