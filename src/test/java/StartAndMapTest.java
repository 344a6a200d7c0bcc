import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import aldavik.hi.AppActivity;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The start (splash, loading, first map) and the map's rules, with frames run as the game loop runs them. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndMapTest {
	// The runtime's key codes: DPAD up/down/left/right, centre (confirm), the right soft key (back)
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = -7;
	private GameEngine engine;
	private World world;
	private BattleUnit leader;

	/** The app's own start past its splash pages: startApp, its loop held, then the loading a finished splash starts. */
	@Before
	public void loadedGame() throws Exception {
		MIDPHelper.setContext(RuntimeEnvironment.getApplication());
		// Cleared so that the engine read after startApp is the one it made, not one another test
		// left.
		GameContext.current = null;
		GameMIDlet midlet = new GameMIDlet();
		midlet.startApp();
		engine = GameContext.current;
		// The loop is held so that frames() alone runs updates, one at a time.
		engine.stop();
		// The pause lets the held loop finish before the loading starts.
		Thread.sleep(150);
		midlet.onLoadComplete();
		// Loading runs on another thread. After 15 s the assertion below fails instead of the test
		// hanging.
		for (long end = System.currentTimeMillis() + 15000; !engine.loaded && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertTrue(engine.loaded);
		world = engine.state;
		leader = Screen.party[Screen.leaderIndex];
	}

	@After
	public void stop() {
		// The start test already stops and clears the engine, so current may be null here.
		if (GameContext.current != null) {
			GameContext.current.stop();
		}
		GameContext.current = null;
	}

	/** Frames of the game loop (GameEngine.update, which hands the keys to the world, menu or battle). */
	private void frames(int n) throws Exception {
		// update is private, and calling it through reflection runs exactly one frame without the
		// loop thread's timing.
		Method update = GameEngine.class.getDeclaredMethod("update");
		update.setAccessible(true);
		for (int i = 0; i < n; i++) {
			// tick is advanced before each update, as one loop frame does.
			engine.tick++;
			update.invoke(engine);
		}
	}

	/** A key held for some frames, as the runtime sends it to the canvas. */
	private void press(int code, int frames) throws Exception {
		// Movement accrues each frame while the key is down, so press(RIGHT, 20) at 3 px a frame
		// moves 60 px.
		engine.keyPressed(code);
		frames(frames);
		engine.keyReleased(code);
	}

	@Test
	public void startShowsTheSplashPagesTheLoadingScreenThenTheMapWithTheParty() throws Exception {
		// This test starts the app itself through the activity, so the engine loaded in @Before is
		// stopped and cleared first.
		stop();
		StringBuilder seen = new StringBuilder(" ");
		// Samples the screen on its own thread while the app starts, recording each page as one
		// letter.
		Thread watch = new Thread(() -> {
			while (!Thread.interrupted()) {
				Image screen = Display.getDisplay(null).getScreen();
				GameEngine e = GameContext.current;
				char c = 0;
				// 'M' comes from the state, not from pixels: mode 2 after loading means the map.
				if (e != null && e.loaded && e.state.mode == 2) {
					c = 'M';
				} else if (screen != null) {
					// Holding the screen's lock keeps the game thread from drawing while the
					// pixels are read. The & 0xFFFFFF drops alpha.
					synchronized (screen) {
						int centre = screen.getBitmap().getPixel(120, 160) & 0xFFFFFF, sword = screen.getBitmap().getPixel(120, 221) & 0xFFFFFF;
						boolean black = (screen.getBitmap().getPixel(2, 2) & 0xFFFFFF) == 0;
						// yd.ps blue, hechuang.png orange, legame.ani on black, the sword (grey or red) under the logo
						c = centre == 0x3060C0 ? 'Y' : centre == 0xC08030 ? 'H' : black && (sword == 0x909090 || sword == 0xD02020) ? 'L' : black && centre != 0 ? 'A' : 0;
					}
				}
				// A letter is added only when it differs from the last one, so each page appears
				// once. The leading space keeps charAt valid on the first sample.
				seen.append(c != 0 && seen.charAt(seen.length() - 1) != c ? String.valueOf(c) : "");
				Thread.yield();
			}
		});
		watch.start();
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		// Waits up to 30 s for the map. After that, the order assertion shows how far the start
		// got.
		for (long end = System.currentTimeMillis() + 30000; seen.indexOf("M") < 0 && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		watch.interrupt();
		watch.join();
		// Exactly this order, each page once.
		assertEquals(" YHALM", seen.toString());
		// The party stands on the first map's start, the followers on the leader's trail behind it
		BattleUnit lead = Screen.party[Screen.leaderIndex];
		// Tile (5, 12) at 16 px: x is 5*16+8 = 88, the cell's centre, and y is 12*16 = 192.
		assertTrue(lead.x == 5 * 16 + 8 && lead.y == 12 * 16);
		// The tiles stand at their cells: x at a cell's centre, y at its bottom
		for (Sprite tile : GameContext.current.state.tileLayer.sprites) {
			assertTrue(tile.x % 16 == 8 && tile.y % 16 == 0 && tile.y > 0);
		}
		for (int i = 0; i < Screen.party.length; i++) {
			assertTrue(Arrays.asList(GameContext.current.state.groundLayer.sprites).contains(Screen.party[i]));
			assertTrue(i == Screen.leaderIndex || Screen.party[i].y < lead.y);
		}
		app.pause().stop().destroy();
	}

	@Test
	public void heldKeysWalkTheLeaderTheFollowersTrailAndAWallStopsIt() throws Exception {
		// The runtime's codes are the named keys, which act as the keypad's 2, 8, 4, 6 and 5
		int[] named = {KeyMapper.keyUp, KeyMapper.keyDown, KeyMapper.keyLeft, KeyMapper.keyRight, KeyMapper.keyDefault};
		for (int i = 0; i < named.length; i++) {
			// The runtime's codes run -1 to -5 in the order up, down, left, right, fire.
			assertEquals(UP - i, named[i]);
			// Each named code must map to the same game key as its keypad digit.
			assertEquals(KeyMapper.mapKeyCode("28465".charAt(i)), KeyMapper.mapKeyCode(named[i]));
		}
		press(RIGHT, 20);
		// 88 plus 20 frames at 3 px gives 148.
		assertEquals(88 + 20 * 3, leader.x);
		BattleUnit first = Screen.party[1], second = Screen.party[2];
		// The followers walk the leader's path: on its row, behind it in order, facing its way
		assertTrue(first.y == leader.y && second.y == leader.y && second.x < first.x && first.x < leader.x && first.x > 88);
		// 3 is the direction that walking right gives.
		assertEquals(3, first.direction);
		// Round a corner: the first follower is still on the row
		press(DOWN, 4);
		// 192 + 4*3 = 204. The first follower has not reached the corner yet, so it stays at 192.
		assertEquals(192 + 4 * 3, leader.y);
		assertEquals(192, first.y);
		// Back up onto the row, so the walk left runs along it.
		press(UP, 4);
		// Left into the map's outer wall (a RectRegistry rect, column 0): its box stops within a step of the wall, not at the map's edge
		press(LEFT, 60);
		// The wall column ends at x 16, and the box may stop up to one 3 px step short of it.
		assertTrue(leader.getBounds().x >= 16 && leader.getBounds().x < 16 + 3);
		assertTrue(first.x > leader.x);
	}

	@Test
	public void closedGateStopsTheLeaderOpenedItLeadsToTheSecondMap() throws Exception {
		GateSprite gate = null;
		for (Sprite s : world.groundLayer.sprites) {
			// The sprite on layer 5 is the gate. If there are several, the last one wins.
			gate = s.layer == 5 ? (GateSprite) s : gate;
		}
		BattleUnit villager = world.npcs[0].unit;
		assertNotNull(villager.wander);
		// Its wander points stay in its area
		for (int i = 0; i < 20; i++) {
			WanderTimer.randomizePosition(villager.wander);
			ShortPoint p = villager.wander.position;
			assertTrue(p.posX >= villager.boundLeft && p.posX <= villager.boundRight && p.posY >= villager.boundTop && p.posY <= villager.boundBottom);
		}
		// Starts left of the gate on the start row, close enough that 12 frames right reach it.
		leader.setPosition(440, 192);
		press(RIGHT, 12);
		// The leader moved, but its box ends at or before the closed gate's left edge.
		assertTrue(leader.x > 440 && leader.getBounds().x + leader.getBounds().width <= gate.getBounds().x);
		assertEquals(1, Screen.mapId);
		press(FIRE, 1);
		// Confirm by the closed gate opens it, giving frame 1.
		assertEquals(1, gate.frame);
		// One step right through the open gate takes the exit.
		press(RIGHT, 1);
		// The exit: map 2 with its snow, the party at the exit's target tile, map 1's wanderers stopped
		assertTrue(Screen.mapId == 2 && world.mode == 2 && leader.x == 1 * 16 + 8 && leader.y == 12 * 16);
		assertTrue(world.airLayer.sprites.length > 0 && world.airLayer.sprites[0] instanceof Snowflake);
		assertNull(villager.wander);
	}

	@Test
	public void talkingToAnNpcShowsItsLinesThenItsShopOrItsBattle() throws Exception {
		MapData shopkeeper = world.npcs[1];
		// One step left and one step down face the shopkeeper, and confirm starts its talk.
		press(LEFT, 1);
		press(DOWN, 1);
		press(FIRE, 1);
		assertTrue(world.busy);
		assertEquals(1, shopkeeper.unit.direction);
		Image screen = Image.createImage(Screen.width, Screen.height);
		world.paint(screen.getGraphics());
		assertEquals(0x102040, screen.getBitmap().getPixel(6, Screen.height * 4 / 5) & 0xFFFFFF);
		assertEquals("杂货商：欢迎光临，看看需要些什么。", shopkeeper.dialogLines[0][0]);
		press(FIRE, 1);
		assertFalse(world.busy);
		// The last confirm ends the lines and opens the shop: screen state 10, shop type 1.
		assertTrue(engine.menu.visible && engine.menu.screenState == 10 && engine.menu.shopType == 1);
		// Back to the map; the bandit chief's lines end in his battle, one the party may flee from
		press(POUND, 1);
		assertNull(engine.menu);
		// (424, 184) is just below the bandit chief, so UP faces him.
		leader.setPosition(26 * 16 + 8, 184);
		press(UP, 1);
		// The first confirm shows his lines, and the second ends them and starts the battle.
		press(FIRE, 1);
		press(FIRE, 1);
		assertTrue(world.mode == 4 && !world.battle.isBoss);
	}

	@Test
	public void talkedToTheHermitWalksToItsPlaceAndPlaysItsFramesOnce() throws Exception {
		world.startMap(2);
		BattleUnit hermit = world.npcs[0].unit;
		// (136, 171) is just below the hermit, so UP faces it.
		leader.setPosition(8 * 16 + 8, 171);
		press(UP, 1);
		press(FIRE, 1);
		press(FIRE, 1);
		// Mode 3 is the script during which the hermit walks.
		assertEquals(3, world.mode);
		// Keys wait while the script runs
		int y = leader.y;
		press(UP, 5);
		assertEquals(y, leader.y);
		// Allows up to 300 frames for the script to end.
		for (int i = 0; i < 300 && world.mode == 3; i++) {
			frames(1);
		}
		// After the script: map mode 2, freeMove off, and the hermit with no target left.
		assertFalse(world.mode != 2 || world.freeMove || hermit.hasTarget);
		// At tile (12, 8) within its step
		assertTrue(Math.abs(hermit.x - (12 * 16 + 8)) <= hermit.moveStep);
		assertEquals(9 * 16, hermit.y);
	}

	@Test
	public void confirmTakesOffOnceFlightIsLearnedAndBoughtAndLandsAgain() throws Exception {
		// Without flight learned, confirm does not take off.
		press(FIRE, 1);
		assertFalse(leader.engaged);
		// Learned from the bag (飞行秘籍), flight still waits for its purchase, which the game never sets
		Screen.flightUnlocked = true;
		press(FIRE, 1);
		assertFalse(leader.engaged);
		// The purchase, set by this test alone, is for the solo travel mode
		Screen.boughtFly = true;
		Screen.travelMode = 1;
		press(FIRE, 1);
		// In the air moveStep is 2, so 10 frames right move 20 px: 88 + 20 = 108.
		assertTrue(leader.engaged && leader.moveStep == 2);
		// The leader moves from the ground layer to the end of the air layer, so it is drawn last.
		assertSame(leader, world.airLayer.sprites[world.airLayer.sprites.length - 1]);
		assertFalse(Arrays.asList(world.groundLayer.sprites).contains(leader));
		// While flying, the followers are disabled and ModeController.mode is 0.
		assertFalse(Screen.party[1].enabled || Screen.party[2].enabled || ModeController.mode != 0);
		press(RIGHT, 10);
		assertEquals(88 + 20, leader.x);
		press(FIRE, 1);
		assertTrue(!leader.engaged && leader.moveStep == 1 && Arrays.asList(world.groundLayer.sprites).contains(leader));
		assertTrue(ModeController.mode == 1);
	}

	@Test
	public void theStepCountdownStartsABattle() throws Exception {
		int steps = 0;
		// Walks left, then right, until a battle starts. Only frames in which x changed count as
		// steps.
		for (int key : new int[] {LEFT, RIGHT}) {
			engine.keyPressed(key);
			for (int i = 0; i < 150 && world.mode == 2; i++) {
				int x = leader.x;
				frames(1);
				steps += leader.x != x ? 1 : 0;
			}
			engine.keyReleased(key);
		}
		// Walking ends as soon as the mode leaves 2. The bounds 102 to 152 are 100 + 2 and 150 +
		// 2.
		assertTrue(world.mode == 4 && world.battle != null);
		// A countdown of 100 to 150 steps, drawn on the first step; the step after it ends starts the battle
		assertTrue("steps " + steps, steps >= 102 && steps <= 152);
	}

	@Test
	public void tappingTheHintButtonActsAsTheMenuKey() throws Exception {
		Collider hint = (Collider) ModeController.hints.elementAt(0);
		// The hint button is a 26 px square in the bottom-right corner, showing frame 1 while the
		// menu is closed.
		assertTrue(hint.frame == 1 && hint.bounds.x == Screen.width - 26 && hint.bounds.y == Screen.height - 26);
		// A tap outside the button changes nothing.
		engine.pointerPressed(100, 100);
		frames(1);
		assertNull(engine.menu);
		// Taps the button's centre, 13 px (half of 26) in from each edge.
		engine.pointerPressed(Screen.width - 13, Screen.height - 13);
		frames(1);
		assertTrue(engine.menu.visible);
		// Frame 3 shows while the menu is open.
		assertEquals(3, ((Collider) ModeController.hints.elementAt(0)).frame);
		engine.pointerPressed(Screen.width - 13, Screen.height - 13);
		frames(1);
		assertNull(engine.menu);
		assertEquals(1, ((Collider) ModeController.hints.elementAt(0)).frame);
	}
}
