/*
 * Turns one mapped key press into changes to the battle state held in
 * GameContext.current.state.battle, and returns nothing. It acts only in mode 4 and battle phase
 * 1, then branches on subPhase and, during command input (subPhase 1), on actionState. actionState
 * 0 is the main menu; from it 1 picks a target for a plain action, 2 lists skills and 21 aims the
 * chosen skill, 3 lists items and 31 aims the chosen item. Confirming in 1, 21 or 31 sets the
 * unit's unitState to 0, 1 or 2, then moves on to the next living unit or calls endCommandInput.
 * subPhases 2 to 6 handle the later screens: clearing auto fight, stepping through stages, paging
 * text and the defeat choice.
 */
import java.util.Random;

public final class BattleKeyHandler
{
    public static void handleKeyPress(int keyCode)
    {
        // Every later test compares this mapped value, never the raw keyCode. The values 1, 2, 5,
        // 6 and 8 below are outputs of KeyMapper.mapKeyCode.
        int num = KeyMapper.mapKeyCode(keyCode);
        boolean isE2 = GameMIDlet.settings.deviceModel.equals("E2");
        boolean isV8 = GameMIDlet.settings.deviceModel.equals("V8");
        // By default the star key confirms and the pound key goes back. In every branch the mapped
        // value 8 also confirms, whatever the device.
        byte confirmKey = KeyMapper.keyStar;
        byte backKey = KeyMapper.keyPound;
        
        // These platforms have the confirm and back keys the other way round
        if (isE2 || isV8)
        {
            confirmKey = KeyMapper.keyPound;
            backKey = KeyMapper.keyStar;
        }
        
        // Any mode other than 4, or any phase other than 1, makes the press a no-op.
        if (GameContext.current.state.mode == 4)
        {
            if (GameContext.current.state.battle.phase == 1)
            {
                if (GameContext.current.state.battle.subPhase == 1)
                {
                    // actionState 0 is the main command menu for the unit at turnOrder[unitIndex].
                    // menuCursor picks the entry: 0 opens skills, 1 picks a plain target, 2 opens
                    // items, 3 turns on auto fight and 4 tries to flee.
                    if (GameContext.current.state.battle.actionState == 0)
                    {
                        // turnOrder holds indices into units, so this is the unit whose command is
                        // being entered. A new unit is fetched on each key press because unitIndex
                        // changes as commands are confirmed.
                        BattleUnit unit = GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]];
                        
                        if (num == confirmKey || num == 8)
                        {
                            if (GameContext.current.state.battle.menuCursor == 1)
                            {
                                // A null array, or one with several entries left over from an
                                // all-target skill or item, is replaced by a single slot on the
                                // first enemy. For example, an earlier buildAllTargets result is
                                // dropped and becomes {10}.
                                if (unit.targetIndices == null || unit.targetIndices.length > 1)
                                {
                                    unit.targetIndices = new byte[]{10};
                                }
                                
                                // Enemy targets are stored as 10 plus their index
                                if (unit.targetIndices[0] < 10)
                                {
                                    // This reset runs only when the stored target is a party index
                                    // below 10. A target already at 10 or above is kept, so the
                                    // previous enemy choice is offered again.
                                    unit.targetIndices[0] = 10;
                                    
                                    // Moves the cursor forward past enemies whose stageEnemies
                                    // first column is zero or less, but never beyond the last of
                                    // enemyCount entries. So the last enemy can be chosen even
                                    // when it is down.
                                    while (GameContext.current.state.battle.stageEnemies[unit.targetIndices[0] - 10][0] <= 0 && unit.targetIndices[0] - 10 < GameContext.current.state.battle.enemyCount - 1)
                                    {
                                        int val = unit.targetIndices[0];
                                        unit.targetIndices[0] = (byte)(val + 1);
                                    }
                                }
                                
                                // Target choice for the plain action goes on in actionState 1 on
                                // later key presses. targetIndices is already set, so that branch
                                // can read targetIndices[0] at once.
                                GameContext.current.state.battle.actionState = 1;
                                ModeController.setMode(3);
                            }
                            else if (GameContext.current.state.battle.menuCursor == 0)
                            {
                                // The skill list always opens at its first entry. The unit's own
                                // skillIndex is updated only once the cursor moves or a skill is
                                // confirmed.
                                GameContext.current.state.battle.skillCursor = 0;
                                GameContext.current.state.battle.actionState = 2;
                                ModeController.setMode(3);
                            }
                            else if (GameContext.current.state.battle.menuCursor == 2)
                            {
                                GameContext.current.state.battle.actionState = 3;
                                ModeController.setMode(3);
                            }
                            else if (GameContext.current.state.battle.menuCursor == 4)
                            {
                                // This starting text is what a failed non-boss flee shows. A
                                // successful roll sets it to null, and a boss battle replaces it
                                // with its own text.
                                String resultText = "逃跑失败";
                                boolean canFlee = false;
                                
                                if (!GameContext.current.state.battle.isBoss)
                                {
                                    System.out.println("非BOSS战可以逃跑");
                                    System.out.println("根据概率逃跑");
                                    
                                    // The party side is the mean of getPower over all units,
                                    // including units that are down.
                                    int partyPower = 0;
                                    for (int i = 0; i < GameContext.current.state.battle.units.length; i++)
                                    {
                                        partyPower += GameContext.current.state.battle.units[i].getPower();
                                    }
                                    partyPower /= GameContext.current.state.battle.units.length;
                                    
                                    int enemyPower = 0;
                                    for (int i = 0; GameContext.current.state.battle.stageEnemies != null && i < GameContext.current.state.battle.stageEnemies.length; i++)
                                    {
                                        enemyPower += GameContext.current.state.battle.stageEnemies[i][6];
                                    }
                                    // This averages column 6 of stageEnemies over every enemy row,
                                    // down ones included. The loop above skips a null table, but
                                    // this division still reads its length.
                                    enemyPower /= GameContext.current.state.battle.stageEnemies.length;
                                    
                                    // Fleeing is likelier when the party's average reaches the enemies' average
                                    int fleeChance = 33;
                                    // For example, party powers 30, 40 and 50 average to 40 and
                                    // enemy column 6 values 36 and 44 average to 40. Since 40 >=
                                    // 40, the chance becomes 66.
                                    if (partyPower >= enemyPower)
                                    {
                                        fleeChance = 66;
                                    }
                                    
                                    // A new generator is seeded from the clock on each flee
                                    // attempt, so two presses in the same millisecond give the
                                    // same roll.
                                    Random rand = new Random();
                                    rand.setSeed(System.currentTimeMillis());
                                    int rollResult = Math.abs(rand.nextInt());
                                    
                                    boolean fleeSuccess;
                                    // Dividing a value from 0 to Integer.MAX_VALUE by 21474836
                                    // gives 0 to 100, so success needs a bucket at or below
                                    // fleeChance. For example, 1500000000 / 21474836 = 69, which
                                    // fails against 66 but passes nothing lower. 700000000 /
                                    // 21474836 = 32, which passes even against 33.
                                    if (rollResult / 21474836 <= fleeChance && !GameContext.current.state.battle.isBoss)
                                    {
                                        fleeSuccess = true;
                                        resultText = null;
                                    }
                                    else
                                    {
                                        fleeSuccess = false;
                                    }
                                    
                                    canFlee = fleeSuccess;
                                }
                                else
                                {
                                    System.out.println("逃跑无效");
                                    resultText = "逃跑无效";
                                    canFlee = false;
                                }
                                
                                // A successful flee leaves the battle straight away. nextAction is
                                // set to 1, the battle is released, and the game returns through
                                // returnAuto or returnManual depending on the global autoBattle
                                // setting.
                                if (canFlee)
                                {
                                    System.out.println("逃跑成功");
                                    GameContext.current.state.nextAction = 1;
                                    GameContext.current.state.releaseBattle();
                                    
                                    if (GameMIDlet.settings.autoBattle)
                                    {
                                        GameContext.current.state.returnAuto();
                                    }
                                    else
                                    {
                                        GameContext.current.state.returnManual();
                                    }
                                }
                                else
                                {
                                    System.out.println("逃跑失败");
                                    
                                    // On a failed flee every unit gets unitState 3 before
                                    // endCommandInput runs, so the round plays out without any of the
                                    // chosen actions.
                                    for (int i = 0; i < GameContext.current.state.battle.units.length; i++)
                                    {
                                        GameContext.current.state.battle.units[i].unitState = 3;
                                    }
                                    
                                    GameContext.current.state.battle.resultText = resultText;
                                    // resultTimer 50 and resultText are set before endCommandInput so
                                    // that the failure message is in place when the round
                                    // resolves.
                                    GameContext.current.state.battle.resultTimer = 50;
                                    // defeated is set on both a failed roll and a boss refusal.
                                    // The loop above has already overwritten any commands queued
                                    // earlier by units before this one.
                                    GameContext.current.state.battle.defeated = true;
                                    GameContext.current.state.battle.endCommandInput();
                                }
                            }
                            else if (GameContext.current.state.battle.menuCursor == 3)
                            {
                                // Cursor 3 turns on auto battle and puts every unit in state 0
                                // before finishing. No roll and no cost check is made.
                                GameContext.current.state.battle.autoFight = true;
                                // resultShown is raised together with autoFight before the round
                                // ends. A press in subPhase 2 or 3 later clears autoFight again.
                                GameContext.current.state.battle.resultShown = true;
                                
                                for (int i = 0; i < GameContext.current.state.battle.units.length; i++)
                                {
                                    GameContext.current.state.battle.units[i].unitState = 0;
                                }
                                
                                GameContext.current.state.battle.endCommandInput();
                            }
                        }
                        else if (num == 1)
                        {
                            switch (GameContext.current.state.battle.menuCursor)
                            {
                                case 0:
                                case 1:
                                case 2:
                                    GameContext.current.state.battle.menuCursor = 3;
                                    break;
                                case 4:
                                    GameContext.current.state.battle.menuCursor = 1;
                            }
                        }
                        else if (num == 6)
                        {
                            // Mirror of key 1: from 0, 1 or 2 the cursor goes to 4, and from 3 it
                            // returns to 1. From 4 nothing changes.
                            switch (GameContext.current.state.battle.menuCursor)
                            {
                                case 0:
                                case 1:
                                case 2:
                                    GameContext.current.state.battle.menuCursor = 4;
                                    break;
                                case 3:
                                    GameContext.current.state.battle.menuCursor = 1;
                            }
                        }
                        else if (num == 2)
                        {
                            // Key 2 steps up the column: 2 to 1 and 1 to 0. From either side entry
                            // it jumps to 0, and at 0 it stays.
                            switch (GameContext.current.state.battle.menuCursor)
                            {
                                case 1:
                                    GameContext.current.state.battle.menuCursor = 0;
                                    break;
                                case 2:
                                    GameContext.current.state.battle.menuCursor = 1;
                                    break;
                                case 3:
                                case 4:
                                    GameContext.current.state.battle.menuCursor = 0;
                            }
                        }
                        else if (num == 5)
                        {
                            // Key 5 steps down the column: 0 to 1 and 1 to 2. From either side
                            // entry it jumps to 2, and at 2 it stays.
                            switch (GameContext.current.state.battle.menuCursor)
                            {
                                case 0:
                                    GameContext.current.state.battle.menuCursor = 1;
                                    break;
                                case 1:
                                    GameContext.current.state.battle.menuCursor = 2;
                                    break;
                                case 3:
                                case 4:
                                    GameContext.current.state.battle.menuCursor = 2;
                            }
                        }
                        else if (num == backKey)
                        {
                            // Back returns to the previous entry in turnOrder without skipping
                            // units that are down, and does not clear that unit's unitState.
                            // Reaching index 0, or pressing back there, calls
                            // ModeController.setMode(0).
                            if (GameContext.current.state.battle.unitIndex > 0)
                            {
                                GameContext.current.state.battle.unitIndex--;
                                GameContext.current.state.battle.currentUnit = GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex];
                                GameContext.current.state.battle.menuCursor = 1;
                                
                                if (GameContext.current.state.battle.unitIndex == 0)
                                {
                                    ModeController.setMode(0);
                                }
                            }
                            else
                            {
                                ModeController.setMode(0);
                            }
                            
                            // pendingX and pendingY are zeroed on back here and at the end of
                            // states 2 and 3, but not in states 1, 21 or 31 except on back in 1.
                            GameContext.current.state.battle.pendingX = 0;
                            GameContext.current.state.battle.pendingY = 0;
                        }
                    }
                    else if (GameContext.current.state.battle.actionState == 1)
                    {
                        BattleUnit unit = GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]];
                        
                        if (num == confirmKey || num == 8)
                        {
                            // unitState 0 marks the plain action chosen through menuCursor 1. The
                            // target stays in targetIndices.
                            unit.unitState = 0;
                            
                            // When the last entry of turnOrder has just confirmed, input ends
                            // here. The same advance logic appears again for confirmed skills
                            // (state 21) and items (state 31), so any change must be made in all
                            // three.
                            if (GameContext.current.state.battle.unitIndex >= GameContext.current.state.battle.turnOrder.length - 1)
                            {
                                GameContext.current.state.battle.endCommandInput();
                            }
                            else
                            {
                                GameContext.current.state.battle.unitIndex++;
                                // unitIndex is raised before the down check, so the search loop
                                // below starts one step further on.
                                GameContext.current.state.battle.currentUnit = GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex];
                                
                                // Skip units that are already down
                                if (GameContext.current.state.battle.units[GameContext.current.state.battle.currentUnit].stats[3] <= 0)
                                {
                                    boolean foundAlive = false;
                                    
                                    // If the unit that was stepped onto is down, the loop looks
                                    // for the first later entry in turnOrder with stats[3] above
                                    // zero. If none is found, the round ends.
                                    for (int i = GameContext.current.state.battle.unitIndex + 1; i < GameContext.current.state.battle.turnOrder.length; i++)
                                    {
                                        if (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[i]].stats[3] > 0)
                                        {
                                            GameContext.current.state.battle.unitIndex = (byte)i;
                                            GameContext.current.state.battle.currentUnit = GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex];
                                            foundAlive = true;
                                            break;
                                        }
                                    }
                                    
                                    if (foundAlive)
                                    {
                                        // The next living unit starts at the main menu with cursor
                                        // 1 selected.
                                        GameContext.current.state.battle.actionState = 0;
                                        GameContext.current.state.battle.menuCursor = 1;
                                    }
                                    else
                                    {
                                        GameContext.current.state.battle.endCommandInput();
                                    }
                                }
                                else
                                {
                                    GameContext.current.state.battle.actionState = 0;
                                    GameContext.current.state.battle.menuCursor = 1;
                                }
                            }
                        }
                        else if (num == 1)
                        {
                            // Key 1 moves to an earlier enemy and skips down ones, but stops at
                            // enemy 0 even if it is down. For example, with enemy 1 down and
                            // target 12, the value goes to 11, then to 10 and stops there.
                            if (unit.targetIndices[0] > 10)
                            {
                                int val = unit.targetIndices[0];
                                unit.targetIndices[0] = (byte)(val - 1);
                                
                                while (GameContext.current.state.battle.stageEnemies[unit.targetIndices[0] - 10][0] <= 0 && unit.targetIndices[0] - 10 > 0)
                                {
                                    val = unit.targetIndices[0];
                                    unit.targetIndices[0] = (byte)(val - 1);
                                }
                            }
                        }
                        else if (num == 6)
                        {
                            // Key 6 only moves while there is a later enemy within enemyCount. The
                            // inner loop then skips down enemies and stops at the last one.
                            if (unit.targetIndices[0] - 10 < GameContext.current.state.battle.enemyCount - 1)
                            {
                                // For example, with enemyCount 3, enemy 1 down and target 10, the
                                // value goes to 11, is still down and below 2, so it moves on to
                                // 12 and stops.
                                int val = unit.targetIndices[0];
                                unit.targetIndices[0] = (byte)(val + 1);
                                
                                while (GameContext.current.state.battle.stageEnemies[unit.targetIndices[0] - 10][0] <= 0 && unit.targetIndices[0] - 10 < GameContext.current.state.battle.enemyCount - 1)
                                {
                                    val = unit.targetIndices[0];
                                    unit.targetIndices[0] = (byte)(val + 1);
                                }
                            }
                        }
                        else if (num == backKey)
                        {
                            // Back keeps targetIndices, so reopening target choice from menuCursor
                            // 1 resumes on the same enemy.
                            GameContext.current.state.battle.actionState = 0;
                            GameContext.current.state.battle.pendingX = 0;
                            GameContext.current.state.battle.pendingY = 0;
                        }
                    }
                    else if (GameContext.current.state.battle.actionState == 2)
                    {
                        // menuOpen is cleared on every key press in the skill list, including back
                        // and presses that change nothing.
                        GameContext.current.state.battle.menuOpen = false;
                        BattleUnit unit = GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]];
                        
                        // A unit with a null skills array can only leave this state with the back
                        // key below.
                        if (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills != null)
                        {
                            if (num == confirmKey || num == 8)
                            {
                                boolean canUse = false;
                                // The skill under skillCursor is the one checked and, if it can be
                                // used, queued.
                                byte skillId = GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.skillCursor].id;
                                
                                // Skill 9 is paid with HP, every other skill with MP
                                if (skillId == 9)
                                {
                                    // GameUtil.calcHpCost works out the HP price from the unit and
                                    // the skillCosts table. Using the skill needs current stats[3]
                                    // strictly above that price. For example, 20 HP against a cost
                                    // of 20 fails.
                                    short hpCost = GameUtil.calcHpCost(
                                        GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]],
                                        GameContext.current.state.battle.skillCosts,
                                        GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.skillCursor].id);
                                    
                                    if (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].stats[3] > hpCost)
                                    {
                                        canUse = true;
                                    }
                                }
                                else if (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].stats[5] >= GameUtil.calcMpCost(
                                    GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]],
                                    GameContext.current.state.battle.skillCosts,
                                    GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.skillCursor].id))
                                {
                                    // Besides covering the MP cost, the unit must have some MP
                                    // left. With stats[5] at 0, even a skill whose cost comes out
                                    // as 0 is refused.
                                    if (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].stats[5] > 0)
                                    {
                                        canUse = true;
                                    }
                                }
                                
                                // A refused skill leaves actionState at 2 and does not touch
                                // skillIndex, so the list stays open.
                                if (canUse)
                                {
                                    // A positive disabled counter blocks only its own skill id (4,
                                    // 10, 11 or 12). The early return also skips the pendingX and
                                    // pendingY reset at the end of this state.
                                    if (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].disabled4 > 0 && skillId == 4 ||
                                        GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].disabled10 > 0 && skillId == 10 ||
                                        GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].disabled11 > 0 && skillId == 11 ||
                                        GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].disabled12 > 0 && skillId == 12)
                                    {
                                        return;
                                    }
                                    
                                    // skillIndex now equals skillCursor. State 21 relies on this
                                    // when it reads the skill's scope through skillIndex and its
                                    // kind through skillCursor.
                                    GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex = GameContext.current.state.battle.skillCursor;
                                    
                                    // skillKind and skillScope are indexed by id - 1, so skill id
                                    // 1 reads entry 0. Kind 2 aims at the enemy slots numbered
                                    // from 10, and kind 1 at party unit indices.
                                    if (GameContext.current.state.battle.skillKind[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].id - 1] == 2)
                                    {
                                        // Scope 1 gives a single enemy target, unless the skill is
                                        // id 1 and the unit's effects entry at skillIndex is
                                        // active. In that case the skill takes all targets from
                                        // buildAllTargets.
                                        if (GameContext.current.state.battle.skillScope[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].id - 1] == 1 && 
                                            (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].id != 1 || 
                                            !GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].effects[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].isActive()))
                                        {
                                            // Aiming starts at the first enemy. The loop skips
                                            // down enemies in the same way as the plain-attack
                                            // path.
                                            GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices = new byte[]{10};
                                            
                                            while (GameContext.current.state.battle.stageEnemies[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices[0] - 10][0] <= 0 && 
                                                   GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices[0] - 10 < GameContext.current.state.battle.enemyCount - 1)
                                            {
                                                byte[] targets = GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices;
                                                targets[0] = (byte)(targets[0] + 1);
                                            }
                                        }
                                        else
                                        {
                                            GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices = GameContext.current.state.battle.buildAllTargets();
                                        }
                                        
                                        // actionState 21 lets the player adjust the target and
                                        // confirm the skill. A kind other than 1 or 2 never
                                        // reaches this point, so actionState stays at 2 with only
                                        // skillIndex updated.
                                        GameContext.current.state.battle.actionState = 21;
                                    }
                                    else if (GameContext.current.state.battle.skillKind[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].id - 1] == 1)
                                    {
                                        if (GameContext.current.state.battle.skillScope[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].id - 1] == 1)
                                        {
                                            // For skill ids 2, 3 and 4, an active effect at the
                                            // unit's effects entry for skillIndex turns a
                                            // single-target support skill into one aimed at the
                                            // whole party.
                                            boolean effectActive = 
                                                (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].id == 2 && 
                                                 GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].effects[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].isActive()) ||
                                                (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].id == 3 && 
                                                 GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].effects[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].isActive()) ||
                                                (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].id == 4 && 
                                                 GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].effects[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].isActive());
                                            
                                            if (!effectActive)
                                            {
                                                // A single-target party skill starts aimed at the
                                                // caster itself. turnOrder[unitIndex] is the
                                                // caster's index in units.
                                                GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices = new byte[1];
                                                GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices[0] = GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex];
                                            }
                                            else
                                            {
                                                // All party units are targeted by index 0 to
                                                // units.length - 1, whether or not they are down.
                                                GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices = new byte[GameContext.current.state.battle.units.length];
                                                
                                                for (int i = 0; i < GameContext.current.state.battle.units.length; i++)
                                                {
                                                    GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices[i] = (byte)i;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Any scope other than 1 for a kind 1 skill targets
                                            // the whole party the same way.
                                            GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices = new byte[GameContext.current.state.battle.units.length];
                                            
                                            for (int i = 0; i < GameContext.current.state.battle.units.length; i++)
                                            {
                                                GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].targetIndices[i] = (byte)i;
                                            }
                                        }
                                        
                                        GameContext.current.state.battle.actionState = 21;
                                    }
                                }
                            }
                            else if (num == 1)
                            {
                                // Keys 1 and 6 jump by skillStep and clamp at the ends. Keys 2 and
                                // 5 step by one and wrap. For example, with 5 skills, skillStep 3
                                // and cursor 2, key 1 clamps to 0, since 2 - 3 is below 0.
                                if (GameContext.current.state.battle.skillCursor - GameContext.current.state.battle.skillStep >= 0)
                                {
                                    GameContext.current.state.battle.skillCursor -= GameContext.current.state.battle.skillStep;
                                }
                                else
                                {
                                    GameContext.current.state.battle.skillCursor = 0;
                                }
                                
                                GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex = GameContext.current.state.battle.skillCursor;
                            }
                            else if (num == 6)
                            {
                                // For example, with 5 skills, skillStep 3 and cursor 3, the jump
                                // to 6 passes index 4, so the cursor clamps to 4.
                                if (GameContext.current.state.battle.skillCursor + GameContext.current.state.battle.skillStep <= GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills.length - 1)
                                {
                                    GameContext.current.state.battle.skillCursor += GameContext.current.state.battle.skillStep;
                                }
                                else
                                {
                                    GameContext.current.state.battle.skillCursor = (byte)(GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills.length - 1);
                                }
                                
                                GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex = GameContext.current.state.battle.skillCursor;
                            }
                            else if (num == 2)
                            {
                                // Key 2 at the first skill wraps to the last. With 5 skills,
                                // cursor 0 becomes 4.
                                if (GameContext.current.state.battle.skillCursor <= 0)
                                {
                                    GameContext.current.state.battle.skillCursor = (byte)(GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills.length - 1);
                                }
                                else
                                {
                                    GameContext.current.state.battle.skillCursor--;
                                }
                                
                                GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex = GameContext.current.state.battle.skillCursor;
                            }
                            else if (num == 5)
                            {
                                // Key 5 at the last skill wraps back to 0.
                                if (GameContext.current.state.battle.skillCursor >= GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills.length - 1)
                                {
                                    GameContext.current.state.battle.skillCursor = 0;
                                }
                                else
                                {
                                    GameContext.current.state.battle.skillCursor++;
                                }
                                
                                GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex = GameContext.current.state.battle.skillCursor;
                            }
                        }
                        
                        // Back is checked outside the null-skills guard, so it works even for a
                        // unit without skills, and it resets the list to its top.
                        if (num == backKey)
                        {
                            GameContext.current.state.battle.actionState = 0;
                            GameContext.current.state.battle.skillCursor = 0;
                        }
                        
                        GameContext.current.state.battle.pendingX = 0;
                        GameContext.current.state.battle.pendingY = 0;
                    }
                    else if (GameContext.current.state.battle.actionState == 21)
                    {
                        BattleUnit unit = GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]];
                        
                        if (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills != null)
                        {
                            if (num == confirmKey || num == 8)
                            {
                                // unitState 1 marks a queued skill. The skill itself is the entry
                                // at the unit's skillIndex.
                                GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].unitState = 1;
                                
                                if (GameContext.current.state.battle.unitIndex >= GameContext.current.state.battle.turnOrder.length - 1)
                                {
                                    GameContext.current.state.battle.endCommandInput();
                                }
                                else
                                {
                                    // Same advance as after a plain action: move to the next entry
                                    // in turnOrder, skip down units, or end input when none
                                    // remain.
                                    GameContext.current.state.battle.unitIndex++;
                                    GameContext.current.state.battle.currentUnit = GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex];
                                    
                                    if (GameContext.current.state.battle.units[GameContext.current.state.battle.currentUnit].stats[3] <= 0)
                                    {
                                        boolean foundAlive = false;
                                        
                                        for (int i = GameContext.current.state.battle.unitIndex + 1; i < GameContext.current.state.battle.turnOrder.length; i++)
                                        {
                                            if (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[i]].stats[3] > 0)
                                            {
                                                GameContext.current.state.battle.unitIndex = (byte)i;
                                                GameContext.current.state.battle.currentUnit = GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex];
                                                foundAlive = true;
                                                break;
                                            }
                                        }
                                        
                                        if (foundAlive)
                                        {
                                            GameContext.current.state.battle.actionState = 0;
                                            GameContext.current.state.battle.menuCursor = 1;
                                        }
                                        else
                                        {
                                            GameContext.current.state.battle.endCommandInput();
                                        }
                                    }
                                    else
                                    {
                                        GameContext.current.state.battle.actionState = 0;
                                        GameContext.current.state.battle.menuCursor = 1;
                                    }
                                }
                            }
                            else if (num == 1)
                            {
                                // The target can move only for single-target (scope 1) skills. An
                                // all-target array is left as built.
                                if (GameContext.current.state.battle.skillScope[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].id - 1] == 1)
                                {
                                    if (GameContext.current.state.battle.skillKind[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.skillCursor].id - 1] == 2)
                                    {
                                        // For an enemy skill, moving down skips down enemies but
                                        // stops at enemy 0, as in state 1.
                                        if (unit.targetIndices[0] > 10)
                                        {
                                            unit.targetIndices[0]--;
                                            
                                            while (GameContext.current.state.battle.stageEnemies[unit.targetIndices[0] - 10][0] <= 0 && unit.targetIndices[0] - 10 > 0)
                                            {
                                                unit.targetIndices[0]--;
                                            }
                                        }
                                    }
                                    else if (GameContext.current.state.battle.skillKind[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.skillCursor].id - 1] == 1)
                                    {
                                        // For a party skill, the index steps down to 0 without
                                        // skipping down allies.
                                        if (unit.targetIndices[0] > 0)
                                        {
                                            unit.targetIndices[0]--;
                                        }
                                    }
                                }
                            }
                            else if (num == 6)
                            {
                                if (GameContext.current.state.battle.skillScope[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skillIndex].id - 1] == 1)
                                {
                                    if (GameContext.current.state.battle.skillKind[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.skillCursor].id - 1] == 2)
                                    {
                                        // Moves to a later enemy within enemyCount, skipping down
                                        // ones but stopping at the last enemy.
                                        if (unit.targetIndices[0] - 10 < GameContext.current.state.battle.enemyCount - 1)
                                        {
                                            unit.targetIndices[0]++;
                                            
                                            while (GameContext.current.state.battle.stageEnemies[unit.targetIndices[0] - 10][0] <= 0 && unit.targetIndices[0] - 10 < GameContext.current.state.battle.enemyCount - 1)
                                            {
                                                unit.targetIndices[0]++;
                                            }
                                        }
                                    }
                                    else if (GameContext.current.state.battle.skillKind[GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]].skills[GameContext.current.state.battle.skillCursor].id - 1] == 1)
                                    {
                                        // For a party skill the target stops at units.length - 1
                                        // and may land on a unit that is down.
                                        if (unit.targetIndices[0] < GameContext.current.state.battle.units.length - 1)
                                        {
                                            unit.targetIndices[0]++;
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Back returns to the skill list with skillCursor unchanged. targetIndices
                        // is rebuilt the next time a skill is confirmed.
                        if (num == backKey)
                        {
                            GameContext.current.state.battle.actionState = 2;
                        }
                    }
                    else if (GameContext.current.state.battle.actionState == 3)
                    {
                        BattleUnit unit = GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]];
                        
                        // With a null battleItems array only the back key and the pending reset
                        // act.
                        if (GameContext.current.state.battle.battleItems != null)
                        {
                            if (num == confirmKey || num == 8)
                            {
                                // Column 1 of a battleItems row is read as a count. An entry whose
                                // count is zero or less cannot be chosen.
                                if (GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][1] > 0)
                                {
                                    // itemIndex keeps the chosen row. State 31 reads the row under
                                    // itemCursor, which is not moved between confirm and back.
                                    unit.itemIndex = GameContext.current.state.battle.itemCursor;
                                    
                                    // Kind 1 items aim at party indices. Scope 1 aims at the user
                                    // itself, and any other scope at every unit in units.
                                    if (Screen.itemKind[GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][0] - 1] == 1)
                                    {
                                        if (Screen.itemScope[GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][0] - 1] == 1)
                                        {
                                            unit.targetIndices = new byte[1];
                                            unit.targetIndices[0] = GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex];
                                        }
                                        else
                                        {
                                            unit.targetIndices = new byte[GameContext.current.state.battle.units.length];
                                            
                                            for (int i = 0; i < GameContext.current.state.battle.units.length; i++)
                                            {
                                                unit.targetIndices[i] = (byte)i;
                                            }
                                        }
                                    }
                                    
                                    // Kind 2 items aim at enemy slots from 10. Scope 1 starts at
                                    // the first living enemy, and any other scope uses
                                    // buildAllTargets.
                                    if (Screen.itemKind[GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][0] - 1] == 2)
                                    {
                                        if (Screen.itemScope[GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][0] - 1] == 1)
                                        {
                                            unit.targetIndices = new byte[]{10};
                                            
                                            while (GameContext.current.state.battle.stageEnemies[unit.targetIndices[0] - 10][0] <= 0 && unit.targetIndices[0] - 10 < GameContext.current.state.battle.enemyCount - 1)
                                            {
                                                unit.targetIndices[0]++;
                                            }
                                        }
                                        else
                                        {
                                            unit.targetIndices = GameContext.current.state.battle.buildAllTargets();
                                        }
                                    }
                                    
                                    // The state moves to 31 for any item kind. For a kind other
                                    // than 1 or 2, targetIndices is left as it was from an earlier
                                    // choice.
                                    GameContext.current.state.battle.actionState = 31;
                                }
                            }
                            else if (num == 1)
                            {
                                // Keys 1 and 6 jump by itemStep and clamp. Keys 2 and 5 below
                                // step by one and wrap.
                                if (GameContext.current.state.battle.itemCursor - GameContext.current.state.battle.itemStep >= 0)
                                {
                                    GameContext.current.state.battle.itemCursor -= GameContext.current.state.battle.itemStep;
                                }
                                else
                                {
                                    GameContext.current.state.battle.itemCursor = 0;
                                }
                            }
                            else if (num == 6)
                            {
                                // For example, with 6 items, itemStep 4 and cursor 3, the jump to
                                // 7 passes index 5, so the cursor clamps to 5.
                                if (GameContext.current.state.battle.itemCursor + GameContext.current.state.battle.itemStep <= GameContext.current.state.battle.battleItems.length - 1)
                                {
                                    GameContext.current.state.battle.itemCursor += GameContext.current.state.battle.itemStep;
                                }
                                else
                                {
                                    GameContext.current.state.battle.itemCursor = (byte)(GameContext.current.state.battle.battleItems.length - 1);
                                }
                            }
                            else if (num == 2)
                            {
                                // At the first item, key 2 wraps to the last row. Key 5 below
                                // wraps from the last row back to 0.
                                if (GameContext.current.state.battle.itemCursor <= 0)
                                {
                                    GameContext.current.state.battle.itemCursor = (byte)(GameContext.current.state.battle.battleItems.length - 1);
                                }
                                else
                                {
                                    GameContext.current.state.battle.itemCursor--;
                                }
                            }
                            else if (num == 5)
                            {
                                if (GameContext.current.state.battle.itemCursor >= GameContext.current.state.battle.battleItems.length - 1)
                                {
                                    GameContext.current.state.battle.itemCursor = 0;
                                }
                                else
                                {
                                    GameContext.current.state.battle.itemCursor++;
                                }
                            }
                        }
                        
                        // Back from the item list returns to the main menu without changing
                        // itemCursor.
                        if (num == backKey)
                        {
                            GameContext.current.state.battle.actionState = 0;
                        }
                        
                        // Any key pressed in the item list, including back, clears pendingX and
                        // pendingY.
                        GameContext.current.state.battle.pendingX = 0;
                        GameContext.current.state.battle.pendingY = 0;
                    }
                    else if (GameContext.current.state.battle.actionState == 31)
                    {
                        BattleUnit unit = GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex]];
                        
                        if (GameContext.current.state.battle.battleItems != null)
                        {
                            // unitState 2 marks a queued item. The item entry itself is kept in
                            // unit.itemIndex.
                            if (num == confirmKey || num == 8)
                            {
                                unit.unitState = 2;
                                
                                // Same advance as the plain-action and skill confirmations: next
                                // living unit in turnOrder, or endCommandInput when none remain.
                                if (GameContext.current.state.battle.unitIndex >= GameContext.current.state.battle.turnOrder.length - 1)
                                {
                                    GameContext.current.state.battle.endCommandInput();
                                }
                                else
                                {
                                    GameContext.current.state.battle.unitIndex++;
                                    GameContext.current.state.battle.currentUnit = GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex];
                                    
                                    if (GameContext.current.state.battle.units[GameContext.current.state.battle.currentUnit].stats[3] <= 0)
                                    {
                                        boolean foundAlive = false;
                                        
                                        for (int i = GameContext.current.state.battle.unitIndex + 1; i < GameContext.current.state.battle.turnOrder.length; i++)
                                        {
                                            if (GameContext.current.state.battle.units[GameContext.current.state.battle.turnOrder[i]].stats[3] > 0)
                                            {
                                                GameContext.current.state.battle.unitIndex = (byte)i;
                                                GameContext.current.state.battle.currentUnit = GameContext.current.state.battle.turnOrder[GameContext.current.state.battle.unitIndex];
                                                foundAlive = true;
                                                break;
                                            }
                                        }
                                        
                                        if (foundAlive)
                                        {
                                            GameContext.current.state.battle.actionState = 0;
                                            GameContext.current.state.battle.menuCursor = 1;
                                        }
                                        else
                                        {
                                            GameContext.current.state.battle.endCommandInput();
                                        }
                                    }
                                    else
                                    {
                                        GameContext.current.state.battle.actionState = 0;
                                        GameContext.current.state.battle.menuCursor = 1;
                                    }
                                }
                            }
                            else if (num == 1)
                            {
                                // Target movement reads the item under itemCursor. That entry is
                                // the one stored in unit.itemIndex when it was confirmed.
                                if (Screen.itemScope[GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][0] - 1] == 1)
                                {
                                    if (Screen.itemKind[GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][0] - 1] == 1)
                                    {
                                        // A single party target steps down and rests at 0. The
                                        // else branch also lifts any value below 0 back to 0.
                                        if (unit.targetIndices[0] > 0)
                                        {
                                            unit.targetIndices[0]--;
                                        }
                                        else
                                        {
                                            unit.targetIndices[0] = 0;
                                        }
                                    }
                                    else if (Screen.itemKind[GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][0] - 1] == 2)
                                    {
                                        // An enemy target steps down past down enemies but stops
                                        // at enemy 0.
                                        if (unit.targetIndices[0] > 10)
                                        {
                                            unit.targetIndices[0]--;
                                            
                                            while (GameContext.current.state.battle.stageEnemies[unit.targetIndices[0] - 10][0] <= 0 && unit.targetIndices[0] - 10 > 0)
                                            {
                                                unit.targetIndices[0]--;
                                            }
                                        }
                                    }
                                }
                            }
                            else if (num == 6)
                            {
                                if (Screen.itemScope[GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][0] - 1] == 1)
                                {
                                    if (Screen.itemKind[GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][0] - 1] == 1)
                                    {
                                        // A single party target steps up to units.length - 1. The
                                        // else branch also pulls any larger value back to that
                                        // last index.
                                        if (unit.targetIndices[0] < GameContext.current.state.battle.units.length - 1)
                                        {
                                            unit.targetIndices[0]++;
                                        }
                                        else
                                        {
                                            unit.targetIndices[0] = (byte)(GameContext.current.state.battle.units.length - 1);
                                        }
                                    }
                                    else if (Screen.itemKind[GameContext.current.state.battle.battleItems[GameContext.current.state.battle.itemCursor][0] - 1] == 2)
                                    {
                                        // An enemy target moves only while a later enemy exists
                                        // within enemyCount, skipping down ones on the way.
                                        if (unit.targetIndices[0] - 10 < GameContext.current.state.battle.enemyCount - 1)
                                        {
                                            unit.targetIndices[0]++;
                                            
                                            while (GameContext.current.state.battle.stageEnemies[unit.targetIndices[0] - 10][0] <= 0 && unit.targetIndices[0] - 10 < GameContext.current.state.battle.enemyCount - 1)
                                            {
                                                unit.targetIndices[0]++;
                                            }
                                        }
                                    }
                                }
                            }
                            else if (num == backKey)
                            {
                                // Back returns to the item list on the same row. The item is not
                                // consumed and unitState is unchanged.
                                GameContext.current.state.battle.actionState = 3;
                            }
                        }
                    }
                }
            }
            else if (GameContext.current.state.battle.subPhase == 2 || GameContext.current.state.battle.subPhase == 3)
            {
                // In subPhases 2 and 3 any key clears autoFight and resets the menu cursor to entry 1.
                GameContext.current.state.battle.autoFight = false;
                GameContext.current.state.battle.menuCursor = 1;
            }
            else if (GameContext.current.state.battle.subPhase == 4)
            {
                // In subPhase 4 a confirm sets nextAction to 2 whether the next stage follows or
                // the battle ends.
                if (num == confirmKey || num == 8)
                {
                    GameContext.current.state.nextAction = 2;
                    
                    // A null stages array, or the last stage, ends the battle. Otherwise only
                    // stageIndex moves on and the battle stays active.
                    if (GameContext.current.state.battle.stages != null && GameContext.current.state.battle.stageIndex < GameContext.current.state.battle.stages.length - 1)
                    {
                        GameContext.current.state.battle.stageIndex++;
                    }
                    else
                    {
                        GameContext.current.state.releaseBattle();
                        
                        if (GameMIDlet.settings.autoBattle)
                        {
                            GameContext.current.state.returnAuto();
                        }
                        else
                        {
                            GameContext.current.state.returnManual();
                        }
                        
                        // setPhase(0) runs after the return call, so the phase is reset for the
                        // state that returnAuto or returnManual left.
                        GameContext.current.state.setPhase(0);
                    }
                }
            }
            else if (GameContext.current.state.battle.subPhase == 5)
            {
                if (num == confirmKey || num == 8)
                {
                    // The text advance and any scene change run while holding the monitor of
                    // GameContext.current. Other code that synchronizes on the same object cannot
                    // run in the middle of this block.
                    synchronized (GameContext.current)
                    {
                        GameContext.current.state.nextAction = 0;
                        
                        // Each confirm shows the next of textLines. Only a confirm on the last
                        // line, or with no lines at all, leaves the battle.
                        if (GameContext.current.state.battle.textLines != null && GameContext.current.state.battle.textIndex < GameContext.current.state.battle.textLines.length - 1)
                        {
                            GameContext.current.state.battle.textIndex++;
                        }
                        else
                        {
                            if (!GameContext.current.state.battle.isBoss)
                            {
                                // After a non-boss battle the game moves to the next map.
                                // enterNextMap runs before Screen.mapId is copied into
                                // GameEngine.savedMapId, so the saved id is the one left after
                                // that call. startMap then loads Screen.nextScene.
                                GameContext.current.state.releaseBattle();
                                Screen.enterNextMap();
                                GameEngine.savedMapId = Screen.mapId;
                                GameContext.current.state.startMap(Screen.nextScene);
                            }
                            else
                            {
                                // After a boss battle there is no map change. The game returns in
                                // the same way as a successful flee or the end of the last stage.
                                GameContext.current.state.releaseBattle();
                                
                                if (GameMIDlet.settings.autoBattle)
                                {
                                    GameContext.current.state.returnAuto();
                                }
                                else
                                {
                                    GameContext.current.state.returnManual();
                                }
                            }
                            
                            GameContext.current.state.setPhase(0);
                        }
                    }
                }
            }
            else if (GameContext.current.state.battle.subPhase == 6)
            {
                // Keys 2 and 5 set defeatChoice to 0 or 1 directly, with no wrapping. A confirm
                // hands the current choice to confirmMenu.
                if (num == 2)
                {
                    GameContext.current.state.battle.defeatChoice = 0;
                }
                else if (num == 5)
                {
                    GameContext.current.state.battle.defeatChoice = 1;
                }
                else if (num == confirmKey || num == 8)
                {
                    GameContext.current.state.battle.confirmMenu();
                }
            }
        }
    }
}
