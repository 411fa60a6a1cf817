import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ProgressTest {
    private static final int FIRE = Emulator.FIRE, ACCEPT = Emulator.ACCEPT, BACK = Emulator.BACK, DOWN = Emulator.DOWN;

    private static boolean in(int state) {
        return BrainTrainerCanvas.state == state && Emulator.canvas.stateChanging == 0;
    }

    private static void reach(int key, int state) throws Exception {
        Emulator.pressUntil(key, () -> in(state), 3000);
    }

    private static void assertTalk(int event) {
        assertTrue("coach talk, state " + BrainTrainerCanvas.state, in(11));
        assertEquals(event, BrainTrainerCanvas.coachEvent);
    }

    /** Pages the coach talk to its last page and answers it with key. */
    private static void answerTalk(int key) throws Exception {
        // FIRE pages the talk; after the answer key, one empty frame lets the answer take effect.
        Emulator.pressUntil(FIRE, () -> BrainTrainerCanvas.coachPage == BrainTrainerCanvas.coachPageCount - 1, 3000);
        Emulator.frame(key);
        Emulator.frame(0);
    }

    /** The key that answers the current question right or wrong, or moves the game on. */
    private static int key(boolean right) {
        MemoryGameScreen game = BrainTrainerCanvas.currentGame;
        // Title card: FIRE moves on; countdown or no game: wait with no key.
        if (BrainTrainerCanvas.showingTitleCard) {
            return FIRE;
        }
        if (BrainTrainerCanvas.showingCountdown || game == null) {
            return 0;
        }
        if (game.phase != 1) {
            // Outside the choosing phase FIRE moves on only once the page is over (phase 2) or the
            // game is stopped.
            return game.phase == 2 || game.stopped ? FIRE : 0;
        }
        int page = game.currentPage;
        // Cards are picked only after scrollOffset, in 1/256 pixels, has moved a full screen width
        // left: with width 176 that is at most -45056.
        for (int i = 0; i < game.cardCounts[page] && game.scrollOffset >> 8 <= -BrainTrainerCanvas.screenWidth; i++) {
            boolean pair = false;
            for (int p : game.pairIndexes[page]) {
                pair |= p == i;
            }
            // Flipped and empty card slots are skipped; the first fitting card is pressed by its
            // 1-based digit.
            if (pair == right && !game.cardFlipped[i] && game.cards[page][i] != null) {
                return Emulator.digit(i + 1);
            }
        }
        return 0;
    }

    /** Plays until the game state is left (a talk between rounds or the results) and enters the next state. */
    private static void play(boolean right) throws Exception {
        // The game state is 3; 20000 frames bound a round that never ends.
        for (int i = 0; BrainTrainerCanvas.state == 3; i++) {
            assertTrue("round never ended", i < 20000);
            Emulator.frame(key(right));
        }
        // One more frame enters the state that follows the round.
        Emulator.frame(0);
    }

    private static void playToAfterResults(boolean right) throws Exception {
        play(right);
        assertTrue(in(4));
        Emulator.pressUntil(FIRE, () -> BrainTrainerCanvas.state != 4, 3000);
        Emulator.frame(0);
    }

    /** From the main menu: Train, Practice, the game in slot 0, to after its results. */
    private static void practice(boolean right) throws Exception {
        // Train, Practice, then FIRE opens Practice and FIRE picks slot 0.
        for (int k : new int[] { FIRE, DOWN, FIRE, FIRE }) {
            Emulator.frame(k);
        }
        playToAfterResults(right);
    }

    /** From the main menu: Train, Test, three rounds, to after the results. */
    private static void test(boolean right) throws Exception {
        Emulator.frame(FIRE);
        Emulator.frame(FIRE);
        play(right);
        play(right);
        playToAfterResults(right);
    }

    /** A later start's intro, the sound question answered no (no synthesizer: fast); seeds the games. */
    private static void intro() throws Exception {
        // The seed is set on every start, so each run deals the same games.
        ABT1.random = new Random(7);
        // BACK answers the sound question no; introStep 4 ends the intro.
        Emulator.pressUntil(BACK, () -> Emulator.canvas.introStep >= 4, 400);
    }

    /** Saves the progress as it stands and starts again (the same day unless lastPlayDay moved). */
    private static void restart() throws Exception {
        // Saved first, since the new canvas loads its progress from the store.
        ABT1.saveProgress();
        Emulator.newCanvas();
        intro();
    }

    private static void restartToMenu() throws Exception {
        restart();
        reach(FIRE, 2);
    }

    /** Everything saved but the settings, as text. */
    private static String progress() {
        // Both sides of a comparison build the text in this order, so any changed field shows as a
        // different string.
        return Arrays.deepToString(new Object[] { BrainTrainerCanvas.tutorialActive, BrainTrainerCanvas.unlockedGames,
                BrainTrainerCanvas.arcadeUnlocked, BrainTrainerCanvas.dayCount, BrainTrainerCanvas.testTakenToday,
                BrainTrainerCanvas.bestTestScore, BrainTrainerCanvas.bestArcadeScore, BrainTrainerCanvas.testImprovingStreak,
                BrainTrainerCanvas.practiceImprovingStreak, BrainTrainerCanvas.averageMark, BrainTrainerCanvas.testHistory,
                BrainTrainerCanvas.arcadeHistory, BrainTrainerCanvas.bestPracticeScores, BrainTrainerCanvas.daysSincePlayed,
                BrainTrainerCanvas.practiceHistory });
    }

    private static void call(String name, int... args) throws Exception {
        // Picks the (int) or (int, int) signature by the number of arguments; the methods are
        // private static.
        Method method = BrainTrainerCanvas.class.getDeclaredMethod(name, args.length == 1 ? new Class<?>[] { int.class }
                : new Class<?>[] { int.class, int.class });
        method.setAccessible(true);
        try {
            method.invoke(null, Arrays.stream(args).boxed().toArray());
        } catch (InvocationTargetException e) {
            // Rethrows the method's own exception rather than the reflection wrapper.
            throw (Exception) e.getCause();
        }
    }

    /** The lines of a text table, "NAME<tab>text" each. */
    private static String[] table(String code) throws Exception {
        // Limit -1 keeps trailing empty lines, so the line index stays the text id.
        return new String(ABT1.readResource("/" + code + ".txt"), "UTF-8").split("\n", -1);
    }

    private static String french(int id) throws Exception {
        // Limit 2 keeps any tab inside the text itself.
        return table("fr")[id].split("\t", 2)[1];
    }

    // Job: first run - language menu, sound question, tutorial talk, the three-game tutorial test
    // with talks between rounds, results, tutorial-end talk; the finished tutorial is kept.
    @Test
    public void firstRunPlaysTheTutorial() throws Exception {
        Emulator.clearStore();
        BrainTrainerCanvas canvas = Emulator.newCanvas();
        ABT1.random = new Random(7);
        Emulator.framesUntil(() -> canvas.languageMenuShown, 400);
        // The language menu lists French at index 1.
        assertEquals(Fonts.languageNames[1], ABT1.menuItems[1]);
        Emulator.frame(FIRE);
        assertNotNull("sound question", ABT1.dialogLines);
        // BACK answers the sound question no.
        Emulator.frame(BACK);
        reach(FIRE, 11);
        // Talk 1 opens the tutorial.
        assertTalk(1);
        reach(FIRE, 3);
        // The tutorial is a test (mode 0) of three rounds.
        assertEquals(0, BrainTrainerCanvas.gameMode);
        assertEquals(3, BrainTrainerCanvas.testRounds);
        play(true);
        assertTalk(2);
        reach(FIRE, 3);
        play(true);
        assertTalk(3);
        // FIRE pages until talk 4, which ACCEPT answers, leading to talk 6.
        Emulator.pressUntil(FIRE, () -> BrainTrainerCanvas.coachEvent == 4 && in(11), 3000);
        Emulator.frame(ACCEPT);
        Emulator.frame(0);
        assertTalk(6);
        reach(FIRE, 3);
        playToAfterResults(true);
        assertEquals(BrainTrainerCanvas.score, BrainTrainerCanvas.testHistory[0]);
        assertTalk(8);
        answerTalk(BACK);
        assertTrue(in(2));
        // No explicit save here: the game itself saved the finished tutorial, which the new canvas
        // loads.
        Emulator.newCanvas();
        assertFalse("tutorial saved as done", BrainTrainerCanvas.tutorialActive);
        assertEquals(1, BrainTrainerCanvas.unlockedGames);
        assertEquals(1, BrainTrainerCanvas.testTakenToday);
    }

    // Job: a later start the same day - no language menu, the saved language and sound, the
    // greeting of the hour, the day count kept.
    @Test
    public void laterStartKeepsSettingsAndGreetsByHour() throws Exception {
        Emulator.clearStore();
        BrainTrainerCanvas first = Emulator.newCanvas();
        Emulator.framesUntil(() -> first.languageMenuShown, 400);
        // DOWN and FIRE pick French; BACK answers the sound question no.
        Emulator.frame(DOWN);
        Emulator.frame(FIRE);
        Emulator.frame(BACK);
        BrainTrainerCanvas.tutorialActive = false;
        BrainTrainerCanvas.dayCount = 4;
        Fonts.bMusicOn = true;
        Fonts.musicLevel = 1;
        ABT1.saveProgress();
        BrainTrainerCanvas canvas = Emulator.newCanvas();
        assertTrue(Fonts.bMusicOn);
        assertEquals(1, Fonts.musicLevel);
        assertEquals(1, Fonts.localeIndex);
        assertEquals(french(Fonts.TEXT_SOUND), ABT1.lookupText(Fonts.TEXT_SOUND));
        intro();
        assertFalse("no language menu", canvas.languageMenuShown || Fonts.chooseLanguage);
        reach(FIRE, 11);
        // Hour of the day of startTime in whole days of milliseconds: 30600000 ms into the day is
        // hour 8. Talk 18 for hours 0..6, 17 for 22 and 23, otherwise 16.
        int hour = (int) (BrainTrainerCanvas.startTime % 86400000L / 3600000L);
        assertTalk(hour <= 6 ? 18 : hour >= 22 ? 17 : 16);
        assertEquals(4, BrainTrainerCanvas.dayCount);
    }

    // Job: a start after missed days - zeros for the days without a test, the welcome-back talk, a
    // catch-up test that leaves today's test open; quitting a catch-up test records a zero.
    @Test
    public void missedDaysRecordZerosAndOfferACatchUpTest() throws Exception {
        Emulator.toMainMenu();
        // The last start moves three days back.
        BrainTrainerCanvas.lastPlayDay = BrainTrainerCanvas.today - 3;
        restart();
        assertEquals(3, BrainTrainerCanvas.dayCount);
        // Two zeros for the days without a test, then an empty (101) slot that the catch-up test
        // fills.
        assertArrayEquals(new byte[] { 0, 0, 101 }, Arrays.copyOf(BrainTrainerCanvas.testHistory, 3));
        reach(FIRE, 11);
        assertTalk(19);
        reach(FIRE, 3);
        assertEquals(0, BrainTrainerCanvas.gameMode);
        play(true);
        play(true);
        playToAfterResults(true);
        assertEquals(BrainTrainerCanvas.score, BrainTrainerCanvas.testHistory[2]);
        // The catch-up test does not count as today's test.
        assertEquals("today's test still open", 0, BrainTrainerCanvas.testTakenToday);

        // The day after a day without a test: no zero yet, the catch-up test is offered.
        BrainTrainerCanvas.lastPlayDay = BrainTrainerCanvas.today - 1;
        restart();
        assertEquals(4, BrainTrainerCanvas.dayCount);
        reach(FIRE, 11);
        assertTalk(19);
        reach(FIRE, 3);
        Emulator.pressUntil(FIRE, () -> !BrainTrainerCanvas.showingTitleCard && !BrainTrainerCanvas.showingCountdown, 3000);
        // The catch-up slot stays empty while its test runs.
        assertEquals(101, BrainTrainerCanvas.testHistory[3]);
        // BACK opens the quit prompt and ACCEPT quits.
        Emulator.frame(BACK);
        Emulator.frame(ACCEPT);
        Emulator.frame(0);
        assertTrue(in(2));
        // The zero must come from the saved store, not from memory.
        Emulator.newCanvas();
        assertEquals("zero saved", 0, BrainTrainerCanvas.testHistory[3]);
    }

    // Job: the low-scores (21) and neglected-game (20) talks picked from saved history.
    @Test
    public void savedHistoryPicksLowScoresAndNeglectTalks() throws Exception {
        Emulator.toMainMenu();
        // Zeros are missed days, not low scores; 9 days is not yet neglect.
        System.arraycopy(new byte[] { 0, 0, 54 }, 0, BrainTrainerCanvas.testHistory, 0, 3);
        BrainTrainerCanvas.daysSincePlayed[1] = 9;
        restart();
        reach(FIRE, 11);
        // Only a greeting talk (16..18) comes.
        assertTrue(BrainTrainerCanvas.coachEvent >= 16 && BrainTrainerCanvas.coachEvent <= 18);
        // A 40 after the 54 makes two low scores, giving talk 21.
        BrainTrainerCanvas.testHistory[1] = 40;
        restart();
        reach(FIRE, 11);
        assertTalk(21);
        // ACCEPT on the low-scores talk starts a test (mode 0).
        answerTalk(ACCEPT);
        assertEquals(3, BrainTrainerCanvas.state);
        assertEquals(0, BrainTrainerCanvas.gameMode);

        Emulator.toMainMenu();
        // Ten days without practice are neglect: ACCEPT practises that game (mode 1) and resets
        // its count.
        BrainTrainerCanvas.daysSincePlayed[1] = 10;
        restart();
        reach(FIRE, 11);
        assertTalk(20);
        answerTalk(ACCEPT);
        assertTrue(in(3));
        assertEquals(1, BrainTrainerCanvas.gameMode);
        assertEquals(BrainTrainerCanvas.gameOrder[1], BrainTrainerCanvas.currentGameId);
        assertEquals(0, BrainTrainerCanvas.daysSincePlayed[1]);
    }

    // Job: the daily test once a day; its history and best score survive a restart.
    @Test
    public void dailyTestOnceADayAndKeptAcrossRestarts() throws Exception {
        Emulator.toMainMenu();
        test(true);
        assertTrue(in(2));
        byte score = BrainTrainerCanvas.testHistory[0];
        assertEquals(BrainTrainerCanvas.score, score);
        restartToMenu();
        assertEquals(score, BrainTrainerCanvas.testHistory[0]);
        // A restart the same day leaves the next slot empty.
        assertEquals(101, BrainTrainerCanvas.testHistory[1]);
        assertEquals(score, BrainTrainerCanvas.bestTestScore);
        // A second test the same day is refused with talk 15; ACCEPT returns to the menu.
        Emulator.frame(FIRE);
        Emulator.frame(FIRE);
        Emulator.frame(0);
        assertTalk(15);
        reach(ACCEPT, 2);
    }

    // Job: unlocks by day count and score - third and fourth game, arcade (> 60), fifth (> 80), saved.
    @Test
    public void unlocksFollowDayCountAndScore() throws Exception {
        Emulator.toMainMenu();
        // Day 1 with a right practice opens the third game (talk 100).
        BrainTrainerCanvas.dayCount = 1;
        restartToMenu();
        practice(true);
        assertTalk(100);
        assertEquals(1, BrainTrainerCanvas.unlockedGames);
        answerTalk(BACK);
        practice(true);
        // A second practice the same day opens nothing and returns to the menu.
        assertTrue("day 1 opens no fourth game", in(2));
        Emulator.newCanvas();
        assertEquals("unlock saved", 1, BrainTrainerCanvas.unlockedGames);

        // Day 4 opens the fourth game.
        BrainTrainerCanvas.dayCount = 4;
        restartToMenu();
        practice(true);
        assertTalk(100);
        assertEquals(2, BrainTrainerCanvas.unlockedGames);
        answerTalk(BACK);
        practice(false);
        assertTrue("score 0 opens nothing", in(2));
        // A right practice now opens the arcade (talk 101); ACCEPT starts it in mode 2.
        practice(true);
        assertTalk(101);
        answerTalk(ACCEPT);
        assertTrue(in(3));
        assertEquals(2, BrainTrainerCanvas.gameMode);
        Emulator.newCanvas();
        assertEquals("arcade saved", 1, BrainTrainerCanvas.arcadeUnlocked);

        restartToMenu();
        // With the arcade open, a right practice opens the fifth game.
        practice(true);
        assertTalk(100);
        assertEquals(3, BrainTrainerCanvas.unlockedGames);
        answerTalk(BACK);
        Emulator.frame(FIRE);
        assertNotNull("arcade in the train menu", ABT1.menuItems[2]);
    }

    // Job: streak (9 -> 10), decline (13 -> 14) and low-trend (11 -> 12) talks with the answer;
    // with a full history (30 tests, 7 rounds) they read the newest three scores.
    @Test
    public void trendTalksFollowTheAnswer() throws Exception {
        Emulator.toMainMenu();
        // With a streak of 2, one more improving practice gives streak talk 9; BACK leads to talk
        // 10.
        BrainTrainerCanvas.practiceImprovingStreak = 2;
        restartToMenu();
        practice(true);
        assertTalk(9);
        answerTalk(BACK);
        assertTalk(10);
        // assertSame: the page must hold the very string lookupText returns.
        assertSame(ABT1.lookupText(Fonts.TEXT_STREAK_NO), BrainTrainerCanvas.pageTexts[0]);

        Emulator.toMainMenu();
        // A full 30-slot test history ending 90, 80; a test played wrong shifts 80 into slot 28
        // and adds a lower score, a fall over the newest three.
        Arrays.fill(BrainTrainerCanvas.testHistory, (byte) 60);
        BrainTrainerCanvas.testHistory[28] = 90;
        BrainTrainerCanvas.testHistory[29] = 80;
        restartToMenu();
        test(false);
        assertEquals(80, BrainTrainerCanvas.testHistory[28]);
        assertTalk(13);
        answerTalk(ACCEPT);
        assertTalk(14);
        // coachVariant selects the A or B text.
        boolean a = BrainTrainerCanvas.coachVariant == 0;
        assertSame(ABT1.lookupText(a ? Fonts.TEXT_DECLINE_YES_A : Fonts.TEXT_DECLINE_YES_B), BrainTrainerCanvas.pageTexts[0]);

        Emulator.toMainMenu();
        // Practice history of the game practice() plays (slot 0): seven rounds ending 40, 30, so
        // one more low round makes a low trend.
        byte[] rounds = BrainTrainerCanvas.practiceHistory[BrainTrainerCanvas.gameOrder[0]];
        System.arraycopy(new byte[] { 60, 60, 60, 60, 60, 40, 30 }, 0, rounds, 0, 7);
        restartToMenu();
        practice(false);
        assertTalk(11);
        answerTalk(BACK);
        assertTalk(12);
        a = BrainTrainerCanvas.coachVariant == 0;
        assertSame(ABT1.lookupText(a ? Fonts.TEXT_LOW_TREND_NO_A : Fonts.TEXT_LOW_TREND_NO_B), BrainTrainerCanvas.pageTexts[0]);
    }

    // Job: Options, Reset clears all progress (as a new player has it) and starts the tutorial again.
    @Test
    public void resetClearsProgressAndRestartsTheTutorial() throws Exception {
        Emulator.clearStore();
        Emulator.newCanvas();
        // A new player's progress, for comparison after the reset.
        String newPlayer = progress();
        Emulator.toMainMenu();
        BrainTrainerCanvas.dayCount = 5;
        BrainTrainerCanvas.testHistory[0] = BrainTrainerCanvas.bestTestScore = 70;
        BrainTrainerCanvas.practiceHistory[2][0] = BrainTrainerCanvas.bestPracticeScores[2] = 60;
        BrainTrainerCanvas.unlockedGames = 2;
        BrainTrainerCanvas.arcadeUnlocked = BrainTrainerCanvas.testTakenToday = 1;
        BrainTrainerCanvas.daysSincePlayed[0] = 3;
        BrainTrainerCanvas.averageMark = 39;
        restartToMenu();
        // Options, down to Reset, FIRE, ACCEPT confirms; an empty frame lets the talk start.
        for (int k : new int[] { DOWN, FIRE, DOWN, DOWN, FIRE, ACCEPT, 0 }) {
            Emulator.frame(k);
        }
        assertTalk(1);
        // The new canvas reads what the reset saved.
        Emulator.newCanvas();
        assertEquals("a new player's progress (tutorial, unlocks, days, ..., averageMark, histories)", newPlayer, progress());
        intro();
        reach(FIRE, 11);
        assertTalk(1);
    }

    // Job: Options, Language switches the texts to French at once and keeps them after a restart.
    @Test
    public void languageOptionSwitchesAtOnceAndIsKept() throws Exception {
        Emulator.toMainMenu();
        // Options, Language, French.
        for (int k : new int[] { DOWN, FIRE, DOWN, FIRE, DOWN, FIRE }) {
            Emulator.frame(k);
        }
        assertEquals(french(Fonts.TEXT_LANGUAGE), ABT1.menuItems[3]);
        Emulator.frame(BACK);
        assertEquals(french(Fonts.TEXT_TRAIN), ABT1.menuItems[0]);
        Emulator.newCanvas();
        assertEquals(1, Fonts.localeIndex);
        intro();
        reach(FIRE, 11);
        assertEquals(french(Fonts.TEXT_COACH_TITLE), ABT1.lookupText(Fonts.TEXT_COACH_TITLE));
        reach(FIRE, 2);
        assertEquals(french(Fonts.TEXT_TRAIN), ABT1.menuItems[0]);
    }

    // Rule: every saved static comes back unchanged after a restart the same day.
    @Test
    public void savedProgressSurvivesARestart() throws Exception {
        Emulator.toMainMenu();
        Fonts.localeIndex = 1;
        Fonts.bMusicOn = true;
        Fonts.musicLevel = 2;
        BrainTrainerCanvas.dayCount = 300;
        // Each slot gets its own value, so a slot saved in the wrong place shows.
        byte value = 1;
        for (byte[] slots : new byte[][] { BrainTrainerCanvas.testHistory, BrainTrainerCanvas.arcadeHistory,
                BrainTrainerCanvas.bestPracticeScores, BrainTrainerCanvas.daysSincePlayed,
                BrainTrainerCanvas.practiceHistory[0], BrainTrainerCanvas.practiceHistory[4] }) {
            for (int i = 0; i < slots.length; i++) {
                slots[i] = value++;
            }
        }
        // 127 is where the neglect count saturates.
        BrainTrainerCanvas.daysSincePlayed[0] = 127;
        BrainTrainerCanvas.unlockedGames = 3;
        BrainTrainerCanvas.arcadeUnlocked = BrainTrainerCanvas.testTakenToday = 1;
        BrainTrainerCanvas.bestTestScore = 88;
        BrainTrainerCanvas.bestArcadeScore = 77;
        BrainTrainerCanvas.testImprovingStreak = 2;
        BrainTrainerCanvas.practiceImprovingStreak = 1;
        BrainTrainerCanvas.averageMark = 45;
        String before = Fonts.localeIndex + " " + Fonts.bMusicOn + " " + Fonts.musicLevel + progress();
        ABT1.saveProgress();
        Emulator.newCanvas();
        assertEquals(before, Fonts.localeIndex + " " + Fonts.bMusicOn + " " + Fonts.musicLevel + progress());
    }

    // Rule: histories shift at 30 (test) and 7 (practice) slots; only a higher score replaces the
    // best, 101 being empty; an out-of-range game is ignored.
    @Test
    public void historiesShiftAndBestOnlyRises() throws Exception {
        Emulator.clearStore();
        Emulator.newCanvas();
        // 0 replaces the empty best (101).
        call("recordScore", 0);
        assertEquals("0 replaces an empty best", 0, BrainTrainerCanvas.bestTestScore);
        // Scores 0..29 fill the 30 slots; the next score shifts out the 0: slot 0 holds 1, slot 28
        // holds 29, slot 29 the new 5, and the best stays 29.
        for (int i = 1; i < 30; i++) {
            call("recordScore", i);
        }
        call("recordScore", 5);
        assertEquals(1, BrainTrainerCanvas.testHistory[0]);
        assertEquals(29, BrainTrainerCanvas.testHistory[28]);
        assertEquals(5, BrainTrainerCanvas.testHistory[29]);
        assertEquals(29, BrainTrainerCanvas.bestTestScore);
        // 40..46 fill the seven slots; 10 shifts out the 40, and the best stays 46.
        for (int i = 0; i < 7; i++) {
            call("recordPracticeScore", 2, 40 + i);
        }
        call("recordPracticeScore", 2, 10);
        assertArrayEquals(new byte[] { 41, 42, 43, 44, 45, 46, 10 }, BrainTrainerCanvas.practiceHistory[2]);
        assertEquals(46, BrainTrainerCanvas.bestPracticeScores[2]);
        assertEquals(101, BrainTrainerCanvas.bestPracticeScores[1]);
    }

    // Rule: days between starts - zeros for missed days, dayCount, neglect of the open games
    // saturating at 127; a tested yesterday is no missed day; a clock moved back counts no day.
    @Test
    public void daysBetweenStartsAreCounted() throws Exception {
        Emulator.toMainMenu();
        BrainTrainerCanvas.unlockedGames = 1;
        // 120 + 10 days saturates at 127 and 5 becomes 15; with unlockedGames 1 the third game
        // gets 10 and the last two stay 0.
        System.arraycopy(new byte[] { 120, 5, 0, 0, 0 }, 0, BrainTrainerCanvas.daysSincePlayed, 0, 5);
        BrainTrainerCanvas.lastPlayDay = BrainTrainerCanvas.today - 10;
        BrainTrainerCanvas.testTakenToday = 1;
        restart();
        assertEquals(10, BrainTrainerCanvas.dayCount);
        assertArrayEquals(new byte[] { 127, 15, 10, 0, 0 }, BrainTrainerCanvas.daysSincePlayed);
        assertEquals(0, BrainTrainerCanvas.testTakenToday);

        // Yesterday was tested: one more day, no missed day and no zero.
        BrainTrainerCanvas.lastPlayDay = BrainTrainerCanvas.today - 1;
        BrainTrainerCanvas.testTakenToday = 1;
        restart();
        assertEquals(11, BrainTrainerCanvas.dayCount);
        assertFalse(BrainTrainerCanvas.missedDays);
        assertEquals(0, BrainTrainerCanvas.testTakenToday);
        assertEquals("no zero after a tested day", 101, BrainTrainerCanvas.testHistory[9]);

        // A last day in the future counts no day and is set back to today.
        BrainTrainerCanvas.lastPlayDay = BrainTrainerCanvas.today + 2;
        restart();
        assertEquals(11, BrainTrainerCanvas.dayCount);
        assertEquals(BrainTrainerCanvas.today, BrainTrainerCanvas.lastPlayDay);
    }

    // Rule: both text tables hold one line per text id, in id order, with "$" in the same texts,
    // and loadLanguage reads them to the last id.
    @Test
    public void textTablesMatchTheTextIds() throws Exception {
        Emulator.start();
        String[] en = table("en");
        String[] fr = table("fr");
        for (Field field : Fonts.class.getFields()) {
            // Each public int field but TEXT_COUNT is read as a text id: that line must start with
            // the field's name and a tab, in both tables.
            if (field.getType() == int.class && !field.getName().equals("TEXT_COUNT")) {
                int id = field.getInt(null);
                assertEquals(field.getName() + "\t", en[id].substring(0, en[id].indexOf('\t') + 1));
                assertEquals(field.getName() + "\t", fr[id].substring(0, fr[id].indexOf('\t') + 1));
                assertEquals(field.getName(), en[id].contains("$"), fr[id].contains("$"));
            }
        }
        Fonts.loadLanguage(1);
        // The last id's text matches the file, so loading reached the end.
        assertEquals(french(Fonts.TEXT_COUNT - 1), Fonts.texts[Fonts.TEXT_COUNT - 1]);
        // No line keeps a trailing carriage return.
        assertFalse(Fonts.texts[0].endsWith("\r"));
    }
}
