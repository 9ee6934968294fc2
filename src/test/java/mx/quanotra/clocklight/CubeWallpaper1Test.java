/*
 * Drives CubeWallpaper1 through WallpaperHost as Android would, and checks what Robolectric's
 * shadow canvas records for each frame: the fill colour or bitmap description, and every drawn
 * text with its position and paint. Most tests show the wallpaper, commit settings to its shared
 * preferences and let the looper run, so each check relies on a committed change showing in the
 * next frame. localHour changes the JVM-wide time zone, and restoreZone puts it back after each
 * test. bitmapSizeRules alone calls the size arithmetic directly, without a host.
 */
package mx.quanotra.clocklight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadows.ShadowWifiInfo;

/** The wallpaper as its host runs it, on Robolectric's 320 x 470 px screen. */
@RunWith(RobolectricTestRunner.class)
public class CubeWallpaper1Test {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Read when the test instance is built, before localHour can change it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void drawsTimeAndDateOverBlack() throws Exception {
		ShadowCanvas frame = shown(false).nextFrame();
		assertEquals("draw color " + Color.BLACK, frame.getDescription());
		// The expected texts are 24-hour hour:minute, weekday, day of month, month name and year,
		// in that order.
		assertNow(frame, "%tH:%<tM", "%tA", "%te", "%tB", "%tY");
	}

	@Test
	public void twelveHourClockShowsTwelveForHourZeroAndAmPm() throws Exception {
		WallpaperHost host = shown(false);
		settings().putBoolean("am_pm_active", true).commit();
		// At hour 0, %tl gives 12 and %Tp gives AM; at hour 13 they give 1 and PM.
		localHour(0);
		assertNow(host.nextFrame(), "%tl:%<tM", "%Tp", "%tA", "%te", "%tB", "%tY");
		localHour(13);
		assertNow(host.nextFrame(), "%tl:%<tM", "%Tp", "%tA", "%te", "%tB", "%tY");
	}

	@Test
	public void presetsOverrideTheChosenColours() throws Exception {
		WallpaperHost host = shown(false);
		settings().putString("backgroundfont_color_preset", "3").commit();
		ShadowCanvas frame = host.nextFrame();
		assertEquals("draw color " + Color.WHITE, frame.getDescription());
		// Preset 3 ignores the chosen colours: a white fill and 0xcc000000 text with a radius-7,
		// offset-0 shadow.
		assertPaint(frame.getDrawnTextEvent(0).paint, 0xcc000000, 7, 0, 0xaa000000);

		settings().putString("backgroundfont_color_preset", "0").putInt("color", Color.GREEN)
				.putInt("background_color", Color.BLUE).putBoolean("shadow_active", true).putInt("shadowcolor", Color.RED)
				.putString("shadow_radius", "3").putString("shadow_offset", "2").commit();
		frame = host.nextFrame();
		assertEquals("draw color " + Color.BLUE, frame.getDescription());
		assertPaint(frame.getDrawnTextEvent(0).paint, Color.GREEN, 3, 2, Color.RED);
		// With preset 0, the chosen colours and shadow apply, but radius 3 reaches only the first
		// text, the hour; the second keeps radius 1.
		assertPaint(frame.getDrawnTextEvent(1).paint, Color.GREEN, 1, 2, Color.RED);
	}

	@Test
	public void pictureIsScaledToTheScreenCentredAndScrolls() throws Exception {
		WallpaperHost host = shownWithPicture();
		// 640 x 470 is twice the 320 px width by the screen height, and -160 = (320 - 640) / 2
		// centres it.
		assertEquals("Bitmap scaled to 640 x 470 with filter true at (-160,0)", host.nextFrame().getDescription());
		settings().putBoolean("background_scroll_active", true).commit();
		host.scroll(0.25f);
		assertEquals("Bitmap scaled to 640 x 470 with filter true at (-135,0)", host.nextFrame().getDescription());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void pictureOnLargeScreenIsFittedByHeight() throws Exception {
		// The expected 800 x 1280 px screen and ratio 1.5 give 1280 x 1.5 = 1920, and (800 - 1920)
		// / 2 = -560.
		assertEquals("Bitmap scaled to 1920 x 1280 with filter true at (-560,0)",
				shownWithPicture().nextFrame().getDescription());
	}

	@Test
	public void textFollowsTheHomeScreenButNotInThePreview() throws Exception {
		settings().putBoolean("text_scroll_active", true).commit();
		WallpaperHost host = shown(false);
		host.scroll(0.25f);
		// Text centred at 160 moves 25 px left at offset 0.25, while the preview keeps it at 160.
		assertEquals(135, host.nextFrame().getDrawnTextEvent(0).x, 0.01);
		WallpaperHost preview = shown(true);
		preview.scroll(0.25f);
		assertEquals(160, preview.nextFrame().getDrawnTextEvent(0).x, 0.01);
	}

	@Test
	public void indicatorsShowWifiAndBatteryWhereTheSettingPlacesThem() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(connection);
		WallpaperHost host = shown(false);
		// Being sticky, the broadcast reaches the receiver the shown engine has already
		// registered, giving 42%.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
		settings().putBoolean("wifi_ssid_active", true).putBoolean("battery_level_active", true).commit();
		ShadowCanvas frame = host.nextFrame();
		// By default, wifi is left-aligned 10 px from the left edge and battery right-aligned 10
		// px from the right (320 - 10).
		assertText(frame, "\"Home\"", 10, 251.34, Align.LEFT);
		assertText(frame, "42%", 310, 251.34, Align.RIGHT);
		settings().putString("indicators_position", "2").commit();
		frame = host.nextFrame();
		assertText(frame, "\"Home\"", 160, 251.34, Align.CENTER);
		// Position 2 centres both, with the battery 25.38 px above the wifi line; position 3 swaps
		// the sides.
		assertText(frame, "42%", 160, 225.96, Align.CENTER);
		settings().putString("indicators_position", "3").commit();
		frame = host.nextFrame();
		assertText(frame, "\"Home\"", 310, 251.34, Align.RIGHT);
		assertText(frame, "42%", 10, 251.34, Align.LEFT);
		host.destroy();
		// The engine's battery receiver must be gone once the engine is destroyed.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
	}

	@Test
	public void layoutSettingsMoveAndSizeTheTextsInTheNamedFont() throws Exception {
		WallpaperHost host = shown(false);
		settings().putString("clock_position", "4").putString("hour_font_size_settings", "1")
				.putString("font_size_settings", "2").putString("leftright_offset", "30").commit();
		ShadowCanvas frame = host.nextFrame();
		TextHistoryEvent hour = frame.getDrawnTextEvent(0);
		// 470 / 3.8 ≈ 123.68, plus the hour size 117.5 (470 / 4), puts the baseline at about
		// 241.18.
		assertEquals(470 / 3.8f + 117.5f, hour.y, 0.01);
		assertEquals(117.5f, hour.paint.getTextSize(), 0.01);
		assertEquals(470 / 16f, frame.getDrawnTextEvent(1).paint.getTextSize(), 0.01);
		// Texts 2 and 3 are inset 30 px from the left and the right edge: 320 - 30 = 290.
		assertEquals(30, frame.getDrawnTextEvent(2).x, 0.01);
		assertEquals(290, frame.getDrawnTextEvent(3).x, 0.01);
		ShadowTypeface font = Shadow.extract(hour.paint.getTypeface());
		assertEquals("GeosansLight.ttf", font.getFontDescription().getFamilyName());
		// The failure is expected to come out of commit itself, so a font change is acted on as it
		// is committed, not at the next frame.
		RuntimeException missing = assertThrows(RuntimeException.class,
				() -> settings().putString("customize_font_settings", "Missing.ttf").commit());
		assertEquals("Font asset not found Missing.ttf", missing.getMessage());
	}

	@Test
	public void lockedScreenShowsOnlyTheBackgroundUnlessDataIsShown() throws Exception {
		WallpaperHost host = shown(false);
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		ShadowCanvas frame = host.nextFrame();
		assertEquals("draw color " + Color.BLACK, frame.getDescription());
		// With the keyguard in restricted input mode and hide_data as it starts, only the black
		// fill is drawn.
		assertEquals(0, frame.getTextHistoryCount());
		settings().putBoolean("hide_data", false).commit();
		assertEquals(5, host.nextFrame().getTextHistoryCount());
	}

	@Test
	public void redrawsAtTheFrameRateOnlyWhileShown() throws Exception {
		WallpaperHost host = shown(false);
		settings().putString("framerate_settings", "4").commit();
		// Uses up the frame already scheduled at the old half-second rate, so the window below
		// starts on the new rate.
		host.nextFrame();
		// Each frame draws five texts: 750 ms at 250 ms per frame gives 3 frames, 15 texts.
		assertEquals(3 * 5, host.frames(Duration.ofMillis(750)).getTextHistoryCount());
		assertEquals(5 * 5, shown(true).frames(Duration.ofMillis(500)).getTextHistoryCount());
		host.setVisible(false);
		assertEquals(0, host.frames(Duration.ofSeconds(2)).getTextHistoryCount());
		host.setVisible(true);
		// The host is made visible again first, so the zero below comes from destroy alone.
		host.destroy();
		assertEquals(0, host.frames(Duration.ofSeconds(2)).getTextHistoryCount());
	}

	@Test
	public void bitmapSizeRules() {
		// These methods need no engine or context, so the service is only constructed.
		CubeWallpaper1 wallpaper = new CubeWallpaper1();
		assertEquals(1.5f, wallpaper.getRatio(300, 200), 0);
		assertEquals(1300, wallpaper.getCorrectWidth(480, 1600));
		assertEquals(960, wallpaper.getCorrectWidth(480, 800));
		// getCorrectWidth, for a width of 480: a height of 800 gives 960, 801 gives 961, and 1600
		// gives 1300.
		assertEquals(961, wallpaper.getCorrectWidth(480, 801));
		assertEquals(640, wallpaper.getCorrectHeight(960, 1.5f));
		// Width over ratio, truncated: 960 / 1.5 = 640 and 1000 / 3 = 333.
		assertEquals(333, wallpaper.getCorrectHeight(1000, 3f));
		assertEquals(1300, wallpaper.getCorrectHeightHoneycomb(1280, 800, 2000));
		assertEquals(1280, wallpaper.getCorrectHeightHoneycomb(1280, 800, 600));
		// A third argument of 2000 gives 1300; with 600, the result is 1280, the larger side,
		// whichever order the sides come in.
		assertEquals(1280, wallpaper.getCorrectHeightHoneycomb(800, 1280, 600));
		assertEquals(1950, wallpaper.getCorrectWidthHoneycomb(1300, 1.5f));
		// Width times ratio, truncated: 1300 x 1.5 = 1950 and 1001 x 0.5 = 500.5, giving 500.
		assertEquals(500, wallpaper.getCorrectWidthHoneycomb(1001, 0.5f));
	}

	private WallpaperHost shown(boolean preview) throws Exception {
		WallpaperHost host = new WallpaperHost(preview);
		host.setVisible(true);
		return host;
	}

	/** A 300 x 200 picture behind the texts, after one that can't be opened and one that is no picture, which leave the frame black. */
	private WallpaperHost shownWithPicture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WallpaperHost host = shown(false);
		File missing = new File(app.getCacheDir(), "missing.png");
		// With the plain colour off, the picture decides the background.
		settings().putBoolean("background_color_active", false).putString("backgrounduri", Uri.fromFile(missing).toString()).commit();
		assertEquals("draw color " + Color.BLACK, host.nextFrame().getDescription());
		// Robolectric makes a bitmap of any bytes unless told to fail as a device does.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File text = new File(app.getCacheDir(), "text.png");
		Files.writeString(text.toPath(), "no picture");
		settings().putString("backgrounduri", Uri.fromFile(text).toString()).commit();
		assertEquals("draw color " + Color.BLACK, host.nextFrame().getDescription());
		File picture = new File(app.getCacheDir(), "picture.png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
		settings().putString("backgrounduri", Uri.fromFile(picture).toString()).commit();
		return host;
	}

	private SharedPreferences.Editor settings() {
		// This is the name the wallpaper reads, and commit writes synchronously, so the next frame
		// sees the change.
		return app.getSharedPreferences(CubeWallpaper1.CLOCKWALLPAPER_SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
	}

	/** Picks the time zone in which it is now the given hour of the day. */
	private static void localHour(int hour) {
		// If it is now 14 UTC, hour 0 gives GMT-14:00 and hour 13 gives GMT-01:00; %+03d always
		// writes the sign and two digits.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", hour - utc)));
	}

	/** The frame drew these texts in order, formatted from the local time of the frame, a moment ago. */
	private static void assertNow(ShadowCanvas frame, String... formats) {
		List<String> drawn = new ArrayList<>();
		for (int i = 0; i < frame.getTextHistoryCount(); i++) {
			drawn.add(frame.getDrawnTextEvent(i).text);
		}
		Calendar now = Calendar.getInstance();
		// If the minute turned between the drawing and this check, the texts from 5 seconds
		// earlier are expected instead.
		if (!drawn.equals(format(now, formats))) {
			now.add(Calendar.SECOND, -5);
			assertEquals(format(now, formats), drawn);
		}
	}

	private static List<String> format(Calendar time, String... formats) {
		List<String> texts = new ArrayList<>();
		for (String format : formats) {
			// English names and AM/PM markers, whatever the default locale is.
			texts.add(String.format(Locale.ENGLISH, format, time));
		}
		return texts;
	}

	private static void assertText(ShadowCanvas frame, String text, double x, double y, Align align) {
		for (int i = 0; i < frame.getTextHistoryCount(); i++) {
			TextHistoryEvent drawn = frame.getDrawnTextEvent(i);
			// The first text that matches decides; a later copy of it is not checked.
			if (drawn.text.equals(text)) {
				assertEquals(x, drawn.x, 0.01);
				assertEquals(y, drawn.y, 0.01);
				assertEquals(align, drawn.paint.getTextAlign());
				return;
			}
		}
		fail(text + " not drawn");
	}

	private static void assertPaint(Paint paint, int color, float shadowRadius, float shadowOffset, int shadowColor) {
		assertEquals(color, paint.getColor());
		ShadowPaint shadow = shadowOf(paint);
		assertEquals(shadowRadius, shadow.getShadowRadius(), 0);
		// Only the horizontal shadow offset is compared.
		assertEquals(shadowOffset, shadow.getShadowDx(), 0);
		assertEquals(shadowColor, shadow.getShadowColor());
	}
}
