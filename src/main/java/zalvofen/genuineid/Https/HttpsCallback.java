package zalvofen.genuineid.Https;

/**
 * Receives the body of an HttpsRetriever call (null when there is none), on the UI thread.
 */
public interface HttpsCallback {
    void clb(String input);
}
