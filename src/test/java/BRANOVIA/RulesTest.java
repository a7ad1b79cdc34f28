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
            waitFor("the slide", () -> i("endingPhase") == 0 && i("endingStep") == 0);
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
        waitFor("the menu's first frame", () -> i("endingPhase") == 0);
        press(LEFT);
        waitFor("the slide", () -> i("endingPhase") == 0);
        assertEquals(3, i("cursor"));
        press(RIGHT);
        waitFor("the slide", () -> i("endingPhase") == 0);
        assertEquals(0, i("cursor"));
        press(SOFT_RIGHT);
        assertEquals(0, i("menuPhase"));
        assertEquals(1, i("gameState"));
    }

    @Test
    public void resultsKeepTheBestTotalAndUnlockTheNextStage() throws Exception {
        Object screen = pausedPlay();
        set(screen, "gameState", 3);
        set(screen, "checksum", 0);
        set(screen, "currentStage", 0);
        ints(screen, "amounts")[0] = 0;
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
            set(screen, "bonusA", 6);
            set(screen, "bonusTimerLong", cls("unnamed.LoadingCanvas").getMethod("currentTime").invoke(null));
            set(screen, "baseScore", r[0]);
            set(screen, "bonusCount", r[1]);
            set(screen, "accuracyValue", r[2]);
            set(screen, "elapsedSeconds", r[3]);
            set(screen, "combo2", r[4]);
            call(screen, "tick");
            assertEquals(r[5], ints(screen, "amounts")[0]);
            assertEquals(r[6], ints(screen, "bestTimes")[0]);
        }
        assertEquals(1, i("checksum"));
        assertEquals(1, i("cursor"));
        // stage 7 unlocks nothing further and the cursor wraps to stage 0
        set(screen, "currentStage", 7);
        set(screen, "checksum", 7);
        call(screen, "tick");
        assertEquals(7, i("checksum"));
        assertEquals(0, i("cursor"));
    }

    @Test
    public void timerBorrowsDownToTimeUp() throws Exception {
        Object screen = pausedPlay();
        set(screen, "accuracyValue", 1);
        set(screen, "elapsedSeconds", 0);
        set(screen, "combo2", 5);
        call(screen, "updateGame");
        assertEquals(0, i("accuracyValue"));
        assertEquals(59, i("elapsedSeconds"));
        assertEquals(95, i("combo2"));
        assertFalse((Boolean) get(screen, "dirty"));
        set(screen, "elapsedSeconds", 0);
        set(screen, "combo2", 5);
        call(screen, "updateGame");
        assertTrue((Boolean) get(screen, "dirty"));
        assertEquals(0, i("accuracyValue") + i("elapsedSeconds") + i("combo2"));
    }

    @Test
    public void setLevelPerKind() throws Exception {
        Object screen = pausedPlay();
        // {kind, bias, lives}
        int[][] kinds = {{0, 60, 20}, {2, 63, 20}, {4, 66, 40}, {7, 58, 40}};
        for (int[] k : kinds) {
            call(screen, "setLevel", k[0]);
            assertEquals(k[1], i("bias"));
            assertEquals(k[2], i("lives"));
            assertEquals(k[0], i("cursorKind"));
            assertEquals(260, i("ammo"));
        }
        // kind 6 keeps the kind before it
        call(screen, "setLevel", 6);
        assertEquals(58, i("bias"));
        assertEquals(7, i("cursorKind"));
    }

    @Test
    public void aShotBreaksAGateInItsLane() throws Exception {
        Object screen = pausedPlay();
        // the stage's gate stands in lane 3 (position 6); bring it into view, the player in lane 2
        ((short[]) get(screen, "gateXs"))[0] = (short) (-(ints(screen, "scroll")[2] / 32) + 4);
        assertEquals(6, ((byte[]) get(screen, "gateSpeeds"))[0]);
        int centre = (((short[]) get(screen, "gateXs"))[0] << 5) + ints(screen, "scroll")[2] + 20;
        ((boolean[]) get(screen, "bonusVisible"))[0] = true;
        ints(screen, "bonusY2")[0] = 67 + 3 * 20;
        set(screen, "bulletSpeedAtFire", i("scrollSpeed"));
        ints(screen, "bonusX2")[0] = centre - 35 - 6;
        int score = i("baseScore");
        call(screen, "updateGame");
        assertFalse(((boolean[]) get(screen, "bonusVisible"))[0]);
        assertEquals(1, ((byte[]) get(screen, "bufferB"))[0]);
        assertEquals(score + 100, i("baseScore"));
    }

    @Test
    public void theLaneGlidesOneStepAFrameToTheNextLane() throws Exception {
        Object screen = pausedPlay();
        set(screen, "beatSlot", 5);
        set(screen, "cursorRow", 6);
        call(screen, "updateGame");
        assertEquals(4, i("beatSlot"));
        call(screen, "updateGame");
        assertEquals(3, i("beatSlot"));
        assertEquals(3, i("cursorRow"));
        set(screen, "beatSlot", 7);
        call(screen, "updateGame");
        call(screen, "updateGame");
        assertEquals(9, i("beatSlot"));
        assertEquals(9, i("cursorRow"));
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
