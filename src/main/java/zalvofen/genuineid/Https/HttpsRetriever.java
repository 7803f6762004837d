package zalvofen.genuineid.Https;

/**
 * Like HttpsRequester, but hands only the body (null when there is none) to the callback, on the
 * UI thread.
 */
public class HttpsRetriever {

    private final String method;
    private final String url;
    private final String user;
    private final String password;
    private final String body;
    private final HttpsCallback callback;

    public HttpsRetriever(String method, String url, String user, String password, String body,
                          HttpsCallback callback) {
        this.method = method;
        this.url = url;
        this.user = user;
        this.password = password;
        this.body = body;
        this.callback = callback;
    }

    public void execute() {
        new HttpsRequester(method, url, user, password, body, new HttpsRequestCallback() {
            @Override
            public void clb(Response response) {
                callback.clb(response.getResultPayload());
            }
        }).execute();
    }
}
