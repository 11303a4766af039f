import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the KartRace class and provides race rendering functionality.
 */
public class HudRenderer {

  /** Canvas instance to which this class is attached to. */
  public RacerCanvas canvas;

  // racing specific data
  // screen

  /** Screen size. */
  private int width, height;

  /** KartRace */
  public KartRace gameState;

  /** Number of karts, taken from the lanes length. */
  private int laneCount;

  /** Index into lanes of the local player's kart. */
  private int laneIndex;

  /** Kart ids per race slot; ids of 8 and above reuse the sprites of id % 8. */
  private int[] lanes;

  /** Number of laps, shown next to the lap digit. */
  private int laps;

  /** Power-up sprites. */
  private Sprite powerupSprites;

  /** Background tile for the theme, repeated horizontally. */
  private Image roadTile;

  /** Energy bar image. */
  private Image energyBar;

  /** PUP border image. */
  private Image powerupBorder;

  /** Kart sprites, four frames per kart. */
  private Sprite[][] lowSprites;

  /** Image used for position indicator (which car you are). */
  private Image indicator;

  /** Digit sheet image, 11 rows high. */
  private Image digitSheet;

  /** # fib digit width. */
  private int digitWidth;

  /** # fib digit height. */
  private int digitHeight;

  /** Start/stop timer. */
  private boolean running;

  /** Timer. */
  public int minutes, seconds, hundredths;

  // display vars

  /** Gear UI. */
  private int lastScore, scoreFlashTimer;

  /** Fuel UI. */
  private int lastEnergy, flashTimer;

  /** Fuel UI. */
  private boolean fuelRising;

  /** Last shown lap. */
  private int lastLap;

  /** Lap UI. */
  private int lapFlashTimer;

  /** PUP hide timer. */
  private int recoverTimer;

  /** Pause flag. */
  private boolean paused;

  /** Controls the power-up border sliding out of the HUD. */
  private int offset;

  /** Theme level. */
  private int theme;

  /** Race mode; mode 9 counts the timer down. */
  private int raceMode;

  // phases

  /** Phase of game states countdowns etc. */
  protected int phase;

  /** Ticks spent in the current phase. */
  protected int phaseTicks;

  /** Sprites for countdown. */
  private Sprite countdownSprites;

  /** Time showing boost counter. */
  protected int boostTimer;

  /** Current step of the stepwise loading. */
  private int initStep;

  /** ATG image passed to the race. */
  private Image banner;

  /** Explosion sprite. */
  private Sprite[] explosionSprites;

  /** All other items. */
  private Sprite itemSprites;

  /** Stars image. */
  private Image stars;

  /** Player icon location */
  private Image positionMarker;

  /** Missile. */
  private Sprite missileSprites;

  /** Other items. */
  private Sprite brockSprites;

  /** Enemy spike. */
  private Sprite spikeSprites;

  /**
   * Creates the renderer for the given canvas. Assets are loaded step by step with
   * {@link #loadStep}.
   */
  public HudRenderer(RacerCanvas canvas) {
    this.canvas= canvas;
    this.gameState= new KartRace(this.canvas);
    this.countdownSprites= new Sprite(this.canvas);
    this.initStep= 0;
  }

  /**
   * Loads the race one step per call and starts it with {@link KartRace#startRace}.
   * @param reuse when set, no images are loaded.
   * @param trackIndex
   * @param reverse
   * @param difficulty
   * @param energy
   * @param ammo
   * @param laps number of laps, shown next to the lap digit.
   * @param laneIndex index of the local player's kart in lanes.
   * @param lanes kart ids per race slot.
   * @param theme theme level.
   * @param raceMode race mode.
   * @param width Width for the game view.
   * @param height Height for the game view.
   * @return true once all steps are done.
   */
  public boolean loadStep(boolean reuse, int trackIndex, boolean reverse, int difficulty,
      int energy, int ammo, int laps, int laneIndex, int[] lanes, int theme, int raceMode,
      int width, int height) {
    // Loading is spread over seven calls (steps 0 to 6), one step per call. Step 0 resets the race
    // state and reads the configuration that later steps index into.
    if (this.initStep == 0) {
      // init racing state
      this.phase= 0;
      this.raceMode= raceMode;
      this.phaseTicks= 0;
      this.boostTimer= 0;

      // read cfg
      this.width= width;
      this.height= height;
      this.laneIndex= laneIndex;
      this.lanes= lanes;
      this.theme= theme;

      // game misc
      this.laneCount= this.lanes.length;

      this.laps= laps;

      if (!reuse) {
        this.explosionSprites= new Sprite[2];
        Image exp1SS= canvas.loadImage("EXP_1");
        Image exp2SS= canvas.loadImage("EXP_2");
        // When EXP_1 is missing, both slots share the EXP_2 sprite, so either index can be drawn.
        if (exp1SS == null) {
          // only single spritesheet
          this.explosionSprites[1]= new Sprite(canvas);
          this.explosionSprites[1].load("EXP_2", exp2SS);
          this.explosionSprites[0]= this.explosionSprites[1];
        } else {
          // two spritesheets
          this.explosionSprites[0]= new Sprite(canvas);
          this.explosionSprites[1]= new Sprite(canvas);
          this.explosionSprites[0].load("EXP_1", exp1SS);
          this.explosionSprites[1].load("EXP_2", exp2SS);
        }
      }
    }

    // init images
    if (this.initStep == 1 && !reuse) {
      // kart sprites (ids 8 and above reuse the sprites of id % 8)
      this.lowSprites= new Sprite[this.laneCount][4];

      // load the first frame of karts below 8
      for (int i= 0; i < this.laneCount; i++) {
        int kartId= this.lanes[i];
        // Only ids below 8 load their own first frame. The next loop copies frames from these
        // slots, so it must run after this one.
        if (kartId < 8) {
          this.lowSprites[i][0]= new Sprite(canvas);
          this.lowSprites[i][0].load("P" + (kartId + 1) + "_LOW1", canvas.loadImage("P" + (kartId + 1) + "_LOW1"));
        }
      }

      // now share the frames with repeated karts
      for (int i= 0; i < this.laneCount; i++) {
        int kartId= this.lanes[i];
        if (kartId >= 8) {
          // The repeated kart takes frame 0 from the first lane whose id equals id % 8. If no lane
          // holds that id, the slot stays null.
          int baseId= kartId % 8;
          for (int j= 0; j < this.laneCount; j++) {
            // find the source lane
            if (this.lanes[j] == baseId) {
              // use that source lane anim set
              this.lowSprites[i][0]= this.lowSprites[j][0];
              break;
            }
          }
        }
      }
    }

    // kart sprites loading
    if (this.initStep == 2 && !reuse) {
      // load the animation sequence
      for (int i= 0; i < this.laneCount; i++) {
        // Frames 2 to 4 are optional. A missing frame reuses the previous slot, so all four slots
        // end up filled. For example, if only LOW1 and LOW2 exist, slots 2 and 3 both hold the
        // LOW2 sprite. Frame 1 comes from step 1.
        int totalAnimFrames= 4;
        // Names use id % 8, so karts with ids of 8 and above load the same frame files as their
        // base kart.
        int kartId= this.lanes[i] % 8;
        for (int j= 2; j <= totalAnimFrames; j++) {
          // check for the next frame..
          if (canvas.loadResource("P" + (kartId + 1) + "_LOW" + j) == null) {
            // ..there is none, so point back to previous image
            this.lowSprites[i][j - 1]= this.lowSprites[i][j - 2];
          } else {
            // create new sprite..
            this.lowSprites[i][j - 1]= new Sprite(canvas);

            // load assets for it
            this.lowSprites[i][j - 1].load("P" + (kartId + 1) + "_LOW" + j, canvas.loadImage("P" + (kartId + 1) + "_LOW" + j));
          }
        }
      }
    }

    // indicator and banner loading
    if (this.initStep == 3 && !reuse) {
      // load the player postion indicator
      this.indicator= canvas.loadImage("PI0" + Integer.toString(this.lanes[this.laneIndex] % 8 + 1));

      this.banner= null;
      this.banner= canvas.loadImage("ATG");
    }

    // item sprite loading
    if (this.initStep == 4 && !reuse) {
      this.itemSprites= new Sprite(canvas);
      this.itemSprites.load("ITEMS", canvas.loadImage("ITEMS"));

      // spikes
      this.spikeSprites= new Sprite(canvas);
      this.spikeSprites.load("SPIKE", canvas.loadImage("SPIKE"));

      // brock
      this.brockSprites= new Sprite(canvas);
      this.brockSprites.load("BROCK", canvas.loadImage("BROCK"));

      // load stars
      this.stars= canvas.loadImage("STARS");

      // player postition markers
      this.positionMarker= canvas.loadImage("PPOS");

      // load seeker
      this.missileSprites= new Sprite(canvas);
      this.missileSprites.load("HMISSLE", canvas.loadImage("HMISSLE"));
    }

    // start the race with the loaded assets
    if (this.initStep == 5) {
      // Step 5 hands over everything loaded in steps 0 to 4. When reuse is set, those sprite
      // and image fields were never loaded in these steps.
      this.gameState.startRace(reuse, raceMode, this.theme, trackIndex, reverse, this.width,
        this.height, difficulty, energy, ammo, this.laneIndex, this.lanes, this.laps,
        this.itemSprites, this.lowSprites, this.stars, this.spikeSprites,
        this.explosionSprites, this.brockSprites, this.missileSprites,
        this.positionMarker, this.banner);

    }
    if (this.initStep == 6) {
      if (!reuse) {
        this.energyBar= canvas.loadImage("EBAR");

        // themed background tile
        this.roadTile= canvas.loadImage("B" + Integer.toString(this.theme + 1));

        // pup assets
        this.powerupBorder= canvas.loadImage("PUPBORDER");
        this.powerupSprites= new Sprite(canvas);
        this.powerupSprites.load("POWERUPS", canvas.loadImage("POWERUPS"));
        this.digitSheet= canvas.loadImage("FIB");
      }

      this.digitWidth= this.digitSheet.getWidth();
      // The digit sheet is one digit wide with 11 rows stacked vertically. Row n is drawn by
      // shifting the image up n * digitHeight, so a 110 px sheet gives 10 px rows.
      this.digitHeight= this.digitSheet.getHeight() / 11;

      // reset stopwatch
      this.minutes= this.seconds= this.hundredths= 0;

      // mode 9 we count down for limited time
      if (raceMode == 9) {
        switch (this.gameState.trackIndex) {
        case 0:
          this.minutes= 2;
          this.seconds= 40;
          break;

        case 1:
          this.minutes= 2;
          this.seconds= 25;
          break;

        case 2:
          this.minutes= 2;
          this.seconds= 45;
          break;

        case 3:
          this.minutes= 3;
          this.seconds= 10;
          break;

        default:
          this.minutes= 2;
          this.seconds= 40;
        }
      }
      this.running= true;
      this.recoverTimer= 0;
      this.paused= false;
      // offset runs from 0 (border fully shown) to 8 (border fully hidden), so the border starts
      // hidden.
      this.offset= 8;

      this.lastScore= 0;
      this.scoreFlashTimer= 0;

      // Starting at 100 keeps a full energy bar from flashing on the first rendered frame.
      this.lastEnergy= 100;
      this.flashTimer= 0;

      this.lastLap= 1;
      this.lapFlashTimer= 0;

      if (!reuse) {
        this.countdownSprites.load("321GO", null);
      }
    }

    // next loading step
    this.initStep++;
    // The seventh call wraps initStep back to 0, so a later load starts again from step 0.
    if (this.initStep >= 7) {
      this.initStep= 0;
      return true;
    }
    return false;
  }

  /** Releases the resources. */
  public void release() {
    this.gameState.releaseRace();

    this.countdownSprites.release();

    this.banner= null;
    this.energyBar= null;
    this.powerupBorder= null;
    this.roadTile= null;

    // free all power ups
    this.powerupSprites= null;

    // free all sprites
    this.lowSprites= null;

    this.itemSprites= null;
    this.explosionSprites= null;

    this.missileSprites= null;

    this.spikeSprites= null;
    this.brockSprites= null;
    this.indicator= null;

    this.digitSheet= null;

    this.stars= null;
    this.positionMarker= null;

    this.lanes= null;
  }

  /**
   * Reads a race value. Id <code>21</code> returns the race phase, adjusted in phases 3 and 4;
   * any other id is passed to {@link KartRace#kartStat(int,int) KartRace.kartStat}.
   * @param id value id.
   * @param kartIndex Kart num
   * @return the requested value.
   */
  public int readValue(int id, int kartIndex) {
    if (id == 21) {
      // In phase 4, id 21 reports 2 for the first 56 ticks and 4 after that. In phase 3 it reports
      // 2 for 14 ticks and then 3.
      if (this.phase == 4) {
        if (this.phaseTicks > 56) {
          return 4;
        }
        return 2;
      }
      if (this.phase == 3) {
        if (this.phaseTicks > 14) {
          return 3;
        }
        return 2;
      }

      // return actual state..
      return this.phase;
    }
    // for anything else, ask the KartRace for stats
    return this.gameState.kartStat(id, kartIndex);
  }

  /** Updates the game states for a frame. */
  public void update() {
    // The tick count rises before the phase checks, so the frame after a reset to 0 sees 1.
    this.phaseTicks++;
    if (this.phase == 0) {
      // pre-race prompt
      if (this.canvas.keyFire || this.canvas.keySelect) {
        // key pressed: start the countdown
        this.canvas.clearKeys();
        this.phase= 1;
        this.phaseTicks= 0;
        this.gameState.setCameraPos(this.gameState.cameraPos);
      }
    } else if (this.phase == 1) {
      // doing race countdown
      if (this.phaseTicks >= 56) {
        this.phase= 2;
        this.phaseTicks= 0;
      }
    } else if (this.phase == 2) {
      if (this.raceMode == 9) {
        // counts down
        this.hundredths -= 5;
        if (this.hundredths < 0) {
          this.hundredths= 99;
          --this.seconds;
          if (this.seconds < 0) {
            this.seconds= 59;
            --this.minutes;
            if (this.minutes < 0) {
              this.minutes= this.hundredths= this.seconds= 0;
              this.phase= 3;
              this.phaseTicks= 0;
            }
          }
        }
      } else {
        // counts up
        this.hundredths += 5;
        // Counting up has no ceiling on minutes.
        if (this.hundredths >= 100) {
          this.hundredths= 0;
          this.seconds++;
          if (this.seconds >= 60) {
            this.seconds= 0;
            this.minutes++;
          }
        }
      }

      // boost decay
      if (this.boostTimer > 0) {
        --this.boostTimer;
      }

      // score flash.
      if (this.scoreFlashTimer > 0) {
        --this.scoreFlashTimer;
      }

      // fuel flash..
      if (this.flashTimer > 0) {
        --this.flashTimer;
      }

      // lap flash..
      if (this.lapFlashTimer > 0) {
        --this.lapFlashTimer;
      }

      // pup recovery timer
      if (this.gameState.kartStat(7, this.gameState.kartStat(0, 0)) == -1) {
        // no power-up held: count down
        this.recoverTimer--;
        if (this.recoverTimer < 0) {
          this.recoverTimer= 0;
        }
      } else {
        // power-up held: keep the border shown
        this.recoverTimer= 16;
      }

      // update the slider bar for powerup
      if (this.recoverTimer == 0) {
        // slide down
        this.offset++;
        if (this.offset > 8) {
          this.offset= 8;
        }
      } else {
        // slide up
        this.offset--;
        if (this.offset < 0) {
          this.offset= 0;
        }
      }

      // update the race
      this.gameState.updateFrame();
    } else if (this.phase == 3) {
      // hide PUP
      this.offset= 8;

      // update the race
      this.gameState.updateFrame();
    } else if (this.phase == 4) {
      // hide PUP
      this.offset= 8;

      // update the race
      this.gameState.updateFrame();
    }
  }

  /**
   * Draws the background, the race scene and the HUD.
   * @param g Renderer.
   */
  public void render(Graphics g) {
    // full screen clip
    g.setClip(0, 0, this.width, this.height);
    // Each theme has its own fill colour. Any other theme keeps whatever colour was last set.
    if (this.roadTile == null) {
      // no tile: fill with the theme colour
      if (this.theme == 0) {
        g.setColor(0x76aad3);
      }
      if (this.theme == 1) {
        g.setColor(0x077bf7);
      }
      if (this.theme == 2) {
        g.setColor(0x424151);
      }
      if (this.theme == 3) {
        g.setColor(0x007bf7);
      }
      g.fillRect(0, 0, this.width, this.height);

    } else {
      // scrolled background tile
      int x= this.gameState.offsetX * 2 % this.roadTile.getWidth();
      while (x > 0) {
        x -= this.roadTile.getWidth();
      }
      int y= -this.gameState.offsetY;

      // repeat the tile across the screen
      for (; x < this.width; x += this.roadTile.getWidth()) {
        g.drawImage(this.roadTile, x, y, Graphics.TOP | Graphics.LEFT);
      }

      // fill above the tile
      if (y > 0) {
        if (this.theme == 0) {
          g.setColor(0x76aad3);
        }
        if (this.theme == 1) {
          g.setColor(0x077bf7);
        }
        if (this.theme == 2) {
          g.setColor(0x424151);
        }
        if (this.theme == 3) {
          g.setColor(0x007bf7);
        }
        g.fillRect(0, 0, this.width, y);
      }

      // fill below the tile
      int tileBottom= y + this.roadTile.getHeight();
      // Below the tile, 0x2c2c2c is used unless the theme sets another colour.
      if (tileBottom < this.height) {
        g.setColor(0x2c2c2c);
        if (this.theme == 0) {
          g.setColor(0x2c2c2b);
        }
        if (this.theme == 1) {
          g.setColor(0xffffff);
        }
        if (this.theme == 2) {
          g.setColor(0x050505);
        }
        if (this.theme == 3) {
          g.setColor(0x003938);
        }
        g.fillRect(0, tileBottom, this.width, this.height - tileBottom);
      }
    }

    // draw the race scene
    this.gameState.drawScene(g);

    // draw hud interface items
    int pad= 4;

    int playerKart= this.gameState.kartStat(0, 0);

    // two digits wide; the digit sheet has 11 rows
    int posWidth= this.digitWidth << 1;

    // text offset from the digits
    int textDx= -7;
    int textDy= 9;

    // top right counter
    String text= Integer.toString(this.laps);
    int drawX= this.width - pad - posWidth - this.canvas.measureText(text, 0, true) + 3 + 4;

    g.setClip(drawX, pad, posWidth, this.digitHeight);

    // update flashing
    int statValue= this.gameState.kartStat(1, playerKart);
    if (statValue != this.lastLap) {
      this.lapFlashTimer= 23;
      this.lastLap= statValue;
    }
    // While the timer counts down from 23, the digit shows only when (timer & 7) < 3. That is 3
    // frames in every 8, and it stays steady once the timer reaches 0.
    if (this.lapFlashTimer == 0 || (this.lapFlashTimer & 7) < 3) {
      // draw the real value.
      g.drawImage(this.digitSheet, drawX, pad - statValue * this.digitHeight, Graphics.TOP | Graphics.LEFT);
    }

    // second digit shows row 10 of the sheet
    int separatorRow= 10;
    // The second cell always shows row 10 of the sheet.
    g.drawImage(this.digitSheet, drawX + this.digitWidth, pad - separatorRow * this.digitHeight,
        Graphics.TOP | Graphics.LEFT);

    this.canvas.drawText(g, text, drawX + posWidth + textDx, pad + textDy, 0, 0, 0, 0);

    // top left counter
    posWidth= this.digitWidth << 1;
    drawX= pad;
    int drawY= pad;

    statValue= this.gameState.kartStat(2, playerKart);
    g.setClip(drawX, drawY, posWidth, this.digitHeight);
    g.drawImage(this.digitSheet, drawX, drawY - statValue * this.digitHeight, Graphics.TOP | Graphics.LEFT);

    // second digit shows row 10 of the sheet
    separatorRow= 10;
    g.drawImage(this.digitSheet, drawX + this.digitWidth, drawY - separatorRow * this.digitHeight,
        Graphics.TOP | Graphics.LEFT);

    text= Integer.toString(this.gameState.kartStat(20, playerKart));
    this.canvas.drawText(g, text, drawX + posWidth + textDx, pad + textDy, 0, 0, 0, 0);

    // draw speed and time, right aligned to the widest text
    pad += 4;
    int maxWidth= this.canvas.measureText("9:99:99", 0, true);
    // maxWidth is the wider of the two sample strings, so the speed and time lines right-align at
    // the same x.
    if (maxWidth < this.canvas.measureText("299 KM/H", 0, true) + 1) {
      maxWidth= this.canvas.measureText("299 KM/H", 0, true) + 1;
    }
    int textY= pad + textDy;
    int borderY;
    if (this.powerupBorder != null) {
      // The border slides from -height (offset 8) to 0 (offset 0). For example, with a 32 px
      // border and offset 4, it sits at -16.
      borderY= -(this.offset * this.powerupBorder.getHeight()) / 8;
      // keep the text below the power-up border
      if (textY < borderY + this.powerupBorder.getHeight() - 5) {
        // Moves textY down to borderY + borderHeight - 5 so the text clears the border.
        textY += borderY + this.powerupBorder.getHeight() - textY - 5;
      }
    } else {
      borderY= 2;
    }

    int lineY= textY + this.canvas.lineHeight * 2;

    statValue= this.gameState.kartStat(3, playerKart);

    text= Integer.toString(statValue) + " KM/H";
    drawX= maxWidth - this.canvas.measureText(text, 0, true);

    // flash the speed while kart stat 12 is set
    int font= 0;
    // The speed is drawn with font 4 for 4 of every 8 ticks.
    if (this.gameState.kartStat(12, playerKart) == 1 && (this.phaseTicks & 7) < 4) {
      font= 4;
    }
    this.canvas.drawText(g, text, drawX, lineY - this.canvas.lineHeight, 0, font, 0, 0);

    // print stopwatch timer
    text= Integer.toString(this.minutes);
    text += ":";
    if (this.seconds <= 9) {
      text += "0";
    }
    text += Integer.toString(this.seconds);

    // ten's of milliseconds
    text += ":";
    if (this.hundredths <= 9) {
      text += "0";
    }
    text += Integer.toString(this.hundredths);

    // get the flash value from the kart info and flash if non zero
    int flashVal= this.gameState.kartStat(5, playerKart);
    if (flashVal == 0 || (flashVal & 7) < 4) {
      this.canvas.drawText(g, text, maxWidth - this.canvas.measureText(text, 0, true), lineY + 1, 0, 0, 0, 0);
    }

    // draw energy bar and laned indicator
    g.setClip(0, 0, this.width, this.height);
    drawX= 0;
    if (this.energyBar != null) {
      drawY= this.height - this.energyBar.getHeight();
      g.drawImage(this.energyBar, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    } else {
      // used in alignment calc only
      drawY= this.height - this.indicator.getHeight() * 2;
    }

    // draw ident for this player
    g.drawImage(this.indicator, 2, this.height - this.indicator.getHeight() - 5, Graphics.TOP
        | Graphics.LEFT);

    // bar position
    drawX += 34;
    drawY += 32;

    // size
    final int barWidth= 58;
    final int barHeight= 4;

    // clear a black rect at the status bar
    if (this.energyBar == null) {
      g.setColor(0x0);
      g.fillRect(drawX - 1, drawY - 1, barWidth + 2, barHeight + 2);
    }

    // read energy stat from kart
    int energy= this.gameState.kartStat(6, playerKart);
    // The bar scales with energy. For example, energy 50 gives 58 * 50 / 100 = 29 px.
    int fillWidth= barWidth * energy / 100;

    // update the flashing and getting up and down
    g.setColor(0x00ffff00);
    if (energy != this.lastEnergy) {
      this.flashTimer= 20;
      if (energy - this.lastEnergy < 0) {
        this.fuelRising= false;
      } else {
        this.fuelRising= true;
      }
      this.lastEnergy= energy;
    }
    // The bar flashes for 3 of every 8 frames over 20 frames after the energy changes.
    if (this.flashTimer > 0 && (this.flashTimer & 7) < 3) {
      // flash green when rising, red when falling
      if (this.fuelRising) {
        g.setColor(0x0000ff00);
      } else {
        g.setColor(0x00ff0000);
      }
    }

    // draw the bar
    if (energy > 0 && fillWidth < 1) {
      fillWidth= 1;
    }
    g.fillRect(drawX, drawY, fillWidth, barHeight);

    // show the score
    drawX += 8;
    drawY -= 19;

    // Modes 15, 3 and 11 show stat 8 in this slot instead of stat 4.
    if (this.raceMode != 15 && this.raceMode != 3 && this.raceMode != 11) {
      statValue= this.gameState.kartStat(4, playerKart);
    } else {
      statValue= this.gameState.kartStat(8, playerKart);
    }
    if (statValue != this.lastScore) {
      this.scoreFlashTimer= 23;
      this.lastScore= statValue;
    }
    if (this.scoreFlashTimer == 0 || (this.scoreFlashTimer & 7) < 3) {
      text= Integer.toString(statValue);

      this.canvas.drawText(g, text, drawX, drawY, 0, 0, 0, 0);
    }

    // draw power up bar
    g.setClip(0, 0, this.width, this.height);
    // draw the PUP cover over the hud
    if (this.powerupBorder != null && this.offset != 8) {
      // The subtraction binds before >>, so this centres the border horizontally. The same holds
      // for the other "a - b >> 1" positions below.
      g.drawImage(this.powerupBorder, this.width - this.powerupBorder.getWidth() >> 1, borderY,
          Graphics.TOP | Graphics.LEFT);
    }

    // draw the PUP in this cover
    int powerup= this.gameState.kartStat(7, playerKart);
    if (powerup != -1) {
      // read dimensions of PUP sprite
      int spriteWidth= this.powerupSprites.frameWidth(0);
      int spriteHeight= this.powerupSprites.frameHeight(0);
      drawX= this.width - spriteWidth >> 1;
      if (this.powerupBorder != null) {
        drawY= (this.powerupBorder.getHeight() - spriteHeight >> 1) + borderY;
      } else {
        drawY= borderY;
      }

      // make sure we don't clip over the screen
      g.setClip(drawX, drawY, spriteWidth, spriteHeight);
      this.powerupSprites.drawFrame(g, drawX, drawY, powerup);
    }

    // add in the timer stuff
    if (this.phase == 2) {
      // if this is attack mode
      if (this.gameState.raceMode == 8) {
        int stepTicks= 14;
        // The attack-mode countdown runs over the last 56 bonus ticks. Frames 0, 1 and 2 each
        // cover 14 ticks, and frame 5 covers the last 14.
        if (this.gameState.attackTimer < stepTicks * 4) {
          // which frame to show
          int showIndex= 5;
          if (this.gameState.attackTimer >= stepTicks * 3) {
            showIndex= 0;
          } else if (this.gameState.attackTimer >= stepTicks * 2) {
            showIndex= 1;
          } else if (this.gameState.attackTimer >= stepTicks * 1) {
            showIndex= 2;
          }
          if (showIndex >= 0) {
            g.setClip(0, 0, this.width, this.height);
            // Within each 14-tick step the scale grows from 0 to 371.
            this.countdownSprites.setScale(showIndex, this.gameState.attackTimer % stepTicks * 400 / stepTicks);

            // show the frame in the centre of screen
            this.countdownSprites.drawFrameTransformed(g, this.width - this.countdownSprites.frameWidth(showIndex) >> 1,
                this.height - this.countdownSprites.frameHeight(showIndex) >> 1, showIndex, 0);
          }
        }
      }

      // if boosting
      if (this.boostTimer > 0) {
        // print the progressbar centre on screen
        this.countdownSprites.setScale(6, 100);
        // The base scale depends on screen width relative to frame 6's width, and each remaining
        // boost tick adds 2 to it.
        int baseScale= this.width * 40 / this.countdownSprites.frameWidth(6);
        g.setClip(0, 0, this.width, this.height);
        this.countdownSprites.setScale(6, baseScale + (this.boostTimer << 1));
        this.countdownSprites.drawFrameTransformed(g, this.width - this.countdownSprites.frameWidth(6) >> 1,
            this.height - this.countdownSprites.frameHeight(6) >> 2, 6, 0);
      }
    } else if (this.phase == 0) {
      // pre-race prompt
      if ((this.phaseTicks & 21) < 8) {
        this.canvas.drawText(g, this.canvas.getText(34), 0, (this.height - this.canvas.lineHeight - 2) >> 1, -1, 0, 1,
            this.width - this.canvas.measureText(this.canvas.getText(34), -1, true));
      }
    } else if (this.phase == 1) {
      // doing countdown
      int progress= 0;
      int stepTicks= 14;
      if (this.phaseTicks >= stepTicks * 3) {
        progress= 3;
      } else if (this.phaseTicks >= stepTicks * 2) {
        progress= 2;
      } else if (this.phaseTicks >= stepTicks * 1) {
        progress= 1;
      } else {
        progress= 0;
      }

      g.setClip(0, 0, this.width, this.height);
      // Each 14-tick step shrinks its frame from scale 440 to 69.
      this.countdownSprites.setScale(progress, 440 - 400 * (this.phaseTicks % stepTicks) / stepTicks);

      // show status in the centre of screen
      this.countdownSprites.drawFrameTransformed(g, this.width - this.countdownSprites.frameWidth(progress) >> 1,
          this.height - this.countdownSprites.frameHeight(progress) >> 1, progress, 0);
    } else if (this.phase == 4) {
      // finish level graphics
      int preFinishSteps= 14;

      // Halving the tick count makes the finish graphic last 28 ticks. Its scale shrinks from 420
      // to 135.
      if ((this.phaseTicks >> 1) < preFinishSteps) {
        int finishFrame= 4;
        g.setClip(0, 0, this.width, this.height);
        this.countdownSprites.setScale(finishFrame, 420 - 400 * (this.phaseTicks >> 1) / preFinishSteps);
        this.countdownSprites.drawFrameTransformed(g, this.width - this.countdownSprites.frameWidth(finishFrame) >> 1,
            this.height
            - this.countdownSprites.frameHeight(finishFrame) >> 1, finishFrame, 0);
      }
    }
  }
}
