/* Stand-in for Bitwig Studio's extension API: only the members Plugin Helper calls. */
package com.bitwig.extension.controller.api;

import java.util.function.Consumer;

public interface Track
{
  BooleanValue exists();
  StringValue channelId();
  void addIsSelectedInEditorObserver(Consumer<Boolean> callback);
  void addIsSelectedInMixerObserver(Consumer<Boolean> callback);
}
