/*
 * Draws a live wallpaper clock showing time, weekday, day of month, month, year and, as options,
 * AM/PM, the Wi-Fi SSID and the battery level, over a solid colour or a scaled picture. The
 * service hands out a CubeEngine. Each engine reads the "settings" shared preferences when it is
 * built and again on every change, and it decodes and scales the background picture when
 * need_new_bitmap is set. A frame flows from drawFrame to drawClock and then to drawStuff.
 * drawClock applies colour presets, the background, text sizes and positions, drawStuff writes the
 * text, and drawFrame reposts itself through the handler while the wallpaper is visible. The outer
 * fields background, font, typeface and wifi_ssid are shared by every engine the service creates.
 */
package mx.quanotra.clocklight;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

public class CubeWallpaper1 extends WallpaperService {

	/**
	 * Created with no looper argument, so it binds to the thread that builds the service; every
	 * posting and removal of mDrawCube goes through this one handler.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Scaled picture drawn behind the text; stays null until a decode succeeds, and drawClock
	 * retries the decode while it is null.
	 */
	Bitmap background;
	Typeface font;
	String typeface = "GeosansLight.ttf";
	AssetManager assetManager = App.getContext().getAssets();
	/**
	 * Name of the asset last loaded into font; it starts different from any real asset name, so
	 * the first preference read always loads a font.
	 */
	String loaded_typeface = "temp";
	String wifi_ssid;
	/**
	 * Preferences file that each engine opens in private mode and listens to.
	 */
	public static final String CLOCKWALLPAPER_SHARED_PREFS_NAME = "settings";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public Engine onCreateEngine() {
		return new CubeEngine();
	}

	/**
	 * Width divided by height as a float, e.g. 1200x800 gives 1.5; the callers use it to keep the
	 * picture's aspect when they derive one side from the other.
	 */
	public float getRatio(int bitmapwidth, int bitmapheight)
	{
		return (float) bitmapwidth / bitmapheight;
	}

	/**
	 * Widths of 1500 or more are first cut to 1300, then the width grows by 2 until it is at least
	 * twice the screen width; e.g. screen 480 and picture 800 gives 960, picture 1600 gives 1300,
	 * and picture 801 gives 961.
	 */
	public int getCorrectWidth(int SCREENWIDTH, int bitmapwidth)
	{
		int temp = bitmapwidth;
		if(temp >= 1500)
		{
			temp = 1300;
		}
		while (temp<SCREENWIDTH * 2)
		{ 
			temp += 2; 
		}
		return temp;
	}

	/**
	 * Height matching the width at the given aspect, truncated; e.g. width 960 at ratio 1.5 gives
	 * 640.
	 */
	public int getCorrectHeight(int correctWidth, float ratio)
	{
		return (int) (correctWidth / ratio);
	}
	//PER HONEYCOMB
	public int getCorrectHeightHoneycomb(int SCREENHEIGHT, int SCREENWIDTH, int bitmapheight)
	{
		int temp = bitmapheight;
		int landscapewidth;
		if(SCREENHEIGHT > SCREENWIDTH)
		{
			landscapewidth = SCREENHEIGHT;
		}
		else
		{
			landscapewidth = SCREENWIDTH;
		}
		if(temp > 1300)
		{ 
			temp = 1300; 
		}

		if (temp<landscapewidth)
		{
			temp = landscapewidth;
		}
		return temp;
	}
	/**
	 * Width from height times aspect, truncated; e.g. 1280 at 1.5 gives 1920.
	 */
	public int getCorrectWidthHoneycomb(int correctheight, float ratio)
	{
		return (int) (correctheight* ratio);
	}


	/**
	 * One drawing engine per wallpaper instance; it listens to preference changes so new settings
	 * reach the next frame without restarting.
	 */
	class CubeEngine extends Engine implements OnSharedPreferenceChangeListener {    

		int rate =1;

		Uri backgrounduri;

		/**
		 * Frames per second outside preview; drawFrame waits 1000/framerate ms, so 2 gives 500 ms
		 * and 3 gives 333 ms.
		 */
		int framerate=2;

		int baseframerate=1;

		Paint bgpaint  = new Paint();
		private final Paint fPaint = new Paint();

		int background_color = Color.BLACK;

		/**
		 * Launcher x offset from onOffsetsChanged, in the platform's 0 to 1 range; scrolling
		 * shifts the background and text by (0.5 - mOffset) times a per-element factor.
		 */
		private float mOffset;

		private float mTouchX = -1;

		private float mTouchY = -1;

		int rot=0;
		int angsec=0;
		int angmin=0;
		int anghour=0;
		private float mCenterX;
		private float mCenterY;
		private long mStartTime;
		private SharedPreferences mPrefs;
		private boolean mVisible;

		int drawcounter=-16;

		String uritemp;


		/**
		 * These initializers copy fPaint before the constructor configures it; the constructor
		 * replaces every copy with a configured one.
		 */
		Paint hourpaint = new Paint(fPaint);
		Paint am_pmpaint = new Paint(fPaint);
		Paint minutepaint = new Paint(fPaint);
		Paint secondpaint = new Paint(fPaint);
		Paint monthpaint = new Paint(fPaint);
		Paint yearpaint = new Paint(fPaint);
		Paint day_of_weekpaint = new Paint(fPaint);
		Paint day_of_monthpaint = new Paint(fPaint);
		Paint wifi_ssidpaint = new Paint(fPaint);
		Paint battery_levelpaint = new Paint(fPaint);


		/**
		 * Indexed by Calendar.DAY_OF_WEEK minus one (Sunday is 1, so index 0) and by the
		 * zero-based Calendar.MONTH, so the arrays need 7 and 12 entries.
		 */
		String[] weekdays = getResources().getStringArray(R.array.weekdays);
		String[] months = getResources().getStringArray(R.array.months);


		WifiManager wmanager;
		WifiInfo wifiinfo;

		Boolean wifi_ssid_active = false;
		Boolean battery_level_active = false;
		int battery_level = 0;

		/**
		 * 1, 2 or 3 picks a layout for the Wi-Fi and battery text; any other value leaves their
		 * positions at their last values, which start at 0.
		 */
		int indicators_position = 1;

		Boolean background_scroll_active = false;

		Boolean text_scroll_active = false;

		/**
		 * Presets 1 to 4 overwrite colour and shadow fields on every frame; any other value keeps
		 * the colours read from preferences.
		 */
		int backgroundfont_color_preset = 1;

		int shadow_radius_on = 5;
		int shadow_radius_off = 0;

		int shadow_offset_on = 0;
		int shadow_offset_off = 0;

		int shadow_color = Color.BLACK;

		int color = Color.WHITE;

		boolean shadow_active;

		boolean hide_data;

		boolean am_pm_active;

		/**
		 * Added to each text-size divisor, so larger values give smaller date text; hourfontsize
		 * does the same for the time and AM/PM.
		 */
		float fontsize = 0;

		float hourfontsize = 0.8f;

		float foffset = 0f;

		float voffset = 0f;

		float clock_position = 0f;

		/**
		 * Pixel margin from the side edges for day of month, month, year and the side indicators.
		 */
		float leftrightoffset = 10;

		float landscapeoffset = 0;

		float landscapeverticaloffset = 0;


		float xhour;
		float yhour;

		float xday_of_week;
		float yday_of_week;

		float xday_of_month;
		float yday_of_month;

		float xmonth;
		float ymonth;

		float xyear;
		float yyear;

		float xam_pm;
		float yam_pm;

		float xwifi_ssid;
		float ywifi_ssid;

		float xbattery_level;
		float ybattery_level;


		boolean background_color_active = true;

		Calendar date;

		int hour_of_day;
		int hour;
		int minute;
		int second;
		int am_pm;

		int year;
		int day_of_week;
		int day_of_month;
		int month;


		/**
		 * Picture size used for centring; these defaults hold until a picture is decoded.
		 */
		int correctWidth=320;
		int correctHeight=480;

		Random r = new Random();

		/**
		 * Mirrors a stored flag; while it is true, every preference change decodes and scales the
		 * picture again.
		 */
		boolean need_new_bitmap = true;

		/**
		 * Sampled here for the first decode and refreshed on every frame by drawClock, so after a
		 * rotation the preference path sizes the picture with the last values drawClock saw.
		 */
		int SCREENHEIGHT = getResources().getDisplayMetrics().heightPixels;
		int SCREENWIDTH = getResources().getDisplayMetrics().widthPixels;

		String sdstate;


		/**
		 * Registers as listener, then calls the handler once with a null key; the handler ignores
		 * the key, so all settings, the font and the picture are ready before the first frame.
		 */
		CubeEngine() {
			Log.i("NEW CUBENGINE","new cubengine");
			// fPaint is configured before the copies below, so every text paint inherits its
			// colour, anti-aliasing, centre alignment and round cap. font may still be null
			// here; drawClock applies the loaded font on each frame.
			fPaint.setColor(0xaaffffff);
			fPaint.setAntiAlias(true);
			fPaint.setTextAlign(Paint.Align.CENTER);
			fPaint.setTypeface(font);
			fPaint.setStrokeCap(Paint.Cap.ROUND);


			//copy the base paint settings into each text paint
			hourpaint = new Paint(fPaint);
			am_pmpaint = new Paint(fPaint);
			minutepaint = new Paint(fPaint);
			secondpaint = new Paint(fPaint);
			monthpaint = new Paint(fPaint);
			yearpaint = new Paint(fPaint);
			day_of_weekpaint = new Paint(fPaint);
			day_of_monthpaint = new Paint(fPaint);
			wifi_ssidpaint = new Paint(fPaint);
			battery_levelpaint = new Paint(fPaint);


			mStartTime = SystemClock.elapsedRealtime();

			mPrefs = CubeWallpaper1.this.getSharedPreferences(CLOCKWALLPAPER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);

		}

		/**
		 * Rereads every setting whatever key changed. Numbers are stored as strings and parsed
		 * here, so a non-numeric value throws out of this callback.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Log.i("APERTE PREF","APERTE PREFERENZE");

			backgroundfont_color_preset = Integer.parseInt( prefs.getString("backgroundfont_color_preset", "1"));

			backgrounduri = (Uri.parse(prefs.getString("backgrounduri", "NULL")));
			Log.i("NEW BACKGROUNDURI",prefs.getString("backgrounduri", "NULL"));

			framerate = Integer.parseInt( prefs.getString("framerate_settings", "2"));

			am_pm_active = prefs.getBoolean("am_pm_active", false);

			shadow_active  = prefs.getBoolean("shadow_active", false);

			hide_data  = prefs.getBoolean("hide_data", true);

			color = prefs.getInt("color", 0xaaffffff);
			shadow_color = prefs.getInt("shadowcolor", Color.BLACK);
			shadow_radius_on = Integer.parseInt(prefs.getString("shadow_radius", "5"));
			shadow_offset_on = Integer.parseInt(prefs.getString("shadow_offset", "0"));

			// Name of a file in the app's assets; createFromAsset below loads it into the shared
			// font field.
			typeface = prefs.getString("customize_font_settings","GeosansLight.ttf");


			clock_position = Float.parseFloat((prefs.getString("clock_position", "0")));

			leftrightoffset = Float.parseFloat(prefs.getString("leftright_offset", "10"));

			if(typeface != loaded_typeface)
			{
				font = Typeface.createFromAsset(assetManager, typeface);
				loaded_typeface = typeface;
			}

			fontsize = Float.parseFloat((prefs.getString("font_size_settings", "0")));

			hourfontsize = Float.parseFloat((prefs.getString("hour_font_size_settings", "0.8f")));

			background_color_active = prefs.getBoolean("background_color_active", true);

			background_color = prefs.getInt("background_color", Color.BLACK);

			wifi_ssid_active = prefs.getBoolean("wifi_ssid_active", false);
			battery_level_active= prefs.getBoolean("battery_level_active", false);

			background_scroll_active = prefs.getBoolean("background_scroll_active", false);

			text_scroll_active = prefs.getBoolean("text_scroll_active", false);

			indicators_position =  Integer.parseInt(prefs.getString("indicators_position","1"));

			need_new_bitmap = prefs.getBoolean("need_new_bitmap", true);


			// On a failed open or decode the old background stays in place (or stays null, so
			// drawClock retries); a null decode is turned into IOException to share the same
			// catch.
			if(need_new_bitmap == true){
				try {
					InputStream input = getContentResolver().openInputStream(backgrounduri);
					Bitmap temp = BitmapFactory.decodeStream(input);
					input.close();
					if(temp == null)
						throw new IOException("Not a picture: " + backgrounduri);
					float ratio = getRatio(temp.getWidth(), temp.getHeight());


					// If either side is over 1000 px, the height is fitted to the longer side and
					// the width follows the aspect. Otherwise the width is made at least twice the
					// screen width and the height follows. E.g. a 480x800 screen and a 1000x750
					// picture: the width stays 1000 and the height 750 is raised to 800, giving
					// 1000x800.
					if(SCREENHEIGHT > 1000 || SCREENWIDTH > 1000)
					{
						correctHeight = getCorrectHeightHoneycomb(SCREENHEIGHT, SCREENWIDTH, temp.getHeight());
						correctWidth = getCorrectWidthHoneycomb(correctHeight,ratio);
					}
					else
					{
						correctWidth = getCorrectWidth(SCREENWIDTH, temp.getWidth());

						correctHeight= getCorrectHeight(correctWidth, ratio);

						// Grows the height one pixel at a time without rewidening, so the drawn
						// aspect can differ from the picture's, as in the 750 to 800 example.
						while (correctHeight<SCREENHEIGHT)
						{
							correctHeight += 1;
						}
					}
					// Only the filtered, scaled copy is kept; the full-size decode is recycled
					// next and must not be touched afterwards.
					background = Bitmap.createScaledBitmap(temp, correctWidth, correctHeight, true); 

					temp.recycle();
					Log.i("CREATA NUOVA BITMAP", "NUOVA BITMAP");
					uritemp=prefs.getString("backgrounduri", "NULL");

					Log.i("CREATA NUOVAURITEMP", uritemp );



					// Drops the last reference to the full-size decode and asks the runtime for a
					// collection.
					temp = null;
					System.gc();

				} catch (IOException e) {
					e.printStackTrace();

				}
			}



		}



		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Registered on the application context and undone in onDestroy, so the two calls must
			// stay paired; ACTION_BATTERY_CHANGED is sticky, so the last level arrives right after
			// registering.
			getApplication().registerReceiver(myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Stops the frame loop before unregistering the receiver and the preference listener.
			mHandler.removeCallbacks(mDrawCube);
			getApplication().unregisterReceiver(myBatteryReceiver);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Showing draws at once, and drawFrame schedules the next frame; hiding removes the
			// pending frame, and since drawFrame reposts only while mVisible is true, the loop
			// stops.
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawCube);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Surface centre in pixels; drawClock's layout reads the display metrics instead.
			mCenterX = width / 2.0f;
			mCenterY = height / 2.0f;

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible keeps a frame already running from posting another.
			mVisible = false;
			mHandler.removeCallbacks(mDrawCube);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,float xStep, float yStep, int xPixels, int yPixels) {
			// Only the horizontal offset is kept; the vertical one is dropped.
			mOffset = xOffset;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// A move records the finger position; any other action resets both values to -1.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mTouchX = event.getX();
				mTouchY = event.getY();
			} else {
				mTouchX = -1;
				mTouchY = -1;
			}
			super.onTouchEvent(event);
		}

		/**
		 * Posted by drawFrame; each run draws a frame and schedules the next one.
		 */
		private final Runnable mDrawCube = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * The canvas is unlocked in finally, so the surface is released even if drawing throws.
		 * Removing before posting leaves at most one pending frame, even when onVisibilityChanged
		 * calls in while a frame is queued.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try {
				c = holder.lockCanvas();
				// lockCanvas can return null when no surface is ready; the frame is then skipped,
				// but rescheduling still happens.
				if (c != null) {
					drawClock(c);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			mHandler.removeCallbacks(mDrawCube);
			if (mVisible) {
				if (isPreview()) {
					// In the preview, redraw every 100 ms.
					mHandler.postDelayed(mDrawCube, 100);
				} else {
					mHandler.postDelayed(mDrawCube, 1000/framerate);
				}
			}
		}

		private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {             

			// Stores the level extra, or 0 when it is missing; drawStuff prints it followed by a
			// percent sign.
			public void onReceive(Context context, Intent intent) {
				battery_level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

			}
		};



		/**
		 * Recomputes everything per frame in a fixed order: preset colours, time snapshot,
		 * background, paints, positions, then the text through drawStuff.
		 */
		void drawClock(Canvas c) {



			// Read again each frame so that rotation changes sizes and positions.
			SCREENHEIGHT = getResources().getDisplayMetrics().heightPixels;
			SCREENWIDTH = getResources().getDisplayMetrics().widthPixels;




			c.save();


			// Presets 3 and 4 also set shadow_radius_on to 7, which lasts until the next
			// preference change rereads it.
			if(backgroundfont_color_preset == 1)
			{
				color=0xaaffffff;
				background_color = Color.BLACK;
				shadow_active = false;
			}

			else if(backgroundfont_color_preset == 2)
			{
				color=0xcc000000;
				background_color = Color.WHITE;
				shadow_active  = false;
			}
			else if(backgroundfont_color_preset == 3)
			{
				color=0xcc000000;
				shadow_color= 0xaa000000;
				background_color = Color.WHITE;
				shadow_radius_on = 7;
				shadow_active  = true;
			}
			else if(backgroundfont_color_preset == 4)
			{
				color=0xaaffffff;
				shadow_color= 0xff75e8ff;
				background_color = 0xff20242a;
				shadow_radius_on = 7;
				shadow_active  = true;
			}

			//FIND TIME

			date = Calendar.getInstance();
			hour_of_day = date.get(Calendar.HOUR_OF_DAY);
			hour = date.get(Calendar.HOUR);
			minute = date.get(Calendar.MINUTE);
			am_pm = date.get(Calendar.AM_PM);
			year = date.get(Calendar.YEAR);
			day_of_week = date.get(Calendar.DAY_OF_WEEK);
			day_of_month = date.get(Calendar.DAY_OF_MONTH);
			month = date.get(Calendar.MONTH);

			bgpaint.setAlpha(255);

			// The picture is drawn only while external storage reports mounted; any other state
			// clears the frame to black.
			sdstate = Environment.getExternalStorageState();

			// A solid background colour takes priority over the picture.
			if(background_color_active==true){
				c.drawColor(background_color);
			}

			else if (Environment.MEDIA_MOUNTED.equals(sdstate))
			{
				if(mPrefs.getString("backgrounduri", "NULL") == "NULL"){
					c.drawColor(Color.BLACK);
				}
				else{
					// When the bitmap is missing, this frame only decodes and scales it and draws
					// no background; the image first appears on the next frame. On a
					// picture that can't be opened or decoded the frame is cleared to black and the
					// decode is retried on the next frame.
					if(background == null){

						// Sizes the picture with the same rules as the preference handler, using
						// this frame's screen size.
						try{
							InputStream input = getContentResolver().openInputStream(backgrounduri);
							Bitmap temp = BitmapFactory.decodeStream(input);
							input.close();
							if(temp == null)
								throw new IOException("Not a picture: " + backgrounduri);

							float ratio = getRatio(temp.getWidth(), temp.getHeight());


							if(SCREENHEIGHT > 1000 || SCREENWIDTH > 1000)
							{
								correctHeight = getCorrectHeightHoneycomb(SCREENHEIGHT, SCREENWIDTH, temp.getHeight());
								correctWidth = getCorrectWidthHoneycomb(correctHeight,ratio);
							}
							else
							{
								correctWidth = getCorrectWidth(SCREENWIDTH, temp.getWidth());

								correctHeight= getCorrectHeight(correctWidth, ratio);

								while (correctHeight<SCREENHEIGHT)
								{
									correctHeight += 1;
								}
							}

							background = Bitmap.createScaledBitmap(temp, correctWidth, correctHeight, true); 

							temp.recycle();

						}catch (IOException e) {
							e.printStackTrace();
							c.drawColor(Color.BLACK);
						}
					} else if (background_scroll_active==true){

						// Centres the picture, then shifts it by (0.5 - mOffset) * 100, i.e. +50
						// px at mOffset 0 and -50 px at 1; e.g. a 480-wide screen and a 960-wide
						// picture put its left edge at -240 before the shift.
						c.drawBitmap(background, SCREENWIDTH/2-correctWidth/2 + (0.5f-mOffset)*100, SCREENHEIGHT/2-correctHeight/2, bgpaint);


					}
					else{

						c.drawBitmap(background, SCREENWIDTH/2-correctWidth/2, SCREENHEIGHT/2-correctHeight/2, bgpaint);


					}


				}
			}

			else{

				c.drawColor(Color.BLACK);

			}


			// Colour and typeface are set again on every frame because presets and preference
			// changes can alter them between frames.
			hourpaint.setColor(color);
			am_pmpaint.setColor(color);
			monthpaint.setColor(color);
			day_of_monthpaint.setColor(color);
			day_of_weekpaint.setColor(color);
			yearpaint.setColor(color);
			wifi_ssidpaint.setColor(color);
			battery_levelpaint.setColor(color);

			hourpaint.setTypeface(font);
			am_pmpaint.setTypeface(font);
			monthpaint.setTypeface(font);
			day_of_monthpaint.setTypeface(font);
			day_of_weekpaint.setTypeface(font);
			yearpaint.setTypeface(font);
			wifi_ssidpaint.setTypeface(font);
			battery_levelpaint.setTypeface(font);

			// The time and day of month get the full shadow radius and the smaller texts get two
			// less; the off branch passes radius 0, which removes the shadow layer.
			if (shadow_active == true)
			{
				hourpaint.setShadowLayer(shadow_radius_on , shadow_offset_on , shadow_offset_on, shadow_color);
				am_pmpaint.setShadowLayer(shadow_radius_on-2 , shadow_offset_on , shadow_offset_on, shadow_color);

				monthpaint.setShadowLayer(shadow_radius_on-2 , shadow_offset_on , shadow_offset_on, shadow_color);
				day_of_monthpaint.setShadowLayer(shadow_radius_on , shadow_offset_on , shadow_offset_on, shadow_color);
				day_of_weekpaint.setShadowLayer(shadow_radius_on-2 , shadow_offset_on , shadow_offset_on, shadow_color);
				yearpaint.setShadowLayer(shadow_radius_on-2 , shadow_offset_on , shadow_offset_on, shadow_color);
				wifi_ssidpaint.setShadowLayer(shadow_radius_on-2 , shadow_offset_on , shadow_offset_on, shadow_color);
				battery_levelpaint.setShadowLayer(shadow_radius_on-2 , shadow_offset_on , shadow_offset_on, shadow_color);
			}

			else {
				hourpaint.setShadowLayer(shadow_radius_off , shadow_offset_off , shadow_offset_off, shadow_color);
				am_pmpaint.setShadowLayer(shadow_radius_off , shadow_offset_off , shadow_offset_off, shadow_color);
				monthpaint.setShadowLayer(shadow_radius_off , shadow_offset_off , shadow_offset_off, shadow_color);
				day_of_monthpaint.setShadowLayer(shadow_radius_off , shadow_offset_off , shadow_offset_off, shadow_color);
				day_of_weekpaint.setShadowLayer(shadow_radius_off , shadow_offset_off , shadow_offset_off, shadow_color);
				yearpaint.setShadowLayer(shadow_radius_off , shadow_offset_off , shadow_offset_off, shadow_color);
				wifi_ssidpaint.setShadowLayer(shadow_radius_off , shadow_offset_off , shadow_offset_off, shadow_color);
				battery_levelpaint.setShadowLayer(shadow_radius_off , shadow_offset_off , shadow_offset_off, shadow_color);
			}

			// Each size is the screen height over (setting + constant); e.g. height 1920 with
			// hourfontsize 0.8 gives about 505 px, and fontsize 0 gives a day of month of about
			// 349 px. Left- and right-aligned paints make their x values act as edges.
			hourpaint.setTextSize(SCREENHEIGHT/ (hourfontsize+3));
			am_pmpaint.setTextSize(SCREENHEIGHT/ (hourfontsize+24));
			day_of_weekpaint.setTextSize(SCREENHEIGHT/ (fontsize+14));
			day_of_monthpaint.setTextSize(SCREENHEIGHT/ (fontsize + 5.5f));
			day_of_monthpaint.setTextAlign(Align.LEFT);
			monthpaint.setTextSize(SCREENHEIGHT/ (fontsize + 12.6f));
			monthpaint.setTextAlign(Align.RIGHT);
			yearpaint.setTextSize(SCREENHEIGHT/ (fontsize + 14));
			yearpaint.setTextAlign(Align.RIGHT);
			wifi_ssidpaint.setTextSize(SCREENHEIGHT/ (fontsize + 16));
			battery_levelpaint.setTextSize(SCREENHEIGHT/(fontsize + 18));





			//RAPPORTIMO TUTTO ALLA HEIGHT
			//POSITION

			if(clock_position == 0)
			{ 
				voffset = 0;
			}
			else
			{
				// A non-zero setting moves the text block by height/setting; e.g. 1920 with 4
				// moves it down 480 px, and negative values move it up.
				voffset = SCREENHEIGHT/clock_position;
			}


			//SCROLLING OFFSET

			if(text_scroll_active == true)
			{
				// foffset runs from -0.5 to 0.5; each element multiplies it by its own factor, so
				// at mOffset 1 the hour moves +50 px and the weekday -75 px.
				foffset = 0.5f - mOffset;
			}
			else
			{
				foffset = 0;
			}

			if(isPreview())
			{
				// Preview always draws unshifted text.
				foffset = 0;
			}

			// Landscape screens narrower than 1000 px get wider side margins and a lower text
			// block; e.g. 800x480 gives 160 px and 32 px.
			if ( SCREENWIDTH > SCREENHEIGHT && SCREENWIDTH < 1000){
				landscapeoffset = SCREENWIDTH/5;
				landscapeverticaloffset = SCREENHEIGHT/15;
			}
			else{
				landscapeoffset = 0;
				landscapeverticaloffset = 0;
			}




			//TEXT
			xhour = SCREENWIDTH/2 - foffset * 100f;
			// Baselines are fractions of the height plus the shared offsets; e.g. with height 800
			// the hour sits at 210, weekday 266, month 333, day and year 384, and indicators 427.
			yhour = SCREENHEIGHT/3.8f+ voffset+ landscapeverticaloffset;

			xday_of_week = SCREENWIDTH/2 + foffset * 150f;
			yday_of_week = SCREENHEIGHT/3.0f+ voffset+  landscapeverticaloffset;

			xday_of_month = leftrightoffset + landscapeoffset + foffset * 300f;
			yday_of_month = SCREENHEIGHT/2.08f + voffset+  landscapeverticaloffset;

			xmonth = SCREENWIDTH  - leftrightoffset - landscapeoffset  - foffset * 200f;
			ymonth = SCREENHEIGHT/2.4f + voffset+  landscapeverticaloffset;

			xyear = SCREENWIDTH - leftrightoffset - landscapeoffset  + foffset * 200f;
			yyear = SCREENHEIGHT/2.08f + voffset+  landscapeverticaloffset;


			if(SCREENHEIGHT >SCREENWIDTH)
			{
				// Integer arithmetic; e.g. width 1080 gives x 864, and height 1920 gives y 274*2 =
				// 548.
				xam_pm = SCREENWIDTH/10*8 + foffset * 80f;
			}
			else
			{
				xam_pm = SCREENWIDTH/2 + SCREENWIDTH/8 + foffset * 80f;
			}
			yam_pm = SCREENHEIGHT/7*2+ voffset+  landscapeverticaloffset;

			// Layout 1 puts the battery text on the right and the SSID on the left, layout 2
			// centres both on separate lines, and layout 3 swaps the sides of layout 1.
			if (indicators_position == 1)
			{
				battery_levelpaint.setTextAlign(Align.RIGHT);            
				xbattery_level = SCREENWIDTH - leftrightoffset - landscapeoffset - foffset * 200f;
				ybattery_level = SCREENHEIGHT/1.87f + voffset + landscapeverticaloffset;

				wifi_ssidpaint.setTextAlign(Align.LEFT);
				xwifi_ssid = leftrightoffset + landscapeoffset + -foffset * 200f;
				ywifi_ssid = SCREENHEIGHT/1.87f + voffset+  landscapeverticaloffset;
			}

			if(indicators_position == 2)
			{
				wifi_ssidpaint.setTextAlign(Align.CENTER);
				xwifi_ssid = SCREENWIDTH/2 - foffset * 200f;
				ywifi_ssid = SCREENHEIGHT/1.87f + voffset+  landscapeverticaloffset;

				battery_levelpaint.setTextAlign(Align.CENTER);
				xbattery_level = SCREENWIDTH/2 + foffset * 200f;
				ybattery_level = SCREENHEIGHT/2.08f + voffset+  landscapeverticaloffset;
			}


			if(indicators_position == 3)
			{
				battery_levelpaint.setTextAlign(Align.LEFT);
				xbattery_level = leftrightoffset + landscapeoffset + -foffset * 200f;
				ybattery_level = SCREENHEIGHT/1.87f + voffset+ landscapeverticaloffset;

				wifi_ssidpaint.setTextAlign(Align.RIGHT);
				xwifi_ssid = SCREENWIDTH  - leftrightoffset - landscapeoffset  - foffset * 200f;
				ywifi_ssid = SCREENHEIGHT/1.87f + voffset+  landscapeverticaloffset;
			}

			// With hide_data on, nothing but the background is drawn while the keyguard is in
			// restricted input mode.
			if(hide_data == true)
			{
				KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				if( myKM.inKeyguardRestrictedInputMode()) {
				} else {
					drawStuff(c);
				}
			}
			else
			{
				drawStuff(c);
			}

			sdstate = null;
			c.restore();
		}

		/**
		 * Writes the text at the positions drawClock just computed, so it must run after that
		 * layout. In 12-hour mode Calendar.HOUR runs 0 to 11 and 0 is shown as 12, with minutes
		 * padded and hours not: 9:05 PM gives "9:05" and "PM".
		 */
		void drawStuff (Canvas c) {
			if(am_pm_active==true)
			{



				if(hour == 0){
					if (minute < 10 ){
						c.drawText("12:0"+Integer.toString(minute), 
								xhour,yhour, 
								hourpaint);
					}
					else{ 
						c.drawText("12:"+Integer.toString(minute), 
								xhour,yhour, 
								hourpaint);
					}

				}

				else{


					if(hour < 10){

						if (minute < 10 ){
							c.drawText(hour+":0"+Integer.toString(minute), 
									xhour,yhour, 
									hourpaint);
						}
						else{ 
							c.drawText(hour+":"+Integer.toString(minute), 
									xhour,yhour, 
									hourpaint);
						}

					}
					else{
						if (minute < 10 ){
							c.drawText(hour+":0"+Integer.toString(minute), 
									xhour,yhour, 
									hourpaint);
						}
						else{ 
							c.drawText(hour+":"+Integer.toString(minute), 
									xhour,yhour, 
									hourpaint);
						}
					}
				} 

				if(am_pm == Calendar.AM)
				{
					c.drawText("AM", xam_pm, 
							yam_pm, 
							am_pmpaint);
				}
				else
				{
					c.drawText("PM", xam_pm, 
							yam_pm, 
							am_pmpaint);
				}
			}

			if(am_pm_active==false){



				{
					// In 24-hour mode both parts are padded, e.g. 7:03 gives "07:03".
					if(hour_of_day < 10){

						if (minute < 10 ){
							c.drawText("0"+hour_of_day+":0"+Integer.toString(minute), 
									xhour, 
									yhour, 
									hourpaint);
						}
						else{ 
							c.drawText("0"+hour_of_day+":"+Integer.toString(minute), 
									xhour, 
									yhour, 
									hourpaint);
						}

					}
					else{
						if (minute < 10 ){
							c.drawText(hour_of_day+":0"+Integer.toString(minute), 
									xhour, 
									yhour, 
									hourpaint);
						}
						else{ 
							c.drawText(hour_of_day+":"+Integer.toString(minute), 
									xhour, 
									yhour, 
									hourpaint);
						}
					}
				} 
			}

			//WEEKDAY

			c.drawText(weekdays[day_of_week-1],
					xday_of_week, 
					yday_of_week,
					day_of_weekpaint);

			//DAY_OF_MONTH

			c.drawText(Integer.toString(day_of_month),
					xday_of_month,
					yday_of_month, 
					day_of_monthpaint);

			//MONTH

			c.drawText(months[month],
					xmonth,
					ymonth,
					monthpaint);

			//YEAR 

			c.drawText(Integer.toString(year),
					xyear, 
					yyear, 
					yearpaint);

			// wifiinfo and wifi_ssid persist across frames; the connection info is fetched once
			// when missing and refreshed in the five-second window.
			if(wifi_ssid_active == true)
			{          
				//wifi
				wmanager= (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if(wifiinfo == null)
				{
					wifiinfo = wmanager.getConnectionInfo();
					Log.i("new wifiinfo","");
				}
				// Connection info is refreshed only on frames in the first second of every five
				// seconds of elapsed time, so the SSID can lag behind the real connection.
				if (SystemClock.elapsedRealtime()/1000%5 == 0)
				{
					wifiinfo = wmanager.getConnectionInfo();
				}

				int ws = wmanager.getWifiState();
				if(ws == WifiManager.WIFI_STATE_ENABLED)
				{
					Log.i("WS=3","");
					// Uses the same window as the refresh above, so the SSID comes from info
					// fetched on this frame. Wi-Fi states other than enabled or disabled keep the
					// last SSID.
					if(SystemClock.elapsedRealtime()/1000%5 == 0){
						wifi_ssid = wifiinfo.getSSID();
					}
				}

				if(ws == WifiManager.WIFI_STATE_DISABLED){

					wifi_ssid = "";
				}
				// Null only before any SSID has been read, e.g. if Wi-Fi was still turning on when
				// the first frames ran.
				if(wifi_ssid == null)
				{
					wifi_ssid = "Searching...";
				}



				//wifi
				c.drawText(wifi_ssid,
						xwifi_ssid,
						ywifi_ssid,
						wifi_ssidpaint);
			}

			if(battery_level_active == true)
			{
				// Prints the stored level followed by a percent sign, e.g. 57 gives "57%".
				c.drawText(battery_level+"%", 
						xbattery_level, 
						ybattery_level, 
						battery_levelpaint);
			}
		}

	}

}
