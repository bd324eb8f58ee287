/*
 * Runs a J2ME endless-runner game, with its menus, shop, loading screen and saved progress, on one
 * canvas driven by a static byte state. Each update() call reads keys through updateInput(), which
 * acts according to the current state, then advances either the staged loading or the running
 * game: spawning and collisions, the chasing cop, the player, background and scenery scrolling,
 * and the speed ramp. drawScreen() dispatches on the same state to a draw routine, and several
 * draw routines also advance timers or change state themselves. Code that assigns state normally
 * calls enterState() next, which sets soft-key labels, headings, menu ranges and text positions,
 * and loads or releases assets for the new screen. Run data lives in static fields shared by all
 * of these methods, and handleData() reads and writes the persistent totals through the inherited
 * record helpers.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Unqualified helpers such as isPressed, getTime, beginFrame, endFrame, openRecord, readInt and
 * writeInt come from BaseCanvas. Implementing LevelTables lets the code use layerSpeeds,
 * layerBottoms, sceneryLayouts, sceneryLengths, cosines and the spawn-type arrays by their simple
 * names.
 */
public class RunnerCanvas extends BaseCanvas
  implements LevelTables
{

//======================================================================
// INTERNAL CONSTANTS
//======================================================================

  // key codes
  private final static byte KEY_UP     = 1;
  /**
   * These byte codes are the values passed to the inherited isPressed() by the input routines near
   * the end of the class.
   */
  private final static byte KEY_LEFT   = 2;
  private final static byte KEY_RIGHT  = 5;
  private final static byte KEY_DOWN   = 6;

  private final static byte KEY_0      = 16;
  private final static byte KEY_2      = 18;
  private final static byte KEY_8      = 24;

  /**
   * The asterisk key triggers bonus C and the hash key triggers bonus A; KEY_0 above triggers
   * bonus B.
   */
  private final static byte KEY_ASTERISK = 10;
  private final static byte KEY_HASH= 3;
  private final static byte KEY_START    = 4;
  private final static byte KEY_BACK    = 29;

  private final static byte KEY_SOFT_LEFT     = 27;

  /**
   * Built from a system font in handleEvent(0), and used only by drawMessage().
   */
  private BitmapFont smallFont;

//======================================================================
// STATE
//======================================================================

  public static byte state        = 0;
  /**
   * Screen that state 26 goes back to on fire or back. Of the possible values, only 4 and 25 have
   * enterState() called for them when returning.
   */
  public static byte returnState  = 7;
  public boolean hasBack = false;

  // time elapsed since last update
  public int tick;

  /**
   * Index from 0 to 9 into the two-column level grid drawn in state 5.
   */
  public  byte            selectedLevel  = 0;
  /**
   * Created in handleEvent(0). randomRange() depends on it, so no random range can be drawn before
   * that event.
   */
  public static Random               random;

  public static Animation coinSprite;
  public static Animation padSprite;

  /**
   * Vector of Layout objects added by updateSpawning(). Each frame they are collided with the
   * player boxes and painted on top of the player.
   */
  public static Vector layouts;
  public SpriteSheet[]scenerySheets;

  /**
   * Scenery group state: obstacleTimer counts frames while the group is inactive, and a non-zero
   * value on the first active frame tells updateObstacle() to pick and place a new layout.
   */
  public static boolean obstacleActive;
  public static short obstacleTimer;
  public static short obstacleX;
  public static short[][] obstacleLayout;
  public static byte obstacleIndex;
  public static boolean bridgeActive;
  /**
   * Left x of the bridge head. updateBridge() decreases it while the bridge is active.
   */
  public static short bridgeY= 20;
  public SpriteSheet[]Sprite;
  public SpriteSheet[]bridgeSheets;


  /**
   * Distance run at normal pace since the last speed step. updateSpeed() clears it each time
   * gameSpeed rises, and so does resetRun().
   */
  public static int distanceSinceSpeedUp;
  /**
   * Also accumulates run distance. It lowers spawnInterval by one frame per 1000 units, capped at
   * 15, and resetRun() clears it.
   */
  public static int distancePhase;
  /**
   * Whole-run distance in game units. The HUD and results show it divided by 10 as meters.
   */
  public static int distance;
  public static int tokensEarned = 0;


  /**
   * Shop currency. The shop spends 20, 10 and 5 tokens for bonus A, B and C respectively, and the
   * results screen adds tokensEarned to it.
   */
  public static int tokens;                   // money in bank
  public static int bonusStockA;
  public static int bonusStockB;
  public static int bonusStockC;

  /**
   * Lifetime record values that handleData() saves and that the scores screen shows, all in meters
   * except totalCoins.
   */
  public static int bestDistance;
  public static int totalDistance;
  public static int totalCoins;
  public static int savedFlag = 0;

//-- Misc. position, timing, and amount control variables.

  public int extra = 0;
  /**
   * Frames between spawn checks in updateSpawning(). It is held in a byte because updateSpeed()
   * keeps it between 25 and 120.
   */
  public static byte spawnInterval = 120;
  /**
   * Countdown started at 6 by bonus C. When it reaches 0 the cop switches to frame 4; -1 means the
   * countdown is idle.
   */
  public static byte copTimer = -1;
  /**
   * Reaction chosen while the player is in state 5: 0 means none yet, 1 means the launch key was
   * pressed and 2 means a tap.
   */
  public static byte actionPhase  = 0;
  /**
   * Loading progress from 0 to 100. loadStepAssets() only does work when it is a multiple of ten
   * or 95.
   */
  public static short loadStep;
  public static Player  player;
  /**
   * World scroll amount per update. It is 10 at the base pace and can step up to 11 and 12; bonus
   * A sets it to 16 and a hit can set it to 0, which freezes the run.
   */
  public static byte gameSpeed;

  // horizontal scroll offsets of the background layers
  public int[] groundOffsets;

  public SpriteSheet tipSheet;
 public Animation tipSprite;
  /**
   * Vector of Enemy objects that chooseSpawn() creates at x 320. updateSpawning() removes them
   * once they pass x -240.
   */
  public Vector enemies;

  public SpriteSheet enemySheet;
  public static SpriteSheet companionSheet;
 public static Animation companionSprite;
  public short spawnTimer;
 /**
  * X position of the cop sprite. It creeps toward 5 at base speed, drifts back to -30 when the cop
  * has arrived or the speed is above 10, and runs forward after a catch until it reaches 20, which
  * opens the results screen.
  */
 public static int copOffset;
 /**
  * Distance covered while in player states 9, 11 or 13. chooseSpawn() uses it to stop spawning
  * obstacles during those phases.
  */
 public static short specialDistance;
 /**
  * Adds gameSpeed each frame. A coin layout may spawn only after it exceeds 5000, and spawning one
  * resets it to 0.
  */
 public static short coinDistance;
  public Image[] backgroundImages;
  public Image backgroundImage;
  /**
   * Previous spawn type. chooseSpawn() rerolls until it gets a different one; -1 after loading
   * means nothing has been spawned yet.
   */
  public  byte lastSpawnType;
  /**
   * Set by a collision box of id 6. The next update() then switches to the results state 24.
   */
  public static boolean fatalHit = false;
  /**
   * 0, 1 or 2. drawResults() uses it to pick the results sprite frame and the text shown.
   */
  public static byte deathType;

  public SpriteSheet gameOverSprite;
  public Animation copSprite;
  /**
   * Set once gameSpeed drops to 0. From then on the cop runs toward the player and no more spawns
   * happen.
   */
  public boolean copCaught;
  /**
   * Becomes true when the cop reaches frame 4. It removes the base-speed exemption from the
   * survivability test used on hits.
   */
  public boolean copArrived;

  public SpriteSheet hudSprite;
  public int rollTicks = 5;
  public int rollTimer=0;
  public static boolean messageShown = false;
 /**
  * Counts frames from a state-5 collision while it is 0 or more. Setting it to -1 stops the count.
  */
 public int stepTimer = 0;
  /**
   * Frames left for the blinking status message; drawScreen() decrements it once per draw.
   */
  public int messageTimer = 0;   
  public String statusText = "";
   /**
    * Index into tutorialTexts. While it is below tutorialCount the run is frozen and the tutorial
    * panel is drawn; reaching tutorialCount starts play.
    */
   public static byte tutorialIndex = 0;
   public static final String[] tutorialTexts = {
    "Press 2/UP to jump.",
    "Press 8/DOWN to roll.",
    "Press */0/# to use bonuses"
};
  /**
   * Must match the length of tutorialTexts, because drawTutorialPanel() indexes that array with
   * tutorialIndex.
   */
  public static byte tutorialCount = 3;

   /**
    * Size of the tutorial panel, which is drawn centered on the point (120, 160).
    */
   public static int tutorialWidth =200;
   public static int tutorialHeight = 50;
   /**
    * When true, drawPlayfield() also draws the cop's boxes over its sprite.
    */
   public static boolean showCopOverlay = false;

   /**
    * bonusActive blocks the three bonus keys. bonusTimer counts frames up to 300, which ends the
    * bonus and also sets the HUD fill level.
    */
   public static boolean bonusActive;
   public static short bonusTimer;
   public static int phaseTimer;      // ms in the flight, the fast run or the swing

  public SpriteSheet uiSprites;
  private BitmapFont  fontSmall;
 private BitmapFont  fontMedium;
 private BitmapFont  fontLarge;
 private BitmapFont fontTiny;
   public Image splashImage;
  public Image titleImage;
  public Image menuBackground;
  public Image scrollDownIcon;
  public Image scrollUpIcon;
  public Image rulesImageA;
  public Image rulesImageB;
  public static boolean musicOn;
  public static int softLeftText;
  public static int softRightText;
  public static int headingId;
  public static int altHeadingId;
  public static int textY;

  private TextPrinter tp;
  public static int menuStart;// index to first menu option
  public static int menuEnd;// index to last menu option
  public static int menuY;                  //  base Y for the options 
  public static int menuSpacing;
  public static int menuIndex; // currently selected menu option
  private StringTable stringTable;
  /**
   * Frame counter shared by the splash and the title screen. Each screen lasts until it exceeds
   * 30, then it is reset for the next screen.
   */
  public static int splashTimer;
  /**
   * Set by drawScreen() when the canvas is wider than 240. While it is set, update() does nothing.
   */
  public static boolean unsupportedSize;
  public static boolean newHighscore;

  public int holdTicks;
  public boolean inputLocked;
  public Animation shopAnim;
  public SpriteSheet shopSheet;
  public Animation shopSprite;
  /**
   * Menu activation is deferred. Fire sets selectArmed and selectDelay to 2, drawMenu() counts
   * selectDelay down once per drawn frame, and updateInput() acts on menuIndex only when it
   * reaches 0.
   */
  public int selectDelay = 2;
  public boolean selectArmed = false;
  /**
   * Indexed by the shop's menuIndex. The order matches the costs 20, 10 and 5 used for stocks A, B
   * and C.
   */
  public String[] bonusNames = {"Spicy Sauce", "Magic Balloons", "Banana Peels"};
  /**
   * Cycles through 0 to 4 on the results screen. The new-highscore line is drawn only in phases 0
   * to 2, which is three frames out of five.
   */
  public static byte blinkPhase;     // high score blink 
  public static int totalHeight;
  /**
   * scrollLines is how many lines the text window is scrolled down, and scrollY is the y at which
   * the wrapped text is drawn. Both are reset to 0 when a page is entered.
   */
  public static int scrollLines;
  public static int scrollY;
  /**
   * Filled in by drawScrollingText() after each draw, so update() scrolls using the counts from
   * the previous frame.
   */
  public static int totalLineCount;
  public static int visibleLineCount;
  public int unusedY = 225;
  /**
   * Scroll position expressed in pixels, scaled to the visible height by drawScrollingText().
   */
  public int scrollPixels = 0;
  public int visibleHeight = 0;
  public static String promoMsg;
  public RunnerCanvas(MIDlet midlet){
    super(midlet);
  }

  /**
   * Lifecycle events from the base class: 0 starts up, 1, 2 and 5 interrupt the game, and 3 saves
   * progress. The base handler always runs last.
   */
  public void handleEvent(int event)
  {
    if(event == 0)
    {
       // Created first, because enterState(25), reached during startup, calls randomRange().
       random = new Random();
      setFrameDelay(120);
      setTickLength(800);
       // Loads the saved totals before any screen can show or change them.
       handleData(0);

       splashImage = SpriteLoader.getImage(1044);
       scrollUpIcon = SpriteLoader.getImage(1035);
       scrollDownIcon = SpriteLoader.getImage(1043);

       tp     = new TextPrinter(this);
       stringTable = new StringTable(1045);
       fontSmall   = BitmapFont.load(SpriteLoader.loadResource(1028));
       fontMedium  = BitmapFont.load(SpriteLoader.loadResource(1030));
       fontLarge   = BitmapFont.load(SpriteLoader.loadResource(1031));
       fontTiny    = BitmapFont.load(SpriteLoader.loadResource(1029));
       // When starting straight into loading, the loading step is reset and the menu sheet is
       // loaded. enterState() then runs a second time below.
       if(state == 25)
        {
        resetLoading();
        loadUiSprites();
        enterState();
        }
        // Starting straight into play loads every run asset in one call instead of in loading
        // stages.
        if(state == 7){loadAllAssets();}
       enterState();
       smallFont = BitmapFont.fromSystemFont(5, 16777215);

    }else if (event == 1) {
      // Events 1, 2 and 5 during a run all open the pause menu, so the run resumes from its
      // current position. Event 2 during loading restarts the loading count, and event 5 on the
      // press-start screen starts sound 0 again.
      if (state == 7) {
        state = 14;
        enterState();
      }
    } else if (event == 2) {       
      if (state == 7) {
        state = 14;
        enterState();
      } else if (state == 25) {
       loadStep = 0;
      }
    } else if (event == 5) {       
      if (state == 7) {
        state = 14;
        enterState();
      } else if (state == 3) {
        playSound(0);
      }
    } else if (event == 3) {handleData(1);}
    // The base handler runs after the state changes above.
    super.handleEvent(event);
  }

  public void update()
  {
         // Frame time, passed on to the player, enemy and animation updates.
         tick = getTime();
          // drawScreen() sets this while the screen is too wide. It clears it and restarts sound
          // once the screen fits again.
          if(unsupportedSize){
        return;
      }
       beginFrame();
       updateInput();    
       // On the main menu, up and down only reset the scroll. On every other screen they move the
       // text window one line, and only while lines remain hidden.
       if(state == 4){
     if(isDown()){
                scrollLines = 0;
                scrollPixels = 0;
            }else if(isUp()){
               scrollLines = 0;
                scrollPixels = 0;
            }
    }else if(state != 4){
           if(isDown()){
                // Example: with 12 wrapped lines and 8 visible, scrollLines can rise from 0 to 4,
                // and each step moves scrollY up by one line height.
                if(totalLineCount > visibleLineCount + scrollLines) {
                    scrollLines++;
                    scrollY -= tp.getLineHeight();
                }
            }else if(isUp() && scrollLines > 0){
                    scrollLines--;
                    scrollY += tp.getLineHeight();
            }
      }else{ if(holdTicks < 10){
                holdTicks++;
            }
            if(isDown() && holdTicks >= 10){
                if(totalLineCount > visibleLineCount + scrollLines) {
                    scrollLines++;
                    scrollY -= tp.getLineHeight();
                }
            }else if(isUp() && holdTicks >= 10 && scrollLines > 0){
                    scrollLines--;
                    scrollY += tp.getLineHeight();
            }     
    }
    // The switch to play happens on the update after loadStep reaches 100. That update's call to
    // loadStepAssets(100) has no stage to run.
    if(state == 25){
            if(loadStep == 100){state = 7;clearTransient();playSound(1);}
            loadStepAssets();             
            if(loadStep < 100){loadStep++;}
        }
    // Only a started run moves, so nothing advances while tutorialIndex is below tutorialCount.
    if(state == 7){
   if(fatalHit == false){
            if(tutorialIndex >= tutorialCount){
      updateSpawning();
      updateGameOver();
      // updateGameOver() may enter state 24, whose enterState() releases the player and the other
      // run assets, so the rest of the update must not run.
      if(state == 24){return;}
         player.update(tick);scrollBackground();updateBridge();updateObstacle();updateSpeed();
         // The bonus clock pauses during player states 9 to 14. Counting resumes in other states,
         // and the bonus ends after 300 counted frames.
         if(bonusActive && player.state != 12 && player.state != 13 && player.state != 9
                    && player.state != 10 && player.state != 11 && player.state != 14)
                    {bonusTimer++;if(bonusTimer == 300){bonusTimer = 0;bonusActive = false;}}
       }
    }
       else{
          // A fatal hit goes straight to the results screen without the cop catching the player.
          state = 24;
          enterState();
    }
    }
}

    /**
     * Only layers 3 and 4 exist, because the array has five slots and stage 60 fills indices 3 and
     * up. Each layer moves gameSpeed times its layerSpeeds percentage, doubled in player state 11,
     * with integer division. Example: speed 10 at 50% moves 5 pixels, and a layer that moves past
     * minus its width is shifted right by one width.
     */
    private void scrollBackground()
    {
    for(int index = 3; index < backgroundImages.length; index++){
            groundOffsets[index] -= (gameSpeed*(player.state == 11 ? 2 : 1)*LevelTables.layerSpeeds[index])/100;
            if(groundOffsets[index] < -backgroundImages[index].getWidth()){
                groundOffsets[index] += backgroundImages[index].getWidth();
            }
        }
    }

    /**
     * Moves the bridge left by gameSpeed plus 10 each frame. It turns the bridge off once bridgeY
     * is at or below eleven times the width of the segment frame.
     */
    private void updateBridge(){
    if(bridgeActive){
            if(bridgeY > -11*bridgeSheets[1].getFrame(0).getWidth(0)){
                bridgeY -= (gameSpeed + 10);
            }else{bridgeActive = false;}
        }
    }


    /**
     * When inactive, the timer increments and activates the group on the next frame. On that first
     * active frame a layout index from 3 to the last table entry is picked and placed at x 600.
     * The group then scrolls with the world and turns off once it is further left than its length
     * from sceneryLengths.
     */
    public void updateObstacle()
  {
      if(obstacleActive){
            if(obstacleTimer != 0){
                obstacleTimer = 0;
                obstacleX = 600;
                if(bridgeActive){
                    obstacleIndex = (byte)randomRange(3, sceneryLayouts.length -1 );
                }
                else {
                    obstacleIndex = (byte)randomRange(3, sceneryLayouts.length -1 );
                }
                // Layouts 3 and 4 have a one-in-three chance of also starting a bridge at x 260,
                // but never while one is already running.
                if((obstacleIndex >= 3) && (obstacleIndex <= 4) && randomRange(0, 2) == 0 && bridgeActive == false){
                    bridgeActive = true;
                    bridgeY = 260;
                }
                obstacleLayout = sceneryLayouts[obstacleIndex];
            }
            // Same per-frame scroll as the background and the distance counter, including the
            // doubling in player state 11.
            obstacleX -= gameSpeed*(player.state == 11 ? 2 : 1);
            if(obstacleX < -sceneryLengths[obstacleIndex]){
                obstacleTimer = 0;
                obstacleActive = false;
                obstacleX = 360;
            }
        }
        else {
            obstacleTimer++;
            if(obstacleTimer >= 1){obstacleActive = true;}
        }

  }

  /**
   * Adds this frame's scroll to the distance counters. Speed-up distance only counts outside
   * player states 9, 11 and 13; in those states the distance goes to specialDistance instead.
   */
  private void updateSpeed()
  {
        distance += (gameSpeed*(player.state == 11 ? 2 : 1));
       distancePhase += (gameSpeed*(player.state == 11 ? 2 : 1));
        if(player.state != 11 && player.state != 13 && player.state != 9){
         distanceSinceSpeedUp += gameSpeed;
        }
        else {specialDistance += (gameSpeed*(player.state == 11 ? 2 : 1));}
        // Below speed 10 the speed rises by one every 50 units. At 10 and 11 it steps up after
        // 5000 units of normal-pace distance, and the gameSpeed < 12 test stops the ramp at 12.
        if(distanceSinceSpeedUp >= 5000 && gameSpeed < 12) {distanceSinceSpeedUp = 0;
            switch(gameSpeed){
         case 10:gameSpeed = 11;break;
         case 11:gameSpeed = 12;break;
         case 12:gameSpeed = 16;break;
            } 
      } else if(gameSpeed < 10 && distanceSinceSpeedUp >= 50){          
            gameSpeed++;distanceSinceSpeedUp = 0;
        }
       //-- spawn interval shrinks with distance run, speed and phase distance
        spawnInterval = (byte)(70 - (distance/5000*4 < 15 ? distance/5000*4 : 15) - ((gameSpeed-10)*10 < 15 ? (gameSpeed-10)*5 : 15) - (distancePhase/1000 < 15 ? distancePhase/1000 : 15));
        // Worked example of the formula above at speed 11 with distance 10000 and distancePhase
        // 10000: 70 - 8 - 5 - 10 = 47 frames, and with every term capped the minimum is 25. Player
        // states 6 and 7, and any speed below 10, override the result with the slow value 120.
        if(player.state == 6 || player.state == 7){spawnInterval = 120;}
      if(gameSpeed < 10){spawnInterval = 120;}
  }
   // input
    public void updateInput()
    {
        // Fire is true for the select soft key or FIRE. Each case below handles its own screen's
        // keys, and most of them call flush(), which ends the frame through endFrame().
        int keyFire   = (isSelect() || isFirePressed()) ? 1 : 0;
        boolean keyBack     =  isBack();
        boolean keyUp       =  isUp();
        boolean keyDown     =  isDown();
        boolean keyLeft     =  isLeft();
        boolean keyRight    =  isRight();
        switch(state)
        {
            // The sound question leads to the press-start screen either way: fire turns music on,
            // back turns it off.
            case 2:
                if(keyFire == 1)
                {
                    musicOn = true;
                    state = 3;enterState();playSound(0);
                }
                else if(keyBack)
                {
                     musicOn = false;
                    state = 3;
                    enterState();
                 }
               flush();
               break;
            // The menu sheet is loaded before entering the main menu, because drawMenu() paints
            // from uiSprites.
            case 3:
               if(keyFire == 1)
               {
                loadUiSprites();
                 state = 4;
                    enterState();
                    stopSound();
                }
           flush();
           break;
            // Options 0 to 6 open the first rules page, the options menu, the shop, the scores
            // screen, screens 12 and 11, and state 13, whose fire key calls exitGame. selectArmed
            // stays set after leaving, and enterState(4) clears it on return.
            case 4: // main menu
                    scrollPixels = 0;
                if(selectArmed && selectDelay == 0){
                    switch(menuIndex){
            case 0:
                loadRulesImages();
                state = 6;enterState();
                break;
           case 1:
               state = 15;
              log("in handle key event");
               enterState();
               break;
            case 2:
                state = 23;
               log("in handle key event");
               enterState();
               break;
            case 3:
                state = 9;
               enterState();
               break;
             case 4:
                state = 12;
                enterState();
                 break;
            case 5:
                state = 11;
                enterState();
                break;
           case 6:
                state = 13;
                enterState();
                break;
            } 
        }
        //-- Move the selection, wrapping around at the start or end of the
        //   menu option list.

        if(keyUp && !inputLocked){                 
            // menuIndex is relative to menuStart. With the main menu's range 17 to 23, up from 0
            // wraps to 6 and down from 6 wraps to 0.
            if(menuIndex > 0){menuIndex--;}                     
            else {menuIndex = (menuEnd - menuStart);}// reaches bottom
            for(int index = 0;index <= (menuEnd - menuStart); index++)
            {
            }
         }
          else if(keyDown && !inputLocked){                     
            if(menuIndex < (menuEnd - menuStart)){menuIndex++;} 
            else{menuIndex = 0;}// reaches top
            for(int index = 0; index <= (menuEnd - menuStart); index++)
            {
              }
          }
         else if(keyFire == 1 && !inputLocked)
        {
            scrollPixels = 0;
            scrollLines = 0;
             scrollY = 0;
            selectDelay = 2;
            selectArmed = true;
          }
           flush();
            break;
        // The ten levels are laid out two per row. Left and right move by one, up and down by two,
        // and moves outside 0 to 9 are ignored. Example: 7 down gives 9, but 8 down stays at 8.
        case 5: // level select
                if(isRight())
                {
                    if(selectedLevel < 9){selectedLevel++;}
                }
                if(isLeft())
                {
                    if(selectedLevel > 0){selectedLevel--;}
                }
                if(isUp())
                { // grid
                    if(selectedLevel > 1){selectedLevel-=2;}
                }
                if(isDown())
                { // grid
                    if(selectedLevel < (9-1)){selectedLevel+=2;}
                }
                // Runs one loading stage for the current loadStep, then switches to play without
                // calling enterState().
                if(isSelect())
                {// to play
                    System.gc();loadStepAssets();
                   state = 7;
                }
                if(isBack() && hasBack)
                {
                    state = 7;
                }
                if(wasTapped())
                {
                    log("Game ID: "+selectedLevel);
                }
           flush();
           break;
            // First rules page: back returns to the menu and drops the rules images, and fire
            // moves to the second page, state 22.
            case 6:
                if(keyBack){    
                    scrollPixels = 0;
                    scrollLines = 0;
                     scrollY = 0;
                    unloadRulesImages();
                    state = 4;
                    enterState();                    
                    flush();
                    break;
                } else if(keyFire == 1){                                
                    state = 22;
                    enterState();   
                    flush(); 
                } 
                
           break;
           // Back during the tutorial skips it, except on its last text, where nothing happens.
           // After the tutorial, back opens the pause menu and loads the menu sheet that pause
           // needs. Fire steps through the tutorial texts.
           case 7: // play
              if(keyBack)
              {
                   if(tutorialIndex < tutorialCount - 1){
             tutorialIndex = tutorialCount;
                    }else if(tutorialIndex >= tutorialCount){
                     state = 14;stopSound();loadUiSprites();enterState();
                    }
                    flush();
                    break;
              }
              else if(keyFire == 1 && tutorialIndex < tutorialCount){
             tutorialIndex++;
               flush();
             break;  
            }
            // Run controls work only after the tutorial and before a fatal hit.
            if(fatalHit == false && tutorialIndex>= tutorialCount){
                updateRunInput();  
            }
        
           break;
         case 9:
              if(keyBack)
                    {
                     scrollLines = 0;scrollY = 0;scrollPixels = 0;
                        state = 4;enterState();
                }
             flush();
           break;
         case 11:
                if(keyBack )
                {
                     scrollPixels = 0;
                    scrollLines = 0;
                    scrollY = 0;
                    state = 4;
                    enterState();
                    flush();
                }
            break;
         case 12:
                if(keyBack )
                {
                     scrollPixels = 0;
                    scrollLines = 0;
                    scrollY = 0;
                    state = 4;
                    enterState();
                    flush();
                }
            break;
         // Fire leaves the game through exitGame(3); back returns to the main menu.
         case 13:
               if(keyFire == 1)
                {
                 exitGame(3);
                }
                else if(keyBack)
                {
                    state = 4;
                    enterState();
                  }
                 flush();
           break;
        // The pause menu's range is 30 to 30, so there is a single option and up and down keep
        // menuIndex at 0. Adding 30 turns the index into the option's string id.
        case 14: // pause menu
             if(keyUp && !inputLocked){                 
            if(menuIndex > 0){menuIndex--;}                     
            else {menuIndex = (menuEnd - menuStart);}// reaches bottom
            for(int index = 0;index <= (menuEnd - menuStart); index++)
            {
            }
         }
          else if(keyDown && !inputLocked){                     
            if(menuIndex < (menuEnd - menuStart)){menuIndex++;} 
            else{menuIndex = 0;}// reaches top
            for(int index = 0; index <= (menuEnd - menuStart); index++)
            {
              }
          }
           if(keyFire == 1 && !inputLocked)
            {
            switch(menuIndex + 30)
            {
                case 30://resume
                {
                    // Resumes by setting state 7 directly. The run assets were never released
                    // while paused, so play continues where it stopped.
                    unloadRulesImages();
                    state = 7;
                    playSound(1);
                     softLeftText = 0;
                     softRightText = 7;
                }
                break;
              case 31://sound
                {
                      musicOn = !musicOn;
                }
                break;
             }             
          }
            // Leaving pause for the main menu lets enterState(4) release the run assets, which
            // ends the run.
            if( keyBack)
                {
                    scrollLines = 0;scrollY = 0;scrollPixels = 0;
                        state = 4;
                        loadUiSprites();enterState();  
                   }

           flush();
           break;
          // Options menu with two entries. Adding 43 to menuIndex maps them to the controls page
          // (20) and the bonus guide (21).
          case 15:
             if(keyUp && !inputLocked){                 
            if(menuIndex > 0){menuIndex--;}                     
            else {menuIndex = (menuEnd - menuStart);}// reaches bottom
            for(int index = 0;index <= (menuEnd - menuStart); index++)
            {
            }
         }
          else if(keyDown && !inputLocked){                     
            if(menuIndex < (menuEnd - menuStart)){menuIndex++;} 
            else{menuIndex = 0;}// reaches top
            for(int index = 0; index <= (menuEnd - menuStart); index++)
            {
               }
          }
           if(keyFire == 1 && !inputLocked)
            {
                loadUiSprites();
            switch(menuIndex + 43)
            {
                case 43:
                {
                   state = 20;
                   softLeftText = 0;
                   softRightText = 12;enterState();
                }
                break;
              case 44:
                {
                    // The guide draws shopAnim and shopSprite inside drawScrollingText().
                    // createShopSprite() reuses shopSheet, so it must follow loadShopAssets().
                    loadShopAssets();createShopSprite();
                   state = 21;
                   softLeftText = 0;
                   softRightText = 12;enterState();
                }
                break;
             }             
          }
            if(keyBack)
                {
                     scrollLines = 0;scrollY = 0;scrollPixels = 0;
                        state = 4;enterState();
                }

           flush();
           break;
          case 20:
              if(keyBack)
                {
                   loadUiSprites();
                   scrollPixels = 0;
                    scrollLines = 0;
                    scrollY = 0;
                        state = 15;enterState();                   
                }
                flush();
            break;
          case 21:
                if(keyBack)
                {
                    loadUiSprites();
                   scrollPixels = 0;
                    scrollLines = 0;
                    scrollY = 0;
                    // Leaving the guide drops both shop animations, which case 44 above recreates
                    // on the next visit.
                    unloadShopAssets();releaseShopSprite();
                    state = 15;enterState();
                    flush();
                }
            break;
           // Second rules page: fire starts loading a run, back returns to the main menu, and both
           // drop the rules images.
           case 22:
              if(keyBack)
                {
                    scrollPixels = 0;
                    scrollLines = 0;
                    scrollY = 0;
                    unloadRulesImages();
                    state = 4;enterState();
                    flush();
                    break;
                }
                else if(keyFire == 1){
                    unloadRulesImages();
                    state = 25;enterState();
                    flush();
             }
             break;
           // Shop: left and right cycle through the three bonuses with wrap-around, and each move
           // resets the scroll of the description text.
           case 23: // bonus shop
                scrollPixels = 0;
                if(keyLeft && !inputLocked)
                {
                    scrollPixels = 0;scrollLines = 0;scrollY = 0;

                    if(menuIndex > 0) {menuIndex--;}
                    else{menuIndex = 2;}// reaches bottom
              flush();
                } 
                else if(keyRight && !inputLocked)
                {
                    scrollPixels = 0;scrollLines = 0;scrollY = 0;
                    if(menuIndex < 2){menuIndex++;}
                    else{menuIndex = 0;}// reaches top
               flush();               
                }               
              if( keyBack)
                {
                    scrollPixels = 0;scrollLines = 0;scrollY = 0;
                    state = 4;enterState();flush();
                   break;
                }
              else if(keyFire == 1)
                {
                    // A purchase needs enough tokens. Example: with 25 tokens, buying A raises its
                    // stock by one and leaves 5 tokens, and the totals are saved at once.
                    switch(menuIndex)
                    {
                        case 0:
                        {
                   if(tokens >= 20)
                            {
                             bonusStockA++;
                                tokens -= 20;
                             playSound(2);
                             handleData(1);
                            }
                       }
                  break;
                  
                        case 1:
                        {
                            if(tokens >= 10)
                            {
                            bonusStockB++;
                                tokens -= 10;
                             playSound(2);
                             handleData(1);
                            }
                      }
                     break;
              case 2:
                        {
                            if(tokens >= 5)
                            {
                                 bonusStockC++;
                                tokens -= 5;
                             playSound(2);          
                             handleData(1);          
                         }
                      }
              }
                    flush();
                }
            break;
          // On the results screen, fire starts a new run through loading and back goes to the main
          // menu.
          case 24: // result
            if(keyFire == 1){
                state = 25;enterState();}
            else if(keyBack)
                {
                     state = 4;
                     scrollPixels = 0;
                     scrollLines = 0;
                     scrollY = 0;
                    enterState(); 
                }
              flush();
           break;
          // Fire also opens the promo request before returning to returnState.
          case 26:
                if(keyFire == 1)
                {
                    showPromo();
                }
                if(keyFire == 1 || keyBack){
                    state = returnState;
                    switch (returnState)
             {
              case 4:
                  scrollPixels = 0;
                  scrollLines = 0;
                  scrollY = 0;
                 enterState();
                    break;
              case 25:
                     enterState();
                    break;
              }
              
             }
             flush();
           break;                          
       }
    }

    public void updateRunInput()
    {
         // Any player state outside 0 to 17 is forced back to 0, the plain running state.
         if((player.state != 0) && (player.state != 17) && (player.state != 1) && (player.state != 3)
                            && (player.state != 6) && (player.state != 4) && (player.state != 7) && (player.state != 5)
                            && (player.state != 15) && (player.state != 8) && (player.state != 13) && (player.state != 12)
                            && (player.state != 14) && (player.state != 11) && (player.state != 9) && (player.state != 10)
                              && (player.state != 16) && (player.state != 2)){
               player.state = 0;
            }
         // States 0 and 17 are running: jump switches to 1, and roll to 2.
         if(player.state == 0 || player.state == 17){
              if(isUp() || isJumpPressed()) {
                    player.state = 1; flush();}
              else if(isDown() || isRollPressed()) {
                    player.state = 2;flush();}
         }
         if(player.state == 9){
             if(isUp() || isJumpPressed()){
                     player.state = 10;flush();}
       }
       // In state 13, up and down change the shared arm length in steps of 3. It grows only while
       // below 180 and shrinks only while above 120.
       if(player.state == 13){
               if(isUp() || isJumpPressed()){
                    if(Player.armLength < 180){Player.armLength += 3;}
               }
         else if(isDown() || isRollPressed()){
            if(Player.armLength > 120){Player.armLength -= 3;} 
            }
       }
       // This key sets bonusActive without spending stock, which blocks the three bonus keys below
       // until bonusTimer expires.
       if(player.state == 0 || player.state == 17){
               if(isUpPressed()){
             bonusActive = true;
          }
             if(isBonusCPressed()){
                    if(bonusStockC > 0 && bonusActive == false){
                    // Bonus C needs stock and no active bonus. It switches to state 17, restarts
                    // the companion animation and starts the six-frame cop countdown.
                    player.state  = 17;companionSprite.setFrame(0);copTimer=6;bonusStockC--;
                    bonusActive = true;
                    flush();
                    }
              }
             else if(isBonusAPressed() && bonusActive == false){
                        // Bonus A sets state 11, where scrolling and distance double, and raises
                        // the speed to 16. specialDistance is cleared so chooseSpawn() suppresses
                        // obstacles once it grows.
                        if(bonusStockA > 0){player.state  = 11;specialDistance = 0;gameSpeed = 16;
                             bonusStockA--;
                                 bonusActive = true;                         
                                flush();   
                         }  
              }
              else if(isBonusBPressed() && bonusActive == false){
                        if(bonusStockB > 0){specialDistance = 0;player.state  = 12;bonusStockB--;bonusActive = true;
                                flush();
                          }  
               }  
          }
         // State 5 comes from a box-3 hit. Before animation segment 4, and only once, launch picks
         // reaction 1, which shows the message for 20 frames and stops stepTimer, while a tap
         // picks reaction 2.
         if(player.state == 5){
             if(player.animator.getSegment() < 4 && actionPhase == 0)
             {
                 if(isLaunchPressed()){ actionPhase = 1;stepTimer = -1;messageTimer = 20;
                      messageShown = true;}
                else if(wasTapped())
                    {
                        actionPhase = 2;
                    }  
            }  
            if(stepTimer >= 0){stepTimer++;}
            // After more than 8 counted frames with the animation at segment 4 or later, the same
            // survivability test as collisions decides the outcome. A pass gives state 7 at frame
            // 14, a fail gives state 4 and resets the run.
            if(stepTimer > (8) && player.animator.getSegment() >= 4){
                    messageTimer = 20;                    
                    stepTimer = -1;
                    if((gameSpeed == 10 && copArrived == false) 
                                    || copOffset > -5){player.state = 7;player.animator.setFrame(14);player.animator.setSegment(5);}
                     else {
                                    player.state = 4;player.animator.setFrame(7);player.animator.setSegment(5);
                                    resetRun();
                      }
                     }
            flush();
        }
    }

  private void resetLoading(){loadStep = 0;}

private void clearTransient(){}

  // loads the game data in stages, one stage per loading step
  private void loadStepAssets()
{
// Each call runs at most one stage for the current loadStep, so update() spreads loading over many
// frames. The soft key and the tutorial restart are applied on every step.
softRightText = 7;
                tutorialIndex = 0;
   switch (loadStep)
        {
          // Stage 10 drops the previous run's assets and the menu sheet before anything new is
          // loaded.
          case 10:
              {
                releaseAssets();
                releaseUiSprites();
              }
             break;
          // Stage 20 creates the player and resets the base speed, the bonus, the hit state and
          // the spawn history.
          case 20:
             bonusTimer = 0;
             bonusActive = false;
              actionPhase = 0;
          deathType = -1;
             player    = new Player();
          gameSpeed  = 10;         
          fatalHit = false;
          lastSpawnType      = -1;
             break;
             case 30:
             {
             companionSheet = SpriteLoader.loadSheet(13312);
            companionSheet.setData(SpriteLoader.loadResource(13313));
              companionSprite = new Animation(companionSheet);
              companionSprite.setFrame(0);
              companionSprite.advance(companionSprite.getDuration());
          layouts  = new Vector(0, 0);
              copTimer     = -1;          // cops
              copArrived   = false;       // cops
          }    
             break;
             // Stage 40 puts the cop at x 5 and clears all distance counters and the tokens for
             // this run.
             case 40:
             {
             obstacleTimer = 0;
              obstacleX = 600;
               obstacleActive = false;
             copOffset    =  5;          // cops
              copCaught    = false;       // cops
          specialDistance  = 0;
           coinDistance   = 0;
              distanceSinceSpeedUp      = 0;
              distancePhase          = 0;
              distance          = 0;
              tokensEarned        = 0;
              }                        
             break;
             case 50:
             {
                tipSheet = SpriteLoader.loadSheet(12289);
                tipSheet.setData(SpriteLoader.loadResource(12292));
              tipSprite = new Animation(tipSheet);
              tipSprite.setFrame(0);
             }    
             break;
             // One enemy sheet backs the enemies and the coin and pad animations, which use frames
             // 14 and 15. Only background slots 3 and 4 get images; the lower slots stay null, and
             // every loop over them starts at 3.
             case 60:
             {
             enemies  = null;
         enemies  = new Vector(0, 0);
              spawnTimer  = 0;
             spawnInterval =120;
          statusText = "";
            enemySheet = SpriteLoader.loadSheet(11265);
                enemySheet.setData(SpriteLoader.loadResource(11267));
              coinSprite  = new Animation(enemySheet);
              coinSprite.setFrame(14);
              padSprite  = new Animation(enemySheet);
              padSprite.setFrame(15);
              backgroundImages = new Image[5];
              groundOffsets      = new int[backgroundImages.length];
            for(int index = (3); index < backgroundImages.length; index++){
            backgroundImages[index] = SpriteLoader.getImage(12294 + index);
            groundOffsets[index] = 0;
             }
           } 
             break;
             case 70:
             {
                 gameOverSprite = SpriteLoader.loadSheet(11264);
                gameOverSprite.setData(SpriteLoader.loadResource(11266));
              copSprite = new Animation(gameOverSprite);
              copSprite.setFrame(0);
             }    
             break;
             case 80:
             {
         // drawObstacles() maps a layout code to sheet code/10 - 16 and frame code%10, so codes
         // 160 to 249 cover these nine sheets. Example: code 173 is sheet 1, frame 3.
         scenerySheets = new SpriteSheet[9];
              for(int index = 0; index < scenerySheets.length; index++){
         scenerySheets[index] = SpriteLoader.loadSheet(14336 + index);
            scenerySheets[index].setData(SpriteLoader.loadResource(14345 + index));
                }
             }   
             break;
             case 90:
             {
              // The bridge reuses scenery sheet 8 as its head and sheet 0 as its repeated segment,
              // so this stage must come after stage 80.
              bridgeSheets = new SpriteSheet[2];
               bridgeSheets[0] = scenerySheets[8];
             bridgeSheets[1] = scenerySheets[0];
             }   
             break;
             case 95:
             {
             hudSprite = SpriteLoader.loadSheet(12288);
               hudSprite.setData(SpriteLoader.loadResource(12290));
              
             }   
             break;
          
       }
     }

   /**
    * Performs the work of stages 10 to 95 in one call. handleEvent() uses it when the game starts
    * directly in play.
    */
   private void loadAllAssets()
   {
   softRightText = 7;
              releaseAssets();releaseUiSprites();
        actionPhase = 0;
          deathType = -1;
             player    = new Player();
          gameSpeed  = 10;         
          fatalHit = false;
          lastSpawnType      = -1;
            companionSheet = SpriteLoader.loadSheet(13312);
            companionSheet.setData(SpriteLoader.loadResource(13313));
              companionSprite = new Animation(companionSheet);
              companionSprite.setFrame(0);
              companionSprite.advance(companionSprite.getDuration());
          layouts  = new Vector(0, 0);
              copTimer     = -1;          // cops
              copArrived   = false;       // cops
                 obstacleTimer = 0;
              obstacleX = 600;
               obstacleActive = false;
             copOffset    =  5;          // cops
              copCaught    = false;       // cops
          specialDistance  = 0;
           coinDistance   = 0;
              distanceSinceSpeedUp      = 0;
              distancePhase          = 0;
              distance          = 0;
              tokensEarned        = 0;
             tipSheet = SpriteLoader.loadSheet(12289);
                tipSheet.setData(SpriteLoader.loadResource(12292));
              tipSprite = new Animation(tipSheet);
              tipSprite.setFrame(0);
              enemies  = null;
         enemies  = new Vector(0, 0);
              spawnTimer  = 0;
             spawnInterval =120;
          statusText = "";
            enemySheet = SpriteLoader.loadSheet(11265);
                enemySheet.setData(SpriteLoader.loadResource(11267));
              coinSprite  = new Animation(enemySheet);
              coinSprite.setFrame(14);
              padSprite  = new Animation(enemySheet);
              padSprite.setFrame(15);
              backgroundImages = new Image[5];
              groundOffsets      = new int[backgroundImages.length];
            for(int index = (3); index < backgroundImages.length; index++){
            backgroundImages[index] = SpriteLoader.getImage(12294 + index);
            groundOffsets[index] = 0;
             }
            gameOverSprite = SpriteLoader.loadSheet(11264);
                gameOverSprite.setData(SpriteLoader.loadResource(11266));
              copSprite = new Animation(gameOverSprite);
              copSprite.setFrame(0);
           scenerySheets = new SpriteSheet[9];
              for(int index = 0; index < scenerySheets.length; index++){
         scenerySheets[index] = SpriteLoader.loadSheet(14336 + index);
            scenerySheets[index].setData(SpriteLoader.loadResource(14345 + index));
                }
              bridgeSheets = new SpriteSheet[2];
               bridgeSheets[0] = scenerySheets[8];
             bridgeSheets[1] = scenerySheets[0];
             hudSprite = SpriteLoader.loadSheet(12288);
               hudSprite.setData(SpriteLoader.loadResource(12290));
          }

    /**
     * Drops the references to the run assets so their memory can be reclaimed. The HUD, menu and
     * shop sheets are kept, and because player becomes null, no run update may follow until
     * loading runs again.
     */
    private void releaseAssets()
    {
       
             player               = null;
                enemies          =      null;
                enemySheet = null;                
                coinSprite        = null;
                backgroundImages = null;       
                scenerySheets = null;          
                coinSprite = null;                
                padSprite = null;                
                layouts    = null;
                companionSheet = null;
                companionSprite              = null;           
                copSprite = null;  
                 gameOverSprite  = null;         
                tipSheet  =null;  
               tipSprite =null;  
               backgroundImage             = null;  
                scenerySheets        = null;
                Sprite    = null;  
               bridgeSheets                  = null;  

}

//-- Pick the next obstacle type to spawn
public  void chooseSpawn()
            {
             // No new obstacle is spawned in state 13 after 2500 units of special distance, or
             // during bonus A once any special distance has been covered.
             if(player.state == 13 && specialDistance > 2500){return;}
                if(player.state == 11 && specialDistance > 0){
                 log("no obstacle drawnnnnnnnnn");
                    return;
                }
             // The pool depends on speed: at 10 only baseTypes; at 11 the base types half the time
             // and each speed-11 table a quarter; at 12 the base types two fifths and each other
             // table a fifth; at 16 only speed16Types. Rolls repeat until the type differs from
             // the last one, and type 9 is rerolled from the base pool during states 12 to 14.
             byte spawnType = lastSpawnType;
           switch(gameSpeed){
                case 10:
                 while(lastSpawnType == spawnType || (spawnType == 9 && ( player.state == 13 || player.state == 12 || player.state == 14))){
                 spawnType = baseTypes[randomRange(0, baseTypes.length-1)];
                 }
                break;
                case 11:
                 switch(randomRange(0, 3)){
                 case 0:
                 case 1:
                  while(lastSpawnType == spawnType || (spawnType == 9 && ( player.state == 13 || player.state == 12 || player.state == 14))){
                     spawnType = baseTypes[randomRange(0, baseTypes.length-1)];
                 }
                 break;
                 case 2:
                 while(lastSpawnType == spawnType){
                     spawnType = speed11TypesA[randomRange(0, speed11TypesA.length-1)];
                 }
                 break;
                 case 3:
                 while(lastSpawnType == spawnType){
                     spawnType = speed11TypesB[randomRange(0, speed11TypesB.length-1)];
                 }
                 break;
                 }
                 break;
                  case 12:
                 switch(randomRange(0, 4)){
                 case 0:
                 case 1:
                  while(lastSpawnType == spawnType || (spawnType == 9 && ( player.state == 13 || player.state == 12 || player.state == 14))){
                     spawnType = baseTypes[randomRange(0, baseTypes.length-1)];
                 }
                 break;
                 case 2:
                 while(lastSpawnType == spawnType){
                     spawnType = speed11TypesA[randomRange(0, speed11TypesA.length-1)];
                 }
                 break;
                 case 3:
                 while(lastSpawnType == spawnType){
                     spawnType = speed11TypesB[randomRange(0, speed11TypesB.length-1)];
                 }
                 break;
                 case 4:
                 while(lastSpawnType == spawnType){
                     spawnType = speed12Types[randomRange(0, speed12Types.length-1)];
                 }
                 break;
                 }
                 break;
                 case 16:
                  while(lastSpawnType == spawnType)
                {
            spawnType = speed16Types[randomRange(0, speed16Types.length-1)];
            }
           break;
        }
        // For any other gameSpeed, spawnType stays equal to lastSpawnType, so the previous type
        // repeats, or nothing spawns while it is still -1.
        lastSpawnType  = spawnType;
        if(spawnType != -1){   
         // New enemies start at x 320, just right of the 240-pixel-wide screen.
         enemies.addElement(new Enemy (320, spawnType, enemySheet));  
        }
    }
   
 /**
  * Runs each active frame: spawn when due, build the player's hit boxes, collide them with layouts
  * and enemies, move the cop's reaction, and remove enemies that have left the screen.
  */
 public void updateSpawning()
 {
   spawnTimer++;
        coinDistance += gameSpeed;      // to spawn coins
        // roll1 is from 0 to 8. A 1 spawns a layout chosen by player state, and a 4 spawns a coin
        // layout when running with coinDistance above 5000. Anything else asks chooseSpawn() for
        // an obstacle, and bonus A always adds layout 3. Nothing spawns in state 14 or after a
        // catch, but the timer still resets.
        if(spawnTimer > spawnInterval){// spawn
         if(player.state!= 14 && copCaught == false){
             int roll1 = randomRange(0, 8);
               if(player.state != 11){
                   if(roll1 == 1){
            if(player.state == 13){layouts.addElement(new Layout(1));}
                     else if(player.state != 9 && player.state != 10){layouts.addElement(new Layout(0));}
                     else {layouts.addElement(new Layout(2));}
                }
                     else if(roll1 == 4 && player.state == 0 && coinDistance > 5000){layouts.addElement(new Layout(5));coinDistance = 0;}//coin
              else {chooseSpawn();}//obstacle
              }
              else {layouts.addElement(new Layout(3));}
         }
            spawnTimer = 0;
       }    
      // Player boxes come from the animator in local coordinates and are moved to the player's
      // base. In states 12 to 14 their y is raised by dropY and by swingLength times the table
      // cosine of the angle, divided by 10000.
      Box  box [] = new Box[player.animator.countBoxes()];
       for(int index = 0; index < box.length; index++){
           box[index] = new Box();
      }
      player.animator.collideAll(box);
     for(int index = 0; index < box.length; index++){
       if(player.state != 13 && player.state != 12 && player.state != 14){
              box[index].translate(player.baseX, player.baseY);
       } else {
              int posY = player.baseY - player.dropY - player.swingLength*cosine(player.angle)/10000;
                box[index].translate(player.baseX, posY);
       }
    }
     for (int index = 0; index < layouts.size(); index++){
           Layout layout  = (Layout)layouts.elementAt(index);
           layout.collide(tick, box); 
         }
    for(int index = 0; index < enemies.size(); index++){
           Enemy enemy = (Enemy) enemies.elementAt(index);
          enemy.update(tick);
          // An enemy between copOffset+20 and copOffset+50, both exclusive, makes the cop react
          // with frame 1, or frame 3 for type 8, unless the cop has caught the player or is on
          // frame 4.
          if(enemy.x > copOffset+20 && (enemy.x < (copOffset + 20 + (30)))){
              log("copRunAfterGameOver: "+copCaught);
                if(copCaught == false && copSprite.getIndex() != 4){
                  if(copSprite.getIndex() != 1){copSprite.setFrame(1);}
                  if(copSprite.getIndex() != 3  && enemy.type == 8){copSprite.setFrame(3);}
                }
          }
          // Player state 3 ignores enemy collisions. Enemy boxes sit at y 300, or 315 for type 8.
          if(player.state != 3 ){
             Box object[] = new Box[enemy.sprite.countBoxes()];
             for(int index1 = 0; index1 < object.length; index1++){
             object[index1] = new Box();}
          enemy.sprite.collideAll(object);
        for(int index1 = 0; index1 < object.length; index1++){
            if(enemy.type == 8){
            object[index1].translate(enemy.x, 315);
            }else{
           object[index1].translate(enemy.x, 300);
           }
         }              
     for(int index1 = 0; index1 < box.length; index1++){
         int flag = 0;
         // The flag stops the search at the first enemy box this player box overlaps, but the
         // other player boxes are still tested, so one frame can apply several outcomes.
         for(int index2 = 0; index2 < object.length && flag == 0; index2++){
           flag = 0;
           if(box[index1].overlaps(object[index2])){
                flag = 1;
                // In states 9 and 10 any overlap sends the player to state 3 and resets the run,
                // whatever the box id.
                if(player.state != 9 && player.state != 10){
             // The box id selects the outcome. Ids 0, 4 and 5 stumble into state 6 when
             // survivable, otherwise state 3 with a reset; id 1 gives state 7 or 4; id 2 stops the
             // world and pins the player to the enemy; id 3 starts the state-5 reaction from
             // running; id 6 is fatal. Survivable means base speed with no arrived cop, or
             // copOffset above -5. Example: speed 11 with copOffset -10 fails.
             switch(object[index2].boxId)
                {
               case 0:
                    deathType = 0;
                    if((gameSpeed == 10 && copArrived == false) 
                                    || copOffset > -5){player.state = 6;}
                     else {
                                    player.state = 3;
                                    resetRun();
                      }
                   break;
                case 1:
                    deathType = 0;
                    if((gameSpeed == 10 && copArrived == false) 
                                    || copOffset > -5){player.state = 7;}
                     else {
                                    player.state = 4;
                                    resetRun();
                      }
                   break;
                case 2:
                    deathType = 1;
                    if(player.state != 9 && player.state != 9){
                      player.state = 8;
                      gameSpeed = 0;
                      player.baseX = enemy.x;
                    }else {
                        player.state = 3;
                        resetRun();
                     }                    
                   break;
              case 3:
                   deathType = 0;
                    if(player.state != 1 && (player.state == 0 || player.state == 17) && player.state != 15){
                            actionPhase = 0;
                            player.state = 5;
                            stepTimer = 0;
                            rollTimer = rollTicks;
                            flush();
                   }
                break;
                case 4:
                    deathType = 0;
                    if((gameSpeed == 10 && copArrived == false) 
                                    || copOffset > -5){player.state = 6;}
                     else {
                                    player.state = 3;
                                    resetRun();
                      }
                break;
              case 5:
                    deathType = 0;
                    if((gameSpeed == 10 && copArrived == false) 
                                    || copOffset > -5){player.state = 6;}
                     else {
                                    player.state = 3;
                                    resetRun();
                      }
                break;
                case 6:
                    deathType = 2;
                    fatalHit = true;
                    gameSpeed = 0;
                    player.state = 7;
                break;
              
                }
                    }
                  else {player.state = 3;resetRun();}
                }
          }
       }
     }
      // The index is stepped back after a removal so the element that shifts into this slot is not
      // skipped.
      if(enemy.x < -240){
                    enemies.removeElementAt(index);
                    index--;
                }
 }
 }
 
 //-- Reset Run
 public void resetRun()
 {
  // Returns to base speed and restarts the speed-ramp counters. The run's distance and tokens are
  // kept.
  gameSpeed = 10;
          distanceSinceSpeedUp        = 0;
           distancePhase       = 0;          
         copArrived             = false;
 }

 public void updateGameOver(){
   // When the cop is on reaction frame 1, 3 or 4 and advance() returns false, the cop goes back to
   // frame 0.
   boolean viewerOver = copSprite.advance(tick);
            if(copSprite.getIndex() == 1 || copSprite.getIndex() == 3 || copSprite.getIndex() == 4){
               if(viewerOver == false){copSprite.setFrame(0);}

            }
        // The bonus-C countdown ends by switching the cop to frame 4. That frame marks the cop as
        // arrived and moves it left 2 pixels per frame down to -30.
        if(copTimer > (-1)){copTimer--;}
        if(copTimer == 0){copSprite.setFrame(4);}
            if(copSprite.getIndex() == 4){
              copArrived = true;
                if(copOffset > (-30)){copOffset -= 2;}
           }
       // Any stop of the world marks a catch. The cop then runs right 3 pixels per frame until
       // copOffset is at least 20, which opens the results. Ignoring other adjustments, from -30
       // that takes 17 steps (-30 + 51 = 21), and the switch comes on the 18th call.
       if(gameSpeed == 0){copCaught = true;}
            if(copCaught == true){
                if(copOffset >= 20){
                    copSprite.setFrame(2);//cop caught
                    gameSpeed = 0;
                state = 24;enterState(); 
                }
                else{
                   if(copSprite.getIndex() != 0){copSprite.setFrame(0);}// cop run
                    copOffset += 3;
                }
          }
            // Above base speed the cop falls back 1 pixel per frame to -30. At base speed, before
            // arrival, it creeps forward to 5.
            if(gameSpeed > 10){if(copOffset > (-30)){copOffset--;}
             }
                else if(gameSpeed == 10 && copArrived == false){
                                 if(copOffset < 5){copOffset++;} 
                }
    }

  public void drawScreen(Graphics g)
  {
    
     // Screens wider than 240 show only a notice, and update() stays idle through unsupportedSize
     // until the width fits again.
     if(getWidth() > 240)
     {
       unsupportedSize = true;
       stopSound();
       g.setColor(0);fillRect(g, 0, 0, 320, 320);
       drawText(g, "The game does not support", 320, 160, 100, Graphics.TOP|Graphics.HCENTER, 2);
       drawText(g, "this mode.", 320, 160, 120, Graphics.TOP|Graphics.HCENTER, 2);
       flush();
       return;
     }
     else if(unsupportedSize)
     {
       if(state == 3){playSound(0);}
       else if(state == 7){ playSound(1);}
       unsupportedSize = false;
     }


       switch (state){
         case 0:
            drawSplash(g);
            break;
         case 1:
            drawTitle(g);
            break;
         case 2:
            drawSoundQuestion(g);
            break;
         case 3:
             drawPressStart(g);
            break;
        case 4:
        case 14:
             drawMenu(g);          
            break;
       case 5:
        {
             g.setColor(0);fillRect(g, 0, 0, getCanvasWidth(), getCanvasHeight());
             for(int index = 0; index < 10; index++){
                // Example at width 240: even levels sit at x 60 and odd levels at x 180, and level
                // index 5 is in row 2 at y 30 + 40 = 70.
                int x = (index % 2) == 0 ? getWidth()/4 : (3*getWidth())/4;
                int y = 20*(index/2);
                 g.setColor(0xffffff);
                if(index == selectedLevel){
                 g.setColor(0xff0000);
                   }
                g.drawString("Level "+(index+1), x, 30 + y, Graphics.TOP|Graphics.HCENTER);
             }
             g.setColor(0x808080);
            g.drawString("Select", 5, getHeight()- 25, Graphics.TOP|Graphics.LEFT);
              if(hasBack)
               {
             g.drawString("Back", getWidth() - 40, getHeight() - 25, Graphics.TOP|Graphics.LEFT);
               }
        }
        break;
        case 6:
            drawRules(g);
            break;
        case 7:
            drawPlayfield(g);
             // The tip animation shows during the state-5 reaction window, before segment 4 and
             // while no message is running.
             if(player.state == 5 && messageTimer <= 0 && player.animator.getSegment() < 4){
                  drawTip(g);
                  statusText = "";
              }
           if(messageTimer > 0){ drawMessage(g);messageTimer--; }
            break;

          case 9:
                drawScores(g);
              break;
           case 11:
           case 12:
           case 13:
           case 15:
           case 19:
           case 23:
           case 26:
                drawPage(g);
               break;
            case 20:
                drawControls(g);
              break;
           case 21:
                drawBonusGuide(g);
               break;
               case 22:
                drawInstructions2(g);
               break;
           case 24:
                drawResults(g);
               break;
       case 25:
                drawLoading(g);
               break;
         }
     
  }
//-- Draw the message, blinking while its timer runs
  public void drawMessage(Graphics g)
  {
        // Draws on two frames out of every three. Example: with the timer counting down from 20,
        // the text is hidden at 18, 15, 12 and so on.
        if(messageTimer%3 != 0){
          smallFont.drawString(g, statusText+"",100,120,Graphics.TOP|Graphics.HCENTER);
            }
 }
//-- Draw the tip
  public void drawTip(Graphics g)
  {
        tipSprite.drawAt(g, 100, 150, 0);
          tipSprite.advance(tick);
  }

  // drawLoading
  public void drawLoading(Graphics g)
  {
        g.setColor(0);fillRect(g, 0, 0, 240, 320);
        // The left edge is fixed at 120 minus half the width of "Loading", so the word stays put
        // while zero to three dots follow loadStep % 4. The heading is the random tip chosen by
        // enterState(25).
        drawText(g, "Loading"+(loadStep % 4 == 0 ? "":(loadStep % 4 == 1 ? " ." : (loadStep % 4 == 2 ? " . ." : " . . ."))),200, (120 - fontSmall.measure("Loading")/2), 160, Graphics.TOP|Graphics.LEFT, 1);
        drawText(g, stringTable.getString(headingId), 200, 120, 200, Graphics.TOP|Graphics.HCENTER, 1);
  }
    public void flush()
    {
        endFrame();
    }

//--------------------------------------------------------------------------
// INPUT ROUTINES
//--------------------------------------------------------------------------
  public boolean isBonusCPressed()  { return isPressed(KEY_ASTERISK); }       

public boolean isBonusAPressed(){ return isPressed(KEY_HASH); }       

   public boolean isJumpPressed()
   {
    return(isPressed(KEY_2) || isPressed(KEY_UP));
    }  

   /**
    * True for key code 20 or KEY_LEFT. updateRunInput() uses it to mark a bonus active.
    */
   public boolean isUpPressed()
   {
    return(isPressed((byte) 20) || isPressed(KEY_LEFT));
    }
  /**
   * True for key code 21 or FIRE; used for the launch reaction in player state 5.
   */
  public boolean isLaunchPressed()
   {
    return(isPressed((byte) 21) || isPressed((byte) FIRE));
    }
   public boolean isRollPressed()
   {
    return(isPressed(KEY_8) || isPressed(KEY_DOWN));
    }

   public boolean isBonusBPressed()
    {
    return isPressed(KEY_0);
    }

  public boolean isUp(){return (isPressed(KEY_UP));}
 public boolean isDown(){return(isPressed(KEY_DOWN));}
  public boolean isLeft(){return (isPressed(KEY_LEFT));}
public boolean isRight(){return(isPressed(KEY_RIGHT));}

public boolean isSelect(){return(isPressed(KEY_SOFT_LEFT) || isPressed((byte) FIRE));}
public boolean isBack(){return(isPressed(KEY_BACK));}

public boolean isFirePressed(){return (isPressed((byte) FIRE));}
public boolean isStart(){return (isPressed(KEY_START));}


  
//--------------------------------------------------------------------------
// Utility Routines
//--------------------------------------------------------------------------
//-- Random value between the specified limits, both inclusive.
  public static int randomRange(int lower, int upper)
  {
  // Returns lower to upper inclusive. Example: randomRange(3, 7) uses a span of 5, so the
  // remainder lies between -4 and 4, its absolute value between 0 and 4, and the result between 3
  // and 7. The remainder is always smaller than the span, so Math.abs never sees
  // Integer.MIN_VALUE.
  return ( Math.abs( (random.nextInt() ) %((upper+1)-lower) ) + lower );
 }

 /**
  * Reads the cosines table for 0 to 90 degrees, so the table needs 91 entries. 91 to 179 reads
  * cosines[180 - degree], 180 and above recurses through negative angles, and negative input
  * returns the negated result. Examples: cosine(120) is cosines[60], and cosine(200) is
  * -cosines[20] through cosine(-20).
  */
 public static int cosine(int degree)
 {
      if(degree < 0){ return -cosine(-degree); }     
        if(degree >= 0 && degree <= 90) return cosines[degree];
        else if(degree > 90 && degree < 180) return cosines[90 - (degree - 90)];
        else return cosine(180 - degree);  
    }
    
  /**
   * The third tutorial text is raised 12 pixels instead of 5. Skip is hidden on the last text,
   * matching updateInput(), where back does nothing there.
   */
  public void drawTutorialPanel(Graphics g)
    {
    g.setColor(35, 109, 116);
    fillRect(g, 120 - tutorialWidth/2 ,160 - tutorialHeight/2, tutorialWidth, tutorialHeight);
    g.setColor(-1);
    drawRect(g, 120 - tutorialWidth/2, 160 - tutorialHeight/2, tutorialWidth, tutorialHeight);
    drawText(g, tutorialTexts[tutorialIndex], tutorialWidth - 40, 120, 160 - (tutorialIndex == 2 ? 12:5), Graphics.TOP|Graphics.HCENTER, 1);
    drawFontText(g, "Next", 10, 302, Graphics.TOP|Graphics.LEFT, 2);
    if(tutorialIndex < tutorialCount - 1){
    drawFontText(g, "Skip", 230, 302, Graphics.TOP|Graphics.RIGHT, 2);
    }
    }

  /**
   * Sky first, then layers 3 and 4, with the bridge and scenery painted just before the last layer
   * so it covers them. Then come enemies, the cop, the player, the layouts, the HUD and the
   * distance.
   */
  public void drawPlayfield(Graphics g)
    {   
        g.setColor(183, 213, 247 ); 
        fillRect(g, 0, 0, 240, 320);
        for(int index = 3; index < backgroundImages.length; index++)
        {
             if(index == backgroundImages.length - 1){drawBridge(g);drawObstacles(g);}
            g.drawImage(backgroundImages[index], groundOffsets[index], LevelTables.layerBottoms[index] - backgroundImages[index].getHeight(), Graphics.TOP|Graphics.LEFT);
            // A second copy fills the gap when the first ends on screen. Example: a 300-pixel
            // image at offset -150 ends at 150, so the copy is drawn from 150.
            if(groundOffsets[index] + backgroundImages[index].getWidth() >= 0 && groundOffsets[index] + backgroundImages[index].getWidth() <= 240){
            g.drawImage(backgroundImages[index], groundOffsets[index] + backgroundImages[index].getWidth(), LevelTables.layerBottoms[index] - backgroundImages[index].getHeight(), Graphics.TOP|Graphics.LEFT);
            }
       }                 
        for(int index = 0; index < enemies.size(); index++)
        {
         Enemy enemy = (Enemy) enemies.elementAt(index);
         enemy.paint(g);
        }
        copSprite.drawAt(g, copOffset, 300, 0);
        if(showCopOverlay && copSprite.countBoxes() > 0){
   g.setColor(-1);
         copSprite.drawAll(g);
       }      
       player.paint(g);
         for (int index = 0; index < layouts.size(); index++){
               Layout layout = (Layout) layouts.elementAt(index);
               layout.paint(g);
         }
     g.setColor(51, 33, 21);
     drawPanel(g, 22, 22, 100, 30, 150);
    drawHud(g);
    g.setColor(0);
    // Example: distance 12345 is shown as 1234 m.
    drawText(g, " " + (distance/10)+" m", 240, 40, 27, Graphics.TOP|Graphics.LEFT, 4);
        if(tutorialIndex >= tutorialCount){
    g.setColor(0x00ff00);
        // Once the tutorial is over, this draws a small green triangle in the bottom-right corner;
        // before that, the tutorial panel takes its place.
        for(int i = 0; i < 5; i++){
    drawLine(g, 235 - (5 - i), 313 + i, 235 + (5 - i), 313 + i);
    }
    }else  drawTutorialPanel(g);
    }

  /**
   * Frames 0 and 1 are the HUD base and the bonus tray. Frames 2 to 4 are the filling icons used
   * while a bonus runs, and frames 5 to 7 the idle icons, each drawn only when its stock is above
   * zero.
   */
  public void drawHud(Graphics g)
  {
    hudSprite.getFrame(0).draw(g, 0, 50, 0);
    int trayY = 15;
    hudSprite.getFrame(1).draw(g, 240, trayY, 0);
    if(bonusActive)
    {
    // the bonus icons fill up while the bonus is running
    int  fillHeight = (bonusTimer*hudSprite.getFrame(2).getHeight(0))/300;
    g.setClip(0, trayY + hudSprite.getFrame(2).getHeight(0) - fillHeight, 240, fillHeight);
       if(bonusStockC > 0){
      hudSprite.getFrame(2).draw(g, 240, trayY, 0);}
     if(bonusStockB > 0){
      hudSprite.getFrame(3).draw(g, 240, trayY, 0);}
    if(bonusStockA > 0){
      hudSprite.getFrame(4).draw(g, 240, trayY, 0);}
    // Restores the full-screen clip for the drawing that follows.
    g.setClip(0, 0, 240, 320);
     }else{
     if(bonusStockC > 0){ hudSprite.getFrame(5).draw(g, 240, trayY, 0);}
    if(bonusStockB > 0){ hudSprite.getFrame(6).draw(g, 240, trayY, 0);}                         
    if(bonusStockA > 0){ hudSprite.getFrame(7).draw(g, 240, trayY, 0);}
    }
  }

/**
 * Nothing is drawn on the activation frame, when obstacleTimer is non-zero. Each layout row holds
 * a code, an x offset and a height: the piece is drawn at obstacleX plus the offset and y 269
 * minus the height, and skipped when it lies wholly beyond 120 pixels outside either screen edge.
 */
private void drawObstacles(Graphics g)
{
   if(!obstacleActive || obstacleTimer != 0){return;}
   for(int index = 0; index < obstacleLayout.length; index++){
    if(obstacleX + obstacleLayout[index][1] + scenerySheets[(obstacleLayout[index][0])/10-16].
        getFrame((obstacleLayout[index][0])%10).getX(0) + scenerySheets[(obstacleLayout[index][0])/10-16].
        getFrame((obstacleLayout[index][0])%10).getWidth(0) > -120 && obstacleX + obstacleLayout[index][1] < 240 + 120){
    scenerySheets[(obstacleLayout[index][0])/10-16].paintFrame(g, (obstacleLayout[index][0])%10 ,obstacleX + 
        obstacleLayout[index][1], (269 - obstacleLayout[index][2]), 0);
    }
  }
}

/**
 * The head frame is drawn at bridgeY, followed by ten segment copies placed end to end at y 230.
 */
public void  drawBridge(Graphics g)
{
    if(!bridgeActive){return;}
    bridgeSheets[0].paintFrame(g, 0,bridgeY , 230, 0);
    for(int index = 0; index < 10; index++){
    bridgeSheets[1].paintFrame(g, 0,(bridgeY + bridgeSheets[0].getFrame(0).getWidth(0)+ index*bridgeSheets[1].getFrame(0).getWidth(0)),
                      230, 0);
      }      
}

public void loadRulesImages(){
       rulesImageA = SpriteLoader.getImage(1033);
       rulesImageB = SpriteLoader.getImage(1041);
}

public void unloadRulesImages(){
     rulesImageA = null;
     rulesImageB = null;
}

/**
 * Sets up the screen held in state. Soft-key values are string ids, and 0 means no label.
 */
public void enterState(){
switch(state)
        {
        case 2:
        softLeftText = 14;
        softRightText = 15; 
        menuBackground = SpriteLoader.getImage(1042); 
        headingId = 0;
        textY = 150; 
        break;
        case 3:
         menuBackground = SpriteLoader.getImage(1042);     
           softLeftText = 8;
          softRightText = 0; 
        break;
        case 4: // main menu
          softLeftText = 5;
         softRightText = 0; 
             // Entering the main menu frees the run assets, so a paused run ends here.
             releaseAssets();
           menuStart = 17;
              menuEnd = 23;
           menuIndex = 0;                 
        selectDelay = 2;
        selectArmed = false;
        break;
        case 6:
        softLeftText = 13;
        softRightText = 6;
          headingId = 28; 
       textY = 55;              
       textY = 150;    
       scrollPixels = 0;
       scrollLines = 0;scrollY = 0;
        break;  
        case 7:
        softRightText = 7;
        break;
        case 9:
        softLeftText = 0;
        softRightText = 12; 
          headingId = 20; 
        textY = 44;                
        menuIndex = 0; 
        break; 
        case 11:
        softLeftText = 0;
        softRightText = 12; 
          headingId = 22; 
        textY = 47;                
        menuIndex = 0; 
        break;  
        case 12:
        softLeftText = 0;
        softRightText = 12; 
          headingId = 21; 
        textY = 50;                
        menuIndex = 0; 
        break; 
        case 13:
        case 26:
        softLeftText = 14;
        softRightText = 15; 
          headingId = 1; 
        textY = 50;                
        break; 
        case 14: // pause menu
             // The pause menu's y and spacing are set here, but drawMenu() draws the selected
             // pause option with its own spacing of 30.
             stopSound();    
            softLeftText = 5;
          softRightText = 6; 
                     menuStart = 30;
                    menuEnd = 30;
                    menuY = 134; 
                     menuSpacing = 25;              
                    menuIndex = 0;                
        break;     
        case 15:
            softLeftText = 5;
          softRightText = 12; 
                     menuStart = 35;
                    menuEnd = 36;
                    menuY = 134; 
                    textY = 47;
                     menuSpacing = 25;              
                    menuIndex = 0;                
        selectDelay = 2;
        selectArmed = false;
        break;     
        case 19:
        softLeftText = 14;
        softRightText = 15; 
          headingId = 2; 
        textY = 150;                
        break; 
         case 20:
        softLeftText = 0;
        softRightText = 12; 
           headingId = 35;
          textY = 150;  
        menuIndex = 0; 
       scrollPixels = 0;
       scrollLines = 0;scrollY = 0;
           altHeadingId = 35;
          textY = 47;  
        break; 
         case 21:
        softLeftText = 0;
        softRightText = 12; 
           headingId = 36;
          textY = 150;  
        menuIndex = 0; 
       scrollPixels = 0;
       scrollLines = 0;scrollY = 0;
           altHeadingId = 36;
          textY = 47;  
        break;  
         case 22: 
        softLeftText = 8;
        softRightText = 6;
          headingId = 29; 
       textY = 55;              
       textY = 150;    
       scrollPixels = 0;
       scrollLines = 0;scrollY = 0; 
        break;
         case 23: // bonus shop
        softLeftText = 0;
        softRightText = 12; 
        headingId = 19; 
         textY = 40;               
       scrollPixels = 0;
       scrollLines = 0;scrollY = 0;
        menuIndex = 0; 
        break;        
         case 24: // result
         // Results free the run assets, then load the menu sheet and a results sheet into
         // gameOverSprite, whose frames drawResults() picks by deathType.
         releaseAssets();
         stopSound();
         softLeftText = 16;
         softRightText = 6; 
        textY = 125;      
       scrollPixels = 0;
       scrollLines = 0;scrollY = 0; 
         headingId = 27;  
         loadUiSprites();
         gameOverSprite = SpriteLoader.loadSheet(2048);
         gameOverSprite.setData(SpriteLoader.loadResource(2049));
         // The records are updated in meters and saved. Example: distance 12345 with a best of
         // 1000 gives 1234 m, a new highscore, a new best of 1234, and 1234 added to
         // totalDistance.
         tokens += tokensEarned;
         newHighscore = distance/10 > bestDistance;
         bestDistance = distance/10 > bestDistance ? distance/10 : bestDistance;
         totalDistance += distance/10;
         totalCoins += tokensEarned;
         handleData(1);
        break;
         case 25: 
          // Picks one of the string ids 53 to 59 as the loading heading.
          headingId = randomRange(53, 59);
          log("textHeadingId: "+headingId);
           resetLoading();
        break;
   
      }
     }
     
    public void drawSplash(Graphics g){
        textY = 85;
            g.setColor(0);fillRect(g, 0, 0, 240, 320);
            g.drawImage(splashImage, 120-splashImage.getWidth()/2, 160-splashImage.getHeight()/2, Graphics.TOP|Graphics.LEFT);
            splashTimer++;
            // After more than 30 drawn frames the splash image is dropped and the title image
            // loaded. State changes here, inside drawing.
            if(splashTimer > 30){splashImage = null;titleImage = SpriteLoader.getImage(1040);splashTimer = 0;state = 1;enterState();}
        }

     public void drawTitle(Graphics g){
        g.setColor(0);fillRect(g, 0, 0, 240, 320);
        g.drawImage(titleImage, 120-titleImage.getWidth()/2, 160-titleImage.getHeight()/2, Graphics.TOP|Graphics.LEFT);
        splashTimer++;
        // The title likewise ends after more than 30 frames and goes to the press-start screen.
        if(splashTimer > 30){
                titleImage = null;splashTimer = 0;state = 3;enterState();}
        }

     public void drawSoundQuestion(Graphics g)
     {
      
         g.setColor(1);fillRect(g, 0, 0, 240, 320);   
         drawText(g, stringTable.getString(headingId), 180, 120, textY, Graphics.TOP|Graphics.HCENTER, 2);
         drawSoftKeys(g);
     }

  public void drawPressStart(Graphics g)
  {
       g.setColor(0);fillRect(g, 0, 0, 240, 320);
       g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
       drawSoftKeys(g);
  }

   public void loadUiSprites(){
       // Loads the menu sheet only when it is absent, so repeated calls cost nothing until
       // releaseUiSprites() clears it.
       if(uiSprites == null)
       {
      uiSprites = SpriteLoader.loadSheet(1024);
     uiSprites.setData(SpriteLoader.loadResource(1026));
        }
    }
public void loadShopAssets(){
            shopSheet = SpriteLoader.loadSheet(1025);
           shopSheet.setData(SpriteLoader.loadResource(1027));
               shopAnim = new Animation(shopSheet);
               shopAnim.setFrame(0);
   }
public void unloadShopAssets(){
    shopAnim = null;
    shopSheet = null;           
   }
public void createShopSprite(){  
            shopSprite = new Animation(shopSheet);
               shopSprite.setFrame(1);
   }
public void releaseShopSprite(){
shopSprite = null;        
    }

public void releaseUiSprites(){
        uiSprites          = null;        
    }

/**
 * Drops the press-start background, because no menu screen uses it.
 */
public void drawMenu(Graphics g)
   {
       menuBackground = null;
       g.setColor(0);fillRect(g, 0, 0, 240, 320);
       if(state == 4)
        {
         // Frame 7 is the main-menu backdrop and frames 0 to 6 are the highlighted options, picked
         // directly by menuIndex.
         uiSprites.getFrame(7).paint(g);
         uiSprites.getFrame(menuIndex).paint(g);
         // Example: arming sets the delay to 2, two drawn frames bring it to 0, and the next
         // updateInput() then opens the chosen screen.
         if(selectArmed && selectDelay > 0){selectDelay--;}
         menuY = 40;
       }else if(state == 14){
          int spacing = 30;

        for(int index = 0; index <= (menuEnd - menuStart); index++)
        {
           if(index == menuIndex)
            {
                   drawFontText(g, stringTable.getString(menuStart + index), 120, menuY + (index*spacing), Graphics.TOP|Graphics.HCENTER, 2);
                }
        }
      }
      drawSoftKeys(g);
  }

 // drawPage
  public void drawPage(Graphics g)
  {
      // Shared page renderer for states 11, 12, 13, 15, 23 and 26. It draws the shop in state 23
      // and frame 8's backdrop otherwise.
      g.setColor(0);fillRect(g, 0, 0, 240, 320);
      if(state == 23){
         int baseY = 50;
       uiSprites.getFrame(8).paint(g);
       drawFontText(g, "Tokens: "+tokens, 240 - baseY, 90, Graphics.TOP|Graphics.RIGHT, 2);
        switch(menuIndex)
        {
          case 0:
                    {
                    drawFontText(g, "Stock: "+bonusStockA, 240 - baseY, 130, Graphics.TOP|Graphics.RIGHT, 2);
                    // An unaffordable item shows its cost and the Purchase label in style 3
                    // instead of style 2.
                    if(tokens >= 20){
                    drawFontText(g, "Cost: 20", 240 - baseY, 110, Graphics.TOP|Graphics.RIGHT, 2);
                    drawFontText(g, "Purchase", 10, 302, Graphics.TOP|Graphics.LEFT, 2);
                    }else{
                        {drawFontText(g, "Cost: 20", 240 - baseY, 110, Graphics.TOP|Graphics.RIGHT, 3);
                        drawFontText(g, "Purchase", 10, 302, Graphics.TOP|Graphics.LEFT, 3);
                        }
                    }
                    break;
                    }
            case 1:
                      {
                       drawFontText(g, "Stock: "+bonusStockB, 240 - baseY, 130, Graphics.TOP|Graphics.RIGHT, 2);
                       if(tokens >= 10){
                       drawFontText(g, "Cost: 10", 240 - baseY, 110, Graphics.TOP|Graphics.RIGHT, 2);
                      drawFontText(g, "Purchase", 10, 302, Graphics.TOP|Graphics.LEFT, 2);
                      }else{
                          drawFontText(g, "Cost: 10", 240 - baseY, 110, Graphics.TOP|Graphics.RIGHT, 3);
                          drawFontText(g, "Purchase", 10, 302, Graphics.TOP|Graphics.LEFT, 3);
                       }         
                    break;
                    }
             case 2:
                 {
                      drawFontText(g, "Stock: "+bonusStockC, 240 - baseY, 130, Graphics.TOP|Graphics.RIGHT, 2);
                         if(tokens >= 5){
                       drawFontText(g, "Cost: 5", 240 - baseY, 110, Graphics.TOP|Graphics.RIGHT, 2);
                        drawFontText(g, "Purchase", 10, 302, Graphics.TOP|Graphics.LEFT, 2);
                         }else{
                         {drawFontText(g, "Cost: 5", 240 - baseY, 110, Graphics.TOP|Graphics.RIGHT, 3);
                         drawFontText(g, "Purchase", 10, 302, Graphics.TOP|Graphics.LEFT, 3);
                         }
                       }  
             }
        }
        // Frames 12 to 14 picture the selected bonus. String id 47 + menuIndex below is its
        // description.
        uiSprites.getFrame(menuIndex + 12).paint(g);
       drawText(g, bonusNames[menuIndex], 240, baseY + 15, textY + 5, Graphics.TOP|Graphics.HCENTER, 2);
       uiSprites.getFrame(17).paint(g);
       uiSprites.getFrame(16).paint(g);
       }else{
       uiSprites.getFrame(8).paint(g);}
       if(state == 2 || state == 19){
       drawText(g, stringTable.getString(headingId), 180, 120, textY, Graphics.TOP|Graphics.HCENTER, 2);}
       switch(state)
       {
        case 11:
            altHeadingId = 39;
            drawText(g, stringTable.getString(headingId), 240, 65, textY - 2, Graphics.TOP|Graphics.HCENTER, 2);
            drawScrollingText(g, 39, 100,150,130);
            break;
        case 12:
            altHeadingId = 38;
            drawText(g, stringTable.getString(headingId), 240, 65, textY - 3, Graphics.TOP|Graphics.HCENTER, 2);
            drawScrollingText(g, 38 ,100,150,130);
             break;
        case 13:
         altHeadingId = 23;
         drawText(g, stringTable.getString(altHeadingId), 180, 65, textY - 2, Graphics.TOP|Graphics.HCENTER, 2);
         drawScrollingText(g, 1, 150,180,60);
          break;
        case 15:
         {
               int baseY = 30;
            g.setColor(0);fillRect(g, 0, 0, 240, 320);
              uiSprites.getFrame(8).paint(g);
              headingId = 37;
              drawText(g, stringTable.getString(headingId), 240, 65, textY - 3, Graphics.TOP|Graphics.HCENTER, 2);
            for(int index = 0; index <= (menuEnd - menuStart); index++){
                    // The highlighted option uses the medium font, 2 pixels right and 1 up; the
                    // others use the small font.
                    if(index == menuIndex){drawFontText(g, stringTable.getString(menuStart + index), 122, menuY + (index*baseY) - 1, Graphics.TOP|Graphics.HCENTER, 2);}
                    else { drawFontText(g, stringTable.getString(menuStart + index), 120, menuY + (index*baseY), Graphics.TOP|Graphics.HCENTER, 1);}
            }
        }
        break;
        case 23:
         altHeadingId = 47;
            drawScrollingText(g, 47+menuIndex, 165, 180, 60);
            break;
        case 26:
         altHeadingId = 24;
         drawText(g, stringTable.getString(altHeadingId), 180, 65, textY - 2, Graphics.TOP|Graphics.HCENTER, 2);
         drawScrollingText(g, 4, 150,180,60);
         break;
        }
         drawSoftKeys(g);
  }
  
 // drawScores
  public void drawScores(Graphics g)
  {
      g.setColor(0);fillRect(g, 0, 0, 240, 320);
          int baseY = 60;
         uiSprites.getFrame(19).paint(g);   
         drawText(g, "Longest Distance Run", 240, 120, textY + baseY, Graphics.TOP|Graphics.HCENTER, 2);
         drawText(g, bestDistance + " m", 240, 120, textY + baseY + 20, Graphics.TOP|Graphics.HCENTER, 2);
         drawText(g, "Total Distance Run", 240, 120, textY + baseY + 40, Graphics.TOP|Graphics.HCENTER, 2);
         drawText(g, totalDistance + " m", 240, 120, textY + baseY + 60, Graphics.TOP|Graphics.HCENTER, 2);
         drawText(g, "Total Coins Collected", 240, 120, textY + baseY + 80, Graphics.TOP|Graphics.HCENTER, 2);
         drawText(g, totalCoins + "", 240, 120, textY + baseY + 100, Graphics.TOP|Graphics.HCENTER, 2);
      if(headingId != 0){
         drawFontText(g, stringTable.getString(headingId), 90, textY, Graphics.TOP|Graphics.HCENTER, 2);}
            drawSoftKeys(g);
  }

 // drawResults
  public void drawResults(Graphics g)
  {
      g.setColor(0);fillRect(g, 0, 0, 240, 320);
      uiSprites.getFrame(18).paint(g);
      headingId = 27;
      // drawResults() draws frame deathType of the results sheet that enterState(24) loaded.
      gameOverSprite.getFrame(deathType).draw(g, 120, 155, 0);
      // Death types 0, 1 and 2 show string ids 50, 52 and 51 respectively.
      switch(deathType)
      {
       case 0:
            drawScrollingText(g, 50, 170, 190, 110);
            break;
       case 1:
            drawScrollingText(g, 52, 170, 190, 110);
            break;
       case 2:
            drawScrollingText(g, 51, 170, 190, 110);
            break;
      }

      drawText(g, "   You Ran :  "+(distance/10)+" meters ", 240, 120, textY + 80, Graphics.TOP|Graphics.HCENTER, 2);
      drawText(g, "   Tokens:  "+tokensEarned, 240, 120, textY + 100, Graphics.TOP|Graphics.HCENTER, 2);                        
      if(newHighscore)
      {
         // Cycles blinkPhase 0 to 4, so the highscore line is visible on three frames of every
         // five.
         if(blinkPhase == 4){blinkPhase = 0;}
         else {blinkPhase++;}
         if(blinkPhase < 3){ drawText(g, "  New Highscore!!! ", 240, 120, textY + 120, Graphics.TOP|Graphics.HCENTER, 3);}
      }
     drawSoftKeys(g);
  }
  
 // drawBonusGuide
  public void drawBonusGuide(Graphics g)
  {
      g.setColor(0);fillRect(g, 0, 0, 240, 320);
          uiSprites.getFrame(8).paint(g);
          drawText(g, stringTable.getString(headingId), 240, 65, textY - 3, Graphics.TOP|Graphics.HCENTER, 2);
         drawScrollingText(g, 44, 80,180,110);
            drawSoftKeys(g);
    }

 // drawControls
  public void drawControls(Graphics g)
  {
      g.setColor(0);fillRect(g, 0, 0, 240, 320);
          uiSprites.getFrame(8).paint(g);
          drawText(g, stringTable.getString(headingId), 240, 65, textY - 3, Graphics.TOP|Graphics.HCENTER, 2);
         drawScrollingText(g, 43, 120,150,130);
            drawSoftKeys(g);
    }

 // drawRules
  public void drawRules(Graphics g)
  {
      g.setColor(0);fillRect(g, 0, 0, 240, 320);
   uiSprites.getFrame(9).paint(g);
     g.drawImage(rulesImageA, 240/2, 18, Graphics.TOP|Graphics.HCENTER);
     drawScrollingText(g, 45, 90, 180, 60);

           drawSoftKeys(g);
  }
 // drawInstructions2
  public void drawInstructions2(Graphics g)
  {
       g.setColor(0);fillRect(g, 0, 0, 240, 320);
     uiSprites.getFrame(9).paint(g);
     g.drawImage(rulesImageB, 240/2, 18, Graphics.TOP|Graphics.HCENTER);
      drawScrollingText(g, 46, 90, 180, 60);
         drawSoftKeys(g);
 }

public final void drawSoftKeys(Graphics g)
{
    g.setColor(0);
    if(softLeftText != 0)
     {drawFontText(g, stringTable.getString(softLeftText), 5, 302, Graphics.TOP|Graphics.LEFT, 2);}
    if(softRightText != 0)
       {
        drawFontText(g, stringTable.getString(softRightText), 235, 302, Graphics.TOP|Graphics.RIGHT, 2);
        }
}

  
 // draws a scrollable block of text from the string table
 public void drawScrollingText(Graphics g, int textOffset, int startY, int amount, int yHeight){
  // Wraps string textOffset to width amount and shows it through a clip window of whole lines
  // below startY, offset by scrollY.
  if(state != 6 && state != 12 && 
        state != 11 && state != 23
               && state != 5){
        tp.setText(fontSmall, stringTable.getString(textOffset), amount);
   }else{
        tp.setText(fontSmall, stringTable.getString(textOffset), amount);
   }
 // With no scroll, scrollY snaps back to the window top plus 3; the text itself is drawn at
 // scrollY minus 3.
 if(scrollLines == 0){
        scrollY = startY + 3;
   }
  // Example: a 130-pixel window with 16-pixel lines shows 8 lines in a 128-pixel clip.
  int tempHeight = (yHeight/tp.getLineHeight())*tp.getLineHeight();//snapping the scroll
  beginFrame();
    visibleHeight = yHeight;
         if(totalLineCount - visibleLineCount != 0){
            // Example: 2 lines scrolled, a height of 130, and 12 total against 8 visible lines
            // give 2 * 130 / 4 = 65 pixels. The difference test avoids dividing by zero.
            scrollPixels = ((scrollLines*visibleHeight)/(totalLineCount - visibleLineCount));
        }
        g.setClip(0, startY , 240, tempHeight);
        tp.drawText(g, (120 - tp.getWidth()/2), scrollY - 3, Graphics.TOP|Graphics.HCENTER);
        
        
        // The bonus guide draws its two shop animations inside the clip, so they scroll with the
        // text.
        if(state == 21){
        shopAnim.advance(tick);
        shopAnim.setX(85);
        shopAnim.setY(scrollY + 25);
        shopAnim.paint(g);
        shopSprite.advance(tick);
        shopSprite.setX(85);
        shopSprite.setY(scrollY + 105);
        shopSprite.paint(g);
        }
        g.setClip(0, 0 , 240, 320);                        
        // The counts are stored after drawing, so update() and the indicators below use this
        // frame's wrap.
        totalHeight = tp.getLineHeight()*tp.getLineCount();
      totalLineCount = tp.getLineCount();
        visibleLineCount = yHeight/tp.getLineHeight();
        // scrollUpIcon is drawn while lines remain below the window, and scrollDownIcon once the
        // text is scrolled. Both sit 50 pixels below the window in the guide and 25 elsewhere.
        if(totalLineCount > visibleLineCount + scrollLines){
         if(state != 21){
                g.drawImage(scrollUpIcon, 240/2 - 2, startY + yHeight + 25, Graphics.TOP|Graphics.RIGHT);}
                else{
                g.drawImage(scrollUpIcon, 240/2 - 2, startY + yHeight + 50, Graphics.TOP|Graphics.RIGHT);
                }}
        if(scrollLines > 0){
        if(state != 21){
        g.drawImage(scrollDownIcon, 240/2 + 8, startY + yHeight + 25, Graphics.TOP|Graphics.RIGHT);
        }else{
            g.drawImage(scrollDownIcon, 240/2 + 8, startY + yHeight + 50, Graphics.TOP|Graphics.RIGHT);
        }}      
    
}

  /**
   * Style 1 to 4 picks the small, medium, large or tiny font for wrapping to textWidth. With the
   * TOP|HCENTER anchor, x is moved left by half the wrapped width.
   */
  public void drawText(Graphics g, String str, int  textWidth , int x, int y, int anchor, int style){
       switch(style){case 1: tp.setText(fontSmall, str, textWidth);break;
                     case 2: tp.setText(fontMedium, str, textWidth);break;
                     case 3: tp.setText(fontLarge, str, textWidth);break;
                     case 4: tp.setText(fontTiny, str, textWidth);break;
                }
       tp.drawText(g, (anchor == (Graphics.TOP|Graphics.HCENTER) ?  x - tp.getWidth()/2 : x) , y, anchor);
    }

  /**
   * Draws a single line without wrapping, using the same style numbers as drawText().
   */
  public void drawFontText(Graphics g, String str, int x, int y, int anchor, int style){
        switch(style){
                  case 1:        fontSmall.drawString(g, str,x ,y , anchor);break;
                  case 2:        fontMedium.drawString(g, str,x ,y , anchor);break;
                  case 3:            fontLarge.drawString(g, str,x ,y , anchor);break;
                  case 4:         fontTiny.drawString(g, str,x ,y , anchor);break;
              }
    }

  public static void log(String str)
    {
        System.out.println(str);
    }
 public static void stopSound()
  {
  }
  
   public static void playSound(int id)
  {
  }
     /**
      * Mode 0 reads eight ints from record 0, or zeroes them when no record exists; mode 1 writes
      * the same eight ints into a fresh 256-byte buffer and saves it. Both modes use the same
      * order, with B, C and A after tokens, so a field added or moved in one mode must match in
      * the other.
      */
     public void handleData(int mode){
        if(mode == 0)
        {  
           readBuffer =  openRecord(0);
           readPos = 0;
           if(readBuffer != null){
              log("DATA_READ existed");
           savedFlag     = readInt();
           tokens = readInt();
           bonusStockB = readInt();
           bonusStockC= readInt();
           bonusStockA  = readInt();
           bestDistance  = readInt();
           totalDistance  = readInt();
           totalCoins  = readInt();
           }
          else {
          log("DATA_READ created");
        savedFlag                = 0;
        tokens           = 0;
        bonusStockB   = 0;
        bonusStockC   = 0;
        bonusStockA        = 0;
        bestDistance         = 0;
        totalDistance= 0;
        totalCoins= 0;
          }
      readBuffer                = null;         
        }
        else if(mode == 1)
        {
           log("DATA_WRITE");
          writeBuffer               = new byte[256];                        
          writePos                = 0;
        writeInt(savedFlag);  
        writeInt(tokens);
         writeInt(bonusStockB);
         writeInt(bonusStockC);
         writeInt(bonusStockA);
         writeInt(bestDistance);
         writeInt(totalDistance);
         writeInt(totalCoins);
          saveRecord(0, writeBuffer);
        writeBuffer               = null; 
        }
    }
    public void showPromo()
  {
       
        try
        {
              // Builds a request with the user id, this game id and the run distance, strips its
              // spaces and hands it to platformRequest. Any exception is caught and ignored.
              String gameId = "barfi";
                promoMsg = "http://promo.example/getpromo/fbauth.php?id=" + getUserId() + "&gameid="+gameId+"&score=" + distance + "m";
                 platformRequest(encodeSpaces(promoMsg));
         }
        catch (Exception e){
        }
       
    } 
    /**
     * Removes the spaces rather than encoding them, by joining the pieces from splitString().
     * Example: "a b c" becomes "abc".
     */
    private String encodeSpaces(String url)  {   
     String temp[] = null;
     String tempstr = "";
     String space = " ";         
     temp = splitString(url, space);
     for(int i=0; i<(temp.length); i++){
      tempstr += temp[i];
     }  
     return tempstr;   
  }

 /**
  * Splits on each occurrence of dilim and keeps empty pieces between repeated delimiters. A source
  * without the delimiter comes back as a one-element array, and a trailing delimiter adds no empty
  * last piece.
  */
 public static String[] splitString(String source, String dilim){
      Vector veselements = new Vector();
      int pos = 0;       
        do{            
         pos = source.indexOf(dilim);
         if(source.length() > 0 && pos == -1){                            
                 if(veselements.isEmpty()){                    
                    String retuals[] = new String[1];
                    retuals[0] = source;                                    
                    return retuals;
                  }
                  else{  

                    veselements.addElement(source);                     
                    source = "";
                  }
            }
          else{                               
             // Example: "a b" first yields "a" and leaves "b". "b" has no delimiter and the vector
             // is not empty, so it is added and the loop ends with ["a", "b"].
             String intialString = source.substring(0, pos+1);                                        
             veselements.addElement(intialString.substring(0, intialString.length() -1));
             source = source.substring(pos+1);
          }

        }
        while(source.length() >  0);
        String []result = new String[veselements.size()];
        for(int ii = 0; ii < veselements.size(); ii++){ 
          result[ii] = (String)veselements.elementAt(ii);
        }        
        return result;   
    }  
}
