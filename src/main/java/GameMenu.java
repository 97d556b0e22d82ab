/*
 * Runs the game's menu layer: it builds numbered Form dialogs into the widgets array, loads the
 * sprite table a little at a time, and moves a fixed-point camera over the cafe world. It then
 * draws either the world with a sliding bottom bar or a framed dialog over it. Callers send keys
 * to onKey, advance time through update and draw with paint. Each update first applies any menu
 * queued in nextMenu through setState, then runs the current state. Menu ids below 1000 index
 * widgets, while 1000 to 1005 are world-view modes. Work the menu cannot do itself is handed back
 * as the action number that update returns.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the menu state for one session. The images table, panel sizes, fonts, cached images and
 * savedWidgets are static, so every instance shares them.
 */
public final class GameMenu
{
  /**
   * Id of the menu being shown, or -1 before the first setState. Values below 1000 index widgets
   * and listMenus bookkeeping; values from 1000 up select world-view modes handled in
   * updateSpecial.
   */
  public int curMenu = -1;
  /**
   * Menu queued for the next update, or -1 for none. While a value is queued, paint draws nothing,
   * so a frame is never drawn with a half-applied state.
   */
  public int nextMenu = -1;
  /**
   * Menu to go back to when the interrupt dialog 99, opened by queueMenu, is closed with command
   * 15.
   */
  public int savedMenu;
  // keeps the selection of the next menu instead of resetting it
  private boolean keepSelection;
  /**
   * Sprite table indexed by resource slot 0 to 271. It is allocated once in loadStep and also
   * handed to playerProfile.sprites, so both sides see the same entries.
   */
  public static Item[] images;
  /**
   * Load state per slot. 0 means not requested, 1 means requested by markLoad, 4 means requested
   * by markLoadLazy. After loading, 1 becomes 2 and 4 becomes 5. releaseImages frees only state 2,
   * so lazy slots stay loaded.
   */
  private byte[] imageLoadState;
  /**
   * Indexed by cafe stage. buildCafeCard uses the entry for the current stage as the full length
   * of the progress bar when the cafe has a pack and the link mode is not 1.
   */
  public static int[] upgradeCosts = {  0, 28500, 48000, 60000, 120000 };
  /**
   * Same indexing as upgradeCosts. This table is used instead when the link mode is 1 or the cafe
   * has no pack.
   */
  public static int[] upgradeTimes = {  0, 2700, 4500, 5600, 11100 };
  private String[] labels;
  /**
   * The four direction tables form a navigation graph over world spots 0 to 4. Each maps the
   * current spot to the spot that direction key reaches. For example, from spot 0, up goes to 2
   * and down goes to 1.
   */
  private static final byte[] tableLeft = {  3, 3, 3, 4, 0 };
  private static final byte[] tableRight = {  4, 4, 4, 0, 3 };
  private static final byte[] tableUp = {  2, 0, 1, 2, 2 };
  private static final byte[] tableDown = {  1, 2, 0, 1, 1 };
  /**
   * Current world spot and index into listMenus. It is 11 while players are being browsed in mode
   * 1002, because bar 11 shows the player name.
   */
  private int selectedIndex;
  /**
   * Twice the height of a bar header. listOffsetY slides between 0 (bar fully shown) and this
   * value (bar pushed below the screen).
   */
  private static int scrollLimit;
  /**
   * Progress along the current camera path in units of 1/1024. A value of 1024 means the camera
   * has arrived, and several states wait for that before moving on.
   */
  private int moveProgress;
  // camera position and path end points, in fixed point
  private int cameraX;
  /**
   * Along with the fields below, these are in the fixed-point units of Rng.toFixed. startX/startY
   * and targetX/targetY are the ends that advanceScroll blends between.
   */
  private int cameraY;
  private int targetX;
  private int targetY;
  private int startX;
  private int startY;
  /**
   * Action requested by menu handling. update copies it into currentAction and resets it to 0, so
   * a nonzero action is returned for exactly one update. For example, with pending 5 and current
   * 0, one update returns 5 and the next returns 0.
   */
  private int pendingAction = 0;
  private int currentAction = 0;
  /**
   * Dialog forms indexed by menu id, 107 slots. Most slots are filled by buildMenus; some, such as
   * 91, 92 and 82, are filled later on demand.
   */
  private Form[] widgets;
  /**
   * Number of pixels by which the opening panel is still shrunk. Panels paint their content only
   * once it reaches 0.
   */
  private int openingOffset;
  private boolean opening;
  /**
   * 1 after key 4 and -1 after key 6 in a list menu, 0 when no slide is running. paintBottom reads
   * it to draw the old and new lists side by side.
   */
  private int slideDirection;
  private int slideOffset;
  /**
   * List menu being slid out, drawn next to the incoming one until the slide ends.
   */
  private int previousMenu;
  private static Image tileImage;
  /**
   * Tiled over the whole screen when paintWorld is asked to dim the world behind a dialog.
   */
  private static Image overlayImage;
  /**
   * Number of quiz answers that matched the other player's stored achievement. It is reset in
   * showPlayerInfo and applied to the profile when result menu 2 is confirmed.
   */
  private int rightAnswers;
  /**
   * Index of the player being browsed. It wraps around in onKey and is reset by clampSelection
   * when the player count shrinks.
   */
  private int selectedPlayer;
  /**
   * Achievement index of the current question. It is -1 once the player has no more flags left to
   * ask.
   */
  private int question;
  /**
   * Panel sizes are static and set in the constructor. Every form builder sizes its dialogs from
   * them.
   */
  public static int panelWidth;
  public static int panelHeight;
  private int listHeight;
  /**
   * cafeNames and cafePasscodes are parallel arrays. buildJoinMenus uses each row's index as its
   * command id, and menu 69 looks up cafePasscodes by that id.
   */
  public String[] cafeNames;
  public String[] cafePasscodes;
  /**
   * True when the focused player faces the other way. The camera then looks to the left of the
   * player, and the answer bubble moves to the left edge.
   */
  private boolean flipDirection;
  /**
   * Delay in ms after a quiz answer before it is evaluated, or -1 when idle. While it is at least
   * 300, paintMenu shows the answer bubble, so with a delay of 1500 the bubble is visible for the
   * first 1200 ms.
   */
  private int timer = -1;
  private String answerText;
  /**
   * 1 for the answer given with command 2 and 2 for command 7. It is compared with, or stored as,
   * the achievement value for the question.
   */
  private int answer;
  /**
   * Arguments for the action in pendingAction, read by whoever handles the returned action number.
   */
  public String[] pendingArgs = new String[3];
  /**
   * Row of the item currently marked as equipped in each of the five list menus, so the mark can
   * be moved when another item is chosen.
   */
  private int[] selectedItemIndex;
  /**
   * Resource id per image slot, read in step 0 of loadStep. 0 or -1 means the slot has no resource
   * and is skipped.
   */
  private int[] resourceIds;
  // camera waypoints of the intro path, in tiles
  private static final int[][] pathSteps = { { 23, 21 }, { 19, 23 }, { 13, 25 }, { 9, 26 } };
  /**
   * Index into pathSteps of the waypoint the camera is heading to.
   */
  private int pathStep;
  /**
   * Milliseconds spent in the current intro or arrival state. It decides whether the intro path
   * goes on and how long mode 1004 lingers.
   */
  private int pathTimer;
  /**
   * Bars shown at the bottom of the world view, one per spot. Slot 11 is rebuilt to show player
   * names.
   */
  private Form[] listMenus;
  private Form overlayMenu;
  private boolean overlayActive;
  /**
   * Milliseconds the overlay title stays visible. It counts down only while no menu is open.
   */
  private int overlayTimer;
  /**
   * Two entries per world object, taken from playerCafe.flags. A nonzero entry picks which tile
   * sprite paintWorld draws at that object's attach point.
   */
  private byte[] tileFlags;
  private static Image iconImage;
  /**
   * Number of questions asked in the current quiz. It is reset to 0 when the result is shown.
   */
  private int questionCount;
  public static String enteredCode;
  /**
   * Menu to return to when dialog 101, which setAction opens for an invalid session, is closed.
   */
  private int returnMenu;
  /**
   * Makes setState raise notificationCount at most once per instance when the world view with a
   * pack is first entered.
   */
  private boolean visitCounted;
  /**
   * Set when status menu 82 was opened from prompt 102, so that backing out of 93 returns to 102
   * instead of 82.
   */
  private boolean fromPhonePrompt;
  /**
   * List menu to go back to after info dialog 104 closes.
   */
  private int jumpTarget;
  private String commandLabel;
  /**
   * 5 or 25 when the notice dialog has an extra command, -1 otherwise. Command 102 picks its
   * behavior from this value.
   */
  private int commandType;
  /**
   * Static holder used by saveWidgets and restoreWidgets to keep five dialogs across a rebuild of
   * widgets.
   */
  private static Form[] savedWidgets;
  /**
   * Milliseconds since the panel began opening. advanceOpening maps the first 512 ms onto the
   * panel growing.
   */
  private int menuOpenAnim;
  /**
   * True while the camera travels to a player before a dialog is shown. The path then runs at
   * double speed and paint shows only the world.
   */
  private boolean scrolling;
  /**
   * Static flag set by the select key in mode 1001. The next update reads it and calls openSpot,
   * so the choice is acted on in update rather than inside the key handler.
   */
  private static boolean deferredAction;
  /**
   * Vertical distance from the HUD baseline to the band drawn behind the avatar. It is set to half
   * the avatar height plus 5 in the final load step.
   */
  private int barOffset;
  /**
   * False until account setup is done. Leaving the intro then goes to menu 42 instead of the
   * world.
   */
  public boolean canContinue = true;
  /**
   * Current downward offset of the bottom bar, animated by paintBar toward 0 or scrollLimit.
   */
  private int listOffsetY;
  /**
   * Static request to show menu 76 the next time spot 3 is opened. openSpot clears it after one
   * use.
   */
  public static boolean showExtra;
  /**
   * Static, so the first-run sync check in showNotice happens once per program run, not once per
   * instance.
   */
  public static boolean firstRun = true;
  public static BitmapFont font;
  public static BitmapFont smallFont;
  /**
   * Lets paintHud draw the dimmed backdrop only once per opening animation instead of every frame.
   */
  private static boolean backdropPending = true;

    /**
     * Computes the static panel sizes for every dialog: screen width less 50 and two borders, and
     * screen height less the soft keys, 100 and two borders. For example, a 240-wide screen with a
     * border of 2 gives 240 - 50 - 4 = 186.
     */
    public GameMenu()
    {
        panelWidth = Resources.getScreenWidth() - 50 - (Rng.getBorder() << 1);
        panelHeight = Resources.getScreenHeight() - Resources.getSoftKeyHeight() - 100 - (Rng.getBorder() << 1);
    }

    /**
     * Marks the menu's own sprite slots for loading; must run after loadStep has allocated
     * imageLoadState. Slots 257 and 264 are marked lazy, so once loaded, releaseImages keeps them.
     */
    private void loadResources()
    {
        GameState.registerClips(this);
        markLoad(3);
        markLoad(248);
        markLoad(239);
        markLoad(240);
        markLoad(241);
        markLoad(242);
        markLoad(243);
        markLoad(244);
        markLoad(245);
        markLoad(251);
        markLoad(252);
        markLoad(249);
        markLoad(250);
        markLoad(253);
        markLoad(254);
        markLoad(259);
        markLoad(258);
        markLoad(267);
        markLoadLazy(257);
        markLoad(266);
        markLoad(263);
        markLoad(262);
        markLoadLazy(264);
        markLoad(260);
        markLoad(256);
        markLoad(255);
        markLoad(261);
        markLoad(265);
        markLoad(268);
        markLoad(269);
    }

  /**
   * Picks at most one message for notice dialog 8 and opens it, or goes straight back to the world
   * at spot 0 when there is nothing to show. Sources are checked in a fixed order: a first-run
   * sync notice, then a changed code, then a random pick.
   */
  private void showNotice() {
    String noticeMsg = null;
    this.commandLabel = null;
    this.commandType = -1;

    // The first-run check applies only when linking is on and the link mode is not 1. firstRun is
    // cleared even when the cafe was already active.
    if ((DCFish.linkEnabled) && (DCFish.linkMode != 1))
    {
      if ((firstRun) && 
        (!DCFish.playerCafe.active))
      {
        // Offers command type 5 when a sync is due; otherwise the unsynced state is updated
        // without a notice.
        if (DCFish.playerCafe.isSyncDue(true))
        {
          noticeMsg = Resources.getString(535);

          this.commandLabel = Resources.getString(382);
          this.commandType = 5;
        }
        else
        {
          DCFish.playerCafe.updateUnsynced(false);
        }

        // Marking the cafe active keeps this branch from running again for the same cafe.
        DCFish.playerCafe.active = true;
      }

      firstRun = false;
    }

    // The changed flag is consumed here, so a changed code is shown once. It is only reached when
    // no first-run notice was chosen.
    if ((noticeMsg == null) && (DCFish.hotCafeChanged))
    {
      DCFish.hotCafeChanged = false;

      noticeMsg = DCFish.hotCafeCode;

      if (DCFish.hotCafeLabel != null)
      {
        this.commandLabel = DCFish.hotCafeLabel;
        this.commandType = 25;
      }
    }

    if (noticeMsg == null)
    {
      // Random pick: 0 and 1 need link features, 2 to 4 need the code to be available, 5 needs a
      // pack, and 6 and 7 always give a message. For example, a value of 20 gives 20 % 9 = 2,
      // which shows the code if one is available. A value of 8, or an unmet condition, leaves no
      // message and returns to the world.
      int i = Rng.nextInt() % 9;
      if ((DCFish.linkPanelEnabled) && (i == 0))
      {
        noticeMsg = Resources.getString(657);
      }
      else if ((DCFish.linkEnabled) && (DCFish.playerCafe.hasPack()) && (DCFish.messengerEnabled) && (i == 1))
      {
        if (DCFish.playerCafe.spareCount > 0)
          noticeMsg = Resources.getString(658);
        else
          noticeMsg = Resources.getString(659);
      }
      else if ((DCFish.hotCafeAvailable) && (i >= 2) && (i <= 4))
      {
        noticeMsg = DCFish.hotCafeCode;
        if (DCFish.hotCafeLabel != null)
        {
          this.commandLabel = DCFish.hotCafeLabel;
          this.commandType = 25;
        }
      }
      else if ((DCFish.linkEnabled) && (DCFish.playerCafe.hasPack()) && (i == 5))
      {
        noticeMsg = Resources.getString(663);
      }
      else if (i == 6)
      {
        noticeMsg = Resources.getString(662);
      }
      else if (i == 7)
      {
        noticeMsg = Resources.getString(661);
      }
    }

    if (noticeMsg != null)
    {
      // The name gets a leading space when present, so the formatted text reads correctly whether
      // or not a name is set.
      String playerName = DCFish.playerProfile.playerName;
      if ((DCFish.playerProfile.playerName != null) && (DCFish.playerProfile.playerName.length() > 0))
      {
        playerName = " " + playerName;
      }

      String outMsg = Resources.format(noticeMsg, new String[] { playerName });
      this.widgets[8] = createWidget(2, 1, -1);
      this.widgets[8].setText(0, 1, outMsg, null, 0);
      // Command 14 is handled in updateNormal: on menu 8 it returns to the world at spot 0.
      this.widgets[8].setSoftKey(14, 0);
      if (this.commandLabel != null)
      {
        // Command id 102 is relabelled for this notice. When chosen, updateNormal runs the
        // behavior picked by commandType.
        Resources.setCommandLabel(102, this.commandLabel);
        this.widgets[8].setSoftKey(102, 0);

        // "continue" moves to the right whatever the second command is, or the dialog has no way out
        this.widgets[8].setSoftKey(14, 1);

      }

      // Notice, quiz and player dialogs use half the screen height, and restoreWidgets reapplies
      // the same size.
      this.widgets[8].setSize(panelWidth, Resources.getScreenHeight() >> 1);
      // setState(8) first moves the camera to a player through moveToPlayer. The dialog opens only
      // when that move ends.
      this.nextMenu = 8;
    }
    else
    {
      returnToWorld(0, false);
    }
  }

  /**
   * Copies dialogs 8, 5, 0, 2 and 46 into the static holder so they survive buildMenus replacing
   * the widgets array. Slots left null in widgets stay null in the holder.
   */
  public final void saveWidgets()
  {
    savedWidgets = new Form[5];

    if (this.widgets[8] != null) {
      savedWidgets[0] = this.widgets[8];
    }

    if (this.widgets[5] != null) {
      savedWidgets[1] = this.widgets[5];
    }

    if (this.widgets[0] != null) {
      savedWidgets[2] = this.widgets[0];
    }

    if (this.widgets[2] != null) {
      savedWidgets[3] = this.widgets[2];
    }

    if (this.widgets[46] != null)
      savedWidgets[4] = this.widgets[46];
  }

  /**
   * Puts back the dialogs stored by saveWidgets and resizes them to the current panel sizes, then
   * empties the holder. It must follow a saveWidgets call, since it reads the holder without
   * checking it exists.
   */
  public final void restoreWidgets()
  {
    if (savedWidgets[0] != null)
    {
      this.widgets[8] = savedWidgets[0];
      this.widgets[8].setSize(panelWidth, Resources.getScreenHeight() >> 1);
    }

    if (savedWidgets[1] != null)
    {
      this.widgets[5] = savedWidgets[1];
      this.widgets[5].setSize(panelWidth, Resources.getScreenHeight() >> 1);
    }

    if (savedWidgets[2] != null)
    {
      this.widgets[0] = savedWidgets[2];
      this.widgets[0].setSize(panelWidth, Resources.getScreenHeight() >> 1);
    }

    if (savedWidgets[3] != null)
    {
      this.widgets[2] = savedWidgets[3];
      this.widgets[2].setSize(panelWidth, Resources.getScreenHeight() >> 1);
    }

    if (savedWidgets[4] != null)
    {
      this.widgets[46] = savedWidgets[4];
      this.widgets[46].setSize(panelWidth, panelHeight);
    }

    savedWidgets[0] = null;
    savedWidgets[1] = null;
    savedWidgets[2] = null;
    savedWidgets[3] = null;
    savedWidgets[4] = null;
  }

  /**
   * Rebuilds dialog forms. part -1 builds every group, and 1 to 7 build one group each. Because
   * the widgets array is replaced on every call, only forms built in this call, plus the ones
   * built here unconditionally, exist afterwards.
   */
  public final void buildMenus(int part)
  {
    this.widgets = new Form[107];

    if ((part == -1) || (part == 2))
      buildWardrobeLists();
    if ((part == -1) || (part == 4))
      buildProgressMenu();
    if ((part == -1) || (part == 1))
      buildFriendMenus();
    if ((part == -1) || (part == 3))
      buildCafeMenu();
    if ((part == -1) || (part == 6)) {
      buildInfoMenu();
    }
    if ((part == -1) || (part == 5))
      buildOptionsMenu();
    if ((part == -1) || (part == 7))
      buildHelpMenu();
    // Account dialogs are built only while the profile is not in auto mode.
    if ((!DCFish.playerProfile.isAutoMode()) && (this.widgets[35] == null)) {
      buildAccountMenus();
    }
    // Menu 45: command 2 sets the midlet's finished flag, and command 7 returns to main menu 74.
    this.widgets[45] = createMenu(407, 408, null, 2, 7);

    if (DCFish.linkEnabled)
    {
      this.widgets[20] = createMenu(541, 540, null, 1, 0);

      if ((!DCFish.playerCafe.hasPack()) || (DCFish.linkMode == 1))
      {
        // Dialogs 39 and 40 are the targets openSpot and the leaderboard path use when the cafe
        // has no pack. Their command 2 resets the link mode and raises action 6.
        this.widgets[39] = createMenu(545, 546, null, 2, 7);
        this.widgets[40] = createMenu(545, 547, null, 2, 7);
      }

    }

    this.widgets[67] = createMenu(648, -1, null, 1, 0);
    // Rows of main menu 74 are numbered in the order they are added, so rows for disabled features
    // leave no gaps. Each item id is either a menu id that case 74 queues directly or a code it
    // handles specially, such as 508, 507, 502 or 1001.
    int row = 0;
    if (DCFish.restrictedMode)
      this.widgets[74] = createWidget(0, 8, 666);
    else {
      this.widgets[74] = createWidget(0, 8, -1);
    }
    if (DCFish.restrictedMode) {
      this.widgets[74].setItem(row++, 0, Resources.getString(391), images[266], 72);
    }
    if (DCFish.restrictedMode)
    {
      this.widgets[74].setItem(row++, 0, Resources.getString(667), images[260], 508);
    }
    else
    {
      this.widgets[74].setItem(row++, 0, Resources.getString(504), images[260], 508);
    }

    this.widgets[74].setItem(row++, 0, Resources.getString(512), images[258], 1001);

    if (DCFish.linkPanelEnabled) {
      this.widgets[74].setItem(row++, 0, Resources.getString(390), images[266], 507);
    }
    if (DCFish.messengerEnabled) {
      this.widgets[74].setItem(row++, 0, Resources.getString(395), images[265], 502);
    }
    this.widgets[74].setItem(row++, 0, Resources.getString(405), images[256], 78);

    this.widgets[74].setItem(row++, 0, Resources.getString(562), images[263], 75);

    this.widgets[74].setItem(row, 0, Resources.getString(509), images[259], 17);

    // The height leaves room above the list for the background image, which paintMid draws at the
    // top and places menu 74 20 pixels below.
    this.widgets[74].setSize(panelWidth - 30, Resources.getScreenHeight() - DCFish.backgroundImage.getHeight() - 10 - 20 - Resources.getSoftKeyHeight());
    this.widgets[74].setSoftKey(0, 0);
    // Command 6 on the right opens exit confirmation 45.
    this.widgets[74].setSoftKey(6, 1);

    if (DCFish.linkEnabled)
      this.widgets[41] = createMenu(596, 597, null, 12, 13);
    else {
      this.widgets[41] = createMenu(596, 598, null, 12, 13);
    }
    this.widgets[42] = createMenu(599, 600, null, 12, 0);
    this.widgets[43] = createMenu(601, 602, null, 1, 0);

    // Code entry menus 76 and 77 exist only with linking, and only when requested through
    // showExtra or on a full build.
    if ((DCFish.linkEnabled) && ((showExtra) || (part == -1)))
    {
      this.widgets[76] = createMenu(588, 589, null, 2, 7);

      this.widgets[77] = createWidget(0, 2, 591);
      // Row 1 submits with id 504. Case 77 raises action 6 only when the text in row 0 is not
      // empty.
      this.widgets[77].setInput(0, 0, "", Resources.getString(637), null, 20, 0);
      this.widgets[77].setText(1, 0, Resources.getString(636), null, 504);

      this.widgets[77].setSoftKey(1, 0);
      this.widgets[77].setSoftKey(5, 1);
      this.widgets[77].setSize(panelWidth, panelHeight);
    }

    if (DCFish.linkEnabled)
    {
      this.widgets[19] = createMenu(587, 534, null, 2, 7);

      this.widgets[100] = createMenu(697, 698, null, 1, 0);
      this.widgets[101] = createMenu(587, 700, null, 1, 5);

      this.widgets[102] = createMenu(669, 702, null, 2, 7);
      this.widgets[103] = createMenu(669, 418, null, 1, 0);
    }

    // Interrupt dialog 99, opened by queueMenu. Its command 15 restores savedMenu, and it has no
    // right command.
    this.widgets[99] = new Form();
    this.widgets[99].init(1, 1, 3);
    this.widgets[99].setText(0, 1, Resources.getString(415), null, 0);

    this.widgets[99].setSize(panelWidth, panelHeight);
    this.widgets[99].setSoftKey(15, 0);
    this.widgets[99].setSoftKey(-1, 1);
    this.widgets[99].setFont(smallFont);

    if (DCFish.restrictedMode)
    {
      String url;
      // Left command 20 opens the URL from property 10, so it is offered only when that property
      // exists and is not "nolink".
      if (((url = Resources.getProperty(10)) != null) && (!url.equals("nolink")))
        this.widgets[72] = createMenu(391, 392, null, 20, 5);
      else {
        this.widgets[72] = createMenu(391, 404, null, 0, 5);
      }
    }

    // The status menu is rebuilt separately before menus 82 and 93 are shown, so only a full build
    // includes it here.
    if (part == -1)
      buildStatusMenu();
  }

  /**
   * Builds the account setup dialogs, starting from menu 35. Choices in menu 16 write straight to
   * the profile, and menus 90 and 83 collect a name and login fields for the action handler.
   */
  private void buildAccountMenus()
  {
    this.widgets[35] = createMenu(543, 544, null, 1, 5);

    this.widgets[16] = createWidget(0, 3, 496);
    // Changing this choice reports id 501, which case 16 stores in playerProfile.mode. Row 1
    // reports 500 and stores spriteVariant.
    this.widgets[16].setChoice(0, Resources.getString(500), null, new String[] { Resources.getString(501), Resources.getString(502) }, null, 501);

    String[] variantNames = { Resources.getString(498), Resources.getString(499) };

    // Subtraction binds tighter than the shift, so this is half of what remains above the soft
    // keys. For example, (320 - 40) >> 1 gives 140.
    int h = Resources.getScreenHeight() - Resources.getSoftKeyHeight() >> 1;
    this.widgets[16].setChoice(1, Resources.getString(497), null, variantNames, null, 500);
    this.widgets[16].setSize(panelWidth, h);
    this.widgets[16].setSoftKey(4, 0);
    // Command 10 leaves the command switch with a plain break. The code after the switch then
    // finishes setup for menu 16.
    this.widgets[16].setSoftKey(10, 1);

    if (DCFish.linkEnabled)
    {
      this.widgets[90] = createWidget(0, 1, 610);
      // Name entry 90 is confirmed in onKey by fire or command 1. Names shorter than 3 characters
      // are ignored.
      this.widgets[90].setInput(0, 0, null, Resources.getString(590), null, 12, 0);
      this.widgets[90].setSize(panelWidth, panelHeight);
      this.widgets[90].setSoftKey(3, 0);
      this.widgets[90].setSoftKey(5, 1);

      this.widgets[80] = createWidget(0, 2, 596);
      this.widgets[80].setText(0, 0, Resources.getString(603), null, 16);
      this.widgets[80].setText(1, 0, Resources.getString(604), null, 83);

      this.widgets[80].setSize(panelWidth, panelHeight);
      this.widgets[80].setSoftKey(0, 0);
      this.widgets[80].setSoftKey(5, 1);

      this.widgets[83] = new Form();
      this.widgets[83].init(0, 3, 0);
      this.widgets[83].setTitle(Resources.getString(628), null, 1);

      this.widgets[83].setInput(0, 0, "", Resources.getString(590), null, 12, 0);
      this.widgets[83].setInput(1, 3, "", Resources.getString(629), null, 4, 0);
      // Row 2 submits id 509. Case 83 copies both inputs into pendingArgs and raises action 7.
      this.widgets[83].setText(2, 0, Resources.getString(628), null, 509);

      this.widgets[83].setSoftKey(0, 0);
      this.widgets[83].setSoftKey(5, 1);
      this.widgets[83].setSize(panelWidth, Resources.getScreenHeight() - (Resources.getSoftKeyHeight() + 10) * 2);
      this.widgets[83].pack();
    }
  }

  /**
   * Builds help menu 17 from a formatted text, a cached icon and a second text, in a three-row
   * form.
   */
  private void buildHelpMenu()
  {
    Form helpMenu = new Form();
    helpMenu.init(1, 3, 1);
    helpMenu.setTitle(Resources.getString(509), null, 1);
    String helpText;
    if (DCFish.restrictedMode)
    {
      // The argument starts with a backslash followed by n as two characters, not a newline
      // character; Form receives it as written.
      helpText = Resources.format(Resources.getString(510), new String[] { "\\n" + Resources.getString(756) });
    }
    else {
      helpText = Resources.format(Resources.getString(510), new String[] { "" });
    }
    helpMenu.setText(0, 1, helpText, null, 0);

    // The icon is loaded once into a static field. releaseImages clears it, so the next build
    // reloads it.
    if (iconImage == null)
      iconImage = Resources.getImage(65664);
    helpMenu.setText(1, 1, null, new Image[] { iconImage }, 0);

    helpMenu.setText(2, 1, Resources.getString(511), null, 0);

    helpMenu.setFont(smallFont);
    helpMenu.setSoftKey(5, 1);
    helpMenu.setSize(panelWidth, panelHeight);
    this.widgets[17] = helpMenu;
  }

  /**
   * Builds options menu 78, its confirmation 36 and, when more than one language exists, language
   * list 79. Case 78 handles its selections: 102 sets both volumes from the slider, 79 and 36 open
   * those menus, and anything else applies the settings.
   */
  private void buildOptionsMenu()
  {
    Form form = createWidget(0, 20, 405);
    addVolumeSlider(form);
    if (Resources.getLanguages().length > 1)
      form.setItem(7, 0, Resources.getString(409), images[262], 79);
    form.setItem(8, 0, Resources.getString(542), images[268], 36);
    if (DCFish.linkEnabled)
      this.widgets[36] = createMenu(580, 581, null, 2, 7);
    else {
      this.widgets[36] = createMenu(580, 582, null, 2, 7);
    }

    Rng.applySettings();

    form.setSize(panelWidth, panelHeight);
    form.setSoftKey(0, 0);
    form.setSoftKey(5, 1);

    this.widgets[78] = form;

    if (Resources.getLanguages().length > 1)
    {
      String[][] langPacks = Resources.getLanguages();

      this.widgets[79] = createWidget(0, langPacks.length, 409);
      this.widgets[79].setSoftKey(0, 0);
      this.widgets[79].setSoftKey(5, 1);

      // Rows follow the order of getLanguages, which lets case 79 use the selected row index as
      // the language number. Every row reports the same id 101.
      for (int i = 0; i < langPacks.length; i++)
        this.widgets[79].setText(i, 0, langPacks[i][0], null, 101);
      this.widgets[79].setSize(panelWidth, panelHeight);
    }
  }

  /**
   * Builds info menu 75. Rows 0 to 4 open detail menus 25 to 29 through addStatRow, and rows 5, 7
   * and 8 open 22, 23 and 24. Back from any of them returns to 75.
   */
  private void buildInfoMenu()
  {
    this.widgets[75] = createWidget(0, 10, 562);

    addStatRow(0, 10, 9);

    addStatRow(1, 12, 11);

    addStatRow(2, 14, 13);

    addStatRow(3, 16, 15);

    addStatRow(4, 18, 17);

    this.widgets[75].setItem(5, 0, Resources.getString(563), images[263], 22);
    if (DCFish.linkEnabled) {
      this.widgets[22] = createMenu(563, 564, null, 0, 5);
    }
    else {
      this.widgets[22] = createMenu(563, 565, null, 0, 5);
    }

    if ((DCFish.messengerEnabled) && (DCFish.linkEnabled))
    {
      this.widgets[75].setItem(7, 0, Resources.getString(566), images[263], 23);
      this.widgets[23] = createMenu(566, 567, null, 0, 5);
    }

    if (DCFish.linkEnabled)
    {
      this.widgets[75].setItem(8, 0, Resources.getString(568), images[263], 24);
      this.widgets[24] = createMenu(568, 569, null, 0, 5);
    }

    this.widgets[75].setSize(panelWidth, panelHeight);
    this.widgets[75].setSoftKey(0, 0);
    this.widgets[75].setSoftKey(5, 1);
  }

  /**
   * Builds the dialogs of the player quiz. 0 starts a quiz with the chosen player, 5 asks about
   * the other player and 6 about the user, 3 and 4 follow an answer, 2 shows the result, and 10
   * and 9 edit the label.
   */
  private void buildFriendMenus()
  {
    this.widgets[21] = createMenu(505, 548, null, 12, 5);
    this.widgets[0] = createMenu(505, -1, null, 2, 7);

    this.widgets[0].setSize(panelWidth, Resources.getScreenHeight() >> 1);

    this.widgets[1] = createWidget(2, 1, 550);
    // String concatenation turns a null name into "null" rather than failing.
    this.widgets[1].setText(0, 1, Resources.format(Resources.getString(551), new String[] { "" + DCFish.playerProfile.playerName, "" + DCFish.playerProfile.getLabel() }), null, 0);

    // Command 1 on menu 1 enters player browsing mode 1002.
    this.widgets[1].setSoftKey(1, 0);

    this.widgets[1].setSize(panelWidth, Resources.getScreenHeight() >> 1);

    this.widgets[5] = createMenu(552, -1, null, 2, 7);
    this.widgets[5].setSize(panelWidth, Resources.getScreenHeight() >> 1);

    this.widgets[6] = createMenu(554, -1, null, 2, 7);
    this.widgets[6].setSize(panelWidth, Resources.getScreenHeight() >> 1);

    // Menus 3 and 4 follow a quiz answer: command 12 continues with the next question and 28 ends
    // the quiz early.
    this.widgets[3] = createMenu(555, 556, null, 12, 28);
    this.widgets[3].setSize(panelWidth, Resources.getScreenHeight() >> 1);

    this.widgets[4] = createMenu(557, 558, null, 12, 28);
    this.widgets[4].setSize(panelWidth, Resources.getScreenHeight() >> 1);

    this.widgets[2] = createMenu(561, -1, null, 1, 0);
    this.widgets[2].setSize(panelWidth, Resources.getScreenHeight() >> 1);

    this.widgets[10] = createWidget(0, 2, 514);
    // Fire or command 1 on menu 10 is caught in onKey and calls applyLabel, bypassing the form.
    this.widgets[10].setInput(0, 1, DCFish.playerProfile.getLabel(), Resources.getString(526), null, 255, 1);

    this.widgets[10].setSize(panelWidth, Resources.getScreenHeight() >> 1);
    this.widgets[10].setSoftKey(1, 0);

    this.widgets[9] = createMenu(525, 528, null, 1, 0);
  }

  /**
   * Builds cafe hub 70 and its sub-dialogs. Which rows exist depends on linking, messaging and the
   * link mode. Each row's id is either a menu to open or a code handled in case 70, and row 3,
   * which opens card 71, is always added.
   */
  private void buildCafeMenu()
  {
    this.widgets[44] = createMenu(507, 549, null, 12, 5);

    this.widgets[70] = createWidget(0, 8, 572);
    if (DCFish.linkEnabled)
    {
      if ((DCFish.messengerEnabled) && (DCFish.linkMode != 1) && (DCFish.playerCafe.hasPack()))
      {
        this.widgets[70].setText(0, 0, Resources.getString(515), null, 502);
      }

      if (DCFish.linkMode == 1)
      {
        // True unless baseUrl is an empty string: a null URL also shows the row.
        if (((ServerRequest.baseUrl != null) && (ServerRequest.baseUrl.length() > 0)) || (ServerRequest.baseUrl == null))
        {
          this.widgets[70].setText(1, 0, Resources.getString(653), null, 40);
        }
      } else {
        this.widgets[70].setText(1, 0, Resources.getString(519), null, 10);

        this.widgets[70].setText(2, 0, Resources.getString(668), null, 513);

        // Dialogs 98, 94, 95, 97, 93 and 96 share a title. 97 leads to 93 and 96, 93 submits its
        // input with 510 as action 11, and 96 submits with 514 as action 14.
        this.widgets[98] = createMenu(669, 684, null, 2, 7);

        this.widgets[94] = createMenu(669, 678, null, 1, 0);
        this.widgets[95] = createMenu(669, 679, null, 1, 0);

        this.widgets[97] = new Form();
        this.widgets[97].init(0, 2, 0);
        this.widgets[97].setTitle(Resources.getString(669), null, 1);
        this.widgets[97].setText(0, 0, Resources.getString(680), null, 93);
        this.widgets[97].setText(1, 0, Resources.getString(681), null, 96);
        this.widgets[97].setSoftKey(0, 0);
        this.widgets[97].setSoftKey(5, 1);
        this.widgets[97].setSize(panelWidth, panelHeight);

        this.widgets[93] = new Form();
        this.widgets[93].init(0, 3, 0);
        this.widgets[93].setTitle(Resources.getString(669), null, 1);
        this.widgets[93].setInput(0, 2, Resources.getProperty(8), Resources.getString(627), null, 12, 0);
        this.widgets[93].setText(1, 0, Resources.getString(626), null, 510);

        this.widgets[93].setSoftKey(0, 0);
        this.widgets[93].setSoftKey(5, 1);
        this.widgets[93].setSize(panelWidth, panelHeight);

        this.widgets[96] = new Form();
        this.widgets[96].init(0, 3, 0);
        this.widgets[96].setTitle(Resources.getString(669), null, 1);

        this.widgets[96].setInput(0, 3, "", Resources.getString(629), null, 4, 0);
        this.widgets[96].setText(1, 0, Resources.getString(626), null, 514);

        this.widgets[96].setSoftKey(0, 0);
        this.widgets[96].setSoftKey(5, 1);
        this.widgets[96].setSize(panelWidth, panelHeight);

        this.widgets[70].setText(4, 0, Resources.getString(517), null, 504);

        this.widgets[70].setText(5, 0, Resources.getString(516), null, 68);
        // Menu 68: row 1 with id 503 raises action 8 with the text from row 0.
        this.widgets[68] = createWidget(0, 2, 516);

        this.widgets[68].setInput(0, 1, "", Resources.getString(521), null, 24, 0);

        this.widgets[68].setSoftKey(1, 0);
        this.widgets[68].setSoftKey(5, 1);
        this.widgets[68].setText(1, 0, Resources.getString(516), null, 503);

        this.widgets[68].setSize(panelWidth, panelHeight);
        this.widgets[37] = createMenu(523, 524, null, 2, 7);

        // The join list is built from cafeNames as they are now. Case 70 rebuilds it before
        // showing menu 69.
        buildJoinMenus();
      }
    }
    this.widgets[70].setText(3, 0, Resources.getString(518), null, 71);

    buildCafeCard();
    if (DCFish.linkPanelEnabled)
    {
      this.widgets[70].setText(6, 0, Resources.getString(390), null, 507);
    }

    this.widgets[70].setSoftKey(0, 0);
    this.widgets[70].setSoftKey(5, 1);
    this.widgets[70].setSize(panelWidth, panelHeight);
  }

  /**
   * Adds info row `row` and builds its detail menu 25 + row. For example, row 2 creates
   * widgets[27] titled by string 14 with text from string 13. Row 4 text gets extra strings
   * appended when linking or messaging is on.
   */
  private void addStatRow(int row, int labelId, int valueId)
  {
    String text = Resources.getString(valueId);

    if (row == 4)
    {
      if (DCFish.linkEnabled)
        text = text + Resources.getString(571);
      if ((DCFish.linkEnabled) && (DCFish.messengerEnabled))
        text = text + Resources.getString(570);
    }
    this.widgets[75].setItem(row, 0, Resources.getString(labelId), images[263], 25 + row);

    this.widgets[(25 + row)] = createMenu(labelId, -1, null, 0, 5);
    this.widgets[(25 + row)].setText(0, 1, text, null, 0);
    this.widgets[(25 + row)].setSize(panelWidth, panelHeight);
  }

  /**
   * Static, so other screens can add the same volume slider. It uses row 4, and changes report id
   * 102.
   */
  public static void addVolumeSlider(Form fm)
  {
    fm.setSlider(4, Resources.getString(387), images[264], Resources.getVolume(), 5, 102);
  }

  /**
   * Builds a one-row text dialog. textIdx -1 leaves the body empty for callers to fill, args fill
   * the placeholders, and a command of 0 leaves that soft key unset.
   */
  public static Form createMenu(int headerIdx, int textIdx, String[] args, int leftCmd, int rightCmd)
  {
    Form fm = createWidget(1, 1, headerIdx);

    if (textIdx != -1)
    {
      String text = Resources.getString(textIdx);
      if (args != null)
      {
        text = Resources.format(text, args);
      }
      fm.setText(0, 1, text, null, 0);
    }

    fm.setSize(panelWidth, panelHeight);
    fm.setFont(smallFont);

    if (rightCmd != 0)
      fm.setSoftKey(rightCmd, 1);
    if (leftCmd != 0)
      fm.setSoftKey(leftCmd, 0);
    return fm;
  }

  /**
   * Builds progress menu 85 and the trophy menus. Menu 47 shows the user's trophies, and with
   * linking, menu 86 lists players whose trophies are at 47 + i. Back handling treats 47 to 63 as
   * trophy menus.
   */
  public final void buildProgressMenu()
  {
    this.widgets[85] = createWidget(0, 5, 592);

    this.widgets[85].setText(0, 0, Resources.getString(654), null, 516);
    this.widgets[47] = buildTrophyMenu(0);

    if (DCFish.linkEnabled)
    {
      this.widgets[85].setText(1, 0, Resources.getString(594), null, 86);

      // One row per player plus two. Player 0 is always row 0 here; other players get a row only
      // with a pack and at least one trophy.
      this.widgets[86] = createWidget(0, 2 + DCFish.playerCafe.playerCount, 0);

      this.widgets[86].setTitle(Resources.getString(631), null, 1);

      this.widgets[86].setText(0, 0, Resources.getString(635), null, 47);

      if (DCFish.playerCafe.hasPack()) {
        for (int i = 1; i < DCFish.playerCafe.playerCount; i++)
        {
          if (DCFish.playerCafe.getPlayer(i).getTotalCount() > 0)
          {
            this.widgets[86].setText(i, 0, DCFish.playerCafe.getPlayer(i).playerName, null, 47 + i);

            this.widgets[(47 + i)] = buildTrophyMenu(i);
          }
        }
      }

      this.widgets[86].setSoftKey(0, 0);
      this.widgets[86].setSoftKey(5, 1);
      this.widgets[86].setSize(panelWidth, panelHeight);
    }
    else
    {
      this.widgets[85].setText(1, 0, Resources.getString(635), null, 47);
    }

    if ((DCFish.linkEnabled) && (DCFish.linkMode != 1))
    {
      // Row 2 reports 511, which calls openLeaderboards.
      this.widgets[85].setText(2, 0, Resources.getString(630), null, 511);
    }

    this.widgets[85].setSoftKey(0, 0);
    this.widgets[85].setSoftKey(5, 1);
    this.widgets[85].setSize(panelWidth, panelHeight);
  }

  /**
   * Builds one player's trophy list in two passes over trophyTable. The first pass counts two
   * rows, an icon and a text, per trophy the player holds, on top of a base of 2. The second pass
   * fills the rows. For example, three held trophies give rowCount 8 and a 9-row form.
   */
  private static Form buildTrophyMenu(int player)
  {
    Form trophyMenu = new Form();
    int rowCount = 2;

    if (DCFish.trophyTable != null)
    {
      Enumeration keys = DCFish.trophyTable.keys();

      while (keys.hasMoreElements())
      {
        Integer key = (Integer)keys.nextElement();

        Vector trophy;
        // Each trophy entry is a Vector with the label at 0 and an Integer icon index at 1. Only
        // trophies with a positive count for this player are counted.
        if (((trophy = (Vector)DCFish.trophyTable.get(key)) != null) && (DCFish.playerCafe.getPlayer(player).getCount(key) > 0))
        {
          rowCount++;
          rowCount++;
        }

      }

    }

    trophyMenu.init(2, rowCount + 1, 0);

    if (player == 0)
    {
      trophyMenu.setTitle(Resources.getString(635), null, 1);
      // rowCount still 2 means no trophies were counted, so player 0 sees a placeholder text
      // instead of an empty list.
      if (rowCount == 2)
        trophyMenu.setText(0, 1, Resources.getString(701), null, 0);
    }
    else
    {
      trophyMenu.setTitle(DCFish.playerCafe.getName(player), null, 1);
    }

    if ((DCFish.trophyTable != null) && (rowCount > 2))
    {
      Enumeration keys = DCFish.trophyTable.keys();
      int index = 0;

      while (keys.hasMoreElements())
      {
        Integer key = (Integer)keys.nextElement();

        Vector trophy;
        if ((trophy = (Vector)DCFish.trophyTable.get(key)) != null)
        {
          String label = (String)trophy.elementAt(0);
          int iconIndex = ((Integer)trophy.elementAt(1)).intValue();
          int count;
          if ((count = DCFish.playerCafe.getPlayer(player).getCount(key)) > 0)
          {
            // A missing icon adds no row, so the row count from the first pass can exceed the rows
            // filled.
            if (DCFish.trophyIcons[iconIndex] != null)
            {
              trophyMenu.setItem(index++, 1, "", DCFish.trophyIcons[iconIndex], 0);
            }

            String countText = Resources.format(Resources.getString(575), new String[] { label, "" + count });

            trophyMenu.setText(index++, 1, countText, null, 0);
          }
        }
      }
    }

    trophyMenu.setSize(panelWidth, panelHeight);
    trophyMenu.setSoftKey(5, 1);

    return trophyMenu;
  }

  /**
   * Builds cafe card 71: a title, a strip of five stage icons, a progress bar while the stage is
   * below 5, and texts. In link mode 1 the title is fixed and the texts and left command are left
   * out.
   */
  private void buildCafeCard()
  {
    this.widgets[71] = new Form();
    this.widgets[71].init(1, 7, 1);

    if (DCFish.linkMode != 1)
      this.widgets[71].setTitle(DCFish.playerCafe.packName, null, 1);
    else {
      this.widgets[71].setTitle(Resources.getString(644), null, 1);
    }

    // Room for five icons with a 2-pixel gap each, plus 3 pixels of height.
    Image starImage = Image.createImage((DCFish.levelIcon.getWidth() + 2) * 5, DCFish.levelIcon.getHeight() + 3);

    int starCount = DCFish.playerCafe.stage;
    Graphics g = starImage.getGraphics();
    g.setColor(11712334);
    g.fillRect(0, 0, starImage.getWidth(), starImage.getHeight());
    // Starting at the anchor puts the first icon's left edge at x 0.
    int x = DCFish.levelIcon.getAnchorX();
    for (int i = 0; i < 5; i++)
    {
      if (i < starCount)
        DCFish.levelIcon.draw(g, x, 0);
      else
        DCFish.emptyLevelIcon.draw(g, x, 0);
      x += DCFish.levelIcon.getWidth() + 2;
    }
    this.widgets[71].setText(2, 1, null, new Image[] { starImage }, 0);

    if (starCount < 5)
    {
      this.widgets[71].setText(3, 1, Resources.getString(641), null, 0);

      Image prog = Image.createImage(DCFish.barFrame.getWidth() + 2, DCFish.barFrame.getHeight() + 3);

      // remaining = total - progress, so the filled width is barWidth * (full - remaining) / full.
      // For example, barWidth 100, stage 1 and 14250 remaining give 100 * 14250 / 28500 = 50
      // pixels.
      int remaining = DCFish.playerCafe.getTotal();

      remaining -= DCFish.playerCafe.progress;
      int progW;
      if ((DCFish.linkMode != 1) && (DCFish.playerCafe.hasPack()))
        progW = DCFish.barWidth * (upgradeCosts[starCount] - remaining) / upgradeCosts[starCount];
      else {
        progW = DCFish.barWidth * (upgradeTimes[starCount] - remaining) / upgradeTimes[starCount];
      }
      g = prog.getGraphics();
      g.setColor(11712334);
      g.fillRect(0, 0, prog.getWidth(), prog.getHeight());

      DCFish.barFrame.draw(g, DCFish.barFrame.getAnchorX(), 0);
      // The clip lets only the first progW pixels of the full fill image show.
      g.setClip(0, 0, progW, DCFish.barFrame.getHeight());
      DCFish.barFill.draw(g, DCFish.barFrame.getAnchorX(), 0);

      this.widgets[71].setText(4, 1, null, new Image[] { prog }, 0);
    }

    if (DCFish.linkMode != 1)
    {
      this.widgets[71].setText(5, 1, Resources.format(Resources.getString(640), new String[] { DCFish.playerCafe.title }), null, 0);

      this.widgets[71].setText(6, 1, Resources.getString(757), null, 0);

      // Command 29 raises action 5.
      this.widgets[71].setSoftKey(29, 0);
    }

    this.widgets[71].setSoftKey(5, 1);
    this.widgets[71].setSize(panelWidth, panelHeight);
  }

  /**
   * Builds join list 69 with one row per known cafe plus two fixed rows, and code entry 89. A cafe
   * with the same name as the player's own pack gets no text, leaving its row empty.
   */
  private void buildJoinMenus()
  {
    int rows = 2;
    if (this.cafeNames != null) {
      rows = 2 + this.cafeNames.length;
    }
    this.widgets[69] = createWidget(0, rows, 527);

    if (this.cafeNames != null)
    {
      for (int i = 0; i < this.cafeNames.length; i++)
      {
        if (!this.cafeNames[i].equals(DCFish.playerCafe.packName))
        {
          this.widgets[69].setText(i, 0, this.cafeNames[i], null, i);
        }
      }
    }

    // The last two rows report 89, which opens code entry, and 505, which raises action 10. Case
    // 69 checks these before treating the id as a passcode index.
    this.widgets[69].setText(rows - 2, 0, Resources.getString(532), null, 89);
    this.widgets[69].setText(rows - 1, 0, Resources.getString(639), null, 505);

    this.widgets[69].setSoftKey(0, 0);
    this.widgets[69].setSoftKey(5, 1);
    this.widgets[69].setSize(panelWidth, panelHeight);

    this.widgets[89] = createWidget(0, 2, -1);
    this.widgets[89].setTitle(Resources.getString(636), null, 1);
    this.widgets[89].setInput(0, 0, "", Resources.getString(637), null, 24, 0);

    this.widgets[89].setText(1, 0, Resources.getString(636), null, 504);

    this.widgets[89].setSoftKey(0, 0);
    this.widgets[89].setSoftKey(5, 1);
    this.widgets[89].setSize(panelWidth, panelHeight);
  }

  /**
   * Builds the five item list menus 11 to 15, one per slot type. The counter for each type is
   * increased before use, so items start at row 1. Items past getPreviousIndex get icon 241 and
   * item state 1, flagged items get 242, and the equipped item gets 240.
   */
  private void buildWardrobeLists()
  {
    if (this.selectedItemIndex == null) {
      this.selectedItemIndex = new int[5];
    }
    int[] rowCounts = new int[5];
    for (int i = 11; i < 16; i++)
    {
      this.widgets[i] = createWidget(0, 15, 0);

      this.widgets[i].setFont(smallFont);
      this.widgets[i].setTitle(GameState.getItemName(i - 11), null, 1);
    }

    for (int i = 0; i < GameState.getNodeCount(); i++)
    {
      String name;
      if ((name = DCFish.playerProfile.getDescription(i)).length() > 0)
      {
        int kind = DCFish.playerProfile.getSlotType(i);
        rowCounts[kind] += 1;

        // Choosing one of these items opens dialog 104 instead of equipping it; case 104's back
        // command returns to the list through jumpTarget.
        if (i > DCFish.playerProfile.getPreviousIndex())
        {
          this.widgets[(11 + kind)].setItem(rowCounts[kind], 0, name, images[241], i);

          this.widgets[(11 + kind)].setItemState(rowCounts[kind], 1);
        }
        else {
          if (GameState.isFlagSet(i))
          {
            this.widgets[(11 + kind)].setItem(rowCounts[kind], 0, name, images[242], i);

          }
          else
          {
            // Remembers the row of the equipped item so the mark can be moved when another item is
            // chosen.
            boolean isDefault = DCFish.playerProfile.getSlot(kind) == i;
            if (isDefault)
              this.selectedItemIndex[kind] = rowCounts[kind];
            this.widgets[(11 + kind)].setItem(rowCounts[kind], 0, name, isDefault ? images[240] : null, i);
          }
        }
      }
    }

    for (int i = 11; i < 16; i++)
    {
      int h = Resources.getScreenHeight() - Resources.getSoftKeyHeight() >> 1;
      this.widgets[i].setSize(panelWidth, h);
      this.widgets[i].setSoftKey(0, 0);
      this.widgets[i].setSoftKey(10, 1);
    }

    // Dialog 104's back command returns to jumpTarget.
    this.widgets[104] = createMenu(655, 656, null, 0, 5);
  }

  /**
   * Creates an empty form with `rows` rows. A titleIdx of -1 leaves it without a title.
   */
  public static Form createWidget(int layout, int rows, int titleIdx)
  {
    Form fm = new Form();

    fm.init(layout, rows, 0);

    if (titleIdx != -1)
      fm.setTitle(Resources.getString(titleIdx), null, 1);
    return fm;
  }

  /**
   * Steps 0 to 2 set up, steps 3 to 274 handle image slots 0 to 271 (step - 3), and step 275
   * builds the menus. That gives 3 + 272 + 1 = 276.
   */
  public static int loadStepCount()
  {
    return 276;
  }

  /**
   * Runs one loading step and returns the number of the next step to run. The caller repeats until
   * loadStepCount is reached. Menus and bars exist only after the final step, so nothing else may
   * run before it.
   */
  public final int loadStep(int step)
  {
    load:
    {
      if (step == 0)
      {
        // The table is kept across repeated loads, so slots already filled are reused rather than
        // reloaded.
        if (images == null) {
          images = new Item[272];
        }
        DCFish.playerProfile.sprites = images;

        // The stream holds 271 ints for slots 1 to 271. If reading fails, the remaining ids stay 0
        // and those slots are skipped later.
        DataInputStream dis = Resources.openStream(393216);
        try
        {
          this.resourceIds = new int[272];
          this.imageLoadState = new byte[272];

          for (int i = 1; i < 272; i++)
          {
            this.resourceIds[i] = dis.readInt();
          }

          dis.close();
        }
        catch (IOException ex)
        {
        }

        for (int i = 0; i < images.length; i++)
        {
          if (this.imageLoadState[i] != 3)
            continue;
          images[i] = null;
          this.imageLoadState[i] = 0;
        }

        // Marking needs imageLoadState, so it must follow the allocation above.
        loadResources();
      }
      else if (step == 1)
      {
        if (tileImage == null) {
          tileImage = Item.loadImage(262144, 0, 1);
        }
        if (overlayImage == null)
          overlayImage = Item.loadImage(262146, 0, 1);
      }
      else if (step == 2)
      {
        DCFish.playerCafe.setup(images, tileImage);

        this.tileFlags = DCFish.playerCafe.flags;

        int[][] objects = DCFish.playerCafe.objects;

        // 110 object slots; type 0 marks an empty slot. The sprite type of each placed object is
        // queued for loading, so paintWorld finds it.
        for (int i = 0; i < 110; i++)
        {
          if (objects[i][0] == 0) {
            continue;
          }
          markLoad(GameLevel.getSpriteType(objects[i][0]));
        }
      }
      else
      {
        if (step < loadStepCount() - 1)
        {
          // A slot without a resource is nulled and the loop moves on to the next slot within the
          // same call. For example, if slots 5 and 6 are empty, the call for step 8 goes on to
          // load slot 7 and returns 11. Reaching the final step returns 275, so the next call
          // builds the menus.
          int index = step - 3;

          // each call loads one image; entries without a resource are skipped
          do
          {
            if ((this.resourceIds[index] != -1) && (this.resourceIds[index] != 0))
            {
              if (this.resourceIds[index] == -1)
              {
                images[index] = null;
                break load;
              }

              // Slots in this list are built from one image repeated as three frames, with only
              // 261 passing true. All other slots load their Item directly, with true passed for
              // the slots listed in `loop` below.
              if ((index != 240) && (index != 259) && (index != 258) && (index != 267) && (index != 257) && (index != 266) && (index != 263) && (index != 262) && (index != 264) && (index != 260) && (index != 256) && (index != 255) && (index != 261) && (index != 268) && (index != 269) && (index != 265) && (index != 240) && (index != 241) && (index != 242))
              {
                // Slots that were never requested are not loaded, but they still use up this step.
                if ((this.imageLoadState[index] != 1) && (this.imageLoadState[index] != 4))
                  break load;

                boolean loop = (index == 254) || (index == 253) || (index == 251) || (index == 252) || (index == 250) || (index == 249) || (index == 243) || (index == 244) || (index == 245);

                if (images[index] == null)
                {
                  images[index] = new Item(Item.load(this.resourceIds[index]), loop);
                }

                // Promotes the load state so releaseImages can tell normal slots (2) from lazy
                // ones (5).
                if (this.imageLoadState[index] == 1)
                {
                  this.imageLoadState[index] = 2;
                  break load;
                }
                this.imageLoadState[index] = 5;
                break load;
              }

              if ((this.imageLoadState[index] != 1) && (this.imageLoadState[index] != 4))
                break load;

              if (images[index] == null) {
                short[] image = Item.load(this.resourceIds[index]);
                images[index] = new Item(new short[][] { image, image, image }, index == 261);
              }
              if (this.imageLoadState[index] == 1)
              {
                this.imageLoadState[index] = 2;
                break load;
              }
              this.imageLoadState[index] = 5;
              break load;
            }

            step++;
            images[index] = null;
            index = step - 3;
          } while (step != loadStepCount() - 1);

          return step;
        }

        // Final step: sizes that depend on the avatar height, then all menus and the bottom bars.
        listHeight = DCFish.playerProfile.getHeight() + 20;
        barOffset = (DCFish.playerProfile.getHeight() >> 1) + 5;

        buildMenus(-1);
        buildListMenus();

        // If no menu was queued, a profile not in auto mode goes to main menu 74 and must still
        // finish setup. Otherwise the notice state 1000 follows.
        if (this.nextMenu == -1)
        {
          if (!DCFish.playerProfile.isAutoMode())
          {
            canContinue = false;
            this.nextMenu = 74;
          }
          else
          {
            canContinue = true;
            this.nextMenu = 1000;
          }
        }

        // A paused cafe starts with an intro camera path. With linking and auto mode it uses 1005,
        // otherwise 1003.
        if (DCFish.playerCafe.paused)
        {
          if ((DCFish.linkEnabled) && (DCFish.playerProfile.isAutoMode()))
            this.nextMenu = 1005;
          else {
            this.nextMenu = 1003;
          }

          this.overlayTimer = 0;
        }
        else
        {
          // Progress 1024 means no path is running, so the camera stays on spot 0.
          this.moveProgress = 1024;

          this.selectedIndex = 0;
          this.listMenus[this.selectedIndex].resetSelection();

          this.cameraX = Rng.toFixed(DCFish.playerCafe.getSlotX(0));
          this.cameraY = Rng.toFixed(DCFish.playerCafe.getSlotY(0));

          if (DCFish.playerCafe.hasPack())
          {
            // With a pack, the overlay title shows for 10 seconds of world view.
            buildOverlay();
            this.overlayActive = true;
            this.overlayTimer = 10000;
          }
        }
      }
    }

    return step + 1;
  }

  /**
   * Builds the full-screen overlay form whose title shows the pack name and stage. paint draws it
   * over the world header while hasOverlay is true.
   */
  public final void buildOverlay()
  {
    if (DCFish.playerCafe.hasPack())
    {
      this.overlayMenu = null;

      this.overlayMenu = new Form();
      this.overlayMenu.init(1, 1, 1);

      this.overlayMenu.setTitle(Resources.format(Resources.getString(650), new String[] { DCFish.playerCafe.packName, "" + DCFish.playerCafe.stage }), null, 1);

      this.overlayMenu.setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
    }
  }

  /**
   * Builds the bottom bars: 14 titled forms for the spots, with labels only for spots 0 to 4, plus
   * an untitled bar 11 for player names. The width is two thirds of the screen, capped so the two
   * arrow sprites fit beside it. For example, 240 / 3 << 1 = 160.
   */
  public final void buildListMenus()
  {
    this.labels = new String[14];
    this.labels[0] = Resources.getString(504);
    this.labels[2] = Resources.getString(506);
    this.labels[3] = Resources.getString(507);
    this.labels[4] = Resources.getString(508);
    this.labels[1] = Resources.getString(505);

    int maxMenuWidth = Resources.getScreenWidth() / 3 << 1;

    if (images[251] != null)
      maxMenuWidth = Math.min(maxMenuWidth, Resources.getScreenWidth() - (images[251].getWidth() << 1));
    else {
      // Without the arrow sprite, the width becomes the screen less a sixteenth, for example 240 -
      // 15 = 225.
      maxMenuWidth = Resources.getScreenWidth() - (Resources.getScreenWidth() >> 4);
    }
    this.listMenus = new Form[15];
    for (int i = 0; i < 14; i++)
    {
      this.listMenus[i] = new Form();
      this.listMenus[i].init(2, 1, 1);

      this.listMenus[i].setTitle(this.labels[i], null, 1);
      this.listMenus[i].setSize(maxMenuWidth, 100);
      this.listMenus[i].setSoftKey(5, 1);
    }

    // Bar 11 is rebuilt without a back command. showPlayerName sets its title and width.
    this.listMenus[11] = new Form();
    this.listMenus[11].init(2, 1, 1);
    this.listMenus[11].setTitle("", null, 1);
    this.listMenus[11].setSize(maxMenuWidth, 100);

    // The bar starts pushed fully below its resting place, and paintBar slides it in while the
    // world view is shown.
    scrollLimit = 2 * this.listMenus[0].headerHeight;
    this.listOffsetY = scrollLimit;
  }

  /**
   * Requests normal loading of slot pId. Ids outside 1 to 271 are ignored. Only state 0 is
   * changed, so a lazy or already loaded slot keeps its state.
   */
  public final void markLoad(int pId)
  {
    if ((pId <= 0) || (pId >= 272)) {
      return;
    }
    if (this.imageLoadState[pId] == 0)
      this.imageLoadState[pId] = 1;
  }

  /**
   * Same as markLoad, but uses state 4, so the loaded sprite survives releaseImages.
   */
  private void markLoadLazy(int pId)
  {
    if ((pId <= 0) || (pId >= 272)) {
      return;
    }
    if (this.imageLoadState[pId] == 0)
      this.imageLoadState[pId] = 4;
  }

    /**
     * Handles one input event. type 0 is a key press with keyCode mapped to a number key, and type
     * 3 is a soft-key command. Dialogs mostly pass keys to their Form, while world modes move
     * between spots or players.
     */
    public final void onKey(int type, int keyCode)
    {
        int key = Resources.getKeyNumber(keyCode);
        boolean selectPressed = (type == 0) && (key == Canvas.KEY_NUM5);

        // A select press counts as fire only when the key maps to no text characters, so typing
        // into an input field is not taken as confirm.
        boolean firePressed = (selectPressed) && (Resources.getKeyChars(keyCode, 1) == null);

        boolean backPressed = false;
        if (type == 3)
        {
            int cmdType = Resources.getCommandType(keyCode);
            // Command type 0 also counts as select; types 2 and 3 count as back.
            selectPressed |= cmdType == 0;
            backPressed = (cmdType == 2) || (cmdType == 3);
        }

        if (this.curMenu < 1000)
        {
            // Keys 4 and 6 in a list menu start a slide to the neighboring list instead of
            // reaching the form.
            if ((type == 0) && (isListMenu(this.curMenu)) && ((key == Canvas.KEY_NUM4) || (key == Canvas.KEY_NUM6)))
            {
                startSlide(key);
                return;
            }

            // The else branch runs only on menu 90 when fire or command 1 is pressed. There a name
            // of at least 3 characters is applied and shorter input is ignored.
            if (((!firePressed) && ((type != 3) || (keyCode != 1))) || (this.curMenu != 90))
            {
                if (((firePressed) || ((type == 3) && (keyCode == 1))) && (this.curMenu == 10))
                {
                    applyLabel();
                    return;
                }

                // Keys reach the form unless action 19 is pending, action 21 is current or no menu
                // is shown.
                if ((this.pendingAction != 19) && (this.currentAction != 21) && (this.curMenu != -1))
                {
                    this.widgets[this.curMenu].handleKey(keyCode, type);
                    return;
                }
            }
            else
            {
                String name;
                if ((name = this.widgets[90].getInputText(0)).length() >= 3)
                {
                    applyName(name);
                    return;
                }
            }
        }
        else if (this.curMenu == 1001)
        {
            // Select is deferred to update, which calls openSpot on the next frame.
            if (selectPressed) { deferredAction = true; return; }
            if (type == 0)
            {
                if (key == Canvas.KEY_NUM2) {
                    this.selectedIndex = tableUp[this.selectedIndex];

                    // In link mode 1, spot 1 is skipped by moving once more in the same direction.
                    // For example, with spot 0 and key 8, tableDown gives 1, then again gives 2.
                    if ((DCFish.linkMode == 1) && (this.selectedIndex == 1))
                        this.selectedIndex = tableUp[this.selectedIndex];
                } else if (key == Canvas.KEY_NUM8) {
                    this.selectedIndex = tableDown[this.selectedIndex];

                    if ((DCFish.linkMode == 1) && (this.selectedIndex == 1))
                        this.selectedIndex = tableDown[this.selectedIndex];
                } else if (key == Canvas.KEY_NUM4) {
                    this.selectedIndex = tableLeft[this.selectedIndex];

                    if ((DCFish.linkMode == 1) && (this.selectedIndex == 1))
                        this.selectedIndex = tableLeft[this.selectedIndex];
                } else if (key == Canvas.KEY_NUM6) {
                    this.selectedIndex = tableRight[this.selectedIndex];

                    if ((DCFish.linkMode == 1) && (this.selectedIndex == 1))
                        this.selectedIndex = tableRight[this.selectedIndex];
                }
                // The camera always heads to the new spot from where it is now, even when the key
                // did not change the spot.
                setPath(Rng.fromFixed(this.cameraX), Rng.fromFixed(this.cameraY), DCFish.playerCafe.getSlotX(this.selectedIndex), DCFish.playerCafe.getSlotY(this.selectedIndex));

                this.listMenus[this.selectedIndex].resetSelection(); return;
            }

            // Back from the world view opens main menu 74.
            if (backPressed) { this.nextMenu = 74; return; }
        } else if (this.curMenu == 1002)
        {
            if (selectPressed) { showPlayerInfo(); return; }
            if (backPressed) { returnToWorld(1, false); return; }
            // Keys 4 and 6 are ignored while the camera is still scrolling toward a player. They
            // wrap through the players: with 3 players, key 4 from player 0 selects player 2.
            if ((type == 0) && (!this.scrolling) && ((key == Canvas.KEY_NUM4) || (key == Canvas.KEY_NUM6)))
            {
                if (key == Canvas.KEY_NUM4)
                {
                    this.selectedPlayer -= 1;

                    if (this.selectedPlayer < 0) {
                        this.selectedPlayer = (DCFish.playerCafe.playerCount - 1);
                    }
                    showPlayerName();
                } else {
                    this.selectedPlayer += 1;

                    if (this.selectedPlayer >= DCFish.playerCafe.playerCount) {
                        this.selectedPlayer = 0;
                    }
                    showPlayerName();
                }

                setPath(Rng.fromFixed(this.cameraX), Rng.fromFixed(this.cameraY), DCFish.playerCafe.getObjectX(this.selectedPlayer), DCFish.playerCafe.getObjectY(this.selectedPlayer));
                return;
            }

        }
        else if (selectPressed)
        {
            // Select in the intro and arrival modes skips ahead, to the same targets the timers
            // would reach.
            if (this.curMenu == 1003)
                this.nextMenu = 41;
            else if (this.curMenu == 1004)
            {
                if (!canContinue) this.nextMenu = 42; else
                    returnToWorld(0, false);
            }
            else if (this.curMenu == 1005)
            {
                if (DCFish.messengerEnabled) this.nextMenu = 46; else
                    returnToWorld(0, false); 
            }
        }
    }

  /**
   * Starts a camera path from (sx, sy) to (tx, ty), given in pixels. The camera jumps to the start
   * at once, and advanceScroll moves it from progress 0.
   */
  private void setPath(int sx, int sy, int tx, int ty)
  {
    this.cameraX = Rng.toFixed(sx);
    this.cameraY = Rng.toFixed(sy);
    this.startX = this.cameraX;
    this.startY = this.cameraY;

    this.targetX = Rng.toFixed(tx);
    this.targetY = Rng.toFixed(ty);

    this.moveProgress = 0;
  }

  /**
   * Moves to the neighboring list menu, wrapping inside 11 to 15: key 6 goes up and key 4 goes
   * down. The old list is kept in previousMenu for the slide drawing.
   */
  private void startSlide(int key)
  {
    int target = this.curMenu;

    this.slideDirection = key == Canvas.KEY_NUM4 ? 1 : -1;
    this.previousMenu = this.curMenu;
    // The starting offset is the screen width less the left margin of the panel. For example, 240
    // - (240 - 186 >> 1) = 213. advanceOpening then reduces it by 35 per update.
    this.slideOffset = (Resources.getScreenWidth() - (Resources.getScreenWidth() - panelWidth >> 1));

    if (key == Canvas.KEY_NUM6)
    {
      if (++target > 15)
        target = 11;
    }
    else if ((key == Canvas.KEY_NUM4) && (--target < 11))
    {
      target = 15;
    }
    this.nextMenu = target;
  }

  /**
   * Sends the camera to world spot `spot` and queues world mode 1001. checkDayChange runs after
   * the queue is set so its day message 67 can take its place.
   */
  private void returnToWorld(int spot, boolean fromList)
  {
    setPath(Rng.fromFixed(this.cameraX), Rng.fromFixed(this.cameraY), DCFish.playerCafe.getSlotX(spot), DCFish.playerCafe.getSlotY(spot));

    this.nextMenu = 1001;
    checkDayChange();

    this.selectedIndex = spot;

    this.listMenus[this.selectedIndex].resetSelection();
  }

  /**
   * Fills player dialog 0 for the browsed player and starts the camera move to them. The dialog
   * opens once the move ends, and the answer count is reset for a new quiz.
   */
  private void showPlayerInfo()
  {
    GameState p = DCFish.playerCafe.getPlayer(this.selectedPlayer);
    String msg = Resources.format(Resources.getString(611), new String[] { p.getLabel() });
    this.widgets[0].setTitle(p.playerName, null, 1);
    this.widgets[0].setText(0, 1, msg, null, 0);
    this.widgets[0].setSize(panelWidth, Resources.getScreenHeight() >> 1);

    moveToPlayer();
    this.rightAnswers = 0;
  }

  /**
   * Titles bar 11 with the browsed player's name at half the screen width and restarts sprite
   * 253's animation.
   */
  private void showPlayerName()
  {
    this.listMenus[11].setTitle(DCFish.playerCafe.getPlayer(this.selectedPlayer).playerName, null, 1);
    this.listMenus[11].setSize(Resources.getScreenWidth() >> 1, 100);
    images[253].setFrame(0);
  }

  /**
   * Shows result dialog 2 for the browsed player. One of four strings is chosen by whether the
   * player has used all flags and by whether the count is exactly 1.
   */
  private void showQuizResult() {
    GameState p = DCFish.playerCafe.getPlayer(this.selectedPlayer);
    String text;
    if (p.allFlagsUsed())
    {
      if (this.rightAnswers == 1)
        text = Resources.format(Resources.getString(615), new String[] { "" + this.rightAnswers });
      else
        text = Resources.format(Resources.getString(614), new String[] { "" + this.rightAnswers });
    }
    else
    {
      if (this.rightAnswers == 1)
        text = Resources.format(Resources.getString(613), new String[] { "" + this.rightAnswers });
      else
        text = Resources.format(Resources.getString(612), new String[] { "" + this.rightAnswers });
    }
    this.widgets[2].setTitle(p.playerName, null, 1);
    this.widgets[2].setText(0, 1, text, null, 0);
    this.widgets[2].setSize(panelWidth, Resources.getScreenHeight() >> 1);
    this.nextMenu = 2;
  }

  /**
   * List menus are the five item lists 11 to 15.
   */
  public static boolean isListMenu(int pMenu)
  {
    if ((pMenu < 11) || (pMenu > 15)) return false;
    return true;
  }

  /**
   * Acts on the world spot chosen with select. Each spot leads to a menu, an action or a camera
   * move. Profiles not in auto mode are sent to account setup 35 from spots 2, 3 and 4.
   */
  private void openSpot()
  {
    this.keepSelection = false;

    switch (this.selectedIndex)
    {
    case 0:
      this.nextMenu = 1001;
      // Spot 0 stays in the world view and raises action 1.
      this.pendingAction = 1;
      return;
    case 1:
      this.question = 0;
      if (!DCFish.playerCafe.hasPack()) this.nextMenu = 21; else
        this.nextMenu = 1002;
      return;
    case 2:
      if (!DCFish.playerProfile.isAutoMode()) this.nextMenu = 35; else {
        // Saves a profile snapshot before the item lists open.
        DCFish.playerProfile.saveSnapshot();
        this.nextMenu = 11;
      }
      return;
    case 3:
      // Spot 3 goes to the account setup when not in auto mode. It goes to card 71 when no link
      // feature is on, the hub in link mode 1, code entry 76 once when requested, no-pack dialog
      // 44, or the hub.
      if (!DCFish.playerProfile.isAutoMode()) { this.nextMenu = 35;
      }
      else if ((!DCFish.linkPanelEnabled) && (!DCFish.linkEnabled))
        this.nextMenu = 71;
      else if (DCFish.linkMode == 1) this.nextMenu = 70; else if (showExtra) {
        this.nextMenu = 76;
        showExtra = false;
      } else if (!DCFish.playerCafe.hasPack()) this.nextMenu = 44; else {
        this.nextMenu = 70;
      }
      return;
    case 4:
      if (!DCFish.playerProfile.isAutoMode()) this.nextMenu = 35; else
        this.nextMenu = 85;
      return;
    case 5:
      this.nextMenu = 78;
      return;
    case 6:
      this.nextMenu = 75;
      return;
    case 7:
      this.nextMenu = 17;
      return;
    case 8:
      // Spots 8 and 10 move the camera there and raise an action instead of opening a menu.
      returnToWorld(8, false);
      this.pendingAction = 3;
      return;
    case 9:
      this.nextMenu = 72;
      return;
    case 10:
      Messenger.setTitle(Resources.getString(393));
      Messenger.setText(Resources.getString(643));

      returnToWorld(10, false);
      this.pendingAction = 2;
      break;
    default:
      break;
    }
  }

  /**
   * Asks the next quiz question about the browsed player, or ends the quiz. The counter is
   * increased before the check, so five questions are asked, and the sixth call shows the result.
   * The quiz also ends when no unused flag is left.
   */
  private void askNextQuestion()
  {
    GameState p = DCFish.playerCafe.getPlayer(this.selectedPlayer);
    this.question = p.pickRandomFlag();

    this.questionCount += 1;
    if ((this.question == -1) || (this.questionCount > 5)) {
      this.questionCount = 0;

      showQuizResult();

      return;
    }

    this.widgets[5].setTitle(DCFish.playerCafe.getName(this.selectedPlayer), null, 1);
    String body = Resources.getString(GameState.achievementTextIds[this.question]);

    // Questions 3, 1 and 0 insert an item name. When the stored achievement value is 1 it is the
    // player's own item; otherwise a picked one.
    if (this.question == 3)
    {
      if (p.getAchievement(this.question) == 1) {
        body = Resources.format(body, new String[] { p.getNameForSlot(4) });
      }
      else
      {
        body = Resources.format(body, new String[] { p.pickNameFor(4) });
      }
    }
    else if (this.question == 0)
    {
      boolean fromOwned = p.getAchievement(this.question) == 1;
      body = Resources.format(body, new String[] { p.pickRandomName(fromOwned) });
    }
    else if (this.question == 1)
    {
      if (p.getAchievement(this.question) == 1) {
        body = Resources.format(body, new String[] { p.getNameForSlot(2) });
      }
      else
      {
        body = Resources.format(body, new String[] { p.pickNameFor(2) });
      }
    }

    this.widgets[5].setText(0, 1, body, null, 0);
    this.widgets[5].setSize(panelWidth, Resources.getScreenHeight() >> 1);
    this.nextMenu = 5;
  }

    /**
     * Advances the menu by pElapsed ms in a fixed order. First the queued menu is applied, then
     * the panel and slide animations run. Then either the pending camera move, or the current
     * mode, is updated. Last come the overlay, the shared sprites and the action hand-off. It
     * returns the current action number, nonzero for a single update.
     */
    public final int update(int pElapsed) {
        if (this.nextMenu != -1)
        {
            setState(this.nextMenu);
            this.nextMenu = -1;
        }
        advanceOpening(pElapsed);

        if (this.scrolling)
        {
            if (this.moveProgress < 1024)
                advanceScroll(pElapsed);
            else {
                // When the camera reaches the player, setState(8) runs while scrolling is still
                // true, so it opens the notice instead of starting another move. Otherwise the
                // quiz dialog opens: 1 for player 0 and 0 for others.
                if (this.curMenu == 8)
                    setState(8);
                else if (this.selectedPlayer == 0) this.nextMenu = 1; else
                    this.nextMenu = 0;
                this.scrolling = false;
            }
        }
        else if (this.curMenu < 1000) updateNormal(pElapsed); else
            updateSpecial(pElapsed);

        // The overlay counts down only while no menu is open. While it shows, the sync indicator
        // is not animated.
        if (hasOverlay())
        {
            this.overlayMenu.update(DCFish.frameDelta);
            this.overlayTimer -= pElapsed;
            if (this.overlayTimer <= 0) this.overlayActive = false;
        }
        else if (DCFish.playerCafe.isSyncDue(false)) {
            images[261].animate(DCFish.frameDelta);
        }
        images[254].animate(DCFish.frameDelta);
        images[253].animate(DCFish.frameDelta);
        images[243].animate(DCFish.frameDelta);
        images[244].animate(DCFish.frameDelta);
        images[245].animate(DCFish.frameDelta);

        if (this.pendingAction != this.currentAction)
        {
            this.currentAction = this.pendingAction;
            this.pendingAction = 0;

            // Actions other than 0, 2, 3 and 17 clear curMenu, so nothing is shown until the
            // caller sets a new state.
            if ((this.currentAction != 3) && (this.currentAction != 2) && (this.currentAction != 0) && (this.currentAction != 17))
            {
                this.curMenu = -1;
            }

        }

        return this.currentAction;
    }

    /**
     * Updates the world-view modes.
     */
    private void updateSpecial(int pElapsed) {
        switch (this.curMenu)
        {
        case 1000:
            // Mode 1000 lasts a single update: showNotice always queues a new menu.
            showNotice();
            return;
        case 1001:
            DCFish.playerCafe.applyToPlayers(DCFish.frameDelta);
            images[251].animate(DCFish.frameDelta);
            images[252].animate(DCFish.frameDelta);
            images[250].animate(DCFish.frameDelta);
            images[249].animate(DCFish.frameDelta);
            this.listMenus[this.selectedIndex].update(DCFish.frameDelta);
            if (this.moveProgress < 1024)
            {
                advanceScroll(pElapsed);
            }

            if (deferredAction)
            {
                openSpot();
                deferredAction = false;
                return;
            }
            break;
        case 1002:
            DCFish.playerCafe.applyToPlayers(DCFish.frameDelta);
            this.listMenus[11].update(DCFish.frameDelta);
            // Called even after arrival; advanceScroll then keeps the camera pinned to the target.
            advanceScroll(pElapsed);
            return;
        case 1003:
        case 1005:
            followIntroPath(pElapsed);
            return;
        case 1004:
            if (this.moveProgress < 1024)
            {
                advanceScroll(pElapsed);
                return;
            }
            // After the camera arrives, mode 1004 waits until pathTimer reaches 4000. setState
            // starts it at 4000 unless the previous menu was 90, so only that case lingers four
            // seconds.
            this.pathTimer += pElapsed;

            if (this.pathTimer >= 4000)
            {
                if (!canContinue) this.nextMenu = 42; else
                    returnToWorld(0, false);
            }
            break;
        default:
            break;
        }
  }

    // follows the intro camera path, then leaves the intro
    private void followIntroPath(int pElapsed)
    {
        // Waypoints are in tiles of 24 by 12 pixels, the same scale paintWorld uses for the grid.
        // For example, the last waypoint (9, 26) is pixel (216, 312).
        this.pathTimer += pElapsed;
        if (this.moveProgress < 1024)
        {
            advanceScroll(pElapsed);
            return;
        }

        this.pathStep += 1;

        // The path goes on while less than 2300 ms have passed and the camera is not yet at the
        // last waypoint. Otherwise the intro ends.
        if ((this.pathTimer < 2300) && ((pathSteps[3][0] * 24 != Rng.fromFixed(this.cameraX)) || (pathSteps[3][1] * 12 != Rng.fromFixed(this.cameraY))))
        {
            setPath(Rng.fromFixed(this.cameraX), Rng.fromFixed(this.cameraY), pathSteps[this.pathStep][0] * 24, pathSteps[this.pathStep][1] * 12);
            return;
        }

        if (this.curMenu == 1003)
            this.nextMenu = 41;
        else if (DCFish.messengerEnabled) this.nextMenu = 46; else
            returnToWorld(0, false);
    }

    /**
     * Updates a dialog or list menu. It first resolves a pending quiz answer, then keeps the intro
     * path moving behind menu 41, then handles the form's result. The form returns sel as {0,
     * command} for a soft key and {1, id} for a chosen item.
     */
    private void updateNormal(int pElapsed) {
        if (this.timer >= 0)
        {
            // The answer delay is frozen while interrupt dialog 99 is shown.
            if (this.curMenu != 99)
            {
                this.timer -= pElapsed;
            }

            if (this.timer < 0)
            {
                // In menu 5, the answer is compared with the other player's stored achievement,
                // leading to 3 or 4. In menu 6, the answer is stored as the user's own achievement
                // and the next question follows.
                if (this.curMenu == 5)
                {
                    if (DCFish.playerCafe.getPlayer(this.selectedPlayer).getAchievement(this.question) == this.answer)
                    {
                        this.rightAnswers += 1;

                        this.nextMenu = 3;
                    }
                    else
                    {
                        this.nextMenu = 4; }
                }
                else {
                    DCFish.playerProfile.setAchievement(this.question, this.answer);
                    askNextQuestion();
                }
            }
        }
        if (this.curMenu == 41)
        {
            if (this.moveProgress < 1024)
                advanceScroll(pElapsed);
            else if (this.pathStep < pathSteps.length - 1) {
                this.pathStep += 1;

                setPath(Rng.fromFixed(this.cameraX), Rng.fromFixed(this.cameraY), pathSteps[this.pathStep][0] * 24, pathSteps[this.pathStep][1] * 12);
            }

        }

        int[] sel = this.widgets[this.curMenu].update(DCFish.frameDelta);
        if (sel != null)
        {
            this.keepSelection = false;
        }

        // Only case 10, and a case 28 or 30 that matches no menu, leave the switch with a plain
        // break. That reaches the menu 16 and list menu handling after it; every other case exits
        // the labeled block.
        selection:
        {
            if ((sel != null) && (sel[0] == 0))
            {
                switch (sel[1])
                {
                case 1:
                    if (this.curMenu == 43)
                    {
                        this.canContinue = true;
                        returnToWorld(0, false);
                        this.pendingAction = 20;
                    }
                    else if (this.curMenu == 7)
                    {
                        this.nextMenu = 70;
                    }
                    else if (this.curMenu == 9)
                    {
                        this.nextMenu = 70;
                    }
                    else if (this.curMenu == 105)
                    {
                        this.nextMenu = 78;
                    }
                    else if (this.curMenu == 35)
                    {
                        if (DCFish.linkEnabled) this.nextMenu = 80; else
                            this.nextMenu = 16;
                    }
                    else if (this.curMenu == 1)
                    {
                        this.nextMenu = 1002;
                    } else if (this.curMenu == 2)
                    {
                        // A nonzero score requests a save. The lists are rebuilt when the profile
                        // reports pending changes from advanceBy.
                        if (this.rightAnswers > 0) {
                            DCFish.savePending = true;
                        }
                        DCFish.playerProfile.advanceBy(this.rightAnswers);

                        if (DCFish.playerProfile.hasPending())
                        {
                            buildWardrobeLists();
                        }
                        this.nextMenu = 1002;
                    }
                    else if (this.curMenu == 101)
                    {
                        this.pendingAction = 22;
                    }
                    else if (this.curMenu == 67)
                    {
                        this.nextMenu = 1001;
                    } else {
                        // Setup and form dialogs, and trophy menus 47 to 63, do nothing on command
                        // 1; any other menu returns to the world.
                        if ((this.curMenu != 83) && (this.curMenu != 16) && (this.curMenu != 82) && (this.curMenu != 68) && (this.curMenu != 89) && ((this.curMenu < 47) || (this.curMenu > 63)))
                        {
                            returnToWorld(this.selectedIndex, true);
                        }
                    }
                    break selection;
                case 2:
                    if (this.curMenu == 45)
                    {
                        GameMidlet.getInstance().finished = true;
                    }
                    else if (this.curMenu == 19)
                    {
                        setAction(5);
                        return;
                    }
                    else if (this.curMenu == 18)
                    {
                        setAction(5);
                    }
                    else if (this.curMenu == 46)
                    {
                        Messenger.setTitle(Resources.format(Resources.getString(616), new String[] { DCFish.playerCafe.title }));
                        Messenger.setText(Resources.format(Resources.getString(642), new String[] { DCFish.playerCafe.title }));
                        returnToWorld(0, false);
                        this.pendingAction = 2;
                    }
                    else if ((this.curMenu != 39) && (this.curMenu != 40))
                    {
                        // In quiz menus 5 and 6, command 2 answers only while no answer is pending
                        // (timer not above 0). For example, a second press during the 1500 ms
                        // delay does nothing.
                        if (((this.curMenu != 5) && (this.curMenu != 6)) || (this.timer > 0))
                        {
                            if (this.curMenu == 0)
                            {
                                DCFish.playerCafe.getPlayer(this.selectedPlayer).initFrom(DCFish.playerProfile);
                                askNextQuestion();
                            }
                            else if (this.curMenu == 36)
                            {
                                this.overlayMenu = null;
                                this.overlayActive = false;
                                this.pendingAction = 4;
                            }
                            else if (this.curMenu == 76)
                            {
                                this.nextMenu = 77;
                            }
                            else if (this.curMenu == 102)
                            {
                                // The status menu is rebuilt so it shows current values before 93
                                // opens.
                                buildStatusMenu();
                                this.fromPhonePrompt = true;
                                this.nextMenu = 93;
                            }
                        }
                        else {
                            this.timer = 1500;
                            this.answer = 1;
                            this.answerText = Resources.getString(367);

                            Resources.stopSounds(); } 
                    }
                    else { DCFish.linkMode = 0;
                        DCFish.sessionInvalid = false;

                        this.pendingAction = 6;
                    }
                    break selection;
                case 5:
                    this.keepSelection = true;
                    if (this.curMenu == 79)
                        this.nextMenu = 78;
                    else if (this.curMenu == 90)
                        this.nextMenu = 16;
                    else if (this.curMenu == 80)
                        this.nextMenu = 41;
                    else if (this.curMenu == 78)
                    {
                        this.nextMenu = 74;

                        playMenuMusic();
                        this.pendingAction = 21;
                    } else if ((this.curMenu == 17) || (this.curMenu == 75) || (this.curMenu == 72))
                    {
                        this.nextMenu = 74;
                    }
                    else if (this.curMenu == 89)
                    {
                        this.nextMenu = 69;
                    }
                    else if ((DCFish.linkEnabled) && ((this.curMenu == 69) || (this.curMenu == 82) || (this.curMenu == 71) || (this.curMenu == 68)))
                    {
                        this.nextMenu = 70;
                    }
                    else if ((!DCFish.linkEnabled) && (this.curMenu == 71))
                    {
                        if (!DCFish.linkPanelEnabled) returnToWorld(this.selectedIndex, true); else
                            this.nextMenu = 70;
                    }
                    else if ((this.curMenu == 97) || (this.curMenu == 98))
                    {
                        this.nextMenu = 82;
                    }
                    else if (this.curMenu == 96)
                    {
                        this.nextMenu = 97;
                    }
                    else if (this.curMenu == 93)
                    {
                        if (DCFish.getVerifyState() == 0)
                        {
                            if (this.fromPhonePrompt)
                            {
                                this.fromPhonePrompt = false;
                                this.nextMenu = 102;
                            }
                            else
                            {
                                this.nextMenu = 82;
                            }
                        }
                        else
                            this.nextMenu = 97;
                    }
                    else if ((this.curMenu == 22) || (this.curMenu == 23) || (this.curMenu == 24) || ((this.curMenu >= 25) && (this.curMenu <= 34)))
                    {
                        this.nextMenu = 75;
                    }
                    else if (this.curMenu == 86)
                    {
                        this.nextMenu = 85;
                    }
                    else if ((this.curMenu >= 47) && (this.curMenu <= 63))
                    {
                        if ((DCFish.linkEnabled) && (DCFish.linkMode != 1)) this.nextMenu = 86; else {
                            this.nextMenu = 85;
                        }
                    }
                    else if (this.curMenu == 35)
                    {
                        this.nextMenu = 41;
                    }
                    else if (this.curMenu == 104)
                    {
                        this.nextMenu = this.jumpTarget;
                    }
                    else if (this.curMenu == 83)
                    {
                        this.nextMenu = 80;
                    }
                    else if (this.curMenu == 92)
                    {
                        this.nextMenu = 91;
                    }
                    else if (this.curMenu == 101)
                    {
                        this.nextMenu = this.returnMenu;
                    }
                    else if (this.curMenu == 91)
                    {
                        this.pendingAction = 15;
                        this.nextMenu = 85;
                    }
                    else
                    {
                        returnToWorld(this.selectedIndex, true);
                    }
                    break selection;
                case 6:
                    this.nextMenu = 45;
                    break selection;
                case 7:
                    if (this.curMenu == 45)
                        this.nextMenu = 74;
                    else if (this.curMenu == 36)
                        this.nextMenu = 78;
                    else if (this.curMenu == 19)
                    {
                        this.nextMenu = 1004;
                        this.pendingAction = 20;
                    } else if (((this.curMenu != 5) && (this.curMenu != 6)) || (this.timer > 0))
                    {
                        if (this.curMenu == 76)
                        {
                            // On code entry 76, command 7 goes to account setup when not in auto
                            // mode, to 40 without a pack, and otherwise stays.
                            if (!DCFish.playerProfile.isAutoMode()) {
                                this.nextMenu = 35; break selection;
                            }
                            if (!DCFish.playerCafe.hasPack()) {
                                this.nextMenu = 40;
                            }
                            break selection;
                        }
                        if (this.curMenu == 0)
                        {
                            this.nextMenu = 1002;
                            break selection;
                        }
                        if (this.curMenu == 102) {
                            this.nextMenu = 103; break selection;
                        }
                        if (this.curMenu == 40) {
                            this.pendingAction = 20;
                        }
                        returnToWorld(this.selectedIndex, true);
                        return;
                    }
                    else {
                        this.timer = 1500;
                        this.answerText = Resources.getString(372);
                        this.answer = 2;
                        Resources.stopSounds();
                    }
                    break selection;
                case 10:
                    break;
                case 12:
                    if (this.curMenu == 21)
                        this.nextMenu = 39;
                    else if (this.curMenu == 44)
                        this.nextMenu = 40;
                    else if (this.curMenu == 41)
                    {
                        if (DCFish.linkEnabled) this.nextMenu = 80; else
                            this.nextMenu = 16;
                    }
                    else if (this.curMenu == 42)
                    {
                        this.nextMenu = 43;
                    } else if ((this.curMenu != 3) && (this.curMenu != 4))
                    {
                        if (this.curMenu == 82)
                            this.nextMenu = 97;
                    }
                    else if (this.question < 5)
                    {
                        this.question = DCFish.playerProfile.findFreeIndex(false);
                        if (this.question != -1) {
                            this.widgets[6].setText(0, 1, Resources.getString(GameState.achievementTextIds[this.question] + 1), null, 0);

                            this.widgets[6].setSize(panelWidth, Resources.getScreenHeight() >> 1);
                            this.nextMenu = 6;
                        }
                        else {
                            askNextQuestion();
                        }
                    }
                    else if (!DCFish.playerProfile.isUnlocked(this.question))
                    {
                        this.widgets[6].setText(0, 1, Resources.getString(GameState.achievementTextIds[this.question] + 1), null, 0);

                        this.widgets[6].setSize(panelWidth, Resources.getScreenHeight() >> 1);
                        this.nextMenu = 6;
                    }
                    else
                        askNextQuestion();
                    break selection;
                case 13:
                    this.nextMenu = 74;
                    break selection;
                case 14:
                    if (this.curMenu == 8)
                    {
                        returnToWorld(0, true);
                    }
                    break selection;
                case 15:
                    this.keepSelection = true;
                    if (this.curMenu == 99)
                    {
                        // Closing interrupt dialog 99 restores savedMenu, raising an action that
                        // depends on the caller's returnState or on which menu it was. Menu music
                        // restarts unless the menu was one of the option menus.
                        if (DCFish.returnState == 12)
                        {
                            this.pendingAction = 3;
                            this.nextMenu = this.savedMenu;
                        }
                        else if (DCFish.returnState == 5)
                        {
                            this.pendingAction = 17;
                            // curMenu is set before the action so that update, seeing action 17,
                            // keeps 85 instead of clearing it.
                            this.curMenu = 85;
                            this.nextMenu = this.savedMenu;

                            playMenuMusic();
                        }
                        else if ((this.savedMenu != 91) && (this.savedMenu != 92))
                        {
                            this.nextMenu = this.savedMenu;

                            if ((this.savedMenu != 78) && (this.savedMenu != 36) && (this.savedMenu != 79) && (this.savedMenu != 105))
                                playMenuMusic();
                        }
                        else {
                            if (this.savedMenu == 91)
                                this.pendingAction = 12;
                            if (this.savedMenu == 92) {
                                this.pendingAction = 13;
                            }

                            this.nextMenu = this.savedMenu;
                        }
                    }
                    break selection;
                case 20:
                    {
                        String url;
                        if ((this.curMenu == 72) && (!(url = Resources.getProperty(10)).equals("nolink")))
                            DCFish.openUrl(url);
                        break selection;
                    }
                // Command 30 on any menu but 82 falls through to the case 28 check.
                case 30:
                    if (this.curMenu == 82)
                    {
                        this.nextMenu = 93;
                        break selection;
                    }
                case 28:
                    if ((this.curMenu == 3) || (this.curMenu == 4))
                    {
                        this.questionCount = 0;
                        showQuizResult();
                        break selection;
                    }
                    break;
                case 29:
                    setAction(5);
                    break selection;
                case 102:
                    if (this.commandType == 5)
                    {
                        setAction(5);
                        break selection;
                    }
                    if (this.commandType == 25)
                    {
                        // A failing URL open disables the code notice so it is not offered again.
                        try {
                            DCFish.openUrl(DCFish.hotCafeUrl);
                        } catch (Exception ex) {
                            DCFish.hotCafeAvailable = false;
                            DCFish.hotCafeChanged = false;
                        }
                    }
                    break selection;
                default:
                    break selection;
                }

                // Reached only through the plain breaks above. Menu 16 completes setup: with
                // linking it either asks for a name in 90 or uses pendingAccountName and raises
                // action 18; without linking it turns on auto mode and goes to 1004.
                if (this.curMenu == 16)
                {
                    if (DCFish.linkEnabled)
                    {
                        if (DCFish.pendingAccountName == null)
                        {
                            this.nextMenu = 90;
                            return;
                        }
                        applyName(DCFish.pendingAccountName);
                        DCFish.pendingAccountName = null;
                        this.pendingAction = 18;
                        return;
                    }
                    DCFish.playerProfile.setAutoMode(true);
                    buildWardrobeLists();
                    this.nextMenu = 1004;
                    return;
                }

                if (isListMenu(this.curMenu))
                {
                    // Leaving a list with a changed profile asks for confirmation in 19 when the
                    // cafe has a pack and the link mode is not 1. Otherwise the camera returns to
                    // the avatar, raising action 20 if something changed.
                    if ((DCFish.playerProfile.hasChanged()) && (DCFish.playerCafe.hasPack()) && (DCFish.linkMode != 1))
                    {
                        this.nextMenu = 19;
                        return;
                    }
                    if (DCFish.playerProfile.hasChanged())
                    {
                        this.pendingAction = 20;
                    }
                    this.nextMenu = 1004;
                    return;
                }
            }
        }

        if ((sel != null) && (sel[0] == 1))
        {
            if ((this.curMenu >= 11) && (this.curMenu <= 15))
            {
                int listIdx = this.curMenu - 11;

                // Items past getPreviousIndex only open info dialog 104.
                if (sel[1] > DCFish.playerProfile.getPreviousIndex())
                {
                    this.jumpTarget = this.curMenu;
                    this.nextMenu = 104;
                    return;
                }

                // Equipping a different item moves the equipped mark from the old row to the
                // selected one and clears the item's flag. It then reselects, resizes and
                // reactivates the form so the list lays out again.
                if (sel[1] != DCFish.playerProfile.getSlot(listIdx))
                {
                    DCFish.playerProfile.setSlot(listIdx, sel[1]);

                    int prevIdx = this.selectedItemIndex[(this.curMenu - 11)];
                    int selIdx = this.widgets[this.curMenu].selectedIndex;
                    this.widgets[this.curMenu].setIcon(selIdx, images[240]);

                    this.widgets[this.curMenu].setIcon(prevIdx, null);

                    GameState.setFlag(sel[1], false);

                    this.selectedItemIndex[(this.curMenu - 11)] = selIdx;

                    this.widgets[this.curMenu].select(selIdx);
                    this.widgets[this.curMenu].setSize(this.widgets[this.curMenu].width, this.widgets[this.curMenu].height);

                    this.widgets[this.curMenu].activate();
                    return;
                }

            }
            else
            {
                switch (this.curMenu)
                {
                case 16:
                    if (sel[1] == 500) {
                        DCFish.playerProfile.spriteVariant = this.widgets[16].getValue(1);
                        return;
                    }
                    if (sel[1] == 501) {
                        DCFish.playerProfile.mode = this.widgets[16].getValue(0);
                        return;
                    }
                    break;
                case 68:
                    if (sel[1] == 503) {
                        setAction(8);
                        this.pendingArgs[0] = this.widgets[68].getInputText(0);
                        return;
                    }
                    break;
                case 69:
                    if (sel[1] == 89)
                    {
                        this.nextMenu = sel[1];
                        return;
                    }
                    if (sel[1] == 505) {
                        setAction(10);
                        return;
                    }
                    setAction(9);
                    // Any other id is a row index from buildJoinMenus and selects that cafe's
                    // passcode.
                    this.pendingArgs[0] = this.cafePasscodes[sel[1]];
                    return;
                case 70:
                    // Joining and creating are blocked by the session dialog 101 when the session
                    // is invalid; setAction does the same for actions.
                    if (sel[1] == 504)
                    {
                        if (DCFish.sessionInvalid)
                        {
                            this.returnMenu = this.curMenu;
                            this.nextMenu = 101;
                            return;
                        }
                        buildJoinMenus();
                        this.nextMenu = 69;
                        return;
                    }
                    if ((DCFish.messengerEnabled) && (sel[1] == 502))
                    {
                        Messenger.setTitle(Resources.format(Resources.getString(616), new String[] { DCFish.playerCafe.title }));
                        Messenger.setText(Resources.format(Resources.getString(642), new String[] { DCFish.playerCafe.title }));
                        this.nextMenu = 70;
                        this.pendingAction = 2;
                        return;
                    }
                    if ((DCFish.linkPanelEnabled) && (sel[1] == 507))
                    {
                        this.nextMenu = 70;
                        this.pendingAction = 3;
                        return;
                    }
                    if (sel[1] == 513)
                    {
                        buildStatusMenu();
                        this.nextMenu = 82;
                        return;
                    }
                    if (sel[1] == 68)
                    {
                        if (DCFish.sessionInvalid)
                        {
                            this.returnMenu = this.curMenu;
                            this.nextMenu = 101;
                            return;
                        }
                        this.nextMenu = sel[1];
                        return;
                    }
                    this.nextMenu = sel[1];
                    return;
                case 74:
                    if (sel[1] == 506)
                    {
                        setAction(5);
                        return;
                    }
                    if ((DCFish.linkPanelEnabled) && (sel[1] == 507))
                    {
                        this.nextMenu = 74;
                        this.pendingAction = 3;
                        return;
                    }
                    if ((DCFish.messengerEnabled) && (sel[1] == 502))
                    {
                        Messenger.setTitle(Resources.getString(393));
                        Messenger.setText(Resources.getString(643));
                        this.nextMenu = 74;
                        this.pendingAction = 2;

                        this.keepSelection = true;
                        return;
                    }
                    if (sel[1] == 508)
                    {
                        this.nextMenu = 74;
                        this.pendingAction = 1;

                        return;
                    }
                    if (sel[1] == 518)
                    {
                        this.pendingAction = 31;
                        return;
                    }
                    // Entering the world from the main menu plays intro 1003 when the profile is
                    // not in auto mode.
                    if ((sel[1] == 1001) && 
                        (!DCFish.playerProfile.isAutoMode()))
                    {
                        this.nextMenu = 1003;
                        return;
                    }
                    this.nextMenu = sel[1];
                    return;
                case 75:
                    this.nextMenu = sel[1];
                    return;
                case 77:
                    if ((sel[1] == 504) && (this.widgets[77].getInputText(0).length() > 0))
                    {
                        setAction(6);
                        enteredCode = this.widgets[77].getInputText(0);
                        return;
                    }
                    break;
                case 78:
                    if (sel[1] == 102) {
                        Resources.setMusicVolume(this.widgets[78].getValue(4));
                        Resources.setSoundVolume(this.widgets[78].getValue(4));
                        Resources.playSound(65669, 1);
                        return;
                    }
                    if (sel[1] == 79) {
                        this.nextMenu = 79;
                        return;
                    }
                    if (sel[1] == 36) {
                        this.nextMenu = 36;
                        return;
                    }
                    Rng.applySettings();
                    return;
                case 79:
                    // The selected row index is the language number because rows follow
                    // getLanguages. Sounds stop before the switch, and action 19 blocks form input
                    // until it is handled.
                    DCFish.language = this.widgets[79].selectedIndex;
                    Resources.stopSounds();
                    Resources.setLanguage(DCFish.language);
                    DCFish.hotCafeAvailable = false;
                    this.nextMenu = 78;
                    this.pendingAction = 19;
                    return;
                case 83:
                    if (sel[1] == 509)
                    {
                        this.pendingArgs[0] = this.widgets[83].getInputText(0);
                        this.pendingArgs[1] = this.widgets[83].getInputText(1);

                        this.pendingAction = 7;
                        DCFish.sessionInvalid = false;

                        showExtra = false;
                        return;
                    }
                    break;
                case 85:
                    if (sel[1] == 511)
                    {
                        openLeaderboards();
                        return;
                    }
                    if (sel[1] == 516) {
                        this.nextMenu = 85;
                        this.pendingAction = 17;
                        return;
                    }
                    this.nextMenu = sel[1];
                    return;
                case 89:
                    if ((sel[1] == 504) && (this.widgets[89].getInputText(0).length() > 0))
                    {
                        setAction(9);
                        this.pendingArgs[0] = this.widgets[89].getInputText(0);
                        return;
                    }
                    break;
                case 91:
                    if (sel[1] == 512) {
                        setAction(13);
                        // The selected row is passed as a decimal string.
                        this.pendingArgs[0] = ("" + this.widgets[91].selectedIndex);
                        return;
                    }
                    break;
                case 93:
                    if (sel[1] == 510)
                    {
                        this.pendingArgs[0] = this.widgets[93].getInputText(0);
                        this.pendingAction = 11;
                        return;
                    }
                    break;
                case 96:
                    if (sel[1] == 514) {
                        this.pendingArgs[0] = DCFish.playerProfile.playerName;
                        this.pendingArgs[1] = this.widgets[96].getInputText(0);
                        this.pendingAction = 14;
                        return;
                    }
                    break;
                case 97:
                    if (sel[1] == 515)
                    {
                        if (DCFish.getVerifyState() == 2)
                        {
                            this.nextMenu = 96;
                            return;
                        }
                        setAction(16);
                        return;
                    }
                    this.nextMenu = sel[1];
                    return;
                default:
                    if (sel[1] > 0) {
                        this.nextMenu = sel[1];
                    }
                    break;
                }

            }

        }
    }

  /**
   * Opens leaderboards through action 12. The profile must be in auto mode and the cafe must have
   * a pack, otherwise menus 35 or 39 are shown.
   */
  private void openLeaderboards()
  {
    if (!DCFish.playerProfile.isAutoMode())
    {
      this.nextMenu = 35;
      return;
    }
    if (!DCFish.playerCafe.hasPack())
    {
      this.nextMenu = 39;
      return;
    }
    setAction(12);
  }

  /**
   * Applies the label typed in menu 10 and shows confirmation 9. Input made only of spaces is
   * ignored and leaves menu 10 open.
   */
  private void applyLabel()
  {
    String name;
    if (!isNotBlank(name = this.widgets[10].getInputText(0))) return;

    DCFish.playerProfile.name = name;

    String msg = Resources.format(Resources.getString(528), new String[] { DCFish.playerProfile.getLabel() });
    this.widgets[9].setText(0, 1, msg, null, 0);
    this.widgets[9].setSize(panelWidth, Resources.getScreenHeight() >> 1);
    this.nextMenu = 9;

    DCFish.groupPending = true;
  }

  /**
   * True when the text has any character other than a space. Empty text returns false.
   */
  private static boolean isNotBlank(String text)
  {
    for (int i = 0; i < text.length(); i++)
    {
      if (text.charAt(i) != ' ')
        return true;
    }
    return false;
  }

  /**
   * Plays the panel opening and list slide animations.
   */
  private void advanceOpening(int pElapsed)
  {
    if (this.opening)
    {
      // The opened width grows linearly over 512 ms, computed before this frame's time is added.
      // For example, a 186-pixel panel at 256 ms gives 93 opened and an offset of min(93, 176) =
      // 93. It reaches 0 at 512 ms.
      int openedWidth = panelWidth * Math.min(this.menuOpenAnim, 512) >> 9;
      this.menuOpenAnim += pElapsed;
      this.openingOffset = Math.min(panelWidth - openedWidth, panelWidth - 10);
      if (this.openingOffset < 0) { this.openingOffset = 0; this.opening = false;
      }

    }

    if (this.slideDirection != 0) {
      // The slide moves 35 pixels per update regardless of elapsed time.
      this.slideOffset -= 35;

      if (this.slideOffset <= 0) {
        this.slideOffset = 0;
        this.slideDirection = 0;
      }
    }
  }

  // moves the camera next to the player shown in the dialog
  private void moveToPlayer()
  {
    int playerX = 0;
    int playerY = 0;
    if (this.curMenu == 8)
    {
      if (DCFish.playerCafe.playerCount < 2) {
        DCFish.playerCafe.createPlayers(2);

        DCFish.playerCafe.getPlayer(1).mode = 0;
        DCFish.playerCafe.getPlayer(1).playerName = Resources.getString(553);
        DCFish.playerCafe.getPlayer(1).setSlotByCount(0, 10);
        DCFish.playerCafe.getPlayer(1).setSlotByCount(1, 0);
        DCFish.playerCafe.getPlayer(1).setSlotByCount(2, 3);
        DCFish.playerCafe.getPlayer(1).setSlotByCount(3, 4);
        DCFish.playerCafe.getPlayer(1).setSlotByCount(4, 5);

        DCFish.playerCafe.assignSlots();
      }
      playerX = DCFish.playerCafe.getObjectX(1);
      playerY = DCFish.playerCafe.getObjectY(1);

      this.flipDirection = DCFish.playerCafe.isFlipped(1);
    }
    else
    {
      if (this.selectedIndex == 11)
      {
        playerX = DCFish.playerCafe.getObjectX(this.selectedPlayer);
        playerY = DCFish.playerCafe.getObjectY(this.selectedPlayer);

        this.flipDirection = DCFish.playerCafe.isFlipped(this.selectedPlayer);
      }
    }

    // The view is a third of the screen ahead of the player, on the side they face. For example, a
    // player at x 300 on a 240-wide screen gives 380, or 220 when flipped.
    int viewX = playerX + Resources.getScreenWidth() / 3;
    if (this.flipDirection)
      viewX = playerX - Resources.getScreenWidth() / 3;
    int halfHeight = Resources.getScreenHeight() >> 1;
    // The sum is taken before the shift. For example, avatar height 40 and half height 160 give
    // playerY - 100.
    int viewY = playerY - (DCFish.playerProfile.getHeight() + halfHeight >> 1);

    // The start Y is clamped at 0 so the path never begins above the world.
    setPath(Rng.fromFixed(this.cameraX), Math.max(Rng.fromFixed(this.cameraY), 0), viewX, viewY);

    this.scrolling = true;
    Resources.stopSounds();
  }

  /**
   * Enters menu or mode pMenu: it sets up music and camera paths for world modes and resets and
   * activates the form for dialogs. Dialogs other than lists and base menus 0 to 8 get the
   * shrink-open animation.
   */
  private void setState(int pMenu)
  {
    boolean shrunk = !isListMenu(pMenu) && !isBaseMenu(pMenu);
    DCFish.requestRepaint();

    int prevMenu = this.curMenu;
    this.curMenu = pMenu;

    // Leaving a list clears the flags and marks of that slot type's items, except when going to
    // info dialog 104 or interrupt 99, from which the list is reopened.
    if ((isListMenu(prevMenu)) && (pMenu != 104) && (pMenu != 99))
    {
      for (int i = 0; i < GameState.getNodeCount(); i++)
        if ((DCFish.playerProfile.getSlotType(i) == prevMenu - 11) && 
          (GameState.isFlagSet(i)))
        {
          this.widgets[prevMenu].unmarkItem(i);

          GameState.setFlag(i, false);
        }
    }

    if (pMenu == 1001)
    {
      if ((DCFish.playerCafe.hasPack()) && (!this.visitCounted))
      {
        this.visitCounted = true;
        if (DCFish.notificationCount < 5) DCFish.notificationCount += 1;
      }
      // Entering the world view can be replaced by the finish dialog 20 or, once the count reaches
      // 5, by prompt 102. Raising the count to 6 keeps the prompt from coming back.
      if (DCFish.playerCafe.finished)
      {
        DCFish.playerCafe.finished = false;
        this.curMenu = 20;
        shrunk = false;
      }
      else if ((DCFish.notificationCount == 5) && (DCFish.getVerifyState() == 0))
      {
        this.curMenu = 102;
        DCFish.notificationCount += 1;
      }
      else
      {
        this.listMenus[this.selectedIndex].activate();

        Resources.stopSounds();
        Resources.playMusic(0, 0);
        Resources.playMusic(13, 0);
      }

    }
    else if (pMenu == 1003)
    {
      Resources.stopSounds();
      Resources.playMusic(14, 0);

      // Intro modes start the camera at waypoint 0 heading to waypoint 1.
      this.pathStep = 1;
      this.pathTimer = 0;

      setPath(pathSteps[0][0] * 24, pathSteps[0][1] * 12, pathSteps[this.pathStep][0] * 24, pathSteps[this.pathStep][1] * 12);
    }
    else if (pMenu == 1004)
    {
      Resources.stopSounds();
      Resources.clearSoftKeys();
      Resources.playMusic(14, 0);

      if (prevMenu == 90)
        this.pathTimer = 0;
      else {
        this.pathTimer = 4000;
      }
      // Mode 1004 moves the camera to the user's avatar, one avatar height above it.
      setPath(Rng.fromFixed(this.cameraX), Rng.fromFixed(this.cameraY), DCFish.playerCafe.getObjectX(0), DCFish.playerCafe.getObjectY(0) - DCFish.playerProfile.getHeight());
    }
    else if (pMenu == 1005)
    {
      Resources.stopSounds();
      Resources.clearSoftKeys();
      Resources.playMusic(14, 0);

      this.widgets[46] = createMenu(645, DCFish.cafeCreated ? 647 : 646, new String[] { DCFish.playerCafe.packName }, 2, 7);

      this.pathStep = 1;
      this.pathTimer = 0;

      setPath(pathSteps[0][0] * 24, pathSteps[0][1] * 12, pathSteps[this.pathStep][0] * 24, pathSteps[this.pathStep][1] * 12);
    }
    else if (pMenu == 1002)
    {
      setPath(Rng.fromFixed(this.cameraX), Rng.fromFixed(this.cameraY), DCFish.playerCafe.getObjectX(this.selectedPlayer), DCFish.playerCafe.getObjectY(this.selectedPlayer));

      Resources.stopSounds();
      Resources.playMusic(0, 0);
      Resources.playMusic(5, 0);

      showPlayerName();

      this.selectedIndex = 11;
      this.listMenus[this.selectedIndex].resetSelection();
    } else if ((pMenu != prevMenu) && ((pMenu == 78) || (pMenu == 36) || (pMenu == 79)))
    {
      Resources.stopMusic();
    }
    // Entering 8 first moves the camera to a player. update calls setState(8) again once it
    // arrives.
    if ((this.curMenu == 8) && (!this.scrolling))
    {
      moveToPlayer();
      return;
    }
    if (this.curMenu < 1000)
    {
      if (shrunk) { this.openingOffset = (panelWidth << 1) / 3;
        this.menuOpenAnim = 0;
        this.opening = true;
      }
      else {
        this.openingOffset = 0;
        this.opening = false;
      }
      // A kept selection is used once and then cleared, except on menu 78 or while action 2 is
      // current.
      if (!this.keepSelection)
        this.widgets[this.curMenu].resetSelection();
      else if ((this.curMenu != 78) && (this.currentAction != 2))
      {
        this.keepSelection = false;
      }
      this.widgets[this.curMenu].activate();

      // Menus 10 and 90 always get input focus; other menus only when they contain an input.
      if ((pMenu == 10) || (pMenu == 90))
      {
        this.widgets[this.curMenu].setInputActive(true);
        return;
      }
      if (this.widgets[this.curMenu].hasInput())
      {
        this.widgets[this.curMenu].setInputActive(true); }
    }
  }

  /**
   * Moves the camera along the current path. Progress grows by 1/1024 per ms, or twice that while
   * scrolling, so a path takes about 1024 ms, or 512 ms.
   */
  private void advanceScroll(int dt)
  {
    if (this.scrolling)
      this.moveProgress += (dt << 1);
    else {
      this.moveProgress += dt;
    }

    // Positions in between are a blend of start and target weighted by progress. At the end, the
    // camera snaps exactly onto the target and progress is held at 1024.
    if (this.moveProgress < 1024)
    {
      this.cameraX = (Rng.mulFixed(1024 - this.moveProgress, this.startX) + Rng.mulFixed(this.moveProgress, this.targetX) >> 2);

      this.cameraY = (Rng.mulFixed(1024 - this.moveProgress, this.startY) + Rng.mulFixed(this.moveProgress, this.targetY) >> 2);
    }
    else
    {
      this.cameraX = this.targetX;
      this.cameraY = this.targetY;
      this.moveProgress = 1024;
    }
  }

  /**
   * Draws the current state. Base dialogs are drawn over the world and other dialogs are centered;
   * list menus and setup 16 sit at the bottom with the HUD. World modes draw the world and the
   * bottom bar. The overlay, or the sync indicator, is drawn on top.
   */
  public final void paint(Graphics g)
  {
    if (this.nextMenu != -1) return;

    if ((this.curMenu <= 1000) && (!this.scrolling))
    {
      if (isBaseMenu(this.curMenu))
      {
        paintMenu(g);
      }
      else if ((!isListMenu(this.curMenu)) && (this.curMenu != 16))
      {
        if (this.curMenu == 104)
        {
          Form.fillGradient(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 12285730, 10699793, 4);
        }
        else
        {
          // The dimmed world is drawn only when a repaint was requested. Later frames repaint just
          // the panel, and the world stays on screen from before.
          if (DCFish.repaintNeeded)
          {
            DCFish.repaintNeeded = false;
            paintWorld(g, true);
          }

          if (this.listOffsetY < scrollLimit)
            paintBar(g);
        }
        paintMid(g);
      }
      else
      {
        paintBottom(g);
      }
    }
    else
    {
      paintWorld(g, false);

      // The bar is hidden during the intro and arrival modes and while the camera scrolls to a
      // player.
      if ((this.curMenu != 1003) && (this.curMenu != 1004) && (this.curMenu != 1005) && (!this.scrolling))
      {
        paintBar(g);
      }
    }

    // The overlay returns early, so the sync indicator is not drawn under it.
    if (hasOverlay())
    {
      Rng.drawFrame(g, 0, 0, Resources.getScreenWidth(), this.overlayMenu.headerHeight, 0);

      this.overlayMenu.paint(g, 0, 0);
      return;
    }

    if (DCFish.playerCafe.isSyncDue(false))
      images[261].draw(g, images[261].getAnchorX(), images[261].getAnchorY());
  }

  /**
   * The overlay shows only while active and outside menus.
   */
  public final boolean hasOverlay()
  {
    if ((!this.overlayActive) || (isInMenu())) return false;
    return true;
  }

  /**
   * Draws base dialogs 0 to 8 near the top of the screen over the world, with the frame style
   * following flipDirection. It also draws the answer bubble during the first part of the quiz
   * delay.
   */
  private void paintMenu(Graphics g)
  {
    paintWorld(g, false);

    int W = widgets[curMenu].width;

    int H = widgets[curMenu].height;

    int x = Resources.getScreenWidth() - W >> 1;
    int y = 10;
    paintPanel(g, x, y, W, H, flipDirection ? 8 : 4);

    widgets[curMenu].paint(g, x, y);

    if (timer >= 300)
    {
      int bubbleX = Resources.getScreenWidth() >> 1;

      int bubbleY = Resources.getScreenHeight() >> 1;

      int bubbleW = (Resources.getScreenWidth() >> 1) - 20;

      int bubbleH = Resources.getScreenHeight() >> 2;

      int frameStyle = 8;
      // The bubble sits in the right half unless the browsed player is flipped; then it moves to x
      // 20.
      if (DCFish.playerCafe.isFlipped(selectedPlayer))
      {
        bubbleX = 20;
        frameStyle = 4;
      }

      if (answer == 2)
        g.setColor(13591605);
      else {
        g.setColor(8507189);
      }
      g.fillRect(bubbleX, bubbleY, bubbleW, bubbleH);
      Rng.drawFrame(g, bubbleX, bubbleY, bubbleW, bubbleH, frameStyle);

      g.setColor(0);
      // Text is centered in the bubble on both axes.
      int textX = bubbleX + (bubbleW - font.stringWidth(answerText) >> 1);
      int textY = bubbleY + (bubbleH - font.getHeight() >> 1);

      font.drawString(g, answerText, textX, textY, Graphics.TOP | Graphics.LEFT); } 
  }

  /**
   * Draws a centered dialog. Main menu 74 is placed below the background image. While opening, the
   * panel shrinks about its center and the content waits until it is fully open.
   */
  private void paintMid(Graphics g)
  {
    int currentMenuWidth = widgets[curMenu].width;
    int currentMenuHeight = widgets[curMenu].height;

    int x = Resources.getScreenWidth() - currentMenuWidth >> 1;
    int y = Resources.getScreenHeight() - currentMenuHeight >> 1;

    if (curMenu == 74)
    {
      g.drawImage(DCFish.backgroundImage, Resources.getScreenWidth() >> 1, 4, Graphics.TOP | Graphics.HCENTER);

      y = DCFish.backgroundImage.getHeight() + 10 + 10;
    }

    if (this.openingOffset != 0)
    {
      int midx = Resources.getScreenWidth() >> 1;
      int midy = y + (currentMenuHeight >> 1);

      // Sizes never fall below 5 pixels, so the frame stays drawable at the start of the
      // animation.
      currentMenuHeight = Math.max(currentMenuHeight - this.openingOffset, 5);
      y = midy - (currentMenuHeight >> 1);

      currentMenuWidth = Math.max(currentMenuWidth - this.openingOffset, 5);
      x = midx - (currentMenuWidth >> 1);
    }

    paintPanel(g, x, y, currentMenuWidth, currentMenuHeight, 0);

    if (this.openingOffset == 0)
      widgets[curMenu].paint(g, x, y);
  }

    /**
     * Draws a list menu or setup 16 just above the soft keys, over the HUD. While opening, the
     * panel grows upward with its bottom edge fixed. During a slide, the old and new lists are
     * drawn side by side.
     */
    private void paintBottom(Graphics g)
    {
        int currentMenuWidth = widgets[curMenu].width;
        int currentMenuHeight = widgets[curMenu].height;

        int x = Resources.getScreenWidth() - currentMenuWidth >> 1;
        int y = Resources.getScreenHeight() - Resources.getSoftKeyHeight() - currentMenuHeight - 5;

        if (this.openingOffset != 0)
        {
            int baseH = currentMenuHeight;
            currentMenuHeight = Math.max(currentMenuHeight - this.openingOffset, 5);
            y = y + baseH - currentMenuHeight;

            currentMenuWidth = Math.max(currentMenuWidth - this.openingOffset, 5);
        }

        paintHud(g);

        if (isListMenu(curMenu))
        {
            // Sprite 239 shows the list's index as its frame. The arrows are placed from its
            // anchor and width.
            int listIndex = curMenu - 11;
            int indX = x + currentMenuWidth;
            images[239].setFrame(listIndex);
            images[239].draw(g, indX, y - 3);
            int arrowX = indX - images[239].getAnchorX();
            indX = y - 3 - images[239].getAnchorY() + (images[239].getHeight() >> 1);
            images[251].draw(g, arrowX, indX);
            arrowX += images[239].getWidth();

            images[252].draw(g, arrowX, indX);
        }

        // With direction -1 (key 6), the old list moves left and the new one comes in from the
        // right. For example, with x 27 and offset 213, the new list starts at 240 and the old one
        // ends at -186.
        if (this.slideDirection == -1)
        {
            int newX = x - (Resources.getScreenWidth() - x - this.slideOffset);
            paintPanel(g, newX, y, currentMenuWidth, currentMenuHeight, 0);
            widgets[this.previousMenu].paint(g, newX, y);

            newX = x + this.slideOffset;
            paintPanel(g, newX, y, currentMenuWidth, currentMenuHeight, 0);
            widgets[this.curMenu].paint(g, newX, y);
        }
        else if (this.slideDirection == 1)
        {
            int newX = x + (Resources.getScreenWidth() - x - this.slideOffset);
            paintPanel(g, newX, y, currentMenuWidth, currentMenuHeight, 0);
            widgets[this.previousMenu].paint(g, newX, y);

            newX = x - this.slideOffset;
            paintPanel(g, newX, y, currentMenuWidth, currentMenuHeight, 0);
            widgets[this.curMenu].paint(g, newX, y);
        }
        else
        {
            paintPanel(g, x, y, currentMenuWidth, currentMenuHeight, 0);

            if (this.openingOffset == 0)
                widgets[this.curMenu].paint(g, x, y);
        }
    }

  /**
   * Base menus are ids 0 to 8, the player and quiz dialogs painted by paintMenu.
   */
  private static boolean isBaseMenu(int pMenu)
  {
    if ((pMenu < 0) || (pMenu > 8))
      return false;
    return true;
  }

  /**
   * Draws the visible part of the world grid and its objects around the camera, and dims it when
   * asked. The top-left corner is clamped to the grid, 24 by 12 pixels per cell. For example, a
   * camera x of 100 on a 240-wide screen gives -20, which is clamped to 0.
   */
  public final void paintWorld(Graphics g, boolean dimmed)
  {
    int W = Resources.getScreenWidth();
    int H = Resources.getScreenHeight();

    int cx = Rng.fromFixed(this.cameraX) - (W >> 1);
    int cy = Rng.fromFixed(this.cameraY) - (H >> 1);

    cx = Math.min(Math.max(cx, 0), DCFish.playerCafe.gridWidth * 24 - W);
    int viewY = Math.min(Math.max(cy, 0), DCFish.playerCafe.gridHeight * 12 - H);

    DCFish.playerCafe.grid.drawRegion(g, 0, 0, W, H, cx, viewY);

    int[][] objects = DCFish.playerCafe.objects;

    for (int i = 0; i < 110; i++)
    {
      int[] obj = objects[i];
      if (obj[0] == 0) {
        continue;
      }
      int spriteKind = GameLevel.getSpriteType(obj[0]);

      Item sprite = images[spriteKind];
      // An object whose sprite is not loaded is skipped completely, including any players standing
      // on it.
      if (sprite == null) {
        continue;
      }
      int tx = obj[1] - cx;
      int ty = obj[2] - viewY;

      // Culling checks the sprite rectangle, taken from its anchor, against the screen.
      if ((tx - sprite.getAnchorX() < W) && (ty - sprite.getAnchorY() < H) && (tx - sprite.getAnchorX() > -sprite.getWidth()) && (ty - sprite.getAnchorY() > -sprite.getHeight()))
      {
        sprite.draw(g, tx, ty);
      }

      switch (obj[0])
      {
      case 1:
      case 2:
      case 3:
      case 45:
      case 46:
      case 47:
        // Each player is drawn at the object they occupy. Object types 45 to 47 pass true, and the
        // browsed player in mode 1002 is highlighted.
        for (int pi = 0; pi < DCFish.playerCafe.playerCount; pi++)
        {
          GameState player;
          if ((player = DCFish.playerCafe.getPlayer(pi)).objectIndex != i) {
            continue;
          }
          player.draw(g, tx, ty, (obj[0] == 45) || (obj[0] == 46) || (obj[0] == 47), 

            (this.curMenu == 1002) && (pi == this.selectedPlayer), false);
        }
        break;
      case 18:
      case 19:
      case 20:
        {
          // Objects 18 to 20 carry two tile slots, tileFlags entries 2i and 2i + 1. Their offsets
          // come from the sprite's attach points, starting two entries after getPointOffset with a
          // stride of 5.
          short[] attachPoints = sprite.getPoints();
          int ai = sprite.getPointOffset();

          ai += 2;
          int ti = i << 1;
          for (int ni = 0; ni < 2; ni++)
          {
            if (this.tileFlags[ti] != 0)
            {
              Item tile = images[245];
              switch (this.tileFlags[ti])
              {
              case 1:
                tile = images[243];
                break;
              case 2:
                tile = images[244];
                break;
              default:
                break;
              }

              int tileY = ty + attachPoints[(ai + 1)];
              int tileX = tx + attachPoints[ai];
              if ((tileX - tile.getAnchorX() < W) && (tileY - tile.getAnchorY() < H) && (tileX - tile.getAnchorX() > -tile.getWidth()) && (tileY - tile.getAnchorY() > -tile.getHeight()))
              {
                tile.draw(g, tileX, tileY);
              }
            }
            ti++;
            ai += 5;
          }
          break;
        }
      default:
        break;
      }
    }
    if (dimmed)
    {
      for (int x = 0; x < Resources.getScreenWidth(); x += overlayImage.getWidth())
      {
        for (int y = 0; y < Resources.getScreenHeight(); y += overlayImage.getHeight())
        {
          g.drawImage(overlayImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /**
   * Draws the list screen background: the dimmed backdrop once per opening, a gradient shrinking
   * with the opening offset, the band bars and, for lists and setup 16, the avatar.
   */
  private void paintHud(Graphics g)
  {
    boolean listMode = (this.curMenu >= 11) && (this.curMenu <= 15);
    int tx = Resources.getScreenWidth() / 5 - this.openingOffset;

    // The sum is taken before the shift. For example, (320 - 40 + 80) >> 2 = 90.
    int barY = Resources.getScreenHeight() - Resources.getSoftKeyHeight() + (DCFish.playerProfile.getHeight() << 1) >> 2;

    int bandY = barY - barOffset - 5;

    if ((this.openingOffset > 0) && (backdropPending))
    {
      paintBackdrop(g);
      backdropPending = false;
    }

    if ((this.openingOffset <= 0) && (!backdropPending)) {
      backdropPending = true;
    }
    Form.fillGradient(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight() - (this.openingOffset << 1), 12285730, 10699793, 4);

    g.setColor(196, 119, 35);
    g.fillRect(0, barY - barOffset, Resources.getScreenWidth(), 3);
    g.fillRect(0, bandY, Resources.getScreenWidth(), barOffset - 5);

    if ((listMode) || (this.curMenu == 16))
    {
      images[3].draw(g, tx, barY);

      DCFish.playerProfile.draw(g, tx, barY, false, false, true);
    }
  }

  /**
   * Fills a panel by menu group: a gradient for base menus, a solid color for ids below 72 and
   * another gradient for the rest. The frame is always drawn with `style`.
   */
  private void paintPanel(Graphics g, int x, int y, int w, int h, int style)
  {
    if (isBaseMenu(this.curMenu))
    {
      Form.fillGradient(g, x, y, w, h, 16043373, 16051417, 4);
    }
    else if (this.curMenu < 72)
    {
      g.setColor(11712334);
      g.fillRect(x, y, w, h);
    }
    else
    {
      Form.fillGradient(g, x, y, w, h, 10397814, 12632627, 4);
    }

    Rng.drawFrame(g, x, y, w, h, style);
  }

    /**
     * Draws the bottom bar for the current spot and slides it 10 pixels per paint: down toward
     * scrollLimit while a menu is open, up to 0 in the world view. It requests a repaint each time
     * so the slide keeps going.
     */
    private void paintBar(Graphics g)
    {
        DCFish.requestRepaint();

        if ((this.curMenu < 1000) || (this.listOffsetY <= 0))
        {
            if ((this.curMenu < 1000) && (this.listOffsetY < scrollLimit))
                this.listOffsetY += 10;
        }
        else this.listOffsetY -= 10;

        int w = this.listMenus[this.selectedIndex].width;
        int h = this.listMenus[this.selectedIndex].headerHeight;
        int x = Resources.getScreenWidth() - w >> 1;
        int y = Resources.getScreenHeight() - 25 - h + this.listOffsetY;

        Rng.drawFrame(g, x, y, w, this.listMenus[this.selectedIndex].headerHeight, 0);

        this.listMenus[this.selectedIndex].paint(g, x, y);

        images[251].draw(g, x - 2, y + (h >> 1));
        images[252].draw(g, x + w + 2, y + (h >> 1));

        if (this.curMenu != 1002)
        {
            images[250].draw(g, x + (w >> 1), y - 2);
            images[249].draw(g, x + (w >> 1), y + h + 2);
        }

        if (this.curMenu == 1002)
        {
            return;
        }

        images[250].draw(g, x + (w >> 1), y - 2);
        images[249].draw(g, x + (w >> 1), y + h + 2);
    }

    /**
     * Frees sprites loaded through markLoad (state 2) and the cached static images. Lazily loaded
     * slots (state 5) stay in memory, and the next loadStep run reloads what was freed.
     */
    public final void releaseImages()
  {
    for (int i = 0; i < images.length; i++)
    {
      if ((this.imageLoadState[i] != 2) || (images[i] == null))
        continue;
      images[i] = null;
      this.imageLoadState[i] = 0;
    }

    overlayImage = null;
    tileImage = null; iconImage = null;
  }

  /**
   * True while a dialog or list is shown, that is, for ids below 1000 including -1.
   */
  public final boolean isInMenu()
  {
    if (this.curMenu < 1000) return true;
    return false;
  }

  /**
   * Shows day message 67 when the day has changed since the last visit and Rng has a string for
   * that gap. lastDay is set on first use. It is updated only when the message is shown, so a gap
   * without a string is measured again from the same day later.
   */
  private void checkDayChange()
  {
    if (DCFish.playerProfile.lastDay == 0) DCFish.playerProfile.lastDay = today();
    int daysTextId;
    if ((DCFish.playerProfile.lastDay != today()) && 
      ((daysTextId = Rng.getDaysStringId(today() - DCFish.playerProfile.lastDay)) != -1))
    {
      String text = Resources.format(Resources.getString(649), new String[] { Resources.getString(daysTextId) });
      this.widgets[67].setText(0, 1, text, null, 0);
      this.widgets[67].setSize(panelWidth, panelHeight);
      this.nextMenu = 67;
      DCFish.playerProfile.lastDay = today();
    }
  }

  /**
   * Plays one of three menu tracks at random. If Rng.nextInt can return negative values, a
   * negative remainder matches no case and no track starts.
   */
  public static void playMenuMusic()
  {
    switch (Rng.nextInt() % 3)
    {
    case 0:
      Resources.playTrack(65666, -1);
      return;
    case 1:
      Resources.playTrack(65667, -1);
      return;
    case 2:
      Resources.playTrack(65668, -1);
      break;
    default:
      break;
    }
  }

  /**
   * Whole days since the epoch, by integer division of milliseconds by 86400000.
   */
  private static int today() {
    return (int)(System.currentTimeMillis() / 86400000L);
  }

  /**
   * Builds ranking list 91. pOrder maps the strings "0" to "n-1" to keys of pRanks, and each rank
   * is a Hashtable whose "tl" entry is its title. Every row reports 512, and case 91 sends the
   * selected row index with action 13.
   */
  public final void buildRankMenu(Hashtable pRanks, Hashtable pOrder)
  {
    int count = pOrder.size();

    this.widgets[91] = new Form();

    this.widgets[91].init(0, count, 0);

    this.widgets[91].setTitle(Resources.getString(630), null, 1);

    for (int i = 0; i < count; i++)
    {
      Hashtable rank = (Hashtable)pRanks.get(pOrder.get("" + i));

      this.widgets[91].setText(i, 0, (String)rank.get("tl"), null, 512);
    }

    this.widgets[91].setSoftKey(0, 0);
    this.widgets[91].setSoftKey(5, 1);
    this.widgets[91].setSize(panelWidth, panelHeight);
  }

  /**
   * Builds table view 92 from pTables[key]. Its "td" entry is a string grid whose row 0 holds the
   * column names, and its "tl" entry is the title. Each data row becomes one line: the rank column
   * ends with ". ", the second-last column with ": " and others with a space. For example, {"3",
   * "x", "500"} gives "3. x: 500".
   */
  public final void buildTableMenu(Hashtable pTables, String key)
  {
    Hashtable tbl;
    String[][] table = (String[][])(tbl = (Hashtable)pTables.get(key)).get("td");

    this.widgets[92] = new Form();

    // One row per data row plus one spare, because at most one "..." gap row is inserted.
    this.widgets[92].init(1, table.length + 1, 0);
    this.widgets[92].setTitle((String)tbl.get("tl"), null, 1);

    int rankIdx = -1;

    for (int i = 0; i < table[0].length; i++)
    {
      if (!table[0][i].equals("rank"))
        continue;
      rankIdx = i;
      break;
    }

    int prevRank = 1;
    int rowIdx = 0;
    // only the first gap in the ranking is marked
    boolean gapped = false;
    for (int i = 1; i < table.length; i++)
    {
      String row = "";

      for (int j = 0; j < table[i].length; j++)
      {
        if (j == rankIdx)
          row = row + table[i][j] + ". ";
        else if (j == table[i].length - 2)
          row = row + table[i][j] + ": ";
        else if (j == table[i].length - 1)
          row = row + table[i][j];
        else {
          row = row + table[i][j] + " ";
        }
      }
      // A jump of more than one from the previous rank inserts "..." once. prevRank starts at 1,
      // so a first row ranked 5 is preceded by the gap. A rank that is not a number makes
      // Integer.parseInt throw.
      if ((rankIdx > -1) && (!gapped))
      {
        int r;
        if ((r = Integer.parseInt(table[i][rankIdx])) > prevRank + 1)
        {
          this.widgets[92].setText(rowIdx++, 1, "...", null, 0);
          gapped = true;
        }

        prevRank = r;
      }

      this.widgets[92].setText(rowIdx++, 1, row, null, 0);
    }

    this.widgets[92].setSoftKey(5, 1);
    this.widgets[92].setSize(panelWidth, panelHeight);
  }

  /**
   * Builds status menu 82 from the profile name, PIN, scores and verification state. The left
   * command depends on the state: 30 leads to 93, 12 leads to 97, and state 3 has none.
   */
  public final void buildStatusMenu()
  {
    this.widgets[82] = new Form();
    this.widgets[82].init(1, 5, 0);
    this.widgets[82].setTitle(Resources.getString(668), null, 1);

    String msg = Resources.format(Resources.getString(670), new String[] { DCFish.playerProfile.playerName });
    this.widgets[82].setText(0, 1, msg, null, 0);

    // A PIN shorter than 4 characters is shown as a fixed string instead of its digits.
    if (DCFish.getPin().length() < 4)
      msg = Resources.format(Resources.getString(671), new String[] { Resources.getString(685) });
    else {
      msg = Resources.format(Resources.getString(671), new String[] { "" + DCFish.getPin() });
    }
    this.widgets[82].setText(1, 1, msg, null, 0);

    msg = Resources.format(Resources.getString(672), new String[] { "" + DCFish.playerProfile.getTotalScore() });
    this.widgets[82].setText(2, 1, msg, null, 0);

    msg = Resources.format(Resources.getString(673), new String[] { "" + DCFish.playerProfile.getDisplayScore() });
    this.widgets[82].setText(3, 1, msg, null, 0);

    switch (DCFish.getVerifyState())
    {
    case 0:
      msg = "\\n" + Resources.getString(674);
      this.widgets[82].setText(4, 1, msg, null, 0);
      this.widgets[82].setSoftKey(30, 0);
      break;
    case 1:
    case 2:
      msg = "\\n" + Resources.getString(675);
      this.widgets[82].setText(4, 1, msg, null, 0);
      this.widgets[82].setSoftKey(12, 0);
      break;
    case 3:
      msg = "\\n" + Resources.getString(676);
      this.widgets[82].setText(4, 1, msg, null, 0);
      break;
    default:
      break;
    }

    this.widgets[82].setSoftKey(5, 1);
    this.widgets[82].setSize(panelWidth, panelHeight);
  }

  /**
   * Runs setState again for the current menu, which resets its form and reruns its music and
   * camera setup.
   */
  public final void refresh()
  {
    if (this.curMenu != -1) {
      setState(this.curMenu);
    }
  }

  /**
   * Turns on auto mode with the given name, rebuilds the item lists and moves the camera to the
   * avatar in mode 1004.
   */
  private void applyName(String name)
  {
    DCFish.playerProfile.setAutoMode(true);
    DCFish.playerProfile.playerName = name;

    buildWardrobeLists();
    this.nextMenu = 1004;
  }

  /**
   * Interrupts the current menu with dialog 99 and remembers it in savedMenu. Nothing happens when
   * dialog 99 is already shown or queued, or no menu is active, so savedMenu is never overwritten
   * with 99.
   */
  public final void queueMenu()
  {
    if ((this.curMenu == 99) || (this.curMenu == -1) || (this.nextMenu == 99)) return;
    this.savedMenu = this.curMenu;

    this.nextMenu = 99;
  }

  /**
   * Draws the dimmed world and an empty centered panel of the full panel size as a backdrop before
   * a list opens.
   */
  private void paintBackdrop(Graphics g)
  {
    paintWorld(g, true);

    int x = Resources.getScreenWidth() - panelWidth >> 1;
    int y = Resources.getScreenHeight() - panelHeight >> 1;

    Form.fillGradient(g, x, y, panelWidth, panelHeight, 10397814, 12632627, 4);

    Rng.drawFrame(g, x, y, panelWidth, panelHeight, 0);
  }

  /**
   * Raises action act. While the session is invalid, every action except 5 is replaced by dialog
   * 101, which returns to the current menu when closed.
   */
  private void setAction(int act)
  {
    if ((DCFish.sessionInvalid) && (act != 5))
    {
      this.returnMenu = this.curMenu;
      this.nextMenu = 101;
      return;
    }

    this.pendingAction = act;
  }

  /**
   * Drops all forms and bars; loadStep must run its final step again before the menu can be shown.
   */
  public final void reset()
  {
    this.labels = null;
    this.listMenus = null;
    this.widgets = new Form[107];
  }

  /**
   * Keeps selectedPlayer valid after the player count shrinks, falling back to player 0.
   */
  public final void clampSelection(int pCount)
  {
    if (this.selectedPlayer >= pCount) this.selectedPlayer = 0;
  }

}
