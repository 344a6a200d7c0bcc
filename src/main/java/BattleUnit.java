/*
 * A character drawn from a grid sprite sheet, which walks on a map, collides with map sprites and
 * carries battle and stat data. The image constructor splits the sheet into columns and rows.
 * setFrameTable gives each direction a row of cell numbers, and stepFrame, advanceFrame and
 * setFrameIndex move frameIndex while refreshCell turns the current entry into the cell that paint
 * draws. Movement takes two steps: steerToGoal or updateWander picks a facing and sets redirect,
 * then moveAlongPath probes a strip ahead with overlapsBlocker, slides or stops, translates, feeds
 * the leader's trail and counts down to random encounters. mountFlight and dismount move the party
 * leader between the ground and air layers.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleUnit extends Sprite
{
 
    
    /**
     * Walkable box used by moveAlongPath to keep the unit inside, and by startWander as the wander
     * area.
     */
    public short boundLeft;
    
    public short boundRight;
    
    public short boundTop;
    
    public short boundBottom;
    
    /**
     * Pixels moved per step; steerToGoal and updateWander also treat a distance within moveStep as
     * arrived.
     */
    public byte moveStep;
    
    /**
     * Facing: 0 moves +y, 1 moves -y, 2 moves -x and 3 moves +x; it also picks the frame-table
     * row.
     */
    public byte direction;
    
    /**
     * stayPut and guarding keep the unit animating in place when it cannot move, instead of
     * showing frame 0.
     */
    public boolean stayPut;
    
    public boolean guarding;
    
    /**
     * Hit box relative to the (x, y) anchor; when null, getBounds uses a fixed 14x14 box.
     */
    public Rect2 hitOffset;
    
    /**
     * When true, moveAlongPath skips every collision check.
     */
    public boolean flying;
    
    public String name;
    
    /**
     * Grid size of the sheet in cells, computed once by the image constructor.
     */
    private byte columns;

    private byte rows;

    /**
     * Column and row of the sheet cell that paint draws, kept in step with frameIndex by
     * refreshCell.
     */
    private byte cellCol;

    private byte cellRow;

    /**
     * Position within the current direction's row of frameTable, not a raw cell number.
     */
    private byte frameIndex;

    /**
     * One row of cell numbers per direction; stays null until setFrameTable runs.
     */
    private byte[][] frameTable;
    
    public FrameAnimation animation;
    
    public byte[] cellBytes;
      
    /**
     * While set, moveAlongPath does not check collisions, so a scripted move from setMoveTarget is
     * not stopped by obstacles.
     */
    public boolean pending;
    
    public short targetX;
    
    public short targetY;
    
    public byte targetZ;
    
    public boolean hasTarget;
    
    /**
     * Set by mountFlight; makes steerToGoal keep animating even without a goal.
     */
    public boolean engaged;
    
    public BattleUnit target;
    
    public Skill[] skills;

    public Skill[] skillList;

    public Unit[] equips;

    public UnitInfo unspentPoints;

    // Menu and stat members (GameMenu, GameUtil). stats: 0 level, 1 exp, 2 next level's exp, 3 HP,
    // 5 MP, 4/6/7/8/9/10 base values, 23-26 attributes points go to, 27-30 shown attributes,
    // 31/32 loads, 33 max HP, 34 max MP (Screen.refreshStats).
    public byte[] category;
    public Image portrait;
    public byte[] slotFlags;
    public byte currentSkill;
    public int pendingA, pendingB, pendingC, pendingD, pendingE, pendingF, pendingG, pendingH;

    // The equipment screen draws these four after HP, MP and on the two load rows (GameMenu.drawEquipPanel).
    public int getMaxHp()
    {
        return stats[33];
    }

    public int getMaxMp()
    {
        return stats[34];
    }

    public int getLoadA()
    {
        return stats[31];
    }

    public int getLoadB()
    {
        return stats[32];
    }

    /**
     * Recomputed on each call from stats and equips, so the value reflects equipment changes at
     * once.
     */
    public int getAttack()
    {
        return calcAttackA();
    }

    public int getMagic()
    {
        return calcAttackB();
    }
    
    public boolean hasGoal;
    
    public short goalX;
    
    public short goalY;
    
    public String imagePath;
    
    public String label;
    
    public byte[] rawBytes;

    public byte[] auxBytes;

    public byte[] maskBytes;

    public short spriteId;

    public byte[] extraBytes;
    
    public Image image;

    public short cellWidth;

    public short cellHeight;

    public Image sheet;

    // Battle state (Battle, BattleKeyHandler): targets as party index or 10 + enemy index;
    // unitState 0 attack, 1 skill, 2 item, 3 none; disabledN blocks skill N for some rounds.
    public byte[] targetIndices;
    public byte unitState;
    public byte skillIndex;
    public byte itemIndex;
    public Battle.Effect[] effects;
    public byte disabled4, disabled10, disabled11, disabled12;
    public int[] blinkFlags = new int[12];

    /**
     * Adds attack to stats[31], which the stat layout above lists as a load.
     */
    public int getPower()
    {
        return getAttack() + stats[31];
    }
    
    public BattleUnit()
    {
    }

    /**
     * No sheet is attached and resetState is not run, so columns, moveStep and frameInterval stay
     * 0; frameInterval is used as a modulus while moving, so it must be set before this unit
     * moves.
     */
    public BattleUnit(int _cellWidth, int _cellHeight)
    {
    	this.cellWidth = (short)_cellWidth;

        this.cellHeight = (short)_cellHeight;
    }

    /**
     * Example: a 96x128 sheet with 32x32 cells gives 3 columns and 4 rows; the starting cell is
     * cell 0. Call setFrameTable before stepping frames, because frameCount reads frameTable
     * without a null check.
     */
    public BattleUnit(Image assets, int cellWidth, int cellHeight)
    {
         this.sheet = assets;
         this.cellWidth = (short)cellWidth;
         this.cellHeight = (short)cellHeight;

         columns = (byte)(assets.getWidth() / cellWidth);

         rows = (byte)(assets.getHeight() / cellHeight);
         
         // If the image is narrower than one cell, columns is 0 and this expression throws
         // ArithmeticException.
         cellCol = (byte)(0 % columns);

         cellRow = (byte)(0 / columns);
         
         frameIndex = 0;
         
         width = this.cellWidth;
         
         height = this.cellHeight;
         
         resetState();
    }
    
    /**
     * Returns true when r is in RectRegistry or intersects a ground-layer sprite on layer 2 or 3,
     * or a layer-5 gate whose frame is CLOSED. When the unitCollision setting is on, a layer-1
     * sprite other than this one also blocks.
     */
    private boolean overlapsBlocker(Rect2 r)
    {

        boolean collision = false;
        
        if(RectRegistry.contains(r))
        {
            collision = true;
        }        
        else
        {
        	// The loop condition re-checks groundLayer and its sprites on each pass, so a missing
        	// layer makes the scan do nothing.
        	for(int j = 0; GameContext.current.state.groundLayer != null && GameContext.current.state.groundLayer.sprites != null && j < GameContext.current.state.groundLayer.sprites.length; j++) {
                if(GameContext.current.state.groundLayer.sprites[j].layer == 2 && Collision.intersects(GameContext.current.state.groundLayer.sprites[j].getBounds(), r)) {
                    return true;
                }
            }
        	
            for(int j = 0; GameContext.current.state.groundLayer != null && GameContext.current.state.groundLayer.sprites != null && j < GameContext.current.state.groundLayer.sprites.length; j++) {
                if(GameContext.current.state.groundLayer.sprites[j].layer == 3 && Collision.intersects(GameContext.current.state.groundLayer.sprites[j].getBounds(), r))
                {
                    return true;
                }
            }
            
            for(int j = 0; GameContext.current.state.groundLayer != null && GameContext.current.state.groundLayer.sprites != null && j < GameContext.current.state.groundLayer.sprites.length; j++) {
                if(GameContext.current.state.groundLayer.sprites[j].layer == 5) {
                    // Layer-5 sprites are cast to GateSprite; a sprite of another class on that
                    // layer would throw ClassCastException.
                    if(((GateSprite) GameContext.current.state.groundLayer.sprites[j]).frame == GateSprite.CLOSED) {
                        if(Collision.intersects(GameContext.current.state.groundLayer.sprites[j].getBounds(), r)) {
                            return true;
                        }
                    }
                }
            }
            

            if(GameMIDlet.settings.unitCollision) {
                for(int j = 0; GameContext.current.state.groundLayer != null && GameContext.current.state.groundLayer.sprites != null && j < GameContext.current.state.groundLayer.sprites.length; j++) {
                    if(GameContext.current.state.groundLayer.sprites[j]== this) {
                        continue;
                    }
                    // Two party members pass through each other; a party member and a non-party
                    // sprite still collide.
                    if(GameContext.current.state.groundLayer.sprites[j].layer == 1
                    		&& (!Screen.isPartyMember((Sprite)this) || !Screen.isPartyMember(GameContext.current.state.groundLayer.sprites[j]))
                    		&& Collision.intersects(GameContext.current.state.groundLayer.sprites[j].getBounds(), r)) {
                        return true;
                    }
                }
                
            }

        }
        return collision;
    }
	
    private void setGoal(int tx, int ty)
    {
        goalX = (short)tx;
        goalY = (short)ty;
        hasGoal = true;
        return;
    }
    
    /**
     * A direction with no row in the sheet falls back to row 0's length; with 3 rows, direction 3
     * uses row 0.
     */
    private int frameCount()
    {
        if(direction <= rows - 1)
            return frameTable[direction].length;
        else
            return frameTable[0].length;
    }
    
    /**
     * With 3 columns, a table entry of 7 gives column 1, row 2. With no frameTable, frameIndex
     * itself is the cell number. If direction has no row, the drawn cell is left unchanged.
     */
    private void refreshCell()
    {
        if(direction <= rows - 1)
        {
            byte frameIndex = frameTable != null && frameTable[direction] != null ? frameTable[direction][this.frameIndex] : this.frameIndex;
            byte col = (byte)(frameIndex % columns);
            byte row = (byte)(frameIndex / columns);
            
            cellCol = col;
            cellRow = row;
        }
        return;
    }
    
    /**
     * Recent leader positions as {x, y, direction}, newest at index 0; initTrail sizes it to
     * (party size - 1) * followGap + 1 entries.
     */
    public short[][] trail;
    
    /**
     * Shifts every entry one place older, dropping the last, then stores the current position at 0
     * and lets Screen move the followers. Callers run it before translating, so entry 0 holds the
     * position before the step.
     */
    private void recordTrail()
    {
        if(trail != null)
        {
	        for(int i = trail.length - 1; i > 0; i--)
	        {
	            trail[i][0] = trail[i - 1][0];
	            trail[i][1] = trail[i - 1][1];
	            trail[i][2] = trail[i - 1][2];
	        }
	
	        trail[0][0] = x;
	        trail[0][1] = y;
	        trail[0][2] = direction;
	        
	        Screen.updateFollowers();
        }
        return;
    }
	
    /**
     * A ".png" path leaves animation null. Any other path reuses the AnimationData cached in
     * SpLibHolder.spLibs under that name, or creates one based at /battle/role/. The new one loads
     * now only if preloadAnimations is set, and is then appended to the cache. Each unit gets its
     * own FrameAnimation over the shared data.
     */
    public final void loadAnimation()
    {
        animation = null;
        
        if(this.imagePath.toLowerCase().endsWith(".png")){
            return;
        }
        
        String animPath = this.imagePath;
        AnimationData anim = null;
        boolean found = false;
        
        for(int i = 0; SpLibHolder.spLibs != null && i < SpLibHolder.spLibs.length; i++)
        {
            if(SpLibHolder.spLibs[i].name.equals(animPath))
            {
                anim = SpLibHolder.spLibs[i];
                found = true;
                break;
            }
        }
        
        if(!found)
        {
            anim = new AnimationData();
            anim.setName(animPath);
            anim.setBasePath("/battle/role/");
            if(GameMIDlet.settings.preloadAnimations) {
                anim.load();
            }
            if(SpLibHolder.spLibs == null)
            {
                SpLibHolder.spLibs = new AnimationData[1];
            } else
            {
                // The cache grows by exactly one slot per new animation and is searched linearly
                // by name.
                AnimationData dupAnim[] = new AnimationData[SpLibHolder.spLibs.length + 1];
                System.arraycopy(SpLibHolder.spLibs, 0, dupAnim, 0, SpLibHolder.spLibs.length);
                SpLibHolder.spLibs = dupAnim;
            }
            SpLibHolder.spLibs[SpLibHolder.spLibs.length - 1] = anim;
        }
        
        animation = new FrameAnimation(anim);
    }
	
    
    
    /**
     * stats[7] plus stats[27] plus loadA of each filled slot among the first eight equips, with
     * typeBonus added when the item's type row starts with 1. Example: stats[7]=10, stats[27]=2
     * and one category-1 item with loadA 3 and typeBonus 4 give 19. Type ids start at 1.
     */
    public final int calcLoadA()
    {        
        int totalA = 0;
        // The type table is loaded lazily before the first lookup.
        if(Unit.typeTable == null) Unit.loadTypeTable();
        totalA += stats[7] + 0;
        totalA += stats[27];        
        
        int eleDefA = 0;
        for(int i=0; i<8; i++) {
            if(equips[i] != null) {
                // the type bonus only counts for items of category 1
                if(Unit.typeTable[equips[i].typeId - 1][0] == 1) {
                    eleDefA += equips[i].typeBonus + equips[i].loadA;
                }
                else {
                    eleDefA += equips[i].loadA;
                }
            }    
        }

        
        totalA += eleDefA;
        
        return totalA;
    }
    
    /**
     * Same pattern as calcLoadA, but attribute stats[28] counts double and the bonus goes to
     * category 2. Example: stats[8]=6, stats[28]=3 and no equips give 12.
     */
    public final int calcLoadB()
    {
        int totalB = 0;
        if(Unit.typeTable == null) Unit.loadTypeTable();
        totalB += stats[8] + 0;
        totalB += stats[28] * 2;
        
        int eleDefB = 0;
        for(int i=0; i<8; i++) {
            if(equips[i] != null) {
                // the type bonus only counts for items of category 2
                if(Unit.typeTable[equips[i].typeId - 1][0] == 2) {
                    eleDefB += equips[i].typeBonus + equips[i].loadB;
                }
                else {
                    eleDefB += equips[i].loadB;
                }
            }    
        }

        totalB += eleDefB;
        
        return totalB;
    }
    
    /**
     * stats[9] plus stats[15] plus attackA of each filled slot among the first eight equips; no
     * type bonus applies here.
     */
    public final int calcAttackA()
    {
        int attackA = 0;
        attackA += stats[9] + 0;
        attackA += stats[15];
        
        for(int i=0; i<8; i++) {
            if(equips[i] != null) {
                attackA += equips[i].attackA;
            }
        }
        
        return attackA;
    }
    
    /**
     * stats[10] plus stats[16] plus attackB of the filled equip slots among the first eight.
     */
    public final int calcAttackB()
    {
        int attackB = 0;
        attackB += stats[10] + 0;
        attackB += stats[16];
        
        for(int i=0; i<8; i++) {
            if(equips[i] != null) {
                attackB += equips[i].attackB;
            }
        }
        
        return attackB;
    }
    
    /**
     * Skill share of the last calcMaxHp result; it is overwritten on each call and stays 0 until
     * the first one.
     */
    public int skillBonusA = 0;
    
    /**
     * Adds stats[4], five times stats[29], defenseA of the equips, and boostA plus defenseA of
     * each skill. Example: 50, 3, one item with 5, and one skill with 2 and 1 give 50 + 15 + 5 + 3
     * = 73. Each skills entry must be non-null.
     */
    public final int calcMaxHp()
    {
        int bonusHpA = 0;
        int bonusDefA = 0;        
        
        bonusHpA += stats[4]  + 0;
        bonusHpA += stats[29] * 5;
        
        for(int i=0; i<8; i++) {
            if(equips[i] != null) {
                bonusDefA += equips[i].defenseA;
            }
        }
        
        bonusHpA = bonusDefA + bonusHpA;
        
        skillBonusA = 0;
        if(skills != null) {
            for(int i=0; i<skills.length; i++) {
                skillBonusA += skills[i].boostA;
                skillBonusA += skills[i].defenseA;
            }
        }
        
        bonusHpA += skillBonusA;
        
        return bonusHpA;
    }

    public int skillBonusB = 0;
    
    /**
     * Same as calcMaxHp, using stats 6 and 30 and the B fields, with the skill part stored in
     * skillBonusB.
     */
    public final int calcMaxMp()
    {
        int bonusHpB = 0;
        int bonusDefB = 0;
        // Example: stats[6]=20 and stats[30]=4 give 40 before equips and skills are added.
        bonusHpB += stats[6]  + 0;
        bonusHpB += stats[30] * 5;
        
        for(int i=0; i<8; i++) {
            if(equips[i] != null) {
                bonusDefB += equips[i].defenseB;
            }
        }
        
        bonusHpB = bonusDefB + bonusHpB;
        
        skillBonusB = 0;
        if(skills != null) {
            for(int i=0; i<skills.length; i++) {
                skillBonusB += skills[i].boostB;          
                skillBonusB += skills[i].defenseB;
            }
        }
        bonusHpB +=  skillBonusB ;
  
        return bonusHpB;
    }
    
    public byte actionType;
    public byte unitKind;
    public int exp = 0;
    public int nextExp = 0;
    public int[] stats;
    public short hp = 0;
    public short maxHp = 0;
    public short mp = 0;
    public short maxMp = 0;
    public short attack = 0;
    public short defense = 0;
    public short magicAttack = 0;
    public short magicDefense = 0;
    public byte level = 0;
    public byte buffType = 0;
    public byte buffTurns = 0;
    public short speed = 0;
    public short luck = 0;
    public int gold;
    public int turnCounter;
    public boolean dead;
    public boolean selected;
      
    /**
     * Sets a goal on the map edge the unit faces while keeping the other coordinate: the top uses
     * cellHeight, left and right are inset by half a cell, and facing 0 uses mapHeight. A
     * direction outside 0 to 3 sets no goal.
     */
    public final void alignToEdge()
    {
        switch(direction)
        {
	        case 0: // '\000'
	            setGoal(this.x, GameContext.current.state.mapHeight + 0);
	            break;
	
	        case 1: // '\001'
	            setGoal(this.x, cellHeight);
	            break;
	
	        case 2: // '\002'
	            setGoal(cellWidth / 2, this.y);
	            break;
	
	        case 3: // '\003'
	            setGoal(GameContext.current.state.mapWidth - cellWidth / 2, this.y);
	            break;
        }
    }
    
    /**
     * Horizontal distance is closed before vertical. Within moveStep on both axes the unit stops
     * and only animates every frameInterval ticks.
     */
    public final void steerToGoal()
    {    	
        if(hasGoal)
        {
            // Example with moveStep 3: goalX - x = -5 turns left, while -2 counts as aligned and
            // the y checks run next.
            if(goalX - x < -moveStep)
            {
                setDirection(2);
                redirect = true;
                moveAlongPath();
            } else
            if(goalX - x > moveStep)
            {
                setDirection(3);
                redirect = true;
                moveAlongPath();
            } else
            if(goalY - y < -moveStep)
            {
                setDirection(1);
                redirect = true;
                moveAlongPath();
            } else
            if(goalY - y > moveStep)
            {
                setDirection(0);
                redirect = true;
                moveAlongPath();
            } else
            if(GameContext.current.tick % frameInterval == 0)
            {
                stepFrame();
            }
        } else
        {
            // Without a goal, only an engaged (mounted) unit animates.
            if(engaged && GameContext.current.tick % frameInterval == 0)
                stepFrame();
        }        
    }
    
    /**
     * Refuses unless flight is unlocked, the state is not busy and flight is allowed; without
     * freeFlight it also needs travelMode 1 and a bought flight. It then swaps the party leader's
     * animation and step size, disables the other members and moves the leader from the ground
     * layer to the air layer. flying, and so the collision bypass, is set only under freeFlight.
     * The closing sleep blocks the calling thread for 300 ms.
     */
    public final void mountFlight()
    {
        if(!Screen.flightUnlocked) {
            return;
        }
        if(GameContext.current.state.busy || !GameContext.current.state.flightAllowed) {
            return;
        }

        if(!GameMIDlet.settings.freeFlight)
        {
            System.out.println("GameData.bBuyFly=" + Screen.boughtFly);
            if(Screen.travelMode != 1 || !Screen.boughtFly) {
                return;
            }
        }
        AnimationData anim;
        if(GameMIDlet.settings.freeFlight)
        {
            flying = true;
        } else
        {            
            flying = false;
        }
        
        engaged = true;
        ((SpriteAnimation)Screen.party[Screen.leaderIndex]).mode = 1;
        
        Screen.prepareParty(Screen.party);
        
        // The travelMode 1 branch flies at step 2 with the solo animation; any other mode uses the
        // party animation at step 5.
        if(Screen.travelMode == 1)
        {
            anim = SpLibManager.findOrCreateSpLib(Screen.soloFlyAnim[0], Screen.soloFlyAnim[1]);
            Screen.party[Screen.leaderIndex].moveStep = 2;
            
        } else
        {
            anim = SpLibManager.findOrCreateSpLib(Screen.partyFlyAnim[0], Screen.partyFlyAnim[1]);
            Screen.party[Screen.leaderIndex].moveStep = 5;
        }
        ((SpriteAnimation)Screen.party[Screen.leaderIndex]).setFrame(0);

        ((SpriteAnimation)Screen.party[Screen.leaderIndex]).anim = anim;
        ((SpriteAnimation)Screen.party[Screen.leaderIndex]).updateBounds(true);

        for(int i = 0; i < Screen.party.length; i++)
        {
            if(i == Screen.leaderIndex) continue;
            Screen.party[i].enabled = false;
        }        

        if(GameContext.current.state.groundLayer != null)
        {
            GameContext.current.state.groundLayer.remove(Screen.party[Screen.leaderIndex]);
        }
        
        if(GameContext.current.state.airLayer != null)
        {
            GameContext.current.state.airLayer.add(Screen.party[Screen.leaderIndex]);
        }
        ModeController.setMode(0);
        System.gc();
        
        try
        {
            Thread.sleep(300L);
        }
        catch(InterruptedException ex)
        {
            ex.printStackTrace();
        }  
    }
    
    /**
     * Refuses to land while the current bounds overlap a blocker, so the leader never lands inside
     * an obstacle. It then clears flight and goal state, restores the walking animation and step
     * size, and moves the leader from the air layer back to the ground layer.
     */
    public final void dismount()
    {
        AnimationData anim;
        
        if(GameContext.current.state.busy || !GameContext.current.state.flightAllowed) {
            return;
        }
        
        if(overlapsBlocker(getBounds()))
        {
            return;
        }
        
        flying = false;
        engaged = false;
        hasGoal = false;
        if(Screen.travelMode == 1)
        {
            anim = SpLibManager.findOrCreateSpLib(Screen.soloWalkAnim[0], Screen.soloWalkAnim[1]);
            Screen.party[Screen.leaderIndex].moveStep = 1;
        } else
        {
            // The animation pair is chosen by group - 1, so group must be at least 1. Followers
            // are placed on the leader's position and enabled again.
            anim = SpLibManager.findOrCreateSpLib(Screen.partyWalkAnims[group - 1][0], Screen.partyWalkAnims[group - 1][1]);       
            Screen.party[Screen.leaderIndex].moveStep = 3;
            for(int i = 0; i < Screen.party.length; i++)
            {
                if(i == Screen.leaderIndex)
                {
                    continue;
                }
                Screen.party[i].setPosition(Screen.party[Screen.leaderIndex].x, Screen.party[Screen.leaderIndex].y);
                Screen.party[i].enabled = true;
            }
        }
        
        ((SpriteAnimation)Screen.party[Screen.leaderIndex]).setFrame(0);

        ((SpriteAnimation)Screen.party[Screen.leaderIndex]).anim = anim;
        ((SpriteAnimation)Screen.party[Screen.leaderIndex]).updateBounds(true);
        
        if(GameContext.current.state.airLayer != null) {
            GameContext.current.state.airLayer.remove(Screen.party[Screen.leaderIndex]);
        }
        if(GameContext.current.state.groundLayer != null) {
            GameContext.current.state.groundLayer.add(Screen.party[Screen.leaderIndex]);
        }
        ModeController.setMode(1);
        System.gc();
        
        try
        {
            Thread.sleep(300L);
        }
        catch(InterruptedException ex)
        {
            ex.printStackTrace();
        }
        
        return;        
    }

    /**
     * Plays the current row once; on its last frame it hands control back by setting state 2
     * instead of wrapping.
     */
    public void advanceOrLeave() { 
        if(frameIndex < frameCount() - 1)
            advanceFrame();
        else
            GameContext.current.state.setState(2);
    }
    
    /**
     * A value of -1 for periodMs and delayMs means keep the WanderTimer's own timing, since
     * startWander copies only other values. frameInterval 3 animates on every third tick.
     */
    public final void resetState()
    {
        moveStep = 3;
        direction = 0;
        boundLeft = 0;
        boundTop = 0;
        periodMs = -1L;        
        delayMs = -1L;
        frameInterval = 3;        
        ignoreBlock = false;
        return;
    }
    
    /**
     * Updates the drawn cell immediately; the index must fit the current direction's row.
     */
    public void setFrameIndex(int index)
    {
        frameIndex = (byte)index;
        refreshCell();
    }

    /**
     * pending turns off collision checks in moveAlongPath; the move itself is carried out by
     * steerToGoal through the goal set below.
     */
    public final void setMoveTarget(int worldX, int worldY, int options)
    {
        targetX = (short)worldX;
        targetY = (short)worldY;
        targetZ = (byte)options;
        hasTarget = true;
        pending = true;
        // steerToGoal walks it there.
        setGoal(worldX, worldY);
    }
    
    /**
     * The offsets are relative to the (x, y) anchor that paint treats as bottom centre.
     */
    public final void setHitOffset(int dx, int dy, int borderWidth, int borderHeight)
    {
        hitOffset = new Rect2();
        hitOffset.x = (short)dx;
        hitOffset.y = (short)dy;
        hitOffset.width = (short)borderWidth;
        hitOffset.height = (short)borderHeight;
    }
            
    /**
     * The source region is the current cell. Transform 0 means no transform, and anchor 33 is
     * HCENTER|BOTTOM, so (x, y) marks the sprite's feet.
     */
    @Override
    public void paint(Graphics g)
    {
        if(enabled)
        {
            short x = this.x;
            short y = this.y;
            
            Image image = this.sheet;            
            int srcX = width * (int)cellCol;            
            int srcY = height * (int)cellRow;
            g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 33);
            
        }
    }
    
    /**
     * Sizes the box from the whole sheet rather than one cell, spanning its full width and the
     * half-height just above the anchor; for a 96x128 sheet that is (-48, -64, 96, 64). The flag
     * is not read.
     */
    public void initHitBox(boolean initAfterScale)
    {
        int boxWidth, boxHeight, offsetX, offsetY;
        offsetX = -this.sheet.getWidth() / 2;
        offsetY = -this.sheet.getHeight() / 2;
        boxWidth = this.sheet.getWidth();
        boxHeight = (this.sheet.getHeight() / 2);
        this.setHitOffset(offsetX, offsetY, boxWidth, boxHeight);

    }
    
     /**
      * Refreshes the drawn cell only when the facing changes.
      */
     public void setDirection(int direction)
     {
        if(this.direction != direction)
        {
            this.direction = (byte)direction;
            refreshCell();
        }
         this.direction = (byte)direction;
     }
    
    /**
     * A direction past the last row is clamped to it: with 4 rows, 6 becomes 3. Each row j lists
     * cells j*columns to j*columns + columns - 1, so with 3 columns row 1 is {3, 4, 5}.
     */
    public void setFrameTable(int dir)
    {
    	direction = (byte)(dir <= rows - 1 ? dir : rows - 1);
        frameTable = new byte[rows][];
        for(int j = 0; j < rows; j++)
        {
            frameTable[j] = new byte[columns];
            for(int k = 0; k < columns; k++)
                frameTable[j][k] = (byte)(k + j * columns);

        }

        refreshCell();
        return;
    }
    
    /**
     * Returns a new rectangle on each call; the default 14x14 box sits above the feet, from x - 7
     * to x + 7 and y - 14 to y.
     */
    @Override
    public final Rect2 getBounds()  {        
    	if(hitOffset != null)
        {
            Rect2 r = new Rect2(x + hitOffset.x, y + hitOffset.y, hitOffset.width, hitOffset.height);
            return r;
        } else
        {
            Rect2 r = new Rect2(x - 7, y - 14, 14, 14);
            return r;
        }    
    }

    /**
     * Loops the row but, once past the end, restarts at frame 1, so frame 0 serves as a standing
     * pose. A 4-frame row plays 0, 1, 2, 3, 1, 2, 3; a 1-frame row stays on 0.
     */
    public void stepFrame()
    {
        byte frameIndex = this.frameIndex;
        this.frameIndex++;
        if(this.frameIndex >= frameCount())
        {
            if(this.frameIndex >= 2)
            {
                this.frameIndex = 1; 
            } else
            {
                this.frameIndex = 0;
            }
        }
        if(frameIndex != this.frameIndex)
            refreshCell();
    }

    public byte slot;
    public byte rank;
    public byte team;
    public byte element;
    public byte phase;
    public byte targetSlot;
    /**
     * Strip moveStep thick just beyond the bounds on the facing side, rebuilt by each
     * moveAlongPath call.
     */
    public Rect2 aheadRect;    
    /**
     * Set by the steering methods; when false, moveAlongPath returns at once without moving or
     * animating.
     */
    public boolean redirect;
    public boolean blocked;    
    public byte frameInterval;
    
    /**
     * Builds the strip ahead only if the step stays inside the walkable box, unless freeMove is
     * on. Without a strip the unit idles. When not flying it checks collisions, tries a sideways
     * slide, or stops. After moving it animates, and for the leader it records the trail and
     * counts encounter steps.
     */
    public final void moveAlongPath()    {    	
        ShortPoint slide = null;
        Rect2 bounds;
        if(redirect)
        {
            bounds = getBounds();            
            aheadRect = null;
            switch(direction)
            {
            case 0: // '\000'            	
                // Example facing 0 with boundBottom 200 and moveStep 3: a strip exists only while
                // y < 197. The upward check keeps the box height clear of boundTop.
                if(y < boundBottom - moveStep || GameContext.current.state.freeMove)
                    aheadRect = new Rect2(bounds.x, bounds.y + bounds.height, bounds.width, moveStep);
                break;

            case 1: // '\001'
                if(y > boundTop + bounds.height || GameContext.current.state.freeMove)
                    aheadRect = new Rect2(bounds.x, bounds.y - moveStep, bounds.width, moveStep);
                break;

            case 2: // '\002'
                if(x - width / 2 > boundLeft || GameContext.current.state.freeMove)
                    aheadRect = new Rect2(bounds.x - moveStep, bounds.y, moveStep, bounds.height);
                break;

            case 3: // '\003'
                if(x < boundRight - width / 2 || GameContext.current.state.freeMove)
                    aheadRect = new Rect2(bounds.x + bounds.width, bounds.y, moveStep, bounds.height);
                break;
            default:            	
            	break;
            }
        } else
        {
            return;
        }
        // No strip means the unit is at the edge of its box: guards keep animating, others show
        // frame 0.
        if(aheadRect == null)
        {
            if(stayPut || guarding)
            {
                if(GameContext.current.tick % frameInterval == 0)
                    stepFrame();
                return;
            }
            setFrameIndex(0);
            return;
        }
        boolean canMove = true;
        if(!flying)
        {
            if(pending)
                blocked = false;
            else
                blocked = !redirect ? false : overlapsBlocker(hitOffset == null ? null : aheadRect);
            if(blocked)
            {
                // look for a free lane 3 pixels to either side to slide around the obstacle
                if(direction == 2 || direction == 3)
                {
                    Rect2 ahead = aheadRect;
                    Rect2 shifted = new Rect2(ahead.x, ahead.y + 3, ahead.width, ahead.height);
                    Rect2 shiftedBack = new Rect2(ahead.x, ahead.y - 3, ahead.width, ahead.height);
                    if(!overlapsBlocker(shifted))
                        slide = new ShortPoint(0, 1);
                    else
                    if(!overlapsBlocker(shiftedBack))
                        slide = new ShortPoint(0, -1);
                } else
                if(direction == 1 || direction == 0)
                {
                    Rect2 ahead = aheadRect;
                    Rect2 shifted = new Rect2(ahead.x + 3, ahead.y, ahead.width, ahead.height);
                    Rect2 shiftedBack = new Rect2(ahead.x - 3, ahead.y, ahead.width, ahead.height);
                    if(!overlapsBlocker(shifted))
                        slide = new ShortPoint(1, 0);
                    else
                    if(!overlapsBlocker(shiftedBack))
                        slide = new ShortPoint(-1, 0);
                }
                if(slide != null) {
                    // The slide happens only if the new position stays inside the box with the
                    // same margins, or freeMove is on; otherwise the unit falls through and stops.
                    if(y + moveStep * slide.posY > boundTop + bounds.height && y + moveStep * slide.posY < boundBottom && x + moveStep * slide.posX > boundLeft + width / 2 && x + moveStep * slide.posX < boundRight - width / 2 || GameContext.current.state.freeMove)
                    {
                        if((moveStep * slide.posX != 0 || moveStep * slide.posY != 0) && this == Screen.party[Screen.leaderIndex])
                        {
                            recordTrail();
                        }
                        super.translate(moveStep * slide.posX, slide.posY * moveStep);
                        if(GameContext.current.tick % frameInterval == 0)
                            stepFrame();
                        return;
                    }
                } else
                if(pending)
                {
                    pending = false;
                    hasTarget = false;
                    GameContext.current.state.setState(6);
                    setFrameIndex(0);
                    return;
                }
                if(stayPut || guarding)
                {
                    if(GameContext.current.tick % frameInterval == 0)
                        stepFrame();
                } else
                {
                    setFrameIndex(0);
                }
                canMove = false;
            }
        }
        
        if(canMove)
        {            
            // Only the leader records a trail, and it does so before translating.
            if(this == Screen.party[Screen.leaderIndex])
            {
                recordTrail();
            }
            switch(direction)
            {
            case 0:
                super.translate(0, moveStep);
                break;

            case 1:
                super.translate(0, -moveStep);
                break;

            case 2:
                super.translate(-moveStep, 0);
                break;

            case 3:
                super.translate(moveStep, 0);
                break;
            }
            
            if(GameContext.current.tick % frameInterval == 0)
                stepFrame();
            
            // Encounters count only for the leader, with encounterRate above 0, outside freeMove
            // and with no goal. The value of encounterRate only switches this on or off.
            if(this == Screen.party[Screen.leaderIndex] && Screen.encounterRate > 0 && !GameContext.current.state.freeMove) {
                if(!hasGoal)
                {
                // random countdown of steps before the next encounter check
                if(encounterSteps == -1) {
                    // Draws a fresh countdown of at least 100 steps; each later step decrements
                    // it, and at zero it resets to -1 so the next step draws again.
                    Random rand = new Random();
                    rand.setSeed(System.currentTimeMillis());
                    encounterSteps = 100 + (Math.abs(rand.nextInt() ) / 42949672 + 0);
                }
                
                else if(encounterSteps > 0) {
                    encounterSteps--;
                }
                else {
                    encounterSteps = -1;
                    // An encounter starts only in mode 2 with no move target pending; otherwise
                    // that countdown is lost.
                    if(GameContext.current.state.mode == 2 && !GameContext.current.state.freeMove && !hasTarget && !pending) {
                        GameContext.current.state.startEncounter();
                    }
                }
                }
            }
        }
    }
    
    public boolean ignoreBlock;
    public WanderTimer wander;
    
    /**
     * Unlike stepFrame, stops on the last frame instead of wrapping.
     */
    public void advanceFrame()
    {
        byte frameIndex = this.frameIndex;
        if(this.frameIndex < frameCount() - 1)
            this.frameIndex++;
        if(frameIndex != this.frameIndex)
            refreshCell();
    }
    
    /**
     * Returns a zero-size rectangle at the point on the facing side: the top of the hit box for 1,
     * the feet for 0, and the middle of the left or right edge for 2 and 3. Directions 1 to 3 need
     * hitOffset set; any other direction gives null.
     */
    public final Rect2 getAnchor()
    {
        Rect2 rect = null;
        switch(direction)
        {

        case 1:
            rect = new Rect2(x, y + hitOffset.y, 0, 0);
            break;

        case 0:
            rect = new Rect2(x, y, 0, 0);
            break;

        case 2:
            rect = new Rect2(x + hitOffset.x, y + hitOffset.y + hitOffset.height / 2, 0, 0);
            break;

        case 3:
            rect = new Rect2(x + hitOffset.x + hitOffset.width, y + hitOffset.y + hitOffset.height / 2, 0, 0);
            break;
        }
        return rect;
    }
    
    /**
     * Returns a box the size of the bounds placed next to them on the facing side; bounds (10, 20,
     * 14, 14) facing 3 give (24, 20, 14, 14). Any other direction gives null.
     */
    public final Rect2 getSideRect()
    {
        Rect2 rect2 = null;
        Rect2 bounds = getBounds();
        switch(direction)
        {
        default:
            break;

        case 0:
            rect2 = new Rect2(bounds.x, bounds.y + bounds.height, bounds.width, bounds.height + 0);
            break;

        case 1:
            rect2 = new Rect2(bounds.x, (bounds.y - bounds.height) + 0, bounds.width, bounds.height + 0);
            break;

        case 2:
            rect2 = new Rect2((bounds.x - bounds.width) + 0, bounds.y, bounds.width + 0, bounds.height);
            break;

        case 3:
            rect2 = new Rect2(bounds.x + bounds.width, bounds.y, bounds.width + 0, bounds.height);
            break;
        }
        return rect2;
    }    
	
    /**
     * Runs only for a wanderable unit without ignoreBlock. It stops and replaces any existing
     * timer, wanders within the bound box from the current position, and passes on delayMs or
     * periodMs only when they are not -1.
     */
    public final void startWander()
    {
        if(!wanderable || ignoreBlock)
        {
            return;
        } else
        {
            Rect2 area = new Rect2(boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop);
            ShortPoint origin = new ShortPoint(x, y);
            if(wander != null)
            {
                wander.stop();
                wander = null;
            }
            wander = new WanderTimer(area, origin);
            if(target != null)
                wander.target = this;
            wander.target = this;
            if(delayMs != -1L)
                wander.delayMs = delayMs;
            if(periodMs != -1L)
                wander.periodMs = periodMs;
            wander.start();
            return;
        }
    }
            
    public boolean wanderable;
    
    public boolean ignoreGuidance;
    public boolean locked;
    public byte aiMode;
    public long delayMs;
    public long periodMs;
    
    /**
     * Also clears ignoreBlock, so a later startWander is not refused because of it.
     */
    public final void stopWander()    {	
        ignoreBlock = false;
        if(wander != null)
        {
            wander.stop();
        }
        wander = null;
        return;
    }
    
    /**
     * Skips units lying wholly outside the view, with x as the horizontal centre and y as the
     * bottom, so off-screen wanderers freeze. Near the target it sets redirect to false, so
     * moveAlongPath neither moves nor animates.
     */
    public final void updateWander()    {    	
        if(wander == null) return;
        if(x + width / 2 <= GameContext.current.state.viewX ||  y - height <= GameContext.current.state.viewY ||
        		x - width / 2 >= GameContext.current.state.viewX + GameContext.current.getWidth() ||  y >= GameContext.current.state.viewY + GameContext.current.getHeight())
        {
            return;
        }
        ShortPoint target = wander.position;
        if(target.posX - x < -moveStep)
        {
            setDirection(2);
            redirect = true;
        } else
        if(target.posX - x > moveStep)
        {
            setDirection(3);
            redirect = true;
        } else
        if(target.posY - y < -moveStep)
        {
            setDirection(1);
            redirect = true;
        } else
        if(target.posY - y > moveStep)
        {
            setDirection(0);
            redirect = true;
        } else
        {
            redirect = false;
        }
        moveAlongPath();
    }
     
    
    /**
     * Example: 3 party members with followGap 4 give 9 entries. Older entries step moveStep behind
     * the leader's facing, so followers start lined up behind it; facing 0 puts each older entry
     * moveStep higher.
     */
    public final void initTrail()
    {
        Screen.setStep(moveStep);
        trail = new short[(Screen.party.length - 1) * Screen.followGap + 1][3];
        trail[0][0] = x;
        trail[0][1] = y;
        trail[0][2] = direction;
        for(int i = 1; i < trail.length; i++)
        {
            trail[i][0] = trail[i - 1][0];
            trail[i][1] = trail[i - 1][1];
            trail[i][2] = trail[i - 1][2];
            switch(direction)
            {
            case 0:
                trail[i][1] = (short)(trail[i - 1][1] - moveStep);
                break;

            case 1:
                trail[i][1] = (short)(trail[i - 1][1] + moveStep);
                break;

            case 2:
                trail[i][0] = (short)(trail[i - 1][0] + moveStep);
                break;

            case 3:
                trail[i][0] = (short)(trail[i - 1][0] - moveStep);
                break;
            }
        }

        return;
    }
    
    /**
     * Resizes the trail from the current party size and followGap, keeping only the newest entry;
     * the rest are rebuilt in a line behind the leader's current facing. trail must already exist.
     */
    public final void rebuildTrail()
    {
    	Screen.setStep(moveStep);
        short newTrail[][] = new short[(Screen.party.length - 1) * Screen.followGap + 1][3];
        newTrail[0][0] = trail[0][0];
        newTrail[0][1] = trail[0][1];
        newTrail[0][2] = trail[0][2];
        for(int i = 1; i < newTrail.length; i++)
        {
            // Each entry starts from the current position; only the coordinate along the facing
            // axis is chained from the previous entry.
            newTrail[i][0] = x;
            newTrail[i][1] = y;
            newTrail[i][2] = direction;
            switch(direction)
            {
            case 0:
                newTrail[i][1] = (short)(newTrail[i - 1][1] - moveStep);
                break;

            case 1:
                newTrail[i][1] = (short)(newTrail[i - 1][1] + moveStep);
                break;

            case 2:
                newTrail[i][0] = (short)(newTrail[i - 1][0] + moveStep);
                break;

            case 3:
                newTrail[i][0] = (short)(newTrail[i - 1][0] - moveStep);
                break;
            }
        }

        trail = newTrail;
    }
    
    /**
     * -1 means no countdown has been drawn yet.
     */
    public int encounterSteps = -1;
    public boolean running;
    public boolean positionChanged;

    public void enableEvents()
    {
        running = true;
    }

    /**
     * The force flag is passed to initHitBox, which does not read it.
     */
    public void updateBounds(boolean force)
    {
        initHitBox(force);
    }

    public void setFrame(int index)
    {
        setFrameIndex(index);
    }

    /**
     * Treats the action number as a facing direction.
     */
    public void setAction(int action)
    {
        setDirection(action);
    }

    /**
     * Advances with wrap-around; advanceOrStop instead stops at the end of the row and sets state
     * 2.
     */
    public void nextFrame()
    {
        stepFrame();
    }

    public void advanceOrStop()
    {
        advanceOrLeave();
    }

}
