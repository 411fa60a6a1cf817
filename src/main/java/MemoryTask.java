import javax.microedition.lcdui.Graphics;

/**
 * Memory minigame: shows a few numbers, then deals nine number cards on which every one of them
 * has to be picked.
 */
public final class MemoryTask extends MemoryGameScreen {

	/**
	 * The numbers to remember; only the first count entries are used.
	 */
	public int[] numbers;
	/**
	 * Between 2 and 5 once onPageSetup has run, which is why numbers and slots hold 5 entries.
	 */
	public int count;
	/**
	 * The values of the nine cards before they become Cards; 0 marks a slot not dealt yet.
	 */
	public int[] cardValues;
	/**
	 * slots[k] is the card index holding numbers[k], copied into pairIndexes.
	 */
	public int[] slots;
	public int level;
	/**
	 * The numbers as phase 0 draws them, e.g. "12  47  5".
	 */
	public String shownText;

	public MemoryTask() {
		super.title = ABT1.lookupText(Fonts.MEMORY_TITLE);
		super.maxPageCount = 1;
		super.showHint = true;
		numbers = new int[5];
		cardValues = new int[9];
		slots = new int[5];
		count = 0;
		level = 0;
		shownText = "";
	}

	@Override
	public final void dispose() {
		super.dispose();
		numbers = null;
		cardValues = null;
		slots = null;
		shownText = null;
	}

	@Override
	public final String getLabel() {
		return ABT1.lookupText(Fonts.MEMORY_LABEL);
	}

	@Override
	public final void onPageSetup(int page) {
		// Levels outside 0 to 2 are clamped, so loadPage(-1, 1) plays level 0.
		level = page < 0 ? 0 : (page > 2 ? 2 : page);
		// 2 numbers at level 0 early in the round, up to 5 at level 2 from progress 50 on. The
		// round's progress only reaches 90, so progress / 50 adds at most 1.
		count = 2 + level + progress / 50;
		if (count > 5) {
			count = 5;
		}
		pickNumbers();
		dealValues();
		releasePage(currentPage);
		pageLevels[currentPage] = level;
		titles[currentPage] = ABT1.lookupText(Fonts.MEMORY_PAGE_TITLE);
		cardCounts[currentPage] = 9;
		cards[currentPage] = new Card[cardCounts[currentPage]];
		for (int i = 0; i < cardCounts[currentPage]; i++) {
			cards[currentPage][i] = new Card(1);
			cards[currentPage][i].setValue(cardValues[i]);
		}
		// initPairs zero-fills the list, so the slots are written after it. Every remembered
		// number is one pair entry, and the page is perfect only when all are picked.
		initPairs(currentPage, count);
		for (int k = 0; k < count; k++) {
			pairIndexes[currentPage][k] = slots[k];
		}
		// E.g. 2 numbers show for 2200 ms and allow 6000 ms of picking; 5 numbers 4000 and 10500.
		phaseLimit = 1000 + 600 * count;
		timeLimit = 3000 + 1500 * count;
		resetTime = 700;
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < count; k++) {
			if (k > 0) {
				sb.append("  ");
			}
			sb.append(numbers[k]);
		}
		shownText = sb.toString();
	}

	/**
	 * Fills numbers with count distinct values from 1 to 99.
	 */
	private void pickNumbers() {
		for (int k = 0; k < count; k++) {
			int v;
			do {
				// Only the first k entries are searched, so values left from an earlier page do
				// not block a draw.
				v = ABT1.nextRandom() % 99 + 1;
			} while (indexOf(numbers, k, v) >= 0);
			numbers[k] = v;
		}
	}

	/**
	 * Puts each remembered number on a random free slot, then fills the other slots with distinct
	 * values that are not remembered. From level 1 on, half the fillers lie within 9 of a
	 * remembered number, e.g. 43 next to 47, so they cannot be told apart by size alone.
	 */
	private void dealValues() {
		// The free-slot loop below treats nonzero as taken, so values left from the previous page
		// must be cleared first. Otherwise slots would look taken and the loop could spin for
		// ever.
		for (int i = 0; i < 9; i++) {
			cardValues[i] = 0;
		}
		for (int k = 0; k < count; k++) {
			int slot;
			do {
				// At most 5 of the 9 slots are taken here, so a free slot always turns up.
				slot = ABT1.nextRandom() % 9;
			} while (cardValues[slot] != 0);
			cardValues[slot] = numbers[k];
			// Kept so onPageSetup can copy it into pairIndexes after initPairs.
			slots[k] = slot;
		}
		for (int i = 0; i < 9; i++) {
			if (cardValues[i] != 0) {
				continue;
			}
			int v;
			// Values stay in 1 to 99; a near value that falls outside is drawn again. Zero never
			// matches in indexOf, because every value is at least 1.
			do {
				if (level > 0 && ABT1.nextRandom() % 2 == 0) {
					v = numbers[ABT1.nextRandom() % count] + (ABT1.nextRandom() % 2 == 0 ? 1 : -1)
							* (ABT1.nextRandom() % 9 + 1);
				} else {
					v = ABT1.nextRandom() % 99 + 1;
				}
			} while (v < 1 || v > 99 || indexOf(cardValues, 9, v) >= 0);
			cardValues[i] = v;
		}
	}

	@Override
	public final void paintExtra(Graphics g, int offsetX, int offsetY) {
		drawShownText(g, shownText, offsetX, offsetY);
	}

	/**
	 * One page per question: the display time, which the player must wait unless tapping, plus
	 * 1000 per number and 1000 for the slides.
	 */
	public final int getTimeAllowance() {
		// E.g. 2 numbers: 2200 + 1000 * 3 = 5200; 5 numbers: 4000 + 6000 = 10000.
		return phaseLimit + 1000 * (count + 1);
	}

	public final int getMistakeCost() {
		return 10;
	}

	public final int getTimeCost() {
		return 5;
	}
}
