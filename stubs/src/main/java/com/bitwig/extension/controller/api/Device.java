/* Stand-in for Bitwig Studio's extension API: only the members Plugin Helper calls. */
package com.bitwig.extension.controller.api;

public interface Device
{
  BooleanValue createEqualsValue(Device other);
  InsertionPoint afterDeviceInsertionPoint();
  BooleanValue exists();
  IntegerValue position();
  StringValue name();
  StringValue deviceType();
  StringValue presetName();
  BooleanValue isEnabled();
  BooleanValue isPlugin();
}
