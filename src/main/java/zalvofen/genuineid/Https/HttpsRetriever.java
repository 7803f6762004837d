package zalvofen.genuineid.Https;

/**
 * Like HttpsRequester, but hands only the body (null when there is none) to the callback, on the
 * UI thread.
 */
public class HttpsRetriever {

    private final HttpsRequester requester;

    public HttpsRetriever(String method, String url, String user, String password, String body,
                          final HttpsCallback callback) {
        requester = new HttpsRequester(method, url, user, password, body, new HttpsRequestCallback() {
            @Override
            public void clb(Response response) {
                callback.clb(response.getResultPayload());
            }
        });
    }

    public void execute() {
        requester.execute();
    }
}
