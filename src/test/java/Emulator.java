import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Test support: MicroEmulator's default device (176x220) and record stores in memory, without a window,
// so that Canvas, Image, Font and RecordStore work in a test as they do in the emulator. The jobs tests extend it
// for its DCFish driver: frames, keys and soft-key commands as GameMidlet and the Renderer pass them.
public class Emulator {

   /**
    * These are the negative key codes passed to onKeyEvent; the right soft key, -7, is sent
    * through the Canvas instead.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   static DCFish game;
   static StringBuffer events = new StringBuffer();

   public static void start() throws Exception {
      // Headless holds its Common in a private field, which is reached by reflection so that the
      // device runs without a window.
      Field f = Headless.class.getDeclaredField("emulator");
      f.setAccessible(true);
      Common common = (Common)f.get(new Headless());
      common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
   }

   // a MIDlet that only notes its key events and states, for the tests of the parts below DCFish
   public static void midlet() {
      new GameMidlet() {
         public void paint(Graphics g) { }
         public void onTick(int ticks) { }
         // Events are recorded as "key/type " and "stateN " so that tests can compare the whole
         // sequence as one string.
         public void onKeyEvent(int key, int type) { events.append(key + "/" + type + " "); }
         public void setState(int state) { events.append("state" + state + " "); }
      };
      Resources.initialize();
   }

   static Field field(Class c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   static int state() throws Exception {
      return field(DCFish.class, "currentState").getInt(null);
   }

   static int menu() {
      return DCFish.mainMenuScreen.curMenu;
   }

   // one frame of 50 ms as GameMidlet runs it
   static void tick(int frames) {
      for (int i = 0; i < frames; i++) {
         // Each frame passes 50 ms to the game and then refreshes the screen, in the same order
         // GameMidlet uses.
         game.onTick(50);
         Resources.refresh();
      }
   }

   static void press(int key) {
      // Type 0 is the press and type 1 the release; the 2 frames after them let the game handle
      // the key.
      game.onKeyEvent(key, 0);
      game.onKeyEvent(key, 1);
      tick(2);
   }

   // a soft-key command as the Renderer posts it for the label on screen; DCFish takes one every 300 ms
   static void command(int cmd) {
      // Type 3 carries a command; 7 frames (350 ms) exceed the 300 ms between commands, so the
      // next command() is not dropped.
      game.onKeyEvent(cmd, 3);
      tick(7);
   }

   static void waitFor(int menu) throws Exception {
      // This waits up to 400 frames (20 s of game time) for state 3 with the wanted menu.
      for (int i = 0; i < 400 && (state() != 3 || menu() != menu); i++)
         tick(1);
      assertEquals("state", 3, state());
      assertEquals("menu", menu, menu());
   }

   // DCFish started as GameMidlet starts it: the start-up steps (state 5), up to the first question (state 0)
   static void boot() throws Exception {
      game = new DCFish();
      field(GameMidlet.class, "frameTimes").set(game, new int[8]);
      Resources.initialize();
      game.setState(2);
      // At least 5 frames run even when state 0 is already set, with up to 100 in all.
      for (int i = 0; i < 100 && (i < 5 || state() != 0); i++)
         tick(1);
   }

   // then no sound (asked at the first start only), the logos, a key on the title
   static void title() throws Exception {
      // The sound question appears only while no record store exists; command 7 answers "no
      // sound".
      if (state() == 0)
         command(7);
      for (int i = 0; i < 300 && state() != 2; i++)
         tick(1);
      // Key code 53 is the MIDP code for the 5 key, which passes the title.
      press(53);
   }

}
