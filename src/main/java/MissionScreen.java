/*
 * Runs a betting table game against computer opponents. It builds the menus, turns menu choices
 * into game settings held in static fields, drives the table through BattleEngine and FishBoard,
 * and settles each result into a 17-entry bankroll table where index 16 is the human. Control
 * arrives through the MenuScreen callbacks (loadEntry, onEnterMode, onItemInput, onItemUpdate,
 * paintItem), which switch on numeric mode ids and move between modes with setMode, pushMode,
 * popMode and popTo. A game runs from mode 1 (fee check) to 17 (startGame), then 18 and its
 * action, bet and dialog modes, then 19 (rewards and results) and the result and unlock screens.
 * Profile data and the running game are serialized separately, by saveState and saveMission, and
 * read back in the same field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mode ids double as indexes into items, so each pane built here is stored under the id of the
 * mode that shows it, and several handlers look the pane up with this.items[id].
 */
public final class MissionScreen extends MenuScreen {
   /**
    * Starting-chip options of the custom game. The chosen index also picks the blind from a
    * parallel list in onItemUpdate, so 100 chips play with a blind of 4 and 5000 with a blind of
    * 200.
    */
   private static final int[] chipChoices = new int[]{100, 500, 1000, 2000, 5000};
   // pairs of starting chips and blind for the challenge tables
   private static final int[] challengeSetups = new int[]{1000, 40, 2500, 100, 5000, 200};
   /**
    * Entries 0–4, indexed by careerLevel, hold the tip shown on the first hand of the newest
    * unlocked career level. Entries 5–9, indexed by careerLevel + 5, hold the message for beating
    * that level.
    */
   private static final int[] careerTextIds = new int[]{122, 123, 124, 125, 126, 128, 129, 130, 131, 132};
   /**
    * Shared string table filled once by loadTexts. Offsets used here: 11 + player id gives a
    * player name, 27 the human's name, 74 + place index a place label, and 29 + careerLevel a
    * level title.
    */
   public static String[] texts;
   public static String[] baseTexts;
   public static int[] scores;
   /**
    * Row per career level, with columns 0 entry fee, 1 starting chips, 2 blind, 3 seats, 4/5
    * opponent id range, 6 place needed to advance, 7 blind cap, 8 blind period, 9 number of paid
    * places and 10 a text offset. Row 5 instead holds the starting bankrolls of the 16 computer
    * players.
    */
   private int[][] careerLevels;
   /**
    * Widest of texts 4–8 plus 8 pixels, at least 48; set by loadTexts.
    */
   public static int labelWidth;
   public static int lineHeight;
   /**
    * 0 is a quick, custom or challenge game, 1 a career game, 2 a game among the named people from
    * the player list (no seat has a controller), and 3 a scripted scenario. Rewards, results and
    * saving all branch on it.
    */
   public static int gameType;
   public static int gameVariant;
   public static int playerCount = 2;
   public static int startChips;
   public static int blind;
   /**
    * Copied from the career row, or set by the quick-game setup paths; saved with the running
    * game.
    */
   public static int blindCap;
   public static int blindPeriod;
   public static String[] playerNames;
   public static String[] shortNames;
   /**
    * Seat whose turn the input controls. It is -1 until assigned, and in type 2 games stepGame
    * moves it to whichever controller-less seat must act.
    */
   public static int humanSeat;
   /**
    * Player id for each seat: 0–15 are computer players, 16 is the human. It indexes bankrolls and
    * HoldemPlayer.playerStats, and startGame fills it with -2 first so that empty seats match no
    * id.
    */
   public static int[] playerIds = new int[0];
   /**
    * Skill level per seat for type 2 games, taken from the saved player whose name fills that
    * seat, or 0 when the name has no saved entry.
    */
   private int[] startLevels;
   /**
    * Raise limits computed by prepareAction and used to clamp betAmount.
    */
   public static int maxBet;
   public static int minBet;
   public static int panelWidth;
   public static int panelHeight;
   /**
    * Highest career level open, from 0 to 5. Level N is playable when N <= unlockedLevel, and
    * reaching 5 marks the career as complete.
    */
   private int unlockedLevel;
   /**
    * Bits 1, 2, 4 and 8 record tutorials already shown by showTutorial. 0x10 is set when the
    * career is complete and 0x20 when the human ranks in the top eight; buildMenu(8) uses both to
    * open the challenges.
    */
   private int awardFlags;
   /**
    * Tutorial text shown by pane 15, and the mode that pane moves on to once it is dismissed.
    */
   private String pendingText;
   private int nextMode;
   private int careerLevel;
   /**
    * Saved people as Object[]{String name, Integer level}, at most 50, kept in the profile.
    */
   private Vector savedPlayers;
   /**
    * Names chosen for the next type 2 game, at most 8, in seat order.
    */
   private Vector selectedNames;
   /**
    * The saved names listed in pane 5 after its back row, in row order, so that a row index minus
    * (backEntry + 1) finds the name.
    */
   private String[] extraNames;
   /**
    * Count of command rows above the first name in pane 4; a row index minus listOffset gives the
    * index in selectedNames.
    */
   private int listOffset;
   /**
    * Row indexes of the start, add, new-player and back entries, or -1 when that row is hidden;
    * refreshItems recomputes them.
    */
   private int startEntry;
   private int addEntry;
   private int newEntry;
   private int backEntry;
   /**
    * Chips owned by each of the 17 players, kept across games in the profile. A negative entry 0
    * means no bankrolls exist yet.
    */
   private static int[] bankrolls;
   private Form infoMenu;
   private int infoId;
   /**
    * Set on each mode entry so that paintItem applies the soft keys once the pane can be drawn.
    */
   private boolean needsRefresh;
   /**
    * Soft-key commands for modes whose pane supplies none, or -1; refreshMenus installs them when
    * it does not activate a pane.
    */
   private int leftCommand = -1;
   private int rightCommand = -1;
   /**
    * Set when the main menu's resume entry is chosen, so that startGame restores the saved game
    * instead of dealing a new one.
    */
   private boolean resuming = false;
   /**
    * Inclusive id range that findFreeSlot draws computer opponents from.
    */
   private int opponentMin;
   private int opponentMax;
   /**
    * Milliseconds spent with the game running and the table, action or bet mode on top; awardTime
    * pays for it.
    */
   private int playTime;
   /**
    * Milliseconds since the last key; a running game pauses itself after 60000.
    */
   private int idleTime;
   private int panelRow;
   /**
    * Chips each seat pays to join. 0 makes a free game, which pays no prizes and skips the results
    * screen unless gameType is 2.
    */
   private int entryFee;
   /**
    * False until createMenus finishes, which keeps saveState and loadState off the custom-game
    * form before it exists.
    */
   private boolean ready;
   /**
    * 0 no game, 1 game running, 2 game over with results pending.
    */
   private int gameState;
   /**
    * Tween state for a held up or down key in the bet screen, read through Util.tweenValue as
    * extra bet steps.
    */
   private int[] betTween = new int[8];
   /**
    * Highlighted choice on the action screen: 0 bet or raise, 1 call, 2 fold (or check when
    * nothing is owed).
    */
   private int actionIndex;
   private int betAmount;
   /**
    * Chips per bet step, chosen from the blind, and the direction (+1, -1 or 0) of a held
    * adjustment.
    */
   private int betStep;
   private int betDirection;
   /**
    * Player ids sorted by bankroll, highest first; filled by buildMenu for the ranking panes.
    */
   private int[] order;
   /**
    * First ranking row shown, and its largest allowed value. -1 asks paintRanking to centre the
    * human on the next paint.
    */
   private int rankScroll;
   private int rankScrollMax;
   /**
    * Result lines for a career win, drawn by the view instead of in the form rows.
    */
   private String[] resultLines;
   /**
    * Custom-game choice indexes for chips, players, opponent range and variant, stored as bytes in
    * the profile.
    */
   private int[] customOptions;
   /**
    * Counts update calls (not milliseconds). While it is above zero the current pane is hidden and
    * only the mode's soft keys show.
    */
   private int hintTimer;
   private BattleEngine engine;
   private FishBoard view;
   private DialogScript scenario;
   /**
    * Move source per seat; a null entry means the seat is played through input.
    */
   public static ValueSource[] controllers;

   /**
    * The 17-entry arrays cover the 16 computer players and the human at index 16. infoId -1 means
    * no info page is built yet.
    */
   public MissionScreen() {
      super(17, 22, 131, null, null);
      this.selectedNames = new Vector();
      this.savedPlayers = new Vector();
      this.order = new int[17];
      bankrolls = new int[17];
      this.customOptions = new int[4];
      this.infoId = -1;
   }

   /**
    * Number of loadEntry steps for each phase: 5 for the menu resources, 7 for the table
    * resources.
    */
   public final int countEntries(boolean forMenus) {
      return forMenus ? 5 : 7;
   }

   /**
    * Loads one resource step per call so that loading can be spread over frames. Callers must run
    * the steps in order, because later steps use what earlier ones filled.
    */
   public final void loadEntry(boolean forMenus, int step) {
      if (forMenus) {
         if (step == 0) {
            // Card strips go into images 103 onward here, because createMenus in step 4 places
            // images i + 103 into the legend pane.
            byte[][] strips = this.loadByteMatrix(19);

            for (int s = 0; s < strips.length; ++s) {
               GraphicsSurface.images[s + 103] = FishBoard.renderStrip(GraphicsSurface.images[s + 103], strips[s], 11712334);
            }

            GraphicsSurface.images[102] = Resources.getImage(65661);
         } else if (step == 1) {
            this.careerLevels = this.loadIntMatrix(12);

            // Only the five level rows are capped at eight seats; row 5 holds bankrolls and must
            // keep its values.
            for (int s = 0; s < 5; ++s) {
               this.careerLevels[s][3] = Util.min(8, this.careerLevels[s][3]);
               // column 7 is the blind cap (blindCap)
            }
         } else if (step == 2) {
            // loadTexts does nothing while texts is set, so clearing it forces a fresh load.
            texts = null;
            loadTexts();
         } else if (step == 3) {
            HoldemPlayer.playerStats = this.readIntMatrix(393217, 16, 17);
         } else if (step == 4) {
            // createMenus runs first: it sets ready, which lets loadState rebuild the level,
            // challenge, custom and player-list panes with the saved values.
            this.createMenus();
            this.loadState();
         }
      } else if (step == 0) {
         // Table resources used by HoldemPlayer. sortRanks runs only after handRanks is loaded in
         // the same step.
         HoldemPlayer.evalTable = this.loadByteArray(15);
         HoldemPlayer.labels = this.loadStringArray(10);
      } else if (step == 1) {
         HoldemPlayer.handRanges = this.loadByteMatrix(14);
         HoldemPlayer.levelCodes = this.loadIntArray(13);
      } else if (step == 2) {
         HoldemPlayer.handRanks = this.loadByteArray(16);
         HoldemPlayer.sortRanks();
      } else if (step == 3) {
         HoldemPlayer.rankTable = this.loadByteArray(17);
      } else if (step == 4) {
         scores = this.readIntArray(393218, 40);
      } else if (step == 5) {
         this.soundIds = this.readIntArray(393228, 3);
      } else if (step == 6) {
         FishBoard.renderSlotImages();
      }

   }

   /**
    * Entry hook for every mode. backward is true when a mode is revealed by popping the mode above
    * it, and then its pane is kept instead of rebuilt.
    */
   public final void onEnterMode(int id, boolean backward) {
      this.clearCommands();
      this.needsRefresh = true;
      if (this.view != null) {
         this.view.markDirty();
      }

      // Going to the main menu (0) or the options menu (9) while a game exists discards the engine
      // and view, so no table survives outside the game modes.
      if ((id == 0 || id == 9) && this.gameState != 0) {
         this.endGame();
      }

      // break modeSetup skips the shared scenario and soft-key code after the switch; the plain
      // break used by modes 18 and 23 falls into it.
      modeSetup: {
         switch (id) {
         case 0:
            // Example: after resetProgress, every entry is -1 except entry 16, which is 500.
            // Zero-fill plus the computers' career row 5 values plus 500 for the human then gives
            // a fresh table.
            if (bankrolls[0] < 0) {
               Util.fill(bankrolls, 0);

               for (int player = 0; player < 16; ++player) {
                  this.addChips(player, this.careerLevels[5][player]);
               }

               this.addChips(16, 500);
               this.saveState(true);
            }
            break modeSetup;
         case 1:
            // Entering the game-start mode charges the fee. If the human cannot pay, the
            // insufficient-funds message (mode 12) shows instead and no game starts.
            if (this.entryFee > bankrolls[16]) {
               this.setMode(12);
               break modeSetup;
            }

            this.addChips(16, -this.entryFee);
            this.saveState(true);
            // Any resumable game is dropped before a new one begins, so at most one game is ever
            // saved.
            this.clearSave();
            this.setMode(17);
            break modeSetup;
         case 3:
         case 8:
            // Opening the career or challenge list tops up a human bankroll below 100.
            this.grantBonus();
            break modeSetup;
         case 12: {
            // The message shows both the fee and the current bankroll.
            String text = Resources.format(Resources.getString(66), new String[]{Integer.toString(this.entryFee), Integer.toString(bankrolls[16])});
            this.fillRows(this.items[12], false, null, new String[]{text}, null);
            break modeSetup;
         }
         case 18:
            break;
         case 19:
            // Game over. The saved game is cleared before the main menu is rebuilt, so the menu no
            // longer offers a resume entry, and play time is paid out before any results.
            this.gameState = 2;
            this.clearSave();
            this.buildMenu(0);
            this.awardTime();
            // A free game that is not type 2 has no prizes, so it returns straight to the scenario
            // menu (after a scenario) or to the main menu.
            if (this.entryFee <= 0 && gameType != 2) {
               if (this.scenario != null) {
                  this.popTo(9);
                  break modeSetup;
               }

               this.popTo(0);
               break modeSetup;
            }

            // Only paid games move chips among the players who sat out, so that their bankrolls
            // keep changing too.
            if (this.entryFee > 0) {
               this.shuffleOthersChips();
            }

            this.showResults();
            this.flushSave();
            // flushSave runs before the results mode, so that prizes and shuffled bankrolls are
            // stored even if the results screen is never dismissed.
            this.pushMode(33);
            break modeSetup;
         case 20: {
            String hint;
            // Hint pane: a null description leaves the pane at once.
            if ((hint = this.engine.describeHand(humanSeat)) != null) {
               this.items[20].setText(0, 1, hint, null, 0);
               fitToPanel(this.items[20]);
               break modeSetup;
            }

            this.popMode();
            break modeSetup;
         }
         case 21: {
            // The turn-handover message names the player whose seat now acts.
            this.items[21].setText(0, 1, Resources.format(Resources.getString(52), new String[]{playerNames[humanSeat]}), null, 0);
            fitToPanel(this.items[21]);
            this.playSound(0);
            break modeSetup;
         }
         case 23:
            // Entering the action screen cancels any bet in progress without sending it.
            this.finishBet(false);
            break;
         case 24:
            // Bet screen soft keys: command 11 cancels the bet in onItemInput.
            this.leftCommand = 1;
            this.rightCommand = 11;
            break modeSetup;
         case 27: {
            // On the first line of a scenario with a hand under way, the dialog is held back for
            // 120 update calls, with only the pause key offered.
            if (this.scenario.isAtFirstLine() && this.engine.phase != -1) {
               this.hintTimer = 120;
               this.rightCommand = 9;
            }

            String text;
            // A null line means the script has nothing to say, so the mode closes itself.
            if ((text = this.scenario.getText()) != null) {
               this.items[27].setText(0, 1, text, null, 0);
               fitToPanel(this.items[27]);
               break modeSetup;
            }

            this.popMode();
            break modeSetup;
         }
         case 28:
            // The selection dialog opens only when the view allows it; otherwise it is popped
            // straight away.
            if (!this.view.canInteract()) {
               this.popMode();
               break modeSetup;
            }

            this.view.setActive(true);
            this.rightCommand = 5;
            break modeSetup;
         case 32: {
            String tip = null;
            // Scenarios get no tip. The career tip shows only before the first hand of the newest
            // unlocked level; after that, the engine's own description is used.
            if (gameType != 3) {
               if (gameType == 1 && BattleEngine.handCount == 0 && this.careerLevel == this.unlockedLevel) {
                  tip = Resources.getString(careerTextIds[this.careerLevel + 0]);
               }

               if (tip == null) {
                  tip = this.engine.describe();
               }
            }

            if (tip != null) {
               this.items[32].setText(0, 1, tip, null, 0);
               fitToPanel(this.items[32]);
               break modeSetup;
            }

            this.popMode();
            break modeSetup;
         }
         case 38:
            this.leftCommand = 1;
            this.rightCommand = 9;
            break modeSetup;
         default:
            break modeSetup;
         }

         // reached only for modes 18 and 23
         if (this.scenario != null && this.scenario.hasMoreLines()) {
            this.pushMode(27);
         } else if (humanSeat >= 0) {
            if (this.scenario == null) {
               this.leftCommand = 27;
            }

            this.rightCommand = 9;
         }
      }

      // A popped-back mode keeps its pane and selection instead of having it rebuilt.
      if (!backward) {
         this.buildMenu(id);
      }

   }

   /**
    * Key handler for all modes. type 0 is a press, 1 a release and 3 a soft-key command whose id
    * is in key. Each branch returns once it has handled the key, so the earlier branches take
    * priority.
    */
   public final void onItemInput(int id, int type, int key) {
      this.idleTime = 0;
      int gameKey = Resources.getKeyNumber(key);
      int dx = MenuScreen.horizontalDirection(gameKey);
      int dy = MenuScreen.verticalDirection(gameKey);
      boolean pressed = type == 0;
      boolean command = type == 3;
      // The centre key on the keypad acts like the confirm command.
      boolean selectPressed = pressed && gameKey == Canvas.KEY_NUM5;
      // Modes 18, 23, 24 and 38 share the table controls.
      boolean atTable = id == 18 || id == 23 || id == 24 || id == 38;
      if (command) {
         if (key == 9) {
            this.setPaused(true);
            return;
         }

         if (key == 13) {
            this.setMode(-1);
            return;
         }

         if (key == 27) {
            this.pushMode(29);
            return;
         }

         if (id == 4 && key == 8) {
            // Example: with three names chosen, the start and add rows put listOffset at 2, so
            // removing row 3 removes the second name.
            int index = this.items[4].selectedIndex - this.listOffset;
            this.selectedNames.removeElementAt(index);
            this.refreshItems();
            this.refreshMenus(true);
            return;
         }

         if (id == 5 && key == 8) {
            // The deleted name leaves savedPlayers in memory only; it reaches storage with the
            // next saveState.
            int index = this.items[5].selectedIndex - (this.backEntry + 1);
            String name = this.extraNames[index];

            for (int i = 0; i < this.savedPlayers.size(); ++i) {
               Object[] entry = (Object[]) this.savedPlayers.elementAt(i);
               if (((String) entry[0]).compareTo(name) == 0) {
                  this.savedPlayers.removeElementAt(i);
                  break;
               }
            }

            this.refreshItems();
            this.refreshMenus(true);
            return;
         }

         // Cancelling a bet resets the bet state before leaving the bet screen.
         if (id == 24 && key == 11) {
            this.finishBet(false);
            this.popMode();
            return;
         }

         if (id == 28) {
            this.closeDialog();
            return;
         }

         if (id == 26 && key == 7) {
            this.popMode();
            this.setPaused(true);
            return;
         }

         // Commands 5, 11 and 7 step back one mode, except for the pause variant of 7 handled just
         // above.
         if (key == 5 || key == 11 || key == 7) {
            this.popMode();
            return;
         }

         // The reset-confirm pane (mode 16) wipes progress and returns to the main menu.
         if (id == 16) {
            this.resetProgress();
            this.popTo(0);
            return;
         }
      }

      // Confirmation, by soft key or centre key, of the current pane.
      if (command || selectPressed) {
         if (id == 33) {
            if (gameType == 2) {
               this.popTo(0);
               return;
            }

            // After results, a career level-up screen is shown first if one is earned; otherwise
            // the ranking (mode 34) is shown.
            if (!this.tryLevelUp()) {
               this.setMode(34);
            }

            return;
         }

         if (id == 34) {
            // Leaving the ranking can show the top-eight award; otherwise it returns to the main
            // menu.
            if (!this.tryPromote()) {
               this.popTo(0);
            }

            return;
         }

         if (id == 37) {
            this.setMode(34);
            return;
         }

         if (id == 36) {
            this.popTo(0);
            return;
         }

         if (id == 22 || id == 21) {
            this.popMode();
            return;
         }

         if (id == 15) {
            this.popMode();
            // The tutorial pane goes on to the mode that showTutorial deferred.
            this.pushMode(this.nextMode);
            return;
         }

         if (id == 24) {
            // Confirming the bet sends owed chips plus the raise, then returns to the table mode.
            this.finishBet(true);
            this.popTo(18);
            return;
         }

         if (atTable) {
            this.handleOption(id);
            return;
         }

         if (id == 25) {
            // Confirming the fold (reached when nothing was owed) folds the active seat.
            this.engine.appendAction(this.engine.activeSeat, -1, -1);
            this.updateControls(0);
            this.popTo(18);
            return;
         }

         if (id == 26) {
            this.setMode(19);
            return;
         }

         if (id == 32) {
            this.popMode();
            // In type 2 games the tip closes to a table whose next seat may belong to someone
            // else, so its soft keys are cleared.
            if (gameType == 2) {
               this.clearCommands();
            }

            return;
         }

         if (id == 13 || id == 12 || id == 27) {
            this.popMode();
            return;
         }
      }

      boolean noScenario = this.scenario == null;
      if (pressed) {
         // # jumps to the largest bet and 0 to the smallest, and either key cancels any held
         // adjustment.
         if (gameKey == Canvas.KEY_POUND && id == 24) {
            Util.fill(this.betTween, 0);
            this.betAmount = maxBet;
            this.betDirection = 0;
            this.updateControls(1);
            return;
         }

         if (gameKey == Canvas.KEY_NUM0 && id == 24) {
            Util.fill(this.betTween, 0);
            this.betAmount = minBet;
            this.betDirection = 0;
            this.updateControls(1);
            return;
         }

         // Keys 3 and 1 open the selection dialog and the hand hint at the table, except in
         // scenarios, and the same keys close them.
         if (noScenario && gameKey == Canvas.KEY_NUM3 && atTable) {
            this.pushMode(28);
            return;
         }

         if (gameKey == Canvas.KEY_NUM3 && id == 28) {
            this.closeDialog();
            return;
         }

         if (noScenario && gameKey == Canvas.KEY_NUM1 && atTable) {
            this.pushMode(20);
            return;
         }

         if (gameKey == Canvas.KEY_NUM1 && id == 20) {
            this.popMode();
            return;
         }

         // Up and down scroll the ranking, clamped to 0..rankScrollMax.
         if (dy != 0 && (id == 14 || id == 34)) {
            this.rankScroll = Util.max(0, Util.min(this.rankScrollMax, this.rankScroll + dy));
            return;
         }

         if (id == 28) {
            this.view.moveSelection(dx);
            return;
         }
      }

      if (atTable) {
         this.handleTableKey(id, type, dx, dy);
         return;
      }

      // Other keys go to the pane itself. The player-list panes then update their soft keys, which
      // depend on the selected row.
      if (this.items[id] != null) {
         this.items[id].handleKey(key, type);
         if (id == 4 || id == 5) {
            this.refreshMenus(true);
         }
      }

   }

   /**
    * Per-frame update with delta in milliseconds. Auto-pause and the hint countdown run first,
    * then the table step for the current mode, and then the pane's own update, whose result {1,
    * command} reports a chosen entry.
    */
   public final void onItemUpdate(int id, int delta) {
      if (this.gameState == 1) {
         this.idleTime += delta;
         // One minute without a key pauses a running game, which also saves it.
         if (this.idleTime > 60000) {
            this.setPaused(true);
            return;
         }
      }

      if (this.hintTimer > 0) {
         --this.hintTimer;
         if (this.hintTimer == 0) {
            this.rightCommand = -1;
            // Once the dialog hold ends, the pause key is removed and the pane is activated.
            this.refreshMenus(true);
         }
      }

      switch (id) {
      case 17:
         // The game starts only when layer 4 is active and no game exists yet, so it is built once
         // per visit to mode 17.
         if (this.activeLayer == 4 && this.gameState == 0) {
            this.startGame();
            this.prepareQuitMenu();
         }
         break;
      case 18:
         // stepGame returns 1 when a different controller-less seat takes the turn, which shows
         // the handover message, and 3 when the human must act.
         switch (this.stepGame(delta)) {
         case 1:
            this.pushMode(21);
            break;
         case 3:
            if (id == 18) {
               if (this.scenario != null && this.scenario.hasCommand()) {
                  // In scenarios the script can answer for the player; a matching command makes
                  // the call for the active seat instead of opening the action screen.
                  if (this.scenario.takeCommand() == -513) {
                     this.engine.appendAction(this.engine.activeSeat, this.engine.amountOwed(), -1);
                     this.updateControls(0);
                  }
               } else {
                  this.pushMode(23);
                  this.prepareAction(23);
               }
            }
            break;
         default:
            break;
         }
         break;
      case 21:
      case 23:
      case 24:
      case 38:
         this.stepGame(delta);
         break;
      default:
         if (this.gameState != 0) {
            this.view.update(delta);
         }
         break;
      }

      int[] result;
      if (this.items[id] != null && (result = this.items[id].update(delta)) != null && result[0] == 1) {
         int command = result[1];
         switch (id) {
         case 3: {
            int level;
            // Locked levels ignore the selection. An open level copies its career row into the
            // game settings and goes to the fee check.
            if ((level = this.items[3].selectedIndex) <= this.unlockedLevel) {
               gameType = 1;
               playerCount = this.careerLevels[level][3];
               playerNames = null;
               gameVariant = 2;
               startChips = this.careerLevels[level][1];
               blind = this.careerLevels[level][2];
               blindCap = this.careerLevels[level][7];
               blindPeriod = this.careerLevels[level][8];
               this.opponentMin = this.careerLevels[level][4];
               this.opponentMax = this.careerLevels[level][5];
               this.entryFee = this.careerLevels[level][0];
               this.careerLevel = level;
               this.pushMode(1);
               return;
            }
            break;
         }
         case 4:
            // startEntry is -1 with fewer than two names, so the start row exists only then. Each
            // seat's level comes from the saved entry with the same name.
            if (command == this.startEntry) {
               playerCount = this.selectedNames.size();
               playerNames = new String[playerCount];
               blindCap = 0;
               this.opponentMin = 0;
               this.opponentMax = 15;
               this.selectedNames.copyInto(playerNames);
               this.startLevels = new int[playerCount];

               for (int i = 0; i < this.startLevels.length; ++i) {
                  for (int j = 0; j < this.savedPlayers.size(); ++j) {
                     Object[] entry = (Object[]) this.savedPlayers.elementAt(j);
                     String name = (String) entry[0];
                     if (playerNames[i].compareTo(name) == 0) {
                        this.startLevels[i] = ((Integer) entry[1]).intValue();
                        this.saveProfile();
                     }
                  }
               }

               this.entryFee = 0;
               this.pushMode(1);
               return;
            }

            // The add row opens the saved-player list.
            if (command == this.addEntry) {
               this.pushMode(5);
               return;
            }
            break;
         case 5: {
            if (command == this.newEntry) {
               this.pushMode(6);
               return;
            }

            if (command == this.backEntry) {
               this.popMode();
               return;
            }

            // Rows after the back row are saved names; a name is appended once and the list
            // closes.
            int index = command - (this.backEntry + 1);
            String name = this.extraNames[index];
            if (!this.selectedNames.contains(name)) {
               this.selectedNames.addElement(name);
               this.refreshItems();
            }

            this.popMode();
            return;
         }
         case 6:
            if (command == 0) {
               // Row 0 of the new-player form holds the name and row 1 the level. A name already
               // saved only has its level updated, and an empty name adds nothing.
               String name = this.items[6].getInputText(0);
               int level = this.items[6].getValue(1);
               boolean isNew = name != null && name.length() > 0;
               if (isNew) {
                  for (int i = 0; i < this.savedPlayers.size(); ++i) {
                     Object[] entry = (Object[]) this.savedPlayers.elementAt(i);
                     if (name.equals(entry[0])) {
                        isNew = false;
                        entry[1] = new Integer(level);
                        break;
                     }
                  }
               }

               if (isNew) {
                  this.savedPlayers.addElement(new Object[]{name, new Integer(level)});
                  this.saveProfile();
               }

               this.refreshItems();
               // After the edit, the cursor moves to the row showing the name: in the chosen list
               // if it is already chosen, otherwise in the saved list.
               if (!isNew && this.selectedNames.contains(name)) {
                  int row = this.listOffset + this.selectedNames.indexOf(name);
                  this.items[4].select(row);
                  this.popTo(4);
                  return;
               }

               for (int i = 0; i < this.extraNames.length; ++i) {
                  if (this.extraNames[i].compareTo(name) == 0) {
                     int row = i + (this.backEntry + 1);
                     this.items[5].select(row);
                     this.popTo(5);
                     return;
                  }
               }
            }
            break;
         case 8: {
            int index = this.items[8].selectedIndex;
            if (this.items[8].getItemState(index) == 0) {
               // Challenge i reads the pair at i * 2. Example: challenge 1 uses 2500 chips and a
               // blind of 100, with eight seats.
               int pos = index << 1;
               gameType = 0;
               playerCount = 8;
               playerNames = null;
               gameVariant = 2;
               startChips = challengeSetups[pos++];
               blind = challengeSetups[pos];
               blindCap = 0;
               this.opponentMin = 7;
               this.opponentMax = 15;
               // The fee equals the starting stack, so chipDelta reports the net chips won.
               this.entryFee = startChips;
               this.pushMode(1);
               return;
            }
            break;
         }
         case 9:
         case 29:
            this.openOption(command);
            return;
         default:
            switch (result[1]) {
            case 23:
               // Resuming ends any current table first, then goes through mode 17, where startGame
               // sees the resuming flag.
               if (this.hasSavedGame()) {
                  this.resuming = true;
                  this.endGame();
                  this.setMode(17);
                  return;
               }
               break;
            case 24:
               this.pushMode(2);
               return;
            case 25:
               this.showTutorial(7);
               return;
            case 26:
               this.showTutorial(8);
               return;
            case 27:
               this.showTutorial(3);
               return;
            case 28:
               // Setup for a game among named people, which continues in the player list (mode 4).
               gameType = 2;
               gameVariant = 2;
               startChips = 500;
               blind = 20;
               blindCap = 2;
               this.pushMode(4);
               return;
            case 29:
               this.showTutorial(14);
               return;
            case 31: {
               // Blind per chip choice, parallel to chipChoices. ranges holds the opponent id
               // bounds in pairs for the three range choices.
               int[] blinds = new int[]{4, 20, 40, 100, 200};
               int[] ranges = new int[]{0, 7, 4, 11, 7, 15};
               Form form;
               int variant = (form = this.items[2]).getValue(4);
               int chipIndex = form.getValue(1);
               // The player choice lists 2, 4, 6 and 8, so index 0 gives 0 + 2 = 2 seats and index
               // 3 gives 6 + 2 = 8.
               int players = form.getValue(2) * 2;
               int range = form.getValue(3) << 1;
               gameType = 0;
               playerCount = players + 2;
               playerNames = null;
               gameVariant = variant;
               startChips = chipChoices[chipIndex];
               blind = blinds[chipIndex];
               blindCap = 0;
               // Example: range choice 1 reads the pair at index 2, drawing opponents from ids 4
               // to 11.
               this.opponentMin = ranges[range++];
               this.opponentMax = ranges[range];
               this.entryFee = 0;
               this.pushMode(1);
               break;
            }
            case 56:
               this.pushMode(9);
               return;
            case 341:
               this.pushMode(16);
               return;
            default:
               break;
            }
            break;
         }
      }

   }

   /**
    * Paints one mode. The table is drawn behind table-related panes only while a hand exists;
    * other modes get the plain gradient, and the level lists get their own layout.
    */
   public final void paintItem(int id, GraphicsSurface g) {
      boolean showItems = this.hintTimer == 0;
      // Deferred soft-key setup, applied once the pane for this mode is known to exist.
      if (this.needsRefresh && (id < 17 || id == 27 || this.gameState != 0 && this.engine.phase != -1)) {
         this.needsRefresh = false;
         this.refreshMenus(showItems);
      }

      g.resetClip();
      if (id != 3 && id != 8) {
         // Message and result panes above the table use the gradient instead of the table, as does
         // the tip pane in type 2 games.
         if (id >= 17 && id != 21 && id != 22 && id != 26 && id != 33 && id != 37 && id != 34 && id != 36 && (id != 32 || gameType != 2)) {
            if (this.gameState != 0 && this.engine.phase != -1) {
               this.view.paint(g, this);
            } else {
               g.fillGradient(12285730, 10699793);
            }
         } else {
            g.fillGradient(12285730, 10699793);
         }

         // Panes are hidden while the dialog hold counts down.
         if (this.items[id] != null && showItems) {
            g.drawComponentAt(this.items[id], 4, 3, this.modeTime);
         }

         // The ranking list is drawn over its pane, with portraits in the post-game version (34).
         if (id == 34 || id == 14) {
            this.paintRanking(g, id == 34);
         }

         if (id == 33 && this.resultLines != null) {
            this.view.paintMessage(g, this.resultLines);
         }

         return;
      }

      // The career and challenge lists draw their details above the list.
      this.paintLevelInfo(g, id);
   }

   private final void createMenus() {
      // Panels take 80% of the screen in each direction; for example, 240×320 gives 192×256.
      panelWidth = Resources.getScreenWidth() * 80 / 100;
      panelHeight = Resources.getScreenHeight() * 80 / 100;
      this.createMenu(21, 512, -1, null, null);
      this.createMenu(12, 512, -1, null, null);
      this.createMenu(32, 512, -1, null, null);
      this.createMenu(33, 512, -1, null, null);
      this.createMenu(10, 1029, -1, null, null);
      this.createMenu(13, 512, -1, new int[]{67}, null);
      this.createMenu(25, 513, -1, new int[]{63}, null);
      this.createMenu(26, 513, -1, new int[]{64}, null);
      this.createMenu(37, 512, -1, new int[]{133}, null);
      this.createMenu(16, 513, -1, new int[]{342}, null);
      this.createMenu(27, 0, -1, null, null);
      this.createMenu(35, 517, -1, new int[]{78}, null);
      this.createMenu(22, 512, -1, new int[]{53}, null);
      this.createMenu(36, 512, -1, new int[]{363}, null);
      this.createMenu(20, 1029, 169, null, null);
      this.buildCustomMenu();
      this.buildMenu(7);
      this.buildMenu(3);
      this.buildMenu(8);
      // Panes 4 and 5 must exist before refreshItems fills them.
      this.items[4] = createForm(0, 10, 0, 0, 5);
      this.items[5] = createForm(0, 52, 0, 0, 5);
      this.refreshItems();
      this.items[6] = createForm(0, 3, 0, 0, 11);
      this.items[6].setTitle(Resources.getString(28), null, 1);
      String label = Resources.getString(43).toUpperCase();
      // The new-player form has a name input of up to 10 characters and a level choice with two
      // labels.
      this.items[6].setInput(0, 0, label, Resources.getString(44), null, 10, 0);
      addChoice(this.items[6], 1, 512, 500, new int[]{501, 502}, 0, 2);
      this.items[6].setText(2, 0, Resources.getString(45), null, 0);
      fitToPanel(this.items[6]);
      // legend holds string ids. Each gets a text row followed by a row with the matching card
      // strip image from index 103 + i.
      int[] legend = this.loadIntArray(18);
      this.items[11] = createForm(2, legend.length << 1, 0, -1, 5);
      this.items[11].setTitle(Resources.getString(59), null, 1);
      if (legend != null && legend.length > 0) {
         int row = 0;

         for (int i = 0; i < legend.length; ++i) {
            this.items[11].setText(row++, 1, Resources.getString(legend[i]), null, 0);
            this.items[11].setText(row++, 1, null, new Image[]{GraphicsSurface.images[i + 103]}, 1);
         }

         fitToPanel(this.items[11]);
      }

      // The in-game option panes (30, 31) share the forms of the menu versions (10, 11), so
      // openOption's text reaches whichever one is shown.
      this.items[30] = this.items[10];
      this.items[31] = this.items[11];
      this.ready = true;
   }

   /**
    * Builds or rebuilds the pane for one mode from current progress; unused command slots stay -1
    * and are skipped by createMenu.
    */
   private final void buildMenu(int id) {
      int[] cmds;
      Util.fill(cmds = new int[10], -1);
      if (id == 0) {
         int count = 0;
         // With a saved game, the resume command takes row 0 and the other commands move down one
         // row.
         if (this.hasSavedGame()) {
            count++;
            cmds[0] = 23;
         }

         cmds[count++] = 24;
         cmds[count++] = 25;
         cmds[count++] = 28;
         cmds[count] = 56;
         this.createMenu(0, 259, 21, cmds, null);
         return;
      }

      if (id == 7) {
         cmds[0] = 27;
         cmds[1] = 26;
         cmds[2] = 29;
         cmds[3] = 341;
         this.createMenu(7, 258, 25, cmds, null);
         return;
      }

      if (id == 3) {
         int[] levelCmds = new int[]{117, 118, 119, 120, 121};
         Image[] icons = new Image[5];

         for (int i = 0; i < icons.length; ++i) {
            // Locked levels get image 20 and item state 1, open ones image 21 and state 0;
            // onItemUpdate checks the same condition.
            icons[i] = GraphicsSurface.images[i > this.unlockedLevel ? 20 : 21];
         }

         this.createMenu(3, 258, 37, levelCmds, icons);

         for (int i = 0; i < 5; ++i) {
            int state = i > this.unlockedLevel ? 1 : 0;
            this.items[3].setItemState(i, state);
         }
      } else if (id == 8) {
         int[] challengeCmds = new int[]{137, 138, 139};
         int open = 0;
         // Challenges open in steps: none before the career is finished, the first after it, and
         // all three once the top-eight flag is also set.
         if ((this.awardFlags & 0x10) != 0) {
            if ((this.awardFlags & 0x20) != 0) {
               open = 3;
            } else {
               open = 1;
            }
         }

         Image[] icons = new Image[3];

         for (int i = 0; i < icons.length; ++i) {
            icons[i] = i < open ? GraphicsSurface.images[21] : GraphicsSurface.images[20];
         }

         this.createMenu(8, 258, 26, challengeCmds, icons);

         for (int i = 0; i < 3; ++i) {
            int state = i < open ? 0 : 1;
            this.items[8].setItemState(i, state);
         }
      } else {
         if (id == 14 || id == 34) {
            Form form;
            (form = GameMenu.createWidget(1, 1, 29)).setText(0, 1, "", null, 0);
            int[] remaining = new int[bankrolls.length];
            System.arraycopy(bankrolls, 0, remaining, 0, remaining.length);
            // sort players by bankroll, highest first
            int pos = 0;
            // Each pass takes the highest value still left and appends every player who holds it,
            // in id order, so ties keep id order. Example: bankrolls 300, 500, 300 give order 1,
            // 0, 2.
            while (pos < bankrolls.length) {
               int best = 0;

               for (int i = 0; i < remaining.length; ++i) {
                  best = Util.max(best, remaining[i]);
               }

               for (int player = 0; player < bankrolls.length; ++player) {
                  if (best == bankrolls[player]) {
                     this.order[pos++] = player;
                     remaining[player] = -1;
                  }
               }
            }

            if (id == 14) {
               form.setSoftKey(5, 1);
            } else {
               form.setSoftKey(1, 0);
            }

            form.setSize(panelWidth, panelHeight);
            // -1 makes paintRanking recompute the limits and centre the human on its first paint.
            this.rankScroll = -1;
            this.rankScrollMax = -1;
            this.items[14] = form;
            this.items[34] = form;
            return;
         }

         if (id == 9 || id == 29) {
            Image[] icons = new Image[10];
            // The in-game options add hint and dialog entries with icons at the top; the menu
            // version adds the three scenarios at the end.
            boolean inGame = id == 29;
            int count = 0;

            for (int k = 0; k < icons.length; ++k) {
               icons[k] = null;
            }

            if (inGame) {
               icons[0] = GraphicsSurface.images[36];
               count++;
               cmds[0] = 169;
               icons[1] = GraphicsSurface.images[37];
               count++;
               cmds[1] = 68;
            }

            cmds[count++] = 57;
            cmds[count++] = 58;
            cmds[count++] = 59;
            if (!inGame) {
               cmds[count++] = 60;
               cmds[count++] = 61;
               cmds[count] = 62;
            }

            this.createMenu(id, 258, 56, cmds, icons);
            return;
         }

         if (id == 15) {
            Form form;
            (form = new Form()).init(1, 2, 3);
            // Tutorial pane: a picture row above pendingText, so pendingText must be set before
            // this build.
            form.setItem(0, 1, null, new Item(Item.load(131147), true), 0);
            form.setText(1, 1, this.pendingText, null, 0);
            form.setSoftKey(1, 0);
            fitToPanel(form);
            this.items[15] = form;
            return;
         }

         if (id == 37) {
            String text = Resources.getString(careerTextIds[this.careerLevel + 5]);
            this.fillRows(this.items[id], false, null, new String[]{text}, null);
         }
      }

   }

   /**
    * Builds the custom-game form and restores the stored choice indexes. The player row uses
    * stride 2 over indexes 2–8, giving labels 2, 4, 6, 8.
    */
   private final void buildCustomMenu() {
      int[] playerChoices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
      this.createMenu(2, 258, 30, new int[]{31}, null);
      Form form;
      addChoice(form = this.items[2], 1, 0, 36, chipChoices, 0, chipChoices.length);
      addChoice(form, 2, 256, 38, playerChoices, 2, 9);
      addChoice(form, 3, 512, 39, new int[]{40, 41, 42}, 0, 3);
      addChoice(form, 4, 512, 32, new int[]{33, 34, 35}, 0, 3);
      form.setChoice(3, this.customOptions[2]);
      form.setChoice(4, this.customOptions[3]);
      form.setChoice(2, this.customOptions[1]);
      form.setChoice(1, this.customOptions[0]);
      fitToPanel(form);
   }

   /**
    * Confirms the table modes. On the action screen, scenarios that lack the flag for the chosen
    * action show the refusal pane (35) instead.
    */
   private final void handleOption(int id) {
      if (id == 23) {
         // Call sends exactly the amount owed.
         if (this.actionIndex == 1) {
            if (this.scenario != null && !this.scenario.hasFlag(1)) {
               this.pushMode(35);
               return;
            }

            this.engine.appendAction(this.engine.activeSeat, this.engine.amountOwed(), -1);
            this.updateControls(0);
            this.popTo(18);
            return;
         }

         if (this.actionIndex == 0) {
            if (this.scenario != null && !this.scenario.hasFlag(0)) {
               this.pushMode(35);
               return;
            }

            this.prepareAction(24);
            // Variant 0 has no amount screen: the prepared minimum raise is sent at once.
            if (gameVariant == 0) {
               this.finishBet(true);
               this.popTo(18);
               return;
            }

            this.pushMode(24);
            return;
         }

         if (this.actionIndex == 2) {
            if (this.scenario != null && !this.scenario.hasFlag(2)) {
               this.pushMode(35);
               return;
            }

            // When nothing is owed, folding asks for confirmation first (mode 25).
            if (this.engine.amountOwed() == 0) {
               this.pushMode(25);
               return;
            }

            this.engine.appendAction(this.engine.activeSeat, -1, -1);
            this.updateControls(0);
            this.popTo(18);
            return;
         }
      } else {
         if (id == 24) {
            this.finishBet(true);
            this.updateControls(0);
            this.popTo(18);
            return;
         }

         if (id == 18 || id == 38) {
            // Phase 8 ends the game. In any other phase the view's mode is changed, and the
            // buttons are hidden.
            if (this.engine.phase == 8) {
               this.setMode(19);
               return;
            }

            this.view.setMode(3);
            this.updateControls(0);
         }
      }

   }

   /**
    * Arrow handling at the table: up and down change the action or the bet, left and right move
    * the view's selection, and releasing a held bet key commits its tweened steps.
    */
   private final void handleTableKey(int id, int type, int dx, int dy) {
      int step = dy;
      if (type == 0) {
         if (id == 23 && step != 0) {
            do {
               // Adding 3 keeps the index non-negative when moving up. Example: from 1, up gives
               // 0, but if the owed amount covers the whole stack, raising is skipped and the
               // index wraps to 2.
               this.actionIndex = (this.actionIndex + step + 3) % 3;
            } while (this.actionIndex == 0 && this.engine.amountOwed() >= this.engine.getStack(this.engine.activeSeat));

            this.updateControls(3);
            return;
         }

         if (id == 24 && step != 0) {
            // Up (negative dy) raises the bet by one step, and the result is clamped to
            // minBet..maxBet.
            this.betAmount += -step * this.betStep;
            if (this.betAmount < minBet) {
               this.betAmount = minBet;
            } else if (this.betAmount > maxBet) {
               this.betAmount = maxBet;
            }

            this.betDirection = -step;
            if (this.betDirection > 0) {
               // The held-key tween is limited to the room left before the bound in the chosen
               // direction.
               Util.startTween(this.betTween, 0, 3, 0, this.betStep, maxBet - this.betAmount);
            } else {
               Util.startTween(this.betTween, 0, 3, 0, this.betStep, this.betAmount - minBet);
            }

            this.updateControls(3);
            return;
         }

         this.view.moveSelection(dx);
         return;
      }

      if (type == 1 && id == 24 && this.betDirection != 0) {
         // On release the tween's step count is applied once, clamped, and the tween cleared.
         int steps = Util.tweenValue(this.betTween);
         Util.fill(this.betTween, 0);
         this.betAmount += this.betDirection * steps;
         if (this.betAmount < minBet) {
            this.betAmount = minBet;
         } else if (this.betAmount > maxBet) {
            this.betAmount = maxBet;
         }

         this.betDirection = 0;
         this.updateControls(1);
      }

   }

   /**
    * Closing the selection dialog refreshes the action buttons when the action screen is open or
    * lies below in the mode stack.
    */
   private final void closeDialog() {
      this.view.setActive(false);
      this.popMode();
      if (this.mode == 23 || this.inStack(23)) {
         this.updateControls(1);
      }

   }

   /**
    * Pays chips per minute of play time. Example: 600 seconds in a career game, finishing 1st of
    * 6, pays 250 * 600 / 60 = 2500, while 6th pays (250 - 150 * 5 / 5) * 10 = 1000.
    */
   private final void awardTime() {
      int seconds = this.playTime / 1000;
      int reward = 0;
      // chipDelta is 0 outside paid type 0 games, so free quick games always pay the 200 rate.
      int blindsWon = this.chipDelta(humanSeat) / blind;
      if (gameType == 0) {
         if (blindsWon < -10) {
            reward = 100 * seconds / 60;
         } else if (blindsWon < 0) {
            reward = 150 * seconds / 60;
         } else if (blindsWon < 10) {
            reward = 200 * seconds / 60;
         } else {
            reward = 250 * seconds / 60;
         }
      } else if (gameType == 1) {
         reward = (250 - 150 * (this.humanPlace() - 1) / (playerCount - 1)) * seconds / 60;
      } else if (gameType == 2) {
         reward = 100 * seconds / 60;
      }

      this.grantReward(reward, false);
   }

   private final boolean tryLevelUp() {
      // A level is unlocked only by placing well enough on the newest open level; replaying an
      // older one unlocks nothing.
      if (gameType == 1 && this.humanPlace() <= this.careerLevels[this.careerLevel][6] && this.careerLevel + 1 > this.unlockedLevel) {
         ++this.unlockedLevel;
         if (this.unlockedLevel == 5) {
            this.awardFlags |= 0x10;
         }

         this.saveState(true);
         this.buildMenu(3);
         this.buildMenu(7);
         this.buildMenu(8);
         this.buildMenu(37);
         this.setMode(37);
         return true;
      }
      return false;
   }

   /**
    * Rank is 1 plus the number of computer players with at least the human's bankroll. Example:
    * five players tied or ahead give rank 6, which earns the top-eight award again each time it is
    * checked.
    */
   private final boolean tryPromote() {
      int rank = 1;

      for (int i = 0; i < 17; ++i) {
         if (i != 16 && bankrolls[i] >= bankrolls[16]) {
            ++rank;
         }
      }

      if (rank <= 8) {
         this.awardFlags |= 0x20;
         this.saveState(true);
         this.buildMenu(8);
         this.setMode(36);
         return true;
      }
      return false;
   }

   private final void grantBonus() {
      // A bankroll below 100 is raised to exactly 500, and the bonus notice (mode 13) is shown.
      if (bankrolls[16] < 100) {
         this.addChips(16, 500 - bankrolls[16]);
         this.pushMode(13);
         this.saveState(true);
      }

   }

   /**
    * Net chips for a seat, only for paid type 0 games: final stack minus the fee paid, otherwise
    * 0.
    */
   private final int chipDelta(int seat) {
      int delta = 0;
      if (gameType == 0 && this.entryFee > 0) {
         delta = this.engine.getStack(seat) - this.entryFee;
      }

      return delta;
   }

   // finishing place of the human player
   private final int humanPlace() {
      // reorder yields player ids in finishing order. A human not found there counts as last
      // (playerCount).
      int[] ranking = this.engine.reorder(playerIds, gameType != 2);
      int place = playerCount;

      for (int i = 0; i < ranking.length; ++i) {
         if (ranking[i] == 16) {
            place = i + 1;
         }
      }

      return place;
   }

   /**
    * Settles the finished game by type: quick games return each seat's final stack to its owner,
    * career games pay prizes by place, and type 2 games only list the order.
    */
   private final void showResults() {
      int[] ranking = this.engine.reorder(playerIds, gameType != 2);
      if (gameType == 0) {
         // Fees were taken from the bankrolls when the game started, so the whole final stack is
         // added back.
         for (int i = 0; i < ranking.length; ++i) {
            this.addChips(playerIds[i], this.engine.getStack(i));
         }

         int delta;
         RenderStats.updateMaxValue(delta = this.chipDelta(humanSeat));
         String deltaText = Integer.toString(delta);
         if (delta > 0) {
            deltaText = new StringBuffer().append("+").append(deltaText).toString();
         }

         String summary = Resources.format(Resources.getString(154), new String[]{Integer.toString(this.entryFee), Integer.toString(this.engine.getStack(humanSeat)), deltaText});
         this.fillRows(this.items[33], false, Resources.getString(153), new String[]{summary}, null);
         return;
      }

      if (gameType == 1) {
         int[] twoPrizes = new int[]{75, 25};
         int[] threePrizes = new int[]{60, 30, 10};
         int[] prizes;
         Util.fill(prizes = new int[3], 0);
         int[] shares = this.careerLevels[this.careerLevel][9] == 2 ? twoPrizes : threePrizes;
         // Example: 6 seats with a fee of 200 give a pot of 1200, paid 720/360/120 with three
         // places or 900/300 with two.
         int pot = playerCount * this.entryFee;

         for (int i = 0; i < prizes.length && i < shares.length; ++i) {
            prizes[i] = pot * shares[i] / 100;
            this.addChips(ranking[i], prizes[i]);
         }

         int place;
         if ((place = this.humanPlace()) == 1) {
            RenderStats.countWin();
         }

         String[] lines = new String[5];
         String title = texts[29 + this.careerLevel];
         boolean humanListed = false;

         // Paid places are listed first. A human outside them gets a separator and then their own
         // place line; unused entries stay null, which fillRows treats as the end.
         for (int i = 0; i < lines.length; ++i) {
            if (i < shares.length) {
               lines[i] = new StringBuffer().append(texts[i + 74]).append(" ").append(texts[ranking[i] + 11]).toString();
               if (i < shares.length) {
                  lines[i] = new StringBuffer().append(lines[i]).append(" +").append(prizes[i]).toString();
               }

               humanListed |= ranking[i] == 16;
            } else {
               int extra = i - shares.length;
               if (!humanListed && extra == 0) {
                  lines[i] = "---";
               } else if (!humanListed && extra == 1) {
                  lines[i] = new StringBuffer().append(texts[place - 1 + 74]).append(" ").append(texts[27]).toString();
               } else {
                  lines[i] = null;
               }
            }
         }

         // A career win clears the form and hands the lines to the view to draw instead.
         if (place == 1) {
            clearRows(this.items[33]);
            this.items[33].setTitle(title, null, 1);
            this.items[33].setSize(panelWidth, panelHeight);
            this.resultLines = lines;
            return;
         }

         this.fillRows(this.items[33], false, title, lines, null);
         return;
      }

      if (gameType == 2) {
         String[] lines = new String[playerCount];

         // Each place looks up the seat whose id matches, to take that person's name.
         for (int i = 0; i < lines.length; ++i) {
            for (int j = 0; j < playerIds.length; ++j) {
               if (ranking[i] == playerIds[j]) {
                  lines[i] = new StringBuffer().append(texts[i + 74]).append(" ").append(playerNames[j]).toString();
               }
            }
         }

         String title = Resources.getString(153);
         this.fillRows(this.items[33], false, title, lines, null);
      }

   }

   // shuffles chips among the players who were not at the table
   private final void shuffleOthersChips() {
      int[] others;
      int[] amounts = new int[(others = new int[17 - playerCount]).length];
      int pos = 0;

      nextPlayer:
      for (int i = 0; i < 17; ++i) {
         for (int j = 0; j < playerIds.length; ++j) {
            if (playerIds[j] == i) {
               continue nextPlayer;
            }
         }

         others[pos++] = i;
      }

      int scale = Util.min(4631, Util.max(231, BattleEngine.totalPots * 50 / 100));
      // even is one player's share as a fixed-point fraction where Util.FIXED_ONE stands for 1.
      // excess shifts each pair away from the middle by 1% of FIXED_ONE per step. Example: with 9
      // others, the outermost pair gets even ∓ 3%.
      int even = Util.FIXED_ONE / others.length;

      for (int i = 0; i < others.length >> 1; ++i) {
         int excess = Util.FIXED_ONE * ((others.length >> 1) - 1 - i) / 100;
         amounts[i] = Util.fromFixed(scale * (even - excess));
         amounts[others.length - 1 - i] = Util.fromFixed(scale * (even + excess));
      }

      amounts[others.length >> 1] = Util.fromFixed(scale * even);

      for (int i = 0; i < others.length; ++i) {
         // No player is charged more than their bankroll, and addChips then keeps each computer
         // bankroll at 100 or more.
         amounts[i] = Util.min(amounts[i], bankrolls[others[i]]);
         this.addChips(others[i], -amounts[i]);
      }

      for (int i = 0; i < others.length; ++i) {
         int from = nextInt() % others.length;
         int to = Util.min(others.length - 1, Util.max(0, from + (nextInt() % 5 - 2)));
         if (from != to) {
            // A shift keeps the total of amounts unchanged, so only who gets the chips changes.
            int moved = amounts[from] / 10;
            amounts[from] -= moved;
            amounts[to] += moved;
         }
      }

      for (int i = 0; i < others.length; ++i) {
         this.addChips(others[i], amounts[i]);
      }

   }

   /**
    * Rebuilds both player lists and their row indexes. Pane 4: start row (2+ names), add row
    * (under 8 names), then the chosen names. Pane 5: new row (under 50 saved), back row, then the
    * saved names not yet chosen.
    */
   private final void refreshItems() {
      int selectedCount = this.selectedNames.size();
      int savedCount = this.savedPlayers.size();
      this.startEntry = selectedCount >= 2 ? 0 : -1;
      this.addEntry = selectedCount < 8 ? this.startEntry + 1 : -1;
      this.listOffset = 0;
      String[] rows = new String[10];
      int row = 0;
      if (this.startEntry != -1) {
         row++;
         rows[0] = Resources.format(Resources.getString(46), new String[]{Integer.toString(selectedCount)});
         ++this.listOffset;
      }

      if (this.addEntry != -1) {
         rows[row++] = Resources.getString(48);
         ++this.listOffset;
      }

      for (int i = 0; i < selectedCount; ++i) {
         rows[row++] = Resources.format(Resources.getString(49), new String[]{Integer.toString(i + 1), (String) this.selectedNames.elementAt(i)});
      }

      clearRows(this.items[5]);
      this.fillRows(this.items[4], true, Resources.getString(28), rows, null);
      // The cursor lands on the add row, or on row 0 when there is no add row.
      int first = Util.max(0, this.addEntry);
      this.items[4].select(first);
      String[] savedRows = new String[52];
      int savedRow = 0;
      boolean canAdd = this.savedPlayers.size() < 50;
      this.newEntry = canAdd ? 0 : -1;
      this.backEntry = this.newEntry + 1;
      if (canAdd) {
         savedRow++;
         savedRows[0] = Resources.getString(50);
      }

      savedRows[savedRow++] = Resources.getString(370);

      for (int i = 0; i < savedCount; ++i) {
         Object[] entry = (Object[]) this.savedPlayers.elementAt(i);
         String name = (String) entry[0];
         if (!this.selectedNames.contains(name)) {
            savedRows[savedRow++] = name;
         }
      }

      clearRows(this.items[5]);
      this.fillRows(this.items[5], true, Resources.getString(51), savedRows, null);
      int firstName = this.backEntry + 1;
      // extraNames takes the name rows that follow the back row, so its order matches the list
      // rows.
      this.extraNames = new String[Util.count(savedRows) - firstName];
      System.arraycopy(savedRows, firstName, this.extraNames, 0, this.extraNames.length);
      this.items[5].select(this.backEntry);
   }

   /**
    * Runs an options-menu command. Help-style entries write text into the shared message pane, the
    * 10 out of game or the 30 in game; scenario entries start a scripted game only from the menu
    * side.
    */
   private final void openOption(int command) {
      boolean fromMenu = this.mode < 17;
      String message = null;
      switch (command) {
      case 57:
         message = Resources.getString(11);
         // falls through
      case 10:
         if (message == null) {
            message = Resources.getString(9);
         }
         break;
      case 58:
         break;
      case 59:
         this.pushMode(fromMenu ? 11 : 31);
         return;
      case 60:
      case 61:
      case 62:
         if (fromMenu) {
            // A scenario defines its seats, variant, chips and blind, and it is free.
            this.scenario = new DialogScript(command);
            gameType = 3;
            playerCount = this.scenario.entryCount;
            gameVariant = this.scenario.gameVariant;
            startChips = this.scenario.startChips;
            blind = this.scenario.blind;
            this.entryFee = 0;
            this.pushMode(1);
         }
         return;
      default:
         return;
      case 68:
         this.pushMode(28);
         return;
      case 169:
         this.pushMode(20);
         return;
      }

      int target = fromMenu ? 10 : 30;
      if (message == null) {
         message = Resources.getString(15);
      }

      this.items[target].setText(0, 1, message, null, 0);
      this.items[target].setTitle(Resources.getString(command), null, 1);
      fitToPanel(this.items[target]);
      this.pushMode(target);
   }

   /**
    * Builds a form and sets only the soft keys given as non-negative.
    */
   private static Form createForm(int layout, int rows, int margin, int leftKey, int rightKey) {
      Form form;
      (form = new Form()).init(layout, rows, margin);
      if (leftKey >= 0) {
         form.setSoftKey(leftKey, 0);
      }

      if (rightKey >= 0) {
         form.setSoftKey(rightKey, 1);
      }

      return form;
   }

   /**
    * style packs the setup: the low byte picks the soft-key pair, 0x100 a flat layout, 0x200 a
    * margin of 3, 0x400 skips pack(), and 0x800 skips the first command.
    */
   private final void createMenu(int paneId, int style, int titleId, int[] cmds, Image[] images) {
      int left = -1;
      int right = -1;
      switch (style & 0xff) {
      case 0:
         left = 1;
         break;
      case 1:
         left = 2;
         right = 7;
         break;
      case 2:
         left = 0;
         // falls through
      case 5:
         right = 5;
         break;
      case 3:
         left = 0;
         right = 13;
         break;
      case 4:
         left = 1;
         right = 9;
         break;
      default:
         break;
      }

      int layout = 2;
      int rowStyle = 1;
      int margin = 0;
      if ((style & 0x100) != 0) {
         layout = 0;
         rowStyle = 0;
      }

      if ((style & 0x200) != 0) {
         margin = 3;
      }

      Form form = createForm(layout, 10, margin, left, right);
      this.items[paneId] = form;
      if (cmds != null) {
         int i = (style & 0x800) != 0 ? 1 : 0;
         int idx = 0;

         // Negative command ids leave their row empty but still use up a row index, so images stay
         // aligned with rows.
         while (i < cmds.length) {
            int cmd;
            if ((cmd = cmds[i]) >= 0) {
               if (images != null) {
                  form.setText(idx, rowStyle, Resources.getString(cmd), new Image[]{images[idx], images[idx], images[idx]}, cmd);
               } else {
                  form.setText(idx, rowStyle, Resources.getString(cmd), null, cmd);
               }
            }

            i++;
            idx++;
         }
      }

      if (titleId >= 0) {
         form.setTitle(Resources.getString(titleId), null, 1);
      }

      form.setSize(panelWidth, panelHeight);
      if ((style & 0x400) == 0) {
         form.pack();
      }

   }

   /**
    * Adds a choice row whose labels come from values[start..end) taken every stride entries:
    * string ids with 0x200, numbers otherwise. The label count rounds up, so 2..9 with stride 2
    * gives 4 labels.
    */
   private static void addChoice(Form form, int row, int style, int titleId, int[] values, int start, int end) {
      boolean useText = (style & 0x200) != 0;
      int stride = (style & 0x100) != 0 ? 2 : 1;
      String[] labels = new String[(end - start + stride - 1) / stride];
      int i = start;
      int k = 0;

      while (i < end) {
         if (useText) {
            labels[k] = Resources.getString(values[i]);
         } else {
            labels[k] = Integer.toString(values[i]);
         }

         i += stride;
         k++;
      }

      form.setChoice(row, Resources.getString(titleId), null, labels, null, titleId);
   }

   private static void clearRows(Form form) {
      for (int i = 0; i < form.rowCount; ++i) {
         form.clearRow(i);
      }

   }

   /**
    * Replaces a pane's rows with the given lines, stopping at the first null line, and sizes the
    * pane to the panel.
    */
   private final void fillRows(Form form, boolean raised, String title, String[] text, Image[] images) {
      clearRows(form);

      for (int i = 0; i < text.length && text[i] != null; ++i) {
         form.setText(i, raised ? 0 : 1, text[i], images != null ? new Image[]{images[i]} : null, i);
      }

      if (title != null) {
         form.setTitle(title, null, 3);
      }

      fitToPanel(form);
   }

   private static void fitToPanel(Form form) {
      form.setSize(panelWidth, panelHeight);
      form.pack();
   }

   /**
    * Pausing a running game (other than a scenario) stores the profile, and also the game when the
    * table or action screen is on top; resuming refreshes the soft keys and redraws the table.
    */
   public final void setPaused(boolean on) {
      super.setPaused(on);
      if (on) {
         if (this.gameState == 1 && gameType != 3) {
            this.saveState(false);
         }

         if (this.gameState == 1 && gameType != 3 && (this.mode == 18 || this.mode == 23)) {
            this.saveMission();
         }

         this.idleTime = 0;
         return;
      }

      this.refreshMenus(true);
      this.view.markDirty();
   }

   /**
    * Draws the gradient, the selected level's details once the mode has run 500 ms, and the list
    * pane below a header of three large lines plus two half small lines.
    */
   private final void paintLevelInfo(GraphicsSurface g, int id) {
      g.fillGradient(12285730, 10699793);
      Form pane = this.items[id];
      int top = 3 * GraphicsSurface.largeFontHeight + (GraphicsSurface.smallFontHeight << 1);
      int height = g.height - top - Resources.getSoftKeyHeight();
      if (this.modeTime >= 500) {
         int selected = pane.selectedIndex;
         String[] lines = new String[4];
         int y = GraphicsSurface.smallFontHeight >> 1;
         // Career rows show the level description, seats and fee; challenges always show 8 seats,
         // with the starting chips as the fee.
         if (id == 3) {
            lines[0] = texts[1 + this.careerLevels[selected][10]];
            lines[1] = Resources.format(texts[66], new String[]{Integer.toString(this.careerLevels[selected][3])});
            lines[2] = Resources.format(texts[67], new String[]{Integer.toString(this.careerLevels[selected][0])});
         } else {
            lines[0] = texts[3];
            lines[1] = Resources.format(texts[66], new String[]{Integer.toString(8)});
            lines[2] = Resources.format(texts[67], new String[]{Integer.toString(challengeSetups[selected << 1])});
         }

         lines[3] = Resources.format(texts[0], new String[]{Integer.toString(bankrolls[16])});

         for (int i = 0; i < lines.length - 1; ++i) {
            g.drawTextAligned(lines[i], 0, y, 1, 1);
            y += GraphicsSurface.largeFontHeight;
         }

         g.drawTextAligned(lines[3], 0, y, 0, 1);
      }

      pane.setSize(pane.width, height);
      g.drawComponent(pane, g.width - pane.width >> 1, top, 0, this.modeTime);
   }

   /**
    * Draws the bankroll ranking inside the panel once the mode has run 500 ms, with scroll arrows
    * above and below when more rows exist.
    */
   private final void paintRanking(GraphicsSurface g, boolean withPortraits) {
      if (this.modeTime >= 500) {
         int left = (g.width - panelWidth >> 1) + 2;
         int top = g.height - panelHeight >> 1;
         int arrowH = GraphicsSurface.images[102].getHeight() >> 1;
         int arrowW = GraphicsSurface.images[102].getWidth();
         int pad = arrowH + 4;
         int rowH = rowHeight();
         if (withPortraits) {
            rowH = Util.max(rowH, 25);
         }

         int headerH = titleHeight();
         int rowArea = panelHeight - headerH - (pad << 1);
         int listTop = top + headerH;
         // Example: 8 rows that fit out of 17 give a rankScrollMax of 9. A human at position 12
         // starts the scroll at 12 - 4 = 8, which keeps them in the middle.
         int count = Util.min(rowArea / rowH, this.order.length);
         this.rankScrollMax = this.order.length - count;
         if (this.rankScroll < 0) {
            for (int i = 0; i < 17; ++i) {
               if (this.order[i] == 16) {
                  this.rankScroll = Util.max(0, Util.min(this.rankScrollMax, i - (count >> 1)));
                  break;
               }
            }
         }

         if (this.rankScroll > 0) {
            g.drawImageTiled(102, arrowW, arrowH, 0, g.width - arrowW >> 1, listTop + 2);
         }

         int y = listTop + pad;

         for (int row = 0; row < count; ++row) {
            int idx = row + this.rankScroll;
            int x = left + 2;
            int player;
            if ((player = this.order[idx]) == 16) {
               // The human's row gets a coloured band behind it.
               g.fillRectColor(left, y, panelWidth - 4, rowH, 4107313);
               g.graphics.setColor(0); // the system font draws in the current colour, here the fill colour
            }

            if (withPortraits) {
               int iconY = y + (Util.max(0, rowH - 23) >> 1);
               g.drawImage(24, x, iconY);
               g.drawImage(player + 114, x + 2, iconY + 2);
               x += 25;
            }

            int textY = y + (Util.max(0, rowH - GraphicsSurface.smallFontHeight) >> 1);
            g.drawText(new StringBuffer().append("").append(idx + 1).append(". ").append(texts[player + 11]).toString(), x, textY, 0, Graphics.TOP | Graphics.LEFT);
            int right = g.width - (left + 2);
            g.drawText(Integer.toString(bankrolls[player]), right, textY, 0, Graphics.TOP | Graphics.RIGHT);
            y += rowH;
         }

         if (this.rankScroll != this.rankScrollMax) {
            g.drawImageTiled(102, arrowW, arrowH, 1, g.width - arrowW >> 1, y + 2);
         }
      }

   }

   public static final int titleHeight() {
      return GraphicsSurface.largeFontHeight + 4;
   }

   public static final int rowHeight() {
      return GraphicsSurface.smallFontHeight + 4;
   }

   /**
    * Changes a bankroll and stores the profile in memory without flushing. Computer players never
    * drop below 100; the human may, and each non-zero change of theirs is recorded as a stats
    * sample.
    */
   private final void addChips(int player, int amount) {
      bankrolls[player] += amount;
      if (player == 16) {
         if (amount != 0) {
            RenderStats.recordSample(bankrolls[player]);
         }
      } else {
         bankrolls[player] = Util.max(bankrolls[player], 100);
      }

      this.saveState(false);
   }

   /**
    * Shows a one-time explanation before opening a section. The flag bit marks it as seen, and the
    * challenge section switches text once the career is complete.
    */
   private final void showTutorial(int target) {
      int flag = 0;
      int textId = -1;
      switch (target) {
      case 3:
         flag = 2;
         textId = 113;
         break;
      case 7:
         flag = 1;
         textId = 112;
         break;
      case 8:
         if ((this.awardFlags & 0x10) == 0) {
            textId = 360;
            break;
         }

         flag = 4;
         textId = 361;
         break;
      case 14:
         flag = 8;
         textId = 115;
         break;
      default:
         break;
      }

      // The first visit queues the target mode behind the tutorial pane; later visits open the
      // target directly.
      if ((this.awardFlags & flag) == 0 && textId != -1) {
         this.awardFlags |= flag;
         this.saveProfile();
         this.pendingText = Resources.getString(textId);
         this.nextMode = target;
         this.pushMode(15);
         return;
      }

      this.pushMode(target);
   }

   /**
    * Wipes progress and bankrolls; the -1 fill makes the next main-menu entry rebuild the computer
    * bankrolls, and all progress menus are rebuilt.
    */
   private final void resetProgress() {
      this.clearSave();
      this.unlockedLevel = 0;
      this.awardFlags = 0;
      Util.fill(bankrolls, -1);
      bankrolls[16] = 500;
      this.saveState(true);
      this.buildMenu(7);
      this.buildMenu(3);
      this.buildMenu(0);
      this.buildMenu(8);
   }

   public final void saveProfile() {
      this.saveState(false);
   }

   /**
    * Serializes the profile into profileData, writing to storage only when sync is true. The field
    * order must match loadState exactly.
    */
   private void saveState(boolean sync) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Before createMenus the custom form does not exist, so the stored option indexes are
         // kept as they are.
         if (this.ready) {
            Form form = this.items[2];
            this.customOptions[2] = form.getValue(3);
            this.customOptions[3] = form.getValue(4);
            this.customOptions[1] = form.getValue(2);
            this.customOptions[0] = form.getValue(1);
         }

         out.writeInt(this.unlockedLevel);

         for (int i = 0; i < 17; ++i) {
            out.writeInt(bankrolls[i]);
         }

         out.writeInt(this.thresholdIndex);
         out.writeInt(this.flagBits);

         for (int i = 0; i < 4; ++i) {
            out.writeByte(this.customOptions[i]);
         }

         out.writeInt(this.awardFlags);

         for (int i = 0; i < 22; ++i) {
            out.writeInt(RenderStats.stats[i]);
         }

         for (int i = 0; i < 20; ++i) {
            out.writeInt(RenderStats.samples[i]);
         }

         for (int i = 0; i < 5; ++i) {
            out.writeByte(RenderStats.bestHand[i]);
         }

         int size = this.savedPlayers.size();
         out.writeInt(size);

         for (int i = 0; i < size; ++i) {
            Object[] entry = (Object[]) this.savedPlayers.elementAt(i);
            out.writeUTF((String) entry[0]);
            out.writeInt(((Integer) entry[1]).intValue());
         }

         int selectedSize = this.selectedNames.size();
         out.writeInt(selectedSize);

         for (int i = 0; i < selectedSize; ++i) {
            out.writeUTF((String) this.selectedNames.elementAt(i));
         }

         this.profileData = bytes.toByteArray();
         if (sync) {
            this.flushSave();
         }
      } catch (IOException e) {
      }

   }

   /**
    * Resets every profile field to its default and then overlays stored data if any exists.
    * Defaults for the custom game: first chip option, 6 players, middle range, third variant.
    */
   private void loadState() {
      try {
         RenderStats.resetStats();
         Util.fill(bankrolls, -1);
         this.unlockedLevel = 0;
         this.awardFlags = 0;
         this.thresholdIndex = 0;
         this.flagBits = 0;
         this.selectedNames.setSize(0);
         this.savedPlayers.setSize(0);
         Util.fill(this.customOptions, 0);
         this.customOptions[2] = 1;
         this.customOptions[3] = 2;
         this.customOptions[1] = 2;
         DataInputStream in;
         // Reads in exactly saveState's order; an IOException stops reading and leaves the fields
         // read so far.
         if ((in = this.openProfileData()) != null) {
            this.unlockedLevel = in.readInt();

            for (int i = 0; i < 17; ++i) {
               bankrolls[i] = in.readInt();
            }

            this.thresholdIndex = in.readInt();
            this.flagBits = in.readInt();

            for (int i = 0; i < 4; ++i) {
               this.customOptions[i] = in.readByte();
            }

            this.awardFlags = in.readInt();

            for (int i = 0; i < 22; ++i) {
               RenderStats.stats[i] = in.readInt();
            }

            for (int i = 0; i < 20; ++i) {
               RenderStats.samples[i] = in.readInt();
            }

            for (int i = 0; i < 5; ++i) {
               RenderStats.bestHand[i] = in.readByte();
            }

            int size = in.readInt();

            for (int i = 0; i < size; ++i) {
               String name = in.readUTF();
               int level = in.readInt();
               this.savedPlayers.addElement(new Object[]{name, new Integer(level)});
            }

            int selectedSize = in.readInt();

            for (int i = 0; i < selectedSize; ++i) {
               this.selectedNames.addElement(in.readUTF());
            }
         }
      } catch (IOException e) {
      }

      // After startup the menus depending on progress and saved names are rebuilt to match the
      // loaded data.
      if (this.ready) {
         this.buildMenu(3);
         this.buildMenu(7);
         this.buildMenu(8);
         this.buildCustomMenu();
         this.refreshItems();
      }

   }

   /**
    * Saves the running game to missionData and storage. In any other state, or when writing fails,
    * the saved game is cleared instead.
    */
   private void saveMission() {
      if (!this.paused && this.gameState == 1 && gameType != 3) {
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            super.saveState(out);
            out.writeInt(gameType);
            out.writeInt(gameVariant);
            out.writeInt(playerCount);
            out.writeInt(startChips);
            out.writeInt(blind);
            out.writeInt(blindCap);
            out.writeInt(blindPeriod);
            out.writeInt(humanSeat);
            out.writeInt(playerIds.length);

            for (int i = 0; i < playerIds.length; ++i) {
               out.writeInt(playerIds[i]);
            }

            out.writeInt(playerNames.length);

            for (int i = 0; i < playerNames.length; ++i) {
               // A presence flag comes before each name, so seats without a name survive the round
               // trip.
               out.writeBoolean(playerNames[i] != null);
               if (playerNames[i] != null) {
                  out.writeUTF(playerNames[i]);
               }
            }

            out.writeInt(this.careerLevel);
            out.writeInt(this.entryFee);
            out.writeInt(this.opponentMin);
            out.writeInt(this.opponentMax);
            out.writeInt(this.playTime);
            out.writeInt(this.actionIndex);
            this.engine.writeState(out);
            this.view.save(out);
            // end marker checked on restore
            out.writeInt(-559038737);
            this.missionData = bytes.toByteArray();
            this.flushSave();
            return;
         } catch (IOException e) {
         }
      }

      this.clearSave();
   }

   /**
    * Restores a game written by saveMission, reading in the same order, and returns false on a
    * read error or a wrong end marker so that startGame can fall back to the menu.
    */
   private boolean restoreMission() {
      try {
         DataInputStream in = this.openMissionData();
         super.loadState(in);
         gameType = in.readInt();
         gameVariant = in.readInt();
         playerCount = in.readInt();
         startChips = in.readInt();
         blind = in.readInt();
         blindCap = in.readInt();
         blindPeriod = in.readInt();
         humanSeat = in.readInt();
         controllers = new ValueSource[playerCount];
         playerIds = new int[in.readInt()];

         for (int i = 0; i < playerIds.length; ++i) {
            playerIds[i] = in.readInt();
            // Computer seats get a fresh player object by id; the human and all type 2 seats keep
            // no controller.
            if (playerIds[i] != 16 && gameType != 2) {
               controllers[i] = new HoldemPlayer(playerIds[i]);
            }
         }

         playerNames = new String[in.readInt()];

         for (int i = 0; i < playerNames.length; ++i) {
            if (in.readBoolean()) {
               playerNames[i] = in.readUTF();
            }

            // The human's seat always takes the local name text, whatever was stored.
            if (playerIds[i] == 16) {
               playerNames[i] = texts[27];
            }
         }

         rebuildNames();
         this.careerLevel = in.readInt();
         this.entryFee = in.readInt();
         this.opponentMin = in.readInt();
         this.opponentMax = in.readInt();
         this.playTime = in.readInt();
         this.actionIndex = in.readInt();
         this.engine.readState(in);
         this.view.load(in);
         this.view.markDirty();
         if (in.readInt() != -559038737) {
            return false;
         }

         // The restored mode is entered again to rebuild its state; an open selection dialog is
         // closed instead.
         if (this.mode == 28) {
            this.closeDialog();
         } else {
            this.onEnterMode(this.mode, false);
         }

         int current;
         // A restore that leaves a non-table mode on top returns to the nearest table mode in the
         // stack.
         if ((current = this.mode) != 18 && current != 23 && current != 38 && current != 21 && current != 22) {
            if (this.inStack(23)) {
               this.popTo(23);
            } else if (this.inStack(38)) {
               this.popTo(38);
            } else if (this.inStack(18)) {
               this.popTo(18);
            }
         }

         return true;
      } catch (IOException e) {
         return false;
      }
   }

   private void clearSave() {
      this.missionData = null;
      this.flushSave();
   }

   private void flushSave() {
      this.persist();
   }

   /**
    * Type 0 is met when stat 17 reaches 5, type 1 once all five career levels are open; other
    * types are never met.
    */
   public final boolean canClaim(int type) {
      if (type == 0) {
         return RenderStats.stats[17] >= 5;
      }

      if (type == 1) {
         return this.unlockedLevel >= 5;
      }

      return false;
   }

   private static void loadTexts() {
      if (texts == null) {
         texts = loadStringArray(11);
         baseTexts = loadStringArray(0);
         labelWidth = 0;

         for (int i = 4; i <= 8; ++i) {
            labelWidth = Util.max(GraphicsSurface.getStringWidth(texts[i], 0), labelWidth);
         }

         labelWidth = Util.max(labelWidth + 8, 48);
         lineHeight = GraphicsSurface.smallFontHeight;
      }

   }

   private final void clearCommands() {
      Resources.clearSoftKeys();
      this.leftCommand = -1;
      this.rightCommand = -1;
   }

   /**
    * Sets the soft keys for the current mode. The player lists choose keys by row: a remove
    * command on name rows, back or select on the rest. With all, the pane's own keys are used;
    * otherwise the mode's command fields are.
    */
   private final void refreshMenus(boolean all) {
      int current = this.mode;
      Resources.clearSoftKeys();
      Form form = null;
      int leftKey = 0;
      int rightKey = -1;
      if (current == 4) {
         if ((form = this.items[current]).selectedIndex >= this.listOffset) {
            leftKey = 8;
         } else {
            leftKey = 0;
            rightKey = 5;
         }
      } else if (current == 5) {
         form = this.items[current];
         leftKey = 0;
         if (form.selectedIndex > this.backEntry) {
            rightKey = 8;
         } else {
            rightKey = 5;
         }
      }

      if (form != null) {
         form.setSoftKey(leftKey, 0);
         form.setSoftKey(rightKey, 1);
      }

      if (all && this.items[current] != null) {
         this.items[current].activate();
         return;
      }

      if (this.leftCommand >= 0) {
         Resources.setSoftKey(this.leftCommand, 0);
      }

      if (this.rightCommand >= 0) {
         Resources.setSoftKey(this.rightCommand, 1);
      }

   }

   public final int infoPageCount() {
      return 4;
   }

   /**
    * Reloads the profile, clears the stats, drops the info page and writes the profile back.
    */
   public final void reloadProfile() {
      this.loadState();
      this.infoMenu = null;
      this.infoId = -1;
      RenderStats.resetStats();
      this.saveState(true);
   }

   /**
    * Builds one of four info pages: page 0 lists statistics as text, while pages 1–3 only get a
    * title here, with their charts drawn by paintInfoPage.
    */
   public final void openInfoPage(int page) {
      this.init();
      this.modeTime = 0;
      // The profile is reloaded only when switching to a different page.
      if (page != this.infoId) {
         this.loadState();
      }

      this.infoMenu = new Form();
      this.infoMenu.init(2, 10, 0);
      if (page == 0) {
         if (GraphicsSurface.imageIds == null) {
            GraphicsSurface.imageIds = this.readIntArray(393227, 101);
            GraphicsSurface.loadImage(9);
            GraphicsSurface.loadImage(12);
            GraphicsSurface.loadImage(13);
         }

         this.infoMenu.setTitle(Resources.getString(164), null, 1);
         int best = Util.max(bankrolls[16], RenderStats.stats[19]);
         String line = Resources.format(Resources.getString(165), new String[]{Integer.toString(best)});
         this.infoMenu.setText(0, 1, line, null, 0);
         String handsLine = Resources.format(Resources.getString(167), new String[]{Integer.toString(RenderStats.stats[11])});
         this.infoMenu.setText(1, 1, handsLine, null, 0);
         int played = RenderStats.stats[0];
         String playedLine = Resources.format(Resources.getString(343), new String[]{Integer.toString(played)});
         this.infoMenu.setText(2, 1, playedLine, null, 0);
         // The percentage is computed only when games were played, to avoid dividing by zero.
         // Example: 10 of 40 gives 25.
         if (played > 0) {
            played = 100 * RenderStats.stats[1] / played;
         }

         String percentLine = Resources.format(Resources.getString(344), new String[]{Integer.toString(played)});
         this.infoMenu.setText(3, 1, percentLine, null, 0);
         String winsLine = Resources.format(Resources.getString(168), new String[]{Integer.toString(RenderStats.stats[14])});
         this.infoMenu.setText(4, 1, winsLine, null, 0);
         if (RenderStats.bestHand[0] > 0) {
            String badgeLine = Resources.getString(166);
            this.infoMenu.setText(5, 1, badgeLine, null, 0);
            GraphicsSurface.images[113] = FishBoard.renderStrip(GraphicsSurface.images[113], RenderStats.bestHand, 11712334);
            if (GraphicsSurface.images[113] != null) {
               this.infoMenu.setText(6, 1, null, new Image[]{GraphicsSurface.images[113]}, 0);
            }
         }
      } else if (page == 3) {
         this.infoMenu.setTitle(Resources.getString(157), null, 1);
      } else if (page == 2) {
         this.infoMenu.setTitle(Resources.getString(160), null, 1);
      } else if (page == 1) {
         this.infoMenu.setTitle(Resources.getString(163), null, 1);
      }

      this.infoMenu.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
      this.infoId = page;
   }

   public final void onInfoInput(int page, int action, int key) {
      if (this.infoMenu != null && page == this.infoId) {
         this.infoMenu.handleKey(key, action);
      }

   }

   public final void onInfoUpdate(int page, int elapsed) {
      this.modeTime += elapsed;
      if (this.infoMenu != null && page == this.infoId) {
         this.infoMenu.update(elapsed);
      }

   }

   /**
    * Draws the info page built for the same page number, then its chart once the page has run 500
    * ms.
    */
   public final void paintInfoPage(Graphics graphic, int page) {
      if (this.initialized && page == this.infoId) {
         GraphicsSurface g = new GraphicsSurface(graphic, Resources.getScreenWidth(), Resources.getScreenHeight());
         int x = g.width - GameMenu.panelWidth >> 1;
         int y = g.height - GameMenu.panelHeight >> 1;
         int left = x + 2;
         int top = y + titleHeight() + 2;
         int areaWidth = GameMenu.panelWidth - 4;
         int areaHeight = GameMenu.panelHeight - titleHeight() - 4;
         g.drawComponent(this.infoMenu, x, y, 0, this.modeTime);
         if (this.modeTime < 500) {
            return;
         }

         switch (page) {
         case 1: {
            int[] values = new int[5];
            String[] labels = new String[5];
            int count = 0;
            // Only non-zero statistics enter the chart, so it has between 0 and 4 slices.
            if (RenderStats.stats[18] > 0) {
               values[0] = RenderStats.stats[18];
               labels[0] = Resources.getString(26);
               count++;
            }

            if (RenderStats.stats[13] > 0) {
               values[count] = RenderStats.stats[13];
               labels[count] = Resources.getString(27);
               count++;
            }

            if (RenderStats.stats[17] > 0) {
               values[count] = RenderStats.stats[17];
               labels[count] = Resources.getString(28);
               count++;
            }

            if (RenderStats.stats[15] > 0) {
               values[count] = RenderStats.stats[15];
               labels[count] = Resources.getString(24);
               count++;
            }

            int[] shownValues = new int[count];
            System.arraycopy(values, 0, shownValues, 0, count);
            String[] shownLabels = new String[count];
            System.arraycopy(labels, 0, shownLabels, 0, count);
            this.paintChart(graphic, left, top, areaWidth, areaHeight, shownValues, shownLabels);
            break;
         }
         case 2: {
            int[] hands;
            RenderStats.copySamples(hands = new int[10]);
            this.paintHistogram(graphic, left, top, areaWidth, areaHeight, hands);
            return;
         }
         case 3: {
            // scale, in thousandths, leaves room for two text lines below the square. Example: an
            // area height of 200 with a 14-pixel font gives 840, a square 84% of the shorter side.
            int scale = 1000 * (areaHeight - (GraphicsSurface.smallFontHeight << 1) - 4) / areaHeight;
            int chartW = Util.min(areaWidth, areaHeight) * scale / 1000;
            int chartH = Util.min(areaWidth, areaHeight) * scale / 1000;
            int chartX = g.width - chartW >> 1;
            int chartY = top + 2;
            graphic.setColor(8816652);
            graphic.fillRect(chartX, chartY, chartW, chartH);
            graphic.setColor(8138245);
            graphic.fillRect(chartX + (chartW >> 1) - 1, chartY + 5, 2, chartH - 5);
            graphic.fillArc(chartX + (chartW >> 1) - 10, chartY - 10, 20, 20, 250, 40);
            graphic.fillRect(chartX, chartY + (chartH >> 1) - 1, chartW - 5, 2);
            graphic.fillArc(chartX + chartW - 10, chartY + (chartH >> 1) - 10, 20, 20, 160, 40);
            // The dot's x follows the fold rate and its y follows one minus the aggression, so
            // more aggression places it higher.
            int dotX = chartX + Util.fromFixed(chartW * RenderStats.getFoldRate());
            int dotY = chartY + Util.fromFixed(chartH * (Util.FIXED_ONE - RenderStats.getAggression()));
            graphic.setColor(16760832);
            graphic.fillArc(dotX - 5, dotY - 5, 10, 10, 0, 360);
            graphic.setColor(13535795);
            graphic.fillArc(dotX - 3, dotY - 3, 6, 6, 0, 360);
            int textX = 5 + (g.width - areaWidth >> 1);
            int textY = chartY + chartH;

            try {
               g.drawTextDefault(Resources.getString(158), textX, textY, 0);
               int nextY = textY + GraphicsSurface.smallFontHeight;
               g.drawTextDefault(Resources.getString(159), textX, nextY, 0);
               return;
            } catch (Exception e) {
               return;
            }
         }
         default:
            break;
         }
      }

   }

   public final void setPanelRow(int row) {
      this.panelRow = row;
   }

   /**
    * The quit commands (69, 70) placed by prepareQuitMenu unpause the game and ask for
    * confirmation (mode 26).
    */
   public final void onEvent(int[] ev) {
      if (ev[0] == 1 && (ev[1] == 69 || ev[1] == 70)) {
         this.setPaused(false);
         this.pushMode(26);
      }

   }

   /**
    * Puts the quit command into the pause panel row and fills the confirm pane, with different
    * texts for scenarios.
    */
   private final void prepareQuitMenu() {
      int commandId = 69;
      int messageId = 64;
      if (gameType == 3) {
         commandId = 70;
         messageId = 65;
      }

      this.panel.setText(this.panelRow, 0, Resources.getString(commandId), null, commandId);
      this.panel.setSize(this.panel.width, this.panel.height);
      this.fillRows(this.items[26], false, null, new String[]{Resources.getString(messageId)}, null);
   }

   public final void release() {
      super.release();
      texts = null;
      this.infoMenu = null;
      this.infoId = -1;
   }

   /**
    * Rebuilds the panes to the new screen size when layer 2 or 4 is active, and resets the table
    * view.
    */
   public final void onSizeChanged() {
      if (this.view != null) {
         this.view.reset();
      }

      if (this.activeLayer == 2 || this.activeLayer == 4) {
         this.createMenus();
      }

   }

   /**
    * Creates the engine and view and seats the players. It then either restores the saved game or
    * deals a new one, and finally goes to the table unless it was restoring.
    */
   private final void startGame() {
      this.engine = new BattleEngine();
      this.view = new FishBoard(this.engine);
      this.engine.view = this.view;
      if (gameType == 3) {
         this.scenario.setListener(this.view);
         this.engine.script = this.scenario;
      } else {
         this.scenario = null;
      }

      RenderStats.setEngine(this.engine);
      RenderStats.recordEvent(gameType, this.entryFee);
      humanSeat = -1;
      playerIds = new int[playerCount];
      controllers = new ValueSource[playerCount];
      Util.fill(playerIds, -2);
      // On a failed restore the broken save is dropped and play returns to the main menu.
      if (this.resuming) {
         if (!this.restoreMission()) {
            this.clearSave();
            this.popTo(0);
            this.resuming = false;
            return;
         }
      } else {
         if (gameType != 0 && gameType != 1) {
            if (gameType == 2) {
               // In type 2 games no seat gets a controller (named is false), so every seat is
               // played by input, and the ids come from each name's saved level.
               humanSeat = playerCount & 1;
               this.view.setFlag(2048, true);
               int level = 2;

               for (int i = 0; i < playerCount; ++i) {
                  if (this.startLevels != null) {
                     level = this.startLevels[i];
                  }

                  this.assignOpponent(i, false, level);
               }
            } else if (gameType == 3) {
               humanSeat = 0;
               playerNames = this.scenario.names;
               playerIds = this.scenario.nameIndices;
               if (this.scenario.entryData != null) {
                  for (int i = 0; i < controllers.length; ++i) {
                     if (this.scenario.entryData[i] != null) {
                        controllers[i] = new ArrayValueSource(this.scenario.entryData[i]);
                     }
                  }
               }

               if (this.scenario.data != null) {
                  this.engine.loadDeck(this.scenario.data);
               }
            }
         } else {
            playerNames = new String[playerCount];
            // The human takes seat 3 mod the seat count, for example seat 1 of 2 or seat 3 of 6;
            // every other seat gets a named computer opponent from any group.
            playerIds[3 % playerCount] = 16;

            for (int i = 0; i < playerCount; ++i) {
               if (playerIds[i] == 16) {
                  humanSeat = i;
                  playerNames[i] = texts[27];
               } else {
                  this.assignOpponent(i, true, 2);
               }
            }
         }

         this.engine.start(gameVariant, playerCount, startChips, blind, this.scenario != null);
         if (gameType != 3 && gameType != 2) {
            this.engine.emit(419430403);
         }

         this.playTime = 0;
      }

      rebuildNames();
      this.view.buildSlotViews();
      if (humanSeat != -1) {
         this.view.setFocusSeat(humanSeat);
      }

      this.gameState = 1;
      if (this.resuming) {
         this.resuming = false;
         return;
      }

      this.setMode(18);
   }

   /**
    * Drops the engine, view and per-game state; callers rebuild them through startGame.
    */
   private final void endGame() {
      this.gameState = 0;
      blindPeriod = 0; // only a career game sets it: the next quick game must not announce rising blinds
      this.engine = null;
      this.view = null;
      this.idleTime = 0;
      RenderStats.setEngine(null);
      this.scenario = null;
      this.hintTimer = 0;
      this.resultLines = null;
   }

   /**
    * Seats a computer player from the wanted group, trying the other group when none is free, and
    * charges them the entry fee. With named, it also creates their controller and uses their name.
    */
   private final void assignOpponent(int pos, boolean named, int level) {
      int player;
      if ((player = this.findFreeSlot(level)) == -1 && level != 2) {
         player = this.findFreeSlot(1 - level);
      }

      playerIds[pos] = player;
      this.addChips(player, -this.entryFee);
      if (named) {
         HoldemPlayer opponent = new HoldemPlayer(player);
         controllers[pos] = opponent;
         playerNames[pos] = opponent.getName();
      }

   }

   /**
    * Scans up to 16 candidates, starting at a random offset within opponentMin..opponentMax and
    * wrapping, and returns the first id not seated and, unless group is 2, in that group; -1 if
    * none. Example: range 7..15 with offset 4 tries 11, 12, …, 15, 7, ….
    */
   private final int findFreeSlot(int group) {
      int found = -1;
      int offset = randomBelow(this.opponentMax - this.opponentMin + 1);

      for (int i = 0; i < 16; ++i) {
         int candidate = this.opponentMin + (offset + i) % (this.opponentMax - this.opponentMin + 1);
         boolean free = true;

         for (int j = 0; j < playerIds.length; ++j) {
            free &= playerIds[j] != candidate;
         }

         if (group != 2) {
            free &= HoldemPlayer.playerStats[candidate][2] == group;
         }

         if (free) {
            found = candidate;
            break;
         }
      }

      return found;
   }

   /**
    * Short names are the text before the first space, or the whole name when it has none.
    */
   private static void rebuildNames() {
      shortNames = new String[playerNames.length];

      for (int i = 0; i < shortNames.length; ++i) {
         String name;
         int space;
         if ((space = (name = playerNames[i]).indexOf(32)) != -1) {
            name = name.substring(0, space);
         }

         shortNames[i] = name;
      }

   }

   /**
    * Advances the table by one frame and returns 0 for nothing to do, 1 when a new controller-less
    * seat gets the turn, or 3 when the current human seat must act. The view status codes checked
    * first stop the step early.
    */
   private final int stepGame(int millis) {
      int current;
      if (this.gameState == 1 && ((current = this.mode) == 18 || current == 23 || current == 24)) {
         this.playTime += millis;
      }

      int result = 0;
      boolean fastForward = false;
      int status;
      if ((status = this.view.update(millis)) == -5) {
         if (this.gameState == 1) {
            this.setMode(19);
         }

         return 0;
      }

      if (status == -1) {
         return 0;
      }

      // At the end of a hand the hand-end mode is pushed. In type 2 games without a current seat,
      // the dealer's seat takes focus and the handover pane (22) is pushed over it.
      if (status == -2) {
         if (this.mode != 18) {
            this.popMode();
         }

         this.pushMode(38);
         if (gameType == 2) {
            if (humanSeat < 0) {
               humanSeat = this.engine.dealer;
               this.view.setFocusSeat(humanSeat);
            }

            this.pushMode(22);
         }

         return 0;
      }

      // When the view finishes, the engine moves on and the game is saved. Type 2 games with
      // several seats left drop the focus so that no one sees another's hand.
      if (status == -4) {
         this.popMode();
         if (gameType == 2 && this.engine.countActive() > 1) {
            this.clearCommands();
            humanSeat = -1;
            this.view.setFocusSeat(humanSeat);
         }

         this.engine.step();
         this.saveMission();
         return 0;
      }

      if (status == -3) {
         this.pushMode(32);
         return 0;
      }

      while (true) {
         // Engine events are taken only once the view has shown the previous ones. Scenario text
         // or a finished script stops the step.
         if (this.engine.hasPending() && !this.view.hasPending()) {
            this.engine.advance();
            this.idleTime = 0;
            if (this.scenario != null) {
               if (this.scenario.hasMoreLines()) {
                  this.pushMode(27);
                  return 0;
               }

               if (this.scenario.finished) {
                  this.setMode(19);
                  return 0;
               }
            }

            continue;
         }

         // Once the human folds in quick or career games, the view switches mode and the loop
         // keeps going without waiting for input.
         if (this.engine.inPhase() && this.humanFolded()) {
            this.view.setMode(2);
            fastForward = true;
         }

         if (!this.engine.hasPending()) {
            // At the start of a hand, a human seat that is out ends the game, and quick games
            // replace broke opponents.
            if (this.engine.phase == 0) {
               for (int seat = 0; seat < playerCount; ++seat) {
                  if (!this.engine.isActive(seat) && playerIds[seat] == 16) {
                     this.setMode(19);
                     return 0;
                  }
               }

               if (gameType == 0) {
                  this.autoAssign();
               }
            }

            this.engine.update();
         }

         if (this.engine.hasPending() || this.view.hasPending()) {
            return result;
         }

         int seat;
         if (this.engine.inPhase() && (seat = this.engine.activeSeat) != -1) {
            // A seat flagged -1 is passed over; a controller answers for its seat; otherwise the
            // seat needs input.
            if (this.engine.getFlag(seat) == -1) {
               this.engine.passTurn(this.engine.findNext(seat, 2));
            } else if (controllers[seat] != null) {
               int action = controllers[seat].nextValue(this.engine);
               this.engine.appendAction(seat, action, controllers[seat].peekValue());
            } else if (seat != humanSeat) {
               humanSeat = seat;
               this.view.setFocusSeat(humanSeat);
               result = 1;
            } else {
               result = 3;
            }
         }

         // Fast-forward loops again only while the engine has queued work and the view is idle.
         if (!fastForward || this.view.hasPending() || !this.engine.hasPending()) {
            break;
         }
      }

      // A held bet key keeps updating the shown amount as the tween runs.
      if (Util.isTweening(this.betTween)) {
         Util.stepTween(this.betTween, millis);
         int steps = Util.tweenValue(this.betTween);
         this.view.setBetDisplay(this.betAmount + this.betDirection * steps);
      }

      return result;
   }

   // replaces broke opponents with fresh ones
   private final void autoAssign() {
      boolean replaced = false;

      for (int i = 0; i < playerCount; ++i) {
         if (this.engine.getStack(i) == 0) {
            this.assignOpponent(i, true, 2);
            this.engine.emit(385875968 + i);
            this.engine.appendMark(i, 2, true);
            replaced = true;
         }
      }

      if (replaced) {
         rebuildNames();
         this.view.buildSlotViews();
         this.saveMission();
      }

   }

   /**
    * Resets the pending bet and sets up the chosen screen: the action screen starts on call, and
    * the bet screen computes its limits and step size.
    */
   private final void prepareAction(int id) {
      this.betAmount = -1;
      switch (id) {
      case 23:
         this.actionIndex = 1;
         break;
      case 24:
         // Example: stack 1000, owed 100, maximum raise 2000 and minimum raise 40 give maxBet 900
         // and a starting bet of 40; with only 30 left after the owed amount, all three are 30.
         maxBet = Util.min(this.engine.getStack(this.engine.activeSeat) - this.engine.amountOwed(), this.engine.maxRaise());
         maxBet = Util.max(0, maxBet);
         this.betAmount = Util.min(maxBet, this.engine.minRaise());
         minBet = Util.min(this.betAmount, this.engine.minRaise());
         // The step grows with the blind: 50 from a blind of 250, 25 from 50, 5 from 10, otherwise
         // 1.
         if (blind >= 250) {
            this.betStep = 50;
            break;
         }

         if (blind >= 50) {
            this.betStep = 25;
            break;
         }

         if (blind >= 10) {
            this.betStep = 5;
            break;
         }

         this.betStep = 1;
         break;
      default:
         break;
      }

      this.updateControls(1);
   }

   /**
    * state 0 hides the buttons, 1 shows the current bet, 3 adds the held-key preview and 2 shows
    * no amount. Calling is marked unavailable when the owed amount takes the whole stack.
    */
   private final void updateControls(int state) {
      if (state == 0) {
         this.view.updateButtons(-1, -1, -1);
         return;
      }

      int amount = this.betAmount;
      int canCall = 1;
      if (state == 3) {
         int steps = Util.tweenValue(this.betTween);
         amount += this.betDirection * steps;
      } else if (state == 2) {
         amount = -1;
      }

      if (this.engine.amountOwed() >= this.engine.getStack(this.engine.activeSeat)) {
         canCall = 0;
      }

      this.view.updateButtons(canCall, this.actionIndex, amount);
   }

   /**
    * With confirm, the active seat bets the owed chips plus the chosen raise; either way the bet
    * state is cleared.
    */
   private final void finishBet(boolean confirm) {
      if (confirm) {
         this.engine.appendAction(this.engine.activeSeat, this.engine.amountOwed() + this.betAmount, -1);
      }

      this.betDirection = 0;
      Util.fill(this.betTween, 0);
      this.updateControls(!confirm ? 2 : 0);
      this.betAmount = -1;
   }

   /**
    * True only in quick and career games, when the human's seat has engine flag -4.
    */
   private final boolean humanFolded() {
      if (gameType == 0 || gameType == 1) {
         for (int i = 0; i < playerIds.length; ++i) {
            if (playerIds[i] == 16 && this.engine.getFlag(i) == -4) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Non-negative value below m, through the absolute value of the next random number.
    */
   public static final int randomBelow(int m) {
      return Util.abs(nextInt()) % m;
   }

   public static final boolean chance(int numerator, int denominator) {
      return nextInt() % denominator < numerator;
   }

   /**
    * probability is a fixed-point fraction where Util.FIXED_ONE stands for certainty.
    */
   public static final boolean chanceFixed(int probability) {
      return nextInt() % Util.FIXED_ONE < probability;
   }
}
