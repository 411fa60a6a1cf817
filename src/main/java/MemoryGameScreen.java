/*
 * Runs one tap-the-target-cards question as a screen with three phases. Phase 0 is an intro that
 * slides down from above, phase 1 is a 3x3 grid of cards the player taps, and phase 2 is a result
 * view that marks the target cards and slides away. After phase 2 the next page goes back to phase
 * 1, or phase 3 ends the screen when no pages are left. update(dt) and paint(g) both switch on
 * phase, and nextPhase is the only method that moves phase forward, resetting the timers and
 * scroll speed. Per-page data lives in seven parallel arrays sized by setPageCount. loadPage must
 * run before phase 1 is painted or tapped.
 */
import javax.microedition.lcdui.Graphics;

public class MemoryGameScreen {
    public String title;
    /**
     * 0 is the intro, 1 the card grid, 2 the result view; any value above 2 means all pages are
     * done (see isDone).
     */
    public int phase;
    /**
     * Time added up from update's dt within the current phase; nextPhase sets it back to zero.
     */
    public int phaseTime;
    /**
     * How long phase 0 waits after its slide stops before advancing; at 0 the slide is skipped and
     * the first update advances.
     */
    public int phaseLimit;
    /**
     * Phase-1 time-out; at 0 or below the grid never times out and only a flip can end the phase.
     */
    public int timeLimit;
    /**
     * Wait in phase 2 before the slide-out starts; also the phaseTime given after a time-out, so
     * that wait is skipped.
     */
    public int resetTime;
    // 0 when the time-out ended phase 1; loadPage sets -1 for a fresh question.
    public int timeLeft;
    public int progress;
    /**
     * -1 until the first paint computes the grid origin; onPointer hit-tests against these same
     * values.
     */
    public int gridLeft;
    public int gridTop;
    // Vertical scroll position in 24.8 fixed point
    public int scrollOffset;
    /**
     * Added to scrollOffset as speed*dt/1024, so 256000 moves 1000 pixels per 1024 of dt. speed*dt
     * must fit in an int, which at 256000 holds for dt up to 8388.
     */
    public int scrollSpeed;
    /**
     * Set once the phase-0 slide reaches rest; from then on phase 0 counts phaseTime toward
     * phaseLimit.
     */
    public boolean stopped;
    /**
     * Lets a tap in phase 0 skip the rest of the phaseLimit wait once the slide has stopped.
     */
    public boolean autoAdvance;
    public boolean showHint;
    /**
     * Title font; null falls back to the canvas title font.
     */
    public GlyphFont font;
    /**
     * Upper bound that setPageCount applies to any requested page count; the constructor sets it
     * to 1.
     */
    public int maxPageCount;
    public int pageCount;
    public int currentPage;
    /**
     * One flag per pair entry of the current page, set when the card it names is flipped;
     * initPairs and resetFlips size it for each page.
     */
    public boolean[] pairMatched;
    /**
     * One flag per card of the current page; a card that is already flipped can't be flipped
     * again.
     */
    public boolean[] cardFlipped;
    /**
     * Pair entries matched so far on the current page; when it equals the page's pairCount, phase
     * 1 ends as a full match.
     */
    public int matchedCount;
    /**
     * True only when the page ended with every pair matched; nextPhase then counts the page in
     * perfectCount.
     */
    public boolean allMatched;
    /**
     * Face strips drawn on flipped cards: index 0 for pair targets, index 1 for every other card.
     */
    public int[] spriteIds = {0, 0};
    /**
     * Toggles between 0 and 1; it picks the blinking marker image and the face frame.
     */
    public int blinkPhase;
    public int blinkTimer;
    /**
     * Pages completed with allMatched true; initPairs sets it back to zero.
     */
    public int perfectCount;
    public int[] pageLevels;
    public String[] titles;
    public String[] subtitles;
    /**
     * Per-page card lists, stored row by row three to a row, so index = row*3 + col and indexes
     * 0..8 fill the grid.
     */
    public Card[][] cards;
    public int[] cardCounts;
    /**
     * For each page, the card indexes that count as targets; a flip that hits none of them ends
     * phase 1 as a miss.
     */
    public int[][] pairIndexes;
    public int[] pairCounts;

    /**
     * Starts in phase 0 with the intro one full screen height above its resting place. Loads the
     * same image ids that releaseResources frees, so it pairs with dispose. The per-page arrays
     * stay null until setPageCount runs.
     */
    public MemoryGameScreen() {
        this.title = null;
        this.phase = 0;
        this.phaseTime = 0;
        this.progress = 0;
        this.font = null;
        this.maxPageCount = 1;
        this.pageCount = 1;
        this.currentPage = 0;
        this.pairMatched = null;
        this.cardFlipped = null;
        this.gridTop = -1;
        this.gridLeft = -1;
        this.blinkPhase = 0;
        this.blinkTimer = 0;
        this.stopped = false;
        this.autoAdvance = true;
        this.showHint = false;
        this.scrollOffset = (-BrainTrainerCanvas.screenHeight) << 8;
        this.scrollSpeed = 256000;
        ABT1.loadImage(65);
        ABT1.loadImage(66);
        ABT1.loadImage(19);
        ABT1.loadImage(22);
        ABT1.loadImage(82);
        ABT1.loadImage(81);
        ABT1.loadImage(71);
        ABT1.loadImage(67);
        ABT1.loadImage(76);
        ABT1.loadImage(75);
        ABT1.loadImage(63);
        ABT1.loadImage(64);
        ABT1.loadImage(72);
        this.spriteIds[0] = 19;
        this.spriteIds[1] = 22;
        BrainTrainerCanvas.livesActive = true;
    }

    public void dispose() {
        releaseResources();
    }

    /**
     * The page loop runs only when all seven per-page arrays exist; the pair and flip flags and
     * the images are released either way. Afterwards the page arrays are null, so painting phase 1
     * or 2, or calling resetState, needs setPageCount (through loadPage) first.
     */
    public final void releaseResources() {
        if (!(this.pageLevels == null || this.titles == null || this.subtitles == null || this.cards == null || this.cardCounts == null || this.pairIndexes == null || this.pairCounts == null)) {
            int p = 0;
            while (p < this.pageCount) {
                releasePage(p);
                if (this.cards[p] != null) {
                    int i = 0;
                    while (i < this.cardCounts[p]) {
                        if (this.cards[p][i] != null) {
                            this.cards[p][i] = null;
                        }
                        i++;
                    }
                    this.cards[p] = null;
                    this.cardCounts[p] = 0;
                }
                if (this.pairIndexes[p] != null) {
                    this.pairIndexes[p] = null;
                }
                p++;
            }
            this.pageLevels = null;
            this.titles = null;
            this.subtitles = null;
            this.cards = null;
            this.cardCounts = null;
            this.pairIndexes = null;
            this.pairCounts = null;
        }
        if (this.pairMatched != null) {
            this.pairMatched = null;
        }
        if (this.cardFlipped != null) {
            this.cardFlipped = null;
        }
        ABT1.releaseImage(65);
        ABT1.releaseImage(66);
        ABT1.releaseImage(19);
        ABT1.releaseImage(22);
        ABT1.releaseImage(82);
        ABT1.releaseImage(81);
        ABT1.releaseImage(71);
        ABT1.releaseImage(67);
        ABT1.releaseImage(76);
        ABT1.releaseImage(75);
        ABT1.releaseImage(63);
        ABT1.releaseImage(64);
        ABT1.releaseImage(72);
        BrainTrainerCanvas.livesActive = false;
    }

    public final void releasePage(int page) {
        // Pages at or beyond pageCount and missing arrays are ignored; only the text slots are
        // cleared and the cards stay.
        if (page < this.pageCount && this.titles != null && this.subtitles != null) {
            if (this.titles[page] != null) {
                this.titles[page] = null;
            }
            if (this.subtitles[page] != null) {
                this.subtitles[page] = null;
            }
        }
    }

    /**
     * Needs the page arrays to be allocated; it indexes pageLevels and cards without null checks.
     * Titles and subtitles are kept, and pageCount drops back to 1.
     */
    public final void resetState() {
        // Goes back to the constructor's starting phase and scroll; pairCounts, cardFlipped and
        // pairMatched keep their values.
        this.phase = 0;
        this.phaseTime = 0;
        this.blinkPhase = 0;
        this.blinkTimer = 0;
        this.stopped = false;
        this.scrollOffset = (-BrainTrainerCanvas.screenHeight) << 8;
        this.scrollSpeed = 256000;
        int p = 0;
        while (p < this.pageCount) {
            this.pageLevels[p] = 0;
            if (this.cards[p] != null) {
                int i = 0;
                while (i < this.cardCounts[p]) {
                    if (this.cards[p][i] != null) {
                        this.cards[p][i] = null;
                    }
                    i++;
                }
                this.cards[p] = null;
                this.cardCounts[p] = 0;
            }
            if (this.pairIndexes[p] != null) {
                this.pairIndexes[p] = null;
            }
            p++;
        }
        this.pageCount = 1;
        this.currentPage = 0;
    }

    /**
     * Order matters here. setPageCount first allocates fresh, empty page arrays, then the
     * onPageSetup hook runs, and only after that does resetFaces size cardFlipped from
     * cardCounts[currentPage]. currentPage isn't reset, so it must already be below the new
     * pageCount. A timeLeft of -1 marks the question as not timed out.
     */
    public final void loadPage(int page, int count) {
        setPageCount(count);
        onPageSetup(page);
        resetFaces();
        this.timeLeft = -1;
    }

    public int getTimeAllowance() {
        return 0;
    }

    /**
     * Called on every tap in phase 0, before the auto-advance check; empty by default.
     */
    public void tickExtra() {
    }

    /**
     * Clamps to 0..100: -5 becomes 0 and 140 becomes 100.
     */
    public final void setProgress(int value) {
        this.progress = value;
        if (this.progress < 0) {
            this.progress = 0;
        } else if (this.progress > 100) {
            this.progress = 100;
        }
    }

    /**
     * The card cell size comes from image 65, the face-down card; onPointer divides tap offsets by
     * these values.
     */
    public static int cardWidth() {
        return ABT1.imageWidth(65);
    }

    public static int cardHeight() {
        return ABT1.imageHeight(65);
    }

    /**
     * Fills the screen white, draws the current phase's content, then the help panel, image 82 and
     * the question counter on top, so those layers are never covered. Phase 3 has no case, so
     * after the last page only the overlays are drawn and the out-of-range currentPage is never
     * used as an index.
     */
    public final void paint(Graphics g) {
        if (this.gridLeft < 0) {
            // Center the 3x3 card grid inside the 125x67 frame drawn at (1, 45)
            this.gridLeft = 1 + ((125 - ABT1.imageWidth(65) * 3) >> 1);
            this.gridTop = 45 + ((67 - ABT1.imageHeight(65) * 3) >> 1);
        }
        ABT1.setRgb(g, 255, 255, 255);
        BrainTrainerCanvas.fillArea(g, 0, 0, BrainTrainerCanvas.screenWidth, BrainTrainerCanvas.screenHeight);
        switch (this.phase) {
            case 0:
                // fallY is the intro's vertical position, so the intro slides down from one screen
                // above.
                paintExtra(g, 0, this.scrollOffset >> 8);
                break;
            case 1:
                // Cards are drawn one canvas width to the right of the scroll position. Scrolling
                // down to -screenWidth slides them in until they reach x = 0.
                paintCards(g, (this.scrollOffset >> 8) + BrainTrainerCanvas.screenWidth, 0);
                break;
            case 2:
                // On every phase-2 frame, a PatternTask's stage is set back to 0.
                if (this instanceof PatternTask) {
                    ((PatternTask) this).stage = 0;
                }
                // The result view slides sideways as updateBlink lowers scrollOffset.
                paintFaces(g, this.scrollOffset >> 8, 0);
                break;
        }
        // The panel position is in 24.8 fixed point. The help panel is drawn only while the panel
        // top is above the canvas bottom.
        if (BrainTrainerCanvas.coachY >> 8 < BrainTrainerCanvas.screenHeight) {
            BrainTrainerCanvas.drawHelpBackground(g, BrainTrainerCanvas.coachX >> 8);
        }
        ABT1.drawImage(g, 82, (BrainTrainerCanvas.screenWidth >> 1) - (ABT1.imageWidth(82) >> 1), 0);
        // Shows the round position counted from one, so roundQuestion 0 of 5 reads 1/5.
        BrainTrainerCanvas.drawCounter(g, new StringBuffer().append("").append(BrainTrainerCanvas.roundQuestion + 1).append("/").append(BrainTrainerCanvas.roundQuestions).toString());
    }

    public final void paintHint(Graphics g) {
        // Blinks with phase 0's blinkPhase toggle, which flips every 500 of dt; the image is
        // centred horizontally just above the bottom.
        if (this.phase == 0 && this.blinkPhase == 0 && this.showHint) {
            ABT1.drawImage(g, 72, BrainTrainerCanvas.centerX - (ABT1.imageWidth(72) >> 1), ((BrainTrainerCanvas.screenHeight - (ABT1.imageHeight(81) >> 1)) - (ABT1.imageHeight(72) >> 1)) - 1);
        }
    }

    public void paintExtra(Graphics g, int offsetX, int fallY) {
    }

    /**
     * Draws the numbers that the memory and sequence games show, centred above the middle of the
     * screen.
     */
    public static void drawShownText(Graphics g, String text, int offsetX, int offsetY) {
        int x = offsetX + BrainTrainerCanvas.centerX - (ABT1.textWidth(Fonts.smallFont, text) >> 1);
        // The text's top sits one font height above the vertical middle of the screen.
        int y = offsetY + (BrainTrainerCanvas.screenHeight >> 1) - ABT1.fontHeight(Fonts.smallFont);
        g.setFont(Fonts.smallFont);
        ABT1.drawColoredText(g, text, x, y, 48, 110, 154, 0);
        g.setFont(BrainTrainerCanvas.DEFAULT_FONT);
    }

    /**
     * Returns the index of v among the first n entries of a, or -1.
     */
    public static int indexOf(int[] a, int n, int v) {
        // Scans one entry at a time; n must not exceed a.length, and n of 0 or less returns -1.
        for (int i = 0; i < n; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a box-shaped frame with shaded base, side and lid strips around a lighter inner panel.
     * Every offset is a fraction of w and h, so the frame scales with its size. For the 125x67
     * frame that paintCards uses, w/20 = 6, h/25 = 2, w/85 = 1 and h/10 = 6. The inner panel is
     * (w<<2)/5 = 100 by 67*17/20 = 56 and starts at left + 125/9 = left + 13.
     */
    public static void drawFrame(Graphics g, int left, int top, int w, int h) {
        int baseX = left + w / 20;
        int baseY = top + h - h / 25;
        int baseShadowX = baseX;
        int baseShadowY = baseY - h / 75;
        int cornerX = baseShadowX - w / 20 / 3;
        int cornerY = top + h - h / 25;
        int sideX = left + w - w / 85;
        int sideY = top + h / 10;
        int sideShadowX = left + w - (w << 1) / 85;
        int sideShadowY = top + h / 10 - 2;
        int sideInnerX = left + w - w * 3 / 85;
        int sideInnerY = top + h / 10 - h / 30;
        int backX = left + w / 60;
        int backY = top + h / 25;
        int footX = left;
        int footY = top + h - h / 25;
        int lidX = left + w / 17;
        int lidY = top;
        int lidEndX = left + w - 3 * w / 85;
        int lidEndY = top;
        g.setColor(172, 186, 188);
        g.fillRect(baseX, baseY, w - w / 20, h / 25);
        g.fillRect(sideX, sideY, w / 85, h - h / 10);
        g.setColor(134, 144, 146);
        g.fillRect(baseShadowX, baseShadowY, w - w / 20 - w / 85, h / 75);
        g.fillRect(sideShadowX, sideShadowY, w / 85, h - h / 10 + 2);
        g.fillRect(backX, backY, 2, h - (h << 1) / 25);
        g.fillRect(lidX, lidY, w - (w << 1) / 17, 2);
        g.drawLine(backX + 1, backY, lidX, lidY);
        g.drawLine(backX, backY + 1, lidX, lidY);
        g.drawLine(footX, footY, cornerX, cornerY);
        g.drawLine(footX + 1, footY, cornerX + 1, cornerY);
        g.drawLine(sideShadowX, sideShadowY, lidEndX, lidEndY);
        g.drawLine(sideShadowX - 1, sideShadowY, lidEndX - 1, lidEndY);
        g.setColor(154, 153, 154);
        g.fillRect(cornerX, cornerY, w - w / 20, (h << 1) / 75);
        g.fillRect(sideInnerX, sideInnerY, w / 85, h - h / 10 + 2);
        int x0 = left + w / 9;
        int y0 = top + h / 10;
        int stripX = x0 + 4;
        int stripY = y0 - 4;
        int panelW = (w << 2) / 5;
        int panelH = h * 17 / 20;
        // Inner panel: a 4-pixel strip and two triangles bevel its top corners.
        g.setColor(216, 218, 216);
        g.fillRect(x0, y0, panelW, panelH - 4);
        g.fillRect(stripX, stripY, panelW - 8, 4);
        g.fillTriangle(x0, y0, stripX, stripY, stripX, y0);
        g.fillTriangle(x0 + panelW, y0, x0 + panelW - 4, stripY, x0 + panelW - 4, stripY - 4);
        // Light outline drawn 2 pixels inside the panel.
        g.setColor(252, 254, 252);
        g.drawLine(x0 + 2, y0 + 2, x0 + 2, y0 + panelH - 6);
        g.drawLine(x0 - 2 + panelW, y0 + 2, x0 - 2 + panelW, y0 + panelH - 6);
        g.drawLine(stripX + 2, stripY + 2, stripX + panelW - 12, stripY + 2);
        g.drawLine(x0 + 2, y0 + 2, stripX + 2, stripY + 2);
        g.drawLine(stripX + panelW - 12, stripY + 2, x0 - 2 + panelW, y0 + 2);
        // Outer outline drawn 6 pixels outside the panel's sides and 3 above it.
        g.setColor(216, 218, 216);
        g.drawLine(x0 - 6, y0 - 3, x0 - 6, y0 + panelH - 6 + 3);
        g.drawLine(x0 + 6 + panelW, y0 - 3, x0 + 6 + panelW, y0 + panelH - 6 + 3);
        g.drawLine(stripX - 6, stripY - 3, stripX + panelW, stripY - 3);
        g.drawLine(x0 - 6, y0 - 3, stripX - 6, stripY - 3);
        g.drawLine(stripX + panelW, stripY - 3, x0 + 6 + panelW, y0 - 3);
    }

    /**
     * Draws the title, the frame and the grid at an offset, using image 66 for flipped cards and
     * 65 for the rest, then centres each non-null Card on its cell. cardFlipped must be at least
     * cardCounts[currentPage] long, which resetFaces ensures.
     */
    public final void paintCards(Graphics g, int offsetX, int fallY) {
        paintTitle(g, offsetX, fallY);
        drawFrame(g, offsetX + 1, fallY + 45, 125, 67);
        for (int i = 0; i < this.cardCounts[this.currentPage]; i++) {
            int col = i % 3;
            int row = i / 3;
            if (this.cardFlipped[i]) {
                ABT1.drawImage(g, 66, (this.gridLeft + offsetX) + (ABT1.imageWidth(66) * col), (this.gridTop + fallY) + (ABT1.imageHeight(66) * row));
            } else {
                ABT1.drawImage(g, 65, (this.gridLeft + offsetX) + (ABT1.imageWidth(65) * col), (this.gridTop + fallY) + (ABT1.imageHeight(65) * row));
            }
            if (this.cards[this.currentPage][i] != null) {
                this.cards[this.currentPage][i].draw(g, ((this.gridLeft + offsetX) + (ABT1.imageWidth(65) * col)) + (ABT1.imageWidth(65) >> 1), ((this.gridTop + fallY) + (ABT1.imageHeight(65) * row)) + (ABT1.imageHeight(65) >> 1));
            }
        }
        // This local hides the timeLeft field: it is the phase-1 time remaining, and the ring
        // appears only for the last 3000 of it.
        int timeLeft = this.timeLimit - this.phaseTime;
        if (timeLeft >= 0 && timeLeft <= 3000 && this.phase == 1) {
            // Segments = ((timeLeft*100)/3000)*9/100. 3000 gives 9 (drawn as 8), 1500 gives 4 and
            // 300 gives 0, so the ring empties as time runs out. It is centred on (offsetX+64,
            // fallY+41), with a side of 2 plus 3 widths of image 77.
            drawSegmentRing(g, 77, (offsetX + 64) - ((2 + (ABT1.imageWidth(77) * 3)) >> 1), (fallY + 41) - ((2 + (ABT1.imageWidth(77) * 3)) >> 1), ((timeLeft * 100) / 3000) * 9 / 100, ABT1.imageWidth(77));
        }
    }

    // Draws up to eight segments clockwise around a 3x3 square
    public static void drawSegmentRing(Graphics g, int segSpriteId, int left, int top, int totalSegs, int step) {
        // Eight cells spaced step+1 apart start at the top-left, run down the left column, along
        // the bottom and up the right column, and end at the top middle; the centre cell is never
        // drawn. A totalSegs above 8 draws all eight, and 0 or less draws none.
        int pathTop = top + 3;
        int spacing = step + 1;
        int[][] path = new int[][]{new int[]{left, pathTop}, new int[]{left, pathTop + spacing}, new int[]{left, pathTop + 2 * spacing}, new int[]{left + spacing, pathTop + 2 * spacing}, new int[]{left + 2 * spacing, pathTop + 2 * spacing}, new int[]{left + 2 * spacing, pathTop + spacing}, new int[]{left + 2 * spacing, pathTop}, new int[]{left + spacing, pathTop}};
        for (int i = 0; i < totalSegs; i++) {
            if (i < 8) {
                ABT1.drawImage(g, segSpriteId, path[i][0], path[i][1]);
            }
        }
    }

    /**
     * Centres text on (screenX+63, screenY+27). A title on its own is drawn with the glyph font,
     * or with the small coloured font when this is a ReactionTask. With a subtitle, a white band
     * below image 82 is cleared first. Page 0 then wraps "title subtitle" to image 82's width,
     * while other pages put the title one line above the centre and the subtitle at the centre. A
     * null title draws nothing.
     */
    public void paintTitle(Graphics g, int screenX, int screenY) {
        GlyphFont f;
        int baseY;
        if (this.font == null) {
            f = BrainTrainerCanvas.titleFont;
        } else {
            f = this.font;
        }
        int cx = screenX + 63;
        int cy = screenY + 27;
        if (this.titles[this.currentPage] != null) {
            if (this.subtitles[this.currentPage] == null) {
                if (this instanceof ReactionTask) {
                    g.setFont(Fonts.smallFont);
                    ABT1.drawColoredText(g, this.titles[this.currentPage], cx - (ABT1.textWidth(Fonts.smallFont, this.titles[this.currentPage]) >> 1), cy - (ABT1.fontHeight(Fonts.smallFont) >> 1), 48, 110, 154, 0);
                    g.setFont(BrainTrainerCanvas.DEFAULT_FONT);
                    return;
                }
                f.drawText(g, this.titles[this.currentPage], cx - (f.measure(this.titles[this.currentPage]) >> 1), cy - (f.glyphHeight >> 1), -1);
                return;
            }
            // The band height scales with the canvas: a 220-pixel height gives 37 + 10 = 47. The
            // band ignores screenX and screenY, so it stays in place while the title slides.
            int sh = 37 * BrainTrainerCanvas.screenHeight / 220 + 10;
            int imgY = ABT1.imageHeight(82);
            ABT1.setRgb(g, 255, 255, 255);
            g.fillRect(0, imgY + 1, BrainTrainerCanvas.screenWidth, sh);
            ABT1.setRgb(g, 0, 0, 0);
            int wrapWidth = ABT1.imageWidth(82);
            int lineHeight = f.glyphHeight;
            String[] lines = ABT1.wrapText(new StringBuffer().append(this.titles[this.currentPage]).append(" ").append(this.subtitles[this.currentPage]).toString(), wrapWidth, f);
            if (this.currentPage == 0) {
                int i = 0;
                while (i < lines.length) {
                    // The first wrapped line starts one line above cy - 5, and each later line is
                    // one lineHeight lower.
                    baseY = cy - 5;
                    f.drawCentered(g, lines[i], baseY + (i - 1) * lineHeight);
                    i++;
                }
                return;
            }
            f.drawText(g, this.titles[this.currentPage], cx - (f.measure(this.titles[this.currentPage]) >> 1), cy - lineHeight, -1);
            f.drawText(g, this.subtitles[this.currentPage], cx - (f.measure(this.subtitles[this.currentPage]) >> 1), cy, -1);
        }
    }

    /**
     * Draws the grid, then marks each card: faceIdx is 0 if the card's index is in the page's pair
     * list, otherwise 1. Face-down targets show a marker that alternates between images 63 and 64.
     * Every flipped card shows one half of its spriteIds strip, centred horizontally and
     * straddling the cell's top edge. The vertical positions don't add screenY.
     */
    public final void paintFaces(Graphics g, int screenX, int screenY) {
        paintCards(g, screenX, screenY);
        for (int i = 0; i < this.cardCounts[this.currentPage]; i++) {
            int col = i % 3;
            int row = i / 3;
            int faceIdx = 1;
            int j = 0;
            while (j < this.pairCounts[this.currentPage]) {
                if (this.pairIndexes[this.currentPage][j] == i) {
                    faceIdx = 0;
                    break;
                }
                j++;
            }
            if (faceIdx == 0 && !this.cardFlipped[i]) {
                ABT1.drawImage(g, this.blinkPhase == 0 ? 63 : 64, (((this.gridLeft + screenX) + (ABT1.imageWidth(65) * col)) + (ABT1.imageWidth(65) >> 1)) - (ABT1.imageWidth(63) >> 1), ((this.gridTop + (ABT1.imageHeight(66) * row)) + (ABT1.imageHeight(65) >> 1)) - (ABT1.imageHeight(63) >> 1));
            }
            if (this.cardFlipped[i]) {
                // paint passes screenY as 0, so the source column is blinkPhase times half the
                // strip width, giving the left or right frame.
                ABT1.drawRegion(g, this.spriteIds[faceIdx], (((this.gridLeft + screenX) + (ABT1.imageWidth(65) * col)) + (ABT1.imageWidth(65) >> 1)) - (ABT1.imageWidth(this.spriteIds[faceIdx]) >> 2), (this.gridTop + (ABT1.imageHeight(66) * row)) - (ABT1.imageHeight(this.spriteIds[faceIdx]) >> 1), screenY + (this.blinkPhase * (ABT1.imageWidth(this.spriteIds[faceIdx]) >> 1)), 0, ABT1.imageWidth(this.spriteIds[faceIdx]) >> 1, ABT1.imageHeight(this.spriteIds[faceIdx]), 0);
            }
        }
    }

    /**
     * Clamps the count to maxPageCount (3 with a max of 1 gives 1), drops any existing page data
     * and allocates seven new arrays of that length. Every page starts with no cards, no pairs and
     * level 0. A negative count makes the allocation throw NegativeArraySizeException.
     */
    public final void setPageCount(int count) {
        this.pageCount = count;
        if (this.pageCount > this.maxPageCount) {
            this.pageCount = this.maxPageCount;
        }
        if (!(this.pageLevels == null || this.titles == null || this.subtitles == null || this.cards == null || this.cardCounts == null || this.pairIndexes == null || this.pairCounts == null)) {
            int p = 0;
            while (p < this.pageCount) {
                releasePage(p);
                if (this.cards[p] != null) {
                    int j = 0;
                    while (j < this.cardCounts[p]) {
                        if (this.cards[p][j] != null) {
                            this.cards[p][j] = null;
                        }
                        j++;
                    }
                    this.cards[p] = null;
                    this.cardCounts[p] = 0;
                }
                p++;
            }
            this.pageLevels = null;
            this.titles = null;
            this.subtitles = null;
            this.cards = null;
            this.cardCounts = null;
            this.pairIndexes = null;
            this.pairCounts = null;
        }
        this.pageLevels = new int[this.pageCount];
        this.titles = new String[this.pageCount];
        this.subtitles = new String[this.pageCount];
        this.cards = new Card[this.pageCount][];
        this.cardCounts = new int[this.pageCount];
        this.pairIndexes = new int[this.pageCount][];
        this.pairCounts = new int[this.pageCount];
        int pg = 0;
        while (pg < this.pageCount) {
            this.pageLevels[pg] = 0;
            this.titles[pg] = null;
            this.subtitles[pg] = null;
            this.cards[pg] = null;
            this.cardCounts[pg] = 0;
            this.pairIndexes[pg] = null;
            this.pairCounts[pg] = 0;
            pg++;
        }
    }

    /**
     * Called by loadPage after the page arrays are allocated and before cardFlipped is sized;
     * empty by default.
     */
    public void onPageSetup(int pageIndex) {
    }

    /**
     * Phases above 2 ignore updates.
     */
    public final void update(int dt) {
        switch (this.phase) {
            case 0:
                advanceScroll(dt);
                return;
            case 1:
                scrollDown(dt);
                return;
            case 2:
                updateBlink(dt);
                return;
            default:
                return;
        }
    }

    /**
     * While the intro isn't stopped, moves it down. At speed 256000 and dt 16 that is 4000 units
     * (about 15.6 pixels) per call, so a 160-pixel drop (-40960) comes to rest after 11 calls.
     * Once offset >> 8 is positive it snaps to 0 and stops, and phaseTime starts counting toward
     * phaseLimit. A phaseLimit of 0 skips the slide entirely.
     */
    public void advanceScroll(int dt) {
        if (this.stopped || this.phaseLimit == 0) {
            this.phaseTime += dt;
            if (this.phaseTime >= this.phaseLimit) {
                nextPhase();
            }
        } else {
            this.scrollOffset += (this.scrollSpeed * dt) / 1024;
            if ((this.scrollOffset >> 8) > 0) {
                this.stopped = true;
                this.scrollOffset = 0;
            }
        }
        this.blinkTimer += dt;
        if (this.blinkTimer >= 500) {
            this.blinkTimer = 0;
            this.blinkPhase = (this.blinkPhase + 1) % 2;
        }
    }

    /**
     * Slides the grid in from the right. When a positive timeLimit runs out, phase 1 ends as a
     * time-out and timeLeft becomes 0.
     */
    public final void scrollDown(int dt) {
        this.phaseTime += dt;
        this.scrollOffset -= (this.scrollSpeed * dt) / 1024;
        // Clamps at -screenWidth so the cards stop exactly at x = 0.
        if (this.scrollOffset >> 8 < (-BrainTrainerCanvas.screenWidth)) {
            this.scrollOffset = (-BrainTrainerCanvas.screenWidth) << 8;
        }
        if (this.phaseTime >= this.timeLimit && this.timeLimit > 0) {
            nextPhase();
            // Replaces the zero that nextPhase just set, so updateBlink's resetTime wait is
            // already over.
            this.phaseTime = this.resetTime;
            this.timeLeft = 0;
        }
    }

    /**
     * Blinks fast (every 80 of dt) and waits until phaseTime reaches resetTime. Then it moves the
     * view left at the 384000 speed set on entering phase 2, and once the view has moved a full
     * screenHeight it resets the offset and calls nextPhase to end the page.
     */
    public final void updateBlink(int dt) {
        this.blinkTimer += dt;
        if (this.blinkTimer >= 80) {
            this.blinkTimer = 0;
            this.blinkPhase = (this.blinkPhase + 1) % 2;
        }
        this.phaseTime += dt;
        if (this.phaseTime >= this.resetTime) {
            this.scrollOffset -= (this.scrollSpeed * dt) / 1024;
            if (this.scrollOffset >> 8 <= (-BrainTrainerCanvas.screenHeight)) {
                this.scrollOffset = 0;
                nextPhase();
            }
        }
    }

    /**
     * In phase 0, a tap runs tickExtra and skips the remaining wait once the slide has stopped and
     * autoAdvance is on. In phase 2, a tap sets phaseTime to resetTime so the slide-out starts.
     * Otherwise taps are ignored until the grid has fully slid in, then mapped to a card. With
     * 40x20 cards at (3,48), a tap at (50,70) gives column 47/40 = 1 and row 22/20 = 1, so card 4.
     */
    public final void onPointer(int x, int y) {
        if (this.phase == 0) {
            tickExtra();
            if (this.stopped && this.autoAdvance) {
                nextPhase();
                return;
            }
            return;
        }
        if (this.phase == 2) {
            this.phaseTime = this.resetTime;
            return;
        }
        int left = this.gridLeft;
        int top = this.gridTop;
        int cw = cardWidth();
        int ch = cardHeight();
        if (this.scrollOffset >> 8 > (-BrainTrainerCanvas.screenWidth)) {
            return;
        }
        if (x >= left && x < left + (cw * 3) && y >= top && y < top + (ch * 3)) {
            flipCard(((x - left) / cw) + (((y - top) / ch) * 3));
        }
    }

    /**
     * Gives the page pairTotal target slots, each pointing at card 0 until the caller writes real
     * indexes, plus a fresh pairMatched of the same length. It also zeroes matchedCount,
     * allMatched and perfectCount, so the perfect tally restarts whenever this runs.
     */
    public final void initPairs(int pageIndex, int pairTotal) {
        if (this.pairIndexes[pageIndex] != null) {
            this.pairIndexes[pageIndex] = null;
        }
        if (this.pairMatched != null) {
            this.pairMatched = null;
        }
        this.allMatched = false;
        this.pairCounts[pageIndex] = pairTotal;
        this.perfectCount = 0;
        this.matchedCount = 0;
        this.pairIndexes[pageIndex] = new int[this.pairCounts[pageIndex]];
        this.pairMatched = new boolean[this.pairCounts[pageIndex]];
        int g = 0;
        while (g < this.pairCounts[pageIndex]) {
            this.pairIndexes[pageIndex][g] = 0;
            this.pairMatched[g] = false;
            g++;
        }
    }

    /**
     * Prepares pairMatched for the page nextPhase just moved to; unlike initPairs it keeps
     * perfectCount and the page's pair list.
     */
    public final void resetFlips() {
        if (this.pairMatched != null) {
            this.pairMatched = null;
        }
        this.allMatched = false;
        this.matchedCount = 0;
        this.pairMatched = new boolean[this.pairCounts[this.currentPage]];
        int g = 0;
        while (g < this.pairCounts[this.currentPage]) {
            this.pairMatched[g] = false;
            g++;
        }
    }

    /**
     * Sizes cardFlipped to the current page's card count with every card face down; paintCards,
     * paintFaces and flipCard index it by card.
     */
    public final void resetFaces() {
        if (this.cardFlipped != null) {
            this.cardFlipped = null;
        }
        this.cardFlipped = new boolean[this.cardCounts[this.currentPage]];
        int i = 0;
        while (i < this.cardCounts[this.currentPage]) {
            this.cardFlipped[i] = false;
            i++;
        }
    }

    /**
     * Ignored outside phase 1, for an index out of range, for a card already flipped or for an
     * empty cell. A flip marks every unmatched pair entry that names this card, so a card listed
     * twice counts twice. Hitting the last target ends the phase as a full match, and hitting no
     * target ends it as a miss. With pairs {2,5}, flipping 2 then 5 reaches 2 of 2 and is perfect,
     * while flipping 2 then 7 is a miss.
     */
    public final void flipCard(int index) {
        if (this.phase == 1 && index >= 0 && index < this.cardCounts[this.currentPage] && !this.cardFlipped[index] && this.cards[this.currentPage][index] != null) {
            this.cardFlipped[index] = true;
            boolean flipped = false;
            int j = 0;
            while (j < this.pairCounts[this.currentPage]) {
                if (!this.pairMatched[j] && this.pairIndexes[this.currentPage][j] == index) {
                    this.pairMatched[j] = true;
                    flipped = true;
                    this.matchedCount++;
                }
                j++;
            }
            if (this.matchedCount == this.pairCounts[this.currentPage]) {
                this.allMatched = true;
                nextPhase();
            }
            if (!flipped) {
                this.allMatched = false;
                nextPhase();
            }
        }
    }

    /**
     * Picks the scroll speed for the phase being entered (384000 only for the phase-2 slide-out)
     * and restarts the scroll, time and blink counters. Leaving phase 2 finishes the page:
     * currentPage advances and a full match adds to perfectCount. If pages remain, the screen goes
     * straight back to phase 1 with fresh flags and skips the intro; otherwise phase stays at 3
     * and isDone becomes true.
     */
    public final void nextPhase() {
        switch (this.phase) {
            case 0:
                this.scrollOffset = 0;
                this.scrollSpeed = 256000;
                break;
            case 1:
                this.scrollOffset = 0;
                this.scrollSpeed = 384000;
                break;
            case 2:
                this.scrollOffset = 0;
                this.scrollSpeed = 256000;
                break;
        }
        this.phaseTime = 0;
        this.blinkTimer = 0;
        this.phase++;
        if (this.phase > 2) {
            this.currentPage++;
            if (this.allMatched) {
                this.perfectCount++;
            }
            if (this.currentPage < this.pageCount) {
                this.phase = 1;
                resetFlips();
                resetFaces();
            }
        }
    }

    public String getLabel() {
        return null;
    }

    public final boolean isDone() {
        if (this.phase > 2) {
            return true;
        }
        return false;
    }

    /**
     * For example, 3 pages with 2 perfect gives 1.
     */
    public final int getImperfectPages() {
        return this.pageCount - this.perfectCount;
    }

    /**
     * Cost hooks default to 0.
     */
    public int getMistakeCost() {
        return 0;
    }

    public int getTimeCost() {
        return 0;
    }
}
