/*
 * Models one racer, either the human player or an enemy's racer, covering its physics, hazard
 * reactions, power-ups, scoring and rendering. Each game tick, update() checks items and hazards
 * through updateLife. It then runs moveVertically for gravity and landing, and after that applies
 * horizontal force through applyForce and lookupSlope, moving posX by the resulting slope. Damage
 * from many paths funnels into takeHit, which can call knockDown and set fallen. draw() first
 * calls updateSprite to pick a frame and offset, then layers the head, body and leg parts through
 * drawParts. State is shared with GameThread and GameCanvas statics, including tick counts, world
 * object lists, the camera and the player's sprite array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Player character: movement, collisions, power-ups and drawing
public final class Player2 {

    /**
     * Fills this instance's 70-slot sprite array from one resource in a single call. drawParts
     * reads part images from GameThread.player.sprites for every racer, so this must run on the
     * player before any parts are drawn.
     */
    public final void loadSprites() {
        sprites = new Image[70];
        boolean loadFlags[] = new boolean[70];
        for(int i = 0; i < 70; i++)
            loadFlags[i] = true;

        try {
            // A load failure is only printed, which leaves some slots null. drawParts catches the
            // exception that follows, and the remaining parts of that frame are skipped.
            Cucku.loadImageRes(sprites, loadFlags, "/176/picsV", false);
            Thread.yield();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The constructor sets the static size via resetStatics, starts facing 2 on the ground (state
     * 1), wears head style 2, and begins at level 1 in every stat.
     */
    public Player2() {
        // The random offset shifts the animation clock so that racers created together do not
        // animate in lockstep.
        startTime = System.currentTimeMillis() - Cucku.nextInt() % 200;
        animTime = startTime;
        resetStatics();
        side1 = 12;
        facing = 2;
        state = 1;
        lastFrameChange = System.currentTimeMillis();
        headStyle = 2;
        resetProgress();
    }

    /**
     * Returns all three levels to 1 and recomputes the derived stats in this order: power 68000,
     * mass 70 and max energy 110. It then fills boost to 300 and energy to 110, and gives 3 skill
     * points. skillPoints is static, so every racer shares it.
     */
    public final void resetProgress() {
        strengthLevel = 1;
        speedLevel = 1;
        enduranceLevel = 1;
        power = computePower();
        mass = computeMass();
        maxEnergy = computeMaxEnergy();
        boost = getMaxBoost();
        energy = maxEnergy;
        skillPoints = 3;
        score = 0;
    }

    /**
     * delta is added with no bounds check. A caller can therefore lower a level, and the derived
     * stat then follows the linear formula.
     */
    public final void adjustLevel(int kind, int delta) {
        // Kind 0 changes mass, kind 1 power, and kind 2 maximum energy (refilled to full). Other
        // kinds are ignored.
        switch(kind) {
        default:
            break;

        case 0: // '\0'
            strengthLevel += delta;
            mass = computeMass();
            break;

        case 1: // '\001'
            speedLevel += delta;
            power = computePower();
            break;

        case 2: // '\002'
            enduranceLevel += delta;
            maxEnergy = computeMaxEnergy();
            energy = maxEnergy;
            break;
        }
    }

    public final int computePower() {
        int bonus = 0;
        if((mask & 1) != 0)
            bonus = 5000;
        // For example, speedLevel 1 gives 64000 + 4000 = 68000, and 73000 with power-up 1's bit.
        return 64000 + speedLevel * 4000 + bonus;
    }

    /**
     * Mass grows 10 per strength level, so level 1 gives 70 and level 3 gives 90.
     */
    public final int computeMass() {
        return 60 + strengthLevel * 10;
    }

    /**
     * Each endurance level adds 10, so level 1 gives 110 and level 2 gives 120.
     */
    public final int computeMaxEnergy() {
        return 100 + enduranceLevel * 10;
    }

    public final int getMaxBoost() {
        return 300;
    }

    /**
     * width and height are static, so this size applies to every racer at once.
     */
    public final void resetStatics() {
        height = 60;
        width = 32;
    }

    public final void drawEnergyBar(Graphics g) {
        if(this == GameThread.player) {
            GameThread.drawImageAt(g, GameThread.sprites[106], 4, 5, 20);
            // The energy bar is 60 px at full energy, e.g. energy 55 of 110 gives 30 px. It is
            // drawn in 5 px tiles. The last partial tile is anchored top-right (24) at the bar end
            // so it does not overshoot.
            int w = (60 * energy) / maxEnergy;
            for(int k = 0; k < w; k += 5)
                if(k + 5 > w)
                    GameThread.drawImageAt(g, GameThread.sprites[107], 20 + w, 8, 24);
                else
                    GameThread.drawImageAt(g, GameThread.sprites[107], 20 + k, 8, 20);

            g.setColor(0);
            g.drawRect(20, 8, w, 8);
            g.setColor(65280);
            // The boost bar grows leftward from x 166 with 60 px at full boost. For example, boost
            // 180 gives 36 px starting at x 130.
            int fuelW = (60 * boost) / 300;
            for(int l = 0; l < fuelW; l += 5)
                if(166 - l - 5 < 166 - fuelW)
                    GameThread.drawImageAt(g, GameThread.sprites[154], 166 - fuelW, 8, 20);
                else
                    GameThread.drawImageAt(g, GameThread.sprites[154], 166 - l, 8, 24);

            // The text label appears while boost is below 180, the same threshold at which
            // trySpendBoost refuses a launch.
            if(boost < 180)
                Cucku.drawStringImage(g, "устала", (166 - fuelW) - 4, 8, 24);
            g.setColor(0);
            g.drawRect(166 - fuelW, 8, fuelW, 8);
        } else {
            // Other racers get a 30 px bar in world coordinates. It sits 8 px above posY and is
            // shifted by the camera so it follows them on screen.
            int w = (30 * energy) / maxEnergy;
            for(int i = 0; i < w; i += 5)
                GameThread.drawImageAt(g, GameThread.sprites[107], (posX + 8 + i) - GameThread.cameraX, (posY - 8) - GameThread.cameraY, 20);

        }
    }

    public final void drawScore(Graphics g) {
        GameThread.scoreLabel.drawRightAligned(g, 0, 0);
    }

    /**
     * Energy above the cap converts to score at 20 points per unit. For example, with a cap of
     * 110, energy 100 plus 20 is clamped to 110, and the 10 excess units add 200 score.
     */
    public final void addEnergy(int amount) {
        energy += amount;
        if(energy > computeMaxEnergy()) {
            score += (energy - computeMaxEnergy()) * 20;
            energy = computeMaxEnergy();
        }
    }

    /**
     * The idle blink slows as boost fills: boost 0 gives 200 ms, 180 gives 560 ms and 300 gives
     * 800 ms.
     */
    public final int getBlinkDelay() {
        return 200 + (200 * boost * 3) / 300;
    }

    /**
     * A higher slope means a faster run cycle. Slope 0 to 4 gives 300 ms per frame, 5 to 6 gives
     * 250, 7 to 8 gives 200, and above 8 gives 150.
     */
    public final int getAnimDelay() {
        int idx = 0;
        if(slope > 4)
            idx++;
        if(slope > 6)
            idx++;
        if(slope > 8)
            idx++;
        return animDelays[idx];
    }

    public final void resetInputs() {
        moveLeft = false;
        moveRight = false;
        downHeld = false;
    }

    /**
     * Returns true at most once per 300 ms, and stamps hitFlashTime each time it does. The caller
     * can use it to rate-limit an action.
     */
    public final boolean shouldTick() {
        if(System.currentTimeMillis() - hitFlashTime > 300L) {
            hitFlashTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    /**
     * heading is aligned with facing so settleMode and the movement code see the racer as
     * travelling the way it is turned. All power-ups are lost.
     */
    public final void knockDown() {
        // This is a no-op while already knocked down or fallen.
        if(knockedDown || fallen)
        	return;
        knockdownStart = System.currentTimeMillis();
        knockedDown = true;
        if(facing == 1)
            heading = 1;
        if(facing == 2)
            heading = 2;
        speed = 0;
        resetInputs();
        clearPowers();
    }

    /**
     * Frame selection follows a strict priority: grabbed, diving, ice, knocked down, fallen, and
     * then the state-based poses. The first match returns.
     */
    public final void updateSprite() {
        // Offsets are cleared on every call, so only the knocked-down and fallen branches end up
        // shifting the sprite.
        xRate = 0;
        yRate = 0;
        int fixturePad = 0;
        if(grabbed) {
            frame = 105;
            return;
        }
        if(diving && !knockedDown) {
            frame = 155 + Cucku.abs((int)(System.currentTimeMillis() - GameThread.lastMoveStart) / 200 % 2);
            return;
        }
        // Facing 1 uses the second sprite set 12 frames later. drawParts treats the seg values 12
        // and up as mirrored.
        if(facing == 1)
            fixturePad += 12;
        if(ice) {
            frame = 53 + fixturePad;
            return;
        }
        if(knockedDown) {
            int f;
            int nf = (int)(System.currentTimeMillis() - knockdownStart) / 300;
            if(nf >= 3)
                f = 2;
            else
                f = nf % 3;
            // The knockdown frame advances every 300 ms and holds on the third frame after 900 ms.
            // For facing 2 the sprite shifts left by CURVE[f]. posX is then raised to side1 +
            // CURVE[f] (e.g. 12 + 25 = 37) so the shifted sprite never starts left of side1.
            frame = 49 + f + fixturePad;
            if(facing == 2) {
                xRate = -CURVE[f];
                if(posX + xRate < side1)
                    posX = (posX - (posX + xRate)) + side1;
            }
            return;
        }
        if(fallen) {
            frame = 51 + fixturePad;
            if(facing == 2)
                xRate = -CURVE[2];
            return;
        }
        if(state == 1) {
            if(clinched) {
                frame = 52 + fixturePad;
                return;
            }
            // The run cycle plays while moving with a nonzero slope, while pressed against a side,
            // or for 5 ticks after a wall hit, so a bump still shows legs moving.
            if(speed != 0 && slope != 0 || hitSide != 0 || GameThread.tickCount - wallHitTick <= 5) {
                if(System.currentTimeMillis() - animTime > getAnimDelay()) {
                    animTime = System.currentTimeMillis();
                    animFrame = (animFrame + 1) % 4;
                }
                // The four steps give the frame sequence 46, 47, 48, 47 (plus the pad), so the
                // middle frame repeats.
                if(animFrame == 3)
                    frame = 47 + fixturePad;
                else
                    frame = 46 + animFrame + fixturePad;
                return;
            }
            // When standing still, the racer toggles between frames 42 and 43 at the
            // boost-dependent blink delay.
            if(System.currentTimeMillis() - lastFrameChange > getBlinkDelay()) {
                blinkFrame = (blinkFrame + 1) % 2;
                lastFrameChange = System.currentTimeMillis();
            }
            frame = 42 + blinkFrame + fixturePad;
            return;
        }
        // State 2 is rising and state 3 is falling. They get a fixed pose each, and any other
        // state shows frame 42.
        if(state == 2) {
            frame = 44 + fixturePad;
            return;
        }
        if(state == 3)
            frame = 45 + fixturePad;
        else
            frame = 42;
    }

    /**
     * Dispatches an external effect by kind. Kind 1 shifts position, 8 knocks back and hurts, 2
     * and 16 are side bumps, and 4 knocks down and scores for the attacker. Any other kind is
     * stored in collideType.
     */
    public final void applyEffect(int kind, int value, Player2 attacker) {
        if(kind == 1) {
            if(value < 0)
                moveBack(-value);
            else
                moveForward(value);
            return;
        }
        // As an example, value -25 moves back 12 px and calls knockBack(25). lookupGear(25)
        // returns 6, so the racer launches with speedY -6 and slope 25. takeHit(3) then costs 6
        // energy.
        if(kind == 8) {
            if(value < 0) {
                moveBack(-value / 2);
                knockBack(-value);
            } else {
                moveForward(value / 2);
                knockBack(value);
            }
            takeHit(3, 0, null);
            return;
        }
        // A hard bump halves speed and records which side was hit. wallHitTick keeps the run
        // animation going for 5 ticks.
        if(kind == 2) {
            speed /= 2;
            if(heading == 1) {
                hitSide = 1;
                wallHitTick = GameThread.tickCount;
            }
            if(heading == 2) {
                hitSide = 2;
                wallHitTick = GameThread.tickCount;
            }
            GameCanvas.gameScene.spawnJumpDust(this);
            return;
        }
        // A soft bump is the same as kind 2 but leaves wallHitTick alone, and it only spawns dust
        // if the halved speed is still above 3.
        if(kind == 16) {
            speed /= 2;
            if(heading == 1)
                hitSide = 1;
            if(heading == 2)
                hitSide = 2;
            if(speed > 3)
                GameCanvas.gameScene.spawnJumpDust(this);
            return;
        }
        // The sign of value picks the facing, which knockDown then copies into heading.
        if(kind == 4) {
            if(value > 0)
                facing = 1;
            if(value < 0)
                facing = 2;
            speed = 0;
            knockDown();
            if(attacker == GameThread.player) {
                GameThread.player.addScore(2);
                GameCanvas.gameScene.spawnText(2, GameThread.player.posX, GameThread.player.posY, "+15");
            }
            return;
        } else {
            // collideType 1 makes moveBack and moveForward no-ops until reset() clears it.
            collideType = kind;
            return;
        }
    }

    /**
     * This is momentum as mass times speed. For example, mass 70 at speed 20 gives 1400.
     */
    public final int computeForce() {
        return mass * speed;
    }

    /**
     * The marker is skipped while the racer is on a dust target, knocked down, in a trap or
     * fallen.
     */
    public final void drawTargetMarker(Graphics g, int scrollX, int scrollY) {
        if(GameThread.sprites[67] == null)
            return;
        if(target != null || knockedDown || hitTrap || fallen)
            return;
        // find the ground below the player in steps of 5
        int y = posY + height;
        y -= y % 5;
        if(posY < 0)
            y += 41;
        // The marker is placed on the first grid row, in 5 px steps, where platformAt reports
        // something nonzero under the racer's x.
        while(GameThread.platformAt(posX + side1, y) == 0)
            y += 5;
        int xOff = 0;
        int yOff = markerOffsetY;
        if(facing == 2)
            xOff += markerOffsetX;
        GameThread.drawImageAt(g, GameThread.sprites[67], scrollX + xOff + side1, y + yOff - GameThread.cameraY + markerOffsetY, 20);
    }

    /**
     * The training screens draw the player at fixed screen coordinates and write those coordinates
     * into its fields. Passing -side1 to drawParts cancels the side1 it adds, so the parts line up
     * with the body drawn at x 88.
     */
    public static final void drawStrengthTraining(Graphics g) {
        GameThread.drawImageAt(g, GameThread.sprites[124], 88, 148, 33);
        GameThread.player.posX = 88;
        GameThread.player.posY = 198;
        GameThread.player.frame = 66;
        GameThread.drawImageAt(g, GameThread.sprites[66], 88, 198, 33);
        GameThread.player.drawParts(g, -GameThread.player.side1, 0);
    }

    public static final long getFrameDelayMs() {
        return 200L;
    }

    public static final long getCycleDelay() {
        return 120L;
    }

    /**
     * Uses the same 46, 47, 48, 47 run cycle as updateSprite, stepping every 200 ms. The shared
     * static spriteIndex and lastSpriteTime drive it.
     */
    public static final void drawSpeedTraining(Graphics g) {
        if(System.currentTimeMillis() - lastSpriteTime > getFrameDelayMs()) {
            lastSpriteTime = System.currentTimeMillis();
            spriteIndex = (spriteIndex + 1) % 4;
        }
        int frameId;
        if(spriteIndex == 3)
            frameId = 47;
        else
            frameId = 46 + spriteIndex;
        GameThread.player.frame = frameId;
        GameThread.player.posX = CHAR_CENTER;
        GameThread.player.posY = 136;
        GameThread.drawImageAt(g, GameThread.sprites[frameId], GameThread.player.posX, GameThread.player.posY + height, 36);
        GameThread.player.drawParts(g, -GameThread.player.side1, 0);
    }

    /**
     * The cycle has 3 steps at 120 ms while the challenge is running, showing frames 47, 45 and
     * 44. Each step lays overlay sprite 125, 126 or 127 on top. Otherwise the player stands in
     * frame 42.
     */
    public static final void drawEnduranceTraining(Graphics g) {
        if(System.currentTimeMillis() - lastSpriteTime > getCycleDelay()) {
            lastSpriteTime = System.currentTimeMillis();
            spriteIndex = (spriteIndex + 1) % 3;
        }
        if(GameThread.challengeActive && !GameThread.challengeDone) {
            int drawFrame = 5;
            if(spriteIndex == 1)
                drawFrame = 3;
            if(spriteIndex == 2)
                drawFrame = 2;
            GameThread.player.posX = 68;
            GameThread.player.posY = 168;
            GameThread.player.frame = 42 + drawFrame;
            if(GameThread.sprites[GameThread.player.frame] == null)
                System.out.println("Nedostaet " + GameThread.player.frame);
            GameThread.drawImageAt(g, GameThread.sprites[GameThread.player.frame], 68, 168, 36);
            // The -height offset is applied because the body is anchored at its bottom (anchor 36)
            // while drawParts works from posY as the top.
            GameThread.player.drawParts(g, -GameThread.player.side1, -height);
            GameThread.drawImageAt(g, GameThread.sprites[125 + spriteIndex], 68, 168, 36);
        } else {
            GameThread.player.posX = 68;
            GameThread.player.posY = 168;
            GameThread.player.frame = 42;
            GameThread.drawImageAt(g, GameThread.sprites[42], 68, 168, 36);
            GameThread.player.drawParts(g, -GameThread.player.side1, -height);
        }
    }

    /**
     * Picks a head, body and leg combination and keeps rerolling while the player or any enemy
     * racer already has exactly that triple.
     */
    public final void randomizeStyle() {
        int style = (Cucku.nextInt() % 2 + 1);
        int base = (Cucku.nextInt() % 3 + 1);
        int layer = (Cucku.nextInt() % 3 + 1);
        boolean repeat = true;
        // reroll until no other racer wears the same combination
        while(repeat) {
            repeat = false;
            if(GameThread.player.headStyle == style && GameThread.player.legStyle == layer && GameThread.player.bodyStyle == base)
                repeat = true;
            for(int k = 0; k < GameThread.enemyCount; k++)
                if(GameThread.enemies[k].player.headStyle == style && GameThread.enemies[k].player.legStyle == layer && GameThread.enemies[k].player.bodyStyle == base)
                    repeat = true;

            if(repeat) {
                style = Cucku.nextInt() % 2;
                base = Cucku.nextInt() % 3;
                layer = Cucku.nextInt() % 3;
            }
        }
        headStyle = style;
        legStyle = layer;
        bodyStyle = base;
    }

    /**
     * The static markStyle selects the frame, so every racer drawn this way shows the same pose.
     */
    public final void drawSelf(Graphics g) {
        frame = markStyle + 42;
        GameThread.drawImageAt(g, GameThread.sprites[frame], posX + side1, posY + height, 36);
        drawParts(g, 0, 0);
    }

    /**
     * updateSprite must run first, because the marker, effects, body and parts all read the frame
     * and xRate it sets.
     */
    public final void draw(Graphics g, int scrollX, int scrollY) {
        updateSprite();
        drawTargetMarker(g, scrollX, scrollY);
        drawPowerEffects(g);
        GameThread.drawImageAt(g, GameThread.sprites[frame], scrollX + side1 + xRate, scrollY + height + yRate, 36);
        // drawParts adds posX + side1 itself. Passing scrollX - posX + xRate makes the parts land
        // at scrollX + side1 + xRate, which is exactly where the body was drawn.
        drawParts(g, (scrollX - posX) + xRate, (scrollY - posY) + yRate);
        if(this == GameThread.player)
            drawPowerIcons(g);
        if(this != GameThread.player)
            drawEnergyBar(g);
    }

    /**
     * Icons for active power-ups run left to right, 20 px apart, starting at x 6. Index 2 is
     * skipped because power-up type 3 is an instant energy refill with no lasting effect to show.
     */
    public final void drawPowerIcons(Graphics g) {
        int x = 3;
        int y = 205;
        for(int i = 0; i < 5; i++)
            if(System.currentTimeMillis() < powerUntil[i] && i != 2) {
                GameThread.drawImageAt(g, Enemy.getIconImage(i), 3 + x, y, 36);
                x += 20;
            }

    }

    public final void drawPowerEffects(Graphics g) {
        long time = System.currentTimeMillis();
        for(int i = 0; i < 5; i++)
            if(time < powerUntil[i] && i != 2)
                Enemy.drawMarker(g, this, i);

    }

    /**
     * A left press latches heading 1 only from rest (heading 0). After that, movement continues
     * while speed stays above 0, even without the key.
     */
    public final boolean tryStartLeft() {
        if(heading == 0 && moveLeft) {
            heading = 1;
            return true;
        }
        if(heading == 1 && speed > 0)
            return true;
        return false;
    }

    public final boolean tryStartRight() {
        if(heading == 0 && moveRight) {
            heading = 2;
            return true;
        }
        if(heading == 2 && speed > 0)
            return true;
        return false;
    }

    /**
     * Advances the same 4-step run cycle as updateSprite and draws it at a fixed screen spot,
     * without parts.
     */
    public final void drawRunning(Graphics g) {
        if(System.currentTimeMillis() - animTime > getAnimDelay()) {
            animTime = System.currentTimeMillis();
            animFrame = (animFrame + 1) % 4;
        }
        if(animFrame == 3)
            frame = 47;
        else
            frame = 46 + animFrame;
        GameThread.drawImageAt(g, GameThread.sprites[frame], 5 + side1, 198, 36);
    }

    /**
     * Once stopped, heading is released unless the racer is pressed against the side it hit and is
     * still holding the key toward it.
     */
    public final void settleMode() {
        if(heading != 0 && speed == 0) {
            if(hitSide == 0)
                heading = 0;
            if(hitSide == 1 && !moveLeft)
                heading = 0;
            if(hitSide == 2 && !moveRight)
                heading = 0;
        }
    }

    public final void reset() {
        hitSide = 0;
        collideType = 0;
    }

    /**
     * Pressing against the current heading throws landing dust every second tick. Otherwise random
     * dust appears every fifth tick.
     */
    public final void emitSpark() {
        if(heading == 1 && moveRight) {
            if(GameThread.tickCount % 2 == 0)
                GameCanvas.gameScene.spawnLandDust(this);
        } else
        if(heading == 2 && moveLeft) {
            if(GameThread.tickCount % 2 == 0)
                GameCanvas.gameScene.spawnLandDust(this);
        } else
        if(GameThread.tickCount % 5 == 0)
            GameCanvas.gameScene.spawnRandomDust(this);
    }

    /**
     * Picks the first dust whose y is within 20 px of the feet and whose x span (x to x + 100)
     * contains the racer's center. The dust is then told it is attached.
     */
    public final void findTarget() {
        target = null;
        for(int i = 0; i < GameThread.dustCount; i++)
            if(Cucku.abs((posY + height) - GameThread.dusts[i].y) < 20 && posX + width / 2 + side1 > GameThread.dusts[i].x && posX + width / 2 + side1 < GameThread.dusts[i].x + 100) {
                target = GameThread.dusts[i];
                break;
            }

        if(target != null)
            target.attach(this);
    }

    /**
     * Damage by kind is: 1 and 3 cost 6, 2 and 4 cost 1, 5 costs 30, 6 costs 12, 7 costs 20, and
     * 10 costs 2 only on the ground. Kind 8 costs value * 2 and kind 9 costs slope / 2.
     */
    public final void takeHit(int kind, int value, Player2 attacker) {
        if(kind == 1)
            energy -= 6;
        if(kind == 2)
            energy -= 1;
        if(kind == 3)
            energy -= 6;
        if(kind == 4)
            energy -= 1;
        if(kind == 5)
            energy -= 30;
        if(kind == 6)
            energy -= 12;
        if(kind == 10 && state == 1)
            energy -= 2;
        if(kind == 7) {
            energy -= 20;
            if(attacker == GameThread.player)
                GameThread.player.addScore(2);
        }
        if(kind == 8) {
            energy -= value * 2;
            if(attacker == GameThread.player)
                GameThread.player.addScore(2);
        }
        // Crashes hurt in proportion to speed through the slope. For example, slope 10 costs 5.
        if(kind == 9)
            energy -= slope / 2;
        // The fall happens once: while fallen, further damage only lowers energy.
        if(energy <= 0 && !fallen) {
            if(this == GameThread.player)
                Cucku.PlaySound(Cucku.SOUND_DIE);
            if(attacker == GameThread.player)
                GameThread.player.addScore(3);
            knockDown();
            fallen = true;
            fallTime = System.currentTimeMillis();
        }
    }

    /**
     * A projectile counts as a trap when it is within 50 px vertically and its x is within 25 px
     * of the racer's center. trapTime is refreshed on every contact, so steady contact deals
     * damage only when 300 ms have passed since the previous contact.
     */
    public final void checkTrap() {
        hitTrap = false;
        for(int i = 0; i < GameThread.projectileCount; i++)
            if(Cucku.abs((posY + height) - GameThread.projectiles[i].y) < 50 && posX + width / 2 + side1 > GameThread.projectiles[i].x - 25 && posX + width / 2 + side1 < GameThread.projectiles[i].x + 25) {
                hitTrap = true;
                if(System.currentTimeMillis() - trapTime > 300L)
                    takeHit(1, 0, null);
                trapTime = System.currentTimeMillis();
                break;
            }

    }

    /**
     * A nearby flare, within 40 px vertically and 30 px horizontally, sets ice for this tick.
     */
    public final void checkBlockers() {
        ice = false;
        for(int i = 0; i < GameThread.flareCount; i++)
            if(Cucku.abs(posY - GameThread.flares[i].y) < 40 && Cucku.abs((posX + width / 2 + side1) - GameThread.flares[i].x) < 30) {
                ice = true;
                break;
            }

    }

    /**
     * A nearby debris object sets nearEnemy and remembers it in blocker, which updateLife and
     * release() use later.
     */
    public final void checkLedge() {
        nearEnemy = false;
        for(int i = 0; i < GameThread.debrisCount; i++)
            if(Cucku.abs(posY - GameThread.debris[i].y) < 40 && Cucku.abs((posX + width / 2 + side1) - GameThread.debris[i].x) < 30) {
                nearEnemy = true;
                blocker = GameThread.debris[i];
                break;
            }

    }

    /**
     * The horizontal test is centered 10 px to the right of the burst's x, with a window of 20 px.
     */
    public final void checkCeiling() {
        nearHazard = false;
        for(int i = 0; i < GameThread.burstCount; i++)
            if(Cucku.abs(posY - GameThread.bursts[i].y) < 40 && Cucku.abs((posX + width / 2 + side1) - GameThread.bursts[i].x - 10) < 20) {
                nearHazard = true;
                break;
            }

    }

    /**
     * Runs the per-tick hazard checks. A true result tells update() to skip movement this tick.
     */
    public final boolean updateLife() {
        if((mask | 8) != 0)
            checkBlockers();
        // Fresh ice contact stops the racer, un-clinches it, and knocks it 25 px toward its facing
        // side, using the kind 8 path which also costs 6 energy.
        if(ice) {
            iceTime = System.currentTimeMillis();
            clinched = false;
            speed = 0;
            GameCanvas.gameScene.spawnOwnedSpark(18, posX, posY, this);
            if(facing == 1)
                applyEffect(8, 25, null);
            else
                applyEffect(8, -25, null);
            return true;
        }
        // For 1500 ms after the last contact the racer stays iced. In the air it drifts 2 px per
        // tick, and whenever nextInt() % 7 is 0 it sparks and loses 1 energy.
        if(System.currentTimeMillis() - iceTime < 1500L) {
            ice = true;
            if(facing == 1 && state != 1)
                moveForward(2);
            if(facing == 2 && state != 1)
                moveBack(2);
            if(Cucku.nextInt() % 7 == 0) {
                GameCanvas.gameScene.spawnOwnedSpark(18, posX + width / 2, posY + height / 2, this);
                takeHit(4, 0, null);
            }
        }
        checkTrap();
        // A trap keeps hurting for up to 2500 ms after leaving it, whenever nextInt() % 10 is 0.
        if((hitTrap || System.currentTimeMillis() - trapTime < 2500L) && Cucku.nextInt() % 10 == 0) {
            GameCanvas.gameScene.spawnOwnedSpark(19, posX + width / 2, posY + height / 2, this);
            takeHit(2, 0, null);
            Cucku.PlaySound(Cucku.SOUND_TRAP);
        }
        // nearHazard stays latched for 1500 ms after a hit, which stops checkCeiling from running
        // again and limits hazard damage to once per window.
        if(System.currentTimeMillis() - hazardTime > 1500L)
            nearHazard = false;
        if(!nearHazard) {
            checkCeiling();
            if(nearHazard) {
                hazardTime = System.currentTimeMillis();
                GameCanvas.gameScene.spawnSmallBurst(this);
                takeHit(6, 0, null);
                Cucku.PlaySound(Cucku.SOUND_TRAP);
                return false;
            }
        }
        findTarget();
        checkLedge();
        // An inactive blocker acts as a soft bump, and movement is then skipped this tick. An
        // active one grabs the racer when it is within 15 px and has a positive holdTime.
        if(nearEnemy) {
            if(!blocker.isActive()) {
                applyEffect(16, 1, null);
                return true;
            }
            if(Cucku.abs(posX + side1 - blocker.x) < 15 && blocker.holdTime > 0)
                grab();
        }
        return false;
    }

    /**
     * Being grabbed costs 30 energy. update() then does nothing but call release() until the grab
     * ends.
     */
    public final void grab() {
        grabbed = true;
        takeHit(5, 0, null);
        Cucku.PlaySound(Cucku.SOUND_TRAP);
    }

    /**
     * The grab ends only when the blocker's holdTime and releaseTime are both 0.
     */
    public final void release() {
        if(blocker.holdTime == 0 && blocker.releaseTime == 0)
            grabbed = false;
    }

    /**
     * Item types 1 to 5 map to powerUntil slots 0 to 4, and the duration comes from
     * item.getScore(). Types 1, 2, 4 and 5 set mask bits 1, 2, 8 and 0x10. Type 3 gives 20 energy
     * at once. Every pickup adds 10 score through addScore(1).
     */
    public final void collectPowerUp(Enemy item) {
        int idx = item.type - 1;
        powerUntil[idx] = System.currentTimeMillis() + item.getScore();
        GameCanvas.gameScene.spawnText(2, item.x, item.y, "+10");
        switch(item.type) {
        case 1: // '\001'
            // Bit 1 raises computePower by 5000, but power itself is only recomputed by
            // resetProgress, adjustLevel, respawnAt and resetState.
            if((mask & 1) == 0)
                mask |= 1;
            break;

        case 2: // '\002'
            if((mask & 2) == 0)
                mask |= 2;
            break;

        case 3: // '\003'
            addEnergy(20);
            break;

        case 4: // '\004'
            if((mask & 8) == 0)
                mask |= 8;
            break;

        case 5: // '\005'
            if((mask & 0x10) == 0)
                mask |= 0x10;
            break;
        }
        addScore(1);
        Cucku.PlaySound(Cucku.SOUND_BONUS);
    }

    /**
     * Zeroing the deadlines hides the icons and markers, and zeroing mask drops every bit.
     */
    public final void clearPowers() {
        for(int i = 0; i < 5; i++)
            powerUntil[i] = 0L;

        mask = 0;
    }

    /**
     * An item is picked up when the racer's center is within 20 px of the item's center (x + 10, y
     * + 10) on both axes and the item's cooldown tick has passed. startCooldown runs first so the
     * same item is not collected again on the next ticks.
     */
    public final void collectItems() {
        for(int i = 0; i < GameThread.coinCount; i++) {
            Enemy itm = GameThread.coins[i];
            if(GameThread.tickCount <= itm.cooldownEnd || Cucku.abs((posX + width / 2) - (itm.x + 10)) >= 20 || Cucku.abs((posY + height / 2) - (itm.y + 10)) >= 20)
                continue;
            itm.startCooldown();
            collectPowerUp(itm);
        }

    }

    /**
     * Only the first segment that matches the racer's row and overlaps its x span is taken.
     */
    public final void findTrackSegment() {
        if(state != 1)
            return;
        for(int i = 0; i < LevelController.segmentCount; i++) {
            // Rows are 83 px and columns 90 px. Only a grounded racer changes segment, and its
            // current segment is skipped.
            if(posY / 83 != LevelController.segments[i].row || posX + width <= LevelController.segments[i].column * 90 || posX >= (LevelController.segments[i].column + LevelController.segments[i].length) * 90 || segment == LevelController.segments[i])
                continue;
            segment = LevelController.segments[i];
            break;
        }

    }

    /**
     * Points only count while screenState is 1. Reason 1 gives 10, reason 2 gives 15 and reason 3
     * gives 35. Only the player's label is refreshed.
     */
    public final void addScore(int reason) {
        if(GameThread.screenState != 1)
            return;
        switch(reason) {
        case 1: // '\001'
            score += 10;
            break;

        case 2: // '\002'
            score += 15;
            break;

        case 3: // '\003'
            score += 35;
            break;

        }
        if(this == GameThread.player)
            GameThread.scoreLabel.text = "" + score;
    }

    /**
     * Boost refills 2 per update up to 300. From empty it takes 90 updates to reach the launch
     * cost of 180.
     */
    public final void regenBoost() {
        boost += 2;
        if(boost > 300)
            boost = 300;
    }

    /**
     * This is the per-tick step. It handles falling off the map, then segment tracking, then
     * living-only work (boost, items, dust, grab and hazards), then vertical motion, and finally
     * horizontal control when grounded.
     */
    public final void update() {
        // The map bottom is mapHeight rows of 83 px, and falling below it sets fallen once.
        if(posY > GameThread.mapHeight * 83 && !fallen) {
            Cucku.PlaySound(Cucku.SOUND_HOLE);
            fallen = true;
            GameCanvas.gameScene.spawnSpark(4, posX, posY);
        }
        findTrackSegment();
        if(!fallen) {
            regenBoost();
            collectItems();
            if(clinched && speedY == 0)
                emitSpark();
            if(grabbed) {
                release();
                return;
            }
            if(updateLife())
                return;
        }
        diving = false;
        // If a rise just ended with speedY at 0, setting it to 1 makes the racer count as falling
        // (state 3) right away instead of hovering.
        int yCopy = speedY;
        moveVertically();
        if(yCopy < 0 && speedY == 0)
            speedY = 1;
        if(speedY > 0) {
            state = 3;
            if(downHeld)
                diving = true;
        }
        if(speedY < 0) {
            state = 2;
            // peakY follows posY while rising, so it ends at the apex. checkLanding measures the
            // drop from there.
            peakY = posY;
        }
        // A knockdown lasts 1500 ms. If the racer is also fallen, fallTime restarts when the
        // knockdown ends.
        if(knockedDown) {
            if(System.currentTimeMillis() - knockdownStart > 1500L) {
                knockedDown = false;
                if(fallen)
                    fallTime = System.currentTimeMillis();
            }
            return;
        }
        if(fallen) {
            return;
        }
        // In the air, the racer keeps feeding a tenth of its power as force and drifts by slope
        // toward its facing side. Steering is not read.
        if(speedY != 0) {
            if(facing == 2) {
                applyForce(power / 10);
                moveForward(slope);
            }
            if(facing == 1) {
                applyForce(power / 10);
                moveBack(slope);
            }
            return;
        }
        state = 1;
        // From here on, the racer is on the ground and able to act; the knocked-down, fallen and
        // airborne cases have already returned.
        int force = 0;
        if(tryStartLeft())
            steerLeft();
        if(tryStartRight())
            steerRight();
        settleMode();
        clinched = false;
        // The code below runs only when coasting without the matching key: heading 2 at positive
        // speed without right held, or heading 1 without left held. In every other case update()
        // returns here.
        if((speed <= 0 || heading != 2 || moveRight) && (heading != 1 || moveLeft))
            return;
        // Coasting brakes with an eighth of power. Pressing the opposite key brakes with full
        // power. For example, with power 68000 the force is -8500 or -68000.
        force = -power / 8;
        if(heading == 2 && moveLeft)
            force = -power;
        if(heading == 1 && moveRight)
            force = -power;
        applyForce(force);
        // While braking with speed left, the racer is clinched, which blocks turning in steerLeft
        // and steerRight, and it still slides by slope.
        if(slope != 0) {
            clinched = true;
            if(facing == 1)
                moveBack(slope);
            else
                moveForward(slope);
        }
    }

    /**
     * Enemies may only trigger a hard landing while their energy is above 50.
     */
    public final boolean canSwitch() {
        if(this == GameThread.player)
            return true;
        return energy > 50;
    }

    public final void checkLanding() {
        if(downHeld) {
            int drop = posY - peakY;
            // A drop of more than 150 px with the down key held triggers a hard landing. Enemies also
            // need canSwitch.
            if(drop > 150 && canSwitch())
                GameCanvas.gameScene.startGrace();
        }
        peakY = posY;
    }

    /**
     * This is called once per update. It either stops on ground, steps down onto ground, or
     * applies gravity and moves.
     */
    private void moveVertically() {
        // The ground is probed at the feet, 5 px in from each side. Landing from a fall stops
        // horizontal speed, and for the player checks the drop height. A rising body (speedY <
        // 0) passes through.
        if(GameThread.platformAt(posX + 5, posY + height) == 1 || GameThread.platformAt((posX + width) - 5, posY + height) == 1)
            if(speedY >= 0) {
                if(speedY > 0) {
                    speed = 0;
                    if(this == GameThread.player)
                        checkLanding();
                }
                speedY = 0;
                slope = 0;
                return;
            }
        // If the next step would land inside a platform, speedY is lowered by 1 and the probe
        // repeats. The body therefore ends touching the surface instead of passing into it. For
        // example, speedY 6 with ground 4 px below retries at 5 and then at 4.
        if(GameThread.platformAt(posX + 3, posY + height + speedY) == 1 || GameThread.platformAt((posX + width) - 3, posY + height + speedY) == 1)
            if(speedY > 0) {
                speedY--;
                moveVertically();
                return;
            }
        // Gravity adds 1 only on even ticks, and fall speed is capped at 10 px per tick.
        if(GameThread.tickCount % 2 == 0)
            speedY++;
        if(speedY > 10)
            speedY = 10;
        posY += speedY;
    }

    /**
     * Scans the limits at even indices and returns the value just before the first limit that is
     * at least adjust. Speeds 0 to 15 give slope 0, 16 to 20 give 2, 21 to 40 give 3, 41 to 55
     * give 5, 56 to 66 give 6, 67 to 74 give 8, and 75 to 10000 give 10.
     */
    public final int lookupSlope(int adjust) {
        int ptr = 0;
        for(; slopeTable[ptr] < adjust; ptr += 2);
        return slopeTable[ptr - 1];
    }

    /**
     * Speed changes by (adjust - 10 * speed²) / 5000 on every fourth tick, or every second tick
     * when braking. With power 68000 from rest, this gives 0, 13, 26 and so on. Speed settles at
     * 80, because at 80 the term is 4000, which truncates to 0.
     */
    public final void applyForce(int adjust) {
        if(GameThread.tickCount % 4 == 0 || (adjust < 0 && GameThread.tickCount % 2 == 0)) {
            int drag = adjust - baseSpeed * speed * speed;
            speed += drag / 5000;
        }
        // Braking below speed 5 stops dead, so integer truncation cannot leave a small crawl.
        if(adjust < 0 && speed < 5)
            speed = 0;
        if(speed < 0)
            speed = 0;
        slope = lookupSlope(speed);
    }

    /**
     * When facing the other way, the tick is spent turning, and clinched prevents the turn.
     * Holding left accelerates with full power and releasing it coasts with -power/10. Either way
     * the racer then moves back by slope.
     */
    public final void steerLeft() {
        if(facing == 2) {
            if(!clinched)
                facing = 1;
            return;
        }
        if(GameThread.frameTime - GameThread.lastHitTime < 10L)
            return;
        if(moveLeft)
            applyForce(power);
        else
            applyForce(-power / 10);
        moveBack(slope);
    }

    /**
     * This mirrors steerLeft, moving forward, but it waits on lastShot rather than lastHitTime.
     */
    public final void steerRight() {
        if(facing == 1) {
            if(!clinched)
                facing = 2;
            return;
        }
        if(GameThread.frameTime - GameThread.lastShot < 10L)
            return;
        if(moveRight)
            applyForce(power);
        else
            applyForce(-power / 10);
        moveForward(slope);
    }

    /**
     * Only a slope above 5, meaning speed above 55, crashes into a map edge. A crash knocks the
     * racer down, bursts and costs slope / 2 energy.
     */
    public final void checkCrash(int force) {
        if(force > 5) {
            knockDown();
            GameCanvas.gameScene.spawnBurst(this);
            takeHit(9, 0, null);
            if(this == GameThread.player)
                Cucku.PlaySound(Cucku.SOUND_WALL);
        }
    }

    /**
     * The crash check uses the slope from before the clamp. Resting exactly at x 0 zeroes speed
     * and slope and drops the left key, so the racer does not keep pushing.
     */
    public final void moveBack(int force) {
        if(collideType == 1)
            return;
        if(force == 0)
            return;
        posX -= force;
        if(posX < 0) {
            checkCrash(slope);
            posX = 0;
        }
        if(posX == 0) {
            speed = 0;
            slope = 0;
            moveLeft = false;
        }
    }

    /**
     * The right edge is mapWidth columns of 90 px, minus width, and it is handled like the left
     * edge.
     */
    public final void moveForward(int force) {
        if(collideType == 1)
            return;
        if(force == 0)
            return;
        posX += force;
        if(posX + width > GameThread.mapWidth * 90) {
            checkCrash(slope);
            posX = GameThread.mapWidth * 90 - width;
        }
        if(posX + width == GameThread.mapWidth * 90) {
            speed = 0;
            moveRight = false;
            slope = 0;
        }
    }

    /**
     * Works like resetState and additionally places the racer at the given pixel position. The
     * arguments are stored as posX and posY without scaling.
     */
    public final void respawnAt(int col, int row) {
        power = computePower();
        mass = computeMass();
        maxEnergy = computeMaxEnergy();
        energy = maxEnergy;
        clearPowers();
        posX = col;
        posY = row;
        speed = 0;
        slope = 0;
        speedY = 0;
        resetInputs();
        fallen = false;
        knockedDown = false;
    }

    public final void resetState() {
        power = computePower();
        mass = computeMass();
        maxEnergy = computeMaxEnergy();
        energy = maxEnergy;
        clearPowers();
        speed = 0;
        slope = 0;
        speedY = 0;
        resetInputs();
        fallen = false;
        knockedDown = false;
    }

    /**
     * Bigger input gives a weaker jump: values up to 4 give 10, values 5 to 6 give 8, and values
     * above 6 give 6.
     */
    public final int lookupGear(int value) {
        int idx = 0;
        if(value > 4)
            idx++;
        if(value > 6)
            idx++;
        return gearSpeeds[idx];
    }

    public final int passThrough(int value) {
        return value;
    }

    /**
     * One launch costs 180 of the 300 boost, so at most one launch fits in a full bar.
     */
    public final boolean trySpendBoost() {
        if(boost < 180)
            return false;
        boost -= 180;
        return true;
    }

    /**
     * The jump height comes from the current slope. For example, slope 0 launches with speedY -10
     * and slope 10 launches with -6.
     */
    public final void tryLaunch(int power) {
        if(fallen || knockedDown)
            return;
        if(!trySpendBoost())
            return;
        clinched = false;
        speedY = -lookupGear(slope);
        slope = passThrough(slope);
        state = 2;
    }

    public final void knockBack(int power) {
        clinched = false;
        speedY = -lookupGear(power);
        slope = passThrough(power);
        state = 2;
    }

    /**
     * Turns a rise into a fall by setting speedY to 1. In any case the state becomes falling.
     */
    public final void landed(int power) {
        if(state == 2)
            speedY = 1;
        state = 3;
    }

    /**
     * Head style alternates between 1 and 2. Style 0 goes to 2, and any other value resets to 0.
     */
    public final void cycleHeadStyle() {
        switch(headStyle) {
        default:
            headStyle = 0;
            break;

        case 0: // '\0'
        case 1: // '\001'
            headStyle = 2;
            break;

        case 2: // '\002'
            headStyle = 1;
            break;
        }
    }

    /**
     * Leg style cycles 0, 1, 2, 0, and any other value resets to 0.
     */
    public final void cycleLegStyle() {
        switch(legStyle) {
        default:
            legStyle = 0;
            break;

        case 0: // '\0'
            legStyle = 1;
            break;

        case 1: // '\001'
            legStyle = 2;
            break;

        case 2: // '\002'
            legStyle = 0;
            break;
        }
    }

    public final void cycleBodyStyle() {
        switch(bodyStyle) {
        default:
            bodyStyle = 0;
            break;

        case 0: // '\0'
            bodyStyle = 1;
            break;

        case 1: // '\001'
            bodyStyle = 2;
            break;

        case 2: // '\002'
            bodyStyle = 0;
            break;
        }
    }

    /**
     * Layers head, body and leg images from the player's sprite blocks on top of the body frame.
     * Head images are slots 50 to 62, body images are 0 to 10 or 13 to 23, and leg images are 26
     * to 36 or 38 to 48. Only head style 2 draws a head. Frame 66 uses block entry 10 at fixed
     * offsets. An exception skips the remaining parts.
     */
    public final void drawParts(Graphics g, int scrollX, int scrollY) {
        if(ice || grabbed)
            return;
        try {
            if(headStyle == 2 && frame == 66)
                g.drawImage(GameThread.player.sprites[60], (posX + side1 + scrollX + partOffsetX) - 7, (posY + scrollY + partOffsetY) - height + 2, 20);
            if(headStyle == 2 && frame != 66) {
                int seg = frame - 42;
                // Diving frames 155 and 156 draw only the head, using their own two-entry offset
                // tables. The body and leg layers return early for these frames.
                if(frame >= 155) {
                    int wIdx = frame - 155;
                    g.drawImage(GameThread.player.sprites[61 + wIdx], posX + side1 + WDX[wIdx] + scrollX + partOffsetX, posY + WDY[wIdx] + scrollY + partOffsetY, 20);
                    return;
                }
                if(seg < 11) {
                    // seg is frame - 42. Values 0..10 are frames drawn as is; 12 and up are
                    // the facing == 1 set (+12 in updateSprite), drawn with transform 2 (mirror)
                    // using the second offset tables. For example, frame 58 gives seg 16 and
                    // table entry 4.
                    int idx = PART_ORDER[seg];
                    g.drawImage(GameThread.player.sprites[50 + idx], posX + side1 + FDX[seg] + scrollX, posY + FDY[seg] + scrollY, 20);
                } else {
                    // mirrored frames
                    int idx = PART_ORDER[seg - 12];
                    Image img = GameThread.player.sprites[50 + idx];
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, posX + side1 + FDX2[seg - 12] + scrollX, posY + FDY2[seg - 12] + scrollY, 20);
                }
            }
            // The training pose (frame 66) uses entry 10 of the body block, which is slot 10 or
            // 23, at a fixed offset from the anchor.
            if(bodyStyle != 0 && frame == 66) {
                if(bodyStyle == 1)
                    g.drawImage(GameThread.player.sprites[10], (posX + side1 + scrollX + partOffsetX) - 7, (posY + scrollY + partOffsetY) - 16, 20);
                if(bodyStyle == 2)
                    g.drawImage(GameThread.player.sprites[23], (posX + side1 + scrollX + partOffsetX) - 7, (posY + scrollY + partOffsetY) - 16, 20);
            }
            if(bodyStyle != 0 && frame != 66) {
                int seg = frame - 42;
                if(frame >= 155)
                    return;
                // Style 2 shifts by 13 to the second body block. For example, seg 4 gives
                // PART_ORDER 0, which is slot 0 or 13.
                if(seg < 11) {
                    int idx = PART_ORDER[seg];
                    if(bodyStyle == 2)
                        idx += 13;
                    g.drawImage(GameThread.player.sprites[0 + idx], posX + side1 + WND2X[seg] + scrollX, posY + WND2Y[seg] + scrollY, 20);
                } else {
                    int idx = PART_ORDER[seg - 12];
                    if(bodyStyle == 2)
                        idx += 13;
                    Image img = GameThread.player.sprites[0 + idx];
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, posX + side1 + JOINT_X[seg - 12] + scrollX, posY + JOINT_Y[seg - 12] + scrollY, 20);
                }
            }
            if(legStyle != 0 && frame == 66) {
                if(legStyle == 1)
                    g.drawImage(GameThread.player.sprites[36], posX + side1 + scrollX + partOffsetX - 2, posY + scrollY + partOffsetY - 30, 20);
                if(legStyle == 2)
                    g.drawImage(GameThread.player.sprites[48], posX + side1 + scrollX + partOffsetX - 2, posY + scrollY + partOffsetY - 30, 20);
                return;
            }
            if(legStyle == 0)
                return;
            int seg = frame - 42;
            if(frame >= 155)
                return;
            if(seg < 11) {
                int idx = PART_ORDER[seg];
                // The second leg block starts 12 slots later. For example, seg 2 gives PART_ORDER
                // 3, which is slot 29 or 41.
                if(legStyle == 2)
                    idx += 12;
                g.drawImage(GameThread.player.sprites[26 + idx], posX + side1 + ARM_X[seg] + scrollX + partOffsetX, posY + ARM_Y[seg] + scrollY + partOffsetY, 20);
            } else {
                int idx = PART_ORDER[seg - 12];
                if(legStyle == 2)
                    idx += 12;
                Image img = GameThread.player.sprites[26 + idx];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, posX + side1 + LEG_X[seg - 12] + scrollX + partOffsetX, posY + LEG_Y[seg - 12] + scrollY + partOffsetY, 20);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Steering inputs. resetInputs clears all three, and hitting a map edge clears the key toward
     * it.
     */
    public boolean moveRight;
    public boolean moveLeft;
    public boolean downHeld;
    /**
     * Jump speeds indexed by lookupGear.
     */
    public static int gearSpeeds[] = {
        10, 8, 6
    };
    /**
     * Drag coefficient in applyForce.
     */
    public static int baseSpeed = 10;
    public Segment segment;
    public int power;
    public int mass;
    /**
     * Horizontal speed. It is kept at 0 or above, and lookupSlope turns it into slope.
     */
    public int speed;
    public int posX;
    public int posY;
    /**
     * Horizontal draw offset of the body, set to 12 at construction.
     */
    public int side1;
    /**
     * Pixels moved per step horizontally, derived from speed, and also used as crash damage and
     * airborne drift.
     */
    public int slope;
    /**
     * Vertical velocity in px per tick, negative while rising and capped at 10 while falling.
     */
    public int speedY;
    public static int width;
    public static int height;
    public int energy;
    public int maxEnergy;
    public int frame;
    public int xRate;
    public int yRate;
    /**
     * Motion state: 1 means grounded, 2 rising and 3 falling.
     */
    public int state;
    /**
     * Facing 1 uses the mirrored sprite set and moves back (x decreasing). Facing 2 moves forward.
     */
    public int facing;
    /**
     * Side last bumped (1 or 2), cleared by reset().
     */
    public int hitSide;
    public int score;
    public int distanceTimer;
    /**
     * Launch fuel from 0 to 300, refilled by regenBoost and spent 180 at a time.
     */
    public int boost;
    /**
     * Set while braking with speed left. It blocks turning around.
     */
    public boolean clinched;
    public Spark target;
    private long startTime;
    private long animTime;
    public long hitFlashTime;
    private int animFrame;
    private long knockdownStart;
    public boolean diving;
    public boolean knockedDown;
    public boolean hitTrap;
    public boolean nearEnemy;
    public Spark blocker;
    public boolean nearHazard;
    public boolean ice;
    public int peakY;
    /**
     * Power-up bits set by collectPowerUp and cleared by clearPowers.
     */
    public int mask;
    /**
     * Deadline in ms for each power-up slot, indexed by item type minus 1.
     */
    public long powerUntil[] = new long[5];
    public static int skillPoints;
    public int strengthLevel;
    public int speedLevel;
    public int enduranceLevel;
    public Image sprites[];
    /**
     * Left shifts in px for the three knockdown frames.
     */
    public static final int CURVE[] = {
        10, 25, 40
    };
    /**
     * Run-frame delays in ms, indexed by getAnimDelay.
     */
    public static final int animDelays[] = {
        300, 250, 200, 150
    };
    public long lastFrameChange;
    public int blinkFrame;
    public int wallHitTick;
    public int collideType;
    public static int markerOffsetY = -4;
    public static int markerOffsetX = 10;
    /**
     * width has no initializer and is only set in resetStatics, so it is 0 when this runs:
     * CHAR_CENTER = 88 - 0 - 12 = 76.
     */
    public static final int CHAR_CENTER = 88 - width / 2 - 12;
    public static long lastSpriteTime;
    public static int spriteIndex;
    /**
     * Direction of travel latched by tryStartLeft and tryStartRight: 0 means none, 1 back and 2
     * forward.
     */
    public int heading;
    public boolean fallen;
    public long fallTime;
    public long iceTime;
    public long trapTime;
    public long hazardTime;
    public boolean grabbed;
    // pairs of (speed limit, slope step)
    public static final int slopeTable[] = {
        -1, 0, 15, 2, 20, 3, 40, 5, 55, 6, 
        66, 8, 74, 10, 10000, 7
    };
    public int headStyle;
    public int bodyStyle;
    public int legStyle;
    /**
     * Shared pose index for drawSelf, which uses frame 42 plus this value.
     */
    public static int markStyle;
    /**
     * Per-segment part offsets in px, indexed by seg or seg - 12 in drawParts. The X and Y tables
     * pair up by name.
     */
    public static final int LEG_X[] = {
        11, 11, 7, 11, 15, 15, 15, 14, 27, 27, 
        16
    };
    public static final int LEG_Y[] = {
        30, 30, 27, 26, 28, 30, 29, 27, 33, 47, 
        30
    };
    public static final int ARM_X[] = {
        14, 14, 15, 14, 16, 16, 14, 13, 15, 27, 
        16
    };
    public static final int ARM_Y[] = {
        30, 30, 27, 26, 28, 30, 29, 27, 33, 47, 
        30
    };
    public static final int JOINT_X[] = {
        0, 0, 2, 5, 1, 13, 2, 1, 0, 0, 
        0
    };
    public static final int JOINT_Y[] = {
        44, 44, 38, 38, 45, 46, 42, 35, 38, 46, 
        44
    };
    public static final int WND2X[] = {
        9, 9, 13, 12, 2, 10, 0, 17, 31, 43, 
        24
    };
    public static final int WND2Y[] = {
        44, 44, 38, 38, 45, 46, 42, 35, 38, 46, 
        44
    };
    public static final int FDX2[] = {
        7, 7, 3, 7, 11, 11, 11, 15, 35, 43, 
        11
    };
    public static final int FDY2[] = {
        2, 3, -1, -2, 1, 2, 1, 2, 8, 42, 
        3
    };
    public static final int FDX[] = {
        9, 9, 8, 7, 1, 2, 1, 4, -1, 0, 
        12, 0, 0, 0
    };
    public static final int FDY[] = {
        2, 3, -1, -2, 1, 2, 1, 2, 8, 42, 
        3, 0, 0, 0
    };
    public static final int WDX[] = {
        8, 9
    };
    public static final int WDY[] = {
        23, 22
    };
    /**
     * Maps a body frame segment (frame - 42, or frame - 54 when mirrored) to an image index within
     * a part block.
     */
    public static final int PART_ORDER[] = {
        10, 10, 3, 4, 0, 1, 2, 7, 8, 9, 
        5
    };
    /**
     * Extra shift for the head and leg layers, added as they are drawn.
     */
    public static int partOffsetX;
    public static int partOffsetY;
}
