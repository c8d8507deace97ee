import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
        implements MapResources, Callback, SpriteTable, Runnable {
    private TileScene viewport;
    private AnimatedSprite player;
    private AnimatedSprite target;
    private static int groundY, frameTick;
    private static int screenWidth, screenHeight;
    private int stageNumber;
    private int selectedMission;
    private ImageList cursor2;
    private ImageList imageBank, scoreImages;
    private ImageList overlay;
    private ScrollText hud;
    private short counter;
    private ImageList activeItem;
    private int revealWidth, revealHeight;
    private ScrollText backLayer;
    private int frameCount;
    private boolean paused;
    private int attackTimer, attackStep;
    private boolean bossDefeated;
    private AnimatedSprite background;
    private int kickSpeed;
    private int countdown;
    private int barHeight;
    private static int barWidth;
    private boolean energyFlash, ammoFlash;
    private byte backBloodLevel, backExpLevel, bloodLevel, bottomCount, actionFlag, iconOffsetB, abilityFlags;
    private int bonus;
    private int blinkFrame;


    private final void updateEffects() {
        int count = NodeChains.chains[9].length;
        AnimatedSprite effect;
        // Walks from the highest index down. When an entry at count is truncated, indexes still to
        // be visited in this pass stay put, as long as removal only moves entries above it.
        while (--count >= 0) {
            effect = NodeChains.chains[9][count];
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
                    // Kept only while bossDefeated is true, and removed on the first frame it is
                    // false.
                    if (!bossDefeated) {
                        NodeChains.truncate(9, count);
                    }
                    break;
                case 26:
                    effect.nextFrameLoop();
                    break;
            }
        }
    }


    private final void updateEnemies() {
        updateCharge();
        int count = NodeChains.chains[10].length;
        AnimatedSprite enemy;
        while (--count >= 0) {
            enemy = NodeChains.chains[10][count];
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
                            applyStatus(enemy, (byte) 1);
                            if (Engine.hasBit(anim, 4)) {
                                enemy.speedY = 8;
                                // Pushes the enemy down 8 px through collision resolution. A
                                // speedY of 0 afterwards is taken as having landed.
                                viewport.resolveCollisions(enemy);
                                if (enemy.speedY == 0) applyMovement(enemy, 3, 0, 0);
                            }
                            if (Engine.hasBit(anim, 8)) {
                                // Removed once it is 30 px below the view or on its last frame. It
                                // leaves a type 49 drop at its home point in extraInts.
                                if (enemy.posY >= TileScene.cameraY + TileScene.viewHeight + 30
                                        || enemy.frameIndex == enemy.frameSequence.length - 1) {
                                    spawnDrop(49, enemy.extraInts[0], enemy.extraInts[1], 0, (byte) 0, (byte) 4);
                                    NodeChains.truncate(10, count);
                                }
                            }
                            break;
                        case 50:
                            applyStatus(enemy, (byte) 1);
                            break;
                        case 51:
                            if (Engine.hasBit(anim, 1)) {
                                // Reacts only when the player is within 50 px across and 20 px
                                // vertically.
                                if (Math.abs(enemy.posX - player.posX) <= 50
                                        && Math.abs(enemy.posY - player.posY) <= 20)
                                    applyMovement(enemy, 1, 0, 0);
                            }
                            if (Engine.hasBit(anim, 2)) applyStatus(enemy, (byte) 1);
                            break;
                        case 52:
                            if (Engine.hasBit(anim, 2)) applyStatus(enemy, (byte) 1);
                            if (Engine.hasBit(anim, 4)) {
                                // Hidden for the whole of animation 2 (mask 4) and shown in every
                                // other animation.
                                enemy.visible = false;
                                if (Math.abs(enemy.posX - player.posX) <= 50
                                        && Math.abs(enemy.posY - player.posY) <= 20)
                                    applyMovement(enemy, 0, 0, 0);
                            } else enemy.visible = true;
                            break;
                        case 53:
                            applyStatus(enemy, (byte) 1);
                            break;
                    }
                }
            }
        }
    }


    private final void updateNpcs() {
        int count = NodeChains.chains[11].length;
        AnimatedSprite npc;
        AnimatedSprite sprite;
        while (--count >= 0) {
            npc = NodeChains.chains[11][count];
            // Without a player the pass does nothing.
            if (player == null) continue;
            // While the player is type 3 in animation 23, every npc is skipped, so they all
            // freeze.
            if (player.type != 3 || player.animationId != 23) {
                updateOnScreen(npc, 30);
                // Riding is resolved against the player and against every sprite in chain 5.
                viewport.updateRiding(player, npc);
                int count2 = NodeChains.chains[5].length;
                while (--count2 >= 0) {
                    sprite = NodeChains.chains[5][count2];
                    viewport.updateRiding(sprite, npc);
                }
                switch (npc.type) {
                    case 54:
                        // A zero extraShorts[0] leaves the platform fixed, and no phase runs.
                        if (npc.extraShorts[0] != 0) {
                            int temp2 = 1 << npc.extraB;
                            npc.applySpeed();
                            // This uses the same one-bit-per-phase mask as the enemies. extraA is
                            // tested before its decrement, so a phase ends after extraA + 1 more
                            // frames. The phases pass 1, 2, 3 and 0 in turn to setMoveParams, with
                            // extraShorts[0] as the wait for still phases and 5 for moving ones.
                            if (Engine.hasBit(temp2, 1) && npc.extraA-- < 0)
                                setMoveParams(npc, 1, npc.extraShorts[0]);
                            if (Engine.hasBit(temp2, 2)) {
                                // extraBytes[0] picks the axis: 0 and 1 move along x in opposite
                                // senses, and 2 moves along y. The phase at mask 8 reverses the
                                // one at mask 2.
                                if (npc.extraBytes[0] == 0) npc.speedX = 3;
                                if (npc.extraBytes[0] == 1) npc.speedX = -3;
                                if (npc.extraBytes[0] == 2) npc.speedY = -3;
                                if (npc.extraA-- < 0) setMoveParams(npc, 2, 5);
                            }
                            if (Engine.hasBit(temp2, 4) && npc.extraA-- < 0)
                                setMoveParams(npc, 3, npc.extraShorts[0]);
                            if (Engine.hasBit(temp2, 8)) {
                                if (npc.extraBytes[0] == 0) npc.speedX = -3;
                                if (npc.extraBytes[0] == 1) npc.speedX = 3;
                                if (npc.extraBytes[0] == 2) npc.speedY = 3;
                                if (npc.extraA-- < 0) setMoveParams(npc, 0, 5);
                            }
                        }
                        break;
                    case 55:
                        npc.nextFrameLoop();
                        // States in extraB: 0 waits until the player is within 15 px vertically,
                        // and 1 runs right at 5 px per frame. State 2 snaps back to the home point
                        // in extraInts and starts waiting again.
                        if (npc.extraB == 0 && Math.abs(player.posY - npc.posY) <= 15) {
                            npc.extraB = 1;
                            npc.setAnimation(1, 0);
                        }
                        if (npc.extraB == 1) {
                            npc.speedX = 5;
                            viewport.resolveCollisions(npc);
                            if (npc.posX >= TileScene.cameraX + TileScene.viewWidth + 150)
                                npc.extraB = 2;
                            // A speedX of 0 after collision means the run was stopped. A type 3
                            // player is then turned to flip state 0 and given movement 5.
                            if (npc.animationId != 0 && npc.speedX == 0) {
                                npc.setAnimation(0, 0);
                                sendInput((byte) 8, (byte) 8);
                                if (player.type == 3) {
                                    if (player.flipState != 0) player.toggleFlip(1);
                                    applyMovement(player, 5, 0, -1);
                                }
                            }
                        }
                        if (npc.extraB == 2) {
                            npc.speedX = 0;
                            npc.setAnimation(0, 0);
                            npc.setPosition(npc.extraInts[0], npc.extraInts[1]);
                            npc.extraB = 0;
                        }
                        break;
                    case 56:
                        if (npc.extraB == 0 && Math.abs(player.posY - npc.posY) < 20 && Math.abs(player.posX - npc.posX) < 50)
                            npc.extraB = 1;
                        // States: 0 waits for the player within 50 px across and 20 px vertically,
                        // and 1 shakes while counting extraA below 0. State 2 falls with speed
                        // growing 2 px per frame and is removed 100 px below the view. The shake
                        // alternates +4 and -4 on even and odd frames, so it leaves no net drift.
                        if (npc.extraB == 1) {
                            // shake before falling
                            if (npc.extraA < 5)
                                npc.setPosition(npc.posX + (frameCount % 2 == 0 ? 4 : -4), npc.posY);
                            if (npc.extraA-- < 0)
                                npc.extraB = 2;
                        }
                        if (npc.extraB == 2) {
                            npc.speedY += 2;
                            npc.applySpeed();
                            if (npc.posY >= TileScene.cameraY + TileScene.viewHeight + 100) {
                                NodeChains.truncate(11, count);
                            }
                        }
                        break;
                    case 57:
                        // Triggers only for a falling player (speedY > 0) within 15 px across and
                        // 40 px vertically. The player is snapped 20 px above the npc.
                        if (npc.animationId == 0 && player.speedY > 0
                                && Math.abs(player.posY - npc.posY) <= 40
                                && Math.abs(player.posX - npc.posX) <= 15) {
                            player.setPosition(npc.posX, npc.posY - 20);
                            npc.setAnimation(1, 0);
                        }
                        // Animation 1 lasts a single update and turns into 2 in the same pass.
                        if (npc.animationId == 1) npc.setAnimation(2, 0);
                        if (npc.animationId == 2) {
                            // attackTimer and attackStep are cleared on every frame of animation
                            // 2.
                            attackTimer = 0;
                            attackStep = 0;
                            // Only frame 1 sets kickSpeed to -10 and applies the launch. Every
                            // other frame sets kickSpeed to 0.
                            if (npc.frameIndex == 1) {
                                kickSpeed = -10;
                                if (player.type == 3) {
                                    if (player.attachedTo != null)
                                        applyMovement(player, 17, 0, -1);
                                    else applyMovement(player, 20, 0, -1);
                                } else if (player.type == 4
                                        || player.type == 5
                                        || player.type == 6)
                                    applyMovement(player, 2, 0, -1);
                            } else kickSpeed = 0;
                            if (npc.nextFrame()) npc.setAnimation(0, 0);
                        }
                        break;
                    case 58:
                        if (npc.animationId == 0) {
                            npc.speedX = 0;
                            if (player != null) {
                                // Starts the slide only for a type 5 player in animation 5 within
                                // 20 px vertically. The npc ends up with the opposite flip state
                                // to the player.
                                if (player.type == 5
                                        && Math.abs(player.posY - npc.posY) <= 20
                                        && player.animationId == 5) {
                                    countdown = 10;
                                    npc.setAnimation(1, 0);
                                    if (player.flipState == npc.flipState)
                                        npc.toggleFlip(1);
                                }
                                // Going 50 px past either side of the view selects animation 2,
                                // which returns it to its home point.
                                if (npc.posX <= TileScene.cameraX - 50
                                        || npc.posX >= TileScene.cameraX + TileScene.viewWidth + 50) {
                                    npc.setAnimation(2, 0);
                                }
                            }
                        }
                        if (npc.animationId == 1) {
                            npc.nextFrameLoop();
                            viewport.resolveCollisions(npc);
                            // countdown is read before it drops, so the slide runs at 10, 9, ... 0
                            // px per frame. That is 55 px over 11 frames, and it stops once
                            // countdown reaches -1. The direction follows the player's facing, not
                            // the npc's.
                            npc.speedX = player.flipState == 0 ? -countdown-- : countdown--;
                            if (countdown < 0) npc.setAnimation(0, 0);
                        }
                        if (npc.animationId == 2) {
                            npc.setPosition(npc.extraInts[0], npc.extraInts[1]);
                            npc.setAnimation(0, 0);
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


    public final void renderScene(Graphics g) {
        // -16777216 is 0xFF000000, opaque black.
        Game.clearScreen(g, -16777216);
        switch (Game.state) {
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                viewport.applyShake(g);
                viewport.paint(g);
                // lines from each hanging sprite's anchor down to the sprite
                AnimatedSprite rope;
                for (int i = NodeChains.chains[5].length - 1; i >= 0; i--) {
                    rope = NodeChains.chains[5][i];
                    // Draws from the anchor y kept in extraInts[0] down to 10 px below the sprite
                    // origin. Animations 6 and 7 draw no line.
                    if (rope.type == 39 && rope.animationId != 6 && rope.animationId != 7) {
                        Engine.drawLine(g, rope.posX - TileScene.cameraX, rope.extraInts[0] - TileScene.cameraY,
                                rope.posX - TileScene.cameraX, rope.posY - TileScene.cameraY + 10, -1);
                    }
                }
                for (int i = 0; i < backBloodLevel; i++) {
                    // Icons sit in a row, each stepped by its image width plus a 2 px gap. With a
                    // width of 8 they land at 40, 50 and 60 past groundY.
                    imageBank.drawImageClipped(g, 0, groundY + 40 + i * imageBank.getImageWidth(0) + (i << 1), frameTick + 6, screenWidth, screenHeight, 0, 20);
                }
                for (int i = 0; i < bloodLevel; i++) {
                    imageBank.drawImageClipped(g, 2, groundY + 40 + i * imageBank.getImageWidth(2) + (i << 1), frameTick + 6, screenWidth, screenHeight, 0, 20);
                }
                for (int i = 0; i < backExpLevel; i++) {
                    imageBank.drawImageClipped(g, 0, groundY + 40 + i * imageBank.getImageWidth(0) + (i << 1), frameTick + 10 + imageBank.getImageHeight(0), screenWidth, screenHeight, 0, 20);
                }
                for (int i = 0; i < bottomCount; i++) {
                    imageBank.drawImageClipped(g, 1, groundY + 40 + i * imageBank.getImageWidth(1) + (i << 1), frameTick + 10 + imageBank.getImageHeight(1), screenWidth, screenHeight, 0, 20);
                }
                imageBank.drawImage(g, 3 + actionFlag, groundY + screenWidth - imageBank.getImageWidth(3) - imageBank.getImageWidth(8) - 4, frameTick + 6);
                imageBank.drawImage(g, 8 + iconOffsetB, groundY + screenWidth - imageBank.getImageWidth(8) - 2, frameTick + 6 - 2);
                if (player != null) {
                    // Drawn on even frames only, so the icon blinks at half the frame rate.
                    if (energyFlash && frameCount % 2 == 0) {
                        imageBank.drawImage(g, 7, groundY + screenWidth - imageBank.getImageWidth(3) - imageBank.getImageWidth(8) - 4, frameTick + 6);
                    }
                    if (player != null && ammoFlash && frameCount % 2 == 0) {
                        imageBank.drawImage(g, 12, groundY + screenWidth - imageBank.getImageWidth(8) - 2, frameTick + 6 - 2);
                    }
                }
                // black bars at the top and bottom of the screen
                Engine.fillRect(g, groundY, frameTick, groundY + barWidth, frameTick + barHeight, -16777216);
                Engine.fillRect(g, groundY, frameTick + screenHeight - barHeight, groundY + barWidth, frameTick + screenHeight, -16777216);
                if (Game.state == 6) {
                    if (hud != null && overlay != null) {
                        int cornerWidth = overlay.getImageWidth(0);
                        int cornerHeight = overlay.getImageHeight(0);
                        overlay.getImageWidth(1);
                        int border = overlay.getImageHeight(1);
                        // The panel is three corner heights tall. Corners are drawn at its top and
                        // at twice the corner height, and edges are tiled between them.
                        Engine.fillRect(g, groundY + border, frameTick + border, screenWidth - (border << 1), cornerHeight * 3 - (border << 1), -10007528);
                        overlay.drawImageClipped(g, 0, groundY, frameTick, screenWidth, screenHeight, 0, 20);
                        overlay.drawImageClipped(g, 0, groundY, frameTick + (cornerHeight << 1), screenWidth, screenHeight, 1, 20);
                        overlay.drawImageClipped(g, 0, groundY + screenWidth - cornerWidth, frameTick, screenWidth, screenHeight, 2, 20);
                        overlay.drawImageClipped(g, 0, groundY + screenWidth - cornerWidth, frameTick + (cornerHeight << 1), screenWidth, screenHeight, 3, 20);
                        Engine.drawImageArea(g, overlay.images[1], groundY + cornerWidth, frameTick + border, screenWidth - (cornerWidth << 1), border, 0);
                        Engine.drawImageArea(g, overlay.images[1], groundY + cornerWidth, frameTick + cornerHeight * 3 - (border << 1) + 1, screenWidth - (cornerWidth << 1), border, 0);
                        Engine.drawImageArea(g, overlay.images[1], groundY + border, frameTick + cornerHeight, border, cornerHeight, 6);
                        Engine.drawImageArea(g, overlay.images[1], groundY + screenWidth - (border << 1), frameTick + cornerHeight, border, cornerHeight, 6);
                        hud.paintAt(g, groundY + border + 4, frameTick + border + 4, screenWidth - (border << 1), cornerHeight * 3 - (border << 1), 3);
                    }
                }
                if (Game.state == 7) {
                    // grow the panel until it reaches the image size
                    if ((revealWidth += 12) >= activeItem.getImageWidth(0)) {
                        revealWidth = activeItem.getImageWidth(0);
                        abilityFlags |= 2;
                    }
                    if ((revealHeight += 8) >= activeItem.getImageHeight(0)) {
                        revealHeight = activeItem.getImageHeight(0);
                        abilityFlags |= 4;
                    }
                    Engine.drawImageArea(g, activeItem.images[0], player.posX - TileScene.cameraX, player.posY - TileScene.cameraY - 100, revealWidth, revealHeight, 0);
                    // The text appears only once both sides are fully revealed.
                    if ((abilityFlags & 2) != 0 && (abilityFlags & 4) != 0) {
                        backLayer.paint(g, player.posX - TileScene.cameraX + 8, player.posY - TileScene.cameraY - 100 + 9);
                    }
                }
            }
            break;
            case 2: {
                if (cursor2 != null) {
                    Engine.drawImageArea(g, cursor2.images[0 + blinkFrame], groundY, frameTick, screenWidth, screenHeight, 0);
                    Engine.drawImageAnchored(g, scoreImages.images[10], groundY, frameTick + 50, screenWidth, screenHeight, 0, 17);
                    // A negative bonus shows as 0.
                    Engine.drawDigits(g, scoreImages, '0', 2, bonus >= 0 ? Integer.toString(bonus) : "0", groundY, frameTick + 50 + scoreImages.getImageHeight(10) + 4, screenWidth, screenHeight, 17);
                }
                if (background != null) background.draw(g);
            }
            break;
            case 5:
                hud.paintAt(g, groundY, frameTick, screenWidth, screenHeight, 3);
                break;
            default:
                break;
        }
        if (Game.dialog != null) Game.paintDialog(g);
        if (paused) {
            // A 20 px strip centred vertically behind the pause text.
            Engine.fillRect(g, groundY, frameTick + (screenHeight >> 1) - 10, screenWidth, 20, -16777216);
            Engine.drawText(g, "wap.portal.example", -1, -16777216, groundY, frameTick, screenWidth, screenHeight, 0, 3);
        }
    }


    private final void drawCornerIcon() {
        int decrease = imageBank.getImageWidth(13);
        int posY = imageBank.getImageHeight(13);
        ImageFrame iconFrame = new ImageFrame(ImageFrame.defaultStyle, imageBank.images[13]);
        // Placed 2 px in from the game's far width and height.
        Game.placeIcon(iconFrame, decrease, posY, 1, 1,
                Game.gameWidth - 2, Game.gameHeight - 2, 36);
    }
}
