// Starts MicroEmulator in this JVM on GameMIDlet and begins the game behind the splash protection,
// as GameCanvas.run does once the splash is over; shared by GameLauncher and the tests.
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

public class Emulator {
    /** A 240x320 screen: the resizable device that MicroEmulator's jars carry, at that size. */
    static final String[] ARGS = { "--appclassloader", "system", "--resizableDevice", "240", "320",
            "GameMIDlet" };

    /**
     * Starts the emulator once per JVM (windowed: org.microemu.app.Main, else Headless), lets it
     * create GameMIDlet without the splash, and launches the game; later calls return that MIDlet.
     */
    public static synchronized GameMIDlet start(boolean window) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        GameMIDlet.launchCount = 1; // startApp then only resumes: the splash that ends the MIDlet never runs
        // the window keeps its records in files, so a game saved in one try is there in the next
        if (window) org.microemu.app.Main.main(concat("--rms", "file"));
        else org.microemu.app.Headless.main(concat("--rms", System.getProperty("rms", "memory")));
        GameMIDlet midlet = null;
        for (int i = 0; i < 200 && midlet == null; i++) {
            if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            else Thread.sleep(50);
        }
        if (midlet == null) throw new IllegalStateException("MicroEmulator created no GameMIDlet");
        behindSplash(midlet).launchGame();
        return midlet;
    }

    /**
     * A GameCanvas made by Canvas's constructor alone (GameCanvas's own one starts the splash),
     * with the state the splash leaves: the MIDlet, checkCount 1 and 20 key strings that are no key.
     */
    static GameCanvas behindSplash(MIDlet midlet) throws Exception {
        Constructor<?> make = sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(GameCanvas.class, Canvas.class.getDeclaredConstructor());
        GameCanvas canvas = (GameCanvas) make.newInstance();
        String[] keys = new String[20];
        Arrays.fill(keys, "");
        setStatic("midlet", midlet);
        setStatic("checkCount", 1);
        setStatic("keyStrings", keys);
        Display.getDisplay(midlet).setCurrent(canvas);
        // setCurrent takes effect a moment later; the splash would have been shown for 2 seconds
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != canvas; i++) Thread.sleep(20);
        return canvas;
    }

    private static String[] concat(String... rms) {
        String[] args = Arrays.copyOf(rms, rms.length + ARGS.length);
        System.arraycopy(ARGS, 0, args, rms.length, ARGS.length);
        return args;
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
