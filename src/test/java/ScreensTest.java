// The jobs of the logo, the cover, the records, the ending, the in-game dialog, pausing and touch.
import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Tests drive the game through Play's helpers and check Game's static fields; tests that take a
 * stage from the records write record 1 first.
 */
public class ScreensTest extends Play {

    /**
     * Entering screen 0 and pressing '1' moves state 0 to 1; left alone, the game reaches screen 2
     * after at least 17 ticks, with gameText starting "Item 0" and a newline.
     */
    @Test
    public void theLogosPassOnAKeyAndOnTheirOwnAndTheCoverFollows() throws Exception {
        cover();
        step(() -> Game.enterScreen(0));
        assertEquals(0, Game.state);
        press('1');
        assertEquals(1, Game.state);
        int start = Engine.ticks;
        until(() -> Game.screen == 2);
        assertTrue("twenty frames", Engine.ticks - start >= 17);
        assertTrue(Game.gameText.startsWith("Item 0\n"));
    }

    @Test
    public void aKeyOpensTheCoverMenuAndTheRightSoftKeyGoesBack() throws Exception {
        cover();
        assertEquals(0, Game.state);
        press('3');
        assertEquals(1, Game.state);
        int cursor = Game.menuCursor;
        press(DOWN);
        // menuCursor wraps over five entries, so DOWN from 4 gives 0.
        assertEquals((cursor + 1) % 5, Game.menuCursor);
        press(RIGHT_SOFT);
        assertEquals(0, Game.state);
    }

    /**
     * Record 1 is set to 3 first so that the new game is seen to overwrite it with the values 0,
     * 0, 5, 5, 5, 5, 0 and start at stage 0; continue then takes stage 2 from record 1.
     */
    @Test
    public void newGameWritesTheRecordsAndContinueLoadsTheSavedStage() throws Exception {
        cover();
        Game.saveRecord(1, 3);
        choose(3);
        until(() -> Game.screen == 1 && Game.state == 1);
        int[] expected = { 0, 0, 5, 5, 5, 5, 0 };
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], Game.loadRecord(i));
        assertEquals(0, field(canvas, "stageNumber"));
        cover();
        Game.saveRecord(1, 2);
        choose(4);
        until(() -> Game.screen == 1 && Game.state == 1);
        assertEquals(2, field(canvas, "stageNumber"));
    }

    /**
     * Continue with record 1 at 7 reaches state 5 and leaves record 1 at 6, and the talk text's
     * lines equal entry 33 of /talk.pak split at newlines.
     */
    @Test
    public void theEndingShowsTalkEntryThirtyThreeAndAnyKeyReturnsToTheCover() throws Exception {
        cover();
        Game.saveRecord(1, 7);
        choose(4);
        until(() -> Game.screen == 1 && Game.state == 5);
        assertEquals(6, Game.loadRecord(1));
        String[] lines = (String[]) field(field(canvas, "talkText"), "lines");
        assertArrayEquals(Engine.splitLines(Engine.readEntry("/talk.pak", 33), '\n'), lines);
        press('9');
        assertEquals(2, Game.screen);
    }

    /**
     * LEFT_SOFT, DOWN, FIRE picks the second dialog entry, which goes to screen 2.
     */
    @Test
    public void theLeftSoftKeyOpensTheInGameDialogWhoseQuitReturnsToTheCover() throws Exception {
        stage(1);
        press(LEFT_SOFT);
        assertNotNull(Game.activeDialog);
        AnimatedSprite p = player();
        int x = p.posX;
        hold(RIGHT, 4);
        assertEquals("the game waits", x, p.posX);
        press(FIRE);
        assertNull(Game.activeDialog);
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        assertEquals(2, Game.screen);
        stage(1);
        AnimatedSprite next = player();
        int start = next.posX;
        hold(RIGHT, 6);
        assertTrue("the next game plays, with no dialog left open", next.posX > start);
    }

    /**
     * pauseApp on the object that Emulator.start(false) returns sets both flags within two frames,
     * and a single key press clears them.
     */
    @Test
    public void pauseAppInterruptsTheGameAndAKeyResumesIt() throws Exception {
        stage(1);
        Emulator.start(false).pauseApp();
        frames(2);
        assertTrue(Game.interrupted);
        assertEquals(true, field(canvas, "paused"));
        press('1');
        assertFalse(Game.interrupted);
        assertEquals(false, field(canvas, "paused"));
    }

    /**
     * A point 5 across and 8 above the bottom of the game area opens the dialog as LEFT_SOFT does.
     */
    @Test
    public void aTouchOnASoftKeyFrameActsAsItsKey() throws Exception {
        stage(1);
        touch(5, Game.gameHeight - 8);
        assertNotNull(Game.activeDialog);
        press(RIGHT_SOFT);
        assertNull(Game.activeDialog);
    }

    /**
     * Both runs share one temporary home folder, so the continue run reads the records that the
     * new run wrote to files.
     */
    @Test
    public void aRecordWrittenInOneRunIsReadInTheNext() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        run(home, "new");
        assertTrue(run(home, "continue").contains("health 5"));
    }

    /**
     * Starts RecordRun in a child JVM with this JVM's arguments and class path, user.home set to
     * home and rms=file, merges stderr into stdout and returns all the output.
     */
    static String run(File home, String what) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Duser.home=" + home);
        command.add("-Drms=file");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("RecordRun");
        command.add(what);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading the output to its end before waitFor keeps the child from blocking on a full
        // pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
