import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import aldavik.hi.AppActivity;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	/** The runtime creates the manifest's MIDlet, which makes its canvas current and paints it. */
	@Test
	public void appActivityStartsTheGameAndShowsItsCanvas() throws Exception {
		// A fresh process: no canvas from an earlier test.
		GameContext.current = null;
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		Display display = Display.getDisplay(GameMIDlet.settings);
		assertNotNull(GameContext.current);
		assertSame(GameContext.current, display.getCurrent());
		long end = System.currentTimeMillis() + 5000;
		while (display.getScreen() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The first splash page clears the screen to white and shows its image in the middle.
		Thread.sleep(300);
		int centre = display.getScreen().getBitmap().getPixel(120, 160);
		assertNotEquals(0xFFFFFFFF, centre);
		controller.pause().stop().destroy();
	}
}
