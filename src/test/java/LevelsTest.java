/*
 * Plays the game on the headless handset from a fresh start in each test and checks gameplay on
 * the levels that MakeResources.writeLevels builds. Each test starts a quest through Handset,
 * moves the hero by holding keys until a condition on GameMidlet's reflected static fields holds,
 * then asserts on fields such as hearts, timeTicks, scriptVars and the hero's state, or on screen
 * pixels. Tests on levels 2 to 6 first enter the key sequence of cheat 0 on the title screen. The
 * columns used here follow the object columns and map rows of writeLevels, so moving an object
 * there means changing the walks here.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Gameplay on the shipped levels, by keys from the title screen. */
public class LevelsTest {
    /**
     * The ground row 10 in fixed point, 4096 units to a tile: a hero standing on the ground has y
     * 40960.
     */
    private static final int GROUND = 10 * 4096;

    @Before
    public void start() {
        // Wiping the record stores matters to questOneSavesTheProgressAndOpensQuestTwo, which
        // expects exactly Quest 1 and Quest 2 after one win.
        Handset.startNew();
    }

    @After
    public void stop() {
        Handset.stop();
    }

    private static int heroField(String name) {
        // Handset.hero() reads the static field again on each call, so after a respawn this reads
        // the new hero object.
        return Handset.field(Handset.hero(), name);
    }

    private static void waitStanding() {
        Handset.waitFor("the hero to stand", () -> heroField("state") == 1);
    }

    /** The colour of the pixel under the middle of the hero's feet on the screen. */
    private static int underHero() {
        // Scans rows upward from y 174; the first row holding any pixel of the hero's sheet colour
        // 0x2040E0 is his lowest row, and the pixel one below the middle of that row's span is
        // returned.
        for (int y = 174; y > 0; y--) {
            // left starts at 132, past the last column scanned, so Math.min takes the first match;
            // right stays -1 when the row has no hero pixel.
            int left = 132;
            int right = -1;
            for (int x = 0; x < 132; x++) {
                if (Handset.pixel(x, y) == 0x2040E0) {
                    left = Math.min(left, x);
                    right = x;
                }
            }
            if (right >= 0) {
                return Handset.pixel((left + right) / 2, y + 1);
            }
        }
        return -1;
    }

    @Test
    public void moveWalkJumpLandAndTheCameraFollows() {
        // On level 0 the hero starts at column 4, a one-tile wall stands at column 12 in row 9 and
        // a one-way platform spans columns 7 to 9 in row 8.
        Handset.startQuest(1);
        assertEquals(GROUND, heroField("y"));
        Handset.press(Handset.RIGHT);
        // The waits of 4 and then 3 frames check that the wall keeps the hero still while right is
        // still held.
        Handset.waitFor("the wall to stop him", () -> Handset.column() > 11);
        Handset.frames(4);
        double stopped = Handset.column();
        Handset.frames(3);
        Handset.release(Handset.RIGHT);
        assertEquals(stopped, Handset.column(), 0.001);
        assertTrue(stopped < 12);
        Handset.key(Handset.KEY3);
        Handset.waitFor("a jump to the right over the wall", () -> Handset.column() > 13 && heroField("y") == GROUND);
        Handset.key(Handset.KEY1);
        Handset.waitFor("a jump to the left", () -> heroField("velocityY") < 0);
        Handset.waitFor("the landing", () -> heroField("y") == GROUND && heroField("state") <= 1);
        assertTrue(Handset.column() < 13);
        // At 8.3 he stands under the platform; UP jumps straight up and he lands on its top at row
        // 8.
        Handset.walkTo(8.3);
        Handset.key(Handset.UP);
        Handset.waitFor("a landing on the one-way platform", () -> heroField("y") == 8 * 4096 && heroField("state") == 1);
        // cameraX becomes pixels through *16>>12 (16 px to a tile); for example 5 tiles gives 80
        // px, less 66 (half the 132 px that underHero scans) leaves 14, which is positive.
        assertTrue("the camera has moved right", (Handset.integer("cameraX") * 16 >> 12) - 66 > 0);
        Handset.frames(20);
        // 0x40A040 is the colour tileSet gives the platform tile.
        assertEquals("the tile drawn under his feet, once the camera has come to rest", 0x40A040, underHero());
    }

    /** Walks right to a column pressing * all the way: the pick-ups on the way are taken, not carried. */
    private static void walkPressingStar(double column) {
        // Slot 2 holds what is carried: -1 for nothing, 3 for the toad and 4 for the dynamite in
        // the later test.
        int[] variables = (int[]) Handset.get("scriptVars");
        // Each poll taps * and checks that nothing is held, so each pick-up passed over is used at
        // once.
        Handset.hold(Handset.RIGHT, "the hero at column " + column, () -> {
            Handset.press(Handset.STAR);
            Handset.release(Handset.STAR);
            assertEquals("nothing carried", -1, variables[2]);
            return Handset.column() >= column;
        });
    }

    @Test
    public void pickUpsAddHeartsEnergyAndTime() {
        Handset.playLevel(1);
        // The hazard on level 1 moves between columns 5 and 7, so walking to 8.5 meets it once.
        Handset.walkTo(8.5);
        assertEquals("the moving hazard took half a heart", 5, Handset.integer("hearts"));
        walkPressingStar(10.6);
        assertEquals("the heart added one", 6, Handset.integer("hearts"));
        // This passes the energy item at column 12 and the two time pick-ups at columns 13 and 14.
        walkPressingStar(14.6);
        assertEquals(21, Handset.integer("timeTicks"));
        // The second hazard, between columns 16 and 18, costs one more.
        Handset.walkTo(19.5);
        assertEquals(5, Handset.integer("hearts"));
        // The time pick-up at column 21 raises timeTicks by 10, from 21 to 31.
        Handset.walkTo(21.6);
        assertEquals(31, Handset.integer("timeTicks"));
        assertEquals("30 time filled the hearts", 6, Handset.integer("hearts"));
    }

    @Test
    public void theTrunkShowsItsHintAndPlayStopsUntilOk() {
        Handset.playLevel(1);
        Handset.walkTo(24);
        // The trunk at column 24 is a kind-2 decoration whose hint is 6 and which has no touch
        // script.
        Handset.key(Handset.STAR);
        Handset.waitFor("the trunk's hint", () -> "Ok".equals(Handset.softLabel(1)));
        assertEquals(((String[]) Handset.get("hintTexts"))[6], Handset.get("message"));
        double column = Handset.column();
        // While the box is open, five frames of held right must leave the column unchanged.
        Handset.press(Handset.RIGHT);
        Handset.frames(5);
        assertEquals("play stops", column, Handset.column(), 0.001);
        Handset.release(Handset.RIGHT);
        Handset.ok();
        Handset.walkTo(column + 1);
    }

    private static void cheat(int index, int... keys) {
        // Keys go one frame apart; the wait ends only once cheatStates[index] turns true.
        Handset.keys(keys);
        Handset.waitFor("the cheat", () -> ((boolean[]) Handset.get("cheatStates"))[index]);
    }

    private static void allLevels() {
        cheat(0, 53, 51, 56, 51, 53, 55);
    }

    private static String hint(int n) {
        return ((String[]) Handset.get("hintTexts"))[n];
    }

    private static void jumpOverTheSpikes() {
        // Level 2 starts the hero at column 2 with spikes at column 6; from 4.1 a right jump
        // clears them.
        Handset.walkTo(4.1);
        Handset.key(Handset.KEY3);
        Handset.waitFor("a landing past the spikes", () -> Handset.column() > 7 && heroField("state") <= 1);
        // The decoration at column 9 runs a script that shows hint 56.
        Handset.walkTo(9);
        assertEquals(hint(56), Handset.get("message"));
        Handset.ok();
    }

    private static void hurtAt(String hazard) {
        int hearts = Handset.integer("hearts");
        // Holds right until hearts fall below the count read before the walk started.
        Handset.hold(Handset.RIGHT, hazard, () -> Handset.integer("hearts") < hearts);
    }

    @Test
    public void hazardsCostHeartsAndTheLastOneEndsTheMission() {
        allLevels();
        Handset.playLevel(2);
        Object first = Handset.hero();
        // Walking straight into the spikes kills him (state 7) and the level restarts with a new
        // hero object.
        Handset.hold(Handset.RIGHT, "death on the spikes", () -> heroField("state") == 7);
        assertEquals(4, Handset.integer("hearts"));
        Handset.waitFor("level 2 again", () -> Handset.hero() != first && Handset.playing());
        assertEquals(2, Handset.integer("level"));
        jumpOverTheSpikes();
        hurtAt("the sundew");
        // The dropper sits at column 17 on row 6; the test waits for its drop to land on him.
        Handset.walkTo(17);
        Handset.waitFor("the dropper's drop", () -> Handset.integer("hearts") < 3);
        hurtAt("the moving hazard");
        Handset.hold(Handset.RIGHT, "death by the cannibal's spear", () -> heroField("state") == 7);
        assertEquals(0, Handset.integer("hearts"));
        // A death with no hearts left runs the failed script of level 0's second hero entry, which
        // shows hint 19 before the return to the title screen.
        Handset.waitFor("the failed-mission scene", () -> "Ok".equals(Handset.softLabel(1)));
        assertEquals(0, Handset.integer("level"));
        assertEquals(9, heroField("state"));
        assertEquals(hint(19), Handset.get("message"));
        Handset.ok();
        Handset.waitFor("the title screen", () -> "Start".equals(Handset.softLabel(0)));
    }

    private static void fireWhenFull() {
        // Firing needs the bar at 2000; the shot must leave it below 500.
        Handset.waitFor("a full energy bar", () -> heroField("energy") == 2000 && heroField("state") <= 1);
        Handset.key(Handset.FIRE);
        assertTrue("the shot empties the energy bar", heroField("energy") < 500);
    }

    @Test
    public void fireShutsTheSundewAndKillsTheCannibal() {
        allLevels();
        Handset.playLevel(2);
        jumpOverTheSpikes();
        // The sundew is the only kind-0 walker on level 2, at column 12, and the shot from past
        // column 9 must reach it.
        Object sundew = Handset.objects("Walker", 0).get(0);
        fireWhenFull();
        Handset.waitFor("the sundew to shut", () -> Handset.field(sundew, "state") == 1);
        Handset.walkTo(14);
        assertEquals("the shut sundew does not bite", 6, Handset.integer("hearts"));
        // 27.5 stays short of the cannibal, which starts at column 30.
        Handset.walkTo(27.5);
        Object cannibal = Handset.objects("Walker", 3).get(0);
        // Fires again every 12 frames until the cannibal's state reaches 3 or more.
        Handset.waitFor("a shot to hit the cannibal", () -> {
            fireWhenFull();
            Handset.frames(12);
            return Handset.field(cannibal, "state") >= 3;
        });
        Handset.waitFor("the cannibal's kill script", () -> "Ok".equals(Handset.softLabel(1)));
        assertEquals(hint(0), Handset.get("message"));
        assertTrue(Handset.objects("Walker", 3).isEmpty());
        Object item = Handset.objects("Trap", 1).get(0);
        Handset.ok();
        // Stops two tiles left of the item that the cannibal left, then empties the bar so that
        // the item's gain shows.
        Handset.walkTo(Handset.field(item, "x") / 4096.0 - 2);
        fireWhenFull();
        int[] step = new int[2];
        // step[0] keeps the last energy read and step[1] the largest rise between two polls; the
        // item must give a rise of 200 or more.
        Handset.hold(Handset.RIGHT, "the item he left", () -> {
            int energy = heroField("energy");
            step[1] = Math.max(step[1], energy - step[0]);
            step[0] = energy;
            return Handset.objects("Trap", 1).isEmpty();
        });
        assertTrue("the item added energy", step[1] >= 200);
    }

    @Test
    public void provokedRhinoChargesKillsTheCannibalAndHurtsTheHero() {
        allLevels();
        Handset.playLevel(3);
        // On level 3 the cannibal starts at column 7 and the rhino at 12, so 5.5 stays left of
        // both.
        Handset.walkTo(5.5);
        Object rhino = Handset.objects("Walker", 4).get(0);
        // Taps DOWN every two frames until the rhino's state is 1.
        Handset.waitFor("the rhino to charge", () -> {
            Handset.key(Handset.DOWN);
            Handset.frames(2);
            return Handset.field(rhino, "state") == 1;
        });
        Handset.waitFor("the cannibal's kill script", () -> "Ok".equals(Handset.softLabel(1)));
        assertTrue(Handset.objects("Walker", 3).isEmpty());
        Handset.ok();
        Handset.waitFor("the rhino to hit the hero", () -> Handset.integer("hearts") == 4);
    }

    @Test
    public void platformsCarryTheHeroAndTheBridgeCrumblesAndComesBack() {
        allLevels();
        Handset.playLevel(4);
        // The decoration at column 4 shows hint 52 on touch.
        Handset.walkTo(5);
        assertEquals(hint(52), Handset.get("message"));
        Handset.ok();
        // The platform is two tiles wide from column 7 and moves to column 12 over the pit at
        // columns 9 to 13.
        Handset.walkTo(7.8);
        Handset.waitFor("the hero on the moving platform", () -> Handset.member(Handset.hero(), "mount") != null);
        Handset.waitFor("the platform to carry him over the pit", () -> Handset.column() > 11);
        Handset.walkTo(15);
        Handset.waitFor("a landing past the pit", () -> heroField("y") == GROUND && heroField("state") <= 1);
        // Walking to 23 crosses the three bridge segments at columns 19 to 21 over the second gap.
        Handset.walkTo(23);
        int[] segments = (int[]) Handset.member(Handset.objects("Chain", 1).get(0), "states");
        // The first segment's state goes to 3 and then back to 0.
        Handset.waitFor("the bridge to crumble", () -> segments[0] == 3);
        Handset.waitFor("the bridge to come back", () -> segments[0] == 0);
        assertEquals(6, Handset.integer("hearts"));
    }

    @Test
    public void carryTheToadToBounceAndTheDynamiteToBlowTheBoulders() {
        allLevels();
        Handset.playLevel(5);
        int[] variables = (int[]) Handset.get("scriptVars");
        // The toad lies at column 6 and the dynamite at column 20; the boulders fill columns 26
        // and 27 in rows 8 and 9.
        Handset.walkTo(6);
        Handset.key(Handset.STAR);
        Handset.waitFor("the toad carried", () -> variables[2] == 3);
        // 0x30B030 is the toad's sheet colour, read at a fixed HUD point.
        Handset.waitFor("its icon in the HUD", () -> Handset.pixel(115, 165) == 0x30B030);
        Handset.walkTo(8);
        Handset.key(Handset.STAR);
        Handset.waitFor("the toad dropped", () -> variables[2] == -1);
        assertEquals(1, Handset.objects("Trap", 3).size());
        Handset.key(Handset.UP);
        // A rise of more than three tiles above the ground counts as the bounce.
        Handset.waitFor("a bounce higher than a jump", () -> heroField("y") < GROUND - 3 * 4096);
        Handset.waitFor("the landing", () -> heroField("y") == GROUND && heroField("state") <= 1);
        Handset.walkTo(20);
        Handset.key(Handset.STAR);
        Handset.waitFor("the dynamite carried", () -> variables[2] == 4);
        Handset.hold(Handset.RIGHT, "the boulders to stop him", () -> Handset.column() > 25);
        Handset.frames(3);
        Handset.key(Handset.STAR);
        Handset.waitFor("the dynamite lit", () -> !Handset.objects("Trap", 4).isEmpty()
            && Handset.field(Handset.objects("Trap", 4).get(0), "state") == 1);
        // Walks back from the boulders before the blast.
        Handset.walkTo(23.5);
        Object dynamite = Handset.objects("Trap", 4).get(0);
        Handset.waitFor("the last frame before the blast", () -> Handset.objects("Trap", 4).isEmpty()
            || Handset.field(dynamite, "state") == 2 && Handset.field(dynamite, "frame") == 1);
        // Opens the menu near the blast's last frame and leaves it with FIRE; the boulders must
        // still go and the hero must live.
        Handset.key(Handset.SOFT2);
        Handset.waitFor("the menu", () -> "Menu".equals(Handset.title()));
        Handset.key(Handset.FIRE);
        byte[] tiles = (byte[]) Handset.get("mapFlags");
        // Index 9 is the second byte of entry 4, the boulder, of the tile table; writeLevels gives
        // it 0x10, and the blast must make it 0.
        Handset.waitFor("the boulders blown away", () -> tiles[2 * 4 + 1] == 0);
        assertTrue(heroField("state") != 7);
        Handset.walkTo(28);
    }

    @Test
    public void godModeKeepsTheHeartsFull() {
        cheat(1, 52, 54, 51, 54, 54, 51, 51);
        Handset.playLevel(1);
        // God mode does not stop the hazard's half heart, so hearts still fall to 5.
        Handset.walkTo(8.5);
        assertEquals(5, Handset.integer("hearts"));
        // 0xE02020 is the full-heart colour in the HUD image, checked at a point of the third
        // heart.
        Handset.waitFor("three full hearts", () -> Handset.pixel(35, 6) == 0xE02020);
    }

    @Test
    public void questOneSavesTheProgressAndOpensQuestTwo() {
        Handset.playLevel(1);
        // The exit of level 1 is the decoration at column 32.
        Handset.walkTo(33);
        Handset.waitFor("the title screen", () -> "Start".equals(Handset.softLabel(0)));
        // A restart keeps the record stores, so the saved progress must show in the quest menu.
        Handset.start();
        Handset.key(Handset.SOFT2);
        Handset.choose("New Game");
        Handset.waitFor("the quest menu", () -> "Quest".equals(Handset.title()));
        assertArrayEquals(new String[] {"Quest 1", "Quest 2"}, Handset.menuItems());
        Handset.choose("Quest 2");
        Handset.waitFor("level 0", Handset::playing);
        assertTrue("quest 2 starts with the weapon", Handset.bool("hasWeapon"));
    }

    @Test
    public void theLastQuestsExitShowsTheCongratulationsAndUnlocksGadgets() {
        allLevels();
        Handset.playLevel(6);
        // The exit of level 6 stands at column 10, and its script differs from the exits of levels
        // 1 to 5.
        Handset.walkTo(11);
        Handset.waitFor("the congratulations", () -> "Gadgets".equals(Handset.title()));
        Handset.key(Handset.SOFT2);
        Handset.waitFor("the title screen", () -> "Start".equals(Handset.softLabel(0)));
        Handset.key(Handset.SOFT2);
        Handset.waitFor("Gadgets in the menu", () -> Arrays.asList(Handset.menuItems()).contains("Gadgets"));
        // After a restart the menu must still list Gadgets, so the unlock is kept in the record
        // stores.
        Handset.start();
        Handset.key(Handset.SOFT2);
        Handset.waitFor("the menu", () -> "Menu".equals(Handset.title()));
        assertTrue(Arrays.asList(Handset.menuItems()).contains("Gadgets"));
    }
}
