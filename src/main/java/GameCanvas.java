/*
 * Runs a side-scrolling action stage on a MIDP canvas, and through a second constructor it also
 * runs a timed splash screen. changeState loads a stage in numbered steps. update advances
 * scripts, enemies, moving entries, the camera and the player. render draws the scene and then
 * resolves collisions through updateWorld, so gameplay work is split between both calls. Stage
 * data are chosen by gameRank and kept as arrays and Vectors of int arrays, most of them static,
 * while a script system steps through scriptIndex, scriptTimer and scriptDone. The splash path
 * decrypts an embedded block with RC4 keyed by a SHA-1 digest, checks a SHA-1 tag, shows the image
 * for a fixed number of frames and then asks the MIDlet to start the game.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The Runnable side is only the splash loop in run, which start2 starts; the no-argument
 * constructor builds the gameplay objects instead.
 */
public final class GameCanvas extends Canvas implements Runnable {

/**
 * Screen-state codes handed to GameScreen.setState; in this class STATE_CLEAR ends a stage and
 * STATE_TITLE ends the tutorial story.
 */
public static final byte STATE_TITLE = 1;
public static final byte STATE_MENU = 2;
public static final byte STATE_STAGE_SELECT = 5;
public static final byte STATE_PLAYING = 6;

public static final byte STATE_PAUSE = 8;
public static final byte STATE_OVER = 13;
public static final byte STATE_CLEAR = 15;
public static final byte STATE_STORY = 19;
public static final byte STATE_RESULT = 20;
public static final byte STATE_SHOP = 21;
public static final byte STATE_OPTIONS = 27;
public static final byte STATE_HELP = 22;
public static final byte STATE_CREDITS = 23;
public static final byte STATE_RANKING = 24;
public static final byte STATE_SAVE = 26;
public static final byte STATE_BOSS = 30;
public static final byte STATE_ENDING = 31;
public static final byte STATE_EXTRA = 32;
public static final byte STATE_BONUS = 33;

public static final byte STATE_DEBUG = 34;

	/**
	 * Set from GameScreen.instance in the no-argument constructor; drawEffects reads its palette
	 * and drawStory reads its lastKey.
	 */
	static GameScreen gameState;
	/**
	 * Created with a 240 by 320 view in the no-argument constructor; update makes it follow the
	 * player on every tick.
	 */
	static Camera camera;//全局唯一的camera
	
	
	/**
	 * One Player object per row of the stage table, rebuilt by loadEnemies, loadLevelEnemies and
	 * script step 5. It is null when no table has loaded, and most loops over it assume that no
	 * element is null.
	 */
	Player[] enemies;
	/**
	 * Scratch table of eight-short rows, each passed whole to Player.load; loadEnemies clears it
	 * again once the enemies are built.
	 */
	short[][] levelData;
	/**
	 * Moving int[9] entries made by addEffectEntry. moveEffects moves them in update and
	 * updateEffects culls and draws them in render. collectItems takes 50 hp from the player for
	 * each one that overlaps. changeState(4) recreates the Vector empty.
	 */
	static Vector pendingSpawns;
	/**
	 * int[6] entries from addSpawn holding x, y, type and value; handleSpawnTriggers consumes
	 * them, drawSpawns draws them, and resetSpawnPoints rebuilds the list per stage.
	 */
	static Vector spawnPoints;
    /**
     * Moving entries in the same int[9] layout as pendingSpawns; clampEnemies hits every live
     * enemy that overlaps one, and changeState(4) recreates the Vector.
     */
    static Vector hazards;
	/**
	 * Current stage number; it chooses the enemy table, spawn points, actors, scripts and the exit
	 * rule in checkLevelEnd.
	 */
	static byte gameRank = 0;
    static byte prevRank = 0;
	/**
	 * Shared generator behind chance, randomInt, randomRange, shuffle and the particle setup.
	 */
	static Random random = new Random();
	static int frameCounter = 0;
	static GameCanvas instance;
	int maxTime;

	
	static Player player;
	
	static Overlay overlay;
	/**
	 * Starts as five empty slots. loadActors replaces it with Monster objects for rank 0 and with
	 * null for any other rank, and only rank-0 code and the rank-0 script steps read it.
	 */
	static Monster[] actors = new Monster[5];
	
	boolean paused;
	/**
	 * While this is positive, update skips enemy and moving-entry motion, and render drops the HUD
	 * and the full background. update counts it down by one per tick, and drawParticles keeps
	 * setting it to 2 while shakeCount is positive.
	 */
	int shakeTimer;
	int counter;
	byte mode;
	static short sequence = 0;
	/**
	 * Four source rectangles {x, y, width, height} in image 51: the HUD frame, then the hp, mp and
	 * rage bars. drawHud scales each bar width by the current-to-maximum ratio, so hp 30 of 120
	 * shows 100*30/120 = 25 pixels.
	 */
	int[][] hudLayout;
	
	public static final byte SHOT_BASIC = 1;
	public static final byte SHOT_STRAIGHT = 2;
	public static final byte SHOT_SPREAD = 3;
	public static final byte SHOT_DELAYED = 4;
	public static final byte SHOT_FALLING = 5;
	public static final byte SHOT_BEAM = 6;
	public static final byte SHOT_JITTER = 7;
	public static final byte SHOT_QUICK = 8;
	public static final byte SHOT_DIRECTED = 10;
	
    /**
     * Builds the gameplay state and publishes itself as instance; the static fields player,
     * overlay and camera are assigned here and replaced on every call. scriptDone gets thirteen
     * zero flags, one per script step, and particleType is sized by particleCount, which is 40.
     */
    public GameCanvas() {
    	maxTime = 999;
    	paused = false;
    	counter = 0;
    	hudLayout = new int[][] {{0, 0, 50, 44}, {0, 44, 100, 6}, {0, 50, 100, 6}, {0, 56, 100, 6}};
    	scriptDone = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    	screenHeight = 320;
    	screenWidth = 240;
    	shakeCount = 0;
    	particleType = new byte[particleCount];
    	dialogIndex = 0;
    	storyShown = false;
    	dialogLines = null;
    	instance = this;
    	gameState = GameScreen.instance;
		camera = new Camera(240, 320, this);
		
    	player = new Player(this);
    	overlay = new Overlay(this);
    
	}

/**
 * Partial Fisher-Yates shuffle. For each i below count it picks p in [i, values.length) and swaps
 * values[i] with values[p], so the first count picks are distinct elements and values is reordered
 * in place. count must not exceed values.length. For example, values {5, 6, 7} with count 1 and p
 * = 2 gives values {7, 6, 5} and the result {7}.
 */
static public int[] shuffle(int count, int[] values) {
    int[] ret = new int[count];
    for (int i=0; i<count; i++) {
        int p = randomRange(i, values.length);
	    // ret[i] serves as the temporary for the swap and is then overwritten with the element now
	    // at position i.
	    ret[i] = values[i];
	    values[i] = values[p];
	    values[p] = ret[i];
	    ret[i] = values[i];
    }
    return ret;
}
	
  

	/*******************************************
	 *******************************************
	 * State Machine 状态机
	 *******************************************
	 *******************************************/
	
	byte lastStage;
    byte nextStage;
    /**
     * Performs one loading step per code. 2 places the rank-0 actors and clears the shake, and 4
     * resets effects, collision data, moving entries and spawn points. 6 initialises the player
     * for gameRank, 7 loads the enemy table, and 8 loads the camera level and the rank-5 enemy. 5
     * and 9 ask Collision to load resource ids, and any other code does nothing. Step 4 creates
     * the Vectors that update and render iterate, so it has to run before the first frame of a
     * stage.
     */
    public void changeState(int state) {
		
		switch (state) {
		case 2:
			System.out.println("gameRank=" + gameRank);
			loadActors();
			shakeTimer = 0;
			shakeCount = 0;
            break;

		case 4:
			paused = false;
			// Effects are emptied and Collision.clear runs before the new ids load, so nothing
			// left from the previous stage is drawn or tested.
			effects.removeAllElements();
			Collision.clear();
			pendingSpawns = new Vector();
			hazards = new Vector();
			Collision.load(52);
			Collision.load(53);
			resetSpawnPoints();
		    break;
		
		case 5:
			Collision.load(0);
			Collision.load(45);
			break;
		
		case 6:
			player.init(gameRank);
			break;
		
		case 7:
			loadEnemies(gameRank);
			// Clearing scriptRunning here lets checkScript start the new stage's script step on
			// its next call.
			scriptRunning = false;
			player.frozen = false;
			break;
		
		case 8:
			camera.loadLevel(gameRank);
			loadLevelEnemies();
			break;
		
		case 9:
			Collision.load(51);
			Collision.load(35);
			break;
			
		default:
			break;
		}
	}
	

	/**
	 * Only rank 0 gets actors: each of the five rows of three shorts is passed whole to the
	 * Monster constructor. Any other rank leaves actors null.
	 */
	public void loadActors() {
		actors = null;
		switch (gameRank) {
		case 0:	
			short[][] data = new short[][] { 		
					{0, 190, 287}, {1, 300, 287}, {2, 470, 287}, {3, 390, 287}, {4, 580, 287},
			};
			
			actors = new Monster[data.length];
			for (int i = 0; i < actors.length; i++) {
				actors[i] = new Monster(this, data[i]);		
			}
		     break;

		default:
			break;
		}
	}
	
	
	/**
	 * Returns for every trigger value, since the switch has only a default branch.
	 */
	public void handleEvent(int trigger) {
		switch (trigger) {
		default:
			return;
		}
	}


	/**
	 * Builds the single rank-5 enemy from one row, but only after script step 5 is marked done;
	 * for any other rank, enemies is left as it is.
	 */
	public void loadLevelEnemies() {

		switch (gameRank) {
		case 5:
			// Script step 5 builds the same row itself at tick 48, so this path only adds the
			// enemy once that step is finished.
			if (scriptDone[5] == 0) return;
			
			levelData = new short[][] {
				{17, 420, 263, 300, 20, 150, 0, 0},
			};
		
			if (levelData != null) {
				enemies = new Player[levelData.length];
				for (int i=0; i<levelData.length; i++) {
					enemies[i] = new Player(this);
					enemies[i].load(levelData[i]);	    
				}		
			}
			
			break;
			
		default:
			break;
		}			
	}
	
	/**
	 * Chooses the enemy table for a stage and turns each eight-short row into a Player through
	 * Player.load. Ranks 0 and 15 get an empty table, so enemies becomes a zero-length array. Rank
	 * 5 and ranks above 20 match no case, so levelData stays null, the failure message is printed
	 * and enemies stays null; rank 5's enemy comes from loadLevelEnemies instead. The third value
	 * is 263 in every row, the same y that resetLevel gives the player.
	 */
	public void loadEnemies(int stage) {
		enemies = null;
		levelData = null;
		
		switch(stage) {
		case 0:
			levelData = new short[0][];
			break;
		case 1:
			// Rows keep the second values 420, 800 and 1150, adding 1400 from rank 6 on, while the
			// fourth to sixth values grow with the rank; in the first row the fourth value goes
			// 38, 46, 54, 62 over ranks 1 to 4.
			levelData=new short[][] {
				{0, 420, 263, 38, 8, 13, 0, 0},
				{1, 800, 263, 32, 7, 13, -1, 0},
				{0, 1150, 263, 38, 8, 13, 4, 0},
					};
			break;
		case 2:
			levelData=new short[][] {
				{0, 420, 263, 46, 10, 16, 0, 0},
				{1, 800, 263, 40, 9, 16, 0, 0},
				{0, 1150, 263, 46, 10, 16, 1, 0},
					};
			break;
		case 3:
			levelData=new short[][] {
				{0, 420, 263, 54, 12, 19, 0, 0},
				{1, 800, 263, 48, 11, 19, -1, 0},
				{0, 1150, 263, 54, 12, 19, 6, 0},
					};
			break;
		case 4:
			levelData=new short[][] {
				{0, 420, 263, 62, 14, 22, 0, 0},
				{1, 800, 263, 56, 13, 22, 0, 0},
				{0, 1150, 263, 62, 14, 22, 1, 0},
					};
			break;
		case 6:
			levelData=new short[][] {
				{0, 420, 263, 78, 18, 28, 0, 0},
				{1, 800, 263, 72, 17, 28, 0, 0},
				{0, 1150, 263, 78, 18, 28, 1, 0},
				{2, 1400, 263, 72, 18, 30, 2, 0},
					};
			break;
		case 7:
			levelData=new short[][] {
				{0, 420, 263, 86, 20, 31, 0, 0},
				{1, 800, 263, 80, 19, 31, -1, 0},
				{0, 1150, 263, 86, 20, 31, 5, 0},
				{2, 1400, 263, 80, 20, 33, 2, 0},
				};
			break;
		case 8:
			levelData=new short[][] {
				{0, 420, 263, 94, 22, 34, 0, 0},
				{1, 800, 263, 88, 21, 34, 0, 0},
				{0, 1150, 263, 94, 22, 34, 1, 0},
				{2, 1400, 263, 88, 22, 36, 2, 0},
					};
			break;
		case 9:
			levelData=new short[][] {
				{0, 420, 263, 102, 24, 37, 0, 0},
				{1, 800, 263, 96, 23, 37, -1, 0},
				{0, 1150, 263, 102, 24, 37, 7, 0},
				{2, 1400, 263, 96, 24, 39, 2, 0},
					};
			break;
		case 10:
			// Ranks 10, 14 and 20 put a row at 1550 first; checkLevelEnd ends rank 10 only when
			// enemies[0], built from this row, has hp 0 or less.
			levelData=new short[][] {
				{17, 1550, 263, 350, 40, 180, 3, 1},
				{0, 420, 263, 110, 26, 40, 0, 0},
				{1, 800, 263, 104, 25, 40, 0, 0},
				{0, 1150, 263, 110, 26, 40, 1, 0},
				{2, 1400, 263, 104, 26, 42, 2, 0},
				};
		    break;
		case 11:
			levelData=new short[][] {
				{0, 420, 263, 118, 28, 43, 0, 0},
				{1, 800, 263, 112, 27, 43, -1, 0},
				{0, 1150, 263, 118, 28, 43, 4, 0},
				{2, 1400, 263, 112, 28, 45, 2, 0},
					};
			break;
		case 12:
			levelData=new short[][] {
				{0, 1550, 263, 224, 44, 100, 5, 0},
				{0, 420, 263, 126, 30, 46, 0, 0},
				{1, 800, 263, 120, 29, 46, 0, 0},
				{0, 1150, 263, 126, 30, 46, 1, 0},
				{2, 1400, 263, 120, 30, 48, 2, 0},
					};
			break;
		case 13:
			levelData=new short[][] {
				{0, 420, 263, 134, 32, 49, 0, 0},
				{1, 800, 263, 128, 31, 49, -1, 0},
				{0, 1150, 263, 134, 32, 49, 6, 0},
				{2, 1400, 263, 128, 32, 51, 2, 0},
				};
			break;
		case 14:
			levelData=new short[][] {
				{19, 1550, 263, 430, 52, 220, 7, 1},
				{0, 420, 263, 142, 34, 52, 0, 0},
				{1, 800, 263, 136, 33, 52, 0, 0},
				{0, 1150, 263, 142, 34, 52, 1, 0},
				{2, 1400, 263, 136, 34, 54, 2, 0},
					};
			break;
		case 15:
			levelData = new short[0][];
			break;
		case 16:
			levelData=new short[][] {
				{0, 420, 263, 158, 38, 58, 0, 0},
				{1, 800, 263, 152, 37, 58, 0, 0},
				{0, 1150, 263, 158, 38, 58, 1, 0},
				{2, 1400, 263, 152, 38, 60, 2, 0},
					};
			break;
		case 17:
			levelData=new short[][] {
				{0, 1550, 263, 284, 59, 125, 5, 0},
				{0, 420, 263, 166, 40, 61, 0, 0},
				{1, 800, 263, 160, 39, 61, -1, 0},
				{0, 1150, 263, 166, 40, 61, 5, 0},
				{2, 1400, 263, 160, 40, 63, 2, 0},
					};
			break;
		case 18:
			levelData=new short[][] {
				{0, 420, 263, 174, 42, 64, 0, 0},
				{1, 800, 263, 168, 41, 64, 0, 0},
				{0, 1150, 263, 174, 42, 64, 1, 0},
				{2, 1400, 263, 168, 42, 66, 2, 0},
					};
			break;
		case 19:
			levelData=new short[][] {
				{0, 420, 263, 182, 44, 67, 0, 0},
				{1, 800, 263, 176, 43, 67, -1, 0},
				{0, 1150, 263, 182, 44, 67, 7, 0},
				{2, 1400, 263, 176, 44, 69, 2, 0},
					};
			break;
		case 20:
			levelData=new short[][] {
				{17, 1550, 263, 550, 70, 280, 3, 1},
				{0, 420, 263, 190, 46, 70, 0, 0},
				{1, 800, 263, 184, 45, 70, 0, 0},
				{0, 1150, 263, 190, 46, 70, 1, 0},
				{2, 1400, 263, 184, 46, 72, 2, 0},
					};
			break;	
		default:
			break;
		}
		
		if (levelData != null) {
			enemies = new Player[levelData.length];
			for (int i=0; i<levelData.length; i++) {
				enemies[i] = new Player(this);
				enemies[i].load(levelData[i]);
			}	
		} else {
			System.out.println("Load Enemy Data Fail");
		}	
		
		// The table is cleared so it is not kept between stages.
		levelData = null;	
	}

	
	/**
	 * The switch has only a default branch, so -1 comes back for every rank.
	 */
	public int findStage() {
		int rank = -1;
		switch (gameRank) {
		default:
			return rank;
		}
	}

	/**
	 * Advances every enemy each tick unless bossMode is set; each element must be non-null.
	 */
	public void updateEnemies() {
		if (bossMode) return;
		
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].update();
			}
		}

	}
	/**
	 * Skips null slots and enemies in state 19. That is the same state that lets checkScript start
	 * step 6 on rank 5, and handleEnemyHits also excludes it.
	 */
	public void drawEnemies(Graphics g) {

		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				
				if (enemies[i] != null && enemies[i].state != 19) {
						enemies[i].draw();
				}
			}
		}

	}
	 
	

	/**
	 * Draws one frame and also runs part of the game logic. In order, it runs the active script
	 * step, then draws the background, player, particles, HUD, enemies, moving entries, spawns,
	 * rank-0 actors and front layer. It then handles collisions in updateWorld, draws effects and
	 * draws the overlay. Effects that runScript adds at the start are drawn later in the same
	 * call.
	 */
	public void render(Graphics g, boolean isMenu) {
		frameCounter++;
		
		runScript();
		
		// With neither shakeTimer nor Camera.shakeLevel active, the full background is drawn.
		// Otherwise the background is drawn with its last flag false, but only when shakeLevel is
		// positive, and fillScreen is then called with 0.
		if (shakeTimer < 1 && Camera.shakeLevel < 1) {		  
		  camera.drawBackground(g, true, true);
		}
		else {
		  if (Camera.shakeLevel > 0)
			  camera.drawBackground(g, true, false);
		  GameScreen.fillScreen(g, 0);
		}
		
		player.draw();
		updateParticles();
		this.drawParticles(g);
        

		// The HUD is hidden while a rank-0 script runs and whenever shakeTimer is positive.
		if (scriptRunning==false || gameRank!=0) {			
			if (shakeTimer < 1)
			    drawHud(g, Camera.viewX, Camera.viewY);
		}
		
		drawEnemies(g);
	  		
		// The same routine serves both Vectors: entries more than 40 pixels outside the view are
		// removed before drawing.
		updateEffects(pendingSpawns);
		updateEffects(hazards);
		
		drawSpawns(g);
		
    	// Rank-0 actors are updated and drawn here except those of kind 3; runScript step 0
    	// updates and draws actors[3] itself.
    	if (gameRank == 0) {
    		for (int i=0; i<actors.length; i++) {
    		
    			if (actors[i].kind != 3) {
    		    	actors[i].update();
    		    	actors[i].draw();
    			}
    		}		
    	}

        camera.drawLayer(camera.frontLayer);

		// Hazard, enemy and moving-entry contacts are resolved here, after this frame's world
		// drawing has been queued.
		updateWorld();
		
		drawEffects(g);
	
		// One overlay slot is drawn per row of Overlay.taskStates.
		for (int i = 0; i < Overlay.taskStates.length; i++) {
			overlay.drawSlot(i);
		}
	    
	    overlay.draw();
	   
	}

	


	/**
	 * Ends a stage once the player is within 30 pixels of the map's right end. This only happens
	 * while GameScreen is in play, the camera is unlocked and no script runs. For a map 80 tiles
	 * wide with 24-pixel tiles, the threshold is 80*24 - 30 = 1890. Each handled rank then sets
	 * STATE_CLEAR, lastStage and nextStage, where nextStage is either -1 or gameRank + 1.
	 */
	public void checkLevelEnd() {
		if (GameScreen.currentState == GameScreen.STATE_PLAY) {
			if (camera.locked == false && !scriptRunning) {
				// The map width is cast to short before 30 is subtracted, so a width above 32767
				// pixels wraps to a negative value.
				if (player.x < (short) (Camera.mapTiles[0] * Camera.tileWidth) - 30) {
						return;
				}
				
				// Ranks 5 and 20 match no case here; runScript steps 6 and 4 end those stages,
				// with nextStage 99 and -1.
				switch (gameRank) {
				case 0:
					GameScreen.setState(STATE_CLEAR);
					lastStage = gameRank;
					nextStage = -1;		
					// Rank 0 also sets GameScreen.slotUnlocked[2], as drawStory does when the
					// story finishes.
					GameScreen.slotUnlocked[2]=1;	
					break;
					
				case 1:
				case 2:
				case 3:	
					GameScreen.setState(STATE_CLEAR);
					lastStage = gameRank;
					nextStage =(byte)( gameRank + 1);
					break;
				
				case 4:
					GameScreen.setState(STATE_CLEAR);
					lastStage = gameRank;
					nextStage = (byte)( gameRank + 1);	
	    			break;
					
				case 6:
				case 7:
				case 8:
					lastStage = gameRank;
					GameScreen.setState(STATE_CLEAR);

					nextStage = (byte)(gameRank + 1);	
					break;
					
				case 9:
			    	lastStage = gameRank;
			    	GameScreen.setState(STATE_CLEAR);

					// Rank 9 gets nextStage -1 instead of 10 when Overlay.taskStates[0][0] is 4;
					// ranks 14 and 16 to 19 test rows 3 and 5 the same way.
					if (Overlay.taskStates[0][0] == 4) {
			    	    nextStage = -1;	
			    	    break;
					}
				    nextStage = (byte)(gameRank + 1);	
				    break;
				
				case 10:
					// Rank 10 clears only once the first enemy, the row at 1550, has no hp left;
					// until then the player can stand at the end and the stage continues.
					if (enemies[0].hp <=0) {
						lastStage = gameRank;
						GameScreen.setState(STATE_CLEAR);
	
						nextStage = -1;	
					}
					break;
				
				case 11:
				case 12:
				case 13:
					lastStage = gameRank;
					GameScreen.setState(STATE_CLEAR);

					nextStage =(byte)( gameRank + 1);	
					break;
				
				case 14:
					lastStage = gameRank;
					GameScreen.setState(STATE_CLEAR);
				
					if (Overlay.taskStates[3][0] == 4) {
			    	    nextStage = -1;	
			    	    break;
					} 
					
					nextStage = (byte)( gameRank + 1);	
					break;
					
				case 15:
					lastStage = gameRank;
					GameScreen.setState(STATE_CLEAR);
					nextStage = (byte)( -1);	
					break;
				
				case 16:
				case 17:
				case 18:	
				case 19:	
					lastStage = gameRank;
					GameScreen.setState(STATE_CLEAR);
				
					if (Overlay.taskStates[5][0] == 4) {
			    	    nextStage = -1;	
			    	    break;
					} 
					
					nextStage =(byte)( gameRank + 1);
					break;
					
				default:
					break;
				}			
			}
		}
	}

	
	public void pauseGame() {

		
	}

	/**
	 * One logic tick. It checks scripts first; then, unless shakeTimer is positive, it updates
	 * enemies, moves entries and animates the front layer. After that the timer counts down and
	 * the camera and player update. The camera follows the player's new position and is clamped,
	 * the back layer scrolls, and the exit rule is checked last so it sees the final position.
	 */
	public void update() {
	    checkScript();

		if (shakeTimer < 1) {
			updateEnemies();
			moveEffects(pendingSpawns);
			moveEffects(hazards);
			
		    camera.animateLayer(camera.frontLayer);
		}
		
		if (shakeTimer > 0)
			shakeTimer--;
		
		camera.update();

		player.update();

		camera.follow(player.x, player.y, player.flipped);
		camera.clamp();
		camera.scrollLayer(camera.backLayer);
			      
		checkLevelEnd();
	}

	
    /**
     * scriptIndex is the current script step and scriptTimer counts its ticks. While no step runs,
     * only checkScript increments the timer; while one runs, only runScript does, and neither
     * counts outside GameScreen.STATE_PLAY.
     */
    int scriptIndex, scriptTimer;
    byte[] scriptDone; // completion flag per script step
    /**
     * True while a script step controls the player; it blocks checkScript and checkLevelEnd, and
     * on rank 0 it hides the HUD.
     */
    boolean scriptRunning;
    
    /**
     * Opens dialog number type. GameScreen flags are cleared, the player is forced into state 9
     * through setState and both state fields, and GameScreen switches to STATE_DIALOG at its first
     * line. Because GameScreen leaves STATE_PLAY, runScript stops counting. scriptTimer is bumped
     * once here, so a step that fires at an exact tick such as 40 resumes at 41 and does not fire
     * twice.
     */
    public void startCutscene(int type) {
    	System.out.println("type:" + type);
    	
    	GameScreen.flagBits = 0;
    	GameScreen.clearFlag(54);
    	GameScreen.clearFlag(-4);
    	GameScreen.clearFlag(52);
    	GameScreen.clearFlag(-3);
    	player.setState(9);
    	player.state = 9;
    	player.nextState = 9;
    	
    	GameScreen.scrollLine = 0;
    	GameScreen.currentState = GameScreen.STATE_DIALOG;
    	GameScreen.currentSpeaker = (byte) type;
    	GameScreen.stateTimer = 0;
    	GameScreen.currentLine = 0;
    	scriptTimer++;
    	stageTimer++;
    }
    
    /**
     * All three branches take 50 hp, so an entry's type does not change the result. Entries are
     * not removed, so one that stays on the player hurts on every frame. The player box starts at
     * player.y + Player.yOffset, and the entry box uses the width and height stored in slots 6 and
     * 7.
     */
    private void collectItems() {
    	for (int i = pendingSpawns.size() - 1; i >= 0; i--) {
    		int[] curItem = (int[]) pendingSpawns.elementAt(i);
    		if (Collision.intersects(
    				player.x, player.y + Player.yOffset, player.width, player.height -2+ player.heightPad+player.heightExtra, 
    				curItem[0], curItem[1], curItem[6], curItem[7])	) { 
        		switch (curItem[2]) {   			
    			case 1:
    				player.damage(50, 0);
    				break;
    				
    			case 6:
    				player.damage(50, 0);
    				break;
     				
    			default:
    				player.damage(50, 0);
    				break;
    			}

    		}
    	}
    	
    }
    
    /**
     * Checks each enemy that is alive and not in states 35, 17, 19 or 8, in a fixed order. First,
     * an enemy in state 10 overlapping the player hurts the player unless the player is in state
     * 11, 12, 13, 14 or 20. Otherwise, an overlap with the player's attack box hits the enemy.
     * Otherwise, plain contact hurts the player unless the player is in state 14. Since the first
     * and last tests both need enemy state 10, contact damage only comes from that state.
     */
    private void handleEnemyHits() {
    	if (enemies != null) {
            int count = enemies.length;
            
            for (int i = 0; i < count; i++) {
            	if (enemies[i].hp > 0 && enemies[i].state != 35 && enemies[i].state != 17 &&
            			 enemies[i].state != 19 && enemies[i].state != 8) { 
            		if (isStomped(enemies[i]) && player.state != 12
            				&& player.state != 11 && player.state != 13 && player.state != 20
							&& player.state != 14) {  
            		    player.damage(enemies[i].attack, player.knockback);
            		 
            	    } else if (canHitEnemy(enemies[i])) {
            		    // Player states 11, 12, 13, 14 and 20 and actions 34 and 35 give the
            		    // strong hit. State 20 uses half the attack, so attack 30 deals 15;
            		    // anything else gives the plain hit at full attack.
            		    if (player.state == 12 || player.state == 11
    				       || player.state == 13 
    				       || player.state == 20 || player.state == 14
    				       || player.action == 34
    				       || player.action == 35) {	        						
    			       	    // hitBy records the player state that caused the hit.
    			       	    enemies[i].hitBy = player.state;        						
    					    enemies[i].hit(true, player.state == 20 ? player.attack / 2 : player.attack);
    	    				enemies[i].hurtFlag=true;
            		    }else							    
            		    {
            			    enemies[i].hit(false, player.attack);
							enemies[i].hurtFlag=true;
            		    }
            	    } else if (touchesEnemy(enemies[i])) {
            	         if(player.state != 14)	
            		      player.damage(enemies[i].attack, player.knockback);
            	    }
                }
            }
        }	 
    }
    
    /**
     * Contact test: both boxes are widened by their front and back pads, placed according to
     * flipped. It returns true only when the boxes overlap, the enemy kind is not 17 and the enemy
     * is in state 10.
     */
    public boolean touchesEnemy(Player enemy) {
    	int x1 = player.x + (player.flipped
    			? -player.backPad
    			: -player.frontPad);
    	int y1 = player.y;
    	int w1 = player.width + player.frontPad + player.backPad;
    	int h1 = player.height;
    	
    	int x2 = enemy.x + (enemy.flipped
    			? -enemy.frontPad
    			: -enemy.backPad);
    	int y2 = enemy.y;
    	int w2 = enemy.width + enemy.frontPad + enemy.backPad;
    	int h2 = enemy.height;
    	
    	if (Collision.intersects(x1, y1, w1, h1, x2, y2, w2, h2)) {
        	switch (enemy.kind) {
        	case 17:
        		return false;
        	}

            if (enemy.state == 10)	
	          return true;
            else return false;
        } else
        	return false;    	
    }
    
    
    
    /**
     * True only for an enemy in state 10 that is not of kind 17 or 19 and whose box overlaps the
     * player. The enemy box is widened by backPad, to the left when flipped and to the right
     * otherwise. The player box gets both pads, with frontPad on the left when not flipped.
     */
    public boolean isStomped(Player enemy) {
    	if (enemy.state != 10) 
    		return false;
    	
    	if (enemy.kind == 17 || enemy.kind == 19) 
        	return false;

    	int x1 = enemy.x + (enemy.flipped
    			? -enemy.backPad
    			: 0);
    	int y1 = enemy.y;
    	int w1 = enemy.backPad + enemy.width;
    	int h1 = enemy.height;
    	
    	int x2 = player.x + (!player.flipped
    			?-player.frontPad
    			: -player.backPad);
    	int y2 = player.y;
    	int w2 = player.width + player.frontPad + player.backPad;
    	int h2 = player.height;
    	
    	if (Collision.intersects(x1, y1, w1, h1, x2, y2, w2, h2)) {
            return true;
        } else
        	return false;    	
    }
    
    /**
     * True when the player's action is one of 27, 28, 31, 32, 33 or 34 and the two fully padded
     * boxes overlap. The boxes do not depend on which action matched, so the loop only decides
     * whether any of them does.
     */
    public boolean isInHazard(Player enemy) {
    	byte[] arrBack = {
    			27, 28, 31, 32, 33, 34
    	};
    	
      	for (int i = 0; i < arrBack.length; i++) {
      		if (player.action == arrBack[i]) {
    	    	int x1 = player.x + (player.flipped
    	    			? -player.backPad
    	    			: -player.frontPad);
    	    	int y1 = player.y;
    	    	int w1 = player.width + player.frontPad + player.backPad;
    	    	int h1 = player.height;
    	    	
    	    	int x2 = enemy.x + (enemy.flipped
    	    			? -enemy.frontPad
    	    			: -enemy.backPad);
    	    	int y2 = enemy.y;
    	    	int w2 = enemy.width + enemy.frontPad + enemy.backPad;
    	    	int h2 = enemy.height;
    	    	
    	    	if (Collision.intersects(x1, y1, w1, h1, x2, y2, w2, h2)) {
    	            return true;
    	        } 
            }
    	}
    	
    	return false;
    }
    
    
    /**
     * Attack box test. A call with player.action 34 sets Camera.shakeLevel to 4 before any check,
     * so the shake starts even on a miss. Kinds 17 and 19 can be hit only in state 42. For actions
     * 27 to 32 the attack box is a strip backPad wide: just left of player.x when flipped, and
     * starting at player.x + width otherwise. With x 100, width 20 and backPad 15 it spans 120 to
     * 135.
     */
    public boolean canHitEnemy(Player enemy) {
    	byte[] arrBack = {
    			27, 28, 29, 30, 31, 32,
    	};
    	
    	if (player.action == 34) {
    		Camera.shakeLevel = 4;
    	}
            	
    	if (enemy.kind == 17 && enemy.state != 42)	
    	   return false;  
    	
    	if (enemy.kind == 19 && enemy.state != 42)
        	return false;
    	
    	for (int i = 0; i < arrBack.length; i++) {
    		if (player.action == arrBack[i]) {
    	    	
    	    	int x1 = player.x + (player.flipped ? -player.backPad : player.width);
    	    	int y1 = player.y;
    	    	int w1 = player.backPad;
    	    	int h1 = player.height;
    	    	
    	    	int x2 = enemy.x + (enemy.flipped
    	    			? -enemy.frontPad
    	    			: -enemy.backPad);
    	    	int y2 = enemy.y;
    	    	int w2 = enemy.width + enemy.frontPad + enemy.backPad;
    	    	int h2 = enemy.height;
    	    	
    	    	if (Collision.intersects(x1, y1, w1, h1, x2, y2, w2, h2)) {
    	            return true;
    	        } 
            }
    	}

    	return false;
    	
    }
    
    /**
     * Reports no block for any enemy.
     */
    public boolean isBlocked(Player enemy) {
    
    	return false;
    	
    }
    
	       
    /**
     * Resolves this frame's contacts in order: hazards against enemies, enemies against the
     * player, then pending entries against the player. After that the camera updates its
     * front-layer tiles and back-layer objects.
     */
    public void updateWorld() {
		
		clampEnemies();
        handleEnemyHits();
        collectItems();
               
        camera.updateTiles(camera.frontLayer);
        camera.updateObjects(camera.backLayer);

	}


    /**
     * Each hazard overlapping a live enemy not in states 35, 17, 19 or 8 hits that enemy with the
     * player's attack. This happens once per hazard per frame, so two overlapping hazards hit
     * twice. hazards must already exist.
     */
    public void clampEnemies() {
    	if (enemies != null) {
            int count = enemies.length;            
            for (int i = 0; i < count; i++) {
            	if (enemies[i].hp > 0 && enemies[i].state != 35 && enemies[i].state != 17 &&
            			 enemies[i].state != 19 && enemies[i].state != 8) { 
            	
            	for (int j=0; j<hazards.size(); j++) {
            		int[] curItem = (int[]) hazards.elementAt(j);
            		
            		if (Collision.intersects(
            		curItem[0], curItem[1], curItem[6], curItem[7],
            		enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height) ) {
            			enemies[i].hit(true, player.attack);

            		}
            	}
            }             
		    }	 
        }
		
	}
		 
         
		
    /**
     * Consumes at most one spawn point per call. A point of type -1 refills hp and -2 refills mp.
     * Any other type goes into the first free bag slot with its value and shows effect 20 naming
     * the item. When findFreeSlot reports a full bag, the method returns false at once and leaves
     * the point for later. The player box is tested against a fixed 20 by 20 box at the point,
     * walking backwards so a removal does not disturb the indexes still to be visited.
     */
    public boolean handleSpawnTriggers() {
    	
    	for (int i = spawnPoints.size() - 1; i >= 0; i--) {    		
    		int[] spawn = (int[]) spawnPoints.elementAt(i);
    		if (Collision.intersects(
    				player.x,player.y,player.width,player.height-2,spawn[0],spawn[1],20,20)) {
    			
    			if (spawn[2] == -1) {    	 
    				player.hp = player.maxHp;
      	 			spawnPoints.removeElementAt(i);
    			 return true;
    			} else if (spawn[2] == -2) {    	 
					player.mp = player.maxMp;
    				spawnPoints.removeElementAt(i);
    				return true;
    			} else {
    				
    				byte slotId = Dialog.findFreeSlot(Dialog.bagItems);
    				if (slotId == Dialog.bagItems.length)
    					return false;
    				
    				Dialog.setSlot(
    					    slotId,
    					    Dialog.bagItems,
    					  (byte)  spawn[2],
    					  (byte)  spawn[3]);    				
    				// Effect 20 uses slot 5, the item type, as an index into Dialog.names; slot 6,
    				// the value, picks the box colour only when the type is below 30.
    				addEffect(0, 0, 
    					    (byte) 20, 0, 
    	        			spawn[2], spawn[3]);    				
    				spawnPoints.removeElementAt(i);
	
    			return true;
    			}
    		}
    	}
    	
    	return false;
    	
    }
    
   
    
    /**
     * Returns fifteen zero bytes for every EL, since the switch has only a default branch.
     */
    public byte[] buildTable(byte BG, byte EL) {

    	byte[] e = new byte[15];

    	switch(EL) {
    	default:
    		return e;
    	}
    }
    
 
 
    /**
     * Queues the HUD frame at the view corner and three bars 53 pixels right of it, at 8, 18 and
     * 28 pixels down. Each bar width is the hudLayout width times current over maximum, with
     * integer division, so rage 45 of 90 on a 100-pixel bar gives 50 pixels. maxHp, maxMp and
     * maxRage must be nonzero.
     */
    private void drawHud(Graphics g, int left, int top) {
		SpriteDraw.enqueueImageInts(51, left, top, hudLayout[0], 20, (byte) 0, 100);
   
    	byte[] offsetX = new byte[] {53, 53, 53};
    	byte[] offsetY = new byte[]{
    			8, 18, 28,
    	};

        SpriteDraw.enqueueImageRegion(51, left+offsetX[0], top+offsetY[0], hudLayout[1][0],hudLayout[1][1], hudLayout[1][2] * player.hp / player.maxHp, hudLayout[1][3], Graphics.TOP | Graphics.LEFT, (byte) 0, 103);
        SpriteDraw.enqueueImageRegion(51, left+offsetX[1], top+offsetY[1], hudLayout[2][0],hudLayout[2][1], hudLayout[2][2] * player.mp / player.maxMp, hudLayout[2][3], Graphics.TOP | Graphics.LEFT, (byte) 0, 103);
        SpriteDraw.enqueueImageRegion(51, left+offsetX[2], top+offsetY[2], hudLayout[3][0],hudLayout[3][1], hudLayout[3][2] * player.rage / player.maxRage, hudLayout[3][3], Graphics.TOP | Graphics.LEFT, (byte) 0, 103);
   
    }
    
    
    /**
     * Starts an empty spawn list and, on ranks 6 to 9 and 11 to 14, adds one mp-refill point of
     * type -2; other ranks get none.
     */
    public void resetSpawnPoints( ) {
		
		spawnPoints = new Vector();		
		
		switch (gameRank) {

		case 6:
			addSpawn(1662,215,-2,0);
			break;
		case 7:
			addSpawn(1646,335,-2,0);
			break;
		case 8:
			addSpawn(1424,167,-2,0);
			break;
		case 9:
			addSpawn(1442,191,-2,0);
			break;

		case 11:
			addSpawn(1680,215,-2,0);
			break;
		case 12:
			addSpawn(1386,263,-2,0);
			break;
		case 13:
			addSpawn(1308,95,-2,0);
			break;
		case 14:
			addSpawn(1478,143,-2,0);
			break;
	
		default:
			break;
		}
	}
	 

	
	/**
	 * Slots 4 and 5 stay zero; nothing in this class reads them.
	 */
	public void addSpawn(int x, int y, int type, int value) {		
		int[] spawn = new int[6]; //allocate new spawn
		spawn[0] = x;
		spawn[1] = y;				
		spawn[2] = type;
		spawn[3] = value;
		
		spawnPoints.addElement(spawn);//new spawn parameters to container
	}
	
	
	/**
	 * Type -2 draws the 20 by 20 cell at (20, 0) of image 18 and type -1 the cell at (0, 0); other
	 * types are item ids drawn by Dialog.drawItem.
	 */
	public static void drawSpawns(Graphics g) {
		for (int i = 0; i < spawnPoints.size(); i++) {
	   		int[] spawn = (int[]) spawnPoints.elementAt(i);
	   		
    		switch (spawn[2]) {
    		case -2:
    			SpriteDraw.enqueueImageRegion(18,
    					spawn[0], spawn[1],
    					20,0,
    					20, 20,   					 				
    					3, (byte) 0, 
    					19);
    			break;
    			
    		case -1:
    			SpriteDraw.enqueueImageRegion(18,
    					spawn[0], spawn[1],
    					0, 0,
    					20, 20,   					 				
    					3, (byte) 0, 
    					19);
    			break;
    			
    		default:
    			Dialog.drawItem(
  						 spawn[2], spawn[0], spawn[1], 19);
    			break;
    		}    		
   		}
	}

	
	public static final byte DIR_NONE = 0x00;
	public static final byte DIR_UP = 0x01;
	public static final byte DIR_DOWN = 0x02;
	public static final byte DIR_LEFT = 0x03;
	public static final byte DIR_RIGHT = 0x04;
	public static final byte DIR_A = 0x05;
	public static final byte DIR_B = 0x06;
	public static final byte DIR_C = 0x07;
	public static final byte DIR_D = 0x08;
	public static final byte DIR_E = 0x09;
	public static final byte DIR_F = 0x23;
			

	
	/**
	 * Splits the move from (x1, y1) to (x2, y2) into per-tick steps with truncating division, so
	 * (0, 0) to (50, 7) over 10 ticks gives (5, 0). When both steps truncate to zero, (10, 10) is
	 * used instead; for example, (0, 0) to (5, 5) over 10 ticks. time must not be zero.
	 */
	public static int[] computeStep(int x1, int y1, int x2, int y2, int time) {

		int[] step = new int[2];
		step[0] = (x2 - x1) / time;
		step[1] = (y2 - y1) / time; 

		if (step[0] == 0 && step[1] == 0) {
			step[0] = 10;
			step[1] = 10;
		}
		
		return step;		
	}
		
	/**
	 * Draws one frame of the bubble animation.
	 */
	public void drawBubble(int x, int y, int frame, boolean isUp) {
		byte[][] compositeTransform = new byte[][] {
		};

		byte[] compositeFrames = null;

		switch (frame) {
		case 0:
			compositeFrames = new byte[] { 0, 0, 0, 0, 0
			};
			break;

		case 1:
			compositeFrames = new byte[] {
			};
			break;

		case 2:
			compositeFrames = new byte[] {
			};
			break;

		case 3:
			compositeFrames = new byte[] {
			};
			break;

		default:
			break;
		}

		byte[] compositeXses = new byte[] {
		};

		if (isUp) {
			compositeXses = new byte[] {
			};
		}

		byte[] compositeYs = new byte[] {
		};

		SpriteDraw.drawIndexedByteSequence(121, 
				x + compositeXses[frame], 
				y + compositeYs[frame], isUp, 
				compositeTransform, compositeFrames, 
				21);
	}
	
	
	
	/**
	 * Draws each addEffect entry and advances its frame counter in slot 2; slot 3 picks the type,
	 * and for most types slot 4 is 1 for a flipped draw. Removing at i is followed by i--, so the
	 * entry that shifts into i is not skipped. Lifetimes differ by type: 13 lasts 50 frames when
	 * slot 5 is 3 and 15 otherwise, 19 and 20 last 20, 21 lasts 4, 27 lasts 10 and 31 lasts 60.
	 * Type 32 is removed after one draw, and type 34 is never removed here.
	 */
	public void drawEffects(Graphics g) {
		for (int i = 0; i < effects.size(); i++) {
			int[] effect = (int[]) effects.elementAt(i);
			switch (effect[3]) {
			case 1: {
				short[][] frames = {};
				byte[] seq = {0, 1, 2};
				byte[] offsetsRight = {};
				byte[] offsetsLeft = {};
				byte[] offsetsY = {};
				SpriteDraw.enqueueImageShorts(35,
						effect[0] + (effect[4] == 0 ? offsetsRight[effect[2]] : offsetsLeft[effect[2]]),
						effect[1] + offsetsY[effect[2]],
						frames[seq[effect[2]]],
						Graphics.BOTTOM | Graphics.LEFT,
						effect[4] == 0 ? (byte) 0 : (byte) 1,
						50);
				if (++effect[2] == seq.length) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 2: {
				short[][] frames = {};
				byte[] seq = {0, 1, 2, 3, 4, 5};
				SpriteDraw.enqueueImageShorts(19, effect[0], effect[1], frames[seq[effect[2]]], 33, (byte) 0, 100);
				if (++effect[2] == seq.length) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 5: {
				int flip = effect[4] == 1 ? 1 : 0;
				short[][] frames = {};
				byte[] seq = {0, 1, 2};
				SpriteDraw.enqueueImageShorts(50, effect[0], effect[1], frames[seq[effect[2]]],
						Graphics.VCENTER | Graphics.HCENTER, flip == 0 ? (byte) 0 : (byte) 1, 50);
				if (++effect[2] == seq.length) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 8: {
				byte[] seq = {0, 1, 2, 3};
				byte[] offsetsY = {0, 0, 0, 0};
				byte[] offsetsX = {-10, -15, -10, -5};
				drawFrames(effect[0] + offsetsX[effect[2]], effect[1] + offsetsY[effect[2]], seq[effect[2]], false);
				if (++effect[2] == seq.length) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 13: {
				GameScreen.effectLayer.flash(0, 0, effect[5], effect[6]);
				if (++effect[2] == (effect[5] == 3 ? 50 : 15)) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 15: {
				byte[] seq = {0, 1, 2, 3, 4, 5, 6};
				byte[] offsetsY = {0, 0, 1, 1, 1, 2, -15};
				byte[] offsetsX = {0, 0, 0, 0, 0, 0, 0};
				// Type 15 plays the seven states of drawNumberBox, so its square grows and then
				// shrinks.
				drawNumberBox(effect[0] + offsetsX[effect[2]], effect[1] + offsetsY[effect[2]], seq[effect[2]], true, 21);
				if (++effect[2] == seq.length) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 19: {
				GameScreen.drawLabeledBox(Camera.viewX, Camera.viewY + 320 - 20, 240, 20, 200, false, "",
						effect[5] < 30 ? gameState.palette[effect[6]] : gameState.palette[0]);
				if (++effect[2] == 20) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 20: {
				GameScreen.drawLabeledBox(Camera.viewX, Camera.viewY + 320 - 20, 240, 20, 200, true,
						"" + Dialog.names[effect[5]],
						effect[5] < 30 ? gameState.palette[effect[6]] : gameState.palette[0]);
				if (++effect[2] == 20) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 21: {
				// The number rises 6 pixels per frame over its four frames.
				effect[1] -= 6;
				GameScreen.drawNumber(84, effect[6], effect[0], effect[1], 15, 1, 20, 30, 19, 0);
				if (++effect[2] == 4) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 22: {
				byte[] seq = {0, 1, 2, 3, 4, 5, 6};
				drawSequence(128, effect[0], effect[1], seq[effect[2]], false, 19);
				if (++effect[2] == seq.length) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 26: {
				byte[] seq = {0, 1, 2, 2};
				byte[] offsetsX = {};
				short[] offsetsY = {};
				drawTitleSprite(effect[0] + offsetsX[effect[2]], effect[1] + offsetsY[effect[2]], seq[effect[2]]);
				// From frame 2 of a type-26 effect on, a player touching the 40 by 200 area at the
				// sprite's position loses 100 hp on every frame of contact.
				if (effect[2] > 1 && Collision.touches(player, effect[0] + offsetsX[effect[2]], effect[1] + offsetsY[effect[2]], 40, 200)) {
					player.damage(100, 0);
				}
				if (++effect[2] == seq.length) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 27: {
				effect[1] -= 4;
				GameScreen.drawNumber(85, effect[6], effect[0], effect[1], 25, 1, 20, 30, 35, 0);
				if (++effect[2] == 10) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 30: {
				byte[] seq = {0, 1, 2, 3};
				drawBubble(effect[0], effect[1], effect[2], effect[4] == 1);
				if (++effect[2] == seq.length) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 31: {
				Vector lines = overlay.getLines(effect[4], effect[2] == 0);
				String[] texts = new String[lines.size()];
				for (int j = 0; j < lines.size(); j++) {
					texts[j] = (String) lines.elementAt(j);
				}
				int count = texts.length;
				// The box is 25 pixels per line plus one, so three lines give 76; getLines is
				// passed true only on the first frame.
				GameScreen.drawListBox(Camera.viewX, Camera.viewY + 50, 240, 25 * count + 1, texts, 20);
				if (++effect[2] == 60) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 32:
				player.drawEffect(effect[0], effect[1] + Player.yOffset, 3, effect[4] == 1, 19);
				effects.removeElementAt(i);
				i--;
				break;
			case 33: {
				byte[] seq = {22, 23};
				short[][] offsets = {};
				// Type 33 slides 8 pixels per frame, to the left when slot 4 is 1, for two frames.
				effect[0] += effect[4] == 1 ? -8 : 8;
				SpriteDraw.drawByteSequence(105,
						effect[0] + (effect[4] == 1 ? -offsets[effect[2]][1] : -offsets[effect[2]][0]),
						effect[1] + Player.yOffset, effect[4] == 1,
						ResourceLoader.waveAnim, ResourceLoader.waveFrames[seq[effect[2]]], effect[5]);
				if (++effect[2] == 2) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			}
			case 34:
				SpriteDraw.drawByteSequence(105, effect[0], effect[1] + Player.yOffset, effect[4] == 1,
						ResourceLoader.waveAnim, ResourceLoader.waveFrames[2], effect[5]);
				break;
			default:
				break;
			}
		}
	}
	

	/**
	 * Adds an effect entry to the effect vector.
	 * @param type effect type
	 */
	public static void addEffect(int x, int y, byte type, int variable1, int variable2, int variable3) {		
		// Slot 2 starts at 0 as the frame counter that drawEffects advances.
		int[] effect = new int[7];		
		effect[0] = x;
		effect[1] = y;
		effect[2] = 0;
		effect[3] = type;
		effect[4] = variable1;
		effect[5] = variable2;
		effect[6] = variable3;
	    effects.addElement(effect);  
	}
	
	/**
	 * Adds a moving effect entry to the given container.
	 */
	public static void addEffectEntry(int x, int y, 
			                          int type, 
			                          boolean isLeft,
			                          int variable1, int variable2, 			                           
			                          int variable3, int variable4,
			                          int variable5,  Vector container) {		
		// Layout used by pendingSpawns and hazards: x, y, type, direction (-1 for left, 1 for
		// right), x and y speed, collision width and height. Slot 8 holds the frame counter,
		// seeded from variable5.
		int[] effect = new int[9];		
		effect[0] = x;
		effect[1] = y;
		effect[2] = type;
		effect[3] = isLeft ? -1 : 1;
	    effect[4] = variable1;
		effect[5] = variable2;
		effect[6] = variable3;
		effect[7] = variable4;
		effect[8] = variable5;
		container.addElement(effect);  
	}
	
	/**
	 * Shared Vector of addEffect entries, drawn by drawEffects and emptied by changeState(4).
	 */
	public static Vector effects = new Vector();
	static byte effectTimer = 0;

    
    /**
     * Culls and draws moving entries. An entry more than 40 pixels outside the 240 by 320 view is
     * removed, so with viewX 100 it survives for x from 60 to 380. Types 2 and 6 alternate two
     * frames by the parity of slot 8, and type 2 uses its lower frame row when slot 4 is 0. Type
     * 52 is a single image. Type 53 plays drawSlash, advances slot 8 itself and is removed after 4
     * frames.
     */
    public void updateEffects(Vector entries) {
	    for (int i=entries.size()-1; i>=0; i--) {
	    	int[] curEffect = (int[]) entries.elementAt(i);
	    	
	    	if((curEffect[0] > Camera.viewX + 240 + 40) 
	    			|| (curEffect[0] < Camera.viewX - 40) 
	    			|| (curEffect[1] > Camera.viewY + 320 + 40)
	    			|| (curEffect[1] < Camera.viewY - 40)) {

	    		entries.removeElementAt(i);	    		
	    		continue;
	    	}			
			
			boolean isLeft = curEffect[3]==-1; 
			switch (curEffect[2]) {   				
			case 2: {
				short[][] frames = {{0, 0, 16, 12}, {16, 0, 16, 12}, {0, 12, 16, 12}, {16, 12, 16, 12}};
				int frame;
			    frame = (curEffect[4]==0)?
						(2 + curEffect[8] % 2): 
						(curEffect[8] % 2);
			    	
				SpriteDraw.enqueueImageShorts(22,
						curEffect[0],
						curEffect[1],						
						frames[frame],
						36,
						!isLeft ? (byte) 0 : (byte) 1,
						20);	    	
				continue;
			}

			case 6: {
				short[][] frames = {{0, 0, 30, 8}, {0, 8, 30, 8}};
				SpriteDraw.enqueueImageShorts(24,
						curEffect[0],
						curEffect[1],
						frames[curEffect[8] % 2],
						36,
						!isLeft ? (byte) 0 : (byte) 1,
						20);	    	
				continue;
			}

			case 10: {
				short[][] frames = {};
				continue;
			}

			case 52:
				SpriteDraw.enqueueImage(45, curEffect[0], curEffect[1], 36, !isLeft ? (byte) 0 : (byte) 1, 22);
				continue;

			case 53: {
				byte[] seq = {0, 1, 2, 3};
				drawSlash(curEffect[0], curEffect[1], seq[curEffect[8]], isLeft, 22);
				// moveEffects uses slot 8 of type 53 as an index into four-entry tables, so
				// removing the entry when it reaches 4 keeps that index in range.
				if (++curEffect[8] == seq.length) {
					entries.removeElementAt(i);
				}
				continue;
			}

            default:
            	continue;
			}
	    }
    }
    
	 
    
    /**
     * Picks one of four square cells of 10, 16, 22 and 28 pixels for states 0 to 6, in the order
     * 0, 1, 2, 3, 2, 1, 0, so the square grows and then shrinks. The second and fourth values of
     * each row are minus half the cell size, for example -11 for the 22-pixel cell. A state
     * outside 0 to 6 leaves frameArr null.
     */
    public void drawNumberBox(int x, int y, int boxNumber, boolean isActive, int layer) {
    		short[][] transArr = {    				
    				{0, 0, 10, 10}, {0, 0, 16, 16}, {0, 0, 22, 22}, {0, 0, 28, 28},
			};
    	
		    byte[] frameArr = null;
		    
		    switch (boxNumber) {
				case 0: 
	  				frameArr = new byte[] {
	  						0, -5, 0, -5, 0,
	  				};
	  				break;		    			
		    			
				case 1: 
	  				frameArr = new byte[] {
	  						1, -8, 0, -8, 0,
	  				};	  				
	  				break;		
	  				
				case 2: 
					frameArr = new byte[] {
							2, -11, 0, -11, 0,
					};
					break;		
					
				case 3: 
					frameArr = new byte[] {
							3, -14, 0, -14, 0,
					};
					break;		
				case 4: 
					frameArr = new byte[] {
							2, -11, 0, -11, 0,
					};
					break;		
				case 5: 
					frameArr = new byte[] {
							1, -8, 0, -8, 0,
					};
					break;		
					
				case 6: 
					frameArr = new byte[] {
							0, -5, 0, -5, 0,
					};
					break;		

				default:
					break;
				}	  			

			SpriteDraw.drawByteSequence(36,
					x, y,
		    	    isActive,
					transArr, 
					frameArr,
					layer);
    }
    
    
    /**
     * Each five-byte row of compositeFrames holds a piece index, an x offset, a y offset, the x
     * offset used when isTop, and a flip flag that isTop inverts with XOR 1. state must be 0 to 6,
     * otherwise compositeFrames stays null.
     */
    public void drawSequence(int spriteId, 
    		          int centerX, 
    		          int startY, 
    		          int state, 
    		          boolean isTop, 
    		          int layer) {
		byte[][] pieces = {};
		
		byte[] compositeFrames = null;	    						
		
		switch (state) {
		
		case 0:
			compositeFrames = new byte[] {                
			};	    
			break;
			
		case 1:				
			compositeFrames = new byte[] {      				    						
			};	    
			break;
			
		case 2:	    						
			compositeFrames = new byte[] {                          																								
			};	 
			break;
			
		case 3:	    						
			compositeFrames = new byte[] {                          																								
			};	 
			break;
			
		case 4:	    						
			compositeFrames = new byte[] {                          																								
			};	 
			break;
			
		case 5:	    						
			compositeFrames = new byte[] {                          																								
			};	 
			break;
			
		case 6:				
			compositeFrames = new byte[] {                          																					
			};	    
			break;

		default:
			break;
		}
    	
		for (int i = 0; i < compositeFrames.length; i += 5) {
   			
   			SpriteDraw.enqueueImageBytes(spriteId,
				         centerX + compositeFrames[i + (isTop == false	? 1 				              		
				        		                                             : 3)],	    					        			
				        startY + compositeFrames[i + 2],	    					        			
				        pieces[compositeFrames[i]],	    						
				        36,	
				        isTop ? (byte) (compositeFrames[i + 4] ^ 1 )
						      : compositeFrames[i + 4],	  
						layer);	    					
		}
		}
    


    
    /**
     * Uses the same five-value rows as drawSequence for four cells of image 33. The flip flag is
     * inverted, so a row value of 1 draws unflipped, and the layer passed is y + 18, so it changes
     * with y. text must be 0 to 3.
     */
    private void drawFrames(int x, int y, 
    		               int text, boolean isUp) {

		int[][] frames = {{0, 0, 20, 60}, {0, 0, 30, 80}, {0, 0, 20, 60}, {0, 0, 10, 40}};
		
		byte[] compositeFrames = null;	    						

		switch (text) {
		
		case 0:
			compositeFrames = new byte[] {                
					0,0,0,0,0,
			};	    
			break;
			
		case 1:				
			compositeFrames = new byte[] {      				    						
					1,0,0,0,0,
			};	    
			break;
			
		case 2:	    						
			compositeFrames = new byte[] {                          																								
					2,0,0,0,0,
			};	 
			break;
			
		case 3:	    						
			compositeFrames = new byte[] {                          																								
					3,0,0,0,0,
			};	 
			break;

		default:
			break;
   		}

		for (int i = 0; i < compositeFrames.length; i += 5) {
	   			
			SpriteDraw.enqueueImageInts(33,
					x + compositeFrames[i + (isUp == false	? 1 				              		
			        		                                             : 3)],	    					        			
			        y + compositeFrames[i + 2],	    					        			
			        frames[compositeFrames[i]],	    						
			        36,	
			        compositeFrames[i + 4] == 1 ? (byte) 0 : (byte) 1,	    			
					y + 18);
		}     	  
    }
	
	
	/**
	 * Types 0 and 1 draw one cell of image 21. Type 2 draws a base cell and stacks copies of cell
	 * 4 upward, first 77 pixels up and then in 53-pixel steps; the middle level is drawn once
	 * flipped and once unflipped.
	 */
	public void drawTitleSprite(int x, int y, int type) {
		int[][] bld = {};

		switch (type) {
		case 0:
		case 1:
			SpriteDraw.enqueueImageInts(21, x, y, bld[type], 36, (byte) 0, 19);
			break;

		case 2:
			SpriteDraw.enqueueImageInts(21, x, y, bld[5], 36, (byte) 0, 19);
			SpriteDraw.enqueueImageInts(21, x + 5, y - 77, bld[4], 36, (byte) 0, 19);
			SpriteDraw.enqueueImageInts(21, x + 5, y - 77 - 53, bld[4], 36, (byte) 1, 19);
			SpriteDraw.enqueueImageInts(21, x + 5, y - 77 - 53, bld[4], 36, (byte) 0, 19);
			SpriteDraw.enqueueImageInts(21, x + 5, y - 77 - 53 - 53, bld[4], 36, (byte) 1, 19);
			break;

		default:
			break;
		}
	}

 
 
	/**
	 * Moves every entry according to its type and removes it at the end of its life, walking
	 * backwards so removals do not skip entries. Types 2 and 52 move on every frame and last 45
	 * frames. Type 4 starts moving on its third frame, and 6 and 8 on their second, all ending at
	 * 20. Type 10 moves by speed times the direction in slot 3, so slot 4 is a magnitude. Type 53
	 * moves 10 pixels per frame in its facing and sets its collision size for each of its four
	 * frames.
	 */
	public void moveEffects(Vector entries) {
		for (int i = entries.size() - 1; i >= 0; i--) {
	    	int[] obj = (int[]) entries.elementAt(i);
	    	
	    	// dir is 1 for a left-facing entry and 0 otherwise.
	    	int dir = obj[3] == -1 ? 1 : 0;
	    	
	    	switch (obj[2]) {
	    	case 2:
	    	case 52:
	    		obj[0] += obj[4];
	    		obj[1] += obj[5];

	    		if (++obj[8] == 45) { 
	    			entries.removeElementAt(i); 
	    		}    			
	    		break;	    			
	    		
			case 4:
				if (obj[8] > 1) {
	    			obj[0] += obj[4];
	    			obj[1] += obj[5];  
				}
				
				if (++obj[8] == 20) { 
					entries.removeElementAt(i); 
				} 
	    		break;
	    		
	    	case 5:
				// A type-5 entry with zero vertical speed has landed: on the frame after landing
				// it spawns effect 24 five pixels to the right and is removed.
				if (obj[5] == 0) {
					addEffect(obj[0]+5,obj[1],(byte)24,0,0,0);
					
					entries.removeElementAt(i); 
					break;
				}
	    		obj[1] += obj[5];				
	    		// Landing is only tested below y 200, and the check looks one speed step ahead of
	    		// the position just moved to.
	    		if (!camera.isPassable(obj[0], obj[1] + obj[5])
	    			&&obj[1]>200
	    			)
	    		 {
	    			// snap to the top of the tile row below
	    		    short ground = (short) ((obj[1] + obj[5]) / Camera.tileHeight * Camera.tileHeight - 1);
	    		    // With a tile height of 16, a y plus speed of 250 snaps to 250/16*16 - 1 =
	    		    // 239. Player.yOffset is then added and the speed cleared, so the next frame
	    		    // takes the landing branch.
	    		    obj[1] = ground + Player.yOffset;
	    		    obj[5]=0;
				}				
	    		break;	    			

	    	case 6:
	    	case 8:
	    		if (obj[8] > 0) {
			    	obj[0] += obj[4];
				    obj[1] += obj[5];
				}
	    		   
			    if (++obj[8] == 20) { 
			    	entries.removeElementAt(i); 
			    }    			
	    		break;
	    		
	    	case 7: {
	    		// Type 7 is dropped once its counter reaches 4.
	    		if (obj[8] >= 4) {
	    			entries.removeElementAt(i);
	    			break;
	    		}			

	    		byte[] xSpeed = {
	    		};

	    		byte[] ySpeed = {
	    		}; 

	    		obj[0] += xSpeed[obj[8]];
	    		obj[1] += ySpeed[obj[8]];
	    		break;
	    	}
	    		
	    	case 10:
	    		obj[0] += obj[4] * obj[3];
	    		obj[1] += obj[5];
	    		
	    		if (++obj[8] == 20) { 
	    			entries.removeElementAt(i);
	    		}    			
	    		break;
	    		
	    	case 53: {
	            byte[] intervals = {	    	
	            		0, 0, 0, 0,
	            };

	            byte[] ySpeed2;
	            
	            if (dir != 0) {
	            	ySpeed2 = new byte[] {
	            			-10, -10, -10, -10,
	            	};
	            } else {
	            	ySpeed2 = new byte[] {
	            			10, 10, 10, 10,
	            	};
	            }
	            
	            // Collision width and height for each frame are 45 by 64, 47 by 123, 48 by 176 and
	            // 38 by 180; collectItems and clampEnemies use slots 6 and 7 as the box size.
	            switch (obj[8]) {
	            case 0: obj[6] = 45; obj[7] = 64; break;			
	            case 1: obj[6] = 47; obj[7] = 123; break;			
	            case 2: obj[6] = 48; obj[7] = 176; break;			
	            case 3: obj[6] = 38; obj[7] = 180; break;	
	            default: break;
	            }
	            
	            obj[0] += ySpeed2[obj[8]];
	            obj[1] += intervals[obj[8]];	    	
	            break;
	    	}

	    	default:
	    		break;
	    	}
	    }	
	}
	
	
	/**
	 * frame 0 to 3 picks the matching cell of image 118; any other frame leaves cells null.
	 */
	public void drawSlash(int x, int y, int frame, boolean isLeft, int layer) {
		short[] cells = null;
		switch (frame) {
		case 0:
			cells = new short[] {0, 0, 0, 0, 0};
			break;
		case 1:
			cells = new short[] {1, 0, 0, 0, 0};
			break;
		case 2:
			cells = new short[] {2, 0, 0, 0, 0};
			break;
		case 3:
			cells = new short[] {3, 0, 0, 0, 0};
			break;
		default:
			break;
		}
		SpriteDraw.drawIndexedShortSequence(118, x, y, isLeft, new byte[][] {{0, 0, 45, 64}, {0, 0, 47, 100}, {0, 0, 48, 120}, {0, 0, 38, 120}}, cells, 20);
	}
	
	
	/**
	 * Starts a script step only when none is running and GameScreen is in play. The step is the
	 * first index whose scriptDone flag is 0, so steps happen in index order across stages: step 3
	 * on rank 10 cannot start while rank-0 steps 0 to 2 are unfinished. Step 0 starts on rank 0, 3
	 * on rank 10, 4 on rank 20, and 5 on rank 5. Step 6 starts on rank 5 once the first enemy
	 * reaches state 19. Steps 1 and 2 are entered only by runScript advancing from step 0.
	 */
	public void checkScript() {
		if (scriptRunning) return;
		if (GameScreen.currentState != GameScreen.STATE_PLAY) return;
		
		// When every flag is 1, no index is found and scriptIndex keeps its previous value.
		for (int i = 0; i < scriptDone.length; i++) {
			if (scriptDone[i] == 0) {
				scriptIndex = i;
				break;
			}
		}
		
		switch (scriptIndex) {
		case 0:
			if (gameRank == 0) {
				player.setState(31);
				player.flipped = false;
				Camera.viewX = 0;
				scriptRunning = true;
				scriptTimer = 0;
			}
			break;
		case 3:
			if (gameRank == 10) {
				System.out.println("scriptcurIndex:" + scriptIndex);
				scriptRunning = true;
				scriptTimer = 0;
			}
			break;
		case 4:
			if (gameRank == 20) {
				System.out.println("scriptcurIndex:" + scriptIndex);
				scriptRunning = true;
				scriptTimer = 0;
			}
			break;
		case 5:
			if (gameRank == 5) {
				scriptRunning = true;
				scriptTimer = 0;
			}
			break;
		case 6:
			if (gameRank == 5 && enemies != null && enemies[0].state == 19) {
				scriptRunning = true;
				scriptTimer = 0;
				player.setState(9);
			}
			break;
		default:
			break;
		}
		
		if (GameScreen.currentState == GameScreen.STATE_PLAY) {
			scriptTimer++;
		}
	}
	
	
	/**
	 * frame 0 to 2 lifts the sprite 0, 1 or 2 pixels, and a 30 by 4 shadow is queued 10 pixels
	 * below; the flip passed on is the opposite of flip.
	 */
	public void drawGuide(int x, int y, int frame, boolean flip) {
		byte[] offsetsY = {0, -1, -2};
		SpriteDraw.drawByteSequence(20, x + (new byte[] {0, 0, 0})[frame], y + offsetsY[frame], !flip,
				ResourceLoader.hintAnim, ResourceLoader.hintFrames[frame], 19);
		SpriteDraw.enqueueShadow(x, y + 10, 30, 4, 19);
	}
	
	
	// runs the active script step
	public void runScript() {
		// Each step acts on exact scriptTimer values and finishes by setting its scriptDone flag,
		// moving scriptIndex on and resetting the timer. Steps 0 and 1 leave scriptRunning set, so
		// the rank-0 script runs steps 0, 1 and 2 back to back, and only step 2 hands control
		// back.
		if (!scriptRunning) return;
		
		switch (scriptIndex) {
		// Step 0 holds the view at 230 and the player in state 9, takes actors[0] out and
		// activates actors[3]. It draws the guide for ticks 0 to 51, opens dialog 7 at tick 40,
		// adds two type-15 effects at tick 50 and ends at 65.
		case 0: {
			player.setState(9);
			Camera.viewX = 230;
			actors[0].active = false;
			if (scriptTimer == 0) {
				actors[3].active = true;
			}
			// Each guide frame is listed twice, so it changes every two ticks; tick 7 shows
			// frames[7 % 6] = frames[1] = 0.
			byte[] frames = {0, 0, 1, 1, 2, 2};
			if (scriptTimer < 52) {
				drawGuide(380, 287, frames[scriptTimer % frames.length], true);
				actors[3].update();
				actors[3].draw();
			}
			if (scriptTimer == 40) {
				startCutscene(7);
			}
			if (scriptTimer == 50) {
				addEffect(actors[3].x - 10, actors[3].y + 10 + 5, (byte) 15, 1, 0, 0);
				addEffect(380, 302, (byte) 15, 1, 0, 0);
			}
			if (scriptTimer == 65) {
				scriptDone[scriptIndex] = 1;
				scriptIndex++;
				scriptTimer = 0;
			}
			break;
		}
		// Step 1 keeps the view at 0 and brings actors[0] back at tick 10. It holds the player at
		// x 150, opening dialog 0 when the player crosses that point, and ends at tick 30.
		case 1:
			Camera.viewX = 0;
			if (scriptTimer == 10) {
				Camera.viewX = 0;
				actors[0].active = true;
				player.setState(31);
			}
			if (player.x > 150) {
				player.x = 150;
				if (player.state != 9) {
					player.setState(9);
				}
				startCutscene(0);
			}
			if (scriptTimer == 30) {
				scriptDone[scriptIndex] = 1;
				scriptIndex++;
				scriptTimer = 0;
			}
			break;
		// Step 2 puts the player in state 31 at the camera edge and stops it past x 250. It opens
		// dialog 1 at tick 30 and returns control at 35.
		case 2:
			if (camera.isAtEdge(player.x, player.y, player.flipped) && player.state != 31) {
				player.setState(31);
			}
			if (player.x > 250) {
				player.setState(9);
			}
			if (scriptTimer == 30) {
				startCutscene(1);
			}
			if (scriptTimer == 35) {
				scriptDone[scriptIndex] = 1;
				scriptIndex++;
				scriptTimer = 0;
				scriptRunning = false;
			}
			break;
		// Step 3, on rank 10, opens dialog 8 at tick 2 and ends at tick 7.
		case 3:
			if (scriptTimer == 2) {
				startCutscene(8);
			}
			if (scriptTimer == 7) {
				scriptDone[scriptIndex] = 1;
				scriptIndex++;
				scriptTimer = 0;
				scriptRunning = false;
			}
			break;
		// Step 4, on rank 20, sets the first enemy to state 24 at tick 10 and holds it in state 9
		// from tick 13 on. It opens dialog 16 at 30 and ends the stage at tick 60 with nextStage
		// -1.
		case 4:
			if (scriptTimer == 10) {
				enemies[0].setState(24);
			}
			if (scriptTimer >= 13) {
				enemies[0].setState(9);
			}
			if (scriptTimer == 30) {
				startCutscene(16);
			}
			if (scriptTimer == 35) {
				player.setState(31);
			}
			if (scriptTimer == 60) {
				scriptDone[scriptIndex] = 1;
				scriptIndex++;
				scriptTimer = 0;
				scriptRunning = false;
				lastStage = gameRank;
				GameScreen.setState(STATE_CLEAR);
				nextStage = -1;
			}
			break;
		// Step 5, on rank 5, puts the player into state 18 at ticks 10, 15, 20 and 25 and opens
		// dialog 19 at 30. It shows image 82 until tick 39 and adds effects at 35 and 45. At 48 it
		// builds the single enemy from the row loadLevelEnemies uses, opens dialog 20 at 55 and
		// ends at 60.
		case 5:
			if (scriptTimer == 10) {
				player.setState(18);
			}
			if (scriptTimer == 15) {
				player.setState(18);
			}
			if (scriptTimer == 20) {
				player.setState(18);
			}
			if (scriptTimer == 25) {
				player.setState(18);
			}
			if (scriptTimer == 30) {
				startCutscene(19);
			}
			if (scriptTimer == 35) {
				addEffect(150, 249, (byte) 8, 1, 0, 0);
			}
			if (scriptTimer < 40) {
				SpriteDraw.enqueueImage(82, 150, 249, 36, (byte) 0, 19);
			}
			if (scriptTimer == 45) {
				addEffect(130, 249, (byte) 15, 1, 0, 0);
			}
			if (scriptTimer == 48) {
				levelData = new short[][] {
					{17, 420, 263, 300, 20, 150, 0, 0},
				};
				if (levelData != null) {
					enemies = new Player[levelData.length];
					for (int i = 0; i < levelData.length; i++) {
						enemies[i] = new Player(this);
						enemies[i].load(levelData[i]);
					}
				}
			}
			if (scriptTimer == 55) {
				startCutscene(20);
			}
			if (scriptTimer == 60) {
				scriptDone[scriptIndex] = 1;
				scriptIndex++;
				scriptTimer = 0;
				scriptRunning = false;
			}
			break;
		// Step 6 adds effects at the first enemy at ticks 5 and 30 and draws that enemy between
		// ticks 8 and 31. It opens dialog 21 at 20 and ends the stage at 40 with nextStage 99.
		case 6:
			if (scriptTimer == 5) {
				addEffect(enemies[0].x, enemies[0].y + 10, (byte) 8, 1, 0, 0);
			}
			if (scriptTimer == 20) {
				startCutscene(21);
			}
			if (scriptTimer == 30) {
				addEffect(enemies[0].x, enemies[0].y + 10, (byte) 8, 1, 0, 0);
			}
			if (scriptTimer > 7 && scriptTimer < 32) {
				SpriteDraw.drawByteSequence(80, enemies[0].x, enemies[0].y + Player.yOffset, !enemies[0].flipped,
						ResourceLoader.enemyAnim, ResourceLoader.enemyFrames[0], 19);
			}
			if (scriptTimer == 40) {
				scriptDone[scriptIndex] = 1;
				scriptIndex++;
				scriptTimer = 0;
				scriptRunning = false;
				lastStage = gameRank;
				GameScreen.setState(STATE_CLEAR);
				nextStage = 99;
			}
			break;
		default:
			break;
		}
		
		// Counting only in play freezes the step while a dialog opened by startCutscene is shown.
		if (GameScreen.currentState == GameScreen.STATE_PLAY) {
			scriptTimer++;
		}
	}
	
	
	/**
	 * On rank 0, the first actor whose 20 by 40 box touches the player opens a dialog chosen by
	 * kind, and the method returns true: kind 0 opens 2, 1 opens 6, 2 opens 5 and 4 opens 3. Kind
	 * 3 returns false at once without checking later actors, and an unknown kind returns true with
	 * no dialog. Other ranks always return false.
	 */
	public boolean checkActorTalk() {
		if (gameRank == 0) {
			for (int i = 0; i < actors.length; i++) {
				if (Collision.touches(player, actors[i].x, actors[i].y, 20, 40)) {
					switch (actors[i].kind) {
					case 0:
						startCutscene(2);
						break;
					case 1:
						startCutscene(6);
						break;
					case 2:
						startCutscene(5);
						break;
					case 3:
						return false;
					case 4:
						startCutscene(3);
						break;
					default:
						break;
					}
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	
	/**
	 * Clamps percent to the range 1 to 99, so chance(0) still succeeds 1 time in 100 and
	 * chance(100) fails 1 time in 100. The unsigned shift makes the random int non-negative before
	 * the modulo.
	 */
	public static boolean chance(int percent) {
		if (percent > 99) {
			percent = 99;
		}
		if (percent < 1) {
			percent = 1;
		}
		return (random.nextInt() >>> 1) % 100 < percent;
	}
	
	/**
	 * bound must be positive; the result lies from 0 to bound - 1.
	 */
	public int randomInt(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}
	
	/**
	 * Returns a value in [min, max) after ordering the bounds, so randomRange(5, 2) gives 2, 3 or
	 * 4; equal bounds return that bound.
	 */
	public static int randomRange(int min, int max) {
		if (min == max) {
			return min;
		}
		if (min > max) {
			int tmp = max;
			max = min;
			min = tmp;
		}
		return (random.nextInt() >>> 1) % (max - min) + min;
	}
	
	public void clearEnemies() {
		enemies = null;
	}
	
	/**
	 * True for an empty array; enemies must not be null.
	 */
	public boolean allEnemiesDead() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].hp > 0) {
				return false;
			}
		}
		return true;
	}
	
	public void drawIcon(int x, int y, int frame, boolean flip, int layer) {
	}
	
	
	/**
	 * Forty particles share these static arrays. particleDir is +25 when the player is flipped and
	 * -25 otherwise, and it is added to each particle's x step on every frame.
	 */
	public static byte particleCount = 40;
	public static int[][] particlePos;
	public static int[][] particleVel;
	public static byte particleDir = 20;
	byte[] particleType;
	int shakeCount;
	
	/**
	 * Even particles start at y equal to minus (viewY + 1 to 19), odd ones anywhere within the
	 * screen height below viewY. When the player is flipped, x starts 1 to 239 right of viewX and
	 * moves 27 + 25 = 52 pixels left per frame. Otherwise x starts up to 240 left of viewX and
	 * moves 48 pixels right. Each particle starts falling 2 + 25 + 15 = 42 pixels per frame.
	 */
	public void initParticles() {
		particlePos = new int[particleCount][2];
		particleVel = new int[particleCount][2];
		particleType= new byte[particleCount];
	    int range = 240;
	    
		if (player.flipped) {
			particleDir = 25;
			
		} else {
			particleDir = -25;
			range = -240;
		}
		
		for (int i = 0; i < particleCount; i++ ) {
			if (i % 2 == 0) {
				particlePos[i][0] = (short) (Camera.viewX + randomRange(1, range));
				particlePos[i][1] = -(short) (Camera.viewY + randomRange(1, 20));
			} else {
				particlePos[i][0] = (short) (Camera.viewX + randomRange(20, range));
				particlePos[i][1] = (short) (Camera.viewY + randomRange(1, screenHeight));
			}
			
			particleVel[i][0] = (byte) (2 + particleDir);
			particleVel[i][1] = (byte) (2 + Math.abs(particleDir));
			particleType[i] = (byte) (Math.abs(random.nextInt()) % 3);    				    		
		}
    }	
	
	/**
	 * Moves every particle by its speed plus particleDir sideways, and by its speed plus 15
	 * downward. Only while shakeCount is positive is a particle that passes the view's left edge
	 * or bottom placed again, and it then falls at 17 + 15 = 32 pixels per frame.
	 */
	public void updateParticles() {		
		if (particlePos == null) return;
	    
	    int range = 240;
		
		if (player.flipped == false) {
			range = -240;
		}
		
	    for (int i = 0; i < particleCount; i ++ ) {
	    	particlePos[i][0] -= particleVel[i][0] + particleDir;
	    	particlePos[i][1] += particleVel[i][1] + 15;

		    if (shakeCount > 0 
		    		&& (
		    		particlePos[i][0] + particleVel[i][0] < Camera.viewX
				        || particlePos[i][1] + particleVel[i][1] > Camera.viewY + screenHeight
			            )
			    	) {
				
				if (i % 2 == 0) {
	    		    particlePos[i][0] = (short) (Camera.viewX + randomRange(1, range));
		    		particlePos[i][1] = -(short) (Camera.viewY + randomRange(1, 20));
		    	} else {
		    		particlePos[i][0] = (short) (Camera.viewX + randomRange(20, range));
		    		particlePos[i][1] = (short) (Camera.viewY + randomRange(1, screenHeight));
		        }
		    	
		        particleVel[i][0] = (byte) (2 + particleDir);
		        particleVel[i][1] = (byte) (2 + 15);
		        particleType[i] = (byte) (Math.abs(random.nextInt()) % 3);    				    		
		    }
	    }
	}

	/**
	 * Once shakeCount is spent, the method returns without drawing if every particle is at or
	 * below the view bottom; the loop breaks at the first one still above it. While shakeCount is
	 * positive it is counted down and shakeTimer is held at 2, which pauses enemies and hides the
	 * HUD for the whole effect. In player state 14 the screen alternates each frame between a
	 * white fill and a scene redraw, and particles moving right are drawn flipped.
	 */
	public void drawParticles(Graphics g) {
		if (particlePos == null) return;
		
		if (shakeCount <= 0) {
			for (int i = 0; i < particleCount; i++ ) {
				if ( particlePos[i][1] < Camera.viewY + screenHeight) {
					break;
				}
				if (i == particleCount - 1) {
					if (shakeTimer == 1) {

					}
					return;
				}
			}
		} else {
			shakeCount--;
			shakeTimer = 2;			
		}		
    	byte[][] frame = {    			
    			{0, 0, 4, 4}, {4, 0, 6, 6}, {10, 0, 8, 8},
		};
    	
    	if (player.state == 14) {
    		if (GameScreen.frameCounter % 2 == 0) {
            	GameScreen.fillScreen(g, 0xFFFFFF);	  
    		} else {
    			camera.redrawScene();    				
    		}
    	}
    	
	    for (int i = 0; i < particleCount; i++) {
	    	SpriteDraw.enqueueImageBytes(46,
		    		particlePos[i][0], particlePos[i][1],
		    		frame[particleType[i]],
		    		20,
		    		(particleVel[i][0]> 0) ? (byte) 1 : (byte) 0,
		    		29);
	    }
	}
	
	
	/**
	 * Every live enemy that Collision.fits with 36 and that is not in states 35, 17, 19 or 8 takes
	 * a strong hit of four times the player's attack, so attack 25 deals 100.
	 */
	public  void hurtEnemies() {				
		if (enemies == null) return;
		
        int count = enemies.length;
        for (int i = 0; i < count; i++) {
        	if (enemies[i].hp > 0 && enemies[i].state != 35 && enemies[i].state != 17 &&
        			 enemies[i].state != 19 && enemies[i].state != 8
        			 && Collision.fits(enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height, 36)) {
		        enemies[i].hit(true, player.attack*4);
        	}
        }	 
	}

	public void startCutsceneNoop(int aim, int seq, int value) {

	}

	/**
	 * stageTimer is bumped by startCutscene and cleared by resetLevel.
	 */
	int stageTimer;
	int stageCounter;
	boolean bossMode;

	/**
	 * Puts the view at 0 and the player at x -10, y 263, and resets the script index and stage
	 * counters. scriptDone is kept, so checkScript resumes at the first unfinished step.
	 */
	public void resetLevel() {
		Camera.viewX = 0;
		player.x = -10;
		player.y = 263;
   
		scriptIndex=0;
		stageCounter =0;
		stageTimer=0;

	}
	public void onHide() {

	}
	
	
	/**
	 * dialogIndex walks the story pages in steps of 10, showing page dialogIndex / 10, and
	 * dialogLines holds the page being shown.
	 */
	byte dialogIndex;
	boolean storyShown;
	String[] dialogLines;
	int storyStep;

	
	/**
	 * Shows the tutorial story over a live scene. mp is refilled on every call, even with reset,
	 * and then dialogIndex selects one page. Some pages advance on any key and others only on
	 * particular codes: 53 is Canvas.KEY_NUM5, 55 and 57 are KEY_NUM7 and KEY_NUM9, and 48 is
	 * KEY_NUM0. After the last page, GameScreen returns to STATE_TITLE with slot 2 unlocked and
	 * rank 0. Otherwise update and render run, and the page lines are queued centred 120 pixels
	 * right of the view edge, 25 pixels apart from y 50.
	 */
	public void drawStory(Graphics g, boolean reset) {	
	           player.mp=player.maxMp;
		if (reset) return;
		
	        String[][] dialog = {
	        {
                "\u6b22\u8fce\u6765\u5230\u82cd\u795e\u4e16\u754c,\u5728",
	            "\u8fd9\u4e2a\u4e16\u754c\u91cc\u60a8\u5c06\u63a7\u5236\u5357",
	            "",
                "\u5148\u719f\u6089\u4e0b\u64cd\u4f5c:",
       	  },
	        {
	            "\u63094\u30016\u952e\u63a7\u5236\u4e3b\u89d2\u5de6",
	            "\u53f3\u79fb\u52a8\uff0c8\u952e\u4e0b\u8e72\uff0c",
	            "1\u30012\u30013\u952e\u5206\u522b\u662f\u5de6",
	            "\u8df3\u3001\u8df3\u8dc3\u548c\u53f3\u8df3\uff1b",
       	  },
	        {
	            "\u5f53\u5411\u4e00\u4e2a\u65b9\u5411\u884c\u8d70\u4e00\u6bb5",
	            "\u65f6\u95f4\u5c31\u4f1a\u75be\u8dd1\uff0c\u8fd9\u65f6\u901f",
	            "\u5ea6\u4f1a\u5f88\u5feb\u54e6\uff0c\u5f53\u7136\u4e5f\u53ef",
	            "\u4ee5\u5728\u8e72\u4e0b\u65f6\u63095\u62168\u952e",
                "",
       	  },
	        {
	            "\u5bf9\u8bdd\u548c\u62fe\u53d6\u7269\u54c1\u662f\u63095",
	            "\u952e\u6765\u5b8c\u6210\u7684\u3002",
       	  },
	        {
	            "\u597d\u5566\uff0c\u57fa\u672c\u79fb\u52a8\u64cd\u4f5c\u5e94",
	            "\u8be5\u5df2\u7ecf\u719f\u7ec3\u4e86\uff0c\u4e0b\u9762\u662f",
                "",
       	  },
	        {
	            "",
	            "\u8fde\u7eed\u63095\u952e\u53ef\u4ee5\u4f7f\u51fa",
	            "\u4e09\u8fde\u51fb\uff0c\u75be\u8dd1\u65f6\u63095\u952e",
                "\u53ef\u4ee5\u6ed1\u6b65\u653b\u51fb\uff1b",
       	  },
	        {
	            "\u63a5\u7740\u662f\u7a7a\u4e2d\u7684\u653b\u51fb\uff0c\u5728",
	            "\u8df3\u8dc3\u4e0a\u5347\u65f6\u53ef\u4ee5\u63095\u952e",
                "",
       	  },
	        {
	            "\u6700\u540e\u662f\u6d88\u706d\u654c\u4eba\u7684\u5173\u952e",
	            "\u64cd\u4f5c\u4e86\uff0c\u90a3\u5c31\u662f\u4f7f\u7528\u6280",
                "",
       	  },
	        {
	            "\u6280\u80fd\u53ef\u4ee5\u901a\u8fc7\u6309\u53f3\u8f6f\u952e",
	            "\u8c03\u51fa\u83dc\u5355\u5728\u4eba\u7269\u6280\u80fd\u9009",
                "\u9879\u4e2d\u8bbe\u7f6e\u5feb\u6377\u952e\uff0c\u4e00\u5171",
                "\u67094\u4e2a\u6280\u80fd\uff0c\u53ef\u4ee5\u540c\u65f6",
                "\u8bbe\u7f6e7\u30019\u952e\u4f5c\u4e3a\u6280\u80fd",
                "\u4f7f\u7528\u7684\u5feb\u6377\u952e\uff0c",
       	  },
	        {
	            "\u6bcf\u79cd\u6280\u80fd\u7684\u5a01\u529b\u3001\u8303\u56f4\u3001",
	            "\u6548\u679c\u5404\u4e0d\u76f8\u540c\uff0c\u8981\u5728\u9002",
                "\u5f53\u7684\u573a\u5408\u5207\u6362\u4f7f\u7528\u54e6\uff0c",
                "\u5f53\u7136\u6280\u80fd\u4e0d\u662f\u514d\u8d39\u4e86\uff0c",
                "\u4f7f\u7528\u6280\u80fd\u4f1a\u6d88\u8017\u4e00\u5b9a\u7684",
                "\u6012\u6c14\u503c\uff0c\u5982\u679c\u6012\u6c14\u503c\u4e0d",
                "\u591f\u5c31\u4e0d\u80fd\u4f7f\u7528\u4e86\u3002",
       	  },
	        {
	            "\u5728\u6012\u6c14\u503c\u6ee1\u7684\u60c5\u51b5\u4e0b\u53ef",
                "",
	            "\u4f7f\u7528\u4f1a\u6d88\u8017\u6240\u6709\u6012\u6c14\uff0c",
                "\u5f53\u7136\u5a01\u529b\u4e5f\u662f\u975e\u5e38\u60ca\u4eba",
                ""
       	  },
	        {
	            "\u597d\u5566\uff0c\u6240\u6709\u7684\u64cd\u4f5c\u60a8\u5e94",
	            "\u8be5\u90fd\u5b66\u4f1a\u4e86\u5427\uff0c\u6211\u7684\u5730",
                "\u76d8\u60a8\u505a\u4e3b\uff01\u62ef\u6551\u82cd\u795e\u4e00",
                ""
       	  },
	};
        
        // For example, dialogIndex 80 shows dialog[8] and moves to 90 only on key 55 or 57.
        switch (dialogIndex) {

        case 0:
        	dialogLines = dialog[0];
        	if (gameState.lastKey != 0) {
    			dialogIndex = 10;
        	}
        	break;

        case 10:
        	dialogLines = dialog[1];
            if (gameState.lastKey == -3 || gameState.lastKey == -4) {
			    dialogIndex = 20;
            }
            break;

        case 20:
        	dialogLines = dialog[2];
            if (gameState.lastKey == -3 || gameState.lastKey == -4) {
            		dialogIndex = 30;					
            }
        	break;
        	
        case 30:
        	dialogLines = dialog[3];
            if (gameState.lastKey == -5 || gameState.lastKey == 53) {
            	dialogIndex = 40;					
            }
        	break;
        	
        case 40:
        	dialogLines = dialog[4];
        	if (gameState.lastKey != 0) {
    			dialogIndex = 50;
        	}
        	break;
        	
        case 50:
        	dialogLines = dialog[5];
            if (gameState.lastKey == 53 || gameState.lastKey == -5) {
            	dialogIndex = 60;					
            }
        	break;

        case 60:
        	dialogLines = dialog[6];
            if (gameState.lastKey == -5 || gameState.lastKey == 53) {
            	dialogIndex = 70;					
            }
        	break;
        	
        case 70:
        	dialogLines = dialog[7];
        	if (gameState.lastKey != 0) {
    			dialogIndex = 80;
        	}
        	break;
        	
        case 80:
        	dialogLines = dialog[8];
            if (gameState.lastKey == 55 || gameState.lastKey == 57) {
            	dialogIndex = 90;					
            }
        	break;
        	
        case 90:
        	dialogLines = dialog[9];
        	if (gameState.lastKey != 0) {
    			dialogIndex = 100;
        	}
        	break;

        case 100:
        	dialogLines = dialog[10];
        	
        	if (gameState.lastKey == 48) {
        	    dialogIndex = 110;					
            }                
			break;

        case 110:
        	dialogLines = dialog[11];
        	if (gameState.lastKey != 0) {
    			dialogIndex = 120;
        	}
			break;
		 	        	       	
        case 120:
        	GameScreen.setState(STATE_TITLE);	        	
        	GameScreen.slotUnlocked[2]=1;        	
        	gameRank = 0; 
        	return;
        	   
		default:
			break;
        }
        
        if (GameScreen.frameCounter%5==0) {
		}

		update();
		
		render(g, true);
		byte[] endStoryTitleFrames = {};
		SpriteDraw.drawByteSequence(77, 
				200, 191 + Player.yOffset, 
				false, 
				ResourceLoader.tutorAnim, 
				ResourceLoader.tutorFrames[endStoryTitleFrames[GameScreen.frameCounter/2%endStoryTitleFrames.length]], 
				19);
		
		for (int i = 0; i < dialogLines.length; i++) {
			SpriteDraw.enqueueLabel((byte) 4, 
					dialogLines[i],
					Camera.viewX + 120, 
					Camera.viewY + 50 + i * 25, 
					Graphics.TOP | Graphics.HCENTER, 
					0, 
					300
					);
		}
	}
	    	


    /**
     * Refuses scrolling for any positions.
     */
    public boolean canScroll(int desX, int scrX) {
    	return false;
    }

	
	
	public static final byte KEY_UP = 52;
	public static final byte KEY_DOWN = 53;
	public static final byte KEY_LEFT = 54;
	public static final byte KEY_RIGHT = 55;
	public static final byte KEY_FIRE = 56;
	public static final byte KEY_JUMP = 57;
	public static final byte KEY_SKILL = 58;
	public static final byte KEY_MENU = 59;

	/**
	 * Set to 320 and 240 by the no-argument constructor; screenHeight bounds particle placement
	 * and the particle bottom tests.
	 */
	int screenHeight;
	int screenWidth;

	
	/**
	 * RC4 key schedule. The 256-byte state starts as the identity, and each entry is swapped with
	 * one chosen by the running sum of state and key bytes, with the key repeating as needed.
	 * Masking with 0xff keeps that sum in 0 to 255 even though Java bytes are signed. The stream
	 * indexes are reset so that rc4Crypt starts at the first keystream byte.
	 */
	private void rc4Init( byte[] p0 ) {
		for( int i = 0; i < 256; ++i )
			rcState[i] = ( byte )i;
		int idx = 0;
		for( int i = 0; i < 256; ++i ) {
			idx = (idx + rcState[i] + p0[i % p0.length]) & 0xff;
			byte tmp = rcState[i];
			rcState[i] = rcState[idx];
			rcState[idx] = tmp;
		}
		rcI = 0;
		rcJ = 0;
	}
	
	
    /**
     * Returns 0 until started has been incremented at the end of the splash loop.
     */
    public static long nowMillis() {
        if( started >= 1 )
            return System.currentTimeMillis();
        return 0L;
    }
    
    /**
     * Returns null until the splash loop ends. After that it loads through p0, or through String's
     * class when p0 is null, with a leading slash added so the name is absolute: data.bin becomes
     * /data.bin.
     */
    public static InputStream openResource( Class p0, String p1 ) {
        if( started >= 1 ) {
            if( p0 != null )
                return p0.getResourceAsStream( p1 );
            if( !p1.startsWith( "/" ) )
                p1 = "/" + p1;
            return "".getClass().getResourceAsStream( p1 );
        }
        return null;
    }

	/**
	 * Folds the bytes, last to first, into h = h * 147 ^ byte, starting from 147; for "A" that
	 * gives 147 * 147 ^ 65 = 21609 ^ 65 = 21544. Bytes are signed, so non-ASCII bytes XOR in
	 * negative values, and any exception returns the hash so far.
	 */
	private static final int hashString(String p0) {
	    int h = HASH_SEED;
	    try {
        byte[] bytes = p0.getBytes();
	        int i = bytes.length;
	        while (i > 0) {
	            i--;
	            h = h * HASH_SEED ^ bytes[i];
	        }
	        return h;
	    } catch (Exception e ) {
	        return h;
	    }
	}
	
/**
 * RC4 keystream step that continues from the saved indexes, so successive calls form one stream.
 * Because the keystream is XORed in, the same call both encrypts and decrypts; len bytes are read
 * from rawDec at o0 and written to dec at o1.
 */
private void rc4Crypt(byte[] rawDec, int o0, byte[] dec, int o1, int len) {
	int aCk = rcI;
	int aCi = rcJ;

	for (int n = 0; n < len; ++n) {
		aCk = (aCk + 1) & 255;
		aCi = (aCi + rcState[aCk]) & 255;
		byte tmp = rcState[aCk];
		rcState[aCk] = rcState[aCi];
		rcState[aCi] = tmp;
		dec[o1 + n] = (byte) (rawDec[o0 + n] ^ rcState[(rcState[aCk] + rcState[aCi]) & 255]);
	}

	rcI = aCk;
	rcJ = aCi;
}

/**
 * Loads the SHA-1 initial chaining values and empties the bit count, the pending count, the
 * 64-byte buffer and the 80-word schedule. It must run before shaUpdate, because shaFinish drops
 * the buffer.
 */
private final void shaReset() {
	shaH0 = 1732584193;
	shaH1 = -271733879;
	shaH2 = -1732584194;
	shaH3 = 271733878;
	shaH4 = 0;
	shaCount = 0L;
	shaPending = 0;
	shaH4 = -1009589776;
	shaBuffer = new byte[64];
	shaWords = new int[80];
}

/**
 * Big-endian store: 0x01020304 becomes the bytes 1, 2, 3, 4.
 */
private static void writeInt(byte[] b, int off, int value) {
	b[off] = (byte) (value >>> 24);
	b[off + 1] = (byte) (value >>> 16);
	b[off + 2] = (byte) (value >>> 8);
	b[off + 3] = (byte) value;
}

/**
 * One SHA-1 compression of the 64 bytes at p1. Sixteen big-endian words are expanded to 80 by XOR
 * and a one-bit left rotate. Four 20-round stages with the standard round functions and constants,
 * written as signed ints, then mix them into a to e, which are added to the chain. shaCount grows
 * by 512 bits per block.
 */
private void shaBlock(byte[] p0, int p1) {
    int[] words = shaWords;
	int i = 0;
	while (i < 16) {
		// The first byte is not masked, but its sign-extension bits are shifted out past bit 31,
		// so the word is still correct.
		words[i] = (p0[p1] << 24) | ((p0[p1 + 1] & 255) << 16) | ((p0[p1 + 2] & 255) << 8) | (p0[p1 + 3] & 255);
		i++;
		p1 += 4;
	}
	
	for (int j = 16; j < 80; j++) {
		int t = words[j - 3] ^ words[j - 8] ^ words[j - 14] ^ words[j - 16];
		words[j] = (t << 1) | (t >>> 31);
	}
	
	int tmp, a = shaH0, b = shaH1, c = shaH2, d = shaH3, e = shaH4;
	int r;
	for (r = 0; r < 20; ++r) {
		tmp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + words[r] + 1518500249;
		e = d;
		d = c;
		c = (b << 30) | (b >>> 2);
		b = a;
		a = tmp;
	}
	
	for (; r < 40; ++r) {
		tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + words[r] + 1859775393;
		e = d;
		d = c;
		c = (b << 30) | (b >>> 2);
		b = a;
		a = tmp;
	}
	
	for (; r < 60; ++r) {
		tmp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + words[r] - 1894007588;
		e = d;
		d = c;
		c = (b << 30) | (b >>> 2);
		b = a;
		a = tmp;
	}
	
	for (; r < 80; ++r) {
		tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + words[r] - 899497514;
		e = d;
		d = c;
		c = (b << 30) | (b >>> 2);
		b = a;
		a = tmp;
	}
	
	shaH0 += a;
	shaH1 += b;
	shaH2 += c;
	shaH3 += d;
	shaH4 += e;
	shaCount += 512L;
}

/**
 * Pads the pending bytes with 0x80, zeros, and the 64-bit message length in bits, stored
 * big-endian at bytes 56 to 63. The length is shaCount plus eight times the pending count, so 10
 * leftover bytes after no full block give 80 bits. When the 0x80 byte leaves more than 56 bytes
 * used, an extra block of zeros is compressed first. The buffer and schedule are then dropped, so
 * a second call only rewrites the same digest into p0.
 */
private final void shaFinish(byte[] p0, int p1) {
    byte[] buffer = shaBuffer;
	if (buffer != null) {
		int i = shaPending;
		long l = shaCount + (i << 3);
		buffer[i++] = ( byte )0x80;
		if (i > 56) {
			while (i < 64) {
				buffer[i++] = 0;
			}
			shaBlock(buffer, 0);
			i = 0;
		}

		while (i < 56) {
			buffer[i++] = 0;
		}
		writeInt(buffer, 56, ( int )( l >> 32 ));
		writeInt(buffer, 60, ( int )l );
		shaBlock(buffer, 0);
		shaBuffer = null;
		shaWords = null;
	}
	writeInt(p0, p1, shaH0);
	writeInt(p0, p1 + 4, shaH1);
	writeInt(p0, p1 + 8, shaH2);
	writeInt(p0, p1 + 12, shaH3);
	writeInt(p0, p1 + 16, shaH4);
}

/**
 * Finishes the hash and returns its 20 bytes.
 */
private final byte[] shaDigest() {
	byte[] digest = new byte[20];
	shaFinish(digest, 0);
	return digest;
}

/**
 * Appends p2 bytes from p0 at offset p1. A partly filled buffer is topped up and compressed first,
 * whole 64-byte blocks are then compressed straight from p0, and the rest is kept. With 60 bytes
 * pending and 10 added, 4 complete the block and 6 stay pending.
 */
private final void shaUpdate(byte[] p0, int p1, int p2) {
	if (shaPending > 0) {
		int i = 64 - shaPending;
		if (p2 >= i) {
			System.arraycopy(p0, p1, shaBuffer, shaPending, i);
			shaBlock(shaBuffer, 0);
			shaPending = 0;
			p1 += i;
			p2 -= i;
		}
	}

	while (p2 >= 64) {
		shaBlock(p0, p1);
		p1 += 64;
		p2 -= 64;
	}
	System.arraycopy(p0, p1, shaBuffer, shaPending, p2);
	shaPending += p2;

}

	/**
	 * Returns null until the splash loop has incremented started.
	 */
	public static Displayable getCurrentDisplayable() {
  	  if (Display.getDisplay(midlet).getCurrent() == null) return null;
  	  if (started < 1) return null;
  	  return Display.getDisplay(midlet).getCurrent();
    }
	
	private void incrementStarted() {
		started++;
	}
	
	
    /**
     * Big-endian read with each byte masked, so the bytes 0, 0, 1, -1 give 511.
     */
    private static int readInt(byte[] b , int off) {
		return ((b [ off  ] & 255) << 24)
		| ((b [ off + 1 ] & 255) << 16)
		| ((b [ off + 2 ] & 255) << 8)
		| ((b [ off + 3] & 255));
	}

	/**
	 * Checks and opens a sealed block. p1 needs at least 36 bytes and a first byte equal to rcKey;
	 * the key is the SHA-1 of bytes 1 to 7 followed by p0, and everything from byte 8 on is
	 * decrypted. A SHA-1 over the 8 header bytes and all decrypted bytes except the last 20 must
	 * match those 20. The decrypted data then begins with the result length and a marker that must
	 * be -1, followed by length - 36 payload bytes. A 100-byte block gives 92 decrypted bytes, a
	 * hash over 8 + 72 bytes and 64 payload bytes. Any failed check throws
	 * IllegalArgumentException.
	 */
	private byte[] decryptData(byte[] p0, byte[] p1) {
		int length = p1.length;
		if ((length < 36) || p1[0] != rcKey) {
			throw new IllegalArgumentException( );
		}
		shaReset();
		shaUpdate(p1, 1, 7);
		shaUpdate(p0, 0, p0.length);
		rc4Init(shaDigest());
		byte[] deData = new byte[length - 8];
		rc4Crypt(p1, 8, deData, 0, length - 8);
		shaReset();
		shaUpdate(p1, 0, 8);
		shaUpdate(deData, 0, length - 28);
		byte[] digest = shaDigest();
		// trailing 20 bytes hold the SHA-1 of header and payload
		for (int i = 0 ; i < 20;i++) {
			if (digest[ i] != deData[length - 28 + i]) {
				throw new IllegalArgumentException( );
			}
		}

		int realLength = readInt(deData, 0);
		int marker = readInt(deData, 4);
		byte[] result = new byte[realLength];
		if( marker == -1) {
			System.arraycopy(deData, 8, result, 0, length - 36);
			return result;
		}
		throw new IllegalArgumentException( );
	}
	/**
	 * Builds 16 bytes of key material from two 8-byte copies and opens encryptedData with it; any
	 * exception, including a failed check, yields null.
	 */
	private byte[] loadEncryptedData() {

		try {
			byte[] side = new byte[16];
			System.arraycopy(decodeText("").getBytes(), 0, side, 0, 8);
			System.arraycopy(decodeText("").getBytes(), 0, side, 8, 8);

			return decryptData(side, encryptedData);
		} catch (Exception e) {
			return null;
		}
	}
	private Image splash;
	/**
	 * Replaces encryptedData with its decrypted form and reads its first 80 bytes as twenty
	 * big-endian ints, stored as decimal strings. The splash image is built from the remaining
	 * bytes, and the decrypted array is then released. Any failure, including a null result from
	 * loadEncryptedData, leads to notifyDestroyed.
	 */
	private void loadSprites() {
		try {
			encryptedData = loadEncryptedData();
			int offset = 0;
			for (int i = 0; i < strings.length; i++) {
				strings[i] = "" + (((encryptedData[offset] & 255) << 24)
						| ((encryptedData[offset + 1] & 255) << 16)
						| ((encryptedData[offset + 2] & 255) << 8)
						| (encryptedData[offset + 3] & 255));
				offset += 4;
			}

			splash = Image.createImage(encryptedData, 80, encryptedData.length - 80);
			encryptedData = null;
			if (splash == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			encryptedData = null;
			midlet.notifyDestroyed();
		}
	}
    
	/**
	 * Draws text with a one-pixel black outline by drawing it offset up, left, right and down,
	 * then draws it in white on top.
	 */
	private static final void DrawEffect(Graphics g, String text, int x,int y)
	  {
		g.setColor( 0 );
	    g.drawString( text , x , y - 1,   Graphics.TOP | Graphics.LEFT);
	    g.drawString( text , x - 1 , y,   Graphics.TOP | Graphics.LEFT);
	    g.drawString( text , x + 1 , y,   Graphics.TOP | Graphics.LEFT);
	    g.drawString( text , x , y + 1,   Graphics.TOP | Graphics.LEFT);
	    g.setColor(0xffffff);
	    g.drawString( text , x , y ,Graphics.TOP | Graphics.LEFT);
	  }
	
	/**
	 * midlet must be a GameMIDlet; prepareGame runs before showGame.
	 */
	public void startGame() throws Exception {
        ((GameMIDlet) midlet).prepareGame();
        ((GameMIDlet) midlet).showGame();
	}
	
	private void tick() {

	}
	
	/**
	 * Set by the MIDlet constructor and used for the display, destruction and game start.
	 */
	private static MIDlet midlet;
	/**
	 * Running SHA-1 state: buffered bytes, word schedule, pending count, bit count and the five
	 * chaining words.
	 */
	private byte[] shaBuffer;
	private int[] shaWords;
	private int shaPending;
	private long shaCount;
	private int shaH4;
	private int shaH3;
	private int shaH2;
	private int shaH1;
	private int shaH0;
	/**
	 * RC4 state: the permutation and its two stream indexes.
	 */
	private int rcJ;
	private int rcI;
	private final byte[] rcState = new byte[256];
	/**
	 * Required first byte of a sealed block in decryptData.
	 */
	private byte rcKey = 2;
	/**
	 * totalTime is the splash length in milliseconds, counted in frameLimit steps by run;
	 * elapsedTime is the running total.
	 */
	private long totalTime;
	private int frameLimit;
	private static long elapsedTime;

	
	/**
	 * Start value and multiplier of hashString.
	 */
	private static final int HASH_SEED = 147;

	/**
	 * Sealed block in the layout that decryptData checks; loadSprites replaces it with the
	 * decrypted bytes and then clears it.
	 */
	private static byte[] encryptedData = new byte[] {
			2, -74, 70, 91, 60, 54, -62, -108, -45, -52,
			60, 66, 111, 98, -91, 94, -90, -57, -79, -112,
			-64, 76, 66, -39, 6, 107, -51, 96, 119, -41,
			-17, -120, -78, -8, -54, 76, 70, 14, 119, 36,
			-3, -87, -19, -122, -26, 23, 105, 37, 6, 67,
			67, 9, -112, 87, 6, -45, -25, -60, 52, -16,
			-113, -65, -94, 1, 112, -86, -107, -45, -111, -92,
			75, 77, -96, 71, -110, -112, 7, 85, 127, -32,
			47, 17, -110, -90, 59, -48, 68, -19, -85, 11,
			-80, -52, -84, 39, 3, -105, 111, 109, -3, -109,
			-4, 82, -74, 49, -16, 39, 97, -21, 15, -77,
			-30, -128, -124, 123, 3, 125, 24, 50, 100, -24,
			-123, -7, 71, 57, -89, 41, -11, 63, -15, 53,
			14, 84, -58, -19, -26, 74, -103, -45, 117, 7,
			-19, 97, 95, 88, -102, -116, -90, -113, 39, -24,
			-63, 46, -97, -121, -17, 25, -43, 55, 125, 71,
			80, 6, -9, 1, 13, 56, 58, 84, -21, -10,
			-31, 109, 37, 124, -26, 114, -52, 10, -98, 77,
			20, -41, 19, -42, 108, 117, 92, -54, 13, -90,
			75, 59, -6, -47, -49, 48, 18, -64, 81, 19,
			-16, 24, 56, -113, -14, -78, -2, -70, 26, 123,
			118, 105, 31, -48, 78, -57, 56, -61, -95, -42,
			14, 10, 88, -88, 64, -72, 22, -25, -60, -3,
			49, -33, -76, -44, -88, -16, -122, -52, -127, -83,
			-45, 17, -58, 89, 86, -71, -117, 35, 127, 88,
			-91, -108, 5, -98, 66, -125, -40, 13, -88, -66,
			-93, 26, 83, 6, 46, -16, 114, 58, -97, -47,
			46, 122, -46, 76, -3, -107, 71, 113, -79, 47,
			-61, -31, -29, 119, -93, 63, -5, -106, -86, -35,
			31, 51, -63, 41, 2, -15, 93, 26, -30, 43,
			73, -72, -92, 118, -7, -89, 107, -44, -52, -20,
			22, -21, 109, 18, -40, 1, -72, 127, -73, 73,
			33, 11, -5, -82, -113, -88, -88, 82, 117, -110,
			65, -14, -6, -34, 91, 62, -51, 16, 56, 36,
			33, -16, -86, -71, 45, 38, 119, 41, 96, 47,
			-115, 105, 13, -98, 116, -52, 39, -57, -84, 5,
			-61, -105, -96, 70, -104, 119, -116, 32, -121, 13,
			87, -78, 20, 1, -15, 100, -50, 54, 104, 34,
			-6, 15, 37, 37, -118, 11, -76, 88, -110, 92,
			-48, -112, -108, -75, -94, -2, -60, 109, -111, 102,
			27, 42, 91, -99, 94, -113, -34, 103, -18, 70,
			-119, -116, -122, -122, 102, -11, 1, 39, -86, -2,
			-93, -14, -60, 103, -34, 77, 86, -60, -128, 97,
			-121, -101, 87, -103, -18, 115, 73, -28, 22, -121,
			86, -86, 104, -50, 73, -109, 92, -73, -4, -43,
			-48, 51, -44, 87, 72, 16, 63, -109, 47, -10,
			108, -5, -75, 73, -8, -30, -57, 38, -117, -69,
			-67, 27, -48, -57, -92, 87, 54, -99, 117, 63,
			-55, 101, -61, -60, -47, 101, -21, -109, 40, 106,
			116, 28, 17, 63, 85, -74, 35, 21, 64, 83,
			27, -60, -7, 20, -6, -112, 104, -67, 33, 71,
			6, -46, 22, -38, -44, 109, 18, -110, 101, -49,
			72, -104, -127, -121, -125, 14, -88, -19, -114, 107,
			127, -26, -20, 59, 25, 81, 1, 81, -27, 56,
			105, -105, 30, 86, 8, 44, -20, 116, -24, -36,
			-11, -105, 11, 60, 96, -86, -87, -116, 75, -83,
			-31, 26, 94, -113, -74, -32, 42, -20, -31, -125,
			-55, -86, -126, 27, -5, -10, 69, 66, -78, -29,
			110, 4, -41, -24, -44, 111, -122, 87, 127, -47,
			-83, -34, -95, 65, 0, -37, -30, 33, -33, 5,
			100, 39, 104, -38, 29, 73, -47, -45, 17, -121,
			-1, 127, 43, -7, -22, -37, 32, 20, 22, -20,
			39, -116, 55, -120, -42, -15, -57, -33, 87, 52,
			35, -60, 100, -10, 10, -47, -54, 65, 80, -101,
			-30, 105, -77, 35, 34, 118, -24, 81, -104, -108,
			51, 47, 93, -105, -31, -74, 123, -36, -29, -117,
			120, -41, -72, -78, 103, 57, 56, -31, -65, -113,
			1, -128, -17, 33, 120, -128, -128, -6, 3, 28,
			-102, 36, -114, -107, -99, -2, 38, 113, 4, 70,
			-113, -116, -99, -110, -20, -126, -26, 65, 124, 38,
			-84, -68, 61, -46, 116, 31, -125, 41, -118, -12,
			-106, 5, -39, 55, 15, -6, -94, 16, 100, -71,
			-22, 100, 79, 12, 113, 11, -92, 56, -26, 44,
			19, 29, -28, -62, -83, 53, 29, -55, 104, 106,
			-8, -58, -115, 90, 119, 60, 75, 45, -12, 108,
			72, 62, -81, -46, 82, 97, 35, 121, -112, -17,
			-110, -108, 81, 11, 9, -50, 108, 20, 42, 9,
			90, 83, 47, 107, 10, 119, -39, 60, -121, -34,
			84, 126, 110, 112, 45, -114, -106, 100, -50, -47,
			62, 11, -111, -58, -95, 21, 113, 42, 64, 114,
			-33, 104, 23, 106, -95, 65, -85, -122, 106, -28,
			-124, 79, 78, 34, -47, 44, -126, 14, 42, 72,
			-127, -21, 82, -26, -26, 65, -71, -85, 15, 119,
			-114, 79, -36, 58, 88, 15, -49, 70, -85, -29,
			-42, 91, -66, 13, -126, -108, -59, -82, -79, -66,
			20, 64, 95, -56, 109, 47, 3, -102, 103, -18,
			127, 83, 113, 46, -64, -80, 49, 83, 51, -88,
			61, -21, 75, 89, -57, -95, 93, 72, -65, 82,
			-107, -73, -95, -68, 16, 41, 63, -77, -125, -80,
			-88, 33, 87, -103, 72, 57, -78, 6, -110, 100,
			-64, 82, -88, -92, 47, -101, 75, 112, 87, 72,
			91, 61, 109, 117, -9, -107, 29, 4, 33, -36,
			-102, -7, -1, -127, -122, -81, 77, 103, 15, 83,
			-19, -79, -102, 73, -69, 115, -65, 15, 109, 68,
			-85, 14, -14, 9, 37, -60, -52, -114, -39, -83,
			66, 15, -56, 11, -113, 81, 89, 5, 113, 16,
			-127, 46, 30, 98, -45, -7, -33, 86, 112, -23,
			-108, -20, 14, -18, -54, -28, -87, 99, -67, 86,
			-97, -32, 126, 66, -99, 48, -21, 27, 78, 115,
			110, 31, 39, -12, 97, -64, -18, 51, 126, 107,
			71, -14, 107, 30, -55, -19, 28, 48, 105, -40,
			107, 65, -71, 34, 103, 18, 36, -31, -57, 35,
			74, -35, 90, 65, 15, -27, 105, 0, -87, 67,
			-50, 75, 47, 25, -85, 3, -119, 1, -100, -71,
			90, -126, 33, -51, 112, -23, -96, 100, -94, 21,
			-60, 40, -11, -110, -126, -18, 74, 62, 24, -48,
			-94, -58, -87, 40, 47, 66, -55, -60, -86, -63,
			15, 81, 54, 122, 70, 38, -119, 27, -10, -32,
			74, 16, 1, 91, 109, -119, -17, -99, -121, 23,
			108, -4, -112, 47, 6, 32, -72, -113, 37, 77,
			-4, 18, 43, -36, 35, -84, -89, -84, 24, -115,
			22, 86, 48, -108, -63, -81, -24, 80, 49, 29,
			-25, -119, -34, 92, 71, 79, -119, -95, -119, -88,
			-92, 59, 77, -11, 90, 11, 20, 30, 102, 22,
			-85, -89, -127, -56, -39, -118, 35, 87, 71, -92,
			-7, 118, -45, -122, -34, 10, -116, 46, 117, 40,
			27, -73, 97, 27, -23, -19, -19, 95, 41, -26,
			-43, -123, -120, -4, 103, 42, 9, -98, 92, 40,
			82, -119, 126, -108, 36, -112, 25, 46, 45, -123,
			81, 74, 81, -9, -67, 100, 6, -23, 94, -24,
			-48, -29, -61
	};
	/**
	 * Twenty entries filled by loadSprites with decimal numbers, then rewritten one per paint call
	 * by decodeText; the check methods hash entries 15 and 19.
	 */
	private static String[] strings = new String[20];
	/**
	 * Counts how many entries paint has rewritten so far.
	 */
	private int stringsDecoded = 0;
	/**
	 * Stays 0 during the splash. run increments it when the splash time is used up, which ends
	 * paint's splash drawing and enables nowMillis, openResource and getCurrentDisplayable.
	 */
	private static int started = 0;
	

	/**
	 * Splash constructor: 64-millisecond frames for 2048 milliseconds of shown time, which is 32
	 * frames. It decrypts the splash before taking over the display in full-screen mode, and
	 * start2 must then be called to run the timer.
	 */
	public GameCanvas(MIDlet mid) {
		frameLimit = 64;
		totalTime = 2048L;
		elapsedTime = 0L;
		midlet = mid;
		loadSprites();
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Expected values for the check methods; among these private fields, only hashCheck15 and
	 * hashCheck19 are read.
	 */
	private static int hashCheck0 = 966011729;
	private static long hashCheck1 = 1788025160;
	private static int hashCheck2 = 1788025160;
	private static long hashCheck3 = -1634563036;
	private static int hashCheck4 = 1132982921;
	private static long hashCheck5 = -1512844567;
	private static int hashCheck6 = 1501644312;
	private static long hashCheck7 = -1874924638;
	private static int hashCheck8 = 1491521540;
	private static long hashCheck9 = 2096999213;
	private static int hashCheck10 = 3172254;
	private static long hashCheck11 = 1132982921;
	private static int hashCheck12 = -1357924649;
	private static long hashCheck13 = 3169520;
	private static int hashCheck14 = -335660258;
	private static long hashCheck15 = 1779230842;
	private static int hashCheck16 = 466603866;
	private static long hashCheck17 = 521513640;
	private static int hashCheck18 = -370761758;
	private static long hashCheck19 = 1779230842;

	
	/**
	 * Runs the splash. Frames count only while the canvas is shown, and each adds frameLimit
	 * whatever it actually took; a short frame sleeps out the rest, so 2048 ms at 64 ms per frame
	 * is 32 shown frames. Afterwards started is incremented and startGame is called, with any
	 * exception ignored.
	 */
	public void run() {
		  while (elapsedTime < totalTime) {		 
			  if (this.isShown()) {
				  long t0 = System.currentTimeMillis();
				  this.tick ();
				  this.repaint();
				  this.serviceRepaints();
			
				  int duration = (int) (System.currentTimeMillis() - t0);
	
				  if (duration < frameLimit) {				
					try {
						Thread.sleep(frameLimit - duration);
					} catch (Exception ex) { 
					}

					elapsedTime += frameLimit;
				  } else {
					  elapsedTime += frameLimit;
				  }	        
			  }
		  }
		  
		  incrementStarted();
		  
		  try {			
			  startGame();
		  } catch( Exception var2 ) {}
	  
	}
	
	/**
	 * Starts run on a new thread.
	 */
	public void start2() {
		Thread thread = new Thread(this);
		thread.start();		
	}
	
	
	/**
	 * Draws only while started is 0. Each call rewrites one more strings entry, up to 20 calls in
	 * all, clears the screen to black and draws the splash with anchor 3, which is
	 * Graphics.HCENTER | Graphics.VCENTER.
	 */
	public void paint(Graphics g) {
	if (started<1)
	 {	 
		if (stringsDecoded < 20) {
			strings[stringsDecoded] = decodeText(strings[stringsDecoded]);
			stringsDecoded++;
		}
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

	        g.setColor(0xffffff);

			if (splash != null)
				g.drawImage(splash, this.getWidth() / -2, this.getHeight() / -2, 3);
	 }
	 
	}	
    /**
     * Each character c at index i becomes (c - 1) XOR i, since subtraction binds tighter than XOR;
     * b at index 0 gives a, and b at index 1 gives 97 ^ 1 = 96.
     */
    private String decodeText(String enc) {
    	char[] localString = new char[enc.length()];
		enc.getChars(0, enc.length(), localString, 0);
		int key = (char) 0;
		for (int i = 0; i < localString.length; i++) {
			localString[i] = (char) (localString[i] - 1 ^ key++);
		}

		return new String(localString);
	}
	    /**
	     * True when hashCheck15 differs from the hash of strings[15] minus elapsedTime;
	     * checkExpiryA and checkExpiryC make the same test with hashCheck19 and strings[19].
	     */
	    public static boolean checkExpiryB() {
	        return  hashCheck15 != (hashString(strings[15]) - elapsedTime);
	    }

		public static boolean checkExpiryA() {
			return  hashCheck19 != (hashString(strings[19]) - elapsedTime);
	    }

		public static boolean checkExpiryC() {
			return  hashCheck19 != (hashString(strings[19]) - elapsedTime);
	    }
	
}
