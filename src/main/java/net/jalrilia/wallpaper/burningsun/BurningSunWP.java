/*
 * Draws a burning sun wallpaper: three rotating image layers centred on the bitmap, over a
 * background of random stars and coloured glows that stays in the shared bitmap between frames.
 * The background is redrawn only while the reset flag is set. Preference changes, surface changes,
 * leaving preview, a double tap or the periodic timer set that flag. Preferences are read in
 * onPrefsLoaded and kept current through the change listener, and a touch stored in onTouch is
 * drawn by the next onDraw.
 */
package net.jalrilia.wallpaper.burningsun;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.Random;

public class BurningSunWP extends AbstractWallpaperService implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Decoded in onCreate; lightLayer's dimensions serve as pivot and centre for every layer,
	 * darkLayer included.
	 */
	Bitmap  lightLayer, darkLayer;
	private final Paint p = new Paint(), w = new Paint(),
			glare = new Paint();
	private final Random rand = new Random(System.currentTimeMillis());
	/**
	 * Set by onPrefsLoaded; until then onDraw draws nothing.
	 */
	boolean ready = false;
	/**
	 * Seconds between automatic background redraws; onDraw multiplies it by 1000, so 3600 means
	 * once an hour.
	 */
	int resetEvery = 60*60;
	long lastDraw = System.currentTimeMillis();
	boolean resetOnDoubleTap = true,drawOnSingleTap=false,drawSmallPlanet =false,drawStars = true,drawColorStars = true;
	/**
	 * Copy of the last touch event, read in onDraw on a later frame.
	 */
	MotionEvent me ;
	boolean touchHappened = false;
	private float scale;
	Matrix m = new Matrix();
	/**
	 * Rotation angles in degrees for the three layers; each reset zeroes them.
	 */
	float c1 = 0, c2 = 0, c3 = 0;
	boolean reset = true;
	public BurningSunWP() {
		// 25 ms between frames, about 40 frames per second.
		super(25);
		
		w.setColor(Color.WHITE);
		glare.setStrokeCap(Paint.Cap.ROUND);
		glare.setAntiAlias(true);
		glare.setStrokeWidth(3);
		glare.setMaskFilter(new BlurMaskFilter(0.4f, BlurMaskFilter.Blur.NORMAL));
		glare.setDither(true);
	}

	@Override
	public void onCreate() {
		prefs = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
		reset = true;
		super.onCreate();
		lightLayer = BitmapFactory.decodeResource(getResources(), R.drawable.light);
		darkLayer = BitmapFactory.decodeResource(getResources(), R.drawable.dark);
		
		
	}
	
	@Override
	public void onDraw(Canvas canvas,Bitmap bmp) {
		
		scale = getApplicationContext().getResources().getDisplayMetrics().density;
		if (ready) {
			if (System.currentTimeMillis()-lastDraw > resetEvery*1000){
				lastDraw = System.currentTimeMillis();
				reset = true;
			}
			if (reset){
				// Only a reset clears the bitmap; other frames paint the layers over what is
				// already there, so tap glows accumulate.
				canvas.drawColor(Color.BLACK);
				if (drawColorStars){
					// 30 small glows of scale 1–2 and 5 large ones of scale 5–9, at random
					// positions within the bitmap.
					for (int i = 0; i < 30; i++)
						drawLightBall(canvas,
								rand.nextInt(cwidth),
								rand.nextInt(cheight), (rand.nextInt(2)+1) );
					for (int i =0;i<5;i++)
						drawLightBall(canvas,
							rand.nextInt(cwidth),
							rand.nextInt(cheight),(rand.nextInt(5)+5));
				}
				if (drawStars)
					for (int i = 0; i < 500; i++)
						canvas.drawPoint(rand.nextInt(cwidth),rand.nextInt(cheight), w);
				if (drawSmallPlanet){
					// Pivot and translation use lightLayer's size, so the planet image is placed
					// relative to that box rather than its own size.
					m.setRotate(rand.nextInt(360), lightLayer.getWidth()/2, lightLayer.getHeight()/2);
					Bitmap trab = BitmapFactory.decodeResource(getResources(), R.drawable.trabant);
					m.postTranslate(cwidthm-lightLayer.getWidth()/2, cheightm-lightLayer.getHeight()/2);
					canvas.drawBitmap(trab, m, p);
					trab.recycle();
				}
				c1=c2=c3=0;
				reset =false;
			}
			if (touchHappened){
				// Subtracting offset.x maps the screen touch into bitmap coordinates, since run()
				// draws the bitmap shifted by the offset.
				drawLightBall(canvas, me.getX()-offset.x,me.getY(), 5);
				touchHappened =false;
			}
			// setRotate then postTranslate turns each image about its own centre and then moves
			// that centre to the bitmap centre; the two light layers turn backwards at different
			// speeds while the dark layer turns forward.
			m.setRotate(360-c1, lightLayer.getWidth()/2, lightLayer.getHeight()/2);
			m.postTranslate(cwidthm-lightLayer.getWidth()/2, cheightm-lightLayer.getHeight()/2);
			canvas.drawBitmap(lightLayer, m, p);
			m.setRotate(360-c2, lightLayer.getWidth()/2, lightLayer.getHeight()/2);
			m.postTranslate(cwidthm-lightLayer.getWidth()/2, cheightm-lightLayer.getHeight()/2);
			canvas.drawBitmap(lightLayer, m, p);
			m.setRotate(c3, lightLayer.getWidth()/2, lightLayer.getHeight()/2);
			m.postTranslate(cwidthm-lightLayer.getWidth()/2, cheightm-lightLayer.getHeight()/2);
			canvas.drawBitmap(darkLayer, m, p);
			c1+=.5;
			// At 0.5 degrees per frame, c1 completes a turn in 720 frames, about 18 seconds at a
			// 25 ms delay.
			if (c1>360) c1=0;
			c2+=.1;
			if (c2>360) c2=0;
			c3+=.1;
			if ( c3> 360) c3=0;
			
		}
	}
	
	/**
	 * The scale parameter hides the density field; radii and blur grow with it, so scale 5 gives
	 * an outer circle of radius 100 px.
	 */
	void drawLightBall(Canvas c, float x, float y, float scale){
		float hsv[] = {0,1,1};
		hsv[0] = rand.nextInt(360);
		glare.setMaskFilter(new BlurMaskFilter(5*scale, BlurMaskFilter.Blur.NORMAL));
		glare.setAlpha(20);
		c.drawCircle(x, y, 20*scale, glare);
		glare.setAlpha(60);
		c.drawCircle(x, y, 7*scale, glare);
		c.drawCircle(x, y, 4*scale, glare);
		c.drawCircle(x, y, 3*scale, glare);
		glare.setMaskFilter(new BlurMaskFilter(2*scale, BlurMaskFilter.Blur.NORMAL));
		hsv[1] =0.5f;
		// Core colour: random hue at saturation 0.5, full value and alpha 200.
		glare.setColor(Color.HSVToColor(200,hsv));
		c.drawCircle(x, y, 3*scale, glare);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		reset = true;
	}

	long lastDownTime = 0;
	@Override
	protected void onTouch(MotionEvent e) {
	  // Copied so that the event stays readable until onDraw uses it.
	  me = MotionEvent.obtain(e);
		if ( drawOnSingleTap )
			touchHappened = true;
		if( resetOnDoubleTap ){
			// two down events between 50 and 500 ms apart count as a double tap
			if (e.getDownTime()-lastDownTime<500 && e.getDownTime()-lastDownTime>50 ){
				reset = true;
				
				// A double tap draws no tap glow.
				touchHappened = false;
			}
			lastDownTime = e.getDownTime();
		}
	}
	@Override
	protected void onPrefsLoaded() {
		prefs.registerOnSharedPreferenceChangeListener(this);
		ready = true;
		resetOnDoubleTap = prefs.getBoolean("resetOnDoubleTap", true);
		drawOnSingleTap = prefs.getBoolean("drawOnSingleTap", false);
		drawSmallPlanet = prefs.getBoolean("drawSmallPlanet", false);
		drawStars = prefs.getBoolean("drawStars", true);
	    drawColorStars = prefs.getBoolean("drawColorStars", true);
	  	// Stored as a string; a non-numeric value makes parseInt throw.
	  	resetEvery = Integer.parseInt(prefs.getString("resetEvery", "3600"));
	  	reset = true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		// Each key updates only its own field; the three drawing options also force a reset so the
		// background shows them, while the touch options and the interval apply without a redraw.
		if (key.equals("resetOnDoubleTap"))
			resetOnDoubleTap = prefs.getBoolean("resetOnDoubleTap", true);
		else if (key.equals("drawOnSingleTap"))
			drawOnSingleTap = prefs.getBoolean("drawOnSingleTap", false);
		else if (key.equals("drawSmallPlanet"))
			{drawSmallPlanet = prefs.getBoolean("drawSmallPlanet", false);reset = true;}
		else if (key.equals("drawStars")){
			drawStars = prefs.getBoolean("drawStars", true);reset = true;
		}
		else if (key.equals("drawColorStars")){
			drawColorStars = prefs.getBoolean("drawColorStars", true);reset = true;
		}
		else if (key.equals("resetEvery"))
			resetEvery = Integer.parseInt(prefs.getString("resetEvery", "3600"));
	}
	/**
	 * Scales by the density read in the last onDraw; before the first draw scale is 0.
	 */
	public float dip(float i){
		return scale*i;
	}
	public int dip(int i){
		return (int)(i*scale);
	}
	@Override
	protected void onDesktopSwitched() {
	}
	@Override
	protected void onModeSwitched(boolean isPreview) {
		if (!isPreview){
			// On leaving preview the background is redrawn, with a glow at the last stored touch
			// if there is one.
			touchHappened = me != null;
			reset = true;
		}
	}
	@Override
	protected void onSurfaceChange() {
		// The engine has dropped its bitmap, so the new one must be drawn in full.
		reset = true;
		
	}
}
