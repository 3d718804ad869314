/*
 * Collects the method, headers, body and optional TLS settings. execute(), or its alias send(),
 * then performs the request and stores the status, headers and body for the getters. The getters
 * return 0 or null until execute has run, and a second execute overwrites the stored response. The
 * method defaults to GET.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One blocking HTTP round trip on HttpURLConnection. Status, headers and body are read for error
 * statuses too, so callers see 401 and 403 answers.
 */
public class HttpRequest {
    public enum HttpMethod { GET, POST, PUT, DELETE }

    private final URI uri;
    private HttpMethod method = HttpMethod.GET;
    /**
     * Keeps insertion order. Setting the same name twice keeps only the later value, so addHeader
     * cannot send a repeated header.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;
    private int responseCode;
    private String responseString;
    private Map<String, List<String>> responseHeaders;
    private SSLSocketFactory socketFactory;
    private HostnameVerifier hostnameVerifier;

    private HttpRequest(URI uri) {
        this.uri = uri;
    }

    public static HttpRequest create(URI uri) throws IOException {
        return new HttpRequest(uri);
    }

    public static HttpRequest newInstance(URI uri) throws IOException {
        return create(uri);
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    /** TLS settings for this request alone; null keeps the process-wide defaults. */
    public void setSsl(SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier) {
        this.socketFactory = socketFactory;
        this.hostnameVerifier = hostnameVerifier;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addHeader(String name, String value) {
        setHeader(name, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setPayload(String payload) {
        setBody(payload);
    }

    public void execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        // Custom TLS is applied only to https URLs, and only when a socket factory is set; a
        // verifier given on its own has no effect.
        if (connection instanceof HttpsURLConnection && socketFactory != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
        }
        try {
            // Ten-second limits for connecting and for each read, so an unresponsive device ends
            // in an IOException instead of blocking the calling thread indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Output is enabled only when there is a body; with a null body nothing is written.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields();
            // Statuses of 400 and above are read from the error stream. That stream may be null,
            // in which case responseString is null.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            responseString = in == null ? null : read(in);
        } finally {
            // Runs whether or not an IOException is thrown, so the connection is always released.
            // A failure part-way through can leave the response fields only partly updated.
            connection.disconnect();
        }
    }

    public void send() throws IOException {
        execute();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decodes the body as UTF-8, whatever charset the response names.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getStatusCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }

    public String getBody() {
        return responseString;
    }

    public String getResponseHeader(String name) {
        if (responseHeaders != null) {
            for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
                // Header names match regardless of case, and the first value is returned. The
                // status-line entry has a null key, which equalsIgnoreCase treats as no match.
                if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                    return header.getValue().get(0);
                }
            }
        }
        return null;
    }

    public String getHeader(String name) {
        return getResponseHeader(name);
    }
}
