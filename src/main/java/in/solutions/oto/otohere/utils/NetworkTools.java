package in.solutions.oto.otohere.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import in.solutions.oto.otohere.views.loadingListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network helpers: the connection check and the GET requests to the back-end API.
 */
public class NetworkTools {

    /**
     * Base URL of the back-end API; every request path is relative to it.
     */
    public static String API_URL = "http://localhost:8080/";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * GETs API_URL + path and reads the JSON answer as the given class. An activity that is a
     * loadingListener shows its loading view while the request runs.
     */
    public static <T> T DownloadJSON(Context context, String path, Class<T> type) throws IOException {
        loadingListener listener = context instanceof Activity && context instanceof loadingListener ? (loadingListener) context : null;
        if (listener != null) ((Activity) context).runOnUiThread(listener::showLoading);
        try {
            return new Gson().fromJson(downloadUrl(API_URL + path), type);
        } catch (JsonParseException e) {
            throw new IOException("Unreadable answer for " + path, e);
        } finally {
            if (listener != null) ((Activity) context).runOnUiThread(listener::hideLoading);
        }
    }

    public static String base64String(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * The server's directions for a route between the two points, as a URL with a query string.
     */
    public static String getDirectionsUrl(LatLng origin, LatLng dest) {
        return API_URL + "api/directions?origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + dest.latitude + "," + dest.longitude;
    }

    /**
     * GETs the URL and returns the body as text; an HTTP error status is an IOException.
     */
    public static String downloadUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
