/*
 * Both public methods share getJSONData, which does one GET, reads the whole body and lets
 * JSONTokener parse its first value. Each method then keeps that value only if it is the kind it
 * returns, so a body of [1,2] gives an array to getJSONArrayData and null to getJSONObjectData.
 */
package tr.com.torterix.iu.auzef.restful;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL of the e-book service and parses its JSON body. Any failure, or a body of the other
 * kind, gives null.
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";

    public static JSONObject getJSONObjectData(String url) {
        Object value = getJSONData(url);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONArray getJSONArrayData(String url) {
        Object value = getJSONData(url);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    private static Object getJSONData(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 gives null without the body being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1)
                    body.write(buffer, 0, length);
            }
            // The body is decoded as UTF-8, whatever charset the response declares.
            return new JSONTokener(body.toString("UTF-8")).nextValue();
        } catch (Exception e) {
            // Timeouts, bad URLs, I/O errors and parse errors all end here, with the URL logged
            // and null returned.
            Log.e(TAG, "getJSONData: " + url, e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
