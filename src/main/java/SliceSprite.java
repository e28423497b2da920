/*
 * Simulates and draws one racer, either the human player (playerIndex 0) or an opponent whose keys
 * are made up by checkInput, as a state machine stored in the int state. init resets the racer and
 * patches frame rates from the upgrade levels. update advances distance along the track, and tick
 * handles steering, tricks, balancing, lane collisions and vertical motion in that order, calling
 * updateCollisions before applyMotion. paint and paintTrail draw from the screen fields and
 * tileFrame those steps leave behind. All of it reads and writes static RaceScene state, including
 * racers[0] and racers[1], so the racers affect each other through that shared state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// one racer on the track, either the player or an AI opponent.
// holds animation, movement, trick and rail/collision state.
public final class SliceSprite {
    /**
     * True only for playerIndex 0; set in init and used to decide whether keys are read or
     * simulated.
     */
    public boolean isPlayer;
    /**
     * Racer state, as the cases in tick show: 0 riding, 1 airborne, 2 spin, 3 flip, 4 grab, 5
     * crash in the air (set by fail), 6 sliding after a crash, 7 and 8 on a rail, 10 balancing on
     * the ground, 11 crouch, 12 timed hold, 13 frozen for the photo.
     */
    public int state;
    /**
     * Indexed by imageIndex in the same way as imageOffsets; imageIndex 4 also turns off simulated
     * steering and jumping in checkInput and makes fail do nothing.
     */
    public static final short[] riderImageSets = new short[]{21, 24, 27, 30, 45};
    /**
     * Base image number for each rider; paint adds the low 8 bits of tileFrame to it.
     */
    public static final short[] imageOffsets = new short[]{58, 97, 136, 175, 344};
    public int imageIndex;
    /**
     * Low 8 bits are the frame image, and bit 0x100 flips the mirror choice in paint.
     */
    public int tileFrame;
    /**
     * Written by paint and read back in the next tick to choose the lean frame, so its value comes
     * from the last frame drawn.
     */
    public int mirror;
    public int shadowSize;
    public int racerRank;
    public int playerIndex;
    public boolean nearPlayer;
    public boolean obstacleInPath;
    /**
     * State to go back to once the state-12 timer passes 30.
     */
    public int returnState;
    public int stateTimer;
    /**
     * States of racers 0 and 1 saved when the photo freeze starts; they are restored after
     * snapTicks passes 32.
     */
    public int[] savedStates = new int[2];
    /**
     * Counts ticks in the photo freeze; paint also passes it doubled to the HUD row.
     */
    public int snapTicks;
    public int photoScore;

    // per animation set: [ticks per frame, frame, frame, ...]. first column patched by upgradeLevels in init.
    public static final int[][] frameTable = new int[][]{
            {4, 17, 18, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19},
            {2, 18, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19},
            {3, 263, 263, 7, 7, 8, 8},
            {3, 265, 265, 9, 9, 264, 264},
            {3, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 15, 3},
            {3, 15, 15, 14, 14, 13, 13, 12, 12, 11, 11, 11, 3},
            {2, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19},
            {4, 20, 22, 25},
            {4, 22, 24, 25},
            {4, 21, 21, 18},
            {4, 23, 23, 18},
            {4, 24, 24, 25},
            {8, 26},
            {6, 27, 27, 27, 16},
            {3, 7, 7, 263, 263, 264, 264},
            {3, 30, 9, 265, 265, 8, 8},
            {20, 38},
            {3, 30, 264, 264, 263, 263, 7, 7, 8, 8, 265, 265, 9}};

    /**
     * Crouch charge in state 11, raised by 10 per tick and capped at 4267; it is reset whenever
     * the racer is riding.
     */
    public int riseOffset;
    public int velocity;
    /**
     * Sideways speed in fixed point: posX changes by lateralSpeed >> 8 per tick, and riding keeps
     * it within -5120..5120.
     */
    public int lateralSpeed;
    public int posX;
    /**
     * Position along the track, in the same units as RaceScene.currentPos and sliceTimes.
     */
    public int distance;
    public int prevX;
    public int prevDistance;
    public int forwardSpeed;
    /**
     * Vertical position where larger values are lower: gravity adds to velocity and a landing
     * happens when altitude reaches groundY, so a negative velocity is a jump.
     */
    public int altitude;
    public int prevAltitude;
    /**
     * True while gravity applies in applyMotion.
     */
    public boolean airborne;
    public boolean braking;
    /**
     * Track surface height under the racer; it is not set anywhere in this class.
     */
    public int groundY;
    public int sliceBelow;
    public int sliceAbove;
    public int maxSpeed;
    /**
     * -1 when free; otherwise the laneTable type of the rail or block the racer rides (1 is a
     * solid block), with attachedLane and attachedSegment telling which one.
     */
    public int attachedType;
    public int attachedSegment;
    public int attachedLane;
    /**
     * Three quarters of the height above ground, set at the end of applyMotion; it is negative in
     * the air because up is negative.
     */
    public int cameraLift;
    /**
     * Ticks left showing the landing frame 16 before the lean frames return.
     */
    public int cooldown;
    public boolean spinRight;
    public boolean switchSpin;
    public boolean frontFlip;
    /**
     * Half turns done in the current spin; each wrap of the spin animation adds one.
     */
    public int spinCount;
    /**
     * Half turns done over the whole jump; its parity decides which way the sprite is mirrored and
     * which spin frame set is used.
     */
    public int comboCount;
    public int flipCount;
    public int screenX;
    public int screenY;
    public int shadowY;
    /**
     * Row of frameTable being played.
     */
    public int frameSet;
    /**
     * Elapsed animation time in ticks times two; animStage is this divided by the row's ticks per
     * frame.
     */
    public int frameCursor;
    public int animStage;
    /**
     * Set by advanceFrame when the row wraps; the state code clears it or leaves the state.
     */
    public boolean stageFlag;
    public boolean canGrind;
    public boolean canTrick;
    public int currentTrick;
    /**
     * Ticks spent on the ground since a landing, or -1 when no pending combo needs banking.
     */
    public int comboBankTicks;
    /**
     * Ticks of blinking after a wobbly landing; balancing cannot start while it is nonzero.
     */
    public int blink;
    /**
     * Balance angle for grinds and ground balancing; the rider stays up while it is strictly
     * between 0 and 4096, and each balance starts at 2048, the middle.
     */
    public int angle;
    /**
     * Rate of change of angle per tick; without input it drifts away from zero by 12 per tick up
     * to plus or minus 96.
     */
    public int angularVelocity;
    /**
     * Grows by one each tick in state 10 and is added to the drift, so ground balancing gets
     * harder the longer it lasts.
     */
    public int bonusTicks;
    // balance correction step, indexed by upgrade level
    public static final int[] balanceSteps = new int[]{12, 16, 20};
    /**
     * Six trail anchor points as x, y and depth offsets around the racer: pairs at depth 0, -512
     * and -1024, one left and one right.
     */
    public static int[][] offsets = new int[][]{
            {-5, 0, 0}, {5, 0, 0}, {-5, 0, -512}, {5, 0, -512}, {-5, 0, -1024}, {5, 0, -1024}};
    /**
     * Screen positions of the six offsets after projection, filled each frame by paintTrail.
     */
    public static int[][] trailPoints = new int[offsets.length][2];
    /**
     * Number of trail quads drawn, growing by one per frame up to 2 and reset outside the riding
     * and balancing states.
     */
    public static int trailLength;
    /**
     * Index triples into trailPoints: row 0 joins the near pair to the middle pair, and row 1
     * joins the middle pair to the far pair.
     */
    public static final int[][][] trailTriangles = new int[][][]{
            {{0, 1, 2}, {1, 2, 3}},
            {{2, 3, 4}, {3, 4, 5}}};
    /**
     * Progress through the 2, 1, 3 key sequence checked by checkCombo.
     */
    public int comboStep;

    /**
     * Resets one racer for a new race. In game mode 0 an opponent's start reads
     * racers[0].distance, so racer 0 must be initialised before the others.
     */
    public final void init(int playerIndex) {
        this.playerIndex = playerIndex;
        isPlayer = this.playerIndex == 0;
        state = 0;
        currentTrick = -1;
        blink = 0;
        posX = 0;
        // Everyone starts at the current track position; opponents are then moved ahead.
        distance = RaceScene.currentPos;

        if (this.playerIndex != 0) {
            // AI racers start ahead of the player at a random offset
            if (RaceScene.gameMode == 0) distance = RaceScene.racers[0].distance + 32048;
            // nextInt() % 300 can be negative, so the sideways start falls within -299..299.
            posX += Controls.random.nextInt() % 300;
            // Adds 8012 plus a random amount below 8012, so an opponent in mode 0 ends up 40060 to
            // 48071 units ahead of racer 0.
            distance += 8012 + Controls.randomBelow(8012);
            // Only opponents get a starting altitude here; the player's altitude is left for
            // applyMotion to set.
            altitude = RaceScene.segmentHeights[RaceScene.nearestSliceBelow] + 1000;
            prevAltitude = altitude;
        }

        prevX = posX;
        prevDistance = distance;
        comboCount = 0;
        lateralSpeed = 0;
        velocity = 0;
        forwardSpeed = 0;
        maxSpeed = 1;
        cooldown = 0;
        airborne = false;
        canGrind = true;
        // Puts the racer on animation row 0 and shows its first frame.
        setPhase(0, 0);
        // Spin frame rates get faster with upgrade level 0 but never drop below 2 ticks per
        // frame; the flip rows 4 and 5 use level 1 with no floor, so level 3 there would give a zero
        // divisor in advanceFrame.
        frameTable[2][0] = Math.max(2, 3 - RaceScene.upgradeLevels[0]);
        frameTable[3][0] = Math.max(2, 3 - RaceScene.upgradeLevels[0]);
        frameTable[14][0] = Math.max(2, 3 - RaceScene.upgradeLevels[0]);
        frameTable[15][0] = Math.max(2, 3 - RaceScene.upgradeLevels[0]);
        frameTable[4][0] = 3 - RaceScene.upgradeLevels[1];
        frameTable[5][0] = 3 - RaceScene.upgradeLevels[1];
    }

    // starts animation set frameSet at the given stage
    public final void setPhase(int frameSet, int stage) {
        // Every state change goes through here, so the cursor, stage and wrap flag always start
        // from zero and tileFrame shows the first frame at once, before any advanceFrame.
        this.frameSet = frameSet;
        frameCursor = 0;
        animStage = stage;
        stageFlag = false;
        tileFrame = frameTable[this.frameSet][1];
    }

    /**
     * Draws the racer sprite and any overlay it owns; for the player it first draws the scene
     * effects so the rider appears over them.
     */
    public final void paint(Graphics graphics) {
        if (isPlayer) RaceScene.paintEffects(graphics);
        // An odd comboCount swaps the mirror, so a jump that ends with an odd number of half turns
        // keeps the rider facing the other way.
        mirror = (tileFrame & 0x100) == 0 ? 0 : 2;
        if (comboCount % 2 == 1) {
            mirror = (tileFrame & 0x100) == 0 ? 2 : 0;
        }
        if (isPlayer) {
            // Only the player's sprite is drawn here.
            Render.drawSprite(imageOffsets[imageIndex] + (tileFrame & 0xff), screenX, screenY, 0, mirror);
        }
        // State 12 draws image 405 over the racer for its whole duration.
        if (state == 12) {
            if (stateTimer == 0) {
                // white flash on the first tick
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 128, 116);
            }
            Render.drawSprite(405, screenX, screenY, 0, 0);
        }
        // During the photo freeze the screen outside the 48 by 30 window at aimInnerX, aimInnerY
        // is filled black, a 5-pixel white border is drawn, and the photo score goes to the HUD.
        if (isPlayer && state == 13 && RaceScene.missionTimer > 0) {
            // black out everything except the scoring window
            graphics.setColor(0);
            graphics.fillRect(0, 0, RaceScene.aimInnerX, 116);
            graphics.fillRect(RaceScene.aimInnerX + 48, 0, 128 - RaceScene.aimInnerX + 48, 116);
            graphics.fillRect(RaceScene.aimInnerX, 0, 48, RaceScene.aimInnerY);
            graphics.fillRect(RaceScene.aimInnerX, RaceScene.aimInnerY + 30, 48, 116 - RaceScene.aimInnerY + 30);
            // white frame around the window
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(RaceScene.aimInnerX - 5, RaceScene.aimInnerY - 5, 5, 40);
            graphics.fillRect(RaceScene.aimInnerX + 48, RaceScene.aimInnerY - 5, 5, 40);
            graphics.fillRect(RaceScene.aimInnerX, RaceScene.aimInnerY - 5, 48, 5);
            graphics.fillRect(RaceScene.aimInnerX, RaceScene.aimInnerY + 30, 48, 5);
            RaceScene.paintHudRow(graphics, photoScore, true, false, snapTicks * 2);
        }

        // Debug text showing the next segment and whether an obstacle lies ahead, shown only for
        // the player when GameScreen.cheatActive is set.
        if (GameScreen.cheatActive && isPlayer) {
            graphics.setColor(0);
            graphics.setFont(Font.getFont(32, 0, 0));
            graphics.drawString("Slice n? " + RaceScene.nextSegment, 64, 115, 33);
            if (obstacleInPath) graphics.drawString("Alignment", 64, 104, 33);
        }
    }

    // draws the trail behind the racer and its shadow
    public final void paintTrail(Graphics g) {
        // Game mode 2 draws no trail, only the shadow below.
        if (RaceScene.gameMode != 2) {
            // Only riding, ground balancing and crouching leave a trail; any other state resets
            // its length so it grows again from zero.
            if (state != 0 && state != 10 && state != 11) {
                trailLength = 0;
            } else {
                trailLength++;
                trailLength = Math.min(2, trailLength);
                // When moving forward, the far pair takes the old middle pair spread by half
                // again, and the middle pair is set from the current sideways speed. For example,
                // lateralSpeed 1000 gives middle x values -15 and -5, so on the next frame the far
                // pair becomes -23 and -8.
                if (forwardSpeed > 0) {
                    offsets[4][0] = offsets[2][0] + (offsets[2][0] >> 1);
                    offsets[5][0] = offsets[3][0] + (offsets[3][0] >> 1);
                    offsets[2][0] = -(lateralSpeed / 100) - 5;
                    offsets[3][0] = -(lateralSpeed / 100) + 5;
                }
                // Projects each anchor relative to the camera and the ground height under the
                // racer, lifted by cameraLift, at a base depth of 5096 plus the offset's depth.
                for (int i = 0; i < trailPoints.length; i++) {
                    RaceScene.projectPoint(
                            RaceScene.cameraX + posX + offsets[i][0],
                            RaceScene.horizonY + groundY - cameraLift + offsets[i][1],
                            5096 + offsets[i][2]);
                    trailPoints[i][0] = RaceScene.projectedX;
                    trailPoints[i][1] = RaceScene.projectedY;
                }
                // Each of the trailLength sections fills two triangles from trailTriangles[i] and
                // draws one light line along its right edge, from point 1 + 2i to point 3 + 2i.
                for (int i = 0; i < trailLength; i++) {
                    g.setColor(RaceScene.palette[5][0]);
                    for (int t = 0; t < trailTriangles.length; t++) {
                        Render.fillTriangle(g,
                                trailPoints[trailTriangles[i][t][0]][0], trailPoints[trailTriangles[i][t][0]][1],
                                trailPoints[trailTriangles[i][t][1]][0], trailPoints[trailTriangles[i][t][1]][1],
                                trailPoints[trailTriangles[i][t][2]][0], trailPoints[trailTriangles[i][t][2]][1]);
                    }
                    g.setColor(0x00EEEEEE);
                    g.drawLine(trailPoints[1 + i * 2][0], trailPoints[1 + i * 2][1],
                            trailPoints[3 + i * 2][0], trailPoints[3 + i * 2][1]);
                }
            }
        }
        g.setColor(RaceScene.palette[5][0]);
        // The shadow size drops as the racer rises, because cameraLift is negative in the air; it
        // is 21 pixels wide on the ground and a quarter as tall.
        int r = 21 + (cameraLift >> 2);
        g.fillRoundRect(screenX - (r >> 1), shadowY + (r >> 3), r, r >> 2, r, r >> 2);
    }

    // forward movement along the track
    public final void update() {
        // Same freeze handling as in tick; each call of either method advances the timer.
        if (state == 12) {
            if (stateTimer++ > 30) state = returnState;
            return;
        }
        if (state == 13) {
            if (isPlayer && (snapTicks++ > 32 || RaceScene.activeMission == -1)) {
                RaceScene.racers[0].state = savedStates[0];
                RaceScene.racers[1].state = savedStates[1];
            }
            return;
        }
        // Saves the old distance before moving it.
        prevDistance = distance;

        // Runs the speed step once per elapsed tick, so the speed changes stay the same at any
        // frame rate.
        for (int i = GameCore.tickDelta; i > 0; i--) {
            // States 114 and 101 (finishing, versus countdown) always brake, and they also disable
            // every other input in checkInput.
            if (GameCore.stateId == 114 || GameCore.stateId == 101 || (state == 0 && checkInput((byte) 1, false))) {
                // Braking takes 66 per tick; at zero the racer also stops moving sideways and is
                // no longer counted as braking.
                forwardSpeed -= 66;
                braking = true;
                if (forwardSpeed < 0) {
                    forwardSpeed = 0;
                    lateralSpeed = 0;
                    braking = false;
                }
            } else {
                braking = false;
                // Only riding, rail and ground-balance states speed up; in the air or in tricks
                // the racer keeps its current forward speed.
                if (state == 0 || state == 7 || state == 10) {
                    // downhill slope raises the top speed
                    int slopeBonus = 0;
                    // Uses the height difference between the two slices around the racer times 4,
                    // and only when the racer is near the player.
                    if (nearPlayer && sliceBelow < sliceAbove)
                        slopeBonus = (RaceScene.segmentHeights[sliceAbove] - RaceScene.segmentHeights[sliceBelow]) << 2;
                    int aiHandicap = 0;
                    if (!isPlayer) {
                        // AI rubber-banding relative to the player
                        obstacleInPath = RaceScene.hasNearbyObstacle(this);
                        int bias = playerIndex << 2;
                        // An opponent 60000 or more ahead of the player gets a larger handicap and
                        // a random chance to crash: 1 in 64 at level 0, 1 in 128 at level 1, and
                        // so on.
                        if (distance - RaceScene.racers[0].distance >= 60000) {
                            bias = playerIndex << 5;
                            if (Controls.randomBelow(64 << RaceScene.currentLevel) == 0) {
                                fail();
                            }
                        } else if (distance < RaceScene.racers[0].distance - 2048) {
                            // An opponent more than 2048 behind gets a negative handicap, which
                            // raises its top speed.
                            bias = -playerIndex << 4;
                        }
                        // Example for playerIndex 1 at level 0 within range: mode 2 gives 4 - 8 =
                        // -4, so top speed is 1670; other modes give 4 + 96 = 100, so top speed is
                        // 1566.
                        if (RaceScene.gameMode == 2) {
                            aiHandicap = bias - (RaceScene.currentLevel + 1 << 3);
                        } else {
                            aiHandicap = bias + 32 * ((6 - RaceScene.currentLevel) / 2);
                        }
                    }
                    maxSpeed = 1666 + slopeBonus - aiHandicap;
                    // Speeds up by a 24th of the top speed per tick, about 69 for 1666, so it
                    // takes roughly 24 ticks to reach the top speed from a stop.
                    forwardSpeed += maxSpeed / 24;
                    if (forwardSpeed > maxSpeed) forwardSpeed = maxSpeed;
                }
            }
            // The player's movement also moves the shared track position that drives the camera
            // and opponent starts.
            if (isPlayer) RaceScene.currentPos += forwardSpeed;
            distance += forwardSpeed;
        }
    }

    // state machine, steering, tricks and collisions
    public final void tick() {
        // Near means within 60000 ahead of or 4096 behind racer 0; slope bonuses and collision
        // checks are limited to near racers.
        nearPlayer = distance - RaceScene.racers[0].distance < 60000 && distance - RaceScene.racers[0].distance > -4096;

        if (state == 12) {
            if (stateTimer++ > 30) state = returnState;
            return;
        }

        if (state == 13) {
            if (isPlayer && (snapTicks++ > 32 || RaceScene.activeMission == -1)) {
                RaceScene.racers[0].state = savedStates[0];
                RaceScene.racers[1].state = savedStates[1];
            }
            return;
        }

        // Player only: briefing hints, snowball shots and photo captures, all triggered by key 5.
        if (isPlayer) {
            RaceScene.showHint = false;
            // sliceFlags bit 0x4 marks slices with a mission. For a mission already completed, key
            // 5 opens the briefing state; missions not yet done are handled after the switch
            // below.
            if (RaceScene.activeMission == -1 && RaceScene.gameMode == 0 && (RaceScene.sliceFlags[sliceBelow % 10] & 0x4) != 0) {
                RaceScene.showHint = true;
                if (RaceScene.completedMissions[RaceScene.currentLevel][RaceScene.sliceMission[sliceBelow % 10]]) {
                    if (Controls.consumeKey((byte) 5, true)) {
                        GameCore.requestState(103);
                        RaceScene.briefingMission = RaceScene.sliceMission[sliceBelow % 10];
                    } else {
                        RaceScene.briefingMission = -1;
                    }
                }
            }

            // fire a shot into the first free slot
            if (RaceScene.activeMission != -1 && RaceScene.missionType == 10 && state != 5 && state != 6 && Controls.consumeKey((byte) 5, true)) {
                // Uses the first of the six shot slots whose flag is zero; when all six are busy,
                // the key press fires nothing.
                for (int i = 0; i < 6; i++) {
                    if (RaceScene.snowballShots[i][0] == 0) {
                        RaceScene.snowballShots[i][0] = 1;
                        RaceScene.snowballShots[i][1] = 0;
                        // The shot starts at the racer's position and 14 higher up. It takes a
                        // sideways speed of lateralSpeed / 80 and a vertical value from the height
                        // difference between the two nearest slices.
                        RaceScene.snowballShots[i][5] = lateralSpeed / 80;
                        RaceScene.snowballShots[i][6] = -(RaceScene.segmentHeights[RaceScene.nearestSliceBelow] - RaceScene.segmentHeights[RaceScene.nearestSliceAbove]);
                        RaceScene.snowballShots[i][4] = distance;
                        RaceScene.snowballShots[i][2] = posX;
                        RaceScene.snowballShots[i][3] = altitude - 14;
                        break;
                    }
                }
            }

            // freeze both racers and score how well racer 1 sits in the window
            if (RaceScene.activeMission != -1 && RaceScene.inFrame && state != 13 && RaceScene.missionType == 9 && RaceScene.focusTicks > 30 && Controls.consumeKey((byte) 5, true)) {
                snapTicks = 0;
                // Both racers are frozen in state 13 and their states are saved here; tick or
                // update puts them back after 32 ticks or when the mission ends.
                savedStates[0] = RaceScene.racers[0].state;
                savedStates[1] = RaceScene.racers[1].state;
                RaceScene.racers[0].state = 13;
                RaceScene.racers[1].state = 13;
                RaceScene.focusTicks = 0;
                RaceScene.messageVisible = false;
                photoScore = 0;
                // Racer 1's screen position (the sprite origin is 4 pixels above the check point)
                // must fall inside the 48x30 window to score. Up to 500 is lost for a small shadow,
                // and up to 500 for lying within 12 pixels of either side edge.
                if (RaceScene.racers[1].screenX > RaceScene.aimInnerX && RaceScene.racers[1].screenX < RaceScene.aimInnerX + 48 && RaceScene.racers[1].screenY - 4 > RaceScene.aimInnerY && RaceScene.racers[1].screenY - 4 < RaceScene.aimInnerY + 30) {
                    photoScore = 1000;
                    // A shadow of 64 loses 500 * 64 / 128 = 250 points.
                    if (RaceScene.racers[1].shadowSize < 128) photoScore -= 500 * (128 - RaceScene.racers[1].shadowSize) / 128;
                    // For example, a screenX 6 pixels inside the left edge loses 500 * 6 / 12 =
                    // 250 points.
                    if (RaceScene.racers[1].screenX < RaceScene.aimInnerX + 12) photoScore -= 500 * (RaceScene.racers[1].screenX - RaceScene.aimInnerX) / 12;
                    if (RaceScene.racers[1].screenX > RaceScene.aimInnerX + 48 - 12) photoScore -= 500 * (RaceScene.aimInnerX + 48 - RaceScene.racers[1].screenX) / 12;
                }
                // The photo score is added to the running total at once, even when it is zero.
                RaceScene.photoPoints += photoScore;
            }
        }

        // Input handling for each state; movement, collision and landing are done after the switch
        // for all states.
        switch (state) {
            case 0: // riding
                canGrind = true;
                riseOffset = 0;

                // While the landing cooldown runs, the landing frame 16 is shown instead of a lean
                // frame.
                if (cooldown > 0) {
                    cooldown -= GameCore.tickDelta;
                    tileFrame = 16;
                } else {
                    // lean frame from lateral speed
                    if (mirror == 0) {
                        // Maps -5120..5120 onto frames 0..6: a lateralSpeed of 0 gives 5120 * 7 /
                        // 10240 = 3, and 5120 gives 7, which is clamped to 6. The mirrored branch
                        // reverses the order.
                        tileFrame = (lateralSpeed + 5120) * 7 / 10240;
                        if (tileFrame >= 7) tileFrame = 6;
                    } else {
                        tileFrame = 6 - (lateralSpeed + 5120) * 7 / 10240;
                        if (tileFrame < 0) tileFrame = 0;
                        if (tileFrame >= 7) tileFrame = 6;
                    }
                    // The player's brake frame takes priority over the lean frame.
                    if (braking && isPlayer) tileFrame = 1;
                }

                // comboBankTicks of -1 disables this timer; otherwise, after 15 ticks on the ground the
                // run ends once and the tally goes back to -1.
                if (comboBankTicks >= 0) {
                    comboBankTicks += GameCore.tickDelta;
                    if (comboBankTicks >= 15) {
                        comboBankTicks = -1;
                        RaceScene.endCombo(isPlayer, true);
                    }
                }

                if (checkInput((byte) 2, false)) {
                    // Riding steers by 682 per tick, since tickDelta * 30 / 15 doubles the tick
                    // count.
                    lateralSpeed -= 341 * (GameCore.tickDelta * 30 / 15);
                    if (lateralSpeed < -5120) lateralSpeed = -5120;
                } else if (checkInput((byte) 3, false)) {
                    lateralSpeed += 341 * (GameCore.tickDelta * 30 / 15);
                    if (lateralSpeed > 5120) lateralSpeed = 5120;
                } else if (checkInput((byte) 0, true) && blink == 0) {
                    // start balancing
                    state = 10;
                    bonusTicks = 0;
                    // The first drift direction is chosen at random so balancing does not always
                    // tip the same way.
                    angularVelocity = Controls.random.nextInt() > 0 ? 1 : -1;
                    angle = 2048;
                    setPhase(16, 0);
                    // A new balance with no combo running resets the level's trick state first.
                    if (RaceScene.comboCount == 0) RaceScene.resetLevelState(isPlayer);
                    currentTrick = 21;
                    RaceScene.showMessage(isPlayer, currentTrick, false);
                }

                // The jump key moves into crouch state 11 even if balancing just began; a pending
                // trick combo is banked first, unless the rider is balancing (state 10).
                if (checkInput((byte) 4, false)) {
                    // Banks any open combo before leaving the ground; a balance started in this
                    // tick skips this because state is already 10.
                    if (!RaceScene.comboClosed && state != 10) RaceScene.endCombo(isPlayer, true);
                    riseOffset = 0;
                    state = 11;
                }
                break;

            case 1: // in the air
                advanceFrame();
                // Within 100 of the ground and falling, no new trick can start for the rest of
                // this jump.
                if (groundY - altitude < 100 && velocity > 0) canTrick = false;
                if (canTrick) {
                    if (checkInput((byte) 2, false)) {
                        state = 2;
                        spinCount = 0;
                        spinRight = false;
                        switchSpin = false;
                        // The starting spin row depends on comboCount's parity and the direction,
                        // so a left spin uses row 3 after an even number of half turns and row 14
                        // after an odd number, and a right spin does the reverse.
                        setPhase(comboCount % 2 == 0 ? 3 : 14, 0);
                    } else if (checkInput((byte) 3, false)) {
                        state = 2;
                        spinCount = 0;
                        spinRight = true;
                        switchSpin = false;
                        setPhase(comboCount % 2 == 0 ? 14 : 3, 0);
                    } else if (checkInput((byte) 1, false)) {
                        state = 3;
                        flipCount = 0;
                        frontFlip = false;
                        setPhase(5, 0);
                    } else if (checkInput((byte) 0, false)) {
                        state = 3;
                        flipCount = 0;
                        frontFlip = true;
                        setPhase(4, 0);
                    }
                    // A grab overrides any spin or flip chosen just above in the same tick,
                    // because pickGrab only needs the jump key.
                    currentTrick = pickGrab();
                    if (currentTrick > -1) {
                        state = 4;
                        setPhase(7 + currentTrick, 0);
                        RaceScene.showMessage(isPlayer, currentTrick, false);
                    }
                }
                break;

            case 2: // spin
                // A grab can cut into a spin. If the spin had got past stage 1, its half turns are
                // announced first, then the grab.
                currentTrick = pickGrab();
                if (currentTrick != -1) {
                    if (animStage > 1) {
                        if (switchSpin) {
                            RaceScene.showMessage(isPlayer, 24, true);
                            switchSpin = false;
                        } else
                            RaceScene.showMessage(isPlayer, (spinRight ? 5 : 10) + spinCount, true);
                    }
                    RaceScene.showMessage(isPlayer, currentTrick, false);
                    state = 4;
                    setPhase(7 + currentTrick, 0);
                    // The grab interrupts a spin mid turn, which still counts as a half turn for
                    // mirroring.
                    comboCount++;
                    break;
                }
                advanceFrame();

                // Each wrap of the spin row counts one half turn. If neither direction key is
                // held, the rider goes back to plain airborne with the total announced.
                if (stageFlag) {
                    spinCount++;
                    comboCount++;
                    if (!checkInput((byte) 2, false) && !checkInput((byte) 3, false)) {
                        state = 1;
                        setPhase(1, 1);
                        if (switchSpin) {
                            RaceScene.showMessage(isPlayer, 24, true);
                            switchSpin = false;
                            break;
                        }
                        // Message 5 + n is shown for right spins and 10 + n for left spins, where
                        // n is the number of half turns minus one.
                        RaceScene.showMessage(isPlayer, (spinRight ? 5 : 10) + spinCount - 1, true);
                        break;
                    }

                    if (switchSpin) {
                        RaceScene.showMessage(isPlayer, 24, true);
                        switchSpin = false;
                        spinCount = 1;
                    }

                    stageFlag = false;
                    // 17 - frameSet swaps rows 3 and 14. Rows 3 and 14 are both six frames long,
                    // so restoring the cursor afterwards keeps the timing without a jump.
                    int savedCursor = frameCursor;
                    // reversing direction starts a new spin
                    if ((spinRight && checkInput((byte) 2, false)) || (!spinRight && checkInput((byte) 3, false))) {

                        if (spinCount > 1)
                            RaceScene.showMessage(isPlayer, (spinRight ? 5 : 10) + spinCount - 1, true);

                        // Pressing the other direction ends the spin and restarts the count at 1.
                        // The next wrap shows message 24.
                        spinRight = !spinRight;
                        spinCount = 1;
                        switchSpin = true;
                        setPhase(frameSet, 0);
                    } else
                        setPhase(17 - frameSet, 0);

                    frameCursor = savedCursor;
                }
                break;

            case 3: // flip
                currentTrick = pickGrab();
                if (currentTrick > -1) {
                    // A flip broken off by a grab still counts once it reached stage 8.
                    if (animStage >= 8) {
                        RaceScene.showMessage(isPlayer, frontFlip ? 15 : 18, true);
                    }
                    RaceScene.showMessage(isPlayer, currentTrick, false);
                    state = 4;
                    setPhase(7 + currentTrick, 0);
                }
                // Same near-ground rule as in state 1: once canTrick is cleared, the flip can no
                // longer turn into a spin.
                if (groundY - altitude < 100 && velocity > 0) canTrick = false;
                if (currentTrick == -1) {
                    advanceFrame();

                    // Each full flip row played counts one flip. Holding the flip's key keeps
                    // flipping; otherwise the rider goes back to plain airborne, and message 15 or
                    // 18 plus flips minus one is shown.
                    if (stageFlag) {
                        flipCount++;
                        if ((!frontFlip && checkInput((byte) 1, false)) || (frontFlip && checkInput((byte) 0, false))) {
                            stageFlag = false;
                            break;
                        }
                        state = 1;
                        setPhase(1, 1);
                        if (frontFlip) {
                            RaceScene.showMessage(isPlayer, 15 + flipCount - 1, true);
                            break;
                        }
                        RaceScene.showMessage(isPlayer, 18 + flipCount - 1, true);
                        break;
                    }

                    // switch from a flip into a spin
                    if (animStage > 9 && canTrick) {
                        // Late in a flip (stage above 9) a direction key turns it into a spin, and
                        // the flip itself is announced first.
                        if (checkInput((byte) 2, false)) {
                            state = 2;
                            spinCount = 0;
                            spinRight = false;
                            if (frontFlip) {
                                RaceScene.showMessage(isPlayer, 15, true);
                            } else
                                RaceScene.showMessage(isPlayer, 18, true);
                            setPhase(comboCount % 2 == 0 ? 3 : 14, 0);
                            break;
                        }
                        if (checkInput((byte) 3, false)) {
                            state = 2;
                            spinCount = 0;
                            spinRight = true;
                            if (frontFlip) {
                                RaceScene.showMessage(isPlayer, 15, true);
                            } else
                                RaceScene.showMessage(isPlayer, 18, true);
                            setPhase(comboCount % 2 == 0 ? 14 : 3, 0);
                        }
                    }
                }
                break;

            case 4: // grab, held while the key stays down
                // Holding the jump key keeps restarting the grab at its first frame, so the pose
                // is held and the grab's points are added each tick.
                if (frameCursor == 0 && checkInput((byte) 4, false)) {
                    setPhase(7 + currentTrick, 0);
                    RaceScene.addPoints(currentTrick, RaceScene.trickPoints[currentTrick] * GameCore.tickDelta);
                } else {
                    advanceFrame();
                }
                // Once the key is released and the row plays out, the rider goes back to airborne
                // on row 6.
                if (stageFlag) {
                    state = 1;
                    setPhase(6, 0);
                }
                break;

            case 6: // crashed, sliding to a stop
                // The crash slide cuts both speeds to three quarters per tick until the crash row
                // wraps; then riding starts again with the landing frame.
                advanceFrame();
                for (int i = 0; i < GameCore.tickDelta; i++) {
                    lateralSpeed = lateralSpeed * 3 / 4;
                    forwardSpeed = forwardSpeed * 3 / 4;
                }
                if (stageFlag) {
                    state = 0;
                    tileFrame = 16;
                }
                break;

            case 7:
            case 8: // grinding a rail, keep balance
                // Only the key that pushes against the current drift direction applies a
                // correction. If both keys are held, or neither, the tilt keeps speeding up.
                if (angularVelocity > 0) {
                    if (checkInput((byte) 2, false) && !checkInput((byte) 3, false)) {
                        for (int i = 0; i < GameCore.tickDelta; i++) {
                            // The correction uses upgrade level 2 as an index into balanceSteps, so
                            // it must stay in 0..2. Without input, the tilt speeds up by 12 per
                            // tick up to a limit of 96.
                            angularVelocity -= balanceSteps[RaceScene.upgradeLevels[2]];
                            angle += angularVelocity;
                        }
                    } else {
                        for (int i = 0; i < GameCore.tickDelta; i++) {
                            angularVelocity += 12;
                            angle += angularVelocity;
                            if (angularVelocity > 96) {
                                angularVelocity = 96;
                            }
                        }
                    }
                } else if (checkInput((byte) 3, false) && !checkInput((byte) 2, false)) {
                    for (int i = 0; i < GameCore.tickDelta; i++) {
                        angularVelocity += balanceSteps[RaceScene.upgradeLevels[2]];
                        angle += angularVelocity;
                    }
                } else {
                    for (int i = 0; i < GameCore.tickDelta; i++) {
                        angularVelocity -= 12;
                        angle += angularVelocity;
                        if (angularVelocity < -96) {
                            angularVelocity = -96;
                        }
                    }
                }

                // While the angle stays inside 0..4096, state 7 watches for the combo keys, and
                // state 8 plays row 17 once before going back to state 7.
                if (angle < 4096 && angle > 0) {
                    if (state == 7) {
                        if (checkCombo()) {
                            state = 8;
                            RaceScene.showMessage(isPlayer, 23, true);
                            setPhase(17, 0);
                        }
                    } else {
                        // When the board-slide row wraps, state 7 comes back and currentTrick,
                        // still 22 from the rail landing, is shown again.
                        advanceFrame();
                        if (stageFlag) {
                            airborne = false;
                            state = 7;
                            comboStep = 0;
                            setPhase(16, 0);
                            RaceScene.showMessage(isPlayer, currentTrick, true);
                        }
                    }
                    // Jumping off a rail launches with velocity -5120, the same as a normal jump.
                    if (checkInput((byte) 4, true)) {
                        // jump off, sideways toward the neighbouring rail
                        int lean = 0;
                        // The sideways push is based on the x gap to the lane next to this one. If
                        // there is no such lane, a fixed 120 is used.
                        if (checkInput((byte) 2, false)) {
                            if (attachedLane > 0 && RaceScene.laneXAtPlayer[attachedLane - 1] != 321)
                                lean = RaceScene.laneXAtPlayer[attachedLane] - RaceScene.laneXAtPlayer[attachedLane - 1];
                            else lean = 120;
                        } else if (checkInput((byte) 3, false)) {
                            if (attachedLane < RaceScene.laneXAtPlayer.length - 1 && RaceScene.laneXAtPlayer[attachedLane + 1] != 321)
                                lean = RaceScene.laneXAtPlayer[attachedLane] - RaceScene.laneXAtPlayer[attachedLane + 1];
                            else lean = -120;
                        }
                        attachedType = -1;
                        state = 1;
                        velocity = -5120;
                        // For example, a lean of 120 gives lateralSpeed = -5120 * 120 / 180 =
                        // -3413.
                        lateralSpeed = -5120 * lean / 180;
                        canGrind = true;
                        canTrick = true;
                        airborne = true;
                        setPhase(0, 0);
                        break;
                    }
                    // Only the player scores rail points, once per tick while balanced.
                    if (isPlayer) RaceScene.addPoints(22, RaceScene.trickPoints[22] * GameCore.tickDelta);
                    break;
                }
                // lost balance, fall off the rail
                attachedType = -1;
                attachedSegment = -1;
                state = 1;
                lateralSpeed = angle <= 0 ? -5120 : 5120;
                velocity = 0;
                airborne = true;
                canGrind = false;
                canTrick = false;
                setPhase(0, 0);
                RaceScene.endCombo(isPlayer, true);
                break;

            case 10: // manual, keep balance
                canGrind = true;
                // Same balance scheme as on a rail, with keys 0 and 1 and upgrade level 3.
                // bonusTicks adds to the drift each tick.
                if (angularVelocity > 0) {
                    if (checkInput((byte) 0, false) && !checkInput((byte) 1, false)) {
                        for (int i = 0; i < GameCore.tickDelta; i++) {
                            angularVelocity -= balanceSteps[RaceScene.upgradeLevels[3]];
                            angle += angularVelocity;
                        }
                    } else {
                        for (int i = 0; i < GameCore.tickDelta; i++) {
                            angularVelocity += 12;
                            // A drift of 96 plus bonusTicks 50 moves the angle by 146 per tick, so
                            // a long balance must be corrected more and more often.
                            angle += angularVelocity + bonusTicks;
                            if (angularVelocity > 96) {
                                angularVelocity = 96;
                            }
                        }
                    }
                } else if (checkInput((byte) 1, false) && !checkInput((byte) 0, false)) {
                    for (int i = 0; i < GameCore.tickDelta; i++) {
                        angularVelocity += balanceSteps[RaceScene.upgradeLevels[3]];
                        angle += angularVelocity;
                    }
                } else {
                    for (int i = 0; i < GameCore.tickDelta; i++) {
                        angularVelocity -= 12;
                        angle += angularVelocity - bonusTicks;
                        if (angularVelocity < -96) {
                            angularVelocity = -96;
                        }
                    }
                }

                if (angle < 4096 && angle > 0) {
                    if (checkInput((byte) 2, false)) {
                        // Steering while balancing adds (341 * tickDelta) >> 1, which is 170 per
                        // tick, a quarter of the riding rate.
                        lateralSpeed -= 341 * GameCore.tickDelta >> 1;
                        if (lateralSpeed < -5120) lateralSpeed = -5120;
                    } else if (checkInput((byte) 3, false)) {
                        lateralSpeed += 341 * GameCore.tickDelta >> 1;
                        if (lateralSpeed > 5120) lateralSpeed = 5120;
                    }
                    // A jump ends the balance with a normal launch, and that tick scores nothing.
                    if (checkInput((byte) 4, true)) {
                        state = 1;
                        velocity = -5120;
                        airborne = true;
                        canTrick = true;
                        canGrind = true;
                        setPhase(0, 0);
                    } else if (isPlayer) {
                        RaceScene.addPoints(21, RaceScene.trickPoints[21] * GameCore.tickDelta);
                    }
                    if (GameCore.frameCounter % 1 == 0)
                        bonusTicks++;
                    break;
                }
                // Tipping past either limit closes the combo without banking it and crashes the
                // racer.
                RaceScene.endCombo(isPlayer, false);
                fail();
                break;

            case 11: // crouching to charge a jump
                // Releasing the jump key launches the jump; the crouch lasts as long as the key is
                // held.
                if (!checkInput((byte) 4, false)) {
                    state = 1;
                    velocity = -5120;
                    airborne = true;
                    canTrick = true;
                    canGrind = true;
                    attachedType = -1;
                    setPhase(0, 0);
                }
                // After 8 ticks of crouching, riseOffset passes 75 and the landing frame shows as
                // the crouch pose.
                riseOffset += 10;
                if (riseOffset > 75)
                    tileFrame = 16;
                if (riseOffset > 4267)
                    riseOffset = 4267;
                break;

            default:
                break;
        }

        // Counts down the blink started by a wobbly landing.
        if (blink > 0) blink--;

        // A mission slice whose mission is not yet completed opens the briefing by itself, with no
        // key press.
        if (RaceScene.activeMission == -1 && RaceScene.gameMode == 0 && (RaceScene.sliceFlags[sliceBelow % 10] & 0x4) != 0) {
            RaceScene.showHint = true;
            if (!RaceScene.completedMissions[RaceScene.currentLevel][RaceScene.sliceMission[sliceBelow % 10]]) {
                GameCore.requestState(103);
                RaceScene.briefingMission = RaceScene.sliceMission[sliceBelow % 10];
            }
        }
        // prevX keeps the position from before this tick's move, for the swept collision tests in
        // updateCollisions.
        prevX = posX;
        if (state != 7 && state != 8) {
            // Moves sideways by lateralSpeed * tickDelta >> 8; rail states skip this because
            // updateCollisions pins posX to the rail.
            posX += lateralSpeed * GameCore.tickDelta >> 8;

            // curves push the racer outward in proportion to its speed
            if (RaceScene.segmentCurve[RaceScene.currentSegment] != 0) {
                // The outward push grows with the curve's table value and with forwardSpeed /
                // maxSpeed, so a stopped racer is not pushed.
                int posBias = RaceScene.speedStepTable[Math.abs(RaceScene.segmentCurve[RaceScene.currentSegment])] * GameCore.tickDelta * forwardSpeed / maxSpeed;
                if (RaceScene.segmentCurve[RaceScene.currentSegment] > 0)
                    posX = posX - posBias;
                else
                    posX = posX + posBias;
            }
        }

        // bounce off the track edges
        if (posX - 10 < -220) {
            // Hitting an edge puts the racer 10 inside it. When riding, the racer bounces back at
            // half speed but at least 1280; for example, -3000 becomes 1500. In other states
            // sideways motion stops.
            posX = -210;
            if (state == 0) {
                lateralSpeed = -lateralSpeed;
                lateralSpeed >>= 1;
                if (lateralSpeed < 1280) lateralSpeed = 1280;
            } else
                lateralSpeed = 0;
        } else if (posX + 10 > 220) {
            posX = 210;
            if (state == 0) {
                lateralSpeed = -lateralSpeed;
                lateralSpeed >>= 1;
                if (lateralSpeed > -1280) lateralSpeed = -1280;
            } else
                lateralSpeed = 0;
        }

        // Order matters: lane collisions can attach, detach or crash the racer before applyMotion
        // applies gravity and landing.
        prevAltitude = altitude;
        updateCollisions();
        applyMotion();
        // During a mission only the player takes part in the scene's collision checks; otherwise
        // every near racer does.
        if (nearPlayer && (RaceScene.activeMission == -1 || playerIndex == 0))
            RaceScene.checkCollisions(this);
    }

    // advances the current animation set; sets stageFlag when it wraps
    public final void advanceFrame() {
        // Adds tickDelta * 2 to the cursor.
        frameCursor += GameCore.tickDelta * 30 / 15;
        // Example for row 2 (3 ticks per frame, six frames): a cursor of 18 gives stage 6, which
        // is at or past the six frames, so stageFlag is set and the cursor drops by 18 back to 0.
        animStage = frameCursor / frameTable[frameSet][0];
        if (animStage >= frameTable[frameSet].length - 1) {
            stageFlag = true;
            // Taking off one full cycle keeps any extra, so a large tickDelta still lands on the
            // right frame.
            frameCursor -= (frameTable[frameSet].length - 1) * frameTable[frameSet][0];
            animStage = frameCursor / frameTable[frameSet][0];
        }
        // Column 0 is the rate, so frame n is stored at n + 1.
        tileFrame = frameTable[frameSet][animStage + 1];
    }

    // key state for the player, simulated input for AI racers
    private boolean checkInput(byte key, boolean consume) {
        boolean result = false;
        // During finishing and countdown, no input is seen for any racer.
        if (GameCore.stateId == 114 || GameCore.stateId == 101) return false;

        // reversed controls
        if (RaceScene.activeMission != -1 && RaceScene.missionType == 6) {
            // In mission type 6, up swaps with down and left swaps with right, before the player's
            // key is read or an opponent's key is simulated.
            if (key == 1) key = 0;
            else if (key == 0) key = 1;
            else if (key == 2) key = 3;
            else if (key == 3) key = 2;
        }

        // The player's key is read through Controls; consume asks to take the press so it acts
        // once.
        if (isPlayer) {
            if (Controls.consumeKey(key, consume)) result = true;
        } else {
            // Opponents have no keys 0 or 1, so they never balance, flip or brake on their own.
            switch (key) {
                case 2:
                    // In the air an opponent leans toward the centre while rising. On the ground
                    // it steers at random 1 time in 20, and steers away from the side it is on
                    // when an obstacle lies ahead.
                    if (imageIndex == 4) break;
                    if (airborne) {
                        if (velocity < 0 && posX < 0) result = true;
                    } else {
                        if (Controls.randomBelow(20) == 0) result = true;
                        if (obstacleInPath && posX > 0) result = true;
                    }
                    break;

                case 3:
                    if (imageIndex == 4) break;
                    if (airborne) {
                        if (velocity < 0 && posX > 0) result = true;
                    } else {
                        if (Controls.randomBelow(20) == 0) result = true;
                        if (obstacleInPath && posX < 0) result = true;
                    }
                    break;

                case 4:
                    // An opponent holds the jump key while rising, which in pickGrab starts a
                    // grab.
                    if (imageIndex != 4 && airborne && velocity < 0) result = true;
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    // crash
    public final void fail() {
        // A rider with imageIndex 4 never crashes.
        if (imageIndex == 4) return;
        // An open combo from riding is banked before the crash.
        if (state == 0 && comboBankTicks > 0)
            RaceScene.endCombo(isPlayer, true);
        state = 5;
        // The crash throws the racer up with velocity -6826 and at most half its speed, capped at
        // 666. State 5 stays in the air until applyMotion lands it into the slide, state 6.
        velocity = -6826;
        forwardSpeed /= 2;
        if (forwardSpeed > 666) forwardSpeed = 666;
        attachedType = -1;
        airborne = true;
        setPhase(12, 0);

        if (isPlayer) {
            // Clears held keys so a key held through the crash does not act straight away when the
            // slide ends.
            Controls.clearKeyState();
            RaceScene.messageVisible = false;
        }
    }

    // grab chosen by direction; only unlocked grabs are available
    private int pickGrab() {
        // Returns -1 without the jump key. Otherwise returns grab 4, or grab 0 to 3 when the
        // matching direction is held and enough tricks are unlocked; for example, unlockedTricks 2
        // allows 0 and 1 but not 2.
        int result = -1;
        if (checkInput((byte) 4, false)) {
            result = 4;
            if (checkInput((byte) 3, false) && RaceScene.unlockedTricks > 0) {
                result = 0;
            } else if (checkInput((byte) 2, false) && RaceScene.unlockedTricks > 1) {
                result = 1;
            } else if (checkInput((byte) 0, false) && RaceScene.unlockedTricks > 2) {
                result = 2;
            } else if (checkInput((byte) 1, false) && RaceScene.unlockedTricks > 3) {
                result = 3;
            }
        }
        return result;
    }

    // key sequence 2, 1, 3 while grinding
    private boolean checkCombo() {
        // Needs more than four unlocked tricks. Only one step can advance per call, a wrong key
        // does not reset the count, and the third step returns true and starts again.
        boolean result = false;
        if (RaceScene.unlockedTricks > 4) {
            if (checkInput((byte) 2, false) && comboStep == 0) {
                comboStep++;
            } else if (checkInput((byte) 1, false) && comboStep == 1) {
                comboStep++;
            } else if (checkInput((byte) 3, false) && comboStep == 2) {
                comboStep = 0;
                result = true;
            }
        }
        return result;
    }

    // vertical movement and landing
    private void applyMotion() {
        // The sum over ticks of the updated velocity is added to altitude after a shift of 8. For
        // example, one tick after a jump velocity is -3756, so altitude moves by -3756 >> 8 = -15.
        int velocitySum = 0;

        if (airborne) {
            for (int i = GameCore.tickDelta; i > 0; i--) {
                velocity += 1364;
                velocitySum += velocity;
            }
            altitude += velocitySum >> 8;

            // Landing happens on reaching the ground or while on a solid block.
            if (altitude >= groundY || attachedType == 1) {
                // A crash in the air always ends in the slide, whatever the trick timing.
                if (state == 5) {
                    altitude = groundY;
                    state = 6;
                    airborne = false;
                    setPhase(13, 0);
                } else {
                    // landing before the trick finished
                    if ((state == 2 && animStage < 3) || (state == 3 && animStage < 8) || (state == 4 && animStage < frameTable[7 + currentTrick].length - 3)) {
                        // Landing too early in a spin, flip or grab crashes the racer and drops
                        // the combo.
                        RaceScene.endCombo(isPlayer, false);
                        fail();
                    } else {
                        // A spin landed before stage 5 pushes the racer sideways at 2560; the
                        // direction depends on the spin row and comboCount's parity.
                        if (state == 2 && animStage < 5) {
                            if ((comboCount % 2 == 1 && frameSet == 14) ||
                                    (comboCount % 2 == 0 && frameSet == 3))
                                lateralSpeed = 2560;
                            else
                                lateralSpeed = -2560;
                        } else if ((state == 3 && animStage < 10) || (state == 4 && animStage < frameTable[7 + currentTrick].length - 1)) {
                            // A flip or grab landed just before it ends gives a long landing
                            // cooldown, a blink and, for the player, a reset combo count; a clean
                            // landing gives only a 4-tick cooldown.
                            cooldown = 12;
                            blink = 12;
                            if (isPlayer) RaceScene.comboCount = 0;
                        } else cooldown = 4;

                        // On a block the altitude stays at its top, set by updateCollisions.
                        if (attachedType != 1)
                            altitude = groundY;

                        if (isPlayer) {
                            if (state == 2) {
                                comboCount++;
                                if (switchSpin) {
                                    RaceScene.showMessage(isPlayer, 24, true);
                                    switchSpin = false;
                                } else if (spinRight) {
                                    RaceScene.showMessage(isPlayer, 5 + spinCount, true);
                                } else
                                    RaceScene.showMessage(isPlayer, 10 + spinCount, true);
                            } else if (state == 3) {
                                if (frontFlip) {
                                    RaceScene.showMessage(isPlayer, 15 + flipCount, true);
                                } else
                                    RaceScene.showMessage(isPlayer, 18 + flipCount, true);
                            }
                            // Starts the 15-tick timer in state 0 that banks the combo, unless the
                            // combo is already closed.
                            if (!RaceScene.comboClosed) comboBankTicks = 0;
                            RaceScene.markTime(isPlayer);
                        }
                        state = 0;
                        tileFrame = 16;
                        airborne = false;
                    }
                }
            }
        } else if (state != 7 && state != 8 && attachedType == -1) {
            // On the ground and not attached, the racer follows the surface height.
            altitude = groundY;
        }

        // For example, 40 above ground gives (-40 * 3) / 4 = -30.
        cameraLift = ((altitude - groundY) * 3) / 4;
    }

    // rails and obstacles in the four lanes
    private void updateCollisions() {
        // interpolate lane positions and heights at the current distance
        for (int i = 0; i < 4; i++) {
            // For example, 4096 units into a segment, halfway, gives the average of the lane's x
            // at the two slices.
            if (RaceScene.laneX[sliceBelow][i] != 321 && RaceScene.laneX[sliceAbove][i] != 321) {
                // Lane values are interpolated over segments 8192 units long (>> 13), from the
                // start of the segment at sliceBelow to the one at sliceAbove; 321 marks an empty
                // lane.
                RaceScene.laneXAtPlayer[i] = RaceScene.laneX[sliceBelow][i] + ((RaceScene.laneX[sliceAbove][i] - RaceScene.laneX[sliceBelow][i])
                        * (distance - RaceScene.sliceTimes[sliceBelow]) >> 13);
                RaceScene.laneTopAtPlayer[i] = RaceScene.laneY[sliceBelow][i] + ((RaceScene.laneY[sliceAbove][i] - RaceScene.laneY[sliceBelow][i])
                        * (distance - RaceScene.sliceTimes[sliceBelow]) >> 13);
            } else RaceScene.laneXAtPlayer[i] = 321;
        }

        // detached records a rail left this tick, so landing on a block in the same tick puts the
        // racer straight back to riding.
        boolean detached = false;
        boolean leaveAttachment = false;
        if (attachedType != -1) {
            // The ride ends when the lane becomes empty, or when the next slice belongs to another
            // segment that does not carry on the same rail.
            if (RaceScene.laneXAtPlayer[attachedLane] == 321)
                leaveAttachment = true;
            if (RaceScene.laneSegment[sliceAbove][attachedLane] != attachedSegment) {
                leaveAttachment = true;
                // The rail carries on only if the next segment has the same type, its column 4
                // matches column 5 of the old one, its start (column 0) equals the old start plus
                // length (columns 0 and 1), and column 2 matches the old column 3.
                int targetSeg = RaceScene.laneSegment[sliceBelow][attachedLane];
                int newSeg = RaceScene.laneSegment[sliceAbove][attachedLane];
                // the rail continues into the next segment
                if (RaceScene.laneX[sliceAbove][attachedLane] != 321 && RaceScene.laneTable[newSeg][8] == attachedType && RaceScene.laneTable[targetSeg][5] == RaceScene.laneTable[newSeg][4]
                        && RaceScene.laneTable[targetSeg][0] + RaceScene.laneTable[targetSeg][1] == RaceScene.laneTable[newSeg][0] && RaceScene.laneTable[targetSeg][3] == RaceScene.laneTable[newSeg][2]) {
                    attachedSegment = newSeg;
                    leaveAttachment = false;
                }
            }
            // When leaving, the racer is put on the ground if it is at or below ground level, or
            // else it falls without tricks. Lane, type and segment are cleared and vertical speed
            // is zeroed.
            if (leaveAttachment) {
                RaceScene.markTime(isPlayer);
                if (altitude >= groundY) {
                    altitude = groundY;
                    state = 0;
                    airborne = false;
                } else {
                    state = 1;
                    airborne = true;
                    canTrick = false;
                    setPhase(0, 0);
                }
                attachedLane = 0;
                attachedType = -1;
                attachedSegment = -1;
                velocity = 0;
                detached = true;
            } else if (attachedType == 1) {
                // A block holds the racer while posX is within half of its width plus 40 of its
                // centre; for example, width 60 gives 50 each side.
                int halfWidth = RaceScene.laneTable[RaceScene.laneSegment[sliceBelow][attachedLane]][6] + 40 >> 1;
                // Riding off the side of a block starts a fall from rest, with tricks allowed.
                if (posX < RaceScene.laneXAtPlayer[attachedLane] - halfWidth || posX > RaceScene.laneXAtPlayer[attachedLane] + halfWidth) {
                    state = 1;
                    airborne = true;
                    canTrick = true;
                    attachedType = -1;
                    attachedSegment = -1;
                    velocity = 0;
                    setPhase(0, 0);
                }
            } else {
                // On a rail, posX is pinned to the rail's x. lateralSpeed is the rail's x change
                // between the slices, shifted down by 13 and up by 8, so a change of 8192 gives
                // 256.
                posX = RaceScene.laneXAtPlayer[attachedLane];
                lateralSpeed = RaceScene.laneX[sliceAbove][attachedLane] - RaceScene.laneX[sliceBelow][attachedLane] >> 13 << 8;
            }
        }

        // Only a racer that is not already attached is checked against the lanes, so no lane can
        // attach it twice in one tick.
        for (int i = 0; i < 4; i++) {
            if (RaceScene.laneXAtPlayer[i] == 321) continue;
            if (attachedType != -1) continue;

            // Crashed or sliding racers and tricks on the ground (none exist) are skipped; the air
            // states are caught by airborne.
            if (state == 0 || state == 11 || state == 7 || state == 8 || state == 10 || airborne) {
                // laneTable column 8 is 1 for solid blocks; any other type is treated as a rail.
                if (RaceScene.laneTable[RaceScene.laneSegment[sliceBelow][i]][8] == 1) {
                    // solid block: land on top, crash into the side or get pushed aside
                    int halfWidth = RaceScene.laneTable[RaceScene.laneSegment[sliceBelow][i]][6] >> 1;
                    // The vertical window is from 5 above to 35 below the top surface, and the
                    // rider must be falling or level to land on it.
                    if (altitude - 35 <= RaceScene.laneTopAtPlayer[i]) {
                        // Landing on top needs the rider within the vertical window, not rising,
                        // and inside the block's width.
                        if (altitude + 5 >= RaceScene.laneTopAtPlayer[i] && velocity >= 0 && posX > RaceScene.laneXAtPlayer[i] - halfWidth && posX < RaceScene.laneXAtPlayer[i] + halfWidth) {
                            attachedType = 1;
                            attachedLane = i;
                            attachedSegment = RaceScene.laneSegment[sliceBelow][attachedLane];
                            // Coming straight off a rail onto a block sets riding at once instead
                            // of waiting for applyMotion to land.
                            if (detached) {
                                airborne = false;
                                altitude = groundY;
                                state = 0;
                            }
                        }
                    } else if (posX > RaceScene.laneXAtPlayer[i] - halfWidth && posX < RaceScene.laneXAtPlayer[i] + halfWidth &&
                            prevX > RaceScene.laneXAtPlayer[i] - halfWidth && prevX < RaceScene.laneXAtPlayer[i] + halfWidth) {
                        // Being inside the block's width before and after the move while below its
                        // top is a side hit. It crashes the racer and pushes it toward the track
                        // centre.
                        if (attachedType != 1 && altitude > RaceScene.laneTopAtPlayer[i]) {
                            fail();
                            if (RaceScene.laneXAtPlayer[i] < 0)
                                lateralSpeed = 2560;
                            else
                                lateralSpeed = -2560;
                        }
                    } else if (posX > RaceScene.laneXAtPlayer[i] - (halfWidth + 40) && posX < RaceScene.laneXAtPlayer[i] + (halfWidth + 40)) {
                        // Within 40 of the block's sides without overlapping, the racer is pushed
                        // to one unit outside that margin, on the side it came from.
                        if (prevX > RaceScene.laneXAtPlayer[i])
                            posX = RaceScene.laneXAtPlayer[i] + (halfWidth + 40) + 1;
                        else
                            posX = RaceScene.laneXAtPlayer[i] - (halfWidth + 40) - 1;
                    }
                } else {
                    // rail: start grinding when landing on it
                    int low, high;
                    // low and high cover the whole sideways path of this tick, so a fast racer
                    // cannot jump over a rail between frames.
                    if (posX < prevX) {
                        low = posX;
                        high = prevX;
                    } else {
                        low = prevX;
                        high = posX;
                    }

                    if (altitude - 35 <= RaceScene.laneTopAtPlayer[i]) {
                        // Grinding needs the rider within the vertical window, not rising, allowed
                        // to grind, and with the rail within 40 of the path. A spin or flip cut
                        // short by the rail is announced first.
                        if (altitude + 5 >= RaceScene.laneTopAtPlayer[i] && velocity >= 0 && canGrind && RaceScene.laneXAtPlayer[i] + 40 >= low && RaceScene.laneXAtPlayer[i] - 40 <= high) {
                            if (state == 2 && animStage > 1) {
                                if (spinRight)
                                    RaceScene.showMessage(isPlayer, 5 + spinCount, true);
                                else
                                    RaceScene.showMessage(isPlayer, 10 + spinCount, true);
                            } else if (state == 3 && flipCount > 0) {
                                if (frontFlip)
                                    RaceScene.showMessage(isPlayer, 15 + flipCount - 1, true);
                                else
                                    RaceScene.showMessage(isPlayer, 18 + flipCount - 1, true);
                            }
                            attachedLane = i;
                            attachedSegment = RaceScene.laneSegment[sliceBelow][attachedLane];
                            // The rail's own type is stored, so later segment checks compare
                            // against it.
                            attachedType = RaceScene.laneTable[attachedSegment][8];
                            airborne = false;
                            state = 7;
                            comboStep = 0;
                            // Each rail balance starts centred at 2048 with a random drift
                            // direction, the same as ground balancing.
                            angularVelocity = Controls.random.nextInt() > 0 ? 1 : -1;
                            angle = 2048;
                            // the board slide (state 8) shows currentTrick again when it ends
                            currentTrick = 22;
                            RaceScene.showMessage(isPlayer, 22, true);
                        }
                    } else if (RaceScene.laneXAtPlayer[i] + 20 >= low && RaceScene.laneXAtPlayer[i] - 20 <= high) {
                        // Crossing the rail when too low pushes the racer 21 units to the side it
                        // came from, moving away at 2560.
                        if (prevX > RaceScene.laneXAtPlayer[i]) {
                            posX = RaceScene.laneXAtPlayer[i] + 20 + 1;
                            lateralSpeed = 2560;
                        } else {
                            posX = RaceScene.laneXAtPlayer[i] - 20 - 1;
                            lateralSpeed = -2560;
                        }
                    }
                }
            }
        }

        // ride on top of the attached rail or block
        if (attachedType != -1) {
            // Attached riders follow the top of the lane each tick. On a plain rail, frame 9
            // replaces the frame set when it was entered.
            if (state == 7) tileFrame = 9;
            altitude = RaceScene.laneTopAtPlayer[attachedLane];
        }
    }
}
