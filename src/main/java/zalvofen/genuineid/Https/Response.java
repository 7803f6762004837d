package zalvofen.genuineid.Https;

/**
 * The answer to one request: the HTTP status code (-1 when no answer came, e.g. no connection)
 * and the body, which is null when there is none.
 */
public class Response {

    private final int responseCode;
    private final String resultPayload;

    public Response(int responseCode, String resultPayload) {
        this.responseCode = responseCode;
        this.resultPayload = resultPayload;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResultPayload() {
        return resultPayload;
    }
}
