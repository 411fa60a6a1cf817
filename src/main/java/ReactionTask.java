/**
 * Equation minigame: one value of a sum or product is hidden and has to be
 * found among nine number cards.
 */
public final class ReactionTask extends EquationPuzzle {

	// per difficulty: phaseLimit, timeLimit, resetTime, time allowance
	public static int[][] levelBounds = { { 0, 0, 700, 1000 }, { 0, 0, 700, 1000 } };

	public ReactionTask() {
		super.title = ABT1.lookupText(Fonts.REACTION_TITLE);
		super.maxPageCount = 1;
		super.showHint = false;
	}

	@Override
	public final void dispose() {
		super.dispose();
		releaseArrays();
	}

	public final void releaseArrays() {
		// nothing extra to release
	}

	@Override
	public final String getLabel() {
		return ABT1.lookupText(Fonts.REACTION_LABEL);
	}

	@Override
	public final void onPageSetup(int page) {
		// Operands run from 1 to 9, so a product is at most 81, which is the bound for the card
		// values below.
		maxValue = 9;
		// A page outside 0 to 1 keeps the level already stored for currentPage.
		if (page >= 0 && page < 2) {
			pageLevels[currentPage] = page;
		}
		// The numbers must exist before the title and the cards are built from them.
		buildNumbers();
		for (int i = 0; i < 4; i++) {
			colorIdx[i] = 0;
		}
		initPairs(currentPage, 1);
		phaseLimit = levelBounds[pageLevels[currentPage]][0];
		timeLimit = levelBounds[pageLevels[currentPage]][1];
		resetTime = levelBounds[pageLevels[currentPage]][2];
		releasePage(currentPage);
		// Level 0 always hides the result. Level 1 hides any of the three values, since
		// buildNumbers sets valueCount to 3.
		switch (pageLevels[currentPage]) {
		case 0:
			hiddenIdx = 2;
			break;
		case 1:
			hiddenIdx = ABT1.nextRandom() % valueCount;
		}
		String title = "";
		String titleStart = "";
		// The title is built in two parts, and ? marks the hidden value. A nonzero op is shown as
		// multiplication.
		switch (hiddenIdx) {
		case 0:
			if (ops[0] == 0) {
				titleStart = ABT1.formatText("?+$", values[1]);
			} else {
				titleStart = ABT1.formatText("?*$", values[1]);
			}
			title = ABT1.formatText("=$", values[2]);
			break;
		case 1:
			if (ops[0] == 0) {
				titleStart = ABT1.formatText("$+?=", values[0]);
			} else {
				titleStart = ABT1.formatText("$*?=", values[0]);
			}
			title = ABT1.formatText("$", values[2]);
			break;
		case 2:
			if (ops[0] == 0) {
				titleStart = ABT1.formatText("$+", values[0]);
			} else {
				titleStart = ABT1.formatText("$*", values[0]);
			}
			title = ABT1.formatText("$=?", values[1]);
		}
		titles[currentPage] = titleStart + title;
		cardCounts[currentPage] = 9;
		cards[currentPage] = new Card[cardCounts[currentPage]];
		int orderRoll = 0;
		// A hidden operand is 1 to 9, so the cards are 1 to 9 and the answer sits at value minus
		// 1; a hidden 7 is index 6.
		if (hiddenIdx == 0 || hiddenIdx == 1) {
			pairIndexes[currentPage][0] = values[hiddenIdx] - 1;
			for (int i = 0; i < cardCounts[currentPage]; i++) {
				cards[currentPage][i] = new Card(1);
				cards[currentPage][i].setValue(i + 1);
			}
		} else {
			pairIndexes[currentPage][0] = ABT1.nextRandom() % cardCounts[currentPage];
			cards[currentPage][pairIndexes[currentPage][0]] = new Card(1);
			cards[currentPage][pairIndexes[currentPage][0]].setValue(values[hiddenIdx]);
			int nearMissIdx;
			// The empty loop rerolls until the near-miss slot differs from the answer slot.
			for (nearMissIdx = pairIndexes[currentPage][0]; nearMissIdx == pairIndexes[currentPage][0];
					nearMissIdx = ABT1.nextRandom() % cardCounts[currentPage]) {
			}
			int wrongVal = 0;
			// The near miss lies 1 to 3 above or below the answer and is rerolled until it is
			// within 1 to 81; an answer of 2 with an offset of -3 gives -1, which is rejected.
			while (wrongVal <= 0 || wrongVal > 81) {
				wrongVal = values[hiddenIdx]
						+ (ABT1.nextRandom() % 2 == 0 ? 1 : -1) * (ABT1.nextRandom() % 3 + 1);
			}
			cards[currentPage][nearMissIdx] = new Card(1);
			cards[currentPage][nearMissIdx].setValue(wrongVal);
			for (int i = 0; i < cardCounts[currentPage]; i++) {
				if (i != pairIndexes[currentPage][0] && i != nearMissIdx) {
					int newVal = 0;
					boolean unique = false;
					while (unique == false) {
						if ((newVal = ABT1.nextRandom() % 81 + 1) != values[hiddenIdx]
								&& newVal != wrongVal) {
							unique = true;
							// Every earlier slot is already filled, because the answer and the
							// near miss were placed before this loop, so all nine values end up
							// distinct.
							for (int j = 0; j < i; j++) {
								if (newVal == cards[currentPage][j].value) {
									unique = false;
								}
							}
						} else {
							unique = false;
						}
					}
					cards[currentPage][i] = new Card(1);
					cards[currentPage][i].setValue(newVal);
				}
			}
		}
		orderRoll = ABT1.nextRandom() % 100 + 1;
		// Level 0 always sorts ascending. Otherwise a roll of 1 to 40 sorts ascending, 41 to 80
		// sorts descending, and 81 to 100 shuffles hidden-operand cards, while hidden-result cards
		// keep their random placement.
		if (orderRoll <= 40 || pageLevels[currentPage] == 0) {
			boolean unsorted = true;
			while (unsorted != false) {
				unsorted = false;
				for (int i = 0; i < cardCounts[currentPage] - 1; i++) {
					if (cards[currentPage][i].value > cards[currentPage][i + 1].value) {
						// Values are swapped rather than Card objects, so the answer's index
						// changes and has to be found again at the end.
						int tempVal = cards[currentPage][i].value;
						cards[currentPage][i].setValue(cards[currentPage][i + 1].value);
						cards[currentPage][i + 1].setValue(tempVal);
						unsorted = true;
					}
				}
			}
		} else if (orderRoll <= 80) {
			boolean reversed = true;
			while (reversed != false) {
				reversed = false;
				for (int i = 0; i < cardCounts[currentPage] - 1; i++) {
					if (cards[currentPage][i].value < cards[currentPage][i + 1].value) {
						int tempVal = cards[currentPage][i].value;
						cards[currentPage][i].setValue(cards[currentPage][i + 1].value);
						cards[currentPage][i + 1].setValue(tempVal);
						reversed = true;
					}
				}
			}
		} else if (hiddenIdx == 0 || hiddenIdx == 1) {
			boolean[] usedSlots = { false, false, false, false, false, false, false, false, false };
			int[] shuffled = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			for (int i = 0; i < cardCounts[currentPage]; i++) {
				boolean placed = false;
				while (placed == false) {
					// Each target slot takes the value from a random source slot not yet used.
					int pick = ABT1.nextRandom() % 9;
					if (!usedSlots[pick]) {
						shuffled[i] = cards[currentPage][pick].value;
						usedSlots[pick] = true;
						placed = true;
					}
				}
			}
			for (int i = 0; i < cardCounts[currentPage]; i++) {
				cards[currentPage][i].setValue(shuffled[i]);
			}
		}
		// Because the values are distinct, the first match is the answer.
		for (int i = 0; i < cardCounts[currentPage]; i++) {
			if (cards[currentPage][i].value == values[hiddenIdx]) {
				pairIndexes[currentPage][0] = i;
				return;
			}
		}
	}

	/**
	 * Level 0 uses addition only, and op code 2 means multiplication. A sum lies in 2 to 18 and a
	 * product in 1 to 81. values[3] and ops[1] and ops[2] are set to -1 because only one operation
	 * with three values is used.
	 */
	public final void buildNumbers() {
		valueCount = 3;
		relation = 0;
		relationPos = 1;
		values[0] = ABT1.nextRandom() % maxValue + 1;
		values[1] = ABT1.nextRandom() % maxValue + 1;
		if (pageLevels[currentPage] == 0) {
			ops[0] = 0;
		} else {
			ops[0] = ABT1.nextRandom() % 2 == 0 ? 0 : 2;
		}
		switch (ops[0]) {
		case 0:
			values[2] = values[0] + values[1];
			break;
		case 2:
			values[2] = values[0] * values[1];
		}
		values[3] = -1;
		for (int i = 0; i < 3; i++) {
			if (i != 0) {
				ops[i] = -1;
			}
		}
	}

	/**
	 * Adds column 3 of levelBounds for each page's level, so one page at level 0 gives 1000.
	 */
	public final int getTimeAllowance() {
		int total = 0;
		for (int i = 0; i < pageCount; i++) {
			total += levelBounds[pageLevels[i]][3];
		}
		return total;
	}

	public final int getMistakeCost() {
		return 5;
	}

	public final int getTimeCost() {
		return 10;
	}
}
