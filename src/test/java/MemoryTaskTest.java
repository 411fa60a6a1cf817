/*
 * Drives the memory game through the Emulator helpers and checks it from outside: the levels and
 * progress of a practice round, its place in the daily test and the arcade, its help text, how a
 * wrong pick is scored, and how numbers are dealt onto cards. Most tests start from
 * Emulator.newPlayer and Emulator.choose, then read BrainTrainerCanvas statics and the current
 * MemoryTask's fields after each key frame. isPair is the shared helper that says whether a card
 * index is one of the current page's remembered slots. numbersAreDealtOnDistinctCards builds its
 * own MemoryTask and seeds ABT1.random so its deals repeat.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

/** The memory game (game id 2), played through BrainTrainerCanvas with keys. */
public class MemoryTaskTest {

    /**
     * Reads only the first pairCounts entries of the current page's pairIndexes and returns true
     * when card is among them; card is a zero-based slot, and the tests press Emulator.digit(card
     * + 1) to pick it.
     */
    private static boolean isPair(MemoryGameScreen g, int card) {
        for (int k = 0; k < g.pairCounts[g.currentPage]; k++) {
            if (g.pairIndexes[g.currentPage][k] == card) {
                return true;
            }
        }
        return false;
    }

    // Job: Train > Practice > memory (slot 2): ten questions, levels 0,0,0 then 1 and 2 in turn, to the results.
    @Test
    public void practiceRoundPlaysTenQuestionsToResults() throws Exception {
        // newPlayer(7, 1, 0) followed by choose(1, 2) reaches the memory game in Practice; the
        // help and mistake tests reuse the same pair.
        Emulator.newPlayer(7, 1, 0);
        Emulator.choose(1, 2);
        assertEquals(ABT1.lookupText(Fonts.TEXT_GAME_MEMORY), Emulator.chosenItem);
        assertEquals(2, BrainTrainerCanvas.currentGameId);
        assertTrue(BrainTrainerCanvas.currentGame instanceof MemoryTask);
        int[] levels = new int[10];
        int[] progress = new int[10];
        // Level and progress are read before each answer, so entry q holds the state question q
        // was dealt with.
        for (int q = 0; q < 10; q++) {
            assertEquals(q, BrainTrainerCanvas.roundQuestion);
            MemoryTask game = (MemoryTask) BrainTrainerCanvas.currentGame;
            levels[q] = game.level;
            progress[q] = game.progress;
            Emulator.answer();
        }
        // The first three questions stay at level 0, then the level alternates 1 and 2, while
        // progress climbs by 10 per question from 0 to 90.
        assertArrayEquals(new int[] { 0, 0, 0, 1, 2, 1, 2, 1, 2, 1 }, levels);
        assertArrayEquals(new int[] { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90 }, progress);
        // Ten right answers lead to the results state, with no mistakes and 100 recorded in slot 0
        // of game 2's practice history.
        Emulator.framesUntil(() -> BrainTrainerCanvas.state == 4, 200);
        assertEquals(0, BrainTrainerCanvas.mistakes);
        assertEquals(100, BrainTrainerCanvas.practiceHistory[2][0]);
    }

    // Job: the memory game is one of the daily test's three rounds (a new player's pool is 1, 3, 2).
    @Test
    public void dailyTestPlaysMemoryRound() throws Exception {
        Emulator.newPlayer(7, 0, 0);
        Emulator.choose(0, -1);
        // The message lists the three drawn game ids, so a failing draw shows what was picked.
        assertTrue(BrainTrainerCanvas.testGames[0] + "," + BrainTrainerCanvas.testGames[1] + ","
                + BrainTrainerCanvas.testGames[2], BrainTrainerCanvas.testGames[0] == 2
                || BrainTrainerCanvas.testGames[1] == 2 || BrainTrainerCanvas.testGames[2] == 2);
        // currentGame is checked as well as the id, so the type check below sees a built game and
        // not just the id.
        Emulator.playUntil(() -> BrainTrainerCanvas.currentGameId == 2 && BrainTrainerCanvas.currentGame != null, 4000);
        assertTrue(BrainTrainerCanvas.currentGame instanceof MemoryTask);
        Emulator.playUntil(() -> BrainTrainerCanvas.state == 4, 6000);
        assertEquals(100, BrainTrainerCanvas.testHistory[0]);
    }

    // Job: the arcade plays games 0..4 in order; memory is its third round, ten questions.
    @Test
    public void arcadePlaysMemoryAsThirdRound() throws Exception {
        Emulator.newPlayer(7, 0, 1);
        Emulator.choose(2, -1);
        assertEquals(0, BrainTrainerCanvas.currentGameId);
        // The two rounds before memory are played through first, which is why the frame budget is
        // large.
        Emulator.playUntil(() -> BrainTrainerCanvas.currentGameId == 2, 6000);
        assertEquals(2, BrainTrainerCanvas.arcadeRound);
        assertTrue(BrainTrainerCanvas.currentGame instanceof MemoryTask);
        assertEquals(10, BrainTrainerCanvas.roundQuestions);
        // After the full memory round the arcade is in round 3 on game 3, with lives still at 5.
        Emulator.playUntil(() -> BrainTrainerCanvas.arcadeRound == 3, 3000);
        assertEquals(5, BrainTrainerCanvas.lives);
        assertEquals(3, BrainTrainerCanvas.currentGameId);
    }

    // Job: the accept soft key in the game shows the memory help text.
    @Test
    public void acceptKeyShowsHelpText() throws Exception {
        Emulator.newPlayer(7, 1, 0);
        Emulator.choose(1, 2);
        Emulator.assertHelpShows(Fonts.MEMORY_LABEL);
    }

    // Rule: all remembered numbers must be picked; a wrong card ends the page as a mistake even after right ones.
    @Test
    public void wrongCardAfterRightOneIsAMistake() throws Exception {
        Emulator.newPlayer(7, 1, 0);
        Emulator.choose(1, 2);
        Emulator.playUntil(Emulator::cardsIn, 1000);
        MemoryTask game = (MemoryTask) BrainTrainerCanvas.currentGame;
        assertTrue(game.count >= 2);
        // Picks the first remembered slot; slot 0 is key 1.
        Emulator.frame(Emulator.digit(game.pairIndexes[0][0] + 1));
        assertEquals("one right card of several does not end the page", 1, game.phase);
        int wrong = 0;
        // Walks up from card 0 to the first slot without a remembered number; such a slot exists
        // because the count is below the nine cards.
        while (isPair(game, wrong)) {
            wrong++;
        }
        Emulator.frame(Emulator.digit(wrong + 1));
        // Phase 2 ends the page with allMatched false, and the answer key then records it as one
        // mistake.
        assertEquals(2, game.phase);
        assertFalse(game.allMatched);
        Emulator.answer();
        assertEquals(1, BrainTrainerCanvas.mistakes);
        // The next question, all picked, is perfect.
        Emulator.answer();
        assertEquals(1, BrainTrainerCanvas.mistakes);
    }

    // Rule: the numbers are distinct and all on the cards (the pairs), card values are distinct, and their count grows with level and progress.
    @Test
    public void numbersAreDealtOnDistinctCards() throws Exception {
        Emulator.newPlayer(7, 0, 0);
        int[][] counts = new int[3][10];
        MemoryTask game = new MemoryTask();
        // Forty seeds, each dealt at every level and progress step, make the checks repeatable;
        // counts is overwritten each seed, so the growth checks compare only the last seed's
        // counts.
        for (int seed = 0; seed < 40; seed++) {
            ABT1.random = new Random(seed);
            for (int level = 0; level < 3; level++) {
                for (int p = 0; p < 10; p++) {
                    game.setProgress(p * 10);
                    // Every check below reads page 0 of the dealt arrays.
                    game.loadPage(level, 1);
                    int n = game.count;
                    counts[level][p] = n;
                    // Between 2 and 8 numbers, so at least one of the nine cards is never a pair.
                    assertTrue("count " + n, n >= 2 && n < 9);
                    assertEquals(9, game.cardCounts[0]);
                    assertEquals(n, game.pairCounts[0]);
                    Set<Integer> values = new HashSet<Integer>();
                    for (int i = 0; i < 9; i++) {
                        assertTrue("card values distinct", values.add(game.cards[0][i].value));
                    }
                    Set<Integer> slots = new HashSet<Integer>();
                    // shownText is trimmed and split on whitespace, so it must hold exactly the n
                    // numbers, in order.
                    String[] shown = game.shownText.trim().split("\\s+");
                    assertEquals(n, shown.length);
                    for (int k = 0; k < n; k++) {
                        int slot = game.pairIndexes[0][k];
                        assertTrue("numbers on distinct cards", slots.add(slot));
                        // The k-th number must be the value on the card at the k-th pair slot and
                        // the k-th token shown.
                        assertEquals(game.numbers[k], game.cards[0][slot].value);
                        assertEquals(String.valueOf(game.numbers[k]), shown[k]);
                    }
                }
            }
        }
        // Counts must not fall as progress rises within a level, nor as the level rises at the
        // same progress.
        for (int level = 0; level < 3; level++) {
            for (int p = 1; p < 10; p++) {
                assertTrue("grows with progress", counts[level][p] >= counts[level][p - 1]);
                if (level > 0) {
                    assertTrue("grows with level", counts[level][p] >= counts[level - 1][p]);
                }
            }
        }
        // Both inequalities rule out a constant count: level 0 against level 2 at progress 0, and
        // progress 0 against 90 at level 0.
        assertNotEquals(counts[0][0], counts[2][0]);
        assertNotEquals(counts[0][0], counts[0][9]);
    }
}
