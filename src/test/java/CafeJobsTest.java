import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The cafe world offline (app property 13 "nolink"), as a new user goes through it from an empty phone: the tour,
// the avatar, walking between the spots, the cafe card, a trophy in the progress list, then the MIDlet left from
// its exit dialog and started anew with the profile and the cafe read back. Browsing the members of a cafe last,
// with a cafe that has them. Keys and ticks through Emulator's driver; the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CafeJobsTest extends Emulator {

   /**
    * The spot the camera is at is the main menu screen's selectedIndex, read by reflection because
    * the field is not public.
    */
   static int spot() throws Exception {
      return field(GameMenu.class, "selectedIndex").getInt(DCFish.mainMenuScreen);
   }

   /**
    * Sixty frames (3 s at 50 ms a frame) let the camera finish moving before the spot is checked.
    */
   static void walk(int key, int spot) throws Exception {
      press(key);
      tick(60);
      assertEquals(spot, spot());
   }

   // the world, past the tip a waiter may tell on the way in
   static void world() throws Exception {
      // Waits up to 400 frames for state 3, the state every waitFor expects.
      for (int i = 0; i < 400 && state() != 3; i++)
         tick(1);
      // Menu 8, the tip, can show on the way in; command 14 dismisses it, and up to ten rounds of
      // 40 frames are allowed before the world (1001) must be showing.
      for (int i = 0; i < 10 && menu() != 1001; i++) {
         tick(40);
         if (menu() == 8)
            command(14);
      }
      waitFor(1001);
   }

   // the MIDlet as the phone starts it, its statics anew: no sound, the logos, a key on the title, then loaded
   static void restart() throws Exception {
      // The statics are cleared so that the profile and cafe must be read back from the record
      // stores; t4's assertNotSame depends on this.
      DCFish.mainMenuScreen = null;
      DCFish.playerProfile = null;
      DCFish.playerCafe = null;
      boot();
      title();
      for (int i = 0; i < 400 && state() != 3; i++)
         tick(1);
   }

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();                     // an empty phone: no record stores
      // This is set before restart so that the boot already sees the offline link.
      System.setProperty("dcfish.prop.13", "nolink");
      restart();
      waitFor(74);
   }

   // "enter the cafe" on a first start: the camera tour along its path, the welcome, the avatar (no name offline)
   @Test
   public void t1TourThenAvatarIsMade() throws Exception {
      press(DOWN);
      press(FIRE);
      waitFor(1003);
      int steps = 0;
      // The tour leaves menu 1003 when it ends, so the furthest pathStep is kept while it runs;
      // the loop is capped at 200 frames.
      for (int i = 0; i < 200 && menu() == 1003; i++) {
         tick(1);
         steps = Math.max(steps, field(GameMenu.class, "pathStep").getInt(DCFish.mainMenuScreen));
      }
      assertTrue("the camera went along the path", steps >= 2);
      waitFor(41);
      command(12);
      waitFor(16);
      press(RIGHT);                         // gender: the second one
      press(DOWN);
      press(RIGHT);                         // look: the second one
      // Pressing RIGHT once on each row moves gender and look from index 0 to index 1.
      assertEquals(1, DCFish.playerProfile.mode);
      assertEquals(1, DCFish.playerProfile.spriteVariant);
      command(10);
      waitFor(1004);
      waitFor(42);
      command(12);
      waitFor(43);
      command(1);
      waitFor(1001);
   }

   // the right soft key leaves the world for the main menu; offline the friends spot is left out: up, right,
   // left, down, up, left reach the others; fire at the cafe spot opens its card
   @Test
   public void t2WalkingBetweenTheSpots() throws Exception {
      // This goes through the Canvas rather than press(), because the soft key arrives at the
      // screen and not as a game key.
      Resources.getScreen().keyPressed(-7);   // the right soft key, as the phone sends it
      waitFor(74);
      press(DOWN);
      press(FIRE);
      waitFor(1001);
      // Spot 1 never comes up offline: 0 up to 2, right to 4, left to 0, down to 2, up to 0, left
      // to 3, the cafe.
      assertEquals(0, spot());
      walk(UP, 2);
      walk(RIGHT, 4);
      walk(LEFT, 0);
      walk(DOWN, 2);
      walk(UP, 0);
      walk(LEFT, 3);
      // At spot 3 fire opens the cafe card (71), and command 5 returns to the world.
      press(FIRE);
      waitFor(71);
      command(5);
      waitFor(1001);
   }

   // 30 right quiz answers in all give a trophy: its dialog, then the progress spot lists it under "my trophies"
   @Test
   public void t3TrophyShowsInProgress() throws Exception {
      assertEquals(0, DCFish.playerProfile.getCount(20203));
      // Thirty right answers in all earn trophy 20203; state 17 is its dialog, waited for up to
      // 200 frames.
      DCFish.playerProfile.totalShift = 30;
      tick(3);
      for (int i = 0; i < 200 && state() != 17; i++)
         tick(1);
      assertEquals(1, DCFish.playerProfile.getCount(20203));
      command(1);
      waitFor(1001);
      // t2 left the camera at spot 3, and RIGHT from there goes to 0.
      walk(RIGHT, 0);                       // from the cafe spot, where the last test left the camera
      walk(RIGHT, 4);
      press(FIRE);
      waitFor(85);
      press(DOWN);
      press(FIRE);
      waitFor(47);
      // The widgets array is indexed by menu id, so entry 47 is the trophy list now on screen.
      Form list = ((Form[]) field(GameMenu.class, "widgets").get(DCFish.mainMenuScreen))[47];
      assertEquals(5, list.rowCount);           // icon and "name: count", nothing else
      command(5);
      waitFor(85);
      command(5);
      waitFor(1001);
   }

   // exit from the main menu ends the MIDlet; started again it goes straight into the cafe with all kept
   @Test
   public void t4ProfileAndCafeKeptAcrossRestart() throws Exception {
      // The old objects are kept so that the ones read back after the restart can be compared
      // field by field.
      GameState me = DCFish.playerProfile;
      GameLevel cafe = DCFish.playerCafe;
      // Command 5 goes from the world to the main menu (74), command 6 opens the exit dialog (45),
      // and command 2 confirms it.
      command(5);
      waitFor(74);
      command(6);
      waitFor(45);
      command(2);
      assertTrue(game.finished);
      restart();
      world();
      GameState p = DCFish.playerProfile;
      assertNotSame(me, p);
      assertTrue(p.isAutoMode());
      assertEquals(1, p.mode);
      assertEquals(1, p.spriteVariant);
      assertEquals(1, p.getCount(20203));
      assertEquals(cafe.playerCount, DCFish.playerCafe.playerCount);
      assertEquals(cafe.stage, DCFish.playerCafe.stage);
      // Index 0 is left out of the loop; t5's order shows 0 as the user and 1 upwards as the
      // members.
      for (int i = 1; i < cafe.playerCount; i++)
         assertEquals(cafe.getName(i), DCFish.playerCafe.getName(i));
   }

   // a cafe with two members as the server gives it (going online is job 10's): the friends spot, right and left
   // go round you and the members, the right soft key leaves for the world
   @Test
   public void t5BrowsingCafeMembers() throws Exception {
      // The cafe is built by hand, with members at indices 1 and 2, then saved and entered again
      // through state 4.
      GameLevel cafe = new GameLevel("Fish Cafe", 0);
      DCFish.playerProfile.world = DCFish.playerCafe = cafe;
      cafe.reset();
      cafe.total = 28500;                       // the server's "nt", points to the next star
      String[] names = { "Ann", "Bob" };
      for (int i = 0; i < 2; i++) {
         Hashtable props = new Hashtable();
         new GameState(names[i], i, true).toMap(props, true);
         // "scr" is put in after toMap and overrides what the map holds under that key.
         props.put("scr", new Integer(100));
         cafe.addPlayer(i + 1, names[i], props, new Vector());
      }
      // A link mode of 0 means saveData writes this cafe as it is.
      DCFish.linkMode = 0;
      game.saveData();
      DCFish.changeState(4);
      tick(3);
      world();
      walk(DOWN, 1);
      press(FIRE);
      waitFor(1002);
      // Three entries wrap both ways: right from 0 gives 1, 2, then 0 again, and left from 0 gives
      // 2.
      int[] order = { 1, 2, 0, 2 };
      for (int i = 0; i < 4; i++) {
         press(i < 3 ? RIGHT : LEFT);
         tick(40);
         assertEquals(order[i], field(GameMenu.class, "selectedPlayer").getInt(DCFish.mainMenuScreen));
      }
      // The right soft key leaves the member list for the world (1001).
      Resources.getScreen().keyPressed(-7);
      waitFor(1001);
   }
}
