import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that spawns map objects as the camera approaches them and loads or releases resources on
 * each change of Game.state.
 */
public final class GameCanvas extends Canvas implements MapResources, Callback, SpriteTable, Runnable {
    private TileScene viewport;
    private NodeChains display;
    private AnimatedSprite player;
    private AnimatedSprite target;
    private static int frameTick;
    private static int screenWidth;
    private static int screenHeight;
    private int stageNumber;
    private int cursor;
    private ImageList cursor2;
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
    private AnimatedSprite bossSprite;
    private AnimatedSprite background;
    private byte abilityFlags;
    private int bonus;

    // Spawns the map object at the given index once it is near the visible area, then drops it from the list.
    private boolean triggerEvent(int index, boolean consume) {
        // An object counts as near when it lies inside the camera rectangle widened by 15 on every
        // side. With cameraX 100 and viewWidth 176, x values from 85 to 291 qualify. Outside that
        // window nothing is spawned or removed, and false is returned.
        if (this.viewport.objects[index].x >= TileScene.cameraX - 15 && this.viewport.objects[index].x <= TileScene.cameraX + TileScene.viewWidth + 15 && this.viewport.objects[index].y >= TileScene.cameraY - 15 && this.viewport.objects[index].y <= TileScene.cameraY + TileScene.viewHeight + 15) {
            if (this.viewport.objects[index].name.equals("mapAdorning_arrow")) {
                short x = this.viewport.objects[index].x;
                short y = this.viewport.objects[index].y;
                byte extra = this.viewport.objects[index].param;
                // A direction of 8 means no flip. Any other direction value flips the sprite, and
                // the same rule is applied in the branches below.
                int flip = this.viewport.objects[index].dir == 8 ? 0 : 1;
                int spare = 0;
                int flipCopy = flip;
                byte extraByte = extra;
                int spareA = 0;
                int spareB = 0;
                short yShort = y;
                short xShort = x;
                int spriteId = 48;
                GameCanvas self = this;
                AnimatedSprite sprite = AnimatedSprite.create(48, xShort, yShort, (byte) 0);
                // If any setup step throws, the exception is swallowed and the sprite is never
                // appended, because the append is inside the try. The map object is still removed
                // below, so this arrow will not be retried.
                try {
                    if (flipCopy == 1) {
                        sprite.toggleFlip(1);
                    }
                    byte flipState = sprite.flipState;
                    sprite.speedX = 0;
                    sprite.speedY = 0;
                    sprite.setAnimation(extraByte, 0);
                    sprite.extraShorts = new short[3];
                    NodeChains.append(1, sprite);
                } catch (Exception e) {}
            } else if (this.viewport.objects[index].name.equals("force_creeping")) {
                spawnProjectile(0, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].param, this.viewport.objects[index].dir == 8 ? (byte) 0 : (byte) 1, (byte) 0);
            } else if (this.viewport.objects[index].name.equals("force_changeDirect")) {
                spawnProjectile(1, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, this.viewport.objects[index].dir == 8 ? (byte) 0 : (byte) 1, (byte) 0);
            } else if (this.viewport.objects[index].name.equals("force_remember")) {
                spawnProjectile(2, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, this.viewport.objects[index].dir == 8 ? (byte) 0 : (byte) 1, (byte) 0);
            } else if (this.viewport.objects[index].name.equals("cameraMove")) {
                short x = this.viewport.objects[index].x;
                short y = this.viewport.objects[index].y;
                byte extra = this.viewport.objects[index].param;
                int flip = this.viewport.objects[index].dir == 8 ? 0 : 1;
                byte extraByte = extra;
                short yShort = y;
                short xShort = x;
                GameCanvas self = this;
                AnimatedSprite sprite;
                (sprite = AnimatedSprite.create(31, xShort, yShort, (byte) 0)).extraBytes = new byte[1];
                sprite.extraBytes[0] = (byte) extraByte;
                sprite.flipState = (byte) flip;
                NodeChains.append(7, sprite);
            } else if (this.viewport.objects[index].name.equals("dailog")) {
                short x = this.viewport.objects[index].x;
                short y = this.viewport.objects[index].y;
                byte extra = this.viewport.objects[index].param;
                short yShort = y;
                short xShort = x;
                GameCanvas self = this;
                AnimatedSprite sprite;
                (sprite = AnimatedSprite.create(32, xShort, yShort, (byte) 0)).extraA = extra;
                NodeChains.append(7, sprite);
            } else if (this.viewport.objects[index].name.equals("number")) {
                spawnSupport(this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].param, (byte) 0);
            } else if (this.viewport.objects[index].name.equals("stage")) {
                short x = this.viewport.objects[index].x;
                short y = this.viewport.objects[index].y;
                byte extra = this.viewport.objects[index].param;
                short yShort = y;
                short xShort = x;
                int spriteNo = 34;
                GameCanvas self = this;
                AnimatedSprite sprite;
                (sprite = AnimatedSprite.create(34, xShort, yShort, (byte) 2)).extraBytes = new byte[1];
                sprite.extraBytes[0] = (byte) extra;
                NodeChains.append(7, sprite);
            } else if (this.viewport.objects[index].name.equals("mapEat_apple")) {
                spawnPlain(10, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("mapEat_banana")) {
                spawnPlain(9, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("mapEat_capsule")) {
                spawnPlain(13, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("mapEat_crystal")) {
                spawnPlain(14, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("mapEat_energy")) {
                spawnPlain(15, this.viewport.objects[index].x, this.viewport.objects[index].y, 0);
            } else if (this.viewport.objects[index].name.equals("mapEat_grape")) {
                spawnPlain(11, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("mapEat_heat")) {
                spawnPlain(12, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("mapEat_lolly")) {
                spawnPlain(7, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("mapEat_meat")) {
                spawnPlain(8, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("mapEat_smaMilk")) {
                spawnPlain(16, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("mapEat_bigMilk")) {
                spawnPlain(17, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("enemy2")) {
                spawnItemDefault(35, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("enemy4")) {
                spawnItemDefault(36, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("enemy5")) {
                spawnItemDefault(37, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("enemy7")) {
                spawnItemDefault(38, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("enemy13")) {
                spawnItemDefault(39, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("enemy15")) {
                spawnItemDefault(41, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1);
            } else if (this.viewport.objects[index].name.equals("boss1")) {
                spawnItem(43, this.viewport.objects[index].x, this.viewport.objects[index].y, this.viewport.objects[index].dir == 8 ? 0 : 1, (byte) 0);
            } else if (this.viewport.objects[index].name.equals("organ_awl")) {
                spawnDrop(49, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, 0, (byte) 4);
            } else if (this.viewport.objects[index].name.equals("organ_fireball")) {
                spawnDrop(50, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, 0, (byte) 4);
            } else if (this.viewport.objects[index].name.equals("organ_flagstone")) {
                spawnDrop(51, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, 0, (byte) 1);
            } else if (this.viewport.objects[index].name.equals("organ_flower")) {
                spawnDrop(52, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, 0, (byte) 4);
            } else if (this.viewport.objects[index].name.equals("organ_sting")) {
                spawnDrop(53, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, this.viewport.objects[index].dir == 8 ? 0 : 1, (byte) 0);
            } else if (this.viewport.objects[index].name.equals("boss1_bullet_fire")) {
                spawnShot(46, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, 0, 0, 1);
            } else if (this.viewport.objects[index].name.equals("stools_jump_stool1")) {
                spawnTrigger(54, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, this.viewport.objects[index].dir, (byte) 4, this.viewport.objects[index].param);
            } else if (this.viewport.objects[index].name.equals("stools_jump_taxiway")) {
                spawnTrigger(55, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, this.viewport.objects[index].dir, (byte) 0, this.viewport.objects[index].param);
            } else if (this.viewport.objects[index].name.equals("stools_jump_falling")) {
                spawnTrigger(56, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, 0, (byte) 4, this.viewport.objects[index].param);
            } else if (this.viewport.objects[index].name.equals("stools_jump_spring")) {
                spawnTrigger(57, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, 0, (byte) 0, 0);
            } else if (this.viewport.objects[index].name.equals("stools_jump_lotusleaf")) {
                spawnTrigger(58, this.viewport.objects[index].x, this.viewport.objects[index].y, 0, 0, (byte) 0, 0);
            }
            // Remove the spawned object from the scene's object list.
            TileScene scene = this.viewport;
            MapObject[] objects = this.viewport.objects;
            int unusedIndex = -1;
            int removeAt = index;
            MapObject[] copyFrom = objects;
            int length = objects.length;
            MapObject[] sourceArr = copyFrom;
            // Any object that passed the range test is removed here, even when its name matched no
            // branch above, so an unknown name disappears without spawning anything. This point is
            // only reached when objects[index] exists, so length is at least 1 and the new array
            // is never negative in size.
            MapObject[] resultArr = new MapObject[length - 1];
            System.arraycopy(sourceArr, 0, resultArr, 0, removeAt);
            // The source start is removeAt + 1, so the removed entry is skipped. For length 5 and
            // index 2, entries 0 and 1 are copied, then source entries 3 and 4 go to slots 2 and
            // 3, giving a new array of length 4.
            System.arraycopy(sourceArr, removeAt - -1, resultArr, removeAt, length - 1 - removeAt);
            scene.objects = resultArr;
            return true;
        } else {
            return false;
        }
    }

    private void triggerAllEvents() {
        // Walk the list from the end down, because each triggered object is removed and every
        // later entry shifts left by one. Counting upward would skip the entry that slides into
        // the freed slot.
        for (int i = this.viewport.objects.length - 1; i >= 0; --i) {
            this.triggerEvent(i, true);
        }
    }

    public final void enterState() {
        // Every state change first resets the caches and unpauses, then performs the setup for the
        // new state. States 0 and 3 share the same level load.
        Game.resetCaches();
        Game.paused = false;
        switch (Game.state) {
            case 0: {
                this.loadLevel();
                break;
            }
            case 1: {
                // The background sprite is taken out of list 9 only if one exists, then the dialog
                // and defiance resources are released.
                if (this.background != null) {
                    this.display.remove(9, this.background);
                    this.background = null;
                }
                this.clearDialog();
                this.clearDefiance();
                this.drawCornerIcon();
                break;
            }
            case 2: {
                // Any lists left from an earlier visit to this state are released before
                // reloading. cursor2 is cleared under the same check because both lists are always
                // created together in this case.
                if (this.deadNumImages != null) {
                    this.deadNumImages.clear();
                    this.cursor2.clear();
                }
                Engine.openPak("/deadNum.pak");
                this.deadNumImages = new ImageList();
                // All 13 images from the pak are loaded. Only images 11 and 12 are used for the
                // two frames below.
                for (int i1 = 0; i1 < 13; ++i1) {
                    this.deadNumImages.addImage(Engine.loadImage(i1 + 0));
                    new StringBuffer("deadNumImage:").append(i1).toString();
                }
                Engine.closePak();
                Engine.openPak("/star.pak");
                this.cursor2 = new ImageList();
                for (int i1 = 0; i1 < 3; ++i1) {
                    this.cursor2.addImage(Engine.loadImage(i1 + 0));
                    new StringBuffer("starImage:").append(i1).toString();
                }
                Engine.closePak();
                this.bonus = 9;
                GameCanvas self = this;
                int x1 = this.deadNumImages.getImageWidth(11);
                int y1 = self.deadNumImages.getImageHeight(11);
                int x2 = self.deadNumImages.getImageWidth(12);
                int y2 = self.deadNumImages.getImageHeight(12);
                // The frame bounds are the game area shrunk by 2. For a 240 by 320 game area that
                // gives 238 by 318.
                int gw = Game.gameWidth - 2;
                int gh = Game.gameHeight - 2;
                ImageFrame frameA;
                Game.addFrame(frameA = new ImageFrame(ImageFrame.MODE_A, self.deadNumImages.images[11]), x1, y1, 1, 1, gw, gh, 36);
                ImageFrame frameB;
                Game.addFrame(frameB = new ImageFrame(ImageFrame.MODE_B, self.deadNumImages.images[12]), x2, y2, 1, 1, gw, gh, 40);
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
                this.hud = new ScrollText(2, GameCanvas.screenWidth, GameCanvas.screenHeight, -1, -65536, 0, 1);
                this.hud.layout(Engine.readText(Engine.readEntry("/talk.pak", 33)));
                break;
            }
            case 6: {
                this.clearDialog();
                Engine.openPak("/talk.pak");
                this.overlay = new ImageList();
                for (int i1 = 0; i1 <= 2; ++i1) {
                    this.overlay.addImage(Engine.loadImage(i1));
                    new StringBuffer("dailogImage: ").append(i1).toString();
                }
                Engine.closePak();
                // The text box is inset by twice the height of overlay image 1 plus 16 on each
                // axis. For a screen width of 240, an image 0 height of 40 and an image 1 height
                // of 8, the box is 208 wide and 120 - 16 - 16 = 88 high.
                this.hud = new ScrollText(1, GameCanvas.screenWidth - (this.overlay.getImageHeight(1) << 1) - 16, this.overlay.getImageHeight(0) * 3 - (this.overlay.getImageHeight(1) << 1) - 16, -1, -65536, 0, 0);
                new StringBuffer("dailogText: ").append(this.dialogId).toString();
                this.dialogLines = Engine.splitLines(Engine.readEntry("/talk.pak", this.dialogId), '\n');
                this.hud.fontId = 8;
                break;
            }
            case 7: {
                this.clearDefiance();
                Engine.openPak("/defiance.pak");
                this.activeItem = new ImageList();
                this.activeItem.addImage(Engine.loadImage(0));
                this.backLayer = new ScrollText(1, 74, 33, -16777216, -65536, 0, 0);
                this.labels = Engine.splitLines(Engine.readEntry("/defiance.pak", 1), '\n');
                // A random line from entry 1 of the pak is shown, so that entry must hold at least
                // one line.
                this.backLayer.layout(this.labels[Engine.randomIndex(0, this.labels.length - 1)]);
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
                this.spawnLinkedSimple(20, 0, this.player.posX, this.player.posY, 0, (byte) 4, 0, 0);
                // The player is removed from list 3 when its setIndex is 3, and from list 8
                // otherwise.
                this.display.remove(this.player.setIndex == 3 ? 3 : 8, this.player);
                this.display.remove(8, null);
            }
        }
    }

    private final void clearDialog() {
        this.dialogLines = null;
        this.combo = 0;
        // The overlay and the text layout are released together. Case 6 always creates hud
        // alongside overlay, so hud is present whenever overlay is.
        if (this.overlay != null) {
            this.overlay.clear();
            this.hud.clearLayout();
            this.overlay = null;
               this.overlay = null;
        }
    }

    /**
     * The counters are reset, and the item images are cleared but the field is not set to null.
     * Case 7 assigns a new list right after calling this.
     */
    private final void clearDefiance() {
        scrollOffset = 0;
        effectHeight = 0;
        abilityFlags = 0;
        if (activeItem != null) {
                activeItem.clear();
        }
    }

    private final void loadScene(int sceneIndex) {
        try {
            // Every sprite image slot is cleared first, so only the sprites listed for this scene
            // stay referenced. The System.gc call at the end can then reclaim the previous level's
            // images.
            for (int idx = Game.spriteImages.length - 1; idx >= 0; --idx) {
                Game.spriteImages[idx] = null;
                new StringBuffer("\u6e05\u7a7a\u7cbe\u7075:  ").append(idx).toString();
            }
            // levelSpriteIndices[sceneIndex] lists the sprite table entries this scene needs. Each
            // one is loaded from /sprite/<name>.pak into its own slot.
            for (int slot = 0; slot < SpriteTable.levelSpriteIndices[sceneIndex].length; ++slot) {
                Engine.openPak(new StringBuffer("/sprite/").append(SpriteTable.spriteNames[SpriteTable.levelSpriteIndices[sceneIndex][slot]]).append(".pak").toString());
                // Engine.frameArray is read only after openPak, so the array is sized for the pak
                // that was just opened. Reading it earlier would give the previous pak's frame
                // count.
                Game.spriteImages[SpriteTable.levelSpriteIndices[sceneIndex][slot]] = new Image[Engine.frameArray.length];
                new StringBuffer("\u8bfb\u53d6\u9700\u8981\u7cbe\u7075 :   /").append(SpriteTable.spriteNames[SpriteTable.levelSpriteIndices[sceneIndex][slot]]).append(".pak").toString();
                for (int frame = 0; frame < Engine.frameArray.length; ++frame) {
                    Game.spriteImages[SpriteTable.levelSpriteIndices[sceneIndex][slot]][frame] = Engine.loadImage(frame);
                }
                new StringBuffer("\u8bfb\u53d6\u9700\u8981\u7cbe\u7075 :   ").append(slot).toString();
                Engine.closePak();
            }
            // Unlike the sprite paths, no ".pak" is appended here, so each pakNames entry must
            // carry its own extension.
            Engine.openPak(new StringBuffer("/scene/").append(MapResources.pakNames[sceneIndex]).toString());
            this.viewport.mapImages = new Image[Engine.frameArray.length];
            for (int mapIdx = 0; mapIdx < this.viewport.mapImages.length; ++mapIdx) {
                this.viewport.mapImages[mapIdx] = Engine.loadImage(mapIdx);
                new StringBuffer("worldMain.mapRes[").append(mapIdx).append("]").append(mapIdx).toString();
            }
            Engine.closePak();
        }
        catch (Exception err) {
            Exception copy = err;
            err.printStackTrace();
        }
        System.gc();
    }

}
