import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus of play: the system menu, the role menu and its panels, the task list.
 */
public class MenuTest {

    @Before
    public void device() throws Exception {
        Game.device();
    }

    static void roleMenuEntry(int entry) {
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        Dialog.cursors[Dialog.MAIN] = entry;
        Game.key(GameScreen.KEY_5);
        Game.paint(1);
    }

    // The digits of one number in image 83's row srcY, as drawn in the last frame
    static String digits(int srcY) {
        String s = "";
        for (int i = Game.frameStart; i != Collision.queueHead; i = (i + 1) % 300)
            if (Collision.kinds[i] == 5 && Collision.imageIds[i] == 83 && Collision.srcYs[i] == srcY)
                s += Collision.srcXs[i] / 7;
        return s;
    }

    @Test
    public void theSystemMenuMovesAndEachEntryActs() throws Exception {
        Game.stage(1);
        int[] states = {GameScreen.STATE_PLAY, GameScreen.STATE_HELP, GameScreen.STATE_ABOUT, GameScreen.STATE_SETTINGS, GameScreen.STATE_THANKS, GameScreen.STATE_INTRO};
        for (int entry = 0; entry < states.length; entry++) {
            Game.key(GameScreen.KEY_SOFT_LEFT);
            assertEquals(GameScreen.STATE_GAME_MENU, GameScreen.currentState);
            Game.key(GameScreen.KEY_UP);
            assertEquals(5, GameScreen.menuCursor);
            Game.key(GameScreen.KEY_8);
            for (int i = 0; i < entry; i++)
                Game.key(GameScreen.KEY_8);
            Game.key(GameScreen.KEY_5);
            assertEquals(states[entry], GameScreen.currentState);
            GameScreen.setState(GameScreen.STATE_PLAY);
        }
        Game.key(GameScreen.KEY_SOFT_LEFT);
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.currentState);
    }

    @Test
    public void theRoleMenuOpensEachPanelAndReturns() throws Exception {
        Game.stage(1);
        int[] states = {GameScreen.STATE_STATUS_PANEL, GameScreen.STATE_EQUIP_PANEL, GameScreen.STATE_ITEM_PANEL, GameScreen.STATE_QUEST_LIST, GameScreen.STATE_SAVE_PANEL, GameScreen.STATE_SKILL_PANEL, GameScreen.STATE_FOCUS_PANEL};
        for (int entry = 0; entry < states.length; entry++) {
            roleMenuEntry(entry);
            assertEquals(states[entry], GameScreen.currentState);
            Game.key(GameScreen.KEY_SOFT_RIGHT);
            assertEquals(GameScreen.STATE_MAIN_PANEL, GameScreen.currentState);
            Game.key(GameScreen.KEY_SOFT_RIGHT);
            assertEquals(GameScreen.STATE_PLAY, GameScreen.currentState);
        }
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        Game.key(GameScreen.KEY_2);
        assertEquals(6, Dialog.cursors[Dialog.MAIN]);
    }

    @Test
    public void statusShowsTheHerosNumbers() throws Exception {
        Game.stage(1);
        Game.hero().level = 12;
        Game.hero().applyStats();
        roleMenuEntry(0);
        assertEquals("12", digits(10));
        assertEquals("" + Game.hero().attack + Game.hero().defense + Game.hero().critical
                + Game.hero().agility + Game.hero().pierce, digits(0));
    }

    @Test
    public void itemsAreUsedDroppedAndEquipped() throws Exception {
        Game.stage(1);
        Player hero = Game.hero();
        hero.hp = 10;
        roleMenuEntry(2);
        assertTrue(Game.shows("红药"));
        Game.key(GameScreen.KEY_5);
        Game.key(GameScreen.KEY_8);
        Game.key(GameScreen.KEY_5);
        assertEquals(Math.min(hero.maxHp, 10 + Dialog.itemRestores[1]), hero.hp);
        assertEquals(0, Dialog.bagItems[0][0]);
        Game.key(GameScreen.KEY_8);
        Game.key(GameScreen.KEY_5);
        Game.key(GameScreen.KEY_UP);
        Game.key(GameScreen.KEY_UP);
        Game.key(GameScreen.KEY_5);
        assertEquals("dropped", 0, Dialog.bagItems[1][0]);
        int attack = hero.attack;
        Dialog.cursors[Dialog.ITEMS] = 5;
        Game.key(GameScreen.KEY_SOFT_LEFT);
        assertEquals(3, Dialog.equipItems[0][0]);
        assertEquals(0, Dialog.bagItems[5][0]);
        assertEquals(attack + Dialog.itemAttacks[3], hero.attack);
        Game.key(GameScreen.KEY_5);
        Game.key(GameScreen.KEY_FIRE);
        Game.key(GameScreen.KEY_5);
        assertEquals("an empty slot has no actions", 0, Dialog.cursors[Dialog.ACTION]);
    }

    @Test
    public void theEquipmentShowsAndChangesTheNumbers() throws Exception {
        Game.stage(1);
        Player hero = Game.hero();
        int defense = hero.defense;
        Dialog.setSlot(7, Dialog.bagItems, (byte) 4, (byte) 2);
        Dialog.equip(7);
        assertEquals(defense + 3 * Dialog.itemDefenses[4], hero.defense);
        roleMenuEntry(1);
        Game.key(GameScreen.KEY_8);
        assertTrue(Game.shows("布衣 +2"));
        Game.key(GameScreen.KEY_5);
        assertEquals(GameScreen.STATE_EQUIP_ACTIONS, GameScreen.currentState);
        Game.key(GameScreen.KEY_5);
        assertEquals(GameScreen.STATE_SLOT_PANEL, GameScreen.currentState);
        Game.paint(1);
        assertTrue(Game.shows("攻击+0 防御+12"));
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_EQUIP_PANEL, GameScreen.currentState);
        Game.key(GameScreen.KEY_5);
        Game.key(GameScreen.KEY_8);
        Game.key(GameScreen.KEY_5);
        assertEquals(0, Dialog.equipItems[1][0]);
        assertEquals(defense, hero.defense);
        assertEquals(GameScreen.STATE_EQUIP_PANEL, GameScreen.currentState);
    }

    @Test
    public void sevenAndNineSetTheSkillUnderTheCursor() throws Exception {
        Game.stage(1);
        roleMenuEntry(5);
        assertTrue(Game.shows("白虹贯日 30 [9]"));
        Game.key(GameScreen.KEY_9);
        Game.key(GameScreen.KEY_8);
        Game.key(GameScreen.KEY_7);
        assertEquals(1, Dialog.hotkeySkills[0]);
        assertEquals(0, Dialog.hotkeySkills[1]);
        Game.key(GameScreen.KEY_8);
        assertEquals("only learnt skills", 0, Dialog.cursors[Dialog.SKILLS]);
    }

    @Test
    public void aBossFallingCompletesItsTask() throws Exception {
        Game.stage(10);
        GameCanvas.instance.enemies[0].hit(true, 10000);
        assertEquals(Overlay.DONE, Overlay.taskStates[0][0]);
        Game.paint(1);
        assertTrue(Game.shows("任务完成:击败老君"));
        roleMenuEntry(3);
        assertTrue(Game.shows("击败老君观的守将 完成"));
        assertTrue(Game.shows("击败灌江口的妖王"));
        Game.key(GameScreen.KEY_5);
        assertTrue(Game.shows("未完成"));
        Game.stage(9);
        Overlay.taskStates[0][0] = Overlay.DONE;
        Game.hero().x = 75 * 24;
        Game.until(GameScreen.STATE_SLOT_SELECT);
    }

    @Test
    public void twoLikeItemsCombineIntoOneOfTheNextQuality() throws Exception {
        Game.stage(1);
        roleMenuEntry(6);
        Game.key(GameScreen.KEY_5);
        assertEquals(1, Dialog.bagItems[0][1]);
        assertEquals(0, Dialog.bagItems[1][0]);
        Game.until(GameScreen.STATE_FOCUS_PANEL);
        Dialog.cursors[Dialog.FOCUS] = 5;
        Game.key(GameScreen.KEY_5);
        Game.paint(1);
        assertTrue(Game.shows("需要两件相同物品"));
    }

    @Test
    public void aFullBagTakesNothingMore() throws Exception {
        Game.stage(1);
        for (int i = 0; i < 40; i++)
            Dialog.setSlot(i, Dialog.bagItems, (byte) 1, (byte) 0);
        assertEquals(40, Dialog.findFreeSlot(Dialog.bagItems));
        Player hero = Game.hero();
        GameCanvas.instance.addSpawn(hero.x, hero.y, 3, 0);
        assertFalse(GameCanvas.instance.handleSpawnTriggers());
        assertEquals(1, GameCanvas.spawnPoints.size());
        Dialog.bagItems[17] = new byte[15];
        assertEquals(17, Dialog.findFreeSlot(Dialog.bagItems));
    }
}
