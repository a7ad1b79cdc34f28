/*
 * Runs two scripted animations, the ending and the win sequence, as state machines that move one
 * step per call. Both share the phase and step counters, the vehicle and character coordinates,
 * the sprite number and the five-slot indicator array. In each sequence a bobbing vehicle crosses
 * the screen while indicators light in a fixed order, the character walks, poses or runs off, and
 * sounds play at phase changes. The ending waits for key 32 before returning to the title. The win
 * sequence ends by clearing its flags and setting mode to 2.
 */
package unnamed;

/**
 * ゲーム画面クラス
 */
public final class GameScreen extends ScreenBase {
   private boolean active = false;
   private int fadeCounter = 0;
   private int delayCounter = 0;
   private boolean gameCleared;
   private boolean endingFinished;   // エンディング演出終了フラグ（キー入力待ち）
   /**
    * Both update methods use this counter with different meanings: the ending runs it from 0 to
    * 36, and the win sequence from 0 to 4.
    */
   private int phase;                // 演出フェーズ
   private int step;                 // フェーズ内ステップ
   private int fadeFlag;
   private int demoFlag;
   private int skipTimer;            // 0より大きいとキーでスキップ可能
   private int spriteFrame;          // 表示スプライト番号
   private int mode;
   private int frameCount;           // フレームカウンタ
   private int vehicleX;             // 車X座標
   private int vehicleY;             // 車Y座標
   private int waitCount;            // 停止待ちカウンタ
   /**
    * Set together with step during the pose. They run from 10 to 50 in the win sequence and from
    * -10 to -50 in the ending, where offsetX + 200 later becomes the character's stopping point.
    */
   private int offsetX;
   private int offsetY;
   private int playerX;              // キャラクターX座標
   /**
    * Each slot is 0 when off and 1 to 4 while animating; a slot that passes 4 drops back to 0.
    */
   private int[] indicatorFrames = new int[5]; // インジケータのアニメーションフレーム
   private int indicatorSequence;    // インジケータ点灯順の位置
   private Settings sound;           // サウンドインスタンス

   /**
    * エンディング演出の更新
    * キー32が押され、演出が終わっていればタイトルに戻る
    */
   private void updateEnding() {
      // A press always ends this call, so before the ending finishes it only holds the animation
      // for one call.
      if (KeyInput.isKeyPressed(32)) {
         if (this.endingFinished) {
            this.endingFinished = false;
            this.returnToTitle();
         }
         return;
      }

      // Phases 0 and 1 are each a wait of 12 calls; the second also starts sound 8.
      if (this.phase == 0) {
         this.step++;
         if (this.step >= 12) {
            this.step = 0;
            this.phase = 1;
            this.vehicleX = -30;
         }
      } else if (this.phase == 1) {
         this.step++;
         if (this.step >= 12) {
            this.step = 0;
            this.phase = 2;
            this.vehicleX = -30;
            this.sound.play(8, false); // サウンド8を再生
         }
      } else if (this.phase <= 3) {
         // 車を右へ進め、上下に揺らす
         this.vehicleY = 90;
         this.vehicleX += 5;

         if (this.frameCount % 4 == 0) {
            this.vehicleY -= 3;
         }
         if (this.frameCount % 4 == 2) {
            this.vehicleY += 3;
         }

         // Past x = 160, step rises once per call up to 4, so starting from -30 at 5 per call it
         // reaches 4 at x = 180. Setting phase 3 changes nothing, because phases 2 and 3 share
         // this branch.
         if (this.vehicleX > 160) {
            if (this.step == 0) {
               this.step++;
               this.offsetX = -10;
               this.offsetY = -10;
            } else if (this.step == 1) {
               this.step++;
               this.offsetX = -20;
               this.offsetY = -20;
            } else if (this.step == 2) {
               this.step++;
               this.offsetX = -30;
               this.offsetY = -18;
            } else if (this.step == 3) {
               this.step++;
               this.offsetX = -40;
               this.offsetY = -10;
            } else if (this.step == 4) {
               this.offsetX = -50;
               this.offsetY = 0;
            }

            this.phase = 3;
         }

         // インジケータのアニメーションを進める
         boolean anim = false;
         // A lamp set to 1 needs four more calls to reach 5 and switch off.
         for (int i = 0; i < 5; i++) {
            if (this.indicatorFrames[i] > 0) {
               this.indicatorFrames[i]++;
               if (this.indicatorFrames[i] > 4) {
                  this.indicatorFrames[i] = 0;
               } else {
                  anim = true;
               }
            }
         }

         // 全て消えたら次のインジケータを点灯する
         if (!anim) {
            if (this.indicatorSequence == 0) {
               this.indicatorFrames[1] = 1;
            } else if (this.indicatorSequence == 1) {
               this.indicatorFrames[4] = 1;
            } else if (this.indicatorSequence == 2) {
               this.indicatorFrames[0] = 1;
            } else if (this.indicatorSequence == 3) {
               this.indicatorFrames[2] = 1;
            } else if (this.indicatorSequence == 4) {
               this.indicatorFrames[3] = 1;
            } else if (this.indicatorSequence == 5) {
               this.indicatorFrames[2] = 1;
               this.indicatorSequence = -1;
            }
            this.indicatorSequence++;
         }

         // 車が画面外へ出たら次のフェーズへ
         if (this.vehicleX > 260 && this.step == 4) {
            this.phase = 4;
            this.step = 0;
         }
      } else if (this.phase == 4) {
         // キャラクターを目標位置まで進める
         this.playerX += 10;
         this.spriteFrame = 62 + this.frameCount % 20 / 2;
         // With offsetX at -50 the character stops at x = 150.
         if (this.playerX > this.offsetX + 160 + 40) {
            this.playerX = this.offsetX + 160 + 40;
            this.phase++;
            this.spriteFrame = 61;
            this.sound.play(12, false); // サウンド12を再生
         }
      } else if (this.phase < 23) {
         // 立ち止まってのアニメーション
         this.phase++;
         if (this.phase < 14) {
            this.spriteFrame = 156;
         }
         if (this.phase == 14 || this.phase == 16) {
            this.spriteFrame = 157;
         }
         if (this.phase == 15 || this.phase == 17) {
            this.spriteFrame = 158;
         }
         if (this.phase >= 18 && this.phase < 22) {
            this.spriteFrame = 159;
         }
         if (this.phase == 23) {
            this.spriteFrame = 159;
            this.step = 0;
            this.sound.play(13, false); // サウンド13を再生
         }
      } else {
         // キャラクターが右へ走り去る
         this.playerX += 20;
         // Step stops at 5, so the run uses sprites 160 to 165 and then repeats 165.
         this.spriteFrame = 160 + this.step;

         if (this.step < 5) {
            this.step++;
         }

         // 画面外へ出たらフェーズを進め、所定回数で終了
         if (-40 + this.playerX - 12 > 300) {
            if (this.phase == 36) {
               this.showMessage(7, 0);
               this.endingFinished = true;
               return;
            }
            this.phase++;
         }
      }
   }

   /**
    * 勝利演出の更新
    * スキップ可能な状態でキー32が押されるか、演出が終わると通常状態に戻る
    */
   private void updateWinPhase() {
      // Skipping works only while skipTimer is positive. Otherwise the sequence ends by itself one
      // call after phase 4 sets step to 3.
      if ((this.skipTimer > 0 && KeyInput.isKeyPressed(32)) || (this.step == 3 && this.phase == 4)) {
         this.fadeFlag = 0;
         this.demoFlag = 0;
         this.fadeCounter = 0;
         this.delayCounter = 0;
         this.mode = 2;
         this.sound.play(3, false); // サウンド3を再生
         this.sound.stop();
         this.spriteFrame = 61;
         this.showMessage(0, 0);
         return;
      }

      if (this.phase == 0) {
         // キャラクターを所定位置まで進める
         this.spriteFrame = 62 + this.frameCount % 20 / 2;
         this.playerX += 10;

         // The stop at x = 140 holds from any start. Resetting step makes the pose below begin at
         // its first frame.
         if (this.playerX >= 140) {
            this.phase = 1;
            this.step = 0;
            // A new array starts the lamps with every slot off.
            this.indicatorFrames = null;
            System.gc();
            this.indicatorFrames = new int[5];
            this.playerX = 140;
            this.sound.play(8, false);
            this.sound.resume();
            return;
         }
      } else if (this.phase == 1) {
         // インジケータのアニメーションを進める
         boolean anim = false;

         for (int i = 0; i < 5; i++) {
            if (this.indicatorFrames[i] > 0) {
               this.indicatorFrames[i]++;
               if (this.indicatorFrames[i] > 4) {
                  this.indicatorFrames[i] = 0;
               } else {
                  anim = true;
               }
            }
         }

         // Unlike the ending, some steps light two lamps and the order runs only once: 1, 4, 1+0,
         // 2+3, 0+4, 2. The next time all lamps are off, the sound stops and the vehicle is placed
         // at (-30, 0).
         if (!anim) {
            if (this.indicatorSequence == 0) {
               this.indicatorFrames[1] = 1;
            } else if (this.indicatorSequence == 1) {
               this.indicatorFrames[4] = 1;
            } else if (this.indicatorSequence == 2) {
               this.indicatorFrames[1] = 1;
               this.indicatorFrames[0] = 1;
            } else if (this.indicatorSequence == 3) {
               this.indicatorFrames[2] = 1;
               this.indicatorFrames[3] = 1;
            } else if (this.indicatorSequence == 4) {
               this.indicatorFrames[0] = 1;
               this.indicatorFrames[4] = 1;
            } else if (this.indicatorSequence == 5) {
               this.indicatorFrames[2] = 1;
            } else {
               // 点灯順が終わったら車の登場へ
               this.sound.stop();
               this.phase = 2;
               this.vehicleX = -30;
               this.vehicleY = 0;
            }
            this.indicatorSequence++;
         }

         // キャラクターのポーズアニメーション
         if (this.step == 0) {
            this.step++;
            this.playerX -= 5;
            this.spriteFrame = 79;
            this.offsetX = 10;
            this.offsetY = -5;
         } else if (this.step == 1) {
            this.step++;
            this.playerX -= 5;
            this.spriteFrame = 80;
            this.offsetX = 20;
            this.offsetY = -10;
         } else if (this.step == 2) {
            this.playerX = 90;
            this.step++;
            this.spriteFrame = 81;
            this.offsetX = 30;
            this.offsetY = -8;
         } else if (this.step == 3) {
            this.step++;
            this.spriteFrame = 82;
            this.offsetX = 40;
            this.offsetY = -5;
         } else if (this.step == 4) {
            this.spriteFrame = 83;
            this.offsetX = 50;
            this.offsetY = 0;
         }

      } else if (this.phase == 2) {
         // 車が入ってきて停止する
         if (this.vehicleX < 150) {
            this.vehicleX += 5;
         } else {
            this.waitCount++;
            if (this.waitCount == 5) {
               this.phase = 3;
               this.sound.play(12, false);
            }
         }

         // Y falls from 0 in steps of 5 and is clamped at 90, and the bob is applied after the
         // clamp.
         if (this.vehicleY < 90) {
            this.vehicleY += 5;
            if (this.vehicleY > 90) {
               this.vehicleY = 90;
            }
         }

         // 車を上下に揺らす
         if (this.frameCount % 4 == 0) {
            this.vehicleY -= 3;
         }
         if (this.frameCount % 4 == 2) {
            this.vehicleY += 3;
         }

      } else if (this.phase == 3) {
         // 車が走り去る
         this.vehicleX += 5;

         // Resetting step lets phase 4 play its pose frames in reverse.
         if (this.vehicleX > 260) {
            this.phase = 4;
            this.step = 0;
         }

         if (this.frameCount % 4 == 0) {
            this.vehicleY -= 3;
         }
         if (this.frameCount % 4 == 2) {
            this.vehicleY += 3;
         }
      } else if (this.phase == 4) {
         // キャラクターのポーズを戻す
         if (this.step == 0) {
            this.spriteFrame = 82;
            this.step++;
            return;
         } else if (this.step == 1) {
            this.spriteFrame = 81;
            this.step++;
            return;
         } else if (this.step == 2) {
            this.spriteFrame = 61;
            this.step++;
            return;
         }
      }
   }

}
