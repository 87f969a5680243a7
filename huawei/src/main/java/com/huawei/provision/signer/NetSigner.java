/*
 * Sends one JSON POST to a signing service and keeps the reply body as a UTF-8 string. A caller
 * builds it with a URL and a parameter map, calls request, and reads getResponse only after
 * request returns true. getResponse is null until a request succeeds. The full map is sent, while
 * only a copy without the password fields is logged.
 */
package com.huawei.provision.signer;

import com.huawei.provision.lib.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signer service request.
 */
public class NetSigner {

    private static final Logger LOG = LogManager.getLogger(NetSigner.class);
    /**
     * Ten seconds (10 * 1000 ms), used for both the connect and the read timeout.
     */
    private static final int MAX_TIMEOUT = 10 * 1000;

    private Map<String, Object> requestParams;
    private String response;
    private String urlStr;

    /**
     * Instantiates a new net signer.
     *
     * @param urlStr        sign service url
     * @param requestParams request params
     */
    public NetSigner(String urlStr, Map<String, Object> requestParams) {
        this.requestParams = requestParams;
        this.urlStr = urlStr;
    }

    /**
     * Returns true if and only if successful requested.
     *
     * @return the boolean
     */
    public boolean request() {
        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(urlStr);
            // never null
            if (!(url.openConnection() instanceof HttpURLConnection)) {
                return false;
            }

            // A second connection object is opened here, and the one from the type check above is
            // dropped.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(MAX_TIMEOUT);
            urlConnection.setReadTimeout(MAX_TIMEOUT);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Charset", "UTF-8");

            String params = Utils.GSON.toJson(requestParams);
            // A copy is edited so the caller's map keeps its password fields; the sent body was
            // already serialized from the full map.
            Map<String, Object> copy = new HashMap<>(requestParams);
            copy.remove("encryptedPassword");
            copy.remove("passwordDigest");
            String copyParams =  Utils.GSON.toJson(copy);

            LOG.info("request params: {}", copyParams);
            byte[] paramBytes = params.getBytes(StandardCharsets.UTF_8);

            urlConnection.connect();
            // request outputstream never null here
            outputStream = urlConnection.getOutputStream();
            outputStream.write(paramBytes);
            outputStream.flush();

            // response inputstream never  null here
            inputStream = urlConnection.getInputStream();
            // An HTTP error status makes getInputStream throw IOException, which ends in the catch
            // below with response left as it was.
            response = new String(Utils.readFully(inputStream), StandardCharsets.UTF_8);
        } catch (MalformedURLException | ProtocolException e) {
            LOG.error("Failed to request: " + e.getMessage());
            return false;
        } catch (IOException e) {
            LOG.error("Failed to handle request io: " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, including the early returns, so streams opened before a failure
            // are closed.
            Utils.closeQuietly(outputStream);
            Utils.closeQuietly(inputStream);
        }

        return true;
    }

    /**
     * Get response string. Null if #request not success.
     *
     * @return the response
     */
    public String getResponse() {
        return response;
    }
}
