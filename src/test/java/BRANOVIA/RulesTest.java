package BRANOVIA;

import static BRANOVIA.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The rules the jobs rest on. Keys drive the menus; the play rules run single frames of the
 * GameScreen from the test while MainCanvas is paused, so the game loop leaves the screen alone.
 */
public class RulesTest {

    /** A fresh stage 0 in play, its loop paused through MainCanvas's own flag. */
    static Object pausedPlay() throws Exception {
        toPlay();
        set(canvas(), "paused", true);
        Thread.sleep(200);
        return screen();
    }

    static int[] ints(Object o, String name) throws Exception {
        return (int[]) get(o, name);
    }

    @Test
    public void mainMenuSkipsEntryTwoBothWaysAndWraps() throws Exception {
        toTitle();
        press(FIRE);
        int[][] moves = {{LEFT, 6}, {RIGHT, 0}, {RIGHT, 1}, {RIGHT, 3}, {LEFT, 1}};
        for (int[] move : moves) {
            press(move[0]);
            waitFor("the slide", () -> i("animPhase") == 0 && i("animStep") == 0);
            assertEquals(move[1], i("cursor"));
        }
    }

    @Test
    public void optionsWrapAndStepTheVolume() throws Exception {
        toOptions();
        press(UP);
        assertEquals(3, i("cursor"));
        press(DOWN);
        assertEquals(0, i("cursor"));
        press(DOWN);
        press(DOWN);
        // 100, 60, 20, then back to 100
        int[] steps = {60, 20, 100};
        for (int volume : steps) {
            press(FIRE);
            assertEquals(volume, stat("unnamed.GameHost", "volume"));
        }
        assertEquals(100, record("SV", -1));
    }

    @Test
    public void inGameMenuWrapsAndTheBackKeyResumes() throws Exception {
        toPlay();
        press(SOFT_LEFT);
        waitFor("the menu's first frame", () -> i("animPhase") == 0);
        press(LEFT);
        waitFor("the slide", () -> i("animPhase") == 0);
        assertEquals(3, i("cursor"));
        press(RIGHT);
        waitFor("the slide", () -> i("animPhase") == 0);
        assertEquals(0, i("cursor"));
        press(SOFT_RIGHT);
        assertEquals(0, i("menuPhase"));
        assertEquals(1, i("gameState"));
    }

    @Test
    public void resultsKeepTheBestTotalAndUnlockTheNextStage() throws Exception {
        Object screen = pausedPlay();
        set(screen, "gameState", 3);
        set(screen, "unlockedStage", 0);
        set(screen, "currentStage", 0);
        ints(screen, "stageScores")[0] = 0;
        ints(screen, "bestTimes")[0] = 0;
        // {base score, bonus count, minutes, seconds, hundredths, total, best time kept}
        int[][] rounds = {
            {1000, 3, 1, 20, 45, 9190, 8045},
            // the same total from a later time replaces the best time
            {1000, 3, 0, 80, 49, 9190, 8049},
            // the same total from an earlier time does not
            {1000, 3, 1, 20, 40, 9190, 8049},
            // a lower total changes nothing
            {0, 0, 0, 0, 0, 9190, 8049},
        };
        for (int[] r : rounds) {
            set(screen, "resultPhase", 6);
            set(screen, "resultWaitStart", cls("unnamed.LoadingCanvas").getMethod("currentTime").invoke(null));
            set(screen, "baseScore", r[0]);
            set(screen, "bonusCount", r[1]);
            set(screen, "timeMinutes", r[2]);
            set(screen, "timeSeconds", r[3]);
            set(screen, "timeHundredths", r[4]);
            call(screen, "tick");
            assertEquals(r[5], ints(screen, "stageScores")[0]);
            assertEquals(r[6], ints(screen, "bestTimes")[0]);
        }
        assertEquals(1, i("unlockedStage"));
        assertEquals(1, i("cursor"));
        // stage 7 unlocks nothing further and the cursor wraps to stage 0
        set(screen, "currentStage", 7);
        set(screen, "unlockedStage", 7);
        call(screen, "tick");
        assertEquals(7, i("unlockedStage"));
        assertEquals(0, i("cursor"));
    }

    @Test
    public void timerBorrowsDownToTimeUp() throws Exception {
        Object screen = pausedPlay();
        set(screen, "timeMinutes", 1);
        set(screen, "timeSeconds", 0);
        set(screen, "timeHundredths", 5);
        call(screen, "updateGame");
        assertEquals(0, i("timeMinutes"));
        assertEquals(59, i("timeSeconds"));
        assertEquals(95, i("timeHundredths"));
        assertFalse((Boolean) get(screen, "timeUp"));
        set(screen, "timeSeconds", 0);
        set(screen, "timeHundredths", 5);
        call(screen, "updateGame");
        assertTrue((Boolean) get(screen, "timeUp"));
        assertEquals(0, i("timeMinutes") + i("timeSeconds") + i("timeHundredths"));
    }

    @Test
    public void setLevelPerKind() throws Exception {
        Object screen = pausedPlay();
        // {kind, bossYOffset, bossHealth}
        int[][] kinds = {{0, 60, 20}, {2, 63, 20}, {4, 66, 40}, {7, 58, 40}};
        for (int[] k : kinds) {
            call(screen, "setLevel", k[0]);
            assertEquals(k[1], i("bossYOffset"));
            assertEquals(k[2], i("bossHealth"));
            assertEquals(k[0], i("attackKind"));
            assertEquals(260, i("bossX"));
        }
        // kind 6 keeps the kind before it
        call(screen, "setLevel", 6);
        assertEquals(58, i("bossYOffset"));
        assertEquals(7, i("attackKind"));
    }

    @Test
    public void aShotBreaksAGateInItsLane() throws Exception {
        Object screen = pausedPlay();
        // the stage's gate stands in lane 3 (position 6); bring it into view, the player in lane 2
        ((short[]) get(screen, "gateXs"))[0] = (short) (-(ints(screen, "scroll")[2] / 32) + 4);
        assertEquals(6, ((byte[]) get(screen, "gatePositions"))[0]);
        int centre = (((short[]) get(screen, "gateXs"))[0] << 5) + ints(screen, "scroll")[2] + 20;
        ((boolean[]) get(screen, "shotActive"))[0] = true;
        ints(screen, "shotY")[0] = 67 + 3 * 20;
        set(screen, "shotSpeedAtFire", i("scrollSpeed"));
        ints(screen, "shotX")[0] = centre - 35 - 6;
        int score = i("baseScore");
        call(screen, "updateGame");
        assertFalse(((boolean[]) get(screen, "shotActive"))[0]);
        assertEquals(1, ((byte[]) get(screen, "gateHits"))[0]);
        assertEquals(score + 100, i("baseScore"));
    }

    @Test
    public void theLaneGlidesOneStepAFrameToTheNextLane() throws Exception {
        Object screen = pausedPlay();
        set(screen, "laneStep", 5);
        set(screen, "targetStep", 6);
        call(screen, "updateGame");
        assertEquals(4, i("laneStep"));
        call(screen, "updateGame");
        assertEquals(3, i("laneStep"));
        assertEquals(3, i("targetStep"));
        set(screen, "laneStep", 7);
        call(screen, "updateGame");
        call(screen, "updateGame");
        assertEquals(9, i("laneStep"));
        assertEquals(9, i("targetStep"));
    }

    @Test
    public void loaderKeepsRequestedResourcesAndDropsReleasedOnes() throws Exception {
        pausedPlay();
        Object loader = singleton("unnamed.LoadingCanvas");
        int[] states = (int[]) get(loader, "imageStates");
        int loaded = 0;
        int unloaded = 0;
        for (int k = 0; k < states.length; k++) {
            if (states[k] == 2) {
                loaded = k;
            } else if (states[k] == 0) {
                unloaded = k;
            }
        }
        // a release taken back before the next load keeps the image
        call(loader, "releaseImage", loaded);
        assertEquals(3, states[loaded]);
        call(loader, "requestImage", loaded);
        assertEquals(2, states[loaded]);
        // releasing what is not loaded does nothing
        call(loader, "releaseImage", unloaded);
        assertEquals(0, states[unloaded]);
        call(loader, "requestImage", unloaded);
        assertEquals(1, states[unloaded]);
        call(loader, "releaseImage", loaded);
        assertEquals(0, call(loader, "getProgress"));
        int progress = 0;
        while ((Integer) call(loader, "advance") != 1) {
            int now = (Integer) call(loader, "getProgress");
            assertTrue(now >= 0 && now <= 100);
            progress = Math.max(progress, now);
        }
        assertEquals(100, progress);
        assertEquals(2, states[unloaded]);
        assertNotNull(call(loader, "getImage", unloaded));
        assertEquals(0, states[loaded]);
        assertNull(call(loader, "getImage", loaded));
    }

    @Test
    public void setTextBreaksAtBarsAndWrapsLongLines() throws Exception {
        toTitle();
        set(canvas(), "paused", true);
        Object renderer = singleton("unnamed.Renderer");
        Object loader = singleton("unnamed.LoadingCanvas");
        Font font = (Font) get(renderer, "font");
        StringBuilder line = new StringBuilder();
        while (font.stringWidth(line.toString()) <= 115) {
            line.append('x');
        }
        // a punctuation mark at the wrap point goes down with the character before it
        int wrap = line.length();
        line.append("。xxx");
        ((String[]) get(loader, "strings"))[1] = "ab||" + line + "|c|";
        call(renderer, "setText", 1, 180, 165);
        String[] lines = (String[]) get(renderer, "lines");
        assertEquals("ab", lines[0]);
        assertEquals("", lines[1]);
        assertEquals(line.substring(0, wrap - 1), lines[2]);
        assertEquals(line.substring(wrap - 1), lines[3]);
        assertEquals("c", lines[4]);
    }
}
