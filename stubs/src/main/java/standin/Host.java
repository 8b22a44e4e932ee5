/*
 * Stand-in for Bitwig Studio: a host that loads the extension found on the class path, runs its
 * scheduled tasks on one thread, simulates a project read from a text file (see example.txt) and
 * takes typed commands on stdin that change the selection and pin state or quit.
 */
package standin;

import com.bitwig.extension.ExtensionDefinition;
import com.bitwig.extension.controller.ControllerExtension;
import com.bitwig.extension.controller.ControllerExtensionDefinition;
import com.bitwig.extension.controller.api.Application;
import com.bitwig.extension.controller.api.BooleanValue;
import com.bitwig.extension.controller.api.ControllerHost;
import com.bitwig.extension.controller.api.CursorDeviceFollowMode;
import com.bitwig.extension.controller.api.CursorTrack;
import com.bitwig.extension.controller.api.Device;
import com.bitwig.extension.controller.api.DeviceBank;
import com.bitwig.extension.controller.api.InsertionPoint;
import com.bitwig.extension.controller.api.IntegerValue;
import com.bitwig.extension.controller.api.PinnableCursorDevice;
import com.bitwig.extension.controller.api.StringValue;
import com.bitwig.extension.controller.api.Track;
import com.bitwig.extension.controller.api.TrackBank;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

public final class Host implements ControllerHost
{
  private static final String USAGE =
    "commands: select <track name> | deselect | device <position> | device none | pin | unpin | quit";

  private record Gear(String name, String type, String preset, boolean enabled, boolean plugin)
  {
    // Two devices with the same fields are still two devices.
    @Override public boolean equals(final Object other) { return this == other; }
    @Override public int hashCode() { return System.identityHashCode(this); }
  }

  private record Lane(String name, String type, String channel, List<Gear> devices) {}

  private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
  private final Map<String, String[]> plugins = new HashMap<>();
  private final List<Lane> tracks = new ArrayList<>();
  private final List<Runnable> observers = new ArrayList<>();
  private String project = "";
  private Lane master;
  private Lane selected;
  private Gear device;
  private boolean pinned;
  private ControllerExtension extension;

  /**
   * Reads the project: lines of fields split by |, as in example.txt; # starts a comment.
   */
  public Host(final List<String> lines)
  {
    Lane last = null;
    for (final var line : lines)
    {
      if (line.isBlank() || line.startsWith("#"))
        continue;
      final var f = line.split("\\|", -1);
      switch (f[0])
      {
        case "project" -> project = f[1];
        case "plugin" -> plugins.put(f[1], new String[] {f[2], f[3]});
        case "track" -> tracks.add(last = new Lane(f[1], f[2], f[3], new ArrayList<>()));
        case "master" -> master = last = new Lane(f[1], "Master", f[2], new ArrayList<>());
        case "device" -> last.devices().add(
          new Gear(f[1], f[2], f[3], Boolean.parseBoolean(f[4]), Boolean.parseBoolean(f[5])));
        case "select" -> selected = find(f[1]);
        case "cursor" -> device = selected.devices().get(Integer.parseInt(f[1]));
        default -> throw new IllegalArgumentException("Unknown project line: " + line);
      }
    }
  }

  public static void main(final String[] args) throws Exception
  {
    final var definition = (ControllerExtensionDefinition) ServiceLoader.load(ExtensionDefinition.class)
      .findFirst().orElseThrow();
    System.out.println(definition.getName() + " " + definition.getVersion() + " by " + definition.getAuthor()
      + ", id " + definition.getId() + ", API " + definition.getRequiredAPIVersion());
    final var host = new Host(Files.readAllLines(Path.of(args[0])));
    host.load(definition);
    final var input = new BufferedReader(new InputStreamReader(System.in));
    String line;
    do
      line = input.readLine();
    while (host.command(line == null ? "quit" : line));
  }

  /**
   * Creates and inits the extension on the host thread, then reports the selection to observers.
   */
  public void load(final ControllerExtensionDefinition definition) throws Exception
  {
    thread.submit(() ->
    {
      extension = definition.createInstance(this);
      extension.init();
      refresh();
    }).get();
  }

  /**
   * Runs one typed command on the host thread; returns false once the host has quit.
   */
  public boolean command(final String line) throws Exception
  {
    if (thread.isShutdown())
      return false;
    return thread.submit(() -> run(line.trim().split(" ", 2))).get();
  }

  private boolean run(final String[] words)
  {
    try
    {
      switch (words[0])
      {
        case "select" -> { selected = Objects.requireNonNull(find(words[1])); device = null; }
        case "deselect" -> { selected = null; device = null; }
        case "device" -> device = words[1].equals("none") ? null : selected.devices().get(Integer.parseInt(words[1]));
        case "pin" -> pinned = true;
        case "unpin" -> pinned = false;
        case "quit" ->
        {
          extension.exit();
          thread.shutdown();
          return false;
        }
        default -> System.out.println(USAGE);
      }
    }
    catch (final RuntimeException ex)
    {
      System.out.println(USAGE);
    }
    refresh();
    return true;
  }

  private Lane find(final String name)
  {
    for (final var track : tracks)
      if (track.name().equals(name))
        return track;
    return master != null && master.name().equals(name) ? master : null;
  }

  private void refresh()
  {
    observers.forEach(Runnable::run);
  }

  private void insert(final Lane lane, final int index, final String cid)
  {
    final var plugin = plugins.get(cid);
    if (lane != null && index >= 0 && plugin != null)
      lane.devices().add(index, new Gear(plugin[0], plugin[1], "", true, true));
    refresh();
  }

  @Override
  public CursorTrack createCursorTrack(final String id, final String name, final int sends, final int scenes,
    final boolean shouldFollowSelection)
  {
    // Every argument is ignored and the cursor always shows the selected lane, whereas in Bitwig
    // shouldFollowSelection decides whether the cursor follows the selection.
    return new Channel(() -> selected);
  }

  @Override
  public Application createApplication()
  {
    final var name = new Text(() -> project);
    return () -> name;
  }

  @Override
  public TrackBank createTrackBank(final int size, final int sends, final int scenes, final boolean hasFlatTrackList)
  {
    // The sends, scenes and hasFlatTrackList arguments are ignored; this stub has no groups, so
    // its bank lists every track.
    final var count = new Number(tracks::size);
    final var items = new ArrayList<Track>();
    for (int i = 0; i < size; i++)
    {
      final var index = i;
      items.add(new Channel(() -> index < tracks.size() ? tracks.get(index) : null));
    }
    return new TrackBank()
    {
      public IntegerValue itemCount() { return count; }
      public Track getItemAt(final int index) { return items.get(index); }
    };
  }

  @Override
  public Track createMasterTrack(final int scenes)
  {
    return new Channel(() -> master);
  }

  @Override
  public void scheduleTask(final Runnable callback, final long delayInMilliseconds)
  {
    thread.schedule(callback, delayInMilliseconds, TimeUnit.MILLISECONDS);
  }

  @Override
  public void errorln(final String message)
  {
    // Messages go to standard error, where Bitwig shows them in its controller script console; the
    // tests read them from there.
    System.err.println(message);
  }

  /**
   * A track seen through a bank slot, the master or the cursor: whatever lane the supplier gives.
   */
  private final class Channel implements CursorTrack
  {
    private final Supplier<Lane> lane;
    private final Flag exists;
    private final Text channelId, name, trackType;

    Channel(final Supplier<Lane> lane)
    {
      this.lane = lane;
      exists = new Flag(() -> lane.get() != null);
      channelId = new Text(() -> lane.get() == null ? "" : lane.get().channel());
      name = new Text(() -> lane.get() == null ? "" : lane.get().name());
      trackType = new Text(() -> lane.get() == null ? "" : lane.get().type());
    }

    public BooleanValue exists() { return exists; }
    public StringValue channelId() { return channelId; }
    public StringValue name() { return name; }
    public StringValue trackType() { return trackType; }

    public void addIsSelectedInEditorObserver(final Consumer<Boolean> callback)
    {
      observers.add(() -> callback.accept(lane.get() != null && lane.get() == selected));
    }

    public void addIsSelectedInMixerObserver(final Consumer<Boolean> callback)
    {
      addIsSelectedInEditorObserver(callback);
    }

    public DeviceBank createDeviceBank(final int size)
    {
      final var count = new Number(() -> lane.get() == null ? 0 : lane.get().devices().size());
      final var items = new ArrayList<Device>();
      for (int i = 0; i < size; i++)
      {
        final var index = i;
        items.add(new Slot(lane, () ->
        {
          final var current = lane.get();
          return current != null && index < current.devices().size() ? current.devices().get(index) : null;
        }));
      }
      return new DeviceBank()
      {
        public IntegerValue itemCount() { return count; }
        public Device getItemAt(final int index) { return items.get(index); }
      };
    }

    public PinnableCursorDevice createCursorDevice(final String id, final String name, final int sends,
      final CursorDeviceFollowMode followMode)
    {
      // The id, name, sends and followMode arguments are ignored, and every cursor device shows
      // the one device set by typed commands, whichever track it was made from, unlike Bitwig,
      // where a cursor device stays on its own track.
      return new Slot(lane, () -> device);
    }

    public InsertionPoint endOfDeviceChainInsertionPoint()
    {
      return cid -> insert(lane.get(), lane.get() == null ? -1 : lane.get().devices().size(), cid);
    }
  }

  /**
   * A device seen through a bank slot or the cursor device: whatever device the supplier gives.
   */
  private final class Slot implements PinnableCursorDevice
  {
    private final Supplier<Lane> lane;
    private final Supplier<Gear> gear;
    private final Flag exists, enabled, plugin, isPinned;
    private final Number position;
    private final Text name, deviceType, presetName;

    Slot(final Supplier<Lane> lane, final Supplier<Gear> gear)
    {
      this.lane = lane;
      this.gear = gear;
      exists = new Flag(() -> gear.get() != null);
      enabled = new Flag(() -> gear.get() != null && gear.get().enabled());
      plugin = new Flag(() -> gear.get() != null && gear.get().plugin());
      // One pin flag serves every cursor device and pinning only sets it: the cursor still moves
      // with device commands, whereas a pinned cursor in Bitwig stays on its device.
      isPinned = new Flag(() -> pinned);
      position = new Number(this::index);
      name = new Text(() -> gear.get() == null ? "" : gear.get().name());
      deviceType = new Text(() -> gear.get() == null ? "" : gear.get().type());
      presetName = new Text(() -> gear.get() == null ? "" : gear.get().preset());
    }

    private int index()
    {
      return gear.get() == null || lane.get() == null ? -1 : lane.get().devices().indexOf(gear.get());
    }

    public BooleanValue createEqualsValue(final Device other)
    {
      return new Flag(() -> gear.get() != null && gear.get() == ((Slot) other).gear.get());
    }

    public InsertionPoint afterDeviceInsertionPoint()
    {
      return cid -> insert(lane.get(), index() < 0 ? -1 : index() + 1, cid);
    }

    public BooleanValue exists() { return exists; }
    public IntegerValue position() { return position; }
    public StringValue name() { return name; }
    public StringValue deviceType() { return deviceType; }
    public StringValue presetName() { return presetName; }
    public BooleanValue isEnabled() { return enabled; }
    public BooleanValue isPlugin() { return plugin; }
    public BooleanValue isPinned() { return isPinned; }
  }

  /**
   * As in the host, a value can be read only after markInterested.
   */
  private abstract static class Watched
  {
    private boolean interested;

    public void markInterested() { interested = true; }

    void check()
    {
      if (!interested)
        throw new IllegalStateException("Value read without markInterested");
    }
  }

  private static final class Text extends Watched implements StringValue
  {
    private final Supplier<String> source;
    Text(final Supplier<String> source) { this.source = source; }
    public String get() { check(); return source.get(); }
  }

  private static final class Number extends Watched implements IntegerValue
  {
    private final IntSupplier source;
    Number(final IntSupplier source) { this.source = source; }
    public int get() { check(); return source.getAsInt(); }
  }

  private static final class Flag extends Watched implements BooleanValue
  {
    private final BooleanSupplier source;
    Flag(final BooleanSupplier source) { this.source = source; }
    public boolean get() { check(); return source.getAsBoolean(); }
  }
}
