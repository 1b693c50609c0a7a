package it.b77.pianomasterfree;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs GameLogic on the renderer thread: sets up the GL state and a pixel projection with the
 * origin at the bottom left, then moves and draws the game once per frame.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
	private final GameLogic mGameLogic;
	/**
	 * Touches come from the UI thread; they wait here and reach GameLogic on the renderer thread
	 * at the start of the next frame.
	 */
	private final ConcurrentLinkedQueue<Runnable> mPointerEvents = new ConcurrentLinkedQueue<Runnable>();

	public GameRenderer(Context context, Bundle gameOptions, Bundle savedInstanceState, GameActivity gameActivity) {
		mGameLogic = new GameLogic(gameOptions, savedInstanceState, context, gameActivity);
	}

	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// the textures and the fading messages use their alpha
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		mGameLogic.initGl(gl);
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// one unit per pixel, y going up from the bottom edge
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, width, 0, height, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		mGameLogic.setScreenSize(width, height);
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		Runnable event;
		while ((event = mPointerEvents.poll()) != null) {
			event.run();
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		mGameLogic.updatePhisics();
		mGameLogic.draw(gl);
	}

	/** called from UI thread */
	public void pointerDown(final int pointerId, final float x, final float y) {
		mPointerEvents.add(new Runnable() {
			@Override
			public void run() {
				mGameLogic.pointerDown(pointerId, x, y);
			}
		});
	}

	/** called from UI thread */
	public void pointerUp(final int pointerId) {
		mPointerEvents.add(new Runnable() {
			@Override
			public void run() {
				mGameLogic.pointerUp(pointerId);
			}
		});
	}

	// The synchronized methods below wait for a frame being computed to end.
	public synchronized void pauseGame() {
		mGameLogic.pauseGame();
	}

	public synchronized void resumeGame() {
		mGameLogic.resumeGame();
	}

	public synchronized void onSaveInstanceState(Bundle outState) {
		mGameLogic.onSaveInstanceState(outState);
	}
}
