/*
 * Runs ServerRequest jobs straight from JUnit, with no hub state machine, against a GameServer on
 * a free local port. The setup puts a proxy in front of the emulator so the game reads the server
 * address and a MIDlet version from its app properties. The helpers split a job into start, which
 * launches it on a thread, send, which polls until it finishes, and ok, which insists on status 0
 * and hands back the response table. Each test registers its own account names, and the last one
 * restores the base URL it changes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// The online jobs as DCFish runs them (new ServerRequest, prepare, putParam, a thread on it, then status,
// errorCode and getResponse) against the stand-in server on 127.0.0.1, started here.
public class OnlineTest {

   static GameServer server;
   /**
    * The real emulator is kept so that the proxy can forward every call to it.
    */
   static MicroEmulator emulator;

   @BeforeClass
   public static void start() throws Exception {
      // the emulator without a window, with the app properties a JAD gives the game, and the game's MIDlet and screen
      Emulator.start();
      emulator = MIDletBridge.getMicroEmulator();
      // Port 0 lets the system pick a free port, which getPort then reports for the URL below.
      server = new GameServer(0, true);
      final String url = "http://127.0.0.1:" + server.getPort() + "/";
      // Only getAppProperty is answered here: "DCFish-13" gives the local server URL,
      // "MIDlet-Version" gives "1.0.0", and any other key goes to the real emulator. The proxy is
      // installed before Emulator.midlet(), so the MIDlet it starts reads its properties through
      // the proxy.
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(OnlineTest.class.getClassLoader(),
            new Class[] { MicroEmulator.class }, (proxy, method, args) -> !method.getName().equals("getAppProperty")
                  ? method.invoke(emulator, args) : args[0].equals("DCFish-13") ? url
                  : args[0].equals("MIDlet-Version") ? "1.0.0" : emulator.getAppProperty((String) args[0])));
      Emulator.midlet();
      // One bitmap font is built from the default font, used for both font slots, and handed to
      // Form before the GameMenu is made.
      GameMenu.font = GameMenu.smallFont = new BitmapFont(null, null, Font.getDefaultFont());
      Form.setFonts(GameMenu.font, GameMenu.font);
      new GameMenu();
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   // a request started the way DCFish starts it
   static ServerRequest start(int type, Object... params) {
      // prepare has to return 0 before any parameter is put.
      ServerRequest task = new ServerRequest(type);
      assertEquals(0, task.prepare());
      // The parameters alternate name and value, so an odd count throws at params[i + 1].
      for (int i = 0; i < params.length; i += 2)
         task.putParam((String) params[i], params[i + 1]);
      // The job runs on its own thread, and the caller sees the result only through its finished
      // flag.
      new Thread(task).start();
      return task;
   }

   // waited for as DCFish's states wait (each request takes at least a second)
   static ServerRequest send(ServerRequest task) throws InterruptedException {
      // This polls at most 300 times 50 ms, about 15 seconds, before the assertion fails on an
      // unfinished job.
      for (int t = 0; t < 300 && !task.finished; t++)
         Thread.sleep(50);
      assertTrue(task.finished);
      return task;
   }

   static ServerRequest send(int type, Object... params) throws InterruptedException {
      return send(start(type, params));
   }

   static Hashtable ok(ServerRequest task) {
      assertEquals("status", 0, task.status);
      return task.getResponse();
   }

   static ServerRequest register(String name) {
      // Job 0 registers an account from a name, the connection's language and country, and "var"
      // set to TRUE.
      return start(0, "accountName", name, "l", ServerConnection.language, "c", ServerConnection.country, "var", Boolean.TRUE);
   }

   static ServerRequest createAvatar(String token, String label) {
      // The profile holds props ("gen" 1, "gr" as the label, and "ta" empty) and an empty
      // inventory vector, and it is sent as job 5.
      Hashtable props = new Hashtable(), prof = new Hashtable();
      props.put("gen", 1);
      props.put("gr", label);
      props.put("ta", "");
      prof.put("props", props);
      prof.put("inv", new Vector());
      return start(5, "tok", token, "prof", prof, "del", Boolean.TRUE, "rp", Boolean.FALSE);
   }

   @Test
   public void typedFormatRoundTripsNestedTablesAndArrays() throws Exception {
      Hashtable row = new Hashtable();
      row.put("LT-SC", new Integer[] { 7, -3 });
      // annotate stores a type code under "@LT-SC" next to the array, and this code comes back as
      // 8 after the round trip.
      ServerConnection.annotate("LT-SC", row.get("LT-SC"), row);
      Vector table = new Vector();
      table.addElement(row);
      table.addElement(new String[] { "Ann", null });
      Hashtable data = new Hashtable();
      data.put("table", table);
      data.put("ia", Boolean.TRUE);
      data.put("name", "Caf\u00e9");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // writeValue and readValue must agree on every type used here: a Boolean, a non-ASCII
      // string, a vector of a table, and a String array that holds a null, which has type 12.
      ServerConnection.writeValue(new DataOutputStream(bytes), data);
      Hashtable back = (Hashtable) ServerConnection.readValue(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertEquals(Boolean.TRUE, back.get("ia"));
      assertEquals("Caf\u00e9", back.get("name"));
      Vector t = (Vector) back.get("table");
      Hashtable r = (Hashtable) t.elementAt(0);
      assertArrayEquals(new Integer[] { 7, -3 }, (Integer[]) r.get("LT-SC"));
      assertEquals(8, ServerConnection.typeOf(r.get("LT-SC")));
      assertEquals(8, r.get("@LT-SC"));
      assertEquals(12, ServerConnection.typeOf(t.elementAt(1)));
      assertArrayEquals(new String[] { "Ann", null }, (String[]) t.elementAt(1));
   }

   @Test
   public void registerThenLogInWithThePin() throws Exception {
      String token = (String) ok(send(register("Ann"))).get("tok");
      assertNotNull(token);
      // phone verification, confirmed at once by the stand-in ("outofband"), then the PIN is fetched
      assertEquals("outofband", ok(send(2, "tok", token, "fph", "5550100")).get("vm"));
      Hashtable valid = ok(send(17, "tok", token));
      assertEquals(Boolean.TRUE, valid.get("val"));
      String pin = valid.get("pin").toString();
      // a wrong PIN is refused with a code DCFish sends back to the login dialog (100/101/102)
      ServerRequest refused = send(1, "un", "ann", "pin", pin.equals("0000") ? "1111" : "0000");
      assertEquals(8, refused.status);
      assertEquals(102, refused.errorCode);
      assertNull(refused.getResponse());
      // The right PIN for "Ann" returns the same token that registration gave.
      assertEquals(token, ok(send(1, "un", "Ann", "pin", pin)).get("tok"));
   }

   @Test
   public void cafeByPasscodeAndScoreInTheLeaderboard() throws Exception {
      // Both registrations start before either is awaited, so the server handles two jobs at once,
      // and the avatar jobs below run the same way.
      ServerRequest first = register("Bea"), second = register("Cid");
      String owner = (String) ok(send(first)).get("tok"), guest = (String) ok(send(second)).get("tok");
      first = createAvatar(owner, "fish");
      second = createAvatar(guest, "chips");
      ok(send(first));
      ok(send(second));
      Hashtable cafe = ok(send(10, "name", "Blue Lagoon", "tok", owner, "ia", Boolean.TRUE));
      String passcode = cafe.get("passcode").toString();
      // With one extra character the passcode is refused with status 8 and code 1204, while the
      // exact passcode joins the owner's cafe as its second member.
      ServerRequest wrong = send(11, "tok", guest, "passcode", passcode + "X", "ia", Boolean.TRUE);
      assertEquals(8, wrong.status);
      assertEquals(1204, wrong.errorCode);
      Hashtable joined = ok(send(11, "tok", guest, "passcode", passcode, "ia", Boolean.TRUE));
      assertEquals(cafe.get("cafeid"), joined.get("cafeid"));
      Vector members = (Vector) joined.get("ava");
      assertEquals(2, members.size());
      assertEquals("Bea", ((Hashtable) members.elementAt(0)).get("name"));
      assertEquals("Cid", ((Hashtable) members.elementAt(1)).get("name"));

      // the score report as DCFish's requestUploadScore builds it
      Integer chips = 1500;
      // The PT and LT tables each hold a vector with one row, and only the LT row gets the "@"
      // type entry.
      Hashtable pt = new Hashtable(), lt = new Hashtable(), ptTable = new Hashtable(), ltTable = new Hashtable(), data = new Hashtable();
      pt.put("PT-SC", new Integer[] { chips });
      lt.put("LT-SC", new Integer[] { chips });
      ServerConnection.annotate("LT-SC", lt.get("LT-SC"), lt);
      ptTable.put("table", new Vector(java.util.Collections.singletonList(pt)));
      ltTable.put("table", new Vector(java.util.Collections.singletonList(lt)));
      data.put("PT", ptTable);
      data.put("LT", ltTable);
      ok(send(9, "tok", guest, "ucnt", 1, "ngame", 0, "chips", chips, "cafeid", joined.get("cafeid"), "data", data));
      // The LT answer comes back by columns: 3 columns (rank, name, score) of 1 row each, every
      // column being a table with one array.
      Hashtable tables = (Hashtable) ok(send(15, "tok", owner, "md", Boolean.FALSE, "maxtop", 5, "maxadj", 3, "table", "PT,LT")).get("tables");
      Hashtable lifetime = (Hashtable) tables.get("LT");
      Vector columns = (Vector) lifetime.get("table");
      assertEquals(3, lifetime.get("cols"));
      assertEquals(1, lifetime.get("rows"));
      assertArrayEquals(new Integer[] { 1 }, (Integer[]) ((Hashtable) columns.elementAt(0)).get("rank"));
      assertArrayEquals(new String[] { "Cid" }, (String[]) ((Hashtable) columns.elementAt(1)).get("name"));
      assertArrayEquals(new Integer[] { chips }, (Integer[]) ((Hashtable) columns.elementAt(2)).get("score"));
   }

   @Test
   public void aFailedRequestTakesTheGameOfflineAndBackCancels() throws Exception {
      DCFish.linkMode = 0;
      String base = ServerRequest.baseUrl;
      // Port 1 refuses the connection, so the job ends with status 5, no response, and linkMode
      // moved from 0 to 1.
      ServerRequest.baseUrl = "http://127.0.0.1:1/services/adapter/1036/";
      try {
         ServerRequest failed = send(13);
         assertEquals(5, failed.status);
         assertNull(failed.getResponse());
      }
      finally {
         // The finally block puts the base URL back even when an assertion fails, so that other
         // tests, which run in no fixed order, still reach the server.
         ServerRequest.baseUrl = base;
      }
      assertEquals(1, DCFish.linkMode);
      // Back while the profile is uploaded: cancelled, and the session has to log in again
      DCFish.sessionInvalid = false;
      ServerRequest cancelled = start(8, "tok", "none");
      // The cancel flag is raised while job 8 is still running; it ends with status 9, the flag
      // cleared, and sessionInvalid set.
      DCFish.networkCancelled = true;
      assertEquals(9, send(cancelled).status);
      assertFalse(DCFish.networkCancelled);
      assertTrue(DCFish.sessionInvalid);
   }
}
