/*
 * Builds and draws a 3D level screen. startLevelSession runs at the start of each level. It reads
 * the level's entries from CheatStore, builds the terrain and its bounds, creates the render
 * layers and the particle system, loads the player and an optional companion unit, and then snaps
 * the camera into place. Each paint call then eases the camera and updates markers, the shadow,
 * dust, ground lighting, visibility culling, status icons and sprite particles, renders all units
 * and layers, and finally lets the base screen draw 2D content on top. The instance is also the
 * listener for Element and AnimatedModel callbacks: it clamps physics points to minX..maxX and
 * traces them against the terrain. initSystems must create renderer2 before startLevelSession
 * runs, and every obtain() of a Vec2, Vec3 or Matrix3 is matched by a release() in the same
 * method.
 */
package game3d;

import unnamed.ParticleSystem;
import unnamed.RenderApi;
import unnamed.Element;
import unnamed.ElementVisitor;
import unnamed.AnimatedModel;
import unnamed.ActorListener;
import unnamed.GameLoop;
import unnamed.Matrix3;
import unnamed.Vec3;
import unnamed.CheatStore;
import unnamed.Rect;
import unnamed.Graphics2;
import unnamed.MathUtil;
import unnamed.Engine;
import unnamed.GameScreen;
import unnamed.Terrain;
import unnamed.Unit;
import unnamed.Vec2;
import unnamed.Platform;
import unnamed.Widget;

/** 3D game screen rendering the level, its units, the camera and particle effects. */
public class Game3d extends GameScreen implements ElementVisitor, ActorListener {

	/**
	 * 3D renderer created in initSystems; it is null before that, which is why setBounds and
	 * onDestroy check it.
	 */
	private RenderApi renderer2;
	/**
	 * Created on the first startLevelSession and reused by later levels; advanceTime and
	 * updateFrame check for null to cover frames before it exists.
	 */
	private ParticleSystem effects;
	private Unit player;
	/**
	 * smoothEye and smoothLook are what the renderer receives; eye and look are recomputed on
	 * every updateCamera call as targets that the smooth pair eases toward.
	 */
	private Vec3 smoothEye;
	private Vec3 eye;
	/**
	 * Fixed eye base for camera mode 3, captured only when the camera state changes and lifted
	 * above the terrain at that moment.
	 */
	private Vec3 pivot;
	private Vec3 smoothLook;
	private Vec3 look;
	/**
	 * Camera-state row of table 21 that was last applied; it is reset to 0 per level, so any other
	 * first state restarts the easing.
	 */
	private int lastState;
	/**
	 * Frames elapsed in the current eye and look easing; once a step reaches its duration, the
	 * smooth vector is copied directly from the target.
	 */
	private int eyeStep;
	private int lookStep;
	/**
	 * Counts updateCamera calls since the last state change and drives the rotation and sway of
	 * modes 4, 5 and 6.
	 */
	private int orbitAngle;
	/**
	 * Camera state, time of the last change (ms) and wait (ms) for the random idle camera used
	 * when not playing.
	 */
	private int idleTarget = 10;
	private long lastIdleTime;
	private long idleInterval;
	/**
	 * Number of marker rows; when it is 0, paint skips the marker update.
	 */
	private int markerCount;
	private int markerListId;
	private int markerModel;
	private int shadowModel;
	private int frameTimer;
	private int collisionGroup;
	private int collisionTarget;
	/**
	 * Layer with three vertices that paint toggles for the grounded, floating and sinking states
	 * respectively.
	 */
	private int statusModel;
	private int lastIndexA = -1;
	private int lastIndexB = -1;
	private int lastIndexC = -1;
	/**
	 * Set after the first paint binds renderer2 to the drawing surface, so the binding happens
	 * only once.
	 */
	private boolean surfaceBound;
	/**
	 * Data read from key 169; paint reads only its second half.
	 */
	private int[] groundHeights;
	/**
	 * Last lift applied to the eye to clear the terrain; it is averaged with the next lift so the
	 * correction builds up over frames.
	 */
	private int cameraLag;
	/**
	 * Compared in paint with frameLimit, which paint increments at its end, to decide between
	 * snapping and easing the camera.
	 */
	private int frameCount;

	/**
	 * Registers this instance as the Element and AnimatedModel listener before any model can call
	 * back, and allocates the camera vectors once so updateCamera only copies into them.
	 */
	public Game3d() {
		Element.setListener(this);
		AnimatedModel.setListener(this);
		Platform.instance = this;
		this.smoothEye = new Vec3();
		this.eye = new Vec3();
		this.pivot = new Vec3();
		this.smoothLook = new Vec3();
		this.look = new Vec3();
	}

	protected final void setupLevelSession(int difficulty, int levelIndex) {
		// Zeroing the last idle time makes the next idle-camera check pick a new random state at
		// once, because the elapsed time then exceeds any interval of at most 3000 ms.
		this.lastIdleTime = 0L;
		super.setupLevelSession(difficulty, levelIndex);
	}

	public final void startLevelSession(int levelIndex, int diff,
	                                        int vehicle, int rider) {
		// The base session starts first; the state below is rebuilt in dependency order: terrain,
		// then layers, particles, bounds and units, then the camera.
		super.startLevelSession(levelIndex, diff, vehicle, rider);

		// Reset state from previous level
		this.collisionTarget = -1;
		this.terrain = null;
		this.markerCount = 0;
		this.markerModel = -1;
		this.collisionGroup = -1;
		this.groundHeights = null;
		this.lastState = 0;
		// Layers from the previous level are cleared before this level's layers are pushed, so
		// they do not pile up.
		this.renderer2.clearLayers();

		// gb selects which entries under 262 this level uses; the third argument of each lookup
		// picks the value for the layer state, terrain, decor, objects, markers, sky and clouds.
		int gb = CheatStore.getValue(272, levelIndex, 1);
		this.layerState = CheatStore.getValue(262, gb, 0);
		int layerTerrain = CheatStore.getValue(262, gb, 7);
		int layerDecor = CheatStore.getValue(262, gb, 1);
		int layerObjects = CheatStore.getValue(262, gb, 2);
		this.markerListId = CheatStore.getValue(262, gb, 3);
		int layerSky = CheatStore.getValue(262, gb, 4);
		int layerClouds = CheatStore.getValue(262, gb, 5);

		this.renderer2.setState(214, this.layerState);

		// Set up terrain from map (optional)
		int mapRow = layerTerrain;
		// A Terrain is created whether or not the map row has cells, so this.terrain is non-null
		// from here on and the bounds copy below can read it.
		boolean hasTerrain = mapRow >= 0 && CheatStore.getRowCount(mapRow) > 0;
		this.terrain = new Terrain(true);
		if (hasTerrain) {
			this.terrain.bounds.clear();
			int count = CheatStore.getRowCount(mapRow);
			this.terrain.cellCount = count;
			// Heights are stored as (x, height) pairs: even slots hold x and odd slots hold the
			// height, so cell k sits at slots 2k and 2k+1.
			this.terrain.heights = CheatStore.getData(mapRow);

			// Start at the opposite extremes so the first height read replaces both. A row with no
			// cells is taken as no terrain above, so count is at least 1 here.
			int maxH = Integer.MIN_VALUE;
			int minH = Integer.MAX_VALUE;

			int lastX = this.terrain.heights[(this.terrain.cellCount - 1) * 2];
			int firstX = this.terrain.heights[0];
			int[] heights = this.terrain.heights;
			int off = 0;

			for (int i = 0; i < count; i++) {
				int h = heights[off + 1];
				if (h < minH) minH = h;
				if (h > maxH) maxH = h;
				off += 2;
			}

			// Example: heights {0,10, 100,-5, 200,30} give count 3, firstX 0, lastX 200, minH -5
			// and maxH 30, so the call is set(0, -5, 200, 35).
			this.terrain.bounds.set(firstX, minH, lastX - firstX, maxH - minH);
		}

		// Create decorative layers
		this.renderer2.pushLayer(layerDecor, 1, 1);
		this.renderer2.pushLayer(layerObjects, 1, 1);

		if (this.markerListId >= 0) {
			this.markerCount = CheatStore.getRowCount(this.markerListId);
			// addLayer returns a handle that paint uses to position each of the markerCount marker
			// vertices.
			this.markerModel = this.renderer2.addLayer(this.markerListId, 1, 1);
		}

		this.renderer2.pushLayer(layerClouds, 1, 1);

		int skyIndex = this.renderer2.createLayer(1, 0, 1);
		this.renderer2.setVertexValue(skyIndex, 0, layerSky);

		// Vertices 0, 1 and 2 of the status layer receive three values here; paint shows them for
		// the grounded, floating and sinking states respectively.
		this.statusModel = this.renderer2.createLayer(3, 0, 1);
		this.renderer2.setVertexValue(this.statusModel, 0, 34);
		this.renderer2.setVertexValue(this.statusModel, 1, 32);
		this.renderer2.setVertexValue(this.statusModel, 2, 33);

		// Create particle system
		if (this.effects == null) {
			// The particle system is fetched once and then only reset per level, so particles from
			// the previous level do not carry over.
			this.effects = this.renderer2.getParticles(263, 264);
		}
		this.effects.reset();

		this.renderer2.beginBatch();

		// Calculate level bounds
		Rect levelBounds = new Rect();
		levelBounds.copyFrom(this.terrain.bounds);

		// Horizontal limits for units
		this.minX = levelBounds.left;
		// Units stop 24576 short of the terrain's right edge; tick pulls units back a further
		// 49152 from there.
		this.maxX = levelBounds.right - 24576;
		if (this.levelStartX == -1) {
			this.levelStartX = levelBounds.left;
			// Only set when levelStartX is still -1, so a start x carried over from an earlier run is
			// kept.
			this.markerX = 950 * levelBounds.right >> 5;
		}

		// Read after the terrain is built; paint uses it to pick the ground light colour from the
		// player's x.
		this.groundHeights = CheatStore.getData(169);

		// Player shadow on ground
		this.shadowModel = this.renderer2.createLayer(1, 1, 0);
		this.renderer2.setVertexValue(this.shadowModel, 0, 31);
		// The player shadow starts hidden; each paint shows it only while player.hasShadow() is
		// true.
		this.renderer2.setLayerVisible(this.shadowModel, false);

		Vec3 shadowPos = Vec3.obtain();
		// Example: a terrain height of 1024 at markerX gives y = 927*1024 >> 10 = 927.
		// shiftRight(5) then scales the position into the renderer's coordinates, the same factor
		// of 32 that the camera code undoes with << 5.
		shadowPos.set(this.markerX, 927 * this.terrain.heightAt(this.markerX) >> 10, -65536);
		shadowPos.shiftRight(5);
		int shadow2 = this.renderer2.createLayer(1, 0, 0);
		this.renderer2.setVertexValue(shadow2, 0, 2);
		this.renderer2.applyVertexData(shadow2, 0, null, shadowPos);
		Vec3.release();

		// Create units
		int startX = this.levelStartX;
		byte[] replay = null;

		// A non-negative vehicle means a chosen vehicle and rider; otherwise the player is loaded from
		// level bytes chosen by diff (2, 3, or anything else).
		if (vehicle >= 0) {
			// placeOn needs the terrain built above; setPlayer then makes engine and player refer
			// to the same unit.
			Unit player = new Unit(0, this.renderer2, 0, vehicle, rider);
			this.units[0] = player;
			player.placeOn(startX, this.terrain);
			this.setPlayer(player);
		} else {
			// diff 2 uses the best replay, diff 3 the level's own bytes and any other value the
			// last replay; the loaded unit reads slot 0 of these bytes.
			replay = (diff == 2) ? this.getBestReplay(levelIndex) :
				(diff == 3) ? GameScreen.loadLevelBytes(levelIndex) :
				this.getLastReplay(levelIndex);

			Unit player = new Unit();
			this.units[0] = player;
			player.load(replay, 0, this.renderer2, 1);
			player.placeOn(startX, this.terrain);
			// The sequence load, placeOn, finishLoad puts the unit on the terrain before loading
			// completes; the companion below follows the same sequence.
			player.finishLoad();
			this.setPlayer(player);
		}

		// Both companion references are cleared first, so a companion from the previous level does
		// not survive when the conditions below fail.
		this.units[1] = null;
		this.secondEngine = null;

		// A companion appears only while playing in a small layout and when a best replay exists.
		// It reads slot 1 of those bytes, and its vehicle and rider ids (ints at byte 4 and 8) are
		// mapped through 269 and 271 to model ids.
		if (this.isPlaying() && GameScreen.isSmallLayout(this.levelKind)) {
			replay = this.getBestReplay(levelIndex);
			if (replay != null) {
				int replayVehicle = CheatStore.getInt(replay, 4);
				int replayRider = CheatStore.getInt(replay, 8);
				int vehicleModel = CheatStore.getValue(269, replayVehicle, 2);
				int riderModel = CheatStore.getValue(271, replayRider, 1);

				Unit companion = new Unit();
				this.units[1] = companion;
				companion.setModels(vehicleModel, riderModel);
				companion.load(replay, 1, this.renderer2, 1);
				// The companion and the player get different depths (-12000 and 8000) so the two
				// units are drawn apart; the companion is visible only while state[2] is non-zero.
				companion.setDepth(-12000);
				companion.setVisible(this.state[2] != 0);
				companion.placeOn(startX, this.terrain);
				companion.finishLoad();
				((Unit) this.engine).setDepth(8000);
				this.secondEngine = companion;
			}
		}

		// The camera is snapped so the first frame does not ease from the previous level's
		// position.
		updateCamera(true);
	}

	/**
	 * Keeps the base-class engine and the typed player field pointing at the same unit.
	 */
	private void setPlayer(Unit unit) {
		this.engine = unit;
		this.player = unit;
	}

	protected final void initSystems() {
		super.initSystems();
		// The renderer is created from a class name through GameLoop.createInstance; if the result
		// does not implement RenderApi, the cast throws ClassCastException.
		this.renderer2 = (RenderApi) GameLoop.createInstance("render3d.mascot.RendererMascot");
		this.renderer2.loadTable(1, 195);
		this.renderer2.loadTable(0, 215);
	}

	public final void init() {
		super.init();
	}

	protected final void resetScreens() {
		// The renderer is configured before the base screens reset; state 214 is cleared to 0 here
		// and set to the level's layerState again in each paint.
		this.renderer2.setLod(216);
		this.renderer2.setViewport(this.viewport.left, this.viewport.top,
			this.viewport.getWidth(), this.viewport.getHeight());
		this.renderer2.setState(214, 0);
		super.resetScreens();
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Before initSystems only the base bounds change; once renderer2 exists, its viewport
		// tracks every resize.
		if (this.renderer2 != null) {
			this.renderer2.setViewport(x, y, width, height);
		}
	}

	public final void onSizeChanged(int dw, int dh) {
		super.onSizeChanged(dw, dh);
	}

	public final void onUpdate() {
		super.onUpdate();
	}

	protected final void advanceTime(int dt) {
		// One time step feeds the element and model interpolation and the particle step, so all
		// three advance by the same dt.
		Element.setGlobalLerp(dt);
		AnimatedModel.setGlobalLerp(dt);
		if (this.effects != null) {
			this.effects.setTimeStep(dt);
		}
	}

	protected final void updateFrame() {
		// frameTimer grows by 1024 per frame; the particles advance with the step set in
		// advanceTime.
		this.frameTimer += 1024;
		if (this.effects != null) {
			this.effects.update();
		}
	}

	protected final void restartLevel() {
		super.restartLevel();
	}

	public final void paint(Graphics2 canvas) {
		// The renderer is bound to the surface on the first paint only; the returned surface
		// replaces both this.renderer and the local canvas, so the rest of this call draws on it.
		if (!this.surfaceBound) {
			Graphics2 canvas2 = this.renderer2.bindSurface(this.renderer);
			if (this.renderer != canvas2) {
				this.renderer = canvas2;
			}
			canvas = canvas2;
			this.surfaceBound = true;
		}

		boolean needsUpdate = false;
		// needsUpdate ends up true exactly when an engine is set.
		needsUpdate |= (this.engine != null);
		if (this.transitionProgress < 1024) {
			needsUpdate |= (this.engine != null);
		}

		if (needsUpdate) {
			this.frameCount++;
			// Example: frameCount 0 and frameLimit 0 on the first paint; the increment makes
			// frameCount 1, which differs from 0, so the camera snaps and frameCount is set back
			// to 0. paint then raises frameLimit to 1, so the next paint matches and eases. A
			// change to frameLimit outside this pairing causes another snap.
			if (this.frameCount != this.frameLimit) {
				this.updateCamera(true);
				this.frameCount = this.frameLimit;
			} else {
				this.updateCamera(false);
			}

			// Layer state and surface are applied again on every frame before any layer is
			// updated.
			this.renderer2.setState(214, this.layerState);
			this.renderer2.attachSurface(canvas, 3);

			// Update marker positions
			if (this.markerCount > 0) {
				// Each marker row holds 13 ints: a position from slot 1 and a matrix from slot 4.
				// The x is replaced by the player's x plus 2000, so markers keep their height and
				// depth but follow the player horizontally.
				int[] markerData = CheatStore.getData(this.markerListId);
				Vec3 focusPos = Vec3.obtain();
				this.player.getPosition(focusPos);
				Vec3 markerPos = Vec3.obtain();
				Vec3 pivot = Vec3.obtain();
				Matrix3 markerTransform = Matrix3.obtain();

				int off = 0;
				for (int i = 0; i < this.markerCount; i++) {
					markerPos.set(markerData, off + 1);
					markerTransform.set(markerData, off + 4);
					markerPos.x = focusPos.x + 2000;
					this.renderer2.applyVertexData(this.markerModel, i, markerTransform, markerPos);
					off += 13;
				}

				Vec3.release();
				Vec3.release();
				Matrix3.release();
				Vec3.release();
			}

			// The shadow follows player joint 6 and the player's orientation, scaled by 1/32 into
			// the renderer's coordinates.
			boolean shadowVisible = this.player.hasShadow();
			this.renderer2.setLayerVisible(this.shadowModel, shadowVisible);
			if (shadowVisible) {
				Vec3 shadowPos2 = Vec3.obtain();
				Matrix3 shadowRot = Matrix3.obtain();
				this.player.getJoint(6, shadowPos2);
				this.player.getOrientation(shadowRot);
				shadowPos2.shiftRight(5);
				this.renderer2.applyVertexData(this.shadowModel, 0, shadowRot, shadowPos2);
				Matrix3.release();
				Vec3.release();
			}

			// Dust particles
			if (this.player != null) {
				// Dust: one particle when MathUtil.random(0, 8) returns 0, three while boosting,
				// otherwise none. Each particle takes a random row of table 188.
				int dustCount = 0;
				if (MathUtil.random(0, 8) == 0) {
					dustCount = 1;
				}
				if (this.isBoosting()) {
					dustCount = 3;
				}

				Vec3 pivot2 = Vec3.obtain();
				this.player.getPosition(pivot2);
				byte[] dustData = CheatStore.getBytes(188);

				int dustRows = CheatStore.getRowCount(188);
				int dustStride = CheatStore.getWidth(188);
				// The dust velocity sign is -1 when the eye is at a greater z than the player and
				// 1 otherwise.
				int dustDir = this.smoothEye.z > pivot2.z ? -1 : 1;

				for (int i = 0; i < dustCount; i++) {
					int idx = MathUtil.random(0, dustRows - 1);
					int dataOff = idx * dustStride;
					// Example: row bytes (3, 10) place the particle 768 right of the player and at
					// y = 5000 + 640 = 5640.
					int dustX = pivot2.x + (dustData[dataOff] << 8);
					int dustY = 5000 + (dustData[dataOff + 1] << 6);
					this.effects.spawn(2, dustX, dustY, dustDir * 12000);
				}

				Vec3.release();
			}

			// Animate ground material
			if (this.groundHeights != null) {
				Vec3 groundPos = Vec3.obtain();
				this.player.primaryModel.getPoint(9, groundPos);
				groundPos.shiftRight(5);
				int groundRange = this.groundHeights.length / 2;
				// Example: with 20 values, groundRange is 10. An x of 52428 gives 10*52428/128 =
				// 4096, >>1 = 2048, >>10 = 2, so index 2 reads value 12. In effect the index is
				// groundRange*x/262144, clamped to the first half's range.
				int groundOffset = groundRange * groundPos.x / 128 >> 1;
				int groundIndex = MathUtil.clamp(groundOffset >> 10, 0, groundRange - 1);
				int groundVariant = groundIndex + groundRange;
				int groundValue = this.groundHeights[groundVariant];
				this.renderer2.setLightColor(195, 0, groundValue);
				Vec3.release();
			}

			this.lastIndexA = -1;
			this.lastIndexB = -1;
			this.lastIndexC = -1;
			// While boosting and not floating, on frames where random(0, 10) is below 2, the
			// ground colour just set is replaced with -1.
			if (this.isBoosting() && !this.engine.isFloating()) {
				if (MathUtil.random(0, 10) < 2) {
					this.renderer2.setLightColor(195, 0, -1);
				}
			}

			// Perform visibility culling
			if (this.collisionGroup >= 0) {
				int count = CheatStore.getRowCount(this.collisionGroup);
				int[] collisionData = CheatStore.getData(this.collisionGroup);

				// The camera position and view direction are reduced by 16 before the products
				// below, which keeps them within int range for coordinates of moderate size.
				int cameraX = this.smoothEye.x >> 4;
				int cameraY = this.smoothEye.y >> 4;
				int cameraZ = this.smoothEye.z >> 4;

				Matrix3 mat = Matrix3.obtain();
				this.renderer2.getCameraAxes(mat);
				Vec3 viewDir = mat.zAxis;
				int viewX = viewDir.x >> 4;
				int viewY = viewDir.y >> 4;
				int viewZ = viewDir.z >> 4;
				// The view axis is copied into locals first, so the matrix can be released before
				// the loop.
				Matrix3.release();

				int offset = 0;
				for (int i = 0; i < count; i++) {
					int entityX = collisionData[offset + 1] >> 4;
					int entityY = collisionData[offset + 2] >> 4;
					int entityZ = collisionData[offset + 3] >> 4;
					int normalX = -collisionData[offset + 10] >> 4;
					int normalY = -collisionData[offset + 11] >> 4;
					int normalZ = -collisionData[offset + 12] >> 4;
					int diffX = entityX - cameraX;
					int diffY = entityY - cameraY;
					int diffZ = entityZ - cameraZ;
					// Example: diff, view and the negated normal all equal (0,0,64). distSq is
					// 4096>>6 = 64 and both dot terms are 64, so dotProduct = 64*64/64 = 64.
					// Cubing gives 64 again, and <<4 gives 1024, so the object is shown. A normal
					// facing the other way makes the result negative, and the object is hidden.
					int distSq = (diffX * diffX + diffY * diffY + diffZ * diffZ) >> 6;
					if (distSq > 0) {
						int dotView = diffX * viewX + diffY * viewY + diffZ * viewZ >> 6;
						// The view-direction term times the normal term is normalised by
						// distance, then cubed below; objects whose result falls under 128 are
						// hidden.
						int dotProduct = dotView * (diffX * normalX + diffY * normalY + diffZ * normalZ >> 6) / distSq;
						int dotProduct2 = dotProduct * dotProduct >> 6;
						dotProduct2 = dotProduct2 * dotProduct >> 6;
						int distance = dotProduct2 << 4;
						if (distance < 128) {
							this.renderer2.setVertexVisible(this.collisionTarget, i, false);
						} else {
							this.renderer2.setVertexVisible(this.collisionTarget, i, true);
						}
					} else {
						this.renderer2.setVertexVisible(this.collisionTarget, i, false);
					}
					offset += 13;
				}
			}

			// Render status icons
			if (this.player != null && this.player.isVisible() && this.terrain != null) {
				Vec3 iconPos = Vec3.obtain();
				boolean isFloating = this.player.isFloating();
				// sinking also covers floating, so a floating player shows both icons 1 and 2;
				// grounded means neither floating nor thrown.
				boolean isSinking = isFloating | this.player.isThrown();
				boolean isGrounded = !isFloating && !isSinking;

				this.renderer2.setVertexVisible(this.statusModel, 0, isGrounded);
				this.renderer2.setVertexVisible(this.statusModel, 1, isFloating);
				this.renderer2.setVertexVisible(this.statusModel, 2, isSinking);

				if (isFloating) {
					// drawStatusIcon changes iconPos in place, so each branch reloads the position
					// before drawing.
					this.player.secondaryModel.getOrigin(iconPos);
					this.drawStatusIcon(iconPos, 1);
				}

				if (isSinking) {
					this.player.primaryModel.getOrigin(iconPos);
					this.drawStatusIcon(iconPos, 2);
				}

				if (isGrounded) {
					this.player.getBasePosition(iconPos);
					this.drawStatusIcon(iconPos, 0);
				}

				Vec3.release();
			}

			// Apply camera to scene
			this.renderer2.setTransform(this.smoothEye, this.smoothLook);

			// Render all units
			Unit unit;
			int count = this.units.length;
			for (int i = 0; i < count; i++) {
				// Null slots are skipped; units[1] stays null when no companion was loaded.
				if ((unit = (Unit) this.units[i]) != null) {
					unit.render(this.renderer2);
				}
			}

			if (this.currentState != 11 && this.player.isVisible()) {
				Vec3 spritePos = Vec3.obtain();
				Vec3 spriteSize = Vec3.obtain();
				Vec3 particlePos = Vec3.obtain();

				if (this.player.getSpritePosition(spritePos) && this.player.getSpriteSize(spriteSize)) {
					spriteSize.shiftRight(5);
					int particleCount = 1;
					// Example: a sprite width of 200 (after /32) gives two particles; the second
					// sits 100 left of and half the height below the first, with random jitter in
					// y and z.
					if (spriteSize.x > 175) {
						particleCount = 2;
					}

					for (int i = 0; i < particleCount; i++) {
						particlePos.copyFrom(spritePos);
						particlePos.shiftRight(5);
						particlePos.x -= spriteSize.x / particleCount * i;
						particlePos.y -= spriteSize.y / particleCount * i;
						particlePos.y += MathUtil.random(-32, 16);
						particlePos.z += MathUtil.random(-16, 32);
						this.effects.emit(0, particlePos);
					}
				}

				Vec3.release();
				Vec3.release();
				Vec3.release();
			}

			// The 3D layers are rendered and flushed before any 2D drawing, so the background fill
			// and base paint draw over them.
			this.renderer2.renderLayers();
			this.renderer2.flush();
			this.renderer2.flushIfAttached(1);
		}

		if (this.currentState <= 7) {
			// In states up to 7 the background rectangle is filled, and the previous colour is
			// restored so the base paint is unaffected.
			int prevColor = canvas.setColor(0xFF707065);
			canvas.fillRect(this.bgRect.left, this.bgRect.top,
				this.bgWidth, this.bgHeight);
			canvas.setColor(prevColor);
		}

		super.paint(canvas);
		// The map is drawn over the base paint in states 9 and 10 unless flag 6 is set.
		if (this.currentState == 9 || this.currentState == 10) {
			if (!this.isFlagSet(6)) {
				this.drawMap(canvas);
			}
		}

		++this.frameLimit;
	}

	/**
	 * Moves position, in place, onto the terrain surface and tilts it to the local slope. A point
	 * above the ground is first pushed forward by half its height above it. Then y is set to the
	 * ground height minus 4000, and the slope comes from the heights 1024 on either side. Example:
	 * heights 0 and 2048 give the vector (2048, 2048), a rotation of 45 degrees. The result is
	 * scaled by 1/32 for vertex layer of the status layer.
	 */
	private void drawStatusIcon(Vec3 position, int layer) {
		int height = this.terrain.heightAt(position.x);
		int slope = position.y - height;
		if (slope > 0) {
			position.x += slope >> 1;
		}

		int ground = this.terrain.heightAt(position.x);
		position.y = ground - 4000;
		int heightBefore = this.terrain.heightAt(position.x - 1024);
		int h2 = this.terrain.heightAt(position.x + 1024);
		int topOrBottom = h2 - heightBefore;

		Vec2 v = Vec2.obtain();
		v.set(2048, topOrBottom);
		v.unit();

		Matrix3 trans = Matrix3.obtain();
		trans.setRotationZ(v.x, v.y);
		position.shiftRight(5);
		this.renderer2.applyVertexData(this.statusModel, layer, trans, position);
		Matrix3.release();
		Vec2.release();
	}

	public final void paintTransition(Graphics2 canvas, int pass) {
		super.paintTransition(canvas, pass);
	}

	private void updateCamera(boolean instant) {
		Unit player = this.player;
		if (player != null) {
			// The camera state normally comes from the player. When not playing and the player is
			// not thrown, the idle state is used instead, re-chosen from 0..14 every 1500 to 3000
			// ms. State 11 forces row 7, and leaving row 7 forces a snap.
			int targetState = player.getCameraMode(0);
			if (!this.isPlaying() && !player.isThrown()) {
				targetState = this.idleTarget;
				if (System.currentTimeMillis() - this.lastIdleTime > this.idleInterval) {
					this.lastIdleTime = System.currentTimeMillis();
					this.idleTarget = MathUtil.random(0, 14);
					this.idleInterval = MathUtil.random(1500, 3000);
				}
			}

			if (this.currentState == 11) {
				targetState = 7;
			}

			if (this.lastState == 7 && this.lastState != targetState) {
				instant = true;
			}

			Vec3 focusPos = Vec3.obtain();
			Vec3 extent = Vec3.obtain();
			player.primaryModel.getCenter(focusPos);
			player.primaryModel.getSize(extent);
			// The focus is the centre of the primary model, pushed along z by the unit's render
			// depth, so the companion and player depths shift their cameras.
			focusPos.z += player.renderDepth;

			this.look.copyFrom(focusPos);
			this.eye.copyFrom(focusPos);

			// Row targetState of table 21 gives the mode (slot 9), the look offset (1-3), the eye
			// offset (5-7) and the look and eye easing durations (0 and 4).
			int mode = CheatStore.getValue(21, targetState, 9);
			int lookX = CheatStore.getValue(21, targetState, 1);
			int lookY = CheatStore.getValue(21, targetState, 2);
			int lookZ = CheatStore.getValue(21, targetState, 3);
			int eyeX = CheatStore.getValue(21, targetState, 5);
			int eyeY = CheatStore.getValue(21, targetState, 6);
			int eyeZ = CheatStore.getValue(21, targetState, 7);
			int lookDuration = CheatStore.getValue(21, targetState, 0);
			int eyeDuration = CheatStore.getValue(21, targetState, 4);

			if (this.lastState != targetState) {
				this.eyeStep = 0;
				this.lookStep = 0;
				this.orbitAngle = 0;
				this.lastState = targetState;
				if (mode == 3) {
					this.pivot.copyFrom(focusPos);
					this.pivot.add(eyeX, eyeY, eyeZ);
					if (this.terrain != null) {
						// The pivot is compared with the terrain in world units (<<5); if the
						// terrain is higher, it is lifted to the terrain and converted back with
						// >>5.
						int pivotBottom = this.pivot.y << 5;
						int candidate = this.terrain.heightAt(this.pivot.x << 5);
						if (candidate > pivotBottom) {
							this.pivot.y = candidate >> 5;
						}
					}
				}
			}

			if (mode == 3) {
				// Mode 3 starts the eye from the pivot captured at the state change rather than
				// from the current focus, so the eye stays put while the look follows the player.
				this.eye.copyFrom(this.pivot);
			}
			if (mode == 4) {
				// Orbital position
				Vec3 test = Vec3.obtain();
				Matrix3 mat = Matrix3.obtain();
				test.set(eyeX, eyeY, eyeZ);

				// Mode 4 rotates the eye offset about Y by orbitAngle*8 per frame; mode 5 rotates
				// the other way at twice that rate.
				int angle = this.orbitAngle << 3;
				mat.setRotationY(angle);
				mat.transform(test);
				eyeX = test.x;
				eyeY = test.y;
				eyeZ = test.z;
				Matrix3.release();
				Vec3.release();
			} else if (mode == 5) {
				Vec3 test = Vec3.obtain();
				Matrix3 mat = Matrix3.obtain();
				test.set(eyeX, eyeY, eyeZ);

				int angle = -this.orbitAngle << 4;
				mat.setRotationY(angle);
				mat.transform(test);
				eyeX = test.x;
				eyeY = test.y;
				eyeZ = test.z;
				Matrix3.release();
				Vec3.release();
			} else if (mode == 6) {
				// Sway driven by focus position and orbit angle
				int savedLook = this.orbitAngle;

				// Example with both sines 0: the look x gains 512, the eye x gains 4096 and the
				// eye z becomes 0. Mode 6 replaces the eye z rather than adding to it.
				int swayLookX = MathUtil.sin(focusPos.x >> 4) + 1024 >> 1;
				int swayWave = MathUtil.sin(savedLook << 1) << 1;
				int swayEyeY = MathUtil.cos(focusPos.x >> 4) + 1024;
				int swayEyeX = 1024 + MathUtil.sin(savedLook << 1) << 2;
				int depth = swayWave * 4000 >> 10;

				lookX += swayLookX;
				eyeZ = depth;
				eyeY += swayEyeY;
				eyeX += swayEyeX;
			}

			if (!this.isPlaying() && this.currentIndex != 31) {
				// Outside play, except at index 31, the durations are zeroed so both vectors jump
				// straight to their targets, and the look is nudged 256 in x.
				lookDuration = 0;
				eyeDuration = 0;
				lookX += 256;
			}

			this.look.add(lookX, lookY, lookZ);
			this.eye.add(eyeX, eyeY, eyeZ);

			// Keep the eye above the highest terrain between eye and look
			if (this.terrain != null) {
				int terrainEnd = this.eye.x;
				int heightEnd = this.look.x;
				if (terrainEnd > heightEnd) {
					int t = terrainEnd;
					terrainEnd = heightEnd;
					heightEnd = t;
				}

				terrainEnd <<= 5;
				// The checked range runs from the smaller to the larger of eye x and look x, in
				// world units, plus 40960 beyond. Its endpoint heights and the heights of every
				// cell strictly inside it are compared.
				heightEnd = (heightEnd << 5) + 40960;

				int lowest = this.terrain.heightAt(terrainEnd);
				int submapOffsetEnd = this.terrain.heightAt(heightEnd);

				int rangeEnd = this.terrain.cellCount - 1;

				int startIdx = this.terrain.indexAt(terrainEnd) + 1;
				int endIdx = this.terrain.indexAt(heightEnd) - 1;
				startIdx = (startIdx < 0) ? 0 : startIdx;
				startIdx = (startIdx > rangeEnd) ? rangeEnd : startIdx;
				endIdx = (endIdx < 0) ? 0 : endIdx;
				endIdx = (endIdx > rangeEnd) ? rangeEnd : endIdx;

				// Clamped cell indices become odd slots (2k+1), which are the height entries of
				// the pairs.
				startIdx = (startIdx << 1) + 1;
				endIdx = (endIdx << 1) + 1;

				int target = Math.max(lowest, submapOffsetEnd);
				for (int i = startIdx; i < endIdx; i += 2) {
					if (target < this.terrain.heights[i]) {
						target = this.terrain.heights[i];
					}
				}

				if ((this.eye.y << 5) - target < 46000) {
					int finalY = target + 46000 >> 5;
					int delta = finalY - this.eye.y;
					// Example: with cameraLag 0 and a needed lift of 40, the eye rises 20 and
					// cameraLag becomes 20; if the next frame needs 40 again, it rises 30.
					int smooth = (this.cameraLag + delta) / 2;
					this.eye.y += smooth;
					this.cameraLag = smooth;
				}
			}

			if (instant) {
				// Setting the steps to the durations makes both branches below copy the target
				// directly.
				this.eyeStep = eyeDuration;
				this.lookStep = lookDuration;
			}

			if (this.eyeStep < eyeDuration) {
				// A duration of 0 never enters this branch, which avoids division by zero.
				// Example: duration 8, step 4 gives alpha 512, and sin(512 << 8 >> 10) is
				// sin(128), which is used as the lerp factor.
				int alpha = (this.eyeStep << 10) / eyeDuration;
				int sinAlphaAnchored = MathUtil.sin(alpha << 8 >> 10);
				this.smoothEye.lerp(this.eye, sinAlphaAnchored);
				++this.eyeStep;
			} else {
				this.smoothEye.copyFrom(this.eye);
			}

			if (this.lookStep < lookDuration) {
				int alpha = (this.lookStep << 10) / lookDuration;
				int sinAlphaAnchored = MathUtil.sin(alpha << 8 >> 10);
				this.smoothLook.lerp(this.look, sinAlphaAnchored);
				++this.lookStep;
			} else {
				this.smoothLook.copyFrom(this.look);
			}

			// Advances on every call, snapping calls included, so orbit and sway keep moving.
			++this.orbitAngle;
			Vec3.release();
			Vec3.release();
		}
	}

	public final void layoutItem(Widget child, int width) {
		super.layoutItem(child, width);
	}

	/**
	 * Slot 0 of the bone's data indexes units. Only the current player during play gets action 15
	 * when actionCount is 0, and action 0 otherwise.
	 */
	public final void exit(Element bone) {
		int[] boneData;
		if ((boneData = bone.getData()) != null) {
			Engine actor = this.units[boneData[0]];
			if (this.isPlaying() && actor == this.engine) {
				if (this.actionCount == 0) {
					actor.setAction(15);
				} else {
					actor.setAction(0);
				}
			}
		}
	}

	public final void tick(AnimatedModel model) {
		if (model.getId() == 1) {
			int[] animData;
			if ((animData = model.getScratch()) != null) {
				Unit unit = (Unit) this.units[animData[0]];
				// Example: with maxX 100000, the unit is placed at x 50848 or at its own x,
				// whichever is smaller; the camera then snaps to the new place.
				unit.placeOn(Math.min(this.maxX - 49152, unit.pos.x), this.terrain);
				this.updateCamera(true);
				if (this.selectedIndex >= 0) {
					unit.startEffect(8);
				}
			}
		}
	}

	/**
	 * Only bones in state 0 that carry data are checked. Segments 0 and 3 are traced against the
	 * terrain; on a negative result, the bone is pushed by the amount trace moved start away from
	 * the segment start, scaled by 800 for segment 0 and 256 for segment 3.
	 */
	public final void enter(Element bone) {
		int[] boneData;
		if ((boneData = bone.getData()) != null && bone.getState() == 0) {
			Vec2 start = Vec2.obtain();
			Vec2 end = Vec2.obtain();
			Vec2 hit = Vec2.obtain();
			Vec2 boneStart = Vec2.obtain();
			Vec2 boneEnd = Vec2.obtain();

			bone.getSegmentStart(0, boneStart);
			bone.getSegmentEnd(0, boneEnd);
			start.set(boneStart.x, boneStart.y);
			end.set(boneEnd.x, boneEnd.y);
			int traceResult = this.terrain.trace(start, end, hit, 1024);
			if (traceResult < 0) {
				Vec2 diff = Vec2.obtain();
				diff.set(start.x - boneStart.x, start.y - boneStart.y);
				diff.scale(800);
				bone.push(diff);
				Vec2.release();
			}

			bone.getSegmentStart(3, boneStart);
			bone.getSegmentEnd(3, boneEnd);
			start.set(boneStart.x, boneStart.y);
			end.set(boneEnd.x, boneEnd.y);
			traceResult = this.terrain.trace(start, end, hit, 1024);
			if (traceResult < 0) {
				Vec2 diff = Vec2.obtain();
				diff.set(start.x - boneStart.x, start.y - boneStart.y);
				diff.scale(256);
				bone.push(diff);
				Vec2.release();
			}

			Vec2.release();
			Vec2.release();
			Vec2.release();
			Vec2.release();
			Vec2.release();
		}
	}

	/**
	 * Without terrain, any point below y 0 has its depth halved (y -10 becomes -5) and is damped
	 * with (1024, 0). With terrain, x is clamped to minX..maxX, and points flagged 8 are traced
	 * from the current to the previous position.
	 */
	public final void apply(Element model, int[] physics, int[] flags) {
		if (this.terrain == null) {
			Vec2 friction = Vec2.obtain();
			friction.set(1024, 0);
			int count = model.getCount();
			int off = 0;
			for (int i = 0; i < count; ++i) {
				int y = physics[off + 1];
				if (y < 0) {
					physics[off + 1] = physics[off + 1] - (y / 2);
					model.damp(i, friction);
				}
				// Element physics records are 5 ints: x, y, previous x, y and weight.
				off += 5;
			}
			Vec2.release();
		} else {
			Vec2 start = Vec2.obtain();
			Vec2 end = Vec2.obtain();
			Vec2 hit = Vec2.obtain();
			int[] boneData = model.getData();

			int leftBound = this.minX;
			int rightBound = this.maxX;
			Vec2 friction = Vec2.obtain();
			int count = model.getCount();
			int off = 0;
			for (int i = 0; i < count; ++i) {
				int physFlags = flags[i];
				int hitX = physics[off];
				int hitY = physics[off + 1];
				int prevX = physics[off + 2];
				int prevY = physics[off + 3];

				// Clamp to level bounds if needed
				if (hitX < leftBound) {
					hitX = leftBound;
					physics[off] = leftBound;
				}
				if (hitX > rightBound) {
					hitX = rightBound;
					physics[off] = rightBound;
				}

				if ((physFlags & 8) != 0) {
					start.set(hitX, hitY);
					end.set(prevX, prevY);
					int traceResult = 0;
					traceResult += this.terrain.trace(start, end, hit, 512);
					if (traceResult < 0) {
						// On a hit, the point takes the position trace left in start.
						hitX = start.x;
						hitY = start.y;
						physics[off] = hitX;
						physics[off + 1] = hitY;
						int aux5;
						if ((physFlags & 1) != 0) {
							boneData[1] = hit.x;
							boneData[2] = hit.y;
							aux5 = boneData[3];
							// The counter rises by one per hit up to 5, starting from 0 if it was
							// negative. Example: -2 becomes 1, 4 becomes 5, and 5 stays 5. Misses
							// lower it below, with no floor.
							if (aux5 < 5) {
								if (aux5 < 0) {
									aux5 = 0;
								}
								++aux5;
								boneData[3] = aux5;
							}
						} else if ((physFlags & 2) != 0 && (aux5 = boneData[4]) < 5) {
							if (aux5 < 0) {
								aux5 = 0;
							}
							++aux5;
							boneData[4] = aux5;
						}
						// Points flagged 1 or 2 are damped with the bone's own value from slot 5;
						// other points are damped with 1024.
						if ((physFlags & 3) != 0) {
							friction.set(boneData[5], 0);
							model.damp(i, friction);
						} else {
							friction.set(1024, 0);
							model.damp(i, friction);
						}
					} else {
						if ((physFlags & 1) != 0) {
							--boneData[3];
						} else if ((physFlags & 2) != 0) {
							--boneData[4];
						}
					}
				}
				off += 5;
			}
			Vec2.release();
			Vec2.release();
			Vec2.release();
			Vec2.release();
		}
	}

	/**
	 * Same scheme as apply for AnimatedModel vertices, with 7-int records and a trace tolerance of
	 * 850. A hit is constrained with (1024, 1024, 10000) and, on a visible model, spawns particle
	 * type 1 when the trace result is below -128.
	 */
	public final void transform(AnimatedModel model, int[] physics, int[] flags) {
		if (this.terrain == null) {
			Vec3 friction = Vec3.obtain();
			friction.set(1024, 0, 1024);
			int count = model.getVertexCount();
			int off = 0;
			for (int i = 0; i < count; ++i) {
				int y = physics[off + 1];
				if (y < 0) {
					physics[off + 1] = physics[off + 1] - (y / 2);
					model.constrainVertex(i, friction);
				}
				// Animated model physics records are 7 ints: x, y, z then previous values from slot 3.
				off += 7;
			}
			Vec3.release();
		} else {
			Vec2 start = Vec2.obtain();
			Vec2 end = Vec2.obtain();
			Vec2 hit = Vec2.obtain();
			int leftBound = this.minX;
			int rightBound = this.maxX;
			Vec3 friction = Vec3.obtain();
			int count = model.getVertexCount();
			int off = 0;
			for (int i = 0; i < count; ++i) {
				int physFlags = flags[i];
				int hitX = physics[off + 0];
				int hitY = physics[off + 1];
				int prevX = physics[off + 3];
				int prevY = physics[off + 4];

				if (hitX < leftBound) {
					hitX = leftBound;
					physics[off + 0] = leftBound;
				}
				if (hitX > rightBound) {
					hitX = rightBound;
					physics[off + 0] = rightBound;
				}

				if ((physFlags & 8) != 0) {
					start.set(hitX, hitY);
					end.set(prevX, prevY);
					int traceResult = 0;
					traceResult += this.terrain.trace(start, end, hit, 850);
					if (traceResult < 0) {
						hitX = start.x;
						hitY = start.y;
						physics[off + 0] = hitX;
						physics[off + 1] = hitY;
						if (traceResult < -128 && model.isVisible()) {
							this.effects.spawn(1, hitX >> 5, hitY >> 5, physics[off + 2] >> 5);
						}
						friction.set(1024, 1024, 10000);
						model.constrainVertex(i, friction);
					}

				}
				off += 7;
			}
			Vec3.release();
			Vec2.release();
			Vec2.release();
			Vec2.release();
		}
	}

	public final boolean hitTest(AnimatedModel model, Vec3 hitPos) {
		int[] hitData;
		if ((hitData = model.getScratch()) != null) {
			// Shifts the hit position in z by slot 6 of the model's scratch data; the method
			// returns false in every case.
			hitPos.z += hitData[6];
		}
		return false;
	}

	public final void onDestroy() {
		if (this.renderer2 != null) {
			// The renderer's surface is detached before the base teardown runs.
			this.renderer2.detachSurface();
		}

		super.onDestroy();
	}
}
