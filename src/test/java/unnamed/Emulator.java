/*
 * Boots one headless MicroEmulator instance for the whole JVM and drives the game MIDlet from
 * tests. boot builds the emulator context and the Common launcher once, guarded by the static
 * common field. start then puts application properties into the launcher's private manifest by
 * reflection and invokes its private startMidlet with Joymaster. Keys go through DisplayAccess as
 * on a device, with a pause after each tap, and await polls a condition until a deadline. The get,
 * set and call helpers reach the private and static members that tests inspect or change.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's device without a window (as org.microemu.app.Headless wires it),
 * a 240x320 screen, RMS in memory, and the MIDlet loaded by the test's class loader so the test
 * sees the game's statics. One emulator per JVM; surefire forks a JVM per test class.
 */
final class Emulator {
    /**
     * Negative codes handed straight to keyPressed and keyReleased; tests also pass positive
     * character codes, such as 48 and 50, the same way.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Written by the context's platformRequest on whatever thread calls it and read by test
     * threads polling with await, hence volatile; nothing here resets it.
     */
    static volatile String lastPlatformRequest;
    /**
     * Set during the first boot; every later boot returns at once because it is non-null.
     */
    private static Common common;

    /**
     * Subclass whose constructor only passes the emulator context to Common; it adds no behaviour.
     */
    private static final class TestCommon extends Common {
        TestCommon(EmulatorContext c) {
            super(c);
        }
    }

    /**
     * Synchronized together with the null check, so repeated or concurrent calls from several test
     * classes in one JVM build the emulator only once.
     */
    static synchronized void boot() {
        if (common != null) {
            return;
        }
        // Set before any display or font objects are created, so AWT works without a screen.
        System.setProperty("java.awt.headless", "true");
        // Context with no window: NoUiDisplayComponent for drawing, J2SE input, display and font
        // classes, and resources loaded through this test class.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            // The URL is recorded instead of opened; under MIDP, returning false tells the MIDlet
            // it need not exit before the request is served.
            public boolean platformRequest(String url) { lastPlatformRequest = url; return false; }
        };
        common = new TestCommon(context);
        // Record stores live in memory, so each JVM starts without saves; the system class loader
        // makes the game's statics the ones the tests read; the device is resizable at 240 by 320.
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--usesystemclassloader");
        args.add("--resizableDevice");
        args.add("240");
        args.add("320");
        // The default device description is loaded with J2SEDevice as the device class; the game
        // itself is started later by start.
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(false);
    }

    /** Starts Joymaster with the given application properties (launch parameters), or none. */
    static MIDlet start(Map<String, String> appProperties) throws Exception {
        boot();
        // The launcher's private jad field holds a Manifest whose main attributes serve as
        // application properties; putValue overwrites an existing key or adds a new one, and a
        // null map leaves it as it is.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        java.util.jar.Manifest manifest = (java.util.jar.Manifest) jad.get(common);
        if (appProperties != null) {
            for (Map.Entry<String, String> e : appProperties.entrySet()) {
                manifest.getMainAttributes().putValue(e.getKey(), e.getValue());
            }
        }
        // startMidlet is private in Common, so it is invoked reflectively with the game class and
        // the bridge's MIDletAccess; the new MIDlet is then read back from MIDletBridge.
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(common, Joymaster.class, MIDletBridge.getMIDletAccess());
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and waits until the loading is over and the volume prompt is up. */
    static void startToVolumePrompt(Map<String, String> appProperties) throws Exception {
        start(appProperties);
        // Loading can be slow, so the wait for the first MenuScreen allows up to 60 seconds.
        awaitScreen(MenuScreen.class, 60000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A press and release through the emulator's own input path. */
    static void tap(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // The 450 ms pause gives the game loop time to act on the key before the next tap or check
        // runs.
        Thread.sleep(450);
    }

    static void taps(int... keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; ++i) {
            tap(keyCodes[i]);
        }
    }

    /**
     * Polls every 20 ms, and the deadline is checked only after a false result, so a condition
     * that is already true returns at once even with timeout 0; exceptions from the condition
     * propagate, and the error message names the current screen.
     */
    static void await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms; screen " + BaseCanvas.game);
            }
            Thread.sleep(20);
        }
    }

    static <T> T awaitScreen(final Class<T> type, long timeoutMillis) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(BaseCanvas.game);
            }
        }, timeoutMillis);
        return type.cast(BaseCanvas.game);
    }

    /** A private field of an object, or a static one when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        // A Class target means a static field of that class; getDeclaredField searches only that
        // exact class, so an inherited field throws NoSuchFieldException.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /**
     * Same lookup rule as get; types must match the declared parameter types exactly, and
     * primitive results come back boxed.
     */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Method m = type.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
    }
}
