/*
 * Runs the game on its own thread and keeps nearly all level, effect, menu and training state in
 * static fields that the canvas and menu code also read and write. run() builds a level through
 * startLevel whenever it sees pendingReset. While running is set, it advances the game about every
 * 50 ms, dispatching on screenState to the fight, training, menu, pause or tutorial step.
 * loadLevel reads a level from a binary resource into row-major tile arrays, and drawGame paints
 * them in a fixed back-to-front order. Sprites load in two stages: first mark ids in spriteLoaded,
 * then call loadImages.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameThread extends Thread {

   /**
    * While true, the inner loop of run() keeps stepping the game. Callers clear it before setting
    * pendingReset so that loop exits and the reset is seen.
    */
   public static boolean running;

   /**
    * Consumed by run(): when it is found set, run() calls startLevel and then clears it. Set by
    * requestMenu and requestBonusLevel.
    */
   public static boolean pendingReset;
   /**
    * Time of the current step, set by run() and playLevel. stunEnemies compares it with
    * spawnGraceStart, and playLevel compares it with stateEndTime.
    */
   public static long frameTime;
   /**
    * Counts steps across the whole game; stunEnemies acts only on every third value.
    */
   public static int tickCount;
   /**
    * Pool of ten popups built once in the constructor. Only indexes below textCount are live, and
    * spawnText fills the next slot.
    */
   public static FloatingNumber[] texts;
   public static int textCount;
   /**
    * Fifty-slot effect pool whose live prefix is sparkCount. addProjectile also takes slots from
    * here, so projectiles count against this limit too.
    */
   public static Spark[] sparks;
   public static int sparkCount;
   /**
    * Five-slot pools, each with its own live count, filled from level data by addDustPatch,
    * addDebris, addBurst and addFlare.
    */
   public static Spark[] dusts;
   public static int dustCount;
   public static Spark[] debris;
   public static int debrisCount;
   public static Spark[] bursts;
   public static int burstCount;
   public static Spark[] flares;
   public static int flareCount;
   /**
    * One int[6] per flare slot, handed to the flare in the same slot by addFlare.
    */
   public static int[][] flareData;
   /**
    * Five hazard slots; spawnFlagObjects fills them from cells whose flag word equals 512.
    */
   public static Spark[] hazards;
   public static int hazardCount;
   /**
    * Ten coin slots, placed at cell centres by spawnCoin.
    */
   public static Enemy[] coins;
   public static int coinCount;
   /**
    * Holds references into the sparks pool, not separate objects; see addProjectile.
    */
   public static Spark[] projectiles;
   public static int projectileCount;
   /**
    * Spawn points in tile units, at most ten, as read by loadLevel. nextSpawnX and nextSpawnY turn
    * them into pixels.
    */
   public static int[] spawnCols;
   public static int[] spawnRows;
   public static int spawnCount;
   /**
    * Next spawn point to hand out; nextSpawnY advances it modulo spawnCount.
    */
   public static int spawnIndex;
   public static long lastHitTime;
   public static long lastShot;
   /**
    * handleGameInput allows a launch from the down mask only when more than 10 ms have passed
    * since this time.
    */
   public static long deathTime;
   /**
    * Map size in tiles. Each tile is 90 px wide and 83 px tall, and mapWidth * mapHeight has to
    * fit the 100-cell tile arrays.
    */
   public static int mapWidth;
   public static int mapHeight;

   public static Player2 player;
   public static FloatingNumber scoreLabel;
   /**
    * Up to ten live opponents in [0, enemyCount). Removal moves the last one into the freed slot
    * and nulls the old last slot.
    */
   public static LevelController[] enemies;
   public static int enemyCount;
   /**
    * Top-left of the view in world pixels. updateCamera lets it go 30 px past the sides and 50 px
    * past the top and bottom of the map.
    */
   public static int cameraX;
   public static int cameraY;

   /**
    * Set at the end of loadLevel and of startLevel. In state 1, drawGame shows sprite 153 for the
    * first 2000 ms after it.
    */
   public static long levelStartTime;
   public static int pendingHits;
   public static int stateTicks;

   /**
    * Set once the round is decided. finishGame then stops stepping the world and, 1000 ms after
    * levelStartMark, moves on through nextCutscene.
    */
   public static boolean levelOver;
   /**
    * Image slots indexed by sprite id, 170 in all. Draw code goes through drawImageAt, which skips
    * nulls, so ids that were not loaded draw nothing.
    */
   public static Image[] sprites;
   /**
    * Per-id flags passed with sprites to Cucku.loadImageRes. The mark methods set them, and
    * resetImageFlags clears them before each screen.
    */
   public static boolean[] spriteLoaded;

   public static int level;

   public static int[] jitterX;

   public static int[] jitterY;
   /**
    * Per-cell bit set. drawCellSprites maps bits 1 to 1024 to overlay sprites, while
    * spawnFlagObjects looks for the exact value 512.
    */
   public static int[] mapFlags;
   /**
    * Row-major tile layers read by loadLevel, indexed as row * mapWidth + col. pitAt, blockAt and
    * decoAt turn their codes into sprite ids.
    */
   public static byte[] pitMap;
   public static byte[] blockMap;
   public static byte[] decoMap;
   /**
    * Sizes of background layer sprites 0 to 10, read by loadImageSizes. A layer with no image
    * keeps width and height 0.
    */
   public static int[] imageWidths;
   public static int[] imageHeights;
   /**
    * Pixels a layer moves per scroll tick; loadImageSizes gives a speed only to layer 2, and that
    * speed is 1.
    */
   public static int[] scrollSpeeds;
   /**
    * Current horizontal shift of each layer, kept below its width by updateScroll.
    */
   public static int[] scrollOffsets;
   /**
    * Time of the last scroll step; updateScroll acts at most once every 200 ms.
    */
   public long lastScrollTime;
   /**
    * First visible tile and the screen offset of its edge, computed in drawTerrain.
    * drawForeground, drawBackEdge and drawEdges reuse them in the same frame, so drawTerrain must
    * run before them.
    */
   public static int tileX;
   public static int tileY;

   public static int tileOffsetX;

   public static int tileOffsetY;

   /**
    * Selects the drill: 1, 2 or 3 match the strength, speed and endurance texts that
    * drawTrainingScreen shows, and 0 shows none of them.
    */
   public static int trainingKind;

   /**
    * Training phases: neither flag is set during the intro and the wait for a key, challengeActive
    * is set while the timer runs, and challengeDone is set once it is over.
    */
   public static boolean challengeActive;
   public static boolean challengeDone;

   /**
    * Set when hitCount has reached trainingGoalValue; tickTrial then raises the matching skill.
    */
   public static boolean challengeWon;
   /**
    * Start of the training screen. The first 3000 ms show instructions, and a key pressed then
    * does not start the timer.
    */
   public static long trainStartTime;
   /**
    * Set only when the goal is met before time runs out. tickTrial waits 2000 ms after it before a
    * key leaves the results.
    */
   public static long winTime;

   /**
    * Key masks to press in turn during a drill; the expected one is element hitCount % length.
    */
   public static final int[] speedSequence;

   public static final int[] strengthSequence;

   public static final int[] enduranceSequence;
   public static int[] currentSequence;

   /**
    * Correct presses made so far in the current drill.
    */
   public static int hitCount;

   /**
    * Screen positions of the key icons drawn by drawSequenceKeys.
    */
   public static int leftIconX;

   public static int rightIconX;

   public static int centerIconX;

   public static int iconRowY;

   public static int upperIconY;

   public static int lowerIconY;

   /**
    * Fighter the camera follows; when it is null, updateCamera leaves the view where it is.
    */
   public static Player2 focusTarget;

   /**
    * Time at which levelOver became true; finishGame waits 1000 ms after it before calling
    * nextCutscene.
    */
   public static long levelStartMark;

   /**
    * Menu labels. activateMenuItem recognises an item by comparing it with the same string
    * literals, so a label changed here has to be changed there as well.
    */
   public static final String[] mainMenuItems;

   public static final String[] trainingMenuItems;

   public static final String[] trainingMenuBack;

   public static final String[] pauseMenuItems;

   public static final String[] customizeMenuItems;

   /**
    * Label array of the open menu; menuIndex indexes it.
    */
   public static String[] currentMenu;

   public static int menuIndex;

   /**
    * Which list openMenu last chose: 1 main, 2 and 3 the skill-spending lists, 4 pause, 6
    * appearance.
    */
   public static int menuKind;

   /**
    * Created on first use by showBonusText and reused afterwards.
    */
   public static FloatingNumber bonusText;

   /**
    * Chooses both the step that run() performs and what drawScreen draws: 1 fight, 2 menu, 3
    * training, 4 pause, 5 tutorial, 6 the fight on level 66.
    */
   public static int screenState;

   /**
    * Steps taken in the current one-second window. Together with lastTickTime, it paces steps to
    * one per 50 ms.
    */
   public int loopTicks;

   public long lastTickTime;

   /**
    * Training sessions available. nextCutscene adds one after each won level and startTraining
    * spends one; spawnEnemies also adds it to enemy strength.
    */
   public static int trainingPoints;

   /**
    * End time of a tutorial, where 0 means not yet scheduled. updateProgress sets it to 1000 ms
    * after the last enemy is gone.
    */
   public static long stateEndTime;

   /**
    * Tutorial script step. updateProgress launches once while it is 0 and sets it to 2 once
    * spawnGraceStart is set.
    */
   public static int introStep;

   /**
    * Tracks the tutorials already played: 0 for none, then 100, 101 and 102 as startLevel runs
    * levels 100 to 102.
    */
   public static int cutsceneStep;

   /**
    * Start of the grace window set by startGrace; stunEnemies acts for spawnGraceMs after it.
    * While it is 0, the check fails because frameTime is far larger than the window.
    */
   public static long spawnGraceStart;

   public static int spawnGraceMs;

   /**
    * Key masks compared with GameCanvas.pressedKeys and lastKeys; handleGameInput and
    * handleMenuInput give each one its role.
    */
   public static int keyNone;

   public static int keyUp;

   public static int keyDown;
   public static int keyAux;
   public static int keyRight;

   public static int keyAttack;
   public static int keyLeft;

   public static int keyMenu;

   public static int keyBack;
   public static int keyOk;

   /**
    * Time at which the attack mask was first held during the current press.
    */
   public static long lastMoveStart;

   /**
    * Start time and length in milliseconds of the timed part of a drill.
    */
   public static long trialStart;

   public static long trialLength;

   /**
    * Correct presses needed to win the drill, taken from trainingGoal.
    */
   public static int trainingGoalValue;

   /**
    * Preallocates every effect pool, so play creates no effect objects; only enemies are built
    * later, in spawnEnemy. Starts in the fight state with the score label configured.
    */
   public GameThread() {
      this.loopTicks = 0;
      player = new Player2();
      enemies = new LevelController[10];
      sparks = new Spark[50];
      coins = new Enemy[10];
      dusts = new Spark[5];
      projectiles = new Spark[5];
      debris = new Spark[5];
      bursts = new Spark[5];
      flares = new Spark[5];
      hazards = new Spark[5];
      flareData = new int[5][];
      texts = new FloatingNumber[10];

      for(int i = 0; i < sparks.length; ++i) {
         sparks[i] = new Spark(0);
      }

      for(int i = 0; i < texts.length; ++i) {
         texts[i] = new FloatingNumber();
      }

      for(int i = 0; i < dusts.length; ++i) {
         dusts[i] = new Spark(0);
      }

      for(int i = 0; i < coins.length; ++i) {
         coins[i] = new Enemy();
      }

      for(int i = 0; i < debris.length; ++i) {
         debris[i] = new Spark(0);
      }

      for(int i = 0; i < hazards.length; ++i) {
         hazards[i] = new Spark(0);
      }

      for(int i = 0; i < bursts.length; ++i) {
         bursts[i] = new Spark(0);
      }

      // Each flare slot gets its own six-int buffer next to its object.
      for(int i = 0; i < flares.length; ++i) {
         flares[i] = new Spark(0);
         flareData[i] = new int[6];
      }

      spawnCols = new int[10];
      spawnRows = new int[10];
      // The tile arrays hold 100 cells, which caps the map area, and the sprite arrays hold ids 0
      // to 169.
      sprites = new Image[170];
      spriteLoaded = new boolean[170];
      blockMap = new byte[100];
      decoMap = new byte[100];
      pitMap = new byte[100];
      mapFlags = new int[100];
      cameraX = 0;
      cameraY = 0;
      scoreLabel = new FloatingNumber();
      scoreLabel.configure(1, 172, 20, "0");
      screenState = 1;
   }

   /**
    * Fills the next free pool slot. When all 50 are live, the request is dropped without notice;
    * spawnText and spawnHazard behave the same way with their own limits.
    */
   public final void spawnSpark(int type, int x, int y) {
      if(sparkCount < 50) {
         sparks[sparkCount].init(type, x, y);
         ++sparkCount;
      }

   }

   public final void spawnText(int type, int x, int y, String text) {
      if(textCount < 10) {
         texts[textCount].configure(type, x, y, text);
         ++textCount;
      }

   }

   public final void spawnHazard(int type, int x, int y) {
      if(hazardCount < 5) {
         hazards[hazardCount].init(type, x, y);
         ++hazardCount;
      }

   }

   /**
    * Same as spawnSpark, but also records the fighter that the spark belongs to.
    */
   public final void spawnOwnedSpark(int type, int x, int y, Player2 owner) {
      if(sparkCount < 50) {
         sparks[sparkCount].init(type, x, y);
         sparks[sparkCount].owner = owner;
         ++sparkCount;
      }

   }

   /**
    * Converts tile units to pixels: the cell's centre horizontally and 65 px down. For example,
    * col 2 and row 1 give (225, 148).
    */
   public final void spawnCoin(int col, int row, int type) {
      if(coinCount < 10) {
         coins[coinCount].init(type, col * 90 + 45, row * 83 + 65);
         ++coinCount;
      }

   }

   /**
    * Reallocates all four layer arrays, so every scroll offset restarts at 0.
    */
   public final void loadImageSizes() {
      imageWidths = new int[11];
      imageHeights = new int[11];
      scrollSpeeds = new int[11];
      scrollOffsets = new int[11];

      for(int i = 0; i < 11; ++i) {
         if(sprites[i] != null) {
            imageHeights[i] = sprites[i].getHeight();
            imageWidths[i] = sprites[i].getWidth();
         }
      }

      scrollSpeeds[2] = 1;
   }

   /**
    * Draws the running scene: the background layers, a strip of sprite 13 scrolling left, and the
    * player's running pose.
    */
   public final void render(Graphics g) {
      this.drawBackground(g, true);
      this.updateScroll();
      // Shift of the ground strip: one pixel per 20 ms since the last activity, wrapping every 90
      // px. After 1000 ms it is 50, so the four tiles start at x = -70.
      int shift = (int)((System.currentTimeMillis() - GameCanvas.lastActivityTime) / 20L % 90L);

      for(int i = 3; i >= 0; --i) {
         drawImageAt(g, sprites[13], i * 90 - 20 - shift, 214, 36);
      }

      player.drawRunning(g);
   }

   /**
    * Stacks layers 0 to 10 downward from the top, tiling each across the 176 px width, and stops
    * once 208 px are covered. The boolean argument is not read.
    */
   public final void drawBackground(Graphics g, boolean unusedFlag) {
      int y = 0;

      for(int i = 0; i < 11 && y < 208; ++i) {
         if(sprites[i] != null) {
            int width = sprites[i].getWidth();

            // Enough tiles to cover the screen plus the shift: width 64 with shift 10 gives 186 /
            // 64 + 1 = 3 tiles, starting at x = -10.
            for(int tile = 0; tile < (176 + scrollOffsets[i]) / width + 1; ++tile) {
               drawImageAt(g, sprites[i], tile * width - scrollOffsets[i], y, 20);
            }

            y += imageHeights[i];
         }
      }

      // Paints the rest of the screen black when the layers are shorter than it.
      if(y < 208) {
         g.setColor(0);
         g.fillRect(0, y, 176, 208 - y);
      }

   }

   /**
    * Runs at most once every 200 ms. The modulo keeps each moving layer's offset inside that
    * layer's width.
    */
   public final void updateScroll() {
      if(System.currentTimeMillis() - this.lastScrollTime > 200L) {
         this.lastScrollTime = System.currentTimeMillis();

         for(int i = 0; i < 11; ++i) {
            if(scrollSpeeds[i] > 0) {
               scrollOffsets[i] = (scrollOffsets[i] + scrollSpeeds[i]) % imageWidths[i];
            }
         }
      }

   }

   /**
    * Returns -1 outside the map, 36 for block code 1 and 0 for any other code. The result is a
    * sprite id, so callers treat values > 0 as solid.
    */
   public static final int blockAt(int col, int row) {
      if(col < 0 || col >= mapWidth) {
         return -1;
      } else if(row >= 0 && row < mapHeight) {
         switch(blockMap[row * mapWidth + col]) {
         case 0:
            return 0;
         case 1:
            return 36;
         default:
            return 0;
         }
      } else {
         return -1;
      }
   }

   /**
    * Pit codes 101 to 103 map to sprite ids 25 to 27, so 102 gives 26. Other codes give 0, and
    * cells outside the map give -1.
    */
   public static final int pitAt(int col, int row) {
      if(col < 0 || col >= mapWidth) {
         return -1;
      } else if(row >= 0 && row < mapHeight) {
         switch(pitMap[row * mapWidth + col]) {
         case 0:
            return 0;
         case 101:
         case 102:
         case 103:
            return 25 + pitMap[row * mapWidth + col] - 101;
         default:
            return 0;
         }
      } else {
         return -1;
      }
   }

   /**
    * Decoration code 50 maps to sprite 13. Other codes give 0, and cells outside the map give -1.
    */
   public static final int decoAt(int col, int row) {
      if(col < 0 || col >= mapWidth) {
         return -1;
      } else if(row >= 0 && row < mapHeight) {
         switch(decoMap[row * mapWidth + col]) {
         case 0:
            return 0;
         case 50:
            return 13;
         default:
            return 0;
         }
      } else {
         return -1;
      }
   }

   /**
    * Computes this frame's tile window, then draws the pits. For example, cameraX 100 gives tileX
    * 1 and tileOffsetX -10, so column 1 starts 10 px left of the screen.
    */
   public final void drawTerrain(Graphics g) {
      int camX = cameraX;
      int camY = cameraY;
      tileX = camX / 90;
      tileY = camY / 83;
      tileOffsetX = tileX * 90 - camX;
      tileOffsetY = tileY * 83 - camY;
      // Covers five rows, from one above the view to three below its first row, and three columns
      // of 90 px, which span the 176 px screen at any offset.
      int topRow = tileY + 4 - 1;

      for(int row = topRow; row >= tileY - 1; --row) {
         int col = tileX;

         while(col < tileX + 3) {
            int pit;
            if((pit = pitAt(col, row)) > 0 && sprites[pit] != null) {
               drawImageAt(g, sprites[pit], tileOffsetX + (col - tileX) * 90, tileOffsetY + (row - tileY) * 83, 20);
            }

            ++col;
         }
      }

   }

   /**
    * Draws base block sprite 36 at (x, y), then one overlay for each set bit of the cell's flag
    * word, each at a fixed offset inside the 90 x 83 cell.
    */
   public final void drawCellSprites(Graphics g, int x, int y, int col, int row) {
      drawImageAt(g, sprites[36], x, y, 20);
      if((mapFlags[row * mapWidth + col] & 1) != 0) {
         drawImageAt(g, sprites[34], x + 25, y + 65, 20);
      }

      if((mapFlags[row * mapWidth + col] & 2) != 0) {
         drawImageAt(g, sprites[19], x + 10, y + 20, 20);
      }

      if((mapFlags[row * mapWidth + col] & 4) != 0) {
         drawImageAt(g, sprites[22], x + 25, y + 25, 20);
      }

      if((mapFlags[row * mapWidth + col] & 128) != 0) {
         drawImageAt(g, sprites[31], x + 10, y + 60, 20);
      }

      if((mapFlags[row * mapWidth + col] & 256) != 0) {
         drawImageAt(g, sprites[32], x + 20, y + 0, 20);
      }

      if((mapFlags[row * mapWidth + col] & 512) != 0) {
         drawImageAt(g, sprites[33], x + 20, y + 0, 20);
      }

      if((mapFlags[row * mapWidth + col] & 8) != 0) {
         drawImageAt(g, sprites[14], x + 10, y + 10, 20);
      }

      if((mapFlags[row * mapWidth + col] & 16) != 0) {
         drawImageAt(g, sprites[15], x + 20, y + 67, 20);
      }

      if((mapFlags[row * mapWidth + col] & 32) != 0) {
         drawImageAt(g, sprites[16], x + 30, y + 40, 20);
      }

      if((mapFlags[row * mapWidth + col] & 64) != 0) {
         drawImageAt(g, sprites[17], x + 50, y + 12, 20);
      }

      if((mapFlags[row * mapWidth + col] & 1024) != 0) {
         drawImageAt(g, sprites[18], x + 55, y + 35, 20);
      }

   }

   /**
    * Single null check for all drawing: anything not loaded for the current screen is skipped.
    */
   public static final void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
      if(image == null) {
         return;
      }
      g.drawImage(image, x, y, anchor);
   }

   /**
    * Draws map edges and block bodies over the visible columns from right to left, so a left
    * cell's art covers its right neighbour. Anchor 40 is bottom-right and 20 is top-left.
    */
   public final void drawForeground(Graphics g) {
      int startCol = tileX + 3 - 1;

      for(int col = startCol; col >= tileX; --col) {
         int row = tileY - 1;

         while(row <= tileY + 3 + 1 - 1) {
            // Left map edge: sprite 37 hangs to the left of column 0, with its bottom 10 px below
            // the cell.
            if(col == 0 && row >= 0 && row < mapHeight) {
               drawImageAt(g, sprites[37], tileOffsetX + (col - tileX) * 90, tileOffsetY + (row - tileY + 1) * 83 + 10, 40);
            }

            int block = blockAt(col, row);
            int i;
            // An empty cell with a solid cell to its right gets the edge sprite on that border. If
            // the cell above is also solid, cell art is drawn one row up using this cell's flag
            // word.
            if(col > 0 && block == 0 && blockAt(col + 1, row) > 0 && row >= 0 && row <= mapHeight) {
               drawImageAt(g, sprites[37], tileOffsetX + (col - tileX + 1) * 90, tileOffsetY + (row - tileY + 1) * 83 + 10, 40);
               if(blockAt(col, row - 1) > 0) {
                  this.drawCellSprites(g, tileOffsetX + (col - tileX) * 90, tileOffsetY + (row - tileY - 1) * 83, col, row);
               }
            }

            // For a solid cell: first an edge on its right when the step above is empty, then its
            // art, then sprite 28 on its right border when the cell above is neither solid nor a
            // pit.
            if(block > 0 && sprites[block] != null) {
               if(col > 0 && blockAt(col, row - 1) == 0 && blockAt(col + 1, row - 1) > 0 && row >= 0 && row < mapHeight) {
                  drawImageAt(g, sprites[37], tileOffsetX + (col - tileX + 1) * 90, tileOffsetY + (row - tileY + 1) * 83 + 10, 40);
               }

               this.drawCellSprites(g, tileOffsetX + (col - tileX) * 90, tileOffsetY + (row - tileY) * 83, col, row);
               if(blockAt(col, row - 1) == 0 && pitAt(col, row - 1) == 0) {
                  drawImageAt(g, sprites[28], tileOffsetX + (col - tileX + 1) * 90, tileOffsetY + (row - tileY) * 83, 40);
               }
            }

            // The map's last row gets a ground sprite under each column. Where that bottom cell
            // has a decoration code, it gets two copies of sprite 12 stacked 44 px apart instead.
            if(row == mapHeight - 1 && col >= 0 && col < mapWidth) {
               if(decoMap[row * mapWidth + col] == 0) {
                  drawImageAt(g, sprites[38], tileOffsetX + (col - tileX) * 90, tileOffsetY + (row - tileY + 1) * 83, 20);
               } else {
                  for(i = 0; i < 2; ++i) {
                     drawImageAt(g, sprites[12], tileOffsetX + (col - tileX) * 90 + 30, tileOffsetY + (row - tileY + 1) * 83 + 0 + i * 44, 20);
                  }
               }
            }

            ++row;
         }
      }

   }

   /**
    * Repeats the left-edge sprite for column 0, anchored at the top. drawGame calls it after the
    * fighters, so it covers them at the map's left side.
    */
   public final void drawBackEdge(Graphics g) {
      int startCol = tileX + 3 - 1;

      for(int col = startCol; col >= tileX; --col) {
         int row = tileY - 1;

         while(row <= tileY + 3 + 1 - 1) {
            if(col == 0 && row >= 0 && row < mapHeight) {
               drawImageAt(g, sprites[37], tileOffsetX + (col - tileX) * 90, tileOffsetY + (row - tileY) * 83, 20);
            }

            ++row;
         }
      }

   }

   /**
    * Draws the right map edge, decorations with their caps, and the top-row caps. One extra column
    * on the left is scanned only when tileX > 0, which keeps col >= 0 for the blockMap[col] read
    * below.
    */
   public final void drawEdges(Graphics g) {
      int extra = 0;
      if(tileX > 0) {
         extra = 1;
      }

      int row;
      int col;
      for(row = tileY - 1; row <= tileY + 3 + 1 - 1; ++row) {
         for(col = tileX + 3; col >= tileX - extra; --col) {
            // Right map edge: sprite 37 placed just past the last column.
            if(col == mapWidth - 1 && row >= 0 && row < mapHeight) {
               drawImageAt(g, sprites[37], tileOffsetX + (col - tileX + 1) * 90, tileOffsetY + (row - tileY) * 83, 20);
            }
         }
      }

      for(row = tileY - 1; row <= tileY + 3 + 1 - 1; ++row) {
         for(col = tileX + 3; col >= tileX - extra; --col) {
            int deco;
            if((deco = decoAt(col, row)) > 0 && sprites[deco] != null) {
               drawImageAt(g, sprites[deco], tileOffsetX + (col - tileX) * 90, tileOffsetY + (row - tileY + 1) * 83, 20);
            }

            // An open cell gets a cap on its bottom edge when it has a decoration or stands on a
            // solid cell. Cells outside the map fail this test, because decoAt and blockAt return
            // -1 for them.
            if(blockAt(col, row) == 0 && row >= 0 && (deco > 0 || blockAt(col, row + 1) > 0)) {
               this.drawPlatformCap(g, tileOffsetX + (col - tileX) * 90, tileOffsetY + (row - tileY + 1) * 83);
            }
         }
      }

      for(row = tileY - 1; row <= tileY + 3 + 1 - 1; ++row) {
         for(col = tileX + 3; col >= tileX - extra; --col) {
            // In row 0, blockMap[col] is that row's cell, so the index is read directly; col <
            // mapWidth guards it.
            if(row == 0 && col < mapWidth && blockMap[col] == 1) {
               drawImageAt(g, sprites[28], tileOffsetX + (col - tileX + 1) * 90, tileOffsetY + (row - tileY) * 83, 40);
               this.drawPlatformCap(g, tileOffsetX + (col - tileX) * 90 - 19, tileOffsetY + (row - tileY) * 83 - 20);
            }
         }
      }

   }

   /**
    * Two halves 46 px apart, anchored bottom-left at (x, y).
    */
   public final void drawPlatformCap(Graphics g, int x, int y) {
      drawImageAt(g, sprites[29], x, y, 36);
      drawImageAt(g, sprites[29], x + 46, y, 36);
   }

   public final void drawPlayer(Graphics g) {
      // Converts world coordinates to screen coordinates by subtracting the camera.
      player.draw(g, player.posX - cameraX, player.posY - cameraY);
   }

   public final void drawPlayerHud(Graphics g) {
      player.drawEnergyBar(g);
      player.drawScore(g);
   }

   /**
    * Enemies receive the negated camera position as their draw offset.
    */
   public final void drawEnemies(Graphics g) {
      for(int i = 0; i < enemyCount; ++i) {
         enemies[i].render(g, -cameraX, -cameraY);
      }

   }

   public final void drawCoins(Graphics g) {
      for(int i = 0; i < coinCount; ++i) {
         coins[i].draw(g);
      }

   }

   public final void drawPopups(Graphics g) {
      for(int i = 0; i < textCount; ++i) {
         texts[i].draw(g, -cameraX, -cameraY);
      }

   }

   /**
    * The flag selects the pass: true draws each item's back part before the terrain edges, and
    * false draws its front part after the fighters.
    */
   public final void drawDebris(Graphics g, boolean back) {
      for(int i = 0; i < debrisCount; ++i) {
         if(!back) {
            debris[i].drawFront(g);
         } else {
            debris[i].drawBack(g);
         }
      }

   }

   public final void drawFlares(Graphics g) {
      for(int i = 0; i < flareCount; ++i) {
         flares[i].drawFlare(g);
      }

   }

   /**
    * Draws the front part of each burst; drawBlockFronts draws the back part earlier in drawGame.
    */
   public final void drawDusts(Graphics g) {
      for(int i = 0; i < burstCount; ++i) {
         bursts[i].drawAhead(g);
      }

   }

   public final void drawBlockFronts(Graphics g) {
      for(int i = 0; i < burstCount; ++i) {
         bursts[i].drawBehind(g);
      }

   }

   /**
    * Back-to-front order: sky, pits, blocks, hazards, back parts of debris and bursts, edges and
    * caps, coins, back sparks, enemies, player, left edge, front parts, flares, front sparks,
    * popups, HUD. Moving a call changes what covers what.
    */
   public final void drawGame(Graphics g) {
      this.drawBackground(g, false);
      this.drawTerrain(g);
      this.drawForeground(g);
      this.drawRocks(g);
      this.drawDebris(g, true);
      this.drawBlockFronts(g);
      this.drawEdges(g);
      this.drawCoins(g);
      this.drawSparks(g, true);
      this.drawEnemies(g);
      this.drawPlayer(g);
      this.drawBackEdge(g);
      this.drawDebris(g, false);
      this.drawFlares(g);
      this.drawDusts(g);
      this.drawSparks(g, false);
      this.drawPopups(g);
      if(screenState == 1) {
         this.drawPlayerHud(g);
      }

      // Result text: a standing player has won. A fallen player gets a draw when no enemy is left,
      // and a loss otherwise.
      if(levelOver) {
         if(!player.fallen) {
            Cucku.drawStringImage(g, "ВЫ ПОБЕДИЛИ!", 88, 104, 3);
         } else if(enemyCount == 0) {
            Cucku.drawStringImage(g, "НИЧЬЯ!", 88, 104, 3);
         } else {
            Cucku.drawStringImage(g, "ВЫ ПРОИГРАЛИ!", 88, 104, 3);
         }
      }

      if(screenState == 1 && System.currentTimeMillis() - levelStartTime < 2000L) {
         drawImageAt(g, sprites[153], 88, 104, 3);
      }

      if(screenState == 5) {
         this.drawTutorialHints(g);
      }

   }

   /**
    * One hint per tutorial level, wrapped into a 136 px column.
    */
   public final void drawTutorialHints(Graphics g) {
      if(level == 100) {
         BitmapFont.drawWrapped(g, "Для уничтожения противников хорошенько разгонитесь и врежтесь в противника!", 20, 10, 136, 20, 101);
      }

      if(level == 101) {
         BitmapFont.drawWrapped(g, "Для уничтожения противников во время падения жми вниз!", 20, 10, 136, 20, 101);
      }

      if(level == 102) {
         BitmapFont.drawWrapped(g, "Если при прыжке с БОЛЬШОЙ высоты нажать вниз, вы можете устроить землетрясение!", 20, 10, 136, 20, 101);
      }

   }

   /**
    * The pause state draws the fight behind its menu. The menu and training states use their own
    * screens, and any other value draws nothing here.
    */
   public final void drawScreen(Graphics g) {
      switch(screenState) {
      case 1:
      case 5:
         this.drawGame(g);
         return;
      case 2:
         this.drawMainMenu(g);
         return;
      case 3:
         this.drawTrainingScreen(g);
         return;
      case 4:
         this.drawGame(g);
         this.drawPauseMenu(g);
      default:
      }
   }

   /**
    * Clears 240 x 320, more than the 176 x 208 play area. Then draws the backdrop and a marker
    * that blinks every 200 ms.
    */
   public final void drawBlankScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      drawImageAt(g, sprites[135], 0, 0, 20);
      if((System.currentTimeMillis() - GameCanvas.lastActivityTime) / 200L % 2L == 0L) {
         drawImageAt(g, sprites[136], 176, 8, 24);
      }

   }

   public final void drawSplash(Graphics g) {
      this.drawBlankScreen(g);
   }

   /**
    * One label per 12 px row, with cursor sprite 132 beside the selected one.
    */
   public final void drawPauseMenu(Graphics g) {
      for(int i = 0; i < currentMenu.length; ++i) {
         Cucku.drawStringImage(g, currentMenu[i], 40, 60 + i * 12, 20);
         if(menuIndex == i) {
            drawImageAt(g, sprites[132], 20, 60 + i * 12, 20);
         }
      }

   }

   public final void drawMainMenu(Graphics g) {
      this.drawSplash(g);
      if(menuKind == 6) {
         this.drawTrainingPlayer(g);
      }

      int i;
      for(i = 0; i < currentMenu.length; ++i) {
         Cucku.drawStringImage(g, currentMenu[i], 20, 40 + i * 12, 20);
         if(menuIndex == i) {
            drawImageAt(g, sprites[132], 10, 40 + i * 12 + 0, 20);
         }
      }

      // In the skill menus, one pip per skill level is drawn 5 px apart, on the rows of the Сила,
      // Скорость and Выносливость labels (y 40, 52 and 64).
      if(menuKind == 2 || menuKind == 3) {
         for(i = 0; i < player.strengthLevel; ++i) {
            drawImageAt(g, sprites[107], 85 + i * 5, 40, 20);
         }

         for(i = 0; i < player.speedLevel; ++i) {
            drawImageAt(g, sprites[107], 85 + i * 5, 52, 20);
         }

         for(i = 0; i < player.enduranceLevel; ++i) {
            drawImageAt(g, sprites[107], 85 + i * 5, 64, 20);
         }

         Cucku.drawStringImage(g, "Очков осталось " + Player2.skillPoints, 20, 88, 20);
      }

      g.setColor(4473924);
      g.fillRect(38, 2, 100, 24);
      Cucku.drawStringImage(g, "Текущий уровень " + level, 88, 10, 3);
      Cucku.drawStringImage(g, "Тренировок " + trainingPoints, 88, 20, 3);
   }

   /**
    * Moves the shared player to (40, 120) before drawing, which overwrites its world position.
    */
   public final void drawTrainingPlayer(Graphics g) {
      player.posX = 40;
      player.posY = 120;
      player.drawSelf(g);
   }

   /**
    * Shows three phases by time and flags. For 3000 ms it shows the drill text, then a prompt
    * until the first key, then the countdown and hits left, then the result. The trainer art is
    * drawn in every phase, and the key icons only until the drill ends.
    */
   public final void drawTrainingScreen(Graphics g) {
      this.drawBlankScreen(g);
      int unused = 0;
      if(System.currentTimeMillis() - trainStartTime < 3000L) {
         if(trainingKind == 1) {
            Cucku.drawStringImage(g, "Тренировка Силы. ", 40, 20, 20);
            BitmapFont.drawWrapped(g, "Для прокачки силы нажимайте как можно быстрее клавиши 2,8,2... ", 21, 20, 156, 20, 101);
         }

         if(trainingKind == 2) {
            Cucku.drawStringImage(g, "Тренировка Скорости. ", 40, 20, 20);
            BitmapFont.drawWrapped(g, "Для прокачки силы нажимайте как можно быстрее клавиши 5,5,5... ", 10, 20, 156, 20, 101);
         }

         if(trainingKind == 3) {
            Cucku.drawStringImage(g, "Тренировка Выносливости. ", 40, 20, 20);
            BitmapFont.drawWrapped(g, "Для прокачки силы нажимайте как можно быстрее клавиши 4,6,4... ", 10, 20, 156, 20, 101);
         }
      } else if(!challengeActive && !challengeDone) {
         BitmapFont.drawWrapped(g, "Для начала нажмите любую клавишу. ", 30, 20, 116, 20, 101);
      }

      if(challengeActive) {
         int timeLeft;
         // Clamped at 0, so a late frame never shows a negative number; with 4500 ms left it shows
         // 4.
         if((timeLeft = (int)(trialLength - (System.currentTimeMillis() - trialStart))) < 0) {
            timeLeft = 0;
         }

         int seconds = timeLeft / 1000;
         Cucku.drawStringImage(g, "ВРЕМЕНИ ОСТАЛОСЬ " + seconds, 48, 20, 20);
         int hitsLeft;
         if((hitsLeft = trainingGoalValue - hitCount) < 0) {
            hitsLeft = 0;
         }

         BitmapFont.drawWrapped(g, "Осталось " + hitsLeft, 20, 40, 136, 20, 101);
      }

      if(challengeDone) {
         Cucku.drawStringImage(g, "Тренировка закончена.", 40, 20, 20);
         if(challengeWon) {
            BitmapFont.drawWrapped(g, "Тренировка закончена УСПЕШНО, вы подняли навык.", 20, 40, 136, 20, 101);
         } else {
            BitmapFont.drawWrapped(g, "Ваш навык остался на прежнем уровне", 20, 40, 136, 20, 101);
         }
      }

      if(trainingKind == 1) {
         Player2.drawStrengthTraining(g);
      }

      if(trainingKind == 2) {
         Spark.drawSpeedLines(g);
         Player2.drawSpeedTraining(g);
      }

      if(trainingKind == 3) {
         Player2.drawEnduranceTraining(g);
      }

      if(bonusText != null) {
         bonusText.draw(g, 0, 0);
      }

      if(!challengeDone) {
         this.drawSequenceKeys(g);
      }

   }

   /**
    * Draws every icon of the sequence. Icons whose mask equals the expected next key blink between
    * their base sprite id and base + 1 every 200 ms. Example: strength {32, 2} with hitCount 3
    * expects index 1, mask 2, so the upper centre icon blinks.
    */
   public final void drawSequenceKeys(Graphics g) {
      for(int i = 0; i < currentSequence.length; ++i) {
         int blink = 0;
         if(currentSequence[i] == currentSequence[hitCount % currentSequence.length] && System.currentTimeMillis() / 200L % 2L == 0L) {
            blink = 1;
         }

         switch(currentSequence[i]) {
         case 2:
            drawImageAt(g, sprites[137 + blink], centerIconX, upperIconY, 3);
            break;
         case 8:
            drawImageAt(g, sprites[146 + blink], rightIconX, iconRowY, 3);
            break;
         case 32:
            drawImageAt(g, sprites[149 + blink], centerIconX, lowerIconY, 3);
            break;
         case 128:
            drawImageAt(g, sprites[140 + blink], leftIconX, iconRowY, 3);
            break;
         case 2048:
            drawImageAt(g, sprites[143 + blink], centerIconX, iconRowY, 3);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Clears every flag, so the next loadImages sees only what is marked afterwards. Creates the
    * array if it is missing.
    */
   public static final void resetImageFlags() {
      stateTicks = 0;
      if(spriteLoaded == null) {
         spriteLoaded = new boolean[170];
      }

      for(int i = 0; i < spriteLoaded.length; ++i) {
         spriteLoaded[i] = false;
      }

   }

   /**
    * Marks the block, edge, cap and overlay sprites that drawCellSprites and the edge passes draw.
    */
   public final void markHudImages() {
      spriteLoaded[37] = true;
      spriteLoaded[28] = true;
      spriteLoaded[38] = true;
      spriteLoaded[36] = true;
      spriteLoaded[34] = true;
      spriteLoaded[19] = true;
      spriteLoaded[22] = true;
      spriteLoaded[13] = true;
      spriteLoaded[31] = true;
      spriteLoaded[32] = true;
      spriteLoaded[33] = true;
      spriteLoaded[29] = true;

      for(int i = 0; i < 4; ++i) {
         spriteLoaded[14 + i] = true;
      }

   }

   /**
    * Kinds 1 to 5 each mark their own sprite group; any other kind marks nothing.
    */
   public final void markLevelImages(int kind) {
      if(kind == 1) {
         for(int i = 0; i < 4; ++i) {
            spriteLoaded[82 + i] = true;
         }

         spriteLoaded[95] = true;
         spriteLoaded[96] = true;
      }

      if(kind == 2) {
         for(int i = 0; i < 4; ++i) {
            spriteLoaded[86 + i] = true;
         }

         spriteLoaded[99] = true;
         spriteLoaded[100] = true;
      }

      if(kind == 3) {
         for(int i = 0; i < 4; ++i) {
            spriteLoaded[128 + i] = true;
         }

         spriteLoaded[97] = true;
         spriteLoaded[98] = true;
      }

      if(kind == 4) {
         for(int i = 0; i < 3; ++i) {
            spriteLoaded[118 + i] = true;
         }

         spriteLoaded[89] = true;
         spriteLoaded[99] = true;
         spriteLoaded[100] = true;
      }

      if(kind == 5) {
         for(int i = 0; i < 3; ++i) {
            spriteLoaded[121 + i] = true;
         }

         spriteLoaded[131] = true;
         spriteLoaded[97] = true;
         spriteLoaded[98] = true;
      }

   }

   /**
    * Marks ids 0 to 12, which include the eleven background layers; the kind argument is not read.
    */
   public final void markMenuImages(int kind) {
      int unused = 0;

      for(int i = 0; i < 13; ++i) {
         spriteLoaded[i] = true;
      }

   }

   /**
    * Marks ids 42 to 65 and a fixed set of other ids, then the splash group.
    */
   public final void markWorldImages() {
      for(int i = 0; i < 24; ++i) {
         spriteLoaded[42 + i] = true;
      }

      spriteLoaded[67] = true;
      spriteLoaded[106] = true;
      spriteLoaded[107] = true;
      spriteLoaded[154] = true;
      spriteLoaded[110] = true;
      spriteLoaded[111] = true;
      spriteLoaded[155] = true;
      spriteLoaded[156] = true;
      this.markSplashImages();
   }

   public final void markCoinImages() {
      for(int i = 0; i < 2; ++i) {
         spriteLoaded[73 + i] = true;
      }

   }

   public final void markEffectImages() {
      for(int i = 0; i < 6; ++i) {
         spriteLoaded[112 + i] = true;
      }

   }

   public final void markSplashImages() {
      for(int i = 0; i < 5; ++i) {
         spriteLoaded[101 + i] = true;
         spriteLoaded[68 + i] = true;
      }

   }

   public final void markSignImages() {
      spriteLoaded[75] = true;

      for(int i = 0; i < 5; ++i) {
         spriteLoaded[76 + i] = true;
      }

   }

   public final void markEnemyImages() {
      for(int i = 0; i < 3; ++i) {
         spriteLoaded[39 + i] = true;
      }

   }

   public final void markPlayerImages() {
      for(int i = 0; i < 2; ++i) {
         spriteLoaded[90 + i] = true;
         spriteLoaded[108 + i] = true;
      }

   }

   public final void markFlareImages() {
      for(int i = 0; i < 4; ++i) {
         spriteLoaded[92 + i] = true;
      }

   }

   public final void markDebrisImages() {
      for(int i = 0; i < 16; ++i) {
         spriteLoaded[137 + i] = true;
      }

   }

   public final void markFontImages() {
      for(int i = 0; i < 3; ++i) {
         spriteLoaded[132 + i] = true;
      }

   }

   public final void markBlockImages() {
      for(int i = 0; i < 2; ++i) {
         spriteLoaded[135 + i] = true;
      }

   }

   /**
    * Hands the sprite slots and flags to Cucku.loadImageRes together with the resource folder. Any
    * exception is printed and swallowed.
    */
   public final void loadImages() {
      try {
         Cucku.loadImageRes(sprites, spriteLoaded, "/176/pics", true);
         Thread.yield();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Resets stateTicks and the flags, marks the menu, world and font sprites, loads them, and
    * refreshes the layer sizes that drawBackground and updateScroll use.
    */
   public final void resetLevelImages() {
      stateTicks = 0;
      resetImageFlags();
      this.markMenuImages(0);
      this.markWorldImages();
      this.markFontImages();
      spriteLoaded[13] = true;
      spriteLoaded[38] = true;
      this.loadImages();
      this.loadImageSizes();
   }

   /**
    * Schedules a normal fight; run() calls startLevel once the running loop has exited.
    */
   public final void requestMenu() {
      pendingReset = true;
      screenState = 1;
   }

   /**
    * Schedules the fight on level 66, which startLevel recognises by state 6.
    */
   public final void requestBonusLevel() {
      pendingReset = true;
      screenState = 6;
   }

   /**
    * Probes the decoration layer at world (x, y), measured 30 px higher. Returns -1 off the map,
    * and 1 only for code 50 when y is more than 14 px past the cell's bottom; otherwise 0.
    * Example: in row 0, y from 98 to 112 gives 1.
    */
   public static final byte platformAt(int x, int y) {
      y -= 30;
      if(x >= 0 && x < mapWidth * 90) {
         if(y >= 0 && y < mapHeight * 83) {
            int col = x / 90;
            int row = y / 83;
            byte deco = decoMap[row * mapWidth + col];
            if(deco == 0) {
               return 0;
            } else if(deco == 50 && y + 30 > (row + 1) * 83 + 14) {
               return 1;
            } else {
               return 0;
            }
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   public final void setFocusTarget(Player2 target) {
      focusTarget = target;
   }

   public final void setCamera(int x, int y) {
      cameraX = x;
      cameraY = y;
   }

   /**
    * Centres the focus fighter, leading 30 px in its facing direction, and clamps the view to the
    * map plus margins. Then it limits each step's movement to 10 px horizontally and 20 px
    * vertically.
    */
   public final void updateCamera() {
      if(focusTarget == null) {
         return;
      }

      int oldX = cameraX;
      int oldY = cameraY;
      int lead = 0;
      if(focusTarget.facing == 2) {
         lead = 30;
      }

      if(focusTarget.facing == 1) {
         lead = -30;
      }

      int unused = 0;
      cameraX = focusTarget.posX - 88 + Player2.width / 2 + lead;
      if(cameraX < -30) {
         cameraX = -30;
      }

      // Right clamp: with mapWidth 4, the largest cameraX is 360 + 30 - 176 = 214.
      if(cameraX + 176 >= mapWidth * 90 + 30) {
         cameraX = mapWidth * 90 + 30 - 176;
      }

      // Puts the fighter's posY 63 px below the top of the screen.
      cameraY = focusTarget.posY - 104 + 41 + 0;
      if(cameraY < -50) {
         cameraY = -50;
      }

      if(cameraY + 208 >= mapHeight * 83 + 50) {
         cameraY = mapHeight * 83 - 208 + 50;
      }

      // Smoothing: moving from 100 toward 150, the camera only reaches 110 in this step.
      if(Cucku.abs(oldX - cameraX) > 10) {
         if(oldX - cameraX < 0) {
            cameraX = oldX + 10;
         } else {
            cameraX = oldX - 10;
         }
      }

      if(Cucku.abs(oldY - cameraY) > 20) {
         if(oldY - cameraY < 0) {
            cameraY = oldY + 20;
         } else {
            cameraY = oldY - 20;
         }
      }

      if(cameraY + 208 >= mapHeight * 83 + 50) {
         cameraY = mapHeight * 83 - 208 + 50;
      }

   }

   /**
    * Removes finished popups by swapping the last one into the freed slot and checking that index
    * again. This changes draw order; the finished object is kept past textCount for reuse.
    */
   public final void updatePopups() {
      for(int i = 0; i < textCount; ++i) {
         texts[i].update();
         if(texts[i].finished) {
            FloatingNumber swap = texts[i];
            texts[i] = texts[textCount - 1];
            texts[textCount - 1] = swap;
            --textCount;
            --i;
         }
      }

   }

   /**
    * Steps each enemy and drops one once 2000 ms have passed since it fell. The last enemy moves
    * into its slot, and i is decremented so the moved enemy is still stepped in this pass.
    */
   public final void updateEnemies() {
      long now = System.currentTimeMillis();

      for(int i = 0; i < enemyCount; ++i) {
         enemies[i].update();
         if(enemies[i].player.fallen && now - enemies[i].player.fallTime > 2000L) {
            enemies[i] = enemies[enemyCount - 1];
            --enemyCount;
            enemies[enemyCount] = null;
            --i;
         }
      }

      // In a normal fight, an empty enemy list ends the round. Tutorials in state 5 end through
      // updateProgress instead.
      if(screenState == 1 && enemyCount == 0 && !levelOver) {
         levelOver = true;
         levelStartMark = System.currentTimeMillis();
      }

   }

   /**
    * Mass-weighted mean speed, halved. Masses 10 and 30 with speeds 40 and 20 give (400 + 600) /
    * 40 = 25, so the result is 12.
    */
   public final int weightedHeight(Player2 first, Player2 second) {
      int unused = 0;
      int average = (first.mass * first.speed + second.mass * second.speed) / (first.mass + second.mass);
      return average / 2;
   }

   /**
    * Resolves contact between two fighters for one step and reports whether they interacted.
    * Returns false when either is knocked down or fallen, or when their boxes do not overlap. A
    * dive is checked first; then the pair is ordered left to right and settled by speed, force,
    * mass and slope.
    */
   public final boolean collide(Player2 first, Player2 second) {
      if(first.knockedDown | second.knockedDown) {
         return false;
      }

      int impact = 0;
      if(!first.fallen && !second.fallen) {
         if(Cucku.abs(first.posX - second.posX) > Player2.width) {
            return false;
         }

         if(Cucku.abs(first.posY - second.posY) > Player2.height) {
            return false;
         }

         // A diving body whose y is less than the other's y + 30 counts as landing on it. The hit
         // applies only if the target has state 1 and the diver's speedY exceeds 6, but true is
         // returned either way.
         if(first.diving || second.diving) {
            if(first.posY < second.posY + 30 && first.diving) {
               if(second.state == 1 && first.speedY > 6) {
                  this.spawnImpact(first, second);
                  second.applyEffect(4, 0, first);
                  second.takeHit(7, 0, first);
                  if(first == player || second == player) {
                     Cucku.PlaySound(Cucku.SOUND_JUMP);
                  }
               }

               return true;
            }

            if(second.posY < first.posY + 30 && second.diving) {
               if(first.state == 1 && second.speedY > 6) {
                  this.spawnImpact(second, first);
                  first.applyEffect(4, 0, second);
                  first.takeHit(7, 0, second);
                  if(first == player || second == player) {
                     Cucku.PlaySound(Cucku.SOUND_JUMP);
                  }
               }

               return true;
            }
         }

         // From here on, first is the left body. The code treats heading 2 on first and heading 1
         // on second as approaching.
         if(first.posX > second.posX) {
            Player2 swap = first;
            first = second;
            second = swap;
         }

         // If neither body approaches the other, there is no contact.
         if(first.heading != 2 && second.heading != 1) {
            return false;
         } else if(first.heading != 2 && second.heading != 1) {
            return true;
         } else {
            // A fast clash needs the weighted value above 20 and both speeds above 20. A side with
            // more than twice the other's force wins outright: forces 50 and 20 give 50 > 40.
            // Otherwise both take the hit, and the spark count follows the total force.
            if((impact = this.weightedHeight(first, second)) > 20 && first.speed > 20 && second.speed > 20) {
               if(first.computeForce() > second.computeForce() * 2) {
                  first.applyEffect(2, 1, null);
                  second.applyEffect(4, 1, first);
                  second.takeHit(8, impact, first);
                  if(first == player || second == player) {
                     Cucku.PlaySound(Cucku.SOUND_BOOM);
                  }

                  return true;
               }

               if(second.computeForce() > first.computeForce() * 2) {
                  second.applyEffect(2, 1, null);
                  first.applyEffect(4, 1, second);
                  first.takeHit(8, impact, second);
                  if(first == player || second == player) {
                     Cucku.PlaySound(Cucku.SOUND_BOOM);
                  }

                  return true;
               }

               int total = first.computeForce() + second.computeForce();
               first.applyEffect(4, -1, second);
               second.applyEffect(4, 1, first);
               first.takeHit(8, impact, second);
               second.takeHit(8, impact, first);
               this.spawnCollision(first, second, total);
               if(first == player || second == player) {
                  Cucku.PlaySound(Cucku.SOUND_BOOM);
               }
            } else if(first.slope <= 5 && second.slope <= 5) {
               if(first.heading == 2 && second.heading == 1) {
                  if(Cucku.abs(first.mass - second.mass) > 10) {
                     int shove = Cucku.abs(first.mass - second.mass) / 10;
                     if(first.mass > second.mass) {
                        first.applyEffect(2, 1, null);
                        second.applyEffect(2, 1, null);
                        first.applyEffect(1, shove, null);
                        second.applyEffect(1, shove, null);
                     } else {
                        second.applyEffect(2, 1, null);
                        first.applyEffect(2, 1, null);
                        second.applyEffect(1, -shove, null);
                        first.applyEffect(1, -shove, null);
                     }
                  } else {
                     second.applyEffect(2, 1, null);
                     first.applyEffect(2, 1, null);
                  }

                  return true;
               }

               // When only one side approaches, it gets effect 2 and the other gets effect 1 with
               // magnitude 1.
               if(first.heading == 2) {
                  first.applyEffect(2, 1, null);
                  second.applyEffect(1, 1, null);
                  return true;
               }

               if(second.heading == 1) {
                  first.applyEffect(1, -1, null);
                  second.applyEffect(2, 1, null);
                  return true;
               }
            } else {
               // Here at least one slope exceeds 5. The first such side wins, and the other takes
               // the hit together with a burst of sparks.
               if(first.slope > 5) {
                  first.applyEffect(2, 1, null);
                  second.applyEffect(4, 1, first);
                  second.takeHit(8, impact, first);
                  GameCanvas.gameScene.spawnBurst(second);
                  if(first == player || second == player) {
                     Cucku.PlaySound(Cucku.SOUND_BOOM);
                  }

                  return true;
               }

               if(second.slope > 5) {
                  second.applyEffect(2, 1, null);
                  first.applyEffect(4, -1, second);
                  first.takeHit(8, impact, second);
                  GameCanvas.gameScene.spawnBurst(first);
                  if(first == player || second == player) {
                     Cucku.PlaySound(Cucku.SOUND_BOOM);
                  }

                  return true;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Builds a menu screen. Reloads only the menu sprites (plus world art for kind 6), selects the
    * label list by kind, resets the cursor, and sets running so run() steps it. Kind 4 uses pause
    * state 4; the others use state 2.
    */
   public final void openMenu(int kind) {
      resetImageFlags();
      this.markBlockImages();
      this.markFontImages();
      spriteLoaded[107] = true;
      if(kind == 6) {
         this.markWorldImages();
         spriteLoaded[66] = true;
      }

      this.loadImages();
      screenState = 2;
      menuKind = kind;
      menuIndex = 0;
      if(menuKind == 1) {
         currentMenu = mainMenuItems;
      }

      if(menuKind == 2) {
         currentMenu = trainingMenuItems;
         player.resetState();
      }

      if(menuKind == 6) {
         currentMenu = customizeMenuItems;
         player.resetState();
      }

      if(menuKind == 3) {
         currentMenu = trainingMenuBack;
      }

      if(menuKind == 4) {
         currentMenu = pauseMenuItems;
         screenState = 4;
      }

      running = true;
   }

   /**
    * Tests the player against each enemy, and each unordered enemy pair once. With 3 enemies, that
    * is 3 player checks and 3 pair checks.
    */
   public final void updateCollisionsAll() {
      for(int i = 0; i < enemyCount; ++i) {
         this.collide(player, enemies[i].player);

         for(int j = i + 1; j < enemyCount; ++j) {
            this.collide(enemies[i].player, enemies[j].player);
         }
      }

   }

   /**
    * Calls reset on every fighter; finishGame and updateProgress run this before collisions and
    * the other updates.
    */
   public final void updateMovement() {
      player.reset();

      for(int i = 0; i < enemyCount; ++i) {
         enemies[i].player.reset();
      }

   }

   public final void updateCoins() {
      for(int i = 0; i < coinCount; ++i) {
         coins[i].bob();
      }

   }

   /**
    * During the spawnGraceMs window after startGrace, every third step hits every fighter, the
    * player included, with code 10 and no attacker.
    */
   public final void stunEnemies() {
      if(frameTime - spawnGraceStart < spawnGraceMs && tickCount % 3 == 0) {
         for(int i = 0; i < enemyCount; ++i) {
            enemies[i].player.takeHit(10, 0, null);
         }

         player.takeHit(10, 0, null);
      }

   }

   /**
    * One fight step. If the player has been down for over 1000 ms, the round ends. While the round
    * runs, the updates go in a fixed order, collisions first and the camera last; 1000 ms after
    * the round ends, nextCutscene advances.
    */
   public final void finishGame() {
      if(player.fallen && System.currentTimeMillis() - player.fallTime > 1000L && !levelOver) {
         levelOver = true;
         levelStartMark = System.currentTimeMillis();
      }

      if(!levelOver) {
         this.updateMovement();
         this.updateCollisionsAll();
         player.update();
         this.updateEnemies();
         this.updateSparks();
         this.updateCoins();
         this.updateFlares();
         this.updateHazards();
         this.stunEnemies();
         this.updatePopups();
         this.updateCamera();
      } else if(System.currentTimeMillis() - levelStartMark > 1000L) {
         this.nextCutscene();
      }

   }

   /**
    * Steps the debris pool; finishGame calls it between the coin and burst updates.
    */
   public final void updateFlares() {
      for(int i = 0; i < debrisCount; ++i) {
         debris[i].updateDebris();
      }

   }

   /**
    * Steps the burst pool.
    */
   public final void updateHazards() {
      for(int i = 0; i < burstCount; ++i) {
         bursts[i].updateBurst();
      }

   }

   /**
    * Steps sparks and removes finished ones by swapping with the last live slot and checking the
    * index again. Hazards are stepped here but never removed.
    */
   public final void updateSparks() {
      int i;
      Spark swap;
      for(i = 0; i < sparkCount; ++i) {
         sparks[i].update();
         if(sparks[i].done) {
            swap = sparks[i];
            sparks[i] = sparks[sparkCount - 1];
            sparks[sparkCount - 1] = swap;
            --sparkCount;
            --i;
         }
      }

      for(i = 0; i < hazardCount; ++i) {
         hazards[i].updateRock();
      }

   }

   /**
    * Splits drawing into two passes by each spark's foreground field. Dust patches draw only in
    * the true pass, which drawGame makes before the fighters.
    */
   public final void drawSparks(Graphics g, boolean foreground) {
      int i;
      if(foreground) {
         for(i = 0; i < dustCount; ++i) {
            dusts[i].draw(g);
         }
      }

      for(i = 0; i < sparkCount; ++i) {
         if(foreground == sparks[i].foreground) {
            sparks[i].draw(g);
         }
      }

   }

   public final void drawRocks(Graphics g) {
      for(int i = 0; i < hazardCount; ++i) {
         hazards[i].drawRock(g);
      }

   }

   /**
    * Centre between the two bodies: the mean of their top-left corners plus half the body size.
    */
   public final int midX(Player2 first, Player2 second) {
      return (first.posX + second.posX) / 2 + Player2.width / 2;
   }

   public final int midY(Player2 first, Player2 second) {
      return (first.posY + second.posY) / 2 + Player2.height / 2;
   }

   /**
    * Three owned sparks offset from the contact point by nextInt() % 20 - 10 and nextInt() % 30 -
    * 15, then one knock spark.
    */
   public final void spawnImpact(Player2 attacker, Player2 victim) {
      int x = this.midX(attacker, victim);
      int y = this.midY(attacker, victim);

      for(int i = 0; i < 3; ++i) {
         this.spawnOwnedSpark(2, x + Cucku.nextInt() % 20 - 10, y + Cucku.nextInt() % 30 - 15, victim);
      }

      this.spawnKnockSpark(attacker, victim);
   }

   /**
    * The spark count grows with force relative to the product of the masses. Force 300 with masses
    * 10 and 10 adds 600 / 100 = 6 sparks, so 9 in all.
    */
   public final void spawnCollision(Player2 first, Player2 second, int force) {
      int x = this.midX(first, second);
      int y = this.midY(first, second);
      int extra = force * 2 / (first.mass * second.mass);

      for(int i = 0; i < 3 + extra; ++i) {
         this.spawnSpark(2, x + Cucku.nextInt() % 20 - 10, y + Cucku.nextInt() % 30 - 15);
      }

      this.spawnHitSpark(first, second);
   }

   /**
    * Spark at the feet: on the right edge when facing is 1, and on the left edge otherwise.
    */
   public final void spawnJumpDust(Player2 who) {
      int x = who.posX;
      int y = who.posY + Player2.height;
      if(who.facing == 1) {
         x += Player2.width;
      }

      this.spawnSpark(5, x, y);
   }

   public final void spawnLandDust(Player2 who) {
      int x = who.posX;
      int y = who.posY + Player2.height;
      if(who.facing == 1) {
         x += Player2.width;
      }

      this.spawnSpark(6, x, y);
   }

   /**
    * Acts only on steps where shouldTick is true, and picks spark type 6 or 8 at random near the
    * centre of the feet.
    */
   public final void spawnRandomDust(Player2 who) {
      if(!who.shouldTick()) {
         return;
      }
      int x = who.posX;
      int y = who.posY + Player2.height;
      int centerX = x + Player2.width / 2;
      int type = 6;
      if(Cucku.nextInt() % 2 == 0) {
         type = 8;
      }

      this.spawnSpark(type, centerX + Cucku.nextInt() % 20 - 10, y - Cucku.nextInt() % 10 + 5);
   }

   public final void spawnHitSpark(Player2 first, Player2 second) {
      this.spawnSpark(3, this.midX(first, second), this.midY(first, second) - Player2.height / 2);
   }

   /**
    * One type-3 spark a third of the way down the body, plus three scattered type-2 sparks.
    */
   public final void spawnBurst(Player2 who) {
      int x = who.posX + Player2.width / 2;
      int y = who.posY + Player2.height / 3;
      this.spawnSpark(3, x, y);

      for(int i = 0; i < 3; ++i) {
         this.spawnSpark(2, x + Cucku.nextInt() % 20 - 10, y + Cucku.nextInt() % 30 - 15);
      }

   }

   public final void spawnSmallBurst(Player2 who) {
      int x = who.posX + Player2.width / 2;
      int y = who.posY + Player2.height / 3;

      for(int i = 0; i < 3; ++i) {
         this.spawnSpark(2, x + Cucku.nextInt() % 20 - 10, y + Cucku.nextInt() % 20 - 10);
      }

   }

   public final void spawnKnockSpark(Player2 first, Player2 second) {
      this.spawnSpark(4, this.midX(first, second), this.midY(first, second) - Player2.height / 2);
   }

   /**
    * Per-state step bodies called from run(). Each one ends by refreshing the menu display, except
    * where tickChallenge skips it.
    */
   public final void tickPauseMenu() {
      this.handleMenuInput();
      this.refreshMenu();
   }

   public final void tickCustomizeMenu() {
      this.updateProgress();
      this.refreshMenu();
   }

   public final void tickFight() {
      this.handleGameInput();
      this.finishGame();
      this.refreshMenu();
   }

   public final void tickTraining() {
      this.tickTrial();
      this.tickChallengeTimer();
      this.refreshMenu();
   }

   /**
    * Menu-state step. After an item sets pendingReset, the refresh is skipped.
    */
   public final void tickChallenge() {
      this.handleMenuInput();
      this.tickChallengeTimer();
      if(!pendingReset) {
         this.refreshMenu();
      }

   }

   /**
    * Reuses one popup that shows +1 at the centre of the screen, and plays the win sound.
    */
   public final void showBonusText() {
      if(bonusText == null) {
         bonusText = new FloatingNumber();
      }

      bonusText.configure(2, 88, 104, "+1");
      Cucku.PlaySound(Cucku.SOUND_WIN_TRAIN);
   }

   /**
    * Ends the drill on timeout, counting it as won if the goal was reached by then, or as soon as
    * the goal is reached. Only the early win records winTime.
    */
   public final void tickChallengeTimer() {
      if(bonusText != null) {
         bonusText.update();
      }

      if(challengeActive) {
         if(System.currentTimeMillis() > trialStart + trialLength) {
            challengeActive = false;
            challengeDone = true;
            if(hitCount >= trainingGoalValue) {
               challengeWon = true;
               this.showBonusText();
            }

            return;
         }

         if(hitCount >= trainingGoalValue) {
            challengeWon = true;
            challengeActive = false;
            challengeDone = true;
            winTime = System.currentTimeMillis();
            this.showBonusText();
         }
      }

   }

   /**
    * Switches to the pause menu without reloading sprites. run() calls it whenever Cucku.Menu is
    * not shown, and the back key calls it too.
    */
   public final void openTrainingMenu() {
      screenState = 4;
      menuKind = 4;
      menuIndex = 0;
      currentMenu = pauseMenuItems;
   }

   /**
    * Main loop thread. When pendingReset is set it builds the next level, clears the flag and
    * restarts the step count, as at the start of run().
    */
   public final void run() {
      // A step runs when loopTicks * 50 is below the time since lastTickTime, which gives about 20
      // steps a second. At 230 ms with 4 steps done, 200 < 230 allows one more; at 5 steps, 250 <
      // 230 fails. Restarting the window after 1000 ms bounds catch-up bursts after a stall.
      this.loopTicks = 0;
      this.lastTickTime = System.currentTimeMillis();

      while(true) {
         Thread.yield();
         // Levels are built only here, outside the running loop, so callers have to clear running
         // first.
         if(pendingReset) {
            Thread.yield();
            this.startLevel();
            pendingReset = false;
            this.loopTicks = 0;
            this.lastTickTime = System.currentTimeMillis();
         }

         while(running) {
            frameTime = System.currentTimeMillis();
            if(frameTime - this.lastTickTime > 1000L) {
               this.loopTicks = 0;
               this.lastTickTime = frameTime;
            }

            Thread.yield();
            if(this.loopTicks * 50 < frameTime - this.lastTickTime) {
               ++tickCount;
               ++this.loopTicks;
               // These are separate checks, so a step that changes screenState can let a later
               // state's step run in the same pass.
               if(screenState == 1 || screenState == 6) {
                  this.tickFight();
               }

               if(screenState == 3) {
                  this.tickTraining();
               }

               if(screenState == 2) {
                  this.tickChallenge();
               }

               if(screenState == 4) {
                  this.tickPauseMenu();
               }

               if(screenState == 5) {
                  this.tickCustomizeMenu();
               }
            }

            // Checked on every pass: whenever the Cucku.Menu displayable is not shown, the pause
            // menu is opened.
            if(!((Displayable) Cucku.Menu).isShown()) {
               this.openTrainingMenu();
            }
         }

         // While not running, the menu is refreshed at the same pace whenever
         // GameCanvas.menuActive is set.
         if(GameCanvas.menuActive) {
            frameTime = System.currentTimeMillis();
            if(frameTime - this.lastTickTime > 1000L) {
               this.loopTicks = 0;
               this.lastTickTime = frameTime;
            }

            Thread.yield();
            if(this.loopTicks * 50 < frameTime - this.lastTickTime) {
               ++this.loopTicks;
               frameTime = System.currentTimeMillis();
               this.refreshMenu();
            }
         }
      }
   }

   /**
    * A standing player counts as a win, which advances the level and adds a training point. At
    * level 12 the score is recorded and the campaign ends; otherwise the main menu opens.
    */
   public final void nextCutscene() {
      if(!player.fallen) {
         ++level;
         ++trainingPoints;
      }

      this.clearInput();
      if(level == 12) {
         GameCanvas.insertScore(player.score);
         this.finishTrainingGame();
      } else {
         this.openMenu(1);
         levelOver = false;
      }

   }

   /**
    * Cells whose flag word equals exactly 512 get a hazard. With mapWidth 4, index 7 is column 3,
    * row 1, at x 316 and y 133 plus a random offset.
    */
   public final void spawnFlagObjects() {
      for(int i = 0; i < mapWidth * mapHeight; ++i) {
         if(mapFlags[i] == 512) {
            this.spawnHazard(25, i % mapWidth * 90 + 46, i / mapWidth * 83 + 50 + Cucku.nextInt() % 10);
            this.markEnemyImages();
         }
      }

   }

   /**
    * Resource layout: height byte, width byte, then width * height bytes of blocks, decorations
    * and pits, and the same count of int flags. Counted tile-coordinate lists follow: projectiles,
    * bursts, debris, flares, dust patches and coins (each with a type), then spawn points. Lists
    * append to the pools, so clearObjects must run first.
    */
   public final void loadLevel(int levelId) {
      try {
         DataInputStream stream = new DataInputStream(Cucku.Instance.getClass().getResourceAsStream("/176/" + Integer.toString(levelId)));
         mapHeight = stream.readByte();
         mapWidth = stream.readByte();

         for(int i = 0; i < mapWidth * mapHeight; ++i) {
            blockMap[i] = stream.readByte();
         }

         for(int i = 0; i < mapWidth * mapHeight; ++i) {
            decoMap[i] = stream.readByte();
         }

         for(int i = 0; i < mapWidth * mapHeight; ++i) {
            pitMap[i] = stream.readByte();
         }

         for(int i = 0; i < mapWidth * mapHeight; ++i) {
            mapFlags[i] = stream.readInt();
         }

         int projectileTotal = stream.readInt();
         for(int i = 0; i < projectileTotal; ++i) {
            this.addProjectile(stream.readInt(), stream.readInt());
         }

         int burstTotal = stream.readInt();
         for(int i = 0; i < burstTotal; ++i) {
            this.addBurst(stream.readInt(), stream.readInt());
         }

         int debrisTotal = stream.readInt();
         for(int i = 0; i < debrisTotal; ++i) {
            this.addDebris(stream.readInt(), stream.readInt());
         }

         int flareTotal = stream.readInt();
         for(int i = 0; i < flareTotal; ++i) {
            this.addFlare(stream.readInt(), stream.readInt());
         }

         int dustTotal = stream.readInt();
         for(int i = 0; i < dustTotal; ++i) {
            this.addDustPatch(stream.readInt(), stream.readInt(), stream.readInt());
         }

         int coinTotal = stream.readInt();
         for(int i = 0; i < coinTotal; ++i) {
            this.spawnCoin(stream.readInt(), stream.readInt(), stream.readInt());
         }

         int spawnTotal = stream.readInt();
         for(int i = 0; i < spawnTotal; ++i) {
            spawnCols[i] = stream.readInt();
            spawnRows[i] = stream.readInt();
         }

         // Only normal fights start from a random spawn point; other states start at point 0.
         spawnCount = spawnTotal;
         spawnIndex = 0;
         if(screenState == 1) {
            spawnIndex = Cucku.nextInt() % spawnCount;
         }

         this.markVisibleFlags();
         stream.close();
         this.spawnFlagObjects();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      levelStartTime = System.currentTimeMillis();
   }

   /**
    * Marks every pit sprite the map uses, so the next loadImages includes them.
    */
   public final void markVisibleFlags() {
      for(int i = 0; i < mapHeight * mapWidth; ++i) {
         int pit;
         if((pit = pitAt(i % mapWidth, i / mapWidth)) > 0) {
            spriteLoaded[pit] = true;
         }
      }

   }

   public final void randomizePosition(Player2 who) {
      who.posX = Cucku.nextInt() % ((mapWidth - 1) * 90);
      who.posY = Cucku.nextInt() % ((mapHeight - 1) * 83);
   }

   /**
    * Creates a LevelController in the next slot, places its fighter at (x, y) and returns it;
    * returns null when ten already exist.
    */
   public final LevelController spawnEnemy(int x, int y) {
      if(enemyCount < 10) {
         enemies[enemyCount] = new LevelController();
         this.randomizePosition(enemies[enemyCount].player);
         enemies[enemyCount].player.posX = x;
         enemies[enemyCount].player.posY = y;
         ++enemyCount;
         return enemies[enemyCount - 1];
      } else {
         return null;
      }
   }

   /**
    * Reads the current spawn point without advancing; nextSpawnY does the advancing. Java
    * evaluates arguments left to right, so respawnAt(nextSpawnX(), nextSpawnY()) takes both values
    * from one point. Column 2 gives x 225.
    */
   public final int nextSpawnX() {
      return spawnCols[spawnIndex] * 90 + 45;
   }

   /**
    * Top of the spawn row, so row 1 gives 83.
    */
   public final int nextSpawnY() {
      int y = spawnRows[spawnIndex] * 83;
      spawnIndex = (spawnIndex + 1) % spawnCount;
      return y;
   }

   /**
    * Normal fights only: one enemy per spawn point except one, which the player took. Each enemy's
    * budget is the player's three skill levels plus trainingPoints plus Cucku.nextInt() % level
    * plus 1, and only the first enemy gets initSegments. On level 1 the first enemy starts with
    * half its energy.
    */
   public final void spawnEnemies() {
      if(screenState == 1) {
         int total = spawnCount - 1;
         for(int i = 0; i < total; ++i) {
            LevelController enemy = this.spawnEnemy(this.nextSpawnX(), this.nextSpawnY());
            int currentLevel = level;
            enemy.assignRandomLengths(player.strengthLevel + player.speedLevel + player.enduranceLevel + trainingPoints + Cucku.nextInt() % currentLevel + 1);
            if(i == 0) {
               enemy.initSegments(this);
            }
         }

         if(level == 1) {
            enemies[0].player.energy = enemies[0].player.energy / 2;
         }
      }

   }

   /**
    * Tutorial opponents. Levels 100 and 101 get one enemy with a tenth of its energy. Level 102
    * gets two, with energy 6 and 12, the second placed 45 px further left.
    */
   public final void spawnBossWave() {
      if(level == 100) {
         LevelController enemy = this.spawnEnemy(this.nextSpawnX(), this.nextSpawnY());
         Thread.yield();
         enemy.player.resetState();
         enemy.player.energy = enemy.player.energy / 10;
         enemy.player.facing = 2;
      }

      if(level == 101) {
         LevelController enemy = this.spawnEnemy(this.nextSpawnX(), this.nextSpawnY());
         Thread.yield();
         enemy.player.resetState();
         enemy.player.energy = enemy.player.energy / 10;
         enemy.player.facing = 2;
      }

      if(level == 102) {
         LevelController enemy = this.spawnEnemy(this.nextSpawnX(), this.nextSpawnY());
         Thread.yield();
         enemy.player.resetState();
         enemy.player.energy = 6;
         enemy.player.facing = 2;
         LevelController second;
         (second = this.spawnEnemy(this.nextSpawnX(), this.nextSpawnY())).player.resetState();
         second.player.posX -= 45;
         second.player.energy = 12;
         second.player.facing = 2;
      }

   }

   /**
    * Each pool addition from level data converts tile units to pixels with its own offset and
    * drops the item when five already exist. It also marks the sprites the item needs.
    */
   public final void addDustPatch(int col, int row, int type) {
      if(dustCount < 5) {
         dusts[dustCount].init(type, col * 90 + 10, (row + 1) * 83 + 10);
         ++dustCount;
         this.markCoinImages();
      }

   }

   public final void addDebris(int col, int row) {
      if(debrisCount < 5) {
         debris[debrisCount].init(14, col * 90 + 10, row * 83 + 12);
         ++debrisCount;
         this.markFlareImages();
      }

   }

   public final void addBurst(int col, int row) {
      if(burstCount < 5) {
         bursts[burstCount].init(17, col * 90 + 40, row * 83 + 24);
         ++burstCount;
         this.markEffectImages();
      }

   }

   public final void addFlare(int col, int row) {
      if(flareCount < 5) {
         flares[flareCount].init(16, col * 90 + 25, row * 83 + 12);
         flares[flareCount].data = flareData[flareCount];
         flares[flareCount].prepare();
         ++flareCount;
         this.markPlayerImages();
      }

   }

   /**
    * Takes the next spark slot, registers it as a projectile, and advances it six times before
    * play begins.
    */
   public final void addProjectile(int col, int row) {
      if(projectileCount < 5) {
         sparks[sparkCount].init(11, col * 90 + 25, (row + 1) * 83 + 10);
         Spark projectile = sparks[sparkCount];
         projectiles[projectileCount++] = projectile;
         ++sparkCount;

         for(int i = 0; i < 6; ++i) {
            projectile.advance();
         }

         this.markSignImages();
      }

   }

   /**
    * Empties every pool by resetting its count, keeping the pooled objects for reuse, and drops
    * all enemies.
    */
   public final void clearObjects() {
      projectileCount = 0;
      hazardCount = 0;
      burstCount = 0;
      debrisCount = 0;
      flareCount = 0;
      textCount = 0;
      coinCount = 0;
      dustCount = 0;
      sparkCount = 0;

      for(int i = 0; i < enemyCount; ++i) {
         enemies[i] = null;
      }

      enemyCount = 0;
      System.gc();
   }

   /**
    * Tutorial step: scripts the player's input for levels 100 to 102, then runs the fight updates
    * without coins, flares, hazards or popups. Enemy timers are reset on every step. stateEndTime
    * is set 1000 ms after the last enemy is gone.
    */
   public final void updateProgress() {
      switch(level) {
      case 100:
         if(player.facing == 2) {
            player.facing = 1;
         }

         if(enemyCount > 0) {
            enemies[0].resetTimer();
            if(player.posX > enemies[0].player.posX && player.speedY == 0) {
               player.moveLeft = true;
            }
         }

         if(enemyCount == 0 && stateEndTime == 0L) {
            stateEndTime = System.currentTimeMillis() + 1000L;
         }
         break;
      case 101:
         if(enemyCount > 0) {
            if(player.facing == 2) {
               player.facing = 1;
            }

            enemies[0].resetTimer();
            if(player.posX > enemies[0].player.posX) {
               // Left of x 370: when standing in state 1 it launches once, and while in state 3 it
               // holds down.
               if(player.posX < 370) {
                  if(player.state == 1 && introStep == 0) {
                     player.tryLaunch(0);
                     ++introStep;
                  }

                  if(player.state == 3) {
                     player.downHeld = true;
                  }
               }

               if(player.speedY == 0) {
                  player.moveLeft = true;
               }
            }
         }

         if(enemyCount == 0 && stateEndTime == 0L) {
            stateEndTime = System.currentTimeMillis() + 1000L;
         }
         break;
      case 102:
         if(enemyCount > 0) {
            if(player.facing == 2) {
               player.facing = 1;
            }

            enemies[0].resetTimer();
            if(enemyCount > 1) {
               enemies[1].resetTimer();
            }

            if(player.posX < 370) {
               if(player.state == 1 && introStep == 0) {
                  player.tryLaunch(0);
                  ++introStep;
               }

               if(player.state == 3) {
                  player.downHeld = true;
               }
            }

            // Once startGrace has run, introStep 2 stops the scripted walk below.
            if(spawnGraceStart > 0L) {
               introStep = 2;
            }

            if(introStep == 0) {
               player.moveLeft = true;
            }
         }

         if(enemyCount == 0 && stateEndTime == 0L) {
            stateEndTime = System.currentTimeMillis() + 1000L;
         }
         break;
      default:
         break;
      }

      this.updateMovement();
      this.updateCollisionsAll();
      player.update();
      this.updateEnemies();
      this.updateSparks();
      this.stunEnemies();
      this.updateCamera();
   }

   /**
    * Runs a whole tutorial on the calling thread. It sets up the level, enemies and sprites, then
    * steps input and updateProgress at the same 50 ms pace as run() before returning. The argument
    * is not read.
    */
   public final void playLevel(int tutorialStep) {
      introStep = 0;
      screenState = 5;
      this.loadLevel(level);
      player.respawnAt(this.nextSpawnX(), this.nextSpawnY());
      this.setCamera(player.posX, player.posY);
      this.spawnBossWave();
      this.setFocusTarget(player);
      this.markMenuImages(0);
      this.markHudImages();
      this.markWorldImages();
      if(level == 100) {
         spriteLoaded[66] = true;
      }

      this.markSplashImages();
      spriteLoaded[132] = true;
      this.loadImages();
      stateEndTime = 0L;

      // Runs the tutorial until its enemies are gone and the end delay has passed.
      while(stateEndTime == 0L || frameTime < stateEndTime) {
         frameTime = System.currentTimeMillis();
         if(frameTime - this.lastTickTime > 1000L) {
            this.loopTicks = 0;
            this.lastTickTime = frameTime;
         }

         Thread.yield();
         if(this.loopTicks * 50 < frameTime - this.lastTickTime) {
            this.handleGameInput();
            Thread.yield();
            this.updateProgress();
            Thread.yield();
            this.refreshMenu();
            ++this.loopTicks;
            ++tickCount;
         }
      }
   }

   /**
    * Builds the level that pendingReset requested. State 6 loads level 66. Otherwise, at levels 1,
    * 2 and 3, the matching tutorial (100, 101, 102) plays once first, tracked by cutsceneStep, and
    * then level and state 1 are restored. Then the level loads, the player respawns, enemies
    * spawn, sprites load and the round starts.
    */
   public final void startLevel() {
      resetImageFlags();
      this.clearObjects();
      if(screenState == 6) {
         this.loadLevel(66);
         player.respawnAt(this.nextSpawnX(), this.nextSpawnY());
         this.setCamera(player.posX, player.posY);
         this.spawnEnemies();
         this.setFocusTarget(player);
         this.markMenuImages(0);
         this.markHudImages();
         this.markWorldImages();
         this.markSplashImages();
         spriteLoaded[132] = true;
         spriteLoaded[153] = true;
         this.loadImages();
         levelOver = false;
         running = true;
         levelStartTime = System.currentTimeMillis();
         return;
      }

      if(cutsceneStep == 0) {
         level = 100;
         this.playLevel(1);
         resetImageFlags();
         this.clearObjects();
         cutsceneStep = 100;
         level = 1;
         screenState = 1;
         resetImageFlags();
         this.clearObjects();
      }

      if(cutsceneStep == 100 && level == 2) {
         level = 101;
         System.out.println("Rolik " + level);
         this.playLevel(2);
         resetImageFlags();
         this.clearObjects();
         cutsceneStep = 101;
         level = 2;
         screenState = 1;
         resetImageFlags();
         this.clearObjects();
      }

      if(cutsceneStep == 101 && level == 3) {
         level = 102;
         this.playLevel(3);
         resetImageFlags();
         this.clearObjects();
         cutsceneStep = 102;
         level = 3;
         screenState = 1;
         resetImageFlags();
         this.clearObjects();
      }

      this.loadLevel(level);
      player.respawnAt(this.nextSpawnX(), this.nextSpawnY());
      this.setCamera(player.posX, player.posY);
      this.spawnEnemies();
      this.setFocusTarget(player);
      this.markMenuImages(0);
      this.markHudImages();
      this.markWorldImages();
      this.markSplashImages();
      spriteLoaded[132] = true;
      spriteLoaded[153] = true;
      this.loadImages();
      levelOver = false;
      running = true;
      levelStartTime = System.currentTimeMillis();
   }

   public final void startGrace() {
      spawnGraceStart = System.currentTimeMillis();
   }

   /**
    * Stops the running loop before requesting a new fight, so run() reaches startLevel.
    */
   public final void restartGame() {
      running = false;
      Thread.yield();
      this.requestMenu();
   }

   /**
    * Reads keys on each fight step. A key is newly pressed when its bit is set in pressedKeys and
    * clear in lastKeys. Back opens the pause menu; the menu key and mask 4096 are swallowed. Held
    * left, right and attack set movement flags, and launches need one lone new key in state 1.
    */
   public final void handleGameInput() {
      int unused = 0;
      if((GameCanvas.lastKeys & keyBack) == 0 && (GameCanvas.pressedKeys & keyBack) != 0) {
         GameCanvas.pressedKeys = keyNone;
         GameCanvas.lastKeys = keyNone;
         this.openTrainingMenu();
      } else {
         if((GameCanvas.lastKeys & keyMenu) == 0 && (GameCanvas.pressedKeys & keyMenu) != 0) {
            GameCanvas.pressedKeys = keyNone;
            GameCanvas.lastKeys = keyNone;
            return;
         }

         if((GameCanvas.lastKeys & 4096) == 0 && (GameCanvas.pressedKeys & 4096) != 0) {
            GameCanvas.pressedKeys = keyNone;
            GameCanvas.lastKeys = keyNone;
            return;
         }

         if((GameCanvas.pressedKeys & keyLeft) != 0) {
            player.posX -= 0;
            player.moveLeft = true;
         } else {
            player.moveLeft = false;
         }

         if((GameCanvas.pressedKeys & keyRight) != 0) {
            player.posX += 0;
            player.moveRight = true;
         } else {
            player.moveRight = false;
         }

         if((GameCanvas.pressedKeys & keyDown) != 0) {
            player.posY -= 0;
         }

         // lastMoveStart records the first step of an attack hold.
         if((GameCanvas.pressedKeys & keyAttack) != 0) {
            player.posY += 0;
            if(!player.downHeld) {
               lastMoveStart = System.currentTimeMillis();
            }

            player.downHeld = true;
         } else {
            player.downHeld = false;
         }

         // A new lone attack press in state 1 skips this whole block, including the lastKeys
         // update.
         if(GameCanvas.pressedKeys != keyAttack || GameCanvas.lastKeys != 0 || player.state != 1) {
            if(GameCanvas.pressedKeys == keyDown && GameCanvas.lastKeys == 0 && player.state == 1 && System.currentTimeMillis() - deathTime > 10L) {
               player.tryLaunch(0);
            }

            if(GameCanvas.lastKeys == keyDown && GameCanvas.pressedKeys == 0) {
               player.landed(0);
            }

            if(GameCanvas.pressedKeys == keyUp && GameCanvas.lastKeys == 0 && player.state == 1) {
               player.facing = 1;
               player.tryLaunch(0);
            }

            if(GameCanvas.pressedKeys == keyAux && GameCanvas.lastKeys == 0 && player.state == 1) {
               player.facing = 2;
               player.tryLaunch(0);
            }

            if(GameCanvas.lastKeys == keyUp && GameCanvas.pressedKeys == 0) {
               player.landed(0);
            }

            if(GameCanvas.lastKeys == keyAux && GameCanvas.pressedKeys == 0) {
               player.landed(0);
            }

            GameCanvas.lastKeys = GameCanvas.pressedKeys;
         }
      }
   }

   /**
    * The attack mask moves the cursor down and the down mask moves it up, both wrapping: with 3
    * items, moving up from index 0 gives (0 + 3 - 1) % 3 = 2. OK activates the item. Keys are
    * cleared each time, so one press acts once.
    */
   public final void handleMenuInput() {
      if((GameCanvas.lastKeys & keyAttack) == 0 && (GameCanvas.pressedKeys & keyAttack) != 0) {
         GameCanvas.pressedKeys = keyNone;
         GameCanvas.lastKeys = keyNone;
         menuIndex = (menuIndex + 1) % currentMenu.length;
      } else if((GameCanvas.lastKeys & keyDown) == 0 && (GameCanvas.pressedKeys & keyDown) != 0) {
         GameCanvas.pressedKeys = keyNone;
         GameCanvas.lastKeys = keyNone;
         menuIndex = (menuIndex + currentMenu.length - 1) % currentMenu.length;
      } else if((GameCanvas.lastKeys & keyOk) == 0 && (GameCanvas.pressedKeys & keyOk) != 0) {
         GameCanvas.pressedKeys = keyNone;
         GameCanvas.lastKeys = keyNone;
         this.activateMenuItem();
      }

   }

   /**
    * Hits needed: level 5 needs 30 within the 12-second drill.
    */
   public final int trainingGoal() {
      int unused = 0;
      return 25 + level + 0;
   }

   /**
    * Spends a training point and starts a 12000 ms drill of the given kind. Resets the counters
    * and flags, loads the drill sprites and picks the key sequence.
    */
   public final void startTraining(int kind) {
      --trainingPoints;
      trainingKind = kind;
      screenState = 3;
      trainStartTime = System.currentTimeMillis();
      hitCount = 0;
      challengeWon = false;
      challengeActive = false;
      challengeDone = false;
      trainingGoalValue = this.trainingGoal();
      resetImageFlags();
      this.markBlockImages();
      this.markFontImages();
      this.markDebrisImages();
      Cucku.StopMusic();
      long duration = 12000L;

      switch(trainingKind) {
      case 1:
         trialLength = duration;
         currentSequence = strengthSequence;
         spriteLoaded[66] = true;
         spriteLoaded[124] = true;
         break;
      case 2:
         trialLength = duration;
         currentSequence = speedSequence;
         spriteLoaded[46] = true;
         spriteLoaded[47] = true;
         spriteLoaded[48] = true;
         spriteLoaded[73] = true;
         spriteLoaded[74] = true;
         break;
      case 3:
         trialLength = duration;
         currentSequence = enduranceSequence;
         spriteLoaded[42] = true;
         spriteLoaded[44] = true;
         spriteLoaded[45] = true;
         spriteLoaded[47] = true;

         for(int i = 0; i < 3; ++i) {
            spriteLoaded[125 + i] = true;
         }
         break;
      default:
         break;
      }

      this.loadImages();
   }

   /**
    * Compares labels by reference with string literals, which matches because the menu arrays hold
    * the same literals and Java interns them. The pause label Прoдолжить and the appearance label
    * Продолжить differ in one letter, so each reaches its own branch.
    */
   public final void activateMenuItem() {
      if(currentMenu[menuIndex] == "Начать бой") {
         running = false;
         Thread.yield();
         Cucku.StopMusic();
         this.requestMenu();
      }

      if(currentMenu[menuIndex] == "Бой на выживание") {
         running = false;
         Thread.yield();
         Cucku.StopMusic();
         this.requestBonusLevel();
      }

      if(currentMenu[menuIndex] == "Прокачка Силы" && trainingPoints > 0) {
         this.startTraining(1);
      }

      if(currentMenu[menuIndex] == "Прокачка Скорости" && trainingPoints > 0) {
         this.startTraining(2);
      }

      if(currentMenu[menuIndex] == "Прокачка Выносливости" && trainingPoints > 0) {
         this.startTraining(3);
      }

      if(currentMenu[menuIndex] == "Герой") {
         this.openMenu(3);
      }

      if(currentMenu[menuIndex] == "Назад") {
         if(menuKind == 3) {
            this.openMenu(1);
         } else if(menuKind == 1) {
            this.pauseGame();
         }
      }

      if(currentMenu[menuIndex] == "Прoдолжить") {
         screenState = 1;
      }

      if(currentMenu[menuIndex] == "Рестарт") {
         this.restartGame();
      }

      if(currentMenu[menuIndex] == "Закончить") {
         this.openMenu(1);
      }

      if(currentMenu[menuIndex] == "Изменить волосы") {
         player.cycleHeadStyle();
      }

      if(currentMenu[menuIndex] == "Изменить костюм") {
         player.cycleBodyStyle();
      }

      if(currentMenu[menuIndex] == "Изменить сапоги") {
         player.cycleLegStyle();
      }

      if(currentMenu[menuIndex] == "Продолжить") {
         this.openMenu(2);
      } else {
         // After a point is spent on a skill, the main menu reopens once the last point is used.
         int pointsBefore = Player2.skillPoints;
         if(currentMenu[menuIndex] == "Сила" && Player2.skillPoints > 0) {
            --Player2.skillPoints;
            player.adjustLevel(0, 1);
            this.clearInput();
         }

         if(currentMenu[menuIndex] == "Скорость" && Player2.skillPoints > 0) {
            --Player2.skillPoints;
            player.adjustLevel(1, 1);
            this.clearInput();
         }

         if(currentMenu[menuIndex] == "Выносливость" && Player2.skillPoints > 0) {
            --Player2.skillPoints;
            player.adjustLevel(2, 1);
            this.clearInput();
         }

         if(Player2.skillPoints == 0 && pointsBefore > 0) {
            this.refreshMenu();
            Thread.yield();
            this.openMenu(1);
            this.clearInput();
         }

      }
   }

   /**
    * Reached through Назад on the main menu: reloads the menu art and pauses the application.
    */
   public final void pauseGame() {
      this.clearInput();
      this.resetLevelImages();
      Cucku.Instance.pauseApp();
   }

   /**
    * Ends the campaign: reloads the menu art, shows Cucku.Menu's main menu, stops the running loop
    * and resumes the music.
    */
   public final void finishTrainingGame() {
      this.clearInput();
      this.resetLevelImages();
      System.gc();
      Cucku.Menu.showMainMenu();
      GameCanvas.clearScreen = true;
      GameCanvas.menuActive = true;
      running = false;
      Cucku.ReplayMusic();
      Cucku.Menu.refresh();
   }

   /**
    * Drill input on each training step. After the 3000 ms intro, any key starts the timer. Once
    * the drill is done and 2000 ms have passed since winTime, any key raises the drilled skill if
    * won and returns to the main menu. While active, each new press matching the expected mask
    * counts a hit.
    */
   public final void tickTrial() {
      if(System.currentTimeMillis() - trainStartTime > 3000L && !challengeActive && !challengeDone && GameCanvas.pressedKeys != 0) {
         trialStart = System.currentTimeMillis();
         challengeActive = true;
         challengeDone = false;
      }

      if(challengeDone && System.currentTimeMillis() - winTime > 2000L && GameCanvas.pressedKeys != 0) {
         if(challengeWon) {
            if(trainingKind == 3) {
               player.adjustLevel(2, 1);
            }

            if(trainingKind == 1) {
               player.adjustLevel(0, 1);
            }

            if(trainingKind == 2) {
               player.adjustLevel(1, 1);
            }
         }

         this.openMenu(1);
         GameCanvas.lastKeys = keyNone;
         GameCanvas.pressedKeys = keyNone;
      } else {
         int unused = 0;
         if(challengeActive && !challengeDone && GameCanvas.pressedKeys != keyNone && GameCanvas.lastKeys == keyNone && GameCanvas.pressedKeys == currentSequence[hitCount % currentSequence.length]) {
            ++hitCount;
         }

         GameCanvas.lastKeys = GameCanvas.pressedKeys;
      }

   }

   public final void clearInput() {
      GameCanvas.resetKeys();
   }

   public final void refreshMenu() {
      Cucku.Menu.refresh();
   }

   static {
      // Keys are bit masks matched against GameCanvas.pressedKeys. The sequences and icon positions use
      // the same mask values.
      int[] firstIds = new int[]{1, 2, 5, 8, 11, 12, 13, 19};
      int[] secondIds = new int[]{4, 6, 15};
      int[] thirdIds = new int[]{3, 7, 18};
      level = 0;
      jitterX = new int[]{0, 3, -1, 2, -1, -2, 1, 0, 3, -4, 3, -2, 0, 2, 4, 2, 6, -1, 0};
      jitterY = new int[]{2, -1, 2, -2, 4, 1, -1, 3, -2, 1, -3, -1, 4, -1, 0, -4, -1, 4, -3};
      trainingKind = 0;
      // Masks in drill order: strength alternates 32 and 2, endurance alternates 128 and 8, and
      // speed repeats 2048.
      speedSequence = new int[]{2048};
      strengthSequence = new int[]{32, 2};
      enduranceSequence = new int[]{128, 8};
      leftIconX = 60;
      // Mirrors the left icon about the 88 px centre: 176 - 60 = 116.
      rightIconX = 176 - leftIconX;
      centerIconX = 88;
      iconRowY = 90;
      upperIconY = 70;
      lowerIconY = 110;
      mainMenuItems = new String[]{"Начать бой", "Прокачка Силы", "Прокачка Скорости", "Прокачка Выносливости", "Герой", "Назад"};
      trainingMenuItems = new String[]{"Сила", "Скорость", "Выносливость"};
      trainingMenuBack = new String[]{"Сила", "Скорость", "Выносливость", "Назад"};
      pauseMenuItems = new String[]{"Прoдолжить", "Рестарт", "Закончить"};
      String[] survivalMenuItems = new String[]{"Начать бой", "Бой на выживание", "Прокачка Силы", "Прокачка Скорости", "Прокачка Выносливости", "Герой", "Назад"};
      customizeMenuItems = new String[]{"Изменить волосы", "Изменить костюм", "Изменить сапоги", "Продолжить"};
      String[] statCaptions = new String[]{"СИЛА", "СКОРОСТЬ", "ВЫНОСЛИВОСТь"};
      // Length of the grace window used by stunEnemies.
      spawnGraceMs = 3000;
      keyNone = 0;
      keyUp = 1;
      keyDown = 2;
      keyAux = 4;
      keyRight = 8;
      keyAttack = 32;
      keyLeft = 128;
      keyMenu = 256;
      keyBack = 1024;
      keyOk = 2048;
   }

}
