import javax.microedition.lcdui.Image;

/**
 * A character's skill. The tables are indexed by the 1-based skill id minus 1 and come from
 * /txt/skill.txt, one skill per line:
 * name,group,icon,flatBonus,equipBonus,buffBonus,extraBonus,boostA,defenseA,boostB,defenseB,text
 */
public final class Skill {
	public static String[] names;
	private static String[] texts;
	private static String[][] rows;

	public byte id;
	public byte group;
	public byte level;
	public Image image;
	public String imagePath;
	public int flatBonus;
	public int equipBonus;
	public int buffBonus;
	public int extraBonus;
	public int boostA;
	public int defenseA;
	public int boostB;
	public int defenseB;

	public Skill(int id, int level) {
		// Loads the table on first use, so a Skill can be built before loadResources calls load.
		load();
		// The id is 1-based, so id 1 reads row 0.
		String[] r = rows[id - 1];
		this.id = (byte) id;
		this.level = (byte) level;
		group = Byte.parseByte(r[1]);
		imagePath = r[2];
		flatBonus = Integer.parseInt(r[3]);
		equipBonus = Integer.parseInt(r[4]);
		buffBonus = Integer.parseInt(r[5]);
		extraBonus = Integer.parseInt(r[6]);
		boostA = Integer.parseInt(r[7]);
		defenseA = Integer.parseInt(r[8]);
		boostB = Integer.parseInt(r[9]);
		defenseB = Integer.parseInt(r[10]);
	}

	public static void load() {
		if (names != null) {
			return;
		}
		rows = Collision.readTable("/txt/skill.txt");
		String[] n = new String[rows.length];
		texts = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			n[i] = rows[i][0];
			texts[i] = rows[i][11];
		}
		// Assigned last: the guard above treats non-null names as a complete table.
		names = n;
	}

	/** Puts the skill cursor back on the left group. */
	public static void reset() {
		GameMenu.skillSide = 1;
	}

	/** {name and level, what it does}. */
	public static String[] describe(Skill s) {
		// The level follows the name after a space, then a fixed suffix.
		return new String[]{names[s.id - 1] + " " + s.level + "级：", texts[s.id - 1]};
	}
}
