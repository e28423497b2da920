
/*
 * Runs the game's menu-side screens: timed splash images, language, option and stats menus, the
 * mountain and route map, paged help and extras text, the skater and name editor, yes/no prompts
 * and portrait dialogs. All state is static. enterScreen prepares the fields for one screen
 * number, and then update, handleInput and paint each switch on GameCore.stateId to advance that
 * screen, read its keys and draw it. A background of polygon shapes is revealed one shape per
 * tick, and handleInput and the menu wait until screenTicks passes the shape count and no map
 * animation is running. The wrapped-text screens share one lineBreaks buffer and one singleText
 * array, so each lays its text out again on entry or on a page change before drawing it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen numbers double as indexes into the per-screen tables below, and a null or -1 entry means
 * that screen has no such item.
 */
public final class GameScreen {
    /**
     * Set by update while editing when all nine name codes are 0; a blank name cannot be confirmed
     * and keeps the left soft key icon at 0.
     */
    public static boolean nameBlank = false;
    /**
     * Set by the map easing in paint while the title or course panel is still moving; handleInput
     * ignores all keys while it is true.
     */
    public static boolean animating;
    /**
     * Chooses between texts 148 and 149 and decides whether continuing from the profile screen
     * opens the intro dialog (20) or screen 3; enableCheat clears it.
     */
    public static boolean hasProfile;
    /**
     * Stays -1 until a language is chosen; at the end of the splashes, -1 sends the player to the
     * language menu instead of loading the string sets.
     */
    public static int language;
    /**
     * Time in milliseconds at which the current splash started; update moves to the next splash
     * once more than 2000 ms have passed.
     */
    public static long splashStartTime;
    public static long splashNow;
    /**
     * Runs from 0 up to splashCount + 1; only indexes below splashCount are drawn, and passing
     * splashCount ends the splash sequence.
     */
    public static int splashIndex;
    /**
     * Half the current splash image's size, used by paint to center it on the point (64, 58).
     */
    public static int splashHalfWidth;
    public static int splashHalfHeight;
    /**
     * Parallel to splashColors: entry i is the image id shown on splash i over a full-screen fill
     * of splashColors[i].
     */
    public static final int[] splashImages;
    public static final int[] splashColors;
    public static final byte splashCount;
    /**
     * Per screen number, the menu's items, each item an array of text ids; entries line up by
     * index with menuTargets.
     */
    public static final short[][][] menuItems;
    /**
     * Per screen number, the state requested when the item at the same index is chosen; -1 means
     * choosing it requests nothing.
     */
    public static final short[][] menuTargets;
    /**
     * Indexed by state id: the state that key 6 leads to from handleInput, or -1 when the state
     * handles that key itself or ignores it.
     */
    public static final short[] backTargets;
    /**
     * Indexed by state id: the string id drawn in upper case in the header once screenTicks
     * reaches 9, or -1 for no title.
     */
    public static final short[] titleTexts;
    /**
     * The filtered item list that setupMenu hands to Menu; currentTargets holds the matching
     * targets at the same indexes.
     */
    public static short[][] currentItems;
    public static short[] currentTargets;
    public static byte currentItemCount;
    /**
     * Per screen number, the {x, y} at which setupMenu places that screen's menu.
     */
    public static final short[][] menuPositions;
    public static final int headerHeight;
    public static final int titleBaseY;
    public static final int contentTop;
    public static final int contentHeight;
    /**
     * Ticks since the screen was entered; it drives the one-shape-per-tick background reveal and
     * the delays before text appears.
     */
    public static int screenTicks;
    /**
     * Number of background shapes on this screen; the menu is drawn and handleInput reads keys
     * only once screenTicks is greater than this.
     */
    public static int introSteps;
    public static int backgroundIndex;
    /**
     * Maps each screen number to an index in backgroundShapes; index 0 is null, so those screens
     * have no shapes.
     */
    public static final byte[] screenBackgrounds;
    public static final int[][][] backgroundShapes;
    public static int extrasPage;
    public static int extrasLines;
    public static int extrasTextY;
    public static int extrasLineHeight;
    /**
     * Each extras page is a list of string ids that are laid out together into lineBreaks and
     * wrapped at 120 pixels.
     */
    public static short[][] extrasPages;
    /**
     * Current help page; helpLines and helpTextY hold that page's line count and centered top,
     * recomputed on every page turn.
     */
    public static int helpPage;
    public static int helpLines;
    public static int helpTextY;
    public static final short[][] helpPages;
    public static final int tickerHeight;
    public static int tickerOffset;
    /**
     * Text scrolled along the bottom bar of the map screens; tickerWidth is its pixel width and
     * tickerOffset its current scroll.
     */
    public static String tickerText;
    public static int tickerWidth;
    /**
     * Map stage: 0 choose mountain, 1 choose route and checkpoint, 2 course panel (career only)
     * and 3 start prompt; key 6 in handleInput steps back through them.
     */
    public static int mapStage;
    /**
     * Selected mountain and route; together they give the course index mountain * 2 + route used
     * by the RaceScene tables.
     */
    public static int mountain;
    public static int route;
    /**
     * Index of the point on the current route that the cursor moves to.
     */
    public static int checkpoint;
    /**
     * Passed to Render.drawText for the map header, reset to 0 on each stage change and raised by
     * 2 on each paint.
     */
    public static int titleAnim;
    public static final short doubleLine;
    public static final short lineHeight;
    public static final short lineAndHalf;
    public static final short tripleLine;
    public static final short mapHeaderBottom;
    public static final short mapTop;
    /**
     * Target y of the mountain title for each map stage; stage 0 sits lower (87) than stages 1 to
     * 4 (45).
     */
    public static final short[] stageTitleY;
    public static int titleY;
    public static int panelX;
    public static int panelTargetX;
    /**
     * When set before a map state is entered, the map opens directly on the route stage of the
     * last mountain; enterScreen clears it.
     */
    public static boolean returnToMap;
    public static final int offsetHomeX;
    public static final int mountainAwayX;
    public static int mountainOffsetX;
    public static int mountainOffsetTargetX;
    public static int mountainX;
    public static int mountainTargetX;
    /**
     * Which option of the start prompt is marked; pressing key 5 or 4 while it is true starts the
     * level, otherwise it returns to the route stage.
     */
    public static boolean startConfirmed;
    public static int slideY;
    public static final int slideHome;
    public static final int slideMap;
    public static int slideTargetY;
    public static final int mapY;
    public static final short promptY;
    /**
     * Indexed [mountain][route][point] as {x, y} inside the 128 by 65 map; point 0 is the course
     * start, and the last point gets no marker.
     */
    public static final int[][][][] routePoints;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int mapX;
    public static int mapTargetX;
    public static int hintLines;
    public static int hintHeight;
    /**
     * Selectable skaters are 2 and 3; the skater index picks the sprite set 11 + skater, the
     * portrait 28 + skater and the default name.
     */
    public static int skater;
    public static int costume;
    public static int unlockedCostume;
    public static int nameMenuRow;
    public static int bonusCostume;
    public static boolean editingName;
    /**
     * Vertical distance of the up and down arrows from the name slot being edited.
     */
    public static final int cursorArrowOffset;
    /**
     * editPos is the name slot under the cursor, 0 to 8; editRepeat is a signed hold counter,
     * positive while key 0 is held and negative while key 1 is held.
     */
    public static int editPos;
    public static int editRepeat;
    public static String[] skaterNames;
    public static String playerName;
    /**
     * nameChars maps an alphabet code to a character and nameCodes holds one code per name slot
     * while the name is edited.
     */
    public static char[] nameChars;
    public static int[] nameCodes;
    /**
     * State that loader state 99 requests after loading the listed sprite sets.
     */
    public static int nextScreen;
    public static int cooldown;
    /**
     * Label and value text for the stats lists, created once with 15 slots by initList and filled
     * by addListRow.
     */
    public static String[] listLabels;
    public static String[] listValues;
    public static int listCount;
    public static int listVisible;
    public static int listY;
    public static int listX;
    public static int listWidth;
    public static int listHeight;
    public static int listScroll;
    public static int listLabelFont;
    public static int listValueFont;
    public static int listRowHeight;
    /**
     * Three flags listed on stats screen 18; flag 0 is set when the final dialog opens and stops
     * the career mission hint.
     */
    public static boolean[] achievements;
    public static int longestCombo;
    public static int bestComboScore;
    /**
     * Shown on stats screen 16 as hours, minutes and seconds after dividing by 30.
     */
    public static int playTimeTicks;
    public static final int portraitWidth;
    public static final int portraitHalfHeight;
    public static final int dialogTextWidth;
    /**
     * Index into dialogTexts and dialogSpeakers of the dialog on screen; dialogPage is the page
     * within it.
     */
    public static int dialog;
    public static int dialogLines;
    public static int dialogTop;
    public static int dialogCenterY;
    public static int dialogHeight;
    public static int dialogTextY;
    public static int dialogPadding;
    public static int dialogTextHeight;
    /**
     * Remaining part of the box that is still closed while it opens; paintDialog shrinks it by 7/8
     * per tick.
     */
    public static int dialogOpenAnim;
    public static int dialogPage;
    /**
     * Horizontal offset of the portrait and text, 0 when at rest and up to 128 when slid out to
     * the right.
     */
    public static int portraitSlide;
    public static boolean dialogOpening;
    public static boolean dialogClosing;
    public static short[][][] dialogTexts;
    public static short[][] dialogSpeakers;
    /**
     * Twelve presses cycling through keys 0, 1, 2 and 3 three times turn the cheat on from the
     * extras screen.
     */
    public static final int[] cheatSequence;
    public static int cheatProgress;
    public static boolean cheatEnabled;
    public static boolean cheatActive;
    /**
     * One-element id list and break buffer shared by the confirm prompt, the mission hint and the
     * wrapped pages of help, extras and dialogs.
     */
    public static final short[] singleText;
    public static final byte[] lineBreaks;
    public static boolean careerStarted;
    public static boolean mapLoading;
    public static int skyStep;
    public static int skyIndex;
    /**
     * Sky colors as {red, green, blue}, cross-faded in order and wrapping from the last back to
     * the first.
     */
    public static final short[][] skyColors;
    /**
     * Current sky color; fromRed to toBlue are the two colors being blended between.
     */
    public static short skyRed;
    public static short skyGreen;
    public static short skyBlue;
    public static short fromRed;
    public static short fromGreen;
    public static short fromBlue;
    public static short toRed;
    public static short toGreen;
    public static short toBlue;
    public static final byte[] screenGroups;
    /**
     * Number of horizontal sky bands and how much brighter each band is than the one above; both
     * depend on the screen's color count.
     */
    public static final int skyBands;
    public static final int skyBandStep;
    public static int shadowColor;
    public static int confirmY;
    public static int confirmOptionsY;
    public static int confirmTextFont;
    public static int confirmOptionFont;
    public static int confirmHeight;
    public static boolean confirmDone;
    public static boolean yesFirst;
    public static boolean confirmYes;
    /**
     * Pairs of string ids {label, value} for the control list, the first five always shown and the
     * last five tied to unlocked tricks.
     */
    public static final int[][] controlTexts;
    /**
     * Heights of the course panel's header and body; each is at least one font-1 line and at least
     * the check sprite's height plus 6.
     */
    public static final int statsHeaderHeight;
    public static final int statsBodyHeight;
    public static final int statsPanelHeight;
    public static final int statsBodyY;

    static {
        // -1 means no language has been chosen yet; see update case 0.
        language = -1;
        splashIndex = 0;
        splashImages = new int[]{0, 1, 7};
        splashColors = new int[]{16777215, 0, 5273773};
        // Three splashes, so update leaves the splash state once splashIndex reaches 4.
        splashCount = (byte) splashColors.length;
        menuItems = new short[][][]{null, {{1}, {2}}, {{47}, {48}, {49}, {50}},
                {{169}, {134}, {135}, {136}, {137}, {138}, {139}, {140}}, {{132}, {133}}, null,
                null, null, {{180}, {128}, {181}, {182}, {178}},
                {{47, 48, 49, 50}, {44, 45}, {143}}, null, null, null,
                null, null, {{1}, {2}}, null, null, null,
                null, null, null, null, {{210}, {211}},
                null};
        // Screen 3's eight items lead to 4, 8, 14, 9, 10, 11, 12 and 13, and screen 8's lead to
        // the stats states 16 to 19 and to 25.
        menuTargets = new short[][]{null, {2, 2, 2, 2, 2}, {3, 3, 3, 3}, {4, 8, 14, 9, 10, 11, 12, 13}, {5, 6, 7}, null, null,
                null, {16, 19, 17, 18, 25}, {-1, -1, -1, -1}, null, null, null, null, null, {2, 2, 2, 2, 2}, null, null,
                null, null, null, null, null, {26, 29}, null, null, null, null, null, null, null};
        // State 15 leads back to 9, stats states 16 to 19 back to 8, and the map states 5 to 7
        // have -1 because handleInput walks their stages back itself.
        backTargets = new short[]{-1, -1, -1, -1, 3, -1, -1, -1, 3, 3, 3, 3, 3, 3, -1, 9, 8, 8, 8, 8, 3, -1, -1, -1, -1, 3, 25,
                25, 25, 25, 25, 25, -1};
        titleTexts = new short[]{-1, -1, 177, -1, 169, 132, 133, 168, 180, 136, 137, 138, 139, 140, 188, 166, 180, 165, 182,
                128, 132, 226, 225, -1, -1, 178, 178, 178, 178, 178, 178, 178, 178};
        // Screen 3's y is one and a half font-1 heights, computed with a shift, so a height of 12
        // gives 6 * 3 = 18; screen 14's y is 43 plus two font-0 heights.
        menuPositions = new short[][]{null, {38, 19}, {60, 65}, {72, (short) ((Render.sizes[1] >> 1) * 3)}, {60, 72}, null, null, null,
                {72, 47}, {54, 0}, null, null, null, null, {66, (short) (43 + Render.sizes[0] * 2)}, {38, 19}, null, null, null,
                null, null, null, null, null, null, {42, 65}, null};
        // With font heights of 10 and 12 the header is 22 tall, titleBaseY is 3 + 6 = 9,
        // contentTop is 3 + 22 + 7 = 32 and contentHeight is 116 - 32 - 9 = 75.
        headerHeight = Render.sizes[0] + Render.sizes[1];
        titleBaseY = 3 + Render.sizes[1] / 2;
        contentTop = 3 + headerHeight + 7;
        contentHeight = 116 - contentTop - 9;
        screenBackgrounds = new byte[]{0, 1, 2, 3, 2, 4, 4, 4, 5, 2, 6, 6, 7, 7, 8, 1, 9, 9, 9, 9, 10, 10, 10, 2, 10, 10, 10, 10, 10,
                10, 10, 10, 10};
        // Each shape is three rows: {type, color, hasShadow}, x values, y values.
        backgroundShapes = new int[][][]{null,
                {{0, 12255232, 1}, {24, 32}, {103, 8}, {2, 0, 1}, {40, 23, 74}, {107, 67, 67}, {2, 0, 1}, {23, 74, 8},
                {67, 67, 33}, {2, 0, 1}, {101, 74, 8}, {33, 67, 33}, {2, 0, 1}, {101, 8, -6}, {33, 33, -2}, {2, 0, 1},
                {101, 125, -6}, {33, 2, -2}},
                {{0, 47940, 1}, {30, 25}, {46, 25}, {2, 0, 1}, {0, 0, 42}, {67, 63, 58}, {2, 0, 1}, {-4, 42, 42},
                {63, 63, 116}, {1, 0, 0}, {42, 128}, {63, 54}, {2, 0, 0}, {0, 128, 128}, {63, 63, 58}, {2, 0, 1},
                {0, 128, 128}, {3 + headerHeight, 3 + headerHeight, 3 + headerHeight + 3}, {1, 0, 1}, {0, 128}, {3, headerHeight}, {2, 0, 1}, {0, 0, 128},
                {3, 0, 3}},
                {{0, 0, 1}, {-5, 16}, {88, 16}, {2, 0, 1}, {3, 53, 75}, {96, 116, 116}, {2, 0, 0}, {89, 103, 110},
                {116, 109, 116}, {2, 0, 1}, {126, 103, 110}, {109, 109, 116}, {2, 0, 1}, {126, 103, 72}, {109, 109, 84},
                {2, 0, 1}, {12, 103, 72}, {85, 109, 84}, {2, 0, 1}, {12, 115, 72}, {85, 40, 84}, {2, 0, 1},
                {12, 115, 52}, {85, 40, 12}, {2, 0, 1}, {28, 125, 129}, {5, -6, 46}},
                {{2, 0, 1}, {112, 112, 128}, {3, 3 + headerHeight, 3 + headerHeight}, {1, 0, 1}, {16, 96}, {3, headerHeight}, {2, 0, 1},
                {16, 16, 0}, {3, 3 + headerHeight, 3}},
                {{0, 47940, 1}, {13, 25}, {85, 25}, {2, 0, 1}, {25, 64, 64}, {97, 39, 97}, {2, 0, 1}, {42, 64, 64},
                {97, 116, 97}, {1, 0, 0}, {64, 64}, {39, 77}, {2, 0, 1}, {128, 115, 115}, {3, 3, 3 + headerHeight}, {1, 0, 1},
                {64, 51}, {3, headerHeight}, {1, 0, 1}, {0, 64}, {3, headerHeight}, {1, 0, 1}, {0, 32}, {3 + headerHeight, headerHeight >> 1}, {2, 0, 1},
                {32, 38, 32}, {3 + headerHeight, 3 + headerHeight, 3 + headerHeight + (headerHeight >> 1)}},
                {{2, 0, 1}, {0, 0, 128}, {contentTop - 3, contentTop, contentTop}, {1, 0, 1}, {0, 128}, {contentTop, contentHeight}, {2, 0, 1}, {0, 0, 128},
                {contentTop + contentHeight, contentTop + contentHeight + 3, contentTop + contentHeight}, {2, 0, 1}, {0, 8, 0}, {0, 3, 3 + headerHeight - 1}, {2, 0, 1}, {8, 0, 8},
                {3, 3 + headerHeight - 1, 3 + headerHeight}, {1, 0, 1}, {8, 116}, {3, headerHeight}, {2, 0, 1}, {124, 124, 128}, {3, 3 + headerHeight, 4},
                {2, 0, 1}, {124, 128, 128}, {3 + headerHeight, 4, 3 + headerHeight + 1 + 2}},
                {{2, 0, 1}, {0, 8, 0}, {0, 3, 3 + headerHeight - 1}, {2, 0, 1}, {8, 0, 8}, {3, 3 + headerHeight - 1, 3 + headerHeight}, {1, 0, 1},
                {8, 116}, {3, headerHeight}, {2, 0, 1}, {124, 124, 128}, {3, 3 + headerHeight, 4}, {2, 0, 1}, {124, 128, 128},
                {3 + headerHeight, 4, 3 + headerHeight + 1 + 2}},
                {{0, 47940, 1}, {30, 25}, {84, 25}, {2, 0, 1}, {0, 0, 42}, {87, 92, 92}, {2, 0, 0}, {0, 0, 42},
                {87, 116, 116}, {2, 0, 1}, {54, 75, 75}, {102, 102, 116}, {1, 0, 0}, {75, 53}, {102, 14}, {1, 0, 1},
                {54, 74}, {27, 75}, {2, 0, 1}, {54, 33, 54}, {27, 27, 41}, {2, 0, 1}, {112, 112, 128},
                {3, 3 + headerHeight, 3 + headerHeight}, {1, 0, 1}, {16, 96}, {3, headerHeight}, {2, 0, 1}, {16, 16, 0}, {3, 3 + headerHeight, 3}},
                {{1, 0, 1}, {0, 21}, {38, 40}, {2, 0, 1}, {0, 21, 21}, {78, 101, 78}, {1, 0, 1}, {21, 42}, {38, 63},
                {2, 0, 1}, {21, 42, 42}, {38, 38, 32}, {1, 0, 1}, {42, 86}, {32, 69}, {2, 0, 1}, {42, 128, 128},
                {101, 103, 101}, {2, 0, 1}, {0, 8, 0}, {0, 3, 3 + headerHeight - 1}, {2, 0, 1}, {8, 0, 8},
                {3, 3 + headerHeight - 1, 3 + headerHeight}, {1, 0, 1}, {8, 116}, {3, headerHeight}, {2, 0, 1}, {124, 124, 128}, {3, 3 + headerHeight, 4},
                {2, 0, 1}, {124, 128, 128}, {3 + headerHeight, 4, 3 + headerHeight + 1 + 2}},
                {{2, 0, 1}, {112, 112, 128}, {3, 3 + headerHeight, 3 + headerHeight}, {1, 0, 1}, {16, 96}, {3, headerHeight}, {2, 0, 1},
                {16, 16, 0}, {3, 3 + headerHeight, 3}}};
        // Pages 0 to 13 hold three ids each, and the last two pages hold four and six.
        extrasPages = new short[][]{{278, 277, 279}, {278, 277, 280}, {278, 277, 281}, {278, 277, 282}, {278, 277, 283},
                {278, 277, 284}, {278, 277, 285}, {278, 277, 303}, {278, 277, 302}, {286, 277, 287}, {286, 277, 288},
                {304, 277, 305}, {304, 277, 306}, {304, 277, 307}, {294, 277, 295, 296}, {297, 277, 298, 299, 300, 301}};
        // Help pages are arrays of string ids; helpPages.length gives the total shown as the page
        // counter.
        helpPages = new short[][]{{21, 34}, {237, 22, 0, 238, 23}, {22, 24, 0, 23, 25}, {309, 310, 311, 312},
                {313, 314, 315, 316}, {317, 316}, {318, 319, 320, 316}, {247, 0, 239, 26}, {247, 246, 35, 245, 36},
                {247, 0, 244, 37, 38, 39}, {248, 0, 240, 27}, {248, 0, 241, 28, 29}, {248, 0, 242, 30, 243, 31},
                {248, 0, 244, 32}};
        tickerHeight = Render.sizes[1];
        doubleLine = (short) (Render.sizes[1] * 2);
        lineHeight = (short) (doubleLine / 2);
        lineAndHalf = (short) (Render.sizes[1] * 3 / 2);
        tripleLine = (short) (Render.sizes[1] * 3);
        // With a font-1 height of 12 the map metrics are lineHeight 12, mapHeaderBottom 3 + 22 +
        // 24 = 49, mapTop 61, mapY 61 - 6 = 55 and promptY 87.
        mapHeaderBottom = (short) (3 + headerHeight + lineHeight * 2);
        mapTop = (short) (mapHeaderBottom + lineHeight);
        stageTitleY = new short[]{87, 45, 45, 45, 45};
        // The mountain's home x is 64 minus an eighth of the width in frame 22's info;
        // mountainAwayX is minus that full width.
        offsetHomeX = 64 - Render.frameInfo[22][3] / 8;
        mountainAwayX = -Render.frameInfo[22][3];
        // slideHome is one line minus a line and a half, so -6 for a height of 12, while slideMap
        // is +12.
        slideHome = lineHeight - lineAndHalf;
        slideMap = lineHeight;
        mapY = mapTop - lineHeight / 2;
        promptY = (short) (mapY + 32);
        // Both routes of every mountain have the same number of points: 4, 4, 5, 5 and 6 for
        // mountains 0 to 4.
        routePoints = new int[][][][]{{{{65, 13}, {53, 22}, {48, 35}, {33, 38}}, {{83, 19}, {82, 31}, {85, 41}, {78, 57}}},
                {{{54, 10}, {48, 18}, {60, 36}, {36, 52}}, {{71, 7}, {78, 14}, {70, 26}, {84, 49}}},
                {{{20, 9}, {22, 34}, {51, 37}, {54, 43}, {72, 51}}, {{89, 7}, {86, 20}, {102, 29}, {112, 40}, {79, 51}}},
                {{{41, 10}, {36, 20}, {16, 28}, {10, 48}, {17, 65}}, {{65, 5}, {71, 26}, {80, 43}, {54, 53}, {27, 59}}},
                {{{67, 14}, {52, 26}, {52, 33}, {45, 42}, {54, 55}, {73, 62}},
                {{67, 6}, {52, 21}, {52, 30}, {45, 45}, {54, 55}, {73, 62}}}};
        // Skater 2 and costume 0 are the defaults until a profile is loaded or the player switches
        // skater.
        skater = 2;
        costume = 0;
        bonusCostume = 1;
        cursorArrowOffset = Render.sizes[0];
        // All four default names are exactly 9 characters wide, padded with spaces, matching the
        // nine editable name slots.
        skaterNames = new String[]{"J-DAWG   ", "HUNTER   ", "SEBASTIAN", "WIENERBOY"};
        playerName = skaterNames[2];
        nameChars = new char[30];
        nameCodes = new int[9];
        // Name alphabet: space, A-Z, then '?', '!' and '-'.
        nameChars[0] = ' ';
        int index;
        // Codes 1 to 26 are the letters A to Z, so a letter's code is its character value minus
        // 64.
        for (index = 1; index < 27; index++) {
            nameChars[index] = (char) (65 + (index - 1));
        }
        nameChars[index++] = '?';
        nameChars[index++] = '!';
        nameChars[index] = '-';
        // Three achievement flags, shown as three rows on stats screen 18.
        achievements = new boolean[3];
        // Dialog text gets the screen width minus 4 pixels minus the portrait's width; the box is
        // at least half the portrait's height tall.
        portraitWidth = Render.frameInfo[32][5];
        portraitHalfHeight = Render.frameInfo[32][6] / 2;
        dialogTextWidth = 124 - portraitWidth;
        dialogTexts = new short[][][]{{{250}, {251}, {252}, {253}, {254}, {255}}, {{257}, {258}, {259}, {260}},
                {{262}, {263}, {264}, {265}}, {{267}, {268}, {269}, {270}, {271}, {272}}};
        dialogSpeakers = new short[][]{{2, 2, 0, 0, 3, 1}, {3, 1, 2, 0}, {2, 0, 0, 3}, {3, 1, 0, 2, 0, 1}};
        cheatSequence = new int[]{0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
        cheatEnabled = true;
        cheatActive = false;
        singleText = new short[1];
        lineBreaks = new byte[15];
        mapLoading = false;
        // skyStep starts at 80, so the first updateSky call immediately loads colors 0 and 1 as
        // the first pair to blend.
        skyStep = 80;
        skyIndex = 0;
        skyColors = new short[][]{{0, 80, 150}, {40, 40, 150}, {80, 0, 150}, {150, 0, 80}, {150, 40, 40}, {150, 80, 0},
                {80, 150, 0}, {40, 150, 40}, {0, 150, 80}};
        screenGroups = new byte[]{0, 1, 2, 3, 4, 0, 0, 0, 7, 4, 5, 5, 6, 6, 7, 1, 6, 6, 6, 6, 0, 0, 0, 4, 0, 0, 9, 0, 0, 9, 0, 0,
                0};
        // With 4096 colors the sky uses 5 bands 16 levels apart; otherwise 20 bands 4 levels
        // apart, a total rise of 64 or 76.
        skyBands = Controls.screenColors == 4096 ? 5 : 20;
        skyBandStep = Controls.screenColors == 4096 ? 16 : 4;
        controlTexts = new int[][]{{85, 86}, {87, 88}, {89, 90}, {99, 100}, {103, 104}, {91, 92}, {93, 94}, {95, 96}, {97, 98},
                {101, 102}};
        // With a font-1 height of 12 and a check sprite 10 tall: header max(12, 16) = 16, body
        // max(36, 16) = 36, panel 52, and body text starting at 16 + (36 - 36) / 2 = 16.
        statsHeaderHeight = Math.max(Render.sizes[1], Render.frameInfo[49][4] + 6);
        statsBodyHeight = Math.max(Render.sizes[1] * 3, Render.frameInfo[49][4] + 6);
        statsPanelHeight = statsHeaderHeight + statsBodyHeight;
        statsBodyY = statsHeaderHeight + (statsBodyHeight - Render.sizes[1] * 3) / 2;
    }

    /**
     * Resets the soft-key icons and intro state, sets the background for screen numbers below 99,
     * and then prepares the fields the chosen screen reads. Menu screens go through setupMenu,
     * which switches on GameCore.stateId rather than on this argument, so the new state id is
     * expected to be current when this runs.
     */
    public static void enterScreen(int screen) {
        Controls.leftSoftKeyIcon = 1;
        Controls.rightSoftKeyIcon = 2;
        introSteps = 0;
        animating = false;
        // Only screen numbers below 99 have a background entry; the loader 99 and higher keep the
        // previous backgroundIndex.
        if (screen < 99) {
            setupBackground(screen);
        }
        // This only reloads the language texts once the game has run for more than 99 boot ticks,
        // so the very first screens after start-up skip it.
        if (GameCore.frameCounter > 99) {
            SaveData.loadStringSet((byte) 1);
        }
        switch (screen) {
            case 0:
                {
                    Controls.leftSoftKeyIcon = 0;
                    Controls.rightSoftKeyIcon = 0;
                    Render.loadSprites(new short[]{4, 5, 6, 0, 1, 7, 8, 9, 40});
                    Render.loadListedSets();
                    // The first splash is measured here so paint can center it on the first frame;
                    // update measures the later splashes as the index advances.
                    splashHalfWidth = ((Image) Render.images[splashImages[splashIndex]][0]).getWidth() / 2;
                    splashHalfHeight = ((Image) Render.images[splashImages[splashIndex]][0]).getHeight() / 2;
                    // Display.vibrate returns false when the device cannot vibrate, so a
                    // zero-length call works as a capability test; setupMenu shows the vibration
                    // item only when it is true.
                    Controls.vibrateOption = GameCore.display.vibrate(0);
                    RaceScene.loadMissions();
                    // The result for slot 0 becomes careerStarted, which decides between the intro
                    // dialog and the map when career is picked from screen 4.
                    careerStarted = SaveData.loadState(0);
                    SaveData.loadState(1);
                    SaveData.loadState(2);
                    // Start of the first splash's 2000 ms window, compared in update against the
                    // current time.
                    splashStartTime = System.currentTimeMillis();
                    return;
                }
            case 1:
                SaveData.loadStringSet((byte) 0);
                Render.redraw = true;
                setupMenu(screen);
                Controls.rightSoftKeyIcon = 0;
                return;
            case 2:
                setupMenu(screen);
                Controls.leftSoftKeyIcon = 1;
                Controls.rightSoftKeyIcon = 0;
                return;
            case 3:
                setupMenu(screen);
                // Slot 2 is also saved right after a language is picked in handleInput.
                SaveData.saveState(2);
                Controls.leftSoftKeyIcon = 1;
                Controls.rightSoftKeyIcon = 0;
                return;
            case 4:
            case 9:
                setupMenu(screen);
                Controls.leftSoftKeyIcon = 1;
                Controls.rightSoftKeyIcon = 2;
                return;
            case 5:
            case 6:
            case 7:
                // Default entry: stage 0 with the mountain at its home position and the course
                // panel parked at x 128.
                mapStage = 0;
                titleY = stageTitleY[mapStage];
                mountainOffsetTargetX = offsetHomeX;
                mountainTargetX = 64;
                mountainOffsetX = mountainOffsetTargetX;
                mountainX = mountainTargetX;
                slideY = slideHome;
                slideTargetY = slideHome;
                titleAnim = 0;
                panelTargetX = 128;
                panelX = 128;
                route = 0;
                checkpoint = 0;
                // Returning with returnToMap set skips the mountain pick: mountain keeps its
                // previous value, the map sprites load at once and the cursor eases from (128, 32)
                // toward the first checkpoint. Because route was just set to 0, 1 - route makes it
                // 1.
                if (returnToMap) {
                    returnToMap = false;
                    mountainOffsetTargetX = 72;
                    mountainTargetX = mountainAwayX;
                    mountainOffsetX = mountainOffsetTargetX;
                    mountainX = mountainTargetX;
                    slideTargetY = slideMap;
                    titleAnim = 0;
                    route = 1 - route;
                    loadMapSprites();
                    Render.loadSet(50);
                    Render.loadListedSets();
                    mapStage = 1;
                    cursorX = 128;
                    cursorY = 32;
                    cursorTargetX = routePoints[mountain][route][checkpoint][0];
                    cursorTargetY = routePoints[mountain][route][checkpoint][1];
                    mapTargetX = 0;
                    mapX = 128;
                } else if (screen == 5) {
                    // Career opens on the highest unlocked mountain, capped at 2.
                    mountain = Math.min(RaceScene.unlockedMountain, 2);
                } else {
                    // This maps the last course index to a mountain: courses 0-1 give 0, 2-3 give
                    // 1 and 4-5 give 2.
                    mountain = RaceScene.currentLevel / 2;
                }
                // GameCore.stateId is tested here, not the screen argument, so the mode is set from
                // whichever screen is current when this runs.
                if (GameCore.stateId == 5) {
                    // Once achievement 0 is set, hintLines and hintHeight keep whatever values
                    // they last held.
                    if (!achievements[0]) {
                        // Text slot 217 is rebuilt in place with the number of missions still
                        // to do on this mountain. That is why the hint is laid out again every
                        // time the screen opens.
                        GameCore.strings[217] = new StringBuffer().append(GameCore.strings[215]).append(missionsLeft()).append(GameCore.strings[216]).toString();
                        singleText[0] = 217;
                        // The hint wraps at 120 pixels in font 1, and hintHeight is its line count
                        // times the font height, for example 2 lines at 12 giving 24.
                        hintLines = Render.layoutText(singleText, lineBreaks, 120, 1, -1);
                        hintHeight = hintLines * Render.sizes[1];
                    }
                    RaceScene.gameMode = 0;
                    // The career ticker shows string 222 followed by totalScore, the best
                    // distances of all six courses added together.
                    setTicker(new StringBuffer().append(GameCore.strings[222]).append(" ").append(totalScore()).toString());
                    return;
                }
                if (GameCore.stateId == 6) {
                    RaceScene.gameMode = 1;
                    return;
                }
                if (GameCore.stateId == 7) {
                    RaceScene.gameMode = 2;
                    return;
                }
                break;
            case 8:
            case 15:
                setupMenu(screen);
                return;
            case 10:
                cheatProgress = 0;
                extrasPage = 0;
                // The shared lineBreaks buffer is zeroed before page 0 is laid out into it; page
                // turns in update lay out into it without zeroing.
                for (int i = 0; i < lineBreaks.length; i++) {
                    lineBreaks[i] = 0;
                }
                extrasLines = Render.layoutText(extrasPages[extrasPage], lineBreaks, 120, 1, -1);
                extrasLineHeight = Render.sizes[1] + 1;
                // Centers the block in the content area. With contentTop 32, contentHeight 75 and
                // 6 lines of 13, y is 32 + (75 - 78) / 2 = 31 and its bottom 109 lies past the
                // limit 104 set by a font height of 12. The loop below then tries spacing 12 (y
                // 33, bottom 105) and stops at 11 (y 36, bottom 102).
                extrasTextY = contentTop + (contentHeight - extrasLines * extrasLineHeight) / 2;
                // Shrink the line spacing until the page fits above the footer.
                while (extrasTextY + extrasLines * extrasLineHeight > 116 - Render.sizes[1]) {
                    extrasLineHeight--;
                    extrasTextY = contentTop + (contentHeight - extrasLines * extrasLineHeight) / 2;
                }
                Controls.leftSoftKeyIcon = 4;
                Controls.rightSoftKeyIcon = 2;
                return;
            case 11:
                helpPage = 0;
                for (int i = 0; i < lineBreaks.length; i++) {
                    lineBreaks[i] = 0;
                }
                helpLines = Render.layoutText(helpPages[helpPage], lineBreaks, 120, 1, -1);
                // The block height counts one pixel of spacing between lines but none after the
                // last: 5 lines at font height 12 give 5 * 13 - 1 = 64, so the text starts at 32 +
                // (75 - 64) / 2 = 37.
                helpTextY = contentTop + (contentHeight - (helpLines * (Render.sizes[1] + 1) - 1)) / 2;
                Controls.leftSoftKeyIcon = 4;
                Controls.rightSoftKeyIcon = 2;
                return;
            case 12:
                // Centers the prompt in the area below the header: with headerHeight 22 the center
                // is 25 + 91 / 2 = 70. Both prompts pass false for yesOnLeft and defaultYes.
                initConfirm(3 + headerHeight + (116 - (3 + headerHeight)) / 2, 144, 0, 1, false, false);
                return;
            case 13:
                initConfirm(3 + headerHeight + (116 - (3 + headerHeight)) / 2, 209, 0, 1, false, false);
                return;
            case 14:
                // Without a saved profile the skater resets to 2 and takes that skater's padded
                // default name.
                if (!hasProfile) {
                    skater = 2;
                    playerName = skaterNames[skater];
                }
                loadMapSprites();
                // Skaters 2 and 3 use sprite sets 13 and 14. Costume c of skater s uses palette 2
                // + c + 4s, for example 15 for skater 3 in costume 1; costume 0 keeps the set's
                // own palette.
                Render.loadSet(11 + skater);
                if (costume > 0) {
                    Render.setPalettes(11 + skater, new byte[]{(byte) (2 + costume + (skater << 2))});
                }
                Render.loadListedSets();
                editingName = false;
                nameMenuRow = 0;
                // A blank name also hides the left soft key on entry, as update does while
                // editing.
                if (nameBlank) {
                    Controls.leftSoftKeyIcon = 0;
                }
                Controls.rightSoftKeyIcon = 2;
                return;
            case 16:
                {
                    // Ticks are divided by 30 to get seconds: 113430 ticks give 3781 seconds,
                    // shown as 01:03:01. Only values under 10 get a leading zero, so 100 hours or
                    // more print three hour digits.
                    int seconds = playTimeTicks / 30;
                    // All four stats lists use the same 103 by 63 box at (21, 38), with labels in
                    // font 0 and values in font 1.
                    initList(21, 38, 103, 63, 0, 1);
                    int hours = seconds / 3600;
                    int minutes = seconds % 3600 / 60;
                    int secs = seconds % 60;
                    String hoursPad = "";
                    String minutesPad = "";
                    String secondsPad = "";
                    if (hours < 10) {
                        hoursPad = "0";
                    }
                    if (minutes < 10) {
                        minutesPad = "0";
                    }
                    if (secs < 10) {
                        secondsPad = "0";
                    }
                    addListRow(GameCore.strings[183],
                            new StringBuffer().append(hoursPad).append(hours).append(":").append(minutesPad).append(minutes).append(":")
                            .append(secondsPad).append(secs).toString());
                    addListRow(GameCore.strings[184], String.valueOf(totalScore()));
                    addListRow(GameCore.strings[185], String.valueOf(totalMissionsDone()));
                    addListRow(GameCore.strings[186], String.valueOf(longestCombo));
                    addListRow(GameCore.strings[187], String.valueOf(bestComboScore));
                    Controls.leftSoftKeyIcon = 0;
                    return;
                }
            case 17:
                initList(21, 38, 103, 63, 0, 1);
                for (int i = 0; i < 4; i++) {
                    // Label ids 232 to 235 name the four upgrades, and the value id is 229 plus
                    // that upgrade's level.
                    addListRow(GameCore.strings[232 + i], GameCore.strings[229 + RaceScene.upgradeLevels[i]]);
                }
                Controls.leftSoftKeyIcon = 0;
                return;
            case 18:
                initList(21, 38, 103, 63, 0, 1);
                for (int i = 0; i < 3; i++) {
                    if (achievements[i]) {
                        // Achievement i uses id 190 + 2i for its name and 191 + 2i for its value,
                        // so achievement 2 uses 194 and 195; a locked one shows id 164 with an
                        // empty value.
                        addListRow(GameCore.strings[59 + i * 2 + 131], GameCore.strings[60 + i * 2 + 131]);
                    } else {
                        addListRow(GameCore.strings[164], "");
                    }
                }
                Controls.leftSoftKeyIcon = 0;
                return;
            case 19:
                initList(21, 38, 103, 63, 0, 1);
                fillControls();
                Controls.leftSoftKeyIcon = 0;
                return;
            case 20:
                Controls.leftSoftKeyIcon = 4;
                Controls.rightSoftKeyIcon = 2;
                openDialog(0);
                // careerStarted is set and slot 0 saved as soon as the intro dialog opens, so
                // picking career again from screen 4 goes straight to the map.
                careerStarted = true;
                SaveData.saveState(0);
                return;
            case 21:
                Controls.leftSoftKeyIcon = 4;
                Controls.rightSoftKeyIcon = 0;
                // The dialog index equals the newly unlocked mountain, 1 or 2; when it closes,
                // update requests the career map.
                openDialog(RaceScene.unlockedMountain);
                SaveData.saveState(0);
                break;
            case 22:
                Controls.leftSoftKeyIcon = 4;
                Controls.rightSoftKeyIcon = 0;
                // Opening the final dialog marks achievement 0. This also stops the mission hint
                // from being built on the career map.
                achievements[0] = true;
                // Saving slot 1 here is what persists the achievement flag just set.
                SaveData.saveState(1);
                openDialog(3);
                return;
            case 99:
                // The loader requests the map sprite list; on its next tick update loads the
                // listed sets and moves to nextScreen, while paint keeps the screen black.
                loadMapSprites();
                Controls.leftSoftKeyIcon = 0;
                Controls.rightSoftKeyIcon = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Fills currentItems and currentTargets and hands them to Menu.setup at the screen's
     * menuPositions entry. It branches on GameCore.stateId: states 3, 8 and 9 get filtered lists,
     * and every other state shows its table entries unchanged.
     */
    private static void setupMenu(int screen) {
        if (GameCore.stateId == 3) {
            // The main menu skips entry 2 of its table, and shows the last entry only when
            // moreGamesEnabled is set. Eight entries give 6 items, or 7 with the extra.
            currentItemCount = (byte) (menuItems[screen].length - 1);
            if (GameCore.moreGamesEnabled) {
                currentItemCount++;
            }
            currentItemCount--;
            currentItems = new short[currentItemCount][];
            currentTargets = new short[currentItemCount];
            currentItems[0] = menuItems[screen][0];
            currentTargets[0] = menuTargets[screen][0];
            currentItems[1] = menuItems[screen][1];
            currentTargets[1] = menuTargets[screen][1];
            currentItems[2] = menuItems[screen][3];
            currentTargets[2] = menuTargets[screen][3];
            currentItems[3] = menuItems[screen][4];
            currentTargets[3] = menuTargets[screen][4];
            currentItems[4] = menuItems[screen][5];
            currentTargets[4] = menuTargets[screen][5];
            currentItems[5] = menuItems[screen][6];
            currentTargets[5] = menuTargets[screen][6];
            if (GameCore.moreGamesEnabled) {
                currentItems[6] = menuItems[screen][7];
                currentTargets[6] = menuTargets[screen][7];
            }
            // Row spacing is tested against the y value 85 of one triangle in background 3. With 7
            // items and font height 12, 12 * 8 = 96 is too tall, so spacingCut reaches -2 and the
            // rows are 10 apart, 10 * 8 = 80.
            int spacingCut;
            // Reduce the row spacing until all items fit in the menu box.
            for (spacingCut = 0; (Render.sizes[0] + spacingCut) * (currentItemCount + 1) > backgroundShapes[3][23][0]; spacingCut--) {}
            // The indent is that triangle's x span over its y span, scaled by the row height: x 12
            // to 52 and y 85 to 12 give -40 * 12 / 73 = -6 for font height 12, truncated toward
            // zero.
            int boxWidth = backgroundShapes[3][22][0] - backgroundShapes[3][22][2];
            int boxHeight = backgroundShapes[3][23][0] - backgroundShapes[3][23][2];
            int indent = boxWidth * Render.sizes[0] / boxHeight;
            Menu.setup(currentItems, menuPositions[screen][0], menuPositions[screen][1], indent, Render.sizes[0] + spacingCut, 0, -1, 0, 1, 1, 0);
            return;
        }
        if (GameCore.stateId == 8) {
            // The count comes from screen 8's five entries minus one, so the fifth item, with
            // target 25, is left out.
            currentItemCount = (byte) (menuItems[8].length - 1);
            currentItems = new short[currentItemCount][];
            currentTargets = new short[currentItemCount];
            for (int i = 0; i < currentItemCount; i++) {
                currentItems[i] = menuItems[screen][i];
                currentTargets[i] = menuTargets[screen][i];
            }
            Menu.setup(currentItems, menuPositions[screen][0], menuPositions[screen][1], 0, Render.sizes[0], 0, -1, 0, 1, 1, 0);
            return;
        }
        // The vibration item is table entry 1 and appears only when the device reported vibration;
        // entry 2 is the last item in either case, which handleInput uses to open the language
        // screen. Entry 0 is not shown here.
        if (GameCore.stateId == 9) {
            currentItemCount = 0;
            if (Controls.vibrateOption) {
                currentItemCount++;
            }
            currentItemCount++;
            currentItems = new short[currentItemCount][];
            currentTargets = new short[currentItemCount];
            int slot = -1;
            if (Controls.vibrateOption) {
                slot++;
                currentItems[0] = menuItems[screen][1];
                currentTargets[0] = menuTargets[screen][1];
            }
            slot++;
            currentItems[slot] = menuItems[screen][2];
            currentTargets[slot] = menuTargets[screen][2];
            // The list is centered around y 87: two rows at font height 12 start at 87 - 24 / 2 =
            // 75.
            Menu.setup(currentItems, menuPositions[screen][0], 87 - currentItemCount * Render.sizes[0] / 2, 0, Render.sizes[0], 0, -1, 0, 1, 1, 0);
            if (Controls.vibrateOption) {
                // Option 0 means vibration is allowed and 1 means it is not, matching how
                // handleInput reads optionValues[0].
                Menu.setOption(0, Controls.vibrateAllowed ? 0 : 1);
            }
            return;
        }
        currentItems = menuItems[screen];
        currentTargets = menuTargets[screen];
        Menu.setup(currentItems, menuPositions[screen][0], menuPositions[screen][1], 0, Render.sizes[0], 0, -1, 0, 1, 1, 0);
    }

    /**
     * Picks the screen's shape set and restarts the reveal. introSteps becomes the shape count, at
     * three table rows per shape; a null set leaves introSteps at the 0 that enterScreen set, so
     * input opens after one tick.
     */
    private static void setupBackground(int screen) {
        backgroundIndex = screenBackgrounds[screen];
        screenTicks = 0;
        if (backgroundShapes[backgroundIndex] != null) {
            introSteps = backgroundShapes[backgroundIndex].length / 3;
        }
    }

    /**
     * Per-tick logic for GameCore.stateId. It has no reveal or animation gate of its own, unlike
     * handleInput, so the key reads here for map entry, page turns, name editing, list scrolling
     * and dialog paging are not held back by those gates. It ends by advancing screenTicks and
     * counting cooldown down to zero.
     */
    public static void update() {
        switch (GameCore.stateId) {
            case 0:
                // With 3 splashes the index shows 0, 1 and 2, then sits on 3 for one more interval
                // with nothing drawn, and the splashes end when it reaches 4 after four intervals
                // of just over 2 seconds.
                if (splashIndex > splashCount) {
                    // A language of -1 means none has been chosen, so language 0 is set for now
                    // and the language menu comes next; otherwise both string sets load and screen
                    // 3 follows.
                    if (language == -1) {
                        language = 0;
                        nextScreen = 1;
                    } else {
                        SaveData.loadStringSet((byte) 0);
                        SaveData.loadStringSet((byte) 1);
                        nextScreen = 3;
                    }
                    // Both paths pass through loader state 99, which loads the listed sprite sets
                    // before requesting nextScreen.
                    GameCore.requestState(99);
                    return;
                }
                splashNow = System.currentTimeMillis();
                if (splashNow - splashStartTime > 2000L) {
                    splashIndex++;
                    if (splashIndex < splashCount) {
                        splashHalfWidth = ((Image) Render.images[splashImages[splashIndex]][0]).getWidth() / 2;
                        splashHalfHeight = ((Image) Render.images[splashImages[splashIndex]][0]).getHeight() / 2;
                    }
                    splashStartTime = System.currentTimeMillis();
                }
                break;
            case 5:
            case 6:
            case 7:
                // Key 5 or 4 on the mountain stage opens the map. mapLoading is true during the
                // sprite load, and handleInput ignores mountain changes while it is set.
                if (mapStage == 0 && (Controls.consumeKey((byte) 5, true) || Controls.consumeKey((byte) 4, true))) {
                    mapLoading = true;
                    loadMapSprites();
                    Render.loadSet(50);
                    Render.loadListedSets();
                    mapStage = 1;
                    titleAnim = 0;
                    mapLoading = false;
                    route = 0;
                    checkpoint = 0;
                    cursorX = 128;
                    cursorY = 32;
                    cursorTargetX = routePoints[mountain][route][checkpoint][0];
                    cursorTargetY = routePoints[mountain][route][checkpoint][1];
                    slideTargetY = slideMap;
                    // The ticker depends on the mode: state 6 shows the best challenge result for
                    // the course, and state 7 shows its extraFlags value.
                    if (GameCore.stateId == 6) {
                        setTicker(new StringBuffer().append(GameCore.strings[224]).append(RaceScene.challengeBests[mountain][route]).toString());
                    }
                    if (GameCore.stateId == 7) {
                        // extraFlags is indexed by course, mountain * 2 + route; a 0 shows a dash
                        // and any other value is printed after string 228.
                        if (RaceScene.extraFlags[mountain * 2 + route] == 0) {
                            setTicker(new StringBuffer().append(GameCore.strings[228]).append(" -").toString());
                        } else {
                            setTicker(new StringBuffer().append(GameCore.strings[228]).append(RaceScene.extraFlags[mountain * 2 + route]).toString());
                        }
                    }
                    mountainOffsetTargetX = 72;
                    mountainTargetX = mountainAwayX;
                    mapTargetX = 0;
                    mapX = 128;
                }
                // With the cheat active, key 7 in career moves the unlock on by one mountain:
                // reaching 1 or 2 opens that mountain's story dialog, while going past 2 holds it
                // at 2 and opens the final dialog.
                if (cheatActive && GameCore.stateId == 5 && Controls.consumeKey((byte) 7, true)) {
                    RaceScene.unlockedMountain++;
                    if (RaceScene.unlockedMountain > 2) {
                        RaceScene.unlockedMountain = 2;
                        GameCore.requestState(22);
                        break;
                    }
                    GameCore.requestState(21);
                }
                break;
            case 10:
                // Keys 4, 5 and 3 each turn to the next page and key 2 to the previous one; both
                // directions repeat the line-spacing shrink used in enterScreen.
                if (!Controls.consumeKey((byte) 4, true) && !Controls.consumeKey((byte) 5, true) && !Controls.consumeKey((byte) 3, true)) {
                    if (Controls.consumeKey((byte) 2, true)) {
                        if (extrasPage > 0) {
                            extrasLines = Render.layoutText(extrasPages[--extrasPage], lineBreaks, 120, 1, -1);
                            extrasLineHeight = Render.sizes[1] + 1;
                            extrasTextY = contentTop + (contentHeight - extrasLines * extrasLineHeight) / 2;
                            while (extrasTextY + extrasLines * extrasLineHeight > 116 - Render.sizes[1]) {
                                extrasLineHeight--;
                                extrasTextY = contentTop + (contentHeight - extrasLines * extrasLineHeight) / 2;
                            }
                        }
                        Controls.leftSoftKeyIcon = 4;
                    }
                    break;
                }
                if (extrasPage + 1 < extrasPages.length) {
                    extrasLines = Render.layoutText(extrasPages[++extrasPage], lineBreaks, 120, 1, -1);
                    extrasLineHeight = Render.sizes[1] + 1;
                    extrasTextY = contentTop + (contentHeight - extrasLines * extrasLineHeight) / 2;
                    while (extrasTextY + extrasLines * extrasLineHeight > 116 - Render.sizes[1]) {
                        extrasLineHeight--;
                        extrasTextY = contentTop + (contentHeight - extrasLines * extrasLineHeight) / 2;
                    }
                    // The left soft key icon is cleared on the last page and set back to 4 by any
                    // key 2 press.
                    if (extrasPage + 1 == extrasPages.length) {
                        Controls.leftSoftKeyIcon = 0;
                    }
                }
                break;
            case 11:
                if (!Controls.consumeKey((byte) 4, true) && !Controls.consumeKey((byte) 5, true) && !Controls.consumeKey((byte) 3, true)) {
                    if (Controls.consumeKey((byte) 2, true)) {
                        if (helpPage > 0) {
                            helpLines = Render.layoutText(helpPages[--helpPage], lineBreaks, 120, 1, -1);
                            helpTextY = contentTop + (contentHeight - (helpLines * (Render.sizes[1] + 1) - 1)) / 2;
                        }
                        Controls.leftSoftKeyIcon = 4;
                    }
                    break;
                }
                if (helpPage + 1 < helpPages.length) {
                    helpLines = Render.layoutText(helpPages[++helpPage], lineBreaks, 120, 1, -1);
                    helpTextY = contentTop + (contentHeight - (helpLines * (Render.sizes[1] + 1) - 1)) / 2;
                }
                // Unlike extras, this clears the icon whenever the current page is the last, even
                // if no page was turned.
                if (helpPage + 1 >= helpPages.length) {
                    Controls.leftSoftKeyIcon = 0;
                }
                break;
            case 12:
                // update reads the prompt's result: yes raises GameCore.exitRequested, and no
                // returns to screen 3.
                if (confirmDone) {
                    if (confirmYes) {
                        GameCore.exitRequested = true;
                        break;
                    }
                    GameCore.requestState(3);
                }
                break;
            case 13:
                if (confirmDone) {
                    if (confirmYes) {
                        // "Yes" opens the more-games web site.
                        GameCore.openUrl(GameCore.moreGamesUrl);
                        break;
                    }
                    GameCore.requestState(3);
                }
                break;
            case 14:
                {
                    if (editingName) {
                        // Key 16 blanks the slot under the cursor, since code 0 is the space.
                        // Holding key 0 counts editRepeat up and key 1 counts it down, and any
                        // tick with neither resets it, so the sign gives the direction and the
                        // size gives how long the key has been held.
                        if (Controls.consumeKey((byte) 16, true)) {
                            nameCodes[editPos] = 0;
                        } else if (Controls.consumeKey((byte) 0, false)) {
                            editRepeat++;
                        } else if (Controls.consumeKey((byte) 1, false)) {
                            editRepeat--;
                        } else {
                            editRepeat = 0;
                        }
                        // A single press steps once; holding the key repeats every third frame.
                        if (editRepeat != 1 && (editRepeat <= 10 || GameCore.frameCounter % 3 != 0)) {
                            if (editRepeat == -1 || editRepeat < -10 && GameCore.frameCounter % 3 == 0) {
                                // Key 1 steps forward through the alphabet, wrapping from 29 back
                                // to 0; holding starts repeating once the count passes -10.
                                nameCodes[editPos] = (nameCodes[editPos] + 1) % nameChars.length;
                            }
                        } else {
                            // Key 0 steps backward by adding 29 before the modulo, so code 0
                            // becomes (0 + 29) % 30 = 29, the last symbol; holding starts
                            // repeating once the count passes 10.
                            nameCodes[editPos] = (nameCodes[editPos] + (nameChars.length - 1)) % nameChars.length;
                        }
                        int pos;
                        // Scans the nine codes: the first non-zero code clears nameBlank, and if
                        // none is found pos ends at 9 and nameBlank is set. After the checks below
                        // the left icon is 0 for a blank name and 1 otherwise.
                        for (pos = 0; pos < 9; pos++) {
                            if (nameCodes[pos] != 0) {
                                Controls.leftSoftKeyIcon = 1;
                                nameBlank = false;
                                break;
                            }
                            if (nameCodes[0] == 0 && nameCodes[1] == 0 && nameCodes[2] == 0 && nameCodes[3] == 0 && nameCodes[4] == 0 && nameCodes[5] == 0
                                    && nameCodes[6] == 0 && nameCodes[7] == 0 && nameCodes[8] == 0) {
                                nameBlank = true;
                            }
                        }
                        if (pos == 9 && Controls.leftSoftKeyIcon == 1) {
                            Controls.leftSoftKeyIcon = !hasProfile ? (byte) 4 : (byte) 0;
                        }
                        if (nameBlank) {
                            Controls.leftSoftKeyIcon = 0;
                            break;
                        }
                        Controls.leftSoftKeyIcon = 1;
                        break;
                    }
                    // Outside editing, keys 0 and 1 both toggle between row 0, the skater and
                    // name, and row 2, the continue item; no code here selects row 1.
                    if (Controls.consumeKey((byte) 0, true)) {
                        if (nameMenuRow == 0) {
                            nameMenuRow = 2;
                        } else if (nameMenuRow == 2) {
                            nameMenuRow = 0;
                        }
                    } else if (Controls.consumeKey((byte) 1, true)) {
                        if (nameMenuRow == 0) {
                            nameMenuRow = 2;
                        } else if (nameMenuRow == 2) {
                            nameMenuRow = 0;
                        }
                    }
                    int skaterChanged = 0;
                    if (nameMenuRow == 0) {
                        if (Controls.consumeKey((byte) 3, true)) {
                            skaterChanged = 1;
                            // Either key switches between skaters 2 and 3: (2 + 1) % 2 + 2 = 3 and
                            // (3 + 1) % 2 + 2 = 2, and the left-key form gives the same pair.
                            // Resetting costume to 0 skips the palette change in the reload below.
                            skater = (skater + 1) % 2 + 2;
                            playerName = skaterNames[skater];
                            costume = 0;
                        } else if (Controls.consumeKey((byte) 2, true)) {
                            skaterChanged = 1;
                            skater = (skater + 2 - 1) % 2 + 2;
                            playerName = skaterNames[skater];
                            costume = 0;
                        }
                    }
                    if (skaterChanged != 0) {
                        // switching is set around the reload so nothing is drawn while sprites
                        // are being swapped.
                        GameCore.switching = true;
                        loadMapSprites();
                        Render.loadSet(11 + skater);
                        if (costume > 0) {
                            Render.setPalettes(11 + skater, new byte[]{(byte) (2 + costume + (skater << 2))});
                        }
                        Render.loadListedSets();
                        GameCore.switching = false;
                    }
                    break;
                }
            case 16:
            case 17:
            case 18:
            case 19:
                scrollList();
                break;
            case 20:
            case 21:
            case 22:
                // Key 5 or 4 turns the page, or on the last page starts the closing animation in
                // paintDialog.
                if (Controls.consumeKey((byte) 5, true) || Controls.consumeKey((byte) 4, true)) {
                    if (dialogPage + 1 >= dialogTexts[dialog].length) {
                        dialogClosing = true;
                    } else {
                        dialogPage++;
                        layoutDialog(dialog, false);
                    }
                }
                // paintDialog shrinks dialogHeight by 7/8 per tick, for example 48, 42, 36, 31, 27
                // and on down to 1 and then 0. At 0 the final dialog of state 22 returns to screen
                // 3 and the others open the career map.
                if (dialogHeight <= 0) {
                    if (GameCore.stateId == 22) {
                        GameCore.requestState(3);
                        break;
                    }
                    GameCore.requestState(5);
                }
                break;
            case 99:
                // The loader has already requested its sprites in enterScreen; here they are
                // loaded and the stored target is opened.
                Render.loadListedSets();
                GameCore.requestState(nextScreen);
                break;
            default:
                break;
        }
        screenTicks++;
        if (cooldown > 0) {
            cooldown--;
        }
    }

    /**
     * Draws the current state. Most screens stack the sky, the background shapes and their own
     * content in that order. On the map screens this also advances the easing animations, some of
     * them GameCore.tickDelta times per call, and sets animating for handleInput.
     */
    public static void paint(Graphics graphics) {
        switch (GameCore.stateId) {
            case 0:
                // Each splash fills the 128 by 116 screen with its color and centers its image on
                // (64, 58).
                if (splashIndex < splashCount) {
                    if (splashIndex <= splashCount - 1) {
                        graphics.setColor(splashColors[splashIndex]);
                        graphics.fillRect(0, 0, 128, 116);
                    } else {
                        paintSky(graphics);
                        paintBackground(graphics);
                        paintMenu(graphics);
                    }
                    if (splashIndex == splashCount) {
                        Render.drawSprite(splashImages[splashIndex], 64, 58 - splashHalfHeight, 0, 0);
                        return;
                    }
                    Render.drawSprite(splashImages[splashIndex], 64 - splashHalfWidth, 58 - splashHalfHeight, 0, 0);
                    return;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 15:
                paintSky(graphics);
                paintBackground(graphics);
                paintMenu(graphics);
                return;
            case 5:
            case 6:
            case 7:
                paintSky(graphics);
                // The title moves half the gap plus one pixel toward its stage target, which lands
                // exactly without overshooting: from 87 toward 45 it goes 65, 54, 49, 46 and 45.
                if (titleY < stageTitleY[mapStage]) {
                    titleY += (stageTitleY[mapStage] - titleY) / 2 + 1;
                    animating = true;
                } else if (titleY > stageTitleY[mapStage]) {
                    titleY += (stageTitleY[mapStage] - titleY) / 2 - 1;
                    animating = true;
                } else {
                    animating = false;
                }
                if (mountainOffsetX != mountainOffsetTargetX) {
                    // The mountain slides by halving the distance each frame. Integer division
                    // can stop it one short of the target.
                    mountainOffsetX = (mountainOffsetX + mountainOffsetTargetX) / 2;
                }
                if (mountainX != mountainTargetX) {
                    mountainX = (mountainX + mountainTargetX) / 2;
                }
                // The vertical slide halves its gap once per elapsed tick, so its pace depends on
                // tickDelta rather than on how often paint runs.
                for (int step = 0; step < GameCore.tickDelta; step++) {
                    if (slideY != slideTargetY) {
                        slideY = (slideTargetY + slideY) / 2;
                    }
                }
                if (mapX != mapTargetX) {
                    mapX = (mapX + mapTargetX) / 2;
                }
                // The cursor closes a quarter of the gap per tick, so from x 128 toward 65 it goes
                // 113, then 101. A quarter step alone stalls at a gap of 3 or less, which the snap
                // within 4 pixels on both axes covers.
                if (mapStage >= 1 || animating) {
                    for (int step = 0; step < GameCore.tickDelta; step++) {
                        if (cursorX != cursorTargetX) {
                            cursorX += (cursorTargetX - cursorX) / 4;
                        }
                        if (cursorY != cursorTargetY) {
                            cursorY += (cursorTargetY - cursorY) / 4;
                        }
                        if (Math.abs(cursorX - cursorTargetX) <= 4 && Math.abs(cursorY - cursorTargetY) <= 4) {
                            cursorX = cursorTargetX;
                            cursorY = cursorTargetY;
                        }
                    }
                    // The map is drawn 7 pixels higher through a translate that is undone right
                    // after.
                    graphics.translate(0, -7);
                    paintMap(graphics);
                    graphics.translate(0, 7);
                }
                // Mountain art and titles are left out until GameCore.frameCounter passes 3.
                if (GameCore.frameCounter > 3) {
                    Render.drawSprite(22 + mountain, mountainX, 58, 0, 0);
                    Render.drawText(graphics, 0, GameCore.strings[6 + mountain], 64, titleY + 5, -1, 3, -1);
                    Render.drawText(graphics, 1, new StringBuffer().append(GameCore.strings[214]).append(" ").append(mountain + 1).toString(), 64,
                            titleY - lineHeight + 5, -1, 3, -1);
                    // In career, a mountain whose unlockedFlags entry is 1 gets sprite 444 +
                    // mountain beside its picture.
                    if (RaceScene.unlockedFlags[mountain] == 1 && GameCore.stateId == 5) {
                        Render.drawSprite(444 + mountain, mountainX + (Render.frameInfo[22][4] >> 1) + 2, 58 - (Render.frameInfo[22][4] >> 1) + 4 + 5, 0, 0);
                    }
                }
                // The side arrows appear only when more than one mountain is unlocked, and blink
                // on 4 of every 6 updates.
                if (mapStage == 0 && RaceScene.unlockedMountain > 0 && GameCore.updateCount % 6 >= 2) {
                    Render.drawSprite(14, 32, titleY, 0, 0);
                    Render.drawSprite(15, 96, titleY, 0, 0);
                }
                paintBackground(graphics);
                if (screenTicks >= 3) {
                    // The header shows string 172 + mapStage from the third tick, with titleAnim
                    // passed along for its animation.
                    Render.drawText(graphics, 1, GameCore.strings[172 + mapStage], 64, 3 + (Render.baselines[1] >> 2) + Render.sizes[0], -1, 17, titleAnim);
                }
                if (mapStage >= 1) {
                    // The panel halves its gap until it is within 2 pixels and then snaps: from
                    // 128 toward 0 it goes 64, 32, 16, 8, 4, 2 and 0. This overrides the animating
                    // value set by the title.
                    if (Math.abs(panelX - panelTargetX) > 2) {
                        panelX = (panelTargetX + panelX) / 2;
                        animating = true;
                    } else {
                        panelX = panelTargetX;
                        animating = false;
                    }
                    if (GameCore.stateId == 5) {
                        paintCoursePanel(graphics, panelX, 38);
                    }
                }
                // The start prompt is drawn 8 pixels higher, centered on promptY, with its two
                // options at x 42 and 85.
                graphics.translate(0, -8);
                if (mapStage == 3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, promptY - Render.sizes[0], 128, Render.sizes[0] * 2);
                    Render.drawText(graphics, 0, GameCore.strings[227], 64, promptY - (Render.baselines[1] >> 2), -1, 65, -1);
                    Render.drawText(graphics, 0, GameCore.strings[43], 42, promptY + (Render.baselines[1] >> 2), -1, 17, -1);
                    Render.drawText(graphics, 0, GameCore.strings[42], 85, promptY + (Render.baselines[1] >> 2), -1, 17, -1);
                    // The arrows frame the right option when startConfirmed is true and the left
                    // one otherwise.
                    int arrowX = startConfirmed ? 85 : 42;
                    if (GameCore.updateCount % 6 >= 2) {
                        Render.drawSprite(14, arrowX - 16, promptY + (Render.baselines[0] >> 1) + (Render.baselines[1] >> 2), 0, 0);
                        Render.drawSprite(15, arrowX + 16, promptY + (Render.baselines[0] >> 1) + (Render.baselines[1] >> 2), 0, 0);
                    }
                }
                graphics.translate(0, 8);
                titleAnim += 2;
                // The career mountain stage has no ticker; all other stages and modes draw it
                // last.
                if (mapStage == 0 && GameCore.stateId == 5) {
                    return;
                }
                paintTicker(graphics);
                break;
            case 10:
                paintSky(graphics);
                paintBackground(graphics);
                // Once the cheat is on, the extras screen shows three fixed lines in place of the
                // pages.
                if (!cheatActive) {
                    if (screenTicks >= 6) {
                        // Page text appears from the sixth tick, drawn 5 pixels above extrasTextY
                        // with two extra pixels between lines.
                        Render.drawWrapped(graphics, extrasPages[extrasPage], lineBreaks, 64, extrasTextY - 5, 120, 1, -1, extrasLineHeight + 2, 3, false);
                    }
                    // The page counter reads like 3/16 along the bottom edge.
                    Render.drawText(graphics, 0, new StringBuffer().append(extrasPage + 1).append("/").append(extrasPages.length).toString(), 64,
                            116, -1, 65, -1);
                    if (GameCore.updateCount % 10 < 8) {
                        Render.drawSprite(14, 48, 115 - Render.frameInfo[14][6], 0, 0);
                        Render.drawSprite(15, 80, 115 - Render.frameInfo[14][6], 0, 0);
                        return;
                    }
                    break;
                }
                Render.drawText(graphics, 1, "CHEAT ON!!!", 64, 58 - Render.sizes[1], -1, 3, -1);
                Render.drawText(graphics, 1, "-Skip mountain: # in career mode", 64, 58, -1, 3, -1);
                Render.drawText(graphics, 1, "-All tricks and costumes unlocked", 64, 58 + Render.sizes[1], -1, 3, -1);
                return;
            case 11:
                paintSky(graphics);
                paintBackground(graphics);
                Render.drawText(graphics, 0, new StringBuffer().append(helpPage + 1).append("/").append(helpPages.length).toString(), 64, 116,
                        -1, 65, -1);
                if (GameCore.updateCount % 10 < 8) {
                    Render.drawSprite(14, 48, 115 - Render.frameInfo[14][6], 0, 0);
                    Render.drawSprite(15, 80, 115 - Render.frameInfo[14][6], 0, 0);
                }
                if (screenTicks >= 6) {
                    Render.drawWrapped(graphics, helpPages[helpPage], lineBreaks, 64, helpTextY + 15, 120, 1, -1, Render.sizes[1] + 1 - 5, 17, false);
                    return;
                }
                break;
            case 12:
            case 13:
                paintSky(graphics);
                paintBackground(graphics);
                paintConfirm(graphics);
                return;
            case 14:
                paintSky(graphics);
                paintBackground(graphics);
                // The skater sprite appears only after the background reveal has finished.
                if (screenTicks > introSteps) {
                    Render.drawSprite(28 + skater, 32, 65, 0, 3);
                }
                if (!editingName) {
                    short textX = menuPositions[14][0];
                    // Rows sit two font heights apart: the label and name around rowY + one
                    // height, and the continue item two heights lower. The arrows use nameMenuRow
                    // - 1, so on row 0 they sit two heights above menuPositions[14][1].
                    int rowY = menuPositions[14][1] - Render.sizes[0] * 3;
                    String arrowText = "";
                    if (screenTicks > introSteps) {
                        int labelY = rowY + Render.sizes[0];
                        if (nameMenuRow == 0) {
                            arrowText = playerName;
                        }
                        Render.drawText(graphics, 1, GameCore.strings[147], textX, labelY - 3, 0, 0x44 | (nameMenuRow == 0 ? 0 : 256), -1);
                        Render.drawText(graphics, 1, playerName, textX, labelY + 3, 0, 0x14 | (nameMenuRow == 0 ? 0 : 256), -1);
                        int optionY = labelY + Render.sizes[0] * 2;
                        Render.drawText(graphics, 1, !hasProfile ? GameCore.strings[149] : GameCore.strings[148], textX, optionY, 0, 6 | (nameMenuRow == 2 ? 0 : 256), -1);
                        if (nameMenuRow != 2 && (GameCore.updateCount & 7) <= 2) {
                            Render.drawSprite(14, textX - 4, menuPositions[14][1] + Render.baselines[0] / 2 + Render.sizes[0] * 2 * (nameMenuRow - 1), 0, 0);
                            // On row 0 the right arrow is placed just past the name's width; on
                            // row 2 arrowText is empty, but the arrows are not drawn there.
                            Render.drawSprite(15, textX + Render.stringWidth(1, arrowText, 0), menuPositions[14][1] + Render.baselines[0] / 2 + Render.sizes[0] * 2 * (nameMenuRow - 1), 0, 0);
                        }
                    }
                    // The left soft key icon is set here on every frame: 4 or 1 on the continue
                    // row, depending on hasProfile, and 0 on the skater row.
                    if (nameMenuRow == 2) {
                        Controls.leftSoftKeyIcon = !hasProfile ? (byte) 4 : (byte) 1;
                    } else {
                        Controls.leftSoftKeyIcon = 0;
                    }
                    if (nameMenuRow == 0) {
                        Render.drawText(graphics, 1, GameCore.strings[163], 1, 114, 0, 0x44 | (GameCore.updateCount % 4 < 2 ? 0 : 256), -1);
                    }
                    return;
                }
                if (editingName) {
                    graphics.setColor(0);
                    // Nine slots sit 11 pixels apart from x 21, each underlined with the width of
                    // a W; the arrows above and below the edited slot are left out on 1 of every 6
                    // updates.
                    graphics.fillRect(0, 58 - Render.sizes[0] * 2, 128, Render.sizes[0] * 4);
                    setShadowColor();
                    graphics.fillRect(0, 58 + Render.sizes[0] * 2, 128, 2);
                    if (GameCore.updateCount % 6 != 1) {
                        Render.drawSprite(16, 20 + 11 * editPos, 58 - cursorArrowOffset, 0, 0);
                    }
                    if (GameCore.updateCount % 6 != 1) {
                        Render.drawSprite(17, 20 + 11 * editPos, 58 + cursorArrowOffset, 0, 0);
                    }
                    graphics.setColor(16777215);
                    int charWidth = Render.stringWidth(0, "W", 0);
                    for (int pos = 0; pos < 9; pos++) {
                        Render.drawText(graphics, 0, String.valueOf(nameChars[nameCodes[pos]]), 21 + 11 * pos, 58, 0, 3, -1);
                        graphics.fillRect(21 + 11 * pos - charWidth / 2, 58 + Render.sizes[0] / 2 + 1, charWidth, 1);
                    }
                    return;
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                paintSky(graphics);
                paintBackground(graphics);
                if (screenTicks >= 6) {
                    paintList(graphics);
                }
                if (GameCore.stateId == 19) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 116 - Render.sizes[1], 128, Render.sizes[1]);
                    if (language != 0) {
                        // Shows unlockedTricks out of 5 as a percentage, so 3 gives 60; language 0
                        // draws it at y 116 and the others at 113.
                        Render.drawText(graphics, 1, new StringBuffer().append(RaceScene.unlockedTricks * 100 / 5).append(GameCore.strings[106]).toString(), 64,
                                113, -1, 321, -1);
                        return;
                    }
                    Render.drawText(graphics, 1, new StringBuffer().append(RaceScene.unlockedTricks * 100 / 5).append(GameCore.strings[106]).toString(), 64, 116,
                            -1, 321, -1);
                    return;
                }
                break;
            case 20:
            case 21:
            case 22:
                paintSky(graphics);
                // The dialog screens draw their background and box 10 pixels higher and then
                // restore the translation.
                graphics.translate(0, -10);
                paintBackground(graphics);
                paintDialog(graphics);
                graphics.translate(0, 10);
                return;
            case 25:
                paintSky(graphics);
                paintBackground(graphics);
                paintMenu(graphics);
                paintTicker(graphics);
                break;
            case 99:
                // The loader shows a plain black screen while sprites load.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                return;
            default:
                break;
        }
    }

    /**
     * Cross-fades the sky through skyColors in order, wrapping after the ninth color. Each pair is
     * blended over steps 1 to 79, for example from (0, 80, 150) to (40, 40, 150) at step 40 giving
     * (20, 60, 150); the call at step 80 and the switch call leave the sky as it was.
     */
    public static void updateSky() {
        skyStep++;
        if (skyStep > 80) {
            fromRed = skyColors[skyIndex][0];
            fromGreen = skyColors[skyIndex][1];
            fromBlue = skyColors[skyIndex][2];
            skyIndex++;
            if (skyIndex >= skyColors.length) {
                skyIndex = 0;
            }
            toRed = skyColors[skyIndex][0];
            toGreen = skyColors[skyIndex][1];
            toBlue = skyColors[skyIndex][2];
            skyStep = 0;
            return;
        }
        if (skyStep < 80) {
            skyRed = (short) (fromRed + (toRed - fromRed) * skyStep / 80);
            skyGreen = (short) (fromGreen + (toGreen - fromGreen) * skyStep / 80);
            skyBlue = (short) (fromBlue + (toBlue - fromBlue) * skyStep / 80);
        }
    }

    /**
     * Packs 205 minus each sky component into an RGB int, with the subtraction done before the
     * shifts: sky (20, 60, 150) gives (185, 145, 55). Sky components stay between 0 and 150, so
     * each part stays between 55 and 205.
     */
    public static void setShadowColor() {
        shadowColor = 205 - skyRed << 16 | 205 - skyGreen << 8 | 205 - skyBlue;
        Render.backBuffer.setColor(shadowColor);
    }

    /**
     * Each band is 116 / bands + 1 tall, 24 for 5 bands and 6 for 20, so the bands cover 120
     * pixels and reach the bottom edge. Band b adds b * skyBandStep to each component, at most 150
     * + 76 = 226.
     */
    private static void paintSky(Graphics graphics) {
        updateSky();
        for (int band = 0; band < skyBands; band++) {
            graphics.setColor(skyRed + band * skyBandStep, skyGreen + band * skyBandStep, skyBlue + band * skyBandStep);
            graphics.fillRect(0, band * (116 / skyBands + 1), 128, 116 / skyBands + 1);
        }
    }

    /**
     * Draws all shadows first and then all fills, so a later shape's shadow lies under earlier
     * shapes. Shape k, in rows 3k to 3k + 2, is drawn once screenTicks exceeds k. The header title
     * follows the shapes once screenTicks reaches 9.
     */
    private static void paintBackground(Graphics graphics) {
        if (backgroundShapes[backgroundIndex] != null) {
            // Shadows first, then the shapes themselves, revealed one per tick.
            for (int row = 0; row < backgroundShapes[backgroundIndex].length; row += 3) {
                if (screenTicks > row / 3 && backgroundShapes[backgroundIndex][row][2] == 1) {
                    setShadowColor();
                    // A rounded rectangle or triangle casts the same shape 2 pixels lower, while a
                    // rectangle casts a 2-pixel strip along its bottom edge at y + height.
                    if (backgroundShapes[backgroundIndex][row][0] == 0) {
                        graphics.fillRoundRect(backgroundShapes[backgroundIndex][row + 1][0], backgroundShapes[backgroundIndex][row + 2][0] + 2, backgroundShapes[backgroundIndex][row + 1][1],
                                backgroundShapes[backgroundIndex][row + 2][1], backgroundShapes[backgroundIndex][row + 2][0], backgroundShapes[backgroundIndex][row + 2][1]);
                    } else if (backgroundShapes[backgroundIndex][row][0] == 1) {
                        graphics.fillRect(backgroundShapes[backgroundIndex][row + 1][0], backgroundShapes[backgroundIndex][row + 2][0] + backgroundShapes[backgroundIndex][row + 2][1],
                                backgroundShapes[backgroundIndex][row + 1][1], 2);
                    } else if (backgroundShapes[backgroundIndex][row][0] == 2) {
                        Render.fillTriangle(graphics, backgroundShapes[backgroundIndex][row + 1][0], backgroundShapes[backgroundIndex][row + 2][0] + 2, backgroundShapes[backgroundIndex][row + 1][1],
                                backgroundShapes[backgroundIndex][row + 2][1] + 2, backgroundShapes[backgroundIndex][row + 1][2], backgroundShapes[backgroundIndex][row + 2][2] + 2);
                    }
                }
            }
            for (int row = 0; row < backgroundShapes[backgroundIndex].length; row += 3) {
                if (screenTicks > row / 3) {
                    graphics.setColor(backgroundShapes[backgroundIndex][row][1]);
                    if (backgroundShapes[backgroundIndex][row][0] == 1) {
                        graphics.fillRect(backgroundShapes[backgroundIndex][row + 1][0], backgroundShapes[backgroundIndex][row + 2][0], backgroundShapes[backgroundIndex][row + 1][1],
                                backgroundShapes[backgroundIndex][row + 2][1]);
                    } else if (backgroundShapes[backgroundIndex][row][0] == 2) {
                        Render.fillTriangle(graphics, backgroundShapes[backgroundIndex][row + 1][0], backgroundShapes[backgroundIndex][row + 2][0], backgroundShapes[backgroundIndex][row + 1][1], backgroundShapes[backgroundIndex][row + 2][1],
                                backgroundShapes[backgroundIndex][row + 1][2], backgroundShapes[backgroundIndex][row + 2][2]);
                    } else if (backgroundShapes[backgroundIndex][row][0] == 0) {
                        // Rounded rectangles take their arc width and height from the same y row
                        // that gives their top and height.
                        graphics.fillRoundRect(backgroundShapes[backgroundIndex][row + 1][0], backgroundShapes[backgroundIndex][row + 2][0], backgroundShapes[backgroundIndex][row + 1][1],
                                backgroundShapes[backgroundIndex][row + 2][1], backgroundShapes[backgroundIndex][row + 2][0], backgroundShapes[backgroundIndex][row + 2][1]);
                    }
                }
            }
        }
        // State 15 draws its title 9 pixels above the usual single-line position.
        if (GameCore.stateId == 15) {
            if (titleTexts[GameCore.stateId] != -1 && screenTicks >= 9) {
                if (GameCore.stateId != 5 && GameCore.stateId != 7 && GameCore.stateId != 6) {
                    Render.drawText(graphics, 0, GameCore.strings[titleTexts[GameCore.stateId]].toUpperCase(), 64, titleBaseY + (headerHeight >> 1) - 3 - 9, -1, 3, -1);
                    return;
                }
                Render.drawText(graphics, 0, GameCore.strings[titleTexts[GameCore.stateId]].toUpperCase(), 64, titleBaseY + (headerHeight >> 1) - 3 - (Render.baselines[1] >> 1), -1, 3, -1);
                return;
            }
        } else if (titleTexts[GameCore.stateId] != -1 && screenTicks >= 9) {
            // States other than the map states 5 to 7 draw short titles centered in the header;
            // the map states draw theirs half a font-1 baseline and 3 pixels higher.
            if (GameCore.stateId != 5 && GameCore.stateId != 7 && GameCore.stateId != 6) {
                if (GameCore.strings[titleTexts[GameCore.stateId]].length() < 20) {
                    Render.drawText(graphics, 0, GameCore.strings[titleTexts[GameCore.stateId]].toUpperCase(), 64, titleBaseY + (headerHeight >> 1) - 3, -1, 3, -1);
                    return;
                }
                // Long titles are split in two lines at the first space after a third of the text.
                int splitAt = 0;
                // For a 24-character title the search starts at index 8. If no space follows,
                // splitAt stays 0 and the whole title goes on the lower line; otherwise the lower
                // line starts with the space.
                for (int pos = GameCore.strings[titleTexts[GameCore.stateId]].length() / 3; pos < GameCore.strings[titleTexts[GameCore.stateId]].length(); pos++) {
                    if (GameCore.strings[titleTexts[GameCore.stateId]].charAt(pos) == ' ') {
                        splitAt = pos;
                        break;
                    }
                }
                Render.drawText(graphics, 0, GameCore.strings[titleTexts[GameCore.stateId]].substring(0, splitAt).toUpperCase(), 64, titleBaseY + (headerHeight >> 1) - 3 - 5, -1, 3,
                        -1);
                Render.drawText(graphics, 0, GameCore.strings[titleTexts[GameCore.stateId]].substring(splitAt, GameCore.strings[titleTexts[GameCore.stateId]].length()).toUpperCase(), 64,
                        titleBaseY + (headerHeight >> 1) - 3 + 5, -1, 3, -1);
                return;
            }
            Render.drawText(graphics, 0, GameCore.strings[titleTexts[GameCore.stateId]].toUpperCase(), 64, titleBaseY + (headerHeight >> 1) - 3 - (Render.baselines[1] >> 1) - 3, -1, 3, -1);
            return;
        }
    }

    /**
     * The menu waits for the background reveal to finish, and screens without background shapes
     * draw no menu here.
     */
    private static void paintMenu(Graphics graphics) {
        if (backgroundShapes[backgroundIndex] != null && screenTicks > introSteps) {
            Menu.paint(graphics);
        }
    }

    /**
     * Reads keys for the current state, but only after the background reveal has finished and
     * while no map animation runs. Key 6 on a state with a backTargets entry leads there before
     * any per-state handling.
     */
    public static void handleInput() {
        if (screenTicks > introSteps && !animating) {
            if (backTargets[GameCore.stateId] != -1 && Controls.consumeKey((byte) 6, true)) {
                GameCore.requestState(backTargets[GameCore.stateId]);
                return;
            }
            switch (GameCore.stateId) {
                case 1:
                    Menu.update();
                    if (Menu.selected) {
                        // The picked menu index becomes the language, its strings load, and slot 2
                        // is saved after screen 3 is requested.
                        language = Menu.selectedIndex;
                        SaveData.loadStringSet((byte) 1);
                        GameCore.requestState(3);
                        SaveData.saveState(2);
                        return;
                    }
                    break;
                case 2:
                    Menu.update();
                    return;
                case 3:
                    Menu.update();
                    // Items whose target is -1 do nothing here.
                    if (Menu.selected && currentTargets[Menu.selectedIndex] != -1) {
                        GameCore.requestState(currentTargets[Menu.selectedIndex]);
                        return;
                    }
                    break;
                case 4:
                    Menu.update();
                    if (Menu.selected && currentTargets[Menu.selectedIndex] != -1) {
                        // Career, target 5, opens the intro dialog first if it has not been
                        // started yet.
                        if (currentTargets[Menu.selectedIndex] == 5) {
                            if (careerStarted) {
                                GameCore.requestState(5);
                                return;
                            }
                            GameCore.requestState(20);
                            return;
                        }
                        GameCore.requestState(currentTargets[Menu.selectedIndex]);
                        return;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                    // Key 6 walks the map back: from stage 0 to screen 3, from 1 to the mountain
                    // pick, from 2 to the route stage with the panel sliding off to the right, and
                    // from 3 to the route stage. Each return to stage 1 also restores the mode's
                    // ticker.
                    if (Controls.consumeKey((byte) 6, true)) {
                        switch (mapStage) {
                            case 0:
                                GameCore.requestState(3);
                                break;
                            case 1:
                                mapStage = 0;
                                titleAnim = 0;
                                // Going back to stage 0 slides the mountain home and moves the map
                                // out from x 0 to -128.
                                mountainOffsetTargetX = offsetHomeX;
                                mountainTargetX = 64;
                                slideTargetY = slideHome;
                                mapX = 0;
                                mapTargetX = -128;
                                break;
                            case 2:
                                mapStage = 1;
                                titleAnim = 0;
                                if (GameCore.stateId == 6) {
                                    setTicker(new StringBuffer().append(GameCore.strings[224]).append(RaceScene.challengeBests[mountain][route]).toString());
                                }
                                if (GameCore.stateId == 7) {
                                    if (RaceScene.extraFlags[mountain * 2 + route] == 0) {
                                        setTicker(new StringBuffer().append(GameCore.strings[228]).append(" -").toString());
                                    } else {
                                        setTicker(new StringBuffer().append(GameCore.strings[228]).append(RaceScene.extraFlags[mountain * 2 + route]).toString());
                                    }
                                }
                                panelTargetX = 128;
                                break;
                            case 3:
                                mapStage = 1;
                                titleAnim = 0;
                                // Backing out of the prompt leaves startConfirmed true, so the
                                // next prompt opens on the right option.
                                startConfirmed = true;
                                if (GameCore.stateId == 6) {
                                    setTicker(new StringBuffer().append(GameCore.strings[224]).append(RaceScene.challengeBests[mountain][route]).toString());
                                }
                                if (GameCore.stateId == 7) {
                                    if (RaceScene.extraFlags[mountain * 2 + route] == 0) {
                                        setTicker(new StringBuffer().append(GameCore.strings[228]).append(" -").toString());
                                        break;
                                    }
                                    setTicker(new StringBuffer().append(GameCore.strings[228]).append(RaceScene.extraFlags[mountain * 2 + route]).toString());
                                }
                                break;
                            default:
                                mapStage--;
                                titleAnim = 0;
                                break;
                        }
                    }
                    if (mapStage == 0) {
                        if (Controls.consumeKey((byte) 2, true) && !mapLoading) {
                            // Adding the count before the modulo keeps it non-negative. Selection
                            // wraps over the unlocked mountains 0..unlockedMountain. With two
                            // unlocked it toggles 0 and 1.
                            mountain = (mountain - 1 + (RaceScene.unlockedMountain + 1)) % (RaceScene.unlockedMountain + 1);
                            return;
                        }
                        if (Controls.consumeKey((byte) 3, true) && !mapLoading) {
                            mountain = (mountain + 1 + (RaceScene.unlockedMountain + 1)) % (RaceScene.unlockedMountain + 1);
                            return;
                        }
                        if (Controls.consumeKey((byte) 6, true)) {
                            GameCore.requestState(4);
                            return;
                        }
                        break;
                    }
                    if (mapStage == 1) {
                        // Keys 2 and 3 pick route 0 or 1 and keep the checkpoint index; both
                        // routes of each mountain have the same number of points, so the index
                        // stays in range.
                        if (Controls.consumeKey((byte) 2, true)) {
                            route = 0;
                            cursorTargetX = routePoints[mountain][route][checkpoint][0];
                            cursorTargetY = routePoints[mountain][route][checkpoint][1];
                            if (GameCore.stateId == 6) {
                                setTicker(new StringBuffer().append(GameCore.strings[224]).append(RaceScene.challengeBests[mountain][route]).toString());
                            }
                            if (GameCore.stateId == 7) {
                                if (RaceScene.extraFlags[mountain * 2 + route] == 0) {
                                    setTicker(new StringBuffer().append(GameCore.strings[228]).append(" -").toString());
                                    return;
                                }
                                setTicker(new StringBuffer().append(GameCore.strings[228]).append(RaceScene.extraFlags[mountain * 2 + route]).toString());
                                return;
                            }
                            break;
                        }
                        if (Controls.consumeKey((byte) 3, true)) {
                            route = 1;
                            cursorTargetX = routePoints[mountain][route][checkpoint][0];
                            cursorTargetY = routePoints[mountain][route][checkpoint][1];
                            if (GameCore.stateId == 6) {
                                setTicker(new StringBuffer().append(GameCore.strings[224]).append(RaceScene.challengeBests[mountain][route]).toString());
                            }
                            if (GameCore.stateId == 7) {
                                if (RaceScene.extraFlags[mountain * 2 + route] == 0) {
                                    setTicker(new StringBuffer().append(GameCore.strings[228]).append(" -").toString());
                                    return;
                                }
                                setTicker(new StringBuffer().append(GameCore.strings[228]).append(RaceScene.extraFlags[mountain * 2 + route]).toString());
                                return;
                            }
                            break;
                        }
                        if (Controls.consumeKey((byte) 0, true)) {
                            if (checkpoint > 0) {
                                checkpoint--;
                                cursorTargetX = routePoints[mountain][route][checkpoint][0];
                                cursorTargetY = routePoints[mountain][route][checkpoint][1];
                                return;
                            }
                            break;
                        }
                        if (Controls.consumeKey((byte) 1, true)) {
                            // The last point of a route has no marker, so checkpoint stops at
                            // length - 2: a four-point route allows 0, 1 and 2.
                            if (checkpoint < routePoints[mountain][route].length - 2) {
                                checkpoint++;
                                cursorTargetX = routePoints[mountain][route][checkpoint][0];
                                cursorTargetY = routePoints[mountain][route][checkpoint][1];
                                return;
                            }
                            break;
                        }
                        if (!Controls.consumeKey((byte) 5, true) && !Controls.consumeKey((byte) 4, true)) {
                            break;
                        }
                        // Career shows the course panel sliding in from x 128 to 0 before the
                        // start prompt.
                        if (GameCore.stateId != 6 && GameCore.stateId != 7) {
                            mapStage = 2;
                            titleAnim = 0;
                            panelX = 128;
                            panelTargetX = 0;
                            return;
                        }
                        // Modes 6 and 7 skip the panel and go straight to the prompt; the panel
                        // targets are still moved out to -128.
                        mapStage = 3;
                        panelX = 0;
                        panelTargetX = -128;
                        startConfirmed = true;
                        return;
                    }
                    if (mapStage == 2) {
                        if (!Controls.consumeKey((byte) 5, true) && !Controls.consumeKey((byte) 4, true)) {
                            break;
                        }
                        mapStage = 3;
                        panelX = 0;
                        panelTargetX = -128;
                        startConfirmed = true;
                        return;
                    }
                    if (mapStage == 3) {
                        if (!Controls.consumeKey((byte) 2, true) && !Controls.consumeKey((byte) 3, true)) {
                            if (!Controls.consumeKey((byte) 5, true) && !Controls.consumeKey((byte) 4, true)) {
                                break;
                            }
                            if (startConfirmed) {
                                // The level index combines mountain and route as mountain * 2 +
                                // route, so mountain 1 with route 1 is level 3; state 117 is then
                                // requested.
                                RaceScene.currentLevel = mountain * 2 + route;
                                GameCore.requestState(117);
                                return;
                            }
                            mapStage = 1;
                            titleAnim = 0;
                            return;
                        }
                        startConfirmed = !startConfirmed;
                        return;
                    }
                    break;
                case 8:
                    Menu.update();
                    if (Menu.selected) {
                        // A -1 target clears the selection, so the menu stays open.
                        if (menuTargets[GameCore.stateId][Menu.selectedIndex] == -1) {
                            Menu.selected = false;
                            return;
                        }
                        GameCore.requestState(menuTargets[GameCore.stateId][Menu.selectedIndex]);
                        return;
                    }
                    break;
                case 9:
                    {
                        Menu.update();
                        if (Menu.selected) {
                            // The last item, which setupMenu fills from table entry 2, opens the
                            // language screen 15.
                            if (Menu.selectedIndex == currentItemCount - 1) {
                                GameCore.requestState(15);
                                return;
                            }
                            break;
                        }
                        if (Menu.optionChanged && Controls.vibrateOption && Menu.selectedIndex == 0) {
                            // Option value 0 allows vibration, and a short vibration follows when
                            // it is switched on.
                            Controls.vibrateAllowed = Menu.optionValues[0] == 0;
                            if (Controls.vibrateAllowed) {
                                Controls.vibrate();
                                return;
                            }
                        }
                        break;
                    }
                case 10:
                    if (cheatEnabled) {
                        System.out.println("**********************Cheat Mode key");
                        // The count advances only when the key the sequence expects next is
                        // reported; any call without it sets the count back to 0.
                        if (Controls.consumeKey((byte) 0, false) && cheatSequence[cheatProgress] == 0 || Controls.consumeKey((byte) 1, false) && cheatSequence[cheatProgress] == 1
                                || Controls.consumeKey((byte) 2, false) && cheatSequence[cheatProgress] == 2 || Controls.consumeKey((byte) 3, false) && cheatSequence[cheatProgress] == 3) {
                            cheatProgress++;
                        } else {
                            cheatProgress = 0;
                        }
                        System.out.println(new StringBuffer()
                                .append("***********************************ms_iCheatCorrectPresses:").append(cheatProgress)
                                .toString());
                        // After all 12 presses the cheat is enabled and the count restarts at 0.
                        if (cheatProgress == cheatSequence.length) {
                            enableCheat();
                            cheatProgress = 0;
                            System.out.println("***********************************CheatOn");
                            return;
                        }
                    }
                    break;
                case 12:
                case 13:
                    updateConfirm();
                    break;
                case 14:
                    if (editingName) {
                        // While editing, key 5 or 4 confirms the name, key 6 cancels the edit, and
                        // keys 2 and 3 move the slot, wrapping between 0 and 8.
                        if (!Controls.consumeKey((byte) 5, true) && !Controls.consumeKey((byte) 4, true)) {
                            if (Controls.consumeKey((byte) 6, true)) {
                                editingName = false;
                                return;
                            }
                            if (Controls.consumeKey((byte) 2, true)) {
                                editPos--;
                                if (editPos < 0) {
                                    editPos = 8;
                                    return;
                                }
                                break;
                            }
                            if (Controls.consumeKey((byte) 3, true)) {
                                editPos++;
                                if (editPos > 8) {
                                    editPos = 0;
                                    return;
                                }
                            }
                            break;
                        }
                        // A blank name cannot be confirmed; editing continues.
                        if (nameBlank) {
                            return;
                        }
                        // The name is rebuilt from the nine codes, so it is exactly 9 characters
                        // including any spaces.
                        char[] name = new char[9];
                        for (int pos = 0; pos < 9; pos++) {
                            name[pos] = nameChars[nameCodes[pos]];
                        }
                        playerName = new String(name);
                        editingName = false;
                        return;
                    }
                    // Leaving the profile screen with key 6 saves slot 1 after screen 3 is
                    // requested.
                    if (Controls.consumeKey((byte) 6, true)) {
                        GameCore.requestState(3);
                        SaveData.saveState(1);
                        return;
                    }
                    if (!Controls.consumeKey((byte) 4, true) && !Controls.consumeKey((byte) 5, true)) {
                        break;
                    }
                    if (nameMenuRow == 0) {
                        editingName = true;
                        editPos = 0;
                        Controls.leftSoftKeyIcon = 0;
                        Controls.rightSoftKeyIcon = 2;
                        int pos = 0;
                        try {
                            // Convert the current name to alphabet indexes.
                            for (; pos < 9; pos++) {
                                // The character A (65) maps to 1 and Z to 26, and the other three
                                // symbols and the space are overridden below. A name shorter than
                                // 9 characters throws at its end; the exception is caught, and the
                                // later slots keep their previous codes.
                                nameCodes[pos] = playerName.charAt(pos) - 64;
                                if (playerName.charAt(pos) == '?') {
                                    nameCodes[pos] = 27;
                                }
                                if (playerName.charAt(pos) == '!') {
                                    nameCodes[pos] = 28;
                                }
                                if (playerName.charAt(pos) == '-') {
                                    nameCodes[pos] = 29;
                                }
                                if (playerName.charAt(pos) == ' ') {
                                    nameCodes[pos] = 0;
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("").append(ex.toString()).toString());
                        }
                    }
                    if (nameMenuRow == 2) {
                        // Continuing without a profile opens the intro dialog 20, and with one
                        // returns to screen 3; slot 1 is saved either way.
                        GameCore.requestState(!hasProfile ? 20 : 3);
                        SaveData.saveState(1);
                        return;
                    }
                    break;
                case 15:
                    Menu.update();
                    if (Menu.selected) {
                        GameCore.requestState(9);
                        // The options screen's language pick loads the matching strings and
                        // returns to the options menu 9.
                        language = Menu.selectedIndex;
                        SaveData.loadStringSet((byte) 1);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Resets the list and sizes its rows, each a label line above a value line, so the row height
     * is the two fonts' heights added. At most 3 rows show: a 63-pixel box with heights 10 and 12
     * fits 63 / 22 = 2. The label and value arrays are created once with 15 slots and reused.
     */
    public static void initList(int x, int y, int width, int height, int labelFont, int valueFont) {
        listY = y;
        listX = x;
        listWidth = width;
        listHeight = height;
        listLabelFont = labelFont;
        listValueFont = valueFont;
        listCount = 0;
        listScroll = 0;
        listRowHeight = Render.sizes[labelFont] + Render.sizes[valueFont];
        listVisible = height / listRowHeight > 3 ? 3 : height / listRowHeight;
        if (listLabels == null) {
            listLabels = new String[15];
        }
        if (listValues == null) {
            listValues = new String[15];
        }
    }

    /**
     * Appends at listCount; initList resets the count, and the arrays hold 15 rows.
     */
    private static void addListRow(String label, String value) {
        listLabels[listCount] = label;
        listValues[listCount] = value;
        listCount++;
    }

    /**
     * Keys 0 and 1 move one row up or down, held between 0 and listCount - listVisible; ten rows
     * with two visible allow offsets 0 to 8.
     */
    public static void scrollList() {
        if (Controls.consumeKey((byte) 0, true)) {
            listScroll--;
            if (listScroll < 0) {
                listScroll = 0;
                return;
            }
        } else if (Controls.consumeKey((byte) 1, true)) {
            listScroll++;
            if (listScroll >= listCount - listVisible) {
                listScroll = listCount - listVisible;
            }
        }
    }

    /**
     * Draws listVisible rows from listScroll, centered in the box: with height 63, two rows of 22
     * leave padding (63 - 44) / 2 = 9. Labels are left-aligned at listX and values right-aligned
     * at listX + listWidth one label height lower, and rows from index 5 on pass the 256 flag.
     */
    public static void paintList(Graphics graphics) {
        int row = listScroll;
        int padding = (listHeight - listVisible * listRowHeight) / 2;
        int rowY = listY + padding;
        for (int k = 0; k < listVisible; k++) {
            Render.drawText(graphics, listLabelFont, listLabels[row], listX, rowY, -1, 20, -1);
            Render.drawText(graphics, listValueFont, listValues[row], listX + listWidth, rowY + Render.sizes[listLabelFont], -1, 0x18 | (row >= 5 ? 256 : 0), -1);
            rowY += listRowHeight;
            row++;
        }
        if (GameCore.updateCount % 6 >= 2) {
            // The up arrow shows while rows are hidden above and the down arrow while rows remain
            // below, both blinking on 4 of every 6 updates.
            if (listScroll > 0) {
                Render.drawSprite(16, listX + listWidth / 2, listY + 2, 0, 0);
            }
            if (listScroll + listVisible < listCount) {
                Render.drawSprite(17, listX + listWidth / 2, listY + listHeight - 3, 0, 0);
            }
        }
    }

    /**
     * Lays out the prompt text into the shared buffers and sizes the box as 14 + text lines + one
     * option line + 14. For example, 2 lines at 10 with options at 12 give 60, so a center of 70
     * puts the top at 40 and the options at 40 + 60 - 7 - 12 = 81.
     */
    public static void initConfirm(int centerY, int textId, int textFontId, int optionFontId, boolean yesOnLeft, boolean defaultYes) {
        confirmTextFont = textFontId;
        confirmOptionFont = optionFontId;
        confirmDone = false;
        confirmYes = defaultYes;
        yesFirst = yesOnLeft;
        singleText[0] = (short) textId;
        lineBreaks[0] = 0;
        byte lines = Render.layoutText(singleText, lineBreaks, 120, textFontId, -1);
        confirmHeight = 14 + Render.sizes[textFontId] * lines + Render.sizes[optionFontId] + 14;
        confirmY = centerY - confirmHeight / 2;
        confirmOptionsY = confirmY + confirmHeight - 7 - Render.sizes[confirmOptionFont];
    }

    /**
     * Keys 2 and 3 flip the choice and key 4 or 5 finishes it; update reads the result through
     * confirmDone and confirmYes.
     */
    public static void updateConfirm() {
        if (!Controls.consumeKey((byte) 2, true) && !Controls.consumeKey((byte) 3, true)) {
            if (Controls.consumeKey((byte) 4, true) || Controls.consumeKey((byte) 5, true)) {
                confirmDone = true;
            }
            return;
        }
        confirmYes = !confirmYes;
    }

    /**
     * The left option is string 42 when yesFirst is set and 43 otherwise. leftMarked is 1 when
     * yesFirst equals confirmYes, and the arrows sit at x 32 or 96 around whichever option carries
     * the 256 flag.
     */
    public static void paintConfirm(Graphics graphics) {
        paintBanner(graphics, confirmY + 3, confirmHeight);
        Render.drawWrapped(graphics, singleText, lineBreaks, 64, confirmY + 7 + (Render.baselines[1] >> 2), 120, confirmTextFont, -1, Render.sizes[confirmTextFont], 17, false);
        int leftMarked = yesFirst && confirmYes || !yesFirst && !confirmYes ? 1 : 0;
        Render.drawText(graphics, confirmOptionFont, GameCore.strings[yesFirst ? 42 : 43].toUpperCase(), 32, confirmOptionsY + Render.baselines[confirmOptionFont], -1, 3 | (leftMarked != 0 ? 256 : 0), -1);
        int rightMarked = leftMarked == 0 ? 1 : 0;
        Render.drawText(graphics, confirmOptionFont, GameCore.strings[!yesFirst ? 42 : 43].toUpperCase(), 96, confirmOptionsY + Render.baselines[confirmOptionFont], -1, 3 | (rightMarked != 0 ? 256 : 0), -1);
        if (GameCore.updateCount % 6 >= 2) {
            Render.drawSprite(14, 32 + (rightMarked != 0 ? 64 : 0) - 16, confirmOptionsY + Render.baselines[confirmOptionFont], 0, 0);
            Render.drawSprite(15, 32 + (rightMarked != 0 ? 64 : 0) + 16 - 2, confirmOptionsY + Render.baselines[confirmOptionFont], 0, 0);
        }
    }

    /**
     * Draws a black band of the given height over a shadow-colored copy 2 pixels lower. A triangle
     * above the band rises 7 pixels toward the right edge and one below dips 3 pixels toward it.
     */
    public static void paintBanner(Graphics graphics, int top, int height) {
        setShadowColor();
        graphics.fillRect(0, top + 2, 128, height);
        Render.fillTriangle(graphics, 0, top + height + 2, 128, top + height + 3 + 2, 128, top + height + 2);
        graphics.setColor(0);
        Render.fillTriangle(graphics, 0, top, 128, top - 7, 128, top);
        graphics.fillRect(0, top, 128, height);
        Render.fillTriangle(graphics, 0, top + height, 128, top + height + 3, 128, top + height);
    }

    /**
     * Adds ten rows: five fixed control pairs, four trick rows that show their value only once
     * unlockedTricks exceeds the row index, and a last row that needs more than 4. Locked rows
     * keep their label and show string 105, so with unlockedTricks 2 only trick rows 0 and 1 are
     * filled in.
     */
    public static void fillControls() {
        for (int row = 0; row < 5; row++) {
            addListRow(GameCore.strings[controlTexts[row][0]], GameCore.strings[controlTexts[row][1]]);
        }
        for (int row = 0; row < 4; row++) {
            if (RaceScene.unlockedTricks > row) {
                addListRow(GameCore.strings[controlTexts[5 + row][0]], GameCore.strings[controlTexts[5 + row][1]]);
            } else {
                addListRow(GameCore.strings[controlTexts[5 + row][0]], GameCore.strings[105]);
            }
        }
        if (RaceScene.unlockedTricks > 4) {
            addListRow(GameCore.strings[101], GameCore.strings[102]);
            return;
        }
        addListRow(GameCore.strings[101], GameCore.strings[105]);
    }

    /**
     * Requests the sprite list shared by the map, profile and loader screens and sets set 5's
     * palettes to 0, 1, 0.
     */
    private static void loadMapSprites() {
        Render.loadSprites(new short[]{4, 5, 6, 8, 9, 10, 53, 40, 34});
        Render.setPalettes(5, new byte[]{0, 1, 0});
    }

    private static void paintMap(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(mapX, mapY, 128, 65);
        Render.drawFrame(graphics, mapX, mapY, 128, 65);
        Render.drawSprite(25 + mountain, mapX, mapY, 0, 0);
        for (int side = 0; side < 2; side++) {
            for (int point = 0; point < routePoints[mountain][side].length - 1; point++) {
                // The selected route pulses: the blend amount is ((updateCount + 6 - point) & 7) *
                // 32, between 0 and 224, so at updateCount 10 point 0 gets 0 and point 1 gets 224,
                // and the pulse travels along the route. The other route is drawn in plain
                // 16777215.
                graphics.setColor(side == route ? Render.blendColor(16777215, 16711680, (GameCore.updateCount + (6 - point) & 7) * 32) : 16777215);
                graphics.drawLine(routePoints[mountain][side][point][0] + mapX, mapY + routePoints[mountain][side][point][1], routePoints[mountain][side][point + 1][0] + mapX,
                        mapY + routePoints[mountain][side][point + 1][1]);
                graphics.drawLine(routePoints[mountain][side][point][0] + 1 + mapX, mapY + routePoints[mountain][side][point][1],
                        routePoints[mountain][side][point + 1][0] + 1 + mapX, mapY + routePoints[mountain][side][point + 1][1]);
                graphics.drawLine(routePoints[mountain][side][point][0] + mapX, mapY + routePoints[mountain][side][point][1] + 1,
                        routePoints[mountain][side][point + 1][0] + mapX, mapY + routePoints[mountain][side][point + 1][1] + 1);
                graphics.drawLine(routePoints[mountain][side][point][0] + 1 + mapX, mapY + routePoints[mountain][side][point][1] + 1,
                        routePoints[mountain][side][point + 1][0] + 1 + mapX, mapY + routePoints[mountain][side][point + 1][1] + 1);
            }
        }
        graphics.setColor(16777215);
        graphics.fillRect(mapX, mapY, 128, 1);
        graphics.fillRect(mapX, mapY + 65 - 1, 128, 1);
        graphics.setColor(0);
        graphics.fillRect(mapX, mapY + 1, 128, 1);
        graphics.fillRect(mapX, mapY + 65 - 2, 128, 1);
        for (int side = 0; side < 2; side++) {
            for (int point = 0; point < routePoints[mountain][side].length; point++) {
                // Point 0 is the course start and shows cleared or not. Middle points are mission
                // markers, shown only in career mode. The final point has no marker.
                if (point == 0) {
                    // In mode 7 the start counts as cleared when extraFlags is 1; in the other
                    // modes the best distance must reach the target.
                    int cleared = 0;
                    if (GameCore.stateId == 7) {
                        if (RaceScene.extraFlags[mountain * 2 + side] == 1) {
                            cleared = 1;
                        }
                    } else if (RaceScene.bestDistances[mountain * 2 + side] >= RaceScene.targetDistances[mountain * 2 + side]) {
                        cleared = 1;
                        // On the second route, clearing also needs a non-zero unlockedFlags entry
                        // for the mountain.
                        if (side == 1 && RaceScene.unlockedFlags[mountain] == 0) {
                            cleared = 0;
                        }
                    }
                    if (cleared != 0) {
                        // Sprite 42 marks a cleared start and 46 an uncleared one.
                        Render.drawSprite(42, routePoints[mountain][side][point][0] + mapX, mapY + routePoints[mountain][side][point][1], 0, 0);
                    } else {
                        Render.drawSprite(46, routePoints[mountain][side][point][0] + mapX, mapY + routePoints[mountain][side][point][1], 0, 0);
                    }
                } else if (point != routePoints[mountain][side].length - 1 && GameCore.stateId == 5) {
                    // Mission markers start at point 1, so mission i sits at point i + 1.
                    if (RaceScene.completedMissions[mountain * 2 + side][point - 1]) {
                        // Sprite 45 marks a completed mission and 44 an open one.
                        Render.drawSprite(45, routePoints[mountain][side][point][0] + mapX, mapY + routePoints[mountain][side][point][1], 0, 0);
                    } else {
                        Render.drawSprite(44, routePoints[mountain][side][point][0] + mapX, mapY + routePoints[mountain][side][point][1], 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Resets the shared break buffer, lays out the whole dialog and starts dialogOpenAnim at the
     * full height, so the box opens from zero height.
     */
    private static void openDialog(int dialogId) {
        for (int i = 0; i < lineBreaks.length; i++) {
            lineBreaks[i] = 0;
        }
        dialogOpening = true;
        dialogClosing = false;
        dialog = dialogId;
        dialogPage = 0;
        layoutDialog(dialogId, true);
        dialogOpenAnim = dialogHeight;
    }

    /**
     * With full set, every page is laid out from last to first, so the shared lineBreaks and
     * dialogLines end up holding page 0, the first page shown. Without it, only the current page
     * is laid out again.
     */
    private static void layoutDialog(int dialogId, boolean full) {
        int maxLines = -1;
        if (full) {
            // Size the box for the longest page of the dialog.
            for (int page = dialogTexts[dialogId].length - 1; page >= 0; page--) {
                dialogLines = Render.layoutText(dialogTexts[dialogId][page], lineBreaks, dialogTextWidth, 1, -1);
                if (dialogLines > maxLines) {
                    maxLines = dialogLines;
                }
            }
            // Lines * (height - 2) + 2, so three lines at height 12 give 32.
            dialogTextHeight = maxLines * (Render.sizes[1] - 2) + 2;
            // The box is at least half the portrait's height, and shorter text is padded to center
            // it; 16 pixels are then added and the box is centered below the header. For example,
            // text height 32 with a half-portrait of 40 gives height 56 and top 25 + (91 - 56) / 2
            // = 42.
            if (dialogTextHeight < portraitHalfHeight) {
                dialogHeight = portraitHalfHeight;
                dialogPadding = (portraitHalfHeight - dialogTextHeight) / 2;
            } else {
                dialogHeight = dialogTextHeight;
                dialogPadding = 0;
            }
            dialogHeight += 16;
            dialogTop = 3 + headerHeight + (116 - (3 + headerHeight) - dialogHeight) / 2;
            dialogCenterY = dialogTop + dialogHeight / 2;
            portraitSlide = 128;
        } else {
            dialogLines = Render.layoutText(dialogTexts[dialogId][dialogPage], lineBreaks, dialogTextWidth, 1, -1);
        }
        int pageHeight = dialogLines * (Render.sizes[1] - 2) + 2;
        // Each page is centered inside the tallest page's text height: a 1-line page of 12 in a
        // 32-pixel area starts 10 pixels lower.
        dialogTextY = dialogTop + 8 + dialogPadding + (dialogTextHeight - pageHeight) / 2;
    }

    /**
     * Runs in three phases. While opening, the visible height grows as dialogOpenAnim shrinks by
     * 7/8 per tick. At rest the portrait slides in as portraitSlide halves to 0. While closing,
     * the portrait slides out first and then the box shrinks until update sees dialogHeight reach
     * 0.
     */
    private static void paintDialog(Graphics graphics) {
        int shownHeight = dialogHeight;
        int portraitY;
        if (dialogOpening) {
            shownHeight = dialogHeight - dialogOpenAnim;
            for (int step = 0; step < GameCore.tickDelta; step++) {
                dialogOpenAnim = dialogOpenAnim * 7 / 8;
            }
            if (dialogOpenAnim <= 0) {
                dialogOpening = false;
            }
            portraitY = dialogCenterY + shownHeight / 2;
        } else if (dialogClosing) {
            shownHeight = dialogHeight;
            // While closing, portraitSlide doubles up to 128, a 0 being bumped to 1 first, and the
            // box starts shrinking only once the slide has reached 64: 1, 2, 4 and so on.
            if (portraitSlide >= 64) {
                for (int step = 0; step < GameCore.tickDelta; step++) {
                    dialogHeight = dialogHeight * 7 / 8;
                }
            }
            portraitY = dialogCenterY + shownHeight / 2;
            if (portraitSlide == 0) {
                portraitSlide = 1;
            } else {
                portraitSlide = Math.min(128, portraitSlide * 2);
            }
        } else {
            portraitY = dialogCenterY + shownHeight / 2;
            // At rest portraitSlide halves each frame, 128, 64, 32 and down to 0, and the text at
            // x 4 - portraitSlide slides in with it.
            portraitSlide /= 2;
            if (portraitSlide < 0) {
                portraitSlide = 0;
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, dialogCenterY - shownHeight / 2 + 5, 128, shownHeight);
        setShadowColor();
        graphics.fillRect(0, dialogCenterY + (shownHeight >> 1), 128, 7);
        int portrait;
        Render.drawSprite(portrait = 32 + dialogSpeakers[dialog][dialogPage], 128 + portraitSlide, portraitY - 5, 0, 0);
        int nameY = dialogCenterY + shownHeight / 3 - 3;
        String speakerName = GameCore.strings[218 + dialogSpeakers[dialog][dialogPage]];
        // When the speaker is the player's skater, the edited player name replaces the speaker's
        // default name.
        if (portrait - 32 == skater) {
            speakerName = playerName;
        }
        Render.drawText(graphics, 1, speakerName, 128 + portraitSlide - 1, nameY - 1 + 10, -1, 584, -1);
        if (!dialogOpening) {
            Render.drawWrapped(graphics, dialogTexts[dialog][dialogPage], lineBreaks, 4 - portraitSlide, dialogTextY, dialogTextWidth, 1, -1, Render.sizes[1] - 2, 20, false);
        }
    }

    /**
     * Restarts the scroll and measures the new text in font 1 so paintTicker can choose between
     * centering and scrolling.
     */
    private static void setTicker(String text) {
        tickerOffset = 0;
        tickerText = text;
        tickerWidth = Render.stringWidth(1, tickerText, -1);
    }

    /**
     * Text narrower than 88 pixels is centered; wider text scrolls left 2 pixels per tick from x
     * 20 and wraps its offset by its own width. The two 20-pixel fills at the ends leave an
     * 88-pixel window, the same width as that threshold.
     */
    private static void paintTicker(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 116 - tickerHeight, 128, tickerHeight);
        if (tickerWidth < 88) {
            Render.drawText(graphics, 1, tickerText, 64, 116 - (tickerHeight >> 1), -1, 3, -1);
        } else {
            Render.drawText(graphics, 1, tickerText, 20 - tickerOffset, 116 - (tickerHeight >> 1), -1, 6, -1);
            tickerOffset += GameCore.tickDelta * 2;
            while (tickerOffset >= tickerWidth) {
                tickerOffset -= tickerWidth;
            }
        }
        graphics.fillRect(0, 116 - tickerHeight, 20, tickerHeight);
        graphics.fillRect(108, 116 - tickerHeight, 20, tickerHeight);
    }

    /**
     * Adds the best distances of the six courses, two per mountain for mountains 0 to 2.
     */
    private static int totalScore() {
        int total = 0;
        for (int course = 0; course < 6; course++) {
            total += RaceScene.bestDistances[course];
        }
        return total;
    }

    /**
     * Counts completed missions over all six courses, using each course's mission list length.
     */
    private static int totalMissionsDone() {
        int total = 0;
        for (int course = 0; course < 6; course++) {
            for (int mission = 0; mission < RaceScene.missionData[course].length; mission++) {
                if (RaceScene.completedMissions[course][mission]) {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * Completed missions on course mountainIndex * 2 + side; paintCoursePanel compares this count
     * with the course's mission total.
     */
    public static int countMissionsDone(int mountainIndex, int side) {
        int count = 0;
        for (int mission = 0; mission < RaceScene.missionData[mountainIndex * 2 + side].length; mission++) {
            if (RaceScene.completedMissions[mountainIndex * 2 + side][mission]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Missions still open on both routes of the current mountain, used in the career hint text.
     */
    private static int missionsLeft() {
        int count = 0;
        for (int side = 0; side < 2; side++) {
            for (int mission = 0; mission < RaceScene.completedMissions[mountain * 2 + side].length; mission++) {
                if (!RaceScene.completedMissions[mountain * 2 + side][mission]) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void paintCoursePanel(Graphics graphics, int offsetX, int top) {
        // The mission total comes from the selected course's mission list. The check sprites mark
        // all missions done and the target score reached.
        int missionCount = RaceScene.missionData[mountain * 2 + route].length;
        // The panel is 112 wide from 8 + offsetX: a header row with string 80 and the done/total
        // count, then strings 81, 83 and 84 with the target and best distances right-aligned
        // before a 14-pixel check column.
        graphics.setColor(0);
        graphics.fillRect(8 + offsetX, top, 112, statsPanelHeight);
        Render.drawText(graphics, 1, GameCore.strings[80], 11 + offsetX, top + statsHeaderHeight / 2, -1, 6, -1);
        Render.drawText(graphics, 1, new StringBuffer().append(countMissionsDone(mountain, route)).append("/").append(missionCount).toString(),
                8 + offsetX + 112 - 14 - 3, top + statsHeaderHeight / 2, -1, 10, -1);
        int rowY = statsBodyY + (Render.baselines[1] >> 2);
        Render.drawText(graphics, 1, GameCore.strings[81], 11 + offsetX, top + rowY, -1, 20, -1);
        int targetY = rowY + Render.sizes[1];
        Render.drawText(graphics, 1, GameCore.strings[83], 11 + offsetX, top + targetY, -1, 20, -1);
        Render.drawText(graphics, 1, String.valueOf(RaceScene.targetDistances[mountain * 2 + route]), 8 + offsetX + 112 - 14 - 3, top + targetY, -1, 24, -1);
        int scoreY = targetY + Render.sizes[1];
        Render.drawText(graphics, 1, GameCore.strings[84], 11 + offsetX, top + scoreY, -1, 20, -1);
        Render.drawText(graphics, 1, String.valueOf(RaceScene.bestDistances[mountain * 2 + route]), 8 + offsetX + 112 - 14 - 3, top + scoreY, -1, 24, -1);
        if (countMissionsDone(mountain, route) == missionCount) {
            Render.drawSprite(49, 113 + offsetX, top + statsHeaderHeight / 2, 0, 0);
        }
        if (RaceScene.bestDistances[mountain * 2 + route] >= RaceScene.targetDistances[mountain * 2 + route]) {
            Render.drawSprite(49, 113 + offsetX, top + statsHeaderHeight + statsBodyHeight / 2, 0, 0);
        }
        graphics.setColor(8421504);
        graphics.drawRect(8 + offsetX, top, 111, statsPanelHeight - 1);
        graphics.fillRect(8 + offsetX, top + statsHeaderHeight, 112, 1);
        graphics.fillRect(8 + offsetX + 112 - 14, top, 1, statsPanelHeight);
    }

    private static void enableCheat() {
        // The cheat restarts the career from the first mountain with no hidden item found, so
        // each second route is locked again.
        // Completion 5 unlocks all control rows and the bonus costume.
        RaceScene.unlockedMountain = 0;
        // careerStarted and hasProfile are cleared, so the next career visit starts with the intro
        // dialog and the profile screen continues to it.
        careerStarted = false;
        hasProfile = false;
        RaceScene.unlockedTricks = 5;
        unlockedCostume = bonusCostume;
        cheatActive = true;
        for (int i = 0; i < RaceScene.unlockedFlags.length; i++) {
            RaceScene.unlockedFlags[i] = 0;
        }
    }
}
