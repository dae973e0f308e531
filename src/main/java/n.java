import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Menu and list state for the screens opened by openMenu. scrollOffset is the first visible line
 * and visibleCount is one past the last visible line, so rows scrollOffset..visibleCount-1 are on
 * screen.
 */
public class n
{
	public d display;
	public MapObject owner;
	public int vCount;
	public String rightKey = "";
	public String middleKey = "";
	public String leftKey = "";
	public Vector items = new Vector(20);
	public f currentItem;//当前被选中的
	public Position leftSlide = new Position();
	public Position rightSlide = new Position();
	public boolean moveA, moveB;
	public Position srcPos = new Position();
	public Position dstPos = new Position();
	public static int menuKind;
	public int action, savedAction;
	public int savedCursor;
	public int cursor;
	public boolean singleStep = true;
	public int lineCount;
	public int lineHeight = Font.getFont(32, 0, 8).getHeight();
	public int scrollOffset;
	public int visibleCount;
	public int pageSize;
	public int listHeight;
	public int headerHeight = 0;
	public static final int titleHeight = Font.getFont(32, 0, 0).getHeight() * 5 / 4;
	public int footerHeight = Font.getFont(32, 0, 16).getHeight() * 5 / 4;
	public int prevMenuId = -10;
	public int menuId;
	public String lines[];
	public static String defaultText = "";
	public String title;
	public boolean titleFlag = false;
	public boolean hasExtra = false;
	public boolean locked = false;//锁定菜单动作 不能选择其他 button 
	public boolean hideHint = false;
	public final static String mainMenu[] =
	{
	Main.getString(8),
	Main.getString(9),
	Main.getString(10),
	Main.getString(11) };
	public final static String confirmMenu[] =
	{
	Main.getString(34),
	Main.getString(35)
	};
	public final static String listMenu[] =
	{
	Main.getString(36),
	Main.getString(37),
	Main.getString(39),
	Main.getString(4)
	};
	public final static String detailMenu[] =
	{
	Main.getString(40),
	Main.getString(41),
	Main.getString(42) };
	public final static String itemMenu[] = Main.getStrings(43);         
	public final static String helpMenu[] = Main.getStrings(33);
	public int valueB;
	public int valueA;
	public boolean pending;
	public Position pendingPos = new Position();
	public int pendingTimer;
	public int action2;
	public int phase;
	public static String slotNames[];
	public static byte slotUsed[];
	public static byte slotIndexes[];
	public static boolean slotFlags[];
	public static byte slotValues[];
	public static boolean skipFirstSlot = false;
	public int recordNum;
	public static int saveStatus = 0;
	public static n instance;
	public static int blinkTimer = 0;
	public static int blinkDir = 1;
	public n(MyCanvas canvas)
	{
		instance = this;
		display = new d(canvas);
	}

	public void update()
	{
		blinkTimer += blinkDir;
		// blinkTimer cycles 1, 2, 1, 0, 1, 2 and so on.
		if (blinkTimer >= 2 || blinkTimer <= 0) {
			blinkDir = -blinkDir;
		}
		if (action != 0) {
			display.stepFigureAnimations();
			display.stepFirstAnimation();
			display.stepSecondAnimation();
			display.stepThirdAnimation();
			if (display.m_movingFigure != null)
				display.stepMovingFigure();
		}
	}
	public int[] itemIds = new int[20];
	public int[] itemCounts = new int[20];
	public int[] itemLevels = new int[20];
	public short[] itemFlags = new short[20];
	public String[] itemNames = new String[20];
	public String[] itemDescs = new String[20];
	public short[] itemPrices = new short[20];
	public short[] itemPower = new short[20];
	public short[] itemDefense = new short[20];
	public int tickCount;
	public int trailCount;
	public String playerName;
	public int playerLevel;
	public String playerTitle;
	public int playerGold;
	public int playerExp;
	public int playerRank;
	public String itemName;
	public int itemQty;
	public void openList(int valueA, int valueB, String strings[])
	{
		this.valueB = valueB;
		this.valueA = valueA;
		lines = strings;
		menuId = 9;
		listHeight = GameRenderer.hei - titleHeight - headerHeight - footerHeight;
		scrollOffset = 0;
		singleStep = false;
		lineCount = lines.length;
		// Integer division drops a partial row. visibleCount is capped at the page so short lists
		// end early.
		pageSize = listHeight / lineHeight;
		visibleCount = lineCount < pageSize ? lineCount : pageSize;
		setSoftKeys(Main.getString(44), "", Main.getString(45));
	}

	public static int selectedA = -1, selectedB = -1, selectedC = -1;
	public static String pendingText = null;
	public static boolean gOptions[] = new boolean[14];
	public void openMenu(int id, String defaultSel)
	{
		action = 0;
		locked = false;
		if (menuId == -1) {
			savedCursor = cursor;
		}
		cursor = 0;
		switch (id) {
		case 0:
			titleFlag = false;
			setMenu(0);
			singleStep = true;
			title = Main.getString(15);
			lines = confirmMenu;
			setSoftKeys(Main.getString(47), "", Main.getString(45));
			break;

		case 1:
			setMenu(1);
			lines = helpMenu;
			title = Main.getString(16);
			singleStep = false;
			setSoftKeys("", "", Main.getString(45));
			break;

		case 2:
			setMenu(2);
			lines = listMenu;
			title = Main.getString(17);
			singleStep = true;
			setSoftKeys(Main.getString(47), "", Main.getString(45));
			break;

		case 3:
			setMenu(3);
			lines = itemMenu;
			title = Main.getString(22);
			singleStep = false;
			setSoftKeys("", "", Main.getString(45));
			break;

		case 11:
			setMenu(11);
			title = Main.getString(18);
			recordCount = (byte) Main.getNumRec();
			lines = new String[maxSlots - 1];
			slotFlags = new boolean[maxSlots - 1];
			slotValues = new byte[maxSlots - 1];
			for (int i1 = 0; i1 < maxSlots - 1; i1++) {
				lines[i1] = slotNames[i1 + 1];
				slotFlags[i1] = slotUsed[i1 + 1] == 1;
				slotValues[i1] = slotIndexes[i1 + 1];
			}
			singleStep = true;
			setSoftKeys(Main.getString(47), "", Main.getString(69));
			break;

		case 12:
		{
			setMenu(12);
			title = Main.getString(21);
			recordCount = (byte) Main.getNumRec();
			// When skipFirstSlot is set the list starts at slot 0. Otherwise slot 0 is left out,
			// as in case 11.
			int i2 = skipFirstSlot ? 0 : 1;
			lines = new String[maxSlots - i2];
			slotFlags = new boolean[maxSlots - i2];
			slotValues = new byte[maxSlots - i2];
			for (int i1 = 0; i1 < maxSlots - i2; i1++) {
				lines[i1] = slotNames[i1 + i2];
				slotFlags[i1] = slotUsed[i1 + i2] == 1;
				slotValues[i1] = slotIndexes[i1 + i2];
			}
			singleStep = true;
			setSoftKeys(Main.getString(47), "", "");
		}
			break;

		case 13:
			setMenu(13);
			lineCount = display.m_needRelocate ? 3 : 2;
			lines = new String[lineCount];
			for (int i1 = 0; i1 < lineCount; i1++) {
				lines[i1] = detailMenu[i1];
			}
			title = Main.getString(19);
			singleStep = true;
			setSoftKeys(Main.getString(47), "", Main.getString(45));
			break;

		case 14:
		case 15:
			Main.stopSound(280);
			setMenu(id);
			lines = Main.getStrings(display.m_lose);
			title = Main.getString(20);
			singleStep = false;
			setSoftKeys("", "", Main.getString(45));
			Main.startSound(275, 6, true);
			break;

		// Cases 16, 22, 25 and 28 keep the current lines. They set menuId directly, so prevMenuId
		// is not updated.
		case 16:
			title = Main.getString(32);
			menuId = 16;
			singleStep = false;
			setSoftKeys("", "", Main.getString(45));
			break;

		case 21:
			setMenu(21);
			lines = mainMenu;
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
			int i2 = 0;
			lines[i2++] = (new StringBuffer()).append(Main.getString(54)).append(playerName).toString();
			lines[i2++] = (new StringBuffer()).append(Main.getString(55)).append(playerLevel).toString();
			lines[i2++] = (new StringBuffer()).append(Main.getString(56)).append(playerTitle).toString();
			lines[i2++] = (new StringBuffer()).append(Main.getString(57)).append(playerGold).toString();
			lines[i2++] = (new StringBuffer()).append(Main.getString(58)).append(playerExp).toString();
			title = Main.getString(27);
			menuId = 26;
			if (hideHint) {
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
			int i2 = 0;
			lines[i2++] = (new StringBuffer()).append(Main.getString(63)).append(itemName).toString();
			lines[i2++] = (new StringBuffer()).append(Main.getString(64)).append(itemQty).toString();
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
			// hasExtra, and one or two more when menuKind is 0. For example, menuKind 0 with m_dZ
			// set and no extra gives 6 lines.
			lines = new String[4 + (hasExtra ? 1 : 0) + (menuKind != 0 ? 0 : display.m_needRelocate ? 2 : 1)];
			int i2 = 0;
			lines[i2++] = Main.getString(1);
			if (menuKind == 0) {
				lines[i2++] = Main.getString(2);
				if (display.m_needRelocate) {
					lines[i2++] = Main.getString(3);
				}
			}
			if (hasExtra) {
				lines[i2++] = Main.getString(7);
			}
			lines[i2++] = Main.getString(4);
			lines[i2++] = Main.getString(5);
			lines[i2++] = Main.getString(0);
			title = Main.getString(14);
			singleStep = true;
			setSoftKeys(titleFlag ? Main.getString(46) : "", "", Main.getString(45));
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
		lineCount = (byte) lines.length;
		listHeight = GameRenderer.hei - titleHeight - headerHeight - footerHeight;
		scrollOffset = 0;
		// Menu 26 with hideHint shown loses one row of the page.
		pageSize = listHeight / lineHeight - (hideHint && menuId == 26 ? 1 : 0);
		visibleCount = lineCount < pageSize ? lineCount : pageSize;
		// The match ignores case. The cursor is moved with repeated scrollDown calls so the window
		// follows it. locked was cleared above so these calls are not ignored.
		if (defaultSel != null) //打开菜单时的默认光标选项
		{
			for (int i1 = 0; i1 < lineCount; i1++) {
				if (lines[i1].toLowerCase().equals(defaultSel.toLowerCase())) {
					for (int i2 = 0; i2 < i1; i2++) {
						scrollDown();
					}
					break;
				}
			}
		}
		if (id == 12) {
			setSoftKeys(Main.getString(47), "", slotFlags[cursor] ? "" : Main.getString(68));
		}
	}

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
			// Paged lists move three lines per key. Lists under three lines never scroll. Near the
			// top the view snaps back to the first page.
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
			setSoftKeys(Main.getString(47), "", slotFlags[cursor] ? "" : Main.getString(68));
		}
	}

	public void scrollDown()
	{
		if (locked) {
			return;
		}
		if (singleStep) {
			// The cursor moves inside the window first. The window shifts only when the cursor is
			// at its bottom edge.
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
				visibleCount = lineCount;
				// At the end the last page is shown. For example, 10 lines with pageSize 6 gives
				// offset 4, or 0 when everything fits.
				scrollOffset = pageSize >= lineCount ? 0 : visibleCount - pageSize;
			}
		}
		if (menuId == 12) {
			setSoftKeys(Main.getString(47), "", slotFlags[cursor] ? "" : Main.getString(68));
		}
	}

	public void openWithTitle(boolean i)
	{
		// action is recorded here because openMenu resets it to 0.
		savedAction = action;
		titleFlag = i;
		// prevMenuId is -10 only before any setMenu call, so the first open is silent.
		if (prevMenuId != -10) {
			Main.startSound(280);
		}
		openMenu(-1, null);
	}

	private void setMenu(int i)
	{
		prevMenuId = menuId;
		menuId = i;
	}

	/**
	 * Parameters go left, middle, right. The first argument is the left key.
	 */
	public void setSoftKeys(String s, String s1, String s2)
	{
		rightKey = s2;
		middleKey = s1;
		leftKey = s;
	}

	public void setLineCount(int count)
	{
		listHeight = GameRenderer.hei - titleHeight - headerHeight - footerHeight;
		// Unlike openList, this also puts the cursor back on the first line.
		cursor = 0;
		scrollOffset = 0;
		lineCount = count;
		pageSize = listHeight / lineHeight;
		visibleCount = lineCount < pageSize ? lineCount : pageSize;
	}

	public void startMove(f itemy, int i)
	{
		if (i == 0)
		{
			phase = 0;
			srcPos.assign(itemy.position);
			byte byte0 = 0;
			byte byte1 = 0;
			// An m_BI outside 0..3 leaves the target at (0, 0).
			if (itemy.m_BI == 0)
			{
				byte0 = -10;
			} else if (itemy.m_BI == 1) {
				byte0 = 10;
			} else if (itemy.m_BI == 2) {
				byte0 = 10;
				byte1 = 5;
			} else if (itemy.m_BI == 3) {
				byte0 = -10;
				byte1 = 5;
			}
			dstPos.set(byte0, byte1);
			moveA = true;
		} else if (i == 1)
		{
			zCounter = 0;
			MyCanvas.m_jZ = true;
			leftSlide.assign(itemy.position);
			rightSlide.set(0, 5);
			moveB = true;
		}
	}

	public void setPending(Position vector2)
	{
		pendingPos = vector2;
		pendingTimer = 0;
		pending = true;
	}

	public void handleAction(int i)
	{
		action = i;
		display.m_needRepaint = true;
		display.m_needRepaintMap = true;
		if (i == 1 || i == 2) {
			// With the help option on, each action shows its help page once. gOptions marks it as
			// seen in openOption.
			if (Main.options[Main.extraIndex] && (!gOptions[0])) {
				openOption((byte) 0);
			} else {
				setSoftKeys(Main.getString(70), "", Main.getString(71));
			}
		} else if (i == 5) {
			if (Main.options[Main.extraIndex] && (!gOptions[10])) {
				openOption((byte) 10);
			} else {
				setSoftKeys(owner != null ? Main.getString(76) : "", "", Main.getString(74));
			}
		} else if (i == 4) {
			if (Main.options[Main.extraIndex] && (!gOptions[9])) {
				openOption((byte) 9);
			} else {
				// currentItem is read only when m_cVector is not empty, so it must be set in that
				// case.
				setSoftKeys((display.m_selectable.size() <= 0 || currentItem.m_aVector.size() <= 0) ? "" : Main.getString(75), "", Main.getString(74));
			}
		} else if (i == 3)
		{
			if (Main.options[Main.extraIndex] && (!gOptions[12])) {
				openOption((byte) 12);
			} else if (Main.options[Main.extraIndex] && (!gOptions[11]) && currentItem.m_aI < currentItem._avI()) {
				openOption((byte) 11);
			} else {
				setSoftKeys(display.m_selectable.size() <= 0 ? "" : Main.getString(72), "", Main.getString(73));
			}
		} else if (i == 6) {
			if (menuKind == 0) {
				setSoftKeys("", "", Main.getString(187));
			} else {
				setSoftKeys("", "", "");
			}
		}
	}

	public void save(MyOutputStream dataoutputstream)
	{
		// The field order (byte, byte, byte, short) must match load. recordNum must stay in 0..127
		// to be read back unchanged.
		try {
			dataoutputstream.writeByte(saveStatus);
			dataoutputstream.writeByte(action);
			dataoutputstream.writeByte(recordNum);
			dataoutputstream.writeShort(display.m_selectedFigure.param);
		} catch (Exception exception) {
		}
	}

	public void load(MyStream datain)
	{
		try {
			saveStatus = datain.readByte();
			action = datain.readByte();
			recordNum = datain.readByte();
			short word = datain.readShort();
			// m_cVector must already be filled, because the current item is looked up by the saved
			// index. Any exception leaves the fields read so far in place.
			currentItem = (f) display.m_selectable.elementAt(recordNum);
			display.selectFigure(display.findFigure(word));
		} catch (Exception e) {
		}
	}
	public static int maxSlots = 2;

	public static void initSlots()
	{
		skipFirstSlot = false;
		int numRecords = Main.getNumRec();
		int j = 10;
		// no records yet: slot count follows the available storage, kept within 2..10
		if (numRecords < 0) {
			// For example, m_cI 50000 gives 7 slots, and 100000 gives 14, capped to 10.
			int k = Main.freeStorage / 7000;
			if (k > j) {
				maxSlots = (byte) j;
			} else {
				maxSlots = k;
			}
			if (maxSlots < 2) {
				maxSlots = 2;
			}
		} else {
			// Existing records fix the slot count. Every slot starts marked used, and slot 0 gets
			// its own name.
			maxSlots = numRecords;
		}
		(slotNames = new String[maxSlots])[0] = Main.getString(77);
		slotUsed = new byte[maxSlots];
		slotIndexes = new byte[maxSlots];
		slotUsed[0] = 1;
		slotIndexes[0] = 0;
		for (int k = 1; k < maxSlots; k++) {
			slotNames[k] = Main.getString(78);
			slotUsed[k] = 1;
			slotIndexes[k] = (byte) k;
		}

		if (numRecords < 0) // create every slot
		{
			for (int k = 0; k < maxSlots; k++) {
				// Each slot gets a one-byte record, so later starts take the existing-records
				// branch.
				Main.saveGame(k, "1".getBytes());
			}

		}
	}

	public void openOption(byte byte1)
	{
		switch (byte1) {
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
		// Codes not listed leave lines unchanged. openMenu(17) does not replace lines, so the text
		// chosen here is what is shown.
		prevAction = action;
		openMenu(17, null);
		gOptions[byte1] = true;
		action = 0;
	}
	public int zCounter;
	public int recordCount;
	public int prevAction;
}
