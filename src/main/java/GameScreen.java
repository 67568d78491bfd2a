import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
   public static byte lastMenuState = 0;

   public static final int SCREEN_WIDTH = 240;
   public static final int SCREEN_HEIGHT = 320;
   protected static final Font smallFont = Font.getFont(0, 0, 8);
   public static final int KEY_UP = -1;
   public static final int KEY_DOWN = -2;
   public static final int KEY_LEFT = -3;
   public static final int KEY_RIGHT = -4;
   public static final int KEY_SOFT_LEFT = -6;
   public static final int KEY_SOFT_RIGHT = -7;
   public static final int KEY_FIRE = -5;
   public static final byte KEY_0 = 48;
   public static final byte KEY_1 = 49;
   public static final byte KEY_2 = 50;
   public static final byte KEY_3 = 51;
   public static final byte KEY_4 = 52;
   public static final byte KEY_5 = 53;
   public static final byte KEY_6 = 54;
   public static final byte KEY_7 = 55;
   public static final byte KEY_8 = 56;
   public static final byte KEY_9 = 57;
   public static final byte KEY_STAR = '*';
   public static final byte KEY_POUND = '#';
   protected static final byte STATE_SPLASH_A = -3;
   protected static final byte STATE_SPLASH_B = -2;
   protected static final byte STATE_SPLASH_C = -1;
   protected static final byte STATE_SPLASH_D = 0;
   protected static final byte STATE_LOADING = 1;
   protected static final byte STATE_INTRO = 2;
   protected static final byte STATE_GAME_MENU = 3;
   protected static final byte STATE_SETTINGS = 4;
   protected static final byte STATE_HELP = 5;
   protected static final byte STATE_ABOUT = 6;
   protected static final byte STATE_PLAY = 7;
   protected static final byte STATE_8 = 8;
   protected static final byte STATE_9 = 9;
   protected static final byte STATE_DIALOG = 10;
   protected static final byte STATE_PAUSE = 11;
   protected static final byte STATE_BOSS = 12;
   protected static final byte STATE_STAGE_START = 14;
   protected static final byte STATE_WIPE = 15;
   protected static final byte STATE_CREDITS = 16;
   protected static final byte STATE_OPENING = 17;
   protected static final byte STATE_ENDING_SCROLL = 18;
   protected static final byte STATE_DEFEATED = 19;
   protected static final byte STATE_CONTINUE = 20;
   protected static final byte STATE_THANKS = 21;
   protected static final byte STATE_STORY_TEXT = 22;
   protected static final byte STATE_MAIN_PANEL = 23;
   protected static final byte STATE_STATUS_PANEL = 24;
   protected static final byte STATE_ITEM_PANEL = 25;
   protected static final byte STATE_EQUIP_PANEL = 26;
   protected static final byte STATE_EQUIP_ACTIONS = 27;
   protected static final byte STATE_SLOT_PANEL = 28;
   protected static final byte STATE_SKILL_PANEL = 29;
   protected static final byte STATE_SAVE_PANEL = 30;
   protected static final byte STATE_LOAD_PANEL = 31;
   protected static final byte STATE_SLOT_SELECT = 32;
   protected static final byte STATE_MUSIC_PROMPT = 33;
   protected static final byte STATE_LOADING_PROGRESS = 34;
   protected static final byte STATE_QUEST_LIST = 35;
   protected static final byte STATE_QUEST_DETAIL = 36;
   protected static final byte STATE_37 = 37;
   protected static final byte STATE_38 = 38;
   protected static final byte STATE_FOCUS_PANEL = 39;
   protected static final byte STATE_LIST_DIALOG = 40;
   protected static final byte STATE_41 = 41;
   protected static final byte STATE_FADE_IN = 42;
   protected static final byte STATE_TUTORIAL = 43;
   static MusicPlayer musicPlayer = new MusicPlayer();
   static Collision effectLayer = new Collision();
   String[] attributeTabNames = new String[]{"属性", "装备", "物品", "任务", "存档"};
   String[] itemActionNames = new String[]{"查看", "使用", "分解", "丢弃", "取消"};
   String[] equipActionNames = new String[]{"查看", "丢弃", "取消"};
   /**
    * The game starts on the first splash screen.
    */
   static byte currentState = -3;
   static byte previousState = -3;
   static int stateTimer = 0;
   static int menuCursor = 0;
   static boolean autoAdvance = true;
   public static int frameCounter = 0;
   public static boolean resumeRequested = false;
   public static boolean pendingRestart = false;
   static GameCanvas gameState;
   static GameScreen instance;
   boolean emulatedPlatform;
   static Dialog menuController;
   String[] mainMenuItems = new String[]{"新游戏", "读取存档", "帮助", "关于", "设置", "退出"};
   static boolean isNewGame = false;
   String[] inGameMenuItems = new String[]{"返回游戏", "返回菜单", "帮助", "关于", "设置", "退出"};
   protected static final byte STATE_PAUSE_OVERLAY = 50;
   static Image backBuffer = Image.createImage(240, 320);
   Graphics backGraphics;
   int menuX;
   int menuY;
   String[] dialogLines;
   int scrollOffset;
   boolean showFullText;
   static int tipIndex;
   static String[] tipTexts;
   byte[][] dialogSpeakers;
   String[][] dialogTexts;
   public static final String[] speakerNames = new String[]{"(旁白)", "南宫诀", "村长", "村民男", "村民女", "小桃", "老妇人", "恶魔", "蚩尤", "二郎神", "F3", "F4", "道童", "棋牌乐", "吴承恩", "镇长", "柳叶姑娘", "周狸狸", "神秘人", "居委会大妈", "饭店老板", "阿你爸爸", "布尔玛", "道长果子李", "人生果树", "观音", "玉帝", "王母", "嫦娥", "弥勒佛", "老张", "玉兔", "领头妖怪"};
   static final int LINE_CHARS = 9;
   /**
    * This value also sets how many lines the dialog box shows (2 when idle, 3 while scrolling) and
    * the help page size.
    */
   static final int MENU_COLUMNS = 2;
   static int scrollLine = 0;
   static byte currentSpeaker;
   static byte currentLine;
   boolean textScrolling;
   static final byte FIRST_SLOT = 1;
   static boolean dialogClosing;
   static boolean actionPending;
   byte gridColumns;
   byte trailThreshold;
   byte hitRadius;
   int cellSize;
   int gridRows;
   int[] rippleRadius;
   int rippleLimit;
   private static final String[] aboutLines = new String[]{"关   于", "示例工作室", "开发团队", "客服电话:", "000-0000-0000", "邮箱", "support@studio.example"};
   private int helpPage;
   static final String[] helpLines = new String[]{"按键控制", "数字1,3键斜跳", "中间键攻击", "数字5键攻击", "数字8键下蹲", "数字7,9键放技能", "0号键放必杀", "方向左,右键左右移动", "数字4,6键左右移动", "数字2键垂直跳跃", "空中按5键:空中攻击", "跑步时按5键:跑动攻击", "下蹲时按5键:滑铲", "在系统菜单可以选择", "装备和人物技能"};
   int pendingDirection;
   boolean slotConfirmed;
   boolean soundOn;
   byte savedState;
   boolean scrollUp;
   boolean scrollDown;
   int lastKey;
   boolean wasHidden;
   public static final byte KIND_ROUND_RECT = 0;
   public static final byte KIND_RECT = 1;
   public static final byte KIND_ARC = 2;
   public static final byte KIND_LINE = 3;
   int[] palette;
   public static final byte SLOT_0 = 0;
   public static final byte SLOT_1 = 1;
   public static final byte SLOT_2 = 2;
   public static final byte SPRITE_30_A = 30;
   public static final byte SPRITE_30_B = 30;
   public static final byte SPRITE_31 = 31;
   public static final byte SPRITE_32 = 32;
   public static final byte SPRITE_33 = 33;
   public static final byte SPRITE_34 = 34;
   public static final byte SPRITE_35 = 35;
   public static final byte SPRITE_36 = 36;
   public static final byte SPRITE_37 = 37;
   public static final byte SPRITE_38 = 38;
   public static final byte SPRITE_39 = 39;
   public static final byte SPRITE_40 = 40;
   public static final byte SPRITE_41 = 41;
   public static final byte SPRITE_42 = 42;
   public static final byte SPRITE_43 = 43;
   public static final byte SPRITE_44 = 44;
   public static final byte SPRITE_45 = 45;
   public static final byte SPRITE_46 = 46;
   public static final byte SPRITE_47 = 47;
   public static final byte SPRITE_48 = 48;
   public static final byte SPRITE_49 = 49;
   public static final byte SPRITE_50 = 50;
   public static final byte SPRITE_51 = 51;
   public static final byte SPRITE_52 = 52;
   public static final byte SPRITE_53 = 53;
   public static final byte SPRITE_54 = 54;
   public static final byte SPRITE_55 = 55;
   public static final byte SPRITE_56 = 56;
   public static final byte SPRITE_57 = 57;
   public static final byte SPRITE_58 = 58;
   public static final byte SPRITE_59 = 59;
   public static final byte SPRITE_60 = 60;
   public static final byte SPRITE_61 = 61;
   boolean fullScreenEnabled;
   static byte dialogNextState;
   static String[] currentDialogLines;
   int equipSlot;
   int cursorIndex;
   byte[] tileTypes;
   final String[] locationNames = new String[]{"桃源村", "灌江口一", "灌江口二", "灌江口三", "灌江口四", "灌江口五", "老君观一", "老君观二", "老君观三", "老君观四", "老君观五", "花果山一", "花果山二", "花果山三", "花果山四", "花果山五", "乱葬岗一", "乱葬岗二", "乱葬岗三", "乱葬岗四", "乱葬岗五"};
   /**
    * A 1 marks an open map slot. Only slot 0 is open at first.
    */
   static byte[] slotUnlocked = new byte[]{1, 0, 0, 0, 0};
   /**
    * The stage rank each slot loads. Each entry points at the first stage of an area in
    * locationNames.
    */
   final byte[][] slotRanks = new byte[][]{{0}, {1}, {6}, {11}, {16}};
   /**
    * The position of each slot icon on the map. The player spawn after a wipe is derived from it.
    */
   final short[][] spawnPoints = new short[][]{{151, 156}, {118, 7}, {0, 106}, {0, 0}, {10, 239}};
   /**
    * Where the selection cursor sits for each slot.
    */
   short[][] slotPositions = new short[][]{{196, 220}, {143, 81}, {37, 188}, {20, 70}, {103, 298}};
   int selectedSlot;
   boolean bannerActive;
   int pageIndex;
   // Sine of 0..90 degrees, scaled by 65536
   private static final int[] sinTable = new int[]{0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536};
   static int angleResult;
   /**
    * One ARGB value per screen pixel: 240 * 320 = 76800.
    */
   static int[] pixelBuffer = new int[76800];
   /**
    * One bit per held key, as laid out in keyToFlag.
    */
   static int flagBits;
   int hitCount;
   static int tutorialStep;
   String[] tutorialHints;


    public GameScreen() {
        this.backGraphics = backBuffer.getGraphics();
        this.menuX = GameCanvas.camera.viewX + 32;
        this.menuY = GameCanvas.camera.viewY + 50;
        this.dialogLines = null;
        this.scrollOffset = 0;
        this.gridColumns = 8;
        this.trailThreshold = 1;
        this.hitRadius = 3;
        // cellSize = 240 / 8 = 30 px per cell, gridRows = 320 / 30 + 1 = 11 rows, and
        // rippleLimit = 11 * 1 + 15 + 2 = 28. These values size the wipe in drawSplashRipple.
        this.cellSize = SCREEN_WIDTH / this.gridColumns;
        this.gridRows = SCREEN_HEIGHT / this.cellSize + 1;
        this.rippleRadius = new int[this.gridRows];
        this.rippleLimit = this.gridRows * this.trailThreshold + this.cellSize / 2 + 2;
        this.pendingDirection = 0;
        this.lastKey = 0;
        this.palette = new int[]{0, 5998060, 33126, 10944521};
        this.fullScreenEnabled = true;
        this.tutorialHints = new String[]{"按4,6键左右移动", "按2键跳跃", "跳起后按5键攻击", "按8键下蹲", "蹲下后按五键滑铲", "按5键攻击", "按7键释放技能1", "按9键释放技能2", "按0键释放大招"};
        this.setFullScreenMode(true);
        instance = this;
        gameState = new GameCanvas();
        menuController = new Dialog(gameState);
        emulatedPlatform = false;
        if (System.getProperty("platform") == null) {
            this.emulatedPlatform = true;
        }
   }
    /**
     * This is the central state switch. It resets stateTimer and menuCursor, which many states
     * reuse as a frame count, a cursor or a page index. Leaving STATE_EQUIP_ACTIONS, STATE_SKILL_PANEL or STATE_38
     * keeps the earlier previousState, so a later return through previousState skips those states.
     */
    public static void setState(byte newState) {
        stateTimer = 0;
        menuCursor = 0;
        if (currentState != STATE_EQUIP_ACTIONS && currentState != STATE_SKILL_PANEL && currentState != STATE_38) {
            previousState = currentState;
        }

        // Picks the tip that drawLoadingScreen shows.
        if (newState == STATE_LOADING) {
            tipIndex = GameCanvas.randomRange(0, tipTexts.length);
        }

        // While a new game is running, requests to enter play are redirected to the tutorial
        // state, STATE_TUTORIAL.
        if (isNewGame && newState == STATE_PLAY) {
            newState = STATE_TUTORIAL;
        }

        currentState = newState;
        // Entering these states clears every entry of Dialog.cursors except the save slot's.
        if (newState == STATE_STORY_TEXT || newState == STATE_INTRO || newState == STATE_PLAY) {
            for(int i = 0; i < Dialog.cursors.length; ++i) {
                if (i != Dialog.SAVE) {
                    Dialog.cursors[i] = 0;
                }
            }
        }

    }
    private void drawSceneLayers() {
        scheduleSprite(93, -1, -1, GameCanvas.camera.viewX, GameCanvas.camera.viewY, 0);
        scheduleSprite(94, -1, -1, 10, 2, 0);
        scheduleSprite(92, -1, -1, 10, 10, 6);
    }
    /**
     * This is the main menu. Selections made in keyPressed arrive through actionPending and are
     * carried out here; the cursor and flag are then reset.
     */
    public void drawIntroScreen(Graphics graphics) {
        this.showFullText = false;
        fillScreen(graphics, 0);
        byte[] menuIcons = new byte[]{0, 1, 2, 3, 4, 5};
        this.drawSceneLayers();
        this.drawButton(120, 305, menuIcons[menuCursor], 10);
        if (actionPending) {
            switch(menuCursor) {
                // startNewGame clears progress and leaves only slot 0 open, and startNewGameFlow
                // enters loading with isNewGame set. Slot 2 is opened afterwards, because opening
                // it earlier would be undone by the reset.
                case 0:
                    this.startNewGame();
                    this.startNewGameFlow();
                    slotUnlocked[2] = 1;
                    break;
                case 1:
                    // The four menu pages are cleared before the load panel, STATE_LOAD_PANEL, is shown.
                    menuController.resetPage(0, false);
                    menuController.resetPage(1, false);
                    menuController.resetPage(2, false);
                    menuController.resetPage(3, false);
                    setState(STATE_LOAD_PANEL);
                    break;
                case 2:
                    setState(STATE_HELP);
                    break;
                case 3:
                    setState(STATE_ABOUT);
                    break;
                case 4:
                    setState(STATE_SETTINGS);
                    break;
                case 5:
                    setState(STATE_THANKS);
            }

            menuCursor = 0;
            actionPending = false;
        }

    }

    /**
     * The button label comes from row frame * 16 of sprite 71. Two markers on either side move
     * outward by 0, 1, 2, 1, 0 px over a five-frame cycle.
     */
    public void drawButton(int x, int y, int frame, int layer) {
        SpriteDraw.enqueueImage(59, x, y - 3, 33, (byte)0, layer);
        byte[] bobOffsets = new byte[]{0, 1, 2, 1, 0};
        SpriteDraw.enqueueImageRegion(1, x - 36 - bobOffsets[frameCounter % 5], y - 11, 0, 0, 13, 13, 40, (byte)0, 20);
        SpriteDraw.enqueueImageRegion(1, x + 36 + bobOffsets[frameCounter % 5], y - 11, 0, 0, 13, 13, 36, (byte)1, 20);
        SpriteDraw.enqueueImageRegion(71, x, y - 10, 0, frame * 16, 63, 16, 33, (byte)0, layer);
    }

    /**
     * Rows are 18px apart and drawn from strip rows 1..6 of sprite 71. The markers follow
     * menuCursor using the same 18px spacing.
     */
    private void drawSelectionMenu(Graphics graphics, int x, int y) {
        SpriteDraw.enqueueImage(9, x, y, 20, (byte)0, 10);
        byte[] rows = new byte[]{1, 2, 3, 4, 5, 6};

        for(int i = 0; i < rows.length; ++i) {
            SpriteDraw.enqueueImageRegion(71, x + 44, y + 8 + 18 * i, 0, rows[i] * 16, 63, 16, 17, (byte)0, 11);
        }

        SpriteDraw.enqueueImageRegion(1, x - 2, y + 9 + 18 * menuCursor, 0, 0, 13, 13, 20, (byte)0, 11);
        SpriteDraw.enqueueImageRegion(1, x + 78, y + 9 + 18 * menuCursor, 0, 0, 13, 13, 20, (byte)1, 11);
    }

    public static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * The text rises 5px per frame from the bottom and stops at y = -20, which it reaches at frame
     * 68. After 100 frames the intro returns.
     */
    private void drawEndingScroll() {
        ++stateTimer;
        int y = SCREEN_HEIGHT - stateTimer * 5;
        if (y < -20) {
            y = -20;
        }

        if (stateTimer <= 100) {
            String[] lines = new String[]{"红颜如月有圆缺，", "君名逍遥莫悲切，", "昔日总总心深种，", "他夜梦里现芳踪.", "     ", "     ", "     ", "     ", "     ", "     ", "     ", "     ", "恭喜通关"};
            for(int i = 0; i < lines.length; ++i) {
                SpriteDraw.enqueueLabel((byte)4, lines[i], SCREEN_WIDTH / 2, y + i * 20, 33, 16777215, 0);
            }
        } else {
            setState(STATE_INTRO);
        }

    }

    /**
     * Each splash shows its image on white for 20 frames, then advances by simulating KEY_0.
     */
    private void drawSplash(Graphics graphics, int index) {
        Image image = null;
        switch(index) {
            case -3:
                image = Collision.getImage(74);
                break;
            case -2:
                image = Collision.getImage(124);
                break;
            case -1:
                image = Collision.getImage(32);
                break;
            case 0:
                image = Collision.getImage(58);
        }

        ++stateTimer;
        if (stateTimer < 20) {
            fillScreen(graphics, 16777215);
            graphics.drawImage(image, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 1 | 2);
        } else {
            this.keyPressed(KEY_0);
        }

    }

    /**
     * Runs one frame of the current state. Most states only queue sprites and labels, which the
     * drawOverlays call at the end flushes. frameCounter drives all the blinking and bobbing.
     */
    protected void paint(Graphics graphics) {
        ++frameCounter;
        graphics.setFont(smallFont);
        // The menu origin follows the camera, so it is recomputed every frame.
        this.menuX = GameCanvas.camera.viewX + 32;
        this.menuY = GameCanvas.camera.viewY + 50;
        switch(currentState) {
            case STATE_SPLASH_A:
                this.drawSplash(graphics, -3);
                break;
            case STATE_SPLASH_B:
                this.drawSplash(graphics, -2);
                break;
            case STATE_SPLASH_C:
                this.drawSplash(graphics, -1);
                break;
            case STATE_SPLASH_D:
                this.drawSplash(graphics, 0);
                break;
            case STATE_LOADING:
                this.drawLoadingScreen(graphics);
                break;
            case STATE_INTRO:
                // The intro pins the camera to the origin and marks itself as previousState every
                // frame, so settings, help and about return here.
                GameCanvas.camera.setOrigin(0, 0);
                previousState = STATE_INTRO;
                fillScreen(graphics, 0);
                this.drawIntroScreen(graphics);
                autoAdvance = true;
                this.scrollOffset = 0;
                break;
            case STATE_GAME_MENU:
                previousState = STATE_GAME_MENU;
                fillScreen(graphics, 0);
                this.drawSelectionMenu(graphics, GameCanvas.camera.viewX + 120 - 44, this.menuY);
                break;
            case STATE_SETTINGS:
                fillScreen(graphics, 0);
                this.drawSettings(graphics, this.menuX, this.menuY);
                break;
            case STATE_HELP:
                fillScreen(graphics, 0);
                this.drawHelpPage(graphics, this.menuX, this.menuY);
                break;
            case STATE_ABOUT:
                fillScreen(graphics, 0);
                this.drawAboutPage(graphics, this.menuX, this.menuY);
                break;
            case STATE_PLAY:
                // Play also marks itself as previousState on every frame, so sub-screens opened
                // from play return to it.
                previousState = STATE_PLAY;
                gameState.update();
                gameState.render(graphics, true);
                if (!gameState.scriptRunning) {
                    this.drawLocationBanner(GameCanvas.camera.viewX, GameCanvas.camera.viewY, GameCanvas.gameRank);
                }
                break;
            case STATE_DIALOG:
                gameState.player.updateIdle();
                gameState.render(graphics, true);
                break;
            case STATE_PAUSE:
                gameState.render(graphics, false);
                break;
            case STATE_BOSS:
                gameState.update();
                gameState.render(graphics, true);
                break;
            case STATE_STAGE_START:
                gameState.update();
                if (gameState.scriptDone[0] == 0) {
                    GameCanvas.camera.viewX = 230;
                    gameState.player.setState(9);
                }

                gameState.render(graphics, true);
                ++stateTimer;
                // Fades in from black. The alpha, (20 - stateTimer) * 255 / 20, falls from 242 on
                // the first frame to 12 on frame 19.
                if (stateTimer < 20) {
                    this.drawOverlays(graphics);
                    drawAlphaOverlay(graphics, 0, 0, 240, 320, 20 - stateTimer, 20, 0);
                } else {
                    this.drawOverlays(graphics);
                    if (stateTimer > 20) {
                        setState(STATE_PLAY);
                    }
                }
                // Returns here because this state already flushed its overlays, so the shared
                // overlay and dialog drawing at the end of paint are skipped.
                return;
            case STATE_WIPE:
                this.drawSplashRipple(graphics);
                break;
            case STATE_CREDITS:
                this.drawLoadScreen(graphics);
                break;
            case STATE_OPENING:
                this.drawOpeningScene(graphics);
                break;
            case STATE_ENDING_SCROLL:
                fillScreen(graphics, 0);
                this.drawEndingScroll();
                break;
            case STATE_DEFEATED:
                gameState.update();
                gameState.render(graphics, true);
                this.tickWaitingState();
                break;
            case STATE_CONTINUE:
                fillScreen(graphics, 0);
                this.drawExitConfirm(graphics);
                break;
            case STATE_THANKS:
                fillScreen(graphics, 0);
                this.drawThanks(graphics);
                break;
            case STATE_STORY_TEXT:
                this.drawStoryText(graphics);
                break;
            case STATE_MAIN_PANEL:
                fillScreen(graphics, 0);
                menuController.drawMainPanel(GameCanvas.camera.viewX + 120 - 44, this.menuY);
                this.drawSoftKeyLabels("", "返回");
                break;
            case STATE_STATUS_PANEL:
                fillScreen(graphics, 0);
                menuController.drawStatusPanel(this.menuX, this.menuY);
                this.drawSoftKeyLabels("", "返回");
                break;
            case STATE_ITEM_PANEL:
                fillScreen(graphics, 0);
                menuController.drawItemPanel(this.menuX, this.menuY);
                this.drawSoftKeyLabels("装备", "返回");
                break;
            case STATE_EQUIP_PANEL:
                fillScreen(graphics, 0);
                menuController.drawEquipPanel(this.menuX, this.menuY);
                this.drawSoftKeyLabels("", "返回");
                break;
            case STATE_EQUIP_ACTIONS:
                menuController.drawEquipPanel(this.menuX, this.menuY);
                break;
            case STATE_SLOT_PANEL:
                menuController.drawSlotPanel(this.menuX, this.menuY, this.equipSlot);
                break;
            case STATE_SKILL_PANEL:
                menuController.drawSkillPanel(this.menuX + 46, this.menuY + 40, true);
                break;
            case STATE_SAVE_PANEL:
            case STATE_LOAD_PANEL:
                fillScreen(graphics, 0);
                menuController.drawSavePanel(this.menuX, this.menuY, 100);
                this.drawSoftKeyLabels(currentState == STATE_SAVE_PANEL ? "存档" : "读档", "返回");
                break;
            case STATE_SLOT_SELECT:
                this.drawMapSelect(0, 0);
                break;
            case STATE_MUSIC_PROMPT:
                this.drawMusicPrompt(graphics);
                break;
            case STATE_LOADING_PROGRESS:
                this.drawLoadingProgress(graphics);
                break;
            case STATE_QUEST_LIST:
            case STATE_QUEST_DETAIL:
                fillScreen(graphics, 0);
                int selected = 0;
                for(int row = 0; row < Overlay.taskStates.length; ++row) {
                    if (Overlay.taskStates[row][0] != 4) {
                        selected = row;
                        break;
                    }
                }
                // The quest panel opens on the first task whose state is not 4, or on row 0 if
                // every task is in state 4.
                menuController.drawQuestPanel(this.menuX, this.menuY, selected);
                this.drawSoftKeyLabels("", "返回");
                break;
            case STATE_37:
                this.drawSlotCursor(0, 0);
                break;
            case STATE_FOCUS_PANEL:
                menuController.drawFocusPanel(this.menuX, this.menuY);
                this.drawFrameBorder(this.menuX, this.menuY, 176, 204);
                this.drawSoftKeyLabels("", "返回");
                break;
            case STATE_LIST_DIALOG:
                this.drawListDialog(this.menuX, this.menuY + 50);
                break;
            case STATE_FADE_IN:
                this.drawFadeIn(graphics);
                break;
            case STATE_TUTORIAL:
                this.drawTutorial(graphics);
                break;
            case STATE_PAUSE_OVERLAY:
                fillScreen(graphics, 0);
                SpriteDraw.enqueueLabel((byte)4, "暂   停", GameCanvas.camera.viewX + 120, GameCanvas.camera.viewY + 160 - 10, 16 | 1, 16777215, 1);
                SpriteDraw.enqueueLabel((byte)4, "按任意键继续", GameCanvas.camera.viewX + 120, GameCanvas.camera.viewY + 160 + 20, 16 | 1, 16777215, 1);
        }

        this.drawOverlays(graphics);
        // The dialog box goes straight to graphics after the overlays are flushed, so it sits
        // above all of them.
        if (currentState == STATE_DIALOG) {
            drawDialogBox(graphics, 0, 0);
        }

    }

    public void drawExitConfirm(Graphics graphics) {
        Collision.drawString(graphics, "是否继续游戏", GameCanvas.camera.viewX + 120, GameCanvas.camera.viewY + 50, 17, 16777215);
        Collision.drawString(graphics, "是", GameCanvas.camera.viewX + 120, GameCanvas.camera.viewY + 80, 17, 16777215);
        Collision.drawString(graphics, "否", GameCanvas.camera.viewX + 120, GameCanvas.camera.viewY + 100, 17, 16777215);
        // The arrow follows stateTimer: it sits at y 80 for yes and 100 for no.
        SpriteDraw.enqueueImage(1, GameCanvas.camera.viewX + 50, GameCanvas.camera.viewY + 80 + 20 * stateTimer, 20, (byte)1, 10);
    }

    /**
     * While the player is in action 21 or 9, it is frozen in action 21. After 20 frames the wipe
     * state starts.
     */
    public void tickWaitingState() {
        if (gameState.player.state == 21 || gameState.player.state == 9) {
            gameState.player.controllable = false;
            gameState.player.setState(21);
        }

        ++stateTimer;
        if (stateTimer == 20) {
            setState(STATE_WIPE);
        }

    }

    private void drawLoadScreen(Graphics graphics) {
        if (GameCanvas.checkExpiryB()) {
            return;
        }

        setState(STATE_PLAY);
    }

    /**
     * The text rises 4px per frame, and after 100 frames the opening scene follows. The black
     * strip over the bottom 30px is drawn last so it hides any text passing through it.
     */
    public void drawStoryText(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(16771679);
        String text;
        if (this.showFullText) {
            text = "红颜如月有圆缺，君名逍遥莫悲切，昔日总总心深种，他夜梦里现芳踪.";
        } else {
            text = "传说上古恶魔蚩尤被轩辕帝打败并封印在乱葬岗，然而一千年以后封印逐渐削弱，恶魔蚩尤再次骚动起来，一个阴谋正孕育而生......";
        }

        Vector lines = wrapText(text, LINE_CHARS);
        int y = SCREEN_HEIGHT - 10 - stateTimer * 4;

        for(int i = 0; i < lines.size(); ++i) {
            graphics.drawString((String)lines.elementAt(i), SCREEN_WIDTH / 2, y + i * 20, 1 | 16);
        }

        ++stateTimer;
        if (stateTimer > 100) {
            setState(STATE_OPENING);
        }

        graphics.setColor(0);
        graphics.fillRect(0, SCREEN_HEIGHT - 30, SCREEN_WIDTH, 30);
    }

    /**
     * The empty-string check compares references, so passing the literal "" hides that label.
     */
    public void drawSoftKeyLabels(String left, String right) {
        if (left != "") {
            SpriteDraw.enqueueLabel((byte)4, left, GameCanvas.camera.viewX + 5, GameCanvas.camera.viewY + SCREEN_HEIGHT - 1, 36, 16771679, 50);
        }

        if (right != "") {
            SpriteDraw.enqueueLabel((byte)4, right, GameCanvas.camera.viewX + SCREEN_WIDTH - 5, GameCanvas.camera.viewY + SCREEN_HEIGHT - 1, 40, 16771679, 50);
        }

    }
    /**
     * This loading screen runs for 11 frames. The bar is 201 * t / 9 px wide, reaching 201 at t =
     * 9. It then goes to the tutorial for a new game, to play when scriptDone[0] is 0, and to
     * STATE_STAGE_START otherwise. It also starts the stage music and arms the location banner.
     */
    public void drawLoadingScreen(Graphics graphics) {
        fillScreen(graphics, 0);
        gameState.changeState(stateTimer);
        Vector lines = wrapText(tipTexts[tipIndex], 10);
        for(int i = 0; i < lines.size(); ++i) {
            SpriteDraw.enqueueLabel((byte)4, (String)lines.elementAt(i), 120 + GameCanvas.camera.viewX, GameCanvas.camera.viewY + i * 25 + 30, 1 | 16, 16777215, 10);
        }

        if (gameState.scriptDone[0] == 0) {
            GameCanvas.camera.viewX = 230;
            gameState.player.setState(9);
        }

        int yOffset = 50;
        SpriteDraw.enqueueImage(56, GameCanvas.camera.viewX + 20, 160 + GameCanvas.camera.viewY + 20 + yOffset, 20, (byte)0, 20);
        SpriteDraw.enqueueImageRegion(57, GameCanvas.camera.viewX + 20, 160 + GameCanvas.camera.viewY + 20 + yOffset, 0, 0, stateTimer * 201 / 9, 72, 20, (byte)0, 20);
        SpriteDraw.enqueueLabel((byte)4, "加载中", GameCanvas.camera.viewX + 120, GameCanvas.camera.viewY + 160 - 10, 17, 16771679, 10);
        ++stateTimer;
        if (stateTimer >= 11) {
            if (isNewGame) {
                setState(STATE_TUTORIAL);
            } else if (gameState.scriptDone[0] == 0) {
                GameCanvas.camera.viewX = 230;
                setState(STATE_PLAY);
            } else {
                setState(STATE_STAGE_START);
            }

            this.playStateMusic();
            this.bannerActive = true;
        }
    }

    public void drawArrowSprite(int x, int y, int dir, int frame) {
        byte[][] arrows = new byte[][]{{0, 0, 23, 24}, {23, 5, 19, 19}, {42, 8, 23, 16}, {65, 3, 20, 21}, {0, 24, 28, 25}, {28, 25, 28, 24}, {56, 25, 28, 24}};
        SpriteDraw.enqueueImageBytes(56, x, y, arrows[4 + new byte[]{0, 1, 0, 2}[dir]], 36, (byte)0, 50);
        switch(frame) {
            case 0:
                SpriteDraw.enqueueImageBytes(56, x + (dir == 1 ? 2 : 2), y - 22 + (dir > 0 ? 1 : 0), arrows[frame], 36, (byte)0, 50);
                break;
            case 1:
                SpriteDraw.enqueueImageBytes(56, x + (dir == 1 ? 5 : 5), y - 22 + (dir > 0 ? 1 : 0), arrows[1], 36, (byte)0, 50);
                break;
            case 2:
                SpriteDraw.enqueueImageBytes(56, x + (dir == 1 ? 3 : 3), y - 22 + (dir > 0 ? 1 : 0), arrows[2], 36, (byte)0, 50);
                break;
            case 3:
                SpriteDraw.enqueueImageBytes(56, x + 4, y - 22 + (dir > 0 ? 1 : 0), arrows[3], 36, (byte)0, 50);
        }

    }

    public void drawCursorIcon(Graphics graphics, int x, int y) {
        SpriteDraw.enqueueImage(26, x, y, 36, (byte)0, 50);
    }

    public void reserveRegion(int x, int y, int width, int height) {
    }

    /**
     * Reads dialog.dat. The layout is a short block count, then for each block an unsigned byte
     * entry count, followed by entries made of a speaker byte, a short byte length and that many
     * UTF-8 bytes. On a read error the exception is printed, and the arrays keep whatever was
     * filled so far.
     */
    public void loadDialog() {
        if (GameCanvas.checkExpiryB()) {
            return;
        }

        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadFile("dialog.dat", 0)));
        this.dialogSpeakers = null;
        this.dialogTexts = null;

        try {
            short count = inputStream.readShort();
            this.dialogSpeakers = new byte[count][];
            this.dialogTexts = new String[count][];

            for(int i = 0; i < count; ++i) {
                int speakerCount = SpriteDraw.toUnsigned(inputStream.readByte());
                this.dialogSpeakers[i] = new byte[speakerCount];
                this.dialogTexts[i] = new String[speakerCount];

                for(int j = 0; j < speakerCount; ++j) {
                    this.dialogSpeakers[i][j] = inputStream.readByte();
                    byte[] bytes = new byte[inputStream.readShort()];
                    inputStream.read(bytes);
                    this.dialogTexts[i][j] = new String(bytes, "UTF-8");
                }
            }

            inputStream.close();
        } catch (Exception e) {
            System.out.println("readDialog");
            e.printStackTrace();
        }

    }

    /**
     * Splits by character count, not by pixel width. An empty string gives an empty Vector. For
     * example, 23 characters at width 9 give lines of 9, 9 and 5.
     */
    public static Vector wrapText(String text, int wrapWidth) {
        Vector lines = new Vector();

        while (!text.equals("")) {
            if (text.length() > wrapWidth) {
                lines.addElement(text.substring(0, wrapWidth));
                text = text.substring(wrapWidth);
            } else {
                lines.addElement(text);
                text = "";
            }
        }
        return lines;
    }

    /**
     * side picks a region from the table as side - 1, so only 1..6 can be drawn. Side 1 is drawn
     * at x; the others are right-aligned against x + 240. Sides 7..9 draw nothing.
     */
    public void drawSideBanner(Graphics graphics, int x, int y, int side) {
        if (side == 0) return;
        int[][] regions = new int[][]{{0, 8, 59, 69}, {68, 6, 57, 71}, {128, 0, 75, 77}, {0, 79, 57, 75}, {61, 87, 71, 67}, {137, 92, 76, 62}};
        switch(side) {
            case 0:
            case 7:
            case 8:
            case 9:
                break;
            case 1:
                Collision.drawRegion(graphics, 125, x, y, regions[side - 1][0], regions[side - 1][1], regions[side - 1][2], regions[side - 1][3], 36, 0);
                break;
            default:
                Collision.drawRegion(graphics, 125, x + 240 - regions[side - 1][2], y, regions[side - 1][0], regions[side - 1][1], regions[side - 1][2], regions[side - 1][3], 36, 0);
        }

    }

    /**
     * The bar is centred at x + 120 and is 22 * amount px wide, with a 6px cap on each side. An
     * amount of 8 gives 176px.
     */
    public void drawHealthBar(Graphics graphics, int amount, int x, int y) {
        Collision.drawRegion(graphics, 26, x + 120, y, 6, 0, 176 * amount / 8, 54, 33, 0);
        Collision.drawRegion(graphics, 26, x + 120 - 176 * amount / 16, y, 0, 0, 6, 54, 40, 0);
        Collision.drawRegion(graphics, 26, x + 120 + 176 * amount / 16, y, 234, 0, 6, 54, 36, 0);
    }

    /**
     * currentSpeaker selects the dialog block from loadDialog, and currentLine selects the entry
     * within it. The byte stored for that entry is the speaker id used for the side portrait and
     * for the name from speakerNames. The text is wrapped every 10 characters and shown two lines
     * at a time, starting at scrollLine.
     */
    public void drawDialogBox(Graphics graphics, int x, int y) {
        this.drawSideBanner(graphics, x, y + SCREEN_HEIGHT - 59, this.dialogSpeakers[currentSpeaker][currentLine]);
        graphics.drawImage(Collision.getImage(26), x, y + SCREEN_HEIGHT, 36);
        graphics.setColor(16771679);
        graphics.setFont(smallFont);
        Vector lines = wrapText(speakerNames[this.dialogSpeakers[currentSpeaker][currentLine]] + ":" + this.dialogTexts[currentSpeaker][currentLine], 10);
        int size = lines.size();
        // While scrolling, three lines are drawn inside a 40px clip and moved up 5px per frame.
        // After 4 frames they have moved 20px, which is exactly one line.
        if (this.textScrolling) {
            graphics.setClip(x, y + SCREEN_HEIGHT - 47, SCREEN_WIDTH, 40);

            for(int line = scrollLine; line < scrollLine + MENU_COLUMNS + 1; ++line) {
                if (line <= size - 1) {
                    graphics.drawString((String)lines.elementAt(line), x + 20, y + SCREEN_HEIGHT - 46 + (line - scrollLine) * 20 - stateTimer * 5, 20);
                }
            }

            // On the last entry of the block, the dialog ends once no wrapped line is left below.
            if (currentLine >= this.dialogTexts[currentSpeaker].length - 1) {
                if (scrollLine + 1 > size - 1) {
                    this.finishDialogLine();
                    this.textScrolling = false;
                    return;
                }
            } else if (scrollLine + 1 >= size) {
                ++currentLine;
                scrollLine = 0;
                stateTimer = 0;
                this.textScrolling = false;
                return;
            }

            ++stateTimer;
            // After 4 frames the scroll settles. The same end checks run again; otherwise
            // scrollLine advances by one line.
            if (stateTimer >= 4) {
                this.textScrolling = false;
                if (currentLine >= this.dialogTexts[currentSpeaker].length - 1) {
                    if (scrollLine + 1 > size - 1) {
                        this.finishDialogLine();
                        this.textScrolling = false;
                        stateTimer = 0;
                        return;
                    }

                    ++scrollLine;
                } else {
                    if (scrollLine + 1 >= size) {
                        ++currentLine;
                        scrollLine = 0;
                        stateTimer = 0;
                        this.textScrolling = false;
                        return;
                    }

                    ++scrollLine;
                }

                this.textScrolling = false;
            }
        } else {
            for(int line = scrollLine; line < scrollLine + MENU_COLUMNS; ++line) {
                if (line <= size - 1) {
                    graphics.drawString((String)lines.elementAt(line), x + 20, y + SCREEN_HEIGHT - 46 + (line - scrollLine) * 20, 20);
                }
            }
        }

    }

    /**
     * Ends the current dialog block and returns to play. Blocks 11, 13 and 17 open map slots 3, 4
     * and 1. In boss mode a second setState replaces play with STATE_BOSS, which leaves
     * previousState at STATE_PLAY.
     */
    public void finishDialogLine() {
        switch(currentSpeaker) {
            case 8:
                setState(STATE_PLAY);
                GameCanvas.camera.locked = false;
                break;
            case 9:
                gameState.player.talking = false;
                setState(STATE_PLAY);
                break;
            case 11:
                slotUnlocked[3] = 1;
                setState(STATE_PLAY);
                break;
            case 13:
                slotUnlocked[4] = 1;
                setState(STATE_PLAY);
                break;
            case 17:
                slotUnlocked[1] = 1;
                setState(STATE_PLAY);
                break;
            default:
                setState(STATE_PLAY);
        }
        dialogClosing = false;
        if (gameState.bossMode) {
            setState(STATE_BOSS);
        }
    }

    /**
     * This is the square-wipe transition. With gridColumns 8 and cellSize 30, the grid is 8 cells
     * of 30px across and gridRows = 11 rows down. Each square grows from its cell centre and is
     * capped at 30px. The wipe ends when the first row reaches rippleLimit = 11 * 1 + 15 + 2 = 28.
     */
    private void drawSplashRipple(Graphics graphics) {
        if (rippleRadius[0] < rippleLimit) {
            for(int row = 0; row < gridRows; ++row) {
                for(int column = 0; column < gridColumns; ++column) {
                    SpriteDraw.enqueueRect(KIND_RECT, GameCanvas.camera.viewX + cellSize / 2 + column * cellSize - (rippleRadius[row] > cellSize / 2 ? cellSize / 2 : rippleRadius[row]), GameCanvas.camera.viewY + cellSize / 2 + row * cellSize - (rippleRadius[row] > cellSize / 2 ? cellSize / 2 : rippleRadius[row]), rippleRadius[row] * 2 > cellSize ? cellSize : rippleRadius[row] * 2, rippleRadius[row] * 2 > cellSize ? cellSize : rippleRadius[row] * 2, true, 20, 0, 500);
                }
            }
        } else {
            // The transition is finished here. The radii are reset, and the next state depends on
            // the player and the stage. A dead player goes to STATE_CONTINUE, nextStage 99 goes to
            // STATE_ENDING_SCROLL, and -1 goes to map select with the player placed from the chosen slot's
            // spawn point. Any other value loads that stage.
            for(int i = 0; i < gridRows; ++i) {
                rippleRadius[i] = 0;
            }

            GameCanvas.camera.setOrigin(0, 0);
            if (gameState.player.hp <= 0) {
                Collision.releaseAll();
                System.out.println("in");
                setState(STATE_CONTINUE);
                return;
            }

            if (gameState.nextStage == 99) {
                setState(STATE_ENDING_SCROLL);
            } else if (gameState.nextStage == -1) {
                Collision.releaseAll();
                setState(STATE_SLOT_SELECT);
                gameState.player.x = spawnPoints[selectedSlot][0] + 5 + 35;
                gameState.player.y = spawnPoints[selectedSlot][1] - 15 + 62;
                gameState.player.flipped = false;
                gameState.player.setState(9);
                gameState.player.state = 9;
                gameState.player.nextState = 9;
            } else {
                setState(STATE_LOADING);
                gameState.gameRank = gameState.nextStage;
            }
        }

        // These increments also run on the finishing frame, so the next wipe starts with the first
        // row already at radius 1.
        ++stateTimer;
        ++rippleRadius[0];

        // A row grows only once the row above exceeds trailThreshold. Rows are updated top-down
        // within a single pass, so each row starts one frame after the row above, and the wipe
        // runs down the screen.
        for(int i = 0; i < rippleRadius.length - 1; ++i) {
            if (rippleRadius[i] > this.trailThreshold) {
                ++rippleRadius[i + 1];
            }
        }

    }

    /**
     * The counterpart of drawFadeIn, with the same argument shrinking from 90 over 10 frames
     * before play resumes.
     */
    private void drawStartZoom(Graphics graphics) {
        int quarter;
        if (stateTimer < 10) {
            for(quarter = 0; quarter < 4; ++quarter) {
                SpriteDraw.enqueueRoundShape(KIND_ARC, GameCanvas.camera.viewX - 200 + 120, GameCanvas.camera.viewY - 200 + 160, 400, 400, 90 * quarter, (10 - stateTimer) * 9, true, 20, 0, 3000);
            }
        } else {
            setState(STATE_PLAY);
            autoAdvance = false;
        }

        ++stateTimer;
    }

    /**
     * Four sprites at 90-degree steps, with their second angle argument growing by 9 per frame for
     * 11 frames. Then play resumes and script 2 starts from timer 0.
     */
    public void drawFadeIn(Graphics graphics) {
        int quarter;
        if (stateTimer < 11) {
            for(quarter = 0; quarter < 4; ++quarter) {
                SpriteDraw.enqueueRoundShape(KIND_ARC, GameCanvas.camera.viewX - 200 + 120, GameCanvas.camera.viewY - 200 + 160, 400, 400, 90 * quarter, stateTimer * 9, true, 20, 0, 3000);
            }
        } else {
            setState(STATE_PLAY);
            gameState.scriptRunning = true;
            gameState.scriptIndex = 2;
            gameState.scriptTimer = 0;
        }

        ++stateTimer;
    }

    public void drawTitleBar(Graphics graphics, int x, int y, int w, int h) {
        if (GameCanvas.checkExpiryB()) {
            return;
        }

        SpriteDraw.enqueueImageRegion(26, x, y, 0, 0, 177, 47, 20, (byte)0, 100);
    }

    private void drawAboutPage(Graphics graphics, int x, int y) {
        fillScreen(graphics, 0);
        graphics.setFont(smallFont);

        for(int i = 0; i < aboutLines.length; ++i) {
            SpriteDraw.enqueueLabel((byte)4, aboutLines[i], x + 88, y + 10 + i * 20, 16 | 1, 16777215, 1);
        }

        this.drawSoftKeyLabels("", "返回");
    }

    /**
     * perPage = 2 * 2 * 2 = 8, so the 15 help lines give helpPage = 14 / 8 + 1 = 2 pages.
     * stateTimer is the page number. A value up to one page count out of range on either side
     * wraps back in; for example, -1 becomes 1.
     */
    private void drawHelpPage(Graphics graphics, int x, int y) {
        int perPage = MENU_COLUMNS * MENU_COLUMNS * 2;
        this.helpPage = (helpLines.length - 1) / perPage + 1;
        if (stateTimer >= this.helpPage || stateTimer < 0) {
            stateTimer = (stateTimer + this.helpPage) % this.helpPage;
        }

        int start = stateTimer * perPage;
        fillScreen(graphics, 0);
        SpriteDraw.enqueueLabel((byte)4, "游戏帮助", 121 + GameCanvas.camera.viewX, 30 + GameCanvas.camera.viewY, 16 | 1, 16777215, 111);

        for(int i = 0; i < perPage && start + i < helpLines.length; ++i) {
            SpriteDraw.enqueueLabel((byte)4, helpLines[start + i], GameCanvas.camera.viewX + 120, 35 + 20 + i * 20 + GameCanvas.camera.viewY, 16 | 1, 16777215, 111);
        }

        if (stateTimer != 0) {
            SpriteDraw.enqueueLabel((byte)4, "<<", 119 + GameCanvas.camera.viewX, 315 - 10 + GameCanvas.camera.viewY, 32 | 8, 16748544, 111);
        }

        if (stateTimer != this.helpPage - 1) {
            SpriteDraw.enqueueLabel((byte)4, ">>", 121 + GameCanvas.camera.viewX, 315 - 10 + GameCanvas.camera.viewY, 32 | 4, 16748544, 111);
        }

        this.drawSoftKeyLabels("", "返回");
    }

    private void drawThanks(Graphics graphics) {
        GameCanvas.camera.setOrigin(0, 0);
        String[] lines = new String[]{"感谢使用"};
        graphics.setFont(smallFont);

        for(int i = 0; i < lines.length; ++i) {
            SpriteDraw.enqueueLabel((byte)4, lines[i], SCREEN_WIDTH / 2, 40 + i * 20, 16 | 1, 16777215, 1);
        }

        ++stateTimer;
        if (stateTimer > 30) {
            GameMIDlet.quit();
        }

    }

    private void drawSettings(Graphics graphics, int x, int y) {
        fillScreen(graphics, 0);
        SpriteDraw.enqueueLabel((byte)4, "游戏设置", 89 + x, 30 + y, 17, 16777215, 1);
        SpriteDraw.enqueueLabel((byte)4, "声音  " + (this.soundOn ? "开" : "关"), 88 + x, 90 + y, 16 | 1, 16777215, 1);
        this.drawSoftKeyLabels("", "返回");
    }

    /**
     * Wraps by one step only in effect: any negative index gives count - 1, and anything past the
     * end gives 0.
     */
    public int wrapIndex(int index, int count) {
        int result = (byte)index;
        if (index < 0) {
            result = count - 1;
        }

        if (index > count - 1) {
            result = 0;
        }

        return result;
    }

    /**
     * The track is chosen from the stage rank, and ranks not listed leave the current music
     * unchanged. Nothing plays while sound is off.
     */
    public void playStateMusic() {
        if (!this.soundOn) {
            return;
        }

        switch(gameState.gameRank) {
            case 0:
            case 4:
            case 9:
            case 12:
            case 13:
                musicPlayer.play(1);
                break;
            case 1:
                musicPlayer.play(2);
                break;
            case 2:
            case 3:
            case 10:
            case 11:
                musicPlayer.play(3);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 16:
            case 17:
                musicPlayer.play(4);
                break;
        }
    }

   /**
    * Every key first goes to gameState.handleEvent and is then handled by the current state.
    * Several states use stateTimer here as a cursor or page index.
    */
   public void keyPressed(int key) {

      this.lastKey = key;
      gameState.handleEvent(key);
      switch(currentState) {
          // Any key skips a splash, and drawSplash also calls this with KEY_0 after 20 frames. The
          // last splash in the chain leads to the music prompt, STATE_MUSIC_PROMPT.
          case STATE_SPLASH_A:
              this.setState(STATE_SPLASH_B);
              break;
          case STATE_SPLASH_B:
              Collision.releaseImage(124);
              this.setState(STATE_SPLASH_C);
              break;
          case STATE_SPLASH_C:
              Collision.releaseImage(32);
              this.setState(STATE_MUSIC_PROMPT);
              break;
          case STATE_SPLASH_D:
              Collision.releaseImage(58);
              this.setState(STATE_INTRO);
              break;
          // In the main menu, confirm only sets actionPending; drawIntroScreen acts on it during
          // the next paint. Left and right step the cursor cyclically over the six entries.
          case STATE_INTRO:
              switch(key) {
                  case -6:
                  case -5:
                  case 53:
                      if (!actionPending) {
                          actionPending = true;
                      }
                      break;
                  case -4:
                  case 54:
                      this.scrollDown = true;
                      if (this.menuCursor < this.mainMenuItems.length - 1) {
                          ++this.menuCursor;
                      } else {
                          this.menuCursor = 0;
                      }
                      break;
                  case KEY_LEFT:
                  case 52:
                      this.scrollUp = true;
                      if (this.menuCursor > 0) {
                          --this.menuCursor;
                      } else {
                          this.menuCursor = this.mainMenuItems.length - 1;
                      }
              }
              break;
          // Up and down wrap over the six in-game menu entries. The right soft key returns to play
          // at once.
          case STATE_GAME_MENU:
              switch(key) {
                  case -7:
                      setState(STATE_PLAY);
                      break;
                  case -6:
                  case -5:
                  case KEY_5:
                      switch(menuCursor) {
                          case 0:
                              setState(STATE_PLAY);
                              break;
                          case 1:
                              setState(STATE_HELP);
                              break;
                          case 2:
                              setState(STATE_ABOUT);
                              break;
                          case 3:
                              setState(STATE_SETTINGS);
                              break;
                          case 4:
                              setState(STATE_THANKS);
                              break;
                          case 5:
                              Collision.releaseAll();
                              setState(STATE_INTRO);
                      }

                      menuCursor = 0;
                      break;
                  case -2:
                  case 56:
                      if (menuCursor < this.inGameMenuItems.length - 1) {
                          ++menuCursor;
                      } else {
                          menuCursor = 0;
                      }
                      break;
                  case -1:
                  case 50:
                      if (menuCursor > 0) {
                          --menuCursor;
                      } else {
                          menuCursor = this.inGameMenuItems.length - 1;
                      }
              }
              break;
          // Toggling sound either starts the track for the current stage or stops playback
          // immediately.
          case STATE_SETTINGS:
              switch(key) {
                  case -7:
                      setState(previousState);
                      break;
                  case -6:
                  case -5:
                  case KEY_5:
                      this.soundOn = !this.soundOn;
                      if (this.soundOn) {
                          this.playStateMusic();
                      } else {
                          musicPlayer.stop();
                      }
              }
              break;
          // stateTimer is the help page here. helpPage is only computed by drawHelpPage, so paging
          // relies on that state having been painted at least once.
          case STATE_HELP:
              switch(key) {
                  case -7:
                  case -6:
                      stateTimer = 0;
                      setState(previousState);
                      break;
                  case -4:
                  case 54:
                      if (stateTimer < helpPage - 1) {
                          ++stateTimer;
                      } else {
                          stateTimer = 0;
                      }
                      break;
                  case KEY_LEFT:
                  case 52:
                      if (stateTimer > 0) {
                          --stateTimer;
                      } else {
                          stateTimer = this.helpPage - 1;
                      }
                      break;
              }
              break;

          case STATE_ABOUT:
              switch(key) {
                  case -7:
                  case -6:
                      setState(previousState);
              }
              break;
          // In play and the tutorial, the tutorial sees the key first, then the player.
          case STATE_PLAY:
          case STATE_TUTORIAL:
              advanceTutorial(key);
              gameState.player.onKeyPressed(key);
              break;
          // stateTimer is the cursor over three entries and wraps at both ends.
          case STATE_8:
              switch(key) {
                  case -6:
                  case -5:
                      switch(stateTimer) {
                          case 0:
                              this.setState(STATE_LOADING);
                              break;
                          case 1:
                              this.setState(STATE_INTRO);
                              break;
                          case 2:
                              this.setState(STATE_THANKS);
                      }
                      break;
                  case -2:
                      stateTimer = stateTimer + 1 >= 3 ? 0 : stateTimer + 1;
                      break;
                  case -1:
                      stateTimer = stateTimer - 1 <= -1 ? 2 : stateTimer - 1;
              }
              break;
          case STATE_9:
              switch(key) {
                  case -6:
                      setState(STATE_PLAY);
              }
              break;
          // In dialog, the advance keys start a one-line scroll only when none is running. KEY_0
          // ends the whole block at once.
          case STATE_DIALOG:
              switch(key) {
                  case -5:
                  case -2:
                  case 53:
                  case 56:
                      if (!this.textScrolling) {
                          this.textScrolling = true;
                          stateTimer = 0;
                      }
                      break;
                  case 48:
                      this.finishDialogLine();
                      this.textScrolling = false;
                      stateTimer = 0;
              }
              break;
          // On the continue prompt, stateTimer is the cursor: 0 for yes and 1 for no, matching the
          // arrow drawn by drawExitConfirm. Yes refills HP and MP and reloads the stage.
          case STATE_CONTINUE:
              switch(key) {
                  case -6:
                  case -5:
                  case 53:
                      Collision.releaseAll();
                      switch(stateTimer) {
                          case 0:
                              setState(STATE_LOADING);
                              gameState.player.hp = gameState.player.maxHp;
                              gameState.player.mp = gameState.player.maxMp;
                              break;
                          case 1:
                              setState(STATE_INTRO);
                      }

                      stateTimer = 0;
                      break;
                  case -2:
                  case 56:
                      if (stateTimer < 1) {
                          ++stateTimer;
                      } else {
                          stateTimer = 0;
                      }
                      break;
                  case -1:
                  case 50:
                      if (stateTimer > 0) {
                          --stateTimer;
                      } else {
                          stateTimer = 1;
                      }
              }
              break;
          // Story text ignores confirm during its first 30 frames. showFullText decides between
          // STATE_ENDING_SCROLL and STATE_OPENING.
          case STATE_STORY_TEXT:
              switch(key) {
                  case -6:
                  case -5:
                  case 53:
                      if (stateTimer > 30) {
                          if (this.showFullText) {
                              this.setState(STATE_ENDING_SCROLL);
                              this.dialogLines = null;
                          } else {
                              this.dialogLines = null;
                              this.setState(STATE_OPENING);
                          }
                      }
              }
              break;
          case STATE_MAIN_PANEL:
              menuController.handleMainPanelKey(key);
              break;
          case STATE_STATUS_PANEL:
              menuController.handleStatusPanelKey(key);
              break;
          case STATE_ITEM_PANEL:
              menuController.handleItemPanelKey(key);
              break;
          case STATE_EQUIP_PANEL:
              menuController.handleEquipPanelKey(key);
              break;
          case STATE_EQUIP_ACTIONS:
              menuController.handleEquipPanelKey(key);
              break;
          case STATE_SLOT_PANEL:
              switch(key) {
                  case -7:
                      setState(previousState);
              }
              break;
          case STATE_SKILL_PANEL:
              menuController.handleSkillPanelKey(key);
              break;
          case STATE_SAVE_PANEL:
          case STATE_LOAD_PANEL:
              menuController.handleSavePanelKey(key);
              break;
          // On map select, keys are ignored while the locked-map banner runs, which
          // drawMapSelect ends after 25 frames. A locked slot only starts that banner. An open
          // slot loads the stage rank stored in slotRanks.
          case STATE_SLOT_SELECT:
              if (actionPending) {
                  return;
              }

              switch(key) {
                  case -6:
                  case -5:
                  case KEY_5:
                      if (slotUnlocked[this.selectedSlot] == 1) {
                          setState(STATE_LOADING);
                          slotConfirmed = true;
                          gameState.gameRank = this.slotRanks[this.selectedSlot][0];
                      } else {
                          actionPending = true;
                      }
                      break;
                  case -4:
                  case -2:
                  case 54:
                  case 56:
                      if (this.selectedSlot > 0) {
                          --this.selectedSlot;
                      } else {
                          this.selectedSlot = slotUnlocked.length - 1;
                      }
                      break;
                  case KEY_LEFT:
                  case KEY_UP:
                  case 50:
                  case 52:
                      if (this.selectedSlot < slotUnlocked.length - 1) {
                          ++this.selectedSlot;
                      } else {
                          this.selectedSlot = 0;
                      }
              }
              break;
          // Both answers to the music prompt continue to the loading steps of STATE_LOADING_PROGRESS; they
          // differ only in whether sound is on.
          case STATE_MUSIC_PROMPT:
              switch(key) {
                  case -7:
                      setState(STATE_LOADING_PROGRESS);
                      this.soundOn = false;
                      break;
                  case -6:
                  case -5:
                  case KEY_5:
                      this.soundOn = true;
                      setState(STATE_LOADING_PROGRESS);
              }
              break;
          case STATE_QUEST_LIST:
              switch(key) {
                  case -7:
                      setState(STATE_MAIN_PANEL);
                      break;
                  case -6:
                  case -5:
                  case 53:
                      setState(STATE_QUEST_DETAIL);
              }
              break;
          case STATE_QUEST_DETAIL:
              switch(key) {
                  case -7:
                      setState(previousState);
                      break;
                  case -4:
                  case KEY_LEFT:
                  case 52:
                  case 54:
                      // Flips stateTimer between 0 and 1.
                      stateTimer ^= 1;
              }
              break;
          case STATE_FOCUS_PANEL:
              menuController.handleFocusPanelKey(key);
              break;
          // Resumes after hideNotify by restoring the saved state directly, without setState, so
          // stateTimer, menuCursor and previousState keep their values.
          case STATE_PAUSE_OVERLAY:
              playStateMusic();
              currentState = savedState;
              wasHidden = false;
      }

   }

    /**
     * The key's flag bit is cleared in every state. Only play and the tutorial forward the release
     * to the player.
     */
    public void keyReleased(int key) {
        if (currentState == STATE_PLAY || currentState == STATE_TUTORIAL) {
            gameState.player.onKeyReleased(key);
            this.lastKey = 0;
        }

        clearFlag(key);
    }

    /**
     * Draws the queued overlays in depth order, then empties the queue by zeroing queueCount.
     * Anything that must stay visible has to be queued again every frame.
     */
    private void drawOverlays(Graphics graphics) {
        this.sortOverlays();

        for(int i = 0; i < Collision.queueCount; ++i) {
            Collision.drawOverlay(graphics, Collision.queueSlots[i]);
        }

        Collision.queueCount = 0;
    }

    // Insertion sort of the queued overlays by depth
    private void sortOverlays() {
        // Orders the index list queueSlots by ascending orders, so higher depths are drawn
        // later and end up on top. The strict less-than keeps overlays of equal depth in the order
        // they were queued.
        int slot = 0;

        for(int i = 1; i < Collision.queueCount; ++i) {
            // Only an entry smaller than its left neighbour is moved. An already sorted queue
            // costs one comparison per entry.
            if (Collision.orders[Collision.queueSlots[i]] < Collision.orders[Collision.queueSlots[i - 1]]) {
                slot = Collision.queueSlots[i];
                int j = i - 1;

                do {
                    Collision.queueSlots[j + 1] = Collision.queueSlots[j];
                    --j;
                } while(j >= 0 && Collision.orders[slot] < Collision.orders[Collision.queueSlots[j]]);

                Collision.queueSlots[j + 1] = slot;
            }
        }

    }

    public void showNotify() {
        // Playback stays stopped on return. It restarts from the pause screen's key handler.
        musicPlayer.stop();
    }

    /**
     * The state is saved only on the first hide. A second hide before resuming therefore cannot
     * overwrite it with the pause state 50.
     */
    public void hideNotify() {
        musicPlayer.stop();
        if (!this.wasHidden) {
            this.savedState = currentState;
        }

        this.wasHidden = true;
        currentState = STATE_PAUSE_OVERLAY;
    }

    public void drawPanelBackground(int x, int y) {
        SpriteDraw.enqueueImage(15, x, y, 20, (byte)0, 1);
    }

    public static void drawFramedBox(int x, int y, int w, int h, int depth, boolean filled) {
        if (filled) {
            SpriteDraw.enqueueRect(KIND_RECT, x - 2, y - 2, w + 4, h + 4, true, 20, 0, depth);
            SpriteDraw.enqueueRoundShape(KIND_ROUND_RECT, x - 1, y - 1, w + 2, h + 2, 4, 4, true, 20, 5765631, depth);
        }

        SpriteDraw.enqueueRoundShape(KIND_ROUND_RECT, x, y, w, h, 4, 4, true, 20, 10820132, depth);
        SpriteDraw.enqueueRoundShape(KIND_ROUND_RECT, x + 1, y + 1, w - 2, h - 2, 4, 4, true, 20, 16772191, depth);
        SpriteDraw.enqueueRect(KIND_RECT, x + 2, y + 2, w - 4, h - 4, true, 20, 16744448, depth);
    }

    public static void drawLabeledBox(int x, int y, int w, int h, int depth, boolean filled, String label, int textColor) {
        SpriteDraw.enqueueRoundShape(KIND_ROUND_RECT, x, y, w, h, 4, 4, true, 20, 6881280, depth);
        SpriteDraw.enqueueRoundShape(KIND_ROUND_RECT, x + 1, y + 1, w - 2, h - 2, 4, 4, true, 20, 268402688, depth);
        SpriteDraw.enqueueRect(KIND_RECT, x + 4, y + 4, w - 8, h - 8, true, 20, 16768375, depth);
        SpriteDraw.enqueueRect(KIND_RECT, x + 5, y + 5, w - 10, h - 10, true, 20, 11648235, depth);
        if (filled) {
            SpriteDraw.enqueueLabel((byte)4, label, x + w / 2, y + 5, 17, textColor, depth);
        } else {
            SpriteDraw.enqueueLabel((byte)4, "未装备", x + w / 2, y + 5, 17, textColor, depth);
        }

    }

    public static void drawWrappedText(int x, int y, String text, int color) {
        Vector lines = wrapText(text, 8);

        for(int i = 0; i < lines.size(); ++i) {
            SpriteDraw.enqueueLabel((byte)4, (String)lines.elementAt(i), x, y + i * 20, 20, color, 20);
        }

    }

    public void drawHudPlaceholder(int a, int b, int c) {
    }

    /**
     * The first three stats get framed boxes in a column, and the last three sit in a row at 52px
     * spacing. Level uses the digit row at srcY 10. Each bar is 102 * value / max px wide, so
     * maxHp, maxMp and maxExp must be non-zero.
     */
    public void drawAttributesTab(int x, int y) {
        this.drawPanelBackground(x, y);
        this.drawTabHeader(x, y + 9, false, "属性");
        SpriteDraw.enqueueImageRegion(51, x + 13 + 4, y + 36, 0, 0, 40, 44, 20, (byte)0, 20);
        int count = 6;
        int[] values = new int[]{0, 0, 0, 0, 0, 0};
        values[0] = gameState.player.level;
        values[1] = gameState.player.attack;
        values[2] = gameState.player.defense;
        values[3] = gameState.player.critical;
        values[4] = gameState.player.agility;
        values[5] = gameState.player.pierce;
        int[] valueList = values;

        int i;
        for(i = 0; i < valueList.length; ++i) {
            if (i < 3) {
                drawStatIcon(x + 64 + count, y + 36 + 17 * i, i);
                drawFramedBox(x + 100 + count, y + 35 + 17 * i, 50, 14, 20, false);
                drawNumber(83, valueList[i], x + 115 + count, y + 37 + 17 * i, 7, 1, 20, 21, 10, i == 0 ? 10 : 0);
            } else {
                drawStatIcon(x + 11 + 52 * (i - 3), y + 96, i);
                drawNumber(83, valueList[i], x + 45 + 52 * (i - 3), y + 98, 7, 1, 20, 21, 10, 0);
            }
        }

        drawFramedBox(x + 11, y + 121, 154, 65, 19, false);

        for(i = 0; i < 3; ++i) {
            drawStatIcon(x + 18, y + 126 + 20 * i, i + 6);
            SpriteDraw.enqueueImageRegion(101, x + 52, y + 125 + 20 * i, 0, 0, 110, 12, 20, (byte)0, 20);
        }

        SpriteDraw.enqueueImageRegion(101, x + 52 + 4, y + 125 + 2, 4, 13, 102 * gameState.player.hp / gameState.player.maxHp, 8, 20, (byte)0, 20);
        SpriteDraw.enqueueImageRegion(101, x + 52 + 4, y + 125 + 2 + 20, 4, 22, 102 * gameState.player.mp / gameState.player.maxMp, 8, 20, (byte)0, 20);
        SpriteDraw.enqueueImageRegion(101, x + 52 + 4, y + 125 + 2 + 40, 4, 31, 102 * gameState.player.exp / gameState.player.maxExp, 8, 20, (byte)0, 20);
        drawNumberBox(gameState.player.hp, gameState.player.maxHp, x + 155, y + 120, 7, 11, 50, 20);
        drawNumberBox(gameState.player.mp, gameState.player.maxMp, x + 155, y + 120 + 20, 7, 11, 50, 20);
        drawNumberBox(gameState.player.exp, gameState.player.maxExp, x + 155, y + 120 + 40, 7, 11, 50, 20);
    }

    // Draws "current/max" right-aligned at x
    public static void drawNumberBox(int current, int max, int x, int y, int digitW, int digitH, int depth, int anchor) {
        // max is drawn first because its digit count fixes where the separator (glyph column 10 of
        // the strip) and the current value go. With a three-digit max and digitW = 7, current ends
        // at x - 28.
        int digits = drawNumberRight(86, max, x, y, digitW, 1, anchor, depth, digitH, 0);
        SpriteDraw.enqueueImageRegion(86, x - digitW * digits - digitW - 1, y, digitW * 10, 0, digitW, digitH, anchor, (byte)0, depth);
        drawNumberRight(86, current, x - digitW * (digits + 1), y, digitW, 1, anchor, depth, digitH, 0);
    }
    public static void drawValueBox(int sprite, int current, int max, int x, int y, int digitW, int digitH, int depth, int anchor, int srcY) {
        // The separator is drawn at x itself. current ends one pixel left of it, and max starts
        // one pixel right of the glyph.
        SpriteDraw.enqueueImageRegion(sprite, x, y, digitW * 10, srcY, digitW, digitH, anchor, (byte)0, depth);
        drawNumberRight(sprite, current, x - 1, y, digitW, 1, anchor, depth, digitH, srcY);
        drawNumber(sprite, max, x + digitW + 1, y, digitW, 1, anchor, depth, digitH, srcY);
    }
    public static void drawValueBoxAlt(int current, int max, int x, int y, int digitW, int digitH, int depth, int anchor) {
        // This is the left-to-right variant: current starts at x, followed by the separator, then
        // max. Each is placed from the digit count returned by the call before it.
        int digitCount = drawNumber(83, current, x, y, digitW, 1, anchor, depth, digitH, 0);
        SpriteDraw.enqueueImageRegion(83, x + digitW * digitCount + 2, y, digitW * 10, 0, digitW, digitH, anchor, (byte)0, depth);
        drawNumber(83, max, x + digitW * (digitCount + 1) + 3, y, digitW, 1, anchor, depth, digitH, 0);
    }
    // Draws the digits of value ending at x; returns the digit count
    public static int drawNumberRight(int sprite, int value, int x, int y, int digitW, int gap, int anchor, int depth, int digitH, int srcY) {
        // Uses the same digit split as drawNumber but lays the digits out leftward, so the last
        // digit ends at x. For 123 with x = 100, digitW = 7 and gap = 1, the digits 1, 2 and 3
        // start at 77, 85 and 93.
        int width = digitW;
        int count = 0;
        int[] digits = new int[10];
        do {
            digits[count] = value % 10;
            value /= 10;
            ++count;
        } while(value > 0);

        for(int i = count - 1; i >= 0; --i) {
            SpriteDraw.enqueueImageRegion(sprite, x - (count - 1 - i) * (width + gap) - width, y, digits[count - 1 - i] * digitW, srcY, digitW, digitH, 20, (byte)0, depth);
        }

        return count;
    }

    /**
     * Indices 0..5 use 13px rows of sprite 48, and indices 6..8 use 11px rows further down.
     */
    public void drawStatIcon(int x, int y, int index) {
        String[] names = new String[]{"等级", "攻击", "防御", "暴击", "身法", "破击", "气血", "内息", "经验"};
        if (index < 6) {
            SpriteDraw.enqueueImageRegion(48, x, y, 52, 13 * index, 32, 13, 20, (byte)0, 20);
        } else {
            SpriteDraw.enqueueImageRegion(48, x, y, 52, 78 + 11 * (index - 6), 32, 11, 20, (byte)0, 20);
        }
    }

    /**
     * label is matched by reference against the literals here, so it must be the same string
     * constant. An unmatched label draws row 0. Rows are 13px high in sprite 73.
     */
    public void drawTabHeader(int x, int y, boolean selected, String label) {
        String[] names = new String[]{"属性", "背包", "装备", "任务", "技能", "菜单", "合成"};
        int index = 0;

        for(int i = 0; i < names.length; ++i) {
            if (label == names[i]) {
                index = i;
                break;
            }
        }

        int tabWidth = 61;
        drawFramedBox(x + (176 - tabWidth) / 2, y, tabWidth, 21, 10, false);
        SpriteDraw.enqueueImageRegion(73, x + 63, y + 4, 0, 13 * index, 49, 13, 20, (byte)0, 20);
    }

    public void drawTasksTab(int x, int y) {
        this.drawPanelBackground(x, y);
        this.drawTabHeader(x, y + 9, false, "任务");
    }

    public static void openListDialog(String[] lines, byte nextState) {
        dialogNextState = nextState;
        currentDialogLines = lines;
        setState(STATE_LIST_DIALOG);
    }

    /**
     * Shown for 10 frames, then the state passed to openListDialog follows.
     */
    public void drawListDialog(int x, int y) {
        drawListBox(x, y, 176, 25 * currentDialogLines.length + 1, currentDialogLines, 20);
        if (++stateTimer > 10) {
            setState(dialogNextState);
        }

    }

    /**
     * Nothing is drawn while the screen shakes. Each item takes 25px, and its label gets a black
     * copy 1px down and to the right as a shadow.
     */
    public static void drawListBox(int x, int y, int w, int h, String[] items, int depth) {
        if (gameState.shakeTimer > 0) {
            return;
        }

        int height = 25 * items.length + 1;
        SpriteDraw.enqueueRect(KIND_RECT, x, y, w, height, true, 20, 0, depth);
        SpriteDraw.enqueueRect(KIND_RECT, x, y + 1, w, height - 2, true, 20, 0, depth);
        SpriteDraw.enqueueRect(KIND_RECT, x, y + 2, w, height - 4, true, 20, 2708615, depth);

        for(int i = 0; i < items.length; ++i) {
            SpriteDraw.enqueueLabel((byte)4, items[i], x + w / 2 + 1, y + 3 + 25 * i + 1, 17, 0, depth);
            SpriteDraw.enqueueLabel((byte)4, items[i], x + w / 2, y + 3 + 25 * i, 17, 6468351, depth);
        }

    }

    public static String intToString(int value) {
        return (new Integer(value)).toString();
    }

    public void drawMainTaskPanel(int x, int y) {
        this.drawPanelBackground(x, y);
        int i = 0;
        this.drawTextShadow(20, false, x + 16, y + 20, "主线任务:", 0);

        int firstIndex;
        for(firstIndex = 0; firstIndex < Overlay.taskStates.length && Overlay.taskStates[firstIndex][0] == 4; ++firstIndex) {
        }

    }

    public static void drawTitledPanel(int x, int y, int w, int h, boolean filled, String title) {
        drawFramedBox(x, y, w, h, 20, filled);
        SpriteDraw.enqueueLabel((byte)4, title, x + w / 2, y + 3, 17, 0, 20);
    }

    public void drawButtonWithLabel(int x, int y, int w, int h, int depth, boolean filled, int labelX, int labelY, String label, int textColor) {
        if (filled) {
            SpriteDraw.enqueueRoundShape(KIND_ROUND_RECT, x, y, w, h, 4, 4, false, 20, 6571331, depth);
            SpriteDraw.enqueueRect(KIND_RECT, x + 2, y + 2, w - 4, h - 4, true, 20, 10057590, depth - 1);
            SpriteDraw.enqueueLine(KIND_LINE, x + 2, y + h - 2, x + w - 2, y + h - 2, 20, 8220026, depth);
            SpriteDraw.enqueueLine(KIND_LINE, x + w - 2, y + 2, x + w - 2, y + h - 2, 20, 8220026, depth);
        } else {
            SpriteDraw.enqueueRoundShape(KIND_ROUND_RECT, x, y, w, h, 4, 4, true, 20, 12032632, depth);
        }

        SpriteDraw.enqueueLabel((byte)4, label, labelX, filled ? labelY + 2 : labelY + 1, 20, 0, depth + 1);
        SpriteDraw.enqueueLabel((byte)4, label, labelX, filled ? labelY + 1 : labelY, 20, textColor, depth + 1);
    }

    public void drawTextShadow(int depth, boolean filled, int x, int y, String label, int textColor) {
        SpriteDraw.enqueueLabel((byte)4, label, x, filled ? y + 1 : y, 20, textColor, depth + 1);
    }

    public void drawShadowedText(int depth, boolean filled, int x, int y, String label, int textColor) {
        SpriteDraw.enqueueLabel((byte)4, label, x, filled ? y + 2 : y + 1, 17, 0, depth + 1);
        SpriteDraw.enqueueLabel((byte)4, label, x, filled ? y + 1 : y, 17, textColor, depth + 1);
    }

    public void hookSceneUpdate(int a, int b, int c) {
    }

    // Draws the digits of value starting at x; returns the digit count
    public static int drawNumber(int sprite, int value, int x, int y, int digitW, int gap, int anchor, int depth, int digitH, int srcY) {
        // A do-while is used so that zero still yields one digit. Ten slots hold every digit of a
        // non-negative int. Each glyph is taken from column digit * digitW of the strip at srcY.
        // With x = 100, digitW = 7 and gap = 1, the value 123 places 1, 2 and 3 at 100, 108 and
        // 116.
        int width = digitW;
        int count = 0;
        int[] digits = new int[10];
        do {
            digits[count] = value % 10;
            value /= 10;
            ++count;
        } while(value > 0);
        for(int i = 0; i < count; ++i) {
            SpriteDraw.enqueueImageRegion(sprite, x + i * (width + gap), y, digits[count - 1 - i] * digitW, srcY, digitW, digitH, anchor, (byte)0, depth);
        }
        return count;
    }
    public void drawSlotCursor(int x, int y) {
    }
    /**
     * On the map selection screen, each slot icon uses its open or locked frame according to
     * slotUnlocked and is drawn at its spawnPoints entry. The cursor sprite sits at slotPositions.
     */
    public void drawMapSelect(int x, int y) {
        GameCanvas.camera.setOrigin(0, 0);
        SpriteDraw.enqueueImage(60, x, y, 20, (byte)0, 10);
        SpriteDraw.enqueueImage(30, x, y, 20, (byte)0, 100);
        byte[] onFrames = new byte[]{61, 63, 65, 67, 69};
        byte[] offFrames = new byte[]{62, 64, 66, 68, 70};

        for(int i = 0; i < onFrames.length; ++i) {
            SpriteDraw.enqueueImage(slotUnlocked[i] == 1 ? onFrames[i] : offFrames[i], this.spawnPoints[i][0], this.spawnPoints[i][1], 20, (byte)0, 11);
        }

        // Clears every held-key flag on each frame this screen is drawn.
        flagBits = 0;
        // The bob cycle is eight frames long. On pose 2 the cursor drops by 2px.
        byte[] bobFrames = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
        byte bob = bobFrames[frameCounter % bobFrames.length];
        this.drawSlotIcon(this.slotPositions[this.selectedSlot][0], this.slotPositions[this.selectedSlot][1] + (bob == 2 ? 2 : 0), bob);
        // The locked-map banner runs for 25 frames and then allows input again.
        if (actionPending) {
            if (stateTimer > 3) {
                this.drawBannerText(x, y, stateTimer - 4, "本地图未开通");
            }

            ++stateTimer;
            if (stateTimer == 25) {
                actionPending = false;
                stateTimer = 0;
            }

        }
    }

    public void drawSlotIcon(int x, int y, int index) {
        SpriteDraw.drawByteSequence(105, x, y, false, ResourceLoader.roleClips, ResourceLoader.roleFrames[index], 20);
    }

    public void drawLocationBanner(int x, int y, int index) {
        if (GameCanvas.checkExpiryB()) {
            return;
        }

        // Shares stateTimer with the play state. The banner shows for stateTimer 4..24, passed on
        // as frames 0..20, and then clears bannerActive.
        if (this.bannerActive) {
            if (stateTimer > 3) {
                this.drawBannerText(x, y, stateTimer - 4, this.locationNames[index]);
            }

            ++stateTimer;
            if (stateTimer == 25) {
                this.bannerActive = false;
                stateTimer = 0;
            }

        }
    }
    /**
     * The banner runs in three phases driven by frame. Frames 0..4 draw a 1px line that grows from
     * the centre to full width; at frame 4 the offset is 120 and the width 241. Frames 5..7 open
     * it vertically to 7, 15 and 22px. From frame 8 on, the full 30px band shows the text.
     */
    public void drawBannerText(int x, int y, int frame, String text) {
        int bannerHeight = 30;
        int centerX = SCREEN_WIDTH / 2;
        int centerY = SCREEN_HEIGHT / 2;
        if (frame <= 4) {
            SpriteDraw.enqueueRect(KIND_RECT, x + centerX - 240 * frame / 8, y + centerY, 1 + 240 * frame / 4, 1, true, 20, 7208960, 100);
        } else if (frame < 8) {
            SpriteDraw.enqueueRect(KIND_RECT, x, y + centerY - (frame - 4) * bannerHeight / 8, SCREEN_WIDTH, (frame - 4) * bannerHeight / 4, true, 20, 7208960, 100);
        } else {
            SpriteDraw.enqueueRect(KIND_RECT, x, y + centerY - bannerHeight / 2, SCREEN_WIDTH, bannerHeight, true, 20, 7208960, 100);
            SpriteDraw.enqueueLabel((byte)4, text, x + centerX, y + centerY - bannerHeight / 2 + 3, 17, 16771679, 100);
        }

    }

    public void drawMusicPrompt(Graphics graphics) {
        if (GameCanvas.checkExpiryA()) {
            return;
        }

        fillScreen(graphics, 0);
        SpriteDraw.enqueueImage(75, GameCanvas.camera.viewX + SCREEN_WIDTH / 2 - 15, GameCanvas.camera.viewY + SCREEN_HEIGHT / 2 - 10, 36, (byte)0, 20);
        SpriteDraw.enqueueLabel((byte)4, "是否开启音乐", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 17, 16771679, 50);
        this.drawSoftKeyLabels("是", "否");
    }

    /**
     * This is the first-run loading. Each load runs on its own frame, so the bar (201 * t / 10 px)
     * is repainted between them. Role clips and role frames are both loaded before buildRoleCache
     * runs. At frame 11 it moves on to the story text and starts track 0 if sound is on.
     */
    public void drawLoadingProgress(Graphics graphics) {
        fillScreen(graphics, 0);
        SpriteDraw.enqueueLabel((byte)4, "加载中", SCREEN_WIDTH / 2, 150, 17, 16771679, 10);
        SpriteDraw.enqueueImage(56, GameCanvas.camera.viewX + 20, 160 + GameCanvas.camera.viewY + 20 + 50, 20, (byte)0, 20);
        SpriteDraw.enqueueImageRegion(57, GameCanvas.camera.viewX + 20, 160 + GameCanvas.camera.viewY + 20 + 50, 0, 0, stateTimer * 201 / 10, 72, 20, (byte)0, 20);
        ++stateTimer;
        switch(stateTimer) {
            case 2:
                musicPlayer = new MusicPlayer();
                break;
            case 3:
                menuController.loadData();
                break;
            case 4:
                this.loadDialog();
                break;
            case 6:
                ResourceLoader.roleClips = ResourceLoader.loadClipData("roleclip.dat");
                ResourceLoader.roleFrames = ResourceLoader.loadFrameData("roleframe.dat");
                ResourceLoader.buildRoleCache();
                break;
            case 8:
                menuController.resetPage(0, false);
                menuController.resetPage(1, false);
                menuController.resetPage(2, false);
                menuController.resetPage(3, false);
                break;
            case 11:
                setState(STATE_STORY_TEXT);
                if (soundOn) {
                    musicPlayer.play(0);
                }
        }

    }

    /**
     * Resets progress for a fresh game: quests, exp, skill hotkeys, map slots (only slot 0 stays
     * open), script flags and inventory. It also sets rank and level. scriptDone is cleared first,
     * so the closing scan sets scriptIndex to 0 whenever scriptDone is non-empty.
     */
    public void startNewGame() {
        System.out.println("in");
        Overlay.reset();
        this.selectedSlot = 0;
        gameState.player.exp = 0;
        Dialog.skillCount = 1;
        Dialog.hotkeyLevels = new int[]{0, 0};
        Dialog.hotkeySkills = new byte[]{0, 1};

        int i;
        for(i = 1; i < slotUnlocked.length; ++i) {
            slotUnlocked[i] = 0;
        }

        slotUnlocked[0] = 1;

        for(i = 0; i < gameState.scriptDone.length; ++i) {
            gameState.scriptDone[i] = 0;
        }

        for(i = 0; i < Dialog.bagItems.length; ++i) {
            Dialog.bagItems = new byte[40][15];
        }

        for(i = 0; i < Dialog.equipItems.length; ++i) {
            Dialog.equipItems = new byte[5][15];
        }

        GameCanvas.gameRank = 0;
        gameState.player.level = 1;
        menuController.resetInventory();

        for(i = 0; i < gameState.scriptDone.length; ++i) {
            if (gameState.scriptDone[i] == 0) {
                gameState.scriptIndex = i;
                break;
            }
        }

    }

    /**
     * A timeline keyed on stateTimer, where the scheduleSprite ranges decide which images show on
     * each frame. After frame 80 the intro follows, so ranges that reach 100 or 200 also end
     * there.
     */
    public void drawOpeningScene(Graphics graphics) {
        fillScreen(graphics, 0);
        // Letterbox bars close over frames 1..3, and white flashes appear on the frames listed.
        switch(stateTimer) {
            case 1:
                SpriteDraw.enqueueRect(KIND_RECT, 0, 0, 240, 150, true, 20, 0, 10);
                SpriteDraw.enqueueRect(KIND_RECT, 0, 320, 240, 150, true, 36, 0, 10);
                break;
            case 2:
                SpriteDraw.enqueueRect(KIND_RECT, 0, 0, 240, 130, true, 20, 0, 10);
                SpriteDraw.enqueueRect(KIND_RECT, 0, 320, 240, 130, true, 36, 0, 10);
                break;
            case 3:
                SpriteDraw.enqueueRect(KIND_RECT, 0, 0, 240, 100, true, 20, 0, 10);
                SpriteDraw.enqueueRect(KIND_RECT, 0, 320, 240, 100, true, 36, 0, 10);
                break;
            case 7:
            case 9:
            case 11:
            case 18:
            case 20:
                SpriteDraw.enqueueRect(KIND_RECT, 0, SCREEN_HEIGHT / 4, 240, 160, true, 20, 16777215, 2);
                break;
            case 54:
                fillScreen(graphics, 16777215);
        }

        this.scheduleSprite(89, 1, 27, 0, SCREEN_HEIGHT / 4, 1);
        this.scheduleSprite(97, 5, 5, -100, 81, 5);
        this.scheduleSprite(97, 6, 6, -30, 81, 5);
        this.scheduleSprite(98, 7, 7, -10, 80, 5);
        this.scheduleSprite(97, 8, 8, 0, 81, 5);
        this.scheduleSprite(98, 9, 9, 0, 80, 5);
        this.scheduleSprite(97, 10, 10, 0, 81, 5);
        this.scheduleSprite(98, 11, 11, 0, 80, 5);
        this.scheduleSprite(97, 12, 17, 0, 81, 5);
        this.scheduleSprite(98, 18, 18, 0, 80, 5);
        this.scheduleSprite(97, 19, 19, 0, 81, 5);
        this.scheduleSprite(98, 20, 20, 0, 80, 5);
        this.scheduleSprite(97, 21, 27, 0, 81, 5);
        int[][] positions = new int[][]{{130, 272}, {26, 234}, {23, 131}, {23, 40}, {81, 190}, {140, 88}};
        this.scheduleSprite(91, 29, 38, positions[0][0], positions[0][1], 5);
        this.scheduleSprite(91, 30, 38, positions[1][0], positions[1][1], 5);
        this.scheduleSprite(91, 31, 38, positions[2][0], positions[2][1], 5);
        this.scheduleSprite(91, 32, 38, positions[3][0], positions[3][1], 5);
        this.scheduleSprite(91, 33, 38, positions[4][0], positions[4][1], 5);
        this.scheduleSprite(91, 34, 38, positions[5][0], positions[5][1], 5);
        this.scheduleSprite(99, 39, 45, positions[0][0], positions[0][1], 5);
        this.scheduleSprite(99, 39, 45, positions[1][0], positions[1][1], 5);
        this.scheduleSprite(99, 39, 45, positions[2][0], positions[2][1], 5);
        this.scheduleSprite(99, 39, 45, positions[3][0], positions[3][1], 5);
        this.scheduleSprite(99, 39, 45, positions[4][0], positions[4][1], 5);
        this.scheduleSprite(99, 39, 45, positions[5][0], positions[5][1], 5);
        this.scheduleSprite(95, 46, 48, 0, 80, 5);
        this.scheduleSprite(96, 49, 52, 0, 80, 5);
        this.scheduleSprite(99, 53, 53, positions[0][0], positions[0][1], 5);
        this.scheduleSprite(99, 53, 53, positions[1][0], positions[1][1], 5);
        this.scheduleSprite(99, 53, 53, positions[2][0], positions[2][1], 5);
        this.scheduleSprite(99, 53, 53, positions[3][0], positions[3][1], 5);
        this.scheduleSprite(99, 53, 53, positions[4][0], positions[4][1], 5);
        this.scheduleSprite(99, 53, 53, positions[5][0], positions[5][1], 5);
        this.scheduleSprite(93, 54, 200, 0, 0, 5);
        this.scheduleSprite(100, 54, 54, 0, -10, 6);
        this.scheduleSprite(90, 54, 54, 0, 81, 6);
        this.scheduleSprite(100, 55, 55, 0, -30, 6);
        this.scheduleSprite(90, 55, 55, 0, 100, 6);
        this.scheduleSprite(100, 56, 56, -20, -60, 6);
        this.scheduleSprite(90, 56, 56, 15, 130, 6);
        this.scheduleSprite(100, 57, 57, -60, -90, 6);
        this.scheduleSprite(90, 57, 57, 50, 180, 6);
        this.scheduleSprite(100, 58, 58, -60, -100, 6);
        this.scheduleSprite(90, 58, 58, 50, 240, 6);
        this.scheduleSprite(100, 59, 59, -100, -150, 6);
        this.scheduleSprite(90, 59, 59, 180, 300, 6);
        this.scheduleSprite(94, 60, 60, 155, 2, 6);
        this.scheduleSprite(94, 61, 61, 100, 2, 6);
        this.scheduleSprite(94, 62, 62, 57, 2, 6);
        this.scheduleSprite(94, 63, 63, 22, 2, 6);
        this.scheduleSprite(94, 64, 100, 10, 2, 6);
        this.scheduleSprite(92, 65, 65, -90, 10, 6);
        this.scheduleSprite(92, 66, 66, -50, 10, 6);
        this.scheduleSprite(92, 67, 67, -5, 10, 6);
        this.scheduleSprite(92, 68, 100, 10, 10, 6);
        ++stateTimer;
        if (stateTimer > 80) {
            setState(STATE_INTRO);
        }

    }

    // Draws the sprite while stateTimer is within [from, to]; -1 means always
    public void scheduleSprite(int sprite, int from, int to, int x, int y, int depth) {
        if (from != -1 && to != -1) {
            if (stateTimer >= from && stateTimer <= to) {
                SpriteDraw.enqueueImage(sprite, x, y, 20, (byte)0, depth);
            }
        } else {
            SpriteDraw.enqueueImage(sprite, x, y, 20, (byte)0, depth);
        }
    }

    /**
     * Draws 160 rows 2px high, each progress * 240 / total px wide and centred, with a sine wobble
     * that fades as progress approaches total. reverse counts progress down from total instead of
     * up.
     */
    public void drawZoomWipe(Graphics graphics, int x, int y, int top, int progress, int total, boolean reverse) {
        if (reverse) {
            progress = total - progress;
        }
        for(int i = 0; i < 160; ++i) {
            Collision.drawRegion(graphics, x, y + 120 - (progress * 240 / total / 2 * sinLookup(i * 12 + progress * 90) >> 16) * (total - progress) / total, top + i * 2, 120 - progress * 240 / total / 2, i * 2, progress * 240 / total, 2, 17, 0);
        }
    }

    /**
     * Returns the sine of a whole-degree angle, scaled by 65536. Every quadrant is folded onto the
     * 0..90 table. Negative angles are first raised by 360 until they are non-negative. For
     * example, 200 degrees wraps into the third quadrant and gives -sinTable[20] = -22414.
     */
    public static int sinLookup(int angle) {
       while (angle < 0) { angle += 360; }
        int wrapped = angle % 360;
        if (wrapped <= 90) {
            return sinTable[wrapped];
        } else if (wrapped <= 180) {
            return sinTable[180 - wrapped];
        } else {
            // The third quadrant mirrors from 180 and the fourth from 360. Both negate the table
            // value.
            return wrapped <= 270 ? -sinTable[wrapped - 180] : -sinTable[360 - wrapped];
        }
    }

    /**
     * Returns the direction of (x, y) in whole degrees 0..359, with positive y at 90. A zero x
     * gives 90 for positive y and 270 otherwise, including at the origin. Otherwise the
     * first-quadrant angle is found from |y| * 65536 / r and then moved into the quadrant given by
     * the signs. It is also left in angleResult. For x = 3, y = 4: r = 5, and the scaled sine is
     * 52428. That lies between sinTable[53] and sinTable[54], so the result is 53. y * 65536 must
     * fit in an int.
     */
    public static final int atan2Degrees(int x, int y) {
        if (x == 0) {
            return y > 0 ? 90 : 270;
        } else {
            angleResult = findSinIndex(Math.abs(y * 65536 / isqrt(x * x + y * y)), 0);
            if (x > 0 && y >= 0) {
                return angleResult;
            } else if (x > 0 && y < 0) {
                return 360 - angleResult;
            } else {
                return x < 0 && y >= 0 ? 180 - angleResult : 180 + angleResult;
            }
        }
    }

    // Integer square root by Newton iteration
    public static final int isqrt(int value) {
        // Works on value * 10000 so the root carries two extra decimal digits, which the final /
        // 100 drops again. For 25, the scaled value is 250000, the iteration settles at 500, and
        // 500 / 100 = 5. Zero and negative input return 0. value * 10000 must fit in an int.
        if (value > 0) {
            int scaled = value * 10000;
            // The first guess lies at or above the root: 10000 up to a value of 10000, the value
            // itself above it.
            int guess = Math.max(value, 10000);
            int prev;
            do {
                prev = guess;
                // This is a Newton step. The loop stops as soon as the guess no longer decreases,
                // and the last decreasing guess is the one kept in prev.
                guess = (scaled / guess + guess) >> 1;
            } while(guess < prev);
            return prev / 100;
        } else {
            return 0;
        }
    }

    // Finds the angle whose sine table entry brackets value
    public static int findSinIndex(int value, int index) {
       // Scans upward from index for sinTable[index] <= value < sinTable[index + 1]. Reaching
       // index 90 returns 90, which also covers a value of exactly 65536. Each step recurses, so a
       // scan from 0 can nest up to 90 calls.
       while (index + 1 > 90) {
            return 90;
        }
        return value >= sinTable[index] && value < sinTable[index + 1] ? index : findSinIndex(value, index + 1);
    }

    /**
     * Cosine is taken as sine shifted by 90 degrees. Adding 3600 keeps the remainder non-negative
     * for angles down to -3600. Angles up to 270 shift forward by 90, and larger ones shift back
     * by 270, so the argument stays within 0..360. For example, cosDegrees(0) = sinLookup(90) =
     * 65536.
     */
    public static int cosDegrees(int angle) {
       int normalized = (angle + 3600) % 360;
            return normalized <= 270 ? sinLookup(normalized + 90) : sinLookup(normalized - 270);
    }


    public static void drawAlphaOverlay(Graphics graphics, int x, int y, int w, int h, int progress, int total, int color) {
        // Fills the whole 240x320 buffer on every call, whatever w and h are. w * h must not
        // exceed its 76800 entries, and total must be non-zero. The alpha in the top byte is
        // progress * 255 / total; for example, 10 of 20 gives 127.
        for(int i = 0; i < pixelBuffer.length; ++i) {
            pixelBuffer[i] = progress * 255 / total << 24 | color & 16777215;
        }

        graphics.drawRGB(pixelBuffer, 0, w, x, y, w, h, true);
    }

    // Maps a key code to its bit in flagBits
    public static int keyToFlag(int key) {
        // Each key maps to one bit: bits 0..6 for the direction, fire and soft keys, and bits
        // 7..16 for digits 0..9. Any other key, including * and #, gives 0, so setFlag and
        // clearFlag leave flagBits unchanged and isFlagSet returns false.
        switch(key) {
            case -7:
                return 32;
            case -6:
                return 16;
            case -5:
                return 64;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 48:
                return 128;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    public static boolean isFlagSet(int key) {
        return (flagBits & keyToFlag(key)) != 0;
    }

    public static void setFlag(int key) {
        flagBits |= keyToFlag(key);
    }

    public static void clearFlag(int key) {
        flagBits &= ~keyToFlag(key);
    }

    public void drawFrameBorder(int x, int y, int w, int h) {
        SpriteDraw.enqueueRect(KIND_RECT, GameCanvas.camera.viewX, GameCanvas.camera.viewY, SCREEN_WIDTH, y - GameCanvas.camera.viewY, true, 20, 0, 100);
        SpriteDraw.enqueueRect(KIND_RECT, GameCanvas.camera.viewX, h + y, SCREEN_WIDTH, SCREEN_HEIGHT - (y - GameCanvas.camera.viewY + h), true, 20, 0, 100);
        SpriteDraw.enqueueRect(KIND_RECT, GameCanvas.camera.viewX, GameCanvas.camera.viewY, x - GameCanvas.camera.viewX, SCREEN_HEIGHT, true, 20, 0, 100);
        SpriteDraw.enqueueRect(KIND_RECT, x + w, GameCanvas.camera.viewY, SCREEN_WIDTH - (x - GameCanvas.camera.viewX + w), SCREEN_HEIGHT, true, 20, 0, 100);
    }

    /**
     * isNewGame is set before setState so that the loading screen later sends play on to the
     * tutorial. The tutorial stage is rank 23.
     */
    public void startNewGameFlow() {
        tutorialStep = 0;
        isNewGame = true;
        gameState.gameRank = 23;
        setState(STATE_LOADING);
    }

    /**
     * One tutorial frame. MP is kept full so the skill steps can always be tried. Hints are hidden
     * while the player is in action 11, 12, 13, 14 or 20, or while the screen shakes, but the game
     * is rendered either way.
     */
    public void drawTutorial(Graphics graphics) {

        gameState.player.mp = gameState.player.maxMp;
        gameState.update();
        if (gameState.player.state != 12 && gameState.player.state != 13 && gameState.player.state != 11 && gameState.player.state != 20 && gameState.player.state != 14 && gameState.shakeCount <= 0 && gameState.shakeTimer <= 0) {
            if (tutorialStep == 0) {
                drawListBox(GameCanvas.camera.viewX, GameCanvas.camera.viewY + 100, SCREEN_WIDTH, 26, new String[]{"欢迎来到剑侠的世界", "让我们先熟悉下游戏的操作", "请按照提示操作", "按5键继续"}, 200);
            }

            // Steps 1..9 use tutorialHints[step - 1].
            if (tutorialStep > 0 && tutorialStep < 10 && gameState.shakeTimer < 2) {
                drawListBox(GameCanvas.camera.viewX, GameCanvas.camera.viewY + 100, SCREEN_WIDTH, 26, new String[]{this.tutorialHints[tutorialStep - 1]}, 200);
            }

            if (tutorialStep == 10) {
                drawListBox(GameCanvas.camera.viewX, GameCanvas.camera.viewY + 100, SCREEN_WIDTH, 26, new String[]{"按右软键进入菜单", "选择人物技能", "选择白虹贯日", "按7键设定技能"}, 10);
                // Step 10 is complete once hotkey 0 holds the skill with id 11.
                if (Dialog.skillIds[Dialog.hotkeySkills[0]] == 11) {
                    tutorialStep = 11;
                    System.out.println("aaaaa");
                }
            }

            if (tutorialStep == 11) {
                drawListBox(GameCanvas.camera.viewX, GameCanvas.camera.viewY + 100, SCREEN_WIDTH, 26, new String[]{"基本功能都应该知道了吧", "下面从右面的箭头处过关"}, 20);
                GameCanvas.camera.scrollTo(24 * GameCanvas.camera.exitTile[0] - 40, 24 * GameCanvas.camera.exitTile[1] - 72);
                // Coming within 30px of the exit tile starts the wipe, STATE_WIPE, with
                // nextStage 0. drawSplashRipple then loads stage 0, and isNewGame is already
                // cleared.
                if (gameState.player.x > (short)(GameCanvas.camera.exitTile[0] * GameCanvas.camera.tileWidth) - 30) {
                    setState(STATE_WIPE);
                    gameState.lastStage = gameState.gameRank;
                    gameState.nextStage = 0;
                    isNewGame = false;
                }
            }

            switch(tutorialStep) {
                case 1:
                    drawTutorialArrow(gameState.player.x - 28, gameState.player.y, 4);
                    drawTutorialArrow(gameState.player.x + 22, gameState.player.y, 6);
                    break;
                case 2:
                    drawTutorialArrow(gameState.player.x + 1, gameState.player.y - 30, 2);
                    break;
                case 3:
                    if (gameState.player.state != 6 && gameState.player.state != 7) {
                        drawTutorialArrow(gameState.player.x + 1, gameState.player.y - 30, 2);
                    } else {
                        drawTutorialArrow(gameState.player.x + 1, gameState.player.y + 20, 5);
                    }
                    break;
                case 4:
                    drawTutorialArrow(gameState.player.x + 1, gameState.player.y + 20, 8);
                    break;
                case 5:
                    if (gameState.player.state == 4) {
                        drawTutorialArrow(gameState.player.x + 1, gameState.player.y - 30, 5);
                    } else {
                        drawTutorialArrow(gameState.player.x + 1, gameState.player.y + 20, 8);
                    }
                    break;
                case 6:
                    drawTutorialArrow(gameState.player.x + 1, gameState.player.y - 30, 5);
                    break;
                case 7:
                    drawTutorialArrow(gameState.player.x + 1, gameState.player.y - 30, 7);
                    break;
                case 8:
                    drawTutorialArrow(gameState.player.x + 1, gameState.player.y - 30, 9);
                    break;
                case 9:
                    drawTutorialArrow(gameState.player.x + 1, gameState.player.y - 30, 0);
            }

            gameState.render(graphics, true);
        } else {
            gameState.render(graphics, true);
        }
    }

    /**
     * Moves on only when the expected key for the step arrives, and some steps also need a
     * particular player action. Any other key is ignored. The method always returns false.
     */
    public boolean advanceTutorial(int key) {
        switch(tutorialStep) {
            case 0:
                if (key == 53 || key == -5) {
                    tutorialStep = 1;
                }
                break;
            case 1:
                if (key == 52 || key == 54 || key == -3 || key == -4) {
                    tutorialStep = 2;
                }
                break;
            case 2:
                if (key == 50 || key == -1) {
                    tutorialStep = 3;
                }
                break;
            case 3:
                if ((key == 53 || key == -5) && (gameState.player.state == 6 || gameState.player.state == 7)) {
                    tutorialStep = 4;
                }
                break;
            case 4:
                if (key == 56 || key == -2) {
                    tutorialStep = 5;
                }
                break;
            case 5:
                if ((key == 53 || key == -5) && gameState.player.state == 4) {
                    tutorialStep = 6;
                }
                break;
            case 6:
                if (key == 53 || key == -5) {
                    tutorialStep = 7;
                }
                break;
            case 7:
                if (key == 55 && gameState.player.state == 9) {
                    tutorialStep = 8;
                }
                break;
            case 8:
                if (key == 57 && gameState.player.state == 9) {
                    tutorialStep = 9;
                }
                break;
            case 9:
                if (key == 48 && gameState.player.state == 9) {
                    tutorialStep = 10;
                }
        }

        return false;
    }

    public void drawTutorialArrow(int x, int y, int frame) {
        if (GameCanvas.checkExpiryB()) {
            return;
        }

        // Blinks two frames on and two frames off. frameMap turns the key digit into an 18px
        // column of sprite 55, and an unknown digit falls back to column 0.
        if (frameCounter / 2 % 2 != 0) {
            int index = 0;
            byte[] frameMap = new byte[]{2, 4, 6, 8, 5, 7, 9, 0};
            for(int i = 0; i < frameMap.length; ++i) {
                if (frameMap[i] == frame) {
                    index = i;
                    break;
                }
            }

            SpriteDraw.enqueueImageRegion(55, x, y, index * 18, 0, 18, 18, 36, (byte)0, 50);
        }
    }

    static {
        tipIndex = 0;
        tipTexts = new String[]{"游戏系统中请及时保存游戏", "可以在菜单中设置必杀的快捷键", "7键,9键放必杀,需消耗一定的怒气", "打到物品请及时装备", "0号键放大招,满怒气才可以放", "连续按5键,会打出连招", "地上的红瓶是补血的，蓝瓶是补怒气的", "只有剧情发展到了地图才会开放", "石门需要踩机关才能打开的", "注意地上的地刺哦", "要想轻松过关，等级、装备很重要" };
        tutorialStep = 0;
    }
}
