package zalvofen.genuineid.Https;

import android.util.Log;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens an HTTPS connection for callers that set up and send the request themselves. The URL
 * must be https; the connection is ready for a request body.
 */
public class Connection {

    private static final String TAG = "Connection";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Returns null when the URL can't be opened.
     */
    public HttpsURLConnection getOpenConnection(String url) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            // The caller writes a body to getOutputStream(), which needs doOutput.
            connection.setDoOutput(true);
        } catch (IOException e) {
            Log.e(TAG, "getOpenConnection " + url + ": " + e.toString());
        }
        return connection;
    }
}
