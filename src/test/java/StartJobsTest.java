import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Start-up, the main menu, options, the invite message, extras, pause and resize as DCFish drives them, key by key.
// The app properties set the extras links (5), the invite entry (6) and the website (10), so the main menu shows
// every row: website, play, cafe, extras, invite, options, info, help. Two languages stand in the language table:
// "xx" (no texts) first, then English. The tests run in name order, each going on where the one before left.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest extends Emulator {

   /**
    * Reads an int field by reflection; o is null for a static field.
    */
   static int get(Class c, Object o, String name) throws Exception {
      return field(c, name).getInt(o);
   }

   /**
    * At most 400 frames, then the assertion fails.
    */
   static void waitState(int s) throws Exception {
      for (int i = 0; i < 400 && state() != s; i++)
         tick(1);
      assertEquals("state", s, state());
   }

   // moves the selection of the shown menu to a row and fires it
   static void open(int row) throws Exception {
      // The widgets array is indexed by menu id, so the shown menu's form is picked by menu().
      Form f = ((Form[]) field(GameMenu.class, "widgets").get(DCFish.mainMenuScreen))[menu()];
      // Ten presses cap the search so an unreachable row fails instead of looping.
      for (int i = 0; i < 10 && f.selectedIndex != row; i++)
         press(f.selectedIndex < row ? DOWN : UP);
      assertEquals(row, f.selectedIndex);
      press(FIRE);
   }

   // a start of the MIDlet, its game screen made anew: state 5 runs the start-up steps
   static void restart() throws Exception {
      // Dropping the singleton makes boot() build a new game screen, as a new start does.
      field(Rng.class, "instance").set(null, null);
      boot();
   }

   @BeforeClass
   public static void setUp() throws Exception {
      Emulator.start();
      // The properties must be set before restart() so the first start reads them.
      System.setProperty("dcfish.prop.13", "nolink");              // offline, as dcfish.jad
      System.setProperty("dcfish.prop.5", "http://127.0.0.1:1/games?g=1!.!!.!http://127.0.0.1:1/walls");
      System.setProperty("dcfish.prop.6", "on");
      System.setProperty("dcfish.prop.10", "http://127.0.0.1:1/web");
      // The language table is replaced by reflection; language 0 ("xx") has no texts, so the first
      // start shows the language list.
      field(Resources.class, "languages").set(null, new String[][] { { "Test", "Go" }, { "English", "Select" } });
      field(Resources.class, "languageCodes").set(null, new String[] { "xx", "en" });
      Resources.setLanguage(0);
   }

   // job 1 and 2: the language list, the sound question, the logos, loading, the main menu with all its rows
   @Test
   public void t1StartGoesThroughLanguageSoundLogosToMainMenu() throws Exception {
      restart();
      assertEquals(0, get(DCFish.class, null, "menuIndex"));     // the language list first
      press(DOWN);
      press(FIRE);
      assertEquals("en", Resources.getLanguage());
      // Choosing English (row 1) loads its texts at once.
      assertEquals("Options", Resources.getString(405));
      assertEquals(1, get(DCFish.class, null, "menuIndex"));     // then the sound question
      // Muting first lets the next check see the volume that "sound on" sets.
      Resources.setMusicVolume(0);
      command(2);                                                // sound on
      assertTrue(Resources.getVolume() > 0);
      waitState(1);                                              // splash
      waitState(2);                                              // title
      press(53);
      waitState(4);                                              // loading
      waitFor(74);
      // Eight rows means every property-driven row is shown.
      assertEquals(8, ((Form[]) field(GameMenu.class, "widgets").get(DCFish.mainMenuScreen))[74].rowCount);
   }

   // job 2: website, play, info, help, exit; each comes back to the main menu
   @Test
   public void t2MainMenuRowsOpenAndComeBack() throws Exception {
      open(0);                                                   // website: asks first
      waitFor(72);
      command(20);                                               // open: the phone takes the URL
      command(5);
      waitFor(74);
      open(1);                                                   // play: the poker game's menu
      waitState(9);
      Resources.getScreen().keyPressed(-7);                      // leave
      tick(5);
      waitFor(74);
      open(6);                                                   // info, its first page
      waitFor(75);
      press(FIRE);
      tick(20);
      // Fire opens a page that is neither the info list nor the main menu.
      assertTrue(menu() != 75 && menu() != 74);
      command(5);
      waitFor(75);
      command(5);
      waitFor(74);
      open(7);                                                   // help
      waitFor(17);
      command(5);
      waitFor(74);
      // Command 6 asks to exit; command 7 answers no and returns to the main menu.
      command(6);                                                // exit? no
      waitFor(45);
      command(7);
      waitFor(74);
      assertFalse(game.finished);
   }

   // job 3: the volume slider, the language list, settings kept across a restart, delete all data
   @Test
   public void t3OptionsAreKeptAcrossRestartAndDataIsDeleted() throws Exception {
      open(5);
      waitFor(78);
      Form options = ((Form[]) field(GameMenu.class, "widgets").get(DCFish.mainMenuScreen))[78];
      press(LEFT);
      press(LEFT);
      int volume = Resources.getVolume();
      // Slider row 4 follows the volume; right then raises it by exactly one.
      assertEquals(options.getValue(4), volume);
      press(RIGHT);
      assertEquals(volume + 1, Resources.getVolume());
      open(7);                                                   // language: the same one again
      waitFor(79);
      assertEquals(2, ((Form[]) field(GameMenu.class, "widgets").get(DCFish.mainMenuScreen))[79].rowCount);
      open(1);
      waitFor(78);
      command(5);                                                // back: the settings are saved
      waitFor(74);
      // a restart: a new MIDlet whose statics start anew, the volume muted by the platform
      field(DCFish.class, "settingsLoaded").setBoolean(null, false);
      field(DCFish.class, "languageChosen").setBoolean(null, false);
      DCFish.language = 0;
      Resources.setLanguage(0);
      Resources.setMusicVolume(0);
      restart();
      assertEquals(1, get(DCFish.class, null, "menuIndex"));     // no language list: it was chosen before
      assertEquals("en", Resources.getLanguage());
      command(2);
      assertEquals(volume + 1, Resources.getVolume());
      waitState(2);
      press(53);
      waitFor(74);
      // delete all data: the profile's counts start anew
      DCFish.playerProfile.incrementCount(20400);
      game.saveData();
      open(5);
      waitFor(78);
      open(8);
      waitFor(36);
      // Answering no first shows that cancelling keeps the data and returns to options.
      command(7);                                                // no
      waitFor(78);
      open(8);
      waitFor(36);
      command(2);                                                // yes
      waitFor(74);
      assertEquals(0, DCFish.playerProfile.getCount(20400));
   }

   // job 9: the invitation, sent (the phone's message application) and left with back
   @Test
   public void t4InviteMessageIsSentOrLeft() throws Exception {
      int sent = get(DCFish.class, game, "messagesSent");
      open(4);
      waitState(11);
      command(5);
      waitFor(74);
      // Leaving with back sends nothing, so the count does not change.
      assertEquals(sent, get(DCFish.class, game, "messagesSent"));
      open(4);
      waitState(11);
      command(1);
      waitFor(74);
      assertEquals(sent + 1, get(DCFish.class, game, "messagesSent"));
   }

   // job 11: the extras cards; an empty link shows its notice, a set one is opened with the carrier and language
   @Test
   public void t5ExtrasCardsAreBrowsedAndALinkOpened() throws Exception {
      open(3);
      waitState(12);
      assertEquals(0, get(LinkPanel.class, null, "selected"));
      press(RIGHT);
      assertEquals(1, get(LinkPanel.class, null, "selected"));
      press(FIRE);                                               // no link here: the notice
      tick(2);
      // The notice shows as entry 4; back returns to entry 1.
      assertEquals(4, get(LinkPanel.class, null, "selected"));
      assertFalse(Resources.getString(755).equals(""));          // its text
      command(5);
      assertEquals(1, get(LinkPanel.class, null, "selected"));
      press(LEFT);
      press(FIRE);
      tick(2);
      // The first link of property 5 with aid, car and lng appended; car is null here and lng is
      // the chosen language.
      assertEquals("http://127.0.0.1:1/games?g=1&aid=APP_ID&car=null&lng=en", field(LinkPanel.class, "lastUrl").get(null));
      command(5);
      waitFor(74);
   }

   // job 12: paused and resumed on an info page, then the screen size changes: the same page comes back
   @Test
   public void t6PauseAndResizeKeepTheScreen() throws Exception {
      open(6);
      waitFor(75);
      press(FIRE);
      tick(20);
      int page = menu();
      assertTrue(page != 75 && page != 74);
      game.pauseApp();
      // setState(1) stands in for the resume that GameMidlet.run makes. Menu 99 appears, and
      // command 15 returns to the page.
      game.setState(1);                                          // resumed, as GameMidlet.run does
      waitFor(99);
      command(15);
      waitFor(page);
      // sizeChanged is called by reflection with setAccessible, since it cannot be reached
      // directly from here.
      Method sized = Renderer.class.getDeclaredMethod("sizeChanged", new Class[] { int.class, int.class });
      sized.setAccessible(true);
      sized.invoke(Resources.getScreen(), new Object[] { new Integer(176), new Integer(220) });
      tick(2);
      waitFor(99);
      command(15);
      waitFor(page);
   }

   // job 2, last: exit, yes: the MIDlet ends
   @Test
   public void t7ExitEndsTheMidlet() throws Exception {
      command(6);
      waitFor(45);
      command(2);
      assertTrue(game.finished);
   }

   // a start without the server address (property 13), taken as offline: the dialog that offers the cafe after a
   // game opens, and "no" goes back to poker
   @Test
   public void t8StartWithoutServerAddressIsOffline() throws Exception {
      // Dropping property 13 and the built dialogs makes the next start build its dialogs anew,
      // offline.
      System.clearProperty("dcfish.prop.13");
      field(DCFish.class, "confirmForm").set(null, null);          // a new MIDlet's dialogs
      field(DCFish.class, "offlineForm").set(null, null);
      restart();
      // No language list this time; command 2 answers the sound question.
      command(2);
      waitState(2);
      press(53);
      waitFor(74);
      DCFish.changeState(18);
      tick(2);
      assertEquals(18, state());
      command(7);                                                // no: back to poker
      waitState(9);
   }
}
