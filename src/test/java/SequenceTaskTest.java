import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

/** The number-sequence game (game id 4), played through BrainTrainerCanvas with keys. */
public class SequenceTaskTest {

    // Job: Train > Practice > sequences (slot 3, two games unlocked): ten questions, harder with progress, to the results.
    @Test
    public void practiceRoundPlaysTenQuestionsToResults() throws Exception {
        // Every question below rests on this profile; a new player has no history yet, so the
        // score checked at the end can only come from this round.
        Emulator.newPlayer(11, 2, 0);
        Emulator.choose(1, 3);
        assertEquals(ABT1.lookupText(Fonts.TEXT_GAME_SEQUENCE), Emulator.chosenItem);
        assertEquals(4, BrainTrainerCanvas.currentGameId);
        assertTrue(BrainTrainerCanvas.currentGame instanceof SequenceTask);
        int[] progress = new int[10];
        for (int q = 0; q < 10; q++) {
            assertEquals(q, BrainTrainerCanvas.roundQuestion);
            SequenceTask game = (SequenceTask) BrainTrainerCanvas.currentGame;
            progress[q] = game.progress;
            // Progress is 10 per question, so questions 0 to 5 sit below 60 and keep the adding
            // rule, and from question 6 (progress 60) the row alternates or multiplies.
            if (q < 6) {
                assertEquals("question " + q, 0, game.rule);
            } else {
                assertTrue("question " + q, game.rule == 1 || game.rule == 2);
            }
            Emulator.answer();
        }
        // Progress starts at 0 and does not reach 100 within a round: the tenth question is asked
        // at 90.
        assertArrayEquals(new int[] { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90 }, progress);
        Emulator.framesUntil(() -> BrainTrainerCanvas.state == 4, 200);
        assertEquals(0, BrainTrainerCanvas.mistakes);
        // With no mistakes the round scores 100, stored under the game id 4.
        assertEquals(100, BrainTrainerCanvas.practiceHistory[4][0]);
    }

    // Job: the arcade plays games 0..4 in order; sequences is its fifth and last round, then the results.
    @Test
    public void arcadePlaysSequenceAsFifthRound() throws Exception {
        Emulator.newPlayer(11, 0, 1);
        Emulator.choose(2, -1);
        Emulator.playUntil(() -> BrainTrainerCanvas.currentGameId == 4, 12000);
        assertEquals(4, BrainTrainerCanvas.arcadeRound);
        assertTrue(BrainTrainerCanvas.currentGame instanceof SequenceTask);
        assertEquals(10, BrainTrainerCanvas.roundQuestions);
        Emulator.playUntil(() -> BrainTrainerCanvas.state == 4, 3000);
        // A clean arcade run keeps all 5 lives and records 100 for this run.
        assertEquals(5, BrainTrainerCanvas.lives);
        assertEquals(100, BrainTrainerCanvas.arcadeHistory[0]);
    }

    // Job: the accept soft key in the game shows the sequence help text.
    @Test
    public void acceptKeyShowsHelpText() throws Exception {
        Emulator.newPlayer(11, 2, 0);
        Emulator.choose(1, 3);
        Emulator.assertHelpShows(Fonts.SEQUENCE_LABEL);
    }

    // Rule: picking the near miss instead of the next term ends the question as a mistake.
    @Test
    public void nearMissPickIsAMistake() throws Exception {
        Emulator.newPlayer(11, 2, 0);
        Emulator.choose(1, 3);
        Emulator.playUntil(Emulator::cardsIn, 1000);
        SequenceTask game = (SequenceTask) BrainTrainerCanvas.currentGame;
        int near = 0;
        // Cards are searched by value; digit keys are 1-based, hence near + 1.
        while (game.cards[0][near].value != game.nearMiss) {
            near++;
        }
        Emulator.frame(Emulator.digit(near + 1));
        // One wrong pick already closes the question in phase 2.
        assertEquals(2, game.phase);
        assertFalse(game.allMatched);
        Emulator.answer();
        assertEquals(1, BrainTrainerCanvas.mistakes);
        // The next question adds no mistake, so the near miss was counted once.
        Emulator.answer();
        assertEquals(1, BrainTrainerCanvas.mistakes);
    }

    // Rule: the row follows its rule, exactly one of nine distinct cards holds the next term (the pair), a near miss is among them.
    @Test
    public void rowFollowsRuleAndOneCardHoldsNextTerm() throws Exception {
        Emulator.newPlayer(11, 0, 0);
        SequenceTask game = new SequenceTask();
        // Rules seen: 0 with a step beyond 5, 1 and 2.
        boolean[] seen = new boolean[3];
        for (int seed = 0; seed < 100; seed++) {
            // Seeding ABT1.random makes each row repeatable; 100 seeds times 10 progress levels
            // give 1000 rows.
            ABT1.random = new Random(seed);
            for (int p = 0; p < 100; p += 10) {
                game.setProgress(p);
                game.loadPage(-1, 1);
                int[] t = game.terms;
                String where = "seed " + seed + " progress " + p + " rule " + game.rule + " row " + game.shownText;
                for (int i = 0; i < 4; i++) {
                    assertTrue(where, t[i] > 0);
                    // Adding, step 3: 2 5 8 11 14. Alternating adds step at even i and step2 at
                    // odd i, step 2 and step2 5: 1 3 8 10 15. Multiplying, step 3: 2 6 18 54 162.
                    int next = game.rule == 2 ? t[i] * game.step
                            : t[i] + (game.rule == 1 && i % 2 == 1 ? game.step2 : game.step);
                    assertEquals(where, next, t[i + 1]);
                }
                assertTrue(where, t[4] > 0);
                // Four terms and a "?" are shown; trimming and splitting on runs of spaces ignore
                // the padding.
                assertArrayEquals(where, new String[] { "" + t[0], "" + t[1], "" + t[2], "" + t[3], "?" },
                        game.shownText.trim().split("\\s+"));
                // Below 30 only small adding steps; alternating and multiplying rows only from 60.
                if (p < 30) {
                    assertTrue(where, game.rule == 0 && game.step >= 1 && game.step <= 5);
                } else if (p < 60) {
                    assertEquals(where, 0, game.rule);
                    // Math.abs counts a step beyond 5 of either sign.
                    seen[0] |= Math.abs(game.step) > 5;
                } else {
                    assertTrue(where, game.rule == 1 || game.rule == 2);
                    seen[game.rule] = true;
                }
                if (game.rule == 1) {
                    // Equal steps would make an alternating row an adding one.
                    assertTrue(where, game.step2 != game.step);
                }
                assertEquals(9, game.cardCounts[0]);
                assertEquals(1, game.pairCounts[0]);
                assertEquals(where, t[4], game.cards[0][game.pairIndexes[0][0]].value);
                Set<Integer> values = new HashSet<Integer>();
                boolean nearMiss = false;
                for (int i = 0; i < 9; i++) {
                    int v = game.cards[0][i].value;
                    // Set.add returns false on a repeat, so all nine values are distinct and
                    // positive.
                    assertTrue(where, v > 0 && values.add(v));
                    // With next term 14, any of 11 to 17 except 14 is a near miss.
                    nearMiss |= v != t[4] && Math.abs(v - t[4]) <= 3;
                }
                assertTrue(where, nearMiss);
            }
        }
        // Each kind of row must turn up at least once in the 1000.
        assertArrayEquals("larger steps from 30, alternating and multiplying from 60", new boolean[] { true, true, true }, seen);
    }
}
