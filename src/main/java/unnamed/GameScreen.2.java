/*
 * Runs one screen's per-frame state machine: tick() switches on gameState and moves the screen
 * through stage loading (30, then 40), a stage-start transition (2), play with a four-entry menu
 * (1), stage-clear results and ending (3), the tutorial (10) and the intro (20). Each call does
 * one small step and returns, so every multi-frame sequence is spread over counters that persist
 * between calls, such as fadeCounter, carOffset, endingStep and animX to animW. Several of these
 * counters are reused with different meanings in different phases. Resources are queued through
 * keys2 in state 30 and consumed in state 40 once loading reports completion.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenBase {

/**
 * Advances exactly one frame of the phase selected by gameState; phases hand over by assigning
 * gameState or nextState, so the next call picks up the new phase.
 */
private void tick() {
    switch (gameState) {
    case 20:
        updateIntro();
        break;
    case 10:
        updateTutorial();
        break;
    case 1:
        active = true;
        // menuPhase 0 runs play, 1 runs the four-entry menu below, and 2 runs the options screen
        // through handleOptions.
        switch (menuPhase) {
        case 0:
            updateGame();
            break;
        case 1:
            // While a slide is running, input is ignored and endingStep moves 30 per tick toward
            // zero in the direction given by endingPhase. For example, after key 8 it goes 240,
            // 210, ... 30, 0, which takes 8 ticks; after key 2 it goes from -240 up by 30 in the
            // same way.
            if (endingPhase != 0 || endingStep != 0) {
                endingStep -= 30 * endingPhase;
                if (endingPhase > 0)
                {
                    // Once zero is reached or crossed, both values are reset, which is what lets
                    // the next tick read input again.
                    if (endingStep <= 0) {
                        endingStep = 0;
                        endingPhase = 0;
                    }
                }
                else
                if (endingStep >= 0) {
                    endingStep = 0;
                    endingPhase = 0;
                }
            } else
            if (KeyInput.isKeyPressed(48)) {
                // Entry 0 resumes play, 1 opens the options, 2 releases resources and hands over
                // to state 9 through nextState with gameMode 1, and 3 calls resetToTitle.
                switch (cursor) {
                case 0:
                    menuPhase = 0;
                    showMessage(5, 0);
                    sound.replayLast();
                    endingPhase = 1;
                    endingStep = 0;
                    break;

                case 1:
                    menuPhase = 2;
                    showMessage(2, 3);
                    break;

                case 2:
                    gameMode = 1;
                    releaseResources();
                    configureKeys();
                    nextState = 9;
                    showMessage(0, 0);
                    break;

                case 3:
                    resetToTitle();
                    break;

                }
                cursor = 0;
            } else
            if (KeyInput.isKeyPressed(2)) {
                // Moving up wraps from entry 0 to entry 3 and starts a slide from -240.
                cursor--;
                endingPhase = -1;
                endingStep = -240;
                if (cursor < 0) {
                    cursor = 3;
                }
            } else
            if (KeyInput.isKeyPressed(8)) {
                cursor++;
                endingPhase = 1;
                endingStep = 240;
                if (cursor > 3) {
                    cursor = 0;
                }
            } else
            if (KeyInput.isKeyPressed(64)) {
                menuPhase = 0;
                showMessage(5, 0);
                endingPhase = 1;
                endingStep = 0;
                sound.replayLast();
            }
            break;

        case 2:
            // handleOptions returning true closes the options and puts the cursor back on the
            // options entry.
            if (handleOptions()) {
                menuPhase = 1;
                showMessage(2, 3);
                cursor = 1;
            }
            break;
        }
        break;
    case 2:
        // menuIndex steps through 0, 1, 2, 3, 4, -1 and then 100. Step 0 raises fadeCounter by 50
        // and clamps it at 240, giving 50, 100, 150, 200, 240, which takes 5 ticks.
        if (menuIndex == 0) {
            if (fadeCounter < 240) {
                fadeCounter += 50;
                if (fadeCounter > 240)
                    fadeCounter = 240;
            }
            if (fadeCounter == 240) {
                fadeCounter = 0;
                menuIndex = 1;
            }
        } else if (menuIndex == -1) {
            // There is no clamp here; 200 + 50 = 250 satisfies the >= test and ends the step.
            if (fadeCounter < 240)
                fadeCounter += 50;
            if (fadeCounter >= 240) {
                fadeCounter = 0;
                menuIndex = 100;
            }
        } else if (menuIndex == 1) {
            // In steps 1 and 4, fadeCounter counts plain ticks, and > 4 means a hold of five
            // ticks.
            fadeCounter++;
            if (fadeCounter > 4) {
                fadeCounter = 0;
                menuIndex = 2;
            }
        } else
        if (menuIndex == 2) {
            // carOffset reaches 240 first; only then does fadeCounter rise. After both sit at 240,
            // delay must exceed 5, which adds six more ticks before step 3.
            if (carOffset < 240) {
                carOffset += 50;
            }
            if (carOffset > 240)
                carOffset = 240;
            if (carOffset == 240 && fadeCounter < 240)
                fadeCounter += 50;
            if (fadeCounter > 240)
                fadeCounter = 240;
            if (fadeCounter == 240)
                delay++;
            if (delay > 5) {
                delay = 0;
                fadeCounter = 0;
                carOffset = 0;
                menuIndex = 3;
            }
        } else
        if (menuIndex == 3) {
            carOffset += 50;
            fadeCounter += 50;
            if (fadeCounter > 240) {
                fadeCounter = 240;
                fadeCounter = 0;
                carOffset = 0;
                menuIndex = 4;
            }
        } else
        if (menuIndex == 4) {
            fadeCounter++;
            if (fadeCounter > 4) {
                fadeCounter = 0;
                menuIndex = -1;
            }
        }
        // This is tested after the chain so that the tick on which step -1 sets 100 starts play in
        // the same call.
        if (menuIndex == 100) {
            frame = 0;
            gameState = 1;
            menuPhase = 0;
            showMessage(5, 0);
            scrollSpeed = 5;
            elapsed = 0;
            bestTime = 20;
            menuIndex = 0;
            carOffset = 0;
            System.gc();
            endingPhase = 1;
            endingStep = 0;
            // Stages 0 to 3 play music 0 and later stages play music 1, matching the sounds
            // requested in state 30.
            if (currentStage < 4) {
                sound.playMusic(0, true);
            } else {
                sound.playMusic(1, true);
            }
        }
        break;
    case 3:
        // bonusA runs the results and ending phases 0 to 13. Unless a phase returns, every tick
        // also falls through to the scroll update below, so the backdrop keeps moving during
        // results.
        if (bonusA == 0) {
            animX += 50;
            if (animX > 240) {
                animX = 240;
                bonusA = 1;
            }
        } else
        if (bonusA == 1) {
            animY++;
            if (animY > 4) {
                animY = 0;
                animX = 0;
                bonusA = 2;
            }
        } else
        if (bonusA == 2) {
            // The four counters fill in a cascade: each rises by 50 only once the one before it
            // has reached 240. Because animW is tested before it is updated, the phase ends on the
            // tick after animW reaches 240.
            if (animX < 240)
                animX += 50;
            if (animW == 240)
                bonusA = 3;
            if (animX >= 240) {
                animX = 240;
                if (animY < 240)
                    animY += 50;
            }
            if (animY >= 240) {
                animY = 240;
                if (animZ < 240)
                    animZ += 50;
            }
            if (animZ >= 240) {
                animZ = 240;
                if (animW < 240)
                    animW += 50;
            }
            if (animW >= 240)
                animW = 240;
            if (bonusA == 3) {
                animX = 0;
                animY = 0;
                animZ = 0;
                animW = 0;
                showMessage(4, 0);
                // This timestamp starts the wait in phase 3, which ends on key 48 or once more
                // than 5000 has elapsed on ResourceLoader.currentTime.
                bonusTimerLong = ResourceLoader.currentTime();
            }
        } else
        if (bonusA == 3) {
            bonusTimerLong2 = ResourceLoader.currentTime();
            if (bonusTimerLong2 - bonusTimerLong <= 5000L) {
                if (KeyInput.isKeyPressed(48)) {
                    bonusA = 4;
                    showMessage(0, 0);
                }
            } else {
                bonusA = 4;
                showMessage(0, 0);
            }
        } else
        if (bonusA == 4) {
            // animY starts rising only after animX passes 100. animX goes 50, 100, 150, so animY
            // first rises on tick 3 and passes 240 on tick 7.
            animX += 50;
            if (animX > 100)
                animY += 50;
            if (animY > 240) {
                bonusA = 5;
                animX = 0;
                animY = 0;
            }
        } else
        if (bonusA == 5) {
            // animY goes 4, 7, so this phase ends on its second tick, and both counters are reset.
            if (animX < 33) {
                animX += 10;
                if (animX > 33)
                    animX = 33;
            }
            if (animY < 7) {
                animY += 4;
                if (animY > 7)
                    animY = 7;
            }
            if (animY == 7) {
                bonusA = 6;
                animX = 0;
                animY = 0;
                bonusTimerLong = ResourceLoader.currentTime();
                showMessage(4, 0);
            }
        } else
        if (bonusA == 6) {
            // The stage total is baseScore + bonusCount*50 + (accuracyValue*600 +
            // elapsedSeconds*10 + combo2/10)*10. For example, baseScore 1000, bonusCount 3,
            // accuracyValue 1, elapsedSeconds 20 and combo2 45 give 1000 + 150 + 804*10 = 9190.
            int i = bonusCount * 50;
            int j = accuracyValue * 60 * 10;
            int k = elapsedSeconds * 10;
            int l = combo2 / 10;
            int i1 = ((j + k) + l) * 10;
            int j1 = baseScore + i + i1;
            // A higher total replaces the stage record. On a tie, the larger packed value
            // accuracyValue*6000 + elapsedSeconds*100 + combo2 is kept; this is 8045 for the
            // example above. The phase repeats every tick until it exits, but the same inputs give
            // the same result.
            if (amounts[currentStage] < j1) {
                amounts[currentStage] = j1;
                bestTimes[currentStage] = accuracyValue * 60 * 100 + elapsedSeconds * 100 + combo2;
            } else
            if (amounts[currentStage] == j1 && bestTimes[currentStage] < accuracyValue * 60 * 100 + elapsedSeconds * 100 + combo2)
                bestTimes[currentStage] = accuracyValue * 60 * 100 + elapsedSeconds * 100 + combo2;
            // The cursor is preset to the next stage, and stage 7 wraps to 0.
            cursor = (currentStage + 1) % 8;
            // checksum only grows, at most to 7, and records the furthest stage index reached. For
            // example, clearing stage 2 raises it to 3 if it was lower.
            if (currentStage + 1 > checksum && currentStage < 7)
                checksum = currentStage + 1;
            bonusTimerLong2 = ResourceLoader.currentTime();
            if (bonusTimerLong2 - bonusTimerLong > 5000L || KeyInput.isKeyPressed(48))
            {
                // The state is saved before anything else, so the record and checksum updated
                // above are stored on both exit paths.
                saveState();
                animX = 0;
                // Clearing any stage but 7 hands over to state 9 in the same way as menu entry 2;
                // stage 7 goes on to ending phases 7 to 13.
                if (currentStage != 7)
                {
                    bonusA = 0;
                    showMessage(0, 0);
                    gameMode = 1;
                    releaseResources();
                    configureKeys();
                    nextState = 9;
                    return;
                }
                bonusA = 7;
                showMessage(0, 0);
            }
        } else
        if (bonusA == 7) {
            animX += 50;
            if (animX > 240) {
                animX = 240;
                bonusA = 8;
            }
            // The counter is cleared on the same tick it completes, so phase 8 starts counting
            // from zero.
            if (bonusA == 8)
                animX = 0;
        } else
        if (bonusA == 8) {
            animY++;
            if (animY > 4) {
                animY = 0;
                animX = 0;
                bonusA = 9;
            }
        } else
        if (bonusA == 9) {
            if (animX < 240)
                animX += 50;
            if (animX >= 240) {
                animX = 0;
                bonusA = 10;
            }
        } else
        if (bonusA == 10) {
            // animX counts plain ticks here, and >= 10 means a hold of ten ticks.
            animX++;
            if (animX >= 10) {
                animX = 0;
                bonusA = 11;
            }
        } else
        if (bonusA == 11) {
            if (animX < 240)
                animX += 50;
            if (animX >= 240) {
                animX = 0;
                bonusA = 12;
            }
        } else
        if (bonusA == 12) {
            animY++;
            if (animY > 4) {
                animY = 0;
                animX = 0;
                bonusA = 13;
            }
        } else
        if (bonusA == 13) {
            animX += 50;
            if (animX > 240) {
                animX = 0;
                bonusA = 0;
                gameState = 20;
                endingPhase = 0;
                endingStep = 0;
                // The intro starts with playerX = 32 + 6*3 = 50 and playerY 114, then hands over
                // to state 20.
                playerStep = 6;
                playerStepY = 6;
                playerY = 114;
                playerX = 32 + playerStep * 3;
                return;
            }
        }
        // the scroll layers advance on every other tick only
        if (scrollTick == 0) {
            frame++;
            // frame % 20 is 0 to 19, and halving it gives 0 to 9, so animFrame2 cycles through 62
            // to 71. Because this only runs on every other tick, each value is shown for four
            // ticks.
            animFrame2 = 62 + (frame % 20) / 2;
            // Layer 0 moves at a tenth of scrollSpeed. Below a speed of 10 that rounds to zero, so
            // it instead moves one step on odd frames; layers 1 and 2 move at full speed.
            scroll[0] -= scrollSpeed / 10;
            if (scrollSpeed / 10 == 0 && frame % 2 == 1) {
                scroll[0]--;
            }
            scroll[1] -= scrollSpeed;
            scroll[2] -= scrollSpeed;
        }
        scrollTick = (scrollTick + 1) % 2;
        break;
    case 30:
        // Resets every per-stage value and only queues the resources with keys2. The actual
        // loading happens through keys2.advance() in state 40.
        bestScores = null;
        bestScores = new int[5];
        bonusMode = false;
        finished2 = false;
        currentLevel = 0;
        scroll[0] = 0;
        scroll[1] = 0;
        scroll[2] = 0;
        jumpCounter = 0;
        fallCounter = 0;
        holdCounter = 0;
        hitTimer = 0;
        deathTimer = 0;
        goalX = 0;
        // The enemy arrays hold 10 slots, and the item, bullet and explosion arrays hold 6 each.
        enemyAlive = new boolean[10];
        enemyType = new byte[10];
        enemyX = new int[10];
        enemyDirection = new byte[10];
        enemyDir = new byte[10];
        itemActive = new boolean[6];
        itemType = new byte[6];
        delays = new int[6];
        bulletActive = new boolean[6];
        bulletX = new int[6];
        bulletType = new byte[6];
        explosionActive = new boolean[6];
        explosionX = new int[6];
        explosionFrame = new byte[6];
        baseScore = 0;
        score = 0;
        scroll[0] = 0;
        scroll[1] = 0;
        scroll[2] = 0;
        bestTime = 0;
        scrollSpeed = 0;
        animFrame2 = 0;
        cursorCol = 0;
        focus = 0;
        comboCount = 0;
        bonusX2 = new int[5];
        bonusY2 = new int[5];
        bonusVisible = new boolean[5];
        for (int i = 0; i < 5; i++)
        {
            bonusX2[i] = 0;
            bonusY2[i] = 0;
            bonusVisible[i] = false;
        }

        bulletSpeedAtFire = 0;
        // The previous stage's map arrays are dropped before System.gc() so their memory can be
        // reclaimed before loading.
        columnKind = null;
        columnPosX = null;
        cellX = null;
        cellDone = null;
        blinkTimer = null;
        bufferB = null;
        gateTypes = null;
        gateXs = null;
        gateWidths = null;
        gateHeights = null;
        gateFlags = null;
        bufferB = null;
        gateOpen = null;
        gateSpeeds = null;
        bufferSize = 0;
        mapHeight = 0;
        columnCount = null;
        hiScores = null;
        columnCount = new int[5];
        hiScores = new int[5];
        System.gc();
        releaseResources();
        // The frame delay stays at 10 while loading and is set back to 100 once loading completes.
        KeyInput.frameDelay = 10;
        int k = currentStage;
        if (currentStage == 7)
            k = 6;
        keys2.requestImage(8);
        keys2.requestImage(33);
        keys2.requestImage(34);
        for (int l = 12; l <= 25; l++)
            keys2.requestImage(l);

        // This data block is the one read back with getBlock(key + 1) in state 40.
        keys2.requestData(k + 1);
        for (int i1 = 60; i1 <= 84; i1++)
            keys2.requestImage(i1);

        for (int j1 = 35; j1 <= 46; j1++)
            keys2.requestImage(j1);

        keys2.requestImage(48 + currentStage);
        if (currentStage == 0 || currentStage == 7)
        {
            keys2.requestImage(32);
            for (int k1 = 127; k1 <= 129; k1++)
                keys2.requestImage(k1);

            keys2.requestImage(188);
        }
        if (currentStage == 7)
        {
            for (int l1 = 156; l1 <= 164; l1++)
                keys2.requestImage(l1);

        }
        for (int i2 = 151; i2 <= 155; i2++)
            keys2.requestImage(i2);

        for (int j2 = 86; j2 <= 105; j2++)
            keys2.requestImage(j2);

        for (int k2 = 106; k2 <= 126; k2++)
            keys2.requestImage(k2);

        // Each stage has three consecutive images here; for example, k = 2 requests 136 to 138.
        for (int l2 = 130 + k * 3; l2 <= 132 + k * 3; l2++)
            keys2.requestImage(l2);

        for (int i3 = 165; i3 <= 186; i3++)
            keys2.requestImage(i3);

        keys2.requestImage(187);
        // Stage 6 requests the fixed range 198 to 206 instead of its own group of three.
        if (currentStage == 6)
        {
            for (int j3 = 198; j3 <= 200; j3++)
                keys2.requestImage(j3);

            for (int k3 = 201; k3 <= 203; k3++)
                keys2.requestImage(k3);

            for (int l3 = 204; l3 <= 206; l3++)
                keys2.requestImage(l3);

        } else
        {
            for (int i4 = 189 + k * 3; i4 <= 191 + k * 3; i4++)
                keys2.requestImage(i4);

        }
        if (currentStage != 6)
        {
            // Each listed sprite id is requested together with the id after it. Most stages have
            // one pair of ids, and stage 6 has three pairs.
            keys2.requestImage(stageSpriteIds[currentStage][0]);
            keys2.requestImage(stageSpriteIds[currentStage][1]);
            keys2.requestImage(stageSpriteIds[currentStage][0] + 1);
            keys2.requestImage(stageSpriteIds[currentStage][1] + 1);
        } else
        {
            keys2.requestImage(stageSpriteIds[currentStage][0]);
            keys2.requestImage(stageSpriteIds[currentStage][1]);
            keys2.requestImage(stageSpriteIds[currentStage][0] + 1);
            keys2.requestImage(stageSpriteIds[currentStage][1] + 1);
            keys2.requestImage(stageSpriteIds[currentStage][2]);
            keys2.requestImage(stageSpriteIds[currentStage][3]);
            keys2.requestImage(stageSpriteIds[currentStage][2] + 1);
            keys2.requestImage(stageSpriteIds[currentStage][3] + 1);
            keys2.requestImage(stageSpriteIds[currentStage][4]);
            keys2.requestImage(stageSpriteIds[currentStage][5]);
            keys2.requestImage(stageSpriteIds[currentStage][4] + 1);
            keys2.requestImage(stageSpriteIds[currentStage][5] + 1);
        }
        if (currentStage < 4)
            keys2.requestSound(0);
        else
            keys2.requestSound(1);
        keys2.requestSound(2);
        for (int j4 = 3; j4 <= 6; j4++)
            keys2.requestSound(j4);
        keys2.requestSound(8);
        for (int k4 = 10; k4 <= 16; k4++)
            keys2.requestSound(k4);
        gameState = 40;
        showMessage(0, 0);
        break;

    case 40:
        // The state stays at 40, and this test repeats every tick, until advance() returns 1.
        if (keys2.advance() != 1)
            break;

        KeyInput.frameDelay = 100;
        int key = currentStage;
        System.gc();
        // Stage 6 skips map parsing, so its map arrays keep what state 30 left in them.
        if (currentStage != 6) {

        try {
            if (currentStage == 7)
                key = 6;
            // DataInputStream reads big-endian data. The block holds five int column counts, then
            // (byte kind, short x) records for each column; five int cell counts, then short x
            // values for each cell; and finally an int gate count followed by, for each gate, byte
            // type, short x, byte width, byte height and byte flags.
            DataInputStream mapReader = new DataInputStream(new ByteArrayInputStream(keys2.getBlock(key + 1)));
            mapHeight = 0;
            int i2 = 0;


            for (i2 = 0; i2 < 5; i2++) {
                columnCount[i2] = mapReader.readInt();

                // mapHeight is the longest column, so the rectangular arrays fit every column;
                // shorter columns leave trailing zeros.
                if (mapHeight < columnCount[i2])
                    mapHeight = columnCount[i2];
            }

            columnKind = new byte[5][mapHeight];
            columnPosX = new short[5][mapHeight];
            background = 0;
            for (i2 = 0; i2 < 5; i2++) {
                if (columnCount[i2] > 0) {
                    for (int k2 = 0; k2 < columnCount[i2]; k2++) {
                        columnKind[i2][k2] = (byte) mapReader.read();
                        columnPosX[i2][k2] = mapReader.readShort();
                    }

                    // background is compared with the last x of each list so that it ends up
                    // holding the largest of those last entries.
                    if (background < columnPosX[i2][columnCount[i2] - 1])
                        background = columnPosX[i2][columnCount[i2] - 1];
                }
            }

            gridSize = 0;
            for (i2 = 0; i2 < 5; i2++) {
                hiScores[i2] = mapReader.readInt();

                if (gridSize < hiScores[i2])
                    gridSize = hiScores[i2];
            }

            cellX = new short[5][gridSize];
            cellDone = new boolean[5][gridSize];

            for (i2 = 0; i2 < 5; i2++) {
                for (int l2 = 0; l2 < hiScores[i2]; l2++) {
                    cellX[i2][l2] = mapReader.readShort();
                }

                if (background < cellX[i2][hiScores[i2] - 1])
                    background = cellX[i2][hiScores[i2] - 1];
            }

            bufferSize = mapReader.readInt();
            bufferB = new byte[bufferSize];
            gateTypes = new byte[bufferSize];
            gateXs = new short[bufferSize];
            gateWidths = new byte[bufferSize];
            gateHeights = new byte[bufferSize];
            gateFlags = new byte[bufferSize];
            gateOpen = new boolean[bufferSize];
            gateSpeeds = new byte[bufferSize];
            blinkTimer = new byte[bufferSize];
            for (i2 = 0; i2 < bufferSize; i2++)
            {
                gateTypes[i2] = (byte) mapReader.read();
                gateXs[i2] = mapReader.readShort();
                gateWidths[i2] = (byte) mapReader.read();
                gateHeights[i2] = (byte) mapReader.read();
                gateFlags[i2] = (byte) mapReader.read();

                int seed = random.nextInt();
                // Math.abs keeps a negative remainder of -1 equal to 1, so each gate gets an
                // independent random open or closed start.
                if (Math.abs((seed + (int) ResourceLoader.currentTime()) % 2) == 0)
                    gateOpen[i2] = false;
                else
                    gateOpen[i2] = true;
                // gateSpeeds is twice the width, cast to a byte, so widths of 64 or more wrap
                // around.
                gateSpeeds[i2] = (byte) (gateWidths[i2] << 1);
            }

            if (background < gateXs[bufferSize - 1])
                background = gateXs[bufferSize - 1];
            // background is multiplied by 32; for example, 100 becomes 3200.
            background <<= 5;
            mapReader.close();
            }
            catch(Exception ignored) { }
        }
        key = currentStage;
        if (currentStage == 7)
        {
            key = 6;
        }
        // This builds a 128 by 100 image in five rows of 20 pixels. Each row has six tiles spaced
        // 32 apart, starting at x = -60 and shifted right 9 pixels per row, and frames 173+2k and
        // 174+2k alternate in a checkerboard. For example, row 1, column 0 lands at x = -51, y =
        // 20 and uses frame 174+2k.
        backImage = SpriteSheet.createBuffer(128, 100);
        Graphics graphics = backImage.getGraphics();
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 6; j++)
                if ((j + i) % 2 == 0)
                    renderer.drawFrame(graphics, 173 + (key << 1), -60 + (j << 5) + i * 9, i * 20, 20);
                else
                    renderer.drawFrame(graphics, 174 + (key << 1), -60 + (j << 5) + i * 9, i * 20, 20);

        System.gc();

        animFrame = 2;
        if (currentStage == 6)
            trackShift = 0;
        // bgOffset starts at background times animFrame, which is 2.
        bgOffset = background * animFrame;
        cursorCol = 0;
        gameState = 2;
        // Stage 0 goes to the tutorial in state 10; every other stage plays sound 3 and goes to
        // the start transition in state 2.
        if (currentStage == 0)
        {
            gameState = 10;
            endingPhase = 0;
            if (checksum > 0)
            {
                showMessage(4, 0);
            }
        } else
        {
            sound.play(3, false);
        }
        introOffset = -100;
        resetState();
        break;
    }
}

private boolean active = false;
private int fadeCounter = 0;
private int delay = 0;
/**
 * Each row is indexed by currentStage for the 8 stages. Only stage 6 reads past the first two
 * entries of its row.
 */
private final int stageSpriteIds[][] = {
    {
        210, 212
}, {
        210, 214
}, {
        210, 216
}, {
        218, 220
}, {
        222, 224
}, {
        210, 214
}, {
        218, 220, 222, 224, 210, 214
}, {
        226, 220
}
};

private boolean paused = false;
private boolean dirty = false;
private boolean gameOver;
private boolean finished;
private int counters[] = new int[3];
private int timers[] = new int[3];
private int targets[] = new int[3];
private int offsets[] = new int[3];
private int elapsed;
private boolean finished2;
private byte currentLevel;
private boolean enemyAlive[] = new boolean[10];
private byte enemyType[] = new byte[10];
private int enemyX[] = new int[10];
private byte enemyDirection[] = new byte[10];
private byte enemyDir[] = new byte[10];
private boolean itemActive[] = new boolean[6];
private byte itemType[] = new byte[6];
private int delays[] = new int[6];
private boolean bulletActive[] = new boolean[6];
private int bulletX[] = new int[6];
private byte bulletType[] = new byte[6];
private boolean explosionActive[] = new boolean[6];
private int explosionX[] = new int[6];
private byte explosionFrame[] = new byte[6];
private int trackShift;
private boolean bonusMode;
private int endingPhase;
private int endingStep;
private int menuIndex;
private int carOffset;
/**
 * This is the furthest stage index unlocked, raised only in results phase 6.
 */
private int checksum;
private int bgOffset;
private int animFrame;
private Image backImage;
private int background;
private int columnCount[] = new int[5];
private byte columnKind[][] = new byte[2][2];
private short columnPosX[][] = new short[2][2];
private int hiScores[] = new int[5];
private short cellX[][] = new short[2][2];
private boolean cellDone[][] = new boolean[2][2];
private int gridSize;
private int mapHeight;
private byte blinkTimer[] = new byte[2];
private byte bufferB[] = new byte[2];
private byte gateTypes[] = new byte[2];
private short gateXs[] = new short[2];
private byte gateWidths[] = new byte[2];
private byte gateHeights[] = new byte[2];
private byte gateFlags[] = new byte[2];
private boolean gateOpen[] = new boolean[2];
private byte gateSpeeds[] = new byte[2];
private int currentStage;
private int score;
private int baseScore;
/**
 * These are per-stage record totals. The matching packed tie-break value for each record is kept
 * in bestTimes.
 */
private int amounts[] = new int[8];
private int bestTimes[] = new int[8];
private int bonusCount;
private int accuracyValue;
private int elapsedSeconds;
private int combo2;
/**
 * These are the three scroll layer offsets, and they only ever decrease while scrolling.
 */
private int scroll[] = new int[3];
private int bufferSize;
private int bestTime;
private int scrollSpeed;
private int animFrame2;
private int playerX;
private int playerY;
private int playerStep;
private int playerStepY;
private int cursorCol;
private int focus;
private int comboCount;
private int bonusX2[];
private int bonusY2[];
private boolean bonusVisible[];
private int bulletSpeedAtFire;
private int nextState;
private int gameState;
private int menuPhase;
private int cursor;
private int frame;
private int gameMode;
private int jumpCounter;
private int fallCounter;
private int holdCounter;
private int hitTimer;
private int deathTimer;
private int introOffset;
private int bestScores[] = new int[5];
private int goalX;
/**
 * This is the current results or ending phase, from 0 to 13; 0 is also where it returns to after
 * leaving.
 */
private int bonusA = 0;
/**
 * animX to animW are shared by all the results and ending phases, and each phase gives them its
 * own meaning.
 */
private int animX = 0;
private int animY = 0;
private int animZ = 0;
private int animW = 0;
private long bonusTimerLong = 0L;
private long bonusTimerLong2 = 0L;
/**
 * This toggles between 0 and 1 so the scroll layers advance on alternate ticks.
 */
private int scrollTick = 0;
private static Random random = new Random();
private Settings sound;
private SpriteSheet renderer;
private ResourceLoader keys2;
}
