// Stand-in for the Connect SDK's ServiceConfig: a service's stored settings (pairing secrets), keyed by service UUID.
package com.connectsdk.service.config;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class ServiceConfig {
    /** Told of every change, so whoever stores the config can save it. */
    public interface ServiceConfigListener {
        void onServiceConfigUpdate(ServiceConfig serviceConfig);
    }

    private final String serviceUUID;
    private final JSONObject values = new JSONObject();
    private ServiceConfigListener listener;

    public ServiceConfig(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public ServiceConfigListener getListener() {
        return listener;
    }

    public void setListener(ServiceConfigListener listener) {
        this.listener = listener;
    }

    protected String get(String key) {
        return values.optString(key, null);
    }

    protected void put(String key, String value) {
        try {
            values.putOpt(key, value);
            if (value == null) {
                values.remove(key);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (listener != null) {
            listener.onServiceConfigUpdate(this);
        }
    }

    protected byte[] getBytes(String key) {
        String value = get(key);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    protected void putBytes(String key, byte[] value) {
        put(key, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP));
    }

    /** The config as JSON: its class, UUID and values. */
    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("class", getClass().getName()).put("uuid", serviceUUID).put("values", values);
    }

    /** Rebuilds a config of the stored class from {@link #toJSONObject()}. */
    public static ServiceConfig fromJSONObject(JSONObject json) throws ReflectiveOperationException, JSONException {
        ServiceConfig config = (ServiceConfig) Class.forName(json.getString("class"))
                .getConstructor(String.class).newInstance(json.getString("uuid"));
        JSONObject stored = json.getJSONObject("values");
        for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.values.put(key, stored.get(key));
        }
        return config;
    }
}
