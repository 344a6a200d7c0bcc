/*
 * Runs one battle, loading the enemy, group and skill tables of /txt/enemy.txt into static arrays
 * the first time a Battle is built. The constructor resets the shared party (Screen.party) and
 * starts the first wave; startStage builds the enemy rows and the field sprites, and startRound
 * opens command input. endCommandInput queues the party's actions, then each enemy's, and update
 * plays one queued action per call once the 15-update message timer has run out. Units are coded
 * by one number throughout: 0..n-1 for party members and 10 + i for enemy i.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One battle of the party (Screen.party) against the waves (stages) of an enemy group from
 * /txt/enemy.txt. phase 1 is command input (BattleKeyHandler, subPhase 1); otherwise subPhase 2
 * plays the party's actions, 3 the enemies', 4 is victory, 5 the battle text, 6 the prompt after
 * a defeat.
 */
public final class Battle
{
    /** A skill's running effect: while it lasts, skill 1 hits all enemies and skills 2-4 the whole party. */
    public static final class Effect
    {
        /**
         * Set to 3 when the owning skill is used, and lowered by one, never below 0, at the end of
         * each round in nextAction.
         */
        public byte turns;

        public boolean isActive()
        {
            return turns > 0;
        }
    }

    // Tables of /txt/enemy.txt, read once
    private static String[] enemyNames;
    private static int[][] enemyStats;      // by enemy id - 1: {hp, attack, defense, power, exp, gold}
    private static Image[] enemyImages;
    private static byte[][][] groups;       // by group id - 1: stages, each a list of enemy ids
    /**
     * By group id - 1: the group's text lines in file order; null for a group with no text rows.
     */
    private static String[][] groupTexts;
    private static byte[] kinds, scopes;    // by skill id - 1
    private static byte[] scales, gives;    // by skill id - 1: 1 attack, 2 magic; 0 HP, 1 MP, 2 defense up, 3 attack up
    /**
     * load fills only costs[id][2] and powers[id][0..1]; the other columns stay 0.
     */
    private static short[][] costs, powers; // by skill id - 1: {base %, % per level, flat, flat per level}
    private static Image cursor;
    /**
     * A daemon timer, so its thread does not keep the program alive; every BlinkTask of every
     * battle shares it.
     */
    private static final Timer timer = new Timer(true);
    /**
     * Gives the damage variance and the party member each enemy attacks.
     */
    private static final Random random = new Random();

    /**
     * actionState 0 is the command menu; paint and targeted also read 1, 2 (skill list), 3 (item
     * list), 21 and 31. unitIndex indexes turnOrder, while currentUnit is the unit index found
     * there.
     */
    public byte phase, subPhase, actionState, menuCursor, unitIndex, currentUnit;
    public boolean menuOpen, isBoss, autoFight, resultShown, defeated;
    public BattleUnit[] units;
    public byte[] turnOrder;
    // One row per enemy: {hp, max hp, attack, defense, enemy id, exp, power, gold, 0, 0, 0, blink}
    public int[][] stageEnemies;
    public int enemyCount;
    public String resultText;
    /**
     * Set to 15 after each action and lowered once per update; while it is positive, update does
     * nothing else and paint shows resultText.
     */
    public int resultTimer;
    /**
     * skillStep and itemStep are the entries per row in the skill and item lists.
     */
    public byte defeatChoice, skillCursor, skillStep = 2, itemCursor, itemStep = 2;
    public short[][] skillCosts;
    public byte[] skillKind, skillScope;
    public short[][] battleItems;
    public int pendingX, pendingY;
    public byte[][] stages;
    /**
     * stageIndex is the current wave in stages; textIndex is the line of textLines shown in
     * subPhase 5.
     */
    public int stageIndex, textIndex;
    public String[] textLines;
    /**
     * loadedStage is the wave startStage last built; exp and gold add up over all waves and are
     * paid only after the last one.
     */
    private int loadedStage, exp, gold, queuePos;
    private byte[] queue;
    private Scene scene;

    /**
     * group is a 1-based group id and needs a "group" row in the table.
     */
    public Battle(boolean boss, int group)
    {
        if (groups == null)
        {
            // Static tables, so every later battle reuses them.
            load();
        }
        isBoss = boss;
        // The same array as Screen.party, so HP, MP and experience changes made here remain after
        // the battle.
        units = Screen.party;
        stages = groups[group - 1];
        textLines = groupTexts[group - 1];
        skillCosts = costs;
        skillKind = kinds;
        skillScope = scopes;
        turnOrder = new byte[units.length];
        for (int i = 0; i < units.length; i++)
        {
            turnOrder[i] = (byte)i;
            units[i].loadAnimation();
            units[i].targetIndices = null;
            // One Effect per skill, at the same index as the skills array; a unit without skills
            // gets an empty array.
            units[i].effects = new Effect[units[i].skills == null ? 0 : units[i].skills.length];
            for (int k = 0; k < units[i].effects.length; k++)
            {
                units[i].effects[k] = new Effect();
            }
            // Status counters start from 0 in each battle.
            units[i].disabled4 = units[i].disabled10 = units[i].disabled11 = units[i].disabled12 = units[i].buffTurns = 0;
        }
        // The battle items (kind 1 party, 2 enemies) share their rows with Screen.goods, so using one counts there too
        for (int i = 0; Screen.goods != null && i < Screen.goods.length; i++)
        {
            // goods rows are {item id, count}; itemKind is indexed by id - 1.
            byte kind = Screen.itemKind[Screen.goods[i][0] - 1];
            if ((kind == 1 || kind == 2) && Screen.goods[i][1] > 0)
            {
                // When battleItems is still null, append takes the new array's element type from
                // the row.
                battleItems = Collision.append(battleItems, Screen.goods[i]);
            }
        }
        startStage();
    }

    /**
     * Two passes: the first finds the highest id of each tag to size the arrays, the second fills
     * them. Ids are 1-based and may leave gaps.
     */
    private static void load()
    {
        String[][] rows = Collision.readTable("/txt/enemy.txt");
        String tags = " enemy group skill ";
        int[] count = new int[3];
        for (int i = 0; i < rows.length; i++)
        {
            // Each tag is found with spaces around it: " enemy " at 0, " group " at 6, " skill "
            // at 12, so t / 6 gives counter 0, 1 or 2. Text rows are not counted; they are stored
            // by group id.
            int t = tags.indexOf(" " + rows[i][0] + " ");
            if (t >= 0)
            {
                count[t / 6] = Math.max(count[t / 6], Integer.parseInt(rows[i][1]));
            }
        }
        enemyNames = new String[count[0]];
        enemyStats = new int[count[0]][6];
        enemyImages = new Image[count[0]];
        groups = new byte[count[1]][][];
        groupTexts = new String[count[1]][];
        kinds = new byte[count[2]];
        scales = new byte[count[2]];
        gives = new byte[count[2]];
        scopes = new byte[count[2]];
        costs = new short[count[2]][4];
        powers = new short[count[2]][4];
        for (int i = 0; i < rows.length; i++)
        {
            String[] r = rows[i];
            if (r[0].equals("enemy"))
            {
                // Columns: tag, id, name, then the six stats; the image is /battle/enemy<id>.png.
                int id = Integer.parseInt(r[1]) - 1;
                enemyNames[id] = r[2];
                for (int k = 0; k < 6; k++)
                {
                    enemyStats[id][k] = Integer.parseInt(r[3 + k]);
                }
                enemyImages[id] = Collision.loadImage("/battle/enemy" + (id + 1) + ".png");
            }
            else if (r[0].equals("group"))
            {
                // Waves are separated by ';' and enemy ids by single spaces: "1 2;3" gives two
                // waves, {1, 2} and {3}.
                String[] st = r[2].split(";");
                byte[][] g = groups[Integer.parseInt(r[1]) - 1] = new byte[st.length][];
                for (int s = 0; s < st.length; s++)
                {
                    String[] ids = st[s].split(" ");
                    g[s] = new byte[ids.length];
                    for (int k = 0; k < ids.length; k++)
                    {
                        g[s][k] = Byte.parseByte(ids[k]);
                    }
                }
            }
            else if (r[0].equals("text"))
            {
                int id = Integer.parseInt(r[1]) - 1;
                groupTexts[id] = GameUtil.appendString(groupTexts[id], r[2]);
            }
            else if (r[0].equals("skill"))
            {
                // Columns: tag, id, kind, scope, cost, base %, % per level, scale, gives.
                int id = Integer.parseInt(r[1]) - 1;
                kinds[id] = Byte.parseByte(r[2]);
                scopes[id] = Byte.parseByte(r[3]);
                costs[id][2] = Short.parseShort(r[4]);
                powers[id][0] = Short.parseShort(r[5]);
                powers[id][1] = Short.parseShort(r[6]);
                scales[id] = Byte.parseByte(r[7]);
                gives[id] = Byte.parseByte(r[8]);
            }
        }
        cursor = Collision.loadImage("/battle/cursor.png");
    }

    /**
     * Builds the current wave's rows from enemyStats; stats {30, 8, 4, 2, 10, 5} for enemy 3
     * become {30, 30, 8, 4, 3, 10, 2, 5, 0, 0, 0, 0}.
     */
    private void startStage()
    {
        loadedStage = stageIndex;
        byte[] ids = stages[stageIndex];
        enemyCount = ids.length;
        stageEnemies = new int[enemyCount][];
        for (int i = 0; i < enemyCount; i++)
        {
            int[] s = enemyStats[ids[i] - 1];
            stageEnemies[i] = new int[]{s[0], s[0], s[1], s[2], ids[i], s[4], s[3], s[5], 0, 0, 0, 0};
        }
        // The field above the command panel: the party, then the stage's enemies
        scene = new Scene(Screen.width, Screen.height - 3 * Collision.lineHeight - 16);
        scene.children = new Sprite[units.length + enemyCount];
        for (int i = 0; i < scene.children.length; i++)
        {
            // With 3 party members and 2 enemies, the children get indices 0, 1, 2, 10, 11.
            scene.children[i] = new Figure(i < units.length ? i : 10 + i - units.length);
        }
        startRound();
    }

    /** Command input from the first living unit. */
    private void startRound()
    {
        // menuCursor 1 selects "attack" in the command cross.
        phase = 1;
        subPhase = 1;
        actionState = 0;
        menuCursor = 1;
        skillCursor = 0;
        itemCursor = 0;
        unitIndex = 0;
        // Skips fallen members, but stops at the last entry of turnOrder even when that one is
        // down.
        while (unitIndex < turnOrder.length - 1 && units[turnOrder[unitIndex]].stats[3] <= 0)
        {
            unitIndex++;
        }
        currentUnit = turnOrder[unitIndex];
        ModeController.setMode(0);
    }

    /** Ends the command input: the party's queued actions, then every enemy's, play back in update(). */
    public void endCommandInput()
    {
        // With turnOrder {0, 1, 2} and 2 enemies the queue is {0, 1, 2, 10, 11}; fallen entries
        // remain and are skipped by nextAction.
        queue = new byte[turnOrder.length + enemyCount];
        System.arraycopy(turnOrder, 0, queue, 0, turnOrder.length);
        for (int i = 0; i < enemyCount; i++)
        {
            queue[turnOrder.length + i] = (byte)(10 + i);
        }
        queuePos = 0;
        phase = 2;
        subPhase = 2;
        ModeController.setMode(0);
    }

    /**
     * Codes 10 + i of the living enemies only; an empty array when none are alive.
     */
    public byte[] buildAllTargets()
    {
        byte[] t = new byte[0];
        for (int i = 0; i < enemyCount; i++)
        {
            if (stageEnemies[i][0] > 0)
            {
                t = Collision.appendByte(t, (byte)(10 + i));
            }
        }
        return t;
    }

    /** The prompt after a defeat: side 0 fights the battle again, side 1 goes back to the map. */
    public void confirmMenu()
    {
        // Choice 0 refills HP and MP to their maximum (stats[33], stats[34]) and restarts from the
        // first wave with the earnings cleared. Choice 1 keeps MP and lifts fallen members to 1
        // HP.
        for (int i = 0; i < units.length; i++)
        {
            units[i].stats[3] = defeatChoice == 0 ? units[i].stats[33] : Math.max(1, units[i].stats[3]);
            units[i].stats[5] = defeatChoice == 0 ? units[i].stats[34] : units[i].stats[5];
        }
        if (defeatChoice == 0)
        {
            stageIndex = exp = gold = 0;
            startStage();
            return;
        }
        GameContext.current.state.releaseBattle();
        if (GameMIDlet.settings.autoBattle)
        {
            GameContext.current.state.returnAuto();
        }
        else
        {
            GameContext.current.state.returnManual();
        }
        GameContext.current.state.setPhase(0);
    }

    /**
     * Every third engine tick, each party animation steps one frame and wraps at frameCount. The
     * checks run in order: a wave change first, then the message timer, then command input or
     * playback.
     */
    public void update()
    {
        for (int i = 0; GameContext.current.tick % 3 == 0 && i < units.length; i++)
        {
            units[i].animation.setIndex((units[i].animation.index + 1) % units[i].animation.frameCount);
        }
        // During victory, a stageIndex moved past loadedStage builds the next wave.
        if (subPhase == 4 && stageIndex != loadedStage)
        {
            startStage();
        }
        else if (resultTimer > 0)
        {
            resultTimer--;
        }
        else if (phase == 1)
        {
            // Auto battle (menu entry 3): every unit attacks until a key is pressed during playback
            if (autoFight && subPhase == 1 && actionState == 0)
            {
                for (int i = 0; i < units.length; i++)
                {
                    units[i].unitState = 0;
                    units[i].targetIndices = null;
                }
                endCommandInput();
            }
        }
        else if (subPhase == 2 || subPhase == 3)
        {
            nextAction();
        }
    }

    /**
     * Takes queue entries until one acts, then returns; the next action waits for resultTimer to
     * run out. When the queue is used up, the round ends.
     */
    private void nextAction()
    {
        while (queuePos < queue.length)
        {
            int a = queue[queuePos++];
            if (a >= 10)
            {
                // Set at the first enemy entry and kept for the rest of the queue.
                subPhase = 3;
            }
            // Fallen units are skipped. A party entry also counts as skipped when partyAct returns
            // false, for example an item whose count is 0, and then no message is shown.
            if (a >= 10 ? stageEnemies[a - 10][0] > 0 && enemyAct(a - 10) : units[a].stats[3] > 0 && partyAct(units[a]))
            {
                resultTimer = 15;
                // Victory is checked first, so a round that ends with both sides down counts as a
                // win.
                if (alive(10) == 0)
                {
                    victory();
                }
                else if (alive(0) == 0)
                {
                    phase = 2;
                    subPhase = 6;
                    defeatChoice = 0;
                }
                return;
            }
        }
        // Counters go down once per round, never below 0. A 3 set during a round's playback covers
        // that round's enemy turns and stays positive through the next two rounds.
        for (int i = 0; i < units.length; i++)
        {
            BattleUnit u = units[i];
            u.disabled4 = (byte)Math.max(0, u.disabled4 - 1);
            u.disabled10 = (byte)Math.max(0, u.disabled10 - 1);
            u.disabled11 = (byte)Math.max(0, u.disabled11 - 1);
            u.disabled12 = (byte)Math.max(0, u.disabled12 - 1);
            u.buffTurns = (byte)Math.max(0, u.buffTurns - 1);
            for (int k = 0; k < u.effects.length; k++)
            {
                u.effects[k].turns = (byte)Math.max(0, u.effects[k].turns - 1);
            }
        }
        startRound();
    }

    /** Living enemies (side 10) or party members (side 0). */
    private int alive(int side)
    {
        int n = 0;
        for (int i = 0; i < (side == 10 ? enemyCount : units.length); i++)
        {
            n += (side == 10 ? stageEnemies[i][0] : units[i].stats[3]) > 0 ? 1 : 0;
        }
        return n;
    }

    /**
     * Adds this wave's experience and gold. Before the last wave, subPhase stays 4 until
     * stageIndex changes.
     */
    private void victory()
    {
        phase = 2;
        subPhase = 4;
        for (int i = 0; i < enemyCount; i++)
        {
            exp += stageEnemies[i][5];
            gold += stageEnemies[i][7];
        }
        if (stageIndex >= stages.length - 1)
        {
            Screen.gold += gold;
            // Living members gain the experience (stats[1]); reaching stats[2] raises the level
            // (stats[0]) and gives points to spend in the menu.
            for (int i = 0; i < units.length; i++)
            {
                BattleUnit u = units[i];
                u.stats[1] += u.stats[3] > 0 ? exp : 0;
                // stats[1] is a running total and is not reduced. Level 2 with 180/200 gaining 150
                // gives 330: level 3 with a threshold of 300, then level 4 with 400, which is 6
                // stat points and 2 skill points.
                while (u.stats[1] >= u.stats[2])
                {
                    u.stats[0]++;
                    u.stats[2] = u.stats[0] * 100;
                    u.unspentPoints.statPoints += 3;
                    u.unspentPoints.skillPoints++;
                }
            }
            textIndex = 0;
            // subPhase 5 only when the group has text lines.
            subPhase = (byte)(textLines != null ? 5 : 4);
        }
    }

    /**
     * attack less half the defense, plus 0..attack/8, at least 1. Attack 20 against defense 10
     * gives 15 to 17; attack 4 against defense 20 gives 1.
     */
    private static int damage(int attack, int defense)
    {
        return Math.max(1, attack - defense / 2 + random.nextInt(attack / 8 + 1));
    }

    /** The enemy at targetIndex (10 + i), or the first living one if it is down. */
    private int enemyAt(int targetIndex)
    {
        // Keeps a living target. Otherwise e walks through the indices and stops at the first
        // living one, or at the last index if none is alive; target 11 with enemies 0 and 1 down
        // and enemy 2 alive gives 2.
        int e = targetIndex - 10;
        for (int i = 0; stageEnemies[e][0] <= 0 && i < enemyCount; i++)
        {
            e = i;
        }
        return e;
    }

    /**
     * HP stops at 0; the row's slot 11 is its blink flag.
     */
    private void hitEnemy(int e, int d)
    {
        stageEnemies[e][0] = Math.max(0, stageEnemies[e][0] - d);
        blink(stageEnemies[e]);
    }

    /** HP and MP up by hp and mp, to their maximum at most (the menu's items use it too). */
    static void heal(BattleUnit u, int hp, int mp)
    {
        u.stats[3] = Math.min(u.stats[33], u.stats[3] + hp);
        u.stats[5] = Math.min(u.stats[34], u.stats[5] + mp);
    }

    /**
     * Heals party targets by hp and mp and gives them buff 2 (defense up) or 3 (attack up) for 3
     * rounds, or hits enemy targets for hp (less defense if defended); a list skips the fallen.
     */
    private void applyTo(byte[] targets, int hp, int mp, boolean defended, int buff)
    {
        // A buff below 2 (gives 0 or 1, or an item's 0) leaves the current buff and its turns
        // unchanged. Against enemies, hp is the hit's power and mp is ignored.
        for (int i = 0; i < targets.length; i++)
        {
            if (targets[i] < 10)
            {
                heal(units[targets[i]], hp, mp);
                units[targets[i]].buffType = (byte)(buff >= 2 ? buff : units[targets[i]].buffType);
                units[targets[i]].buffTurns = buff >= 2 ? 3 : units[targets[i]].buffTurns;
                continue;
            }
            // A single target that has fallen moves to the first living enemy; in a list of
            // several, fallen enemies are skipped.
            int e = targets.length > 1 ? targets[i] - 10 : enemyAt(targets[i]);
            if (stageEnemies[e][0] > 0)
            {
                hitEnemy(e, defended ? damage(hp, stageEnemies[e][3]) : hp);
            }
        }
    }

    /** Runs a unit's queued action (unitState 0 attack, 1 skill, 2 item) and sets its message. */
    private boolean partyAct(BattleUnit u)
    {
        if (u.unitState == 0)
        {
            // Auto battle (menu entry 3) keeps the last targets, which may be the party's own
            int e = enemyAt(u.targetIndices == null || u.targetIndices[0] < 10 ? 10 : u.targetIndices[0]);
            // Attack is multiplied by 3/2 under buff 3, else by 2/2; attack 20 becomes 30 with the
            // buff.
            int d = damage(u.getAttack() * (u.buffType == 3 && u.buffTurns > 0 ? 3 : 2) / 2, stageEnemies[e][3]);
            hitEnemy(e, d);
            resultText = u.name + "攻击" + enemyNames[stageEnemies[e][4] - 1] + "，伤害" + d;
        }
        else if (u.unitState == 1)
        {
            // id is the 1-based skill id. Skill 9 costs HP, with no lower bound; the others cost
            // MP, which stops at 0.
            int id = u.skills[u.skillIndex].id;
            u.currentSkill = u.skillIndex;
            if (id == 9)
            {
                u.stats[3] -= GameUtil.calcHpCost(u, skillCosts, id);
            }
            else
            {
                u.stats[5] = Math.max(0, u.stats[5] - GameUtil.calcMpCost(u, skillCosts, id));
            }
            u.effects[u.skillIndex].turns = 3;
            // Skills 4, 10, 11 and 12 each set their own counter to 3; other ids leave the
            // counters as they are.
            u.disabled4 = id == 4 ? 3 : u.disabled4;
            u.disabled10 = id == 10 ? 3 : u.disabled10;
            u.disabled11 = id == 11 ? 3 : u.disabled11;
            u.disabled12 = id == 12 ? 3 : u.disabled12;
            int p = scales[id - 1] == 1 ? GameUtil.calcScaledByAttack(u, powers, id) : GameUtil.calcScaledByMagic(u, powers, id);
            // gives 0 applies p as HP, 1 as MP, and 2 or 3 grant the buff with no healing. Enemy
            // hits go through damage against the enemy's defense.
            applyTo(u.targetIndices, gives[id - 1] == 0 ? p : 0, gives[id - 1] == 1 ? p : 0, true, gives[id - 1]);
            resultText = u.name + "使用" + Skill.names[id - 1];
        }
        else if (u.unitState == 2)
        {
            // The row is shared with Screen.goods and may stay in battleItems after
            // removeEmptyRows drops it there; the count check stops any use past 0.
            short[] row = battleItems[u.itemIndex];
            if (row[1] <= 0)
            {
                return false;
            }
            row[1]--;
            Screen.removeEmptyRows();
            // itemEffects[id - 1] holds {hp, mp}; enemies take the hp value with no defense
            // applied.
            applyTo(u.targetIndices, Screen.itemEffects[row[0] - 1][0], Screen.itemEffects[row[0] - 1][1], false, 0);
            resultText = u.name + "使用" + Screen.names[row[0] - 1];
        }
        else
        {
            return false;
        }
        return true;
    }

    /** An enemy attacks a random living party member; its defense is stats[31] (calcLoadA), doubled by buff 2. */
    private boolean enemyAct(int e)
    {
        // Starts at a random member and steps forward, wrapping, to the first living one; at least
        // one must be alive, which nextAction ensures by ending playback on a defeat.
        int t = random.nextInt(units.length);
        while (units[t].stats[3] <= 0)
        {
            t = (t + 1) % units.length;
        }
        // Defense 10 doubled by buff 2 is 20; an attack of 16 then deals 6 to 8.
        int d = damage(stageEnemies[e][2], units[t].stats[31] * (units[t].buffType == 2 && units[t].buffTurns > 0 ? 2 : 1));
        units[t].stats[3] = Math.max(0, units[t].stats[3] - d);
        blink(units[t].blinkFlags);
        resultText = enemyNames[stageEnemies[e][4] - 1] + "攻击" + units[t].name + "，伤害" + d;
        return true;
    }

    /** Blinks a hit unit: flags[11] toggles on the engine's timer slots (BlinkTask). */
    private static void blink(int[] flags)
    {
        GameEngine engine = GameContext.current;
        for (byte s = 0; s < engine.blinkTasks.length; s++)
        {
            if (engine.blinkTasks[s] == null)
            {
                BlinkTask task = new BlinkTask(engine);
                task.slot = s;
                task.flags = flags;
                engine.blinkTasks[s] = task;
                engine.blinking = true;
                timer.schedule(task, 0, 60);
                return;
            }
        }
    }

    /**
     * True only during command input with actionState 1, 21 or 31, where the current unit's
     * targetIndices must be set.
     */
    private boolean targeted(int index)
    {
        byte[] t = units[turnOrder[unitIndex]].targetIndices;
        for (int i = 0; phase == 1 && (actionState == 1 || actionState == 21 || actionState == 31) && i < t.length; i++)
        {
            if (t[i] == index)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the scene's buffer at the top and a bordered black panel below it. Anchor 20 is
     * TOP|LEFT and 17 is HCENTER|TOP.
     */
    public void paint(Graphics g)
    {
        int w = Screen.width;
        int h = Screen.height;
        int fh = Collision.lineHeight;
        int top = scene.height;
        scene.render();
        g.drawImage(scene.buffer, 0, 0, 20);
        g.setColor(0);
        g.fillRect(0, top, w, h - top);
        g.setColor(0xFFFFFF);
        g.drawRect(1, top + 1, w - 3, h - top - 3);
        // Enemies in a column on the left, the party on the right; name and HP beside each
        for (int i = 0; i < enemyCount; i++)
        {
            int[] e = stageEnemies[i];
            int y = scene.children[units.length + i].y;
            if (e[0] > 0)
            {
                g.setColor(0xFFFFFF);
                g.drawString(enemyNames[e[4] - 1], w / 4 + 22, y - 36, 20);
                g.drawString("HP " + e[0], w / 4 + 22, y - 36 + fh, 20);
            }
            if (targeted(10 + i))
            {
                g.drawImage(cursor, w / 4 - 30, y - 24, 20);
            }
        }
        for (int i = 0; i < units.length; i++)
        {
            BattleUnit u = units[i];
            int y = scene.children[i].y;
            g.setColor(u.stats[3] > 0 ? 0xFFFFFF : 0x808080);
            g.drawString(u.name, w * 9 / 16 + 14, y - 3 * fh, 20);
            g.drawString("HP " + u.stats[3] + "/" + u.stats[33], w * 9 / 16 + 14, y - 2 * fh, 20);
            g.drawString("MP " + u.stats[5] + "/" + u.stats[34], w * 9 / 16 + 14, y - fh, 20);
            if (targeted(i) || phase == 1 && actionState == 0 && i == turnOrder[unitIndex])
            {
                g.drawImage(cursor, w * 9 / 16 - 26, y - 24, 20);
            }
        }
        int y = top + 6;
        g.setColor(0xFFFFFF);
        if (phase == 1 && actionState == 2)
        {
            BattleUnit u = units[turnOrder[unitIndex]];
            // Shows three rows of skillStep entries and scrolls so the cursor's row is at most the
            // third. skillStep 2 with the cursor on 7 is row 3, so first is 2, and entries 2 to 7
            // fill the rows.
            int first = Math.max(0, skillCursor / skillStep - 2) * skillStep;
            for (int i = first; u.skills != null && i < u.skills.length && i < first + 3 * skillStep; i++)
            {
                int id = u.skills[i].id;
                // The label is the skill's name and its cost from column 2.
                drawEntry(g, Skill.names[id - 1] + " " + skillCosts[id - 1][2], 8 + i % skillStep * (w - 16) / skillStep, y, (w - 16) / skillStep, i == skillCursor);
                y += i % skillStep == skillStep - 1 ? fh + 2 : 0;
            }
        }
        else if (phase == 1 && actionState == 3 && battleItems != null)
        {
            int first = Math.max(0, itemCursor / itemStep - 2) * itemStep;
            for (int i = first; i < battleItems.length && i < first + 3 * itemStep; i++)
            {
                drawEntry(g, Screen.names[battleItems[i][0] - 1] + " x" + battleItems[i][1], 8 + i % itemStep * (w - 16) / itemStep, y, (w - 16) / itemStep, i == itemCursor);
                y += i % itemStep == itemStep - 1 ? fh + 2 : 0;
            }
        }
        else if (phase == 1)
        {
            // The command cross: skill, attack, item in the middle row, auto above, flee below
            String[] labels = {"技能", "攻击", "物品", "自动", "逃跑"};
            // Cell width is the width of a two-character label plus 12; at holds each label's x
            // offset and row, in menuCursor order: 0 skill, 1 attack, 2 item, 3 auto, 4 flee.
            int cw = Collision.font.stringWidth("攻击") + 12;
            int[][] at = {{-cw, 1}, {0, 1}, {cw, 1}, {0, 0}, {0, 2}};
            for (int i = 0; i < 5; i++)
            {
                drawEntry(g, labels[i], w / 2 - cw / 2 + at[i][0], y + at[i][1] * (fh + 2), cw, i == menuCursor);
            }
        }
        else if (subPhase == 4 || subPhase == 5)
        {
            g.drawString(stageIndex < stages.length - 1 ? "战斗胜利，敌人还有下一波" : "战斗胜利", w / 2, y, 17);
            g.drawString("经验 +" + exp + "  金钱 +" + gold, w / 2, y + fh + 2, 17);
            if (subPhase == 5)
            {
                g.drawString(textLines[textIndex], w / 2, y + 2 * fh + 4, 17);
            }
        }
        else if (subPhase == 6)
        {
            g.drawString("全军覆没", w / 2, y, 17);
            drawEntry(g, "重新挑战", w / 2 - 80, y + fh + 4, 76, defeatChoice == 0);
            drawEntry(g, "返回地图", w / 2 + 4, y + fh + 4, 76, defeatChoice == 1);
        }
        else if (autoFight)
        {
            g.drawString("自动战斗，按任意键停止", w / 2, y, 17);
        }
        // Drawn last, as a banner across the top of the scene.
        if (resultTimer > 0 && resultText != null)
        {
            g.setColor(0);
            g.fillRect(0, 0, w, fh + 6);
            g.setColor(0xFFFF00);
            g.drawString(resultText, w / 2, 3, 17);
        }
    }

    /** A party member (index) or an enemy (10 + index) on the field; the scene translates to its x, y. */
    private final class Figure extends Sprite
    {
        /**
         * 0..n-1 for a party member, 10 + i for enemy i.
         */
        private final int index;

        Figure(int index)
        {
            this.index = index;
            int k = index % 10;
            int n = index < 10 ? units.length : enemyCount;
            // Spreads n figures evenly over the scene height less 8. With a scene 248 high and 3
            // party members, y is 74, 134 and 194.
            setPosition(index < 10 ? Screen.width * 9 / 16 : Screen.width / 4, (scene.height - 8) * (k + 1) / (n + 1) + (index < 10 ? 14 : 18));
        }

        /**
         * With null bounds, Collision.intersects finds no overlap for this sprite.
         */
        public Rect2 getBounds()
        {
            return null;
        }

        /**
         * Hidden while its blink flag is set. Fallen enemies are not drawn, while fallen party
         * members still are; anchor 33 puts the enemy image's bottom centre on the sprite's point.
         */
        public void paint(Graphics g)
        {
            if (index < 10 && units[index].blinkFlags[11] == 0)
            {
                units[index].animation.paint(g, 0, 0);
            }
            else if (index >= 10 && stageEnemies[index - 10][0] > 0 && stageEnemies[index - 10][11] == 0)
            {
                g.drawImage(enemyImages[stageEnemies[index - 10][4] - 1], 0, 0, 33);
            }
        }
    }

    /**
     * The highlight is w - 2 wide, with the text centred at x + w / 2.
     */
    private static void drawEntry(Graphics g, String s, int x, int y, int w, boolean selected)
    {
        if (selected)
        {
            g.setColor(0xE36426);
            g.fillRect(x, y - 1, w - 2, Collision.lineHeight + 2);
        }
        g.setColor(0xFFFFFF);
        g.drawString(s, x + w / 2, y, 17);
    }
}
