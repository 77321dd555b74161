package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Capacitor's JSObject (its Android library is not served here): a JSONObject whose put does not throw. */
public class JSObject extends JSONObject {
  /**
   * getString is inherited, so a missing key throws; Capacitor's JSObject returns null.
   */
  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, double value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      // NaN and infinities have no JSON form: the key is left out.
    }
    return this;
  }
}
