import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements MapResources, Callback, SpriteTable, Runnable {
    private TileScene tileMap;
    private NodeChains spritePool;
    private AnimatedSprite player;
    private AnimatedSprite companion;
    private static int displayX;
    private static int displayY;
    private static int screenWidth;
    private static int screenHeight;
    private int curStageNumber;
    private int stageState;
    private ImageList clearDialog;
    private ImageList errorDialog;
    private ImageList finishDialog;
    private ScrollText gameScroll;
    private short alphaOffset;
    private int dialogId;
    private ImageList progressBar;
    private int scrollY;
    private int frameCount;
    private boolean gamePaused;
    private int respawnX;
    private int respawnY;
    private int attackTimer;
    private int attackStep;
    private boolean physicsPaused;
    private int slideTimer;
    private int bulletEnergy;
    private int difficulty;
    private byte comboCount;
    private int hitCount;
    private int shakeTime;
    private boolean loaded;
    private int[] keyCodes;
    private boolean physicsLock;
    private int ammo;
    private int jumpY;
    private boolean leftFlash;
    private boolean rightFlash;
    private int energyTimer;
    private int ammoTimer;
    private byte shownMaxHealth;
    private byte shownMaxEnergy;
    private byte shownHealth;
    private byte shownEnergy;

    /**
     * Advances one frame. Lists are updated in a fixed order: decorations, blocks, enemies,
     * heroes, shots, mounts, items, list 4, triggers, then camera and HUD.
     */
    private final void runGameLoop() {
        tileMap.updateShake();
        tileMap.updateFlash();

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
                    if (!resolveCollisions(block, 1, 3, 1, false, (byte) 0, (short) 0)
                            && !resolveCollisions(block, 1, 8, 1, false, (byte) 0, (short) 0) || player == null) {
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
                        respawnX = block.posX;
                        respawnY = block.posY - 20;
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
                    applyAnimation(enemy, 6, 0, 0);
                }
                // extraBytes[0] is a per-enemy hold counter. It is decremented every frame and
                // clamped at 0, and the behaviour below runs only once it reaches zero.
                if (--enemy.extraBytes[0] <= 0) {
                    enemy.extraBytes[0] = 0;
                    updateAnimationByState(enemy, 0, 0);
                    // reinforcements dropped in while the wave counter runs
                    if (Engine.tick % 7 == 0 && --shakeTime >= 0) {
                        if (loaded) {
                            if (Engine.randomRange(0, 1) == 0) {
                                spawnLinkedSimple(keyCodes[Engine.randomRange(0, keyCodes.length - 1)],
                                        TileScene.cameraX + (screenWidth >> 2) * shakeTime + 25, TileScene.cameraY, 0, true);
                            } else {
                                spawnEnemy(41, TileScene.cameraX + (screenWidth >> 2) * shakeTime + 25, TileScene.cameraY, 0);
                            }
                        } else {
                            // In the smaller wave each falling shot lands 0 to 2 extra
                            // quarter-screens to the right of its slot, chosen at random.
                            spawnShotSimple(47, TileScene.cameraX + (screenWidth >> 2) * (shakeTime + Engine.randomRange(0, 2)),
                                    TileScene.cameraY, 0, 0, 0);
                        }
                    }
                    // The mask is built once from the animation in effect now, so an
                    // applyAnimation call in one block below does not change which later blocks
                    // run this frame.
                    int stateMask = 1 << enemy.animationId;
                    if (Engine.hasFlag(stateMask, 1)) {
                        enemy.speedX = 0;
                        enemy.speedY = 0;
                        if (enemy.type == 43) {
                            updateAssaultBoss(enemy);
                        } else if (enemy.type == 42) {
                            updateArcher(enemy, (byte) 1);
                        } else {
                            moveAI(enemy, stateMask);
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
                                    applyAnimation(enemy, 8, 0, 0);
                                }
                                break;
                            case 41:
                                enemy.speedX = 0;
                                enemy.speedY = 9;
                                tileMap.resolveCollisions(enemy);
                                // Type 41 falls at 9 px with tile collision until its animation
                                // reaches the last frame.
                                if (enemy.frameIndex == enemy.frameSequence.length - 1) {
                                    applyAnimation(enemy, 6, 0, 0);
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
                                followPlayer(enemy);
                                break;
                            default:
                                break;
                        }
                        if (enemy.type == 43) {
                            updateAssaultBoss(enemy);
                        } else {
                            moveAI(enemy, stateMask);
                        }
                    }
                    if (Engine.hasFlag(stateMask, 4)) {
                        if (enemy.extraBytes[4] >= 1) {
                            enemy.extraBytes[4]--;
                            // shake sideways while hit
                            enemy.setPosition(enemy.posX + (difficulty = -difficulty), enemy.posY);
                        }
                        if (enemy.frameIndex == 2) {
                            enemy.speedX = 0;
                        }
                        // extraBytes[2] lets each enemy spawn this attached sprite only once. It
                        // stays 1 after the spawn.
                        if (enemy.extraBytes[2] == 0) {
                            spawnLinked(21, 0, enemy.posX + enemy.getBoxX(2), enemy.posY + enemy.getBoxY(2), enemy.flipState,
                                    (byte) 3, 0, 0, enemy);
                            enemy.extraBytes[2] = 1;
                        }
                    }
                    if (Engine.hasFlag(stateMask, 8) && enemy.extraBytes[2] == 0) {
                        spawnLinked(22, 0, enemy.posX, enemy.posY, enemy.flipState, (byte) 3, 0, 0, enemy);
                        enemy.extraBytes[2] = 1;
                    }
                    // Post-decrement: the test reads the old value, so extraA 0 only becomes -1
                    // and the switch to animation 6 happens one frame later. With extraA at 30,
                    // set while carried, the exit comes on the 32nd frame after release.
                    if (Engine.hasFlag(stateMask, 16) && enemy.type == 41 && enemy.extraA-- < 0) {
                        enemy.extraA = -1;
                        applyAnimation(enemy, 6, 0, 0);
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
                                applyAnimation(enemy, 6, 0, 0);
                            }
                        } else if (enemy.frameIndex == 1) {
                            enemy.speedY = -11;
                        }
                        resolveCollisions(enemy, 1, 5, 1, false, (byte) 5, (short) 0);
                    }
                    if (Engine.hasFlag(stateMask, 64)) {
                        if (enemy.type == 41) {
                            updateArcher(enemy, (byte) 0);
                        }
                        if (enemy.type == 43) {
                            enemy.speedX = 0;
                            enemy.speedY = 0;
                        }
                        if (enemy.frameIndex == enemy.frameSequence.length - 1) {
                            if (enemy.type == 43) {
                                // On its last death frame the boss leaves two type 23 sprites 40
                                // px apart vertically, and the game moves to state 16.
                                spawnLinked(23, 1, enemy.posX, enemy.posY, 0, (byte) 4, 0, 0, null);
                                spawnLinked(23, 2, enemy.posX, enemy.posY - 40, 0, (byte) 4, 0, 0, null);
                            }
                            // After truncate the local reference is still used for the rest of
                            // this iteration. The later checks read it but do not re-add it.
                            NodeChains.truncate(5, enemyIndex);
                            if (enemy.type == 43) {
                                setState(16);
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
                                updateArcher(enemy, (byte) 2);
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
                                    applyAnimation(enemy, 1, 0, 0);
                                    break;
                                }
                                resolveCollisions(enemy, 1, 0, 1, true, (byte) 0, (short) 0);
                                updateArcher(enemy, (byte) 2);
                                break;
                            case 38:
                                updateArcher(enemy, (byte) 3);
                                if (enemy.frameIndex == 2 && enemy.posX >= TileScene.cameraX
                                        && enemy.posX <= TileScene.cameraX + TileScene.viewWidth) {
                                    // sendInput fires only while the enemy is inside the visible
                                    // width, with no margin.
                                    sendInput((byte) 8, (byte) 8);
                                }
                                break;
                            case 39:
                                enemy.speedX = 0;
                                enemy.speedY = -1;
                                enemy.applySpeed();
                                updateArcher(enemy, (byte) 1);
                                if (enemy.posY <= enemy.extraInts[0]) {
                                    applyAnimation(enemy, 0, 0, 0);
                                }
                                break;
                            case 43:
                                // The boss acts in this state only on frame 6 and on the
                                // second-to-last frame. It stomps only on the second-to-last.
                                if (enemy.frameIndex != 6 && enemy.frameIndex != enemy.frameSequence.length - 2) {
                                    break;
                                }
                                if (enemy.posX >= TileScene.cameraX && enemy.posX <= TileScene.cameraX + TileScene.viewWidth) {
                                    sendInput((byte) 8, (byte) 8);
                                }
                                if (enemy.frameIndex == enemy.frameSequence.length - 2) {
                                    // every third stomp calls a bigger wave
                                    if (hitCount++ >= 2) {
                                        hitCount = 0;
                                        // With the pre-decrement above, 4 yields four
                                        // reinforcement drops and 2 yields two.
                                        shakeTime = 4;
                                        loaded = true;
                                        break;
                                    }
                                    shakeTime = 2;
                                    loaded = false;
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
                    if (enemy.posY >= tileMap.mapPixelHeight + 100
                            || (enemy.posX >= TileScene.cameraX + TileScene.viewWidth + 50 || enemy.posX <= TileScene.cameraX - 50)
                            && enemy.extraBytes[3] == 1 && enemy.animationId == 7) {
                        if (enemy.attachedTo != null) {
                            NodeChains.unlink(enemy);
                        }
                        // Type 42 leaving this way gives back one unit of comboCount.
                        if (enemy.type == 42) {
                            comboCount--;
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
                        tileMap.resolveCollisions(enemy);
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
                attackTimer = 0;
                // attackTimer and attackStep carry this frame's horizontal and vertical input as
                // -1, 0 or +1. Holding both keys of a pair cancels to 0.
                attackStep = 0;
                if (Game.state == 1) {
                    // While gamePaused is set the hero walks right with no vertical input,
                    // whatever is held.
                    if (gamePaused) {
                        attackTimer = 1;
                    } else if (!physicsPaused) {
                        attackTimer = (Game.isHeld(16402) ? -1 : 0) + (Game.isHeld(32840) ? 1 : 0);
                        attackStep = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
                    } else {
                        // controls reversed
                        attackTimer = (Game.isHeld(16402) ? 1 : 0) + (Game.isHeld(32840) ? -1 : 0);
                        attackStep = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
                    }
                    int inputX = attackTimer;
                    int inputY = attackStep;
                    // The action button maps the current animation to its action form: 0/1→10,
                    // 5/6→11, 15–18→19, 20/21→22. Animation 23 ignores it.
                    if (hero.animationId != 23 && Game.isPressed(262176)) {
                        switch (hero.animationId) {
                            case 0:
                            case 1:
                                applyAnimation(hero, 10, inputX, inputY);
                                break;
                            case 5:
                            case 6:
                                applyAnimation(hero, 11, inputX, inputY);
                                break;
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                                applyAnimation(hero, 19, inputX, inputY);
                                break;
                            case 20:
                            case 21:
                                applyAnimation(hero, 22, inputX, inputY);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Post-decrement: a value of n keeps physicsPaused (reversed controls) set for n+1
                // frames. The counter then rests at -1. The mount loop below also writes
                // physicsPaused.
                if (hero.extraBytes[2]-- >= 0) {
                    physicsPaused = true;
                } else {
                    hero.extraBytes[2] = -1;
                    physicsPaused = false;
                }
                updateAnimationByState(hero, attackTimer, attackStep);
                int moveX = attackTimer;
                int moveY = attackStep;
                int stateMask = 1 << hero.animationId;
                if (Engine.hasFlag(stateMask, 1)) {
                    hero.setOffset(10, 40);
                    hero.speedX = 0;
                    // Order matters: sideways with up input reaches 5 after 1 and 20, and a
                    // falling hero (speedY > 0) reaches 21 last.
                    if (moveX != 0) {
                        applyAnimation(hero, 1, moveX, moveY);
                    }
                    if (moveY == 1) {
                        applyAnimation(hero, 2, moveX, moveY);
                    }
                    if (moveY == -1) {
                        applyAnimation(hero, 20, moveX, moveY);
                    }
                    if (moveX != 0 && moveY == -1) {
                        applyAnimation(hero, 5, moveX, moveY);
                    }
                    if (hero.speedY > 0) {
                        applyAnimation(hero, 21, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 2)) {
                    hero.speedX = moveX * 5;
                    if (moveX == 0) {
                        applyAnimation(hero, 0, moveX, moveY);
                    }
                    if (moveY == 1) {
                        applyAnimation(hero, 2, moveX, moveY);
                    }
                    if (moveY == -1) {
                        applyAnimation(hero, 20, moveX, moveY);
                    }
                    if (moveX != 0 && moveY == -1) {
                        applyAnimation(hero, 5, moveX, moveY);
                    }
                    if (hero.speedY > 0) {
                        applyAnimation(hero, 21, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 4)) {
                    hero.speedX = 0;
                    hero.setOffset(10, 20);
                    if (!resolveCollisions(hero, 1, 0, 1, true, (byte) 0, (short) 0) && moveY == -1) {
                        applyAnimation(hero, 0, moveX, moveY);
                    }
                    if (moveX != 0) {
                        applyAnimation(hero, 4, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 16)) {
                    // Bit 16 moves at 2 px/frame (moveX << 1).
                    hero.speedX = moveX << 1;
                    if (moveX == 0 || reverseDirection(hero, moveX)) {
                        applyAnimation(hero, 2, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 8)) {
                    hero.speedX = 0;
                }
                if (Engine.hasFlag(stateMask, 1048576)) {
                    hero.speedX = moveX * 6;
                    if (hero.speedY >= 0) {
                        applyAnimation(hero, 21, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 32)) {
                    hero.speedX = hero.flipState == 0 ? 6 : -6;
                    if (hero.speedY >= 0) {
                        applyAnimation(hero, 6, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 2097152)) {
                    hero.speedX = moveX * 6;
                    if (hero.speedY == 0 && hero.animationId != 11) {
                        applyAnimation(hero, 0, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 64)) {
                    hero.speedX = hero.flipState == 0 ? 6 : -6;
                    if (hero.speedY == 0 && hero.animationId != 11) {
                        applyAnimation(hero, 0, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 128)) {
                    // Knockback pushes 2 px/frame against the facing until the hero lands.
                    hero.speedX = hero.flipState == 0 ? -2 : 2;
                    if (hero.speedY == 0) {
                        applyAnimation(hero, 0, 0, 0);
                    }
                }
                // On the last frame of the death animation the hero is removed from list 3. During
                // play (state 1) the game moves to state 2.
                if (Engine.hasFlag(stateMask, 512) && hero != null && hero.frameIndex == hero.frameSequence.length - 1) {
                    if (hero.attachedTo != null) {
                        NodeChains.unlink(hero);
                    }
                    spritePool.remove(3, hero);
                    if (Game.state == 1) {
                        Game.goTo(2);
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
                        resolveCollisions(hero, 2, 5, 1, false, (byte) 4, (short) 0);
                    }
                }
                if (Engine.hasFlag(stateMask, 4194304)) {
                    hero.speedX = moveX * 6;
                    if (hero.frameIndex == 2) {
                        resolveCollisions(hero, 2, 5, 1, false, (byte) 2, (short) 0);
                    }
                }
                if (Engine.hasFlag(stateMask, 2048)) {
                    // Airborne, the hero drifts 6 px forward. Grounded, it stands still.
                    hero.speedX = hero.speedY != 0 ? hero.flipState == 0 ? 6 : -6 : 0;
                    if (hero.frameIndex == 2) {
                        resolveCollisions(hero, 2, 5, 1, false, (byte) 2, (short) 0);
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
                        applyAnimation(hero, 16, moveX, moveY);
                    }
                    if (moveY == -1) {
                        applyAnimation(hero, 17, moveX, moveY);
                    }
                    if (hero.speedY > 0) {
                        applyAnimation(hero, 18, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 65536)) {
                    hero.speedX = moveX * 5;
                    if (moveX == 0) {
                        applyAnimation(hero, 15, moveX, moveY);
                    }
                    if (moveY == -1) {
                        applyAnimation(hero, 17, moveX, moveY);
                    }
                    if (hero.speedY > 0) {
                        applyAnimation(hero, 18, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 131072)) {
                    hero.speedX = moveX * 6;
                    if (hero.speedY >= 0) {
                        applyAnimation(hero, 18, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 262144)) {
                    hero.speedX = moveX * 6;
                    if (hero.speedY == 0) {
                        applyAnimation(hero, 15, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 524288)) {
                    hero.speedX = 0;
                    if (hero.attachedTo != null) {
                        // Releases the carried sprite 27 px above the hero, in animation 5, and
                        // unlinks it.
                        hero.attachedTo.setPosition(hero.posX, hero.posY - 27);
                        applyAnimation(hero.attachedTo, 5, moveX, moveY);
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
                        spritePool.remove(3, hero);
                        if (Game.state == 1) {
                            Game.goTo(2);
                        }
                    }
                }
                if (hero.posY >= tileMap.mapPixelHeight + 100) {
                    NodeChains.truncate(3, heroIndex);
                    if (hero.attachedTo != null) {
                        NodeChains.unlink(hero);
                    }
                    removeFallen(hero, 3);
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
                    tileMap.resolveCollisions(hero);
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
                    updateArcher(shot, (byte) 0);
                    if (shot.animationId == 0) {
                        if (shot.nextFrame()) {
                            shot.setAnimation(1, 0);
                        }
                    } else {
                        if (shot.nextFrame() && shot != null) {
                            NodeChains.truncate(6, shotIndex);
                        }
                        shot.speedX = shot.flipState == 0 ? 2 : -2;
                        shot.speedY = Engine.randomRange(-1, 1);
                    }
                    break;
                case 45:
                    shot.nextFrameLoop();
                    shot.speedX = shot.flipState == 0 ? 5 : -5;
                    tileMap.resolveCollisions(shot);
                    updateArcher(shot, (byte) 0);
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
                            updateArcher(shot, (byte) 0);
                        }
                    } else {
                        shot.nextFrameLoop();
                        updateArcher(shot, (byte) 0);
                    }
                    if (resolveCollisions(shot, 1, 4, 2, false, (byte) 0, (short) 0)) {
                        NodeChains.truncate(6, shotIndex);
                    }
                    break;
                case 47:
                    shot.speedY = 9;
                    tileMap.resolveCollisions(shot);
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
                    updateArcher(shot, (byte) 0);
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
                    if (!physicsPaused) {
                        moveX = (Game.isHeld(16402) ? -1 : 0) + (Game.isHeld(32840) ? 1 : 0);
                        moveY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
                    } else {
                        moveX = (Game.isHeld(16402) ? 1 : 0) + (Game.isHeld(32840) ? -1 : 0);
                        moveY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
                    }
                    // Only a mount with nonzero extraA drives physicsPaused. Post-decrement here
                    // gives n frames for a value of n, and the counter rests at 0.
                    if (mount.extraA != 0) {
                        if (mount.extraBytes[2]-- > 0) {
                            physicsPaused = true;
                        } else {
                            mount.extraBytes[2] = 0;
                            physicsPaused = false;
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
                                    applyAnimation(mount, 5, moveX, moveY);
                                    break;
                                }
                                player.extraShorts[1] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                updateAnimationByState(mount, moveX, moveY);
                int stateMask = 1 << mount.animationId;
                // typeMask bits: 0x10 is type 4, 0x20 is type 5, 0x40 is type 6.
                int typeMask = 1 << mount.type;
                if (Engine.hasFlag(stateMask, 1)) {
                    mount.speedX = 0;
                    if (moveX != 0) {
                        applyAnimation(mount, 1, moveX, moveY);
                    }
                    if ((typeMask & 0x40) != 0) {
                        if (mount.animationId != 5 && moveY == -1) {
                            applyAnimation(mount, 2, moveX, moveY);
                        }
                    } else if (moveY == -1) {
                        applyAnimation(mount, 2, moveX, moveY);
                    }
                    if (mount.speedY > 0) {
                        applyAnimation(mount, 3, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 2)) {
                    // Bit 2 walks at 4 px/frame (moveX << 2).
                    mount.speedX = moveX << 2;
                    if (moveX == 0) {
                        applyAnimation(mount, 0, moveX, moveY);
                    }
                    if ((typeMask & 0x40) != 0) {
                        if (mount.animationId != 5 && moveY == -1) {
                            applyAnimation(mount, 2, moveX, moveY);
                        }
                    } else if (moveY == -1) {
                        applyAnimation(mount, 2, moveX, moveY);
                    }
                    if (mount.speedY > 0) {
                        applyAnimation(mount, 3, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 4)) {
                    mount.speedX = moveX * 6;
                    if (mount.speedY >= 0) {
                        applyAnimation(mount, 3, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 8)) {
                    mount.speedX = moveX * 6;
                    if (mount.speedY == 0) {
                        applyAnimation(mount, 0, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 16)) {
                    mount.speedX = mount.flipState == 0 ? -4 : 4;
                    if (mount.speedY == 0) {
                        applyAnimation(mount, 0, moveX, moveY);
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
                                applyAnimation(mount, 6, moveX, moveY);
                            }
                        } else {
                            slideTimer = 10;
                            applyAnimation(mount, 0, moveX, moveY);
                        }
                        resolveCollisions(mount, 2, 5, 1, false, (byte) 2, (short) 0);
                    }
                }
                if (Engine.hasFlag(stateMask, 64)) {
                    if ((typeMask & 0x40) != 0) {
                        mount.speedX = mount.flipState == 0 ? 8 : -8;
                        resolveCollisions(mount, 2, 5, 1, false, (byte) 0, (short) 0);
                    }
                    if (mount.speedY == 0) {
                        slideTimer = 10;
                        applyAnimation(mount, 0, moveX, moveY);
                    }
                }
                if (Engine.hasFlag(stateMask, 128)) {
                    mount.speedX = mount.flipState == 0 ? -4 : 4;
                    // second landing ends the bounce
                    if (mount.bounceFlag == 1 && mount.speedY == 0) {
                        slideTimer = 10;
                        mount.bounceFlag = 0;
                        applyAnimation(mount, 0, moveX, moveY);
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
                        Game.goTo(2);
                    }
                }
                if (mount.posY >= tileMap.mapPixelHeight + 100) {
                    removeFallen(mount, 8);
                }
                int moveMask = 1 << mount.animationId;
                mount.speedY += 3;
                // 0xf: mount animations 0–3 turn to follow horizontal input.
                if ((moveMask & 0xf) != 0) {
                    reverseDirection(mount, moveX);
                }
                tileMap.resolveCollisions(mount);
                if (mount.type == 6 && mount.animationId == 5 && mount.speedX == 0) {
                    slideTimer = 10;
                    applyAnimation(mount, 7, moveX, moveY);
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
                        if ((resolveCollisions(item, 2, 3, 1, false, (byte) 0, (short) 0)
                                || resolveCollisions(item, 2, 8, 1, false, (byte) 0, (short) 0)) && item.type != 15) {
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
                                            spritePool.remove(7, NodeChains.nodeLists[7][triggerIndex]);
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
                                applyAnimation(player, 0, 0, 0);
                                Game.playCue(9);
                            }
                        } else if (Game.state == 9) {
                            if (Game.isHeld(262176)) {
                                // charge energy while the button is held
                                if (frameCount % 4 == 0) {
                                    player.extraShorts[1]++;
                                }
                                if (player.extraShorts[1] >= shownMaxEnergy) {
                                    player.extraShorts[1] = shownMaxEnergy;
                                }
                                // physicsLock latches so effect 25 spawns once per hold. Releasing
                                // clears it and plays cue 1 on every frame the button is up.
                                if (!physicsLock) {
                                    physicsLock = true;
                                    spawnEffect(25, 0, player.posX, player.posY, player.flipState, (byte) 4, 0, 0);
                                }
                            } else {
                                physicsLock = false;
                                Game.playCue(1);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // updateEnemyAI gets the index so it can remove its own entry.
        int aiIndex = NodeChains.nodeLists[4].length;
        while (--aiIndex >= 0) {
            updateEnemyAI(NodeChains.nodeLists[4][aiIndex], aiIndex);
        }
        updateDecorations();
        updateTriggerState();

        // triggers, dialogs and stage exits
        int triggerIndex = NodeChains.nodeLists[7].length;
        while (--triggerIndex >= 0) {
            AnimatedSprite trigger = NodeChains.nodeLists[7][triggerIndex];
            switch (trigger.type) {
                case 31:
                    trigger.visible = false;
                    if (Game.state == 1 && player != null && player.posX >= trigger.posX && trigger.extraBytes[0] == 0) {
                        Game.playCue(8);
                        // ammo keeps the flags returned by computeFacing. Bit 4 turns the player
                        // to flip state 1, and in state 8 bits 2 and 4 pick which side of the
                        // trigger jumpY must reach.
                        ammo = computeFacing(trigger, false);
                        if (player.flipState != 1 && Engine.hasFlag(ammo, 4)) {
                            player.toggleFlip(1);
                            applyAnimation(player, 0, 0, 0);
                        }
                    }
                    if (Game.state == 8 && (Engine.hasFlag(ammo, 2) && jumpY >= trigger.posX
                            || Engine.hasFlag(ammo, 4) && jumpY <= trigger.posX)) {
                        computeFacing(trigger, true);
                    }
                    break;
                case 32:
                    trigger.visible = false;
                    // Dialog triggers fire within ±30 px across and ±50 px vertically, and are
                    // removed so they fire once.
                    if (player != null && Math.abs(player.posX - trigger.posX) <= 30 && Math.abs(player.posY - trigger.posY) <= 50) {
                        dialogId = trigger.extraA;
                        NodeChains.truncate(7, triggerIndex);
                        Game.playCue(6);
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
                            && Game.isPressed(262176)) {
                        applyAnimation(player, 0, 0, 0);
                        if (trigger.type == 34) {
                            curStageNumber = trigger.extraBytes[0];
                            new StringBuffer("curStageNumber: ").append(curStageNumber).toString();
                            // The stage number is saved before the move to state 3.
                            Game.save(1, curStageNumber);
                            new StringBuffer("\u5b58\u5165\u5f53\u524d\u5173\u5361: ").append(curStageNumber).toString();
                            Game.goTo(3);
                        } else {
                            dialogId = 23;
                            Game.playCue(6);
                        }
                        sendSlots();
                        Game.clearCue(1);
                    }
                    break;
                default:
                    break;
            }
        }
        updateCamera();
        updateStatus();

        // cache the player's stats for the HUD
        if (player != null) {
            shownMaxHealth = (byte) player.extraShorts[2];
            shownMaxEnergy = (byte) player.extraShorts[3];
            shownHealth = (byte) player.extraShorts[0];
            shownEnergy = (byte) player.extraShorts[1];
        }
        // energyTimer only advances on even frames, so four steps take 8 frames before maximum
        // health rises by one, up to 10.
        if (leftFlash && frameCount % 2 == 0) {
            energyTimer++;
            if (energyTimer >= 4) {
                energyTimer = 0;
                leftFlash = false;
                player.extraShorts[2]++;
                if (player.extraShorts[2] >= 10) {
                    player.extraShorts[2] = 10;
                }
            }
        }
        // Same 8-frame delay for maximum energy, also capped at 10.
        if (rightFlash && frameCount % 2 == 0) {
            ammoTimer++;
            if (ammoTimer >= 4) {
                ammoTimer = 0;
                rightFlash = false;
                player.extraShorts[3]++;
                if (player.extraShorts[3] >= 10) {
                    player.extraShorts[3] = 10;
                }
            }
        }
    }
}
