import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements MapResources, Callback, SpriteTable, Runnable {
    private TileScene viewport;
    private NodeChains display;
    private AnimatedSprite player;
    private AnimatedSprite target;
    private static int groundY;
    private static int frameTick;
    private static int screenWidth;
    private static int screenHeight;
    private int stageNumber;
    private int cursor;
    private ImageList imageBank;
    private ImageList itemList;
    private ImageList overlay;
    private ScrollText hud;
    private short combo;
    private int dialogId;
    private String[] dialogLines;
    private String[] labels;
    private int[][][] moveFrames;
    private int[][][] actionTable;
    private int frameCount;
    private boolean paused;
    private boolean isPaused;
    private int fireX;
    private int fireY;
    private int ammo;
    private int jumpY;
    private int deathX;
    private int deathY;

    private boolean jumping;
    private int bulletEnergy;
    private byte comboCount;
    private byte alignMode;
    private boolean bossDefeated;
    private AnimatedSprite background;
    private int kickSpeed;

    private boolean gameOver;
    private byte backBloodLevel;
    private byte backExpLevel;
    private byte bloodLevel;
    private byte bottomCount;
    private byte abilityFlags;
    private int bonus;
    private int blinkFrame;
    private boolean introShown;

    /**
     * Reloads the current stage from saved records: 0 is cursor, 1 the stage, 2 to 5 the four
     * levels and 6 bullet energy. Stages 7 and above are clamped back to 6 and hand off to screen
     * 1.
     */
    private final void loadLevel() {
        stageNumber = Game.loadRecord(1);
        cursor = Game.loadRecord(0);
        backBloodLevel = (byte) Game.loadRecord(3);
        new StringBuffer().append("playerBackBloodNumber\u8bb0\u5f55\u6253\u5f00\uff1a ").append(backBloodLevel).toString();
        backExpLevel = (byte) Game.loadRecord(5);
        new StringBuffer().append("playerBackEXPNumber\u8bb0\u5f55\u6253\u5f00\uff1a ").append(backExpLevel).toString();
        bloodLevel = (byte) Game.loadRecord(2);
        new StringBuffer().append("playerBloodNumber\u8bb0\u5f55\u6253\u5f00\uff1a ").append(bloodLevel).toString();
        bottomCount = (byte) Game.loadRecord(4);
        new StringBuffer().append("playerExpNumber\u8bb0\u5f55\u6253\u5f00\uff1a ").append(bottomCount).toString();
        bulletEnergy = (byte) Game.loadRecord(6);
        new StringBuffer().append("playerBulletEnergy\u8bb0\u5f55\u6253\u5f00\uff1a ").append(bulletEnergy).toString();
        gameOver = false;
        fireX = 0;
        fireY = 0;
        ammo = 0;
        jumpY = 0;
        deathX = 0;
        deathY = 0;
        alignMode = 0;
        // Both banks are released together. After this, imageBank is always null, so the images
        // are reloaded on every call.
        if (imageBank != null) {
            imageBank.clear();
            imageBank = null;
            itemList.clear();
            itemList = null;
        }
        Game.collectGarbage();
        if (stageNumber < 7) {
            if (imageBank == null) {

                Engine.openPack("/gameImage.pak");
                imageBank = new ImageList();
                int i;
                for (i = 0; i < 14; i++) {
                    imageBank.addImage(Engine.loadImage(i + 0));
                    new StringBuffer().append("playerStu:").append(i).toString();

                }
                Engine.closePack();
                if (itemList != null) {
                    itemList.clear();

                }
                // Stages 0 to 4 use the first background pack, and 5 and 6 use the second.
                if (stageNumber < 5) {
                    Engine.openPack("/mapBack0.pak");
                } else {
                    Engine.openPack("/mapBack1.pak");

                }
                itemList = new ImageList();
                itemList.addImage(Engine.loadImage(0));
                Engine.closePack();
            }
            if (viewport != null) {
                viewport = null;

            }

            viewport = new TileScene(stageNumber);
            loadScene(stageNumber);
            // With a 240x320 screen, this recenters on (120, 160) with margins of 60 and 80.
            viewport.requestRecenter(screenWidth >> 1, screenHeight >> 1,
                    screenWidth >> 2, screenHeight >> 2);
            display = new NodeChains();

            // Objects are scanned last to first. Each object named "player" spawns a player and
            // its two linked entities.
            for (int i = viewport.objects.length - 1; i >= 0; i--) {

                if (viewport.objects[i].name.equals("player")) {

                    spawnPlayer(3, viewport.objects[i].x, viewport.objects[i].y,
                            (byte) (viewport.objects[i].direction == 8 ? 0 : 1), (byte) 3);
                    fireX = viewport.objects[i].x;
                    fireY = viewport.objects[i].y;
                    new StringBuffer()
                            .append("创建坐标creatPlayerXPos:  ").append(fireX)
                            .append("创建坐标creatPlayerYPos:  ").append(fireY)
                            .toString();

                    // On stage 0 these flags stay set until dialog 3 finishes in state 6.
                    if (stageNumber == 0) {
                        isPaused = true;
                        gameOver = true;

                    }

                    spawnTimedEntity(30, 1, groundY + screenWidth - 54, frameTick + screenHeight,
                            0, 0, 0, (byte) 3);
                    spawnLinkedSimple(24, 0, TileScene.cameraX + 7, TileScene.cameraY + 25,
                            0, (byte) 4, 0, 0);
                }

                new StringBuffer().append("+++++++++++++++ : ").append(viewport.objects[i].name)
                        .toString();

            }

            triggerAllEvents();

            // Dereferences player, so the scene must have yielded one. The camera leads the player
            // by an eighth of the screen width in its facing direction, for example 30 px on a
            // 240-wide screen.
            viewport.updateCamera(
                    ((player.flipState == 1) ? (player.posX - screenWidth / 8)
                            : (player.posX + screenWidth / 8)),
                    player.posY, 100, 100);

            Engine.loadProgress = 100;
            drawCornerIcon();
        }

        // Returns before the stage music at the end, so only track 5 plays here.
        if (stageNumber >= 7) {
            Game.playMusic(5);
            Engine.loadProgress = 100;

            stageNumber = 6;

            Game.saveRecord(1, stageNumber);
            Game.switchScreen(1);

            return;
        }
        Game.playMusic(1);
    }

    private final void centerCameraOnPlayer() {
        if (player != null) {
            viewport.updateCamera(
                    ((player.flipState == 1) ? (player.posX - screenWidth / 8)
                            : (player.posX + screenWidth / 8)),
                    player.posY, 25, 25);

            triggerAllEvents();
        }
    }

    /**
     * Restarts the sprite at frame 0 of the new state before reading its speed row. It always
     * returns true.
     */
    private final boolean applyMovement(AnimatedSprite sprite, int state, int direction, int speedScale) {
        sprite.frameIndex = 0;

        sprite.setAnimation(state, 0);

        int[] values = moveFrames[sprite.setIndex][state];

        int slot = 1;

        // The flag bits decide which speed values follow in the table row.
        int flags = values[0];

        if (Engine.hasFlag(flags, 1)) {

            reverseDirection(sprite, direction);
        }

        // Only one of flags 2 and 4 applies, and it consumes one value. With flags 2|8 and the row
        // {10, 3, 5}, speedX is 3 or -3 by facing, and speedY is speedScale*5 + kickSpeed.
        if (Engine.hasFlag(flags, 2)) {
            int sign = (sprite.flipState == 0) ? 1 : -1;
            sprite.speedX = sign * values[slot++];
        } else if (Engine.hasFlag(flags, 4)) {
            sprite.speedX = direction * values[slot++];
        }

        if (Engine.hasFlag(flags, 8)) {
            sprite.speedY = speedScale * values[slot++] + kickSpeed;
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
        int flags = actionTable[sprite.setIndex][sprite.animationId][0];

        if (Engine.hasFlag(flags, 1)) {
            if (sprite.frameIndex == sprite.frameSequence.length - 1) {
                applyMovement(sprite, actionTable[sprite.setIndex][sprite.animationId][1], direction, speedScale);
            }
        } else if (Engine.hasFlag(flags, 16) && sprite.frameIndex == 0) {
            applyMovement(sprite, actionTable[sprite.setIndex][sprite.animationId][1], direction, speedScale);
        }

        if (Engine.hasFlag(flags, 2)) {
            sprite.nextFrame();
        }

        if (Engine.hasFlag(flags, 4)) {
            sprite.nextFrameLoop();
        }
    }

    public final void updateFrame() {
        frameCount++;

        // An open dialog takes the whole frame. -1 keeps it open, and -2 closes it but leaves
        // Game.activeDialog set. Only 0 clears it.
        if (Game.activeDialog != null) {

            switch (Game.dialogResult()) {

                case -2:
                    Game.closeDialog();

                    drawCornerIcon();
                    break;

                case -1:
                    break;

                case 0:
                    Game.closeDialog();

                    Game.activeDialog = null;

                    drawCornerIcon();

                    break;

                case 1:
                    Game.enterState(2);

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

            if (Game.isKeyDown(-1) || Game.isTouched(ImageFrame.resumeArea)) {

                Game.interrupted = false;

                paused = false;

                if (Game.state != 4 && Game.state != 5) {

                    drawCornerIcon();

                    return;
                }

            }

            return;
        }

        switch (Game.state) {

            case 1:

                if (Game.isKeyDown(65536) || Game.isTouched(ImageFrame.leftSoftArea)) {

                    Game.changeState(2, 0, 0);
                    return;
                }

                if (Game.isKeyDown(131072) || Game.isTouched(ImageFrame.rightSoftArea)) {

                    Game.setOption(true);

                    Game.releaseTouch(ImageFrame.rightSoftArea);

                    Game.releaseTouch(ImageFrame.leftSoftArea);
                }

                centerCameraOnPlayer();

                runGameLoop();
                // When the player's set index is not 3, list 3 is emptied on every frame.
                if (this.player != null && player.setIndex != 3) {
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

                        // Tests the value before decrementing. With bonus 3, checks see 3, 2, 1
                        // and 0, and the fifth check (-1) leaves the state, which is 100 ticks.
                        if (bonus-- < 0) {
                            Game.enterState(2);
                        } else {
                            new StringBuffer()
                                    .append("时间在走: ")
                                    .append(this.bonus)
                                    .toString();
                        }
                    }
                }

                // Confirm resets the four levels to 5 and mirrors them into the player's
                // extraShorts. The index order there differs from the field order.
                if (Game.isKeyDown(327712) || Game.isTouched(ImageFrame.confirmArea)) {

                    backBloodLevel = 5;
                    backExpLevel = 5;
                    bloodLevel = 5;
                    bottomCount = 5;

                    if (player != null) {

                        player.extraShorts[2] = backBloodLevel;
                        player.extraShorts[3] = backExpLevel;
                        player.extraShorts[0] = bloodLevel;
                        player.extraShorts[1] = bottomCount;
                    }

                    bulletEnergy = 0;
                    bossDefeated = false;
                    gameOver = true;
                    jumping = true;

                    if (background != null) {

                        display.remove(9, background);
                        background = null;
                    }

                    Game.setGameState(8);
                    comboCount = 0;

                    if (stageNumber == 5 || stageNumber == 9) {
                        return;
                    }
                    break;
                }

                if (Game.isKeyDown(131072) || Game.isTouched(ImageFrame.backArea)) {

                    Game.enterState(2);

                    if (background != null) {

                        display.remove(9, background);
                        background = null;
                    }
                }

                break;

            case 3:
                break;

            case 4:
            case 5:
                if (hud.handleInput() || Game.isKeyDown(-1)) {

                    Game.leaveState(2);
                    return;
                }
                break;

            case 6:
                updateMovement();
                centerCameraOnPlayer();
                runGameLoop();

                if (hud != null && hud.handleInput()) {

                    // Each confirm shows the next dialog line. Once combo passes the last line,
                    // the dialog id decides what follows.
                    if (combo >= dialogLines.length) {

                        if (dialogId == 16) {

                            // The cursor is saved before the stage advances. The new stage is
                            // stored as record 1, which loadLevel reads back.
                            Game.saveRecord(0, cursor);

                            new StringBuffer()
                                    .append("存储最远关卡号为farthest_stageNumber： ")
                                    .append(cursor).toString();
                            stageNumber++;
                            new StringBuffer()
                                    .append("curStageNumber: ")
                                    .append(stageNumber).toString();
                            Game.saveRecord(1, stageNumber);
                            new StringBuffer()
                                    .append("存入当前关卡: ")
                                    .append(stageNumber).toString();
                            Game.playMusic(3);
                            sendSlots();
                            Game.switchScreen(1);
                            return;
                        }

                        if (dialogId == 3) {
                            isPaused = false;
                            this.gameOver = false;
                        }

                        Game.setGameState(1);
                        return;
                    }

                    hud.layout(dialogLines[combo]);
                    combo++;
                }

                break;

            case 7:
                updateMovement();
                centerCameraOnPlayer();
                runGameLoop();

                // State 7 can be left only when ability bits 0x2 and 0x4 are both set and key -1
                // is down.
                if ((abilityFlags & 0x2) != 0 &&
                        (abilityFlags & 0x4) != 0 &&
                        Game.isKeyDown(-1)) {

                    Game.setGameState(1);
                    return;
                }
                break;

            case 8:
                updateMovement();
                runGameLoop();
                return;

            case 9:
                runGameLoop();
                return;

            case 10:

                return;

            case 11:
                updateMovement();
                runGameLoop();

                // Checked every frame. The player is dropped from list 8 once it is more than 20
                // px above the camera top.
                if (this.player.posY < TileScene.cameraY - 20) {

                    display.remove(8, player);

                    Game.playMusic(5);
                }
                break;
        }
    }

}
