import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: handles key input, menu actions,
 * unit movement steps and painting.
 */
public class MyCanvas extends FullCn implements Runnable
{
	private static int           softKeyLeft  = 0;                           // Set in config file
	private static int           softKeyRight = 0;
	public static boolean     m_jZ         = false;
	public int                m_iI = 3;
	public int                m_lI         = 3;

	public int                m_kI       = 0;
	public boolean            m_bZ;

	public boolean            m_hZ;
	private MIDlet            midlet;
	private long              startTime;

	public boolean            m_aZ     = false;
	public long               m_hJ     = 0L;

	public boolean            m_dZ = false;

	public GameRenderer            m_ai;
	public n         m_an;
	public PacketConnection         m_aq;

	public int                m_fI;
	public long               m_fJ;
	public long               m_aJ = 500L;
	public int                m_cI;

	public int                m_jI;                                       // Set to 1 by _evV when the cursor marks an action
	public int                m_eI, m_mI;

	public boolean            m_cZ           = false;                     // Indicates if this class has completed init.
	public boolean            m_fZ       = false;
	public boolean            m_eZ       = false;

	public long               m_bJ;                                     // Ms timer used to gate keyPressed events

	private long              sleepTime;                                // Time of the last run() tick
	public Position           m_be;
	public f              m_af;

	public static boolean     m_kZ       = false;
	public static long        m_dJ;

	private int               paintCount;
	private boolean           animating;
	private int               animStep;
	private Position            animFrom;
	private Position            animOffset;
	private Position            animFromPos;
	private Position            animOffsetPos;

	// Simple key-repeat engine
	private int               pressedKey;
	private int               prevHoldFrames;
	private int               holdFrames;
	private boolean           keyHeld;
	private long              holdStartTime;
	/**
	 * Four slots, the digit count of 1977. Only keys 1, 3, 7 and 9 reach handleCheat, so every
	 * code that can match uses only those digits.
	 */
	private int               cheatDigits[] = new int[String.valueOf(1977).length()];

	/** Constructor. */
	public MyCanvas(MIDlet midlet)
	{
		// If a parse fails, the remaining settings in this block are skipped: soft keys stay 0 and
		// the i.wid and i.hei assignments are not made.
		try
		{
			softKeyLeft = Integer.parseInt(Main.getString(283));
			softKeyRight = Integer.parseInt(Main.getString(284));
			GameRenderer.wid = 176;
			GameRenderer.hei = 220;
			GameRenderer.useTitleImage = Main.getString(286).toLowerCase().equals("true");
			GameRenderer.showResultImage = Main.getString(287).toLowerCase().equals("true");
		}
		catch(Exception err)
		{
		}

		setFullScreenMode(true);

		n.initSlots();

		startTime = System.currentTimeMillis();

		m_hZ = true;
		m_bZ = false;

		m_cZ  = false;

		m_jI = 0;

		// Line height is 90% of the font height. For example, a 12 px font gives 10, a box of 41
		// (4.1 lines), a top at 220 - 41 - 10 = 169 and a width of 156.
		GameRenderer.lineSpacing = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ).getHeight() * 90 / 100; // Set the height of a line of text in the i.
		GameRenderer.panelX = 10;                                                                                              // Set the left-hand edge of the message box.
		GameRenderer.panelHeight = GameRenderer.lineSpacing * 410 / 100;                                                                                // Set the height of the i window.
		GameRenderer.panelY = GameRenderer.hei - GameRenderer.panelHeight - 10;                                                   // Set the top of the i window.
		GameRenderer.panelWidth = GameRenderer.wid - (GameRenderer.panelX * 2);

		GameRenderer.Wwidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ).stringWidth("W");

		// The number of characters per line, measured with a "W". For example, 156 / 6 gives 26.
		GameRenderer.unusedCounter = GameRenderer.panelWidth / GameRenderer.Wwidth;
		this.midlet = midlet;
		Main.display = Display.getDisplay(midlet);

		// Load the splash images shown in turn by paint()
		GameRenderer.hudImageA = Main.loadImage(239);
		GameRenderer.hudImageB = Main.loadImage(242);

		Main.display.setCurrent(this);              // Cause first paint.

		// Run the calculation thread.
		sleepTime = System.currentTimeMillis();
		// Starts the run() loop on the display's serial queue.
		Main.display.callSerially(this);
	}

	/** Initialise this class. */
	public void init()
	{
		// Read in the game options
		Main.loadOptions();

		Main.startSound(280);

		// Start the game engine
		m_an = new n(this);
		m_an.handleAction(0);
		m_ai = new GameRenderer(this);
		m_ai.loadResources();

		m_cZ = true;

		m_an.display.m_focusCell = new Position(GameRenderer.wid/2, GameRenderer.hei/2);
	}

	private void restartGame()
	{
		Main.stopSound(280);

		// Init game state variables
		m_aq = null;
		// Every gOptions flag is reset and saved before the first map loads.
		for (int count =0; count < n.gOptions.length; count++)
		{
			n.gOptions[count] = false;
		}

		Main.saveOptions();

		Runtime.getRuntime().gc();

		n.menuKind = 0;

		m_an.display.loadTiledMap(m_an.display.loadTiledMapStream(0), false, null);              // Load the first map
		m_an.currentItem = m_an.display.m_selectedFigure;
		m_an.hideHint = true;
		m_an.display.m_focusCell = new Position(GameRenderer.wid/2, GameRenderer.hei/2);
		if ( m_an.display.m_selectable.size() > 0 )
			m_an.display.scrollToObject(((f) m_an.display.m_selectable.firstElement()).position, true);

		updateViewPosition();
		m_an.hasExtra = false;
		m_jZ = false;
		m_an.display.m_gold = 10;
	}

	/**
	 * Calculation thread.
	 */
	public void run()
	{
		long newtime = System.currentTimeMillis();

		// This paces ticks to about 100 ms. For example, if 30 ms passed since the last tick, it
		// sleeps 70. The sleep runs on the thread callSerially uses, so it also delays key and
		// paint handling.
		if ( newtime - sleepTime < 100 )
		{
			try
			{
				Thread.sleep(100 - (newtime - sleepTime));
			}
			catch ( Exception err) {}
		}
		sleepTime = System.currentTimeMillis();

		// Run any key-repeat action required
		if ( keyHeld && holdFrames > 3 )
		{
			if ( (( holdStartTime + 500 < System.currentTimeMillis() ) && (holdFrames-prevHoldFrames>0)) )
			{
				KEYPRESSED(pressedKey);
			}
		}

		// Disconnect after 30 seconds without network activity
		if ( (m_aq instanceof PacketConnection) && m_aq.lastReceiveTime != 0 )
		{
			if ( System.currentTimeMillis() - m_aq.lastReceiveTime > 30000 )
			{
				_gvV();

				// Get the menu screen
				m_an.openMenu(32, null);
			}
		}

		// Send request 12 once 5 seconds have passed since m_hJ
		if ( m_aZ && m_hJ+5000 <= System.currentTimeMillis() )
		{
			try
			{
				m_aq.sendMessage(12,0,null,false,false);
			}
			catch(IOException err) {}
		}

		// Repaint the screen
		repaint();
		// Re-queuing keeps run() looping for the life of the canvas. Nothing here stops it.
		Main.display.callSerially(this);
	}

	/**
	 * Maps a key code to the game's action code: 1-8 cursor directions,
	 * 9 fire, 10/11 soft keys, 12 '0', 13 '*', 14 '#', -1 none.
	 */
	public int getGA(int key)
	{
		// Perform mapping of key to game actions
		if (key == softKeyLeft)
			return 10;
		else if (key == softKeyRight)
			return 11;

		// Soft keys are tested first, so a soft key that also maps to a game action is still
		// reported as 10 or 11.
		int method_res = getGameAction(key);

		switch (method_res)
		{
			case Canvas.UP: return 1;
			case Canvas.LEFT: return 3;
			case Canvas.RIGHT: return 4;
			case Canvas.DOWN: return 2;
			case Canvas.FIRE: return 9;
		}

		// Reached only when getGameAction gave none of the five actions. The diagonal keys 1, 3, 7
		// and 9 map to 6, 5, 8 and 7.
		switch ( key )
		{
			case Canvas.KEY_POUND: return 14;
			case Canvas.KEY_STAR: return 13;
			case Canvas.KEY_NUM0: return 12;
			case Canvas.KEY_NUM1: return 6;
			case Canvas.KEY_NUM2: return 1;
			case Canvas.KEY_NUM3: return 5;
			case Canvas.KEY_NUM4: return 3;
			case Canvas.KEY_NUM5: return 9;
			case Canvas.KEY_NUM6: return 4;
			case Canvas.KEY_NUM7: return 8;
			case Canvas.KEY_NUM8: return 2;
			case Canvas.KEY_NUM9: return 7;
		}

		return -1;
	}

	/**
	 * Main keypress handler.
	 */
	public void KEYPRESSED(int key)
	{
		try
		{
			// Don't process any keys while the canvas is initialising.
			if ( !m_cZ )
			{
				return;
			}

			pressedKey = key;
			int ga = getGA(pressedKey);

			//************************
			// Check if terminating cmd
			if (m_an.display.m_movingFigure != null && ga == 9
				&& (m_an.action == 1 || m_an.action == 2) )
			{
				m_an.display.m_forceFinishMove = true;
				return;
			}

			// Most keys are dropped while m_jZ is set, which covers a centerOn animation or a move
			// in progress. Modes 0 and 8, and mode 6 in single player, still accept keys.
			if ( (m_an.action == 0 || m_an.action == 8) || !m_jZ ||
				(m_an.action == 6 && n.menuKind == 0) )
			{
				if ( d.m_messageShowed )
				{
					d.m_messageShowed = false;
					m_an.display.m_needRepaint = true;
					m_an.display.m_needRepaintMap = true;
				}
				//************************
				// Start Key-repeat engine
				if (! keyHeld && (m_an.action == 1 || m_an.action == 2) )
				{
					holdFrames = 0;
					holdStartTime = System.currentTimeMillis();
					keyHeld= true;
				}

				//************************
				// Standard cheat support
				if ( m_an.action == 0 )
				{
					if ( pressedKey == Canvas.KEY_NUM1 )
						handleCheat(1);
					else if ( pressedKey == Canvas.KEY_NUM7 )
						handleCheat(7);
					else if ( pressedKey == Canvas.KEY_NUM3 )
						handleCheat(3);
					else if ( pressedKey == Canvas.KEY_NUM9 )
						handleCheat(9);
				}

				// A 100 ms debounce. It sits after the cheat and key-repeat setup, so those still
				// see keys that are dropped here.
				if ( m_bJ+100 > System.currentTimeMillis() )
				{
					return;       // Ignore key press
				}
				m_bJ = System.currentTimeMillis();

				if (m_an.action == 8)
				{
					if (n.menuKind == 0)
					{
						m_an.openWithTitle(false);
					}
					else
					{
						m_aq.sendMessage(12,0,null, false, true);
						m_dZ = true;
					}
					return;
				}

				//************************
				// Main menu handler for soft keys
				if ( (ga == 10 || ga == 13) &&
					(m_an.action == 1 || m_an.action == 2) )
				{
					m_an.openWithTitle(true);
					return;
				}

				//************************
				// Build menu handler
				if (m_an.action == 3
					|| m_an.action == 4
					|| m_an.action == 5)
				{
					if ( ga == 1 )
					{
						m_ai.screen.scrollUp();
						return;
					}
					else if ( ga == 2 )
					{
						m_ai.screen.scrollDown();
						return;
					}
					else
					{
						if ( m_an.action != 3
							&& ( ga == 14 || ga == 11 ) )
						{

							m_an.recordNum=0;
							// If m_df is not found in m_cVector, m_cI stays 0.
							for (int count=0; count < m_an.display.m_selectable.size(); count++)
								if (m_an.display.m_selectedFigure.param == ((f) m_an.display.m_selectable.elementAt(count)).param )
								{
									m_an.recordNum= count;
									break;
								}
							Main.startSound(274, 1, false);
							m_an.handleAction(3);

							if (Main.options[Main.extraIndex])
								m_an.display.addMessage(Main.getStrings(219), null, false);
							m_ai.screen.reset();
							return;
						}
					}
				}

				//************************
				// Main menu handler
				switch ( m_an.action )
				{
					case 0:
						if ( ga == 1 )
						{
							if ( m_an.menuId == 9 )
							{
								return;
							}

							m_an.scrollUp();
						}
						else if ( ga == 2 )
						{
							if ( m_an.menuId == 9 )
							{
								return;
							}

							m_an.scrollDown();
						}
						else if ( ga == 9  )
						{
							Main.startSound(274, 1, true);
							if ( m_an.menuId < 21 )
							{
								handleMenuAction(true, false);
							}
							else
							{
								if ("".equals(m_an.middleKey))
									handleAction(0);
								else
									handleAction(2);
							}
						}
						else if ( ga == 14 || ga == 11 )
						{
							Main.startSound(274, 1, true);

							if ( m_an.menuId < 21 )
							{
								handleMenuAction(true, false);
							}
							else
							{
								handleAction(0);
							}

						}
						else if ( ga == 13 || ga == 10 )
						{
							// Clearing the buffer here means a back or star key on the main menu
							// breaks any partly entered code.
							for (int count=0; count < cheatDigits.length; count++)
							{
								cheatDigits[count] = 0;
							}
							Main.startSound(274, 1, true);
							if ( m_an.menuId < 21 )
								handleMenuAction(false, false);
							else
								handleAction(1);
						}
						break;
					case 1:
					case 2:
						switch ( getGA(key) )
						{
							case 9:
								if ( !m_kZ )
									_aZV(m_an.action == 2);
								break;
							case 11:
							{
								boolean found=false;
								for (int count=0; count < m_an.display.m_selectable.size() && !found ; count++)
								{
									if ( ((f) m_an.display.m_selectable.elementAt(count)).param == m_an.display.m_selectedFigure.param )
									{
										m_an.recordNum=count;
										found=true;
									}
								}
								// Cycles to the first unit after the last one.
								if ( m_an.recordNum  < m_an.display.m_selectable.size() - 1)
								{
									m_an.recordNum++;
								}
								else
								{
									m_an.recordNum = 0;
								}
								m_an.currentItem = (f) m_an.display.m_selectable.elementAt(m_an.recordNum);
								m_an.display.selectFigure(m_an.currentItem);

								ensureSelectedUnit();

								m_an.display.refreshPlayerPath();

								centerOn(m_an.display.m_selectedFigure.position);

								if (Main.options[Main.extraIndex] && !n.gOptions[1])
									m_an.openOption((byte)1);
							}
							break;
							case 12:
								Main.startSound(274, 1, false);

								startSession();
								break;
							case 14:
								// Show unit info menu
								Main.startSound(274, 1, false);
								_mvV(); // Store map pos
								m_an.currentItem = m_an.display.m_selectedFigure;
								m_an.handleAction(4);

								if (Main.options[Main.extraIndex])
									m_an.display.addMessage(new String[] { Main.getString(111), Main.getString(112), Main.getString(113), }, null, false);
								m_ai.releaseBackImage();
								m_ai.screen.reset();

								break;
							default:
								moveCursor(getGA(pressedKey));
						}
						break;

					case 3:
						// Returns on an empty unit list, so the indexing of m_cVector below never
						// sees an empty Vector.
						if ( !ensureSelectedUnit() )
							return;

						switch ( getGA(key) )
						{
							case 5:
							if (m_an.currentItem.m_aI < m_an.currentItem._avI())
							{
								m_an.currentItem._avV();
								if (n.menuKind == 1)
									m_aq.sendAction(3, m_an.currentItem.param, 0, false);
								Main.startSound(274, 1, false);
							}
							m_ai.screen.reset();

							break;
							case 6:
							if (m_an.currentItem.m_aI < m_an.currentItem._avI())
							{
								m_an.currentItem._evV();
								if (n.menuKind == 1)
									m_aq.sendAction(3, m_an.currentItem.param, 0, true);
								Main.startSound(274, 1, false);
							}
							m_ai.screen.reset();

							break;
							case 4:
								// Next unit
								if ( m_an.recordNum < m_an.display.m_selectable.size() - 1)
								{
									m_an.recordNum++;
									Main.startSound(273, 1, false);
									m_an.currentItem = (f) m_an.display.m_selectable.elementAt(m_an.recordNum);
									m_an.display.selectFigure(m_an.currentItem);
								}
								ensureSelectedUnit();
								m_ai.screen.reset();
								m_an.handleAction(3);
								break;
							case 3:
								// Previous unit
								if ( m_an.recordNum > 0 )
								{
									m_an.recordNum--;
									Main.startSound(273, 1, false);
								}
								m_an.currentItem = (f) m_an.display.m_selectable.elementAt(m_an.recordNum);
								m_an.display.selectFigure(m_an.currentItem);

								m_ai.screen.reset();
								m_an.handleAction(3);
								break;
							case 9:
							case 10:
							case 13:
								// Return to map view
								Main.startSound(274, 1, false);
								centerOn(m_an.display.m_selectedFigure.position);
								m_ai.loadSprites();
								m_an.display.refreshPlayerPath();
								_evV();
								m_an.handleAction(1);
								break;
							case 11:
							case 14:
								// Return to map view
								Main.startSound(274, 1, false);
								_ivV();
								m_ai.loadSprites();
								m_an.display.refreshPlayerPath();
								_evV();
								m_an.handleAction(1);
								break;
						}
						break;

					case 4:
					case 5:
						if ( ga == 9 && m_an.action == 4 )
						{
							if (m_an.display.m_selectedFigure.m_aVector.size() > 0)
							{
								Main.startSound(274, 1, false);

								// Get the selected option
								MapObject item = (MapObject) m_an.currentItem.m_aVector.elementAt(m_an.currentItem.m_cI);
								if ( item.type == 2 )
								{
									if ( item.mode == 1 )
									{

										m_an.currentItem._aIV(item.power);
										if (n.menuKind == 1)
											m_aq.sendAction(5, m_an.currentItem.param, item.power, false);
										m_ai.screen.reset();
										return;
									}
									else
										if ( item.mode == 2 )
									{
										if (m_an.display.m_selectedFigure.m_aVector.size() > 0)
										{
											if (n.menuKind == 1)
												m_aq.sendAction(4, m_an.display.m_selectedFigure.param, m_an.display.m_selectedFigure.m_cI, true);
											m_an.display.m_selectedFigure._bdZ(m_an.display);
										}
										m_ai.screen.reset();
										break;
									}
								}

								// Go back to unit selection screen
								_ivV();
								m_ai.loadSprites();
								m_an.handleAction(2);

								if (Main.options[Main.extraIndex] && !n.gOptions[4])
									m_an.openOption((byte)4);

								break;
							}
							else
								return;
						}
						else if ( (ga == 10 || ga == 13 || ga == 9) && m_an.action == 5 )
						{
							Main.startSound(274, 1, false);

							// Build the selected unit
							if ( m_an.owner != null )
							{
								if (n.menuKind == 1)
									m_aq.sendAction(4, m_an.display.m_selectedFigure.param, m_an.owner.param, false);

								m_an.display.m_selectedFigure._adZ(m_an.display, m_an.owner);
								m_an.display.scanForSquads(m_an.items, m_an.display.m_selectedFigure.position, true,true);
								m_an.vCount = 0;
								if ( m_an.items.size() == 0 )
									m_an.owner = null;
								else
									m_an.owner = (MapObject) m_an.items.elementAt(m_an.vCount);
							}

							m_an.handleAction(5);
							m_ai.screen.reset();
							break;
						}
						else if ( ga == 6 )
						{
							Main.startSound(274, 1, false);
							if ( m_an.action == 4 )
							{
								m_an.display.scanForSquads(m_an.items, m_an.display.m_selectedFigure.position, true,true);
								m_an.vCount = 0;
								if ( m_an.items.size() == 0 )
									m_an.owner = null;
								else
									m_an.owner = (MapObject) m_an.items.elementAt(m_an.vCount);

								m_an.handleAction(5);
								if (Main.options[Main.extraIndex])
									m_an.display.addMessage(new String[] { Main.getString(114), Main.getString(115), }, null, false);
							}
							else
							{
								m_an.handleAction(4);
								if (Main.options[Main.extraIndex])
									m_an.display.addMessage(new String[] { Main.getString(111), Main.getString(112), Main.getString(113), }, null, false);
							}
							m_ai.screen.reset();
							break;
						}
						else if ( ga == 3 )
						{
							// Scroll up
							if ( m_an.action == 4 )
							{
								if (m_an.display.m_selectedFigure.m_cI > 0)
								{
									m_an.display.m_selectedFigure.m_cI--;
									Main.startSound(273, 1, false);
									m_ai.screen.reset();
								}
							}
							else if ( m_an.vCount > 0)
							{
								m_an.vCount --;
								m_an.owner  = (MapObject) m_an.items.elementAt(m_an.vCount);
								Main.startSound(273, 1, false);
								m_ai.screen.reset();
							}
							break;
						}
						else if ( ga == 4 )
						{
							// Scroll down
							if ( m_an.action == 4 )
							{
								if (m_an.display.m_selectedFigure.m_cI < m_an.display.m_selectedFigure.m_aVector.size()-1)
								{
									m_an.display.m_selectedFigure.m_cI++;
									Main.startSound(273, 1, false);
									m_ai.screen.reset();
								}
							}
							else if ( m_an.vCount < m_an.items.size()-1)
							{
								m_an.vCount ++;
								m_an.owner  = (MapObject) m_an.items.elementAt(m_an.vCount);
								Main.startSound(273, 1, false);
								m_ai.screen.reset();
							}
							break;
						}
						else if ( m_an.action == 4 && (ga == 10 || ga == 13 || ga == 12) )
						{
							Main.startSound(274, 1, false);

							if (m_an.display.m_selectedFigure.m_aVector.size() > 0)
							{
								if (n.menuKind == 1)
									m_aq.sendAction(4, m_an.display.m_selectedFigure.param, m_an.display.m_selectedFigure.m_cI, true);
								m_an.display.m_selectedFigure._bdZ(m_an.display);
							}

							m_an.handleAction(4);
							m_ai.screen.reset();

							break;
						}
						break;

					case 6:
						if ( ga == 11 || ga == 14 )
						{
							if (n.menuKind == 0)
								m_fZ = false;
							return;       // Cancel last cmd
						}
						break;
				}
			}
		}
		catch(IOException err)
		{
		}
	}

	/** Indicates that a key was released. */
	public void KEYRELEASED(int key)
	{
		// Don't process any keys while the canvas is initialising.
		if ( !m_cZ )
		{
			return;
		}

		keyHeld = false;                                // Stop key-repeat
	}

	private void moveCursor(int dirn)
	{
		int orgx = m_an.display.m_mapScrollX;
		int orgy = m_an.display.m_mapScrollY;

		// Move the cursor and handle the view if it should be scrolled.
		byte mv = 2;
		byte ovr_move = 2;

		if ( dirn == 1 )
		{
			moveBy(-mv, -mv);
			if ( isOffScreen() )
			{
				// After the 2-step has left the screen, the view shifts 4 and the cursor moves 2
				// more. The cursor's position relative to the view is then what it was before the
				// key, so the map scrolls under a fixed cursor.
				m_an.display.m_mapScrollX -= 4;
				m_an.display.m_mapScrollY -= 4;
				moveBy(-(4 - ovr_move), -(4 - ovr_move));
			}
		}
		else if ( dirn == 3 )
		{
			moveBy(-mv, mv);
			if ( isOffScreen() )
			{
				m_an.display.m_mapScrollX -= 4;
				m_an.display.m_mapScrollY += 4;
				moveBy(-(4 - ovr_move), (4 - ovr_move));
			}
		}
		else if ( dirn == 4 )
		{
			moveBy(mv, -mv);
			if ( isOffScreen() )
			{
				m_an.display.m_mapScrollX += 4;
				m_an.display.m_mapScrollY -= 4;
				moveBy((4 - ovr_move), -(4 - ovr_move));
			}
		}
		else if ( dirn == 2 )
		{
			moveBy(mv, mv);
			if ( isOffScreen() )
			{
				m_an.display.m_mapScrollY += 4;
				m_an.display.m_mapScrollX += 4;
				moveBy((4 - ovr_move), (4 - ovr_move));
			}
		}
		else if ( dirn == 5 )
		{
			moveBy(0, -mv);
			if ( isOffScreen() )
			{
				m_an.display.m_mapScrollY-= 4;
				moveBy(0, -ovr_move);
			}
		}
		else if ( dirn == 6 )
		{
			moveBy(-mv, 0);
			if ( isOffScreen() )
			{
				m_an.display.m_mapScrollX-= 4;
				moveBy(-ovr_move, 0);
			}
		}
		else if ( dirn == 7 )
		{
			moveBy(mv, 0);
			if ( isOffScreen() )
			{
				m_an.display.m_mapScrollX += 4;
				moveBy(ovr_move, 0);
			}
		}
		else if ( dirn == 8 )
		{
			moveBy(0, mv);
			if ( isOffScreen() )
			{
				m_an.display.m_mapScrollY += 4;
				moveBy(0, ovr_move);
			}
		}

		// The view is only flagged for redraw when the scroll branch moved it.
		if ( orgx != m_an.display.m_mapScrollX || orgy != m_an.display.m_mapScrollY )
		{
			m_an.display.m_needRepaintMap = true;
			m_an.display.m_needRepaint = true;
		}

		// Determine the state of the action menu depending on the selected tile type etc.
		_evV();
	}

	/** Indicate whether the map cursor is off the map screen. */
	private boolean isOffScreen()
	{
		int sx, sy, dx, dy;  // Left, top, right and bottom of map screen area

		sx = 0;
		sy = 0;
		dx = GameRenderer.wid;
		dy = GameRenderer.hei;

		Position rel_loc = new Position(m_an.display.m_mapCursorX-m_an.display.m_mapScrollX, m_an.display.m_mapCursorY-m_an.display.m_mapScrollY);
		Position cont = new Position();
		GameRenderer.isoToScreen(rel_loc, cont);
		// Points exactly on the screen border count as off-screen, so the cursor never rests on
		// the edge pixel row or column.
		if ( cont.x <= sx || cont.y <= sy
			|| cont.x >= dx || cont.y >= dy )
		{
			return true;
		}
		return false;
	}

	private void updateViewPosition()
	{
		Position rel_loc = new Position(m_an.display.m_mapCursorX-m_an.display.m_mapScrollX, m_an.display.m_mapCursorY-m_an.display.m_mapScrollY);
		GameRenderer.isoToScreen(rel_loc, m_an.display.m_focusCell);
	}

	/** Determine the state of the action menu depending on the selected tile type etc. */
	public void _evV()
	{
		int cur_seg_x, cur_seg_y;  // x (0<=x<cols) and y (0<=y<rows) of cursor on map
		Position cur_seg;

		cur_seg_x = m_an.display.m_mapCursorX;
		cur_seg_y = m_an.display.m_mapCursorY;
		m_jI = 0;
		m_eI = -1;
		m_mI = -1;

		// Odd in either axis means the cursor is between cells. The menu state stays cleared (m_jI
		// 0, m_eI and m_mI -1).
		if ( (cur_seg_x | cur_seg_y) % 2 != 0 )           // both x & y must be even.
		{
			return;
		}

		cur_seg_x = cur_seg_x >> 1;
		cur_seg_y = cur_seg_y >> 1;
		cur_seg = new Position(cur_seg_x, cur_seg_y);

		// Check if in range of selected unit etc..
		if ( (m_an.display.m_selectedFigure.m_aVector.size() > 0) &&            // If empty list then not processed
			m_an.display.m_selectedFigure._aeZ(cur_seg) )
		{
			MapObject item = (MapObject) m_an.display.m_selectedFigure.m_aVector.elementAt(m_an.display.m_selectedFigure.m_cI);

			// Get the unit that exists at cursor position
			f cursorUnit = m_an.display.figureIterator( cur_seg );

			// Marks an action when the selected item has m_qI 0 and the target cell is empty, or
			// holds a unit with m_iI <= 0 that is not m_bZ.
			if ( item.mode == 0 &&
				( cursorUnit == null || (cursorUnit.m_iI <= 0 && !cursorUnit.m_bZ) ) )
			{
				m_jI = 1;
			}

			if ( cursorUnit != null && cursorUnit.m_zI != 0 &&
				( m_an.display.screenRayTraceVbb(m_an.display.m_selectedFigure.position.x, m_an.display.m_selectedFigure.position.y, cur_seg_x, cur_seg_y) ||
					item.mode == 0) )
			{

				// Range from cursor to selected unit.
				int dist = Position.isqrt(cur_seg.distanceSquared(m_an.display.m_selectedFigure.position));

				m_mI = item.scaledPower(dist);

				// m_eI never exceeds m_mI.
				m_eI = Math.min( m_mI, item.damageFor(m_an.display.m_selectedFigure.m_jI, cursorUnit.m_jI,m_an.display.m_mapFlag ? 1 : 0));
				m_jI = 1;
			}
		}
		updateViewPosition();
	}

	private void moveBy(int dx, int dy)
	{
		Position newpos = new Position(m_an.display.m_mapCursorX + dx, m_an.display.m_mapCursorY + dy);

		byte xinc = 0, yinc = 0;

		if ( dx > 0 )
		{
			xinc = 1;
		}
		else if ( dx < 0 )
		{
			xinc = -1;
		}

		if ( dy > 0 )
		{
			yinc = 1;
		}
		else if ( dy < 0 )
		{
			yinc = -1;
		}

		// The map is m_cI by m_oI cells, and cursor coordinates are doubled. For example, with
		// m_cI = 10 the last column is cell 9, so the x limit is 18.
		int rxlimit = (m_an.display.m_rowCount * 2) - 2;                                           // Right-hand limit
		int rylimit = (m_an.display.m_colCount * 2) - 2;
		int lxlimit = 0;                                                                             // Left-hand limit
		int lylimit = 0;

		// Only the first edge crossed, in the order right, bottom, left, top, is handled in one
		// call.
		RS:
		{
			// Right
			if (newpos.x > rxlimit)
			{
				m_an.display.m_mapCursorX = rxlimit;     // Move to edge
				m_an.display.m_mapCursorY += dy;

				// The overshoot on x is taken off the y step. With the equal diagonal steps
				// moveCursor uses, a move of (2,2) from x = 18 gives an overshoot of 2 and a net y
				// change of 0, so the cursor stops at the edge.
				m_an.display.m_mapCursorY -= ((newpos.x - rxlimit) * yinc);
				break RS;
			}

			// Bottom
			if (newpos.y > rylimit)
			{
				m_an.display.m_mapCursorX += dx;
				m_an.display.m_mapCursorX -= ((newpos.y - rylimit) * xinc);
				m_an.display.m_mapCursorY = rylimit;
				break RS;
			}

			// Left
			if (newpos.x < lxlimit )
			{
				m_an.display.m_mapCursorX = lxlimit;     // Move to edge
				m_an.display.m_mapCursorY += dy;

				m_an.display.m_mapCursorY -= ((lxlimit - newpos.x) * yinc);
				break RS;
			}

			// Top
			if (newpos.y < lylimit )
			{
				m_an.display.m_mapCursorX += dx;
				m_an.display.m_mapCursorX -= ((lylimit - newpos.y) * xinc);
				m_an.display.m_mapCursorY = lxlimit;
				break RS;
			}

			// All is OK
			m_an.display.m_mapCursorX = newpos.x;
			m_an.display.m_mapCursorY = newpos.y;
			break RS;
		}
	}

	/**
	 * enabled is true for fire and select keys, and false for back, star and the left soft key.
	 */
	private void handleMenuAction(boolean enabled, boolean selected)
	{
		switch ( m_an.menuId )
		{
			case -1:
			{
				String option = m_an.lines[m_an.cursor];

				if ( enabled )               // Main menu option is activated
				{
					// Main menu actions are picked by comparing the row text with the loaded
					// strings, so two rows with equal text would take the first matching action.
					if ( option.equals(Main.getString(12)) )
					{
						if ( m_an.titleFlag )
						{
							m_an.openList(0, m_an.menuId, Main.getStrings(184));
						}
						else
						{
							_gvV();

							// Get the menu screen
							m_an.openMenu(0, null);
						}
					}
					else if ( option.equals(Main.getString(21)) )
					{
						m_an.openMenu(12, null);
					}
					else if ( option.equals(Main.getString(18)) )
					{
						m_an.openMenu(11, null);
					}
					else if ( option.equals(Main.getString(17)) )
					{
						m_an.openMenu(2, null);
					}
					else if ( option.equals(Main.getString(19)) )
					{
						m_an.openMenu(13, null);
					}
					else if ( option.equals(Main.getString(7)) )
					{
						_bIV(0);
					}
					else if ( option.equals(Main.getString(13)) )
					{
						m_an.openList(10, m_an.menuId, Main.getStrings(185));
					}
				}
				else
				{
					if ( !m_an.titleFlag )
					{
						return;
					}

					Main.stopSound(280);

					if ( (m_an.savedAction == 1) || (m_an.savedAction == 2) )
					{
						m_ai.loadSprites();
					}

					m_an.handleAction(m_an.savedAction);
				}
				break;
			}
			case 0:
			{
				// Check which option the user has selected
				if ( enabled )
				{
					if ( m_an.cursor == 0 )
					{
						m_an.openMenu(18, null);
					}
					else if ( m_an.cursor == 1 && m_aq == null )
					{
						// initial login
						try
						{
							m_aq = new PacketConnection(this);
							m_aq.start();
							m_an.openMenu(21,null);
							m_an.locked=true;
						}
						catch(Exception err)
						{
							_gvV();
							m_an.openMenu(32, null);
						}
					}
				}
				else
				{
					m_an.openMenu(-1, null);
				}

				break;
			}
			case 1:
				m_an.openMenu(m_an.prevMenuId, Main.getString(16));
				break;

			case 2:
			{
				if ( enabled )
				{
					// Toggles the option at the highlighted row, so menu row order must match the
					// Main.options indices.
					Main.options[m_an.cursor] = !Main.options[m_an.cursor];
					if ( m_an.cursor == Main.musicIndex )
					{
						if ( Main.options[Main.musicIndex] )
							Main.startSound(280);
						else
							Main.stopSound(280);
					}
					// Turning m_aB on clears every gOptions flag, so each _aBV prompt can show
					// again.
					if ( m_an.cursor == Main.extraIndex && Main.options[Main.extraIndex] )
					{
						for (int count = 0; count < n.gOptions.length; count++)
						{
							n.gOptions[count] = false;
						}
					}
					Main.saveOptions();
				}
				else
				{
					m_an.openMenu(-1, null);
				}
				break;
			}

			case 3:
				m_an.openMenu(m_an.prevMenuId, Main.getString(22));
				break;

			case 9:
			{
				if ( enabled )
				{
					// An m_AI of 10 ends the MIDlet, and 0 tidies up via _gvV before changing
					// screen.
					if ( m_an.valueA == 10 )
					{
						midlet.notifyDestroyed();
						return;
					}
					else
					{
						if ( m_an.valueA == 0 )
						{
							_gvV();
						}

						// Get the menu screen
						m_an.openMenu(m_an.valueA, null);
					}
				}
				else
				{
					// Get the menu screen
					m_an.openMenu(m_an.valueB, null);
				}
				break;
			}

			case 11:
			case 12:
				if ( enabled )
				{
					if ( m_an.menuId == 12 )
					{
						if ( !n.slotFlags[m_an.cursor] )
						{
							_bIV(n.slotValues[m_an.cursor]);
						}
					}
					else if ( m_an.display.m_needRelocate )
					{
						n.slotNames[n.slotValues[m_an.cursor]] = Main.getTime();
						n.slotUsed[n.slotValues[m_an.cursor]] = 0;
						_aIV(n.slotValues[m_an.cursor]);
						m_an.lines[m_an.cursor] = n.slotNames[n.slotValues[m_an.cursor]];
					}
				}
				else
				{
					// Return to main menu
					m_an.openMenu(-1, null);
				}
				break;

			case 13:
				if ( enabled )
				{
					if ( m_an.cursor == 1 )
					{
						m_an.openMenu(1, null);
					}
					else if ( m_an.cursor == 0 )
					{
						m_an.openMenu(3, null);
					}
					else if ( m_an.cursor == 2 )
					{
						m_an.openMenu(14, null);
					}
				}
				else
				{
					// Return to main menu
					m_an.openMenu(-1, null);
				}
				break;

			case 14:
				m_an.openMenu(m_an.prevMenuId, Main.getString(20));
				break;

			case 15:
			{
				m_an.display.m_lose = m_an.display.m_winpoints;

				if ( n.menuKind == 1 )
				{
					if ( m_an.hideHint )
					{
						m_an.handleAction(1);
					}
					else
					{
						m_an.handleAction(6);
					}
				}
				else
				{
					if ( !m_an.display.m_needRelocate )
					{
						m_an.handleAction(8);
					}
					else
					{
						m_an.handleAction(1);
					}
				}
				break;
			}

			case 16:
			{
				// Return to main menu
				_gvV();
				m_an.openMenu(-1, null);
				break;
			}
			case 17:
			{
				if (!enabled)
				{
					Main.options[Main.extraIndex] = false;
					Main.saveOptions();
				}

				// Return to the previous screen
				m_an.handleAction(m_an.prevAction);
				if ((m_an.action != 1) && (m_an.action != 2))
					m_ai.screen.reset();
				break;
			}

			case 18:
			{
				String tmpString = (m_an.lines[m_an.cursor]).toLowerCase();

				if (enabled)
				{
					if (tmpString.equals(Main.getString(133).toLowerCase()) )
					{
						n.saveStatus = 0;
					}
					else if (tmpString.equals(Main.getString(134).toLowerCase()) )
					{
						n.saveStatus = 1;
					}
					else if (tmpString.equals(Main.getString(135).toLowerCase()) )
					{
						n.saveStatus = 2;
					}
					restartGame();
					m_an.openMenu(15, null);
				}
				else
				{
					m_an.openMenu(0, null);
				}
				break;
			}
		}
	}

	/**
	 * The following code handles option choices on menu
	 * screens (EXCEPT the main menu).
	 */
	private void handleAction(int action)
	{
		// The action is 0 for select, 1 for back, and 2 for fire when m_bString is not empty.
		if ( m_an.locked )
		{
			return;           // Event handling disabled
		}

		try
		{
			switch ( m_an.menuId )
			{
				case 21:
				{
					if ( action == 0 )
					{
						if ( m_an.cursor == 0 )
						{
							m_aq.sendMessage(1, 0, null, false, true);
						}
						else if ( m_an.cursor == 1 )
						{
							Main.loadUserInfo();
							if ( n.selectedA == -1 )
							{
								Main.display.setCurrent(new MyTextBox(this));
							}
							else
							{
								m_aq.sendMessage(2, n.selectedA, null, false, true);
							}
						}
						else if ( m_an.cursor == 2 )
						{
							Main.display.setCurrent(new MyTextBox(this));
						}
						else if ( m_an.cursor == 3 )
						{
							// Return to main menu
							_gvV();
							m_an.openMenu(-1, null);
						}
					}
					break;
				}
				case 22:
				{
					if ( action == 0 )
					{
						m_an.openMenu(21, null);
					}
					break;
				}
				case 25:
				{
					if ( action == 2 )
					{
						if ( m_an.lineCount > 0 )
						{
							m_dZ = false;
							m_aZ = false;

							m_aq.sendMessage(4, m_an.itemIds[m_an.cursor], null, false, true);
							m_an.hideHint = false;
						}
						return;
					}
					else if ( action == 0 )
					{
						m_dZ = false;
						m_aZ = false;

						m_aq.sendMessage(5, 0, null, false, true);
						return;
					}
					else if ( action == 1 )
					{
						_gvV();

						// Get the menu screen
						m_an.openMenu(-1, null);
						return;
					}
					break;
				}
				case 26:
				{
					if ( action == 0 )
					{
						if ( !m_an.hideHint )
						{
							m_aq.sendMessage(8, m_an.trailCount, null, false, false);
							m_an.openMenu(30, null);
						}
					}
					else if ( action == 1 )
					{
						if ( m_an.hideHint )
						{
							m_aq.sendMessage(7, 0, null, false, true);
							m_aq.sendMessage(5, 0, null, false, true);
						}
						else
						{
							m_aq.sendMessage(12, 0, null, false, true);

							m_dZ = true;
						}
					}
					break;
				}
				case 28:
				{
					if ( action == 0 )
					{
						if ( m_an.lineCount > 0 )
						{
							m_an.playerRank = m_an.itemCounts[m_an.cursor];
							m_aq.sendMessage(6, m_an.playerRank, null, false, true);
							m_an.hideHint = true;
						}
					}
					else if ( action == 1 )
					{
						m_aq.sendMessage(12, 0, null, false, true);
						m_dZ = true;
					}
					break;
				}
				case 29:
				{
					if ( action == 0 )
					{
						m_aq.sendMessage(10, m_an.tickCount, null, false, true);
						m_aq.sendMessage(13, m_an.playerRank, null, false, true);
					}
					else if ( action == 1 )
					{
						m_aq.sendMessage(11, 0, null, false, false);
						m_an.openMenu(26, null);
					}
					break;
				}
				case 30:
				{
					if ( action == 1 )
					{
						m_aq.sendMessage(9, 0, null, false, true);
						m_aq.sendMessage(12, 0, null, false, true);
						m_dZ = true;
						m_eZ = true;
					}
					break;
				}
				case 31:
				{
					if ( action != 1 )
					{
						Main.display.setCurrent(new MyTextBox(this));
					}
					break;
				}
				case 32:
				{
					if ( action != 1 )
					{
						m_an.openMenu(-1, null);
					}
					break;
				}
			}
		}
		catch(Exception err)
		{
		}
	}

	/**
	 * Re-draw the display.
	 */
	public void paint(Graphics g)
	{

		// init runs lazily from the first paint after the second splash has set m_bZ, and only
		// once, because init sets m_cZ.
		if ( m_bZ && !m_cZ )
		{
			// Start the initialisation function.
			init();
		}

		// Splash screens.
		if ( !m_bZ )
		{
			if ( GameRenderer.hudImageA != null )
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameRenderer.wid, GameRenderer.hei);

				// The first splash is m_eImage. After its 2 seconds m_kI becomes 1, and the next
				// paint draws m_hImage over black, restarts the timer and drops both images.
				if ( m_kI == 0 )
				{
					g.drawImage(GameRenderer.hudImageB, (GameRenderer.wid - GameRenderer.hudImageB.getWidth())>>1, (GameRenderer.hei - GameRenderer.hudImageB.getHeight())>>1, Graphics.TOP | Graphics.LEFT);
					m_hZ = true;
				}
				else
				{
					g.setColor(0x000000);
					g.fillRect(0, 0, GameRenderer.wid, GameRenderer.hei);

					g.drawImage(GameRenderer.hudImageA, (GameRenderer.wid - GameRenderer.hudImageA.getWidth())>>1, (GameRenderer.hei - GameRenderer.hudImageA.getHeight())>>1, Graphics.TOP | Graphics.LEFT);
					startTime = System.currentTimeMillis();
					m_hZ = true;

					// Free up resources
					GameRenderer.hudImageA = null;
					GameRenderer.hudImageB = null;
					m_bZ = true;
				}
			}
		}

		// Show each splash image for 2 seconds.
		if ( m_hZ && startTime + 2000 < System.currentTimeMillis() )
		{
			// After the second splash's 2 seconds, m_hZ clears and the game screen drawing below
			// starts.
			if ( m_kI == 0 )
			{
				m_kI++;
			}
			else
			{
				m_hZ = false;

				if ( m_an != null )
				{
					m_an.openWithTitle(false);
				}
			}
		}

		// Main display.
		if ( m_an != null )
		{
			synchronized(n.instance)
			{
				if ( m_an.action == 6 )
				{
					// SP
					if ( n.menuKind == 0 )
					{
						// paintCount is reset in startSession, so the first move step waits until
						// two frames have been painted.
						if ( !m_kZ )
							if ( paintCount > 1 )
								advanceMove();
					}
					else
					{
						// MP
						if ( (m_af != null) )
						{
							if ( _afZ(m_af, m_be, m_cI) )
							{
								m_aq.onResponse();
							}
						}
					}
				}
				m_an.update();
				if ( m_an.action == 1 ||
					m_an.action == 2 )
				{
					if ( animating )
						stepAnimation();
					// Refresh the action menu cursor etc.
					_evV();
				}

				if ( !m_jZ && m_an.display.m_needRelocate && Main.options[Main.extraIndex] &&
					m_an.action != 0 )
				{
					if ( !n.gOptions[5] &&
						m_an.display.m_selectedFigure.m_wI < 2 )
					{
						m_an.openOption((byte)5);
					}
					else if ( !n.gOptions[3] )
					{
						// m_tI is squared because _aeI is compared with it directly.
						int distance = m_an.display.m_selectedFigure.m_tI * m_an.display.m_selectedFigure.m_tI;

						for (int count = 0; count < m_an.display.m_figures.length; count++)
						{
							f targetUnit = m_an.display.m_figures[count];
							if (targetUnit.mode == 1 &&
								m_an.display.m_selectedFigure.position.distanceSquared(targetUnit.position) <= distance &&
								targetUnit.m_iI > 0)
							{
								m_an.openOption((byte)3);
								break;
							}
						}
					}
					else if ( !n.gOptions[8] )
					{
						for (int count = 0; count < m_an.display.m_figures.length; count++)
						{
							f targetUnit = m_an.display.m_figures[count];
							if (targetUnit.mode == 1 &&
								targetUnit.m_iI <= 0 &&
								m_an.display.m_selectedFigure.position.equals(targetUnit.position))
							{
								m_an.openOption((byte)8);
								break;
							}
						}
					}
				}
			}
		}

		// Draw the game screen
		if ( !m_hZ && m_ai != null )
		{
			synchronized(n.instance)
			{
				m_ai.render(g);
				paintCount++;

				if ( (m_an.action == 1 ||
					m_an.action == 2 ||
					m_an.action == 6) && !m_kZ)
					_bvV();

				if ((m_an.action == 6
					&& n.menuKind == 0) &&
					(!m_fZ))
					m_ai.drawStartScreen(g);
			}
		}

		if ( keyHeld )
		{
			prevHoldFrames = holdFrames;
			holdFrames++; // Tick thru' frames
		}

		// m_kZ lasts 3 seconds from m_dJ. While set, fire on the map and the trigger checks in
		// paint are skipped.
		if ( m_kZ && m_dJ + 3000 < System.currentTimeMillis() )
		{
			m_kZ = false;
		}
	}

	/* Single player move step */
	private void advanceMove()
	{
		// When set, the current path entry finished this frame, so the recursive call below can
		// start the next entry in the same paint.
		boolean itemDone = false;

		if ( m_fI == 3 )
		{
			boolean tempBool = m_an.display.playerAIIteration();

			if ( !tempBool )
			{
				if ( m_an.display.m_aiChoosenFigure != null )
				{
					if ( m_fZ && !d.getBit12(m_an.display.m_cells[m_an.display.m_aiChoosenFigure.position.x][m_an.display.m_aiChoosenFigure.position.y]) )
					{
						m_an.display.scrollToObject(m_an.display.m_aiChoosenFigure.position, false);
					}
					if ( m_fZ && !d.getBit12(m_an.display.m_cells[m_an.display.m_aiChoosenFigure.position.x][m_an.display.m_aiChoosenFigure.position.y]))
					{
						if (m_fZ)
						{
							m_fI = 5;
							m_fJ = System.currentTimeMillis();
						}
					}
					else
					{
						m_an.display.refreshPlayerPath();
						_ivV();
						itemDone = true;
					}
					updatePathStep(false);
				}
			}
			else
			{
				m_an.handleAction(1);
				m_an.display.refreshPlayerPath();
				_ivV();
				_evV();
				m_jZ = false;
			}
		}
		else
		{
			if (m_an.display.m_aiChoosenFigure!=null)
			{
				// m_aaaB[0][m_sI] holds the step's index, and m_aaaB[1][m_sI] indexes m_aaf for
				// the target. m_sI only advances in single player (n.m_BI == 0).
				if (m_an.display.m_aiChoosenFigure.m_aaaB[0][m_an.display.m_aiChoosenFigure.m_sI] == m_an.display.m_aiChoosenFigure.m_uI)
				{
					if (_afZ(m_an.display.m_aiChoosenFigure, null, m_an.display.m_aiChoosenFigure.m_aaaB[0][m_an.display.m_aiChoosenFigure.m_sI]) && n.menuKind == 0)
					{
						m_an.display.m_aiChoosenFigure.m_sI++;
					}
				}
				else
				{
					if (m_an.display.m_aiChoosenFigure.m_aaf[m_an.display.m_aiChoosenFigure.m_aaaB[1][m_an.display.m_aiChoosenFigure.m_sI]] != null)
					{
						if (_afZ(m_an.display.m_aiChoosenFigure, m_an.display.m_aiChoosenFigure.m_aaf[m_an.display.m_aiChoosenFigure.m_aaaB[1][m_an.display.m_aiChoosenFigure.m_sI]].position, m_an.display.m_aiChoosenFigure.m_aaaB[0][m_an.display.m_aiChoosenFigure.m_sI]) && n.menuKind == 0 )
						{
							m_an.display.m_aiChoosenFigure.m_sI++;
						}
					}
					else
					{
						m_an.handleAction(1);
						m_an.display.refreshPlayerPath();
						_ivV();
						_evV();
						m_jZ = false;
					}
				}
			}
		}
		if ( !m_kZ )
		{
			_bvV();

			if ( itemDone && m_an.display.m_needRelocate && m_an.action == 6 &&
				paintCount > 2 )
			{
				// This recursion is bounded only by entries that finish at once. paintCount > 2
				// keeps at least three frames drawn after startSession.
				advanceMove();
			}
		}
	}

	/**
	 * Step state machine on m_fI. 5 goes to 1 once index equals fromUnit.m_uI; otherwise, after
	 * 500 ms, it calls _aeV and goes to 2. 2 waits m_aJ ms (500 by default) and then goes to 0, or
	 * to 3 if _aeZ fails. 0 goes to 3 once m_ad._avZ() is false. A true result means the step has
	 * ended, and the caller then advances m_sI.
	 */
	public boolean _afZ(f fromUnit, Position toUnit, int index)
	{
		// Tick thru' moves
		if ( m_fI == 0 && !m_an.display.stepFirstAnimation() )
		{
			m_fI = 3;
			return true;
		}

		// The else chain below pairs with this test. When m_fI is 2 but the delay has not passed,
		// none of the other branches run on this call.
		if ( m_fI == 2 && m_fJ+m_aJ <  System.currentTimeMillis() )
		{
			if ( !m_an.display.stepSecondAnimation() )
			{
				fromUnit.m_cI = index;

				if ( !fromUnit._aeZ(toUnit, m_an.display) )
				{
					m_fI = 3;
					return true;
				}

				m_fI = 0;
				m_fJ = System.currentTimeMillis();
			}
		}
		else
		if ( m_fI == 5 )
		{
			if ( index == fromUnit.m_uI )
			{
				if (n.menuKind == 1)
					m_an.display.m_movingFigure = null;
				m_an.display.stepFigure(fromUnit);
				m_fI = 1;
			}
			else
			if ( m_fJ+500 <  System.currentTimeMillis() )
			{
				fromUnit._aeV(toUnit);
				m_fJ = System.currentTimeMillis();
				m_fI = 2;
			}
		}
		else
		if ( m_fI == 1 )
		{
			if ( n.menuKind == 0 && !m_an.display.stepFigure(fromUnit) )
			{
				m_fI = 3;
				return true;
			}

			// In multiplayer the whole path is resolved at once in the loop below, and true is
			// returned at once, not tick by tick.
			if ( n.menuKind == 1 )
			{
				m_an.display.buildPossibleMovesVbb(fromUnit.position.x, fromUnit.position.y, -1, toUnit.x, toUnit.y);

				m_an.display.findPath(fromUnit, toUnit,0);

				while ( fromUnit._aIZZ(0, true, false) )
				{
					m_an.display.relocateFigure(fromUnit, !d.getBit12(m_an.display.m_cells[fromUnit.position.x][fromUnit.position.y]));
					m_an.display.removeHighlightedBool(true);
				}

				m_an.display.removeHighlightedColor();

				// Enable movement
				m_jZ = false;

				m_af = null;

				// End the command immediately
				return true;
			}
		}
		return false;
	}

	private void updatePathStep(boolean early)
	{
		if ( m_an.display.m_aiChoosenFigure != null )
		{
		}

		try
		{
			if ( m_an.display.m_aiChoosenFigure.m_aaaB[0][m_an.display.m_aiChoosenFigure.m_sI] == m_an.display.m_aiChoosenFigure.m_uI )
			{
				m_an.display.m_aiChoosenFigure._aIZZ(m_an.display.m_aiChoosenFigure.m_vI, true, false);

				// Goto the next stage in the move vector
				if ( !m_fZ ||
					d.getBit12(m_an.display.m_cells[m_an.display.m_aiChoosenFigure.position.x][m_an.display.m_aiChoosenFigure.position.y]) )
				{
					m_an.display.relocateFigure(m_an.display.m_aiChoosenFigure, false);
					m_fI = 3;
					m_an.display.m_aiChoosenFigure.m_sI++;
				}
			}
			else
			{
				// Goto the next stage in the move vector
				if ( !m_fZ ||
					d.getBit12(m_an.display.m_cells[m_an.display.m_aiChoosenFigure.position.x][m_an.display.m_aiChoosenFigure.position.y]) )
				{
					m_an.display.m_aiChoosenFigure.m_cI = m_an.display.m_aiChoosenFigure.m_aaaB[0][m_an.display.m_aiChoosenFigure.m_sI];
					m_an.display.m_aiChoosenFigure._aeZ(
					    m_an.display.m_aiChoosenFigure.m_aaf[m_an.display.m_aiChoosenFigure.m_aaaB[1][m_an.display.m_aiChoosenFigure.m_sI]].position,
					    m_an.display);
					m_fI = 3;
					m_an.display.m_aiChoosenFigure.m_sI++;
				}
			}
		}
		catch(Exception err)
		{
		}
	}

	/** Record the current map position */
	public void _mvV()
	{
		m_an.display.m_mapScrollPixelX = m_an.display.m_mapScrollX;
		m_an.display.m_mapScrollPixelY = m_an.display.m_mapScrollY;
	}

	/** Reset the map position to the recorded position */
	public void _ivV()
	{
		m_an.display.m_mapScrollX = m_an.display.m_mapScrollPixelX;
		m_an.display.m_mapScrollY = m_an.display.m_mapScrollPixelY;
		m_an.display.m_needRepaintMap    = true;
		m_an.display.m_needRepaint    = true;
	}

	public void _aZV(boolean moveState)
	{
		int cur_seg_x, cur_seg_y;  // x (0<=x<cols) and y (0<=y<rows) of cursor on map

		Main.startSound(274, 1, false);

		cur_seg_x = m_an.display.m_mapCursorX;
		cur_seg_y = m_an.display.m_mapCursorY;

		// The click sound has already played, so odd positions still sound but do nothing.
		if ( (cur_seg_x | cur_seg_y) % 2 != 0 )           // both x & y must be even.
		{
			return;
		}

		cur_seg_x = cur_seg_x >> 1;
		cur_seg_y = cur_seg_y >> 1;
		Position cur_seg = new Position(cur_seg_x, cur_seg_y);
		f cursorUnit = m_an.display.figureIterator( cur_seg );
		MapObject target = null;

		if ( m_an.display.m_selectedFigure.m_aVector.size() > 0 )
		{
			target = (MapObject) m_an.display.m_selectedFigure.m_aVector.elementAt(m_an.display.m_selectedFigure.m_cI);
			if ( target.type != 4 )
			{
				target=null;
			}
		}

		if ( target != null && target.mode == 0 &&
			( cursorUnit == null || cursorUnit.m_iI <= 0 || cursorUnit.m_bZ == false ) )
		{
			_afV(m_an.display.m_selectedFigure, cur_seg);
			return;
		}

		if ( cursorUnit != null && cursorUnit.m_iI > 0 )
		{
			if ( cursorUnit.m_bZ == true && cursorUnit.m_iI > 0 )
			{
				if ( cursorUnit == m_an.display.m_selectedFigure )
				{
					_mvV();                                   // Store map pos
					m_an.currentItem = m_an.display.m_selectedFigure;
					m_an.handleAction(4);

					if (Main.options[Main.extraIndex])
						m_an.display.addMessage(new String[] { Main.getString(111), Main.getString(112), Main.getString(113), }, null, false);
					m_ai.releaseBackImage();
					m_ai.screen.reset();
				}
				else
				{
					// Select the cursor unit
					m_an.display.selectFigure(cursorUnit);
					if (Main.options[Main.extraIndex] && !n.gOptions[1])
						m_an.openOption((byte)1);
				}
			}
			else
			if ( cursorUnit.m_zI != 0 &&
				m_an.display.m_selectedFigure.m_aVector.size() > 0 &&
				((MapObject) m_an.display.m_selectedFigure.m_aVector.elementAt(m_an.display.m_selectedFigure.m_cI)).type == 4 )
			{
				if ( !m_an.display.screenRayTraceVbb(m_an.display.m_selectedFigure.position.x, m_an.display.m_selectedFigure.position.y, cur_seg.x, cur_seg.y) )
				{
					m_an.display.addMessage(Main.getStrings(116), cursorUnit.position, true);
					return;
				}
				_afV(m_an.display.m_selectedFigure, cur_seg);
			}
		}
		else
		{
			// Remove the leading path entries reported by _aeI
			int cargo = m_an.display.m_selectedFigure._aeI(cur_seg);

			if ( cargo != -1 )
			{
				for (int count = 0; count < cargo; count ++)
				{
					m_an.display.m_selectedFigure.m_aaVector[0].removeElementAt(0);
				}

				m_an.display.removeHighlightedColor();
				m_an.display.m_selectedFigure._aIZZ(0, false, true);
				m_an.display.m_movingFigure = m_an.display.m_selectedFigure;
				m_an.display.m_forceFinishMove = false;

				return;
			}

			m_an.display.buildPossibleMovesVbb(m_an.display.m_selectedFigure.position.x, m_an.display.m_selectedFigure.position.y, -1, cur_seg.x, cur_seg.y);

			if ( !m_an.display.findPath(m_an.display.m_selectedFigure, cur_seg,0) )
			{
				// A failed _afZ leaves no partial path behind.
				m_an.display.m_selectedFigure.m_aaVector[0].removeAllElements();
			}

			m_an.display.removeHighlightedColor();

			if (Main.options[Main.extraIndex] && !n.gOptions[2])
				m_an.openOption((byte)2);
		}
	}

	public void _afV(f myMovingUnit, Position cur_seg)
	{
		m_an.display.m_selectedFigure._aeV(cur_seg);
		if (n.menuKind == 1)
		{
			try
			{
				m_aq.sendUnit(2,myMovingUnit,cur_seg, myMovingUnit.m_cI);
			}
			catch(IOException err)
			{
			}
		}

		myMovingUnit._aeZ(cur_seg, m_an.display);

		if (Main.options[Main.extraIndex] && !n.gOptions[7])
		{
			for (int count=0; count < m_an.display.m_figures.length; count++)
			{
				f unit = m_an.display.m_figures[count];
				if (unit.mode == 1 && unit.m_iI == 0)
				{
					m_an.openOption((byte)7);
					break;
				}
			}

		}
	}

	public void _fvV()
	{
		m_an.display.m_score+= 1;
		// The toggle fires on every 15th call, or every 30th when n.m_BI is not 0.
		byte flash_time = (byte)((n.menuKind != 0) ? 30 : 15);
		if ( m_an.display.m_score % flash_time == 0 )
		{
			m_an.display.m_mapFlag = !m_an.display.m_mapFlag;
			if (m_an.display.m_mapFlag)
				m_an.display.addMessage(Main.getStrings(222), null, false);
			else
				m_an.display.addMessage(Main.getStrings(221), null, false);
		}
	}

	private void startSession()
	{
		m_an.display.m_movingFigure = null;
		m_an.handleAction(6);
		if ( n.menuKind == 0 )
		{
			// This resets m_caB[0] and saves to slot 0 before the first move step runs.
			n.slotUsed[0] = 0;

			// Save to slot 0.
			_aIV(0);
			m_an.hasExtra = true;
			_fvV();
			m_fJ = System.currentTimeMillis();
			// Starting at state 3 makes advanceMove begin by checking the path instead of
			// mid-step.
			m_fI = 3;

			// Store the map pos
			_mvV();
			m_fZ = true;

			m_an.display.startAiTurn();

			paintCount = 0;
			if (Main.options[Main.extraIndex] && !n.gOptions[6])
				m_an.openOption((byte)6);
		}
		else
			if ( n.menuKind == 1 )
		{
			_fvV();

			// Store the map pos
			_mvV();

			m_an.display.resetFigures();

			try
			{
				m_aq.sendAction(1, 0, 0, false);
			}
			catch(IOException err)
			{
			}
		}
	}

	private boolean ensureSelectedUnit()
	{
		// Keep the selected unit index inside the unit list
		if ( m_an.display.m_selectable.size() > 0 )
		{
			// Only the upper bound is clamped. The result is false only when the list is empty.
			if ( m_an.recordNum > m_an.display.m_selectable.size() - 1 )
			{
				m_an.recordNum = m_an.display.m_selectable.size() - 1;
				m_an.currentItem = (f) m_an.display.m_selectable.elementAt(m_an.recordNum);
				m_an.display.selectFigure(m_an.currentItem);
				return true;
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Cheat codes: the last four keys pressed on the main menu
	 * form the code.
	 */
	private void handleCheat(int num)
	{
		// This returns before the buffer shifts, so keys pressed outside a single-player level
		// never become part of a code.
		if (!m_an.display.m_needRelocate || n.menuKind == 1 )
			return;      // Must be a level in progress

		// The buffer is a sliding window of the last four cheat keys: each earlier digit moves one
		// slot left while the code is rebuilt from them. For example, pressing 1, 3, 1, 7 into a
		// cleared buffer gives [0,0,0,1], [0,0,1,3], [0,1,3,1] and then [1,3,1,7], so cheatCode is
		// 1317.
		int cheatCode = 0;
		for (int count = 0; count < cheatDigits.length -1 ; count++)
		{
			cheatCode = (cheatCode * 10) + cheatDigits[count + 1];
			cheatDigits[count] = cheatDigits[count + 1];
		}

		cheatDigits[cheatDigits.length - 1] = num;
		cheatCode = (cheatCode * 10) + cheatDigits[cheatDigits.length - 1];

		if (cheatCode == 1317)
		{
			clearCheatBuffer();
			GameRenderer.showGround = !GameRenderer.showGround;
		}
		else if (cheatCode == 1719)
		{
			try
			{
				clearCheatBuffer();

				for (int count = 0; count < m_an.display.m_selectable.size(); count++)
				{
					f myUnit =
						(f) m_an.display.m_selectable.elementAt(count);
					myUnit.m_rI = 200;
					myUnit.m_wI = 200;
				}
			}
			catch(Exception err)
			{
			}
		}
		else if (cheatCode == 1311)
		{
			try
			{
				clearCheatBuffer();

				m_an.display.m_selectedFigure.m_rI = 6;
				m_an.display.m_selectedFigure.m_wI = 6;
			}
			catch(Exception err)
			{
			}
		}
		else if (cheatCode == 1331)         // Clear the record store
		{
			try
			{
				clearCheatBuffer();
				Main.deleteRecordStore();
				n.initSlots();
			}
			catch(Exception err)
			{
			}
		}
		else if (cheatCode == 1971)
		{
			clearCheatBuffer();
			GameRenderer.unusedFlagA = !GameRenderer.unusedFlagA;
		}
		else if (cheatCode == 1973)
		{
			clearCheatBuffer();
			GameRenderer.unusedFlagB = !GameRenderer.unusedFlagB;
		}
		else if (cheatCode == 1977)
		{
			clearCheatBuffer();
			GameRenderer.useBackBuffer  = !GameRenderer.useBackBuffer ;
			if ( GameRenderer.useBackBuffer  )
			{
				m_ai.backImage = Image.createImage(GameRenderer.wid, GameRenderer.hei);
				m_ai.backGraphics = m_ai.backImage.getGraphics();
			}
		}
		else if (cheatCode == 9177)
		{
			clearCheatBuffer();
			GameRenderer.showDebugInfo = !GameRenderer.showDebugInfo;
		}
		else if (cheatCode == 3111)
		{
			clearCheatBuffer();
			_dIV(0);
		}
		else if (cheatCode == 3113)
		{
			clearCheatBuffer();
			_dIV(1);
		}
		else if (cheatCode == 3117)
		{
			clearCheatBuffer();
			_dIV(2);
		}
		else if (cheatCode == 3119)
		{
			clearCheatBuffer();
			_dIV(3);
		}
		else if (cheatCode == 3131)
		{
			clearCheatBuffer();
			_dIV(4);
		}
		else if (cheatCode == 3133)
		{
			clearCheatBuffer();
			_dIV(5);
		}
		else if (cheatCode == 3137)
		{
			clearCheatBuffer();
			_dIV(6);
		}
		else if (cheatCode == 3139)
		{
			clearCheatBuffer();
			_dIV(7);
		}
		else if (cheatCode == 3171)
		{
			clearCheatBuffer();
			_dIV(8);
		}
		else if (cheatCode == 3173)
		{
			clearCheatBuffer();
			_dIV(9);
		}
		else if (cheatCode == 3177)
		{
			clearCheatBuffer();
			_dIV(10);
		}
		else if (cheatCode == 3179)
		{
			clearCheatBuffer();
			_dIV(11);
		}
		else if (cheatCode == 3191)
		{
			clearCheatBuffer();
			_dIV(12);
		}
		else if (cheatCode == 9133)
		{
			clearCheatBuffer();
			for (int count = 0; count < m_an.display.m_selectable.size();count++)
			{
				f unit = (f) m_an.display.m_selectable.elementAt(count);
				unit.m_xI = 50000;
			}
		}
		else if (cheatCode == 9137)
		{
			clearCheatBuffer();
			stripTemporaryItems();
		}
	}

	private void clearCheatBuffer()
	{
		for (int count = 0; count < cheatDigits.length; count++)
		{
			cheatDigits[count] = 0;
		}
	}

	public void _bIV(int level)
	{
		byte[] mapdata = Main.loadGame(level);

		// A null result from loadGame leaves the current game untouched.
		if ( mapdata != null )
		{
			// Load up the saved game
			MyStream dis = new MyStream(new ByteArrayInputStream(mapdata));
			// The read order (m_ad, then m_an) must match the write order in _aIV.
			m_an.display.loadTiledMap(dis);
			m_an.load(dis);

			m_an.handleAction(1);
			Main.stopSound(280);
			m_jZ= false;
		}
	}

	public void _aIV(int level)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MyOutputStream dos = new MyOutputStream(baos);

		// The write order must match the read order in _bIV.
		m_an.display.saveTiledMap(dos);
		m_an.save(dos);

		Main.saveGame(level, baos.toByteArray());
	}

	/** Checks the map triggers for the current state. */
	public void _bvV()
	{
		boolean options_on = false;

		if ( (m_an.display.m_gold > 0) ||
			(n.menuKind != 0) )
		{
			// Only the first matching trigger sets m_gI. Later matches in this loop are skipped by
			// the break.
			for ( int l = 0; l < m_an.display.m_gates.length; l++ )
			{
				if ( m_an.display.m_gates[l].m_aI == -1 )
				{
					continue;
				}
				short tile = m_an.display.m_gates[l].m_eS;

				if ( m_an.display.checkGate(tile, false) )
				{
					m_an.display.m_lose = m_an.display.m_gates[l].m_aI;
					if (m_an.display.m_gates[l].m_bS == 2 )
					{
						options_on = true;
					}
					else
					{
						m_an.openMenu(15, null);
					}
					break;                                              // Has to be ONLY ONE!
				}
			}

			if ( options_on && (n.menuKind == 0) )
			{
				m_an.openMenu(15, null);
				m_an.display.m_needRelocate = false;
				m_an.action2 = 2;
				return;
			}

			for ( int k = 0; k < m_an.display.m_gates.length; k++ )
			{
				if ( m_an.display.m_gates[k].m_bS == 1 &&
					m_an.display.checkGate(m_an.display.m_gates[k].m_eS, false) )
				{
					// An m_aB of -1 does nothing. 127 is handled below, and any other value is a
					// map to switch to via _dIV.
					if ( m_an.display.m_gates[k].m_aB != -1 &&
						m_an.display.m_gates[k].m_aB != 127 )
					{
						_dIV(m_an.display.m_gates[k].m_aB);
						m_an.display.m_movingFigure = null;
					}
					else
					{
						if ( m_an.display.m_gates[k].m_aB == 127  )
						{
							m_an.display.m_needRelocate = false;
							m_an.action2 = 1;
							if (n.menuKind == 1)
							{
								try
								{
									m_aq.sendMessage(15,1,null, false,false);
								}
								catch(IOException err)
								{
								}

								m_an.action = 8;
							}
							else
							{
								m_an.display.m_lose = 186;
								m_an.openMenu(15, null);
							}
						}
					}
				}
			}
		}
		else
		{
			m_an.display.m_lose = 217;
			m_an.openMenu(15, null);
			m_an.display.m_needRelocate = false;
			m_an.action2 = 2;
		}
	}

	/***************************************************************
	 * Tidy this class up a little before quitting.
	 **************************************************************/
	public void _gvV()
	{
		m_an.display.m_needRelocate    = false;
		m_an.titleFlag    = false;
		m_dZ = false;
		m_aZ = false;

		// Sets n.m_BI back to 0, so code that checks it afterwards takes the single-player (SP)
		// branches.
		n.menuKind = 0;

		if ( m_aq != null )
		{
			// Shutdown any networks
			m_aq.clearState();
			m_aq    = null;
			Runtime.getRuntime().gc();
		}
	}

	/**
	 * Changes the current map to the given one, keeping
	 * the player's units.
	 **/
	public void _dIV(int mapfile)
	{
		Vector oldMap = new Vector();
		int count;

// Copy the player units across to the new map
		for (count = 0; count < m_an.display.m_figures.length; count++)
		{
			// Only units with m_zI 0 are carried over. They hold references taken before _abbV
			// replaces m_aaf.
			if (m_an.display.m_figures[count].m_zI == 0)
			{
				oldMap.addElement(m_an.display.m_figures[count]);
			}
		}

// Load the new map
		m_an.display.loadTiledMap(m_an.display.loadTiledMapStream(mapfile), false, null);

// Inject the player units back in after the new map load
		for (int loop = 0; loop < m_an.display.m_figures.length; loop++)
		{
			if (m_an.display.m_figures[loop].m_zI == 0)
			{
				for (count = 0; count < oldMap.size(); count++)
				{
					f lastUnit =
						(f) oldMap.elementAt(count);
					// Carried state is matched by m_gI. Old units with no matching m_gI in the new
					// map are dropped, and m_aVector is shared, not copied.
					if (lastUnit.param == m_an.display.m_figures[loop].param)
					{
						m_an.display.m_figures[loop].m_xI = lastUnit.m_xI;
						m_an.display.m_figures[loop].m_aI = lastUnit.m_aI;
						m_an.display.m_figures[loop].m_aVector = lastUnit.m_aVector;
						m_an.display.m_figures[loop].m_AI = lastUnit.m_AI;

						m_an.display.m_figures[loop].m_jI = lastUnit.m_jI;
						m_an.display.m_figures[loop]._bvV();
						m_an.display.m_figures[loop]._dvV();
					}
				}
			}
		}
		m_an.display.buildSelectable();

		m_an.openMenu(15, null);
		m_jZ = false;

		// Strip any temporary units
		stripTemporaryItems();

		if (m_an.display.m_selectable.size() > 0)
		{
			m_an.display.scrollToObject(
				((f) m_an.display.m_selectable.firstElement()).position,
				true);
		}
	}

	private void stripTemporaryItems()
	{
		for (int count = 0; count < m_an.display.m_figures.length; count++)
		{
			f unit = m_an.display.m_figures[count];
			if (unit.param == 0 ||
				unit.param == 1 ||
				unit.param == 2)
			{
				Vector v = new Vector();
				for (int loop = 0; loop < unit.m_aVector.size(); loop++)
				{
					MapObject item = (MapObject) unit.m_aVector.elementAt(loop);
					if (item.mode != 2)
						v.addElement(item);
				}
				unit.m_aVector =v;
				// Resets the index because the item list may now be shorter.
				unit.m_cI = 0;
			}
		}
	}

	private void centerOn(Position targetPos)
	{
		Position endPos = new Position(targetPos.x * 2 - m_an.display.m_mapScrollX, targetPos.y * 2 - m_an.display.m_mapScrollY);
		Position centerPos = new Position();
		centerPos.set(GameRenderer.wid / 2, GameRenderer.hei / 2);
		GameRenderer.screenToIso(centerPos, endPos);

		animFrom = new Position(m_an.display.m_mapScrollX, m_an.display.m_mapScrollY);
		animOffset = new Position((targetPos.x << 1) - (endPos.x * 2) - animFrom.x,
						   (targetPos.y << 1) - (endPos.y * 2) - animFrom.y);

		animFromPos = new Position(m_an.display.m_mapCursorX, m_an.display.m_mapCursorY);
		animOffsetPos = new Position((targetPos.x * 2) - animFromPos.x,
							  (targetPos.y * 2) - animFromPos.y);
		animating = true;
		// Setting m_jZ blocks most key handling until stepAnimation finishes.
		m_jZ = true;
		animStep = 0;
		m_an.display.m_needRepaint = true;
		m_an.display.m_needRepaintMap = true;
	}

	private void stepAnimation()
	{
		// Five steps of 20% per paint. Integer division truncates, for example an offset of 30 at
		// 40% gives 12. The final step snaps via _aevV instead of interpolating.
		animStep += 20;

		if (animStep >= 100)
		{
			animStep = 100;
			animating = false;
			m_jZ = false;
			m_an.display.scrollToObject(m_an.display.m_selectedFigure.position, true);
		}
		else
		{
			m_an.display.m_mapScrollX = animFrom.x + (animOffset.x * animStep / 100);
			m_an.display.m_mapScrollY = animFrom.y + (animOffset.y * animStep / 100);
			m_an.display.m_mapCursorX = animFromPos.x + (animOffsetPos.x * animStep / 100);
			m_an.display.m_mapCursorY = animFromPos.y + (animOffsetPos.y * animStep / 100);
		}
		m_an.display.m_needRepaint = true;
		m_an.display.m_needRepaintMap = true;
	}
}
