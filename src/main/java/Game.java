/*
 * Holds the state behind the menu screens and in-game actions of a J2ME game, and turns menu ids
 * and action codes into list text, a title and three soft-key labels. openMenu and openList fill
 * lines and size a scrolling window, which scrollUp and scrollDown then move, either row by row or
 * three rows at a time depending on singleStep. handleAction records the current action and sets
 * its soft keys, or first diverts to a one-time help page through showHint, which opens menu 17.
 * startEffect and startBlast arm the shot, hit and blast effects, and update advances the map's
 * animations once per tick while an action is active. save and load write and read a short byte
 * record, and initSlots prepares the static save-slot tables that menus 11 and 12 list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class Game
{
	public GameMap map;
	public MapObject groundItem;
	public int groundIndex;
	public String rightKey = "";
	public String middleKey = "";
	public String leftKey = "";
	public Vector groundItems = new Vector(20);
	public Figure currentUnit;//当前被选中的
	public Position hitPos = new Position();
	public Position hitOffset = new Position();
	public boolean shotShown, hitShown;
	public Position shotPos = new Position();
	public Position shotOffset = new Position();
	public static int playMode;
	/**
	 * An action of 0 means none is active, and update skips all animation stepping then;
	 * savedAction is the action captured by openMainMenu, and any value other than -10 makes the
	 * main menu restore its old cursor.
	 */
	public int action, savedAction;
	public int savedCursor;
	/**
	 * cursor is an absolute index into lines, not an offset within the visible page.
	 */
	public int cursor;
	public boolean singleStep = true;
	public int lineCount;
	public int lineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
	/**
	 * scrollOffset is the first visible row and visibleCount is one past the last visible row, so
	 * once scrolled it is an end index rather than a count; pageSize is how many whole rows fit in
	 * listHeight.
	 */
	public int scrollOffset;
	public int visibleCount;
	public int pageSize;
	public int listHeight;
	public int headerHeight = 0;
	/**
	 * Computed once when the class loads, as a quarter taller than a medium monospace line;
	 * footerHeight uses the large font the same way.
	 */
	public static final int titleHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() * 5 / 4;
	public int footerHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() * 5 / 4;
	/**
	 * Stays at -10 until the first setMenu call, and openMainMenu skips its sound while it still
	 * holds that value.
	 */
	public int prevMenuId = -10;
	public int menuId;
	public String lines[];
	public static String defaultText = "";
	public String title;
	public boolean inGame = false;
	public boolean canContinue = false;
	public boolean locked = false;//锁定菜单动作 不能选择其他 button 
	public boolean movesFirst = false;
	public final static String onlineMenu[] =
	{
	Main.getString(8),
	Main.getString(9),
	Main.getString(10),
	Main.getString(11) };
	public final static String modeMenu[] =
	{
	Main.getString(34),
	Main.getString(35)
	};
	public final static String optionsMenu[] =
	{
	Main.getString(36),
	Main.getString(37),
	Main.getString(39),
	Main.getString(4)
	};
	public final static String helpMenu[] =
	{
	Main.getString(40),
	Main.getString(41),
	Main.getString(42) };
	public final static String unitsText[] = Main.getStrings(43);         
	public final static String rulesText[] = Main.getStrings(33);
	public int cancelMenuId;
	public int confirmMenuId;
	public boolean blastShown;
	public Position blastPos = new Position();
	public int blastProgress;
	public int result;
	public int shotProgress;
	/**
	 * Indexed by slot number and filled by initSlots; menus 11 and 12 copy a range of them into
	 * rowEmpty and rowSlots, which are indexed by list row instead.
	 */
	public static String slotNames[];
	public static byte slotEmpty[];
	public static byte slotIndexes[];
	public static boolean rowEmpty[];
	public static byte rowSlots[];
	public static boolean hasAutosave = false;
	public int unitIndex;
	/**
	 * Static, so it is shared by every Game and is written by save and overwritten by load.
	 */
	public static int difficulty = 0;
	public static Game instance;
	/**
	 * blinkTimer bounces between 0 and 2: starting at 0 with direction 1 it runs 1, 2, 1, 0, 1, 2,
	 * reversing each time it reaches a bound.
	 */
	public static int blinkTimer = 0;
	public static int blinkDir = 1;
	/**
	 * Each new Game replaces the static instance, and its map is built on the given canvas.
	 */
	public Game(MyCanvas canvas)
	{
		instance = this;
		map = new GameMap(canvas);
	}

	public void update()
	{
		blinkTimer += blinkDir;
		if (blinkTimer >= 2 || blinkTimer <= 0) {
			blinkDir = -blinkDir;
		}
		// Map effects, including any moving figure, advance only while an action is active; in
		// menus and hints action is 0, so they freeze.
		if (action != 0) {
			map.stepFigureAnimations();
			map.stepHit();
			map.stepBlast();
			map.stepShot();
			if (map.m_movingFigure != null)
				map.stepMovingFigure();
		}
	}
	public int[] playerIds = new int[20];
	public int[] mapIds = new int[20];
	public int[] itemLevels = new int[20];
	public short[] rowNumbers = new short[20];
	public String[] rowNames = new String[20];
	public String[] rowTexts = new String[20];
	public short[] rowTotals = new short[20];
	public short[] mapRows = new short[20];
	public short[] mapCols = new short[20];
	public int challengerId;
	public int profileId;
	public String playerName;
	public int playerLevel;
	public String playerTitle;
	public int playerWins;
	public int playerScore;
	public int playerRank;
	public String challengerName;
	public int challengerLevel;
	/**
	 * Opens a paged list as menu 9, storing which menus confirm and cancel lead to; cursor is not
	 * reset here.
	 */
	public void openList(int confirmMenuId, int cancelMenuId, String strings[])
	{
		this.cancelMenuId = cancelMenuId;
		this.confirmMenuId = confirmMenuId;
		lines = strings;
		menuId = 9;
		listHeight = GameRenderer.hei - titleHeight - headerHeight - footerHeight;
		scrollOffset = 0;
		singleStep = false;
		lineCount = lines.length;
		// Integer division drops a partly fitting row: for example, a listHeight of 275 with a
		// lineHeight of 13 gives a pageSize of 21.
		pageSize = listHeight / lineHeight;
		visibleCount = lineCount < pageSize ? lineCount : pageSize;
		setSoftKeys(Main.getString(44), "", Main.getString(45));
	}

	public static int userId = -1, userWins = -1, userScore = -1;
	public static String userName = null;
	public static boolean hintShown[] = new boolean[14];
	/**
	 * Each id sets the title, the soft keys, singleStep and usually lines; after the switch, the
	 * shared code sizes the window from lines and moves the cursor to defaultSel when a row
	 * matches it.
	 */
	public void openMenu(int id, String defaultSel)
	{
		action = 0;
		locked = false;
		// The cursor is remembered only when leaving the main menu, so case -1 can put it back
		// later.
		if (menuId == -1) {
			savedCursor = cursor;
		}
		cursor = 0;
		switch (id) {
		case 0:
			inGame = false;
			setMenu(0);
			singleStep = true;
			title = Main.getString(15);
			lines = modeMenu;
			setSoftKeys(Main.getString(47), "", Main.getString(45));
			break;

		case 1:
			setMenu(1);
			lines = rulesText;
			title = Main.getString(16);
			singleStep = false;
			setSoftKeys("", "", Main.getString(45));
			break;

		case 2:
			setMenu(2);
			lines = optionsMenu;
			title = Main.getString(17);
			singleStep = true;
			setSoftKeys(Main.getString(47), "", Main.getString(45));
			break;

		case 3:
			setMenu(3);
			lines = unitsText;
			title = Main.getString(22);
			singleStep = false;
			setSoftKeys("", "", Main.getString(45));
			break;

		case 11:
			setMenu(11);
			title = Main.getString(18);
			recordCount = (byte) Main.getNumRec();
			lines = new String[maxSlots - 1];
			rowEmpty = new boolean[maxSlots - 1];
			rowSlots = new byte[maxSlots - 1];
			for (int i1 = 0; i1 < maxSlots - 1; i1++) {
				lines[i1] = slotNames[i1 + 1];
				rowEmpty[i1] = slotEmpty[i1 + 1] == 1;
				rowSlots[i1] = slotIndexes[i1 + 1];
			}
			singleStep = true;
			setSoftKeys(Main.getString(47), "", Main.getString(69));
			break;

		case 12:
		{
			setMenu(12);
			title = Main.getString(21);
			recordCount = (byte) Main.getNumRec();
			// When hasAutosave is set the list starts at slot 0. Otherwise slot 0 is left out,
			// as in case 11.
			int first = hasAutosave ? 0 : 1;
			lines = new String[maxSlots - first];
			rowEmpty = new boolean[maxSlots - first];
			rowSlots = new byte[maxSlots - first];
			for (int i1 = 0; i1 < maxSlots - first; i1++) {
				lines[i1] = slotNames[i1 + first];
				rowEmpty[i1] = slotEmpty[i1 + first] == 1;
				rowSlots[i1] = slotIndexes[i1 + first];
			}
			singleStep = true;
			setSoftKeys(Main.getString(47), "", "");
		}
			break;

		case 13:
			setMenu(13);
			// The third help entry is offered only while a level is running, so the list is built
			// from the first two or three entries of helpMenu.
			lineCount = map.m_levelRunning ? 3 : 2;
			lines = new String[lineCount];
			for (int i1 = 0; i1 < lineCount; i1++) {
				lines[i1] = helpMenu[i1];
			}
			title = Main.getString(19);
			singleStep = true;
			setSoftKeys(Main.getString(47), "", Main.getString(45));
			break;

		// Both end screens stop sound 280 and start sound 275, and show the text block chosen by
		// map.m_endText.
		case 14:
		case 15:
			Main.stopSound(280);
			setMenu(id);
			lines = Main.getStrings(map.m_endText);
			title = Main.getString(20);
			singleStep = false;
			setSoftKeys("", "", Main.getString(45));
			Main.startSound(275, 6, true);
			break;

		// Ids 16, 22, 25 and 28 set menuId directly without setMenu and do not assign lines, so
		// the list keeps whatever lines held before.
		case 16:
			title = Main.getString(32);
			menuId = 16;
			singleStep = false;
			setSoftKeys("", "", Main.getString(45));
			break;

		case 21:
			setMenu(21);
			lines = onlineMenu;
			title = Main.getString(23);
			singleStep = true;
			setSoftKeys("", "", Main.getString(45));
			break;

		case 22:
			title = Main.getString(31);
			menuId = 22;
			setSoftKeys("", "", Main.getString(53));
			singleStep = false;
			break;

		case 25:
			title = Main.getString(26);
			menuId = 25;
			setSoftKeys(Main.getString(51), Main.getString(50), Main.getString(49));
			singleStep = true;
			break;

		case 26:
		{
			lines = new String[5];
			int row = 0;
			lines[row++] = (new StringBuffer()).append(Main.getString(54)).append(playerName).toString();
			lines[row++] = (new StringBuffer()).append(Main.getString(55)).append(playerLevel).toString();
			lines[row++] = (new StringBuffer()).append(Main.getString(56)).append(playerTitle).toString();
			lines[row++] = (new StringBuffer()).append(Main.getString(57)).append(playerWins).toString();
			lines[row++] = (new StringBuffer()).append(Main.getString(58)).append(playerScore).toString();
			title = Main.getString(27);
			menuId = 26;
			// With movesFirst set, the right soft key is left blank, and the page loses a row
			// further down.
			if (movesFirst) {
				setSoftKeys(Main.getString(44), "", "");
			} else {
				setSoftKeys(Main.getString(44), "", Main.getString(52));
			}
			singleStep = false;
		}
			break;

		case 28:
			title = Main.getString(28);
			menuId = 28;
			setSoftKeys(Main.getString(44), "", Main.getString(48));
			singleStep = true;
			break;

		case 29:
		{
			lines = new String[2];
			int row = 0;
			lines[row++] = (new StringBuffer()).append(Main.getString(63)).append(challengerName).toString();
			lines[row++] = (new StringBuffer()).append(Main.getString(64)).append(challengerLevel).toString();
			title = Main.getString(29);
			menuId = 29;
			singleStep = false;
			setSoftKeys(Main.getString(66), "", Main.getString(67));
		}
			break;

		case 30:
			title = Main.getString(30);
			menuId = 30;
			lines = (new String[] {
			Main.getString(60),
			Main.getString(61),
			Main.getString(62) });
			singleStep = false;
			setSoftKeys(Main.getString(44), "", "");
			break;

		case -1:
			setMenu(-1);
			// Four entries are always present (strings 1, 4, 5 and 0). One more is added for
			// canContinue, and one or two more when playMode is 0. For example, playMode 0 with
			// m_levelRunning set and canContinue clear gives 6 lines.
			lines = new String[4 + (canContinue ? 1 : 0) + (playMode != 0 ? 0 : map.m_levelRunning ? 2 : 1)];
			int row = 0;
			lines[row++] = Main.getString(1);
			if (playMode == 0) {
				lines[row++] = Main.getString(2);
				if (map.m_levelRunning) {
					lines[row++] = Main.getString(3);
				}
			}
			if (canContinue) {
				lines[row++] = Main.getString(7);
			}
			lines[row++] = Main.getString(4);
			lines[row++] = Main.getString(5);
			lines[row++] = Main.getString(0);
			title = Main.getString(14);
			singleStep = true;
			setSoftKeys(inGame ? Main.getString(46) : "", "", Main.getString(45));
			// 恢复上次选中的菜单项
			if (savedAction != -10)
			{
				defaultSel = lines[savedCursor];
			}
			break;

		case 17:
			setMenu(17);
			title = Main.getString(117);
			singleStep = false;
			setSoftKeys(Main.getString(118), "", Main.getString(45));
			break;

		case 18:
			setMenu(18);
			title = Main.getString(132);
			lines = new String[3];
			lines[0] = Main.getString(133);
			lines[1] = Main.getString(134);
			lines[2] = Main.getString(135);
			singleStep = true;
			setSoftKeys(Main.getString(47), "", Main.getString(45));
			break;

		case 32:
			title = "";
			menuId = 32;
			lines = Main.getStrings(223);
			setSoftKeys("", "", Main.getString(45));
			singleStep = false;
			break;

		case 31:
			title = "";
			menuId = 31;
			lines = Main.getStrings(288);
			setSoftKeys("", "", Main.getString(45));
			singleStep = false;
			break;
		}
		// lineCount is recomputed from lines for every id, and the window then restarts at the
		// top.
		lineCount = (byte) lines.length;
		listHeight = GameRenderer.hei - titleHeight - headerHeight - footerHeight;
		scrollOffset = 0;
		// Menu 26 with movesFirst shown loses one row of the page.
		pageSize = listHeight / lineHeight - (movesFirst && menuId == 26 ? 1 : 0);
		visibleCount = lineCount < pageSize ? lineCount : pageSize;
		if (defaultSel != null) //打开菜单时的默认光标选项
		{
			for (int i1 = 0; i1 < lineCount; i1++) {
				if (lines[i1].toLowerCase().equals(defaultSel.toLowerCase())) {
					// The cursor reaches the matching row by calling scrollDown once per row, so
					// the window scrolls exactly as if the user had pressed down; locked was
					// cleared at the start, so these calls are not ignored.
					for (int i2 = 0; i2 < i1; i2++) {
						scrollDown();
					}
					break;
				}
			}
		}
		// In the load list the right soft key is shown only when the slot under the cursor is not
		// empty.
		if (id == 12) {
			setSoftKeys(Main.getString(47), "", rowEmpty[cursor] ? "" : Main.getString(68));
		}
	}

	/**
	 * In single-step mode the cursor moves within the page, and only at the top row does the
	 * window slide up by one row. In paged mode the window moves up three rows, or snaps back to
	 * the first page when scrollOffset is 2 or less.
	 */
	public void scrollUp()
	{
		if (locked) {
			return;
		}
		if (singleStep) {
			if (cursor > scrollOffset)
			{
				cursor--;
				Main.startSound(273, 1, true);
			} else if (cursor > 0) {
				cursor--;
				visibleCount--;
				scrollOffset--;
				Main.startSound(273, 1, true);
			}
		} else {
			// Lists of fewer than three rows do not page at all.
			if (lineCount < 3) {
				return;
			} else if (scrollOffset > 2) {
				Main.startSound(273, 1, true);
				visibleCount -= 3;
				scrollOffset -= 3;
			} else {
				visibleCount = pageSize >= lineCount ? lineCount : pageSize;
				scrollOffset = 0;
			}
		}
		if (menuId == 12) {
			setSoftKeys(Main.getString(47), "", rowEmpty[cursor] ? "" : Main.getString(68));
		}
	}

	/**
	 * Mirrors scrollUp. For example, with 8 lines and a pageSize of 5, a cursor at row 4 moves to
	 * 5 while the window moves from rows 0..4 to 1..5 (scrollOffset 1, visibleCount 6).
	 */
	public void scrollDown()
	{
		if (locked) {
			return;
		}
		if (singleStep) {
			if (cursor < visibleCount - 1)
			{
				cursor++;
				Main.startSound(273, 1, true);
			} else if (cursor < lineCount - 1) {
				cursor++;
				visibleCount++;
				scrollOffset++;
				Main.startSound(273, 1, true);
			}
		} else {
			if (lineCount < 3) {
				return;
			} else if (visibleCount < lineCount - 2) {
				visibleCount += 3;
				scrollOffset += 3;
				Main.startSound(273, 1, true);
			} else {
				// The last page is pinned to the end: in that example visibleCount becomes 10 and
				// scrollOffset becomes 10 - 5 = 5.
				visibleCount = lineCount;
				scrollOffset = pageSize >= lineCount ? 0 : visibleCount - pageSize;
			}
		}
		if (menuId == 12) {
			setSoftKeys(Main.getString(47), "", rowEmpty[cursor] ? "" : Main.getString(68));
		}
	}

	/**
	 * Captures the current action before openMenu clears it, so the main menu can tell whether to
	 * restore its cursor.
	 */
	public void openMainMenu(boolean inGame)
	{
		savedAction = action;
		this.inGame = inGame;
		if (prevMenuId != -10) {
			Main.startSound(280);
		}
		openMenu(-1, null);
	}

	/**
	 * Every menu opened through this records the menu it replaces in prevMenuId.
	 */
	private void setMenu(int i)
	{
		prevMenuId = menuId;
		menuId = i;
	}

	public void setSoftKeys(String left, String middle, String right)
	{
		rightKey = right;
		middleKey = middle;
		leftKey = left;
	}

	/**
	 * Resets the window for a new row count without touching lines, using the same height
	 * arithmetic as openMenu.
	 */
	public void setLineCount(int count)
	{
		listHeight = GameRenderer.hei - titleHeight - headerHeight - footerHeight;
		cursor = 0;
		scrollOffset = 0;
		lineCount = count;
		pageSize = listHeight / lineHeight;
		visibleCount = lineCount < pageSize ? lineCount : pageSize;
	}

	/**
	 * Effect 0 starts a shot from the unit's cell, aimed by its facing, and effect 1 starts a hit
	 * marker 5 units below the cell while setting MyCanvas.busy; any other effect value does
	 * nothing.
	 */
	public void startEffect(Figure unit, int effect)
	{
		if (effect == 0)
		{
			shotProgress = 0;
			shotPos.assign(unit.position);
			byte dx = 0;
			byte dy = 0;
			// A facing outside 0..3 leaves the target at (0, 0).
			if (unit.facing == 0)
			{
				dx = -10;
			} else if (unit.facing == 1) {
				dx = 10;
			} else if (unit.facing == 2) {
				dx = 10;
				dy = 5;
			} else if (unit.facing == 3) {
				dx = -10;
				dy = 5;
			}
			shotOffset.set(dx, dy);
			shotShown = true;
		} else if (effect == 1)
		{
			// hitProgress is declared near the end of the class; like shotProgress, it is reset to
			// 0 here to restart the effect.
			hitProgress = 0;
			MyCanvas.busy = true;
			hitPos.assign(unit.position);
			hitOffset.set(0, 5);
			hitShown = true;
		}
	}

	/**
	 * Stores the caller's Position object itself, so later changes to that object move the blast
	 * too.
	 */
	public void startBlast(Position cell)
	{
		blastPos = cell;
		blastProgress = 0;
		blastShown = true;
	}

	/**
	 * Sets the action and requests a full repaint. Actions 1 to 5 first show their help page if
	 * hints are on and it has not been seen; otherwise they set soft keys that depend on the
	 * current selection state.
	 */
	public void handleAction(int i)
	{
		action = i;
		map.m_needRepaint = true;
		map.m_needRepaintMap = true;
		if (i == 1 || i == 2) {
			// With the help option on, each action shows its help page once. hintShown marks it as
			// seen in showHint.
			if (Main.options[Main.hintsIndex] && (!hintShown[0])) {
				showHint((byte) 0);
			} else {
				setSoftKeys(Main.getString(70), "", Main.getString(71));
			}
		} else if (i == 5) {
			if (Main.options[Main.hintsIndex] && (!hintShown[10])) {
				showHint((byte) 10);
			} else {
				setSoftKeys(groundItem != null ? Main.getString(76) : "", "", Main.getString(74));
			}
		} else if (i == 4) {
			if (Main.options[Main.hintsIndex] && (!hintShown[9])) {
				showHint((byte) 9);
			} else {
				// currentUnit is read only when m_selectable is not empty, so it must be set in
				// that case.
				setSoftKeys((map.m_selectable.size() <= 0 || currentUnit.items.size() <= 0) ? "" : Main.getString(75), "", Main.getString(74));
			}
		} else if (i == 3)
		{
			if (Main.options[Main.hintsIndex] && (!hintShown[12])) {
				showHint((byte) 12);
			} else if (Main.options[Main.hintsIndex] && (!hintShown[11]) && currentUnit.level < currentUnit.earnedLevel()) {
				showHint((byte) 11);
			} else {
				setSoftKeys(map.m_selectable.size() <= 0 ? "" : Main.getString(72), "", Main.getString(73));
			}
		} else if (i == 6) {
			// Action 6 offers a right soft key only when playMode is 0.
			if (playMode == 0) {
				setSoftKeys("", "", Main.getString(187));
			} else {
				setSoftKeys("", "", "");
			}
		}
	}

	public void save(MyOutputStream out)
	{
		// The field order (byte, byte, byte, short) must match load. unitIndex must stay in 0..127
		// to be read back unchanged.
		try {
			out.writeByte(difficulty);
			out.writeByte(action);
			out.writeByte(unitIndex);
			out.writeShort(map.m_selectedFigure.id);
		} catch (Exception exception) {
		}
	}

	public void load(MyStream in)
	{
		try {
			// Fields are read in the same order save writes them.
			difficulty = in.readByte();
			action = in.readByte();
			unitIndex = in.readByte();
			short unitId = in.readShort();
			// m_selectable must already be filled, because the current unit is looked up by the
			// saved index. Any exception leaves the fields read so far in place.
			currentUnit = (Figure) map.m_selectable.elementAt(unitIndex);
			map.selectFigure(map.findFigure(unitId));
		} catch (Exception e) {
		}
	}
	/**
	 * Stays at 2 until initSlots sets it from the record count or free storage.
	 */
	public static int maxSlots = 2;

	/**
	 * Rebuilds the slot tables from scratch and clears hasAutosave; it reads Main.getNumRec and
	 * Main.freeStorage, so those must already be usable.
	 */
	public static void initSlots()
	{
		hasAutosave = false;
		int numRecords = Main.getNumRec();
		// j is the upper limit on slots when they are sized from storage.
		int j = 10;
		// no records yet: slot count follows the available storage, kept within 2..10
		if (numRecords < 0) {
			// For example, Main.freeStorage 50000 gives 7 slots, and 100000 gives 14, capped to 10.
			int k = Main.freeStorage / 7000;
			if (k > j) {
				maxSlots = j;
			} else {
				maxSlots = k;
			}
			if (maxSlots < 2) {
				maxSlots = 2;
			}
		} else {
			// Existing records fix the slot count. Every slot starts marked empty, and slot 0 gets
			// its own name.
			maxSlots = numRecords;
		}
		(slotNames = new String[maxSlots])[0] = Main.getString(77);
		slotEmpty = new byte[maxSlots];
		slotIndexes = new byte[maxSlots];
		slotEmpty[0] = 1;
		slotIndexes[0] = 0;
		for (int k = 1; k < maxSlots; k++) {
			slotNames[k] = Main.getString(78);
			slotEmpty[k] = 1;
			slotIndexes[k] = (byte) k;
		}

		// When no records existed, each slot 0..maxSlots-1 gets a placeholder record written
		// through Main.saveGame.
		if (numRecords < 0) // create every slot
		{
			for (int k = 0; k < maxSlots; k++) {
				Main.saveGame(k, "1".getBytes());
			}

		}
	}

	/**
	 * Picks the text block for the hint id, then shows it as menu 17; a hint id with no case keeps
	 * the previous lines.
	 */
	public void showHint(byte hint)
	{
		switch (hint) {
		case 7:
			lines = Main.getStrings(129);
			break;

		case 6:
			lines = Main.getStrings(128);
			break;

		case 3:
			lines = Main.getStrings(131);
			break;

		case 5:
			lines = Main.getStrings(127);
			break;

		case 4:
			lines = Main.getStrings(126);
			break;

		case 9:
			lines = Main.getStrings(120);
			break;

		case 12:
			lines = Main.getStrings(122);
			break;

		case 11:
			lines = Main.getStrings(123);
			break;

		case 1:
			lines = Main.getStrings(124);
			break;

		case 2:
			lines = Main.getStrings(125);
			break;

		case 0:
			lines = Main.getStrings(119);
			break;

		case 8:
			lines = Main.getStrings(130);
			break;

		case 10:
			lines = Main.getStrings(121);
			break;
		}
		// prevAction must be copied before openMenu runs, because openMenu sets action to 0.
		prevAction = action;
		openMenu(17, null);
		// The hint is marked as seen only after it is opened, so handleAction will not show it
		// again.
		hintShown[hint] = true;
		action = 0;
	}
	public int hitProgress;
	public int recordCount;
	public int prevAction;
}
