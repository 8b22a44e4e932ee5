/*
 * Drives HelperDefinition end to end through Host and a file bridge under a temporary home
 * directory. Each test starts hosts on a scripted project, publishes request files as an outside
 * program would, and polls status.json and receipt.json for expected JSON text. The helpers chain:
 * send reads the instance from status.json, publish writes the request whole, and receipt waits
 * for the answer that carries the request id. Every started host is kept in a list so that quit
 * can stop each one after the test.
 */
package ch.alreria.bitwig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bitwig.extension.ExtensionDefinition;
import com.bitwig.extension.controller.ControllerExtensionDefinition;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class HelperExtensionTest
{
  /**
   * A 32-digit hex cid that start registers as the audio-effect plugin Delay, so inserting it adds
   * a device.
   */
  private static final String DELAY = "0123456789abcdef0123456789abcdef";
  /**
   * A well-formed cid that no plugin line registers, so Host inserts nothing for it.
   */
  private static final String UNKNOWN = "ffffffffffffffffffffffffffffffff";

  @TempDir
  Path home;
  private Path bridge;
  private final List<Host> hosts = new ArrayList<>();

  @BeforeEach
  void pointHome()
  {
    // Pointing user.home at the fresh temporary directory gives every test its own empty bridge
    // directory.
    System.setProperty("user.home", home.toString());
    bridge = home.resolve("Library/Application Support/NSBPluginHelper/BitwigBridge/v1");
  }

  @AfterEach
  void quit() throws Exception
  {
    // Quitting runs the extension's exit and ends the host thread; a host that was already quit
    // returns false here without error.
    for (final var host : hosts)
      host.command("quit");
  }

  /** Starts a host on a project of two audio tracks, Drums (2 devices, selected) and Bass. */
  private Host start(final String... extra) throws Exception
  {
    // The extra lines are appended after select|Drums, so a cursor line among them resolves
    // against Drums, which Host requires.
    final var lines = new ArrayList<>(List.of(
      "project|Song",
      "plugin|" + DELAY + "|Delay|audio-effect",
      "track|Drums|Audio|ch-1",
      "device|EQ|audio-effect|Flat|true|false",
      "device|Comp|audio-effect||true|false",
      "track|Bass|Audio|ch-2",
      "master|Master|ch-0",
      "select|Drums"));
    lines.addAll(List.of(extra));
    final var host = new Host(lines);
    hosts.add(host);
    host.load(new HelperDefinition());
    return host;
  }

  private String await(final String file, final String text) throws Exception
  {
    final var path = bridge.resolve(file);
    // Reads at once, then up to 100 times with 50 ms sleeps between, so a file gets about five
    // seconds; a missing file counts as empty text.
    for (int i = 0; i < 100; i++, Thread.sleep(50))
    {
      final var content = Files.exists(path) ? Files.readString(path) : "";
      if (content.contains(text))
        return content;
    }
    throw new AssertionError(file + " never held " + text);
  }

  private String instance() throws Exception
  {
    return field(await("status.json", "instance"), "instance");
  }

  private static String field(final String json, final String name)
  {
    // Matches only quoted string values and returns the first one, so a numeric field such as
    // index cannot be read this way.
    final var matcher = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
    assertTrue(matcher.find(), json);
    return matcher.group(1);
  }

  /** Publishes the request as an outside program would: whole, by an atomic rename. */
  private void publish(final String... lines) throws Exception
  {
    // The lines are joined by newlines with one trailing newline; moving the finished file
    // atomically means the extension never sees a half-written request.
    final var temporary = Files.writeString(bridge.resolve("request.tmp"), String.join("\n", lines) + "\n");
    Files.move(temporary, bridge.resolve("request"), StandardCopyOption.ATOMIC_MOVE);
  }

  private String send(final String command, final String token, final String cid) throws Exception
  {
    final var id = UUID.randomUUID().toString();
    // Request fields in order: 1, the instance from status.json, a fresh id, an expiry five
    // seconds ahead in epoch milliseconds, the command, the token and the cid.
    publish("1", instance(), id, "" + (System.currentTimeMillis() + 5_000), command, token, cid);
    return id;
  }

  private String receipt(final String id) throws Exception
  {
    return await("receipt.json", "\"id\":\"" + id + "\"");
  }

  private String prepare(final String command) throws Exception
  {
    return receipt(send(command, "", DELAY));
  }

  private void awaitClaimed() throws Exception
  {
    // Waits about five seconds at most for the request file to vanish, and does not fail if it
    // stays.
    for (int i = 0; i < 100 && Files.exists(bridge.resolve("request")); i++)
      Thread.sleep(50);
  }

  private void assertNoReceipt(final String id, final String... lines) throws Exception
  {
    publish(lines);
    awaitClaimed();
    // The extra 300 ms gives a claimed request time to produce a receipt before the absence of its
    // id is asserted.
    Thread.sleep(300);
    final var receipt = bridge.resolve("receipt.json");
    assertFalse(Files.exists(receipt) && Files.readString(receipt).contains(id), String.join(" ", lines));
  }

  @Test
  void loadsThroughTheServiceFileAndMakesAPrivateBridge() throws Exception
  {
    // Finds the definition through the service file on the class path, as Host.main does.
    final var definition = ServiceLoader.load(ExtensionDefinition.class).findFirst().orElseThrow();
    assertEquals(HelperDefinition.class, definition.getClass());
    final var host = new Host(List.of());
    hosts.add(host);
    host.load((ControllerExtensionDefinition) definition);
    instance();
    // Only the owner may read, write or enter the bridge directory; the POSIX attribute call
    // throws on a file system without POSIX permissions.
    assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(bridge)));
  }

  @Test
  void keepsTheHeartbeatFresh() throws Exception
  {
    start();
    final var first = await("status.json", "\"time\":");
    // 700 ms is long enough for status.json to be rewritten with a new time.
    Thread.sleep(700);
    assertNotEquals(first, Files.readString(bridge.resolve("status.json")));
  }

  @Test
  void refusesASecondControllerWhileTheLockIsHeld() throws Exception
  {
    start();
    final var error = System.err;
    final var captured = new ByteArrayOutputStream();
    // Host.errorln prints to System.err, so the refusal is captured there and the old stream is
    // restored even if start throws.
    System.setErr(new PrintStream(captured, true));
    try
    {
      start();
    }
    finally
    {
      System.setErr(error);
    }
    assertTrue(captured.toString().contains("Another Plugin Helper controller is active"));
  }

  @Test
  void preparesAtTheEndOfTheChain() throws Exception
  {
    start();
    final var receipt = prepare("prepare");
    // Drums holds EQ and Comp, so the end of its chain is index 2.
    assertTrue(receipt.contains("\"state\":\"prepared\",\"cid\":\"" + DELAY + "\",\"index\":2"), receipt);
    assertTrue(receipt.contains("\"channel\":\"ch-1\",\"name\":\"Drums\",\"kind\":\"Audio\""), receipt);
  }

  @Test
  void preparesAfterTheSelectedDevice() throws Exception
  {
    start("cursor|0");
    // cursor|0 selects EQ at position 0, so inserting after it gives index 1.
    assertTrue(prepare("prepare-relative").contains("\"state\":\"prepared\",\"cid\":\"" + DELAY + "\",\"index\":1"));
  }

  @Test
  void insertsAtTheEndOrAfterTheSelectedDeviceAndConfirms() throws Exception
  {
    final var host = start();
    // After this insert Drums holds EQ, Comp and Delay; selecting EQ then places the relative
    // insert at index 1.
    assertConfirmed("prepare", "insert", 2);
    host.command("device 0");
    assertConfirmed("prepare-relative", "insert-relative", 1);
  }

  private void assertConfirmed(final String prepare, final String insert, final int index) throws Exception
  {
    // The token is the id taken from the prepare receipt, and the receipt must list Delay at the
    // reported position.
    final var receipt = receipt(send(insert, field(prepare(prepare), "id"), DELAY));
    assertTrue(receipt.contains("\"state\":\"confirmed\",\"cid\":\"" + DELAY + "\",\"index\":" + index), receipt);
    assertTrue(receipt.contains("{\"position\":" + index + ",\"name\":\"Delay\",\"type\":\"audio-effect\""), receipt);
  }

  @Test
  void answersUnconfirmedWhenTheTargetChanges() throws Exception
  {
    final var host = start();
    final var token = field(receipt(send("prepare", "", UNKNOWN)), "id");
    final var id = send("insert", token, UNKNOWN);
    // The selection moves to Bass only after the insert request is claimed, and Host adds no
    // device for UNKNOWN; the receipt must then read unconfirmed.
    awaitClaimed();
    host.command("select Bass");
    assertTrue(receipt(id).contains("\"state\":\"unconfirmed\""));
  }

  @Test
  void dropsABadRequestAndServesTheNext() throws Exception
  {
    start();
    final var id = UUID.randomUUID().toString();
    // This request has six lines and lacks the cid, so it is dropped without a receipt while the
    // next prepare is still answered.
    assertNoReceipt(id, "1", instance(), id, "" + (System.currentTimeMillis() + 5_000), "prepare", "");
    assertTrue(prepare("prepare").contains("\"prepared\""));
  }

  @Test
  void releasesTheLockOnExit() throws Exception
  {
    start();
    final var first = instance();
    hosts.remove(0).command("quit");
    // Deleting status.json makes instance wait for the new host's file instead of reading the one
    // left by the old host.
    Files.delete(bridge.resolve("status.json"));
    start();
    assertNotEquals(first, instance());
  }

  @Test
  void refusesSelectionFullAndDeviceSelection() throws Exception
  {
    final var full = new ArrayList<String>(List.of("track|Full|Audio|ch-3"));
    // Full gets 64 devices, the count at which prepare must answer full.
    for (int i = 0; i < 64; i++)
      full.add("device|EQ " + i + "|audio-effect||true|false");
    final var host = start(full.toArray(String[]::new));
    host.command("deselect");
    assertTrue(prepare("prepare").contains("\"state\":\"selection\""));
    host.command("select Full");
    assertTrue(prepare("prepare").contains("\"state\":\"full\""));
    host.command("select Drums");
    host.command("device 0");
    // With a device selected and the cursor pinned, only the relative prepare is refused.
    host.command("pin");
    assertTrue(prepare("prepare-relative").contains("\"state\":\"device-selection\""));
  }

  @Test
  void answersChangedForAWrongTokenAnotherCidOrAnExpiredPrepare() throws Exception
  {
    start();
    prepare("prepare");
    assertTrue(receipt(send("insert", UUID.randomUUID().toString(), DELAY)).contains("\"state\":\"changed\""));
    final var token = field(prepare("prepare"), "id");
    assertTrue(receipt(send("insert", token, UNKNOWN)).contains("\"state\":\"changed\""));
    final var expired = field(prepare("prepare"), "id");
    // Sleeping 5.2 s outlasts the five seconds the test expects a prepare to stay valid; the
    // insert itself carries a fresh expiry.
    Thread.sleep(5_200);
    assertTrue(receipt(send("insert", expired, DELAY)).contains("\"state\":\"changed\""));
  }

  @Test
  void givesNoReceiptForAMalformedExpiredOrRepeatedRequest() throws Exception
  {
    start();
    final var instance = instance();
    final var id = UUID.randomUUID().toString();
    final var soon = "" + (System.currentTimeMillis() + 5_000);
    // In turn: first field 2, a foreign instance, an id that is not a UUID, a cid that is not 32
    // hex digits, an expiry already past and one 20 seconds ahead.
    assertNoReceipt(id, "2", instance, id, soon, "prepare", "", DELAY);
    assertNoReceipt(id, "1", UUID.randomUUID().toString(), id, soon, "prepare", "", DELAY);
    assertNoReceipt("not-an-id", "1", instance, "not-an-id", soon, "prepare", "", DELAY);
    assertNoReceipt(id, "1", instance, id, soon, "prepare", "", "not-a-cid");
    assertNoReceipt(id, "1", instance, id, "" + (System.currentTimeMillis() - 1_000), "prepare", "", DELAY);
    assertNoReceipt(id, "1", instance, id, "" + (System.currentTimeMillis() + 20_000), "prepare", "", DELAY);
    publish("1", instance, id, "" + (System.currentTimeMillis() + 5_000), "prepare", "", DELAY);
    receipt(id);
    // Answering another request replaces receipt.json, so the repeated id below can only show up
    // if it is served a second time.
    final var other = send("prepare", "", DELAY);
    receipt(other);
    assertNoReceipt(id, "1", instance, id, "" + (System.currentTimeMillis() + 5_000), "prepare", "", DELAY);
  }
}
