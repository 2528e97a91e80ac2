/*
 * Performs a blocking HTTP GET with a throwaway Apache client and parses the body as a JSON
 * object.
 */
package com.lorriro.smartpad.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtils {
    private HttpUtils() {
    }

    public static JSONObject getJSONResponseFromUrl(String url)
            throws ClientProtocolException, IOException, JSONException {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response;
            HttpGet get = new HttpGet(url);

            response = client.execute(get);
            // Any status other than 200 yields null instead of an exception, so callers must check
            // for null.
            if (response.getStatusLine()
                    .getStatusCode() != 200) {
                return null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity()
                    .writeTo(out);
            // Releases the entity's stream after it has been copied into memory.
            response.getEntity()
                    .consumeContent();

            // The bytes are decoded with the platform default charset.
            return new JSONObject(out.toString());
        } finally {
            // Runs on every exit path, including the early null return and thrown exceptions, so
            // each call's client is torn down.
            client.getConnectionManager().shutdown();
        }
    }
}
