/* Stand-in for Bitwig Studio's extension API: only the members Plugin Helper calls. */
package com.bitwig.extension.controller.api;

public interface CursorTrack extends Track
{
  StringValue name();
  StringValue trackType();
  DeviceBank createDeviceBank(int size);
  PinnableCursorDevice createCursorDevice(String id, String name, int sends, CursorDeviceFollowMode followMode);
  InsertionPoint endOfDeviceChainInsertionPoint();
}
