import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The cafe hub as DCFish drives it, key by key, from the first start (no saved data) on: the main menu, the
// avatar, the wardrobe, a saved and reloaded cafe, the friends quiz, a server message. The tests run in name
// order, each going on from where the one before left the hub. The server address points at a closed port:
// the online menus, but no server.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTest extends Emulator {

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      // Port 1 on the local host has no listener, so the online menus open but every request
      // fails. The property is set before boot so the game starts with it.
      System.setProperty("dcfish.prop.13", "http://127.0.0.1:1/");
      boot();
      title();
      waitFor(74);                     // loaded: no avatar yet, so the main menu
   }

   @Test
   public void t1MainMenuOpensOptionsAndComesBack() throws Exception {
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitFor(78);
      command(5);
      waitFor(74);
   }

   @Test
   public void t2AvatarIsCreatedAndNamed() throws Exception {
      press(UP);                       // from options back up to "enter the cafe"
      press(FIRE);                     // enter the cafe: the tour, then the welcome
      waitFor(41);
      command(12);
      waitFor(80);
      press(FIRE);                     // a new account
      waitFor(16);
      command(10);
      waitFor(90);
      press(50);                       // "a", "d": too short, refused
      press(51);
      press(FIRE);
      tick(5);
      // Two letters are refused: the name menu stays up and the profile is not in auto mode yet. A
      // third letter, "g", makes "adg", which is taken.
      assertEquals(90, menu());
      assertFalse(DCFish.playerProfile.isAutoMode());
      press(52);
      press(FIRE);
      waitFor(1004);
      assertEquals("adg", DCFish.playerProfile.playerName);
      assertTrue(DCFish.playerProfile.isAutoMode());
      waitFor(42);
      command(12);
      waitFor(43);
      command(1);
      waitFor(1001);
   }

   @Test
   public void t3WardrobeItemIsWornLockedOneRefused() throws Exception {
      tick(60);
      press(UP);                       // the wardrobe spot
      tick(60);
      press(FIRE);
      waitFor(11);
      assertEquals(0, DCFish.playerProfile.getSlot(0));
      press(DOWN);
      press(FIRE);                     // node 5, unlocked
      assertEquals(5, DCFish.playerProfile.getSlot(0));
      press(DOWN);
      press(FIRE);                     // node 10, above the last unlocked node
      waitFor(104);
      assertEquals(5, DCFish.playerProfile.getSlot(0));
      command(5);
      waitFor(11);
      command(10);
      waitFor(1001);
      // after a game that unlocked an item, the hub reloads straight into its list, which can be left again
      field(DCFish.class, "pendingDialog").setInt(game, 11);
      // With pendingDialog set first, the reload through state 4 lands in the wardrobe list (menu
      // 11).
      DCFish.changeState(4);
      waitFor(11);
      command(10);
      waitFor(1001);
   }

   // a cafe with one more member, as applyCafeResponse builds it, saved and loaded again through a reload
   @Test
   public void t4ProfileAndCafeAreSavedAndReadBack() throws Exception {
      GameState ann = new GameState("Ann", 1, true);
      Hashtable props = new Hashtable();
      ann.toMap(props, true);
      // "scr" is put after toMap, so any score toMap wrote there is replaced by 120.
      props.put("scr", new Integer(120));
      DCFish.playerCafe = new GameLevel("Fish Cafe", 0);
      DCFish.playerProfile.world = DCFish.playerCafe;
      DCFish.playerCafe.reset();
      DCFish.playerCafe.title = "ABC123";
      DCFish.playerCafe.progress = 700;
      DCFish.playerCafe.total = 28500;
      // The asserts below expect two members after this, with Ann at index 1.
      DCFish.playerCafe.addPlayer(1, "Ann", props, new Vector());
      DCFish.playerProfile.incrementCount(20400);
      // Kept so assertNotSame shows the reload built a new profile rather than keeping this one.
      GameState before = DCFish.playerProfile;
      game.saveData();
      DCFish.changeState(4);
      // A few frames first so the reload is under way before the loop waits, up to 400 frames, for
      // state 3.
      tick(3);
      for (int i = 0; i < 400 && state() != 3; i++)
         tick(1);
      GameState p = DCFish.playerProfile;
      assertNotSame(before, p);
      assertEquals("adg", p.playerName);
      assertTrue(p.isAutoMode());
      assertEquals(5, p.getSlot(0));
      assertEquals(1, p.getCount(20400));
      assertTrue(p.lastDay > 0);      // the day of the last visit
      assertEquals(before.lastDay, p.lastDay);
      GameLevel cafe = DCFish.playerCafe;
      assertEquals("Fish Cafe", cafe.packName);
      assertEquals("ABC123", cafe.title);
      assertEquals(700, cafe.progress);
      assertEquals(28500, cafe.getTotal());
      assertEquals(2, cafe.playerCount);
      assertEquals("Ann", cafe.getName(1));
      assertSame(cafe, p.world);
   }

   // each question about Ann is answered right when the answer matches her flag; the count goes to the profile
   @Test
   public void t5FriendsQuizCountsRightAnswers() throws Exception {
      // Random tips (menu 8) may cover the cafe. Each is closed with command 14, for at most 10
      // rounds of 40 frames.
      for (int i = 0; i < 10 && menu() != 1001; i++) {
         tick(40);
         if (menu() == 8)
            command(14);
      }
      waitFor(1001);
      // The assert at the end expects this count to rise by exactly the number of right answers.
      int shift = DCFish.playerProfile.totalShift;
      press(DOWN);                     // the friends spot
      tick(60);
      press(FIRE);
      waitFor(1002);
      press(RIGHT);
      tick(60);
      press(FIRE);
      waitFor(0);
      command(2);
      GameState ann = DCFish.playerCafe.getPlayer(1);
      int right = 0, asked = 0;
      // At most 12 rounds. Menu 5 is a question, menu 6 is closed with command 2, and menu 2 ends
      // the quiz.
      for (int i = 0; i < 12 && menu() != 2; i++) {
         if (menu() == 5) {
            boolean yes = ann.getAchievement(field(GameMenu.class, "question").getInt(DCFish.mainMenuScreen)) == 1;
            // Answers alternate right, wrong, right, so three questions give right = 2. Command 2
            // agrees with Ann's flag and 7 disagrees.
            boolean answerRight = asked++ % 2 == 0;
            command(yes == answerRight ? 2 : 7);
            // Menu 3 follows a right answer, menu 4 a wrong one.
            waitFor(answerRight ? 3 : 4);
            right += answerRight ? 1 : 0;
            command(12);
         } else if (menu() == 6) {
            command(2);
         }
         tick(40);
      }
      waitFor(2);
      // At least two questions means both a right and a wrong answer were given.
      assertTrue(asked >= 2);
      command(1);
      waitFor(1002);
      assertEquals(shift + right, DCFish.playerProfile.totalShift);
   }

   // the server's message with a link: the link on the left soft key, "continue" on the right one closes it
   @Test
   public void t6ServerMessageCanBeClosed() throws Exception {
      DCFish.hotCafeAvailable = DCFish.hotCafeChanged = true;
      DCFish.hotCafeCode = "News";
      DCFish.hotCafeLabel = "Open";
      DCFish.hotCafeUrl = "http://127.0.0.1:1/news";
      game.saveData();
      DCFish.changeState(4);
      // The changed hot-cafe message opens as menu 8 after the reload.
      waitFor(8);
      tick(60);                        // the camera moves to the speaker first
      // Key code -7 is the right soft key, "continue".
      Resources.getScreen().keyPressed(-7);
      waitFor(1001);
   }

   // a profile from the server whose score lacks points not yet uploaded counts them once; no profile merges into
   // it as nothing; a state made without a name is saved and read back
   @Test
   public void t7ProfileFromServerMergeAndSaveWithoutName() throws Exception {
      GameState mine = new GameState("Ann", 0, false);
      mine.pendingScore = 100;
      Hashtable props = new Hashtable();
      mine.toMap(props, true);
      props.put("scr", new Integer(50));
      mine.fromMap(props, new Vector(), false);
      // The server's 50 plus the 100 pending points gives 150, counted once.
      assertEquals(150, mine.getTotalScore());
      mine.mergeFrom(null);
      assertEquals("Ann", mine.playerName);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new GameState().save(new DataOutputStream(bytes));
      // Made with name "x" and mode 1, so the asserts show that load replaced both.
      GameState read = new GameState("x", 1, true);
      read.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertEquals("", read.playerName);
      assertEquals(0, read.mode);
   }
}
