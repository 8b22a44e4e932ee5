/* Stand-in for Bitwig Studio's extension API: only the members Plugin Helper calls. */
package com.bitwig.extension.controller.api;

public interface StringValue
{
  String get();
  void markInterested();
}
