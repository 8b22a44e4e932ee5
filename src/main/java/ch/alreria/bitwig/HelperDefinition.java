/*
 * Describes a Bitwig controller extension with no MIDI input or output ports, so loading it needs
 * no hardware, and gives each instance the host creates to HelperExtension along with that host.
 */
package ch.alreria.bitwig;

import com.bitwig.extension.api.PlatformType;
import com.bitwig.extension.controller.AutoDetectionMidiPortNamesList;
import com.bitwig.extension.controller.ControllerExtension;
import com.bitwig.extension.controller.ControllerExtensionDefinition;
import com.bitwig.extension.controller.api.ControllerHost;

import java.util.UUID;

public final class HelperDefinition extends ControllerExtensionDefinition
{
  public String getName() { return "Plugin Helper"; }
  public String getAuthor() { return "Acme Audio"; }
  public String getVersion() { return "1.3"; }
  /**
   * The id is a fixed constant, so every load reports the same identity to the host.
   */
  public UUID getId() { return UUID.fromString("e0ce73ce-438c-46b7-9ed7-2be5ddbb6771"); }
  public String getHardwareVendor() { return "Acme Audio"; }
  public String getHardwareModel() { return "Plugin Helper"; }
  public int getRequiredAPIVersion() { return 25; }
  public int getNumMidiInPorts() { return 0; }
  public int getNumMidiOutPorts() { return 0; }
  /**
   * Left empty because there are no MIDI ports to match for auto-detection.
   */
  public void listAutoDetectionMidiPortNames(final AutoDetectionMidiPortNamesList list, final PlatformType type) {}
  public ControllerExtension createInstance(final ControllerHost host) { return new HelperExtension(this, host); }
}
