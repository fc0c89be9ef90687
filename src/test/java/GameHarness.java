import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the whole MIDlet in MicroEmulator inside the test JVM (one emulator per test class, as
 * surefire gives each class its own JVM), started through Sanguo.startApp and so behind the trial.
 */
abstract class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static EmulatorContext ctx;
    static Common emu;
    static MIDlet midlet;
    static Display display;
    static DisplayAccess keys;

    /** Sets up the emulator with memory RMS; the MIDlet is not started yet. */
    static void prepare() {
        System.setProperty("java.awt.headless", "true");
        ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        emu = new Common(ctx);
        emu.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "Sanguo")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** Starts the MIDlet: Sanguo() and startApp(). */
    static void launch() {
        emu.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        sync();
    }

    static void start() {
        prepare();
        launch();
    }

    static GameCanvas game() {
        return ((Sanguo) midlet).gameCanvas;
    }

    /** Waits until the emulator's event thread has handled everything queued so far. */
    static void sync() {
        CountDownLatch latch = new CountDownLatch(1);
        display.callSerially(latch::countDown);
        try {
            if (!latch.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int key) {
        keys.keyPressed(key);
        keys.keyReleased(key);
        sync();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Waits for two ticks of the game thread, so that one whole frame was painted in between. */
    static void nextFrame() {
        for (int i = 0; i < 2; i++) {
            int phase = game().animPhase6;
            waitFor("a tick", () -> game().animPhase6 != phase);
        }
        sync();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static BufferedImage screen() {
        sync();
        javax.microedition.lcdui.Image shown = ((NoUiDisplayComponent) ctx.getDisplayComponent()).getDisplayImage();
        int w = shown.getWidth(), h = shown.getHeight();
        int[] argb = new int[w * h];
        shown.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, argb, 0, w);
        return img;
    }

    /** Text is drawn antialiased: cyan text has no pure cyan pixels, only cyan-ish ones. */
    static final IntPredicate CYAN = c -> (c >> 16 & 255) < 0x40 && (c >> 8 & 255) > 0x60 && (c & 255) > 0x60;
    static final IntPredicate DARK = c -> (c >> 16 & 255) < 0x60 && (c >> 8 & 255) < 0x60 && (c & 255) < 0x60;

    static IntPredicate is(int rgb) {
        return c -> c == rgb;
    }

    /** Counts the pixels in a rectangle of the screen whose colour passes the test. */
    static int count(BufferedImage img, int x, int y, int w, int h, IntPredicate test) {
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (test.test(img.getRGB(i, j) & 0xffffff)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** From the splash to the sound dialog, sound off, then the title and the menu. */
    static void toMenu() {
        waitFor("sound dialog", () -> game().screenState == 17);
        press(SOFT1);
        waitFor("title prompt", () -> game().animFrame > 5);
        press(FIRE);
        waitFor("menu", () -> game().screenState == 2);
    }

    /** Runs code on the emulator's event thread, between two paints of the game. */
    static void onEvent(Runnable r) {
        RuntimeException[] error = new RuntimeException[1];
        CountDownLatch latch = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                error[0] = e;
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (error[0] != null) {
            throw error[0];
        }
    }

    /** Calls a private method of the game on the event thread and returns what it returns. */
    static Object call(String name, Object... args) {
        Object[] result = new Object[1];
        onEvent(() -> result[0] = invoke(name, args));
        return result[0];
    }

    /** Calls a private method of the game on this thread. */
    static Object invoke(String name, Object... args) {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(game(), args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Starts the MIDlet and plays up to the first room of a new game. */
    static void startNewGame() {
        start();
        toMenu();
        newGame();
    }

    /** From the menu: a new game, its intro skipped with F1 and the first hint closed. */
    static void newGame() {
        press(SOFT1);
        waitFor("intro", () -> game().screenState == 4);
        press(SOFT1);
        waitFor("first hint", () -> game().screenState == 3 && game().stage == 10);
        press(SOFT1);
        assertStage(0);
    }

    static void assertStage(int stage) {
        if (game().screenState != 3 || game().stage != stage) {
            throw new AssertionError("expected play stage " + stage + " but screen " + game().screenState
                    + " stage " + game().stage);
        }
    }

    /** Holds a key down until the condition holds, then lets it go. */
    static void hold(int key, String what, BooleanSupplier until) {
        nextFrame();
        keys.keyPressed(key);
        try {
            waitFor(what, until);
        } finally {
            keys.keyReleased(key);
            sync();
        }
    }

    /** Loads level n's map as applySaveData does (a save may shorten the way). */
    static void level(int n) {
        onEvent(() -> {
            game().stage2 = n;
            invoke("loadMap", n);
            invoke("loadStageGrid", n);
        });
    }

    /** Puts the player on cell (x, y) of room (cx, cy) of the current level, as a room change does. */
    static void place(int cx, int cy, int x, int y, int facing) {
        onEvent(() -> {
            GameCanvas g = game();
            g.coords[0] = cx;
            g.coords[1] = cy;
            invoke("loadRoom", 0);
            g.units[0][1] = x;
            g.units[0][2] = y;
            g.units[0][3] = facing;
        });
    }
}
