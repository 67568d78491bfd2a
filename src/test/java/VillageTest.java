/*
 * Drives the village through the Game helper with JUnit: Game.device() runs before each test, then
 * village() builds the stage and loads its dialog, and the tests press keys and paint frames while
 * asserting the static state of GameScreen and GameCanvas. village() either goes from the title
 * through loading into play or enters stage 0 directly, and it calls loadDialog only after the
 * stage is up.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The village: its people and scripts, talking, and the cutscene dialog (tried behind the expiry
 * check that keeps loadDialog from reading dialog.dat).
 */
public class VillageTest {

    @Before
    public void device() throws Exception {
        Game.device();
    }

    // The village, first visit or not, with the dialog that loadDialog would have read
    static void village(boolean firstVisit) throws Exception {
        // The first visit goes through the title and loading screens until play begins, while
        // later visits jump straight to stage 0.
        if (firstVisit) {
            Game.title();
            GameScreen.setState(GameScreen.STATE_LOADING);
            Game.until(GameScreen.STATE_PLAY);
        } else {
            Game.stage(0);
        }
        Game.loadDialog();
    }

    @Test
    public void theFirstVisitsScriptsRunToTheirEnd() throws Exception {
        village(true);
        GameCanvas game = GameCanvas.instance;
        // These are the speakers expected in order, one per dialog, and KEY_0 closes each dialog
        // before the next is awaited.
        int[] cutscenes = {7, 0, 1};
        for (int i = 0; i < cutscenes.length; i++) {
            Game.until(GameScreen.STATE_DIALOG);
            assertEquals(cutscenes[i], GameScreen.currentSpeaker);
            Game.key(GameScreen.KEY_0);
        }
        Game.paint(10);
        assertFalse(game.scriptRunning);
        // After ten frames the chain has stopped, script slot 2 is marked done, and three frames
        // of KEY_LEFT must move the hero left.
        assertEquals(1, game.scriptDone[2]);
        int x = Game.hero().x;
        Game.hold(GameScreen.KEY_LEFT, 3);
        assertTrue(Game.hero().x < x);
    }

    @Test
    public void fiveBesideEachPersonOpensTheirCutscene() throws Exception {
        village(false);
        Player hero = Game.hero();
        // Index i is the actor slot; the -1 marks actor 3, which has no cutscene and is skipped.
        int[] cutscenes = {2, 6, 5, -1, 3};
        for (int i = 0; i < 5; i++) {
            if (cutscenes[i] < 0)
                continue;
            hero.x = GameCanvas.actors[i].x;
            Game.key(GameScreen.KEY_5);
            assertEquals(GameScreen.STATE_DIALOG, GameScreen.currentState);
            assertEquals(cutscenes[i], GameScreen.currentSpeaker);
            Game.key(GameScreen.KEY_0);
            assertEquals(GameScreen.STATE_PLAY, GameScreen.currentState);
        }
    }

    @Test
    public void theDialogScrollsAndEnds() throws Exception {
        village(false);
        GameCanvas.instance.startCutscene(0);
        Game.paint(1);
        int[] keys = {GameScreen.KEY_5, GameScreen.KEY_5, GameScreen.KEY_FIRE, GameScreen.KEY_DOWN, GameScreen.KEY_8};
        int[][] after = {{0, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}};
        for (int i = 0; i < keys.length; i++) {
            Game.key(keys[i]);
            Game.paint(4);
            assertEquals(after[i][0], GameScreen.currentLine);
            assertEquals(after[i][1], GameScreen.scrollLine);
        }
        Game.key(GameScreen.KEY_5);
        Game.paint(1);
        assertEquals("the block has ended", GameScreen.STATE_PLAY, GameScreen.currentState);
        // Each pair is {cutscene, slot}; for example, closing cutscene 11 must set slotUnlocked[3]
        // to 1.
        int[][] blocks = {{11, 3}, {13, 4}, {17, 1}};
        for (int i = 0; i < blocks.length; i++) {
            GameCanvas.instance.startCutscene(blocks[i][0]);
            Game.paint(1);
            Game.key(GameScreen.KEY_0);
            assertEquals(GameScreen.STATE_PLAY, GameScreen.currentState);
            assertEquals(1, GameScreen.slotUnlocked[blocks[i][1]]);
        }
    }

    @Test
    public void talkingReachesOnlyPeopleTouched() throws Exception {
        village(false);
        Player hero = Game.hero();
        Monster chief = GameCanvas.actors[0];
        // Edges that only meet do not count as touching; one pixel of overlap does.
        hero.x = chief.x - hero.width;
        assertFalse(GameCanvas.instance.checkActorTalk());
        hero.x = chief.x - hero.width + 1;
        assertTrue(GameCanvas.instance.checkActorTalk());
        // The successful talk may have left play, so play is restored before the next checks.
        GameScreen.currentState = GameScreen.STATE_PLAY;
        hero.x = chief.x + 20;
        assertFalse(GameCanvas.instance.checkActorTalk());
        hero.x = GameCanvas.actors[3].x;
        assertFalse("the guide does not talk", GameCanvas.instance.checkActorTalk());
    }
}
