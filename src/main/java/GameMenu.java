/*
 * Runs the in-game menu screens: character points, skill trees, the bag (also used for selling),
 * equipment, tasks, system options with saving, buying shops and equipment upgrade. The static
 * factories openMenu, openShop and openUpgrade copy Screen.party into characters, pick
 * screenState, call enterState and set visible. After that, paint draws the screen chosen by
 * screenState and subState, and keyPressed sends each key to that screen's handler. Screen changes
 * go through onNext, onBack or openSelectedScreen, which clear ready, set the screen and call
 * enterState to load its tables and images and set ready again. Inventory lives in Screen's static
 * arrays (goods, equipSlots with equipObjects, bagEntries), which the bag, shop, equipment and
 * upgrade handlers edit in place, and many cursors are static, so they survive from one menu
 * instance to the next.
 */
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏菜单界面：角色、技能、装备、背包、商店、任务与存档界面。
 */
public final class GameMenu {

	/**
	 * Vertical distance between character rows. The main screen puts row k at rowHeight * k + 37,
	 * the item target screen puts it rowHeight * k below its title bar, and the target markers use
	 * the same step.
	 */
	private byte rowHeight = 54;
	/**
	 * Index into taskTexts of the highlighted task. keyPressed clamps it to 0..taskTexts.length -
	 * 1, and enterState resets it to 0 on entering screen 16.
	 */
	public static byte taskSelected = 0;
	/**
	 * First task shown in the list. keyPressed keeps taskSelected inside taskScroll..taskScroll +
	 * taskRows - 1, so the list scrolls only as far as the selection needs.
	 */
	public static byte taskScroll = 0;
	/**
	 * Columns of the bag grid. drawBagPanel sets it to 8 at width 240, and other widths keep its
	 * current value (6 at first). Up and down in the bag move goodsIndex by this amount, and
	 * scrolling moves goodsScroll by it.
	 */
	public static byte cellsPerRow = 6;
	/**
	 * Index of the first bag cell on the visible four-row page. The move and key handlers change
	 * it only by whole rows (cellsPerRow at a time), and takeOne and enterState put it back to 0.
	 */
	public static byte goodsScroll = 0;
	/**
	 * Set by moveRight when scrolling down reaches the row that holds the last bag item. It is
	 * cleared when scrolling back up, on entering the bag, and when takeOne empties a cell.
	 */
	public static boolean scrollEnd = false;
	public Image backgroundImage;
	/**
	 * Total number of equipment pieces over all Screen.equipSlots lists. Bag cells
	 * itemKindCount..itemKindCount + equipPieceCount - 1 show these pieces, and drawBagPanel
	 * recomputes the count whenever countsLoaded is false.
	 */
	public static short equipPieceCount;
	/**
	 * Number of rows in Screen.goods, so bag cells 0..itemKindCount - 1 show goods. It is
	 * recounted together with the other two totals.
	 */
	public static short itemKindCount;
	/**
	 * Eight tile images for drawTiledBox, loaded on first use from
	 * BorderResources.innerBorderPaths. Going by where drawTiledBox places them: 0 and 1 are the
	 * top and bottom corners, 3 and 2 the top and bottom middle pieces, 4 the side edge, 5 the
	 * middle divider, and 6 and 7 the top and bottom edges.
	 */
	public Image[] borderTiles;
	/**
	 * Total of all rows in Screen.bagEntries. Material cells come after goods and equipment, so
	 * they start at cell itemKindCount + equipPieceCount.
	 */
	public static short materialRowCount;
	/**
	 * enterState recomputes both widths as four times the width of one glyph plus 25 or 50 pixels
	 * of padding.
	 */
	private short titleWidthA = 0;
	private short titleWidthB = 0;
	/**
	 * Credit lines read once from the staff section of about.txt and wrapped to Screen.width - 10.
	 * paint draws even-numbered lines highlighted and odd ones in textColor.
	 */
	private String[] aboutStaff;
	/**
	 * Row 0..3 of the point allocation list on screen 2. Up and down clamp it, and left and right
	 * add or remove a point on this row.
	 */
	public byte statIndex;
	/**
	 * Options in the bag action list: 2 for goods (use, drop) and 1 for equipment or materials. It
	 * is set while drawing subState 6, and keyPressed clamps actionIndex with it, so it holds the
	 * value from the last paint.
	 */
	public byte actionCount;
	/**
	 * Option under the cursor in the bag action list. For goods 0 is use, and in every case the
	 * last option, actionCount - 1, is drop.
	 */
	public byte actionIndex;
	/**
	 * Static trade flag. It is 1 for the normal menu and for buying shops, and 0 when openShop
	 * type 2 turns the bag into a sell screen. With 0 the bag shows prices and sells on confirm;
	 * drawPageButtons highlights a command only while it is 1.
	 */
	public static byte tradeMode;
	/**
	 * Character whose skills are currently grouped into skillNodes on screen 3. paint regroups
	 * only when selectedIndex no longer matches it.
	 */
	public byte lastCharIndex;
	/**
	 * Keeps drawBorder from loading its corner image on every frame. openSelectedScreen clears it,
	 * so the next border draw loads again.
	 */
	public boolean beautyLoaded = false;
	/**
	 * 0 shows the task list and 1 the full text of taskSelected. Confirm switches to 1, and
	 * confirm or Back in 1 returns to 0.
	 */
	public static byte taskMode;
	/**
	 * Number of tiles loaded into borderTiles. drawTiledBox uses indexes up to 7, so this must
	 * stay at least 8.
	 */
	public byte borderCount = 8;
	/**
	 * On narrow screens only four of the six command icons fit. pageStart is the number of
	 * commands hidden to the left (0, 1 or 2), and pageCursor is the 1-based slot of the cursor
	 * among the four shown.
	 */
	public byte pageStart = 0;
	public byte pageCursor = 1;
	/**
	 * Screen jump rows for onNext and onBack. Each row holds a screen, a key (8 for confirm or
	 * Keys.cancel) and a target screen. Collision.findOption is given the current screenState and
	 * the key, and a positive result becomes the new screen.
	 */
	public byte[][] screenJumpTable = null;
	/**
	 * Colour for plain text and prompts such as the sell and buy confirmations. It is 0 unless
	 * changed elsewhere.
	 */
	public int textColor = 0;
	/**
	 * When false, drawBagPanel recounts itemKindCount, equipPieceCount and materialRowCount before
	 * drawing. keyPressed clears it when a screen is opened from the main bar, and takeOne clears
	 * it after removing an item, because the bag layout depends on all three totals.
	 */
	public boolean countsLoaded = false;
	/**
	 * Focused row on the upgrade screen: 0 the equipment strip, 1 the materials of this group, 2
	 * the three placed materials. Up and down wrap it through 0..2.
	 */
	public byte equipFocus = 0;
	/**
	 * Offsets of the point allocation screen. Every paint of screen 2 sets them to 0, 20, 10 and
	 * 30 at width 240 and to 0 otherwise.
	 */
	public short panelBaseX = 0;
	public short panelBaseY = 0;
	public short shiftB = 0;
	public short shiftC = 0;
	/**
	 * Offsets of the bag screen's money line, item box and text panel, set by drawBagPanel on each
	 * paint.
	 */
	public short moneyX = 0;
	public short moneyY = 0;
	public short boxBaseX = 0;
	public short boxBaseY = 0;
	public short textBaseX = 0;
	public short textBaseY = 0;
	/**
	 * Number of 25 x 13 word cells cut from nemuWordsImage when images are split. Cell n starts at
	 * x = 25 * n in the strip.
	 */
	public byte nemuWordCount = 8;
	/**
	 * Two description strings from Unit.describe for the item under the cursor, joined for the
	 * text panel.
	 */
	public String[] itemDescription = new String[2];
	/**
	 * Cache flag for itemDescription. Drawing code calls Unit.describe only while this is false
	 * and then sets it. Every horizontal cursor move sets it false so that the next paint
	 * describes the newly selected item.
	 */
	public boolean descriptionReady = false;
	/**
	 * Gap between the equipment slot columns: 10 at width 240, 5 at other widths.
	 */
	public short slotGap = 0;
	public short topOffset = 0;
	public short charPanelX = 0;
	public short charPanelY = 0;
	/**
	 * Top-left offsets of the replacement strip (equipX, equipY) and of the description panel
	 * (equipDescX, equipDescY) on the equipment screen.
	 */
	public short equipX = 0;
	public short equipY = 0;
	public short equipDescX = 0;
	public short equipDescY = 0;
	/**
	 * Offsets of the three upgrade rows and the description panel. All are 0 except at width 240,
	 * where the rows move 32 px right and 30, 50 and 70 px down, and the panel moves 90 px down.
	 */
	public short weaponX = 0;
	public short weaponY = 0;
	public short armorX = 0;
	public short armorY = 0;
	public short accX = 0;
	public short accY = 0;
	public short descX = 0;
	public short descY = 0;
	/**
	 * Shop layout offsets, set in drawShopList. At width 240 the money line moves by (30, 8), the
	 * list moves 12 px down and the description panel 106 px down.
	 */
	public short moneyBaseX = 0;
	public short moneyBaseY = 0;
	public short listBaseX = 0;
	public short listBaseY = 0;
	public short infoX = 0;
	public short infoTop = 0;
	/**
	 * Height of the shop list box, recomputed on every shop paint as (shopRows + 1) * line height
	 * + 10. The price line is drawn at its bottom.
	 */
	public short listBoxHeight = 122;
	/**
	 * Bag cell under the cursor, counted over the whole bag: goods first, then equipment pieces,
	 * then material entries. The three totals decide which range it falls in, and the bag handlers
	 * move it only within 0..total - 1.
	 */
	public static byte goodsIndex;
	/**
	 * 1 while the command bar at the top has the cursor, 2 inside a screen. The selected command
	 * icon is highlighted only at level 1.
	 */
	public byte menuLevel;
	/**
	 * 1-based command under the cursor on the main bar, from 1 to 6. openSelectedScreen turns it
	 * into the screen to open.
	 */
	private byte cursorIndex;
	/**
	 * Scratch slot for wrapped lines. Each drawer fills it, passes it to drawTextBox and sets it
	 * back to null.
	 */
	public static String[] textLines;
	/**
	 * Index into characters of the character shown on the points, skill and equipment screens.
	 */
	public static byte selectedIndex;
	/**
	 * Screen being shown; paint and keyPressed switch on it. 1 is the command bar with the party,
	 * 2 points, 3 and 4 skills, 6 the bag, 7 choosing who uses an item, 8 equipment, 9 system
	 * options, 10 a buying shop, 13 to 15 upgrade and 16 tasks.
	 */
	public byte screenState;
	/**
	 * Party shown by the menu. Each factory sets it to Screen.party before creating the instance.
	 */
	public static BattleUnit[] characters;
	/**
	 * paint draws a screen body only while this is true. Each screen change clears it first, and
	 * enterState sets it again once the screen's resources are loaded, so paint skips the body
	 * while loading.
	 */
	private boolean ready;
	/**
	 * Equipment pieces of the upgrade screen's kind, built by buildEquipList from
	 * Screen.equipObjects. It is null when there are none, and then the upgrade screen shows only
	 * a message.
	 */
	public static Unit[] bagItems;
	/**
	 * For each of the eight slots, the ids of the pieces the selected character may wear.
	 * refreshEquipList keeps it in step with equipObjects, and paint and moveRight use its lengths
	 * for the replacement strip.
	 */
	public byte[][] equipIndexTable;
	public static Unit selectedItem;

	/**
     * 构造菜单界面，初始化界面跳转表并加载图片。
     */
    public GameMenu() {
        GameFlags.initialized = false;
        // The menu starts on the command bar (level 1) with screen 1, but ready stays false until
        // a factory calls enterState.
        menuLevel = 1;
        pageStart = 0;
        pageCursor = 1;
        // The cursor is always pageStart + pageCursor, a 1-based command index from 1 to 6.
        // With the initial values 0 and 1 it starts on the first command.
        cursorIndex = (byte) (pageStart + pageCursor);
        screenState = 1;
        ready = false;
        screenJumpTable = null;
        screenJumpTable = new byte[14][];
        // Row {2, Keys.cancel, 1} sends Back on screen 2 to the command bar. onNext follows the
        // rows with key 8, and onBack follows the rest.
        screenJumpTable[0] = new byte[]{2, Keys.cancel, 1};
        // {3, 8, 4} opens the skill tree after a character is confirmed on screen 3, and {4,
        // Keys.cancel, 3} at index 5 brings Back from the tree to the character choice.
        screenJumpTable[1] = new byte[]{3, 8, 4};
        screenJumpTable[2] = new byte[]{4, 8, 5};
        screenJumpTable[3] = new byte[]{5, 8, 1};
        screenJumpTable[4] = new byte[]{5, Keys.cancel, 4};
        screenJumpTable[5] = new byte[]{4, Keys.cancel, 3};
        screenJumpTable[6] = new byte[]{3, Keys.cancel, 1};
        // {6, 8, 7} moves from the bag to the target choice when an item needs one. {7, 8, 1} ends
        // at the command bar after an item is used, and {7, Keys.cancel, 6} returns to the bag.
        screenJumpTable[7] = new byte[]{6, 8, 7};
        screenJumpTable[8] = new byte[]{7, 8, 1};
        screenJumpTable[9] = new byte[]{7, Keys.cancel, 6};
        // Back on the bag, equipment, system and task screens leads to screen 1.
        screenJumpTable[10] = new byte[]{6, Keys.cancel, 1};
        screenJumpTable[11] = new byte[]{8, Keys.cancel, 1};
        screenJumpTable[12] = new byte[]{9, Keys.cancel, 1};
        screenJumpTable[13] = new byte[]{16, Keys.cancel, 1};
        // Mode 2 is the top-menu input mode. onNext and onBack switch to mode 3 whenever
        // the screen is anything other than 1.
        ModeController.setMode(2);
        // Because loading happens here, every new menu instance loads its number strips, command
        // icons and arrows again.
        loadImages();
    }

	/**
     * 按当前角色可装备的类别重建各装备栏的候选列表。
     */
    private void refreshEquipList() {
        // Rebuilds equipIndexTable and equipObjects for characters[selectedIndex] from the shared
        // bag lists Screen.equipSlots and Screen.equipObjects. It keeps one id array and one
        // object array per slot, with matching positions. The printouts only trace the result on
        // the console.
        System.out.println("-----------------------------");
        System.out.println("角色" + characters[selectedIndex].name + "的可装备物品");
        // A null category means the character may wear anything, so every slot list is copied
        // unchanged.
        if (characters[selectedIndex].category == null) {
            System.out.println("可装备全部");
            equipIndexTable = new byte[Screen.equipSlots.length][];
            equipObjects = new Unit[Screen.equipSlots.length][];
            for (int slot = 0; slot < equipIndexTable.length; slot++) {
                ItemList idList = new ItemList();
                ItemList objList = new ItemList();
                // The loop condition adds nothing for a slot whose shared list is null.
                for (int col = 0; Screen.equipSlots[slot] != null && col < Screen.equipSlots[slot].length; col++) {
                    idList.addByte(Screen.equipSlots[slot][col]);
                    objList.addUnit(Screen.equipObjects[slot][col]);
                }
                equipIndexTable[slot] = idList.toByteArray();
                equipObjects[slot] = objList.toUnitArray();
            }
        } else {
            System.out.println("可装备" + Collision.describeCategory(characters[selectedIndex].category));
            equipIndexTable = new byte[Screen.equipSlots.length][];
            equipObjects = new Unit[Screen.equipSlots.length][];
            for (int slot = 0; slot < equipIndexTable.length; slot++) {
                ItemList idList = new ItemList();
                ItemList objList = new ItemList();
                for (int col = 0; Screen.equipSlots[slot] != null && col < Screen.equipSlots[slot].length; col++) {
                    System.out.println("GameData.equipIndexInBag[i][j]-1=" + (Screen.equipSlots[slot][col] - 1));
                    // Ids are 1-based, so the part type of id n is Unit.partTypes[n - 1]. Only
                    // pieces whose part type matches the character's category are kept, and both
                    // lists take each piece together, so index k still means the same piece in
                    // each.
                    byte partType = Unit.partTypes[Screen.equipSlots[slot][col] - 1];
                    if (Collision.matchesCategory(characters[selectedIndex].category, partType)) {
                        idList.addByte(Screen.equipSlots[slot][col]);
                        objList.addUnit(Screen.equipObjects[slot][col]);
                    }
                }
                equipIndexTable[slot] = idList.toByteArray();
                equipObjects[slot] = objList.toUnitArray();
            }
        }
    }

	/**
     * 加载常用图像资源，按设置切分为单帧。
     */
    private void loadImages() {
        // Each number strip holds 11 cells of 6 x 7 pixels at x = 6 * cell. With splitImages on,
        // the cells are cut into separate images and the strip reference is dropped. For that
        // reason every number drawing in this class branches on the same setting: drawNumbers with
        // the arrays, or drawNumberImage with the whole strip.
        whiteNumberImage = Collision.loadImage("/sys/white_number_s.ps");
        if (GameMIDlet.settings.splitImages) {
            whiteNumberImages = new Image[11];
            for (int digit = 0; digit < 11; digit++) {
                whiteNumberImages[digit] = Image.createImage(whiteNumberImage, digit * 6, 0, 6, 7, 0);
            }
            whiteNumberImage = null;
        }
        redNumberImage = Collision.loadImage("/sys/red_number_s.ps");
        if (GameMIDlet.settings.splitImages) {
            redNumberImages = new Image[11];
            for (int digit = 0; digit < 11; digit++) {
                redNumberImages[digit] = Image.createImage(redNumberImage, digit * 6, 0, 6, 7, 0);
            }
            redNumberImage = null;
        }
        blueNumberImage = Collision.loadImage("/sys/blue_number_s.ps");
        if (GameMIDlet.settings.splitImages) {
            blueNumberImages = new Image[11];
            for (int digit = 0; digit < 11; digit++) {
                blueNumberImages[digit] = Image.createImage(blueNumberImage, digit * 6, 0, 6, 7, 0);
            }
            blueNumberImage = null;
        }
        // The cursor and its frame last as long as the instance. The frame is the cursor mirrored
        // (Sprite transform 2) and is used for the item target markers.
        if (cloudCursorImage == null) {
            cloudCursorImage = Collision.loadImage("/sys/cloudCursor.ps");
            cloudCursorFrame = Image.createImage(cloudCursorImage, 0, 0, cloudCursorImage.getWidth(), cloudCursorImage.getHeight(), 2);
        }
        // Six 23 x 12 command icons in a row, in plain and selected versions; cell k belongs to
        // command k + 1.
        commandMenuImage = Collision.loadImage("/sys/info_command_menu.ps");
        if (GameMIDlet.settings.splitImages) {
            commandMenuImages = new Image[6];
            for (int index = 0; index < 6; index++) {
                commandMenuImages[index] = Image.createImage(commandMenuImage, index * 23, 0, 23, 12, 0);
            }
            commandMenuImage = null;
        }
        commandSelectImage = Collision.loadImage("/sys/info_command_select.ps");
        if (GameMIDlet.settings.splitImages) {
            commandSelectImages = new Image[6];
            for (int index = 0; index < 6; index++) {
                commandSelectImages[index] = Image.createImage(commandSelectImage, index * 23, 0, 23, 12, 0);
            }
            commandSelectImage = null;
        }
        levelImage = Collision.loadImage("/sys/lv.ps");
        expImage = Collision.loadImage("/sys/exp.ps");
        Unit.loadTables();
        equipEmptyImage = Collision.loadImage("/equipIcon/xiezai.png");
        // The arrow strip has two 11 x 7 cells at x 0 and 11. Frames 2 and 3 are the first cell
        // turned by transforms 5 and 6 (rotations by 90 and 270 degrees), used for the page arrows
        // and the shop quantity arrows.
        arrowImage = Collision.loadImage("/sys/arrow.ps");
        if (GameMIDlet.settings.splitImages) {
            arrowImages = new Image[4];
            for (int index = 0; index < 2; index++) {
                arrowImages[index] = Image.createImage(arrowImage, index * 11, 0, 11, 7, 0);
            }
            arrowImages[2] = Image.createImage(arrowImage, 0, 0, 11, 7, 5);
            arrowImages[3] = Image.createImage(arrowImage, 0, 0, 11, 7, 6);
            arrowImage = null;
        }
        // Three 7 x 7 cells. Only cell 0 is drawn, in front of positive deltas and pending points.
        addDelImage = Collision.loadImage("/sys/adddel.ps");
        if (GameMIDlet.settings.splitImages) {
            addDelImages = new Image[3];
            for (int index = 0; index < 3; index++) {
                addDelImages[index] = Image.createImage(addDelImage, index * 7, 0, 7, 7, 0);
            }
            addDelImage = null;
        }
        if (triangleImage == null) {
            triangleImage = Collision.loadImage("/sys/new/lTriangle.png");
        }
    }

	/**
     * 绘制装备升级界面。
     */
    private void drawUpgradePanel(Graphics g, int top) {
        // top is the material group shown, an index into Screen.bagEntries. paint passes 2 for
        // screen 13, 0 for 14 and 1 for 15, the same groups upgradeKey edits. The two device
        // checks only move the Back label of the message branch.
        boolean isE2Device = (GameMIDlet.settings.deviceModel.equals("E2"));
        boolean isV8Device = (GameMIDlet.settings.deviceModel.equals("V8"));
        // The full panel is drawn when an equipment list exists and there is either a material
        // list for this group or a material already placed. Otherwise the else branch explains
        // what is missing.
        if (bagItems != null && (Screen.bagEntries[top] != null || placedMaterials[0] != 0 || placedMaterials[1] != 0 || placedMaterials[2] != 0)) {
            // Screens narrower than 176 pixels get nothing from this branch.
            if (Screen.width >= 176 && Screen.width >= 176) {
                if (Screen.width == 240) {
                    weaponX = 32;
                    weaponY = 30;
                    armorX = 32;
                    armorY = 50;
                    accX = 32;
                    accY = 70;
                    descX = 0;
                    descY = 90;
                } else {
                    weaponX = 0;
                    weaponY = 0;
                    armorX = 0;
                    armorY = 0;
                    accX = 0;
                    accY = 0;
                    descX = 0;
                    descY = 0;
                }
                // Rebuilds the word frames and loads the three images this panel needs if they are
                // missing.
                loadMenuWordImages();
                if (triangleImage == null) {
                    triangleImage = Collision.loadImage("/sys/new/lTriangle.png");
                }
                if (weaponBackImage == null) {
                    weaponBackImage = Collision.loadImage("/sys/new/weaponBack.png");
                }
                if (selectBoxImage == null) {
                    selectBoxImage = Collision.loadImage("/sys/new/selectBox.png");
                }
                // The backdrop image is drawn at the left, then again mirrored (transform 2) with
                // its top-right corner at x 167.
                g.drawImage(weaponBackImage, 7, 13, 20);
                g.drawRegion(weaponBackImage, 0, 0, weaponBackImage.getWidth(), weaponBackImage.getHeight(), 2, 167, 13, 24);
                // Row 0 is the equipment strip: a rounded frame with a word label, two arrows, and
                // three 19 x 19 boxes 26 pixels apart starting at weaponX + 68.
                drawSlotFrame(g, weaponX + 15, weaponY + 28, 145, 26);
                if (GameMIDlet.settings.splitImages) {
                    g.drawImage(weaponWordImages[0], weaponX + 23, weaponY + 35, 20);
                } else {
                    g.drawRegion(weaponWordsImage, 0, 0, 25, 13, 0, weaponX + 23, weaponY + 35, 20);
                }
                g.drawImage(triangleImage, weaponX + 55, weaponY + 37, 20);
                g.drawRegion(triangleImage, 0, 0, triangleImage.getWidth(), triangleImage.getHeight(), 2, weaponX + 145, weaponY + 37, 20);
                for (int k = 0; k < 3; k++) {
                    drawSlotBox(g, weaponX + 68 + k * 26, weaponY + 31, 19);
                }
                // In the focused row the select box, drawn 4 px left of and 2 px above the box,
                // marks bagCursor. When another row has focus, an outline keeps showing the chosen
                // piece.
                if (equipFocus == 0) {
                    switch (bagCursor) {
                        case 0:
                            g.drawImage(selectBoxImage, weaponX + 68 - 4, weaponY + 31 - 2, 20);
                            break;
                        case 1:
                            g.drawImage(selectBoxImage, weaponX + 68 - 4 + 26, weaponY + 31 - 2, 20);
                            break;
                        case 2:
                            g.drawImage(selectBoxImage, weaponX + 68 - 4 + 52, weaponY + 31 - 2, 20);
                            break;
                        case 3:
                            g.drawImage(selectBoxImage, weaponX + 68 - 4 + 78, weaponY + 31 - 2, 20);
                            break;
                        default:
                            break;
                    }
                } else {
                    g.setColor(16776960);
                    switch (bagCursor) {
                        case 0:
                            g.drawRect(weaponX + 68 + 0, weaponY + 31, 19, 19);
                            break;
                        case 1:
                            g.drawRect(weaponX + 68 + 26, weaponY + 31, 19, 19);
                            break;
                        case 2:
                            g.drawRect(weaponX + 68 + 52, weaponY + 31, 19, 19);
                            break;
                        case 3:
                            g.drawRect(weaponX + 68 + 78, weaponY + 31, 19, 19);
                            break;
                        default:
                            break;
                    }
                }
                // Shows bagItems[bagScroll] to bagItems[bagScroll + 2], each icon centred (anchor
                // 3) ten pixels into its box. typeId is 1-based.
                for (int k = 0; k < 3; k++) {
                    if (bagItems != null && bagScroll + k < bagItems.length && Unit.icons[bagItems[bagScroll + k].typeId - 1] != null) {
                        g.drawImage(Unit.icons[bagItems[bagScroll + k].typeId - 1], weaponX + 10 + 68 + k * 26, weaponY + 10 + 31, 3);
                    }
                }
                // Row 1 lists the materials of this group from Screen.bagEntries[top], three at a
                // time starting at materialScroll.
                drawSlotFrame(g, armorX + 15, armorY + 58, 145, 26);
                if (GameMIDlet.settings.splitImages) {
                    g.drawImage(weaponWordImages[1], armorX + 23, armorY + 65, 20);
                } else {
                    g.drawRegion(weaponWordsImage, 25, 0, 25, 13, 0, armorX + 23, armorY + 65, 20);
                }
                g.drawImage(triangleImage, armorX + 55, armorY + 67, 20);
                g.drawRegion(triangleImage, 0, 0, triangleImage.getWidth(), triangleImage.getHeight(), 2, armorX + 145, armorY + 67, 20);
                for (int k = 0; k < 3; k++) {
                    drawSlotBox(g, armorX + 68 + k * 26, armorY + 61, 19);
                }
                // The first material cell gets the select box only when the group's list exists.
                if (equipFocus == 1) {
                    switch (materialCursor) {
                        case 0:
                            if (Screen.bagEntries[top] != null) {
                                g.drawImage(selectBoxImage, armorX + 68 - 4, armorY + 61 - 2, 20);
                            }
                            break;
                        case 1:
                            g.drawImage(selectBoxImage, armorX + 68 - 4 + 26, armorY + 61 - 2, 20);
                            break;
                        case 2:
                            g.drawImage(selectBoxImage, armorX + 68 - 4 + 52, armorY + 61 - 2, 20);
                            break;
                        case 3:
                            g.drawImage(selectBoxImage, armorX + 68 - 4 + 78, armorY + 61 - 2, 20);
                            break;
                        default:
                            break;
                    }
                }
                // Names and material images are loaded lazily the first time any material is
                // drawn.
                if (Screen.materialIconPaths == null) {
                    Screen.loadNames();
                }
                for (int k = 0; k < 3; k++) {
                    if (Screen.bagEntries[top] != null && materialScroll + k < Screen.bagEntries[top].length) {
                        // Each entry shows its own material's icon, as the bag does (kind = code / 10).
                        g.drawImage(Screen.materialImages[Screen.bagEntries[top][materialScroll + k][0] / 10], armorX + 10 + 68 + k * 26, armorY + 10 + 61, 3);
                    }
                }
                // Row 2 is a rounded box with three boxes for the placed materials, 26 pixels
                // apart starting at accX + 51.
                drawRoundedRect(g, accX + 32, accY + 94, 113, 48);
                if (GameMIDlet.settings.splitImages) {
                    g.drawImage(weaponWordImages[2], accX + 63, accY + 99, 20);
                    g.drawImage(weaponWordImages[1], accX + 63 + 25, accY + 99, 20);
                } else {
                    g.drawRegion(weaponWordsImage, 50, 0, 25, 13, 0, accX + 63, accY + 99, 20);
                    g.drawRegion(weaponWordsImage, 25, 0, 25, 13, 0, accX + 63 + 25, accY + 99, 20);
                }
                for (int k = 0; k < 3; k++) {
                    drawSlotBox(g, accX + 51 + k * 26, accY + 116, 19);
                }
                if (equipFocus == 2) {
                    switch (placedCursor) {
                        case 0:
                            g.drawImage(selectBoxImage, accX + 51 - 4, accY + 116 - 2, 20);
                            break;
                        case 1:
                            g.drawImage(selectBoxImage, accX + 51 - 4 + 26, accY + 116 - 2, 20);
                            break;
                        case 2:
                            g.drawImage(selectBoxImage, accX + 51 - 4 + 52, accY + 116 - 2, 20);
                            break;
                        default:
                            break;
                    }
                }
                // placedMaterials holds material codes, with 0 meaning an empty place. code / 10
                // picks the image, so a code of 42 shows image 4.
                if (placedMaterials[0] != 0) {
                    g.drawImage(Screen.materialImages[placedMaterials[0] / 10], accX + 10 + 51, accY + 10 + 116, 3);
                }
                if (placedMaterials[1] != 0) {
                    g.drawImage(Screen.materialImages[placedMaterials[1] / 10], accX + 10 + 51 + 26, accY + 10 + 116, 3);
                }
                if (placedMaterials[2] != 0) {
                    g.drawImage(Screen.materialImages[placedMaterials[2] / 10], accX + 10 + 51 + 52, accY + 10 + 116, 3);
                }
                // Width of the description panel: the screen less a margin of descX + 13 on each
                // side, so 240 - 26 = 214 at width 240.
                short panelWidth = (short) (Screen.width - (descX + 13) * 2);
                fillPanel(g, descX + 13, descY + 150, panelWidth, Collision.lineHeight * 2 + 6);
                int itemColor = 16777215;
                g.setColor(16777215);
                // infoMode 0 describes whatever the focused row points at. infoMode 1 shows the
                // outcome of the last upgrade() until confirm or Back.
                switch (infoMode) {
                    case 0:
                        switch (equipFocus) {
                            case 0: {
                                StringBuffer buffer = new StringBuffer();
                                // Uses the cached description of the selected equipment, in that
                                // item's own text colour.
                                if (bagItems[bagScroll + bagCursor] != null) {
                                    if (!descriptionReady) {
                                        itemDescription = Unit.describe(bagItems[bagScroll + bagCursor]);
                                        descriptionReady = true;
                                    }
                                    buffer.append(itemDescription[0]);
                                    buffer.append(itemDescription[1]);
                                    itemColor = bagItems[bagScroll + bagCursor].textColor;
                                }
                                textLines = Collision.wrapLines(buffer.toString(), panelWidth - 2);
                                drawTextBox(g, textLines, descX + 17, descY + 152, panelWidth - 2, 30, 2, itemColor);
                                textLines = null;
                                break;
                            }
                            case 1:
                                if (Screen.bagEntries[top] != null) {
                                    // A material is described by its name followed by 品质 and code
                                    // % 10, so for code 42 the quality shown is 2. The colour is
                                    // taken from the equipment under bagCursor.
                                    textLines = Collision.wrapLines(Screen.materialNames[Screen.bagEntries[top][materialScroll + materialCursor][0] / 10] + "，品质" + Screen.bagEntries[top][materialScroll + materialCursor][0] % 10, panelWidth - 2);
                                    int textColor2 = bagItems[bagScroll + bagCursor].textColor;
                                    drawTextBox(g, textLines, descX + 17, descY + 152, panelWidth - 2, 30, 2, textColor2);
                                    textLines = null;
                                }
                                break;
                            case 2:
                                // Same text for the placed material under placedCursor; nothing is
                                // shown for an empty place.
                                if (placedMaterials[placedCursor] != 0) {
                                    textLines = Collision.wrapLines(Screen.materialNames[placedMaterials[placedCursor] / 10] + "，品质" + placedMaterials[placedCursor] % 10, panelWidth - 2);
                                    int textColor2 = bagItems[bagScroll + bagCursor].textColor;
                                    drawTextBox(g, textLines, descX + 17, descY + 152, panelWidth - 2, 30, 2, textColor2);
                                    textLines = null;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1: {
                        StringBuffer buffer = new StringBuffer();
                        // upgradeResult[0] is the outcome code written by upgrade(): -2, -1, 0 or
                        // 1. The initial -3 matches no case and leaves the text empty.
                        switch (upgradeResult[0]) {
                            case -2:
                                buffer.append("升级次数已满");
                                break;
                            case -1:
                                buffer.append("材料不足或没选择升级武器");
                                break;
                            case 0:
                                buffer.append("升级失败，继续努力!");
                                break;
                            case 1:
                                buffer.append("恭喜，升级成功！");
                                break;
                            default:
                                break;
                        }
                        textLines = Collision.wrapLines(buffer.toString(), panelWidth - 2);
                        drawTextBox(g, textLines, descX + 17, descY + 152, panelWidth - 2, 30, 2, 16777215);
                        textLines = null;
                        break;
                    }
                    default:
                        break;
                }
                // Soft key labels: Back at the bottom left (anchor 36) always, and Upgrade at the
                // bottom right (anchor 40) only while the description is shown.
                g.setColor(16777215);
                switch (infoMode) {
                    case 0:
                        g.drawString("返回", 7, Screen.height - 7, 36);
                        g.drawString("升级", Screen.width - 7, Screen.height - 9, 40);
                        break;
                    case 1:
                        g.drawString("返回", 7, Screen.height - 7, 36);
                        break;
                    default:
                        break;
                }
                if (Screen.width >= 176) {
                    drawBorder(g, 0, Screen.height, 1);
                }
            }
        } else {
            // Message branch that names what is missing. Without equipment it starts with 没有 and
            // the kind for this group; without materials it adds 没有 and the group's material name,
            // joined by ，也 when both are missing. For group 0 with neither, the text is 没有防具，也没有
            // followed by materialNames[0] and ，不能进行升级操作！.
            StringBuffer buffer = new StringBuffer();
            if (bagItems == null) {
                buffer.append("没有");
                switch (top) {
                    case 0:
                        buffer.append("防具");
                        break;
                    case 1:
                        buffer.append("首饰");
                        break;
                    case 2:
                        buffer.append("武器");
                        break;
                    default:
                        break;
                }
            }
            if (Screen.bagEntries[top] == null && placedMaterials[0] == 0 && placedMaterials[1] == 0 && placedMaterials[2] == 0) {
                if (Screen.materialIconPaths == null) {
                    Screen.loadNames();
                }
                if ((short) buffer.length() > 0) {
                    buffer.append("，也");
                }
                buffer.append("没有");
                buffer.append(Screen.materialNames[top]);
            }
            StringBuffer buffer1 = buffer.append("，不能进行升级操作！");
            g.setColor(this.textColor);
            // Wrapped to the screen width less 16 and drawn from the top of the screen, one line
            // height apart.
            String[] lines = Collision.wrapLines(buffer1.toString(), Screen.width - 16);
            for (int k = 0; k < lines.length; k++) {
                g.drawString(lines[k], 8, Collision.lineHeight * k, 20);
            }
            // The Back label goes to the bottom left for two device models and to the bottom right
            // otherwise.
            if (isE2Device || isV8Device) {
                g.drawString("返回", 2, Screen.height, 36);
            } else {
                g.drawString("返回", Screen.width - 2, Screen.height, 40);
            }
        }
    }

	/**
     * 绘制顶部圆角框。
     */
    public static void drawTopBar(Graphics g, int x, int y) {
        // Fills a bar one font height plus 8 pixels tall across the whole width, with corner arcs
        // of 4, then outlines it.
        g.setColor(13225382);
        g.fillRoundRect(0, 0, Screen.width, Collision.font.getHeight() + 8, 4, 4);
        g.setColor(0);
        g.drawRoundRect(0, 0, Screen.width, Collision.font.getHeight() + 8, 4, 4);
    }

	/**
     * 绘制界面边框。
     */
    private void drawBorder(Graphics g, int top, int height, int style) {
        // Style 0 uses the beauty corner and 1 the simple one. beautyLoaded blocks reloading until
        // openSelectedScreen clears it. The beauty image is loaded again further down and overwrites this
        // choice.
        switch (style) {
            case 0:
                if (!beautyLoaded) {
                    beautyBorderImage = Collision.loadImage("/sys/new/sysBorder/beauty.png");
                    beautyLoaded = true;
                }
                break;
            case 1:
                if (!beautyLoaded) {
                    beautyBorderImage = Collision.loadImage("/sys/new/sysBorder/simple.png");
                    beautyLoaded = true;
                }
                break;
            default:
                System.out.println("drawBorder 传入参数错误");
                break;
        }
        if (thBorderImage == null) {
            thBorderImage = Collision.loadImage("/sys/new/sysBorder/th.png");
        }
        if (lbcBorderImage == null) {
            lbcBorderImage = Collision.loadImage("/sys/new/sysBorder/lbc.png");
        }
        if (lvBorderImage == null) {
            lvBorderImage = Collision.loadImage("/sys/new/sysBorder/lv.png");
        }
        // The clip is reset to the whole screen first, since the border reaches every edge.
        g.setClip(0, 0, Screen.width, Screen.height);
        // Tiles are 5 pixels. The top edge uses the tile as it is, and the bottom edge uses it
        // turned 180 degrees (transform 3), anchored at its bottom. The count is truncated, so at
        // width 176 there are 35 tiles covering 175 pixels.
        byte countX = (byte) (Screen.width / 5);
        for (byte col = 0; col < countX; col++) {
            g.drawImage(thBorderImage, col * 5 + 0, top, 20);
            g.drawRegion(thBorderImage, 0, 0, thBorderImage.getWidth(), thBorderImage.getHeight(), 3, col * 5 + 0, top + height, 36);
        }
        // Side tiles run down from top. The right side is mirrored (transform 2) and anchored by
        // its top-right corner at Screen.width.
        byte countY = (byte) (height / 5);
        for (byte row = 0; row < countY; row++) {
            g.drawImage(lvBorderImage, 0, row * 5 + top, 20);
            g.drawRegion(lvBorderImage, 0, 0, lvBorderImage.getWidth(), lvBorderImage.getHeight(), 2, Screen.width, top + row * 5, 24);
        }
        beautyBorderImage = Collision.loadImage("/sys/new/sysBorder/beauty.png");
        // Corners go on last so they cover the edge tiles: the top pair from the corner image and
        // the bottom pair from lbc, each right-hand one mirrored.
        g.drawImage(beautyBorderImage, 0, top, 20);
        g.drawRegion(beautyBorderImage, 0, 0, beautyBorderImage.getWidth(), beautyBorderImage.getHeight(), 2, Screen.width, top, 24);
        g.drawImage(lbcBorderImage, 0, top + height, 36);
        g.drawRegion(lbcBorderImage, 0, 0, lbcBorderImage.getWidth(), lbcBorderImage.getHeight(), 2, Screen.width, top + height, 40);
    }

	/**
     * 绘制带花边的底框。
     */
    private void drawTiledBox(Graphics g, int x, int y, int w, int h) {
        // The eight tiles are loaded once per instance and then reused.
        if (borderTiles == null) {
            borderTiles = new Image[borderCount];
            for (int k = 0; k < borderCount; k++) {
                borderTiles[k] = Collision.loadImage(BorderResources.innerBorderPaths[k]);
            }
        }
        // A solid fill first, then 5-pixel edge tiles over it.
        g.setColor(8886883);
        g.fillRect(x, y, w, h);
        byte countX = (byte) (w / 5);
        // Top edge tiles hang down from y; bottom ones are anchored by their bottom on y + h.
        for (int k = 0; k < countX; k++, k = (byte) k) {
            g.drawImage(borderTiles[6], k * 5 + x, y, 20);
            g.drawImage(borderTiles[7], k * 5 + x, y + h, 36);
        }
        byte countY = (byte) (h / 5);
        // For each 5-pixel row: the left edge, a divider centred at w / 2 (anchor 17), and the
        // edge again with its top-right corner on x + w.
        for (byte row = 0; row < countY; row++) {
            g.drawImage(borderTiles[4], x, row * 5 + y, 20);
            g.drawImage(borderTiles[5], w / 2 + x, row * 5 + y, 17);
            g.drawRegion(borderTiles[4], 0, 0, borderTiles[4].getWidth(), borderTiles[4].getHeight(), 0, x + w, y + row * 5, 24);
        }
        // Corners and the two centre pieces are drawn last so they sit over the edge tiles. The
        // right corners are mirrored copies.
        g.drawImage(borderTiles[0], x, y, 20);
        g.drawRegion(borderTiles[0], 0, 0, borderTiles[0].getWidth(), borderTiles[0].getHeight(), 2, x + w, y, 24);
        g.drawImage(borderTiles[1], x, y + h, 36);
        g.drawRegion(borderTiles[1], 0, 0, borderTiles[1].getWidth(), borderTiles[1].getHeight(), 2, x + w, y + h, 40);
        g.drawImage(borderTiles[3], w / 2 + x, y, 17);
        g.drawImage(borderTiles[2], w / 2 + x, y + h, 33);
    }

	/**
     * 绘制图标，未缓存时按路径加载。
     */
    private static void drawNamedImage(Graphics g, Image image, String name, int x, int y, int anchor) {
        // Draws nothing when the path is null. A missing cached image is loaded from the path for
        // this call only and is not stored, so it is loaded again on the next frame. The image is
        // drawn centred (anchor 3).
        if (name != null) {
            g.drawImage(image == null ? Collision.loadImage(name) : image, x, y, 3);
        }
    }

	/**
     * 绘制角色技能界面。
     */
    private void drawSkillPanel(Graphics g, BattleUnit unit) {
        // Layout at width 240: the right tree starts at Screen.width / 2 + 22 = 142, columns are
        // 46 apart, five rows are visible and the box grows by 60. Other widths of at least 176
        // use 98, 32 and no growth, and leave slotRows as it was (3 unless changed).
        if (Screen.width >= 176 && Screen.width >= 176) {
            int shiftY;
            int shiftX;
            short panelWidth;
            int barW;
            if (Screen.width == 240) {
                charBaseX = 30;
                charBaseY = 10;
                infoBaseX = 0;
                infoBaseY = 20;
                statBaseX = 0;
                statBaseY = 30;
                slotRows = 5;
                slotRowsMax = 10;
                panelWidth = (short) (Screen.width / 2 + 22);
                shiftY = 60;
                shiftX = 46;
                barW = 30;
            } else {
                charBaseX = 0;
                charBaseY = 0;
                infoBaseX = 0;
                infoBaseY = 0;
                statBaseX = 0;
                statBaseY = 0;
                shiftY = 0;
                shiftX = 32;
                panelWidth = 98;
                barW = 22;
            }
            // The portrait first, then the skill points label and value, drawn with the origin
            // shifted 16 pixels right; the shift is undone straight after.
            if (unit.portrait != null) {
                g.drawImage(unit.portrait, charBaseX + 42, charBaseY + 17 - 7, 20);
            }
            g.translate(16, 0);
            if (GameMIDlet.settings.splitImages) {
                g.drawImage(nemuWord1Images[0], charBaseX + 42 + 25, charBaseY + 17 + 15, 20);
                Collision.drawNumbers(g, characters[selectedIndex].unspentPoints.skillPoints, charBaseX + 42 + 25 + 47, charBaseY + 17 + 15 + 0, whiteNumberImages, 6, 20);
            } else {
                g.drawRegion(nemuWords1Image, 0, 0, 37, 13, 0, charBaseX + 42 + 25, charBaseY + 17 + 15, 20);
                Collision.drawNumberImage(g, characters[selectedIndex].unspentPoints.skillPoints, charBaseX + 42 + 25 + 47, charBaseY + 17 + 15 + 0, whiteNumberImage, 6, 7, 20);
            }
            g.translate(-16, 0);
            // On screen 3 a blinking triangle next to the portrait shows that left and right
            // change the character.
            if (screenState == 3) {
                g.drawImage(triangleImage, charBaseX + 3 + 42 + characters[selectedIndex].portrait.getWidth() + blinkOffset, charBaseY + 17 - 7, 20);
            }
            short infoWidth = (short) (Screen.width - (infoBaseX + 11) * 2);
            fillPanel(g, infoBaseX + 11, infoBaseY + 50, infoWidth, Collision.lineHeight * 2 + 6);
            g.setColor(16777215);
            // On screen 4, subState 3 describes the highlighted skill of the current tree and
            // subState 4 asks for confirmation. The next level costs level + 1 points, so a level
            // 2 skill needs 3; with fewer points the prompt says 技能点不足！.
            if (screenState == 4) {
                StringBuffer buffer = new StringBuffer();
                if (subState == 3) {
                    if (skillSide == 1) {
                        String[] lines = Skill.describe(skillNodes[0][skillLeftIndex]);
                        buffer.append(lines[0] + lines[1]);
                    } else if (skillSide == 2) {
                        String[] lines = Skill.describe(skillNodes[1][skillRightIndex]);
                        buffer.append(lines[0] + lines[1]);
                    }
                } else if (subState == 4) {
                    if (skillSide == 1) {
                        if (characters[selectedIndex].unspentPoints.skillPoints >= skillNodes[0][skillLeftIndex].level + 1) {
                            buffer.append("升级[" + Skill.names[skillNodes[0][skillLeftIndex].id - 1] + "]？");
                            buffer.append("请确定！");
                        } else {
                            buffer.append("技能点不足！");
                        }
                    } else if (skillSide == 2) {
                        if (characters[selectedIndex].unspentPoints.skillPoints >= skillNodes[1][skillRightIndex].level + 1) {
                            buffer.append("升级[" + Skill.names[skillNodes[1][skillRightIndex].id - 1] + "]？");
                            buffer.append("请确定！");
                        } else {
                            buffer.append("技能点不足！");
                        }
                    }
                }
                drawTextBox(g, Collision.wrapLines(buffer.toString(), infoWidth - 2), infoBaseX + 15, infoBaseY + 17 + 34, infoWidth - 2, 10, 2, 16777215);
            }
            // Box behind both trees, shiftY + 102 tall (162 at width 240).
            short statPanelW = (short) (Screen.width - (statBaseX + 11) * 2);
            drawTiledBox(g, statBaseX + 11, statBaseY + 95, statPanelW, shiftY + 102);
            g.setColor(16711935);
            // Each tree shows slotRows rows of two skills. The skill in row r, column c is index
            // skillScroll + 2r + c of its tree, drawn at y 112 + 28r, with its level right-aligned
            // 26 pixels right of the icon. A null entry ends that row, and a skill image is loaded
            // on first draw and kept on the Skill.
            if (skillNodes != null) {
                for (int row = 0; row < slotRows; row++) {
                    for (int col = 0; col < 2; col++) {
                        if (skillNodes[0] != null && skillScroll + row * 2 + col < skillNodes[0].length) {
                            if (skillNodes[0][skillScroll + row * 2 + col] == null) {
                                break;
                            }
                            if (skillNodes[0][skillScroll + row * 2 + col].image == null) {
                                skillNodes[0][skillScroll + row * 2 + col].image = Collision.loadImage(skillNodes[0][skillScroll + row * 2 + col].imagePath);
                            }
                            g.drawImage(skillNodes[0][skillScroll + row * 2 + col].image, statBaseX + barW + shiftX * col, statBaseY + 112 + row * 28, 20);
                            if (GameMIDlet.settings.splitImages) {
                                Collision.drawNumbers(g, skillNodes[0][skillScroll + row * 2 + col].level, shiftX * col + (statBaseX + barW + 26), row * 28 + (statBaseY + 112 + 9), whiteNumberImages, 6, 24);
                            } else {
                                Collision.drawNumberImage(g, skillNodes[0][skillScroll + row * 2 + col].level, shiftX * col + (statBaseX + barW + 26), row * 28 + (statBaseY + 112 + 9), whiteNumberImage, 6, 7, 24);
                            }
                        }
                    }
                }
                // Same grid for the right tree, starting at panelWidth.
                for (int row = 0; row < slotRows; row++) {
                    for (int col = 0; col < 2; col++) {
                        if (skillNodes[1] != null && skillScroll + row * 2 + col < skillNodes[1].length) {
                            if (skillNodes[1][skillScroll + row * 2 + col] == null) {
                                break;
                            }
                            if (skillNodes[1][skillScroll + row * 2 + col].image == null) {
                                skillNodes[1][skillScroll + row * 2 + col].image = Collision.loadImage(skillNodes[1][skillScroll + row * 2 + col].imagePath);
                            }
                            g.drawImage(skillNodes[1][skillScroll + row * 2 + col].image, statBaseX + panelWidth + shiftX * col, statBaseY + 112 + row * 28, 20);
                            if (GameMIDlet.settings.splitImages) {
                                Collision.drawNumbers(g, skillNodes[1][skillScroll + row * 2 + col].level, shiftX * col + (statBaseX + panelWidth + 26), row * 28 + (statBaseY + 112 + 9), whiteNumberImages, 6, 24);
                            } else {
                                Collision.drawNumberImage(g, skillNodes[1][skillScroll + row * 2 + col].level, shiftX * col + (statBaseX + panelWidth + 26), row * 28 + (statBaseY + 112 + 9), whiteNumberImage, 6, 7, 24);
                            }
                        }
                    }
                }
            }
            // The outline marks the highlighted skill at row (index - skillScroll) / 2 and column
            // (index - skillScroll) % 2. For example, index 5 with skillScroll 2 sits in row 1,
            // column 1.
            if (screenState == 4) {
                if (skillSide == 1) {
                    byte rowIdx = (byte) ((skillLeftIndex - skillScroll) / 2);
                    byte colIdx = (byte) ((skillLeftIndex - skillScroll) % 2);
                    g.setColor(16711680);
                    g.drawRect(colIdx * shiftX + (statBaseX + barW), rowIdx * 28 + (statBaseY + 112), 16, 16);
                } else if (skillSide == 2) {
                    byte rowIdx = (byte) ((skillRightIndex - skillScroll) / 2);
                    byte colIdx = (byte) ((skillRightIndex - skillScroll) % 2);
                    g.setColor(16711680);
                    g.drawRect(colIdx * shiftX + (statBaseX + panelWidth), rowIdx * 28 + (statBaseY + 112), 16, 16);
                }
            }
        }
    }

	/**
     * 绘制角色顶部信息。
     */
    private void drawCharHeader(Graphics g, BattleUnit unit, int x, int y) {
        // Draws the portrait with the name centred under it, or the name alone at (x, y). Then
        // come the two bars, Screen.width - 122 wide (54 at width 176) and starting 35 pixels
        // right of x, and the three numbers of drawCharStats at Screen.width - 60.
        if (Screen.width >= 176 && Screen.width >= 176) {
            if (unit.portrait != null) {
                g.drawImage(unit.portrait, x, y + 3, 20);
                Collision.drawText(g, unit.name, x + unit.portrait.getWidth() / 2, unit.portrait.getHeight() + (y + 3), 14902310, 16777215, 17);
            } else {
                Collision.drawText(g, unit.name, x, y, 14902310, 16777215, 20);
            }
            if (GameMIDlet.settings.splitImages) {
                drawBarWithImages(g, unit, whiteNumberImages, Screen.width - 122, x + 35, y + 20);
            } else {
                drawBarWithImage(g, unit, whiteNumberImage, Screen.width - 122, x + 35, y + 20);
            }
            drawCharStats(g, unit, Screen.width - 60, y + 3);
        }
    }

	/**
     * 以整张数字图绘制生命/魔法条及数值。
     */
    public static void drawBarWithImage(Graphics g, BattleUnit unit, Image digits, int width, int x, int y) {
        // Fill lengths scale the current value to the inner width with integer division. For
        // stats[3] = 30 of stats[33] = 120 in a 54-pixel bar, the fill is 30 * 52 / 120 = 13
        // pixels. The maximums stats[33] and stats[34] are divisors and must be non-zero.
        short barW = (short) (unit.stats[3] * (width - 2) / unit.stats[33]);
        short barW2 = (short) (unit.stats[5] * (width - 2) / unit.stats[34]);
        int y1 = y + 8;
        int y2 = y + 21;
        g.setColor(3539200);
        // Two short diagonal strokes in the middle of each number line separate the current and
        // maximum values.
        g.drawLine(width / 2 + x - 2, y + 6, width / 2 + x + 2, y + 2);
        g.drawLine(width / 2 + x - 2, y + 19, width / 2 + x + 2, y + 15);
        g.setColor(5709583);
        // Each bar is a 3-pixel frame with a two-line track inside. The coloured fill is drawn
        // over the track only for a positive length, so a value of 0 leaves the track empty.
        g.fillRect(x, y1, width, 3);
        g.fillRect(x, y2, width, 3);
        g.setColor(9830400);
        g.drawLine(x + 1, y1 + 1, x + 1 + width - 2, y1 + 1);
        g.drawLine(x + 1, y1 + 2, x + 1 + width - 2, y1 + 2);
        g.setColor(2509969);
        g.drawLine(x + 1, y2 + 1, x + 1 + width - 2, y2 + 1);
        g.drawLine(x + 1, y2 + 2, x + 1 + width - 2, y2 + 2);
        if (barW > 0) {
            g.setColor(16764108);
            g.drawLine(x + 1, y1 + 1, x + 1 + barW, y1 + 1);
            g.setColor(16742006);
            g.drawLine(x + 1, y1 + 2, barW + (x + 1), y1 + 2);
        }
        if (barW2 > 0) {
            g.setColor(14543359);
            g.drawLine(x + 1, y2 + 1, x + 1 + barW2, y2 + 1);
            g.setColor(10469887);
            g.drawLine(x + 1, y2 + 2, barW2 + (x + 1), y2 + 2);
        }
        // Current values end 3 pixels left of the middle and maximums at the right end, both
        // right-aligned (anchor 24). The second pair is 13 pixels lower.
        Collision.drawNumberImage(g, unit.stats[3], width / 2 + x - 3, y, digits, 6, 7, 24);
        Collision.drawNumberImage(g, unit.stats[33], x + width, y, digits, 6, 7, 24);
        Collision.drawNumberImage(g, unit.stats[5], width / 2 + x - 3, y + 13, digits, 6, 7, 24);
        Collision.drawNumberImage(g, unit.stats[34], x + width, y + 13, digits, 6, 7, 24);
    }

	/**
     * 以数字图集绘制当前与最大生命/魔法。
     */
    public static void drawBarWithImages(Graphics g, BattleUnit unit, Image[] digits, int width, int x, int y) {
        // Same bars and numbers as drawBarWithImage, with the digits taken from separate frames
        // instead of one strip.
        short barW = (short) (unit.stats[3] * (width - 2) / unit.stats[33]);
        short barW2 = (short) (unit.stats[5] * (width - 2) / unit.stats[34]);
        int y1 = y + 8;
        int y2 = y + 21;
        g.setColor(3539200);
        g.drawLine(width / 2 + x - 2, y + 6, width / 2 + x + 2, y + 2);
        g.drawLine(width / 2 + x - 2, y + 19, width / 2 + x + 2, y + 15);
        g.setColor(5709583);
        g.fillRect(x, y1, width, 3);
        g.fillRect(x, y2, width, 3);
        g.setColor(9830400);
        g.drawLine(x + 1, y1 + 1, x + 1 + width - 2, y1 + 1);
        g.drawLine(x + 1, y1 + 2, x + 1 + width - 2, y1 + 2);
        g.setColor(2509969);
        g.drawLine(x + 1, y2 + 1, x + 1 + width - 2, y2 + 1);
        g.drawLine(x + 1, y2 + 2, x + 1 + width - 2, y2 + 2);
        if (barW > 0) {
            g.setColor(16764108);
            g.drawLine(x + 1, y1 + 1, x + 1 + barW, y1 + 1);
            g.setColor(16742006);
            g.drawLine(x + 1, y1 + 2, barW + (x + 1), y1 + 2);
        }
        if (barW2 > 0) {
            g.setColor(14543359);
            g.drawLine(x + 1, y2 + 1, x + 1 + barW2, y2 + 1);
            g.setColor(10469887);
            g.drawLine(x + 1, y2 + 2, barW2 + (x + 1), y2 + 2);
        }
        Collision.drawNumbers(g, unit.stats[3], width / 2 + x - 3, y, digits, 6, 24);
        Collision.drawNumbers(g, unit.stats[33], x + width, y, digits, 6, 24);
        Collision.drawNumbers(g, unit.stats[5], width / 2 + x - 3, y + 13, digits, 6, 24);
        Collision.drawNumbers(g, unit.stats[34], x + width, y + 13, digits, 6, 24);
    }

	/**
     * 绘制多行说明框，超过两行时逐行向上滚动。
     */
    private static void drawTextBox(Graphics g, String[] lines, int x, int y, int w, int pauseTicks, int gap, int color) {
        // Shows two lines at a time. With more than two, the text pauses for pauseTicks ticks, then
        // moves up one pixel every 3 ticks until a full line has passed, and wraps back to the
        // first line at the end.
        g.setClip(x, y, w, Collision.lineHeight * 2);
        // The scroll counters are static and shared by every text box, which is why callers reset
        // them with resetScrollState whenever the shown text changes. Example with line height 12
        // and pauseTicks 30: movement starts after 30 calls, the offset grows each time the tick
        // count is a multiple of 3, and the first line has moved out after about 66 calls.
        if (2 < lines.length) {
            scrollTimer++;
            if (!scrollPause) {
                if (scrollTimer >= pauseTicks) {
                    scrollPause = true;
                }
            } else {
                if (scrollTimer % 3 == 0) {
                    scrollOffset++;
                }
                if (scrollOffset >= Collision.lineHeight) {
                    scrollPause = false;
                    scrollLine++;
                    scrollOffset = 0;
                    scrollTimer = 0;
                    if (scrollLine == lines.length) {
                        scrollLine = 0;
                    }
                }
            }
        }
        g.setColor(color);
        // Lines before scrollLine are skipped, and the clip set above hides everything below the
        // two-line window.
        for (int line = scrollLine; line < lines.length; line++) {
            g.drawString(lines[line], x, Collision.lineHeight * (line - scrollLine) + y - scrollOffset, 20);
        }
        // Leaves white as the current colour and restores a full-screen clip for the caller.
        g.setColor(16777215);
        g.setClip(0, 0, Screen.width, Screen.height);
    }

	/**
     * 把临时加点提交到角色属性。
     */
    public static void applyBonuses(BattleUnit[] units) {
        // Commits the pending points of every unit, not only the selected one. A to D go to stats
        // 23 to 26 and E to H to stats 11 to 14, then Screen.refreshStats is called for the unit
        // and the counters return to 0. With the step sizes from moveRight, one point on row 2
        // adds 1 to stats[25] and 5 to stats[13].
        for (int k = 0; k < units.length; k++) {
            units[k].stats[23] += units[k].pendingA;
            units[k].stats[24] += units[k].pendingB;
            units[k].stats[25] += units[k].pendingC;
            units[k].stats[26] += units[k].pendingD;
            units[k].stats[11] += units[k].pendingE;
            units[k].stats[12] += units[k].pendingF;
            units[k].stats[13] += units[k].pendingG;
            units[k].stats[14] += units[k].pendingH;
            Screen.refreshStats(units[k]);
            units[k].pendingA = 0;
            units[k].pendingB = 0;
            units[k].pendingC = 0;
            units[k].pendingD = 0;
            units[k].pendingE = 0;
            units[k].pendingF = 0;
            units[k].pendingG = 0;
            units[k].pendingH = 0;
        }
    }

	/**
     * 按序号处理角色后重新计算属性。
     */
    public static void applyBonusesAt(BattleUnit[] units, int index) {
        // Hands the work to Screen.applyBonusesAt, then calls Screen.clampHpMp on the whole array.
        Screen.applyBonusesAt(units, index);
        Screen.clampHpMp(units);
    }

	/**
     * 统计商店每件商品在背包中的持有数量。
     */
    private void countHeldShopItems(short[][] items) {
        // For item shops, heldCounts holds the held quantity from goods. For equipment shops, it
        // counts matching ids in the slot list for the item's group (groups are 1-based). Other
        // shop types leave every value at 0.
        if (items != null) {
            heldCounts = new short[items.length];
            if (shopType == 1) {
                for (int k = 0; k < items.length; k++) {
                    for (int col = 0; Screen.goods != null && col < Screen.goods.length; col++) {
                        if (Screen.goods[col][0] == items[k][0]) {
                            heldCounts[k] = Screen.goods[col][1];
                        }
                    }
                }
            } else if (shopType == 3) {
                heldCounts = new short[items.length];
                for (int k = 0; k < items.length; k++) {
                    int count = 0;
                    // Unit.groups gives a 1-based group for each 1-based id, so an id in group 3
                    // is counted in Screen.equipSlots[2]. Every matching entry there adds one.
                    for (int m = 0; Screen.equipSlots != null && Screen.equipSlots[Unit.groups[items[k][0] - 1] - 1] != null && m < Screen.equipSlots[Unit.groups[items[k][0] - 1] - 1].length; m++) {
                        if (Screen.equipSlots[Unit.groups[items[k][0] - 1] - 1][m] == items[k][0]) {
                            count++;
                            count = (short) count;
                        }
                    }
                    heldCounts[k] = (short) count;
                }
            }
        }
    }

	/**
     * 加载角色头像。
     */
    private static void loadPortraits() {
        // Loads only portraits that are not already set. They stay on the BattleUnit, so later
        // menus reuse them.
        for (int k = 0; characters != null && k < characters.length; k++) {
            if (characters[k].portrait == null) {
                characters[k].portrait = Collision.loadImage(characters[k].imagePath);
            }
        }
    }

	/**
     * 按装备页签重建背包显示列表。
     */
    private static void buildEquipList() {
        // equipFilter 1 collects slot 6, 2 collects slots 0, 1 and 2, and 3 collects slots 3, 4, 5
        // and 7 of Screen.equipObjects. By the equipment screen's slot names, these are the
        // weapon; the hat, clothes and shoes; and the four jewellery slots. The list starts as
        // null and is only grown by Collision.appendUnit.
        int idx = 0;
        bagItems = null;
        switch (equipFilter) {
            case 1:
                if (Screen.equipObjects[6] != null) {
                    for (; idx < Screen.equipObjects[6].length; idx++) {
                        bagItems = Collision.appendUnit(bagItems, Screen.equipObjects[6][idx]);
                    }
                }
                break;
            case 2:
                if (Screen.equipObjects[0] != null) {
                    for (int col = 0; col < Screen.equipObjects[0].length; col++) {
                        bagItems = Collision.appendUnit(bagItems, Screen.equipObjects[0][col]);
                    }
                }
                if (Screen.equipObjects[1] != null) {
                    for (int col = 0; col < Screen.equipObjects[1].length; col++) {
                        bagItems = Collision.appendUnit(bagItems, Screen.equipObjects[1][col]);
                    }
                }
                if (Screen.equipObjects[2] != null) {
                    for (; idx < Screen.equipObjects[2].length; idx++) {
                        bagItems = Collision.appendUnit(bagItems, Screen.equipObjects[2][idx]);
                    }
                }
                break;
            case 3:
                if (Screen.equipObjects[3] != null) {
                    for (int col = 0; col < Screen.equipObjects[3].length; col++) {
                        bagItems = Collision.appendUnit(bagItems, Screen.equipObjects[3][col]);
                    }
                }
                if (Screen.equipObjects[4] != null) {
                    for (int col = 0; col < Screen.equipObjects[4].length; col++) {
                        bagItems = Collision.appendUnit(bagItems, Screen.equipObjects[4][col]);
                    }
                }
                if (Screen.equipObjects[5] != null) {
                    for (int col = 0; col < Screen.equipObjects[5].length; col++) {
                        bagItems = Collision.appendUnit(bagItems, Screen.equipObjects[5][col]);
                    }
                }
                if (Screen.equipObjects[7] != null) {
                    for (; idx < Screen.equipObjects[7].length; idx++) {
                        bagItems = Collision.appendUnit(bagItems, Screen.equipObjects[7][idx]);
                    }
                }
                break;
            default:
                break;
        }
    }

	/**
     * 绘制顶部页签。
     */
    private void drawPageButtons(Graphics g, int layoutWidth) {
        // A layout width of 176 or more uses six fixed tabs, anything less uses the paged
        // four-tab layout.
        if (layoutWidth >= 176) {
            // Only screens 1 to 9 draw the bar here, and the six plain icons are drawn only while
            // screen 1 is ready.
            if (screenState > 0 && screenState <= 9) {
                if (ready && screenState == 1) {
                    for (int k = 0; k < 6; k++) {
                        // The free space is split into seven equal gaps. At width 176, (176 - 138)
                        // / 7 = 5, so icon k starts at 5 * (k + 1) + 23 * k.
                        int step = (Screen.width - 138) / 7;
                        if (GameMIDlet.settings.splitImages) {
                            g.drawImage(commandMenuImages[k], step * (k + 1) + k * 23, 4, 20);
                        } else {
                            g.drawRegion(commandMenuImage, k * 23, 0, 23, 12, 0, step * (k + 1) + k * 23, 4, 20);
                        }
                    }
                }
                // The selected icon of command cursorIndex is drawn over the plain one at the same
                // x, using cell cursorIndex - 1.
                if (tradeMode == 1 && menuLevel == 1) {
                    int step = (Screen.width - 138) / 7;
                    switch (cursorIndex) {
                        case 1:
                            if (GameMIDlet.settings.splitImages) {
                                g.drawImage(commandSelectImages[0], step, 4, 20);
                                break;
                            } else {
                                g.drawRegion(commandSelectImage, 0, 0, 23, 12, 0, step, 4, 20);
                                break;
                            }
                        case 2:
                            if (GameMIDlet.settings.splitImages) {
                                g.drawImage(commandSelectImages[1], step * 2 + 23, 4, 20);
                                break;
                            } else {
                                g.drawRegion(commandSelectImage, 23, 0, 23, 12, 0, step * 2 + 23, 4, 20);
                                break;
                            }
                        case 3:
                            if (GameMIDlet.settings.splitImages) {
                                g.drawImage(commandSelectImages[2], step * 3 + 46, 4, 20);
                                break;
                            } else {
                                g.drawRegion(commandSelectImage, 46, 0, 23, 12, 0, step * 3 + 46, 4, 20);
                                break;
                            }
                        case 4:
                            if (GameMIDlet.settings.splitImages) {
                                g.drawImage(commandSelectImages[3], step * 4 + 69, 4, 20);
                                break;
                            } else {
                                g.drawRegion(commandSelectImage, 69, 0, 23, 12, 0, step * 4 + 69, 4, 20);
                                break;
                            }
                        case 5:
                            if (GameMIDlet.settings.splitImages) {
                                g.drawImage(commandSelectImages[4], step * 5 + 92, 4, 20);
                                break;
                            } else {
                                g.drawRegion(commandSelectImage, 92, 0, 23, 12, 0, step * 5 + 92, 4, 20);
                                break;
                            }
                        case 6:
                            if (GameMIDlet.settings.splitImages) {
                                g.drawImage(commandSelectImages[5], step * 6 + 115, 4, 20);
                                break;
                            } else {
                                g.drawRegion(commandSelectImage, 115, 0, 23, 12, 0, step * 6 + 115, 4, 20);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        } else if (screenState == 1) {
            if (ready && screenState == 1) {
                // Narrow layout: four icons starting at pageStart, with five gaps of (width - 102)
                // / 5. At width 128 a gap is 5, so the icon in page slot p starts at 5 * (p + 1) +
                // 5 + 23 * p.
                for (int item = pageStart; item < pageStart + 4; item++) {
                    int step = (Screen.width - 10 - 92) / 5;
                    if (GameMIDlet.settings.splitImages) {
                        g.drawImage(commandMenuImages[item], step * (item - pageStart + 1) + 5 + (item - pageStart) * 23, 4, 20);
                    } else {
                        g.drawRegion(commandMenuImage, item * 23, 0, 23, 12, 0, step * (item - pageStart + 1) + 5 + (item - pageStart) * 23, 4, 20);
                    }
                }
            }
            if (tradeMode == 1 && menuLevel == 1) {
                int step = (Screen.width - 10 - 92) / 5;
                // The highlight position comes from cursorIndex - pageStart, the cursor's slot on
                // the page.
                switch (cursorIndex) {
                    case 1:
                        if (GameMIDlet.settings.splitImages) {
                            g.drawImage(commandSelectImages[0], step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        } else {
                            g.drawRegion(commandSelectImage, 0, 0, 23, 12, 0, step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        }
                    case 2:
                        if (GameMIDlet.settings.splitImages) {
                            g.drawImage(commandSelectImages[1], step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        } else {
                            g.drawRegion(commandSelectImage, 23, 0, 23, 12, 0, step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        }
                    case 3:
                        if (GameMIDlet.settings.splitImages) {
                            g.drawImage(commandSelectImages[2], step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        } else {
                            g.drawRegion(commandSelectImage, 46, 0, 23, 12, 0, step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        }
                    case 4:
                        if (GameMIDlet.settings.splitImages) {
                            g.drawImage(commandSelectImages[3], step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        } else {
                            g.drawRegion(commandSelectImage, 69, 0, 23, 12, 0, step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        }
                    case 5:
                        if (GameMIDlet.settings.splitImages) {
                            g.drawImage(commandSelectImages[4], step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        } else {
                            g.drawRegion(commandSelectImage, 92, 0, 23, 12, 0, step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        }
                    case 6:
                        if (GameMIDlet.settings.splitImages) {
                            g.drawImage(commandSelectImages[5], step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        } else {
                            g.drawRegion(commandSelectImage, 115, 0, 23, 12, 0, step * (cursorIndex - pageStart) + 5 + (cursorIndex - pageStart - 1) * 23, 4, 20);
                            break;
                        }
                    default:
                        break;
                }
            }
            // Blinking page arrows: one at the left while pageStart > 0, and one at the right
            // while commands lie beyond the four shown.
            if (pageStart > 0) {
                if (GameMIDlet.settings.splitImages) {
                    g.drawImage(arrowImages[3], blinkOffset + 0, 4, 20);
                } else {
                    g.drawRegion(arrowImage, 0, 0, 11, 7, 6, blinkOffset + 0, 4, 20);
                }
            }
            if (pageStart + 4 < 6) {
                if (GameMIDlet.settings.splitImages) {
                    g.drawImage(arrowImages[2], Screen.width - blinkOffset, 4, 24);
                } else {
                    g.drawRegion(arrowImage, 0, 0, 11, 7, 5, Screen.width - blinkOffset, 4, 24);
                }
            }
        }
    }

	/**
     * 绘制装备槽方框。
     */
    private static void drawSlotBox(Graphics g, int x, int y, int h) {
        // Always a 19 x 19 filled box with an outline at (x, y).
        g.setColor(9410267);
        g.fillRect(x, y, 19, 19);
        g.setColor(11949);
        g.drawRect(x, y, 19, 19);
    }

	/**
     * 绘制两端圆头的长条框。
     */
    private void drawSlotFrame(Graphics g, int x, int y, int w, int h) {
        // Draws a strip 145 x 26 pixels: rounded caps from ell at both ends (the right one
        // mirrored), a fill between them, and 5-pixel edge tiles along the top (turned 180
        // degrees) and the bottom. A 10-pixel cap leaves 125 pixels, which takes 25 tiles.
        if (ellImage == null) {
            ellImage = Collision.loadImage("/sys/new/ell.png");
        }
        if (elbImage == null) {
            elbImage = Collision.loadImage("/sys/new/elb.png");
        }
        byte capW = (byte) ellImage.getWidth();
        g.setColor(8089154);
        g.fillRect(x + capW, y, 145 - capW * 2, 26);
        byte segs = (byte) ((145 - capW * 2) / 5);
        for (int k = 0; k < segs; k++) {
            g.drawRegion(elbImage, 0, 0, elbImage.getWidth(), elbImage.getHeight(), 3, k * 5 + (x + capW), y, 20);
            g.drawImage(elbImage, x + capW + k * 5, y + 26, 36);
        }
        g.drawImage(ellImage, x, y, 20);
        g.drawRegion(ellImage, 0, 0, ellImage.getWidth(), ellImage.getHeight(), 2, x + 145, y, 24);
    }

	/**
     * 绘制装备界面：装备槽、属性与更换预览。
     */
    private void drawEquipPanel(Graphics g, BattleUnit unit) {
        if (Screen.width >= 176 && Screen.width >= 176) {
            short halfW = (short) (slotGap / 2);
            // Width 240 spreads the slots and moves the lower panels down; other widths of at
            // least 176 use the compact values.
            if (Screen.width == 240) {
                slotGap = 10;
                topOffset = 30;
                charPanelX = 16;
                charPanelY = 50;
                equipX = 36;
                equipY = 70;
                equipDescX = 0;
                equipDescY = 90;
            } else {
                slotGap = 5;
                topOffset = 0;
                charPanelX = 0;
                charPanelY = 0;
                equipX = 0;
                equipY = 0;
                equipDescX = 0;
                equipDescY = 0;
            }
            short centerX = (short) (Screen.width >> 1);
            int portraitShift;
            // The portrait moves 2 pixels left while the character is being chosen.
            if (subState == 8) {
                portraitShift = 2;
            } else {
                portraitShift = 0;
            }
            if (unit.portrait != null) {
                g.drawImage(unit.portrait, centerX - portraitShift, topOffset + 2 + 4 + 10, 17);
            }
            // The eight boxes form a ring around the portrait. Slots 0, 1 and 2 run down the left
            // column, 3 and 4 lie along the bottom between the columns, and 7, 6 and 5 run down
            // the right column, so slot 7 faces slot 0 at the top.
            drawSlotBox(g, centerX - halfW - 22 - slotGap - 22, topOffset + 2 + 10, 19);
            drawSlotBox(g, centerX - halfW - 22 - slotGap - 22, topOffset + 2 + 22 + 2 + 10, 19);
            drawSlotBox(g, centerX - halfW - 22 - slotGap - 22, topOffset + 2 + 48 + 10, 19);
            drawSlotBox(g, centerX - halfW - 22, topOffset + 2 + 48 + 10, 19);
            drawSlotBox(g, centerX + halfW, topOffset + 2 + 48 + 10, 19);
            drawSlotBox(g, centerX + halfW + 20 + slotGap, topOffset + 2 + 48 + 10, 19);
            drawSlotBox(g, centerX + halfW + 20 + slotGap, topOffset + 2 + 24 + 10, 19);
            drawSlotBox(g, centerX + halfW + 20 + slotGap, topOffset + 2 + 10, 19);
            // While a slot is being chosen, the select box sits 4 pixels left of and 2 above that
            // slot's box.
            if (subState == 9) {
                switch (equipSlot) {
                    case 0:
                        g.drawImage(selectBoxImage, centerX - halfW - 22 - slotGap - 22 - 4, topOffset + 12 - 2, 20);
                        break;
                    case 1:
                        g.drawImage(selectBoxImage, centerX - halfW - 22 - slotGap - 22 - 4, topOffset + 36 - 2, 20);
                        break;
                    case 2:
                        g.drawImage(selectBoxImage, centerX - halfW - 22 - slotGap - 22 - 4, topOffset + 60 - 2, 20);
                        break;
                    case 3:
                        g.drawImage(selectBoxImage, centerX - halfW - 22 - 4, topOffset + 60 - 2, 20);
                        break;
                    case 4:
                        g.drawImage(selectBoxImage, centerX + halfW - 4, topOffset + 60 - 2, 20);
                        break;
                    case 5:
                        g.drawImage(selectBoxImage, centerX + halfW + 20 + slotGap - 4, topOffset + 60 - 2, 20);
                        break;
                    case 6:
                        g.drawImage(selectBoxImage, centerX + halfW + 20 + slotGap - 4, topOffset + 36 - 2, 20);
                        break;
                    case 7:
                        g.drawImage(selectBoxImage, centerX + halfW + 20 + slotGap - 4, topOffset + 12 - 2, 20);
                        break;
                    default:
                        break;
                }
            }
            // Worn items are drawn centred in their boxes. The 1-based typeId indexes the icon
            // caches and paths.
            if (unit.equips[0] != null) {
                drawNamedImage(g, Unit.icons[unit.equips[0].typeId - 1], Unit.iconPaths[unit.equips[0].typeId - 1], centerX - halfW - 22 - slotGap - 22 + 10, topOffset + 2 + 10 + 10, 3);
            }
            if (unit.equips[1] != null) {
                drawNamedImage(g, Unit.icons[unit.equips[1].typeId - 1], Unit.iconPaths[unit.equips[1].typeId - 1], centerX - halfW - 22 - slotGap - 22 + 10, topOffset + 2 + 22 + 2 + 10 + 10, 3);
            }
            if (unit.equips[2] != null) {
                drawNamedImage(g, Unit.icons[unit.equips[2].typeId - 1], Unit.iconPaths[unit.equips[2].typeId - 1], centerX - halfW - 22 - slotGap - 22 + 10, topOffset + 2 + 48 + 10 + 10, 3);
            }
            if (unit.equips[3] != null) {
                drawNamedImage(g, Unit.icons[unit.equips[3].typeId - 1], Unit.iconPaths[unit.equips[3].typeId - 1], centerX - halfW - 22 + 10, topOffset + 2 + 48 + 10 + 10, 3);
            }
            if (unit.equips[4] != null) {
                drawNamedImage(g, Unit.icons[unit.equips[4].typeId - 1], Unit.iconPaths[unit.equips[4].typeId - 1], centerX + halfW + 10, topOffset + 2 + 48 + 10 + 10, 3);
            }
            if (unit.equips[5] != null) {
                drawNamedImage(g, Unit.icons[unit.equips[5].typeId - 1], Unit.iconPaths[unit.equips[5].typeId - 1], centerX + halfW + 20 + slotGap + 10, topOffset + 2 + 48 + 10 + 10, 3);
            }
            if (unit.equips[6] != null) {
                drawNamedImage(g, Unit.icons[unit.equips[6].typeId - 1], Unit.iconPaths[unit.equips[6].typeId - 1], centerX + halfW + 20 + slotGap + 10, topOffset + 2 + 24 + 10 + 10, 3);
            }
            if (unit.equips[7] != null) {
                drawNamedImage(g, Unit.icons[unit.equips[7].typeId - 1], Unit.iconPaths[unit.equips[7].typeId - 1], centerX + halfW + 20 + slotGap + 10, topOffset + 2 + 10 + 10, 3);
            }
            // subState 8 puts a blinking triangle by the portrait; subState 10 outlines the slot
            // whose item is being replaced.
            if (subState == 8) {
                g.drawImage(triangleImage, centerX - portraitShift + 3 + (unit.portrait.getWidth() >> 1) + blinkOffset, topOffset + 2 + 4 + 10, 20);
            } else if (subState == 10) {
                g.setColor(16711680);
                switch (equipSlot) {
                    case 0:
                        g.drawRect(centerX - halfW - 22 - slotGap - 22, topOffset + 2 + 10, 19, 19);
                        break;
                    case 1:
                        g.drawRect(centerX - halfW - 22 - slotGap - 22, topOffset + 2 + 22 + 2 + 10, 19, 19);
                        break;
                    case 2:
                        g.drawRect(centerX - halfW - 22 - slotGap - 22, topOffset + 2 + 48 + 10, 19, 19);
                        break;
                    case 3:
                        g.drawRect(centerX - halfW - 22, topOffset + 2 + 48 + 10, 19, 19);
                        break;
                    case 4:
                        g.drawRect(centerX + halfW, topOffset + 2 + 48 + 10, 19, 19);
                        break;
                    case 5:
                        g.drawRect(centerX + halfW + 20 + slotGap, topOffset + 2 + 48 + 10, 19, 19);
                        break;
                    case 6:
                        g.drawRect(centerX + halfW + 20 + slotGap, topOffset + 2 + 24 + 10, 19, 19);
                        break;
                    case 7:
                        g.drawRect(centerX + halfW + 20 + slotGap, topOffset + 2 + 10, 19, 19);
                        break;
                    default:
                        break;
                }
            }
            // Four labels, words 6, 7, 4 and 5. In the strip, word n is the region at x = 25 * n,
            // so both branches show the same words.
            if (GameMIDlet.settings.splitImages) {
                g.drawImage(nemuWordImages[6], charPanelX + 20, charPanelY + 74 + 10, 20);
                g.drawImage(nemuWordImages[7], charPanelX + 20, charPanelY + 74 + 10 + 14, 20);
                g.drawImage(nemuWordImages[4], charPanelX + 20, charPanelY + 74 + 10 + 28, 20);
                g.drawImage(nemuWordImages[5], charPanelX + centerX + 6, charPanelY + 74 + 10 + 28, 20);
            } else {
                g.drawRegion(nemuWordsImage, 150, 0, 25, 13, 0, charPanelX + 20, charPanelY + 74 + 10, 20);
                g.drawRegion(nemuWordsImage, 175, 0, 25, 13, 0, charPanelX + 20, charPanelY + 74 + 10 + 14, 20);
                g.drawRegion(nemuWordsImage, 100, 0, 25, 13, 0, charPanelX + 20, charPanelY + 74 + 10 + 28, 20);
                g.drawRegion(nemuWordsImage, 125, 0, 25, 13, 0, charPanelX + centerX + 6, charPanelY + 74 + 10 + 28, 20);
            }
            // Slash strokes between the current and maximum values on the first two lines.
            g.setColor(3539200);
            g.drawLine(charPanelX + 16 + 20 + 50, charPanelY + 7 + 74 + 10 + 6, charPanelX + 4 + 16 + 20 + 50, charPanelY + 74 + 10 + 6);
            g.drawLine(charPanelX + 16 + 20 + 50, charPanelY + 7 + 74 + 10 + 6 + 14, charPanelX + 4 + 16 + 20 + 50, charPanelY + 74 + 10 + 6 + 14);
            g.setColor(0);
            if (GameMIDlet.settings.splitImages) {
                Collision.drawNumbers(g, unit.stats[3], charPanelX + 20 + 60, charPanelY + 74 + 10 + 6, whiteNumberImages, 6, 24);
                Collision.drawNumbers(g, unit.getMaxHp(), charPanelX + 20 + 20 + 60, charPanelY + 74 + 10 + 6, whiteNumberImages, 6, 20);
                Collision.drawNumbers(g, unit.stats[5], charPanelX + 20 + 60, charPanelY + 74 + 10 + 6 + 14, whiteNumberImages, 6, 24);
                Collision.drawNumbers(g, unit.getMaxMp(), charPanelX + 20 + 20 + 60, charPanelY + 74 + 10 + 6 + 14, whiteNumberImages, 6, 20);
                Collision.drawNumbers(g, unit.getLoadA(), charPanelX + 20 + 60, charPanelY + 74 + 10 + 6 + 28, whiteNumberImages, 6, 24);
                Collision.drawNumbers(g, unit.getLoadB(), charPanelX + centerX + 6 + 60, charPanelY + 74 + 10 + 6 + 28, whiteNumberImages, 6, 24);
            } else {
                Collision.drawNumberImage(g, unit.stats[3], charPanelX + 20 + 60, charPanelY + 74 + 10 + 6, whiteNumberImage, 6, 7, 24);
                Collision.drawNumberImage(g, unit.getMaxHp(), charPanelX + 20 + 20 + 60, charPanelY + 74 + 10 + 6, whiteNumberImage, 6, 7, 20);
                Collision.drawNumberImage(g, unit.stats[5], charPanelX + 20 + 60, charPanelY + 74 + 10 + 6 + 14, whiteNumberImage, 6, 7, 24);
                Collision.drawNumberImage(g, unit.getMaxMp(), charPanelX + 20 + 20 + 60, charPanelY + 74 + 10 + 6 + 14, whiteNumberImage, 6, 7, 20);
                Collision.drawNumberImage(g, unit.getLoadA(), charPanelX + 20 + 60, charPanelY + 74 + 10 + 6 + 28, whiteNumberImage, 6, 7, 24);
                Collision.drawNumberImage(g, unit.getLoadB(), charPanelX + centerX + 6 + 60, charPanelY + 74 + 10 + 6 + 28, whiteNumberImage, 6, 7, 24);
            }
            // Preview for subState 10. delta1 to delta4 are the maximum and load bonuses of the
            // worn item, or 0 when the slot is empty. Choosing index -1 shows their loss; choosing
            // a candidate shows candidate minus worn, so a worn +20 and a candidate +35 on the
            // first bonus give dD = 15.
            if (subState == 10) {
                short delta1 = 0;
                short delta2 = 0;
                short delta3 = 0;
                short delta4 = 0;
                if (unit.equips[equipSlot] != null) {
                    delta1 = (short) unit.equips[equipSlot].getMaxHpBonus();
                }
                if (unit.equips[equipSlot] != null) {
                    delta2 = (short) unit.equips[equipSlot].getMaxMpBonus();
                }
                if (unit.equips[equipSlot] != null) {
                    delta3 = (short) unit.equips[equipSlot].getLoadABonus();
                }
                if (unit.equips[equipSlot] != null) {
                    delta4 = (short) unit.equips[equipSlot].getLoadBBonus();
                }
                short dA;
                short dB;
                short dC;
                short dD;
                if (equipChooseIndex == -1) {
                    dA = (short) -delta4;
                    dB = (short) -delta3;
                    dC = (short) -delta2;
                    dD = (short) -delta1;
                } else if (equipObjects[equipSlot][equipChooseIndex] != null) {
                    Unit chosen = equipObjects[equipSlot][equipChooseIndex];
                    short newMaxHp = (short) chosen.getMaxHpBonus();
                    short newMaxMp = (short) chosen.getMaxMpBonus();
                    short newLoadA = (short) chosen.getLoadABonus();
                    dA = (short) ((short) chosen.getLoadBBonus() - delta4);
                    dB = (short) (newLoadA - delta3);
                    dC = (short) (newMaxMp - delta2);
                    dD = (short) (newMaxHp - delta1);
                } else {
                    dA = 0;
                    dB = 0;
                    dC = 0;
                    dD = 0;
                }
                // Non-zero changes are drawn right-aligned beside the matching values. Positive
                // ones get the plus cell, placed digitCount * 7 pixels left of the number's right
                // edge.
                if (GameMIDlet.settings.splitImages) {
                    if (dD != 0) {
                        if (dD > 0) {
                            g.drawImage(addDelImages[0], charPanelX + 20 + 20 + 100 - Collision.digitCount(dD) * 7, charPanelY + 74 + 10 - 1, 24);
                        }
                        Collision.drawNumbers(g, dD, charPanelX + 20 + 20 + 100, charPanelY + 74 + 10 - 1, redNumberImages, 6, 24);
                    }
                    if (dC != 0) {
                        if (dC > 0) {
                            g.drawImage(addDelImages[0], charPanelX + 20 + 20 + 100 - Collision.digitCount(dC) * 7, charPanelY + 74 + 10 - 1 + 14, 24);
                        }
                        Collision.drawNumbers(g, dC, charPanelX + 20 + 20 + 100, charPanelY + 74 + 10 - 1 + 14, redNumberImages, 6, 24);
                    }
                    if (dB != 0) {
                        if (dB > 0) {
                            g.drawImage(addDelImages[0], charPanelX + 20 + 70 - Collision.digitCount(dB) * 7, charPanelY + 74 + 10 - 1 + 28, 24);
                        }
                        Collision.drawNumbers(g, dB, charPanelX + 20 + 70, charPanelY + 74 + 10 - 1 + 28, redNumberImages, 6, 24);
                    }
                    if (dA != 0) {
                        if (dA > 0) {
                            g.drawImage(addDelImages[0], charPanelX + centerX + 6 + 70 - Collision.digitCount(dA) * 7, charPanelY + 74 + 10 - 1 + 28, 24);
                        }
                        Collision.drawNumbers(g, dA, charPanelX + centerX + 6 + 70, charPanelY + 74 + 10 - 1 + 28, redNumberImages, 6, 24);
                    }
                } else {
                    if (dD != 0) {
                        if (dD > 0) {
                            g.drawRegion(addDelImage, 0, 0, 7, 7, 0, charPanelX + 20 + 20 + 100 - Collision.digitCount(dD) * 7, charPanelY + 74 + 10 - 1, 24);
                        }
                        Collision.drawNumberImage(g, dD, charPanelX + 20 + 20 + 100, charPanelY + 74 + 10 - 1, redNumberImage, 6, 7, 24);
                    }
                    if (dC != 0) {
                        if (dC > 0) {
                            g.drawRegion(addDelImage, 0, 0, 7, 7, 0, charPanelX + 20 + 20 + 100 - Collision.digitCount(dC) * 7, charPanelY + 74 + 10 - 1 + 14, 24);
                        }
                        Collision.drawNumberImage(g, dC, charPanelX + 20 + 20 + 100, charPanelY + 74 + 10 - 1 + 14, redNumberImage, 6, 7, 24);
                    }
                    if (dB != 0) {
                        if (dB > 0) {
                            g.drawRegion(addDelImage, 0, 0, 7, 7, 0, charPanelX + 20 + 70 - Collision.digitCount(dB) * 7, charPanelY + 74 + 10 - 1 + 28, 24);
                        }
                        Collision.drawNumberImage(g, dB, charPanelX + 20 + 70, charPanelY + 74 + 10 - 1 + 28, redNumberImage, 6, 7, 24);
                    }
                    if (dA != 0) {
                        if (dA > 0) {
                            g.drawRegion(addDelImage, 0, 0, 7, 7, 0, charPanelX + centerX + 6 + 70 - Collision.digitCount(dA) * 7, charPanelY + 74 + 10 - 1 + 28, 24);
                        }
                        Collision.drawNumberImage(g, dA, charPanelX + centerX + 6 + 70, charPanelY + 74 + 10 - 1 + 28, redNumberImage, 6, 7, 24);
                    }
                }
            }
            // The replacement strip shows three cells 26 pixels apart from equipX + 52, with
            // arrows at both ends. The select box is centred on the cell of equipChooseIndex
            // within the window that starts at equipFirstPos.
            if (subState == 10) {
                g.drawImage(triangleImage, equipX + 26, equipY + 120 + 10 + 5, 20);
                g.drawRegion(triangleImage, 0, 0, triangleImage.getWidth(), triangleImage.getHeight(), 2, equipX + 130, equipY + 120 + 10 + 5, 20);
                g.setColor(255);
                if (equipChooseIndex == equipFirstPos) {
                    g.drawImage(selectBoxImage, equipX + 62, equipY + 120 + 10 - 2, 17);
                } else if (equipChooseIndex == equipFirstPos + 1) {
                    g.drawImage(selectBoxImage, equipX + 88, equipY + 120 + 10 - 2, 17);
                } else if (equipChooseIndex == equipFirstPos + 2) {
                    g.drawImage(selectBoxImage, equipX + 114, equipY + 120 + 10 - 2, 17);
                }
                g.setColor(16777215);
                // When no wearable piece exists for the slot, only the unequip icon is shown and
                // the choice is forced to -1 (unequip), so drawing also corrects the selection.
                if (equipIndexTable[equipSlot] == null) {
                    g.drawImage(equipEmptyImage, equipX + 52, equipY + 120 + 10, 20);
                    equipChooseIndex = -1;
                } else {
                    // When equipFirstPos is -1, the first cell is the unequip icon and the other
                    // two show pieces 0 and 1. Otherwise the cells show pieces equipFirstPos to
                    // equipFirstPos + 2, as far as they exist.
                    for (int k = 0; k < 3; k++) {
                        if (equipFirstPos + k < equipIndexTable[equipSlot].length) {
                            if (equipFirstPos == -1) {
                                if (equipFirstPos + k == -1) {
                                    g.drawImage(equipEmptyImage, equipX + 52, equipY + 120 + 10, 20);
                                } else if (Unit.icons[equipIndexTable[equipSlot][equipFirstPos + k] - 1] != null) {
                                    g.drawImage(Unit.icons[equipIndexTable[equipSlot][equipFirstPos + k] - 1], equipX + 52 + k * 26, equipY + 120 + 10, 20);
                                }
                            } else if (Unit.icons[equipIndexTable[equipSlot][equipFirstPos + k] - 1] != null) {
                                g.drawImage(Unit.icons[equipIndexTable[equipSlot][equipFirstPos + k] - 1], equipX + 52 + k * 26, equipY + 120 + 10, 20);
                            }
                        }
                    }
                }
            }
            // The description text depends on subState: a prompt while choosing the character, the
            // worn item or the slot's name while choosing a slot, and the candidate or an unequip
            // note while choosing a replacement.
            short panelW = (short) (Screen.width - (equipDescX + 15) * 2);
            fillPanel(g, equipDescX + 15, equipDescY + 153, panelW, Collision.lineHeight * 2 + 6);
            g.setColor(16777215);
            switch (subState) {
                case 8:
                    g.drawString("选择人物", Screen.width >> 1, equipDescY + 153, 17);
                    break;
                case 9: {
                    StringBuffer buffer = new StringBuffer();
                    int textCol;
                    if (unit.equips[equipSlot] != null) {
                        if (!descriptionReady) {
                            itemDescription = Unit.describe(unit.equips[equipSlot]);
                            descriptionReady = true;
                        }
                        buffer.append(itemDescription[0]);
                        buffer.append(itemDescription[1]);
                        textCol = unit.equips[equipSlot].textColor;
                    } else {
                        // An empty slot is described by its name. These names tie each slot number
                        // to its place on the body.
                        switch (equipSlot) {
                            case 0:
                                buffer.append("帽子");
                                break;
                            case 1:
                                buffer.append("衣服");
                                break;
                            case 2:
                                buffer.append("鞋子");
                                break;
                            case 3:
                                buffer.append("戒指");
                                break;
                            case 4:
                                buffer.append("手镯");
                                break;
                            case 5:
                                buffer.append("吊坠");
                                break;
                            case 6:
                                buffer.append("武器");
                                break;
                            case 7:
                                buffer.append("项链");
                                break;
                            default:
                                break;
                        }
                        textCol = 16777215;
                    }
                    textLines = Collision.wrapLines(buffer.toString(), panelW - 2);
                    drawTextBox(g, textLines, equipDescX + 16, equipDescY + 153, panelW - 2, 30, 2, textCol);
                    textLines = null;
                    break;
                }
                case 10: {
                    StringBuffer buffer = new StringBuffer();
                    int textCol = 16777215;
                    // Choice -1 means unequip and shows the worn item's description after 卸下装备.;
                    // any other choice describes the candidate from equipObjects.
                    if (equipChooseIndex == -1) {
                        buffer.append("卸下装备.");
                        if (unit.equips[equipSlot] != null) {
                            if (!descriptionReady) {
                                itemDescription = Unit.describe(unit.equips[equipSlot]);
                                descriptionReady = true;
                            }
                            buffer.append(itemDescription[0]);
                            buffer.append(itemDescription[1]);
                            textCol = unit.equips[equipSlot].textColor;
                        }
                    } else {
                        if (!descriptionReady) {
                            itemDescription = Unit.describe(equipObjects[equipSlot][equipChooseIndex]);
                            descriptionReady = true;
                        }
                        buffer.append(itemDescription[0]);
                        buffer.append(itemDescription[1]);
                        textCol = equipObjects[equipSlot][equipChooseIndex].textColor;
                    }
                    textLines = Collision.wrapLines(buffer.toString(), panelW - 2);
                    drawTextBox(g, textLines, equipDescX + 16, equipDescY + 153, panelW - 2, 30, 2, textCol);
                    textLines = null;
                    break;
                }
                default:
                    break;
            }
        }
    }

	/**
     * 绘制等级与经验数值。
     */
    private void drawCharStats(Graphics g, BattleUnit unit, int x, int y) {
        // Level and exp icons on the left, with stats[0], stats[1] and stats[2] right-aligned 40
        // pixels in, at 1, 16 and 30 pixels below y.
        g.drawImage(levelImage, x, y, 20);
        g.drawImage(expImage, x, y + 21, 20);
        if (GameMIDlet.settings.splitImages) {
            Collision.drawNumbers(g, unit.stats[0], x + 40, y + 1, whiteNumberImages, 6, 24);
        } else {
            Collision.drawNumberImage(g, unit.stats[0], x + 40, y + 1, whiteNumberImage, 6, 7, 24);
        }
        if (GameMIDlet.settings.splitImages) {
            Collision.drawNumbers(g, unit.stats[1], x + 40, y + 16, whiteNumberImages, 6, 24);
        } else {
            Collision.drawNumberImage(g, unit.stats[1], x + 40, y + 16, whiteNumberImage, 6, 7, 24);
        }
        if (GameMIDlet.settings.splitImages) {
            Collision.drawNumbers(g, unit.stats[2], x + 40, y + 30, whiteNumberImages, 6, 24);
        } else {
            Collision.drawNumberImage(g, unit.stats[2], x + 40, y + 30, whiteNumberImage, 6, 7, 24);
        }
    }

	/**
     * 退回角色尚未提交的临时加点。
     */
    public static void refundPendingPoints(BattleUnit[] units) {
        // Counters A to D hold one per point spent, so they go back to statPoints. E to H hold the
        // derived amounts from moveRight (1, 2, 5 and 5 per point) and are only cleared. This
        // applies to every unit in the array.
        for (int k = 0; k < units.length; k++) {
            if (units[k].pendingA > 0) {
                units[k].unspentPoints.statPoints += units[k].pendingA;
                units[k].pendingA = 0;
            }
            if (units[k].pendingB > 0) {
                units[k].unspentPoints.statPoints += units[k].pendingB;
                units[k].pendingB = 0;
            }
            if (units[k].pendingC > 0) {
                units[k].unspentPoints.statPoints += units[k].pendingC;
                units[k].pendingC = 0;
            }
            if (units[k].pendingD > 0) {
                units[k].unspentPoints.statPoints += units[k].pendingD;
                units[k].pendingD = 0;
            }
            units[k].pendingE = 0;
            units[k].pendingF = 0;
            units[k].pendingG = 0;
            units[k].pendingH = 0;
        }
    }

	/**
     * 绘制圆角矩形底框。
     */
    private void drawRoundedRect(Graphics g, int x, int y, int w, int h) {
        // Loads the three pieces once, fills the rectangle and runs 5-pixel edge tiles along all
        // four sides. The corner piece then goes on the top-left, top-right, bottom-left and
        // bottom-right corners with transforms 0, 2, 1 and 3.
        if (rectCornerImage == null) {
            rectCornerImage = Collision.loadImage("/sys/new/RectBG/Rectltc.png");
        }
        if (rectTopImage == null) {
            rectTopImage = Collision.loadImage("/sys/new/RectBG/Rectt.png");
        }
        if (rectLeftImage == null) {
            rectLeftImage = Collision.loadImage("/sys/new/RectBG/Rectl.png");
        }
        g.setColor(9738851);
        g.fillRect(x, y, w, h);
        byte segX = (byte) (w / 5);
        for (int k = 0; k < segX; k++) {
            g.drawImage(rectTopImage, k * 5 + x, y, 20);
            g.drawRegion(rectTopImage, 0, 0, rectTopImage.getWidth(), rectTopImage.getHeight(), 3, x + k * 5, y + h, 36);
        }
        byte segY = (byte) (h / 5);
        for (int k = 0; k < segY; k++) {
            g.drawImage(rectLeftImage, x, k * 5 + y, 20);
            g.drawRegion(rectLeftImage, 0, 0, rectLeftImage.getWidth(), rectLeftImage.getHeight(), 2, x + w, y + k * 5, 24);
        }
        g.drawImage(rectCornerImage, x, y, 20);
        g.drawRegion(rectCornerImage, 0, 0, rectCornerImage.getWidth(), rectCornerImage.getHeight(), 2, x + w, y, 24);
        g.drawRegion(rectCornerImage, 0, 0, rectCornerImage.getWidth(), rectCornerImage.getHeight(), 1, x, y + h, 36);
        g.drawRegion(rectCornerImage, 0, 0, rectCornerImage.getWidth(), rectCornerImage.getHeight(), 3, x + w, y + h, 40);
    }

	/**
     * 绘制背包界面：金钱、物品格子、说明与操作。
     */
    private void drawBagPanel(Graphics g) {
        if (Screen.width >= 176 && Screen.width >= 176) {
            int priceOffsetY;
            int priceOffsetX;
            int textX;
            // Width 240 uses eight cells per row and moves the price 40 pixels right and 6 down.
            // Other widths keep the compact layout, and one device model lifts the price 5 pixels.
            if (Screen.width == 240) {
                moneyX = 19;
                moneyY = 20;
                boxBaseX = 9;
                boxBaseY = 30;
                textBaseX = 9;
                textBaseY = 40;
                cellsPerRow = 8;
                priceOffsetY = 6;
                priceOffsetX = 40;
                textX = -25;
            } else {
                moneyX = 0;
                moneyY = 0;
                boxBaseX = 0;
                boxBaseY = 0;
                textBaseX = 0;
                textBaseY = 0;
                if (GameMIDlet.settings.deviceModel.equals("KG77")) {
                    priceOffsetY = -5;
                    priceOffsetX = 0;
                    textX = 0;
                } else {
                    priceOffsetY = 0;
                    priceOffsetX = 0;
                    textX = 0;
                }
            }
            if (moneyImage == null) {
                moneyImage = Collision.loadImage("/sys/new/money.png");
            }
            if (goldBorderImage == null) {
                goldBorderImage = Collision.loadImage("/sys/new/gbc.png");
            }
            // The whole panel is drawn 13 pixels higher, and 7 more in sell mode. The sell branch
            // gives back the 7 before the price line and the final translate gives back the 13, so
            // the origin ends where it started.
            g.translate(0, -13);
            if (tradeMode == 0) {
                g.translate(0, -7);
            }
            g.drawImage(moneyImage, moneyX + 50, moneyY + 35, 20);
            if (GameMIDlet.settings.splitImages) {
                int gold = Screen.gold;
                int goldX = moneyX + 55;
                Collision.drawNumbers(g, gold, moneyImage.getWidth() + goldX, moneyY + 35 + 5, whiteNumberImages, 6, 20);
            } else {
                int gold = Screen.gold;
                int goldX = moneyX + 55;
                Collision.drawNumberImage(g, gold, moneyImage.getWidth() + goldX, moneyY + 35 + 5, whiteNumberImage, 6, 7, 20);
            }
            g.setColor(7631446);
            short boxW;
            if (Screen.width == 240) {
                // Box width is 240 - 2 * 22 = 196 at width 240, and a fixed 150 otherwise.
                boxW = (short) (Screen.width - (boxBaseX + 13) * 2);
            } else {
                boxW = 150;
            }
            // The box is 103 pixels tall, with a corner piece in each corner drawn with four
            // transforms and a frame 5 to 9 pixels wide around the cells.
            g.fillRect(boxBaseX + 13, boxBaseY + 55, boxW, 103);
            g.drawImage(goldBorderImage, boxBaseX + 13, boxBaseY + 55 + 103, 36);
            g.drawRegion(goldBorderImage, 0, 0, goldBorderImage.getWidth(), goldBorderImage.getHeight(), 2, boxBaseX + 13 + boxW, boxBaseY + 55 + 103, 40);
            g.drawRegion(goldBorderImage, 0, 0, goldBorderImage.getWidth(), goldBorderImage.getHeight(), 1, boxBaseX + 13, boxBaseY + 55, 20);
            g.drawRegion(goldBorderImage, 0, 0, goldBorderImage.getWidth(), goldBorderImage.getHeight(), 4, boxBaseX + 13 + boxW, boxBaseY + 55, 24);
            g.setColor(10128995);
            g.fillRect(boxBaseX + 13 + 5, boxBaseY + 55, boxW - 10, 9);
            g.fillRect(boxBaseX + 13, boxBaseY + 55 + 5, 7, 93);
            g.fillRect(boxBaseX + 13 + 5, boxBaseY + 55 + 95, boxW - 10, 8);
            g.fillRect(boxBaseX + 13 + boxW - 8, boxBaseY + 55 + 5, 8, 93);
            // Draws column separators for cellsPerRow columns, 23 pixels apart.
            for (int k = 0; k < cellsPerRow - 1; k++) {
                g.fillRect(boxBaseX + 40 + k * 23, boxBaseY + 55 + 9, 3, 86);
            }
            // Three separators 22 pixels apart split the box into four rows of cells.
            for (int k = 0; k < 3; k++) {
                g.fillRect(boxBaseX + 13 + 7, boxBaseY + 84 + k * 22, boxW - 15, 2);
            }
            // The three totals are cached until countsLoaded is cleared. With 3 goods rows and
            // equipment lists of lengths 2, null and 1, cells 0 to 2 are goods, 3 to 5 are
            // equipment, and materials start at cell 6.
            if (!countsLoaded) {
                itemKindCount = 0;
                if (Screen.goods != null) {
                    itemKindCount = (short) Screen.goods.length;
                } else {
                    itemKindCount = 0;
                }
                equipPieceCount = 0;
                if (Screen.equipSlots != null) {
                    for (int k = 0; k < Screen.equipSlots.length; k++) {
                        if (Screen.equipSlots[k] != null) {
                            equipPieceCount += Screen.equipSlots[k].length;
                        }
                    }
                } else {
                    equipPieceCount = 0;
                }
                materialRowCount = 0;
                if (Screen.bagEntries != null) {
                    for (int k = 0; k < Screen.bagEntries.length; k++) {
                        if (Screen.bagEntries[k] != null) {
                            materialRowCount += Screen.bagEntries[k].length;
                        }
                    }
                } else {
                    materialRowCount = 0;
                }
                countsLoaded = true;
            }
            // The select box goes on the cursor's cell. With 8 columns, goodsIndex 13 and
            // goodsScroll 0, that is row 1, column 5. The box is hidden while the new-skill
            // message is showing or the bag is empty.
            if (!newSkillFlag && equipPieceCount + itemKindCount + materialRowCount > 0) {
                byte selRow = (byte) ((goodsIndex - goodsScroll) / cellsPerRow);
                byte selCol = (byte) ((goodsIndex - goodsScroll) % cellsPerRow);
                g.drawImage(selectBoxImage, selCol * 23 + (boxBaseX + 20) - 4, selRow * 22 + (boxBaseY + 64) - 2, 20);
            }
            if (equipPieceCount + itemKindCount + materialRowCount > 0) {
                // Four rows of cells, each with index goodsScroll + cellsPerRow * row + col. Goods
                // show their icon and count. Equipment shows only its icon (Screen.locateEquip
                // turns the offset into a slot and position). Materials show their image by code /
                // 10 and their count (Screen.locateBag turns the offset into a group and row).
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < cellsPerRow; col++) {
                        if (goodsScroll + cellsPerRow * row + col < itemKindCount) {
                            byte iconId = (byte) Screen.goods[goodsScroll + cellsPerRow * row + col][0];
                            byte qty = (byte) Screen.goods[goodsScroll + cellsPerRow * row + col][1];
                            g.drawImage(Screen.itemImages[iconId - 1], boxBaseX + 10 + 20 + col * 23, boxBaseY + 10 + 64 + row * 22, 3);
                            if (GameMIDlet.settings.splitImages) {
                                Collision.drawNumbers(g, qty, col * 23 + (boxBaseX + 1 + 16 + 20), row * 22 + (boxBaseY + 1 + 9 + 64), whiteNumberImages, 6, 24);
                            } else {
                                Collision.drawNumberImage(g, qty, col * 23 + (boxBaseX + 1 + 16 + 20), row * 22 + (boxBaseY + 1 + 9 + 64), whiteNumberImage, 6, 7, 24);
                            }
                        } else if (goodsScroll + cellsPerRow * row + col < equipPieceCount + itemKindCount) {
                            int[] loc = Screen.locateEquip(goodsScroll + cellsPerRow * row + col - itemKindCount);
                            byte slot = (byte) loc[0];
                            byte pos = (byte) loc[1];
                            byte iconId = Screen.equipSlots[slot][pos];
                            g.drawImage(Unit.icons[iconId - 1], boxBaseX + 10 + 20 + col * 23, boxBaseY + 10 + 64 + row * 22, 3);
                        } else if (goodsScroll + cellsPerRow * row + col < equipPieceCount + itemKindCount + materialRowCount) {
                            int[] loc = Screen.locateBag(goodsScroll + cellsPerRow * row + col - (itemKindCount + equipPieceCount));
                            byte kind = (byte) loc[0];
                            byte pos = (byte) loc[1];
                            byte iconId = (byte) (Screen.bagEntries[kind][pos][0] / 10);
                            if (Screen.materialImages[iconId] != null) {
                                g.drawImage(Screen.materialImages[iconId], boxBaseX + 10 + 20 + col * 23, boxBaseY + 10 + 64 + row * 22, 3);
                            }
                            if (GameMIDlet.settings.splitImages) {
                                Collision.drawNumbers(g, Screen.bagEntries[kind][pos][1], col * 23 + (boxBaseX + 1 + 16 + 20), row * 22 + (boxBaseY + 1 + 9 + 64), whiteNumberImages, 6, 24);
                            } else {
                                Collision.drawNumberImage(g, Screen.bagEntries[kind][pos][1], col * 23 + (boxBaseX + 1 + 16 + 20), row * 22 + (boxBaseY + 1 + 9 + 64), whiteNumberImage, 6, 7, 24);
                            }
                        }
                    }
                }
            }
            // Sell mode: while the bag holds goods or equipment, unitPrice is refreshed for the
            // cell under the cursor on every paint. It comes from Screen.sellPrices for goods,
            // Unit.sellPrices for equipment and Screen.materialPrices for the material group, and
            // bagKey pays this value when a sale is confirmed.
            if (tradeMode == 0) {
                g.translate(0, 7);
                if (itemKindCount + equipPieceCount > 0) {
                    if (goodsIndex < itemKindCount) {
                        unitPrice = Screen.sellPrices[Screen.goods[goodsIndex][0] - 1];
                    } else if (goodsIndex < itemKindCount + equipPieceCount) {
                        int[] loc = Screen.locateEquip(goodsIndex - itemKindCount);
                        byte slot = (byte) loc[0];
                        byte pos = (byte) loc[1];
                        unitPrice = Unit.sellPrices[Screen.equipObjects[slot][pos].typeId - 1];
                    } else if (goodsIndex < itemKindCount + equipPieceCount + materialRowCount) {
                        byte kind = (byte) Screen.locateBag(goodsIndex - itemKindCount - equipPieceCount)[0];
                        unitPrice = Screen.materialPrices[kind];
                    }
                    g.setColor(0);
                    g.drawString("单价:" + unitPrice, boxBaseX + 163 + priceOffsetX, boxBaseY + 156 + 13 + priceOffsetY, 40);
                }
            }
            fillPanel(g, textBaseX + 13, textBaseY + 158 + 10, boxW, Collision.lineHeight * 2 + 6);
            g.setColor(16777215);
            short rowY = (short) (textBaseY + 158 + 10 + Collision.lineHeight);
            // subState 5: in sell mode with confirmMode 1, the panel shows the sell prompt with
            // the chosen answer highlighted and the cursor left of it. Otherwise it shows the
            // description of the cell under the cursor.
            if (subState == 5) {
                if (tradeMode != 1 && confirmMode != 0) {
                    if (confirmMode == 1) {
                        g.setColor(this.textColor);
                        g.drawString("单个" + unitPrice + "元,是否出售？", textBaseX + 16, rowY, 36);
                        if (confirmChoice == 1) {
                            Collision.drawText(g, "是", textBaseX + Screen.width - 35 + textX, rowY + Collision.lineHeight, 14902310, 16777215, 40);
                            g.setColor(this.textColor);
                            g.drawString("否", textBaseX + Screen.width - 15 + textX, Collision.lineHeight + rowY, 40);
                            g.drawImage(cloudCursorImage, textBaseX + Screen.width - 35 - 15 + textX + blinkOffset, Collision.lineHeight + rowY, 40);
                        } else {
                            g.setColor(this.textColor);
                            g.drawString("是", textBaseX + Screen.width - 35 + textX, Collision.lineHeight + rowY, 40);
                            Collision.drawText(g, "否", textBaseX + Screen.width - 15 + textX, rowY + Collision.lineHeight, 14902310, 16777215, 40);
                            g.drawImage(cloudCursorImage, textBaseX + Screen.width - 15 - 15 + textX + blinkOffset, Collision.lineHeight + rowY, 40);
                        }
                    }
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int textCol = 16777215;
                    // Goods show their name and description, equipment the cached Unit.describe
                    // text in its own colour, and materials their name and the quality code % 10.
                    if (goodsIndex < itemKindCount) {
                        buffer.append(Screen.names[Screen.goods[goodsIndex][0] - 1]);
                        buffer.append("," + Screen.descriptions[Screen.goods[goodsIndex][0] - 1]);
                        textCol = 16777215;
                    } else if (goodsIndex < itemKindCount + equipPieceCount) {
                        int[] loc = Screen.locateEquip(goodsIndex - itemKindCount);
                        byte slot = (byte) loc[0];
                        byte pos = (byte) loc[1];
                        Unit picked = Screen.equipObjects[slot][pos];
                        if (picked != null) {
                            if (!descriptionReady) {
                                itemDescription = Unit.describe(picked);
                                descriptionReady = true;
                            }
                            buffer.append(itemDescription[0]);
                            buffer.append(itemDescription[1]);
                            textCol = picked.textColor;
                        }
                    } else if (goodsIndex < itemKindCount + equipPieceCount + materialRowCount) {
                        if (Screen.materialNames == null) {
                            Screen.loadNames();
                        }
                        int[] loc = Screen.locateBag(goodsIndex - itemKindCount - equipPieceCount);
                        byte kind = (byte) loc[0];
                        byte pos = (byte) loc[1];
                        byte iconId = (byte) (Screen.bagEntries[kind][pos][0] / 10);
                        buffer.append(Screen.materialNames[iconId]);
                        buffer.append("，品质" + Screen.bagEntries[kind][pos][0] % 10);
                        textCol = 16777215;
                    } else {
                        textCol = 16777215;
                    }
                    // Descriptions here wait 10 ticks before scrolling, shorter than the 30 used
                    // by the other text boxes.
                    textLines = Collision.wrapLines(buffer.toString(), boxW - 4);
                    drawTextBox(g, textLines, textBaseX + 16, textBaseY + 158 + 10, boxW - 4, 10, 2, textCol);
                    textLines = null;
                }
            } else if (subState == 6) {
                // subState 6: lists the actions for the cell and redraws the selected one in a
                // highlight colour. actionCount is set here, so the action handler relies on a
                // paint happening after this state is entered.
                if (goodsIndex < itemKindCount) {
                    actionCount = 2;
                    g.drawString("使用", textBaseX + 16, rowY, 36);
                    g.drawString("丢弃", textBaseX + 16, Collision.lineHeight + rowY, 36);
                } else if (goodsIndex < itemKindCount + equipPieceCount) {
                    actionCount = 1;
                    g.drawString("丢弃", textBaseX + 16, rowY, 36);
                } else if (goodsIndex < itemKindCount + equipPieceCount + materialRowCount) {
                    actionCount = 1;
                    g.drawString("丢弃", textBaseX + 16, rowY, 36);
                }
                if (itemKindCount + equipPieceCount > 0) {
                    g.setColor(16711680);
                    if (goodsIndex < itemKindCount) {
                        switch (actionIndex) {
                            case 0:
                                g.drawString("使用", textBaseX + 16, rowY, 36);
                                break;
                            case 1:
                                g.drawString("丢弃", textBaseX + 16, Collision.lineHeight + rowY, 36);
                                break;
                            default:
                                break;
                        }
                    } else if (goodsIndex < itemKindCount + equipPieceCount) {
                        g.drawString("丢弃", textBaseX + 16, rowY, 36);
                    } else if (goodsIndex < itemKindCount + equipPieceCount + materialRowCount) {
                        g.drawString("丢弃", textBaseX + 16, rowY, 36);
                    }
                    g.setColor(16777215);
                }
            } else if (subState == 7) {
                // subState 7: shows the message chosen by the flags bagKey set; the new-skill text
                // uses its own colour.
                StringBuffer buffer = new StringBuffer();
                int textCol = 16777215;
                if (cannotUseFlag) {
                    buffer.append("不能使用！");
                } else if (taskUseFlag) {
                    buffer.append("任务道具，不能使用！");
                }
                if (taskDropFlag) {
                    buffer.append("任务道具，不能丢弃！");
                } else if (highLevelDropFlag) {
                    buffer.append("高级装备，不能丢弃！");
                } else if (newSkillFlag) {
                    textCol = 65535;
                    buffer.append("习得新技能，在世界地图上按确定键使用该技能，可以加快行走速度。再次按确定键停止使用。");
                }
                textLines = Collision.wrapLines(buffer.toString(), boxW - 4);
                drawTextBox(g, textLines, textBaseX + 16, textBaseY + 158 + 10, boxW - 4, 30, 2, textCol);
                textLines = null;
            }
            g.translate(0, 13);
        }
    }

	/**
     * 绘制带边框的说明底板。
     */
    private static void fillPanel(Graphics g, int x, int y, int w, int h) {
        // drawRect covers one pixel more than fillRect in each direction, so the outline's right
        // and bottom edges sit just outside the fill.
        g.setColor(10128995);
        g.fillRect(x, y, w, h);
        g.setColor(8873028);
        g.drawRect(x, y, w, h);
    }

	/**
     * 绘制任务列表或任务详情。
     */
    private void drawTaskList(Graphics g) {
        // Widths 176 and 240 give three or five visible rows; other widths keep taskRows as it
        // was.
        int detailLine = 0;
        int w = Screen.width - 30;
        switch (Screen.width) {
            case 176:
                taskRows = 3;
                break;
            case 240:
                taskRows = 5;
                break;
            default:
                break;
        }
        // List mode: each row is a panel, 52 pixels apart from y 40. The selected task scrolls its
        // text through drawTextBox, and other tasks show only their first two wrapped lines.
        if (taskMode == 0) {
            for (int row = 0; row < taskRows; row++) {
                fillPanel(g, 15, row * 52 + 40, w, Collision.lineHeight * 2 + 6);
                if (taskTexts != null && taskScroll + row < taskTexts.length) {
                    textLines = Collision.wrapLines(taskTexts[taskScroll + row], w - 2);
                    if (taskScroll + row == taskSelected) {
                        drawTextBox(g, textLines, 16, row * 52 + 40 + 3, w - 2, 30, 2, 0);
                    } else {
                        g.setColor(0);
                        for (int line = 0; line < 2; line++) {
                            if (line < textLines.length) {
                                g.drawString(textLines[line], 16, row * 52 + 40 + 3 + Collision.lineHeight * line, 20);
                            }
                        }
                    }
                    textLines = null;
                }
            }
            // The outline marks the selected task's row on the page, taskSelected - taskScroll.
            if (taskTexts != null) {
                g.setColor(16776960);
                g.drawRect(15, (byte) (taskSelected - taskScroll) * 52 + 40, w, Collision.lineHeight * 2 + 6);
            }
        } else if (taskMode == 1) {
            // Detail mode: the full text of the selected task, wrapped to the panel width, one
            // line height apart from y 40.
            String[] lines = Collision.wrapLines(taskTexts[taskSelected], w);
            g.setColor(0);
            for (; detailLine < lines.length; detailLine++) {
                g.drawString(lines[detailLine], 16, Collision.lineHeight * detailLine + 40, 20);
            }
        }
    }

	/**
     * 绘制商店物品列表。
     */
    private void drawShopList(Graphics g) {
        if (Screen.width >= 176 && Screen.width >= 176) {
            // Width 240 shows nine rows, fewer for two device models. Other widths keep shopRows
            // as it was (5 unless changed).
            if (Screen.width == 240) {
                moneyBaseX = 30;
                moneyBaseY = 8;
                listBaseX = 0;
                listBaseY = 12;
                infoX = 0;
                infoTop = 106;
                shopRows = 9;
                boolean isN73 = GameMIDlet.settings.deviceModel.equals("N73");
                boolean isV8 = GameMIDlet.settings.deviceModel.equals("V8");
                if (isN73) {
                    shopRows = 8;
                }
                if (isV8) {
                    shopRows = 7;
                }
            } else {
                moneyBaseX = 0;
                moneyBaseY = 0;
                listBaseX = 0;
                listBaseY = 0;
                infoX = 0;
                infoTop = 0;
            }
            g.setColor(this.textColor);
            if (moneyImage == null) {
                moneyImage = Collision.loadImage("/sys/new/money.png");
            }
            g.drawImage(moneyImage, moneyBaseX + 50, moneyBaseY + 10, 20);
            if (GameMIDlet.settings.splitImages) {
                int gold = Screen.gold;
                int goldX = moneyBaseX + 50 + 5;
                Collision.drawNumbers(g, gold, moneyImage.getWidth() + goldX, moneyBaseY + 10 + 5, whiteNumberImages, 6, 20);
            } else {
                int gold = Screen.gold;
                int goldX = moneyBaseX + 50 + 5;
                Collision.drawNumberImage(g, gold, moneyImage.getWidth() + goldX, moneyBaseY + 10 + 5, whiteNumberImage, 6, 7, 20);
            }
            // The list box is (shopRows + 1) rows tall plus 10, so with a 14-pixel line and nine
            // rows it is 150 pixels.
            if (shopItems != null) {
                short listW = (short) (Screen.width - 22);
                byte rowH = (byte) (Collision.lineHeight + 0);
                listBoxHeight = (short) ((shopRows + 1) * rowH + 10);
                int extraHeight = GameMIDlet.settings.deviceModel.equals("KG77") ? 5 : 0;
                int listX = listBaseX + 11;
                short listY2 = listBaseY;
                drawRoundedRect(g, listX, shopY + listY2, listW, listBoxHeight + extraHeight);
                // Row r shows shopItems[shopTop + r]. Icons and names come from Screen's tables
                // for shopType 1 and from Unit's for shopType 3, with 1-based ids. The selected
                // row's name is drawn highlighted.
                for (int row = 0; row < shopRows; row++) {
                    if (row < shopItems.length) {
                        if (shopType == 1) {
                            if (Screen.itemImages[shopItems[shopTop + row][0] - 1] != null) {
                                g.drawImage(Screen.itemImages[shopItems[shopTop + row][0] - 1], listBaseX + shopIconX, listBaseY + shopY + 5 + row * rowH, 20);
                            }
                            if (row == shopSel) {
                                Collision.drawText(g, Screen.names[shopItems[shopTop + row][0] - 1], listBaseX + shopIconX + 22, row * rowH + (listBaseY + shopY + 5), 14902310, 16777215, 20);
                            } else {
                                g.setColor(this.textColor);
                                g.drawString(Screen.names[shopItems[shopTop + row][0] - 1], listBaseX + shopIconX + 22, listBaseY + shopY + 5 + row * rowH, 20);
                            }
                        } else if (shopType == 3) {
                            if (Unit.icons[shopItems[shopTop + row][0] - 1] != null) {
                                g.drawImage(Unit.icons[shopItems[shopTop + row][0] - 1], listBaseX + shopIconX, listBaseY + shopY + 5 + row * rowH, 20);
                            }
                            if (row == shopSel) {
                                Collision.drawText(g, Unit.names[shopItems[shopTop + row][0] - 1], listBaseX + shopIconX + 22, row * rowH + (listBaseY + shopY + 5), 14902310, 16777215, 20);
                            } else {
                                g.setColor(this.textColor);
                                g.drawString(Unit.names[shopItems[shopTop + row][0] - 1], listBaseX + shopIconX + 22, listBaseY + shopY + 5 + row * rowH, 20);
                            }
                        }
                    }
                }
                // Quantity arrows on the selected row, with buyCount between them.
                if (GameMIDlet.settings.splitImages) {
                    g.drawImage(arrowImages[3], Screen.width - 26 - 25, listBaseY + shopY + 5 + shopSel * Collision.lineHeight, 20);
                    g.drawImage(arrowImages[2], Screen.width - 5 - 25, listBaseY + shopY + 5 + shopSel * Collision.lineHeight, 20);
                    Collision.drawNumbers(g, buyCount, Screen.width - 8 - 25, shopSel * Collision.lineHeight + (listBaseY + shopY + 5 + 2), whiteNumberImages, 6, 24);
                } else {
                    g.drawRegion(arrowImage, 0, 0, 11, 7, 6, Screen.width - 26 - 25, shopSel * Collision.lineHeight + (listBaseY + shopY + 5), 20);
                    g.drawRegion(arrowImage, 0, 0, 11, 7, 5, Screen.width - 5 - 25, shopSel * Collision.lineHeight + (listBaseY + shopY + 5), 20);
                    Collision.drawNumberImage(g, buyCount, Screen.width - 8 - 25, shopSel * Collision.lineHeight + (listBaseY + shopY + 5 + 2), whiteNumberImage, 6, 7, 24);
                }
                // Blinking scroll arrows: up while items lie above the window, down while at least
                // one item lies below it. With 12 items and 9 rows, down shows at shopTop 0 (9 <=
                // 11) but not at shopTop 3 (12 <= 11 is false).
                if (shopTop > 0) {
                    if (GameMIDlet.settings.splitImages) {
                        g.drawImage(arrowImages[0], Screen.width / 2, listBaseY + shopY - 5 + blinkOffset, 17);
                    } else {
                        g.drawRegion(arrowImage, 0, 0, 11, 7, 0, Screen.width / 2, blinkOffset + (listBaseY + shopY - 5), 17);
                    }
                }
                if (shopTop + shopRows <= shopItems.length - 1) {
                    if (GameMIDlet.settings.splitImages) {
                        g.drawImage(arrowImages[1], Screen.width / 2, listBaseY + shopY + shopRows * Collision.lineHeight + blinkOffset + 3, 17);
                    } else {
                        g.drawRegion(arrowImage, 11, 0, 11, 7, 0, Screen.width / 2, listBaseY + shopY + shopRows * Collision.lineHeight + blinkOffset + 3, 17);
                    }
                }
                g.setColor(this.textColor);
                // Unit price and total for the selected row, where total = price * buyCount.
                g.drawString("单价:" + shopItems[shopTop + shopSel][1] + " 总价:" + shopItems[shopTop + shopSel][1] * buyCount, Screen.width - 16, listBaseY + shopY + listBoxHeight - 2, 40);
                short infoW = (short) (Screen.width - (infoX + 11) * 2);
                short infoY = (short) (infoTop + 150);
                fillPanel(g, infoX + 11, infoY, infoW, Collision.lineHeight * 2 + 6);
                g.setColor(0);
                // Description of the selected item while no confirmation is open. A price of 0 or
                // less adds (非卖品), and a positive count from heldCounts is appended in brackets.
                // For goods the id is first checked against the description table.
                if (shopType == 1) {
                    if (confirmMode == 0 && shopItems[shopTop + shopSel][0] - 1 < Screen.descriptions.length) {
                        StringBuffer buffer = new StringBuffer();
                        if (shopItems[shopTop + shopSel][1] > 0) {
                            buffer.append(Screen.descriptions[shopItems[shopTop + shopSel][0] - 1]);
                        } else {
                            buffer.append(Screen.descriptions[shopItems[shopTop + shopSel][0] - 1] + "(非卖品)");
                        }
                        if (shopType == 1 && heldCounts[shopTop + shopSel] > 0) {
                            buffer.append("(" + heldCounts[shopTop + shopSel] + ")");
                        }
                        textLines = Collision.wrapLines(buffer.toString(), infoW - 2);
                        drawTextBox(g, textLines, infoX + 16, infoY, infoW - 2, 30, 2, 0);
                        textLines = null;
                    }
                } else if (shopType == 3 && confirmMode == 0) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(Unit.texts[shopItems[shopTop + shopSel][0] - 1]);
                    if (shopType == 3 && heldCounts[shopTop + shopSel] > 0) {
                        buffer.append("(" + heldCounts[shopTop + shopSel] + ")");
                    }
                    textLines = Collision.wrapLines(buffer.toString(), infoW - 2);
                    drawTextBox(g, textLines, infoX + 16, infoY, infoW - 2, 30, 2, 0);
                    textLines = null;
                }
                // Buy confirmation: the total, then 是 and 否 with the chosen one highlighted and
                // the cursor left of it.
                if (confirmMode == 1) {
                    g.setColor(this.textColor);
                    if (shopType == 1) {
                        g.drawString("一共" + shopItems[shopTop + shopSel][1] * buyCount + "元,是否买入？", infoX + 16, Collision.lineHeight + infoY, 36);
                    } else if (shopType == 3) {
                        g.drawString("一共" + shopItems[shopTop + shopSel][1] * buyCount + "元,是否买入？", infoX + 16, Collision.lineHeight + infoY, 36);
                    }
                    if (confirmChoice == 1) {
                        Collision.drawText(g, "是", infoX + Screen.width - 35, infoY + Collision.lineHeight * 2, 14902310, 16777215, 40);
                        g.setColor(this.textColor);
                        g.drawString("否", infoX + Screen.width - 15, Collision.lineHeight * 2 + infoY, 40);
                        g.drawImage(cloudCursorImage, infoX + Screen.width - 35 - 15 + blinkOffset, Collision.lineHeight * 2 + infoY, 40);
                    } else {
                        g.setColor(this.textColor);
                        g.drawString("是", infoX + Screen.width - 35, Collision.lineHeight * 2 + infoY, 40);
                        Collision.drawText(g, "否", infoX + Screen.width - 15, infoY + Collision.lineHeight * 2, 14902310, 16777215, 40);
                        g.drawImage(cloudCursorImage, infoX + Screen.width - 15 - 15 + blinkOffset, Collision.lineHeight * 2 + infoY, 40);
                    }
                }
            }
        }
    }

	/**
     * 加载菜单文字图片，并按设置切分为单字图。
     */
    private void loadMenuWordImages() {
        // The three strips load once per instance. The frame arrays are made anew on each call and
        // filled only when splitImages is on, so with the setting off the drawing code must use
        // the strips.
        if (nemuWordsImage == null) {
            nemuWordsImage = Collision.loadImage("/sys/new/nemuWords.png");
        }
        nemuWordImages = new Image[nemuWordCount];
        if (GameMIDlet.settings.splitImages) {
            for (int k = 0; k < nemuWordCount; k++) {
                nemuWordImages[k] = Image.createImage(nemuWordsImage, k * 25, 0, 25, 13, 0);
            }
        }
        if (nemuWords1Image == null) {
            nemuWords1Image = Collision.loadImage("/sys/new/nemuWords_1.png");
        }
        nemuWord1Images = new Image[2];
        if (GameMIDlet.settings.splitImages) {
            for (int k = 0; k < 2; k++) {
                nemuWord1Images[k] = Image.createImage(nemuWords1Image, k * 37, 0, 37, 13, 0);
            }
        }
        if (weaponWordsImage == null) {
            weaponWordsImage = Collision.loadImage("/sys/new/weaponWords.png");
        }
        weaponWordImages = new Image[3];
        if (GameMIDlet.settings.splitImages) {
            for (int k = 0; k < 3; k++) {
                weaponWordImages[k] = Image.createImage(weaponWordsImage, k * 25, 0, 25, 13, 0);
            }
        }
    }

	/**
     * 重置说明文字的滚动状态。
     */
    public static void resetScrollState() {
        // Puts every description box back on its first line, with the pause starting over.
        scrollLine = 0;
        scrollTimer = 0;
        scrollOffset = 0;
        scrollPause = false;
    }

	/**
     * 读取当前商店的商品与价格。
     */
    public final void loadShopData() {
        if (GameMIDlet.settings.debug) {
            System.out.println("读取商店数据");
        }
        // Reads the section itemShop<n>: or equipShop<n>: up to end from shop.txt as a list of
        // ids, and builds shopItems as rows {id, price}. The price is taken from
        // Screen.goodsPrices or Unit.prices at id - 1. When no ids are read, shopItems keeps its
        // previous value, and heldCounts is rebuilt at the end for whatever list results.
        if (shopType == 1) {
            short[] ids = Collision.parseShortSection(Collision.readText("/txt/shop.txt"), "itemShop" + shopIndex + ":", "end", "=");
            if (ids != null) {
                int[] dims = new int[]{ids.length, 2};
                // Array.newInstance with dimensions {n, 2} creates a short[n][2].
                shopItems = (short[][]) Array.newInstance(short.class, dims);
                for (int k = 0; k < ids.length; k++) {
                    shopItems[k][0] = ids[k];
                    shopItems[k][1] = Screen.goodsPrices[shopItems[k][0] - 1];
                }
            }
            Screen.loadShopTable();
        } else if (shopType == 3) {
            short[] ids = Collision.parseShortSection(Collision.readText("/txt/shop.txt"), "equipShop" + shopIndex + ":", "end", "=");
            if (ids != null) {
                int[] dims = new int[]{ids.length, 2};
                shopItems = (short[][]) Array.newInstance(short.class, dims);
                for (int k = 0; k < ids.length; k++) {
                    shopItems[k][0] = ids[k];
                    shopItems[k][1] = Unit.prices[shopItems[k][0] - 1];
                }
            }
            Unit.loadAll();
        }
        countHeldShopItems(shopItems);
        if (GameMIDlet.settings.debug) {
            System.out.println("读取商店数据完毕");
        }
    }

	/**
     * 绘制菜单界面。
     */
    public final void paint(Graphics g) {
        // Nothing is drawn while the menu is hidden.
        if (visible) {
            // On paints where the tick count is a multiple of 4, blinkOffset flips between 0 and
            // 3. Cursors, triangles and arrows add it to their position so they blink.
            if (GameContext.current.tick % 4 == 0) {
                if (blinkOffset == 0) {
                    blinkOffset = 3;
                } else {
                    blinkOffset = 0;
                }
            }
            // Background fill, then back.png four times meeting at the screen centre: mirrored
            // above-left, plain above-right, turned 90 degrees below-right and turned 180 degrees
            // below-left.
            g.setColor(12760193);
            g.drawRect(0, 0, Screen.width, Screen.height);
            g.fillRect(0, 0, Screen.width, Screen.height);
            if (backgroundImage == null) {
                backgroundImage = Collision.loadImage("/sys/new/back.png");
            }
            g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, Screen.width >> 1, Screen.height >> 1, 40);
            g.drawImage(backgroundImage, Screen.width >> 1, Screen.height >> 1, 36);
            g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 5, Screen.width >> 1, Screen.height >> 1, 20);
            g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 3, Screen.width >> 1, Screen.height >> 1, 24);
            // Screen 1 gets a 21-pixel band behind the command icons.
            if (screenState == 1) {
                g.setColor(14734248);
                g.fillRect(0, 0, Screen.width, 21);
                g.setColor(12760193);
            }
            // Only widths 176 and 240 use the six-icon bar. Any other width is passed as 128,
            // which selects the paged four-icon bar.
            if (Screen.width != 176 && Screen.width != 240) {
                drawPageButtons(g, 128);
            } else {
                drawPageButtons(g, 176);
            }
            if (ready) {
                switch (screenState) {
                    // Screen 1 lists the party, one header per character, rowHeight apart from y
                    // 37 (lifted 6 pixels on one device model), inside a border that starts below
                    // the band.
                    case 1: {
                        int offY = 0;
                        if (GameMIDlet.settings.deviceModel.equals("KG77")) {
                            offY = -6;
                        }
                        g.translate(0, offY);
                        for (int k = 0; characters != null && k < characters.length; k++) {
                            drawCharHeader(g, characters[k], 25, rowHeight * k + 37);
                        }
                        g.translate(0, -offY);
                        if (Screen.width >= 176) {
                            drawBorder(g, 21, Screen.height - 22, 0);
                        }
                        break;
                    }
                    // Screen 2 shows the selected character's header, then the allocation table.
                    // Width 240 shifts the table 10 right and 30 down.
                    case 2: {
                        int baseY;
                        int baseX;
                        if (Screen.width >= 176) {
                            baseY = 35;
                            baseX = 16;
                        } else {
                            baseY = 5;
                            baseX = 10;
                        }

                        BattleUnit unit = characters[selectedIndex];
                        if (Screen.width >= 176 && Screen.width >= 176) {
                            if (Screen.width == 240) {
                                panelBaseX = 0;
                                panelBaseY = 20;
                                shiftB = 10;
                                shiftC = 30;
                            } else {
                                panelBaseX = 0;
                                panelBaseY = 0;
                                shiftB = 0;
                                shiftC = 0;
                            }
                            if (unit.portrait != null) {
                                byte portH = (byte) unit.portrait.getHeight();
                                g.drawImage(unit.portrait, panelBaseX + baseX, baseY + 3 + panelBaseY, 20);
                                Collision.drawText(g, unit.name, baseX + 16 + panelBaseX, panelBaseY + (portH + (baseY + 3)), 14902310, 16777215, 17);
                            } else {
                                g.setColor(textColor);
                                Collision.drawText(g, unit.name, panelBaseX + (baseX + 16), panelBaseY + (baseY + 29), 14902310, 16777215, 17);
                            }
                            if (GameMIDlet.settings.splitImages) {
                                drawBarWithImages(g, unit, whiteNumberImages, Screen.width - 122, baseX + 35 + panelBaseX, baseY + 20 + panelBaseY);
                            } else {
                                drawBarWithImage(g, unit, whiteNumberImage, Screen.width - 122, baseX + 35 + panelBaseX, baseY + 20 + panelBaseY);
                            }
                            drawCharStats(g, unit, Screen.width - 60 + panelBaseX, baseY + 3 + panelBaseY);
                            // In subState 1 the triangle shows that left and right change the
                            // character.
                            if (subState == 1) {
                                g.drawImage(triangleImage, baseX + 3 + characters[selectedIndex].portrait.getWidth() + panelBaseX + blinkOffset, baseY + 3 + panelBaseY, 20);
                            }
                            byte halfW = (byte) (Screen.width >> 1);
                            byte rowH = (byte) Collision.lineHeight;
                            // Row n of the table is drawn at shiftC + 105 + rowH * n, n from 1 to
                            // 4. In subState 2 a bar behind row statIndex + 1 marks the row being
                            // changed.
                            if (subState == 2) {
                                g.setColor(178351225);
                                switch (statIndex) {
                                    case 0:
                                        g.fillRect(0, shiftC + 105 - 3 + rowH, Screen.width, rowH);
                                        break;

                                    case 1:
                                        g.fillRect(0, shiftC + 105 - 3 + rowH * 2, Screen.width, rowH);
                                        break;

                                    case 2:
                                        g.fillRect(0, shiftC + 105 - 3 + rowH * 3, Screen.width, rowH);
                                        break;

                                    case 3:
                                        g.fillRect(0, shiftC + 105 - 3 + rowH * 4, Screen.width, rowH);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            // Free points label and value above the table.
                            if (GameMIDlet.settings.splitImages) {
                                g.drawImage(nemuWord1Images[1], shiftB + 16, shiftC + 105 - 5, 20);
                                Collision.drawNumbers(g, characters[selectedIndex].unspentPoints.statPoints, shiftB + 16 + 52, shiftC + 105 - 5 + 5, whiteNumberImages, 6, 20);
                            } else {
                                g.drawRegion(nemuWords1Image, 37, 0, 37, 13, 0, shiftB + 16, shiftC + 105 - 5, 20);
                                Collision.drawNumberImage(g, characters[selectedIndex].unspentPoints.statPoints, shiftB + 16 + 52, shiftC + 105 - 5 + 5, whiteNumberImage, 6, 7, 20);
                            }
                            // Eight labels in two columns with their values: stats 27 to 30 on the
                            // left and 31 to 34 on the right. Pending points follow each value
                            // with a plus cell, A to D on the left rows and E to H on the right
                            // rows, so a point placed on row 0 by moveRight shows as A at the left
                            // and E at the right.
                            if (GameMIDlet.settings.splitImages) {
                                g.drawImage(nemuWordImages[0], shiftB + 16, shiftC + 105 + rowH, 20);
                                g.drawImage(nemuWordImages[1], shiftB + 16, shiftC + 105 + rowH * 2, 20);
                                g.drawImage(nemuWordImages[2], shiftB + 16, shiftC + 105 + rowH * 3, 20);
                                g.drawImage(nemuWordImages[3], shiftB + 16, shiftC + 105 + rowH * 4, 20);
                                g.drawImage(nemuWordImages[4], shiftB + halfW + 6, shiftC + 105 + rowH, 20);
                                g.drawImage(nemuWordImages[5], shiftB + halfW + 6, shiftC + 105 + rowH * 2, 20);
                                g.drawImage(nemuWordImages[6], shiftB + halfW + 6, shiftC + 105 + rowH * 3, 20);
                                g.drawImage(nemuWordImages[7], shiftB + halfW + 6, shiftC + 105 + rowH * 4, 20);
                                Collision.drawNumbers(g, characters[selectedIndex].stats[27], shiftB + 16 + 30, shiftC + 105 + rowH + 5, whiteNumberImages, 6, 20);
                                Collision.drawNumbers(g, characters[selectedIndex].stats[28], shiftB + 16 + 30, shiftC + 105 + rowH * 2 + 5, whiteNumberImages, 6, 20);
                                Collision.drawNumbers(g, characters[selectedIndex].stats[29], shiftB + 16 + 30, shiftC + 105 + rowH * 3 + 5, whiteNumberImages, 6, 20);
                                Collision.drawNumbers(g, characters[selectedIndex].stats[30], shiftB + 16 + 30, shiftC + 105 + rowH * 4 + 5, whiteNumberImages, 6, 20);
                                Collision.drawNumbers(g, characters[selectedIndex].stats[31], shiftB + halfW + 6 + 30, shiftC + 105 + rowH + 5, whiteNumberImages, 6, 20);
                                Collision.drawNumbers(g, characters[selectedIndex].stats[32], shiftB + halfW + 6 + 30, shiftC + 105 + rowH * 2 + 5, whiteNumberImages, 6, 20);
                                Collision.drawNumbers(g, characters[selectedIndex].stats[33], shiftB + halfW + 6 + 30, shiftC + 105 + rowH * 3 + 5, whiteNumberImages, 6, 20);
                                Collision.drawNumbers(g, characters[selectedIndex].stats[34], shiftB + halfW + 6 + 30, shiftC + 105 + rowH * 4 + 5, whiteNumberImages, 6, 20);
                                if (characters[selectedIndex].pendingA > 0) {
                                    g.drawImage(addDelImages[0], shiftB + 16 + 60 - Collision.digitCount(characters[selectedIndex].pendingA) * 7, shiftC + 105 + rowH - 3, 24);
                                    Collision.drawNumbers(g, characters[selectedIndex].pendingA, shiftB + 16 + 60, shiftC + 105 + rowH - 3, whiteNumberImages, 6, 24);
                                }
                                if (characters[selectedIndex].pendingB > 0) {
                                    g.drawImage(addDelImages[0], shiftB + 16 + 60 - Collision.digitCount(characters[selectedIndex].pendingB) * 7, shiftC + 105 + rowH * 2 - 3, 24);
                                    Collision.drawNumbers(g, characters[selectedIndex].pendingB, shiftB + 16 + 60, shiftC + 105 + rowH * 2 - 3, whiteNumberImages, 6, 24);
                                }
                                if (characters[selectedIndex].pendingC > 0) {
                                    g.drawImage(addDelImages[0], shiftB + 16 + 60 - Collision.digitCount(characters[selectedIndex].pendingC) * 7, shiftC + 105 + rowH * 3 - 3, 24);
                                    Collision.drawNumbers(g, characters[selectedIndex].pendingC, shiftB + 16 + 60, shiftC + 105 + rowH * 3 - 3, whiteNumberImages, 6, 24);
                                }
                                if (characters[selectedIndex].pendingD > 0) {
                                    g.drawImage(addDelImages[0], shiftB + 16 + 60 - Collision.digitCount(characters[selectedIndex].pendingD) * 7, shiftC + 105 + rowH * 4 - 3, 24);
                                    Collision.drawNumbers(g, characters[selectedIndex].pendingD, shiftB + 16 + 60, shiftC + 105 + rowH * 4 - 3, whiteNumberImages, 6, 24);
                                }
                                if (characters[selectedIndex].pendingE > 0) {
                                    g.drawImage(addDelImages[0], shiftB + halfW + 6 + 60 - Collision.digitCount(characters[selectedIndex].pendingE) * 7, shiftC + 105 + rowH - 3, 24);
                                    Collision.drawNumbers(g, characters[selectedIndex].pendingE, shiftB + halfW + 6 + 60, shiftC + 105 + rowH - 3, whiteNumberImages, 6, 24);
                                }
                                if (characters[selectedIndex].pendingF > 0) {
                                    g.drawImage(addDelImages[0], shiftB + halfW + 6 + 60 - Collision.digitCount(characters[selectedIndex].pendingF) * 7, shiftC + 105 + rowH * 2 - 3, 24);
                                    Collision.drawNumbers(g, characters[selectedIndex].pendingF, shiftB + halfW + 6 + 60, shiftC + 105 + rowH * 2 - 3, whiteNumberImages, 6, 24);
                                }
                                if (characters[selectedIndex].pendingG > 0) {
                                    g.drawImage(addDelImages[0], shiftB + halfW + 6 + 60 - Collision.digitCount(characters[selectedIndex].pendingG) * 7, shiftC + 105 + rowH * 3 - 3, 24);
                                    Collision.drawNumbers(g, characters[selectedIndex].pendingG, shiftB + halfW + 6 + 60, shiftC + 105 + rowH * 3 - 3, whiteNumberImages, 6, 24);
                                }
                                if (characters[selectedIndex].pendingH > 0) {
                                    g.drawImage(addDelImages[0], shiftB + halfW + 6 + 60 - Collision.digitCount(characters[selectedIndex].pendingH) * 7, shiftC + 105 + rowH * 4 - 3, 24);
                                    Collision.drawNumbers(g, characters[selectedIndex].pendingH, shiftB + halfW + 6 + 60, shiftC + 105 + rowH * 4 - 3, whiteNumberImages, 6, 24);
                                }
                            } else {
                                g.drawRegion(nemuWordsImage, 0, 0, 25, 13, 0, shiftB + 16, shiftC + 105 + rowH, 20);
                                g.drawRegion(nemuWordsImage, 25, 0, 25, 13, 0, shiftB + 16, rowH * 2 + (shiftC + 105), 20);
                                g.drawRegion(nemuWordsImage, 50, 0, 25, 13, 0, shiftB + 16, rowH * 3 + (shiftC + 105), 20);
                                g.drawRegion(nemuWordsImage, 75, 0, 25, 13, 0, shiftB + 16, rowH * 4 + (shiftC + 105), 20);
                                g.drawRegion(nemuWordsImage, 100, 0, 25, 13, 0, shiftB + halfW + 6, shiftC + 105 + rowH, 20);
                                g.drawRegion(nemuWordsImage, 125, 0, 25, 13, 0, shiftB + halfW + 6, rowH * 2 + (shiftC + 105), 20);
                                g.drawRegion(nemuWordsImage, 150, 0, 25, 13, 0, shiftB + halfW + 6, rowH * 3 + (shiftC + 105), 20);
                                g.drawRegion(nemuWordsImage, 175, 0, 25, 13, 0, shiftB + halfW + 6, rowH * 4 + (shiftC + 105), 20);
                                Collision.drawNumberImage(g, characters[selectedIndex].stats[27], shiftB + 16 + 30, shiftC + 105 + rowH + 5, whiteNumberImage, 6, 7, 20);
                                Collision.drawNumberImage(g, characters[selectedIndex].stats[28], shiftB + 16 + 30, shiftC + 105 + rowH * 2 + 5, whiteNumberImage, 6, 7, 20);
                                Collision.drawNumberImage(g, characters[selectedIndex].stats[29], shiftB + 16 + 30, shiftC + 105 + rowH * 3 + 5, whiteNumberImage, 6, 7, 20);
                                Collision.drawNumberImage(g, characters[selectedIndex].stats[30], shiftB + 16 + 30, shiftC + 105 + rowH * 4 + 5, whiteNumberImage, 6, 7, 20);
                                Collision.drawNumberImage(g, characters[selectedIndex].stats[31], shiftB + halfW + 6 + 30, shiftC + 105 + rowH + 5, whiteNumberImage, 6, 7, 20);
                                Collision.drawNumberImage(g, characters[selectedIndex].stats[32], shiftB + halfW + 6 + 30, shiftC + 105 + rowH * 2 + 5, whiteNumberImage, 6, 7, 20);
                                Collision.drawNumberImage(g, characters[selectedIndex].stats[33], shiftB + halfW + 6 + 30, shiftC + 105 + rowH * 3 + 5, whiteNumberImage, 6, 7, 20);
                                Collision.drawNumberImage(g, characters[selectedIndex].stats[34], shiftB + halfW + 6 + 30, shiftC + 105 + rowH * 4 + 5, whiteNumberImage, 6, 7, 20);
                                if (characters[selectedIndex].pendingA > 0) {
                                    g.drawRegion(addDelImage, 0, 0, 7, 7, 0, shiftB + 16 + 60 - Collision.digitCount(characters[selectedIndex].pendingA) * 7, shiftC + 105 + rowH - 3, 24);
                                    Collision.drawNumberImage(g, characters[selectedIndex].pendingA, shiftB + 16 + 60, shiftC + 105 + rowH - 3, whiteNumberImage, 6, 7, 24);
                                }
                                if (characters[selectedIndex].pendingB > 0) {
                                    g.drawRegion(addDelImage, 0, 0, 7, 7, 0, shiftB + 16 + 60 - Collision.digitCount(characters[selectedIndex].pendingB) * 7, shiftC + 105 + rowH * 2 - 3, 24);
                                    Collision.drawNumberImage(g, characters[selectedIndex].pendingB, shiftB + 16 + 60, shiftC + 105 + rowH * 2 - 3, whiteNumberImage, 6, 7, 24);
                                }
                                if (characters[selectedIndex].pendingC > 0) {
                                    g.drawRegion(addDelImage, 0, 0, 7, 7, 0, shiftB + 16 + 60 - Collision.digitCount(characters[selectedIndex].pendingC) * 7, shiftC + 105 + rowH * 3 - 3, 24);
                                    Collision.drawNumberImage(g, characters[selectedIndex].pendingC, shiftB + 16 + 60, shiftC + 105 + rowH * 3 - 3, whiteNumberImage, 6, 7, 24);
                                }
                                if (characters[selectedIndex].pendingD > 0) {
                                    g.drawRegion(addDelImage, 0, 0, 7, 7, 0, shiftB + 16 + 60 - Collision.digitCount(characters[selectedIndex].pendingD) * 7, shiftC + 105 + rowH * 4 - 3, 24);
                                    Collision.drawNumberImage(g, characters[selectedIndex].pendingD, shiftB + 16 + 60, shiftC + 105 + rowH * 4 - 3, whiteNumberImage, 6, 7, 24);
                                }
                                if (characters[selectedIndex].pendingE > 0) {
                                    g.drawRegion(addDelImage, 0, 0, 7, 7, 0, shiftB + halfW + 6 + 60 - Collision.digitCount(characters[selectedIndex].pendingE) * 7, shiftC + 105 + rowH - 3, 24);
                                    Collision.drawNumberImage(g, characters[selectedIndex].pendingE, shiftB + halfW + 6 + 60, shiftC + 105 + rowH - 3, whiteNumberImage, 6, 7, 24);
                                }
                                if (characters[selectedIndex].pendingF > 0) {
                                    g.drawRegion(addDelImage, 0, 0, 7, 7, 0, shiftB + halfW + 6 + 60 - Collision.digitCount(characters[selectedIndex].pendingF) * 7, shiftC + 105 + rowH * 2 - 3, 24);
                                    Collision.drawNumberImage(g, characters[selectedIndex].pendingF, shiftB + halfW + 6 + 60, shiftC + 105 + rowH * 2 - 3, whiteNumberImage, 6, 7, 24);
                                }
                                if (characters[selectedIndex].pendingG > 0) {
                                    g.drawRegion(addDelImage, 0, 0, 7, 7, 0, shiftB + halfW + 6 + 60 - Collision.digitCount(characters[selectedIndex].pendingG) * 7, shiftC + 105 + rowH * 3 - 3, 24);
                                    Collision.drawNumberImage(g, characters[selectedIndex].pendingG, shiftB + halfW + 6 + 60, shiftC + 105 + rowH * 3 - 3, whiteNumberImage, 6, 7, 24);
                                }
                                if (characters[selectedIndex].pendingH > 0) {
                                    g.drawRegion(addDelImage, 0, 0, 7, 7, 0, shiftB + halfW + 6 + 60 - Collision.digitCount(characters[selectedIndex].pendingH) * 7, shiftC + 105 + rowH * 4 - 3, 24);
                                    Collision.drawNumberImage(g, characters[selectedIndex].pendingH, shiftB + halfW + 6 + 60, shiftC + 105 + rowH * 4 - 3, whiteNumberImage, 6, 7, 24);
                                }
                            }
                            if (Screen.width >= 176) {
                                drawBorder(g, 0, Screen.height, 1);
                            }
                        }
                        break;
                    }
                    // Regroups the skill lists only when the character changed since the last
                    // grouping.
                    case 3:
                        if (lastCharIndex != selectedIndex) {
                            lastCharIndex = selectedIndex;
                            Skill.load();
                            skillNodes = GameUtil.groupSkills(characters[selectedIndex].skillList);
                        }
                        drawSkillPanel(g, characters[selectedIndex]);
                        if (Screen.width >= 176) {
                            drawBorder(g, 0, Screen.height, 1);
                        }
                        break;

                    case 4:
                        drawSkillPanel(g, characters[selectedIndex]);
                        if (Screen.width >= 176) {
                            drawBorder(g, 0, Screen.height, 1);
                        }
                        break;

                    case 6:
                        drawBagPanel(g);
                        if (Screen.width >= 176) {
                            drawBorder(g, 0, Screen.height, 1);
                        }
                        break;

                    // Screen 7: a title asking who the item is for, the party headers, and a
                    // blinking cursor on each targeted row. markers holds the targeted character
                    // indices.
                    case 7: {
                        int panelW = Screen.width - 30;
                        g.setColor(13225382);
                        g.fillRoundRect(15, 10, panelW, Collision.font.getHeight() + 8, 4, 4);
                        g.setColor(0);
                        g.drawRoundRect(15, 10, panelW, Collision.font.getHeight() + 8, 4, 4);
                        g.setColor(textColor);
                        g.drawString(Screen.names[Screen.goods[goodsIndex][0] - 1] + "对谁使用？", Screen.width >> 1, 14, 17);
                        int listY = Collision.font.getHeight() + 8 + 20;
                        for (int k = 0; characters != null && k < characters.length; k++) {
                            drawCharHeader(g, characters[k], 15, rowHeight * k + listY);
                        }
                        if (GameMIDlet.settings.splitImages) {
                            for (int k = 0; markers != null && k < markers.length; k++) {
                                g.drawImage(cloudCursorFrame, blinkOffset + 42, listY + 6 + markers[k] * rowHeight, 20);
                            }
                        } else {
                            for (int k = 0; markers != null && k < markers.length; k++) {
                                g.drawRegion(cloudCursorImage, 0, 0, cloudCursorImage.getWidth(), cloudCursorImage.getHeight(), 2, blinkOffset + 42, markers[k] * rowHeight + (listY + 6), 20);
                            }
                        }
                        if (Screen.width >= 176) {
                            drawBorder(g, 0, Screen.height, 1);
                        }
                        break;
                    }
                    case 8:
                        drawEquipPanel(g, characters[selectedIndex]);
                        if (Screen.width >= 176) {
                            drawBorder(g, 0, Screen.height, 1);
                        }
                        break;

                    case 9:
                        // aboutMode 0: the option list centred vertically at (height - 20 - n *
                        // fontHeight) / 2 + 20. With height 208, five options and a 16-pixel font,
                        // the first option is at y 74. The sound state is drawn after the second
                        // option, which is the sound switch when hasSound is on.
                        if (aboutMode == 0) {
                            short titleY = (short) ((Screen.height - 20 - menuItems.length * Collision.font.getHeight()) / 2 + 20);
                            for (int k = 0; menuItems != null && k < menuItems.length; k++) {
                                if (k == menuSel) {
                                    Collision.drawText(g, menuItems[k], Screen.width / 2, titleY + Collision.font.getHeight() * k, 14902310, 16777215, 17);
                                } else {
                                    g.setColor(16777215);
                                    g.drawString(menuItems[k], Screen.width / 2, Collision.font.getHeight() * k + titleY, 17);
                                }
                                if (GameMIDlet.settings.hasSound) {
                                    g.setColor(16777215);
                                    g.drawString(GameMIDlet.settings.soundOn ? "开" : "关", Screen.width / 2 + Collision.font.stringWidth("声音开"), Collision.font.getHeight() * 1 + titleY, 17);
                                }
                            }
                            if (cloudCursorImage != null) {
                                g.drawImage(cloudCursorImage, Screen.width / 2 - Collision.font.stringWidth("储存") + blinkOffset, menuSel * Collision.font.getHeight() + titleY + 3, 24);
                            }
                        } else if (aboutMode == 3) {
                            // Save slots: three panels 52 pixels apart, moved 60 down at width
                            // 240. A used slot shows its name and level and then its stored
                            // values; other slots show only their number.
                            int offY = 0;
                            if (Screen.width == 240) {
                                offY = 60;
                            }
                            g.translate(0, offY);
                            g.setColor(0);
                            g.drawString("选择存档", Screen.width >> 1, 32, 33);
                            int panelW = Screen.width - 30;
                            for (int k = 0; k < 3; k++) {
                                fillPanel(g, 15, k * 52 + 40, panelW, Collision.lineHeight * 2 + 6);
                                g.setColor(0);
                                if (Screen.saveValid) {
                                    if (Screen.saveUsed[k] == 1) {
                                        String saveTitle = Screen.saveName[k] + " 等级 " + Screen.saveLevelNo[k];
                                        String saveDetail = Screen.saveHp[k] + "/" + Screen.saveMaxHp[k] + "/" + Screen.saveMp[k] + " " + Screen.saveTime[k] + ":" + Screen.saveGold[k] + ":" + Screen.saveItems[k];
                                        g.drawString(saveTitle, Screen.width >> 1, k * 52 + 40 + 3, 17);
                                        g.drawString(saveDetail, Screen.width >> 1, k * 52 + 40 + 3 + Collision.lineHeight, 17);
                                    } else {
                                        g.drawString("存档" + (k + 1) + ":", Screen.width >> 1, k * 52 + 40 + 3, 17);
                                        g.drawString("", Screen.width >> 1, k * 52 + 40 + 3 + Collision.lineHeight, 17);
                                    }
                                } else {
                                    g.drawString("存档" + (k + 1) + ":", Screen.width >> 1, k * 52 + 40 + 3, 17);
                                    g.drawString("", 16, k * 52 + 40 + 3 + Collision.lineHeight, 17);
                                }
                            }
                            g.setColor(16776960);
                            g.drawRect(15, saveSel * 52 + 40, panelW, Collision.lineHeight * 2 + 6);
                            g.translate(0, -offY);
                            // After saving, the confirmation image shows for saveFlashTicks paints
                            // (keyPressed sets 20) and is then dropped.
                            if (saveFlashing) {
                                if (saveBarImage == null) {
                                    saveBarImage = Collision.loadImage("/sys/savebar_ok.ps");
                                }
                                if (saveBarImage != null) {
                                    g.drawImage(saveBarImage, Screen.width / 2, Screen.height / 2, 3);
                                }
                                saveFlashTicks--;
                                if (saveFlashTicks <= 0) {
                                    saveFlashing = false;
                                    saveBarImage = null;
                                }
                            }
                        } else if (aboutMode == 1) {
                            // Credits centred vertically, with even lines highlighted.
                            short titleY = (short) ((Screen.height - 20 - aboutStaff.length * Collision.lineHeight) / 2 + 20);
                            for (int k = 0; k < aboutStaff.length; k++) {
                                if (k % 2 == 0) {
                                    Collision.drawText(g, aboutStaff[k], Screen.width / 2, titleY + Collision.lineHeight * k, 14902310, 16777215, 17);
                                } else {
                                    g.setColor(textColor);
                                    g.drawString(aboutStaff[k], Screen.width / 2, Collision.lineHeight * k + titleY, 17);
                                }
                            }
                        } else if (aboutMode == 2) {
                            // Version lines stacked downward from the screen centre, each anchored
                            // by its bottom centre.
                            for (int k = 0; k < aboutVersion.length; k++) {
                                String line = aboutVersion[k];
                                int midX = Screen.width / 2;
                                int midY = Screen.height / 2;
                                Collision.drawText(g, line, midX, Collision.font.getHeight() * k + midY, 14902310, 16777215, 33);
                            }
                        }
                        if (Screen.width >= 176) {
                            drawBorder(g, 0, Screen.height, 1);
                        }
                        break;

                    case 10:
                        drawShopList(g);
                        if (Screen.width >= 176) {
                            drawBorder(g, 0, Screen.height, 1);
                        }
                        break;
                    // Upgrade screens pass their material group (2, 0, 1) and draw their own
                    // border.
                    case 13:
                        drawUpgradePanel(g, 2);
                        break;
                    case 14:
                        drawUpgradePanel(g, 0);
                        break;
                    case 15:
                        drawUpgradePanel(g, 1);
                        break;
                    case 16:
                        g.setColor(0);
                        g.drawString("正在进行的任务", Screen.width >> 1, 32, 33);
                        drawTaskList(g);
                        if (Screen.width >= 176) {
                            drawBorder(g, 0, Screen.height, 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

	/**
     * 进入当前状态并初始化本状态界面。
     */
    public final void enterState() {
        int k = 0;
        // Requests garbage collection before and after loading, and keeps ready false while the
        // screen's data and images are loaded.
        System.gc();
        ready = false;
        // Title widths come from the width of one glyph.
        titleWidthA = (short) (Collision.font.stringWidth("字") * 4 + 15 + 10);
        titleWidthB = (short) (Collision.font.stringWidth("字") * 4 + 15 + 35);
        switch (screenState) {
            case 1:
                loadPortraits();
                break;
            // Screen 2 starts in subState 1 on the first character.
            case 2:
                Unit.loadAll();
                loadMenuWordImages();
                if (infoParamsImage == null) {
                    infoParamsImage = Collision.loadImage("/sys/info_params.ps");
                }
                subState = 1;
                skillLeftIndex = 0;
                selectedIndex = 0;
                break;
            // Screen 3 starts on the first character, with its skills grouped into skillNodes.
            case 3:
                loadPortraits();
                selectedIndex = 0;
                skillLeftIndex = 0;
                loadMenuWordImages();
                Skill.load();
                skillNodes = GameUtil.groupSkills(characters[selectedIndex].skillList);
                Skill.reset();
                break;
            // Screen 4 keeps selectedIndex from screen 3 and starts in subState 3, browsing the
            // tree.
            case 4:
                loadPortraits();
                Skill.load();
                skillNodes = GameUtil.groupSkills(characters[selectedIndex].skillList);
                loadMenuWordImages();
                subState = 3;
                Skill.reset();
                break;
            // Bag: calls the Screen and Unit loaders, then Screen.removeEmptyRows, and starts on
            // cell 0 in subState 5.
            case 6:
                Screen.loadShopTable();
                Screen.loadNames();
                Unit.loadAll();
                Unit.loadTables();
                Screen.loadSlots();
                Screen.removeEmptyRows();
                subState = 5;
                goodsIndex = 0;
                goodsScroll = 0;
                scrollEnd = false;
                if (selectBoxImage == null) {
                    selectBoxImage = Collision.loadImage("/sys/new/selectBox.png");
                }
                break;
            case 7:
                loadPortraits();
                break;
            // Equipment: starts on the first character and slot 0, builds the wearable lists and
            // opens in subState 8 (choosing the character). listTop moves to 18 when a three-line
            // list at 112 would reach into the bottom strip, one font height plus 4 tall.
            case 8:
                loadPortraits();
                Unit.loadAll();
                loadMenuWordImages();
                Unit.loadTables();
                if (triangleImage == null) {
                    triangleImage = Collision.loadImage("/sys/new/lTriangle.png");
                }
                if (selectBoxImage == null) {
                    selectBoxImage = Collision.loadImage("/sys/new/selectBox.png");
                }
                selectedIndex = 0;
                equipSlot = 0;
                refreshEquipList();
                subState = 8;
                listHeight = (short) (Collision.lineHeight * 3 + 6);
                listTop = 112;
                if (listTop + listHeight > Screen.height - (Collision.font.getHeight() + 4)) {
                    listTop = 18;
                }
                break;
            // about.txt is read once per instance. The option list depends on hasSound, which is
            // why keyPressed matches options by their text rather than their position.
            case 9:
                if (aboutStaff == null) {
                    String text = Collision.readText("/txt/about.txt");
                    aboutStaff = Collision.splitText(Collision.sectionText(text, "staff:", "staffEnd"), "\r\n", Screen.width - 10);
                    aboutVersion = Collision.splitText(Collision.sectionText(text, "ver:", "verEnd"), "\r\n", Screen.width - 10);
                }
                if (GameMIDlet.settings.hasSound) {
                    if (menuItems == null) {
                        menuItems = new String[]{"储存进度", "音乐开关", "制作人员", "版本说明", "离开游戏"};
                    }
                } else if (menuItems == null) {
                    menuItems = new String[]{"储存进度", "制作人员", "版本说明", "离开游戏"};
                }
                if (progressNames == null) {
                    progressNames = new String[]{"进度一", "进度二", "进度三"};
                }
                break;
            // Shop: loads the table for its type and puts the list at the first row.
            case 10:
                if (shopType == 1) {
                    Screen.loadShopTable();
                    Screen.removeEmptyRows();
                } else if (shopType == 3) {
                    Unit.loadAll();
                }
                shopTop = 0;
                shopSel = 0;
                shopIconX = 16;
                shopY = 30;
                break;
            // Upgrade screens rebuild bagItems for the equipFilter set by openUpgrade, and start
            // on the equipment row with descriptions shown.
            case 13:
                Unit.loadAll();
                Unit.loadTables();
                buildEquipList();
                infoMode = 0;
                equipFocus = 0;
                break;
            case 14:
                Unit.loadAll();
                Unit.loadTables();
                buildEquipList();
                infoMode = 0;
                equipFocus = 0;
                break;
            case 15:
                Unit.loadAll();
                Unit.loadTables();
                buildEquipList();
                infoMode = 0;
                equipFocus = 0;
                break;
            // Tasks: one text per id in Screen.taskIds, found as section task<id> in task.txt.
            // Without ids, taskTexts stays null and the list is empty.
            case 16:
                taskSelected = 0;
                taskScroll = 0;
                taskMode = 0;
                if (Screen.taskIds != null) {
                    byte count = (byte) Screen.taskIds.length;
                    taskTexts = new String[count];
                    String text = Collision.readText("/txt/task.txt");
                    for (; k < count; k++) {
                        taskTexts[k] = Collision.findSection(text, "task" + Screen.taskIds[k]);
                    }
                } else {
                    taskTexts = null;
                    break;
                }
                break;
            default:
                break;
        }
        System.gc();
        ready = true;
    }

	/**
     * 按确定键时依跳转表切换界面。
     */
    public final void onNext() {
        // Looks up the confirm row for the current screen; only a positive result changes the
        // screen. Screen 1 goes back to input mode 2, and every other screen uses mode 3.
        byte found = Collision.findOption(screenJumpTable, screenState, 8);
        if (found > 0) {
            ready = false;
            screenState = found;
            if (screenState == 1) {
                menuLevel = 1;
                ModeController.setMode(2);
            } else {
                menuLevel = 2;
                ModeController.setMode(3);
            }
            enterState();
        }
    }

	/**
     * 进入主菜单光标所指的界面。
     */
    public final void openSelectedScreen() {
        // Maps the command cursor 1 to 6 onto screens 2, 3, 6, 8, 16 and 9, clears beautyLoaded so
        // the border loads again, and enters the screen with mode 3. A cursor outside 1..6 leaves
        // screenState unchanged.
        ready = false;
        beautyLoaded = false;
        pendingCursor = cursorIndex;
        menuLevel = 2;
        switch (pendingCursor) {
            case 1:
                screenState = 2;
                break;
            case 2:
                screenState = 3;
                break;
            case 3:
                screenState = 6;
                break;
            case 4:
                screenState = 8;
                break;
            case 5:
                screenState = 16;
                break;
            case 6:
                screenState = 9;
                break;
            default:
                break;
        }
        ModeController.setMode(3);
        enterState();
    }

	/**
     * 按返回键时依跳转表切换界面。
     */
    public final void onBack() {
        // Same as onNext with the Back key. From screens 2, 3, 6, 8, 9 or 16 this leads to screen
        // 1.
        byte found = Collision.findOption(screenJumpTable, screenState, Keys.cancel);
        if (found > 0) {
            ready = false;
            screenState = found;
            if (screenState == 1) {
                menuLevel = 1;
                ModeController.setMode(2);
            } else {
                menuLevel = 2;
                ModeController.setMode(3);
            }
            enterState();
        }
    }

	/**
     * 右方向键输入。
     */
    public final void moveRight() {
        switch (screenState) {

            case 1:
                // Wide screens wrap the cursor from 6 to 1. Narrow screens move within the page,
                // then shift the page: from pageStart 2, pageCursor 4 (command 6), the shift gives
                // 7 > 6 and wraps to pageStart 0, pageCursor 1.
                if (Screen.width >= 176) {
                    if (cursorIndex < 6) {
                        ++cursorIndex;
                        break;
                    } else {
                        cursorIndex = 1;
                        break;
                    }
                } else if (pageCursor < 4) {
                    ++pageCursor;
                    cursorIndex = (byte) (pageStart + pageCursor);
                    break;
                } else if (pageCursor == 4) {
                    ++pageStart;
                    if (pageStart + pageCursor > 6) {
                        pageStart = 0;
                        pageCursor = 1;
                    }
                    cursorIndex = (byte) (pageStart + pageCursor);
                    break;
                }
                break;

            case 2:
                // subState 1 moves to the next character without wrapping.
                if (subState == 1) {
                    if (selectedIndex < characters.length - 1) {
                        selectedIndex++;
                        skillLeftIndex = 0;
                    } else {
                        break;
                    }
                } else if (subState == 2) {
                    // subState 2 spends one free point on row statIndex. Every row adds 1 to its
                    // counter A to D, and rows 0 to 3 add 1, 2, 5 and 5 to E to H. Nothing changes
                    // when no points are left.
                    switch (statIndex) {
                        case 0:
                            if (characters[selectedIndex].unspentPoints.statPoints > 0) {
                                characters[selectedIndex].pendingE++;
                                characters[selectedIndex].pendingA++;
                                characters[selectedIndex].unspentPoints.statPoints--;
                            } else {
                                break;
                            }
                            break;

                        case 1:
                            if (characters[selectedIndex].unspentPoints.statPoints > 0) {
                                characters[selectedIndex].pendingF += 2;
                                characters[selectedIndex].pendingB++;
                                characters[selectedIndex].unspentPoints.statPoints--;
                            } else {
                                break;
                            }
                            break;

                        case 2:
                            if (characters[selectedIndex].unspentPoints.statPoints > 0) {
                                characters[selectedIndex].pendingG += 5;
                                characters[selectedIndex].pendingC++;
                                characters[selectedIndex].unspentPoints.statPoints--;
                            } else {
                                break;
                            }
                            break;

                        case 3:
                            if (characters[selectedIndex].unspentPoints.statPoints > 0) {
                                characters[selectedIndex].pendingH += 5;
                                characters[selectedIndex].pendingD++;
                                characters[selectedIndex].unspentPoints.statPoints--;
                            } else {
                                break;
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 3:
                // Screen 3 wraps from the last character to the first.
                if (selectedIndex < characters.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
                skillLeftIndex = 0;
                break;

            case 4:
                // Each tree is laid out two skills per row, with even indexes on the left. From
                // the left tree's right column the cursor crosses to the right tree's left column
                // in the same row (index 3 goes to right index 2) if that skill exists. From the
                // left column it moves right, or crosses at the same index when the left tree has
                // no next skill. In the right tree it only moves from the left column to the right
                // one.
                if (subState == 3) {
                    if (skillSide == 1) {
                        if (skillLeftIndex % 2 == 1) {
                            if (skillNodes[1] == null || (skillLeftIndex - 1 >= skillNodes[1].length)) {
                                break;
                            }
                            skillSide = 2;
                            skillRightIndex = (byte) (skillLeftIndex - 1);
                        } else {
                            if (skillLeftIndex + 1 < skillNodes[0].length) {
                                skillLeftIndex++;
                            } else if (skillNodes[1] != null && skillLeftIndex < skillNodes[1].length) {
                                skillSide = 2;
                                skillRightIndex = skillLeftIndex;
                            }
                        }
                    } else if (skillSide == 2 && skillRightIndex % 2 == 0 && skillRightIndex + 1 < skillNodes[1].length) {
                        skillRightIndex++;
                    }
                }
                break;

            case 6:
                if (subState == 5) {
                    // total is the number of filled cells; the cursor stops at total - 1.
                    int total = (byte) (itemKindCount + equipPieceCount + materialRowCount);
                    System.out.println("totalGood=" + total);
                    if (goodsIndex < total - 1) {
                        // goodsScroll+cellsPerRow*4-1 is the last cell of a 4-row page. Moving
                        // past it scrolls down by one row. scrollEnd is set when the new row is the
                        // last row that holds items.
                        if (goodsIndex == goodsScroll + cellsPerRow * 4 - 1) {
                            goodsScroll += cellsPerRow;
                            total--;
                            if (total / cellsPerRow == goodsIndex / cellsPerRow) {
                                scrollEnd = true;
                            }
                        }
                        goodsIndex++;
                        System.out.println("R goodsIndex=" + goodsIndex);
                    }
                    break;
                }
                break;
            case 8:
                // subState 8 moves to the next character and rebuilds the wearable lists for it.
                if (subState == 8) {
                    if (selectedIndex < characters.length - 1) {
                        selectedIndex++;
                        refreshEquipList();
                    }
                } else if (subState == 9) {
                    // Across the ring, 0 and 7 swap, 1 and 6 swap, and the bottom row 2, 3, 4, 5
                    // steps rightward, wrapping from 5 back to 2. A character without slotFlags
                    // keeps the cursor where it is.
                    if (characters[selectedIndex].slotFlags != null) {
                        switch (equipSlot) {
                            case 0:
                                equipSlot = 7;
                                break;

                            case 1:
                                equipSlot = 6;
                                break;

                            case 2:
                                equipSlot = 3;
                                break;

                            case 3:
                                equipSlot = 4;
                                break;

                            case 4:
                                equipSlot = 5;
                                break;

                            case 5:
                                equipSlot = 2;
                                break;

                            case 6:
                                equipSlot = 1;
                                break;

                            case 7:
                                equipSlot = 0;
                                break;

                            default:
                                break;
                        }
                    }
                } else if (subState == 10) {
                    System.out.println("right 1---firstPos=" + equipFirstPos + " equipReplaceChooseIndex=" + equipChooseIndex);
                    // subState 10: the cursor moves right inside a three-cell window that starts
                    // at equipFirstPos and slides when the cursor is on its last cell. With four
                    // pieces, starting from equipFirstPos -1 and choice 0, presses give choices 1,
                    // 2 and 3 while the window start goes -1, 0, 1; one more press only moves the
                    // window to 2.
                    int count;
                    if (equipIndexTable[equipSlot] == null) {
                        count = 0;
                    } else {
                        count = (byte) equipIndexTable[equipSlot].length;
                    }
                    System.out.println("equipLength=" + count);
                    if (equipChooseIndex <= equipFirstPos + 2) {
                        if (equipChooseIndex == equipFirstPos + 2 && equipFirstPos + 2 < equipIndexTable[equipSlot].length) {
                            equipFirstPos++;
                        }
                        if (equipChooseIndex < --count && equipChooseIndex < equipFirstPos + 2) {
                            equipChooseIndex++;
                        }
                    }
                    System.out.println("right 2---firstPos=" + equipFirstPos + " equipReplaceChooseIndex=" + equipChooseIndex);
                }
                break;
            default:
                break;
        }
        // Any horizontal move invalidates the cached description.
        descriptionReady = false;
    }

	/**
     * 左方向键输入。
     */
    public final void moveLeft() {
        switch (screenState) {

            case 1:
                // Wide screens wrap from 1 to 6. Narrow screens move within the page and then
                // shift it back: from pageStart 0, pageCursor 1, the shift gives 0 and wraps to
                // pageStart 2, pageCursor 4, which is command 6.
                if (Screen.width >= 176) {
                    if (cursorIndex > 1) {
                        --cursorIndex;
                        break;
                    } else {
                        cursorIndex = 6;
                        break;
                    }
                } else if (pageCursor > 1) {
                    --pageCursor;
                    cursorIndex = (byte) (pageStart + pageCursor);
                    break;
                } else if (pageCursor == 1) {
                    --pageStart;
                    if (pageStart + pageCursor <= 0) {
                        pageStart = 2;
                        pageCursor = 4;
                    }
                    cursorIndex = (byte) (pageStart + pageCursor);
                    break;
                }
                break;

            case 2:
                if (subState == 1) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        skillLeftIndex = 0;
                    } else {
                        break;
                    }
                } else if (subState == 2) {
                    // subState 2 takes back one pending point from row statIndex, reversing the
                    // amounts moveRight added, and only while that row has pending points.
                    switch (statIndex) {
                        case 0:
                            if (characters[selectedIndex].pendingE > 0) {
                                characters[selectedIndex].pendingE--;
                                characters[selectedIndex].pendingA--;
                                characters[selectedIndex].unspentPoints.statPoints++;
                            } else {
                                break;
                            }
                            break;

                        case 1:
                            if (characters[selectedIndex].pendingB > 0) {
                                characters[selectedIndex].pendingF -= 2;
                                characters[selectedIndex].pendingB--;
                                characters[selectedIndex].unspentPoints.statPoints++;
                            } else {
                                break;
                            }
                            break;

                        case 2:
                            if (characters[selectedIndex].pendingC > 0) {
                                characters[selectedIndex].pendingG -= 5;
                                characters[selectedIndex].pendingC--;
                                characters[selectedIndex].unspentPoints.statPoints++;
                            } else {
                                break;
                            }
                            break;

                        case 3:
                            if (characters[selectedIndex].pendingD > 0) {
                                characters[selectedIndex].pendingH -= 5;
                                characters[selectedIndex].pendingD--;
                                characters[selectedIndex].unspentPoints.statPoints++;
                            } else {
                                break;
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 3:
                // Screen 3 wraps from the first character to the last.
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = (byte) (characters.length - 1);
                }
                skillLeftIndex = 0;
                break;

            case 4:
                // In the left tree the cursor only moves from the right column to the left one. In
                // the right tree, the left column crosses to the left tree's right column in the
                // same row (index 2 goes to 3), or to the same index when that skill is missing.
                // The right column moves to the left one.
                if (subState == 3) {
                    if (skillSide == 1) {
                        if (skillLeftIndex % 2 == 1) {
                            skillLeftIndex--;
                        }
                    } else if (skillSide == 2) {
                        if (skillRightIndex % 2 == 0) {
                            if (skillNodes[0] != null) {
                                if (skillRightIndex + 1 < skillNodes[0].length) {
                                    skillSide = 1;
                                    skillLeftIndex = (byte) (skillRightIndex + 1);
                                } else if (skillRightIndex < skillNodes[0].length) {
                                    skillSide = 1;
                                    skillLeftIndex = skillRightIndex;
                                }
                            }
                        } else {
                            skillRightIndex--;
                        }
                    }
                }
                break;

            case 6:
                // Moving back from the first cell of the page scrolls up one row.
                if (subState == 5 && goodsIndex > 0) {
                    if (goodsIndex == goodsScroll) {
                        goodsScroll -= cellsPerRow;
                        scrollEnd = false;
                    }
                    goodsIndex--;
                    System.out.println("L goodsIndex=" + goodsIndex);
                    break;
                }
                break;

            case 8:
                if (subState == 8) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        refreshEquipList();
                    }
                } else if (subState == 9) {
                    // Across the ring in the other direction: 0 and 7 swap and 1 and 6 swap as
                    // before, while the bottom row steps leftward 5, 4, 3, 2 and wraps from 2 to
                    // 5.
                    if (characters[selectedIndex].slotFlags != null) {
                        switch (equipSlot) {
                            case 0:
                                equipSlot = 7;
                                break;

                            case 1:
                                equipSlot = 6;
                                break;

                            case 2:
                                equipSlot = 5;
                                break;

                            case 3:
                                equipSlot = 2;
                                break;

                            case 4:
                                equipSlot = 3;
                                break;

                            case 5:
                                equipSlot = 4;
                                break;

                            case 6:
                                equipSlot = 1;
                                break;

                            case 7:
                                equipSlot = 0;
                                break;

                            default:
                                break;
                        }
                    }
                } else if (subState == 10) {
                    // subState 10: on the window's first cell, the window slides left until it
                    // starts at -1, and the cursor can go down to -1, the unequip cell. From
                    // window 2 and choice 3, presses give choices 2, 1, 0 and then -1, with the
                    // window reaching -1.
                    System.out.println("left 1---firstPos=" + equipFirstPos + " equipReplaceChooseIndex=" + equipChooseIndex);
                    if (equipChooseIndex >= equipFirstPos) {
                        if (equipChooseIndex == equipFirstPos) {
                            if (equipFirstPos >= 0) {
                                equipFirstPos--;
                            }
                        }
                        if (equipChooseIndex > equipFirstPos) {
                            equipChooseIndex--;
                        }
                    }
                    System.out.println("left 2---firstPos=" + equipFirstPos + " equipReplaceChooseIndex=" + equipChooseIndex);
                }
                break;
            default:
                break;
        }

        descriptionReady = false;
    }

	/**
     * 根据当前装备栏选择装卸装备。
     */
    public final void equipSelectedItem() {
        // Characters get their eight slot ids on first equip. slotFlags holds the id worn in each
        // slot, 0 when the slot is empty.
        if (characters[selectedIndex].slotFlags == null) {
            characters[selectedIndex].slotFlags = new byte[8];
        }
        // equipPick is the choice plus one, so 0 means unequip and n means piece n - 1 of the
        // slot's list.
        equipPick = (byte) (equipChooseIndex + 1);
        if (equipPick == 0) {
            // Unequipping only acts when something is worn. The id and the object go back to the
            // end of the shared slot lists, the wearable lists are rebuilt and the slot is
            // cleared.
            if (characters[selectedIndex].slotFlags[equipSlot] > 0) {
                System.out.println("卸下");
                Screen.equipSlots[equipSlot] = Collision.appendByte(Screen.equipSlots[equipSlot], characters[selectedIndex].slotFlags[equipSlot]);
                Screen.equipObjects[equipSlot] = Collision.appendUnit(Screen.equipObjects[equipSlot], characters[selectedIndex].equips[equipSlot]);
                refreshEquipList();
                characters[selectedIndex].slotFlags[equipSlot] = 0;
                characters[selectedIndex].equips[equipSlot] = null;
            }
        } else if (equipPick > 0) {
            // A piece the character cannot wear leaves the lists unchanged; a message is shown
            // with duration argument 30.
            if (Unit.canEquip(characters[selectedIndex], Screen.equipObjects[equipSlot][equipPick - 1])) {
                byte oldFlag = characters[selectedIndex].slotFlags[equipSlot];
                Unit oldUnit = characters[selectedIndex].equips[equipSlot];
                // Takes the chosen item out of the shared lists by position. A previously worn
                // item is then put back, its id and its object appended to the two lists.
                characters[selectedIndex].slotFlags[equipSlot] = equipIndexTable[equipSlot][equipPick - 1];
                characters[selectedIndex].equips[equipSlot] = new Unit();
                characters[selectedIndex].equips[equipSlot] = Screen.equipObjects[equipSlot][equipPick - 1];
                Screen.equipSlots[equipSlot] = Collision.removeAt(Screen.equipSlots[equipSlot], equipPick - 1);
                Screen.equipObjects[equipSlot] = Collision.removeAt(Screen.equipObjects[equipSlot], equipPick - 1);
                if (oldFlag > 0) {
                    Screen.equipSlots[equipSlot] = Collision.appendByte(Screen.equipSlots[equipSlot], oldFlag);
                    Screen.equipObjects[equipSlot] = Collision.appendUnit(Screen.equipObjects[equipSlot], oldUnit);
                    refreshEquipList();
                } else {
                    refreshEquipList();
                    equipPick = 0;
                }
            } else {
                GameContext.current.player.showMessage("当前能力不能装备", (short) 30);
            }
        }
        // After every attempt, Screen.refreshStats and Screen.clampHpMp run for the character and
        // equipPick is reset.
        Screen.refreshStats(characters[selectedIndex]);
        Screen.clampHpMp(new BattleUnit[]{characters[selectedIndex]});
        equipPick = 0;
    }

	/**
     * 执行商店购买逻辑。
     */
    public final void buyItem() {
        // Charges price * buyCount only when the gold covers it; otherwise nothing changes, and
        // keyPressed just closes the prompt. Goods are added with one Screen.addGoods call for the
        // whole quantity, and equipment with buyCount calls to Screen.addEquip with the player's
        // id. Afterwards the quantity returns to 0 and the held counts are recounted.
        if (shopType == 1) {
            int cost = shopItems[shopTop + shopSel][1] * buyCount;
            if (Screen.gold >= cost) {
                Screen.addGoods(shopItems[shopTop + shopSel][0], buyCount);
                Screen.gold -= cost;
                buyCount = 0;
                countHeldShopItems(shopItems);
            }
        } else if (shopType == 3) {
            short price = shopItems[shopTop + shopSel][1];
            int cost = buyCount * price;
            if (Screen.gold >= cost) {
                short id = shopItems[shopTop + shopSel][0];
                for (int k = 0; k < buyCount; k++) {
                    Screen.addEquip(id, GameContext.current.player.playerId);
                }
                Screen.gold -= cost;
                buyCount = 0;
                countHeldShopItems(shopItems);
            }
        }
    }

	/**
     * 打开菜单（主菜单界面）。
     */
    public static GameMenu openMenu() {
        // The main menu uses trade mode 1 and screen 1. enterState loads the party portraits
        // before the menu becomes visible.
        characters = Screen.party;
        tradeMode = 1;
        GameMenu menu = new GameMenu();
        menu.enterState();
        menu.visible = true;
        return menu;
    }

	/**
     * 打开商店：类型 1 道具店、3 装备店（shopIndex 为 shop.txt 中的编号），类型 2 在背包中出售。
     */
    public static GameMenu openShop(int shopType, int shopIndex) {
        // Type 2 reuses the bag as a sell screen (tradeMode 0). Other types use the shop list on
        // screen 10, whose data is read before enterState resets its cursor.
        characters = Screen.party;
        GameMenu menu = new GameMenu();
        menu.shopType = (byte) shopType;
        menu.shopIndex = (byte) shopIndex;
        menu.menuLevel = 2;
        ModeController.setMode(3);
        if (shopType == 2) {
            tradeMode = 0;
            menu.screenState = 6;
        } else {
            tradeMode = 1;
            menu.screenState = 10;
            menu.loadShopData();
        }
        menu.enterState();
        menu.visible = true;
        return menu;
    }

	/**
     * 打开装备升级：界面 13 武器、14 防具、15 首饰（equipFilter 1、2、3，材料组 2、0、1）。
     */
    public static GameMenu openUpgrade(int screen) {
        // equipFilter is screen - 12, so screens 13, 14 and 15 select filters 1, 2 and 3. The
        // static cursors are reset because they outlive earlier menus.
        characters = Screen.party;
        GameMenu menu = new GameMenu();
        menu.menuLevel = 2;
        ModeController.setMode(3);
        equipFilter = (byte) (screen - 12);
        bagCursor = materialCursor = placedCursor = bagScroll = materialScroll = 0;
        menu.screenState = (byte) screen;
        menu.enterState();
        menu.visible = true;
        return menu;
    }

	/**
     * 关闭菜单，回到地图。
     */
    private void close() {
        // Hides the menu and hands input back with mode 1; the instance keeps its state.
        visible = false;
        ModeController.setMode(1);
    }

	/**
     * 菜单按键。key 为映射后的键值：上 1、下 6、左 2、右 5，确定 8 或星键，返回 Keys.cancel。
     */
    public final void keyPressed(int key) {
        // ok covers both the confirm key and the star key. dy is -1 for up, 1 for down and 0
        // otherwise.
        boolean ok = key == 8 || key == KeyMapper.keyStar;
        boolean back = key == Keys.cancel;
        int dy = key == 1 ? -1 : key == 6 ? 1 : 0;
        // Left and right restart the description scrolling before any screen handles them.
        if (key == 2 || key == 5) {
            resetScrollState();
        }
        switch (screenState) {
            case 1:
                if (key == 2) {
                    moveLeft();
                } else if (key == 5) {
                    moveRight();
                } else if (ok) {
                    // The totals are recounted on the next bag paint after any screen is opened
                    // from the bar.
                    countsLoaded = false;
                    openSelectedScreen();
                } else if (back) {
                    close();
                }
                break;
            case 2:
                if (key == 2) {
                    moveLeft();
                } else if (key == 5) {
                    moveRight();
                } else if (subState == 1) {
                    if (ok) {
                        subState = 2;
                        statIndex = 0;
                    } else if (back) {
                        onBack();
                    }
                } else if (dy != 0) {
                    statIndex = (byte) Math.max(0, Math.min(3, statIndex + dy));
                } else if (ok || back) {
                    if (ok) {
                        applyBonuses(characters);
                    } else {
                        refundPendingPoints(characters);
                    }
                    subState = 1;
                }
                break;
            case 3:
                if (key == 2) {
                    moveLeft();
                } else if (key == 5) {
                    moveRight();
                } else if (ok && characters[selectedIndex].skillList != null) {
                    // Needs the character to have a skill list. Entering the tree starts both
                    // cursors and the scroll at 0, on the right tree when the left one is empty.
                    onNext();
                    skillLeftIndex = 0;
                    skillRightIndex = 0;
                    skillScroll = 0;
                    if (skillNodes[0] == null) {
                        skillSide = 2;
                    }
                } else if (back) {
                    onBack();
                }
                break;
            case 4:
                if (subState == 3) {
                    if (key == 2) {
                        moveLeft();
                    } else if (key == 5) {
                        moveRight();
                    } else if (dy != 0) {
                        // Up and down move two indexes, one row, in the current tree. If the new
                        // index leaves the window of slotRows * 2 skills, the window moves one
                        // row: with 3 rows and skillScroll 0, going from 4 to 6 moves skillScroll
                        // to 2.
                        Skill[] side = skillNodes[skillSide - 1];
                        int index = (skillSide == 1 ? skillLeftIndex : skillRightIndex) + dy * 2;
                        if (index >= 0 && index < side.length) {
                            if (skillSide == 1) {
                                skillLeftIndex = (byte) index;
                            } else {
                                skillRightIndex = (byte) index;
                            }
                            if (index < skillScroll || index >= skillScroll + slotRows * 2) {
                                skillScroll += dy * 2;
                            }
                        }
                    } else if (ok) {
                        // Confirm opens the upgrade prompt. In the prompt, confirm spends level +
                        // 1 points if enough are available, and either key goes back to browsing.
                        subState = 4;
                    } else if (back) {
                        onBack();
                    }
                } else if (ok || back) {
                    Skill skill = skillSide == 1 ? skillNodes[0][skillLeftIndex] : skillNodes[1][skillRightIndex];
                    if (ok && characters[selectedIndex].unspentPoints.skillPoints >= skill.level + 1) {
                        characters[selectedIndex].unspentPoints.skillPoints -= skill.level + 1;
                        skill.level++;
                    }
                    subState = 3;
                }
                break;
            case 6:
                bagKey(key, ok, back, dy);
                break;
            case 7:
                // Up and down move the marker only when the item has a single target, wrapping
                // through the party. Confirm passes the item's two effect values to Battle.heal
                // for each target, removes one item from the bag and goes on through onNext.
                if (dy != 0 && markers.length == 1) {
                    markers[0] = (byte) ((markers[0] + dy + characters.length) % characters.length);
                } else if (ok) {
                    short[] effect = Screen.itemEffects[Screen.goods[goodsIndex][0] - 1];
                    for (int k = 0; k < markers.length; k++) {
                        Battle.heal(characters[markers[k]], effect[0], effect[1]);
                    }
                    takeOne();
                    onNext();
                } else if (back) {
                    onBack();
                }
                break;
            case 8:
                // subState 10: left and right move in the replacement strip, confirm equips or
                // unequips, and both confirm and Back return to choosing a slot.
                if (subState == 10) {
                    if (key == 2) {
                        moveLeft();
                    } else if (key == 5) {
                        moveRight();
                    } else if (ok || back) {
                        if (ok) {
                            equipSelectedItem();
                        }
                        subState = 9;
                        descriptionReady = false;
                    }
                } else if (key == 2) {
                    moveLeft();
                } else if (key == 5) {
                    moveRight();
                } else if (subState == 9 && dy != 0) {
                    // Up and down walk the columns of the ring: 0-1-2 down the left, on along the
                    // bottom (3, 4), and 7-6-5 down the right.
                    equipSlot = (byte) ((equipSlot + (equipSlot < 5 ? dy : -dy) + 8) % 8);
                    descriptionReady = false;
                } else if (subState == 8) {
                    if (ok) {
                        subState = 9;
                        equipSlot = 0;
                        descriptionReady = false;
                    } else if (back) {
                        onBack();
                    }
                } else if (ok) {
                    subState = 10;
                    equipFirstPos = -1;
                    equipChooseIndex = (byte) (equipIndexTable[equipSlot] == null ? -1 : 0);
                    descriptionReady = false;
                } else if (back) {
                    subState = 8;
                }
                break;
            case 9:
                // Options wrap through the list and are matched by text, because the sound switch
                // is missing when hasSound is off. Any other text, the last option, calls
                // notifyDestroyed on GameMIDlet.settings.
                if (aboutMode == 0) {
                    if (dy != 0) {
                        menuSel = (byte) ((menuSel + dy + menuItems.length) % menuItems.length);
                    } else if (back) {
                        onBack();
                    } else if (ok) {
                        String item = menuItems[menuSel];
                        if (item.equals("储存进度")) {
                            Screen.loadSlots();
                            saveSel = 0;
                            aboutMode = 3;
                        } else if (item.equals("音乐开关")) {
                            GameMIDlet.settings.soundOn = !GameMIDlet.settings.soundOn;
                            GameMIDlet.settings.playMusic(GameMIDlet.settings.track);
                        } else if (item.equals("制作人员")) {
                            aboutMode = 1;
                        } else if (item.equals("版本说明")) {
                            aboutMode = 2;
                        } else {
                            GameMIDlet.settings.notifyDestroyed();
                        }
                    }
                } else if (aboutMode == 3 && dy != 0) {
                    // In the save list, up and down wrap through the three slots. Confirm saves to
                    // the chosen slot, reloads the slot summaries and starts a 20-paint
                    // confirmation. In the other views, confirm or Back return to the option list.
                    saveSel = (byte) ((saveSel + dy + 3) % 3);
                } else if (aboutMode == 3 && ok) {
                    Screen.save(saveSel);
                    Screen.loadSlots();
                    saveFlashing = true;
                    saveFlashTicks = 20;
                } else if (ok || back) {
                    aboutMode = 0;
                }
                break;
            case 10:
                // While confirming, left and right switch between yes and no, and confirm with yes
                // buys. Either key closes the prompt.
                if (confirmMode == 1) {
                    if (key == 2 || key == 5) {
                        confirmChoice = (byte) (1 - confirmChoice);
                    } else if (ok || back) {
                        if (ok && confirmChoice == 1) {
                            buyItem();
                        }
                        confirmMode = 0;
                    }
                } else if (dy != 0) {
                    // Up and down move the selection inside the window, or scroll the window when
                    // the selection is at its edge. The quantity is reset on every move.
                    int index = shopTop + shopSel + dy;
                    if (index >= 0 && index < shopItems.length) {
                        if (shopSel + dy >= 0 && shopSel + dy < shopRows) {
                            shopSel += dy;
                        } else {
                            shopTop += dy;
                        }
                        buyCount = 0;
                        resetScrollState();
                    }
                } else if (key == 2 || key == 5) {
                    // Left and right change the quantity within 0..99. Confirm opens the prompt
                    // only for a positive quantity of an item whose price is above 0.
                    buyCount = (byte) Math.max(0, Math.min(99, buyCount + (key == 5 ? 1 : -1)));
                } else if (ok && buyCount > 0 && shopItems[shopTop + shopSel][1] > 0) {
                    confirmMode = 1;
                    confirmChoice = 1;
                } else if (back) {
                    close();
                }
                break;
            case 13:
            case 14:
            case 15:
                upgradeKey(key, ok, back, dy);
                break;
            case 16:
                if (taskMode == 1) {
                    if (ok || back) {
                        taskMode = 0;
                    }
                } else if (dy != 0 && taskTexts != null) {
                    // The scroll keeps the selection visible. With 3 rows, taskScroll 0 and
                    // taskSelected moving to 3, taskScroll becomes max(min(0, 3), 3 - 3 + 1) = 1.
                    taskSelected = (byte) Math.max(0, Math.min(taskTexts.length - 1, taskSelected + dy));
                    taskScroll = (byte) Math.max(Math.min(taskScroll, taskSelected), taskSelected - taskRows + 1);
                    resetScrollState();
                } else if (ok && taskTexts != null) {
                    taskMode = 1;
                } else if (back) {
                    onBack();
                }
                break;
            default:
                break;
        }
    }

	/**
     * 背包按键：5 选择物品，6 选择使用或丢弃，7 显示提示；出售时（tradeMode 0）确认卖出。
     */
    private void bagKey(int key, boolean ok, boolean back, int dy) {
        // total counts every filled bag cell.
        int total = itemKindCount + equipPieceCount + materialRowCount;
        if (subState == 5) {
            // Sale prompt: left and right toggle the answer. Confirm with yes adds unitPrice, the
            // price painted for this cell, to the gold and removes one of the item.
            if (confirmMode == 1) {
                if (key == 2 || key == 5) {
                    confirmChoice = (byte) (1 - confirmChoice);
                } else if (ok || back) {
                    if (ok && confirmChoice == 1) {
                        Screen.gold += unitPrice;
                        takeOne();
                    }
                    confirmMode = 0;
                }
            } else if (key == 2) {
                moveLeft();
            } else if (key == 5) {
                moveRight();
            } else if (dy != 0) {
                // Up and down move a whole row when the target cell exists, scrolling a row when
                // it leaves the four-row page.
                int index = goodsIndex + dy * cellsPerRow;
                if (index >= 0 && index < total) {
                    goodsIndex = (byte) index;
                    if (index < goodsScroll || index >= goodsScroll + cellsPerRow * 4) {
                        goodsScroll += dy * cellsPerRow;
                    }
                    descriptionReady = false;
                    resetScrollState();
                }
            } else if (ok && total > 0) {
                // In sell mode, confirm opens the sale prompt only for items with a positive
                // price; otherwise confirm opens the action list on its first option.
                if (tradeMode == 0) {
                    if (unitPrice > 0) {
                        confirmMode = 1;
                        confirmChoice = 1;
                    }
                } else {
                    subState = 6;
                    actionIndex = 0;
                }
            } else if (back) {
                // Back closes the menu from the sell screen and returns to screen 1 from the
                // normal bag.
                if (tradeMode == 0) {
                    close();
                } else {
                    onBack();
                }
            }
        } else if (subState == 6) {
            // Confirm first sets subState 7, where the message flags set below are shown.
            if (dy != 0) {
                actionIndex = (byte) Math.max(0, Math.min(actionCount - 1, actionIndex + dy));
            } else if (back) {
                subState = 5;
            } else if (ok) {
                subState = 7;
                // Equipment and materials offer only drop. The high-level flag blocks dropping
                // when the equipment id found for the cell has a level of 10 or more.
                if (goodsIndex >= itemKindCount) {
                    int[] loc = Screen.locateEquip(goodsIndex - itemKindCount);
                    highLevelDropFlag = loc != null && Unit.levels[Screen.equipSlots[loc[0]][loc[1]] - 1] >= 10;
                } else {
                    // Goods: item kind 3 can be neither used nor dropped, and kind 2 cannot be
                    // used. Using kind 1 either adds a skill or moves on to choosing targets.
                    short id = Screen.goods[goodsIndex][0];
                    taskUseFlag = actionIndex == 0 && Screen.itemKind[id - 1] == 3;
                    cannotUseFlag = actionIndex == 0 && Screen.itemKind[id - 1] == 2;
                    taskDropFlag = actionIndex == 1 && Screen.itemKind[id - 1] == 3;
                    if (actionIndex == 0 && Screen.itemKind[id - 1] == 1) {
                        int skill = Screen.itemEffects[id - 1][2];
                        if (skill > 0) {
                            // The skill for the world map: flying (BattleUnit.mountFlight).
                            BattleUnit leader = Screen.party[Screen.leaderIndex];
                            // Only in the skill screen's list: the battle skills (leader.skills) stay as they are.
                            leader.skillList = Collision.appendSkill(leader.skillList, new Skill(skill, 1));
                            Screen.flightUnlocked = true;
                            newSkillFlag = true;
                            takeOne();
                        } else {
                            // Items with scope 1 target one character, starting on the first;
                            // others target the whole party. onNext then moves to the target
                            // screen.
                            markers = Screen.itemScope[id - 1] == 1 ? new byte[1] : new byte[characters.length];
                            for (int k = 0; k < markers.length; k++) {
                                markers[k] = (byte) k;
                            }
                            onNext();
                        }
                        // Using a kind 1 item returns here, so the drop check below is skipped.
                        return;
                    }
                }
                // The item is removed and the list shown again only when the chosen action is the
                // last one, drop, and no flag forbids it; otherwise the message stays.
                if (actionIndex == actionCount - 1 && !taskDropFlag && !highLevelDropFlag) {
                    takeOne();
                    subState = 5;
                }
            }
        } else if (ok || back) {
            // Confirm or Back on a message clears all the flags and returns to the cell list.
            cannotUseFlag = taskUseFlag = taskDropFlag = highLevelDropFlag = newSkillFlag = false;
            subState = 5;
        }
    }

	/**
     * 升级界面按键（13、14、15 对应材料组 2、0、1）：上下换行（装备、材料、放入的材料），左右选择；
     * 材料行确定放入一件材料，其他行确定升级；返回时放入的材料回到背包，回到地图。
     */
    private void upgradeKey(int key, boolean ok, boolean back, int dy) {
        // Material group of this screen: (13 - 11) % 3 = 2, screen 14 gives 0 and screen 15 gives
        // 1.
        short[][] rows = Screen.bagEntries[(screenState - 11) % 3];
        int dx = key == 5 ? 1 : key == 2 ? -1 : 0;
        // After an upgrade attempt the result stays until confirm or Back.
        if (infoMode == 1) {
            if (ok || back) {
                infoMode = 0;
            }
        } else if (dy != 0) {
            equipFocus = (byte) ((equipFocus + dy + 3) % 3);
        } else if (dx != 0 && equipFocus == 0 && bagItems != null) {
            // Moves along the equipment list while keeping a three-item window, bagScroll = max(i
            // - 2, min(bagScroll, i)). From bagScroll 0 and cursor 2, right gives i = 3, bagScroll
            // 1 and cursor 2.
            int i = Math.max(0, Math.min(bagItems.length - 1, bagScroll + bagCursor + dx));
            bagScroll = (byte) Math.max(i - 2, Math.min(bagScroll, i));
            bagCursor = (byte) (i - bagScroll);
            descriptionReady = false;
        } else if (dx != 0 && equipFocus == 1 && rows != null) {
            // The material row moves the same way through the group's rows.
            int i = Math.max(0, Math.min(rows.length - 1, materialScroll + materialCursor + dx));
            materialScroll = (byte) Math.max(i - 2, Math.min(materialScroll, i));
            materialCursor = (byte) (i - materialScroll);
        } else if (dx != 0 && equipFocus == 2) {
            placedCursor = (byte) Math.max(0, Math.min(2, placedCursor + dx));
        } else if (ok && equipFocus == 1 && rows != null) {
            // Puts one of the selected material into the first empty place among the first two, or
            // into the third when both are taken, and takes it from the row's count. Nothing
            // happens when all three places are full or the row's count is 0.
            short[] row = rows[materialScroll + materialCursor];
            int k = 0;
            while (k < 2 && placedMaterials[k] != 0) {
                k++;
            }
            if (placedMaterials[k] == 0 && row[1] > 0) {
                placedMaterials[k] = (byte) row[0];
                row[1]--;
            }
        } else if (ok) {
            upgrade();
        } else if (back) {
            // Back gives each placed material back to a row with the same code, then calls
            // Screen.removeEmptyRows and closes the menu.
            for (int k = 0; k < 3; k++) {
                for (int i = 0; placedMaterials[k] != 0 && i < rows.length; i++) {
                    if (rows[i][0] == placedMaterials[k]) {
                        rows[i][1]++;
                        placedMaterials[k] = 0;
                    }
                }
            }
            Screen.removeEmptyRows();
            close();
        }
    }

	/**
     * 升级光标处的装备：要有装备和放入的材料（否则 -1），每件最多升级 3 次（否则 -2）；成功率为
     * (件数 + 品质和) / 10，成功时攻击、法力和生命、法力加成各涨一成（至少 1，为 0 的不涨）；材料成败都用掉。
     */
    private void upgrade() {
        Unit item = bagItems == null ? null : bagItems[bagScroll + bagCursor];
        // Each placed material adds 1 plus its quality (code % 10) to the chance. Codes 34 and 21
        // give 5 + 2 = 7, so nextInt(10) < 7 succeeds for 7 of its 10 values.
        int chance = 0;
        for (int k = 0; k < 3; k++) {
            chance += placedMaterials[k] == 0 ? 0 : 1 + placedMaterials[k] % 10;
        }
        // With no item or no placed material the result is -1, and the materials stay placed.
        if (item == null || chance == 0) {
            upgradeResult[0] = -1;
        } else if (item.upgrades >= 3) {
            upgradeResult[0] = -2;
        } else {
            upgradeResult[0] = (short) (new java.util.Random().nextInt(10) < chance ? 1 : 0);
            if (upgradeResult[0] == 1) {
                // (x + 9) / 10 rounds a tenth up: 25 grows by 3, 1 grows by 1, and 0 stays 0.
                item.attackA += (item.attackA + 9) / 10;
                item.attackB += (item.attackB + 9) / 10;
                item.defenseA += (item.defenseA + 9) / 10;
                item.defenseB += (item.defenseB + 9) / 10;
                item.upgrades++;
            }
            // Materials are used up whether or not the upgrade succeeded. Their counts were
            // already taken from the bag when they were placed, so only the places are emptied.
            placedMaterials = new byte[3];
            Screen.removeEmptyRows();
            materialScroll = materialCursor = 0;
            descriptionReady = false;
        }
        infoMode = 1;
    }

	/**
     * 从背包中取走光标处的一件物品；该格空了则光标回到第一格。
     */
    private void takeOne() {
        boolean gone;
        // Goods lose one from their stack, an equipment piece is removed from both shared lists at
        // once, and a material row loses one. Screen.removeEmptyRows runs next, and since later
        // entries can shift, the cursor goes back to cell 0 whenever its own entry is gone.
        if (goodsIndex < itemKindCount) {
            gone = --Screen.goods[goodsIndex][1] <= 0;
        } else if (goodsIndex < itemKindCount + equipPieceCount) {
            int[] loc = Screen.locateEquip(goodsIndex - itemKindCount);
            Screen.equipSlots[loc[0]] = Collision.removeAt(Screen.equipSlots[loc[0]], loc[1]);
            Screen.equipObjects[loc[0]] = Collision.removeAt(Screen.equipObjects[loc[0]], loc[1]);
            gone = true;
        } else {
            int[] loc = Screen.locateBag(goodsIndex - itemKindCount - equipPieceCount);
            gone = --Screen.bagEntries[loc[0]][loc[1]][1] <= 0;
        }
        Screen.removeEmptyRows();
        // Makes the next bag paint recount the three totals and describe the new cell.
        countsLoaded = false;
        descriptionReady = false;
        if (gone) {
            goodsIndex = 0;
            goodsScroll = 0;
            scrollEnd = false;
        }
    }

	/**
	 * Material codes placed for an upgrade, in three places, with 0 for an empty place. They are
	 * static, so they stay with the class between upgrade menus until Back gives them back or an
	 * upgrade uses them.
	 */
	public static byte[] placedMaterials = new byte[3];
	/**
	 * Place 0..2 under the cursor in the placed row.
	 */
	public static byte placedCursor = 0;
	/**
	 * Set by bagKey for equipment of level 10 or more. It blocks dropping and selects the message
	 * shown.
	 */
	public static boolean highLevelDropFlag = false;
	/**
	 * Ring position 0..7 of the slot being looked at on the equipment screen.
	 */
	public byte equipSlot;
	public byte equipPick;
	/**
	 * View of the system screen: 0 the option list, 1 credits, 2 version text, 3 save slots.
	 */
	public byte aboutMode;
	/**
	 * Visible rows of the shop list; drawShopList changes it only at width 240.
	 */
	public static byte shopRows = 5;
	/**
	 * Index of the first shop item in the window. shopSel is the row within the window, so the
	 * selected item is shopTop + shopSel.
	 */
	public static byte shopTop = 0;
	/**
	 * Set after an item adds the travel skill. It hides the bag cursor and selects the new-skill
	 * message until it is cleared.
	 */
	public static boolean newSkillFlag = false;
	public static byte shopSel = 0;
	/**
	 * Icon x and list y of the shop list, reset by enterState for screen 10.
	 */
	public static byte shopIconX = 16;
	public static byte shopY = 30;
	/**
	 * false while a long description waits and true while it moves up, as used by drawTextBox.
	 */
	public static boolean scrollPause = false;
	/**
	 * 1 for an item shop and 3 for an equipment shop; openShop also stores 2 when selling through
	 * the bag.
	 */
	public byte shopType;
	/**
	 * Held quantity for each row of shopItems, with the same indexes.
	 */
	public short[] heldCounts;
	/**
	 * Cursors within the three visible materials and the three visible equipment pieces of the
	 * upgrade screen. The selected entries are materialScroll + materialCursor and bagScroll +
	 * bagCursor.
	 */
	public static byte materialCursor = 0;
	public static byte bagCursor = 0;
	/**
	 * Tree of the skill cursor: 1 is skillNodes[0] with skillLeftIndex, and 2 is skillNodes[1]
	 * with skillRightIndex.
	 */
	public static byte skillSide = 1;
	/**
	 * Options of the system screen, built once in enterState.
	 */
	public String[] menuItems;
	public String[] progressNames;
	public byte skillRightIndex;
	public byte skillLeftIndex;
	/**
	 * Indexes into characters of the item targets on screen 7.
	 */
	public byte[] markers;
	public Image rectTopImage;
	public Image rectLeftImage;
	public Image rectCornerImage;
	public Image moneyImage;
	public Image goldBorderImage;
	public Image[] weaponWordImages;
	public Image[] nemuWordImages;
	public Image[] nemuWord1Images;
	/**
	 * Number digits: the arrays are used when splitImages is on, and the single strips otherwise.
	 */
	private Image[] whiteNumberImages;
	private Image whiteNumberImage;
	private Image redNumberImage;
	private Image[] redNumberImages;
	private Image blueNumberImage;
	private Image[] blueNumberImages;
	private Image commandMenuImage;
	private Image[] commandMenuImages;
	private Image commandSelectImage;
	private Image[] commandSelectImages;
	private byte pendingCursor;
	private Image levelImage;
	private Image expImage;
	private Image infoParamsImage;
	private Image equipEmptyImage;
	private Image arrowImage;
	private Image[] arrowImages;
	/**
	 * Cursor image and its mirrored copy, loaded once per instance.
	 */
	private Image cloudCursorImage;
	private Image cloudCursorFrame;
	private Image addDelImage;
	private Image[] addDelImages;
	/**
	 * Border images of drawBorder, loaded on first use.
	 */
	public Image beautyBorderImage;
	public Image thBorderImage;
	public Image lbcBorderImage;
	public Image lvBorderImage;
	private short listHeight;
	private short listTop;
	public Image elbImage;
	public Image ellImage;
	public Image triangleImage;
	public Image selectBoxImage;
	/**
	 * Paints left for the save confirmation image.
	 */
	public byte saveFlashTicks;
	/**
	 * Text of each active task, in the same order as Screen.taskIds.
	 */
	public String[] taskTexts;
	/**
	 * Offsets of the skill screen, set by drawSkillPanel.
	 */
	public short charBaseX = 0;
	public short charBaseY = 0;
	public short infoBaseX = 0;
	public short infoBaseY = 0;
	public short statBaseX = 0;
	public short statBaseY = 0;
	/**
	 * Visible rows of each skill tree, two skills per row.
	 */
	public static byte slotRows = 3;
	public static byte slotRowsMax = 6;
	/**
	 * Index of the first of the three equipment pieces shown on the upgrade screen.
	 */
	public static byte bagScroll = 0;
	public static byte materialScroll = 0;
	public Image saveBarImage;
	/**
	 * 1 when yes is chosen in a sell or buy prompt and 0 for no; prompts open on yes.
	 */
	public byte confirmChoice;
	/**
	 * 1 while a sell or buy prompt is shown.
	 */
	public byte confirmMode;
	public Image weaponWordsImage;
	public Image weaponBackImage;
	public Image nemuWordsImage;
	public Image nemuWords1Image;
	/**
	 * 0 or 3, flipped in paint on every fourth tick.
	 */
	public byte blinkOffset;
	/**
	 * 0 shows descriptions on the upgrade screen, 1 shows the last upgrade result.
	 */
	public byte infoMode;
	/**
	 * Number appended to itemShop or equipShop to find this shop's section.
	 */
	public byte shopIndex;
	/**
	 * Upgrade filter 1, 2 or 3, used by buildEquipList.
	 */
	public static byte equipFilter = 1;
	/**
	 * Rows {id, price} of the open shop.
	 */
	public short[][] shopItems;
	/**
	 * Quantity to buy, 0..99, reset after each move and each purchase.
	 */
	public byte buyCount;
	/**
	 * Only element 0 is written, by upgrade(); it stays -3 until the first attempt.
	 */
	public static short[] upgradeResult = {-3, 0, 0, 0};
	/**
	 * The selected character's two skill trees from GameUtil.groupSkills. Key handling checks
	 * either one for null before use.
	 */
	public Skill[][] skillNodes;
	public byte saveSel;
	/**
	 * Option under the cursor on the system screen.
	 */
	public byte menuSel;
	/**
	 * paint draws only while this is true. The factories set it and close clears it.
	 */
	public boolean visible;
	public boolean saveFlashing;
	private String[] aboutVersion;
	/**
	 * Step within a screen: 1 and 2 on points, 3 and 4 on the skill tree, 5 to 7 in the bag, and 8
	 * to 10 on equipment.
	 */
	public byte subState;
	/**
	 * Objects of the pieces in equipIndexTable, at the same positions, for the selected character.
	 */
	public Unit[][] equipObjects;
	/**
	 * First cell of the three-cell replacement window; -1 makes the first cell the unequip icon.
	 */
	public static byte equipFirstPos = -1;
	/**
	 * Piece chosen in the replacement strip, -1 for unequip.
	 */
	public static byte equipChooseIndex = -1;
	public static byte taskRows = 3;
	/**
	 * First skill index shown, moved in steps of two.
	 */
	public byte skillScroll = 0;
	/**
	 * Shared description scrolling state: the first line shown, the tick count and the pixel
	 * offset.
	 */
	public static byte scrollLine = 0;
	public static int scrollTimer = 0;
	public static byte scrollOffset = 0;
	/**
	 * Sell price of the bag cell under the cursor, refreshed while painting in sell mode.
	 */
	public static short unitPrice = 0;
	/**
	 * Message flags for bag subState 7. bagKey sets them, and they are all cleared together when
	 * the message is dismissed.
	 */
	public static boolean cannotUseFlag = false;
	public static boolean taskUseFlag = false;
	public static boolean taskDropFlag = false;
}
