import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Image;

import org.briviro.core.SystemManager;

/**
 * The game's data: screen size, party and travel state, items, bag, tasks and the three save slots.
 * Tables: /txt/item.txt (name,kind,scope,price,sell,hp,mp,skill,icon,text), /txt/material.txt
 * (name,icon,price per material kind), /txt/role.txt (party, see newGame), /txt/start.txt
 * (what a new game starts with).
 */
public final class Screen {
	public static short width;
	public static short height;
	public static boolean detectFeature;

	public static BattleUnit[] party;
	public static int leaderIndex;
	/** 1: the leader travels alone (soloWalkAnim/soloFlyAnim); otherwise the party walks. */
	public static int travelMode;
	public static boolean flightUnlocked;
	public static boolean boughtFly;
	public static String[] soloFlyAnim = {"soloFly", "/sys/solofly.ani"};
	public static String[] soloWalkAnim = {"soloWalk", "/sys/solowalk.ani"};
	public static String[] partyFlyAnim = {"partyFly", "/sys/partyfly.ani"};
	/** {id, path} of each member's walk animation, by Sprite.group - 1. */
	public static String[][] partyWalkAnims;
	public static int encounterRate = 1;
	/** Trail entries between two followers. */
	public static int followGap = 6;
	public static int mapId = 1;
	public static int nextScene = 1;

	/** By item id - 1: kind 1 for the party, 2 against enemies, 3 task item; scope 1 one target. */
	public static byte[] itemKind;
	public static byte[] itemScope;
	/** By item id - 1: {HP restored, MP restored, skill id learned}. */
	public static short[][] itemEffects;
	public static String[] names;
	public static String[] descriptions;
	public static short[] goodsPrices;
	public static short[] sellPrices;
	public static Image[] itemImages;

	public static int gold;
	/** Rows {item id, count}. */
	public static short[][] goods;
	/** Equipment ids in the bag, per slot 0..7, beside their pieces in equipObjects. */
	public static byte[][] equipSlots;
	public static Unit[][] equipObjects;
	/** Materials per kind 0..2: rows {kind * 10 + quality, count}. */
	public static short[][][] bagEntries;
	public static short[] materialPrices;
	public static Image[] materialImages;
	public static String[] materialIconPaths;
	public static String[] materialNames;
	public static byte[] taskIds;

	public static boolean saveValid;
	public static byte[] saveUsed = new byte[3];
	public static String[] saveName = new String[3];
	public static int[] saveLevelNo = new int[3];
	public static int[] saveHp = new int[3];
	public static int[] saveMaxHp = new int[3];
	public static int[] saveMp = new int[3];
	public static String[] saveTime = new String[3];
	public static int[] saveGold = new int[3];
	public static int[] saveItems = new int[3];

	/**
	 * Builds the party from /txt/role.txt, one member per line:
	 * name,portrait,walkAnimId,walkAnimPath,category(part types by '=', empty for any),level,
	 * stat4,stat6,stat7,stat8,stat9,stat10,attribute1..4,statPoints,skillPoints,skills(id:level by '='),
	 * equipment ids by '=',battle animation (.ani under /battle/role/); HP and MP start full. The bag
	 * gets what /txt/start.txt lists, one "gold|goods|equip|material|task,values" line each, values
	 * by '=', "id:count" for counts.
	 * Runs after the equipment table is loaded (GameEngine.loadResources).
	 */
	public static void newGame() {
		// Must run first: it creates party, and the rows it returns are parsed below.
		String[][] rows = buildParty();
		for (int i = 0; i < party.length; i++) {
			String[] r = rows[i];
			BattleUnit u = party[i];
			// Column 5 is the level, kept in stats[0].
			u.stats[0] = Integer.parseInt(r[5]);
			// Columns 6..15 go, in order, to stats 4, 6 to 10 and attributes 23 to 26.
			int[] at = {4, 6, 7, 8, 9, 10, 23, 24, 25, 26};
			for (int k = 0; k < at.length; k++) {
				u.stats[at[k]] = Integer.parseInt(r[6 + k]);
			}
			// stats[2] starts at level * 100, so level 3 gives 300.
			u.stats[2] = u.stats[0] * 100;
			u.unspentPoints.statPoints = Integer.parseInt(r[16]);
			u.unspentPoints.skillPoints = Integer.parseInt(r[17]);
			String[] skills = split(r[18]);
			for (int k = 0; k < skills.length; k++) {
				int colon = skills[k].indexOf(':');
				// Each "id:level" entry becomes a Skill, so "12:3" is skill 12 at level 3. An
				// entry without a colon makes substring throw.
				u.skillList = Collision.appendSkill(u.skillList, new Skill(Integer.parseInt(skills[k].substring(0, colon)), Integer.parseInt(skills[k].substring(colon + 1))));
			}
			u.skills = u.skillList;
			String[] equips = split(r[19]);
			for (int k = 0; k < equips.length; k++) {
				int id = Integer.parseInt(equips[k]);
				// A piece goes in the slot of its group, so group 3 is slot 2. A second piece of
				// the same group replaces the first.
				u.slotFlags[Unit.groups[id - 1] - 1] = (byte) id;
				u.equips[Unit.groups[id - 1] - 1] = new Unit(id);
			}
			// The maxima must be derived before HP and MP are set to them.
			refreshStats(u);
			u.stats[3] = u.stats[33];
			u.stats[5] = u.stats[34];
		}
		// The bag is emptied before start.txt fills it, so no items carry over from the last game.
		goods = null;
		equipSlots = new byte[8][];
		equipObjects = new Unit[8][];
		bagEntries = new short[3][][];
		taskIds = null;
		String[][] start = Collision.readTable("/txt/start.txt");
		for (int i = 0; i < start.length; i++) {
			String[] values = split(start[i][1]);
			for (int k = 0; k < values.length; k++) {
				int colon = values[k].indexOf(':');
				// Without a colon the value counts once: "5" is id 5 with count 1, and "5:3" is id
				// 5 with count 3.
				int v = Integer.parseInt(colon < 0 ? values[k] : values[k].substring(0, colon));
				int count = colon < 0 ? 1 : Integer.parseInt(values[k].substring(colon + 1));
				if (start[i][0].equals("gold")) {
					gold = v;
				} else if (start[i][0].equals("goods")) {
					addGoods((short) v, (byte) count);
				} else if (start[i][0].equals("equip")) {
					addEquip((short) v, 0);
				} else if (start[i][0].equals("material")) {
					// Material code v is kind * 10 + quality, so 21 goes in kind 2's list. A code
					// of 30 or more is outside the three kinds and throws.
					bagEntries[v / 10] = Collision.append(bagEntries[v / 10], new short[]{(short) v, (short) count});
				} else if (start[i][0].equals("task")) {
					taskIds = Collision.appendByte(taskIds, (byte) v);
				}
			}
		}
		leaderIndex = 0;
		travelMode = 0;
		flightUnlocked = false;
		boughtFly = false;
		mapId = 1;
		nextScene = 1;
	}

	/** The members of role.txt with their names, portraits, walk animations and empty stats, skills and equipment. */
	private static String[][] buildParty() {
		String[][] rows = Collision.readTable("/txt/role.txt");
		party = new BattleUnit[rows.length];
		partyWalkAnims = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			String[] r = rows[i];
			SpriteAnimation u = new SpriteAnimation();
			u.name = r[0];
			u.portrait = Collision.loadImage(r[1]);
			// Column 20 is the battle animation file.
			u.imagePath = r[20];
			partyWalkAnims[i] = new String[]{r[2], r[3]};
			// The group is 1-based, so partyWalkAnims[group - 1] is this member's walk.
			u.group = (byte) (i + 1);
			String[] cat = split(r[4]);
			// An empty field leaves category null, which means any part type.
			if (cat.length > 0) {
				u.category = new byte[cat.length];
				for (int k = 0; k < cat.length; k++) {
					u.category[k] = Byte.parseByte(cat[k]);
				}
			}
			// 35 entries, since refreshStats writes up to index 34.
			u.stats = new int[35];
			u.unspentPoints = new UnitInfo();
			u.equips = new Unit[8];
			u.slotFlags = new byte[8];
			party[i] = u;
		}
		// The menu shares this array, so changes to the party show there too.
		GameMenu.characters = party;
		return rows;
	}

	private static String[] split(String s) {
		// An empty field gives no entries rather than one empty entry.
		return s.length() == 0 ? new String[0] : Collision.splitText(s, "=", Integer.MAX_VALUE);
	}

	/** Trail entries between followers for a step of step pixels: about 18 pixels apart. */
	public static void setStep(int step) {
		// The gap is 18 / step, never below 1. Step 4 gives 4 entries, a step of 0 is treated as 1
		// and gives 18, and any step above 18 gives 1.
		followGap = Math.max(1, 18 / Math.max(1, step));
	}

	/** Puts follower k on the leader's trail entry k * followGap, facing as the leader did there. */
	public static void updateFollowers() {
		short[][] trail = party[leaderIndex].trail;
		for (int i = 0, k = 1; i < party.length; i++) {
			if (i == leaderIndex) {
				continue;
			}
			// Follower k counts from 1 and skips the leader. The trail needs at least (party size
			// - 1) * followGap + 1 entries.
			short[] p = trail[k++ * followGap];
			BattleUnit m = party[i];
			// Only a follower that moved turns and animates, so a party standing still stays
			// still.
			if (m.x != p[0] || m.y != p[1]) {
				m.setDirection(p[2]);
				m.setPosition(p[0], p[1]);
				// The walk frame advances once every frameInterval ticks.
				if (m instanceof SpriteAnimation && GameContext.current.tick % m.frameInterval == 0) {
					((SpriteAnimation) m).nextFrame();
				}
			}
		}
	}

	/** Before take-off: the whole trail collapses onto the leader, so the hidden followers wait there. */
	public static void prepareParty(BattleUnit[] units) {
		BattleUnit leader = units[leaderIndex];
		// A leader without a trail is left as it is.
		for (int i = 0; leader.trail != null && i < leader.trail.length; i++) {
			leader.trail[i][0] = leader.x;
			leader.trail[i][1] = leader.y;
			leader.trail[i][2] = leader.direction;
		}
	}

	public static boolean isPartyMember(Sprite s) {
		for (int i = 0; party != null && i < party.length; i++) {
			if (party[i] == s) {
				return true;
			}
		}
		return false;
	}

	/** The map after the current one becomes both the current map and the one to start. */
	public static void enterNextMap() {
		mapId++;
		nextScene = mapId;
	}

	/** Derived stats: shown attributes 27-30, loads 31/32, max HP 33 and max MP 34. */
	public static void refreshStats(BattleUnit u) {
		for (int i = 0; i < 4; i++) {
			// The shown attributes start as copies of the base ones, 23 to 26; the base values are
			// not changed here.
			u.stats[27 + i] = u.stats[23 + i];
		}
		u.stats[31] = u.calcLoadA();
		u.stats[32] = u.calcLoadB();
		u.stats[33] = u.calcMaxHp();
		u.stats[34] = u.calcMaxMp();
	}

	/** HP and MP no higher than their (possibly lowered) maximum. */
	public static void clampHpMp(BattleUnit[] units) {
		for (int i = 0; i < units.length; i++) {
			// Lowers HP and MP only, never raises them.
			units[i].stats[3] = Math.min(units[i].stats[3], units[i].stats[33]);
			units[i].stats[5] = Math.min(units[i].stats[5], units[i].stats[34]);
		}
	}

	public static void applyBonusesAt(BattleUnit[] units, int index) {
		refreshStats(units[index]);
	}

	public static void addGoods(short id, byte count) {
		for (int i = 0; goods != null && i < goods.length; i++) {
			// Adds to an existing row for the id, so each id has at most one row.
			if (goods[i][0] == id) {
				goods[i][1] += count;
				return;
			}
		}
		goods = Collision.append(goods, new short[]{id, count});
	}

	/** One piece of equipment id into the bag, in its slot's list. */
	public static void addEquip(short id, int playerId) {
		int slot = Unit.groups[id - 1] - 1;
		equipSlots[slot] = Collision.appendByte(equipSlots[slot], (byte) id);
		equipObjects[slot] = Collision.appendUnit(equipObjects[slot], new Unit(id));
	}

	/** Material kinds: names, icons and selling prices. */
	public static void loadNames() {
		if (materialNames != null) {
			return;
		}
		String[][] rows = Collision.readTable("/txt/material.txt");
		String[] q = new String[rows.length];
		materialIconPaths = new String[rows.length];
		materialImages = new Image[rows.length];
		materialPrices = new short[rows.length];
		for (int i = 0; i < rows.length; i++) {
			q[i] = rows[i][0];
			materialIconPaths[i] = rows[i][1];
			materialImages[i] = Collision.loadImage(rows[i][1]);
			materialPrices[i] = Short.parseShort(rows[i][2]);
		}
		// Assigned last: the guard above treats a non-null list as a complete table.
		materialNames = q;
	}

	/** The item table. */
	public static void loadShopTable() {
		if (names != null) {
			return;
		}
		String[][] rows = Collision.readTable("/txt/item.txt");
		int n = rows.length;
		itemKind = new byte[n];
		itemScope = new byte[n];
		goodsPrices = new short[n];
		sellPrices = new short[n];
		itemEffects = new short[n][3];
		itemImages = new Image[n];
		descriptions = new String[n];
		String[] itemNames = new String[n];
		for (int i = 0; i < n; i++) {
			String[] r = rows[i];
			itemNames[i] = r[0];
			itemKind[i] = Byte.parseByte(r[1]);
			itemScope[i] = Byte.parseByte(r[2]);
			goodsPrices[i] = Short.parseShort(r[3]);
			sellPrices[i] = Short.parseShort(r[4]);
			for (int k = 0; k < 3; k++) {
				itemEffects[i][k] = Short.parseShort(r[5 + k]);
			}
			itemImages[i] = Collision.loadImage(r[8]);
			descriptions[i] = r[9];
		}
		// Assigned last, so a non-null names means every item array is filled.
		names = itemNames;
	}

	/** Goods and material rows whose count fell to 0 leave the bag. */
	public static void removeEmptyRows() {
		goods = prune(goods);
		for (int g = 0; bagEntries != null && g < bagEntries.length; g++) {
			bagEntries[g] = prune(bagEntries[g]);
		}
	}

	private static short[][] prune(short[][] rows) {
		short[][] r = null;
		for (int i = 0; rows != null && i < rows.length; i++) {
			// Rows with a count of 0 or less are dropped; a list with none left becomes null, not
			// empty.
			if (rows[i][1] > 0) {
				r = Collision.append(r, rows[i]);
			}
		}
		return r;
	}

	/** {slot, index} of the n-th piece of equipment in the bag, slots 0..7 in order. */
	public static int[] locateEquip(int n) {
		// With slot sizes 2, 0, 4, locateEquip(3) gives {2, 1}. An n past the end gives null.
		for (int s = 0; s < equipSlots.length; s++) {
			int len = equipSlots[s] == null ? 0 : equipSlots[s].length;
			if (n < len) {
				return new int[]{s, n};
			}
			n -= len;
		}
		return null;
	}

	/** {kind, index} of the n-th material row in the bag. */
	public static int[] locateBag(int n) {
		// Same counting as locateEquip, across the three material kinds.
		for (int g = 0; g < bagEntries.length; g++) {
			int len = bagEntries[g] == null ? 0 : bagEntries[g].length;
			if (n < len) {
				return new int[]{g, n};
			}
			n -= len;
		}
		return null;
	}

	private static File saveFile(int slot) {
		return new File(SystemManager.getActivity().getFilesDir(), "save" + slot + ".dat");
	}

	/** The summaries of the three save slots, for the save list. */
	public static void loadSlots() {
		saveValid = true;
		for (int k = 0; k < 3; k++) {
			// Any read failure, including a missing file, leaves the slot marked unused.
			saveUsed[k] = 0;
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(saveFile(k)));
				saveName[k] = in.readUTF();
				saveLevelNo[k] = in.readInt();
				saveHp[k] = in.readInt();
				saveMaxHp[k] = in.readInt();
				saveMp[k] = in.readInt();
				saveTime[k] = in.readUTF();
				saveGold[k] = in.readInt();
				saveItems[k] = in.readInt();
				in.close();
				saveUsed[k] = 1;
			} catch (Exception e) {
				// no save in this slot
			}
		}
	}

	/** Writes the summary and then the whole game state to slot 0..2. */
	public static void save(int slot) {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(saveFile(slot)));
			// The summary comes first, in the order loadSlots reads it: name, level, HP, max HP,
			// MP, time, gold, goods count.
			BattleUnit lead = party[leaderIndex];
			out.writeUTF(lead.name);
			out.writeInt(lead.stats[0]);
			out.writeInt(lead.stats[3]);
			out.writeInt(lead.stats[33]);
			out.writeInt(lead.stats[5]);
			out.writeUTF(new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
			out.writeInt(gold);
			out.writeInt(goods == null ? 0 : goods.length);
			// Order: map, next scene, leader, travel mode, the two flight flags, gold.
			int[] state = {mapId, nextScene, leaderIndex, travelMode, flightUnlocked ? 1 : 0, boughtFly ? 1 : 0, gold};
			for (int i = 0; i < state.length; i++) {
				out.writeInt(state[i]);
			}
			writeRows(out, goods);
			for (int s = 0; s < 8; s++) {
				writeBytes(out, equipSlots[s]);
			}
			for (int g = 0; g < 3; g++) {
				writeRows(out, bagEntries[g]);
			}
			writeBytes(out, taskIds);
			for (int i = 0; i < party.length; i++) {
				BattleUnit u = party[i];
				for (int k = 0; k < u.stats.length; k++) {
					out.writeInt(u.stats[k]);
				}
				out.writeInt(u.unspentPoints.statPoints);
				out.writeInt(u.unspentPoints.skillPoints);
				writeBytes(out, u.slotFlags);
				out.writeByte(u.skillList == null ? 0 : u.skillList.length);
				for (int k = 0; u.skillList != null && k < u.skillList.length; k++) {
					out.writeByte(u.skillList[k].id);
					out.writeByte(u.skillList[k].level);
					// True when the skill falls within the length of the active list.
					out.writeBoolean(u.skills != null && k < u.skills.length);
				}
			}
			out.close();
		} catch (Exception e) {
			System.out.println("save " + slot + ": " + e);
		}
	}

	private static void writeRows(DataOutputStream out, short[][] rows) throws java.io.IOException {
		// The count comes first as a short, then the rows; null writes a count of 0.
		out.writeShort(rows == null ? 0 : rows.length);
		for (int i = 0; rows != null && i < rows.length; i++) {
			out.writeShort(rows[i][0]);
			out.writeShort(rows[i][1]);
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] a) throws java.io.IOException {
		out.writeShort(a == null ? 0 : a.length);
		if (a != null) {
			out.write(a);
		}
	}
}
