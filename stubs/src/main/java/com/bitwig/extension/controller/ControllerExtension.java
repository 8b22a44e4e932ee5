/* Stand-in for Bitwig Studio's extension API: only the members Plugin Helper calls. */
package com.bitwig.extension.controller;

import com.bitwig.extension.controller.api.ControllerHost;

public abstract class ControllerExtension
{
  private final ControllerHost host;

  protected ControllerExtension(final ControllerExtensionDefinition definition, final ControllerHost host)
  {
    this.host = host;
  }

  public ControllerHost getHost() { return host; }
  public abstract void init();
  public abstract void flush();
  public abstract void exit();
}
