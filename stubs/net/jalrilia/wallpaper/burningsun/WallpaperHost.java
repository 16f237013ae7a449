/*
 * Stand-in for Android's wallpaper system, under Robolectric: it keeps the size that a launcher
 * suggests to WallpaperManager, binds the wallpaper service and attaches home-screen or preview
 * engines, shows and hides them, and hands on desktop offsets and touches. Run alone
 * (mvn test -Dtest=WallpaperHost) it shows the wallpaper and writes its picture to
 * target/burningsun.png.
 */
package net.jalrilia.wallpaper.burningsun;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.IWallpaperManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {
	/** The wallpaper manager service: keeps the desired size and answers it. */
	static class Manager extends IWallpaperManager.Default {
		int width, height;
		@Override
		public void setDimensionHints(int width, int height, String callingPackage, int displayId) {
			this.width = width;
			this.height = height;
		}
		@Override
		public int getWidthHint(int displayId) {
			return width;
		}
		@Override
		public int getHeightHint(int displayId) {
			return height;
		}
	}

	/** Starts the wallpaper system with the desired size that a launcher suggests, and creates the service. */
	public static BurningSunWP start(int width, int height) {
		ShadowServiceManager.addBinderService(Context.WALLPAPER_SERVICE, IWallpaperManager.class, new Manager());
		ShadowView.setUseRealDrawTraversals(true);
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).suggestDesiredDimensions(width, height);
		return Robolectric.setupService(BurningSunWP.class);
	}

	/** Binds the service, attaches an engine of the given size as the home screen or a preview, and shows it. */
	public static WallpaperService.Engine attach(WallpaperService service, boolean preview, int width, int height)
			throws Exception {
		IWallpaperEngine[] attached = new IWallpaperEngine[1];
		IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE))).attach(
				new IWallpaperConnection.Default() {
					@Override
					public void attachEngine(IWallpaperEngine engine, int displayId) {
						attached[0] = engine;
					}
				}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, width, height, new Rect(),
				Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		shadowOf(getMainLooper()).idle();
		WallpaperService.Engine engine = ReflectionHelpers.getField(attached[0], "mEngine");
		show(engine, true);
		return engine;
	}

	public static void show(WallpaperService.Engine engine, boolean visible) {
		// Calls the callback directly rather than through the engine's visibility dispatch that
		// the system uses, so engine.isVisible() is not updated.
		engine.onVisibilityChanged(visible);
		shadowOf(getMainLooper()).idle();
	}

	/** Lets the given time pass, so that the engines draw their frames. */
	public static void run(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Hands on the desktop's offset, 0 to 1, and its pixel offset, as the launcher scrolls. */
	public static void scroll(WallpaperService.Engine engine, float xOffset) {
		int width = WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).getDesiredMinimumWidth();
		int xPixels = -Math.round((width - engine.getSurfaceHolder().getSurfaceFrame().width()) * xOffset);
		engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, xPixels, 0);
	}

	/** A finger goes down and up at x, y on the screen. */
	public static void tap(WallpaperService.Engine engine, float x, float y) {
		long downTime = SystemClock.uptimeMillis();
		// Calls onTouchEvent directly, so touches reach the engine even if it never enabled them;
		// the system delivers them only after setTouchEventsEnabled(true).
		engine.onTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(downTime, downTime + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The engine's offscreen bitmap, the picture it copies to the surface. */
	public static Bitmap picture(WallpaperService.Engine engine) {
		return ReflectionHelpers.getField(engine, "bmp");
	}

	@Test
	public void showWallpaper() throws Exception {
		WallpaperService.Engine engine = attach(start(960, 800), false, 960, 800);
		run(3000);
		try (FileOutputStream out = new FileOutputStream("target/burningsun.png")) {
			picture(engine).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The wallpaper's picture: target/burningsun.png");
	}
}
