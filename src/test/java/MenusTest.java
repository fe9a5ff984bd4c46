/*
 * Drives the game through its title screen and menus by sending key events to an emulated handset,
 * then checks what is shown and the game's named internal values. What is shown covers titles,
 * soft labels, menu items and pixels. Each test gets a fresh handset from start and ends it in
 * stop. Results that depend on drawing or timing are checked with waitFor, whose description names
 * what was expected. Values that are settled once a key is handled are asserted directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The title screen and its menus, driven by keys in MicroEmulator's headless runner. */
public class MenusTest {

    @Before
    public void start() {
        // Runs before every test, so each one begins at the title screen with stage 1, as the
        // first test checks.
        Handset.startNew();
    }

    @After
    public void stop() {
        Handset.stop();
    }

    @Test
    public void startShowsTheTitlePictureOverLevelZero() {
        assertEquals("Menu", Handset.softLabel(1));
        assertEquals(1, Handset.integer("stage"));
        // Pixels are awaited rather than asserted at once because drawing can lag behind the stage
        // value; each check is an exact RGB match at one point.
        Handset.waitFor("the title picture", () -> Handset.pixel(66, 88) == 0xE0A030);
        Handset.waitFor("level 0 and its hero under it", () -> Handset.pixel(4, 30) == 0x80C0F0
            && Handset.pixel(33, 150) == 0x2040E0);
    }

    @Test
    public void menuListsItsItemsAndTheBarMoves() {
        // SOFT2 opens the menu from the title screen, matching the right soft label checked in the
        // first test.
        Handset.key(Handset.SOFT2);
        Handset.waitFor("the menu", () -> "Menu".equals(Handset.title()));
        assertArrayEquals(new String[] {"New Game", "Options", "Help", "About", "Exit"}, Handset.menuItems());
        Handset.keys(Handset.DOWN, Handset.DOWN);
        assertEquals("Help", Handset.focusedItem());
        Handset.key(Handset.UP);
        assertEquals("Options", Handset.focusedItem());
        // With Options focused, SOFT1 opens it; each SOFT2 after that backs out one level, from
        // options to the menu and then from the menu to the title.
        Handset.key(Handset.SOFT1);
        Handset.waitFor("the options", () -> "Options".equals(Handset.title()));
        Handset.key(Handset.SOFT2);
        Handset.waitFor("the menu again", () -> "Menu".equals(Handset.title()));
        Handset.key(Handset.SOFT2);
        Handset.waitFor("the title screen", () -> "Start".equals(Handset.softLabel(0)));
    }

    @Test
    public void optionsToggleAndAreReadBackAtTheNextStart() {
        Handset.key(Handset.SOFT2);
        Handset.choose("Options");
        Handset.waitFor("the options", () -> "Options".equals(Handset.title()));
        assertArrayEquals(new String[] {"Sound: on", "Vibra: on"}, Handset.menuItems());
        // FIRE toggles the first item, Sound, while it is focused; choose then toggles Vibra, so
        // both items read off.
        Handset.key(Handset.FIRE);
        Handset.choose("Vibra: on");
        assertArrayEquals(new String[] {"Sound: off", "Vibra: off"}, Handset.menuItems());
        Handset.key(Handset.SOFT2);
        Handset.waitFor("the menu", () -> "Menu".equals(Handset.title()));
        // Starting the game again makes it read its options anew, so false values here show they
        // were kept past the restart and not only held on screen.
        Handset.start();
        assertFalse(Handset.bool("soundOn"));
        assertFalse(Handset.bool("vibraOn"));
    }

    @Test
    public void helpScrollsWithUpAndDown() {
        Handset.key(Handset.SOFT2);
        Handset.choose("Help");
        Handset.waitFor("the help", () -> "Help".equals(Handset.title()));
        assertEquals(0, Handset.integer("textScrollOffset"));
        // Scrolling follows a held key: press keeps it moving until the offset changes, and
        // release ends it before the opposite key is held.
        Handset.press(Handset.DOWN);
        Handset.waitFor("the text to scroll down", () -> Handset.integer("textScrollOffset") > 0);
        Handset.release(Handset.DOWN);
        Handset.press(Handset.UP);
        Handset.waitFor("the text to scroll back", () -> Handset.integer("textScrollOffset") == 0);
        Handset.release(Handset.UP);
    }

    @Test
    public void aboutScrollsTheCreditsByThemselvesWithTheLogos() {
        Handset.key(Handset.SOFT2);
        Handset.choose("About");
        Handset.waitFor("the credits", () -> "Credits".equals(Handset.title()));
        // The offset is captured first, so the wait passes on any change at all, and no key is
        // pressed to cause it.
        int offset = Handset.integer("textScrollOffset");
        Handset.waitFor("the credits to scroll", () -> Handset.integer("textScrollOffset") != offset);
        Object[] images = (Object[]) Handset.get("images");
        assertNotNull(images[1]);
        assertNotNull(images[2]);
    }

    @Test
    public void exitSavesAndEnds() throws Exception {
        Handset.key(Handset.SOFT2);
        Handset.choose("Exit");
        Handset.waitFor("the launcher", () -> !Handset.isGame());
        // Opening with false fails when the store does not exist, so reaching the count shows that
        // Exit wrote exactly one record.
        RecordStore saved = RecordStore.openRecordStore("SaveGameStore", false);
        assertEquals(1, saved.getNumRecords());
        saved.closeRecordStore();
    }

    @Test
    public void cheatsToggle() {
        // This key sequence turns All Levels on and, entered again from the title screen later in
        // the test, turns it off; cheatActive still reads 0 after the first toggle.
        Handset.keys(53, 51, 56, 51, 53, 55);
        Handset.waitFor("All Levels on", () -> ((boolean[]) Handset.get("cheatStates"))[0]);
        assertEquals(0, Handset.integer("cheatActive"));
        // A second sequence toggles God mode; it is sent twice to check that it flips back off.
        Handset.keys(52, 54, 51, 54, 54, 51, 51);
        Handset.waitFor("God mode on", () -> ((boolean[]) Handset.get("cheatStates"))[1]);
        Handset.keys(52, 54, 51, 54, 54, 51, 51);
        Handset.waitFor("God mode off", () -> !((boolean[]) Handset.get("cheatStates"))[1]);
        Handset.key(Handset.SOFT1);
        Handset.waitFor("the quest menu", () -> "Quest".equals(Handset.title()));
        // Six quest entries are expected while All Levels is on.
        assertEquals(6, Handset.menuItems().length);
        Handset.key(Handset.SOFT2);
        Handset.waitFor("the menu", () -> "Menu".equals(Handset.title()));
        // The second SOFT2 leaves the menu for the title screen before the first sequence is
        // entered again.
        Handset.key(Handset.SOFT2);
        Handset.keys(53, 51, 56, 51, 53, 55);
        Handset.waitFor("All Levels off", () -> !((boolean[]) Handset.get("cheatStates"))[0]);
    }

    @Test
    public void startFadesIntoLevelZeroAndASoftKeyPausesToTheMenu() {
        Handset.key(Handset.SOFT1);
        // Play is reached at stage 2 with phase 1; level 0 and 6 hearts are the expected starting
        // values.
        Handset.waitFor("play", () -> Handset.integer("stage") == 2 && Handset.integer("phase") == 1);
        assertEquals(0, Handset.integer("level"));
        assertEquals(6, Handset.integer("hearts"));
        Handset.waitFor("the hearts in the HUD", () -> Handset.pixel(6, 6) == 0xE02020);
        Handset.key(Handset.SOFT2);
        Handset.waitFor("the menu", () -> "Menu".equals(Handset.title()));
        assertEquals("Resume", Handset.menuItems()[0]);
        assertEquals(1, Handset.integer("stage"));
        Handset.key(Handset.FIRE);
        // Waits for box() to return -1 together with stage 2 before the phase is checked.
        Handset.waitFor("play again", () -> Handset.integer("stage") == 2 && Handset.box() == -1);
        assertTrue(Handset.integer("phase") == 1);
        // LEFT is held until pendingAction reaches 1, and the game is paused before the key is
        // released, so that value is set when the menu opens.
        Handset.press(Handset.LEFT);
        Handset.waitFor("the exit", () -> Handset.integer("pendingAction") == 1);
        Handset.key(Handset.SOFT2);
        Handset.release(Handset.LEFT);
        Handset.choose("New Game");
        Handset.waitFor("level 0 again", Handset::playing);
        // Fifteen frames give a carried-over pending action time to change the level before it is
        // checked.
        Handset.frames(15);
        assertEquals("New Game does not take the exit touched before the pause", 0, Handset.integer("level"));
    }
}
