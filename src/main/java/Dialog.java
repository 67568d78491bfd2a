/*
 * Keeps the hero's bag of 40 item records, the 5 equipped records, the item and skill tables and
 * one cursor per panel, and runs the role menu's panels. Each panel pairs a draw method, which
 * queues labels and boxes through SpriteDraw and GameScreen helpers, with a key handler, which
 * moves that panel's cursor and switches GameScreen's state. The cursors array is shared by every
 * panel and is indexed by the MAIN to ACTION constants, and cursors[ACTION] also records whether
 * an action list is open. Saves go to record stores save0 to save2 as one record written field by
 * field, and load reads those fields back in the same order. loadData must have filled the tables
 * before any item name, kind or skill is looked up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The menus reached from play: the role menu and its panels (status, items, equipment, tasks,
 * save and load, skills, combining), the bag and the equipment, and the item and skill tables
 * read from /data.dat. An item is a 15 byte record: type (0 for an empty slot), then quality.
 */
public class Dialog {
    /**
     * Rows per page in drawRows.
     */
    static final int ROWS = 8;
    /**
     * Slot i is stored in the record store named "save" + i.
     */
    static final int SAVE_SLOTS = 3;
    /**
     * combine stops raising quality at this value, so quality runs from 0 to 3.
     */
    static final byte MAX_QUALITY = 3;
    static final int WHITE = 16777215;
    static final int YELLOW = 16771679;
    // Item kinds: the two potions, the five kinds of equipment (one per slot), material
    static final byte KIND_HP = 0;
    static final byte KIND_MP = 1;
    /**
     * Kinds from KIND_EQUIP up to KIND_MATERIAL - 1 are equipment, and equip puts them in
     * equipItems[kind - KIND_EQUIP].
     */
    static final byte KIND_EQUIP = 2;
    static final byte KIND_MATERIAL = 7;
    /**
     * An item type rather than a kind: decompose turns equipment into this type and keeps its
     * quality byte.
     */
    static final byte MATERIAL = 8;
    // The cursors of the main panel, items, equipment, skills, the save slot, combining,
    // and the open action list (its row + 1, 0 when closed)
    static final int MAIN = 0;
    static final int ITEMS = 1;
    static final int EQUIP = 2;
    static final int SKILLS = 3;
    static final int SAVE = 8;
    static final int FOCUS = 9;
    static final int ACTION = 10;

    /**
     * Byte 0 is the type and byte 1 the quality; all 15 bytes of each record are saved and loaded.
     */
    static byte[][] bagItems = new byte[40][15];
    /**
     * Indexed by kind - KIND_EQUIP, in the same order as equipSlotNames.
     */
    static byte[][] equipItems = new byte[5][15];
    /**
     * These five tables are parallel and indexed by item type; itemName tests for type 0 before it
     * reads names.
     */
    static String[] names;
    static byte[] itemKinds;
    static byte[] itemAttacks;
    static byte[] itemDefenses;
    static short[] itemRestores;
    static byte[] skillIds;
    static String[] skillNames;
    static byte[] skillCosts;
    static byte[] skillShots;
    /**
     * Only the first skillCount entries of the skill tables are listed and can be chosen.
     */
    static int skillCount = 1;
    /**
     * The skill index bound to key 7 (entry 0) and to key 9 (entry 1).
     */
    static byte[] hotkeySkills = new byte[]{0, 1};
    static int[] hotkeyLevels = new int[]{0, 0};
    static int[] cursors = new int[11];
    static String[] slotSummaries;

    // The role menu: GameScreen's attributeTabNames, then skills and combining
    static final String[] moreEntries = new String[]{"技能", "合成"};
    /**
     * Row i of the main panel opens mainStates[i]; its label comes from attributeTabNames while i
     * is inside that array, and from moreEntries after it.
     */
    static final byte[] mainStates = new byte[]{GameScreen.STATE_STATUS_PANEL, GameScreen.STATE_EQUIP_PANEL, GameScreen.STATE_ITEM_PANEL, GameScreen.STATE_QUEST_LIST, GameScreen.STATE_SAVE_PANEL, GameScreen.STATE_SKILL_PANEL, GameScreen.STATE_FOCUS_PANEL};
    static final String[] equipSlotNames = new String[]{"武器", "衣服", "头盔", "戒指", "鞋子"};

    GameCanvas game;

    public Dialog(GameCanvas game) {
        this.game = game;
    }

    static GameScreen screen() {
        return GameScreen.instance;
    }

    /**
     * Reads the item table (name, kind, attack, defense, restore) and the skill table (id, name,
     * mp cost, shot) from /data.dat.
     */
    public void loadData() {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadFile("data.dat", 0)));
        try {
            // Each table starts with a short count, then that many records with fields in the
            // order they are read.
            int count = in.readShort();
            names = new String[count];
            itemKinds = new byte[count];
            itemAttacks = new byte[count];
            itemDefenses = new byte[count];
            itemRestores = new short[count];
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                itemKinds[i] = in.readByte();
                itemAttacks[i] = in.readByte();
                itemDefenses[i] = in.readByte();
                itemRestores[i] = in.readShort();
            }
            count = in.readShort();
            skillIds = new byte[count];
            skillNames = new String[count];
            skillCosts = new byte[count];
            skillShots = new byte[count];
            for (int i = 0; i < count; i++) {
                skillIds[i] = in.readByte();
                skillNames[i] = in.readUTF();
                skillCosts[i] = in.readByte();
                skillShots[i] = in.readByte();
            }
        } catch (Exception e) {
            System.out.println("loadData");
        }
    }

    // A new game's bag: three red and two blue potions and a sword; it knows the first two skills
    public void resetInventory() {
        // Every starting item has quality 0.
        byte[] types = new byte[]{1, 1, 1, 2, 2, 3};
        for (int i = 0; i < types.length; i++)
            setSlot(i, bagItems, types[i], (byte) 0);
        skillCount = 2;
    }

    public void resetPage(int page, boolean reset) {
        // With reset set, any open action list is closed as well.
        cursors[page] = 0;
        if (reset)
            cursors[ACTION] = 0;
    }

    /**
     * Returns the first index whose type byte is 0, or items.length when every slot is taken, so
     * callers have to check for that.
     */
    public static byte findFreeSlot(byte[][] items) {
        byte i = 0;
        while (i < items.length && items[i][0] != 0)
            i++;
        return i;
    }

    public static void setSlot(int slot, byte[][] items, byte type, byte value) {
        // A fresh array, so any bytes left from the earlier record read as 0.
        items[slot] = new byte[15];
        items[slot][0] = type;
        items[slot][1] = value;
    }

    // An item lying in the world
    public static void drawItem(int type, int x, int y, int order) {
        // Image 18 holds 20 by 20 cells, the row at y 20, the column at type * 20; anchor 3 is
        // HCENTER | VCENTER.
        SpriteDraw.enqueueImageRegion(18, x, y, type * 20, 20, 20, 20, 3, (byte) 0, order);
    }

    static String itemName(byte[] item) {
        if (item[0] == 0)
            return "空";
        // Type 1 with quality 2 reads as names[1] + " +2"; quality 0 adds nothing.
        return names[item[0]] + (item[1] > 0 ? " +" + item[1] : "");
    }

    // Moves cursor k by step over count rows, wrapping at both ends
    static void move(int k, int step, int count) {
        // Adding count before the remainder keeps the result non-negative: cursor 0, step -1,
        // count 40 gives 39.
        cursors[k] = (cursors[k] + step + count) % count;
    }

    // The step of an up or down key, else 0
    static int step(int key) {
        switch (key) {
        case GameScreen.KEY_UP:
        case GameScreen.KEY_2:
            return -1;
        case GameScreen.KEY_DOWN:
        case GameScreen.KEY_8:
            return 1;
        }
        return 0;
    }

    static boolean isConfirm(int key) {
        return key == GameScreen.KEY_FIRE || key == GameScreen.KEY_5;
    }

    static void message(String text, byte back) {
        GameScreen.openListDialog(new String[]{text}, back);
    }

    // The rows of a list, a page of eight at a time, the cursor's row marked
    void drawRows(int x, int y, String[] rows, int cursor) {
        // The page starts at the multiple of 8 at or below the cursor; cursor 13 shows rows 8 to
        // 15 and the frame sits 5 rows down.
        int top = cursor / ROWS * ROWS;
        for (int i = top; i < top + ROWS && i < rows.length; i++)
            SpriteDraw.enqueueLabel((byte) 4, rows[i], x + 20, y + 40 + 20 * (i - top), 20, i == cursor ? YELLOW : WHITE, 20);
        GameScreen.drawFramedBox(x + 12, y + 38 + 20 * (cursor - top), 152, 20, 15, false);
    }

    // The open action list, beside the panel's rows
    void drawActions(int x, int y, String[] actions) {
        // Each action row is 25 high, and the yellow outline sits on row cursors[ACTION] - 1.
        GameScreen.drawListBox(x + 96, y + 40, 72, 25 * actions.length + 1, actions, 30);
        SpriteDraw.enqueueRect(GameScreen.KIND_RECT, x + 96, y + 40 + 25 * (cursors[ACTION] - 1), 72, 25, false, 20, YELLOW, 31);
    }

    // Moves the open action list's cursor; returns the row confirmed, or -1
    int handleActions(int key, int count) {
        if (step(key) != 0) {
            // The value stored is row + 1, so 0 means closed; with 4 actions, moving up from the
            // first row gives (0 - 1 + 4) % 4 + 1 = 4, the last row.
            cursors[ACTION] = (cursors[ACTION] - 1 + step(key) + count) % count + 1;
        } else if (isConfirm(key)) {
            int row = cursors[ACTION] - 1;
            // Confirming closes the list before the chosen row is returned.
            cursors[ACTION] = 0;
            return row;
        } else if (key == GameScreen.KEY_SOFT_RIGHT) {
            cursors[ACTION] = 0;
        }
        return -1;
    }

    static String[] bagRows() {
        // Empty slots are named too, so the list has one row per bag slot.
        String[] rows = new String[bagItems.length];
        for (int i = 0; i < rows.length; i++)
            rows[i] = itemName(bagItems[i]);
        return rows;
    }

    public void drawMainPanel(int x, int y) {
        String[] tabs = screen().attributeTabNames;
        // The panel grows 22 pixels for each entry.
        GameScreen.drawTitledPanel(x - 20, y, 128, 30 + 22 * mainStates.length, true, "菜单");
        for (int i = 0; i < mainStates.length; i++)
            screen().drawShadowedText(20, i == cursors[MAIN], x + 44, y + 26 + 22 * i, i < tabs.length ? tabs[i] : moreEntries[i - tabs.length],
                    i == cursors[MAIN] ? YELLOW : WHITE);
    }

    public void handleMainPanelKey(int key) {
        if (step(key) != 0)
            move(MAIN, step(key), mainStates.length);
        else if (isConfirm(key))
            GameScreen.setState(mainStates[cursors[MAIN]]);
        else if (key == GameScreen.KEY_SOFT_RIGHT)
            GameScreen.setState(GameScreen.STATE_PLAY);
    }

    public void drawStatusPanel(int x, int y) {
        screen().drawAttributesTab(x, y);
    }

    public void handleStatusPanelKey(int key) {
        if (key == GameScreen.KEY_SOFT_RIGHT)
            GameScreen.setState(GameScreen.STATE_MAIN_PANEL);
    }

    public void drawItemPanel(int x, int y) {
        screen().drawPanelBackground(x, y);
        screen().drawTabHeader(x, y + 9, false, "背包");
        drawRows(x, y, bagRows(), cursors[ITEMS]);
        if (cursors[ACTION] > 0)
            drawActions(x, y, screen().itemActionNames);
    }

    public void handleItemPanelKey(int key) {
        // Every action works on the slot under the cursor: 0 shows its text, 1 uses it, 2 breaks
        // it down, 3 throws it away.
        int slot = cursors[ITEMS];
        if (cursors[ACTION] > 0) {
            switch (handleActions(key, screen().itemActionNames.length)) {
            case 0:
                message(itemName(bagItems[slot]) + " " + describe(bagItems[slot]), GameScreen.STATE_ITEM_PANEL);
                break;
            case 1:
                useItem(slot);
                break;
            case 2:
                decompose(slot);
                break;
            case 3:
                bagItems[slot] = new byte[15];
                break;
            }
        } else if (step(key) != 0) {
            move(ITEMS, step(key), bagItems.length);
        } else if (isConfirm(key) && bagItems[slot][0] != 0) {
            cursors[ACTION] = 1;
        } else if (key == GameScreen.KEY_SOFT_LEFT) {
            equip(slot);
        } else if (key == GameScreen.KEY_SOFT_RIGHT) {
            GameScreen.setState(GameScreen.STATE_MAIN_PANEL);
        }
    }

    static String describe(byte[] item) {
        int type = item[0];
        // Kinds below KIND_EQUIP are potions and show their restore; equipment scales by 1 +
        // quality, so attack 5 at quality 2 shows 15.
        if (itemKinds[type] < KIND_EQUIP)
            return (itemKinds[type] == KIND_HP ? "气血+" : "内息+") + itemRestores[type];
        return "攻击+" + itemAttacks[type] * (1 + item[1]) + " 防御+" + itemDefenses[type] * (1 + item[1]);
    }

    // A potion refills hp or mp and is used up; equipment is put on
    static void useItem(int slot) {
        Player hero = GameCanvas.player;
        int type = bagItems[slot][0];
        switch (itemKinds[type]) {
        case KIND_HP:
            // The refill stops at the maximum: hp 90 of 100 with a restore of 30 ends at 100, and
            // the potion is used up either way.
            hero.hp = Math.min(hero.maxHp, hero.hp + itemRestores[type]);
            bagItems[slot] = new byte[15];
            break;
        case KIND_MP:
            hero.mp = Math.min(hero.maxMp, hero.mp + itemRestores[type]);
            bagItems[slot] = new byte[15];
            break;
        case KIND_MATERIAL:
            message("无法使用", GameScreen.STATE_ITEM_PANEL);
            break;
        default:
            equip(slot);
        }
    }

    // Equipment breaks down into material of the same quality
    static void decompose(int slot) {
        // Potions and material cannot be broken down; for anything else only the type byte
        // changes.
        int kind = itemKinds[bagItems[slot][0]];
        if (kind < KIND_EQUIP || kind == KIND_MATERIAL) {
            message("无法分解", GameScreen.STATE_ITEM_PANEL);
            return;
        }
        bagItems[slot][0] = MATERIAL;
    }

    // Puts on the bag's item in its equipment slot; what was there goes into the bag
    static void equip(int slot) {
        int kind = itemKinds[bagItems[slot][0]];
        // Empty slots, potions and material are left where they are.
        if (bagItems[slot][0] == 0 || kind < KIND_EQUIP || kind == KIND_MATERIAL)
            return;
        byte[] worn = equipItems[kind - KIND_EQUIP];
        equipItems[kind - KIND_EQUIP] = bagItems[slot];
        // The swap puts what was worn, an empty record if nothing was, into the bag slot;
        // applyStats then updates the hero.
        bagItems[slot] = worn;
        GameCanvas.player.applyStats();
    }

    public void drawEquipPanel(int x, int y) {
        screen().drawPanelBackground(x, y);
        screen().drawTabHeader(x, y + 9, false, "装备");
        for (int i = 0; i < equipItems.length; i++) {
            SpriteDraw.enqueueLabel((byte) 4, equipSlotNames[i], x + 14, y + 44 + 32 * i, 20, WHITE, 20);
            // The box is filled only when the slot is occupied.
            GameScreen.drawLabeledBox(x + 50, y + 36 + 32 * i, 116, 28, 20, equipItems[i][0] != 0, equipItems[i][0] != 0 ? itemName(equipItems[i]) : "", i == cursors[EQUIP] ? YELLOW : WHITE);
        }
        GameScreen.drawFramedBox(x + 48, y + 34 + 32 * cursors[EQUIP], 120, 32, 15, false);
        // This panel shows its action list by state, while the item panel goes by cursors[ACTION].
        if (GameScreen.currentState == GameScreen.STATE_EQUIP_ACTIONS)
            drawActions(x, y, screen().equipActionNames);
    }

    public void handleEquipPanelKey(int key) {
        int slot = cursors[EQUIP];
        // Row 0 opens the slot's detail panel and returns at once; row 1 takes the item off; -1
        // leaves the state alone while the list is still open, and with the list closed by the
        // right soft key it falls through and goes back to the equip panel.
        if (GameScreen.currentState == GameScreen.STATE_EQUIP_ACTIONS) {
            switch (handleActions(key, screen().equipActionNames.length)) {
            case 0:
                screen().equipSlot = slot;
                GameScreen.setState(GameScreen.STATE_SLOT_PANEL);
                return;
            case 1:
                equipItems[slot] = new byte[15];
                GameCanvas.player.applyStats();
                break;
            case -1:
                if (cursors[ACTION] > 0)
                    return;
            }
            GameScreen.setState(GameScreen.STATE_EQUIP_PANEL);
        } else if (step(key) != 0) {
            move(EQUIP, step(key), equipItems.length);
        } else if (isConfirm(key) && equipItems[slot][0] != 0) {
            cursors[ACTION] = 1;
            // Opening the list also switches the state, and the state decides whether the list is
            // drawn.
            GameScreen.setState(GameScreen.STATE_EQUIP_ACTIONS);
        } else if (key == GameScreen.KEY_SOFT_RIGHT) {
            GameScreen.setState(GameScreen.STATE_MAIN_PANEL);
        }
    }

    // One equipment slot's details
    public void drawSlotPanel(int x, int y, int slot) {
        screen().drawPanelBackground(x, y);
        screen().drawTabHeader(x, y + 9, false, "装备");
        SpriteDraw.enqueueLabel((byte) 4, equipSlotNames[slot] + ": " + itemName(equipItems[slot]), x + 20, y + 44, 20, YELLOW, 20);
        if (equipItems[slot][0] != 0)
            SpriteDraw.enqueueLabel((byte) 4, describe(equipItems[slot]), x + 20, y + 68, 20, WHITE, 20);
        screen().drawSoftKeyLabels("", "返回");
    }

    public void drawSkillPanel(int x, int y, boolean filled) {
        GameScreen.drawTitledPanel(x, y, 140, 30 + 22 * skillCount, filled, "技能");
        for (int i = 0; i < skillCount; i++) {
            // Marks whichever skills are bound to keys 7 and 9.
            String keys = (hotkeySkills[0] == i ? " [7]" : "") + (hotkeySkills[1] == i ? " [9]" : "");
            SpriteDraw.enqueueLabel((byte) 4, skillNames[i] + " " + skillCosts[i] + keys, x + 8, y + 26 + 22 * i, 20, i == cursors[SKILLS] ? YELLOW : WHITE, 21);
        }
    }

    // 7 and 9 set the skill under the cursor on their hotkey
    public void handleSkillPanelKey(int key) {
        if (step(key) != 0)
            move(SKILLS, step(key), skillCount);
        else if (key == GameScreen.KEY_7)
            hotkeySkills[0] = (byte) cursors[SKILLS];
        else if (key == GameScreen.KEY_9)
            hotkeySkills[1] = (byte) cursors[SKILLS];
        else if (key == GameScreen.KEY_SOFT_RIGHT)
            GameScreen.setState(GameScreen.previousState);
    }

    // The task list; in state 36 the selected task's text over it
    public void drawQuestPanel(int x, int y, int selected) {
        screen().drawMainTaskPanel(x, y);
        for (int i = 0; i < Overlay.taskStates.length; i++) {
            // Only entry 0 of each task's state is read, and it is compared with Overlay.DONE.
            boolean done = Overlay.taskStates[i][0] == Overlay.DONE;
            SpriteDraw.enqueueLabel((byte) 4, Overlay.taskTexts[i] + (done ? " 完成" : ""), x + 16, y + 44 + 22 * i, 20, i == selected ? YELLOW : WHITE, 20);
        }
        if (GameScreen.currentState == GameScreen.STATE_QUEST_DETAIL) {
            // The detail box shows the task's text and whether it is finished.
            String[] lines = new String[]{Overlay.taskTexts[selected], Overlay.taskStates[selected][0] == Overlay.DONE ? "已完成" : "未完成"};
            GameScreen.drawListBox(x, y + 60, 176, 51, lines, 30);
        }
    }

    public void drawSavePanel(int x, int y, int depth) {
        // Summaries are read from storage once and kept until save clears them.
        if (slotSummaries == null)
            slotSummaries = readSummaries();
        GameScreen.drawTitledPanel(x, y, 176, 30 + 30 * SAVE_SLOTS, true, "存档");
        for (int i = 0; i < SAVE_SLOTS; i++)
            GameScreen.drawLabeledBox(x + 8, y + 24 + 30 * i, 160, 28, depth, true, (i + 1) + ". " + slotSummaries[i], i == cursors[SAVE] ? YELLOW : WHITE);
    }

    public void handleSavePanelKey(int key) {
        // One handler serves saving and loading: it saves in STATE_SAVE_PANEL and loads in any
        // other state, and the right soft key leads back to the main panel or the intro to match.
        boolean saving = GameScreen.currentState == GameScreen.STATE_SAVE_PANEL;
        if (step(key) != 0) {
            move(SAVE, step(key), SAVE_SLOTS);
        } else if (isConfirm(key) || key == GameScreen.KEY_SOFT_LEFT) {
            if (saving) {
                save(cursors[SAVE]);
                message("存档成功", GameScreen.STATE_SAVE_PANEL);
            } else {
                load(cursors[SAVE]);
            }
        } else if (key == GameScreen.KEY_SOFT_RIGHT) {
            GameScreen.setState(saving ? GameScreen.STATE_MAIN_PANEL : GameScreen.STATE_INTRO);
        }
    }

    static String[] readSummaries() {
        String[] summaries = new String[SAVE_SLOTS];
        for (int i = 0; i < SAVE_SLOTS; i++) {
            byte[] data = readSave(i);
            // data[0] is the stage rank written first by save, and bytes 1 and 2 are the level as
            // a big-endian short; 0x01, 0x02 gives 258, and & 255 keeps the low byte unsigned.
            summaries[i] = data == null ? "空" : screen().locationNames[data[0]] + " Lv" + ((data[1] << 8) | (data[2] & 255));
        }
        return summaries;
    }

    static byte[] readSave(int slot) {
        try {
            // false means a missing store is not created; the exception that follows is caught and
            // null stands for an empty slot.
            RecordStore store = RecordStore.openRecordStore("save" + slot, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps what a new game resets: the stage, the map slots and scripts, the hero's level, exp
     * and rage, the bag, the equipment, the skills and hotkeys, and the tasks.
     */
    void save(int slot) {
        Player hero = GameCanvas.player;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // These fields are written in the exact order load reads them back.
            out.writeByte(GameCanvas.gameRank);
            out.writeShort(hero.level);
            out.writeInt(hero.exp);
            out.writeShort(hero.rage);
            // The arrays are written at their current lengths, and load reads them back into
            // arrays of the same sizes.
            out.write(GameScreen.slotUnlocked);
            out.write(game.scriptDone);
            for (int i = 0; i < bagItems.length; i++)
                out.write(bagItems[i]);
            for (int i = 0; i < equipItems.length; i++)
                out.write(equipItems[i]);
            out.writeByte(skillCount);
            out.write(hotkeySkills);
            for (int i = 0; i < Overlay.taskStates.length; i++)
                out.writeByte(Overlay.taskStates[i][0]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            // A new store gets its first record, with record ID 1, and later saves overwrite
            // record 1.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save " + e);
        }
        // Cleared even when saving failed, so the panel reads the slots again.
        slotSummaries = null;
    }

    // Restores a save and loads its stage; an empty slot does nothing
    boolean load(int slot) {
        byte[] data = readSave(slot);
        if (data == null)
            return false;
        Player hero = GameCanvas.player;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Read order matches save field for field.
            GameCanvas.gameRank = in.readByte();
            hero.level = in.readShort();
            hero.exp = in.readInt();
            hero.rage = in.readShort();
            // readFully fills the existing arrays, so their lengths decide how many bytes each one
            // takes.
            in.readFully(GameScreen.slotUnlocked);
            in.readFully(game.scriptDone);
            for (int i = 0; i < bagItems.length; i++)
                in.readFully(bagItems[i]);
            for (int i = 0; i < equipItems.length; i++)
                in.readFully(equipItems[i]);
            skillCount = in.readByte();
            in.readFully(hotkeySkills);
            for (int i = 0; i < Overlay.taskStates.length; i++)
                Overlay.taskStates[i][0] = in.readByte();
        } catch (Exception e) {
            System.out.println("load " + e);
            return false;
        }
        // applyStats runs after the equipment is back, and the loading state then loads the
        // restored stage.
        hero.applyStats();
        GameScreen.isNewGame = false;
        GameScreen.setState(GameScreen.STATE_LOADING);
        return true;
    }

    // Combining: two items of one type and quality make one of the next quality
    public void drawFocusPanel(int x, int y) {
        screen().drawPanelBackground(x, y);
        screen().drawTabHeader(x, y + 9, false, "合成");
        drawRows(x, y, bagRows(), cursors[FOCUS]);
    }

    public void handleFocusPanelKey(int key) {
        if (step(key) != 0)
            move(FOCUS, step(key), bagItems.length);
        else if (isConfirm(key))
            combine(cursors[FOCUS]);
        else if (key == GameScreen.KEY_SOFT_RIGHT)
            GameScreen.setState(GameScreen.STATE_MAIN_PANEL);
    }

    static void combine(int slot) {
        byte[] item = bagItems[slot];
        for (int i = 0; i < bagItems.length; i++) {
            // The first other slot with the same type and quality is used; an empty record or one
            // already at MAX_QUALITY never matches.
            if (i != slot && item[0] != 0 && item[1] < MAX_QUALITY && bagItems[i][0] == item[0] && bagItems[i][1] == item[1]) {
                // The chosen item goes up one quality in place and its partner slot is emptied;
                // two swords at +1 make one at +2.
                item[1]++;
                bagItems[i] = new byte[15];
                message("合成成功", GameScreen.STATE_FOCUS_PANEL);
                return;
            }
        }
        message("需要两件相同物品", GameScreen.STATE_FOCUS_PANEL);
    }
}
