import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs ABT1 in MicroEmulator without a window, as org.microemu.app.Headless does
 * (default device, in-memory record stores, the MIDlet on the test's class path), and drives a
 * canvas frame by frame the way BrainTrainerCanvas.run does.
 */
public final class Emulator {
    public static final int UP = 0x1, RIGHT = 0x2, LEFT = 0x4, DOWN = 0x8, FIRE = 0x10, ACCEPT = 0x20, BACK = 0x40;
    /** Key flag of digit key d (1..9), as keyToFlag gives it. */
    public static int digit(int d) {
        return 0x200 << d;
    }

    public static ABT1 midlet;
    /** The canvas ABT1.startApp made; its thread runs until newCanvas parks it. */
    public static BrainTrainerCanvas started;
    public static BrainTrainerCanvas canvas;
    public static Image screen;
    private static Common emulator;
    private static final Map<Field, Object> initialStatics = new HashMap<Field, Object>();
    private static boolean parked;

    /**
     * Starts ABT1 as MicroEmulator does: startApp makes the canvas, shows it and starts its
     * thread. Returns once the thread has run its first tick.
     */
    public static void start() throws Exception {
        // One emulator and MIDlet serve the whole JVM; later calls reuse them.
        if (emulator != null) {
            return;
        }
        Headless headless = new Headless();
        // The private field gives the Common instance that Headless set up, so the launch can run
        // without a window.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(headless);
        List<String> params = new ArrayList<String>();
        params.add("--usesystemclassloader");
        params.add("--rms");
        params.add("memory");
        params.add("ABT1");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The statics as a new launch has them, before the MIDlet changes any.
        for (String name : new String[] { "BrainTrainerCanvas", "ABT1", "Fonts" }) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                int modifiers = f.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    f.setAccessible(true);
                    // Arrays are copied deeply so that the snapshot is not the array the MIDlet
                    // later changes in place. Other objects are kept as they are.
                    initialStatics.put(f, copy(f.get(null)));
                }
            }
        }
        emulator.initMIDlet(true);
        until(() -> BrainTrainerCanvas.instance != null && !BrainTrainerCanvas.instance.starting, 5000);
        started = BrainTrainerCanvas.instance;
        midlet = BrainTrainerCanvas.midlet;
    }

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int length = Array.getLength(value);
        Object result = Array.newInstance(value.getClass().getComponentType(), length);
        for (int i = 0; i < length; i++) {
            Array.set(result, i, copy(Array.get(value, i)));
        }
        return result;
    }

    /** Waits up to ms for condition, polling; fails the test when it never holds. */
    public static void until(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Empties the saved store, so the next canvas is a first run. */
    public static void clearStore() throws Exception {
        start();
        try {
            RecordStore.deleteRecordStore("ABT1");
        } catch (Exception e) {
            // nothing saved yet
        }
    }

    /**
     * Stops the started canvas's thread where it stands (a helper thread holds its lock for
     * good), puts the statics back as a new launch has them, and makes a new canvas as startApp
     * does, with the saved store as it is. Its first frame enters the intro.
     */
    public static BrainTrainerCanvas newCanvas() throws Exception {
        start();
        if (!parked) {
            parked = true;
            final Object never = new Object();
            Thread holder = new Thread() {
                public void run() {
                    // wait releases only the monitor of never, so the lock on started is held for
                    // as long as the thread lives. The canvas thread then blocks on its next
                    // synchronized tick or paint.
                    synchronized (started) {
                        synchronized (never) {
                            try {
                                never.wait();
                            } catch (InterruptedException e) {
                                // ends with the JVM
                            }
                        }
                    }
                }
            };
            holder.setDaemon(true);
            holder.start();
            // WAITING is reached only inside never.wait, that is, with started already locked.
            until(() -> holder.getState() == Thread.State.WAITING, 2000);
            // The started thread is now held at its next tick or paint.
            Thread.sleep(100);
        }
        for (Map.Entry<Field, Object> entry : initialStatics.entrySet()) {
            // Copied again so the snapshot stays unchanged for the next newCanvas.
            entry.getKey().set(null, copy(entry.getValue()));
        }
        canvas = new BrainTrainerCanvas(midlet);
        // paint draws only while the canvas has a thread.
        canvas.thread = new Thread();
        screen = Image.createImage(BrainTrainerCanvas.screenWidth, BrainTrainerCanvas.screenHeight);
        frame(0);
        return canvas;
    }

    /**
     * One pass of the run loop: keys pressed in this frame, a 20 ms tick, the soft-key mode, and
     * a paint into screen.
     */
    public static void frame(int keys) throws Exception {
        // Cleared in finally so that keys from a frame that threw do not leak into the next one.
        BrainTrainerCanvas.keysPressed = keys;
        BrainTrainerCanvas.frameDelta = 20;
        try {
            // A paused canvas only waits for FIRE or the accept soft key.
            if (!canvas.paused) {
                call("tickState");
            } else if ((keys & (FIRE | ACCEPT)) != 0) {
                call("resumeFromPause");
            }
        } finally {
            BrainTrainerCanvas.keysPressed = 0;
        }
        // The soft keys are rebuilt only when the requested mode differs from the applied one.
        if (BrainTrainerCanvas.activeSoftKeyMode != BrainTrainerCanvas.softKeyMode) {
            call("clearSoftKeys");
            Method apply = BrainTrainerCanvas.class.getDeclaredMethod("applySoftKeyMode", byte.class);
            apply.setAccessible(true);
            apply.invoke(null, BrainTrainerCanvas.softKeyMode);
        }
        canvas.paint(screen.getGraphics());
    }

    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame(0);
        }
    }

    /** Runs frames with no key until condition holds, at most limit frames. */
    public static void framesUntil(BooleanSupplier condition, int limit) throws Exception {
        pressUntil(0, condition, limit);
    }

    /**
     * Runs frames until condition holds, at most limit frames, pressing keys in every 30th frame
     * (600 ms apart, past the half second most screens wait before taking a key).
     */
    public static void pressUntil(int keys, BooleanSupplier condition, int limit) throws Exception {
        for (int i = 1; !condition.getAsBoolean(); i++) {
            if (i > limit) {
                throw new AssertionError("not reached in " + limit + " frames");
            }
            // The first press comes at frame 30, which is 30 * 20 ms = 600 ms in.
            frame(i % 30 == 0 ? keys : 0);
        }
    }

    /** Calls a method of the canvas that takes no argument, private ones too. */
    public static Object call(String name) throws Exception {
        Method method = BrainTrainerCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        try {
            // Static methods are invoked with a null target.
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : canvas);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The cause is rethrown so the test sees the canvas's own exception, not the
            // reflection wrapper.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }

    /** The colour of a pixel of the last frame, as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    /** Starts a new player and goes from the intro to the main menu: English, sound off. */
    public static void toMainMenu() throws Exception {
        clearStore();
        newCanvas();
        framesUntil(() -> canvas.languageMenuShown, 400);
        frame(FIRE);
        frame(BACK);
        // A new player is taken to the tutorial first; it is left by a finished tutorial.
        BrainTrainerCanvas.tutorialActive = false;
        // The greeting of the day, then the main menu.
        pressUntil(FIRE, () -> BrainTrainerCanvas.state == 2 && canvas.stateChanging == 0, 3000);
    }

    /** The menu item choose() picked last. */
    public static String chosenItem;

    /** A new player at the main menu, the games seeded, with the given unlocks and the menus rebuilt. */
    public static void newPlayer(long seed, int unlockedGames, int arcadeUnlocked) throws Exception {
        toMainMenu();
        // Seeded after the menus so that the game draws depend only on seed, not on how many
        // frames the intro took.
        ABT1.random = new java.util.Random(seed);
        BrainTrainerCanvas.unlockedGames = (byte) unlockedGames;
        BrainTrainerCanvas.arcadeUnlocked = (byte) arcadeUnlocked;
        // Without a rebuild the menus would still list the old unlocks.
        call("rebuildMenus");
    }

    /** From the main menu: Train, the train menu item, then (when not -1) the practice game slot. */
    public static void choose(int trainItem, int gameSlot) throws Exception {
        frame(FIRE);
        for (int i = 0; i < trainItem; i++) {
            frame(DOWN);
        }
        frame(FIRE);
        if (gameSlot >= 0) {
            for (int i = 0; i < gameSlot; i++) {
                frame(DOWN);
            }
            // Read before FIRE, while the menu items still belong to this menu.
            chosenItem = ABT1.menuItems[gameSlot];
            frame(FIRE);
        }
        framesUntil(() -> BrainTrainerCanvas.state == 3 && BrainTrainerCanvas.currentGame != null, 200);
    }

    public static boolean cardsIn() {
        MemoryGameScreen g = BrainTrainerCanvas.currentGame;
        // The cards count as in only once the offset, shifted right by 8, has moved a full screen
        // width to the left.
        return g != null && g.phase == 1 && g.scrollOffset >> 8 <= -BrainTrainerCanvas.screenWidth;
    }

    /** The key that plays right in this frame: leave the title card, skip phase 0, pick a right card. */
    public static int rightKey() {
        MemoryGameScreen g = BrainTrainerCanvas.currentGame;
        if (BrainTrainerCanvas.state != 3 || g == null || BrainTrainerCanvas.showingCountdown) {
            return 0;
        }
        if (BrainTrainerCanvas.showingTitleCard) {
            // Earlier presses would fall in the title card's first 500 ms.
            return BrainTrainerCanvas.elapsed >= 500 ? FIRE : 0;
        }
        if (g.phase == 0 && g.stopped) {
            return FIRE;
        }
        if (cardsIn()) {
            for (int k = 0; k < g.pairCounts[g.currentPage]; k++) {
                if (!g.pairMatched[k]) {
                    // Card index k maps to digit key k + 1, e.g. card 0 is key 1, flag 0x400.
                    return digit(g.pairIndexes[g.currentPage][k] + 1);
                }
            }
        }
        return 0;
    }

    /** Plays every question of every game right until done holds. */
    public static void playUntil(BooleanSupplier done, int limit) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i >= limit) {
                throw new AssertionError("not reached in " + limit + " frames");
            }
            frame(rightKey());
        }
    }

    /** Answers the current question right. */
    public static void answer() throws Exception {
        int question = BrainTrainerCanvas.roundQuestion;
        playUntil(() -> BrainTrainerCanvas.roundQuestion != question, 1000);
    }

    /** In the game's question, the accept soft key shows the help text labelId, wrapped. */
    public static void assertHelpShows(int labelId) throws Exception {
        playUntil(() -> BrainTrainerCanvas.currentGame.phase == 0 && !BrainTrainerCanvas.showingTitleCard
                && !BrainTrainerCanvas.showingCountdown, 1000);
        frame(ACCEPT);
        org.junit.Assert.assertTrue(BrainTrainerCanvas.helpShown);
        String label = ABT1.lookupText(labelId);
        org.junit.Assert.assertTrue(label.trim().length() > 0);
        StringBuffer shown = new StringBuffer();
        for (String line : BrainTrainerCanvas.textLines) {
            shown.append(line).append(' ');
        }
        // Wrapping splits the text into lines, so whitespace is collapsed on both sides before
        // comparing. '=' does not appear in the shown lines.
        org.junit.Assert.assertEquals(label.replace('=', ' ').replaceAll("\\s+", " ").trim(),
                shown.toString().replaceAll("\\s+", " ").trim());
    }
}
