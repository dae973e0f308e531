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
	public static boolean     busy         = false;
	public int                m_iI = 3;
	public int                m_lI         = 3;

	public int                splashIndex       = 0;
	public boolean            splashDone;

	public boolean            splashShowing;
	private MIDlet            midlet;
	private long              startTime;

	public boolean            inLobby     = false;
	public long               lobbyPollTime     = 0L;

	public boolean            lobbyWanted = false;

	public GameRenderer            renderer;
	public Game         game;
	public PacketConnection         connection;

	public int                stepState;
	public long               stepTime;
	public long               stepDelay = 500L;
	public int                remoteIndex;

	public int                cursorAction;                                       // Set to 1 by updateCursorAction when the cursor marks an action
	public int                minDamage, maxDamage;

	public boolean            initialised           = false;                     // Indicates if this class has completed init.
	public boolean            watching       = false;
	public boolean            withdrawn       = false;

	public long               lastKeyTime;                                     // Ms timer used to gate keyPressed events

	private long              sleepTime;                                // Time of the last run() tick
	public Position           remoteTarget;
	public Figure              remoteUnit;

	public static boolean     killPause       = false;
	public static long        killTime;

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
		// the GameRenderer.wid and GameRenderer.hei assignments are not made.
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

		Game.initSlots();

		startTime = System.currentTimeMillis();

		splashShowing = true;
		splashDone = false;

		initialised  = false;

		cursorAction = 0;

		// Line height is 90% of the font height. For example, a 12 px font gives 10, a box of 41
		// (4.1 lines), a top at 220 - 41 - 10 = 169 and a width of 156.
		GameRenderer.lineSpacing = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ).getHeight() * 90 / 100; // Set the height of a line of text in the panel.
		GameRenderer.panelX = 10;                                                                                              // Set the left-hand edge of the message box.
		GameRenderer.panelHeight = GameRenderer.lineSpacing * 410 / 100;                                                                                // Set the height of the panel window.
		GameRenderer.panelY = GameRenderer.hei - GameRenderer.panelHeight - 10;                                                   // Set the top of the panel window.
		GameRenderer.panelWidth = GameRenderer.wid - (GameRenderer.panelX * 2);

		GameRenderer.Wwidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ).stringWidth("W");

		// The number of characters per line, measured with a "W". For example, 156 / 6 gives 26.
		GameRenderer.unusedCounter = GameRenderer.panelWidth / GameRenderer.Wwidth;
		this.midlet = midlet;
		Main.display = Display.getDisplay(midlet);

		// Load the splash images shown in turn by paint()
		GameRenderer.secondSplash = Main.loadImage(239);
		GameRenderer.firstSplash = Main.loadImage(242);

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
		game = new Game(this);
		game.handleAction(0);
		renderer = new GameRenderer(this);
		renderer.loadResources();

		initialised = true;

		game.map.m_cursorScreen = new Position(GameRenderer.wid/2, GameRenderer.hei/2);
	}

	private void restartGame()
	{
		Main.stopSound(280);

		// Init game state variables
		connection = null;
		// Every hintShown flag is reset and saved before the first map loads.
		for (int count =0; count < Game.hintShown.length; count++)
		{
			Game.hintShown[count] = false;
		}

		Main.saveOptions();

		Runtime.getRuntime().gc();

		Game.playMode = 0;

		game.map.loadTiledMap(game.map.loadTiledMapStream(0), false, null);              // Load the first map
		game.currentUnit = game.map.m_selectedFigure;
		game.movesFirst = true;
		game.map.m_cursorScreen = new Position(GameRenderer.wid/2, GameRenderer.hei/2);
		if ( game.map.m_selectable.size() > 0 )
			game.map.scrollToObject(((Figure) game.map.m_selectable.firstElement()).position, true);

		updateViewPosition();
		game.canContinue = false;
		busy = false;
		game.map.m_lives = 10;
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
		if ( (connection instanceof PacketConnection) && connection.lastReceiveTime != 0 )
		{
			if ( System.currentTimeMillis() - connection.lastReceiveTime > 30000 )
			{
				leaveGame();

				// Get the menu screen
				game.openMenu(32, null);
			}
		}

		// Send request 12 once 5 seconds have passed since lobbyPollTime
		if ( inLobby && lobbyPollTime+5000 <= System.currentTimeMillis() )
		{
			try
			{
				connection.sendMessage(12,0,null,false,false);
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
		switch (getGameAction(key))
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
			if ( !initialised )
			{
				return;
			}

			pressedKey = key;
			int ga = getGA(pressedKey);

			//************************
			// Check if terminating cmd
			if (game.map.m_movingFigure != null && ga == 9
				&& (game.action == 1 || game.action == 2) )
			{
				game.map.m_forceFinishMove = true;
				return;
			}

			// Most keys are dropped while busy is set, which covers a centerOn animation or a move
			// in progress. Modes 0 and 8, and mode 6 in single player, still accept keys.
			if ( (game.action == 0 || game.action == 8) || !busy ||
				(game.action == 6 && Game.playMode == 0) )
			{
				if ( GameMap.m_messageShowed )
				{
					GameMap.m_messageShowed = false;
					game.map.m_needRepaint = true;
					game.map.m_needRepaintMap = true;
				}
				//************************
				// Start Key-repeat engine
				if (! keyHeld && (game.action == 1 || game.action == 2) )
				{
					holdFrames = 0;
					holdStartTime = System.currentTimeMillis();
					keyHeld= true;
				}

				//************************
				// Standard cheat support
				if ( game.action == 0 )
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
				if ( lastKeyTime+100 > System.currentTimeMillis() )
				{
					return;       // Ignore key press
				}
				lastKeyTime = System.currentTimeMillis();

				if (game.action == 8)
				{
					if (Game.playMode == 0)
					{
						game.openMainMenu(false);
					}
					else
					{
						connection.sendMessage(12,0,null, false, true);
						lobbyWanted = true;
					}
					return;
				}

				//************************
				// Main menu handler for soft keys
				if ( (ga == 10 || ga == 13) &&
					(game.action == 1 || game.action == 2) )
				{
					game.openMainMenu(true);
					return;
				}

				//************************
				// Build menu handler
				if (game.action == 3
					|| game.action == 4
					|| game.action == 5)
				{
					if ( ga == 1 )
					{
						renderer.infoPanel.scrollUp();
						return;
					}
					else if ( ga == 2 )
					{
						renderer.infoPanel.scrollDown();
						return;
					}
					else
					{
						if ( game.action != 3
							&& ( ga == 14 || ga == 11 ) )
						{

							game.unitIndex=0;
							// If m_selectedFigure is not found in m_selectable, unitIndex stays 0.
							for (int count=0; count < game.map.m_selectable.size(); count++)
								if (game.map.m_selectedFigure.id == ((Figure) game.map.m_selectable.elementAt(count)).id )
								{
									game.unitIndex= count;
									break;
								}
							Main.startSound(274, 1, false);
							game.handleAction(3);

							if (Main.options[Main.hintsIndex])
								game.map.addMessage(Main.getStrings(219), null, false);
							renderer.infoPanel.reset();
							return;
						}
					}
				}

				//************************
				// Main menu handler
				switch ( game.action )
				{
					case 0:
						if ( ga == 1 )
						{
							if ( game.menuId == 9 )
							{
								return;
							}

							game.scrollUp();
						}
						else if ( ga == 2 )
						{
							if ( game.menuId == 9 )
							{
								return;
							}

							game.scrollDown();
						}
						else if ( ga == 9  )
						{
							Main.startSound(274, 1, true);
							if ( game.menuId < 21 )
							{
								handleMenuAction(true, false);
							}
							else
							{
								if ("".equals(game.middleKey))
									handleAction(0);
								else
									handleAction(2);
							}
						}
						else if ( ga == 14 || ga == 11 )
						{
							Main.startSound(274, 1, true);

							if ( game.menuId < 21 )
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
							if ( game.menuId < 21 )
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
								if ( !killPause )
									fire(game.action == 2);
								break;
							case 11:
							{
								boolean found=false;
								for (int count=0; count < game.map.m_selectable.size() && !found ; count++)
								{
									if ( ((Figure) game.map.m_selectable.elementAt(count)).id == game.map.m_selectedFigure.id )
									{
										game.unitIndex=count;
										found=true;
									}
								}
								// Cycles to the first unit after the last one.
								if ( game.unitIndex  < game.map.m_selectable.size() - 1)
								{
									game.unitIndex++;
								}
								else
								{
									game.unitIndex = 0;
								}
								game.currentUnit = (Figure) game.map.m_selectable.elementAt(game.unitIndex);
								game.map.selectFigure(game.currentUnit);

								ensureSelectedUnit();

								game.map.refreshPlayerPath();

								centerOn(game.map.m_selectedFigure.position);

								if (Main.options[Main.hintsIndex] && !Game.hintShown[1])
									game.showHint((byte)1);
							}
							break;
							case 12:
								Main.startSound(274, 1, false);

								startSession();
								break;
							case 14:
								// Show unit info menu
								Main.startSound(274, 1, false);
								storeMapPosition(); // Store map pos
								game.currentUnit = game.map.m_selectedFigure;
								game.handleAction(4);

								if (Main.options[Main.hintsIndex])
									game.map.addMessage(new String[] { Main.getString(111), Main.getString(112), Main.getString(113), }, null, false);
								renderer.releaseBackImage();
								renderer.infoPanel.reset();

								break;
							default:
								moveCursor(getGA(pressedKey));
						}
						break;

					case 3:
						// Returns on an empty unit list, so the indexing of m_selectable below
						// never sees an empty Vector.
						if ( !ensureSelectedUnit() )
							return;

						switch ( getGA(key) )
						{
							case 5:
							if (game.currentUnit.level < game.currentUnit.earnedLevel())
							{
								game.currentUnit.raiseSkill();
								if (Game.playMode == 1)
									connection.sendAction(3, game.currentUnit.id, 0, false);
								Main.startSound(274, 1, false);
							}
							renderer.infoPanel.reset();

							break;
							case 6:
							if (game.currentUnit.level < game.currentUnit.earnedLevel())
							{
								game.currentUnit.raiseStamina();
								if (Game.playMode == 1)
									connection.sendAction(3, game.currentUnit.id, 0, true);
								Main.startSound(274, 1, false);
							}
							renderer.infoPanel.reset();

							break;
							case 4:
								// Next unit
								if ( game.unitIndex < game.map.m_selectable.size() - 1)
								{
									game.unitIndex++;
									Main.startSound(273, 1, false);
									game.currentUnit = (Figure) game.map.m_selectable.elementAt(game.unitIndex);
									game.map.selectFigure(game.currentUnit);
								}
								ensureSelectedUnit();
								renderer.infoPanel.reset();
								game.handleAction(3);
								break;
							case 3:
								// Previous unit
								if ( game.unitIndex > 0 )
								{
									game.unitIndex--;
									Main.startSound(273, 1, false);
								}
								game.currentUnit = (Figure) game.map.m_selectable.elementAt(game.unitIndex);
								game.map.selectFigure(game.currentUnit);

								renderer.infoPanel.reset();
								game.handleAction(3);
								break;
							case 9:
							case 10:
							case 13:
								// Return to map view
								Main.startSound(274, 1, false);
								centerOn(game.map.m_selectedFigure.position);
								renderer.loadSprites();
								game.map.refreshPlayerPath();
								updateCursorAction();
								game.handleAction(1);
								break;
							case 11:
							case 14:
								// Return to map view
								Main.startSound(274, 1, false);
								restoreMapPosition();
								renderer.loadSprites();
								game.map.refreshPlayerPath();
								updateCursorAction();
								game.handleAction(1);
								break;
						}
						break;

					case 4:
					case 5:
						if ( ga == 9 && game.action == 4 )
						{
							if (game.map.m_selectedFigure.items.size() > 0)
							{
								Main.startSound(274, 1, false);

								// Get the selected option
								MapObject item = (MapObject) game.currentUnit.items.elementAt(game.currentUnit.itemIndex);
								if ( item.type == 2 )
								{
									if ( item.mode == 1 )
									{

										game.currentUnit.heal(item.power);
										if (Game.playMode == 1)
											connection.sendAction(5, game.currentUnit.id, item.power, false);
										renderer.infoPanel.reset();
										return;
									}
									else
										if ( item.mode == 2 )
									{
										if (game.map.m_selectedFigure.items.size() > 0)
										{
											if (Game.playMode == 1)
												connection.sendAction(4, game.map.m_selectedFigure.id, game.map.m_selectedFigure.itemIndex, true);
											game.map.m_selectedFigure.dropItem(game.map);
										}
										renderer.infoPanel.reset();
										break;
									}
								}

								// Go back to unit selection screen
								restoreMapPosition();
								renderer.loadSprites();
								game.handleAction(2);

								if (Main.options[Main.hintsIndex] && !Game.hintShown[4])
									game.showHint((byte)4);

								break;
							}
							else
								return;
						}
						else if ( (ga == 10 || ga == 13 || ga == 9) && game.action == 5 )
						{
							Main.startSound(274, 1, false);

							// Build the selected unit
							if ( game.groundItem != null )
							{
								if (Game.playMode == 1)
									connection.sendAction(4, game.map.m_selectedFigure.id, game.groundItem.id, false);

								game.map.m_selectedFigure.pickUp(game.map, game.groundItem);
								game.map.objectsAt(game.groundItems, game.map.m_selectedFigure.position, true,true);
								game.groundIndex = 0;
								if ( game.groundItems.size() == 0 )
									game.groundItem = null;
								else
									game.groundItem = (MapObject) game.groundItems.elementAt(game.groundIndex);
							}

							game.handleAction(5);
							renderer.infoPanel.reset();
							break;
						}
						else if ( ga == 6 )
						{
							Main.startSound(274, 1, false);
							if ( game.action == 4 )
							{
								game.map.objectsAt(game.groundItems, game.map.m_selectedFigure.position, true,true);
								game.groundIndex = 0;
								if ( game.groundItems.size() == 0 )
									game.groundItem = null;
								else
									game.groundItem = (MapObject) game.groundItems.elementAt(game.groundIndex);

								game.handleAction(5);
								if (Main.options[Main.hintsIndex])
									game.map.addMessage(new String[] { Main.getString(114), Main.getString(115), }, null, false);
							}
							else
							{
								game.handleAction(4);
								if (Main.options[Main.hintsIndex])
									game.map.addMessage(new String[] { Main.getString(111), Main.getString(112), Main.getString(113), }, null, false);
							}
							renderer.infoPanel.reset();
							break;
						}
						else if ( ga == 3 )
						{
							// Scroll up
							if ( game.action == 4 )
							{
								if (game.map.m_selectedFigure.itemIndex > 0)
								{
									game.map.m_selectedFigure.itemIndex--;
									Main.startSound(273, 1, false);
									renderer.infoPanel.reset();
								}
							}
							else if ( game.groundIndex > 0)
							{
								game.groundIndex --;
								game.groundItem  = (MapObject) game.groundItems.elementAt(game.groundIndex);
								Main.startSound(273, 1, false);
								renderer.infoPanel.reset();
							}
							break;
						}
						else if ( ga == 4 )
						{
							// Scroll down
							if ( game.action == 4 )
							{
								if (game.map.m_selectedFigure.itemIndex < game.map.m_selectedFigure.items.size()-1)
								{
									game.map.m_selectedFigure.itemIndex++;
									Main.startSound(273, 1, false);
									renderer.infoPanel.reset();
								}
							}
							else if ( game.groundIndex < game.groundItems.size()-1)
							{
								game.groundIndex ++;
								game.groundItem  = (MapObject) game.groundItems.elementAt(game.groundIndex);
								Main.startSound(273, 1, false);
								renderer.infoPanel.reset();
							}
							break;
						}
						else if ( game.action == 4 && (ga == 10 || ga == 13 || ga == 12) )
						{
							Main.startSound(274, 1, false);

							if (game.map.m_selectedFigure.items.size() > 0)
							{
								if (Game.playMode == 1)
									connection.sendAction(4, game.map.m_selectedFigure.id, game.map.m_selectedFigure.itemIndex, true);
								game.map.m_selectedFigure.dropItem(game.map);
							}

							game.handleAction(4);
							renderer.infoPanel.reset();

							break;
						}
						break;

					case 6:
						if ( ga == 11 || ga == 14 )
						{
							if (Game.playMode == 0)
								watching = false;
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
		if ( !initialised )
		{
			return;
		}

		keyHeld = false;                                // Stop key-repeat
	}

	private void moveCursor(int dirn)
	{
		int orgx = game.map.m_mapScrollX;
		int orgy = game.map.m_mapScrollY;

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
				game.map.m_mapScrollX -= 4;
				game.map.m_mapScrollY -= 4;
				moveBy(-(4 - ovr_move), -(4 - ovr_move));
			}
		}
		else if ( dirn == 3 )
		{
			moveBy(-mv, mv);
			if ( isOffScreen() )
			{
				game.map.m_mapScrollX -= 4;
				game.map.m_mapScrollY += 4;
				moveBy(-(4 - ovr_move), (4 - ovr_move));
			}
		}
		else if ( dirn == 4 )
		{
			moveBy(mv, -mv);
			if ( isOffScreen() )
			{
				game.map.m_mapScrollX += 4;
				game.map.m_mapScrollY -= 4;
				moveBy((4 - ovr_move), -(4 - ovr_move));
			}
		}
		else if ( dirn == 2 )
		{
			moveBy(mv, mv);
			if ( isOffScreen() )
			{
				game.map.m_mapScrollY += 4;
				game.map.m_mapScrollX += 4;
				moveBy((4 - ovr_move), (4 - ovr_move));
			}
		}
		else if ( dirn == 5 )
		{
			moveBy(0, -mv);
			if ( isOffScreen() )
			{
				game.map.m_mapScrollY-= 4;
				moveBy(0, -ovr_move);
			}
		}
		else if ( dirn == 6 )
		{
			moveBy(-mv, 0);
			if ( isOffScreen() )
			{
				game.map.m_mapScrollX-= 4;
				moveBy(-ovr_move, 0);
			}
		}
		else if ( dirn == 7 )
		{
			moveBy(mv, 0);
			if ( isOffScreen() )
			{
				game.map.m_mapScrollX += 4;
				moveBy(ovr_move, 0);
			}
		}
		else if ( dirn == 8 )
		{
			moveBy(0, mv);
			if ( isOffScreen() )
			{
				game.map.m_mapScrollY += 4;
				moveBy(0, ovr_move);
			}
		}

		// The view is only flagged for redraw when the scroll branch moved it.
		if ( orgx != game.map.m_mapScrollX || orgy != game.map.m_mapScrollY )
		{
			game.map.m_needRepaintMap = true;
			game.map.m_needRepaint = true;
		}

		// Determine the state of the action menu depending on the selected tile type etc.
		updateCursorAction();
	}

	/** Indicate whether the map cursor is off the map screen. */
	private boolean isOffScreen()
	{
		int sx, sy, dx, dy;  // Left, top, right and bottom of map screen area

		sx = 0;
		sy = 0;
		dx = GameRenderer.wid;
		dy = GameRenderer.hei;

		Position rel_loc = new Position(game.map.m_mapCursorX-game.map.m_mapScrollX, game.map.m_mapCursorY-game.map.m_mapScrollY);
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
		Position rel_loc = new Position(game.map.m_mapCursorX-game.map.m_mapScrollX, game.map.m_mapCursorY-game.map.m_mapScrollY);
		GameRenderer.isoToScreen(rel_loc, game.map.m_cursorScreen);
	}

	/** Determine the state of the action menu depending on the selected tile type etc. */
	public void updateCursorAction()
	{
		int cur_seg_x, cur_seg_y;  // x (0<=x<cols) and y (0<=y<rows) of cursor on map
		Position cur_seg;

		cur_seg_x = game.map.m_mapCursorX;
		cur_seg_y = game.map.m_mapCursorY;
		cursorAction = 0;
		minDamage = -1;
		maxDamage = -1;

		// Odd in either axis means the cursor is between cells. The menu state stays cleared
		// (cursorAction 0, minDamage and maxDamage -1).
		if ( (cur_seg_x | cur_seg_y) % 2 != 0 )           // both x & y must be even.
		{
			return;
		}

		cur_seg_x = cur_seg_x >> 1;
		cur_seg_y = cur_seg_y >> 1;
		cur_seg = new Position(cur_seg_x, cur_seg_y);

		// Check if in range of selected unit etc..
		if ( (game.map.m_selectedFigure.items.size() > 0) &&            // If empty list then not processed
			game.map.m_selectedFigure.canUseItemAt(cur_seg) )
		{
			MapObject item = (MapObject) game.map.m_selectedFigure.items.elementAt(game.map.m_selectedFigure.itemIndex);

			// Get the unit that exists at cursor position
			Figure cursorUnit = game.map.figureAt( cur_seg );

			// Marks an action when the selected item has mode 0 and the target cell is empty, or
			// holds a unit with health <= 0 that is not selectable.
			if ( item.mode == 0 &&
				( cursorUnit == null || (cursorUnit.health <= 0 && !cursorUnit.selectable) ) )
			{
				cursorAction = 1;
			}

			if ( cursorUnit != null && cursorUnit.team != 0 &&
				( game.map.hasLineOfSight(game.map.m_selectedFigure.position.x, game.map.m_selectedFigure.position.y, cur_seg_x, cur_seg_y) ||
					item.mode == 0) )
			{

				// Range from cursor to selected unit.
				int dist = Position.isqrt(cur_seg.distanceSquared(game.map.m_selectedFigure.position));

				maxDamage = item.scaledPower(dist);

				// minDamage never exceeds maxDamage.
				minDamage = Math.min( maxDamage, item.damageFor(game.map.m_selectedFigure.skill, cursorUnit.skill,game.map.m_night ? 1 : 0));
				cursorAction = 1;
			}
		}
		updateViewPosition();
	}

	private void moveBy(int dx, int dy)
	{
		Position newpos = new Position(game.map.m_mapCursorX + dx, game.map.m_mapCursorY + dy);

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

		// The map is m_rowCount by m_colCount cells, and cursor coordinates are doubled. For
		// example, with m_rowCount = 10 the last column is cell 9, so the x limit is 18.
		int rxlimit = (game.map.m_rowCount * 2) - 2;                                           // Right-hand limit
		int rylimit = (game.map.m_colCount * 2) - 2;
		int lxlimit = 0;                                                                             // Left-hand limit
		int lylimit = 0;

		// Only the first edge crossed, in the order right, bottom, left, top, is handled in one
		// call.
		RS:
		{
			// Right
			if (newpos.x > rxlimit)
			{
				game.map.m_mapCursorX = rxlimit;     // Move to edge
				game.map.m_mapCursorY += dy;

				// The overshoot on x is taken off the y step. With the equal diagonal steps
				// moveCursor uses, a move of (2,2) from x = 18 gives an overshoot of 2 and a net y
				// change of 0, so the cursor stops at the edge.
				game.map.m_mapCursorY -= ((newpos.x - rxlimit) * yinc);
				break RS;
			}

			// Bottom
			if (newpos.y > rylimit)
			{
				game.map.m_mapCursorX += dx;
				game.map.m_mapCursorX -= ((newpos.y - rylimit) * xinc);
				game.map.m_mapCursorY = rylimit;
				break RS;
			}

			// Left
			if (newpos.x < lxlimit )
			{
				game.map.m_mapCursorX = lxlimit;     // Move to edge
				game.map.m_mapCursorY += dy;

				game.map.m_mapCursorY -= ((lxlimit - newpos.x) * yinc);
				break RS;
			}

			// Top
			if (newpos.y < lylimit )
			{
				game.map.m_mapCursorX += dx;
				game.map.m_mapCursorX -= ((lylimit - newpos.y) * xinc);
				game.map.m_mapCursorY = lxlimit;
				break RS;
			}

			// All is OK
			game.map.m_mapCursorX = newpos.x;
			game.map.m_mapCursorY = newpos.y;
			break RS;
		}
	}

	/**
	 * enabled is true for fire and select keys, and false for back, star and the left soft key.
	 */
	private void handleMenuAction(boolean enabled, boolean selected)
	{
		switch ( game.menuId )
		{
			case -1:
			{
				String option = game.lines[game.cursor];

				if ( enabled )               // Main menu option is activated
				{
					// Main menu actions are picked by comparing the row text with the loaded
					// strings, so two rows with equal text would take the first matching action.
					if ( option.equals(Main.getString(12)) )
					{
						if ( game.inGame )
						{
							game.openList(0, game.menuId, Main.getStrings(184));
						}
						else
						{
							leaveGame();

							// Get the menu screen
							game.openMenu(0, null);
						}
					}
					else if ( option.equals(Main.getString(21)) )
					{
						game.openMenu(12, null);
					}
					else if ( option.equals(Main.getString(18)) )
					{
						game.openMenu(11, null);
					}
					else if ( option.equals(Main.getString(17)) )
					{
						game.openMenu(2, null);
					}
					else if ( option.equals(Main.getString(19)) )
					{
						game.openMenu(13, null);
					}
					else if ( option.equals(Main.getString(7)) )
					{
						loadGame(0);
					}
					else if ( option.equals(Main.getString(13)) )
					{
						game.openList(10, game.menuId, Main.getStrings(185));
					}
				}
				else
				{
					if ( !game.inGame )
					{
						return;
					}

					Main.stopSound(280);

					if ( (game.savedAction == 1) || (game.savedAction == 2) )
					{
						renderer.loadSprites();
					}

					game.handleAction(game.savedAction);
				}
				break;
			}
			case 0:
			{
				// Check which option the user has selected
				if ( enabled )
				{
					if ( game.cursor == 0 )
					{
						game.openMenu(18, null);
					}
					else if ( game.cursor == 1 && connection == null )
					{
						// initial login
						try
						{
							connection = new PacketConnection(this);
							connection.start();
							game.openMenu(21,null);
							game.locked=true;
						}
						catch(Exception err)
						{
							leaveGame();
							game.openMenu(32, null);
						}
					}
				}
				else
				{
					game.openMenu(-1, null);
				}

				break;
			}
			case 1:
				game.openMenu(game.prevMenuId, Main.getString(16));
				break;

			case 2:
			{
				if ( enabled )
				{
					// Toggles the option at the highlighted row, so menu row order must match the
					// Main.options indices.
					Main.options[game.cursor] = !Main.options[game.cursor];
					if ( game.cursor == Main.musicIndex )
					{
						if ( Main.options[Main.musicIndex] )
							Main.startSound(280);
						else
							Main.stopSound(280);
					}
					// Turning hints on clears every hintShown flag, so each showHint prompt can
					// show again.
					if ( game.cursor == Main.hintsIndex && Main.options[Main.hintsIndex] )
					{
						for (int count = 0; count < Game.hintShown.length; count++)
						{
							Game.hintShown[count] = false;
						}
					}
					Main.saveOptions();
				}
				else
				{
					game.openMenu(-1, null);
				}
				break;
			}

			case 3:
				game.openMenu(game.prevMenuId, Main.getString(22));
				break;

			case 9:
			{
				if ( enabled )
				{
					// A confirmMenuId of 10 ends the MIDlet, and 0 tidies up via leaveGame before
					// changing screen.
					if ( game.confirmMenuId == 10 )
					{
						midlet.notifyDestroyed();
						return;
					}
					else
					{
						if ( game.confirmMenuId == 0 )
						{
							leaveGame();
						}

						// Get the menu screen
						game.openMenu(game.confirmMenuId, null);
					}
				}
				else
				{
					// Get the menu screen
					game.openMenu(game.cancelMenuId, null);
				}
				break;
			}

			case 11:
			case 12:
				if ( enabled )
				{
					if ( game.menuId == 12 )
					{
						if ( !Game.rowEmpty[game.cursor] )
						{
							loadGame(Game.rowSlots[game.cursor]);
						}
					}
					else if ( game.map.m_levelRunning )
					{
						Game.slotNames[Game.rowSlots[game.cursor]] = Main.getTime();
						Game.slotEmpty[Game.rowSlots[game.cursor]] = 0;
						saveGame(Game.rowSlots[game.cursor]);
						game.lines[game.cursor] = Game.slotNames[Game.rowSlots[game.cursor]];
					}
				}
				else
				{
					// Return to main menu
					game.openMenu(-1, null);
				}
				break;

			case 13:
				if ( enabled )
				{
					if ( game.cursor == 1 )
					{
						game.openMenu(1, null);
					}
					else if ( game.cursor == 0 )
					{
						game.openMenu(3, null);
					}
					else if ( game.cursor == 2 )
					{
						game.openMenu(14, null);
					}
				}
				else
				{
					// Return to main menu
					game.openMenu(-1, null);
				}
				break;

			case 14:
				game.openMenu(game.prevMenuId, Main.getString(20));
				break;

			case 15:
			{
				game.map.m_endText = game.map.m_missionText;

				if ( Game.playMode == 1 )
				{
					if ( game.movesFirst )
					{
						game.handleAction(1);
					}
					else
					{
						game.handleAction(6);
					}
				}
				else
				{
					if ( !game.map.m_levelRunning )
					{
						game.handleAction(8);
					}
					else
					{
						game.handleAction(1);
					}
				}
				break;
			}

			case 16:
			{
				// Return to main menu
				leaveGame();
				game.openMenu(-1, null);
				break;
			}
			case 17:
			{
				if (!enabled)
				{
					Main.options[Main.hintsIndex] = false;
					Main.saveOptions();
				}

				// Return to the previous screen
				game.handleAction(game.prevAction);
				if ((game.action != 1) && (game.action != 2))
					renderer.infoPanel.reset();
				break;
			}

			case 18:
			{
				String choice = (game.lines[game.cursor]).toLowerCase();

				if (enabled)
				{
					if (choice.equals(Main.getString(133).toLowerCase()) )
					{
						Game.difficulty = 0;
					}
					else if (choice.equals(Main.getString(134).toLowerCase()) )
					{
						Game.difficulty = 1;
					}
					else if (choice.equals(Main.getString(135).toLowerCase()) )
					{
						Game.difficulty = 2;
					}
					restartGame();
					game.openMenu(15, null);
				}
				else
				{
					game.openMenu(0, null);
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
		// The action is 0 for select, 1 for back, and 2 for fire when middleKey is not empty.
		if ( game.locked )
		{
			return;           // Event handling disabled
		}

		try
		{
			switch ( game.menuId )
			{
				case 21:
				{
					if ( action == 0 )
					{
						if ( game.cursor == 0 )
						{
							connection.sendMessage(1, 0, null, false, true);
						}
						else if ( game.cursor == 1 )
						{
							Main.loadUserInfo();
							if ( Game.userId == -1 )
							{
								Main.display.setCurrent(new MyTextBox(this));
							}
							else
							{
								connection.sendMessage(2, Game.userId, null, false, true);
							}
						}
						else if ( game.cursor == 2 )
						{
							Main.display.setCurrent(new MyTextBox(this));
						}
						else if ( game.cursor == 3 )
						{
							// Return to main menu
							leaveGame();
							game.openMenu(-1, null);
						}
					}
					break;
				}
				case 22:
				{
					if ( action == 0 )
					{
						game.openMenu(21, null);
					}
					break;
				}
				case 25:
				{
					if ( action == 2 )
					{
						if ( game.lineCount > 0 )
						{
							lobbyWanted = false;
							inLobby = false;

							connection.sendMessage(4, game.playerIds[game.cursor], null, false, true);
							game.movesFirst = false;
						}
						return;
					}
					else if ( action == 0 )
					{
						lobbyWanted = false;
						inLobby = false;

						connection.sendMessage(5, 0, null, false, true);
						return;
					}
					else if ( action == 1 )
					{
						leaveGame();

						// Get the menu screen
						game.openMenu(-1, null);
						return;
					}
					break;
				}
				case 26:
				{
					if ( action == 0 )
					{
						if ( !game.movesFirst )
						{
							connection.sendMessage(8, game.profileId, null, false, false);
							game.openMenu(30, null);
						}
					}
					else if ( action == 1 )
					{
						if ( game.movesFirst )
						{
							connection.sendMessage(7, 0, null, false, true);
							connection.sendMessage(5, 0, null, false, true);
						}
						else
						{
							connection.sendMessage(12, 0, null, false, true);

							lobbyWanted = true;
						}
					}
					break;
				}
				case 28:
				{
					if ( action == 0 )
					{
						if ( game.lineCount > 0 )
						{
							game.playerRank = game.mapIds[game.cursor];
							connection.sendMessage(6, game.playerRank, null, false, true);
							game.movesFirst = true;
						}
					}
					else if ( action == 1 )
					{
						connection.sendMessage(12, 0, null, false, true);
						lobbyWanted = true;
					}
					break;
				}
				case 29:
				{
					if ( action == 0 )
					{
						connection.sendMessage(10, game.challengerId, null, false, true);
						connection.sendMessage(13, game.playerRank, null, false, true);
					}
					else if ( action == 1 )
					{
						connection.sendMessage(11, 0, null, false, false);
						game.openMenu(26, null);
					}
					break;
				}
				case 30:
				{
					if ( action == 1 )
					{
						connection.sendMessage(9, 0, null, false, true);
						connection.sendMessage(12, 0, null, false, true);
						lobbyWanted = true;
						withdrawn = true;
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
						game.openMenu(-1, null);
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

		// init runs lazily from the first paint after the second splash has set splashDone, and
		// only once, because init sets initialised.
		if ( splashDone && !initialised )
		{
			// Start the initialisation function.
			init();
		}

		// Splash screens.
		if ( !splashDone )
		{
			if ( GameRenderer.secondSplash != null )
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameRenderer.wid, GameRenderer.hei);

				// The first splash is firstSplash. After its 2 seconds splashIndex becomes 1, and
				// the next paint draws secondSplash over black, restarts the timer and drops both
				// images.
				if ( splashIndex == 0 )
				{
					g.drawImage(GameRenderer.firstSplash, (GameRenderer.wid - GameRenderer.firstSplash.getWidth())>>1, (GameRenderer.hei - GameRenderer.firstSplash.getHeight())>>1, Graphics.TOP | Graphics.LEFT);
					splashShowing = true;
				}
				else
				{
					g.setColor(0x000000);
					g.fillRect(0, 0, GameRenderer.wid, GameRenderer.hei);

					g.drawImage(GameRenderer.secondSplash, (GameRenderer.wid - GameRenderer.secondSplash.getWidth())>>1, (GameRenderer.hei - GameRenderer.secondSplash.getHeight())>>1, Graphics.TOP | Graphics.LEFT);
					startTime = System.currentTimeMillis();
					splashShowing = true;

					// Free up resources
					GameRenderer.secondSplash = null;
					GameRenderer.firstSplash = null;
					splashDone = true;
				}
			}
		}

		// Show each splash image for 2 seconds.
		if ( splashShowing && startTime + 2000 < System.currentTimeMillis() )
		{
			// After the second splash's 2 seconds, splashShowing clears and the game screen drawing
			// below starts.
			if ( splashIndex == 0 )
			{
				splashIndex++;
			}
			else
			{
				splashShowing = false;

				if ( game != null )
				{
					game.openMainMenu(false);
				}
			}
		}

		// Main display.
		if ( game != null )
		{
			synchronized(Game.instance)
			{
				if ( game.action == 6 )
				{
					// SP
					if ( Game.playMode == 0 )
					{
						// paintCount is reset in startSession, so the first move step waits until
						// two frames have been painted.
						if ( !killPause )
							if ( paintCount > 1 )
								advanceMove();
					}
					else
					{
						// MP
						if ( (remoteUnit != null) )
						{
							if ( stepAction(remoteUnit, remoteTarget, remoteIndex) )
							{
								connection.onResponse();
							}
						}
					}
				}
				game.update();
				if ( game.action == 1 ||
					game.action == 2 )
				{
					if ( animating )
						stepAnimation();
					// Refresh the action menu cursor etc.
					updateCursorAction();
				}

				if ( !busy && game.map.m_levelRunning && Main.options[Main.hintsIndex] &&
					game.action != 0 )
				{
					if ( !Game.hintShown[5] &&
						game.map.m_selectedFigure.points < 2 )
					{
						game.showHint((byte)5);
					}
					else if ( !Game.hintShown[3] )
					{
						// sight is squared because distanceSquared is compared with it directly.
						int distance = game.map.m_selectedFigure.sight * game.map.m_selectedFigure.sight;

						for (int count = 0; count < game.map.m_figures.length; count++)
						{
							Figure targetUnit = game.map.m_figures[count];
							if (targetUnit.mode == 1 &&
								game.map.m_selectedFigure.position.distanceSquared(targetUnit.position) <= distance &&
								targetUnit.health > 0)
							{
								game.showHint((byte)3);
								break;
							}
						}
					}
					else if ( !Game.hintShown[8] )
					{
						for (int count = 0; count < game.map.m_figures.length; count++)
						{
							Figure targetUnit = game.map.m_figures[count];
							if (targetUnit.mode == 1 &&
								targetUnit.health <= 0 &&
								game.map.m_selectedFigure.position.equals(targetUnit.position))
							{
								game.showHint((byte)8);
								break;
							}
						}
					}
				}
			}
		}

		// Draw the game screen
		if ( !splashShowing && renderer != null )
		{
			synchronized(Game.instance)
			{
				renderer.render(g);
				paintCount++;

				if ( (game.action == 1 ||
					game.action == 2 ||
					game.action == 6) && !killPause)
					checkTriggers();

				if ((game.action == 6
					&& Game.playMode == 0) &&
					(!watching))
					renderer.drawWaitScreen(g);
			}
		}

		if ( keyHeld )
		{
			prevHoldFrames = holdFrames;
			holdFrames++; // Tick thru' frames
		}

		// killPause lasts 3 seconds from killTime. While set, fire on the map and the trigger
		// checks in paint are skipped.
		if ( killPause && killTime + 3000 < System.currentTimeMillis() )
		{
			killPause = false;
		}
	}

	/* Single player move step */
	private void advanceMove()
	{
		// When set, the current path entry finished this frame, so the recursive call below can
		// start the next entry in the same paint.
		boolean itemDone = false;

		if ( stepState == 3 )
		{
			if ( !game.map.playerAIIteration() )
			{
				if ( game.map.m_aiChoosenFigure != null )
				{
					if ( watching && !GameMap.isFogged(game.map.m_cells[game.map.m_aiChoosenFigure.position.x][game.map.m_aiChoosenFigure.position.y]) )
					{
						game.map.scrollToObject(game.map.m_aiChoosenFigure.position, false);
					}
					if ( watching && !GameMap.isFogged(game.map.m_cells[game.map.m_aiChoosenFigure.position.x][game.map.m_aiChoosenFigure.position.y]))
					{
						if (watching)
						{
							stepState = 5;
							stepTime = System.currentTimeMillis();
						}
					}
					else
					{
						game.map.refreshPlayerPath();
						restoreMapPosition();
						itemDone = true;
					}
					updatePathStep(false);
				}
			}
			else
			{
				game.handleAction(1);
				game.map.refreshPlayerPath();
				restoreMapPosition();
				updateCursorAction();
				busy = false;
			}
		}
		else
		{
			if (game.map.m_aiChoosenFigure!=null)
			{
				// plan[0][planStep] holds the step's index, and plan[1][planStep] indexes targets
				// for the target. planStep only advances in single player (Game.playMode == 0).
				if (game.map.m_aiChoosenFigure.plan[0][game.map.m_aiChoosenFigure.planStep] == game.map.m_aiChoosenFigure.weaponCount)
				{
					if (stepAction(game.map.m_aiChoosenFigure, null, game.map.m_aiChoosenFigure.plan[0][game.map.m_aiChoosenFigure.planStep]) && Game.playMode == 0)
					{
						game.map.m_aiChoosenFigure.planStep++;
					}
				}
				else
				{
					if (game.map.m_aiChoosenFigure.targets[game.map.m_aiChoosenFigure.plan[1][game.map.m_aiChoosenFigure.planStep]] != null)
					{
						if (stepAction(game.map.m_aiChoosenFigure, game.map.m_aiChoosenFigure.targets[game.map.m_aiChoosenFigure.plan[1][game.map.m_aiChoosenFigure.planStep]].position, game.map.m_aiChoosenFigure.plan[0][game.map.m_aiChoosenFigure.planStep]) && Game.playMode == 0 )
						{
							game.map.m_aiChoosenFigure.planStep++;
						}
					}
					else
					{
						game.handleAction(1);
						game.map.refreshPlayerPath();
						restoreMapPosition();
						updateCursorAction();
						busy = false;
					}
				}
			}
		}
		if ( !killPause )
		{
			checkTriggers();

			if ( itemDone && game.map.m_levelRunning && game.action == 6 &&
				paintCount > 2 )
			{
				// This recursion is bounded only by entries that finish at once. paintCount > 2
				// keeps at least three frames drawn after startSession.
				advanceMove();
			}
		}
	}

	/**
	 * Step state machine on stepState. 5 goes to 1 once index equals fromUnit.weaponCount;
	 * otherwise, after 500 ms, it calls turnTo and goes to 2. 2 waits stepDelay ms (500 by default)
	 * and then goes to 0, or to 3 if useItem fails. 0 goes to 3 once map.stepHit() is false. A true
	 * result means the step has ended, and the caller then advances planStep.
	 */
	public boolean stepAction(Figure fromUnit, Position target, int index)
	{
		// Tick thru' moves
		if ( stepState == 0 && !game.map.stepHit() )
		{
			stepState = 3;
			return true;
		}

		// The else chain below pairs with this test. When stepState is 2 but the delay has not
		// passed, none of the other branches run on this call.
		if ( stepState == 2 && stepTime+stepDelay <  System.currentTimeMillis() )
		{
			if ( !game.map.stepBlast() )
			{
				fromUnit.itemIndex = index;

				if ( !fromUnit.useItem(target, game.map) )
				{
					stepState = 3;
					return true;
				}

				stepState = 0;
				stepTime = System.currentTimeMillis();
			}
		}
		else
		if ( stepState == 5 )
		{
			if ( index == fromUnit.weaponCount )
			{
				if (Game.playMode == 1)
					game.map.m_movingFigure = null;
				game.map.stepFigure(fromUnit);
				stepState = 1;
			}
			else
			if ( stepTime+500 <  System.currentTimeMillis() )
			{
				fromUnit.turnTo(target);
				stepTime = System.currentTimeMillis();
				stepState = 2;
			}
		}
		else
		if ( stepState == 1 )
		{
			if ( Game.playMode == 0 && !game.map.stepFigure(fromUnit) )
			{
				stepState = 3;
				return true;
			}

			// In multiplayer the whole path is resolved at once in the loop below, and true is
			// returned at once, not tick by tick.
			if ( Game.playMode == 1 )
			{
				game.map.buildDistances(fromUnit.position.x, fromUnit.position.y, -1, target.x, target.y);

				game.map.findPath(fromUnit, target,0);

				while ( fromUnit.startStep(0, true, false) )
				{
					game.map.relocateFigure(fromUnit, !GameMap.isFogged(game.map.m_cells[fromUnit.position.x][fromUnit.position.y]));
					game.map.clearFog(true);
				}

				game.map.markPath();

				// Enable movement
				busy = false;

				remoteUnit = null;

				// End the command immediately
				return true;
			}
		}
		return false;
	}

	private void updatePathStep(boolean early)
	{
		if ( game.map.m_aiChoosenFigure != null )
		{
		}

		try
		{
			if ( game.map.m_aiChoosenFigure.plan[0][game.map.m_aiChoosenFigure.planStep] == game.map.m_aiChoosenFigure.weaponCount )
			{
				game.map.m_aiChoosenFigure.startStep(game.map.m_aiChoosenFigure.planPath, true, false);

				// Goto the next stage in the move vector
				if ( !watching ||
					GameMap.isFogged(game.map.m_cells[game.map.m_aiChoosenFigure.position.x][game.map.m_aiChoosenFigure.position.y]) )
				{
					game.map.relocateFigure(game.map.m_aiChoosenFigure, false);
					stepState = 3;
					game.map.m_aiChoosenFigure.planStep++;
				}
			}
			else
			{
				// Goto the next stage in the move vector
				if ( !watching ||
					GameMap.isFogged(game.map.m_cells[game.map.m_aiChoosenFigure.position.x][game.map.m_aiChoosenFigure.position.y]) )
				{
					game.map.m_aiChoosenFigure.itemIndex = game.map.m_aiChoosenFigure.plan[0][game.map.m_aiChoosenFigure.planStep];
					game.map.m_aiChoosenFigure.useItem(
					    game.map.m_aiChoosenFigure.targets[game.map.m_aiChoosenFigure.plan[1][game.map.m_aiChoosenFigure.planStep]].position,
					    game.map);
					stepState = 3;
					game.map.m_aiChoosenFigure.planStep++;
				}
			}
		}
		catch(Exception err)
		{
		}
	}

	/** Record the current map position */
	public void storeMapPosition()
	{
		game.map.m_savedScrollX = game.map.m_mapScrollX;
		game.map.m_savedScrollY = game.map.m_mapScrollY;
	}

	/** Reset the map position to the recorded position */
	public void restoreMapPosition()
	{
		game.map.m_mapScrollX = game.map.m_savedScrollX;
		game.map.m_mapScrollY = game.map.m_savedScrollY;
		game.map.m_needRepaintMap    = true;
		game.map.m_needRepaint    = true;
	}

	public void fire(boolean moveState)
	{
		int cur_seg_x, cur_seg_y;  // x (0<=x<cols) and y (0<=y<rows) of cursor on map

		Main.startSound(274, 1, false);

		cur_seg_x = game.map.m_mapCursorX;
		cur_seg_y = game.map.m_mapCursorY;

		// The click sound has already played, so odd positions still sound but do nothing.
		if ( (cur_seg_x | cur_seg_y) % 2 != 0 )           // both x & y must be even.
		{
			return;
		}

		cur_seg_x = cur_seg_x >> 1;
		cur_seg_y = cur_seg_y >> 1;
		Position cur_seg = new Position(cur_seg_x, cur_seg_y);
		Figure cursorUnit = game.map.figureAt( cur_seg );
		MapObject weapon = null;

		if ( game.map.m_selectedFigure.items.size() > 0 )
		{
			weapon = (MapObject) game.map.m_selectedFigure.items.elementAt(game.map.m_selectedFigure.itemIndex);
			if ( weapon.type != 4 )
			{
				weapon=null;
			}
		}

		if ( weapon != null && weapon.mode == 0 &&
			( cursorUnit == null || cursorUnit.health <= 0 || cursorUnit.selectable == false ) )
		{
			attack(game.map.m_selectedFigure, cur_seg);
			return;
		}

		if ( cursorUnit != null && cursorUnit.health > 0 )
		{
			if ( cursorUnit.selectable == true && cursorUnit.health > 0 )
			{
				if ( cursorUnit == game.map.m_selectedFigure )
				{
					storeMapPosition();                                   // Store map pos
					game.currentUnit = game.map.m_selectedFigure;
					game.handleAction(4);

					if (Main.options[Main.hintsIndex])
						game.map.addMessage(new String[] { Main.getString(111), Main.getString(112), Main.getString(113), }, null, false);
					renderer.releaseBackImage();
					renderer.infoPanel.reset();
				}
				else
				{
					// Select the cursor unit
					game.map.selectFigure(cursorUnit);
					if (Main.options[Main.hintsIndex] && !Game.hintShown[1])
						game.showHint((byte)1);
				}
			}
			else
			if ( cursorUnit.team != 0 &&
				game.map.m_selectedFigure.items.size() > 0 &&
				((MapObject) game.map.m_selectedFigure.items.elementAt(game.map.m_selectedFigure.itemIndex)).type == 4 )
			{
				if ( !game.map.hasLineOfSight(game.map.m_selectedFigure.position.x, game.map.m_selectedFigure.position.y, cur_seg.x, cur_seg.y) )
				{
					game.map.addMessage(Main.getStrings(116), cursorUnit.position, true);
					return;
				}
				attack(game.map.m_selectedFigure, cur_seg);
			}
		}
		else
		{
			// Remove the leading path entries reported by pathIndexOf
			int index = game.map.m_selectedFigure.pathIndexOf(cur_seg);

			if ( index != -1 )
			{
				for (int count = 0; count < index; count ++)
				{
					game.map.m_selectedFigure.paths[0].removeElementAt(0);
				}

				game.map.markPath();
				game.map.m_selectedFigure.startStep(0, false, true);
				game.map.m_movingFigure = game.map.m_selectedFigure;
				game.map.m_forceFinishMove = false;

				return;
			}

			game.map.buildDistances(game.map.m_selectedFigure.position.x, game.map.m_selectedFigure.position.y, -1, cur_seg.x, cur_seg.y);

			if ( !game.map.findPath(game.map.m_selectedFigure, cur_seg,0) )
			{
				// A failed findPath leaves no partial path behind.
				game.map.m_selectedFigure.paths[0].removeAllElements();
			}

			game.map.markPath();

			if (Main.options[Main.hintsIndex] && !Game.hintShown[2])
				game.showHint((byte)2);
		}
	}

	public void attack(Figure attacker, Position cur_seg)
	{
		game.map.m_selectedFigure.turnTo(cur_seg);
		if (Game.playMode == 1)
		{
			try
			{
				connection.sendUnit(2,attacker,cur_seg, attacker.itemIndex);
			}
			catch(IOException err)
			{
			}
		}

		attacker.useItem(cur_seg, game.map);

		if (Main.options[Main.hintsIndex] && !Game.hintShown[7])
		{
			for (int count=0; count < game.map.m_figures.length; count++)
			{
				Figure unit = game.map.m_figures[count];
				if (unit.mode == 1 && unit.health == 0)
				{
					game.showHint((byte)7);
					break;
				}
			}

		}
	}

	public void countTurn()
	{
		game.map.m_turn+= 1;
		// The toggle fires on every 15th call, or every 30th when Game.playMode is not 0.
		byte flash_time = (byte)((Game.playMode != 0) ? 30 : 15);
		if ( game.map.m_turn % flash_time == 0 )
		{
			game.map.m_night = !game.map.m_night;
			if (game.map.m_night)
				game.map.addMessage(Main.getStrings(222), null, false);
			else
				game.map.addMessage(Main.getStrings(221), null, false);
		}
	}

	private void startSession()
	{
		game.map.m_movingFigure = null;
		game.handleAction(6);
		if ( Game.playMode == 0 )
		{
			// This resets slotEmpty[0] and saves to slot 0 before the first move step runs.
			Game.slotEmpty[0] = 0;

			// Save to slot 0.
			saveGame(0);
			game.canContinue = true;
			countTurn();
			stepTime = System.currentTimeMillis();
			// Starting at state 3 makes advanceMove begin by checking the path instead of
			// mid-step.
			stepState = 3;

			// Store the map pos
			storeMapPosition();
			watching = true;

			game.map.startAiTurn();

			paintCount = 0;
			if (Main.options[Main.hintsIndex] && !Game.hintShown[6])
				game.showHint((byte)6);
		}
		else
			if ( Game.playMode == 1 )
		{
			countTurn();

			// Store the map pos
			storeMapPosition();

			game.map.resetFigures();

			try
			{
				connection.sendAction(1, 0, 0, false);
			}
			catch(IOException err)
			{
			}
		}
	}

	private boolean ensureSelectedUnit()
	{
		// Keep the selected unit index inside the unit list
		if ( game.map.m_selectable.size() > 0 )
		{
			// Only the upper bound is clamped. The result is false only when the list is empty.
			if ( game.unitIndex > game.map.m_selectable.size() - 1 )
			{
				game.unitIndex = game.map.m_selectable.size() - 1;
				game.currentUnit = (Figure) game.map.m_selectable.elementAt(game.unitIndex);
				game.map.selectFigure(game.currentUnit);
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
		if (!game.map.m_levelRunning || Game.playMode == 1 )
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
			GameRenderer.showFog = !GameRenderer.showFog;
		}
		else if (cheatCode == 1719)
		{
			try
			{
				clearCheatBuffer();

				for (int count = 0; count < game.map.m_selectable.size(); count++)
				{
					Figure myUnit =
						(Figure) game.map.m_selectable.elementAt(count);
					myUnit.maxPoints = 200;
					myUnit.points = 200;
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

				game.map.m_selectedFigure.maxPoints = 6;
				game.map.m_selectedFigure.points = 6;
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
				Game.initSlots();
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
				renderer.backImage = Image.createImage(GameRenderer.wid, GameRenderer.hei);
				renderer.backGraphics = renderer.backImage.getGraphics();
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
			switchMap(0);
		}
		else if (cheatCode == 3113)
		{
			clearCheatBuffer();
			switchMap(1);
		}
		else if (cheatCode == 3117)
		{
			clearCheatBuffer();
			switchMap(2);
		}
		else if (cheatCode == 3119)
		{
			clearCheatBuffer();
			switchMap(3);
		}
		else if (cheatCode == 3131)
		{
			clearCheatBuffer();
			switchMap(4);
		}
		else if (cheatCode == 3133)
		{
			clearCheatBuffer();
			switchMap(5);
		}
		else if (cheatCode == 3137)
		{
			clearCheatBuffer();
			switchMap(6);
		}
		else if (cheatCode == 3139)
		{
			clearCheatBuffer();
			switchMap(7);
		}
		else if (cheatCode == 3171)
		{
			clearCheatBuffer();
			switchMap(8);
		}
		else if (cheatCode == 3173)
		{
			clearCheatBuffer();
			switchMap(9);
		}
		else if (cheatCode == 3177)
		{
			clearCheatBuffer();
			switchMap(10);
		}
		else if (cheatCode == 3179)
		{
			clearCheatBuffer();
			switchMap(11);
		}
		else if (cheatCode == 3191)
		{
			clearCheatBuffer();
			switchMap(12);
		}
		else if (cheatCode == 9133)
		{
			clearCheatBuffer();
			for (int count = 0; count < game.map.m_selectable.size();count++)
			{
				Figure unit = (Figure) game.map.m_selectable.elementAt(count);
				unit.experience = 50000;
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

	public void loadGame(int slot)
	{
		byte[] mapdata = Main.loadGame(slot);

		// A null result from loadGame leaves the current game untouched.
		if ( mapdata != null )
		{
			// Load up the saved game
			MyStream dis = new MyStream(new ByteArrayInputStream(mapdata));
			// The read order (map, then game) must match the write order in saveGame.
			game.map.loadTiledMap(dis);
			game.load(dis);

			game.handleAction(1);
			Main.stopSound(280);
			busy= false;
		}
	}

	public void saveGame(int slot)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MyOutputStream dos = new MyOutputStream(baos);

		// The write order must match the read order in loadGame.
		game.map.saveTiledMap(dos);
		game.save(dos);

		Main.saveGame(slot, baos.toByteArray());
	}

	/** Checks the map triggers for the current state. */
	public void checkTriggers()
	{
		boolean lost = false;

		if ( (game.map.m_lives > 0) ||
			(Game.playMode != 0) )
		{
			// Only the first matching trigger sets m_endText. Later matches in this loop are
			// skipped by the break.
			for ( int l = 0; l < game.map.m_gates.length; l++ )
			{
				if ( game.map.m_gates[l].textId == -1 )
				{
					continue;
				}
				short gateId = game.map.m_gates[l].id;

				if ( game.map.checkGate(gateId, false) )
				{
					game.map.m_endText = game.map.m_gates[l].textId;
					if (game.map.m_gates[l].kind == 2 )
					{
						lost = true;
					}
					else
					{
						game.openMenu(15, null);
					}
					break;                                              // Has to be ONLY ONE!
				}
			}

			if ( lost && (Game.playMode == 0) )
			{
				game.openMenu(15, null);
				game.map.m_levelRunning = false;
				game.result = 2;
				return;
			}

			for ( int k = 0; k < game.map.m_gates.length; k++ )
			{
				if ( game.map.m_gates[k].kind == 1 &&
					game.map.checkGate(game.map.m_gates[k].id, false) )
				{
					// A nextMap of -1 does nothing. 127 is handled below, and any other value is a
					// map to switch to via switchMap.
					if ( game.map.m_gates[k].nextMap != -1 &&
						game.map.m_gates[k].nextMap != 127 )
					{
						switchMap(game.map.m_gates[k].nextMap);
						game.map.m_movingFigure = null;
					}
					else
					{
						if ( game.map.m_gates[k].nextMap == 127  )
						{
							game.map.m_levelRunning = false;
							game.result = 1;
							if (Game.playMode == 1)
							{
								try
								{
									connection.sendMessage(15,1,null, false,false);
								}
								catch(IOException err)
								{
								}

								game.action = 8;
							}
							else
							{
								game.map.m_endText = 186;
								game.openMenu(15, null);
							}
						}
					}
				}
			}
		}
		else
		{
			game.map.m_endText = 217;
			game.openMenu(15, null);
			game.map.m_levelRunning = false;
			game.result = 2;
		}
	}

	/***************************************************************
	 * Tidy this class up a little before quitting.
	 **************************************************************/
	public void leaveGame()
	{
		game.map.m_levelRunning    = false;
		game.inGame    = false;
		lobbyWanted = false;
		inLobby = false;

		// Sets Game.playMode back to 0, so code that checks it afterwards takes the single-player
		// (SP) branches.
		Game.playMode = 0;

		if ( connection != null )
		{
			// Shutdown any networks
			connection.clearState();
			connection    = null;
			Runtime.getRuntime().gc();
		}
	}

	/**
	 * Changes the current map to the given one, keeping
	 * the player's units.
	 **/
	public void switchMap(int mapId)
	{
		Vector oldMap = new Vector();
		int count;

// Copy the player units across to the new map
		for (count = 0; count < game.map.m_figures.length; count++)
		{
			// Only units with team 0 are carried over. They hold references taken before
			// loadTiledMap replaces m_figures.
			if (game.map.m_figures[count].team == 0)
			{
				oldMap.addElement(game.map.m_figures[count]);
			}
		}

// Load the new map
		game.map.loadTiledMap(game.map.loadTiledMapStream(mapId), false, null);

// Inject the player units back in after the new map load
		for (int loop = 0; loop < game.map.m_figures.length; loop++)
		{
			if (game.map.m_figures[loop].team == 0)
			{
				for (count = 0; count < oldMap.size(); count++)
				{
					Figure lastUnit =
						(Figure) oldMap.elementAt(count);
					// Carried state is matched by id. Old units with no matching id in the new
					// map are dropped, and items is shared, not copied.
					if (lastUnit.id == game.map.m_figures[loop].id)
					{
						game.map.m_figures[loop].experience = lastUnit.experience;
						game.map.m_figures[loop].level = lastUnit.level;
						game.map.m_figures[loop].items = lastUnit.items;
						game.map.m_figures[loop].stamina = lastUnit.stamina;

						game.map.m_figures[loop].skill = lastUnit.skill;
						game.map.m_figures[loop].updateMaxima();
						game.map.m_figures[loop].refill();
					}
				}
			}
		}
		game.map.buildSelectable();

		game.openMenu(15, null);
		busy = false;

		// Strip any temporary units
		stripTemporaryItems();

		if (game.map.m_selectable.size() > 0)
		{
			game.map.scrollToObject(
				((Figure) game.map.m_selectable.firstElement()).position,
				true);
		}
	}

	private void stripTemporaryItems()
	{
		for (int count = 0; count < game.map.m_figures.length; count++)
		{
			Figure unit = game.map.m_figures[count];
			if (unit.id == 0 ||
				unit.id == 1 ||
				unit.id == 2)
			{
				Vector v = new Vector();
				for (int loop = 0; loop < unit.items.size(); loop++)
				{
					MapObject item = (MapObject) unit.items.elementAt(loop);
					if (item.mode != 2)
						v.addElement(item);
				}
				unit.items =v;
				// Resets the index because the item list may now be shorter.
				unit.itemIndex = 0;
			}
		}
	}

	private void centerOn(Position targetPos)
	{
		Position endPos = new Position(targetPos.x * 2 - game.map.m_mapScrollX, targetPos.y * 2 - game.map.m_mapScrollY);
		Position centerPos = new Position();
		centerPos.set(GameRenderer.wid / 2, GameRenderer.hei / 2);
		GameRenderer.screenToIso(centerPos, endPos);

		animFrom = new Position(game.map.m_mapScrollX, game.map.m_mapScrollY);
		animOffset = new Position((targetPos.x << 1) - (endPos.x * 2) - animFrom.x,
						   (targetPos.y << 1) - (endPos.y * 2) - animFrom.y);

		animFromPos = new Position(game.map.m_mapCursorX, game.map.m_mapCursorY);
		animOffsetPos = new Position((targetPos.x * 2) - animFromPos.x,
							  (targetPos.y * 2) - animFromPos.y);
		animating = true;
		// Setting busy blocks most key handling until stepAnimation finishes.
		busy = true;
		animStep = 0;
		game.map.m_needRepaint = true;
		game.map.m_needRepaintMap = true;
	}

	private void stepAnimation()
	{
		// Five steps of 20% per paint. Integer division truncates, for example an offset of 30 at
		// 40% gives 12. The final step snaps via scrollToObject instead of interpolating.
		animStep += 20;

		if (animStep >= 100)
		{
			animStep = 100;
			animating = false;
			busy = false;
			game.map.scrollToObject(game.map.m_selectedFigure.position, true);
		}
		else
		{
			game.map.m_mapScrollX = animFrom.x + (animOffset.x * animStep / 100);
			game.map.m_mapScrollY = animFrom.y + (animOffset.y * animStep / 100);
			game.map.m_mapCursorX = animFromPos.x + (animOffsetPos.x * animStep / 100);
			game.map.m_mapCursorY = animFromPos.y + (animOffsetPos.y * animStep / 100);
		}
		game.map.m_needRepaint = true;
		game.map.m_needRepaintMap = true;
	}
}
