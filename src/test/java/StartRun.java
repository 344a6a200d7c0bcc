import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import aldavik.hi.AppActivity;
import aldavik.hi.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import me.gall.tinybee.TinybeeUpdateActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: runs AppActivity under Robolectric, feeds the keys given in
 * -Dkeys (names: up down left right fire soft1 soft2 0-9 star pound; "name:ms" holds the key,
 * "wait:ms" only waits, "restart" starts the app again, "update", "update-confirm",
 * "update-cancel" and "update-back" show the update screen and press its buttons) and saves each new screen as
 * target/screens/NNN.png.
 */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
	private ActivityController<AppActivity> controller;
	private AppActivity activity;
	private ActivityController<TinybeeUpdateActivity> updateController;
	private TinybeeUpdateActivity update;
	private volatile Bitmap last;
	private volatile int saved;

	@Test
	public void run() throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		// Screens are numbered from 001 on each run, so files left from an earlier run would mix
		// with the new ones.
		for (File f : dir.listFiles()) f.delete();
		startApp();
		String keys = System.getProperty("keys", "").trim();
		// Keys are separated by spaces or commas. An empty property gives no keys, and the run
		// only watches the start.
		for (String key : keys.isEmpty() ? new String[0] : keys.split("[ ,]+")) {
			String[] parts = key.split(":");
			// The default hold is 80 ms. A part after ':' replaces it, and a non-number stops the
			// run.
			long hold = parts.length > 1 ? Long.parseLong(parts[1]) : 80;
			if (parts[0].equals("wait")) watch(hold);
			else if (parts[0].equals("restart")) restart();
			else if (parts[0].startsWith("update")) updateScreen(parts[0]);
			else press(code(parts[0]), hold);
			// 600 ms after every key, so its effects are painted and captured before the next key.
			watch(600);
			// The player is null once the music has been released.
			Player p = GameMIDlet.settings.music.player;
			System.out.println("StartRun: after " + key + ", music " + (p == null ? "released" : GameMIDlet.settings.music.currentUrl
					+ ", player state " + p.getState() + ", loop count " + p.getLoopCount()
					+ ", volume " + ((VolumeControl) p.getControl("VolumeControl")).getLevel()));
		}
		System.out.println("StartRun: saved " + saved + " screens in " + dir);
		// At least one screen must have been captured.
		assertNotNull(last);
		controller.pause().stop().destroy();
	}

	private void startApp() throws Exception {
		controller = Robolectric.buildActivity(AppActivity.class);
		// The game starts painting inside create(), before the listener below is set: watch the screen meanwhile.
		Thread early = new Thread(new Runnable() {
			public void run() {
				while (!Thread.interrupted()) {
					// From the loop's second frame on, so the first one has been painted
					if (GameContext.current != null && GameContext.current.tick > 1) capture();
					Thread.yield();
				}
			}
		});
		early.start();
		controller.create();
		// Stops once create returns. From then on, the repaint listener captures.
		early.interrupt();
		early.join();
		// Every serviced repaint of the game thread is looked at, so no screen is missed.
		Display.setRepaintListener(new Runnable() {
			public void run() {
				capture();
			}
		});
		controller.start().postCreate(null).resume().visible();
		activity = controller.get();
		// A new activity has no update screen yet.
		update = null;
		// The start: splash pages, loading, the first map.
		watch(Long.getLong("startMillis", 14000));
	}

	/** Ends the app and starts it again as a new process would (its files, such as saves, stay). */
	private void restart() throws Exception {
		controller.pause().stop().destroy();
		watch(300);
		// Cleared so the new activity makes a new engine, as a new process would.
		GameContext.current = null;
		startApp();
	}

	/**
	 * The update screen the SDK started: "update" shows it, "update-confirm" and "update-cancel" press its buttons,
	 * "update-back" presses back. Prints what the screen shows and the intents it started.
	 */
	private void updateScreen(String name) throws Exception {
		if (update == null) {
			// The update screen is the next activity the app started. None means none was started.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent == null) {
				System.out.println("StartRun: no update screen was started");
				return;
			}
			updateController = Robolectric.buildActivity(TinybeeUpdateActivity.class, intent).setup();
			update = updateController.get();
		}
		// Only names ending in confirm pick the confirm button, and all others pick cancel.
		// update-back presses back instead, and update only shows the screen.
		View button = update.findViewById(name.endsWith("confirm") ? R.id.confirm : R.id.cancel);
		if (name.equals("update-back")) update.onBackPressed();
		else if (!name.equals("update") && button != null) button.performClick();
		watch(1500);
		View root = update.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		save(shot);
		Button confirm = update.findViewById(R.id.confirm);
		// Without a confirm button, the screen's content holds a web view as its first child.
		System.out.println("StartRun: update screen, " + (confirm != null ? "button " + confirm.getText()
				: "web page " + shadowOf((WebView) ((ViewGroup) update.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl())
				+ ", downloaded " + update.getFileStreamPath("tb_update.apk").length() + " bytes" + (update.isFinishing() ? ", closed" : ""));
		// Drains every started intent, so each is printed once.
		for (Intent started; (started = shadowOf(update).getNextStartedActivity()) != null; ) {
			System.out.println("StartRun: the update screen started " + started.getAction() + " " + started.getData()
					+ (started.getType() != null ? " " + started.getType() : ""));
		}
		// Android destroys a closed screen; with Force on, that ends the app (LoggerManager.forceFinish) and the run.
		if (update.isFinishing()) {
			// Cleared so the next update name looks for a newly started screen.
			updateController.destroy();
			update = null;
		}
	}

	private void press(int keyCode, long hold) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		watch(hold);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Lets the game run for the given time. */
	private void watch(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// A do-while, so the main looper is idled at least once even for 0 ms.
		do {
			// Robolectric holds posted main-thread work until the looper is idled, while the game
			// thread runs on its own.
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	/** Saves the screen just painted if it differs from the last one saved. */
	private synchronized void capture() {
		// Synchronized, because the early thread and the repaint listener both call this. The copy
		// is made under the screen's lock, so a half-drawn frame is never saved.
		Image screen = Display.getDisplay(GameMIDlet.settings).getScreen();
		Bitmap shot;
		synchronized (screen) {
			shot = screen.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		}
		// Unchanged frames are skipped, so each file is a new screen.
		if (last != null && same(last, shot)) return;
		last = shot;
		save(shot);
	}

	private void save(Bitmap shot) {
		// %03d pads the number, so file 7 is named 007.png and names sort in order up to 999.
		try (FileOutputStream out = new FileOutputStream(String.format("target/screens/%03d.png", ++saved))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Compares pixel by pixel. Bitmaps of different sizes give arrays of different lengths and
	 * compare unequal.
	 */
	private static boolean same(Bitmap a, Bitmap b) {
		int[] pa = new int[a.getWidth() * a.getHeight()];
		int[] pb = new int[b.getWidth() * b.getHeight()];
		a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
		b.getPixels(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return Arrays.equals(pa, pb);
	}

	private static int code(String name) {
		switch (name) {
			case "up": return KeyEvent.KEYCODE_DPAD_UP;
			case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
			case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
			case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
			case "fire": return KeyEvent.KEYCODE_DPAD_CENTER;
			case "soft1": return KeyEvent.KEYCODE_SOFT_LEFT;
			case "soft2": return KeyEvent.KEYCODE_SOFT_RIGHT;
			case "star": return KeyEvent.KEYCODE_STAR;
			case "pound": return KeyEvent.KEYCODE_POUND;
			default:
				if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
					// KEYCODE_0 to KEYCODE_9 are consecutive, so '7' gives KEYCODE_0 + 7.
					return KeyEvent.KEYCODE_0 + name.charAt(0) - '0';
				}
				// Any other name stops the run.
				throw new IllegalArgumentException("unknown key " + name);
		}
	}
}
