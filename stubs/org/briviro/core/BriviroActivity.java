// Stands in for the porting runtime (Briviro): the activity that runs the J2ME game on Android.
package org.briviro.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.app.engine.feature.Feature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import me.gall.tinybee.Logger;
import me.gall.tinybee.LoggerManager;

/**
 * Creates the MIDlet named by the meta-data MIDLET_CLASS, shows the Display's screen scaled to a
 * View, turns keys and touches into J2ME events, runs the FEATURES meta-data
 * ("class=args|class=args"), sends the lifecycle messages and starts the Tinybee logger.
 */
public class BriviroActivity extends Activity {

	/** The J2ME device size. */
	static final int WIDTH = 240, HEIGHT = 320;

	private static final Class<?>[] NONE = {}, INT = { int.class }, INT_INT = { int.class, int.class };

	private MIDlet midlet;

	private final List<Feature> features = new ArrayList<Feature>();

	private Logger logger;

	private boolean resumed;

	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.activity = this;
		MIDPHelper.setContext(this);
		Display.setSize(WIDTH, HEIGHT);
		view = new ScreenView(this);
		setContentView(view);
		Display.setRepaintListener(new Runnable() {
			public void run() {
				view.postInvalidate();
			}
		});
		MIDlet.setDestroyListener(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		});
		try {
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			AppManager.gameInfo = meta;
			midlet = (MIDlet) Class.forName(meta.getString("MIDLET_CLASS")).getDeclaredConstructor().newInstance();
			call(MIDlet.class, midlet, "startApp", NONE);
			String list = meta.getString("FEATURES");
			if (list != null) {
				for (String entry : list.split("\\|")) {
					String[] parts = entry.split("=", 2);
					Feature feature = (Feature) Class.forName(parts[0].trim()).getDeclaredConstructor().newInstance();
					features.add(feature);
					feature.check(parts.length > 1 ? parts[1] : null);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		logger = LoggerManager.getLogger(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MessageDispatcher.dispatch(40960);
		logger.onPause(this);
		if (midlet != null) {
			call(MIDlet.class, midlet, "pauseApp", NONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MessageDispatcher.dispatch(40961);
		logger.onResume(this);
		if (resumed && midlet != null) {
			call(MIDlet.class, midlet, "startApp", NONE);
		}
		resumed = true;
	}

	@Override
	protected void onDestroy() {
		MessageDispatcher.dispatch(40968);
		MessageDispatcher.handlers.clear();
		for (Feature f : features) {
			f.onDestroy();
		}
		destroyMIDlet();
		logger.finish();
		super.onDestroy();
	}

	/** Calls destroyApp(true) once. */
	void destroyMIDlet() {
		if (midlet != null) {
			call(MIDlet.class, midlet, "destroyApp", new Class<?>[] { boolean.class }, true);
			midlet = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int key = j2meKey(keyCode);
		if (key == 0) {
			return super.onKeyDown(keyCode, event);
		}
		if (event.getRepeatCount() == 0) {
			toCanvas("keyPressed", INT, key);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int key = j2meKey(keyCode);
		if (key == 0) {
			return super.onKeyUp(keyCode, event);
		}
		toCanvas("keyReleased", INT, key);
		return true;
	}

	/** The J2ME key code of an Android key, 0 if it has none. */
	static int j2meKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_MENU:
			return -6;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_BACK:
			return -7;
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		default:
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				return '0' + keyCode - KeyEvent.KEYCODE_0;
			}
			return 0;
		}
	}

	/** Calls a protected Canvas method on the current Canvas, if one is shown. */
	private void toCanvas(String name, Class<?>[] types, Object... args) {
		Displayable current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
		if (current instanceof javax.microedition.lcdui.Canvas) {
			call(javax.microedition.lcdui.Canvas.class, current, name, types, args);
		}
	}

	private static void call(Class<?> owner, Object target, String name, Class<?>[] types, Object... args) {
		try {
			Method m = owner.getDeclaredMethod(name, types);
			m.setAccessible(true);
			m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Draws the Display's screen scaled to the view, keeping its aspect, and takes touches. */
	private final class ScreenView extends View {

		ScreenView(Context context) {
			super(context);
		}

		/** Where the 240x320 screen lies in the view. */
		private RectF screenRect() {
			float s = Math.min(getWidth() / (float) WIDTH, getHeight() / (float) HEIGHT);
			float x = (getWidth() - WIDTH * s) / 2, y = (getHeight() - HEIGHT * s) / 2;
			return new RectF(x, y, x + WIDTH * s, y + HEIGHT * s);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK);
			Image screen = midlet == null ? null : Display.getDisplay(midlet).getScreen();
			if (screen != null) {
				canvas.drawBitmap(screen.getBitmap(), null, screenRect(), null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			RectF r = screenRect();
			int x = (int) ((event.getX() - r.left) * WIDTH / r.width());
			int y = (int) ((event.getY() - r.top) * HEIGHT / r.height());
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				toCanvas("pointerPressed", INT_INT, x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				toCanvas("pointerDragged", INT_INT, x, y);
				break;
			case MotionEvent.ACTION_UP:
				toCanvas("pointerReleased", INT_INT, x, y);
				break;
			}
			return true;
		}
	}
}
