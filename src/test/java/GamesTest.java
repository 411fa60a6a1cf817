import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Cards, and the equation, quick-sum and pattern games as BrainTrainerCanvas drives them. */
public class GamesTest {
    /**
     * These are the ways answer() can respond to a question.
     */
    private static final int RIGHT = 0, WRONG = 1, TIMEOUT = 2;
    /**
     * These are the corner positions of the 3 by 3 card grid in the pattern game.
     */
    private static final int[] CORNERS = { 0, 2, 6, 8 };
    /** The time allowance (getTimeAllowance) of the questions answered since it was last set to 0. */
    private static int allowance;

    private static MemoryGameScreen game() {
        return BrainTrainerCanvas.currentGame;
    }

    private static void press(int keys) throws Exception {
        Emulator.frame(keys);
    }

    private static void waitFor(BooleanSupplier condition, int frames) throws Exception {
        Emulator.framesUntil(condition, frames);
    }

    /**
     * The state counts as entered only once its transition has ended.
     */
    private static boolean inState(int state) {
        return BrainTrainerCanvas.state == state && Emulator.canvas.stateChanging == 0;
    }

    /** Main menu: Train, the train menu slot, the practice game slot (none if negative), then the title card and countdown. */
    private static void play(int trainSlot, int gameSlot) throws Exception {
        press(Emulator.FIRE);
        for (int i = 0; i < trainSlot; i++) {
            press(Emulator.DOWN);
        }
        press(Emulator.FIRE);
        for (int i = 0; i < gameSlot; i++) {
            press(Emulator.DOWN);
        }
        if (gameSlot >= 0) {
            press(Emulator.FIRE);
        }
        waitFor(() -> inState(3), 10);
        assertTrue("title card", BrainTrainerCanvas.showingTitleCard);
        Emulator.pressUntil(Emulator.FIRE, () -> BrainTrainerCanvas.showingCountdown, 300);
        waitFor(() -> !BrainTrainerCanvas.showingCountdown, 100);
        // The allowance is added up from the first question after the countdown.
        allowance = 0;
    }

    /** Skips phase 0 with FIRE once it has settled, and waits until the cards have slid in. */
    private static void toCards() throws Exception {
        // The test waits until phase 0 has settled by itself, or the game has stopped, before
        // skipping it.
        waitFor(() -> game().phase != 0 || game().stopped, 100);
        while (game().phase == 0) {
            press(Emulator.FIRE);
            // Each FIRE is followed by a frame with no key.
            press(0);
        }
        // scrollOffset is fixed point with 8 fraction bits. The cards are in place once it reaches
        // -screenWidth.
        waitFor(() -> game().phase == 1 && game().scrollOffset >> 8 <= -BrainTrainerCanvas.screenWidth, 100);
    }

    private static int wrongCard(MemoryGameScreen g) {
        // This finds the first card on the page that is neither part of the pair nor empty.
        search: for (int i = 0; i < g.cardCounts[g.currentPage]; i++) {
            for (int k : g.pairIndexes[g.currentPage]) {
                if (k == i) {
                    continue search;
                }
            }
            if (g.cards[g.currentPage][i] != null) {
                return i;
            }
        }
        throw new AssertionError("no wrong card");
    }

    /** Answers the current question right, wrong or not at all, and waits for the next one or the game's end. */
    private static void answer(int how) throws Exception {
        toCards();
        MemoryGameScreen g = game();
        int question = BrainTrainerCanvas.roundQuestion;
        if (how == RIGHT) {
            for (int k : g.pairIndexes[g.currentPage]) {
                // Cards are chosen with keys 1..9, so card k is key k + 1.
                press(Emulator.digit(k + 1));
            }
        } else if (how == WRONG) {
            press(Emulator.digit(wrongCard(g) + 1));
        } else {
            // For a time-out, the test waits up to 800 frames for phase 1 to end with no key
            // pressed.
            waitFor(() -> g.phase != 1, 800);
        }
        assertEquals(2, g.phase);
        // The allowance is read now, before the next question replaces the page.
        allowance += g.getTimeAllowance();
        // After any answer timeLeft is -1. It is 0 only after a time-out.
        assertEquals("timeLeft 0 only after a time-out", how == TIMEOUT ? 0 : -1, g.timeLeft);
        // The wait ends when the next question starts, a new game begins, or the game state is
        // left.
        waitFor(() -> !inState(3) || game() != g || BrainTrainerCanvas.roundQuestion != question, 300);
    }

    /** Answers the rest of the current game right. */
    private static void playRound() throws Exception {
        MemoryGameScreen g = game();
        while (game() == g && inState(3)) {
            answer(RIGHT);
        }
    }

    /** A game's score from its own mistakes, its allowance and the time it took (lastRoundTime). */
    private static int ownScore(MemoryGameScreen g, int mistakes) {
        // Time within the allowance costs nothing.
        int time = Math.max(0, BrainTrainerCanvas.lastRoundTime - allowance);
        // (time << 8) / 10000 is tens of seconds with 8 fraction bits, and * binds before >> 8.
        // For example, with cost 5 per mistake, 6 per 10 s, two mistakes and 50 s over: 1280 * 6
        // >> 8 = 30, giving 100 - 10 - 30 = 60.
        return Math.max(0, 100 - mistakes * g.getMistakeCost() - Math.min(35, g.getTimeCost() * ((time << 8) / 10000) >> 8));
    }

    /** The row of the pattern game equal to the pattern row (values and colours), or -1 if none or several. */
    private static int patternRow(PatternTask p) {
        int found = -1;
        for (int r = 0; r < 4; r++) {
            boolean same = true;
            for (int k = 0; k < 3; k++) {
                // Rows are 3 tiles each, so row r holds tiles 3r..3r+2.
                Card a = p.tiles[3 * r + k], b = p.rowTiles[k];
                same &= a.value == b.value && a.red == b.red && a.green == b.green && a.blue == b.blue;
            }
            if (same) {
                // A second matching row sets found to 4, which the return turns into -1.
                found = found < 0 ? r : 4;
            }
        }
        return found < 4 ? found : -1;
    }

    // Job: EquationPuzzle practice: twenty questions, the score on the results screen and in its practice history.
    @Test
    public void equationPuzzlePractice() throws Exception {
        Emulator.toMainMenu();
        ABT1.random = new Random(1);
        // With three games unlocked the menus are rebuilt, putting EquationPuzzle at practice slot
        // 4.
        BrainTrainerCanvas.unlockedGames = 3;
        Emulator.call("rebuildMenus");
        play(1, 4);
        MemoryGameScreen g = game();
        assertTrue(g instanceof EquationPuzzle);
        assertEquals("the equation first", 0, game().phase);
        answer(WRONG);
        assertEquals(1, BrainTrainerCanvas.mistakes);
        answer(TIMEOUT);
        assertEquals(2, BrainTrainerCanvas.mistakes);
        for (int q = 2; q < 20; q++) {
            answer(RIGHT);
        }
        waitFor(() -> inState(4), 5);
        // Only the wrong pick and the time-out count as mistakes.
        assertEquals("right picks are perfect", 2, BrainTrainerCanvas.mistakes);
        int expected = ownScore(g, 2);
        assertEquals(expected, BrainTrainerCanvas.score);
        assertEquals(expected, BrainTrainerCanvas.practiceHistory[0][0]);
    }

    // Job: ReactionTask practice: nine number cards, easy hidden-result sums for three questions, then level 1 with no time-out.
    @Test
    public void reactionTaskPractice() throws Exception {
        Emulator.toMainMenu();
        ABT1.random = new Random(2);
        play(1, 0);
        for (int q = 0; q < 6; q++) {
            ReactionTask r = (ReactionTask) game();
            assertEquals(9, r.cardCounts[0]);
            // The first three questions are level 0, and the later ones level 1.
            assertEquals(q < 3 ? 0 : 1, r.pageLevels[0]);
            if (q < 3) {
                assertEquals(r.values[0] + "+" + r.values[1] + "=?", r.titles[0]);
                assertEquals(r.values[2], r.cards[0][r.pairIndexes[0][0]].value);
            }
            if (q == 4) {
                toCards();
                // At level 1 the cards stay up for 600 frames with no time-out.
                Emulator.frames(600);
                assertEquals("no time-out", 1, r.phase);
            }
            answer(q == 5 ? WRONG : RIGHT);
            assertEquals(q == 5 ? 1 : 0, BrainTrainerCanvas.mistakes);
        }
    }

    // Job: PatternTask practice: phase 0 keys as tickExtra says, the repeating row's corner is right, then stage 0 again.
    @Test
    public void patternTaskPractice() throws Exception {
        Emulator.toMainMenu();
        ABT1.random = new Random(3);
        play(1, 1);
        PatternTask p = (PatternTask) game();
        waitFor(() -> p.stopped, 100);
        press(Emulator.FIRE);
        assertEquals(800, p.phaseTime);
        Emulator.frames(2);
        press(Emulator.FIRE);
        assertEquals("the numbered rows", 1, p.stage);
        assertEquals(0, p.phase);
        press(Emulator.FIRE);
        assertEquals(1, p.phase);
        waitFor(() -> p.scrollOffset >> 8 <= -BrainTrainerCanvas.screenWidth, 100);
        // The key is the corner of the repeating row, plus one.
        press(Emulator.digit(CORNERS[patternRow(p)] + 1));
        assertTrue("the repeating row's corner is right", p.allMatched);
        waitFor(() -> BrainTrainerCanvas.roundQuestion == 1, 300);
        assertEquals("the next question starts at the pattern row", 0, p.stage);
        assertEquals(0, BrainTrainerCanvas.mistakes);
        answer(WRONG);
        answer(TIMEOUT);
        assertEquals(2, BrainTrainerCanvas.mistakes);
    }

    // Job: help shows the game's label over the paused game; quit asks, and yes returns to the menu.
    @Test
    public void helpAndQuit() throws Exception {
        Emulator.toMainMenu();
        play(1, 0);
        toCards();
        press(Emulator.ACCEPT);
        assertTrue(BrainTrainerCanvas.helpShown);
        int time = game().phaseTime;
        Emulator.frames(50);
        assertEquals("paused under help", time, game().phaseTime);
        // Help text is compared without spaces or "=", since wrapping changes both.
        assertEquals(game().getLabel().replace(" ", "").replace("=", ""), String.join("", BrainTrainerCanvas.textLines).replace(" ", ""));
        press(Emulator.ACCEPT);
        // A frame with no key lets the game run again.
        press(0);
        assertTrue("runs again", !BrainTrainerCanvas.helpShown && game().phaseTime > time);
        press(Emulator.BACK);
        Emulator.frames(50);
        assertTrue("asks first", BrainTrainerCanvas.quitConfirmShown && inState(3));
        press(Emulator.ACCEPT);
        waitFor(() -> inState(2), 5);
    }

    // Job: the daily test plays three different unlocked games, each after a countdown, and records their average.
    @Test
    public void dailyTest() throws Exception {
        Emulator.toMainMenu();
        ABT1.random = new Random(4);
        play(0, -1);
        int[] ids = new int[3];
        int sum = 0;
        for (int round = 0; round < 3; round++) {
            if (round > 0) {
                assertTrue(BrainTrainerCanvas.showingCountdown);
                waitFor(() -> !BrainTrainerCanvas.showingCountdown, 100);
            }
            MemoryGameScreen g = game();
            ids[round] = BrainTrainerCanvas.currentGameId;
            // Only games 1, 3 and 2 are unlocked at this point.
            assertTrue("unlocked: menu slots 0..2", ids[round] == 1 || ids[round] == 3 || ids[round] == 2);
            // Each game's score counts only its own allowance.
            allowance = 0;
            if (round == 0) {
                answer(WRONG);
            }
            playRound();
            int own = ownScore(g, round == 0 ? 1 : 0);
            // After the last game the score holds the average, so only the first two games are
            // checked against their own score.
            if (round < 2) {
                assertEquals("a game's score counts its own mistakes and time", own, BrainTrainerCanvas.score);
            }
            sum += own;
        }
        assertTrue(ids[0] != ids[1] && ids[1] != ids[2] && ids[0] != ids[2]);
        waitFor(() -> inState(4), 5);
        // The average is rounded down, as integer division gives.
        assertEquals(sum / 3, BrainTrainerCanvas.score);
        assertEquals(sum / 3, BrainTrainerCanvas.testHistory[0]);
    }

    // Job: the arcade plays the games in turn with five lives; a time-out costs one (the icon blinks), the last ends the run.
    @Test
    public void arcadeLives() throws Exception {
        Emulator.toMainMenu();
        ABT1.random = new Random(5);
        // Unlocking the arcade and rebuilding the menus puts it at train slot 2.
        BrainTrainerCanvas.arcadeUnlocked = 1;
        Emulator.call("rebuildMenus");
        play(2, -1);
        assertEquals(5, BrainTrainerCanvas.lives);
        assertEquals(0, BrainTrainerCanvas.currentGameId);
        answer(TIMEOUT);
        // Starting from 5 lives, the four time-outs in game 0 leave 1 life, which game 2's
        // time-out then takes.
        assertEquals(4, BrainTrainerCanvas.lives);
        int blink = BrainTrainerCanvas.lifeBlinkTimer;
        press(0);
        // The blink timer is set by the lost life and counts down each frame.
        assertTrue("the lives icon blinks", blink > 0 && BrainTrainerCanvas.lifeBlinkTimer < blink);
        for (int q = 1; q < 4; q++) {
            answer(TIMEOUT);
        }
        playRound();
        assertEquals(1, BrainTrainerCanvas.currentGameId);
        playRound();
        assertEquals(2, BrainTrainerCanvas.currentGameId);
        assertEquals(1, BrainTrainerCanvas.lives);
        answer(TIMEOUT);
        waitFor(() -> inState(4), 5);
        assertEquals(0, BrainTrainerCanvas.lives);
        assertEquals(BrainTrainerCanvas.score, BrainTrainerCanvas.arcadeHistory[0]);
    }

    /** One side of the equation, values i..last (one or two), as {numerator, denominator}. */
    private static long[] side(int[] v, int[] ops, int i, int last) {
        long a = v[i], b = v[last];
        // Values are fractions so that division compares exactly. ops 0..3 are +, -, * and /, and
        // a division gives a/b.
        return i == last ? new long[] { a, 1 } : ops[i] == 0 ? new long[] { a + b, 1 } : ops[i] == 1 ? new long[] { a - b, 1 }
                : ops[i] == 2 ? new long[] { a * b, 1 } : new long[] { a, b };
    }

    /** Whether the equation holds exactly with the relation (0 =, 1 >, 2 <). */
    private static boolean holds(EquationPuzzle e, int[] v, int[] ops, int relation) {
        long[] l = side(v, ops, 0, e.relationPos), r = side(v, ops, e.relationPos + 1, e.valueCount - 1);
        // Cross-multiplying compares the two fractions. A zero denominator never holds.
        int c = Long.compare(l[0] * r[1], r[0] * l[1]);
        return l[1] != 0 && r[1] != 0 && (relation == 0 ? c == 0 : relation == 1 ? c > 0 : c < 0);
    }

    /** Exactly one card makes the page right (type 0 number, 1 relation, 2 operator, 3 true/false, 4 colour), and it is the pair. */
    private static void assertOneRightCard(EquationPuzzle e, int type, String where) {
        int right = -1, count = 0;
        for (int i = 0; i < e.cardCounts[0]; i++) {
            int value = e.cards[0][i].value;
            int[] v = e.values.clone(), ops = e.ops.clone();
            if (type == 0) {
                v[e.hiddenIdx] = value;
            } else if (type == 2) {
                // Operator cards carry the values 3..6 for ops 0..3, as the signs in cardsDraw
                // show.
                ops[e.hiddenIdx] = value - 3;
            }
            // Relation cards 0..2 are =, > and <. The true card is 7, so it is right exactly when
            // the equation holds.
            boolean ok = type == 1 ? holds(e, v, ops, value) : type == 3 ? holds(e, v, ops, e.relation) == (value == 7)
                    : type == 4 ? value == e.colorCodes[e.colorIdx[e.hiddenIdx]] : holds(e, v, ops, e.relation);
            if (ok) {
                right = i;
                count++;
            }
        }
        // For a colour page, every number equal to the hidden one must share its colour, so no
        // second card can also be right.
        for (int j = 0; type == 4 && j < e.valueCount; j++) {
            assertTrue(where + ": one colour per number", e.values[j] != e.values[e.hiddenIdx] || e.colorIdx[j] == e.colorIdx[e.hiddenIdx]);
        }
        if (type == 2) {
            // Two operators can fit the same numbers (2+2 and 2*2); the game rules out only a right
            // operand of 1, which fits * and / alike.
            assertTrue(where + ": the pair is a right operator", rightOperator(e));
            assertTrue(where + ": right operand 1", e.values[e.hiddenIdx + 1] != 1);
            return;
        }
        assertEquals(where + ": right cards", 1, count);
        assertEquals(where, right, e.pairIndexes[0][0]);
    }

    private static boolean rightOperator(EquationPuzzle e) {
        int[] ops = e.ops.clone();
        ops[e.hiddenIdx] = e.cards[0][e.pairIndexes[0][0]].value - 3;
        return holds(e, e.values.clone(), ops, e.relation);
    }

    // Rule: an EquationPuzzle (every page type and progress) or ReactionTask page holds exactly one right card, the pair.
    @Test
    public void onePageOneRightCard() throws Exception {
        Emulator.clearStore();
        Emulator.newCanvas();
        EquationPuzzle e = new EquationPuzzle();
        ReactionTask r = new ReactionTask();
        // The loop covers 200 seeds, progress 0, 25, 50, 75 and 100, and all five page types.
        for (int seed = 0; seed < 200; seed++) {
            ABT1.random = new Random(seed);
            for (int progress = 0; progress <= 100; progress += 25) {
                e.setProgress(progress);
                for (int preset = 0; preset < 5; preset++) {
                    e.loadPage(preset, 1);
                    assertOneRightCard(e, preset, "seed " + seed + " progress " + progress + " preset " + preset);
                }
            }
            for (int level = 0; level < 2; level++) {
                r.loadPage(level, 1);
                assertOneRightCard(r, 0, "seed " + seed + " level " + level);
            }
        }
    }

    // Rule: a pattern page has exactly one row equal to the pattern row; the corner card numbered that row is the pair.
    @Test
    public void patternOneRepeatingRow() throws Exception {
        Emulator.clearStore();
        Emulator.newCanvas();
        PatternTask p = new PatternTask();
        for (int seed = 0; seed < 100; seed++) {
            ABT1.random = new Random(seed);
            for (int progress = 0; progress <= 100; progress += 10) {
                p.setProgress(progress);
                p.loadPage(-1, 1);
                int row = patternRow(p);
                assertTrue("seed " + seed + " progress " + progress, row >= 0);
                assertEquals(CORNERS[row], p.pairIndexes[0][0]);
                for (int k = 0; k < 4; k++) {
                    // The corner cards are numbered 1..4 in row order.
                    assertEquals(k + 1, p.cards[0][CORNERS[k]].value);
                }
            }
        }
    }

    private static int score(int question, int mistakes, boolean perfect, int elapsed) throws Exception {
        BrainTrainerCanvas.roundQuestion = question;
        BrainTrainerCanvas.roundQuestions = 20;
        BrainTrainerCanvas.mistakes = mistakes;
        BrainTrainerCanvas.elapsed = elapsed;
        // The allowance is cleared so that scoreAnswer must take it from the page: 4000.
        BrainTrainerCanvas.timeAllowance = 0;
        BrainTrainerCanvas.score = -1;
        game().perfectCount = perfect ? 1 : 0;
        Emulator.call("scoreAnswer");
        assertEquals("the page's time allowance", 4000, BrainTrainerCanvas.timeAllowance);
        return BrainTrainerCanvas.score;
    }

    // Rule: score = 100 - mistakes * getMistakeCost - getTimeCost per 10 s over the allowance (at most 35), never below 0.
    @Test
    public void scoreFormula() throws Exception {
        Emulator.clearStore();
        Emulator.newCanvas();
        BrainTrainerCanvas.gameMode = 0;
        BrainTrainerCanvas.currentGame = new EquationPuzzle();
        game().loadPage(0, 1);
        // Question 5 of 20 is not the last, so the score stays -1, while the imperfect page still
        // adds a mistake.
        assertEquals("not the last question: no score yet", -1, score(5, 0, false, 0));
        assertEquals("a page not perfect is a mistake", 1, BrainTrainerCanvas.mistakes);
        // 4000 ms elapsed equals the allowance, so there is no time cost: 100 - 2 * 5 = 90.
        assertEquals(90, score(20, 2, true, 4000));
        // An imperfect page adds a third mistake, giving 85. The 1000 ms used is under the
        // allowance and costs nothing.
        assertEquals(85, score(20, 2, false, 1000));
        assertEquals("50 s over: 6 * 5", 60, score(20, 2, true, 54000));
        assertEquals(54000, BrainTrainerCanvas.lastRoundTime);
        // 100 s over would cost 60, but the cost is capped at 35: 100 - 10 - 35 = 55.
        assertEquals("capped at 35", 55, score(20, 2, true, 104000));
        // 25 mistakes at 5 each is 125, which stops at 0.
        assertEquals("never below 0", 0, score(20, 25, true, 0));
    }

    // Rule: lives count only in the arcade: lives left over from one neither drop nor end a test or practice round.
    @Test
    public void livesOnlyInArcade() throws Exception {
        Emulator.clearStore();
        Emulator.newCanvas();
        BrainTrainerCanvas.currentGame = new EquationPuzzle();
        game().timeLeft = 0;
        BrainTrainerCanvas.lives = 1;
        for (int mode = 0; mode < 2; mode++) {
            BrainTrainerCanvas.gameMode = mode;
            // timerExpired returns false in both mode 0 and mode 1, and lives are unchanged.
            assertEquals(false, Emulator.call("timerExpired"));
            assertEquals(1, BrainTrainerCanvas.lives);
        }
    }

    /** Draws the card, or else the text in the small font as a card should, centred at 20, 20 on white; returns the pixels. */
    private static int[] render(Card card, String text, int color) {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        // A white background makes unpainted pixels 0xffffff.
        g.setColor(0xffffff);
        g.fillRect(0, 0, 40, 40);
        if (card != null) {
            card.draw(g, 20, 20);
        } else {
            g.setFont(Fonts.smallFont);
            g.setColor(color);
            // The expected text is centred the way a card is: half its width and half its height
            // from the centre.
            g.drawString(text, 20 - (Fonts.smallFont.stringWidth(text) >> 1), 20 - (Fonts.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        int[] rgb = new int[1600];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        for (int i = 0; i < rgb.length; i++) {
            // The alpha bits are dropped so the colours can be compared directly.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    // Rule: a card draws centred: a palette swatch, a shape in its colour, a number or sign in the small font, a ring in mode 1.
    @Test
    public void cardsDraw() throws Exception {
        Emulator.clearStore();
        Emulator.newCanvas();
        Card card = new Card(0);
        card.setValue(6);
        assertEquals(ABT1.palette[6] & 0xffffff, render(card, null, 0)[20 * 40 + 20]);
        card.type = 2;
        card.size = 60;
        card.setColor(0, 120, 62);
        for (int shape = 2; shape <= 4; shape++) {
            card.setValue(shape);
            int[] rgb = render(card, null, 0);
            assertEquals("shape " + shape, 0x00783e, rgb[20 * 40 + 20]);
            // 17 px right of centre stays white, so the shape stays within its size.
            assertEquals("shape " + shape + " within its size", 0xffffff, rgb[20 * 40 + 37]);
        }
        card.type = 3;
        card.setColor(206, 98, 1);
        String[] signs = { "=", ">", "<", "+", "-", "*", "/", ABT1.lookupText(Fonts.TEXT_TRUE), ABT1.lookupText(Fonts.TEXT_FALSE) };
        for (int v = 0; v < signs.length; v++) {
            card.setValue(v);
            assertArrayEquals(signs[v], render(null, signs[v], 0xce6201), render(card, null, 0));
        }
        card.type = 1;
        card.setValue(12);
        assertArrayEquals(render(null, "12", 0xce6201), render(card, null, 0));
        card.setMode(1);
        // The ring lies one pixel beyond half the font height from the centre.
        int ring = ABT1.fontHeight(Fonts.smallFont) / 2 + 1;
        assertEquals("mode 1 rings the number", 0xce6201, render(card, null, 0)[20 * 40 + 20 + ring]);
    }
}
