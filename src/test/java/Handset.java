import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game in MicroEmulator's headless runner on the game's handset (handset/bubu/handset.xml):
 * keys go in through the display, state is read by reflection from GameMidlet's static fields,
 * which live in the MIDlet class loader, and pixels from the emulated screen.
 */
final class Handset {
    /**
     * Digit and star codes are MIDP's key codes, the character codes of '0' to '9' and '*'. The
     * soft key codes are negative, as for the handset.
     */
    static final int SOFT1 = -1, SOFT2 = -4, UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;
    static final int STAR = 42, KEY1 = 49, KEY3 = 51;

    private Handset() {
    }

    /** Starts the game with no record stores, as on a new handset. */
    static void startNew() {
        // Stop comes first, so anything the ending game still writes is deleted with the rest.
        stop();
        // This tree holds the record stores kept by "--rms file", so deleting it gives the game no
        // saved data.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start();
    }

    /** Starts the game again; the record stores stay. Waits for the title screen. */
    static void start() {
        // Only one game may run, because every read goes to the current MIDlet.
        stop();
        Headless.main(new String[] {"--rms", "file", "--classpath", "file:" + new File("handset").getAbsolutePath() + "/",
            "--device", "bubu/handset.xml", "--appclasspath", "target/classes", "GameMidlet"});
        // This is checked as soon as Headless.main returns, so the game must still be on its
        // loading screen (state 1) at that moment.
        if (integer("screenState") != 1) {
            fail("the game does not start with its loading screen");
        }
        waitFor("the title screen", () -> integer("screenState") == 2 && "Start".equals(softLabel(0)));
    }

    /** Ends the running game as the host does. */
    static void stop() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // A test that ended on the launcher (after Exit) has no game to destroy, so nothing is
        // done then.
        if (access != null && isGame()) {
            try {
                access.destroyApp(true);
            } catch (Exception e) {
                // A failing destroyApp fails the test rather than leaving a game running into the
                // next one.
                throw new AssertionError(e);
            }
        }
    }

    static boolean isGame() {
        return MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet");
    }

    static void press(int code) {
        // Only call this while a game runs, because the bridge must have a MIDlet with a display.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    /** Releases a key; a game that has ended on its press gets nothing. */
    static void release(int code) {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null && access.getDisplayAccess() != null) {
            access.getDisplayAccess().keyReleased(code);
        }
    }

    /** Presses and releases a key, then lets the game run one frame. */
    static void key(int code) {
        press(code);
        release(code);
        frames(1);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Lets the game run about n frames of 83 ms. */
    static void frames(int n) {
        try {
            // 100 ms is longer than an 83 ms frame, so at least n frames pass; frames(12) sleeps
            // 1.2 s.
            Thread.sleep(100L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Timeout of 15 s, polled every 20 ms. The condition is tested before the clock, so one
        // that holds at the last poll still passes.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A static field of GameMidlet. */
    static Object get(String name) {
        try {
            // The class is looked up on every call, so after a restart the new game's fields are
            // read. field.get(null) reaches only static fields.
            Field field = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int integer(String name) {
        return ((Integer) get(name)).intValue();
    }

    static boolean bool(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** A number field of a sprite object. */
    static int field(Object sprite, String name) {
        return ((Number) member(sprite, name)).intValue();
    }

    /** A field of a sprite object. */
    static Object member(Object sprite, String name) {
        try {
            Class<?> type = sprite.getClass();
            // Walks up the superclasses, because the field may be declared in a superclass; past
            // Object the NoSuchFieldException is rethrown.
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(sprite);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                    if (type == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The open box on top of the play field (menu, text, title screen), or -1. */
    static int box() {
        return ((int[]) get("menuSlots"))[1];
    }

    /** The label over a soft key (0 left, 1 right) of the open box. */
    static String softLabel(int key) {
        int box = box();
        // Null when no box is open; callers compare with "Ok".equals(...), which takes the null.
        return box == -1 ? null : ((String[][]) get("dialogTexts"))[box][key];
    }

    static String title() {
        int box = box();
        return box == -1 ? null : ((String[]) get("dialogTitles"))[box];
    }

    static String[] menuItems() {
        return (String[]) get("menuItemLabels");
    }

    static String focusedItem() {
        return menuItems()[integer("menuFocusIndex")];
    }

    /** Moves the menu bar to an item and selects it with fire. */
    static void choose(String item) {
        // Waits first, because a menu may still be filling. Without the item, indexOf would give
        // -1.
        waitFor("the item " + item, () -> Arrays.asList(menuItems()).contains(item));
        int index = Arrays.asList(menuItems()).indexOf(item);
        // Steps one key at a time and rereads the focus after each one, so every step sees the
        // game's own index.
        while (integer("menuFocusIndex") < index) {
            key(DOWN);
        }
        while (integer("menuFocusIndex") > index) {
            key(UP);
        }
        key(FIRE);
    }

    static Object hero() {
        return get("hero");
    }

    /** The hero's centre, in tiles. */
    static double column() {
        // Positions are in 1/4096 of a tile, so x = 45056 is column 11.0.
        return field(hero(), "x") / 4096.0;
    }

    static boolean playing() {
        // Play means stage 2, phase 1 and no box on top; a box open over play does not count.
        return integer("screenState") == 2 && integer("stage") == 2 && integer("phase") == 1 && box() == -1;
    }

    /** Holds a key down until a condition holds. */
    static void hold(int code, String what, BooleanSupplier condition) {
        press(code);
        try {
            waitFor(what, condition);
        } finally {
            release(code);
        }
    }

    /** Holds left or right until the hero's centre passes a column (in tiles), or a box opens. */
    static void walkTo(double column) {
        // The direction is fixed once; at the target column already, left is held and the wait
        // ends at once.
        boolean right = column > column();
        hold(right ? RIGHT : LEFT, "the hero at column " + column,
            () -> box() != -1 || (right ? column() >= column : column() <= column));
    }

    /** Waits for a message box and closes it with Ok. */
    static void ok() {
        waitFor("a message box", () -> "Ok".equals(softLabel(1)));
        key(SOFT2);
        // Waits for the box to go, so the next key goes to play and not to the box.
        waitFor("the box to close", () -> !"Ok".equals(softLabel(1)));
    }

    /** From the title screen: starts a quest (1 to 6) and plays until level 0. */
    static void startQuest(int quest) {
        key(SOFT1);
        // Start either opens the Quest menu or goes straight into the fade; the quest can only be
        // chosen in the menu.
        waitFor("the quest menu or the game", () -> "Quest".equals(title()) || integer("fadeTimer") > 0);
        if ("Quest".equals(title())) {
            choose("Quest " + quest);
        }
        waitFor("level 0", Handset::playing);
    }

    /** From the title screen: starts a quest and goes through level 0's exit to the quest's level. */
    static void playLevel(int quest) {
        startQuest(quest);
        // Every level gets a new hero object, so a change of identity marks the switch to the next
        // level.
        Object level0 = hero();
        press(LEFT);
        // Left is held only until the exit's fade starts.
        waitFor("the exit", () -> integer("fadeTimer") > 0);
        release(LEFT);
        waitFor("level " + quest, () -> hero() != level0 && playing());
        assertEquals(quest, integer("level"));
    }

    /** The objects of the level of one class (Trap, Walker, Chain, Decoration) and kind. */
    static List<Object> objects(String type, int kind) {
        List<Object> found = new ArrayList<>();
        for (Object o : (Object[]) get("objects")) {
            // Empty slots are skipped; the class is matched by name, because the game's classes
            // live in the MIDlet class loader.
            if (o != null && o.getClass().getName().equals(type) && field(o, "kind") == kind) {
                found.add(o);
            }
        }
        return found;
    }

    /** The colour of a pixel of the screen. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The alpha byte is masked off, so colours compare as 0xRRGGBB.
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, so the recursion stops there.
        // Children are deleted first, because a directory that is not empty is not deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
