import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The hero: the tutorial, his moves and the HUD, pickups, and game over.
 */
public class HeroTest {

    @Before
    public void device() throws Exception {
        Game.device();
    }

    // A stage with no enemies in it
    static Player quietStage() throws Exception {
        Game.stage(1);
        GameCanvas.instance.enemies = new Player[0];
        return Game.hero();
    }

    @Test
    public void aNewGameRunsTheTutorialIntoTheVillage() throws Exception {
        Game.title();
        Game.key(GameScreen.KEY_5);
        Game.until(GameScreen.STATE_TUTORIAL);
        Game.paint(1);
        assertTrue(Game.shows("按5键继续"));
        Game.key(GameScreen.KEY_5);
        Game.paint(8);
        assertTrue(Game.shows("按4,6键左右移动"));
        Game.key(GameScreen.KEY_6);
        Game.key(GameScreen.KEY_2);
        Game.key(GameScreen.KEY_5);
        Game.paint(20);
        assertTrue(Game.shows("按8键下蹲"));
        Game.screen.keyPressed(GameScreen.KEY_8);
        Game.paint(1);
        Game.key(GameScreen.KEY_5);
        Game.screen.keyReleased(GameScreen.KEY_8);
        Game.paint(10);
        Game.key(GameScreen.KEY_5);
        Game.paint(10);
        assertTrue(Game.shows("按7键释放技能1"));
        Game.key(GameScreen.KEY_7);
        Game.paint(10);
        Game.key(GameScreen.KEY_9);
        Game.paint(10);
        assertTrue(Game.shows("按0键释放大招"));
        Game.key(GameScreen.KEY_0);
        assertEquals(10, GameScreen.tutorialStep);
        assertTrue(Game.shows("选择白虹贯日"));
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        GameScreen.menuCursor = 0;
        Dialog.cursors[Dialog.MAIN] = 5;
        Game.key(GameScreen.KEY_5);
        Game.key(GameScreen.KEY_8);
        Game.key(GameScreen.KEY_7);
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_TUTORIAL, GameScreen.currentState);
        Game.paint(1);
        assertEquals(11, GameScreen.tutorialStep);
        assertEquals("the view is at the exit", 30 * 24 - 240, Camera.viewX);
        Game.screen.keyPressed(GameScreen.KEY_6);
        Game.until(GameScreen.STATE_WIPE);
        Game.screen.keyReleased(GameScreen.KEY_6);
        Game.until(GameScreen.STATE_PLAY);
        assertEquals(0, GameCanvas.gameRank);
        assertFalse(GameScreen.isNewGame);
    }

    @Test
    public void everyMoveOfPlayAndTheHud() throws Exception {
        Player hero = quietStage();
        Game.hold(GameScreen.KEY_6, 12);
        assertEquals("walking turns into a run", 2, hero.state);
        Game.paint(1);
        int x = hero.x;
        Game.key(GameScreen.KEY_2);
        assertEquals(6, hero.state);
        Game.key(GameScreen.KEY_5);
        assertEquals(30, hero.action);
        Game.paint(20);
        assertEquals(x, hero.x);
        Game.key(GameScreen.KEY_3);
        Game.paint(20);
        assertTrue(hero.x > x + 100);
        Game.screen.keyPressed(GameScreen.KEY_8);
        Game.paint(1);
        assertEquals(4, hero.state);
        Game.key(GameScreen.KEY_5);
        assertEquals(32, hero.action);
        Game.screen.keyReleased(GameScreen.KEY_8);
        Game.paint(10);
        Game.key(GameScreen.KEY_5);
        Game.key(GameScreen.KEY_5);
        Game.paint(6);
        assertEquals(12, hero.state);
        Game.paint(10);
        Game.key(GameScreen.KEY_7);
        assertEquals(52, ((int[]) GameCanvas.hazards.lastElement())[2]);
        Game.paint(10);
        Game.key(GameScreen.KEY_9);
        assertEquals(53, ((int[]) GameCanvas.hazards.lastElement())[2]);
        assertEquals(hero.maxMp - 50, hero.mp);
        Game.paint(10);
        hero.rage = hero.maxRage;
        Game.key(GameScreen.KEY_0);
        assertEquals(14, hero.state);
        assertEquals(0, hero.rage);
        Game.paint(30);
        hero.hp = hero.maxHp / 2;
        Game.paint(1);
        int half = 0;
        for (int i = Game.frameStart; i != Collision.queueHead; i = (i + 1) % 300)
            if (Collision.imageIds[i] == 51 && Collision.srcYs[i] == 44)
                half = Collision.srcWs[i];
        assertEquals(50, half);
    }

    @Test
    public void fiveOnARefillOrAnItemPicksItUp() throws Exception {
        Player hero = quietStage();
        hero.hp = 10;
        GameCanvas.instance.addSpawn(hero.x, hero.y, -1, 0);
        GameCanvas.instance.addSpawn(hero.x + 200, hero.y, 4, 1);
        Game.key(GameScreen.KEY_5);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(1, GameCanvas.spawnPoints.size());
        hero.x += 200;
        Dialog.bagItems = new byte[40][15];
        Game.key(GameScreen.KEY_5);
        assertEquals(4, Dialog.bagItems[0][0]);
        assertEquals(1, Dialog.bagItems[0][1]);
        assertTrue(Game.shows("布衣"));
    }

    @Test
    public void gameOverOffersToContinue() throws Exception {
        Player hero = quietStage();
        hero.damage(1000, 0);
        Game.until(GameScreen.STATE_CONTINUE);
        Game.key(GameScreen.KEY_5);
        Game.until(GameScreen.STATE_PLAY);
        assertEquals(1, GameCanvas.gameRank);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(9, hero.state);
        hero.damage(1000, 0);
        Game.until(GameScreen.STATE_CONTINUE);
        Game.key(GameScreen.KEY_8);
        Game.key(GameScreen.KEY_5);
        assertEquals(GameScreen.STATE_INTRO, GameScreen.currentState);
    }

    @Test
    public void gravityLandsOnTheTopOfSolidTiles() throws Exception {
        Player hero = quietStage();
        hero.y = 100;
        hero.setState(7);
        Game.paint(20);
        assertEquals(263, hero.y);
        assertEquals(9, hero.state);
        hero.x = 24 * 74 - 10;
        hero.y = 263;
        Game.paint(1);
        assertEquals("no floor is missing under the last column", 263, hero.y);
    }

    @Test
    public void aHeldWalkRunsAfterEightFrames() throws Exception {
        Player hero = quietStage();
        Game.screen.keyPressed(GameScreen.KEY_RIGHT);
        Game.paint(Player.RUN_AFTER);
        assertEquals(1, hero.state);
        Game.paint(1);
        assertEquals(2, hero.state);
        Game.screen.keyReleased(GameScreen.KEY_RIGHT);
        Game.paint(1);
        assertEquals(9, hero.state);
    }

    @Test
    public void theComboChainsOnlyWhileAHitIsUnderWay() throws Exception {
        Player hero = quietStage();
        Game.key(GameScreen.KEY_5);
        Game.key(GameScreen.KEY_5);
        Game.paint(Player.MOVE_FRAMES);
        assertEquals(12, hero.state);
        assertEquals(28, hero.action);
        Game.key(GameScreen.KEY_5);
        Game.paint(Player.MOVE_FRAMES);
        assertEquals(13, hero.state);
        Game.key(GameScreen.KEY_5);
        Game.paint(Player.MOVE_FRAMES);
        assertEquals("the third hit ends the chain", 9, hero.state);
        assertEquals(0, hero.action);
    }

    @Test
    public void skillsCostMpAndTheSpecialNeedsFullRage() throws Exception {
        Player hero = quietStage();
        hero.mp = 19;
        Game.key(GameScreen.KEY_7);
        assertEquals(9, hero.state);
        assertEquals(19, hero.mp);
        hero.mp = 20;
        Game.key(GameScreen.KEY_7);
        assertEquals(5, hero.state);
        assertEquals(0, hero.mp);
        Game.paint(10);
        Dialog.skillCount = 1;
        hero.mp = hero.maxMp;
        Game.key(GameScreen.KEY_9);
        assertEquals("an unlearnt skill does nothing", hero.maxMp, hero.mp);
        hero.rage = hero.maxRage - 1;
        Game.key(GameScreen.KEY_0);
        assertEquals(9, hero.state);
        assertEquals(hero.maxRage - 1, hero.rage);
    }

    @Test
    public void damageIsLessDefenseAndHpZeroIsDeath() throws Exception {
        Player hero = quietStage();
        int hp = hero.hp;
        hero.damage(hero.defense + 7, 10);
        assertEquals(hp - 7, hero.hp);
        assertEquals(3, hero.state);
        hero.damage(50, 0);
        assertEquals("no second hit while hurt", hp - 7, hero.hp);
        Game.paint(10);
        hero.damage(1, 0);
        assertEquals("at least one", hp - 8, hero.hp);
        Game.paint(10);
        hero.damage(hero.hp + hero.defense, 0);
        assertEquals(0, hero.hp);
        assertEquals(19, hero.state);
        assertEquals(GameScreen.STATE_DEFEATED, GameScreen.currentState);
    }
}
