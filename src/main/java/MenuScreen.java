/*
 * An abstract base for a screen whose states are integer modes, split into a main group (below
 * mainCount) and a sub group (the next subCount). setMode and a stack of up to ten modes move
 * between them, with onEnterMode called on each entry. Input, updates in fixed steps of 20 and
 * painting reach the subclass only while active; updates and painting also need activeLayer to
 * equal the group's layer, 2 or 4. Static helpers read int and byte tables from resources
 * described by a shared dataTable, and staged loaders split menu and game loading into numbered
 * steps. It also hands out threshold rewards, three one-time flags and indexed sounds.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class MenuScreen
    extends Rng
{
    /**
     * A reused drawing surface that paintCurrent retargets on every paint.
     */
    private GraphicsSurface view;
    public final int mainCount;
    public final int subCount;
    public final int imageCount;
    /**
     * elapsedTime adds up the real dt passed in; steppedTime is the time already run in 20-unit
     * steps.
     */
    private int elapsedTime;
    private int steppedTime;
    public boolean initialized;
    public int mode;
    private int previousMode;
    public Form[] items;
    public boolean backward;
    public int modeTime;
    public boolean active;
    /**
     * Rows of [resource id, packed size], loaded once by init from a fixed 20x2 table.
     */
    private static int[][] dataTable;
    public static int lastWidth;
    public static int lastHeight;
    public static int[] soundIds;
    /**
     * Holds at most ten entries; pushing deeper overflows the array.
     */
    private int[] modeStack;
    private int stackDepth;
    /**
     * Parallel arrays, used in order: reaching thresholds[i] yields thresholdValues[i].
     */
    public final int[] thresholds;
    public final int[] thresholdValues;
    public int thresholdIndex;
    public int flagBits;
    /**
     * Set when countGameSteps schedules reloading graphics; cleared on every mode entry.
     */
    private boolean reloadGraphics;
    public boolean paused = false;

    /**
     * Called on every resume, before the superclass resume.
     */
    private static void registerMenuCommand ()
    {
        Resources.registerMenuItem (27, 20, Resources.getImage (65536), 0);
    }

    public MenuScreen (int mainCount, int subCount, int imageCount, int[] thresholds, int[] thresholdValues)
    {
        modeStack = new int[10];
        this.mainCount = mainCount;
        this.subCount = subCount;
        this.imageCount = imageCount;
        this.thresholds = thresholds;
        this.thresholdValues = thresholdValues;
        active = false;
    }

    /**
     * Runs only once. It must come before mode changes, because enterMode bounds mode by
     * items.length and loadIntMatrix reads dataTable.
     */
    public final void init ()
    {
        if (!initialized)
        {
            initialized = true;
            GraphicsSurface.initResources (imageCount);
            items = new Form[mainCount + subCount];
            previousMode = -1;
            mode = 0;
            view = new GraphicsSurface (null, 0, 0);
            dataTable = readIntMatrix (393226, 20, 2);
        }
    }

    public final void resume ()
    {
        registerMenuCommand ();
        super.resume ();
        // Resuming with mode -1 treats the screen as finished: mode is reset to 0 and the screen
        // exits.
        if (mode == -1)
        {
            mode = 0;
            exitScreen ();
        }
        else
        {
            enterMode ();
        }
    }

    public final void restart ()
    {
        super.restart ();
        enterMode ();
    }

    public final void setMode (int modeIndex)
    {
        // The screen stays inactive until a mode is entered. Mode -1 exits the screen. A change
        // between groups calls switchGroup instead of enterMode, while a change within a group
        // enters the mode directly.
        active = false;
        previousMode = mode;
        mode = modeIndex;
        if (mode == -1)
        {
            exitScreen ();
            if (previousMode < mainCount)
            {
                return;
            }
        }
        else if (previousMode >= mainCount && mode < mainCount)
        {
            switchGroup ();
            return;
        }
        else if (previousMode >= 0 && previousMode < mainCount && mode >= mainCount)
        {
            switchGroup ();
            return;
        }
        else
        {
            enterMode ();
        }
    }

    private synchronized void enterMode ()
    {
        reloadGraphics = false;
        // A mode outside the items range leaves the screen inactive.
        if (mode >= 0 && mode < items.length)
        {
            Resources.resetInput ();
            active = true;
            modeTime = 0;
            // backward is passed on and then cleared, so only the entry right after popMode sees
            // true.
            boolean wasBackward = backward;
            backward = false;
            onEnterMode (mode, wasBackward);
        }
    }

    public abstract void onEnterMode (int mode, boolean backward);

    public final void pushMode (int modeIndex)
    {
        modeStack[stackDepth++] = mode;
        setMode (modeIndex);
    }

    public final void popMode ()
    {
        backward = true;
        setMode (modeStack[--stackDepth]);
    }

    public final void popTo (int targetMode)
    {
        removeFromStack (targetMode);
        popMode ();
    }

    /**
     * The mode must be on the stack, or the depth goes below zero. Example: for stack [0,3,5] at
     * depth 3 and target 3, the depth ends at 2 with 3 on top; popTo(3) then pops it and enters
     * mode 3 at depth 1.
     */
    public final void removeFromStack (int mode)
    {
        while (modeStack[--stackDepth] != mode)
        {
        }
        stackDepth++;
    }

    public final boolean inStack (int mode)
    {
        for (int i = 0; i < stackDepth; i++)
        {
            if (modeStack[i] == mode)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Both entry points share routeInput.
     */
    public final synchronized void dispatchKey (int type, int key)
    {
        routeInput (type, key);
    }

    public final void dispatchKeyEvent (int type, int key)
    {
        routeInput (type, key);
    }

    private synchronized void routeInput (int type, int key)
    {
        // Input that arrives while inactive, between setMode and enterMode, is dropped.
        if (active)
        {
            onItemInput (mode, type, key);
        }
    }

    public final int updateMainGroup (int dt)
    {
        return advanceTime (dt, 2);
    }

    public final int updateSubGroup (int dt)
    {
        return advanceTime (dt, 4);
    }

    // Advances in steps of 20, at most a few steps per call
    private final int advanceTime (int dt, int layer)
    {
        // Up to six steps run. On the seventh loop the counter is below zero, so steppedTime jumps
        // to elapsedTime and the rest of the backlog is dropped.
        int iterations = 5;
        elapsedTime += dt;
        // The loop also stops if the layer changes or the screen is deactivated during a step.
        while (steppedTime < elapsedTime && activeLayer == layer && active)
        {
            if (iterations-- < 0)
            {
                steppedTime = elapsedTime;
                break;
            }
            steppedTime += 20;
            modeTime += 20;
            onItemUpdate (mode, 20);
            // Returns 1 as soon as an update sets the mode to -1, skipping the remaining steps.
            if (mode < mainCount && mode == -1)
            {
                return 1;
            }
        }
        return 0;
    }

    public final synchronized void paintMainGroup (Graphics g)
    {
        if (activeLayer == 2 && mode >= 0 && mode < mainCount && active)
        {
            if (mode == -1)
            {
                return;
            }
            paintCurrent (g);
        }
    }

    public final synchronized void paintSubGroup (Graphics g)
    {
        if (activeLayer == 4 && mode >= mainCount && mode < mainCount + subCount && active)
        {
            paintCurrent (g);
        }
    }

    private final void updateSize ()
    {
        // The sizes are static, so all instances share them; onSizeChanged is called only when the
        // screen size differs.
        if (Resources.getScreenWidth () != lastWidth || Resources.getScreenHeight () != lastHeight)
        {
            lastWidth = Resources.getScreenWidth ();
            lastHeight = Resources.getScreenHeight ();
            onSizeChanged ();
        }
    }

    public final void onResize ()
    {
        updateSize ();
    }

    private final void paintCurrent (Graphics g)
    {
        updateSize ();
        view.setTarget (g, lastWidth, lastHeight);
        paintItem (mode, view);
    }

    public abstract void onSizeChanged ();

    public abstract void onItemInput (int mode, int type, int key);

    public abstract void onItemUpdate (int mode, int dt);

    public abstract void paintItem (int mode, GraphicsSurface view);

    public final void reset ()
    {
        mode = 0;
        stackDepth = 0;
    }

    /**
     * Writes 15 ints (60 bytes): five counters, then all ten stack slots. loadState reads them
     * back in the same order, so the two methods must change together.
     */
    public final void saveState (DataOutputStream out)
        throws IOException
    {
        out.writeInt (elapsedTime);
        out.writeInt (mode);
        out.writeInt (stackDepth);
        out.writeInt (previousMode);
        out.writeInt (steppedTime);
        for (int i = 0; i < 10; i++)
        {
            out.writeInt (modeStack[i]);
        }
    }

    public final void loadState (DataInputStream in)
        throws IOException
    {
        elapsedTime = in.readInt ();
        mode = in.readInt ();
        stackDepth = in.readInt ();
        previousMode = in.readInt ();
        steppedTime = in.readInt ();
        for (int i = 0; i < 10; i++)
        {
            modeStack[i] = in.readInt ();
        }
    }

    /**
     * Number key 4 maps to -1, 6 maps to +1, and any other key to 0.
     */
    public static int horizontalDirection (int keyCode)
    {
        switch (keyCode)
        {
        case Canvas.KEY_NUM4:
            return -1;
        case Canvas.KEY_NUM6:
            return 1;
        }
        return 0;
    }

    public static int verticalDirection (int keyCode)
    {
        switch (keyCode)
        {
        case Canvas.KEY_NUM2:
            return -1;
        case Canvas.KEY_NUM8:
            return 1;
        }
        return 0;
    }

    // Table entries: resource id, then rows in the low 14 bits and columns in the next 14;
    // a type tag in the top bits means the sizes are read from the stream instead
    public static final int[][] loadIntMatrix (int index)
    {
        // For example, packed = (3 << 14) | 2 gives rows 2 and cols 3.
        int rows = dataTable[index][1] & 0x3FFF;
        int cols = dataTable[index][1] >> 14 & 0x3FFF;
        if ((dataTable[index][1] & 0xF0000000) == 0x40000000)
        {
            rows = -1;
        }
        return readIntMatrix (dataTable[index][0], rows, cols);
    }

    public static final int[] loadIntArray (int index)
    {
        return readIntArray (dataTable[index][0], dataTable[index][1] & 0x3FFF);
    }

    public static final byte[][] loadByteMatrix (int index)
    {
        int rows = dataTable[index][1] & 0x3FFF;
        int cols = dataTable[index][1] >> 14 & 0x3FFF;
        if ((dataTable[index][1] & 0xF0000000) == 0x50000000)
        {
            rows = -1;
        }
        return readByteMatrix (dataTable[index][0], rows, cols);
    }

    public static final byte[] loadByteArray (int index)
    {
        return readByteArray (dataTable[index][0], dataTable[index][1] & 0x3FFF);
    }

    public static final String[] loadStringArray (int index)
    {
        // Returns null when the code array could not be read.
        int[] codes = loadIntArray (index);
        if (codes != null)
        {
            String[] strings = new String[codes.length];
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = Resources.getString (codes[i]);
            }
            return strings;
        }
        return null;
    }

    public static final int[][] readIntMatrix (int resourceId, int rows, int cols)
    {
        int[][] matrix;
        try
        {
            boolean sizesInStream = true;
            DataInputStream dis = Resources.openStream (resourceId);
            // If either size is negative, the stream supplies a row count byte and then each row's
            // column count byte before that row's values.
            if (rows >= 0 && cols >= 0)
            {
                sizesInStream = false;
            }
            if (sizesInStream)
            {
                rows = dis.readByte ();
            }
            matrix = new int[rows][];
            for (int j = 0; j < matrix.length; j++)
            {
                if (sizesInStream)
                {
                    cols = dis.readByte ();
                }
                matrix[j] = new int[cols];
                for (int k = 0; k < matrix[j].length; k++)
                {
                    matrix[j][k] = dis.readInt ();
                }
            }
        }
        catch (IOException ioe)
        {
            // A read failure returns null instead of a matrix.
            return null;
        }
        return matrix;
    }

    public static final int[] readIntArray (int resourceId, int length)
    {
        int[] values;
        try
        {
            DataInputStream dis = Resources.openStream (resourceId);
            values = new int[length];
            for (int j = 0; j < length; j++)
            {
                values[j] = dis.readInt ();
            }
        }
        catch (IOException ioe)
        {
            return null;
        }
        return values;
    }

    public static final byte[][] readByteMatrix (int resourceId, int rows, int cols)
    {
        byte[][] data;
        try
        {
            boolean sizesInStream = true;
            DataInputStream dis = Resources.openStream (resourceId);
            if (rows >= 0 && cols >= 0)
            {
                sizesInStream = false;
            }
            if (sizesInStream)
            {
                rows = dis.readByte ();
            }
            data = new byte[rows][];
            for (int j = 0; j < data.length; j++)
            {
                if (sizesInStream)
                {
                    cols = dis.readByte ();
                }
                data[j] = new byte[cols];
                for (int k = 0; k < data[j].length; k++)
                {
                    data[j][k] = dis.readByte ();
                }
            }
        }
        catch (IOException ioe)
        {
            return null;
        }
        return data;
    }

    public static final byte[] readByteArray (int resourceId, int length)
    {
        byte[] data;
        try
        {
            DataInputStream dis = Resources.openStream (resourceId);
            data = new byte[length];
            dis.readFully (data);
        }
        catch (IOException ioe)
        {
            return null;
        }
        return data;
    }

    public final int countMenuSteps ()
    {
        // One init step, 22 menu images, then the subclass's entries.
        return 23 + countEntries (true);
    }

    public final void loadMenuStep (int index)
    {
        // Step 0 initialises, forces a size update by setting lastWidth to -1, and loads the 101
        // image ids once. Steps 1-22 load images 0-21, and any later step n loads entry n-23; step
        // 25 loads entry 2.
        if (index == 0)
        {
            init ();
            lastWidth = -1;
            updateSize ();
            if (GraphicsSurface.imageIds == null)
            {
                GraphicsSurface.imageIds = readIntArray (393227, 101);
            }
        }
        else
        {
            if (--index < 22)
            {
                GraphicsSurface.loadImage (index);
            }
            else
            {
                loadEntry (true, index - 22);
            }
        }
    }

    public final int countGameSteps ()
    {
        // Image 22 being present shows game graphics are loaded. Otherwise 272 sprites and 79
        // images (22-100) are scheduled before the entries.
        if (GraphicsSurface.images[22] != null && reloadGraphics == false)
        {
            return countEntries (false);
        }
        else
        {
            reloadGraphics = true;
            return (272 + 79) + countEntries (false);
        }
    }

    public final void loadGameStep (int index)
    {
        if (reloadGraphics)
        {
            // For example, index 300 loads image 50 and index 351 loads entry 0.
            if (index < 272)
            {
                GraphicsSurface.loadSprite (index);
                return;
            }
            if ((index -= 272) < 79)
            {
                GraphicsSurface.loadImage (index + 22);
                return;
            }
            index -= 79;
        }
        loadEntry (false, index);
    }

    public abstract int countEntries (boolean forMenus);

    public abstract void loadEntry (boolean forMenus, int index);

    /**
     * Does nothing here; subclasses may override it.
     */
    public void setPanelRow (int row)
    {
    }

    /**
     * Drops game images 22-100 and all sprites, so the next countGameSteps schedules reloading
     * them; menu images 0-21 are kept.
     */
    public final void clearCache ()
    {
        if (GraphicsSurface.images != null)
        {
            for (int i = 22; i < 101; i++)
            {
                GraphicsSurface.images[i] = null;
            }
        }
        if (GraphicsSurface.sprites != null)
        {
            for (int i = 0; i < GraphicsSurface.sprites.length; i++)
            {
                GraphicsSurface.sprites[i] = null;
            }
            GraphicsSurface.sprites = null;
        }
    }

    public final int takeNextValue (int current)
    {
        if (thresholds != null)
        {
            // At most one value per call, which advances the index and saves the profile. With
            // thresholds {100,250} and values {7,9}, 120 gives 7, then 200 gives -1, then 260
            // gives 9.
            if (thresholdIndex < thresholds.length && current >= thresholds[thresholdIndex])
            {
                int result = thresholdValues[thresholdIndex++];
                saveProfile ();
                return result;
            }
            return -1;
        }
        return -1;
    }

    public final int claimFlag ()
    {
        // Claims the lowest of three bits that is clear and allowed by canClaim. For flagBits 1
        // with canClaim(1) true, flagBits becomes 3 and 1 is returned; -1 means none was claimed.
        for (int i = 0; i <= 2; i++)
        {
            int bit = 1 << i;
            if ((flagBits & bit) == 0 && canClaim (i))
            {
                flagBits |= bit;
                saveProfile ();
                return i;
            }
        }
        return -1;
    }

    public abstract boolean canClaim (int index);

    public abstract void saveProfile ();

    public static final void playSound (int index)
    {
        // soundIds must be set before this is called; an id of -1 plays nothing.
        if (index >= 0 && index < soundIds.length && soundIds[index] != -1)
        {
            Resources.playSound (soundIds[index], 1);
        }
    }
}
