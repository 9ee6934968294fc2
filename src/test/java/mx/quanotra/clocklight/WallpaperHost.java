/*
 * Runs CubeWallpaper1 as Android's wallpaper host would. The constructor turns the display on,
 * makes the default background URI fail to open, binds the service and attaches one engine,
 * preview or not. It then takes that engine out of the wrapper Android hands back. Visibility,
 * scroll offsets and destroy go through the wrapper or the engine's window, and each call idles
 * the main looper so the messages they post run before it returns.
 */
package mx.quanotra.clocklight;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.WindowManager;
import com.android.internal.view.BaseIWindow;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android's wallpaper host, as far as Robolectric does not play it: binds the service as the
 * wallpaper picker does and attaches an engine of the service's own to a phone-size surface.
 */
class WallpaperHost {

	final CubeWallpaper1 service;
	final CubeWallpaper1.CubeEngine engine;
	/**
	 * Set by attachEngine once the looper runs after attach.
	 */
	private IWallpaperEngine wrapper;

	WallpaperHost(boolean preview) throws Exception {
		// Robolectric never reports the display on, and a wallpaper on a display that is off is never shown.
		DisplayInfo display = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
		display.committedState = Display.STATE_ON;
		ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
				ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, display));
		// On a device the default backgrounduri "NULL" has no provider, so it can't be opened.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(Uri.parse("NULL"), () -> WallpaperHost.<RuntimeException>fail(
						new FileNotFoundException("No content provider: NULL")));

		service = Robolectric.buildService(CubeWallpaper1.class).create().get();
		IWallpaperService binder = IWallpaperService.Stub.asInterface(
				service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
		// The preview flag reaches the engine here; 480 x 800 is the wallpaper size requested, not
		// the screen's.
		binder.attach(new IWallpaperConnection.Stub() {
			public void attachEngine(IWallpaperEngine engine, int displayId) {
				wrapper = engine;
			}
			public void engineShown(IWallpaperEngine engine) {
			}
			public ParcelFileDescriptor setWallpaper(String name) {
				return null;
			}
			public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
			}
			public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
			}
		}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 480, 800, new Rect(),
				Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		// attach only posts the engine creation; idling runs it, so wrapper is set before mEngine
		// is read.
		idle(Duration.ZERO);
		engine = ReflectionHelpers.getField(wrapper, "mEngine");
	}

	void setVisible(boolean visible) throws Exception {
		wrapper.setVisibility(visible);
		idle(Duration.ZERO);
	}

	/** The home screen scrolled to xOffset, 0 to 1 over five screens. */
	void scroll(float xOffset) {
		BaseIWindow window = ReflectionHelpers.getField(engine, "mWindow");
		window.dispatchWallpaperOffsets(xOffset, 0.5f, 0.25f, 0f, 1f, false);
		idle(Duration.ZERO);
	}

	void destroy() throws Exception {
		wrapper.destroy();
		idle(Duration.ZERO);
	}

	/** Lets the main looper run for the given time and returns what the frames drew then. */
	ShadowCanvas frames(Duration time) {
		// The surface hands out this one canvas for every frame, so its history spans all frames
		// until it is reset here.
		Canvas canvas = ReflectionHelpers.getField(Shadow.extract(engine.getSurfaceHolder().getSurface()), "canvas");
		ShadowCanvas drawn = Shadow.extract(canvas);
		drawn.resetCanvasHistory();
		idle(time);
		return drawn;
	}

	/** One frame at the default rate of two a second. */
	ShadowCanvas nextFrame() {
		return frames(Duration.ofMillis(500));
	}

	private static void idle(Duration time) {
		// With Duration.ZERO this runs only the tasks already due, without advancing time.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> InputStream fail(Throwable e) throws T {
		throw (T) e;
	}
}
