package zalvofen.genuineid.Https;

/**
 * Receives the outcome of an HttpsRequester call, on the UI thread.
 */
public interface HttpsRequestCallback {
    void clb(Response response);
}
