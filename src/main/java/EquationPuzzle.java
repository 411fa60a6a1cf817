/*
 * Builds and draws equation puzzle pages, one page per onPageSetup call. onPageSetup stores the
 * page level and calls buildNumbers to fill values, ops, relation and relationPos, rebuilding
 * until the numbers pass its checks. It then gives equal numbers equal colours, fills the
 * inherited page arrays with answer cards, and marks the correct card in pairIndexes. paintExtra
 * reads the same fields to lay the equation out centred on screen, drawing "?" in place of the
 * part being asked for. The fields are shared state, so buildNumbers must run after the level is
 * stored, and paintExtra measures its width on the first call after each setup.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Equation puzzle pages: shows a short equation of coloured numbers and asks for a hidden number,
 * relation, operator, truth value or colour, chosen by the page level.
 */
public class EquationPuzzle extends MemoryGameScreen
{
    /**
     * Rows are indexed by page level 0-4; columns are phase limit, time limit, reset time and the
     * per-page time allowance summed by getTimeAllowance.
     */
    public static final int[][] levelTable = new int[][] {{6000, 9000, 700, 4000}, {3000, 12000, 700, 4000}, {5000, 10000, 700, 4000}, {6000, 9000, 700, 4000}, {5000, 10000, 700, 4000}};
    /**
     * Up to four numbers in display order; with three numbers the fourth slot holds -1 and is
     * never drawn, since drawing and the negative check both stop at valueCount.
     */
    public int[] values;
    /**
     * Operator codes 0 to 3 for +, -, * and /, where slot j is drawn after values[j]; -1 marks a
     * slot with no operator, which paintExtra skips and the level 2 slot search rejects.
     */
    public int[] ops;
    /**
     * Per-number palette index 0 to 3 passed to drawLabel; onPageSetup makes equal numbers share
     * an index.
     */
    public int[] colorIdx;
    /**
     * Card values for the four palette indexes, used on colour pages, where
     * colorCodes[colorIdx[i]] is the correct card for number i.
     */
    public int[] colorCodes;
    public int valueCount;
    /**
     * 0, 1 or 2 for =, > and <, as drawn by paintExtra and as carried by relation cards 0 to 2.
     */
    public int relation;
    /**
     * Index of the number after which the relation sign is drawn: 0 or 1 with three numbers,
     * always 1 with four.
     */
    public int relationPos;
    /**
     * Upper bound for random operands, rising from 10 at progress 0 to 20 at progress 100.
     */
    public int maxValue;
    /**
     * Spread of the shift that makes a strict inequality hold; the shift is slack/2 + random %
     * slack, which is 1 to 3 when slack is 3.
     */
    public int slack;
    /**
     * The part the page asks for: a number index on levels 0 and 4, the relation position on level
     * 1, an operator slot on level 2, and 0 or 1 for an unaltered or altered statement on level 3.
     */
    public int hiddenIdx;
    /**
     * Pixel width of the drawn equation; -1 makes the next paintExtra call measure instead of
     * drawing.
     */
    public int totalWidth;

    public EquationPuzzle()
    {
        super.title = ABT1.lookupText(Fonts.TITLE);
        this.values = new int[4];
        this.ops = new int[3];
        this.colorIdx = new int[4];
        this.colorCodes = new int[4];
        super.showHint = true;
        this.valueCount = 0;
        this.relation = 0;
        this.relationPos = 0;
        this.slack = 0;
        this.hiddenIdx = 0;
        super.maxPageCount = 2;
        this.colorCodes[0] = 4;
        this.colorCodes[1] = 8;
        this.colorCodes[2] = 3;
        this.colorCodes[3] = 6;
    }

    public void dispose()
    {
        super.dispose();
        releaseArrays();
    }

    public void releaseArrays()
    {
        this.values = null;
        this.ops = null;
        this.colorIdx = null;
        this.colorCodes = null;
    }

    public String getLabel()
    {
        return ABT1.lookupText(Fonts.LABEL);
    }

    public void onPageSetup(int preset)
    {
        int pick = 0;
        int done = 0;
        totalWidth = -1;
        // Integer arithmetic gives 15 at progress 50; the second term of slack is always zero, so
        // slack stays 3 for any progress.
        this.maxValue = 10 + 10 * super.progress / 100;
        this.slack = 3 + 0 * (100 - super.progress) / 100;

        // A preset of 0 to 4 forces the level; otherwise a draw divisible by 20 gives level 3 and
        // the rest give a value of nextRandom() % 3, so level 4 only arises from a preset.
        if (preset >= 0 && preset < 5)
        {
            super.pageLevels[super.currentPage] = preset;
        }
        else if (ABT1.nextRandom() % 20 == 0)
        {
            super.pageLevels[super.currentPage] = 3;
        }
        else
        {
            super.pageLevels[super.currentPage] = ABT1.nextRandom() % 3;
        }

        // The level must be stored before this loop because buildNumbers reads it to decide
        // whether to alter a level 3 statement. Each pass rebuilds every number until none of the
        // checks below clears done.
        while (done == 0)
        {
            buildNumbers();
            done = 1;

            // Operator pages reject a 1 in any operand position to the right of an operator, since
            // with a right operand of 1, * and / give the same result; with three numbers
            // values[3] is -1, so that last test never fires for them.
            if (super.pageLevels[super.currentPage] == 2 && (values[1] == 1 || relationPos == 0 && values[2] == 1 || values[3] == 1))
            {
                done = 0;
            }

            // Only the first valueCount numbers are checked, so the -1 filler of a three-number
            // equation does not force a rebuild, while a subtraction such as 3 - 7 = -4 does.
            for (int k = 0; k < valueCount; ++k)
            {
                if (values[k] < 0)
                {
                    done = 0;
                    break;
                }
            }
        }

        // Levels 0 and 2 never show an inequality: such a page becomes level 1, which the preset
        // check below then catches. Levels 3 and 4 keep their level.
        if (relation > 0 && super.pageLevels[super.currentPage] < 3)
        {
            super.pageLevels[super.currentPage] = 1;
        }

        for (int l = 0; l < 4; ++l)
        {
            colorIdx[l] = ABT1.nextRandom() % 4;
        }

        boolean consistent = false;

        // Repeats full passes until no two equal numbers differ in colour; e.g. values 3, 5, 3
        // copy colorIdx[2] into colorIdx[0], and the next pass changes nothing. The -1 filler
        // matches none of the accepted numbers, which are never negative.
        while (consistent == false)
        {
            consistent = true;

            for (int first = 0; first < 4; ++first)
            {
                for (int second = 0; second < 4; ++second)
                {
                    if (first != second && values[first] == values[second] && colorIdx[first] != colorIdx[second])
                    {
                        colorIdx[first] = colorIdx[second];
                        consistent = false;
                    }
                }
            }
        }

        initPairs(super.currentPage, 1);
        // Timing values come from the levelTable row of the level that survived the checks above.
        super.phaseLimit = levelTable[super.pageLevels[super.currentPage]][0];
        super.timeLimit = levelTable[super.pageLevels[super.currentPage]][1];
        super.resetTime = levelTable[super.pageLevels[super.currentPage]][2];
        releasePage(super.currentPage);

        // The inequality check above can move the score from the preset to 1, so setup starts
        // again until the preset survives. This can recurse many times if the preset keeps being
        // overridden.
        if (preset >= 0 && super.pageLevels[super.currentPage] != preset)
        {
            onPageSetup(preset);
            return;
        }
        else
        {
            // Each case sets the title, card count and cards for its level and stores the index of
            // the correct card in pairIndexes[page][0].
            switch (super.pageLevels[super.currentPage])
            {
                case 0:
                    this.hiddenIdx = ABT1.nextRandom() % valueCount;
                    super.titles[super.currentPage] = ABT1.lookupText(Fonts.TITLE_0);
                    // Card count grows with progress: 3 at 0, 6 at 50 and 9 at 100.
                    super.cardCounts[super.currentPage] = 3 + 6 * super.progress / 100;
                    super.cards[super.currentPage] = new Card[super.cardCounts[super.currentPage]];
                    // The correct card goes to a random slot and is created before the decoys, so
                    // every earlier index the decoy loop reads already holds a card.
                    super.pairIndexes[super.currentPage][0] = ABT1.nextRandom() % super.cardCounts[super.currentPage];
                    super.cards[super.currentPage][super.pairIndexes[super.currentPage][0]] = new Card(1);
                    super.cards[super.currentPage][super.pairIndexes[super.currentPage][0]].setValue(values[this.hiddenIdx]);

                    for (int card = 0; card < super.cardCounts[super.currentPage]; ++card)
                    {
                        if (card != super.pairIndexes[super.currentPage][0])
                        {
                            pick = 0;
                            done = 0;
                            int candidate;

                            // Decoys are drawn from 1 to maxValue and must differ from the hidden
                            // number and from every earlier card, so no value repeats on the page;
                            // with at most 8 decoys and maxValue of at least 10 there are always
                            // enough distinct values.
                            while (done == 0)
                            {
                                candidate = ABT1.nextRandom() % this.maxValue + 1;

                                if (candidate != values[this.hiddenIdx])
                                {
                                    pick = candidate;
                                    done = 1;

                                    for (int earlier = 0; earlier < card; ++earlier)
                                    {
                                        if (pick == super.cards[super.currentPage][earlier].value)
                                        {
                                            done = 0;
                                        }
                                    }
                                }
                            }

                            super.cards[super.currentPage][card] = new Card(1);
                            super.cards[super.currentPage][card].setValue(pick);
                        }
                    }

                    return;

                case 1:
                    // The relation sign is hidden; card k carries value k for k = 0 to 2, so the
                    // correct card index equals relation.
                    this.hiddenIdx = this.relationPos;
                    super.titles[super.currentPage] = ABT1.lookupText(Fonts.TITLE_1);
                    super.cardCounts[super.currentPage] = 3;
                    super.cards[super.currentPage] = new Card[super.cardCounts[super.currentPage]];
                    super.pairIndexes[super.currentPage][0] = this.relation;
                    super.cards[super.currentPage][0] = new Card(3);
                    super.cards[super.currentPage][0].setValue(0);
                    super.cards[super.currentPage][1] = new Card(3);
                    super.cards[super.currentPage][1].setValue(1);
                    super.cards[super.currentPage][2] = new Card(3);
                    super.cards[super.currentPage][2].setValue(2);
                    break;

                case 2:
                    done = 0;

                    // Retries random slots from 0 to valueCount - 2 until one holds an operator:
                    // with three numbers only the one operator slot qualifies, with four numbers
                    // slots 0 and 2 do.
                    while (done == 0)
                    {
                        this.hiddenIdx = ABT1.nextRandom() % (valueCount - 1);

                        if (this.ops[this.hiddenIdx] >= 0)
                        {
                            done = 1;
                        }
                    }

                    super.titles[super.currentPage] = ABT1.lookupText(Fonts.TITLE_2);
                    super.cardCounts[super.currentPage] = 4;
                    super.cards[super.currentPage] = new Card[super.cardCounts[super.currentPage]];
                    // Card k carries value k + 3, so the operator code 0 to 3 is also the index of
                    // the correct card.
                    super.pairIndexes[super.currentPage][0] = this.ops[this.hiddenIdx];
                    super.cards[super.currentPage][0] = new Card(3);
                    super.cards[super.currentPage][0].setValue(3);
                    super.cards[super.currentPage][1] = new Card(3);
                    super.cards[super.currentPage][1].setValue(4);
                    super.cards[super.currentPage][2] = new Card(3);
                    super.cards[super.currentPage][2].setValue(5);
                    super.cards[super.currentPage][3] = new Card(3);
                    super.cards[super.currentPage][3].setValue(6);
                    break;

                case 3:
                    super.titles[super.currentPage] = ABT1.lookupText(Fonts.TITLE_3);
                    super.cardCounts[super.currentPage] = 2;
                    super.cards[super.currentPage] = new Card[super.cardCounts[super.currentPage]];
                    // hiddenIdx was chosen by buildNumbers on this level, 0 for a statement left
                    // as built and 1 for an altered one, so it also indexes card 0 or card 1.
                    super.pairIndexes[super.currentPage][0] = this.hiddenIdx;
                    super.cards[super.currentPage][0] = new Card(3);
                    super.cards[super.currentPage][0].setValue(7);
                    super.cards[super.currentPage][1] = new Card(3);
                    super.cards[super.currentPage][1].setValue(8);
                    break;

                case 4:
                    this.hiddenIdx = ABT1.nextRandom() % valueCount;
                    // Integer division keeps 3 cards below progress 100 and gives 4 at 100, which
                    // the four palette entries can always fill with distinct colours.
                    super.cardCounts[super.currentPage] = 3 + 1 * super.progress / 100;
                    super.cards[super.currentPage] = new Card[super.cardCounts[super.currentPage]];
                    super.pairIndexes[super.currentPage][0] = ABT1.nextRandom() % super.cardCounts[super.currentPage];
                    // The title is built around the number whose colour is asked for.
                    super.titles[super.currentPage] = ABT1.formatText(ABT1.lookupText(Fonts.TITLE_4), values[this.hiddenIdx]);
                    super.cards[super.currentPage][super.pairIndexes[super.currentPage][0]] = new Card(0);
                    super.cards[super.currentPage][super.pairIndexes[super.currentPage][0]].setValue(this.colorCodes[this.colorIdx[this.hiddenIdx]]);

                    for (int card = 0; card < super.cardCounts[super.currentPage]; ++card)
                    {
                        if (card != super.pairIndexes[super.currentPage][0])
                        {
                            pick = 0;
                            done = 0;
                            int candidate;

                            // Decoy colours must differ from the answer's palette index and from
                            // every earlier card's colour code, so no colour repeats on the page.
                            while (done == 0)
                            {
                                candidate = ABT1.nextRandom() % 4;

                                if (candidate != this.colorIdx[this.hiddenIdx])
                                {
                                    pick = candidate;
                                    done = 1;

                                    for (int earlier = 0; earlier < card; ++earlier)
                                    {
                                        if (this.colorCodes[pick] == super.cards[super.currentPage][earlier].value)
                                        {
                                            done = 0;
                                        }
                                    }
                                }
                            }

                            super.cards[super.currentPage][card] = new Card(0);
                            super.cards[super.currentPage][card].setValue(this.colorCodes[pick]);
                        }
                    }
            }

            return;
        }
    }

    /**
     * Fills values, ops, relation and relationPos with an equation that holds for the chosen
     * relation, then may alter it on level 3; onPageSetup rejects and rebuilds results it cannot
     * use, such as negative numbers.
     */
    public void buildNumbers()
    {
        int done = 0;

        // Four-number equations appear from progress 50 on.
        if (super.progress >= 50)
        {
            this.valueCount = 4;
        }
        else
        {
            this.valueCount = 3;
        }

        this.relation = ABT1.nextRandom() % 3;

        switch (this.valueCount)
        {
            case 3:
                // relationPos 0 gives "a ? b op c", and relationPos 1 gives "a op b ? c"; the side
                // computed from the other two is values[result].
                this.relationPos = ABT1.nextRandom() % 2;
                int left;
                int right;
                int result;
                int opSlot;

                if (this.relationPos == 0)
                {
                    left = 1;
                    right = 2;
                    result = 0;
                    opSlot = 1;
                }
                else
                {
                    left = 0;
                    right = 1;
                    result = 2;
                    opSlot = 0;
                }

                // Operands range from 1 to maxValue, so the right operand is never zero when the
                // division test below takes a remainder.
                this.values[left] = ABT1.nextRandom() % this.maxValue + 1;
                this.values[right] = ABT1.nextRandom() % this.maxValue + 1;
                int opCount = 3;

                // Division is offered alongside the other three operators only when left is a
                // larger exact multiple of right, so its quotient is a whole number of at least 2;
                // e.g. 12 and 4 allow it, 4 and 12 do not.
                if (this.values[left] > this.values[right] && this.values[left] % this.values[right] == 0)
                {
                    ++opCount;
                }

                this.ops[opSlot] = ABT1.nextRandom() % opCount;

                switch (this.ops[opSlot])
                {
                    case 0:
                        this.values[result] = this.values[left] + this.values[right];
                        break;

                    case 1:
                        this.values[result] = this.values[left] - this.values[right];
                        break;

                    case 2:
                        this.values[result] = this.values[left] * this.values[right];
                        break;

                    case 3:
                        this.values[result] = this.values[left] / this.values[right];
                }

                // A strict inequality moves the computed side by 1 to 3 so that the sign holds:
                // for > the left result grows with relationPos 0 or the right result shrinks with
                // relationPos 1, and < does the reverse; e.g. 4 + 5 = 9 with > and relationPos 1
                // becomes 6, 7 or 8.
                if (this.relation == 1)
                {
                    if (this.relationPos != 0)
                    {
                        this.values[result] -= (this.slack >> 1) + ABT1.nextRandom() % this.slack;
                    }
                    else
                    {
                        this.values[result] += (this.slack >> 1) + ABT1.nextRandom() % this.slack;
                    }
                }
                else if (this.relation == 2)
                {
                    if (this.relationPos == 0)
                    {
                        this.values[result] -= (this.slack >> 1) + ABT1.nextRandom() % this.slack;
                    }
                    else
                    {
                        this.values[result] += (this.slack >> 1) + ABT1.nextRandom() % this.slack;
                    }
                }

                // Clearing the unused slots keeps codes left by an earlier build from being drawn
                // or chosen as the hidden operator.
                this.values[3] = -1;

                for (int slot = 0; slot < 3; ++slot)
                {
                    if (slot != opSlot)
                    {
                        this.ops[slot] = -1;
                    }
                }

                break;

            // Gives the form "a op b ? c op d"; target is the value that the right side c op d
            // must produce.
            case 4:
                this.relationPos = 1;
                this.values[0] = ABT1.nextRandom() % this.maxValue + 1;
                this.values[1] = ABT1.nextRandom() % this.maxValue + 1;
                int firstOpCount = 3;

                // Division uses the same larger-exact-multiple rule as the three-number case.
                if (this.values[0] > this.values[1] && this.values[0] % this.values[1] == 0)
                {
                    ++firstOpCount;
                }

                this.ops[0] = ABT1.nextRandom() % firstOpCount;
                int target = 0;

                switch (this.ops[0])
                {
                    case 0:
                        target = this.values[0] + this.values[1];
                        break;

                    case 1:
                        target = this.values[0] - this.values[1];
                        break;

                    case 2:
                        target = this.values[0] * this.values[1];
                        break;

                    case 3:
                        target = this.values[0] / this.values[1];
                }

                // The inequality shift here ranges from 1 to maxValue rather than using slack: >
                // lowers target so that a op b exceeds c op d, and < raises it.
                if (this.relation == 1)
                {
                    target -= ABT1.nextRandom() % this.maxValue + 1;
                }
                else if (this.relation == 2)
                {
                    target += ABT1.nextRandom() % this.maxValue + 1;
                }

                done = 0;

                // Picks c and an operator so that c op d equals target; a zero d marks an
                // impossible choice, so the loop retries. A target below 1 can still leave d
                // negative, which onPageSetup then rejects.
                while (done == 0)
                {
                    this.values[2] = ABT1.nextRandom() % this.maxValue + 1;
                    this.ops[2] = ABT1.nextRandom() % 4;

                    switch (this.ops[2])
                    {
                        case 0:
                            this.values[3] = target - this.values[2];
                            break;

                        case 1:
                            this.values[3] = this.values[2] - target;
                            break;

                        case 2:
                            // Multiplication needs d = target / c to be exact and above 1.
                            if (target > this.values[2] && target % this.values[2] == 0)
                            {
                                this.values[3] = target / this.values[2];
                            }
                            else
                            {
                                this.values[3] = 0;
                            }

                            break;

                        case 3:
                            // Division needs d = c / target to be exact and above 1.
                            if (target != 0 && this.values[2] > target && this.values[2] % target == 0)
                            {
                                this.values[3] = this.values[2] / target;
                            }
                            else
                            {
                                this.values[3] = 0;
                            }
                    }

                    if (this.values[3] != 0)
                    {
                        done = 1;
                    }
                }

                // Slot 1 is where the relation is drawn, so it holds no operator.
                this.ops[1] = -1;
                break;

            default:
                return;
        }

        // On level 3, a hiddenIdx of 1 means the statement is altered below, while 0 leaves it as
        // built. This reads pageLevels, so onPageSetup must store the level before calling.
        if (super.pageLevels[super.currentPage] == 3)
        {
            this.hiddenIdx = ABT1.nextRandom() % 2;

            if (this.hiddenIdx == 1)
            {
                switch (this.relation)
                {
                    case 0:
                        // An equality is altered by moving one random number up or down by 1 to 3;
                        // a number pushed below zero sends onPageSetup back to rebuild.
                        int nudged = ABT1.nextRandom() % this.valueCount;
                        this.values[nudged] += (ABT1.nextRandom() % 2 == 0 ? 1 : -1) * ((this.slack >> 1) + ABT1.nextRandom() % this.slack);
                        break;

                    // An inequality is altered by replacing its sign with one of the other two
                    // relations.
                    case 1:
                        if (ABT1.nextRandom() % 2 == 0)
                        {
                            this.relation = 2;
                        }
                        else
                        {
                            this.relation = 0;
                        }

                        break;

                    case 2:
                        if (ABT1.nextRandom() % 2 == 0)
                        {
                            this.relation = 1;
                        }
                        else
                        {
                            this.relation = 0;
                        }
                }
            }
        }
    }

    /**
     * Draws text in one of four fixed colours chosen by palette index 0 to 3; any other index
     * leaves all three channels at 0.
     */
    public static void drawLabel(Graphics graphics, String text, int colorIndex, int x, int y)
    {
        int red = 0;
        int green = 0;
        int blue = 0;

        switch (colorIndex)
        {
            case 0:
                red = 77;
                green = 126;
                blue = 161;
                break;

            case 1:
                red = 206;
                green = 98;
                blue = 1;
                break;

            case 2:
                red = 76;
                green = 146;
                blue = 53;
                break;

            case 3:
                red = 199;
                green = 87;
                blue = 175;
        }

        ABT1.drawColoredText(graphics, text, x, y, red, green, blue, 0);
    }

    /**
     * Lays the equation out left to right from a start x that centres totalWidth on the screen.
     * After onPageSetup sets totalWidth to -1, the first call only sums string widths and draws
     * nothing, and later calls draw using the stored width.
     */
    public final void paintExtra(Graphics graphics, int offsetX, int offsetY)
    {
        boolean measuring = false;

        if (this.totalWidth < 0)
        {
            measuring = true;
            this.totalWidth = 0;
        }

        int x = offsetX + (BrainTrainerCanvas.screenWidth >> 1) - (this.totalWidth >> 1);
        // The row sits one small-font height above the vertical centre of the screen.
        int y = offsetY + (BrainTrainerCanvas.screenHeight >> 1) - ABT1.fontHeight(Fonts.smallFont);

        for (int j = 0; j < valueCount; ++j)
        {
            String s;

            // On level 0 the asked-for number is drawn as "?"; a negative number is formatted from
            // its absolute value with the "(-$)" pattern.
            if (super.pageLevels[super.currentPage] == 0 && j == this.hiddenIdx)
            {
                s = "?";
            }
            else if (values[j] < 0)
            {
                s = ABT1.formatText("(-$)", -this.values[j]);
            }
            else
            {
                s = ABT1.formatText("$", this.values[j]);
            }

            if (measuring == false)
            {
                graphics.setFont(Fonts.smallFont);
                drawLabel(graphics, s, this.colorIdx[j], x, y);
                // The font is restored after each label so later drawing on the shared Graphics
                // uses the default font.
                graphics.setFont(BrainTrainerCanvas.DEFAULT_FONT);
            }
            else
            {
                this.totalWidth += ABT1.textWidth(Fonts.smallFont, s);
            }

            x += ABT1.textWidth(Fonts.smallFont, s);

            // After every number but the last comes either the relation sign, at relationPos, or
            // the operator in ops[j]; a slot holding -1 adds nothing.
            if (j < valueCount - 1)
            {
                if (this.relationPos == j)
                {
                    // On level 1 the relation is the hidden part.
                    if (super.pageLevels[super.currentPage] == 1)
                    {
                        s = "?";
                    }
                    else
                    {
                        switch (this.relation)
                        {
                            case 0:
                                s = "=";
                                break;

                            case 1:
                                s = ">";
                                break;

                            case 2:
                                s = "<";
                                break;
                        }
                    }

                    if (measuring == false)
                    {
                        graphics.setFont(Fonts.smallFont);
                        // Signs are drawn in the colour of the first number rather than in a
                        // colour of their own.
                        drawLabel(graphics, s, this.colorIdx[0], x, y);
                        graphics.setFont(BrainTrainerCanvas.DEFAULT_FONT);
                    }
                    else
                    {
                        this.totalWidth += ABT1.textWidth(Fonts.smallFont, s);
                    }

                    x += ABT1.textWidth(Fonts.smallFont, s);
                }
                else if (this.ops[j] >= 0)
                {
                    // On level 2 only the operator at slot hiddenIdx is replaced by "?".
                    if (super.pageLevels[super.currentPage] == 2 && j == this.hiddenIdx)
                    {
                        s = "?";
                    }
                    else
                    {
                        switch (this.ops[j])
                        {
                            case 0:
                                s = "+";
                                break;

                            case 1:
                                s = "-";
                                break;

                            case 2:
                                s = "*";
                                break;

                            case 3:
                                s = "/";
                        }
                    }

                    if (measuring == false)
                    {
                        graphics.setFont(Fonts.smallFont);
                        drawLabel(graphics, s, this.colorIdx[0], x, y);
                        graphics.setFont(BrainTrainerCanvas.DEFAULT_FONT);
                    }
                    else
                    {
                        this.totalWidth += ABT1.textWidth(Fonts.smallFont, s);
                    }

                    x += ABT1.textWidth(Fonts.smallFont, s);
                }
            }
        }
    }

    public int getMistakeCost()
    {
        return 5;
    }

    public int getTimeCost()
    {
        return 6;
    }

    /**
     * Sums the fourth levelTable column over the page levels of all pages.
     */
    public int getTimeAllowance()
    {
        // Every levelTable row has 4000 in this column, so the result is 4000 per page; two pages
        // give 8000.
        int total = 0;

        for (int j = 0; j < super.pageCount; ++j)
        {
            total += levelTable[super.pageLevels[j]][3];
        }

        return total;
    }
}
