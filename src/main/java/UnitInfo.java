/**
 * A character's unspent points: statPoints for the four attributes, skillPoints for skill levels.
 */
public final class UnitInfo {
	/**
	 * Lowered as points are allotted in the menu. Backing out gives them back.
	 */
	public int statPoints;
	public int skillPoints;
}
