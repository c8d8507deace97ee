// The rules the jobs rest on: tile collision and the camera, sprite frames and boxes, the node
// lists, text layout, the pak reader and the key bits. The game waits at the cover meanwhile.
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Every test starts with cover(), and those that create sprites construct a TileScene(1) before
 * the first sprite.
 */
public class RulesTest extends Play {

    /**
     * Builds a sprite at (x, y) from the same create arguments as the frame test and sizes it 10
     * by 40, so the collision results below depend on that size.
     */
    static AnimatedSprite hero(int x, int y) {
        AnimatedSprite s = AnimatedSprite.create(3, x, y, (byte) 3);
        s.setSize(10, 40);
        return s;
    }

    /**
     * Each case traces one move: 20 right from 1130 would reach 1150 but stops at 1146; a fall of
     * 10 from 200 would reach 210 but lands at 207; a rise of 20 from 230 passes through to 210;
     * and from 1755 the full 20 to 1775 is kept.
     */
    @Test
    public void tilesBlockSidewaysAndFloorsStopOnlyAFallButNotPastTheGridsEdges() throws Exception {
        cover();
        TileScene scene = new TileScene(1);
        AnimatedSprite s = hero(1130, 271);
        s.speedX = 20;
        scene.resolveCollisions(s);
        assertEquals("stops at the wall at x 1152", 1146, s.posX);
        s = hero(470, 200);
        s.speedY = 10;
        scene.resolveCollisions(s);
        assertEquals("lands on the one-way floor at y 208", 207, s.posY);
        s = hero(470, 230);
        s.speedY = -20;
        scene.resolveCollisions(s);
        assertEquals("jumps up through it", 210, s.posY);
        s = hero(1755, 271);
        s.speedX = 20;
        scene.resolveCollisions(s);
        assertEquals("past the grid's edge is free", 1775, s.posX);
    }

    /**
     * updateCamera clamps cameraX and cameraY into the range from 0 to the map size minus the view
     * size, with the map width checked here as 110 tiles of 16 pixels.
     */
    @Test
    public void theCameraStaysOnTheMapAndShakesAndSettles() throws Exception {
        cover();
        TileScene scene = new TileScene(1);
        scene.updateCamera(0, 0, 100, 100);
        assertEquals(0, TileScene.cameraX);
        scene.followCamera(0, 0, 0, 0);
        scene.updateCamera(100000, 100000, 100, 100);
        assertEquals(110 * 16 - TileScene.viewWidth, TileScene.cameraX);
        assertEquals(scene.mapPixelHeight - TileScene.viewHeight, TileScene.cameraY);
        scene.updateCamera(-500, -500, 100, 100);
        assertEquals(0, TileScene.cameraX);
        assertEquals(0, TileScene.cameraY);
        // With these arguments, four updateShake steps give translations -3, 2, -1, 0, so the sign
        // alternates and the size drops by one each frame until it reaches zero.
        scene.startShake(false, true, (byte) 4, (byte) 3);
        int[] deltas = new int[4];
        for (int i = 0; i < 4; i++) {
            scene.updateShake();
            // A fresh Graphics starts with no translation, so getTranslateY reads only what
            // applyShake added.
            Graphics g = Image.createImage(4, 4).getGraphics();
            scene.applyShake(g);
            deltas[i] = g.getTranslateY();
        }
        assertArrayEquals(new int[] { -3, 2, -1, 0 }, deltas);
    }

    /**
     * nextFrame moves 0 to 1, 1 to 2 and 2 to 3 and returns false each time, then returns true on
     * the fourth and fifth calls while holding frame 3; nextFrameLoop from 3 gives 1 after two
     * steps, which means the animation has four frames and wraps.
     */
    @Test
    public void framesStepHoldOrLoopMirroringTurnsTheBoxesAndALockHoldsItsAxis() throws Exception {
        cover();
        new TileScene(1);
        AnimatedSprite s = AnimatedSprite.create(3, 0, 0, (byte) 3);
        s.setAnimation(2, 0);
        boolean[] ends = new boolean[5];
        for (int i = 0; i < 5; i++) ends[i] = s.nextFrame();
        assertArrayEquals(new boolean[] { false, false, false, true, true }, ends);
        assertEquals(3, s.frameIndex);
        for (int i = 0; i < 2; i++) s.nextFrameLoop();
        assertEquals(1, s.frameIndex);
        assertEquals(0, s.getBoxX(2));
        assertEquals(-10, s.getBoxX(1));
        // After the flip and a frame step, box 2 spans -35 to 0 instead of starting at 0 with
        // width 35, which fits a mirror about x 0; box 1 keeps x -10.
        s.toggleFlip(1);
        s.nextFrameLoop();
        assertEquals(-35, s.getBoxX(2));
        assertEquals(35, s.getBoxWidth(2));
        assertEquals(-10, s.getBoxX(1));
        s.setLock(false, true);
        s.moveBy(5, 5);
        assertEquals("the vertical lock holds y", 0, s.posY);
    }

    /**
     * Four sprites are appended to list 2 in order, and truncate(2, 1) drops the entry at index 1,
     * leaving s0, s2, s3; removing s1, which is no longer in the list, changes nothing.
     */
    @Test
    public void nodeListsAppendTruncateAndRemoveInOrder() throws Exception {
        cover();
        new TileScene(1);
        NodeChains chains = new NodeChains();
        AnimatedSprite[] s = new AnimatedSprite[4];
        for (int i = 0; i < 4; i++) NodeChains.append(2, s[i] = AnimatedSprite.create(7, i, 0, (byte) 2));
        NodeChains.truncate(2, 1);
        assertArrayEquals(new AnimatedSprite[] { s[0], s[2], s[3] }, list(2));
        chains.remove(2, s[3]);
        chains.remove(2, s[1]);
        assertArrayEquals(new AnimatedSprite[] { s[0], s[2] }, list(2));
        // shiftArray with 1 opens one null slot at index 2 and moves the rest right, giving length
        // 6; with -2 it deletes the two entries from index 2, giving length 3.
        AnimatedSprite[] five = { s[0], s[1], s[2], s[3], s[0] };
        AnimatedSprite[] grown = AnimatedSprite.shiftArray(five, 2, 1);
        assertArrayEquals(new AnimatedSprite[] { s[0], s[1], null, s[2], s[3], s[0] }, grown);
        assertArrayEquals(new AnimatedSprite[] { s[0], s[1], s[0] }, AnimatedSprite.shiftArray(five, 2, -2));
    }

    /**
     * Lines are measured at font size 8 and must fit width 60; both '|' and the newline end a
     * line, and the colour tag becomes a tagTable row holding its line index at [0] and the colour
     * FF0000 with full alpha added at [3].
     */
    @Test
    public void textWrapsAtItsWidthBreaksLinesAndKeepsItsTags() throws Exception {
        cover();
        ScrollText text = new ScrollText(1, 60, 200, -1, 0, 0, 0);
        text.layout("one two three four five six|seven\n`cFF0000red");
        String[] lines = (String[]) field(text, "lines");
        assertTrue(lines.length > 3);
        Engine.setFontSize(8);
        for (String line : lines) assertTrue(line, Engine.stringWidth(line) <= 60);
        assertEquals("seven", lines[lines.length - 2]);
        assertEquals("red", lines[lines.length - 1]);
        int[][] tags = (int[][]) field(text, "tagTable");
        assertEquals(1, tags.length);
        assertEquals(lines.length - 1, tags[0][0]);
        assertEquals(0xffff0000, tags[0][3]);
        assertFalse("key 9 is no key, so the text never pages on", text.handleInput());
        // Height 20 is too short for these words; both the colour and the style tag survive as two
        // rows, and [2] of the colour-only row is 0.
        ScrollText scrolled = new ScrollText(0, 60, 20, -1, 0, 0, 0);
        scrolled.layout("`cFF0000red `sAbold one two three four five six");
        tags = (int[][]) field(scrolled, "tagTable");
        assertEquals("the layout restarted for the scroll bar keeps its second pass's tags", 2, tags.length);
        assertEquals("red text, plain style", 0, tags[0][2]);
    }

    /**
     * A path that does not exist and a file of another format both throw IllegalStateException and
     * leave pakEntries null, so a failed open keeps no table from the earlier open.
     */
    @Test
    public void thePakReaderRefusesAMissingOrDamagedPak() throws Exception {
        cover();
        Engine.openPak("/deadNum.pak");
        assertEquals(13, Engine.pakEntries.length);
        assertEquals(8, Engine.loadImage(0).getWidth());
        Engine.closePak();
        for (String path : new String[] { "/none.pak", "/sound0.wav" }) {
            try {
                Engine.openPak(path);
                fail(path);
            } catch (IllegalStateException expected) {
                assertNull(Engine.pakEntries);
            }
        }
    }

    /**
     * After the press and two frames the held state includes 16402 while isKeyPressed(-1) is
     * already false; pointerPressed sets pointerY at once, before any frame runs, but the touch
     * bit 0x8000000 is seen as held only after frames.
     */
    @Test
    public void keysArePressedForOneFrameAndHeldUntilReleased() throws Exception {
        cover();
        game.keyPressed('4');
        frames(2);
        assertEquals("the cover saw the press", 1, Game.state);
        assertTrue(Game.isHeld(16402));
        assertFalse("pressed only in the frame after the press", Game.isKeyPressed(-1));
        game.keyReleased('4');
        frames(1);
        assertFalse(Game.isHeld(-1));
        game.pointerPressed(10, 20);
        assertEquals(20, Game.pointerY);
        frames(2);
        assertTrue(Game.isHeld(0x8000000));
        game.pointerReleased(10, 20);
        frames(1);
        assertFalse(Game.isHeld(0x8000000));
    }
}
