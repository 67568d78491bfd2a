import java.util.Vector;

/**
 * The task list. Row i of taskStates is task i, column 0 its state: 0 open, 4 done. Each task is
 * done when the first enemy of its stage, the boss, falls.
 */
public class Overlay {
    static final byte DONE = 4;
    static final byte[] taskRanks = new byte[]{10, 5, 12, 14, 17, 20};
    static final String[] taskTexts = new String[]{"击败老君观的守将", "击败灌江口的妖王", "击退花果山的猴群", "击败花果山的魔将", "穿过乱葬岗的尸群", "击败乱葬岗的恶魔"};

    static byte[][] taskStates = new byte[taskRanks.length][1];

    GameCanvas game;
    Vector lines;

    public Overlay(GameCanvas game) {
        this.game = game;
    }

    public static void reset() {
        taskStates = new byte[taskRanks.length][1];
    }

    // Marks the task of the stage done and shows it
    static void complete(int rank) {
        for (int i = 0; i < taskRanks.length; i++) {
            if (taskRanks[i] == rank && taskStates[i][0] != DONE) {
                taskStates[i][0] = DONE;
                GameCanvas.addEffect(0, 0, (byte) 31, i, 0, 0);
            }
        }
    }

    // The text of a task as lines, wrapped again on the first frame that shows it
    public Vector getLines(int task, boolean first) {
        if (first || lines == null)
            lines = GameScreen.wrapText("任务完成:" + taskTexts[task], 9);
        return lines;
    }

    // Task i's marker in the corner of the view: filled once done
    public void drawSlot(int i) {
        SpriteDraw.enqueueRect(GameScreen.KIND_RECT, Camera.viewX + GameScreen.SCREEN_WIDTH - 12 * (taskStates.length - i), Camera.viewY + 6,
                8, 8, taskStates[i][0] == DONE, 20, 16771679, 101);
    }

    // Marks the boss of this stage while its task is open
    public void draw() {
        for (int i = 0; i < taskRanks.length; i++) {
            if (taskRanks[i] == GameCanvas.gameRank && taskStates[i][0] != DONE && game.enemies != null
                    && game.enemies.length > 0 && game.enemies[0].hp > 0) {
                Player boss = game.enemies[0];
                SpriteDraw.enqueueRect(GameScreen.KIND_RECT, boss.x + boss.width / 2 - 3, boss.y - boss.height - 12, 6, 6, true, 20, 16711680, 101);
            }
        }
    }
}
