/*
 * Carries one request to a device service: a target, a payload, a response listener, an HTTP
 * method that defaults to POST, and a header map. Callers build the command, set the method and
 * headers, and then call send() or execute(). Both of those pass the whole object to the service's
 * sendCommand, so any change to the method or headers must happen before that call.
 */
package command;

import java.util.HashMap;

import adb.connection.DeviceService;
import listeners.ResponseListener;

/** One request to a device service; send()/execute() hand it to the service's sendCommand. */
public class ServiceCommand<T extends ResponseListener<?>> {
    private final DeviceService service;
    private final String target;
    private final Object payload;
    private final T listener;
    private String httpMethod = "POST";
    /**
     * getHeaders returns this same map, so callers can change it directly. addHeader replaces any
     * value already stored under the same name.
     */
    private final HashMap<String, String> headers = new HashMap<>();

    public ServiceCommand(DeviceService service, String target, Object payload, T listener) {
        this.service = service;
        this.target = target;
        this.payload = payload;
        this.listener = listener;
    }

    public void send() {
        service.sendCommand(this);
    }

    public void execute() {
        send();
    }

    public Object getPayload() {
        return payload;
    }

    public String getTarget() {
        return target;
    }

    /**
     * Returns the same value as getTarget; no base address is added.
     */
    public String getUrl() {
        return target;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getMethod() {
        return httpMethod;
    }

    public void setMethod(String method) {
        this.httpMethod = method;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public T getResponseListener() {
        return listener;
    }

    public T getListener() {
        return listener;
    }
}
