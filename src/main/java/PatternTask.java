/*
 * Runs a pattern-matching round. A three-tile figure is shown first as two labelled stacks. Then
 * four groups of three tiles appear, and one of them is left as an exact copy of the figure.
 * onPageSetup builds the round in a fixed order: buildPatternRow picks a palette and random values
 * for the figure, buildTiles copies the figure into four groups and alters all but one by a rule
 * chosen from difficulty, and initCorners turns targetCell into the answer index. paintExtra draws
 * the header box and the tiles for the current stage and moves to stage 1 after 5000 ms of phase
 * time, while tickExtra lets the round skip ahead.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Pattern minigame: shows a row of three shapes, then four rows of tiles of
 * which one repeats that row.
 */
public final class PatternTask extends MemoryGameScreen {

	/**
	 * Each palette holds two RGB triples. Tiles 0 and 2 of a group use the first three entries and
	 * tile 1 uses the last three, so swapping the triples recolours a group without changing its
	 * values.
	 */
	public static final int[][] palettes = new int[][] { { 255, 211, 0, 252, 95, 28 }, // yellow / orange
			{ 0, 120, 62, 41, 214, 168 }, // green / teal
			{ 255, 158, 158, 171, 0, 135 } // pink / purple
	};
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	/**
	 * buildTiles fills only indexes 0 to 11, as four groups of three starting at 0, 3, 6 and 9.
	 */
	public Card[] tiles;
	public Card[] rowTiles;
	public int paletteIndex;
	/**
	 * One flag per palette, set to 1 once taken, so the group recoloured in difficulty 0 gets a
	 * palette other than the figure's.
	 */
	public int[] paletteUsed;
	public int baseSize;
	/**
	 * Index from 0 to 3 of the unaltered group; buildTiles sets it and initCorners reads it.
	 */
	public int targetCell;
	/**
	 * A permutation of 0 to 3 that gives each group its alteration rule; the group given 0 stays
	 * an exact copy.
	 */
	public int[] pickOrder;
	public int difficulty;
	public int swapOrder;
	/**
	 * 0 while the figure is shown, 1 once the four groups are shown.
	 */
	public int stage;
	public String headerText;
	public String messageText;
	/**
	 * First entries of pickOrder from the last two setups, starting at -1 so the first setup is
	 * unconstrained.
	 */
	public int[] lastPicks;

	public PatternTask() {
		super.title = ABT1.lookupText(Fonts.PATTERN_TITLE);
		baseSize = 60;
		tiles = new Card[48];
		rowTiles = new Card[6];
		autoAdvance = false;
		super.showHint = true;
		stage = 0;
		panelWidth = 94;
		panelHeight = 67;
		headerText = ABT1.lookupText(Fonts.PATTERN_HEADER);
		messageText = ABT1.lookupText(Fonts.PATTERN_MESSAGE);
		pickOrder = new int[4];
		paletteUsed = new int[3];
		lastPicks = new int[2];
		for (int i = 0; i < 2; i++) {
			lastPicks[i] = -1;
		}
	}

	@Override
	public final void dispose() {
		super.dispose();
		clearTexts();
	}

	private void clearTexts() {
		headerText = null;
		messageText = null;
	}

	@Override
	public final String getLabel() {
		return ABT1.lookupText(Fonts.PATTERN_LABEL);
	}

	/**
	 * Draws a value from 2 to 4. With differ set, it rerolls until the value differs from the
	 * card's current one, so a current 3 becomes 2 or 4.
	 */
	private void randomizeTile(Card target, boolean differ) {
		int newType = 2 + ABT1.nextRandom() % 3;
		if (differ) {
			while (newType == target.value) {
				newType = 2 + ABT1.nextRandom() % 3;
			}
		}
		target.setValue(newType);
	}

	/**
	 * Only corners 0, 2, 6 and 8 get cards, numbered 1 to 4, and the other slots are null. The
	 * corner whose order equals targetCell becomes the answer, so targetCell 2 gives card index 6.
	 * This needs buildTiles to have run first.
	 */
	private void initCorners() {
		super.cardCounts[currentPage] = 9;
		cards[currentPage] = new Card[super.cardCounts[currentPage]];
		pairCounts[currentPage] = 1;
		pairIndexes[currentPage][0] = 1;
		int cornerIndex = 0;
		for (int i = 0; i < 9; i++) {
			if (i == 0 || i == 2 || i == 6 || i == 8) {
				if (cornerIndex == targetCell) {
					pairIndexes[currentPage][0] = i;
				}
				cards[currentPage][i] = new Card(1);
				cards[currentPage][i].setValue(cornerIndex + 1);
				cards[currentPage][i].setMode(1);
				cornerIndex++;
			} else {
				cards[currentPage][i] = null;
			}
		}
	}

	/**
	 * Picks one palette for the pattern row and marks it used, so nextFreePalette recolours rows
	 * from another palette.
	 */
	private void buildPatternRow() {
		for (int i = 0; i < 3; i++) {
			paletteUsed[i] = 0;
		}
		paletteIndex = ABT1.nextRandom() % 3;
		paletteUsed[paletteIndex] = 1;
		rowTiles[0] = new Card(2);
		rowTiles[0].setColor(palettes[paletteIndex][0], palettes[paletteIndex][1], palettes[paletteIndex][2]);
		rowTiles[0].size = baseSize;
		randomizeTile(rowTiles[0], false);
		rowTiles[1] = new Card(2);
		rowTiles[1].setColor(palettes[paletteIndex][3], palettes[paletteIndex][4], palettes[paletteIndex][5]);
		rowTiles[1].size = baseSize;
		randomizeTile(rowTiles[1], false);
		rowTiles[2] = new Card(2);
		rowTiles[2].setColor(palettes[paletteIndex][0], palettes[paletteIndex][1], palettes[paletteIndex][2]);
		rowTiles[2].size = baseSize;
		randomizeTile(rowTiles[2], false);
		// Sizes depend on the values just drawn, so they are chained only after all three values
		// are set.
		updateSizes(rowTiles, 0, 3);
	}

	/**
	 * Rejection sampling: each entry is rerolled until it differs from every earlier entry, which
	 * yields a permutation of 0 to 3.
	 */
	private void shuffleOrder() {
		for (int i = 0; i < 4; i++) {
			boolean collision = true;
			while (collision != false) {
				pickOrder[i] = ABT1.nextRandom() % 4;
				// The first entry is rerolled only when it matches both stored first picks, so
				// group 0 never gets the same rule in three setups in a row.
				while (i == 0 && pickOrder[i] == lastPicks[0] && pickOrder[i] == lastPicks[1]) {
					pickOrder[i] = ABT1.nextRandom() % 4;
				}
				collision = false;
				for (int j = 0; j <= i; j++) {
					if (pickOrder[j] == pickOrder[i] && j != i) {
						collision = true;
						break;
					}
				}
			}
		}
		lastPicks[0] = lastPicks[1];
		lastPicks[1] = pickOrder[0];
	}

	/**
	 * Returns the lowest unused palette and marks it, or 0 once all are used. pickOrder holds 1
	 * only once, so this is called at most once per setup, after buildPatternRow has already taken
	 * one palette.
	 */
	private int nextFreePalette() {
		for (int i = 0; i < 3; i++) {
			if (paletteUsed[i] == 0) {
				paletteUsed[i] = 1;
				return i;
			}
		}
		return 0;
	}

	private void buildTiles() {
		int panelRow = 0;
		shuffleOrder();
		// The i += 2 at the end plus the loop increment steps i through 0, 3, 6 and 9, and
		// panelRow counts the groups from 0 to 3.
		for (int i = 0; i < 12; i++) {
			if (i % 3 != 0) {
				continue;
			}
			// Fill the row with base tiles, then apply the rule
			for (int k = 0; k < 3; k++) {
				tiles[i + k] = new Card(2);
				tiles[i + k].setColor(rowTiles[k].red, rowTiles[k].green, rowTiles[k].blue);
				tiles[i + k].size = rowTiles[k].size;
				tiles[i + k].setValue(rowTiles[k].value);
			}
			switch (difficulty) {
			case 0:
				switch (pickOrder[panelRow]) {
				case 0:
					// The rule-0 group is left unaltered and recorded as the answer.
					targetCell = panelRow;
					break;
				case 1:
					int colorIndex = nextFreePalette();
					tiles[i].setColor(palettes[colorIndex][0], palettes[colorIndex][1], palettes[colorIndex][2]);
					tiles[i + 1].setColor(palettes[colorIndex][3], palettes[colorIndex][4], palettes[colorIndex][5]);
					tiles[i + 2].setColor(palettes[colorIndex][0], palettes[colorIndex][1], palettes[colorIndex][2]);
					break;
				case 2:
					randomizeTile(tiles[i], true);
					randomizeTile(tiles[i + 2], true);
					break;
				case 3:
					randomizeTile(tiles[i + 1], true);
					break;
				}
				break;
			case 1:
				switch (pickOrder[panelRow]) {
				case 0:
					targetCell = panelRow;
					break;
				case 1:
					// One end tile, picked at random, gets a new value.
					if (ABT1.nextRandom() % 2 == 0) {
						randomizeTile(tiles[i], true);
					} else {
						randomizeTile(tiles[i + 2], true);
					}
					break;
				case 2:
					randomizeTile(tiles[i + 1], true);
					break;
				case 3:
					// The two colour triples of the figure's own palette are swapped, which keeps
					// the values but inverts the colouring.
					tiles[i].setColor(palettes[paletteIndex][3], palettes[paletteIndex][4], palettes[paletteIndex][5]);
					tiles[i + 1].setColor(palettes[paletteIndex][0], palettes[paletteIndex][1],
							palettes[paletteIndex][2]);
					tiles[i + 2].setColor(palettes[paletteIndex][3], palettes[paletteIndex][4],
							palettes[paletteIndex][5]);
				}
				break;
			case 2:
				switch (pickOrder[panelRow]) {
				case 0:
					targetCell = panelRow;
					break;
				case 1:
					tiles[i].setColor(palettes[paletteIndex][3], palettes[paletteIndex][4], palettes[paletteIndex][5]);
					tiles[i + 1].setColor(palettes[paletteIndex][0], palettes[paletteIndex][1],
							palettes[paletteIndex][2]);
					tiles[i + 2].setColor(palettes[paletteIndex][3], palettes[paletteIndex][4],
							palettes[paletteIndex][5]);
					break;
				case 2:
					randomizeTile(tiles[i + 1], true);
					break;
				case 3:
					// Rules 2 and 3 both change the middle value, and rule 3 also swaps the
					// colours, so it differs from the figure in two ways.
					randomizeTile(tiles[i + 1], true);
					tiles[i].setColor(palettes[paletteIndex][3], palettes[paletteIndex][4], palettes[paletteIndex][5]);
					tiles[i + 1].setColor(palettes[paletteIndex][0], palettes[paletteIndex][1],
							palettes[paletteIndex][2]);
					tiles[i + 2].setColor(palettes[paletteIndex][3], palettes[paletteIndex][4],
							palettes[paletteIndex][5]);
					break;
				}
				break;
			}
			panelRow++;
			// Sizes are recomputed after the alteration because a changed value changes the tile's
			// size and every size after it.
			updateSizes(tiles, i, i + 3);
			i += 2;
		}
	}

	/**
	 * Each tile's size follows from the previous tile's value and size. The first tile is treated
	 * as coming after a value-3 tile of baseSize. With baseSize 60 and values 3, 2, 4 the sizes
	 * are 60, then 60/2-5 = 25, then 25.
	 */
	private void updateSizes(Card[] target, int index, int endIndex) {
		for (int i = index; i < endIndex; i++) {
			int prevType = 3;
			int prevSize = baseSize;
			if (i != index) {
				prevType = target[i - 1].value;
				prevSize = target[i - 1].size;
			}
			int curType = target[i].value;
			switch (prevType) {
			case 2:
				switch (curType) {
				case 2:
					target[i].size = prevSize - 7;
					break;
				case 3:
					target[i].size = prevSize;
					break;
				case 4:
					target[i].size = prevSize;
				}
				break;
			case 3:
				switch (curType) {
				case 2:
					target[i].size = (prevSize / 2) - 5;
					break;
				case 3:
					// A leading value-3 tile keeps the full base size, but a value-3 tile after
					// another value-3 tile shrinks by 15.
					if (i == index) {
						target[i].size = prevSize;
					} else {
						target[i].size = prevSize - 15;
					}
					break;
				case 4:
					target[i].size = prevSize / 2;
				}
				break;
			case 4:
				switch (curType) {
				case 2:
					target[i].size = prevSize * 3 / 5;
					break;
				case 3:
					target[i].size = prevSize;
					break;
				case 4:
					target[i].size = prevSize - 7;
				}
				break;
			}
		}
	}

	@Override
	public final void onPageSetup(int page) {
		for (int i = 0; i < 4; i++) {
			pickOrder[i] = -1;
		}
		// Decides whether figure tile 1 is drawn in stack A or stack B during stage 0.
		swapOrder = ABT1.nextRandom() % 2;
		releasePage(currentPage);
		initPairs(currentPage, 1);
		pageLevels[currentPage] = 0;
		titles[currentPage] = ABT1.lookupText(Fonts.PATTERN_PAGE_TITLE);
		subtitles[currentPage] = ABT1.lookupText(Fonts.PATTERN_PAGE_SUBTITLE);
		phaseLimit = 15000;
		timeLimit = 7000;
		resetTime = 2000;
		// Progress 29 gives difficulty 0, progress 30 to 79 gives 1, and 80 or more gives 2.
		if (progress < 30) {
			difficulty = 0;
		} else if (progress < 80) {
			difficulty = 1;
		} else {
			difficulty = 2;
		}
		// buildTiles reads rowTiles and paletteIndex and sets targetCell, which initCorners needs,
		// so the order of these three calls matters.
		buildPatternRow();
		buildTiles();
		initCorners();
	}

	/**
	 * Places a tile in one quadrant of the panel, with quadrant 0 to 3 being top left, top right,
	 * bottom left and bottom right. In stage 0 the tiles sit at mid height. With a 94 by 67 panel,
	 * the x offsets are 23 or 70 and the y offsets 16, 33 or 50.
	 */
	private void drawCell(Graphics g, int destX, int destY, Card card, int quadrant) {
		String numStr = "";
		switch (quadrant) {
		case 0:
			numStr = "1";
			destX += panelWidth / 4;
			// In stage 0 both figure stacks sit at mid height and differ only in x.
			if (stage == 0) {
				destY += panelHeight / 2;
			} else {
				destY += panelHeight / 4;
			}
			break;
		case 1:
			numStr = "2";
			destX += 3 * panelWidth / 4;
			if (stage == 0) {
				destY += panelHeight / 2;
			} else {
				destY += panelHeight / 4;
			}
			break;
		case 2:
			numStr = "3";
			destX += panelWidth / 4;
			if (stage == 0) {
				destY += panelHeight / 2;
			} else {
				destY += 3 * panelHeight / 4;
			}
			break;
		case 3:
			numStr = "4";
			destX += 3 * panelWidth / 4;
			destY += 3 * panelHeight / 4;
		}
		card.draw(g, destX, destY);
		// Stage 0 writes A or B below the stack at half of baseSize. Otherwise the quadrant number
		// is written up and to the left of the group.
		if (stage == 0) {
			String letter = "A";
			if (quadrant == 1) {
				letter = "B";
			}
			BrainTrainerCanvas.titleFont.drawText(g, letter, destX - (BrainTrainerCanvas.titleFont.measure(letter) >> 1),
					destY + (baseSize >> 1), -1);
		} else {
			BrainTrainerCanvas.titleFont.drawText(g, numStr, destX - panelWidth / 4,
					destY - (BrainTrainerCanvas.titleFont.glyphHeight >> 1) - panelHeight / 8, -1);
		}
	}

	@Override
	public final void paintExtra(Graphics g, int offsetX, int offsetY) {
		// Stage 0 draws the three figure tiles and stage 1 draws all twelve group tiles.
		int numCards = 3;
		if (stage == 1) {
			numCards = 12;
		}
		panelX = offsetX + 16;
		panelY = offsetY + 34;
		// The box scales with the screen, so a 176 by 220 screen gives a box 174 wide and 37 high.
		int scaledTitleHeight = 37 * BrainTrainerCanvas.screenHeight / 220;
		int scaledTitleWidth = 174 * BrainTrainerCanvas.screenWidth / 176;
		int baseY;
		// During the first 800 ms of phase 0 the header sits above the area. From 800 to 1100 ms
		// it slides down linearly to offsetY + 11; e.g. with height 37 it is at offsetY - 13 at
		// 950 ms.
		if (phase == 0) {
			if (phaseTime < 800) {
				baseY = offsetY - scaledTitleHeight;
			} else if (phaseTime < 1100) {
				baseY = offsetY - scaledTitleHeight + (11 + scaledTitleHeight) * (phaseTime - 800) / 300;
			} else {
				baseY = offsetY + 11;
			}
		} else {
			baseY = offsetY + 11;
		}
		int topLeftX = offsetX + BrainTrainerCanvas.centerX - scaledTitleWidth / 2;
		int topLeftY = baseY;
		// Grey border, lighter fill, then a highlight line along the bottom edge.
		g.setColor(145, 145, 145);
		g.drawRect(topLeftX, topLeftY, scaledTitleWidth, scaledTitleHeight);
		g.setColor(198, 198, 198);
		g.fillRect(topLeftX + 1, topLeftY + 1, scaledTitleWidth - 2, scaledTitleHeight - 3);
		g.setColor(227, 227, 227);
		g.drawLine(topLeftX + 1, topLeftY + scaledTitleHeight - 2, topLeftX + scaledTitleWidth - 2,
				topLeftY + scaledTitleHeight - 2);
		if (phase == 0) {
			if (stage == 0) {
				BrainTrainerCanvas.titleFont.drawCentered(g, headerText,
						baseY + (scaledTitleHeight - BrainTrainerCanvas.titleFont.glyphHeight) / 2);
			} else {
				int textWidth = ABT1.imageWidth(82);
				int fontHeight = BrainTrainerCanvas.titleFont.glyphHeight;
				// If the message wraps, only its first two lines are drawn, centred just above and
				// below the middle of the box.
				String[] lines = ABT1.wrapText(messageText, textWidth, BrainTrainerCanvas.titleFont);
				if (lines.length >= 2) {
					BrainTrainerCanvas.titleFont.drawCentered(g, lines[0],
							baseY + scaledTitleHeight / 2 - fontHeight);
					BrainTrainerCanvas.titleFont.drawCentered(g, lines[1], baseY + scaledTitleHeight / 2);
				} else {
					BrainTrainerCanvas.titleFont.drawCentered(g, messageText,
							baseY + (scaledTitleHeight - fontHeight) / 2);
				}
			}
		}
		// The tiles of one group share one point, so they are drawn stacked, with later tiles over
		// earlier ones.
		for (int targetIndex = 0; targetIndex < numCards; targetIndex++) {
			if (stage == 0) {
				int displayIndex = 0;
				// Tile 0 goes to B and tile 2 goes to A. Tile 1 goes to B when swapOrder is
				// nonzero and otherwise falls through to A.
				switch (targetIndex) {
				case 0:
					displayIndex = 1;
					break;
				case 1:
					if (swapOrder != 0) {
						displayIndex = 1;
						break;
					}
				case 2:
					displayIndex = 0;
				}
				drawCell(g, panelX, panelY, rowTiles[targetIndex], displayIndex);
			} else {
				drawCell(g, panelX, panelY, tiles[targetIndex], targetIndex / 3);
			}
		}
		// The switch happens after drawing, so the groups first appear on the next paint.
		if (phaseTime > 5000) {
			stage = 1;
		}
	}

	@Override
	public final void tickExtra() {
		if (phase == 0) {
			if (stage == 0) {
				// Early in stage 0, a call jumps phaseTime to 800 so the header starts sliding in.
				// Later, a call switches to the groups and trims phaseLimit by the unused part of
				// the 5000 ms display; at 2000 ms phaseLimit becomes 12000.
				if (phaseTime < 800) {
					phaseTime = 800;
				} else {
					stage = 1;
					phaseLimit = 15000 - (5000 - phaseTime);
				}
			} else {
				nextPhase();
			}
		}
	}

	public final int getMistakeCost() {
		return 7;
	}

	public final int getTimeCost() {
		return 5;
	}

	public final int getTimeAllowance() {
		return 4000;
	}

}
