/**
 * Static helpers for skill value formulas and small array and string tasks. Each calc method reads
 * row skillId-1 of a four-column table and the level of the unit's current skill. It computes
 * (col0 + col1*level) * stat / 100 with integer division, truncates that to short, then adds col2
 * + col3*level. The methods differ only in which stat is the multiplier, and calcWithItemBonus
 * also adds per-skill bonuses.
 */
public final class GameUtil {
    /**
     * skillId is 1-based and indexes rows of {base, base per skill level, flat, flat per skill
     * level}; skillId 0 throws.
     */
    public static short calcScaledByAttack(BattleUnit battleUnit, short[][] baseValues, int skillId) {
        // Example: row {50, 10, 5, 2}, level 3 and getAttack() 120 give (50+30)*120/100 = 96, then
        // 96 + 5 + 6 = 107. The level comes from skills[currentSkill], not from the skill named by
        // skillId.
        short r;
        // 基础值 + 系数*技能等级
        r = (short) ((baseValues[skillId - 1][0] + baseValues[skillId - 1][1] * battleUnit.skills[battleUnit.currentSkill].level) * battleUnit.getAttack() / 100);
        // 加值 + 系数*技能等级
        r += baseValues[skillId - 1][2] + baseValues[skillId - 1][3] * battleUnit.skills[battleUnit.currentSkill].level;
        // The compound += narrows the sum to short without a check, so a total above 32767 wraps
        // around to a negative value.
        return r;
    }

    /**
     * Computes exactly what calcScaledByAttack computes, with getAttack() as the multiplier.
     */
    public static short calcScaledByAttackAlt(BattleUnit battleUnit, short[][] baseValues, int skillId) {
        short r;
        // 基础值 + 系数*技能等级
        r = (short) ((baseValues[skillId - 1][0] + baseValues[skillId - 1][1] * battleUnit.skills[battleUnit.currentSkill].level) * battleUnit.getAttack() / 100);
        // 加值 + 系数*技能等级
        r += baseValues[skillId - 1][2] + baseValues[skillId - 1][3] * battleUnit.skills[battleUnit.currentSkill].level;
        return r;
    }

    /**
     * The multiplier here is getMagic().
     */
    public static short calcScaledByMagic(BattleUnit battleUnit, short[][] baseValues, int skillId) {
        short r;
        // 基础值 + 系数*技能等级
        r = (short) ((baseValues[skillId - 1][0] + baseValues[skillId - 1][1] * battleUnit.skills[battleUnit.currentSkill].level) * battleUnit.getMagic() / 100);
        // 加值 + 系数*技能等级
        r += baseValues[skillId - 1][2] + baseValues[skillId - 1][3] * battleUnit.skills[battleUnit.currentSkill].level;
        return r;
    }

    /**
     * The multiplier here is getMaxMp().
     */
    public static short calcScaledByDefense(BattleUnit battleUnit, short[][] baseValues, int skillId) {
        short r;
        // 基础值 + 系数*技能等级
        r = (short) ((baseValues[skillId - 1][0] + baseValues[skillId - 1][1] * battleUnit.skills[battleUnit.currentSkill].level) * battleUnit.getMaxMp() / 100);
        // 加值 + 系数*技能等级
        r += baseValues[skillId - 1][2] + baseValues[skillId - 1][3] * battleUnit.skills[battleUnit.currentSkill].level;
        return r;
    }

    /**
     * Scales by max MP, stats[34], read directly.
     */
    public static short calcScaledByMaxMp(BattleUnit battleUnit, short[][] baseValues, int skillId) {
        short r;
        // 基础值 + 系数*技能等级
        r = (short) ((baseValues[skillId - 1][0] + baseValues[skillId - 1][1] * battleUnit.skills[battleUnit.currentSkill].level) * battleUnit.stats[34] / 100);
        // 加值 + 系数*技能等级
        r += baseValues[skillId - 1][2] + baseValues[skillId - 1][3] * battleUnit.skills[battleUnit.currentSkill].level;
        return r;
    }

    /**
     * HP price of a skill: the calcScaledBy* formula scaled by max HP (stats[33]).
     */
    public static short calcHpCost(BattleUnit battleUnit, short[][] baseValues, int skillId) {
        short r;
        r = (short) ((baseValues[skillId - 1][0] + baseValues[skillId - 1][1] * battleUnit.skills[battleUnit.currentSkill].level) * battleUnit.stats[33] / 100);
        r += baseValues[skillId - 1][2] + baseValues[skillId - 1][3] * battleUnit.skills[battleUnit.currentSkill].level;
        return r;
    }

    /**
     * MP price of a skill: calcScaledByMaxMp, scaled by max MP.
     */
    public static short calcMpCost(BattleUnit battleUnit, short[][] baseValues, int skillId) {
        // Delegates to calcScaledByMaxMp, so any change there also changes MP costs.
        return calcScaledByMaxMp(battleUnit, baseValues, skillId);
    }

    /**
     * Scales by stats[31], then adds all four bonuses of every skill whose id equals skillId.
     */
    public static short calcWithItemBonus(BattleUnit battleUnit, short[][] baseValues, int skillId) {
        short r;
        // 基础值 + 系数*技能等级
        r = (short) ((baseValues[skillId - 1][0] + baseValues[skillId - 1][1] * battleUnit.skills[battleUnit.currentSkill].level) * battleUnit.stats[31] / 100);
        // 加值 + 系数*技能等级
        r += baseValues[skillId - 1][2] + baseValues[skillId - 1][3] * battleUnit.skills[battleUnit.currentSkill].level;

        // The loop scans every entry with no break, so bonuses stack when several entries match.
        // Each entry is dereferenced, so none may be null.
        for (int i = 0; i < battleUnit.skills.length; i++) {
            // Here skillId is matched against skill ids, while the row lookup above uses it as a
            // 1-based row index.
            if (battleUnit.skills[i].id == skillId) {
                r += battleUnit.skills[i].flatBonus;
                r += battleUnit.skills[i].equipBonus;
                r += battleUnit.skills[i].buffBonus;
                r += battleUnit.skills[i].extraBonus;
            }
        }

        return r;
    }

    /**
     * Sorts in place using signed comparison and returns the same array, so -1 (0xFF) comes before
     * 0; for example, {3, -2, 1} becomes {-2, 1, 3}. Each pass moves the largest remaining value
     * to the end, which is why the inner bound shrinks by one per pass.
     */
    public static byte[] sortBytes(byte[] bytes) { // 冒泡法
        if (bytes == null) {
            bytes = null;
        } else {
            for (int i = 0; i < bytes.length; i++) {
                for (int j = 0; j < bytes.length - 1 - i; j++) {
                    if (bytes[j] > bytes[j + 1]) {
                        byte t = bytes[j];
                        bytes[j] = bytes[j + 1];
                        bytes[j + 1] = t;
                    }
                }
            }
        }
        return bytes;
    }

    /**
     * Replaces occurrences from left to right and resumes the search just past the inserted text,
     * so inserted text is never rescanned. For example, replaceAll("aa", "a", "aa") yields "aaaa".
     */
    public static String replaceAll(String orign, String oldstr, String newstr) {
        String newtext = orign;
        int s = 0;
        while (true) {
            int a = newtext.indexOf(oldstr, s);
            if (a == -1) {
                break; // 没找到了
            }
            int l = oldstr.length();
            newtext = newtext.substring(0, a) + newstr + newtext.substring(a + l, newtext.length());
            s = a + newstr.length();
        }
        return newtext;
    }

    /**
     * Returns a new array one element longer with s last; a null array yields {s}. The input array
     * is never grown, so callers must keep the returned array.
     */
    public static String[] appendString(String[] array, String s) {
        String[] r = null;
        if (array == null) {
            r = new String[]{s};
        } else {
            r = new String[array.length + 1];
            System.arraycopy(array, 0, r, 0, array.length);
            r[r.length - 1] = s;
        }
        return r;
    }

    /**
     * Puts group 0 skills into results[0] and group 1 skills into results[1]. Entries with any
     * other group are printed as an error and dropped. A group with no members stays null, and a
     * null input returns null.
     */
    public static Skill[][] groupSkills(Skill[] skills) {
        Skill[][] results = null;
        if (skills != null) {
            results = new Skill[2][];
            for (int i = 0; i < skills.length; i++) {
                if (skills[i].group == 0) {
                    results[0] = Collision.appendSkill(results[0], skills[i]);
                } else if (skills[i].group == 1) {
                    results[1] = Collision.appendSkill(results[1], skills[i]);
                } else {
                    System.out.println("gradeSkill err");
                }
            }
        }
        return results;
    }
}
