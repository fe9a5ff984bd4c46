/*
 * Runs a small fixed-screen game as a MIDlet, and all of its state lives in static arrays and
 * fields. startApp builds the canvas, a root UI slot and a queue of loading commands. The canvas
 * then calls updateScreen and paintScreen each frame: screen state 1 runs one queued command per
 * frame behind a progress screen, and state 2 drives two layers of UI slots. Layer 0 is the game
 * view, whose slot updates the level each frame by running bytecode scripts and moving world
 * objects; layer 1 holds menus and message dialogs. Assets are loaded lazily by resource index,
 * and settings and quest progress persist in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static; the single instance exists for the MIDlet lifecycle and for Display
 * lookups by exitGame and vibrate.
 */
public final class GameMidlet extends MIDlet
{
    /**
     * Set by the constructor; exitGame and vibrate depend on it, so neither can run before the
     * platform has created the MIDlet.
     */
    public static GameMidlet instance;
    public static GameCanvas screen;
    /**
     * 1 shows the loading screen and drains the command queue, 2 drives the menu and game slots;
     * any other value makes updateScreen and paintState do nothing.
     */
    private static int screenState;
    /**
     * Three blocks of 11 entries per image slot: [n] holds the header int read from the asset (0
     * means not loaded), [11+n] the width and [22+n] the height.
     */
    private static int[] imageInfo;
    private static Image[] images;
    /**
     * Entries for font 0: [0] is -1 once a platform font is installed, [1] is the extra width
     * between two spaces, [2] is the baseline position.
     */
    private static int[] fontMetrics;
    private static final Font[] fonts;
    private static boolean soundEnabled;
    /**
     * Set to 1 per player slot once loadMusic has run for it, so ensureMusicLoaded does not create
     * the player again.
     */
    private static final int[] musicLoaded;
    private static Player[] players;
    /**
     * Index of the last player started by playMusic, set to -1 when playMusic stops it in favour
     * of another player.
     */
    private static int currentPlayer;
    /**
     * For each animation set, two shorts per animation: its frame count, then its start offset in
     * the matching animationFrames array.
     */
    private static final short[][] animationHeaders;
    private static final byte[][] animationFrames;
    /**
     * Three blocks of 16 per sprite set: [n] the header int (0 means not loaded), [16+n] the base
     * width and [32+n] the base height used when mirroring.
     */
    private static final int[] spriteInfo;
    /**
     * Four shorts per frame: width and height of the decoded image, then the x and y offsets read
     * from the file.
     */
    private static final short[][] spriteFrames;
    /**
     * Grows by one int per frame block, holding the int read at the start of that block.
     */
    private static final int[][] spriteFrameIndex;
    private static final Image[][] spriteImages;
    /**
     * Grid size of each tile set image; setTileSet divides the image size by these counts to get
     * the tile size.
     */
    public static final int[] tileSetRows;
    public static final int[] tileSetColumns;
    /**
     * Six entries for tile set 0: [0] header int (0 means not loaded), [1] columns, [2] rows, [3]
     * tile width, [4] tile height, [5] image slot.
     */
    private static final int[] tileSetInfo;
    private static boolean vibrateEnabled;
    /**
     * Parallel to menuIds; buildMenuItems filters both arrays together, so their order must match.
     */
    private static final String[] menuLabels;
    private static final int[] menuIds;
    private static final int[] optionIds;
    /**
     * 1 after startGame (world drawn with no HUD or updates, behind the title), 2 after
     * continueGame (HUD shown and level updated).
     */
    private static int stage;
    /**
     * Game view slot placed in menu layer 0.
     */
    private static int mainSlot;
    private static int mainMenuSlot;
    /**
     * Scroll position of the main menu, saved when an entry opens another screen and restored on
     * the way back.
     */
    private static int selectedItem;
    private static int optionsSlot;
    /**
     * Parent slot for each of the two layers; initUI sets both to the root slot.
     */
    private static int[] activeMenus;
    /**
     * Slot shown in each layer, -1 when empty: [0] the game view, [1] the dialog drawn over it.
     */
    private static int[] menuSlots;
    /**
     * Frames left in the fade; while above zero, slots neither update nor take keys, and at zero
     * fadeAction and fadeValue are dispatched as a menu action.
     */
    private static int fadeTimer;
    private static int fadeAction;
    private static int fadeValue;
    /**
     * Kind of each of the 8 UI slots: 0 free, 1 root, 2 dialog, 3 text, 4 panel, 5 scroll frame, 6
     * menu, 7 game view.
     */
    private static final int[] slotKinds;
    public static final int[] slotParents;
    /**
     * For dialogs and menus, the action group that setFocusSlot passes to handleMenuAction along
     * with the chosen value.
     */
    public static final int[] slotFocus;
    /**
     * Outer rectangle of each slot, used for frames and backgrounds.
     */
    public static final int[] slotLeft;
    public static final int[] slotTop;
    public static final int[] slotWidth;
    public static final int[] slotHeight;
    /**
     * Inner rectangle of each slot; child slots copy or shrink from their parent's inner rectangle
     * during layout.
     */
    public static final int[] baseLeft;
    public static final int[] baseTop;
    public static final int[] baseWidth;
    public static final int[] baseHeight;
    /**
     * A single shared value, so a second panel allocated later changes the image drawn by the
     * first.
     */
    private static int panelImage;
    /**
     * Menu items, focus and scroll are shared by every menu slot, so only one menu's content
     * exists at a time; allocMenu clears them.
     */
    private static String[] menuItemLabels;
    private static int[] menuItemValues;
    private static int menuFocusIndex;
    private static int menuScrollIndex;
    /**
     * Per dialog slot, a label and an action value for soft key 0 (drawn bottom left) and soft key
     * 1 (drawn bottom right); -1 means no action.
     */
    private static String[][] dialogTexts;
    private static int[][] dialogValues;
    private static String[] dialogTitles;
    /**
     * Child slot shown inside each dialog, -1 when none; freed together with the dialog.
     */
    private static int[] dialogSlots;
    /**
     * One shared text body; allocText replaces it, so only one text slot holds content at a time.
     */
    private static String textBody;
    private static String[] textLines;
    private static boolean textWrapping;
    /**
     * Scroll position in 20.12 fixed point (4096 = one pixel), like the three heights that follow.
     */
    private static int textScrollOffset;
    public static int textTotalHeight;
    public static int textLineSpan;
    public static int textViewHeight;
    private static int scrollTextSlot;
    private static boolean scrollTextWrap;
    /**
     * Two key sequences matched one key at a time; cheatProgress holds the next index expected in
     * each.
     */
    private static final int[][] cheatSequences;
    private static final String[] cheatNames;
    private static final boolean[] cheatStates;
    private static final int[] cheatProgress;
    /**
     * Cheat shown by paintCheatMessage, and cheatTimer counts the frames it stays on screen.
     */
    private static int cheatActive;
    private static int cheatTimer;
    /**
     * Ring buffer of 32 command ids between queueHead (next to run) and queueTail (next free);
     * equal indices mean empty.
     */
    private static int[] commandQueue;
    private static int queueHead;
    private static int queueTail;
    /**
     * Commands finished and commands pending when the last one was queued, used for the loading
     * percentage.
     */
    private static int commandsDone;
    private static int commandTotal;
    /**
     * Indexed by resource id; a name with a colon means entry n of a packed file, and a plain name
     * is a whole resource.
     */
    private static final String[] resourceNames;
    /**
     * Bytecode of the level's scripts; scriptPc holds byte offsets into it.
     */
    private static byte[] scriptBytes;
    /**
     * Script variables: [0] current quest, [1] reset by setQuest, [2] carried item kind (-1 for
     * none).
     */
    private static int[] scriptVars;
    /**
     * Return addresses, 8 per script at offset n*8; scriptStackB below holds operands in the same
     * layout.
     */
    private static final int[] scriptStackA;
    private static int[] scriptStackCounts;
    private static final int[] scriptStackB;
    private static int[] scriptStackBCounts;
    /**
     * Per script slot: program counter (-1 when idle) and the id it waits for (-1 when runnable).
     */
    private static int[] scriptPc;
    private static int[] scriptWait;
    public static boolean soundOn;
    public static boolean vibraOn;
    public static boolean gadgetsUnlocked;
    /**
     * Stored with the settings record and defaulted to 1 by loadSettings.
     */
    public static int unlockLevel;
    public static String[] playerNames;
    private static final String[] hintTexts;
    /**
     * Map as handed to the TiledLayer renderer by setMapData; tiledLayer is built lazily on the
     * next paint.
     */
    private static int tilesetIndex;
    private static int mapCols;
    private static int mapRows;
    private static byte[] mapCells;
    private static byte[] mapTileTable;
    private static TiledLayer tiledLayer;
    /**
     * Pool of shots; the first actorCount entries are active.
     */
    private static int actorCount;
    private static Bullet[] actors;
    /**
     * Camera point in 20.12 world units, eased toward targetCameraX/Y each frame; cameraMaxX/Y are
     * pixel limits for the top-left corner.
     */
    private static int cameraY;
    private static int cameraX;
    private static int targetCameraX;
    private static int targetCameraY;
    private static int cameraMaxX;
    private static int cameraMaxY;
    /**
     * Number of quests unlocked, 0 to 6; the only field written by writeProgress.
     */
    private static int questCount;
    /**
     * 0 not playing, 1 playing, 2 a message dialog is open and the hero ignores keys.
     */
    private static int phase;
    /**
     * 1 when a script has asked to switch to pendingLevel; updateLevel applies it on the next
     * frame.
     */
    private static int pendingAction;
    private static int pendingLevel;
    /**
     * Health in halves: 6 means three full heart icons.
     */
    private static int hearts;
    private static int timeTicks;
    private static final int[] levelBackdrops;
    /**
     * Level index and entry point used by resumeLevel when the level is reloaded.
     */
    public static int level;
    public static int entry;
    public static boolean hasWeapon;
    public static boolean canProvoke;
    public static String message;
    /**
     * Map size in tiles, and the same size shifted left 12 bits into fixed-point units.
     */
    public static int mapTilesW;
    public static int mapTilesH;
    public static int mapPxW;
    public static int mapPxH;
    public static int tileSetResource;
    public static int levelBackdrop;
    /**
     * One tile type byte per cell, row by row; mapFlags holds two bytes per tile type, the second
     * being its flag bits.
     */
    public static byte[] mapTiles;
    public static byte[] mapFlags;
    /**
     * Script start address to run on the next world update, or 65535 for none.
     */
    public static int pendingScript;
    /**
     * Hero position copied after each hero update so other objects can read it.
     */
    public static int heroX;
    public static int heroY;
    public static int heroMiddleY;
    public static Hero hero;
    /**
     * All world objects; null entries are free slots. drawList and updateList are rebuilt from it
     * every frame.
     */
    private static Sprite[] objects;
    private static int objectCount;
    private static Sprite[] drawList;
    private static int drawCount;
    private static Sprite[] updateList;
    private static int updateCount;
    
    /**
     * Stores the instance used by the static helpers that need the MIDlet.
     */
    public GameMidlet() {
        GameMidlet.instance = this;
    }
    
    /**
     * The first call builds everything; later calls come after pauseApp and only show the existing
     * canvas again and resume it.
     */
    public final void startApp() {
        if (GameMidlet.screen == null) {
            final GameCanvas gameCanvas = GameMidlet.screen = new GameCanvas();
            // The root slot must exist before the queued commands run, since commands 14 and 11
            // parent their slots to it.
            initUI();
            queueInitCommands();
            Display.getDisplay(this).setCurrent(gameCanvas);
            // Starting the canvas begins the frame loop that drains the queued startup commands.
            gameCanvas.start();
            return;
        }
        Display.getDisplay(this).setCurrent(GameMidlet.screen);
        GameMidlet.screen.resume();
    }
    
    /**
     * Pauses the canvas frame loop, if one has been created.
     */
    public final void pauseApp() {
        if (GameMidlet.screen != null) {
            GameMidlet.screen.pause();
        }
    }
    
    /**
     * Runs destroyApp first, so progress is saved before the platform is told the MIDlet has
     * ended.
     */
    public static final void exitGame() {
        GameMidlet.instance.destroyApp(false);
        GameMidlet.instance.notifyDestroyed();
    }
    
    /**
     * Stops the canvas loop before saving; the unconditional flag is not consulted.
     */
    public final void destroyApp(final boolean b) {
        if (GameMidlet.screen != null) {
            GameMidlet.screen.stop();
        }
        saveGame();
    }
    
    public static final int getScreenState() {
        return GameMidlet.screenState;
    }
    
    public static final void setScreenState(final int screenState) {
        GameMidlet.screenState = screenState;
    }
    
    /**
     * The cheat message is painted after the current screen so that it covers it.
     */
    public static final void paintScreen(final Graphics graphics) {
        paintState(graphics, getScreenState());
        paintCheatMessage(graphics);
    }
    
    /**
     * State 1 paints the loading progress and state 2 the menu layers; any other state paints
     * nothing.
     */
    public static final void paintState(final Graphics graphics, final int n) {
        switch (n) {
            case 1: {
                paintLoading(graphics);
                break;
            }
            case 2: {
                paintMenus(graphics);
                break;
            }
        }
    }
    
    /**
     * Keys count only in state 2: each one advances the cheat matchers and is then given to both
     * layers through updateSlot.
     */
    public static final void handleKeyPress(final int n) {
        if (getScreenState() == 2) {
            checkCheatCodes(n);
            handleMenuKeyRepeat(n);
        }
    }
    
    /**
     * Called once per frame: state 1 runs one queued command, state 2 steps the slots or the fade.
     */
    public static final void updateScreen() {
        switch (getScreenState()) {
            case 1: {
                processCommands();
                break;
            }
            case 2: {
                updateMenus();
                break;
            }
        }
    }
    
    /**
     * Soft key presses go to the topmost slot that accepts them; the key index is 0 for the left
     * key and 1 for the right one.
     */
    public static final void handleSoftKey(final int n) {
        if (getScreenState() == 2) {
            handleMenuKeyPress(n);
        }
    }
    
    /**
     * Deletes the old store before writing, so the new record gets id 1 again, which is the id
     * loadGame reads.
     */
    public static final void saveGame() {
        try {
            RecordStore recordStore = null;
            try {
                (recordStore = RecordStore.openRecordStore("SaveGameStore", false)).deleteRecord(1);
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {
                // Closing may fail or hit a null store when opening failed; both are ignored and
                // the delete below still runs.
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
            // Runs even when the store did not exist; the exception from that case is caught
            // below.
            RecordStore.deleteRecordStore("SaveGameStore");
        }
        catch (Exception ex3) {}
        // The new store is created fresh and holds only the bytes produced by writeProgress.
        if (canSave()) {
            RecordStore recordStore3 = null;
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                writeProgress(dataOutputStream);
                dataOutputStream.close();
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                (recordStore3 = RecordStore.openRecordStore("SaveGameStore", true)).addRecord(byteArray, 0, byteArray.length);
                recordStore3.closeRecordStore();
            }
            catch (Exception ex4) {
                try {
                    recordStore3.closeRecordStore();
                }
                catch (Exception ex5) {}
            }
        }
    }
    
    /**
     * Reads record 1 written by saveGame; if the store or record is missing, the fields
     * readProgress would set keep their current values.
     */
    public static final void loadGame() {
        RecordStore recordStore = null;
        try {
            final byte[] record = (recordStore = RecordStore.openRecordStore("SaveGameStore", false)).getRecord(1);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            readProgress(dataInputStream);
            dataInputStream.close();
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Copies as many entries as fit: growing pads with nulls, shrinking drops the tail.
     */
    public static final Sprite[] resizeObjects(final Sprite[] source, final int length) {
        final Sprite[] dest = new Sprite[length];
        System.arraycopy(source, 0, dest, 0, Math.min(source.length, length));
        return dest;
    }
    
    /**
     * Fills from the end toward index 0 and returns the same array for chaining.
     */
    public static final int[] fillArray(final int[] a, final int n) {
        int length = a.length;
        while (--length >= 0) {
            a[length] = n;
        }
        return a;
    }
    
    /**
     * Draws the w by h region at (sx, sy) of the image at (dx, dy) by clipping to the target area
     * and drawing the whole image shifted by the source offset. Example: region (32,0) of size
     * 16x16 at (10,20) clips to (10,20,16,16) and draws the image at (-22,20). The clip is
     * restored afterwards.
     */
    public static final void drawImageClipped(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int getClipX = graphics.getClipX();
        final int getClipY = graphics.getClipY();
        final int getClipWidth = graphics.getClipWidth();
        final int getClipHeight = graphics.getClipHeight();
        // clipRect intersects with the current clip, so the region never spills outside what the
        // caller already clipped.
        graphics.clipRect(n5, n6, n3, n4);
        graphics.drawImage(image, n5 - n, n6 - n2, 20);
        graphics.setClip(getClipX, getClipY, getClipWidth, getClipHeight);
    }
    
    public static final void fillRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int color) {
        graphics.setColor(color);
        graphics.fillRect(n, n2, n3, n4);
    }
    
    /**
     * Caches the decoded width and height so later size queries do not touch the Image.
     */
    private static final void loadImage(final int n, final byte[] array, final int n2, final int n3) {
        GameMidlet.images[n] = createImage(array, n2, n3);
        GameMidlet.imageInfo[11 + n] = GameMidlet.images[n].getWidth();
        GameMidlet.imageInfo[22 + n] = GameMidlet.images[n].getHeight();
    }
    
    /**
     * Reads the four-byte header into imageInfo to mark the slot as tried; only the two accepted
     * headers lead to decoding.
     */
    private static final void loadImageEntry(final int n, final int n2) {
        try {
            final InputStream openAssetStream = openAssetStream(n2);
            GameMidlet.imageInfo[0 + n] = readInt(openAssetStream);
            // only PNG or JPEG headers are decoded into an Image
            if (GameMidlet.imageInfo[0 + n] == -1991225785 || GameMidlet.imageInfo[0 + n] == -2555936) {
                // The header read consumed four bytes, so the stream is closed and the whole asset
                // is read again from the start for decoding.
                openAssetStream.close();
                final byte[] readAsset = readAsset(n2);
                loadImage(n, readAsset, 0, readAsset.length);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Loads the image even if it is already cached; image slot and resource id are the same
     * number.
     */
    public static final int prepareImage(final int n) {
        loadImageEntry(n - 0, n);
        return n - 0;
    }
    
    /**
     * Resets the header to 0 so that ensureImageLoaded will decode the image again; -1 is accepted
     * as "no image".
     */
    public static final void unloadImage(final int n) {
        if (n != -1) {
            final int n2 = 0 + n;
            GameMidlet.imageInfo[n2] = 0;
            GameMidlet.images[n] = null;
        }
    }
    
    public static final int getImageWidth(final int n) {
        return GameMidlet.imageInfo[11 + n];
    }
    
    public static final int getImageHeight(final int n) {
        return GameMidlet.imageInfo[22 + n];
    }
    
    public static final Image getImage(final int n) {
        return GameMidlet.images[n];
    }
    
    /**
     * Decoded images, and slots marked -1, are drawn directly; other header values, including 0
     * for an unloaded slot, go through drawImageRegion, which draws only those same decoded kinds.
     */
    public static final void drawImage(final int n, final Graphics graphics, final int n2, final int n3, final int n4) {
        if (GameMidlet.imageInfo[0 + n] != -1991225785 && GameMidlet.imageInfo[0 + n] != -2555936 && GameMidlet.imageInfo[0 + n] != -1) {
            drawImageRegion(n, graphics, 0, 0, GameMidlet.imageInfo[11 + n], GameMidlet.imageInfo[22 + n], 0, n2, n3, n4);
            return;
        }
        graphics.drawImage(getImage(n), n2, n3, n4);
    }
    
    /**
     * Applies the anchor by hand using the whole image's size: 8 subtracts the full width and 1
     * half of it, 32 the full height and 2 half of it. Example: anchor 3 on a 40x20 image at
     * (66,88) draws from (46,78).
     */
    public static final void drawImageRegion(final int n, final Graphics graphics, final int n2, final int n3, final int n4, final int n5, final int n6, int n7, int n8, final int n9) {
        if ((n9 & 0x8) != 0x0) {
            n7 -= GameMidlet.imageInfo[11 + n];
        }
        else if ((n9 & 0x1) != 0x0) {
            n7 -= GameMidlet.imageInfo[11 + n] >> 1;
        }
        if ((n9 & 0x20) != 0x0) {
            n8 -= GameMidlet.imageInfo[22 + n];
        }
        else if ((n9 & 0x2) != 0x0) {
            n8 -= GameMidlet.imageInfo[22 + n] >> 1;
        }
        if (GameMidlet.imageInfo[0 + n] == -1 || GameMidlet.imageInfo[0 + n] == -1991225785 || GameMidlet.imageInfo[0 + n] == -2555936) {
            drawImageClipped(graphics, getImage(n), n2, n3, n4, n5, n7, n8);
        }
    }
    
    /**
     * Repeats the image in rows and columns from (x, y) until the w by h area is covered, clipping
     * the last partial tiles, then restores the clip.
     */
    public static final void tileImage(final int n, final Graphics graphics, final int n2, int n3, int n4, int n5) {
        final int getClipX = graphics.getClipX();
        final int getClipY = graphics.getClipY();
        final int getClipWidth = graphics.getClipWidth();
        final int getClipHeight = graphics.getClipHeight();
        graphics.clipRect(n2, n3, n4, n5);
        while (n5 > 0) {
            for (int n6 = n2, n7 = n4; n7 > 0; n7 -= GameMidlet.imageInfo[11 + n], n6 += GameMidlet.imageInfo[11 + n]) {
                drawImage(n, graphics, n6, n3, 20);
            }
            n5 -= GameMidlet.imageInfo[22 + n];
            n3 += GameMidlet.imageInfo[22 + n];
        }
        graphics.setClip(getClipX, getClipY, getClipWidth, getClipHeight);
    }
    
    /**
     * Loads the image on first use, when its header entry is still 0, and returns the slot index
     * to draw with.
     */
    public static final int ensureImageLoaded(final int n) {
        final int n2 = n - 0;
        if (GameMidlet.imageInfo[0 + n2] == 0) {
            loadImageEntry(n2, n);
        }
        return n2;
    }
    
    public static final void releaseImage(final int n) {
        unloadImage(n - 0);
    }
    
    /**
     * Installs a platform font; slot [1] is the difference between the width of two spaces
     * measured together and twice a single space, later added to word gaps.
     */
    public static final void initFont(final int n, final int n2, final int n3, final int n4) {
        GameMidlet.fonts[n] = Font.getFont(n2, n3, n4);
        GameMidlet.fontMetrics[1 + n] = GameMidlet.fonts[n].stringWidth("  ") - 2 * GameMidlet.fonts[n].charWidth(' ');
        // -1 marks the font as platform-backed, which every width, height and draw helper checks
        // first.
        GameMidlet.fontMetrics[0 + n] = -1;
        GameMidlet.fontMetrics[2 + n] = GameMidlet.fonts[n].getBaselinePosition();
    }
    
    /**
     * When the resource opens, the stream is only closed and no metrics are set; the platform font
     * is installed only when no stream is returned.
     */
    private static final void loadFontData(final int n, final int n2) {
        try {
            final InputStream openAssetStream = openAssetStream(n2);
            if (openAssetStream != null) {
                openAssetStream.close();
            }
            else {
                initFontDefault(n, n2);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns 0 for a font that was never installed, so layout code sees zero-width text.
     */
    public static final int getStringWidth(final int n, final String s) {
        if (GameMidlet.fontMetrics[0 + n] == -1) {
            return GameMidlet.fonts[n].stringWidth(s);
        }
        return 0;
    }
    
    public static final int getCharWidth(final int n, final char c) {
        if (GameMidlet.fontMetrics[0 + n] == -1) {
            return GameMidlet.fonts[n].charWidth(c);
        }
        return 0;
    }
    
    public static final int getFontHeight(final int n) {
        if (GameMidlet.fontMetrics[0 + n] == -1) {
            return GameMidlet.fonts[n].getHeight();
        }
        return 0;
    }
    
    public static final int getFontSpaceWidth(final int n) {
        return GameMidlet.fontMetrics[1 + n];
    }
    
    public static final int getFontBaseline(final int n) {
        return GameMidlet.fontMetrics[2 + n];
    }
    
    /**
     * drawString takes no vertical centre anchor, so bit 2 is replaced by TOP after moving y up
     * half the font height. Example: y=88 with a 14 px font becomes y=81 anchored at TOP.
     */
    public static final void drawText(final int n, final Graphics graphics, final String s, final int n2, int n3, int n4) {
        if (GameMidlet.fontMetrics[0 + n] == -1) {
            if ((n4 & 0x2) != 0x0) {
                n3 -= getFontHeight(n) >> 1;
                n4 = ((n4 & 0xFFFFFFFD) | 0x10);
            }
            graphics.setFont(GameMidlet.fonts[n]);
            graphics.drawString(s, n2, n3, n4);
        }
    }
    
    /**
     * Resource 42 is font slot 0; the font is set up on first use.
     */
    public static final int getFont(final int n) {
        final int font = n - 42;
        if (GameMidlet.fontMetrics[0 + font] == 0) {
            loadFontData(font, n);
        }
        return font;
    }
    
    /**
     * Reads a big-endian int one byte at a time; IO errors are rethrown unchecked.
     */
    public static final int readInt(final InputStream inputStream) {
        try {
            return (inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF) << 0;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static final Image createImage(final byte[] array, final int n, final int n2) {
        return Image.createImage(array, n, n2);
    }
    
    /**
     * Clears the 12 fraction bits of a 20.12 value. Example: 0x1800 (1.5) becomes 0x1000 (1.0).
     */
    public static final int floorFixed(final int n) {
        return n & 0xFFFFF000;
    }
    
    /**
     * Multiplies two 20.12 values in 64 bits so the product cannot overflow before the 12-bit
     * shift. Example: 566 times 14<<12 gives 566*14 = 7924, about 1.93.
     */
    public static final int multiplyFixed(final int n, final int n2) {
        return (int)((long)n * n2 >> 12);
    }
    
    /**
     * Creates a MIDI player from the asset stream; failures leave the slot null.
     */
    private static final void createPlayer(final int n, final int n2) {
        try {
            GameMidlet.players[n] = Manager.createPlayer(openAssetStream(n2), "audio/midi");
        }
        catch (Exception ex) {}
    }
    
    /**
     * Marks the slot as loaded even when player creation failed, so ensureMusicLoaded will not try
     * that resource again.
     */
    public static final void loadMusic(final int n, final int n2) {
        try {
            createPlayer(n, n2);
            GameMidlet.musicLoaded[0 + n] = 1;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Stops and releases the previous player when another one is requested; asking for the same
     * index restarts it without releasing. A loop count of -1 repeats without end. A null player's
     * failure is swallowed.
     */
    private static final void playMusic(final int n, final int loopCount) {
        try {
            if (GameMidlet.currentPlayer >= 0 && GameMidlet.players[GameMidlet.currentPlayer] != null && n != GameMidlet.currentPlayer) {
                GameMidlet.players[GameMidlet.currentPlayer].stop();
                GameMidlet.players[GameMidlet.currentPlayer].deallocate();
                GameMidlet.currentPlayer = -1;
            }
            GameMidlet.players[n].setLoopCount(loopCount);
            GameMidlet.players[n].start();
            GameMidlet.currentPlayer = n;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Music is skipped completely while sound is off, so nothing starts that would later need
     * stopping.
     */
    public static final void playMusicIfEnabled(final int n, final int n2) {
        if (GameMidlet.soundEnabled) {
            playMusic(n, n2);
        }
    }
    
    /**
     * Plays a sound a single time, used for menu and pickup effects.
     */
    public static final void playMusicOnce(final int n) {
        playMusicIfEnabled(n, 1);
    }
    
    public static final void stopMusic(final int n) {
        try {
            GameMidlet.players[n].stop();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Stops each of the 15 players; empty slots throw inside stopMusic and are ignored.
     */
    public static final void stopAllMusic() {
        int n = 15;
        while (--n >= 0) {
            stopMusic(n);
        }
    }
    
    public static final void setSoundEnabled(final boolean soundEnabled) {
        GameMidlet.soundEnabled = soundEnabled;
    }
    
    /**
     * Resources 65 to 79 map to player slots 0 to 14; the player is created on first use.
     */
    public static final int ensureMusicLoaded(final int n) {
        final int music = n - 65;
        if (GameMidlet.musicLoaded[0 + music] == 0) {
            loadMusic(music, n);
        }
        return music;
    }
    
    /**
     * Format: animation count, frame byte count, then a start and length short per animation, then
     * the frame bytes.
     */
    private static final void readAnimations(final int n, final InputStream inputStream) throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        // Two shorts per animation, so the count read is doubled to size the array.
        GameMidlet.animationHeaders[n] = new short[dataInputStream.readUnsignedShort() << 1];
        GameMidlet.animationFrames[n] = new byte[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < GameMidlet.animationHeaders[n].length; ++i) {
            GameMidlet.animationHeaders[n][i] = (short)dataInputStream.readUnsignedShort();
        }
        dataInputStream.readFully(GameMidlet.animationFrames[n]);
    }
    
    private static final void loadAnimations(final int n, final int n2) {
        try {
            final InputStream openAssetStream = openAssetStream(n2);
            readAnimations(n, openAssetStream);
            openAssetStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads the first short of the animation's header pair.
     */
    public static final int getFrameCount(final int n, final int n2) {
        return GameMidlet.animationHeaders[n][n2 << 1];
    }
    
    /**
     * The frame byte is found at the animation's start offset plus the frame number. Example:
     * animation 2 starting at 12 gives frame 3 from byte 15.
     */
    public static final int getAnimationFrame(final int n, final int n2, final int n3) {
        return GameMidlet.animationFrames[n][GameMidlet.animationHeaders[n][(n2 << 1) + 1] + n3];
    }
    
    /**
     * Resources 26 to 41 map to animation sets 0 to 15; each set is loaded once, when its header
     * array is still null.
     */
    public static final int ensureAnimationsLoaded(final int n) {
        final int animations = n - 26;
        if (GameMidlet.animationHeaders[animations] == null) {
            loadAnimations(animations, n);
        }
        return animations;
    }
    
    /**
     * Appends a block of frames to the set, growing all three arrays by copying. Each frame stores
     * two signed offset bytes and a length-prefixed image; width and height come from the decoded
     * image.
     */
    private static final void readSpriteFrames(final int n, final DataInputStream dataInputStream, final int n2) {
        try {
            final int n3 = (GameMidlet.spriteImages[n] != null) ? GameMidlet.spriteImages[n].length : 0;
            final int n4 = (GameMidlet.spriteFrames[n] != null) ? GameMidlet.spriteFrames[n].length : 0;
            final int n5 = (GameMidlet.spriteFrameIndex[n] != null) ? GameMidlet.spriteFrameIndex[n].length : 0;
            if (GameMidlet.spriteImages[n] == null) {
                GameMidlet.spriteImages[n] = new Image[n2];
                GameMidlet.spriteFrames[n] = new short[n2 << 2];
                GameMidlet.spriteFrameIndex[n] = new int[1];
            }
            else {
                final Image[] array = new Image[n3 + n2];
                System.arraycopy(GameMidlet.spriteImages[n], 0, array, 0, n3);
                GameMidlet.spriteImages[n] = array;
                final short[] array2 = new short[n4 + (n2 << 2)];
                System.arraycopy(GameMidlet.spriteFrames[n], 0, array2, 0, n4);
                GameMidlet.spriteFrames[n] = array2;
                final int[] array3 = new int[n5 + 1];
                System.arraycopy(GameMidlet.spriteFrameIndex[n], 0, array3, 0, n5);
                GameMidlet.spriteFrameIndex[n] = array3;
            }
            // The new block's index slot is the old length of spriteFrameIndex.
            GameMidlet.spriteFrameIndex[n][n5] = dataInputStream.readInt();
            for (int i = 0; i < n2; ++i) {
                GameMidlet.spriteFrames[n][n4 + (i << 2) + 2] = (short)dataInputStream.readByte();
                GameMidlet.spriteFrames[n][n4 + (i << 2) + 3] = (short)dataInputStream.readByte();
                final byte[] array4 = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(array4);
                GameMidlet.spriteImages[n][n3 + i] = createImage(array4, 0, array4.length);
                GameMidlet.spriteFrames[n][n4 + (i << 2)] = (short)GameMidlet.spriteImages[n][n3 + i].getWidth();
                GameMidlet.spriteFrames[n][n4 + (i << 2) + 1] = (short)GameMidlet.spriteImages[n][n3 + i].getHeight();
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Reads the frame count per block and the base size, then blocks for as long as the marker int
     * keeps matching. When the stream runs out, readInt throws and loadSpriteSheet's catch ends
     * the load.
     */
    private static final void readSpriteSheet(final int n, final InputStream inputStream) throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        final int unsignedShort = dataInputStream.readUnsignedShort();
        final int n2 = 16 + n;
        GameMidlet.spriteInfo[n2] = dataInputStream.readUnsignedShort();
        final int n3 = 32 + n;
        GameMidlet.spriteInfo[n3] = dataInputStream.readUnsignedShort();
        // frame blocks follow as long as each starts with the block marker
        while (dataInputStream.readInt() == 1178878292) {
            readSpriteFrames(n, dataInputStream, unsignedShort);
        }
    }
    
    /**
     * The header int is stored first; a zero stays only if it cannot be read, so a failed load is
     * not retried.
     */
    private static final void loadSpriteSheet(final int n, final int n2) {
        try {
            final InputStream openAssetStream = openAssetStream(n2);
            GameMidlet.spriteInfo[0 + n] = readInt(openAssetStream);
            if (GameMidlet.spriteInfo[0 + n] == 1397772851) {
                readSpriteSheet(n, openAssetStream);
                openAssetStream.close();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws the given frame with no transform.
     */
    public static final void drawSprite(final int n, final Graphics graphics, final int n2, final int n3, final int n4) {
        drawSpriteFrame(n, graphics, n2, n3, n4, 0);
    }
    
    /**
     * The transform value is passed straight to drawRegion; the frame offsets for that transform
     * are subtracted so the frame's reference point lands on (x, y).
     */
    public static final void drawSpriteFrame(final int n, final Graphics graphics, final int n2, final int n3, final int n4, final int n5) {
        graphics.drawRegion(GameMidlet.spriteImages[n][n2], 0, 0, GameMidlet.spriteImages[n][n2].getWidth(), GameMidlet.spriteImages[n][n2].getHeight(), n5, n3 - getSpriteOffsetX(n, n2, n5), n4 - getSpriteOffsetY(n, n2, n5), 20);
    }
    
    /**
     * Transforms 4 to 7 rotate the frame by 90 or 270 degrees, so the drawn width is the stored
     * height.
     */
    public static final int getSpriteExtent(final int n, final int n2, final int n3) {
        switch (n3) {
            case 4:
            case 5:
            case 6:
            case 7: {
                return GameMidlet.spriteFrames[n][(n2 << 2) + 1];
            }
            default: {
                return GameMidlet.spriteFrames[n][(n2 << 2) + 0];
            }
        }
    }
    
    /**
     * Drawn height: the stored width under the rotating transforms 4 to 7, otherwise the stored
     * height.
     */
    public static final int getSpriteExtentAlt(final int n, final int n2, final int n3) {
        switch (n3) {
            case 4:
            case 5:
            case 6:
            case 7: {
                return GameMidlet.spriteFrames[n][(n2 << 2) + 0];
            }
            default: {
                return GameMidlet.spriteFrames[n][(n2 << 2) + 1];
            }
        }
    }
    
    /**
     * Horizontal offset for a transform. Horizontal mirroring (2 and 3) measures from the far edge
     * of the base box. Example: base width 32, frame width 20, offset 4 gives -(32-20+4) = -16.
     * Rotations take the vertical values instead.
     */
    public static final int getSpriteOffsetX(final int n, final int n2, final int n3) {
        final int n4 = n2 << 2;
        final short n5 = GameMidlet.spriteFrames[n][n4 + 2];
        final short n6 = GameMidlet.spriteFrames[n][n4 + 3];
        final short n7 = GameMidlet.spriteFrames[n][n4 + 0];
        final short n8 = GameMidlet.spriteFrames[n][n4 + 1];
        switch (n3) {
            case 2:
            case 3: {
                final int n9 = 16 + n;
                return -(GameMidlet.spriteInfo[n9] - n7 + n5);
            }
            case 4:
            case 6: {
                return n6;
            }
            case 5:
            case 7: {
                final int n10 = 32 + n;
                return -(GameMidlet.spriteInfo[n10] - n8 + n6);
            }
            default: {
                return n5;
            }
        }
    }
    
    /**
     * Vertical offset, mirrored for transforms 1 and 3 and swapped with the horizontal values
     * under rotation, matching getSpriteOffsetX case by case.
     */
    public static final int getSpriteOffsetY(final int n, final int n2, final int n3) {
        final int n4 = n2 << 2;
        final short n5 = GameMidlet.spriteFrames[n][n4 + 2];
        final short n6 = GameMidlet.spriteFrames[n][n4 + 3];
        final short n7 = GameMidlet.spriteFrames[n][n4 + 0];
        final short n8 = GameMidlet.spriteFrames[n][n4 + 1];
        switch (n3) {
            case 1:
            case 3: {
                final int n9 = 32 + n;
                return -(GameMidlet.spriteInfo[n9] - n8 + n6);
            }
            case 4:
            case 5: {
                return n5;
            }
            case 6:
            case 7: {
                final int n10 = 16 + n;
                return -(GameMidlet.spriteInfo[n10] - n7 + n5);
            }
            default: {
                return n6;
            }
        }
    }
    
    public static final int getSpriteBaseX(final int n) {
        return GameMidlet.spriteInfo[16 + n];
    }
    
    /**
     * Base width as drawn: the base height when the transform rotates by 90 or 270 degrees.
     */
    public static final int getSpriteBase(final int n, final int n2) {
        switch (n2) {
            case 4:
            case 5:
            case 6:
            case 7: {
                return GameMidlet.spriteInfo[32 + n];
            }
            default: {
                return GameMidlet.spriteInfo[16 + n];
            }
        }
    }
    
    public static final int getSpriteBaseY(final int n) {
        return GameMidlet.spriteInfo[32 + n];
    }
    
    /**
     * Base height as drawn, swapped the same way as getSpriteBase.
     */
    public static final int getSpriteBaseAlt(final int n, final int n2) {
        switch (n2) {
            case 4:
            case 5:
            case 6:
            case 7: {
                return GameMidlet.spriteInfo[16 + n];
            }
            default: {
                return GameMidlet.spriteInfo[32 + n];
            }
        }
    }
    
    /**
     * Resources 10 to 25 map to sprite sets 0 to 15; a set is loaded only while its header entry
     * is 0.
     */
    public static final int ensureSpriteLoaded(final int n) {
        final int sprite = n - 10;
        if (GameMidlet.spriteInfo[0 + sprite] == 0) {
            loadSpriteSheet(sprite, n);
        }
        return sprite;
    }
    
    /**
     * Sizes the array as separator count plus one. A trailing separator leaves the last entry
     * null: "a\nb\n" gives {"a", "b", null}. The text line helpers treat null as a blank line.
     */
    public static final String[] splitString(final String s, final char c) {
        int n = 1;
        int length = s.length();
        while (--length >= 0) {
            if (s.charAt(length) == c) {
                ++n;
            }
        }
        final String[] array = new String[n];
        int i = 0;
        int n2 = 0;
        while (i < s.length()) {
            final int index;
            if ((index = s.indexOf(c, i)) == -1) {
                array[n2] = s.substring(i);
                break;
            }
            array[n2] = s.substring(i, index);
            i = index + 1;
            ++n2;
        }
        return array;
    }
    
    // breaks one paragraph into lines no wider than the given width
    private static final String wrapLine(final String s, final int font, final int width) {
        // A word wider than the line is cut one character at a time until it fits; the rest starts
        // the next iteration because start moves to the cut point.
        final StringBuffer sb = new StringBuffer(s.length());
        final int spaceWidth = getFontSpaceWidth(font);
        int lineWidth = 0;
        int end;
        for (int start = 0; start < s.length(); start = end) {
            // Whitespace runs are skipped, so several spaces collapse into one gap.
            while (start < s.length() && " \t\n\r".indexOf(s.charAt(start)) != -1) {
                ++start;
            }
            if ((end = indexOfAny(s, " \t\n\r", start)) == -1) {
                end = s.length();
            }
            String word;
            int wordWidth;
            while (true) {
                word = s.substring(start, end);
                if ((wordWidth = getStringWidth(font, word)) <= width) {
                    break;
                }
                --end;
            }
            // The gap before a word is one space plus twice the font's pair adjustment, and only
            // when the line already holds a word.
            final int gap = (lineWidth > 0) ? (getCharWidth(font, ' ') + 2 * spaceWidth) : 0;
            // Example: width 120, line at 100, gap 4, word 25 gives 129, so a newline starts and
            // the word opens the next line.
            if (lineWidth + gap + wordWidth > width) {
                sb.append('\n');
                lineWidth = 0;
            }
            if (lineWidth > 0) {
                sb.append(' ');
                lineWidth += gap;
            }
            sb.append(word);
            lineWidth += wordWidth;
        }
        return sb.toString();
    }
    
    /**
     * Wraps each newline-separated paragraph on its own and keeps the original newlines between
     * them.
     */
    public static final String wrapText(final String s, final int font, final int width) {
        final StringBuffer sb = new StringBuffer(s.length());
        int index;
        // The bound i <= length lets a trailing newline produce a final empty paragraph instead of
        // being dropped.
        for (int i = 0; i <= s.length(); i = index + 1) {
            if ((index = s.indexOf(10, i)) == -1) {
                index = s.length();
            }
            sb.append(wrapLine(s.substring(i, index), font, width));
            if (index < s.length()) {
                sb.append(s.charAt(index));
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns the earliest position of any of the characters at or after from, or -1 when none is
     * found.
     */
    public static final int indexOfAny(final String s, final String chars, final int from) {
        int length = s.length();
        int n = chars.length();
        while (--n >= 0) {
            final int index;
            if ((index = s.indexOf(chars.charAt(n), from)) > 0) {
                length = Math.min(index, length);
            }
        }
        if (length < s.length()) {
            return length;
        }
        return -1;
    }
    
    /**
     * Replaces matches from left to right by recursing on the rest of the string, so inserted text
     * is not searched again. Example: ("a-b-c", "-", "+") gives "a+b+c".
     */
    public static final String replaceAll(final String s, final String target, final String replacement) {
        final int index;
        if ((index = s.indexOf(target)) < 0) {
            return s;
        }
        return new StringBuffer().append(s.substring(0, index)).append(replacement).append(replaceAll(s.substring(index + target.length()), target, replacement)).toString();
    }
    
    /**
     * Collapses "%%" to "%" first, then replaces numbered placeholders from the highest down so
     * that "%1" cannot consume the start of "%10". Example: "Loading: %1%%" with "50" gives
     * "Loading: 50%".
     */
    public static final String formatString(final String s, final String[] args) {
        String result = replaceAll(s, "%%", "%");
        int length = args.length;
        while (--length >= 0) {
            result = replaceAll(result, new StringBuffer().append("%").append(Integer.toString(length + 1)).toString(), args[length]);
        }
        return result;
    }
    
    public static final int getTileSetImage(final int n) {
        return GameMidlet.tileSetInfo[5 + n];
    }
    
    public static final int getTileWidth(final int n) {
        return GameMidlet.tileSetInfo[3 + n];
    }
    
    public static final int getTileHeight(final int n) {
        return GameMidlet.tileSetInfo[4 + n];
    }
    
    /**
     * Resource 9 is tile set 0; loading reads the header and decodes the same resource as an
     * image.
     */
    public static final int ensureTileSetLoaded(final int n) {
        final int tileSet = n - 9;
        if (GameMidlet.tileSetInfo[0 + tileSet] == 0) {
            loadTileSet(tileSet, n);
        }
        return tileSet;
    }
    
    /**
     * Tile size is the image size divided by the grid. Example: a 128x128 image in an 8x8 grid
     * gives 16x16 tiles.
     */
    private static final void setTileSet(final int n, final int n2, final int n3, final int n4) {
        GameMidlet.tileSetInfo[5 + n] = n2;
        GameMidlet.tileSetInfo[1 + n] = n3;
        GameMidlet.tileSetInfo[2 + n] = n4;
        GameMidlet.tileSetInfo[3 + n] = getImageWidth(n2) / n3;
        GameMidlet.tileSetInfo[4 + n] = getImageHeight(n2) / n4;
    }
    
    /**
     * The header int is read and the stream closed; prepareImage then decodes the resource into
     * the image slot of the same number.
     */
    private static final void loadTileSet(final int n, final int n2) {
        try {
            final InputStream openAssetStream = openAssetStream(n2);
            GameMidlet.tileSetInfo[0 + n] = readInt(openAssetStream);
            openAssetStream.close();
            final int prepareImage = prepareImage(n2);
            setTileSet(n, prepareImage, GameMidlet.tileSetColumns[n], GameMidlet.tileSetRows[n]);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Vibrates for n milliseconds only while vibration is enabled in the settings.
     */
    public static final void vibrate(final int n) {
        if (GameMidlet.vibrateEnabled) {
            Display.getDisplay(GameMidlet.instance).vibrate(n);
        }
    }
    
    public static final void setVibrateEnabled(final boolean vibrateEnabled) {
        GameMidlet.vibrateEnabled = vibrateEnabled;
    }
    
    public static final void setStage(final int stage) {
        GameMidlet.stage = stage;
    }
    
    public static final int getStage() {
        return GameMidlet.stage;
    }
    
    /**
     * Builds the game view into layer 0 and snaps the camera onto the hero, so a level with a hero
     * must already be loaded. Stage 1 keeps the world still and hides the HUD.
     */
    public static final void startGame() {
        GameMidlet.mainSlot = allocHudSlot();
        setMainMenu(GameMidlet.mainSlot);
        updateCamera();
        setStage(1);
    }
    
    /**
     * Like startGame but clears the overlay and enters stage 2, where the world updates. A message
     * saved before a reload is shown again.
     */
    public static final void continueGame() {
        GameMidlet.mainSlot = allocHudSlot();
        setMainMenu(GameMidlet.mainSlot);
        updateCamera();
        setSecondaryMenu(-1);
        if (GameMidlet.message != null) {
            showMessage(GameMidlet.message);
        }
        setStage(2);
    }
    
    public static final void returnToGame() {
        queueContinue();
    }
    
    /**
     * Title screen with image 0 as a panel; the left key resumes a running game or starts a new
     * one, the right key opens the menu. Title music 65 loops until an action stops it.
     */
    public static final void showMainMenu() {
        final int labelSlot = allocLabel(0, null);
        attachDialogSlot(labelSlot, allocPanel(0));
        if (isPlaying()) {
            setDialogButton(labelSlot, 0, "Resume", 0);
        }
        else {
            setDialogButton(labelSlot, 0, "Start", 1);
        }
        setDialogButton(labelSlot, 1, "Menu", 10);
        setSecondaryMenu(labelSlot);
        playMusicIfEnabled(ensureMusicLoaded(65), -1);
    }
    
    /**
     * The item count drops by one for each hidden entry: Resume when no game runs, Gadgets while
     * locked. Example: not playing and locked gives 5 of the 7 items.
     */
    private static final void buildMenuItems() {
        int n = GameMidlet.menuIds.length;
        if (!isPlaying()) {
            --n;
        }
        if (!GameMidlet.gadgetsUnlocked) {
            --n;
        }
        final String[] menuItems = new String[n];
        final int[] array = new int[n];
        int n2 = 0;
        for (int i = 0; i < GameMidlet.menuLabels.length; ++i) {
            // Resume is kept only while playing and Gadgets only when unlocked; all other entries
            // stay.
            if ((GameMidlet.menuIds[i] == 0) ? isPlaying() : (GameMidlet.menuIds[i] != 2 || GameMidlet.gadgetsUnlocked)) {
                menuItems[n2] = GameMidlet.menuLabels[i];
                array[n2] = GameMidlet.menuIds[i];
                ++n2;
            }
        }
        setMenuItems(GameMidlet.mainMenuSlot, menuItems, array);
    }
    
    public static final void showMenu() {
        final int labelSlot = allocLabel(1, "Menu");
        GameMidlet.mainMenuSlot = allocMenu(1);
        buildMenuItems();
        attachDialogSlot(labelSlot, GameMidlet.mainMenuSlot);
        setDialogButton(labelSlot, 1, "Back", 11);
        setSecondaryMenu(labelSlot);
    }
    
    /**
     * Item values are 200 plus the quest index so handleMenuAction can tell them apart from Back
     * (11); focus starts on the highest unlocked quest.
     */
    public static final void showQuestMenu() {
        final int labelSlot = allocLabel(3, "Quest");
        final int quests = getQuestCount();
        final int[] menuItems = new int[quests];
        final String[] menuItems2 = new String[quests];
        for (int i = 0; i < quests; ++i) {
            menuItems[i] = 200 + i;
            menuItems2[i] = formatString("Quest %1", new String[] { Integer.toString(i + 1) });
        }
        final int n = 3;
        final int allocMenu = allocMenu(n);
        setMenuItems(allocMenu, menuItems2, menuItems);
        setMenuSelection(allocMenu, quests - 1);
        attachDialogSlot(labelSlot, allocMenu);
        setDialogButton(labelSlot, 1, "Back", 11);
        setSecondaryMenu(labelSlot);
    }
    
    /**
     * Rebuilds the two labels from the current settings, keeping the item values 100 and 101.
     */
    private static final void refreshOptions() {
        final String[] menuItems = { formatString("Sound: %1", new String[] { GameMidlet.soundOn ? "on" : "off" }), formatString("Vibra: %1", new String[] { GameMidlet.vibraOn ? "on" : "off" }) };
        setMenuItems(GameMidlet.optionsSlot, menuItems, GameMidlet.optionIds);
    }
    
    public static final void showOptionsMenu() {
        final int labelSlot = allocLabel(2, "Options");
        GameMidlet.optionsSlot = allocMenu(2);
        refreshOptions();
        attachDialogSlot(labelSlot, GameMidlet.optionsSlot);
        setDialogButton(labelSlot, 1, "Back", 11);
        setSecondaryMenu(labelSlot);
    }
    
    /**
     * Non-wrapping scroll text, moved by the player rather than scrolling by itself.
     */
    public static final void showHelp() {
        final int labelSlot = allocLabel(6, "Help");
        attachDialogSlot(labelSlot, allocScrollText("Bubu has decided to get his hand on the magic Power Pants, which are currently in the possession of the old monk. This could be very interesting...\n\nControls:\n4 (left), 6 (right) - walk;\n2 (up) - jump;\n8 (down) - provoke;\n5 (fire) - fire;\n* - pick up, drop or use object;", false));
        setDialogButton(labelSlot, 1, "Back", 11);
        setSecondaryMenu(labelSlot);
    }
    
    /**
     * Called with 14 at the end of the game, where Next leads to the title screen; any other
     * caller gets Back to the menu.
     */
    public static final void showGadgets(final int n) {
        final int labelSlot = allocLabel(8, "Gadgets");
        attachDialogSlot(labelSlot, allocScrollText(formatString("Congratulations! You have finished Bubu: Power Pants.\nYou can now download free gadgets by following one of the links bellow in your WAP browser:\n\nWallpaper:\n%1\n\nRingtone:\n%2", new String[] { "www.gadgets.example/bubu2/bubu2_6.gif", "www.gadgets.example/bubu2/bubu2.mid" }), false));
        if (n == 14) {
            setDialogButton(labelSlot, 1, "Next", 14);
        }
        else {
            setDialogButton(labelSlot, 1, "Back", 11);
        }
        setSecondaryMenu(labelSlot);
    }
    
    /**
     * Wrapping text scrolls by itself and loops; the two tag lines are drawn as images by
     * drawTextLine.
     */
    public static final void showCredits() {
        final int labelSlot = allocLabel(7, "Credits");
        attachDialogSlot(labelSlot, allocScrollText("Bubu: Power Pants\n1.0.2\n\nLicense:\n\n<%mee%>\n\nDistribution:\n\n<%jabler%>\n\nDevelopment:\n\nNorthwind Games\n\nGame Engine:\n\nGEM Sapphire\nNorthwind Games\n\nProject:\nAlex Carter\n\nCharacters:\nBen Harlow\nChris Dalton\nDan Mercer\n\nTechnology:\nEvan Stone\n\nProgramming:\nFrank Rowe\n \nGraphics:\nGary Lund\n  \nSound:\nHenry Vale\n  \nTesting:\nIan Brook", true));
        setDialogButton(labelSlot, 1, "Back", 11);
        setSecondaryMenu(labelSlot);
    }
    
    /**
     * The first argument is the group id stored in the slot (0 title, 1 menu, 2 options, 3 quests,
     * 5 message, 6 help, 7 credits, 8 gadgets) and the second is the chosen value.
     */
    public static final void handleMenuAction(final int n, final int n2) {
        if (n == 0) {
            // Title music stops before any title action is carried out.
            stopMusic(ensureMusicLoaded(65));
            if (n2 == 1) {
                startLevel();
            }
            else if (n2 == 10) {
                showMenu();
            }
            else if (n2 == 0) {
                resumeGame();
            }
        }
        else if (n == 1) {
            // Saved before the chosen screen replaces the menu, so returning screens can restore
            // the scroll position.
            GameMidlet.selectedItem = getMenuScroll(GameMidlet.mainMenuSlot);
            if (n2 == 11) {
                showMainMenu();
            }
            else if (n2 == 0) {
                resumeGame();
            }
            else if (n2 == 1) {
                startLevel();
            }
            else if (n2 == 2) {
                showGadgets(11);
            }
            else if (n2 == 3) {
                showOptionsMenu();
            }
            else if (n2 == 4) {
                showHelp();
            }
            else if (n2 == 5) {
                showCredits();
            }
            else if (n2 == 6) {
                exitGame();
            }
        }
        else if (n == 3) {
            if (n2 >= 200) {
                // Value 200+i starts quest i.
                loadLevel(n2 - 200);
            }
            else {
                showMenu();
                // Back from a submenu refocuses the entry that opened it, by item id, then
                // restores the saved scroll.
                selectMenuItem(GameMidlet.mainMenuSlot, 1);
                setMenuScroll(GameMidlet.mainMenuSlot, GameMidlet.selectedItem);
            }
        }
        else if (n == 2) {
            if (n2 == 100) {
                // The setting is toggled first, so the click sound plays only if sound is now on.
                toggleSound();
                refreshOptions();
                playMusicOnce(ensureMusicLoaded(66));
            }
            else if (n2 == 101) {
                toggleVibrate();
                refreshOptions();
                vibrate(100);
            }
            else if (n2 == 11) {
                // Settings are written only when leaving the options screen, not on each toggle.
                saveSettings();
                showMenu();
                selectMenuItem(GameMidlet.mainMenuSlot, 3);
                setMenuScroll(GameMidlet.mainMenuSlot, GameMidlet.selectedItem);
            }
        }
        else if (n == 8) {
            if (n2 == 14) {
                showMainMenu();
            }
            else {
                showMenu();
                selectMenuItem(GameMidlet.mainMenuSlot, 2);
                setMenuScroll(GameMidlet.mainMenuSlot, GameMidlet.selectedItem);
            }
        }
        else if (n == 6) {
            showMenu();
            selectMenuItem(GameMidlet.mainMenuSlot, 4);
            setMenuScroll(GameMidlet.mainMenuSlot, GameMidlet.selectedItem);
        }
        else if (n == 7) {
            showMenu();
            selectMenuItem(GameMidlet.mainMenuSlot, 5);
            setMenuScroll(GameMidlet.mainMenuSlot, GameMidlet.selectedItem);
        }
        else if (n == 5) {
            if (n2 == 15) {
                closeMessage();
            }
            else if (n2 == 20) {
                queueLevelLoad();
            }
        }
    }
    
    /**
     * The root slot covers the 132x176 screen with equal outer and inner rectangles; both layers
     * start empty with the root as parent.
     */
    public static final void initUI() {
        final int slot = allocSlot(1);
        setSlotBounds(slot, 0, 0, 132, 176);
        setSlotRect(slot, GameMidlet.slotLeft[slot], GameMidlet.slotTop[slot], GameMidlet.slotWidth[slot], GameMidlet.slotHeight[slot]);
        int n = 2;
        while (--n >= 0) {
            GameMidlet.activeMenus[n] = slot;
            GameMidlet.menuSlots[n] = -1;
        }
    }
    
    /**
     * Frees the slot the layer held, which frees its children too, then parents and lays out the
     * new one; -1 just empties the layer.
     */
    private static final void setMenuSlot(final int n, final int n2) {
        if (GameMidlet.menuSlots[n] != -1) {
            freeSlot(GameMidlet.menuSlots[n]);
            GameMidlet.menuSlots[n] = -1;
        }
        GameMidlet.menuSlots[n] = n2;
        if (GameMidlet.menuSlots[n] != -1) {
            setSlotParent(GameMidlet.menuSlots[n], GameMidlet.activeMenus[n]);
            layoutSlot(GameMidlet.menuSlots[n]);
        }
    }
    
    public static final void setMainMenu(final int n) {
        setMenuSlot(0, n);
    }
    
    public static final void setSecondaryMenu(final int n) {
        setMenuSlot(1, n);
    }
    
    /**
     * Layer 0 is painted first so dialogs appear over the game. During a fade, black bars grow
     * from all four edges: the side bar is (13-t)*132/12/2 px wide, 5 px at t=12 and 66 px at t=1,
     * which covers the screen.
     */
    public static final void paintMenus(final Graphics graphics) {
        for (int i = 0; i < 2; ++i) {
            if (GameMidlet.menuSlots[i] != -1) {
                paintSlot(GameMidlet.menuSlots[i], graphics);
            }
        }
        if (GameMidlet.fadeTimer > 0) {
            final int n = (13 - GameMidlet.fadeTimer) * 132 / 12 / 2;
            final int n2 = (13 - GameMidlet.fadeTimer) * 176 / 12 / 2;
            fillRect(graphics, 0, 0, 132, n2, 0);
            fillRect(graphics, 0, 0, n, 176, 0);
            fillRect(graphics, 0, 176 - n2, 132, n2, 0);
            fillRect(graphics, 132 - n, 0, n, 176, 0);
        }
    }
    
    /**
     * The top layer gets the key first, and the search stops at the first slot that accepts it;
     * keys are ignored during a fade.
     */
    public static final void handleMenuKeyPress(final int n) {
        if (GameMidlet.fadeTimer <= 0) {
            int i = 2;
            while (--i >= 0) {
                if (GameMidlet.menuSlots[i] != -1 && handleSlotKey(GameMidlet.menuSlots[i], n)) {
                    break;
                }
            }
        }
    }
    
    /**
     * Both layers receive the key with no early stop, top layer first.
     */
    public static final void handleMenuKeyRepeat(final int n) {
        if (GameMidlet.fadeTimer <= 0) {
            int i = 2;
            while (--i >= 0) {
                if (GameMidlet.menuSlots[i] != -1) {
                    updateSlot(GameMidlet.menuSlots[i], n);
                }
            }
        }
    }
    
    /**
     * While fading, slots do not step; when the count reaches zero the stored action runs once.
     */
    public static final void updateMenus() {
        if (GameMidlet.fadeTimer > 0) {
            if (--GameMidlet.fadeTimer == 0) {
                handleAction(GameMidlet.fadeAction, GameMidlet.fadeValue);
            }
            return;
        }
        int i = 2;
        while (--i >= 0) {
            if (GameMidlet.menuSlots[i] != -1) {
                stepSlot(GameMidlet.menuSlots[i]);
            }
        }
    }
    
    public static final void handleAction(final int n, final int n2) {
        handleMenuAction(n, n2);
    }
    
    private static final void drawHudBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        tileImage(ensureImageLoaded(3), graphics, n, n2, n3, n4);
    }
    
    /**
     * The outline is drawn at w-1 by h-1 because drawRect covers one pixel more than its size; the
     * tiled fill then covers the same area.
     */
    public static final void drawFramedBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(0);
        graphics.drawRect(n, n2, n3 - 1, n4 - 1);
        drawHudBar(graphics, n, n2, n3, n4);
    }
    
    /**
     * Draws with BOTTOM|LEFT and positions right-aligned text by hand: 3 px inside the right edge
     * for anchor 8, otherwise 3 px in from the left, and 1 px higher for anchor 32.
     */
    private static final void drawLabel(final Graphics graphics, final String s, int n, int n2, final int n3) {
        final int font = getFont(42);
        final int stringWidth = getStringWidth(font, s);
        if ((n3 & 0x8) != 0x0) {
            n -= 3 + stringWidth;
        }
        else {
            n += 3;
        }
        if ((n3 & 0x20) != 0x0) {
            --n2;
        }
        graphics.setColor(16777215);
        drawText(font, graphics, s, n, n2, 36);
    }
    
    /**
     * Anchor 8 puts the label at the bottom right corner, 4 at the bottom left; other values draw
     * nothing.
     */
    public static final void drawMenuLabel(final Graphics graphics, final String s, final int n) {
        if (n == 8) {
            drawLabel(graphics, s, 132, 176, 40);
        }
        else if (n == 4) {
            drawLabel(graphics, s, 0, 176, 36);
        }
    }
    
    /**
     * A black line on top of a 16 px bar at y 160, the area where soft key labels are drawn.
     */
    public static final void drawFooter(final Graphics graphics) {
        graphics.setColor(0);
        graphics.drawLine(0, 160, 131, 160);
        drawHudBar(graphics, 0, 160, 132, 16);
    }
    
    /**
     * The title text is centred at x 66 on the baseline area of a 16 px bar at the top.
     */
    public static final void drawTitle(final Graphics graphics, final String s) {
        drawFramedBox(graphics, 0, 0, 132, 16);
        final int font = getFont(42);
        graphics.setColor(16777215);
        drawText(font, graphics, s, 66, 15, 33);
    }
    
    /**
     * A fade lasts 12 update frames before the action runs.
     */
    public static final void startFade(final int n, final int n2) {
        GameMidlet.fadeAction = n;
        GameMidlet.fadeValue = n2;
        GameMidlet.fadeTimer = 12;
    }
    
    /**
     * Searches from the top slot down for a free one and marks its kind; the result is -1 when all
     * 8 are in use.
     */
    public static final int allocSlot(final int n) {
        int n2 = GameMidlet.slotKinds.length;
        while (--n2 >= 0) {
            if (GameMidlet.slotKinds[n2] == 0) {
                GameMidlet.slotKinds[n2] = n;
                GameMidlet.slotParents[n2] = -1;
                GameMidlet.slotFocus[n2] = -1;
                break;
            }
        }
        return n2;
    }
    
    /**
     * A dialog frees its child and a scroll frame frees its text slot, so freeing the top slot
     * releases its whole tree.
     */
    public static final void freeSlot(final int n) {
        switch (GameMidlet.slotKinds[n]) {
            case 2: {
                clearDialogSlot(n);
                break;
            }
            case 5: {
                freeScrollText(n);
                break;
            }
        }
        GameMidlet.slotKinds[n] = 0;
    }
    
    public static final void setSlotParent(final int n, final int n2) {
        GameMidlet.slotParents[n] = n2;
    }
    
    public static final void setSlotBounds(final int n, final int n2, final int n3, final int n4, final int n5) {
        GameMidlet.slotLeft[n] = n2;
        GameMidlet.slotTop[n] = n3;
        GameMidlet.slotWidth[n] = n4;
        GameMidlet.slotHeight[n] = n5;
    }
    
    public static final void setSlotRect(final int n, final int n2, final int n3, final int n4, final int n5) {
        GameMidlet.baseLeft[n] = n2;
        GameMidlet.baseTop[n] = n3;
        GameMidlet.baseWidth[n] = n4;
        GameMidlet.baseHeight[n] = n5;
    }
    
    /**
     * Dispatches painting by slot kind; the root and free slots draw nothing.
     */
    public static final void paintSlot(final int n, final Graphics graphics) {
        switch (GameMidlet.slotKinds[n]) {
            case 2: {
                paintDialog(n, graphics);
                break;
            }
            case 3: {
                paintTextSlot(n, graphics);
                break;
            }
            case 4: {
                paintPanel(n, graphics);
                break;
            }
            case 5: {
                paintScrollSlot(n, graphics);
                break;
            }
            case 6: {
                paintMenu(n, graphics);
                break;
            }
            case 7: {
                paintBackground(n, graphics);
                break;
            }
        }
    }
    
    /**
     * Passes key events to the slot kinds that take them: dialogs forward to their child, menus
     * move focus, the game view moves the hero.
     */
    public static final void updateSlot(final int n, final int n2) {
        switch (GameMidlet.slotKinds[n]) {
            case 2: {
                updateDialog(n, n2);
                break;
            }
            case 6: {
                handleMenuNav(n, n2);
                break;
            }
            case 7: {
                handleSkillInput(n, n2);
                break;
            }
        }
    }
    
    /**
     * Soft key handling by kind; true means the key was used and lower layers should not see it.
     */
    public static final boolean handleSlotKey(final int n, final int n2) {
        switch (GameMidlet.slotKinds[n]) {
            case 2: {
                return handleDialogKey(n, n2);
            }
            case 6: {
                return handleMenuFire(n, n2);
            }
            case 7: {
                return handlePauseKey(n, n2);
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Per-frame step by kind: dialogs forward to their child, scroll text moves, the game view
     * runs the level.
     */
    public static final void stepSlot(final int n) {
        switch (GameMidlet.slotKinds[n]) {
            case 2: {
                stepDialog(n);
                break;
            }
            case 5: {
                updateScrollText(n);
                break;
            }
            case 7: {
                updateGameplay(n);
                break;
            }
        }
    }
    
    /**
     * Layout by kind; each kind reads its parent's inner rectangle, so the parent must be laid out
     * first.
     */
    public static final void layoutSlot(final int n) {
        switch (GameMidlet.slotKinds[n]) {
            case 2: {
                layoutDialog(n);
                break;
            }
            case 3: {
                layoutTextSlot(n);
                break;
            }
            case 4: {
                layoutPanel(n);
                break;
            }
            case 5: {
                layoutScrollSlot(n);
                break;
            }
            case 6: {
                layoutMenu(n);
                break;
            }
        }
    }
    
    /**
     * Turns a slot's group id and a chosen value into a menu action.
     */
    public static final void setFocusSlot(final int n, final int n2) {
        handleAction(GameMidlet.slotFocus[n], n2);
    }
    
    public static final int allocPanel(final int n) {
        GameMidlet.panelImage = n;
        return allocSlot(4);
    }
    
    /**
     * Draws the panel image centred in the slot's inner rectangle.
     */
    public static final void paintPanel(final int n, final Graphics graphics) {
        drawImage(ensureImageLoaded(GameMidlet.panelImage), graphics, GameMidlet.baseLeft[n] + GameMidlet.baseWidth[n] / 2, GameMidlet.baseTop[n] + GameMidlet.baseHeight[n] / 2, 3);
    }
    
    public static final void layoutPanel(final int n) {
        final int n2 = GameMidlet.slotParents[n];
        setSlotBounds(n, GameMidlet.baseLeft[n2], GameMidlet.baseTop[n2], GameMidlet.baseWidth[n2], GameMidlet.baseHeight[n2]);
        setSlotRect(n, GameMidlet.baseLeft[n2], GameMidlet.baseTop[n2], GameMidlet.baseWidth[n2], GameMidlet.baseHeight[n2]);
    }
    
    /**
     * The map arrays and the tile set are handed to the renderer, and its cached layer is dropped
     * so it is rebuilt from the current level on the next paint.
     */
    public static final int allocHudSlot() {
        final int slot = allocSlot(7);
        setMapData(GameMidlet.mapTilesW, GameMidlet.mapTilesH, ensureTileSetLoaded(GameMidlet.tileSetResource), GameMidlet.mapTiles, GameMidlet.mapFlags, 132, 176);
        return slot;
    }
    
    /**
     * Draws the world at the clamped camera position; the HUD appears only in stage 2.
     */
    public static final void paintBackground(final int n, final Graphics graphics) {
        paintWorld(graphics, getCameraX(), getCameraY());
        if (getStage() == 2) {
            paintHud(graphics);
        }
    }
    
    /**
     * Heart image 4 holds a full and an empty icon side by side: empty icons fill slots from
     * hearts/2 up to 2, full icons slots below, and an odd count draws half a full icon over the
     * next slot. Example: 5 gives full at 0 and 1, empty at 2 and a half icon at 2. Icons are
     * spaced by width plus a quarter.
     */
    private static final void paintHud(final Graphics graphics) {
        final int ensureImageLoaded = ensureImageLoaded(4);
        final int n = getImageWidth(ensureImageLoaded) / 2;
        final int n2 = n / 4;
        final int imageHeight = getImageHeight(ensureImageLoaded);
        final int hearts = getHearts();
        int n3 = 3;
        while (--n3 >= hearts / 2) {
            drawImageRegion(ensureImageLoaded, graphics, n, 0, n, imageHeight, 0, 4 + (n + n2) * n3, 4, 0);
        }
        int n4 = hearts / 2;
        while (--n4 >= 0) {
            drawImageRegion(ensureImageLoaded, graphics, 0, 0, n, imageHeight, 0, 4 + (n + n2) * n4, 4, 0);
        }
        if ((hearts & 0x1) != 0x0) {
            drawImageRegion(ensureImageLoaded, graphics, 0, 0, n / 2, imageHeight, 0, 4 + (n + n2) * (hearts / 2), 4, 0);
        }
        if (GameMidlet.hasWeapon) {
            final int ensureImageLoaded2 = ensureImageLoaded(5);
            final int n5 = 172 - getImageHeight(ensureImageLoaded2);
            // Energy bar: the right half of image 5 is the frame, and the left half is cut to
            // energy/2000 of its width. Example: energy 1000 and a 40 px image gives 10 of 20 px.
            final int n6 = GameMidlet.hero.energy * getImageWidth(ensureImageLoaded2) / 2 / 2000;
            drawImageRegion(ensureImageLoaded2, graphics, getImageWidth(ensureImageLoaded2) / 2, 0, getImageWidth(ensureImageLoaded2) / 2, getImageHeight(ensureImageLoaded2), 0, 4, n5, 0);
            drawImageRegion(ensureImageLoaded2, graphics, 0, 0, n6, getImageHeight(ensureImageLoaded2), 0, 4, n5, 0);
        }
        if (!isCarryingNothing()) {
            // Carried item kinds start at 3, so kind k uses sprite resource 18+k.
            final int ensureSpriteLoaded = ensureSpriteLoaded(21 + getCarriedItem() - 3);
            drawSprite(ensureSpriteLoaded, graphics, 0, 128 - (16 + getSpriteBaseX(ensureSpriteLoaded)) / 2, 172 - getSpriteBaseY(ensureSpriteLoaded));
        }
    }
    
    public static final void updateGameplay(final int n) {
        if (getStage() == 2) {
            updateLevel();
        }
    }
    
    public static final void handleSkillInput(final int n, final int n2) {
        if (getStage() == 2) {
            handleKey(n2);
        }
    }
    
    /**
     * Any soft key during play opens the menu at once, because queueMenu runs its commands
     * immediately.
     */
    public static final boolean handlePauseKey(final int n, final int n2) {
        queueMenu();
        return true;
    }
    
    /**
     * Resets the shared item arrays and scroll, so the caller must set items before layout reads
     * their count.
     */
    public static final int allocMenu(final int n) {
        GameMidlet.menuItemLabels = null;
        GameMidlet.menuItemValues = null;
        GameMidlet.menuFocusIndex = 0;
        GameMidlet.menuScrollIndex = 0;
        final int slot = allocSlot(6);
        GameMidlet.slotFocus[slot] = n;
        return slot;
    }
    
    public static final void setMenuItems(final int n, final String[] menuItemLabels, final int[] menuItemValues) {
        GameMidlet.menuItemLabels = menuItemLabels;
        GameMidlet.menuItemValues = menuItemValues;
    }
    
    /**
     * Clamps focus into the list, then moves the five-row window just enough to include it.
     * Example: focus 6 with scroll 0 gives scroll 2, rows 2 to 6.
     */
    public static final void setMenuSelection(final int n, final int n2) {
        GameMidlet.menuFocusIndex = clampValue(n2, 0, GameMidlet.menuItemValues.length - 1);
        if (GameMidlet.menuFocusIndex < GameMidlet.menuScrollIndex) {
            GameMidlet.menuScrollIndex = GameMidlet.menuFocusIndex;
        }
        else if (GameMidlet.menuFocusIndex > GameMidlet.menuScrollIndex + 5 - 1) {
            GameMidlet.menuScrollIndex = GameMidlet.menuFocusIndex - 5 + 1;
        }
    }
    
    /**
     * Focuses the item whose value matches; if none matches, focus stays unchanged.
     */
    public static final void selectMenuItem(final int n, final int n2) {
        int n3 = GameMidlet.menuItemValues.length;
        while (--n3 >= 0) {
            if (GameMidlet.menuItemValues[n3] == n2) {
                setMenuSelection(n, n3);
                break;
            }
        }
    }
    
    public static final int getMenuScroll(final int n) {
        return GameMidlet.menuScrollIndex;
    }
    
    public static final void setMenuScroll(final int n, final int menuScrollIndex) {
        GameMidlet.menuScrollIndex = menuScrollIndex;
    }
    
    /**
     * Shows up to 5 rows spaced evenly: gap = (height - rows*fontHeight)/(rows+1). Example: height
     * 100, five 14 px rows gives a gap of 5. The focused row gets a filled highlight behind its
     * text.
     */
    public static final void paintMenu(final int n, final Graphics graphics) {
        drawFramedBox(graphics, GameMidlet.slotLeft[n], GameMidlet.slotTop[n], GameMidlet.slotWidth[n], GameMidlet.slotHeight[n]);
        final int font = getFont(42);
        final int min = Math.min(5, GameMidlet.menuItemValues.length);
        final int n2 = getFontHeight(font) - getFontBaseline(font);
        final int n3 = (GameMidlet.slotHeight[n] - min * getFontHeight(font)) / (min + 1);
        final int fontHeight = getFontHeight(font);
        int n4 = GameMidlet.slotTop[n] + n3 + n2 / 2;
        for (int i = GameMidlet.menuScrollIndex; i < GameMidlet.menuScrollIndex + min; ++i) {
            if (i == GameMidlet.menuFocusIndex) {
                graphics.setColor(6736913);
                graphics.fillRect(GameMidlet.slotLeft[n], n4, GameMidlet.slotWidth[n], fontHeight);
            }
            graphics.setColor(16777215);
            drawText(font, graphics, GameMidlet.menuItemLabels[i], GameMidlet.slotLeft[n] + GameMidlet.slotWidth[n] / 2, n4, 17);
            n4 += fontHeight + n3;
        }
        drawMenuLabel(graphics, "Select", 4);
    }
    
    /**
     * Mask 16 chooses the focused item, and masks 1 and 2 move focus back or forward with a click
     * sound.
     */
    public static final void handleMenuNav(final int n, final int n2) {
        final int keyMask = GameCanvas.getKeyMask(n2);
        if (keyMask == 16) {
            playMusicOnce(ensureMusicLoaded(66));
            setFocusSlot(n, GameMidlet.menuItemValues[GameMidlet.menuFocusIndex]);
        }
        else if (keyMask == 1) {
            playMusicOnce(ensureMusicLoaded(67));
            setMenuSelection(n, GameMidlet.menuFocusIndex - 1);
        }
        else if (keyMask == 2) {
            playMusicOnce(ensureMusicLoaded(67));
            setMenuSelection(n, GameMidlet.menuFocusIndex + 1);
        }
    }
    
    /**
     * Only soft key 0 chooses the focused item; key 1 falls through to the dialog's own button.
     */
    public static final boolean handleMenuFire(final int n, final int n2) {
        if (n2 == 0) {
            playMusicOnce(ensureMusicLoaded(66));
            setFocusSlot(n, GameMidlet.menuItemValues[GameMidlet.menuFocusIndex]);
            return true;
        }
        return false;
    }
    
    /**
     * The menu takes the parent's inner width, two font heights per item up to the parent's
     * height, and sits at the bottom of that area. Example: 5 items of 14 px want 140, capped at
     * 134.
     */
    public static final void layoutMenu(final int n) {
        final int n2 = GameMidlet.slotParents[n];
        GameMidlet.slotLeft[n] = GameMidlet.baseLeft[n2];
        GameMidlet.slotTop[n] = GameMidlet.baseTop[n2];
        GameMidlet.slotWidth[n] = GameMidlet.baseWidth[n2];
        GameMidlet.slotHeight[n] = GameMidlet.baseHeight[n2];
        final int font = getFont(42);
        GameMidlet.slotHeight[n] = Math.min(2 * GameMidlet.menuItemValues.length * getFontHeight(font), GameMidlet.slotHeight[n]);
        GameMidlet.slotTop[n] = GameMidlet.baseTop[n2] + GameMidlet.baseHeight[n2] - GameMidlet.slotHeight[n];
    }
    
    /**
     * A dialog with an optional title, no buttons and no child; the group id goes to slotFocus for
     * its button actions.
     */
    public static final int allocLabel(final int n, final String s) {
        final int slot = allocSlot(2);
        GameMidlet.dialogTexts[slot][1] = null;
        GameMidlet.dialogTexts[slot][0] = null;
        GameMidlet.dialogValues[slot][1] = -1;
        GameMidlet.dialogValues[slot][0] = -1;
        GameMidlet.dialogTitles[slot] = s;
        GameMidlet.dialogSlots[slot] = -1;
        GameMidlet.slotFocus[slot] = n;
        return slot;
    }
    
    public static final void clearDialogSlot(final int n) {
        if (GameMidlet.dialogSlots[n] != -1) {
            freeSlot(GameMidlet.dialogSlots[n]);
            GameMidlet.dialogSlots[n] = -1;
        }
    }
    
    /**
     * Drawn in order: title bar, footer bar, soft key labels, then the child on top.
     */
    public static final void paintDialog(final int n, final Graphics graphics) {
        if (GameMidlet.dialogTitles[n] != null) {
            drawTitle(graphics, GameMidlet.dialogTitles[n]);
        }
        drawFooter(graphics);
        if (GameMidlet.dialogTexts[n][0] != null) {
            drawMenuLabel(graphics, GameMidlet.dialogTexts[n][0], 4);
        }
        if (GameMidlet.dialogTexts[n][1] != null) {
            drawMenuLabel(graphics, GameMidlet.dialogTexts[n][1], 8);
        }
        if (GameMidlet.dialogSlots[n] != -1) {
            paintSlot(GameMidlet.dialogSlots[n], graphics);
        }
    }
    
    public static final void updateDialog(final int n, final int n2) {
        if (GameMidlet.dialogSlots[n] != -1) {
            updateSlot(GameMidlet.dialogSlots[n], n2);
        }
    }
    
    public static final void stepDialog(final int n) {
        if (GameMidlet.dialogSlots[n] != -1) {
            stepSlot(GameMidlet.dialogSlots[n]);
        }
    }
    
    /**
     * The child gets the key first; otherwise the button value for that soft key index is
     * dispatched. It returns true in both cases, so a dialog keeps soft keys from the layer below.
     */
    public static final boolean handleDialogKey(final int n, final int n2) {
        if (GameMidlet.dialogSlots[n] != -1 && handleSlotKey(GameMidlet.dialogSlots[n], n2)) {
            return true;
        }
        if (GameMidlet.dialogValues[n][n2] != -1) {
            setFocusSlot(n, GameMidlet.dialogValues[n][n2]);
        }
        return true;
    }
    
    /**
     * Content area from y 21 to 155, between the 16 px title bar and the footer at 160.
     */
    public static final void layoutDialog(final int n) {
        GameMidlet.baseWidth[n] = 132;
        GameMidlet.baseHeight[n] = 134;
        GameMidlet.baseLeft[n] = 0;
        GameMidlet.baseTop[n] = 21;
        if (GameMidlet.dialogSlots[n] != -1) {
            layoutSlot(GameMidlet.dialogSlots[n]);
        }
    }
    
    public static final void setDialogButton(final int n, final int n2, final String s, final int n3) {
        GameMidlet.dialogTexts[n][n2] = s;
        GameMidlet.dialogValues[n][n2] = n3;
    }
    
    /**
     * Any previous child is freed before the new one is attached.
     */
    public static final void attachDialogSlot(final int n, final int n2) {
        if (GameMidlet.dialogSlots[n] != -1) {
            freeSlot(GameMidlet.dialogSlots[n]);
            GameMidlet.dialogSlots[n] = -1;
        }
        setSlotParent(n2, n);
        GameMidlet.dialogSlots[n] = n2;
    }
    
    /**
     * Wrapped text gets a trailing newline, which splits into a blank line between repetitions of
     * the loop.
     */
    public static final int allocText(final String textBody, final boolean textWrapping) {
        final int slot = allocSlot(3);
        GameMidlet.textBody = textBody;
        GameMidlet.textWrapping = textWrapping;
        if (GameMidlet.textWrapping) {
            GameMidlet.textBody = new StringBuffer().append(GameMidlet.textBody).append('\n').toString();
        }
        return slot;
    }
    
    // draws one text line, or a logo for the special tag lines; returns the height used
    private static final int drawTextLine(final int n, final Graphics graphics, final String s, final int n2) {
        // Null lines count as one font height, the same as measureTextLine, so painting and
        // measuring agree.
        final int font = getFont(42);
        final int fontHeight = getFontHeight(font);
        if (s == null) {
            return fontHeight;
        }
        if (!s.equals("<%jabler%>") && !s.equals("<%mee%>")) {
            graphics.setColor(16777215);
            drawText(font, graphics, s, 0, n2, 20);
            return fontHeight;
        }
        final int ensureImageLoaded = ensureImageLoaded(s.equals("<%jabler%>") ? 2 : 1);
        drawImage(ensureImageLoaded, graphics, GameMidlet.slotWidth[n] / 2, n2, 17);
        return getImageHeight(ensureImageLoaded);
    }
    
    /**
     * Must give the same heights as drawTextLine, or the scroll limits will not match what is
     * painted.
     */
    private static final int measureTextLine(final String s) {
        final int fontHeight = getFontHeight(getFont(42));
        if (s == null) {
            return fontHeight;
        }
        if (!s.equals("<%jabler%>") && !s.equals("<%mee%>")) {
            return fontHeight;
        }
        return getImageHeight(ensureImageLoaded(s.equals("<%jabler%>") ? 2 : 1));
    }
    
    public static final void paintTextSlot(final int n, final Graphics graphics) {
        graphics.setClip(GameMidlet.baseLeft[n], GameMidlet.baseTop[n], GameMidlet.baseWidth[n], GameMidlet.baseHeight[n]);
        graphics.translate(GameMidlet.baseLeft[n], GameMidlet.baseTop[n]);
        int textScrollOffset = -(GameMidlet.textScrollOffset >> 12);
        int i = 0;
        while (textScrollOffset < GameMidlet.baseHeight[n]) {
            if (i >= GameMidlet.textLines.length) {
                if (!GameMidlet.textWrapping) {
                    break;
                }
                i -= GameMidlet.textLines.length;
            }
            textScrollOffset += drawTextLine(n, graphics, GameMidlet.textLines[i], textScrollOffset);
            ++i;
        }
        graphics.translate(-GameMidlet.baseLeft[n], -GameMidlet.baseTop[n]);
        graphics.setClip(0, 0, 132, 176);
    }
    
    /**
     * Wrapping text keeps the offset modulo the total height, so it can be negative and the text
     * starts below the top edge. Otherwise the offset is clamped to [0, total - view]; text
     * shorter than the view clamps to 0.
     */
    public static final void setTextScroll(final int n, final int n2) {
        if (GameMidlet.textWrapping) {
            GameMidlet.textScrollOffset = ((GameMidlet.textTotalHeight != 0) ? (n2 % GameMidlet.textTotalHeight) : n2);
        }
        else {
            GameMidlet.textScrollOffset = clampValue(n2, 0, GameMidlet.textTotalHeight - GameMidlet.textViewHeight);
        }
    }
    
    public static final void scrollText(final int n, final int n2) {
        setTextScroll(n, GameMidlet.textScrollOffset + n2);
    }
    
    /**
     * Fills the parent's inner area, wraps the body to its width and sums the line heights in
     * fixed point. Wrapping text starts one view height back, so its first line rises in from the
     * bottom.
     */
    public static final void layoutTextSlot(final int n) {
        final int n2 = GameMidlet.slotParents[n];
        setSlotBounds(n, GameMidlet.baseLeft[n2], GameMidlet.baseTop[n2], GameMidlet.baseWidth[n2], GameMidlet.baseHeight[n2]);
        setSlotRect(n, GameMidlet.baseLeft[n2], GameMidlet.baseTop[n2], GameMidlet.baseWidth[n2], GameMidlet.baseHeight[n2]);
        GameMidlet.textLineSpan = measureTextLine("") << 12;
        GameMidlet.textLines = splitString(wrapText(GameMidlet.textBody, getFont(42), GameMidlet.baseWidth[n]), '\n');
        int n3 = 0;
        int n4 = GameMidlet.textLines.length;
        while (--n4 >= 0) {
            n3 += measureTextLine(GameMidlet.textLines[n4]);
        }
        GameMidlet.textTotalHeight = n3 << 12;
        GameMidlet.textViewHeight = GameMidlet.baseHeight[n] << 12;
        setTextScroll(n, GameMidlet.textWrapping ? (-GameMidlet.textViewHeight) : 0);
    }
    
    /**
     * A frame slot (kind 5) with a text slot child; the text slot index is shared, so only one
     * scroll text exists at a time.
     */
    public static final int allocScrollText(final String s, final boolean scrollTextWrap) {
        final int slot = allocSlot(5);
        GameMidlet.scrollTextWrap = scrollTextWrap;
        GameMidlet.scrollTextSlot = allocText(s, scrollTextWrap);
        setSlotParent(GameMidlet.scrollTextSlot, slot);
        return slot;
    }
    
    /**
     * Finds the text slot whose parent is this frame and frees it.
     */
    public static final void freeScrollText(final int n) {
        int i;
        for (i = GameMidlet.slotKinds.length - 1; i >= 0 && (GameMidlet.slotKinds[i] != 3 || GameMidlet.slotParents[i] != n); --i) {}
        freeSlot(i);
        if (i == GameMidlet.scrollTextSlot) {
            GameMidlet.scrollTextSlot = -1;
        }
    }
    
    public static final void paintScrollSlot(final int n, final Graphics graphics) {
        drawFramedBox(graphics, GameMidlet.slotLeft[n], GameMidlet.slotTop[n], GameMidlet.slotWidth[n], GameMidlet.slotHeight[n]);
        paintTextSlot(GameMidlet.scrollTextSlot, graphics);
    }
    
    /**
     * Moves by 566/4096 of a line height per frame, about 0.14 line. Wrapping text moves by
     * itself; otherwise key bits 1 and 2 scroll back or forward.
     */
    public static final void updateScrollText(final int n) {
        if (GameMidlet.scrollTextWrap) {
            final int multiplyFixed = multiplyFixed(566, GameMidlet.textLineSpan);
            scrollText(GameMidlet.scrollTextSlot, multiplyFixed);
        }
        else {
            final int multiplyFixed2 = multiplyFixed(566, GameMidlet.textLineSpan);
            if ((GameCanvas.keyState & 0x1) != 0x0) {
                scrollText(GameMidlet.scrollTextSlot, -multiplyFixed2);
            }
            else if ((GameCanvas.keyState & 0x2) != 0x0) {
                scrollText(GameMidlet.scrollTextSlot, multiplyFixed2);
            }
        }
    }
    
    /**
     * Lays out twice: first at full size to measure the text, then shrinks the frame to the text
     * height plus a 10 px margin, bottom-aligns it in the parent and lays out the text again.
     * Example: a 40 px text in a 134 px area at 21 gives a 50 px frame starting at y 105.
     */
    public static final void layoutScrollSlot(final int n) {
        final int n2 = GameMidlet.slotParents[n];
        setSlotBounds(n, GameMidlet.baseLeft[n2], GameMidlet.baseTop[n2], GameMidlet.baseWidth[n2], GameMidlet.baseHeight[n2]);
        GameMidlet.baseLeft[n] = GameMidlet.slotLeft[n] + 5;
        GameMidlet.baseTop[n] = GameMidlet.slotTop[n] + 5;
        GameMidlet.baseWidth[n] = GameMidlet.slotWidth[n] - 10;
        GameMidlet.baseHeight[n] = GameMidlet.slotHeight[n] - 10;
        layoutTextSlot(GameMidlet.scrollTextSlot);
        GameMidlet.baseHeight[n] = GameMidlet.textTotalHeight >> 12;
        GameMidlet.slotHeight[n] = Math.min(GameMidlet.baseHeight[n] + 10, GameMidlet.slotHeight[n]);
        GameMidlet.baseHeight[n] = Math.min(GameMidlet.baseHeight[n], GameMidlet.slotHeight[n] - 10);
        GameMidlet.slotTop[n] = GameMidlet.baseTop[n2] + GameMidlet.baseHeight[n2] - GameMidlet.slotHeight[n];
        GameMidlet.baseTop[n] = GameMidlet.slotTop[n] + 5;
        layoutTextSlot(GameMidlet.scrollTextSlot);
    }
    
    // advances each cheat sequence on a matching key and fires it when complete
    public static final void checkCheatCodes(final int n) {
        // A wrong key resets that sequence to its start; that key is not checked again as a first
        // key.
        int i = 2;
        while (--i >= 0) {
            if (GameMidlet.cheatSequences[i][GameMidlet.cheatProgress[i]] == n) {
                if (++GameMidlet.cheatProgress[i] == GameMidlet.cheatSequences[i].length) {
                    GameMidlet.cheatProgress[i] = 0;
                    if (i < 2) {
                        toggleCheat(i);
                    }
                    else if (!isCheatUnlocked(i)) {
                        continue;
                    }
                    GameMidlet.cheatActive = i;
                    GameMidlet.cheatTimer = 12;
                }
                continue;
            }
            GameMidlet.cheatProgress[i] = 0;
        }
    }
    
    /**
     * The timer drops once per paint, so the message covers a black screen for 12 painted frames.
     * Toggle cheats add their new state.
     */
    public static final void paintCheatMessage(final Graphics graphics) {
        if (GameMidlet.cheatTimer > 0) {
            --GameMidlet.cheatTimer;
            fillRect(graphics, 0, 0, 132, 176, 0);
            final StringBuffer sb = new StringBuffer(GameMidlet.cheatNames[GameMidlet.cheatActive]);
            if (GameMidlet.cheatActive < 2) {
                sb.append(' ').append(GameMidlet.cheatStates[GameMidlet.cheatActive] ? "On" : "Off");
            }
            graphics.setColor(16777215);
            drawText(getFont(42), graphics, sb.toString(), 66, 88, 65);
        }
    }
    
    public static final boolean isCheatOn(final int n) {
        return GameMidlet.cheatStates[n];
    }
    
    private static final boolean isCheatUnlocked(final int n) {
        return false;
    }
    
    private static final void toggleCheat(final int n) {
        GameMidlet.cheatStates[n] = !GameMidlet.cheatStates[n];
    }
    
    // loading steps are queued and run one per frame while the progress screen shows
    public static final void queueCommand(final int n) {
        // Each new command restarts the progress count from the commands now pending, and switches
        // to the loading screen.
        GameMidlet.commandQueue[GameMidlet.queueTail] = n;
        GameMidlet.queueTail = (GameMidlet.queueTail + 1) % 32;
        GameMidlet.commandsDone = 0;
        // wrapIndex turns the ring distance into a pending count even after the tail wraps.
        // Example: head 30, tail 2 gives 4.
        GameMidlet.commandTotal = wrapIndex(GameMidlet.queueTail - GameMidlet.queueHead, 0, 32);
        setScreenState(1);
    }
    
    /**
     * One command per frame, so the loading screen is painted between steps.
     */
    public static final void processCommands() {
        processNextCommand();
    }
    
    /**
     * Runs every pending command now, including any they queue; the last one switches back to
     * state 2, so the loading screen never appears.
     */
    public static final void flushCommands() {
        while (GameMidlet.queueHead != GameMidlet.queueTail) {
            processNextCommand();
        }
    }
    
    private static final void processNextCommand() {
        if (GameMidlet.queueHead != GameMidlet.queueTail) {
            // The command runs before the head advances, so commands it queues are added after the
            // ones still waiting.
            executeCommand(GameMidlet.commandQueue[GameMidlet.queueHead]);
            ++GameMidlet.commandsDone;
            GameMidlet.queueHead = (GameMidlet.queueHead + 1) % 32;
        }
        if (GameMidlet.queueHead == GameMidlet.queueTail) {
            setScreenState(2);
        }
    }
    
    /**
     * Progress is done*100/total. Example: 3 of 7 shows 42%.
     */
    public static final void paintLoading(final Graphics graphics) {
        fillRect(graphics, 0, 0, 132, 176, 0);
        int n = 0;
        if (GameMidlet.commandTotal > 0) {
            n = GameMidlet.commandsDone * 100 / GameMidlet.commandTotal;
        }
        graphics.setColor(16777215);
        drawText(getFont(42), graphics, formatString("Loading: %1%%", new String[] { Integer.toString(n) }), 66, 88, 65);
    }
    
    /**
     * 0 to 6 load assets (3 does nothing), 7 reloads the level, 8 reads settings and progress, 9
     * loads level 0, 10 the music, 11 to 13 open screens, 14 and 15 build the game view, 16
     * unlocks gadgets and saves.
     */
    private static final void executeCommand(final int n) {
        if (n == 0) {
            ensureImageLoaded(0);
        }
        else if (n == 1) {
            ensureImageLoaded(1);
            ensureImageLoaded(2);
            ensureImageLoaded(3);
        }
        else if (n == 2) {
            ensureTileSetLoaded(GameMidlet.tileSetResource);
        }
        else if (n == 3) {}
        else if (n == 4) {
            ensureImageLoaded(5);
            ensureImageLoaded(4);
        }
        else if (n == 5) {
            for (int i = 10; i < 26; ++i) {
                ensureSpriteLoaded(i);
            }
        }
        else if (n == 6) {
            for (int j = 26; j < 42; ++j) {
                ensureAnimationsLoaded(j);
            }
        }
        else if (n == 7) {
            // Backdrop images 6 to 8 are released before resumeLevel loads the level's backdrop
            // again.
            unloadLevel();
            releaseImage(6);
            releaseImage(7);
            releaseImage(8);
            resumeLevel();
        }
        else if (n == 8) {
            loadSettings();
            loadGame();
        }
        else if (n == 9) {
            // Level 0 at entry 0 provides the world drawn behind the title screen.
            loadLevelData(0, 0);
        }
        else if (n == 10) {
            for (int k = 65; k < 80; ++k) {
                ensureMusicLoaded(k);
            }
        }
        else if (n == 11) {
            showMainMenu();
        }
        else if (n == 12) {
            showMenu();
        }
        else if (n == 13) {
            showGadgets(14);
        }
        else if (n == 14) {
            startGame();
        }
        else if (n == 15) {
            continueGame();
        }
        else if (n == 16) {
            unlockGadgets();
            saveSettings();
        }
    }
    
    /**
     * Order matters: settings and progress, then a level and its tile set, before command 14
     * builds the game view from that map; command 11 then opens the title screen on top.
     */
    public static final void queueInitCommands() {
        queueCommand(8);
        queueCommand(9);
        queueCommand(10);
        queueCommand(2);
        queueCommand(3);
        queueCommand(14);
        queueCommand(11);
    }
    
    /**
     * Runs through the loading screen: reload the level, then show the game view with the world
     * updating.
     */
    public static final void queueLevelLoad() {
        queueCommand(7);
        queueCommand(15);
    }
    
    /**
     * Rebuilds the game view, then the menu over it, at once.
     */
    public static final void queueMenu() {
        queueCommand(14);
        queueCommand(12);
        flushCommands();
    }
    
    public static final void queueTitle() {
        queueCommand(14);
        queueCommand(11);
        flushCommands();
    }
    
    /**
     * Not flushed, so the end sequence passes through the loading screen before the gadgets
     * screen.
     */
    public static final void queueFinalScene() {
        queueCommand(14);
        queueCommand(16);
        queueCommand(13);
    }
    
    public static final void queueContinue() {
        queueCommand(15);
        flushCommands();
    }
    
    /**
     * All names start with '/', so they are looked up from the root of the application's
     * resources.
     */
    private static final InputStream openResource(final String s) {
        return GameMidlet.resourceNames.getClass().getResourceAsStream(s);
    }
    
    // a packed resource starts with a table of offsets; entry n gives its start and length
    private static final byte[] readPackedResource(final String name, final int n) throws IOException {
        // Table entry n is at byte n*4: a two-byte offset from the file start, then a two-byte
        // length. Example: n=2 reads at byte 8 and, for offset 300, skips 300-12 = 288 bytes to
        // reach the data.
        final DataInputStream dataInputStream = new DataInputStream(openResource(name));
        dataInputStream.skip(n << 2);
        final int unsignedShort = dataInputStream.readUnsignedShort();
        final int unsignedShort2 = dataInputStream.readUnsignedShort();
        dataInputStream.skip(unsignedShort - (n << 2) - 4);
        final byte[] b = new byte[unsignedShort2];
        dataInputStream.readFully(b);
        dataInputStream.close();
        return b;
    }
    
    /**
     * Packed entries are read in full into memory, then wrapped in a stream.
     */
    public static final InputStream openAssetStream(final int n) {
        final String s = GameMidlet.resourceNames[n];
        if (s.indexOf(58) != -1) {
            return new ByteArrayInputStream(readAsset(n));
        }
        return openResource(s);
    }
    
    /**
     * Returns the asset bytes, or null if any step fails; plain resources are read in 256-byte
     * chunks.
     */
    public static final byte[] readAsset(final int n) {
        try {
            final String s = GameMidlet.resourceNames[n];
            if (s.indexOf(58) != -1) {
                return readPackedResource(s.substring(0, s.indexOf(58)), Integer.parseInt(s.substring(s.indexOf(58) + 1)));
            }
            final InputStream openAssetStream = openAssetStream(n);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] b = new byte[256];
            int read;
            while ((read = openAssetStream.read(b, 0, b.length)) > 0) {
                byteArrayOutputStream.write(b, 0, read);
            }
            openAssetStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Resource 42 becomes a small bold proportional system font; other ids are left unset.
     */
    public static final void initFontDefault(final int n, final int n2) {
        if (n2 == 42) {
            initFont(n, 64, 1, 8);
        }
    }
    
    /**
     * Loads the length-prefixed bytecode and stops all running scripts, but keeps the script
     * variables, so the quest and carried item survive a level reload.
     */
    public static final void loadScript(final DataInputStream dataInputStream) {
        try {
            dataInputStream.readFully(GameMidlet.scriptBytes = new byte[dataInputStream.readUnsignedShort()]);
            resetCounters();
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Marks all four script slots idle and not waiting; stack counts become -1 until startScript
     * sets them to 0.
     */
    private static final void resetCounters() {
        fillArray(GameMidlet.scriptPc, -1);
        fillArray(GameMidlet.scriptWait, -1);
        fillArray(GameMidlet.scriptStackCounts, -1);
        fillArray(GameMidlet.scriptStackBCounts, -1);
    }
    
    /**
     * Also clears the variables, which loadLevel uses to start a new game.
     */
    public static final void resetScript() {
        resetCounters();
        fillArray(GameMidlet.scriptVars, 0);
    }
    
    /**
     * Each active, non-waiting script runs until it ends or starts waiting, all within the current
     * frame.
     */
    public static final void runScripts() {
        int i = 4;
        while (--i >= 0) {
            if (GameMidlet.scriptPc[i] != -1 && GameMidlet.scriptWait[i] == -1) {
                runScript(i);
            }
        }
    }
    
    /**
     * Takes the lowest idle slot, starting at the given byte offset with empty stacks.
     */
    public static final int startScript(final int n) {
        int n2;
        for (n2 = 0; GameMidlet.scriptPc[n2] != -1; ++n2) {}
        GameMidlet.scriptPc[n2] = n;
        GameMidlet.scriptStackCounts[n2] = 0;
        GameMidlet.scriptStackBCounts[n2] = 0;
        return n2;
    }
    
    /**
     * Does at least one step, then keeps stepping until the script ends or waits.
     */
    public static final void runScript(final int n) {
        do {
            stepScript(n);
        } while (GameMidlet.scriptPc[n] != -1 && GameMidlet.scriptWait[n] == -1);
    }
    
    /**
     * Wakes every script waiting on the id; closeMessage uses 1001 to resume scripts waiting for a
     * message to close.
     */
    public static final void stopScriptsWaiting(final int n) {
        int n2 = 4;
        while (--n2 >= 0) {
            if (GameMidlet.scriptWait[n2] == n) {
                GameMidlet.scriptWait[n2] = -1;
            }
        }
    }
    
    /**
     * Each script owns 8 entries starting at n*8; the count is the next free index.
     */
    public static final void pushScriptValue(final int n, final int n2) {
        GameMidlet.scriptStackA[(n << 3) + GameMidlet.scriptStackCounts[n]] = n2;
        ++GameMidlet.scriptStackCounts[n];
    }
    
    public static final int popScriptValue(final int n) {
        --GameMidlet.scriptStackCounts[n];
        return GameMidlet.scriptStackA[(n << 3) + GameMidlet.scriptStackCounts[n]];
    }
    
    public static final void pushScriptStack(final int n, final int n2) {
        GameMidlet.scriptStackB[(n << 3) + GameMidlet.scriptStackBCounts[n]] = n2;
        ++GameMidlet.scriptStackBCounts[n];
    }
    
    public static final int popScriptStack(final int n) {
        --GameMidlet.scriptStackBCounts[n];
        return GameMidlet.scriptStackB[(n << 3) + GameMidlet.scriptStackBCounts[n]];
    }
    
    public static final int getScriptVar(final int n) {
        return GameMidlet.scriptVars[n];
    }
    
    public static final void setScriptVar(final int n, final int n2) {
        GameMidlet.scriptVars[n] = n2;
    }
    
    /**
     * Big-endian int at a byte offset, used by the push-immediate opcode.
     */
    private static final int readScriptInt(final int n) {
        return (GameMidlet.scriptBytes[n] & 0xFF) << 24 | (GameMidlet.scriptBytes[n + 1] & 0xFF) << 16 | (GameMidlet.scriptBytes[n + 2] & 0xFF) << 8 | (GameMidlet.scriptBytes[n + 3] & 0xFF) << 0;
    }
    
    // executes one instruction of script n; returns go on the first stack, operands on the second
    private static final void stepScript(final int n) {
        switch (GameMidlet.scriptBytes[GameMidlet.scriptPc[n]] & 0xFF) {
            case 0: {
                // Opcode 0 returns to the popped address, or ends the script when no return
                // address is left.
                if (GameMidlet.scriptStackCounts[n] > 0) {
                    GameMidlet.scriptPc[n] = popScriptValue(n);
                    break;
                }
                GameMidlet.scriptPc[n] = -1;
                break;
            }
            case 1: {
                // Opcode 1 calls the address on top of the operand stack and saves the next
                // instruction as the return address.
                final int popScriptStack = popScriptStack(n);
                pushScriptValue(n, GameMidlet.scriptPc[n] + 1);
                GameMidlet.scriptPc[n] = popScriptStack;
                break;
            }
            case 2: {
                // The target is popped before the condition, so the condition must be pushed
                // first. Example: push 1, push 40, opcode 2 calls address 40.
                final int popScriptStack2 = popScriptStack(n);
                if (popScriptStack(n) != 0) {
                    pushScriptValue(n, GameMidlet.scriptPc[n] + 1);
                    GameMidlet.scriptPc[n] = popScriptStack2;
                    break;
                }
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 3: {
                // Same as opcode 2 but calls when the condition is zero.
                final int popScriptStack3 = popScriptStack(n);
                if (popScriptStack(n) == 0) {
                    pushScriptValue(n, GameMidlet.scriptPc[n] + 1);
                    GameMidlet.scriptPc[n] = popScriptStack3;
                    break;
                }
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 16: {
                // Opcode 16 pushes the four-byte immediate that follows it, so the instruction is
                // 5 bytes long.
                pushScriptStack(n, readScriptInt(GameMidlet.scriptPc[n] + 1));
                GameMidlet.scriptPc[n] += 5;
                break;
            }
            case 17: {
                // Swaps the top two operands.
                final int popScriptStack4 = popScriptStack(n);
                final int popScriptStack5 = popScriptStack(n);
                pushScriptStack(n, popScriptStack4);
                pushScriptStack(n, popScriptStack5);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 32: {
                // Sets the wait id, which ends runScript's loop; runScripts skips the script until
                // stopScriptsWaiting clears the id.
                GameMidlet.scriptWait[n] = popScriptStack(n);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 33: {
                stopScriptsWaiting(popScriptStack(n));
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 48: {
                handleEvent(popScriptStack(n), 0);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 49: {
                // Event with an argument: the argument is on top and the event id below it.
                final int popScriptStack6 = popScriptStack(n);
                handleEvent(popScriptStack(n), popScriptStack6);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 53: {
                // Message with no value: the message id is on top, the target object id below.
                final int popScriptStack7 = popScriptStack(n);
                sendMessage(popScriptStack(n), popScriptStack7, 0);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 54: {
                // Pops, in order, the value, the message id and the target id.
                final int popScriptStack8 = popScriptStack(n);
                final int popScriptStack9 = popScriptStack(n);
                sendMessage(popScriptStack(n), popScriptStack9, popScriptStack8);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 55: {
                // Pushes 1 if an object with the popped id exists, else 0.
                pushScriptStack(n, (findObjectById(popScriptStack(n)) != null) ? 1 : 0);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 64: {
                // Pushes the variable whose index is on top.
                final int popScriptStack10 = popScriptStack(n);
                pushScriptStack(n, GameMidlet.scriptVars[popScriptStack10]);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 65: {
                // Stores the value below the index on top into that variable.
                final int popScriptStack11 = popScriptStack(n);
                GameMidlet.scriptVars[popScriptStack11] = popScriptStack(n);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 80: {
                // Increments the top operand.
                pushScriptStack(n, popScriptStack(n) + 1);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 96: {
                // Pushes 1 when the top two operands are equal.
                pushScriptStack(n, (popScriptStack(n) == popScriptStack(n)) ? 1 : 0);
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 112: {
                // Bitwise and, then or, of the top two operands.
                pushScriptStack(n, popScriptStack(n) & popScriptStack(n));
                ++GameMidlet.scriptPc[n];
                break;
            }
            case 113: {
                pushScriptStack(n, popScriptStack(n) | popScriptStack(n));
                ++GameMidlet.scriptPc[n];
                break;
            }
        }
    }
    
    /**
     * Flips the setting and applies it to music playback right away.
     */
    public static final void toggleSound() {
        GameMidlet.soundOn = !GameMidlet.soundOn;
        setSoundEnabled(GameMidlet.soundOn);
    }
    
    public static final void toggleVibrate() {
        GameMidlet.vibraOn = !GameMidlet.vibraOn;
        setVibrateEnabled(GameMidlet.vibraOn);
    }
    
    public static final void unlockGadgets() {
        GameMidlet.gadgetsUnlocked = true;
    }
    
    /**
     * Defaults are set first, so a missing record keeps them. A short one keeps them only for the
     * fields not yet read. Fields are read in the order saveSettings writes them.
     */
    public static final void loadSettings() {
        GameMidlet.soundOn = true;
        GameMidlet.vibraOn = true;
        GameMidlet.gadgetsUnlocked = false;
        GameMidlet.unlockLevel = 1;
        int i = 4;
        while (--i >= 0) {
            GameMidlet.playerNames[i] = "";
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SettingsStore", false);
            final byte[] record = recordStore.getRecord(1);
            // The store is closed before parsing; if parsing fails, the second close in the catch
            // fails and is ignored.
            recordStore.closeRecordStore();
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            GameMidlet.soundOn = dataInputStream.readBoolean();
            GameMidlet.vibraOn = dataInputStream.readBoolean();
            GameMidlet.gadgetsUnlocked = dataInputStream.readBoolean();
            GameMidlet.unlockLevel = dataInputStream.readInt();
            int j = 4;
            while (--j >= 0) {
                GameMidlet.playerNames[j] = dataInputStream.readUTF();
            }
        }
        catch (Exception ex) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        // The loaded values are applied to the audio and vibration switches.
        setSoundEnabled(GameMidlet.soundOn);
        setVibrateEnabled(GameMidlet.vibraOn);
    }
    
    /**
     * Overwrites record 1 when present, otherwise adds it, so the record id stays 1 for
     * loadSettings.
     */
    public static final void saveSettings() {
        RecordStore recordStore = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(GameMidlet.soundOn);
            dataOutputStream.writeBoolean(GameMidlet.vibraOn);
            dataOutputStream.writeBoolean(GameMidlet.gadgetsUnlocked);
            dataOutputStream.writeInt(GameMidlet.unlockLevel);
            int i = 4;
            while (--i >= 0) {
                dataOutputStream.writeUTF(GameMidlet.playerNames[i]);
            }
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if ((recordStore = RecordStore.openRecordStore("SettingsStore", true)).getNumRecords() >= 1) {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
    
    public static final String getHintText(final int n) {
        return GameMidlet.hintTexts[n];
    }
    
    /**
     * Keeps the map arrays and tile set, and drops the layer so paintTileMap rebuilds it.
     */
    public static final void setMapData(final int mapCols, final int mapRows, final int tileset, final byte[] mapCells, final byte[] mapTileTable, final int n, final int n2) {
        GameMidlet.mapCols = mapCols;
        GameMidlet.mapRows = mapRows;
        GameMidlet.tilesetIndex = tileset;
        GameMidlet.mapCells = mapCells;
        GameMidlet.mapTileTable = mapTileTable;
        GameMidlet.tiledLayer = null;
    }
    
    /**
     * Each cell shows the first byte of its tile type entry; cells whose flags have any of bits
     * 0x70 set show tile 49 instead.
     */
    public static final void buildTileCells() {
        int i = GameMidlet.mapRows;
        while (--i >= 0) {
            int j = GameMidlet.mapCols;
            while (--j >= 0) {
                GameMidlet.tiledLayer.setCell(j, i, GameMidlet.mapTileTable[(GameMidlet.mapCells[i * GameMidlet.mapCols + j] & 0xFF) << 1] & 0xFF);
                if ((getTileFlags(j, i) & 0x70) != 0x0) {
                    GameMidlet.tiledLayer.setCell(j, i, 49);
                }
            }
        }
    }
    
    private static final void createTileLayer() {
        final int tileWidth = getTileWidth(GameMidlet.tilesetIndex);
        final int tileHeight = getTileHeight(GameMidlet.tilesetIndex);
        final Image image = getImage(getTileSetImage(GameMidlet.tilesetIndex));
        GameMidlet.tiledLayer = new TiledLayer(GameMidlet.mapCols, GameMidlet.mapRows, image, tileWidth, tileHeight);
        buildTileCells();
    }
    
    /**
     * Builds the layer on first paint and draws it at world origin; the caller has already
     * translated by the camera.
     */
    public static final void paintTileMap(final Graphics graphics) {
        if (GameMidlet.tiledLayer == null) {
            createTileLayer();
        }
        GameMidlet.tiledLayer.setPosition(0, 0);
        GameMidlet.tiledLayer.paint(graphics);
    }
    
    /**
     * Maps n into [lo, hi). Java's % keeps the sign, so negative results are moved up by one
     * range. Example: (-3, 0, 32) gives 29.
     */
    public static final int wrapIndex(final int n, final int n2, final int n3) {
        final int n4;
        return ((n4 = n2 + (n - n2) % (n3 - n2)) >= n2) ? n4 : (n4 + (n3 - n2));
    }
    
    /**
     * If lo is greater than hi, the result is lo.
     */
    public static final int clampValue(int n, final int n2, final int n3) {
        return Math.max(n2, Math.min(n, n3));
    }
    
    /**
     * Closed intervals: touching ends count as overlap.
     */
    public static final boolean inRangeOverlap(final int n, final int n2, final int n3, final int n4) {
        return (n3 >= n && n3 <= n2) || (n >= n3 && n <= n4);
    }
    
    /**
     * Each rectangle is given as x, y, width, height; overlap requires both axes, and shared edges
     * count.
     */
    public static final boolean rectsOverlap(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return inRangeOverlap(n, n + n3, n5, n5 + n7) && inRangeOverlap(n2, n2 + n4, n6, n6 + n8);
    }
    
    public static final int absDiff(final int a, final int b) {
        return Math.abs(a - b);
    }
    
    public static final boolean inRange(final int n, final int n2, final int n3) {
        return n >= n2 && n <= n3;
    }
    
    /**
     * Sixteen shots are created up front and reused; spawning only activates the next free one.
     */
    public static final void initActorPool() {
        GameMidlet.actorCount = 0;
        GameMidlet.actors = new Bullet[16];
        int length = GameMidlet.actors.length;
        while (--length >= 0) {
            GameMidlet.actors[length] = new Bullet();
        }
    }
    
    public static final void clearActorPool() {
        GameMidlet.actors = null;
    }
    
    /**
     * Requests beyond the 16 active shots are dropped.
     */
    public static final void spawnActor(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (GameMidlet.actorCount < GameMidlet.actors.length) {
            GameMidlet.actors[GameMidlet.actorCount++].spawn(n, n2, n3, n4, n5);
        }
    }
    
    /**
     * Swaps the removed shot with the last active one so active shots stay packed at the front.
     * Loops walking down the array are unaffected, since the shot swapped in was already visited.
     */
    public static final void removeActor(final Bullet bullet) {
        int i;
        for (i = GameMidlet.actorCount - 1; i >= 0 && GameMidlet.actors[i] != bullet; --i) {}
        if (i >= 0) {
            --GameMidlet.actorCount;
            final Bullet bullet2 = GameMidlet.actors[GameMidlet.actorCount];
            GameMidlet.actors[GameMidlet.actorCount] = GameMidlet.actors[i];
            GameMidlet.actors[i] = bullet2;
        }
    }
    
    public static final void paintActors(final Graphics graphics) {
        int n = GameMidlet.actorCount;
        while (--n >= 0) {
            GameMidlet.actors[n].paint(graphics);
        }
    }
    
    public static final void updateActors() {
        int n = GameMidlet.actorCount;
        while (--n >= 0) {
            GameMidlet.actors[n].update();
        }
    }
    
    /**
     * Only kind 0 shots hit walkers; the first hit uses up the shot.
     */
    public static final boolean hitByShot(final Walker walker) {
        int n = GameMidlet.actorCount;
        while (--n >= 0) {
            final Bullet bullet;
            if ((bullet = GameMidlet.actors[n]).kind == 0 && bullet.collidesWith(walker)) {
                removeActor(bullet);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Shots of other kinds hurt the hero; several can land in the same frame.
     */
    public static final void checkShotsAtHero() {
        final Hero hero = GameMidlet.hero;
        int n = GameMidlet.actorCount;
        while (--n >= 0) {
            final Bullet bullet;
            if ((bullet = GameMidlet.actors[n]).kind != 0 && bullet.collidesWith(hero)) {
                hero.hurt();
                removeActor(bullet);
            }
        }
    }
    
    /**
     * Limits assume 16 px tiles and a 132x176 view; the camera then snaps onto the hero.
     */
    public static final void updateCamera() {
        GameMidlet.cameraMaxX = GameMidlet.mapTilesW * 16 - 132;
        GameMidlet.cameraMaxY = GameMidlet.mapTilesH * 16 - 176;
        computeCamera(true);
    }
    
    /**
     * Centres the camera point on screen, clamped so the view stays inside the map; a map smaller
     * than the view gives 0.
     */
    public static final int getCameraX() {
        return clampValue(toPixelX(GameMidlet.cameraX) - 66, 0, GameMidlet.cameraMaxX);
    }
    
    public static final int getCameraY() {
        return clampValue(toPixelY(GameMidlet.cameraY) - 88, 0, GameMidlet.cameraMaxY);
    }
    
    private static final void setTargetCamera(final int targetCameraX, final int targetCameraY) {
        GameMidlet.targetCameraX = targetCameraX;
        GameMidlet.targetCameraY = targetCameraY;
    }
    
    private static final void setCameraPosition(final int cameraX, final int cameraY) {
        GameMidlet.cameraX = cameraX;
        GameMidlet.cameraY = cameraY;
    }
    
    /**
     * Looks 8448 units ahead of the hero in the facing direction, which toPixelX turns into 33 px.
     */
    private static final void computeCamera(final boolean b) {
        final int n = GameMidlet.hero.facingLeft ? -8448 : 8448;
        final int n2 = GameMidlet.hero.x + n;
        final int y = GameMidlet.hero.y;
        if (b) {
            setCameraPosition(n2, y);
        }
        else {
            setTargetCamera(n2, y);
        }
    }
    
    /**
     * Moves a sixth of the remaining distance each frame; integer division stops the move when
     * less than 6 units remain.
     */
    public static final void smoothCamera() {
        computeCamera(false);
        GameMidlet.cameraX += (GameMidlet.targetCameraX - GameMidlet.cameraX) / 6;
        GameMidlet.cameraY += (GameMidlet.targetCameraY - GameMidlet.cameraY) / 6;
    }
    
    /**
     * Cheat 0 reports all 6 quests unlocked without changing the saved count.
     */
    public static final int getQuestCount() {
        if (isCheatOn(0)) {
            return 6;
        }
        return GameMidlet.questCount;
    }
    
    /**
     * Raises the count to n+1, capped at 6 and never lowered, then saves.
     */
    public static final void reachQuest(final int n) {
        GameMidlet.questCount = Math.min(Math.max(n + 1, GameMidlet.questCount), 6);
        saveGame();
    }
    
    /**
     * Sets the quest variable and clears variable 1; the weapon comes with quest 1 and the provoke
     * ability with quest 2.
     */
    public static final void setQuest(final int n) {
        setScriptVar(0, n);
        setScriptVar(1, 0);
        GameMidlet.hasWeapon = (n >= 1);
        GameMidlet.canProvoke = (n >= 2);
        reachQuest(n);
    }
    
    /**
     * With more than one quest unlocked the player chooses one; otherwise quest 0 starts directly.
     */
    public static final void startLevel() {
        GameMidlet.timeTicks = 0;
        if (getQuestCount() > 1) {
            showQuestMenu();
        }
        else {
            loadLevel(0);
        }
    }
    
    /**
     * Resets level, health and scripts, then fades; the fade ends with action (5, 20), which
     * queues the level reload.
     */
    public static final void loadLevel(final int n) {
        GameMidlet.level = 0;
        GameMidlet.entry = 0;
        GameMidlet.hearts = 6;
        GameMidlet.pendingAction = 0;
        resetScript();
        setQuest(n);
        startFade(5, 20);
    }
    
    /**
     * Reloads the stored level and entry, drops the carried item, snaps the camera and resumes
     * play.
     */
    public static final void resumeLevel() {
        loadLevelData(GameMidlet.level, GameMidlet.entry);
        clearCarriedItem();
        updateCamera();
        setPhase(1);
    }
    
    public static final void setPhase(final int phase) {
        GameMidlet.phase = phase;
    }
    
    /**
     * True in phase 1 and while a message is open.
     */
    public static final boolean isPlaying() {
        return GameMidlet.phase != 0;
    }
    
    public static final void resumeGame() {
        returnToGame();
    }
    
    public static final boolean canSave() {
        return true;
    }
    
    /**
     * Only the quest count is stored.
     */
    public static final void writeProgress(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(GameMidlet.questCount);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Clamped so a damaged record cannot unlock more than the 6 quests.
     */
    public static final void readProgress(final DataInputStream dataInputStream) {
        try {
            GameMidlet.questCount = clampValue(dataInputStream.readInt(), 0, 6);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Hero input is taken only in phase 1, not while a message is open.
     */
    public static final void handleKey(final int n) {
        if (GameMidlet.phase == 1) {
            GameMidlet.hero.onKey(GameCanvas.getKeyMask(n));
        }
    }
    
    /**
     * A level switch asked for by a script starts a fade to entry 0 of the new level, and scripts
     * and world still update this frame.
     */
    public static final void updateLevel() {
        if (GameMidlet.phase == 1) {
            if (GameMidlet.pendingAction != 0) {
                if (GameMidlet.pendingAction == 1) {
                    GameMidlet.level = GameMidlet.pendingLevel;
                    GameMidlet.entry = 0;
                    startFade(5, 20);
                }
                GameMidlet.pendingAction = 0;
            }
            runScripts();
            updateWorld();
        }
    }
    
    /**
     * Script events: 1 switch level, 2 show a hint, 3 finish the game, 4 set the quest, 5 return
     * to the title.
     */
    public static final void handleEvent(final int event, final int n) {
        if (event == 1) {
            GameMidlet.pendingAction = 1;
            GameMidlet.pendingLevel = n;
            return;
        }
        if (event == 2) {
            showMessage(getHintText(n));
            return;
        }
        if (event == 3) {
            finishGame();
            return;
        }
        if (event == 4) {
            setQuest(n);
            return;
        }
        if (event == 5) {
            endRun();
        }
    }
    
    /**
     * Cheat 1 always reports full health, so checkDeath cannot send the hero back to the start.
     */
    public static final int getHearts() {
        if (isCheatOn(1)) {
            return 6;
        }
        return GameMidlet.hearts;
    }
    
    /**
     * Adds one full heart (two halves), up to 6.
     */
    public static final void addHeart() {
        GameMidlet.hearts = Math.min(GameMidlet.hearts + 2, 6);
    }
    
    public static final void removeHearts(final int n) {
        GameMidlet.hearts = Math.max(GameMidlet.hearts - n, 0);
    }
    
    /**
     * Health refills each time the total crosses a multiple of 30. Example: 28 plus 5 gives 33,
     * and 0 < 1 triggers the refill.
     */
    public static final void addTime(final int n) {
        GameMidlet.timeTicks += n;
        if ((GameMidlet.timeTicks - n) / 30 < GameMidlet.timeTicks / 30) {
            GameMidlet.hearts = 6;
        }
    }
    
    /**
     * After death, play restarts at entry 1 of level 0.
     */
    public static final void restartAfterDeath() {
        GameMidlet.level = 0;
        GameMidlet.entry = 1;
        startFade(5, 20);
    }
    
    public static final void finishGame() {
        setPhase(0);
        queueFinalScene();
    }
    
    public static final void endRun() {
        setPhase(0);
        queueTitle();
    }
    
    /**
     * With health left the current level and entry reload; at zero the hero goes back to level 0.
     */
    public static final void checkDeath() {
        if (getHearts() == 0) {
            restartAfterDeath();
        }
        else {
            startFade(5, 20);
        }
    }
    
    /**
     * The text is kept in message so continueGame can show it again after a reload; phase 2 stops
     * hero input.
     */
    public static final void showMessage(final String message) {
        GameMidlet.message = message;
        final int labelSlot = allocLabel(5, null);
        attachDialogSlot(labelSlot, allocScrollText(message, false));
        setDialogButton(labelSlot, 1, "Ok", 15);
        setSecondaryMenu(labelSlot);
        setPhase(2);
    }
    
    /**
     * Wakes scripts waiting on 1001, clears the overlay and resumes play.
     */
    public static final void closeMessage() {
        stopScriptsWaiting(1001);
        setSecondaryMenu(-1);
        GameMidlet.message = null;
        setPhase(1);
    }
    
    public static final void clearCarriedItem() {
        setScriptVar(2, -1);
    }
    
    public static final int getCarriedItem() {
        return getScriptVar(2);
    }
    
    /**
     * Takes the item out of the world; any item already carried is dropped at the hero first, so
     * the two are swapped.
     */
    public static final void pickUp(final Trap trap) {
        removeObject(trap);
        if (!isCarryingNothing()) {
            dropCarried();
        }
        setScriptVar(2, trap.kind);
        playMusicOnce(ensureMusicLoaded(77));
    }
    
    /**
     * Places the carried item at the hero's position as a new object and lets it check its trigger
     * before it is added.
     */
    public static final void dropCarried() {
        final int item = getCarriedItem();
        if (item != -1) {
            setScriptVar(2, -1);
            final int x = GameMidlet.hero.x;
            final int y = GameMidlet.hero.y;
            final Trap trap = new Trap();
            trap.init(item, x, y);
            trap.checkTrigger();
            addObject(trap);
            playMusicOnce(ensureMusicLoaded(78));
        }
    }
    
    public static final boolean isCarryingNothing() {
        return getScriptVar(2) == -1;
    }
    
    /**
     * Resources per level n: 44+n map, 43 shared tile type table, 58+n script, 51+n objects.
     * Errors are swallowed, which can leave a level partly loaded.
     */
    public static final void loadLevelData(final int n, final int n2) {
        GameMidlet.tileSetResource = 9;
        GameMidlet.levelBackdrop = GameMidlet.levelBackdrops[n];
        releaseImage(6);
        releaseImage(7);
        releaseImage(8);
        ensureImageLoaded(GameMidlet.levelBackdrop);
        try {
            final DataInputStream dataInputStream = new DataInputStream(openAssetStream(44 + n));
            readMapHeader(dataInputStream);
            dataInputStream.close();
            final DataInputStream dataInputStream2 = new DataInputStream(openAssetStream(43));
            readMapData(dataInputStream2);
            dataInputStream2.close();
            final DataInputStream dataInputStream3 = new DataInputStream(openAssetStream(58 + n));
            loadScript(dataInputStream3);
            dataInputStream3.close();
            final DataInputStream dataInputStream4 = new DataInputStream(openAssetStream(51 + n));
            loadWorld(dataInputStream4, n2);
            dataInputStream4.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drops the map and the world; image slots stay until loadLevelData releases them.
     */
    public static final void unloadLevel() {
        GameMidlet.mapTiles = null;
        GameMidlet.mapFlags = null;
        unloadWorld();
    }
    
    /**
     * Width and height in tiles, followed by one tile type byte per cell.
     */
    private static final void readMapHeader(final DataInputStream dataInputStream) throws IOException {
        GameMidlet.mapTilesW = dataInputStream.readUnsignedShort();
        GameMidlet.mapPxW = GameMidlet.mapTilesW << 12;
        GameMidlet.mapTilesH = dataInputStream.readUnsignedShort();
        GameMidlet.mapPxH = GameMidlet.mapTilesH << 12;
        dataInputStream.readFully(GameMidlet.mapTiles = new byte[GameMidlet.mapTilesW * GameMidlet.mapTilesH]);
    }
    
    /**
     * Two bytes per tile type, preceded by the type count.
     */
    private static final void readMapData(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readFully(GameMidlet.mapFlags = new byte[2 * dataInputStream.readUnsignedShort()]);
    }
    
    /**
     * Repeats the backdrop across the screen width at y 0, in screen space, so it does not scroll
     * with the camera.
     */
    private static final void paintBackdrop(final Graphics graphics) {
        final int ensureImageLoaded = ensureImageLoaded(GameMidlet.levelBackdrop);
        for (int i = 0; i < 132; i += getImageWidth(ensureImageLoaded)) {
            drawImage(ensureImageLoaded, graphics, i, 0, 20);
        }
    }
    
    /**
     * Backdrop first, then the map and objects shifted by the camera, which is undone afterwards.
     */
    public static final void paintWorld(final Graphics graphics, final int n, final int n2) {
        paintBackdrop(graphics);
        graphics.translate(-n, -n2);
        paintTileMap(graphics);
        paintWorldObjects(graphics);
        graphics.translate(n, n2);
    }
    
    /**
     * A pending script is started and run once; then actors move, the camera eases, and the object
     * lists are rebuilt for the next frame.
     */
    public static final void updateWorld() {
        if (GameMidlet.pendingScript != 65535) {
            runScript(startScript(GameMidlet.pendingScript));
            GameMidlet.pendingScript = 65535;
        }
        updateWorldActors();
        smoothCamera();
        listObjects();
    }
    
    /**
     * Reads the tile type's flag byte; any of bits 0x70 also sets bit 1. Example: 0x20 gives 0x21.
     */
    public static final int getTileFlags(final int n, final int n2) {
        int n3;
        if (((n3 = (GameMidlet.mapFlags[((GameMidlet.mapTiles[GameMidlet.mapTilesW * n2 + n] & 0xFF) << 1) + 1] & 0xFF)) & 0x70) != 0x0) {
            n3 |= 0x1;
        }
        return n3;
    }
    
    /**
     * ORs the flags of the 3x3 cells around (x, y), clamped at map edges, and keeps only bits
     * 0x70.
     */
    public static final int getNeighborFlags(final int n, final int n2) {
        final int clampValue = clampValue(n - 1, 0, GameMidlet.mapTilesW - 1);
        final int clampValue2 = clampValue(n + 1, 0, GameMidlet.mapTilesW - 1);
        final int clampValue3 = clampValue(n2 - 1, 0, GameMidlet.mapTilesH - 1);
        final int clampValue4 = clampValue(n2 + 1, 0, GameMidlet.mapTilesH - 1);
        int n3 = 0;
        for (int i = clampValue3; i <= clampValue4; ++i) {
            for (int j = clampValue; j <= clampValue2; ++j) {
                n3 |= (GameMidlet.mapFlags[((GameMidlet.mapTiles[GameMidlet.mapTilesW * i + j] & 0xFF) << 1) + 1] & 0xFF);
            }
        }
        return n3 & 0x70;
    }
    
    /**
     * Clears the bits in every tile type, then rebuilds the layer's cells so the tile 49 overlays
     * disappear.
     */
    public static final void clearTileFlags(final int n) {
        for (int i = 1; i < GameMidlet.mapFlags.length; i += 2) {
            final byte[] mapFlags = GameMidlet.mapFlags;
            final int n2 = i;
            mapFlags[n2] &= (byte)~n;
        }
        if (GameMidlet.tiledLayer != null) {
            buildTileCells();
        }
    }
    
    /**
     * 4096 units per tile and 16 px per tile make one pixel 256 units. Example: 8448 gives 33.
     */
    public static final int toPixelX(final int n) {
        return n * 16 >> 12;
    }
    
    public static final int toPixelY(final int n) {
        return n * 16 >> 12;
    }
    
    /**
     * Each record starts with a tag: 255 trap, 254 hero, 253 walker, 252 chain, 251 decoration.
     * Only the hero record whose entry id matches n is built, and its object id is the record
     * index.
     */
    public static final void loadWorld(final DataInputStream dataInputStream, final int n) {
        try {
            GameMidlet.objects = new Sprite[dataInputStream.readShort()];
            GameMidlet.drawCount = (GameMidlet.updateCount = (GameMidlet.objectCount = 0));
            for (int length = GameMidlet.objects.length, i = 0; i < length; ++i) {
                final int unsignedByte = dataInputStream.readUnsignedByte();
                final int n2 = i;
                if (unsignedByte == 255) {
                    final Trap trap = new Trap();
                    trap.load(dataInputStream);
                    addObjectAt(trap, n2);
                }
                else if (unsignedByte == 254) {
                    if (dataInputStream.readInt() == n) {
                        final Hero hero = new Hero();
                        hero.load(dataInputStream);
                        GameMidlet.hero = hero;
                    }
                    else {
                        // Hero records for other entries are skipped by their 10-byte body.
                        dataInputStream.skip(10L);
                    }
                }
                else if (unsignedByte == 253) {
                    final Walker walker = new Walker();
                    walker.load(dataInputStream);
                    addObjectAt(walker, n2);
                }
                else if (unsignedByte == 252) {
                    final Chain chain = new Chain();
                    chain.load(dataInputStream);
                    addObjectAt(chain, n2);
                }
                else if (unsignedByte == 251) {
                    final Decoration decoration = new Decoration();
                    decoration.load(dataInputStream);
                    addObjectAt(decoration, n2);
                }
            }
            initActorPool();
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Also discards the shot pool, which loadWorld recreates.
     */
    public static final void unloadWorld() {
        GameMidlet.objects = null;
        GameMidlet.hero = null;
        clearActorPool();
    }
    
    /**
     * Objects are drawn first, then the hero, then shots on top.
     */
    public static final void paintWorldObjects(final Graphics graphics) {
        int n = GameMidlet.drawCount;
        while (--n >= 0) {
            GameMidlet.drawList[n].paint(graphics);
        }
        GameMidlet.hero.render(graphics);
        paintActors(graphics);
    }
    
    /**
     * Rebuilt every frame; objects on screen are drawn, and those on screen or with flag 16 are
     * updated. The list arrays only grow.
     */
    public static final void listObjects() {
        if (GameMidlet.drawList == null || GameMidlet.drawList.length < GameMidlet.objects.length) {
            GameMidlet.drawList = new Sprite[GameMidlet.objects.length];
        }
        if (GameMidlet.updateList == null || GameMidlet.updateList.length < GameMidlet.objects.length) {
            GameMidlet.updateList = new Sprite[GameMidlet.objects.length];
        }
        GameMidlet.drawCount = (GameMidlet.updateCount = (GameMidlet.objectCount = 0));
        int length = GameMidlet.objects.length;
        while (--length >= 0) {
            final Sprite sprite;
            if ((sprite = GameMidlet.objects[length]) != null) {
                ++GameMidlet.objectCount;
                final boolean onScreen = sprite.isOnScreen();
                if (onScreen) {
                    GameMidlet.drawList[GameMidlet.drawCount++] = sprite;
                }
                if (onScreen || sprite.hasFlag(16)) {
                    GameMidlet.updateList[GameMidlet.updateCount++] = sprite;
                }
            }
        }
    }
    
    /**
     * The hero moves first and its position is cached for the objects updated after it.
     */
    public static final void updateWorldActors() {
        GameMidlet.hero.update();
        GameMidlet.heroX = GameMidlet.hero.x;
        GameMidlet.heroY = GameMidlet.hero.y;
        GameMidlet.heroMiddleY = GameMidlet.hero.getMiddleY();
        Decoration decoration = null;
        Trap trap = null;
        int n = GameMidlet.updateCount;
        while (--n >= 0) {
            final Sprite sprite;
            (sprite = GameMidlet.updateList[n]).setFlag(2, sprite.hasFlag(1));
            // Flag 2 holds last frame's contact and flag 1 this frame's, so a reaction fires only
            // on the first frame of contact.
            sprite.setFlag(1, sprite.collidesWith(GameMidlet.hero));
            if (sprite.hasFlag(1)) {
                if (sprite instanceof Decoration) {
                    decoration = (Decoration)sprite;
                }
                else if (sprite instanceof Trap && sprite.kind >= 3) {
                    trap = (Trap)sprite;
                }
                if (sprite instanceof Chain) {
                    GameMidlet.hero.attach((Chain)sprite);
                }
                if (!sprite.hasFlag(2)) {
                    if (sprite instanceof Chain) {
                        sprite.playEffect(0);
                    }
                    else if (sprite instanceof Decoration) {
                        sprite.playEffect(0);
                    }
                    else if (sprite instanceof Walker) {
                        ((Walker)sprite).react();
                    }
                    else if (sprite instanceof Trap) {
                        ((Trap)sprite).onTouch();
                    }
                }
            }
            sprite.update();
        }
        updateActors();
        // When the hero's action flag 256 is set, a touched decoration gets the first chance; if
        // it declines, a touched item is picked up, otherwise the carried item is dropped.
        if (GameMidlet.hero.hasFlag(256)) {
            GameMidlet.hero.clearFlag(256);
            if (decoration == null || !decoration.interact()) {
                if (trap != null) {
                    pickUp(trap);
                }
                else {
                    dropCarried();
                }
            }
        }
    }
    
    /**
     * Uses the first free slot and doubles the array when full. Example: a full array of 8 grows
     * to 16 and the object goes to index 8.
     */
    public static final void addObjectAt(final Sprite sprite, final int objectId) {
        int i;
        for (i = 0; i < GameMidlet.objects.length && GameMidlet.objects[i] != null; ++i) {}
        if (i >= GameMidlet.objects.length) {
            GameMidlet.objects = resizeObjects(GameMidlet.objects, 2 * GameMidlet.objects.length);
        }
        GameMidlet.objects[i] = sprite;
        sprite.objectId = objectId;
    }
    
    public static final void addObject(final Sprite sprite) {
        addObjectAt(sprite, -1);
    }
    
    /**
     * Clears the first slot found, searching from the end, that holds this exact object.
     */
    public static final void removeObject(final Object o) {
        int length = GameMidlet.objects.length;
        while (--length >= 0) {
            if (GameMidlet.objects[length] != null && GameMidlet.objects[length] == o) {
                GameMidlet.objects[length] = null;
                break;
            }
        }
    }
    
    /**
     * Id 1000 always refers to the hero.
     */
    public static final Sprite findObjectById(final int n) {
        if (n == 1000) {
            return GameMidlet.hero;
        }
        int length = GameMidlet.objects.length;
        while (--length >= 0) {
            if (GameMidlet.objects[length] != null && GameMidlet.objects[length].objectId == n) {
                return GameMidlet.objects[length];
            }
        }
        return null;
    }
    
    /**
     * The target object must exist.
     */
    public static final void sendMessage(final int n, final int n2, final int n3) {
        findObjectById(n).handleMessage(n2, n3);
    }
    
    /**
     * The first live cannibal in the update list touching the walker starts dying, and the method
     * then returns true.
     */
    public static final boolean runOverCannibal(final Walker walker) {
        int n = GameMidlet.updateCount;
        while (--n >= 0) {
            final Walker walker2;
            if (GameMidlet.updateList[n] instanceof Walker && (walker2 = (Walker)GameMidlet.updateList[n]).isLiveCannibal() && walker2.collidesWith(walker)) {
                walker2.startDeath();
                return true;
            }
        }
        return false;
    }
    
    /**
     * The generic cast is erased, so a checked exception can be rethrown without being declared;
     * the return type lets callers write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    static {
        // Array sizes fix the limits: 11 images, 1 font, 15 players, 16 sprite and animation sets,
        // 8 UI slots, 32 queued commands, 4 scripts with 8 stack entries each, 3 script variables.
        GameMidlet.imageInfo = new int[33];
        GameMidlet.images = new Image[11];
        GameMidlet.fontMetrics = new int[4];
        fonts = new Font[1];
        musicLoaded = new int[15];
        GameMidlet.players = new Player[15];
        animationHeaders = new short[16][];
        animationFrames = new byte[16][];
        spriteInfo = new int[48];
        spriteFrames = new short[16][];
        spriteFrameIndex = new int[16][];
        spriteImages = new Image[16][];
        tileSetRows = new int[] { 8 };
        tileSetColumns = new int[] { 8 };
        tileSetInfo = new int[6];
        menuLabels = new String[] { "Resume", "New Game", "Gadgets", "Options", "Help", "About", "Exit" };
        menuIds = new int[] { 0, 1, 2, 3, 4, 5, 6 };
        optionIds = new int[] { 100, 101 };
        GameMidlet.activeMenus = new int[2];
        GameMidlet.menuSlots = new int[2];
        slotKinds = new int[8];
        slotParents = new int[8];
        slotFocus = new int[8];
        slotLeft = new int[8];
        slotTop = new int[8];
        slotWidth = new int[8];
        slotHeight = new int[8];
        baseLeft = new int[8];
        baseTop = new int[8];
        baseWidth = new int[8];
        baseHeight = new int[8];
        GameMidlet.dialogTexts = new String[8][2];
        GameMidlet.dialogValues = new int[8][2];
        GameMidlet.dialogTitles = new String[8];
        GameMidlet.dialogSlots = new int[8];
        cheatSequences = new int[][] { { 53, 51, 56, 51, 53, 55 }, { 52, 54, 51, 54, 54, 51, 51 } };
        cheatNames = new String[] { "All Levels", "God mode" };
        cheatStates = new boolean[2];
        cheatProgress = new int[2];
        cheatActive = -1;
        GameMidlet.commandQueue = new int[32];
        // Position in this array is the resource id used by the ensure methods, each of which
        // subtracts its own first id.
        resourceNames = new String[] { "/a", "/b:4", "/b:3", "/b:2", "/b:0", "/b:1", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k", "/l", "/m", "/n", "/o", "/p", "/q", "/r", "/s", "/t", "/m", "/u", "/v:8", "/v:7", "/v:11", "/v:12", "/v:6", "/v:4", "/v:0", "/v:3", "/v:5", "/v:13", "/v:14", "/v:10", "/v:9", "/v:2", "/v:0", "/v:1", "", "/w:0", "/x:0", "/x:1", "/x:2", "/x:3", "/x:4", "/x:5", "/x:6", "/w:1", "/w:2", "/w:3", "/w:4", "/w:5", "/w:6", "/w:7", "/y:0", "/y:1", "/y:2", "/y:3", "/y:4", "/y:5", "/y:6", "/z:11", "/z:12", "/z:13", "/z:14", "/z:6", "/z:2", "/z:1", "/z:7", "/z:0", "/z:10", "/z:3", "/z:8", "/z:9", "/z:4", "/z:5" };
        GameMidlet.scriptVars = new int[3];
        scriptStackA = new int[32];
        GameMidlet.scriptStackCounts = new int[4];
        scriptStackB = new int[32];
        GameMidlet.scriptStackBCounts = new int[4];
        GameMidlet.scriptPc = new int[4];
        GameMidlet.scriptWait = new int[4];
        playerNames = new String[4];
        hintTexts = new String[] { "That will teach them.", "Press * to talk to Monk.", "The right amount of these small items will restore all your lost little hearts.", "And if I do this...", "Cannibal is the dark persona of the surrounding forest. He can thrust you with his spear, and even sometimes throw it at you.", "I have your carrot. The cannibals stole it.", "This is one of the many trunks lost by the Monk. You will encounter many more of these on the way... To pick up an item use *.", "Avoid the storm clouds if you don't want to be fried.", "I looted their whole cellar. Here you go.", "Using this dynamite you can blow the boulders blocking the entrance. Light the dynamite using * when close to the boulders.", "Monk, what are you doing here?", "I'm just standing here. What you can't see?", "These are just old ruins... this is where...", "The Power Pants are?", "Exactly.", "You find your way here, me give you Power Pants. They are old and they stink, me not need them!", "?!", "Go, go! Take the pants and go, your ruining my view...", "A big toad like this would make a great trampoline. You can move it using *.", "Unfortunately you have failed your mission. You're not worth anything.", "... buuu", "Me have a good heart, you go back to main menu and select New _. Go, go!", "You must bring me all the cannibals' best foods!", "Uhm... so where are those Pants?", "Good, now give me the Power Pans Monk.", "Monk, so will you finally give me the Power Pants?", "Go, go! Get the rhino to help you wreak havoc on their village. Go now, go.", "Very good!", "I have your lost item.", "Ahh man...", "This is a small, life giving heart. Collect them all!", "Monk! I'm here for the magical Power Pants.", "I see... maybe I'll just go.", "Go, go me be very hungry!", "What an old difficult...", "I have the map! Now I know how to get there.", "Done. The rhino destroyed their entire village.", "You check who steal it and you come back. You get my carrot back!", "You must beware of the irritated rhino. Be very careful!", "Rascals! No you must go to their village and avenge me.", "Your mission:\n- find Monk's trunk", "Your mission is to:\n- annihilate all cannibals\n- find the trunk with the Monk's carrot", "Your mission is to:\n- provoke the rhino to destroy the village of cannibals\n- find and get rid of all remaining cannibals", "Your mission is to:\n- find the cannibals' food cellar\n- take a trunk full of their best food", "Your mission is to:\n- find the trunk with the map that will lead you to the monastery", "You mission is to:\n- find the Shhhmaolin Monastery", "Not now. I must eat something.", "Me not know if me give. Me not know and not like you.", "We must first check if you be good warrior. You must go to the meadow and find my trunk of lost items.", "Monk can you...", "What now?", "Very well.", "Floating platforms transport you to otherwise unreachable places.", "To provoke the rhino use 8 (down).", "Hmmm, good! Very good!", "These dried out spikes look dangerous.", "Beware of killer sundews, or else you will become their prey.", "Ok.", "Me not want this. You take this stupid weapon.", "I feel the presence of cannibals in the area. I must get rid of them before I leave here.", "Me not have them. You go and find a hidden map which will guide you to the Shhhmaolin Monastery.", "You have one more trial before you. You do well, you get the Power Pants. You fail, and the cannibals will munch on your bones.", "What about the Power Pants?", "No, no, no! Someone stole my carrot.", "Good! Hmmm so good!", "Test to see if the weapon given to you by the monk works. Use 5 (fire) to fire at the sundew." };
        // Backdrop image slot per level; each is one of the slots 6 to 8 released before a level
        // loads.
        levelBackdrops = new int[] { 6, 8, 7, 6, 8, 7, 6 };
    }
}
