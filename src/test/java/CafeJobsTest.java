import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The cafe world offline (app property 13 "nolink"), as a new user goes through it from an empty phone: the tour,
// the avatar, walking between the spots, the cafe card, a trophy in the progress list, then the MIDlet left from
// its exit dialog and started anew with the profile and the cafe read back. Browsing the members of a cafe last,
// with a cafe that has them. Keys and ticks through HubTest's helpers; the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CafeJobsTest {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

   static int spot() throws Exception {
      return ((Integer) HubTest.field(GameMenu.class, DCFish.mainMenuScreen, "selectedIndex")).intValue();
   }

   static void walk(int key, int spot) throws Exception {
      HubTest.press(key);
      HubTest.tick(60);
      assertEquals(spot, spot());
   }

   // the world, past the tip a waiter may tell on the way in
   static void world() throws Exception {
      for (int i = 0; i < 400 && HubTest.state() != 3; i++)
         HubTest.tick(1);
      for (int i = 0; i < 10 && HubTest.menu() != 1001; i++) {
         HubTest.tick(40);
         if (HubTest.menu() == 8)
            HubTest.command(14);
      }
      HubTest.waitFor(1001);
   }

   // the MIDlet as the phone starts it: no sound, the logos, a key on the title, then loaded
   static void boot() throws Exception {
      DCFish.mainMenuScreen = null;
      DCFish.playerProfile = null;
      DCFish.playerCafe = null;
      HubTest.game = new DCFish();
      java.lang.reflect.Field times = GameMidlet.class.getDeclaredField("frameTimes");
      times.setAccessible(true);
      times.set(HubTest.game, new int[8]);
      Resources.initialize();
      HubTest.game.setState(2);
      for (int i = 0; i < 100 && (i < 5 || HubTest.state() != 0); i++)
         HubTest.tick(1);
      HubTest.command(7);
      for (int i = 0; i < 300 && HubTest.state() != 2; i++)
         HubTest.tick(1);
      HubTest.press(53);
      for (int i = 0; i < 400 && HubTest.state() != 3; i++)
         HubTest.tick(1);
   }

   // an empty phone: no record stores
   static void wipe() throws Exception {
      String[] stores = RecordStore.listRecordStores();
      for (int i = 0; stores != null && i < stores.length; i++)
         RecordStore.deleteRecordStore(stores[i]);
   }

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      wipe();
      System.setProperty("dcfish.prop.13", "nolink");
      boot();
      HubTest.waitFor(74);
   }

   @AfterClass
   public static void stop() throws Exception {
      wipe();
      System.clearProperty("dcfish.prop.13");
   }

   // "enter the cafe" on a first start: the camera tour along its path, the welcome, the avatar (no name offline)
   @Test
   public void t1TourThenAvatarIsMade() throws Exception {
      HubTest.press(DOWN);
      HubTest.press(FIRE);
      HubTest.waitFor(1003);
      int steps = 0;
      for (int i = 0; i < 200 && HubTest.menu() == 1003; i++) {
         HubTest.tick(1);
         steps = Math.max(steps, ((Integer) HubTest.field(GameMenu.class, DCFish.mainMenuScreen, "pathStep")).intValue());
      }
      assertTrue("the camera went along the path", steps >= 2);
      HubTest.waitFor(41);
      HubTest.command(12);
      HubTest.waitFor(16);
      HubTest.press(RIGHT);                 // gender: the second one
      HubTest.press(DOWN);
      HubTest.press(RIGHT);                 // look: the second one
      assertEquals(1, DCFish.playerProfile.mode);
      assertEquals(1, DCFish.playerProfile.spriteVariant);
      HubTest.command(10);
      HubTest.waitFor(1004);
      HubTest.waitFor(42);
      HubTest.command(12);
      HubTest.waitFor(43);
      HubTest.command(1);
      HubTest.waitFor(1001);
   }

   // the right soft key leaves the world for the main menu; offline the friends spot is left out: up, right,
   // left, down, up, left reach the others; fire at the cafe spot opens its card
   @Test
   public void t2WalkingBetweenTheSpots() throws Exception {
      Resources.getScreen().keyPressed(-7);   // the right soft key, as the phone sends it
      HubTest.waitFor(74);
      HubTest.press(DOWN);
      HubTest.press(FIRE);
      HubTest.waitFor(1001);
      assertEquals(0, spot());
      walk(UP, 2);
      walk(RIGHT, 4);
      walk(LEFT, 0);
      walk(DOWN, 2);
      walk(UP, 0);
      walk(LEFT, 3);
      HubTest.press(FIRE);
      HubTest.waitFor(71);
      HubTest.command(5);
      HubTest.waitFor(1001);
   }

   // 30 right quiz answers in all give a trophy: its dialog, then the progress spot lists it under "my trophies"
   @Test
   public void t3TrophyShowsInProgress() throws Exception {
      assertEquals(0, DCFish.playerProfile.getCount(20203));
      DCFish.playerProfile.totalShift = 30;
      HubTest.tick(3);
      for (int i = 0; i < 200 && HubTest.state() != 17; i++)
         HubTest.tick(1);
      assertEquals(1, DCFish.playerProfile.getCount(20203));
      HubTest.command(1);
      HubTest.waitFor(1001);
      walk(RIGHT, 0);                       // from the cafe spot, where the last test left the camera
      walk(RIGHT, 4);
      HubTest.press(FIRE);
      HubTest.waitFor(85);
      HubTest.press(DOWN);
      HubTest.press(FIRE);
      HubTest.waitFor(47);
      Form list = ((Form[]) HubTest.field(GameMenu.class, DCFish.mainMenuScreen, "widgets"))[47];
      assertEquals(5, list.rowCount);           // icon and "name: count", nothing else
      HubTest.command(5);
      HubTest.waitFor(85);
      HubTest.command(5);
      HubTest.waitFor(1001);
   }

   // exit from the main menu ends the MIDlet; started again it goes straight into the cafe with all kept
   @Test
   public void t4ProfileAndCafeKeptAcrossRestart() throws Exception {
      GameState me = DCFish.playerProfile;
      GameLevel cafe = DCFish.playerCafe;
      HubTest.command(5);
      HubTest.waitFor(74);
      HubTest.command(6);
      HubTest.waitFor(45);
      HubTest.command(2);
      assertTrue(HubTest.game.finished);
      boot();
      world();
      GameState p = DCFish.playerProfile;
      assertNotSame(me, p);
      assertTrue(p.isAutoMode());
      assertEquals(1, p.mode);
      assertEquals(1, p.spriteVariant);
      assertEquals(1, p.getCount(20203));
      assertEquals(cafe.playerCount, DCFish.playerCafe.playerCount);
      assertEquals(cafe.stage, DCFish.playerCafe.stage);
      for (int i = 1; i < cafe.playerCount; i++)
         assertEquals(cafe.getName(i), DCFish.playerCafe.getName(i));
   }

   // a cafe with two members as the server gives it (going online is job 10's): the friends spot, right and left
   // go round you and the members, the right soft key leaves for the world
   @Test
   public void t5BrowsingCafeMembers() throws Exception {
      GameLevel cafe = new GameLevel("Fish Cafe", 0);
      DCFish.playerProfile.world = DCFish.playerCafe = cafe;
      cafe.reset();
      cafe.total = 28500;                       // the server's "nt", points to the next star
      String[] names = { "Ann", "Bob" };
      for (int i = 0; i < 2; i++) {
         Hashtable props = new Hashtable();
         new GameState(names[i], i, true).toMap(props, true);
         props.put("scr", new Integer(100));
         cafe.addPlayer(i + 1, names[i], props, new Vector());
      }
      DCFish.linkMode = 0;
      HubTest.game.saveData();
      DCFish.changeState(4);
      HubTest.tick(3);
      world();
      walk(DOWN, 1);
      HubTest.press(FIRE);
      HubTest.waitFor(1002);
      int[] order = { 1, 2, 0, 2 };
      for (int i = 0; i < 4; i++) {
         HubTest.press(i < 3 ? RIGHT : LEFT);
         HubTest.tick(40);
         assertEquals(order[i], ((Integer) HubTest.field(GameMenu.class, DCFish.mainMenuScreen, "selectedSlot")).intValue());
      }
      Resources.getScreen().keyPressed(-7);
      HubTest.waitFor(1001);
   }
}
