package BRANOVIA;

import static BRANOVIA.Game.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * One test for each job the program offers, each through the program's own joins: keys in,
 * MainCanvas, GameScreen, GameHost, LoadingCanvas, Renderer and RecordStorage.
 */
public class JobsTest {

    @Test
    public void job01StartStopsAtTheProtectedResource() throws Exception {
        stop();
        launch("BRANOVIA.MainMidlet");
        // the splash finds no /_bb and ends the MIDlet: the host is back at its launcher
        Thread.sleep(1000);
        assertNotNull(midlet());
        assertFalse(isGame(midlet()));
    }

    @Test
    public void job02SoundPromptSetsAndSavesSound() throws Exception {
        start(false);
        press(SOFT_RIGHT);
        waitFor("the menu screen", () -> screen() != null);
        assertEquals(0, record("BF", -1));
        assertEquals(0, record("SF", -1));
        // yes turns sound on when it is fully off; the next start reads the saved choice
        start(true);
        Object host = singleton("unnamed.GameHost");
        assertFalse((Boolean) call(host, "isBgmOn"));
        press(FIRE);
        waitFor("the menu screen", () -> screen() != null);
        assertTrue((Boolean) call(host, "isBgmOn"));
        assertEquals(1, record("BF", -1));
        assertEquals(100, record("SV", -1));
    }

    @Test
    public void job03LoadingShowsProgressThenTheTitle() throws Exception {
        start(false);
        press(FIRE);
        waitFor("loading", () -> i("gameMode") == 0 && i("subState") == 1);
        Object loader = singleton("unnamed.LoadingCanvas");
        waitFor("progress", () -> (Integer) call(loader, "getProgress") > 0);
        assertEquals("载入图片...", call(loader, "getStatusText"));
        waitFor("the title", () -> i("gameMode") == 1);
        // the sine table comes from data block 0
        int[] sine = (int[]) get(screen(), "sineTable");
        assertEquals(90, sine[90]);
        assertEquals(127, sine[179]);
    }

    @Test
    public void job04TitleAndMainMenu() throws Exception {
        toTitle();
        press(FIRE);
        assertEquals(1, i("menuScreen"));
        // right from entry 1 skips entry 2
        press(RIGHT);
        waitFor("the slide", () -> i("animStep") == 0 && i("cursor") == 1);
        slide(RIGHT);
        assertEquals(3, i("cursor"));
        press(FIRE);
        assertEquals(5, i("menuScreen"));
        press(SOFT_RIGHT);
        assertEquals(1, i("menuScreen"));
        press(SOFT_RIGHT);
        assertEquals(0, i("menuScreen"));
    }

    @Test
    public void job05StageSelect() throws Exception {
        toStageSelect();
        hold(DOWN, 150);
        waitFor("the carousel to rest", () -> i("animPhase") == 0 && !(Boolean) get(screen(), "spinning"));
        assertEquals(1, i("cursor"));
        // stage 1 is locked while CS is 0
        press(FIRE);
        assertEquals(1, i("gameMode"));
        hold(UP, 150);
        waitFor("the carousel to rest", () -> i("animPhase") == 0 && i("cursor") == 0);
        press(FIRE);
        assertEquals(2, i("gameMode"));
        assertEquals(0, i("currentStage"));
        waitFor("stage 0 loaded", 20000, () -> i("gameState") == 10);
    }

    @Test
    public void job05StageSelectBackToTitle() throws Exception {
        toStageSelect();
        press(SOFT_RIGHT);
        waitFor("the title", () -> i("gameMode") == 1 && i("menuScreen") == 0);
    }

    @Test
    public void job06PlayAStage() throws Exception {
        toPlay();
        int[] scroll = (int[]) get(screen(), "scroll");
        waitFor("scrolling and a bonus cell", () -> scroll[2] < -300 && i("bonusCount") > 0);
        assertTrue(i("timeHundredths") + i("timeSeconds") * 100 < 6000);
        waitFor("the second segment", 30000, () -> i("segmentsLeft") == 0);
        waitFor("the boss", 30000, () -> (Boolean) get(screen(), "bossPhase"));
        waitFor("the boss in place", () -> i("bossHealth") > 0 && i("bossEntrance") == 0);
        assertEquals(20, i("bossHealth"));
        // shots from lane 2 hit the boss while its bar is in lane 2; a slow host gets more time
        set(screen(), "timeMinutes", 5);
        long end = System.currentTimeMillis() + 60000;
        while (i("bossHealth") == 20 && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        assertTrue("timeUp " + get(screen(), "timeUp") + ", bar " + i("barLevel"), i("bossHealth") < 20);
        set(screen(), "bossHealth", 1);
        while (i("bossHealth") > 0 && System.currentTimeMillis() < end + 30000) {
            press(FIRE);
        }
        waitFor("the results", 20000, () -> i("gameState") == 3);
        waitFor("the results' wait", 20000, () -> i("resultPhase") == 3);
        press(FIRE);
        waitFor("the total", 20000, () -> i("resultPhase") == 6);
        press(FIRE);
        waitFor("the stage select", 20000, () -> i("gameMode") == 1 && i("menuScreen") == 2);
        assertTrue(record("S0", 0) >= 10000);
        assertEquals(1, record("CS", 0));
        assertEquals(1, i("cursor"));
    }

    @Test
    public void job06AStageMapMayLeaveALaneEmptyAndHaveNoGate() throws Exception {
        Object screen = RulesTest.pausedPlay();
        // one tile in lane 0 at x 10; one cell in each lane but lane 1, the last at x 30; no gate
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream map = new DataOutputStream(bytes);
        int[] tiles = {1, 0, 0, 0, 0};
        int[] cells = {1, 0, 1, 1, 1};
        for (int n : tiles) {
            map.writeInt(n);
        }
        map.writeByte(0);
        map.writeShort(10);
        for (int n : cells) {
            map.writeInt(n);
        }
        for (int x : new int[] {5, 20, 25, 30}) {
            map.writeShort(x);
        }
        map.writeInt(0);
        ((byte[][]) get(singleton("unnamed.LoadingCanvas"), "dataBlocks"))[1] = bytes.toByteArray();
        set(screen, "gameState", 30);
        for (int k = 0; k < 1000 && (i("gameState") == 30 || i("gameState") == 40); k++) {
            call(screen, "tick");
        }
        assertEquals(10, i("gameState"));
        assertEquals(0, ((short[]) get(screen, "gateXs")).length);
        assertEquals(30 << 5, i("segmentLength"));
    }

    @Test
    public void job07InGameMenu() throws Exception {
        toPlay();
        press(SOFT_LEFT);
        assertEquals(1, i("menuPhase"));
        press(FIRE);
        assertEquals(0, i("menuPhase"));
        // the host pausing the MIDlet, another screen over it, opens the menu and stops the music
        MIDlet midlet = (MIDlet) midlet();
        call(midlet, "pauseApp");
        Form form = new Form("");
        Display.getDisplay(midlet).setCurrent(form);
        waitFor("the other screen", () -> form.isShown() && !((Canvas) canvas()).isShown());
        assertEquals(1, i("menuPhase"));
        assertNull(((Object[]) get(singleton("unnamed.GameHost"), "channels"))[0]);
        assertTrue((Boolean) get(canvas(), "paused"));
        // starting it again shows the canvas, which resumes the game
        call(midlet, "startApp");
        waitFor("the canvas", () -> ((Canvas) canvas()).isShown() && !form.isShown());
        assertFalse((Boolean) get(canvas(), "paused"));
        waitFor("the menu's first frame", () -> i("animPhase") == 0);
        // a pause and a start while the splash is shown, before the canvas is made, change nothing
        Object canvas = canvas();
        set(midlet, "canvas", null);
        call(midlet, "pauseApp");
        call(midlet, "startApp");
        set(midlet, "canvas", canvas);
        slide(RIGHT);
        slide(RIGHT);
        press(FIRE);
        waitFor("the stage select", 20000, () -> i("gameMode") == 1 && i("menuScreen") == 2);
    }

    @Test
    public void job08GameOverInAPit() throws Exception {
        toPlay();
        // lane 4 holds a pit
        hold(DOWN, 600);
        waitFor("lane 4", () -> i("laneStep") == 12);
        waitFor("the game over prompt", 20000, () -> (Boolean) get(screen(), "endingShown") && i("animPhase") == 0);
        assertEquals(0, i("scrollSpeed"));
        press(FIRE);
        // the start transition (2) runs a few frames before play (1)
        assertTrue(i("gameState") == 2 || i("gameState") == 1);
        assertFalse((Boolean) get(screen(), "endingShown"));
        assertEquals(6, i("laneStep"));
    }

    @Test
    public void job09Tutorial() throws Exception {
        toStageSelect();
        press(FIRE);
        waitFor("the tutorial", 20000, () -> i("gameState") == 10);
        // it cannot be skipped while CS is 0
        press(SOFT_LEFT);
        assertEquals(10, i("gameState"));
        waitFor("the start transition", 20000, () -> i("gameState") == 2);
    }

    /** Writes records as an earlier play would have, and starts again with them. */
    static void startWithRecords(String... keysAndValues) throws Exception {
        start(false);
        Object storage = singleton("unnamed.RecordStorage");
        for (int k = 0; k < keysAndValues.length; k += 2) {
            call(storage, "setInt", keysAndValues[k], Integer.parseInt(keysAndValues[k + 1]));
        }
        call(storage, "save");
        start(true);
        press(FIRE);
        waitFor("the title", () -> i("gameMode") == 1 && i("menuScreen") == 0 && i("animStep") == 0);
    }

    @Test
    public void job10Ending() throws Exception {
        startWithRecords("CS", "7");
        titleToStageSelect();
        hold(UP, 150);
        waitFor("stage 7", () -> i("animPhase") == 0 && i("cursor") == 7);
        press(FIRE);
        waitFor("play", 30000, () -> i("gameState") == 1);
        // past the two segments and the boss, to stage 7's results
        set(screen(), "segmentsLeft", -1);
        waitFor("the boss in place", () -> (Boolean) get(screen(), "bossPhase") && i("bossHealth") > 0 && i("bossEntrance") == 0);
        set(screen(), "bossHealth", 0);
        waitFor("the results' wait", 30000, () -> i("gameState") == 3 && i("resultPhase") == 3);
        press(FIRE);
        waitFor("the total", 20000, () -> i("resultPhase") == 6);
        press(FIRE);
        waitFor("the ending", 30000, () -> i("gameState") == 20);
        waitFor("the ending's last line", 60000, () -> (Boolean) get(screen(), "endingFinished"));
        press(SOFT_LEFT);
        waitFor("the title", () -> i("gameMode") == 1 && i("menuScreen") == 0);
    }

    @Test
    public void job11Records() throws Exception {
        startWithRecords("S3", "4321", "T3", "15025");
        press(FIRE);
        slide(RIGHT);
        press(FIRE);
        assertEquals(3, i("menuScreen"));
        assertEquals(4321, ((int[]) get(screen(), "stageScores"))[3]);
        assertEquals(15025, ((int[]) get(screen(), "bestTimes"))[3]);
        press(RIGHT);
        waitFor("page 1", () -> i("animPhase") == 0 && i("cursor") == 1);
        press(LEFT);
        waitFor("page 0", () -> i("animPhase") == 0 && i("cursor") == 0);
        press(LEFT);
        waitFor("page 8", () -> i("animPhase") == 0 && i("cursor") == 8);
        press(SOFT_RIGHT);
        assertEquals(1, i("menuScreen"));
        assertEquals(1, i("cursor"));
    }

    @Test
    public void job12OptionsAreSavedAndReadBack() throws Exception {
        toOptions();
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(SOFT_RIGHT);
        assertEquals(3, i("cursor"));
        start(true);
        Object host = singleton("unnamed.GameHost");
        assertFalse((Boolean) call(host, "isBgmOn"));
        assertTrue((Boolean) call(host, "isSfxOn"));
        assertFalse((Boolean) call(host, "isVibrateOn"));
        assertEquals(60, stat("unnamed.GameHost", "volume"));
    }

    @Test
    public void job13HelpAndAbout() throws Exception {
        toTitle();
        press(FIRE);
        for (int k = 0; k < 3; k++) {
            slide(RIGHT);
        }
        press(FIRE);
        assertEquals(6, i("menuScreen"));
        Object renderer = singleton("unnamed.Renderer");
        assertEquals("操作说明", ((String[]) get(renderer, "lines"))[0]);
        hold(DOWN, 600);
        assertTrue((Integer) get(renderer, "scrollOffset") > 0);
        press(SOFT_RIGHT);
        assertEquals(1, i("menuScreen"));
        assertEquals(4, i("cursor"));
        assertNull(call(singleton("unnamed.LoadingCanvas"), "getString", 8));
        slide(RIGHT);
        press(FIRE);
        assertEquals(7, i("menuScreen"));
        assertEquals("关于", ((String[]) get(renderer, "lines"))[0]);
        press(SOFT_RIGHT);
        assertEquals(5, i("cursor"));
    }

    @Test
    public void job14Exit() throws Exception {
        toTitle();
        press(FIRE);
        // left from entry 0 wraps to the exit entry
        slide(LEFT);
        press(FIRE);
        assertEquals(8, i("menuScreen"));
        press(FIRE);
        assertEquals(1, i("menuScreen"));
        assertEquals(6, i("cursor"));
        press(FIRE);
        press(RIGHT);
        waitFor("the slide", () -> i("animStep") == 0 && i("cursor") == 1);
        Class<?> host = cls("unnamed.GameHost");
        Class<?> loader = cls("unnamed.LoadingCanvas");
        press(FIRE);
        waitFor("the MIDlet to end", () -> !isGame(midlet()));
        assertNull(host.getMethod("getInstance").invoke(null));
        assertNull(loader.getMethod("getInstance").invoke(null));
    }

    @Test
    public void job15SoundAndVibration() throws Exception {
        toStageSelect(FIRE);
        // the carousel's music plays on channel 0
        Object host = singleton("unnamed.GameHost");
        waitFor("the carousel's music", () -> ((int[]) get(host, "channelSounds"))[0] == 0);
        Object music = ((Object[]) get(host, "channels"))[0];
        assertNotNull(get(music, "player"));
        assertTrue((Boolean) get(music, "looping"));
        press(FIRE);
        waitFor("the tutorial", 20000, () -> i("gameState") == 10);
        // the lamp sequence of the tutorial vibrates continuously
        Object vibration = get(host, "vibration");
        waitFor("vibration", 20000, () -> (Integer) get(vibration, "pulsesLeft") == -1 && (Boolean) get(vibration, "vibrating"));
        waitFor("vibration to end", 20000, () -> (Integer) get(vibration, "pulsesLeft") == 0);
    }
}
