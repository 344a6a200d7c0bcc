import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.enhance.MIDPHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Battles as the loop runs them: runtime key codes into BattleKeyHandler, then Battle.update() frames. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
	// The runtime's codes: DPAD up/down/left/right, centre (confirm), the right soft key (back)
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = -7;
	private World world;

	/** A new game on map 1, as the app's start leaves it (GameMIDlet.startApp, GameEngine.loadResources). */
	@Before
	public void newGame() {
		MIDPHelper.setContext(RuntimeEnvironment.getApplication());
		new GameMIDlet();
		// Set so BattleKeyHandler maps the runtime codes above. Star is -6 and has no constant
		// here.
		KeyMapper.keyUp = -1;
		KeyMapper.keyDown = -2;
		KeyMapper.keyLeft = -3;
		KeyMapper.keyRight = -4;
		KeyMapper.keyDefault = -5;
		KeyMapper.keyStar = -6;
		KeyMapper.keyPound = -7;
		GameContext.current = new GameEngine();
		GameContext.current.loadResources();
		world = GameContext.current.state;
	}

	private static void keys(int... codes) {
		for (int code : codes) {
			BattleKeyHandler.handleKeyPress(code);
		}
	}

	/** Frames until the round's playback is over (command input again, or victory, text or defeat). */
	private Battle play() {
		Battle b = world.battle;
		// Capped at 1000 updates, so a playback that never ends fails the asserts instead of
		// hanging.
		for (int i = 0; i < 1000 && b.phase == 2 && (b.subPhase == 2 || b.subPhase == 3); i++) {
			b.update();
		}
		return b;
	}

	private static BattleUnit unit(int i) {
		return Screen.party[i];
	}

	/** Walking into map 1's group (slime 40 HP, bat 30): attack, skill 冰锥 and an item, then auto battle wins. */
	@Test
	public void roundOfAttackSkillAndItemThenAutoBattleWins() {
		world.startEncounter();
		Battle b = world.battle;
		assertEquals(4, world.mode);
		assertEquals(1, b.phase);
		assertEquals(1, b.subPhase);
		// The party's battle sprites play their /battle/role/*.ani frames, here one each update (tick stays 0)
		b.update();
		assertEquals(1, unit(0).animation.index);
		short[] herb = b.battleItems[0];
		// 林风 attacks the slime; 苏雪 casts 冰锥 (third skill, 12 MP) on it; 石岩 eats a 止血草 (5 in the bag)
		keys(FIRE, FIRE, LEFT, FIRE, RIGHT, RIGHT, FIRE, FIRE, RIGHT, FIRE, FIRE, FIRE);
		assertEquals(2, b.phase);
		play();
		assertEquals(1, b.phase);
		assertEquals(0, b.stageEnemies[0][0]);
		assertEquals(30, b.stageEnemies[1][0]);
		// 苏雪 starts with 110 MP and pays 12 for the skill.
		assertEquals(110 - 12, unit(1).stats[5]);
		// One 止血草 of the 5 was eaten.
		assertEquals(4, herb[1]);
		// Auto battle (the entry above attack): everyone attacks the bat, though 石岩's last target was himself
		int gold = Screen.gold;
		keys(UP, FIRE);
		play();
		assertEquals(4, b.subPhase);
		// The group's gold reward is 22.
		assertEquals(gold + 22, Screen.gold);
		keys(FIRE);
		assertNull(world.battle);
		assertEquals(2, world.mode);
	}

	/** A fallen enemy is no target: a blow queued on it goes to the next; a fallen member gets no turn and no blows. */
	@Test
	public void fallenUnitsAreSkipped() {
		world.startEncounter();
		Battle b = world.battle;
		// HP 1 lets any blow fell the slime. HP 1000 keeps the bat standing through the round.
		b.stageEnemies[0][0] = 1;
		b.stageEnemies[1][0] = 1000;
		// stats[3] is current HP, so 0 puts 石岩 down.
		unit(2).stats[3] = 0;
		int standing = unit(0).stats[3] + unit(1).stats[3];
		// 林风 and 苏雪 both attack the slime; 石岩 is down, so the round starts
		keys(FIRE, FIRE, FIRE, FIRE);
		assertEquals(2, b.phase);
		play();
		assertEquals(0, b.stageEnemies[0][0]);
		assertTrue(b.stageEnemies[1][0] < 1000);
		assertTrue(unit(0).stats[3] + unit(1).stats[3] < standing);
		assertEquals(1, b.phase);
	}

	/** A skill the unit can't pay for (MP, or HP for 舍身击) and an empty item list leave the input where it was. */
	@Test
	public void unaffordableSkillAndEmptyItemListAreRefused() {
		Screen.goods = new short[][]{{6, 1}};
		world.startEncounter();
		Battle b = world.battle;
		assertNull(b.battleItems);
		// 4 MP is too little for the chosen skill, so the input stays at actionState 2.
		unit(0).stats[5] = 4;
		keys(LEFT, FIRE, FIRE);
		assertEquals(2, b.actionState);
		unit(0).stats[3] = 10;
		keys(RIGHT, RIGHT, FIRE);
		assertEquals(2, b.actionState);
		keys(POUND, RIGHT, RIGHT, FIRE, FIRE);
		assertEquals(3, b.actionState);
		keys(POUND);
		assertEquals(0, b.actionState);
		assertEquals(1, b.phase);
	}

	/** A failed flee gives the enemies their turn (tried until one fails; far stronger enemies leave a 33% chance); a boss can't be fled. */
	@Test
	public void failedFleeGivesTheEnemiesTheirTurnAndABossCannotBeFled() throws Exception {
		// The roll is seeded from the clock on each attempt and drifts slowly, so the tries are spread over time
		long end = System.currentTimeMillis() + 15000;
		do {
			Thread.sleep(5);
			world.startEncounter();
			// Column 6 at 1000 makes the enemy far stronger, so most flee tries fail.
			world.battle.stageEnemies[0][6] = 1000;
			keys(DOWN, FIRE);
		} while (world.mode == 2 && System.currentTimeMillis() < end);
		Battle b = world.battle;
		assertEquals("逃跑失败", b.resultText);
		int hp = unit(0).stats[3] + unit(1).stats[3] + unit(2).stats[3];
		play();
		assertEquals(1, b.phase);
		assertTrue(unit(0).stats[3] + unit(1).stats[3] + unit(2).stats[3] < hp);
		// Map 1's boss, 山贼, as World starts an NPC's battle
		world.battle = new Battle(true, 4);
		keys(DOWN, FIRE);
		assertEquals("逃跑无效", world.battle.resultText);
		play();
		assertEquals(4, world.mode);
		assertEquals(1, world.battle.phase);
	}

	/**
	 * Won battles with text: map 1's boss 山贼 (group 4, met through the NPC) shows its lines, then the party is back on
	 * map 1 without it; a non-boss battle (group 3, 山贼头目's, here met walking): two waves, the text, then map 2.
	 */
	@Test
	public void wonBattleTextLeadsBackToTheMapAfterABossAndToTheNextMapOtherwise() {
		MapData boss = null;
		for (MapData npc : world.npcs) {
			boss = npc.kind == 4 ? npc : boss;
		}
		boss.unit.stopWander();
		// 22 pixels below and facing up (direction 1), so the leader's side rect meets the NPC.
		unit(0).setPosition(boss.unit.x, boss.unit.y + 22);
		unit(0).setDirection(1);
		// One confirm talks; the second ends the NPC's dialog, which starts the boss battle.
		world.keyPressed(8);
		world.keyPressed(8);
		Battle b = world.battle;
		assertTrue(b.isBoss);
		b.stageEnemies[0][0] = b.stageEnemies[1][0] = 1;
		keys(UP, FIRE);
		play();
		closingLines(b);
		assertEquals(1, Screen.mapId);
		assertFalse(boss.active);
		world.encounterGroup = 3;
		world.startEncounter();
		b = world.battle;
		b.stageEnemies[0][0] = b.stageEnemies[1][0] = 1;
		keys(UP, FIRE);
		play();
		assertEquals(4, b.subPhase);
		// The next wave, 山贼头目, and auto battle goes on by itself
		keys(FIRE);
		// Capped at 100 updates while the next wave comes in.
		for (int i = 0; i < 100 && b.subPhase != 2; i++) {
			b.update();
		}
		assertEquals(4, b.stageEnemies[0][4]);
		b.stageEnemies[0][0] = 1;
		play();
		closingLines(b);
		assertEquals(2, Screen.mapId);
		assertEquals(2, GameEngine.savedMapId);
		assertEquals(2, world.encounterGroup);
	}

	/** The won battle's two closing lines, a confirm each; then the battle is over and the party walks. */
	private void closingLines(Battle b) {
		assertEquals(5, b.subPhase);
		keys(FIRE);
		assertEquals(1, b.textIndex);
		keys(FIRE);
		assertNull(world.battle);
		assertEquals(2, world.mode);
	}

	/** After a defeat the prompt's left side fights the battle again, its right side goes back to the map. */
	@Test
	public void defeatPromptFightsAgainOrGoesBackToTheMap() {
		world.startEncounter();
		Battle b = lose();
		keys(FIRE);
		assertEquals(1, b.phase);
		// A retry restores the fallen member's HP to stats[33].
		assertEquals(unit(2).stats[33], unit(2).stats[3]);
		assertEquals(40, b.stageEnemies[0][0]);
		lose();
		keys(RIGHT, FIRE);
		assertNull(world.battle);
		assertEquals(2, world.mode);
		// Going back leaves the fallen member at 1 HP.
		assertEquals(1, unit(2).stats[3]);
	}

	/** 林风 alone with 1 HP attacks enemies he can't beat; the enemies' turn ends on the prompt. */
	private Battle lose() {
		Battle b = world.battle;
		unit(0).stats[3] = 1;
		unit(1).stats[3] = unit(2).stats[3] = 0;
		// HP 1000 lets the enemies survive 林风's blows, so their turn ends the battle.
		b.stageEnemies[0][0] = b.stageEnemies[1][0] = 1000;
		keys(FIRE, FIRE);
		play();
		assertEquals(6, b.subPhase);
		return b;
	}
}
