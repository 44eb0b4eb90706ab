package tr.com.taltaria.cubora.client.net;

/** A failed API call: the HTTP status, or -1 for network trouble and -2 for a missing or refused identity. */
public final class ApiException extends RuntimeException {
    private final int status;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public ApiException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
