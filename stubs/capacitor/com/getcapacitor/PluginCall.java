// Stand-in for Capacitor's bridge (the host program): one call from the web layer, its options and
// how it settled. A call settles once; later resolves and rejects are ignored.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    private final JSObject data;
    private boolean settled;
    private JSObject result;
    private String errorMessage;
    private String errorCode;
    private Exception exception;

    public PluginCall(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    /**
     * Only a String or Integer value is returned here, while Capacitor's getString and getInt
     * convert other numbers and numeric strings, which give null in this stub.
     */
    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public Long getLong(String name, Long defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : defaultValue;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        try { return value instanceof JSONObject ? new JSObject(value.toString()) : null; }
        catch (Exception error) { return null; }
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try { return value instanceof JSONArray ? new JSArray(value.toString()) : null; }
        catch (Exception error) { return null; }
    }

    public void resolve() { resolve(new JSObject()); }

    public synchronized void resolve(JSObject data) {
        if (settled) return;
        result = data == null ? new JSObject() : data;
        settle();
    }

    public void reject(String message) { reject(message, null, null); }

    public void reject(String message, Exception exception) { reject(message, null, exception); }

    public void reject(String message, String code) { reject(message, code, null); }

    public synchronized void reject(String message, String code, Exception exception) {
        if (settled) return;
        errorMessage = message;
        errorCode = code;
        this.exception = exception;
        settle();
    }

    private void settle() {
        settled = true;
        notifyAll();
    }

    public synchronized boolean isSettled() { return settled; }

    /** The resolved data, or null when the call was rejected or has not settled. */
    public synchronized JSObject getResult() { return result; }

    public synchronized String getErrorMessage() { return errorMessage; }

    public synchronized String getErrorCode() { return errorCode; }

    public synchronized Exception getException() { return exception; }
}
