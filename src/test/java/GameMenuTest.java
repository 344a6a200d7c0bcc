import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aldavik.hi.AppActivity;
import android.view.KeyEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The game menu: opened on the map with the pound key, its pages on the game's data. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuTest {
	// Mapped keys, as GameMenu.keyPressed gets them.
	private static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, OK = 8, BACK = Keys.cancel;
	private ActivityController<AppActivity> app;

	/**
	 * The app past its splash pages, its loop held: the loading starts as the last page starts it, and
	 * the game is loaded (a new game on the first map). The rules are driven on this thread.
	 */
	@Before
	public void start() throws Exception {
		app = Robolectric.buildActivity(AppActivity.class).setup();
		// The loop is stopped so the rules run on this thread alone.
		GameContext.current.stop();
		// Gives the loop thread time to finish its frame.
		Thread.sleep(200);
		// Starts the loading here if the last splash page has not started it yet.
		if (GameContext.current.loader == null) {
			GameMIDlet.settings.onLoadComplete();
		}
		waitFor(() -> GameContext.current.loaded);
	}

	@After
	public void finish() {
		app.pause().stop().destroy();
		GameContext.current = null;
	}

	/** Pound on the map opens the menu; right and confirm enter the skill page, back returns to the top, back again leaves to the map. */
	@Test
	public void poundOpensTheMenuItsKeysMoveConfirmAndLeave() throws Exception {
		GameEngine engine = GameContext.current;
		// Restarted because this test sends real key events through the activity.
		engine.start();
		press(KeyEvent.KEYCODE_POUND);
		waitFor(() -> engine.menu != null && engine.menu.visible && engine.menu.screenState == 1);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(() -> engine.menu.screenState == 3);
		press(KeyEvent.KEYCODE_POUND);
		waitFor(() -> engine.menu.screenState == 1);
		press(KeyEvent.KEYCODE_POUND);
		waitFor(() -> engine.menu == null);
		assertEquals(2, engine.state.mode);
	}

	/** Too little gold refuses a purchase; enough buys it: goods in the item shop, a piece of equipment in the equipment shop. */
	@Test
	public void shopBuysOnlyWithEnoughGold() {
		Screen.gold = 30;
		GameMenu shop = keys(GameMenu.openShop(1, 1), DOWN, RIGHT, OK, OK); // one 回神丹 (item 2) at 40
		assertEquals(30, Screen.gold);
		// The new game's bag holds 3, so the refused purchase left it unchanged.
		assertEquals(3, goodsCount(2));
		Screen.gold = 40;
		keys(shop, OK, OK);
		assertEquals(0, Screen.gold);
		assertEquals(4, goodsCount(2));
		Screen.gold = 40;
		keys(GameMenu.openShop(3, 1), DOWN, DOWN, RIGHT, OK, OK); // one 布帽 (equipment 3, a hat) at 40
		assertEquals(0, Screen.gold);
		// The bought hat goes into slot 0's bag list.
		assertArrayEquals(new byte[] {3}, Screen.equipSlots[0]);
	}

	/** The merchant's lines (map 1, NPC kind 5) end in the bag in selling mode; selling takes one and adds the sell price. */
	@Test
	public void merchantOpensSellingWhichAddsTheSellPrice() {
		BattleUnit leader = Screen.party[Screen.leaderIndex];
		// x 56 is the centre of tile column 3 on 16-pixel tiles (3*16+8).
		leader.setPosition(3 * 16 + 8, 192); // on the path below the merchant at tile (3, 9)
		leader.setDirection(1);
		GameContext.current.state.keyPressed(OK);
		GameContext.current.state.keyPressed(OK);
		GameMenu bag = GameContext.current.menu;
		assertTrue(bag.visible && bag.screenState == 6 && GameMenu.tradeMode == 0);
		bag.paint(Image.createImage(Screen.width, Screen.height).getGraphics()); // the frame shows the chosen item's price
		keys(bag, OK, OK); // sell one 止血草 (item 1, of 5) at 10
		// The new game's 800 gold plus the sell price of 10.
		assertEquals(810, Screen.gold);
		assertEquals(4, goodsCount(1));
	}

	/** A piece above the character's level is refused with the message and stays in the bag; at its level it is worn. */
	@Test
	public void equipmentAboveTheLevelIsRefusedWithTheMessage() throws Exception {
		BattleUnit hero = Screen.party[0];
		// Equipment page, 林风, down the ring to the bracelet slot, 玉手镯 (level 2) chosen and confirmed.
		GameMenu menu = keys(GameMenu.openMenu(), RIGHT, RIGHT, RIGHT, OK, OK, DOWN, DOWN, DOWN, DOWN, OK, OK);
		// 0 means nothing is worn in slot 4, and the bracelet stays in that slot's bag list.
		assertEquals(0, hero.slotFlags[4]);
		assertArrayEquals(new byte[] {7}, Screen.equipSlots[4]);
		// The message is private, so it is read by reflection.
		Field message = GameEngine.Player.class.getDeclaredField("message");
		message.setAccessible(true);
		assertEquals("当前能力不能装备", message.get(GameContext.current.player));
		hero.stats[0] = 2;
		keys(menu, OK, OK);
		assertEquals(7, hero.slotFlags[4]);
		// The slot's bag list becomes null once its only piece is worn.
		assertNull(Screen.equipSlots[4]);
	}

	/** With no points left a further point is not spent; back gives the pending points back, confirm makes them stats. */
	@Test
	public void statPointsRunOutAndAreGivenBackOrConfirmed() {
		BattleUnit hero = Screen.party[0];
		hero.unspentPoints.statPoints = 1;
		int attribute = hero.stats[23];
		int load = hero.stats[31];
		GameMenu menu = keys(GameMenu.openMenu(), OK, OK, RIGHT, RIGHT);
		assertEquals(0, hero.unspentPoints.statPoints);
		// The spent point waits in pendingA until it is confirmed.
		assertEquals(1, hero.pendingA);
		keys(menu, BACK);
		assertEquals(1, hero.unspentPoints.statPoints);
		assertEquals(attribute, hero.stats[23]);
		keys(menu, OK, RIGHT, OK);
		assertEquals(0, hero.unspentPoints.statPoints);
		assertEquals(attribute + 1, hero.stats[23]);
		// One attribute point adds 1 to stats[31] too.
		assertEquals(load + 1, hero.stats[31]);
	}

	/** The task page lists task.txt's texts of the party's tasks; with none it still moves, confirms and paints. */
	@Test
	public void taskPageWithTasksAndWithNone() {
		GameMenu menu = keys(GameMenu.openMenu(), LEFT, LEFT, OK);
		assertEquals(16, menu.screenState);
		assertTrue(menu.taskTexts[1].startsWith("把从山贼身上找到的令牌"));
		// null means the party has no tasks. Backing out and entering again rebuilds the page on
		// that.
		Screen.taskIds = null;
		keys(menu, BACK, OK, DOWN, UP, OK);
		assertEquals(16, menu.screenState);
		assertNull(menu.taskTexts);
		assertEquals(0, GameMenu.taskMode);
		menu.paint(Image.createImage(Screen.width, Screen.height).getGraphics());
	}

	/** A save in slot 1 is read back into the slot list once the summaries are gone, as after a restart. */
	@Test
	public void saveInSlotOneIsListedAfterARestart() {
		Screen.gold = 123;
		keys(GameMenu.openMenu(), LEFT, OK, OK, OK); // system page, save, slot 1
		// Clearing the summaries makes loadSlots read them back from storage.
		Screen.saveUsed = new byte[3];
		Screen.saveName = new String[3];
		Screen.saveGold = new int[3];
		Screen.loadSlots();
		assertArrayEquals(new byte[] {1, 0, 0}, Screen.saveUsed);
		assertEquals("林风", Screen.saveName[0]);
		assertEquals(123, Screen.saveGold[0]);
	}

	/**
	 * The three upgrade NPCs (map 1, kind 6) open the screen their map data names, 13 weapons, 14 armour, 15
	 * jewellery, with the bag's pieces of that kind; with no material placed the upgrade gives -1, with the
	 * screen's crystal placed it tries and uses it up; back leaves.
	 */
	@Test
	public void upgradeNpcsOpenTheirScreensWhichWantTheirCrystal() {
		World world = GameContext.current.state;
		BattleUnit leader = Screen.party[Screen.leaderIndex];
		Screen.addEquip((short) 1, 0); // 铁剑 into the bag beside 草鞋 and the jewellery
		// Indexed by screen minus 13. Each string lists the Unit.groups values allowed on that
		// screen.
		String[] slots = {"7", "123", "4568"}; // Unit.groups of the pieces on screens 13, 14 and 15
		String seen = "";
		for (MapData npc : world.npcs) {
			if (npc.kind != 6) {
				continue;
			}
			leader.setPosition(npc.unit.x, npc.unit.y + 22);
			leader.setDirection(1);
			world.keyPressed(OK);
			world.keyPressed(OK);
			GameMenu menu = GameContext.current.menu;
			int screen = menu.screenState;
			assertTrue(menu.visible && screen == npc.unit.group);
			seen += screen;
			menu.paint(Image.createImage(Screen.width, Screen.height).getGraphics());
			for (Unit piece : GameMenu.bagItems) {
				assertTrue(slots[screen - 13].contains("" + Unit.groups[piece.typeId - 1]));
			}
			keys(menu, OK);
			assertTrue(GameMenu.upgradeResult[0] == -1 && menu.infoMode == 1);
			// Screens 13, 14 and 15 map to bag groups 2, 0 and 1 (for example 13 - 11 = 2).
			int group = (screen - 11) % 3, crystals = Screen.bagEntries[group][0][1];
			keys(menu, OK, DOWN, OK, UP, OK); // place the screen's crystal, upgrade
			assertTrue(GameMenu.upgradeResult[0] >= 0 && menu.infoMode == 1);
			// A group's array becomes null once its last crystal is used.
			assertEquals(crystals - 1, Screen.bagEntries[group] == null ? 0 : Screen.bagEntries[group][0][1]);
			keys(menu, OK, BACK);
			assertFalse(menu.visible);
		}
		assertEquals("131415", seen);
	}

	/** Each try uses up the placed material, a success raises the sword's attack, a failure leaves it; at the limit -2, and back returns the placed material. */
	@Test
	public void upgradeUsesTheMaterialRaisesAttackOnSuccessAndStopsAtTheLimit() {
		Screen.addEquip((short) 1, 0); // 铁剑, attack 8
		Screen.bagEntries[2] = new short[][] {{21, 100}}; // 武器晶石 of quality 1
		GameMenu menu = GameMenu.openUpgrade(13);
		Unit sword = GameMenu.bagItems[0];
		// Repeats until the first success, for at most 99 of the 100 crystals.
		for (int left = 99; left > 0 && sword.upgrades == 0; left--) {
			int attack = sword.attackA;
			keys(menu, DOWN, OK, UP, OK); // place one on the material row, upgrade on the weapon row
			assertEquals(left, Screen.bagEntries[2][0][1]);
			assertEquals(attack + GameMenu.upgradeResult[0], sword.attackA);
			keys(menu, OK);
		}
		assertEquals(1, sword.upgrades);
		// 3 upgrades is the limit, so the next try gives -2.
		sword.upgrades = 3;
		int left = Screen.bagEntries[2][0][1];
		keys(menu, DOWN, OK, UP, OK);
		assertEquals(-2, GameMenu.upgradeResult[0]);
		keys(menu, OK, BACK);
		// Back returns the placed crystal, so the count is what it was before placing.
		assertEquals(left, Screen.bagEntries[2][0][1]);
		assertFalse(menu.visible);
	}

	/** A placed crystal shows its material's icon in its slot, also when its group has no entries left. */
	@Test
	public void placedCrystalShowsItsIconWithNoEntriesLeft() {
		Screen.addEquip((short) 1, 0);
		GameMenu menu = GameMenu.openUpgrade(13);
		Screen.bagEntries[2] = null;
		// Placed directly while the weapon crystals' group is empty.
		GameMenu.placedMaterials[0] = 21;
		Image screen = Image.createImage(Screen.width, Screen.height);
		menu.paint(screen.getGraphics());
		GameMenu.placedMaterials[0] = 0;
		Image icon = Screen.materialImages[2];
		// The first slot's centre on the 240-wide panel (accX 32, accY 70)
		assertEquals(icon.getBitmap().getPixel(icon.getWidth() / 2, icon.getHeight() / 2), screen.getBitmap().getPixel(32 + 61, 70 + 126));
	}

	/** The bag on the 240-wide screen shows 4 rows of 8: moving right scrolls a row only past the page's last cell. */
	@Test
	public void bagScrollsOnlyPastTheLastCellOfItsPage() {
		for (int i = 0; i < 30; i++) {
			Screen.addEquip((short) 1, 0);
		}
		GameMenu bag = keys(GameMenu.openMenu(), RIGHT, RIGHT, OK);
		bag.paint(Image.createImage(Screen.width, Screen.height).getGraphics());
		// 31 steps from cell 0 reach cell 31, the last of a 32-cell page, without scrolling. One
		// more step scrolls a row of 8.
		for (int i = 0; i < 31; i++) {
			bag.keyPressed(RIGHT);
		}
		assertEquals(31, GameMenu.goodsIndex);
		assertEquals(0, GameMenu.goodsScroll);
		keys(bag, RIGHT);
		assertEquals(8, GameMenu.goodsScroll);
	}

	private static GameMenu keys(GameMenu menu, int... keys) {
		for (int key : keys) {
			menu.keyPressed(key);
		}
		return menu;
	}

	private static int goodsCount(int id) {
		for (short[] row : Screen.goods) {
			if (row[0] == id) {
				return row[1];
			}
		}
		return 0;
	}

	private void press(int keyCode) {
		// Down and up together make one key press.
		app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits at most 20 seconds, then the assert fails.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
