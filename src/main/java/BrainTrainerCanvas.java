/*
 * Runs a full-screen game of short timed puzzle rounds, with daily tests, practice and arcade
 * modes, per-mode score histories, a results graph and a talking coach between screens. A thread
 * from startThread runs run(), which about every 20 ms turns elapsed time into frameDelta (1/1024
 * s units), moves queued key presses into keysPressed and calls tickState. tickState dispatches to
 * the update method of the current state; when that returns a new state, it calls the matching
 * exit method now and the enter method on the next tick. paint mirrors this through drawStateLayer
 * and adds pause, error, loading and soft-key layers. Almost all state is static and shared by the
 * update and draw methods, with 101 marking an empty score slot, and stage ids split into images
 * below 83, animations from 83, groups from 170 and text boxes from 208.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class BrainTrainerCanvas extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Checked by playerUpdate at end of media: true restarts the same player, while false stops
     * and deallocates it and clears currentMusic. playMusicFor sets it together with
     * musicLoopRequested.
     */
    public static boolean musicLooping;
    /**
     * The loop flag given to the last playMusicFor call. resumeFromPause passes it back to
     * playMusicFor, so a tune that looped before a pause loops again after it.
     */
    public static boolean musicLoopRequested;
    /**
     * Index into Fonts.musicData of the tune started last, or -1 when none plays. pauseGame saves
     * and restores it around ABT1.releaseMusic so that resumeFromPause knows what to restart.
     */
    public static int currentMusic = -1;
    /**
     * The MIDI player of the current tune, created afresh by each playMusicFor call; playerUpdate
     * ignores events while it is null.
     */
    public static Player player;
    // column indices inside an animation frame
    public static int frameSpriteIndex = 0;
    public static int frameDurationIndex = 1;
    public static int frameXIndex = 2;
    public static int frameYIndex = 3;
    /**
     * Written as a side result by animationLength: the summed durations of frames whose sprite is
     * not -1. drawTextBox reads the value left there by the enclosing animation's drawAnimation
     * call to time its scrolling, so it only has meaning during such a draw.
     */
    public static long visibleDuration;
    /**
     * The owning application, used only to call quit from the run loop, the exit prompt and the
     * tutorial quit.
     */
    public static ABT1 midlet;
    /**
     * The one canvas, set by the constructor; static helpers use it to repaint the progress bar
     * and as the music player's listener.
     */
    public static BrainTrainerCanvas instance;
    /**
     * The loop thread. run keeps looping while this is non-null and paint draws nothing while it
     * is null, so stopThread ends both.
     */
    public Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Top-left corner of the view rectangle inside the screen, from setCanvasSize. The constructor
     * and sizeChanged pass the full screen size, so both end up 0.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Middle of the view in screen coordinates; the pause and loading texts are centred on it.
     */
    public static int centerX;
    public static int centerY;
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Set by pauseGame and cleared only by resumeFromPause, which run calls when fire or the
     * accept soft key is pressed while paused.
     */
    public boolean paused;
    public static long lastFrameTime;
    /**
     * Time since the previous tick in 1/1024 s, clamped by run to 1..127; e.g. 20 ms gives 20 and
     * 50 ms gives 51. Every timer and slide in the update methods, and the life blink in paint,
     * advance by it.
     */
    public static int frameDelta;
    /**
     * Once set, run stops calling tickState and paint shows errorMessage, until fire or the accept
     * soft key quits.
     */
    public static boolean fatalError;
    public static String errorMessage;
    /**
     * While true, sizeChanged ignores new sizes and pauseGame and resumeGame do nothing. Only the
     * constructor sets it, to false.
     */
    public static boolean sizeLocked;
    /**
     * Current screen as dispatched by tickState, enterState, exitState and drawStateLayer: 1
     * intro, 2 main menu, 3 game, 4 results, 5 about and 11 coach talk. Update methods return the
     * next value, or 0 to stay.
     */
    public static byte state = 1;
    /**
     * Set to 1 by tickState right after exitState. While it is set, paint skips the state layer;
     * the next tick runs enterState for the new state and clears it, so a state is never drawn
     * between its exit and the next enter.
     */
    public byte stateChanging;
    /**
     * True from construction until the first tick runs enterState. Meanwhile paint shows the
     * loading text, and tickState takes the enter path even though stateChanging is 0.
     */
    public boolean starting = true;
    /**
     * When set, paint draws the 3-pixel loading bar and hides the soft-key layer. startProgress
     * sets it and hideProgress clears it.
     */
    public static boolean progressVisible;
    public static int progressValue;
    public static int progressMax;
    public static int progressX;
    public static int progressY;
    public static int progressWidth;
    public static boolean rightIndicatorVisible;
    public static boolean leftIndicatorVisible;
    /**
     * Bits of keys now held down, set by keyPressed and cleared by keyReleased, with the layout
     * from keyToFlag. paint reads it to light the soft key images in the bar.
     */
    public static int keysHeld;
    /**
     * Keys newly pressed for the current tick only. run moves keysQueued into it before the update
     * and zeroes it after, and clearKeys zeroes it early when a state changes.
     */
    public static int keysPressed;
    /** Presses keyPressed took since the run loop last moved them into keysPressed, under keyLock. */
    private static int keysQueued;
    /**
     * Lock shared by keyPressed, which runs on the thread delivering key events, and run, which
     * empties keysQueued; it keeps a press from being lost between the read and the reset.
     */
    private static final Object keyLock = new Object();
    /**
     * Intro position: 0 shows image 5, 1 plays stage 171, 2 is the language menu when needed, 3
     * the sound question, and from 4 the intro waits and then chooses the coach greeting.
     */
    public int introStep;
    /**
     * Which dialog owns the keys in the menu and game states, 0 meaning none. In the main menu 1
     * is the exit prompt, 3 the reset prompt and 2 a dialog that closes on accept; in a game 1
     * leads to the results on accept.
     */
    public byte dialogMode;
    /**
     * Earlier soft-key modes saved by pushSoftKeyMode, at most 10; a push beyond that still
     * changes the mode but does not save the old one.
     */
    public static byte[] softKeyStack = new byte[10];
    public static int softKeyStackSize;
    /**
     * Soft-key mode the screen asks for. run compares it with activeSoftKeyMode after each tick
     * and applies it when they differ, so changes take effect once per tick.
     */
    public static byte softKeyMode;
    public static byte activeSoftKeyMode;
    public static final Font DEFAULT_FONT = Fonts.baseFont;
    /**
     * 0 test, 1 practice, 2 arcade. It selects the round list in enterGame, the history read by
     * scoreValue, the titles drawn, and the texts and talks chosen after results.
     */
    public static int gameMode;
    public static MemoryGameScreen currentGame;
    /**
     * Id 0 to 4 of the game being played. createGame picks its class from it, and startRound,
     * finishQuestion and nextQuestion pick their round rules.
     */
    public static int currentGameId;
    public static boolean helpShown;
    public static long overlayTime;
    public static boolean quitConfirmShown;
    /**
     * Coach shown in talks and results. loadCoach and releaseCoach only handle 0, and every coach
     * text table here has a single row, so it also indexes those tables.
     */
    public static byte coachId;
    public static boolean tutorialActive;
    /**
     * Games unlocked beyond the first two. The game menu labels 2 + unlockedGames entries, and
     * tests draw from 3 + unlockedGames, capped at 5.
     */
    public static byte unlockedGames;
    /**
     * Maps a game menu position to a game id; the constructor fills it with 1, 3, 2, 4, 0.
     * daysSincePlayed and neglectedGame use the same positions.
     */
    public static byte[] gameOrder;
    /**
     * Asks the next loadOverlayText call to leave the panel where it is; that call clears it
     * again.
     */
    public static boolean keepCoachPosition;
    public static int daysElapsed;
    /**
     * 1 once a test has finished today with no missed days pending, and reset to 0 on a new day. A
     * test is refused while it is 1, and the low-score greeting needs it to be 0.
     */
    public static byte testTakenToday;
    /**
     * True when days passed without a test. It starts the welcome-back greeting and lowers the day
     * shown on the graph. If the player quits a game or declines that greeting, a zero score is
     * recorded.
     */
    public static boolean missedDays;
    public static boolean showingTitleCard;
    public static boolean titleCardLeaving;
    public static int titleCardOffset;
    public static boolean blinkOn;
    public static int blinkTimer;
    public static boolean showingCountdown;
    public static int flashPhase;
    public static int flashTimer;
    public static int countdownValue;
    public static int countdownTimer;
    /**
     * Test length in games (3) and the index of the one playing; testGames holds their ids, drawn
     * in enterGame.
     */
    public static int testRounds;
    public static int testRound;
    public static int[] testGames;
    /**
     * Arcade length (5) and position; arcadeGames holds ids 0 to 4 in order.
     */
    public static int arcadeRounds;
    public static int arcadeRound;
    public static int[] arcadeGames;
    /**
     * Remaining arcade lives, set to 5 in enterGame and lowered by timerExpired.
     */
    public static int lives;
    public static int lifeBlinkTimer;
    public static boolean livesActive;
    public static byte arcadeUnlocked;
    public static int testScoreSum;
    public static int arcadeScoreSum;
    /**
     * Score of the round just played, 0 to 100. Test and arcade replace it with the mean over
     * their games before the results.
     */
    public static int score;
    public static int mistakes;
    public static int timeAllowance;
    /**
     * Slot of the newest entry written by the last record method; the results compare the score
     * with the entry before it.
     */
    public static int lastHistoryIndex;
    /**
     * The score counted up on the results card, in 8.8 fixed point, reaching score << 8 when done.
     */
    public static int displayedScore;
    public static int scoreSpeed;
    /**
     * Slide position of the coach panel or result card in 1/256 pixels. coachX runs from
     * -viewWidth << 8 up to 0 and coachY from viewHeight << 8 down to 0 as the panel slides in.
     */
    public static int coachX;
    public static int coachY;
    /**
     * Slide speed in 1/256 pixel per 1024 time units; 256000 is 1000 pixels per second.
     */
    public static int coachSpeed;
    /**
     * Results page: 0 score card, 1 graph, 2 card with trend text; 3 or more leaves the state.
     */
    public static int resultPage;
    /**
     * Time since the counted score reached the real score; image 73 appears once it reaches 300.
     */
    public static int targetReachedTime;
    /**
     * Number of history entries graphed, 7 or 30; barHeights holds one 8.8 fixed-point height per
     * entry.
     */
    public static byte historyLength;
    public static int[] barHeights;
    /**
     * Mean of the positive graphed scores in points, from enterResults; the streak counters
     * compare it with its previous value.
     */
    public static byte averageMark;
    /**
     * Index of the last positive entry among the graphed ones, where the day label is drawn.
     */
    public static int lastHistorySlot;
    /**
     * Counts results in a row whose average rose; at 3 the streak talk runs and resets it.
     */
    public static byte testImprovingStreak;
    public static byte practiceImprovingStreak;
    /**
     * Elapsed time of the last finished round; 300000 units or more selects the slow tip.
     */
    public static int lastRoundTime;
    public static GlyphFont titleFont;
    public static GlyphFont digitFont;
    public static GlyphFont textFont;
    public static int[] loadedGameImages;
    /**
     * Days counted since first play, raised by daysElapsed at start-up and shown on the title and
     * coach cards.
     */
    public static int dayCount = 0;
    /**
     * Score histories: 30 test entries, 7 per practice game and 30 arcade entries. A value of 101
     * is treated as an empty slot by the record methods and the graph.
     */
    public static byte[] testHistory;
    public static byte[][] practiceHistory;
    public static byte[] arcadeHistory;
    /**
     * Days each game, by gameOrder position, has gone unplayed, capped at 127; practice resets it
     * to 0.
     */
    public static byte[] daysSincePlayed;
    public static byte neglectedGame;
    public static byte bestTestScore;
    public static byte[] bestPracticeScores;
    public static byte bestArcadeScore;
    /**
     * Questions per round, set by each start method: 20 for equation and reaction, 10 for memory
     * and sequence, 15 for pattern. roundQuestion counts the answered ones.
     */
    public static int roundQuestions;
    public static int roundQuestion;
    /**
     * Shared time counter in 1/1024 s, reset by each state on entry or on a page change and used
     * for wait times.
     */
    public static int elapsed;
    public static boolean returnToOptions;
    public static boolean returnToMainMenu;
    /**
     * Coach animation clock and timers, in 1/1024 s. Each of mouth, eyes and pose holds a flag
     * plus the times it turns on and off, checked by animateCoach.
     */
    public static int coachMood;
    public static int coachTime;
    public static boolean mouthOpen;
    public static boolean eyesClosed;
    public static boolean posing;
    public static int mouthCloseTime;
    public static int mouthOpenTime;
    public static int blinkEndTime;
    public static int nextBlinkTime;
    public static int poseEndTime;
    public static int nextPoseTime;
    /**
     * Frame count per mood for the loaded coach, filled by loadCoach.
     */
    public static int[] coachFrameCounts = new int[3];
    public static int[] coachImages;
    public static int[] coachDurations;
    public static boolean[] coachFlags;
    /**
     * True while the paged text is still typing. The coach's mouth moves only then, and the pose
     * image is held back.
     */
    public static boolean textTyping;
    public static byte spareFlag;
    /**
     * Which coach talk enterCoach builds and answerCoach acts on, e.g. 1 tutorial start, 16 to 19
     * greetings, 100 game unlock, 301 extras. A value of 0 makes the coach state return to the
     * menu.
     */
    public static int coachEvent;
    /**
     * Pages of the current talk, with their coach, mood, text and soft-key mode; a text of null
     * shows unlockText.
     */
    public static int coachPageCount;
    public static int coachPage;
    public static int[] pageCoaches;
    public static int[] pageMoods;
    public static String[] pageTexts;
    public static int[] pageSoftKeys;
    /**
     * States answerCoach returns when the last page is accepted or declined; 0 means stay in the
     * coach state.
     */
    public static int acceptState;
    public static int declineState;
    /**
     * Coach in place before the talk, restored by exitCoach.
     */
    public static int savedCoach;
    /**
     * Random variant 0 or 1 of a two-part talk, kept so the follow-up event's reply matches the
     * question.
     */
    public static int coachVariant;
    /**
     * 0 when the last talk was accepted, 1 when declined; follow-up events pick their reply text
     * and mood by it.
     */
    public static int lastAnswer;
    public static String unlockText;
    /**
     * Percent chance of each equation difficulty level, summing to 100.
     */
    public static int[] difficultyWeights = new int[5];
    public static int dialogStyle;
    public static short[] mainMenuIcons = null;
    public static short[] optionsMenuIcons = null;
    public static short[] trainMenuIcons = null;
    public static short[] gameMenuIcons = null;
    public static short[] mainMenuIconFrames = null;
    public static short[] optionsMenuIconFrames = null;
    public static short[] trainMenuIconFrames = null;
    public static short[] gameMenuIconFrames = null;
    /**
     * Typewriter text state shared by loadWrapped, advanceScroll, drawPagedText and nextPage: the
     * wrapped lines, the page size in lines and the typing position.
     */
    public static String[] textLines;
    public static GlyphFont typingFont;
    public static int textWidth;
    public static int textHeight;
    public static int linesPerPage;
    public static int pageCount;
    public static int lineCount;
    /**
     * Characters typed on the current line in 8.8 fixed point; drawPagedText shows charProgress >>
     * 8 of them.
     */
    public static int charProgress;
    /**
     * Lines of the current page already typed in full.
     */
    public static int visibleLines;
    public static int currentPage;
    public static boolean pageComplete;
    /**
     * Typing rate added to charProgress per 1024 time units; 5120 is 20 characters per second.
     */
    public static int typingSpeed;
    /**
     * Bounce of the more arrow in 8.8 pixels, cycling from 0 to just under 3.
     */
    public static int arrowBob;
    /**
     * Forces the arrow on the last text page, used when a coach talk has more pages.
     */
    public static boolean moreIndicator;
    /**
     * Wall clock time at start-up; the day number and the hour used for the greeting come from it.
     */
    public static long startTime;
    /**
     * Day numbers counted since the epoch; lastPlayDay becomes today's number at the end of the
     * constructor.
     */
    public static int today;
    public static int lastPlayDay;
    /**
     * The intro shows the language menu while languageMenuShown is set; languageSelectPending
     * makes the first tick of that menu preselect the current language.
     */
    boolean languageMenuShown = false;
    boolean languageSelectPending = true;
    public String[] mainMenuItems;
    public String[] optionsMenuItems;
    public String[] soundMenuItems;
    public String[] languageItems;
    public String[] trainMenuItems;
    public String[] gameMenuItems;
    /**
     * Menu open in the main menu state: 0 main, 1 options, 2 sound, 4 language, 5 mode, 6 game.
     */
    public static int menuLevel = 0;
    /**
     * Set only for soft-key mode 12. paint then draws stage 201 with the soft key images and lives
     * instead of the indicators.
     */
    public static boolean softKeyBarVisible = false;
    public String[] aboutLines;
    /**
     * Per-page tables built by enterCoach for the event, before they are copied into the page
     * fields.
     */
    int[] eventCoaches;
    int[] eventMoods;
    String[] eventTexts;
    int[] eventSoftKeys;

    /**
     * Sets ABT1.chineseText when the current locale code starts with 'z','h'. It reads the first
     * two characters, so every code in Fonts.localeCodes must have at least two.
     */
    private static void updateChineseFlag() {
        char[] cs;
        ABT1.chineseText = (cs = Fonts.localeCodes[Fonts.localeIndex].toCharArray())[0] == 'z' && cs[1] == 'h';
    }

    /**
     * Finds the first code in Fonts.localeCodes that the microedition.locale property starts with,
     * e.g. a property of en-US matches a code en, and makes it current. Returns false, leaving the
     * current locale, when the property is missing or no code matches.
     */
    public static boolean detectLocale() {
        String propVal = System.getProperty("microedition.locale");
        boolean detect = false;

        if (propVal != null) {
            char[] propChars = propVal.toCharArray();

            for (int i = 0; i < Fonts.localeCodes.length; ++i) {
                char[] langChars = Fonts.localeCodes[i].toCharArray();

                // A property shorter than the code cannot start with it, and skipping it keeps the
                // comparison below inside propChars.
                if (propChars.length < langChars.length) {
                    continue;
                }

                int j = 0;

                while ((j < langChars.length) && (propChars[j] == langChars[j])) {
                    j++;
                }

                // j reached the code's length, so every character matched.
                if (j >= langChars.length) {
                    detect = true;
                    Fonts.localeIndex = (byte) i;

                    updateChineseFlag();
                    break;
                }
            }
        }

        return detect;
    }

    /**
     * Player listener for the music. At end of media a looping tune restarts on the same player;
     * otherwise the player is stopped and deallocated and currentMusic is cleared. Exceptions from
     * the player are dropped.
     */
    public final void playerUpdate(Player source, String event, Object data) {
        try {
            if (player != null && event.equals(END_OF_MEDIA)) {
                if (musicLooping) {
                    source.start();
                    return;
                }
                currentMusic = -1;
                source.stop();
                source.deallocate();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws stage id at x,y, choosing by range between image, animation, group and text box.
     * Returns the time the caller should keep: the wrapped position for animations and groups, -1
     * once a non-looping one has finished, and the given time unchanged for images and text boxes.
     */
    public static long drawStage(Graphics graphics, long delta, int id, int x, int y, long time, boolean loop) {
        if (id < 83) {
            ABT1.drawImage(graphics, id, x, y);
        } else if (id < 170) {
            time = drawAnimation(graphics, id, x, y, time, delta, loop);
        } else if (id < 208) {
            time = drawGroup(graphics, x, y, delta, id, time, loop);
        } else {
            drawTextBox(graphics, x, y, id, time);
        }
        return time;
    }

    /**
     * Draws text box id - 208. Row layout of Fonts.spriteInfo: 0 text id, 1 width, 2 height, 3 box
     * colour, 4 text colour, and optional 5 and 6, which move the box left and up. time drives the
     * scroll of text too tall for the box.
     */
    private static void drawTextBox(Graphics graphics, int x, int y, int id, long time) {
        int index = id - 208;
        int textColor = Fonts.spriteInfo[index][4];
        int boxColor = Fonts.spriteInfo[index][3];
        int width = Fonts.spriteInfo[index][1];
        int height = Fonts.spriteInfo[index][2];
        if (Fonts.spriteInfo[index].length >= 6) {
            x -= Fonts.spriteInfo[index][5];
        }
        if (Fonts.spriteInfo[index].length >= 7) {
            y -= Fonts.spriteInfo[index][6];
        }
        // A box colour of 0 or less leaves the background undrawn.
        if (boxColor > 0) {
            ABT1.setPaletteIndex(graphics, boxColor);
            ABT1.drawBox(graphics, x, y, width, height);
        }
        // Lines exist only after preloadStage has wrapped them; a box whose text was released, or
        // that never had text, draws only its background.
        if (Fonts.wrappedTexts[index] != null) {
            // Inset of 2 pixels on each side, the same 4 pixels taken off the width when
            // preloadStage wraps.
            x += 2;
            y += 2;
            width -= 4;
            height -= 4;
            ABT1.setPaletteIndex(graphics, textColor);
            int lineHeight = ABT1.fontHeight(DEFAULT_FONT);
            int scroll = 0;
            // text taller than the box scrolls up after a short delay
            if (Fonts.wrappedTexts[index].length * lineHeight >= height && time > 750L) {
                // fullLines becomes the largest line index, below the line count, whose top still
                // lies inside the box; the lines after it are the overflow.
                int fullLines = 0;
                for (int line = 1; line < Fonts.wrappedTexts[index].length && line * lineHeight < height; line++) {
                    fullLines = line;
                }
                if ((scroll = (int) (-(time - 750L)
                        / ((visibleDuration - 1500L) / ((Fonts.wrappedTexts[index].length - fullLines) * lineHeight))))
                        < height - Fonts.wrappedTexts[index].length * lineHeight) {
                    scroll = height - Fonts.wrappedTexts[index].length * lineHeight;
                }
            }
            // The caller's clip is saved and restored so the text clip does not cut later drawing.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            ABT1.clipTo(graphics, x, y, width, height);
            for (int line = 0; line < Fonts.wrappedTexts[index].length; line++) {
                int lineY;
                // A line whose top is more than a line above the box is skipped; the first line
                // starting below the box ends the loop.
                if ((lineY = y + lineHeight * line + scroll) > y - lineHeight) {
                    if (lineY > height + y) {
                        break;
                    }
                    ABT1.drawPaletteText(graphics, Fonts.wrappedTexts[index][line], x, lineY, textColor, 0);
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    /**
     * Finds the frame covering time within the animation's length and draws its sprite, moving its
     * offset from the previous frame's x,y toward this frame's as the frame progresses. An empty
     * animation returns 0 when looping and -1 otherwise. A non-looping one at or past its length
     * returns -1 without drawing.
     */
    private static long drawAnimation(Graphics graphics, int id, int x, int y, long time, long delta, boolean loop) {
        short[][] frames;
        if ((frames = Fonts.animations[id - 83]).length == 0) {
            if (loop) {
                return 0L;
            }
            return -1L;
        }
        // Also leaves this animation's visible frame time in visibleDuration for text boxes drawn
        // inside it.
        long length = animationLength(id);
        if (time >= length && !loop) {
            return -1L;
        }
        long position = time % length;
        int frameEnd = 0;
        short[] frame = null;
        short duration = 0;
        int index = 0;
        // Walks the frames adding durations until frameEnd passes position; index ends one past
        // the found frame. Example: durations 100 and 200 with position 150 take frameEnd to 100,
        // then 300; index 2 is stepped back to 1, and frameStart is 300 - 200 = 100.
        for (; index < frames.length && position >= frameEnd; frameEnd += duration, index++) {
            duration = (frame = frames[index])[frameDurationIndex];
        }
        index--;
        long frameStart = frameEnd - duration;
        short previousX = 0;
        short previousY = 0;
        // The first frame has no predecessor, so its offset grows from 0,0.
        if (index > 0) {
            short[] previous;
            if ((previous = frames[index - 1]).length > frameXIndex) {
                previousX = previous[frameXIndex];
            }
            if (previous.length > frameYIndex) {
                previousY = previous[frameYIndex];
            }
        }
        short sprite = frame[frameSpriteIndex];
        short frameX = 0;
        short frameY = 0;
        // Frames may leave out the x and y columns; missing ones count as 0.
        if (frame.length > frameXIndex) {
            frameX = frame[frameXIndex];
        }
        if (frame.length > frameYIndex) {
            frameY = frame[frameYIndex];
        }
        // progress runs from 0 up to the frame's duration. Example: previous x 0, this x 20,
        // duration 100 and progress 50 draw the sprite at x + 10. The child gets progress as its
        // own time and loops, so a nested animation restarts with each frame.
        int progress = (int) (position - frameStart);
        // interpolate between the previous frame's offset and this one
        drawStage(graphics, delta, sprite, x + (previousX + (frameX - previousX) * progress / duration),
                y + (previousY + (frameY - previousY) * progress / duration), progress, true);
        return position;
    }

    /**
     * Length of a stage in frame duration units: 0 for images and text boxes, the summed frame
     * durations of an animation, and for a group its longest child. Each call resets
     * visibleDuration first, and an animation then adds the durations of frames whose sprite is
     * not -1.
     */
    public static long animationLength(int id) {
        visibleDuration = 0L;
        if (id < 83) {
            return 0L;
        }
        if (id < 170) {
            id -= 83;
            short[][] frames = Fonts.animations[id];
            long length = 0L;
            for (int k = 0; k < frames.length; k++) {
                short duration = frames[k][frameDurationIndex];
                // A sprite of -1 is an empty frame: it adds to the length but not to the visible
                // time.
                if (frames[k][frameSpriteIndex] != -1) {
                    visibleDuration += duration;
                }
                length += duration;
            }
            return length;
        }
        if (id < 208) {
            id -= 170;
            long length = 0L;
            // Each child call resets visibleDuration, so after a group it holds what the last
            // child measured.
            for (int k = 0; k < Fonts.groups[id].length; k++) {
                long childLength;
                if ((childLength = animationLength(Fonts.groups[id][k])) > length) {
                    length = childLength;
                }
            }
            return length;
        }
        return 0L;
    }

    /**
     * Draws every child of group id - 170 at the same x,y with the group's wrapped time. Children
     * are drawn without looping, so an animation shorter than the group disappears for the rest of
     * each cycle while images stay.
     */
    private static long drawGroup(Graphics graphics, int x, int y, long delta, int id, long time, boolean loop) {
        long length = animationLength(id);
        id -= 170;
        // The test is > rather than >=, so at a time equal to the length the group draws once
        // more, with its position wrapped to 0.
        if (time > length && !loop) {
            return -1L;
        }
        long position;
        // A group of only images or text boxes has length 0; the position is fixed at 0 so no
        // modulo by zero occurs.
        if (length == 0L) {
            position = 0L;
        } else {
            position = time % length;
        }
        for (int k = 0; k < Fonts.groups[id].length; k++) {
            drawStage(graphics, delta, Fonts.groups[id][k], x, y, position, false);
        }
        return position;
    }

    /**
     * Readies a stage before drawing. It loads an image, recurses through a group's children or an
     * animation's frame sprites, or, for a text box, wraps its text once into Fonts.wrappedTexts.
     * releaseStage undoes each step.
     */
    public static void preloadStage(int id) {
        if (id >= 208) {
            int index = id - 208;
            // An already wrapped box keeps its lines, so preloading it twice costs nothing.
            if (Fonts.wrappedTexts[index] == null) {
                int textId;
                // A negative text id means the box has no text and stays unwrapped.
                if ((textId = Fonts.spriteInfo[index][0]) < 0) {
                    return;
                }
                String text = Fonts.spriteTexts[textId];
                int width = Fonts.spriteInfo[index][1];
                Fonts.wrappedTexts[index] = ABT1.wrapLines(text, width - 4, DEFAULT_FONT);
            }
            return;
        }
        if (id >= 170) {
            int index = id - 170;
            for (int k = 0; k < Fonts.groups[index].length; k++) {
                preloadStage(Fonts.groups[index][k]);
            }
            return;
        }
        if (id >= 83) {
            int index = id - 83;
            for (int k = 0; k < Fonts.animations[index].length; k++) {
                preloadStage(Fonts.animations[index][k][frameSpriteIndex]);
            }
            return;
        }
        ABT1.loadImage(id);
    }

    /**
     * Reverses preloadStage: frees images through the same recursion and drops a text box's
     * wrapped lines, so the next preloadStage wraps it again.
     */
    public static void releaseStage(int id) {
        if (id >= 208) {
            Fonts.wrappedTexts[id - 208] = null;
            return;
        }
        if (id >= 170) {
            int index = id - 170;
            for (int k = 0; k < Fonts.groups[index].length; k++) {
                releaseStage(Fonts.groups[index][k]);
            }
            return;
        }
        if (id >= 83) {
            int index = id - 83;
            for (int k = 0; k < Fonts.animations[index].length; k++) {
                releaseStage(Fonts.animations[index][k][frameSpriteIndex]);
            }
            return;
        }
        ABT1.releaseImage(id);
    }

    /**
     * Width of a stage taken from its first element: an animation's first frame sprite, a group's
     * first child, a text box's stored width, or the image width. An animation or group must have
     * at least one frame or child.
     */
    public static int stageWidth(int id) {
        if (id >= 83 && id < 170) {
            return stageWidth(Fonts.animations[id - 83][0][frameSpriteIndex]);
        }
        if (id >= 170 && id < 208) {
            return stageWidth(Fonts.groups[id - 170][0]);
        }
        if (id >= 208) {
            return Fonts.spriteInfo[id - 208][1];
        }
        return ABT1.imageWidth(id);
    }

    /**
     * Height by the same rules as stageWidth, using a text box's stored height.
     */
    public static int stageHeight(int id) {
        if (id >= 83 && id < 170) {
            return stageHeight(Fonts.animations[id - 83][0][frameSpriteIndex]);
        }
        if (id >= 170 && id < 208) {
            return stageHeight(Fonts.groups[id - 170][0]);
        }
        if (id >= 208) {
            return Fonts.spriteInfo[id - 208][2];
        }
        return ABT1.imageHeight(id);
    }

    /**
     * Builds the canvas and the shared static state: screen layout, history arrays, saved progress
     * and language, and the three glyph fonts. It then counts the days since the last play to age
     * the score history and the per-game counters. state starts at 1 and starting is true, so the
     * first tick of run enters the intro.
     */
    public BrainTrainerCanvas(ABT1 owner) {
        super(false);
        setFullScreenMode(true);
        instance = this;
        midlet = owner;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Unlocked so sizeChanged may take new sizes; nothing else here locks it.
        setSizeLocked(false);
        errorMessage = null;
        fatalError = false;
        setCanvasSize(screenWidth, screenHeight);
        gameOrder = new byte[5];
        loadedGameImages = new int[ABT1.gameImages.length];
        testHistory = new byte[30];
        practiceHistory = new byte[5][7];
        arcadeHistory = new byte[30];
        daysSincePlayed = new byte[5];
        bestPracticeScores = new byte[5];
        // With no saved progress, the language menu is forced and the music level is set to 0;
        // detectLocale still preselects a matching language for that menu.
        if (!ABT1.loadProgress()) {
            if (!detectLocale()) {
                Fonts.chooseLanguage = true;
            }
            Fonts.chooseLanguage = true;
            Fonts.musicLevel = 0;
        }
        updateChineseFlag();
        instance = this;
        Fonts.loadLanguage(Fonts.localeIndex);
        softKeyStackSize = 0;
        softKeyMode = 0;
        activeSoftKeyMode = 0;
        rightIndicatorVisible = false;
        leftIndicatorVisible = false;
        // Saves right away, so the locale and music level chosen above are stored.
        ABT1.saveProgress();
        titleFont = new GlyphFont();
        digitFont = new GlyphFont();
        textFont = new GlyphFont();
        ABT1.loadImage(9);
        titleFont.load(9,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ?!.,0123456789&+-*><=/():\u00e0\u00e1\u00e2\u00e4\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f6\u009c\u00f9\u00fa\u00fb\u00fc\u00ff\u00f1\u00e7\u00df\u00bf\u00a1\u0080'",
                80, 1);
        titleFont.setUpperCase(true);
        ABT1.loadImage(7);
        digitFont.load(7, "0123456789/", 11, 1);
        ABT1.loadImage(6);
        textFont.load(6,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?!.,:;0123456789'%&\u00e0\u00e1\u00e2\u00e4\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f6\u009c\u00f9\u00fa\u00fb\u00fc\u00ff\u00f1\u00e7\u00df\u00bf\u00a1\u0080-",
                100, 1);
        returnToOptions = false;
        returnToMainMenu = false;
        ABT1.loadImage(80);
        ABT1.loadImage(68);
        ABT1.loadImage(69);
        // Menu and unlock order of the games: menu position k plays game id order[k].
        final byte[] order = { 1, 3, 2, 4, 0 };
        for (int i = 0; i < 5; ++i) {
            gameOrder[i] = order[i];
        }
        missedDays = false;
        startTime = System.currentTimeMillis();
        // Whole days since the epoch from the millisecond clock; e.g. 1.5 days of milliseconds
        // gives day 1.
        today = (int) (startTime / 86400000L);
        if (tutorialActive) {
            daysElapsed = 0;
        } else {
            // daysSince returns 0 when the saved day lies after today, so a clock set back never
            // gives a negative gap.
            daysElapsed = daysSince(lastPlayDay, today);
        }
        if (daysElapsed > 0) {
            // A gap counts as missed unless it is exactly one day and the test of the last play
            // day was taken.
            if (testTakenToday != 1 || daysElapsed > 1) {
                missedDays = true;
            }
            // days without a test count as zero scores
            for (int i = 1; i < daysElapsed; i++) {
                // For 3 elapsed days this records 2 zero scores, one for each day strictly between
                // the last play day and today.
                recordScore(0);
            }
            dayCount += daysElapsed;
            // Only the 2 + unlockedGames unlocked games age, by gameOrder position; each counter
            // stops at 127 to stay within a byte.
            for (int i = 0; i < unlockedGames + 2; i++) {
                if (daysSincePlayed[i] + daysElapsed < 127) {
                    daysSincePlayed[i] += daysElapsed;
                } else {
                    daysSincePlayed[i] = 127;
                }
            }
            // A new day allows a new test.
            testTakenToday = 0;
        }
        lastPlayDay = today;
        state = 1;
    }

    /**
     * Forgets the text without freeing image 78, and sets typingSpeed to 5120, which charProgress
     * counts in 8.8 fixed point: 20 characters per 1024 time units.
     */
    private static void resetText() {
        textLines = null;
        typingFont = null;
        linesPerPage = 0;
        typingSpeed = 5120;
    }

    private static void clearText() {
        releaseText();
    }

    /**
     * Frees the arrow image 78 and the wrapped lines; clearText calls it.
     */
    private static void releaseText() {
        ABT1.releaseImage(78);
        if (textLines != null) {
            for (int i = 0; i < textLines.length; ++i) {
                if (textLines[i] != null) {
                    textLines[i] = null;
                }
            }
            textLines = null;
        }
        typingFont = null;
    }

    /**
     * Wraps text to width for the typewriter and resets paging. Image 78's height is taken off the
     * height to leave room for the arrow, and lines are a glyph height plus 1 apart. pageCount
     * rounds up: 7 lines at 3 per page gives 1 + 2 = 3 pages, while 6 lines gives 3 - 1 = 2. The
     * height must fit at least one line, since linesPerPage is a divisor.
     */
    private static void loadWrapped(String text, GlyphFont font, int width, int height) {
        typingFont = font;
        ABT1.loadImage(78);
        textWidth = width;
        textHeight = height - ABT1.imageHeight(78);
        textLines = ABT1.wrapText(text, textWidth, typingFont);
        lineCount = textLines.length;
        linesPerPage = textHeight / (typingFont.glyphHeight + 1);
        pageCount = 1 + lineCount / linesPerPage;
        if (lineCount % linesPerPage == 0) {
            pageCount--;
        }
        charProgress = 0;
        visibleLines = 0;
        currentPage = 1;
        pageComplete = false;
        arrowBob = 0;
        moreIndicator = false;
    }

    /**
     * Draws the current page at x,y: fully typed lines whole, then the line being typed cut to
     * charProgress >> 8 characters. Once the page is done and more follows, it adds the bobbing
     * arrow in the lower right.
     */
    private static void drawPagedText(Graphics graphics, int x, int y) {
        int first;
        int last;
        if ((last = (first = (currentPage - 1) * linesPerPage) + linesPerPage) >= lineCount) {
            last = lineCount;
        }
        int line;
        for (line = first; line < first + visibleLines; line++) {
            typingFont.drawText(graphics, textLines[line], x, y + (line - first) * (typingFont.glyphHeight + 1), -1);
        }
        // The typed line exists only while the page still has lines left; after that, line is past
        // the page and nothing more is drawn.
        if (first + visibleLines < last) {
            typingFont.drawText(graphics, textLines[line], x, y + (line - first) * (typingFont.glyphHeight + 1),
                    charProgress >> 8);
        }
        // moreIndicator keeps the arrow on the last text page when a coach talk has another page.
        if (pageComplete && (currentPage < pageCount || moreIndicator)) {
            ABT1.drawImage(graphics, 78, x + textWidth - ABT1.imageWidth(78) - 3, y + textHeight - (arrowBob >> 8));
        }
    }

    /**
     * Types the page at typingSpeed. charProgress gains typingSpeed * delta / 1024, and once its
     * whole part reaches the current line's length, the line counts as typed and the next starts.
     * The page completes when linesPerPage lines are typed or the text's last line is reached. The
     * arrow bob advances even when nothing is typing.
     */
    private static void advanceScroll(int delta) {
        int first;
        int last;
        if ((last = (first = (currentPage - 1) * linesPerPage) + linesPerPage) >= lineCount) {
            last = lineCount;
        }
        if (first + visibleLines < last) {
            charProgress += typingSpeed * delta / 1024;
            if (charProgress >> 8 >= textLines[first + visibleLines].length()) {
                visibleLines++;
                charProgress = 0;
                if (visibleLines >= linesPerPage) {
                    pageComplete = true;
                } else if (first + visibleLines >= lineCount) {
                    visibleLines = lineCount - first - 1;
                    charProgress = textLines[first + visibleLines].length() << 8;
                    pageComplete = true;
                }
            }
        }
        // The arrow moves 10 pixels per 1024 units (2560 in 8.8) and wraps at 3, so it bounces
        // through 0 to 2 pixels about every 0.3 s.
        arrowBob += 2560 * delta / 1024;
        if (arrowBob >> 8 >= 3) {
            arrowBob = 0;
        }
    }

    /**
     * Key handler for paged text: the first press completes the current page at once, and the next
     * turns to the following page. Does nothing when no text is loaded or the last page is already
     * complete.
     */
    private static void nextPage() {
        if (textLines != null && !isLastPageFull()) {
            if (pageComplete) {
                currentPage++;
                visibleLines = 0;
                charProgress = 0;
                pageComplete = false;
                return;
            }
            // show the rest of the current page at once
            int first = (currentPage - 1) * linesPerPage;
            visibleLines = linesPerPage;
            if (first + visibleLines >= lineCount) {
                visibleLines = lineCount - first - 1;
                charProgress = textLines[first + visibleLines].length() << 8;
            }
            pageComplete = true;
        }
    }

    private static void setMoreIndicator(boolean flag) {
        moreIndicator = flag;
    }

    /**
     * True while the page is still typing; the results, coach and overlay updates copy it into
     * textTyping.
     */
    private static boolean pageNotFull() {
        if (!pageComplete) {
            return true;
        }
        return false;
    }

    /**
     * True once the last page is fully shown; the results and coach screens only move on then.
     */
    private static boolean isLastPageFull() {
        if (pageComplete && currentPage >= pageCount) {
            return true;
        }
        return false;
    }

    /**
     * Centres a view of width by height in the screen, derives its half sizes and centre, then
     * places the progress bar. Example: a 176-wide screen with a 128-wide view gives viewX (176 -
     * 128) >> 1 = 24 and centerX 24 + 64 = 88.
     */
    private void setCanvasSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        viewX = screenWidth - viewWidth >> 1;
        viewY = screenHeight - viewHeight >> 1;
        centerX = viewX + halfWidth;
        centerY = viewY + halfHeight;
        layoutProgressBar();
    }

    /**
     * The bar sits 8 pixels in from each side and 15 above the bottom; e.g. on a 176 by 208 screen
     * it spans x 8 to 168 at y 193.
     */
    private static void layoutProgressBar() {
        progressWidth = screenWidth - 16;
        progressX = centerX - (progressWidth >> 1);
        progressY = screenHeight - progressBarHeight();
    }

    public static int progressBarHeight() {
        return 15;
    }

    /**
     * Takes the new size unless sizeLocked is set; the view stays equal to the whole screen.
     */
    protected final void sizeChanged(int width, int height) {
        if (!sizeLocked) {
            screenWidth = width;
            screenHeight = height;
            setCanvasSize(width, height);
        }
    }

    /**
     * Saves the current mode and switches to mode. Mode 0 is never saved, because popSoftKeyMode
     * falls back to 0 by itself. Example: from 0, pushing 6 then 2 leaves 6 on the stack and the
     * mode at 2; two pops give 6 then 0, and a third returns false.
     */
    private static void pushSoftKeyMode(byte mode) {
        if (softKeyMode != 0 && softKeyStackSize < 10) {
            softKeyStack[softKeyStackSize++] = softKeyMode;
        }
        softKeyMode = mode;
    }

    /**
     * Restores the last saved mode, or 0 when none is saved; returns false only when already at 0
     * with nothing saved.
     */
    private static boolean popSoftKeyMode() {
        if (softKeyStackSize > 0) {
            softKeyMode = softKeyStack[--softKeyStackSize];
            return true;
        }
        if (softKeyMode != 0) {
            softKeyMode = 0;
            return true;
        }
        return false;
    }

    /**
     * Hides both indicators; run calls it before applySoftKeyMode so no indicator from the old
     * mode stays.
     */
    private static void clearSoftKeys() {
        rightIndicatorVisible = false;
        leftIndicatorVisible = false;
        activeSoftKeyMode = 0;
    }

    /**
     * Sets which soft-key hints paint draws for a mode: 2, 3, 6 and 8 show both indicators, 4, 5
     * and 11 the left one, 7 the right one, and other modes none. Mode 12 also turns on the
     * in-game soft key bar, which paint draws instead of the indicators.
     */
    private static void applySoftKeyMode(byte mode) {
        softKeyBarVisible = false;
        if (mode == 12) {
            softKeyBarVisible = true;
        }
        switch (mode) {
            case 2:
            case 3:
            case 6:
            case 8:
                rightIndicatorVisible = true;
                leftIndicatorVisible = true;
                break;
            case 4:
            case 5:
            case 11:
                rightIndicatorVisible = false;
                leftIndicatorVisible = true;
                break;
            case 7:
                rightIndicatorVisible = true;
                leftIndicatorVisible = false;
                break;
            case 12:
                rightIndicatorVisible = true;
                leftIndicatorVisible = true;
                softKeyBarVisible = true;
                break;
            default:
                break;
        }
        activeSoftKeyMode = mode;
    }

    private static void setSizeLocked(boolean locked) {
        sizeLocked = locked;
    }

    /**
     * Called through hideNotify, and synchronized with tickState so it never lands in the middle
     * of an update. It clears keys, releases the music while keeping currentMusic for
     * resumeFromPause, and pushes mode 7 for the paused screen. Ignored while the size is locked
     * or the game is already paused.
     */
    public final synchronized void pauseGame() {
        if (!sizeLocked && !paused) {
            clearKeys();
            paused = true;
            int music = currentMusic;
            ABT1.releaseMusic();
            currentMusic = music;
            pushSoftKeyMode((byte) 7);
        }
    }

    /**
     * Called through showNotify. It only clears keys; the game stays paused until run sees fire or
     * the accept soft key.
     */
    public final synchronized void resumeGame() {
        if (!sizeLocked) {
            clearKeys();
        }
    }

    /**
     * Pops the mode 7 pushed by pauseGame, clears keys and restarts the remembered tune with its
     * loop flag.
     */
    private void resumeFromPause() {
        popSoftKeyMode();
        clearKeys();
        paused = false;
        if (currentMusic != -1) {
            playMusicFor(currentMusic, musicLoopRequested);
        }
    }

    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The run loop exits at its next check once thread is null, and then ends the program.
     */
    public final void stopThread() {
        thread = null;
    }

    /**
     * Shows the loading bar at 0 of steps - 1, the divisor paint uses; e.g. 7 steps fill the bar
     * after 6 advances.
     */
    private static void startProgress(int steps) {
        progressVisible = true;
        progressValue = 0;
        progressMax = steps - 1;
    }

    /**
     * Moves the bar one step, stopping at the end, then repaints only its 3-pixel strip and
     * services the repaint at once, so the bar updates during loading work on the loop thread.
     */
    public static void advanceProgress() {
        if (progressValue < progressMax) {
            progressValue++;
        }
        instance.repaint(progressX, progressY, progressWidth, 3);
        instance.serviceRepaints();
    }

    private static void hideProgress() {
        progressVisible = false;
    }

    /**
     * Draws a frame once the thread exists. fatalError shows the error screen alone. Otherwise it
     * draws the paused text, the loading text while starting, or the current state unless a state
     * change is pending. It then adds the loading bar if shown, or else the soft key bar or the
     * two indicators.
     */
    public final void paint(Graphics graphics) {
        if (thread != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setFont(DEFAULT_FONT);
            if (fatalError) {
                Fonts.clearScreen(graphics, 0, 0, 0);
                ABT1.drawColoredText(graphics, errorMessage, 0, 0, 255, 255, 255, 0);
                return;
            }
            if (paused) {
                String text = ABT1.lookupText(Fonts.TEXT_PAUSED);
                Fonts.clearScreen(graphics, 0, 0, 0);
                ABT1.drawCenteredText(graphics, text, centerX, centerY - ABT1.fontHeight(graphics.getFont()) / 2, 255, 255,
                        255, 0);
            } else {
                if (starting) {
                    String text = ABT1.lookupText(Fonts.TEXT_LOADING);
                    Fonts.clearScreen(graphics, 0, 255, 255);
                    ABT1.drawCenteredText(graphics, text, centerX, centerY - ABT1.fontHeight(graphics.getFont()) / 2, 0, 0, 0,
                            0);
                } else if (stateChanging == 0) {
                    drawStateLayer(graphics);
                }
                if (progressVisible) {
                    ABT1.setRgb(graphics, 255, 255, 0);
                    graphics.fillRect(progressX, progressY, progressWidth, 3);
                    ABT1.setPaletteIndex(graphics, 0);
                    // Filled width is progressValue * width / progressMax less the 2-pixel border;
                    // e.g. step 3 of 6 on a 160-pixel bar fills 78.
                    graphics.fillRect(progressX + 1, progressY + 1, progressValue * progressWidth / progressMax - 2, 1);
                }
            }
            if (!progressVisible) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (softKeyBarVisible) {
                    // Bar stage 201, preloaded by enterGame, is drawn at time 0 so it never
                    // animates.
                    drawStage(graphics, frameDelta, 201, 0, 0, 0L, true);
                    // The accept soft-key image is shown while 0x20 is held or the help overlay
                    // is open. It is positioned using image 81's size.
                    if ((keysHeld & 0x20) != 0 || helpShown) {
                        ABT1.drawImage(graphics, 71, (viewWidth >> 1) - (ABT1.imageWidth(81) >> 1),
                                viewHeight - ABT1.imageHeight(81));
                    }
                    if ((keysHeld & 0x40) != 0) {
                        ABT1.drawImage(graphics, 67,
                                (viewWidth >> 1) + (ABT1.imageWidth(81) >> 1) - ABT1.imageWidth(67),
                                viewHeight - ABT1.imageHeight(81));
                    }
                    // In arcade with lives active, the lives icon switches between images 75 and
                    // 76 every 128 units while lifeBlinkTimer counts down from the 1024 set on
                    // losing a life; the count is then drawn beside it.
                    if (gameMode == 2 && livesActive) {
                        // This timer is counted down in paint, not in an update method.
                        lifeBlinkTimer -= frameDelta;
                        if (lifeBlinkTimer < 0) {
                            lifeBlinkTimer = 0;
                        }
                        int iconX = viewX + ABT1.imageWidth(68);
                        int iconY = viewHeight - ABT1.imageHeight(68);
                        if ((lifeBlinkTimer & 0x80) != 0) {
                            ABT1.drawImage(graphics, 75, iconX, iconY);
                        } else {
                            ABT1.drawImage(graphics, 76, iconX, iconY);
                        }
                        String text = ABT1.formatText("x$", lives);
                        textFont.drawText(graphics, text, iconX + 1 + ABT1.imageWidth(76),
                                iconY - 4 + textFont.glyphHeight / 2, -1);
                    }
                    if (state == 3 && currentGame != null) {
                        currentGame.paintHint(graphics);
                        return;
                    }
                } else {
                    if (rightIndicatorVisible) {
                        // Image 21 holds both 11 by 9 indicators stacked: row 0 is drawn on the
                        // right and row 9 on the left.
                        ABT1.drawRegion(graphics, 21, screenWidth - 11 - 3, progressY + 3 + 2, 0, 0, 11, 9, 0);
                    }
                    if (leftIndicatorVisible) {
                        ABT1.drawRegion(graphics, 21, 3, progressY + 3 + 2, 0, 9, 11, 9, 0);
                    }
                }
            }
        }
    }

    /**
     * Synchronized with tickState, so a frame never draws a state that the loop thread is halfway
     * through updating.
     */
    private synchronized void drawStateLayer(Graphics graphics) {
        switch (state) {
            case 1:
                drawIntroLayer(graphics);
                return;
            case 2:
                drawMainMenuLayer(graphics);
                return;
            case 3:
                drawGameLayer(graphics);
                return;
            case 4:
                drawResultsLayer(graphics);
                return;
            case 5:
                drawAbout(graphics);
                return;
            case 11:
                drawCoachLayer(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Main loop on the thread from startThread. Each pass is one tick: it measures the time, takes
     * the queued keys, and updates or handles the error and pause keys. It then applies the
     * soft-key mode, paints, and waits out the rest of 20 ms.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (thread != null) {
            long currentTimeMillis;
            // Milliseconds scaled to 1/1024 s; e.g. 50 ms gives 51. The clamp to 127 keeps a long
            // stall from jumping every timer ahead at once.
            frameDelta = (int) (((currentTimeMillis = System.currentTimeMillis()) - lastFrameTime) * 1024L / 1000L);
            if (frameDelta < 1) {
                frameDelta = 1;
            } else if (frameDelta > 127) {
                frameDelta = 127;
            }
            lastFrameTime = currentTimeMillis;
            // Presses that came during the last tick are taken now, so the reset below keeps them.
            synchronized (keyLock) {
                keysPressed |= keysQueued;
                keysQueued = 0;
            }
            if (fatalError) {
                // After a fatal error, fire (0x10) or the accept soft key (0x20) ends the program.
                if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20) != 0) {
                    midlet.quit();
                }
            } else if (paused) {
                // While paused, fire or the accept soft key resumes; all other keys are dropped.
                if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20) != 0) {
                    resumeFromPause();
                }
            } else {
                try {
                    // Any exception from a state becomes the error screen with its text, rather
                    // than ending the thread.
                    tickState();
                } catch (Exception e) {
                    fatalError = true;
                    errorMessage = e.toString();
                    e.printStackTrace();
                }
            }
            // Cleared after the update, so each press is handled in one tick only.
            keysPressed = 0;
            // Soft-key mode changes made during the tick are applied here, once.
            if (activeSoftKeyMode != softKeyMode) {
                clearSoftKeys();
                applySoftKeyMode(softKeyMode);
                activeSoftKeyMode = softKeyMode;
            }
            // Repaints the whole screen and waits for it, so drawing and the next update never
            // overlap.
            repaint(0, 0, screenWidth, screenHeight);
            serviceRepaints();
            Thread.yield();
            // Yields until 20 ms have passed since the tick began, keeping the loop under about 50
            // ticks per second.
            while (System.currentTimeMillis() - currentTimeMillis < 20L) {
                Thread.yield();
            }
        }
        // Reached after stopThread clears thread; leaving the loop quits the program.
        midlet.quit();
    }

    protected final void hideNotify() {
        pauseGame();
    }

    protected final void showNotify() {
        resumeGame();
    }

    /**
     * Held bits change at once; the press itself is queued under keyLock and reaches keysPressed
     * on the next tick.
     */
    protected final void keyPressed(final int keyCode) {
        final int flag = keyToFlag(keyCode);
        if (flag != 0) {
            keysHeld |= flag;
            synchronized (keyLock) {
                keysQueued |= flag;
            }
        }
    }

    protected final void keyReleased(final int keyCode) {
        keysHeld &= ~keyToFlag(keyCode);
    }

    /**
     * Turns a key code into bits: 0x20 and 0x40 for codes -22 and -21, which skip the game-action
     * check; 0x80 for star, 0x100 for pound, 0x200 for 0, and 0x400 doubling up to 0x40000 for 1
     * to 9. Other keys add the game-action bits: up 1, right 2, left 4, down 8, fire 0x10. A digit
     * the device also maps to a game action sets both bits, and unknown keys give 0.
     */
    private int keyToFlag(final int keyCode) {
        int flag = 0;
        boolean softKey = false;
        switch (keyCode) {
            case -22: {
                softKey = true;
                flag = 32;
                break;
            }
            case -21: {
                softKey = true;
                flag = 64;
                break;
            }
            case KEY_POUND: {
                flag = 256;
                break;
            }
            case KEY_STAR: {
                flag = 128;
                break;
            }
            case KEY_NUM0: {
                flag = 512;
                break;
            }
            case KEY_NUM1: {
                flag = 1024;
                break;
            }
            case KEY_NUM2: {
                flag = 2048;
                break;
            }
            case KEY_NUM3: {
                flag = 4096;
                break;
            }
            case KEY_NUM4: {
                flag = 8192;
                break;
            }
            case KEY_NUM5: {
                flag = 16384;
                break;
            }
            case KEY_NUM6: {
                flag |= 0x8000;
                break;
            }
            case KEY_NUM7: {
                flag = 65536;
                break;
            }
            case KEY_NUM8: {
                flag |= 0x20000;
                break;
            }
            case KEY_NUM9: {
                flag = 262144;
                break;
            }
        }
        if (!softKey) {
            switch (getGameAction(keyCode)) {
                case UP: {
                    flag |= 0x1;
                    break;
                }
                case LEFT: {
                    flag |= 0x4;
                    break;
                }
                case RIGHT: {
                    flag |= 0x2;
                    break;
                }
                case DOWN: {
                    flag |= 0x8;
                    break;
                }
                case FIRE: {
                    flag |= 0x10;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Clears the held bits and this tick's pressed bits; presses still waiting in keysQueued
     * arrive on the next tick.
     */
    private static void clearKeys() {
        keysHeld = 0;
        keysPressed = 0;
    }

    /**
     * One update of the current state. When the update returns a nonzero state, exitState runs now
     * and stateChanging is set. The next tick then runs enterState for the new state instead of an
     * update, and clears the flag. On the first tick, starting routes here to enter the intro.
     */
    private synchronized void tickState() {
        if (!starting && stateChanging == 0) {
            byte next = 0;
            switch (state) {
                case 1:
                    next = updateIntro();
                    break;
                case 2:
                    next = updateMainMenu();
                    break;
                case 3:
                    next = updateGame();
                    break;
                case 4:
                    next = updateResults();
                    break;
                case 5:
                    next = updateAbout();
                    break;
                case 11:
                    next = updateCoach();
                    break;
                default:
                    break;
            }
            // Returning the current state's own number still runs exit and enter, which the coach
            // state uses to show a follow-up event.
            if (next != 0) {
                stateChanging = 1;
                exitState();
                state = next;
            }
            return;
        }
        enterState();
        stateChanging = 0;
        starting = false;
    }

    /**
     * Keys are cleared after entering, so presses made during loading do not act on the new state.
     */
    private void enterState() {
        switch (state) {
            case 1:
                enterIntro();
                break;
            case 2:
                enterMainMenu();
                break;
            case 3:
                enterGame();
                break;
            case 4:
                enterResults();
                break;
            case 5:
                enterAbout();
                break;
            case 11:
                enterCoach();
                break;
            default:
                break;
        }
        clearKeys();
    }

    /**
     * Garbage is collected after the exit method frees its images and tables, before the next
     * state loads.
     */
    private void exitState() {
        switch (state) {
            case 1:
                exitIntro();
                break;
            case 2:
                exitMainMenu();
                break;
            case 3:
                exitGame();
                break;
            case 4:
                exitResults();
                break;
            case 5:
                exitAbout();
                break;
            case 11:
                exitCoach();
                break;
            default:
                break;
        }
        System.gc();
    }

    private void enterIntro() {
        // Forces a paint of the loading screen before the loads below begin.
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
        // Sets up the loading bar for 7 steps. Image loads are expected to call advanceProgress for
        // each step.
        startProgress(7);
        ABT1.loadImage(21);
        hideProgress();
        ABT1.loadImage(5);
        preloadStage(171);
        // Colours and bar size handed to ABT1 before any menu or dialog opens.
        ABT1.setFillColor(100, 100, 100);
        ABT1.setBarSize(5, 8);
        ABT1.setTextColor(255, 255, 255);
        ABT1.setShadowColor(100, 100, 100);
        ABT1.setBorderColor(255, 0, 0);
        ABT1.setHighlightColor(255, 255, 0);
        elapsed = 0;
    }

    private static void exitIntro() {
        ABT1.releaseImage(5);
        releaseStage(171);
    }

    /**
     * Draws the language menu over black while it is open. Otherwise step 0 shows image 5 centred
     * on white, step 1 the stage 171 animation at time 0, step 3 the sound dialog, and other steps
     * nothing.
     */
    private void drawIntroLayer(Graphics graphics) {
        if (languageMenuShown) {
            Fonts.clearScreen(graphics, 0, 0, 0);
            ABT1.drawMenu(graphics);
            return;
        }
        switch (introStep) {
            case 0:
                Fonts.clearScreen(graphics, 255, 255, 255);
                ABT1.drawImage(graphics, 5, centerX - ABT1.imageWidth(5) / 2, centerY - ABT1.imageHeight(5) / 2);
                return;
            case 1:
                Fonts.clearScreen(graphics, 255, 255, 255);
                drawStage(graphics, frameDelta, 171, 0, 0, 0L, false);
                break;
            case 2:
                break;
            case 3:
                Fonts.clearScreen(graphics, 0, 0, 0);
                ABT1.drawDialog(graphics);
            default:
                return;
        }
    }

    /**
     * One intro tick. The intro moves through its steps on keys or time and asks for the language
     * and the sound once each. From step 4 it returns 11 with coachEvent set to the greeting for
     * this session, and it returns 0 while it stays.
     */
    private byte updateIntro() {
        elapsed += frameDelta;
        int advance = 0;
        if (languageMenuShown) {
            // Runs once, on the first tick the menu is open, to preselect the current language.
            if (languageSelectPending) {
                ABT1.setMenuSelection(Fonts.localeIndex);
                languageSelectPending = false;
            }
            int selection = ABT1.updateMenu(keysPressed, frameDelta);
            // Fire or the accept soft key confirms the language. The new text set is loaded at once,
            // so later steps appear in that language.
            if ((keysPressed & 0x30) != 0) {
                Fonts.localeIndex = (byte) selection;
                updateChineseFlag();
                ABT1.saveProgress();
                Fonts.loadLanguage(Fonts.localeIndex);
                clearKeys();
                popSoftKeyMode();
                languageMenuShown = false;
                Fonts.chooseLanguage = false;
                advance = 1;
            }
        } else {
            switch (introStep) {
                // Step 2 without the language menu means no language choice was needed, so the
                // intro moves straight on.
                case 2:
                    advance = 1;
                    break;
                // Sound question: accept or fire turns music on, the 0x40 key turns it off, and
                // either moves on.
                case 3:
                    ABT1.updateDialog(keysPressed, frameDelta);
                    if ((keysPressed & 0x30) != 0) {
                        popSoftKeyMode();
                        Fonts.bMusicOn = true;
                        ABT1.closeDialog();
                        advance = 1;
                        break;
                    }
                    if ((keysPressed & 0x40) != 0) {
                        popSoftKeyMode();
                        Fonts.bMusicOn = false;
                        ABT1.closeDialog();
                        advance = 1;
                    }
                    break;
                default: {
                    // Steps 0 and 1 last until any key or 3000 units, just under 3 seconds.
                    if (introStep <= 1) {
                        if (keysPressed == 0 && elapsed < 3000) {
                            break;
                        }
                        advance = 1;
                        elapsed = 0;
                        break;
                    }
                    // From step 4, elapsed grows twice per tick, so this wait ends after about
                    // half the time.
                    elapsed += frameDelta;
                    if (keysPressed == 0 && elapsed < 3000) {
                        break;
                    }
                    // pick the coach greeting for this session
                    if (tutorialActive) {
                        coachEvent = 1;
                        return 11;
                    }
                    if (missedDays) {
                        coachEvent = 19;
                        return 11;
                    }
                    // Greetings in order: tutorial, missed days, at least two low tests with no
                    // test today, a game unplayed for 10 or more days, early hour, late hour, and
                    // otherwise the plain greeting.
                    int historyEnd = 30;
                    int lowScores = 0;
                    // A value of 101 marks the first empty history slot, so historyEnd is the
                    // number of tests recorded; a full history has no marker and counts 30.
                    for (int k = 0; k < 30; k++) {
                        if (testHistory[k] == 101) {
                            historyEnd = k;
                            break;
                        }
                    }
                    // Needs at least 2 recorded tests. Zeros, such as those recorded for missed
                    // days, do not count as low.
                    if (historyEnd >= 2) {
                        for (int k = 0; k < historyEnd; k++) {
                            if (testHistory[k] != 0 && testHistory[k] < 55) {
                                lowScores++;
                            }
                        }
                        if (lowScores >= 2 && testTakenToday == 0) {
                            coachEvent = 21;
                            return 11;
                        }
                    }
                    // Checks all 5 positions in gameOrder order; the first at 10 days or more
                    // becomes neglectedGame.
                    for (int k = 0; k < 5; k++) {
                        if (daysSincePlayed[k] >= 10) {
                            coachEvent = 20;
                            neglectedGame = (byte) k;
                            return 11;
                        }
                    }
                    // Hours come from the millisecond clock, so they are UTC hours: 0 to 6 is
                    // early, 22 and 23 are late.
                    if (hoursOfDay(startTime) <= 6) {
                        coachEvent = 18;
                        return 11;
                    }
                    if (hoursOfDay(startTime) >= 22) {
                        coachEvent = 17;
                        return 11;
                    }
                    coachEvent = 16;
                    return 11;
                }
            }
        }
        if (advance != 0) {
            introStep++;
            // Reaching step 2 with a choice needed opens the language menu over the whole view,
            // with mode 7.
            if (introStep == 2 && Fonts.chooseLanguage) {
                pushSoftKeyMode((byte) 7);
                languageItems = new String[Fonts.languageNames.length];
                for (int k = 0; k < Fonts.languageNames.length; k++) {
                    languageItems[k] = Fonts.languageNames[k];
                }
                ABT1.openCenteredMenu(languageItems, viewX, viewY, viewWidth, viewHeight, 5, DEFAULT_FONT, 255, 255,
                        255, 0, true);
                languageMenuShown = true;
            }
            // Step 3 opens the sound question with the yes/no mode 2.
            if (introStep == 3) {
                openDialog(ABT1.wrapLines(ABT1.lookupText(Fonts.TEXT_SOUND), viewWidth, DEFAULT_FONT));
                pushSoftKeyMode((byte) 2);
            }
        }
        return 0;
    }

    /**
     * Opens an ABT1 menu with the colours and fixed layout arguments every menu here uses; items,
     * icons, frames and flags pass through unchanged.
     */
    private static void openMenu(String[] items, short[] icons, short[] iconFrames, boolean[] flags) {
        ABT1.setBorderColor(252, 126, 4);
        ABT1.setFillColor(0, 0, 0);
        ABT1.selectRed = 255;
        ABT1.selectGreen = 141;
        ABT1.selectBlue = 0;
        ABT1.openMenu(items, icons, iconFrames, flags, (short) -1, false, 8, 36, 109, 78, 5, DEFAULT_FONT, 204, 204,
                204, 1, true);
    }

    /**
     * Opens a dialog over the whole view with style 0; main menu dialogs restore dialogStyle when
     * they close.
     */
    private static void openDialog(String[] lines) {
        ABT1.setDialogStyle(0);
        ABT1.openDialog(lines, viewX, viewY, viewWidth, viewHeight, 7, DEFAULT_FONT, 255, 255, 255, 0, true);
    }

    /**
     * Drops and rebuilds every menu's labels, as done after a language change.
     */
    private void rebuildMenus() {
        clearMenus();
        buildMenus();
    }

    /**
     * Rebuilds every menu's labels in the current language. A null entry leaves a gap that the
     * menu code treats as a missing item, so the indices used in updateMainMenu stay fixed: main 0
     * train, 2 options, 3 extras, 4 about, 5 exit.
     */
    private void buildMenus() {
        String[] main = { ABT1.lookupText(Fonts.TEXT_TRAIN), null, ABT1.lookupText(Fonts.TEXT_OPTIONS),
                ABT1.lookupText(Fonts.TEXT_EXTRAS), ABT1.lookupText(Fonts.TEXT_ABOUT),
                ABT1.lookupText(Fonts.TEXT_EXIT) };
        mainMenuItems = new String[main.length];
        for (int k = 0; k < main.length; k++) {
            mainMenuItems[k] = main[k];
        }
        String[] options = { null, ABT1.lookupText(Fonts.TEXT_SOUND), null, ABT1.lookupText(Fonts.TEXT_LANGUAGE),
                null, ABT1.lookupText(Fonts.TEXT_RESET) };
        optionsMenuItems = new String[options.length];
        for (int k = 0; k < options.length; k++) {
            optionsMenuItems[k] = options[k];
        }
        String[] sound = { ABT1.lookupText(Fonts.TEXT_SOUND_OFF), ABT1.lookupText(Fonts.TEXT_SOUND_ON), null };
        soundMenuItems = new String[sound.length];
        for (int k = 0; k < sound.length; k++) {
            soundMenuItems[k] = sound[k];
        }
        // Arcade is listed only once arcadeUnlocked is set; otherwise its slot is null.
        String[] train = { ABT1.lookupText(Fonts.TEXT_MODE_TEST), ABT1.lookupText(Fonts.TEXT_MODE_PRACTICE),
                arcadeUnlocked > 0 ? ABT1.lookupText(Fonts.TEXT_MODE_ARCADE) : null };
        trainMenuItems = new String[train.length];
        for (int k = 0; k < trainMenuItems.length; k++) {
            trainMenuItems[k] = train[k];
        }
        // Labels follow menu position, which gameOrder maps to ids: reaction id 1, pattern 3,
        // memory 2, sequence 4, equation 0. These match the game classes in createGame.
        String[] games = { ABT1.lookupText(Fonts.TEXT_GAME_REACTION), ABT1.lookupText(Fonts.TEXT_GAME_PATTERN),
                ABT1.lookupText(Fonts.TEXT_GAME_MEMORY), ABT1.lookupText(Fonts.TEXT_GAME_SEQUENCE),
                ABT1.lookupText(Fonts.TEXT_GAME_EQUATION) };
        gameMenuItems = new String[games.length];
        // only the unlocked games get a label
        for (int k = 0; k < 2 + unlockedGames; k++) {
            gameMenuItems[k] = games[k];
        }
    }

    private void clearMenus() {
        mainMenuItems = null;
        optionsMenuItems = null;
        soundMenuItems = null;
        trainMenuItems = null;
        gameMenuItems = null;
        System.gc();
    }

    /**
     * Shows the language list as menu level 4, with the current language both selected and marked.
     */
    private void openLanguageMenu() {
        menuLevel = 4;
        openMenu(languageItems, optionsMenuIcons, optionsMenuIconFrames, null);
        ABT1.setMenuSelection(Fonts.localeIndex);
        ABT1.setMenuMarked(Fonts.localeIndex);
    }

    /**
     * Entering the main menu builds the labels, starts the looping menu music and background stage
     * 172, and opens a menu. After a declined reset that is the options menu at its reset entry,
     * and after a declined exit the main menu at exit. Otherwise it is the main menu, at the
     * extras entry after the extras talk.
     */
    private void enterMainMenu() {
        buildMenus();
        dialogMode = 0;
        languageItems = new String[Fonts.languageNames.length];
        for (int k = 0; k < Fonts.languageNames.length; k++) {
            languageItems[k] = Fonts.languageNames[k];
        }
        if (Fonts.chooseLanguage) {
            openLanguageMenu();
            pushSoftKeyMode((byte) 7);
        }
        if (!Fonts.chooseLanguage) {
            openMenu(mainMenuItems, mainMenuIcons, mainMenuIconFrames, null);
            menuLevel = 0;
            pushSoftKeyMode((byte) 6);
        }
        ABT1.prepareMusic(23);
        playMusicFor(23, true);
        preloadStage(172);
        dialogStyle = 2;
        ABT1.setDialogStyle(dialogStyle);
        // Both flags come from answerCoach after a declined reset or exit talk; index 5 is the
        // reset entry in options and the exit entry in the main menu.
        if (returnToOptions) {
            returnToOptions = false;
            openMenu(optionsMenuItems, optionsMenuIcons, optionsMenuIconFrames, null);
            menuLevel = 1;
            ABT1.setMenuSelection(5);
        } else if (returnToMainMenu) {
            returnToMainMenu = false;
            openMenu(mainMenuItems, mainMenuIcons, mainMenuIconFrames, null);
            menuLevel = 0;
            ABT1.setMenuSelection(5);
        } else {
            openMenu(mainMenuItems, mainMenuIcons, mainMenuIconFrames, null);
            menuLevel = 0;
            if (coachEvent == 301) {
                ABT1.setMenuSelection(3);
                coachEvent = 0;
            }
        }
        pushSoftKeyMode((byte) 6);
    }

    private static void resetSoftKeyStack() {
        softKeyStackSize = 0;
    }

    /**
     * Empties the soft-key stack outright, then frees stage 172, the menus, the music and its
     * data.
     */
    private void exitMainMenu() {
        resetSoftKeyStack();
        releaseStage(172);
        ABT1.closeMenu();
        clearMenus();
        languageItems = null;
        ABT1.releaseMusic();
        ABT1.unloadMusic(23);
    }

    /**
     * Draws background stage 172 on white, then the open dialog over black or the open menu.
     */
    private void drawMainMenuLayer(Graphics graphics) {
        Fonts.clearScreen(graphics, 255, 255, 255);
        drawStage(graphics, frameDelta, 172, 0, 0, 0L, false);
        switch (dialogMode) {
            case 1:
            case 2:
            case 3:
                Fonts.clearScreen(graphics, 0, 0, 0);
                ABT1.drawDialog(graphics);
                return;
            default:
                ABT1.drawMenu(graphics);
                return;
        }
    }

    /**
     * One main-menu tick. With a dialog open, keys go to it; otherwise they go to the menu at
     * menuLevel, where the 0x40 key goes back a level and a choice opens a submenu, a dialog or a
     * new state. Returns 3 to play, 5 for about, 11 for a coach talk, else 0.
     */
    private byte updateMainMenu() {
        int done = 0;
        menu: switch (dialogMode) {
            case 1:
                ABT1.updateDialog(keysPressed, frameDelta);
                // Neither accept nor fire was pressed: the 0x40 key dismisses the exit prompt.
                if ((keysPressed & 0x20) == 0 && (keysPressed & 0x10) == 0) {
                    if ((keysPressed & 0x40) != 0) {
                        popSoftKeyMode();
                        ABT1.closeDialog();
                        dialogMode = 0;
                    }
                    break;
                }
                // Confirming exit ends the program. It does not change state.
                midlet.quit();
                break;
            case 2: {
                ABT1.updateDialog(keysPressed, frameDelta);
                // Dialog 2 closes on accept or fire only.
                if ((keysPressed & 0x20) == 0 && (keysPressed & 0x10) == 0) {
                    break;
                }
                popSoftKeyMode();
                ABT1.closeDialog();
                dialogMode = 0;
                ABT1.setDialogStyle(dialogStyle);
                break;
            }
            case 3: {
                ABT1.updateDialog(keysPressed, frameDelta);
                if ((keysPressed & 0x20) == 0 && (keysPressed & 0x10) == 0) {
                    if ((keysPressed & 0x40) != 0) {
                        done = 1;
                    }
                    if (done != 0) {
                        popSoftKeyMode();
                        ABT1.closeDialog();
                        ABT1.setDialogStyle(dialogStyle);
                        dialogMode = 0;
                    }
                    break;
                }
                // Reset confirmed: progress is cleared and saved, and the tutorial talk, event 1,
                // begins.
                Fonts.resetProgress();
                ABT1.saveProgress();
                coachEvent = 1;
                return 11;
            }
            default: {
                // updateMenu returns the index chosen this tick, or -1 when nothing was chosen, as
                // the sound and language levels check.
                int selection = ABT1.updateMenu(keysPressed, frameDelta);
                switch (menuLevel) {
                    case 0:
                        // On the top menu the 0x40 key moves the cursor to the last item, exit,
                        // instead of leaving.
                        if ((keysPressed & 0x40) != 0) {
                            ABT1.setMenuSelection(mainMenuItems.length - 1);
                            break;
                        }
                        switch (selection) {
                            case 0:
                                menuLevel = 5;
                                ABT1.closeMenu();
                                openMenu(trainMenuItems, trainMenuIcons, trainMenuIconFrames, null);
                                break;
                            case 2:
                                menuLevel = 1;
                                ABT1.closeMenu();
                                openMenu(optionsMenuItems, optionsMenuIcons, optionsMenuIconFrames, null);
                                break;
                            case 3:
                                coachEvent = 301;
                                return 11;
                            case 4:
                                return 5;
                            case 5: {
                                String[] lines = ABT1.wrapLines(ABT1.lookupText(Fonts.TEXT_EXIT_CONFIRM), viewWidth,
                                        DEFAULT_FONT);
                                dialogMode = 1;
                                openDialog(lines);
                                pushSoftKeyMode((byte) 2);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 1:
                        if ((keysPressed & 0x40) != 0) {
                            menuLevel = 0;
                            ABT1.closeMenu();
                            openMenu(mainMenuItems, mainMenuIcons, mainMenuIconFrames, null);
                            ABT1.setMenuSelection(2);
                            break;
                        }
                        switch (selection) {
                            case 1: {
                                menuLevel = 2;
                                ABT1.closeMenu();
                                openMenu(soundMenuItems, optionsMenuIcons, optionsMenuIconFrames, null);
                                // Sound index: 0 for off, else musicLevel + 1; e.g. music on at
                                // level 0 selects and marks index 1.
                                int current = 0;
                                if (Fonts.bMusicOn) {
                                    current = Fonts.musicLevel + 1;
                                }
                                ABT1.setMenuSelection(current);
                                ABT1.setMenuMarked(current);
                                pushSoftKeyMode((byte) 3);
                                break;
                            }
                            case 3:
                                openLanguageMenu();
                                pushSoftKeyMode((byte) 3);
                                break;
                            case 5: {
                                String[] lines = ABT1.wrapLines(ABT1.lookupText(Fonts.TEXT_RESET_CONFIRM), viewWidth,
                                        DEFAULT_FONT);
                                dialogMode = 3;
                                openDialog(lines);
                                pushSoftKeyMode((byte) 2);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if ((keysPressed & 0x40) != 0) {
                            done = 1;
                        } else if (selection != -1) {
                            done = 1;
                            if (selection == 0) {
                                Fonts.bMusicOn = false;
                            } else {
                                Fonts.bMusicOn = true;
                                Fonts.musicLevel = (byte) (selection - 1);
                            }
                            ABT1.saveProgress();
                            if (Fonts.bMusicOn) {
                                ABT1.prepareMusic(23);
                                playMusicFor(23, true);
                            } else {
                                ABT1.releaseMusic();
                                ABT1.unloadMusic(23);
                            }
                        }
                        if (done != 0) {
                            popSoftKeyMode();
                            ABT1.closeMenu();
                            openMenu(optionsMenuItems, optionsMenuIcons, optionsMenuIconFrames, null);
                            ABT1.setMenuSelection(1);
                            menuLevel = 1;
                        }
                        break;
                    case 4:
                        // While a language must be chosen, the 0x40 key cannot dismiss the list.
                        if (!Fonts.chooseLanguage && (keysPressed & 0x40) != 0) {
                            done = 1;
                        } else if (selection != -1) {
                            done = 1;
                            Fonts.localeIndex = (byte) selection;
                            updateChineseFlag();
                            ABT1.saveProgress();
                            Fonts.loadLanguage(Fonts.localeIndex);
                            // Menus are rebuilt so their labels appear in the new language.
                            rebuildMenus();
                        }
                        if (done != 0) {
                            popSoftKeyMode();
                            ABT1.closeMenu();
                            // After the forced choice, the options menu opens as level 0 with mode
                            // 6; a normal choice returns to options at the language entry.
                            if (Fonts.chooseLanguage) {
                                Fonts.chooseLanguage = false;
                                openMenu(optionsMenuItems, optionsMenuIcons, optionsMenuIconFrames, null);
                                menuLevel = 0;
                                pushSoftKeyMode((byte) 6);
                            } else {
                                openMenu(optionsMenuItems, optionsMenuIcons, optionsMenuIconFrames, null);
                                ABT1.setMenuSelection(3);
                                menuLevel = 1;
                            }
                        }
                        break;
                    case 5:
                        if ((keysPressed & 0x40) != 0) {
                            menuLevel = 0;
                            ABT1.closeMenu();
                            openMenu(mainMenuItems, mainMenuIcons, mainMenuIconFrames, null);
                            ABT1.setMenuSelection(0);
                            break;
                        }
                        switch (selection) {
                            case 0:
                                // One test a day: a second attempt shows coach event 15 instead of
                                // playing.
                                if (testTakenToday == 0) {
                                    gameMode = 0;
                                    return 3;
                                }
                                coachEvent = 15;
                                return 11;
                            case 1:
                                gameMode = 1;
                                menuLevel = 6;
                                ABT1.closeMenu();
                                openMenu(gameMenuItems, gameMenuIcons, gameMenuIconFrames, null);
                                break;
                            case 2:
                                gameMode = 2;
                                return 3;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        if ((keysPressed & 0x40) != 0) {
                            menuLevel = 5;
                            ABT1.closeMenu();
                            openMenu(trainMenuItems, trainMenuIcons, trainMenuIconFrames, null);
                            ABT1.setMenuSelection(1);
                            break;
                        }
                        switch (selection) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                // Menu position maps through gameOrder to the game id played in
                                // practice.
                                currentGameId = gameOrder[selection];
                                return 3;
                            default:
                                break menu;
                        }
                    default:
                        break;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Loads the game images and sets the round list for the mode. A test draws 3 different games
     * at random from the unlocked ones, practice plays currentGameId, and arcade runs ids 0 to 4
     * in order with 5 lives. It then creates the game and resets the title card, countdown,
     * scoring counters and coach panel.
     */
    private void enterGame() {
        popSoftKeyMode();
        dialogMode = 0;
        preloadStage(201);
        ABT1.loadImage(77);
        ABT1.loadImage(11);
        ABT1.loadImage(70);
        for (int k = 0; k < ABT1.gameImages.length; k++) {
            loadedGameImages[k] = ABT1.gameImages[k];
            ABT1.loadImage(ABT1.gameImages[k]);
        }
        arcadeRound = 0;
        arcadeRounds = 0;
        arcadeScoreSum = 0;
        if (gameMode == 0) {
            testRounds = 3;
            // During the tutorial the test round and sum survive the coach talks between games, so
            // they reset only outside it, and the round list is drawn only at round 0.
            if (!tutorialActive) {
                testRound = 0;
                testScoreSum = 0;
            }
            if (testRound == 0) {
                // draw distinct games among the unlocked ones
                testGames = new int[testRounds];
                for (int round = 0; round < testRounds; round++) {
                    int unique = 0;
                    while (unique == 0) {
                        unique = 1;
                        int available;
                        // The pool is the first 3 + unlockedGames positions of gameOrder, at most
                        // 5. With none unlocked that is ids 1, 3 and 2, so a test plays all three
                        // in random order.
                        if ((available = 2 + unlockedGames + 1) > 5) {
                            available = 5;
                        }
                        int pick = ABT1.nextRandom() % available;
                        // A repeat sets unique to 0, and the slot is drawn again on the next pass
                        // of the while loop.
                        for (int k = 0; k < round; k++) {
                            if (gameOrder[pick] == testGames[k]) {
                                unique = 0;
                                break;
                            }
                        }
                        testGames[round] = gameOrder[pick];
                    }
                }
            }
            currentGameId = testGames[testRound];
        } else if (gameMode != 2) {
            testGames = null;
            arcadeGames = null;
            int k = 0;
            while (true) {
                if (k >= 5) {
                    break;
                }
                // Playing a game in practice resets its unplayed-days counter, found by its
                // gameOrder position.
                if (gameOrder[k] == currentGameId) {
                    daysSincePlayed[k] = 0;
                    break;
                }
                k++;
            }
        } else {
            arcadeRounds = 5;
            lives = 5;
            if (!tutorialActive) {
                arcadeRound = 0;
                arcadeScoreSum = 0;
            }
            if (arcadeRound == 0) {
                arcadeGames = new int[arcadeRounds];
                for (int k = 0; k < arcadeRounds; k++) {
                    arcadeGames[k] = k;
                }
            }
            currentGameId = arcadeGames[arcadeRound];
        }
        livesActive = false;
        createGame();
        showingTitleCard = true;
        titleCardLeaving = false;
        titleCardOffset = 0;
        blinkTimer = 0;
        elapsed = 0;
        flashTimer = 0;
        flashPhase = 0;
        countdownValue = 0;
        countdownTimer = 0;
        showingCountdown = false;
        mistakes = 0;
        timeAllowance = 0;
        helpShown = false;
        quitConfirmShown = false;
        // The panel starts one view width to the left and one height below, in 1/256 pixels, and
        // slides at 256000, which is 1000 pixels per second.
        coachX = -viewWidth << 8;
        coachY = viewHeight << 8;
        coachSpeed = 256000;
        resetText();
        keepCoachPosition = false;
    }

    /**
     * Frees the game's images and the current game, and pops the modes pushed during play. Round
     * lists are kept only during the tutorial while rounds remain, so the next enterGame continues
     * them.
     */
    private static void exitGame() {
        popSoftKeyMode();
        releaseStage(201);
        ABT1.releaseImage(77);
        ABT1.releaseImage(11);
        ABT1.releaseImage(70);
        for (int k = 0; k < ABT1.gameImages.length; k++) {
            ABT1.releaseImage(ABT1.gameImages[k]);
        }
        if (gameMode == 0) {
            if (!tutorialActive || testRound >= testRounds) {
                testGames = null;
            }
        } else if (gameMode == 2 && (!tutorialActive || arcadeRound >= arcadeRounds)) {
            arcadeGames = null;
        }
        currentGame.dispose();
        currentGame = null;
        popSoftKeyMode();
        clearText();
        popSoftKeyMode();
    }

    /**
     * Vertical column of rows tiles at x, centred on the view's middle row: one tile there and
     * (rows - 1) / 2 above and below it; e.g. 5 rows draws 5 tiles.
     */
    private static void drawTileColumn(Graphics graphics, int image, int tileHeight, int x, int rows) {
        ABT1.drawImage(graphics, image, x, (viewHeight >> 1) - (tileHeight >> 1));
        for (int k = 0; k < (rows - 1) / 2; k++) {
            ABT1.drawImage(graphics, image, x, (viewHeight >> 1) - (tileHeight >> 1) - (k + 1) * tileHeight);
            ABT1.drawImage(graphics, image, x, (viewHeight >> 1) - (tileHeight >> 1) + (k + 1) * tileHeight);
        }
    }

    /**
     * Tile picture of a two. With 3 columns and 5 rows, the right column covers the upper half and
     * the left column the lower half, and bars across the top, middle and bottom rows fill the
     * rest.
     */
    private static void drawDigitTwo(Graphics graphics, int image, int tileWidth, int tileHeight, int columns,
            int rows) {
        int offset = columns / 2 * tileWidth;
        ABT1.drawImage(graphics, image, (viewWidth >> 1) - (tileWidth >> 1) + offset,
                (viewHeight >> 1) - (tileHeight >> 1));
        for (int k = 0; k < (rows - 1) / 2; k++) {
            ABT1.drawImage(graphics, image, (viewWidth >> 1) - (tileWidth >> 1) + offset,
                    (viewHeight >> 1) - (tileHeight >> 1) - (k + 1) * tileHeight);
            ABT1.drawImage(graphics, image, (viewWidth >> 1) - (tileWidth >> 1) + offset - (columns - 1) * tileWidth,
                    (viewHeight >> 1) - (tileHeight >> 1) + (k + 1) * tileHeight);
        }
        for (int row = -1; row < 2; row++) {
            for (int column = 0; column < columns - 1; column++) {
                ABT1.drawImage(graphics, image, (viewWidth >> 1) - (tileWidth >> 1) + offset - (column + 1) * tileWidth,
                        (viewHeight >> 1) - (tileHeight >> 1) + row * ((rows - 1) / 2 * tileHeight));
            }
        }
        ABT1.drawImage(graphics, image, (viewWidth >> 1) - (tileWidth >> 1) + offset,
                (viewHeight >> 1) - (tileHeight >> 1) + 1 * ((rows - 1) / 2 * tileHeight));
    }

    /**
     * Tile picture of a three: a full right column plus bars across the top, middle and bottom
     * rows.
     */
    private void drawDigitThree(Graphics graphics, int image, int tileWidth, int tileHeight, int columns, int rows) {
        drawTileColumn(graphics, image, tileHeight, (viewWidth >> 1) - (tileWidth >> 1) + columns / 2 * tileWidth,
                rows);
        for (int row = -1; row < 2; row++) {
            for (int column = 0; column < columns - 1; column++) {
                ABT1.drawImage(graphics, image,
                        (viewWidth >> 1) - (tileWidth >> 1) + columns / 2 * tileWidth - (column + 1) * tileWidth,
                        (viewHeight >> 1) - (tileHeight >> 1) + row * ((rows - 1) / 2 * tileHeight));
            }
        }
    }

    /**
     * Draws countdown step digit as tiles of image: 0 shows a three, 1 a two, and 2 a one as a
     * single centred column. Draws nothing unless there are at least 2 columns and an odd count of
     * at least 3 rows.
     */
    private void drawCountdownDigit(Graphics graphics, int image, int digit, int tileWidth, int tileHeight,
            int columns, int rows) {
        if (columns >= 2 && rows >= 3 && digit >= 0 && digit <= 2 && rows % 2 != 0) {
            if (digit == 0) {
                drawDigitThree(graphics, image, tileWidth, tileHeight, columns, rows);
                return;
            }
            if (digit == 1) {
                drawDigitTwo(graphics, image, tileWidth, tileHeight, columns, rows);
                return;
            }
            drawTileColumn(graphics, image, tileHeight, (viewWidth >> 1) - (tileWidth >> 1), rows);
        }
    }

    /**
     * Game screen: the dialog when one is open. Otherwise it shows the sliding title card, the
     * countdown, the running game with its title, or the paused panel while help or the quit
     * prompt is open.
     */
    private void drawGameLayer(Graphics graphics) {
        if (dialogMode == 1) {
            Fonts.clearScreen(graphics, 0, 0, 0);
            ABT1.drawDialog(graphics);
            return;
        }
        Fonts.clearScreen(graphics, 0, 0, 0);
        if (showingTitleCard) {
            ABT1.setRgb(graphics, 255, 255, 255);
            fillArea(graphics, 0, 0, screenWidth, screenHeight);
            String title = null;
            switch (gameMode) {
                case 0:
                    title = ABT1.lookupText(Fonts.TEXT_MODE_TEST);
                    break;
                case 1:
                    title = ABT1.lookupText(Fonts.TEXT_MODE_PRACTICE);
                    break;
                case 2:
                    title = ABT1.lookupText(Fonts.TEXT_MODE_ARCADE);
                    break;
                default:
                    break;
            }
            String dayLabel = ABT1.lookupTextWith("$", ABT1.lookupText(Fonts.TEXT_DAY));
            String dayNumber = ABT1.formatText("$", dayCount);
            String dayText = new StringBuffer().append(dayLabel).append(dayNumber).toString();
            if (titleCardLeaving) {
                // While leaving, the card moves right from x 26 off the screen as titleCardOffset
                // falls; while arriving, it came in from the left to x 26.
                int cardX = -(titleCardOffset >> 8) + viewWidth + 26;
                ABT1.drawImage(graphics, 11, cardX, 43);
                // Texts are centred on the card's x + 38: the mode title above y 58 and the day
                // text below it.
                titleFont.drawText(graphics, title, cardX + 38 - (titleFont.measure(title) >> 1),
                        58 - titleFont.glyphHeight, -1);
                titleFont.drawText(graphics, dayText, cardX + 38 - (titleFont.measure(dayText) >> 1), 58, -1);
                if (blinkOn) {
                    ABT1.drawImage(graphics, 70, -(titleCardOffset >> 8) + viewWidth + 90, 63);
                }
                return;
            }
            int cardX = (titleCardOffset >> 8) - viewWidth + 26;
            ABT1.drawImage(graphics, 11, cardX, 43);
            titleFont.drawText(graphics, title, cardX + 38 - (titleFont.measure(title) >> 1),
                    58 - titleFont.glyphHeight, -1);
            titleFont.drawText(graphics, dayText, cardX + 38 - (titleFont.measure(dayText) >> 1), 58, -1);
            if (blinkOn) {
                ABT1.drawImage(graphics, 70, (titleCardOffset >> 8) - viewWidth + 90, 63);
            }
            return;
        }
        if (showingCountdown) {
            ABT1.setRgb(graphics, 255, 255, 255);
            fillArea(graphics, 0, 0, screenWidth, screenHeight);
            int tileWidth = ABT1.imageWidth(77);
            int tileHeight = ABT1.imageHeight(77);
            // Digits use a fixed grid of 3 by 5 tiles.
            drawCountdownDigit(graphics, 77, countdownValue, tileWidth, tileHeight, 3, 5);
            return;
        }
        if (!helpShown) {
            if (!quitConfirmShown) {
                currentGame.paint(graphics);
                drawTitleCentered(graphics, currentGame.title);
                return;
            }
            drawHelpBackground(graphics, coachX >> 8);
            return;
        }
        drawHelpBackground(graphics, coachX >> 8);
    }

    /**
     * One game tick, by phase: an open dialog, the title card, the countdown, then play. During
     * play the game updates, a finished question is scored, and a finished round moves to the next
     * game, a coach talk or the results. Help and the quit prompt pause play while their panel
     * slides in.
     */
    private byte updateGame() {
        if (dialogMode == 1) {
            ABT1.updateDialog(keysPressed, frameDelta);
            if ((keysPressed & 0x20) != 0 || (keysPressed & 0x10) != 0) {
                popSoftKeyMode();
                ABT1.closeDialog();
                return 4;
            }
            if ((keysPressed & 0x40) != 0) {
                popSoftKeyMode();
                ABT1.closeDialog();
                dialogMode = 0;
                ABT1.setDialogStyle(dialogStyle);
            }
        } else if (showingTitleCard) {
            elapsed += frameDelta;
            blinkTimer += frameDelta;
            if (blinkTimer >= 500) {
                blinkTimer = 0;
                blinkOn = !blinkOn;
            }
            if (titleCardLeaving) {
                // The card slides at 204800 per 1024 units, 800 pixels per second, and stops at
                // the view width on arrival.
                titleCardOffset -= 204800 * frameDelta / 1024;
                if (titleCardOffset >> 8 < 0) {
                    showingTitleCard = false;
                    showingCountdown = true;
                }
            } else {
                titleCardOffset += 204800 * frameDelta / 1024;
                if (titleCardOffset >> 8 > viewWidth) {
                    titleCardOffset = viewWidth << 8;
                }
                // The card leaves on a key after at least 500 units on screen, or by itself after
                // 5000.
                if (keysPressed != 0 && elapsed >= 500 || elapsed >= 5000) {
                    titleCardLeaving = true;
                    elapsed = 0;
                }
            }
        } else if (showingCountdown) {
            elapsed += frameDelta;
            flashTimer += frameDelta;
            if (flashTimer >= 80) {
                flashTimer = 0;
                flashPhase = (flashPhase + 1) % 2;
            }
            countdownTimer += frameDelta;
            // The digit changes every 500 units, so the countdown lasts about 1.5 s; then mode 12
            // brings up the soft key bar.
            if (countdownTimer >= 500) {
                countdownTimer = 0;
                countdownValue++;
            }
            if (countdownValue >= 3) {
                elapsed = 0;
                flashTimer = 0;
                flashPhase = 0;
                countdownValue = 0;
                countdownTimer = 0;
                showingCountdown = false;
                pushSoftKeyMode((byte) 12);
            }
        } else {
            if (!helpShown && !quitConfirmShown) {
                elapsed += frameDelta;
                currentGame.update(frameDelta);
                // isDone marks the end of one question. finishQuestion scores it and returns true
                // only when the whole round has ended.
                if (currentGame.isDone()) {
                    roundQuestion++;
                    if (finishQuestion(frameDelta)) {
                        switch (gameMode) {
                            case 0: {
                                testRound++;
                                if (testRound >= testRounds) {
                                    // A test scores the mean of its games, e.g. 80, 70 and 90 give
                                    // 80, and records it in the test history.
                                    testScoreSum += score;
                                    score = testScoreSum / testRounds;
                                    recordScore(score);
                                    return 4;
                                }
                                // The tutorial stops after each of its first two games for a coach
                                // talk, which later re-enters the game state to continue.
                                if (tutorialActive) {
                                    testScoreSum += score;
                                    if (testRound == 1) {
                                        coachEvent = 2;
                                    } else {
                                        coachEvent = 3;
                                    }
                                    return 11;
                                }
                                testScoreSum += score;
                                // The next test game starts straight at the countdown, without a
                                // title card, and drops the bar mode pushed when the previous
                                // countdown ended.
                                currentGame.dispose();
                                currentGame = null;
                                currentGameId = testGames[testRound];
                                createGame();
                                showingCountdown = true;
                                popSoftKeyMode();
                                break;
                            }
                            case 1:
                                return 4;
                            case 2:
                                arcadeRound++;
                                // Losing the last life ends the run. The mean still divides by all
                                // 5 rounds, so unplayed rounds count as 0.
                                if (lives == 0) {
                                    arcadeRound = arcadeRounds;
                                }
                                if (arcadeRound >= arcadeRounds) {
                                    arcadeScoreSum += score;
                                    score = arcadeScoreSum / arcadeRounds;
                                    recordArcadeScore(score);
                                    return 4;
                                }
                                if (tutorialActive) {
                                    arcadeScoreSum += score;
                                    if (arcadeRound == 1) {
                                        coachEvent = 2;
                                    } else {
                                        coachEvent = 3;
                                    }
                                    return 11;
                                }
                                arcadeScoreSum += score;
                                currentGame.dispose();
                                currentGame = null;
                                // Arcade goes straight into the next game, with no title card or
                                // countdown.
                                currentGameId = arcadeGames[arcadeRound];
                                createGame();
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (keysPressed != 0) {
                    // digit keys 1-9 press the centre of the matching grid cell
                    int pressX = 0;
                    int pressY = 0;
                    int gridX = currentGame.gridLeft;
                    int gridY = currentGame.gridTop;
                    int cellWidth = MemoryGameScreen.cardWidth();
                    int cellHeight = MemoryGameScreen.cardHeight();
                    // Digit bits are tested from 1 to 9, and the first one found wins; e.g. 5
                    // (0x4000) presses at gridLeft plus 1.5 cells and gridTop plus 1.5 cells.
                    // Other keys still call onPointer at 0,0.
                    if ((keysPressed & 0x400) != 0) {
                        pressX = gridX + 0 * cellWidth + (cellWidth >> 1);
                        pressY = gridY + 0 * cellHeight + (cellHeight >> 1);
                    } else if ((keysPressed & 0x800) != 0) {
                        pressX = gridX + 1 * cellWidth + (cellWidth >> 1);
                        pressY = gridY + 0 * cellHeight + (cellHeight >> 1);
                    } else if ((keysPressed & 0x1000) != 0) {
                        pressX = gridX + 2 * cellWidth + (cellWidth >> 1);
                        pressY = gridY + 0 * cellHeight + (cellHeight >> 1);
                    } else if ((keysPressed & 0x2000) != 0) {
                        pressX = gridX + 0 * cellWidth + (cellWidth >> 1);
                        pressY = gridY + 1 * cellHeight + (cellHeight >> 1);
                    } else if ((keysPressed & 0x4000) != 0) {
                        pressX = gridX + 1 * cellWidth + (cellWidth >> 1);
                        pressY = gridY + 1 * cellHeight + (cellHeight >> 1);
                    } else if ((keysPressed & 0x8000) != 0) {
                        pressX = gridX + 2 * cellWidth + (cellWidth >> 1);
                        pressY = gridY + 1 * cellHeight + (cellHeight >> 1);
                    } else if ((keysPressed & 0x10000) != 0) {
                        pressX = gridX + 0 * cellWidth + (cellWidth >> 1);
                        pressY = gridY + 2 * cellHeight + (cellHeight >> 1);
                    } else if ((keysPressed & 0x20000) != 0) {
                        pressX = gridX + 1 * cellWidth + (cellWidth >> 1);
                        pressY = gridY + 2 * cellHeight + (cellHeight >> 1);
                    } else if ((keysPressed & 0x40000) != 0) {
                        pressX = gridX + 2 * cellWidth + (cellWidth >> 1);
                        pressY = gridY + 2 * cellHeight + (cellHeight >> 1);
                    }
                    currentGame.onPointer(pressX, pressY);
                }
                toggleOverlays();
            } else {
                // overlayTime measures how long the overlay has been open; loadOverlayText resets
                // it.
                overlayTime += frameDelta;
                if (quitConfirmShown) {
                    if ((keysPressed & 0x20) == 0 && (keysPressed & 0x10) == 0) {
                        // The 0x40 key closes the quit prompt. When help was open beneath it, the
                        // help text reloads and the panel stays in place.
                        if ((keysPressed & 0x40) != 0) {
                            popSoftKeyMode();
                            quitConfirmShown = false;
                            keepCoachPosition = true;
                            if (helpShown) {
                                loadOverlayText();
                            }
                        }
                    } else {
                        // Quitting confirmed: a pending missed day records a zero test score,
                        // which is saved before leaving for the menu.
                        popSoftKeyMode();
                        helpShown = false;
                        if (missedDays) {
                            recordScore(0);
                            missedDays = false;
                            ABT1.saveProgress();
                        }
                        if (!tutorialActive) {
                            return 2;
                        }
                        // Quitting during the tutorial ends the program instead of returning to
                        // the menu.
                        midlet.quit();
                    }
                } else {
                    toggleOverlays();
                }
            }
            // Runs every tick of play: the panel slides out while no overlay is open and in while
            // one is.
            slideOverlayPanel(frameDelta);
            // While an overlay is open, any key completes its text page and then turns it.
            if (keysPressed != 0 && (helpShown || quitConfirmShown)) {
                nextPage();
            }
        }
        return 0;
    }

    /**
     * Draws a results card at slide offset x,y: score image 17 with the counting score, images 74
     * and 73 once the score is reached, the coach, the text panel and the paged text.
     */
    private static void drawScoreCard(Graphics graphics, int x, int y) {
        int cardX = 0;
        int cardY = 0;
        int coachDrawX = 0;
        int coachDrawY = 0;
        int panelX = 0;
        int panelY = 0;
        switch (resultPage) {
            case 0:
                cardX = x + 25;
                cardY = 8;
                // Page 0 moves the coach against the card: viewWidth - (viewWidth + x) is -x, so
                // as x rises from -viewWidth to 0 the coach goes from viewWidth + 64 to 64.
                coachDrawX = viewWidth - (viewWidth + x) + 64;
                coachDrawY = 9;
                panelX = 4;
                panelY = y + 45;
                break;
            case 1:
            case 2:
                cardX = x + 25;
                cardY = 8;
                coachDrawX = x + 64;
                coachDrawY = 9;
                panelX = x + 4;
                panelY = y + 45;
                break;
            default:
                break;
        }
        ABT1.drawImage(graphics, 17, cardX, cardY);
        // displayedScore is 8.8 fixed point, so >> 8 gives whole points, centred in a 38 by 44
        // area of the card.
        String text = ABT1.formatText("$%", displayedScore >> 8);
        graphics.setFont(Fonts.smallFont);
        ABT1.drawColoredText(graphics, text, cardX + (38 - ABT1.textWidth(Fonts.smallFont, text) >> 1),
                cardY + (44 - ABT1.fontHeight(Fonts.smallFont) >> 1), 109, 106, 104, 0);
        graphics.setFont(DEFAULT_FONT);
        // Once the count reaches score, image 74 appears, and image 73 follows after another 300
        // units.
        if (displayedScore >> 8 >= score) {
            ABT1.drawImage(graphics, 74, x + 29, 13);
            if (targetReachedTime >= 300) {
                ABT1.drawImage(graphics, 73, x + 30, 37);
            }
        }
        drawCoach(graphics, coachDrawX, coachDrawY);
        drawTextPanel(graphics, panelX, panelY);
        drawPagedText(graphics, x + 16, y + 52);
    }

    /**
     * Draws the history graph one view width to the right of x, so it slides in as the card slides
     * out. It shows image 3, the title, one bar per entry scaled so 100 points fill 57 pixels, and
     * a red average line. When a best exists, it adds a blue best line; both lines are labelled.
     */
    private static void drawGraph(Graphics graphics, int x, int y) {
        int graphX = x + viewWidth;
        ABT1.drawImage(graphics, 3, graphX + 16, y + 33);
        titleFont.drawText(graphics, ABT1.lookupText(Fonts.TEXT_GRAPH_TITLE),
                graphX + 64 + (0 - titleFont.measure(ABT1.lookupText(Fonts.TEXT_GRAPH_TITLE)) >> 1),
                y + 20 + -titleFont.glyphHeight, -1);
        int barWidth;
        int barGap;
        // 7 entries use 12-pixel steps with 3-pixel gaps; 30 entries use 2-pixel steps with
        // 1-pixel gaps.
        if (historyLength == 7) {
            barWidth = 12;
            barGap = 3;
        } else {
            barWidth = 2;
            barGap = 1;
        }
        int barsX = graphX + 26;
        int barsY = y + 36;
        for (int k = 0; k < historyLength; k++) {
            byte value = scoreValue(k);
            int height = barHeights[k] >> 8;
            if (value != 101 && height > 0) {
                // e.g. a bar at 80 points is 80 * 57 / 100 = 45 pixels tall.
                int barHeight = height * 57 / 100;
                graphics.setColor(240, 120, 0);
                graphics.fillRect(barsX + k * barWidth, barsY + 57 - barHeight, barWidth - barGap, barHeight);
            }
        }
        // The average is kept in points; like the best below, it is scaled to the 57 px graph.
        int average = averageMark * 57 / 100;
        graphics.setColor(16711680);
        graphics.drawLine(barsX, barsY + 57 - average, barsX + 86, barsY + 57 - average);
        int best;
        switch (gameMode) {
            case 0:
                best = bestTestScore;
                break;
            case 1:
                best = bestPracticeScores[currentGameId];
                break;
            case 2:
                best = bestArcadeScore;
                break;
            default:
                // 101 means there is no best score yet, and no best line is drawn.
                best = 101;
                break;
        }
        if (best != 101) {
            best = best * 57 / 100;
            graphics.setColor(255);
            graphics.drawLine(barsX, barsY + 57 - best, barsX + 86, barsY + 57 - best);
        }
        textFont.drawText(graphics, ABT1.lookupText(Fonts.TEXT_BEST),
                barsX + 86 - textFont.measure(ABT1.lookupText(Fonts.TEXT_BEST)),
                barsY + 57 - best - textFont.glyphHeight, -1);
        textFont.drawText(graphics, ABT1.lookupText(Fonts.TEXT_AVERAGE), barsX,
                barsY + 57 - average - textFont.glyphHeight, -1);
        // Tests label the slot of the last positive score with its day and a tick. When that slot
        // is more than 2 past the middle, the middle slot gets its day too, counted back; e.g. day
        // 20 at slot 25 of 30 labels slot 15 as day 10.
        if (gameMode == 0) {
            int labelX = barsX;
            int labelY = barsY + 57 + 4;
            int day = dayCount;
            if (missedDays) {
                day--;
            }
            String dayText = ABT1.formatText("$", day);
            titleFont.drawText(graphics, dayText,
                    labelX + lastHistorySlot * barWidth + (barWidth - 1 >> 1) - (titleFont.measure(dayText) >> 1),
                    labelY, -1);
            graphics.setColor(0);
            graphics.drawLine(labelX + lastHistorySlot * barWidth + (barWidth - 1 >> 1), labelY - 6,
                    labelX + lastHistorySlot * barWidth + (barWidth - 1 >> 1), labelY - 2);
            if (lastHistorySlot > (historyLength >> 1) + 2) {
                String middleText = ABT1.formatText("$", day - (lastHistorySlot - (historyLength >> 1)));
                titleFont.drawText(graphics, middleText,
                        labelX + (historyLength >> 1) * barWidth + (barWidth - 1 >> 1)
                                - (titleFont.measure(middleText) >> 1),
                        labelY, -1);
                graphics.setColor(0);
                graphics.drawLine(labelX + (historyLength >> 1) * barWidth + (barWidth - 1 >> 1), labelY - 6,
                        labelX + (historyLength >> 1) * barWidth + (barWidth - 1 >> 1), labelY - 2);
            }
        }
    }

    /**
     * Builds the results text from an intro (none in arcade), a rating comment chosen by score
     * band, and an outro (none in arcade). It also sets the coach mood for the band, the graph
     * bars, the new average and the improving streaks, then saves.
     */
    private static void enterResults() {
        ABT1.loadImage(82);
        ABT1.loadImage(81);
        ABT1.loadImage(3);
        ABT1.loadImage(17);
        ABT1.loadImage(74);
        ABT1.loadImage(73);
        resultPage = 0;
        elapsed = 0;
        displayedScore = 0;
        scoreSpeed = 25600;
        coachX = -viewWidth << 8;
        coachY = viewHeight << 8;
        coachSpeed = 256000;
        targetReachedTime = 0;
        // moods[coach][band]: bands 0 (0 to 50) to 4 (100) give moods 2, 1, 1, 1, 0. Only coach 0
        // has a row.
        int[][] moods = { { 2, 1, 1, 1, 0 } };
        byte coach = coachId;
        String[][] intros = { { ABT1.lookupText(Fonts.TEXT_RESULT_INTRO_1),
                ABT1.lookupText(Fonts.TEXT_RESULT_INTRO_2), ABT1.lookupText(Fonts.TEXT_RESULT_INTRO_3) } };
        String intro;
        if (gameMode != 2) {
            intro = intros[coach][ABT1.nextRandom() % 3];
        } else {
            intro = "";
        }
        String text = new StringBuffer().append(intro).append("=").toString();
        String rated;
        int mood;
        // Bands: 100, 90 to 99, 75 to 89, 51 to 74, and 0 to 50.
        if (score == 100) {
            String[][] comments = { { ABT1.lookupText(Fonts.TEXT_RATING_PERFECT_1),
                    ABT1.lookupText(Fonts.TEXT_RATING_PERFECT_2) } };
            rated = new StringBuffer().append(text).append(comments[coach][ABT1.nextRandom() % 2]).toString();
            mood = 4;
        } else if (score >= 90) {
            String[][] comments = { { ABT1.lookupText(Fonts.TEXT_RATING_EXCELLENT_1),
                    ABT1.lookupText(Fonts.TEXT_RATING_EXCELLENT_2), ABT1.lookupText(Fonts.TEXT_RATING_EXCELLENT_3) } };
            rated = new StringBuffer().append(text).append(comments[coach][ABT1.nextRandom() % 3]).toString();
            mood = 3;
        } else if (score >= 75) {
            String[][] comments = { { ABT1.lookupText(Fonts.TEXT_RATING_GOOD_1),
                    ABT1.lookupText(Fonts.TEXT_RATING_GOOD_2), ABT1.lookupText(Fonts.TEXT_RATING_GOOD_3) } };
            rated = new StringBuffer().append(text).append(comments[coach][ABT1.nextRandom() % 3]).toString();
            mood = 2;
        } else if (score >= 51) {
            String[][] comments = { { ABT1.lookupText(Fonts.TEXT_RATING_FAIR_1),
                    ABT1.lookupText(Fonts.TEXT_RATING_FAIR_2), ABT1.lookupText(Fonts.TEXT_RATING_FAIR_3) } };
            rated = new StringBuffer().append(text).append(comments[coach][ABT1.nextRandom() % 3]).toString();
            mood = 1;
        } else {
            String[][] comments = { { ABT1.lookupText(Fonts.TEXT_RATING_LOW_1),
                    ABT1.lookupText(Fonts.TEXT_RATING_LOW_2), ABT1.lookupText(Fonts.TEXT_RATING_LOW_3) } };
            rated = new StringBuffer().append(text).append(comments[coach][ABT1.nextRandom() % 3]).toString();
            mood = 0;
        }
        String separated = new StringBuffer().append(rated).append("=").toString();
        String[][] outros = { { ABT1.lookupText(Fonts.TEXT_RESULT_OUTRO_1),
                ABT1.lookupText(Fonts.TEXT_RESULT_OUTRO_2), ABT1.lookupText(Fonts.TEXT_RESULT_OUTRO_3) } };
        String message;
        if (gameMode != 2) {
            message = new StringBuffer().append(separated).append(outros[coach][ABT1.nextRandom() % 3]).toString();
        } else {
            message = new StringBuffer().append(separated).append("").toString();
        }
        resetText();
        loadWrapped(message, textFont, 101, 47);
        loadCoach(moods[coachId][mood]);
        int sum = 0;
        int count = 0;
        // The 30-entry graph is used only for tests once more than 7 days have passed; practice
        // and arcade graph 7 entries.
        if ((new int[] { 30, 7, 0 })[gameMode] > 7 && dayCount > 7) {
            historyLength = 30;
        } else {
            historyLength = 7;
        }
        barHeights = new int[historyLength];
        for (int k = 0; k < historyLength; k++) {
            // bars start below zero so they rise one after another
            barHeights[k] = (-k * 100 << 8) / historyLength;
            byte value;
            // Only positive scores count toward the average and lastHistorySlot, so zeros from
            // missed days are left out.
            if ((value = scoreValue(k)) != 101 && value > 0) {
                sum += value;
                count++;
                lastHistorySlot = k;
            }
        }
        byte previousAverage = averageMark;
        if (count > 0) {
            // The average of the positive scores, in points like the scores it is compared with.
            // The graph scales it to pixels when it draws it.
            averageMark = (byte) (sum / count);
        } else {
            averageMark = 0;
        }
        // A higher average than the last one stored extends the mode's streak, and anything else
        // resets it; arcade leaves both streaks alone.
        if (gameMode == 0) {
            if (averageMark > previousAverage) {
                testImprovingStreak++;
            } else {
                testImprovingStreak = 0;
            }
        } else if (gameMode == 1) {
            if (averageMark > previousAverage) {
                practiceImprovingStreak++;
            } else {
                practiceImprovingStreak = 0;
            }
        }
        popSoftKeyMode();
        ABT1.saveProgress();
    }

    /**
     * Frees the results images, coach and text. A test marks today as done only when no missed
     * days were pending; then missedDays clears and progress is saved.
     */
    private static void exitResults() {
        ABT1.releaseImage(82);
        ABT1.releaseImage(81);
        ABT1.releaseImage(3);
        ABT1.releaseImage(17);
        ABT1.releaseImage(74);
        ABT1.releaseImage(73);
        releaseCoach();
        clearText();
        barHeights = null;
        if (gameMode == 0 && !missedDays) {
            testTakenToday = 1;
        }
        missedDays = false;
        ABT1.saveProgress();
    }

    /**
     * Paints a white background, then page 0's card sliding in by x and y. On pages 1 and 2 it
     * draws the card and graph side by side, so moving coachX left by a view width swaps them. The
     * header and the mode title go on top.
     */
    private void drawResultsLayer(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (resultPage) {
            case 0:
                drawScoreCard(graphics, coachX >> 8, coachY >> 8);
                break;
            case 1:
            case 2:
                drawScoreCard(graphics, coachX >> 8, 0);
                drawGraph(graphics, coachX >> 8, 0);
                break;
            default:
                break;
        }
        ABT1.drawImage(graphics, 82, (viewWidth >> 1) - (ABT1.imageWidth(82) >> 1), 0);
        String title = "";
        switch (gameMode) {
            case 0:
                title = ABT1.lookupText(Fonts.TEXT_RESULT_TEST);
                break;
            case 1:
                title = ABT1.lookupText(Fonts.TEXT_RESULT_PRACTICE);
                break;
            case 2:
                title = ABT1.lookupText(Fonts.TEXT_RESULT_ARCADE);
                break;
            default:
                break;
        }
        drawTitleCentered(graphics, title);
    }

    /**
     * One results tick. Page 0 slides the card in, counts the score up at 100 points per second
     * (25600 in 8.8) once it is in place, and lets the coach talk. Page 1 slides the card out and
     * grows the bars, and page 2 brings the card back with a trend text. A key after 500 units
     * completes or turns the text, and on the last full page moves to the next results page. From
     * page 3 the state leaves for a talk or the menu.
     */
    private static byte updateResults() {
        elapsed += frameDelta;
        switch (resultPage) {
            case 0:
                coachX += coachSpeed * frameDelta / 1024;
                if (coachX > 0) {
                    coachX = 0;
                    displayedScore += scoreSpeed * frameDelta / 1024;
                    if (displayedScore >> 8 > score) {
                        displayedScore = score << 8;
                        targetReachedTime += frameDelta;
                    }
                }
                coachY -= coachSpeed * frameDelta / 1024;
                if (coachY >> 8 < 0) {
                    coachY = 0;
                }
                advanceScroll(frameDelta);
                animateCoach(frameDelta);
                textTyping = pageNotFull();
                break;
            case 1:
                coachX -= coachSpeed * frameDelta / 1024;
                if (coachX >> 8 < -viewWidth) {
                    coachX = -viewWidth << 8;
                    for (int k = 0; k < historyLength; k++) {
                        // Bars grow 300 points per second (76800 in 8.8) from their staggered
                        // negative starts, each stopping at its score.
                        barHeights[k] += 76800 * frameDelta / 1024;
                        byte value = scoreValue(k);
                        if (barHeights[k] >> 8 > value && value != 101) {
                            barHeights[k] = value << 8;
                        }
                    }
                }
                break;
            case 2:
                coachX += coachSpeed * frameDelta / 1024;
                if (coachX >> 8 > 0) {
                    coachX = 0;
                }
                advanceScroll(frameDelta);
                animateCoach(frameDelta);
                textTyping = pageNotFull();
                break;
            default:
                break;
        }
        if (keysPressed != 0 && elapsed >= 500) {
            int advanced = 0;
            if (isLastPageFull()) {
                if (resultPage == 0) {
                    elapsed = 0;
                    resultPage++;
                    coachX = 0;
                    coachY = 0;
                    // Arcade skips the graph and trend pages, going from page 0 to page 3.
                    if (gameMode == 2) {
                        resultPage += 2;
                    }
                } else if (resultPage == 1) {
                    elapsed = 0;
                    resultPage++;
                    // Tests and practice build page 2's text now: a graph intro, a trend comment
                    // when an earlier score exists, and a tip.
                    if (gameMode != 2) {
                        advanced = 1;
                        byte coach = coachId;
                        String intro = (new String[][] { { ABT1.lookupText(Fonts.TEXT_GRAPH_INTRO_1),
                                ABT1.lookupText(Fonts.TEXT_GRAPH_INTRO_2),
                                ABT1.lookupText(Fonts.TEXT_GRAPH_INTRO_3) } })[coach][ABT1.nextRandom() % 3];
                        String text = new StringBuffer().append(intro).append("=").toString();
                        if (lastHistoryIndex > 0) {
                            byte best = gameMode == 0 ? bestTestScore : bestPracticeScores[currentGameId];
                            byte previous = gameMode == 0 ? testHistory[lastHistoryIndex - 1]
                                    : practiceHistory[currentGameId][lastHistoryIndex - 1];
                            String commented;
                            // Trend comment in order: a new best, above both the average and the
                            // previous score, above the average only, above the previous only, and
                            // otherwise down.
                            if (score == best) {
                                String[][] comments = { { ABT1.lookupText(Fonts.TEXT_TREND_BEST_1),
                                        ABT1.lookupText(Fonts.TEXT_TREND_BEST_2),
                                        ABT1.lookupText(Fonts.TEXT_TREND_BEST_3) } };
                                commented = new StringBuffer().append(text)
                                        .append(comments[coach][ABT1.nextRandom() % 3]).toString();
                            } else if (score > averageMark && score > previous) {
                                String[][] comments = { { ABT1.lookupText(Fonts.TEXT_TREND_UP_BOTH_1),
                                        ABT1.lookupText(Fonts.TEXT_TREND_UP_BOTH_2),
                                        ABT1.lookupText(Fonts.TEXT_TREND_UP_BOTH_3) } };
                                commented = new StringBuffer().append(text)
                                        .append(comments[coach][ABT1.nextRandom() % 3]).toString();
                            } else if (score > averageMark && score <= previous) {
                                String[][] comments = { { ABT1.lookupText(Fonts.TEXT_TREND_UP_AVERAGE_1),
                                        ABT1.lookupText(Fonts.TEXT_TREND_UP_AVERAGE_2),
                                        ABT1.lookupText(Fonts.TEXT_TREND_UP_AVERAGE_3) } };
                                commented = new StringBuffer().append(text)
                                        .append(comments[coach][ABT1.nextRandom() % 3]).toString();
                            } else if (score <= averageMark && score > previous) {
                                String[][] comments = { { ABT1.lookupText(Fonts.TEXT_TREND_UP_PREVIOUS_1),
                                        ABT1.lookupText(Fonts.TEXT_TREND_UP_PREVIOUS_2),
                                        ABT1.lookupText(Fonts.TEXT_TREND_UP_PREVIOUS_3) } };
                                commented = new StringBuffer().append(text)
                                        .append(comments[coach][ABT1.nextRandom() % 3]).toString();
                            } else {
                                String[][] comments = { { ABT1.lookupText(Fonts.TEXT_TREND_DOWN_1),
                                        ABT1.lookupText(Fonts.TEXT_TREND_DOWN_2),
                                        ABT1.lookupText(Fonts.TEXT_TREND_DOWN_3) } };
                                commented = new StringBuffer().append(text)
                                        .append(comments[coach][ABT1.nextRandom() % 3]).toString();
                            }
                            text = new StringBuffer().append(commented).append("=").toString();
                        }
                        // Tests choose between tip kinds 0 and 1; practice may also get kind 2,
                        // the tip for the game played.
                        switch (gameMode == 0 ? ABT1.nextRandom() % 2 : ABT1.nextRandom() % 3) {
                            case 0: {
                                // Kind 0 picks by the last round: 300000 units or more, then 10 or
                                // more mistakes, then an average of 100, above 90, above 75, and
                                // otherwise the low tip.
                                if (lastRoundTime >= 300000) {
                                    String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_SLOW_1),
                                            ABT1.lookupText(Fonts.TEXT_TIP_SLOW_2) } };
                                    text = new StringBuffer().append(text).append(tips[coach][ABT1.nextRandom() % 2])
                                            .toString();
                                    break;
                                }
                                if (mistakes >= 10) {
                                    String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_MISTAKES_1),
                                            ABT1.lookupText(Fonts.TEXT_TIP_MISTAKES_2) } };
                                    text = new StringBuffer().append(text).append(tips[coach][ABT1.nextRandom() % 2])
                                            .toString();
                                    break;
                                }
                                if (averageMark >= 100) {
                                    String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_AVERAGE_TOP_1),
                                            ABT1.lookupText(Fonts.TEXT_TIP_AVERAGE_TOP_2) } };
                                    text = new StringBuffer().append(text).append(tips[coach][ABT1.nextRandom() % 2])
                                            .toString();
                                    break;
                                }
                                if (averageMark > 90) {
                                    String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_AVERAGE_HIGH_1),
                                            ABT1.lookupText(Fonts.TEXT_TIP_AVERAGE_HIGH_2) } };
                                    text = new StringBuffer().append(text).append(tips[coach][ABT1.nextRandom() % 2])
                                            .toString();
                                    break;
                                }
                                if (averageMark > 75) {
                                    String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_AVERAGE_GOOD_1),
                                            ABT1.lookupText(Fonts.TEXT_TIP_AVERAGE_GOOD_2) } };
                                    text = new StringBuffer().append(text).append(tips[coach][ABT1.nextRandom() % 2])
                                            .toString();
                                    break;
                                }
                                String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_AVERAGE_LOW_1),
                                        ABT1.lookupText(Fonts.TEXT_TIP_AVERAGE_LOW_2) } };
                                text = new StringBuffer().append(text).append(tips[coach][ABT1.nextRandom() % 2])
                                        .toString();
                                break;
                            }
                            case 1:
                                switch (ABT1.nextRandom() % 6) {
                                    case 0: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_1_A),
                                                ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_1_B) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    case 1: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_2_A),
                                                ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_2_B) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    case 2: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_3_A),
                                                ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_3_B) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    case 3: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_4_A),
                                                ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_4_B) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    case 4: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_5_A),
                                                ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_5_B) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    case 5: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_6_A),
                                                ABT1.lookupText(Fonts.TEXT_TIP_GENERAL_6_B) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (currentGameId) {
                                    case 0: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_EQUATION_1),
                                                ABT1.lookupText(Fonts.TEXT_TIP_EQUATION_2) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    case 1: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_REACTION_1),
                                                ABT1.lookupText(Fonts.TEXT_TIP_REACTION_2) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    case 2: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_MEMORY_1),
                                                ABT1.lookupText(Fonts.TEXT_TIP_MEMORY_2) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    case 3: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_PATTERN_1),
                                                ABT1.lookupText(Fonts.TEXT_TIP_PATTERN_2) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    case 4: {
                                        String[][] tips = { { ABT1.lookupText(Fonts.TEXT_TIP_SEQUENCE_1),
                                                ABT1.lookupText(Fonts.TEXT_TIP_SEQUENCE_2) } };
                                        text = new StringBuffer().append(text)
                                                .append(tips[coach][ABT1.nextRandom() % 2]).toString();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // The new text replaces page 0's, and typing starts over.
                        releaseText();
                        loadWrapped(text, textFont, 101, 47);
                    }
                } else {
                    elapsed = 0;
                    resultPage++;
                }
            }
            // A key that did not change the page goes to the text instead.
            if (advanced == 0) {
                nextPage();
            }
        }
        if (resultPage >= 3) {
            // decide which coach talk follows the results
            if (tutorialActive) {
                // The tutorial's last results unlock one more game, up to 2, then go to the
                // tutorial-end talk.
                if (unlockedGames < 2) {
                    unlockedGames++;
                }
                ABT1.saveProgress();
                coachEvent = 8;
                return 11;
            }
            // Unlock talks: from day 1 the third game, from day 2 the fourth, from day 3 arcade
            // for a score over 60, and from day 4 the fifth game for a score over 80.
            if (dayCount >= 1 && unlockedGames == 0) {
                coachEvent = 100;
                return 11;
            }
            if (dayCount >= 2 && unlockedGames == 1) {
                coachEvent = 100;
                return 11;
            }
            if (dayCount >= 3 && arcadeUnlocked == 0 && score > 60) {
                coachEvent = 101;
                return 11;
            }
            if (dayCount >= 4 && unlockedGames == 2 && score > 80) {
                coachEvent = 100;
                return 11;
            }
            // Streak praise follows only practice or arcade results, and resets the streak it
            // reports.
            if (gameMode != 0) {
                if (testImprovingStreak >= 3) {
                    testImprovingStreak = 0;
                    coachEvent = 9;
                    return 11;
                }
                if (practiceImprovingStreak >= 3) {
                    practiceImprovingStreak = 0;
                    coachEvent = 9;
                    return 11;
                }
            }
            if (gameMode == 0) {
                // A full history has no 101 marker, so historyEnd is set to 30, past its last entry.
                int historyEnd = -1;
                for (int k = 0; k < 30; k++) {
                    if (testHistory[k] == 101) {
                        historyEnd = k;
                        break;
                    }
                }
                if (historyEnd < 0) {
                    historyEnd = 30;
                }
                // Three test scores each lower than the one before, e.g. 70, 65, 60, start the
                // decline talk, event 13.
                if (historyEnd >= 3) {
                    int declining = 1;
                    for (int k = historyEnd - 3; k < historyEnd - 1; k++) {
                        if (testHistory[k + 1] >= testHistory[k]) {
                            declining = 0;
                            break;
                        }
                    }
                    if (declining != 0) {
                        coachEvent = 13;
                        return 11;
                    }
                }
            }
            switch (gameMode) {
                case 0: {
                    int historyEnd = -1;
                    for (int k = 0; k < 30; k++) {
                        if (testHistory[k] == 101) {
                            historyEnd = k;
                            break;
                        }
                    }
                    if (historyEnd < 0) {
                        historyEnd = 30;
                    }
                    // The last three test scores all at 50 or less start the low-trend talk, event
                    // 11.
                    if (historyEnd >= 3) {
                        int allLow = 1;
                        for (int k = historyEnd - 1; k >= historyEnd - 3; k--) {
                            if (testHistory[k] > 50) {
                                allLow = 0;
                                break;
                            }
                        }
                        if (allLow != 0) {
                            coachEvent = 11;
                            return 11;
                        }
                    }
                    break;
                }
                case 1: {
                    int historyEnd = -1;
                    for (int k = 0; k < 7; k++) {
                        if (practiceHistory[currentGameId][k] == 101) {
                            historyEnd = k;
                            break;
                        }
                    }
                    if (historyEnd < 0) {
                        historyEnd = 7;
                    }
                    // The same check over the current game's 7 practice entries.
                    if (historyEnd >= 3) {
                        int allLow = 1;
                        for (int k = historyEnd - 1; k >= historyEnd - 3; k--) {
                            if (practiceHistory[currentGameId][k] > 50) {
                                allLow = 0;
                                break;
                            }
                        }
                        if (allLow != 0) {
                            coachEvent = 11;
                            return 11;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // No talk applies: back to the main menu.
            return 2;
        }
        return 0;
    }

    /**
     * Wraps the fixed about text with ABT1.chineseText turned off for the call and restored
     * afterwards, then shows it with mode 7.
     */
    private void enterAbout() {
        boolean chinese = ABT1.chineseText;
        ABT1.chineseText = false;
        aboutLines = ABT1.wrapLines("Advanced Brain Trainer=v01.02.15=Copyright Example Games 2007", viewWidth,
                DEFAULT_FONT);
        ABT1.chineseText = chinese;
        openDialog(aboutLines);
        pushSoftKeyMode((byte) 7);
    }

    private void exitAbout() {
        popSoftKeyMode();
        aboutLines = null;
        ABT1.closeDialog();
    }

    private static void drawAbout(Graphics graphics) {
        Fonts.clearScreen(graphics, 0, 0, 0);
        ABT1.drawDialog(graphics);
    }

    /**
     * Accept or fire returns to the main menu.
     */
    private static byte updateAbout() {
        ABT1.updateDialog(keysPressed, frameDelta);
        if ((keysPressed & 0x20) == 0 && (keysPressed & 0x10) == 0) {
            return 0;
        }
        return 2;
    }

    /**
     * Points every non-empty frame of animation id at sprite, changing the shared table for all
     * later draws. Empty (-1) frames stay empty, and ids outside the animation range are ignored.
     */
    public static void setAnimationSprite(int id, int sprite) {
        replaceAnimationSprite(id, sprite);
    }

    private static void replaceAnimationSprite(int id, int sprite) {
        if (id >= 83 && id < 170) {
            int index = id - 83;
            short[][] frames = Fonts.animations[index];
            for (int k = 0; k < frames.length; k++) {
                if (frames[k][frameSpriteIndex] != -1) {
                    Fonts.animations[index][k][frameSpriteIndex] = (short) sprite;
                }
            }
        }
    }

    /**
     * Child at position of group id, or -1 for an id below 170 or a position past the group's end.
     */
    public static int groupChild(int id, int position) {
        return stageGroupValue(id, position);
    }

    private static int stageGroupValue(int id, int position) {
        if (id < 170) {
            return -1;
        }
        short[] children;
        if ((children = Fonts.groups[id - 170]).length > position) {
            return children[position];
        }
        return -1;
    }

    /**
     * Hour of the day, 0 to 23, from milliseconds since the epoch; e.g. 90000000 gives (90000000 -
     * 86400000) / 3600000 = 1.
     */
    private static int hoursOfDay(long time) {
        return (int) (time % 86400000L / 3600000L);
    }

    /**
     * Days from from to to, or 0 if from is later.
     */
    private static int daysSince(int from, int to) {
        if (from > to) {
            return 0;
        }
        return to - from;
    }

    /**
     * Text panel at x,y: a grey 122 by 63 outline starting 6 below y, a near-white fill, and an
     * 8-pixel tinted strip 54 below y.
     */
    private static void drawTextPanel(Graphics graphics, int x, int y) {
        int left = x;
        int right = x + 121;
        int top = y + 6;
        int bottom = y + 68;
        int footer = y + 54;
        graphics.setColor(164, 164, 162);
        graphics.drawLine(left, top, right, top);
        graphics.drawLine(left, top, left, bottom);
        graphics.drawLine(right, top, right, bottom);
        graphics.drawLine(left, bottom, right, bottom);
        graphics.setColor(252, 254, 252);
        graphics.fillRect(left + 1, top + 1, 120, 61);
        graphics.setColor(244, 234, 212);
        graphics.fillRect(left + 1, footer, 120, 8);
    }

    /**
     * White screen with the text panel and the paged text. With an overlay open it also draws the
     * header image, the question number against roundQuestions, and the paused title.
     */
    public static void drawHelpBackground(Graphics graphics, int x) {
        ABT1.setRgb(graphics, 255, 255, 255);
        fillArea(graphics, 0, 0, screenWidth, screenHeight);
        drawTextPanel(graphics, 4, 45);
        drawPagedText(graphics, 16, 52);
        if (helpShown || quitConfirmShown) {
            ABT1.drawImage(graphics, 82, (viewWidth >> 1) - (ABT1.imageWidth(82) >> 1), 0);
            String counter = ABT1.formatText("$/", roundQuestion + 1);
            String total = ABT1.formatText("$", roundQuestions);
            drawCounter(graphics, new StringBuffer().append(counter).append(total).toString());
            drawTitleCentered(graphics, ABT1.lookupText(Fonts.TEXT_PAUSED));
        }
    }

    /**
     * With no overlay, the panel slides out left at coachSpeed and down at 1300 pixels per second
     * (332800 in 1/256 pixels). With one open, it slides back in and the text types.
     */
    private static void slideOverlayPanel(int delta) {
        if (!helpShown && !quitConfirmShown) {
            coachX -= coachSpeed * delta / 1024;
            if (coachX >> 8 < -viewWidth) {
                coachX = -viewWidth << 8;
            }
            coachY += 332800 * delta / 1024;
            if (coachY >> 8 > viewHeight) {
                coachY = viewHeight << 8;
            }
            return;
        }
        coachX += coachSpeed * delta / 1024;
        if (coachX > 0) {
            coachX = 0;
        }
        coachY -= 332800 * delta / 1024;
        if (coachY >> 8 < 0) {
            coachY = 0;
        }
        textTyping = pageNotFull();
        advanceScroll(delta);
    }

    /**
     * Loads the overlay's text: the quit prompt, in its tutorial form during the tutorial, or else
     * the game's label as help; a game without a label loads none. The panel restarts from off
     * screen unless both overlays are open or keepCoachPosition is set.
     */
    private static void loadOverlayText() {
        overlayTime = 0L;
        clearText();
        if (currentGame != null && currentGame.getLabel() != null) {
            String text;
            if (quitConfirmShown) {
                if (tutorialActive) {
                    text = ABT1.lookupText(Fonts.TEXT_QUIT_TUTORIAL_CONFIRM);
                } else {
                    text = ABT1.lookupText(Fonts.TEXT_QUIT_CONFIRM);
                }
            } else {
                text = currentGame.getLabel();
            }
            loadWrapped(text, textFont, 101, 47);
        }
        if ((!helpShown || !quitConfirmShown) && !keepCoachPosition) {
            coachX = -viewWidth << 8;
            coachY = viewHeight << 8;
            coachSpeed = 256000;
        }
        keepCoachPosition = false;
    }

    /**
     * The accept soft key toggles help. The back soft key opens the quit prompt, pushing mode 2 for
     * its yes/no keys.
     */
    private static void toggleOverlays() {
        if ((keysPressed & 0x20) != 0) {
            helpShown = !helpShown;
            if (helpShown) {
                loadOverlayText();
            }
        }
        // Opening the quit prompt leaves helpShown as it is, so closing the prompt returns to the
        // help.
        if ((keysPressed & 0x40) != 0 && !quitConfirmShown) {
            pushSoftKeyMode((byte) 2);
            quitConfirmShown = true;
            loadOverlayText();
        }
    }

    /**
     * Called after each answer. It counts a mistake when the answer had any, adds the game's time
     * allowance, and on the last question computes the round score.
     */
    private static void scoreAnswer() {
        if (currentGame.getImperfectPages() > 0) {
            mistakes++;
        }
        timeAllowance += currentGame.getTimeAllowance();
        // Only the last question, or a round cut short by timerExpired, computes the score, from
        // the round's mistakes and its overtime.
        if (roundQuestion >= roundQuestions) {
            int time;
            // Overtime is the elapsed time beyond the summed allowances; e.g. 60000 against 10000
            // allowed gives 50000.
            if (elapsed > timeAllowance) {
                time = elapsed - timeAllowance;
            } else {
                time = 0;
            }
            lastRoundTime = elapsed;
            int timePenalty;
            // The time penalty is getTimeCost points per 10000 units, capped at 35. For example, a
            // cost of 2 over 50000 units gives 10.
            if ((timePenalty = currentGame.getTimeCost() * ((time << 8) / 10000) >> 8) > 35) {
                timePenalty = 35;
            }
            // Example: 3 mistakes at getMistakeCost 5 with a time penalty of 10 gives
            // 100 - 15 - 10 = 75. The score is clamped at 0.
            score = 100 - mistakes * currentGame.getMistakeCost() - timePenalty;
            if (score < 0) {
                score = 0;
            }
            // Practice records each round at once; tests and arcade record their means in
            // updateGame.
            if (gameMode == 1) {
                recordPracticeScore(currentGameId, score);
            }
        }
    }

    /**
     * Writes a test score to the first empty (101) slot; a full history shifts left, dropping the
     * oldest, and writes slot 29. lastHistoryIndex gets the slot and bestTestScore the highest
     * score, 101 meaning none yet.
     */
    private static void recordScore(int value) {
        int slot = -1;
        for (int i = 0; i < 30; ++i) {
            if (testHistory[i] == 101) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            for (int j = 0; j < 29; ++j) {
                testHistory[j] = testHistory[j + 1];
            }
            slot = 29;
        }
        testHistory[slot] = (byte) value;
        lastHistoryIndex = slot;
        if (bestTestScore == 101 || value > bestTestScore) {
            bestTestScore = (byte) value;
        }
    }

    /**
     * Same as recordScore for a practice game's 7 entries, with that game's own best.
     */
    private static void recordPracticeScore(int game, int value) {
        if (game >= 0 && game <= 5) {
            int slot = -1;
            for (int i = 0; i < 7; ++i) {
                if (practiceHistory[game][i] == 101) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                for (int j = 0; j < 6; ++j) {
                    practiceHistory[game][j] = practiceHistory[game][j + 1];
                }
                slot = 6;
            }
            practiceHistory[game][slot] = (byte) value;
            lastHistoryIndex = slot;
            if (bestPracticeScores[game] != 101 && value <= bestPracticeScores[game]) {
                return;
            }
            bestPracticeScores[game] = (byte) value;
            return;
        }
    }

    /**
     * Same as recordScore for the 30 arcade entries and bestArcadeScore.
     */
    private static void recordArcadeScore(int value) {
        int slot = -1;
        for (int i = 0; i < 30; ++i) {
            if (arcadeHistory[i] == 101) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            for (int j = 0; j < 29; ++j) {
                arcadeHistory[j] = arcadeHistory[j + 1];
            }
            slot = 29;
        }
        arcadeHistory[slot] = (byte) value;
        lastHistoryIndex = slot;
        if (bestArcadeScore == 101 || value > bestArcadeScore) {
            bestArcadeScore = (byte) value;
        }
    }

    /**
     * History entry index for the current mode, with practice reading the current game's row;
     * other modes give 101, the empty value.
     */
    private static byte scoreValue(int index) {
        switch (gameMode) {
            case 0: {
                return testHistory[index];
            }
            case 1: {
                return practiceHistory[currentGameId][index];
            }
            case 2: {
                return arcadeHistory[index];
            }
            default: {
                return 101;
            }
        }
    }

    /**
     * Draws a title at x 5, centred on y 5. When text is the very String object lookupText returns
     * for the coach title, it goes 1 pixel higher.
     */
    private static void drawTitleCentered(Graphics graphics, String text) {
        if (text != null) {
            if (text == ABT1.lookupText(Fonts.TEXT_COACH_TITLE)) {
                titleFont.drawText(graphics, text, 5, 5 - (titleFont.glyphHeight >> 1) - 1, -1);
                return;
            }
            titleFont.drawText(graphics, text, 5, 5 - (titleFont.glyphHeight >> 1), -1);
        }
    }

    /**
     * Draws a counter with the digit font at x 91, centred on y 5.
     */
    public static void drawCounter(Graphics graphics, String text) {
        if (text != null) {
            digitFont.drawText(graphics, text, 91, 5 - (digitFont.glyphHeight >> 1), -1);
        }
    }

    /**
     * Each start method sets roundQuestions and loads the first question.
     */
    private static void startRound() {
        // Each game of a test or an arcade run counts its own mistakes.
        mistakes = 0;
        switch (currentGameId) {
            case 0:
                startEquationRound();
                return;
            case 1:
                startReactionRound();
                return;
            case 2:
                startMemoryRound();
                return;
            case 3:
                startPatternRound();
                return;
            case 4:
                startSequenceRound();
                break;
            default:
                break;
        }
    }

    /**
     * Scores the finished question with the current game's rules; true means the round has ended.
     */
    private static boolean finishQuestion(int delta) {
        switch (currentGameId) {
            case 0:
                return finishEquationQuestion();
            case 1:
                return finishReactionQuestion();
            case 2:
                return finishMemoryQuestion();
            case 3:
                return finishPatternQuestion();
            case 4:
                return finishSequenceQuestion();
            default:
                return false;
        }
    }

    /**
     * Loads the next question with the current game's level rules.
     */
    private static void nextQuestion() {
        switch (currentGameId) {
            case 0:
                nextEquationQuestion();
                return;
            case 1:
                nextReactionQuestion();
                return;
            case 2:
                nextMemoryQuestion();
                return;
            case 3:
                nextPatternQuestion();
                return;
            case 4:
                nextSequenceQuestion();
                break;
            default:
                break;
        }
    }

    /**
     * Equation rounds have 20 questions in every mode, with level chances of 40, 20, 20, 10 and 10
     * percent.
     */
    private static void startEquationRound() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2: {
                final int[] weights = { 40, 20, 20, 10, 10 };
                for (int i = 0; i < 5; ++i) {
                    difficultyWeights[i] = weights[i];
                }
                roundQuestions = 20;
                roundQuestion = 0;
                nextQuestion();
                break;
            }
            default:
                break;
        }
    }

    /**
     * In arcade, losing the last life jumps roundQuestion to the end so scoreAnswer scores the
     * round now. Otherwise progress rises by 5 per question before the next question loads.
     */
    private static boolean finishEquationQuestion() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                if (timerExpired()) {
                    roundQuestion = roundQuestions;
                }
                scoreAnswer();
                if (roundQuestion >= roundQuestions) {
                    return true;
                }
                currentGame.setProgress(currentGame.progress + 5);
                currentGame.resetState();
                nextQuestion();
                return false;
            default:
                return false;
        }
    }

    private static void nextEquationQuestion() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2: {
                // weighted random difficulty level
                int roll;
                int level;
                // Example: a roll of 65 passes 40 and 60 but not 80, so the level is 2.
                if ((roll = ABT1.nextRandom() % 100) < difficultyWeights[0]) {
                    level = 0;
                } else if (roll < difficultyWeights[0] + difficultyWeights[1]) {
                    level = 1;
                } else if (roll < difficultyWeights[0] + difficultyWeights[1] + difficultyWeights[2]) {
                    level = 2;
                } else if (roll < difficultyWeights[0] + difficultyWeights[1] + difficultyWeights[2]
                        + difficultyWeights[3]) {
                    level = 3;
                } else {
                    level = 4;
                }
                currentGame.loadPage(level, 1);
                break;
            }
            default:
                break;
        }
    }

    private static void startReactionRound() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                roundQuestions = 20;
                roundQuestion = 0;
                nextQuestion();
                break;
            default:
                break;
        }
    }

    /**
     * Reaction rounds finish like equation rounds but leave progress alone.
     */
    private static boolean finishReactionQuestion() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                if (timerExpired()) {
                    roundQuestion = roundQuestions;
                }
                scoreAnswer();
                if (roundQuestion >= roundQuestions) {
                    return true;
                }
                currentGame.resetState();
                nextQuestion();
                return false;
            default:
                return false;
        }
    }

    private static void nextReactionQuestion() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                // The first 3 reaction questions use level 0, and later ones level 1.
                if (roundQuestion < 3) {
                    currentGame.loadPage(0, 1);
                    return;
                }
                currentGame.loadPage(1, 1);
                break;
            default:
                break;
        }
    }

    private static void startMemoryRound() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                roundQuestions = 10;
                roundQuestion = 0;
                nextQuestion();
                break;
            default:
                break;
        }
    }

    private static boolean finishMemoryQuestion() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                if (timerExpired()) {
                    roundQuestion = roundQuestions;
                }
                scoreAnswer();
                if (roundQuestion >= roundQuestions) {
                    return true;
                }
                // Progress is the answered share in percent, e.g. 4 of 10 gives 40.
                currentGame.setProgress(roundQuestion * 100 / roundQuestions);
                currentGame.resetState();
                nextQuestion();
                return false;
            default:
                return false;
        }
    }

    private static void nextMemoryQuestion() {
        int level = 0;
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                // The first 3 memory questions are level 0; after that even counts are level 2 and
                // odd ones level 1, e.g. 3 gives 1 and 4 gives 2.
                if (roundQuestion < 3) {
                    level = 0;
                } else if (roundQuestion >= 3 && roundQuestion % 2 == 0) {
                    level = 2;
                } else if (roundQuestion >= 3 && roundQuestion % 2 != 0) {
                    level = 1;
                }
                currentGame.loadPage(level, 1);
                break;
            default:
                break;
        }
    }

    private static void startPatternRound() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                // Pattern rounds are 15 questions, with progress scaled to 150, 10 per question.
                roundQuestions = 15;
                roundQuestion = 0;
                nextQuestion();
                break;
            default:
                break;
        }
    }

    private static boolean finishPatternQuestion() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                if (timerExpired()) {
                    roundQuestion = roundQuestions;
                }
                scoreAnswer();
                if (roundQuestion >= roundQuestions) {
                    return true;
                }
                currentGame.setProgress(roundQuestion * 150 / roundQuestions);
                currentGame.resetState();
                nextQuestion();
                return false;
            default:
                return false;
        }
    }

    private static void nextPatternQuestion() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                currentGame.loadPage(-1, 1);
                break;
            default:
                break;
        }
    }

    private static void startSequenceRound() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                roundQuestions = 10;
                roundQuestion = 0;
                nextQuestion();
                break;
            default:
                break;
        }
    }

    private static boolean finishSequenceQuestion() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                if (timerExpired()) {
                    roundQuestion = roundQuestions;
                }
                scoreAnswer();
                if (roundQuestion >= roundQuestions) {
                    return true;
                }
                currentGame.setProgress(roundQuestion * 100 / roundQuestions);
                currentGame.resetState();
                nextQuestion();
                return false;
            default:
                return false;
        }
    }

    private static void nextSequenceQuestion() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
                currentGame.loadPage(-1, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the coach images for a mood and starts its timers. Each mood has 4 images, used by
     * drawCoach as base, open mouth, closed eyes and pose. The durations are 100 for the mouth,
     * 100 for a blink, and 3000 or 2000 for the pose.
     */
    private static void loadCoach(int mood) {
        coachMood = mood;
        switch (coachId) {
            case 0: {
                final int[][] images = { { 31, 37, 38, 32 }, { 33, 39, 40, 34 }, { 35, 41, 42, 36 } };
                final int[][] durations = { { 0, 100, 100, 3000 }, { 0, 100, 100, 2000 }, { 0, 100, 100, 3000 } };
                final boolean[][] flags = { { false, true, true, false }, { false, true, true, false },
                        { false, true, true, false } };
                int[] counts;
                coachImages = new int[(counts = new int[] { 4, 4, 4 })[coachMood]];
                coachDurations = new int[counts[coachMood]];
                coachFlags = new boolean[counts[coachMood]];
                for (int i = 0; i < counts[coachMood]; ++i) {
                    ABT1.loadImage(images[coachMood][i]);
                    coachImages[i] = images[coachMood][i];
                    coachDurations[i] = durations[coachMood][i];
                    coachFlags[i] = flags[coachMood][i];
                }
                for (int j = 0; j < 3; ++j) {
                    coachFrameCounts[j] = counts[coachMood];
                }
                break;
            }
            default:
                break;
        }
        coachTime = 0;
        mouthOpen = false;
        eyesClosed = false;
        posing = false;
        mouthCloseTime = 0;
        // First mouth opening after 100 to 599 units, first blink after 2000 to 7999, first pose
        // after 5000 to 19999.
        mouthOpenTime = coachTime + (coachDurations[1] + ABT1.nextRandom() % 500);
        blinkEndTime = 0;
        nextBlinkTime = coachTime + (2000 + ABT1.nextRandom() % 6000);
        poseEndTime = 0;
        nextPoseTime = coachTime + (5000 + ABT1.nextRandom() % 15000);
    }

    /**
     * Frees the images of the loaded mood, so it must run before coachMood changes.
     */
    private static void releaseCoach() {
        switch (coachId) {
            case 0: {
                final int[][] images = { { 31, 37, 38, 32 }, { 33, 39, 40, 34 }, { 35, 41, 42, 36 } };
                final int[] counts = { 4, 4, 4 };
                coachImages = null;
                coachDurations = null;
                coachFlags = null;
                for (int i = 0; i < counts[coachMood]; ++i) {
                    ABT1.releaseImage(images[coachMood][i]);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Posing while not typing shows the pose image alone; otherwise the base image is drawn with
     * the mouth and eye overlays on top.
     */
    private static void drawCoach(Graphics graphics, int x, int y) {
        if (posing && !textTyping) {
            ABT1.drawImage(graphics, coachImages[3], x, y);
            return;
        }
        ABT1.drawImage(graphics, coachImages[0], x, y);
        if (mouthOpen) {
            ABT1.drawImage(graphics, coachImages[1], x, y);
        }
        if (eyesClosed) {
            ABT1.drawImage(graphics, coachImages[2], x, y);
        }
    }

    /**
     * Advances three independent timers: the mouth toggles while text types, the eyes blink every
     * 2 to 8 seconds, and a pose starts every 5 to 20 seconds and lasts the pose duration.
     */
    private static void animateCoach(int delta) {
        coachTime += delta;
        // the mouth only moves while text is still being typed
        if (textTyping) {
            if (mouthOpen) {
                if (coachTime >= mouthCloseTime) {
                    mouthOpen = false;
                    mouthCloseTime = 0;
                    mouthOpenTime = coachTime + (coachDurations[1] + ABT1.nextRandom() % 500);
                }
            } else if (coachTime >= mouthOpenTime) {
                mouthOpen = true;
                mouthCloseTime = coachTime + coachDurations[1];
            }
        } else {
            mouthOpen = false;
        }
        if (eyesClosed) {
            if (coachTime >= blinkEndTime) {
                eyesClosed = false;
                blinkEndTime = 0;
                nextBlinkTime = coachTime + (2000 + ABT1.nextRandom() % 6000);
            }
        } else if (coachTime >= nextBlinkTime) {
            eyesClosed = true;
            blinkEndTime = coachTime + coachDurations[2];
        }
        if (posing) {
            if (coachTime >= poseEndTime) {
                posing = false;
                poseEndTime = 0;
                nextPoseTime = coachTime + (5000 + ABT1.nextRandom() % 15000);
                return;
            }
        } else if (coachTime >= nextPoseTime) {
            posing = true;
            poseEndTime = coachTime + coachDurations[3];
        }
    }

    /**
     * Builds the talk for coachEvent: the per-page coach, mood, text and soft-key mode, plus the
     * states to return on accept and decline. It then shows page 0 with its coach sliding in. A
     * page with a soft-key mode above 0 waits for the accept or 0x40 key, and coachEvent 0 builds
     * nothing.
     */
    private void enterCoach() {
        if (coachEvent != 0) {
            savedCoach = coachId;
            ABT1.loadImage(82);
            ABT1.loadImage(81);
            ABT1.loadImage(17);
            unlockText = null;
            switch (coachEvent) {
                // Tutorial start: three pages with the menu music, then a test game.
                case 1:
                    ABT1.prepareMusic(23);
                    playMusicFor(23, true);
                    coachPageCount = 3;
                    eventCoaches = new int[] { 0, 0, 0 };
                    eventMoods = new int[] { 1, 0, 1 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_TUTORIAL_1),
                            ABT1.lookupText(Fonts.TEXT_TUTORIAL_2), ABT1.lookupText(Fonts.TEXT_TUTORIAL_3) };
                    eventSoftKeys = new int[] { 0, 0, 0 };
                    acceptState = 3;
                    break;
                case 2:
                    coachPageCount = 1;
                    eventCoaches = new int[] { 0 };
                    eventMoods = new int[] { 1 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_TUTORIAL_ROUND_2) };
                    eventSoftKeys = new int[] { 0 };
                    acceptState = 3;
                    break;
                case 3:
                    coachPageCount = 1;
                    eventCoaches = new int[] { 0 };
                    eventMoods = new int[] { 1 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_TUTORIAL_ROUND_3) };
                    eventSoftKeys = new int[] { 0 };
                    acceptState = 11;
                    declineState = 11;
                    break;
                case 4:
                    coachPageCount = 1;
                    eventCoaches = new int[] { 0 };
                    eventMoods = new int[] { 1 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_TUTORIAL_QUESTION) };
                    eventSoftKeys = new int[] { 2 };
                    acceptState = 11;
                    declineState = 11;
                    break;
                case 6:
                    coachPageCount = 1;
                    eventCoaches = new int[] { 0 };
                    eventMoods = new int[] { 0 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_TUTORIAL_START) };
                    eventSoftKeys = new int[] { 0 };
                    acceptState = 3;
                    break;
                case 8:
                    coachPageCount = 3;
                    eventCoaches = new int[] { coachId, coachId, coachId };
                    eventMoods = new int[] { 0, 0, 1 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_TUTORIAL_END_1),
                            ABT1.lookupText(Fonts.TEXT_TUTORIAL_END_2), ABT1.lookupText(Fonts.TEXT_TUTORIAL_END_3) };
                    eventSoftKeys = new int[] { 0, 0, 2 };
                    acceptState = 3;
                    declineState = 2;
                    break;
                // Streak praise ends with a question. Either answer re-enters this state with
                // event 10, whose reply follows lastAnswer.
                case 9:
                    coachPageCount = 2;
                    coachVariant = ABT1.nextRandom() % 2;
                    eventCoaches = new int[] { coachId, coachId };
                    eventMoods = new int[] { 1, 1 };
                    eventTexts = new String[] {
                            coachVariant == 0 ? ABT1.lookupText(Fonts.TEXT_STREAK_A)
                                    : ABT1.lookupText(Fonts.TEXT_STREAK_B),
                            ABT1.lookupText(Fonts.TEXT_STREAK_QUESTION) };
                    eventSoftKeys = new int[] { 0, 2 };
                    acceptState = 11;
                    declineState = 11;
                    break;
                case 10:
                    coachPageCount = 1;
                    eventCoaches = new int[] { coachId };
                    // lastAnswer 0 (accepted) takes the yes reply in the variant of the question.
                    eventMoods = new int[] { lastAnswer == 0 ? 0 : 1 };
                    eventTexts = new String[] { lastAnswer == 0
                            ? coachVariant == 0 ? ABT1.lookupText(Fonts.TEXT_STREAK_YES_A)
                                    : ABT1.lookupText(Fonts.TEXT_STREAK_YES_B)
                            : ABT1.lookupText(Fonts.TEXT_STREAK_NO) };
                    eventSoftKeys = new int[] { 0 };
                    acceptState = 2;
                    break;
                case 11:
                    coachPageCount = 2;
                    coachVariant = ABT1.nextRandom() % 2;
                    eventCoaches = new int[] { coachId, coachId };
                    eventMoods = new int[] { 2, 2 };
                    eventTexts = new String[] {
                            coachVariant == 0 ? ABT1.lookupText(Fonts.TEXT_LOW_TREND_A_1)
                                    : ABT1.lookupText(Fonts.TEXT_LOW_TREND_B_1),
                            coachVariant == 0 ? ABT1.lookupText(Fonts.TEXT_LOW_TREND_A_2)
                                    : ABT1.lookupText(Fonts.TEXT_LOW_TREND_B_2) };
                    eventSoftKeys = new int[] { 0, 2 };
                    acceptState = 11;
                    declineState = 11;
                    break;
                case 12:
                    coachPageCount = 1;
                    eventCoaches = new int[] { coachId };
                    eventMoods = new int[] { lastAnswer == 0 ? 0 : 1 };
                    eventTexts = new String[] { lastAnswer == 0
                            ? coachVariant == 0 ? ABT1.lookupText(Fonts.TEXT_LOW_TREND_YES_A)
                                    : ABT1.lookupText(Fonts.TEXT_LOW_TREND_YES_B)
                            : coachVariant == 0 ? ABT1.lookupText(Fonts.TEXT_LOW_TREND_NO_A)
                                    : ABT1.lookupText(Fonts.TEXT_LOW_TREND_NO_B) };
                    eventSoftKeys = new int[] { 0 };
                    acceptState = 2;
                    break;
                case 13:
                    coachPageCount = 2;
                    coachVariant = ABT1.nextRandom() % 2;
                    eventCoaches = new int[] { coachId, coachId };
                    eventMoods = new int[] { 2, 2 };
                    eventTexts = new String[] {
                            coachVariant == 0 ? ABT1.lookupText(Fonts.TEXT_DECLINE_A_1)
                                    : ABT1.lookupText(Fonts.TEXT_DECLINE_B_1),
                            coachVariant == 0 ? ABT1.lookupText(Fonts.TEXT_DECLINE_A_2)
                                    : ABT1.lookupText(Fonts.TEXT_DECLINE_B_2) };
                    eventSoftKeys = new int[] { 0, 2 };
                    acceptState = 11;
                    declineState = 11;
                    break;
                case 14:
                    coachPageCount = 1;
                    eventCoaches = new int[] { coachId };
                    eventMoods = new int[] { lastAnswer == 0 ? 0 : 1 };
                    eventTexts = new String[] { lastAnswer == 0
                            ? coachVariant == 0 ? ABT1.lookupText(Fonts.TEXT_DECLINE_YES_A)
                                    : ABT1.lookupText(Fonts.TEXT_DECLINE_YES_B)
                            : coachVariant == 0 ? ABT1.lookupText(Fonts.TEXT_DECLINE_NO_A)
                                    : ABT1.lookupText(Fonts.TEXT_DECLINE_NO_B) };
                    eventSoftKeys = new int[] { 0 };
                    acceptState = 2;
                    break;
                case 15:
                    coachPageCount = 1;
                    eventCoaches = new int[] { coachId };
                    eventMoods = new int[] { 1 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_ALREADY_TESTED) };
                    // A single page with mode 7: accepting returns to the menu, while declining
                    // returns 0 and stays.
                    eventSoftKeys = new int[] { 7 };
                    acceptState = 2;
                    declineState = 0;
                    break;
                case 16: {
                    ABT1.prepareMusic(23);
                    playMusicFor(23, true);
                    coachPageCount = 2;
                    int variant = ABT1.nextRandom() % 2;
                    final String[] openings = { ABT1.lookupText(Fonts.TEXT_GREETING_1),
                            ABT1.lookupText(Fonts.TEXT_GREETING_2), ABT1.lookupText(Fonts.TEXT_GREETING_3) };
                    final String[] followUps = { ABT1.lookupText(Fonts.TEXT_GREETING_FOLLOW_1),
                            ABT1.lookupText(Fonts.TEXT_GREETING_FOLLOW_2),
                            ABT1.lookupText(Fonts.TEXT_GREETING_FOLLOW_3) };
                    final int[] moods = { 1, 0 };
                    eventCoaches = new int[] { coachId, coachId };
                    eventMoods = new int[] { moods[variant], moods[variant] };
                    eventTexts = new String[] { openings[variant], followUps[variant] };
                    eventSoftKeys = new int[] { 0, 0 };
                    acceptState = 2;
                    break;
                }
                case 17: {
                    ABT1.prepareMusic(23);
                    playMusicFor(23, true);
                    coachPageCount = 2;
                    int variant = ABT1.nextRandom() % 2;
                    final String[] openings = { ABT1.lookupText(Fonts.TEXT_LATE_1),
                            ABT1.lookupText(Fonts.TEXT_LATE_2) };
                    final String[] followUps = { ABT1.lookupText(Fonts.TEXT_LATE_FOLLOW_1),
                            ABT1.lookupText(Fonts.TEXT_LATE_FOLLOW_2) };
                    eventCoaches = new int[] { coachId, coachId };
                    eventMoods = new int[] { 1, 1 };
                    eventTexts = new String[] { openings[variant], followUps[variant] };
                    eventSoftKeys = new int[] { 0, 0 };
                    acceptState = 2;
                    break;
                }
                case 18: {
                    ABT1.prepareMusic(23);
                    playMusicFor(23, true);
                    coachPageCount = 2;
                    int variant = ABT1.nextRandom() % 2;
                    final String[] openings = { ABT1.lookupText(Fonts.TEXT_EARLY_1),
                            ABT1.lookupText(Fonts.TEXT_EARLY_2) };
                    final String[] followUps = { ABT1.lookupText(Fonts.TEXT_EARLY_FOLLOW_1),
                            ABT1.lookupText(Fonts.TEXT_EARLY_FOLLOW_2) };
                    final int[] moods = { 0, 0 };
                    eventCoaches = new int[] { coachId, coachId };
                    eventMoods = new int[] { moods[variant], moods[variant] };
                    eventTexts = new String[] { openings[variant], followUps[variant] };
                    eventSoftKeys = new int[] { 0, 0 };
                    acceptState = 2;
                    break;
                }
                case 19: {
                    ABT1.prepareMusic(23);
                    playMusicFor(23, true);
                    coachPageCount = 2;
                    int variant = ABT1.nextRandom() % 2;
                    final String[] openings = { ABT1.lookupText(Fonts.TEXT_WELCOME_BACK_1),
                            ABT1.lookupText(Fonts.TEXT_WELCOME_BACK_2) };
                    final String[] followUps = { ABT1.lookupText(Fonts.TEXT_WELCOME_BACK_FOLLOW_1),
                            ABT1.lookupText(Fonts.TEXT_WELCOME_BACK_FOLLOW_2) };
                    final int[] moods = { 1, 1 };
                    eventCoaches = new int[] { coachId, coachId };
                    eventMoods = new int[] { moods[variant], moods[variant] };
                    eventTexts = new String[] { openings[variant], followUps[variant] };
                    // For coach 0 the second page has no question, so the talk always ends
                    // accepted and leads to a test.
                    eventSoftKeys = new int[] { 0, coachId == 0 ? 0 : 2 };
                    if (coachId == 0) {
                        acceptState = 3;
                        break;
                    }
                    acceptState = 3;
                    declineState = 2;
                    break;
                }
                case 20:
                    ABT1.prepareMusic(23);
                    playMusicFor(23, true);
                    coachPageCount = 2;
                    eventCoaches = new int[] { coachId, coachId };
                    eventMoods = new int[] { 1, 1 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_NEGLECTED_GAME),
                            ABT1.lookupText(Fonts.TEXT_NEGLECTED_GAME_QUESTION) };
                    eventSoftKeys = new int[] { 0, 2 };
                    acceptState = 3;
                    declineState = 2;
                    break;
                case 21:
                    ABT1.prepareMusic(23);
                    playMusicFor(23, true);
                    coachPageCount = 2;
                    eventCoaches = new int[] { coachId, coachId };
                    eventMoods = new int[] { 1, 1 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_LOW_SCORES),
                            ABT1.lookupText(Fonts.TEXT_LOW_SCORES_QUESTION) };
                    eventSoftKeys = new int[] { 0, 2 };
                    acceptState = 3;
                    declineState = 2;
                    break;
                case 100: {
                    coachPageCount = 2;
                    final String[] gameNames = { ABT1.lookupText(Fonts.TEXT_GAME_REACTION),
                            ABT1.lookupText(Fonts.TEXT_GAME_PATTERN), ABT1.lookupText(Fonts.TEXT_GAME_MEMORY),
                            ABT1.lookupText(Fonts.TEXT_GAME_SEQUENCE), ABT1.lookupText(Fonts.TEXT_GAME_EQUATION) };
                    // The unlock page uses the name of the next game slot and increments
                    // unlockedGames at once. answerCoach then reads the new count minus one.
                    unlockText = ABT1.lookupTextWith(ABT1.lookupText(Fonts.TEXT_UNLOCK_FORMAT),
                            gameNames[2 + unlockedGames]);
                    unlockedGames++;
                    ABT1.saveProgress();
                    eventCoaches = new int[] { coachId, coachId };
                    eventMoods = new int[] { 0, 0 };
                    // The null second page shows unlockText.
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_UNLOCK_INTRO), null };
                    eventSoftKeys = new int[] { 0, 2 };
                    acceptState = 3;
                    declineState = 2;
                    break;
                }
                case 101:
                    coachPageCount = 3;
                    eventCoaches = new int[] { coachId, coachId, coachId };
                    eventMoods = new int[] { 0, 0, 1 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_ARCADE_UNLOCK_1),
                            ABT1.lookupText(Fonts.TEXT_ARCADE_UNLOCK_2), ABT1.lookupText(Fonts.TEXT_ARCADE_UNLOCK_3) };
                    eventSoftKeys = new int[] { 0, 0, 2 };
                    acceptState = 3;
                    declineState = 2;
                    break;
                case 200:
                    coachPageCount = 1;
                    eventCoaches = new int[] { coachId };
                    eventMoods = new int[] { 1 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_RESET_CONFIRM) };
                    eventSoftKeys = new int[] { 2 };
                    acceptState = 1;
                    declineState = 2;
                    break;
                case 301: {
                    coachPageCount = 1;
                    eventCoaches = new int[] { coachId };
                    eventMoods = new int[] { 0 };
                    String info;
                    int index;
                    String text;
                    // allow a line break after the dash
                    if ((index = (info = ABT1.lookupText(Fonts.TEXT_EXTRAS_INFO)).indexOf("-")) < 0) {
                        text = info;
                    } else {
                        text = new StringBuffer().append(info.substring(0, index + 1)).append(" ")
                                .append(info.substring(index + 1)).toString();
                    }
                    eventTexts = new String[] { text };
                    eventSoftKeys = new int[] { 4 };
                    acceptState = 0;
                    declineState = 2;
                    break;
                }
                case 302:
                    coachPageCount = 1;
                    eventCoaches = new int[] { coachId };
                    eventMoods = new int[] { 0 };
                    eventTexts = new String[] { ABT1.lookupText(Fonts.TEXT_EXIT_CONFIRM) };
                    eventSoftKeys = new int[] { 2 };
                    acceptState = 2;
                    declineState = 2;
                    break;
                default:
                    break;
            }
            pageCoaches = new int[coachPageCount];
            pageMoods = new int[coachPageCount];
            pageTexts = new String[coachPageCount];
            pageSoftKeys = new int[coachPageCount];
            for (int k = 0; k < coachPageCount; k++) {
                pageCoaches[k] = eventCoaches[k];
                pageMoods[k] = eventMoods[k];
                pageTexts[k] = eventTexts[k];
                pageSoftKeys[k] = eventSoftKeys[k];
            }
            // Page 0's coach becomes current; exitCoach puts savedCoach back except after events 6
            // and 7.
            coachId = (byte) pageCoaches[0];
            loadCoach(pageMoods[0]);
            String text = unlockText != null && pageTexts[0] == null ? unlockText : pageTexts[0];
            resetText();
            loadWrapped(text, textFont, 101, 47);
            // More pages follow, so the arrow shows on the last text page too.
            if (coachPageCount > 1) {
                setMoreIndicator(true);
            }
            if (pageSoftKeys[0] > 0) {
                pushSoftKeyMode((byte) pageSoftKeys[0]);
            }
            elapsed = 0;
            coachPage = 0;
            coachX = -viewWidth << 8;
            coachY = viewHeight << 8;
            coachSpeed = 256000;
        }
    }

    /**
     * Pops the talk's mode, restores the coach, frees the talk images, coach and text, and drops
     * the page tables.
     */
    private static void exitCoach() {
        if (coachEvent != 0) {
            popSoftKeyMode();
            if (coachEvent != 6 && coachEvent != 7) {
                coachId = (byte) savedCoach;
            }
            ABT1.releaseImage(82);
            ABT1.releaseImage(81);
            ABT1.releaseImage(17);
            releaseCoach();
            clearText();
            pageCoaches = null;
            pageMoods = null;
            pageTexts = null;
            pageSoftKeys = null;
            unlockText = null;
        }
    }

    /**
     * Coach screen: the day card with dayCount and its label, the coach, the text panel, the paged
     * text, and the header with the coach title, all offset by the slide.
     */
    private static void drawCoachLayer(Graphics graphics) {
        if (coachEvent != 0) {
            ABT1.setRgb(graphics, 255, 255, 255);
            fillArea(graphics, 0, 0, screenWidth, screenHeight);
            int x = coachX >> 8;
            int y = coachY >> 8;
            int cardX = x + 25;
            int coachDrawX = viewWidth - (viewWidth + x) + 64;
            int panelY = y + 45;
            ABT1.drawImage(graphics, 17, cardX, 8);
            String days = ABT1.formatText("$", dayCount);
            graphics.setFont(Fonts.smallFont);
            ABT1.drawColoredText(graphics, days,
                    cardX + (ABT1.imageWidth(17) >> 1) - (ABT1.textWidth(Fonts.smallFont, days) >> 1),
                    8 + (ABT1.imageHeight(17) >> 1) - (ABT1.fontHeight(Fonts.smallFont) >> 1), 109, 106, 104, 0);
            graphics.setFont(DEFAULT_FONT);
            String label = ABT1.lookupText(Fonts.TEXT_DAY);
            int labelX = x + 40 - (titleFont.measure(label) >> 1);
            int labelY = 18 - (titleFont.glyphHeight >> 1);
            titleFont.drawText(graphics, label, labelX, labelY, -1);
            drawCoach(graphics, coachDrawX, 9);
            drawTextPanel(graphics, 4, panelY);
            drawPagedText(graphics, 16, y + 52);
            ABT1.drawImage(graphics, 82, (viewWidth >> 1) - (ABT1.imageWidth(82) >> 1), 0);
            drawTitleCentered(graphics, ABT1.lookupText(Fonts.TEXT_COACH_TITLE));
        }
    }

    /**
     * One coach tick: slides the panel in, types the text and animates the coach. On a page with a
     * soft-key mode, accept and the 0x40 key answer at once, even mid-typing. Otherwise a key
     * after 500 units completes or turns the text, and going past the last page ends the talk as
     * accepted.
     */
    private byte updateCoach() {
        if (coachEvent == 0) {
            return 2;
        }
        elapsed += frameDelta;
        coachX += coachSpeed * frameDelta / 1024;
        if (coachX > 0) {
            coachX = 0;
            displayedScore += scoreSpeed * frameDelta / 1024;
            if (displayedScore >> 8 > score) {
                displayedScore = score << 8;
            }
        }
        coachY -= coachSpeed * frameDelta / 1024;
        if (coachY >> 8 < 0) {
            coachY = 0;
        }
        advanceScroll(frameDelta);
        animateCoach(frameDelta);
        textTyping = pageNotFull();
        if (pageSoftKeys[coachPage] > 0) {
            if ((keysPressed & 0x20) != 0) {
                return answerCoach(true);
            }
            if ((keysPressed & 0x40) != 0) {
                return answerCoach(false);
            }
        }
        if (keysPressed != 0 && elapsed >= 500) {
            int advanced = 0;
            if (isLastPageFull() && pageSoftKeys[coachPage] == 0) {
                coachPage++;
                if (coachPage >= coachPageCount) {
                    return answerCoach(true);
                }
                // The coach reloads and slides in again only when the page changes coach or mood.
                if (pageCoaches[coachPage] != pageCoaches[coachPage - 1]
                        || pageMoods[coachPage] != pageMoods[coachPage - 1]) {
                    releaseCoach();
                    coachId = (byte) pageCoaches[coachPage];
                    loadCoach(pageMoods[coachPage]);
                    coachX = -viewWidth << 8;
                }
                String text = unlockText != null && pageTexts[coachPage] == null ? unlockText : pageTexts[coachPage];
                clearText();
                loadWrapped(text, textFont, 101, 47);
                if (coachPage < coachPageCount - 1) {
                    setMoreIndicator(true);
                }
                advanced = 1;
                // The previous page's mode is popped, and the new page's mode is pushed if it has
                // one.
                popSoftKeyMode();
                if (pageSoftKeys[coachPage] > 0) {
                    pushSoftKeyMode((byte) pageSoftKeys[coachPage]);
                }
            }
            if (advanced == 0) {
                nextPage();
            }
        }
        return 0;
    }

    /**
     * Applies the end of a talk and returns acceptState or declineState. Some events only set up a
     * follow-up event here, which re-enters the coach state. lastAnswer keeps the answer, 0 for
     * accept and 1 for decline.
     */
    private byte answerCoach(final boolean accepted) {
        switch (coachEvent) {
            case 1:
                ABT1.releaseMusic();
                ABT1.unloadMusic(23);
                gameMode = 0;
                testRound = 0;
                testScoreSum = 0;
                break;
            // Event 2 also sets test mode; both it and event 3 go on to the tutorial question,
            // event 4.
            case 2:
                gameMode = 0;
            case 3:
                if (accepted) {
                    coachEvent = 4;
                } else {
                    coachEvent = 4;
                }
                break;
            case 4:
                // Event 4: yes leads to event 6, no back to event 3.
                if (accepted) {
                    coachEvent = 6;
                    break;
                }
                coachEvent = 3;
                break;
            case 5:
                if (accepted) {
                    coachEvent = 7;
                    break;
                }
                coachEvent = 3;
                break;
            case 6:
                coachId = 0;
                gameMode = 0;
                break;
            // Tutorial end: practice of the third menu game, played on accept and left for the
            // menu on decline.
            case 8:
                tutorialActive = false;
                ABT1.saveProgress();
                gameMode = 1;
                currentGameId = gameOrder[2];
                break;
            case 9:
                coachEvent = 10;
                break;
            case 11:
                coachEvent = 12;
                break;
            case 13:
                coachEvent = 14;
                break;
            case 19: {
                ABT1.releaseMusic();
                ABT1.unloadMusic(23);
                if (accepted) {
                    gameMode = 0;
                    break;
                }
                // Declining the welcome back clears the missed flag and records the day as 0.
                missedDays = false;
                recordScore(0);
                ABT1.saveProgress();
                break;
            }
            case 20:
                ABT1.releaseMusic();
                ABT1.unloadMusic(23);
                gameMode = 1;
                currentGameId = gameOrder[neglectedGame];
                break;
            case 21:
                ABT1.releaseMusic();
                ABT1.unloadMusic(23);
                gameMode = 0;
                break;
            case 100:
                gameMode = 1;
                // The game just unlocked; e.g. unlockedGames now at 1 plays gameOrder[2], id 2.
                currentGameId = gameOrder[2 + unlockedGames - 1];
                break;
            case 101: {
                arcadeUnlocked = 1;
                ABT1.saveProgress();
                gameMode = 2;
                break;
            }
            case 200:
                if (accepted) {
                    Fonts.resetProgress();
                    break;
                }
                returnToOptions = true;
                break;
            // Accepting the exit talk saves and stops the loop thread, which then quits.
            case 302:
                if (accepted) {
                    ABT1.saveProgress();
                    stopThread();
                    break;
                }
                returnToMainMenu = true;
                break;
            default:
                break;
        }
        if (accepted) {
            lastAnswer = 0;
            return (byte) acceptState;
        }
        lastAnswer = 1;
        return (byte) declineState;
    }

    /**
     * In arcade with lives active, a question whose time ran out costs a life and starts the icon
     * blink. Only losing the last life returns true to end the round.
     */
    private static boolean timerExpired() {
        if (gameMode == 2 && livesActive && currentGame.timeLeft == 0) {
            lives--;
            lifeBlinkTimer = 1024;
            if (lives == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the class for currentGameId and starts its round.
     */
    private static void createGame() {
        switch (currentGameId) {
            case 0:
                currentGame = new EquationPuzzle();
                break;
            case 1:
                currentGame = new ReactionTask();
                break;
            case 2:
                currentGame = new MemoryTask();
                break;
            case 3:
                currentGame = new PatternTask();
                break;
            case 4:
                currentGame = new SequenceTask();
                break;
            default:
                break;
        }
        startRound();
    }

    public static void fillArea(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Fills a disc by the midpoint circle method. Each step draws four horizontal spans mirrored
     * about the centre, and x moves in when the doubled error plus xChange turns positive. Radius
     * 0 draws one point.
     */
    public static void fillCircle(Graphics graphics, int centerX, int centerY, int radius) {
        int x = radius;
        int y = 0;
        int xChange = 1 - (radius << 1);
        int yChange = 1;
        int error = 0;
        while (x >= y) {
            graphics.drawLine(centerX - x, centerY + y, centerX + x, centerY + y);
            graphics.drawLine(centerX - x, centerY - y, centerX + x, centerY - y);
            graphics.drawLine(centerX - y, centerY + x, centerX + y, centerY + x);
            graphics.drawLine(centerX - y, centerY - x, centerX + y, centerY - x);
            y++;
            error += yChange;
            yChange += 2;
            if ((error << 1) + xChange > 0) {
                x--;
                error += xChange;
                xChange += 2;
            }
        }
    }

    /**
     * Sorts the corners by x and fills the triangle with vertical lines, column by column. Each
     * column runs between the long edge, from the leftmost to the rightmost corner, and the short
     * edge on the same side of the middle corner. Slopes are whole numbers from integer division,
     * e.g. a rise of 5 over 2 columns gives 2 per column.
     */
    public static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        int longSlope = 0;
        // sort the corners by x
        if (x2 < x1) {
            int swapX = x2;
            int swapY = y2;
            x2 = x1;
            y2 = y1;
            x1 = swapX;
            y1 = swapY;
        }
        if (x3 < x1) {
            int swapX = x3;
            int swapY = y3;
            x3 = x1;
            y3 = y1;
            x1 = swapX;
            y1 = swapY;
        }
        if (x3 < x2) {
            int swapX = x3;
            int swapY = y3;
            x3 = x2;
            y3 = y2;
            x2 = swapX;
            y2 = swapY;
        }
        if (x1 != x3) {
            longSlope = (y3 - y1) / (x3 - x1);
        }
        int firstWidth;
        if ((firstWidth = x2 - x1) != 0) {
            int slope = (y2 - y1) / (x2 - x1);
            for (int k = 0; k <= firstWidth; k++) {
                graphics.drawLine(k + x1, k * longSlope + y1, k + x1, k * slope + y1);
            }
        }
        // Height of the long edge at the middle corner's x, where the second half starts.
        int middleY = firstWidth * longSlope + y1;
        int secondWidth;
        if ((secondWidth = x3 - x2) != 0) {
            int slope = (y3 - y2) / (x3 - x2);
            for (int k = 0; k <= secondWidth; k++) {
                graphics.drawLine(k + x2, k * longSlope + middleY, k + x2, k * slope + y2);
            }
        }
    }

    /**
     * Plays a tune from Fonts.musicData as MIDI when music is on, releasing any old player first.
     * currentMusic and the loop flags are recorded even if creating the player fails. Exceptions
     * while starting are dropped, so a failure only leaves silence.
     */
    private static void playMusicFor(int music, boolean loop) {
        if (Fonts.bMusicOn) {
            if (player != null) {
                ABT1.releaseMusic();
            }
            byte[] data = Fonts.musicData[music];
            try {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                // A PREFETCHED player is moved back to REALIZED before use.
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                player.addPlayerListener(instance);
            } catch (Exception ex) {
            }
            currentMusic = music;
            musicLoopRequested = loop;
            musicLooping = loop;
            try {
                // Unrealized players fall through to be realized and prefetched. Any other state,
                // such as STARTED or CLOSED, returns without starting.
                switch (player.getState()) {
                    case Player.UNREALIZED:
                        player.realize();
                    case Player.REALIZED:
                        player.prefetch();
                        break;
                    case Player.PREFETCHED:
                        break;
                    default:
                        return;
                }
                // Starts the tune, then sets its volume to 100, the top of VolumeControl's 0 to
                // 100 scale.
                player.start();
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }
}
