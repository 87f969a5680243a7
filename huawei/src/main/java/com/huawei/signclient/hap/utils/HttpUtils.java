/*
 * Sends a JSON POST to a signing server and returns the response body as a string. A static
 * initializer loads httpConf.properties from the classpath into configMap once, when the class is
 * first initialized. postData takes its default signServer URL from that map unless the request
 * map carries its own signServer entry. readFully and closeQuietly drain and close the streams,
 * and postData's finally block closes both of its streams on every exit path.
 */
package com.huawei.signclient.hap.utils;

import com.google.gson.Gson;
import com.huawei.signclient.hap.exception.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUtils {
    private static final Logger LOGGER = LogManager.getLogger(HttpUtils.class);

    /**
     * Holds the entries from httpConf.properties. It stays empty when the class loader or the
     * resource is missing, and when loading fails part way it keeps the keys read before the
     * failure.
     */
    private static Map<String, String> configMap = new HashMap<>();

    /**
     * Used for both the connect and the read timeout, in milliseconds, so connecting may take up
     * to 10 s and each blocking read up to another 10 s.
     */
    private static final int MAX_TIMEOUT = 10000;

    private static final int HTTP_SUCCESS_CODE = 200;

    static {
        init();
    }

    /**
     * Copies each property into configMap. A missing resource leaves the map empty, and an
     * IOException while loading is only logged, so postData then finds no default signServer.
     */
    private static void init() {
        ClassLoader classLoader = HttpUtils.class.getClassLoader();
        if (classLoader == null) {
            LOGGER.error("get HttpUtils ClassLoader failed!");
            return;
        }

        try (InputStream inputStream = classLoader.getResourceAsStream("httpConf.properties")) {
            Properties prop = new Properties();
            configMap = new HashMap<>();

            if (inputStream == null) {
                LOGGER.error("Could not read config file!");
                return;
            }

            prop.load(inputStream);
            Enumeration<?> keyNames = prop.propertyNames();
            while (keyNames.hasMoreElements()) {
                Object keyObject = keyNames.nextElement();
                if (!(keyObject instanceof String)) {
                    LOGGER.error("keyName is not a string!");
                    return;
                }

                String key = (String) keyObject;
                String value = prop.getProperty(key);
                configMap.put(key, value);
            }
        } catch (IOException e) {
            LOGGER.error("Get Http Request config error:", e);
        }
    }

    /**
     * The whole request map is serialised to a JSON object with Gson and sent as UTF-8, including
     * the signServer entry when it overrides the URL. A 200 response returns its body, and any
     * other code throws HttpException with the server's error body or a fixed message. Malformed
     * URLs, protocol errors and other IOExceptions are only logged and produce an empty string.
     */
    public static String postData(Map<String, String> requestParams) throws HttpException {
        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            String postUrl = configMap.get("signServer");

            if (requestParams.containsKey("signServer")) {
                postUrl = requestParams.get("signServer");
            }

            URL url = new URL(postUrl);
            URLConnection connection = url.openConnection();
            // A non-HTTP scheme such as file: opens a different connection type and is rejected
            // through the IOException path.
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("open Connection not http.");
            }

            HttpURLConnection urlConnection = (HttpURLConnection) connection;

            // basic
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(MAX_TIMEOUT);
            urlConnection.setReadTimeout(MAX_TIMEOUT);

            // http header
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Charset", "utf8");

            // param
            String params = new Gson().toJson(requestParams);
            byte[] paramBytes = params.getBytes(StandardCharsets.UTF_8);

            // post request
            urlConnection.connect();
            outputStream = urlConnection.getOutputStream();
            outputStream.write(paramBytes);
            outputStream.flush();

            // check response
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HTTP_SUCCESS_CODE) {
                inputStream = urlConnection.getErrorStream();
                if (inputStream == null) {
                    throw new HttpException("Http error and no error stream.", responseCode);
                }
                throw new HttpException(new String(readFully(inputStream), StandardCharsets.UTF_8), responseCode);
            }

            // response
            inputStream = urlConnection.getInputStream();
            return new String(readFully(inputStream), StandardCharsets.UTF_8);
        } catch (MalformedURLException | ProtocolException e) {
            LOGGER.error("Failed to request: ", e);
        } catch (IOException e) {
            LOGGER.error("Failed to handle request io: ", e);
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }

        return "";
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1. It closes the input in the
     * finally block, so the stream is closed even when reading throws.
     */
    private static byte[] readFully(InputStream input) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read = 0;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * Accepts null and logs an IOException instead of throwing it, so cleanup in postData's
     * finally block cannot replace its return value or exception.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            LOGGER.error("Close stream error!", e);
        }
    }
}
