import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * The game screen: levels, sprites, their rules and the HUD. Its constructor and run() are the
 * splash, which hands over to the game through launchGame().
 */
public final class GameCanvas extends Canvas
        implements MapResources, Callback, SpriteTable, Runnable {

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private TileScene scene;
    private NodeChains nodeChains;

    private AnimatedSprite player;
    private AnimatedSprite portrait;

    /**
     * This field and the three static ones after it are shared by every instance and set only in
     * the static block.
     */
    private static int viewX;
    private static int viewY;
    private static int screenWidth;
    private static int screenHeight;
    
    private int stageNumber;
    private int farthestStage;
    private ImageList starImages;
    private ImageList gameImages;
    private ImageList mapBackImages;
    private ImageList deadNumImages;
    private ImageList dialogImages;
    private ScrollText talkText;
    private short dialogLine;
    private int dialogId;
    private String[] dialogLines;
    private ImageList defianceImages;

    

    private int revealWidth;
    private int revealHeight;
    private ScrollText defianceText;
    private String[] defianceLines;
    // Per sprite set and animation, read by applyMovement: a flag word (1 turn by input, 2 or 4 a
    // speed x, 8 or 16 a speed y), then the speeds it names.
    private static int[][][] moveFrames = new int[59][][];
    // Per sprite set and animation, read by applyAnimation: a flag word (1 the next animation at
    // the last frame, 16 at frame 0, 2 play once, 4 loop) and that next animation.
    private static int[][][] actionTable = new int[59][][];
    private int frameCount;
    private boolean paused;
    private boolean autoWalk;
    private int startX;
    private int startY;
    private int checkpointX;
    private int checkpointY;
    private int deathX;
    private int deathY;
    private int heroInputX;
    private int heroInputY;
    private boolean controlsReversed;
    private boolean respawning;
    private int slideTimer;
    private int bulletEnergy;
    private int swapX;
    private int swapY;
    private byte formFacing;
    private int shakeOffset;
    private byte enemy16Count;
    private byte alignMode;
    private AnimatedSprite bossSprite;
    private int stompCount;
    private int waveDrops;
    

 private boolean bigWave;
    // the items the boss's bigger wave may drop
    private static int[] waveItems = { 7, 8, 16, 17 };
    private boolean charging;
    private AnimatedSprite gameUiSprite;
    private int springSpeed;
    private int countdown;
    private int panSide;
    private int panFlags;
    private int panX;
    private int panY;
    private boolean barsShown;
    private int barHeight;
    private static int barWidth;
    private int healCount;
   private boolean heatFlash;
    private boolean crystalFlash;
    private int heatTimer;
    private int crystalTimer;
    private byte backBloodLevel;
    private byte backExpLevel;
    private byte bloodLevel;
    private byte expLevel;
    private byte heatCount;
    private byte crystalCount;
    private byte revealFlags;
    private int continueCount;
    private int blinkFrame;
    private boolean introShown;
    private static int checksum0 = 19526;
    private static long checksum1 = 1402502940;
    private static int key0 = -664336614;
    private static long key1 = 19526;
    private static int checksum2 = 2041371898;
    private static long key2 = -1312988850;
    private static int key3 = -1484669029;
    private static long key4 = 19526;
    private static int checksum3 = 2041162680;
    private static long key5 = 466737406;
    private static int key6 = -531976851;
    private static long key7 = -1174916845;
    private static int checksum4 = -270746416;
    private static long key8 = 3172688;
    private static int key9 = -624049017;
    private static long key10 = -745015639;
    private static int checksum5 = 1788025160;
    private static long key11 = 3172581;
    private static int key12 = -746064438;
    private static long key13 = -1671684058;

    
    private static int h;
    private static String[] keyStrings;
    private static byte[] data;
    private int decodedCount = 0;
    private int frameDelay;
    private long splashDuration;
    private static long erroCount;
    private static MIDlet midlet;
    private Image splashImage;
    private byte formatVersion = 2;
    private final byte rc4State[] = new byte[256];
    private int rc4I;
    private int rc4J;
    private int hash0;
    private int hash1;
    private int hash2;
    private int hash3;
    private int hash4;
    private long bitCount;
    private int bufferLength;
    private byte[] buffer;
    private int[] words;
    private static int checkCount;
    private static int expectedHash0 = 19526;
    private static long expectedHash1 = 1402502940L;
    private static long expectedHash9 = 466737406L;

    static {
	keyStrings = new String[20];
      data = new byte[3213];
      
checkCount = 0;
// Now setup the shared variables...
viewX = Game.viewX;
viewY = Game.viewY;
screenWidth = Game.screenWidth;
screenHeight = Game.screenHeight;
// The bar starts at the full screen width, so it takes the value screenWidth has just been given
// from Game.
barWidth = screenWidth;
Object placeholder = null;
byte[] scratch = new byte[3213];
// Start loading the resources...
String url = "";
// Any string literal yields String.class here. Because the path below starts with a slash, it is
// looked up from the root of the class path, not relative to that class.
Class clazz = url.getClass();
try {
    // If the resource is missing, getResourceAsStream returns null and the read throws. The catch
    // below swallows that and any I/O error, so class setup always completes and data keeps
    // whatever it already held.
    InputStream is = clazz.getResourceAsStream("/_bb");
    // A single read fills at most data.length (3213) bytes, and the rest of the stream is never
    // read.
    is.read(data);
    is.close();
} catch (Exception e) {
}


	    }
    static {
        // the hero: 0 stand, 1 walk, 2 crouch, 4 crawl, 5/6 jump forward and its fall, 7 hurt,
        // 8 hurt crouching, 10 attack, 11 air attack, 12 appear, 13 change form, 14 lift, 15-18
        // carrying, 19 throw, 20 jump, 21 fall, 22 jump attack, 23 dead
        moveFrames[3] = new int[][] { { 0 }, { 1 }, { 0 }, { 0 }, { 1 }, { 8, 20 }, { 0 }, { 16, -8 }, { 0 }, { 0 }, { 0 },
                { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 8, 18 }, { 0 }, { 0 }, { 8, 20 }, { 0 }, { 0 }, { 16, -15 } };
        actionTable[3] = new int[][] { { 4, 0 }, { 4, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 2, 0 }, { 2, 0 }, { 2, 0 }, { 3, 2 },
                { 2, 0 }, { 3, 0 }, { 3, 21 }, { 3, 0 }, { 2, 0 }, { 3, 15 }, { 4, 0 }, { 4, 0 }, { 2, 0 }, { 2, 0 }, { 3, 0 },
                { 2, 0 }, { 2, 0 }, { 3, 21 }, { 4, 0 } };
        // the mounts: 0 stand, 1 walk, 2 jump, 3 fall, 4 hurt, 5 fire (the boar dashes), 6 dash jump,
        // 7 bounce, 8 dead
        for (int id = 4; id <= 6; id++) {
            moveFrames[id] = new int[][] { { 0 }, { 1 }, { 8, 20 }, { 0 }, { 16, -8 }, { 0 }, { 8, 15 }, { 16, -10 }, { 16, -15 } };
            actionTable[id] = new int[][] { { 4, 0 }, { 4, 0 }, { 2, 0 }, { 2, 0 }, { 2, 0 }, { id == 6 ? 4 : 3, 0 }, { 2, 0 },
                    { 2, 0 }, { 2, 0 } };
        }
        // the HUD portrait: 0 idle, 1 to 3 a reaction that ends in 0
        moveFrames[24] = new int[][] { { 0 }, { 0 }, { 0 }, { 0 } };
        actionTable[24] = new int[][] { { 4, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 } };
        // the enemies: 0 idle, 1 walk, 2 dizzy, 3 frozen, 4 carried, 5 thrown, 6 dead, 7 knocked
        // away, 8 attack, 9 and 10 the boss's other attacks, 11 hurt
        for (int id = 35; id <= 43; id++) {
            moveFrames[id] = new int[12][];
            actionTable[id] = new int[][] { { 4, 0 }, { 4, 0 }, { 4, 0 }, { 4, 0 }, { 4, 0 }, { 4, 0 }, { 2, 0 }, { 4, 0 },
                    { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 } };
        }
        actionTable[39][8] = new int[] { 4, 0 };
        actionTable[41][1] = new int[] { 2, 0 };
        // the traps: the awl hangs, falls (2) and breaks (3); the flagstone strikes (1); the flower
        // comes up (0), bites (1) and hides (2)
        for (int id = 49; id <= 53; id++) {
            moveFrames[id] = new int[4][];
            actionTable[id] = new int[][] { { 4, 0 }, { 3, 0 }, { 4, 0 }, { 2, 0 } };
        }
        actionTable[49][0] = new int[] { 3, 2 };
        actionTable[52][0] = new int[] { 3, 1 };
        actionTable[52][1] = new int[] { 3, 2 };
        for (int id = 35; id <= 53; id++) {
            for (int a = 0; moveFrames[id] != null && a < moveFrames[id].length; a++)
                moveFrames[id][a] = new int[] { 0 };
        }
    }
    // Spawns the map object at the given index once it is near the visible area, then drops it from the list.
    private boolean spawnObject(int index, boolean consume) {
        // An object counts as near when it lies inside the camera rectangle widened by 15 on every
        // side. With cameraX 100 and viewWidth 176, x values from 85 to 291 qualify. Outside that
        // window nothing is spawned or removed, and false is returned.
        if (this.scene.objects[index].x >= TileScene.cameraX - 15 && this.scene.objects[index].x <= TileScene.cameraX + TileScene.viewWidth + 15 && this.scene.objects[index].y >= TileScene.cameraY - 15 && this.scene.objects[index].y <= TileScene.cameraY + TileScene.viewHeight + 15) {
            if (this.scene.objects[index].name.equals("mapAdorning_arrow")) {
                short x = this.scene.objects[index].x;
                short y = this.scene.objects[index].y;
                byte extra = this.scene.objects[index].param;
                // A direction of 8 means no flip. Any other direction value flips the sprite, and
                // the same rule is applied in the branches below.
                int flip = this.scene.objects[index].dir == 8 ? 0 : 1;
                AnimatedSprite sprite = AnimatedSprite.create(48, x, y, (byte) 0);
                // If any setup step throws, the exception is swallowed and the sprite is never
                // appended, because the append is inside the try. The map object is still removed
                // below, so this arrow will not be retried.
                try {
                    if (flip == 1) {
                        sprite.toggleFlip(1);
                    }
                    sprite.speedX = 0;
                    sprite.speedY = 0;
                    sprite.setAnimation(extra, 0);
                    sprite.extraShorts = new short[3];
                    NodeChains.append(1, sprite);
                } catch (Exception e) {}
            } else if (this.scene.objects[index].name.equals("force_creeping")) {
                spawnBlock(0, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].param, this.scene.objects[index].dir == 8 ? (byte) 0 : (byte) 1, (byte) 0);
            } else if (this.scene.objects[index].name.equals("force_changeDirect")) {
                spawnBlock(1, this.scene.objects[index].x, this.scene.objects[index].y, 0, this.scene.objects[index].dir == 8 ? (byte) 0 : (byte) 1, (byte) 0);
            } else if (this.scene.objects[index].name.equals("force_remember")) {
                spawnBlock(2, this.scene.objects[index].x, this.scene.objects[index].y, 0, this.scene.objects[index].dir == 8 ? (byte) 0 : (byte) 1, (byte) 0);
            } else if (this.scene.objects[index].name.equals("cameraMove")) {
                short x = this.scene.objects[index].x;
                short y = this.scene.objects[index].y;
                byte extra = this.scene.objects[index].param;
                int flip = this.scene.objects[index].dir == 8 ? 0 : 1;
                AnimatedSprite sprite = AnimatedSprite.create(31, x, y, (byte) 0);
                sprite.extraBytes = new byte[1];
                sprite.extraBytes[0] = extra;
                sprite.flipState = (byte) flip;
                NodeChains.append(7, sprite);
            } else if (this.scene.objects[index].name.equals("dailog")) {
                short x = this.scene.objects[index].x;
                short y = this.scene.objects[index].y;
                byte extra = this.scene.objects[index].param;
                AnimatedSprite sprite = AnimatedSprite.create(32, x, y, (byte) 0);
                sprite.extraA = extra;
                NodeChains.append(7, sprite);
            } else if (this.scene.objects[index].name.equals("number")) {
                spawnHint(this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].param, (byte) 0);
            } else if (this.scene.objects[index].name.equals("stage")) {
                short x = this.scene.objects[index].x;
                short y = this.scene.objects[index].y;
                byte extra = this.scene.objects[index].param;
                AnimatedSprite sprite = AnimatedSprite.create(34, x, y, (byte) 2);
                sprite.extraBytes = new byte[1];
                sprite.extraBytes[0] = extra;
                NodeChains.append(7, sprite);
            } else if (this.scene.objects[index].name.equals("mapEat_apple")) {
                spawnPickup(10, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("mapEat_banana")) {
                spawnPickup(9, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("mapEat_capsule")) {
                spawnPickup(13, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("mapEat_crystal")) {
                spawnPickup(14, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("mapEat_energy")) {
                spawnPickup(15, this.scene.objects[index].x, this.scene.objects[index].y, 0);
            } else if (this.scene.objects[index].name.equals("mapEat_grape")) {
                spawnPickup(11, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("mapEat_heat")) {
                spawnPickup(12, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("mapEat_lolly")) {
                spawnPickup(7, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("mapEat_meat")) {
                spawnPickup(8, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("mapEat_smaMilk")) {
                spawnPickup(16, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("mapEat_bigMilk")) {
                spawnPickup(17, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("enemy2")) {
                spawnEnemy(35, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("enemy4")) {
                spawnEnemy(36, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("enemy5")) {
                spawnEnemy(37, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("enemy7")) {
                spawnEnemy(38, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("enemy13")) {
                spawnEnemy(39, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("enemy15")) {
                spawnEnemy(41, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1);
            } else if (this.scene.objects[index].name.equals("boss1")) {
                spawnEnemy(43, this.scene.objects[index].x, this.scene.objects[index].y, this.scene.objects[index].dir == 8 ? 0 : 1, (byte) 0);
            } else if (this.scene.objects[index].name.equals("organ_awl")) {
                spawnTrap(49, this.scene.objects[index].x, this.scene.objects[index].y, 0, 0, (byte) 4);
            } else if (this.scene.objects[index].name.equals("organ_fireball")) {
                spawnTrap(50, this.scene.objects[index].x, this.scene.objects[index].y, 0, 0, (byte) 4);
            } else if (this.scene.objects[index].name.equals("organ_flagstone")) {
                spawnTrap(51, this.scene.objects[index].x, this.scene.objects[index].y, 0, 0, (byte) 1);
            } else if (this.scene.objects[index].name.equals("organ_flower")) {
                spawnTrap(52, this.scene.objects[index].x, this.scene.objects[index].y, 0, 0, (byte) 4);
            } else if (this.scene.objects[index].name.equals("organ_sting")) {
                spawnTrap(53, this.scene.objects[index].x, this.scene.objects[index].y, 0, this.scene.objects[index].dir == 8 ? 0 : 1, (byte) 0);
            } else if (this.scene.objects[index].name.equals("boss1_bullet_fire")) {
                spawnShot(46, this.scene.objects[index].x, this.scene.objects[index].y, 0, 0, 0, 1);
            } else if (this.scene.objects[index].name.equals("stools_jump_stool1")) {
                spawnPlatform(54, this.scene.objects[index].x, this.scene.objects[index].y, 0, this.scene.objects[index].dir, (byte) 4, this.scene.objects[index].param);
            } else if (this.scene.objects[index].name.equals("stools_jump_taxiway")) {
                spawnPlatform(55, this.scene.objects[index].x, this.scene.objects[index].y, 0, this.scene.objects[index].dir, (byte) 0, this.scene.objects[index].param);
            } else if (this.scene.objects[index].name.equals("stools_jump_falling")) {
                spawnPlatform(56, this.scene.objects[index].x, this.scene.objects[index].y, 0, 0, (byte) 4, this.scene.objects[index].param);
            } else if (this.scene.objects[index].name.equals("stools_jump_spring")) {
                spawnPlatform(57, this.scene.objects[index].x, this.scene.objects[index].y, 0, 0, (byte) 0, 0);
            } else if (this.scene.objects[index].name.equals("stools_jump_lotusleaf")) {
                spawnPlatform(58, this.scene.objects[index].x, this.scene.objects[index].y, 0, 0, (byte) 0, 0);
            }
            // Remove the spawned object from the scene's object list.
            MapObject[] objects = this.scene.objects;
            int length = objects.length;
            // Any object that passed the range test is removed here, even when its name matched no
            // branch above, so an unknown name disappears without spawning anything. This point is
            // only reached when objects[index] exists, so length is at least 1 and the new array
            // is never negative in size.
            MapObject[] resultArr = new MapObject[length - 1];
            System.arraycopy(objects, 0, resultArr, 0, index);
            // The source start is index + 1, so the removed entry is skipped. For length 5 and
            // index 2, entries 0 and 1 are copied, then source entries 3 and 4 go to slots 2 and
            // 3, giving a new array of length 4.
            System.arraycopy(objects, index + 1, resultArr, index, length - 1 - index);
            this.scene.objects = resultArr;
            return true;
        } else {
            return false;
        }
    }

    private void spawnNearObjects() {
        // Walk the list from the end down, because each triggered object is removed and every
        // later entry shifts left by one. Counting upward would skip the entry that slides into
        // the freed slot.
        for (int i = this.scene.objects.length - 1; i >= 0; --i) {
            this.spawnObject(i, true);
        }
    }

    public final void onEnter() {
        // Every state change first resets the caches and unpauses, then performs the setup for the
        // new state. States 0 and 3 share the same level load.
        Game.clearFrames();
        Game.paused = false;
        switch (Game.state) {
            case 0: {
                this.loadLevel();
                break;
            }
            case 1: {
                // The gameUiSprite is taken out of list 9 only if one exists, then the dialog
                // and defiance resources are released.
                if (this.gameUiSprite != null) {
                    this.nodeChains.remove(9, this.gameUiSprite);
                    this.gameUiSprite = null;
                }
                this.clearDialog();
                this.clearDefiance();
                this.addMenuFrame();
                break;
            }
            case 2: {
                // Any lists left from an earlier visit to this state are released before
                // reloading. starImages is cleared under the same check because both lists are always
                // created together in this case.
                if (this.deadNumImages != null) {
                    this.deadNumImages.clear();
                    this.starImages.clear();
                }
                Engine.openPak("/deadNum.pak");
                this.deadNumImages = new ImageList();
                // All 13 images from the pak are loaded. Only images 11 and 12 are used for the
                // two frames below.
                for (int i1 = 0; i1 < 13; ++i1) {
                    this.deadNumImages.addImage(Engine.loadImage(i1));
                }
                Engine.closePak();
                Engine.openPak("/star.pak");
                this.starImages = new ImageList();
                for (int i1 = 0; i1 < 3; ++i1) {
                    this.starImages.addImage(Engine.loadImage(i1));
                }
                Engine.closePak();
                this.continueCount = 9;
                int x1 = this.deadNumImages.getImageWidth(11);
                int y1 = this.deadNumImages.getImageHeight(11);
                int x2 = this.deadNumImages.getImageWidth(12);
                int y2 = this.deadNumImages.getImageHeight(12);
                // The frame bounds are the game area shrunk by 2. For a 240 by 320 game area that
                // gives 238 by 318.
                int gw = Game.gameWidth - 2;
                int gh = Game.gameHeight - 2;
                Game.addFrame(new ImageFrame(ImageFrame.confirmStyle, this.deadNumImages.images[11]), x1, y1, 1, 1, gw, gh, 36);
                Game.addFrame(new ImageFrame(ImageFrame.backStyle, this.deadNumImages.images[12]), x2, y2, 1, 1, gw, gh, 40);
                break;
            }
            case 3: {
                this.loadLevel();
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                this.talkText = new ScrollText(2, GameCanvas.screenWidth, GameCanvas.screenHeight, -1, -65536, 0, 1);
                this.talkText.layout(Engine.readText(Engine.readEntry("/talk.pak", 33)));
                break;
            }
            case 6: {
                this.clearDialog();
                Engine.openPak("/talk.pak");
                this.dialogImages = new ImageList();
                for (int i1 = 0; i1 <= 2; ++i1) {
                    this.dialogImages.addImage(Engine.loadImage(i1));
                }
                Engine.closePak();
                // The text box is inset by twice the height of dialog image 1 plus 16 on each
                // axis. For a screen width of 240, an image 0 height of 40 and an image 1 height
                // of 8, the box is 208 wide and 120 - 16 - 16 = 88 high.
                this.talkText = new ScrollText(1, GameCanvas.screenWidth - (this.dialogImages.getImageHeight(1) << 1) - 16, this.dialogImages.getImageHeight(0) * 3 - (this.dialogImages.getImageHeight(1) << 1) - 16, -1, -65536, 0, 0);
                this.dialogLines = Engine.splitLines(Engine.readEntry("/talk.pak", this.dialogId), '\n');
                this.talkText.fontSize = Font.SIZE_SMALL;
                break;
            }
            case 7: {
                this.clearDefiance();
                Engine.openPak("/defiance.pak");
                this.defianceImages = new ImageList();
                this.defianceImages.addImage(Engine.loadImage(0));
                this.defianceText = new ScrollText(1, 74, 33, -16777216, -65536, 0, 0);
                this.defianceLines = Engine.splitLines(Engine.readEntry("/defiance.pak", 1), '\n');
                // A random line from entry 1 of the pak is shown, so that entry must hold at least
                // one line.
                this.defianceText.layout(this.defianceLines[Engine.randomInt(0, this.defianceLines.length - 1)]);
                Engine.closePak();
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                break;
            }
            case 10: {
                this.applyMovement(this.bossSprite, 9, 0, 0);
                // The animation starts three frames before the end of its sequence, so that
                // sequence needs at least three frames or the start index goes negative.
                this.bossSprite.setAnimation(9, this.bossSprite.frameSequence.length - 3);
                break;
            }
            case 11: {
                this.spawnEffect(20, 0, this.player.posX, this.player.posY, 0, (byte) 4, 0, 0);
                // The player is removed from list 3 when its setIndex is 3, and from list 8
                // otherwise.
                this.nodeChains.remove(this.player.type == 3 ? 3 : 8, this.player);
                this.nodeChains.remove(8, null);
            }
        }
    }

    private final void clearDialog() {
        this.dialogLines = null;
        this.dialogLine = 0;
        // The dialog images and the text layout are released together. Case 6 always creates talkText
        // alongside dialogImages, so talkText is present whenever dialogImages is.
        if (this.dialogImages != null) {
            this.dialogImages.clear();
            this.talkText.clearLayout();
            this.dialogImages = null;
        }
    }

    /**
     * The counters are reset, and the item images are cleared but the field is not set to null.
     * Case 7 assigns a new list right after calling this.
     */
    private final void clearDefiance() {
        revealWidth = 0;
        revealHeight = 0;
        revealFlags = 0;
        if (defianceImages != null) {
                defianceImages.clear();
        }
    }

    private final void loadImages(int sceneIndex) {
        try {
            // Every sprite image slot is cleared first, so only the sprites listed for this scene
            // stay referenced. The System.gc call at the end can then reclaim the previous level's
            // images.
            for (int idx = Game.spriteImages.length - 1; idx >= 0; --idx) {
                Game.spriteImages[idx] = null;
            }
            // levelSpriteIndices[sceneIndex] lists the sprite table entries this scene needs. Each
            // one is loaded from /sprite/<name>.pak into its own slot.
            for (int slot = 0; slot < SpriteTable.levelSpriteIndices[sceneIndex].length; ++slot) {
                Engine.openPak(new StringBuffer("/sprite/").append(SpriteTable.spriteNames[SpriteTable.levelSpriteIndices[sceneIndex][slot]]).append(".pak").toString());
                // Engine.pakEntries is read only after openPak, so the array is sized for the pak
                // that was just opened. Reading it earlier would give the previous pak's frame
                // count.
                Game.spriteImages[SpriteTable.levelSpriteIndices[sceneIndex][slot]] = new Image[Engine.pakEntries.length];
                for (int frame = 0; frame < Engine.pakEntries.length; ++frame) {
                    Game.spriteImages[SpriteTable.levelSpriteIndices[sceneIndex][slot]][frame] = Engine.loadImage(frame);
                }
                Engine.closePak();
            }
            // Unlike the sprite paths, no ".pak" is appended here, so each pakNames entry must
            // carry its own extension.
            Engine.openPak(new StringBuffer("/scene/").append(MapResources.pakNames[sceneIndex]).toString());
            this.scene.tileImages = new Image[Engine.pakEntries.length];
            for (int mapIdx = 0; mapIdx < this.scene.tileImages.length; ++mapIdx) {
                this.scene.tileImages[mapIdx] = Engine.loadImage(mapIdx);
            }
            Engine.closePak();
        }
        catch (Exception err) {
            err.printStackTrace();
        }
        System.gc();
    }

    /**
     * Reloads the current stage from saved records: 0 is the farthest stage, 1 the stage, 2 to 5 the four
     * levels and 6 bullet energy. Stages 7 and above are clamped back to 6 and hand off to screen
     * 1.
     */
    private final void loadLevel() {
        stageNumber = Game.loadRecord(1);
        farthestStage = Game.loadRecord(0);
        backBloodLevel = (byte) Game.loadRecord(3);
        backExpLevel = (byte) Game.loadRecord(5);
        bloodLevel = (byte) Game.loadRecord(2);
        expLevel = (byte) Game.loadRecord(4);
        bulletEnergy = (byte) Game.loadRecord(6);
        barsShown = false;
        startX = 0;
        startY = 0;
        checkpointX = 0;
        checkpointY = 0;
        deathX = 0;
        deathY = 0;
        alignMode = 0;
        // Both banks are released together. After this, gameImages is always null, so the images
        // are reloaded on every call.
        if (gameImages != null) {
            gameImages.clear();
            gameImages = null;
            mapBackImages.clear();
            mapBackImages = null;
        }
        Game.collectGarbage();
        if (stageNumber < 7) {
            if (gameImages == null) {

                Engine.openPak("/gameImage.pak");
                gameImages = new ImageList();
                int i;
                for (i = 0; i < 14; i++) {
                    gameImages.addImage(Engine.loadImage(i));

                }
                Engine.closePak();
                if (mapBackImages != null) {
                    mapBackImages.clear();

                }
                // Stages 0 to 4 use the first background pack, and 5 and 6 use the second.
                if (stageNumber < 5) {
                    Engine.openPak("/mapBack0.pak");
                } else {
                    Engine.openPak("/mapBack1.pak");

                }
                mapBackImages = new ImageList();
                mapBackImages.addImage(Engine.loadImage(0));
                Engine.closePak();
            }
            if (scene != null) {
                scene = null;

            }

            scene = new TileScene(stageNumber);
            loadImages(stageNumber);
            // With a 240x320 screen, this recenters on (120, 160) with margins of 60 and 80.
            scene.followCamera(screenWidth >> 1, screenHeight >> 1,
                    screenWidth >> 2, screenHeight >> 2);
            nodeChains = new NodeChains();

            // Objects are scanned last to first. Each object named "player" spawns a player and
            // its two linked entities.
            for (int i = scene.objects.length - 1; i >= 0; i--) {

                if (scene.objects[i].name.equals("player")) {

                    spawnPlayer(3, scene.objects[i].x, scene.objects[i].y,
                            (byte) (scene.objects[i].dir == 8 ? 0 : 1), (byte) 3);
                    startX = scene.objects[i].x;
                    startY = scene.objects[i].y;

                    // On stage 0 these flags stay set until dialog 3 finishes in state 6.
                    if (stageNumber == 0) {
                        autoWalk = true;
                        barsShown = true;

                    }

                    spawnTimedEntity(30, 1, viewX + screenWidth - 54, viewY + screenHeight,
                            0, 0, 0, (byte) 3);
                    spawnEffect(24, 0, TileScene.cameraX + 7, TileScene.cameraY + 25,
                            0, (byte) 4, 0, 0);
                }


            }

            spawnNearObjects();

            // Dereferences player, so the scene must have yielded one. The camera leads the player
            // by an eighth of the screen width in its facing direction, for example 30 px on a
            // 240-wide screen.
            scene.updateCamera(
                    ((player.flipState == 1) ? (player.posX - screenWidth / 8)
                            : (player.posX + screenWidth / 8)),
                    player.posY, 100, 100);

            Engine.loadProgress = 100;
            addMenuFrame();
        }

        // Returns before the stage music at the end, so only track 5 plays here.
        if (stageNumber >= 7) {
            Game.setState(5);
            Engine.loadProgress = 100;

            stageNumber = 6;

            Game.saveRecord(1, stageNumber);
            Game.switchScreen(1);

            return;
        }
        Game.setState(1);
    }

    private final void centerCameraOnPlayer() {
        if (player != null) {
            scene.updateCamera(
                    ((player.flipState == 1) ? (player.posX - screenWidth / 8)
                            : (player.posX + screenWidth / 8)),
                    player.posY, 25, 25);

            spawnNearObjects();
        }
    }

    /**
     * Restarts the sprite at frame 0 of the new animation before reading its speed row. It always
     * returns true.
     */
    private final boolean applyMovement(AnimatedSprite sprite, int animation, int direction, int speedScale) {
        sprite.frameIndex = 0;

        sprite.setAnimation(animation, 0);

        int[] values = moveFrames[sprite.type][animation];

        int slot = 1;

        // The flag bits decide which speed values follow in the table row.
        int flags = values[0];

        if (Engine.hasFlag(flags, 1)) {

            reverseDirection(sprite, direction);
        }

        // Only one of flags 2 and 4 applies, and it consumes one value. With flags 2|8 and the row
        // {10, 3, 5}, speedX is 3 or -3 by facing, and speedY is speedScale*5 + springSpeed.
        if (Engine.hasFlag(flags, 2)) {
            int sign = (sprite.flipState == 0) ? 1 : -1;
            sprite.speedX = sign * values[slot++];
        } else if (Engine.hasFlag(flags, 4)) {
            sprite.speedX = direction * values[slot++];
        }

        if (Engine.hasFlag(flags, 8)) {
            sprite.speedY = speedScale * values[slot++] + springSpeed;
        }

        // Reads at slot without advancing it. With flag 8 also set, this reads the value after 8's
        // and overwrites speedY, so flag 16 wins.
        if (Engine.hasFlag(flags, 16)) {
            sprite.speedY = values[slot];
        }

        return true;
    }

    private final void applyAnimation(AnimatedSprite sprite, int direction, int speedScale) {
        // These flags are read before any switch below. After applyMovement changes animation,
        // flags 2 and 4 still come from the old action row.
        int flags = actionTable[sprite.type][sprite.animationId][0];

        if (Engine.hasFlag(flags, 1)) {
            if (sprite.frameIndex == sprite.frameSequence.length - 1) {
                applyMovement(sprite, actionTable[sprite.type][sprite.animationId][1], direction, speedScale);
            }
        } else if (Engine.hasFlag(flags, 16) && sprite.frameIndex == 0) {
            applyMovement(sprite, actionTable[sprite.type][sprite.animationId][1], direction, speedScale);
        }

        if (Engine.hasFlag(flags, 2)) {
            sprite.nextFrame();
        }

        if (Engine.hasFlag(flags, 4)) {
            sprite.nextFrameLoop();
        }
    }

    public final void update() {
        frameCount++;

        // An open dialog takes the whole frame. -1 keeps it open; the other results close it,
        // and 1 (quit) returns to the cover.
        if (Game.activeDialog != null) {

            switch (Game.dialogResult()) {

                case -2:
                    Game.closeDialog();

                    addMenuFrame();
                    break;

                case -1:
                    break;

                case 0:
                    Game.closeDialog();

                    addMenuFrame();

                    break;

                case 1:
                    Game.closeDialog();
                    Game.enterScreen(2);

                    break;
            }

            return;
        }

        // While interrupted, the game only waits for resume. After resuming, states 4 and 5 skip
        // the corner icon redraw.
        if (Game.interrupted) {

            if (!paused) {

                paused = true;

            }

            if (Game.isKeyPressed(-1) || Game.isTouched(ImageFrame.resumeArea)) {

                Game.interrupted = false;

                paused = false;

                if (Game.state != 4 && Game.state != 5) {

                    addMenuFrame();

                    return;
                }

            }

            return;
        }

        switch (Game.state) {

            case 1:

                if (Game.isKeyPressed(65536) || Game.isTouched(ImageFrame.leftSoftArea)) {

                    Game.openDialog(2, 0, 0);
                    return;
                }

                if (Game.isKeyPressed(131072) || Game.isTouched(ImageFrame.rightSoftArea)) {

                    Game.setInterrupted(true);

                    Game.releaseTouch(ImageFrame.rightSoftArea);

                    Game.releaseTouch(ImageFrame.leftSoftArea);
                }

                centerCameraOnPlayer();

                runGameLoop();
                // When the player's set index is not 3, list 3 is emptied on every frame.
                if (this.player != null && player.type != 3) {
                    NodeChains.nodeLists[3] = new AnimatedSprite[0];

                }

                break;

            case 2:
                updateEffects();

                // The first even tick only marks the intro as shown. After that, blinkFrame cycles
                // 0, 1, 2 every two ticks.
                if (!introShown && Engine.ticks % 2 == 0) {
                    introShown = true;
                } else {

                    if (Engine.ticks % 2 == 0) {
                        blinkFrame = (++blinkFrame > 2) ? 0 : blinkFrame;
                    }

                    if (Engine.ticks % 20 == 0) {

                        // Tests the value before decrementing. With continueCount 3, checks see 3, 2, 1
                        // and 0, and the fifth check (-1) leaves the state, which is 100 ticks.
                        if (continueCount-- < 0) {
                            Game.enterScreen(2);
                        }
                    }
                }

                // Confirm resets the four levels to 5 and mirrors them into the player's
                // extraShorts. The index order there differs from the field order.
                if (Game.isKeyPressed(327712) || Game.isTouched(ImageFrame.confirmArea)) {

                    backBloodLevel = 5;
                    backExpLevel = 5;
                    bloodLevel = 5;
                    expLevel = 5;

                    if (player != null) {

                        player.extraShorts[2] = backBloodLevel;
                        player.extraShorts[3] = backExpLevel;
                        player.extraShorts[0] = bloodLevel;
                        player.extraShorts[1] = expLevel;
                    }

                    bulletEnergy = 0;
                    charging = false;
                    barsShown = true;
                    respawning = true;

                    if (gameUiSprite != null) {

                        nodeChains.remove(9, gameUiSprite);
                        gameUiSprite = null;
                    }

                    Game.setState(8);
                    enemy16Count = 0;

                    if (stageNumber == 5 || stageNumber == 9) {
                        return;
                    }
                    break;
                }

                if (Game.isKeyPressed(131072) || Game.isTouched(ImageFrame.backArea)) {

                    Game.enterScreen(2);

                    if (gameUiSprite != null) {

                        nodeChains.remove(9, gameUiSprite);
                        gameUiSprite = null;
                    }
                }

                break;

            case 3:
                break;

            case 4:
            case 5:
                if (talkText.handleInput() || Game.isKeyPressed(-1)) {

                    Game.enterScreen(2);
                    return;
                }
                break;

            case 6:
                updatePan();
                centerCameraOnPlayer();
                runGameLoop();

                if (talkText != null && talkText.handleInput()) {

                    // Each confirm shows the next dialog line. Once dialogLine passes the last line,
                    // the dialog id decides what follows.
                    if (dialogLine >= dialogLines.length) {

                        if (dialogId == 16) {

                            // The farthest stage is saved before the stage advances. The new stage is
                            // stored as record 1, which loadLevel reads back.
                            Game.saveRecord(0, farthestStage);

                            stageNumber++;
                            Game.saveRecord(1, stageNumber);
                            saveStats();
                            Game.setState(3);
                            Game.switchScreen(1);
                            return;
                        }

                        if (dialogId == 3) {
                            autoWalk = false;
                            this.barsShown = false;
                        }

                        Game.setState(1);
                        return;
                    }

                    talkText.layout(dialogLines[dialogLine]);
                    dialogLine++;
                }

                break;

            case 7:
                updatePan();
                centerCameraOnPlayer();
                runGameLoop();

                // State 7 can be left only when ability bits 0x2 and 0x4 are both set and key -1
                // is down.
                if ((revealFlags & 0x2) != 0 &&
                        (revealFlags & 0x4) != 0 &&
                        Game.isKeyPressed(-1)) {

                    Game.setState(1);
                    return;
                }
                break;

            case 8:
                updatePan();
                runGameLoop();
                return;

            case 9:
                runGameLoop();
                return;

            case 10:

                return;

            case 11:
                updatePan();
                runGameLoop();

                // Checked every frame. The player is dropped from list 8 once it is more than 20
                // px above the camera top.
                if (this.player.posY < TileScene.cameraY - 20) {

                    nodeChains.remove(8, player);

                    Game.setState(5);
                }
                break;
        }
    }

    /**
     * Advances one frame. Lists are updated in a fixed order: decorations, blocks, enemies,
     * heroes, shots, mounts, items, list 4, triggers, then camera and HUD.
     */
    private final void runGameLoop() {
        scene.updateShake();
        scene.updateFlash();

        // background decorations
        for (int bgIndex = NodeChains.nodeLists[1].length - 1; bgIndex >= 0; bgIndex--) {
            AnimatedSprite sprite = NodeChains.nodeLists[1][bgIndex];
            updateOnScreen(sprite, 60);
            if (sprite.type == 48) {
                // Type 48 is shown and animated only within 30 px of the view on either side.
                if (sprite.posX >= TileScene.cameraX - 30 && sprite.posX <= TileScene.cameraX + TileScene.viewWidth + 30) {
                    sprite.visible = true;
                    sprite.nextFrameLoop();
                } else {
                    sprite.visible = false;
                }
            }
        }

        // blocks and checkpoints
        for (int blockIndex = NodeChains.nodeLists[0].length - 1; blockIndex >= 0; blockIndex--) {
            AnimatedSprite block = NodeChains.nodeLists[0][blockIndex];
            switch (block.type) {
                case 0:
                    block.visible = false;
                    // `&&` binds before `||`: the push-out below is skipped when neither collision
                    // check hits, or when there is no player.
                    if (!collide(block, 1, 3, 1, false, (byte) 0, (short) 0)
                            && !collide(block, 1, 8, 1, false, (byte) 0, (short) 0) || player == null) {
                        break;
                    }
                    // A type 3 player in animation 2 or 4 passes through this block, with the lock
                    // cleared.
                    if (player.type == 3 && (player.animationId == 2 || player.animationId == 4)) {
                        player.setLock(false, false);
                    } else if (player.posX + player.speedX >= getLeftEdge(block, 1)
                            && player.posX <= block.posX + block.getBoxX(1) + (block.getBoxWidth(1) >> 1)) {
                        // extraBytes[0] keeps the player's facing at the last contact. Pushing
                        // again while facing the same way sets the lock.
                        if (player.flipState == block.extraBytes[0]) {
                            player.setLock(true, false);
                        }
                        player.setPosition(getLeftEdge(block, 1), player.posY);
                        block.extraBytes[0] = player.flipState;
                    } else if (player.posX + player.speedX <= getRightEdge(block, 1)
                            && player.posX > block.posX + block.getBoxX(1) + (block.getBoxWidth(1) >> 1)) {
                        if (player.flipState == block.extraBytes[0]) {
                            player.setLock(true, false);
                        }
                        player.setPosition(getRightEdge(block, 1), player.posY);
                        block.extraBytes[0] = player.flipState;
                    } else {
                        player.setLock(false, false);
                    }
                    break;
                case 1:
                    block.visible = false;
                    break;
                case 2:
                    // checkpoint: remember where the player respawns
                    if (player != null && Math.abs(player.posX - block.posX) <= 30 && Math.abs(player.posY - block.posY) <= 20) {
                        // Switches to animation 1 only the first time the checkpoint is reached.
                        if (block.animationId == 0) {
                            block.setAnimation(1, 0);
                        }
                        checkpointX = block.posX;
                        checkpointY = block.posY - 20;
                    }
                    block.nextFrameLoop();
                    break;
                default:
                    break;
            }
        }

        // enemies
        for (int enemyIndex = NodeChains.nodeLists[5].length - 1; enemyIndex >= 0; enemyIndex--) {
            AnimatedSprite enemy = NodeChains.nodeLists[5][enemyIndex];
            // The type 43 boss is updated wherever it is. Other enemies only run within 30 px of
            // the view.
            if (enemy.type == 43 || enemy.posX > TileScene.cameraX - 30 && enemy.posX < TileScene.cameraX + TileScene.viewWidth + 30) {
                updateOnScreen(enemy, 120);
                // While its hold counter is still running, type 41 is forced into animation 6
                // every frame.
                if (enemy.type == 41 && enemy.extraBytes[0] > 0) {
                    applyMovement(enemy, 6, 0, 0);
                }
                // extraBytes[0] is a per-enemy hold counter. It is decremented every frame and
                // clamped at 0, and the behaviour below runs only once it reaches zero.
                if (--enemy.extraBytes[0] <= 0) {
                    enemy.extraBytes[0] = 0;
                    applyAnimation(enemy, 0, 0);
                    // reinforcements dropped in while the wave counter runs
                    if (Engine.ticks % 7 == 0 && --waveDrops >= 0) {
                        if (bigWave) {
                            if (Engine.randomInt(0, 1) == 0) {
                                spawnPickup(waveItems[Engine.randomInt(0, waveItems.length - 1)],
                                        TileScene.cameraX + (screenWidth >> 2) * waveDrops + 25, TileScene.cameraY, 0, true);
                            } else {
                                spawnEnemy(41, TileScene.cameraX + (screenWidth >> 2) * waveDrops + 25, TileScene.cameraY, 0);
                            }
                        } else {
                            // In the smaller wave each falling shot lands 0 to 2 extra
                            // quarter-screens to the right of its slot, chosen at random.
                            spawnShotSimple(47, TileScene.cameraX + (screenWidth >> 2) * (waveDrops + Engine.randomInt(0, 2)),
                                    TileScene.cameraY, 0, 0, 0);
                        }
                    }
                    // The mask is built once from the animation in effect now, so an
                    // applyMovement call in one block below does not change which later blocks
                    // run this frame.
                    int stateMask = 1 << enemy.animationId;
                    if (Engine.hasFlag(stateMask, 1)) {
                        enemy.speedX = 0;
                        enemy.speedY = 0;
                        if (enemy.type == 43) {
                            updateBoss(enemy);
                        } else if (enemy.type == 42) {
                            hitPlayers(enemy, (byte) 1);
                        } else {
                            updateEnemy(enemy, stateMask);
                        }
                    }
                    if (Engine.hasFlag(stateMask, 2)) {
                        switch (enemy.type) {
                            case 35:
                                enemy.speedX = enemy.flipState == 0 ? 4 : -4;
                                break;
                            case 36:
                                enemy.speedX = enemy.flipState == 0 ? 2 : -2;
                                break;
                            case 37:
                                enemy.speedX = enemy.flipState == 0 ? 2 : -2;
                                break;
                            case 38:
                                // Type 38 moves only on frames 0, 1, 5 and 6 of its walk and
                                // stands still on the rest.
                                if (enemy.frameIndex != 0 && enemy.frameIndex != 1 && enemy.frameIndex != 5 && enemy.frameIndex != 6) {
                                    enemy.speedX = 0;
                                } else {
                                    enemy.speedX = enemy.flipState == 0 ? 3 : -3;
                                }
                                break;
                            case 39:
                                enemy.speedX = 0;
                                enemy.speedY = 10;
                                enemy.applySpeed();
                                // Type 39 sinks 10 px a frame for 6 frames, then switches to
                                // animation 8.
                                if (++enemy.extraA >= 6) {
                                    enemy.extraA = 0;
                                    applyMovement(enemy, 8, 0, 0);
                                }
                                break;
                            case 41:
                                enemy.speedX = 0;
                                enemy.speedY = 9;
                                scene.resolveCollisions(enemy);
                                // Type 41 falls at 9 px with tile collision until its animation
                                // reaches the last frame.
                                if (enemy.frameIndex == enemy.frameSequence.length - 1) {
                                    applyMovement(enemy, 6, 0, 0);
                                }
                                break;
                            case 43:
                                // The boss lunges 4 px only on the second-to-last frame of this
                                // animation.
                                if (enemy.frameIndex == enemy.frameSequence.length - 2) {
                                    enemy.speedX = enemy.flipState == 0 ? 4 : -4;
                                } else {
                                    enemy.speedX = 0;
                                }
                                enemy.applySpeed();
                                faceTowardPlayer(enemy);
                                break;
                            default:
                                break;
                        }
                        if (enemy.type == 43) {
                            updateBoss(enemy);
                        } else {
                            updateEnemy(enemy, stateMask);
                        }
                    }
                    if (Engine.hasFlag(stateMask, 4)) {
                        if (enemy.extraBytes[4] >= 1) {
                            enemy.extraBytes[4]--;
                            // shake sideways while hit
                            enemy.setPosition(enemy.posX + (shakeOffset = -shakeOffset), enemy.posY);
                        }
                        if (enemy.frameIndex == 2) {
                            enemy.speedX = 0;
                        }
                        // extraBytes[2] lets each enemy spawn this attached sprite only once. It
                        // stays 1 after the spawn.
                        if (enemy.extraBytes[2] == 0) {
                            spawnEffect(21, 0, enemy.posX + enemy.getBoxX(2), enemy.posY + enemy.getBoxY(2), enemy.flipState,
                                    (byte) 3, 0, 0, enemy);
                            enemy.extraBytes[2] = 1;
                        }
                    }
                    if (Engine.hasFlag(stateMask, 8) && enemy.extraBytes[2] == 0) {
                        spawnEffect(22, 0, enemy.posX, enemy.posY, enemy.flipState, (byte) 3, 0, 0, enemy);
                        enemy.extraBytes[2] = 1;
                    }
                    // Post-decrement: the test reads the old value, so extraA 0 only becomes -1
                    // and the switch to animation 6 happens one frame later. With extraA at 30,
                    // set while carried, the exit comes on the 32nd frame after release.
                    if (Engine.hasFlag(stateMask, 16) && enemy.type == 41 && enemy.extraA-- < 0) {
                        enemy.extraA = -1;
                        applyMovement(enemy, 6, 0, 0);
                    }
                    if (Engine.hasFlag(stateMask, 32)) {
                        if (enemy.frameIndex > 1) {
                            // From frame 2 on the dash runs at 15 px/frame. Non-41 types hop with
                            // -11 on frame 1.
                            enemy.speedX = enemy.flipState == 0 ? 15 : -15;
                        }
                        if (enemy.type == 41) {
                            if (enemy.extraA-- < 0) {
                                enemy.extraA = -1;
                                applyMovement(enemy, 6, 0, 0);
                            }
                        } else if (enemy.frameIndex == 1) {
                            enemy.speedY = -11;
                        }
                        collide(enemy, 1, 5, 1, false, (byte) 5, (short) 0);
                    }
                    if (Engine.hasFlag(stateMask, 64)) {
                        if (enemy.type == 41) {
                            hitPlayers(enemy, (byte) 0);
                        }
                        if (enemy.type == 43) {
                            enemy.speedX = 0;
                            enemy.speedY = 0;
                        }
                        if (enemy.frameIndex == enemy.frameSequence.length - 1) {
                            if (enemy.type == 43) {
                                // On its last death frame the boss leaves two type 23 sprites 40
                                // px apart vertically, and the game moves to state 16.
                                spawnEffect(23, 1, enemy.posX, enemy.posY, 0, (byte) 4, 0, 0, null);
                                spawnEffect(23, 2, enemy.posX, enemy.posY - 40, 0, (byte) 4, 0, 0, null);
                            }
                            // After truncate the local reference is still used for the rest of
                            // this iteration. The later checks read it but do not re-add it.
                            NodeChains.truncate(5, enemyIndex);
                            if (enemy.type == 43) {
                                startDialog(16);
                            }
                        }
                    }
                    if (Engine.hasFlag(stateMask, 128)) {
                        if (enemy.type != 43) {
                            enemy.speedY = -20;
                        } else {
                            enemy.speedX = 0;
                            enemy.speedY = 0;
                        }
                        // A knocked-up enemy is released from whatever it was attached to.
                        if (enemy.attachedTo != null) {
                            NodeChains.unlink(enemy);
                        }
                    }
                    if (Engine.hasFlag(stateMask, 256)) {
                        switch (enemy.type) {
                            case 35:
                                hitPlayers(enemy, (byte) 2);
                                break;
                            case 36:
                                if (enemy.frameIndex == 3) {
                                    spawnShotSimple(44, enemy.posX + (enemy.flipState == 0 ? 25 : -25), enemy.posY - 5,
                                            enemy.flipState, 0, 0);
                                }
                                break;
                            case 37:
                                enemy.speedX = enemy.flipState == 0 ? 5 : -5;
                                if (player != null && Math.abs(enemy.posY - player.posY) >= 20) {
                                    applyMovement(enemy, 1, 0, 0);
                                    break;
                                }
                                collide(enemy, 1, 0, 1, true, (byte) 0, (short) 0);
                                hitPlayers(enemy, (byte) 2);
                                break;
                            case 38:
                                hitPlayers(enemy, (byte) 3);
                                if (enemy.frameIndex == 2 && enemy.posX >= TileScene.cameraX
                                        && enemy.posX <= TileScene.cameraX + TileScene.viewWidth) {
                                    // shake fires only while the enemy is inside the visible
                                    // width, with no margin.
                                    shake((byte) 8, (byte) 8);
                                }
                                break;
                            case 39:
                                enemy.speedX = 0;
                                enemy.speedY = -1;
                                enemy.applySpeed();
                                hitPlayers(enemy, (byte) 1);
                                if (enemy.posY <= enemy.extraInts[0]) {
                                    applyMovement(enemy, 0, 0, 0);
                                }
                                break;
                            case 43:
                                // The boss acts in this state only on frame 6 and on the
                                // second-to-last frame. It stomps only on the second-to-last.
                                if (enemy.frameIndex != 6 && enemy.frameIndex != enemy.frameSequence.length - 2) {
                                    break;
                                }
                                if (enemy.posX >= TileScene.cameraX && enemy.posX <= TileScene.cameraX + TileScene.viewWidth) {
                                    shake((byte) 8, (byte) 8);
                                }
                                if (enemy.frameIndex == enemy.frameSequence.length - 2) {
                                    // every third stomp calls a bigger wave
                                    if (stompCount++ >= 2) {
                                        stompCount = 0;
                                        // With the pre-decrement above, 4 yields four
                                        // reinforcement drops and 2 yields two.
                                        waveDrops = 4;
                                        bigWave = true;
                                        break;
                                    }
                                    waveDrops = 2;
                                    bigWave = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (Engine.hasFlag(stateMask, 512) && enemy.type == 43 && enemy.frameIndex == enemy.frameSequence.length - 2) {
                        spawnShotSimple(45, enemy.posX + enemy.getBoxX(2), enemy.posY + enemy.getBoxY(2), enemy.flipState, 5, 5);
                    }
                    if (Engine.hasFlag(stateMask, 2048)) {
                        enemy.speedX = 0;
                        enemy.speedY = 0;
                    }
                    // `&&` binds before `||`: removal happens 100 px below the map, or only when
                    // all three hold: more than 50 px outside the view, extraBytes[3] is 1, and
                    // the animation is 7.
                    if (enemy.posY >= scene.mapPixelHeight + 100
                            || (enemy.posX >= TileScene.cameraX + TileScene.viewWidth + 50 || enemy.posX <= TileScene.cameraX - 50)
                            && enemy.extraBytes[3] == 1 && enemy.animationId == 7) {
                        if (enemy.attachedTo != null) {
                            NodeChains.unlink(enemy);
                        }
                        // Type 42 leaving this way gives back one unit of enemy16Count.
                        if (enemy.type == 42) {
                            enemy16Count--;
                        }
                        NodeChains.truncate(5, enemyIndex);
                    }
                    // Enemies other than the boss in animation 5 or 7 fall at 3 px/frame² without
                    // tile collision. Types 39 and 41 get no gravity here because they set speedY
                    // themselves above.
                    if (enemy.type != 43 && (enemy.animationId == 5 || enemy.animationId == 7)) {
                        enemy.speedY += 3;
                        enemy.applySpeed();
                    } else if (enemy.type != 39 && enemy.type != 41) {
                        enemy.speedY += 3;
                        scene.resolveCollisions(enemy);
                    }
                }
            }
        }

        // player characters
        int heroIndex = NodeChains.nodeLists[3].length;
        // Walked from the end so removing the current hero does not skip the ones left.
        while (--heroIndex >= 0) {
            AnimatedSprite hero = NodeChains.nodeLists[3][heroIndex];
            // blink while invulnerable
            if (--hero.extraBytes[1] > 0) {
                hero.visible = frameCount % 2 == 0;
            } else {
                hero.extraBytes[1] = 0;
                hero.visible = true;
            }
            // extraBytes[0] counts frames with no control. Input and all state handling wait until
            // it reaches zero.
            if (--hero.extraBytes[0] <= 0) {
                hero.extraBytes[0] = 0;
                heroInputX = 0;
                // heroInputX and heroInputY carry this frame's horizontal and vertical input as
                // -1, 0 or +1. Holding both keys of a pair cancels to 0.
                heroInputY = 0;
                if (Game.state == 1) {
                    // While autoWalk is set the hero walks right with no vertical input,
                    // whatever is held.
                    if (autoWalk) {
                        heroInputX = 1;
                    } else if (!controlsReversed) {
                        heroInputX = (Game.isHeld(16402) ? -1 : 0) + (Game.isHeld(32840) ? 1 : 0);
                        heroInputY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
                    } else {
                        // controls reversed
                        heroInputX = (Game.isHeld(16402) ? 1 : 0) + (Game.isHeld(32840) ? -1 : 0);
                        heroInputY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
                    }
                    int inputX = heroInputX;
                    int inputY = heroInputY;
                    // The action button maps the current animation to its action form: 0/1→10,
                    // 5/6→11, 15–18→19, 20/21→22. Animation 23 ignores it.
                    if (hero.animationId != 23 && Game.isKeyPressed(262176)) {
                        switch (hero.animationId) {
                            case 0:
                            case 1:
                                applyMovement(hero, 10, inputX, inputY);
                                break;
                            case 5:
                            case 6:
                                applyMovement(hero, 11, inputX, inputY);
                                break;
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                                applyMovement(hero, 19, inputX, inputY);
                                break;
                            case 20:
                            case 21:
                                applyMovement(hero, 22, inputX, inputY);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Post-decrement: a value of n keeps controlsReversed (reversed controls) set for n+1
                // frames. The counter then rests at -1. The mount loop below also writes
                // controlsReversed.
                if (hero.extraBytes[2]-- >= 0) {
                    controlsReversed = true;
                } else {
                    hero.extraBytes[2] = -1;
                    controlsReversed = false;
                }
                applyAnimation(hero, heroInputX, heroInputY);
                int moveX = heroInputX;
                int moveY = heroInputY;
                int stateMask = 1 << hero.animationId;
                if (Engine.hasFlag(stateMask, 1)) {
                    hero.setSize(10, 40);
                    hero.speedX = 0;
                    // Order matters: sideways with up input reaches 5 after 1 and 20, and a
                    // falling hero (speedY > 0) reaches 21 last.
                    if (moveX != 0) {
                        applyMovement(hero, 1, moveX, moveY);
                    }
                    if (moveY == 1) {
                        applyMovement(hero, 2, moveX, moveY);
                    }
                    if (moveY == -1) {
                        applyMovement(hero, 20, moveX, moveY);
                    }
                    if (moveX != 0 && moveY == -1) {
                        applyMovement(hero, 5, moveX, moveY);
                    }
                    if (hero.speedY > 0) {
                        applyMovement(hero, 21, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 2)) {
                    hero.speedX = moveX * 5;
                    if (moveX == 0) {
                        applyMovement(hero, 0, moveX, moveY);
                    }
                    if (moveY == 1) {
                        applyMovement(hero, 2, moveX, moveY);
                    }
                    if (moveY == -1) {
                        applyMovement(hero, 20, moveX, moveY);
                    }
                    if (moveX != 0 && moveY == -1) {
                        applyMovement(hero, 5, moveX, moveY);
                    }
                    if (hero.speedY > 0) {
                        applyMovement(hero, 21, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 4)) {
                    hero.speedX = 0;
                    hero.setSize(10, 20);
                    if (!collide(hero, 1, 0, 1, true, (byte) 0, (short) 0) && moveY == -1) {
                        applyMovement(hero, 0, moveX, moveY);
                    }
                    if (moveX != 0) {
                        applyMovement(hero, 4, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 16)) {
                    // Bit 16 moves at 2 px/frame (moveX << 1).
                    hero.speedX = moveX << 1;
                    if (moveX == 0 || reverseDirection(hero, moveX)) {
                        applyMovement(hero, 2, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 8)) {
                    hero.speedX = 0;
                }
                if (Engine.hasFlag(stateMask, 1048576)) {
                    hero.speedX = moveX * 6;
                    if (hero.speedY >= 0) {
                        applyMovement(hero, 21, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 32)) {
                    hero.speedX = hero.flipState == 0 ? 6 : -6;
                    if (hero.speedY >= 0) {
                        applyMovement(hero, 6, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 2097152)) {
                    hero.speedX = moveX * 6;
                    if (hero.speedY == 0 && hero.animationId != 11) {
                        applyMovement(hero, 0, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 64)) {
                    hero.speedX = hero.flipState == 0 ? 6 : -6;
                    if (hero.speedY == 0 && hero.animationId != 11) {
                        applyMovement(hero, 0, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 128)) {
                    // Knockback pushes 2 px/frame against the facing until the hero lands.
                    hero.speedX = hero.flipState == 0 ? -2 : 2;
                    if (hero.speedY == 0) {
                        applyMovement(hero, 0, 0, 0);
                    }
                }
                // On the last frame of the death animation the hero is removed from list 3. During
                // play (state 1) the game moves to state 2.
                if (Engine.hasFlag(stateMask, 512) && hero != null && hero.frameIndex == hero.frameSequence.length - 1) {
                    if (hero.attachedTo != null) {
                        NodeChains.unlink(hero);
                    }
                    nodeChains.remove(3, hero);
                    if (Game.state == 1) {
                        Game.setState(2);
                    }
                }
                if (Engine.hasFlag(stateMask, 1024)) {
                    hero.speedX = 0;
                    if (hero.frameIndex == 3) {
                        spawnEffect(18, 0, player.posX + (hero.flipState == 0 ? 35 : -35), player.posY - 8, player.flipState,
                                (byte) 3, 0, 0);
                        if (bulletEnergy != 0) {
                            // Variant is bulletEnergy - 1. For example, bulletEnergy 2 spawns
                            // variant 1, 55 px ahead and 20 px up.
                            spawnTimedEntity(27, bulletEnergy - 1, hero.posX + (hero.flipState == 0 ? 55 : -55), hero.posY - 20,
                                    hero.flipState, 0, 0, (byte) 4);
                        }
                    }
                    // Hits are tested only on frames 0–2 of this attack.
                    if (hero.frameIndex <= 2) {
                        collide(hero, 2, 5, 1, false, (byte) 4, (short) 0);
                    }
                }
                if (Engine.hasFlag(stateMask, 4194304)) {
                    hero.speedX = moveX * 6;
                    if (hero.frameIndex == 2) {
                        collide(hero, 2, 5, 1, false, (byte) 2, (short) 0);
                    }
                }
                if (Engine.hasFlag(stateMask, 2048)) {
                    // Airborne, the hero drifts 6 px forward. Grounded, it stands still.
                    hero.speedX = hero.speedY != 0 ? hero.flipState == 0 ? 6 : -6 : 0;
                    if (hero.frameIndex == 2) {
                        collide(hero, 2, 5, 1, false, (byte) 2, (short) 0);
                    }
                }
                if (Engine.hasFlag(stateMask, 8192)) {
                    hero.speedX = 0;
                    hero.speedY = 0;
                }
                if (Engine.hasFlag(stateMask, 16384)) {
                    // The carried sprite rises 6 px per frame index. At frame 3 it sits 18 px
                    // above the hero. Resetting a type 41's extraA to 30 keeps its escape
                    // countdown from running while held.
                    hero.attachedTo.setPosition(hero.posX, hero.posY - hero.frameIndex * 6);
                    if (hero.attachedTo.type == 41) {
                        hero.attachedTo.extraA = 30;
                    }
                }
                if (Engine.hasFlag(stateMask, 32768)) {
                    hero.speedX = 0;
                    if (moveX != 0) {
                        applyMovement(hero, 16, moveX, moveY);
                    }
                    if (moveY == -1) {
                        applyMovement(hero, 17, moveX, moveY);
                    }
                    if (hero.speedY > 0) {
                        applyMovement(hero, 18, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 65536)) {
                    hero.speedX = moveX * 5;
                    if (moveX == 0) {
                        applyMovement(hero, 15, moveX, moveY);
                    }
                    if (moveY == -1) {
                        applyMovement(hero, 17, moveX, moveY);
                    }
                    if (hero.speedY > 0) {
                        applyMovement(hero, 18, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 131072)) {
                    hero.speedX = moveX * 6;
                    if (hero.speedY >= 0) {
                        applyMovement(hero, 18, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 262144)) {
                    hero.speedX = moveX * 6;
                    if (hero.speedY == 0) {
                        applyMovement(hero, 15, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 524288)) {
                    hero.speedX = 0;
                    if (hero.attachedTo != null) {
                        // Releases the carried sprite 27 px above the hero, in animation 5, and
                        // unlinks it.
                        hero.attachedTo.setPosition(hero.posX, hero.posY - 27);
                        applyMovement(hero.attachedTo, 5, moveX, moveY);
                        NodeChains.unlink(hero);
                    }
                }
                if (Engine.hasFlag(stateMask, 8388608)) {
                    hero.applySpeed();
                    // Outside tile collision, the hero is removed once it is 30 px below the view.
                    if (hero != null && hero.posY > TileScene.cameraY + TileScene.viewHeight + 30) {
                        if (hero.attachedTo != null) {
                            NodeChains.unlink(hero);
                        }
                        nodeChains.remove(3, hero);
                        if (Game.state == 1) {
                            Game.setState(2);
                        }
                    }
                }
                if (hero.posY >= scene.mapPixelHeight + 100) {
                    NodeChains.truncate(3, heroIndex);
                    if (hero.attachedTo != null) {
                        NodeChains.unlink(hero);
                    }
                    loseLife(hero, 3);
                }
                // gravity, walls and the carried sprite
                int moveMask = 1 << hero.animationId;
                hero.speedY += 3;
                // 0x378063 sets bits 0, 1, 5, 6, 15–18, 20 and 21, the hero animations whose
                // facing follows horizontal input.
                if ((moveMask & 0x378063) != 0) {
                    reverseDirection(hero, moveX);
                }
                // Bit 23 (0x800000, the same bit as 8388608 above) skips tile collision, so in
                // that animation the hero falls through the floor until the off-view check removes
                // it.
                if ((moveMask & 0x800000) == 0) {
                    scene.resolveCollisions(hero);
                }
                // 0xf8000 covers animations 15–19, the carrying states. The carried sprite is held
                // 27 px above the hero with no fall speed and turned to match the hero's facing.
                if (hero.attachedTo != null && (moveMask & 0xf8000) != 0) {
                    hero.attachedTo.setPosition(hero.posX, hero.posY - 27);
                    hero.attachedTo.speedY = 0;
                    if (hero.flipState != hero.attachedTo.flipState) {
                        hero.attachedTo.toggleFlip(1);
                    }
                }
                if (Game.state == 1) {
                    // During play the hero is kept at least 12 px inside each side of the camera.
                    if (hero.posX + hero.speedX <= TileScene.cameraX + 12) {
                        hero.setPosition(TileScene.cameraX + 12, hero.posY);
                    }
                    if (hero.posX + hero.speedX >= TileScene.cameraX + TileScene.viewWidth - 12) {
                        hero.setPosition(TileScene.cameraX + TileScene.viewWidth - 12, hero.posY);
                    }
                }
            }
        }

        // projectiles
        int shotIndex = NodeChains.nodeLists[6].length;
        while (--shotIndex >= 0) {
            AnimatedSprite shot = NodeChains.nodeLists[6][shotIndex];
            switch (shot.type) {
                case 44:
                    shot.applySpeed();
                    hitPlayers(shot, (byte) 0);
                    if (shot.animationId == 0) {
                        if (shot.nextFrame()) {
                            shot.setAnimation(1, 0);
                        }
                    } else {
                        if (shot.nextFrame() && shot != null) {
                            NodeChains.truncate(6, shotIndex);
                        }
                        shot.speedX = shot.flipState == 0 ? 2 : -2;
                        shot.speedY = Engine.randomInt(-1, 1);
                    }
                    break;
                case 45:
                    shot.nextFrameLoop();
                    shot.speedX = shot.flipState == 0 ? 5 : -5;
                    scene.resolveCollisions(shot);
                    hitPlayers(shot, (byte) 0);
                    // The shot bursts when it stops falling or drops 30 px below the view. Pieces
                    // land 25 px apart, centred on the shot.
                    if (shot.speedY == 0 || shot.posY > TileScene.cameraY + TileScene.viewHeight + 30) {
                        // bursts into three pieces on landing
                        NodeChains.truncate(6, shotIndex);
                        for (int piece = 0; piece < 3; piece++) {
                            spawnShotSimple(46, shot.posX - 25 + piece * 25, shot.posY, shot.flipState, 0, 0);
                        }
                    }
                    break;
                case 46:
                    if (shot.extraBytes[0] == 0) {
                        // Post-decrement: a piece with extraA n lasts n+1 frames before removal,
                        // unless it hits first.
                        if (shot.extraA-- <= 0) {
                            NodeChains.truncate(6, shotIndex);
                        } else {
                            shot.nextFrameLoop();
                            hitPlayers(shot, (byte) 0);
                        }
                    } else {
                        shot.nextFrameLoop();
                        hitPlayers(shot, (byte) 0);
                    }
                    if (collide(shot, 1, 4, 2, false, (byte) 0, (short) 0)) {
                        NodeChains.truncate(6, shotIndex);
                    }
                    break;
                case 47:
                    shot.speedY = 9;
                    scene.resolveCollisions(shot);
                    // Type 47 falls at 9 px and switches to animation 1 once it lands. It is
                    // removed when that animation ends or 30 px below the view.
                    if (shot.speedY == 0 && shot.animationId != 1) {
                        shot.setAnimation(1, 0);
                    }
                    if (shot.animationId == 1 && shot.nextFrame()) {
                        NodeChains.truncate(6, shotIndex);
                    }
                    if (shot.posY >= TileScene.cameraY + TileScene.viewHeight + 30 && shot != null) {
                        NodeChains.truncate(6, shotIndex);
                    }
                    hitPlayers(shot, (byte) 0);
                    break;
                default:
                    break;
            }
        }

        // mounts and vehicles controlled by the player
        int mountIndex = NodeChains.nodeLists[8].length;
        while (--mountIndex >= 0) {
            AnimatedSprite mount = NodeChains.nodeLists[8][mountIndex];
            if (--mount.extraBytes[1] > 0) {
                mount.visible = frameCount % 2 == 0;
            } else {
                mount.extraBytes[1] = 0;
                mount.visible = true;
            }
            if (--mount.extraBytes[0] <= 0) {
                mount.extraBytes[0] = 0;
                int moveX = 0;
                int moveY = 0;
                if (Game.state == 1) {
                    if (!controlsReversed) {
                        moveX = (Game.isHeld(16402) ? -1 : 0) + (Game.isHeld(32840) ? 1 : 0);
                        moveY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
                    } else {
                        moveX = (Game.isHeld(16402) ? 1 : 0) + (Game.isHeld(32840) ? -1 : 0);
                        moveY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
                    }
                    // Only a mount with nonzero extraA drives controlsReversed. Post-decrement here
                    // gives n frames for a value of n, and the counter rests at 0.
                    if (mount.extraA != 0) {
                        if (mount.extraBytes[2]-- > 0) {
                            controlsReversed = true;
                        } else {
                            mount.extraBytes[2] = 0;
                            controlsReversed = false;
                        }
                    }
                    // isHeld rather than isPressed: each held frame in animation 0 or 1 costs one
                    // energy point. At zero the fire fails and the energy is clamped at 0.
                    if (Game.isHeld(262176)) {
                        switch (mount.animationId) {
                            case 0:
                            case 1:
                                // firing uses up the player's energy
                                if (--player.extraShorts[1] >= 0) {
                                    applyMovement(mount, 5, moveX, moveY);
                                    break;
                                }
                                player.extraShorts[1] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                applyAnimation(mount, moveX, moveY);
                int stateMask = 1 << mount.animationId;
                // typeMask bits: 0x10 is type 4, 0x20 is type 5, 0x40 is type 6.
                int typeMask = 1 << mount.type;
                if (Engine.hasFlag(stateMask, 1)) {
                    mount.speedX = 0;
                    if (moveX != 0) {
                        applyMovement(mount, 1, moveX, moveY);
                    }
                    if ((typeMask & 0x40) != 0) {
                        if (mount.animationId != 5 && moveY == -1) {
                            applyMovement(mount, 2, moveX, moveY);
                        }
                    } else if (moveY == -1) {
                        applyMovement(mount, 2, moveX, moveY);
                    }
                    if (mount.speedY > 0) {
                        applyMovement(mount, 3, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 2)) {
                    // Bit 2 walks at 4 px/frame (moveX << 2).
                    mount.speedX = moveX << 2;
                    if (moveX == 0) {
                        applyMovement(mount, 0, moveX, moveY);
                    }
                    if ((typeMask & 0x40) != 0) {
                        if (mount.animationId != 5 && moveY == -1) {
                            applyMovement(mount, 2, moveX, moveY);
                        }
                    } else if (moveY == -1) {
                        applyMovement(mount, 2, moveX, moveY);
                    }
                    if (mount.speedY > 0) {
                        applyMovement(mount, 3, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 4)) {
                    mount.speedX = moveX * 6;
                    if (mount.speedY >= 0) {
                        applyMovement(mount, 3, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 8)) {
                    mount.speedX = moveX * 6;
                    if (mount.speedY == 0) {
                        applyMovement(mount, 0, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 16)) {
                    mount.speedX = mount.flipState == 0 ? -4 : 4;
                    if (mount.speedY == 0) {
                        applyMovement(mount, 0, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 32)) {
                    if (mount.frameIndex == 2) {
                        if ((typeMask & 0x10) != 0) {
                            spawnTimedEntity(28, 0, mount.posX + mount.getBoxX(2) + mount.getBoxWidth(2),
                                    mount.posY + mount.getBoxY(2) + mount.getBoxWidth(2), mount.flipState, 0, -12, (byte) 3);
                        }
                        if ((typeMask & 0x20) != 0) {
                            spawnTimedEntity(29, 0, mount.posX + mount.getBoxX(2) + mount.getBoxWidth(2),
                                    mount.posY + mount.getBoxY(2) + mount.getBoxWidth(2), mount.flipState, 0, 0, (byte) 3);
                            mount.speedX = mount.flipState == 0 ? -4 : 4;
                            mount.speedY = -5;
                        }
                    }
                    if ((typeMask & 0x40) != 0) {
                        // Post-decrement: from 10 the slide runs 11 frames at 8 px, then resets to
                        // 10 and returns to animation 0.
                        if (slideTimer-- >= 0) {
                            mount.speedX = mount.flipState == 0 ? 8 : -8;
                            if (moveY == -1) {
                                applyMovement(mount, 6, moveX, moveY);
                            }
                        } else {
                            slideTimer = 10;
                            applyMovement(mount, 0, moveX, moveY);
                        }
                        collide(mount, 2, 5, 1, false, (byte) 2, (short) 0);
                    }
                }
                if (Engine.hasFlag(stateMask, 64)) {
                    if ((typeMask & 0x40) != 0) {
                        mount.speedX = mount.flipState == 0 ? 8 : -8;
                        collide(mount, 2, 5, 1, false, (byte) 0, (short) 0);
                    }
                    if (mount.speedY == 0) {
                        slideTimer = 10;
                        applyMovement(mount, 0, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 128)) {
                    mount.speedX = mount.flipState == 0 ? -4 : 4;
                    // second landing ends the bounce
                    if (mount.bounceFlag == 1 && mount.speedY == 0) {
                        slideTimer = 10;
                        mount.bounceFlag = 0;
                        applyMovement(mount, 0, moveX, moveY);
                        // Skips gravity, collision and clamping for this mount on the frame the
                        // bounce ends.
                        continue;
                    }
                    if (mount.bounceFlag == 0 && mount.speedY == 0) {
                        mount.bounceFlag = 1;
                    }
                }
                // On its last death frame the mount is removed from list 8. During play the game
                // moves to state 2.
                if (Engine.hasFlag(stateMask, 256) && mount != null && mount.frameIndex == mount.frameSequence.length - 1) {
                    if (mount.attachedTo != null) {
                        NodeChains.unlink(mount);
                    }
                    NodeChains.truncate(8, mountIndex);
                    if (Game.state == 1) {
                        Game.setState(2);
                    }
                }
                if (mount.posY >= scene.mapPixelHeight + 100) {
                    loseLife(mount, 8);
                }
                int moveMask = 1 << mount.animationId;
                mount.speedY += 3;
                // 0xf: mount animations 0–3 turn to follow horizontal input.
                if ((moveMask & 0xf) != 0) {
                    reverseDirection(mount, moveX);
                }
                scene.resolveCollisions(mount);
                if (mount.type == 6 && mount.animationId == 5 && mount.speedX == 0) {
                    slideTimer = 10;
                    applyMovement(mount, 7, moveX, moveY);
                }
                // The mount is kept 12 px inside the camera in every state except 8.
                if (Game.state != 8) {
                    if (mount.posX + mount.speedX <= TileScene.cameraX + 12) {
                        mount.setPosition(TileScene.cameraX + 12, mount.posY);
                    }
                    if (mount.posX + mount.speedX >= TileScene.cameraX + TileScene.viewWidth - 12) {
                        mount.setPosition(TileScene.cameraX + TileScene.viewWidth - 12, mount.posY);
                    }
                }
            }
        }

        // items
        int itemIndex = NodeChains.nodeLists[2].length;
        while (--itemIndex >= 0) {
            AnimatedSprite item = NodeChains.nodeLists[2][itemIndex];
            updateOnScreen(item, 30);
            if (item.posX > TileScene.cameraX - 30 && item.posX < TileScene.cameraX + TileScene.viewWidth + 30) {
                switch (item.type) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                        item.nextFrameLoop();
                        // Items with extraBytes[1] set fall at 9 px/frame without tile collision
                        // and are dropped 30 px below the view.
                        if (item.extraBytes[1] == 1) {
                            item.speedY = 9;
                            item.applySpeed();
                            if (item.posY >= TileScene.cameraY + TileScene.viewHeight + 30) {
                                NodeChains.truncate(2, itemIndex);
                            }
                        }
                        if ((collide(item, 2, 3, 1, false, (byte) 0, (short) 0)
                                || collide(item, 2, 8, 1, false, (byte) 0, (short) 0)) && item.type != 15) {
                            NodeChains.truncate(2, itemIndex);
                            spawnEffect(19, 0, item.posX, item.posY, item.flipState, (byte) 3, 0, 0);
                        }
                        break;
                    case 15:
                        item.nextFrameLoop();
                        if (Game.state == 1) {
                            if (player != null) {
                                // Type 15 reacts within ±15 px across and ±20 px up or down of the
                                // player.
                                if (player.posX < item.posX - 15 || player.posX > item.posX + 15
                                        || Math.abs(player.posY - item.posY) > 20) {
                                    // Leaving the zone clears the flag and removes every type 33
                                    // trigger whose extraBytes[0] is 0.
                                    item.extraBytes[0] = 0;
                                    int triggerIndex = NodeChains.nodeLists[7].length;
                                    while (--triggerIndex >= 0) {
                                        AnimatedSprite trigger = NodeChains.nodeLists[7][triggerIndex];
                                        if (trigger.type == 33 && trigger.extraBytes[0] == 0) {
                                            nodeChains.remove(7, NodeChains.nodeLists[7][triggerIndex]);
                                        }
                                    }
                                } else {
                                    // The hint spawns only on the frame the player enters, when
                                    // the flag goes from 0 to 1.
                                    if (item.extraBytes[0] == 0) {
                                        spawnHint(item.posX, item.posY - 60, 5, (byte) 0);
                                    }
                                    item.extraBytes[0] = 1;
                                }
                            }
                            if (item.extraBytes[0] == 1 && player.animationId == 10) {
                                applyMovement(player, 0, 0, 0);
                                Game.setState(9);
                            }
                        } else if (Game.state == 9) {
                            if (Game.isHeld(262176)) {
                                // charge energy while the button is held
                                if (frameCount % 4 == 0) {
                                    player.extraShorts[1]++;
                                }
                                if (player.extraShorts[1] >= backExpLevel) {
                                    player.extraShorts[1] = backExpLevel;
                                }
                                // charging latches so effect 25 spawns once per hold. Releasing
                                // clears it and plays cue 1 on every frame the button is up.
                                if (!charging) {
                                    charging = true;
                                    spawnEffect(25, 0, player.posX, player.posY, player.flipState, (byte) 4, 0, 0);
                                }
                            } else {
                                charging = false;
                                Game.setState(1);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // updateAi gets the index so it can remove its own entry.
        int aiIndex = NodeChains.nodeLists[4].length;
        while (--aiIndex >= 0) {
            updateAi(NodeChains.nodeLists[4][aiIndex], aiIndex);
        }
        updateTraps();
        updatePlatforms();

        // triggers, dialogs and stage exits
        int triggerIndex = NodeChains.nodeLists[7].length;
        while (--triggerIndex >= 0) {
            AnimatedSprite trigger = NodeChains.nodeLists[7][triggerIndex];
            switch (trigger.type) {
                case 31:
                    trigger.visible = false;
                    if (Game.state == 1 && player != null && player.posX >= trigger.posX && trigger.extraBytes[0] == 0) {
                        Game.setState(8);
                        // panSide keeps the flags returned by startPan. Bit 4 turns the player
                        // to flip state 1, and in state 8 bits 2 and 4 pick which side of the
                        // trigger panX must reach.
                        panSide = startPan(trigger, false);
                        if (player.flipState != 1 && Engine.hasFlag(panSide, 4)) {
                            player.toggleFlip(1);
                            applyMovement(player, 0, 0, 0);
                        }
                    }
                    if (Game.state == 8 && (Engine.hasFlag(panSide, 2) && panX >= trigger.posX
                            || Engine.hasFlag(panSide, 4) && panX <= trigger.posX)) {
                        startPan(trigger, true);
                    }
                    break;
                case 32:
                    trigger.visible = false;
                    // Dialog triggers fire within ±30 px across and ±50 px vertically, and are
                    // removed so they fire once.
                    if (player != null && Math.abs(player.posX - trigger.posX) <= 30 && Math.abs(player.posY - trigger.posY) <= 50) {
                        dialogId = trigger.extraA;
                        NodeChains.truncate(7, triggerIndex);
                        Game.setState(6);
                    }
                    break;
                case 33:
                    trigger.nextFrameLoop();
                    break;
                case 34:
                    trigger.nextFrameLoop();
                    if (Game.state == 1 && player != null && player.posX >= trigger.posX - 8
                            && player.posX <= trigger.posX + 8 && Math.abs(player.posY - trigger.posY) < 10
                            && player.type == 3
                            && (player.animationId == 0 || player.animationId == 1 || player.animationId == 10)
                            && Game.isKeyPressed(262176)) {
                        applyMovement(player, 0, 0, 0);
                        saveStats();
                        if (trigger.type == 34) {
                            stageNumber = trigger.extraBytes[0];
                            // The stage number is saved before the move to state 3.
                            Game.saveRecord(1, stageNumber);
                            Game.setState(3);
                        } else {
                            dialogId = 23;
                            Game.setState(6);
                        }
                        Game.switchScreen(1);
                    }
                    break;
                default:
                    break;
            }
        }
        spawnNearObjects();
        updateEffects();

        // cache the player's stats for the HUD
        if (player != null) {
            backBloodLevel = (byte) player.extraShorts[2];
            backExpLevel = (byte) player.extraShorts[3];
            bloodLevel = (byte) player.extraShorts[0];
            expLevel = (byte) player.extraShorts[1];
        }
        // heatTimer only advances on even frames, so four steps take 8 frames before maximum
        // health rises by one, up to 10.
        if (heatFlash && frameCount % 2 == 0) {
            heatTimer++;
            if (heatTimer >= 4) {
                heatTimer = 0;
                heatFlash = false;
                player.extraShorts[2]++;
                if (player.extraShorts[2] >= 10) {
                    player.extraShorts[2] = 10;
                }
            }
        }
        // Same 8-frame delay for maximum energy, also capped at 10.
        if (crystalFlash && frameCount % 2 == 0) {
            crystalTimer++;
            if (crystalTimer >= 4) {
                crystalTimer = 0;
                crystalFlash = false;
                player.extraShorts[3]++;
                if (player.extraShorts[3] >= 10) {
                    player.extraShorts[3] = 10;
                }
            }
        }
    }
    private final void startDialog(int id) {
        this.dialogId = id;
        Game.setState(6);
    }

    private final void spawnBlock(int id, int x, int y, int animation, byte flip, byte layer) {
        AnimatedSprite sprite = AnimatedSprite.create(id, x, y, (byte) 0);
        if (flip == 1) {
            sprite.flipState = 1;
            sprite.toggleFlip(1);
        } else {
            sprite.flipState = 0;
        }
        sprite.setAnimation(animation, 0);
        sprite.extraBytes = new byte[1];
        NodeChains.append(0, sprite);
    }

    /**
     * Stat slots are 2 bloodLevel, 3 backBloodLevel, 4 expLevel, 5 backExpLevel and 6
     * bulletEnergy.
     */
    private final void saveStats() {
        Game.saveRecord(3, backBloodLevel);
        Game.saveRecord(5, backExpLevel);
        Game.saveRecord(2, bloodLevel);
        Game.saveRecord(4, expLevel);
        Game.saveRecord(6, bulletEnergy);
    }

    private final void spawnPlayer(int unused, int x, int y, byte facing, byte layer) {
        AnimatedSprite sprite = AnimatedSprite.create(3, x, y, (byte) 3);
        formFacing = facing;
        sprite.type = 3;
        sprite.extraBytes = new byte[3];
        sprite.extraShorts = new short[4];
        // Player is reassigned before the attachedTo check below, so that check looks at the new
        // sprite.
        player = sprite;
        // Index 0 is the counter loseLife decrements; indices 1 to 3 copy the other level
        // fields.
        sprite.extraShorts[0] = bloodLevel;
        sprite.extraShorts[1] = expLevel;
        sprite.extraShorts[2] = backBloodLevel;
        sprite.extraShorts[3] = backExpLevel;
        if (facing == 1) {
            sprite.toggleFlip(1);
        }
        sprite.setSize(10, 40);
        if(autoWalk){
            applyMovement(sprite, 1, 0, 0);
        }
        if(player.attachedTo != null){
        	NodeChains.unlink(player);
        }
        NodeChains.append(3, sprite);
    }

    /**
     * FlipState 0 faces +x. The sprite turns only when dir is nonzero and points the other way; it
     * returns true if it turned.
     */
    private static boolean reverseDirection(AnimatedSprite sprite, int dir) {
        if (dir != 0 && (sprite.flipState == 0 && dir < 0 || sprite.flipState == 1 && dir > 0)) {
            sprite.toggleFlip(1);
            return true;
        }
        return false;
    }

    /**
     * Each call takes exactly one point from extraShorts[0], whatever the chain. The sprite is
     * removed from that chain in the else branch. From 3 the count drops to 2 and the else branch
     * runs; from 1 or 0 it ends clamped at 0.
     */
    private final void loseLife(AnimatedSprite sprite, int chain) {
        if (--sprite.extraShorts[0] <= 0) {
            sprite.extraShorts[0] = 0;
            if (Game.state == 1) {
                Game.setState(2);
            }
        } else {
            deathX = player.posX;
            deathY = player.posY;
            nodeChains.remove(chain, sprite);

            Game.setState(8);
            barsShown = true;
            respawning = true;
        }
    }

    /**
     * spawnPlayer must come before applyMovement, because it replaces player with the new sprite.
     */
    private final void respawnPlayer(int x, int y) {
        spawnEffect(20, 0, x, y, 0, (byte) 4, 0, 0);
        spawnPlayer(3, x, y, (byte) 0, (byte) 3);
        applyMovement(player, 12, 0, 0);
        // While this stays positive, the selector in updateAi ignores every key. Index 1 exists
        // because spawnPlayer allocates three bytes.
        player.extraBytes[1] = 66;
        barsShown = false;
        Game.setState(1);
        respawning = false;
    }

    /**
     * Replaces player the same way spawnPlayer does, but on chain 8. It leaves type unassigned,
     * does not unlink anything and ignores layer.
     */
    private final void spawnMount(int id, int x, int y, byte facing, byte layer) {
        formFacing = facing;
        AnimatedSprite sprite = AnimatedSprite.create(id, x, y, (byte) 3);
        sprite.extraBytes = new byte[3];
        sprite.extraShorts = new short[4];
        sprite.extraShorts[0] = bloodLevel;
        sprite.extraShorts[1] = expLevel;
        sprite.extraShorts[2] = backBloodLevel;
        sprite.extraShorts[3] = backExpLevel;
        if (facing == 1) {
            sprite.toggleFlip(1);
        }
        player = sprite;
        sprite.setSize(10, 40);
        NodeChains.append(8, sprite);
    }

    private final void spawnTimedEntity(int id, int animation, int x, int y, int flip, int unused, int speedY, byte layer) {
        // If creation fails, the trace is printed and nothing is appended to chain 4.
        try {
            AnimatedSprite sprite = AnimatedSprite.create(id, x, y, layer);
            if (flip == 1) {
                sprite.toggleFlip(1);
            }
            sprite.extraBytes = new byte[1];
            sprite.setAnimation(animation, 0);
            sprite.speedX = 0;
            sprite.speedY = speedY;

            NodeChains.append(4, sprite);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * extraBytes[0] is a wait counter: AI runs only on the call that brings it to zero or below,
     * then stays at 0 so later calls run every time. Starting at 3, two calls are skipped and the
     * third runs. The index argument is used as the sprite's index in chain 4 for removal.
     */
    private final void updateAi(AnimatedSprite sprite, int index) {
        if (--sprite.extraBytes[0] > 0) return;
        sprite.extraBytes[0] = 0;
        switch (sprite.type) {
            case 27: {
                if (sprite.nextFrame()) {
                    NodeChains.truncate(4, index);
                } else {
                    sprite.applySpeed();
                    collide(sprite, 2, 5, 1, false, (byte) 0, (short) 1);
                }
                break;
            }
            case 28: {
                // The sprite stays alive only inside the view plus 10 px to the right and below;
                // there is no upper bound on y. It gets a speed of 12 toward its facing and gains
                // 3 px of fall speed per update.
                if (sprite.posX <= TileScene.cameraX + TileScene.viewWidth + 10 && sprite.posX >= TileScene.cameraX && sprite.posY <= TileScene.cameraY + TileScene.viewHeight + 10) {
                    sprite.speedX = sprite.flipState == 0 ? 12 : -12;
                    sprite.speedY += 3;
                    sprite.applySpeed();
                    if (collide(sprite, 2, 5, 1, true, (byte) 0, (short) 0)) {
                        NodeChains.truncate(4, index);
                        return;
                    }
                    break;
                }
                NodeChains.truncate(4, index);
                return;
            }
            case 29: {
                // Collisions are still resolved on the same update in which the sprite was
                // removed.
                if (sprite.posX <= TileScene.cameraX + TileScene.viewWidth + 20 && sprite.posX >= TileScene.cameraX - 20) {
                    sprite.speedX = sprite.flipState == 0 ? 15 : -15;
                    sprite.applySpeed();
                } else {
                    NodeChains.truncate(4, index);
                }
                collide(sprite, 2, 5, 1, false, (byte) 4, (short) 0);
                break;
            }
            case 30: {
                // selector pinned to the lower right of the view; key presses swap the player sprite
                sprite.nextFrameLoop();
                sprite.setPosition(TileScene.cameraX + TileScene.viewWidth - 54, TileScene.cameraY + TileScene.viewHeight);
                if (player.type == 3 && player.animationId == 12) {
                    sprite.setAnimation(1, 0);
                }
                int bits;
                // bits is 1 << animationId, so the mask 2 matches selector animation 1. For
                // example, animationId 3 gives bits 8, which the later mask 28 (animations 2 to 4)
                // matches.
                if (((bits = 1 << sprite.animationId) & 2) != 0 && Game.state == 1
                        && player != null && player.extraBytes[1] <= 0) {
                    int mask;
                    // The mask 3 lets a swap start only while the player shows animation 0 or 1.
                    if (((mask = 1 << player.animationId) & 3) != 0) {
                        // Keys 2048, 1 and 1024 choose forms 2, 3 and 4, which become actor ids 4,
                        // 6 and 5 below. Checking for animation 13 stops a held key from
                        // restarting the swap.
                        if (Game.isHeld(2048) && player.animationId != 13) {
                            applyMovement(player, 13, 0, 0);
                            sprite.extraB = 2;
                            formFacing = player.flipState;
                        }
                        if (Game.isHeld(1) && player.animationId != 13) {
                            applyMovement(player, 13, 0, 0);
                            sprite.extraB = 3;
                            formFacing = player.flipState;
                        }
                        if (Game.isHeld(1024) && player.animationId != 13) {
                            applyMovement(player, 13, 0, 0);
                            sprite.extraB = 4;
                            formFacing = player.flipState;
                        }
                    }
                    // The swap fires on the second-to-last frame of animation 13. leaveForm
                    // must run first because it stores swapX/swapY, which spawnMount then uses as
                    // the new position.
                    if (player.type == 3 && player.animationId == 13 && player.frameIndex == player.frameSequence.length - 2) {
                        leaveForm(false);
                        if (sprite.extraB == 2) {
                            sprite.setAnimation(2, 0);
                            spawnMount(4, swapX, swapY, formFacing, (byte) 3);
                        }
                        if (sprite.extraB == 3) {
                            sprite.setAnimation(3, 0);
                            spawnMount(6, swapX, swapY, formFacing, (byte) 3);
                        }
                        if (sprite.extraB == 4) {
                            sprite.setAnimation(4, 0);
                            spawnMount(5, swapX, swapY, formFacing, (byte) 3);
                        }
                        applyMovement(player, 2, 0, -1);
                    }
                }
                if ((bits & 28) != 0 && (player.animationId == 0 || player.animationId == 1) && Game.state == 1 && player != null && player.extraBytes[1] <= 0) {
                    // Mask 640 returns to the base player. leaveForm(true) takes the
                    // current sprite off chain 8, where spawnMount put it.
                    if (Game.isHeld(640)) {
                        leaveForm(true);
                        formFacing = player.flipState;
                        sprite.setAnimation(1, 0);
                        spawnPlayer(3, swapX, swapY, formFacing, (byte) 3);
                        applyMovement(player, 20, 0, -1);
                    }
                    // The extraB check stops a held key from respawning the form already in use.
                    if (Game.isHeld(2048) && sprite.extraB != 2) {
                        formFacing = player.flipState;
                        leaveForm(true);
                        sprite.extraB = 2;
                        sprite.setAnimation(2, 0);
                        spawnMount(4, swapX, swapY, formFacing, (byte) 3);
                        applyMovement(player, 2, 0, -1);
                    }
                    if (Game.isHeld(1) && sprite.extraB != 3) {
                        formFacing = player.flipState;
                        leaveForm(true);
                        sprite.extraB = 3;
                        sprite.setAnimation(3, 0);
                        spawnMount(6, swapX, swapY, formFacing, (byte) 3);
                        applyMovement(player, 2, 0, -1);
                    }
                    if (Game.isHeld(1024) && sprite.extraB != 4) {
                        formFacing = player.flipState;
                        leaveForm(true);
                        sprite.extraB = 4;
                        sprite.setAnimation(4, 0);
                        spawnMount(5, swapX, swapY, formFacing, (byte) 3);
                        applyMovement(player, 2, 0, -1);
                    }
                }
                break;
            }
        }
    }

    /**
     * Mounted selects chain 8 (spawnMount sprites); otherwise chain 3 (spawnPlayer sprites). The
     * position is copied before the sprite is removed.
     */
    private final void leaveForm(boolean mounted) {

        spawnEffect(20, 0, player.posX, player.posY, player.flipState, (byte) 4, 0, 0);
        swapX = player.posX;
        swapY = player.posY;
        nodeChains.remove(mounted ? 8 : 3, player);
    }

    private final void spawnEnemy(int id, int x, int y, int flip, byte layer) {
        AnimatedSprite sprite = AnimatedSprite.create(id, x, y, layer);
        if (flip == 1) {
            sprite.toggleFlip(1);
        }
        sprite.extraBytes = new byte[5];
        // updateEnemy decrements extraBytes[1] before testing, so 10 delays the first decision
        // until the 11th call.
        sprite.extraBytes[1] = 10;
        sprite.extraBytes[2] = 0;
        sprite.extraBytes[3] = 0;
        sprite.extraShorts = new short[4];
        sprite.extraInts = new int[1];
        if (sprite.type == 38) {
            sprite.setAnimation(1, 0);
            sprite.extraShorts[0] = 4;
        }
        if (sprite.type == 37) {
            sprite.setAnimation(1, 0);
        }
        if (sprite.type == 39) {
            sprite.extraInts[0] = y;
            sprite.setAnimation(Engine.randomInt(0, 1) == 0 ? 1 : 0, 0);
        }
        if (sprite.type == 40) {
            sprite.extraBytes[3] = 0;
            sprite.extraBytes[2] = 1;
        }
        if (sprite.type == 41) {
            sprite.extraBytes[3] = 1;
            sprite.extraBytes[2] = 1;
            sprite.setAnimation(1, 0);
        }
        if (sprite.type == 42) {
            sprite.extraBytes[3] = 0;
            sprite.extraBytes[2] = 1;
            sprite.extraShorts[0] = 0;
            // Counts type 42 spawns; as a byte it wraps after 127.
            enemy16Count = (byte) (enemy16Count + 1);
        }
        if (sprite.type == 43) {
            sprite.extraShorts[0] = 7;
            // Both dialogs go through startDialog, which also switches Game to state 6.
            if (stageNumber == 0) {
                bossSprite = sprite;
                startDialog(10);
            }
            if (stageNumber == 4) {
                startDialog(14);
            }
            applyMovement(player, 0, 0, 0);
        }
        sprite.setSize(10, 40);
        NodeChains.append(5, sprite);
    }

    private final void spawnEnemy(int id, int x, int y, int flip) {
        spawnEnemy(id, x, y, flip, (byte) 2);
    }

    private final void updateEnemy(AnimatedSprite sprite, int animMask) {
        if (--sprite.extraBytes[1] >= 0) {
            collide(sprite, 1, 0, 1, true, (byte) 0, (short) 0);
        } else {
            sprite.extraBytes[1] = (byte) Engine.randomInt(10, 15);
            byte roll = (byte) Engine.randomInt(0, 1);
            switch (sprite.type) {
                case 35: {
                    if (player != null && Math.abs(player.posX - sprite.posX) <= 35 && Game.state == 1) {
                        applyMovement(sprite, Engine.randomInt(0, 2) <= 1 ? 8 : 0, 0, 0);
                    }
                    // 258 is bits 1 and 8 together. Both must be clear in animMask, so animMask 4 passes
                    // and animMask 2 or 256 does not.
                    if (roll == 0 && (animMask & 258) == 0) {
                        applyMovement(sprite, 1, 0, 0);
                    }
                    break;
                }
                case 38: {
                    if (roll == 0 && player != null && Math.abs(player.posY - sprite.posY) <= 50 && Game.state == 1) {
                        faceTowardPlayer(sprite);
                        applyMovement(sprite, 8, 0, 0);
                    }
                    break;
                }
                case 36: {
                    if (roll == 0 && player != null && Math.abs(player.posY - sprite.posY) <= 20) {
                        if (Game.state == 1) {
                            applyMovement(sprite, 8, 0, 0);
                        }
                    } else {
                        applyMovement(sprite, Engine.randomInt(0, 1), 0, 0);
                    }
                    break;
                }
            }
        }
        // This check runs on every call, not only when the decision timer runs out.
        if (sprite.type == 37 && player != null && Math.abs(player.posX - sprite.posX) <= 50 && Math.abs(sprite.posY - player.posY) < 20 && Game.state == 1 && sprite.animationId != 8) {
            applyMovement(sprite, 8, 0, 0);
        }
        if (sprite.type == 39) {
            hitPlayers(sprite, (byte) 1);
        }
    }

    /**
     * extraA is decremented only in the play branch, after the comparison. After a reset to 40 the
     * sprite next acts on the 42nd call (40 down to 0 all fail the check).
     */
    private final void updateBoss(AnimatedSprite sprite) {
        // Outside play mode, or on stage 0, the sprite drops back to animation 0 at its
        // second-to-last frame.
        if (stageNumber == 0 || Game.state != 1) {
            if (sprite.frameIndex == sprite.frameSequence.length - 2) {
                applyMovement(sprite, 0, 0, 0);
            }
        } else if (Game.state == 1 && sprite.extraA-- < 0) {
            faceTowardPlayer(sprite);
            if (Math.abs(sprite.posY - player.posY) <= 25) {
                if (Math.abs(sprite.posX - player.posX) <= 25) {
                    applyMovement(sprite, Engine.randomInt(0, 3) <= 2 ? 8 : 10, 0, 0);
                } else {
                    applyMovement(sprite, 9, 0, 0);
                }
            } else if (sprite.animationId != 8) {
                applyMovement(sprite, Engine.randomInt(0, 4) <= 3 ? 8 : 10, 0, 0);
            }
            sprite.extraA = 40;
        }
    }

    /**
     * With equal x, a sprite whose flipState is 0 turns toward -x.
     */
    private final void faceTowardPlayer(AnimatedSprite sprite) {
        if (player != null) {
            if (sprite.posX >= player.posX && sprite.flipState == 0 || sprite.posX < player.posX && sprite.flipState == 1) {
                sprite.toggleFlip(1);
            }
        }
    }

    private final void spawnShot(int id, int x, int y, int flip, int speed, int speedY, int frames) {
        AnimatedSprite sprite = AnimatedSprite.create(id, x, y, (byte) 4);
        if (flip == 1) {
            sprite.toggleFlip(1);
        }
        sprite.extraBytes = new byte[1];
        // The speed sign follows the facing after any flip, so callers pass a positive speed.
        sprite.speedX = sprite.flipState == 0 ? speed : -speed;
        sprite.speedY = speedY;
        if (sprite.type == 46) {
            sprite.setAnimation(0, Engine.randomInt(0, 2));
            sprite.extraA = 30;
            // The byte cast keeps only the low 8 bits of frames.
            sprite.extraBytes[0] = (byte) frames;
        }
        NodeChains.append(6, sprite);
    }

    private final void spawnShotSimple(int id, int x, int y, int flip, int speed, int speedY) {
        spawnShot(id, x, y, flip, speed, speedY, 0);
    }

    /**
     * Any exception is swallowed. Nothing is appended then, and portrait and gameUiSprite keep their
     * old values.
     */
    private final void spawnEffect(int id, int animation, int x, int y, int flip, byte layer, int speedX, int speedY, AnimatedSprite parent) {
        try {
            AnimatedSprite linked = AnimatedSprite.create(id, x, y, layer);
            if (flip == 1) {
                linked.toggleFlip(1);
            }
            linked.setAnimation(animation, 0);
            linked.setPosition(x, y);
            linked.speedX = speedX;
            linked.speedY = speedY;
            if (id == 21 || id == 22) {
                NodeChains.link(linked, parent);
            }
            if (id == 24) {
                portrait = linked;
            }
            if (id == 26) {
                gameUiSprite = linked;
            }
            NodeChains.append(9, linked);
        } catch (Exception _e) {
        }
    }

    /**
     * Only id, x, y, flip and layer are used. Ids 21 and 22 reach NodeChains.link with a null
     * parent.
     */
    private final void spawnEffect(int id, int unused, int x, int y, int flip, byte layer, int unusedA, int unusedB) {
        spawnEffect(id, 0, x, y, flip, layer, 0, 0, null);
    }

    private final void spawnPickup(int id, int x, int y, int flip, boolean falling) {
        try {
            AnimatedSprite sprite = AnimatedSprite.create(id, x, y, (byte) 2);
            if (flip == 1) {
                sprite.toggleFlip(1);
            }
            sprite.extraBytes = new byte[2];
            sprite.extraBytes[1] = (byte) (falling ? 1 : 0);

            NodeChains.append(2, sprite);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void spawnPickup(int id, int x, int y, int flip) {
        spawnPickup(id, x, y, flip, false);
    }

    private final void spawnHint(int x, int y, int animation, byte unused) {
        AnimatedSprite sprite = AnimatedSprite.create(33, x, y, (byte) 4);
        sprite.setAnimation(animation, 0);
        sprite.extraBytes = new byte[1];
        sprite.extraBytes[0] = 0;
        NodeChains.append(7, sprite);
    }

    private final void spawnTrap(int id, int x, int y, int unused, int flip, byte layer) {
        AnimatedSprite sprite = AnimatedSprite.create(id, x, y, layer);
        if (flip == 1) {
            sprite.toggleFlip(1);
        }
        sprite.speedX = 0;
        sprite.speedY = 0;
        sprite.setAnimation(0, 0);
        sprite.extraBytes = new byte[1];
        sprite.extraInts = new int[2];
        if (id == 49) {
            sprite.extraInts[0] = x;
            sprite.extraInts[1] = y;
        }
        if (id == 52) {
            applyMovement(sprite, 2, 0, 0);
        }
        NodeChains.append(10, sprite);
    }

    private final void spawnPlatform(int id, int x, int y, int unused, int variant, byte layer, int value) {
        AnimatedSprite sprite = AnimatedSprite.create(id, x, y, layer);
        sprite.extraBytes = new byte[1];
        sprite.extraShorts = new short[1];
        sprite.extraInts = new int[2];
        if (id == 54) {
            // Variant 10 maps to 2, 9 to 1 and anything else to 0. The value is cut to a short.
            if (variant == 10) {
                sprite.extraBytes[0] = 2;
            } else if (variant == 9) {
                sprite.extraBytes[0] = 1;
            } else {
                sprite.extraBytes[0] = 0;
            }
            sprite.extraShorts[0] = (short) value;
            setMoveParams(sprite, 0, 5);
        }
        if (id == 55) {
            sprite.extraInts[0] = x;
            sprite.extraInts[1] = y;
            sprite.setSize(70, 20);
        }
        if (id == 56) {
            sprite.extraA = value;
            sprite.extraB = 0;
        }
        if (id == 58) {
            sprite.extraInts[0] = x;
            sprite.extraInts[1] = y;
            sprite.setSize(60, 20);
        }
        sprite.setAnimation(0, 0);
        NodeChains.append(11, sprite);
    }

    /**
     * Note the argument order: extraB comes before extraA, so (sprite, 0, 5) sets extraA to 5.
     */
    private static void setMoveParams(AnimatedSprite sprite, int extraB, int extraA) {
        sprite.extraB = extraB;
        sprite.extraA = extraA;
        sprite.speedX = 0;
        sprite.speedY = 0;
    }

    // stores the sprite's position and returns 2 for flipState 0, 4 for flipState 1
    private final int startPan(AnimatedSprite sprite, boolean remove) {
        // Every call sets barsShown and stores the sprite's position in panX/panY.
        barsShown = true;
        panX = sprite.posX;
        panY = sprite.posY;
        // The reset makes the result depend on this call alone. A flipState other than 0 or 1
        // returns 0.
        panFlags = 0;
        if (sprite.flipState == 0) panFlags |= 2;
        if (sprite.flipState == 1) panFlags |= 4;
        if (remove) nodeChains.remove(7, sprite);
        return panFlags;
    }

    private final void updatePan() {
        if (!respawning) {
            // panX pans the camera 8 units per call. Game state 1 is entered once it reaches
            // or passes player.posX with the matching input bit set.
            if (Engine.hasFlag(panFlags, 2)) {
                scene.updateCamera((panX+=8), panY, 25, 25);
                if (panX >= player.posX && Engine.hasFlag(panSide, 4)) {
                    barsShown = false;
                    panFlags = 0;
                    Game.setState(1);
                }
            }
            if (Engine.hasFlag(panFlags, 4)) {
                scene.updateCamera((panX-=8), panY, 25, 25);
                if (panX <= player.posX && Engine.hasFlag(panSide, 2)) {
                    barsShown = false;
                    panFlags = 0;
                    Game.setState(1);
                }
            }
        }
        else {
            // With no pending point (both 0), the camera pans back at speed 10 and respawns at
            // startX, startY once cameraX is at or left of viewX.
            if(checkpointX == 0 && checkpointY == 0) {
                scene.updateCamera(viewX, startY, 10, 10);
                if (TileScene.cameraX <= viewX) this.respawnPlayer(startX, startY);
            } else {
                scene.updateCamera(checkpointX, checkpointY, 25, 25);
                // Respawns once the view centre (cameraX + viewWidth/2) reaches checkpointX from the
                // deathX side. Example: deathX 100 and checkpointX 300 respawn when the centre is at 300
                // or more.
                if (deathX >= checkpointX  && TileScene.cameraX + (TileScene.viewWidth>>1) <= checkpointX  ||
                    deathX <= checkpointX && TileScene.cameraX + (TileScene.viewWidth>>1) >= checkpointX) this.respawnPlayer(checkpointX, checkpointY);
            }
        }
        // Runs every call, whichever branch moved the camera.
        this.spawnNearObjects();
    }
    
    private final void updateBars() {
        // Grows by 4 per tick while barsShown and is clamped at 40. From 36: the inner += gives 38,
        // which is under 40, so 40 is stored. From 40: the inner += gives 42, so 40 is kept.
        if (barsShown) barHeight = (barHeight += 2) >= 40 ? 40 : barHeight + 2;
        // Shrinks by 4 per tick after barsShown clears and is clamped at 0. From 4: the inner -=
        // gives 2, and 2 - 2 stores 0.
        if (!barsShown && barHeight > 0) barHeight = (barHeight -= 2) <= 0 ? 0 : barHeight - 2;
    }

    //碰撞检测 - 主要用于检测精灵之间的碰撞，以及角色和子弹的碰撞
    private final boolean collide(AnimatedSprite sprite, int boxIndex, int listIndex, int otherBoxIndex,
            boolean firstOnly, byte linkValue, short damage) {
        byte[] hits = new byte[0];
        AnimatedSprite[] list = NodeChains.nodeLists[listIndex];
        // Scans the list from the end, and k is a byte, so lists must hold at most 128 sprites.
        // Each hit is inserted at the front, leaving hits in ascending index order. With
        // firstOnly, only the highest-index overlap is kept.
        for (byte k = (byte) (list.length - 1); k >= 0; k--) {
            AnimatedSprite candidate = list[k];
            int selfX = sprite.posX + sprite.getBoxX(boxIndex);
            int selfY = sprite.posY + sprite.getBoxY(boxIndex);
            int selfWidth = sprite.getBoxWidth(boxIndex);
            int selfHeight = sprite.getBoxHeight(boxIndex);
            int otherX = candidate.posX + candidate.getBoxX(otherBoxIndex);
            int otherY = candidate.posY + candidate.getBoxY(otherBoxIndex);
            int otherWidth = candidate.getBoxWidth(otherBoxIndex);
            int otherHeight = candidate.getBoxHeight(otherBoxIndex);
            // Boxes with zero width or height never collide. Strict comparisons mean boxes that
            // only touch edges do not count.
            if (selfWidth > 0 && selfHeight > 0 && otherWidth > 0 && otherHeight > 0 && selfX < otherX + otherWidth
                    && otherX < selfX + selfWidth && selfY < otherY + otherHeight && otherY < selfY + selfHeight) {
                (hits = Engine.insertBytes(hits, 0, 1))[0] = k;
                if (firstOnly)
                    break;
            }
        }
        boolean result = false;
        if (hits.length > 0)
            for (int m = hits.length - 1; m >= 0; m--) {              
                // result turns true on any overlap. The early return false branches below still
                // override it for the whole call.
                AnimatedSprite other = NodeChains.nodeLists[listIndex][hits[m]];  result = true;
                int selfMask = (1 << sprite.animationId), otherMask = 1 << other.animationId;
        
                switch (other.type) {
                    case 1:
                        if (Game.isHeld(4100) && sprite.type == 3 && sprite.animationId == 2)
                            this.applyMovement(player, 0, 0,0);
                        if (sprite.type == 35 || sprite.type == 36
                                || sprite.type == 37 || sprite.type == 38)
                            if (sprite.flipState != other.flipState) sprite.toggleFlip(1);
                        break;
                    case 3:
                    case 4: case 5: case 6:
                        // Outside game state 1, contact with these types is ignored and the call
                        // reports false, even though a box overlapped.
                        if (Game.state != 1) {
                            return false;
                        }
                        switch (sprite.type) {
                            case 7:
                            case 9: case 10: case 11:
                                restoreBlood(false);
                                break;
                            case 8:
                                restoreBlood(true);
                                break;
                            case 12:
                                if (player != null)
                                    if (++heatCount >= 4) {
                                        heatCount = 0;
                                        heatFlash = true;
                                        applyMovement(portrait, 3, 0,0);
                                    }
                                break;
                            case 13:
                                // Net effect is +1 per call, capped at 3. With 1 the test reads 1,
                                // the second increment yields 2 and 2 is stored. With 2 it stores
                                // 3. With 3 or more it stores 3.
                                bulletEnergy = bulletEnergy++ >= 3 ? 3 : bulletEnergy++;
                                this.applyMovement(portrait, 1, 0,0);
                                break;
                            case 14:
                                if (player != null)
                                    if (++crystalCount >= 4) {
                                        crystalCount = 0;
                                        crystalFlash = true;
                                        this.applyMovement(portrait, 3, 0,0);
                                    }
                                break;
                            case 16:
                                restoreExp(true);
                                break;
                            case 17:
                                restoreExp(false);
                                break;
                        }
                        // Damage applies only while other.extraBytes[1] is 0 or less. A non-lethal
                        // hit sets it to 33 below, which blocks further damage here until it drops
                        // back to 0 or below.
                        if (other.extraBytes[1] <= 0)
                            switch (sprite.type) {
                                case 35: case 37:
                                case 38: case 39: case 40:
                                case 41: case 42: case 44:
                                case 45: case 46: case 47: case 49:
                                case 50: case 51: case 52:case 53:
                                    if (sprite.type != 41 && other.type != 42)
                                        if (sprite.flipState == other.flipState) other.toggleFlip(1);
                                    this.applyMovement(this.portrait, 2, 0,0);
                                    // A type-3 player attached to something is set down at its own
                                    // position and unlinked before taking damage.
                                    if (player.attachedTo != null && player.type == 3) {
                                        player.attachedTo.setPosition(player.posX, player.posY);
                                        NodeChains.unlink(player);
                                    }
                                    
                                    // Only the subtraction lands in extraShorts[0], so it can fall
                                    // below zero. The following test therefore uses <= 0.
                                    Math.max(player.extraShorts[0] -= damage, 0);
                                    if (player.extraShorts[0] <= 0) {
                                            if (other.type == 3)
                                                if (other.animationId != 23)
                                                    this.applyMovement(other, 23, 0, 0);
                                                else;
                                            else if (other.type == 4 || other.type == 5
                                                    || other.type == 6)
                                                if (other.animationId != 8)
                                                    this.applyMovement(other, 8, 0,0);
                                    } else {
                                        if (other.type == 3) {
                                            if (other.animationId == 2 || other.animationId == 4)
                                                this.applyMovement(other, 8, 0,0);
                                            else
                                                this.applyMovement(other, 7, 0,0);
                                        } else if (other.type == 4
                                                || other.type == 5 || other.type == 6) {
                                            this.applyMovement(other, 4, 0,0);
                                        }
                                        // Blocks repeated damage from this path until the value
                                        // returns to 0 or below; see the check above.
                                        other.extraBytes[1] = 33;
                                    }
                                    if (other.attachedTo != null && other.attachedTo.type == 41)
                                        if(other.attachedTo.animationId != 6)
                                            this.applyMovement(other.attachedTo, 1, 0,0);
                                    if (other.extraBytes[2] <= 0)
                                        if (sprite.type == 44) {
                                            // Only a type-44 sprite does this, and only while
                                            // other.extraBytes[2] is 0 or less. It spawns effect
                                            // 21 40 units above the victim, blocks input, sets
                                            // player.extraBytes[2] to 30, and removes the sprite
                                            // from list 6.
                                            this.spawnEffect(21, 0, other.posX, other.posY - 40, other.flipState, (byte) 4, 0, 0, other);
                                            controlsReversed = true;  this.player.extraBytes[2] = 30;
                                            this.nodeChains.remove(6, sprite);
                                        }
                                    break;
                            }
                        break;
                    case 28:
                        this.spawnEnemy(40, sprite.posX, sprite.posY, 1);
                        break;
                    case 35: case 36: case 37:
                    case 38: case 39: case 40:
                    case 41: case 42: case 43:
                        // selfMask is 1 << animationId, so 0x400c00 admits animation ids 10, 11
                        // and 22 only. Java takes the shift count mod 32, so id 32 would test like
                        // id 0.
                        if (sprite.type == 3 && (selfMask & 0x400c00)!= 0) {
                            if (other.type == 43)  return false;
                            if (other.type == 39) {
                                if (other.attachedTo != null) NodeChains.unlink(other);
                                this.spawnAtOverlap(18, 0, sprite, other, (byte) 4, 0, 0);
                                // Knockback points away from the attacker: +15 when the attacker
                                // is left of or level with the victim, -15 otherwise.
                                other.extraBytes[3] = 1;  other.speedX = sprite.posX <= other.posX ? 15 : -15;
                                this.applyMovement(other, 7, 0,0);
                                this.markLinked(sprite, other, linkValue);
                            } else if (other.extraBytes[2] == 1 && sprite.animationId == 10 &&
                                                    Math.abs(sprite.posX - other.posX) <= 20) {
                                if (sprite.flipState != other.flipState) other.toggleFlip(1);
                                if (other.attachedTo != null) { NodeChains.unlink(other);NodeChains.link(sprite, other);
                                } else    NodeChains.link(sprite, other);
                                other.extraBytes[3] = 1;this.applyMovement(sprite, 14, 0,0);
                                // The carried sprite is placed 13 units above the carrier.
                                this.applyMovement(other, 4, 0,0);other.layer=4;other.setPosition(sprite.posX, sprite.posY - 13);
                            } else if (sprite.frameIndex == 2) {
                                if (sprite.flipState == other.flipState) other.toggleFlip(1);
                                // hitTarget returns false while the victim still has points left,
                                // so a non-lethal hit ends the whole collision pass with false.
                                if (!this.hitTarget(sprite, other, linkValue))    return false;
                                if (!((other.type == 40) || (other.type == 41) || (other.type == 42)))
                                { other.extraBytes[2] = 0;
                                    this.spawnAtOverlap(18, 0, sprite, other, (byte) 4, 0, 0);
                                    this.applyMovement(other, 2, 0,0);other.extraBytes[4] = 4;
                                    this.markLinked(sprite, other, linkValue);
                                } else {
                                    this.spawnAtOverlap(18, 0, sprite, other, (byte) 4, 0, 0);
                                    this.markLinked(sprite, other, linkValue);
                                    if (other.type == 42)
                                        if (other.animationId == 0)
                                            this.applyMovement(other, 1, 0,0);
                                }
                            }
                        }
                        if (sprite.type == 27) {
                            if (other.type == 43)  return false;
                            if (!(other.type == 40 || other.type == 41 || other.type == 42)) {
                                if (other.type == 39) {
                                    if (other.attachedTo != null) NodeChains.unlink(other);
                                    this.spawnAtOverlap(18, 0, sprite, other, (byte) 4, 0, 0);
                                    other.extraBytes[3] = 1;
                                    this.applyMovement(other, 7, 0,0);
                                } else {
                                    if (sprite.flipState == other.flipState) other.toggleFlip(1);
                                    if (!this.hitTarget(sprite, other, linkValue))    return false;
                                    if (other.type == 43) {
                                        this.spawnAtOverlap(18, 0, sprite, other, 
                                                (byte) 4, 0, 0);
                                        this.markLinked(sprite, other, linkValue);
                                    } else {
                                        other.extraBytes[2] = 0;
                                        // otherMask & 4 is nonzero only when the victim's
                                        // animationId is 2 (or 34 after the mod-32 shift). In that
                                        // case no spark is spawned.
                                        if ((otherMask & 4) == 0)
                                            this.spawnAtOverlap(18, 0, sprite, other, 
                                                    (byte) 4, 0, 0);
                                        this.applyMovement(other, 2, 0,0);other.extraBytes[4] = 4;
                                        this.markLinked(sprite, other, linkValue);
                                    }
                                }
                            }
                        }
                        if (sprite.type == 6 && other.animationId != 7) {
                            if (sprite.flipState == other.flipState) other.toggleFlip(1);
                            if (!this.hitTarget(sprite, other, linkValue)) {
                                this.applyMovement(sprite, 7, 0,0);
                                return false;
                            }
                            other.extraBytes[3] = 1;
                            this.spawnAtOverlap(18, 0, sprite, other, (byte) 4, 0, 0);
                            if (other.type == 41 || other.type == 43)
                                this.applyMovement(other, 6, 0,0);
                            else if (other.type == 42) {
                                // A type-42 victim is removed from list 5 and enemy16Count
                                // drops by one. A type 29 hit decrements it the same way.
                                this.nodeChains.remove(5, other);
                                this.applyMovement(sprite, 7, 0,0);
                                this.enemy16Count--;
                            } else
                                this.applyMovement(other, 7, 0,0);
                            other.speedX = sprite.posX <= other.posX ? 15 : -15;
                            this.markLinked(sprite, other, linkValue);
                        }

                        switch (sprite.type) {
                            case 35: case 36: case 37:
                            case 38: case 39: case 40:
                            case 41: case 42:
                                if (!this.hitTarget(sprite, other, linkValue))
                                   return false;
                                 // extraBytes[3] guards the knockback so it is applied only once.
                                 // It is set to 1 just below.
                                 if (other.extraBytes[3] == 0) {
                                     other.extraBytes[3] = 1;
                                     this.spawnAtOverlap(18, 0, sprite, other, (byte) 4, 0, 0);
                                     this.applyMovement(other, 7, 0,0);
                                     other.speedX = sprite.posX <= other.posX ? 15 : -15;
                                     other.speedY = -20;
                                     this.markLinked(sprite, other, linkValue);
                                     this.shake((byte) 4, (byte) 6);
                                 }
                                 if (sprite.type == 40)
                                    if (other.type == 43)
                                    this.nodeChains.remove(5, sprite);
                                 if (sprite.type == 41)
                                    if (other.type != sprite.type)
                                        this.applyMovement(sprite, 6, 0,0); 
                                 break;
                        }
                        
                        if (sprite.type == 28) {
                            if (other.type == 43) {
                                return false;
                            }
                            if (!((other.type == 41) || (other.type == 42)
                                    || (other.type == 43))) {
                                if (other.type == 39) {
                                    if (other.attachedTo != null)
                                        NodeChains.unlink(other);
                                    this.spawnAtOverlap(18, 0, sprite, other, 
                                            (byte) 4, 0, 0);
                                    other.extraBytes[3] = 1;
                                    other.speedX = sprite.posX <= other.posX ? 15 : -15;
                                    this.applyMovement(other, 7, 0,0);
                                    this.markLinked(sprite, other, linkValue);
                                } else if (!(other.type == 40)) {
                                    if (sprite.flipState == other.flipState)
                                        other.toggleFlip(1);
                                    if (!this.hitTarget(sprite, other, linkValue))
                                        return false;
                                    other.extraBytes[2] = 0;
                                    this.spawnAtOverlap(18, 0, sprite, other, 
                                            (byte) 4, 0, 0);
                                    this.applyMovement(other, 3, 0,0);
                                }
                            }
                        }

                        // otherMask & 0x40 selects victim animationId 6, so a victim already in
                        // animation 6 is skipped.
                        if (sprite.type == 29 && (otherMask & 0x40) == 0) {
                            if (other.type == 42)
                                enemy16Count--;
                            if (sprite.flipState == other.flipState)
                                other.toggleFlip(1);
                            if (!this.hitTarget(sprite, other, linkValue))
                                return false;
                            this.spawnAtOverlap(18, 0, sprite, other, 
                                    (byte) 4, 0, 0);
                            this.spawnAtOverlap(23, 0, sprite, other, 
                                    (byte) 4, 0, 0);
                            this.spawnEffect(23, 0, other.posX, 
                                    other.posY, other.flipState, (byte) 4, 0, 0);

                            this.applyMovement(other, 6, 0,0);
                            this.markLinked(sprite, other, linkValue);
                            this.shake((byte) 4, (byte) 6);
                        }

                        break;
                }
            }
        return result;
    }
    
    private final void hitPlayers(AnimatedSprite sprite, byte linkValue){
        // Tests this sprite's box 2 against box 1 of every sprite in lists 3 and 8, for all hits,
        // with 1 point of damage.
        this.collide(sprite, 2, 3, 1, false, linkValue, (short) 1);
        this.collide(sprite, 2, 8, 1, false, linkValue, (short) 1);
    }
    
    /**
     * Writes the same link value to both sprites, but only while the first has none (0 or less),
     * so an earlier link is not overwritten.
     */
    private static void markLinked(AnimatedSprite first, AnimatedSprite second, byte value) {
        if (first.extraBytes[0] <= 0 ) {
            first.extraBytes[0] = value;
            second.extraBytes[0] = value;
        }
    }
    
    // Spawns an effect at a random point inside the overlap of the attacker's box 2 and the victim's box 1
    private final void spawnAtOverlap(int spawnAnimID, int spawnType, 
                                            AnimatedSprite attacker, AnimatedSprite victim, byte layer, int dx, int dy) {
        // m1..m2 and m3..m4 are the horizontal and vertical overlap of the attacker's box 2 and
        // the victim's box 1. Example: attacker spans 100..140 and victim spans 120..160 on x,
        // giving m1 = 120 and m2 = 140, so x is picked from 120..139.
        int m1 = Math.max(attacker.posX + attacker.getBoxX(2), victim.posX + victim.getBoxX(1));
        int m2 = Math.min(attacker.posX + attacker.getBoxX(2) + attacker.getBoxWidth(2), victim.posX + victim.getBoxX(1)
                + victim.getBoxWidth(1));
        int m3 = Math.max(attacker.posY + attacker.getBoxY(2), victim.posY + victim.getBoxY(1));
        int m4 = Math.min(attacker.posY + attacker.getBoxY(2) + attacker.getBoxHeight(2), victim.posY + victim.getBoxY(1)
                + victim.getBoxHeight(1));
        // min/max keeps the bounds ordered even when the boxes do not overlap, that is, when m1 >
        // m2 - 1.
        this.spawnEffect(spawnAnimID, 0, Engine.randomInt(Math.min(m1, m2 - 1), Math.max(m1, m2 - 1)),
                Engine.randomInt(Math.min(m3, m4 - 1), Math.max(m3, m4 - 1)), 
                victim.flipState, (byte) 4, 0, 0, null);
    }

    
    private static int getLeftEdge(AnimatedSprite sprite, int boxIndex) {
        return sprite.posX + sprite.getBoxX(1);
    }
    
    private static int getRightEdge(AnimatedSprite sprite, int boxIndex) {
        return sprite.posX + sprite.getBoxX(1) + sprite.getBoxWidth(1);
    }

    
    /**
     * Starts a screen shake with the given strength and duration.
     */
    private final void shake(byte strength, byte duration) {
        scene.startShake(false, true, strength, duration);
    }
    
    /**
     * true refills extraShorts[0] to backBloodLevel. false adds 1 only on every 4th call, capped at
     * backBloodLevel. The portrait's animation 1 plays in both cases.
     */
    private final void restoreBlood(boolean full) {
        if (player != null) {
            if (full) {
                player.extraShorts[0] = backBloodLevel;
            } else if (++healCount >= 4) {
                healCount = 0;
                player.extraShorts[0]++;
                if (player.extraShorts[0] >= backBloodLevel)
                    player.extraShorts[0] = backBloodLevel;
            }
            this.applyMovement(portrait, 1, 0,0);
        }
    }
    
    /**
     * true adds backExpLevel / 2 (integer division, so 7 gives 3), capped at backExpLevel.
     * false refills to backExpLevel.
     */
    private final void restoreExp(boolean half) {
        if (player != null) {
            int n = backExpLevel / 2;
            if (half) {
                player.extraShorts[1] = player.extraShorts[1] + n >= backExpLevel ? (short) backExpLevel
                        : (short) (player.extraShorts[1] + n);
            } else {
                player.extraShorts[1] = backExpLevel;
            }
            this.applyMovement(portrait, 1, 0,0);
        }
    }
    
    /**
     * Removes one point from victim.extraShorts[0]. Returns true only when that empties it; a
     * type-43 victim then plays animation 6.
     */
    private final boolean hitTarget(AnimatedSprite attacker, AnimatedSprite victim, byte linkValue) {
        if (victim.attachedTo != null)
            NodeChains.unlink(victim);
        victim.extraShorts[0]--;
        // Survivors play a hurt animation chosen by type. A spark spawns 10 units ahead of the
        // victim's facing and 50 units above it.
        if (victim.extraShorts[0] > 0) {
            if (victim.type == 43)
                this.applyMovement(victim, 7, 0,0);
            else if (victim.type == 42)
                this.applyMovement(victim, 0, 0,0);
            else
                this.applyMovement(victim, 11, 0,0);
            this.spawnEffect(18, 0,
                    victim.posX + (victim.flipState == 0 ? 10 : -10), victim.posY - 50,
                    victim.flipState, (byte) 4, 0, 0);
            victim.extraBytes[4] = 4;
            this.markLinked(attacker, victim, linkValue);
            return false;
        }
        if (victim.type == 43) {
            this.applyMovement(victim, 6, 0,0);
        }
        return true;
    }
    private final void updateEffects() {
        int count = NodeChains.nodeLists[9].length;
        AnimatedSprite effect;
        // Walks from the highest index down. When an entry at count is truncated, indexes still to
        // be visited in this pass stay put, as long as removal only moves entries above it.
        while (--count >= 0) {
            effect = NodeChains.nodeLists[9][count];
            switch (effect.type) {
                case 18:
                case 19:
                case 23:
                    // These play to the end and are removed when nextFrame reports it. Until then
                    // they keep moving by their speed. Case 20 plays in place without moving.
                    if (effect.nextFrame())
                        NodeChains.truncate(9, count);
                    else effect.applySpeed();
                    break;
                case 20:
                    if (effect.nextFrame())
                        NodeChains.truncate(9, count);
                    break;
                case 21:
                    if (effect.attachedTo == null) NodeChains.truncate(9, count);
                    else {
                        // Hosts of types 3 to 6 carry the effect 40 px above their origin. Any
                        // other host carries it at its box 2 offset.
                        if (effect.attachedTo.type == 3
                                || effect.attachedTo.type == 4
                                || effect.attachedTo.type == 5
                                || effect.attachedTo.type == 6) {
                            effect.setPosition(effect.attachedTo.posX, effect.attachedTo.posY - 40);
                            // Once the host's extraBytes[2] is 0 or less, the host gets movement 0
                            // and this effect leaves its chain.
                            if (effect.attachedTo.extraBytes[2] <= 0) {
                                if (effect.attachedTo != null)
                                    applyMovement(effect.attachedTo, 0, 0, 0);
                                NodeChains.unlink(effect);
                            }
                        } else {
                            effect.setPosition(effect.attachedTo.posX + effect.attachedTo.getBoxX(2), effect.attachedTo.posY + effect.attachedTo.getBoxY(2));
                        }
                        effect.nextFrameLoop();
                    }
                    break;
                case 22:
                    if (effect.attachedTo == null) NodeChains.truncate(9, count);
                    else {
                        effect.nextFrameLoop();
                        // The reverse of case 21: here the host is moved to follow the effect.
                        effect.attachedTo.setPosition(effect.posX, effect.posY);
                    }
                    break;
                case 24:
                    applyAnimation(effect, 0, 0);
                    // Re-pinned every frame to a fixed camera offset, so it keeps the same screen
                    // spot while the view scrolls.
                    effect.setPosition(TileScene.cameraX + 7, TileScene.cameraY + 25);
                    break;
                case 25:
                    effect.nextFrameLoop();
                    // Kept only while charging is true, and removed on the first frame it is
                    // false.
                    if (!charging) {
                        NodeChains.truncate(9, count);
                    }
                    break;
                case 26:
                    effect.nextFrameLoop();
                    break;
            }
        }
    }


    private final void updateTraps() {
        updateBars();
        int count = NodeChains.nodeLists[10].length;
        AnimatedSprite enemy;
        while (--count >= 0) {
            enemy = NodeChains.nodeLists[10][count];
            updateOnScreen(enemy, 30);
            if (enemy.posX > TileScene.cameraX - 30 && enemy.posX < TileScene.cameraX + TileScene.viewWidth + 30) {
                // extraBytes[0] is a per-enemy wait. It only counts down while the enemy is within
                // 30 px of the view horizontally. Setting it back to 0 keeps the byte from
                // wrapping past -128 to 127 on enemies that stay ready for a long time.
                if (--enemy.extraBytes[0] <= 0) {
                    enemy.extraBytes[0] = 0;
                    applyAnimation(enemy, 0, 0);
                    // One bit per animation id: id 0 gives 1, id 2 gives 4 and id 3 gives 8. Each
                    // mask test below therefore selects a single animation.
                    int anim = 1 << enemy.animationId;
                    switch (enemy.type) {
                        case 49:
                            hitPlayers(enemy, (byte) 1);
                            if (Engine.hasFlag(anim, 4)) {
                                enemy.speedY = 8;
                                // Pushes the enemy down 8 px through collision resolution. A
                                // speedY of 0 afterwards is taken as having landed.
                                scene.resolveCollisions(enemy);
                                if (enemy.speedY == 0) applyMovement(enemy, 3, 0, 0);
                            }
                            if (Engine.hasFlag(anim, 8)) {
                                // Removed once it is 30 px below the view or on its last frame. It
                                // leaves a type 49 drop at its home point in extraInts.
                                if (enemy.posY >= TileScene.cameraY + TileScene.viewHeight + 30
                                        || enemy.frameIndex == enemy.frameSequence.length - 1) {
                                    spawnTrap(49, enemy.extraInts[0], enemy.extraInts[1], 0, (byte) 0, (byte) 4);
                                    NodeChains.truncate(10, count);
                                }
                            }
                            break;
                        case 50:
                            hitPlayers(enemy, (byte) 1);
                            break;
                        case 51:
                            if (Engine.hasFlag(anim, 1)) {
                                // Reacts only when the player is within 50 px across and 20 px
                                // vertically.
                                if (Math.abs(enemy.posX - player.posX) <= 50
                                        && Math.abs(enemy.posY - player.posY) <= 20)
                                    applyMovement(enemy, 1, 0, 0);
                            }
                            if (Engine.hasFlag(anim, 2)) hitPlayers(enemy, (byte) 1);
                            break;
                        case 52:
                            if (Engine.hasFlag(anim, 2)) hitPlayers(enemy, (byte) 1);
                            if (Engine.hasFlag(anim, 4)) {
                                // Hidden for the whole of animation 2 (mask 4) and shown in every
                                // other animation.
                                enemy.visible = false;
                                if (Math.abs(enemy.posX - player.posX) <= 50
                                        && Math.abs(enemy.posY - player.posY) <= 20)
                                    applyMovement(enemy, 0, 0, 0);
                            } else enemy.visible = true;
                            break;
                        case 53:
                            hitPlayers(enemy, (byte) 1);
                            break;
                    }
                }
            }
        }
    }


    private final void updatePlatforms() {
        int count = NodeChains.nodeLists[11].length;
        AnimatedSprite platform;
        AnimatedSprite sprite;
        while (--count >= 0) {
            platform = NodeChains.nodeLists[11][count];
            // Without a player the pass does nothing.
            if (player == null) continue;
            // While the player is type 3 in animation 23, every platform is skipped, so they all
            // freeze.
            if (player.type != 3 || player.animationId != 23) {
                updateOnScreen(platform, 30);
                // Riding is resolved against the player and against every sprite in chain 5.
                scene.updateRiding(player, platform);
                int riderIndex = NodeChains.nodeLists[5].length;
                while (--riderIndex >= 0) {
                    sprite = NodeChains.nodeLists[5][riderIndex];
                    scene.updateRiding(sprite, platform);
                }
                switch (platform.type) {
                    case 54:
                        // A zero extraShorts[0] leaves the platform fixed, and no phase runs.
                        if (platform.extraShorts[0] != 0) {
                            int phaseMask = 1 << platform.extraB;
                            platform.applySpeed();
                            // This uses the same one-bit-per-phase mask as the enemies. extraA is
                            // tested before its decrement, so a phase ends after extraA + 1 more
                            // frames. The phases pass 1, 2, 3 and 0 in turn to setMoveParams, with
                            // extraShorts[0] as the wait for still phases and 5 for moving ones.
                            if (Engine.hasFlag(phaseMask, 1) && platform.extraA-- < 0)
                                setMoveParams(platform, 1, platform.extraShorts[0]);
                            if (Engine.hasFlag(phaseMask, 2)) {
                                // extraBytes[0] picks the axis: 0 and 1 move along x in opposite
                                // senses, and 2 moves along y. The phase at mask 8 reverses the
                                // one at mask 2.
                                if (platform.extraBytes[0] == 0) platform.speedX = 3;
                                if (platform.extraBytes[0] == 1) platform.speedX = -3;
                                if (platform.extraBytes[0] == 2) platform.speedY = -3;
                                if (platform.extraA-- < 0) setMoveParams(platform, 2, 5);
                            }
                            if (Engine.hasFlag(phaseMask, 4) && platform.extraA-- < 0)
                                setMoveParams(platform, 3, platform.extraShorts[0]);
                            if (Engine.hasFlag(phaseMask, 8)) {
                                if (platform.extraBytes[0] == 0) platform.speedX = -3;
                                if (platform.extraBytes[0] == 1) platform.speedX = 3;
                                if (platform.extraBytes[0] == 2) platform.speedY = 3;
                                if (platform.extraA-- < 0) setMoveParams(platform, 0, 5);
                            }
                        }
                        break;
                    case 55:
                        platform.nextFrameLoop();
                        // States in extraB: 0 waits until the player is within 15 px vertically,
                        // and 1 runs right at 5 px per frame. State 2 snaps back to the home point
                        // in extraInts and starts waiting again.
                        if (platform.extraB == 0 && Math.abs(player.posY - platform.posY) <= 15) {
                            platform.extraB = 1;
                            platform.setAnimation(1, 0);
                        }
                        if (platform.extraB == 1) {
                            platform.speedX = 5;
                            scene.resolveCollisions(platform);
                            if (platform.posX >= TileScene.cameraX + TileScene.viewWidth + 150)
                                platform.extraB = 2;
                            // A speedX of 0 after collision means the run was stopped. A type 3
                            // player is then turned to flip state 0 and given movement 5.
                            if (platform.animationId != 0 && platform.speedX == 0) {
                                platform.setAnimation(0, 0);
                                shake((byte) 8, (byte) 8);
                                if (player.type == 3) {
                                    if (player.flipState != 0) player.toggleFlip(1);
                                    applyMovement(player, 5, 0, -1);
                                }
                            }
                        }
                        if (platform.extraB == 2) {
                            platform.speedX = 0;
                            platform.setAnimation(0, 0);
                            platform.setPosition(platform.extraInts[0], platform.extraInts[1]);
                            platform.extraB = 0;
                        }
                        break;
                    case 56:
                        if (platform.extraB == 0 && Math.abs(player.posY - platform.posY) < 20 && Math.abs(player.posX - platform.posX) < 50)
                            platform.extraB = 1;
                        // States: 0 waits for the player within 50 px across and 20 px vertically,
                        // and 1 shakes while counting extraA below 0. State 2 falls with speed
                        // growing 2 px per frame and is removed 100 px below the view. The shake
                        // alternates +4 and -4 on even and odd frames, so it leaves no net drift.
                        if (platform.extraB == 1) {
                            // shake before falling
                            if (platform.extraA < 5)
                                platform.setPosition(platform.posX + (frameCount % 2 == 0 ? 4 : -4), platform.posY);
                            if (platform.extraA-- < 0)
                                platform.extraB = 2;
                        }
                        if (platform.extraB == 2) {
                            platform.speedY += 2;
                            platform.applySpeed();
                            if (platform.posY >= TileScene.cameraY + TileScene.viewHeight + 100) {
                                NodeChains.truncate(11, count);
                            }
                        }
                        break;
                    case 57:
                        // Triggers only for a falling player (speedY > 0) within 15 px across and
                        // 40 px vertically. The player is snapped 20 px above the platform.
                        if (platform.animationId == 0 && player.speedY > 0
                                && Math.abs(player.posY - platform.posY) <= 40
                                && Math.abs(player.posX - platform.posX) <= 15) {
                            player.setPosition(platform.posX, platform.posY - 20);
                            platform.setAnimation(1, 0);
                        }
                        // Animation 1 lasts a single update and turns into 2 in the same pass.
                        if (platform.animationId == 1) platform.setAnimation(2, 0);
                        if (platform.animationId == 2) {
                            // heroInputX and heroInputY are cleared on every frame of animation
                            // 2.
                            heroInputX = 0;
                            heroInputY = 0;
                            // Only frame 1 sets springSpeed to -10 and applies the launch. Every
                            // other frame sets springSpeed to 0.
                            if (platform.frameIndex == 1) {
                                springSpeed = -10;
                                if (player.type == 3) {
                                    if (player.attachedTo != null)
                                        applyMovement(player, 17, 0, -1);
                                    else applyMovement(player, 20, 0, -1);
                                } else if (player.type == 4
                                        || player.type == 5
                                        || player.type == 6)
                                    applyMovement(player, 2, 0, -1);
                            } else springSpeed = 0;
                            if (platform.nextFrame()) platform.setAnimation(0, 0);
                        }
                        break;
                    case 58:
                        if (platform.animationId == 0) {
                            platform.speedX = 0;
                            if (player != null) {
                                // Starts the slide only for a type 5 player in animation 5 within
                                // 20 px vertically. The platform ends up with the opposite flip state
                                // to the player.
                                if (player.type == 5
                                        && Math.abs(player.posY - platform.posY) <= 20
                                        && player.animationId == 5) {
                                    countdown = 10;
                                    platform.setAnimation(1, 0);
                                    if (player.flipState == platform.flipState)
                                        platform.toggleFlip(1);
                                }
                                // Going 50 px past either side of the view selects animation 2,
                                // which returns it to its home point.
                                if (platform.posX <= TileScene.cameraX - 50
                                        || platform.posX >= TileScene.cameraX + TileScene.viewWidth + 50) {
                                    platform.setAnimation(2, 0);
                                }
                            }
                        }
                        if (platform.animationId == 1) {
                            platform.nextFrameLoop();
                            scene.resolveCollisions(platform);
                            // countdown is read before it drops, so the slide runs at 10, 9, ... 0
                            // px per frame. That is 55 px over 11 frames, and it stops once
                            // countdown reaches -1. The direction follows the player's facing, not
                            // the platform's.
                            platform.speedX = player.flipState == 0 ? -countdown-- : countdown--;
                            if (countdown < 0) platform.setAnimation(0, 0);
                        }
                        if (platform.animationId == 2) {
                            platform.setPosition(platform.extraInts[0], platform.extraInts[1]);
                            platform.setAnimation(0, 0);
                        }
                        break;
                }
            }
        }
    }


    private static void updateOnScreen(AnimatedSprite sprite, int margin) {
        // Only x is tested, with strict bounds, so y never hides a sprite.
        sprite.visible = sprite.posX < TileScene.cameraX + TileScene.viewWidth + margin
                && sprite.posX > TileScene.cameraX - margin;
    }


    public final void render(Graphics g) {
        // -16777216 is 0xFF000000, opaque black.
        Game.fillScreen(g, -16777216);
        switch (Game.state) {
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                scene.applyShake(g);
                scene.paint(g);
                // lines from each hanging sprite's anchor down to the sprite
                AnimatedSprite rope;
                for (int i = NodeChains.nodeLists[5].length - 1; i >= 0; i--) {
                    rope = NodeChains.nodeLists[5][i];
                    // Draws from the anchor y kept in extraInts[0] down to 10 px below the sprite
                    // origin. Animations 6 and 7 draw no line.
                    if (rope.type == 39 && rope.animationId != 6 && rope.animationId != 7) {
                        Engine.drawLine(g, rope.posX - TileScene.cameraX, rope.extraInts[0] - TileScene.cameraY,
                                rope.posX - TileScene.cameraX, rope.posY - TileScene.cameraY + 10, -1);
                    }
                }
                for (int i = 0; i < backBloodLevel; i++) {
                    // Icons sit in a row, each stepped by its image width plus a 2 px gap. With a
                    // width of 8 they land at 40, 50 and 60 past viewX.
                    gameImages.drawImageClipped(g, 0, viewX + 40 + i * gameImages.getImageWidth(0) + (i << 1), viewY + 6, screenWidth, screenHeight, 0, 20);
                }
                for (int i = 0; i < bloodLevel; i++) {
                    gameImages.drawImageClipped(g, 2, viewX + 40 + i * gameImages.getImageWidth(2) + (i << 1), viewY + 6, screenWidth, screenHeight, 0, 20);
                }
                for (int i = 0; i < backExpLevel; i++) {
                    gameImages.drawImageClipped(g, 0, viewX + 40 + i * gameImages.getImageWidth(0) + (i << 1), viewY + 10 + gameImages.getImageHeight(0), screenWidth, screenHeight, 0, 20);
                }
                for (int i = 0; i < expLevel; i++) {
                    gameImages.drawImageClipped(g, 1, viewX + 40 + i * gameImages.getImageWidth(1) + (i << 1), viewY + 10 + gameImages.getImageHeight(1), screenWidth, screenHeight, 0, 20);
                }
                gameImages.drawImage(g, 3 + heatCount, viewX + screenWidth - gameImages.getImageWidth(3) - gameImages.getImageWidth(8) - 4, viewY + 6);
                gameImages.drawImage(g, 8 + crystalCount, viewX + screenWidth - gameImages.getImageWidth(8) - 2, viewY + 6 - 2);
                if (player != null) {
                    // Drawn on even frames only, so the icon blinks at half the frame rate.
                    if (heatFlash && frameCount % 2 == 0) {
                        gameImages.drawImage(g, 7, viewX + screenWidth - gameImages.getImageWidth(3) - gameImages.getImageWidth(8) - 4, viewY + 6);
                    }
                    if (player != null && crystalFlash && frameCount % 2 == 0) {
                        gameImages.drawImage(g, 12, viewX + screenWidth - gameImages.getImageWidth(8) - 2, viewY + 6 - 2);
                    }
                }
                // black bars at the top and bottom of the screen
                Engine.fillRect(g, viewX, viewY, viewX + barWidth, viewY + barHeight, -16777216);
                Engine.fillRect(g, viewX, viewY + screenHeight - barHeight, viewX + barWidth, viewY + screenHeight, -16777216);
                if (Game.state == 6) {
                    if (talkText != null && dialogImages != null) {
                        int cornerWidth = dialogImages.getImageWidth(0);
                        int cornerHeight = dialogImages.getImageHeight(0);
                        dialogImages.getImageWidth(1);
                        int border = dialogImages.getImageHeight(1);
                        // The panel is three corner heights tall. Corners are drawn at its top and
                        // at twice the corner height, and edges are tiled between them.
                        Engine.fillRect(g, viewX + border, viewY + border, screenWidth - (border << 1), cornerHeight * 3 - (border << 1), -10007528);
                        dialogImages.drawImageClipped(g, 0, viewX, viewY, screenWidth, screenHeight, 0, 20);
                        dialogImages.drawImageClipped(g, 0, viewX, viewY + (cornerHeight << 1), screenWidth, screenHeight, 1, 20);
                        dialogImages.drawImageClipped(g, 0, viewX + screenWidth - cornerWidth, viewY, screenWidth, screenHeight, 2, 20);
                        dialogImages.drawImageClipped(g, 0, viewX + screenWidth - cornerWidth, viewY + (cornerHeight << 1), screenWidth, screenHeight, 3, 20);
                        Engine.drawImageArea(g, dialogImages.images[1], viewX + cornerWidth, viewY + border, screenWidth - (cornerWidth << 1), border, 0);
                        Engine.drawImageArea(g, dialogImages.images[1], viewX + cornerWidth, viewY + cornerHeight * 3 - (border << 1) + 1, screenWidth - (cornerWidth << 1), border, 0);
                        Engine.drawImageArea(g, dialogImages.images[1], viewX + border, viewY + cornerHeight, border, cornerHeight, 6);
                        Engine.drawImageArea(g, dialogImages.images[1], viewX + screenWidth - (border << 1), viewY + cornerHeight, border, cornerHeight, 6);
                        talkText.paintAt(g, viewX + border + 4, viewY + border + 4, screenWidth - (border << 1), cornerHeight * 3 - (border << 1), 3);
                    }
                }
                if (Game.state == 7) {
                    // grow the panel until it reaches the image size
                    if ((revealWidth += 12) >= defianceImages.getImageWidth(0)) {
                        revealWidth = defianceImages.getImageWidth(0);
                        revealFlags |= 2;
                    }
                    if ((revealHeight += 8) >= defianceImages.getImageHeight(0)) {
                        revealHeight = defianceImages.getImageHeight(0);
                        revealFlags |= 4;
                    }
                    Engine.drawImageArea(g, defianceImages.images[0], player.posX - TileScene.cameraX, player.posY - TileScene.cameraY - 100, revealWidth, revealHeight, 0);
                    // The text appears only once both sides are fully revealed.
                    if ((revealFlags & 2) != 0 && (revealFlags & 4) != 0) {
                        defianceText.paint(g, player.posX - TileScene.cameraX + 8, player.posY - TileScene.cameraY - 100 + 9);
                    }
                }
            }
            break;
            case 2: {
                if (starImages != null) {
                    Engine.drawImageArea(g, starImages.images[0 + blinkFrame], viewX, viewY, screenWidth, screenHeight, 0);
                    Engine.drawImage(g, deadNumImages.images[10], viewX, viewY + 50, screenWidth, screenHeight, 0, 17);
                    // A negative continueCount shows as 0.
                    Engine.drawDigits(g, deadNumImages, '0', 2, continueCount >= 0 ? Integer.toString(continueCount) : "0", viewX, viewY + 50 + deadNumImages.getImageHeight(10) + 4, screenWidth, screenHeight, 17);
                }
                if (gameUiSprite != null) gameUiSprite.draw(g);
            }
            break;
            case 5:
                talkText.paintAt(g, viewX, viewY, screenWidth, screenHeight, 3);
                break;
            default:
                break;
        }
        if (Game.activeDialog != null) Game.paintDialog(g);
        if (paused) {
            // A 20 px strip centred vertically behind the pause text.
            Engine.fillRect(g, viewX, viewY + (screenHeight >> 1) - 10, screenWidth, 20, -16777216);
            Engine.drawString(g, "wap.portal.example", -1, -16777216, viewX, viewY, screenWidth, screenHeight, 0, 3);
        }
    }


    private final void addMenuFrame() {
        int decrease = gameImages.getImageWidth(13);
        int posY = gameImages.getImageHeight(13);
        ImageFrame iconFrame = new ImageFrame(ImageFrame.defaultStyle, gameImages.images[13]);
        // Placed 2 px in from the game's far width and height.
        Game.addFrame(iconFrame, decrease, posY, 1, 1,
                Game.gameWidth - 2, Game.gameHeight - 2, 36);
    }
    // RC4 key schedule
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; ++i) {
            this.rc4State[i] = (byte) i;
        }
        int n = 0;
        for (int i = 0; i < 256; ++i) {
            n = (n + this.rc4State[i] + key[i % key.length] & 0xFF);
            byte tmp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[n];
            this.rc4State[n] = tmp;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    private static final int hashString(final String text) {
        final byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            for (int i = bytes.length; i > 0; i--) {
                hash = (hash * 147 ^ bytes[i - 1]);
            }
            return hash;
        }
        catch (Exception ex) {
            return hash;
        }
    }

    public static long currentTime() {
        return (checkCount >= 1) ? System.currentTimeMillis() : 0L;
    }

    public static InputStream openResource(final Class clazz, String s) {
        if (checkCount < 1) {
            return null;
        }
        if (clazz != null) {
            return clazz.getResourceAsStream(s);
        }
        if (!s.startsWith("/")) {
            s = "/" + s;
        }
        return "".getClass().getResourceAsStream(s);
    }

    private String decodeString(final String s) {
        final char[] value = new char[s.length()];
        s.getChars(0, s.length(), value, 0);
        char c = '\0';
        for (int i = 0; i < value.length; ++i) {
            value[i] = (char)(value[i] - '\u0001' ^ c++);
        }
        return new String(value);
    }

    // RC4 keystream XOR from input into output
    private void rc4Crypt(final byte[] input, final int inOffset, final byte[] output, final int outOffset, final int length) {
        int i1 = this.rc4I;
        int j1 = this.rc4J;
        for (int i = 0; i < length; ++i) {
            i1 = (i1 + 1 & 0xFF);
            j1 = (j1 + this.rc4State[i1] & 0xFF);
            final byte tmp = this.rc4State[i1];
            this.rc4State[i1] = this.rc4State[j1];
            this.rc4State[j1] = tmp;
            output[outOffset + i] = (byte)(input[inOffset + i] ^ this.rc4State[this.rc4State[i1] + this.rc4State[j1] & 0xFF]);
        }
        this.rc4I = i1;
        this.rc4J = j1;
    }

    // SHA-1 state reset
    private final void sha1Reset() {
        this.hash0 = 1732584193;
        this.hash1 = -271733879;
        this.hash2 = -1732584194;
        this.hash3 = 271733878;
        this.hash4 = 0;
        this.bitCount = 0L;
        this.bufferLength = 0;
        this.hash4 = -1009589776;
        this.buffer = new byte[64];
        this.words = new int[80];
    }

    private static void writeInt(final byte[] target, final int offset, final int n) {
        target[offset] = (byte)(n >>> 24);
        target[offset + 1] = (byte)(n >>> 16);
        target[offset + 2] = (byte)(n >>> 8);
        target[offset + 3] = (byte)n;
    }

    // Processes one 64-byte SHA-1 block
    private void sha1Block(final byte[] array, final int n) {
        final int[] w = this.words;
        for (int i = 0; i < 16; ++i) {
            w[i] = (array[n + i * 4] << 24 | (array[n + i * 4 + 1] & 0xFF) << 16 | (array[n + i * 4 + 2] & 0xFF) << 8 | (array[n + i * 4 + 3] & 0xFF));
        }
        for (int i = 16; i < 80; ++i) {
            final int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (t << 1 | t >>> 31);
        }
        int a = this.hash0;
        int b = this.hash1;
        int c = this.hash2;
        int d = this.hash3;
        int e = this.hash4;
        int round;
        for (round = 0; round < 20; ++round) {
            final int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[round] + 1518500249;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }
        while (round < 40) {
            final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] + 1859775393;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++round;
        }
        while (round < 60) {
            final int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[round] - 1894007588;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++round;
        }
        while (round < 80) {
            final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] - 899497514;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++round;
        }
        this.hash0 += a;
        this.hash1 += b;
        this.hash2 += c;
        this.hash3 += d;
        this.hash4 += e;
        this.bitCount += 512L;
    }

    // Pads the last block and writes the 20-byte digest
    private final void sha1Finish(final byte[] out, final int offset) {
        final byte[] block = this.buffer;
        if (block != null) {
            int pos = this.bufferLength;
            long totalBits = this.bitCount + (pos << 3);
            block[pos++] = (byte) -128;
            if (pos > 56) {
                while (pos < 64) {
                    block[pos++] = 0;
                }
                this.sha1Block(block, 0);
                pos = 0;
            }
            while (pos < 56) {
                block[pos++] = 0;
            }
            writeInt(block, 56, (int)(totalBits >> 32));
            writeInt(block, 60, (int)totalBits);
            this.sha1Block(block, 0);
            this.buffer = null;
            this.words = null;
        }
        writeInt(out, offset, this.hash0);
        writeInt(out, offset + 4, this.hash1);
        writeInt(out, offset + 8, this.hash2);
        writeInt(out, offset + 12, this.hash3);
        writeInt(out, offset + 16, this.hash4);
    }

    private final byte[] sha1Digest() {
        final byte[] array = new byte[20];
        this.sha1Finish(array, 0);
        return array;
    }

    private final void sha1Update(byte[] input, int offset, int length) {
        if (this.bufferLength > 0) {
            final int free = 64 - this.bufferLength;
            if (length >= free) {
                System.arraycopy(input, offset, this.buffer, this.bufferLength, free);
                this.sha1Block(this.buffer, 0);
                this.bufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        while (length >= 64) {
            this.sha1Block(input, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(input, offset, this.buffer, this.bufferLength, length);
        this.bufferLength += length;
    }

    public static Displayable getCurrentDisplayable() {
        return (Display.getDisplay(midlet).getCurrent() == null) ? null : ((checkCount < 1) ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void incrementCheckCount() {
        ++checkCount;
    }

    private static int readInt(final byte[] array, final int n) {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }

    private byte[] decrypt(final byte[] key, final byte[] input) {
        final int length = input.length;
        if (length >= 36 && input[0] == this.formatVersion) {
            this.sha1Reset();
            this.sha1Update(input, 1, 7);
            this.sha1Update(key, 0, key.length);
            this.rc4Init(this.sha1Digest());
            final byte[] array = new byte[length - 8];
            this.rc4Crypt(input, 8, array, 0, length - 8);
            this.sha1Reset();
            this.sha1Update(input, 0, 8);
            this.sha1Update(array, 0, length - 8 - 20);
            final byte[] digest = this.sha1Digest();
            for (int i = 0; i < 20; ++i) {
                if (digest[i] != array[length - 8 - 20 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            final int size = readInt(array, 0);
            final int marker = readInt(array, 4);
            final byte[] array2 = new byte[size];
            if (marker == -1) {
                System.arraycopy(array, 8, array2, 0, length - 8 - 20 - 8);
                return array2;
            }
            throw new IllegalArgumentException();
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    private byte[] decryptData() {
        try {
            final byte[] key = new byte[16];
            System.arraycopy(this.decodeString("21a8446b").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeString("2ah3=>1e").getBytes(), 0, key, 8, 8);
            return this.decrypt(key, data);
        }
        catch (Exception ex) {
            return null;
        }
    }

    private void loadSplash() {
        try {
            data = this.decryptData();
            int offset = 0;
            for (int i = 0; i < keyStrings.length; ++i) {
                keyStrings[i] = new StringBuffer().append("").append((data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF)).toString();
                offset += 4;
            }
            this.splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (this.splashImage == null) {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception ex) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(final Graphics graphics, final String s, final int x, final int y) {
        graphics.setColor(0);
        graphics.drawString(s, x, y - 1, 20);
        graphics.drawString(s, x - 1, y, 20);
        graphics.drawString(s, x + 1, y, 20);
        graphics.drawString(s, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, x, y, 20);
    }

    public void launchGame() throws Exception {
        ((GameMIDlet) midlet).initGame();
        ((GameMIDlet) midlet).startGame();
    }

    private void updateSplash() {
    }

    public GameCanvas(final MIDlet dlet) {
        this.frameDelay = 64;
        this.splashDuration = 2048L;
        GameCanvas.erroCount = 0L;
        midlet = dlet;
        this.loadSplash();
        Display.getDisplay(midlet).setCurrent(this);
    }

    @Override
    public void run() {
        while (GameCanvas.erroCount < this.splashDuration) {
            if (this.isShown()) {
                final long startTime = System.currentTimeMillis();
                this.updateSplash();
                this.repaint();
                this.serviceRepaints();
                final int elapsed = (int)(System.currentTimeMillis() - startTime);
                if (elapsed < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - elapsed);
                    }
                    catch (Exception ex) {}
                    GameCanvas.erroCount += this.frameDelay;
                }
                else {
                    GameCanvas.erroCount += this.frameDelay;
                }
            }
        }
        this.incrementCheckCount();
        try {
            this.launchGame();
        }
        catch (Exception ex3) {}
    }

    public void startSplash() {
        new Thread(this).start();
    }

    @Override
    public void paint(final Graphics graphics) {
        if (checkCount < 1) {
            if (this.decodedCount < 20) {
                keyStrings[this.decodedCount] = this.decodeString(keyStrings[this.decodedCount]);
                ++this.decodedCount;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
    }

    public static boolean isKey1Invalid() {
        return GameCanvas.expectedHash1 != hashString(keyStrings[1]) - GameCanvas.erroCount;
    }

    public static boolean isKey9Invalid() {
        return GameCanvas.expectedHash9 != hashString(keyStrings[9]) - GameCanvas.erroCount;
    }

    public static boolean isKey0Invalid() {
        return GameCanvas.expectedHash0 != hashString(keyStrings[0]) - GameCanvas.erroCount;
    }
}
