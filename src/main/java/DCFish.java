/*
 * Runs the whole game as one state machine held in integer states, where changeState only records
 * nextState and applyStateChange makes it current at the start of the next onTick, running any
 * entry work such as activating a form or resetting input. onTick dispatches the current state to
 * loading, logo, game, form and dialog handlers; states it does not handle fall through to
 * updateRequest (server request states) and then to updateMainMenu (the main menu, state 3). Each
 * server exchange uses two states: the first builds a ServerRequest, runs it on its own Thread and
 * polls it each tick, and the second reads the parsed response kept in responseData. onKeyEvent
 * and paint switch on the same state numbers, and both do nothing while a state change is pending.
 * Progress is stored in the "data" record by saveData and read by loadData in the same field
 * order, and volume and language go to the "set" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCFish extends GameMidlet
{
    /**
     * State requested by changeState and applied on the next tick; -1 means no change is pending,
     * and while it is set, key events and painting are skipped.
     */
    private static int nextState;
    private static int currentState;
    /**
     * Two settings forms, created during start-up: slot 0 is the language list (only when more
     * than one language exists) and slot 1 is the sound on/off form from createSoundMenu.
     */
    private static Form[] menus;
    /**
     * Menu slot waiting to be activated by applyMenuSelection; -1 means none.
     */
    private static int pendingMenu;
    private static int menuIndex;
    private static Image logoImage;
    public static Image backgroundImage;
    /**
     * Milliseconds spent on the current logo screen; updateLogo moves on at 5000, and a key press
     * jumps it straight there.
     */
    private static int timer;
    private Thread networkThread;
    /**
     * Request in progress or just finished; null in a request-starting state means the next tick
     * creates and starts a new one.
     */
    private ServerRequest networkTask;
    /**
     * Parallel to savedCafePasscodes: entry i of each array belongs to the same saved cafe, filled
     * by addSavedCafe and restored by loadData.
     */
    private String[] savedCafeNames;
    private String[] savedCafePasscodes;
    /**
     * Set to 1 when link property 13 is missing or "nolink"; loadData keeps 1 or 2 over the saved
     * value as described there.
     */
    public static int linkMode;
    public static boolean sessionInvalid;
    private static Rng gameScreen;
    public static GameMenu mainMenuScreen;
    /**
     * Shared progress counter whose range depends on the state: state 4 uses 10 to 19 for setup
     * and 20 upward for menu load steps, states 6 to 8 go from 40 to 100, rebuildMenu uses 50 and
     * 100 to 106, and state 10 counts game load steps from 0.
     */
    private static int loadStep;
    private static Image smallFontImage;
    private static Image largeFontImage;
    private static boolean settingsLoaded;
    public static Item barBackground;
    public static Item barFrame;
    public static Item barFill;
    public static Item barIcon;
    public static Item levelIcon;
    public static Item emptyLevelIcon;
    /**
     * Menu id handed to the main menu as nextMenu when state 4 finishes loading; 0 means none.
     */
    private int pendingDialog;
    private static Form statusForm;
    private static Form confirmForm;
    private static Form levelUpForm;
    private static Form levelInfoForm;
    private static Form pointsForm;
    private static Form trophyForm;
    private static Form offlineForm;
    public static GameState playerProfile;
    public static GameLevel playerCafe;
    private boolean resetData;
    private static boolean languageChosen;
    public static int language;
    private boolean saveDisabled;
    public static boolean networkCancelled;
    /**
     * Starts true and is not read or written anywhere else in this class.
     */
    public static boolean connectionIdle = true;
    public static boolean gameReady;
    public static boolean loadingDrawn;
    private static Item loadingSprite;
    private static Item spinnerSprite;
    private static String loadingText;
    /**
     * Bonus points from the last round, counted down one per tick on the points form (state 16) or
     * cleared at once by the accept key.
     */
    private static int bonusPoints;
    private static int scorePoints;
    /**
     * Parsed response of the last request that finished with status 0; cleared by createRequest
     * and by finishRequest so a later state never reads an older response.
     */
    private Hashtable responseData;
    /**
     * Vertical position of the score bar on the main menu; negative values hide it above the
     * screen, and paintScoreBar moves it one pixel per paint toward 0 or back up.
     */
    private int barY;
    private int pointsFormY;
    private int pointsTextY;
    private String token;
    private int cafeId;
    private static String pin;
    /**
     * 0 after a reset, 1 for the "outofband" verify mode, 2 for "ingame", 3 once a pin is
     * confirmed by login, migration or validation.
     */
    private static int verifyState;
    public static boolean groupPending;
    /**
     * Upload counter sent as "ucnt"; reset to 1 on new data or on error code 11, and raised after
     * each successful or failed upload.
     */
    private int uploadCount;
    private static boolean menuRebuildPending;
    private static String[][] languages;
    private static int selectedLanguage;
    private static boolean languageChanged;
    public static Item[] trophyIcons;
    private int messagesSent;
    private boolean returnToMenu;
    public static boolean savePending;
    /**
     * Score total used for the 50000-point trophy; each time it passes 50000 that amount is taken
     * off, so the remainder carries over.
     */
    private int accumulatedScore;
    private boolean loggedOut;
    private int initStep;
    /**
     * Leaderboard entries keyed by the upper-cased board name, each a Hashtable with "nm", "tl",
     * "gid" and, once loaded, "td" cell data.
     */
    private Hashtable rankData;
    /**
     * Maps the board position as a decimal string ("0", "1", ...) to the key used in rankData,
     * keeping the server's order for menus.
     */
    private Hashtable rankOrder;
    private boolean confirmPending;
    public static String hotCafeUrl;
    public static String hotCafeLabel;
    public static String hotCafeCode;
    public static boolean hotCafeChanged;
    public static boolean hotCafeAvailable;
    private boolean cafeJoined;
    private boolean levelUpPending;
    private boolean syncPending;
    public static boolean restrictedMode;
    public static boolean messengerEnabled;
    public static boolean linkPanelEnabled;
    public static boolean linkEnabled;
    private static SessionScreen sessionScreen;
    /**
     * Maps a trophy tag (Integer) to a Vector holding the display name at index 0 and an index
     * into trophyIcons at index 1.
     */
    public static Hashtable trophyTable;
    public static String pendingAccountName;
    private boolean createCafePending;
    private boolean restorePending;
    private boolean saveOnLoad;
    private int frameTime;
    public static int frameDelta;
    /**
     * Milliseconds left before another soft-key command is accepted; set to 300 on each command
     * and reduced in onTick.
     */
    public static int commandTimer;
    /**
     * cafePointsLeft, cafePointsMax, goalLeft and goalMax are snapshots taken at round end so the
     * points form can animate both bars as bonusPoints drains.
     */
    private int cafePointsLeft;
    private int cafePointsMax;
    private int goalLeft;
    private int goalMax;
    private boolean hasGoal;
    /**
     * String id shown in the trophy dialog for trophyId.
     */
    private int trophyText;
    /**
     * Tag of a trophy waiting to be shown after the points form or save screen; -1 means none.
     */
    private int trophyId = -1;
    private int pointsFormHeight;
    private String[] goalLines;
    private String[] cafeLines;
    private int dialogY;
    /**
     * Set to 5 when a paused game was left for the menu, so the next new game restarts from
     * Rng.savedPage; -1 otherwise.
     */
    public static int returnState = -1;
    private static boolean skipRefresh = false;
    private static boolean newGamePending;
    public static boolean levelInfoShown;
    private static boolean settingsDirty;
    public static int notificationCount;
    private boolean profileMerge;
    private boolean fetchHotCafe;
    private static boolean linkPanelReady;
    private static boolean resizePending;
    /**
     * afterSessionState, afterSessionMenu and afterSessionDialog say where to go, which settings
     * menu to open and which main menu id to show once the session screen (state 56) reports it is
     * done.
     */
    private static int afterSessionState = -1;
    private static int afterSessionMenu = -1;
    private static int afterSessionDialog = 106;
    private static boolean skipMenuMusic;
    /**
     * Width of the bar fill image, cached by createForms for the points form bars.
     */
    public static int barWidth;
    public static boolean repaintNeeded;
    public static boolean cafeCreated;

    public final Renderer createRenderer()
    {
        return new Renderer();
    }

    /**
     * Routes a key to the handler of the current state; type 0 is a key press and type 3 a
     * soft-key command in this code. Keys are dropped while a state change is pending so input
     * never reaches a screen that is about to be replaced.
     */
    public final void onKeyEvent(int keyCode, int type)
    {
        if (nextState != -1) {
            return;
        }
        int key = Resources.getKeyNumber(keyCode);
        // Number key 5 pressed acts as accept, the same as a soft key whose command type is 0.
        int acceptKey = type == 0 && key == Canvas.KEY_NUM5 ? 1 : 0;
        // Commands are rate-limited: one is taken and the next ones are ignored until commandTimer
        // has run down from 300 ms in onTick.
        if (type == 3) {
            if (commandTimer > 0) {
                return;
            }
            commandTimer = 300;
        }
        int backKey = 0;
        if (type == 3) {
            // Command type 0 counts as accept and 2 as back; if the lookup throws, the whole event
            // is dropped.
            try {
                int softKey = Resources.getCommandType(keyCode);
                acceptKey |= softKey == 0 ? 1 : 0;
                backKey = softKey == 2 ? 1 : 0;
            } catch (Exception ex) {
                return;
            }
        }
        switch (currentState) {
        case 0:
        case 19:
            menus[menuIndex].handleKey(keyCode, type);
            // Moving the cursor on the language list only flags the change; updateSettingsMenu
            // updates the soft-key label to the new language on the next tick.
            if (menuIndex == 0 && selectedLanguage != menus[menuIndex].selectedIndex) {
                languageChanged = true;
                return;
            }
            break;

        case 1:
        case 2:
            if (type == 0) {
                // Any key on a logo screen forces the timer to the 5000 ms limit, so updateLogo
                // advances right away.
                timer = 5000;
            }
            updateLogo();
            return;

        case 3:
            if (mainMenuScreen != null) {
                mainMenuScreen.onKey(type, keyCode);
                return;
            }
            break;

        case 9:
            if (gameScreen != null) {
                gameScreen.onKey(type, keyCode);
                return;
            }
            break;

        case 11:
            Messenger.onKey(keyCode, type);
            return;

        case 12:
            LinkPanel.onKey(keyCode, type);
            return;

        // Status form shown after a round: accept leaves the game and reloads with a menu dialog,
        // back goes to level info or back into the game.
        case 13:
            levelInfoShown = false;
            if (acceptKey != 0) {
                gameScreen.leave();
                // In auto mode the dialog id is 11 plus the slot type of the previous index, so
                // slot type 2 gives dialog 13; otherwise dialog 16.
                if (!playerProfile.isAutoMode()) {
                    pendingDialog = 16;
                } else {
                    pendingDialog = 11 + playerProfile.getSlotType(playerProfile.getPreviousIndex());
                }
                saveOnLoad = true;
                // When a confirmation is owed, state 57 is shown first and saveOnLoad tells it
                // whether to continue to the reload (true) or to the game (false).
                if (!confirmPending) {
                    changeState(4);
                    return;
                }
                changeState(57);
                return;
            }
            if (backKey != 0) {
                // Back shows level info once (state 15 sets levelInfoShown) and then returns to
                // the game; in the last stage or with a visible current goal it goes straight
                // back.
                if (!playerCafe.isLastStage() && playerProfile.getCurrentIfVisible() == -1) {
                    if (!levelInfoShown) {
                        changeState(15);
                        return;
                    }
                    break;
                }
                if (!confirmPending) {
                    changeState(10);
                    return;
                }
                saveOnLoad = false;
                changeState(57);
                return;
            }
            statusForm.handleKey(keyCode, type);
            return;

        case 14:
            if (acceptKey != 0) {
                gameScreen.leave();
                syncAccount();
                return;
            }
            if (backKey != 0) {
                changeState(10);
                return;
            }
            levelUpForm.handleKey(keyCode, type);
            return;

        case 15:
            levelInfoShown = true;
            if (acceptKey != 0) {
                changeState(10);
                return;
            }
            levelInfoForm.handleKey(keyCode, type);
            return;

        // Points form: the first accept while points are still counting applies the rest at once,
        // e.g. bonusPoints 40 and goalLeft 100 leaves goalLeft 60; the next accept shows a pending
        // trophy, and the one after that moves on to the results.
        case 16:
        case 60:
        case 61:
            if (acceptKey != 0) {
                if (bonusPoints != 0) {
                    goalLeft -= bonusPoints;
                    cafePointsLeft -= bonusPoints;
                    bonusPoints = 0;
                    Resources.resetInput();
                    Resources.playSound(1, 0);
                    return;
                }
                if (trophyId != -1) {
                    // Element 1 of a trophyTable entry is the index into trophyIcons.
                    int iconIndex = (Integer) ((Vector) trophyTable.get(new Integer(trophyId))).elementAt(1);
                    showTrophy(trophyText, iconIndex);
                    trophyId = -1;
                    return;
                }
                showResults();
                return;
            }
            break;

        // Trophy dialog: when it was raised from the main menu (returnToMenu), accept goes back
        // there without restarting the menu music; otherwise the results follow.
        case 17:
            if (acceptKey != 0) {
                if (returnToMenu) {
                    returnToMenu = false;
                    skipMenuMusic = true;
                    changeState(3);
                    return;
                }
                showResults();
                return;
            }
            trophyForm.handleKey(keyCode, type);
            return;

        // Offline notice: accept reloads with a save and flags cafeJoined so the loaded cafe is
        // marked paused; back returns to the game.
        case 18:
            if (acceptKey != 0) {
                cafeJoined = true;
                saveOnLoad = true;
                changeState(4);
                gameScreen.leave();
                return;
            }
            if (backKey != 0) {
                changeState(10);
                return;
            }
            offlineForm.handleKey(keyCode, type);
            break;

        // Error screen for a failed request: accept decides where to go from the request type and
        // error code, and any other key goes to the request's own message display.
        case 20:
            if (acceptKey != 0) {
                // Error code 3 wipes all saved data through resetData and reloads.
                if (networkTask.errorCode == 3) {
                    resetData = true;
                    changeState(4);
                    sessionInvalid = false;
                    playerCafe = null;
                    cafeJoined = false;
                    levelUpPending = false;
                } else {
                    switch (networkTask.requestType) {
                    case 0:
                        // For request type 0 a 200 code moves on to state 45 with a cafe to be
                        // created afterwards.
                        if (networkTask.errorCode == 200) {
                            createCafePending = true;
                            sessionInvalid = false;
                            changeState(45);
                            break;
                        }
                        if (linkMode == 1) {
                            pendingDialog = 100;
                        }
                        changeState(4);
                        break;

                    case 1:
                        // For request types 1, 10 and 11 the listed codes return to the main menu
                        // with a menu id for retrying; other codes reload through state 4.
                        if (networkTask.errorCode != 100 && networkTask.errorCode != 101 && networkTask.errorCode != 102) {
                            if (linkMode == 1) {
                                pendingDialog = 74;
                            }
                            changeState(4);
                            break;
                        }
                        changeState(3);
                        sessionInvalid = false;
                        mainMenuScreen.nextMenu = 83;
                        break;

                    case 10:
                        if (networkTask.errorCode != 1200 && networkTask.errorCode != 1201 && networkTask.errorCode != 1202
                                && networkTask.errorCode != 1213 && networkTask.errorCode != 1214) {
                            changeState(4);
                            break;
                        }
                        sessionInvalid = false;
                        changeState(3);
                        mainMenuScreen.nextMenu = 68;
                        break;

                    case 11:
                        if (networkTask.errorCode != 1204 && networkTask.errorCode != 1205) {
                            changeState(4);
                            break;
                        }
                        sessionInvalid = false;
                        changeState(3);
                        mainMenuScreen.nextMenu = 89;
                        break;

                    case 14:
                        // Type 14 drops all leaderboard data so it is fetched again; type 15 only
                        // drops the loaded tables.
                        clearRankTables(true);
                        changeState(3);
                        mainMenuScreen.nextMenu = 1001;
                        if (networkTask.errorCode > 0) {
                            sessionInvalid = false;
                        }
                        break;

                    case 15:
                        clearRankTables(false);
                        changeState(3);
                        mainMenuScreen.nextMenu = 91;
                        // Session state is only cleared when the response contains an "errors"
                        // entry.
                        if (networkTask.errorCode > 0 && networkTask.getResponse().contains("errors")) {
                            sessionInvalid = false;
                        }
                        break;

                    case 16:
                        sessionInvalid = false;
                        changeState(3);
                        mainMenuScreen.nextMenu = 96;
                        break;

                    // Types 19 and 20 leave the state unchanged; networkTask is still cleared
                    // below.
                    case 19:
                    case 20:
                        break;

                    default:
                        playerCafe = null;
                        cafeJoined = false;
                        levelUpPending = false;
                        if (linkMode == 1) {
                            pendingDialog = 100;
                        }
                        changeState(4);
                        break;
                    }
                }
                // The finished task is discarded so the next request state starts a fresh one.
                networkTask = null;
                return;
            }
            networkTask.handleKey(keyCode, type);
            return;

        // While a request is running, back only raises networkCancelled; the request keeps going,
        // and finishRequest then skips saving and session clean-up.
        case 21:
        case 23:
        case 25:
        case 27:
        case 29:
        case 31:
        case 33:
        case 35:
        case 37:
        case 39:
        case 41:
        case 43:
        case 45:
        case 47:
        case 49:
        case 51:
        case 52:
        case 54:
            if (backKey != 0) {
                networkCancelled = true;
                return;
            }
            break;

        case 56:
            sessionScreen.handleKey(keyCode, type);
            return;

        case 57:
            if (acceptKey != 0) {
                confirmPending = false;
                if (saveOnLoad) {
                    changeState(4);
                    return;
                }
                changeState(10);
                return;
            }
            confirmForm.handleKey(keyCode, type);
            return;

        default:
            break;
        }
    }

    /**
     * Builds a new trophy form each time: the string for textId is inserted into the trophy
     * template, the icon comes from trophyIcons[iconIndex], and state 17 shows it.
     */
    private static void showTrophy(int textId, int iconIndex)
    {
        trophyForm = new Form();
        trophyForm.init(1, 2, 3);
        trophyForm.setTitle(Resources.getString(606), null, 1);
        String template = Resources.getString(607);
        String message = Resources.format(template, new String[] {
            Resources.getString(textId)
        });
        trophyForm.setItem(0, 1, null, trophyIcons[iconIndex], 0);
        trophyForm.setText(1, 1, message, null, 0);
        trophyForm.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
        trophyForm.setFont(GameMenu.smallFont);
        trophyForm.setSoftKey(1, 0);
        changeState(17);
    }

    /**
     * Reacts to events from GameMidlet by action code: 2 restarts the start-up sequence (state 5)
     * and fetches the hot cafe after the next upload, 0 takes the link panel or a paused game back
     * to the menu, 1 marks all forms for redrawing, 5 shows the session screen and 4 records a
     * screen resize for onTick.
     */
    public final void setState(int action)
    {
        if (action == 2) {
            changeState(5);
            loggedOut = true;
            fetchHotCafe = true;
            return;
        }
        if (action == 0) {
            loadingDrawn = false;
            if (currentState == 12) {
                mainMenuScreen.nextMenu = -1;
                returnState = currentState;
                skipMenuMusic = true;
                changeState(3);
            }
            // A game on layer 5 is left for the menu with returnState 5, so the next new game in
            // applyStateChange resumes at Rng.savedPage.
            if (currentState == 9) {
                gameScreen.setPaused(true);
                if (gameScreen.activeLayer == 5) {
                    changeState(3);
                    mainMenuScreen.queueMenu();
                    skipMenuMusic = true;
                    returnState = 5;
                }
            }
            // Without a running request, the main menu or link panel is asked to queue its menu
            // again.
            if (networkTask == null && (currentState == 3 || currentState == 12)) {
                mainMenuScreen.queueMenu();
                return;
            }
        } else {
            if (action == 1) {
                Form.invalidateAll();
                return;
            }
            if (action == 5) {
                changeState(56);
                return;
            }
            if (action == 4) {
                resizePending = true;
                loadingDrawn = false;
                // For these states the menu is not on screen, so skipRefresh tells handleResize
                // not to queue it again.
                if (currentState == 5 || currentState == 1 || currentState == 2 || currentState == 4 || currentState == 0
                        || currentState == 11 || currentState == 8 || currentState == 7 || currentState == 6
                        || currentState == 20 || currentState == -1) {
                    skipRefresh = true;
                }
            }
        }
    }

    /**
     * Drives the server request states and returns false for any other state so onTick can try
     * updateMainMenu. Start states create a request on first entry, poll it with update(timestep),
     * and on finish move to their result state, or to state 20, where the error is shown.
     */
    public final boolean updateRequest(int timestep)
    {
        boolean handled = true;
        // The response is picked up once, as soon as the task finishes with status 0, and kept in
        // responseData for the result state that reads it.
        if (responseData == null && networkTask != null && networkTask.finished && networkTask.status == 0) {
            responseData = networkTask.getResponse();
        }
        switch (currentState) {
        case 21:
            if (networkTask == null) {
                requestSaveProfile();
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    networkTask = null;
                    changeState(22);
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 22:
            if (responseData != null) {
                syncPending = true;
                changeState(37);
            }
            return handled;

        case 23:
            if (networkTask == null) {
                requestRegister();
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    String accountName;
                    // When the register response carries "un", the task is turned into a status 8
                    // message with that name and kept, so state 24 can pass it to the error screen
                    // for display.
                    if ((accountName = (String) getResponseValue("un")) != null) {
                        String message = Resources.format(Resources.getString(625), new String[] {
                            new StringBuffer().append("").append(accountName).toString()
                        });
                        networkTask.setStatus(8, 200);
                        networkTask.setMessage(617, message);
                    } else {
                        networkTask = null;
                    }
                    changeState(24);
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 24:
            if (responseData != null) {
                // The session token from "tok" is kept in memory here and stored by saveData
                // below.
                token = getResponseValue("tok").toString();
                String accountName;
                if ((accountName = (String) getResponseValue("un")) != null) {
                    playerProfile.playerName = accountName;
                    changeState(20);
                } else {
                    // Without "un", the account is new and the login chain continues at state 45
                    // with a cafe to be created afterwards.
                    createCafePending = true;
                    changeState(45);
                }
                saveData();
            }
            return handled;

        case 25:
            if (networkTask == null) {
                startPinLoginTask(mainMenuScreen.pendingArgs[0], mainMenuScreen.pendingArgs[1]);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(26);
                    networkTask = null;
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 26:
            if (responseData != null) {
                // A successful pin login stores the token, account name and pin and marks the
                // account as verified (3).
                token = getResponseValue("tok").toString();
                pendingAccountName = mainMenuScreen.pendingArgs[0];
                pin = mainMenuScreen.pendingArgs[1];
                verifyState = 3;
            }
            // uploadCount restarts at 1 and restorePending makes nextLoginStep fetch the stored
            // profile (state 29) after the trophy list.
            uploadCount = 1;
            restorePending = true;
            changeState(45);
            return handled;

        case 27:
            if (networkTask == null) {
                requestVerify(mainMenuScreen.pendingArgs[0]);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(28);
                    networkTask = null;
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 28:
            if (responseData != null) {
                String verifyMode;
                // The verify mode picks both the stored verify state and the main menu page:
                // "ingame" gives 2, "outofband" gives 1; any other value leaves both as they were.
                if ((verifyMode = getResponseValue("vm").toString()).equals("ingame")) {
                    verifyState = 2;
                    mainMenuScreen.nextMenu = 95;
                } else if (verifyMode.equals("outofband")) {
                    verifyState = 1;
                    mainMenuScreen.nextMenu = 94;
                }
                saveData();
            }
            changeState(3);
            return handled;

        case 29:
            if (networkTask == null) {
                sendRequest(3, true);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(30);
                    networkTask = null;
                    return handled;
                }
                if (networkTask.status == 8) {
                    // Error 1950 on a profile fetch: with a pack loaded, all data is wiped and
                    // reloaded; outside auto mode menu 16 is shown; in auto mode the local profile
                    // is uploaded instead (state 33).
                    if (networkTask.errorCode == 1950) {
                        if (playerCafe.hasPack()) {
                            resetData = true;
                            changeState(4);
                            playerCafe = null;
                        } else if (!playerProfile.isAutoMode()) {
                            changeState(3);
                            mainMenuScreen.nextMenu = 16;
                        } else {
                            pendingAccountName = null;
                            changeState(33);
                        }
                        networkTask = null;
                        return handled;
                    }
                    changeState(20);
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 30:
            if (responseData != null) {
                // "prof" holds "props" and "inv"; the server profile replaces the local one and
                // turns auto mode on, keeping a pending account name if one was set.
                Hashtable profile = (Hashtable) getResponseValue("prof");
                Hashtable props = (Hashtable) profile.get("props");
                Vector inventory = (Vector) profile.get("inv");
                playerProfile.fromMap(props, inventory, true);
                playerProfile.setAutoMode(true);
                if (pendingAccountName != null) {
                    playerProfile.playerName = pendingAccountName;
                    pendingAccountName = null;
                }
            }
            changeState(35);
            return handled;

        case 31:
            if (networkTask == null) {
                // A code typed in the menu is sent as the passcode; without one the join request
                // carries no passcode.
                if (GameMenu.enteredCode != null) {
                    requestJoinCafe(GameMenu.enteredCode);
                    return handled;
                }
                requestJoinCafe(null);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    GameMenu.enteredCode = null;
                    changeState(32);
                    networkTask = null;
                    return handled;
                }
                if (networkTask.status == 8) {
                    // A rejected typed code is dropped and firstRun is set before the error screen
                    // is shown.
                    if (GameMenu.enteredCode != null && (networkTask.errorCode == 1205 || networkTask.errorCode == 1204)) {
                        GameMenu.enteredCode = null;
                        GameMenu.firstRun = true;
                        sessionInvalid = false;
                        changeState(20);
                        return handled;
                    }
                    changeState(20);
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        // States 32 and 42 apply the cafe data and then break out of the switch, so finishRequest
        // at the end saves and reloads.
        case 32:
        case 42:
            if (responseData != null) {
                getResponseValue("name").toString();
                cafeId = (Integer) getResponseValue("cafeid");
            }
            applyCafeResponse();
            break;

        case 33:
            if (networkTask == null) {
                requestReplaceProfile();
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(34);
                    networkTask = null;
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 34:
            if (responseData != null) {
                changeState(31);
            }
            return handled;

        case 35:
            if (networkTask == null) {
                requestCafeInfo();
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(36);
                    networkTask = null;
                    return handled;
                }
                // Error 1208 is not shown as an error: the flow goes on to join a cafe (state 31)
                // with the session treated as valid.
                if (networkTask.errorCode == 1208) {
                    changeState(31);
                    sessionInvalid = false;
                    loggedOut = false;
                    networkTask = null;
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        // After a logout the cafe data is applied and the profile is uploaded (state 21) before
        // anything else; otherwise finishRequest runs.
        case 36:
            applyCafeResponse();
            if (loggedOut && !sessionInvalid) {
                changeState(21);
                loggedOut = false;
                return handled;
            }
            break;

        case 37:
            if (networkTask == null) {
                requestUploadScore();
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    networkTask = null;
                    changeState(38);
                    return handled;
                }
                // Error 11 invalidates the session and resets uploadCount to 1; any other failure
                // raises uploadCount. Both are saved before the error screen.
                if (networkTask.errorCode == 11) {
                    uploadCount = 1;
                    sessionInvalid = true;
                    saveData();
                    changeState(20);
                    return handled;
                }
                uploadCount++;
                saveData();
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 38:
            if (responseData != null) {
                uploadCount++;
                // The uploaded score is added to lastScore and the pending amount cleared, so the
                // next upload does not send it twice.
                playerProfile.lastScore = playerProfile.lastScore + playerProfile.getDisplayScore();
                playerProfile.pendingScore = 0;
                saveData();
                // After a restart through setState(2), the hot cafe is fetched once (state 43)
                // before the cafe info.
                if (fetchHotCafe) {
                    fetchHotCafe = false;
                    changeState(43);
                    return handled;
                }
                changeState(35);
            }
            return handled;

        case 39:
            if (networkTask == null) {
                requestCreateCafe(mainMenuScreen.pendingArgs[0]);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(40);
                    networkTask = null;
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 40:
            if (responseData != null) {
                cafeId = (Integer) getResponseValue("cafeid");
                // The passcode is stored as the cafe title; applyCafeResponse below rebuilds the
                // cafe and stores the same passcode again.
                playerCafe.title = getResponseValue("passcode").toString();
            }
            applyCafeResponse();
            finishRequest();
            cafeCreated = true;
            return handled;

        case 41:
            if (networkTask == null) {
                requestJoinCafe(mainMenuScreen.pendingArgs[0]);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(42);
                    networkTask = null;
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 43:
            if (networkTask == null) {
                sendRequest(12, true);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    networkTask = null;
                    changeState(44);
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        // "hotc" absent leaves hotCafeAvailable false; when present, hotCafeChanged is true if it
        // differs from the previous code, including when there was none before.
        case 44:
            if (responseData != null) {
                hotCafeAvailable = false;
                String previousCode = DCFish.hotCafeCode;
                DCFish.hotCafeCode = (String) getResponseValue("hotc");
                if (DCFish.hotCafeCode != null) {
                    hotCafeLabel = (String) getResponseValue("hclabel");
                    hotCafeUrl = (String) getResponseValue("hclink");
                    hotCafeAvailable = true;
                    hotCafeChanged = !DCFish.hotCafeCode.equals(previousCode);
                }
                changeState(35);
            }
            return handled;

        case 45:
            if (networkTask == null) {
                sendRequest(13, false);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    networkTask = null;
                    changeState(46);
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 46:
            if (responseData != null) {
                Vector trophyList;
                // The trophy table is only replaced when the response has a "tro" list; the "desc"
                // field holds the icon index as decimal text, e.g. "3" selects trophyIcons[3].
                if ((trophyList = (Vector) getResponseValue("tro")) != null) {
                    trophyTable = new Hashtable<>();
                    for (int i = 0; i < trophyList.size(); i++) {
                        Hashtable trophy = (Hashtable) trophyList.elementAt(i);
                        Integer tag = (Integer) trophy.get("tag");
                        String trophyName = (String) trophy.get("name");
                        Integer icon = new Integer(Integer.parseInt((String) trophy.get("desc")));
                        Vector entry = new Vector<>();
                        entry.addElement(trophyName);
                        entry.addElement(icon);
                        trophyTable.put(tag, entry);
                    }
                }
                // Ends the login chain: nextLoginStep picks profile upload, profile fetch or
                // profile merge from the pending flags.
                nextLoginStep();
            }
            return handled;

        case 47:
            if (networkTask == null) {
                requestLeaderboards();
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(48);
                    networkTask = null;
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 48:
            if (responseData != null) {
                // Rebuilds both rank tables from "lb"; for two boards, rankOrder becomes {"0" to
                // the first key, "1" to the second}.
                Vector boards = (Vector) getResponseValue("lb");
                rankData = new Hashtable<>();
                rankOrder = new Hashtable<>();
                if (boards != null) {
                    for (int i = 0; i < boards.size(); i++) {
                        Hashtable board = (Hashtable) boards.elementAt(i);
                        Hashtable rank = new Hashtable<>();
                        rank.put("nm", board.get("nm"));
                        rank.put("tl", board.get("tl"));
                        rank.put("gid", board.get("gid"));
                        String rankKey = ((String) board.get("nm")).toUpperCase();
                        rankData.put(rankKey, rank);
                        rankOrder.put(new StringBuffer().append("").append(i).toString(), rankKey);
                    }
                }
            }
            // The rank menu is built and shown even without a response, from whatever rankData now
            // holds.
            mainMenuScreen.buildRankMenu(rankData, rankOrder);
            changeState(3);
            mainMenuScreen.nextMenu = 91;
            return handled;

        case 49:
            if (networkTask == null) {
                // pendingArgs[0] is the board position string, translated through rankOrder to the
                // rankData entry whose group id is requested.
                Hashtable rank = (Hashtable) rankData.get(rankOrder.get(mainMenuScreen.pendingArgs[0]));
                requestLeaderboardTables(((Integer) rank.get("gid")).intValue());
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(50);
                    networkTask = null;
                    return handled;
                }
                // A status 8 reply is treated as a success: the status is reset and its response
                // read, so the placeholder rows set in requestLeaderboardTables stay for tables
                // that are absent.
                if (networkTask.status == 8) {
                    networkTask.setStatus(0, 0);
                    responseData = networkTask.getResponse();
                    changeState(50);
                    networkTask = null;
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 50:
            if (responseData != null) {
                Hashtable tables;
                if ((tables = (Hashtable) getResponseValue("tables")) != null) {
                    Enumeration tableNames = tables.keys();
                    while (tableNames.hasMoreElements()) {
                        String tableName = (String) tableNames.nextElement();
                        Hashtable rank = (Hashtable) rankData.get(tableName.toUpperCase());
                        Hashtable table = (Hashtable) tables.get(tableName);
                        int cols = (Integer) table.get("cols");
                        int rows = (Integer) table.get("rows");
                        Vector columns = (Vector) table.get("table");
                        // Row 0 holds the column headers and rows 1 to rows hold the values, so
                        // cols 2 and rows 3 give a 4 by 2 grid.
                        String[][] cells = new String[rows + 1][cols];
                        for (int col = 0; col < cols; col++) {
                            Hashtable column = (Hashtable) columns.elementAt(col);
                            Enumeration headers = column.keys();
                            while (headers.hasMoreElements()) {
                                String header = (String) headers.nextElement();
                                cells[0][col] = header;
                                Object values = column.get(header);
                                byte type;
                                // Only two value kinds are copied: type 12 is a String array and
                                // type 8 an Integer array, as reported by ServerConnection.typeOf;
                                // cells of any other kind stay null.
                                if ((type = ServerConnection.typeOf(values)) == 12) {
                                    String[] texts = (String[]) values;
                                    for (int row = 0; row < rows; row++) {
                                        cells[row + 1][col] = texts[row];
                                    }
                                    continue;
                                }
                                if (type == 8) {
                                    Integer[] numbers = (Integer[]) values;
                                    for (int row = 0; row < rows; row++) {
                                        cells[row + 1][col] = new StringBuffer().append("").append(numbers[row])
                                                .toString();
                                    }
                                }
                            }
                        }
                        // Storing "td" gives the entry a fourth key, which updateMainMenu checks
                        // (size above 3) to show the table without asking the server again.
                        rank.put("td", cells);
                    }
                }
                mainMenuScreen.buildTableMenu(rankData, (String) rankOrder.get(mainMenuScreen.pendingArgs[0]));
                changeState(3);
                mainMenuScreen.nextMenu = 92;
            }
            return handled;

        case 51:
            if (networkTask == null) {
                requestMigrate(mainMenuScreen.pendingArgs[0], mainMenuScreen.pendingArgs[1]);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    verifyState = 3;
                    pin = mainMenuScreen.pendingArgs[1];
                    saveData();
                    changeState(3);
                    mainMenuScreen.buildStatusMenu();
                    mainMenuScreen.nextMenu = 82;
                    networkTask = null;
                    return handled;
                }
                // Codes 100 and 102 are rewritten into status 8 code 102 with a fixed message
                // before the error screen.
                if (networkTask.errorCode == 100 || networkTask.errorCode == 102) {
                    networkTask.setStatus(8, 102);
                    networkTask.setMessage(669, Resources.getString(683));
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 52:
            if (networkTask == null) {
                sendRequest(17, true);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(53);
                    networkTask = null;
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 53:
            mainMenuScreen.nextMenu = 82;
            if (responseData != null) {
                // "val" true means the pin was confirmed: it is stored with verify state 3 and
                // menu 1001 is shown; false shows menu 98.
                if ((Boolean) getResponseValue("val")) {
                    verifyState = 3;
                    mainMenuScreen.nextMenu = 1001;
                    pin = getResponseValue("pin").toString();
                    saveData();
                } else {
                    mainMenuScreen.nextMenu = 98;
                }
            }
            changeState(3);
            mainMenuScreen.buildStatusMenu();
            return handled;

        case 54:
            if (networkTask == null) {
                sendRequest(18, true);
                return handled;
            }
            if (networkTask.finished) {
                if (networkTask.status == 0) {
                    changeState(55);
                    networkTask = null;
                    return handled;
                }
                if (networkTask.status == 8) {
                    // Error 1950 on a merge fetch wipes all saved data and reloads, as in state
                    // 29.
                    if (networkTask.errorCode == 1950) {
                        resetData = true;
                        changeState(4);
                        playerCafe = null;
                        networkTask = null;
                        return handled;
                    }
                    changeState(20);
                    return handled;
                }
                changeState(20);
                return handled;
            }
            networkTask.update(timestep);
            return handled;

        case 55:
            if (responseData != null) {
                // The server profile is loaded into a separate GameState and merged into the local
                // one; profileMerge tells applyCafeResponse to merge the member counts too.
                GameState profile = new GameState(playerProfile.playerName, playerProfile.mode, false);
                Hashtable profileData = (Hashtable) getResponseValue("prof");
                profile.fromMap((Hashtable) profileData.get("props"), (Vector) profileData.get("inv"), true);
                profile.world = playerCafe;
                playerProfile.mergeFrom(profile);
                playerProfile.transferScore(profile);
                profileMerge = true;
            }
            changeState(35);
            return handled;

        // States 60 and 61 are claimed here so they never reach updateMainMenu; onTick does no
        // other work for them.
        case 60:
        case 61:
            return handled;

        default:
            return false;
        }
        // Reached only by the states that break out of the switch (32, 42 and 36 when not logged
        // out).
        finishRequest();
        return handled;
    }

    /**
     * Returns the value for key from the current response, or null when absent; responseData must
     * not be null when it is called.
     */
    private Object getResponseValue(String key)
    {
        if (responseData.containsKey(key)) {
            return responseData.get(key);
        }
        return null;
    }

    /**
     * Ends a request flow by reloading through state 4; when the user cancelled, saving, session
     * reset and rank clean-up are skipped and the response is kept.
     */
    private void finishRequest()
    {
        if (!networkCancelled) {
            saveData();
            sessionInvalid = false;
            responseData = null;
            clearRankTables(true);
        }
        changeState(4);
    }

    /**
     * Rebuilds playerCafe from a cafe response ("cafeid", "passcode", "name", progress "pr" and
     * members "ava"); a name other than the profile's current world is stored as a saved cafe and
     * flagged as newly joined. playerCafe must already exist because its old stage is read first.
     */
    private void applyCafeResponse()
    {
        if (responseData != null) {
            cafeId = (Integer) getResponseValue("cafeid");
            String passcode = getResponseValue("passcode").toString();
            String cafeName = getResponseValue("name").toString();
            int oldLevel = playerCafe.stage;
            if (!cafeName.equals(playerProfile.getWorldName())) {
                addSavedCafe(cafeName, passcode);
                playerCafe = new GameLevel(cafeName, 0);
                cafeJoined = true;
            } else {
                playerCafe = new GameLevel(cafeName, 0);
            }
            playerProfile.world = playerCafe;
            playerCafe.reset();
            playerCafe.title = passcode;
            Hashtable progress = (Hashtable) getResponseValue("pr");
            playerCafe.progress = (Integer) progress.get("sc");
            playerCafe.stage = (Integer) progress.get("le");
            playerCafe.total = (Integer) progress.get("nt");
            // A higher stage than before marks the cafe finished, e.g. old stage 2 and new stage 3
            // gives true; the same stage gives false.
            if (playerCafe.stage > oldLevel) {
                playerCafe.finished = true;
            } else {
                playerCafe.finished = false;
            }
            playerProfile.world = playerCafe;
            Vector members;
            // Members are read only when not logged out, matching requestCafeInfo, which asks for
            // them only in that case.
            if (!loggedOut && (members = (Vector) getResponseValue("ava")) != null) {
                int memberIndex = 1;
                for (int i = 0; i < members.size(); i++) {
                    Hashtable member = (Hashtable) members.elementAt(i);
                    String memberName = (String) member.get("name");
                    Hashtable props = (Hashtable) member.get("props");
                    // The player's own entry is matched ignoring case and is not added as a
                    // member; it is used for a pending merge or, failing that, to take the group
                    // name "gr".
                    if (memberName.toUpperCase().equals(playerProfile.playerName.toUpperCase())) {
                        Vector inventory = (Vector) member.get("inv");
                        if (profileMerge) {
                            GameState profile = new GameState(playerProfile.playerName, playerProfile.mode, false);
                            profile.fromMap(props, inventory, false);
                            profile.world = playerCafe;
                            playerProfile.mergeCounts(profile);
                            profileMerge = false;
                        } else if (groupPending) {
                            playerProfile.name = (String) props.get("gr");
                            groupPending = false;
                        }
                    } else {
                        Vector inventory = (Vector) member.get("inv");
                        // Other members are numbered from 1 upward in response order.
                        playerCafe.addPlayer(memberIndex, memberName, props, inventory);
                        memberIndex++;
                    }
                }
            }
        }
    }

    /**
     * Handles the main menu (state 3): each result code from GameMenu.update starts a game, opens
     * a screen or begins a request chain, and returns false for any other state. Request chains
     * check sessionInvalid first and go through the login chain (state 45) when it is set.
     */
    public final boolean updateMainMenu(int timestep)
    {
        boolean handled = true;
        switch (currentState) {
        case 3: {
            switch (mainMenuScreen.update(timestep)) {
            case 1:
                gameScreen = Rng.getInstance();
                bonusPoints = 0;
                // When the session screen wants to appear, it is shown first and the game or game
                // loading state is stored to follow it.
                if (sessionScreen.show(3)) {
                    changeState(56);
                    if (gameReady) {
                        Resources.stopSounds();
                        afterSessionState = 9;
                        afterSessionDialog = 106;
                        break;
                    }
                    afterSessionState = 10;
                    afterSessionDialog = 106;
                    break;
                }
                if (gameReady) {
                    Resources.stopSounds();
                    changeState(9);
                    break;
                }
                changeState(10);
                break;

            case 2:
                changeState(11);
                break;

            case 3:
                changeState(12);
                break;

            case 4:
                resetData = true;
                mainMenuScreen.reset();
                this.accumulatedScore = 0;
                changeState(4);
                break;

            case 5:
                createCafePending = false;
                restorePending = false;
                if (!loggedOut && !sessionInvalid) {
                    changeState(21);
                } else {
                    changeState(45);
                }
                saveData();
                break;

            case 6:
                saveData();
                // An empty token means no account yet, so the account is registered (state 23);
                // otherwise the login chain restores the stored profile.
                if (token.length() == 0) {
                    loggedOut = false;
                    GameMenu.firstRun = false;
                    changeState(23);
                    break;
                }
                createCafePending = false;
                restorePending = true;
                loggedOut = false;
                changeState(45);
                break;

            case 7:
                loggedOut = false;
                changeState(25);
                break;

            case 8:
                saveData();
                createCafePending = false;
                restorePending = false;
                if (sessionInvalid) {
                    changeState(45);
                    break;
                }
                loggedOut = false;
                changeState(39);
                break;

            case 9:
                saveData();
                createCafePending = false;
                restorePending = false;
                if (sessionInvalid) {
                    changeState(45);
                    break;
                }
                loggedOut = false;
                changeState(41);
                break;

            case 10:
                saveData();
                createCafePending = false;
                restorePending = false;
                if (sessionInvalid) {
                    changeState(45);
                    break;
                }
                loggedOut = false;
                changeState(31);
                break;

            case 11:
                changeState(27);
                break;

            case 12:
                if (sessionInvalid) {
                    changeState(45);
                    break;
                }
                if (rankData == null) {
                    changeState(47);
                    break;
                }
                mainMenuScreen.buildRankMenu(rankData, rankOrder);
                changeState(3);
                mainMenuScreen.nextMenu = 91;
                break;

            case 13: {
                if (sessionInvalid) {
                    changeState(45);
                    break;
                }
                String rankName = (String) rankOrder.get(mainMenuScreen.pendingArgs[0]);
                // An entry with more than its three basic keys already has "td" tables loaded, so
                // it is shown without a request.
                if (((Hashtable) rankData.get(rankName)).size() > 3) {
                    mainMenuScreen.buildTableMenu(rankData, rankName);
                    changeState(3);
                    mainMenuScreen.nextMenu = 92;
                    mainMenuScreen.buildRankMenu(rankData, rankOrder);
                    break;
                }
                changeState(49);
                break;
            }

            case 14:
                changeState(51);
                break;

            case 15:
                clearRankTables(false);
                break;

            case 16:
                changeState(52);
                break;

            case 17:
                changeState(9);
                newGamePending = true;
                break;

            case 18:
                changeState(33);
                break;

            case 19:
                // Sets up a full menu rebuild through state 4, which calls rebuildMenu, and
                // forgets all server-side extras so they are fetched again.
                menuRebuildPending = true;
                gameReady = false;
                if (gameScreen != null) {
                    loadLogoImages();
                    gameScreen.release();
                }
                loggedOut = true;
                fetchHotCafe = true;
                hotCafeAvailable = false;
                hotCafeChanged = false;
                clearRankTables(true);
                loadingText = Resources.getString(416);
                skipMenuMusic = true;
                changeState(4);
                break;

            case 20:
                changeState(6);
                break;

            case 21:
                changeState(7);
                break;

            case 22:
                createCafePending = false;
                restorePending = false;
                changeState(45);
                break;

            case 23:
                clearRankTables(false);
                loadStep = 0;
                loadingDrawn = false;
                changeState(58);
                break;

            // These results show the session screen first and then return to the menu with dialog
            // 74.
            case 26:
            case 27:
            case 30:
            case 31:
                Resources.stopSounds();
                sessionScreen.show(4);
                afterSessionState = 3;
                afterSessionDialog = 74;
                changeState(56);
                break;

            default:
                break;
            }
            // Every 30 on totalShift awards trophy 20203 through the save screen (state 8), which
            // then shows the trophy and returns to the menu.
            if (playerProfile.totalShift >= 30) {
                playerProfile.totalShift = 0;
                playerProfile.incrementCount(20203);
                mainMenuScreen.buildProgressMenu();
                returnToMenu = true;
                trophyId = 20203;
                trophyText = 705;
                changeState(8);
                break;
            }
            if (playerProfile.totalShift < 30 && savePending) {
                returnToMenu = true;
                changeState(8);
            }
            break;
        }

        default:
            handled = false;
            break;
        }
        return handled;
    }

    /**
     * Runs one frame: applies the state change and menu selection recorded during the last frame,
     * then updates the current state. States not handled here go to updateRequest and then to
     * updateMainMenu.
     */
    public final void onTick(int timestep)
    {
        if (restrictedMode && currentState != 9 && (gameScreen == null || gameScreen.activeLayer != 4)) {
            GameMidlet.markFrameSkip();
        }
        boolean handled = true;
        // Changes from key events and the previous tick take effect here, before anything reads
        // currentState.
        applyStateChange();
        applyMenuSelection();
        frameDelta = timestep;
        // Outside the game, loading and main menu states (or inside the main menu while curMenu is
        // 1000 or higher), the timestep is capped at 125 ms so one long frame does not jump timers
        // forward.
        if (currentState != 9 && currentState != 4 && currentState != 10
                && (currentState != 3 || DCFish.mainMenuScreen.curMenu >= 1000)) {
            frameTime += timestep;
            if (frameTime < 30) {
                return;
            }
            if (timestep > 125) {
                timestep = 125;
            }
        }
        if (commandTimer > 0) {
            commandTimer -= timestep;
        }
        // A resize is handled only in states where the forms and menus it rebuilds exist;
        // otherwise it waits, and any exception from the rebuild is ignored.
        if (resizePending && currentState != 5 && currentState != 1 && currentState != 2 && currentState != 4
                && currentState != 0 && currentState != 11 && currentState != 8 && currentState != 7
                && currentState != 6 && currentState != 56 && currentState != 20 && currentState != -1) {
            try {
                handleResize();
            } catch (Exception ex) {}
            resizePending = false;
        }
        switch (currentState) {
        case 0:
            updateSettingsMenu();
            break;

        case 1:
        case 2:
            updateLogo();
            break;

        case 4:
            // State 4 waits until paint has drawn the loading screen once, then begins at step 10;
            // paint sets loadingDrawn.
            if (!loadingDrawn) {
                loadStep = 10;
                return;
            }
            if (menuRebuildPending) {
                rebuildMenu();
                return;
            }
            // Step 10 saves if asked, creates the main menu and a fresh cafe, and fills the
            // default trophy table if none is loaded.
            if (loadStep == 10) {
                if (menus[1] != null) {
                    menus[1].dispose();
                    menus[1] = null;
                }
                if (saveOnLoad) {
                    saveData();
                    saveSettings();
                    if (gameScreen != null) {
                        gameScreen.persist();
                    }
                    saveOnLoad = false;
                }
                if (settingsDirty) {
                    saveSettings();
                    settingsDirty = false;
                }
                if (DCFish.mainMenuScreen == null) {
                    DCFish.mainMenuScreen = new GameMenu();
                }
                playerCafe = new GameLevel(Rng.nextInt() % 5 + 2);
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                if (trophyTable == null) {
                    initTrophies();
                }
                loadStep++;
            } else if (loadStep == 11) {
                playerProfile = new GameState("", 0, true);
                if (resetData) {
                    resetData = false;
                    playerCafe = new GameLevel(5);
                    Resources.saveRecord("data", null);
                    gameScreen = Rng.getInstance();
                    gameScreen.missionData = null;
                    gameScreen.profileData = null;
                    gameScreen.wipe();
                    Resources.saveRecord("GAME_SAVE", null);
                    Resources.saveRecord("GAME_SETS", null);
                    token = "";
                    uploadCount = 1;
                    cafeId = 0;
                    pin = "";
                    loggedOut = false;
                    verifyState = 0;
                    notificationCount = 0;
                    GameState.clearFlags();
                    savedCafeNames = null;
                    pendingAccountName = null;
                }
                loadSettings();
                // loadData writes the saved cafe names into mainMenuScreen, which step 10 has
                // created.
                loadData();
                playerProfile.world = playerCafe;
                loadStep++;
            } else if (loadStep == 12) {
                if (barBackground == null) {
                    barBackground = new Item(Item.load(131119), false);
                    barFrame = new Item(Item.load(131123), false);
                    barFill = new Item(Item.load(131125), false);
                    barIcon = new Item(Item.load(131127), false);
                    levelIcon = new Item(Item.load(131131), false);
                    emptyLevelIcon = new Item(Item.load(131133), false);
                }
                createForms();
                if (trophyIcons == null) {
                    trophyIcons = new Item[5];
                    trophyIcons[0] = new Item(Item.load(131145), true);
                    trophyIcons[1] = new Item(Item.load(131147), true);
                    trophyIcons[2] = new Item(Item.load(131140), true);
                    trophyIcons[3] = new Item(Item.load(131149), true);
                    trophyIcons[4] = new Item(Item.load(131151), true);
                }
                if (!linkPanelEnabled) {
                    loadStep = 20;
                } else {
                    loadStep++;
                }
            } else if (loadStep >= 13 && loadStep < 20) {
                if (linkPanelEnabled && !linkPanelReady) {
                    LinkPanel.initStage(loadStep - 13);
                }
                loadStep++;
            } else {
                linkPanelReady = true;
                if (loadStep - 20 == GameMenu.loadStepCount() - 1) {
                    if (levelUpPending) {
                        levelUpPending = false;
                        playerCafe.finished = true;
                    } else if (cafeJoined) {
                        cafeJoined = false;
                        playerCafe.paused = true;
                    } else if (pendingDialog != 0) {
                        if (GameMenu.isListMenu(pendingDialog)) {
                            playerProfile.saveSnapshot();
                        }
                        DCFish.mainMenuScreen.nextMenu = pendingDialog;
                        pendingDialog = 0;
                    }
                }
                loadStep = 20 + DCFish.mainMenuScreen.loadStep(loadStep - 20);
            }
            // Loading ends once loadStep - 20 reaches GameMenu.loadStepCount(); the score bar then
            // starts hidden above the screen unless auto mode is on without an overlay.
            if (loadStep - 20 >= GameMenu.loadStepCount()) {
                if (syncPending) {
                    syncPending = false;
                    playerCafe.updateUnsynced(true);
                }
                barY = -barFill.getHeight();
                if (playerProfile.isAutoMode() && !DCFish.mainMenuScreen.hasOverlay()) {
                    barY = 0;
                }
                resetTiming();
                changeState(3);
            }
            break;

        // Start-up runs one initStep per tick once the loading screen is drawn, so paint can show
        // initStep * 10 as a percentage; step 9 moves to the language menu, the session screen or
        // the sound menu.
        case 5:
            if (loadingDrawn) {
                if (initStep == 0) {
                    token = "";
                    pin = "";
                    uploadCount = 1;
                    // A missing link property or the value "nolink" switches the game to offline
                    // mode: link mode 1 and an empty server URL.
                    if (Resources.getProperty(13) != null && !Resources.getProperty(13).equals("nolink")) {
                        linkEnabled = true;
                    } else {
                        ServerRequest.baseUrl = "";
                        linkMode = 1;
                        linkEnabled = false;
                    }
                    if (Resources.getProperty(10) != null) {
                        restrictedMode = true;
                    }
                    linkPanelEnabled = Resources.getProperty(5) != null;
                    messengerEnabled = Resources.getProperty(6) != null;
                } else if (initStep == 1) {
                    try {
                        Item.initialize();
                    } catch (IOException ex) {}
                    if (loadingSprite == null) {
                        loadingSprite = new Item(Item.load(131073), false);
                    }
                    loadingSprite.setFrame(0);
                    if (spinnerSprite == null) {
                        spinnerSprite = new Item(Item.load(131078), true);
                        ServerRequest.setSpinner(spinnerSprite);
                    } else {
                        spinnerSprite.setFrame(0);
                    }
                } else if (initStep == 2) {
                    loadSettings();
                    loadLogoImages();
                } else if (initStep == 3) {
                    smallFontImage = Resources.getImage(65658);
                    largeFontImage = Resources.getImage(65659);
                    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    try {
                        GameMenu.smallFont = new BitmapFont(smallFontImage, Resources.openStream(65650), font);
                        GameMenu.font = new BitmapFont(largeFontImage, Resources.openStream(65651), font);
                    } catch (IOException ex) {}
                } else if (initStep == 4) {
                    registerMenuItems();
                } else if (initStep == 5) {
                    Form.setFonts(GameMenu.font, GameMenu.smallFont);
                } else if (initStep == 6) {
                    gameScreen = Rng.getInstance();
                } else if (initStep == 7) {
                    if (menus == null) {
                        menus = new Form[2];
                    }
                    Rng.preload();
                } else if (initStep == 8) {
                    if (Resources.getLanguages().length > 1) {
                        languages = Resources.getLanguages();
                        menus[0] = new Form();
                        menus[0].init(0, languages.length, 3);
                        menus[0].setSoftKey(0, 0);
                        for (int i = 0; i < languages.length; i++) {
                            menus[0].setText(i, 0, languages[i][0], null, 100);
                        }
                        menus[0].topIndex = 0;
                        menus[0].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
                    }
                    createSoundMenu();
                    sessionScreen = Resources.createSessionScreen();
                } else if (initStep == 9) {
                    // The language menu is shown only when several languages exist and neither a
                    // property nor saved settings chose one.
                    if (Resources.getLanguages().length > 1 && !languageChosen && !settingsLoaded) {
                        changeState(0);
                        selectMenu(0);
                    } else if (sessionScreen.show(2)) {
                        afterSessionMenu = 1;
                        afterSessionState = 0;
                        changeState(56);
                    } else {
                        changeState(0);
                        selectMenu(1);
                    }
                } else {
                    changeState(1);
                }
                initStep++;
            }
            break;

        // States 6, 7 and 8 enter with loadStep 40, so paint shows 40 percent; the first drawn
        // tick saves and sets 100, and the next tick moves on.
        case 6:
            if (!loadingDrawn) {
                break;
            }
            if (loadStep < 50) {
                saveSettings();
                saveData();
                loadStep = 100;
                break;
            }
            changeState(3);
            break;

        case 7:
            if (!loadingDrawn) {
                break;
            }
            if (loadStep < 50) {
                saveSettings();
                if (gameScreen != null) {
                    gameScreen.persist();
                }
                loadStep = 100;
                break;
            }
            skipMenuMusic = true;
            changeState(3);
            break;

        case 8:
            if (!loadingDrawn) {
                break;
            }
            if (loadStep < 50) {
                saveSettings();
                saveData();
                loadStep = 100;
                break;
            }
            // After saving, state 8 shows in order the bonus points count, a pending trophy, a
            // plain return to the menu when only a save was wanted, or the results.
            if (!returnToMenu && bonusPoints > 0) {
                changeState(16);
                break;
            }
            if (trophyId != -1) {
                int iconIndex = (Integer) ((Vector) trophyTable.get(new Integer(trophyId))).elementAt(1);
                showTrophy(trophyText, iconIndex);
                trophyId = -1;
                break;
            }
            if (savePending) {
                returnToMenu = false;
                savePending = false;
                skipMenuMusic = true;
                changeState(3);
                break;
            }
            showResults();
            break;

        // Runs the game; after each update the round's bonus and normal points are collected, and
        // the result code decides where to go.
        case 9:
        case 58: {
            int result = gameScreen.update(frameDelta);
            bonusPoints += gameScreen.takeScore(true);
            scorePoints += gameScreen.takeScore(false);
            if (result == 1) {
                Resources.resetInput();
                gameScreen.end();
                gameScreen.leave();
                if (DCFish.mainMenuScreen != null) {
                    changeState(3);
                    break;
                }
                saveOnLoad = true;
                changeState(4);
                break;
            }
            // Result 2 frees the main menu and drops all pending points before reloading the game.
            if (result == 2) {
                if (DCFish.mainMenuScreen != null) {
                    DCFish.mainMenuScreen.releaseImages();
                    DCFish.mainMenuScreen = null;
                }
                if (playerProfile != null) {
                    playerProfile.clearPending();
                    scorePoints = 0;
                    bonusPoints = 0;
                }
                System.gc();
                loadStep = 0;
                changeState(10);
                break;
            }
            // Result 4 ends a round: in auto mode, outside restricted mode, the scores go to
            // profile and cafe, and the bar values are recorded between adding the normal and the
            // bonus points, so the points form can animate the bonus from there.
            if (result == 4) {
                loadStep = 0;
                if (playerProfile.isAutoMode() && !restrictedMode) {
                    playerProfile.addPoints(scorePoints);
                    playerCafe.addProgress(scorePoints);
                    this.accumulatedScore += scorePoints;
                    scorePoints = 0;
                    hasGoal = playerProfile.getCurrentIfVisible() != -1;
                    goalMax = playerProfile.getPendingSteps();
                    goalLeft = playerProfile.pendingSteps;
                    cafePointsMax = playerCafe.getTotal();
                    cafePointsLeft = playerCafe.getRemainingScore();
                    playerCafe.addProgress(bonusPoints);
                    playerProfile.addPoints(bonusPoints);
                    this.accumulatedScore += bonusPoints;
                    int bonusType;
                    // A game flag gives trophy 20400 (type 0) or 20401; otherwise passing 50000
                    // gives 20402, e.g. 52000 leaves 2000 and awards it.
                    if ((bonusType = gameScreen.claimFlag()) != -1) {
                        trophyId = 20401;
                        trophyText = 6;
                        if (bonusType == 0) {
                            trophyId = 20400;
                            trophyText = 5;
                        }
                        playerProfile.incrementCount(trophyId);
                    } else if (this.accumulatedScore > 50000) {
                        this.accumulatedScore -= 50000;
                        playerProfile.incrementCount(20402);
                        trophyId = 20402;
                        trophyText = 7;
                    }
                    // With no bonus and no trophy the results are shown at once; otherwise the
                    // save screen comes first.
                    if (bonusPoints <= 0 && trophyId <= -1) {
                        showResults();
                        break;
                    }
                    changeState(8);
                    break;
                }
                if (!playerProfile.isAutoMode()) {
                    changeState(18);
                    break;
                }
                changeState(10);
                break;
            }
            if (result == 3) {
                changeState(10);
                break;
            }
            if (result == 5) {
                skipMenuMusic = true;
                changeState(3);
            }
            break;
        }

        // Loads the game one step per tick after the loading screen is drawn, saving game and
        // profile on step 0; at the last step gameReady is set and the game starts.
        case 10:
            if (!loadingDrawn) {
                break;
            }
            if (loadStep == 0) {
                gameScreen.persist();
                saveData();
            }
            gameScreen.load(loadStep);
            loadStep++;
            if (loadStep >= gameScreen.getLoadSteps()) {
                gameReady = true;
                resetTiming();
                changeState(9);
            }
            break;

        case 11: {
            int result;
            if ((result = Messenger.update(frameDelta)) != 0) {
                if (result == 1) {
                    messagesSent++;
                    // With the link on, every fifth message sent awards trophy 20204; each other
                    // message only saves and returns to the menu.
                    if (linkEnabled && messagesSent >= 5) {
                        playerProfile.incrementCount(20204);
                        DCFish.mainMenuScreen.buildProgressMenu();
                        returnToMenu = true;
                        messagesSent = 0;
                        trophyId = 20204;
                        trophyText = 704;
                        changeState(8);
                        break;
                    }
                    returnToMenu = true;
                    savePending = true;
                    changeState(8);
                    break;
                }
                changeState(3);
            }
            break;
        }

        case 12: {
            int result;
            if ((result = LinkPanel.update(frameDelta)) != 0) {
                if (result != 1 && result != 2) {
                    if (result == 3) {
                        finished = true;
                    }
                    break;
                }
                changeState(3);
            }
            break;
        }

        case 13:
            statusForm.update(frameDelta);
            break;

        case 14:
            levelUpForm.update(frameDelta);
            break;

        case 15:
            levelInfoForm.update(frameDelta);
            break;

        // Bonus points drain by one per tick, lowering both bars by one as long as each is above
        // zero, with a sound when the count reaches zero.
        case 16:
            pointsForm.update(frameDelta);
            if (bonusPoints > 0) {
                if (goalLeft > 0) {
                    goalLeft--;
                }
                if (cafePointsLeft > 0) {
                    cafePointsLeft--;
                }
                bonusPoints--;
                if (bonusPoints == 0) {
                    Resources.resetInput();
                    Resources.playSound(1, 0);
                }
            }
            break;

        case 17:
            trophyForm.update(frameDelta);
            break;

        case 18:
            offlineForm.update(frameDelta);
            break;

        case 19:
        case 59:
            break;

        case 20:
            networkTask.update(timestep);
            break;

        // When the session screen is done, the stored target follows: a settings menu for state 0,
        // or the main menu with the stored dialog and music for state 3.
        case 56:
            if (sessionScreen.update(frameDelta) != 0) {
                changeState(afterSessionState);
                if (afterSessionState == 0) {
                    selectMenu(afterSessionMenu);
                    break;
                }
                if (afterSessionState == 3) {
                    DCFish.mainMenuScreen.nextMenu = afterSessionDialog;
                    GameMenu.playMenuMusic();
                }
            }
            break;

        case 57:
            confirmForm.update(frameDelta);
            break;

        default:
            handled = false;
            break;
        }
        if (!handled) {
            handled = updateRequest(frameDelta);
        }
        if (!handled) {
            updateMainMenu(timestep);
        }
    }

    /**
     * Fills trophyTable with the five built-in trophies, each name taken from its string id and
     * paired with its icon index.
     */
    private static void initTrophies()
    {
        trophyTable = new Hashtable<>();
        Vector entry = new Vector<>();
        entry.addElement(Resources.getString(5));
        entry.addElement(new Integer(2));
        trophyTable.put(new Integer(20400), entry);
        entry = new Vector<>();
        entry.addElement(Resources.getString(6));
        entry.addElement(new Integer(1));
        trophyTable.put(new Integer(20401), entry);
        entry = new Vector<>();
        entry.addElement(Resources.getString(7));
        entry.addElement(new Integer(0));
        trophyTable.put(new Integer(20402), entry);
        entry = new Vector<>();
        entry.addElement(Resources.getString(705));
        entry.addElement(new Integer(3));
        trophyTable.put(new Integer(20203), entry);
        entry = new Vector<>();
        entry.addElement(Resources.getString(704));
        entry.addElement(new Integer(4));
        trophyTable.put(new Integer(20204), entry);
    }

    /**
     * Rebuilds menus and forms in two phases driven by loadStep: the first call does all menus and
     * forms and sets 100, then steps 100 to 106 run the link panel stages, and the call after that
     * returns to the main menu.
     */
    private void rebuildMenu()
    {
        if (loadStep < 100) {
            saveSettings();
            loadStep = 50;
            registerMenuItems();
            if (!linkEnabled || !playerCafe.hasPack()) {
                initTrophies();
            }
            mainMenuScreen.buildMenus(-1);
            mainMenuScreen.buildListMenus();
            if (playerCafe.hasPack()) {
                mainMenuScreen.buildOverlay();
            }
            confirmForm = null;
            statusForm = null;
            levelUpForm = null;
            levelInfoForm = null;
            pointsForm = null;
            offlineForm = null;
            createForms();
            loadStep = 100;
            return;
        }
        if (loadStep >= 100 && loadStep < 107) {
            if (linkPanelEnabled) {
                LinkPanel.initStage(loadStep - 100);
            }
            loadStep++;
            return;
        }
        menuRebuildPending = false;
        changeState(3);
    }

    /**
     * Builds the dialog forms and the points form layout only when confirmForm is null, so callers
     * clear confirmForm to force a rebuild; any exception leaves the forms as far as they got.
     */
    private void createForms()
    {
        try {
            if (confirmForm == null) {
                confirmForm = GameMenu.createMenu(530, 703, null, 1, 0);
                statusForm = new Form();
                statusForm.init(2, 2, 3);
                statusForm.setTitle(Resources.getString(530), null, 1);
                Item icon = new Item(Item.load(131135), true);
                statusForm.setItem(0, 1, null, icon, 0);
                statusForm.setSoftKey(2, 0);
                statusForm.setSoftKey(7, 1);
                levelUpForm = GameMenu.createMenu(539, 538, null, 2, 7);
                if (Resources.getProperty(13) == null || Resources.getProperty(13).equals("nolink")) {
                    levelInfoForm = GameMenu.createMenu(539, 537, null, 1, 0);
                } else {
                    levelInfoForm = GameMenu.createMenu(539, 536, null, 1, 0);
                }
                pointsForm = GameMenu.createMenu(605, -1, null, 14, 0);
                pointsFormHeight = GameMenu.panelHeight;
                // Height needed for the points text: header plus the wrapped height of the points
                // line (measured with "1000"), the goal text and the cafe text.
                int contentHeight = pointsForm.headerHeight
                        + textHeight(Resources.format(Resources.getString(632), new String[] {"1000"}))
                        + textHeight(Resources.getString(633))
                        + textHeight(Resources.getString(634));
                goalLines = Form.wrapText(Resources.getString(633), GameMenu.smallFont, GameMenu.panelWidth - 40);
                cafeLines = Form.wrapText(Resources.getString(634), GameMenu.smallFont, GameMenu.panelWidth - 40);
                // Room is added for two bars and 40 pixels of padding; the form grows to this
                // height when the default panel height is smaller.
                int totalHeight = contentHeight + (barFrame.getHeight() << 1);
                totalHeight += 40;
                if (totalHeight > pointsFormHeight) {
                    pointsFormHeight = totalHeight;
                }
                int bodyHeight = totalHeight - pointsForm.headerHeight;
                int formBodyHeight = pointsFormHeight - pointsForm.headerHeight;
                // Centres the form vertically, and pointsTextY centres the text block inside the
                // form body, e.g. a body of 200 and content of 160 starts 20 pixels below the
                // header.
                pointsFormY = Resources.getScreenHeight() - pointsFormHeight >> 1;
                dialogY = Resources.getScreenHeight() - GameMenu.panelHeight >> 1;
                pointsTextY = pointsFormY + pointsForm.headerHeight + (formBodyHeight - bodyHeight >> 1);
                barWidth = barFill.getWidth();
                offlineForm = new Form();
                offlineForm.init(1, 2, 3);
                offlineForm.setTitle(Resources.getString(608), null, 1);
                offlineForm.setItem(0, 1, null, new Item(Item.load(131140), true), 0);
                offlineForm.setText(1, 1, Resources.getString(609), null, 0);
                offlineForm.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
                offlineForm.setFont(GameMenu.smallFont);
                offlineForm.setSoftKey(7, 1);
                offlineForm.setSoftKey(2, 0);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Height of text wrapped to the panel width minus 40 in the small font, e.g. 3 wrapped lines
     * at height 12 give 36.
     */
    private static int textHeight(String text)
    {
        String[] lines = Form.wrapText(text, GameMenu.smallFont, GameMenu.panelWidth - 40);
        return lines.length * GameMenu.smallFont.getHeight();
    }

    /**
     * Saves, then uploads the profile (state 21), or runs the login chain first when logged out.
     */
    private void syncAccount()
    {
        saveData();
        if (loggedOut) {
            changeState(45);
            return;
        }
        changeState(21);
    }

    /**
     * Appends a cafe to the saved lists by copying both arrays into ones larger by one; an exact
     * duplicate name is left out and reported as false.
     */
    private boolean addSavedCafe(String cafeName, String passcode)
    {
        if (savedCafeNames != null) {
            for (int i = 0; i < savedCafeNames.length; i++) {
                if (savedCafeNames[i].equals(cafeName)) {
                    return false;
                }
            }
        }
        int newSize = 1;
        if (savedCafeNames != null) {
            newSize = 1 + savedCafeNames.length;
        }
        String[] newSavedCafeNames = new String[newSize];
        String[] newSavedCafePasscodes = new String[newSize];
        if (savedCafeNames != null) {
            for (int i = 0; i < savedCafeNames.length; i++) {
                newSavedCafeNames[i] = savedCafeNames[i];
                newSavedCafePasscodes[i] = savedCafePasscodes[i];
            }
        }
        newSavedCafeNames[newSize - 1] = cafeName;
        newSavedCafePasscodes[newSize - 1] = passcode;
        savedCafeNames = newSavedCafeNames;
        savedCafePasscodes = newSavedCafePasscodes;
        return true;
    }

    /**
     * Creates the request object and discards any older response; a failed prepare goes straight
     * to the error screen and returns false, so callers skip starting the thread.
     */
    private boolean createRequest(int requestType)
    {
        responseData = null;
        networkTask = new ServerRequest(requestType);
        if (networkTask.prepare() != 0) {
            changeState(20);
            return false;
        }
        return true;
    }

    /**
     * Each request method follows the same pattern: create, add parameters, then start a Thread on
     * the task, which updateRequest polls through finished and status.
     */
    private void requestRegister()
    {
        if (createRequest(0)) {
            networkTask.putParam("accountName", playerProfile.playerName);
            networkTask.putParam("l", ServerConnection.language);
            networkTask.putParam("c", ServerConnection.country);
            networkTask.putParam("var", new Boolean(true));
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    private void requestCreateCafe(String name)
    {
        if (createRequest(10)) {
            networkTask.putParam("name", name);
            networkTask.putParam("tok", token);
            networkTask.putParam("ia", new Boolean(true));
            addCafeParams();
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    private void requestJoinCafe(String passcode)
    {
        if (createRequest(11)) {
            networkTask.putParam("tok", token);
            if (passcode != null) {
                networkTask.putParam("passcode", passcode);
            }
            networkTask.putParam("ia", new Boolean(true));
            addCafeParams();
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    private void startPinLoginTask(String name, String pin)
    {
        if (createRequest(1)) {
            networkTask.putParam("un", name);
            networkTask.putParam("pin", pin);
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    private void requestLeaderboards()
    {
        if (createRequest(14)) {
            networkTask.putParam("max", new Integer(0));
            networkTask.putParam("tok", token);
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    /**
     * Asks for the tables of every board in group gid: each matching entry first gets a
     * placeholder table with an "empty" header and one message row, and the board names are joined
     * with commas, e.g. "A,B," is sent as "A,B".
     */
    private void requestLeaderboardTables(int gid)
    {
        if (createRequest(15)) {
            networkTask.putParam("tok", token);
            networkTask.putParam("md", new Boolean(false));
            networkTask.putParam("maxtop", new Integer(5));
            networkTask.putParam("maxadj", new Integer(3));
            String[][] emptyRows = {{"empty"}, {Resources.getString(695)}};
            String tableNames = "";
            Enumeration rankKeys = rankData.keys();
            while (rankKeys.hasMoreElements()) {
                String rankKey = (String) rankKeys.nextElement();
                Hashtable rank = (Hashtable) rankData.get(rankKey);
                Integer rankGid = (Integer) rank.get("gid");
                if (rankGid.intValue() == gid) {
                    rank.put("td", emptyRows);
                    String joined = new StringBuffer().append(tableNames).append(rank.get("nm")).toString();
                    tableNames = new StringBuffer().append(joined).append(",").toString();
                }
            }
            // drop the trailing comma
            networkTask.putParam("table", tableNames.substring(0, tableNames.length() - 1));
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    private void requestVerify(String number)
    {
        if (createRequest(2)) {
            networkTask.putParam("tok", token);
            networkTask.putParam("fph", number);
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    private void requestMigrate(String name, String pin)
    {
        if (createRequest(16)) {
            networkTask.putParam("un", name);
            networkTask.putParam("pin", pin);
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    /**
     * Sends the display score both as "chips" and inside "PT-SC" and "LT-SC" tables, each a
     * one-element Integer array in a Vector under "table".
     */
    private void requestUploadScore()
    {
        if (createRequest(9)) {
            Integer scoreInteger = new Integer(playerProfile.getDisplayScore());
            networkTask.putParam("tok", token);
            networkTask.putParam("ucnt", new Integer(uploadCount));
            networkTask.putParam("ngame", new Integer(0));
            networkTask.putParam("chips", scoreInteger);
            networkTask.putParam("cafeid", new Integer(cafeId));
            Hashtable ptData = new Hashtable<>();
            Hashtable ptTable = new Hashtable<>();
            ptData.put("PT-SC", new Integer[] {scoreInteger});
            Vector ptVector = new Vector<>();
            ptVector.addElement(ptData);
            ptTable.put("table", ptVector);
            Hashtable ltData = new Hashtable<>();
            Hashtable ltTable = new Hashtable<>();
            Integer[] ltScores = new Integer[1];
            ltScores[0] = scoreInteger;
            ltData.put("LT-SC", ltScores);
            ServerConnection.annotate("LT-SC", ltScores, ltData);
            Vector ltVector = new Vector<>();
            ltVector.addElement(ltData);
            ltTable.put("table", ltVector);
            Hashtable scoreData = new Hashtable<>();
            scoreData.put("PT", ptTable);
            scoreData.put("LT", ltTable);
            networkTask.putParam("data", scoreData);
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    /**
     * Sends the profile properties and counts as a "change" to the stored profile; groupPending
     * tells toMap whether to include the group.
     */
    private void requestSaveProfile()
    {
        if (createRequest(8)) {
            Hashtable props = new Hashtable<>();
            Vector items = new Vector<>();
            Hashtable change = new Hashtable<>();
            Hashtable profile = new Hashtable<>();
            playerProfile.toMap(props, groupPending);
            playerProfile.exportCounts(items);
            change.put("props", props);
            change.put("inv", items);
            profile.put("change", change);
            networkTask.putParam("tok", token);
            networkTask.putParam("prof", profile);
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    /**
     * Sends the full local profile with "del" true, always including the group.
     */
    private void requestReplaceProfile()
    {
        if (createRequest(5)) {
            Hashtable props = new Hashtable<>();
            Hashtable prof = new Hashtable<>();
            Vector items = new Vector<>();
            playerProfile.toMap(props, true);
            playerProfile.exportCounts(items);
            prof.put("props", props);
            prof.put("inv", items);
            networkTask.putParam("tok", token);
            networkTask.putParam("prof", prof);
            networkTask.putParam("del", new Boolean(true));
            networkTask.putParam("rp", new Boolean(false));
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    /**
     * "ia" asks for member data only when not logged out, and the extra cafe parameters are added
     * only then.
     */
    private void requestCafeInfo()
    {
        if (createRequest(6)) {
            networkTask.putParam("tok", token);
            networkTask.putParam("ia", new Boolean(!loggedOut));
            if (!loggedOut) {
                addCafeParams();
            }
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    private void addCafeParams()
    {
        networkTask.putParam("max", new Integer(0));
        networkTask.putParam("sf", new Boolean(true));
        networkTask.putParam("inv", new Boolean(true));
        networkTask.putParam("inad", new Boolean(false));
    }

    /**
     * Starts a request that needs no parameters besides, optionally, the token.
     */
    private void sendRequest(int requestType, boolean sendToken)
    {
        if (createRequest(requestType)) {
            if (sendToken) {
                networkTask.putParam("tok", token);
            }
            networkThread = new Thread(networkTask);
            networkThread.start();
        }
    }

    /**
     * Only records the target state, so the last call in a frame wins; entering state 21 moves the
     * profile's accumulated score into pendingScore for the upload.
     */
    public static final void changeState(int state)
    {
        if (state == 21) {
            playerProfile.pendingScore = playerProfile.accumulatedScore;
            playerProfile.accumulatedScore = 0;
        }
        DCFish.nextState = state;
    }

    private static final void selectMenu(int menu)
    {
        DCFish.pendingMenu = menu;
    }

    /**
     * Activates a requested settings menu only while the settings state is current or a return
     * state is set; otherwise the request waits.
     */
    private static final void applyMenuSelection()
    {
        if (pendingMenu != -1 && (currentState == 0 || returnState != -1)) {
            menuIndex = pendingMenu;
            menus[menuIndex].activate();
            pendingMenu = -1;
            return;
        }
    }

    /**
     * Applies nextState and runs the entry work for it; every request state from 21 to 55 stops
     * sounds first.
     */
    private static final void applyStateChange()
    {
        if (nextState >= 21 && nextState <= 55) {
            Resources.stopSounds();
        }
        switch (nextState) {
        case -1:
            return;

        case 2:
        case 19:
            Resources.playMusic(65665, 1);
            // falls through to the logo reset
        case 1:
            timer = 0;
            GameMidlet.getInstance().resetTiming();
            Resources.resetInput();
            break;

        case 3:
            mainMenuScreen.refresh();
            // Menu music plays on entry unless the trophy dialog was just shown or skipMenuMusic
            // asked to skip it; the flag is used once.
            if (currentState != 17 && !skipMenuMusic) {
                GameMenu.playMenuMusic();
            }
            if (skipMenuMusic) {
                skipMenuMusic = false;
            }
            break;

        // Entering the reload state frees images and the logo and resets loadStep, so onTick
        // starts loading only after a fresh loading screen.
        case 4:
            Resources.stopSounds();
            Resources.releaseImages();
            logoImage = null;
            loadingDrawn = false;
            loadStep = 0;
            Resources.resetInput();
            break;

        case 6:
        case 7:
        case 8:
            Resources.resetInput();
            loadingDrawn = false;
            loadStep = 40;
            break;

        case 9:
            // A new game starts at the saved page when it came back from a paused game
            // (returnState 5), else from page 0; otherwise a game on layer 2 resumes and one on
            // layer 4 restarts.
            if (newGamePending) {
                if (returnState == 5) {
                    gameScreen.start(Rng.savedPage, false);
                    returnState = -1;
                } else {
                    gameScreen.start(0, true);
                }
                newGamePending = false;
                break;
            }
            if (gameScreen.activeLayer == 2) {
                gameScreen.resume();
                break;
            }
            if (gameScreen.activeLayer == 4) {
                gameScreen.restart();
            }
            break;

        case 10:
            loadingDrawn = false;
            Resources.stopSounds();
            Resources.releaseImages();
            loadStep = 0;
            Resources.resetInput();
            // A resumable game that is already loaded skips loading: nextState becomes 9, which
            // the next lines make current at once.
            if (gameScreen.isResumable() && gameReady) {
                gameScreen.resume();
                nextState = 9;
            }
            break;

        case 11:
            Resources.resetInput();
            Resources.stopSounds();
            break;

        case 12:
            Resources.resetInput();
            Resources.stopSounds();
            LinkPanel.start();
            break;

        case 13:
            statusForm.activate();
            break;

        case 14:
            levelUpForm.activate();
            break;

        case 15:
            levelInfoForm.activate();
            break;

        case 16:
            pointsForm.activate();
            break;

        case 17:
            trophyForm.activate();
            break;

        case 18:
            offlineForm.activate();
            break;

        case 57:
            confirmForm.activate();
            break;

        default:
            break;
        }
        currentState = nextState;
        nextState = -1;
    }

    /**
     * Updates the settings menus: a language pick (item 100) switches language and reloads texts,
     * images and the sound menu; a sound choice (item 2 turns sound on at volume 3 if muted,
     * others mute) moves on to the logo.
     */
    private static final void updateSettingsMenu()
    {
        if (menuIndex == 0 && languageChanged) {
            selectedLanguage = menus[menuIndex].selectedIndex;
            Resources.setCommandLabel(0, languages[selectedLanguage][1]);
            languageChanged = false;
        }
        int[] result;
        if ((result = menus[menuIndex].update(GameMidlet.getInstance().getLastSample())) != null) {
            if (result[0] == 1) {
                int item = result[1];
                if (Resources.getLanguages().length > 1 && item == 100) {
                    language = menus[0].selectedIndex;
                    Resources.setLanguage(language);
                    settingsDirty = true;
                    loadLogoImages();
                    registerMenuItems();
                    if (gameScreen != null) {
                        Rng.reloadTexts();
                    }
                    createSoundMenu();
                    if (sessionScreen.show(2)) {
                        afterSessionMenu = 1;
                        afterSessionState = 0;
                        changeState(56);
                    } else {
                        selectMenu(1);
                    }
                }
            }
            if (result[0] == 0) {
                int item = result[1];
                if (menuIndex == 1) {
                    if (item == 2) {
                        if (Resources.getVolume() == 0) {
                            Resources.setMusicVolume(3);
                            Resources.setSoundVolume(3);
                        }
                    } else if (Resources.getVolume() != 0) {
                        Resources.setMusicVolume(0);
                        Resources.setSoundVolume(0);
                    }
                    changeState(1);
                    settingsDirty = true;
                }
            }
        }
    }

    /**
     * State 1 lasts 5000 ms and hands over to state 2 with the loading text set; state 2 lasts
     * another 5000 ms and then loads (state 4).
     */
    private static final void updateLogo()
    {
        timer += GameMidlet.getInstance().getLastSample();
        if (currentState == 1) {
            if (timer >= 5000) {
                loadingText = Resources.getString(416);
                changeState(2);
                timer = 0;
                return;
            }
        } else if (timer >= 5000) {
            changeState(4);
        }
    }

    /**
     * Writes volume, and the language only when several languages exist; loadSettings reads the
     * second value under the same condition, so the two must stay in step.
     */
    private static final void saveSettings()
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeInt(Resources.getVolume());
            if (Resources.getLanguages().length > 1) {
                out.writeInt(language);
            }
            Resources.saveRecord("set", stream.toByteArray());
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * On the first call the defaults come from the properties; the stored volume is applied only
     * on that first call, while a stored language is applied every time.
     */
    private static final void loadSettings()
    {
        if (!settingsLoaded) {
            languageChosen = Resources.getProperty(7) != null;
            language = Resources.getDefaultLanguage();
        }
        try {
            byte[] record;
            if ((record = Resources.loadRecord("set")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                int volume = in.readInt();
                if (!settingsLoaded) {
                    Resources.setMusicVolume(volume);
                    Resources.setSoundVolume(volume);
                }
                if (Resources.getLanguages().length > 1) {
                    languageChosen = true;
                    language = in.readInt();
                    Resources.setLanguage(language);
                }
                settingsLoaded = true;
            }
            return;
        } catch (IOException ex) {
            return;
        }
    }

    public final void paint(Graphics graphics)
    {
        // Nothing is drawn while a state change is pending, so a screen whose forms are not yet
        // activated is never painted.
        if (nextState != -1) {
            return;
        }
        switch (currentState) {
        case 0:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
            if (menus[menuIndex] != null) {
                menus[menuIndex].paint(graphics, 0, 0);
                return;
            }
            break;

        case 1:
        case 2:
            paintLogo(graphics);
            break;

        case 3:
            mainMenuScreen.paint(graphics);
            if (mainMenuScreen.canContinue && !mainMenuScreen.isInMenu() && !mainMenuScreen.hasOverlay()
                    || barY > -barFrame.getHeight() || mainMenuScreen.curMenu == 42) {
                // The score bar is drawn when play can continue outside the menus, while it is
                // still sliding out, or on menu 42.
                paintScoreBar(graphics);
                return;
            }
            break;

        case 4:
            if (GameMenu.loadStepCount() > 0) {
                // Progress is the share of state 4's steps, which count from 0 up to
                // loadStepCount() + 20, e.g. 10 menu steps and loadStep 25 give 25 * 100 / 30 =
                // 83.
                paintProgress(graphics, loadStep * 100 / (GameMenu.loadStepCount() + 20), false);
            }
            loadingDrawn = true;
            return;

        case 5:
            paintProgress(graphics, initStep * 10, true);
            return;

        case 6:
        case 7:
        case 8:
            paintProgress(graphics, loadStep, false);
            return;

        case 9:
        case 60:
        case 61:
            if (gameScreen != null) {
                if (mainMenuScreen != null && gameScreen.activeLayer == 5) {
                    mainMenuScreen.paintWorld(graphics, true);
                }
                gameScreen.paint(graphics);
                return;
            }
            break;

        case 10:
            if (gameScreen.getLoadSteps() > 0) {
                paintProgress(graphics, loadStep * 100 / gameScreen.getLoadSteps(), false);
            }
            loadingDrawn = true;
            return;

        case 11:
            Form.fillGradient(graphics, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 12285730, 10699793, 4);
            Messenger.paint(graphics);
            return;

        case 12:
        case 19:
            mainMenuScreen.paintWorld(graphics, true);
            LinkPanel.paint(graphics);
            return;

        case 13: {
            int x = Resources.getScreenWidth() - GameMenu.panelWidth >> 1;
            int y = Resources.getScreenHeight() - GameMenu.panelHeight >> 1;
            Rng.drawBackground(graphics);
            Form.fillGradient(graphics, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 10397814, 12632627, 4);
            Rng.drawFrame(graphics, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 0);
            statusForm.paint(graphics, x, y);
            return;
        }

        case 14: {
            int x = Resources.getScreenWidth() - GameMenu.panelWidth >> 1;
            int y = Resources.getScreenHeight() - GameMenu.panelHeight >> 1;
            Rng.drawBackground(graphics);
            Form.fillGradient(graphics, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 10397814, 12632627, 4);
            Rng.drawFrame(graphics, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 0);
            levelUpForm.paint(graphics, x, y);
            return;
        }

        case 15: {
            int x = Resources.getScreenWidth() - GameMenu.panelWidth >> 1;
            int y = Resources.getScreenHeight() - GameMenu.panelHeight >> 1;
            Rng.drawBackground(graphics);
            Form.fillGradient(graphics, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 10397814, 12632627, 4);
            Rng.drawFrame(graphics, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 0);
            levelInfoForm.paint(graphics, x, y);
            return;
        }

        case 16:
            paintPoints(graphics);
            return;

        case 17: {
            Form.fillGradient(graphics, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 11890982, 9913351, 4);
            int x = Resources.getScreenWidth() - GameMenu.panelWidth >> 1;
            int y = dialogY;
            graphics.setColor(11712334);
            graphics.fillRect(x, y, GameMenu.panelWidth, GameMenu.panelHeight);
            Rng.drawFrame(graphics, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 0);
            trophyForm.paint(graphics, x, y);
            return;
        }

        case 18: {
            Rng.drawBackground(graphics);
            int x = Resources.getScreenWidth() - GameMenu.panelWidth >> 1;
            int y = dialogY;
            graphics.setColor(11712334);
            graphics.fillRect(x, y, GameMenu.panelWidth, GameMenu.panelHeight);
            Rng.drawFrame(graphics, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 0);
            offlineForm.paint(graphics, x, y);
            return;
        }

        case 20:
            if (networkTask != null) {
                Form.fillGradient(graphics, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 12285730, 10699793, 4);
                networkTask.paint(graphics);
                return;
            }
            break;

        case 21:
        case 23:
        case 25:
        case 27:
        case 29:
        case 31:
        case 33:
        case 35:
        case 37:
        case 39:
        case 41:
        case 43:
        case 45:
        case 47:
        case 49:
        case 51:
        case 52:
        case 54:
            if (networkTask != null) {
                Form.fillGradient(graphics, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 12285730, 10699793, 4);
                networkTask.paint(graphics);
                return;
            }
            break;

        case 56:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
            sessionScreen.paint(graphics);
            return;

        case 57: {
            int x = Resources.getScreenWidth() - GameMenu.panelWidth >> 1;
            int y = Resources.getScreenHeight() - GameMenu.panelHeight >> 1;
            Rng.drawBackground(graphics);
            Form.fillGradient(graphics, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 10397814, 12632627, 4);
            Rng.drawFrame(graphics, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 0);
            confirmForm.paint(graphics, x, y);
            return;
        }

        case 58:
            paintProgress(graphics, loadStep, false);
            return;

        default:
            break;
        }
    }

    /**
     * Draws the points form: the remaining bonus, a divider, the goal bar (only when a goal is
     * visible) and the cafe bar (except in the last stage), each clipped to its filled width.
     */
    private void paintPoints(Graphics graphics)
    {
        int x = Resources.getScreenWidth() - GameMenu.panelWidth >> 1;
        int y = pointsFormY;
        Rng.drawBackground(graphics);
        graphics.setColor(11712334);
        graphics.fillRect(x, y, GameMenu.panelWidth, pointsFormHeight);
        Rng.drawFrame(graphics, x, y, GameMenu.panelWidth, pointsFormHeight, 0);
        pointsForm.paint(graphics, x, y);
        int textY = pointsTextY;
        x += 10;
        graphics.setColor(0);
        String pointsText = Resources.format(Resources.getString(632), new String[] {
            new StringBuffer().append("").append(bonusPoints).toString()
        });
        GameMenu.smallFont.drawString(graphics, pointsText, x, textY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(9997644);
        int lineY = textY + (GameMenu.smallFont.getHeight() + 2);
        graphics.drawLine(x, lineY, x + pointsForm.contentWidth - 30, lineY);
        graphics.drawLine(x, lineY + 1, x + pointsForm.contentWidth - 30, lineY + 1);
        lineY += 12;
        int iconX = x + barFrame.getWidth() - barFrame.getAnchorX() + 15;
        if (hasGoal) {
            graphics.setColor(0);
            for (int i = 0; i < goalLines.length; i++) {
                GameMenu.smallFont.drawString(graphics, goalLines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += GameMenu.smallFont.getHeight() + 2;
            }
            // Goal bar fill is the share already reached, e.g. barWidth 100, goalMax 50 and
            // goalLeft 20 give 60 pixels.
            int fillWidth = barWidth * (goalMax - goalLeft) / goalMax;
            barFrame.draw(graphics, x + barFrame.getAnchorX(), lineY);
            graphics.setClip(x, lineY, fillWidth, barFrame.getHeight());
            barFill.draw(graphics, x + barFrame.getAnchorX(), lineY);
            graphics.setClip(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
            barIcon.draw(graphics, iconX, lineY);
            lineY += barFrame.getHeight() + 10;
        }
        if (!playerCafe.isLastStage()) {
            graphics.setColor(0);
            for (int i = 0; i < cafeLines.length; i++) {
                GameMenu.smallFont.drawString(graphics, cafeLines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += GameMenu.smallFont.getHeight() + 2;
            }
            int levelBase = playerCafe.getLevelBase();
            // The cafe bar counts from the level base, e.g. base 100, max 300 and 50 left give 100
            // * 150 / 200 = 75 pixels for a 100-pixel bar.
            int fillWidth = barWidth * (cafePointsMax - cafePointsLeft - levelBase) / (cafePointsMax - levelBase);
            barFrame.draw(graphics, x + barFrame.getAnchorX(), lineY);
            graphics.setClip(x, lineY, fillWidth, barFrame.getHeight());
            barFill.draw(graphics, x + barFrame.getAnchorX(), lineY);
            graphics.setClip(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
            levelIcon.draw(graphics, iconX, lineY);
        }
    }

    /**
     * Slides the bar one pixel per paint, down toward 0 when play can continue and up otherwise,
     * asking for another repaint while it moves; the fill shows the share of pending steps done.
     */
    private void paintScoreBar(Graphics graphics)
    {
        if (!mainMenuScreen.isInMenu() && !mainMenuScreen.hasOverlay() || mainMenuScreen.curMenu == 42
                || this.barY < -barFrame.getHeight()) {
            if (this.barY < 0) {
                repaintNeeded = true;
                this.barY++;
            }
        } else {
            repaintNeeded = true;
            this.barY--;
        }
        if (playerProfile.getCurrentIfVisible() != -1 && !mainMenuScreen.hasOverlay()) {
            int centerX = Resources.getScreenWidth() >> 1;
            barBackground.draw(graphics, centerX, this.barY);
            barFrame.draw(graphics, centerX, this.barY);
            int progress = playerProfile.pendingSteps;
            int goal = playerProfile.getPendingSteps();
            int fillWidth = barFill.getWidth() * (goal - progress) / goal;
            graphics.setClip(centerX - barFill.getAnchorX(), 0, fillWidth, barBackground.getHeight());
            barFill.draw(graphics, centerX, this.barY);
            graphics.setClip(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
            barIcon.draw(graphics, centerX, this.barY);
        }
    }

    /**
     * State 1 draws the logo centred on a plain background, state 2 the background image centred
     * on a gradient.
     */
    private static final void paintLogo(Graphics graphics)
    {
        int height = Resources.getScreenHeight();
        int width = Resources.getScreenWidth();
        int centerX = width >> 1;
        if (currentState == 1) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(logoImage, centerX, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        Form.fillGradient(graphics, 0, 0, width, height, 12285730, 10699793, 4);
        graphics.getFont().getHeight();
        int imageY = height - backgroundImage.getHeight() >> 1;
        graphics.drawImage(backgroundImage, centerX, imageY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Registers the menu entries with their string ids; entry 20 is added only with the link panel
     * or in restricted mode.
     */
    private static final void registerMenuItems()
    {
        Resources.registerMenuItem(0, 365, null, 0);
        Resources.registerMenuItem(1, 366, null, 0);
        Resources.registerMenuItem(2, 367, null, 0);
        Resources.registerMenuItem(3, 368, null, 1);
        Resources.registerMenuItem(4, 369, null, 1);
        Resources.registerMenuItem(5, 370, null, 2);
        Resources.registerMenuItem(6, 371, null, 3);
        Resources.registerMenuItem(7, 372, null, 2);
        Resources.registerMenuItem(8, 373, null, 4);
        Resources.registerMenuItem(9, 374, Resources.getImage(65660), 2);
        Resources.registerMenuItem(10, 375, null, 2);
        Resources.registerMenuItem(11, 376, null, 2);
        Resources.registerMenuItem(12, 377, null, 0);
        Resources.registerMenuItem(13, 378, null, 2);
        Resources.registerMenuItem(15, 379, null, 0);
        Resources.registerMenuItem(14, 380, null, 0);
        Resources.registerMenuItem(28, 381, null, 2);
        Resources.registerMenuItem(102, 366, null, 0);
        Resources.registerMenuItem(29, 382, null, 0);
        Resources.registerMenuItem(30, 383, null, 0);
        if (linkPanelEnabled || restrictedMode) {
            Resources.registerMenuItem(20, 385, null, 0);
        }
    }

    private static final void loadLogoImages()
    {
        logoImage = Resources.getImage(65653);
        backgroundImage = Resources.getImage(65656);
    }

    /**
     * Builds the sound menu (settings slot 1) sized to the full screen; it is rebuilt after a
     * language change or resize.
     */
    private static final void createSoundMenu()
    {
        Form form = new Form();
        form.init(1, 2, 3);
        form.setSoftKey(2, 0);
        form.setSoftKey(7, 1);
        form.setText(0, 1, null, new Image[] {
            Resources.getImage(65662)
        }, -1);
        form.setText(1, 1, Resources.getString(414), null, -1);
        form.topIndex = 0;
        form.setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[1] = form;
    }

    /**
     * After a round, shows a notice of recent names (state 13) when there are any; otherwise picks
     * the level-up, level info or game reload step from the cafe and goal state.
     */
    public final void showResults()
    {
        boolean notice = false;
        String[] notifications;
        if (playerProfile.hasPending() && (notifications = playerProfile.getRecentNames()) != null) {
            String content = new String();
            boolean found = false;
            for (int i = 0; i < notifications.length; i++) {
                if (notifications[i] != null && notifications[i].length() > 0) {
                    // Each non-empty name goes on its own "- " line in the notice text.
                    content = new StringBuffer().append(content).append("\\n- ").append(notifications[i]).toString();
                    found = true;
                }
            }
            if (found) {
                String text = new StringBuffer().append(content).append("\\n").toString();
                if (!playerProfile.isAutoMode()) {
                    String template = Resources.getString(585);
                    statusForm.setText(1, 1, Resources.format(template, new String[] {text}), null, 0);
                } else {
                    String template = Resources.getString(586);
                    statusForm.setText(1, 1, Resources.format(template, new String[] {text}), null, 0);
                }
                statusForm.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
                changeState(13);
                notice = true;
            }
            // With no visible goal in the last stage, the confirmation dialog is owed before
            // leaving the status form.
            if (playerProfile.getCurrentIfVisible() == -1 && playerCafe.isLastStage()) {
                confirmPending = true;
            }
        }
        if (playerProfile.isAutoMode()) {
            playerProfile.settleFlags();
        }
        if (!notice) {
            if (!playerCafe.isLastStage() && playerProfile.getCurrentIfVisible() == -1) {
                if (playerCafe.isComplete()) {
                    // With the link on and link mode not 1, level-up goes to the server (state 14
                    // with a pack, else back to the game); offline the stage is raised locally and
                    // saved during a reload.
                    if (linkEnabled && linkMode != 1) {
                        if (playerCafe.hasPack()) {
                            changeState(14);
                            return;
                        }
                        changeState(10);
                        return;
                    }
                    playerCafe.stage = playerCafe.stage + 1;
                    levelUpPending = true;
                    saveOnLoad = true;
                    changeState(4);
                    return;
                }
                if (linkEnabled) {
                    levelInfoForm.setText(0, 1, Resources.format(Resources.getString(536), new String[] {
                        new StringBuffer().append("").append(playerCafe.getRemainingScore()).toString()
                    }), null, 0);
                } else {
                    levelInfoForm.setText(0, 1, Resources.format(Resources.getString(537), new String[] {
                        new StringBuffer().append("").append(playerCafe.getRemainingScore()).toString()
                    }), null, 0);
                }
                levelInfoForm.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
                if (!levelInfoShown) {
                    changeState(15);
                    return;
                }
                changeState(10);
                return;
            }
            changeState(10);
        }
    }

    /**
     * Reads the "data" record in the exact order saveData writes it and returns true on success;
     * with no record it sets firstRun, and a read error returns false with fields partly filled.
     */
    private boolean loadData()
    {
        if (saveDisabled) {
            return false;
        }
        byte[] record;
        if ((record = Resources.loadRecord("data")) != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(stream);
            try {
                String cafeName;
                // An empty cafe name is stored for "no pack" and read back as null.
                if ((cafeName = in.readUTF()).length() == 0) {
                    cafeName = null;
                }
                playerProfile = new GameState();
                playerProfile.load(in);
                token = in.readUTF();
                cafeId = in.readInt();
                pin = in.readUTF();
                verifyState = in.readInt();
                uploadCount = in.readInt();
                int savedLinkMode = in.readInt();
                notificationCount = in.readInt();
                groupPending = in.readBoolean();
                // A saved 0 does not replace a current 1, and a current 2 is never replaced; any
                // other case takes the saved value.
                if (savedLinkMode == 0 && linkMode == 1) {
                    linkMode = 1;
                } else if (linkMode != 2) {
                    linkMode = savedLinkMode;
                }
                hotCafeAvailable = in.readBoolean();
                hotCafeChanged = in.readBoolean();
                if (hotCafeAvailable) {
                    hotCafeCode = in.readUTF();
                    if (in.readBoolean()) {
                        hotCafeUrl = in.readUTF();
                        hotCafeLabel = in.readUTF();
                    }
                }
                playerProfile.lastDay = in.readInt();
                playerProfile.totalShift = in.readInt();
                playerProfile.dirty = in.readBoolean();
                messagesSent = in.readInt();
                accumulatedScore = in.readInt();
                int trophyCount = in.readInt();
                trophyTable = new Hashtable<>();
                for (int i = 0; i < trophyCount; i++) {
                    Integer tag = new Integer(in.readInt());
                    String trophyName = in.readUTF();
                    Integer icon = new Integer(in.readInt());
                    Vector entry = new Vector<>();
                    entry.addElement(trophyName);
                    entry.addElement(icon);
                    trophyTable.put(tag, entry);
                }
                playerProfile.world = new GameLevel(cafeName, 0);
                int cafeCount = in.readInt();
                savedCafeNames = new String[cafeCount];
                savedCafePasscodes = new String[cafeCount];
                for (int i = 0; i < cafeCount; i++) {
                    savedCafeNames[i] = in.readUTF();
                    savedCafePasscodes[i] = in.readUTF();
                }
                // Hands the saved cafe arrays to the main menu, so mainMenuScreen must exist
                // before this runs.
                mainMenuScreen.cafeNames = savedCafeNames;
                mainMenuScreen.cafePasscodes = savedCafePasscodes;
                if (playerProfile.getWorldName() != null) {
                    playerCafe = new GameLevel(playerProfile.getWorldName(), 0);
                }
                playerCafe.load(in);
                return true;
            } catch (IOException ex) {
                return false;
            }
        }
        GameMenu.firstRun = true;
        return false;
    }

    /**
     * Writes the record read by loadData, in the same order; when playerCafe is null only an empty
     * stream is stored.
     */
    public final void saveData()
    {
        if (saveDisabled) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            if (playerCafe != null) {
                if (playerCafe.hasPack()) {
                    out.writeUTF(playerCafe.packName);
                } else {
                    out.writeUTF("");
                }
                playerProfile.save(out);
                out.writeUTF(token);
                out.writeInt(cafeId);
                out.writeUTF(pin);
                out.writeInt(verifyState);
                out.writeInt(uploadCount);
                out.writeInt(linkMode);
                out.writeInt(notificationCount);
                out.writeBoolean(groupPending);
                out.writeBoolean(hotCafeAvailable);
                out.writeBoolean(hotCafeChanged);
                if (hotCafeAvailable) {
                    out.writeUTF(hotCafeCode);
                    out.writeBoolean(hotCafeUrl != null);
                    if (hotCafeUrl != null) {
                        out.writeUTF(hotCafeUrl);
                        out.writeUTF(hotCafeLabel);
                    }
                }
                out.writeInt(playerProfile.lastDay);
                out.writeInt(playerProfile.totalShift);
                out.writeBoolean(playerProfile.dirty);
                out.writeInt(messagesSent);
                out.writeInt(accumulatedScore);
                if (trophyTable != null) {
                    out.writeInt(trophyTable.size());
                    Enumeration tags = trophyTable.keys();
                    while (tags.hasMoreElements()) {
                        Integer tag = (Integer) tags.nextElement();
                        Vector entry = (Vector) trophyTable.get(tag);
                        String trophyName = (String) entry.elementAt(0);
                        Integer icon = (Integer) entry.elementAt(1);
                        out.writeInt(tag);
                        out.writeUTF(trophyName);
                        out.writeInt(icon);
                    }
                } else {
                    out.writeInt(0);
                }
                // The count covers every saved name, and a pair is written only when its passcode
                // is not null.
                if (savedCafeNames != null && savedCafeNames.length > 0 && savedCafePasscodes != null) {
                    out.writeInt(savedCafeNames.length);
                    for (int i = 0; i < savedCafeNames.length; i++) {
                        if (savedCafePasscodes[i] != null) {
                            out.writeUTF(savedCafeNames[i]);
                            out.writeUTF(savedCafePasscodes[i]);
                        }
                    }
                } else {
                    out.writeInt(0);
                }
                playerCafe.save(out);
            }
            Resources.saveRecord("data", stream.toByteArray());
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Draws either the loading sprite, whose frame tracks the percentage, or a plain bar for
     * start-up; amounts above 100 are capped, and the background and text are drawn only on the
     * first frame after loadingDrawn was cleared.
     */
    public static void paintProgress(Graphics g, int amount, boolean plainBar)
    {
        Resources.resetInput();
        if (amount > 100) {
            amount = 100;
        }
        if (!plainBar) {
            if (!loadingDrawn) {
                Form.fillGradient(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 12285730, 10699793, 4);
            }
            if (loadingSprite != null) {
                short frames = loadingSprite.getPoints()[4];
                // Frame is proportional to the amount, e.g. 8 frames at 50 gives frame 4; at 100
                // it would be 8, so it is held at the last frame, 7.
                int frame = frames * amount / 100;
                if (frame >= frames) {
                    frame = frames - 1;
                }
                loadingSprite.setFrame(frame);
                loadingSprite.draw(g, Resources.getScreenWidth() >> 1, Resources.getScreenHeight() >> 1);
                if (!loadingDrawn) {
                    g.setColor(16777215);
                    int textY = (Resources.getScreenHeight() + loadingSprite.getHeight() >> 1) + GameMenu.font.getHeight();
                    GameMenu.font.drawString(g, loadingText, Resources.getScreenWidth() >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            // The plain bar is three fifths of the screen wide and centred, e.g. 240 pixels gives
            // width 144 starting at 48.
            int width = Resources.getScreenWidth() * 3 / 5;
            int left = Resources.getScreenWidth() - width >> 1;
            if (!loadingDrawn) {
                if (plainBar) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
                    g.setColor(0);
                } else {
                    Form.fillGradient(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 12285730, 10699793, 4);
                    g.setColor(5578241);
                }
                g.drawRect(left, Resources.getScreenHeight() - 8 >> 1, width, 8);
            }
            g.fillRect(left + 2, (Resources.getScreenHeight() - 8 >> 1) + 2, width * amount / 100 - 4, 5);
        }
        loadingDrawn = true;
    }

    public static final String getPin()
    {
        return pin;
    }

    public static final int getVerifyState()
    {
        return verifyState;
    }

    /**
     * Removes every loaded "td" table so boards are fetched again; with deleteAll the whole rank
     * list is dropped too, making the next leaderboard visit request it (state 47).
     */
    private void clearRankTables(boolean deleteAll)
    {
        if (rankData != null) {
            Enumeration all = rankData.elements();
            while (all.hasMoreElements()) {
                Hashtable rank;
                if ((rank = (Hashtable) all.nextElement()).containsKey("td")) {
                    rank.remove("td");
                }
            }
            if (deleteAll) {
                rankData = null;
            }
        }
    }

    /**
     * Next step after the trophy list: a pending cafe creation uploads the local profile (state
     * 33), a pending restore fetches the stored one (state 29), and otherwise the server profile
     * is merged (state 54).
     */
    public final void nextLoginStep()
    {
        if (createCafePending) {
            createCafePending = false;
            changeState(33);
            return;
        }
        if (restorePending) {
            restorePending = false;
            changeState(29);
            return;
        }
        changeState(54);
    }

    /**
     * Rebuilds everything sized to the screen: panel sizes come from the screen less fixed margins
     * and twice the border, then forms, link panel stages and menus are rebuilt while menu widgets
     * are saved and restored.
     */
    private void handleResize()
    {
        createSoundMenu();
        if (mainMenuScreen != null) {
            mainMenuScreen.saveWidgets();
        }
        GameMenu.panelWidth = Resources.getScreenWidth() - 50 - (Rng.getBorder() << 1);
        GameMenu.panelHeight = Resources.getScreenHeight() - Resources.getSoftKeyHeight() - 100 - (Rng.getBorder() << 1);
        playerCafe.grid.resize(Resources.getScreenWidth(), Resources.getScreenHeight());
        confirmForm = null;
        createForms();
        if (mainMenuScreen != null) {
            if (linkPanelEnabled && linkPanelReady) {
                for (int i = 0; i < 7; i++) {
                    LinkPanel.initStage(i);
                }
            }
            mainMenuScreen.buildMenus(-1);
            mainMenuScreen.buildListMenus();
            if (mainMenuScreen != null) {
                mainMenuScreen.restoreWidgets();
            }
            if (currentState == 3 || currentState == 12) {
                if (currentState == 12) {
                    mainMenuScreen.nextMenu = -1;
                    returnState = currentState;
                    skipMenuMusic = true;
                    changeState(3);
                }
                // skipRefresh, set by setState for states without a visible menu, suppresses one
                // menu refresh and is then cleared.
                if (!skipRefresh) {
                    mainMenuScreen.queueMenu();
                }
                skipRefresh = false;
            }
        }
        if (gameScreen != null && currentState == 9) {
            gameScreen.onResize();
        }
        if (currentState == 11 && messengerEnabled) {
            Messenger.layout();
        } else if (currentState == 56) {
            sessionScreen.layout();
        } else if (currentState == 9) {
            gameScreen.setPaused(true);
            if (gameScreen.activeLayer == 5) {
                changeState(3);
                mainMenuScreen.queueMenu();
                skipMenuMusic = true;
                returnState = 5;
            }
        }
        requestRepaint();
    }

    public static void requestRepaint()
    {
        repaintNeeded = true;
    }
}
