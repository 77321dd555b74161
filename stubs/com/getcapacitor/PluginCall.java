package com.getcapacitor;

/**
 * Stand-in for Capacitor's PluginCall (its Android library is not served here): the options the page
 * sent, and the answer the plugin gives, resolved data or a reject message.
 */
public class PluginCall {
  private final JSObject data;
  private JSObject result;
  private String errorMessage;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  /** The page's numbers arrive as integers or decimals: both are read. */
  public Double getDouble(String name) {
    Object value = data.opt(name);
    return value instanceof Number ? ((Number) value).doubleValue() : null;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    // Only stored; Capacitor's call sends the result to the page.
    this.result = result;
  }

  public void reject(String message) {
    errorMessage = message;
  }

  public void reject(String message, Exception error) {
    // The exception is dropped; Capacitor's PluginCall reports it with the rejection.
    reject(message);
  }

  /** The resolved data, or null while the call is unanswered or rejected. */
  public JSObject getResult() {
    return result;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
