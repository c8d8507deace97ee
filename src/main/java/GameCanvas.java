import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * This excerpt opens the class and holds its field declarations and static setup.
 */
public final class GameCanvas extends Canvas
        implements MapResources, Callback, SpriteTable, Runnable {

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private TileScene viewport;
    private NodeChains display;

    private AnimatedSprite player;
    private AnimatedSprite target;

    /**
     * This field and the three static ones after it are shared by every instance and set only in
     * the static block.
     */
    private static int groundY;
    private static int frameTick;
    private static int screenWidth;
    private static int screenHeight;
    
    private int stageNumber;
    private int cursor;
    private ImageList cursor2;
    private ImageList imageBank;
    private ImageList itemList;
    private ImageList deadNumImages;
    private ImageList overlay;
    private ScrollText hud;
    private short combo;
    private int dialogId;
    private String[] dialogLines;
    private ImageList activeItem;

    

    private int scrollOffset;
    private int effectHeight;
    private ScrollText backLayer;
    private String[] labels;
   private int[][][] tileGrid;
    private int[][][] tileGridAlt;
    private int frameCount;
    private boolean paused;
    private boolean isPaused;
    private int fireX;
    private int fireY;
    private int ammo;
    private int jumpY;
    private int deathX;
    private int deathY;
    private int attackTimer;
    private int attackStep;
    private boolean blocked;
    private boolean jumping;
    private int fireCooldown;
    private int bulletEnergy;
    private int spare;
    private int dragY;
    private byte keyState;
    private int difficulty;
    private byte comboCount;
    private byte alignMode;
    private AnimatedSprite bossSprite;
    private int hitCount;
    private int sheetHeight;
    

 private boolean loaded;
    private int[] keyCodes;
    private boolean bossDefeated;
    private AnimatedSprite background;
    private int kickSpeed;
    private int countdown;
    private int inputMask;
    private int flags;
    private int hitCount2;
    private int comboCount2;
    private boolean gameOver;
    private int barHeight;
    private static int barWidth;
    private int elapsed;
   private boolean energyFlash;
    private boolean ammoFlash;
    private int energyTimer;
    private int ammoTimer;
    private byte backBloodLevel;
    private byte backExpLevel;
    private byte bloodLevel;
    private byte bottomCount;
    private byte actionFlag;
    private byte iconOffsetB;
    private byte abilityFlags;
    private int bonus;
    private int blinkFrame;
    private boolean introShown;
 private static String[] stringTable;
    private static byte[] data;
    private int checksum = 0;
    private int frameDelayMs;
    private long durationLimit;
    private static long elapsedMs;
    private static MIDlet midlet;
    private Image image;
    private byte magicByte = 2;
    private final byte[] buffer = new byte[256];
    private int bufferPos;
    private int rc4IndexJ;
    private int digestH0;
    private int digestH1;
    private int blockSize;
    private int blockCount;
    private int blockIndex;
    private long blockSeed;
    private int bufferLength;
    private byte[] block;
    private int[] keyWords;
    private static int initCount;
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

    
    static {
	stringTable = new String[20];
      data = new byte[3213];
      
initCount = 0;
// Now setup the shared variables...
groundY = Game.groundY;
frameTick = Game.frameTick;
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
}
