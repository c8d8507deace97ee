// Drives the running game for the tests: keys and touches on Game, waiting for frames, changes made
// between two frames of the game's loop, and the GameCanvas's private fields.
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Game game;
    static GameCanvas canvas;

    /** The emulator with the game begun behind the protection, waiting at the cover's prompt. */
    static void cover() throws Exception {
        if (game == null) {
            start();
            for (int i = 0; i < 100 && Game.screen != 2; i++) {
                if (Game.screen == 0) press(FIRE);
                else frames(1);
            }
        }
        set(Game.class, "held", 0);
        if (Game.screen != 2) step(() -> Game.enterScreen(2));
    }

    /** The emulator with the game begun behind the protection, at its first logo. */
    static GameMIDlet start() throws Exception {
        GameMIDlet midlet = Emulator.start(false);
        game = (Game) field(midlet, "game");
        canvas = (GameCanvas) field(Game.class, "gameScreen");
        return midlet;
    }

    /** Continues at the stage with full health, as the cover's continue item does. */
    static void stage(int stage) throws Exception {
        cover();
        int[] values = { 0, stage, 5, 5, 5, 5, 0 };
        for (int i = 0; i < values.length; i++) Game.saveRecord(i, values[i]);
        choose(4);
        until(() -> Game.screen == 1 && Game.state == 1);
    }

    /** Opens the cover's menu and chooses the item. */
    static void choose(int item) throws Exception {
        press(FIRE);
        step(() -> Game.menuCursor = item);
        press(FIRE);
    }

    static void press(int key) throws Exception {
        game.keyPressed(key);
        game.keyReleased(key);
        frames(2);
    }

    static void hold(int key, int frames) throws Exception {
        game.keyPressed(key);
        frames(frames);
        game.keyReleased(key);
    }

    static void touch(int x, int y) throws Exception {
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        frames(2);
    }

    /** Waits until the game's loop has run n more frames. */
    static void frames(int n) throws Exception {
        int end = Engine.ticks + n;
        while (Engine.ticks < end) Thread.sleep(2);
    }

    interface Check { boolean holds() throws Exception; }

    static void until(Check c) throws Exception {
        for (int i = 0; i < 600 && !c.holds(); i++) frames(1);
        if (!c.holds()) throw new AssertionError("the game never got there");
    }

    interface Action { void run() throws Exception; }

    /** Runs the action just after a frame, while the game's loop waits for the next one. */
    static void step(Action a) throws Exception {
        frames(1);
        a.run();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(o instanceof Class ? null : o, value);
    }

    static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    static AnimatedSprite player() throws Exception {
        return (AnimatedSprite) field(canvas, "player");
    }

    static AnimatedSprite[] list(int i) {
        return NodeChains.nodeLists[i];
    }

    /** The first sprite of the set in the list, or null. */
    static AnimatedSprite find(int list, int type) {
        for (AnimatedSprite s : NodeChains.nodeLists[list]) if (s.type == type) return s;
        return null;
    }
}
