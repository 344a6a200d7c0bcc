import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: the current map (read by DataLoader from /map/map<n>.dat), the party walking on it,
 * its NPCs, and the battle while one runs. mode 2 is walking, 3 a map script, 4 battle.
 * <p>
 * Map sections as this class reads them: header width/height in tiles of unitSize pixels; extra
 * {flight allowed, encounter group, start tile x, start tile y}; texts: kind 0 image path, 3 NPC
 * name, 1 first line of a dialog page, 2 further line; cells (layer 0): mode = tile frame in the
 * map's first image; regions (layer 0): blocking rects; tiles: the placed objects, x/y in tiles,
 * kind 1 ImageActor, 2 SplitSprite, 3 GateSprite, 4 NPC, 5 exit, 6 snow, 7 script, index = text
 * index of the image (NPC: of its block), priority = sprite layer (NPC: shop, battle group or upgrade screen;
 * exit: target tile x), category = ImageActor shape / NPC kind (0 talk, 1 item shop, 2 equipment
 * shop, 3 battle, 4 boss, 5 buys from the bag, 6 upgrades: screen 13 weapons, 14 armour, 15 jewellery) / exit target tile y;
 * width/height = NPC wander range or exit size.
 */
public final class World {
   public byte mode;
   public Battle battle;
   public byte nextAction;
   public SpriteGroup groundLayer;
   public SpriteGroup airLayer;
   public SpriteGroup tileLayer;
   public boolean busy;
   public boolean flightAllowed;
   public boolean freeMove;
   public int mapWidth;
   public int mapHeight;
   public int viewX;
   public int viewY;
   public int encounterGroup;
   public MapData[] npcs;
   private MapObject[] exits;
   private String[][] dialog;
   private int dialogPage;
   private MapData talker;
   private MapData opponent;
   /** The unit acting the map's script while mode is 3. */
   private BattleUnit actor;
   private int step = -1;
   private int tileSize;
   private int entryX = -1;
   private int entryY;

   /** Ends a unit's scripted step, 2 when its frames are played, 6 when its move was blocked: the map walks on. */
   public void setState(int state) {
      // The state argument is not read. Both endings just return the map to walking.
      mode = 2;
      freeMove = false;
   }

   /** Called as a battle ends; the map keeps no phase of its own. */
   public void setPhase(int phase) {
   }

   public void startEncounter() {
      if (encounterGroup > 0) {
         startBattle(false, encounterGroup, null);
      }
   }

   private void startBattle(boolean boss, int group, MapData npc) {
      opponent = npc;
      battle = new Battle(boss, group);
      mode = 4;
      GameMIDlet.settings.playMusic("/music/battle.mid");
   }

   /** Ends the battle; an NPC beaten in it leaves the map. */
   public void releaseBattle() {
      // Won only on the last stage with every enemy's column 0 (HP) at 0 or below. A flee or a
      // defeat leaves the NPC on the map.
      boolean won = battle.stageIndex == battle.stages.length - 1;
      for (int i = 0; i < battle.enemyCount; i++) {
         won &= battle.stageEnemies[i][0] <= 0;
      }
      if (won && opponent != null) {
         opponent.active = false;
         opponent.unit.enabled = false;
         opponent.unit.stopWander();
         groundLayer.remove(opponent.unit);
      }
      opponent = null;
      battle = null;
      mode = 2;
      GameMIDlet.settings.playMusic("/music/map.mid");
   }

   public void returnAuto() {
      returnManual();
   }

   public void returnManual() {
      mode = 2;
      ModeController.setMode(1);
      Screen.party[Screen.leaderIndex].setFrameIndex(0);
   }

   /** Loads map scene and puts the party on it (at the map's start, or where an exit leads). */
   public void startMap(int scene) {
      // The old map's NPCs stop wandering before the arrays that hold them are replaced.
      for (int i = 0; npcs != null && i < npcs.length; i++) {
         npcs[i].unit.stopWander();
      }
      // Blocking rects are per map, so the previous map's rects go before this map's are added.
      RectRegistry.clear();
      DataLoader data = new DataLoader();
      data.setPath("/map/map" + scene + ".dat");
      data.loadAll();
      tileSize = data.unitSize;
      mapWidth = data.width * tileSize;
      mapHeight = data.height * tileSize;
      flightAllowed = data.extraBytes[0] != 0;
      encounterGroup = data.extraBytes[1];
      for (int i = 0; i < data.texts.length; i++) {
         if (data.texts[i].kind == 0) {
            data.texts[i].icon = Collision.loadImage(data.texts[i].title);
         }
      }
      tileLayer = new SpriteGroup();
      for (int i = 0; i < data.cells[0].length; i++) {
         // Anchored at the tile's bottom centre. With 16-pixel tiles and width 20, cell 25 sits at
         // x 5*16+8 = 88, y (1+1)*16 = 32.
         TileSprite t = new TileSprite(data.texts[0].icon, i % data.width * tileSize + tileSize / 2, (i / data.width + 1) * tileSize);
         t.frameIndex = data.cells[0][i].mode;
         t.width = t.height = (short) tileSize;
         tileLayer.add(t);
      }
      for (int i = 0; i < data.regions[0].length; i++) {
         RegionRect r = data.regions[0][i];
         RectRegistry.add(new Rect2(r.left, r.top, r.right - r.left, r.bottom - r.top));
      }
      groundLayer = new SpriteGroup();
      airLayer = new SpriteGroup();
      npcs = null;
      exits = null;
      for (int i = 0; i < data.tileEntries.length; i++) {
         MapObject e = data.tileEntries[i];
         // Only kinds 1 to 4 use index as an image. Exits use it as the target map, snow as the
         // flake count.
         Image image = e.kind <= 4 ? data.texts[e.index].icon : null;
         int x = e.x * tileSize + tileSize / 2;
         int y = (e.y + 1) * tileSize;
         Sprite s = null;
         if (e.kind == 1) {
            ImageActor a = new ImageActor(image);
            a.shape = e.category;
            s = a;
         } else if (e.kind == 2) {
            s = new SplitSprite(image);
         } else if (e.kind == 3) {
            s = new GateSprite(image);
         } else if (e.kind == 4) {
            // An NPC's position and size are set in newNpc, which is why the block below skips
            // kind 4.
            npcs = Collision.append(npcs, newNpc(data, e, x, y));
            s = npcs[npcs.length - 1].unit;
         } else if (e.kind == 5) {
            exits = Collision.append(exits, e);
         } else if (e.kind == 6) {
            for (int k = 0; k < e.index; k++) {
               Snowflake f = new Snowflake();
               f.dirty = true;
               airLayer.add(f);
            }
         } else if (e.kind == 7) {
            // A script for the NPC placed before it (one that stands): once talked to, it walks to tile x/y.
            npcs[npcs.length - 1].unit.setMoveTarget(x, y, 0);
         }
         if (s != null && e.kind != 4) {
            s.setPosition(x, y);
            s.layer = e.priority;
            s.width = (short) image.getWidth();
            s.height = (short) image.getHeight();
         }
         if (s != null) {
            groundLayer.add(s);
         }
      }
      // entryX >= 0 means an exit chose the tile. It is reset so the next load without an exit
      // uses the map's start.
      int x = (entryX >= 0 ? entryX : data.extraBytes[2]) * tileSize + tileSize / 2;
      int y = ((entryX >= 0 ? entryY : data.extraBytes[3]) + 1) * tileSize;
      entryX = -1;
      for (int i = 0; i < Screen.party.length; i++) {
         SpriteAnimation u = (SpriteAnimation) Screen.party[i];
         u.resetState();
         u.engaged = u.flying = false;
         u.layer = 1;
         u.boundRight = (short) mapWidth;
         u.boundBottom = (short) mapHeight;
         u.anim = Screen.travelMode == 1 ? SpLibManager.findOrCreateSpLib(Screen.soloWalkAnim[0], Screen.soloWalkAnim[1])
               : SpLibManager.findOrCreateSpLib(Screen.partyWalkAnims[u.group - 1][0], Screen.partyWalkAnims[u.group - 1][1]);
         u.setMode(1);
         u.setDirection(0);
         u.updateBounds(true);
         u.setFrame(0);
         u.setPosition(x, y);
         // In travel mode 1 only the leader is shown. The others stay in the layer, disabled.
         u.enabled = i == Screen.leaderIndex || Screen.travelMode != 1;
         groundLayer.add(u);
      }
      Screen.party[Screen.leaderIndex].initTrail();
      Screen.updateFollowers();
      dialog = null;
      busy = false;
      mode = 2;
      ModeController.setMode(1);
      updateView();
      GameMIDlet.settings.playMusic("/music/map.mid");
   }

   /** An NPC: its wandering unit on the map and its dialog pages. */
   private MapData newNpc(DataLoader data, MapObject e, int x, int y) {
      MapData m = new MapData();
      m.x = (short) x;
      m.y = (short) y;
      m.kind = e.category;
      m.visible = m.active = true;
      m.width = (short) (e.width * tileSize);
      m.height = (short) (e.height * tileSize);
      Image sheet = data.texts[e.index].icon;
      // An NPC sheet holds 3 columns by 4 rows of frames.
      BattleUnit u = new BattleUnit(sheet, sheet.getWidth() / 3, sheet.getHeight() / 4);
      u.setFrameTable(0);
      u.setHitOffset(-u.width / 2, -u.height / 2, u.width, u.height / 2);
      u.setPosition(x, y);
      u.layer = 1;
      u.moveStep = 1;
      u.group = e.priority;
      u.boundLeft = (short) (x - m.width / 2);
      u.boundRight = (short) (x + m.width / 2);
      u.boundTop = (short) (y - m.height / 2);
      u.boundBottom = (short) (y + m.height / 2);
      // A zero wander width makes the NPC stand still.
      u.wanderable = m.width > 0;
      u.startWander();
      m.unit = u;
      m.name = data.texts[e.index + 1].title;
      // Lines after the name belong to this NPC while they are kind 1 (new page) or kind 2 (more
      // lines). A kind 2 line must follow a kind 1 line.
      for (int i = e.index + 2; i < data.texts.length && (data.texts[i].kind == 1 || data.texts[i].kind == 2); i++) {
         if (data.texts[i].kind == 1) {
            m.dialogLines = Collision.append(m.dialogLines, new String[]{m.name + "：" + data.texts[i].title});
         } else {
            String[] page = m.dialogLines[m.dialogLines.length - 1];
            m.dialogLines[m.dialogLines.length - 1] = GameUtil.appendString(page, data.texts[i].title);
         }
      }
      return m;
   }

   /**
    * A mapped key on the map: a direction steps, confirm (8 or star) pages a dialog, talks to the
    * NPC or opens the gate in front, or else takes off or lands; pound opens the menu.
    */
   public void keyPressed(int key) {
      BattleUnit leader = Screen.party[Screen.leaderIndex];
      if (mode != 2) {
         return;
      }
      // Confirm checks in order: page the open dialog, talk to an NPC, toggle a gate, then take
      // off or land.
      if (key == 8 || key == KeyMapper.keyStar) {
         if (dialog != null) {
            if (++dialogPage >= dialog.length) {
               endDialog();
            }
            return;
         }
         Rect2 front = leader.getSideRect();
         for (int i = 0; npcs != null && i < npcs.length; i++) {
            if (npcs[i].active && Collision.intersects(front, npcs[i].unit.getBounds())) {
               talker = npcs[i];
               // Directions pair up as 0/1 and 2/3, so XOR 1 turns the NPC to face the leader.
               talker.unit.setDirection(leader.direction ^ 1);
               dialog = talker.dialogLines;
               dialogPage = 0;
               busy = true;
               // An NPC with no lines acts at once: a shop, a battle or its script.
               if (dialog == null) {
                  endDialog();
               }
               return;
            }
         }
         for (int i = 0; i < groundLayer.sprites.length; i++) {
            // Layer 5 is taken as a gate, so any sprite placed on layer 5 must be a GateSprite.
            if (groundLayer.sprites[i].layer == 5 && Collision.intersects(front, groundLayer.sprites[i].getBounds())) {
               GateSprite gate = (GateSprite) groundLayer.sprites[i];
               gate.frame = (byte) (1 - gate.frame);
               return;
            }
         }
         if (leader.engaged) {
            leader.dismount();
            leader.rebuildTrail();
         } else if (Screen.flightUnlocked) {
            leader.mountFlight();
            leader.rebuildTrail();
         }
      } else if (key == KeyMapper.keyPound && dialog == null) {
         GameContext.current.menu = GameMenu.openMenu();
      } else if (dialog == null) {
         // A tap is kept as step for the next update, so it moves the leader even if the key is no
         // longer held then.
         step = key == 1 ? 1 : key == 6 ? 0 : key == 2 ? 2 : key == 5 ? 3 : -1;
      }
   }

   private void endDialog() {
      MapData npc = talker;
      dialog = null;
      talker = null;
      busy = false;
      if (npc.kind == 1 || npc.kind == 2 || npc.kind == 5) {
         // Shop screens: kind 1 gives 1, kind 5 gives 2, kind 2 gives 3.
         GameContext.current.menu = GameMenu.openShop(npc.kind == 1 ? 1 : npc.kind == 5 ? 2 : 3, npc.unit.group);
      } else if (npc.kind == 3 || npc.kind == 4) {
         startBattle(npc.kind == 4, npc.unit.group, npc);
      } else if (npc.kind == 6) {
         GameContext.current.menu = GameMenu.openUpgrade(npc.unit.group);
      } else if (npc.unit.hasTarget) {
         // Its script (update, mode 3): it walks to its target, then plays its frames once.
         actor = npc.unit;
         freeMove = true;
         mode = 3;
      }
   }

   /** One walking frame: the leader on the held direction key, the wandering NPCs, exits, view. */
   public void update(int heldKeys) {
      if (mode == 3) {
         // The script: the actor steers to its target, then plays its frames once (setState(2) ends it).
         if (actor.hasGoal && (Math.abs(actor.goalX - actor.x) > actor.moveStep || Math.abs(actor.goalY - actor.y) > actor.moveStep)) {
            actor.steerToGoal();
         } else if (actor.hasGoal) {
            actor.hasGoal = actor.hasTarget = actor.pending = false;
            actor.setFrameIndex(0);
         } else if (GameContext.current.tick % actor.frameInterval == 0) {
            actor.advanceOrStop();
         }
      }
      // While a script or battle runs, nothing below runs: no walking, no wandering, no exits.
      if (mode != 2) {
         return;
      }
      BattleUnit leader = Screen.party[Screen.leaderIndex];
      // Held-key bits use the same numbers as the mapped keys (1 up, 6 down, 2 left, 5 right). A
      // held key wins over a queued tap.
      int dir = (heldKeys & 1 << 1) != 0 ? 1 : (heldKeys & 1 << 6) != 0 ? 0 : (heldKeys & 1 << 2) != 0 ? 2 : (heldKeys & 1 << 5) != 0 ? 3 : step;
      step = -1;
      if (dir >= 0 && dialog == null) {
         leader.setDirection(dir);
         leader.redirect = true;
         leader.moveAlongPath();
         // startMap replaces exits, so the loop returns at once after a map change.
         for (int i = 0; exits != null && i < exits.length && mode == 2; i++) {
            MapObject e = exits[i];
            // The exit's tile rect is scaled to pixels before it is tested against the leader.
            if (Collision.intersects(leader.getBounds(), new Rect2(e.x * tileSize, e.y * tileSize, e.width * tileSize, e.height * tileSize))) {
               entryX = e.priority;
               entryY = e.category;
               // An exit's index is the map it leads to, kept so a save resumes there.
               Screen.mapId = Screen.nextScene = e.index;
               GameEngine.savedMapId = Screen.mapId;
               startMap(Screen.nextScene);
               return;
            }
         }
      } else if (dialog == null) {
         leader.setFrameIndex(0);
      }
      for (int i = 0; npcs != null && i < npcs.length; i++) {
         // The NPC being talked to stays still until its dialog ends.
         if (npcs[i].active && npcs[i] != talker) {
            npcs[i].unit.updateWander();
         }
      }
      // On every 8th tick each SplitSprite swaps its frame.
      for (int i = 0; GameContext.current.tick % 8 == 0 && i < groundLayer.sprites.length; i++) {
         if (groundLayer.sprites[i] instanceof SplitSprite) {
            ((SplitSprite) groundLayer.sprites[i]).frame ^= 1;
         }
      }
      updateView();
   }

   private void updateView() {
      BattleUnit leader = Screen.party[Screen.leaderIndex];
      // The view stays inside the map. On a 240-wide screen and a 320-wide map, leader x 300 gives
      // min(180, 80) = 80. A map narrower than the screen gives 0.
      viewX = Math.max(0, Math.min(leader.x - Screen.width / 2, mapWidth - Screen.width));
      viewY = Math.max(0, Math.min(leader.y - Screen.height / 2, mapHeight - Screen.height));
   }

   public void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, Screen.width, Screen.height);
      tileLayer.setClip(viewX, viewY, Screen.width, Screen.height);
      tileLayer.paint(g, 0, 0);
      // Sorted on every paint so lower sprites overlap the ones above them.
      groundLayer.sortByY();
      groundLayer.setClip(viewX, viewY, Screen.width, Screen.height);
      groundLayer.paint(g, 0, 0);
      airLayer.setClip(viewX, viewY, Screen.width, Screen.height);
      airLayer.paint(g, 0, 0);
      if (dialog != null) {
         String text = dialog[dialogPage][0];
         for (int i = 1; i < dialog[dialogPage].length; i++) {
            text += "\n" + dialog[dialogPage][i];
         }
         drawBox(g, text, Screen.height * 4 / 5);
      }
   }

   /** A framed text box across the screen, centred on y. */
   public static void drawBox(Graphics g, String text, int y) {
      String[] lines = Collision.wrapLines(text, Screen.width - 20);
      // Three lines of 16-pixel height make h = 56, so the box starts 28 above y.
      int h = lines.length * Collision.lineHeight + 8;
      y -= h / 2;
      g.setColor(0x102040);
      g.fillRect(4, y, Screen.width - 8, h);
      g.setColor(0xFFFFFF);
      // drawRect covers width + 1 pixels, hence one less than the fill.
      g.drawRect(4, y, Screen.width - 9, h - 1);
      for (int i = 0; i < lines.length; i++) {
         // Anchor 20 is Graphics.TOP | Graphics.LEFT.
         g.drawString(lines[i], 10, y + 4 + i * Collision.lineHeight, 20);
      }
   }
}
