/*
 * Holds one player's progress and appearance: a walk along a fixed table of nodes that is paid for
 * with points, five equipped slots that each point at a node, reserved and persistent achievement
 * flags, and per-key counts. Points enter through addPoints and advanceBy. These drain
 * pendingSteps and move currentIndex forward through advanceStep, while pendingCount records how
 * many nodes were passed until clearPending or saveSnapshot resets it. State moves in and out
 * three ways: a binary stream whose field order save and load must share, a Hashtable of short
 * keys, and merging with another GameState. draw stacks part and slot sprites from the sprites
 * array, and a static per-node flag bitset and a text-presence cache are shared by all instances.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameState {
    /**
     * Sprite ids indexed as [part][mode][spriteVariant]. The three parts are drawn as layers 0, 3
     * and 5 in draw, and each has two modes and two variants. The id plus one is the flipped
     * image.
     */
    private static final int[][][] partSpriteIds;

    /**
     * String ids read by position in getItemName; an index outside 0..4 throws.
     */
    private static final int[] itemIds;

    /**
     * One row per node, in path order. Column 0 is the node's stage, compared with world.stage,
     * and column 1 is its cost in points, where 0 marks a row advanceStep passes over. For mode 0,
     * columns 2 to 5 hold the text id, sprite id, slot type and slot value; columns 6 to 9 hold
     * the same for other modes.
     */
    private static final int[][] nodeTable;

    /**
     * (41 >> 5) + 1 = 2 ints, giving 64 bits for the 41 nodes.
     */
    private static final int flagWordCount;

    // one bit per node of nodeTable
    private static int[] flagBits;

    /**
     * Node index equipped in each of the five slots, indexed by slot type 0..4.
     */
    private int[] slotIndices;

    /**
     * Node being paid toward; -1 once advanceStep has run past the last row.
     */
    private int currentIndex;
    /**
     * Points still needed to complete currentIndex. This includes the cost of any textless paid
     * rows that advanceStep skipped to reach it.
     */
    public int pendingSteps;
    /**
     * Cached answer for getPendingSteps; advanceStep resets it to 0, and 0 means recompute.
     */
    public int cachedSteps;
    /**
     * Nodes completed by addPoints since the last clearPending; getRecentNames and settleFlags
     * walk back this many.
     */
    private int pendingCount;
    /**
     * Cleared by fromMap on an unknown mode or a rejected slot node; draw then renders nothing.
     */
    private boolean valid;
    /**
     * Text ids, one per achievement flag index; 25 entries, matching the default achievementFlags
     * length.
     */
    public static final int[] achievementTextIds;
    /**
     * Indices 0..4 are reserved: computeFlags or mergeFrom fill them, and setAchievement, save and
     * encodeFlags skip them. Indices 5 and up persist. 0 means not unlocked.
     */
    private int[] achievementFlags;
    public int spriteCounter;
    private short drawOffsetY;
    /**
     * Sum of deltas passed to addElapsed; only draw's blink and frame timing read it.
     */
    private long elapsedTicks;
    /**
     * Length of each blink phase; part layer 5 is shifted during even phases.
     */
    private int blinkPeriod;
    /**
     * Period draw uses to choose between moveFrame and frame 0 on layer 5; it is re-rolled
     * whenever frame 0 is chosen.
     */
    private int moveInterval;
    /**
     * Frame shown on layer 5 while elapsedTicks / moveInterval is a multiple of 3.
     */
    private int moveFrame;
    /**
     * offsetX and offsetY are each 0 or 1 after the & 0x1 mask; they are added during even blink
     * phases.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Second index into partSpriteIds; the shown table has variants 0 and 1.
     */
    public int spriteVariant;
    private short drawOffsetX;

    public int lastDay;

    /**
     * Marks flag indices already returned by pickRandomFlag. initFrom allocates it and must run
     * before pickRandomFlag or allFlagsUsed.
     */
    private boolean[] usedFlags;

    /**
     * Running sum of the amounts given to advanceBy.
     */
    public int totalShift;

    public boolean dirty;

    /**
     * True for manual play; isAutoMode reports the inverse.
     */
    private boolean manual;

    /**
     * Score not yet checked against lastScore. transferScore and fromMap either drop it or fold it
     * into accumulatedScore.
     */
    public int pendingScore;

    /**
     * Every point addPoints receives ends up here.
     */
    public int accumulatedScore;

    public int objectIndex;

    /**
     * Score last taken from elsewhere, through transferScore or fromMap's "scr" key.
     */
    public int lastScore;

    /**
     * Selects the nodeTable column group (mode 0 uses 2..5, others 6..9) and the second index of
     * partSpriteIds. fromMap marks anything but 0 or 1 invalid.
     */
    public int mode;

    /**
     * Indexed by sprite id; draw does nothing while this is null.
     */
    public Item[] sprites;

    /**
     * Integer key to Integer count; the keys are looked up in DCFish.trophyTable.
     */
    private Hashtable counts;

    /**
     * Copy of slotIndices taken by saveSnapshot and compared by hasChanged.
     */
    private int[] savedSlots;

    /**
     * No player name, mode 0, manual play.
     */
    public GameState() {
        this(null, 0, true);
    }

    /**
     * Writes the fields in the exact order load reads them back. That order is mode and score
     * ints, name, manual flag, progress ints, then the flag array length followed only by entries
     * from index 5. After these come the player name (null written as empty text), the variant,
     * the five slots and the count pairs. An IOException stops writing quietly and leaves a
     * truncated stream.
     */
    public final void save(DataOutputStream w)
    {
        try
        {
            w.writeInt(this.mode);
            w.writeInt(this.lastScore);
            w.writeInt(this.accumulatedScore);
            w.writeInt(this.pendingScore);

            w.writeUTF(this.name);

            w.writeBoolean(this.manual);
            w.writeInt(this.currentIndex);
            w.writeInt(this.pendingSteps);
            w.writeInt(this.cachedSteps);

            // The full length is written so load can size the array; entries 0..4 come back as 0.
            w.writeInt(this.achievementFlags.length);
            for (int i = 5; i < this.achievementFlags.length; i++)
                w.writeInt(this.achievementFlags[i]);

            w.writeUTF(this.playerName == null ? "" : this.playerName);
            w.writeInt(this.spriteVariant);

            for (int i = 0; i < this.slotIndices.length; i++)
            {
                w.writeInt(this.slotIndices[i]);
            }

            // A null map is written as a count of 0, so load still finds the field.
            if (this.counts != null)
            {
                w.writeInt(this.counts.size());
                Enumeration e = this.counts.keys();
                while (e.hasMoreElements())
                {
                    Integer k = (Integer)e.nextElement();
                    Integer v = (Integer)this.counts.get(k);

                    w.writeInt(k.intValue());
                    w.writeInt(v.intValue());
                }
            }
            else
                w.writeInt(0);
        }
        catch(IOException e)
        {

        }
    }

    /**
     * Mirror of save; a change to either order has to be made in both. On an IOException, fields
     * already read keep their new values and the rest keep their old ones. A negative length is
     * treated as corrupt input.
     */
    public final void load(DataInputStream r)
    {
        int count, i;

        try
        {
            this.mode = r.readInt();
            this.lastScore = r.readInt();
            this.accumulatedScore = r.readInt();
            this.pendingScore = r.readInt();

            this.name = r.readUTF();
            this.manual = r.readBoolean();
            this.currentIndex = r.readInt();
            this.pendingSteps = r.readInt();
            this.cachedSteps = r.readInt();

            count = r.readInt();
            if (count < 0)
                throw new IOException();
            // Entries 0..4 stay 0 until computeFlags or mergeFrom fills them.
            this.achievementFlags = new int[count];
            for (i = 5; i < this.achievementFlags.length; i++)
                this.achievementFlags[i] = r.readInt();

            this.playerName = r.readUTF();
            this.spriteVariant = r.readInt();

            // slotIndices keeps its size of five, matching the five ints save wrote.
            for (i = 0; i < this.slotIndices.length; i++)
            {
                this.slotIndices[i] = r.readInt();
            }

            count = r.readInt();
            if (count < 0)
                throw new IOException();
            // Replaces the map; earlier counts are discarded.
            this.counts = new Hashtable(count);
            for (i = 0; i < count; i++)
            {
                int k = r.readInt();
                int v = r.readInt();
                this.counts.put(new Integer(k), new Integer(v));
            }
        }
        catch(IOException e)
        {
        }
    }

    /**
     * Builds a fresh state in three steps. It randomizes the animation timings, then equips the
     * first node of each slot type for this mode. Finally it moves currentIndex from 0 to the
     * first node that costs points and has text. mode must be set before advanceStep, whose
     * availability check reads the text column of the mode.
     */
    public GameState(String playerName, int mode, boolean manual) {
        this.valid = true;
        this.playerName = playerName;
        this.mode = mode;
        this.slotIndices = new int[5];
        this.manual = manual;
        // Example: if Rng.nextInt() returns 4000, 4000 % 1500 + 1500 = 2500.
        this.blinkPeriod = Rng.nextInt() % 1500 + 1500;
        this.moveInterval = Rng.nextInt() % 2000 + 200;
        this.moveFrame = Rng.nextInt() & 0x2;
        this.offsetX = Rng.nextInt() & 0x1;
        this.offsetY = Rng.nextInt() & 0x1;
        this.spriteVariant = 0;
        // Slot-type column: 4 for mode 0, 8 otherwise.
        int keyOffset = (mode == 0) ? 4 : 8;
        for (int i = 0; i < this.slotIndices.length; i++)
            this.slotIndices[i] = -1;
        // first node of each slot type is the default for that slot
        for (int i = 0; i < nodeTable.length; i++) {
            int slotType = nodeTable[i][keyOffset];
            if (this.slotIndices[slotType] == -1)
                this.slotIndices[slotType] = i;
        }
        // currentIndex starts at 0, so this passes the free rows 1..5. If node 6 has text, it
        // stops there with pendingSteps 315.
        advanceStep();
        this.counts = new Hashtable();
        // 5 reserved plus 20 persistent flags.
        this.achievementFlags = new int[25];
        this.name = Resources.getString(651);
    }

    /**
     * Marks every sprite this class can draw for loading, each id together with id + 1 for its
     * flipped image. Slot sprites come from node columns 3 and 7, and 0 and -1 are skipped.
     */
    public static void registerClips(final GameMenu game) {
        for (int i = 0; i < partSpriteIds.length; i++) {
            for (int k = 0; k < partSpriteIds[i].length; k++) {
                game.markLoad(partSpriteIds[i][k][1]);
                game.markLoad(partSpriteIds[i][k][1] + 1);
                game.markLoad(partSpriteIds[i][k][0]);
                game.markLoad(partSpriteIds[i][k][0] + 1);
            }
        }
        for (int i = 0; i < nodeTable.length; i++) {
            if (nodeTable[i][3] != 0 && nodeTable[i][3] != -1) {
                game.markLoad(nodeTable[i][3]);
                game.markLoad(nodeTable[i][3] + 1);
            }
            if (nodeTable[i][7] != 0 && nodeTable[i][7] != -1) {
                game.markLoad(nodeTable[i][7]);
                game.markLoad(nodeTable[i][7] + 1);
            }
        }
    }

    /**
     * Draws eight layers back to front at (x, y) plus the draw offsets. Layers 0, 3 and 5 are body
     * parts from partSpriteIds, and layers 1, 2, 4, 6 and 7 are slots 4, 3, 2, 1 and 0. A slot
     * node whose sprite is -1 gets a fixed default id. Each sprite is skipped when its anchored
     * box lies fully off screen. Unless noHighlight is set, a marker follows: sprite 253 when
     * tappable, otherwise sprite 254 in auto mode.
     */
    public final void draw(final Graphics g, int x, int y, boolean flipped, boolean tappable, boolean noHighlight) {
        if (!this.valid || this.sprites == null) {
            return;
        }
        final int screenW = Resources.getScreenWidth();
        final int screenH = Resources.getScreenHeight();
        x += this.drawOffsetX;
        y += this.drawOffsetY;
        // Sprite column: 3 for mode 0, 7 otherwise.
        int spriteOffset = (this.mode == 0) ? 3 : 7;
        for (int i = 0; i < 8; i++) {
            int spriteId = 0;
            switch (i) {
                case 0: {
                    spriteId = partSpriteIds[0][this.mode][this.spriteVariant];
                    break;
                }
                case 7: {
                    spriteId = nodeTable[this.slotIndices[0]][spriteOffset];
                    if (spriteId == -1) {
                        spriteId = ((this.mode == 0) ? 127 : 221);
                        break;
                    }
                    break;
                }
                case 1: {
                    spriteId = nodeTable[this.slotIndices[4]][spriteOffset];
                    if (spriteId == -1) {
                        spriteId = ((this.mode == 0) ? 121 : 213);
                        break;
                    }
                    break;
                }
                case 6: {
                    spriteId = nodeTable[this.slotIndices[1]][spriteOffset];
                    if (spriteId == -1) {
                        spriteId = ((this.mode == 0) ? 69 : 161);
                        break;
                    }
                    break;
                }
                case 2: {
                    spriteId = nodeTable[this.slotIndices[3]][spriteOffset];
                    if (spriteId == -1) {
                        spriteId = ((this.mode == 0) ? 79 : 171);
                        break;
                    }
                    break;
                }
                case 3: {
                    spriteId = partSpriteIds[1][this.mode][this.spriteVariant];
                    break;
                }
                case 4: {
                    spriteId = nodeTable[this.slotIndices[2]][spriteOffset];
                    if (spriteId == -1) {
                        spriteId = ((this.mode == 0) ? 101 : 193);
                        break;
                    }
                    break;
                }
                case 5: {
                    spriteId = partSpriteIds[2][this.mode][this.spriteVariant];
                    break;
                }
            }
            // Sprite id 0 means this node has nothing to draw, as with node 0 in mode 0.
            if (spriteId == 0 || spriteId == -1) {
                continue;
            }
            // While slot 0 holds any node other than node 0, layer 6 sprites 69, 73, 75 and 77 are
            // drawn as 71.
            if (i == 6 && (spriteId == 77 || spriteId == 73 || spriteId == 69 || spriteId == 75) && this.slotIndices[0] != 0) {
                spriteId = 71;
            }
            // Flipped images sit at id + 1, the ids registerClips loads.
            if (flipped) {
                ++spriteId;
            }
            final Item sp = this.sprites[spriteId];
            if (sp == null) {
                continue;
            }
            // The blink shift changes x and y themselves, so layers 6 and 7 and the marker are
            // drawn shifted as well.
            if (i == 5) {
                // Example: with blinkPeriod 2000, elapsedTicks 4500 gives phase 2, which is even,
                // so the shift applies. At 6500 the phase is 3 and it does not.
                if ((this.elapsedTicks / this.blinkPeriod & 0x1L) == 0x0L) {
                    if (!flipped) {
                        y += this.offsetY;
                        x += this.offsetX;
                    }
                    else {
                        y += this.offsetY;
                        x -= this.offsetX;
                    }
                }
                // Example: with moveInterval 1000, elapsedTicks 3200 gives 3 % 3 == 0, so
                // moveFrame shows. At 4200 the result is 4, so new timings are rolled and frame 0
                // shows.
                if (this.elapsedTicks / this.moveInterval % 3L == 0L) {
                    sp.setFrame(this.moveFrame);
                }
                else {
                    this.moveInterval = Rng.nextInt() % 3000 + 1000;
                    this.moveFrame = (Rng.nextInt() & 0x3);
                    sp.setFrame(0);
                }
            }
            // Draws only when the box, from x - anchorX across the width and y - anchorY down the
            // height, overlaps the screen.
            if (x - sp.getAnchorX() < screenW && y - sp.getAnchorY() < screenH && x - sp.getAnchorX() > -sp.getWidth() && y - sp.getAnchorY() > -sp.getHeight()) {
                sp.draw(g, x, y);
            }
        }
        if (noHighlight) {
            return;
        }
        Item marker = null;
        if (tappable) {
            marker = this.sprites[253];
        }
        else if (this.isAutoMode()) {
            marker = this.sprites[254];
        }
        if (marker != null) {
            // Places the marker 2 pixels above the top of sprite 55 anchored at (x, y), at that
            // sprite's horizontal center, mirrored about x when flipped.
            final int sy = y - this.sprites[55].getAnchorY() - 2;
            final int sx = (flipped ? (x + this.sprites[55].getAnchorX() - (this.sprites[55].getWidth() >> 1)) : (x - this.sprites[55].getAnchorX() + (this.sprites[55].getWidth() >> 1)));
            if (sx - marker.getAnchorX() < screenW && sy - marker.getAnchorY() < screenH && sx - marker.getAnchorX() > -marker.getWidth() && sy - marker.getAnchorY() > -marker.getHeight()) {
                marker.draw(g, sx, sy);
            }
        }
    }

    /**
     * Only draw reads this clock.
     */
    public final void addElapsed(int delta) {
        this.elapsedTicks += delta;
    }

    /**
     * Moves currentIndex forward past rows that cost 0 or have no text, adding the cost of every
     * row it steps onto. Example: from node 5, with node 6 textless and node 7 present,
     * pendingSteps becomes 315 + 315 = 630. Past the end, currentIndex becomes -1 and pendingSteps
     * 0. cachedSteps is reset even when already finished.
     */
    private void advanceStep() {
        this.cachedSteps = 0;
        if (this.currentIndex != -1) {
            int newSteps = 0;
            do {
                ++this.currentIndex;
                if (this.currentIndex < nodeTable.length) {
                    newSteps += nodeTable[this.currentIndex][1];
                }
            } while (this.currentIndex < nodeTable.length && (nodeTable[this.currentIndex][1] == 0 || !this.isAvailable(this.currentIndex)));
            if (this.currentIndex < nodeTable.length) {
                this.pendingSteps = newSteps;
            }
            else {
                this.currentIndex = -1;
                this.pendingSteps = 0;
            }
        }
    }

    /**
     * Resets pendingCount and records the slots for a later hasChanged; the snapshot array is
     * reused across calls.
     */
    public final void saveSnapshot() {
        this.clearPending();
        if (this.savedSlots == null) {
            this.savedSlots = new int[5];
        }
        for (int i = 0; i < 5; ++i) {
            this.savedSlots[i] = this.slotIndices[i];
        }
    }

    /**
     * Needs saveSnapshot first; savedSlots is null until then.
     */
    public final boolean hasChanged() {
        for (int i = 0; i < 5; ++i) {
            if (this.savedSlots[i] != this.slotIndices[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reserved indices 0..4 count too; an index out of range gives false.
     */
    public final boolean isUnlocked(int index) {
        return index >= 0 && index < this.achievementFlags.length && this.achievementFlags[index] != 0;
    }

    /**
     * Only persistent indices 5 and up are settable; other indices are ignored.
     */
    public final void setAchievement(int index, int value) {
        if (index >= 5 && index < this.achievementFlags.length) {
            this.achievementFlags[index] = value;
        }
    }

    public final int getAchievement(int index) {
        if (index >= 0 && index < this.achievementFlags.length) {
            return this.achievementFlags[index];
        }
        return 0;
    }

    public final String getLabel() {
        return (this.name == null) ? "" : this.name;
    }

    /**
     * nodeIndex is stored without checks, yet draw and getSlotValue index nodeTable with it.
     * fromMap validates before calling.
     */
    public final void setSlot(int slotIndex, int nodeIndex) {
        if (slotIndex >= 0 && slotIndex < 5) {
            this.slotIndices[slotIndex] = nodeIndex;
        }
    }

    /**
     * cachedHeight is static, so the first lookup fixes the value for every instance, whatever its
     * mode or variant. The value is the anchorY of the layer 5 part sprite. A result of 0 is
     * looked up again on the next call.
     */
    public final int getHeight() {
        if (GameState.cachedHeight == 0) {
            GameState.cachedHeight = this.sprites[partSpriteIds[2][this.mode][this.spriteVariant]].getAnchorY();
        }
        return GameState.cachedHeight;
    }

    public final int getSlot(int slotIndex) {
        return this.slotIndices[slotIndex];
    }

    /**
     * Slot value column: 5 for mode 0, 9 otherwise.
     */
    public final int getSlotValue(int slotIndex) {
        final int valueOffset = (this.mode == 0) ? 5 : 9;
        return nodeTable[this.slotIndices[slotIndex]][valueOffset];
    }

    /**
     * Text column: 2 for mode 0, 6 otherwise.
     */
    public final String getDescription(int nodeIndex) {
        final int textOffset = (this.mode == 0) ? 2 : 6;
        return Resources.getString(nodeTable[nodeIndex][textOffset]);
    }

    public static String getItemName(int index) {
        return Resources.getString(GameState.itemIds[index]);
    }

    /**
     * Names of the pendingCount most recently completed nodes, newest first. It walks back from
     * currentIndex, or from past the last row when finished, and counts only nodes with text,
     * matching how advanceStep skips. Example: currentIndex 9, pendingCount 2, all with text:
     * nodes 8 then 7.
     */
    public final String[] getRecentNames() {
        final String[] names = new String[this.pendingCount];
        int count = this.pendingCount;
        int j = 0;
        int i = (this.currentIndex != -1) ? this.currentIndex : nodeTable.length;
        while (count > 0) {
            if (this.isAvailable(i - 1) || i <= 0) {
                names[j] = this.getDescription(i - 1);
                ++j;
                --count;
            }
            --i;
        }
        return names;
    }

    public final boolean hasPending() {
        return this.pendingCount > 0;
    }

    public final void clearPending() {
        this.pendingCount = 0;
    }

    /**
     * Adds lastScore to both local parts; getDisplayScore leaves lastScore out.
     */
    public final int getTotalScore() {
        return this.accumulatedScore + this.pendingScore + this.lastScore;
    }

    /**
     * Spends points on the pending node. Each completed node bumps pendingCount and calls
     * advanceStep, and leftover points roll on to the next node. Every point spent also goes to
     * accumulatedScore. world must be set whenever a node is pending with steps left.
     */
    public final void addPoints(int amount) {
        while (amount > 0) {
            if (this.currentIndex != -1 && this.pendingSteps > 0 && nodeTable[this.currentIndex][0] <= this.world.stage) {
                // A node of the current stage costs one point per step. Example: pendingSteps 315
                // and amount 400 complete the node, and 85 points carry on.
                if (nodeTable[this.currentIndex][0] == this.world.stage) {
                    if (amount >= this.pendingSteps) {
                        this.accumulatedScore += this.pendingSteps;
                        amount -= this.pendingSteps;
                        ++this.pendingCount;
                        this.advanceStep();
                        continue;
                    }
                    this.pendingSteps -= amount;
                    this.accumulatedScore += amount;
                    amount = 0;
                }
                else if (nodeTable[this.currentIndex][0] < this.world.stage) {
                    // nodes below the current stage advance at double rate
                    if (amount << 1 >= this.pendingSteps) {
                        // Example: pendingSteps 115 and amount 60 give 120 >= 115, so 57 points
                        // (115 >> 1) are spent and 3 carry on. For an odd cost the last step is
                        // free.
                        this.accumulatedScore += this.pendingSteps >> 1;
                        amount -= this.pendingSteps >> 1;
                        ++this.pendingCount;
                        this.advanceStep();
                        continue;
                    }
                    this.pendingSteps -= amount << 1;
                    this.accumulatedScore += amount;
                    amount = 0;
                }
                else {
                    // A node from a later stage is not paid; points only raise the score.
                    this.accumulatedScore += amount;
                    amount = 0;
                }
            }
            else {
                // When finished or nothing is pending, the points only raise the score.
                this.accumulatedScore += amount;
                amount = 0;
            }
        }
    }

    public final boolean isAutoMode() {
        return !this.manual;
    }

    public final void setAutoMode(boolean value) {
        this.manual = !value;
    }

    /**
     * Returns cachedSteps when set. Otherwise it sums the cost of the current node, if that node
     * has text, and of each textless row directly before it, stopping at the first row with text.
     * Returns 0 once finished.
     */
    public final int getPendingSteps() {
        if (this.currentIndex != -1) {
            if (this.cachedSteps > 0) {
                return this.cachedSteps;
            }
            int sum = 0;
            int extra = 1;
            if (this.isAvailable(this.currentIndex)) {
                sum += nodeTable[this.currentIndex][1];
            }
            while (!this.isAvailable(this.currentIndex - extra)) {
                sum += nodeTable[this.currentIndex - extra][1];
                ++extra;
            }
            return sum;
        }
        return 0;
    }

    /**
     * Keys must match fromMap. "ta" carries the persistent flags as digits; the score key "scr" is
     * not written here.
     */
    public final void toMap(final Hashtable map, final boolean includeName) {
        map.put("gen", new Integer(this.mode));
        map.put("cig", new Integer(this.currentIndex));
        map.put("sfg", new Integer(this.pendingSteps));
        map.put("sc", new Integer(this.spriteVariant));
        if (includeName) {
            map.put("gr", this.name);
        }
        map.put("ta", this.encodeFlags());
        map.put("ss", new Integer(this.slotIndices[4]));
        map.put("ps", new Integer(this.slotIndices[3]));
        map.put("st", new Integer(this.slotIndices[2]));
        map.put("hr", new Integer(this.slotIndices[1]));
        map.put("ht", new Integer(this.slotIndices[0]));
    }

    /**
     * Adds one Hashtable per positive count, with "tag", "used" set to 1, and "count"; fromMap
     * reads back "tag" and "count".
     */
    public final void exportCounts(final Vector data) {
        final Enumeration e = this.counts.keys();
        while (e.hasMoreElements()) {
            final Integer key = (Integer) e.nextElement();
            final Integer val = (Integer) this.counts.get(key);
            if (val > 0) {
                final Hashtable entry = new Hashtable();
                entry.put("tag", key);
                entry.put("used", new Integer(1));
                entry.put("count", val);
                data.addElement(entry);
            }
        }
    }

    /**
     * Joins flags 5 onward as decimal text; example: 1, 0, 2 give "102". decodeFlags reads one
     * character per flag, so the round trip keeps values 0 to 9.
     */
    private String encodeFlags() {
        String result = "";
        for (int i = 5; i < this.achievementFlags.length; i++) {
            result = new StringBuffer().append(result).append(this.achievementFlags[i]).toString();
        }
        return result;
    }

    /**
     * Example: "102" gives an array of length 8 with flags 5, 6, 7 = 1, 0, 2 and reserved 0..4 at
     * 0. Empty text restores the default 25 zeros.
     */
    private void decodeFlags(final String bits) {
        if (bits.length() > 0) {
            this.achievementFlags = new int[5 + bits.length()];
            int j = 0;
            for (int i = 5; i < this.achievementFlags.length; ++i, ++j) {
                this.achievementFlags[i] = Integer.parseInt(new StringBuffer().append("").append(bits.charAt(j)).toString());
            }
        }
        else {
            this.achievementFlags = new int[25];
            for (int i = 0; i < this.achievementFlags.length; ++i) {
                this.achievementFlags[i] = 0;
            }
        }
    }

    /**
     * Restores from a toMap-style map plus a "scr" score, a count list in exportCounts form, and
     * optionally the slots. The steps run in order: mode, progress, score, validated slots, name,
     * flags, counts, and finally re-derived progress.
     */
    public final void fromMap(final Hashtable map, final Vector counts, final boolean restoreSlots) {
        this.mode = ((map.get("gen") != null) ? ((Integer) map.get("gen")).intValue() : -1);
        if (this.mode != 0 && this.mode != 1) {
            this.valid = false;
        }
        // cig, sfg, sc and scr are unboxed directly, so each must be present.
        this.currentIndex = (Integer) map.get("cig");
        this.pendingSteps = (Integer) map.get("sfg");
        this.spriteVariant = (Integer) map.get("sc");
        final int restoredScore = (Integer) map.get("scr");
        if (DCFish.linkEnabled) {
            // Example: lastScore 100 and pendingScore 30. A restored 140 rises by 40 >= 30, so the
            // pending points count as already included and are dropped. A restored 120 rises by
            // only 20, so the 30 move into accumulatedScore.
            if (restoredScore - this.lastScore >= this.pendingScore) {
                this.pendingScore = 0;
            }
            else {
                this.accumulatedScore += this.pendingScore;
                this.pendingScore = 0;
            }
        }
        this.lastScore = restoredScore;
        if (restoreSlots) {
            final int keyOffset = (this.mode == 1) ? 8 : 4;
            final int spriteOffset = (this.mode == 1) ? 7 : 3;
            // a restored slot must hold a node of the matching type with a usable sprite
            int idx = (map.get("ss") != null) ? ((Integer) map.get("ss")).intValue() : -1;
            // A missing key reads as -1 and keeps the current slot. An index that fails the check
            // leaves the slot alone and marks the state invalid.
            if (idx > -1) {
                if (idx < nodeTable.length && nodeTable[idx][keyOffset] == 4 && nodeTable[idx][spriteOffset] > 0 && nodeTable[idx][spriteOffset] < 272) {
                    this.setSlot(4, idx);
                }
                else {
                    this.valid = false;
                }
            }
            idx = ((map.get("ps") != null) ? ((Integer) map.get("ps")).intValue() : -1);
            if (idx > -1) {
                if (idx < nodeTable.length && nodeTable[idx][keyOffset] == 3 && nodeTable[idx][spriteOffset] > 0 && nodeTable[idx][spriteOffset] < 272) {
                    this.setSlot(3, idx);
                }
                else {
                    this.valid = false;
                }
            }
            idx = ((map.get("st") != null) ? ((Integer) map.get("st")).intValue() : -1);
            if (idx > -1) {
                if (idx < nodeTable.length && nodeTable[idx][keyOffset] == 2 && nodeTable[idx][spriteOffset] > 0 && nodeTable[idx][spriteOffset] < 272) {
                    this.setSlot(2, idx);
                }
                else {
                    this.valid = false;
                }
            }
            idx = ((map.get("hr") != null) ? ((Integer) map.get("hr")).intValue() : -1);
            if (idx > -1) {
                // Example: in mode 0, node 8 passes for "hr", since its slot type is 1 and its
                // sprite is 77.
                if (idx < nodeTable.length && nodeTable[idx][keyOffset] == 1 && nodeTable[idx][spriteOffset] > 0 && nodeTable[idx][spriteOffset] < 272) {
                    this.setSlot(1, idx);
                }
                else {
                    this.valid = false;
                }
            }
            idx = ((map.get("ht") != null) ? ((Integer) map.get("ht")).intValue() : -1);
            if (idx > -1) {
                if (idx < nodeTable.length && nodeTable[idx][keyOffset] == 0 && nodeTable[idx][spriteOffset] > 0 && nodeTable[idx][spriteOffset] < 272) {
                    this.setSlot(0, idx);
                }
                else {
                    this.valid = false;
                }
            }
        }
        this.name = (String) map.get("gr");
        this.decodeFlags((String) map.get("ta"));
        // Merges into the existing map; keys absent from the list keep their values.
        if (counts != null) {
            for (int i = 0; i < counts.size(); ++i) {
                final Hashtable entry = (Hashtable) counts.elementAt(i);
                if (entry != null && !entry.isEmpty()) {
                    final Integer key = (Integer) entry.get("tag");
                    final Integer val = (Integer) entry.get("count");
                    this.counts.put(key, val);
                }
            }
        }
        // A restored node without text is moved past first. advanceStep clears cachedSteps, which
        // computeSkipSteps then refills.
        if (this.currentIndex != -1) {
            if (!this.isAvailable(this.currentIndex)) {
                this.advanceStep();
            }
            this.cachedSteps = computeSkipSteps();
        }
    }

    /**
     * Label returned by getLabel; saved, mapped as "gr", and replaced by mergeFrom unless
     * DCFish.groupPending.
     */
    public String name;

    public final String getWorldName() {
        return (this.world != null) ? this.world.packName : null;
    }

    /**
     * -1 when finished or when the pending node's stage is above world.stage.
     */
    public final int getCurrentIfVisible() {
        return (this.currentIndex == -1) ? -1 : ((nodeTable[this.currentIndex][0] > this.world.stage) ? -1 : this.currentIndex);
    }

    public final int getSlotType(final int nodeIndex) {
        final int keyOffset = (this.mode == 0) ? 4 : 8;
        return nodeTable[nodeIndex][keyOffset];
    }

    /**
     * Equips the node of type slotKey whose 0-based position among that type is ordinal; with
     * fewer matches nothing changes. Example: mode 0, slotKey 1, ordinal 1: type-1 rows are 1, 8,
     * 13 and so on, so slot 1 becomes node 8.
     */
    public final void setSlotByCount(final int slotKey, final int ordinal) {
        int count = 0;
        final int keyOffset = (this.mode == 0) ? 4 : 8;
        for (int i = 0; i < nodeTable.length; i++) {
            final int key = nodeTable[i][keyOffset];
            if (key == slotKey && count == ordinal) {
                this.slotIndices[slotKey] = i;
                return;
            }
            if (key == slotKey) {
                ++count;
            }
        }
    }

    /**
     * The last row when finished.
     */
    public final int getPreviousIndex() {
        return (this.currentIndex == -1) ? (nodeTable.length - 1) : (this.currentIndex - 1);
    }

    /**
     * Needed by addPoints and getCurrentIfVisible, which compare its stage with column 0.
     */
    public GameLevel world;

    private static int cachedHeight;

    public String playerName;

    /**
     * Shared by all instances; each row is sized to the node's column count so both text columns
     * fit.
     */
    private static byte[][] nameCache;

    // a node is available when its description text is not empty; results are cached (1 = empty, 2 = present)
    private boolean isAvailable(int nodeIndex) {
        // An index out of range counts as unavailable.
        if (nodeIndex < 0 || nodeIndex >= nodeTable.length) {
            return false;
        }
        if (GameState.nameCache == null) {
            GameState.nameCache = new byte[nodeTable.length][];
        }
        if (GameState.nameCache[nodeIndex] == null) {
            GameState.nameCache[nodeIndex] = new byte[nodeTable[nodeIndex].length];
        }
        final int textOffset = (this.mode == 0) ? 2 : 6;
        if (GameState.nameCache[nodeIndex][textOffset] == 0) {
            GameState.nameCache[nodeIndex][textOffset] = 1;
            if (this.getDescription(nodeIndex).length() > 0) {
                GameState.nameCache[nodeIndex][textOffset] = 2;
            }
        }
        return GameState.nameCache[nodeIndex][textOffset] == 2;
    }

    /**
     * A missing key counts as 0, so the first call stores 1.
     */
    public final void incrementCount(final int key) {
        Integer current = (Integer) this.counts.get(new Integer(key));
        int val = 0;
        if (current != null) {
            val = current;
        }
        ++val;
        this.counts.put(new Integer(key), new Integer(val));
    }

    /**
     * Must run before pickRandomFlag or allFlagsUsed. It resets the used marks and recomputes
     * reserved flags 0..4 against other.
     */
    public final void initFrom(GameState other) {
        this.usedFlags = new boolean[25];
        this.computeFlags(other);
    }

    /**
     * Draws random indices until it hits one that is unlocked and unused, then marks it.
     * allFlagsUsed returning false first guarantees such an index exists.
     */
    public final int pickRandomFlag() {
        if (this.allFlagsUsed()) {
            return -1;
        }
        int flag;
        do {
            flag = (Rng.nextInt() % 25);
        } while (!this.isUnlocked(flag) || this.usedFlags[flag]);
        this.usedFlags[flag] = true;
        return flag;
    }

    /**
     * Each unit is worth 25 points; 3 units call addPoints(75).
     */
    public final void advanceBy(int amount) {
        this.addPoints(amount * 25);
        this.totalShift += amount;
        this.dirty = true;
    }

    /**
     * Also true when no index is unlocked.
     */
    public final boolean allFlagsUsed() {
        for (int i = 0; i < this.usedFlags.length; i++) {
            if (!this.usedFlags[i] && this.isUnlocked(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks a random index whose flag is 0, from 0..24 with includeReserved and from 5..24 without
     * it. Returns -1 when that range holds no zero flag.
     */
    public final int findFreeIndex(boolean includeReserved) {
        boolean hasFree = false;
        int startIdx = includeReserved ? 0 : 5;
        for (int i = startIdx; i < this.achievementFlags.length; i++) {
            if (this.achievementFlags[i] == 0) hasFree = true;
        }
        if (!hasFree) return -1;
        int slot;
        do {
            slot = includeReserved ? (Rng.nextInt() % 25) : (Rng.nextInt() % 20 + 5);
        } while (this.isUnlocked(slot));
        return slot;
    }

    /**
     * Sets each reserved flag to 1 or 2; both are non-zero, so isUnlocked reports all five
     * afterward. Flag 0 is 1 on a coin flip when some count exists and trophyTable has more keys
     * than counts. It is forced to 1 when the key numbers are equal. Flags 1 and 3 are coin flips.
     * Flags 2 and 4 are 1 when this state beats other on total score or total count.
     */
    private void computeFlags(GameState other) {
        this.achievementFlags[0] = ((this.getTotalCount() > 0 && this.counts.size() < DCFish.trophyTable.size() && (Rng.nextInt() & 0x1) == 0x1) ? 1 : 2);
        if (DCFish.trophyTable.size() == this.counts.size()) {
            this.achievementFlags[0] = 1;
        }
        this.achievementFlags[1] = ((Rng.nextInt() & 0x1) == 0x1 ? 1 : 2);
        this.achievementFlags[2] = ((this.getTotalScore() > other.getTotalScore()) ? 1 : 2);
        this.achievementFlags[3] = ((Rng.nextInt() & 0x1) == 0x1 ? 1 : 2);
        this.achievementFlags[4] = ((this.getTotalCount() > other.getTotalCount()) ? 1 : 2);
    }

    /**
     * Sums every count; a null map gives 0.
     */
    public final int getTotalCount() {
        if (this.counts == null) {
            return 0;
        }
        final Enumeration e = this.counts.keys();
        int total = 0;
        while (e.hasMoreElements()) {
            final Integer key = (Integer) e.nextElement();
            final Integer val = (Integer) this.counts.get(key);
            total += val;
        }
        return total;
    }

    public final int getCount(final int key) {
        if (this.counts == null) {
            return 0;
        }
        final Integer val = (Integer) this.counts.get(new Integer(key));
        if (val == null) {
            return 0;
        }
        return val;
    }

    /**
     * Returns the text of a slotKey node other than the equipped one. It starts at a random match
     * position 0..4 and moves to the next match while the candidate is equipped or has no text.
     * Example: ordinal 2 with type-1 rows 1, 8, 13 lands on node 13; if node 13 is equipped, the
     * next type-1 row is tried. When no match from there qualifies, it falls back to the first
     * qualifying node, or to node 0 when none qualifies.
     */
    public final String pickNameFor(final int slotKey) {
        int ordinal = Rng.nextInt() % 5;
        final int keyOffset = (this.mode == 0) ? 4 : 8;
        int fallbackIndex = 0;
        int matchCount = 0;
        for (int i = 0; i < nodeTable.length; i++) {
            final int key = nodeTable[i][keyOffset];
            if (key == slotKey) {
                if (fallbackIndex == 0 && i != this.getSlot(slotKey) && this.isAvailable(i) ) {
                    fallbackIndex = i;
                }
                if (matchCount == ordinal) {
                    if (i != this.getSlot(slotKey) && this.isAvailable(i)) {
                        return this.getDescription(i);
                    }
                    ++ordinal;
                }
                ++matchCount;
            }
        }
        return this.getDescription(fallbackIndex);
    }

    public final String getNameForSlot(final int slotIndex) {
        return this.getDescription(this.getSlot(slotIndex));
    }

    /**
     * With fromOwned, returns the name of a random key of counts, which needs at least one entry.
     * Otherwise it returns the name of a random trophyTable key with no count, or "" when counts
     * has as many keys as trophyTable. A name is the first element of the key's trophyTable
     * Vector.
     */
    public final String pickRandomName(boolean fromOwned) {
        int randomIndex;
        if (fromOwned) {
            randomIndex = Rng.nextInt() % this.counts.size();
            final Enumeration e = this.counts.keys();
            int sample = 0;
            while (e.hasMoreElements() && sample <= randomIndex) {
                final Integer key = (Integer) e.nextElement();
                if (sample == randomIndex) {
                    return (String) ((Vector) DCFish.trophyTable.get(key)).elementAt(0);
                }
                ++sample;
            }
            return "";
        }
        if (DCFish.trophyTable.size() == this.counts.size()) {
            return "";
        }
        randomIndex = Rng.nextInt() % (DCFish.trophyTable.size() - this.counts.size());
        final Enumeration e = DCFish.trophyTable.keys();
        int sample = 0;
        while (e.hasMoreElements() && sample <= randomIndex) {
            final Integer key = (Integer) e.nextElement();
            // A counted key raises both randomIndex and sample, so only uncounted keys move toward
            // the target. Example: target 1 over keys A (counted), B and C gives target 2 and
            // sample 1 after A and sample 2 after B, so C, the second uncounted key, is returned.
            if (this.getCount(key) > 0) {
                ++randomIndex;
                ++sample;
            }
            else {
                if (sample == randomIndex) {
                    return (String) ((Vector) DCFish.trophyTable.get(key)).elementAt(0);
                }
                ++sample;
            }
        }
        return "";
    }

    /**
     * Fills only this state's zero flags from other, then takes other's name unless
     * DCFish.groupPending, then merges progress and counts.
     */
    public final void mergeFrom(GameState other) {
        if (other != null) {
            for (int i = 0; i < this.achievementFlags.length; i++) {
                if (this.achievementFlags[i] == 0) {
                    this.achievementFlags[i] = other.getAchievement(i);
                }
            }
            if (!DCFish.groupPending) {
                this.name = other.name;
            }
            this.mergeCounts(other);
        }
    }

    /**
     * Settles pendingScore the way fromMap does, but judges the rise by other.lastScore. Example:
     * lastScore 100, pending 30 and other.lastScore 140 drop the pending points. Afterward
     * lastScore becomes other's full total.
     */
    public final void transferScore(final GameState other) {
        final int newScore = other.getTotalScore();
        if (other.lastScore - this.lastScore >= this.pendingScore) {
            this.pendingScore = 0;
        }
        else {
            this.accumulatedScore += this.pendingScore;
            this.pendingScore = 0;
        }
        this.lastScore = newScore;
    }

    /**
     * Progress only moves forward. This state takes other's node when other is further along, or
     * becomes finished when other is. Counts keep the larger value per trophyTable key, and keys
     * found only here are left alone.
     */
    public final void mergeCounts(GameState other) {
        if (this.currentIndex != -1 && other.currentIndex != -1 && this.currentIndex < other.currentIndex) {
            this.currentIndex = other.currentIndex;
            this.pendingSteps = other.pendingSteps;
            this.cachedSteps = this.computeSkipSteps();
        }
        else if (this.currentIndex != -1 && other.currentIndex == -1) {
            this.currentIndex = -1;
            this.pendingSteps = 0;
        }
        final Enumeration e = DCFish.trophyTable.keys();
        while (e.hasMoreElements()) {
            final Integer key = (Integer) e.nextElement();
            final Integer val = new Integer(other.getCount(key));
            if (this.counts.containsKey(key)) {
                if (this.getCount(key) < other.getCount(key)) {
                    this.counts.remove(key);
                    this.counts.put(key, val);
                }
            }
            else if (other.getCount(key) > 0 && val > 0) {
                this.counts.put(key, val);
            }
        }
    }

    public static int getNodeCount() {
        return nodeTable.length;
    }

    /**
     * Word index >> 5, bit index & 31; example: index 37 is word 1, bit 5.
     */
    public static boolean isFlagSet(int index) {
        return (GameState.flagBits[index >> 5] & 1 << (index & 0x1F)) != 0x0;
    }

    /**
     * Same layout as isFlagSet; indices 0..63 fit the two words.
     */
    public static void setFlag(int index, boolean val) {
        if (val) {
            GameState.flagBits[index >> 5] |= 1 << (index & 0x1F);
        }
        else {
            GameState.flagBits[index >> 5] &= ~(1 << (index & 0x1F));
        }
    }

    public static void clearFlags() {
        for (int i = 0; i < GameState.flagBits.length; i++) {
            GameState.flagBits[i] = 0;
        }
    }

    /**
     * Flags each of the pendingCount rows directly before the cursor that has text. Unlike
     * getRecentNames, it does not reach further back past textless rows. Example: currentIndex 10
     * and pendingCount 2 check rows 8 and 9. pendingCount is left as it is.
     */
    public final void settleFlags() {
        int remaining = this.pendingCount;
        int cursor = (this.currentIndex != -1) ? this.currentIndex : nodeTable.length;
        while (remaining > 0) {
            if (this.isAvailable(cursor - remaining)) {
                GameState.setFlag(cursor - remaining, true);
            }
            --remaining;
        }
    }

    public final int getDisplayScore() {
        return this.accumulatedScore + this.pendingScore;
    }

    /**
     * Rebuilds the span of costs that pendingSteps covers. Only when pendingSteps exceeds the
     * current node's own cost, it walks back from currentIndex adding each row's cost. It stops
     * once the sum reaches pendingSteps or before row 0. Example: at node 7 with pendingSteps 630,
     * it adds 315 and 315 and returns 630. Otherwise it returns 0, so getPendingSteps computes the
     * sum itself.
     */
    private int computeSkipSteps() {
        int skip = 0;
        if (this.currentIndex != -1) {
            int i = this.currentIndex;
            if (this.pendingSteps > nodeTable[this.currentIndex][1]) {
                while (this.pendingSteps > skip && i > 0) {
                    skip += nodeTable[i][1];
                    --i;
                }
            }
        }
        return skip;
    }

    static {
        GameState.cachedHeight = 0;
        partSpriteIds = new int[][][] { { { 63, 65 }, { 155, 157 } }, { { 59, 61 }, { 151, 153 } }, { { 55, 57 }, { 147, 149 } } };
        itemIds = new int[] { 422, 423, 420, 421, 424 };
        nodeTable = new int[][] { { 1, 0, 465, 0, 0, 1, 465, 0, 0, 2 }, { 1, 0, 445, 71, 1, 3, 486, 163, 1, 3 }, { 1, 0, 425, 97, 2, 3, 466, 189, 2, 1 }, { 1, 0, 435, 81, 3, 1, 476, 173, 3, 3 }, { 1, 0, 450, 117, 4, 3, 491, 209, 4, 1 }, { 1, 0, 455, 127, 0, 1, 455, 219, 0, 1 }, { 1, 315, 427, 101, 2, 1, 468, 193, 2, 1 }, { 1, 315, 434, 79, 3, 2, 475, 171, 3, 1 }, { 1, 400, 448, 77, 1, 1, 489, 169, 1, 3 }, { 1, 400, 449, 115, 4, 2, 490, 207, 4, 1 }, { 1, 400, 458, 133, 0, 1, 458, 225, 0, 1 }, { 1, 400, 430, 107, 2, 3, 471, 199, 2, 3 }, { 1, 400, 438, 87, 3, 1, 479, 179, 3, 1 }, { 2, 530, 446, 73, 1, 2, 487, 161, 1, 2 }, { 2, 530, 452, 121, 4, 1, 493, 213, 4, 3 }, { 2, 673, 440, 91, 3, 2, 481, 183, 3, 3 }, { 2, 673, 460, 137, 0, 2, 460, 229, 0, 2 }, { 2, 673, 429, 105, 2, 3, 470, 197, 2, 2 }, { 2, 673, 464, 145, 0, 2, 464, 237, 0, 2 }, { 2, 673, 436, 83, 3, 3, 477, 175, 3, 2 }, { 3, 660, 456, 129, 0, 3, 456, 221, 0, 3 }, { 3, 660, 447, 75, 1, 1, 488, 159, 1, 1 }, { 3, 842, 433, 113, 2, 2, 474, 205, 2, 1 }, { 3, 842, 441, 93, 3, 2, 482, 185, 3, 2 }, { 3, 842, 462, 141, 0, 3, 462, 233, 0, 3 }, { 3, 842, 428, 103, 2, 2, 469, 195, 2, 2 }, { 3, 842, 451, 119, 4, 3, 492, 211, 4, 3 }, { 4, 1320, 444, 69, 1, 2, 485, 165, 1, 2 }, { 4, 1320, 457, 131, 0, 2, 457, 223, 0, 2 }, { 4, 1685, 431, 109, 2, 2, 472, 201, 2, 3 }, { 4, 1685, 453, 123, 4, 2, 494, 215, 4, 2 }, { 4, 1685, 437, 85, 3, 1, 478, 177, 3, 1 }, { 4, 1685, 443, 67, 1, 3, 484, 167, 1, 1 }, { 4, 1685, 459, 135, 0, 2, 459, 227, 0, 2 }, { 5, 2640, 426, 99, 2, 1, 467, 191, 2, 3 }, { 5, 2640, 454, 125, 4, 1, 495, 217, 4, 2 }, { 5, 3370, 439, 89, 3, 3, 480, 181, 3, 3 }, { 5, 3370, 461, 139, 0, 1, 461, 231, 0, 1 }, { 5, 3370, 442, 95, 3, 3, 483, 187, 3, 2 }, { 5, 3370, 432, 111, 2, 1, 473, 203, 2, 2 }, { 5, 3370, 463, 143, 0, 3, 463, 235, 0, 3 } };
        flagWordCount = (GameState.nodeTable.length >> 5) + 1;
        GameState.flagBits = new int[flagWordCount];
        achievementTextIds = new int[] { 746, 747, 748, 749, 750, 706, 708, 710, 712, 714, 716, 718, 720, 722, 724, 726, 728, 730, 732, 734, 736, 738, 740, 742, 744 };
    }
}
