/*
 * Runs one race from loading to results: enterState sets up each GameCore.stateId value when it is
 * entered, updateState advances it every tick, handleKey drives its menus and paint draws it. The
 * track is streamed into a ring of ten slices, each 8192 track units long, by updateSlices from
 * the segment, object and lane tables that loadLevel reads. Objects due on a slice are pushed into
 * a twenty-slot ring, which checkCollisions tests racers against and drawSlice draws from far to
 * near. Almost all state is static and shared between these paths: camera, ring cursors, combo
 * scoring and the active mission's counters. loadMissions has to fill missionData before a run
 * starts, and the loading state (117) creates the racers that the new-run state (100) then
 * initialises.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Race scene: track generation, collisions, rendering and HUD.
// gameMode picks the variant:
//   0 = Career   1 = Challenge   2 = Versus
public final class RaceScene
{
    /**
     * Name of the resource holding every level; loadLevel reads a table of int offsets at its
     * start and then skips forward to the requested level's block.
     */
    public static String resourcePath = "/levels";

    /**
     * Level index from 0 to 5. It indexes missionData, skyPaletteIndex and the best and target
     * distance arrays, while currentLevel / 2 selects the mountain and currentLevel % 2 the route
     * within that mountain.
     */
    public static int currentLevel;

    /**
     * Pixel spacing between repeated horizon sprites in drawSky; set to 58 at the start of every
     * run.
     */
    public static int scrollStep;

    /**
     * Background scroll accumulator: updateRace lowers it by the current segment's curve scaled by
     * the player's speed ratio, and drawSky turns it into the horizon sprite offset. A new run
     * sets it to 0x3fffffff.
     */
    public static int horizonX;

    /**
     * Top colour of the sky gradient as {r, g, b}, one row per sky palette; skyPaletteIndex maps
     * each level to a row and drawSky steps from here toward skyColorsEnd.
     */
    public static int[][] skyColors = { { 30, 40, 110 }, { 60, 120, 200 }, { 100, 60, 110 } };

    /**
     * Bottom colour matching each skyColors row, the value the gradient steps toward.
     */
    public static int[][] skyColorsEnd = { { 110, 120, 200 }, { 140, 190, 240 }, { 200, 130, 90 } };

    /**
     * Sky palette row for each of the six levels; buildPalettes also uses it to choose the level's
     * tint from tintColors.
     */
    public static final byte[] skyPaletteIndex = { 1, 1, 0, 0, 2, 2 };

    /**
     * Track position where each segment begins. loadLevel replaces these 100-entry arrays with
     * arrays sized to the level's segment count, and resetRace walks trackStart plus segmentLength
     * to find the segment containing a position.
     */
    public static int[] trackStart = new int[100];

    /**
     * Length of each segment in track units; their sum is totalTrackLength, and updateSlices moves
     * to the next segment once segmentProgress reaches this length.
     */
    public static int[] segmentLength = new int[100];

    /**
     * Upper clamp for the height slope that updateSlices builds up inside a segment.
     */
    public static int[] segmentMaxCurve = new int[100];

    /**
     * Lower clamp for the same height slope.
     */
    public static int[] segmentMinCurve = new int[100];

    /**
     * Amount added to the height slope on every one of the eight sub-steps of a generated slice.
     */
    public static int[] segmentCurveStep = new int[100];

    /**
     * Lateral curvature: added to the lateral slope on each sub-step, so a constant value bends
     * the track along a parabola; updateRace also scrolls the horizon by it.
     */
    public static int[] segmentCurve = new int[100];

    /**
     * Two 16-bit flag words per segment, one per side; updateSlices maps the high byte of each to
     * leftColorIndex and the low byte to rightColorIndex.
     */
    public static short[][] segmentFlags = new short[100][2];

    /**
     * Number of segments read by loadLevel; racing switches to finishing once currentSegment
     * reaches segmentCount - 1.
     */
    public static int segmentCount;

    /**
     * One lap in track units. Slice positions are reduced modulo this for table lookups, and
     * currentPos is kept one lap above the raw track position.
     */
    public static int totalTrackLength;

    public static final int[] speedStepTable = {
        0, 3, 6, 8, 10, 12
    };
    /**
     * Height of each ring slice, copied from the running height sum that updateSlices keeps in
     * distance; drawSlice lifts ground points by it and the player's groundY is interpolated from
     * it.
     */
    public static int[] segmentHeights = new int[10];
    /**
     * Track position of each ring slice. Consecutive slices differ by exactly 8192, so multiplying
     * by a distance inside a slice and shifting by 13 gives that distance as a fraction of the
     * slice.
     */
    public static int[] sliceTimes = new int[10];
    /**
     * Segment each ring slice was generated from; currentSegment is read from the slice under the
     * player.
     */
    public static int[] sliceSegment = new int[10];
    /**
     * Lateral position of each ring slice, copied from the running lateral sum held in
     * accumulatedDistance.
     */
    public static int[] sliceY = new int[10];
    /**
     * Lateral change from a slice to the next one, sliceY[next] - sliceY[this]; used to
     * interpolate cameraX and to order trackside shape drawing by bend direction.
     */
    public static int[] sliceDelta = new int[10];
    /**
     * Lateral position with the player's current heading removed, rebuilt every frame from
     * sliceHead backwards by updateSlices and drawSlice.
     */
    public static int[] sliceScreenX = new int[10];

    /**
     * Trackside shape index for each slice and side (0 drawn at the left edge, 1 at the right);
     * 255 means nothing is drawn there.
     */
    public static int[][] leftColorIndex = new int[10][2];

    /**
     * Second shape index for each slice and side with the same 255 meaning; drawSlice draws it
     * right after the leftColorIndex shape of the same side.
     */
    public static int[][] rightColorIndex = new int[10][2];

    /**
     * Lateral offset of up to four lanes crossing each slice; 321 marks an unused slot, which
     * drawSlice rejects by testing for values no larger than 320.
     */
    public static int[][] laneX = new int[10][4];

    /**
     * Absolute height of each lane's top at that slice: the slice height plus the laneTable height
     * interpolated along the lane.
     */
    public static int[][] laneY = new int[10][4];

    /**
     * laneTable row each lane slot came from; drawSlice joins two slots only when they share a row
     * or one row continues the other.
     */
    public static int[][] laneSegment = new int[10][4];

    /**
     * Mission zone bits per slice: 1 at a zone's first slice, 2 at the slice 32768 units later
     * where it ends, and 4 on every slice of the zone except that end slice.
     */
    public static byte[] sliceFlags = new byte[10];

    /**
     * Mission index whose zone covers the slice, or -1 for none.
     */
    public static byte[] sliceMission = new byte[10];

    /**
     * Ring index of the farthest slice generated so far; all drawing walks back from here.
     */
    public static int sliceHead;

    /**
     * Segment currently being consumed by slice generation, which runs ahead of currentSegment.
     */
    public static int nextSegment;

    /**
     * Track units already generated from nextSegment; grows by 8192 per slice and resets to 0 on
     * moving to the next segment.
     */
    public static int segmentProgress;

    /**
     * Height slope used during slice generation, clamped per segment between segmentMinCurve and
     * segmentMaxCurve.
     */
    public static int speed;

    /**
     * Running track height that slice generation accumulates from speed; it becomes segmentHeights
     * of each new slice and the base for that slice's laneY.
     */
    public static int distance;

    /**
     * Running lateral position built from velocity; becomes sliceY of each new slice.
     */
    public static int accumulatedDistance;

    /**
     * Lateral slope built up from segmentCurve on every sub-step.
     */
    public static int velocity;

    /**
     * Lateral correction for the slice being drawn: set for sliceHead in updateSlices, then
     * reduced by sliceCurve for each earlier slice that drawSlice visits.
     */
    public static int curveOffset;

    /**
     * Upgrade level per slot. The slot reward raises the first slot that is below its left
     * neighbour, or slot 0 up to 3 when none is.
     */
    public static int[] upgradeLevels = new int[4];

    /**
     * World height of the horizon: 58 minus the player's ground height, so any point at the
     * player's ground height ends up with world y 58 whatever the terrain.
     */
    public static int horizonY;

    /**
     * Tilt target in 8.8 fixed point, derived from the height change across the slice under the
     * player; cameraY eases toward it.
     */
    public static int cameraYTarget;

    /**
     * Current tilt, moved 512 per tick toward cameraYTarget. The projection adds (cameraY >> 8)
     * scaled by depth minus 5096, so the tilt pivots around depth 5096.
     */
    public static int cameraY;

    /**
     * Screen x written by the project methods; callers read it straight after the call, because
     * the next projection overwrites it.
     */
    public static int projectedX;

    /**
     * Screen y written by projectPoint, projectY and the wide variants, read straight after the
     * call like projectedX.
     */
    public static int projectedY;

    /**
     * Depth of the near plane: a strip whose near depth is not greater than this is clipped in
     * drawSlice, and the lanes in it use the wide projection.
     */
    public static int cameraTrackPos;

    /**
     * Player's track position plus one lap. Slices behind it stop being drawn and the ring is
     * generated up to 54904 units ahead of it.
     */
    public static int currentPos;

    /**
     * Segment of the slice under the player, read by the finishing check and the background
     * scroll.
     */
    public static int currentSegment;

    /**
     * Ring index of the last slice starting at or before currentPos.
     */
    public static int nearestSliceBelow;

    /**
     * Ring index of the slice following nearestSliceBelow.
     */
    public static int nearestSliceAbove;

    /**
     * Lateral track position under the player, interpolated between the two slices around
     * currentPos.
     */
    public static int cameraX;

    /**
     * Lateral camera position: cameraX plus three quarters of the player's offset, so posX 100
     * gives cameraX + 75.
     */
    public static int cameraXOffset;

    /**
     * Lateral slope at the player, interpolated between the deltas of the slices on either side.
     */
    public static int sliceCurve;

    /**
     * Height difference across the slice under the player; it gives both the player's ground slope
     * and the camera tilt target.
     */
    public static int curveDelta;

    /**
     * Base colour of each palette row; buildPalettes derives 14 shades from each entry.
     */
    public static final int[] baseColors = { 0xdde6f0, 0, 0x9aa4b0, 0, 0, 0xa8b4c8, 0, 0x4a5260, 0, 0, 0, 0, 0xb07840, 0x6a4424 };

    /**
     * Shades per base colour: column 0 is the base colour and each higher column is blended
     * further toward white; drawing code picks the column by distance.
     */
    public static final int[][] palette = new int[baseColors.length][14];

    public static final int[] skyBaseColors = {
        0xa0a0a0
    };
    /**
     * Ground and fog shades, 24 per row. buildPalettes fills its single row from baseColors[0],
     * and drawSlice indexes it by slope and distance.
     */
    public static final int[][] fogPalette = new int[skyBaseColors.length][24];

    // placeholder shapes (missing art): points { x, y, z along the slice }; ramps 1-3 small and
    // 4-6 large, a wedge rising toward its far end; 7-10 a frame of two posts and a bar
    public static final int[][][] sprite3dPolys = {
        null,
        { { -50, 0, 0 }, { 50, 0, 0 }, { -50, -20, 4096 }, { 50, -20, 4096 } },
        { { -50, 0, 0 }, { 50, 0, 0 }, { -50, -20, 4096 }, { 50, -20, 4096 } },
        { { -50, 0, 0 }, { 50, 0, 0 }, { -50, -20, 4096 }, { 50, -20, 4096 } },
        { { -70, 0, 0 }, { 70, 0, 0 }, { -70, -40, 4096 }, { 70, -40, 4096 } },
        { { -70, 0, 0 }, { 70, 0, 0 }, { -70, -40, 4096 }, { 70, -40, 4096 } },
        { { -70, 0, 0 }, { 70, 0, 0 }, { -70, -40, 4096 }, { 70, -40, 4096 } },
        { { -60, 0, 0 }, { -50, 0, 0 }, { -60, -150, 0 }, { -50, -140, 0 }, { 60, 0, 0 }, { 50, 0, 0 }, { 60, -150, 0 }, { 50, -140, 0 } },
        { { -60, 0, 0 }, { -50, 0, 0 }, { -60, -150, 0 }, { -50, -140, 0 }, { 60, 0, 0 }, { 50, 0, 0 }, { 60, -150, 0 }, { 50, -140, 0 } },
        { { -60, 0, 0 }, { -50, 0, 0 }, { -60, -50, 0 }, { -50, -40, 0 }, { 60, 0, 0 }, { 50, 0, 0 }, { 60, -50, 0 }, { 50, -40, 0 } },
        { { -60, 0, 0 }, { -50, 0, 0 }, { -60, -50, 0 }, { -50, -40, 0 }, { 60, 0, 0 }, { 50, 0, 0 }, { 60, -50, 0 }, { 50, -40, 0 } }
    };

    // triangles { point, point, point, palette row }; 7-10 one list for each side
    public static final int[][][][] sprite3dFaces = {
        null,
        { { { 0, 1, 3, 12 }, { 0, 3, 2, 12 } } },
        { { { 0, 1, 3, 12 }, { 0, 3, 2, 12 } } },
        { { { 0, 1, 3, 12 }, { 0, 3, 2, 12 } } },
        { { { 0, 1, 3, 12 }, { 0, 3, 2, 12 } } },
        { { { 0, 1, 3, 12 }, { 0, 3, 2, 12 } } },
        { { { 0, 1, 3, 12 }, { 0, 3, 2, 12 } } },
        {
            { { 0, 1, 3, 12 }, { 0, 3, 2, 12 }, { 4, 5, 7, 12 }, { 4, 7, 6, 12 }, { 2, 6, 7, 12 }, { 2, 7, 3, 12 } },
            { { 0, 1, 3, 12 }, { 0, 3, 2, 12 }, { 4, 5, 7, 12 }, { 4, 7, 6, 12 }, { 2, 6, 7, 12 }, { 2, 7, 3, 12 } }
        },
        {
            { { 0, 1, 3, 12 }, { 0, 3, 2, 12 }, { 4, 5, 7, 12 }, { 4, 7, 6, 12 }, { 2, 6, 7, 12 }, { 2, 7, 3, 12 } },
            { { 0, 1, 3, 12 }, { 0, 3, 2, 12 }, { 4, 5, 7, 12 }, { 4, 7, 6, 12 }, { 2, 6, 7, 12 }, { 2, 7, 3, 12 } }
        },
        {
            { { 0, 1, 3, 12 }, { 0, 3, 2, 12 }, { 4, 5, 7, 12 }, { 4, 7, 6, 12 }, { 2, 6, 7, 12 }, { 2, 7, 3, 12 } },
            { { 0, 1, 3, 12 }, { 0, 3, 2, 12 }, { 4, 5, 7, 12 }, { 4, 7, 6, 12 }, { 2, 6, 7, 12 }, { 2, 7, 3, 12 } }
        },
        {
            { { 0, 1, 3, 12 }, { 0, 3, 2, 12 }, { 4, 5, 7, 12 }, { 4, 7, 6, 12 }, { 2, 6, 7, 12 }, { 2, 7, 3, 12 } },
            { { 0, 1, 3, 12 }, { 0, 3, 2, 12 }, { 4, 5, 7, 12 }, { 4, 7, 6, 12 }, { 2, 6, 7, 12 }, { 2, 7, 3, 12 } }
        },
        null,
        null,
        null,
        null,
        null,
        null,
        null
    };

    /**
     * Trackside shape point lists, each point {x, y, z}. drawShape places a point z >> 13 of the
     * way along the strip, negates x on the right side and shifts it to the track edge.
     */
    public static final int[][][] cubeShapes = {};

    /**
     * Runs when the class loads, after cubeShapes has been initialised, since static initialisers
     * run in textual order.
     */
    static
    {
        // scale all shape depth coordinates by 8 at load time
        for (int i = 0; i < cubeShapes.length; i++)
        {
            // Null entries have no points and are skipped.
            if (cubeShapes[i] == null)
                continue;
            for (int j = 0; j < cubeShapes[i].length; j++)
                cubeShapes[i][j][2] <<= 3;
        }
    }

    /**
     * Drawing ops per trackside shape, each starting with an op code: op 0 (line) and op 3
     * (vertical line) use points [1] and [2] with palette row [3], op 1 fills a rectangle between
     * points [1] and [2] in row [3], and op 2 fills a triangle over points [1] to [3] in row [4].
     * Point numbers index screenPoints, where 0 and 1 are the strip's edges.
     */
    public static final int[][][] shapeOutlines = {
        null,
        null,
        {},
        {},
        {},
        null,
        {},
        {},
        {},
        {},
        new int[0][],
        {},
        { {2, 4, 2, 3, 6} },
        {},
        {},
        {},
        {},
        {},
        null
    };

    /**
     * Scratch projected points shared by drawShape and drawSprite; with the two strip edges in
     * slots 0 and 1, a trackside shape can hold up to 23 points.
     */
    public static final int[][] screenPoints = new int[25][2];

    public static int activeRacerCount = 0; // includes the player

    /**
     * Racer 0 is the player; slots 1 to 3 hold rivals in versus, and slot 1 holds the extra racer
     * of mission types 9 and 10 until that mission ends.
     */
    public static SliceSprite[] racers = new SliceSprite[4];

    // projected scale level per distance step, built by buildZoomTable()
    public static int[] distanceScaleTable;

    /**
     * Scale limits in thousandths of the projected size at depth 4096; buildZoomTable raises the
     * level each time the projected size falls to or below the next entry.
     */
    public static final int[] thresholdTable = { 1000, 940, 810, 750, 690, 560, 500, 440, 310, 250, 190, 125 };

    /**
     * Lane rows from loadLevel, nine ints each: [0] start position, [1] length, [2] and [3]
     * lateral offset at start and end, [4] and [5] height at start and end, [6] width, and [8]
     * kind (0 rail, 1 block, 2 rail on posts).
     */
    public static int[][] laneTable;

    public static int[] laneXAtPlayer = new int[4];

    public static int[] laneTopAtPlayer = new int[4];

    /**
     * Enables the hint bubble in career racing when no mission is being briefed; cleared on every
     * new run and race reset.
     */
    public static boolean showHint;

    /**
     * Base sprite frame per object type, or -1 where the type is drawn as a 3D object or not at
     * all; ids from 408 up mark the unlockable items.
     */
    public static final short[] spriteIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 408, 420, 432 };

    /**
     * Collision half-width per object type; type 0 obstacles use objectHalfWidths by frame
     * instead.
     */
    public static final int[] obstacleWidths = { 0, 50, 50, 50, 70, 70, 70, 60, 60, 0, 0, 0, 0, 0, 0, 40, 40, 40 };

    /**
     * Collision half-height per object type, with the same exception for type 0.
     */
    public static final int[] obstacleHeights = {
        1, 1, 1, 1, 1, 1, 1, 0x96, 0x96, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32
    };

    public static final int[] boostValues = {};

    public static final int[] bonusValues = {};

    public static final int[] bonusSpeeds = {};

    /**
     * Base sprite per obstacle frame (objectTable column 1); drawSlice adds the distance scale
     * level to it.
     */
    public static final short[] obstacleFrameIds = { 214, 226, 238 };

    /**
     * Collision half-width per obstacle frame.
     */
    public static final short[] objectHalfWidths = { 20, 20, 20 };

    /**
     * Collision half-height per obstacle frame.
     */
    public static final short[] objectHalfHeights = { 20, 20, 40 };

    /**
     * Object rows from loadLevel: [0] type, [1] frame, [2] track position, [3] lateral position in
     * percent of the track width, [4] owning mission, [5] height above ground; [6] and [7] start
     * at 0 and hold motion state for types 12 and 14. updateSlices takes rows in table order, so
     * rows must be sorted by position.
     */
    public static int[][] objectTable;

    /**
     * Next objectTable row waiting to be placed on a slice; wraps to 0 after the last row.
     */
    public static int objectHead;

    /**
     * objectTable row held by each of the 20 ring slots.
     */
    public static int[] objectRow = new int[20];

    /**
     * Track position, including the lap offset, of each ring slot; checkCollisions stops walking
     * once a slot lies behind the racer's previous distance.
     */
    public static int[] objectPos = new int[20];
    /**
     * Lateral offset of each ring object, from -320 to 320 across the track.
     */
    public static int[] objectX = new int[20];
    /**
     * Collision height of each ring object: slice height minus its objectTable height.
     */
    public static int[] objectY = new int[20];

    /**
     * Owning mission of each ring object, compared with activeMission.
     */
    public static byte[] objectOwner = new byte[20];

    /**
     * Set once a mission object has been collected or passed, so it counts once and stops being
     * drawn.
     */
    public static boolean[] objectDone = new boolean[20];

    /**
     * Slot of the most recently placed object. Placement decrements it, so walking upward from it
     * goes from the farthest object to nearer ones.
     */
    public static int objectRingHead;

    /**
     * Shared ring cursor: drawSky resets it to objectRingHead and each drawSlice call moves it
     * past that strip's objects, so strips must be drawn far to near; checkCollisions reuses it
     * for its own walk.
     */
    public static int objectLoopIndex;

    /**
     * Points per message index, added by showMessage; the style masks choose which indices also
     * count as style points.
     */
    public static final int[] trickPoints = {
        10, 10, 10, 10, 5, 100, 250, 400, 600, 800, 100, 250, 400, 600, 800, 300, 700, 1200, 300, 700, 1200, 3, 5, 250, 300
    };

    /**
     * Label string per style category, picked together with styleTrickMasks by mission field 5.
     */
    public static final int[] styleLabelIds = { 77, 78, 79 };

    /**
     * Height of the large digit sprites (column 4 of frame 383); paintHudRow splits the digits at
     * a fraction of it for the combo timer.
     */
    public static final int digitHeight = Render.frameInfo[383][4];

    /**
     * Two combo message lines: index 1 is the newest, index 0 the one before it.
     */
    public static String[] messageLines = new String[2];

    /**
     * Raw points of the open combo, before the multiplier is applied.
     */
    public static int pointsGained;

    /**
     * Points shown by the HUD digits; follows pointsGained.
     */
    public static int displayedPoints;

    /**
     * Combo multiplier in tenths: 10 is 1.0x, capped at 30.
     */
    public static int multiplier;

    /**
     * Tricks in the open combo; reset to 0 by endCombo and resetLevelState.
     */
    public static int comboCount;

    /**
     * Whether the combo message row is drawn; updateRace clears it 1750 ms after the combo closes.
     */
    public static boolean messageVisible;

    /**
     * True after endCombo: the next message starts a new combo and the HUD digits blink until
     * then.
     */
    public static boolean comboClosed;

    /**
     * Time in milliseconds of the last markTime while the combo was open, or of its first close.
     */
    public static long lastTimestamp;

    /**
     * Committed score of the run or mission; commitScore adds each combo's points times the
     * multiplier.
     */
    public static int score;

    /**
     * Per level and mission, the fields parsed by loadMissions: [0] type, [1] reward, [2] time
     * (multiplied by 15 to give ticks), [3] track position, then type-specific targets from [4]
     * on.
     */
    public static int[][][] missionData;

    /**
     * Best result per level and mission, stored from whichever counter the mission type is judged
     * by.
     */
    public static int[][] bestScores;

    /**
     * Longest committed run total per level, updated on the career results screen.
     */
    public static int[] bestDistances = new int[6];

    /**
     * Run total each level asks for, parsed after the '*' in the mission resource.
     */
    public static int[] targetDistances = new int[6];

    /**
     * One unlock flag per mountain, set when an unlockable item (types 15 to 17) is touched
     * outside versus.
     */
    public static byte[] unlockedFlags = new byte[3];

    public static byte[] extraFlags = new byte[6];

    /**
     * Completion flag per level and mission, sized like missionData.
     */
    public static boolean[][] completedMissions;

    /**
     * Mission shown on the briefing screen, or -1.
     */
    public static int briefingMission;

    /**
     * Running mission index, or -1 when riding freely.
     */
    public static int activeMission;

    public static int[] activeMissionData;

    public static int missionType;

    /**
     * Ticks left in the mission; the HUD shows (missionTimer + 15) / 15, so 450 ticks display as
     * 31.
     */
    public static int missionTimer;

    /**
     * Committed style points in style missions (type 1).
     */
    public static int stylePoints;

    /**
     * Targets knocked in types 2 and 8.
     */
    public static int knockCount;

    /**
     * Gates or targets passed in types 3 and 4.
     */
    public static int passedCount;

    /**
     * Gates reached in type 4, whether passed correctly or not.
     */
    public static int gatesReached;

    /**
     * Hits scored in type 5.
     */
    public static int hitCount;

    /**
     * Photo points in type 9.
     */
    public static int photoPoints;

    /**
     * Target for score, style or photo missions.
     */
    public static int targetValue;

    /**
     * Passes needed in types 3 and 4.
     */
    public static int targetCount;

    /**
     * Number of gates in a type 4 run; reaching this many ends the mission.
     */
    public static int gateCount;

    /**
     * Knocks needed in types 2 and 8.
     */
    public static int knockTarget;

    /**
     * Hits needed in type 5.
     */
    public static int hitTarget;

    /**
     * One bit per message index whose points also count as style points.
     */
    public static int styleTrickMask;

    public static int styleLabelId;

    /**
     * Style points of the open combo; commitScore moves them into stylePoints and endCombo resets
     * them to stylePoints.
     */
    public static int pendingStylePoints;

    /**
     * Best challenge score by mountain (currentLevel / 2) and route (currentLevel % 2).
     */
    public static int[][] challengeBests = new int[3][2];

    /**
     * Rival's starting health in the duel (type 10), used to scale its bar.
     */
    public static int rivalMaxHealth;

    /**
     * Rival health, lowered by 100 per snowball hit.
     */
    public static int rivalHealth;

    /**
     * Frames since the rival's health reached 0; the mission completes after 25.
     */
    public static int rivalDownTicks;

    /**
     * Six snowball slots: [0] active, [1] age, [2] lateral x, [3] height, [4] track position, [5]
     * x step, [6] height step (applied halved), [7] previous track position.
     */
    public static final int[][] snowballShots = new int[6][8];

    /**
     * Offset of the failure text from string 0x153.
     */
    public static int failReason;

    /**
     * Style categories as bit masks over message indices; 0x1F, for example, counts indices 0 to
     * 4.
     */
    public static final int[] styleTrickMasks = { 0x1F, 0x1007FE0, 0x1F8000 };

    /**
     * Height of font 0 rows.
     */
    public static final int rowHeight = Render.sizes[0];

    public static int gameMode = 0; // 0=Career 1=Challenge 2=Versus

    /**
     * Versus countdown value; starts at 4, drops every 16 ticks and is shown from 3 down to 0.
     */
    public static int countdown;

    /**
     * Ticks since the last countdown step.
     */
    public static int countdownTicks;

    public static final int halfRowHeight = Render.sizes[1] / 2;

    /**
     * Height of the black briefing panel: five body rows plus half a row.
     */
    public static final int panelHeight = Render.sizes[1] * 5 + halfRowHeight;

    public static final int titleY = Render.sizes[0] + panelHeight;

    public static final int bannerGap = Render.sizes[1] / 2;

    /**
     * Whole briefing block: title, panel, a gap, then the two prompt rows at the bottom.
     */
    public static final int blockHeight = titleY + bannerGap + Render.sizes[0] + Render.sizes[1];

    /**
     * Offset that centres the briefing block in the 116-pixel play area.
     */
    public static final int blockTop = (116 - blockHeight) / 2;

    public static final int rowDouble = Render.sizes[1] * 2;

    public static final int halfGap = Render.sizes[1] / 2;

    /**
     * Height of the failure block: title, two text rows, a gap, then the retry question and its
     * yes/no row.
     */
    public static final int failedHeight = Render.sizes[0] + rowDouble + halfGap + Render.sizes[0]
        + Render.sizes[1];

    /**
     * Offset that centres the failure block in the play area.
     */
    public static final int failedTop = (116 - failedHeight) / 2;

    public static final int noticeGap = Render.sizes[1] / 2;

    /**
     * Height of the mission complete box: two text rows, a title-height row and a gap.
     */
    public static final int noticeBoxHeight = Render.sizes[1] * 2 + Render.sizes[0] + noticeGap;

    public static final int noticeHeight = Render.sizes[0] + noticeBoxHeight;

    /**
     * Offset that centres the mission complete block in the play area.
     */
    public static final int noticeTop = (116 - noticeHeight) / 2;

    /**
     * Best of the active mission captured before this completion updated it, so the complete
     * screen can compare and blink a new best.
     */
    public static int bestLevelScore;

    /**
     * Text ids for each pause menu item, passed to Menu.addItem.
     */
    public static final short[] buttonIdsResume = { 0x141 };
    public static final short[] buttonIdsVibration = { 0x2c, 0x2d };
    public static final short[] buttonIdsQuit = { 0x142 };
    public static final short[] buttonIdsLeaveMission = { 0x174 };
    public static final short[] buttonIdsControls = { 0x80 };
    /**
     * Menu index of each pause item, or -1 when buildPauseMenu left the item out.
     */
    public static int resumeButtonId;
    public static int vibrationButtonId;
    public static int quitButtonId;
    public static int leaveMissionButtonId;
    public static int controlsButtonId;
    /**
     * Retry panel height and top, set when the retry menu state is entered.
     */
    public static int retryPanelHeight;

    public static int retryPanelY;

    /**
     * Retry menu: item 0 restarts the level, item 1 leaves to the screen of the current mode.
     */
    public static short[][] retryMenuItems = { { 0x143 }, { 0x142 } };

    /**
     * Height of the balance indicator drawn in racer state 10.
     */
    public static final int barHeight = Render.frameInfo[393][4];

    /**
     * Width of the marker line on that indicator, one and a half frame widths.
     */
    public static final int barWidth = Render.frameInfo[393][3] + Render.frameInfo[393][3] / 2;

    /**
     * Length of the balance indicator drawn in racer states 7 and 8.
     */
    public static final int speedBarHeight = Render.frameInfo[394][3];

    /**
     * Length of the marker line on that indicator.
     */
    public static final int speedBarWidth = Render.frameInfo[394][4] + Render.frameInfo[394][4] / 2;

    /**
     * Row for the mission counter boxes, two small baselines down minus 5.
     */
    public static final int labelRowY = Render.baselines[1] * 2 - 5;

    /**
     * Slide-in offsets for the HUD boxes; resetSlideOffsets sets them and drawHud halves them
     * every frame, so 256 reaches 0 after nine halvings.
     */
    public static int scoreSlideX;

    public static int slideX;

    public static int slideY;

    public static final int rewardGap = Render.sizes[1] / 2;

    /**
     * Wrapped text lines of the reward description.
     */
    public static int rewardLines;

    /**
     * Height of the reward panel including title, gap and text rows.
     */
    public static int rewardHeight;

    /**
     * Offset that centres the reward panel in the play area.
     */
    public static int rewardY;

    /**
     * Tricks unlocked by rewards, capped at 5; the controls screen shows it as a percentage of 5.
     */
    public static int unlockedTricks;

    /**
     * Highest mountain unlocked, at most 2.
     */
    public static int unlockedMountain;

    /**
     * One-entry text id and line count arrays passed to Render.layoutText and drawWrapped.
     */
    public static final short[] wrapTextIds = new short[1];
    public static final byte[] wrapLineCounts = new byte[1];
    /**
     * Yes/no choice on the briefing and failure panels; true selects yes.
     */
    public static boolean yesSelected;

    /**
     * Height of the challenge and versus results panel.
     */
    public static final int panelRawH = 28 + Render.sizes[0] * 2 + Render.sizes[1] * 2;

    /**
     * Offset that centres that panel in the play area.
     */
    public static final int panelTopY = (116 - panelRawH) / 2;

    /**
     * Challenge best before this run, shown on its results panel.
     */
    public static int previousBest;

    /**
     * Line count of the loading tip.
     */
    public static int tipLines;

    /**
     * Top of the loading tip, centred under the top image.
     */
    public static int tipY;

    /**
     * Committed points of the whole run, compared with targetDistances; a mission restart sets it
     * back to lastDistance.
     */
    public static int distanceRun;

    /**
     * Run total saved when a briefing opens, restored by startMission.
     */
    public static int lastDistance;

    /**
     * Header row height of the results card, tall enough for its text or sprite 49.
     */
    public static final int headerH = Math.max(Render.sizes[1], Render.frameInfo[49][4] + 6);

    /**
     * Body height of the results card, four rows or sprite 49's height.
     */
    public static final int bodyH = Math.max(Render.sizes[1] * 4, Render.frameInfo[49][4] + 6);

    public static final int totalH = headerH + bodyH;

    /**
     * Top of the card's four body rows, centred in the body.
     */
    public static final int bodyTop = headerH + (bodyH - Render.sizes[1] * 4) / 2;

    /**
     * Results banner height: card, title row and 14 pixels of margin.
     */
    public static final int resultsBannerHeight = totalH + Render.sizes[0] + 14;

    public static final int resultsBannerTop = (116 - resultsBannerHeight) / 2;

    /**
     * Photo mission frame geometry: bounds, outer frame and inner marks, recomputed each frame in
     * drawHud.
     */
    public static int aimBoundsX;

    public static int aimOuterX;

    public static int aimInnerX;

    public static int aimBoundsY;

    public static int aimOuterY;

    public static int aimInnerY;

    /**
     * Frames of camera focus in the photo mission; the focusing bar shows while it is 30 or less.
     */
    public static int focusTicks;

    /**
     * True when the viewfinder lies inside its bounds this frame.
     */
    public static boolean inFrame;

    /**
     * Letters naming mission types in the mission resource; the letter's index is the type.
     */
    public static final char[] missionTypeChars = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K' };

    // number of numeric parameters per mission type
    public static final int[] missionParamCounts = { 3, 4, 3, 3, 4, 3, 3, 3, 3, 3, 3 };

    /**
     * Letters naming rewards in the mission resource; the letter's index is the reward kind.
     */
    public static final char[] rewardChars = { 'A', 'B', 'C', 'D' };

    /**
     * Why retry was refused: 1 for a locked route, 0 for a short run; chooses the retry panel
     * text.
     */
    public static int lastBlockedReason;

    /**
     * Colours cycled down the target meter's filled part.
     */
    public static final int[] heatColors = { 0xff2000, 0xff8000, 0xffd000 };

    /**
     * Nine effect slots: [0] kind (0 free, 1 ring), [1] and [2] screen centre, [3] radius, [4]
     * colour.
     */
    public static int[][] effectTable = new int[9][5];

    /**
     * Tint per sky palette; 0 means no tint is applied.
     */
    public static final int[] tintColors = {
        0x6666dd, 0, 0xff9900
    };

    /**
     * Sets up the state just entered. The new-run case builds the whole race in an order that
     * matters: the level and lap length come first, then the object ring, racers, palettes and
     * zoom table, and only then can updateSlices(true) generate the first slices. Cases that break
     * instead of returning finish at the end with the left and right soft keys set to 1 and 0.
     */
    public static void enterState()
    {
        switch (GameCore.stateId)
        {
        case 100: // new run
            SaveData.loadStringSet((byte) 2);
            loadLevel(currentLevel);
            scrollStep = 58;
            ((Image) Render.images[46][0]).getWidth();
            ((Image) Render.images[46][0]).getHeight();
            // Starting value for the background scroll that updateRace decrements.
            horizonX = 0x3fffffff;
            messageVisible = false;
            activeMission = -1;
            distanceRun = 0;
            horizonY = 58;
            cameraYTarget = 0;
            cameraY = 0;
            showHint = false;
            for (int i = 0; i < 4; i++)
                laneXAtPlayer[i] = laneTopAtPlayer[i] = 0;
            currentSegment = 0;
            totalTrackLength = 0;
            // The lap length is the sum of all segment lengths and must be known before any
            // position is wrapped.
            for (int i = 0; i < segmentCount; i++)
                totalTrackLength += segmentLength[i];
            // The player starts one lap plus 2000 units in, which lies inside the first slice that
            // updateSlices(true) seeds at one lap minus 8192.
            currentPos = totalTrackLength + 2000;
            cameraX = 0;
            // Empty the object ring; slot 19 becomes the head, so the first placement lands in
            // slot 18.
            for (int i = 0; i < objectRow.length; i++)
                objectRow[i] = 0;
            for (int i = 0; i < objectPos.length; i++)
                objectPos[i] = 0;
            objectRingHead = 19;
            objectPos[objectRingHead] = 0;
            objectHead = 0;
            score = 0;

            // Only the player races outside versus; versus uses all four racer slots created in
            // the loading state.
            activeRacerCount = 1;
            if (gameMode == 2) // versus
                activeRacerCount = 4;
            for (int i = 0; i < activeRacerCount; i++)
                racers[i].init(i);
            // Effects are cleared and palettes rebuilt for each run, since the tint depends on
            // currentLevel.
            clearEffects();
            buildPalettes();
            // The zoom table is built on the first run and reused afterwards.
            if (distanceScaleTable == null)
                buildZoomTable();

            updateSlices(true);

            // Versus opens with the countdown; the other modes go straight to racing.
            GameCore.requestState(gameMode != 2 ? 102
                : 101);
            resetLevelState(true);
            GameCore.setFrameRate(15);
            Controls.leftSoftKeyIcon = 0;
            Controls.rightSoftKeyIcon = 3;
            return;

        case 101: // versus countdown
            // Five phases of 16 ticks: nothing visible at 4, then 3, 2, 1 and the start text at 0,
            // after which racing begins.
            countdown = 2 + 2;
            countdownTicks = 0;
            Controls.leftSoftKeyIcon = 0;
            Controls.rightSoftKeyIcon = 3;
            return;

        case 102: // racing
            Controls.leftSoftKeyIcon = 0;
            Controls.rightSoftKeyIcon = 3;
            return;

        case 103: // mission briefing
            // Commit the open combo before briefing; the run total after that commit is kept in
            // lastDistance so startMission can restore it.
            commitScore(true);
            wrapTextIds[0] = (short) (0x160 + missionData[currentLevel][briefingMission][0]);
            wrapLineCounts[0] = 0;
            yesSelected = true;
            Render.layoutText(wrapTextIds, wrapLineCounts, 120, 1, -1);

            lastDistance = distanceRun;

            break;

        case 104: // mission failed
            wrapTextIds[0] = (short) (0x153 + failReason);
            wrapLineCounts[0] = 0;
            yesSelected = true;
            Render.layoutText(wrapTextIds, wrapLineCounts, 120, 1, -1);

            break;

        case 105: // mission complete
            // Keep the old best for display before it may be overwritten below.
            bestLevelScore = bestScores[currentLevel][activeMission];
            // Each type records its best in the counter it is judged by: the score for types 0, 6,
            // 7 and 10, passes for types 3 and 4, knocks for 2 and 8.
            switch (missionType)
            {
            case 0:
            case 6:
            case 7:
            case 10:
                if (score > bestScores[currentLevel][activeMission])
                    bestScores[currentLevel][activeMission] = score;
                break;

            case 1:
                if (stylePoints > bestScores[currentLevel][activeMission])
                    bestScores[currentLevel][activeMission] = stylePoints;
                break;

            case 2:
            case 8:
                if (knockCount > bestScores[currentLevel][activeMission])
                    bestScores[currentLevel][activeMission] = knockCount;
                break;

            case 3:
            case 4:
                if (passedCount > bestScores[currentLevel][activeMission])
                    bestScores[currentLevel][activeMission] = passedCount;
                break;

            case 5:
                if (hitCount > bestScores[currentLevel][activeMission])
                    bestScores[currentLevel][activeMission] = hitCount;
                break;

            case 9:
                if (photoPoints > bestScores[currentLevel][activeMission])
                    bestScores[currentLevel][activeMission] = photoPoints;
                break;

            default:
                break;
            }

            Controls.leftSoftKeyIcon = 1;
            Controls.rightSoftKeyIcon = 0;
            return;

        case 106: // pause menu
            buildPauseMenu();
            Controls.leftSoftKeyIcon = 1;
            Controls.rightSoftKeyIcon = 2;
            return;

        case 107: // quit confirmation
            GameScreen.initConfirm(58, 371, 0, 1, false, false);
            Controls.leftSoftKeyIcon = 1;
            Controls.rightSoftKeyIcon = 2;
            return;

        case 111: // abandon mission confirmation
            GameScreen.initConfirm(58, 370, 0, 1, false, false);
            Controls.leftSoftKeyIcon = 1;
            Controls.rightSoftKeyIcon = 2;
            return;

        case 112: // reward
            // Reward description text; reward kind 1 reserves one extra row for the name of the
            // unlocked trick.
            wrapTextIds[0] = (short) (0x16e + activeMissionData[1]);
            wrapLineCounts[0] = 0;
            rewardLines = Render.layoutText(wrapTextIds, wrapLineCounts, 120, 1, -1);
            rewardHeight = rowHeight + rewardGap + (rewardLines * Render.sizes[1]);
            if (activeMissionData[1] == 1)
                rewardHeight += Render.sizes[1];
            // Centre the reward panel in the 116-pixel play area.
            rewardY = (116 - rewardHeight) / 2;

            switch (activeMissionData[1])
            {
            case 0:
                // Costume reward, capped at GameScreen.bonusCostume.
                GameScreen.unlockedCostume++;
                if (GameScreen.unlockedCostume > GameScreen.bonusCostume)
                    GameScreen.unlockedCostume = GameScreen.bonusCostume;
                break;

            case 1:
                // Trick reward, up to five tricks.
                if (unlockedTricks < 4 + 1)
                    unlockedTricks++;
                break;

            case 2: // upgrade slot
            {
                // Raise the first slot that is below its left neighbour; if none is, slot 0 goes
                // up, to at most 3. With {2, 2, 1, 0} slot 2 becomes 2; with {1, 1, 1, 1} slot 0
                // becomes 2.
                int i;
                for (i = 1; i < 4; i++)
                    if (upgradeLevels[i] < upgradeLevels[i - 1])
                    {
                        upgradeLevels[i]++;
                        break;
                    }
                if (i == 4)
                    if (upgradeLevels[0] < 3)
                        upgradeLevels[0]++;
                break;
            }

            default:
                break;
            }
            Controls.leftSoftKeyIcon = 1;
            Controls.rightSoftKeyIcon = 0;
            return;

        case 113:
            GameScreen.initList(16, 19, 96, 77, 0, 0 + 1);
            GameScreen.fillControls();
            Controls.leftSoftKeyIcon = 0;
            Controls.rightSoftKeyIcon = 2;
            return;

        case 115: // career results
            // Store the best run total and write both save slots.
            if (distanceRun > bestDistances[currentLevel])
                bestDistances[currentLevel] = distanceRun;
            SaveData.saveState(0);
            SaveData.saveState(1);
            break;

        case 116: // challenge results
            // Challenge bests are kept by mountain and route; the old value is kept for the
            // results panel.
            previousBest = challengeBests[currentLevel / 2][currentLevel % 2];
            if (score > challengeBests[currentLevel / 2][currentLevel % 2])
                challengeBests[currentLevel / 2][currentLevel % 2] = score;
            SaveData.saveState(0);
            SaveData.saveState(1);
            break;

        case 117: // loading
        {
            Controls.leftSoftKeyIcon = 0;
            Controls.rightSoftKeyIcon = 0;

            // The shared sets are listed and loaded at once, then the list is rebuilt with the
            // same sets plus the run's rider, object and mission sets, which the final
            // loadListedSets loads.
            Render.clearSetList();
            Render.loadSet(4);
            Render.loadSet(5);
            Render.loadSet(6);
            Render.loadSet(7);
            Render.setPalettes(4, new byte[] {});
            Render.setPalettes(5, new byte[] {});
            Render.loadListedSets();
            Render.clearSetList();
            Render.loadSet(4);
            Render.loadSet(5);
            Render.loadSet(6);
            Render.loadSet(7);
            Render.setPalettes(4, new byte[] {});
            Render.setPalettes(5, new byte[] {});
            Render.loadSet(0x2e);

            // Racer 0 uses the chosen skater's image set, and that set's two section flags are set
            // to 1.
            racers[0] = new SliceSprite();
            racers[0].imageIndex = GameScreen.skater;

            Render.sectionFlags[SliceSprite.riderImageSets[racers[0].imageIndex]] = 1;
            Render.sectionFlags[SliceSprite.riderImageSets[racers[0].imageIndex] + 1] = 1;
            Render.loadSet(SliceSprite.riderImageSets[racers[0].imageIndex]);

            if (gameMode == 2) // versus
            {
                for (int i = 1; i < 4; i++)
                {
                    racers[i] = new SliceSprite();
                    // Rivals alternate between the two skater image sets, starting with the one
                    // after the player's.
                    racers[i].imageIndex = (GameScreen.skater + i) % 2;

                    Render.sectionFlags[SliceSprite.riderImageSets[racers[i].imageIndex]] = 0;
                    Render.sectionFlags[SliceSprite.riderImageSets[racers[i].imageIndex] + 1] = 0;
                    Render.loadSet(SliceSprite.riderImageSets[racers[i].imageIndex]);
                }
            }

            Render.loadSet(0x27);
            Render.loadSet(0x28);
            Render.loadSet(0x31);
            Render.loadSet(0x25);
            Render.loadSet(0x14);
            Render.loadSet(0x26);

            // load the sprite sets the level's missions need
            for (int i = 0; i < missionData[currentLevel].length; i++)
                if (missionData[currentLevel][i][0] == 8)
                    Render.loadSet(0x2c);
                else if (missionData[currentLevel][i][0] == 5)
                    Render.loadSet(0x23);
                else if (missionData[currentLevel][i][0] == 7)
                {
                    Render.loadSet(0x2a);
                    Render.loadSet(0x2b);
                }
                else if (missionData[currentLevel][i][0] == 2)
                    Render.loadSet(0x29);

            // Odd levels, the second route of a mountain, load one more set chosen by mountain.
            if (currentLevel % 2 == 1)
                Render.loadSet(0x36 + (currentLevel / 2));

            Render.loadSet(8);
            Render.setPalettes(8, new byte[] {});

            // A non-default costume swaps the palette of the skater's three image sets to index 2
            // + costume + skater * 4.
            if (GameScreen.costume > 0)
            {
                Render.setPalettes(SliceSprite.riderImageSets[GameScreen.skater],
                    new byte[] { (byte) (2 + GameScreen.costume + (GameScreen.skater << 2)) });
                Render.setPalettes(SliceSprite.riderImageSets[GameScreen.skater] + 1,
                    new byte[] { (byte) (2 + GameScreen.costume + (GameScreen.skater << 2)) });
                Render.setPalettes(SliceSprite.riderImageSets[GameScreen.skater] + 2,
                    new byte[] { (byte) (2 + GameScreen.costume + (GameScreen.skater << 2)) });
            }

            // Pick one of five loading tips at random and centre it between image 7 and the
            // progress text.
            int i3 = Controls.randomModulo(5);
            wrapTextIds[0] = (short) (0x6c + i3);
            tipLines = Render.layoutText(wrapTextIds, wrapLineCounts, 120, 1, -1);
            int i2 = (Render.images[7][0] == null) ? 0
                : ((Image) Render.images[7][0]).getHeight();
            tipY = 7 + i2 + (36 + 73 - i2 - 7 - rowHeight - (tipLines * Render.sizes[1])) / 2;
            Render.redraw = false;

            Render.loadListedSets();
            return;
        }

        case 118: // retry menu
            // Set up the two retry items, then size the panel as the item rows plus a title row
            // and 7-pixel margins.
            Menu.setup(retryMenuItems, 64, 100, 0,
                Render.sizes[0], 0, -1, 17, 1, 1, 0);
            retryPanelHeight = Menu.itemCount * Render.sizes[1] + 14 + (7 + Render.sizes[0]);
            retryPanelY = (116 - retryPanelHeight) / 2;
            // The first menu row sits below the title inside the centred panel.
            Menu.firstRowY = (short) (retryPanelY + 7 + Render.sizes[0] + 7);
            break;

        case 120: // unlock notice
            break;

        default:
            return;
        }
        Controls.leftSoftKeyIcon = 1;
        Controls.rightSoftKeyIcon = 0;
    }

    /**
     * Per-tick update. Most states keep the race simulation going through updateRace, which
     * freezes racers outside racing, finishing and countdown, and then read the confirm keys.
     * After the switch the player's screen position is projected at depth 5096, where the camera
     * tilt term is zero, and its shadow is put on the ground line while airborne or in states 7
     * and 8.
     */
    public static void updateState()
    {
        switch (GameCore.stateId)
        {
        case 103: // mission briefing
            updateRace();
            // A mission already completed asks yes/no before replaying: keys 2 and 3 toggle the
            // choice, keys 4 and 5 confirm it.
            if (completedMissions[currentLevel][briefingMission])
            {
                if (Controls.consumeKey((byte) 2, true)
                    || Controls.consumeKey((byte) 3, true))
                    yesSelected = !yesSelected;
                else if (Controls.consumeKey((byte) 4, true)
                    || Controls.consumeKey((byte) 5, true))
                    if (yesSelected)
                    {
                        startMission(briefingMission, false);
                        GameCore.requestState(102);
                    }
                    else
                    {
                        // Declining clears both the briefing and the active mission and resumes
                        // racing.
                        briefingMission = activeMission = -1;
                        GameCore.requestState(102);
                    }
            }
            else if (Controls.consumeKey((byte) 4, false)
                || Controls.consumeKey((byte) 5, true))
            {
                // A mission not yet completed starts as soon as key 4 or 5 is pressed.
                startMission(briefingMission, false);
                GameCore.requestState(102);
            }
            break;

        case 104: // mission failed
            updateRace();
            if (Controls.consumeKey((byte) 2, true)
                || Controls.consumeKey((byte) 3, true))
                yesSelected = !yesSelected;
            else if (Controls.consumeKey((byte) 4, true)
                || Controls.consumeKey((byte) 5, true))
                if (yesSelected)
                {
                    // Restart the failed mission, then snap the player to the ground of the slice
                    // under it, since startMission has regenerated the slices around the mission
                    // position.
                    startMission(activeMission, false);
                    racers[0].sliceAbove = nearestSliceAbove;
                    racers[0].sliceBelow = nearestSliceBelow;
                    racers[0].groundY = segmentHeights[racers[0].sliceBelow];
                    racers[0].altitude = racers[0].prevAltitude = racers[0].groundY;
                    GameCore.requestState(102);
                }
                else
                {
                    activeMission = -1;
                    GameCore.requestState(102);
                }
            break;

        case 105: // mission complete
            // An exception in the update is printed and the key handling below still runs.
            try
            {
                updateRace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                if (Controls.consumeKey((byte) 4, true)
                    || Controls.consumeKey((byte) 5, true))
                    if ((!completedMissions[currentLevel][activeMission]) && (activeMissionData[1] != 3))
                    {
                        GameCore.requestState(112);
                        completedMissions[currentLevel][activeMission] = true;
                        activeMission = -1;
                    }
                    else
                    {
                        completedMissions[currentLevel][activeMission] = true;
                        activeMission = -1;
                        GameCore.requestState(102);
                    }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            break;

        case 112: // reward
            updateRace();
            if (Controls.consumeKey((byte) 4, true)
                || Controls.consumeKey((byte) 5, true))
            {
                activeMission = -1;
                GameCore.requestState(102);
            }
            break;

        case 114: // finishing
            updateRace();
            // While finishing in state 6, both racer speeds lose a quarter per tick, e.g. 400,
            // 300, 225; updateRace ends the race once forward speed reaches 0.
            if (racers[0].state == 6)
            {
                racers[0].advanceFrame();

                for (int l = 0; l < GameCore.tickDelta; l++)
                {
                    racers[0].lateralSpeed = (racers[0].lateralSpeed * 3) / 4;
                    racers[0].forwardSpeed = (racers[0].forwardSpeed * 3) / 4;
                }
                if (racers[0].stageFlag)
                    racers[0].state = 0;
            }
            if (racers[0].state == 10)
                racers[0].state = 0;
            break;

        case 116: // challenge results
            updateRace();
            if (Controls.consumeKey((byte) 4, true)
                || Controls.consumeKey((byte) 5, true))
            {
                GameScreen.nextScreen = 6;
                GameCore.requestState(99);
            }
            break;

        case 117: // loading
            if (Controls.consumeKey((byte) 4, true)
                && Render.loadedCount == Render.totalCount)
            {
                GameCore.requestState(100);
            }
            else if (!GameCore.paused)
            {
            }
            break;

        case 119: // versus results
            updateRace();
            if (Controls.consumeKey((byte) 4, true)
                || Controls.consumeKey((byte) 5, true))
            {
                GameScreen.nextScreen = 7;
                GameCore.requestState(99);
            }
            break;

        case 120: // unlock notice
            updateRace();
            if (Controls.consumeKey((byte) 4, true)
                || Controls.consumeKey((byte) 5, true))
                GameCore.requestState(102);
            break;
        default:
            updateRace();
        }

        // Project the player at depth 5096, from cameraX plus its lateral offset and its altitude
        // minus cameraLift.
        projectPoint(cameraX + racers[0].posX, (horizonY + (racers[0].altitude - racers[0].cameraLift)), 5096);
        racers[0].screenX = projectedX;
        racers[0].screenY = projectedY;

        if (racers[0].airborne || (racers[0].state == 7) || (racers[0].state == 8))
            projectY((horizonY + (racers[0].groundY - racers[0].cameraLift)), 5096);
        racers[0].shadowY = projectedY;
    }

    // per-tick advance: while racing, rank the versus racers, check mission timers and tick every active racer
    private static void updateRace()
    {
        // Outside racing (102), finishing (114) and the countdown (101) racers, timers and camera
        // are frozen, while updateSlices below still runs every tick.
        boolean frozen = (GameCore.stateId != 102) && (GameCore.stateId != 114) && (GameCore.stateId != 101);
        if (!frozen)
        {
            // Key 6 opens the pause menu.
            if (Controls.consumeKey((byte) 6, false))
                GameCore.requestState(106);
            if (gameMode == 2) // versus
            {
                // derive each racer's rank from its position on track
                int distances[] = new int[4];
                // A racer's rank is 3 minus the number of racers strictly behind it: distances
                // {500, 900, 300, 700} give ranks 2, 0, 3, 1, and tied racers share a rank.
                for (int i = 0; i < racers.length; i++)
                    distances[i] = racers[i].distance;
                for (int j = 0; j < racers.length; j++)
                {
                    int rank = racers.length - 1;
                    for (int l = 0; l < racers.length; l++)
                        if (racers[j].distance > distances[l])
                            rank--;
                    racers[j].racerRank = rank;
                }
            }

            if (activeMission != -1)
            {
                // The mission timer counts ticks; on expiry each type compares its counter with
                // its target and moves to complete (105) or failed (104) with a matching
                // failReason.
                missionTimer -= GameCore.tickDelta;
                if (missionTimer <= 0)
                {
                    missionTimer = 0;
                    switch (missionType)
                    {
                    case 0:
                    case 6:
                    case 7:
                        if (score >= targetValue)
                            GameCore.requestState(105);
                        else
                        {
                            GameCore.requestState(104);
                            failReason = 1;
                        }
                        break;

                    case 1:
                        if (stylePoints >= targetValue)
                            GameCore.requestState(105);
                        else
                        {
                            GameCore.requestState(104);
                            failReason = 4;
                        }
                        break;

                    case 2:
                    case 8:
                        if (knockCount >= knockTarget)
                            GameCore.requestState(105);
                        else
                        {
                            GameCore.requestState(104);
                            failReason = 2;
                        }
                        break;

                    // Type 3 fails whenever its time runs out, so it has to be completed by a
                    // collision before then.
                    case 3:
                        failReason = 0;
                        GameCore.requestState(104);
                        break;

                    case 4:
                        if (passedCount >= targetCount)
                            GameCore.requestState(105);
                        else
                        {
                            GameCore.requestState(104);
                            failReason = 0;
                        }
                        break;

                    case 5:
                        if (hitCount >= hitTarget)
                            GameCore.requestState(105);
                        else
                        {
                            GameCore.requestState(104);
                            failReason = 2;
                        }
                        break;

                    case 9:
                        if (photoPoints >= targetValue)
                        {
                            GameCore.requestState(105);
                            // The photo and duel missions drop their extra racer whatever the
                            // outcome.
                            activeRacerCount = 1;
                            racers[1] = null;
                        }
                        else
                        {
                            GameCore.requestState(104);
                            failReason = 1;
                            activeRacerCount = 1;
                            racers[1] = null;
                        }
                        break;

                    case 10:
                        if (rivalHealth <= 0)
                        {
                            GameCore.requestState(105);
                            activeRacerCount = 1;
                            racers[1] = null;
                        }
                        else
                        {
                            GameCore.requestState(104);
                            failReason = 1;
                            activeRacerCount = 1;
                            racers[1] = null;
                        }
                        break;

                    default:
                        break;
                    }
                }
            }
            if (GameCore.stateId == 102) // racing
            {
                // Reaching the last segment switches to finishing.
                if (currentSegment >= segmentCount - 1)
                    GameCore.requestState(114); // finishing
            }
            else if (GameCore.stateId == 101)
            {
                // Each step of tickDelta counts, and the countdown moves one step after more than
                // 15 ticks.
                for (int i1 = 0; i1 < GameCore.tickDelta; i1++)
                    countdownTicks++;
                if (countdownTicks > 15)
                {
                    countdownTicks = 0;
                    // Post-decrement: racing starts on the step that finds the countdown at 0,
                    // leaving it at -1.
                    if (countdown-- == 0)
                        GameCore.requestState(102); // racing
                }

            }
            else if (GameCore.stateId == 114)
            {
                // Finishing waits until the player has stopped, then opens the results screen of
                // the current mode.
                if (racers[0].forwardSpeed == 0)
                {
                    if (gameMode == 0) // career
                        GameCore.requestState(115);
                    else if (gameMode == 1) // challenge
                        GameCore.requestState(116);
                    else if (gameMode == 2) // versus
                        GameCore.requestState(119);
                }
            }

            // update runs for each active racer before the slices move; tick runs later, after the
            // camera has followed.
            for (int racerIndex = 0; racerIndex < activeRacerCount; racerIndex++)
                racers[racerIndex].update();
        }

        updateSlices(false);

        if (!frozen)
        {
            // The player's ground always ends up at world height 58: horizonY is 58 minus the
            // ground height.
            horizonY = 58 - racers[0].groundY;
            // Tilt target from the slope under the player in 8.8 fixed point; curveDelta 80 gives
            // -10 << 8 = -2560, which cameraY reaches from 0 in five ticks of 512.
            cameraYTarget = ((-((curveDelta / 2) / 4)) << 8);
            if (cameraY < cameraYTarget)
            {
                cameraY += 512 * GameCore.tickDelta;
                if (cameraY > cameraYTarget)
                    cameraY = cameraYTarget;
            }
            else if (cameraY > cameraYTarget)
            {
                cameraY -= 512 * GameCore.tickDelta;
                if (cameraY < cameraYTarget)
                    cameraY = cameraYTarget;
            }

            // A closed combo's message disappears 1750 ms after it closed.
            if (comboClosed
                && ((System.currentTimeMillis() - lastTimestamp) > 1750L))
                messageVisible = false;

            for (int racerIndex = 0; racerIndex < activeRacerCount; racerIndex++)
                racers[racerIndex].tick();

            // scroll the background
            if (racers[0].state < 12)
                horizonX -= (((segmentCurve[currentSegment] << 4) * GameCore.tickDelta) * racers[0].forwardSpeed)
                    / racers[0].maxSpeed;
        }

        // Recomputed even while frozen, so menu screens project from the latest cameraX that
        // updateSlices produced.
        cameraXOffset = cameraX + racers[0].posX - (racers[0].posX / 4);
    }

    /**
     * Tests a racer's move this tick against every ring object whose position lies between the
     * racer's previous and current track distance. The walk starts at objectRingHead, the farthest
     * object, and moves to nearer ones until an object lies behind prevDistance. Lateral overlap
     * compares the object's half-width with the span from prevX to posX, and vertical overlap its
     * height with the span from prevAltitude to altitude, so a fast move cannot pass through an
     * object unseen.
     */
    public static void checkCollisions(SliceSprite racer)
    {
        objectLoopIndex = objectRingHead;
        while (objectPos[objectLoopIndex] >= racer.prevDistance)
        {
            // Objects still ahead of the racer's new distance are skipped this tick.
            if (objectPos[objectLoopIndex] <= racer.distance)
            {
                int type = objectTable[objectRow[objectLoopIndex]][0];

                // In a mission, gates (types 9 and 10) count whether or not the racer overlaps
                // them laterally: a pass needs state 11 at a type 9 gate, being airborne at a type
                // 10 gate, or being above the gate's height.
                if (((type == 9) || (type == 10)) && (activeMission != -1))
                {
                    if ((((type == 9) && (racer.state == 11))
                        || ((type == 10) && racer.airborne)
                        || (racer.altitude < objectY[objectLoopIndex]))
                        && !objectDone[objectLoopIndex])
                    {
                        objectDone[objectLoopIndex] = true;
                        passedCount++;
                    }
                    else
                    {
                        Controls.vibrate();
                    }
                    // Every gate reached counts; at the last one the number of passes decides
                    // complete or fail with reason 5.
                    gatesReached++;
                    if (gatesReached >= gateCount)
                        if (passedCount < targetCount)
                        {
                            GameCore.requestState(104);
                            failReason = 5;
                        }
                        else
                        {
                            GameCore.requestState(105);
                        }
                }

                // Obstacles (type 0) take their size from their frame, other types from the type.
                int halfWidth;
                if (type == 0)
                    halfWidth = objectHalfWidths[objectTable[objectRow[objectLoopIndex]][1]];
                else
                    halfWidth = obstacleWidths[objectTable[objectRow[objectLoopIndex]][0]];

                int objX = objectX[objectLoopIndex];

                int lo, hi;
                // Order the old and new x so the overlap test works for movement in either
                // direction.
                if (racer.posX < racer.prevX)
                {
                    lo = racer.posX;
                    hi = racer.prevX;
                }
                else
                {
                    lo = racer.prevX;
                    hi = racer.posX;
                }
                if ((objX + halfWidth) > lo
                    && (objX - halfWidth) < hi)
                {
                    int halfHeight;

                    if (type == 0)
                        halfHeight = objectHalfHeights[objectTable[objectRow[objectLoopIndex]][1]];
                    else
                        halfHeight = obstacleHeights[objectTable[objectRow[objectLoopIndex]][0]];
                    int y = objectY[objectLoopIndex];

                    // Smaller altitude is higher up; the two altitudes bound the racer's vertical
                    // sweep this tick.
                    int loAltitude;
                    int hiAltitude;
                    if (racer.altitude < racer.prevAltitude)
                    {
                        loAltitude = racer.altitude;
                        hiAltitude = racer.prevAltitude;
                    }
                    else
                    {
                        loAltitude = racer.prevAltitude;
                        hiAltitude = racer.altitude;
                    }
                    // The object's top, y - halfHeight, must be at or above the lower end of the
                    // sweep.
                    if ((y + racer.altitude) >= loAltitude
                        && (y - halfHeight) <= hiAltitude)
                    {
                        if (type == 0) // obstacle
                        {
                            // Frame 0 obstacles bounce an airborne racer (unless in state 5) back
                            // up with a launch scaled by speed; every other obstacle hit ends the
                            // combo without committing it and makes the racer fail.
                            if ((objectTable[objectRow[objectLoopIndex]][1] == 0) && racer.airborne
                                && (racer.state != 5))
                            {
                                racer.velocity = -8533 * racer.forwardSpeed / racer.maxSpeed;
                                racer.state = 1;
                                racer.canGrind = true;
                                racer.canTrick = true;
                                racer.airborne = true;
                                racer.setPhase(0, 0);
                            }
                            else
                            {
                                endCombo(racer.isPlayer, false);
                                racer.fail();
                            }
                        }
                        else if (type <= 6) // launches the racer into the air
                        {
                            // A ramp first closes and commits an open combo, unless the racer is
                            // in state 10.
                            if (!comboClosed && (racer.state != 10))
                            {
                                endCombo(racer.isPlayer, true);
                                resetLevelState(racer.isPlayer);
                            }

                            // Large ramps (4 to 6) launch at -11946 and small ones (1 to 3) at
                            // -8533, and a racer in state 11 adds its rise offset. The result is
                            // then scaled by speed: at half speed a small ramp gives -4266 after
                            // integer division.
                            racer.velocity = -11946;
                            if (type <= 3)
                            {
                                racer.velocity = -8533;
                            }

                            if (racer.state == 11)
                            {
                                racer.velocity -= racer.riseOffset;
                                racer.riseOffset = 0;
                            }

                            // scale the launch by the current speed
                            racer.velocity = (racer.velocity * racer.forwardSpeed) / racer.maxSpeed;

                            racer.attachedType = -1;
                            racer.state = 1;
                            racer.airborne = true;
                            racer.canTrick = true;
                            racer.canGrind = true;
                            racer.setPhase(0, 0);

                        }
                        // mission targets
                        else if ((objectOwner[objectLoopIndex] == activeMission) && !objectDone[objectLoopIndex]
                            && (activeMission != -1))
                            if (type == 7)
                            {
                                // A type 7 checkpoint counts once and adds 30 ticks, two seconds
                                // on the HUD timer.
                                objectDone[objectLoopIndex] = true;
                                missionTimer += 30;
                                passedCount++;
                                Controls.vibrate();
                            }
                            else if (type == 8)
                            {
                                // A type 8 target completes the mission at once.
                                passedCount++;
                                objectDone[objectLoopIndex] = true;
                                GameCore.requestState(105);
                                Controls.vibrate();
                            }
                            else if ((type == 11) && (missionType == 2))
                            {
                                // Knock and hit targets count only in their matching mission type
                                // and start a coloured ring effect at the racer.
                                objectDone[objectLoopIndex] = true;
                                knockCount++;
                                Controls.vibrate();
                                addEffect(1, racer.screenX, racer.screenY, 0xff2222);
                            }
                            else if ((type == 14) && (missionType == 8))
                            {
                                objectDone[objectLoopIndex] = true;
                                knockCount++;
                                Controls.vibrate();
                                addEffect(1, racer.screenX, racer.screenY, 0xff9900);
                            }
                            else if ((type == 12) && (missionType == 5))
                            {
                                objectDone[objectLoopIndex] = true;
                                hitCount++;
                                Controls.vibrate();
                                addEffect(1, racer.screenX, racer.screenY, 0x22ff22);
                            }

                        // Touching an unlockable item sets the mountain's unlock flag once and
                        // shows the unlock notice; versus races never set it.
                        if (!isVersus() && (unlockedFlags[currentLevel / 2] == 0)
                            && ((type == 15) || (type == 16) || (type == 17)))
                        {
                            unlockedFlags[currentLevel / 2] = 1;
                            Controls.vibrate();
                            GameCore.requestState(120);
                        }
                    }
                }
                else // passed beside the object
                {
                    // An object passed to the side still counts for types 7 and 8 of the active
                    // mission; a type 8 target also adds the combo's raw points when the racer is
                    // in state 0 and completes the mission.
                    type = objectTable[objectRow[objectLoopIndex]][0];
                    if ((objectOwner[objectLoopIndex] == activeMission)
                        && !objectDone[objectLoopIndex] && ((type == 7) || (type == 8)))
                    {
                        passedCount++;
                        if (type == 8)
                        {
                            objectDone[objectLoopIndex] = true;
                            if (racer.state == 0)
                                score += pointsGained;
                            GameCore.requestState(105);
                        }
                    }
                }
            }
            // Move to the next nearer slot, wrapping after slot 19.
            objectLoopIndex++;
            if (objectLoopIndex >= 20)
                objectLoopIndex = 0;
        }
    }

    /**
     * Reports whether any type 0 obstacle in the ring overlaps the span between the racer's
     * previous and current x. All 20 slots are checked, without any test of track position.
     */
    public static boolean hasNearbyObstacle(SliceSprite racer)
    {
        boolean flag = false;
        for (int i = 0; i < objectRow.length; i++)
            if (objectTable[objectRow[i]][0] == 0) // obstacle
            {
                short s = objectHalfWidths[objectTable[objectRow[i]][1]];
                int x = objectX[i];

                int lo, hi;
                if (racer.posX < racer.prevX)
                {
                    lo = racer.posX;
                    hi = racer.prevX;
                }
                else
                {
                    lo = racer.prevX;
                    hi = racer.posX;
                }

                if ((x + s) > lo
                    && (x - s) < hi)
                    flag = true;
            }
        return flag;
    }

    /**
     * Perspective projection around the screen point (64, 58): a screen offset is the world offset
     * times 4096 / depth, so a point 100 right of cameraXOffset at depth 8192 lands at x = 114.
     * The tilt term ((cameraY >> 8) * (depth - 5096)) >> 10 is zero at depth 5096 and grows with
     * depth. depth must not be 0.
     */
    public static void projectPoint(int worldX, int worldY, int distance)
    {
        int distanceFactor = ((cameraY >> 8) * (distance - 5096)) >> 10;
        projectedX = 64 + ((((worldX - cameraXOffset) << 12) / distance));
        projectedY = 58 + ((((worldY + distanceFactor) << 12) / distance));
    }

    /**
     * x-only form of projectPoint, for points that share a y already projected.
     */
    private static void projectX(int worldX, int distance)
    {
        projectedX = 64 + ((((worldX - cameraXOffset) << 12) / distance));
    }

    /**
     * y-only form of projectPoint, including the tilt term.
     */
    private static void projectY(int worldY, int distance)
    {
        int distanceFactor = ((cameraY >> 8) * (distance - 5096)) >> 10;
        projectedY = 58 + ((((worldY + distanceFactor) << 12) / distance));
    }

    /**
     * Projection for near points at or inside cameraTrackPos: the scale is 16384 / (depth + 8192),
     * which stays finite at depth 0, where it is 2, so a point 100 right of the camera lands at x
     * = 264.
     */
    private static void projectPointWide(int worldX, int worldY, int distance)
    {
        int distanceFactor = ((cameraY >> 8) * (distance - 5096)) >> 10;
        projectedX = 64 + ((((worldX - cameraXOffset) << 14) / (0x1000 + distance + 4096)));
        projectedY = 58 + ((((worldY + distanceFactor) << 14) / (0x1000 + distance + 4096)));
    }

    /**
     * x-only form of the wide projection.
     */
    private static void projectXWide(int worldX, int distance)
    {
        projectedX = 64 + ((((worldX - cameraXOffset) << 14) / (distance + 0x1000 + 4096)));
    }

    /**
     * y-only wide projection; its tilt is measured from depth 1000 (depth + 4096 - 5096) instead
     * of from 5096.
     */
    private static void projectYWide(int worldY, int distance)
    {
        int z = ((cameraY >> 8) * ((distance + 4096) - 5096)) >> 10;
        projectedY = 58 + ((((worldY + z) << 14) / (distance + 0x1000 + 4096)));
    }

    /**
     * Keeps the ten-slice ring ahead of the player and derives the camera from it. With initialize
     * it seeds slice 0 one slice before the lap end and resets the generators. It then adds slices
     * until the head lies 54904 units past currentPos, each built from eight sub-steps of height
     * and lateral integration, and gives it objects, lanes, side shapes and mission flags. Finally
     * it finds the slices around currentPos and interpolates cameraX, the player's ground height
     * and the slope at the fraction of the slice already covered.
     */
    private static void updateSlices(boolean initialize)
    {
        try
        {
            if (initialize)
            {
                sliceHead = 0;
                speed = 0;
                distance = 0;
                accumulatedDistance = 0;
                velocity = 0;
                // Generation starts in the last segment, one slice before its end, so the first
                // new slice moves on to segment 0.
                nextSegment = segmentCount - 1;
                segmentProgress = segmentLength[nextSegment] - 8192;
                sliceTimes[0] = totalTrackLength - 8192;
                sliceY[0] = 0;
                segmentHeights[0] = 0;
                sliceFlags[0] = 0;
                sliceMission[0] = -1; // no object
                sliceSegment[0] = segmentCount - 1;

                // Mark every lane slot empty (321) so nothing joins slice 0.
                for (int i = 0; i < laneX.length; i++)
                    for (int l = 0; l < 4; l++)
                        laneX[i][l] = 321;
            }

            // Generate until the head slice lies 54904 units beyond currentPos (currentPos - 1000
            // + 55904).
            int afpos = (currentPos - 1000) + 55904;
            while (sliceTimes[sliceHead] < afpos)
            {
                // generate a new slice
                int nextSlice = sliceHead + 1;
                if (nextSlice >= 10)
                    nextSlice = 0;
                // Eight sub-steps per slice integrate the slope into height and the curvature into
                // lateral position. With step 2, limits -10 and 10 and slope 0, the slopes run 2,
                // 4, 6, 8, 10, 10, 10, 10 and the height rises by 60.
                for (int j = 8; j > 0; j--)
                {
                    speed += segmentCurveStep[nextSegment];
                    if (speed > segmentMaxCurve[nextSegment])
                        speed = segmentMaxCurve[nextSegment];
                    if (speed < segmentMinCurve[nextSegment])
                        speed = segmentMinCurve[nextSegment];
                    distance += speed;

                    velocity += segmentCurve[nextSegment];
                    accumulatedDistance += velocity;

                    sliceY[nextSlice] = accumulatedDistance;
                }

                // k is the head slice's position reduced into a single lap.
                int k = sliceTimes[sliceHead];
                for (; k >= totalTrackLength; k -= totalTrackLength) // wrap around the track
                    ;

                // put the objects placed at this position into the ring
                while (k + 8192 == objectTable[objectHead][2])
                {
                    // An object is placed when its position equals the end of the head slice, k +
                    // 8192, and it lands at the new slice's position; rows are taken strictly in
                    // table order, so a row whose position never matches holds back every later
                    // row.
                    objectRingHead--;
                    if (objectRingHead < 0)
                        objectRingHead = 19;
                    objectRow[objectRingHead] = objectHead;
                    objectDone[objectRingHead] = false;
                    objectPos[objectRingHead] = sliceTimes[sliceHead] + 8192;
                    // Lateral percent to track units: 0 gives -320, 50 gives 0, 100 gives 320.
                    objectX[objectRingHead] = (objectTable[objectHead][3] * 640) / 100 - 320;
                    // Collision height is the current head slice's height minus the object's
                    // objectTable height.
                    objectY[objectRingHead] = segmentHeights[sliceHead] - objectTable[objectHead][5];
                    objectOwner[objectRingHead] = (byte) objectTable[objectHead][4];
                    objectHead++;
                    if (objectHead >= objectTable.length)
                        objectHead = 0;
                }

                // Clear the new slice's lane slots, then fill one slot for each laneTable row
                // covering k, in row order; at most four rows may cover one position.
                for (int lane = 0; lane < 4; lane++)
                {
                    laneX[nextSlice][lane] = 321;
                    laneSegment[nextSlice][lane] = 0;
                }
                int routeCount = 0;
                for (int d = 0; d < laneTable.length; d++)
                {
                    if (k >= laneTable[d][0] && k < (laneTable[d][0] + laneTable[d][1]))
                    {
                        // Interpolate the lane along its length: start 0, length 16384 and x from
                        // -100 to 100 give x = 0 at k = 8192.
                        int deltaS = laneTable[d][3] - laneTable[d][2];
                        int deltaY = laneTable[d][5] - laneTable[d][4];
                        laneX[nextSlice][routeCount] = laneTable[d][2] + ((deltaS * (k - laneTable[d][0]))
                            / laneTable[d][1]);
                        laneY[nextSlice][routeCount] = distance + laneTable[d][4] + ((deltaY * (k - laneTable[d][0]))
                            / laneTable[d][1]);
                        laneSegment[nextSlice][routeCount] = d;
                        routeCount++;
                    }
                }

                // The new slice takes the height reached after the sub-steps, and the head slice
                // gets its lateral delta now that both of its ends exist.
                segmentHeights[nextSlice] = (distance);
                sliceDelta[sliceHead] = sliceY[nextSlice] - sliceY[sliceHead];
                sliceTimes[nextSlice] = sliceTimes[sliceHead] + 8192;
                // One slice has been consumed from the current segment; past its length generation
                // moves on, wrapping to segment 0.
                segmentProgress += 8192;
                if (segmentProgress >= segmentLength[nextSegment])
                {
                    nextSegment++;
                    if (nextSegment >= segmentCount)
                        nextSegment = 0;
                    segmentProgress = 0;
                }

                sliceSegment[nextSlice] = nextSegment;

                // Side flags choose trackside shapes, the high byte for leftColorIndex and the low
                // byte for rightColorIndex; only low byte 6 selects a shape (11), and every other
                // value gives 255, nothing drawn.
                for (int i = 0; i < 2; i++)
                {
                    switch (segmentFlags[nextSegment][i] >> 8)
                    {
                    case 0:
                        leftColorIndex[nextSlice][i] = 255;
                        break;

                    case 3:
                        leftColorIndex[nextSlice][i] = 255;
                        break;

                    case 4:
                        leftColorIndex[nextSlice][i] = 255;
                        break;

                    default:
                        leftColorIndex[nextSlice][i] = 255;
                        break;
                    }
                    switch (segmentFlags[nextSegment][i] & 0xff)
                    {
                    case 1:
                        rightColorIndex[nextSlice][i] = 255;
                        break;

                    case 2:
                        rightColorIndex[nextSlice][i] = 255;
                        break;

                    case 5:
                        rightColorIndex[nextSlice][i] = 255;
                        break;

                    case 6:
                        rightColorIndex[nextSlice][i] = 11;
                        break;

                    case 7:
                        rightColorIndex[nextSlice][i] = 255;
                        break;

                    default:
                        rightColorIndex[nextSlice][i] = 255;
                        break;
                    }
                }

                sliceFlags[nextSlice] = 0;
                sliceMission[nextSlice] = -1;

                // Flag the new slice if its position, k + 8192, falls inside a mission's zone from
                // field [3] to [3] + 32768, four slices; only the first matching mission is
                // recorded.
                for (int l2 = 0; l2 < missionData[currentLevel].length; l2++)
                {
                    if ((missionData[currentLevel][l2][3] <= k + 8192)
                        && ((missionData[currentLevel][l2][3] + 32768) >= k + 8192))
                    {
                        if (missionData[currentLevel][l2][3] == k + 8192)
                        {
                            sliceFlags[nextSlice] |= 1;
                            sliceFlags[nextSlice] |= 4;
                            sliceMission[nextSlice] = (byte) l2;
                        }
                        else if ((missionData[currentLevel][l2][3] + 32768) == k + 8192)
                        {
                            sliceFlags[nextSlice] |= 2;
                        }
                        else
                        {
                            sliceFlags[nextSlice] |= 4;
                            sliceMission[nextSlice] = (byte) l2;
                        }
                        break;
                    }
                }

                sliceHead = nextSlice;
            }
            // Walk back from the head to the last slice starting at or before currentPos;
            // nearestSliceAbove ends up as the slice after it.
            nearestSliceAbove = sliceHead;
            nearestSliceBelow = sliceHead;
            while (sliceTimes[nearestSliceBelow] > currentPos)
            {
                nearestSliceAbove = nearestSliceBelow;

                nearestSliceBelow--;
                if (nearestSliceBelow < 0)
                    nearestSliceBelow = 10 - 1;
            }

            // While racing or finishing the player's camera lift is cleared.
            if ((GameCore.stateId == 102) || (GameCore.stateId == 114))
                racers[0].cameraLift = 0;
            // Interpolate by the fraction of the slice passed, where >> 13 divides by 8192: sliceY
            // 100, delta 64 and 4096 units into the slice give cameraX = 132.
            cameraX = sliceY[nearestSliceBelow]
                + ((sliceDelta[nearestSliceBelow] * (currentPos - sliceTimes[nearestSliceBelow])) >> 13);
            sliceCurve = sliceDelta[nearestSliceBelow]
                + ((((sliceDelta[nearestSliceAbove] - sliceDelta[nearestSliceBelow]) * (currentPos - sliceTimes[nearestSliceBelow])) >> 13));
            curveDelta = segmentHeights[nearestSliceAbove] - segmentHeights[nearestSliceBelow];

            racers[0].sliceAbove = nearestSliceAbove;
            racers[0].sliceBelow = nearestSliceBelow;
            racers[0].groundY = segmentHeights[nearestSliceBelow]
                + ((curveDelta * (currentPos - sliceTimes[nearestSliceBelow])) >> 13);

            // Remove the current slope from the head slice's lateral position; drawSlice applies
            // the same slope once more for each earlier slice, so the track is drawn relative to
            // the player's heading.
            curveOffset = (sliceCurve * (sliceTimes[sliceHead] - currentPos)) >> 13;
            sliceScreenX[sliceHead] = sliceY[sliceHead] - curveOffset;

            currentSegment = sliceSegment[nearestSliceBelow];
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Draws the current state. Racing screens draw the track through drawSky and overlay the HUD;
     * menu and result states draw the track behind a panel. Blinking items test
     * GameCore.frameCounter, so frameCounter % 6 >= 2 shows an item for four of every six frames.
     * GameScreen.updateSky runs after every state, including those that draw nothing here.
     */
    public static void paint(Graphics g)
    {
        String s = null;
        switch (GameCore.stateId)
        {
        default:
            break;

        case 101: // versus countdown
            drawSky(g);
            // The countdown banner shows only for values 0 to 3, and at 0 the start text blinks on
            // alternate frames.
            if ((countdown > -1) && (countdown < 4))
            {
                GameScreen.setShadowColor();
                // A shadow banner 2 pixels lower, then the black banner with triangular ends on
                // top of it.
                g.fillRect(32, 58, 64, 2);
                Render.fillTriangle(g, 32, 53, 32, 60, 24, 53);
                Render.fillTriangle(g, 96, 53, 104, 60, 96, 60);

                g.setColor(0);
                g.fillRect(32, 51, 64, 7);
                Render.fillTriangle(g, 32, 51, 32, 58, 24, 51);
                Render.fillTriangle(g, 96, 51, 104, 58, 96, 58);

                if (countdown == 0)
                {
                    if (GameCore.frameCounter % 2 < 1)
                        Render.drawText(g, 0, GameCore.strings[380], 64, 55,
                            -1, 3, -1);
                }
                else
                {
                    Render.drawText(g, 0, String.valueOf(countdown), 64, 55,
                        -1, 3, -1);
                }
            }
            break;

        case 102: // racing
        case 114: // finishing
            drawSky(g);
            paintHudRow(g, displayedPoints, messageVisible, true, racers[0].comboBankTicks);
            drawHud(g);
            break;

        case 103: // mission briefing
        {
            drawSky(g);
            g.setColor(0);
            // Briefing panel: title line with mission type name, wrapped description, then rows
            // stacked upward from blockTop + titleY: best score, the target for score-type
            // missions and the reward.
            g.fillRect(0, blockTop + (Render.sizes[0] / 2), 128, panelHeight
                + (Render.sizes[0] / 2));
            Render.drawText(g, 0, GameCore.strings[351], 4, blockTop + 2, -1, 0x14,
                -1);
            Render.drawSprite(10, 0, 113, 0, 0);
            Render.drawText(g, 0,
                GameCore.strings[0x71 + missionData[currentLevel][briefingMission][0]],
                128 - 4, blockTop + 2, -1, 0x18, -1);
            Render.drawWrapped(g, wrapTextIds, wrapLineCounts, 64, blockTop
                + Render.sizes[0], 120, 1, -1, Render.sizes[1], 17, false);

            int i = Render.sizes[1];
            Render.drawText(g, 1, GameCore.strings[336]
                + bestScores[currentLevel][briefingMission], 4, blockTop + titleY
                - i, -1,
                512 | 16 | 4, -1);
            if ((missionType == 0)
                || (missionType == 6)
                || (missionType == 7)
                || (missionType == 9))
            {
                i += Render.sizes[1];
                Render.drawText(g, 1, GameCore.strings[83] + ": "
                    + missionData[currentLevel][briefingMission][4], 4, blockTop
                    + titleY - i, -1, 512 | 16 | 4, -1);
            }
            i += Render.sizes[1];
            Render.drawText(g, 1, GameCore.strings[335]
                + GameCore.strings[0x7c + missionData[currentLevel][briefingMission][1]], 4, blockTop + titleY
                - i, -1, 4 | 256 | 4 | 16, -1);
            // A completed mission gets sprite 49 and a yes/no replay choice with blinking arrows
            // on both sides of the selected answer.
            if (completedMissions[currentLevel][briefingMission])
                Render.drawSprite(49, 120, blockTop + titleY - Render.sizes[1] + 5, 0, 0);
            if (completedMissions[currentLevel][briefingMission])
            {
                Render.drawText(g, 0, GameCore.strings[337], 64, blockTop + blockHeight
                    - Render.sizes[0] - Render.sizes[1], -1, 17, -1);
                Render.drawText(g, 1, GameCore.strings[42], 42, blockTop + blockHeight
                    - Render.sizes[1], -1, 17, -1);
                Render.drawText(g, 1, GameCore.strings[43], 128 - 43, blockTop
                    + blockHeight - Render.sizes[1], -1, 17, -1);
                int j3 = yesSelected ? 42
                    : 128 - 43;
                if ((GameCore.frameCounter % 6) >= 2)
                {
                    Render.drawSprite(0x0e, j3 - 16, blockTop + blockHeight
                        - Render.sizes[1] + (Render.sizes[1] / 2), 0,
                        0);
                    Render.drawSprite(0x0f, j3 + 16, blockTop + blockHeight
                        - Render.sizes[1] + (Render.sizes[1] / 2), 0,
                        0);
                }
            }
            else
            {
                // A new mission shows two prompt lines instead.
                Render.drawText(g, 0, GameCore.strings[330], 64, blockTop + blockHeight
                    - Render.sizes[0] - Render.sizes[1], -1, 273, -1);
                Render.drawText(g, 0, GameCore.strings[331], 64, blockTop + blockHeight
                    - Render.sizes[1], -1, 273, -1);
            }
            break;
        }

        case 104: // mission failed
        {
            drawSky(g);
            drawHud(g);
            // Failure panel: the reason text in a black band with a shadow strip, then the retry
            // question with yes/no.
            int l = failedTop;
            g.setColor(0);
            g.fillRect(0, l + 1, 128, rowDouble + 8);
            GameScreen.setShadowColor();
            g.fillRect(0, l + 1 + rowDouble + 8, 128, 2);
            Render.drawText(g, 0, GameCore.strings[338], 64, l, -1, 3,
                -1);

            Render.drawWrapped(g, wrapTextIds, wrapLineCounts, 64, l
                + Render.sizes[1], 120, 1, -1, Render.sizes[1], 3, false);
            int l1 = failedTop + failedHeight - Render.sizes[0] - Render.sizes[1];
            g.setColor(0);
            g.fillRect(0, l1 + 1, 128, rowDouble);
            GameScreen.setShadowColor();
            g.fillRect(0, l1 + 1 + rowDouble, 128, 2);
            Render.drawText(g, 0, GameCore.strings[345], 64, l1, -1, 3,
                -1);
            Render.drawText(g, 1, GameCore.strings[42], 42, l1 + Render.sizes[1],
                -1,
                3, -1);
            Render.drawText(g, 1, GameCore.strings[43], 128 - 43, l1 + Render.sizes[1],
                -1, 3, -1);
            int k2 = yesSelected ? 42
                : 128 - 43;
            if ((GameCore.frameCounter % 6) >= 2)
            {
                Render.drawSprite(0x0e, k2 - 16, l1 + Render.sizes[1] + 1, 0, 0);
                Render.drawSprite(0x0f, k2 + 16, l1 + Render.sizes[1] + 1, 0, 0);
            }
            break;
        }

        case 105: // mission complete
            drawSky(g);
            drawHud(g);
            g.setColor(0);
            // Mission complete box with its shadow strip, then title, old best and this score.
            g.fillRect(0, noticeTop + (Render.sizes[0] >> 1), 128,
                noticeBoxHeight
                    + (Render.sizes[0] >> 1));
            GameScreen.setShadowColor();
            g.fillRect(0,
                noticeTop + noticeBoxHeight + Render.sizes[0] - 1,
                128, 2);
            Render.drawText(g, 0, GameCore.strings[346], 64,
                noticeTop,
                -1, 17, -1);
            Render.drawText(g, 1, GameCore.strings[336] + String.valueOf(bestLevelScore), 64,
                noticeTop + Render.sizes[0], -1, 17, -1);
            Render.drawText(g, 1, GameCore.strings[347] + ": " + String.valueOf(score), 64,
                noticeTop + Render.sizes[0] + Render.sizes[1], -1, 17, -1);
            // a new best blinks
            if ((score <= bestLevelScore) || ((GameCore.frameCounter % 6) >= 2))
                Render.drawText(g, 0, GameCore.strings[348], 64,
                    noticeTop + Render.sizes[0] + (2 * Render.sizes[1]) + noticeGap, -1, 17, -1);
            break;

        case 106: // pause menu
            drawSky(g);
            paintHudRow(g, displayedPoints, messageVisible, true, racers[0].comboBankTicks);
            drawHud(g);
            GameScreen.paintBanner(g, Menu.firstRowY, Menu.rowsHeight);
            Menu.paint(g);
            break;

        case 107: // quit confirmation
        case 110: // restart mission confirmation
        case 111: // abandon mission confirmation
            drawSky(g);
            paintHudRow(g, displayedPoints, messageVisible, true, racers[0].comboBankTicks);
            drawHud(g);
            GameScreen.paintConfirm(g);
            break;

        case 112: // reward
        {
            drawSky(g);
            drawHud(g);
            GameScreen.paintBanner(g, rewardY, rewardHeight);
            // Reward titles longer than 21 characters split at the first space found from a third
            // of their length onward, the first part drawn 10 pixels higher; the whole title
            // blinks.
            int i2 = 0;
            if ((GameCore.frameCounter % 6) >= 2)
                // split a long title into two lines
                if (GameCore.strings[363 + activeMissionData[1]].length() > 21)
                {
                    int i1 = 0;
                    for (int i4 = GameCore.strings[363 + activeMissionData[1]].length() / 3; i4 < GameCore.strings[363 + activeMissionData[1]]
                        .length(); i4++)
                        if (GameCore.strings[363 + activeMissionData[1]].charAt(i4) == ' ')
                        {
                            i1 = i4;
                            break;
                        }
                    Render.drawText(g, 0, GameCore.strings[363 + activeMissionData[1]]
                        .substring(0, i1), 64, rewardY + i2 - 10, -1, 17, -1);

                    Render.drawText(g, 0, GameCore.strings[363 + activeMissionData[1]].substring(
                        i1, GameCore.strings[363 + activeMissionData[1]].length()), 64, rewardY + i2,
                        -1, 17, -1);
                }
                else
                    Render.drawText(g, 0, GameCore.strings[363 + activeMissionData[1]],
                        64, rewardY + i2, -1, 17, -1);
            // Trick rewards add a row naming the newest unlocked trick.
            if (activeMissionData[1] == 1)
            {
                i2 += Render.sizes[1];
                Render.drawText(g, 0,
                    GameCore.strings[GameScreen.controlTexts[5 + (unlockedTricks - 1)][0]], 64,
                    rewardY + i2, -1, 17,
                    -1);
            }
            Render.drawWrapped(g, wrapTextIds, wrapLineCounts, 64, rewardY + Render.sizes[0]
                + i2
                + rewardGap, 120, 1, -1, Render.sizes[1], 17, false);
            break;
        }

        case 113:
            drawSky(g);
            drawHud(g);
            GameScreen.paintBanner(g, 19, 77);
            GameScreen.paintList(g);
            g.fillRect(0, 116 - Render.sizes[1], 128, Render.sizes[1]);
            // Unlock progress as a percentage of five tricks; languages other than 0 draw it three
            // pixels higher.
            if (GameScreen.language != 0)
                Render.drawText(g, 1, (unlockedTricks * 100) / 5 + GameCore.strings[0x6a],
                    64, 113, -1, 321, -1);
            else
                Render.drawText(g, 1, (unlockedTricks * 100) / 5 + GameCore.strings[0x6a],
                    64, 116, -1, 321, -1);
            break;

        case 115: // career results
        {
            drawSky(g);
            GameScreen.paintBanner(g, resultsBannerTop, resultsBannerHeight);
            // Result text by run total: over two thirds of the target picks 327, over the target
            // 328. With target 9000, 6001 picks 327 and 9001 picks 328.
            int record = 326;
            if (distanceRun > (((targetDistances[currentLevel]) / 3) * 2))
                record = 327;
            if (distanceRun > targetDistances[currentLevel])
                record = 328;
            // Texts of 25 or more characters split at the first space found from a third of their
            // length onward.
            if (GameCore.strings[record].length() >= 25)
            {
                int j2 = 0;
                for (int l3 = GameCore.strings[record].length() / 3; l3 < GameCore.strings[record]
                    .length(); l3++)
                    if (GameCore.strings[record].charAt(l3) == ' ')
                    {
                        j2 = l3;
                        break;
                    }
                Render.drawText(g, 0, GameCore.strings[record].substring(0, j2), 64,
                    resultsBannerTop + 7 + (Render.sizes[0] * 0) - 10, -1, 17, -1);
                Render.drawText(g, 0, GameCore.strings[record].substring(j2,
                    GameCore.strings[record].length()), 64, resultsBannerTop + 7
                    + (Render.sizes[0] * 0), -1, 17, -1);
            }
            else
            {
                Render.drawText(g, 0, GameCore.strings[record], 64, resultsBannerTop
                    + 7 + (Render.sizes[0] * 0), -1, 17, -1);
            }
            drawLevelCard(g, 0, resultsBannerTop + 7 + Render.sizes[0]);
            break;
        }

        case 116: // challenge results
        {
            drawSky(g);
            GameScreen.paintBanner(g, panelTopY, panelRawH);
            int timeY = panelTopY + 7 + Render.sizes[1] + 7;
            Render.drawText(g, 1, GameCore.strings[336]
                + String.valueOf(previousBest), 64, timeY, -1, 17, -1);
            timeY += Render.sizes[1];
            if (GameScreen.language == 1)
                Render.drawText(g, 1, GameCore.strings[347] + ": " + score, 64,
                    timeY, -1, 17, -1);
            else
                Render.drawText(g, 1, GameCore.strings[347]
                    + String.valueOf(score), 64, timeY, -1, 17, -1);
            timeY += Render.sizes[1] + 7;
            // Result text 0x15c for a new best, 0x15d otherwise; a new best blinks.
            if ((score <= previousBest) || ((GameCore.frameCounter % 6) >= 2))
                Render.drawText(g, 0,
                    GameCore.strings[score > previousBest ? 0x15c
                        : 0x15d], 64,
                    timeY, -1, 17, -1);
            break;
        }

        case 117: // loading
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 116);
            Render.drawSprite(6, 64, 7, 0, 0);
            Render.drawWrapped(g, wrapTextIds, wrapLineCounts, 64, tipY, 120,
                1, -1,
                Render.sizes[1] - 1, 17, false);
            int loadY = 0;
            g.setColor(32768);
            g.fillRect(7, 106, 112, 3);
            g.setColor(65280);
            // Progress bar 112 pixels wide, filled by loaded over total sets.
            g.fillRect(7, 106, (112 * Render.loadedCount) / Render.totalCount, 3);
            if (Render.loadedCount == Render.totalCount)
            {
                if ((GameCore.frameCounter % 10) < 7)
                    Render.drawText(g, 0, GameCore.strings[107], 64,
                        106 - Render.sizes[0], -1, 17, -1);
            }
            else
                Render.drawText(g, 0, GameCore.strings[40], 64, 106
                    - Render.sizes[0], -1, 17, -1);
            break;
        }

        case 118: // retry menu
            drawSky(g);
            GameScreen.paintBanner(g, retryPanelY, retryPanelHeight);
            if (lastBlockedReason == 1)
            {
                Render.drawText(g, 0, GameCore.strings[381], 64, retryPanelY + 7
                    - (Render.sizes[0] / 2), -1, 17, -1);
                Render.drawText(g, 0, GameCore.strings[382], 64, retryPanelY + 7
                    + (Render.sizes[0] / 2), -1, 17, -1);
            }
            else
            {
                Render.drawText(g, 0, GameCore.strings[333], 64, retryPanelY + 7
                    - (Render.sizes[0] / 2), -1, 17, -1);
                Render.drawText(g, 0, GameCore.strings[334], 64, retryPanelY + 7
                    + (Render.sizes[0] / 2), -1, 17, -1);
            }
            Menu.paint(g);
            break;

        case 119: // versus results
        {
            drawSky(g);
            int j = 326;
            // Result text by rank: 0x148 for first place, 0x147 for second, 326 otherwise.
            if (racers[0].racerRank == 0)
                j = 0x148;
            else if (racers[0].racerRank == 1)
                j = 0x147;

            GameScreen.paintBanner(g, panelTopY, panelRawH);
            s = GameCore.strings[0x178 + racers[0].racerRank] + "/" + GameCore.strings[0x17b];

            Render.drawText(g, 0, s, 64, 58 - Render.sizes[0], -1, 3,
                -1);
            // First place flanks the rank text with blinking sprites placed from half its width.
            if ((racers[0].racerRank == 0) && ((GameCore.frameCounter % 10) < 7))
            {
                Render.drawSprite(0x2a, 48 - (Render.stringWidth(0, s, -1) >> 1),
                    58 - Render.sizes[0], 0, 0);
                Render.drawSprite(0x2a, 80 + (Render.stringWidth(0, s, -1) >> 1),
                    58 - Render.sizes[0], 0, 0);
            }

            Render.drawText(g, 0, GameCore.strings[j], 64, 58 + Render.sizes[0], -1, 3,
                -1);
            break;
        }

        case 120: // unlock notice
        {
            drawSky(g);
            g.setColor(0);
            g.fillRect(0, 29, 128, 58);
            GameScreen.setShadowColor();
            g.fillRect(0, 87, 128, 2);
            int k1 = noticeTop + (noticeBoxHeight >> 2);
            // Unlockable item sprite of the current mountain, 12 frames apart per mountain.
            Render.drawSprite(408 + (GameScreen.mountain * 12), 64,
                (k1 + 3), 0, 0);
            if ((GameCore.frameCounter % 6) > 0)
            {
                Render.drawText(g, 0, GameCore.strings[0x17f], 64, noticeTop
                    + noticeBoxHeight - (noticeBoxHeight >> 2) + Render.baselines[0] - 15, -1,
                    65,
                    -1);

                // Names longer than 28 characters split at the first space or hyphen found from a
                // third of their length onward.
                if (GameCore.strings[0x180 + (currentLevel / 2)].length() > 28)
                {
                    int v1 = 0;
                    for (int w = GameCore.strings[0x180 + (currentLevel / 2)].length() / 3; w < GameCore.strings[0x180 + (currentLevel / 2)]
                        .length(); w++)
                        if (GameCore.strings[0x180 + (currentLevel / 2)].charAt(w) == ' ')
                        {
                            v1 = w;
                            break;
                        }
                        else if (GameCore.strings[0x180 + (currentLevel / 2)].charAt(w) == '-')
                        {
                            v1 = w;
                            break;
                        }

                    Render.drawText(g, 0, GameCore.strings[0x180 + (currentLevel / 2)]
                        .substring(0, v1), 64, noticeTop + noticeBoxHeight
                        + Render.baselines[0] - (noticeBoxHeight >> 2) + rowHeight
                        - 15, -1, 65, -1);

                    Render.drawText(g, 0, GameCore.strings[0x180 + (currentLevel / 2)]
                        .substring(
                            v1,
                            GameCore.strings[0x180 + (currentLevel / 2)]
                                .length()),
                        64,
                        noticeTop + noticeBoxHeight + Render.baselines[0]
                            - (noticeBoxHeight >> 2) + rowHeight
                            - 3, -1, 65, -1);
                }
                else
                    Render.drawText(g, 0, GameCore.strings[0x180 + (currentLevel / 2)], 64, noticeTop
                        + noticeBoxHeight + Render.baselines[0] - (noticeBoxHeight >> 2) + rowHeight, -1, 65, -1);
            }
            Controls.rightSoftKeyIcon = 0;
            break;
        }
        }
        GameScreen.updateSky();
    }

    // draws the sky gradient, the ground strip and the visible slices back to front, then the player
    private static void drawSky(Graphics g)
    {
        g.setClip(0, 0, 128, 116);
        projectPoint(0, 0, 0x100000);

        // Horizon offset: background scroll minus four times the player's lateral offset.
        int moveGradients = horizonX - (racers[0].posX << 2);

        // Ten bands 7 pixels apart, each filled to the bottom and stepping by one sixth of the
        // start-to-end difference per band.
        for (int i = 0; i < 10; i++)
        {
            g.setColor(
                skyColors[skyPaletteIndex[currentLevel]][0]
                    + (((skyColorsEnd[skyPaletteIndex[currentLevel]][0] - skyColors[skyPaletteIndex[currentLevel]][0]) / 6) * i),
                skyColors[skyPaletteIndex[currentLevel]][1]
                    + (((skyColorsEnd[skyPaletteIndex[currentLevel]][1] - skyColors[skyPaletteIndex[currentLevel]][1]) / 6) * i),
                skyColors[skyPaletteIndex[currentLevel]][2]
                    + (((skyColorsEnd[skyPaletteIndex[currentLevel]][2] - skyColors[skyPaletteIndex[currentLevel]][2]) / 6) * i));
            g.fillRect(0, (7 * i), 128, 117);
        }
        g.setColor(palette[0][7]);
        g.fillRect(0, 116, 128, 14);

        // scrolling horizon sprites
        for (int l = ((moveGradients / 24) % scrollStep) - scrollStep; l < 128; l += scrollStep)
            Render.drawSprite(39, l, 116, 0, 0);

        // Draw every slice whose start lies beyond currentPos - 5000, from the head backwards, so
        // far strips are painted first and nearer ones cover them.
        int l2 = (currentPos - 1000) - 1000;
        int i6 = sliceHead;
        // Objects are drawn in step with the strips, starting from the farthest ring slot.
        objectLoopIndex = objectRingHead;

        l2 -= 3000;
        g.setClip(0, 0, 128, 116);
        // A base fog band across the lower 40 pixels goes down before any strip is drawn.
        g.setColor(fogPalette[0][16]);
        g.fillRect(0, 76, 128, 40);
        while (sliceTimes[i6] > l2)
        {
            int k3 = i6;
            if (--i6 < 0)
                i6 = 10 - 1;

            // drawSlice takes the nearer slice first and the farther one second.
            drawSlice(g, i6, k3);
        }

        racers[0].paint(g);
    }

    /**
     * Draws the strip between nextSlice, the nearer end, and slice, the farther end: ground fill,
     * trackside shapes, mission markers, objects, lanes and other racers, with the player's trail
     * before or after the lanes. d1 and d2 are depths measured from 5096 units behind currentPos.
     * When the near end is at or inside cameraTrackPos it is cut back to that depth along the
     * strip, and lanes switch to the wide projection. It relies on curveOffset and objectLoopIndex
     * as left by the previous call.
     */
    private static void drawSlice(Graphics g, int nextSlice, int slice)
    {
        // Each step back applies the slope once more, continuing the correction started at
        // sliceHead.
        curveOffset -= sliceCurve;
        sliceScreenX[nextSlice] = sliceY[nextSlice] - curveOffset;

        // Depths of the two ends, measured from 5096 units behind the player.
        int d1 = sliceTimes[nextSlice] - (currentPos - 5096);
        int d2 = sliceTimes[slice] - (currentPos - 5096);

        int nearLeftX, nearY, nearRightX;

        if (d1 > cameraTrackPos)
        {
            projectPoint((sliceScreenX[nextSlice] - 320),
                (horizonY + (segmentHeights[nextSlice] - racers[0].cameraLift)),
                d1);
            nearLeftX = projectedX;
            nearY = projectedY;

            projectX((sliceScreenX[nextSlice] + 320), d1);
            nearRightX = projectedX;
        }
        else
        {
            // clip the slice at the near plane
            int dy = (cameraTrackPos - d1);
            // Move the near end forward by the part of the strip in front of cameraTrackPos; dy >>
            // 13 is that part as a fraction of the slice, applied to both lateral position and
            // height.
            int clippedX = sliceScreenX[nextSlice]
                + ((dy * (sliceScreenX[slice] - sliceScreenX[nextSlice])) >> 13);

            int clippedY = segmentHeights[nextSlice]
                + ((dy * (segmentHeights[slice] - segmentHeights[nextSlice])) >> 13);

            projectPoint(clippedX - 320,
                (horizonY + (clippedY - racers[0].cameraLift)),
                (cameraTrackPos + 1));
            nearLeftX = projectedX;
            nearY = projectedY;

            projectX(clippedX + 320, cameraTrackPos + 1);
            nearRightX = projectedX;
        }

        projectPoint(sliceScreenX[slice] - 320,
            horizonY + segmentHeights[slice] - racers[0].cameraLift, d2);
        int farLeftX = projectedX;
        int farY = projectedY;
        projectX(sliceScreenX[slice] + 320, d2);
        int farRightX = projectedX;

        // fill the ground between the two slices
        if (farY < nearY)
        {
            // Ground shade: steeper strips get lower indices, 10 minus the height change / 50 (a
            // change of 200 gives 6), and distance adds one step per 4096 units beyond currentPos
            // - 2000. Only strips whose far edge is on screen and above the near edge are filled.
            int u = 10
                - ((Math.abs(segmentHeights[slice] - segmentHeights[nextSlice])) / 50);
            if (u < 0)
                u = 0;

            if (d1 > cameraTrackPos)
            {
                int v = u + ((sliceTimes[nextSlice] - (currentPos - 1000 - 1000))
                    >> 12);
                if (v < 0)
                    v = 0;
                g.setColor(fogPalette[0][v]);
            }
            else
                g.setColor(fogPalette[0][u]);
            if ((farY <= 116) && (farY > 0))
                g.fillRect(0, farY, 128, nearY - farY);
        }

        // Trackside shapes are drawn only for unclipped strips, and the order of the two sides
        // follows the bend: with sliceDelta positive side 0 goes first, otherwise side 1.
        if (d1 > cameraTrackPos)
        {
            if (sliceDelta[nextSlice] > 0)
            {
                if (leftColorIndex[nextSlice][0] != 255)
                    drawShape(g, leftColorIndex[nextSlice][0], true, nextSlice,
                        slice, farLeftX, farY, nearLeftX, nearY);
                if (rightColorIndex[nextSlice][0] != 255)
                    drawShape(g, rightColorIndex[nextSlice][0], true, nextSlice,
                        slice, farLeftX, farY, nearLeftX, nearY);
            }
            else
            {
                if (leftColorIndex[nextSlice][1] != 255)
                    drawShape(g, leftColorIndex[nextSlice][1], false, nextSlice,
                        slice, farRightX, farY, nearRightX, nearY);
                if (rightColorIndex[nextSlice][1] != 255)
                    drawShape(g, rightColorIndex[nextSlice][1], false, nextSlice,
                        slice, farRightX, farY, nearRightX, nearY);
            }
            if (sliceDelta[nextSlice] > 0)
            {
                if (leftColorIndex[nextSlice][1] != 255)
                    drawShape(g, leftColorIndex[nextSlice][1], false, nextSlice,
                        slice, farRightX, farY, nearRightX, nearY);
                if (rightColorIndex[nextSlice][1] != 255)
                    drawShape(g, rightColorIndex[nextSlice][1], false, nextSlice,
                        slice, farRightX, farY, nearRightX, nearY);
            }
            else
            {
                if (leftColorIndex[nextSlice][0] != 255)
                    drawShape(g, leftColorIndex[nextSlice][0], true, nextSlice,
                        slice, farLeftX, farY, nearLeftX, nearY);
                if (rightColorIndex[nextSlice][0] != 255)
                    drawShape(g, rightColorIndex[nextSlice][0], true, nextSlice,
                        slice, farLeftX, farY, nearLeftX, nearY);
            }
        }
        else
        {
            screenPoints[0][1] = farY;
        }

        // nearY >= 116 picks the strip reaching the screen bottom; the player's trail goes under
        // the lanes here unless attachedType is 1, in which case it is drawn after them.
        if ((nearY >= 116) && (racers[0].attachedType != 1))
            racers[0].paintTrail(g);

        // In career, mission zones get a row of animated markers at the zone start, cycling
        // forward, and at its end, cycling backward, sized by the distance scale table.
        if (gameMode == 0) // career
        {
            if ((sliceFlags[slice] & 1) != 0)
            {
                // Scale index: the slice's distance past currentPos - 2000 in steps of 1024,
                // clamped to the table.
                int index = (((sliceTimes[slice]
                    - currentPos) + 1000) + 1000) >> 10;
                if (index < 0)
                    index = 0;
                else if (index > distanceScaleTable.length - 1)
                    index = distanceScaleTable.length - 1;

                drawSpriteRow(farLeftX, farRightX, farY,
                    (distanceScaleTable[index]), true);
            }
            else if ((sliceFlags[slice] & 2) != 0)
            {
                int index = (((sliceTimes[slice]
                    - currentPos) + 1000) + 1000) >> 10;
                if (index < 0)
                    index = 0;
                else if (index > distanceScaleTable.length - 1)
                    index = distanceScaleTable.length - 1;

                drawSpriteRow(farLeftX, farRightX, farY,
                    (distanceScaleTable[index]), false);
            }
        }

        // draw every object placed on this slice
        while (sliceTimes[nextSlice] + 8192 == objectPos[objectLoopIndex])
        {
            // The loop picks objects whose position is the far end of this strip and projects them
            // at that end.
            int type = objectTable[objectRow[objectLoopIndex]][0];
            int frame = objectTable[objectRow[objectLoopIndex]][1];

            projectPoint((sliceScreenX[slice] + objectX[objectLoopIndex]),
                ((horizonY - racers[0].cameraLift)
                    + segmentHeights[slice])
                    - objectTable[objectRow[objectLoopIndex]][5], d2);

            int x1 = projectedX;
            int y1 = projectedY;

            if (type == 0) // obstacle
            {
                // Frame 3 uses frame 1's sprite; frames 1 and 2 are drawn a second time one pixel
                // right with last argument 2.
                if (frame == 3)
                    frame = 1;

                int index = ((sliceTimes[slice] - currentPos) + 1000 + 1000) >> 10;
                if (index < 0)
                    index = 0;
                else if (index > distanceScaleTable.length - 1)
                    index = distanceScaleTable.length - 1;

                Render.drawSprite(obstacleFrameIds[frame] + (distanceScaleTable[index]),
                    x1, y1, 0, 0);
                if ((frame == 1) || (frame == 2))
                    Render.drawSprite(obstacleFrameIds[frame] + (distanceScaleTable[index]), x1 + 1, y1, 0, 2);
            }
            else if (spriteIds[type] != -1)
            {
                // Sprite objects show while not done and either still unlockable on this mountain
                // or owned by the active mission.
                if ((((spriteIds[type] >= 408) && (unlockedFlags[currentLevel / 2] == 0))
                    || (objectOwner[objectLoopIndex] == activeMission))
                    && !objectDone[objectLoopIndex])
                {
                    int index = ((sliceTimes[slice] - currentPos) + 1000 + 1000) >> 10;
                    if (index < 0)
                        index = 0;
                    else if (index > distanceScaleTable.length - 1)
                        index = distanceScaleTable.length - 1;

                    // Hit targets use one of three frames, chosen by their motion state, at three
                    // frames per scale level.
                    if ((type == 12) && (missionType == 5))
                    {
                        int offset = 0;
                        if (objectTable[objectRow[objectLoopIndex]][6] > 1)
                        {
                            offset++;
                            if (objectTable[objectRow[objectLoopIndex]][7] > (boostValues.length >> 1))
                                offset++;
                        }
                        Render.drawSprite(0x10e + offset + (distanceScaleTable[index] * 3),
                            x1, y1, 0, bonusValues[objectTable[objectRow[objectLoopIndex]][6]]);
                    }
                    else if ((type == 14) && (missionType == 8))
                    {
                        // move the target down to the track
                        if ((GameCore.stateId == 102) && (objectTable[objectRow[objectLoopIndex]][6] == 0))
                        {
                            // Only while racing: each tick the fall speed in column 7 grows by 4
                            // and is subtracted from the height in column 5, so from 1000 the
                            // height after n ticks is 1000 - 2n(n + 1); it lands at 0, with column
                            // 6 set to 1, after 22 ticks.
                            for (int j1 = GameCore.tickDelta; j1 > 0; j1--)
                            {
                                objectTable[objectRow[objectLoopIndex]][7] += 4;
                                objectTable[objectRow[objectLoopIndex]][5] -= objectTable[objectRow[objectLoopIndex]][7];
                            }
                            if (objectTable[objectRow[objectLoopIndex]][5] < 0)
                            {
                                objectTable[objectRow[objectLoopIndex]][5] = 0;
                                objectTable[objectRow[objectLoopIndex]][6] = 1;
                            }
                        }
                        Render.drawSprite(spriteIds[type] + (distanceScaleTable[index]), x1, y1, 0, 0);

                        // blinking frame around the target
                        short followRadius = Render.frameInfo[spriteIds[type]
                            + (distanceScaleTable[index])][4];

                        // The square outline is sized by the sprite frame's height and alternates
                        // white and red every five frames.
                        g.setColor(((GameCore.frameCounter % 10) < 5) ? 0xffffff
                            : 0xff0000);
                        g.drawRect(x1 - followRadius, y1 - followRadius,
                            followRadius << 1, followRadius << 1);
                    }
                    else if ((type != 11) || (missionType == 2))
                    {
                        Render.drawSprite(spriteIds[type] + (distanceScaleTable[index]),
                            x1, y1, 0, 0);
                    }
                    if (!isVersus() && ((type == 15) || (type == 16) || (type == 17)))
                    {
                        // sparkles around the unlockable item
                        short frameHeight = Render.frameInfo[spriteIds[type]
                            + (distanceScaleTable[index])][4];
                        // Sparkles around unlockables: radius three times the frame height,
                        // crosses at half of it on the axes and three eighths on the diagonals,
                        // their arms swapping length every 8 ticks.
                        int ringRadius = frameHeight * 3;
                        int rx = ringRadius >> 1;
                        int ry = (ringRadius * 3) >> 3;
                        int rw, rh;
                        if ((GameCore.stateTicks & 15) > 7)
                        {
                            rw = 2;
                            rh = 5;
                        }
                        else
                        {
                            rw = 5;
                            rh = 2;
                        }
                        g.setColor(0xffff00);
                        g.fillRect(x1 - rx - (rw >> 1), y1 - (rx >> 2), rw + 1, 1);
                        g.fillRect(x1 - rx, y1 - (rx >> 2) - (rw >> 1), 1, rw + 1);
                        g.fillRect(x1 + rx - (rh >> 1), y1 - (rx >> 2), rh + 1, 1);
                        g.fillRect(x1 + rx, y1 - (rx >> 2) - (rh >> 1), 1, rh + 1);
                        g.fillRect(x1 - (rw >> 1), y1 - (rx >> 2) - rx, rw + 1, 1);
                        g.fillRect(x1, y1 - (rx >> 2) - rx - (rw >> 1), 1, rw + 1);
                        g.fillRect(x1 - (rh >> 1), y1 - (rx >> 2) + rx, rh + 1, 1);
                        g.fillRect(x1, y1 - (rx >> 2) + rx - (rh >> 1), 1, rh + 1);
                        g.fillRect(x1 - ry - (rh >> 1), y1 - (rx >> 2) - ry, rh + 1, 1);
                        g.fillRect(x1 - ry, y1 - (rx >> 2) - ry - (rh >> 1), 1, rh + 1);
                        g.fillRect(x1 + ry - (rh >> 1), y1 - (rx >> 2) - ry, rh + 1, 1);
                        g.fillRect(x1 + ry, y1 - (rx >> 2) - ry - (rh >> 1), 1, rh + 1);
                        g.fillRect(x1 - ry - (rw >> 1), y1 - (rx >> 2) + ry, rw + 1, 1);
                        g.fillRect(x1 - ry, y1 - (rx >> 2) + ry - (rw >> 1), 1, rw + 1);
                        g.fillRect(x1 + ry - (rh >> 1), y1 - (rx >> 2) + ry, rw + 1, 1);
                        g.fillRect(x1 + ry, y1 - (rx >> 2) + ry - (rw >> 1), 1, rw + 1);
                    }

                    // Hit targets move while column 6 is 2 or 3, stepping column 7 through
                    // boostValues and dropping column 6 by 2 at the end; a 1-in-50 roll per draw
                    // starts a new movement when none is running.
                    if (type == 12)
                    {
                        if (objectTable[objectRow[objectLoopIndex]][6] > 1)
                        {
                            // advance the object's movement
                            objectTable[objectRow[objectLoopIndex]][5] += boostValues[objectTable[objectRow[objectLoopIndex]][7]];
                            objectX[objectLoopIndex] += bonusSpeeds[objectTable[objectRow[objectLoopIndex]][6]];
                            objectTable[objectRow[objectLoopIndex]][7]++;
                            if (objectTable[objectRow[objectLoopIndex]][7] >= boostValues.length)
                                objectTable[objectRow[objectLoopIndex]][6] -= 2;
                        }
                        // randomly start a new movement
                        if ((Controls.randomBelow(50) == 1) && (objectTable[objectRow[objectLoopIndex]][6] < 2))
                        {
                            objectTable[objectRow[objectLoopIndex]][6] = (Controls.randomBelow(2) == 1) ? 2
                                : 3;
                            objectTable[objectRow[objectLoopIndex]][7] = 0;
                        }
                    }
                }
            }
            else if ((type <= 10) && (slice != sliceHead)
                && (((type != 7) && (type != 8) && (type != 9) && (type != 10))
                    || (objectOwner[objectLoopIndex] == activeMission)))
            {
                // 3D objects (types up to 10) span from this strip's far slice toward the one
                // beyond it, so none are drawn on the head slice; gate and target types draw only
                // for their own mission.
                int nextSlice2 = slice + 1;
                if (nextSlice2 >= 10)
                    nextSlice2 = 0;
                drawSprite(g, type, slice, nextSlice2, objectX[objectLoopIndex]);
            }

            objectLoopIndex++;
            if (objectLoopIndex >= 20)
                objectLoopIndex = 0;
        }

        // lanes (rails, blocks and rails on posts) joining the two slices
        for (int a = 0; a < 4; a++)
        {
            for (int b = 0; b < 4; b++)
            {
                // Join lane slot a of the near slice with slot b of the far slice when both are
                // used and either come from the same laneTable row, or row a ends exactly where
                // row b begins in both position and height.
                if (laneX[nextSlice][a] <= 320 && laneX[slice][b] <= 320
                    && (laneSegment[nextSlice][a] == laneSegment[slice][b]
                        || laneTable[laneSegment[nextSlice][a]][5] == laneTable[laneSegment[slice][b]][4]
                            && laneTable[laneSegment[nextSlice][a]][0] + laneTable[laneSegment[nextSlice][a]][1] == laneTable[laneSegment[slice][b]][0]))
                {
                    int nearHalf;
                    int farHalf;
                    // Half width: a block uses half its width column, a rail 10, a rail on posts
                    // 5.
                    if (laneTable[laneSegment[nextSlice][a]][8] == 1)
                    {
                        nearHalf = farHalf = laneTable[laneSegment[nextSlice][a]][6] >> 1;
                    }
                    else if (laneTable[laneSegment[nextSlice][a]][8] == 0)
                    {
                        nearHalf = 10;
                        farHalf = 10;
                    }
                    else
                    {
                        nearHalf = 5;
                        farHalf = 5;
                    }
                    int baseY = horizonY - racers[0].cameraLift;
                    projectPoint(sliceScreenX[slice] + laneX[slice][b] - farHalf, baseY + laneY[slice][b], d2);
                    int laneFarLeft = projectedX;
                    int laneFarTop = projectedY;
                    projectPoint(sliceScreenX[slice] + laneX[slice][b] + farHalf, baseY + laneY[slice][b], d2);
                    int laneFarRight = projectedX;
                    projectY(baseY + segmentHeights[slice], d2);
                    int laneFarGround = projectedY;
                    int nearRampRight = 0;
                    int nearRampLeft = 0;
                    int farRampRight = 0;
                    int farRampLeft = 0;
                    int nearRampY = 0;
                    int farRampY = 0;
                    // Blocks also get ground points 40 units outside each side, forming their
                    // sides down to the track.
                    if (laneTable[laneSegment[nextSlice][a]][8] == 1)
                    {
                        projectPoint(sliceScreenX[slice] + laneX[slice][b] - (nearHalf + 40), baseY + segmentHeights[slice], d2);
                        farRampLeft = projectedX;
                        farRampY = projectedY;
                        projectX(sliceScreenX[slice] + laneX[slice][b] + (nearHalf + 40), d2);
                        farRampRight = projectedX;
                    }
                    // Skip lanes whose far top is below the screen.
                    if (laneFarTop < 116)
                    {
                        int laneNearLeft;
                        int laneNearTop;
                        int laneNearRight;
                        int laneNearGround;
                        // Near end: normal projection when the strip is unclipped, wide projection
                        // when it reaches into cameraTrackPos.
                        if (d1 > cameraTrackPos)
                        {
                            if (laneTable[laneSegment[nextSlice][a]][8] == 1)
                            {
                                projectPoint(sliceScreenX[nextSlice] + laneX[nextSlice][a] - (nearHalf + 40), baseY + segmentHeights[nextSlice], d1);
                                nearRampLeft = projectedX;
                                nearRampY = projectedY;
                                projectX(sliceScreenX[nextSlice] + laneX[nextSlice][a] + (nearHalf + 40), d1);
                                nearRampRight = projectedX;
                            }
                            projectPoint(sliceScreenX[nextSlice] + laneX[nextSlice][a] - nearHalf, baseY + laneY[nextSlice][a], d1);
                            laneNearLeft = projectedX;
                            laneNearTop = projectedY;
                            projectX(sliceScreenX[nextSlice] + laneX[nextSlice][a] + nearHalf, d1);
                            laneNearRight = projectedX;
                            projectY(baseY + segmentHeights[nextSlice], d1);
                            laneNearGround = projectedY;
                        }
                        else
                        {
                            if (laneTable[laneSegment[nextSlice][a]][8] == 1)
                            {
                                projectPointWide(sliceScreenX[nextSlice] + laneX[nextSlice][a] - (nearHalf + 40), baseY + segmentHeights[nextSlice], d1);
                                nearRampLeft = projectedX;
                                nearRampY = projectedY;
                                projectXWide(sliceScreenX[nextSlice] + laneX[nextSlice][a] + (nearHalf + 40), d1);
                                nearRampRight = projectedX;
                            }
                            projectPointWide(sliceScreenX[nextSlice] + laneX[nextSlice][a] - nearHalf, baseY + laneY[nextSlice][a], d1);
                            laneNearLeft = projectedX;
                            laneNearTop = projectedY;
                            projectXWide(sliceScreenX[nextSlice] + laneX[nextSlice][a] + nearHalf, d1);
                            laneNearRight = projectedX;
                            projectYWide(baseY + segmentHeights[nextSlice], d1);
                            laneNearGround = projectedY;
                        }
                        // Shade steps every 4096 units beyond currentPos - 2000, so farther lane
                        // faces get shades closer to white.
                        int shade = (sliceTimes[nextSlice] - (currentPos - 1000 - 1000)) >> 12;
                        if (shade < 0)
                            shade = 0;
                        // Block: the fog-coloured top face appears when it faces up, far top above
                        // near top; the sides use the palette shade and the near face is drawn
                        // last.
                        if (laneTable[laneSegment[nextSlice][a]][8] == 1) // block
                        {
                            int fogBase = 10 - Math.abs(segmentHeights[slice] - segmentHeights[nextSlice]) / 50;
                            int fog = fogBase + ((sliceTimes[nextSlice] - (currentPos - 1000 - 1000)) >> 12);
                            if (fog < 0)
                                fog = 0;
                            if (d1 <= cameraTrackPos)
                            {
                                g.setColor(fogPalette[0][fog]);
                                Render.fillTriangle(g, laneFarLeft, laneFarTop, laneFarRight, laneFarTop, farRampLeft, farRampY);
                                Render.fillTriangle(g, laneFarRight, laneFarTop, laneFarLeft, farRampY, farRampRight, farRampY);
                            }
                            g.setColor(palette[0][shade]);
                            Render.fillTriangle(g, laneFarLeft, laneFarTop, farRampLeft, farRampY, laneNearLeft, laneNearTop);
                            Render.fillTriangle(g, farRampLeft, farRampY, laneNearLeft, laneNearTop, nearRampLeft, nearRampY);
                            Render.fillTriangle(g, laneFarRight, laneFarTop, farRampRight, farRampY, laneNearRight, laneNearTop);
                            Render.fillTriangle(g, farRampRight, farRampY, laneNearRight, laneNearTop, nearRampRight, nearRampY);
                            g.setColor(fogPalette[0][fog]);
                            if (laneFarTop < laneNearTop)
                            {
                                Render.fillTriangle(g, laneFarLeft, laneFarTop, laneFarRight, laneFarTop, laneNearLeft, laneNearTop);
                                Render.fillTriangle(g, laneFarRight, laneFarTop, laneNearLeft, laneNearTop, laneNearRight, laneNearTop);
                            }
                            g.setColor(palette[0][shade]);
                            Render.fillTriangle(g, laneNearLeft, laneNearTop, laneNearRight, laneNearTop, nearRampLeft, nearRampY);
                            Render.fillTriangle(g, laneNearRight, laneNearTop, nearRampLeft, nearRampY, nearRampRight, nearRampY);
                        }
                        else if (laneTable[laneSegment[nextSlice][a]][8] == 0) // rail
                        {
                            // Rail: sides in palette row 7, the top in row 2 when visible, and the
                            // near face last.
                            g.setColor(palette[7][shade]);
                            // A near ground projected to 0 is replaced by the screen bottom.
                            if (laneNearGround == 0)
                                laneNearGround = 116;
                            if (d1 <= cameraTrackPos)
                            {
                                Render.fillTriangle(g, laneFarLeft, laneFarTop, laneFarRight, laneFarTop, laneFarLeft, laneFarGround);
                                Render.fillTriangle(g, laneFarRight, laneFarTop, laneFarLeft, laneFarGround, laneFarRight, laneFarGround);
                            }
                            Render.fillTriangle(g, laneFarLeft, laneFarTop, laneFarLeft, laneFarGround, laneNearLeft, laneNearTop);
                            Render.fillTriangle(g, laneFarLeft, laneFarGround, laneNearLeft, laneNearTop, laneNearLeft, laneNearGround);
                            Render.fillTriangle(g, laneFarRight, laneFarTop, laneFarRight, laneFarGround, laneNearRight, laneNearTop);
                            Render.fillTriangle(g, laneFarRight, laneFarGround, laneNearRight, laneNearTop, laneNearRight, laneNearGround);
                            if (laneFarTop < laneNearTop)
                            {
                                g.setColor(palette[2][shade]);
                                Render.fillTriangle(g, laneFarLeft, laneFarTop, laneFarRight, laneFarTop, laneNearLeft, laneNearTop);
                                Render.fillTriangle(g, laneFarRight, laneFarTop, laneNearLeft, laneNearTop, laneNearRight, laneNearTop);
                            }
                            g.setColor(palette[7][shade]);
                            Render.fillTriangle(g, laneNearLeft, laneNearTop, laneNearRight, laneNearTop, laneNearLeft, laneNearGround);
                            Render.fillTriangle(g, laneNearRight, laneNearTop, laneNearLeft, laneNearGround, laneNearRight, laneNearGround);
                        }
                        else if (laneTable[laneSegment[nextSlice][a]][8] == 2) // rail on posts
                        {
                            // Rail on posts: posts as rectangles in row 13 and the top as two
                            // triangles in row 12.
                            g.setColor(palette[13][shade]);
                            g.fillRect(laneFarLeft, laneFarTop, laneFarRight - laneFarLeft, laneFarGround - laneFarTop);
                            if (d1 > cameraTrackPos)
                                g.fillRect(laneNearLeft, laneNearTop, laneNearRight - laneNearLeft, laneNearGround - laneNearTop);
                            g.setColor(palette[12][shade]);
                            Render.fillTriangle(g, laneFarLeft, laneFarTop, laneFarRight, laneFarTop, laneNearLeft, laneNearTop);
                            Render.fillTriangle(g, laneFarRight, laneFarTop, laneNearLeft, laneNearTop, laneNearRight, laneNearTop);
                        }
                    }
                }
            }
        }

        if ((nearY >= 116) && (racers[0].attachedType == 1))
            racers[0].paintTrail(g);

        // Other racers are drawn within the strip holding their track distance, at depth 5096
        // minus how far they are behind the player.
        for (int l = 1; l < activeRacerCount; l++) // other racers
            if ((racers[l].distance < sliceTimes[slice]) && (racers[l].distance > sliceTimes[nextSlice]))
            {
                racers[l].sliceAbove = slice;
                racers[l].sliceBelow = nextSlice;
                // Interpolate ground height and lateral position by the fraction of the strip the
                // racer has covered.
                racers[l].groundY = segmentHeights[nextSlice] + (((segmentHeights[slice] - segmentHeights[nextSlice])
                    * (racers[l].distance - sliceTimes[nextSlice])) >> 13);
                int racerX = racers[l].posX + sliceScreenX[nextSlice]
                    + (((sliceScreenX[slice] - sliceScreenX[nextSlice])
                        * (racers[l].distance - sliceTimes[nextSlice])) >> 13);

                int racerY = horizonY - racers[0].cameraLift + racers[l].altitude;
                projectPoint(racerX, racerY, (5096 - (racers[0].distance - racers[l].distance)));
                racers[l].screenX = projectedX;
                racers[l].screenY = projectedY;
                racers[l].shadowY = projectedY;

                // k1 is the frame's height; shadowSize = 48 + 240 * projected height / k1, so a
                // racer drawn exactly at its frame height gets 288.
                short k1 = Render.frameInfo[58][4];
                projectY(racerY - k1, (5096 - (racers[0].distance - racers[l].distance)));

                // shadow size
                racers[l].shadowSize = 0x30 + (240 * (racers[l].screenY - projectedY) / k1);

                // Racers not more than 2048 behind the player get an arrow, plus their rank in
                // versus; none during the countdown.
                if ((GameCore.stateId != 101)
                    && (racers[l].distance > (racers[0].distance - 2048)))
                {
                    int j5 = projectedY - 6 - ((racers[l].screenY - projectedY) >> 2);

                    // arrow above the racer
                    g.setColor(0);
                    if (gameMode == 2) // versus
                    {
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                        g.drawString(GameCore.strings[0x178 + racers[l].racerRank], projectedX, j5, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    Render.fillTriangle(g, projectedX - 5, j5 + 1, projectedX, j5 + 5 + 1,
                        projectedX + 5, j5 + 1);
                    g.setColor(0xff0000);
                    if (gameMode == 2) // versus
                        g.drawString(GameCore.strings[0x178 + racers[l].racerRank], projectedX - 1, j5 - 1, Graphics.HCENTER | Graphics.BOTTOM);
                    Render.fillTriangle(g, projectedX - 5, j5, projectedX, j5 + 5, projectedX + 5, j5);
                }
                projectY((horizonY - racers[0].cameraLift + racers[l].groundY), (5096 - (racers[0].distance - racers[l].distance)));
                g.setColor(0x84a0b4);
                // shadow
                g.fillRoundRect(projectedX - (racers[l].shadowSize >> 4), projectedY,
                    racers[l].shadowSize >> 3, racers[l].shadowSize >> 5,
                    racers[l].shadowSize >> 3, racers[l].shadowSize >> 5);
                racers[l].paint(g);
            }
            else if ((racers[l].distance < racers[0].distance - 4096) && (nearY >= 116))
            {
                // arrow at the bottom for a racer far behind
                projectX(racers[l].posX + sliceScreenX[nextSlice], 5096);
                racers[l].screenX = projectedX;

                g.setColor(0);
                Render.fillTriangle(g, projectedX - 2, 113, projectedX, 115, projectedX + 2, 113);
                g.setColor(0xff0000);
                Render.fillTriangle(g, projectedX - 2, 114, projectedX, 116, projectedX + 2, 114);
            }
    }

    // draws a trackside shape between two slices
    private static void drawShape(Graphics g, int polyIndex, boolean reverse,
        int nextSlice, int slice, int endX, int endY, int startX, int startY)
    {
        // Points 0 and 1 are the far and near edges of the strip, and shape points follow from
        // index 2. Each point goes z >> 13 of the way along the strip, x is negated on the right
        // side, the track edge at -320 or 320 is added, and the point is projected at the near
        // depth plus z.
        screenPoints[0][0] = endX;
        screenPoints[0][1] = endY;
        screenPoints[1][0] = startX;
        screenPoints[1][1] = startY;

        for (int i = cubeShapes[polyIndex].length - 1; i >= 0; i--)
        {
            int k1 = sliceScreenX[nextSlice]
                + (((sliceScreenX[slice] - sliceScreenX[nextSlice]) * cubeShapes[polyIndex][i][2]) >> 13)
                + (reverse ? cubeShapes[polyIndex][i][0]
                : -cubeShapes[polyIndex][i][0]);

            int k2 = segmentHeights[nextSlice]
                + (((segmentHeights[slice] - segmentHeights[nextSlice]) * cubeShapes[polyIndex][i][2]) >> 13)
                + cubeShapes[polyIndex][i][1];
            k1 = k1 + (reverse ? (-320) : 320);
            projectPoint(k1, (horizonY + (k2 - racers[0].cameraLift)), sliceTimes[nextSlice] - (currentPos - 5096)
                + cubeShapes[polyIndex][i][2]);
            screenPoints[i + 2][0] = projectedX;
            screenPoints[i + 2][1] = projectedY;
        }

        // Shade by distance beyond currentPos - 2000, one step per 4096 units, as for the other
        // track parts.
        int colorIndex = (sliceTimes[nextSlice]
            - (currentPos - 1000 - 1000)) >> 12;
        if (colorIndex < 0)
            colorIndex = 0;

        // The rectangle op swaps its x ends on the right side so the width stays positive.
        for (int j = 0; j < shapeOutlines[polyIndex].length; j++)
        {
            switch (shapeOutlines[polyIndex][j][0])
            {
            case 0: // line
                g.setColor(palette[shapeOutlines[polyIndex][j][3]][colorIndex]);
                g.drawLine(screenPoints[shapeOutlines[polyIndex][j][1]][0],
                    screenPoints[shapeOutlines[polyIndex][j][1]][1],
                    screenPoints[shapeOutlines[polyIndex][j][2]][0],
                    screenPoints[shapeOutlines[polyIndex][j][2]][1]);
                break;

            case 1: // rectangle
                g.setColor(palette[shapeOutlines[polyIndex][j][3]][colorIndex]);
                if (reverse)
                    g.fillRect(screenPoints[shapeOutlines[polyIndex][j][1]][0],
                        screenPoints[shapeOutlines[polyIndex][j][1]][1],
                        screenPoints[shapeOutlines[polyIndex][j][2]][0]
                            - screenPoints[shapeOutlines[polyIndex][j][1]][0] + 1,
                        screenPoints[shapeOutlines[polyIndex][j][2]][1] - screenPoints[shapeOutlines[polyIndex][j][1]][1] + 1);
                else
                    g.fillRect(screenPoints[shapeOutlines[polyIndex][j][2]][0],
                        screenPoints[shapeOutlines[polyIndex][j][1]][1],
                        screenPoints[shapeOutlines[polyIndex][j][1]][0]
                            - screenPoints[shapeOutlines[polyIndex][j][2]][0] + 1,
                        screenPoints[shapeOutlines[polyIndex][j][2]][1] - screenPoints[shapeOutlines[polyIndex][j][1]][1] + 1);
                break;

            case 2: // filled triangle
                g.setColor(palette[shapeOutlines[polyIndex][j][4]][colorIndex]);
                Render.fillTriangle(g, screenPoints[shapeOutlines[polyIndex][j][1]][0],
                    screenPoints[shapeOutlines[polyIndex][j][1]][1],
                    screenPoints[shapeOutlines[polyIndex][j][2]][0],
                    screenPoints[shapeOutlines[polyIndex][j][2]][1],
                    screenPoints[shapeOutlines[polyIndex][j][3]][0],
                    screenPoints[shapeOutlines[polyIndex][j][3]][1]);
                break;

            case 3: // vertical line
                g.setColor(palette[shapeOutlines[polyIndex][j][3]][colorIndex]);
                g.fillRect(screenPoints[shapeOutlines[polyIndex][j][1]][0],
                    screenPoints[shapeOutlines[polyIndex][j][1]][1], 1,
                    screenPoints[shapeOutlines[polyIndex][j][2]][1] - screenPoints[shapeOutlines[polyIndex][j][1]][1]);
                break;

            default:
                break;
            }
        }
    }

    // draws a 3D object standing on the track
    private static void drawSprite(Graphics g, int polyIndex, int nextSlice, int slice, int relX)
    {
        // Each point goes along the strip by its z (4096 is half a slice), is offset by the
        // object's lateral position and lifted by its objectTable height, read through
        // objectLoopIndex which drawSlice leaves on this object, and is projected at its own
        // depth.
        for (int i = 0; i < sprite3dPolys[polyIndex].length; i++)
        {
            int k1 = sliceScreenX[nextSlice]
                + (((sliceScreenX[slice] - sliceScreenX[nextSlice]) * sprite3dPolys[polyIndex][i][2]) >> 13)
                + sprite3dPolys[polyIndex][i][0];

            int k2 = segmentHeights[nextSlice]
                + (((segmentHeights[slice] - segmentHeights[nextSlice]) * sprite3dPolys[polyIndex][i][2]) >> 13)
                + sprite3dPolys[polyIndex][i][1];

            projectPoint((relX + k1), ((horizonY + (k2 - racers[0].cameraLift)) - objectTable[objectRow[objectLoopIndex]][5]),
                sliceTimes[nextSlice] - (currentPos - 5096)
                    + sprite3dPolys[polyIndex][i][2]);
            screenPoints[i][0] = projectedX;
            screenPoints[i][1] = projectedY;
        }

        // Shade index by distance, as for the track.
        int colorIndex = (sliceTimes[nextSlice]
            - (currentPos - 1000 - 1000)) >> 12;
        if (colorIndex < 0)
            colorIndex = 0;

        // two-sided objects draw the back face first
        int direction = 0;
        // direction becomes 1 when point 0 projects left of point 1; the loop draws that face list
        // and then the other, and one-list objects run once with list 0.
        if (sprite3dFaces[polyIndex].length == 2)
            if (screenPoints[0][0] < screenPoints[1][0])
                direction = 1;
            else
                direction = 0;

        for (int i = sprite3dFaces[polyIndex].length; i > 0; i--)
        {
            for (int j = 0; j < sprite3dFaces[polyIndex][direction].length; j++)
            {
                g.setColor(palette[sprite3dFaces[polyIndex][direction][j][3]][colorIndex]);
                Render.fillTriangle(g,
                    screenPoints[sprite3dFaces[polyIndex][direction][j][0]][0],
                    screenPoints[sprite3dFaces[polyIndex][direction][j][0]][1],
                    screenPoints[sprite3dFaces[polyIndex][direction][j][1]][0],
                    screenPoints[sprite3dFaces[polyIndex][direction][j][1]][1],
                    screenPoints[sprite3dFaces[polyIndex][direction][j][2]][0],
                    screenPoints[sprite3dFaces[polyIndex][direction][j][2]][1]);
            }

            direction = 1 - direction;

        }
    }

    // build the distance -> scale level look-up table
    private static void buildZoomTable()
    {
        // Entry i holds the scale level for depth 4096 + 1024 * i up to 60000, and the remaining
        // entries repeat the last one. Scale is the projected size relative to depth 4096 in
        // thousandths; at depth 8192 it is about 500, which passes the limits from 940 down to 500
        // and gives level 6. Once the level reaches 10 no further projections are made.
        int curDepth = 4096;
        int index = 0;
        distanceScaleTable = new int[56];
        projectPoint(1000, 0, 4096);
        int initialScale = projectedX - 64;
        int level = 0;
        for (; curDepth <= 60000;)
        {
            if (level < 0x0a)
            {
                projectPoint(1000, 0, curDepth);
                int scale = ((projectedX) - 64) * 1000 / initialScale;

                for (; (level < 0x0b)
                    && (scale <= thresholdTable[level + 1]); level++)
                    ;
            }

            curDepth += 0x0400;
            distanceScaleTable[index] = level;
            index++;
        }
        for (; index < distanceScaleTable.length; index++)
            distanceScaleTable[index] = distanceScaleTable[index - 1];
    }

    // load one level's segments, objects and lanes
    private static void loadLevel(int index)
    {
        // The resource begins with one int offset per level: reading index ints and then one more
        // gives this level's offset, and the bytes up to it are skipped. For index 2 it reads two
        // ints, reads the offset at byte 8 and skips offset - 12 bytes. The level block holds
        // segments, objects and lanes in that order, and each table is reallocated to the count
        // read.
        DataInputStream datainputstream = null;
        try
        {
            InputStream resourceAsStream = Amped.midlet.getClass().getResourceAsStream(resourcePath);
            datainputstream = new DataInputStream(resourceAsStream);

            // skip to the requested level
            int curOff = 0;
            for (int j = 0; j < index; j++)
            {
                datainputstream.readInt();
                curOff += 4;
            }

            int levelOffset = datainputstream.readInt();
            for (int i = 0; i < levelOffset - (curOff + 4); i++)
                datainputstream.read();

            // 1. segment count, then per segment 6 ints and 2 shorts
            segmentCount = datainputstream.readShort();
            trackStart = new int[segmentCount];
            segmentLength = new int[segmentCount];
            segmentCurve = new int[segmentCount];
            segmentCurveStep = new int[segmentCount];
            segmentMinCurve = new int[segmentCount];
            segmentMaxCurve = new int[segmentCount];
            segmentFlags = new short[segmentCount][2];

            for (int p = 0; p < segmentCount; p++)
            {
                trackStart[p] = datainputstream.readInt();
                segmentLength[p] = datainputstream.readInt();
                segmentCurve[p] = datainputstream.readInt();
                segmentCurveStep[p] = datainputstream.readInt();
                segmentMinCurve[p] = datainputstream.readInt();
                segmentMaxCurve[p] = datainputstream.readInt();
                segmentFlags[p][0] = datainputstream.readShort();
                segmentFlags[p][1] = datainputstream.readShort();
            }

            // 2. object count, then per object 6 ints; the last 2 columns start at 0
            short objectCount;
            objectTable = new int[objectCount = datainputstream.readShort()][8];
            for (int p = 0; p < objectCount; p++)
                for (int q = 0; q < 8; q++)
                    if (q < 6)
                        objectTable[p][q] = datainputstream.readInt();
                    else
                        objectTable[p][q] = 0;

            // 3. lane count, then per lane 9 ints
            short laneCount;
            laneTable = new int[laneCount = datainputstream.readShort()][9];
            for (int r = 0; r < laneCount; r++)
                for (int s = 0; s < 9; s++)
                {
                    laneTable[r][s] = datainputstream.readInt();
                }
        }
        catch (Exception exception)
        {
            // On failure the stream is closed and the tables keep whatever was read before the
            // error.
            try
            {
                datainputstream.close();
            }
            catch (Exception _ex)
            {
            }
        }
        try
        {
            datainputstream.close();
        }
        catch (Exception _ex)
        {
        }
    }

    /**
     * Handles keys in the menu and result states; key 6 backs out of sub-menus to the pause menu,
     * and from the pause menu to racing.
     */
    public static void handleKey(int key)
    {
        switch (GameCore.stateId)
        {
        default:
            break;

        case 106: // pause menu
            if (key == 6)
            {
                GameCore.requestState(102);
                return;
            }
            Menu.update();
            if (Menu.selected)
            {
                // Resume also saves state 2.
                if (Menu.selectedIndex == resumeButtonId)
                {
                    GameCore.requestState(102);
                    SaveData.saveState(2);
                }
                else if (Menu.selectedIndex == quitButtonId)
                    GameCore.requestState(107);
                else if (Menu.selectedIndex == leaveMissionButtonId)
                    GameCore.requestState(111);
                else if (Menu.selectedIndex == controlsButtonId)
                    GameCore.requestState(113);
            }
            else if (Menu.optionChanged && Controls.vibrateOption
                && (Menu.selectedIndex == vibrationButtonId))
            {
                // Option value 1 turns vibration off; turning it on vibrates once as confirmation.
                Controls.vibrateAllowed = Menu.optionValues[vibrationButtonId] != 1;
                SaveData.saveState(2);
                if (Controls.vibrateAllowed)
                    Controls.vibrate();
            }
            break;

        case 107: // quit confirmation
            if (key == 6)
            {
                GameCore.requestState(106);
                return;
            }
            GameScreen.updateConfirm();
            if (GameScreen.confirmDone)
                if (GameScreen.confirmYes)
                {
                    GameScreen.nextScreen = 3;
                    GameCore.requestState(99);
                }
                else
                {
                    GameCore.requestState(106);
                }
            break;

        case 110: // restart mission confirmation
            if (key == 6)
            {
                GameCore.requestState(106);
                return;
            }
            GameScreen.updateConfirm();
            if (GameScreen.confirmDone)
                if (GameScreen.confirmYes)
                {
                    // Restart the mission and put the player on the ground at its new position, as
                    // the failure retry does.
                    startMission(activeMission, false);
                    racers[0].sliceAbove = nearestSliceAbove;
                    racers[0].sliceBelow = nearestSliceBelow;
                    racers[0].groundY = segmentHeights[racers[0].sliceBelow];
                    racers[0].altitude = racers[0].prevAltitude = racers[0].groundY;
                    GameCore.requestState(102);
                }
                else
                {
                    GameCore.requestState(106);
                }
            break;

        case 111: // abandon mission confirmation
            if (key == 6)
            {
                GameCore.requestState(106);
                return;
            }
            GameScreen.updateConfirm();
            if (GameScreen.confirmDone)
                if (GameScreen.confirmYes)
                {
                    activeMission = -1;
                    briefingMission = -1;
                    GameCore.requestState(102);
                }
                else
                {
                    GameCore.requestState(106);
                }
            break;

        case 113:
            if (key == 6)
            {
                GameCore.requestState(106);
                return;
            }
            GameScreen.scrollList();
            return;

        case 115: // career results
            if (Controls.consumeKey((byte) 4, false)
                || Controls.consumeKey((byte) 5, false))
            {
                GameScreen.nextScreen = 5;
                GameScreen.returnToMap = true;
                // Finishing a career level opens the next mountain when both routes meet their
                // targets, the unlock flag is set and this is the highest mountain unlocked; past
                // mountain 2 a different screen follows. Otherwise the map opens if canRetry
                // passes, else the retry menu appears with its reason.
                if (canAdvance() && (unlockedMountain == GameScreen.mountain))
                {
                    unlockedMountain++;
                    if (unlockedMountain > 2)
                    {
                        unlockedMountain = 2;
                        GameScreen.nextScreen = 22;
                    }
                    else
                        GameScreen.nextScreen = 21;
                    GameScreen.returnToMap = false;
                    GameCore.requestState(99);
                }
                else if (canRetry())
                {
                    GameScreen.nextScreen = 5;
                    GameScreen.returnToMap = true;
                    GameCore.requestState(99);
                }
                else
                    GameCore.requestState(118);
            }
            break;

        case 118: // retry menu
            Menu.update();
            if (Menu.selected)
            {
                if (Menu.selectedIndex == 0)
                {
                    // Retry restarts the whole level from position 0, with no mission and an empty
                    // run total.
                    resetLevelState(true);
                    activeMission = -1;
                    briefingMission = -1;
                    distanceRun = 0;

                    resetRace(0, false);
                    GameCore.requestState(102);
                }
                else if (Menu.selectedIndex == 1)
                {
                    if (gameMode == 0) // career
                    {
                        GameScreen.nextScreen = 5;
                        GameScreen.returnToMap = true;
                    }
                    else if (gameMode == 1) // challenge
                        GameScreen.nextScreen = 6;
                    else if (gameMode == 2) // versus
                        GameScreen.nextScreen = 7;
                    GameCore.requestState(99);
                }
            }
            break;
        }
    }

    // activates a mission of the current level and seeds its counters (timer, targets, extra racer)
    private static void startMission(int segment, boolean start)
    {
        // Copies the mission row, turns its time into ticks (field 2 times 15, so 30 becomes 450)
        // and seeds the counters its type is judged by. Types 9 and 10 add racer 1 and raise
        // activeRacerCount to 2. Then the combo is reset, the HUD boxes slide in again, the run
        // total returns to the value saved at the briefing, and, except during the briefing
        // itself, the player is moved two slices (16384 units) past the mission position.
        activeMission = segment;

        activeMissionData = missionData[currentLevel][segment];
        missionType = activeMissionData[0];
        missionTimer = activeMissionData[2] * 15;
        score = 0;
        switch (missionType)
        {
        default:
            break;

        case 0:
        case 6:
        case 7:
            targetValue = activeMissionData[4];
            break;

        case 1:
            stylePoints = 0;
            pendingStylePoints = 0;

            styleTrickMask = styleTrickMasks[activeMissionData[5]];
            styleLabelId = styleLabelIds[activeMissionData[5]];

            targetValue = activeMissionData[4];
            break;

        // Type 8 resets its falling targets to height 1000 and then falls through to the type 2
        // case, which resets the knock counters.
        case 8:
            for (int j = 0; j < objectTable.length; j++)
                if (objectTable[j][0] == 14)
                {
                    objectTable[j][6] = 0;
                    objectTable[j][7] = 0;
                    objectTable[j][5] = 1000;
                }

        case 2:
            knockCount = 0;
            knockTarget = activeMissionData[4];
            break;

        case 3:
            passedCount = 0;
            targetCount = activeMissionData[4];
            break;

        case 4:
            passedCount = 0;
            gatesReached = 0;
            targetCount = activeMissionData[4];
            gateCount = activeMissionData[5];
            break;

        case 5:
            hitCount = 0;
            hitTarget = activeMissionData[4];
            break;

        case 9:
            photoPoints = 0;
            targetValue = activeMissionData[4];
            focusTicks = 30;
            activeRacerCount = 2;
            racers[1] = new SliceSprite();
            racers[1].imageIndex = 4;
            racers[1].init(1);
            break;

        case 10: // duel
            rivalDownTicks = 0;
            rivalMaxHealth = activeMissionData[4];
            rivalHealth = activeMissionData[4];
            activeRacerCount = 2;
            racers[1] = new SliceSprite();
            racers[1].imageIndex = (GameScreen.skater + 1) % 2;
            racers[1].init(1);
            break;
        }

        resetLevelState(true);
        resetSlideOffsets();
        if (start)
            briefingMission = segment;
        distanceRun = lastDistance;
        if (GameCore.stateId != 103)
            resetRace((activeMissionData[3] + 16384), start);
    }

    // reposition the player on the track at the given position
    private static void resetRace(int position, boolean reset)
    {
        // Finds the segment containing position by walking trackStart plus segmentLength; position
        // must lie inside the track. currentPos becomes position plus one lap, matching the
        // new-run offset. All active racers are reinitialised, the object ring is emptied with
        // slot 19 holding Integer.MAX_VALUE, and updateSlices(true) rebuilds the slices around the
        // new position. With reset the camera tilt is cleared and the player's altitude set to its
        // ground.
        currentSegment = 0;
        int i = 0;
        while ((trackStart[i] + segmentLength[i]) <= position)
        {
            i++;
            currentSegment++;
        }
        racers[0].snapTicks = 0;
        showHint = false;
        currentPos = position + totalTrackLength;
        for (int idx = 0; idx < activeRacerCount; idx++)
            racers[idx].init(idx);
        for (int idx = 0; idx < 4; idx++)
            laneXAtPlayer[idx] = laneTopAtPlayer[idx] = 0;

        racers[0].tileFrame = 3;

        cameraX = 0;
        racers[0].posX = 0;
        racers[0].prevX = racers[0].posX;

        for (int j = 0; j < objectRow.length; j++)
            objectRow[j] = 0;
        for (int j = 0; j < objectPos.length; j++)
            objectPos[j] = 0;
        objectRingHead = 19;
        objectPos[objectRingHead] = Integer.MAX_VALUE;
        objectHead = 0;
        score = 0;

        updateSlices(true);

        if (reset)
        {
            cameraY = 0;
            horizonY = (58 - racers[0].groundY);
            racers[0].altitude = racers[0].groundY;
            racers[0].prevAltitude = racers[0].altitude;
        }
    }

    /**
     * Starts a fresh combo for the player: clears the trick, points, combo count and bank timer,
     * and in style missions takes committed style points over from pendingStylePoints. Does
     * nothing when start is false.
     */
    public static void resetLevelState(boolean start)
    {
        if (!start)
            return;
        racers[0].currentTrick = -1;
        pointsGained = 0;
        comboCount = 0;
        racers[0].comboBankTicks = -1;
        displayedPoints = 0;
        if (missionType == 1)
            stylePoints = pendingStylePoints;
    }

    /**
     * Adds raw points to the open combo; in a style mission they also count as pending style
     * points when the message index's bit is set in styleTrickMask, so mask 0x1F accepts indices 0
     * to 4.
     */
    public static void addPoints(int messageIndex, int delta)
    {
        pointsGained += delta;
        displayedPoints = pointsGained;
        if (missionType == 1)
            if ((styleTrickMask & (1 << messageIndex)) != 0)
                pendingStylePoints += delta;
    }

    /**
     * Adds a trick to the combo. The multiplier starts at 10 and each further trick adds (40 -
     * multiplier) / 10, giving 10, 13, 15, 17, 19, 21, 22 and so on up to the cap of 30. A closed
     * combo is cleared first, the message lines scroll up one, the newest gets a '+ ' prefix after
     * the first trick, and trick points are added when withPoints is set.
     */
    public static void showMessage(boolean enabled, int messageIndex, boolean withPoints)
    {
        if (!enabled)
            return;
        racers[0].comboBankTicks = -1;
        if (comboCount == 0)
            multiplier = 10;
        else
        {
            multiplier = multiplier + ((40 - multiplier) / 10);
        }
        if (multiplier > 30)
            multiplier = 30;

        // push new message
        if (comboClosed)
        {
            pointsGained = 0;
            for (int j = 0; j < 2; j++)
                messageLines[j] = null;
        }

        // The single pass moves the newest line up into slot 0.
        for (int k = 0; k < 1; k++)
            messageLines[0] = messageLines[1];
        if (comboCount == 0)
            messageLines[1] = GameCore.strings[0x34 + messageIndex];
        else
            messageLines[1] = "+ " + GameCore.strings[0x34 + messageIndex];
        comboCount++;

        messageVisible = true;
        comboClosed = false;

        if (withPoints)
            addPoints(messageIndex, trickPoints[messageIndex]);
    }

    /**
     * Records the current time while the combo is open, the moment from which a closed combo's
     * message later expires.
     */
    public static void markTime(boolean enabled)
    {
        if (!enabled)
            return;
        if (!comboClosed)
            lastTimestamp = System.currentTimeMillis();
    }

    /**
     * Banks the combo: final points are raw points times multiplier / 10, so 250 at 17 gives 425,
     * added to both the score and the run total. It also updates the longest combo, the best combo
     * score and two achievements, 12 tricks and score 25000. pointsGained is left as it is.
     */
    private static void commitScore(boolean start)
    {
        if (!start)
            return;

        int finalPts = (pointsGained * multiplier) / 10;
        score += finalPts;
        distanceRun += finalPts;
        if (missionType == 1)
            stylePoints = pendingStylePoints;

        if (comboCount > GameScreen.longestCombo)
            GameScreen.longestCombo = comboCount;
        if (finalPts > GameScreen.bestComboScore)
            GameScreen.bestComboScore = finalPts;

        // achievements
        if (comboCount >= 12)
            GameScreen.achievements[1] = true;
        if (score >= 25000)
            GameScreen.achievements[2] = true;
    }

    /**
     * Closes the combo, committing it first when commit is set; an obstacle hit calls it without
     * commit, so those raw points are lost. The close time is recorded only on the first close,
     * and style missions drop pending style points back to the committed value.
     */
    public static void endCombo(boolean enabled, boolean commit)
    {
        if (!enabled)
            return;
        if (commit)
            commitScore(enabled);
        if (!comboClosed)
            lastTimestamp = System.currentTimeMillis();
        comboClosed = true;
        comboCount = 0;
        racers[0].comboBankTicks = -1;
        if (missionType == 1)
            pendingStylePoints = stylePoints;
    }

    // big score digits, message lines and the multiplier
    public static void paintHudRow(Graphics g, int score, boolean scoreChanged, boolean showTimer, int comboLevel)
    {
        // Digits are stored right-aligned in an 8-slot array and centred by the sum of their
        // sprite widths; 425 fills slots 5, 6 and 7 with 4, 2 and 5, with d = 3. Nothing is drawn
        // for 0 or when scoreChanged is false. Without a combo timer (comboLevel -1) the digits
        // blink once the combo has closed; otherwise they split at 41 + digitHeight * comboLevel /
        // 15, drawn with flag 1 above and 0 below.
        int ai[] = new int[8];
        if (scoreChanged && (score > 0))
        {
            int d = 0, offset = 0;
            for (int e = score; e > 0; d++)
            {
                ai[7 - d] = e % 10;
                offset += Render.frameInfo[ai[7 - d] + 383][3];
                e /= 10;
            }
            int startX = (128 - offset) / 2;

            if (comboLevel == -1)
            {
                for (int i1 = 0; i1 < d; i1++)
                {
                    Render.drawSpriteClipped(383 + ai[8 - d + i1], startX, 41, comboClosed ? (GameCore.frameCounter & 1) : 1, 0, 0, 116);

                    startX += Render.frameInfo[383 + ai[8 - d + i1]][3];
                }
            }
            else
            {
                int height = (digitHeight * comboLevel) / 15;
                for (int i1 = 0; i1 < d; i1++)
                {
                    Render.drawSpriteClipped(383 + ai[8 - d + i1], startX, 41, 1, 0, 0, 41
                        + height);
                    Render.drawSpriteClipped(383 + ai[8 - d + i1], startX, 41, 0, 0, 41
                        + height, 116);

                    startX += Render.frameInfo[383 + ai[8 - d + i1]][3];
                }

            }

            if (showTimer)
            {
                int offset1;
                // Message lines sit 2 pixels lower while racing; with a mission active only the
                // newest line is drawn.
                if (GameCore.stateId == 102)
                    offset1 = (36 - (Render.baselines[1] * 2) - 1) + 2;
                else
                    offset1 = (36 - (Render.baselines[1] * 2) - 1);
                for (int e = 0; e < 2; e++)
                {
                    if ((messageLines[e] != null)
                        && ((activeMission == -1) || (e == 1)))
                        Render.drawText(g, 1, messageLines[e], 64, offset1 + 2,
                            0, 17, -1);
                    offset1 += Render.baselines[1];
                }

                // The multiplier is shown in tenths, 17 as 1.7, next to the digits once above 1.0.
                if (multiplier > 10)
                    Render.drawText(g, 1, "" + (multiplier / 10) + "." + (multiplier % 10),
                        startX, 38 + digitHeight - 2, 0, 0x40 | 0x4, -1);
            }
        }
    }

    /**
     * Draws the HUD while racing or finishing: score boxes in challenge and versus, and in career
     * the target meter, hint bubble and the active mission's counters, timer and bars. It then
     * halves the slide-in offsets, draws balance indicators in player states 10, 7 and 8, and runs
     * the photo viewfinder and duel snowballs; the duel part also moves the snowballs, applies
     * hits and completes the mission 25 frames after the rival's health reaches 0.
     */
    private static void drawHud(Graphics g)
    {
        if ((GameCore.stateId == 102) || (GameCore.stateId == 114)) // racing
        {
            if (gameMode == 1) // challenge
            {
                drawLabelBox(g, 0, 0, 0, String.valueOf(score), 0, 0, true);
            }
            else if (gameMode == 2) // versus
            {
                drawLabelBox(g, 0, 0, 0, String.valueOf(score), 0, 0, true);
                drawLabelBox(
                    g,
                    128,
                    0,
                    0,
                    GameCore.strings[0x178
                        + racers[0].racerRank]
                        + "/" + GameCore.strings[0x17b], 0, 0, false);
            }
            else
            // career
            {
                drawTargetMeter(g);
                if ((gameMode == 0) && showHint && (GameCore.stateId == 102)
                    && (briefingMission == -1) && ((GameCore.frameCounter & 3) != 0))
                    drawHintBubble(g, 350, 0);
                if (activeMission != -1)
                {
                    if ((missionType == 4) || (missionType == 3))
                        drawLabelBox(g, (128 + slideX), labelRowY, 1, passedCount
                            + "/" + targetCount, 0x18f, 0, false);

                    if ((missionType == 0) || (missionType == 6) || (missionType == 7) || (missionType == 9))
                    {
                        drawLabelBox(g, -slideX, labelRowY, 1,
                            String.valueOf(targetValue), 0x18e, 256, true);
                    }
                    if (missionType == 2)
                    {
                        drawLabelBox(g, -slideX, labelRowY, 1, knockCount
                            + " / " + knockTarget, 0x191, 0, true);
                    }

                    if (missionType == 8)
                    {
                        drawLabelBox(g, -slideX, labelRowY, 1, knockCount
                            + " / " + knockTarget, 0x192, 0, true);
                    }

                    if (missionType == 5)
                        drawLabelBox(g, -slideX, labelRowY, 1, hitCount
                            + " / " + hitTarget, 0x194, 0, true);
                    if (missionType == 9)
                    {
                        drawLabelBox(g, -slideX, 0, 1, String.valueOf(photoPoints), 0x193, 0, true);
                    }
                    if (missionType != 9)
                    {
                        drawLabelBox(g, -scoreSlideX, 0, 1, String.valueOf(score), 0, 0,
                            true);
                    }

                    // Timer in seconds rounded up, (missionTimer + 15) / 15, zero-padded below 10:
                    // 120 ticks shows 09.
                    if ((missionTimer + 15) >= 150)
                    {
                        drawLabelBox(g, (128 + scoreSlideX), 0, 1, "" + (missionTimer + 15) / 15,
                            0x190, 0, false);
                    }
                    else
                    {
                        drawLabelBox(g, (128 + scoreSlideX), 0, 1, "0" + (missionTimer + 15) / 15,
                            0x190, 0, false);
                    }

                    if (missionType == 1)
                        drawStyleBar(g, 16 - slideY);

                    if (missionType == 10)
                        drawRivalBar(g, 16 - slideY);
                }
            }
        }

        // Halve each slide offset every frame until it reaches 0.
        if (scoreSlideX > 0)
            scoreSlideX /= 2;

        if (slideX > 0)
            slideX /= 2;

        if (slideY > 0)
            slideY /= 2;

        if (racers[0].state == 10)
        {
            // The balance marker moves along the bar by angle / 4096 of its height.
            int offset2 = (barHeight * racers[0].angle) / 4096;
            Render.drawSprite(0x189, racers[0].screenX + 16, racers[0].screenY
                - (barHeight / 2), 0, 0);
            g.setColor(0);
            g.fillRect(racers[0].screenX + 16 - (barWidth / 2),
                racers[0].screenY - barHeight + offset2, barWidth, 3);
            g.setColor(0xffff00);
            g.fillRect(racers[0].screenX + 16 - (barWidth / 2) + 1,
                racers[0].screenY - barHeight + offset2 + 1, barWidth - 2, 1);
        }
        else if ((racers[0].state == 7) || (racers[0].state == 8))
        {
            // The same marker for states 7 and 8 moves sideways along a horizontal bar.
            int offset3 = (speedBarHeight * racers[0].angle) / 4096;
            Render.drawSprite(0x18a, racers[0].screenX, racers[0].screenY + 10, 0,
                0);
            g.setColor(0);
            g.fillRect((racers[0].screenX - speedBarHeight / 2) + offset3, racers[0].screenY
                + 10 - (speedBarWidth / 2), 3, speedBarWidth);
            g.setColor(0xffff00);
            g.fillRect((racers[0].screenX - speedBarHeight / 2) + offset3 + 1, racers[0].screenY
                + 10 - (speedBarWidth / 2) + 1, 1, speedBarWidth - 2);
        }

        inFrame = false;
        // Photo mission: the frame follows the player's screen x, led by lateral speed, and spans
        // from y 29 to above the rival; it counts as framed when the 80 by 44 outer frame lies
        // inside the 112 by 58 bounds.
        if ((activeMission != -1) && (missionType == 9) && (GameCore.stateId == 102))
        {
            if (racers[0].state != 13)
                focusTicks++;
            if (racers[1].nearPlayer && (racers[0].state != 13))
            {
                aimBoundsX = racers[0].screenX - 52 - 4;
                aimOuterX = (racers[0].screenX - 40) + (racers[0].lateralSpeed >> 6);
                aimInnerX = (racers[0].screenX - 24) + (racers[0].lateralSpeed >> 5);
                aimBoundsY = 29;
                aimInnerY = racers[1].screenY - 29;
                aimOuterY = (aimBoundsY + aimInnerY) >> 1;
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if ((aimBoundsX < aimOuterX)
                    && ((aimBoundsX + 112) > (aimOuterX + 80))
                    && (aimBoundsY < aimOuterY)
                    && ((aimBoundsY + 58) > (aimOuterY + 44)))
                    inFrame = true;
                // For the first 30 focus ticks a fill bar grows 41 * ticks / 30 pixels; after that
                // the viewfinder is drawn, red when framed.
                if (focusTicks <= 30)
                {
                    // focusing bar
                    g.setColor(0);
                    g.drawRect(aimOuterX, aimOuterY, 80, 44);
                    g.drawRect(aimOuterX + 20, aimOuterY + 22
                        + 1, 40, 2);
                    g.drawString(GameCore.strings[0x183], aimOuterX + 40, aimOuterY + 22
                        - 2, Graphics.HCENTER | Graphics.BASELINE);
                    g.setColor(0xffffff);
                    g.drawRect(aimOuterX - 1, aimOuterY - 1, 82, 46);
                    g.drawRect((aimOuterX + 20) - 1, aimOuterY + 22, 42, 4);
                    g.drawString(GameCore.strings[0x183], aimOuterX + 40
                        - 1, aimOuterY + 22 - 3, Graphics.HCENTER | Graphics.BASELINE);
                    g.fillRect(aimOuterX + 20, aimOuterY + 22
                        + 1, (41 * focusTicks) / 30, 3);
                }
                else
                {
                    // viewfinder
                    g.setColor(inFrame ? 0xff0000
                        : 0);
                    g.drawRect(aimOuterX, aimOuterY, 80, 44);
                    g.fillRect(aimInnerX, aimInnerY, 12, 1);
                    g.fillRect(aimInnerX, aimInnerY, 1, 7);
                    g.fillRect(aimInnerX, aimInnerY + 30, 12, 1);
                    g.fillRect(aimInnerX, aimInnerY + 30 - 7, 1, 7);
                    g.fillRect((aimInnerX + 48) - 12, aimInnerY, 12, 1);
                    g.fillRect(aimInnerX + 48, aimInnerY, 1, 7);
                    g.fillRect((aimInnerX + 48) - 12, aimInnerY + 30, 12, 1);
                    g.fillRect(aimInnerX + 48, aimInnerY + 30 - 7, 1, 7);
                    g.drawRoundRect((aimInnerX + 24) - 2, aimInnerY + 15 - 2, 5, 5, 5, 5);
                    g.drawString(aimOuterX + " : " + aimOuterY, aimOuterX, aimOuterY - 2,
                        Graphics.LEFT | Graphics.BASELINE);
                    if (inFrame)
                        g.drawString(GameCore.strings[329], aimOuterX + 80, aimOuterY - 2,
                            Graphics.RIGHT | Graphics.BASELINE);

                    g.setColor(0xffffff);
                    g.drawRect(aimOuterX - 1, aimOuterY - 1, 82, 46);
                    g.fillRect(aimInnerX - 1, aimInnerY - 1, 12, 1);
                    g.fillRect(aimInnerX - 1, aimInnerY - 1, 1, 7);
                    g.fillRect(aimInnerX - 1, aimInnerY + 30 - 1, 12, 1);
                    g.fillRect(aimInnerX - 1, aimInnerY + 30 - 7 - 1, 1, 7);
                    g.fillRect((aimInnerX + 48) - 12 - 1, aimInnerY - 1, 12,
                        1);
                    g.fillRect((aimInnerX + 48) - 1, aimInnerY - 1, 1, 7);
                    g.fillRect((aimInnerX + 48) - 12 - 1, aimInnerY + 30 - 1,
                        12, 1);
                    g.fillRect((aimInnerX + 48) - 1, (aimInnerY + 30) - 7 - 1,
                        1, 7);
                    g.drawRoundRect((aimInnerX + 24) - 2 - 1, (aimInnerY + 15) - 2 - 1,
                        5, 5, 5, 5);
                    g.drawString(aimOuterX + " : " + aimOuterY, aimOuterX - 1,
                        aimOuterY - 3, Graphics.LEFT | Graphics.BASELINE);
                    if (inFrame)
                    {
                        g.drawString(GameCore.strings[329], aimOuterX + 80 + 1,
                            aimOuterY - 2 - 1, Graphics.RIGHT | Graphics.BASELINE);

                        drawHintBubble(g, 0x184, 256);
                    }
                }
            }
        }
        // duel: crosshair and snowballs
        if ((activeMission != -1) && (missionType == 10) && (GameCore.stateId == 102))
        {
            aimOuterX = (racers[0].screenX - 16) + (racers[0].lateralSpeed >> 6);
            aimInnerX = (racers[0].screenX - 8) + (racers[0].lateralSpeed >> 5);
            // The crosshair tracks the rival's height only while the rival is near; otherwise the
            // last aim y stays.
            if (racers[1].nearPlayer)
            {
                aimInnerY = racers[1].screenY - 8;
                aimOuterY = ((((racers[0].screenY - 8) + aimInnerY) >> 1) - 32);
            }

            g.setColor(0xff0000);
            g.drawRoundRect(aimOuterX, aimOuterY, 32, 32, 32, 32);
            g.drawRoundRect(aimInnerX, aimInnerY, 16, 16, 16, 16);
            g.setColor(0xffffff);
            g.drawRoundRect(aimOuterX - 1, aimOuterY - 1, 32 + 2, 32 + 2, 32 + 2, 32 + 2);
            g.drawRoundRect(aimInnerX - 1, aimInnerY - 1, 16 + 2, 16 + 2, 16 + 2, 16 + 2);

            drawHintBubble(g, 0x185, 256);
            // Each active snowball ages one step per frame, sits 1666 units ahead of the player
            // per step of age and expires once its age passes 16. A hit needs the rival near and
            // ahead, the ball past it and within 80 units laterally, and costs the rival 100
            // health.
            for (int f = 0; f < 6; f++)
            {
                if (snowballShots[f][0] == 0)
                    continue;
                snowballShots[f][7] = snowballShots[f][4];
                snowballShots[f][4] = racers[0].distance + snowballShots[f][1] * 1666;
                snowballShots[f][2] += snowballShots[f][5];
                snowballShots[f][3] += snowballShots[f][6] / 2;
                if (snowballShots[f][1]++ > 16)
                    snowballShots[f][0] = 0;
                if (racers[1].nearPlayer && (racers[0].distance < racers[1].distance)
                    && (snowballShots[f][4] > racers[1].distance) && (Math.abs(racers[1].posX - snowballShots[f][2]) < 80))
                {
                    snowballShots[f][0] = 0;
                    rivalHealth -= 100;
                    Controls.vibrate();
                    if (rivalHealth <= 0)
                    {
                        racers[1].fail();
                        rivalHealth = 0;
                    }
                }
                projectPoint(cameraX + snowballShots[f][2], (horizonY + snowballShots[f][3] - racers[0].cameraLift), 5096
                    + (snowballShots[f][4] - racers[0].distance));
                int ballX = projectedX;
                int ballY = projectedY;
                projectY((horizonY + snowballShots[f][3] - racers[0].cameraLift - 20),
                    5096 + (snowballShots[f][4] - racers[0].distance));
                // Ball size is the projected height of 20 world units at the ball's depth.
                int ballSize = ballY - projectedY;
                g.setColor(0xffffff);
                g.fillRoundRect(ballX - (ballSize >> 1), ballY - (ballSize >> 1), ballSize, ballSize, ballSize, ballSize);
            }

            if (rivalHealth <= 0)
            {
                rivalDownTicks++;
                if (rivalDownTicks > 25)
                {
                    GameCore.requestState(105);
                    activeRacerCount = 1;
                    racers[1] = null;
                }
            }
        }
    }

    /**
     * Style bar 55 pixels wide: pending points in grey under committed points in yellow, both as
     * fractions of targetValue, so 600 of 1200 fills 27 pixels; the clip keeps any overflow inside
     * the bar.
     */
    private static void drawStyleBar(Graphics g, int offset)
    {
        offset += 10;
        Render.drawSprite(397, 64, offset, 0, 0);
        g.setColor(0);
        g.fillRect(36, offset, 55, 3);
        g.setClip(36, offset, 55, 3);
        g.setColor(0x606060);
        g.fillRect(36, offset, (pendingStylePoints * 55) / targetValue, 3);
        g.setColor(0xffff00);
        g.fillRect(36, offset, (stylePoints * 55) / targetValue, 3);
        g.setClip(0, 0, 128, 116);
        Render.drawText(g, 1, GameCore.strings[styleLabelId], 64, offset - Render.sizes[1],
            0, 17, -1);
    }

    /**
     * Rival health bar 55 pixels wide, filled by rivalHealth / rivalMaxHealth.
     */
    private static void drawRivalBar(Graphics g, int offset)
    {
        Render.drawSprite(397, 64, offset, 0, 0);
        g.setColor(0);
        g.fillRect(36, offset, 55, 3);
        g.setClip(36, offset, 55, 3);
        g.setColor(0xffff00);
        g.fillRect(36, offset, (rivalHealth * 55) / rivalMaxHealth, 3);
        g.setClip(0, 0, 128, 116);
        Render.drawText(g, 1, GameCore.strings[0x144], 64, offset - Render.sizes[1],
            0, 17, -1);
    }

    /**
     * Draws a black box 40 pixels wide with a slanted end and a 2-pixel shadow: with isLeft it
     * starts at x and slants on the right, otherwise it ends at x and slants on the left. The
     * label goes 5 pixels inside the straight end's side of the text anchor, and the optional icon
     * 5 pixels beyond the slanted end.
     */
    private static void drawLabelBox(Graphics g, int x, int y, int font, String label, int iconId, int highlightFlag, boolean isLeft)
    {
        int l = Render.sizes[font] - 2;
        int startX = isLeft ? x : x - 40;
        int endX = isLeft ? x + 40 : x - 40;
        int tipX = isLeft ? x + 40 + 2 : x - 40 - 2;
        GameScreen.setShadowColor();
        g.fillRect(startX, y + l, 40, 2);
        Render.fillTriangle(g, endX, y + 2, tipX, y + 2, endX, (y + l)
            + 2);
        g.setColor(0);
        g.fillRect(startX, y, 40, l);
        Render.fillTriangle(g, endX, y, tipX - 1, y, endX - 1, y + l);

        Render.drawText(g, font, label, isLeft ? x + 40 - 5
            : x - 5,
            y + (Render.sizes[font] >> 1), 0, 0xa | highlightFlag, -1);

        if (iconId > 0)
            Render.drawSprite(iconId, isLeft ? x + 40 + 5 : x - 40 - 5,
                (y + (Render.sizes[font] >> 1)), 0, 0);
    }

    // draws a row of animated sprites across the track
    private static void drawSpriteRow(int startX, int endX, int centerY, int baseIndex, boolean forward)
    {
        // Ten sprites spaced (endX - startX) / 11 apart in 8.8 fixed point from startX; each takes
        // the next of three animation frames, forward or backward, starting from stateTicks / 2
        // mod 3.
        int stepF, stepA;
        stepA = stepF = (((endX - startX) << 8) / 11);

        int index = (GameCore.stateTicks / 2) % 3;
        for (int l = 0; l < 10; l++)
        {
            Render.drawSprite(306 + baseIndex + (index * 1), startX
                + (stepA >> 8), centerY, 0, 0);
            stepA += stepF;
            if (forward)
            {
                index++;
                if (index >= 3)
                    index = 0;
            }
            else
            {
                index--;
                if (index < 0)
                    index = 3 - 1;
            }
        }
    }

    // speech bubble in the lower left corner
    private static void drawHintBubble(Graphics g, int textId, int flags)
    {
        // Black bubble 32 pixels wide above y 109 with a pointed tail; the text is centred in it.
        g.setColor(0);
        g.fillRect(8, 109 - rowHeight, 32, rowHeight);
        Render.fillTriangle(g, 8, 109 - rowHeight, 48, 109 - rowHeight - 4, 40, 109 - rowHeight);
        Render.fillTriangle(g, 48, 109 - rowHeight - 4, 40, 109 - rowHeight, 40, 109);
        Render.fillTriangle(g, 8, 109 - rowHeight, 0, 113, 8, 109);
        Render.fillTriangle(g, 0, 113, 8, 109, 40, 109);
        Render.fillTriangle(g, 20, 109, 28, 109, 16, 115);
        Render.drawText(g, 0, GameCore.strings[textId], 24, 109 - rowHeight / 2, 0, 3 | flags, -1);
    }

    private static void buildPauseMenu()
    {
        // Items left out keep index -1; leave-mission appears only in career with a mission
        // running, and vibration only when the option exists.
        resumeButtonId = -1;
        controlsButtonId = -1;
        leaveMissionButtonId = -1;
        vibrationButtonId = -1;
        quitButtonId = -1;
        Menu.begin(64, 58, 0, Render.sizes[1], true, -1, 17, 1, 1, 0);
        resumeButtonId = Menu.addItem(buttonIdsResume);
        if ((gameMode == 0) && (activeMission != -1))
            leaveMissionButtonId = Menu.addItem(buttonIdsLeaveMission);
        controlsButtonId = Menu.addItem(buttonIdsControls);
        if (Controls.vibrateOption)
        {
            vibrationButtonId = Menu.addItem(buttonIdsVibration);
            // Option 0 means vibration on and 1 off, as handleKey reads it.
            Menu.setOption(Menu.itemCount - 1, Controls.vibrateAllowed ? 0 : 1);
        }
        quitButtonId = Menu.addItem(buttonIdsQuit);
    }

    // parses the mission definitions of all levels
    public static void loadMissions()
    {
        // Parses a text resource per level: a one-digit mission count, the target distance after
        // '*', then per mission '#' with a type letter, '$' with a reward letter and the type's
        // count of numbers. Numbers are read digit by digit: "450" gives magnitude 1000, so 4 *
        // 100 + 5 * 10 + 0. Field 3 is given in slices and multiplied by 8192. Types 2, 5, 7, 8, 9
        // and 10 are stored as type 0 with target level * 2000 and time 30, and reward 0 is stored
        // as 3. A parse error keeps the levels read so far.
        int[] digits = new int[10];
        missionData = new int[6][][];
        InputStream resourceAsStream = Amped.midlet.getClass().getResourceAsStream("/missions");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try
        {
            for (int level = 0; level < 6; level++)
            {
                char c1;
                for (c1 = (char) stream.readByte(); c1 < '0' || c1 > '9'; c1 = (char) stream.readByte())
                    ;
                int count = c1 - 48;
                missionData[level] = new int[count][];
                int digitCount = 0;
                int magnitude = 1;
                char c2 = (char) stream.readByte();
                targetDistances[level] = 0;
                for (; c2 != '*'; c2 = (char) stream.readByte())
                    ;
                char c3;
                for (c3 = (char) stream.readByte(); c3 < '0' || c3 > '9'; c3 = (char) stream.readByte())
                    ;
                for (; c3 >= '0' && c3 <= '9'; c3 = (char) stream.readByte())
                {
                    magnitude *= 10;
                    digits[digitCount] = c3 - 48;
                    digitCount++;
                }
                int place = magnitude / 10;
                for (int i = 0; i < digitCount; i++)
                {
                    targetDistances[level] += digits[i] * place;
                    place /= 10;
                }
                for (int m = 0; m < count; m++)
                {
                    for (char c4 = (char) stream.readByte(); c4 != '#'; c4 = (char) stream.readByte())
                        ;
                    char c4 = (char) stream.readByte();
                    int type;
                    for (type = 0; c4 != missionTypeChars[type]; type++)
                        ;
                    missionData[level][m] = new int[2 + missionParamCounts[type]];
                    missionData[level][m][0] = type;
                    for (char c5 = (char) stream.readByte(); c5 != '$'; c5 = (char) stream.readByte())
                        ;
                    char c5 = (char) stream.readByte();
                    int reward;
                    for (reward = 0; c5 != rewardChars[reward]; reward++)
                        ;
                    missionData[level][m][1] = reward;
                    for (int p = 0; p < missionParamCounts[type]; p++)
                    {
                        missionData[level][m][p + 2] = 0;
                        int numberLength = 0;
                        int numberMagnitude = 1;
                        char c6;
                        for (c6 = (char) stream.readByte(); c6 < '0' || c6 > '9'; c6 = (char) stream.readByte())
                            ;
                        for (; c6 >= '0' && c6 <= '9'; c6 = (char) stream.readByte())
                        {
                            numberMagnitude *= 10;
                            digits[numberLength] = c6 - 48;
                            numberLength++;
                        }
                        int numberPlace = numberMagnitude / 10;
                        for (int q = 0; q < numberLength; q++)
                        {
                            missionData[level][m][p + 2] += digits[q] * numberPlace;
                            numberPlace /= 10;
                        }
                        // the position parameter is given in slices
                        if (p + 2 == 3)
                            missionData[level][m][p + 2] *= 8192;
                    }
                    if ((missionData[level][m][0] == 9) || (missionData[level][m][0] == 10))
                    {
                        missionData[level][m][0] = 0;
                        missionData[level][m][4] = level * 2000;
                        missionData[level][m][2] = 30;
                    }
                    if ((missionData[level][m][0] == 2) || (missionData[level][m][0] == 8)
                        || (missionData[level][m][0] == 7) || (missionData[level][m][0] == 5))
                    {
                        missionData[level][m][0] = 0;
                        missionData[level][m][4] = level * 2000;
                        missionData[level][m][2] = 30;
                    }
                    if (missionData[level][m][1] == 0)
                        missionData[level][m][1] = 3;
                }
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            resourceAsStream.close();
        }
        catch (Exception e)
        {
        }
        // Best scores and completion flags are sized to each level's mission count.
        bestScores = new int[missionData.length][];
        completedMissions = new boolean[missionData.length][];
        for (int i = 0; i < missionData.length; i++)
        {
            bestScores[i] = new int[missionData[i].length];
            completedMissions[i] = new boolean[missionData[i].length];
        }
    }

    /**
     * Pushes the HUD boxes away from their places so drawHud's halving slides them back in.
     */
    private static void resetSlideOffsets()
    {
        scoreSlideX = 32;
        slideX = 256;
        slideY = 32;
    }

    /**
     * True when the current mountain's unlock flag is set and both of its routes, levels first and
     * first + 1, have best distances at or above their targets.
     */
    private static boolean canAdvance()
    {
        boolean result = true;
        int first = currentLevel / 2 * 2;
        if (unlockedFlags[currentLevel / 2] == 0)
            result = false;
        if (result)
        {
            for (int i = 0; i < 2; i++)
                if (bestDistances[first + i] < targetDistances[first + i])
                    return false;
            return result;
        }
        return result;
    }

    /**
     * False for the second route of a mountain until its unlock flag is set (reason 1), or when
     * this level's best distance is below its target (reason 0).
     */
    private static boolean canRetry()
    {
        boolean result = true;
        if (((currentLevel + 2) % 2 == 1) && (unlockedFlags[currentLevel / 2] == 0))
        {
            result = false;
            lastBlockedReason = 1;
        }
        if (result && (bestDistances[currentLevel] < targetDistances[currentLevel]))
        {
            result = false;
            lastBlockedReason = 0;
        }
        return result;
    }

    // vertical progress meter towards the level's target
    private static void drawTargetMeter(Graphics g)
    {
        // Meter 38 pixels tall at the right edge, filled by run total / target * 38, so 4500 of
        // 9000 fills 19. At or past the target it blinks between two colours; below it the empty
        // part is shaded and the filled part cycles the heat colours in 2-pixel bands.
        int filled = Math.min(38, distanceRun * 38 / targetDistances[currentLevel]);
        int top = 58 - ((38 - Render.frameInfo[42][4]) >> 1) + 1;
        g.setColor(0);
        g.fillRect(120, top + 1, 2, 38);
        g.fillRect(121, top, 3, 2);
        g.fillRect(123, top + 1, 2, 38);
        g.fillRect(121, top + 38, 3, 2);
        if (distanceRun >= targetDistances[currentLevel])
        {
            int color = GameCore.frameCounter % 2 == 0 ? -2130771968 : -2130706688;
            g.setColor(color);
            g.fillRect(120, top, 3, 38);
        }
        else
        {
            Render.shadeRect(g, 120, top, 3, 38 - filled);
            g.setClip(120, top + 38 - filled, 3, filled);
            for (int i = 0; i < filled; i++)
            {
                g.setColor(heatColors[(GameCore.frameCounter - i) % heatColors.length]);
                g.fillRect(120, top + 38 - i * 2, 3, 2);
            }
            g.setClip(0, 0, 128, 116);
        }
        g.setColor(0xffffff);
        g.fillRect(119, top + 0, 2, 38);
        g.fillRect(120, top - 1, 3, 2);
        g.fillRect(122, top + 0, 2, 38);
        g.fillRect(120, top + 38 - 1, 3, 2);
    }

    /**
     * Results card: a header with missions done, then rows for target, this run and best, the run
     * and best rows blinking when this run set the best. Sprite 49 marks all missions done and the
     * target met. Targets and bests use mountain * 2 + route.
     */
    private static void drawLevelCard(Graphics g, int x, int y)
    {
        int missionCount = missionData[(GameScreen.mountain * 2) + GameScreen.route].length;
        g.setColor(0);
        g.fillRect(8 + x, y, 112, totalH);
        Render.drawText(g, 1, GameCore.strings[0x50], 3 + 8 + x, y + (headerH / 2), -1, 6, -1);
        Render.drawText(g, 1, GameScreen.countMissionsDone(GameScreen.mountain, GameScreen.route) + "/" + missionCount,
            8 + x + 112 - 14 - 3, y + (headerH / 2), -1, 10, -1);
        boolean flag = false;
        if (bestDistances[currentLevel] == distanceRun)
            flag = true;
        int i = bodyTop + (Render.baselines[1] >> 2);
        Render.drawText(g, 1, GameCore.strings[0x51], 3 + 8 + x, y + i, -1, 20, -1);
        i += Render.sizes[1];
        Render.drawText(g, 1, GameCore.strings[0x53], 3 + 8 + x, y + i, -1, 20, -1);
        Render.drawText(g, 1, String.valueOf(targetDistances[(GameScreen.mountain * 2) + GameScreen.route]), 8 + x + 112 - 14 - 3,
            y + i, -1, 8 | 16, -1);
        i += Render.sizes[1];
        Render.drawText(g, 1, GameCore.strings[0x52], 3 + 8 + x, y + i, -1, 20
            | (flag && ((GameCore.frameCounter % 10) >= 6) ? 256
                : 0),
            -1);
        Render.drawText(g, 1, String.valueOf(distanceRun), 8 + x + 112 - 14 - 3,
            y + i, -1, 24
                | (flag && ((GameCore.frameCounter % 10) >= 6) ? 256
                    : 0), -1);
        i += Render.sizes[1];
        Render.drawText(g, 1, GameCore.strings[0x54], 3 + 8 + x, y + i, -1, 20
            | (flag && ((GameCore.frameCounter % 10) >= 6) ? 256
                : 0),
            -1);
        Render.drawText(g, 1, String.valueOf(bestDistances[(GameScreen.mountain * 2) + GameScreen.route]), 8 + x + 112 - 14 - 3,
            y + i, -1, 24
                | (flag && ((GameCore.frameCounter % 10) >= 6) ? 256
                    : 0), -1);
        if (GameScreen.countMissionsDone(GameScreen.mountain, GameScreen.route) == missionCount)
            Render.drawSprite(49, 113 + x, y + (headerH / 2), 0, 0);
        if (bestDistances[(GameScreen.mountain * 2) + GameScreen.route] >= targetDistances[(GameScreen.mountain * 2)
            + GameScreen.route])
            Render.drawSprite(49, 113 + x, y + headerH + (bodyH / 2), 0, 0);
        g.setColor(0x808080);
        g.drawRect(8 + x, y, 111, totalH - 1);
        g.fillRect(8 + x, y + headerH, 112, 1);
        g.fillRect((8 + x) + 112 - 14, y, 1, totalH);
    }

    /**
     * Takes the first free of nine slots with radius 0; when all are busy the effect is dropped.
     */
    private static void addEffect(int i, int x, int y, int color)
    {
        for (int l = 0; l < 9; l++)
            if (effectTable[l][0] == 0)
            {
                effectTable[l][0] = i;
                effectTable[l][1] = x;
                effectTable[l][2] = y;
                effectTable[l][3] = 0;
                effectTable[l][4] = color;
                return;
            }
    }

    // draws the expanding rings; they only grow while racing
    public static void paintEffects(Graphics g)
    {
        // Rings grow 21 per frame only while racing or finishing, fading toward grey by radius /
        // 128; a ring frees its slot once the radius passes 128, after 7 growth steps (0, 21, up
        // to 147).
        boolean flag = GameCore.stateId != 102 && GameCore.stateId != 114;
        for (int l = 0; l < 9; l++)
            switch (effectTable[l][0])
            {
            default:
                break;

            case 1: // ring
                g.setColor(Render.blendColor(effectTable[l][4],
                    0x888888, (128 * effectTable[l][3]) / 128));
                g
                    .drawRoundRect(effectTable[l][1] - effectTable[l][3],
                        effectTable[l][2] - effectTable[l][3],
                        (effectTable[l][3] << 1), (effectTable[l][3] << 1),
                        (effectTable[l][3] << 1), (effectTable[l][3] << 1));
                if (!flag)
                {
                    effectTable[l][3] += 21;
                    if (effectTable[l][3] > 128)
                        effectTable[l][0] = 0;
                }
                break;
            }
    }

    private static void clearEffects()
    {
        // Free every effect slot; a new run calls this.
        for (int l = 0; l < 9; l++)
            effectTable[l][0] = 0;
    }

    /**
     * Builds 14 shades per base colour, shade l blended toward white by weight 128 * l / 14 (l = 7
     * gives 64), then tints every shade by weight 16 when the level's sky palette has a tint. The
     * fog row gets 24 shades with weights up to 219 * 23 / 24 = 209 and the same tint. It reads
     * currentLevel, so it runs after the level is chosen.
     */
    private static void buildPalettes()
    {
        // fade every base color towards white
        for (int i = 0; i < palette.length; i++)
            for (int l = 0; l < 14; l++)
                palette[i][l] = Render.blendColor(baseColors[i], 0xffffff,
                    (128 * l) / 14);

        if (tintColors[skyPaletteIndex[currentLevel]] != 0)
            for (int i = 0; i < palette.length; i++)
                for (int l = 0; l < 14; l++)
                    palette[i][l] = Render.blendColor(palette[i][l],
                        tintColors[skyPaletteIndex[currentLevel]], 16);

        for (int i = 0; i < fogPalette.length; i++)
            for (int l = 0; l < 24; l++)
                fogPalette[i][l] = Render.blendColor(baseColors[i], 16777215, (219 * l) / 24);

        if (tintColors[skyPaletteIndex[currentLevel]] != 0)
            for (int i = 0; i < fogPalette.length; i++)
                for (int l = 0; l < 24; l++)
                    fogPalette[i][l] = Render.blendColor(fogPalette[i][l],
                        tintColors[skyPaletteIndex[currentLevel]], 16);
    }

    private static boolean isVersus()
    {
        if (gameMode == 2) // versus
            return true;
        return false;
    }
}
