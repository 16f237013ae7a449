/*
 * Runs a live wallpaper engine whose draw loop reschedules itself on a Handler and passes
 * lifecycle, touch, offset and preference events to abstract hooks that a subclass fills in. The
 * engine loads the shared preferences in onCreate and then calls onPrefsLoaded. It starts the loop
 * when the surface is created or becomes visible, and removes pending frames when it is hidden,
 * its surface is destroyed or the engine is destroyed. On each frame the subclass draws into one
 * offscreen bitmap, sized from the wallpaper manager's desired size, and the engine paints that
 * bitmap onto the surface at the current pixel offset.
 */
package net.jalrilia.wallpaper.burningsun;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public abstract class AbstractWallpaperService extends WallpaperService {
	protected Point offset;
	/**
	 * Milliseconds between frames; the constructor always overwrites this default.
	 */
	protected int delay = 40;
	protected abstract void onSurfaceChange();
	protected abstract void onDesktopSwitched();
	protected abstract void onModeSwitched(boolean isPreview);
	protected abstract void onPrefsLoaded();
	protected abstract void onTouch(MotionEvent event);
	/**
	 * Bitmap width and height and their halves, set in run() whenever the bitmap is rebuilt, so a
	 * subclass can read them inside onDraw.
	 */
	int cwidth, cwidthm, cheight, cheightm;
	/**
	 * Preview state last seen by run(), compared on each frame so that onModeSwitched fires only
	 * when the state flips.
	 */
	boolean isPreview;
	protected SharedPreferences prefs;
	public AbstractWallpaperService(int delay) {
		offset = new Point();
		this.delay = delay;
	}
	@Override
	public Engine onCreateEngine() {
		return new MyLWPEngine();
	}
	public abstract void onDraw(Canvas c, Bitmap b);

	class MyLWPEngine extends Engine implements Runnable {
		/**
		 * Created with the engine, so run() is posted to and executes on the thread that built the
		 * engine.
		 */
		private final Handler mHandler = new Handler();
		private Canvas drawCanvas, surfaceCanvas;
		private Bitmap bmp;
		public MyLWPEngine() {
			setTouchEventsEnabled(true);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
			onPrefsLoaded();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			onTouch(event);
			super.onTouchEvent(event);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			// Starts the loop as soon as there is a surface to lock.
			mHandler.post(this);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			mHandler.removeCallbacks(this);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// The pixel offset is kept for run(), which draws the whole bitmap shifted by it.
			offset.x = xPixelOffset;
			offset.y = yPixelOffset;
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			onDesktopSwitched();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			// Dropping the bitmap makes the next run() rebuild it, and the draw canvas, at the
			// current desired size.
			bmp = null;
			super.onSurfaceChanged(holder, format, width, height);
			onSurfaceChange();
		}

		@Override
		public void onDestroy() {
			mHandler.removeCallbacks(this);
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Clearing first leaves at most one pending frame, so repeated visibility events never
			// start parallel loops.
			mHandler.removeCallbacks(this);
			if (visible) {
				mHandler.post(this);
			}
			super.onVisibilityChanged(visible);
		}

		// Draws one frame into the offscreen bitmap, copies it to the surface and reschedules itself.
		@Override
		public void run() {
			try {
				surfaceCanvas = getSurfaceHolder().lockCanvas();
				if (isPreview != isPreview()) {
					isPreview = isPreview();
					onModeSwitched(isPreview());
				}
				if (bmp == null) {
					cwidth = WallpaperManager.getInstance(AbstractWallpaperService.this).getDesiredMinimumWidth();
					// A launcher that suggests no size leaves it at 0 or less: the surface's size is used then.
					if (cwidth <= 0) cwidth = getSurfaceHolder().getSurfaceFrame().width();
					cwidthm = cwidth / 2;
					cheight = WallpaperManager.getInstance(AbstractWallpaperService.this).getDesiredMinimumHeight();
					if (cheight <= 0) cheight = getSurfaceHolder().getSurfaceFrame().height();
					cheightm = cheight / 2;
					bmp = Bitmap.createBitmap(cwidth, cheight, Bitmap.Config.ARGB_8888);
					drawCanvas = new Canvas(bmp);
				}
				if (surfaceCanvas != null) {
					onDraw(drawCanvas, bmp);
					surfaceCanvas.drawColor(Color.BLACK);
					// The bitmap may be wider than the screen, so drawing it at the pixel offset
					// scrolls it with the desktop.
					surfaceCanvas.drawBitmap(bmp, offset.x, offset.y, null);
				}
				// Removing before posting keeps a single queued frame even when run() was also
				// posted by a surface or visibility callback.
				mHandler.removeCallbacks(this);
				mHandler.postDelayed(this, delay );
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				// A frame that failed still gives the surface back, so later frames can lock it.
				if (surfaceCanvas != null)
					getSurfaceHolder().unlockCanvasAndPost(surfaceCanvas);
			}
		}
	}
}
