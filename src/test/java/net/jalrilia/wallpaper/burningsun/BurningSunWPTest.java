/*
 * Renders the wallpaper through WallpaperHost on a 960 by 800 screen with Robolectric's native
 * graphics and inspects the engine's offscreen bitmap. Each test starts a fresh service and opens
 * the settings activity, which writes the same preferences file, so flipping its options between
 * run calls changes the frames that follow. Pixels are classed by colour tests for grey stars,
 * saturated light balls and the exact planet blue. The sun's centre disc is left out of every
 * count.
 */
package net.jalrilia.wallpaper.burningsun;

import static net.jalrilia.wallpaper.burningsun.WallpaperHost.attach;
import static net.jalrilia.wallpaper.burningsun.WallpaperHost.picture;
import static net.jalrilia.wallpaper.burningsun.WallpaperHost.run;
import static net.jalrilia.wallpaper.burningsun.WallpaperHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService.Engine;
import java.util.function.IntPredicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BurningSunWPTest {
	/** A star point lands as grey pixels of about 64; the light balls' faint edges are darker. */
	static final IntPredicate STAR = c -> Color.red(c) >= 60 && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
	/** A light ball's pixel is bright and coloured. */
	static final IntPredicate BALL = c -> {
		float[] hsv = new float[3];
		Color.colorToHSV(c, hsv);
		// A grey star has saturation 0 and fails here, so no pixel counts as both a star and a
		// ball.
		return hsv[1] > 0.3f && hsv[2] > 0.2f;
	};
	/**
	 * Only this exact colour counts, so blended planet edges are missed; the tests need just over
	 * 100 such pixels.
	 */
	static final IntPredicate PLANET = c -> c == Color.rgb(60, 120, 255);
	BurningSunWP service;
	PreferenceActivity settings;

	@Before
	public void start() {
		// The desired size equals the screen, so WallpaperHost.scroll computes an xPixels of 0 and
		// hands on only the fractional offset.
		service = WallpaperHost.start(960, 800);
		settings = Robolectric.buildActivity(BurningSunSettings.class).setup().get();
	}

	/**
	 * setChecked writes the preference at once, as a user's tick would.
	 */
	void set(String key, boolean value) {
		((CheckBoxPreference) settings.findPreference(key)).setChecked(value);
	}

	/** Counts the pixels that pass, the sun at the centre left out. */
	static int count(Bitmap picture, IntPredicate test) {
		int n = 0;
		for (int y = 0; y < picture.getHeight(); y++)
			for (int x = 0; x < picture.getWidth(); x++)
				if ((x - 480) * (x - 480) + (y - 400) * (y - 400) > 60 * 60 && test.test(picture.getPixel(x, y)))
					n++;
		return n;
	}

	/** A copy of the picture, or of its top, far from the sun. */
	static Bitmap copy(Bitmap picture, int height) {
		// The tests need this to be a new bitmap that later frames leave alone; Android returns
		// the source itself only when it is immutable and taken whole.
		return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), height);
	}

	@Test
	public void drawsStarfieldAndTurningSun() throws Exception {
		Engine engine = attach(service, false, 960, 800);
		run(100);
		Bitmap picture = picture(engine);
		assertEquals(960, picture.getWidth());
		assertEquals(800, picture.getHeight());
		// 960 by 800 is 768000 pixels, less a sun disc of about 11300, so over 200000 black means
		// much of the sky stays dark.
		assertTrue(count(picture, c -> c == Color.BLACK) > 200000);
		assertTrue(count(picture, STAR) > 300);
		assertTrue(count(picture, BALL) > 1000);
		assertEquals(Color.rgb(140, 20, 0), picture.getPixel(480, 400));
		Bitmap before = copy(picture, 800);
		run(100);
		// picture is the engine's live bitmap, so 100 ms later it must differ from the snapshot.
		assertFalse(before.sameAs(picture));
		// Once hidden, the engine must stop drawing: a further second leaves the picture
		// unchanged.
		WallpaperHost.show(engine, false);
		before = copy(picture, 800);
		run(1000);
		assertTrue(before.sameAs(picture));
	}

	@Test
	public void tapsDrawBallsAndDoubleTapsRedraw() throws Exception {
		Engine engine = attach(service, false, 960, 800);
		set("drawOnSingleTap", true);
		set("drawColorStars", false);
		set("drawStars", false);
		WallpaperHost.scroll(engine, 1);
		tap(engine, 100, 200);
		run(50);
		// At the last page the ball must land at the tap minus the service's offset.x, while the
		// tapped screen pixel itself stays black.
		int x = 100 - service.offset.x;
		assertNotEquals(Color.BLACK, picture(engine).getPixel(x, 200));
		assertEquals(Color.BLACK, picture(engine).getPixel(100, 200));
		// The 600 ms pause keeps the next tap from pairing with the first one as a double tap.
		run(600);
		tap(engine, 100, 600);
		run(200);
		assertNotEquals(Color.BLACK, picture(engine).getPixel(x, 200));
		// This tap comes 200 ms after the one at 100,600, so the test expects the two to act as a
		// double tap, and resetOnDoubleTap, on by default, clears the ball.
		tap(engine, 300, 600);
		run(50);
		assertEquals(Color.BLACK, picture(engine).getPixel(x, 200));
	}

	@Test
	public void settingsChangeTheNextFrames() throws Exception {
		Engine engine = attach(service, false, 960, 800);
		set("drawColorStars", false);
		run(50);
		assertTrue(count(picture(engine), STAR) > 300);
		assertEquals(0, count(picture(engine), PLANET));
		set("drawStars", false);
		set("drawSmallPlanet", true);
		run(50);
		assertEquals(0, count(picture(engine), STAR));
		assertTrue(count(picture(engine), PLANET) > 100);
		set("drawStars", true);
		((ListPreference) settings.findPreference("resetEvery")).setValue("60");
		run(50);
		// Takes only the top 200 rows, far from the turning sun, so the comparison sees just the
		// sky.
		Bitmap sky = copy(picture(engine), 200);
		run(30000);
		assertTrue(sky.sameAs(copy(picture(engine), 200)));
		// In all, 61050 ms have now passed since resetEvery became "60", and the sky must have
		// been redrawn.
		run(31000);
		assertFalse(sky.sameAs(copy(picture(engine), 200)));
	}

	@Test
	public void homeScreenAfterPreviewDraws() throws Exception {
		// A preview engine is shown and hidden first; the home-screen engine attached afterwards
		// on the same service must still draw its stars.
		Engine preview = attach(service, true, 960, 800);
		run(100);
		WallpaperHost.show(preview, false);
		Engine home = attach(service, false, 960, 800);
		run(100);
		assertTrue(count(picture(home), STAR) > 300);
	}
}
