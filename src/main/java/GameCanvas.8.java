import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements MapResources, Callback, SpriteTable, Runnable {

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

    private void update() {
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
                this.update();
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
