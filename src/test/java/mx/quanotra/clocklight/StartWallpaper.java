/*
 * Shows a home-screen host and prints four half-second frames, each frame's canvas description and
 * then every text with its position. It asserts nothing and is meant for watching the output.
 */
package mx.quanotra.clocklight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;

/** Starts the wallpaper in its host and prints what each frame draws: mvn -q test -Dtest=StartWallpaper */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {

	@Test
	public void start() throws Exception {
		WallpaperHost host = new WallpaperHost(false);
		host.setVisible(true);
		for (int frame = 1; frame <= 4; frame++) {
			ShadowCanvas canvas = host.nextFrame();
			System.out.println("frame " + frame + ": " + canvas.getDescription());
			for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
				TextHistoryEvent text = canvas.getDrawnTextEvent(i);
				System.out.println("  \"" + text.text + "\" at " + text.x + ", " + text.y);
			}
		}
	}
}
