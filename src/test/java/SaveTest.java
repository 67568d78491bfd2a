import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Saving from the role menu and loading from the title, on the phone's record store.
 */
public class SaveTest {

    @Before
    public void device() throws Exception {
        Game.device();
    }

    // Saves the running game in a slot through the role menu's save panel
    static void save(int slot) {
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        Dialog.cursors[Dialog.MAIN] = 4;
        Game.key(GameScreen.KEY_5);
        Dialog.cursors[Dialog.SAVE] = slot;
        Game.key(GameScreen.KEY_5);
        Game.until(GameScreen.STATE_SAVE_PANEL);
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        Game.key(GameScreen.KEY_SOFT_RIGHT);
    }

    // Starts again and opens the title's load panel
    static void loadPanel() throws Exception {
        Game.title();
        Game.key(GameScreen.KEY_6);
        Game.key(GameScreen.KEY_5);
        Game.paint(1);
        assertEquals(GameScreen.STATE_LOAD_PANEL, GameScreen.currentState);
    }

    @Test
    public void aSavedGameComesBackAfterStartingAgain() throws Exception {
        Game.stage(6);
        Game.hero().level = 5;
        Game.hero().exp = 42;
        Dialog.setSlot(9, Dialog.bagItems, (byte) 7, (byte) 2);
        GameScreen.slotUnlocked[3] = 1;
        save(0);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.currentState);
        loadPanel();
        assertEquals(0, Game.hero().exp);
        assertTrue(Game.shows("1. 老君观一 Lv5"));
        Game.key(GameScreen.KEY_5);
        Game.until(GameScreen.STATE_PLAY);
        assertEquals(6, GameCanvas.gameRank);
        assertEquals(5, Game.hero().level);
        assertEquals(42, Game.hero().exp);
        assertEquals(7, Dialog.bagItems[9][0]);
        assertEquals(2, Dialog.bagItems[9][1]);
        assertEquals(1, GameScreen.slotUnlocked[3]);
    }

    @Test
    public void loadingAnEmptySlotDoesNothing() throws Exception {
        loadPanel();
        Game.key(GameScreen.KEY_UP);
        assertTrue(Game.shows("3. 空"));
        Game.key(GameScreen.KEY_5);
        Game.paint(2);
        assertEquals(GameScreen.STATE_LOAD_PANEL, GameScreen.currentState);
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_INTRO, GameScreen.currentState);
    }

    @Test
    public void slotsAreKeptApartAndReadBackWhole() throws Exception {
        Game.stage(11);
        Dialog.equipItems[4] = new byte[]{7, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        Dialog.skillCount = 3;
        Dialog.hotkeySkills = new byte[]{2, 1};
        Overlay.taskStates[3][0] = Overlay.DONE;
        GameCanvas.instance.scriptDone[7] = 1;
        Game.hero().rage = 33;
        save(1);
        Game.stage(2);
        save(0);
        loadPanel();
        assertTrue(Game.shows("1. 灌江口二 Lv1"));
        assertTrue(Game.shows("2. 花果山一 Lv1"));
        Game.key(GameScreen.KEY_DOWN);
        Game.key(GameScreen.KEY_5);
        Game.until(GameScreen.STATE_PLAY);
        assertEquals(11, GameCanvas.gameRank);
        assertEquals(7, Dialog.equipItems[4][0]);
        assertEquals(1, Dialog.equipItems[4][1]);
        assertEquals(3, Dialog.skillCount);
        assertEquals(2, Dialog.hotkeySkills[0]);
        assertEquals(Overlay.DONE, Overlay.taskStates[3][0]);
        assertEquals(1, GameCanvas.instance.scriptDone[7]);
        assertEquals(33, Game.hero().rage);
    }
}
