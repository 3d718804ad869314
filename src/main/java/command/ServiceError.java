/*
 * An Error subclass for device service failures that carries a numeric code. The code is 0 from
 * the message-only constructor, 503 from notSupported and unsupported, and the given HTTP status
 * from getError and its two aliases.
 */
package command;

/** An error reported by a device service; getCode() holds the HTTP status where there is one. */
public class ServiceError extends Error {
    private final int code;

    public ServiceError(String message) {
        this(0, message, null);
    }

    public ServiceError(int code, String message, Object payload) {
        super(message);
        this.code = code;
    }

    public static ServiceError notSupported() {
        return new ServiceError(503, "not supported", null);
    }

    public static ServiceError unsupported() {
        return notSupported();
    }

    /**
     * Status 401 gets the message Unauthorized; any other status, such as 404, gets the message
     * "HTTP error 404".
     */
    public static ServiceError getError(int httpCode) {
        return new ServiceError(httpCode, httpCode == 401 ? "Unauthorized" : "HTTP error " + httpCode, null);
    }

    public static ServiceError fromCode(int httpCode) {
        return getError(httpCode);
    }

    public static ServiceError fromHttpCode(int httpCode) {
        return getError(httpCode);
    }

    public int getCode() {
        return code;
    }
}
