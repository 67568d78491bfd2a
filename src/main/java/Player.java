/**
 * The hero, keyed through GameScreen, and through load(short[]) each enemy of a stage. y is the
 * line the feet stand on; the boxes of GameCanvas hang from it.
 */
public class Player {
    /**
     * Added to y only when the hero and the villagers are drawn, never to the y that walk and fall
     * test against.
     */
    static int yOffset = 1;

    static final int WALK_SPEED = 9;
    static final int RUN_SPEED = 14;
    /**
     * Holding a direction walks at 9 for eight updates; on the ninth, timer passes 8 and the hero
     * runs at 14 from that same frame.
     */
    static final int RUN_AFTER = 8;
    /**
     * A jump starts at 16 up and loses 2 a frame, so vy runs -14, -12 … 0 and the feet rise
     * 14+12+…+2 = 56 pixels before falling at up to 12 a frame.
     */
    static final int JUMP_SPEED = 16;
    static final int GRAVITY = 2;
    static final int MAX_FALL = 12;
    /**
     * timer counts from 1 and the test is timer > 6, so a move lasts seven updates.
     */
    static final int MOVE_FRAMES = 6;
    static final int SPECIAL_FRAMES = 20;
    /**
     * An enemy further than this in x from the hero only turns to face him.
     */
    static final int SIGHT = 200;

    GameCanvas game;
    int x;
    int y;
    /**
     * state picks both the behaviour in update and the frame drawn; nextState holds a queued combo
     * hit, 9 meaning none.
     */
    int state = 9;
    int nextState = 9;
    /**
     * The code of the current attack: 27 to 29 the combo hits, 30 in the air, 31 running, 32
     * crouching, 33 and 34 the two skills, 35 the special.
     */
    int action;
    /**
     * Frames in the current state: setState zeroes it and update adds one before any check, so the
     * first update sees 1.
     */
    int timer;
    int vx;
    int vy;
    boolean flipped;
    /**
     * While frozen or not controllable, onKeyPressed still records keys and opens the menus but
     * starts no action.
     */
    boolean frozen;
    boolean controllable = true;
    boolean talking;

    int width = 20;
    int height = 40;
    int frontPad = 6;
    int backPad = 24;
    int heightPad;
    int heightExtra;

    int level = 1;
    int attack;
    int defense;
    int critical;
    int agility;
    int pierce;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int rage;
    /**
     * Rage fills by 5 when the hero is hurt and by 5 or 10 for each blow he lands; special needs
     * it full.
     */
    int maxRage = 100;
    int exp;
    int maxExp;
    int knockback = 16;

    boolean enemy;
    int kind;
    /**
     * Read in hit: when it is 13 the blow knocks the enemy 20 pixels back.
     */
    int hitBy;
    boolean hurtFlag;
    int expValue;
    int drop;
    int dropValue;
    /**
     * Enemy frames before it may strike or shoot again: 20 after a strike, 40 after a shot,
     * counted down only while it stands.
     */
    int cooldown;

    public Player(GameCanvas game) {
        this.game = game;
        // applyStats clamps hp and mp to the new maxima, and both are still 0 here, so they are
        // filled after it; at level 1 that is 100 hp and 50 mp.
        applyStats();
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * The hero's numbers from his level and what he has equipped.
     */
    public void applyStats() {
        maxHp = 80 + level * 20;
        maxMp = 40 + level * 10;
        maxExp = level * 50;
        attack = 8 + level * 2;
        defense = 2 + level;
        critical = 5;
        agility = 5 + level;
        pierce = level;
        // Slots whose type is 0 are empty. Each filled slot adds its item's base attack and
        // defense times one plus its second column, so an attack of 3 with 2 there adds 9.
        for (int i = 0; i < Dialog.equipItems.length; i++) {
            int type = Dialog.equipItems[i][0];
            if (type != 0) {
                attack += Dialog.itemAttacks[type] * (1 + Dialog.equipItems[i][1]);
                defense += Dialog.itemDefenses[type] * (1 + Dialog.equipItems[i][1]);
            }
        }
        // Only lowers hp and mp to fit; callers refill them after a level-up or at a stage's
        // start.
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
    }

    // Places the hero at the stage's start, whole
    public void init(int rank) {
        // resetLevel runs first; then the stats are rebuilt and the hero starts facing right,
        // standing, with no queued hit.
        game.resetLevel();
        applyStats();
        hp = maxHp;
        mp = maxMp;
        vx = 0;
        vy = 0;
        flipped = false;
        controllable = true;
        talking = false;
        nextState = 9;
        setState(9);
    }

    /**
     * An enemy from a row of the stage's data: kind, x, y, hp, attack, exp, drop, drop value.
     */
    public void load(short[] row) {
        enemy = true;
        kind = row[0];
        x = row[1];
        y = row[2];
        // Only the row's numbers are set; every other stat keeps the value it already had. The box
        // becomes 24 wide with pads of 8 on both sides.
        hp = maxHp = row[3];
        attack = row[4];
        expValue = row[5];
        drop = row[6];
        dropValue = row[7];
        width = 24;
        frontPad = 8;
        backPad = 8;
        flipped = true;
        setState(9);
    }

    public void setState(int newState) {
        state = newState;
        timer = 0;
        // Only standing clears action, so any other state keeps the attack code until startMove
        // sets a new one.
        if (newState == 9)
            action = 0;
    }

    public void update() {
        timer++;
        // Enemies skip the hero's state machine and key checks.
        if (enemy) {
            updateEnemy();
            return;
        }
        switch (state) {
        case 1:
        case 2:
            // Releasing the key of the facing direction, arrow and digit both, stops the walk or
            // run.
            if (!isFlagSet(flipped ? GameScreen.KEY_LEFT : GameScreen.KEY_RIGHT, flipped ? GameScreen.KEY_4 : GameScreen.KEY_6)) {
                setState(9);
                break;
            }
            if (state == 1 && timer > RUN_AFTER)
                setState(2);
            walk(state == 2 ? RUN_SPEED : WALK_SPEED);
            break;
        case 31:
            walk(WALK_SPEED);
            break;
        case 6:
        case 7:
            walk(vx);
            // The air states call fall themselves and return, so gravity is not applied twice;
            // landing returns to standing.
            if (fall()) {
                setState(9);
                return;
            }
            // Set directly, not through setState, so timer keeps counting from the jump.
            if (vy > 0)
                state = 7;
            return;
        case 3:
            // A hurt hero is stunned for seven frames and takes no damage meanwhile.
            if (timer > MOVE_FRAMES)
                setState(9);
            break;
        case 5:
        case 11:
        case 12:
        case 13:
        case 20:
            // A running attack slides forward at 12 a frame and a crouching one at 14.
            if (action == 31)
                walk(RUN_SPEED - 2);
            if (action == 32)
                walk(RUN_SPEED);
            // An attack in the air keeps falling. It ends standing on landing; otherwise, after
            // seven frames, it goes on falling with action 30 still set.
            if (action == 30) {
                if (fall()) {
                    setState(9);
                    return;
                }
                if (timer > MOVE_FRAMES)
                    setState(7);
                return;
            }
            if (timer > MOVE_FRAMES)
                endMove();
            break;
        case 14:
            if (timer > SPECIAL_FRAMES)
                setState(9);
            break;
        }
        // Each state that breaks here gets gravity once. Leaving the ground switches to falling,
        // except for a fallen hero, who stays in 19.
        if (!fall() && state != 19)
            setState(7);
    }

    // Moves on to the queued hit of the combo, or stands
    void endMove() {
        // The combo only moves up. In hit 11 a second 5 queues 12, so here the hero enters 12 with
        // action 27+12-11 = 28; from 12 a queued 13 gives 29.
        if (nextState > state && nextState <= 13) {
            setState(nextState);
            action = 27 + state - 11;
        } else {
            setState(9);
        }
        // The queue is cleared either way, so each further hit needs a new press.
        nextState = 9;
    }

    boolean isFlagSet(int arrow, int digit) {
        return GameScreen.isFlagSet(arrow) || GameScreen.isFlagSet(digit);
    }

    // Steps forward, unless a solid tile or the left end of the map is in the way
    void walk(int speed) {
        // Tests the leading edge at the feet: x+dx going left, x+width-1+dx going right, so x 100,
        // width 20 and speed 9 test 128. The step is taken whole or not at all.
        int dx = flipped ? -speed : speed;
        if (game.camera.isPassable(dx < 0 ? x + dx : x + width - 1 + dx, y))
            x += dx;
    }

    /**
     * Gravity: rises and falls, and lands on the top of a solid tile. Returns whether it stands.
     */
    boolean fall() {
        // Only the pixel under the centre of the feet is tested, and only while not rising.
        if (vy >= 0 && !game.camera.isPassable(x + width / 2, y + 1)) {
            vy = 0;
            return true;
        }
        vy = Math.min(vy + GRAVITY, MAX_FALL);
        int next = y + vy;
        if (vy > 0 && !game.camera.isPassable(x + width / 2, next + 1)) {
            // Snaps the feet to the last pixel row above the solid tile. With 24-pixel tiles, y
            // 258 and vy 12 give next 270; 271 is solid, so y becomes 271/24*24-1 = 263.
            y = (next + 1) / Camera.tileHeight * Camera.tileHeight - 1;
            vy = 0;
            return true;
        }
        y = next;
        return false;
    }

    public void updateIdle() {
        // Sets the state without setState, so timer and action are kept.
        if (fall() && state != 19)
            state = 9;
    }

    public void onKeyPressed(int key) {
        // The flag is recorded before any check, so the held-key tests in update see it even when
        // the press starts nothing.
        GameScreen.setFlag(key);
        if (key == GameScreen.KEY_SOFT_LEFT) {
            GameScreen.setState(GameScreen.STATE_GAME_MENU);
            return;
        }
        if (key == GameScreen.KEY_SOFT_RIGHT) {
            GameScreen.setState(GameScreen.STATE_MAIN_PANEL);
            return;
        }
        // From here on nothing happens during a script, while frozen or uncontrollable, or once
        // fallen.
        if (!controllable || frozen || game.scriptRunning || state == 19)
            return;
        switch (key) {
        case GameScreen.KEY_LEFT:
        case GameScreen.KEY_4:
        case GameScreen.KEY_RIGHT:
        case GameScreen.KEY_6:
            boolean left = key == GameScreen.KEY_LEFT || key == GameScreen.KEY_4;
            // Starts a walk from standing or crouching, or turns round during a walk or run, which
            // restarts at walking speed. Pressing the facing direction again does nothing.
            if (state == 9 || state == 4 || ((state == 1 || state == 2) && flipped != left)) {
                flipped = left;
                setState(1);
            }
            break;
        case GameScreen.KEY_UP:
        case GameScreen.KEY_2:
            jump(0);
            break;
        case GameScreen.KEY_1:
            jump(-1);
            break;
        case GameScreen.KEY_3:
            jump(1);
            break;
        case GameScreen.KEY_FIRE:
        case GameScreen.KEY_5:
            // Talking and spawn triggers take the press first; the hero attacks only when both
            // return false.
            if (!game.checkActorTalk() && !game.handleSpawnTriggers())
                attack();
            break;
        case GameScreen.KEY_DOWN:
        case GameScreen.KEY_8:
            if (state == 9 || state == 1 || state == 2)
                setState(4);
            break;
        case GameScreen.KEY_7:
            skill(0);
            break;
        case GameScreen.KEY_9:
            skill(1);
            break;
        case GameScreen.KEY_0:
            special();
            break;
        }
    }

    public void onKeyReleased(int key) {
        if (state == 4 && (key == GameScreen.KEY_DOWN || key == GameScreen.KEY_8))
            setState(9);
    }

    boolean isReady() {
        return state == 9 || state == 1 || state == 2;
    }

    void jump(int direction) {
        // A crouching hero may jump too; a side jump faces that way and drifts 9 a frame.
        if (!isReady() && state != 4)
            return;
        if (direction != 0)
            flipped = direction < 0;
        vx = direction == 0 ? 0 : WALK_SPEED;
        vy = -JUMP_SPEED;
        setState(6);
    }

    // 5 in the air, on the run, crouching, or again during a hit of the combo
    void attack() {
        switch (state) {
        case 6:
        case 7:
            startMove(20, 30);
            break;
        case 2:
            startMove(20, 31);
            break;
        case 4:
            startMove(20, 32);
            break;
        case 11:
        case 12:
            // During the first two combo hits, 5 only queues the next one, which endMove plays.
            nextState = state + 1;
            break;
        case 1:
        case 9:
            startMove(11, 27);
            break;
        }
    }

    void startMove(int newState, int move) {
        setState(newState);
        action = move;
    }

    // The skill set on hotkey 0 (key 7) or 1 (key 9), if learnt and the mp lasts
    void skill(int hotkey) {
        int index = Dialog.hotkeySkills[hotkey];
        // The skill must be among the first skillCount, the learnt ones, and mp must cover its
        // cost: 20 mp against a cost of 15 leaves 5.
        if (!isReady() || index >= Dialog.skillCount || mp < Dialog.skillCosts[index])
            return;
        mp -= Dialog.skillCosts[index];
        startMove(5, 33 + hotkey);
        // The shot starts 40 pixels before the hero going left, or at his front going right, 10
        // above the feet, and flies 12 a frame.
        GameCanvas.addEffectEntry(flipped ? x - 40 : x + width, y - 10, Dialog.skillShots[index], flipped,
                flipped ? -12 : 12, 0, 40, 40, 0, GameCanvas.hazards);
    }

    // Only with full rage: empties it, shakes the screen and hurts every enemy in view
    void special() {
        if (!isReady() || rage < maxRage)
            return;
        rage = 0;
        startMove(14, 35);
        Camera.shakeLevel = 10;
        // The shake count matches SPECIAL_FRAMES, the length that state 14 holds the hero.
        game.shakeCount = SPECIAL_FRAMES;
        game.initParticles();
        game.hurtEnemies();
    }

    public void damage(int amount, int knock) {
        // No damage while stunned, during the special or once fallen.
        if (state == 3 || state == 14 || state == 19)
            return;
        // Defense takes off a flat amount, but at least 1 is lost: 10 against defense 3 costs 7,
        // and 2 against 3 costs 1.
        int lost = Math.max(1, amount - defense);
        hp -= lost;
        rage = Math.min(maxRage, rage + 5);
        GameCanvas.addEffect(x, y - height, (byte) 21, 0, 0, lost);
        // Pushed back against the facing direction; vx is zeroed so a side jump stops drifting.
        x += flipped ? knock : -knock;
        vx = 0;
        if (hp > 0) {
            setState(3);
            return;
        }
        hp = 0;
        setState(19);
        GameScreen.setState(GameScreen.STATE_DEFEATED);
    }

    void gainExp(int amount) {
        exp += amount;
        // A loop, so one gain can give several levels, with the rest carried over: at level 1
        // (maxExp 50), exp 49 plus 30 gives level 2 with 29 of 100.
        while (exp >= maxExp) {
            exp -= maxExp;
            level++;
            // Every third level unlocks one more skill until all are open.
            if (level % 3 == 0 && Dialog.skillCount < Dialog.skillIds.length)
                Dialog.skillCount++;
            applyStats();
            hp = maxHp;
            mp = maxMp;
            GameCanvas.addEffect(0, 0, (byte) 13, 0, 1, 0xFFD700);
        }
    }

    public void draw() {
        // A state with no frame in the table draws frame 9.
        drawEffect(x, y + yOffset, state < ResourceLoader.roleFrames.length ? state : 9, flipped, 20);
    }

    public void drawEffect(int x, int y, int frame, boolean flip, int order) {
        // Enemies and the hero draw from different images, 80 and 105, with the same clip and
        // frame tables.
        SpriteDraw.drawByteSequence(enemy ? 80 : 105, x, y, flip, ResourceLoader.roleClips, ResourceLoader.roleFrames[frame], order);
    }

    /**
     * Walks at the hero and strikes when close (state 10); kinds 1 and 2 shoot instead. The
     * bosses, kinds 17 and 19, rest in state 42 after each strike, and only then can be hit.
     */
    void updateEnemy() {
        Player hero = GameCanvas.player;
        switch (state) {
        case 8:
            // A hit enemy staggers for five frames.
            if (timer > 4)
                setState(9);
            break;
        case 10:
            if (timer > MOVE_FRAMES) {
                // A strike lasts seven frames. Bosses then rest for 21 frames, others stand, and
                // the cooldown of 20 counts down only once back in 9.
                setState(kind == 17 || kind == 19 ? 42 : 9);
                cooldown = 20;
            }
            break;
        case 42:
            if (timer > 20)
                setState(9);
            break;
        case 9:
            if (cooldown > 0)
                cooldown--;
            int dx = hero.x - x;
            // Turns to the hero every frame, even out of sight.
            flipped = dx < 0;
            if (Math.abs(dx) > SIGHT)
                break;
            // Shooters keep their place and fire every 40 frames: kind 1 a straight shot, kind 2 a
            // beam, each 16 by 20 and 6 a frame.
            if (kind == 1 || kind == 2) {
                if (cooldown == 0) {
                    GameCanvas.addEffectEntry(flipped ? x - 16 : x + width, y + 6, kind == 1 ? GameCanvas.SHOT_STRAIGHT : GameCanvas.SHOT_BEAM,
                            flipped, flipped ? -6 : 6, 0, 16, 20, 0, GameCanvas.pendingSpawns);
                    cooldown = 40;
                }
            } else if (Math.abs(dx) > width) {
                x += flipped ? -2 : 2;
            } else if (cooldown == 0) {
                setState(10);
            }
            break;
        }
        // Gravity for every enemy state, fallen ones too.
        fall();
    }

    public void hit(boolean strong, int amount) {
        if (state == 19)
            return;
        Player hero = GameCanvas.player;
        // The critical chance is the hero's, and a critical doubles the blow, 12 becoming 24.
        // Defense is not subtracted here.
        boolean critical = GameCanvas.chance(hero.critical);
        if (critical)
            amount *= 2;
        hp -= amount;
        GameCanvas.addEffect(x + width / 2, y - height, critical ? (byte) 27 : (byte) 21, 0, 0, amount);
        hero.rage = Math.min(hero.maxRage, hero.rage + (strong ? 10 : 5));
        // Pushed away from the hero: 20 pixels after hitBy 13, 8 for a strong blow, 4 otherwise.
        x += (hero.x < x ? 1 : -1) * (hitBy == 13 ? 20 : strong ? 8 : 4);
        if (hp > 0) {
            setState(8);
            return;
        }
        hp = 0;
        setState(19);
        hero.gainExp(expValue);
        if (drop != 0)
            game.addSpawn(x, y, drop, dropValue);
        // Only the stage's first enemy completes its task.
        if (game.enemies != null && game.enemies[0] == this)
            Overlay.complete(GameCanvas.gameRank);
    }
}
