import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements MapResources, Callback, SpriteTable, Runnable {
    private TileScene viewport;
    private NodeChains display;
    private AnimatedSprite player;
    private AnimatedSprite target;
    private static int frameTick;
    private static int screenHeight;
    private int stageNumber;
    private int cursor;
    private ImageList cursor2;
    private ImageList overlay;
    private ScrollText hud;
    private short combo;
    private int dialogId;
    private ImageList activeItem;
    private int scrollOffset;
    private String[] labels;
    private boolean isPaused;
    private int deathX;
    private int deathY;
    private boolean jumping;
    private int bulletEnergy;
    private int dragX;
    private int dragY;
    private byte keyState;
    private byte comboCount;
    private AnimatedSprite bossSprite;
    private AnimatedSprite background;
    private int flags;
    private int hitCount2;
    private int comboCount2;
    private boolean gameOver;
    private byte backBloodLevel;
    private byte backExpLevel;
    private byte bloodLevel;
    private byte bottomCount;

    private final void setState(int state) {
        this.dialogId = state;
        Game.setMode(6);
    }

    private final void spawnProjectile(int id, int x, int y, int animation, byte flip, byte kind) {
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
     * Stat slots are 2 bloodLevel, 3 backBloodLevel, 4 bottomCount, 5 backExpLevel and 6
     * bulletEnergy.
     */
    private final void sendSlots() {
        Game.setStat(3, backBloodLevel);
        Game.setStat(5, backExpLevel);
        Game.setStat(2, bloodLevel);
        Game.setStat(4, bottomCount);
        Game.setStat(6, bulletEnergy);
    }

    private final void spawnPlayer(int unused, int x, int y, byte keys, byte kind) {
        AnimatedSprite sprite = AnimatedSprite.create(3, x, y, (byte) 3);
        keyState = keys;
        sprite.type = 3;
        sprite.extraBytes = new byte[3];
        sprite.extraShorts = new short[4];
        // Player is reassigned before the attachedTo check below, so that check looks at the new
        // sprite.
        player = sprite;
        // Index 0 is the counter damageEntity decrements; indices 1 to 3 copy the other level
        // fields.
        sprite.extraShorts[0] = bloodLevel;
        sprite.extraShorts[1] = bottomCount;
        sprite.extraShorts[2] = backBloodLevel;
        sprite.extraShorts[3] = backExpLevel;
        if (keys == 1) {
            sprite.toggleFlip(1);
        }
        sprite.setOffset(10, 40);
        if(isPaused){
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
     * Each call takes exactly one point from extraShorts[0], whatever amount is. Amount is passed
     * to display.remove as the chain argument. From 3 the count drops to 2 and the else branch
     * runs; from 1 or 0 it ends clamped at 0.
     */
    private final void damageEntity(AnimatedSprite sprite, int amount) {
        if (--sprite.extraShorts[0] <= 0) {
            sprite.extraShorts[0] = 0;
            if (Game.mode == 1) {
                Game.switchMode(2);
            }
        } else {
            deathX = player.posX;
            deathY = player.posY;
            new StringBuffer("死亡坐标remmenberPlayerDeadXPos ： ").append(deathX).toString();
            new StringBuffer("死亡坐标remmenberPlayerDeadYPos ： ").append(deathY).toString();
            display.remove(amount, sprite);

            Game.setMode(8);
            gameOver = true;
            jumping = true;
        }
    }

    /**
     * spawnPlayer must come before applyMovement, because it replaces player with the new sprite.
     */
    private final void respawnPlayer(int x, int y) {
        spawnLinkedSimple(20, 0, x, y, 0, (byte) 4, 0, 0);
        spawnPlayer(3, x, y, (byte) 0, (byte) 3);
        applyMovement(player, 12, 0, 0);
        // While this stays positive, the selector in updateAi ignores every key. Index 1 exists
        // because spawnPlayer allocates three bytes.
        player.extraBytes[1] = (byte)66;
        gameOver = false;
        Game.setMode(1);
        jumping = false;
    }

    /**
     * Replaces player the same way spawnPlayer does, but on chain 8. It leaves type unassigned,
     * does not unlink anything and ignores kind.
     */
    private final void spawnActor(int id, int x, int y, byte keys, byte kind) {
        byte keyCopy = keys;
        int yCopy = y;
        int xCopy = x;
        int idCopy = id;
        GameCanvas canvas = this;
        canvas.keyState = keyCopy;
        int type = 3;
        AnimatedSprite sprite = AnimatedSprite.create(idCopy, xCopy, yCopy, (byte) type);
        sprite.extraBytes = new byte[3];
        sprite.extraShorts = new short[4];
        sprite.extraShorts[0] = canvas.bloodLevel;
        sprite.extraShorts[1] = canvas.bottomCount;
        sprite.extraShorts[2] = canvas.backBloodLevel;
        sprite.extraShorts[3] = canvas.backExpLevel;
        if (keyCopy == 1) {
            sprite.toggleFlip(1);
        }
        canvas.player = sprite;
        sprite.setOffset(10, 40);
        NodeChains.append(8, sprite);
    }

    private final void spawnTimedEntity(int id, int animation, int x, int y, int flip, int unused, int speedY, byte kind) {
        // If creation fails, the trace is printed and nothing is appended to chain 4.
        try {
            AnimatedSprite sprite = AnimatedSprite.create(id, x, y, kind);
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
     * third runs. The tick argument is used as the sprite's index in chain 4 for removal.
     */
    private final void updateAi(AnimatedSprite sprite, int tick) {
        if (--sprite.extraBytes[0] > 0) return;
        sprite.extraBytes[0] = 0;
        switch (sprite.type) {
            case 27: {
                if (sprite.nextFrame()) {
                    NodeChains.removeAt(4, tick);
                } else {
                    sprite.applySpeed();
                    resolveCollisions(sprite, 2, 5, 1, false, (byte) 0, (short) 1);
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
                    if (resolveCollisions(sprite, 2, 5, 1, true, (byte) 0, (short) 0)) {
                        NodeChains.removeAt(4, tick);
                        return;
                    }
                    break;
                }
                NodeChains.removeAt(4, tick);
                return;
            }
            case 29: {
                // Collisions are still resolved on the same update in which the sprite was
                // removed.
                if (sprite.posX <= TileScene.cameraX + TileScene.viewWidth + 20 && sprite.posX >= TileScene.cameraX - 20) {
                    sprite.speedX = sprite.flipState == 0 ? 15 : -15;
                    sprite.applySpeed();
                } else {
                    NodeChains.removeAt(4, tick);
                }
                resolveCollisions(sprite, 2, 5, 1, false, (byte) 4, (short) 0);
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
                if (((bits = 1 << sprite.animationId) & 2) != 0 && Game.mode == 1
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
                            keyState = player.flipState;
                        }
                        if (Game.isHeld(1) && player.animationId != 13) {
                            applyMovement(player, 13, 0, 0);
                            sprite.extraB = 3;
                            keyState = player.flipState;
                        }
                        if (Game.isHeld(1024) && player.animationId != 13) {
                            applyMovement(player, 13, 0, 0);
                            sprite.extraB = 4;
                            keyState = player.flipState;
                        }
                    }
                    // The swap fires on the second-to-last frame of animation 13. markRespawnPoint
                    // must run first because it stores dragX/dragY, which spawnActor then uses as
                    // the new position.
                    if (player.type == 3 && player.animationId == 13 && player.frameIndex == player.frameSequence.length - 2) {
                        markRespawnPoint(false);
                        if (sprite.extraB == 2) {
                            sprite.setAnimation(2, 0);
                            spawnActor(4, dragX, dragY, keyState, (byte) 3);
                        }
                        if (sprite.extraB == 3) {
                            sprite.setAnimation(3, 0);
                            spawnActor(6, dragX, dragY, keyState, (byte) 3);
                        }
                        if (sprite.extraB == 4) {
                            sprite.setAnimation(4, 0);
                            spawnActor(5, dragX, dragY, keyState, (byte) 3);
                        }
                        applyMovement(player, 2, 0, -1);
                    }
                }
                if ((bits & 28) != 0 && (player.animationId == 0 || player.animationId == 1) && Game.mode == 1 && player != null && player.extraBytes[1] <= 0) {
                    // Mask 640 returns to the base player. markRespawnPoint(true) takes the
                    // current sprite off chain 8, where spawnActor put it.
                    if (Game.isHeld(640)) {
                        markRespawnPoint(true);
                        keyState = player.flipState;
                        sprite.setAnimation(1, 0);
                        spawnPlayer(3, dragX, dragY, keyState, (byte) 3);
                        applyMovement(player, 20, 0, -1);
                    }
                    // The extraB check stops a held key from respawning the form already in use.
                    if (Game.isHeld(2048) && sprite.extraB != 2) {
                        keyState = player.flipState;
                        markRespawnPoint(true);
                        sprite.extraB = 2;
                        sprite.setAnimation(2, 0);
                        spawnActor(4, dragX, dragY, keyState, (byte) 3);
                        applyMovement(player, 2, 0, -1);
                    }
                    if (Game.isHeld(1) && sprite.extraB != 3) {
                        keyState = player.flipState;
                        markRespawnPoint(true);
                        sprite.extraB = 3;
                        sprite.setAnimation(3, 0);
                        spawnActor(6, dragX, dragY, keyState, (byte) 3);
                        applyMovement(player, 2, 0, -1);
                    }
                    if (Game.isHeld(1024) && sprite.extraB != 4) {
                        keyState = player.flipState;
                        markRespawnPoint(true);
                        sprite.extraB = 4;
                        sprite.setAnimation(4, 0);
                        spawnActor(5, dragX, dragY, keyState, (byte) 3);
                        applyMovement(player, 2, 0, -1);
                    }
                }
                break;
            }
        }
    }

    /**
     * Dead selects chain 8 (spawnActor sprites); otherwise chain 3 (spawnPlayer sprites). The
     * position is copied before the sprite is removed.
     */
    private final void markRespawnPoint(boolean dead) {

        spawnLinkedSimple(20, 0, player.posX, player.posY, player.flipState, (byte) 4, 0, 0);
        dragX = player.posX;
        dragY = player.posY;
        display.remove(dead ? 8 : 3, player);
    }

    private final void spawnItem(int id, int x, int y, int flip, byte kind) {
        AnimatedSprite sprite = AnimatedSprite.create(id, x, y, kind);
        if (flip == 1) {
            sprite.toggleFlip(1);
        }
        sprite.extraBytes = new byte[5];
        // updateEnemy decrements extraBytes[1] before testing, so 10 delays the first decision
        // until the 11th call.
        sprite.extraBytes[1] = 10;
        sprite.extraBytes[2] = 0;
        sprite.extraBytes[3] = (byte) 0;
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
            sprite.extraBytes[3] = (byte) 0;
            sprite.extraBytes[2] = 1;
        }
        if (sprite.type == 41) {
            sprite.extraBytes[3] = (byte) 1;
            sprite.extraBytes[2] = 1;
            sprite.setAnimation(1, 0);
        }
        if (sprite.type == 42) {
            sprite.extraBytes[3] = (byte) 0;
            sprite.extraBytes[2] = 1;
            sprite.extraShorts[0] = 0;
            // Counts type 42 spawns; as a byte it wraps after 127.
            comboCount = (byte) (comboCount + 1);
        }
        if (sprite.type == 43) {
            sprite.extraShorts[0] = 7;
            // Both dialogs go through setState, which also switches Game to mode 6.
            if (stageNumber == 0) {
                bossSprite = sprite;
                setState(10);
            }
            if (stageNumber == 4) {
                setState(14);
            }
            applyMovement(player, 0, 0, 0);
        }
        sprite.setOffset(10, 40);
        NodeChains.append(5, sprite);
    }

    private final void spawnItemDefault(int id, int x, int y, int flip) {
        spawnItem(id, x, y, flip, (byte) 2);
    }

    private final void updateEnemy(AnimatedSprite sprite, int tick) {
        if (--sprite.extraBytes[1] >= 0) {
            resolveCollisions(sprite, 1, 0, 1, true, (byte) 0, (short) 0);
        } else {
            sprite.extraBytes[1] = (byte) Engine.randomInt(10, 15);
            byte roll = (byte) Engine.randomInt(0, 1);
            switch (sprite.type) {
                case 35: {
                    if (player != null && Math.abs(player.posX - sprite.posX) <= 35 && Game.mode == 1) {
                        applyMovement(sprite, Engine.randomInt(0, 2) <= 1 ? 8 : 0, 0, 0);
                    }
                    // 258 is bits 1 and 8 together. Both must be clear in tick, so tick 4 passes
                    // and tick 2 or 256 does not.
                    if (roll == 0 && (tick & 258) == 0) {
                        applyMovement(sprite, 1, 0, 0);
                    }
                    break;
                }
                case 38: {
                    if (roll == 0 && player != null && Math.abs(player.posY - sprite.posY) <= 50 && Game.mode == 1) {
                        faceTowardPlayer(sprite);
                        applyMovement(sprite, 8, 0, 0);
                    }
                    break;
                }
                case 36: {
                    if (roll == 0 && player != null && Math.abs(player.posY - sprite.posY) <= 20) {
                        if (Game.mode == 1) {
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
        if (sprite.type == 37 && player != null && Math.abs(player.posX - sprite.posX) <= 50 && Math.abs(sprite.posY - player.posY) < 20 && Game.mode == 1 && sprite.animationId != 8) {
            applyMovement(sprite, 8, 0, 0);
        }
        if (sprite.type == 39) {
            applyStatus(sprite, (byte) 1);
        }
    }

    /**
     * extraA is decremented only in the play branch, after the comparison. After a reset to 40 the
     * sprite next acts on the 42nd call (40 down to 0 all fail the check).
     */
    private final void updateChaser(AnimatedSprite sprite) {
        // Outside play mode, or on stage 0, the sprite drops back to animation 0 at its
        // second-to-last frame.
        if (stageNumber == 0 || Game.mode != 1) {
            if (sprite.frameIndex == sprite.frameSequence.length - 2) {
                applyMovement(sprite, 0, 0, 0);
            }
        } else if (Game.mode == 1 && sprite.extraA-- < 0) {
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
     * Any exception is swallowed. Nothing is appended then, and target and background keep their
     * old values.
     */
    private final void spawnLinked(int id, int animation, int x, int y, int flip, byte kind, int speedX, int speedY, AnimatedSprite parent) {
        try {
            AnimatedSprite linked = AnimatedSprite.create(id, x, y, kind);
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
                target = linked;
            }
            if (id == 26) {
                background = linked;
            }
            NodeChains.append(9, linked);
        } catch (Exception _e) {
        }
    }

    /**
     * Only id, x, y, flip and kind are used. Ids 21 and 22 reach NodeChains.link with a null
     * parent.
     */
    private final void spawnLinkedSimple(int id, int unused, int x, int y, int flip, byte kind, int unusedA, int unusedB) {
        spawnLinked(id, 0, x, y, flip, kind, 0, 0, null);
    }

    private final void spawnFlagged(int id, int x, int y, int flip, boolean flag) {
        try {
            AnimatedSprite sprite = AnimatedSprite.create(id, x, y, (byte) 2);
            if (flip == 1) {
                sprite.toggleFlip(1);
            }
            sprite.extraBytes = new byte[2];
            sprite.extraBytes[1] = (byte) (flag ? 1 : 0);

            NodeChains.append(2, sprite);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void spawnPlain(int id, int x, int y, int flip) {
        spawnFlagged(id, x, y, flip, false);
    }

    private final void spawnSupport(int x, int y, int animation, byte unused) {
        AnimatedSprite sprite = AnimatedSprite.create(33, x, y, (byte) 4);
        sprite.setAnimation(animation, 0);
        sprite.extraBytes = new byte[1];
        sprite.extraBytes[0] = (byte) 0;
        NodeChains.append(7, sprite);
    }

    private final void spawnDrop(int id, int x, int y, int unused, int flip, byte kind) {
        AnimatedSprite sprite = AnimatedSprite.create(id, x, y, kind);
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

    private final void spawnTrigger(int id, int x, int y, int unused, int variant, byte kind, int value) {
        AnimatedSprite sprite = AnimatedSprite.create(id, x, y, kind);
        sprite.extraBytes = new byte[1];
        sprite.extraShorts = new short[1];
        sprite.extraInts = new int[2];
        if (id == 54) {
            // Variant 10 maps to 2, 9 to 1 and anything else to 0. The value is cut to a short.
            if (variant == 10) {
                sprite.extraBytes[0] = (byte) 2;
            } else if (variant == 9) {
                sprite.extraBytes[0] = (byte) 1;
            } else {
                sprite.extraBytes[0] = (byte) 0;
            }
            sprite.extraShorts[0] = (short) value;
            setMoveParams(sprite, 0, 5);
        }
        if (id == 55) {
            sprite.extraInts[0] = x;
            sprite.extraInts[1] = y;
            sprite.setOffset(70, 20);
        }
        if (id == 56) {
            sprite.extraA = value;
            sprite.extraB = 0;
        }
        if (id == 58) {
            sprite.extraInts[0] = x;
            sprite.extraInts[1] = y;
            sprite.setOffset(60, 20);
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
    private final int computeFacing(AnimatedSprite sprite, boolean notify) {
        boolean flag = true;
        GameCanvas canvas = this;
        // Every call sets gameOver and stores the sprite's position in hitCount2/comboCount2.
        canvas.gameOver = flag;
        canvas.hitCount2 = sprite.posX;
        canvas.comboCount2 = sprite.posY;
        // The reset makes the result depend on this call alone. A flipState other than 0 or 1
        // returns 0.
        canvas.flags = 0;
        if (sprite.flipState == 0) canvas.flags |= 2;
        if (sprite.flipState == 1) canvas.flags |= 4;
        if (notify) display.remove(7, sprite);
        return canvas.flags;
    }

}
