import javax.microedition.lcdui.Image;

/**
 * A piece of equipment. The static tables are indexed by the 1-based equipment id minus 1 and come
 * from /txt/equip.txt, one piece per line:
 * name,icon,slot,part,type,typeBonus,loadA,loadB,attackA,attackB,defenseA,defenseB,level,price,sell,color,text
 */
public final class Unit {
	/** Column 0: 1 adds typeBonus to loadA, 2 to loadB. */
	public static byte[][] typeTable;
	public static byte[] partTypes;
	/** 1-based equipment slot (index into Screen.equipSlots plus 1). */
	public static byte[] groups;
	public static byte[] levels;
	public static Image[] icons;
	/** Icon paths. */
	public static String[] iconPaths;
	/** Display names. */
	public static String[] names;
	/** Longer texts for the shop. */
	public static String[] texts;
	/** Selling prices. */
	public static short[] sellPrices;
	/** Buying prices. */
	public static short[] prices;
	private static short[][] values;
	private static int[] colors;

	public int typeId;
	public int typeBonus;
	public int loadA;
	public int loadB;
	public int attackA;
	public int attackB;
	public int defenseA;
	public int defenseB;
	public int textColor;
	/** Successful upgrades at the smith (GameMenu.upgrade). */
	public int upgrades;

	public Unit() {
	}

	/** A fresh piece of equipment id with the table's values. */
	public Unit(int id) {
		loadTables();
		// id is 1-based. 0, or an id past the file's last row, throws
		// ArrayIndexOutOfBoundsException.
		short[] v = values[id - 1];
		typeId = id;
		typeBonus = v[0];
		loadA = v[1];
		loadB = v[2];
		attackA = v[3];
		attackB = v[4];
		defenseA = v[5];
		defenseB = v[6];
		textColor = colors[id - 1];
	}

	public static void loadTypeTable() {
		loadTables();
	}

	public static void loadAll() {
		loadTables();
	}

	public static void loadTables() {
		// iconPaths is assigned only after every row has parsed, so it is the loaded flag. A row
		// that fails to parse leaves it null, and the next call reads the file again.
		if (iconPaths != null) {
			return;
		}
		String[][] rows = Collision.readTable("/txt/equip.txt");
		int n = rows.length;
		typeTable = new byte[n][1];
		partTypes = new byte[n];
		groups = new byte[n];
		levels = new byte[n];
		icons = new Image[n];
		names = new String[n];
		texts = new String[n];
		sellPrices = new short[n];
		prices = new short[n];
		values = new short[n][7];
		colors = new int[n];
		String[] paths = new String[n];
		for (int i = 0; i < n; i++) {
			String[] r = rows[i];
			names[i] = r[0];
			paths[i] = r[1];
			icons[i] = Collision.loadImage(r[1]);
			groups[i] = Byte.parseByte(r[2]);
			partTypes[i] = Byte.parseByte(r[3]);
			typeTable[i][0] = Byte.parseByte(r[4]);
			for (int k = 0; k < 7; k++) {
				// Columns 5 to 11 fill values[0..6] in the order the constructor reads them:
				// typeBonus, loadA, loadB, attackA, attackB, defenseA, defenseB.
				values[i][k] = Short.parseShort(r[5 + k]);
			}
			levels[i] = Byte.parseByte(r[12]);
			prices[i] = Short.parseShort(r[13]);
			sellPrices[i] = Short.parseShort(r[14]);
			// The colour is hex without a prefix, so "FF0000" gives 0xFF0000.
			colors[i] = Integer.parseInt(r[15], 16);
			texts[i] = r[16];
		}
		// Assigned last, so the tables count as loaded only when every array is filled.
		iconPaths = paths;
	}

	/** {name, what it gives}. */
	public static String[] describe(Unit u) {
		return new String[]{names[u.typeId - 1] + "：", "生命+" + u.getMaxHpBonus() + " 法力+" + u.getMaxMpBonus()
				+ " 攻击+" + u.getLoadABonus() + " 防御+" + u.getLoadBBonus() + " 需要等级" + levels[u.typeId - 1]};
	}

	/** The character's level (stats[0]) must reach the piece's level. */
	public static boolean canEquip(BattleUnit unit, Unit u) {
		// A level 1 character can't wear a level 2 piece until stats[0] reaches 2.
		return unit.stats[0] >= levels[u.typeId - 1];
	}

	// The equipment screen shows these four next to max HP, max MP, stats[31] and stats[32] in that
	// order (GameMenu.drawEquipPanel), which is what each one returns.
	public int getMaxHpBonus() {
		return defenseA;
	}

	public int getMaxMpBonus() {
		return defenseB;
	}

	public int getLoadABonus() {
		// With column 0 at 1, loadA 5 and typeBonus 3 this gives 8. Any other column 0 value adds
		// nothing here.
		return loadA + (typeTable[typeId - 1][0] == 1 ? typeBonus : 0);
	}

	public int getLoadBBonus() {
		return loadB + (typeTable[typeId - 1][0] == 2 ? typeBonus : 0);
	}
}
