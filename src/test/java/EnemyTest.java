/*
 * Plays stages through the Game helper, checking enemies that approach, strike and fall with exp
 * and drops. It also covers shots from both sides, bosses that can only be hit while resting, and
 * how a stage's end picks the next stage or map select. The locked and open map slots and the last
 * stage's script leading to the ending are tested too.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The enemies, their shots and the hero's, the stage's end, map select and the ending.
 */
public class EnemyTest {

    @Before
    public void device() throws Exception {
        Game.device();
    }

    static Player enemy(int i) {
        return GameCanvas.instance.enemies[i];
    }

    // Strikes with 5 whenever the hero stands, for at most the given frames
    static void strike(Player target, int frames) {
        // Pressing only while the hero stands makes each press start a new combo rather than be
        // dropped mid-move; the loop stops once the target falls.
        for (int i = 0; i < frames && target.state != 19; i++) {
            if (Game.hero().state == 9)
                Game.screen.keyPressed(GameScreen.KEY_5);
            Game.paint(1);
        }
    }

    @Test
    public void enemiesComeStrikeAndFallToTheHero() throws Exception {
        Game.stage(1);
        Player hero = Game.hero();
        Player enemy = enemy(0);
        hero.x = 330;
        Game.paint(40);
        assertTrue("the enemy came", enemy.x < 400);
        assertTrue("and hurt the hero", hero.hp < hero.maxHp);
        hero.flipped = false;
        // Puts the hero right against the enemy's left side, facing it.
        hero.x = enemy.x - hero.width;
        strike(enemy, 80);
        assertEquals(19, enemy.state);
        assertEquals(enemy.expValue, hero.exp);
        assertTrue(GameCanvas.effects.size() > 0);
        Game.paint(1);
        assertEquals("the fallen are not drawn", 0, Game.drawn(80));
    }

    @Test
    public void shotsFlyAndHurt() throws Exception {
        Game.stage(1);
        Player hero = Game.hero();
        // Within sight of a shooter, whose shot is the first pending entry.
        hero.x = 650;
        for (int i = 0; i < 40 && hero.hp == hero.maxHp; i++)
            Game.paint(1);
        assertTrue(hero.hp < hero.maxHp);
        int[] shot = (int[]) GameCanvas.pendingSpawns.firstElement();
        assertEquals(GameCanvas.SHOT_STRAIGHT, shot[2]);
        Player target = enemy(2);
        // The skill shot starts at the hero's front, 40 short of the target, and is 40 wide.
        hero.x = target.x - 60;
        hero.flipped = false;
        Game.paint(10);
        Game.key(GameScreen.KEY_7);
        Game.paint(3);
        assertTrue(target.hp < target.maxHp);
    }

    @Test
    public void theStageEndLeadsOn() throws Exception {
        Game.stage(1);
        Game.hero().x = 75 * 24;
        Game.until(GameScreen.STATE_WIPE);
        Game.until(GameScreen.STATE_PLAY);
        assertEquals(2, GameCanvas.gameRank);
        // Rank 10 is the first task's stage, so its exit waits for the boss.
        Game.stage(10);
        Game.hero().x = 75 * 24;
        Game.paint(3);
        assertEquals("not while its first enemy stands", GameScreen.STATE_PLAY, GameScreen.currentState);
        enemy(0).hit(true, 10000);
        Game.until(GameScreen.STATE_SLOT_SELECT);
        Game.stage(0);
        Game.hero().x = 30 * 24;
        Game.until(GameScreen.STATE_SLOT_SELECT);
        assertEquals(1, GameScreen.slotUnlocked[2]);
    }

    @Test
    public void mapSelectShowsOpenAndLockedSlots() throws Exception {
        Game.stage(0);
        Game.hero().x = 30 * 24;
        Game.until(GameScreen.STATE_SLOT_SELECT);
        Game.paint(1);
        assertEquals(1, Game.drawn(61));
        assertEquals(1, Game.drawn(64));
        assertEquals(1, Game.drawn(65));
        Game.key(GameScreen.KEY_6);
        // One step right of the slot where map select opened lands on locked slot 4.
        assertEquals(4, Game.screen.selectedSlot);
        Game.key(GameScreen.KEY_5);
        Game.paint(12);
        assertTrue(Game.shows("本地图未开通"));
        Game.key(GameScreen.KEY_6);
        // Keys are ignored until the locked-slot banner has gone.
        assertEquals("keys wait for the banner", 4, Game.screen.selectedSlot);
        Game.paint(12);
        Game.key(GameScreen.KEY_6);
        Game.key(GameScreen.KEY_6);
        Game.key(GameScreen.KEY_5);
        Game.until(GameScreen.STATE_PLAY);
        assertEquals(6, GameCanvas.gameRank);
    }

    @Test
    public void stageFivesScriptEndsTheGame() throws Exception {
        Game.stage(5);
        Game.loadDialog();
        assertNull(GameCanvas.instance.enemies);
        for (int i = 0; i < 2; i++) {
            // Stage 5 has no enemies until two dialogs are closed with 0.
            Game.until(GameScreen.STATE_DIALOG);
            Game.key(GameScreen.KEY_0);
        }
        Game.paint(10);
        enemy(0).hit(true, 10000);
        Game.until(GameScreen.STATE_DIALOG);
        Game.key(GameScreen.KEY_0);
        Game.until(GameScreen.STATE_ENDING_SCROLL);
        Game.paint(60);
        assertTrue(Game.shows("恭喜通关"));
        Game.until(GameScreen.STATE_INTRO);
    }

    // One frame of the first hit of the combo
    static void swing(Player hero) {
        hero.setState(11);
        // Enters the first combo hit directly, with its attack code, so one frame runs the hit
        // check.
        hero.action = 27;
        Game.paint(1);
    }

    @Test
    public void unhittableStatesAndBossesResting() throws Exception {
        Game.stage(1);
        Player hero = Game.hero();
        Player enemy = enemy(0);
        enemy.x = 100;
        hero.x = 100 - hero.width;
        hero.flipped = false;
        enemy.setState(8);
        swing(hero);
        assertEquals(enemy.maxHp, enemy.hp);
        enemy.setState(9);
        swing(hero);
        assertTrue(enemy.hp < enemy.maxHp);
        enemy.kind = 17;
        int hp = enemy.hp;
        enemy.setState(9);
        swing(hero);
        // A boss of kind 17 standing in 9 takes nothing; only state 42 lets the blow through.
        assertEquals(hp, enemy.hp);
        enemy.setState(42);
        swing(hero);
        assertTrue(enemy.hp < hp);
    }

    @Test
    public void aFallenEnemyGivesExpAndItsDrop() throws Exception {
        Game.stage(1);
        Player hero = Game.hero();
        hero.exp = hero.maxExp - 1;
        int level = hero.level;
        Player enemy = enemy(1);
        enemy.hit(false, enemy.hp);
        assertEquals(19, enemy.state);
        assertEquals(level + 1, hero.level);
        // One exp short of a level, the kill levels up, carries expValue-1 over and refills hp.
        assertEquals(enemy.expValue - 1, hero.exp);
        assertEquals(hero.maxHp, hero.hp);
        int[] drop = (int[]) GameCanvas.spawnPoints.lastElement();
        assertEquals(-1, drop[2]);
        enemy.hit(true, 10);
        assertEquals("the fallen take no more", 0, enemy.hp);
    }

    @Test
    public void shotsMoveAndLeaveBeyondTheView() throws Exception {
        Game.stage(1);
        GameCanvas.instance.enemies = new Player[0];
        GameCanvas.addEffectEntry(100, 250, GameCanvas.SHOT_STRAIGHT, true, -6, 0, 16, 20, 0, GameCanvas.pendingSpawns);
        GameCanvas.addEffectEntry(100, 250, GameCanvas.SHOT_BEAM, false, 10, 0, 30, 8, 0, GameCanvas.pendingSpawns);
        Game.paint(2);
        int[] straight = (int[]) GameCanvas.pendingSpawns.elementAt(0);
        int[] beam = (int[]) GameCanvas.pendingSpawns.elementAt(1);
        // The straight shot moved twice, 100-2*6 = 88; the beam moved once, 100+10.
        assertEquals(88, straight[0]);
        assertEquals("a beam starts a frame late", 110, beam[0]);
        Game.paint(25);
        assertFalse(GameCanvas.pendingSpawns.contains(beam));
        assertFalse("beyond the view's left edge", GameCanvas.pendingSpawns.contains(straight));
    }

    @Test
    public void theStageEndChoosesTheNextStage() throws Exception {
        Game.stage(9);
        GameCanvas game = GameCanvas.instance;
        // Each row is rank, task to mark done, nextStage with all tasks open, and nextStage once
        // that task is done.
        int[][] cases = {{9, 0, 10, -1}, {14, 3, 15, -1}, {17, 5, 18, -1}, {15, 0, -1, -1}, {4, 0, 5, 5}};
        for (int i = 0; i < cases.length; i++) {
            GameCanvas.gameRank = (byte) cases[i][0];
            Overlay.reset();
            GameScreen.currentState = GameScreen.STATE_PLAY;
            game.player.x = 10000;
            game.checkLevelEnd();
            assertEquals(cases[i][2], game.nextStage);
            Overlay.taskStates[cases[i][1]][0] = Overlay.DONE;
            GameScreen.currentState = GameScreen.STATE_PLAY;
            game.checkLevelEnd();
            assertEquals(cases[i][3], game.nextStage);
        }
    }
}
