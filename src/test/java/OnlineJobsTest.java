import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

// The online jobs as a player goes through them in DCFish, key by key, against the stand-in server started here on a
// free port (its address is property 13): going online registers the player and puts him in the default cafe; then a
// cafe of his own, a wrong and a right passcode, a saved cafe, the public cafe, a sync with the hot-cafe message, the
// leaderboards and a table, the phone check with its PIN, an upload the server never got (the session has ended and
// the game logs in again), and, after all data is deleted, logging in with name and PIN.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineJobsTest extends Emulator {

   /**
    * Multi-tap letters for keys 0 to 9. A character's index in its string, plus one, is the number
    * of presses. For example, "c" is index 2 in "abc2", so key code 50 is pressed three times.
    */
   static final String[] KEYS = { " 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
   static GameServer server;

   static Object get(String name) throws Exception {
      return field(DCFish.class, name).get(game);
   }

   // the text typed into a field of a hub menu
   static String input(int menu) throws Exception {
      // The widgets array is indexed by menu number. Field 0 is the one the tests type into.
      return ((Form[]) field(GameMenu.class, "widgets").get(DCFish.mainMenuScreen))[menu].getInputText(0);
   }

   // until the hub shows the menu, closing the tips the cafe shows at random; requests take a second or more
   static void waitFor(int menu) throws Exception {
      // The cap is 6000 frames. A tip (menu 8) is closed only when it is not the menu awaited,
      // after 60 frames for the camera. From state 20 up, each frame also sleeps 5 ms, about 30 s
      // in all, so a request's second or more passes within the cap.
      for (int i = 0; i < 6000 && (state() != 3 || menu() != menu); i++) {
         tick(1);
         if (state() == 3 && menu() == 8 && menu != 8) {
            tick(60);
            command(14);
         }
         if (state() >= 20)
            Thread.sleep(5);
      }
      assertEquals("state", 3, state());
      assertEquals("menu", menu, menu());
   }

   // until the request fails and its message is shown
   static void error() throws Exception {
      // State 20 shows the failed request's message. 6000 frames with 2 ms sleeps give the request
      // about 12 s.
      for (int i = 0; i < 6000 && state() != 20; i++) {
         tick(1);
         Thread.sleep(2);
      }
      tick(5);
   }

   // row n of the menu shown
   static void pick(int n) {
      for (int i = 0; i < n; i++)
         press(DOWN);
      press(FIRE);
   }

   // multi-tap on the keypad, waiting before the same key again
   static void type(String text) {
      for (int i = 0; i < text.length(); i++)
         for (int k = 0; k < 10; k++) {
            // Upper case is lowered first. A character on no key gets index -1, so it gets no
            // presses and no wait.
            int tap = KEYS[k].indexOf(Character.toLowerCase(text.charAt(i)));
            for (int t = 0; t <= tap; t++)
               press(48 + k);
            if (tap >= 0)
               tick(25);
         }
   }

   static GameServer.Account account() throws Exception {
      // Only one account is registered in these tests, so index 0 is jim's.
      return ((List<GameServer.Account>) field(GameServer.class, "accounts").get(server)).get(0);
   }

   // to a spot of the cafe, and its menu
   static void spot(int key, int menu) throws Exception {
      press(key);
      tick(60);
      press(FIRE);
      waitFor(menu);
   }

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      ((Manifest) field(Common.class, "jad").get(MIDletBridge.getMicroEmulator())).getMainAttributes().putValue("MIDlet-Version", "1.0.0");
      // Port 0 lets the server take a free port. getPort gives the port it got, which is set as
      // property 13 before boot.
      server = new GameServer(0, false);
      System.setProperty("dcfish.prop.13", "http://127.0.0.1:" + server.getPort() + "/");
      boot();
      title();
      waitFor(74);
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   @Test
   public void t1PlayerGoesOnlineAndUsesTheCafesBoardsAndPhoneCheck() throws Exception {
      pick(1);                         // enter the cafe: the tour, a new player, the avatar and its name
      waitFor(41);
      command(12);
      waitFor(80);
      press(FIRE);
      waitFor(16);
      command(10);
      waitFor(90);
      type("jim");
      press(FIRE);
      waitFor(1004);
      waitFor(42);
      command(12);
      waitFor(43);
      command(1);
      waitFor(1001);
      // going online: an account, the trophy names, the avatar, the default cafe
      spot(LEFT, 44);
      command(12);
      waitFor(40);
      command(2);
      waitFor(1005);
      // Both soft keys are free once the request is done.
      assertEquals(-1, Resources.getSoftKeyCommand(0));   // not the "cancel" of the request
      assertEquals(-1, Resources.getSoftKeyCommand(1));
      GameServer.Account jim = account();
      assertEquals("jim", jim.name);
      assertEquals(jim.token, get("token"));
      assertNotNull(jim.props);
      assertEquals("Big catch", ((java.util.Vector) DCFish.trophyTable.get(20400)).elementAt(0));
      // Kept for the passcode checks, the public cafe and the login after all data is deleted.
      String cafe = DCFish.playerCafe.packName, passcode = DCFish.playerCafe.title;
      waitFor(1001);
      // a cafe of his own
      spot(LEFT, 70);
      pick(4);
      waitFor(68);
      type("pike");
      pick(1);
      waitFor(1005);
      assertEquals("pike", DCFish.playerCafe.packName);
      waitFor(1001);
      // a wrong passcode: the server's message, then the passcode again, which can be corrected
      spot(LEFT, 70);
      pick(3);
      waitFor(69);
      pick(1);
      waitFor(89);
      type("x");
      pick(1);
      error();
      command(1);
      waitFor(89);
      assertEquals("x", input(89));
      press(LEFT);
      type(passcode);
      pick(1);
      waitFor(1005);
      assertEquals(cafe, DCFish.playerCafe.packName);
      waitFor(1001);
      // his own cafe again from the saved ones, then the public cafe
      spot(LEFT, 70);
      pick(3);
      waitFor(69);
      pick(0);
      waitFor(1005);
      assertEquals("pike", DCFish.playerCafe.packName);
      waitFor(1001);
      spot(LEFT, 70);
      pick(3);
      waitFor(69);
      pick(2);
      waitFor(1005);
      assertEquals(cafe, DCFish.playerCafe.packName);
      waitFor(1001);
      // sync from the cafe card: profile, score, the hot-cafe message, the cafe
      spot(LEFT, 70);
      pick(2);
      waitFor(71);
      command(29);
      waitFor(8);
      assertTrue(DCFish.hotCafeCode.startsWith("Hottest cafe: "));
      tick(60);
      command(14);
      waitFor(1001);
      // the leaderboards, a table, and back twice
      spot(RIGHT, 85);
      pick(2);
      waitFor(91);
      pick(0);
      waitFor(92);
      String[][] table = (String[][]) ((java.util.Hashtable) ((java.util.Hashtable) get("rankData")).get("PT")).get("td");
      assertEquals("jim", table[1][1]);
      command(5);
      waitFor(91);
      command(5);
      waitFor(85);
      command(5);
      waitFor(1001);
      // the phone check: the number, then the PIN the server sent by SMS
      spot(RIGHT, 70);
      pick(1);
      waitFor(82);
      command(30);
      waitFor(93);
      // press takes the digit's character code, which is its key code: '5' is 53.
      for (char c : "5550100".toCharArray())
         press(c);
      pick(1);
      waitFor(95);
      command(1);
      waitFor(1001);
      press(FIRE);
      waitFor(70);
      pick(1);
      waitFor(82);
      command(12);
      waitFor(97);
      pick(1);
      waitFor(96);
      // The PIN is read from the server's account, since no SMS reaches the game.
      String pin = jim.pendingPin;
      for (char c : pin.toCharArray())
         press(c);
      pick(1);
      waitFor(82);
      // The entered PIN is now both the account's and the game's.
      assertEquals(pin, jim.pin);
      assertEquals(pin, get("pin"));
      command(5);
      waitFor(70);
      command(5);
      waitFor(1001);
   }

   // an upload the server never got (the game counts every try): the server has ended the session; the game says
   // so, logs in again before the next cafe action, and the next sync counts from 1
   @Test
   public void t2SessionThatEndedIsStartedAgain() throws Exception {
      // uploadCount is one ahead of what the server got, so the sync below fails with error 11.
      Field count = field(DCFish.class, "uploadCount");
      count.setInt(game, count.getInt(game) + 1);
      press(FIRE);
      waitFor(70);
      pick(2);
      waitFor(71);
      command(29);
      error();
      assertEquals(11, ((ServerRequest) get("networkTask")).errorCode);
      command(1);
      waitFor(1001);
      // The next cafe action goes through the login menu 101, which clears the flag.
      assertTrue(DCFish.sessionInvalid);
      spot(LEFT, 70);
      pick(3);
      waitFor(101);
      command(1);
      waitFor(1001);
      assertFalse(DCFish.sessionInvalid);
      spot(LEFT, 70);
      pick(2);
      waitFor(71);
      command(29);
      waitFor(1001);
      assertEquals(2, count.getInt(game));
   }

   @Test
   public void t3AfterAllDataIsDeletedThePlayerLogsInWithNameAndPin() throws Exception {
      // The login below must bring this cafe back from the server.
      String cafe = DCFish.playerCafe.packName;
      command(5);                      // the main menu, the options, delete all data
      waitFor(74);
      pick(2);
      waitFor(78);
      pick(1);
      waitFor(36);
      command(2);
      waitFor(74);
      assertFalse(DCFish.playerProfile.isAutoMode());
      // Deleting all data clears the token too.
      assertEquals("", get("token"));
      pick(1);
      waitFor(41);
      command(12);
      waitFor(80);
      pick(1);                         // "I already have an account"
      waitFor(83);
      type("jim");
      // DOWN moves from the name field to the PIN field.
      press(DOWN);
      for (char c : account().pin.toCharArray())
         press(c);
      pick(1);
      waitFor(1001);
      assertEquals("jim", DCFish.playerProfile.playerName);
      assertTrue(DCFish.playerProfile.isAutoMode());
      assertEquals(cafe, DCFish.playerCafe.packName);
      assertEquals(account().token, get("token"));
   }
}
