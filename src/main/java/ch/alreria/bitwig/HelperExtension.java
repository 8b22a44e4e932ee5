/*
 * Links the host to an outside helper process through files in an owner-only directory under the
 * user's home. It writes a status heartbeat, claims one request file at a time and answers each
 * accepted request with a receipt file. A prepare request records a snapshot of the single
 * selected track and its device chain. A matching insert request then adds a VST3 plug-in at the
 * chain end or after the selected device. Each later poll compares fresh snapshots with the saved
 * one until the new device appears where expected or a deadline passes. All of this runs on one
 * host-scheduled poll loop that shares the prepared and pending state.
 */
package ch.alreria.bitwig;

import com.bitwig.extension.controller.ControllerExtension;
import com.bitwig.extension.controller.api.Application;
import com.bitwig.extension.controller.api.BooleanValue;
import com.bitwig.extension.controller.api.ControllerHost;
import com.bitwig.extension.controller.api.CursorDeviceFollowMode;
import com.bitwig.extension.controller.api.CursorTrack;
import com.bitwig.extension.controller.api.DeviceBank;
import com.bitwig.extension.controller.api.InsertionPoint;
import com.bitwig.extension.controller.api.PinnableCursorDevice;
import com.bitwig.extension.controller.api.Track;
import com.bitwig.extension.controller.api.TrackBank;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Pattern;

final class HelperExtension extends ControllerExtension
{
  private static final int TRACKS = 64;
  private static final int DEVICES = 64;
  /**
   * These are shape checks only: 36 hex digits or hyphens for a request id, and 32 hex digits for
   * the VST3 class id passed to the insert call.
   */
  private static final Pattern UUID_TEXT = Pattern.compile("[0-9a-fA-F-]{36}");
  private static final Pattern VST3 = Pattern.compile("[0-9a-fA-F]{32}");

  private record DeviceState(int position, String name, String type, String preset, boolean enabled, boolean plugin)
  {
    String json()
    {
      return "{\"position\":" + position
        + ",\"name\":" + quote(name)
        + ",\"type\":" + quote(type)
        + ",\"preset\":" + quote(preset)
        + ",\"enabled\":" + enabled
        + ",\"plugin\":" + plugin
        + "}";
    }
  }

  /**
   * Record equality compares every field, including the device list, and an insert request relies
   * on that to detect any change since its prepare.
   */
  private record Snapshot(String project, String channel, String name, String kind, List<DeviceState> devices)
  {
    String json()
    {
      final var items = new StringJoiner(",", "[", "]");
      for (final var device : devices)
        items.add(device.json());
      return "{\"project\":" + quote(project)
        + ",\"channel\":" + quote(channel)
        + ",\"name\":" + quote(name)
        + ",\"kind\":" + quote(kind)
        + ",\"devices\":" + items
        + "}";
    }

    /**
     * Compares only the track identity and ignores devices, so a changed chain on the same track
     * still counts as the same target.
     */
    boolean sameTarget(final Snapshot other)
    {
      return project.equals(other.project)
        && channel.equals(other.channel)
        && name.equals(other.name)
        && kind.equals(other.kind);
    }
  }

  /**
   * Prepared holds what a prepare request saw, where anchor is -1 for an end-of-chain insert or
   * else the bank slot of the device to insert after. Pending holds an insert awaiting
   * confirmation, where index is the expected slot of the new device.
   */
  private record Prepared(String token, String cid, Snapshot snapshot, long expires, boolean relative, int anchor) {}
  private record Pending(String id, String cid, Snapshot before, long expires, int index) {}

  /**
   * This directory also holds the lock, request, claimed, status and receipt files.
   */
  private final Path directory = Path.of(
    System.getProperty("user.home"),
    "Library/Application Support/NSBPluginHelper/BitwigBridge/v1"
  );
  /**
   * A random id for each load; a request must name it on its second line, and the claimed file
   * name includes it.
   */
  private final String instance = UUID.randomUUID().toString();
  /**
   * Editor and mixer selection flags for each bank slot are filled by observers and read by
   * snapshot() to find the one selected track.
   */
  private final boolean[] selected = new boolean[TRACKS];
  private final boolean[] mixerSelected = new boolean[TRACKS];
  private boolean masterSelected, masterMixerSelected;
  /**
   * Holds recently accepted request ids in arrival order, capped at 128, so a repeated id is
   * ignored.
   */
  private final Set<String> consumed = new LinkedHashSet<>();

  private boolean running;
  private long heartbeat;
  private FileChannel lockChannel;
  private FileLock lock;
  private TrackBank tracks;
  private Track master;
  private CursorTrack cursor;
  private Application application;
  private DeviceBank devices;
  private PinnableCursorDevice selectedDevice;
  /**
   * For each bank slot, this tracks whether that device equals the selected-device cursor and
   * where the insertion point right after it is.
   */
  private final BooleanValue[] sameAsSelection = new BooleanValue[DEVICES];
  private final InsertionPoint[] afterDevice = new InsertionPoint[DEVICES];
  private Prepared prepared;
  private Pending pending;

  HelperExtension(final HelperDefinition definition, final ControllerHost host)
  {
    super(definition, host);
  }

  /**
   * Any failure here, including a lock already held, logs the message and calls exit(), so no poll
   * is scheduled.
   */
  @Override
  public void init()
  {
    try
    {
      Files.createDirectories(
        directory,
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"))
      );
      // The check does not follow links, so a link at the path is refused even if it points to a
      // directory.
      if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
        throw new IOException("Invalid bridge directory");
      lockChannel = FileChannel.open(
        directory.resolve("owner.lock"),
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE,
        LinkOption.NOFOLLOW_LINKS
      );
      // tryLock returns null when another process holds the lock and throws when this JVM, which
      // the host shares among its controllers, does; the lock is kept until exit(), so a second
      // controller fails here.
      try
      {
        lock = lockChannel.tryLock();
      }
      catch (final OverlappingFileLockException ignored) {}
      if (lock == null)
        throw new IOException("Another Plugin Helper controller is active");

      final var host = getHost();
      // The cursor follows the user's track selection, and its id, name and type are what a
      // snapshot reports.
      cursor = host.createCursorTrack(
        "NSB_FOLLOW_SELECTED",
        "Plugin Helper",
        0,
        0,
        true
      );
      application = host.createApplication();
      // Values must be marked interested here before the poll loop can read them with get().
      application.projectName().markInterested();
      cursor.channelId().markInterested();
      cursor.exists().markInterested();
      cursor.name().markInterested();
      cursor.trackType().markInterested();

      tracks = host.createTrackBank(TRACKS, 0, 0, true);
      tracks.itemCount().markInterested();
      for (int i = 0; i < TRACKS; i++)
      {
        final var index = i;
        final var item = tracks.getItemAt(index);
        item.exists().markInterested();
        item.channelId().markInterested();
        item.addIsSelectedInEditorObserver(value -> selected[index] = value);
        item.addIsSelectedInMixerObserver(value -> mixerSelected[index] = value);
      }

      master = host.createMasterTrack(0);
      master.channelId().markInterested();
      master.addIsSelectedInEditorObserver(value -> masterSelected = value);
      master.addIsSelectedInMixerObserver(value -> masterMixerSelected = value);

      // The bank observes DEVICES + 1 slots, but only the first DEVICES slots get selection
      // comparisons and insertion points.
      devices = cursor.createDeviceBank(DEVICES + 1);
      devices.itemCount().markInterested();
      // This cursor follows device selection, and anchor() locates it among the bank slots.
      selectedDevice = cursor.createCursorDevice(
        "NSB_INSERT_ANCHOR",
        "PluginDeck Insert",
        0,
        CursorDeviceFollowMode.FOLLOW_SELECTION
      );
      selectedDevice.exists().markInterested();
      selectedDevice.isPinned().markInterested();
      for (int i = 0; i < DEVICES + 1; i++)
      {
        final var device = devices.getItemAt(i);
        if (i < DEVICES)
        {
          sameAsSelection[i] = device.createEqualsValue(selectedDevice);
          sameAsSelection[i].markInterested();
          afterDevice[i] = device.afterDeviceInsertionPoint();
        }
        device.exists().markInterested();
        device.position().markInterested();
        device.name().markInterested();
        device.deviceType().markInterested();
        device.presetName().markInterested();
        device.isEnabled().markInterested();
        device.isPlugin().markInterested();
      }

      running = true;
      host.scheduleTask(this::poll, 150);
    }
    catch (final Exception ex)
    {
      getHost().errorln("Plugin Helper: " + ex.getMessage());
      exit();
    }
  }

  @Override
  public void flush() {}

  /**
   * Clearing running stops the poll from rescheduling, and the lock is released before its channel
   * closes, with I/O errors ignored at each step.
   */
  @Override
  public void exit()
  {
    running = false;
    try
    {
      if (lock != null)
        lock.release();
    }
    catch (final IOException ignored) {}
    try
    {
      if (lockChannel != null)
        lockChannel.close();
    }
    catch (final IOException ignored) {}
  }

  /**
   * Returns null unless exactly one track, the cursor track, is selected in the editor or mixer,
   * its type is one of the listed kinds, and every device up to the count exists, has a name and
   * sits at its own index.
   */
  private Snapshot snapshot()
  {
    // A project with more tracks than the bank may hold selected tracks that are not visible, so
    // it is refused.
    if (!cursor.exists().get() || tracks.itemCount().get() > TRACKS)
      return null;
    final var candidates = new HashSet<String>();
    // Master selection counts as a candidate, so master selected together with a track gives two
    // candidates and a null result.
    if (masterSelected || masterMixerSelected)
      candidates.add(master.channelId().get());
    for (int i = 0; i < TRACKS; i++)
    {
      final var track = tracks.getItemAt(i);
      if ((selected[i] || mixerSelected[i]) && track.exists().get())
        candidates.add(track.channelId().get());
    }
    final var channel = cursor.channelId().get();
    final var name = cursor.name().get();
    final var project = application.projectName().get();
    final var kind = cursor.trackType().get();
    if (channel.isBlank() || name.isBlank() || candidates.size() != 1 || !candidates.contains(channel)
      || !Set.of("Audio", "Instrument", "Hybrid", "Group", "Effect", "Master").contains(kind))
      return null;
    final int count = devices.itemCount().get();
    if (count < 0 || count > DEVICES)
      return null;
    final List<DeviceState> states = new ArrayList<>();
    for (int i = 0; i < count; i++)
    {
      final var device = devices.getItemAt(i);
      final var deviceName = device.name().get();
      // A device whose position differs from its slot means the bank view does not match the chain
      // order, so the whole snapshot is dropped.
      if (!device.exists().get() || deviceName.isBlank() || device.position().get() != i)
        return null;
      states.add(new DeviceState(
        device.position().get(),
        deviceName,
        device.deviceType().get(),
        device.presetName().get(),
        device.isEnabled().get(),
        device.isPlugin().get()
      ));
    }
    // List.copyOf makes the device list unmodifiable, which keeps a stored snapshot fixed.
    return new Snapshot(project, channel, name, kind, List.copyOf(states));
  }

  /**
   * Returns -2 when the selection cannot serve as an anchor: the cursor is pinned, two slots
   * match, a slot matches while no device exists, or a device exists but none of the first count
   * slots match. Returns -1 when nothing is selected and nothing matches, which means an
   * end-of-chain insert, and otherwise returns the single matching slot.
   */
  private int anchor(final int count)
  {
    if (selectedDevice.isPinned().get())
      return -2;
    int found = -1;
    boolean exists = selectedDevice.exists().get();
    for (int i = 0; i < count; i++)
    {
      if (!sameAsSelection[i].get())
        continue;
      if (!exists || found >= 0)
        return -2;
      found = i;
    }
    return exists && found < 0 ? -2 : found;
  }

  /**
   * The loop repeats every 120 ms, and the reschedule sits in finally so an exception does not
   * stop it; only exit() ends the loop.
   */
  private void poll()
  {
    if (!running)
      return;
    try
    {
      final long time = System.currentTimeMillis();
      // heartbeat starts at 0, so the first poll writes status, and after that status is written
      // at most every 500 ms.
      if (time - heartbeat >= 500L)
      {
        write(
          "status",
          envelope()
            + ",\"supportsRelativeInsert\":true"
            + ",\"time\":" + time
            + "}"
        );
        heartbeat = time;
      }
      // No request is read while an insert awaits confirmation. If verifyPending clears pending, a
      // new request can be handled in the same poll.
      if (pending != null)
        verifyPending(time);
      if (pending == null)
        processRequest(time);
    }
    catch (final Exception ex)
    {
      getHost().errorln("Plugin Helper: " + ex.getClass().getSimpleName());
    }
    finally
    {
      if (running)
        getHost().scheduleTask(this::poll, 120);
    }
  }

  /**
   * A request is a seven-line file holding the format 1, this instance id, the request id, an
   * expiry in epoch milliseconds, the command, a token and the VST3 class id.
   */
  private void processRequest(final long now) throws IOException
  {
    final var published = directory.resolve("request");
    // Links, non-regular files and anything over 1024 bytes are ignored before claiming.
    if (!Files.isRegularFile(published, LinkOption.NOFOLLOW_LINKS)
      || Files.size(published) > 1024L)
      return;
    final var claimed = directory.resolve("claimed-" + instance);
    try
    {
      // The atomic rename claims the file, and if the file is gone by then the request is skipped.
      Files.move(
        published,
        claimed,
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING
      );
    }
    catch (final NoSuchFileException ignored)
    {
      return;
    }
    final List<String> lines;
    try
    {
      lines = Files.readAllLines(claimed);
    }
    finally
    {
      // The claimed file is deleted even when reading it fails.
      Files.deleteIfExists(claimed);
    }
    // A malformed request is dropped without writing a receipt.
    if (lines.size() != 7
      || !lines.get(0).equals("1")
      || !lines.get(1).equals(instance)
      || !UUID_TEXT.matcher(lines.get(2)).matches()
      || !VST3.matcher(lines.get(6)).matches())
      return;

    final String id = lines.get(2);
    final String command = lines.get(4);
    final String token = lines.get(5);
    final String cid = lines.get(6);

    final long expires;
    try
    {
      expires = Long.parseLong(lines.get(3));
    }
    catch (final NumberFormatException ignored)
    {
      return;
    }
    // The expiry must fall within the next 10 seconds; for example, with now at 1000 it accepts
    // 1000 to 11000. An id already held fails the add and is ignored.
    if (expires < now || expires > now + 10_000L || !consumed.add(id))
      return;
    // Once 129 ids are held, the oldest is removed to keep 128.
    if (consumed.size() > 128)
    {
      final var iterator = consumed.iterator();
      iterator.next();
      iterator.remove();
    }

    final var snapshot = snapshot();
    final boolean relative = command.equals("prepare-relative")
      || command.equals("insert-relative");
    if (command.equals("prepare") || command.equals("prepare-relative"))
    {
      // Clearing prepared first means a refused prepare also cancels any earlier one.
      prepared = null;
      if (snapshot == null)
      {
        reply(id, "selection", cid, "");
        return;
      }
      // The request is refused when the chain already holds 64 devices, because one more would
      // exceed what snapshot() accepts.
      if (snapshot.devices().size() >= DEVICES)
      {
        reply(id, "full", cid, "");
        return;
      }
      final int anchor = relative ? anchor(snapshot.devices().size()) : -1;
      if (anchor == -2)
      {
        reply(id, "device-selection", cid, "");
        return;
      }
      // For example, anchor 1 in a 4-device chain gives index 2, and anchor -1 gives index 4.
      final int index = anchor == -1
        ? snapshot.devices().size()
        : anchor + 1;
      // The prepare request's id becomes the token that the matching insert request must carry.
      prepared = new Prepared(
        id,
        cid,
        snapshot,
        now + 5_000L,
        relative,
        anchor
      );
      reply(
        id,
        "prepared",
        cid,
        ",\"index\":" + index + ",\"before\":" + snapshot.json()
      );
      return;
    }
    if (!command.equals("insert") && !command.equals("insert-relative"))
      return;

    // Any insert attempt consumes prepared, so a token works at most once whether or not it
    // matches.
    final var ready = prepared;
    prepared = null;
    // The insert proceeds only if the prepare has not expired and the token, class id, full
    // snapshot, mode and current anchor all still match. A null snapshot never equals the stored
    // one, so it also yields changed.
    if (ready == null
      || ready.expires() < now
      || !ready.token().equals(token)
      || !ready.cid().equals(cid)
      || !ready.snapshot().equals(snapshot)
      || ready.relative() != relative
      || relative && anchor(snapshot.devices().size()) != ready.anchor())
    {
      reply(id, "changed", cid, "");
      return;
    }

    final int index = ready.anchor() == -1
      ? snapshot.devices().size()
      : ready.anchor() + 1;
    // pending is set before the insert call so the next poll starts verification, and the receipt
    // for an insert comes only from verifyPending.
    pending = new Pending(id, cid, snapshot, now + 15_000L, index);
    final var insertion = ready.anchor() == -1
      ? cursor.endOfDeviceChainInsertionPoint()
      : afterDevice[ready.anchor()];
    insertion.insertVST3Device(cid);
  }

  /**
   * A null snapshot, such as while the selection is ambiguous, neither confirms nor fails the
   * insert and simply waits for the 15-second deadline.
   */
  private void verifyPending(final long now) throws IOException
  {
    final var active = pending;
    final var current = snapshot();
    // If the selection has moved to another track, project or track kind, the check gives up at
    // once.
    if (current != null && !active.before().sameTarget(current))
    {
      pending = null;
      reply(active.id(), "unconfirmed", active.cid(), "");
      return;
    }
    if (current != null
      && preservesDevices(active.before().devices(), current.devices(), active.index()))
    {
      pending = null;
      reply(
        active.id(),
        "confirmed",
        active.cid(),
        ",\"index\":" + active.index()
          + ",\"before\":" + active.before().json()
          + ",\"after\":" + current.json()
      );
    }
    else if (now > active.expires())
    {
      // Past the deadline it replies unconfirmed, attaching both chains when a current snapshot
      // exists.
      pending = null;
      reply(
        active.id(),
        "unconfirmed",
        active.cid(),
        current == null
          ? ""
          : ",\"before\":" + active.before().json() + ",\"after\":" + current.json()
      );
    }
  }

  /**
   * Requires exactly one added device, which must be an audio-effect plug-in at index. Every old
   * device must appear unchanged at its shifted slot, while positions are not compared.
   */
  private static boolean preservesDevices(
    final List<DeviceState> before,
    final List<DeviceState> after,
    final int index
  )
  {
    if (after.size() != before.size() + 1)
      return false;
    if (index < 0 || index >= after.size()
      || !after.get(index).plugin()
      || !"audio-effect".equals(after.get(index).type()))
      return false;
    for (int i = 0; i < before.size(); i++)
    {
      final var old = before.get(i);
      // Old devices at or after index move up by one; for example, with index 1, old 0 maps to 0,
      // old 1 to 2 and old 2 to 3.
      final var current = after.get(i < index ? i : i + 1);
      if (!old.name().equals(current.name())
        || !old.type().equals(current.type())
        || !old.preset().equals(current.preset())
        || old.enabled() != current.enabled()
        || old.plugin() != current.plugin())
        return false;
    }
    return true;
  }

  /**
   * Returns the opening fields without the closing brace, and callers append their own fields and
   * the brace.
   */
  private String envelope()
  {
    return "{\"version\":1"
      + ",\"instance\":" + quote(instance)
      + ",\"pid\":" + ProcessHandle.current().pid();
  }

  /**
   * details must be empty or start with a comma because it is spliced in before the brace. Each
   * reply overwrites receipt.json, so only the latest receipt can be read.
   */
  private void reply(
    final String id,
    final String result,
    final String cid,
    final String details
  ) throws IOException
  {
    write(
      "receipt",
      envelope()
        + ",\"id\":" + quote(id)
        + ",\"state\":" + quote(result)
        + ",\"cid\":" + quote(cid)
        + details
        + "}"
    );
  }

  /**
   * Writes to a temporary file in the same directory and then atomically renames it over the
   * target, so readers see a whole file. The finally block removes the temporary file only when
   * the move did not happen.
   */
  private void write(final String name, final String contents) throws IOException
  {
    final var temporary = Files.createTempFile(
      directory,
      ".bridge-",
      ".tmp"
    );
    try
    {
      Files.writeString(temporary, contents);
      Files.move(
        temporary,
        directory.resolve(name + ".json"),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING
      );
    }
    finally
    {
      Files.deleteIfExists(temporary);
    }
  }

  private static String quote(final String value)
  {
    final var output = new StringBuilder("\"");
    for (int i = 0; i < value.length(); i++)
    {
      final char character = value.charAt(i);
      if (character == '"' || character == '\\')
        output.append('\\').append(character);
      else if (character < 0x20)
        output.append(String.format("\\u%04x", (int) character));
      else
        output.append(character);
    }
    return output.append('"').toString();
  }
}
