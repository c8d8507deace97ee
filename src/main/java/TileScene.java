/*
 * Loads a tile map from a binary scene resource and turns each tile id into a collision flag. It
 * moves sprites against those flags one pixel at a time, with a special case for sprites riding a
 * moving platform. It also keeps a camera, a vertical screen shake and a flash timer, and paints
 * the tiles in view followed by the sprites, grouped by layer and sorted by Y. The camera
 * coordinates are static, so every instance shares them; the constructor resets them, and paint
 * reads them to pick the tile window. The riding state that updateRiding sets is what blockedAtY
 * reads during collision checks.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class TileScene
implements SpriteTable {
    private int tileWidth, tileHeight, rows, columns;
    /**
     * Raw 16-bit tile ids: the low byte indexes tileImages, bits 0x100 and 0x200 select a flip or
     * rotation, bits 0x400 to 0x2000 select the collision flag, and -1 marks an empty cell.
     */
    private int[][] tileIds;
    /**
     * Collision flag per cell: 0 is solid, 1 is slope, -1 does not block.
     */
    private byte[][] tileFlags;
    public MapObject[] objects;

    /**
     * 镜头是否跟随（横向、纵向）
     */
    private boolean followX, followY;

    /**
     * paint draws the tile layer only while this is set; the constructor sets it.
     */
    private boolean dirty;
    /**
     * The visible tile window, recomputed by paint from the camera position.
     */
    private int tileIndex, firstRow, firstColumn, rowSpan, columnSpan;
    /**
     * flashTime counts down once per updateFlash call, and flashColor alternates while it is
     * positive.
     */
    private int tileTransform = 0, flashColor, flashTime;
    private DirectGraphics directGraphics;
    private AnimatedSprite layers[][];

    /**
     * 地图像素高度
     */
    public int mapPixelHeight;

    /**
     * 摇晃用变量
     */
    private boolean shakingX, shakingY;
    /**
     * shakeRange is the amplitude, which drops by one each frame; shakeDelta is the signed offset
     * applied this frame; shakeTime is the number of frames left.
     */
    private byte shakeRange, shakeDelta, shakeTime;

    /**
     * 相机坐标（初值为Game.viewX/Y）
     */
    public static int cameraX = Game.viewX, cameraY = Game.viewY;

    /**
     * 视界大小（=Game.viewWidth/Height）
     */
    final static public int viewWidth = Game.viewWidth, viewHeight = Game.viewHeight;

    public Image tileImages[];

    public TileScene(int stageIndex) {
        // The camera is static, so it is reset here to stop a previous scene's position carrying
        // over into this map.
        cameraX = 0;
        cameraY = 0;
        dirty = true;
        loadScene(MapResources.mapNames[stageIndex]);
        AnimatedSprite.loadSprites(stageIndex);
    }

    /**
     * Reads, in order: pixel height, one skipped short, tile height, then tile width (each one
     * byte), rows, columns, rows*columns tile shorts row by row, an object count, and per object a
     * UTF string, a byte, two shorts and two bytes. Any exception is printed and swallowed,
     * leaving whatever fields were already set.
     */
    private void loadScene(String path) {
        try {
            path = "/scene/" + path + ".bin";
            DataInputStream ds = new DataInputStream(GameCanvas.openResource("".getClass(), path));
            mapPixelHeight = ds.readShort();
            ds.readShort();
            tileHeight = ds.readByte();
            tileWidth = ds.readByte();
            rows = ds.readShort();
            columns = ds.readShort();
            tileIds = new int[rows][columns];
            tileFlags = new byte[rows][columns];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    tileIds[i][j] = ds.readShort();
                    // The first matching bit wins, so an id with several flag bits gets the lowest
                    // one's flag; for example 0x0C05 has both 0x400 and 0x800 and becomes 0
                    // (solid).
                    if (tileIds[i][j] == -1) tileFlags[i][j] = -1;
                    else if((tileIds[i][j] & 0x0400) != 0) tileFlags[i][j] = 0;
                    else if((tileIds[i][j] & 0x0800) != 0) tileFlags[i][j] = 1;
                    else if((tileIds[i][j] & 0x1000) != 0) tileFlags[i][j] = 2;
                    else if((tileIds[i][j] & 0x2000) != 0) tileFlags[i][j] = 3;
                    else tileFlags[i][j] = -1;
                }
            }

            // Read as a signed short, so a count above 32767 would come out negative and fail the
            // array allocation below.
            short objectCount = ds.readShort();

            if(objects != null) {
                objects = new MapObject[0];
            }

            objects = new MapObject[objectCount];

            for(int i = 0; i < objectCount; i++) {
                objects[i] = new MapObject(
                        ds.readUTF(),
                        ds.readByte(),
                        ds.readShort(), ds.readShort(),
                        ds.readByte(),
                        ds.readByte()
                );
            }

            ds.close();
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * 计算精灵的碰撞
     *
     * @param sprite 精灵
     */
    final public void resolveCollisions(AnimatedSprite sprite) {
        // Horizontal movement is resolved and applied before vertical, so the vertical test uses
        // the already-moved position.
        int i, step;

        // 横向
        if (sprite.speedX != 0) {
            i = 0;

            if (sprite.speedX > 0) {
                step = 1;

                // Tries each offset from 0 up to speedX; at the first blocked offset i, the speed
                // becomes i - step, the last free offset. With speedX 5 and a block at 3, the
                // sprite moves 2; with a block already at 0, speedX becomes -1 and the sprite is
                // pushed back one pixel.
                for (; i <= sprite.speedX; i += step) {
                    if (blockedAtX(sprite, i)) {
                        sprite.speedX = i - step;
                        break;
                    }
                }
            } else {
                step = -1;

                for (; i >= sprite.speedX; i += step) {
                    if (blockedAtX(sprite, i)) {
                        sprite.speedX = i - step;
                        break;
                    }
                }
            }

            // The clamped speed stays in speedX, so callers see how far the sprite actually moved.
            sprite.moveBy(sprite.speedX, 0);
        }

        // 纵向
        if (sprite.speedY != 0) {
            // Mirrors the horizontal pass, using blockedAtY, which can also carry a riding sprite
            // along with its platform.
            i = 0;

            if (sprite.speedY > 0) {
                step = 1;

                for (; i <= sprite.speedY; i += step) {
                    if (blockedAtY(sprite, i)) {
                        sprite.speedY = i - step;
                        break;
                    }
                }
            } else {
                step = -1;

                for (; i >= sprite.speedY; i += step) {
                    if (blockedAtY(sprite, i)) {
                        sprite.speedY = i - step;
                        break;
                    }
                }
            }

            sprite.moveBy(0, sprite.speedY);
        }
    }

    /**
     * 精灵左右移动的碰撞检测
     *
     * @param sprite  精灵
     * @param offsetX X偏移
     *
     * @return 是否碰撞
     */
    private boolean blockedAtX(AnimatedSprite sprite, int offsetX) {
        // posX is the box centre and posY its bottom; width and height are its size. Every
        // pixel row from top to bottom is tested at both side edges.
        int x1 = offsetX + sprite.posX + (sprite.width >> 1);
        // x1 is the right edge and x2 the left edge after the offset.
        int x2 = offsetX + sprite.posX - (sprite.width >> 1);

        for (int y = sprite.posY - sprite.height; y <= sprite.posY; y++) {
            // Cells off the map count as free and end the scan. Integer division truncates toward
            // zero, so x2 = -3 with 16-pixel tiles gives column 0 and still passes the < 0 test.
            if (y / tileHeight > rows - 1 || x1 / tileWidth > columns - 1 || y / tileHeight < 0 || x2 / tileWidth < 0)
                return false;
            else if (tileFlags[y / tileHeight][x1 / tileWidth] == 0 || tileFlags[y / tileHeight][x2 / tileWidth] == 0)
                return true;
        }

        return false;
    }

    /**
     * 精灵上下移动的碰撞检测（slope处判断方式有不同）
     *
     * @param sprite  精灵
     * @param offsetY Y偏移
     *
     * @return 是否碰撞
     */
    private boolean blockedAtY(AnimatedSprite sprite, int offsetY) {
        // y1 is the bottom edge and y2 the top edge after the offset.
        int y1 = offsetY + sprite.posY;
        int y2;
        y2 = offsetY + sprite.posY - sprite.height;


        // y1 >= top and y1 - 1 < top together hold only when the bottom lies exactly on the
        // platform top (its posY minus getBoxHeight(2)). In that case the sprite is moved by the
        // platform's speed as a side effect, and the offset is reported as blocked, which ends the
        // caller's scan.
        if (sprite != null && sprite.riding) {
            int ih = sprite.ridingOn.getBoxHeight(2);
            if (y1 >= sprite.ridingOn.posY - ih && y1 - 1 < sprite.ridingOn.posY - ih) {
                sprite.moveBy(0, sprite.ridingOn.speedY);
                if (!blockedAtX(sprite, sprite.ridingOn.speedX))
                    sprite.moveBy(sprite.ridingOn.speedX, 0);
                return true;
            }
        }

        int i;
        // Every pixel column across the sprite's width is tested, both ends included.
        for (i = sprite.posX - sprite.width / 2; i <= sprite.posX + sprite.width / 2; i++) {
            // Only downward offsets test slopes, since offset 0 takes the other branch. Because y2
            // + height equals y1, the slope test blocks when the bottom pixel is in a slope tile
            // and the pixel just above it is in a non-blocking tile. With 16-pixel tiles, y1 = 32
            // blocks if row 2 is a slope and row 1 is -1, while y1 = 40 does not, because pixel 39
            // is still in row 2.
            if (offsetY > 0) {
                if (y1 / tileHeight > rows - 1 || i / tileWidth > columns - 1 || y2 / tileHeight < 0 || i / tileWidth < 0)
                    return false;

                if (
                        tileFlags[y1 / tileHeight][i / tileWidth] == 0
                        || tileFlags[y2 / tileHeight][i / tileWidth] == 0
                )
                    return true;

                // slope
                if (
                        tileFlags[(y2 + sprite.height) / tileHeight][i / tileWidth] == 1
                        && tileFlags[(y2 - 1 + sprite.height) / tileHeight][i / tileWidth] == -1
                ) return true;

            } else { // 反方向则没有slope
                if (y1 / tileHeight > rows - 1 || i / tileWidth > columns - 1 || y2 / tileHeight < 0 || i / tileWidth < 0)
                    return false;
                if (
                        tileFlags[y1 / tileHeight][i / tileWidth] == 0
                        || tileFlags[y2 / tileHeight][i / tileWidth] == 0
                )
                    return true;
            }
        }
        return false;
    }

    /**
     * 精灵跳到当前精灵或物体的上面，为了移动平台
     *
     * @param target 精灵
     * @param object 操作精灵
     */
    public final void updateRiding(AnimatedSprite target, AnimatedSprite object) {
        // Attaches only while falling (speedY > 0) and only when not already riding, so an
        // existing ride is never replaced by another object.
        if (!target.riding && target.speedY > 0 && isAbove(target, object)) {
            target.riding = true;
            target.ridingOn = object;
            return;
        }
        // Checks the current ridingOn rather than object, so the ride ends as soon as the sprite
        // is no longer above its own platform.
        if (target.ridingOn != null) {
            if (!isAbove(target, target.ridingOn)) {
                target.ridingOn = null;
                target.riding = false;
            }
        }
    }

    private static boolean isAbove(AnimatedSprite target, AnimatedSprite object) {
        // Both comparisons are strict: a target exactly on the box edge, or with the same posY, is
        // not above.
        int halfWidth = object.getBoxWidth(2) >> 1;
        if (
                target.posX > object.posX - halfWidth && target.posX < object.posX + halfWidth
                && target.posY < object.posY
        ) return true;

        return false;
    }

    /**
     * 开启横向与纵向的镜头跟随（参数未使用）
     */
    final public void followCamera(int minX, int minY, int dMinX, int dimnY) {
        followX = true;
        followY = true;
    }

    /**
     * 开始画面纵向抖动（x、y参数未使用）
     *
     * @param distance 抖动幅度
     * @param length   抖动时间
     */
    final public void startShake(boolean x, boolean y, byte distance, byte length) {
        shakingX = false;
        shakingY = true;
        shakeRange = distance;
        shakeTime = length;
    }

    /**
     * 每帧更新抖动
     */
    final public void updateShake() {
        // The post-decrement runs only while shakingY is set. With distance 4 and length 3, the
        // offsets are -3, +2 and -1, then everything is reset to 0 on the fourth call.
        if (shakingY && shakeTime-- > 0) {
            shakeRange = shakeRange-- > 0 ? shakeRange : 0;
            shakeDelta = shakeRange;

            if (shakeTime % 2 == 0) shakeDelta = (byte) -shakeDelta;
        } else {
            shakingY = false;
            shakeDelta = shakeRange = shakeTime = 0;
        }
    }

    /**
     * 实际的表现
     * 所有画面都会抖动
     *
     * @param g Graphics
     */
    final public void applyShake(Graphics g) {

        // The translation affects all later drawing on g, and vertical shake takes priority over
        // horizontal.
        if (shakingY) {
            g.translate(0, shakeDelta);
        } else if (shakingX) g.translate(shakeDelta, 0);
    }

    /**
     * 计算相机的位置，基准坐标为屏幕中心位置
     *
     * @param x      焦点X坐标
     * @param y      焦点Y坐标
     * @param rateX  X方向的跟随速度（百分比）
     * @param rateY  Y方向的跟随速度（百分比）
     */
    final public void updateCamera(int x, int y, int rateX, int rateY) {
        // Aims to put the focus point at the centre of the view.
        int targetX = x - (viewWidth >> 1);
        int targetY = y - (viewHeight >> 1);

        int stepX = 0;
        // Each call moves by rateX percent of the gap. Truncation would stall small gaps, so it is
        // forced to ±1: a gap of 30 at rate 10 gives 3, while a gap of 5 gives 0, which becomes 1.
        if (targetX != cameraX && Math.abs(stepX = (targetX - cameraX) * rateX / 100) < 1) {
            stepX = (targetX < cameraX ? -1 : 1);
        }

        int stepY = 0;
        if (targetY != cameraY && Math.abs(stepY = (targetY - cameraY) * rateY / 100) < 1) {
            stepY = (targetY < cameraY ? -1 : 1);
        }

        int newX = cameraX + stepX;
        int newY = cameraY + stepY;

        // The step is computed every call but applied only while following.
        if (followX) {
            // X is clamped to 0 first and to the map's right edge second, so a map narrower than
            // the view leaves cameraX negative.
            cameraX = newX > 0 ? newX : 0;
            if (cameraX + viewWidth > columns * tileWidth)
                cameraX = columns * tileWidth - viewWidth;
        }

        if (followY) {
            // Y is clamped to the bottom first and to 0 second, so a map shorter than the view
            // ends at 0.
            cameraY = newY + viewHeight > mapPixelHeight ? mapPixelHeight - viewHeight : newY;
            if (cameraY <= 0) cameraY = 0;
        }
    }

    public final void updateFlash() {
        if (flashTime > 0) {
            // The two colour values alternate with the parity of Engine.ticks. flashTime keeps
            // decrementing past zero.
            if (Engine.ticks % 2 == 0) flashColor = -0x1000000;
            else flashColor = -1;
        }
        flashTime--;
    }

    /**
     * 画地图
     *
     * @param g Graphics
     */
    final public void paint(Graphics g) {
        int j, i;
        // Obtained from the first Graphics passed in and then reused, both for transformed tiles
        // and for every sprite.
        if (directGraphics == null) directGraphics = DirectUtils.getDirectGraphics(g);

        if (dirty) {
            if (cameraY < 0) firstRow = 0;
            else firstRow = cameraY / tileHeight;
            if (cameraX < 0) firstColumn = 0;
            else firstColumn = cameraX / tileWidth;
            // One extra tile in each direction covers tiles only partly on screen.
            rowSpan = Game.screenHeight / tileHeight + 1;
            columnSpan = Game.screenWidth / tileWidth + 1;

            // Keeps the inclusive loops inside the map: with 20 rows, firstRow 15 and rowSpan 11,
            // rowSpan becomes 4 and rows 15 to 19 are drawn.
            if (firstRow + rowSpan >= tileIds.length) rowSpan = tileIds.length - 1 - firstRow;
            if (firstColumn + columnSpan >= tileIds[0].length) columnSpan = tileIds[0].length - 1 - firstColumn;

            for (j = firstRow; j <= firstRow + rowSpan; j++) {
                for (i = firstColumn; i <= firstColumn + columnSpan; i++) {
                    try {
                        if (tileIds[j][i] >= 0) {
                            // Only the low byte picks the image, so tileImages is indexed 0 to
                            // 255.
                            tileIndex = tileIds[j][i] & 0xFF;
                            int x = i * tileWidth - cameraX;
                            int y = j * tileHeight - cameraY;

                            if (tileIds[j][i] < 0xFF) {
                                tileTransform = 0;
                            } else {
                                // Both flip bits together mean a 180-degree rotation, so that case
                                // is tested before the single-bit ones.
                                if ((tileIds[j][i] & 0x300) == 0x300) tileTransform = 3;
                                else if (Engine.hasFlag(tileIds[j][i], 0x100)) tileTransform = 1;
                                else if (Engine.hasFlag(tileIds[j][i], 0x200)) tileTransform = 2;
                                else tileTransform = 0;

                                //标志转换
                                switch (tileTransform) {
                                    case 0:
                                        tileTransform = 0;
                                        break;

                                    case 1:
                                        tileTransform = DirectGraphics.FLIP_VERTICAL; //上下翻转
                                        break;

                                    case 2:
                                        tileTransform = DirectGraphics.FLIP_HORIZONTAL; //左右翻转
                                        break;

                                    case 3:
                                        tileTransform = DirectGraphics.ROTATE_180; //180度旋转
                                        break;
                                }
                            }

                            if (tileTransform == 0) {
                                g.drawImage(tileImages[tileIndex], x, y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                directGraphics.drawImage(tileImages[tileIndex], x, y, Graphics.TOP | Graphics.LEFT, tileTransform);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure on one cell, such as an index beyond tileImages, skips only
                        // that tile.
                        continue;
                    }
                }
            }
        }

        // The flash is drawn over the tiles but under the overlay and the sprites.
        if (flashTime > 0) {
            Engine.fillRect(g, Game.viewX, Game.viewY,
                    Game.viewWidth, Game.viewHeight, flashColor);
        }

        Game.drawOverlay(g);

        // Rebuilt on every paint. A sprite's layer must lie in 0..4, since it is used as the index
        // into layers.
        layers = new AnimatedSprite[5][];

        // Every layer starts empty on each paint.
        for (j = 0; j < layers.length; j++) layers[j] = new AnimatedSprite[0];

        // 按kind把精灵分到各层
        for (j = 0; j < NodeChains.nodeLists.length; j++) {
            // Sprites from all node lists are gathered into their layer in list order.
            AnimatedSprite temp[] = NodeChains.nodeLists[j];
            for (i = 0; i < temp.length; i++) {
                AnimatedSprite sprite = temp[i];

                int index = layers[sprite.layer].length;

                // Every sprite in a layer shares its layer value, so this test never holds and the sprite
                // is appended in list order.
                for (int k = 0; k < layers[sprite.layer].length; k++) {
                    if (sprite.layer > layers[sprite.layer][k].layer) {
                        index = k;
                        break;
                    }
                }

                layers[sprite.layer] = AnimatedSprite.shiftArray(layers[sprite.layer], index, 1);
                layers[sprite.layer][index] = sprite;
            }
        }

        // 每层按Y坐标排序
        for (i = 0; i < layers.length; i++) {
            // A bubble sort by ascending posY; the strict comparison keeps list order for equal Y,
            // and sprites lower on screen are drawn later, on top.
            AnimatedSprite[] temp = layers[i];
            for (j = temp.length - 1; j > -1; j--) {
                for (int k = 0; k < j; k++) {
                    if (temp[k].posY > temp[k + 1].posY) {
                        AnimatedSprite sj = temp[k];
                        temp[k] = temp[k + 1];
                        temp[k + 1] = sj;
                    }
                }
            }
        }

        // 重绘动画
        for (i = 0; i < layers.length; i++) {
            AnimatedSprite[] temp = layers[i];
            for (j = 0; j < temp.length; j++) {
                AnimatedSprite sjIns = temp[j];
                // Layers are drawn from 0 to 4, so higher layers cover lower ones.
                sjIns.drawDirect(directGraphics);
            }
        }
    }
}
