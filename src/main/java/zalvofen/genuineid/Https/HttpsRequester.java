package zalvofen.genuineid.Https;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP(S) request with Basic authentication and an optional JSON body. execute() runs it on a
 * background thread and hands the Response to the callback on the UI thread. http and https URLs
 * both work.
 */
public class HttpsRequester {

    private static final String TAG = "HttpsRequester";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    private final String method;
    private final String url;
    private final String user;
    private final String password;
    private final String body;
    private final HttpsRequestCallback callback;

    /**
     * @param method   "GET", "POST", ...
     * @param url      full URL
     * @param user     Basic auth user name
     * @param password Basic auth password
     * @param body     JSON body; null or "" sends none
     * @param callback called on the UI thread with the Response
     */
    public HttpsRequester(String method, String url, String user, String password, String body,
                          HttpsRequestCallback callback) {
        this.method = method;
        this.url = url;
        this.user = user;
        this.password = password;
        this.body = body;
        this.callback = callback;
    }

    public void execute() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Response response = request();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.clb(response);
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Runs on the background thread. Error answers (4xx/5xx) keep their code and their error body;
     * a failure before any answer gives code -1 and no body.
     */
    private Response request() {
        int responseCode = -1;
        String resultPayload = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);

            String credentials = user + ":" + password;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            connection.setRequestProperty("Accept", "application/json");

            // Only a non-empty body is written: doOutput would turn a GET into a POST.
            if (body != null && body.length() > 0) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = connection.getOutputStream();
                os.write(bytes);
                os.close();
            }

            responseCode = connection.getResponseCode();
            Log.d(TAG, method + " " + url + " -> " + responseCode);

            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                resultPayload = read(in);
            }
        } catch (IOException e) {
            Log.e(TAG, method + " " + url + ": " + e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new Response(responseCode, resultPayload);
    }

    /**
     * Reads the stream as UTF-8 text; an empty body gives null.
     */
    private static String read(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        try {
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return builder.length() > 0 ? builder.toString() : null;
    }
}
