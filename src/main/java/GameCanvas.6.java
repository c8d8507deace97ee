import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements MapResources, Callback, SpriteTable, Runnable {

    private TileScene viewport;      private NodeChains display;
    private AnimatedSprite player;   private AnimatedSprite target;
    /**
     * Static, so these values are shared by every GameCanvas instance.
     */
    private static int groundY, frameTick, screenHeight;
    private int stageNumber, cursor;   private ImageList cursor2, deadNumImages, overlay;
    private StageData stageData;
    private ImageList iconImages;
    private int textOffset;
    private String[] textLines;

    private int fireX, fireY;
    private int ammo, jumpY, deathX;

    private boolean inputBlocked, jumping;
    private int bulletEnergy;
    private byte comboCount;

    private int inputMask, flags;
    private int hitCount2, comboCount2;

    private boolean gameOver;
    private int barHeight;
    private int elapsed;
    private boolean reloadMode;    private boolean comboFlag;
    private byte energyLevel, secondaryLevel;
    private byte actionFlag;
    private byte iconOffsetB;


    private final void updateMovement() {
        if (!jumping) {
            // hitCount2 pans the camera 8 units per call. Game state 1 is entered once it reaches
            // or passes player.posX with the matching input bit set.
            if (Engine.testBits(flags, 2)) {
                viewport.updateCamera((hitCount2+=8), comboCount2, 25, 25);
                if (hitCount2 >= player.posX && Engine.testBits(inputMask, 4)) {
                    gameOver = false;
                    Game.changeState(1);
                }
            }
            if (Engine.testBits(flags, 4)) {
                viewport.updateCamera((hitCount2-=8), comboCount2, 25, 25);
                if (hitCount2 <= player.posX && Engine.testBits(inputMask, 2)) {
                    gameOver = false;
                    Game.changeState(1);
                }
            }
        }
        else {
            // With no pending point (both 0), the camera pans back at speed 10 and respawns at
            // fireX, fireY once cameraX is at or left of groundY.
            if(ammo == 0 && jumpY == 0) {
                viewport.updateCamera(groundY, fireY, 10, 10);
                if (TileScene.cameraX <= groundY) this.respawnPlayer(fireX, fireY);
            } else {
                viewport.updateCamera(ammo, jumpY, 25, 25);
                // Respawns once the view centre (cameraX + viewWidth/2) reaches ammo from the
                // deathX side. Example: deathX 100 and ammo 300 respawn when the centre is at 300
                // or more.
                if (deathX >= ammo  && TileScene.cameraX + (TileScene.viewWidth>>1) <= ammo  ||
                    deathX <= ammo && TileScene.cameraX + (TileScene.viewWidth>>1) >= ammo) this.respawnPlayer(ammo, jumpY);
            }
        }
        // Runs every call, whichever branch moved the camera.
        this.triggerAllEvents();
    }
    
    private final void updateCharge() {
        // Grows by 4 per tick while gameOver and is clamped at 40. From 36: the inner += gives 38,
        // which is under 40, so 40 is stored. From 40: the inner += gives 42, so 40 is kept.
        if (gameOver) barHeight = (barHeight += 2) >= 40 ? 40 : barHeight + 2;
        // Shrinks by 4 per tick after gameOver clears and is clamped at 0. From 4: the inner -=
        // gives 2, and 2 - 2 stores 0.
        if (!gameOver && barHeight > 0) barHeight = (barHeight -= 2) <= 0 ? 0 : barHeight - 2;
    }

    //碰撞检测 - 主要用于检测精灵之间的碰撞，以及角色和子弹的碰撞
    private final boolean resolveCollisions(AnimatedSprite sprite, int boxIndex, int listIndex, int otherBoxIndex,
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
                        if (Game.checkKeys(4100) && sprite.type == 3 && sprite.animationId == 2)
                            this.applyMovement(player, 0, 0,0);
                        if (sprite.type == 35 || sprite.type == 36
                                || sprite.type == 37 || sprite.type == 38)
                            if (sprite.flipState != other.flipState) sprite.toggleFlip(1);
                        break;
                    case 3:
                    case 4: case 5: case 6:
                        // Outside game state 1, contact with these types is ignored and the call
                        // reports false, even though a box overlapped.
                        if (Game.gameState != 1) {
                            return false;
                        }
                        switch (sprite.type) {
                            case 7:
                            case 9: case 10: case 11:
                                reloadPrimary(false);
                                break;
                            case 8:
                                reloadPrimary(true);
                                break;
                            case 12:
                                if (player != null)
                                    if (++actionFlag >= 4) {
                                        actionFlag = 0;
                                        reloadMode = true;
                                        applyMovement(target, 3, 0,0);
                                    }
                                break;
                            case 13:
                                // Net effect is +1 per call, capped at 3. With 1 the test reads 1,
                                // the second increment yields 2 and 2 is stored. With 2 it stores
                                // 3. With 3 or more it stores 3.
                                bulletEnergy = bulletEnergy++ >= 3 ? 3 : bulletEnergy++;
                                this.applyMovement(target, 1, 0,0);
                                break;
                            case 14:
                                if (player != null)
                                    if (++iconOffsetB >= 4) {
                                        iconOffsetB = 0;
                                        comboFlag = true;
                                        this.applyMovement(target, 3, 0,0);
                                    }
                                break;
                            case 16:
                                reloadSecondary(true);
                                break;
                            case 17:
                                reloadSecondary(false);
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
                                    this.applyMovement(this.target, 2, 0,0);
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
                                            // from display list 6.
                                            this.spawnLinked(21, 0, other.posX, other.posY - 40, other.flipState, (byte) 4, 0, 0, other);
                                            inputBlocked = true;  this.player.extraBytes[2] = 30;
                                            this.display.remove(6, sprite);
                                        }
                                    break;
                            }
                        break;
                    case 28:
                        this.spawnSupport(40, sprite.posX, sprite.posY, 1);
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
                                this.applyMovement(other, 4, 0,0);other.kind=4;other.setPosition(sprite.posX, sprite.posY - 13);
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
                                // A type-42 victim is removed from display list 5 and comboCount
                                // drops by one. Line 331 decrements it the same way for type 29
                                // hits.
                                this.display.remove(5, other);
                                this.applyMovement(sprite, 7, 0,0);
                                this.comboCount--;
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
                                     this.sendInput((byte) 4, (byte) 6);
                                 }
                                 if (sprite.type == 40)
                                    if (other.type == 43)
                                    this.display.remove(5, sprite);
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
                                comboCount--;
                            if (sprite.flipState == other.flipState)
                                other.toggleFlip(1);
                            if (!this.hitTarget(sprite, other, linkValue))
                                return false;
                            this.spawnAtOverlap(18, 0, sprite, other, 
                                    (byte) 4, 0, 0);
                            this.spawnAtOverlap(23, 0, sprite, other, 
                                    (byte) 4, 0, 0);
                            this.spawnLinkedSimple(23, 0, other.posX, 
                                    other.posY, other.flipState, (byte) 4, 0, 0);

                            this.applyMovement(other, 6, 0,0);
                            this.markLinked(sprite, other, linkValue);
                            this.sendInput((byte) 4, (byte) 6);
                        }

                        break;
                }
            }
        return result;
    }
    
    private final void applyStatus(AnimatedSprite sprite, byte linkValue){
        // Tests this sprite's box 2 against box 1 of every sprite in lists 3 and 8, for all hits,
        // with 1 point of damage.
        this.resolveCollisions(sprite, 2, 3, 1, false, linkValue, (short) 1);
        this.resolveCollisions(sprite, 2, 8, 1, false, linkValue, (short) 1);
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
        this.spawnLinked(spawnAnimID, 0, Engine.randomBetween(Math.min(m1, m2 - 1), Math.max(m1, m2 - 1)),
                Engine.randomBetween(Math.min(m3, m4 - 1), Math.max(m3, m4 - 1)), 
                victim.flipState, (byte) 4, 0, 0, null);
    }

    
    private static int getLeftEdge(AnimatedSprite sprite, int boxIndex) {
        return sprite.posX + sprite.getBoxX(1);
    }
    
    private static int getRightEdge(AnimatedSprite sprite, int boxIndex) {
        return sprite.posX + sprite.getBoxX(1) + sprite.getBoxWidth(1);
    }

    
    /**
     * Starts a viewport shake with the given strength and duration. Line 291 passes strength 4 and
     * duration 6.
     */
    private final void sendInput(byte strength, byte duration) {
        viewport.startShake(false, true, strength, duration);
    }
    
    /**
     * true refills extraShorts[0] to energyLevel. false adds 1 only on every 4th call, capped at
     * energyLevel. The target animation 1 plays in both cases.
     */
    private final void reloadPrimary(boolean full) {
        if (player != null) {
            if (full) {
                player.extraShorts[0] = energyLevel;
            } else if (++elapsed >= 4) {
                elapsed = 0;
                player.extraShorts[0]++;
                if (player.extraShorts[0] >= energyLevel)
                    player.extraShorts[0] = energyLevel;
            }
            this.applyMovement(target, 1, 0,0);
        }
    }
    
    /**
     * true adds secondaryLevel / 2 (integer division, so 7 gives 3), capped at secondaryLevel.
     * false refills to secondaryLevel.
     */
    private final void reloadSecondary(boolean half) {
        if (player != null) {
            int n = secondaryLevel / 2;
            if (half) {
                player.extraShorts[1] = player.extraShorts[1] + n >= secondaryLevel ? (short) secondaryLevel
                        : (short) (player.extraShorts[1] + n);
            } else {
                player.extraShorts[1] = secondaryLevel;
            }
            this.applyMovement(target, 1, 0,0);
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
            this.spawnLinkedSimple(18, 0,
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
}
