/*
 * Checks ABT1's menus and dialogs as BrainTrainerCanvas drives them, pressing keys one frame at a
 * time through Emulator and reading back ABT1's menu and dialog fields and the painted pixels.
 * Small helpers turn a state into a frame-wait condition, map a highlight colour to the menu row
 * it was painted on, and build the expected main menu with null for its gap. Tests run in name
 * order because zzExitConfirmEndsProgram destroys the MIDlet and so must come last; the others
 * start from Emulator.toMainMenu or from a fresh canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** ABT1 menus and dialogs as BrainTrainerCanvas drives them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, FIRE = Emulator.FIRE, ACCEPT = Emulator.ACCEPT,
            BACK = Emulator.BACK;

    /**
     * Looks the text up in the current language, so expected items follow a language switch.
     */
    private static String t(int id) {
        return ABT1.lookupText(id);
    }

    /**
     * One frame per key, in order, so each press is handled before the next one.
     */
    private static void keys(int... keys) throws Exception {
        for (int k : keys) {
            Emulator.frame(k);
        }
    }

    /**
     * A state counts as reached only once stateChanging is 0, so a transition still under way does
     * not pass.
     */
    private static BooleanSupplier in(int state) {
        return () -> BrainTrainerCanvas.state == state && Emulator.canvas.stateChanging == 0;
    }

    private static void settle(int state) throws Exception {
        Emulator.framesUntil(in(state), 100);
    }

    // Shown row (0 = top) of the last painted menu that has a pixel of colour, -1 if none.
    private static int drawnRow(int colour) {
        // A row is the font height plus menuSpacing tall, and rows start half a spacing below
        // menuY.
        int rowHeight = ABT1.menuFont.getHeight() + ABT1.menuSpacing;
        int top = ABT1.menuY + (ABT1.menuSpacing >> 1);
        for (int y = ABT1.menuY; y < ABT1.menuY + ABT1.menuHeight; y++) {
            for (int x = ABT1.menuX; x < ABT1.menuX + ABT1.menuWidth; x++) {
                if (Emulator.pixel(x, y) == colour) {
                    // The first pixel of the colour, scanning from the top, fixes the row: with a
                    // 14-pixel font and spacing 6, top is menuY + 3 and a pixel at menuY + 25
                    // gives 22 / 20 = row 1. Pixels in the first half spacing give a small
                    // negative value, which integer division truncates to row 0.
                    return (y - top) / rowHeight;
                }
            }
        }
        return -1;
    }

    private static int selectedRow() {
        // The selection colour is packed as 0xRRGGBB from ABT1's three select components, the form
        // Emulator.pixel is compared in.
        return drawnRow((ABT1.selectRed << 16) | (ABT1.selectGreen << 8) | ABT1.selectBlue);
    }

    private static int markedRow() {
        // The marked row shows the current setting, which the selection row does not.
        return drawnRow(ABT1.highlightColor);
    }

    /**
     * Scans the whole screen; used only to check that some text of that colour was painted at all.
     */
    private static boolean anyPixel(int colour) {
        for (int y = 0; y < BrainTrainerCanvas.screenHeight; y++) {
            for (int x = 0; x < BrainTrainerCanvas.screenWidth; x++) {
                if (Emulator.pixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String[] wrapped(int id) {
        // Wraps to viewWidth in baseFont, so the expected dialogLines compare line by line.
        return ABT1.wrapLines(t(id), BrainTrainerCanvas.viewWidth, Fonts.baseFont);
    }

    private static String[] mainItems() {
        // The null at index 1 is the gap; selection indexes still count it, so Options is 2 and
        // Exit is 5.
        return new String[] { t(Fonts.TEXT_TRAIN), null, t(Fonts.TEXT_OPTIONS), t(Fonts.TEXT_EXTRAS),
                t(Fonts.TEXT_ABOUT), t(Fonts.TEXT_EXIT) };
    }

    // Job: first run shows the language menu (English selected), then the sound question.
    @Test
    public void firstRunAsksLanguageThenSound() throws Exception {
        // Each pair is a key for the sound question and whether music must then be on: FIRE and
        // ACCEPT turn it on, BACK leaves it off. Clearing the store makes every pass a first run.
        int[][] answers = { { FIRE, 1 }, { ACCEPT, 1 }, { BACK, 0 } };
        for (int[] answer : answers) {
            Emulator.clearStore();
            Emulator.newCanvas();
            Emulator.framesUntil(() -> Emulator.canvas.languageMenuShown, 400);
            Emulator.frame(0);
            assertArrayEquals(Fonts.languageNames, ABT1.menuItems);
            assertEquals(0, ABT1.menuSelection);
            // FIRE on the first entry keeps locale 0 and goes straight to the sound question.
            Emulator.frame(FIRE);
            assertFalse(Emulator.canvas.languageMenuShown);
            assertEquals(0, Fonts.localeIndex);
            assertArrayEquals(wrapped(Fonts.TEXT_SOUND), ABT1.dialogLines);
            assertTrue("the question is drawn", anyPixel(0xffffff));
            Emulator.frame(answer[0]);
            assertEquals(answer[1] == 1, Fonts.bMusicOn);
            assertNull(ABT1.dialogLines);
        }
    }

    // Job: main menu items with the null gap skipped; back moves the selection to Exit.
    @Test
    public void mainMenuSkipsGapAndBackSelectsExit() throws Exception {
        Emulator.toMainMenu();
        Emulator.frame(0);
        assertArrayEquals(mainItems(), ABT1.menuItems);
        assertEquals(0, ABT1.menuSelection);
        assertEquals(0, selectedRow());
        // DOWN from Train lands on index 2, past the null, but that item is drawn in row 1.
        Emulator.frame(DOWN);
        assertEquals(2, ABT1.menuSelection);
        assertEquals("the gap takes no row", 1, selectedRow());
        // BACK in the main menu moves the selection to Exit and stays at menu level 0.
        Emulator.frame(BACK);
        assertEquals(5, ABT1.menuSelection);
        assertEquals(0, BrainTrainerCanvas.menuLevel);
    }

    // Job: Train lists Test, Practice (then the unlocked games), Arcade once unlocked; back keeps the selection.
    @Test
    public void trainMenuListsModesGamesAndArcade() throws Exception {
        Emulator.toMainMenu();
        keys(FIRE);
        assertEquals(5, BrainTrainerCanvas.menuLevel);
        // Trailing nulls are the slots not yet unlocked: Arcade here, and three games in Practice
        // for a new player.
        assertArrayEquals(new String[] { t(Fonts.TEXT_MODE_TEST), t(Fonts.TEXT_MODE_PRACTICE), null }, ABT1.menuItems);
        keys(DOWN, FIRE);
        assertEquals(6, BrainTrainerCanvas.menuLevel);
        assertArrayEquals(new String[] { t(Fonts.TEXT_GAME_REACTION), t(Fonts.TEXT_GAME_PATTERN), null, null, null },
                ABT1.menuItems);
        // BACK returns to the parent menu with the item that opened the child still selected.
        keys(BACK);
        assertEquals(5, BrainTrainerCanvas.menuLevel);
        assertEquals("back to Practice", 1, ABT1.menuSelection);
        keys(BACK);
        assertEquals(0, BrainTrainerCanvas.menuLevel);
        assertEquals("back to Train", 0, ABT1.menuSelection);

        // Arcade shows after a restart with it unlocked, and starts an arcade game.
        BrainTrainerCanvas.arcadeUnlocked = 1;
        ABT1.saveProgress();
        Emulator.newCanvas();
        Emulator.framesUntil(() -> ABT1.dialogLines != null, 400);
        Emulator.frame(BACK);
        Emulator.pressUntil(FIRE, in(2), 3000);
        keys(FIRE);
        assertEquals(t(Fonts.TEXT_MODE_ARCADE), ABT1.menuItems[2]);
        // Two DOWNs from Test reach Arcade at index 2, which starts a game in gameMode 2.
        keys(DOWN, DOWN, FIRE);
        settle(3);
        assertEquals(2, BrainTrainerCanvas.gameMode);
    }

    // Job: Options > Sound shows Off/On with the current one marked, and switches it.
    @Test
    public void optionsSoundMarksCurrentSetting() throws Exception {
        Emulator.toMainMenu();
        // Options is one DOWN from Train, past the gap.
        keys(DOWN, FIRE);
        assertEquals(1, BrainTrainerCanvas.menuLevel);
        assertArrayEquals(new String[] { null, t(Fonts.TEXT_SOUND), null, t(Fonts.TEXT_LANGUAGE), null,
                t(Fonts.TEXT_RESET) }, ABT1.menuItems);
        // The Options items are spaced with nulls, so the selection starts on Sound at 1.
        assertEquals(1, ABT1.menuSelection);
        keys(FIRE);
        assertEquals(2, BrainTrainerCanvas.menuLevel);
        assertArrayEquals(new String[] { t(Fonts.TEXT_SOUND_OFF), t(Fonts.TEXT_SOUND_ON), null }, ABT1.menuItems);
        // markedRow finds the highlight, which shows the current setting separately from the
        // selection.
        assertEquals("Off is marked", 0, markedRow());
        // Choosing On switches the sound and returns to Options with Sound selected; reopening
        // then marks On.
        keys(DOWN, FIRE);
        assertTrue(Fonts.bMusicOn);
        assertEquals("back on Sound", 1, ABT1.menuSelection);
        keys(FIRE);
        assertEquals("On is marked", 1, markedRow());
        // BACK from the sound menu keeps the setting, and BACK again returns to the main menu on
        // Options.
        keys(BACK);
        assertTrue("back keeps the setting", Fonts.bMusicOn);
        keys(BACK);
        assertEquals(0, BrainTrainerCanvas.menuLevel);
        assertEquals(2, ABT1.menuSelection);
    }

    // Job: Options > Language marks the current one; French changes the menu texts at once.
    @Test
    public void optionsLanguageSwitchesTextsAtOnce() throws Exception {
        Map<String, String> fr = new HashMap<String, String>();
        // Lines are keyed by the name before the first tab; a line without a tab, or one that
        // starts with a tab, is skipped because tab must be above 0.
        for (String line : Files.readAllLines(Paths.get("src/main/resources/fr.txt"), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                fr.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
        Emulator.toMainMenu();
        // Into Options, then DOWN to Language at 3, which opens menu level 4.
        keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals(4, BrainTrainerCanvas.menuLevel);
        assertArrayEquals(Fonts.languageNames, ABT1.menuItems);
        assertEquals(0, ABT1.menuMarked);
        assertEquals(0, ABT1.menuSelection);
        // Picking the second language sets locale 1 and returns to Options on Language, with the
        // items already in French.
        keys(DOWN, FIRE);
        assertEquals(1, Fonts.localeIndex);
        assertEquals(3, ABT1.menuSelection);
        assertArrayEquals(new String[] { null, fr.get("TEXT_SOUND"), null, fr.get("TEXT_LANGUAGE"), null,
                fr.get("TEXT_RESET") }, ABT1.menuItems);
        keys(BACK);
        assertArrayEquals(new String[] { fr.get("TEXT_TRAIN"), null, fr.get("TEXT_OPTIONS"), fr.get("TEXT_EXTRAS"),
                fr.get("TEXT_ABOUT"), fr.get("TEXT_EXIT") }, ABT1.menuItems);
    }

    // Job: Options > Reset asks; no returns to the options menu, yes resets and starts the tutorial talk.
    @Test
    public void optionsResetConfirms() throws Exception {
        Emulator.toMainMenu();
        // Progress is changed first so the reset has something to clear.
        BrainTrainerCanvas.dayCount = 5;
        BrainTrainerCanvas.testHistory[0] = 80;
        BrainTrainerCanvas.unlockedGames = 1;
        // Two DOWNs from Sound reach Reset at index 5.
        keys(DOWN, FIRE, DOWN, DOWN, FIRE);
        assertArrayEquals(wrapped(Fonts.TEXT_RESET_CONFIRM), ABT1.dialogLines);
        // BACK answers no: the prompt closes, Options stays open on Reset, and nothing changes.
        keys(BACK);
        assertNull(ABT1.dialogLines);
        assertEquals(1, BrainTrainerCanvas.menuLevel);
        assertEquals(5, ABT1.menuSelection);
        assertEquals("nothing reset", 5, BrainTrainerCanvas.dayCount);
        // FIRE reopens the prompt and FIRE again confirms; the tutorial talk then follows as event
        // 1, with day count, history slot and unlocks back at a new player's values.
        keys(FIRE, FIRE);
        settle(11);
        assertEquals(1, BrainTrainerCanvas.coachEvent);
        assertEquals(0, BrainTrainerCanvas.dayCount);
        assertEquals(101, BrainTrainerCanvas.testHistory[0]);
        assertEquals(0, BrainTrainerCanvas.unlockedGames);
        assertTrue(BrainTrainerCanvas.tutorialActive);
    }

    // Job: Extras shows coach page 301; back returns to the main menu on Extras.
    @Test
    public void extrasCoachPageReturnsToExtras() throws Exception {
        Emulator.toMainMenu();
        // Extras is index 3, two DOWNs from Train past the gap.
        keys(DOWN, DOWN, FIRE);
        settle(11);
        assertEquals(301, BrainTrainerCanvas.coachEvent);
        // BACK is pressed until the main menu comes back, as the talk may need more than one
        // press.
        Emulator.pressUntil(BACK, in(2), 300);
        assertEquals(0, BrainTrainerCanvas.menuLevel);
        assertEquals(3, ABT1.menuSelection);
    }

    // Job: About opens the about dialog (state 5); FIRE closes it back to the main menu.
    @Test
    public void aboutDialogClosesWithFire() throws Exception {
        Emulator.toMainMenu();
        // Three DOWNs reach About at index 4.
        keys(DOWN, DOWN, DOWN, FIRE);
        settle(5);
        Emulator.frame(0);
        assertEquals("Advanced Brain Trainer", ABT1.dialogLines[0]);
        assertTrue("the text is drawn", anyPixel(0xffffff));
        // The about text fits its box, so DOWN leaves the scroll at 0.
        Emulator.frame(DOWN);
        assertEquals("short text does not scroll", 0, ABT1.dialogScroll);
        Emulator.frame(FIRE);
        settle(2);
        assertNull(ABT1.dialogLines);
        assertArrayEquals(mainItems(), ABT1.menuItems);
    }

    // Job: in a game, accept toggles help, back opens/closes the quit prompt, hideNotify pauses, quit returns to the menu.
    @Test
    public void gameOverlaysPauseAndQuit() throws Exception {
        Emulator.toMainMenu();
        // Train, Practice and the first game; FIRE is then pressed until the title card and
        // countdown are gone, so later keys reach the game.
        keys(FIRE, DOWN, FIRE, FIRE);
        settle(3);
        Emulator.pressUntil(FIRE, () -> !BrainTrainerCanvas.showingTitleCard && !BrainTrainerCanvas.showingCountdown,
                600);
        keys(ACCEPT);
        assertTrue(BrainTrainerCanvas.helpShown);
        keys(ACCEPT);
        assertFalse(BrainTrainerCanvas.helpShown);
        keys(BACK);
        assertTrue(BrainTrainerCanvas.quitConfirmShown);
        keys(BACK);
        assertFalse(BrainTrainerCanvas.quitConfirmShown);

        // hideNotify is called directly; the pause screen is black with white text, and FIRE
        // resumes.
        Emulator.canvas.hideNotify();
        assertTrue(Emulator.canvas.paused);
        Emulator.frame(0);
        assertEquals("pause screen is black", 0, Emulator.pixel(0, 0));
        assertTrue("pause text is drawn", anyPixel(0xffffff));
        Emulator.frame(FIRE);
        assertFalse(Emulator.canvas.paused);

        keys(BACK);
        assertTrue(BrainTrainerCanvas.quitConfirmShown);
        // ACCEPT in the quit prompt confirms, and the canvas returns to the main menu at level 0.
        keys(ACCEPT);
        settle(2);
        assertEquals(0, BrainTrainerCanvas.menuLevel);
        assertArrayEquals(mainItems(), ABT1.menuItems);
    }

    // Rule: null items are skipped both ways, the selection wraps, -1 without FIRE/accept, a long menu scrolls.
    @Test
    public void menuRules() throws Exception {
        Emulator.toMainMenu();
        // UP from Train wraps to Exit; menuTop becomes 1 so the list scrolls to keep Exit in view,
        // drawn in the fourth row.
        keys(UP);
        assertEquals("wraps to Exit", 5, ABT1.menuSelection);
        assertEquals("scrolled to keep Exit shown", 1, ABT1.menuTop);
        assertEquals(3, selectedRow());
        keys(DOWN);
        assertEquals("wraps to Train", 0, ABT1.menuSelection);
        assertEquals(0, selectedRow());
        // DOWN lands on Options at 2, and UP skips the gap back to Train at 0.
        keys(DOWN, UP);
        assertEquals("gap skipped upwards", 0, ABT1.menuSelection);
        // updateMenu returns -1 for any key that does not choose. BACK through updateMenu alone
        // keeps the selection at 2, as FIRE then shows, so the jump to Exit seen through the
        // canvas is not updateMenu's.
        assertEquals(-1, ABT1.updateMenu(0, 20));
        assertEquals(-1, ABT1.updateMenu(DOWN, 20));
        assertEquals(-1, ABT1.updateMenu(BACK, 20));
        assertEquals(2, ABT1.updateMenu(FIRE, 20));
        assertEquals(2, ABT1.updateMenu(ACCEPT, 20));
        // A trailing null: Train menu is Test, Practice, null.
        keys(UP);
        assertEquals(0, ABT1.menuSelection);
        // FIRE opens Train (Test, Practice, null); UP from Test wraps past the trailing null to
        // Practice, and DOWN wraps back to Test.
        keys(FIRE, UP);
        assertEquals("wraps past the trailing null", 1, ABT1.menuSelection);
        keys(DOWN);
        assertEquals(0, ABT1.menuSelection);
    }

    // Rule: a dialog scrolls by a line only while its text is taller than the box, never below 0, and draws inside its box.
    @Test
    public void dialogRules() throws Exception {
        Emulator.toMainMenu();
        String[] lines = new String[20];
        for (int k = 0; k < lines.length; k++) {
            lines[k] = "Line " + k;
        }
        ABT1.setDialogStyle(0);
        // A 20-line dialog in a 100 by 60 box at (10, 50), with the text drawn in white.
        ABT1.openDialog(lines, 10, 50, 100, 60, 7, Fonts.baseFont, 255, 255, 255, 1, true);
        // One scroll step is the line pitch, font height plus 7. The text is 20 pitches minus one
        // trailing gap tall, and overflow is how far that exceeds the 60-pixel box: with a
        // 12-pixel font, pitch 19, height 373 and overflow 313.
        int line = Fonts.baseFont.getHeight() + 7;
        int overflow = lines.length * line - 7 - 60;
        ABT1.updateDialog(UP, 20);
        assertEquals(0, ABT1.dialogScroll);
        ABT1.updateDialog(DOWN, 20);
        assertEquals(line, ABT1.dialogScroll);
        // Forty presses are more than enough; with the 12-pixel font the scroll stops at (313 +
        // 18) / 19 * 19 = 17 * 19 = 323.
        for (int k = 0; k < 40; k++) {
            ABT1.updateDialog(DOWN, 20);
        }
        // Stops on the first whole line at or past the last one.
        assertEquals((overflow + line - 1) / line * line, ABT1.dialogScroll);
        // Scrolling back up never goes below 0.
        for (int k = 0; k < 40; k++) {
            ABT1.updateDialog(UP, 20);
        }
        assertEquals(0, ABT1.dialogScroll);

        // Clears the screen, scrolls one line and draws: afterwards the clip must cover the full
        // 176-pixel width again, and every lit pixel must lie inside the box.
        Graphics g = Emulator.screen.getGraphics();
        Fonts.clearScreen(g, 0, 0, 0);
        ABT1.updateDialog(DOWN, 20);
        ABT1.drawDialog(g);
        assertEquals("clip restored", 176, g.getClipWidth());
        int inside = 0;
        for (int y = 0; y < 220; y++) {
            for (int x = 0; x < 176; x++) {
                if (Emulator.pixel(x, y) != 0) {
                    assertTrue("drawn at " + x + "," + y, x >= 10 && x < 110 && y >= 50 && y < 110);
                    inside++;
                }
            }
        }
        assertTrue(inside > 0);

        // Two lines fit the box, so DOWN leaves the scroll at 0.
        ABT1.openDialog(new String[] { "a", "b" }, 10, 50, 100, 60, 7, Fonts.baseFont, 255, 255, 255, 1, true);
        ABT1.updateDialog(DOWN, 20);
        assertEquals("fits: no scroll", 0, ABT1.dialogScroll);
    }

    // Job: Exit asks; no returns to the menu, yes ends the program. Sorts last: it destroys the MIDlet.
    @Test
    public void zzExitConfirmEndsProgram() throws Exception {
        Emulator.toMainMenu();
        // BACK moves to Exit and FIRE asks; BACK then answers no, keeping Exit selected in the
        // main menu.
        keys(BACK, FIRE);
        assertArrayEquals(wrapped(Fonts.TEXT_EXIT_CONFIRM), ABT1.dialogLines);
        keys(BACK);
        assertNull(ABT1.dialogLines);
        assertEquals(5, ABT1.menuSelection);
        assertEquals(2, BrainTrainerCanvas.state);
        assertTrue(Emulator.started.thread != null);
        // The canvas this test drives is the shown one, as the running canvas is on a phone
        // (Emulator keeps the started one locked for good, and ending the MIDlet hides the shown one).
        Field current = Display.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(Display.getDisplay(Emulator.midlet), Emulator.canvas);
        // FIRE on Exit then FIRE to confirm stops the run loop, leaving its thread null, and sets
        // the MIDlet's private destroyed flag, read back by reflection.
        keys(FIRE, FIRE);
        assertNull("the run loop is stopped", Emulator.started.thread);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("notifyDestroyed called", destroyed.getBoolean(Emulator.midlet));
    }
}
