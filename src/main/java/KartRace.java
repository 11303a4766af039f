/*
 * Runs one pseudo-3D kart race. startRace sizes the per-kart and projectile arrays, loads colours
 * and ground art, generates a 300-segment track of 13-byte records, and runs one frozen update to
 * seat the karts and the camera. Each tick, updateFrame moves shells, missiles and karts: player
 * keys or timed AI decisions, moveKart integration, collisions, pickups, items, jumps and ranking.
 * It then updates the camera and respawns pickups. drawScene projects the visible segments from
 * far to near and draws road, scenery, sprites, effects and a minimap. Updates read and edit
 * trackData, and the next update reads the per-row screen positions that drawScene stores, to
 * place explosions and bursts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KartRace {

	private int bonusTicksA;
	private int bonusTicksB;
	private int bonusTicksC;

	private int spinCounter;

	private int brakeCounter;

	private int hudY;

	public RacerCanvas canvas;

	/**
	 * Counts updateFrame calls. Its low bits gate work to every second, fourth or sixteenth frame.
	 */
	private int frameCount;

	private int viewWidth;

	private int viewHeight;

	/**
	 * Rule variant number. Checks in loadTrack, updateKarts, damageKart, updateFrame and drawScene
	 * switch pickups, elimination, steering and timers on it.
	 */
	protected int raceMode;

	/**
	 * AI strength, read as a fraction of 256. It scales AI steering, acceleration and grip in
	 * startRace, the AI skill roll, and the AI catch-up speed in updateKarts.
	 */
	private int difficulty;

	/**
	 * Screen line above which drawScene skips road scanlines. startRace sets it to 0.
	 */
	private int minScreenY;

	/**
	 * Laps to complete. kartLap starts at 1, and the wrap taken while on lap maxLaps finishes the
	 * kart.
	 */
	private int maxLaps;

	/**
	 * offsetX and offsetY hold the negated sum of the curve and slope bytes from the start of the
	 * track up to cameraPos, interpolated inside the camera's segment by setCameraPos.
	 */
	public int offsetX;

	public int offsetY;

	protected int trackIndex;

	protected boolean reverseFlag;

	/**
	 * Number of ground palettes. Each segment's byte 2 picks one of them when it is drawn.
	 */
	private int groundCount;

	/**
	 * Ground image width, rounded up past the next multiple of 8, so 640 becomes 648.
	 */
	private int groundWidth;

	/**
	 * Ground image height, rounded up past the next multiple of 16 (640 becomes 656). Each of the
	 * eight strips is a sixteenth of it tall.
	 */
	private int imageHeight;

	private int groundMargin;

	/**
	 * Widest road line, in pixels, that a ground strip can cover. Wider lines are clipped to it
	 * and centred.
	 */
	private int groundMaxX;

	/**
	 * Per palette, one ARGB fog colour per ground-image row. loadGroundImages builds it from three
	 * ramps, and drawScene blends it into structures, curbs and ground.
	 */
	private int[][] groundFog;

	/**
	 * Per palette, eight strip images of growing width. Strip s holds image rows s * stripHeight
	 * up to the next strip.
	 */
	private Image[][] groundImages;

	/**
	 * Segments per lap. loadTrack sets it to 300.
	 */
	private int trackLength;

	/**
	 * trackLength records of 13 bytes each. Updates edit it during the race: bit 7 of byte 8 marks
	 * a taken pickup, and byte 11 receives dropped mines.
	 */
	private byte[] trackData;

	/**
	 * Length of one segment in position units. Kart and projectile positions carry 8 more fraction
	 * bits, so one segment is tileSize << 8 in kartPos[k][0].
	 */
	private int tileSize;

	/**
	 * Road width factor. A row's width in 8.8 pixels is projectionScale times that row's
	 * perspective scale.
	 */
	private int projectionScale;

	/**
	 * Camera distance along the track in position units. It is kept in [0, tileSize * trackLength)
	 * and trails the player by three quarters of a segment (60 units).
	 */
	protected int cameraPos;

	/**
	 * Byte offsets of the 14 segments from the camera's segment forward, wrapping past the end.
	 * Its length sets how many rows are drawn and the size of the per-row screen arrays.
	 */
	private int[] segmentStarts;

	/**
	 * Fixed pitch offset, in the same angle units as the slope bytes, applied to every row's
	 * rotation.
	 */
	private int cameraPitch;

	/**
	 * Filtered camera height. It settles on cameraHeightTarget plus half the player's jump height.
	 */
	private int cameraHeightCur;

	private int cameraHeightTarget;

	/**
	 * Filtered copy of the player's lateral position, used to shift the road. The filter in
	 * updateFrame settles at 4/3 of the player's value.
	 */
	private int cameraLateral;

	/**
	 * cameraX and cameraY hold the summed curve and slope bytes of the 14 visible segments.
	 * drawScene starts from these totals at the far end and subtracts each segment on the way in.
	 */
	private int cameraX;

	private int cameraY;

	/**
	 * Colours read from the TRC resource. A segment's bytes 3 and 4 index into it for structures
	 * and curbs.
	 */
	private int[] trackColors;

	/**
	 * Wave effect started by item 4. wavePhase climbs by waveSpeed per frame from -360 until it
	 * passes tileSize * 14, and each drawn row sits waveRowStep further along the phase.
	 */
	private boolean waveActive;

	private int wavePhase;

	private int waveHeight;

	private int waveRowStep;

	private int waveSpeed;

	/**
	 * Ring of explosion particles. effectHead is the next slot, and it overwrites the oldest slot
	 * once all effectCount slots are in use.
	 */
	private int effectHead;

	private int effectCount;

	private int[] effectX;

	private int[] effectY;

	private int[] effectKind;

	/**
	 * Explosion frame per slot. -255 is idle, other negative values are a start delay, frames 0 to
	 * 3 are drawn, and reaching 4 returns the slot to idle.
	 */
	private int[] effectFrame;

	protected TrackLoader trackLoader;

	private Sprite scenerySprites;
	/**
	 * Colour of the stripe drawn on one curb of a bend.
	 */
	private int lineColor;

	public Sprite pickupSprite;

	private Sprite spikeSprite;

	private Sprite shellSprite;

	/**
	 * Per kart, one sprite for each size bucket 0 to 3. The bucket is chosen from the projected
	 * scale.
	 */
	private Sprite[][] kartFrames;

	private Sprite[] explosionSprites;

	private Image starsImage;

	/**
	 * Place badge sheet of nine frames stacked vertically. Frame 0 is used over the player and
	 * frame n over a kart in place n.
	 */
	private Image markerImage;

	private int markerWidth;

	private int markerFrameHeight;

	private Sprite missileSprite;

	/**
	 * Edge art for bolts. Its left half caps the left end, its right half caps the right end, and
	 * its middle third is tiled between them.
	 */
	private Image edgeImage;

	/**
	 * Whether a kart holds an item. It is cleared once itemState has counted below -31 after use.
	 */
	private boolean[] kartHasItem;

	/**
	 * Item roulette state. Positive values count down while itemType is rerolled, 0 means ready to
	 * use, and negative values count down after use until the item is dropped.
	 */
	private int[] itemState;

	/**
	 * Item kind 0 to 9, from canvas.random(10). updateKarts applies its effect when the kart uses
	 * it.
	 */
	private int[] itemType;

	private int kartCount;

	/**
	 * Karts still alive. damageKart lowers it once per kart that reaches 0 health, and mode 4
	 * eliminates only while more than one kart remains.
	 */
	private int kartsLeft;

	private int playerIndex;

	/**
	 * Player's place, sampled every 16 frames. Mode 10 compares it with the current place.
	 */
	private int playerRankPrev;

	private int[] kartIds;

	/**
	 * For each kart holding a ready item 2, the kart listed just before it in drawScene's order,
	 * or -1. kartLastTarget keeps the last non-negative value for the homing missile.
	 */
	private int[] kartTarget;

	private int[] kartLastTarget;

	/**
	 * rankOrder and rankKey are scratch buffers shared by the ranking in updateKarts and by the
	 * draw-order and minimap sorts in drawScene. Each use overwrites the previous one.
	 */
	private int[] rankOrder;

	private int[] rankKey;

	/**
	 * 0 is racing, 1 is stunned after hitting a structure or a wave, 2 is finished. Finished karts
	 * take no input and leave the ranking.
	 */
	private int[] kartState;

	/**
	 * In state 1, the stun frames left after landing. Otherwise, a phase that grows with speed and
	 * drives the bob in drawScene.
	 */
	private int[] kartStateTimer;

	/**
	 * Lateral axis for moveKart mode 1: [0] position within ±1024, [1] steering step, [2]
	 * return-to-centre step, [3] velocity cap 48, [5] velocity. Positive values are drawn toward
	 * the screen's left.
	 */
	private int[][] kartSide;

	/**
	 * Jump axis for moveKart mode 2: [0] height, [1] angle step, [2] arc height, [5] arc angle. An
	 * angle of 46080 (180 << 8) or more gives height 0.
	 */
	private int[][] kartJump;

	/**
	 * Longitudinal axis for moveKart mode 0: [0] track position with 8 fraction bits, [1]
	 * acceleration, [2] coast-down step, [3] current top speed, [4] base top speed, [5] speed.
	 */
	private int[][] kartPos;

	/**
	 * Byte offset of the kart's segment in trackData. drawScene compares it with segmentStarts
	 * entries.
	 */
	private int[] kartSegment;

	/**
	 * Low-pass-filtered sideways pull from the bend, passed to moveKart as bias.
	 */
	private int[] kartDrift;

	/**
	 * Divisor of the bend pull, taken from the car's handling figure. A larger value drifts less.
	 */
	private int[] kartMass;

	private int[] kartLap;

	private int[] kartSlot;

	/**
	 * Place 1 is the leader. Dead karts take the worst places, and finished karts keep theirs.
	 */
	private int[] kartPlace;

	private int[] kartScore;

	private int[] kartHealth;

	private int[] kartHitFlash;

	/**
	 * Multiplier over 256, from 64 to 512, applied in damageKart to hits larger than 2. A higher
	 * braking figure lowers it.
	 */
	private int[] kartDamageScale;

	/**
	 * Frames in which the kart ignores most hits and blinks when drawn.
	 */
	private int[] kartImmuneTimer;

	private int[] kartBoostTimer;

	/**
	 * Frames during which the player's left and right keys are swapped.
	 */
	private int[] kartReverseTimer;

	/**
	 * Frames of an active ram. It is 200 at the start, and drawScene grows and shrinks the bolts
	 * over the first and last 32 frames.
	 */
	private int[] kartRamTimer;

	/**
	 * Ammunition count. In mode 15, hits also spend the player's ammo.
	 */
	private int[] kartAmmo;

	private int[] kartPickups;

	/**
	 * kartLeftFrames and kartRightFrames count racing frames spent with lateral above 0 or at most
	 * 0. kartStat 10 uses them.
	 */
	private int[] kartLeftFrames;

	private int[] kartRightFrames;

	/**
	 * Frames of autopilot. During them the player is driven by the AI branch and drawn with a
	 * white gauge.
	 */
	private int[] kartAutopilotTimer;

	/**
	 * AI skill from 128 to 256. Higher skill shortens the decision interval, widens the margin
	 * taken in bends, and makes steering toward kind-4 pickups rarer.
	 */
	private int[] kartAiSkill;

	/**
	 * Frames until the next AI decision. Between decisions the decided inputs are held in the
	 * kartAi flags.
	 */
	private int[] kartAiTimer;

	private boolean[] kartAiAccel;

	private boolean[] kartAiBrake;

	private boolean[] kartAiLeft;

	private boolean[] kartAiRight;

	private boolean[] kartAiJump;

	private boolean[] kartAiItem;

	private int spareCounter;

	/**
	 * Screen position and size bucket of each kart from the last drawScene. kartFrame is -1 when
	 * the kart was not drawn, which suppresses its explosion on death.
	 */
	private int[] kartScreenX;

	private int[] kartScreenY;

	private int[] kartFrame;

	/**
	 * 0 while the kart is alive. It is set to 1 when health runs out and counts up to 50 to play
	 * the break-apart animation.
	 */
	private int[] kartDeathTimer;

	/**
	 * Ring of fly-apart animations for taken pickups, also used for ammo lost in mode 15. An age
	 * of 50 means idle.
	 */
	private int pickupBurstHead;

	private int pickupBurstCount;

	private int[] pickupBurstX;

	private int[] pickupBurstY;

	private int[] pickupBurstSize;

	/**
	 * Screen position and size of the pickup drawn in each visible row. pickupScreenX is -1 when
	 * the row has none. updateKarts reads these slots by row to start bursts.
	 */
	private int[] pickupScreenX;

	private int[] pickupScreenY;

	private int[] pickupFrame;

	private int[] pickupBurstKind;

	private int[] pickupBurstAge;

	/**
	 * Ring size for mine bursts, equal to the 14 visible rows.
	 */
	private int mineBurstCount;

	private int[] mineScreenX;

	private int[] mineScreenY;

	private int[] mineSize;

	private int mineBurstHead;

	private int[] mineBurstX;

	private int[] mineBurstY;

	private int[] mineBurstSize;

	private int[] mineBurstAge;

	/**
	 * Next shell slot. Launching a shell overwrites this slot even if its shell is still flying.
	 */
	private int shellIndex;

	private int shellCount;

	/**
	 * Frames of flight left. 0 marks a free slot.
	 */
	private int[] shellTimer;

	private int[] shellX;

	private int[] shellY;

	/**
	 * shellDX bounces off the road edges. shellDY is negative, so shells travel backwards from the
	 * kart that fired them.
	 */
	private int[] shellDX;

	private int[] shellDY;

	/**
	 * Byte offset of the segment a shell is on, matched against each drawn row's segment.
	 */
	private int[] shellSegment;

	/**
	 * Per visible row, where the shell in that row was last drawn. It is read back to place the
	 * hit explosion.
	 */
	private int[] shellScreenX;

	private int[] shellScreenY;

	private int[] shellFrame;

	/**
	 * Missile ring, nine slots. hazardHead is the next slot to fill and wraps to 0.
	 */
	private int hazardHead;

	private int hazardCount;

	private int[] hazardTimer;

	private int[] hazardX;

	private int[] hazardY;

	/**
	 * Forward speed per frame: one segment (tileSize << 8).
	 */
	private int[] hazardSpeed;

	/**
	 * -1 means the missile flies straight and shifts with the road's bend. Otherwise it homes on
	 * that kart's lateral position.
	 */
	private int[] hazardTarget;

	private int[] hazardSegment;

	private int[] hazardScreenX;

	private int[] hazardScreenY;

	private int[] hazardFrame;

	private Sprite targetSprite;

	/**
	 * Minimap polyline as (x, y, length) triples from trackLoader. mapLength is the sum of the
	 * lengths.
	 */
	private int[] mapOutline;

	private int mapLength;

	/**
	 * In mode 16, player speeds outside 40% to 70% of top speed cost health.
	 */
	private int speedBandMin;

	private int speedBandMax;

	/**
	 * Mode 8 countdown to a zap. While it is negative, the grounded player takes damage and
	 * drawScene shows a bolt. It then rearms at 100 plus a random amount.
	 */
	protected int attackTimer;

	/**
	 * Raises all damage by a quarter. It is set only in mode 4.
	 */
	private boolean heavyDamage;

	/**
	 * Cleared if accelerate is pressed too early or released during the start window. If it is
	 * still set at phase tick 9, the player gets a boost.
	 */
	private boolean startBoostReady;

	/**
	 * Nearest depth that is projected. It keeps the perspective divisor large.
	 */
	private int minDepth;

	/**
	 * Only fixed constants and the helper objects are set here. All race state waits for
	 * startRace.
	 */
	public KartRace(RacerCanvas canvas) {

		this.canvas = canvas;

		minDepth = 40;

		bonusTicksA = 0;
		bonusTicksB = 0;

		bonusTicksC = 0;

		tileSize = 80;
		projectionScale = 300;

		scenerySprites = new Sprite(this.canvas);
		targetSprite = new Sprite(this.canvas);
		trackLoader = new TrackLoader(this.canvas);
	}

	/**
	 * Sets up a race and always returns true. With reuse true, the arrays, sprites and ground
	 * images from an earlier call with reuse false are kept. That call must have run, releaseRace
	 * must not have been called since, and the new kart count must fit the kept arrays. The track,
	 * the colours and all per-kart values are rebuilt either way.
	 */
	public boolean startRace(boolean reuse, int mode, int course, int trackIdx, boolean reverse, int viewW, int viewH,
			int diff, int fade, int ammo, int playerIdx, int[] ids, int laps, Sprite kSprite, Sprite[][] kFrames,
			Image stars, Sprite spikes, Sprite[] explosions, Sprite shells, Sprite missiles, Image marker, Image edge) {

		viewWidth = viewW;
		viewHeight = viewH;

		canvas.initParticles();

		raceMode = mode;
		maxLaps = laps;
		difficulty = diff;

		startBoostReady = true;
		heavyDamage = false;

		// Mode 4 ends laps by knocking out the last kart, and its hits are raised by a quarter in
		// damageKart.
		if (raceMode == 4) heavyDamage = true;
		hazardHead = 0;

		// Nine missile slots, which is enough for three triple shots.
		hazardCount = 9;

		if (!reuse) {

			hazardTimer = new int[hazardCount];
			hazardX = new int[hazardCount];
			hazardY = new int[hazardCount];
			hazardSpeed = new int[hazardCount];
			hazardTarget = new int[hazardCount];
			hazardSegment = new int[hazardCount];
			// Missile screen slots are indexed by visible row, so they take the 14 entries of
			// segmentStarts rather than hazardCount.
			hazardScreenX = new int[14];
			hazardScreenY = new int[14];
			hazardFrame = new int[14];
		}

		for (int idx = 0; idx < hazardCount; idx++) hazardTimer[idx] = 0;

		if (!reuse) {
			spikeSprite = spikes;
			pickupSprite = kSprite;
			shellSprite = shells;
			kartFrames = kFrames;
			starsImage = stars;
			explosionSprites = explosions;
			edgeImage = edge;
			markerImage = marker;

			markerWidth = markerImage.getWidth();
			// The badge image holds nine equal frames stacked vertically.
			markerFrameHeight = markerImage.getHeight() / 9;

			missileSprite = missiles;
		}

		kartCount = ids.length;
		kartsLeft = kartCount;
		playerIndex = playerIdx;
		kartIds = ids;

		spareCounter = 0;

		if (!reuse) {

			kartSide = new int[kartCount][6];
			kartJump = new int[kartCount][6];
			kartPos = new int[kartCount][6];
			kartSegment = new int[kartCount];
			kartDrift = new int[kartCount];
			kartMass = new int[kartCount];
			kartState = new int[kartCount];
			kartStateTimer = new int[kartCount];
			rankOrder = new int[kartCount];
			rankKey = new int[kartCount];
			kartLap = new int[kartCount];
			kartScore = new int[kartCount];
			kartHealth = new int[kartCount];
			kartDamageScale = new int[kartCount];
			kartBoostTimer = new int[kartCount];
			kartImmuneTimer = new int[kartCount];
			kartAmmo = new int[kartCount];
			kartPickups = new int[kartCount];
			kartAiSkill = new int[kartCount];
			kartAiTimer = new int[kartCount];
			kartAiAccel = new boolean[kartCount];
			kartAiBrake = new boolean[kartCount];
			kartAiLeft = new boolean[kartCount];
			kartAiRight = new boolean[kartCount];
			kartAiJump = new boolean[kartCount];
			kartAiItem = new boolean[kartCount];
			kartHitFlash = new int[kartCount];
			kartAutopilotTimer = new int[kartCount];
			kartTarget = new int[kartCount];
			kartLastTarget = new int[kartCount];
			kartPlace = new int[kartCount];
			kartReverseTimer = new int[kartCount];
			kartRamTimer = new int[kartCount];
			kartLeftFrames = new int[kartCount];
			kartRightFrames = new int[kartCount];
			kartHasItem = new boolean[kartCount];
			itemState = new int[kartCount];
			itemType = new int[kartCount];
			kartScreenX = new int[kartCount];
			kartScreenY = new int[kartCount];
			kartFrame = new int[kartCount];
			kartDeathTimer = new int[kartCount];
		}

		// The grid spans the lateral range -1024 to 1024. Up to four karts share one row spaced
		// fullSpan / (n + 1) apart; three karts, for example, stand at -512, 0 and 512.
		int span = 1024;
		int fullSpan = span << 1;
		int startX = -span;

		int slotGap;
		int spacing = 0;

		if (kartCount <= 4) {
			slotGap = fullSpan / (kartCount + 1);
		} else {
			// With more than four karts, the first four stand a fifth of the span apart and (5 +
			// tileSize / 3) << 8, which is 31 units, ahead of the second row.
			slotGap = fullSpan / 5;
			spacing = (5 + (tileSize / 3)) << 8;
		}

		for (int idx = 0; idx < kartCount; idx++) {

			// The second row restarts so its karts are centred. For six karts, startX becomes
			// -615, which places them at -206 and 203.
			if (kartCount > 4 && idx == 4) {
				startX = (-span + (slotGap * (8 - kartCount)) / 2);
				spacing = 5;
			}

			startX += slotGap;

			kartState[idx] = 0;
			kartHasItem[idx] = false;
			// AI decision timers and bob phases start at random values so the karts do not move in
			// step.
			kartAiTimer[idx] = this.canvas.random(2);
			kartAiAccel[idx] = false;
			kartAiBrake[idx] = false;
			kartAiLeft[idx] = false;
			kartAiRight[idx] = false;
			kartAiJump[idx] = false;
			kartAiItem[idx] = false;
			kartStateTimer[idx] = this.canvas.random(1024);
			kartLeftFrames[idx] = 0;
			kartRightFrames[idx] = 0;

			kartTarget[idx] = -1;
			kartLastTarget[idx] = -1;

			kartScore[idx] = 0;
			kartHealth[idx] = 100;
			kartHitFlash[idx] = 0;
			kartBoostTimer[idx] = 0;
			kartImmuneTimer[idx] = 0;
			kartReverseTimer[idx] = 0;
			kartRamTimer[idx] = 0;
			kartAutopilotTimer[idx] = 0;
			kartAmmo[idx] = ammo;
			kartPickups[idx] = 0;
			kartLap[idx] = 1;
			kartPlace[idx] = idx + 1;

			kartDrift[idx] = 0;
			kartSegment[idx] = 0;

			kartFrame[idx] = -1;
			kartDeathTimer[idx] = 0;

			kartSide[idx][0] = startX;

			// AI steering step is 7 * difficulty / 256 with a floor of 2; difficulty 128 gives 3.
			// The player always steers at 7. The centring step is half the steering step.
			if (idx != playerIndex) {
				int steer = (7 * difficulty) >> 8;
				if (steer < 2) steer = 2;
				kartSide[idx][1] = steer;
			} else {
				kartSide[idx][1] = 7;
			}

			kartSide[idx][2] = kartSide[idx][1] >> 1;
			kartSide[idx][3] = 48;
			kartSide[idx][5] = 0;

			kartJump[idx][0] = 0;
			kartJump[idx][1] = 0;
			kartJump[idx][2] = 0;
			kartJump[idx][3] = 0;
			// An arc angle of 46080 (180 << 8) makes moveKart mode 2 give height 0, so karts start
			// on the ground.
			kartJump[idx][5] = 46080;

			// The kart id is mapped to a car slot through CAR_IDS. If no entry matches, carType
			// keeps the raw value, and % 8 keeps the stat lookups in range.
			int carType = (kartIds[idx] % 8) + 1;
			int pid = 0;

			while (pid < RacerCanvas.CAR_IDS.length) {

				if (carType == RacerCanvas.CAR_IDS[pid]) {
					carType = pid;
					break;
				}

				pid++;
			}

			int baseSpeed = 4 * 1344;
			int baseAccel = 24 * 4;
			int baseGrip = 768 * 4;
			int baseBrake = 256;

			// AI cars get 248/256 of the base top speed, with acceleration and grip scaled by
			// difficulty. Only the player's brake is reduced by fade.
			if (idx != playerIndex) {

				int speedAdj = baseSpeed * (248);
				int accelAdj = baseAccel * difficulty;
				int gripAdj = baseGrip * (128 + (difficulty >> 1));

				baseSpeed = speedAdj >> 8;
				baseAccel = accelAdj >> 8;
				baseGrip = gripAdj >> 8;

			} else {

				int brakeAdj = baseBrake * (255 - fade);
				baseBrake = brakeAdj >> 8;
			}

			// Top speed is 15/16 of base plus base * stat / 192. With base 5376 that is 5040 + 28
			// * stat, so stat 6 gives 5208.
			int maxSpeed = (baseSpeed * 15) / 16 + baseSpeed * RacerCanvas.CAR_TOP_SPEED[carType % 8] / 12 / 16;
			int accel = baseAccel * RacerCanvas.CAR_ACCELERATION[carType % 8];
			int grip = baseGrip * RacerCanvas.CAR_HANDLING[carType % 8];
			int brake = baseBrake * RacerCanvas.CAR_BRAKING[carType % 8];

			// Products are divided by 6, so a stat of 6 gives the base figure.
			int accelStep = accel / 6;
			int gripStep = grip / 6;
			int brakeStep = brake / 6;

			kartPos[idx][0] = spacing;

			// In mode 10 the player starts two segments ahead of the grid.
			if (raceMode == 10 && idx == playerIndex) {
				kartPos[idx][0] = spacing + (tileSize * 2 << 8);
			}

			kartPos[idx][1] = accelStep;
			kartPos[idx][2] = kartPos[idx][1] >> 1;
			kartPos[idx][3] = maxSpeed;
			kartPos[idx][4] = maxSpeed;
			kartPos[idx][5] = 0;
			kartMass[idx] = gripStep;

			// A larger braking figure lowers the damage multiplier, clamped to x0.25 to x2.
			int damageScale = 255 - brakeStep;
			if (damageScale < 64) damageScale = 64;
			if (damageScale > 512) damageScale = 512;

			kartDamageScale[idx] = damageScale;

			int skill = 128 + this.canvas.random(difficulty >> 1);
			if (skill > 256) skill = 256;

			kartAiSkill[idx] = skill;

			// Each later kart starts a fraction of a unit behind the one before it in its row.
			spacing--;
		}

		// speedBandMin and speedBandMax are 40% and 70% of the player's top speed, matching what
		// speedBandLimit derives for a car type.
		speedBandMin = (kartPos[playerIndex][3] * 40) / 100;
		speedBandMax = (kartPos[playerIndex][3] * 70) / 100;

		segmentStarts = new int[14];
		// With cameraPos at -1, the frozen update below computes row 0, until the real camera
		// position is set.
		cameraPos = -1;

		cameraPitch = -2;
		cameraHeightCur = 70;
		cameraHeightTarget = 70;
		cameraLateral = 0;
		cameraX = 0;
		cameraY = 0;
		offsetX = 0;
		offsetY = 0;
		lineColor = 0xff0000;

		waveActive = false;
		wavePhase = 0;
		waveRowStep = 32;
		waveHeight = 100;
		waveSpeed = 32;
		minScreenY = 0;

		// The TRC resource holds a colour count followed by that many colours.
		DataReader reader = this.canvas.loadResource("TRC" + Integer.toString(course + 1));
		int colorCount = reader.readInt();

		trackColors = new int[colorCount];

		for (int idx = 0; idx < colorCount; idx++) trackColors[idx] = reader.readColor();

		if (!reuse) {

			// Two ground palettes, one for each value of a segment's byte 2. Each image is 8/3 of
			// the view width before rounding, so width 240 gives 640.
			int segs = 2;
			int tileDim = viewWidth * 2 + viewWidth * 2 / 3;

			initGround(segs, tileDim, tileDim);

			for (int idx = 0; idx < segs; idx++)
				loadGroundImages("GN" + Integer.toString(course + 1) + "_", idx);
		}

		trackIndex = trackIdx;
		reverseFlag = reverse;

		loadTrack(trackIndex, reverseFlag);

		if (!reuse) targetSprite.load("HMC", null);

		// The burst rings and screen-slot arrays are sized to the 14 visible rows.
		mineBurstCount = segmentStarts.length;
		pickupBurstHead = 0;
		pickupBurstCount = segmentStarts.length;

		if (!reuse) {
			pickupBurstX = new int[pickupBurstCount];
			pickupBurstY = new int[pickupBurstCount];
			pickupBurstSize = new int[pickupBurstCount];
			pickupScreenX = new int[pickupBurstCount];
			pickupScreenY = new int[pickupBurstCount];
			pickupFrame = new int[pickupBurstCount];
			pickupBurstKind = new int[pickupBurstCount];
			pickupBurstAge = new int[pickupBurstCount];
		}

		// Age 50 marks a burst slot as idle.
		for (int idx = 0; idx < pickupBurstCount; idx++) pickupBurstAge[idx] = 50;

		mineBurstHead = 0;

		if (!reuse) {
			mineBurstX = new int[mineBurstCount];
			mineBurstY = new int[mineBurstCount];
			mineBurstSize = new int[mineBurstCount];
			mineBurstAge = new int[mineBurstCount];
		}

		for (int idx = 0; idx < mineBurstCount; idx++) mineBurstAge[idx] = 50;

		if (!reuse) {
			mineScreenX = new int[mineBurstCount];
			mineScreenY = new int[mineBurstCount];
			mineSize = new int[mineBurstCount];
		}

		effectHead = 0;
		effectCount = 15;

		if (!reuse) {
			effectX = new int[effectCount];
			effectY = new int[effectCount];
			effectKind = new int[effectCount];
			effectFrame = new int[effectCount];
		}

		// -255 marks an effect slot as idle.
		for (int idx = 0; idx < effectCount; idx++) effectFrame[idx] = -255;

		shellIndex = 0;
		shellCount = 6;

		if (!reuse) {
			shellTimer = new int[shellCount];
			shellX = new int[shellCount];
			shellY = new int[shellCount];
			shellDX = new int[shellCount];
			shellDY = new int[shellCount];
			shellSegment = new int[shellCount];
			// Shell screen slots are indexed by visible row, so they take the row count, not
			// shellCount.
			shellScreenX = new int[mineBurstCount];
			shellScreenY = new int[mineBurstCount];
			shellFrame = new int[mineBurstCount];
		}

		for (int idx = 0; idx < shellCount; idx++) shellTimer[idx] = 0;

		// Lap length with 8 fraction bits: 80 * 300 << 8 = 6144000.
		int scrollLen = tileSize * trackLength << 8;
		int scrollMax = 1024;

		// A frozen update sets segments and projectile state without reading any input.
		updateProjectiles(scrollMax, scrollLen);
		updateKarts(scrollMax, scrollLen, true);

		cameraLateral = kartSide[playerIndex][0];

		// Running the per-frame filter 16 times brings cameraLateral close to its settling value
		// of 4/3 of the player's lateral position.
		for (int idx = 0; idx < 16; idx++)
			cameraLateral = ((cameraLateral * 10) >> 4) + ((kartSide[playerIndex][0] * 8) >> 4);

		// The camera trails the player by 3 * 80 / 4 = 60 units and wraps into the lap.
		cameraPos = (kartPos[playerIndex][0] >> 8) - ((3 * tileSize) >> 2);
		cameraHeightCur = cameraHeightTarget + (kartJump[playerIndex][0] >> 1);

		int wrapLen = tileSize * trackLength;

		if (cameraPos < 0) cameraPos += wrapLen;
		if (cameraPos >= wrapLen) cameraPos -= wrapLen;

		setCameraPos(cameraPos);

		// The outline is built for a quarter of the view width. Every third entry, starting at
		// index 2, is a segment length.
		mapOutline = trackLoader.buildMapOutline(viewWidth >> 2, 70);
		mapLength = 0;

		for (int idx = 2; idx < mapOutline.length; idx += 3) mapLength += mapOutline[idx];

		attackTimer = 0;

		// Mode 8 arms its first zap at least 100 frames in.
		if (raceMode == 8) attackTimer = 100 + this.canvas.random(200);

		if (!reuse)
			scenerySprites.load("EL" + Integer.toString(course + 1),
					this.canvas.loadImage("ELB" + Integer.toString(course + 1)));

		return true;
	}

	/**
	 * Drops every array and image reference and frees the loader and helper sprites. The next
	 * startRace must use reuse false, because reuse keeps only what this method clears.
	 */
	public void releaseRace() {

		segmentStarts = null;
		trackColors = null;
		pickupSprite = null;
		kartFrames = null;
		shellSprite = null;
		spikeSprite = null;
		starsImage = null;
		markerImage = null;
		edgeImage = null;
		missileSprite = null;

		kartHasItem = null;
		itemState = null;
		itemType = null;
		kartIds = null;
		kartSide = null;
		kartJump = null;
		kartPos = null;
		kartSegment = null;
		kartDrift = null;
		kartMass = null;
		kartState = null;
		kartStateTimer = null;
		rankOrder = null;
		rankKey = null;
		kartLap = null;
		kartScore = null;
		kartHealth = null;
		kartDamageScale = null;
		kartBoostTimer = null;
		kartImmuneTimer = null;
		kartAmmo = null;
		kartPickups = null;
		kartHitFlash = null;
		kartAutopilotTimer = null;
		kartReverseTimer = null;
		kartRamTimer = null;
		kartPlace = null;
		kartTarget = null;
		kartLastTarget = null;
		kartLeftFrames = null;
		kartRightFrames = null;
		kartAiSkill = null;
		kartAiTimer = null;
		kartAiAccel = null;
		kartAiBrake = null;
		kartAiLeft = null;
		kartAiRight = null;
		kartAiJump = null;
		kartAiItem = null;

		effectX = null;
		effectY = null;
		effectKind = null;
		effectFrame = null;

		kartScreenX = null;
		kartScreenY = null;
		kartFrame = null;

		pickupBurstX = null;
		pickupBurstY = null;
		pickupScreenX = null;
		pickupScreenY = null;
		pickupFrame = null;
		pickupBurstKind = null;
		pickupBurstSize = null;
		pickupBurstAge = null;

		mineBurstX = null;
		mineBurstY = null;
		mineBurstSize = null;
		mineBurstAge = null;
		mineScreenX = null;
		mineScreenY = null;
		mineSize = null;

		shellTimer = null;
		shellX = null;
		shellY = null;

		shellDX = null;
		shellDY = null;
		shellSegment = null;
		shellScreenX = null;
		shellScreenY = null;
		shellFrame = null;

		hazardTimer = null;
		hazardX = null;
		hazardY = null;
		hazardSpeed = null;
		hazardTarget = null;
		hazardSegment = null;
		hazardScreenX = null;
		hazardScreenY = null;
		hazardFrame = null;

		mapOutline = null;

		trackLoader.releaseResources();
		scenerySprites.release();
		targetSprite.release();
	}

	// approximate atan2 in degrees
	private int arcAngle(int dx, int dy) {
		// Magnitudes are halved, rounding odd values up, until both fit in 9 bits, so the squares
		// below cannot overflow. Integer.MIN_VALUE is taken as MAX_VALUE because it has no
		// positive negation.
		int ax = dx < 0 ? dx == Integer.MIN_VALUE ? Integer.MAX_VALUE : -dx : dx;
		int ay = dy < 0 ? dy == Integer.MIN_VALUE ? Integer.MAX_VALUE : -dy : dy;
		while ((ax | 511) != 511 || (ay | 511) != 511) {
			if ((ax & 1) == 1) ax += 2;
			ax >>= 1;
			if ((ay & 1) == 1) ay += 2;
			ay >>= 1;
		}
		// Signs are restored after scaling.
		int sx = dx < 0 ? -ax : ax;
		int sy = dy < 0 ? -ay : ay;
		// dx 0 gives ±90, or 0 when dy is also 0.
		if (sx == 0) {
			if (sy > 0) return 90;
			if (sy == 0) return 0;
			return -90;
		} else if (ay < ax) {
			int den = (7 * sx * sx + (sy * sy << 1));
			if (sx < 0) {
				if (sy < 0) return ((401 * sx * sy - 180 * den) / den);
				return ((401 * sx * sy + 180 * den) / den);
			}
			return ((401 * sx * sy) / den);
		} else {
			// Near the y axis the same formula is mirrored from ±90. dx 100, dy 100 gives (8100000
			// - 4010000) / 90000 = 45.
			int den = (7 * sy * sy + (sx * sx << 1));
			if (sy < 0) return ((-90 * den - 401 * sx * sy) / den);
			return ((90 * den - 401 * sx * sy) / den);
		}
	}

	/**
	 * Computes three things: the camera's accumulated bend and pitch (offsetX/Y), the bend and
	 * pitch summed over the visible segments (cameraX/Y), and the visible segment offsets. The
	 * segment index comes from cameraPos before it is replaced, so callers set cameraPos first and
	 * pass the same value, as both callers here do.
	 */
	protected void setCameraPos(int newPos) {
		int seg = cameraPos / tileSize;
		cameraPos = newPos;
		cameraX = 0;
		cameraY = 0;
		offsetX = 0;
		offsetY = 0;
		int end = seg * 13;
		int offset;
		// Sums whole segments before the camera, then the fraction inside the camera's segment. At
		// cameraPos 170, offsetX is -(c0 + c1) - 10 * c2 / 80.
		for (offset = 0; offset < end; offset += 13) {
			offsetX -= trackData[offset];
			offsetY -= trackData[offset + 1];
		}
		int partial = cameraPos - seg * tileSize;
		offsetX -= ((partial * trackData[offset]) / tileSize);
		offsetY -= ((partial * trackData[offset + 1]) / tileSize);
		int length = segmentStarts.length;
		int lookEnd = (seg + length) * 13;
		int dataLength = trackData.length;
		// Sums curve and slope over 14 segments starting at the camera's, wrapping to offset 0 at
		// the end of the data.
		for (int idx = 0; idx < length; idx++) {
			if (offset >= dataLength) offset = 0;
			cameraX += trackData[offset];
			cameraY += trackData[offset + 1];
			offset += 13;
		}
		// Segment numbers wrap past trackLength, so near the end of the lap the list continues
		// from segment 0.
		for (int idx = 0; idx < length; idx++) {
			if (seg >= trackLength) seg = 0;
			segmentStarts[idx] = seg * 13;
			seg++;
		}
	}

	// each track segment is 13 bytes: curve, slope, colour toggles (2-4), structure, left and right scenery,
	// pickup kind and lane, unused, mine lane, raised flag
	private void loadTrack(int track, boolean reverse) {
		// The loader's rows are resampled to 300. Consecutive rows give heading and climb angles,
		// and the change in each from one segment to the next becomes that segment's curve and
		// slope bytes.
		trackLoader.load("TRACKS", track, reverse);
		trackLength = 300;
		trackData = new byte[trackLength * 13];
		trackLoader.resample(trackLength);
		int prevYaw = 0;
		int prevPitch = 0;
		int[] row = trackLoader.readRow(0);
		int offset = 0;
		// Structures come in runs: structureWait segments without one, then structureRun segments
		// of structureKind. After that, all three are drawn again at random.
		int structureWait = 10 + canvas.random((trackLength / 4));
		int structureRun = 5 + canvas.random(10);
		int structureKind = 1 + canvas.random(2);
		int lastLeft = -1;
		int lastRight = -1;
		for (int seg = 0; seg < trackLength; seg++) {
			int[] prevRow = row;
			row = trackLoader.readRow(seg);
			// Heading comes from the change in rows 0 and 1, and climb from rows 2 and 1, both as
			// arcAngle degrees. At segment 0 both rows are row 0, so the angles are 0.
			int yaw = arcAngle(row[0] - prevRow[0], row[1] - prevRow[1]);
			int pitch = -arcAngle(row[2] - prevRow[2], row[1] - prevRow[1]);
			int yawDelta;
			int pitchDelta;
			// Segment 1 only primes the previous angles, so neither of the first two segments
			// stores a curve.
			if (seg == 1) {
				prevYaw = yaw;
				prevPitch = pitch;
				yawDelta = 0;
				pitchDelta = 0;
			} else {
				yawDelta = yaw - prevYaw;
				pitchDelta = pitch - prevPitch;
				prevYaw = yaw;
				prevPitch = pitch;
			}
			// Curve changes are wrapped into -180..180, so crossing the ±180 heading does not
			// store a full turn.
			if (yawDelta < -180) yawDelta += 360;
			if (yawDelta > 180) yawDelta -= 360;
			int slope = pitchDelta;
			// A turn-over of 180 degrees or a row as high as the last one stores no pitch change.
			if (pitchDelta == 180 || pitchDelta == -180 || row[2] == prevRow[2]) slope = 0;
			trackData[offset] = ((byte) yawDelta);
			trackData[offset + 1] = ((byte) slope);
			trackData[offset + 2] = ((byte) (seg & 1));
			trackData[offset + 3] = ((byte) (seg & 1));
			trackData[offset + 4] = ((byte) (seg & 1));
			int structure = -1;
			// structureWait counts down every segment. Once it is spent, structureRun counts the
			// structure segments.
			if (--structureWait <= 0) {
				if (--structureRun >= 0) {
					// On the exact segment where the wait runs out, a kind-1 run is led by one
					// structure 0. If the run would end within 10 segments of the lap end, the
					// wait is set to trackLength so no further structure fits this lap.
					if (structureWait == 0 && structureKind == 1) {
						structure = 0;
						if (offset > (((trackLength - structureRun) - 10) * 13)) {
							structureWait = trackLength;
							structure = -1;
						}
					} else structure = structureKind;
					// Each structure segment flips colour byte 3 against its parity default, which
					// swaps the colour used to draw it.
					if (structure != -1) {
						if (trackData[offset + 3] == 0) trackData[offset + 3] = 1;
						else trackData[offset + 3] = 0;
					}
				} else {
					structureWait = 10 + canvas.random((trackLength / 4));
					structureRun = 5 + canvas.random(10);
					structureKind = 1 + canvas.random(2);
				}
			}
			int sceneryKinds = 6;
			// Segment 0 always carries structure 3, which drawScene draws as the checkered banner.
			if (seg == 0) structure = 3;
			trackData[offset + 5] = ((byte) structure);
			// Each side gets scenery when random(256) is below 70 and the segment has no
			// structure. A pick equal to the previous kind on that side moves to the next kind,
			// wrapping from 5 to 0.
			if (canvas.random(256) < 70 && structure == -1) {
				int rnd = canvas.random(sceneryKinds);
				if (rnd == lastLeft && ++rnd >= sceneryKinds) rnd = 0;
				trackData[offset + 6] = ((byte) rnd);
				lastLeft = rnd;
			} else trackData[offset + 6] = ((byte) -1);
			if (canvas.random(256) < 70 && structure == -1) {
				int rnd = canvas.random(sceneryKinds);
				if (rnd == lastRight && ++rnd >= sceneryKinds) rnd = 0;
				trackData[offset + 7] = ((byte) rnd);
				lastRight = rnd;
			} else trackData[offset + 7] = ((byte) -1);
			int pickupChance = 30;
			if (raceMode == 2) pickupChance = 60;
			// No pickups in the first and last 10 segments. pickupChance -1 also turns off the
			// mode-specific placement below.
			if (seg < 10 || seg >= (trackLength - 10)) pickupChance = -1;
			if (canvas.random(256) < pickupChance && seg != 1) {
				// rnd below 28 gives kind 0, 28 to 47 kind 3, 48 to 69 kind 2, 70 to 91 kind 1,
				// and the rest kind 4. The mode checks then override some picks.
				int rnd = canvas.random(100);
				int kind;
				if (rnd < 28) kind = 0;
				else if (rnd < 48) kind = 3;
				else if (rnd < 70) kind = 2;
				else if (rnd < 92) kind = 1;
				else kind = 4;
				if (raceMode == 2 && kind == 2) kind = 4;
				if (raceMode == 1 && canvas.random(100) < 15) kind = 2;
				if (raceMode == 3 && canvas.random(100) < 40) kind = 1;
				if (raceMode == 15 && canvas.random(100) < 60) kind = 1;
				if (raceMode == 5 && canvas.random(100) < 50) kind = 1;
				if (raceMode == 6 && canvas.random(100) < 50) kind = 0;
				trackData[offset + 8] = ((byte) kind);
				// The lane lies in 0..126 across the road. drawScene places lane 0 at the road's
				// left edge on screen.
				trackData[offset + 9] = ((byte) canvas.random(127));
			} else trackData[offset + 8] = ((byte) -1);
			trackData[offset + 11] = ((byte) -1);
			// About 30% of plain segments are raised. Pickups on raised segments can only be taken
			// in the air.
			if (canvas.random(100) < 30 && seg != 1 && structure == -1) trackData[offset + 12] = 1;
			else trackData[offset + 12] = 0;
			// Mode 11 replaces the normal mix with raised kind-5 pickups on 20% of eligible
			// segments.
			if (raceMode == 11 && pickupChance != -1) {
				if (canvas.random(100) < 20 && seg != 1 && structure == -1) {
					trackData[offset + 9] = ((byte) canvas.random(127));
					trackData[offset + 8] = 5;
					trackData[offset + 12] = 1;
				} else {
					trackData[offset + 12] = 0;
					trackData[offset + 8] = ((byte) -1);
				}
			}
			// Mode 9 places only kind-6 pickups, on the ground.
			if (raceMode == 9 && pickupChance != -1) {
				if (canvas.random(100) < 10 && seg != 1 && structure == -1) {
					trackData[offset + 9] = ((byte) canvas.random(127));
					trackData[offset + 8] = 6;
				} else trackData[offset + 8] = ((byte) -1);
				trackData[offset + 12] = 0;
			}
			// Mode 12 puts kind-4 pickups on every fourth segment with 40% odds.
			if (raceMode == 12 && pickupChance != -1) {
				if (canvas.random(100) < 40 && (seg & 3) == 0) {
					trackData[offset + 9] = ((byte) canvas.random(127));
					trackData[offset + 8] = 4;
				} else trackData[offset + 8] = ((byte) -1);
				trackData[offset + 12] = 0;
			}
			offset += 13;
		}
		// Three passes smooth each curve byte as (3 × own + previous + next) / 5, wrapping at both
		// ends. The previous value is taken from before the pass. Curves 0, 10, 0 become 2, 6, 2.
		int passes = 3;
		int dataLength = 13 * trackLength;
		for (int pass = 0; pass < passes; pass++) {
			int pos = 0;
			byte prev = trackData[dataLength - 13];
			for (int seg = 0; seg < trackLength; seg++) {
				byte cur = trackData[pos];
				int next = pos + 13;
				if (next >= dataLength) next -= dataLength;
				int smoothed = (cur * 3 + prev + trackData[next]) / 5;
				trackData[pos] = ((byte) smoothed);
				prev = cur;
				pos += 13;
			}
		}
	}

	/**
	 * Sizes the ground images: width rounded past the next multiple of 8 and height past the next
	 * multiple of 16. 640 by 640 becomes 648 by 656, with eight strip slots per palette.
	 */
	private void initGround(int count, int width, int height) {
		groundCount = count;
		groundWidth = (width / 8 + 1) * 8;
		imageHeight = (height / 16 + 1) * 8 * 2;
		// groundMargin is the surplus width over height and is taken off a row's width before
		// mapping it to a ground-image row.
		groundMargin = groundWidth - imageHeight;
		groundMaxX = groundWidth - 1;
		groundFog = new int[groundCount][imageHeight];
		groundImages = new Image[groundCount][8];
	}

	/**
	 * Renders one palette's ground into its eight strips and does nothing for an index outside
	 * 0..groundCount - 1. It reads colours and splits from the resource named prefix + index,
	 * builds the per-row fog ramp and one noisy colour row, then draws rows of shrinking width
	 * into the strips with fog blended in.
	 */
	private void loadGroundImages(String prefix, int index) {
		int rowColor[] = new int[groundWidth];
		int red[] = new int[groundWidth];
		int green[] = new int[groundWidth];
		int blue[] = new int[groundWidth];
		int blurRed[] = new int[groundWidth];
		int blurGreen[] = new int[groundWidth];
		int blurBlue[] = new int[groundWidth];
		int slot = index;
		if (slot < 0 || slot >= groundCount) return;
		String name = prefix + Integer.toString(slot);
		DataReader reader = canvas.loadResource(name);
		int background = reader.readColor();
		int gradientTop = reader.readColor();
		int gradientUpper = reader.readColor();
		int gradientLower = reader.readColor();
		int gradientBottom = reader.readColor();
		// The two percentages place the fog ramp splits, the first measured from the top and the
		// second from the bottom.
		int split1 = (imageHeight * reader.readByte()) / 100;
		int split2 = imageHeight - (imageHeight * reader.readByte()) / 100;
		fillColorRamp(groundFog[slot], 0, split1, gradientTop, gradientUpper);
		fillColorRamp(groundFog[slot], split1, split2, gradientUpper, gradientLower);
		fillColorRamp(groundFog[slot], split2, imageHeight, gradientLower, gradientBottom);
		int baseRed = reader.readInt();
		int baseGreen = reader.readInt();
		int baseBlue = reader.readInt();
		// noise is the range of a random offset added equally to red, green and blue for each
		// percent of the row, so it varies brightness only.
		int noise = reader.readInt();
		int fogAlpha[] = new int[imageHeight];
		int fogRed[] = new int[imageHeight];
		int fogGreen[] = new int[imageHeight];
		int fogBlue[] = new int[imageHeight];
		for (int row = 0; row < imageHeight; row++) {
			int color = groundFog[slot][row];
			fogAlpha[row] = (color >> 24) & 0xff;
			fogRed[row] = (color >> 16) & 0xff;
			fogGreen[row] = (color >> 8) & 0xff;
			fogBlue[row] = color & 0xff;
		}
		int halfHeight = imageHeight >> 1;
		// Strips are a sixteenth of the image tall, so the eight strips cover only the upper half
		// of the image, which is all the drawing loop fills.
		int stripHeight = (imageHeight / 8) >> 1;
		int usableWidth = groundWidth;
		// Width beyond the height is added to every strip, and the rest is split into eight equal
		// steps. Strip s is widthStep * (s + 1) + extraWidth wide.
		int extraWidth = groundWidth - imageHeight;
		if (extraWidth > 0) {
			usableWidth -= extraWidth;
		} else {
			extraWidth = 0;
		}
		int widthStep = usableWidth / 8;
		int stripWidth = widthStep + extraWidth;
		int totalPixels = 0;
		for (int strip = 0; strip < 8; strip++) {
			totalPixels += stripWidth * stripHeight;
			Image image = canvas.createImage(stripWidth, stripHeight, "GR" + slot + "S" + strip);
			groundImages[slot][strip] = image;
			Graphics graphics = image.getGraphics();
			graphics.setClip(0, 0, image.getWidth(), image.getHeight());
			graphics.setColor(background);
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			stripWidth += widthStep;
		}
		int prevColor = 0;
		int step = 1;
		// Builds the base row from 100 one-percent spans. Each span ramps from the previous colour
		// to a new noisy one, so the row has no hard steps.
		for (int percent = 0; percent < 100; percent += step) {
			int rnd = canvas.random(noise);
			int r = baseRed + rnd;
			int g = baseGreen + rnd;
			int b = baseBlue + rnd;
			if (r < 0) r = 0;
			if (g < 0) g = 0;
			if (b < 0) b = 0;
			if (r > 255) r = 255;
			if (g > 255) g = 255;
			if (b > 255) b = 255;
			int color = (r << 16) | (g << 8) | b;
			if (percent == 0) prevColor = color;
			fillColorRamp(rowColor, (percent * groundWidth) / 100, ((percent + step) * groundWidth) / 100, prevColor,
					color);
			prevColor = color;
		}
		// Optional overrides follow as from-percent, to-percent and two colours, ended by -1 or by
		// the end of the data.
		while (reader.readPos() < reader.readEnd()) {
			byte from = reader.readByte();
			if (from == -1) break;
			byte to = reader.readByte();
			fillColorRamp(rowColor, (from * groundWidth) / 100, (to * groundWidth) / 100, reader.readColor(),
					reader.readColor());
		}
		for (int col = 0; col < groundWidth; col++) {
			int color = rowColor[col];
			red[col] = (color >> 16) & 0xff;
			green[col] = (color >> 8) & 0xff;
			blue[col] = color & 0xff;
		}
		int rowWidth = groundWidth;
		int maxIndex = groundWidth - 1;
		// Every halfHeight / 12 rows, the row colours are averaged with their two neighbours,
		// leaving the end columns alone. Detail softens as rows get narrower.
		int blurInterval = halfHeight / 12;
		int blurCounter = blurInterval;
		int stripIndex = 7;
		int stripTop = stripHeight * stripIndex;
		Graphics graphics = groundImages[slot][stripIndex].getGraphics();
		int row = halfHeight - 1;
		// Rows are drawn from halfHeight - 1 up to 0, starting at the full groundWidth, each row
		// two pixels narrower than the one below. Each pixel samples the colour row at a 16.16
		// step, so the whole row is squeezed into that width.
		for (; row >= 0 && rowWidth > 1; rowWidth -= 2, row--) {
			int rowStrip = row / stripHeight;
			if (rowStrip != stripIndex) {
				stripIndex = rowStrip;
				stripTop = stripHeight * stripIndex;
				graphics = groundImages[slot][stripIndex].getGraphics();
			}
			if (++blurCounter >= blurInterval) {
				blurCounter = 0;
				for (int col = 1; col < groundWidth - 1; col++) {
					blurRed[col] = (red[col - 1] + red[col + 1]) >> 1;
					blurGreen[col] = (green[col - 1] + green[col + 1]) >> 1;
					blurBlue[col] = (blue[col - 1] + blue[col + 1]) >> 1;
				}
				for (int col = 1; col < groundWidth - 1; col++) {
					red[col] = blurRed[col];
					green[col] = blurGreen[col];
					blue[col] = blurBlue[col];
				}
			}
			int srcPos = 0;
			int srcStep = (groundWidth << 16) / (rowWidth - 1);
			// Fog is looked up at twice the row index, clamped to the ramp. Higher alpha moves the
			// pixel toward the fog colour.
			int fogIndex = row << 1;
			if (fogIndex < 0) fogIndex = 0;
			if (fogIndex >= fogAlpha.length) fogIndex = fogAlpha.length - 1;
			int alpha = fogAlpha[fogIndex];
			int fr = fogRed[fogIndex];
			int fg = fogGreen[fogIndex];
			int fb = fogBlue[fogIndex];
			for (int col = 0; col < rowWidth; col++) {
				int src = srcPos >> 16;
				if (src < 0) src = 0;
				if (src > maxIndex) src = maxIndex;
				int r = red[src];
				int g = green[src];
				int b = blue[src];
				int outR = r + (((fr - r) * alpha) >> 8);
				int outG = g + (((fg - g) * alpha) >> 8);
				int outB = b + (((fb - b) * alpha) >> 8);
				if (outR < 0) outR = 0;
				if (outG < 0) outG = 0;
				if (outB < 0) outB = 0;
				if (outR > 255) outR = 255;
				if (outG > 255) outG = 255;
				if (outB > 255) outB = 255;
				graphics.setColor((outR << 16) | (outG << 8) | outB);
				graphics.fillRect(col, row - stripTop, 1, 1);
				srcPos += srcStep;
			}
		}
	}

	/**
	 * Writes a linear ARGB ramp into target[from..to), with to exclusive and each channel in 8.8
	 * fixed point. Indexes outside the array are skipped. Red from 0 to 0x40 over four entries
	 * steps by 0x1000 and writes 0x00, 0x10, 0x20, 0x30.
	 */
	private void fillColorRamp(int[] target, int from, int to, int startColor, int endColor) {
		// Alpha is masked after the shift, so the sign extension of a high alpha byte is dropped.
		int a = (startColor & 0xff000000) >> 16 & 0xff00;
		int r = (startColor & 0xff0000) >> 8;
		int g = startColor & 0xff00;
		int b = (startColor & 0xff) << 8;
		int endA = (endColor & 0xff000000) >> 16 & 0xff00;
		int endR = (endColor & 0xff0000) >> 8;
		int endG = endColor & 0xff00;
		int endB = (endColor & 0xff) << 8;
		int diffA = endA - a;
		int diffR = endR - r;
		int diffG = endG - g;
		int diffB = endB - b;
		int count = to - from;
		// Steps are truncated, so the last entry written can fall short of endColor's channel.
		int stepA = diffA / count;
		int stepR = diffR / count;
		int stepG = diffG / count;
		int stepB = diffB / count;
		for (; from < to; from++) {
			int color = (((a >> 8) & 0xff) << 24) | (((r >> 8) & 0xff) << 16) | (((g >> 8) & 0xff) << 8)
					| ((b >> 8) & 0xff);
			if (from >= 0 && from < target.length) target[from] = color;
			a += stepA;
			r += stepR;
			g += stepG;
			b += stepB;
		}
	}

	/**
	 * Advances one axis array by a frame and stores the result in axis[0]. Mode 0 integrates
	 * forward speed and wraps at limit, mode 1 integrates steering and clamps at ±limit, and mode
	 * 2 plays a sine arc. Returns true when mode 0 wraps or mode 1 reaches an edge; mode 2 always
	 * returns false.
	 */
	private boolean moveKart(int[] axis, int mode, boolean increase, boolean decrease, boolean coast, int limit,
			int bias, int bonus) {
		int value = axis[5];
		boolean overflow = false;
		if (mode == 0) {
			// Mode 0: accelerating adds axis[1], up to axis[3] plus bonus. Otherwise speed drops
			// by axis[2], by three times that when braking, or not at all when coasting, and never
			// goes below 0.
			if (increase) {
				value += axis[1];
				int cap = axis[3];
				if (bonus != 0) cap += bonus;
				if (value > cap) value = cap;
			} else {
				if (!decrease) {
					if (!coast) value -= axis[2];
				} else value -= axis[2] * 3;
				if (value < 0) value = 0;
			}
			axis[5] = value;
			// Crossing limit wraps the position and reports a lap. Position limit - 100 at speed
			// 300 becomes 200 and returns true.
			value += axis[0];
			if (value >= limit) {
				overflow = true;
				value -= limit;
			}
		} else if (mode == 1) {
			// Mode 1: increase and decrease push the velocity toward ±axis[3]. With neither, the
			// velocity decays by axis[2] to exactly 0.
			if (increase) {
				value += axis[1];
				int cap = axis[3];
				if (value > cap) value = cap;
			} else if (decrease) {
				value -= axis[1];
				int cap = -axis[3];
				if (value < cap) value = cap;
			} else if (value > 0) {
				value -= axis[2];
				if (value < 0) value = 0;
			} else if (value < 0) {
				value += axis[2];
				if (value > 0) value = 0;
			}
			axis[5] = value;
			// bias (the bend drift) is added to the position but not stored in the velocity. At an
			// edge the position clamps while the velocity is kept.
			value = value + axis[0] + bias;
			if (value >= limit) {
				overflow = true;
				value = limit;
			}
			if (value <= -limit) {
				overflow = true;
				value = -limit;
			}
		} else if (mode == 2) {
			// Mode 2: starting a jump sets the angle to twice the previously stored step, then
			// stores the new step (bias) and height (limit). Otherwise the angle grows by the
			// stored step.
			int angle;
			if (increase) {
				angle = axis[1] << 1;
				axis[1] = bias;
				axis[2] = limit;
			} else angle = value + axis[1];
			axis[5] = angle;
			// Height is sine(angle >> 8) scaled by axis[2] until the angle reaches 46080 (180 <<
			// 8), then 0.
			if (angle < 46080) value = (RacerCanvas.sine(angle >> 8) * axis[2]) >> 7;
			else value = 0;
		}
		axis[0] = value;
		return overflow;
	}

	/**
	 * Returns one figure for the HUD, chosen by stat. Codes with no matching branch return 0. Code
	 * 12 returns 0 outside mode 16.
	 */
	public int kartStat(int stat, int kart) {
		int result = 0;
		if (stat == 0) result = playerIndex;
		if (stat == 1) result = kartLap[kart];
		if (stat == 2) result = kartPlace[kart];
		// Speed is scaled down by 32 for display; speedBandLimit applies the same >>5.
		if (stat == 3) result = kartPos[kart][5] >> 5;
		if (stat == 4) result = kartScore[kart];
		if (stat == 5) result = kartBoostTimer[kart];
		if (stat == 6) result = kartHealth[kart];
		if (stat == 7) {
			// Stat 7 reads -1 when there is no item. After use it also reads -1 during four of
			// every eight frames, so the item blinks.
			if (kartHasItem[kart]) {
				result = itemType[kart];
				if (itemState[kart] < 0 && (itemState[kart] & 7) < 4) result = -1;
			} else result = -1;
		}
		if (stat == 8) result = kartAmmo[kart];
		if (stat == 11) result = kartAmmo[kart];
		if (stat == 9) result = kartPickups[kart];
		if (stat == 10) {
			// Share of steering frames spent left of centre (kartSide > 0), in percent; returns 0 before
			// any left-side frame.
			if (kartLeftFrames[kart] == 0) result = 0;
			else result = 100 * kartLeftFrames[kart] / (kartLeftFrames[kart] + kartRightFrames[kart]);
		}
		// Stat 12 is 1 only in mode 16, when the kart's speed is outside the damage-free band.
		if (stat == 12 && raceMode == 16) {
			int speed = kartPos[kart][5];
			if (speed < speedBandMin || speed > speedBandMax) result = 1;
		}
		if (stat == 20) result = kartsLeft;
		return result;
	}

	/**
	 * Starts count explosion particles scattered over a sprite-sized square centred on (x, y) and
	 * plays cue 0. Size buckets 0 and 1 use explosion sprite 0, and buckets 2 and 3 use sprite 1.
	 * Returns false with no effect for a bucket above 3, or when x or y is 0 or less, which
	 * includes the -1 marking an undrawn row.
	 */
	private boolean spawnExplosion(int x, int y, int frameSet, int count) {
		int kind = frameSet >> 1;
		if (kind > 1 || y <= 0 || x <= 0) return false;
		playCue(0);
		int size = explosionSprites[kind].frameWidth(0);
		int left = x - (size >> 1);
		int top = y - (size >> 1);
		for (; count > 0; count--) {
			int px = left + canvas.random(size);
			int py = top + canvas.random(size);
			effectX[effectHead] = px;
			effectY[effectHead] = py;
			effectKind[effectHead] = kind;
			// Each particle gets a start frame of 1 minus a random offset below 2 * count.
			// Negative starts delay its first visible frame.
			effectFrame[effectHead] = 1 - canvas.random(count * 2);
			effectHead++;
			if (effectHead >= effectCount) effectHead = 0;
		}
		return true;
	}

	/**
	 * Applies a hit and returns true only when the hit kills the kart. A kill lowers kartsLeft,
	 * starts the break-apart timer, spawns an explosion where the kart was last drawn, and for the
	 * player switches the HUD to phase 3. Other code passes 10000 to knock a kart out at once.
	 */
	private boolean damageKart(int kart, int amount) {
		// With heavyDamage set, all damage rises by a quarter.
		if (heavyDamage) amount += (amount >> 2);
		// In mode 15, each player hit above 1, and a 1-point hit on every fourth frame, also
		// spends one ammo and shows a burst at the kart.
		if (raceMode == 15 && kart == playerIndex && (amount > 1 || amount == 1 && (frameCount & 3) == 0)
				&& kartAmmo[kart] > 0) {
			kartAmmo[kart]--;
			if (kartScreenX[kart] != -1) {
				pickupBurstX[pickupBurstHead] = kartScreenX[kart];
				pickupBurstY[pickupBurstHead] = kartScreenY[kart];
				pickupBurstSize[pickupBurstHead] = 1;
				pickupBurstKind[pickupBurstHead] = 1;
				pickupBurstAge[pickupBurstHead] = 0;
				pickupBurstHead++;
				if (pickupBurstHead >= pickupBurstCount) pickupBurstHead = 0;
			}
		}
		// Damage above 2 is scaled by kartDamageScale/256, which ranges from 64 to 512 (x0.25 to x2).
		// Negative amounts count as positive.
		if (amount > 2) amount = (amount * kartDamageScale[kart]) >> 8;
		if (amount < 0) amount = -amount;
		if (amount == 0) return false;
		// Health above 100 is capped before subtracting.
		if (kartHealth[kart] > 100) kartHealth[kart] = 100;
		kartHealth[kart] -= amount;
		if (kartHealth[kart] > 100) {
			kartHealth[kart] = 100;
			return false;
		}
		// Any hit that lands shows the health bar for 40 frames.
		kartHitFlash[kart] = 40;
		if (kartHealth[kart] <= 0) {
			kartHealth[kart] = 0;
			// A kart reaching 0 health is counted out just once, because updateKarts skips dead
			// karts from then on.
			kartsLeft--;
			kartDeathTimer[kart] = 1;
			if (kartFrame[kart] != -1) spawnExplosion(kartScreenX[kart], kartScreenY[kart], kartFrame[kart], 8);
			if (kart == playerIndex) {
				canvas.hud.phase = 3;
				canvas.hud.phaseTicks = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * Ages bursts and explosion frames, then moves shells and missiles and resolves their hits on
	 * karts. It runs before updateKarts, so hits use the karts' positions from the previous frame,
	 * and explosions use screen positions stored by the last drawScene.
	 */
	private void updateProjectiles(int halfWidth, int trackSpan) {
		for (int slot = 0; slot < pickupBurstCount; slot++) if (pickupBurstAge[slot] < 50) pickupBurstAge[slot]++;
		for (int slot = 0; slot < mineBurstCount; slot++) if (mineBurstAge[slot] < 50) mineBurstAge[slot]++;
		for (int slot = 0; slot < effectCount; slot++) {
			// Explosion frames advance on even frames only, so each of the four frames lasts two
			// ticks.
			if (effectFrame[slot] != -255 && (frameCount & 1) == 0) {
				effectFrame[slot]++;
				if (effectFrame[slot] >= 4) effectFrame[slot] = -255;
			}
		}
		for (int shell = 0; shell < shellCount; shell++) if (shellTimer[shell] > 0) {
			shellTimer[shell]--;
			int newX = shellX[shell] + shellDX[shell];
			int newY = shellY[shell] + shellDY[shell];
			// Positions wrap over the lap, so projectiles keep circling.
			if (newY >= trackSpan) newY -= trackSpan;
			if (newY < 0) newY += trackSpan;
			int seg = (newY >> 8) / tileSize;
			shellSegment[shell] = seg * 13;
			// Shells bounce off the road edges by reversing their sideways speed.
			if (newX > halfWidth) {
				newX = halfWidth;
				shellDX[shell] = -shellDX[shell];
			}
			if (newX < -halfWidth) {
				newX = -halfWidth;
				shellDX[shell] = -shellDX[shell];
			}
			shellX[shell] = newX;
			shellY[shell] = newY;
			// A shell hits a kart it is up to one segment ahead of and within halfWidth / 5 (204)
			// sideways. The kart keeps a quarter of its speed, takes 20, and the shell ends.
			int hitWidth = halfWidth / 5;
			int hitRange = tileSize << 8;
			// Only karts on the ground (height <= 120), alive, still racing and not immune can be
			// hit.
			for (int kart = 0; kart < kartCount; kart++) if (kartJump[kart][0] <= 120 && kartHealth[kart] > 0
					&& kartState[kart] != 2 && kartImmuneTimer[kart] <= 0) {
				int gap = newY - kartPos[kart][0];
				if (gap < hitRange && gap > 0) {
					int sideGap = kartSide[kart][0] - newX;
					if (sideGap < hitWidth && sideGap > -hitWidth) {
						kartPos[kart][5] >>= 2;
						damageKart(kart, 20);
						shellTimer[shell] = 0;
						// The screen slot is the row relative to the camera; screen positions come
						// from the last drawScene, so the explosion may lag one frame.
						int row = seg - cameraPos / tileSize;
						if (row >= 0 && row < shellScreenX.length)
							spawnExplosion(shellScreenX[row], shellScreenY[row], shellFrame[row], 3);
					}
				}
			}
		}
		for (int hazard = 0; hazard < hazardCount; hazard++) if (hazardTimer[hazard] > 0) {
			hazardTimer[hazard]--;
			int oldX = hazardX[hazard];
			int newY = hazardY[hazard] + hazardSpeed[hazard];
			if (newY >= trackSpan) newY -= trackSpan;
			if (newY < 0) newY += trackSpan;
			int seg = (newY >> 8) / tileSize;
			hazardSegment[hazard] = seg * 13;
			int newX;
			// Straight missiles shift sideways by the sine of the bend reached so far in the
			// segment, times their speed / 128.
			if (hazardTarget[hazard] == -1) {
				int bend = (((newY >> 8) % tileSize) * trackData[hazardSegment[hazard]]) / tileSize;
				newX = oldX - ((RacerCanvas.sine(bend) * hazardSpeed[hazard]) / 128);
				hazardX[hazard] = newX;
			} else {
				// Homing missiles close half their lateral gap to the target kart each frame.
				newX = oldX + ((kartSide[hazardTarget[hazard]][0] - oldX) >> 1);
				hazardX[hazard] = newX;
			}
			// A straight missile ends when it leaves the road, and any missile ends when its 100
			// frames run out. Either way it explodes if its row was drawn.
			if ((hazardTarget[hazard] == -1 && (newX > halfWidth || newX < -halfWidth)) || hazardTimer[hazard] <= 0) {
				hazardTimer[hazard] = 0;
				int row = seg - cameraPos / tileSize;
				if (row >= 0 && row < hazardScreenX.length)
					spawnExplosion(hazardScreenX[row], hazardScreenY[row], hazardFrame[row], 3);
			} else {
				hazardY[hazard] = newY;
				// A missile hits a kart up to two segments ahead of it, within a quarter of
				// halfWidth sideways for a homing missile or a third for a straight one. The kart
				// keeps an eighth of its speed and takes 40 or 60.
				int hitWidth = halfWidth / 4;
				if (hazardTarget[hazard] == -1) hitWidth = halfWidth / 3;
				int hitRange = (tileSize << 1) << 8;
				for (int kart = 0; kart < kartCount; kart++) if (kartJump[kart][0] <= 120 && kartHealth[kart] > 0
						&& kartState[kart] != 2 && kartImmuneTimer[kart] <= 0) {
					int gap = kartPos[kart][0] - newY;
					if (gap < hitRange && gap > 0) {
						int sideGap = kartSide[kart][0] - newX;
						if (sideGap < hitWidth && sideGap > -hitWidth) {
							kartPos[kart][5] >>= 3;
							if (hazardTarget[hazard] == -1) damageKart(kart, 60);
							else damageKart(kart, 40);
							hazardTimer[hazard] = 0;
							int row = seg - cameraPos / tileSize;
							if (row >= 0 && row < hazardScreenX.length)
								spawnExplosion(hazardScreenX[row], hazardScreenY[row], hazardFrame[row], 3);
						}
					}
				}
			}
		}
	}

	/**
	 * Steps every kart one frame. It chooses inputs, applies rams, boosts and catch-up speed, and
	 * moves the kart along the track. Next it resolves lap ends and bumps, uses and collects
	 * items, and handles stuns, jumps and steering. Finally it re-ranks the live karts while the
	 * HUD is in phase 2. frozen suppresses all input, as in the first call from startRace.
	 */
	private void updateKarts(int halfWidth, int trackSpan, boolean frozen) {
		for (int kart = 0; kart < kartCount; kart++) {
			// The break-apart timer keeps running after death, before dead karts are skipped.
			if (kartDeathTimer[kart] > 0 && kartDeathTimer[kart] < 50) kartDeathTimer[kart]++;
			if (kartHealth[kart] <= 0) continue;
			boolean coasting = false;
			boolean accel;
			boolean brake;
			boolean jump;
			boolean useItem;
			boolean left;
			boolean right;
			if (frozen || kartState[kart] == 2) {
				accel = false;
				brake = false;
				left = false;
				right = false;
				jump = false;
				useItem = false;
			} else if (kart == playerIndex && kartAutopilotTimer[kart] == 0) {
				accel = canvas.accelKey;
				brake = canvas.brakeKey;
				if (raceMode == 16) {
					int speed = kartPos[kart][5];
					if ((speed < speedBandMin || speed > speedBandMax) && (frameCount & 3) == 0 && kartImmuneTimer[kart] <= 0)
						damageKart(kart, 1);
				} else if ((canvas.loadValue(11) & 2) != 0) {
					if (!brake) accel = true;
					else accel = false;
				}
				jump = canvas.jumpKey;
				useItem = canvas.itemKey;
				// A running reverse timer swaps the turn keys, and mode 7 swaps them again. In
				// mode 7 the reverse item therefore restores normal steering.
				if (kartReverseTimer[kart] == 0) {
					left = canvas.turnLeftKey;
					right = canvas.turnRightKey;
				} else {
					left = canvas.turnRightKey;
					right = canvas.turnLeftKey;
				}
				if (raceMode == 7) {
					boolean swap = left;
					left = right;
					right = swap;
				}
			} else {
				// The AI re-decides when its timer goes negative. The timer restarts at 8 - 6 *
				// skill / 256 (5 at skill 128, 2 at skill 256), so decisions come every timer + 1
				// frames and the stored flags are replayed in between.
				kartAiTimer[kart]--;
				if (kartAiTimer[kart] < 0) {
					int skill = kartAiSkill[kart];
					kartAiTimer[kart] = 8 + ((-6 * skill) >> 8);
					boolean wantAccel = true;
					boolean wantBrake = false;
					boolean wantLeft = false;
					boolean wantRight = false;
					boolean wantJump = false;
					boolean wantItem = false;
					byte curve = trackData[kartSegment[kart]];
					int lateral = kartSide[kart][0];
					// On straights the AI heads back toward the centre when it is past 11/16 of
					// halfWidth (704), or on a random 20% of decisions.
					if (curve == 0) {
						int wander = 0;
						if (lateral > halfWidth * 11 >> 4) wander = 1;
						if (lateral < -(halfWidth * 11) >> 4) wander = 1;
						if (canvas.random(100) < 20) wander = 1;
						if (wander == 1) {
							if (lateral < 0) wantLeft = true;
							else wantRight = true;
						}
					} else {
						// In bends it steers against the curve's sign until it is past a margin of
						// halfWidth / 2 * skill / 256. It lifts off above 50%, 70% or 90% of top
						// speed for curves sharper than 35, 20 or 8.
						int margin = ((halfWidth >> 1) * skill) >> 8;
						if (curve > 0) {
							if (lateral > -margin) wantRight = true;
						} else if (lateral < margin) wantLeft = true;
						int sharpLimit = 35;
						int midLimit = 20;
						int softLimit = 8;
						if (Math.abs(curve) > sharpLimit) {
							if (kartPos[kart][5] > ((kartPos[kart][3] * 5) / 10)) wantAccel = false;
						} else if (Math.abs(curve) > midLimit) {
							if (kartPos[kart][5] > ((kartPos[kart][3] * 7) / 10)) wantAccel = false;
						} else if (Math.abs(curve) > softLimit && kartPos[kart][5] > ((kartPos[kart][3] * 9) / 10)) {
							wantAccel = false;
						}
					}
					// Scans up to six segments, starting with its own, for the first untaken
					// pickup. Modes 5, 6 and 9 treat their goal pickups as kind 4, which the AI
					// steers toward only when random(264) exceeds its skill.
					int lookOffset = kartSegment[kart];
					int dataLength = trackLength * 13;
					int lookAhead = 1;
					while (lookAhead < 7) {
						byte pickup = trackData[lookOffset + 8];
						if ((pickup & 128) != 0) {
							lookOffset += 13;
							if (lookOffset >= dataLength) lookOffset -= dataLength;
							lookAhead++;
							continue;
						}
						int kind = pickup & 127;
						if (raceMode == 6 && kind == 0) kind = 4;
						if (raceMode == 5 && kind == 1) kind = 4;
						if (raceMode == 9 && kind == 6) kind = 4;
						if (kind != 4 || canvas.random(264) > skill) {
							// lane is the pickup lane under the kart: lateral 0 gives 62, +1024
							// gives -1, and -1024 gives 125. A pickup more than 20 lanes away
							// steers the kart toward it.
							int lane = 62 - ((lateral * 127) / (halfWidth << 1));
							int laneGap = trackData[lookOffset + 9] - lane;
							if (laneGap > 20) wantRight = true;
							else if (laneGap < -20) wantLeft = true;
							// A raised pickup on the next segment makes the AI jump.
							if (lookAhead == 2 && trackData[lookOffset + 12] != 0) wantJump = true;
						}
						break;
					}
					// On 30% of decisions, or always under autopilot, the AI jumps when a ramming
					// kart is up to two segments ahead, unless it chose to jump at its last
					// decision.
					if (canvas.random(100) < 30 || kartAutopilotTimer[kart] > 0) {
						int pos = kartPos[kart][0];
						int range = (tileSize << 9);
						for (int other = 0; other < kartCount; other++) {
							if (other != kart && kartHealth[other] > 0 && kartState[other] != 2 && kartRamTimer[other] > 0) {
								int gap = kartPos[other][0] - pos;
								if (gap > 0 && gap < range && !kartAiJump[kart]) wantJump = true;
							}
						}
					}
					// Steering is held off for 10 + 8 * kart phase ticks, so the grid pulls away
					// one kart at a time.
					if (canvas.hud.phaseTicks < 10 + kart * 8) {
						wantLeft = false;
						wantRight = false;
					}
					// Item use is considered on 20% of decisions once the roulette stops. Kinds 0
					// and 1 are used at once, 2 and 3 need a rival up to 16 segments ahead, 5 and
					// 7 a rival up to 16 behind, and 6 either. The AI never uses kinds 4, 8 or 9.
					if (canvas.random(100) < 20 && itemState[kart] == 0) {
						int direction = -1;
						if (itemType[kart] == 0) direction = 0;
						if (itemType[kart] == 1) direction = 0;
						if (itemType[kart] == 2) direction = 1;
						if (itemType[kart] == 3) direction = 1;
						if (itemType[kart] == 5) direction = 2;
						if (itemType[kart] == 6) direction = 3;
						if (itemType[kart] == 7) direction = 2;
						if (direction != -1) {
							if (direction == 0) wantItem = true;
							else {
								int range = (tileSize << 12);
								int pos = kartPos[kart][0];
								for (int other = 0; other < kartCount; other++) {
									if (other != kart && kartHealth[other] > 0 && kartState[other] != 2) {
										int gap = kartPos[other][0] - pos;
										if (gap > 0 && gap < range && (direction == 1 || direction == 3)) {
											wantItem = true;
											break;
										}
										if (gap <= 0 && gap > -range && (direction == 2 || direction == 3)) {
											wantItem = true;
											break;
										}
									}
								}
							}
						}
					}
					kartAiAccel[kart] = wantAccel;
					kartAiBrake[kart] = wantBrake;
					kartAiLeft[kart] = wantLeft;
					kartAiRight[kart] = wantRight;
					kartAiJump[kart] = wantJump;
					kartAiItem[kart] = wantItem;
				}
				accel = kartAiAccel[kart];
				brake = kartAiBrake[kart];
				left = kartAiLeft[kart];
				right = kartAiRight[kart];
				jump = kartAiJump[kart];
				useItem = kartAiItem[kart];
			}
			boolean throttle = false;
			boolean braking = false;
			// Throttle and brake work only in state 0. A stunned or finished kart coasts down by
			// axis[2].
			if (kartState[kart] == 0) {
				if (accel) throttle = true;
				else if (brake) braking = true;
			}
			if (kartState[kart] != 2) {
				// In mode 14 an AI kart may start a ram on any frame with 5% odds once phase 2 is
				// past tick 30.
				if (raceMode == 14 && kart != playerIndex && canvas.hud.phase == 2 && canvas.hud.phaseTicks > 30
						&& canvas.random(100) < 5 && kartRamTimer[kart] == 0) {
					kartRamTimer[kart] = 200;
				}
				// While kartRamTimer runs it rams every grounded kart up to one tile ahead,
				// making it briefly immune and stopping it dead.
				if (kartRamTimer[kart] > 0) {
					// In mode 14 an AI ram's timer is raised back to 100 before each decrement, so
					// it never falls below 99.
					if (raceMode == 14 && kart != playerIndex && kartRamTimer[kart] < 100) kartRamTimer[kart] = 100;
					kartRamTimer[kart]--;
					int pos = kartPos[kart][0];
					int range = tileSize << 8;
					for (int other = 0; other < kartCount; other++) {
						if (other != kart && kartHealth[other] > 0 && kartState[other] != 2 && kartJump[other][0] <= 120
								&& kartImmuneTimer[other] <= 0) {
							int gap = kartPos[other][0] - pos;
							if (gap < range && gap > 0) {
								kartImmuneTimer[other] = 50;
								kartPos[other][5] = 0;
								damageKart(other, 30);
							}
						}
					}
				}
				// Effect timers tick only while the kart has not finished.
				if (kartReverseTimer[kart] > 0) kartReverseTimer[kart]--;
				if (kartImmuneTimer[kart] > 0) kartImmuneTimer[kart]--;
				if (kartAutopilotTimer[kart] > 0) kartAutopilotTimer[kart]--;
				if (kartHitFlash[kart] > 0) kartHitFlash[kart]--;
			}
			int boost = 0;
			// A boost lifts the speed cap by 40% of the current top speed. The player's boost
			// throws particles while on the ground and above half speed.
			if (kartBoostTimer[kart] > 0) {
				boost = (kartPos[kart][3] * 4) / 10;
				kartBoostTimer[kart]--;
				if (kart == playerIndex && kartFrame[kart] != -1 && kartJump[kart][0] <= 0
						&& kartPos[kart][5] > (kartPos[kart][3] >> 1)) {
					canvas.spawnParticles(kartScreenX[kart] + kartFrames[kart][0].frameWidth(0) / 2,
							kartScreenY[kart] + 3 * kartFrames[kart][0].frameHeight(0) / 4, (viewWidth << 4),
							((viewHeight << 2) * kartPos[kart][5]) / kartPos[kart][3]);
				}
			}
			// AI top speed is cut to 70% at 30 health or less. It gains difficulty / 1024 of
			// itself when behind the player, then shifts with the places between kart and player.
			// Example: top 5000, four karts, difficulty 128, two places behind gives 5625, then
			// 5625 + 2 * 5625 / 4 * 4 / 10 = 6749. One place ahead gives 5000 - 500 = 4500.
			if (kart != playerIndex) {
				int topSpeed = kartPos[kart][4];
				if (kartHealth[kart] <= 30) topSpeed = (topSpeed * 70) / 100;
				int behind = kartPlace[kart] - kartPlace[playerIndex];
				if (behind > 0) topSpeed += ((difficulty * topSpeed) >> 10);
				int adjusted = topSpeed + behind * topSpeed / kartCount * 4 / 10;
				kartPos[kart][3] = adjusted;
			} else {
				int topSpeed = kartPos[kart][4];
				if (kartHealth[kart] <= 30) topSpeed = (topSpeed * 70) / 100;
				kartPos[kart][3] = topSpeed;
			}
			int startPos = kartPos[kart][0];
			// A true result means the kart crossed the line. In mode 4 the kart in place kartsLeft
			// is knocked out there while more than one remains. Otherwise the lap counts up, and a
			// crossing made on lap maxLaps finishes the kart (state 2).
			if (moveKart(kartPos[kart], 0, throttle, braking, coasting, trackSpan, 0, boost)) {
				if (raceMode == 4 && kartPlace[kart] == kartsLeft && kartsLeft > 1) {
					if (kart == playerIndex) {
						canvas.hud.phase = 3;
						canvas.hud.phaseTicks = 0;
					} else damageKart(kart, 10000);
				} else if (kartLap[kart] < maxLaps) kartLap[kart]++;
				else {
					kartState[kart] = 2;
					kartRamTimer[kart] = 0;
					if (kart == playerIndex) {
						canvas.hud.phase = 4;
						canvas.hud.phaseTicks = 0;
						kartReverseTimer[kart] = 0;
						kartImmuneTimer[kart] = 0;
						kartAutopilotTimer[kart] = 0;
						kartHitFlash[kart] = 40;
					}
				}
			} else if (kartPos[kart][5] > 0 && kartState[kart] != 2) {
				int range = tileSize << 8;
				int lateral = kartSide[kart][0];
				int height = kartJump[kart][0];
				int pos = kartPos[kart][0];
				for (int other = 0; other < kartCount; other++) {
					if (other != kart && kartHealth[other] > 0 && kartState[other] != 2) {
						int sameLevel = 0;
						if (height <= 120 && kartJump[other][0] <= 120) sameLevel = 1;
						if (height > 120 && kartJump[other][0] > 120) sameLevel = 1;
						if (sameLevel == 1) {
							int sideGap = Math.abs(kartSide[other][0] - lateral);
							int reach;
							if (other == playerIndex) reach = halfWidth / 8;
							else reach = halfWidth / 10;
							if (sideGap <= reach) {
								int gap = kartPos[other][0] - startPos;
								if (gap >= 0 && gap <= range && gap >= kartPos[other][0] - pos) {
									if (kart == playerIndex || other == playerIndex) playCue(1);
									// A boosted kart drives through: the kart it hits drops to
									// 7/16 of the booster's speed and takes 1 unless immune.
									if (kartBoostTimer[kart] > 0) {
										if (kart == playerIndex) canvas.hud.boostTimer = 20;
										if (kartImmuneTimer[other] <= 0) damageKart(other, 1);
										kartPos[other][5] = (kartPos[kart][5] * 7) >> 4;
										break;
									}
									// Otherwise the mover is put half a segment behind the other
									// kart, clamped at 0, and slowed to 7/16. It takes 1 if it is
									// not slower than the other, and the other kart is nudged up
									// by its acceleration, kept below its cap.
									int pushed = kartPos[other][0] - (range >> 1);
									if (pushed < 0) pushed = 0;
									kartPos[kart][0] = pushed;
									kartPos[kart][5] = (kartPos[kart][5] * 7) >> 4;
									if (kartImmuneTimer[kart] <= 0 && kartPos[kart][5] - kartPos[other][5] >= 0) damageKart(kart, 1);
									int bumped = kartPos[other][5] + kartPos[other][1];
									int cap = kartPos[other][3];
									if (bumped >= cap) bumped = cap - 1;
									kartPos[other][5] = bumped;
									break;
								}
							}
						}
					}
				}
			}
			// Position in whole units gives the segment (80 units each) and the offset inside it.
			// kartSegment stores the segment's byte offset.
			int position = kartPos[kart][0] >> 8;
			int segmentPos = position % tileSize;
			int segment = position / tileSize;
			int offset = segment * 13;
			kartSegment[kart] = offset;
			if (kartState[kart] != 2) {
				if (kartHasItem[kart]) {
					// The roulette slows as it ends. itemType rerolls every frame while itemState
					// is 12 or more, then every 2nd, 3rd and 4th frame below 12, 8 and 6.
					if (itemState[kart] > 0) {
						int rate = 1;
						if (itemState[kart] < 12) rate++;
						if (itemState[kart] < 8) rate++;
						if (itemState[kart] < 6) rate++;
						if (frameCount % rate == 0) {
							itemState[kart]--;
							itemType[kart] = canvas.random(10);
						}
					} else if (itemState[kart] == 0) {
						// Using an item sets itemState to -1, which starts the countdown to -31
						// after which the item clears.
						if (useItem) {
							itemState[kart] = -1;
							if (kart == playerIndex) playCue(3);
							// Item 0 boosts for 120 frames.
							if (itemType[kart] == 0) {
								kartBoostTimer[kart] = 120;
								if (kart == playerIndex) canvas.hud.boostTimer = 20;
							}
							// Item 8 starts 200 frames of swapped steering, or cancels a running
							// one.
							if (itemType[kart] == 8) {
								if (kartReverseTimer[kart] == 0) kartReverseTimer[kart] += 200;
								else kartReverseTimer[kart] = 0;
							}
							if (itemType[kart] == 1) {
								kartImmuneTimer[kart] += 300;
								if (kart == playerIndex) canvas.hud.boostTimer = 20;
							}
							if (itemType[kart] == 9) {
								kartAutopilotTimer[kart] = 300;
								kartImmuneTimer[kart] = 300;
								if (kart == playerIndex) canvas.hud.boostTimer = 20;
							}
							// Item 5 drops a mine in the kart's lane, clamped to 0..127, on the
							// previous segment.
							if (itemType[kart] == 5) {
								int lane = 62 - ((kartSide[kart][0] * 127) / (halfWidth << 1));
								if (lane < 0) lane = 0;
								if (lane > 127) lane = 127;
								int previous = segment - 1;
								if (previous < 0) previous = trackLength - 1;
								trackData[previous * 13 + 11] = ((byte) lane);
							}
							// Item 4 starts the wave that drawScene draws, from phase -360.
							if (itemType[kart] == 4) {
								waveActive = true;
								wavePhase = -360;
								if (kart == playerIndex) canvas.hud.boostTimer = 20;
							}
							if (itemType[kart] == 6) {
								kartRamTimer[kart] = 200;
								if (kart == playerIndex) canvas.hud.boostTimer = 20;
							}
							// Item 7 fires a shell from 8 units behind the kart for 400 frames. It
							// moves back 512 per frame (two units) and 34 per frame sideways in a
							// random direction.
							if (itemType[kart] == 7) {
								shellTimer[shellIndex] = 400;
								shellX[shellIndex] = kartSide[kart][0];
								shellY[shellIndex] = kartPos[kart][0] - ((tileSize / 10) << 8);
								if (shellY[shellIndex] < 0) shellY[shellIndex] += trackSpan;
								shellDX[shellIndex] = halfWidth / 30;
								if (canvas.random(100) < 50) shellDX[shellIndex] = -shellDX[shellIndex];
								shellDY[shellIndex] = -(tileSize / 40) << 8;
								shellIndex++;
								if (shellIndex >= shellCount) shellIndex = 0;
							}
							// Item 3 fires three straight missiles 256 apart, centred on the kart.
							// They start 16 units ahead and cover one segment per frame for 100
							// frames.
							if (itemType[kart] == 3) {
								int spread = halfWidth >> 2;
								int lane = kartSide[kart][0] - spread;
								int remaining = 3;
								while (remaining-- > 0) {
									hazardTimer[hazardHead] = 100;
									hazardX[hazardHead] = lane;
									hazardY[hazardHead] = kartPos[kart][0] + ((tileSize / 5) << 8);
									if (hazardY[hazardHead] >= trackSpan) hazardY[hazardHead] -= trackSpan;
									hazardSpeed[hazardHead] = (tileSize << 8);
									hazardTarget[hazardHead] = -1;
									hazardHead++;
									if (hazardHead >= hazardCount) hazardHead = 0;
									lane += spread;
								}
							}
							// Item 2 fires one missile homing on kartLastTarget. Until drawScene
							// has found a target, that value is -1 and the missile flies straight.
							if (itemType[kart] == 2) {
								hazardTimer[hazardHead] = 100;
								hazardX[hazardHead] = kartSide[kart][0];
								hazardY[hazardHead] = kartPos[kart][0] + ((tileSize / 5) << 8);
								if (hazardY[hazardHead] >= trackSpan) hazardY[hazardHead] -= trackSpan;
								hazardSpeed[hazardHead] = (tileSize << 8);
								hazardTarget[hazardHead] = kartLastTarget[kart];
								hazardHead++;
								if (hazardHead >= hazardCount) hazardHead = 0;
							}
						}
					} else {
						itemState[kart]--;
						if (itemState[kart] < -31) kartHasItem[kart] = false;
					}
				}
				// Pickups and mines are checked only in the last third of a segment, at offset 53
				// or more.
				if (segmentPos >= tileSize * 2 / 3) {
					int kindSlot = 8;
					int laneSlot = 9;
					int reachable = 0;
					// Karts at height 20 or below can take ground pickups and set off mines within
					// 20 lanes. Higher karts can take only raised pickups.
					if (kartJump[kart][0] <= 20) {
						if (trackData[offset + 12] == 0) reachable = 1;
						byte mine = trackData[offset + 11];
						// A mine costs 40 unless the kart is immune and leaves a quarter of the
						// speed. A burst shows if its row was drawn, and the mine is removed.
						if (mine != -1 && Math.abs(mine - (62 - kartSide[kart][0] * 127 / (halfWidth << 1))) <= 20) {
							if (kartImmuneTimer[kart] <= 0) damageKart(kart, 40);
							kartPos[kart][5] >>= 2;
							int row = segment - cameraPos / tileSize;
							if (row >= 0 && row < mineBurstCount) {
								int mineX = mineScreenX[row];
								int mineY = mineScreenY[row];
								int mineFrame = mineSize[row];
								if (spawnExplosion(mineX, mineY, mineFrame, 3)) {
									mineBurstX[mineBurstHead] = mineX;
									mineBurstY[mineBurstHead] = mineY;
									mineBurstSize[mineBurstHead] = mineFrame;
									mineBurstAge[mineBurstHead] = 0;
									mineBurstHead++;
									if (mineBurstHead >= mineBurstCount) mineBurstHead = 0;
								}
							}
							trackData[offset + 11] = ((byte) -1);
						}
					} else if (trackData[offset + 12] == 1) reachable = 1;
					if (reachable == 1) {
						int pickup = trackData[offset + kindSlot] & 255;
						if ((pickup & 128) == 0) {
							int kind = pickup & 127;
							byte pickupLane = trackData[offset + laneSlot];
							int lane = 62 - ((kartSide[kart][0] * 127) / (halfWidth << 1));
							if (kind == 6 && raceMode == 9 && kart != playerIndex) lane = 100000;
							// A pickup is taken within 15 lanes: a kart at lateral 0 (lane 62)
							// takes one at lane 70. In mode 9, AI karts get an unreachable lane,
							// so only the player takes kind 6.
							if (Math.abs(pickupLane - lane) <= 15) {
								int row = segment - cameraPos / tileSize;
								if (row >= 0 && row < pickupScreenX.length) {
									pickupBurstX[pickupBurstHead] = pickupScreenX[row];
									pickupBurstY[pickupBurstHead] = pickupScreenY[row];
									pickupBurstSize[pickupBurstHead] = pickupFrame[row];
									pickupBurstKind[pickupBurstHead] = kind;
									pickupBurstAge[pickupBurstHead] = 0;
									pickupBurstHead++;
									if (pickupBurstHead >= pickupBurstCount) pickupBurstHead = 0;
								}
								// Kind 5 gives ammo. Kind 1 gives 500 points and ammo and ends the
								// race for that kart in mode 5. Kind 2 gives 50 points and 15
								// health, up to 100. Kind 3 boosts and gives 50. Kind 4 stops the
								// kart and costs 30. Kind 0 starts the item roulette and counts a
								// pickup, ending the race in mode 6.
								if (kind == 5) kartAmmo[kart]++;
								if (kind == 1) {
									kartScore[kart] += 500;
									kartAmmo[kart]++;
									if (raceMode == 5) {
										if (kart == playerIndex) {
											canvas.hud.phase = 3;
											canvas.hud.phaseTicks = 0;
										} else damageKart(kart, 10000);
									}
								}
								if (kind == 2) {
									kartScore[kart] += 50;
									kartHealth[kart] += 15;
									if (kartHealth[kart] > 100) kartHealth[kart] = 100;
								}
								if (kind == 3) {
									kartBoostTimer[kart] = 120;
									kartScore[kart] += 50;
								}
								if (kind == 4) {
									kartPos[kart][5] = 0;
									if (kartImmuneTimer[kart] <= 0) damageKart(kart, 30);
								}
								if (kind == 0) {
									kartHasItem[kart] = true;
									itemState[kart] = 25;
									itemType[kart] = canvas.random(10);
									kartPickups[kart]++;
									kartScore[kart] += 50;
									if (raceMode == 6) {
										if (kart == playerIndex) {
											canvas.hud.phase = 3;
											canvas.hud.phaseTicks = 0;
										} else damageKart(kart, 10000);
									}
								}
								if (kart == playerIndex) {
									if (kind == 4) playCue(0);
									else playCue(2);
								}
								// Setting bit 7 marks the pickup taken. updateFrame may restore it
								// later.
								trackData[offset + kindSlot] |= 128;
							} else if (raceMode == 9 && kind == 6 && kart == playerIndex) {
								canvas.hud.seconds -= 7;
								if (canvas.hud.seconds < 0) {
									canvas.hud.seconds += 60;
									canvas.hud.minutes--;
									if (canvas.hud.minutes < 0) {
										canvas.hud.minutes = 0;
										canvas.hud.seconds = 0;
										canvas.hud.hundredths = 0;
										canvas.hud.phase = 3;
										canvas.hud.phaseTicks = 0;
									}
								}
								trackData[offset + kindSlot] |= 128;
							}
						}
					}
				}
			}
			boolean jumping = false;
			int grounded = 1;
			if (kartJump[kart][0] != 0 || kartState[kart] == 2) grounded = 0;
			// Flying into a structure at height 120 or more stuns the kart for 60 landed frames,
			// stops it and costs 2. An arc angle below 90 << 8 is mirrored to 180 minus it, so the
			// kart is already on the falling half.
			if (trackData[offset + 5] != -1 && kartState[kart] != 2 && kartJump[kart][0] >= 120) {
				kartState[kart] = 1;
				kartStateTimer[kart] = 60;
				kartPos[kart][5] = 0;
				if (kartJump[kart][5] < 23040) kartJump[kart][5] = 46080 - kartJump[kart][5];
				if (kartImmuneTimer[kart] <= 0) damageKart(kart, 2);
				if (kart == playerIndex) canvas.onPlayerHit();
			}
			// A stunned kart keeps following its arc, and the stun timer counts only once it is
			// down.
			if (kartState[kart] == 1) {
				moveKart(kartJump[kart], 2, false, false, false, 0, 0, 0);
				if (kartJump[kart][0] == 0) {
					kartStateTimer[kart]--;
					if (kartStateTimer[kart] <= 0) kartState[kart] = 0;
				}
			} else if (kartState[kart] == 0 || kartState[kart] == 2) {
				// The bob phase advances by speed >> 8 plus 10 per frame.
				kartStateTimer[kart] += (kartPos[kart][5] >> 8) + 10;
				// A jump starts only from height exactly 0 and scores 30.
				if (grounded == 1 && jump) {
					kartScore[kart] += 30;
					jumping = true;
				}
				// Jump height and arc step depend on speed. At top speed the height is 70 and the
				// step 1536 (6 per frame, 30 frames over 180). At rest the height is 10 and the
				// step 2304 (9 per frame, 20 frames).
				int baseJump = 60;
				int baseArc = 2304;
				int jumpHeight = (baseJump * kartPos[kart][5]) / kartPos[kart][3];
				jumpHeight += 10;
				int arcStep = baseArc - ((768 * kartPos[kart][5]) / kartPos[kart][3]);
				moveKart(kartJump[kart], 2, jumping, false, false, jumpHeight, arcStep, 0);
				boolean steerLeft = false;
				boolean steerRight = false;
				if (left) steerLeft = true;
				else if (right) steerRight = true;
				// Sideways pull is the sine of the bend reached so far in the segment, times speed
				// over kartMass. It is filtered as 12/16 of the old value plus 4/16 of the new,
				// and forced to zero at a standstill.
				int bendAngle = (segmentPos * trackData[offset]) / tileSize;
				int pull = (RacerCanvas.sine(bendAngle) * kartPos[kart][5]) / kartMass[kart];
				int drift = ((kartDrift[kart] * 12) >> 4) + ((pull * 4) >> 4);
				if (kartPos[kart][5] == 0) drift = 0;
				kartDrift[kart] = drift;
				// Hitting a road edge costs 1 above half speed and trims speed to 14/16 above a
				// third.
				if (moveKart(kartSide[kart], 1, steerLeft, steerRight, false, halfWidth, drift, 0)) {
					if (kartPos[kart][5] > (kartPos[kart][3] / 2) && kartImmuneTimer[kart] <= 0) damageKart(kart, 1);
					if (kartPos[kart][5] > (kartPos[kart][3] / 3)) kartPos[kart][5] = (kartPos[kart][5] * 14) >> 4;
				}
			}
			if (kartState[kart] != 2) {
				if (kartSide[kart][0] > 0) kartLeftFrames[kart]++;
				else kartRightFrames[kart]++;
			}
		}
		// Ranking runs only in HUD phase 2. Dead racers take the worst places first. Live racers
		// are keyed by lap * 24000 plus position units, and the highest key gets the best
		// remaining place. Finished karts keep their place.
		if (canvas.hud.phase == 2) {
			int lapLength = trackSpan >> 8;
			int count = 0;
			int lastPlace = kartCount;
			for (int kart = 0; kart < kartCount; kart++) {
				if (kartState[kart] != 2) {
					if (kartHealth[kart] > 0) {
						rankOrder[count] = kart;
						rankKey[count] = kartLap[kart] * lapLength + (kartPos[kart][0] >> 8);
						count++;
					} else {
						// Dead karts are placed from kartCount downward, in index order, on every
						// frame.
						kartPlace[kart] = lastPlace--;
					}
				}
			}
			// Insertion sort from the end leaves keys ascending. With four karts, one dead, and
			// live keys 100, 300, 200, the dead kart takes place 4 and the others get 3, 1 and 2.
			for (int idx = count - 2; idx >= 0; idx--) {
				int slot = idx;
				int key = rankKey[idx];
				int kart = rankOrder[idx];
				for (; slot < count - 1 && key > rankKey[slot + 1]; slot++) {
					rankKey[slot] = rankKey[slot + 1];
					rankOrder[slot] = rankOrder[slot + 1];
				}
				rankKey[slot] = key;
				rankOrder[slot] = kart;
			}
			// playerRankPrev is sampled before the new places are written.
			if ((frameCount & 15) == 0) playerRankPrev = kartPlace[playerIndex];
			for (int idx = 0; idx < count; idx++) kartPlace[rankOrder[idx]] = lastPlace - idx;
			// In mode 10, losing a place since the sample ends the race. Each place gained scores
			// 50, one per frame as the sample catches up.
			if (canvas.hud.phase == 2 && canvas.hud.phaseTicks > 20 && raceMode == 10) {
				if (playerRankPrev < kartPlace[playerIndex]) {
					canvas.hud.phase = 3;
					canvas.hud.phaseTicks = 0;
				}
				if (playerRankPrev > kartPlace[playerIndex]) {
					kartScore[playerIndex] += 50;
					playerRankPrev--;
				}
			}
		}
	}

	/**
	 * Plays one of four sounds, and only when sound is on and soundMode is 2.
	 */
	private void playCue(int cue) {
		if (canvas.soundOn && canvas.soundMode == 2) {
			if (cue == 0) canvas.explosionSound.play();
			if (cue == 1) canvas.hitSound.play();
			if (cue == 2) canvas.pickupSound.play();
			if (cue == 3) canvas.powerUpSound.play();
		}
	}

	/**
	 * Recomputes the top speed startRace gives the player for a car and returns its 40% or 70%
	 * point in kartStat 3's units. type indexes the stat tables directly.
	 */
	public static int speedBandLimit(boolean low, int type) {
		int base = 4 * 1344;
		int speed = (base * 15) / 16 + base * RacerCanvas.CAR_TOP_SPEED[type] / 12 / 16;
		if (low) return ((speed * 40) / 100) >> 5;
		else return ((speed * 70) / 100) >> 5;
	}

	/**
	 * Advances the race one tick: start-boost check, projectiles then karts, camera follow, wave,
	 * pickup respawn and the mode 8 zap. The next tick's hit tests read screen positions recorded
	 * by drawScene.
	 */
	public void updateFrame() {
		// Pressing accelerate before phase tick 2 forfeits the start boost, and so does releasing
		// it between ticks 5 and 10. Holding it through tick 9 gives 120 boost frames.
		if (canvas.hud.phaseTicks < 2) {
			if (canvas.accelKey) startBoostReady = false;
		} else if (canvas.hud.phaseTicks >= 5 && canvas.hud.phaseTicks <= 10) {
			if (!canvas.accelKey) startBoostReady = false;
			if (canvas.hud.phaseTicks == 9 && startBoostReady) {
				kartBoostTimer[playerIndex] = 120;
				canvas.hud.boostTimer = 20;
			}
		}
		frameCount++;
		int trackSpan = tileSize * trackLength << 8;
		int halfWidth = 1024;
		updateProjectiles(halfWidth, trackSpan);
		updateKarts(halfWidth, trackSpan, false);
		cameraLateral = ((cameraLateral * 10) >> 4) + ((kartSide[playerIndex][0] * 8) >> 4);
		cameraPos = (kartPos[playerIndex][0] >> 8) - ((3 * tileSize) >> 2);
		// Camera height eases toward the target plus half the player's jump. Each frame it keeps
		// 10/16 of the current value and adds 6/16 of the goal.
		cameraHeightCur = ((cameraHeightCur * 10) >> 4) + (((cameraHeightTarget + (kartJump[playerIndex][0] >> 1)) * 6) >> 4);
		int wrapLen = tileSize * trackLength;
		if (cameraPos < 0) cameraPos += wrapLen;
		if (cameraPos >= wrapLen) cameraPos -= wrapLen;
		// The wave runs from -360 in steps of 32 until it passes 1120, which takes 47 frames.
		if (waveActive) {
			wavePhase += waveSpeed;
			if (wavePhase > (tileSize * 14)) waveActive = false;
		}
		setCameraPos(cameraPos);
		canvas.updateParticles();
		// Every 16 frames, taken pickups get a fresh lane and come back on segments away from all
		// live karts. A kart on segment k blocks segments k - 7 to k + 14. The scan starts at -14
		// so that karts near segment 0 also block the end of the lap.
		if ((frameCount & 15) == 0) {
			int clearance = 15;
			for (int seg = -14; seg < trackLength; seg++) {
				int ahead = seg + 7;
				if (ahead < 0) ahead += trackLength;
				if (ahead >= trackLength) ahead -= trackLength;
				int aheadOffset = ahead * 13;
				for (int kart = 0; kart < kartCount; kart++) if (kartHealth[kart] > 0 && kartSegment[kart] == aheadOffset) clearance = -7;
				if (clearance > 14) {
					int wrapped = seg;
					if (wrapped < 0) wrapped += trackLength;
					if (wrapped >= trackLength) wrapped -= trackLength;
					int offset = wrapped * 13;
					int pickup = trackData[offset + 8] & 255;
					// 255 is the -1 no-pickup byte, which also has bit 7 set, so it is excluded.
					if ((pickup & 128) != 0 && pickup != 255) {
						trackData[offset + 9] = ((byte) canvas.random(127));
						trackData[offset + 8] = ((byte) (pickup & 127));
					}
				}
				clearance++;
			}
		}
		// Mode 8 zap: while attackTimer runs from -1 to -9, the grounded, non-immune player takes
		// 2 per frame, then the timer rearms.
		if (raceMode == 8 && canvas.hud.phase == 2) {
			attackTimer--;
			if (attackTimer < 0) {
				if (kartJump[playerIndex][0] == 0 && kartImmuneTimer[playerIndex] <= 0) damageKart(playerIndex, 2);
				if (attackTimer < -8) attackTimer = 100 + canvas.random(200);
			}
		}
	}

	/**
	 * Scan-fills a triangle with the current colour. It sorts the vertices by y, then walks the
	 * long edge 0-2 against edge 0-1 and then edge 1-2 in 16.16 steps, drawing spans inclusive of
	 * both ends. The bottom row y2 is not drawn. Vertices (0,0), (4,4), (0,4) fill x 0..0, 0..1,
	 * 0..2 and 0..3 on rows 0 to 3.
	 */
	public void fillTriangle(Graphics graphics, int x0, int y0, int x1, int y1, int x2, int y2) {
		if (y0 > y1) {
			int tx = x1;
			int ty = y1;
			x1 = x0;
			y1 = y0;
			x0 = tx;
			y0 = ty;
		}
		if (y1 > y2) {
			int tx = x2;
			int ty = y2;
			x2 = x1;
			y2 = y1;
			x1 = tx;
			y1 = ty;
		}
		if (y0 > y1) {
			int tx = x1;
			int ty = y1;
			x1 = x0;
			y1 = y0;
			x0 = tx;
			y0 = ty;
		}
		int dx01 = x1 - x0 << 16;
		int dx02 = x2 - x0 << 16;
		int dx12 = x2 - x1 << 16;
		int h01 = y1 - y0;
		int h02 = y2 - y0;
		int h12 = y2 - y1;
		int longEdge = x0 << 16;
		int shortStep;
		int shortEdge;
		// A flat top (y0 == y1) starts the short edge at x1 and skips the upper half.
		if (h01 != 0) {
			shortStep = dx01 / h01;
			shortEdge = longEdge;
		} else {
			shortStep = 0;
			shortEdge = x1 << 16;
		}
		int longStep;
		if (h02 != 0) longStep = dx02 / h02;
		else longStep = 0;
		int lowerStep;
		if (h12 != 0) lowerStep = dx12 / h12;
		else lowerStep = 0;
		while (h01 > 0) {
			int a = longEdge >> 16;
			int b = shortEdge >> 16;
			if (b > a) {
				graphics.fillRect(a, y0, b - a + 1, 1);
			} else {
				graphics.fillRect(b, y0, a - b + 1, 1);
			}
			longEdge += longStep;
			shortEdge += shortStep;
			h01--;
			y0++;
		}
		while (h12 > 0) {
			int a = longEdge >> 16;
			int b = shortEdge >> 16;
			if (b > a) {
				graphics.fillRect(a, y0, b - a + 1, 1);
			} else {
				graphics.fillRect(b, y0, a - b + 1, 1);
			}
			longEdge += longStep;
			shortEdge += lowerStep;
			h12--;
			y0++;
		}
	}

	/**
	 * Draws a jagged white line across width pixels at baseline y, optionally over edge caps.
	 * Segment length is viewWidth / (16 + 8 * scale): 15 pixels at view width 240 and scale 0, so
	 * a 60-pixel bolt has 4 segments. rising grows the jag amplitude from 0 to full; otherwise it
	 * shrinks from full and starts at mid-height.
	 */
	private void drawBolt(Graphics graphics, int x, int y, int width, int height, int scale, boolean rising,
			boolean withEdges) {
		int segmentLength = viewWidth / (16 + (scale << 3));
		if (withEdges) {
			int left = x;
			int top = y - height;
			int halfEdge = edgeImage.getWidth() >> 1;
			int edgeHeight = edgeImage.getHeight();
			// Each cap is at most half the edge image. The middle is tiled only when both caps are
			// full size.
			int capWidth = width >> 1;
			if (capWidth > halfEdge) capWidth = halfEdge;
			graphics.setClip(left, top, capWidth, edgeHeight);
			graphics.drawImage(edgeImage, left, top, 20);
			graphics.setClip((left + width) - capWidth, top, capWidth, edgeHeight);
			graphics.drawImage(edgeImage, (left + width) - edgeImage.getWidth(), top, 20);
			if (capWidth == halfEdge) {
				int fillX = left + halfEdge;
				int fillEnd = fillX + width - (halfEdge << 1);
				int tile = edgeImage.getWidth() / 3;
				for (; fillX < fillEnd; fillX += tile) {
					int tileWidth = tile;
					if ((fillX + tile) >= fillEnd) tileWidth = fillEnd - fillX;
					graphics.setClip(fillX, top, tileWidth, edgeHeight);
					// Drawing one tile to the left puts the image's middle third inside the clip.
					graphics.drawImage(edgeImage, fillX - tile, top, 20);
				}
			}
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setColor(0xffffff);
		int segments = width / segmentLength;
		int stepX = width << 8;
		// A width shorter than one segment length still draws one segment.
		if (segments != 0) stepX /= segments;
		else segments = 1;
		int lastX = x;
		int lastY = y;
		int posX = x << 8;
		int amplitude;
		int amplitudeStep;
		if (rising) {
			amplitude = 0;
			amplitudeStep = 65535 / segments;
		} else {
			amplitude = 65535;
			amplitudeStep = -65535 / segments;
			lastY -= height >> 1;
		}
		while (segments > 0) {
			posX += stepX;
			segments--;
			int nextX = (posX + canvas.random(stepX >> 4)) >> 8;
			int nextY;
			// The last point lands exactly at the end, at mid-height.
			if (segments == 0) {
				nextY = y - (height >> 1);
				nextX = posX >> 8;
			} else {
				nextY = y - canvas.random((height * amplitude) >> 16);
			}
			graphics.drawLine(lastX, lastY, nextX, nextY);
			lastX = nextX;
			lastY = nextY;
			amplitude += amplitudeStep;
		}
	}

	/**
	 * Draws one frame. It sorts the live karts and picks homing targets. Then, for each of the 14
	 * visible segments from the farthest in, it projects the row's near edge and draws scenery,
	 * pickup, mine, structure or curbs, road scanlines, and any shells, missiles and karts between
	 * that edge and the previous, farther one. It records screen positions for the next update and
	 * also stuns karts caught by a wave. Bursts, break-apart karts, particles, explosions and the
	 * minimap are drawn on top.
	 */
	public void drawScene(Graphics graphics) {
		int visible = 0;
		// Keys are MAX_VALUE minus position, so the ascending sort puts the kart furthest along
		// the lap first. kartFrame is reset so undrawn karts report -1.
		for (int kart = 0; kart < kartCount; kart++) if (kartHealth[kart] > 0) {
			rankOrder[visible] = kart;
			rankKey[visible] = Integer.MAX_VALUE - kartPos[kart][0];
			kartFrame[kart] = -1;
			visible++;
		}
		for (int idx = visible - 2; idx >= 0; idx--) {
			int slot = idx;
			int key = rankKey[idx];
			int kart = rankOrder[idx];
			for (; slot < visible - 1 && key > rankKey[slot + 1]; slot++) {
				rankKey[slot] = rankKey[slot + 1];
				rankOrder[slot] = rankOrder[slot + 1];
			}
			rankKey[slot] = key;
			rankOrder[slot] = kart;
		}
		// A kart holding a ready item 2 targets the kart listed just before it, the next one
		// further along the lap regardless of laps. The first in the list targets nobody.
		for (int kart = 0; kart < kartCount; kart++) {
			int target = -1;
			if (kartHealth[kart] > 0 && kartState[kart] != 2 && kartHasItem[kart] && itemState[kart] == 0
					&& itemType[kart] == 2) {
				for (int idx = 0; idx < visible; idx++) if (rankOrder[idx] == kart) {
					if (idx > 0) target = rankOrder[idx - 1];
					break;
				}
			}
			kartTarget[kart] = target;
			if (target != -1) kartLastTarget[kart] = target;
		}
		int anchor = 20;
		int stripHeight = (imageHeight / 8) >> 1;
		graphics.setClip(0, 0, viewWidth, viewHeight);
		// scroll is the camera's negative offset into its segment, so rows slide smoothly. Bend
		// and pitch start with that fraction of the first segment plus the visible totals.
		int scroll = -(cameraPos % tileSize);
		int bendOffset = scroll * trackData[segmentStarts[0]];
		int pitchOffset = scroll * trackData[segmentStarts[0] + 1];
		int bend = bendOffset / tileSize;
		int pitch = pitchOffset / tileSize;
		int curBend = bend + cameraX;
		int curPitch = pitch + cameraY;
		int centerX = viewWidth << 7;
		int prevWidth = 0;
		int prevY = 0;
		int prevX = 0;
		int prevScale = 0;
		// depth starts at the far edge of the farthest row and drops by one segment per row.
		int depth = scroll + tileSize * segmentStarts.length;
		int wave = wavePhase;
		int length = segmentStarts.length;
		// stripe picks the rows that show the curb stripe. It starts from frameCount / 2, so the
		// stripe moves along the road.
		int stripe = (frameCount >> 1) % length;
		// row counts down from 14 to 0. The first pass only projects the far edge, and each later
		// pass draws the segment between the previous, farther edge and this one.
		for (int row = length; row >= 0; row--) {
			int distance = depth;
			if (distance < minDepth) distance = minDepth;
			// pitchSin and pitchCos rotate the row's distance and height by the camera pitch minus
			// the climb so far.
			int pitchSin = RacerCanvas.sine(180 + cameraPitch - curPitch);
			int pitchCos = RacerCanvas.sine(90 + cameraPitch - curPitch);
			int lift = 0;
			int overWave = 0;
			// During the wave, each row gets a lift of sine(wave) times an envelope that peaks at
			// row 8 (14 * waveHeight) and falls on either side, divided by the row count. wave
			// advances waveRowStep per row, so the bump travels along the road.
			if (waveActive) {
				if (wave > 0 && wave < 360) {
					int waveRow = row - 1;
					if (waveRow < 0) waveRow = 0;
					int waveIndex = waveRow << 1;
					if (waveIndex >= length) waveIndex = length * 2 - waveIndex;
					int amplitude = waveIndex * waveHeight;
					lift = ((RacerCanvas.sine(wave) * amplitude) >> 8) / length;
				}
				if (lift > (waveHeight >> 2)) overWave = 1;
			}
			int height = lift - cameraHeightCur;
			int viewZ = distance * pitchCos - height * pitchSin;
			int viewY = distance * pitchSin + height * pitchCos;
			int divisor = viewZ >> 4;
			if (divisor == 0) divisor = 1;
			// Perspective scale 409600/(z/16); depth stops at minDepth so the divisor stays large.
			int scale = 409600 / divisor;
			// screenY is measured from the middle of the view. roadX adds the camera's lateral
			// shift and the bend's sideways offset, in 8.8 pixels.
			int screenY = (viewHeight >> 1) - ((viewY * scale) >> 16);
			int bendSin = RacerCanvas.sine(curBend);
			int roadWidth = projectionScale * scale;
			int roadX = centerX + ((cameraLateral * scale) >> 4) + ((distance * bendSin) >> 2);
			if (row != segmentStarts.length) {
				int seg = segmentStarts[row];
				int lineY = prevY;
				int width = prevWidth;
				// Per-scanline steps from the far edge down to this row's line. Widths and edges
				// stay in 8.8.
				int widthStep = screenY - lineY;
				int xStep = roadX - prevX;
				if (widthStep > 0) {
					xStep /= widthStep;
					widthStep = (roadWidth - prevWidth) / widthStep;
				}
				int bottom = screenY;
				if (bottom >= viewHeight) bottom = viewHeight;
				byte palette = trackData[seg + 2];
				int edge = prevX - (prevWidth >> 1);
				int edgeStep = xStep - (widthStep >> 1);
				// Rows above minScreenY are skipped; width and edge move forward to match.
				if (lineY < minScreenY) {
					int skip = minScreenY - lineY;
					width += (skip * widthStep);
					edge += (skip * edgeStep);
					lineY = minScreenY;
				}
				// The fog colour is picked by the road width at the far edge, less groundMargin,
				// so narrow distant rows read from low indexes of the fog ramp.
				int colorIndex = width >> 8;
				if (colorIndex > groundMaxX) colorIndex = groundMaxX;
				int fogRow = colorIndex - groundMargin;
				if (fogRow < 0) fogRow = 0;
				// Scenery sits outside each road edge at the far edge, sized 512 times that edge's
				// perspective scale over 256.
				byte leftScenery = trackData[seg + 6];
				if (leftScenery != -1) {
					int size = (512 * prevScale) >> 8;
					graphics.setClip(0, 0, viewWidth, viewHeight);
					scenerySprites.setScaleFixed(leftScenery, size);
					int sceneryX = (edge >> 8) - scenerySprites.frameWidth(leftScenery);
					int sceneryY = prevY - (scenerySprites.frameHeight(leftScenery) >> 1);
					scenerySprites.drawFrameTransformed(graphics, sceneryX, sceneryY, leftScenery, 1);
				}
				byte rightScenery = trackData[seg + 7];
				if (rightScenery != -1) {
					int size = (512 * prevScale) >> 8;
					graphics.setClip(0, 0, viewWidth, viewHeight);
					scenerySprites.setScaleFixed(rightScenery, size);
					int sceneryY = prevY - (scenerySprites.frameHeight(rightScenery) >> 1);
					scenerySprites.drawFrameTransformed(graphics, (edge + width) >> 8, sceneryY, rightScenery, 0);
				}
				// A pickup is drawn only if bit 7 is clear. Lane 0 lands at the left edge and 127
				// at the right, raised pickups are lifted by 40 * scale / 128, and the size bucket
				// is 0 to 3 for scale above 240, above 120, above 70, or less.
				byte pickup = trackData[seg + 8];
				if ((pickup & 128) == 0) {
					int frame = pickup & 127;
					byte lane = trackData[seg + 9];
					int edgeX = edge >> 8;
					int roadW = width >> 8;
					int spriteW = pickupSprite.frameWidth(0);
					int spriteH = pickupSprite.frameHeight(0);
					int itemX = edgeX + (((roadW - spriteW) * lane) >> 7);
					int itemY = prevY - spriteH;
					if (trackData[seg + 12] != 0) itemY -= ((40 * prevScale) >> 7);
					int size;
					if (prevScale > 240) size = 0;
					else if (prevScale > 120) size = 1;
					else if (prevScale > 70) size = 2;
					else size = 3;
					graphics.setClip(itemX, itemY, spriteW, spriteH);
					// A sheet with more than seven frames holds seven kinds per size bucket.
					if (pickupSprite.frames.length > 7) frame += (7 * size);
					pickupSprite.drawFrame(graphics, itemX, itemY, frame);
					// The row's slots record where the pickup was drawn, or -1, so updateKarts can
					// start a burst there.
					pickupScreenX[row] = itemX;
					pickupScreenY[row] = itemY;
					pickupFrame[row] = size;
				} else pickupScreenX[row] = -1;
				byte mine = trackData[seg + 11];
				if (mine != -1) {
					int edgeX = edge >> 8;
					int roadW = width >> 8;
					int spriteW = spikeSprite.frameWidth(0);
					int spriteH = spikeSprite.frameHeight(0);
					int mineX = edgeX + (((roadW - spriteW) * mine) >> 7);
					int mineY = prevY - spriteH;
					int size;
					if (prevScale > 240) size = 0;
					else if (prevScale > 120) size = 1;
					else if (prevScale > 70) size = 2;
					else size = 3;
					graphics.setClip(mineX, mineY, spriteW, spriteH);
					graphics.setClip(mineX, mineY, spriteW, spriteH);
					spikeSprite.drawFrame(graphics, mineX, mineY, size);
					mineScreenX[row] = mineX;
					mineScreenY[row] = mineY;
					mineSize[row] = size;
				} else mineScreenX[row] = -1;
				int fog = groundFog[palette][fogRow];
				int fogAlpha = (fog >> 24) & 0xff;
				int fogRed = (fog >> 16) & 0xff;
				int fogGreen = (fog >> 8) & 0xff;
				int fogBlue = fog & 0xff;
				// Structure 3 draws the white checkered banner, then falls through to plain curbs.
				byte structure = trackData[seg + 5];
				if (structure == 3) {
					int bannerHeight = (80 * prevScale) >> 8;
					int postHeight = (160 * prevScale) >> 8;
					int postWidth = (15 * prevScale) >> 8;
					graphics.setClip(0, 0, viewWidth, viewHeight);
					graphics.setColor(0xffffff);
					int leftX = edge >> 8;
					int rightX = leftX + (width >> 8);
					int postTop = prevY - postHeight;
					int bannerX = leftX - postWidth;
					int bannerWidth = (rightX - bannerX) + postWidth;
					graphics.fillRect(bannerX, postTop, postWidth, postHeight);
					graphics.fillRect(rightX, postTop, postWidth, postHeight);
					int bannerY = postTop - bannerHeight;
					graphics.fillRect(bannerX, bannerY, bannerWidth, bannerHeight);
					graphics.setColor(0);
					int checker = bannerWidth >> 2;
					bannerX++;
					for (int idx = 0; idx < 2; idx++) {
						graphics.fillRect(bannerX, bannerY, checker, bannerHeight >> 1);
						int nextX = bannerX + checker;
						graphics.fillRect(nextX, bannerY + bannerHeight - (bannerHeight >> 1), checker, bannerHeight >> 1);
						bannerX = nextX + checker;
					}
					structure = -1;
				}
				// Structures 0 and 2 draw fogged posts and a top beam in colour byte 3, then fall
				// through to curbs. Structure 1 draws walls and a roof spanning the far and near
				// edges, with no curbs.
				if (structure == 0) {
					int postWidth = (80 * prevScale) >> 8;
					int postHeight = (160 * prevScale) >> 8;
					int base = trackColors[trackData[seg + 3]];
					int baseRed = (base >> 16) & 0xff;
					int baseGreen = (base >> 8) & 0xff;
					int baseBlue = base & 0xff;
					int red = baseRed + (((fogRed - baseRed) * fogAlpha) >> 8);
					int green = baseGreen + (((fogGreen - baseGreen) * fogAlpha) >> 8);
					int blue = baseBlue + (((fogBlue - baseBlue) * fogAlpha) >> 8);
					graphics.setClip(0, 0, viewWidth, viewHeight);
					graphics.setColor((red << 16) | (green << 8) | blue);
					int leftX = edge >> 8;
					int rightX = leftX + (width >> 8);
					int postTop = prevY - postHeight;
					graphics.fillRect(leftX - postWidth, postTop, postWidth, postHeight);
					graphics.fillRect(rightX, postTop, postWidth, postHeight);
					graphics.fillRect(leftX - postWidth, postTop - postWidth, (rightX - leftX) + postWidth * 2, postWidth);
					structure = -1;
				} else if (structure == 1) {
					int wallNear = (80 * prevScale) >> 8;
					int wallFar = (80 * scale) >> 8;
					int tallNear = (160 * prevScale) >> 8;
					int tallFar = (160 * scale) >> 8;
					int base = trackColors[trackData[seg + 3]];
					int baseRed = (base >> 16) & 0xff;
					int baseGreen = (base >> 8) & 0xff;
					int baseBlue = base & 0xff;
					int red = baseRed + (((fogRed - baseRed) * fogAlpha) >> 8);
					int green = baseGreen + (((fogGreen - baseGreen) * fogAlpha) >> 8);
					int blue = baseBlue + (((fogBlue - baseBlue) * fogAlpha) >> 8);
					graphics.setClip(0, 0, viewWidth, viewHeight);
					graphics.setColor((red << 16) | (green << 8) | blue);
					int leftX = edge >> 8;
					int farLeft = (roadX - (roadWidth >> 1)) >> 8;
					int rightX = leftX + (width >> 8);
					int farRight = farLeft + (roadWidth >> 8);
					// On the nearest row the walls extend to the bottom of the view.
					if (row == 0) {
						int wallTop = prevY - tallFar;
						graphics.fillRect(leftX - wallFar, wallTop, wallFar, viewHeight - wallTop);
						graphics.fillRect(rightX, wallTop, wallFar, viewHeight - wallTop);
					}
					if ((leftX - farLeft) >= 0) graphics.fillRect(farLeft, screenY - tallFar, leftX - farLeft, tallFar);
					if ((farRight - rightX) >= 0) graphics.fillRect(rightX, screenY - tallFar, farRight - rightX, tallFar);
					int roof = trackColors[trackData[seg + 4]];
					int roofRed = (roof >> 16) & 0xff;
					int roofGreen = (roof >> 8) & 0xff;
					int roofBlue = roof & 0xff;
					graphics.setColor(roofRed + (((fogRed - roofRed) * fogAlpha) >> 8) << 16
							| roofGreen + (((fogGreen - roofGreen) * fogAlpha) >> 8) << 8
							| roofBlue + (((fogBlue - roofBlue) * fogAlpha) >> 8));
					int farTop = screenY - tallFar;
					int nearTop = prevY - tallNear;
					// The roof fills between the two tops with triangles toward the far corners.
					// Which top bounds it depends on which is lower on screen.
					if (nearTop > farTop) {
						graphics.fillRect(leftX, farTop, rightX - leftX, nearTop - farTop);
						fillTriangle(graphics, farLeft, farTop, leftX, farTop, leftX, nearTop);
						fillTriangle(graphics, rightX, farTop, farRight, farTop, rightX, nearTop);
					} else {
						graphics.fillRect(leftX, nearTop - wallNear, rightX - leftX, farTop - nearTop);
						int farEdge = farTop - wallFar;
						int nearEdge = nearTop - wallNear;
						fillTriangle(graphics, farLeft, farEdge, leftX, farEdge, leftX, nearEdge);
						fillTriangle(graphics, rightX, farEdge, farRight, farEdge, rightX, nearEdge);
					}
				} else if (structure == 2) {
					int postWidth = (20 * prevScale) >> 8;
					int farPostWidth = (20 * scale) >> 8;
					int postHeight = (160 * prevScale) >> 8;
					int farPostHeight = (160 * scale) >> 8;
					int base = trackColors[trackData[seg + 3]];
					int baseRed = (base >> 16) & 0xff;
					int baseGreen = (base >> 8) & 0xff;
					int baseBlue = base & 0xff;
					int red = baseRed + (((fogRed - baseRed) * fogAlpha) >> 8);
					int green = baseGreen + (((fogGreen - baseGreen) * fogAlpha) >> 8);
					int blue = baseBlue + (((fogBlue - baseBlue) * fogAlpha) >> 8);
					graphics.setClip(0, 0, viewWidth, viewHeight);
					graphics.setColor((red << 16) | (green << 8) | blue);
					int leftX = edge >> 8;
					int rightX = leftX + (width >> 8);
					int postTop = prevY - postHeight;
					graphics.fillRect(leftX - postWidth, postTop, postWidth, postHeight);
					graphics.fillRect(rightX, postTop, postWidth, postHeight);
					graphics.fillRect(leftX - postWidth, postTop - postWidth, (rightX - leftX) + postWidth * 2, postWidth);
					structure = -1;
				}
				// Plain curbs are a fogged band along each edge, two triangles per side, in the
				// colours of bytes 3 and 4. On one row in 14, the stripe is added to the left curb
				// when cameraX - curBend > 5 and to the right curb when curBend - cameraX > 5.
				if (structure == -1) {
					graphics.setClip(0, 0, viewWidth, viewHeight);
					int curbNear = (30 * prevScale) >> 8;
					int curbFar = (30 * scale) >> 8;
					int base = trackColors[trackData[seg + 3]];
					int baseRed = (base >> 16) & 0xff;
					int baseGreen = (base >> 8) & 0xff;
					int baseBlue = base & 0xff;
					int red = baseRed + (((fogRed - baseRed) * fogAlpha) >> 8);
					int green = baseGreen + (((fogGreen - baseGreen) * fogAlpha) >> 8);
					int blue = baseBlue + (((fogBlue - baseBlue) * fogAlpha) >> 8);
					int leftX = edge >> 8;
					int farLeft = (roadX - (roadWidth >> 1)) >> 8;
					graphics.setColor((red << 16) | (green << 8) | blue);
					fillTriangle(graphics, leftX, prevY, leftX - curbNear, prevY - curbNear, farLeft, screenY);
					fillTriangle(graphics, farLeft - curbFar, screenY - curbFar, leftX - curbNear, prevY - curbNear, farLeft, screenY);
					if (stripe == 0 && (cameraX - curBend) > 5) {
						graphics.setColor(lineColor);
						fillTriangle(graphics, leftX - (curbNear >> 1), prevY - (curbNear >> 1), farLeft - curbFar, screenY - curbFar, farLeft, screenY);
					}
					int other = trackColors[trackData[seg + 4]];
					int otherRed = (other >> 16) & 0xff;
					int otherGreen = (other >> 8) & 0xff;
					int otherBlue = other & 0xff;
					int red2 = otherRed + (((fogRed - otherRed) * fogAlpha) >> 8);
					int green2 = otherGreen + (((fogGreen - otherGreen) * fogAlpha) >> 8);
					int blue2 = otherBlue + (((fogBlue - otherBlue) * fogAlpha) >> 8);
					int rightX = leftX + (width >> 8);
					int farRight = farLeft + (roadWidth >> 8);
					graphics.setColor((red2 << 16) | (green2 << 8) | blue2);
					fillTriangle(graphics, rightX, prevY, rightX + curbNear, prevY - curbNear, farRight, screenY);
					fillTriangle(graphics, farRight + curbFar, screenY - curbFar, rightX + curbNear, prevY - curbNear, farRight, screenY);
					if (stripe == 0 && (curBend - cameraX) > 5) {
						graphics.setColor(lineColor);
						fillTriangle(graphics, rightX + (curbNear >> 1), prevY - (curbNear >> 1), farRight + curbFar, screenY - curbFar, farRight, screenY);
					}
				}
				// Road scanlines: each screen line copies one row of the palette's ground strip,
				// picked by the line's width less groundMargin, halved. Lines wider than
				// groundMaxX are clipped to it and centred.
				if (prevY < viewHeight) {
					for (; lineY < bottom; lineY++) {
						int lineWidth = width >> 8;
						int lineX = edge >> 8;
						int clipped = lineWidth;
						if (clipped > groundMaxX) {
							lineX += (clipped - groundMaxX) >> 1;
							clipped = groundMaxX;
						}
						int visibleRow = clipped - groundMargin;
						if (visibleRow > 0) {
							int imageRow = visibleRow >> 1;
							int strip = imageRow / stripHeight;
							graphics.setClip(lineX, lineY, lineWidth, 1);
							graphics.drawImage(groundImages[palette][strip], lineX, lineY - imageRow + strip * stripHeight, anchor);
						}
						width += widthStep;
						edge += edgeStep;
					}
				}
				// Shells on this segment are projected at their own depth but at the row's height,
				// so that lateral ±1024 lands half a lane width to either side. Size buckets use
				// the same thresholds as pickups.
				for (int shell = 0; shell < shellCount; shell++) if (shellSegment[shell] == seg && shellTimer[shell] > 0) {
					int shellDepth = depth + ((shellY[shell] >> 8) % tileSize);
					if (shellDepth >= minDepth) {
						int shellZ = shellDepth * pitchCos - height * pitchSin;
						int shellViewY = distance * pitchSin + height * pitchCos;
						int shellDivisor = shellZ >> 4;
						if (shellDivisor == 0) shellDivisor = 1;
						int shellScale = 409600 / shellDivisor;
						int baseY = (viewHeight >> 1) - ((shellViewY * shellScale) >> 16);
						int laneWidth = (projectionScale * shellScale) >> 8;
						int centerLine = (centerX + ((cameraLateral * shellScale) >> 4) + ((shellDepth * bendSin) >> 2)) >> 8;
						int size;
						if (shellScale > 240) size = 0;
						else if (shellScale > 120) size = 1;
						else if (shellScale > 70) size = 2;
						else size = 3;
						int spriteW = shellSprite.frameWidth(0);
						int spriteH = shellSprite.frameHeight(0);
						int drawX = (centerLine - (((laneWidth - spriteW) * shellX[shell]) >> 11)) - (spriteW >> 1);
						int drawY = baseY - spriteH;
						graphics.setClip(drawX, drawY, spriteW, spriteH);
						shellSprite.drawFrame(graphics, drawX, drawY, size);
						// Recorded per row, for the explosion when a shell hits in the next
						// update.
						shellScreenX[row] = drawX;
						shellScreenY[row] = drawY;
						shellFrame[row] = size;
					}
				}
				for (int hazard = 0; hazard < hazardCount; hazard++) if (hazardSegment[hazard] == seg && hazardTimer[hazard] > 0) {
					int hazardDepth = depth + ((hazardY[hazard] >> 8) % tileSize);
					if (hazardDepth >= minDepth) {
						int hazardZ = hazardDepth * pitchCos - height * pitchSin;
						int hazardViewY = distance * pitchSin + height * pitchCos;
						int hazardDivisor = hazardZ >> 4;
						if (hazardDivisor == 0) hazardDivisor = 1;
						int hazardScaleValue = 409600 / hazardDivisor;
						int baseY = (viewHeight >> 1) - ((hazardViewY * hazardScaleValue) >> 16);
						int laneWidth = (projectionScale * hazardScaleValue) >> 8;
						int centerLine = (centerX + ((cameraLateral * hazardScaleValue) >> 4) + ((hazardDepth * bendSin) >> 2)) >> 8;
						int size;
						if (hazardScaleValue > 240) size = 0;
						else if (hazardScaleValue > 120) size = 1;
						else if (hazardScaleValue > 70) size = 2;
						else size = 3;
						int spriteW = missileSprite.frameWidth(0);
						int spriteH = missileSprite.frameHeight(0);
						int drawX = (centerLine - (((laneWidth - spriteW) * hazardX[hazard]) >> 11)) - (spriteW >> 1);
						int drawY = baseY - spriteH;
						graphics.setClip(drawX, drawY, spriteW, spriteH);
						missileSprite.drawFrame(graphics, drawX, drawY, size);
						hazardScreenX[row] = drawX;
						hazardScreenY[row] = drawY;
						hazardFrame[row] = size;
					}
				}
				// Karts on this segment are drawn in the order sorted above. The player always
				// uses size 0.
				for (int order = 0; order < visible; order++) {
					int kart = rankOrder[order];
					if (kartSegment[kart] == seg) {
						int kartDepth = depth + ((kartPos[kart][0] >> 8) % tileSize);
						if (kartDepth >= minDepth) {
							int pose = 0;
							int kartViewZ = kartDepth * pitchCos - height * pitchSin;
							int kartViewY = distance * pitchSin + height * pitchCos;
							int kartDivisor = kartViewZ >> 4;
							if (kartDivisor == 0) kartDivisor = 1;
							int kartScale = 409600 / kartDivisor;
							if (kartState[kart] == 0) {
								// A racing kart bobs by twice the sine of its bob phase.
								kartViewY += (RacerCanvas.sine(kartStateTimer[kart]) << 1);
							}
							int baseY = (viewHeight >> 1) - ((kartViewY * kartScale) >> 16);
							int laneWidth = (projectionScale * kartScale) >> 8;
							int centerLine = (centerX + ((cameraLateral * kartScale) >> 4) + ((kartDepth * bendSin) >> 2)) >> 8;
							int jumpOffset = (kartJump[kart][0] * kartScale) >> 9;
							int size;
							if (kartScale > 240) size = 0;
							else if (kartScale > 120) size = 1;
							else if (kartScale > 70) size = 2;
							else size = 3;
							if (kart == playerIndex) size = 0;
							Sprite sprite = kartFrames[kart][size];
							int spriteW = sprite.frameWidth(0);
							int spriteH = sprite.frameHeight(0);
							int drawX = (centerLine - (((laneWidth - spriteW) * kartSide[kart][0]) >> 11)) - (spriteW >> 1);
							// Karts are lifted by spriteH / (size + 4) and by height * scale /
							// 512.
							int drawY = baseY - (spriteH + spriteH / (size + 4)) - jumpOffset;
							if (kartRamTimer[kart] > 0) {
								int fade = 32;
								if (kartRamTimer[kart] < fade) fade = kartRamTimer[kart];
								else {
									int remaining = 200 - kartRamTimer[kart];
									if (remaining < fade) fade = remaining;
								}
								int edgeX = edge >> 8;
								int boltY = drawY + ((spriteH * 4) / 5);
								int boltHeight = (spriteH * 2) / 3;
								// Bolts run from the kart to each road edge and grow in over 32
								// frames at the start and end of the 200-frame ram.
								int gapLeft = drawX - edgeX;
								// fade 16 makes the left bolt span exactly the gap to the road
								// edge; fade 32 makes it twice as wide.
								int boltWidth = (gapLeft * fade) >> 4;
								drawBolt(graphics, edgeX + gapLeft - boltWidth, boltY, boltWidth, boltHeight, size, true, true);
								drawBolt(graphics, drawX + spriteW, boltY, ((edgeX + (width >> 8) - drawX - spriteW) * fade) >> 4,
										boltHeight, size, false, true);
							}
							kartScreenX[kart] = drawX;
							kartScreenY[kart] = drawY;
							kartFrame[kart] = size;
							graphics.setClip(drawX, drawY, spriteW, spriteH);
							// Pose 6 is in the air. Poses 1 and 2 are strong and slight positive
							// steering velocity (over 24 or 12 of the cap 48), and 4 and 3 the
							// same for negative. Pose 5 is stunned in the air, and 0 is everything
							// else.
							if (jumpOffset > 0) {
								pose = 6;
							} else {
								int steerLimit = kartSide[kart][3];
								int steerSpeed = kartSide[kart][5];
								if (steerSpeed > 0) {
									if (steerSpeed > (steerLimit >> 1)) pose = 1;
									else if (steerSpeed > (steerLimit >> 2)) pose = 2;
								} else {
									steerSpeed = -steerSpeed;
									if (steerSpeed > (steerLimit >> 1)) pose = 4;
									else if (steerSpeed > (steerLimit >> 2)) pose = 3;
								}
							}
							if (kartJump[kart][0] > 0 && kartState[kart] == 1) pose = 5;
							// Immune karts blink, skipped on four of every eight frames.
							if (kartImmuneTimer[kart] == 0 || (kartImmuneTimer[kart] & 7) < 4) sprite.drawFrame(graphics, drawX, drawY, pose);
							// The player's homing target gets a bobbing crosshair.
							if (kartTarget[playerIndex] == kart) {
								graphics.setClip(0, 0, viewWidth, viewHeight);
								targetSprite.setScaleFixed(0, 256);
								int markerX = drawX + ((spriteW - targetSprite.frameWidth(0)) >> 1);
								int bobX = markerX + (RacerCanvas.sine(canvas.frameCounter * 10) >> 5) - 4;
								int markerY = drawY + ((spriteH - targetSprite.frameHeight(0)) >> 1);
								int bobY = markerY + (RacerCanvas.sine((canvas.frameCounter * 11) + 147) >> 5) - 4;
								targetSprite.drawFrameTransformed(graphics, bobX, bobY, 0, 0);
							}
							// Autopilot shows a white gauge of the 300 frames. Otherwise a
							// boosting player shows a red gauge of 120.
							if (kartAutopilotTimer[kart] > 0) {
								int gaugeWidth = viewWidth >> 3;
								int gaugeHeight = 5;
								graphics.setClip(0, 0, viewWidth, viewHeight);
								graphics.setColor(0);
								graphics.drawRect(drawX + ((spriteW - gaugeWidth) >> 1), drawY + spriteH + 1, gaugeWidth, gaugeHeight);
								graphics.setColor(0xffffff);
								graphics.fillRect(drawX + ((spriteW - gaugeWidth) >> 1) + 1, drawY + spriteH + 2,
										(gaugeWidth - 1) * kartAutopilotTimer[kart] / 300, gaugeHeight - 1);
							} else if (kartBoostTimer[kart] > 0 && kart == playerIndex) {
								int gaugeWidth = viewWidth >> 3;
								int gaugeHeight = 5;
								graphics.setClip(0, 0, viewWidth, viewHeight);
								graphics.setColor(0);
								graphics.drawRect(drawX + ((spriteW - gaugeWidth) >> 1), drawY + spriteH + 1, gaugeWidth, gaugeHeight);
								graphics.setColor(0xff0000);
								graphics.fillRect(drawX + ((spriteW - gaugeWidth) >> 1) + 1, drawY + spriteH + 2,
										(gaugeWidth - 1) * kartBoostTimer[kart] / 120, gaugeHeight - 1);
							}
							// The health bar shows while the hit flash runs, and always over AI
							// karts in mode 2.
							if (kartHitFlash[kart] > 0 || raceMode == 2 && kart != playerIndex) {
								int gaugeWidth = viewWidth >> 3;
								int gaugeHeight = 4;
								graphics.setClip(0, 0, viewWidth, viewHeight);
								graphics.setColor(0);
								graphics.drawRect(drawX + ((spriteW - gaugeWidth) >> 1), drawY - 6, gaugeWidth, gaugeHeight);
								graphics.setColor(0xff0000);
								int health = kartHealth[kart];
								if (health > 100) health = 100;
								graphics.fillRect(drawX + ((spriteW - gaugeWidth) >> 1) + 1, drawY - 5, ((gaugeWidth - 1) * health) / 100,
										gaugeHeight - 1);
							}
							// Place badge: frame 0 over the player and the place number over
							// others.
							int placeX = drawX + ((spriteW - markerWidth) >> 1);
							int placeY = drawY - (markerFrameHeight << 1);
							int place;
							if (kart != playerIndex) place = kartPlace[kart];
							else place = 0;
							graphics.setClip(placeX, placeY, markerWidth, markerFrameHeight);
							graphics.drawImage(markerImage, placeX, placeY - (place * markerFrameHeight), 20);
							// Stars over a stunned kart cycle through three frames, one every two
							// ticks, with the offset shrunk for far karts.
							if (kartState[kart] == 1 && starsImage != null) {
								int starsDX = 10;
								int starsDY = -15;
								if (size > 1) {
									starsDX /= size;
									starsDY /= size;
								}
								int starsX = drawX + starsDX;
								int starsY = drawY + starsDY;
								int starsH = starsImage.getHeight() / 3;
								graphics.setClip(starsX, starsY, starsImage.getWidth(), starsH);
								graphics.drawImage(starsImage, starsX, starsY - ((frameCount >> 1) % 3) * starsH, 20);
							}
							// A wave lifting a row by more than a quarter of its range knocks
							// grounded karts on it into state 1.
							if (overWave == 1 && kartJump[kart][0] <= 20 && kartImmuneTimer[kart] <= 0) {
								kartState[kart] = 1;
								kartStateTimer[kart] = 70;
								kartJump[kart][0] = 0;
								damageKart(kart, 2);
							}
							// During the mode 8 zap the grounded player gets a bolt across the
							// road.
							if (attackTimer < 0 && kart == playerIndex && kartJump[playerIndex][0] == 0)
								drawBolt(graphics, edge >> 8, drawY + ((spriteH * 4) / 5), width >> 8, ((spriteH * 2) / 3), size, true,
										false);
						}
					}
				}
				// Bend and pitch drop by this segment's bytes before the next, nearer row.
				curBend -= trackData[seg];
				curPitch -= trackData[seg + 1];
			}
			prevX = roadX;
			prevScale = scale;
			prevY = screenY;
			prevWidth = roadWidth;
			depth -= tileSize;
			wave += waveRowStep;
			if (++stripe >= length) stripe = 0;
		}
		// Bursts split the sprite into four quarters that fly apart diagonally by (viewWidth +
		// viewHeight) * age / 50 pixels, reaching the full sum at age 50.
		for (int slot = 0; slot < pickupBurstCount; slot++) if (pickupBurstAge[slot] < 50) {
			int x = pickupBurstX[slot];
			int y = pickupBurstY[slot];
			int spriteW = pickupSprite.frameWidth(0);
			int spriteH = pickupSprite.frameHeight(0);
			int frame = pickupBurstKind[slot];
			if (pickupSprite.frames.length > 7) frame += (7 * pickupBurstSize[slot]);
			int halfW = spriteW >> 1;
			int halfH = spriteH >> 1;
			int spread = ((viewWidth + viewHeight) * pickupBurstAge[slot]) / 50;
			graphics.setClip(x - spread, y - spread, halfW, halfH);
			pickupSprite.drawFrame(graphics, x - spread, y - spread, frame);
			graphics.setClip((x + halfW) + spread, y - spread, halfW, halfH);
			pickupSprite.drawFrame(graphics, x + spread, y - spread, frame);
			graphics.setClip(x - spread, (y + halfH) + spread, halfW, halfH);
			pickupSprite.drawFrame(graphics, x - spread, y + spread, frame);
			graphics.setClip((x + halfW) + spread, (y + halfH) + spread, halfW, halfH);
			pickupSprite.drawFrame(graphics, x + spread, y + spread, frame);
		}
		for (int slot = 0; slot < mineBurstCount; slot++) if (mineBurstAge[slot] < 50) {
			int x = mineBurstX[slot];
			int y = mineBurstY[slot];
			int spriteW = spikeSprite.frameWidth(0);
			int spriteH = spikeSprite.frameHeight(0);
			int scaledTop = y - mineBurstSize[slot] * spriteH;
			int halfW = spriteW >> 1;
			int halfH = spriteH >> 1;
			int spread = ((viewWidth + viewHeight) * mineBurstAge[slot]) / 50;
			graphics.setClip(x - spread, y - spread, halfW, halfH);
			spikeSprite.drawFrame(graphics, x - spread, y - spread, 0);
			graphics.setClip((x + halfW) + spread, y - spread, halfW, halfH);
			spikeSprite.drawFrame(graphics, x + spread, y - spread, 0);
			graphics.setClip(x - spread, (y + halfH) + spread, halfW, halfH);
			spikeSprite.drawFrame(graphics, x - spread, y + spread, 0);
			graphics.setClip((x + halfW) + spread, (y + halfH) + spread, halfW, halfH);
			spikeSprite.drawFrame(graphics, x + spread, y + spread, 0);
		}
		// Dead karts break apart the same way where they were last drawn, after a three-frame
		// pause and over the next 47 frames.
		for (int kart = 0; kart < kartCount; kart++) if (kartDeathTimer[kart] > 0 && kartDeathTimer[kart] < 50 && kartFrame[kart] != -1) {
			int x = kartScreenX[kart];
			int y = kartScreenY[kart];
			Sprite sprite = kartFrames[kart][kartFrame[kart]];
			int spriteW = sprite.frameWidth(0);
			int spriteH = sprite.frameHeight(0);
			int halfW = spriteW >> 1;
			int halfH = spriteH >> 1;
			int progress = kartDeathTimer[kart] - 3;
			if (progress < 0) progress = 0;
			int spread = ((viewWidth + viewHeight) * progress) / 47;
			graphics.setClip(x - spread, y - spread, halfW, halfH);
			sprite.drawFrame(graphics, x - spread, y - spread, 0);
			graphics.setClip((x + halfW) + spread, y - spread, halfW, halfH);
			sprite.drawFrame(graphics, x + spread, y - spread, 0);
			graphics.setClip(x - spread, (y + halfH) + spread, halfW, halfH);
			sprite.drawFrame(graphics, x - spread, y + spread, 0);
			graphics.setClip((x + halfW) + spread, (y + halfH) + spread, halfW, halfH);
			sprite.drawFrame(graphics, x + spread, y + spread, 0);
		}
		canvas.drawParticles(graphics, 1);
		// Explosion slots with negative frames are still waiting and are not drawn.
		for (int slot = 0; slot < effectCount; slot++) if (effectFrame[slot] >= 0) {
			int x = effectX[slot];
			int y = effectY[slot];
			Sprite sprite = explosionSprites[effectKind[slot]];
			graphics.setClip(x, y, sprite.frameWidth(0), sprite.frameHeight(0));
			sprite.drawFrame(graphics, x, y, effectFrame[slot]);
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
		// The minimap is a square of viewWidth / 4 + viewWidth / 32 in the bottom-right corner;
		// view width 240 gives 67.
		int mapSize = ((viewWidth >> 2) + (viewWidth >> 5));
		int mapTop = viewHeight - mapSize;
		int mapLeft = viewWidth - mapSize;
		int pointCount = mapOutline.length / 3;
		int cursor = 0;
		int lastX = mapOutline[cursor++] + mapLeft;
		int lastY = mapOutline[cursor++] + mapTop;
		cursor++;
		graphics.setColor(0xffffff);
		// The outline is walked from point 0 through every point and back to point 0. Each segment
		// is drawn four times, offset by one pixel, for a two-pixel line. A black dot ends on
		// point 0.
		for (int point = 0; point < pointCount; point++) {
			int nextX = mapOutline[cursor++] + mapLeft;
			int nextY = mapOutline[cursor++] + mapTop;
			int segLength = mapOutline[cursor++];
			int fromX = lastX - 1;
			int toX = nextX - 1;
			int fromY = lastY - 1;
			int toY = nextY - 1;
			for (int pass = 0; pass < 2; pass++) {
				graphics.drawLine(fromX, lastY, toX, nextY);
				graphics.drawLine(lastX, fromY, nextX, toY);
				fromX++;
				fromY++;
				toX++;
				toY++;
			}
			lastX = nextX;
			lastY = nextY;
			if (cursor >= mapOutline.length) cursor = 0;
		}
		graphics.setColor(0);
		graphics.fillRect(lastX - 1, lastY - 1, 2, 2);
		int ranked = 0;
		// Track positions are scaled to outline length. mapLength 400 over a 24000-unit lap gives
		// mapScale 4 (400 * 256 / 24000, truncated), so position 12000 lands 187 along the
		// outline.
		int lapLength = trackLength * tileSize;
		int mapScale = (mapLength << 8) / lapLength;
		for (int kart = 0; kart < kartCount; kart++) if (kartHealth[kart] > 0 && kartState[kart] != 2) {
			rankOrder[ranked] = kart;
			int progress = (kartPos[kart][0] >> 8) * mapScale >> 8;
			rankKey[ranked] = progress;
			ranked++;
		}
		int playerX = -1;
		int playerY = -1;
		// Markers are sorted by progress and placed in one walk along the outline, interpolated
		// inside the segment each falls on. The player's marker is only recorded here and drawn
		// last, larger and green, so it sits on top.
		if (ranked > 0) {
			for (int idx = ranked - 2; idx >= 0; idx--) {
				int slot = idx;
				int key = rankKey[idx];
				int kart = rankOrder[idx];
				for (; slot < ranked - 1 && key > rankKey[slot + 1]; slot++) {
					rankKey[slot] = rankKey[slot + 1];
					rankOrder[slot] = rankOrder[slot + 1];
				}
				rankKey[slot] = key;
				rankOrder[slot] = kart;
			}
			int travelled = 0;
			int next = 0;
			int progress = rankKey[0];
			int startX = mapOutline[0] + mapLeft;
			int startY = mapOutline[1] + mapTop;
			int index = 3;
			for (int point = 0; point < pointCount; point++) {
				int endX = mapOutline[index++] + mapLeft;
				int endY = mapOutline[index++] + mapTop;
				int lengthIndex = index - 3;
				if (lengthIndex < 0) lengthIndex += mapOutline.length;
				int segLength = mapOutline[lengthIndex];
				index++;
				int reach = segLength + travelled;
				for (; progress >= travelled && progress <= reach; progress = rankKey[next]) {
					if (rankOrder[next] == playerIndex) graphics.setColor(0xff00);
					else graphics.setColor(0xff0000);
					int dx = endX - startX;
					int dy = endY - startY;
					int partX = dx * (progress - travelled);
					int partY = dy * (progress - travelled);
					int offX = partX / segLength;
					int offY = partY / segLength;
					int markX = offX + startX;
					int markY = offY + startY;
					if (rankOrder[next] == playerIndex) {
						playerX = markX;
						playerY = markY;
					} else {
						graphics.fillRect(markX - 2, markY - 2, 5, 5);
						graphics.setColor(0);
						graphics.drawRect(markX - 2, markY - 2, 4, 4);
					}
					if (++next >= ranked) break;
				}
				if (next >= ranked) break;
				travelled = reach;
				startX = endX;
				startY = endY;
				if (index >= mapOutline.length) index = 0;
			}
		}
		if (playerX != -1) {
			graphics.setColor(0xff00);
			graphics.fillRect(playerX - 3, playerY - 3, 7, 7);
			graphics.setColor(0);
			graphics.drawRect(playerX - 3, playerY - 3, 6, 6);
		}
	}

}
