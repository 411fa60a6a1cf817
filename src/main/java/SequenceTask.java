import javax.microedition.lcdui.Graphics;

/**
 * Sequence minigame: shows four terms of a number sequence and asks for the next one among nine
 * number cards.
 */
public final class SequenceTask extends MemoryGameScreen {

	/**
	 * Rows are indexed by difficulty 0-2; columns are phase limit, time limit, reset time and the
	 * time allowance returned by getTimeAllowance.
	 */
	public static final int[][] levelTable = new int[][] { { 5000, 8000, 700, 4000 }, { 6000, 8000, 700, 5000 },
			{ 7000, 8000, 700, 6000 } };
	/**
	 * Terms 0-3 are shown and term 4 is the answer.
	 */
	public int[] terms;
	/**
	 * 0 adds step every time, 1 adds step and step2 in turn, 2 multiplies by step.
	 */
	public int rule;
	public int step;
	public int step2;
	public int difficulty;
	public int nearMiss;
	/**
	 * The values of the nine cards before they become Cards.
	 */
	public int[] cardValues;
	/**
	 * Card index 0-8 of terms[4]; copied into pairIndexes as the only pair.
	 */
	public int answerSlot;
	/**
	 * The row as phase 0 draws it, e.g. "3  5  7  9  ?".
	 */
	public String shownText;

	public SequenceTask() {
		super.title = ABT1.lookupText(Fonts.SEQUENCE_TITLE);
		super.maxPageCount = 1;
		super.showHint = true;
		terms = new int[5];
		cardValues = new int[9];
		shownText = "";
	}

	@Override
	public final void dispose() {
		super.dispose();
		terms = null;
		cardValues = null;
		shownText = null;
	}

	@Override
	public final String getLabel() {
		return ABT1.lookupText(Fonts.SEQUENCE_LABEL);
	}

	@Override
	public final void onPageSetup(int page) {
		// The round always passes -1, so progress decides: below 30 gives 0, 30 to 59 gives 1,
		// and 60 or more gives 2. A preset 0-2 fixes the difficulty instead.
		if (page >= 0 && page < 3) {
			// difficulty indexes levelTable rows, so it must stay within 0 to 2.
			difficulty = page;
		} else if (progress < 30) {
			difficulty = 0;
		} else if (progress < 60) {
			difficulty = 1;
		} else {
			difficulty = 2;
		}
		buildTerms();
		dealValues();
		releasePage(currentPage);
		pageLevels[currentPage] = difficulty;
		titles[currentPage] = ABT1.lookupText(Fonts.SEQUENCE_PAGE_TITLE);
		cardCounts[currentPage] = 9;
		cards[currentPage] = new Card[cardCounts[currentPage]];
		for (int i = 0; i < cardCounts[currentPage]; i++) {
			cards[currentPage][i] = new Card(1);
			cards[currentPage][i].setValue(cardValues[i]);
		}
		initPairs(currentPage, 1);
		pairIndexes[currentPage][0] = answerSlot;
		phaseLimit = levelTable[difficulty][0];
		timeLimit = levelTable[difficulty][1];
		resetTime = levelTable[difficulty][2];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			sb.append(terms[i]).append("  ");
		}
		shownText = sb.append("?").toString();
	}

	/**
	 * Chooses the rule for the difficulty and fills all five terms. Every term stays positive:
	 * falling rows start at least 4 steps above 1, and in alternating rows a negative step2 is
	 * smaller than step. Products stay at most 9*16 = 144 (x2) or 4*81 = 324 (x3).
	 */
	private void buildTerms() {
		if (difficulty == 0) {
			// Rising by 1 to 5, e.g. 3 5 7 9 -> 11.
			rule = 0;
			step = ABT1.nextRandom() % 5 + 1;
			terms[0] = ABT1.nextRandom() % 20 + 1;
		} else if (difficulty == 1) {
			// Rising or falling by 3 to 12, e.g. 50 43 36 29 -> 22.
			rule = 0;
			step = ABT1.nextRandom() % 10 + 3;
			if (ABT1.nextRandom() % 2 == 0) {
				step = -step;
				// The answer is terms[0] - 4 * |step|, so starting 4 steps plus 1 above zero keeps
				// it at least 1. E.g. step -7 starts from 29 to 48, giving answers 1 to 20.
				terms[0] = 4 * -step + 1 + ABT1.nextRandom() % 20;
			} else {
				terms[0] = ABT1.nextRandom() % 30 + 1;
			}
		} else if (ABT1.nextRandom() % 2 == 0) {
			// Two steps in turn, e.g. +5 -2: 4 9 7 12 -> 10, or +3 +8: 1 4 12 15 -> 23.
			rule = 1;
			step = ABT1.nextRandom() % 8 + 2;
			if (ABT1.nextRandom() % 2 == 0) {
				// step is 2 to 9 here, so the modulus is at least 1 and step2 runs from -1 to
				// -(step - 1).
				step2 = -(ABT1.nextRandom() % (step - 1) + 1);
			} else {
				do {
					step2 = ABT1.nextRandom() % 9 + 1;
				} while (step2 == step);
			}
			terms[0] = ABT1.nextRandom() % 20 + 1;
		} else {
			// Doubling from 1-9 or tripling from 1-4, e.g. 3 6 12 24 -> 48.
			rule = 2;
			step = 2 + ABT1.nextRandom() % 2;
			terms[0] = ABT1.nextRandom() % (step == 2 ? 9 : 4) + 1;
		}
		for (int i = 1; i < 5; i++) {
			if (rule == 2) {
				terms[i] = terms[i - 1] * step;
			} else if (rule == 1 && i % 2 == 0) {
				terms[i] = terms[i - 1] + step2;
			} else {
				terms[i] = terms[i - 1] + step;
			}
		}
	}

	/**
	 * Puts the answer on a random card and a near miss (answer +-1 to 3, never 0 or below) on
	 * another. The other seven get distinct values drawn around the terms: from the lowest term
	 * minus pad (at least 1) to the highest plus pad, pad being half the spread plus 8. That range
	 * holds at least 12 values, enough for seven besides the answer and the near miss.
	 */
	private void dealValues() {
		int answer = terms[4];
		answerSlot = ABT1.nextRandom() % 9;
		int nearSlot;
		do {
			nearSlot = ABT1.nextRandom() % 9;
		} while (nearSlot == answerSlot);
		do {
			nearMiss = answer + (ABT1.nextRandom() % 2 == 0 ? 1 : -1) * (ABT1.nextRandom() % 3 + 1);
		} while (nearMiss <= 0);
		int lo = answer;
		int hi = answer;
		for (int i = 0; i < 4; i++) {
			lo = Math.min(lo, terms[i]);
			hi = Math.max(hi, terms[i]);
		}
		// E.g. 3 5 7 9 11: pad = 4 + 8 = 12, so lo = max(1, -9) = 1 and hi = 23, leaving 23 values
		// to draw from.
		int pad = (hi - lo) / 2 + 8;
		lo = Math.max(1, lo - pad);
		hi = hi + pad;
		for (int i = 0; i < 9; i++) {
			cardValues[i] = 0;
		}
		cardValues[answerSlot] = answer;
		cardValues[nearSlot] = nearMiss;
		for (int i = 0; i < 9; i++) {
			if (cardValues[i] != 0) {
				continue;
			}
			int v;
			// Undealt slots hold 0, which never matches since v is at least 1.
			do {
				v = lo + ABT1.nextRandom() % (hi - lo + 1);
			} while (indexOf(cardValues, 9, v) >= 0);
			cardValues[i] = v;
		}
	}

	@Override
	public final void paintExtra(Graphics g, int offsetX, int offsetY) {
		drawShownText(g, shownText, offsetX, offsetY);
	}

	/**
	 * Sums the fourth levelTable column over the pages, as EquationPuzzle does.
	 */
	public final int getTimeAllowance() {
		int total = 0;
		for (int i = 0; i < pageCount; i++) {
			// pageLevels holds the difficulty set in onPageSetup, so it is a valid row.
			total += levelTable[pageLevels[i]][3];
		}
		return total;
	}

	public final int getMistakeCost() {
		return 10;
	}

	public final int getTimeCost() {
		return 8;
	}
}
