import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.junit.Assume;
import org.junit.Test;

/** ABT1's engine and Fonts' data as the canvas uses them: images, drawing, text, stages, music. */
public class EngineTest {
    // Colours of the placeholder images (see the resources) and of the drawing code.
    static final int WHITE = 0xffffff, GLYPH = 0x1e1e1e, TILE = 0x3c78c8, BAR = 0x3c3c3c, HINT = 0xfa9600,
            ARROW = 0xdc3c3c, GRAPH_BAR = 0xf07800, CARD = 0xfaf0d2;

    static int px(int x, int y) {
        return Emulator.pixel(x, y);
    }

    /** Pixels of a colour on row y, x0..x1. */
    static int count(int colour, int y, int x0, int x1) {
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            n += px(x, y) == colour ? 1 : 0;
        }
        return n;
    }

    static void entered(int state) throws Exception {
        // State 3 is where a game runs and state 4 is the results. Waiting for stateChanging == 0
        // makes sure the transition has finished, so the pixels read next belong to the new
        // screen. It gives up after 10 frames.
        Emulator.framesUntil(() -> BrainTrainerCanvas.state == state && Emulator.canvas.stateChanging == 0, 10);
    }

    /** A new player: English, sound on or off, to the language menu and sound question. */
    static void newPlayer(int soundKey) throws Exception {
        // The store is cleared before the canvas is built, so no saved player exists and the
        // language menu appears.
        Emulator.clearStore();
        Emulator.newCanvas();
        Emulator.framesUntil(() -> Emulator.canvas.languageMenuShown, 400);
        // FIRE takes the language under the cursor, and soundKey then answers the sound question.
        Emulator.frame(Emulator.FIRE);
        Emulator.frame(soundKey);
    }

    /** From the main menu: Train, Practice, the game of menu slot (0 ReactionTask, 1 PatternTask). */
    static void startPractice(int slot) throws Exception {
        for (int key : new int[] { Emulator.FIRE, Emulator.DOWN, Emulator.FIRE }) {
            Emulator.frame(key);
        }
        for (int i = 0; i < slot; i++) {
            Emulator.frame(Emulator.DOWN);
        }
        Emulator.frame(Emulator.FIRE);
        entered(3);
    }

    static void passTitleCard() throws Exception {
        Emulator.pressUntil(Emulator.FIRE, () -> BrainTrainerCanvas.showingCountdown, 200);
    }

    /** Practice of ReactionTask (id 1) after the scores 'earlier', played with key 1 to the results. */
    static void practiceToResults(int best, int... earlier) throws Exception {
        Emulator.toMainMenu();
        // A fixed seed makes the practice game, and so its score, the same on every run.
        ABT1.random = new Random(7);
        for (int i = 0; i < earlier.length; i++) {
            // History and best scores are held as bytes, so scores of 0..100 fit without loss.
            BrainTrainerCanvas.practiceHistory[1][i] = (byte) earlier[i];
        }
        BrainTrainerCanvas.bestPracticeScores[1] = (byte) best;
        startPractice(0);
        // Key 1 is pressed every frame until the results, for at most 20000 frames.
        Emulator.pressUntil(Emulator.digit(1), () -> BrainTrainerCanvas.state == 4, 20000);
        entered(4);
    }

    /** The "more" arrow (image 78) at the end of the text panel, x 107, y 94 less its bob of 0..2. */
    static boolean arrowShown() {
        // The test expects 110, 95 to be arrow-coloured at every bob offset, so the check does not
        // depend on which frame is read.
        return px(110, 95) == ARROW;
    }

    // Job: the loading bar, then the logo (image 5), then the intro stage (group 171).
    @Test
    public void introShowsLoadingBarThenLogoThenStage171() throws Exception {
        Emulator.clearStore();
        Emulator.newCanvas();
        // startProgress is private, so it is reached through reflection.
        Method startProgress = BrainTrainerCanvas.class.getDeclaredMethod("startProgress", int.class);
        startProgress.setAccessible(true);
        startProgress.invoke(null, 7);
        BrainTrainerCanvas.advanceProgress();
        BrainTrainerCanvas.advanceProgress();
        // Painting straight into the screen image shows the bar without running a frame that could
        // move the intro on.
        Emulator.canvas.paint(Emulator.screen.getGraphics());
        // Yellow bar, filled black 2 steps of 6.
        int x = BrainTrainerCanvas.progressX, y = BrainTrainerCanvas.progressY, w = BrainTrainerCanvas.progressWidth;
        assertEquals(0xffff00, px(x, y));
        assertEquals(0x000000, px(x + 1, y + 1));
        // Two of six steps fill a third of the width, so black ends just before x + w / 3 and the
        // bar is yellow again just after it.
        assertEquals(0x000000, px(x + w / 3 - 2, y + 1));
        assertEquals(0xffff00, px(x + w / 3 + 1, y + 1));
        Emulator.call("hideProgress");
        Emulator.frame(0);
        assertEquals("logo centred on white", TILE, px(88, 110));
        assertEquals(WHITE, px(5, 5));
        // The logo stays up for a number of frames, so the test waits up to 200 frames for the
        // stage to begin.
        Emulator.framesUntil(() -> Emulator.canvas.introStep == 1, 200);
        Emulator.frame(0);
        assertEquals("image 2 of group 171", 0xf0e6c8, px(5, 5));
        Emulator.frame(Emulator.FIRE);
        Emulator.frame(Emulator.FIRE);
        Emulator.frame(Emulator.BACK);
        Emulator.framesUntil(() -> BrainTrainerCanvas.state == 11, 400);
        // Leaving the intro must free both the logo and the stage image.
        assertNull(ABT1.images[5]);
        assertNull(ABT1.images[2]);
    }

    // Job: the main menu is drawn over stage 172, whose image 1 fills the background.
    @Test
    public void mainMenuDrawsOverStage172() throws Exception {
        Emulator.toMainMenu();
        Emulator.frame(0);
        assertEquals(0xc8dcf0, px(150, 150));
        assertEquals("the menu box over it", 0x000000, px(60, 110));
        startPractice(0);
        // Entering a game releases the menu's stage, so its image slot is empty again.
        assertNull("stage 172 released with the menu", ABT1.images[1]);
    }

    // Job: the title card of a test shows the mode and the day, then slides away.
    @Test
    public void titleCardShowsModeAndDay() throws Exception {
        Emulator.toMainMenu();
        // Setting dayCount before the test starts is what makes the card read "Day 12".
        BrainTrainerCanvas.dayCount = 12;
        Emulator.frame(Emulator.FIRE);
        Emulator.frame(Emulator.FIRE);
        entered(3);
        // The card needs 20 frames to slide in and come to rest at 26, 43.
        Emulator.frames(20);
        // Card image 11 rests at 26, 43; glyphs are 6 px cells with a blank last column.
        assertEquals(CARD, px(28, 45));
        assertEquals(WHITE, px(20, 45));
        // The row of glyph pixels is counted, not the letter shapes, so any change to font or
        // spacing changes these counts.
        assertEquals("\"Test\"", 20, count(GLYPH, 53, 26, 101));
        assertEquals(GLYPH, px(52, 53));
        assertEquals("\"Day 12\"", 25, count(GLYPH, 61, 26, 101));
        assertEquals("the space", CARD, px(66, 61));
        passTitleCard();
        assertFalse(BrainTrainerCanvas.showingTitleCard);
    }

    // Job: the 3-2-1 countdown is built from image 77 tiles, then the soft-key bar mode follows.
    @Test
    public void countdownDrawsThreeTwoOneFromImage77() throws Exception {
        Emulator.toMainMenu();
        startPractice(0);
        passTitleCard();
        Emulator.frame(0);
        // "3": right column and three bars, the left side open between them.
        assertEquals(TILE, px(94, 116));
        assertEquals(WHITE, px(78, 100));
        assertEquals(WHITE, px(78, 116));
        Emulator.framesUntil(() -> BrainTrainerCanvas.countdownValue == 1, 40);
        Emulator.frame(0);
        // "2": closed lower left, open lower right.
        assertEquals(TILE, px(78, 116));
        assertEquals(WHITE, px(94, 116));
        assertEquals(TILE, px(94, 100));
        Emulator.framesUntil(() -> BrainTrainerCanvas.countdownValue == 2, 40);
        Emulator.frame(0);
        // "1": the middle column alone.
        assertEquals(TILE, px(86, 100));
        assertEquals(WHITE, px(78, 92));
        assertEquals(WHITE, px(94, 92));
        Emulator.framesUntil(() -> !BrainTrainerCanvas.showingCountdown, 40);
        // Once the countdown ends, the bar switches to soft-key mode 12.
        assertEquals(12, BrainTrainerCanvas.softKeyMode);
    }

    // Job: in a game, the soft-key bar (stage 201, image 81 at y 204) and the blinking hint.
    @Test
    public void gameShowsSoftKeyBarAndHint() throws Exception {
        Emulator.toMainMenu();
        startPractice(1);
        passTitleCard();
        Emulator.framesUntil(() -> !BrainTrainerCanvas.showingCountdown, 100);
        Emulator.frame(0);
        assertEquals(BAR, px(0, 204));
        // The bar starts exactly at y 204, and the row above it is not bar-coloured.
        assertNotEquals(BAR, px(0, 203));
        MemoryGameScreen game = BrainTrainerCanvas.currentGame;
        Emulator.framesUntil(() -> game.blinkPhase == 0, 40);
        Emulator.frame(0);
        assertEquals(0, game.phase);
        assertEquals("hint (image 72) centred over the bar", HINT, px(88, 210));
        Emulator.framesUntil(() -> game.blinkPhase == 1, 40);
        assertEquals(BAR, px(88, 210));
        // Past the question, keys pressed while the hint is on: no hint.
        while (game.phase == 0) {
            Emulator.framesUntil(() -> game.blinkPhase == 0, 40);
            Emulator.frame(Emulator.digit(1));
        }
        assertEquals(0, game.blinkPhase);
        assertEquals(BAR, px(88, 210));
    }

    // Job: the coach types his text, shows the "more" arrow once a page is typed, and pages on.
    @Test
    public void coachTextTypesAndPagesWithMoreArrow() throws Exception {
        // A new player's tutorial: three coach pages.
        newPlayer(Emulator.BACK);
        // BACK answered the sound question with sound off, and state 11 is where the tutorial
        // coach speaks.
        Emulator.framesUntil(() -> BrainTrainerCanvas.state == 11 && Emulator.canvas.stateChanging == 0, 400);
        assertEquals(1, BrainTrainerCanvas.coachEvent);
        Emulator.frames(20);
        // Either characters or whole lines must already be showing after 20 frames.
        assertTrue("typing", BrainTrainerCanvas.charProgress > 0 || BrainTrainerCanvas.visibleLines > 0);
        assertFalse(arrowShown());
        Emulator.framesUntil(() -> BrainTrainerCanvas.pageComplete, 400);
        Emulator.frame(0);
        assertTrue(arrowShown());
        // A key turns to the next page, typed from the start.
        Emulator.frame(Emulator.FIRE);
        assertEquals(1, BrainTrainerCanvas.coachPage);
        assertFalse(BrainTrainerCanvas.pageComplete);
        assertFalse(arrowShown());
        // A key while typing shows the rest of the page at once.
        Emulator.frames(30);
        Emulator.frame(Emulator.FIRE);
        assertEquals(1, BrainTrainerCanvas.coachPage);
        assertTrue(BrainTrainerCanvas.pageComplete);
        assertTrue(arrowShown());
        // Nothing follows the last page: no arrow.
        Emulator.frames(30);
        Emulator.frame(Emulator.FIRE);
        assertEquals(2, BrainTrainerCanvas.coachPage);
        Emulator.framesUntil(() -> BrainTrainerCanvas.pageComplete, 400);
        Emulator.frame(0);
        assertFalse(arrowShown());
    }

    // Job: the results comment pages with the "more" arrow while a page of it remains.
    @Test
    public void resultsTextPagesWithMoreArrow() throws Exception {
        // Two earlier scores: page 2 comments on the trend and gives a tip, two pages of text.
        practiceToResults(80, 50, 80);
        // FIRE is pressed until the comment page, for at most 2000 frames.
        Emulator.pressUntil(Emulator.FIRE, () -> BrainTrainerCanvas.resultPage == 2, 2000);
        assertTrue("a text of two pages", BrainTrainerCanvas.pageCount > 1);
        Emulator.frames(20);
        assertFalse(arrowShown());
        Emulator.framesUntil(() -> BrainTrainerCanvas.pageComplete, 400);
        Emulator.frame(0);
        assertTrue(arrowShown());
        Emulator.frame(Emulator.FIRE);
        assertEquals(2, BrainTrainerCanvas.currentPage);
        assertFalse(arrowShown());
        Emulator.framesUntil(() -> BrainTrainerCanvas.pageComplete, 400);
        Emulator.frame(0);
        assertEquals(BrainTrainerCanvas.pageCount, BrainTrainerCanvas.currentPage);
        assertFalse(arrowShown());
    }

    // Job: the results graph draws a bar per history score, 100 points to 57 px.
    @Test
    public void resultsGraphDrawsHistoryBars() throws Exception {
        // Heights are score * 57 / 100 rounded down: 30 gives 17, 80 gives 45 and 90 gives 51.
        practiceToResults(90, 30, 80);
        Emulator.pressUntil(Emulator.FIRE, () -> BrainTrainerCanvas.resultPage == 1, 2000);
        Emulator.frames(40);
        // Bars from x 26, 12 px apart, 9 px wide, standing on y 93: 30 -> 17 px, 80 -> 45 px.
        assertEquals(GRAPH_BAR, px(30, 92));
        assertEquals(GRAPH_BAR, px(30, 93 - 17));
        assertNotEquals(GRAPH_BAR, px(30, 93 - 18));
        assertEquals(GRAPH_BAR, px(42, 93 - 45));
        assertNotEquals(GRAPH_BAR, px(42, 93 - 46));
        assertNotEquals(GRAPH_BAR, px(36, 92));
        assertEquals("best line at 90 -> 51 px", 0x0000ff, px(100, 93 - 51));
        // The average includes this round's score and uses integer division, as the drawing does.
        int average = (30 + 80 + BrainTrainerCanvas.score) / 3;
        assertEquals("average line", 0xff0000, px(60, 93 - average * 57 / 100));
        // Slot 2 holds this round's score, so the empty slots start at 3.
        for (int k = 3; k < 7; k++) {
            assertNotEquals("empty slot " + k, GRAPH_BAR, px(30 + 12 * k, 92));
        }
    }

    /** The wrapped text shown holds the text of one of ids, compared word by word. */
    static boolean shows(int... ids) {
        // Lines are joined and runs of whitespace collapsed, so a text matches however it was
        // wrapped.
        String shown = String.join(" ", BrainTrainerCanvas.textLines).replaceAll("\\s+", " ");
        for (int id : ids) {
            // "=" in a text is a forced line break, so it is turned into a space before matching.
            // Each text found is replaced by a NUL marker.
            shown = shown.replace(ABT1.lookupText(id).replace('=', ' ').replaceAll("\\s+", " ").trim(), "\0");
        }
        return shown.indexOf('\0') >= 0;
    }

    // Rule: the trend comment and the average tip compare the score with the average in points.
    @Test
    public void resultsCommentAndTipReadTheAverageInPoints() throws Exception {
        Emulator.toMainMenu();
        ABT1.random = new Random(7);
        // Only the first six history slots are filled, so this round is the seventh score.
        java.util.Arrays.fill(BrainTrainerCanvas.practiceHistory[1], 0, 6, (byte) 100);
        BrainTrainerCanvas.bestPracticeScores[1] = 100;
        startPractice(0);
        Emulator.playUntil(() -> BrainTrainerCanvas.state == 4, 20000);
        Emulator.pressUntil(Emulator.FIRE, () -> BrainTrainerCanvas.resultPage == 1, 2000);
        // Six scores of 100 and this 99: an average of 99, above 90; 99 is below it and below 100.
        assertEquals(99, BrainTrainerCanvas.score);
        // The seed is set again just before the comment page, so the tip picked is always the same
        // one.
        ABT1.random = new Random(3); // the stats tip
        Emulator.pressUntil(Emulator.FIRE, () -> BrainTrainerCanvas.resultPage == 2, 2000);
        assertTrue("down on the average", shows(Fonts.TEXT_TREND_DOWN_1, Fonts.TEXT_TREND_DOWN_2, Fonts.TEXT_TREND_DOWN_3));
        assertTrue("the high-average tip", shows(Fonts.TEXT_TIP_AVERAGE_HIGH_1, Fonts.TEXT_TIP_AVERAGE_HIGH_2));
    }

    /**
     * This is true if any Java Sound mixer can supply a SourceDataLine, meaning some audio output
     * exists.
     */
    static boolean audioOutput() {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (AudioSystem.getMixer(info).isLineSupported(new Line.Info(SourceDataLine.class))) {
                return true;
            }
        }
        return false;
    }

    // Job: with sound on the menu prepares track 23 and loops it; sound off stops and unloads it.
    @Test
    public void soundOnLoopsTrack23AndSoundOffUnloadsIt() throws Exception {
        newPlayer(Emulator.ACCEPT);
        assertTrue(Fonts.bMusicOn);
        // The tutorial is switched off so that FIRE leads straight to the main menu.
        BrainTrainerCanvas.tutorialActive = false;
        Emulator.pressUntil(Emulator.FIRE, () -> BrainTrainerCanvas.state == 2 && Emulator.canvas.stateChanging == 0, 3000);
        byte[] data = Fonts.musicData[23];
        // A standard MIDI file starts with "MThd". Its header chunk is 8 bytes plus 6 of data, so
        // the first "MTrk" starts at byte 14.
        assertEquals("MThd", new String(data, 0, 4, "ISO-8859-1"));
        assertEquals("MTrk", new String(data, 14, 4, "ISO-8859-1"));
        assertEquals(23, BrainTrainerCanvas.currentMusic);
        assertTrue(BrainTrainerCanvas.musicLooping);
        assertTrue(BrainTrainerCanvas.musicLoopRequested);
        Player player = BrainTrainerCanvas.player;
        // The state is read now, because turning sound off closes the player and clears the field.
        int playerState = player == null ? -1 : player.getState();
        // Options, Sound, Off.
        Emulator.frame(Emulator.DOWN);
        Emulator.frame(Emulator.FIRE);
        Emulator.frame(Emulator.FIRE);
        // Options then Sound opens menu level 2.
        assertEquals(2, BrainTrainerCanvas.menuLevel);
        Emulator.frame(Emulator.UP);
        Emulator.frame(Emulator.FIRE);
        assertFalse(Fonts.bMusicOn);
        assertNull(BrainTrainerCanvas.player);
        assertEquals(-1, BrainTrainerCanvas.currentMusic);
        assertNull(Fonts.musicData[23]);
        if (player != null) {
            assertEquals(Player.CLOSED, player.getState());
        }
        // The player can only have started where the machine has an audio output.
        Assume.assumeTrue(player != null && audioOutput());
        assertEquals(Player.STARTED, playerState);
    }

    // Rule: wrapping breaks at "=", at the last space that fits, keeps a too-long word whole,
    // and breaks anywhere in Chinese text.
    @Test
    public void wrapRules() throws Exception {
        Emulator.toMainMenu();
        GlyphFont font = BrainTrainerCanvas.textFont; // 5 px a character
        assertArrayEquals(new String[] { "ab", "cd" }, ABT1.wrapText("ab=cd", 100, font));
        // "aa bb cc" is 8 characters of 5 px, exactly 40 px, so a line that exactly fills the
        // width still fits.
        assertArrayEquals(new String[] { "aa bb cc", "dd" }, ABT1.wrapText("aa bb cc dd", 40, font));
        // "abcdefgh" is 40 px against a width of 20, and it is kept whole on its own line.
        assertArrayEquals(new String[] { "a", "abcdefgh", "b" }, ABT1.wrapText("a abcdefgh b", 20, font));
        String text = ABT1.lookupText(Fonts.TEXT_TUTORIAL_2);
        String[] lines = ABT1.wrapLines(text, 80, Fonts.baseFont);
        StringBuffer joined = new StringBuffer();
        for (String line : lines) {
            assertTrue(line, Fonts.baseFont.stringWidth(line) <= 80);
            joined.append(joined.length() > 0 ? " " : "").append(line);
        }
        // Joining the lines with single spaces gives back the text exactly, so a break drops one
        // space and no other character.
        assertEquals(text, joined.toString());
        try {
            ABT1.chineseText = true;
            // A width of 15 holds three 5 px characters, so the text breaks every third character
            // with no spaces needed.
            assertArrayEquals(new String[] { "abc", "def", "g" }, ABT1.wrapText("abcdefg", 15, font));
        } finally {
            ABT1.chineseText = false;
        }
    }

    // Rule: "$" is filled with a number or a text; a format without "$" stays as it is.
    @Test
    public void dollarFilling() {
        assertEquals("Day 5", ABT1.formatText("Day $", 5));
        assertEquals("80%", ABT1.formatText("$%", 80));
        assertEquals("Play Memory now?", ABT1.lookupTextWith("Play $ now?", "Memory"));
        assertEquals("No mark", ABT1.lookupTextWith("No mark", "x"));
        assertEquals("No mark", ABT1.formatText("No mark", 7));
    }

    // Rule: an image loaded by two owners stays until both released it; a release without a
    // load does not go below zero.
    @Test
    public void imageCounting() throws Exception {
        Emulator.clearStore();
        Emulator.newCanvas();
        // This release comes before any load and must leave the count at zero.
        ABT1.releaseImage(3);
        ABT1.loadImage(3);
        ABT1.loadImage(3);
        ABT1.releaseImage(3);
        // After two loads and one release the image is still held.
        assertEquals(110, ABT1.imageWidth(3));
        ABT1.releaseImage(3);
        assertNull(ABT1.images[3]);
        assertEquals(0, ABT1.imageWidth(3));
        // A further release at zero must not go negative. Otherwise the single release after the
        // next load would not free the image.
        ABT1.releaseImage(3);
        ABT1.loadImage(3);
        assertNotNull(ABT1.images[3]);
        ABT1.releaseImage(3);
        assertNull(ABT1.images[3]);
    }

    // Rule: stage timing: group 201 lasts as long as animation 83, and draws image 81 at y 204.
    @Test
    public void stageTiming() throws Exception {
        Emulator.clearStore();
        Emulator.newCanvas();
        assertEquals(1000, BrainTrainerCanvas.animationLength(83));
        assertEquals(1000, BrainTrainerCanvas.animationLength(201));
        // A still image has no length.
        assertEquals(0, BrainTrainerCanvas.animationLength(81));
        BrainTrainerCanvas.preloadStage(201);
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        // At 1500 ms, past the 1000 ms length, drawing without looping returns -1. Looping returns
        // 1500 mod 1000 = 500.
        assertEquals(-1, BrainTrainerCanvas.drawStage(g, 20, 201, 0, 0, 1500, false));
        assertEquals(500, BrainTrainerCanvas.drawStage(g, 20, 201, 0, 0, 1500, true));
        int[] column = new int[220];
        image.getRGB(column, 0, 1, 0, 0, 1, 220);
        // getRGB includes alpha, so only the colour bits are compared.
        assertEquals(WHITE, column[203] & 0xffffff);
        assertEquals(BAR, column[204] & 0xffffff);
        assertEquals(BAR, column[219] & 0xffffff);
        BrainTrainerCanvas.releaseStage(201);
        assertNull(ABT1.images[81]);
    }
}
