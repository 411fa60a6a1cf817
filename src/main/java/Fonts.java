/*
 * Keeps the shared fonts, text table, stage elements, music buffers and language and sound
 * settings as statics that ABT1 and the canvas read and write directly. The class initializer
 * first puts an empty array in every animation and group slot, then sets the few that are defined,
 * so a lookup by id finds an empty element rather than null. loadLanguage fills texts from a
 * resource table, which ABT1.lookupText then serves by the id constants. resetProgress writes the
 * starting progress that ABT1.loadProgress falls back to. ABT1.transferProgress saves localeIndex,
 * bMusicOn and musicLevel alongside the progress, so these survive a restart.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game data and settings: the fonts, the text ids and the text table of the current language,
 * the stage elements, the music tracks, and a new player's progress.
 */
public final class Fonts {
    /**
     * Both fonts are fetched once at class load and shared. Font.getFont may give the nearest face
     * and size the device has, which is why widths are measured through ABT1.textWidth and not
     * assumed.
     */
    public static final Font baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Card draws every number, sign and true/false label in this bold small font, and sizes the
     * ring of a mode 1 number from its height: half of it plus one pixel.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // Text ids, the line numbers of the text tables /en.txt and /fr.txt.
    public static final int TEXT_PAUSED = 0;
    public static final int TEXT_LOADING = 1;
    public static final int TEXT_SOUND = 2;
    public static final int TEXT_TRAIN = 3;
    public static final int TEXT_OPTIONS = 4;
    public static final int TEXT_EXTRAS = 5;
    public static final int TEXT_ABOUT = 6;
    public static final int TEXT_EXIT = 7;
    public static final int TEXT_LANGUAGE = 8;
    public static final int TEXT_RESET = 9;
    public static final int TEXT_SOUND_OFF = 10;
    public static final int TEXT_SOUND_ON = 11;
    public static final int TEXT_MODE_TEST = 12;
    public static final int TEXT_MODE_PRACTICE = 13;
    public static final int TEXT_MODE_ARCADE = 14;
    public static final int TEXT_GAME_REACTION = 15;
    public static final int TEXT_GAME_PATTERN = 16;
    public static final int TEXT_GAME_MEMORY = 17;
    public static final int TEXT_GAME_SEQUENCE = 18;
    public static final int TEXT_GAME_EQUATION = 19;
    public static final int TEXT_EXIT_CONFIRM = 20;
    public static final int TEXT_RESET_CONFIRM = 21;
    public static final int TEXT_DAY = 22;
    public static final int TEXT_GRAPH_TITLE = 23;
    public static final int TEXT_BEST = 24;
    public static final int TEXT_AVERAGE = 25;
    public static final int TEXT_RESULT_INTRO_1 = 26;
    public static final int TEXT_RESULT_INTRO_2 = 27;
    public static final int TEXT_RESULT_INTRO_3 = 28;
    public static final int TEXT_RATING_PERFECT_1 = 29;
    public static final int TEXT_RATING_PERFECT_2 = 30;
    public static final int TEXT_RATING_EXCELLENT_1 = 31;
    public static final int TEXT_RATING_EXCELLENT_2 = 32;
    public static final int TEXT_RATING_EXCELLENT_3 = 33;
    public static final int TEXT_RATING_GOOD_1 = 34;
    public static final int TEXT_RATING_GOOD_2 = 35;
    public static final int TEXT_RATING_GOOD_3 = 36;
    public static final int TEXT_RATING_FAIR_1 = 37;
    public static final int TEXT_RATING_FAIR_2 = 38;
    public static final int TEXT_RATING_FAIR_3 = 39;
    public static final int TEXT_RATING_LOW_1 = 40;
    public static final int TEXT_RATING_LOW_2 = 41;
    public static final int TEXT_RATING_LOW_3 = 42;
    public static final int TEXT_RESULT_OUTRO_1 = 43;
    public static final int TEXT_RESULT_OUTRO_2 = 44;
    public static final int TEXT_RESULT_OUTRO_3 = 45;
    public static final int TEXT_RESULT_TEST = 46;
    public static final int TEXT_RESULT_PRACTICE = 47;
    public static final int TEXT_RESULT_ARCADE = 48;
    public static final int TEXT_GRAPH_INTRO_1 = 49;
    public static final int TEXT_GRAPH_INTRO_2 = 50;
    public static final int TEXT_GRAPH_INTRO_3 = 51;
    public static final int TEXT_TREND_BEST_1 = 52;
    public static final int TEXT_TREND_BEST_2 = 53;
    public static final int TEXT_TREND_BEST_3 = 54;
    public static final int TEXT_TREND_UP_BOTH_1 = 55;
    public static final int TEXT_TREND_UP_BOTH_2 = 56;
    public static final int TEXT_TREND_UP_BOTH_3 = 57;
    public static final int TEXT_TREND_UP_AVERAGE_1 = 58;
    public static final int TEXT_TREND_UP_AVERAGE_2 = 59;
    public static final int TEXT_TREND_UP_AVERAGE_3 = 60;
    public static final int TEXT_TREND_UP_PREVIOUS_1 = 61;
    public static final int TEXT_TREND_UP_PREVIOUS_2 = 62;
    public static final int TEXT_TREND_UP_PREVIOUS_3 = 63;
    public static final int TEXT_TREND_DOWN_1 = 64;
    public static final int TEXT_TREND_DOWN_2 = 65;
    public static final int TEXT_TREND_DOWN_3 = 66;
    public static final int TEXT_TIP_SLOW_1 = 67;
    public static final int TEXT_TIP_SLOW_2 = 68;
    public static final int TEXT_TIP_MISTAKES_1 = 69;
    public static final int TEXT_TIP_MISTAKES_2 = 70;
    public static final int TEXT_TIP_AVERAGE_TOP_1 = 71;
    public static final int TEXT_TIP_AVERAGE_TOP_2 = 72;
    public static final int TEXT_TIP_AVERAGE_HIGH_1 = 73;
    public static final int TEXT_TIP_AVERAGE_HIGH_2 = 74;
    public static final int TEXT_TIP_AVERAGE_GOOD_1 = 75;
    public static final int TEXT_TIP_AVERAGE_GOOD_2 = 76;
    public static final int TEXT_TIP_AVERAGE_LOW_1 = 77;
    public static final int TEXT_TIP_AVERAGE_LOW_2 = 78;
    public static final int TEXT_TIP_GENERAL_1_A = 79;
    public static final int TEXT_TIP_GENERAL_1_B = 80;
    public static final int TEXT_TIP_GENERAL_2_A = 81;
    public static final int TEXT_TIP_GENERAL_2_B = 82;
    public static final int TEXT_TIP_GENERAL_3_A = 83;
    public static final int TEXT_TIP_GENERAL_3_B = 84;
    public static final int TEXT_TIP_GENERAL_4_A = 85;
    public static final int TEXT_TIP_GENERAL_4_B = 86;
    public static final int TEXT_TIP_GENERAL_5_A = 87;
    public static final int TEXT_TIP_GENERAL_5_B = 88;
    public static final int TEXT_TIP_GENERAL_6_A = 89;
    public static final int TEXT_TIP_GENERAL_6_B = 90;
    public static final int TEXT_TIP_EQUATION_1 = 91;
    public static final int TEXT_TIP_EQUATION_2 = 92;
    public static final int TEXT_TIP_REACTION_1 = 93;
    public static final int TEXT_TIP_REACTION_2 = 94;
    public static final int TEXT_TIP_MEMORY_1 = 95;
    public static final int TEXT_TIP_MEMORY_2 = 96;
    public static final int TEXT_TIP_PATTERN_1 = 97;
    public static final int TEXT_TIP_PATTERN_2 = 98;
    public static final int TEXT_TIP_SEQUENCE_1 = 99;
    public static final int TEXT_TIP_SEQUENCE_2 = 100;
    public static final int TEXT_QUIT_TUTORIAL_CONFIRM = 101;
    public static final int TEXT_QUIT_CONFIRM = 102;
    public static final int TEXT_COACH_TITLE = 103;
    public static final int TEXT_TUTORIAL_1 = 104;
    public static final int TEXT_TUTORIAL_2 = 105;
    public static final int TEXT_TUTORIAL_3 = 106;
    public static final int TEXT_TUTORIAL_ROUND_2 = 107;
    public static final int TEXT_TUTORIAL_ROUND_3 = 108;
    public static final int TEXT_TUTORIAL_QUESTION = 109;
    public static final int TEXT_TUTORIAL_START = 110;
    public static final int TEXT_TUTORIAL_END_1 = 111;
    public static final int TEXT_TUTORIAL_END_2 = 112;
    public static final int TEXT_TUTORIAL_END_3 = 113;
    public static final int TEXT_STREAK_A = 114;
    public static final int TEXT_STREAK_B = 115;
    public static final int TEXT_STREAK_QUESTION = 116;
    public static final int TEXT_STREAK_YES_A = 117;
    public static final int TEXT_STREAK_YES_B = 118;
    public static final int TEXT_STREAK_NO = 119;
    public static final int TEXT_LOW_TREND_A_1 = 120;
    public static final int TEXT_LOW_TREND_B_1 = 121;
    public static final int TEXT_LOW_TREND_A_2 = 122;
    public static final int TEXT_LOW_TREND_B_2 = 123;
    public static final int TEXT_LOW_TREND_YES_A = 124;
    public static final int TEXT_LOW_TREND_YES_B = 125;
    public static final int TEXT_LOW_TREND_NO_A = 126;
    public static final int TEXT_LOW_TREND_NO_B = 127;
    public static final int TEXT_DECLINE_A_1 = 128;
    public static final int TEXT_DECLINE_B_1 = 129;
    public static final int TEXT_DECLINE_A_2 = 130;
    public static final int TEXT_DECLINE_B_2 = 131;
    public static final int TEXT_DECLINE_YES_A = 132;
    public static final int TEXT_DECLINE_YES_B = 133;
    public static final int TEXT_DECLINE_NO_A = 134;
    public static final int TEXT_DECLINE_NO_B = 135;
    public static final int TEXT_ALREADY_TESTED = 136;
    public static final int TEXT_GREETING_1 = 137;
    public static final int TEXT_GREETING_2 = 138;
    public static final int TEXT_GREETING_3 = 139;
    public static final int TEXT_GREETING_FOLLOW_1 = 140;
    public static final int TEXT_GREETING_FOLLOW_2 = 141;
    public static final int TEXT_GREETING_FOLLOW_3 = 142;
    public static final int TEXT_LATE_1 = 143;
    public static final int TEXT_LATE_2 = 144;
    public static final int TEXT_LATE_FOLLOW_1 = 145;
    public static final int TEXT_LATE_FOLLOW_2 = 146;
    public static final int TEXT_EARLY_1 = 147;
    public static final int TEXT_EARLY_2 = 148;
    public static final int TEXT_EARLY_FOLLOW_1 = 149;
    public static final int TEXT_EARLY_FOLLOW_2 = 150;
    public static final int TEXT_WELCOME_BACK_1 = 151;
    public static final int TEXT_WELCOME_BACK_2 = 152;
    public static final int TEXT_WELCOME_BACK_FOLLOW_1 = 153;
    public static final int TEXT_WELCOME_BACK_FOLLOW_2 = 154;
    public static final int TEXT_NEGLECTED_GAME = 155;
    public static final int TEXT_NEGLECTED_GAME_QUESTION = 156;
    public static final int TEXT_LOW_SCORES = 157;
    public static final int TEXT_LOW_SCORES_QUESTION = 158;
    public static final int TEXT_UNLOCK_FORMAT = 159;
    public static final int TEXT_UNLOCK_INTRO = 160;
    public static final int TEXT_ARCADE_UNLOCK_1 = 161;
    public static final int TEXT_ARCADE_UNLOCK_2 = 162;
    public static final int TEXT_ARCADE_UNLOCK_3 = 163;
    public static final int TEXT_EXTRAS_INFO = 164;
    public static final int TITLE = 165;
    public static final int LABEL = 166;
    public static final int TITLE_0 = 167;
    public static final int TITLE_1 = 168;
    public static final int TITLE_2 = 169;
    public static final int TITLE_3 = 170;
    public static final int TITLE_4 = 171;
    public static final int REACTION_TITLE = 172;
    public static final int REACTION_LABEL = 173;
    public static final int PATTERN_TITLE = 174;
    public static final int PATTERN_HEADER = 175;
    public static final int PATTERN_MESSAGE = 176;
    public static final int PATTERN_LABEL = 177;
    public static final int PATTERN_PAGE_TITLE = 178;
    public static final int PATTERN_PAGE_SUBTITLE = 179;
    public static final int MEMORY_TITLE = 180;
    public static final int MEMORY_LABEL = 181;
    public static final int MEMORY_PAGE_TITLE = 182;
    public static final int SEQUENCE_TITLE = 183;
    public static final int SEQUENCE_LABEL = 184;
    public static final int SEQUENCE_PAGE_TITLE = 185;
    public static final int TEXT_TRUE = 186;
    public static final int TEXT_FALSE = 187;
    /**
     * Sizes texts and is the number of lines loadLanguage reads, so a new id needs this raised and
     * a line added at the same place in every table.
     */
    public static final int TEXT_COUNT = 188;

    /**
     * Parallel to languageNames, with localeIndex picking the same entry in both. The code names
     * the resource /<code>.txt, so index 1 reads /fr.txt.
     */
    public static String[] localeCodes = { "en", "fr" };
    public static String[] languageNames = { "English", "Fran\u00e7ais" };
    /**
     * Saved as a single byte by ABT1.transferProgress, so it must stay a valid index into
     * localeCodes. resetProgress leaves it, bMusicOn and musicLevel as they are.
     */
    public static byte localeIndex;
    public static boolean chooseLanguage;
    public static boolean bMusicOn;
    public static byte musicLevel;
    /**
     * Overwritten in place by loadLanguage, so a String taken from it keeps the old language until
     * it is looked up again. Valid ids run from 0 to TEXT_COUNT - 1.
     */
    public static String[] texts = new String[TEXT_COUNT];

    /**
     * Stage elements by id: animations 83..169 (frames of sprite, duration, x, y), groups 170..207
     * (children drawn together) and text boxes 208 and up (spriteInfo, spriteTexts,
     * wrappedTexts). Animation 83 holds the in-game soft-key bar (image 81) at the bottom of the
     * 176 x 220 screen; its zero-length first frame sets the offset the second starts from.
     */
    public static short[][][] animations = new short[87][][];
    /**
     * groups[i] is element 170 + i and animations[i] is element 83 + i, so their 38 and 87 slots
     * reach ids 207 and 169.
     */
    public static short[][] groups = new short[38][];
    public static short[][] spriteInfo = new short[0][];
    public static String[] spriteTexts = new String[0];
    public static String[][] wrappedTexts = new String[0][];
    /**
     * One slot per music id, filled on demand by ABT1.prepareMusic from /<id>.mid and emptied by
     * unloadMusic. A null slot means that track is not loaded.
     */
    public static byte[][] musicData = new byte[24][];

    static {
        // Every slot gets an empty array first, so an element with nothing defined has zero frames
        // or children instead of being null. The assignments below then overwrite the defined
        // slots.
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new short[0][];
        }
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new short[0];
        }
        // Each frame is sprite, duration, x, y. Both frames show image 81 at x 0, y 204, the
        // second for a duration of 1000. Image 81 is in ABT1.gameImages, so it is loaded only
        // between enterGame and exitGame.
        animations[0] = new short[][] { { 81, 0, 0, 204 }, { 81, 1000, 0, 204 } };
        // 171 intro, 172 main menu background, 201 in-game soft-key bar
        groups[1] = new short[] { 2 };
        groups[2] = new short[] { 1 };
        // Child 83 is the animation held in animations[0].
        groups[31] = new short[] { 83 };
    }

    /**
     * Fills the whole screen, sized by the canvas's screenWidth and screenHeight, with one RGB
     * colour. That colour stays set on g for the next drawing call.
     */
    public static void clearScreen(Graphics g, int r, int gr, int b) {
        g.setColor(r, gr, b);
        g.fillRect(0, 0, BrainTrainerCanvas.screenWidth, BrainTrainerCanvas.screenHeight);
    }

    /**
     * Reads the text table of language index: one text a line, in id order, after the id name
     * and a tab.
     */
    public static void loadLanguage(int index) {
        try {
            // A missing or unreadable table throws from here, either inside readResource or on its
            // null result, and the catch below turns that into a stack trace.
            String table = new String(ABT1.readResource("/" + localeCodes[index] + ".txt"), "UTF-8");
            int start = 0;
            for (int id = 0; id < TEXT_COUNT; id++) {
                // A line ends at the next newline, or at the end of the table when the last line
                // has none.
                int end = table.indexOf('\n', start);
                if (end < 0) {
                    end = table.length();
                }
                // The text starts after the first tab at or after start, so a line NAME<tab>word
                // gives texts[id] = "word". The name before the tab is skipped.
                texts[id] = table.substring(table.indexOf('\t', start) + 1, end);
                // Steps past the newline so the next search begins on the following line.
                start = end + 1;
            }
        } catch (Exception e) {
            // An exception part way through leaves the ids already read in the new language and
            // the rest as they were before.
            e.printStackTrace();
        }
    }

    /**
     * A new player: empty histories and best scores (101), no neglect counters, unlocks, days,
     * streaks or average, and the tutorial to come.
     */
    public static void resetProgress() {
        // 101 marks an empty entry. These loops set 30 entries in each of the test and arcade
        // histories and 7 in each practice history.
        for (int i = 0; i < 30; i++) {
            BrainTrainerCanvas.testHistory[i] = 101;
            BrainTrainerCanvas.arcadeHistory[i] = 101;
        }
        // Five games, the same count that ABT1.transferProgress loops over for practiceHistory.
        for (int game = 0; game < 5; game++) {
            for (int i = 0; i < 7; i++) {
                BrainTrainerCanvas.practiceHistory[game][i] = 101;
            }
            BrainTrainerCanvas.bestPracticeScores[game] = 101;
            BrainTrainerCanvas.daysSincePlayed[game] = 0;
        }
        // The best scores use the same 101 mark as the histories, while the counters, unlocks and
        // the average start from 0.
        BrainTrainerCanvas.bestTestScore = 101;
        BrainTrainerCanvas.bestArcadeScore = 101;
        BrainTrainerCanvas.unlockedGames = 0;
        BrainTrainerCanvas.arcadeUnlocked = 0;
        BrainTrainerCanvas.dayCount = 0;
        BrainTrainerCanvas.testTakenToday = 0;
        BrainTrainerCanvas.testImprovingStreak = 0;
        BrainTrainerCanvas.practiceImprovingStreak = 0;
        BrainTrainerCanvas.averageMark = 0;
        // ABT1.loadProgress calls this, and then answers false, when there is no record or reading
        // it fails. These values reach the record store only at the next saveProgress.
        BrainTrainerCanvas.tutorialActive = true;
    }
}
