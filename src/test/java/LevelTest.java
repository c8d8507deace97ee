// The jobs of a level, played through keys on the running game (begun behind the protection).
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest extends Play {

    /** Puts the hero at x on the ground and the camera so that it shows x. */
    static AnimatedSprite moveTo(int x) throws Exception {
        AnimatedSprite p = player();
        step(() -> {
            p.setPosition(x, 271);
            TileScene.cameraX = x - 120;
        });
        frames(2);
        return p;
    }

    @Test
    public void aLevelLoadsThePlayerAndTheObjectsNearTheCamera() throws Exception {
        stage(1);
        TileScene scene = (TileScene) field(canvas, "scene");
        assertEquals(1, field(canvas, "stageNumber"));
        assertSame(player(), list(3)[0]);
        assertNotNull("the apple at x 170 is spawned", find(2, 10));
        assertNull("the door at x 1700 is not yet", find(7, 34));
        assertTrue(scene.objects.length > 0);
        assertEquals(1, Game.state);
    }

    @Test
    public void keysMoveCrouchJumpAndAttackTheHeroAndTilesStopIt() throws Exception {
        stage(1);
        AnimatedSprite p = player();
        int x = p.posX;
        hold(RIGHT, 6);
        assertTrue(p.posX > x);
        until(() -> p.animationId == 0);
        hold(DOWN, 3);
        assertEquals(2, p.animationId);
        frames(2);
        hold(UP, 3);
        assertTrue("jumping", p.posY < 271);
        until(() -> p.posY == 271 && p.animationId == 0);
        game.keyPressed(FIRE);
        frames(2);
        game.keyReleased(FIRE);
        assertEquals(10, p.animationId);
        moveTo(1120);
        hold(RIGHT, 20);
        assertTrue("walked on", p.posX > 1130);
        assertTrue("the wall at x 1152 stops it", p.posX + 5 < 1152);
    }

    @Test
    public void anEnemyHitTakesHealthAndTheHerosAttackBeatsAnEnemy() throws Exception {
        stage(1);
        AnimatedSprite p = moveTo(330);
        until(() -> find(5, 37) != null);
        AnimatedSprite enemy = find(5, 37);
        until(() -> p.extraShorts[0] < 5);
        assertEquals(4, p.extraShorts[0]);
        until(() -> p.animationId == 0);
        press(FIRE);
        until(() -> enemy.animationId == 2);
        assertTrue("beaten", enemy.extraShorts[0] <= 0);
    }

    @Test
    public void anItemPickedUpRefillsTheHud() throws Exception {
        stage(1);
        AnimatedSprite p = player();
        step(() -> {
            p.extraShorts[0] = 2;
            p.extraBytes[1] = 120;
        });
        moveTo(400);
        until(() -> find(2, 8) != null);
        AnimatedSprite meat = find(2, 8);
        step(() -> p.setPosition(meat.posX, 271));
        until(() -> (Byte) field(canvas, "bloodLevel") == 5);
        assertNull(find(2, 8));
    }

    @Test
    public void aFormKeyTurnsTheHeroIntoAMountAndBack() throws Exception {
        stage(1);
        frames(3);
        hold('#', 3);
        until(() -> player().type == 4);
        assertSame(player(), list(8)[0]);
        until(() -> player().animationId == 0);
        hold('7', 3);
        until(() -> player().type == 3);
        assertEquals(0, list(8).length);
    }

    @Test
    public void platformsAndTrapsMove() throws Exception {
        stage(1);
        moveTo(320);
        until(() -> find(10, 49) != null);
        AnimatedSprite awl = find(10, 49);
        until(() -> awl.posY > 100);
        moveTo(880);
        until(() -> find(11, 54) != null);
        AnimatedSprite stool = find(11, 54);
        int x = stool.posX;
        until(() -> stool.posX != x);
    }

    @Test
    public void cameraMovePansAndTheEnergySpotCharges() throws Exception {
        stage(1);
        AnimatedSprite p = moveTo(480);
        until(() -> find(2, 15) != null);
        // blinking, as after a hit, so the enemy nearby cannot stop the hero
        step(() -> {
            p.extraShorts[1] = 0;
            p.extraBytes[1] = 120;
        });
        game.keyPressed(FIRE);
        until(() -> Game.state == 9);
        frames(12);
        game.keyReleased(FIRE);
        assertTrue("charged", p.extraShorts[1] > 0);
        until(() -> Game.state == 1);
        moveTo(540);
        game.keyPressed(RIGHT);
        until(() -> Game.state == 8);
        game.keyReleased(RIGHT);
        until(() -> TileScene.cameraX > 600);
        until(() -> Game.state == 1);
        step(() -> Game.setState(6));
        frames(5);
        assertEquals("a dialog after the pan stays open", 6, Game.state);
        step(() -> Game.setState(1));
    }

    @Test
    public void aStageDoorSavesTheStageAndHealthAndLoadsTheNextStage() throws Exception {
        stage(1);
        moveTo(1700);
        until(() -> find(7, 34) != null);
        step(() -> player().extraShorts[0] = 3);
        frames(2);
        press(FIRE);
        until(() -> (Integer) field(canvas, "stageNumber") == 2 && Game.state == 1);
        assertEquals(2, Game.loadRecord(1));
        assertEquals("the health carries to the next stage", 3, player().extraShorts[0]);
    }

    @Test
    public void theDialogOpensWithItsTextAndStaysWhileKeyNineIsNoKey() throws Exception {
        stage(0);
        until(() -> Game.state == 6);
        assertEquals(3, field(canvas, "dialogId"));
        assertArrayEquals(new String[] { "Dialog 3", "Press to go on" }, (String[]) field(canvas, "dialogLines"));
        press(FIRE);
        press('5');
        frames(5);
        assertEquals(6, Game.state);
        assertEquals((short) 0, field(canvas, "dialogLine"));
        // what the dialog's end does, so the next tests play on
        step(() -> {
            set(canvas, "autoWalk", false);
            Game.setState(1);
        });
    }

    @Test
    public void losingAllHealthOpensTheContinueScreen() throws Exception {
        stage(1);
        step(() -> player().extraShorts[0] = 1);
        moveTo(950);
        until(() -> Game.state == 2);
        press(FIRE);
        until(() -> Game.state == 1);
        assertEquals(5, player().extraShorts[0]);
        fall();
        press(RIGHT_SOFT);
        assertEquals(2, Game.screen);
        stage(1);
        fall();
        step(() -> set(canvas, "continueCount", 0));
        until(() -> Game.screen == 2);
    }

    /** Drops the hero with its last point of health below the map. */
    static void fall() throws Exception {
        step(() -> {
            player().extraShorts[0] = 1;
            player().setPosition(player().posX, 430);
        });
        until(() -> Game.state == 2);
    }

    @Test
    public void theBossFightsAndItsDeathLeadsToDialogSixteen() throws Exception {
        stage(4);
        AnimatedSprite p = moveTo(300);
        until(() -> Game.state == 6);
        assertEquals(14, field(canvas, "dialogId"));
        step(() -> Game.setState(1));
        AnimatedSprite boss = find(5, 43);
        until(() -> boss.animationId == 8 || boss.animationId == 9 || boss.animationId == 10);
        // the boss as its earlier hits leave it; a dizzy enemy beside the hero, who blinks
        step(() -> {
            boss.extraShorts[0] = 0;
            boss.extraBytes[3] = 1;
            p.extraBytes[1] = 100;
            call(canvas, "spawnEnemy", new Class[] { int.class, int.class, int.class, int.class }, 40, p.posX + 15, 271, 0);
        });
        until(() -> p.animationId == 0);
        press(FIRE);
        until(() -> p.animationId == 15);
        press(FIRE);
        until(() -> boss.animationId == 6);
        until(() -> Game.state == 6 && (Integer) field(canvas, "dialogId") == 16);
    }
}
