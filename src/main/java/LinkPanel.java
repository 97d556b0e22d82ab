/*
 * A static panel that shows up to three link entries and two extra pages, each a Form with a
 * label, an optional icon and soft keys. initStage must run stages 0, 1, 2, 3 and 6 in that order,
 * so that arrows, icons and the top offset exist before items are built and the menu height is
 * measured after all items exist. The 4 and 6 keys cycle through slots 0 to 3, and fire opens the
 * selected link through the platform. An entry with an empty link switches to slot 4 until back is
 * pressed. update returns 2 when back leaves the panel and 0 otherwise, and link targets come from
 * a "!.!"-separated property string.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkPanel
{
    /**
     * Indexed by item type taken from itemTypes; -1 means no icon.
     */
    private static final int[] iconIds = new int[]
    {
        -1,
        -1,
        131157,
        131160,
        -1,
        131162,
        -1,
        -1,
        -1,
    };
    /**
     * Label string ids, indexed the same way as iconIds.
     */
    private static final int[] labelIds = new int[]
    {
        -1,
        752,
        753,
        751,
        759,
        760,
        -1,
        -1,
        -1,
    };
    /**
     * Slots 0-2 are link entries and slots 3 and 4 are the pages built in stage 6; navigation
     * skips null slots.
     */
    private static Form items[];
    private static Item leftArrow;
    private static Item rightArrow;
    private static int menuTop;
    private static int menuHeight;
    private static Image itemIcons[];
    /**
     * The current slot; 4 is the page shown for an empty link.
     */
    private static int selected;
    private static boolean backPressed;
    private static boolean linkPressed;
    /**
     * The slot to return to when back is pressed on slot 4.
     */
    private static int savedIndex;
    /**
     * The number of link entries created; the arrows are animated and drawn only when this is
     * nonzero.
     */
    private static int activeCount;
    /**
     * Maps slots 0-2 to type indices: slot 0 gets type 3 (label 751, icon 131160), slot 1 gets
     * type 2 (753, 131157) and slot 2 gets type 5 (760, 131162).
     */
    private static int[] itemTypes;
    private static String lastUrl;

    public static void initStage (int stage)
    {
        switch (stage)
        {
        case 0:
            items = new Form[5];
            activeCount = 0;
            // A provisional value that stage 2 replaces.
            menuTop = (Resources.getScreenHeight () - GameMenu.panelHeight) / 2;
            itemIcons = new Image[4];
            break;

        case 1:
            leftArrow = new Item (Item.load (131153), false);
            rightArrow = new Item (Item.load (131155), false);
            break;

        case 2:
            itemTypes = new int[3];
            itemTypes[0] = 3;
            itemIcons[0] = Resources.getImage (65654);
            itemTypes[1] = 2;
            itemIcons[1] = Resources.getImage (65655);
            itemTypes[2] = 5;
            itemIcons[2] = Resources.getImage (65657);
            itemIcons[3] = Resources.getImage (65663);
            menuTop = 0;
            // menuTop becomes the tallest icon's height plus 10, since icons are drawn at y=4. If
            // no icon loaded, a value based on the screen height is used instead.
            for (int j = 0; j < itemIcons.length; j++)
            {
                if (itemIcons[j] != null)
                {
                    if (menuTop < itemIcons[j].getHeight ())
                    {
                        menuTop = itemIcons[j].getHeight ();
                    }
                }
            }
            if (menuTop == 0)
            {
                menuTop = (Resources.getScreenHeight () - GameMenu.panelHeight / 2) + 10;
            }
            else
            {
                menuTop += 10;
            }
            break;

        case 3:
            // getLinkAt returns "none" only when the property is missing, so either all three
            // entries are created or none are. Entries with empty links still get items and lead
            // to slot 4.
            for (int j = 0; j < 3; j++)
            {
                if (!getLinkAt (j).equals ("none"))
                {
                    activeCount++;
                    items[j] = createItem
                        (labelIds[itemTypes[j]],
                         iconIds[itemTypes[j]],
                         20,
                         5);
                }
            }
            break;

        case 6:
            // Slot 4 gets no left soft key (0), so from there only the back command 5 is offered.
            items[3] = createItem (754, -1, 20, 5);
            items[4] = createItem (755, -1, 0, 5);
            menuHeight = 0;
            // menuHeight is the tallest item, which paint uses to keep the box above the soft
            // keys.
            for (int j = 0; j < items.length; j++)
            {
                if (items[j] != null)
                {
                    if (menuHeight < items[j].height)
                    {
                        menuHeight = items[j].height;
                    }
                }
            }
            break;
        }
    }

    public static void start ()
    {
        // A fresh entry selects the first non-null slot, which is slot 3 when there are no link
        // entries. Return state 12 keeps the previous selection and sets the main menu's next menu
        // to 70 if its saved menu was 70, otherwise 74.
        if (DCFish.returnState != 12)
        {
            selected = 0;
            for (; items[selected] == null; selected++)
            {
            }
        }
        else
        {
            DCFish.returnState = -1;
            if (DCFish.mainMenuScreen.savedMenu == 70)
            {
                DCFish.mainMenuScreen.nextMenu = 70;
            }
            else
            {
                DCFish.mainMenuScreen.nextMenu = 74;
            }
        }
        items[selected].activate ();
    }

    public static int update (int dt)
    {
        // A selection of -1 is reset to slot 0.
        if (selected == -1)
        {
            selected = 0;
            items[selected].activate ();
        }
        if (activeCount > 0)
        {
            leftArrow.animate (dt);
            rightArrow.animate (dt);
        }
        items[selected].update (dt);
        // Back is checked before fire, so it wins when both happen in the same frame.
        if (backPressed == true)
        {
            backPressed = false;
            return 2;
        }
        if (linkPressed == true)
        {
            linkPressed = false;
            // For an empty link the slot is saved and slot 4 is shown. Input is reset first so the
            // fire press does not carry over.
            if (getLinkAt (selected).equals ("nolink"))
            {
                savedIndex = selected;
                selected = 4;
                Resources.resetInput ();
                items[selected].activate ();
            }
            else
            {
                openLink (getLinkAt (selected));
            }
        }
        return 0;
    }

    public static void paint (Graphics g)
    {
        int x, y, w, h;
        x = (Resources.getScreenWidth () - items[selected].width) / 2;
        y = menuTop + 10;
        // If the box at menuTop+10 with menuHeight would reach into the soft key bar, it is lifted
        // to sit panelHeight+2 above that bar.
        if (y + menuHeight > Resources.getScreenHeight () - Resources.getSoftKeyHeight ())
        {
            y = Resources.getScreenHeight () - Resources.getSoftKeyHeight () - GameMenu.panelHeight - 2;
        }
        w = items[selected].width;
        h = items[selected].height;
        g.setColor (0xB2B74E);
        g.fillRect (x, y, w, h);
        Rng.drawFrame (g, x, y, w, h, 0);
        items[selected].paint (g, x, y);
        // Slot 4 shows the icon of the slot it was opened from.
        if (selected < 4)
        {
            x = (Resources.getScreenWidth () - itemIcons[selected].getWidth ()) / 2;
            g.drawImage (itemIcons[selected], x, 4, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            x = (Resources.getScreenWidth () - itemIcons[savedIndex].getWidth ()) / 2;
            g.drawImage (itemIcons[savedIndex], x, 4, Graphics.LEFT | Graphics.TOP);
        }
        if (selected != 4 && activeCount > 0)
        {
            // Shift binds looser than subtraction, so this halves the width difference. The arrows
            // sit on the box's left and right edges at its vertical middle.
            x = Resources.getScreenWidth () - items[selected].width >> 1;
            y = y + (items[selected].height >> 1);
            leftArrow.draw (g, x, y);
            rightArrow.draw (g, x + items[selected].width, y);
        }
    }

    public static void onKey (int keyCode, int type)
    {
        int gameKey;
        // Type 0 is a key press read as a game key. Type 3 carries soft key commands 20 (fire) and
        // 5 (back), matching createItem's soft keys. Type 1 goes straight to the item.
        if (type == 0)
        {
            gameKey = Resources.getKeyNumber (keyCode);
            if (selected != 4)
            {
                if (gameKey == Canvas.KEY_NUM6)
                {
                    // Cycles forward through slots 0-3 with wrap-around, skipping nulls; slot 4 is
                    // never reached this way. Stage 6 always fills slot 3, so the loop ends.
                    do
                    {
                        if (++selected > 3)
                        {
                            selected = 0;
                        }
                    }
                    while (items[selected] == null);
                    items[selected].activate ();
                }
                else if (gameKey == Canvas.KEY_NUM4)
                {
                    do
                    {
                        if (--selected < 0)
                        {
                            selected = 3;
                        }
                    }
                    while (items[selected] == null);
                    items[selected].activate ();
                }
            }
            if (gameKey == Canvas.KEY_NUM8 || gameKey == Canvas.KEY_NUM2)
            {
                items[selected].handleKey (keyCode, type);
            }
            if (gameKey == Canvas.KEY_NUM5)
            {
                if (selected != 4)
                {
                    linkPressed = true;
                }
            }
        }
        else if (type == 3 && keyCode == 20)
        {
            linkPressed = true;
        }
        else if (type == 3 && keyCode == 5)
        {
            // Back from slot 4 returns to the saved entry instead of leaving the panel.
            if (selected == 4)
            {
                selected = savedIndex;
                items[selected].activate ();
            }
            else
            {
                backPressed = true;
            }
        }
        else if (type == 1)
        {
            items[selected].handleKey (keyCode, type);
        }
    }

    // Returns the buttonIndex-th entry of the "!.!"-separated link list,
    // "nolink" if that entry is empty and "none" if there is no list
    private static String getLinkAt (int buttonIndex)
    {
        // For "a!.!!.!c", index 0 gives "a", index 1 gives "nolink", index 2 gives "c" and index 3
        // gives "nolink".
        String link = "";
        String linkList = Resources.getProperty (5);
        if (Resources.getProperty (5) != null)
        {
            int count = 0;
            char[] linkListChars = linkList.toCharArray ();
            for (int i = 0; i < linkListChars.length; i++)
            {
                char character;
                String charStr;
                boolean passed;
                String[] delimiter = new String[] {"!.!"};
                passed = true;
                character = linkListChars[i];
                charStr = "" + character;
                String delimiterStr = "" + delimiter[0].charAt (0);
                // On the delimiter's first character, the next characters are compared with the
                // whole delimiter. On a match, count moves to the next entry, i skips the rest of
                // the delimiter, and passed stays false so the character is not appended.
                if (charStr.equals (delimiterStr) == true)
                {
                    String matchStr = charStr;
                    for (int j = 1; j < delimiter[0].length () && i + j < linkList.length (); j++)
                    {
                        matchStr += "" + linkList.charAt (i + j);
                    }
                    delimiterStr = "";
                    for (int j = 0; j < delimiter[0].length (); j++)
                    {
                        delimiterStr += "" + delimiter[0].charAt (j);
                    }
                    if (matchStr.equals (delimiterStr) == true)
                    {
                        count++;
                        i += delimiter[0].length () - 1;
                        passed = false;
                    }
                }
                // Collects only the characters between the buttonIndex-th delimiter and the next
                // one.
                if (count == buttonIndex && passed == true)
                {
                    link += charStr;
                }
            }
            if (link.equals (""))
            {
                link = "nolink";
            }
        }
        else
        {
            link = "none";
        }
        if (!link.equals ("none"))
        {
            if (link.equals ("nolink"))
            {
            }
            else
            {
            }
        }
        return link;
    }

    /**
     * Puts the optional icon at (0,1) and the label at (1,1). Width is panelWidth, narrowed so
     * both arrows fit beside the form. Height is the space below menuTop minus the soft keys and
     * MENU_TOP_POS, but at least a third of the screen: with height 320, menuTop 60 and soft keys
     * 20 this is 220. A command of 0 adds no soft key.
     */
    private static Form createItem (int labelId, int iconId, int leftCmd, int rightCmd)
    {
        Form form;
        (form = new Form ()).init (1, 2, 1);
        if (iconId != -1)
        {
            form.setItem (0, 1, null, new Item (Item.load (iconId), false), 0);
        }
        int maxItemWidth = GameMenu.panelWidth;
        if (leftArrow != null)
        {
            if (Resources.getScreenWidth () - leftArrow.getWidth () * 2 < GameMenu.panelWidth)
            {
                maxItemWidth = Resources.getScreenWidth () - leftArrow.getWidth () * 2;
            }
        }
        form.setText (1, 1, Resources.getString (labelId), null, 0);
        if (Resources.getScreenHeight () - menuTop - Resources.getSoftKeyHeight () - MENU_TOP_POS > Resources.getScreenHeight () / 3)
        {
            form.setSize (maxItemWidth, Resources.getScreenHeight () - menuTop - Resources.getSoftKeyHeight () - MENU_TOP_POS);
        }
        else
        {
            form.setSize (maxItemWidth, Resources.getScreenHeight () / 3);
        }
        form.setFont (GameMenu.smallFont);
        if (rightCmd != 0)
        {
            form.setSoftKey (rightCmd, 1);
        }
        if (leftCmd != 0)
        {
            form.setSoftKey (leftCmd, 0);
        }
        return form;
    }

    private static void openLink (String url)
    {
        // Appends the carrier and language query parameters and keeps the result in lastUrl. When
        // platformRequest returns true the application is destroyed. Any exception is ignored and
        // the panel stays as it is.
        lastUrl = url;
        lastUrl += "&aid=" + "APP_ID" +
                "&car=" + Resources.getProperty (2) + "&lng=" + String.valueOf (Resources.getLanguage ());
        try
        {
            if (GameMidlet.getInstance ().platformRequest (lastUrl) == true)
            {
                GameMidlet.getInstance ().destroyApp (false);
            }
        }
        catch (Exception e)
        {
        }
    }

    private static final int MENU_TOP_POS = 20;
}
