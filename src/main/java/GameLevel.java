/*
 * Loads one stage of a level into a tile grid and a fixed table of 110 object rows. It then drops
 * or re-types those rows based on progress and on the players' slot values, and links each player
 * to one placed object. setup runs the steps in order: countTypes, readLevel, adjustObjects,
 * assignSlots. The later steps depend on the objects, objectIndexes and positions that readLevel
 * fills. save and load persist progress, stage, title, the sync counter and players 1 onward in
 * the same field order; slot 0 belongs to the local profile. getTotal and getLevelBase take score
 * targets either from GameMenu tables or from the stored total, chosen by link mode and whether a
 * pack name is set.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameLevel {

    // per object type: sprite type, type used when the object is placed flipped
    public static final int[][] spriteTable = {{0, 0, 0, 0}, {1, 45}, {2, 46}, {3, 47}, {4, 0}, {5, 0}, {6, 0}, {7, 8}, {8, 0},
            {33, 10}, {34, 0}, {35, 12}, {36, 0}, {37, 14}, {38, 0}, {39, 0}, {40, 0}, {41, 0}, {9, 0}, {10, 0},
            {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 36}, {16, 37}, {17, 38}, {21, 39}, {25, 40}, {26, 41}, {22, 42},
            {23, 43}, {24, 44}, {52, 0}, {53, 0}, {54, 0}, {18, 0}, {19, 0}, {20, 0}, {27, 0}, {31, 0}, {32, 0},
            {28, 0}, {29, 0}, {30, 0}, {246, 0}, {247, 0}, {248, 0}, {42, 0}, {43, 0}, {44, 0}, {45, 0}, {46, 0},
            {47, 0}, {48, 0}, {49, 0}, {50, 0}, {51, 0}, {270, 0}, {271, 0}};

    /**
     * Roster capacity is 20. Entries from 0 to playerCount - 1 must be non-null before setup,
     * countTypes or applyToPlayers run, because those loops dereference every one.
     */
    public GameState[] players = new GameState[20];

    public int playerCount = 1;
    public int progress, total;
    public int stage = 1;
    public String title;
    /**
     * Tally of slot values over all players, indexed by value, so each slot value must be between
     * 0 and 3. Only entries 1 to 3 are used to split levels in adjustObjects.
     */
    private int[] typeCounts;
    public int gridWidth, gridHeight;
    public TileGrid grid = new TileGrid();
    private Image tileImage;
    public int viewWidth, viewHeight;
    /**
     * Counts sessions since the last reset through updateUnsynced. isSyncDue compares it with a
     * threshold, and it is saved and loaded with the level.
     */
    private int unsyncedSessions;
    /**
     * Fourteen pixel positions, set only by record type 17 in readLevel at the top-left corner of
     * a tile.
     */
    private int[][] positions = new int[14][2];
    private Item[] items;
    /**
     * Each row is one object: [0] type (0 marks an empty row), [1] x and [2] y in pixels, [3]
     * level, [4] 1 if flipped, [5] bit mask of allowed level classes, and [6] the progress
     * percentage above which adjustObjects removes the row.
     */
    public int[][] objects = new int[110][7];
    public boolean paused;
    public boolean finished;
    public boolean active;
    /**
     * Two bytes per object row (220 = 110 × 2). readLevel fills them only for rows holding type
     * 18.
     */
    public byte[] flags;
    public int objectCount;
    /**
     * Number of players added by createPlayers beyond slot 0. With a pack set, save removes them
     * from the roster count and zeroes this value.
     */
    public int spareCount;
    public String packName;


    public GameLevel(int playerCount) {
        // The count starts at 1 so that a non-positive argument still leaves only slot 0. In that
        // case players[0] is filled later by setup.
        this.playerCount = 1;
        if (playerCount > 0) {
            createPlayers(playerCount);
        }
    }


    public GameLevel(String packName, int playerCount) {
        this(playerCount);
        this.packName = packName;
    }


    public final void reset() {

        playerCount = 1;
        // Fresh array of 272 entries. Players created afterwards take it as their sprites, but
        // setup replaces it with the array it is given.
        items = new Item[272];
        title = "";
    }


    public final void setup(Item[] items, Image tileImage) {


        this.items = items;
        // Slot 0 is always the shared profile. The loop below reaches every counted slot, so
        // createPlayers, addPlayer or load must already have filled slots 1 and up.
        players[0] = DCFish.playerProfile;
        for (int i = 0; i < playerCount; i++) {
            players[i].sprites = items;
        }
        // Must run before readLevel and adjustObjects, because adjustObjects divides the levels
        // using these counts.
        countTypes();
        this.tileImage = tileImage;

        DataInputStream in = null;
        try {
            in = Resources.openStream(65652);
            // stage is 1-based, while the level index in the resource is 0-based. Any exception
            // here, including an unknown record type, is caught and discarded, so the steps below
            // run on whatever was read.
            readLevel(in, stage - 1);
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        // assignSlots runs after this because adjustObjects changes row types, for example turning
        // type 1 into 2 or 3, and assignSlots matches on the resulting types.
        adjustObjects(110);
        assignSlots();
    }


    private void adjustObjects(int count) {
        int progressPercent;
        // getTotal returns -1 when no target exists, for example at stage 5 outside pack mode.
        // Every row then counts as unlocked at 100 percent.
        if (getTotal() < 0) {
            progressPercent = 100;
        } else {
            // Integer percentage of the target reached. Example: progress 30 of a total of 120
            // gives 25, so rows whose column 6 exceeds 25 are cleared below.
            progressPercent = progress * 100 / getTotal();
        }


        // The highest level is taken over the first count rows before any row is cleared. Levels
        // of removed rows still widen the level range.
        int maxLevel = 0;
        for (int i = 0; i < count; i++) {
            if (this.objects[i][3] > maxLevel) {
                maxLevel = this.objects[i][3];
            }
        }

        for (int i = 0; i < 110; i++) {
            if (this.objects[i][6] > progressPercent) {
                for (int j = 0; j < 7; j++) {
                    this.objects[i][j] = 0;
                }
            }
        }

        if (maxLevel > 0) {
            // Maps each level from 0 to maxLevel onto class 0, 1 or 2, in proportion to how many
            // slot values equal 1, 2 or 3. Example: counts 2, 1, 1 and maxLevel 3 give 4 levels,
            // so small = 2, medium = 1, large = 1 and the mapping is [0, 0, 1, 2]. Division
            // truncation can leave the tail entries at their default class 0.
            int[] levelType = new int[maxLevel + 1];
            int fishes = typeCounts[1] + typeCounts[2] + typeCounts[3];
            int small = typeCounts[1] * (maxLevel + 1) / fishes;
            int medium = typeCounts[2] * (maxLevel + 1) / fishes;
            int large = typeCounts[3] * (maxLevel + 1) / fishes;
            for (int i = 0; i < small; i++) {
                levelType[i] = 0;
            }
            for (int i = small; i < small + medium; i++) {
                levelType[i] = 1;
            }
            for (int i = small + medium; i < small + medium + large; i++) {
                levelType[i] = 2;
            }
            for (int i = 0; i < count; i++) {
                if (this.objects[i][0] != 0) {
                    // The row is kept only when its mask has the bit for its level's class. A mask
                    // of 7 sets all three bits, so rows read with mask 7 are never dropped here.
                    if ((this.objects[i][5] & (1 << levelType[this.objects[i][3]])) == (1 << levelType[this.objects[i][3]])) {
                        if (this.objects[i][0] == 1 || this.objects[i][0] == 45 || this.objects[i][0] == 4
                                || this.objects[i][0] == 21
                                || this.objects[i][0] == 24
                                || this.objects[i][0] == 36
                                || this.objects[i][0] == 27
                                || this.objects[i][0] == 39
                                || this.objects[i][0] == 30
                                || this.objects[i][0] == 42
                                || this.objects[i][0] == 18) {
                            // Listed types are base types followed by two sibling types, so adding
                            // the class 0 to 2 picks the matching one. Example: type 1 at class 2
                            // becomes 3, and flipped type 45 becomes 47.
                            this.objects[i][0] = this.objects[i][0] + levelType[this.objects[i][3]];
                        }
                    } else {
                        for (int j = 0; j < 7; j++) {
                            this.objects[i][j] = 0;
                        }
                    }
                }
            }
        }
    }


    /**
     * For each object slot id from record type 4, the row index where that object ended up after
     * sorting. It is filled at the end of readLevel.
     */
    private int[] objectIndexes;


    /**
     * Read position in objectIndexes. readLevel and assignSlots reset it to 0 before the entries
     * are handed out in order.
     */
    private int nextIndex;


    /**
     * Walks the rows in order. For each row holding a player-object type (1 to 3, or flipped 45 to
     * 47), it gives the next player the next entry of objectIndexes, not the row index it found.
     * It stops once playerCount players have been served or the rows run out, so players[0 ..
     * playerCount-1] must all be non-null.
     */
    public final void assignSlots() {
        nextIndex = 0;
        for (int i = 0, j = 0; i < objects.length && j < playerCount; i++) {
            if (objects[i][0] == 1 || objects[i][0] == 45 || objects[i][0] == 2 || objects[i][0] == 46 || objects[i][0] == 3 || objects[i][0] == 47) {
                players[j].objectIndex = nextObject();
                j++;
            }
        }
    }


    public final void createPlayers(int playerCount) {

        this.playerCount = playerCount;
        // Counts the players created here in slots 1 and up. A count of 0 or 1 gives 0.
        spareCount = Math.max(playerCount - 1, 0);
        int i;
        for (i = 1; i < this.playerCount; i++) {
            players[i] = new GameState("CPU", Rng.nextInt() % 2, true);
            // items may still be null or a placeholder at this point, because setup later assigns
            // its own array to every player.
            players[i].sprites = items;
            players[i].spriteVariant = Rng.nextInt() % 2;
            players[i].setSlotByCount(1, Rng.nextInt() % 2);
            players[i].setSlotByCount(2, Rng.nextInt() % 2);
            players[i].setSlotByCount(3, Rng.nextInt() % 2);
            players[i].setSlotByCount(4, Rng.nextInt() % 2);
        }
    }


    public final void addPlayer(int index, String name, Hashtable props, Vector inventory) {
        // Index 0 leaves the count alone. Any other index sets the count to index + 1, so the
        // count follows the last index added, not the highest one.
        if (index != 0) {
            playerCount = index + 1;
        }
        players[index] = new GameState(name, 0, true);
        players[index].sprites = this.items;
        players[index].fromMap(props, inventory, true);
    }


    // stores the object in the first free slot, then moves it in front of the first
    // object lying lower, or on the same row but nearer to the far grid corner
    private int addObject(int object, int x, int y, int level, int typeMask, int probability, boolean flipped) {

        // Scans the occupied rows from the front to find the first empty row (position) and the
        // first row the new object should precede (insertAt). Row 109 is never taken as the free
        // row.
        int position = 0;
        int insertAt = -1;
        // Distance from the new point to the grid's far corner, using the same 24 × 12 pixel tile
        // size as readLevel. It breaks ties between rows with equal y.
        int cornerDistance = distance(x, y, gridWidth * 24, gridHeight * 24);


        while(position < 109 && objects[position][0] != 0 ) {
            if (y < objects[position][2]) {
                if (insertAt == -1) {
                    insertAt = position;
                }
            } else if (y == objects[position][2] && cornerDistance > distance(objects[position][1], objects[position][2], gridWidth * 24, gridHeight * 24)) {
                if (insertAt == -1) {
                    insertAt = position;
                }
            }
            position ++;
        }
        if (position < 109 && objects[position][0] == 0 ) {
            if (flipped) {
                this.objects[position][4] = 1;
                // A flipped object takes its alternate type from column 1 of spriteTable. The
                // reassigned type is also what gets written at insertAt below.
                object = spriteTable[object][1];
            } else {
                this.objects[position][4] = 0;
            }
            this.objects[position][0] = object;
            this.objects[position][1] = x;
            this.objects[position][2] = y;
            this.objects[position][3] = level;
            this.objects[position][5] = typeMask;
            this.objects[position][6] = probability;
        }

        // When an insert point exists, occupied rows from insertAt up to the newly filled row are
        // shifted one step toward the end. The new object then overwrites insertAt, so the copy
        // written at position is pushed along rather than duplicated.
        if ( insertAt > -1) {
            for (int i = 109; i > insertAt; i--) {
                if (objects[i][0] != 0 ) {
                    for (int j = 0; j < 7; j++) {
                        objects[i][j] = objects[i - 1][j];
                    }
                }
            }

        this.objects[insertAt][0] = object;
        this.objects[insertAt][1] = x;
        this.objects[insertAt][2] = y;
        this.objects[insertAt][3] = level;
        this.objects[insertAt][5] = typeMask;
        this.objects[insertAt][6] = probability;
        if (flipped) {
            this.objects[insertAt][4] = 1;
        } else {
            this.objects[insertAt][4] = 0;
        }

        // Returns the row where the object finally sits. Without an insert point, that is the
        // appended row; readLevel ignores this value.
        return insertAt;
        } else {
            return position;
        }
	}


    // cheap distance approximation: max + min / 2
    private static int distance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int min = Math.min(dx, dy);
        int max = Math.max(dx, dy);
        // Example: dx 30 and dy 10 give 30 + 5 = 35, against a true distance of about 31.6. This
        // needs only shifts and comparisons.
        return max + (min >> 1);
   }


    public final void applyToPlayers(int delta) {
        for (int i = 0; i < playerCount; i++) {
            players[i].addElapsed(delta);
        }
    }


    private void countTypes() {

        if (typeCounts == null) {
            typeCounts = new int[4];
        }
        typeCounts[0] = 0;
        typeCounts[1] = 0;
        typeCounts[2] = 0;
        typeCounts[3] = 0;
        for (int i = 0; i < playerCount; i++) {
            // Four slot values per player go into the tally: slots 3, 4, 2 and 0. Slot 1 is not
            // counted.
            typeCounts[players[i].getSlotValue(3)]++;
            typeCounts[players[i].getSlotValue(4)]++;
            typeCounts[players[i].getSlotValue(2)]++;
            typeCounts[players[i].getSlotValue(0)]++;
        }
    }


    public final void save(DataOutputStream out) {
        try {


            out.writeInt(progress);
            // The derived total is written, not the raw field. load reads it back into total,
            // which getTotal returns only in pack mode.
            out.writeInt(getTotal());
            out.writeInt(stage);
            out.writeUTF(title == null ? "" : title);
            out.writeInt(unsyncedSessions);
            // Slot 0, the local profile, is never written. This count covers only players 1 and
            // up.
            int playerCount = this.playerCount - 1;
            if (hasPack()) {
                // With a pack, the CPU players from createPlayers are dropped from both the
                // written count and the roster itself. Example: playerCount 4 and spareCount 3
                // write 0 players and leave playerCount at 1.
                playerCount -= spareCount;
                this.playerCount -= spareCount;
                spareCount = 0;
            }
            out.writeInt(playerCount);
            for (int i = 0; i < playerCount; i++) {
                players[i + 1].save(out);
            }

            if (DCFish.mainMenuScreen != null) {
                // The roster may have shrunk just above, so the menu's selection is limited to the
                // new count.
                DCFish.mainMenuScreen.clampSelection(this.playerCount);
            }
        } catch (IOException io) {
        }
    }


    public final void load(DataInputStream in) {
        try {


            progress = in.readInt();
            total = in.readInt();
            stage = in.readInt();
            title = in.readUTF();
            unsyncedSessions = in.readInt();
            // The count read excludes slot 0, which keeps whatever profile it already held. Fields
            // are read in the same order save writes them.
            int playerCount = in.readInt();
            this.playerCount = playerCount + 1;

            for (int i = 0; i < playerCount; i++) {
                players[i + 1] = new GameState();
                players[i + 1].sprites = items;
                players[i + 1].load(in);
            }

            // Clears stale entries above the loaded roster so that no player left over from an
            // earlier level stays referenced.
            for (int i = this.playerCount; i < 20; i++) {
                players[i] = null;
            }
        } catch (IOException io) {
        }
    }


    public final int getObjectX(int player) {
        // Uses the row index that assignSlots gave the player. If adjustObjects cleared that row,
        // x reads as 0.
        return objects[players[player].objectIndex][1];
    }


    public final int getObjectY(int player) {
        return objects[players[player].objectIndex][2];
    }


    public final boolean isFlipped(int player) {
        if (objects[players[player].objectIndex][4] == 1) {
            return true;
        } else {
            return false;
        }
    }


    public static int getSpriteType(int type) {
        return spriteTable[type][0];
    }


    public final int getSlotX(int slot) {
        return positions[slot][0];
    }


    public final int getSlotY(int slot) {
        return positions[slot][1];
    }


    public final boolean isSyncDue(boolean allowFirst) {
        if (allowFirst) {
            // With allowFirst, one unsynced session is enough; without it, at least two are
            // needed. Both cases need a pack name.
            if (hasPack() && unsyncedSessions > 0) {

                return true;
            } else {

                return false;
            }
        } else {
            if (hasPack() && unsyncedSessions > 1) {

                return true;

            } else {

                return false;
            }
        }
    }


    public final void updateUnsynced(boolean reset) {
        if (!reset) {
            ++unsyncedSessions;
        } else {
            unsyncedSessions = 0;
        }
    }


    public final GameState getPlayer(int player) {
        return players[player];
    }


    public final boolean isLastStage() {
        if (stage == 5) {

            return true;
        } else {

            return false;
        }
    }


    public final boolean isComplete() {
        // When getTotal returns -1, any progress of 0 or more counts as complete.
        if (progress >= getTotal()) {

            return true;
        } else {

            return false;
        }
    }


    public final int getRemainingScore() {
        // Becomes negative once progress goes past the target.
        return getTotal() - progress;
    }


    public final String getName(int i) {
        return players[i].playerName;
    }


    public final boolean hasPack() {
        if (packName != null) {

            return true;
        } else {

            return false;
        }
    }


    public final void addProgress(int score) {
        progress += score;
    }


    private void readLevel(DataInputStream in, int levelIndex) throws IOException {
        int i;
        int dataSize;
        int offset;

        // skip the header, the offset table and the data of the preceding levels
        in.read();
        // Skips the first byte and the earlier entries of the offset table. The int read next is a
        // byte count skipped from just after that int, so it must cover the remaining table
        // entries and the data of the preceding levels.
        in.skip(levelIndex * 4);
        dataSize = in.readInt();
        in.skip(dataSize);


        // One unsigned byte each for the width and height in tiles. Both names are reused here
        // before they take their later meanings.
        dataSize = in.read();
        offset = in.read();
        gridWidth = dataSize;
        gridHeight = offset;
        flags = new byte[220];
        // A fresh table replaces the old one, so rows from a previously loaded level cannot
        // survive into this one.
        if (objects != null) {
            objects = null;
            objects = new int[110][7];
        }


        byte[] grid = new byte[dataSize * offset];
        for (i = 0; i < dataSize * offset; i++) {
            grid[i] = in.readByte();
        }
        viewWidth = Resources.getScreenWidth();
        viewHeight = Resources.getScreenHeight();
        // Tiles are 24 by 12 pixels, matching the coordinate math used for every object record
        // below.
        this.grid.init(tileImage, 24, 12, gridWidth, gridHeight, viewWidth, viewHeight, grid);


        // Count of player-object slot ids that record type 4 may use. Each slot id read there must
        // be below this count.
        objectCount = in.read();
        nextIndex = 0;
        objectIndexes = new int[objectCount];
        int[] objectX = new int[objectCount];
        int[] objectY = new int[objectCount];

        dataSize = in.readShort();
        // Each record starts with one byte that is read and ignored, followed by a type byte that
        // selects how many fields follow. Each case must read exactly its own fields, or every
        // later record gets misaligned.
        for (i = 0; i < dataSize; i++) {
            in.read();
            int type = in.read();
            int x;
            int y;
            int dx;
            int dy;
            int level;
            int probability;
            int typeMask;
            int flipped;
            int variant;
            int slot;
            // offsets are reduced to half a tile in their direction
            switch (type) {
                case 0:
                    in.readInt();
                    in.readInt();
                    break;
                case 1:
                    x = in.read();
                    y = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    flipped = in.read();
                    variant = in.read();
                    if (dx != 0) {
                        // Example: tile (3, 2) with dx -5 and dy 0 places the object at (3*24 + 12
                        // - 12, 2*12 + 6) = (72, 30).
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    if (variant == 0) {
                        addObject(9, x * 24 + 12 + dx, y * 12 + 6 + dy, 0, 7, 0, flipped == 1);
                    } else {
                        addObject(11, x * 24 + 12 + dx, y * 12 + 6 + dy, 0, 7, 0, flipped == 1);
                    }
                    break;
                case 2:
                    x = in.read();
                    y = in.read();
                    flipped = in.read();
                    addObject(13, x * 24 + 12, y * 12 + 6, 0, 7, 0, flipped == 1);
                    break;
                case 3:
                    x = in.read();
                    y = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    level = in.readInt();
                    probability = in.readInt();
                    typeMask = in.read();
                    if (dx != 0) {
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    addObject(4, x * 24 + 12 + dx, y * 12 + 6 + dy, level, typeMask, probability, false);
                    break;
                case 4:
                    x = in.read();
                    y = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    flipped = in.read();
                    level = in.readInt();
                    probability = in.readInt();
                    slot = in.readInt();
                    if (dx != 0) {
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    // The position is remembered per slot id so the row can be found again after
                    // later inserts have reordered the table.
                    objectX[slot] = x * 24 + 12 + dx;
                    objectY[slot] = y * 12 + 6 + dy;
                    addObject(1, objectX[slot], objectY[slot], level, 7, probability, flipped == 1);
                    break;
                case 5:
                    x = in.read();
                    y = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    level = in.readInt();
                    probability = in.readInt();
                    if (dx != 0) {
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    addObject(18, x * 24 + 12 + dx, y * 12 + 6 + dy, level, 7, probability, false);
                    break;
                case 6:
                    x = in.read();
                    y = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    flipped = in.read();
                    level = in.readInt();
                    probability = in.readInt();
                    variant = in.read();
                    typeMask = in.read();
                    if (dx != 0) {
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    addObject(27 + variant, x * 24 + 12 + dx, y * 12 + 6 + dy, level, typeMask, probability, flipped == 1);
                    break;
                case 7:
                    x = in.read();
                    y = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    level = in.readInt();
                    probability = in.readInt();
                    variant = in.read();
                    typeMask = in.read();
                    if (dx != 0) {
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    addObject(21 + variant, x * 24 + 12 + dx, y * 12 + 6 + dy, level, typeMask, probability, false);
                    break;
                case 8:
                    x = in.read();
                    y = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    flipped = in.read();
                    level = in.readInt();
                    probability = in.readInt();
                    variant = in.read();
                    typeMask = in.read();
                    if (dx != 0) {
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    addObject(24 + variant, x * 24 + 12 + dx, y * 12 + 6 + dy, level, typeMask, probability, flipped == 1);
                    break;
                case 9:
                    x = in.read();
                    y = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    variant = in.read();
                    if (dx != 0) {
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    addObject(15 + variant, x * 24 + 12 + dx, y * 12 + 6 + dy, 0, 7, 0, false);
                    break;
                case 10:
                    x = in.read();
                    y = in.read();
                    flipped = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    if (dx != 0) {
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    addObject(7, x * 24 + 12 + dx, y * 12 + 6 + dy, 0, 7, 0, flipped == 1);
                    break;
                case 11:
                    x = in.read();
                    y = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    if (dx != 0) {
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    addObject(58, x * 24 + 12 + dx, y * 12 + 6 + dy, 0, 7, 0, false);
                    break;
                case 12:
                    x = in.read();
                    y = in.read();
                    dx = in.readInt();
                    dy = in.readInt();
                    if (dx != 0) {
                        dx = dx > 0 ? 12 : -12;
                    }
                    if (dy != 0) {
                        dy = dy > 0 ? 6 : -6;
                    }
                    addObject(59, x * 24 + 12 + dx, y * 12 + 6 + dy, 0, 7, 0, false);
                    break;
                case 13:
                    x = in.read();
                    y = in.read();
                    variant = in.read();
                    addObject(48 + variant, x * 24 + 12, y * 12 + 6, 0, 7, 0, false);
                    break;
                case 14:
                    x = in.read();
                    y = in.read();
                    addObject(33, x * 24 + 12, y * 12 + 6, 0, 7, 0, false);
                    break;
                case 15:
                    x = in.read();
                    y = in.read();
                    addObject(34, x * 24 + 12, y * 12 + 6, 0, 7, 0, false);
                    break;
                case 16:
                    x = in.read();
                    y = in.read();
                    addObject(35, x * 24 + 12, y * 12 + 6, 0, 7, 0, false);
                    break;
                case 17:
                    x = in.read();
                    y = in.read();
                    slot = in.read();
                    positions[slot][0] = x * 24;
                    positions[slot][1] = y * 12;
                    break;
                default:
                    // The exception leaves readLevel and is swallowed by setup, which then goes on
                    // with the objects read so far.
                    throw new IllegalArgumentException("objectType == " + type + " not supported");
            }
        }

        // Sets two flag bytes for each type 18 row, chosen by its row index. This runs after all
        // inserts, because inserts shift rows.
        for (i = 0; i < objects.length; i++) {
            if (objects[i][0] == 18) {
                offset = i * 2;
                for (int j = 0; j < 2; j++) {
                    flags[offset] = (byte) (Rng.nextInt() % 2);
                    offset++;
                }
            }

        }
        // Matches each slot's saved position against every row. When several rows share a
        // position, the last one wins; an unmatched slot keeps index 0.
        for (i = 0; i < objectIndexes.length; i++) {
            for (int j = 0; j < objects.length; j++) {
                if (objects[j][1] == objectX[i] && objects[j][2] == objectY[i]) {
                    objectIndexes[i] = j;
                }
            }
        }
    }


    public final int getLevelBase() {

        // Only stages 1 to 5 have a base.
        if (stage > 5 || stage <= 0) {
            return -1;
        }
        if (DCFish.linkMode == 1 || !hasPack()) {
            // Subtracting this stage's time from the running sum gives the sum through the
            // previous stage. Example: at stage 2, the base is upgradeTimes[0] + upgradeTimes[1].
            return getTotal() - GameMenu.upgradeTimes[stage];
        }
        return total - GameMenu.upgradeCosts[stage];
    }


    public final int getTotal() {

        if (DCFish.linkMode == 1 || !hasPack()) {
            if (stage >= 5) {
                return -1;
            }
            int tot = 0;
            // Example: stage 2 sums upgradeTimes[0], [1] and [2]. Stage 5 and above has no target
            // and returns -1.
            for (int i = 0; i <= stage; i++) {
                tot += GameMenu.upgradeTimes[i];
            }
            return tot;
        }
        return total;
    }


    private int nextObject() {
        // Hands out objectIndexes entries in order; assignSlots calls it once per player it
        // serves.
        return objectIndexes[nextIndex++];
    }
}
