/*
 * Registers the two custom plugins with the bridge before super.onCreate, so they exist when the
 * bridge starts.
 */
package com.zenderix.sensorcompass;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(Wide3SensorsPlugin.class);
    registerPlugin(Wide3SystemPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
