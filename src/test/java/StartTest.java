import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;

// The intro is watched on the started thread, before newCanvas stops it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    // The start: MicroEmulator starts ABT1, whose canvas leaves the loading state, shows the logo,
    // and on a key runs the intro stage.
    @Test
    public void startsIntoTheIntro() throws Exception {
        Emulator.start();
        BrainTrainerCanvas canvas = Emulator.started;
        Emulator.until(() -> Display.getDisplay(Emulator.midlet).getCurrent() == canvas, 2000);
        // The started thread is still running here; newCanvas in a later test stops it.
        assertTrue(canvas.thread.isAlive());
        assertEquals(1, BrainTrainerCanvas.state);
        assertNotNull("logo", ABT1.images[5]);
        // A key skips the logo's 3 s.
        canvas.keyPressed(-22);
        // Accept (-22) was pressed, so the intro reaches step 1 before the logo's 3 s run out.
        Emulator.until(() -> canvas.introStep == 1, 5000);
        assertNotNull("intro stage image", ABT1.images[2]);
    }

    // The device of the start command sends the soft-key codes keyToFlag reads: left -21 is back
    // (0x40), right -22 is accept (0x20); the game actions give their own flags.
    @Test
    public void theDeviceSendsBackAndAccept() throws Exception {
        Emulator.start();
        // The device XML is looked up through a loader rooted at device/.
        URLClassLoader loader = new URLClassLoader(new URL[] { new File("device/").toURI().toURL() },
                getClass().getClassLoader());
        DeviceImpl device = DeviceImpl.create(DeviceImpl.getEmulatorContext(), loader,
                "org/microemu/device/default/abt1.xml", J2SEDevice.class);
        Map<String, Integer> codes = new HashMap<String, Integer>();
        for (Object button : device.getSoftButtons()) {
            codes.put(((J2SEButton) button).getName(), ((J2SEButton) button).getKeyCode());
        }
        assertEquals(Integer.valueOf(-21), codes.get("SOFT1"));
        assertEquals(Integer.valueOf(-22), codes.get("SOFT2"));
        Emulator.newCanvas();
        Emulator.canvas.keyPressed(-21);
        Emulator.canvas.keyPressed(-22);
        // Back 0x40 and accept 0x20 held together give 0x60.
        assertEquals(0x60, BrainTrainerCanvas.keysHeld);
        Emulator.canvas.keyReleased(-21);
        // Release clears only its own flag.
        assertEquals(0x20, BrainTrainerCanvas.keysHeld);
        // All keys are up again, so each game action below is checked alone.
        Emulator.canvas.keyReleased(-22);
        // Game actions: UP 0x1, RIGHT 0x2, LEFT 0x4, DOWN 0x8, FIRE 0x10.
        int[] actions = { Canvas.UP, Canvas.RIGHT, Canvas.LEFT, Canvas.DOWN, Canvas.FIRE };
        for (int i = 0; i < actions.length; i++) {
            // Codes come from getKeyCode, so the check does not depend on the device's numbering.
            int code = Emulator.canvas.getKeyCode(actions[i]);
            Emulator.canvas.keyPressed(code);
            // The i-th action sets bit i: FIRE, at i = 4, gives 0x10.
            assertEquals(1 << i, BrainTrainerCanvas.keysHeld);
            Emulator.canvas.keyReleased(code);
        }
    }
}
