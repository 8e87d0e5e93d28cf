package unnamed;

import core.Tinlet;

import javax.microedition.midlet.MIDlet;

/**
 * Runs the frame loop on its own thread with a target frame of about 60 ms. Only the most recently
 * constructed loop is kept in instance.
 */
public abstract class GameLoop implements Runnable {

	volatile boolean running;
	private volatile boolean destroyed;

	int frameCount;

	protected abstract void onUpdateFrame();
	protected abstract void onRenderFrame();

	public static GameLoop instance;
	private int frameTime;
	private int deltaTime;
	private long lastFrameTime;
	private int avgFrameTime;
	private int avgDelta;
	public int speedFactor;
	public int speedFactorSlow;
	private long pausedTime;

	public Tinlet app;
	public volatile boolean paused;

	protected abstract void init();

	private int cooldowns[] = new int[2];
	private long timers[] = new long[2];

	private Thread gameThread;

	public GameLoop() {
		GameLoop.instance = this;
	}

	public final void start(Tinlet tinlet) {

		this.app = tinlet;

		init();

		gameThread = new Thread(this);
		gameThread.start();
	}

	public final Tinlet getApp() {
		return app;
	}

	public final void stop() {
		this.running = false;
		// Wakes a paused loop so it can end. Then gives the loop thread a short chance to see
		// running go false. It does not wait for the thread to finish.
		synchronized(this) {
			this.notifyAll();
		}
		GameLoop.sleep(10);
	}

	public void onBeforeFrame() {}

	// Code overrides when thread stops
	protected void onDestroy() {
		this.destroyed = true;
		this.gameThread = null;

		GameLoop.instance = null;

		if(this.app != null) {
			((MIDlet)this.app).notifyDestroyed();
			this.app = null;
		}
	}

	public final void run() {

		running = true;
		lastFrameTime = System.currentTimeMillis();

		// main game loop
		while(running) {

			// while paused, wait until resume() wakes the thread
			if(paused) {
				long t = System.currentTimeMillis();
				((MIDlet)app).notifyPaused();
				synchronized(this) {
					try {
						// pause() sets the flag without notifying, so the wait only ends through
						// resume(), stop() or an interrupt. A resume() that came before this block
						// has already cleared the flag, so no wait starts.
						while(paused && running) {
							this.wait();
						}
					} catch(InterruptedException ex) {}

					((MIDlet)app).resumeRequest();
				}
				// Paused time is subtracted from game time, so timers do not expire during a
				// pause.
				this.pausedTime += System.currentTimeMillis() - t;
				continue;
			}

			onBeforeFrame();

			final long frameRenderStartTime = System.currentTimeMillis();

			try {

				int[] cooldowns = this.cooldowns;

				// Cooldowns count down to -1 and then stay there. The value -1 marks one as
				// finished.
				for(int i = 2; --i >= 0;) {
					int timer = cooldowns[i];
					if(timer > 0) {
						cooldowns[i]--;
					} else if(timer == 0) {
						cooldowns[i]--;
					}
				}

				long gameTime = System.currentTimeMillis() - pausedTime;

				long[] timers = this.timers;

				for(int i = 2; --i >= 0;) {
					long timer = timers[i];
					if(timer > 0) {
						// Both sides are time with pauses excluded, so a pause does not count
						// toward expiry.
						if(gameTime >= timers[i]) {
							timers[i] = -1;
						}
					}
				}

				// GRAPHICS AND UPDATE
				onRenderFrame();
				onUpdateFrame();

			} catch(Exception ex) {
			}

			final long frameRenderEndTime = System.currentTimeMillis();

			frameCount++;

			frameTime = (int)Math.abs(frameRenderEndTime - frameRenderStartTime);
			avgFrameTime += frameTime;

			final long sleepTime = Math
								   // we ensure we're not sleeping a negative
								   // quantity
							.max(0, 60 -
								 // substract the time we spent drawing our
								 // graphics
								 frameTime);

			GameLoop.sleep(sleepTime);

			final long frameUpdateEndTime = System.currentTimeMillis();

			deltaTime = (int)(frameUpdateEndTime - this.lastFrameTime);
			this.lastFrameTime = frameUpdateEndTime;
			this.avgDelta += deltaTime;

			final int avgFrames = 7;
			// Averages over every 8 frames. For example, an average delta of 64 ms gives
			// speedFactor = 1024 / 64 = 16.
			if((frameCount & avgFrames) == 0) {
				avgDelta /= (avgFrames + 1);

				avgFrameTime /= (avgFrames + 1);

				if(avgDelta <= 0) {
					avgDelta = 1;
				}

				// Clamped to 1 so the division below never divides by zero.
				if(avgFrameTime <= 0) {
					avgFrameTime = 1;
				}

				final int base = 1024;
				this.speedFactor = base / avgDelta;
				this.speedFactorSlow = base / avgFrameTime;
				avgDelta = 0;
				avgFrameTime = 0;
			}

		}

		onDestroy();
	}

	public synchronized void pause() {

		paused = true;
	}

	public final void resume() {

		synchronized(this) {
			if(paused) {
				paused = false;
				this.notifyAll();
			}
		}
	}

	private static void sleep(long w) {

		if(w <= 0) {
			Thread.yield();
			return;
		}

		try {
			Thread.sleep(w);
		} catch(InterruptedException ex) {}
	}

	public final void setTimer(int index, int time) {
		// Any negative stored value counts as expired. A freshly created timer slot holds 0, so it
		// does not count as expired.
		timers[index] = System.currentTimeMillis() - pausedTime + time;
	}

	public final boolean isTimerExpired(int timer) {

		if(timers[timer] < 0) {
			return true;
		}

		return false;
	}

	public static Object createInstance(String clazz) {
		Object o = null;
		try {
			Class c = Class.forName(clazz);
			o = c.newInstance();
		} catch(Exception ex) {}

		return o;
	}

}
