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

	public i            m_ai;
	public n         m_an;
	public q         m_aq;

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
	public e           m_be;
	public f              m_af;

	public static boolean     m_kZ       = false;
	public static long        m_dJ;

	private int               paintCount;
	private boolean           animating;
	private int               animStep;
	private e            animFrom;
	private e            animOffset;
	private e            animFromPos;
	private e            animOffsetPos;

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
			i.wid = 176;
			i.hei = 220;
			i.m_eZ = Main.getString(286).toLowerCase().equals("true");
			i.m_aZ = Main.getString(287).toLowerCase().equals("true");
		}
		catch(Exception err)
		{
		}

		setFullScreenMode(true);

		n._cvV();

		startTime = System.currentTimeMillis();

		m_hZ = true;
		m_bZ = false;

		m_cZ  = false;

		m_jI = 0;

		// Line height is 90% of the font height. For example, a 12 px font gives 10, a box of 41
		// (4.1 lines), a top at 220 - 41 - 10 = 169 and a width of 156.
		i.m_kI = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ).getHeight() * 90 / 100; // Set the height of a line of text in the i.
		i.m_lI = 10;                                                                                              // Set the left-hand edge of the message box.
		i.m_aI = i.m_kI * 410 / 100;                                                                                // Set the height of the i window.
		i.m_cI = i.hei - i.m_aI - 10;                                                   // Set the top of the i window.
		i.m_fI = i.wid - (i.m_lI * 2);

		i.Wwidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ).stringWidth("W");

		// The number of characters per line, measured with a "W". For example, 156 / 6 gives 26.
		i.m_eI = i.m_fI / i.Wwidth;
		this.midlet = midlet;
		Main.display = Display.getDisplay(midlet);

		// Load the splash images shown in turn by paint()
		i.m_hImage = Main.loadImage(239);
		i.m_eImage = Main.loadImage(242);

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
		m_an._aIV(0);
		m_ai = new i(this);
		m_ai._avV();

		m_cZ = true;

		m_an.m_ad.m_ae = new e(i.wid/2, i.hei/2);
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

		n.m_BI = 0;

		m_an.m_ad._abbV(m_an.m_ad._aIb(0), false, null);              // Load the first map
		m_an.m_af = m_an.m_ad.m_df;
		m_an.m_gZ = true;
		m_an.m_ad.m_ae = new e(i.wid/2, i.hei/2);
		if ( m_an.m_ad.m_cVector.size() > 0 )
			m_an.m_ad._aevV(((f) m_an.m_ad.m_cVector.firstElement()).m_ae, true);

		updateViewPosition();
		m_an.m_eZ = false;
		m_jZ = false;
		m_an.m_ad.m_aI = 10;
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
		if ( (m_aq instanceof q) && m_aq.m_aJ != 0 )
		{
			if ( System.currentTimeMillis() - m_aq.m_aJ > 30000 )
			{
				_gvV();

				// Get the menu screen
				m_an._aIStringV(32, null);
			}
		}

		// Send request 12 once 5 seconds have passed since m_hJ
		if ( m_aZ && m_hJ+5000 <= System.currentTimeMillis() )
		{
			try
			{
				m_aq._aIIStringV(12,0,null,false,false);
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
			if (m_an.m_ad.m_af != null && ga == 9
				&& (m_an.m_hI == 1 || m_an.m_hI == 2) )
			{
				m_an.m_ad.m_fZ = true;
				return;
			}

			// Most keys are dropped while m_jZ is set, which covers a centerOn animation or a move
			// in progress. Modes 0 and 8, and mode 6 in single player, still accept keys.
			if ( (m_an.m_hI == 0 || m_an.m_hI == 8) || !m_jZ ||
				(m_an.m_hI == 6 && n.m_BI == 0) )
			{
				if ( d.m_aZ )
				{
					d.m_aZ = false;
					m_an.m_ad.m_bZ = true;
					m_an.m_ad.m_cZ = true;
				}
				//************************
				// Start Key-repeat engine
				if (! keyHeld && (m_an.m_hI == 1 || m_an.m_hI == 2) )
				{
					holdFrames = 0;
					holdStartTime = System.currentTimeMillis();
					keyHeld= true;
				}

				//************************
				// Standard cheat support
				if ( m_an.m_hI == 0 )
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

				if (m_an.m_hI == 8)
				{
					if (n.m_BI == 0)
					{
						m_an._aZV(false);
					}
					else
					{
						m_aq._aIIStringV(12,0,null, false, true);
						m_dZ = true;
					}
					return;
				}

				//************************
				// Main menu handler for soft keys
				if ( (ga == 10 || ga == 13) &&
					(m_an.m_hI == 1 || m_an.m_hI == 2) )
				{
					m_an._aZV(true);
					return;
				}

				//************************
				// Build menu handler
				if (m_an.m_hI == 3
					|| m_an.m_hI == 4
					|| m_an.m_hI == 5)
				{
					if ( ga == 1 )
					{
						m_ai.m_al._bvV();
						return;
					}
					else if ( ga == 2 )
					{
						m_ai.m_al._dvV();
						return;
					}
					else
					{
						if ( m_an.m_hI != 3
							&& ( ga == 14 || ga == 11 ) )
						{

							m_an.m_cI=0;
							// If m_df is not found in m_cVector, m_cI stays 0.
							for (int count=0; count < m_an.m_ad.m_cVector.size(); count++)
								if (m_an.m_ad.m_df.m_gI == ((f) m_an.m_ad.m_cVector.elementAt(count)).m_gI )
								{
									m_an.m_cI= count;
									break;
								}
							Main.startSound(274, 1, false);
							m_an._aIV(3);

							if (Main.options[Main.m_aB])
								m_an.m_ad._aaStringV(Main.getStrings(219), null, false);
							m_ai.m_al._avV();
							return;
						}
					}
				}

				//************************
				// Main menu handler
				switch ( m_an.m_hI )
				{
					case 0:
						if ( ga == 1 )
						{
							if ( m_an.m_rI == 9 )
							{
								return;
							}

							m_an._bvV();
						}
						else if ( ga == 2 )
						{
							if ( m_an.m_rI == 9 )
							{
								return;
							}

							m_an._dvV();
						}
						else if ( ga == 9  )
						{
							Main.startSound(274, 1, true);
							if ( m_an.m_rI < 21 )
							{
								handleMenuAction(true, false);
							}
							else
							{
								if ("".equals(m_an.m_bString))
									handleAction(0);
								else
									handleAction(2);
							}
						}
						else if ( ga == 14 || ga == 11 )
						{
							Main.startSound(274, 1, true);

							if ( m_an.m_rI < 21 )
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
							if ( m_an.m_rI < 21 )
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
									_aZV(m_an.m_hI == 2);
								break;
							case 11:
							{
								boolean found=false;
								for (int count=0; count < m_an.m_ad.m_cVector.size() && !found ; count++)
								{
									if ( ((f) m_an.m_ad.m_cVector.elementAt(count)).m_gI == m_an.m_ad.m_df.m_gI )
									{
										m_an.m_cI=count;
										found=true;
									}
								}
								// Cycles to the first unit after the last one.
								if ( m_an.m_cI  < m_an.m_ad.m_cVector.size() - 1)
								{
									m_an.m_cI++;
								}
								else
								{
									m_an.m_cI = 0;
								}
								m_an.m_af = (f) m_an.m_ad.m_cVector.elementAt(m_an.m_cI);
								m_an.m_ad._afV(m_an.m_af);

								ensureSelectedUnit();

								m_an.m_ad._gvV();

								centerOn(m_an.m_ad.m_df.m_ae);

								if (Main.options[Main.m_aB] && !n.gOptions[1])
									m_an._aBV((byte)1);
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
								m_an.m_af = m_an.m_ad.m_df;
								m_an._aIV(4);

								if (Main.options[Main.m_aB])
									m_an.m_ad._aaStringV(new String[] { Main.getString(111), Main.getString(112), Main.getString(113), }, null, false);
								m_ai._cvV();
								m_ai.m_al._avV();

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
							if (m_an.m_af.m_aI < m_an.m_af._avI())
							{
								m_an.m_af._avV();
								if (n.m_BI == 1)
									m_aq._aIIIV(3, m_an.m_af.m_gI, 0, false);
								Main.startSound(274, 1, false);
							}
							m_ai.m_al._avV();

							break;
							case 6:
							if (m_an.m_af.m_aI < m_an.m_af._avI())
							{
								m_an.m_af._evV();
								if (n.m_BI == 1)
									m_aq._aIIIV(3, m_an.m_af.m_gI, 0, true);
								Main.startSound(274, 1, false);
							}
							m_ai.m_al._avV();

							break;
							case 4:
								// Next unit
								if ( m_an.m_cI < m_an.m_ad.m_cVector.size() - 1)
								{
									m_an.m_cI++;
									Main.startSound(273, 1, false);
									m_an.m_af = (f) m_an.m_ad.m_cVector.elementAt(m_an.m_cI);
									m_an.m_ad._afV(m_an.m_af);
								}
								ensureSelectedUnit();
								m_ai.m_al._avV();
								m_an._aIV(3);
								break;
							case 3:
								// Previous unit
								if ( m_an.m_cI > 0 )
								{
									m_an.m_cI--;
									Main.startSound(273, 1, false);
								}
								m_an.m_af = (f) m_an.m_ad.m_cVector.elementAt(m_an.m_cI);
								m_an.m_ad._afV(m_an.m_af);

								m_ai.m_al._avV();
								m_an._aIV(3);
								break;
							case 9:
							case 10:
							case 13:
								// Return to map view
								Main.startSound(274, 1, false);
								centerOn(m_an.m_ad.m_df.m_ae);
								m_ai._bvV();
								m_an.m_ad._gvV();
								_evV();
								m_an._aIV(1);
								break;
							case 11:
							case 14:
								// Return to map view
								Main.startSound(274, 1, false);
								_ivV();
								m_ai._bvV();
								m_an.m_ad._gvV();
								_evV();
								m_an._aIV(1);
								break;
						}
						break;

					case 4:
					case 5:
						if ( ga == 9 && m_an.m_hI == 4 )
						{
							if (m_an.m_ad.m_df.m_aVector.size() > 0)
							{
								Main.startSound(274, 1, false);

								// Get the selected option
								m item = (m) m_an.m_af.m_aVector.elementAt(m_an.m_af.m_cI);
								if ( item.m_dI == 2 )
								{
									if ( item.m_qI == 1 )
									{

										m_an.m_af._aIV(item.m_pI);
										if (n.m_BI == 1)
											m_aq._aIIIV(5, m_an.m_af.m_gI, item.m_pI, false);
										m_ai.m_al._avV();
										return;
									}
									else
										if ( item.m_qI == 2 )
									{
										if (m_an.m_ad.m_df.m_aVector.size() > 0)
										{
											if (n.m_BI == 1)
												m_aq._aIIIV(4, m_an.m_ad.m_df.m_gI, m_an.m_ad.m_df.m_cI, true);
											m_an.m_ad.m_df._bdZ(m_an.m_ad);
										}
										m_ai.m_al._avV();
										break;
									}
								}

								// Go back to unit selection screen
								_ivV();
								m_ai._bvV();
								m_an._aIV(2);

								if (Main.options[Main.m_aB] && !n.gOptions[4])
									m_an._aBV((byte)4);

								break;
							}
							else
								return;
						}
						else if ( (ga == 10 || ga == 13 || ga == 9) && m_an.m_hI == 5 )
						{
							Main.startSound(274, 1, false);

							// Build the selected unit
							if ( m_an.m_am != null )
							{
								if (n.m_BI == 1)
									m_aq._aIIIV(4, m_an.m_ad.m_df.m_gI, m_an.m_am.m_gI, false);

								m_an.m_ad.m_df._adZ(m_an.m_ad, m_an.m_am);
								m_an.m_ad._aVectorZI(m_an.m_aVector, m_an.m_ad.m_df.m_ae, true,true);
								m_an.m_vI = 0;
								if ( m_an.m_aVector.size() == 0 )
									m_an.m_am = null;
								else
									m_an.m_am = (m) m_an.m_aVector.elementAt(m_an.m_vI);
							}

							m_an._aIV(5);
							m_ai.m_al._avV();
							break;
						}
						else if ( ga == 6 )
						{
							Main.startSound(274, 1, false);
							if ( m_an.m_hI == 4 )
							{
								m_an.m_ad._aVectorZI(m_an.m_aVector, m_an.m_ad.m_df.m_ae, true,true);
								m_an.m_vI = 0;
								if ( m_an.m_aVector.size() == 0 )
									m_an.m_am = null;
								else
									m_an.m_am = (m) m_an.m_aVector.elementAt(m_an.m_vI);

								m_an._aIV(5);
								if (Main.options[Main.m_aB])
									m_an.m_ad._aaStringV(new String[] { Main.getString(114), Main.getString(115), }, null, false);
							}
							else
							{
								m_an._aIV(4);
								if (Main.options[Main.m_aB])
									m_an.m_ad._aaStringV(new String[] { Main.getString(111), Main.getString(112), Main.getString(113), }, null, false);
							}
							m_ai.m_al._avV();
							break;
						}
						else if ( ga == 3 )
						{
							// Scroll up
							if ( m_an.m_hI == 4 )
							{
								if (m_an.m_ad.m_df.m_cI > 0)
								{
									m_an.m_ad.m_df.m_cI--;
									Main.startSound(273, 1, false);
									m_ai.m_al._avV();
								}
							}
							else if ( m_an.m_vI > 0)
							{
								m_an.m_vI --;
								m_an.m_am  = (m) m_an.m_aVector.elementAt(m_an.m_vI);
								Main.startSound(273, 1, false);
								m_ai.m_al._avV();
							}
							break;
						}
						else if ( ga == 4 )
						{
							// Scroll down
							if ( m_an.m_hI == 4 )
							{
								if (m_an.m_ad.m_df.m_cI < m_an.m_ad.m_df.m_aVector.size()-1)
								{
									m_an.m_ad.m_df.m_cI++;
									Main.startSound(273, 1, false);
									m_ai.m_al._avV();
								}
							}
							else if ( m_an.m_vI < m_an.m_aVector.size()-1)
							{
								m_an.m_vI ++;
								m_an.m_am  = (m) m_an.m_aVector.elementAt(m_an.m_vI);
								Main.startSound(273, 1, false);
								m_ai.m_al._avV();
							}
							break;
						}
						else if ( m_an.m_hI == 4 && (ga == 10 || ga == 13 || ga == 12) )
						{
							Main.startSound(274, 1, false);

							if (m_an.m_ad.m_df.m_aVector.size() > 0)
							{
								if (n.m_BI == 1)
									m_aq._aIIIV(4, m_an.m_ad.m_df.m_gI, m_an.m_ad.m_df.m_cI, true);
								m_an.m_ad.m_df._bdZ(m_an.m_ad);
							}

							m_an._aIV(4);
							m_ai.m_al._avV();

							break;
						}
						break;

					case 6:
						if ( ga == 11 || ga == 14 )
						{
							if (n.m_BI == 0)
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
		int orgx = m_an.m_ad.m_mI;
		int orgy = m_an.m_ad.m_kI;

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
				m_an.m_ad.m_mI -= 4;
				m_an.m_ad.m_kI -= 4;
				moveBy(-(4 - ovr_move), -(4 - ovr_move));
			}
		}
		else if ( dirn == 3 )
		{
			moveBy(-mv, mv);
			if ( isOffScreen() )
			{
				m_an.m_ad.m_mI -= 4;
				m_an.m_ad.m_kI += 4;
				moveBy(-(4 - ovr_move), (4 - ovr_move));
			}
		}
		else if ( dirn == 4 )
		{
			moveBy(mv, -mv);
			if ( isOffScreen() )
			{
				m_an.m_ad.m_mI += 4;
				m_an.m_ad.m_kI -= 4;
				moveBy((4 - ovr_move), -(4 - ovr_move));
			}
		}
		else if ( dirn == 2 )
		{
			moveBy(mv, mv);
			if ( isOffScreen() )
			{
				m_an.m_ad.m_kI += 4;
				m_an.m_ad.m_mI += 4;
				moveBy((4 - ovr_move), (4 - ovr_move));
			}
		}
		else if ( dirn == 5 )
		{
			moveBy(0, -mv);
			if ( isOffScreen() )
			{
				m_an.m_ad.m_kI-= 4;
				moveBy(0, -ovr_move);
			}
		}
		else if ( dirn == 6 )
		{
			moveBy(-mv, 0);
			if ( isOffScreen() )
			{
				m_an.m_ad.m_mI-= 4;
				moveBy(-ovr_move, 0);
			}
		}
		else if ( dirn == 7 )
		{
			moveBy(mv, 0);
			if ( isOffScreen() )
			{
				m_an.m_ad.m_mI += 4;
				moveBy(ovr_move, 0);
			}
		}
		else if ( dirn == 8 )
		{
			moveBy(0, mv);
			if ( isOffScreen() )
			{
				m_an.m_ad.m_kI += 4;
				moveBy(0, ovr_move);
			}
		}

		// The view is only flagged for redraw when the scroll branch moved it.
		if ( orgx != m_an.m_ad.m_mI || orgy != m_an.m_ad.m_kI )
		{
			m_an.m_ad.m_cZ = true;
			m_an.m_ad.m_bZ = true;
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
		dx = i.wid;
		dy = i.hei;

		e rel_loc = new e(m_an.m_ad.m_uI-m_an.m_ad.m_mI, m_an.m_ad.m_rI-m_an.m_ad.m_kI);
		e cont = new e();
		i._aeV(rel_loc, cont);
		// Points exactly on the screen border count as off-screen, so the cursor never rests on
		// the edge pixel row or column.
		if ( cont.m_bI <= sx || cont.m_aI <= sy
			|| cont.m_bI >= dx || cont.m_aI >= dy )
		{
			return true;
		}
		return false;
	}

	private void updateViewPosition()
	{
		e rel_loc = new e(m_an.m_ad.m_uI-m_an.m_ad.m_mI, m_an.m_ad.m_rI-m_an.m_ad.m_kI);
		i._aeV(rel_loc, m_an.m_ad.m_ae);
	}

	/** Determine the state of the action menu depending on the selected tile type etc. */
	public void _evV()
	{
		int cur_seg_x, cur_seg_y;  // x (0<=x<cols) and y (0<=y<rows) of cursor on map
		e cur_seg;

		cur_seg_x = m_an.m_ad.m_uI;
		cur_seg_y = m_an.m_ad.m_rI;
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
		cur_seg = new e(cur_seg_x, cur_seg_y);

		// Check if in range of selected unit etc..
		if ( (m_an.m_ad.m_df.m_aVector.size() > 0) &&            // If empty list then not processed
			m_an.m_ad.m_df._aeZ(cur_seg) )
		{
			m item = (m) m_an.m_ad.m_df.m_aVector.elementAt(m_an.m_ad.m_df.m_cI);

			// Get the unit that exists at cursor position
			f cursorUnit = m_an.m_ad._aef( cur_seg );

			// Marks an action when the selected item has m_qI 0 and the target cell is empty, or
			// holds a unit with m_iI <= 0 that is not m_bZ.
			if ( item.m_qI == 0 &&
				( cursorUnit == null || (cursorUnit.m_iI <= 0 && !cursorUnit.m_bZ) ) )
			{
				m_jI = 1;
			}

			if ( cursorUnit != null && cursorUnit.m_zI != 0 &&
				( m_an.m_ad._aIIIZ(m_an.m_ad.m_df.m_ae.m_bI, m_an.m_ad.m_df.m_ae.m_aI, cur_seg_x, cur_seg_y) ||
					item.m_qI == 0) )
			{

				// Range from cursor to selected unit.
				int dist = e._aII(cur_seg._aeI(m_an.m_ad.m_df.m_ae));

				m_mI = item._aII(dist);

				// m_eI never exceeds m_mI.
				m_eI = Math.min( m_mI, item._aIII(m_an.m_ad.m_df.m_jI, cursorUnit.m_jI,m_an.m_ad.m_eZ ? 1 : 0));
				m_jI = 1;
			}
		}
		updateViewPosition();
	}

	private void moveBy(int dx, int dy)
	{
		e newpos = new e(m_an.m_ad.m_uI + dx, m_an.m_ad.m_rI + dy);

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
		int rxlimit = (m_an.m_ad.m_cI * 2) - 2;                                           // Right-hand limit
		int rylimit = (m_an.m_ad.m_oI * 2) - 2;
		int lxlimit = 0;                                                                             // Left-hand limit
		int lylimit = 0;

		// Only the first edge crossed, in the order right, bottom, left, top, is handled in one
		// call.
		RS:
		{
			// Right
			if (newpos.m_bI > rxlimit)
			{
				m_an.m_ad.m_uI = rxlimit;     // Move to edge
				m_an.m_ad.m_rI += dy;

				// The overshoot on x is taken off the y step. With the equal diagonal steps
				// moveCursor uses, a move of (2,2) from x = 18 gives an overshoot of 2 and a net y
				// change of 0, so the cursor stops at the edge.
				m_an.m_ad.m_rI -= ((newpos.m_bI - rxlimit) * yinc);
				break RS;
			}

			// Bottom
			if (newpos.m_aI > rylimit)
			{
				m_an.m_ad.m_uI += dx;
				m_an.m_ad.m_uI -= ((newpos.m_aI - rylimit) * xinc);
				m_an.m_ad.m_rI = rylimit;
				break RS;
			}

			// Left
			if (newpos.m_bI < lxlimit )
			{
				m_an.m_ad.m_uI = lxlimit;     // Move to edge
				m_an.m_ad.m_rI += dy;

				m_an.m_ad.m_rI -= ((lxlimit - newpos.m_bI) * yinc);
				break RS;
			}

			// Top
			if (newpos.m_aI < lylimit )
			{
				m_an.m_ad.m_uI += dx;
				m_an.m_ad.m_uI -= ((lylimit - newpos.m_aI) * xinc);
				m_an.m_ad.m_rI = lxlimit;
				break RS;
			}

			// All is OK
			m_an.m_ad.m_uI = newpos.m_bI;
			m_an.m_ad.m_rI = newpos.m_aI;
			break RS;
		}
	}

	/**
	 * enabled is true for fire and select keys, and false for back, star and the left soft key.
	 */
	private void handleMenuAction(boolean enabled, boolean selected)
	{
		switch ( m_an.m_rI )
		{
			case -1:
			{
				String option = m_an.m_aaString[m_an.m_wI];

				if ( enabled )               // Main menu option is activated
				{
					// Main menu actions are picked by comparing the row text with the loaded
					// strings, so two rows with equal text would take the first matching action.
					if ( option.equals(Main.getString(12)) )
					{
						if ( m_an.m_hZ )
						{
							m_an._aIIaV(0, m_an.m_rI, Main.getStrings(184));
						}
						else
						{
							_gvV();

							// Get the menu screen
							m_an._aIStringV(0, null);
						}
					}
					else if ( option.equals(Main.getString(21)) )
					{
						m_an._aIStringV(12, null);
					}
					else if ( option.equals(Main.getString(18)) )
					{
						m_an._aIStringV(11, null);
					}
					else if ( option.equals(Main.getString(17)) )
					{
						m_an._aIStringV(2, null);
					}
					else if ( option.equals(Main.getString(19)) )
					{
						m_an._aIStringV(13, null);
					}
					else if ( option.equals(Main.getString(7)) )
					{
						_bIV(0);
					}
					else if ( option.equals(Main.getString(13)) )
					{
						m_an._aIIaV(10, m_an.m_rI, Main.getStrings(185));
					}
				}
				else
				{
					if ( !m_an.m_hZ )
					{
						return;
					}

					Main.stopSound(280);

					if ( (m_an.m_xI == 1) || (m_an.m_xI == 2) )
					{
						m_ai._bvV();
					}

					m_an._aIV(m_an.m_xI);
				}
				break;
			}
			case 0:
			{
				// Check which option the user has selected
				if ( enabled )
				{
					if ( m_an.m_wI == 0 )
					{
						m_an._aIStringV(18, null);
					}
					else if ( m_an.m_wI == 1 && m_aq == null )
					{
						// initial login
						try
						{
							m_aq = new q(this);
							m_aq._cvV();
							m_an._aIStringV(21,null);
							m_an.m_bZ=true;
						}
						catch(Exception err)
						{
						}
					}
				}
				else
				{
					m_an._aIStringV(-1, null);
				}

				break;
			}
			case 1:
				m_an._aIStringV(m_an.m_LI, Main.getString(16));
				break;

			case 2:
			{
				if ( enabled )
				{
					// Toggles the option at the highlighted row, so menu row order must match the
					// Main.options indices.
					Main.options[m_an.m_wI] = !Main.options[m_an.m_wI];
					if ( m_an.m_wI == Main.m_bB )
					{
						if ( Main.options[Main.m_bB] )
							Main.startSound(280);
						else
							Main.stopSound(280);
					}
					// Turning m_aB on clears every gOptions flag, so each _aBV prompt can show
					// again.
					if ( m_an.m_wI == Main.m_aB && Main.options[Main.m_aB] )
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
					m_an._aIStringV(-1, null);
				}
				break;
			}

			case 3:
				m_an._aIStringV(m_an.m_LI, Main.getString(22));
				break;

			case 9:
			{
				if ( enabled )
				{
					// An m_AI of 10 ends the MIDlet, and 0 tidies up via _gvV before changing
					// screen.
					if ( m_an.m_AI == 10 )
					{
						midlet.notifyDestroyed();
						return;
					}
					else
					{
						if ( m_an.m_AI == 0 )
						{
							_gvV();
						}

						// Get the menu screen
						m_an._aIStringV(m_an.m_AI, null);
					}
				}
				else
				{
					// Get the menu screen
					m_an._aIStringV(m_an.m_EI, null);
				}
				break;
			}

			case 11:
			case 12:
				if ( enabled )
				{
					if ( m_an.m_rI == 12 )
					{
						if ( !n.m_baZ[m_an.m_wI] )
						{
							_bIV(n.m_baB[m_an.m_wI]);
						}
					}
					else if ( m_an.m_ad.m_dZ )
					{
						n.m_jaString[n.m_baB[m_an.m_wI]] = Main.getTime();
						n.m_caB[n.m_baB[m_an.m_wI]] = 0;
						_aIV(n.m_baB[m_an.m_wI]);
						m_an.m_aaString[m_an.m_wI] = n.m_jaString[n.m_baB[m_an.m_wI]];
					}
				}
				else
				{
					// Return to main menu
					m_an._aIStringV(-1, null);
				}
				break;

			case 13:
				if ( enabled )
				{
					if ( m_an.m_wI == 1 )
					{
						m_an._aIStringV(1, null);
					}
					else if ( m_an.m_wI == 0 )
					{
						m_an._aIStringV(3, null);
					}
					else if ( m_an.m_wI == 2 )
					{
						m_an._aIStringV(14, null);
					}
				}
				else
				{
					// Return to main menu
					m_an._aIStringV(-1, null);
				}
				break;

			case 14:
				m_an._aIStringV(m_an.m_LI, Main.getString(20));
				break;

			case 15:
			{
				m_an.m_ad.m_gI = m_an.m_ad.m_qI;

				if ( n.m_BI == 1 )
				{
					if ( m_an.m_gZ )
					{
						m_an._aIV(1);
					}
					else
					{
						m_an._aIV(6);
					}
				}
				else
				{
					if ( !m_an.m_ad.m_dZ )
					{
						m_an._aIV(8);
					}
					else
					{
						m_an._aIV(1);
					}
				}
				break;
			}

			case 16:
			{
				// Return to main menu
				_gvV();
				m_an._aIStringV(-1, null);
				break;
			}
			case 17:
			{
				if (!enabled)
				{
					Main.options[Main.m_aB] = false;
					Main.saveOptions();
				}

				// Return to the previous screen
				m_an._aIV(m_an.m_kI);
				if ((m_an.m_hI != 1) && (m_an.m_hI != 2))
					m_ai.m_al._avV();
				break;
			}

			case 18:
			{
				String tmpString = (m_an.m_aaString[m_an.m_wI]).toLowerCase();

				if (enabled)
				{
					if (tmpString.equals(Main.getString(133).toLowerCase()) )
					{
						n.m_JI = 0;
					}
					else if (tmpString.equals(Main.getString(134).toLowerCase()) )
					{
						n.m_JI = 1;
					}
					else if (tmpString.equals(Main.getString(135).toLowerCase()) )
					{
						n.m_JI = 2;
					}
					restartGame();
					m_an._aIStringV(15, null);
				}
				else
				{
					m_an._aIStringV(0, null);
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
		if ( m_an.m_bZ )
		{
			return;           // Event handling disabled
		}

		try
		{
			switch ( m_an.m_rI )
			{
				case 21:
				{
					if ( action == 0 )
					{
						if ( m_an.m_wI == 0 )
						{
							m_aq._aIIStringV(1, 0, null, false, true);
						}
						else if ( m_an.m_wI == 1 )
						{
							Main.loadUserInfo();
							if ( n.m_KI == -1 )
							{
								Main.display.setCurrent(new MyTextBox(this));
							}
							else
							{
								m_aq._aIIStringV(2, n.m_KI, null, false, true);
							}
						}
						else if ( m_an.m_wI == 2 )
						{
							Main.display.setCurrent(new MyTextBox(this));
						}
						else if ( m_an.m_wI == 3 )
						{
							// Return to main menu
							_gvV();
							m_an._aIStringV(-1, null);
						}
					}
					break;
				}
				case 22:
				{
					if ( action == 0 )
					{
						m_an._aIStringV(21, null);
					}
					break;
				}
				case 25:
				{
					if ( action == 2 )
					{
						if ( m_an.m_MI > 0 )
						{
							m_dZ = false;
							m_aZ = false;

							m_aq._aIIStringV(4, m_an.m_baI[m_an.m_wI], null, false, true);
							m_an.m_gZ = false;
						}
						return;
					}
					else if ( action == 0 )
					{
						m_dZ = false;
						m_aZ = false;

						m_aq._aIIStringV(5, 0, null, false, true);
						return;
					}
					else if ( action == 1 )
					{
						_gvV();

						// Get the menu screen
						m_an._aIStringV(-1, null);
						return;
					}
					break;
				}
				case 26:
				{
					if ( action == 0 )
					{
						if ( !m_an.m_gZ )
						{
							m_aq._aIIStringV(8, m_an.m_qI, null, false, false);
							m_an._aIStringV(30, null);
						}
					}
					else if ( action == 1 )
					{
						if ( m_an.m_gZ )
						{
							m_aq._aIIStringV(7, 0, null, false, true);
							m_aq._aIIStringV(5, 0, null, false, true);
						}
						else
						{
							m_aq._aIIStringV(12, 0, null, false, true);

							m_dZ = true;
						}
					}
					break;
				}
				case 28:
				{
					if ( action == 0 )
					{
						if ( m_an.m_MI > 0 )
						{
							m_an.m_nI = m_an.m_aaI[m_an.m_wI];
							m_aq._aIIStringV(6, m_an.m_nI, null, false, true);
							m_an.m_gZ = true;
						}
					}
					else if ( action == 1 )
					{
						m_aq._aIIStringV(12, 0, null, false, true);
						m_dZ = true;
					}
					break;
				}
				case 29:
				{
					if ( action == 0 )
					{
						m_aq._aIIStringV(10, m_an.m_GI, null, false, true);
						m_aq._aIIStringV(13, m_an.m_nI, null, false, true);
					}
					else if ( action == 1 )
					{
						m_aq._aIIStringV(11, 0, null, false, false);
						m_an._aIStringV(26, null);
					}
					break;
				}
				case 30:
				{
					if ( action == 1 )
					{
						m_aq._aIIStringV(9, 0, null, false, true);
						m_aq._aIIStringV(12, 0, null, false, true);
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
						m_an._aIStringV(-1, null);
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
			if ( i.m_hImage != null )
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, i.wid, i.hei);

				// The first splash is m_eImage. After its 2 seconds m_kI becomes 1, and the next
				// paint draws m_hImage over black, restarts the timer and drops both images.
				if ( m_kI == 0 )
				{
					g.drawImage(i.m_eImage, (i.wid - i.m_eImage.getWidth())>>1, (i.hei - i.m_eImage.getHeight())>>1, Graphics.TOP | Graphics.LEFT);
					m_hZ = true;
				}
				else
				{
					g.setColor(0x000000);
					g.fillRect(0, 0, i.wid, i.hei);

					g.drawImage(i.m_hImage, (i.wid - i.m_hImage.getWidth())>>1, (i.hei - i.m_hImage.getHeight())>>1, Graphics.TOP | Graphics.LEFT);
					startTime = System.currentTimeMillis();
					m_hZ = true;

					// Free up resources
					i.m_hImage = null;
					i.m_eImage = null;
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
					m_an._aZV(false);
				}
			}
		}

		// Main display.
		if ( m_an != null )
		{
			synchronized(n.m_an)
			{
				if ( m_an.m_hI == 6 )
				{
					// SP
					if ( n.m_BI == 0 )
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
								m_aq._bvV();
							}
						}
					}
				}
				m_an._avV();
				if ( m_an.m_hI == 1 ||
					m_an.m_hI == 2 )
				{
					if ( animating )
						stepAnimation();
					// Refresh the action menu cursor etc.
					_evV();
				}

				if ( !m_jZ && m_an.m_ad.m_dZ && Main.options[Main.m_aB] &&
					m_an.m_hI != 0 )
				{
					if ( !n.gOptions[5] &&
						m_an.m_ad.m_df.m_wI < 2 )
					{
						m_an._aBV((byte)5);
					}
					else if ( !n.gOptions[3] )
					{
						// m_tI is squared because _aeI is compared with it directly.
						int distance = m_an.m_ad.m_df.m_tI * m_an.m_ad.m_df.m_tI;

						for (int count = 0; count < m_an.m_ad.m_aaf.length; count++)
						{
							f targetUnit = m_an.m_ad.m_aaf[count];
							if (targetUnit.m_qI == 1 &&
								m_an.m_ad.m_df.m_ae._aeI(targetUnit.m_ae) <= distance &&
								targetUnit.m_iI > 0)
							{
								m_an._aBV((byte)3);
								break;
							}
						}
					}
					else if ( !n.gOptions[8] )
					{
						for (int count = 0; count < m_an.m_ad.m_aaf.length; count++)
						{
							f targetUnit = m_an.m_ad.m_aaf[count];
							if (targetUnit.m_qI == 1 &&
								targetUnit.m_iI <= 0 &&
								m_an.m_ad.m_df.m_ae.equals(targetUnit.m_ae))
							{
								m_an._aBV((byte)8);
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
			synchronized(n.m_an)
			{
				m_ai._gGraphicsV(g);
				paintCount++;

				if ( (m_an.m_hI == 1 ||
					m_an.m_hI == 2 ||
					m_an.m_hI == 6) && !m_kZ)
					_bvV();

				if ((m_an.m_hI == 6
					&& n.m_BI == 0) &&
					(!m_fZ))
					m_ai._dGraphicsV(g);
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
			boolean tempBool = m_an.m_ad._cvZ();

			if ( !tempBool )
			{
				if ( m_an.m_ad.m_cf != null )
				{
					if ( m_fZ && !d._eIZ(m_an.m_ad.m_aaaS[m_an.m_ad.m_cf.m_ae.m_bI][m_an.m_ad.m_cf.m_ae.m_aI]) )
					{
						m_an.m_ad._aevV(m_an.m_ad.m_cf.m_ae, false);
					}
					if ( m_fZ && !d._eIZ(m_an.m_ad.m_aaaS[m_an.m_ad.m_cf.m_ae.m_bI][m_an.m_ad.m_cf.m_ae.m_aI]))
					{
						if (m_fZ)
						{
							m_fI = 5;
							m_fJ = System.currentTimeMillis();
						}
					}
					else
					{
						m_an.m_ad._gvV();
						_ivV();
						itemDone = true;
					}
					updatePathStep(false);
				}
			}
			else
			{
				m_an._aIV(1);
				m_an.m_ad._gvV();
				_ivV();
				_evV();
				m_jZ = false;
			}
		}
		else
		{
			if (m_an.m_ad.m_cf!=null)
			{
				// m_aaaB[0][m_sI] holds the step's index, and m_aaaB[1][m_sI] indexes m_aaf for
				// the target. m_sI only advances in single player (n.m_BI == 0).
				if (m_an.m_ad.m_cf.m_aaaB[0][m_an.m_ad.m_cf.m_sI] == m_an.m_ad.m_cf.m_uI)
				{
					if (_afZ(m_an.m_ad.m_cf, null, m_an.m_ad.m_cf.m_aaaB[0][m_an.m_ad.m_cf.m_sI]) && n.m_BI == 0)
					{
						m_an.m_ad.m_cf.m_sI++;
					}
				}
				else
				{
					if (m_an.m_ad.m_cf.m_aaf[m_an.m_ad.m_cf.m_aaaB[1][m_an.m_ad.m_cf.m_sI]] != null)
					{
						if (_afZ(m_an.m_ad.m_cf, m_an.m_ad.m_cf.m_aaf[m_an.m_ad.m_cf.m_aaaB[1][m_an.m_ad.m_cf.m_sI]].m_ae, m_an.m_ad.m_cf.m_aaaB[0][m_an.m_ad.m_cf.m_sI]) && n.m_BI == 0 )
						{
							m_an.m_ad.m_cf.m_sI++;
						}
					}
					else
					{
						m_an._aIV(1);
						m_an.m_ad._gvV();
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

			if ( itemDone && m_an.m_ad.m_dZ && m_an.m_hI == 6 &&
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
	public boolean _afZ(f fromUnit, e toUnit, int index)
	{
		// Tick thru' moves
		if ( m_fI == 0 && !m_an.m_ad._avZ() )
		{
			m_fI = 3;
			return true;
		}

		// The else chain below pairs with this test. When m_fI is 2 but the delay has not passed,
		// none of the other branches run on this call.
		if ( m_fI == 2 && m_fJ+m_aJ <  System.currentTimeMillis() )
		{
			if ( !m_an.m_ad._bvZ() )
			{
				fromUnit.m_cI = index;

				if ( !fromUnit._aeZ(toUnit, m_an.m_ad) )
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
				if (n.m_BI == 1)
					m_an.m_ad.m_af = null;
				m_an.m_ad._afZ(fromUnit);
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
			if ( n.m_BI == 0 && !m_an.m_ad._afZ(fromUnit) )
			{
				m_fI = 3;
				return true;
			}

			// In multiplayer the whole path is resolved at once in the loop below, and true is
			// returned at once, not tick by tick.
			if ( n.m_BI == 1 )
			{
				m_an.m_ad._aIIIV(fromUnit.m_ae.m_bI, fromUnit.m_ae.m_aI, -1, toUnit.m_bI, toUnit.m_aI);

				m_an.m_ad._afZ(fromUnit, toUnit,0);

				while ( fromUnit._aIZZ(0, true, false) )
				{
					m_an.m_ad._afvV(fromUnit, !d._eIZ(m_an.m_ad.m_aaaS[fromUnit.m_ae.m_bI][fromUnit.m_ae.m_aI]));
					m_an.m_ad._aZV(true);
				}

				m_an.m_ad._dvV();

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
		if ( m_an.m_ad.m_cf != null )
		{
		}

		try
		{
			if ( m_an.m_ad.m_cf.m_aaaB[0][m_an.m_ad.m_cf.m_sI] == m_an.m_ad.m_cf.m_uI )
			{
				m_an.m_ad.m_cf._aIZZ(m_an.m_ad.m_cf.m_vI, true, false);

				// Goto the next stage in the move vector
				if ( !m_fZ ||
					d._eIZ(m_an.m_ad.m_aaaS[m_an.m_ad.m_cf.m_ae.m_bI][m_an.m_ad.m_cf.m_ae.m_aI]) )
				{
					m_an.m_ad._afvV(m_an.m_ad.m_cf, false);
					m_fI = 3;
					m_an.m_ad.m_cf.m_sI++;
				}
			}
			else
			{
				// Goto the next stage in the move vector
				if ( !m_fZ ||
					d._eIZ(m_an.m_ad.m_aaaS[m_an.m_ad.m_cf.m_ae.m_bI][m_an.m_ad.m_cf.m_ae.m_aI]) )
				{
					m_an.m_ad.m_cf.m_cI = m_an.m_ad.m_cf.m_aaaB[0][m_an.m_ad.m_cf.m_sI];
					m_an.m_ad.m_cf._aeZ(
					    m_an.m_ad.m_cf.m_aaf[m_an.m_ad.m_cf.m_aaaB[1][m_an.m_ad.m_cf.m_sI]].m_ae,
					    m_an.m_ad);
					m_fI = 3;
					m_an.m_ad.m_cf.m_sI++;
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
		m_an.m_ad.m_pI = m_an.m_ad.m_mI;
		m_an.m_ad.m_nI = m_an.m_ad.m_kI;
	}

	/** Reset the map position to the recorded position */
	public void _ivV()
	{
		m_an.m_ad.m_mI = m_an.m_ad.m_pI;
		m_an.m_ad.m_kI = m_an.m_ad.m_nI;
		m_an.m_ad.m_cZ    = true;
		m_an.m_ad.m_bZ    = true;
	}

	public void _aZV(boolean moveState)
	{
		int cur_seg_x, cur_seg_y;  // x (0<=x<cols) and y (0<=y<rows) of cursor on map

		Main.startSound(274, 1, false);

		cur_seg_x = m_an.m_ad.m_uI;
		cur_seg_y = m_an.m_ad.m_rI;

		// The click sound has already played, so odd positions still sound but do nothing.
		if ( (cur_seg_x | cur_seg_y) % 2 != 0 )           // both x & y must be even.
		{
			return;
		}

		cur_seg_x = cur_seg_x >> 1;
		cur_seg_y = cur_seg_y >> 1;
		e cur_seg = new e(cur_seg_x, cur_seg_y);
		f cursorUnit = m_an.m_ad._aef( cur_seg );
		m target = null;

		if ( m_an.m_ad.m_df.m_aVector.size() > 0 )
		{
			target = (m) m_an.m_ad.m_df.m_aVector.elementAt(m_an.m_ad.m_df.m_cI);
			if ( target.m_dI != 4 )
			{
				target=null;
			}
		}

		if ( target != null && target.m_qI == 0 &&
			( cursorUnit == null || cursorUnit.m_iI <= 0 || cursorUnit.m_bZ == false ) )
		{
			_afV(m_an.m_ad.m_df, cur_seg);
			return;
		}

		if ( cursorUnit != null && cursorUnit.m_iI > 0 )
		{
			if ( cursorUnit.m_bZ == true && cursorUnit.m_iI > 0 )
			{
				if ( cursorUnit == m_an.m_ad.m_df )
				{
					_mvV();                                   // Store map pos
					m_an.m_af = m_an.m_ad.m_df;
					m_an._aIV(4);

					if (Main.options[Main.m_aB])
						m_an.m_ad._aaStringV(new String[] { Main.getString(111), Main.getString(112), Main.getString(113), }, null, false);
					m_ai._cvV();
					m_ai.m_al._avV();
				}
				else
				{
					// Select the cursor unit
					m_an.m_ad._afV(cursorUnit);
					if (Main.options[Main.m_aB] && !n.gOptions[1])
						m_an._aBV((byte)1);
				}
			}
			else
			if ( cursorUnit.m_zI != 0 &&
				m_an.m_ad.m_df.m_aVector.size() > 0 &&
				((m) m_an.m_ad.m_df.m_aVector.elementAt(m_an.m_ad.m_df.m_cI)).m_dI == 4 )
			{
				if ( !m_an.m_ad._aIIIZ(m_an.m_ad.m_df.m_ae.m_bI, m_an.m_ad.m_df.m_ae.m_aI, cur_seg.m_bI, cur_seg.m_aI) )
				{
					m_an.m_ad._aaStringV(Main.getStrings(116), cursorUnit.m_ae, true);
					return;
				}
				_afV(m_an.m_ad.m_df, cur_seg);
			}
		}
		else
		{
			// Remove the leading path entries reported by _aeI
			int cargo = m_an.m_ad.m_df._aeI(cur_seg);

			if ( cargo != -1 )
			{
				for (int count = 0; count < cargo; count ++)
				{
					m_an.m_ad.m_df.m_aaVector[0].removeElementAt(0);
				}

				m_an.m_ad._dvV();
				m_an.m_ad.m_df._aIZZ(0, false, true);
				m_an.m_ad.m_af = m_an.m_ad.m_df;
				m_an.m_ad.m_fZ = false;

				return;
			}

			m_an.m_ad._aIIIV(m_an.m_ad.m_df.m_ae.m_bI, m_an.m_ad.m_df.m_ae.m_aI, -1, cur_seg.m_bI, cur_seg.m_aI);

			if ( !m_an.m_ad._afZ(m_an.m_ad.m_df, cur_seg,0) )
			{
				// A failed _afZ leaves no partial path behind.
				m_an.m_ad.m_df.m_aaVector[0].removeAllElements();
			}

			m_an.m_ad._dvV();

			if (Main.options[Main.m_aB] && !n.gOptions[2])
				m_an._aBV((byte)2);
		}
	}

	public void _afV(f myMovingUnit, e cur_seg)
	{
		m_an.m_ad.m_df._aeV(cur_seg);
		if (n.m_BI == 1)
		{
			try
			{
				m_aq._aIfV(2,myMovingUnit,cur_seg, myMovingUnit.m_cI);
			}
			catch(IOException err)
			{
			}
		}

		myMovingUnit._aeZ(cur_seg, m_an.m_ad);

		if (Main.options[Main.m_aB] && !n.gOptions[7])
		{
			for (int count=0; count < m_an.m_ad.m_aaf.length; count++)
			{
				f unit = m_an.m_ad.m_aaf[count];
				if (unit.m_qI == 1 && unit.m_iI == 0)
				{
					m_an._aBV((byte)7);
					break;
				}
			}

		}
	}

	public void _fvV()
	{
		m_an.m_ad.m_eI+= 1;
		// The toggle fires on every 15th call, or every 30th when n.m_BI is not 0.
		byte flash_time = (byte)((n.m_BI != 0) ? 30 : 15);
		if ( m_an.m_ad.m_eI % flash_time == 0 )
		{
			m_an.m_ad.m_eZ = !m_an.m_ad.m_eZ;
			if (m_an.m_ad.m_eZ)
				m_an.m_ad._aaStringV(Main.getStrings(222), null, false);
			else
				m_an.m_ad._aaStringV(Main.getStrings(221), null, false);
		}
	}

	private void startSession()
	{
		m_an.m_ad.m_af = null;
		m_an._aIV(6);
		if ( n.m_BI == 0 )
		{
			// This resets m_caB[0] and saves to slot 0 before the first move step runs.
			n.m_caB[0] = 0;

			// Save to slot 0.
			_aIV(0);
			m_an.m_eZ = true;
			_fvV();
			m_fJ = System.currentTimeMillis();
			// Starting at state 3 makes advanceMove begin by checking the path instead of
			// mid-step.
			m_fI = 3;

			// Store the map pos
			_mvV();
			m_fZ = true;

			m_an.m_ad._jvV();

			paintCount = 0;
			if (Main.options[Main.m_aB] && !n.gOptions[6])
				m_an._aBV((byte)6);
		}
		else
			if ( n.m_BI == 1 )
		{
			_fvV();

			// Store the map pos
			_mvV();

			m_an.m_ad._cvV();

			try
			{
				m_aq._aIIIV(1, 0, 0, false);
			}
			catch(IOException err)
			{
			}
		}
	}

	private boolean ensureSelectedUnit()
	{
		// Keep the selected unit index inside the unit list
		if ( m_an.m_ad.m_cVector.size() > 0 )
		{
			// Only the upper bound is clamped. The result is false only when the list is empty.
			if ( m_an.m_cI > m_an.m_ad.m_cVector.size() - 1 )
			{
				m_an.m_cI = m_an.m_ad.m_cVector.size() - 1;
				m_an.m_af = (f) m_an.m_ad.m_cVector.elementAt(m_an.m_cI);
				m_an.m_ad._afV(m_an.m_af);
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
		if (!m_an.m_ad.m_dZ || n.m_BI == 1 )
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
			i.m_iZ = !i.m_iZ;
		}
		else if (cheatCode == 1719)
		{
			try
			{
				clearCheatBuffer();

				for (int count = 0; count < m_an.m_ad.m_cVector.size(); count++)
				{
					f myUnit =
						(f) m_an.m_ad.m_cVector.elementAt(count);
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

				m_an.m_ad.m_df.m_rI = 6;
				m_an.m_ad.m_df.m_wI = 6;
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
				n._cvV();
			}
			catch(Exception err)
			{
			}
		}
		else if (cheatCode == 1971)
		{
			clearCheatBuffer();
			i.m_fZ = !i.m_fZ;
		}
		else if (cheatCode == 1973)
		{
			clearCheatBuffer();
			i.m_hZ = !i.m_hZ;
		}
		else if (cheatCode == 1977)
		{
			clearCheatBuffer();
			i.m_bZ  = !i.m_bZ ;
			if ( i.m_bZ  )
			{
				m_ai.backImage = Image.createImage(i.wid, i.hei);
				m_ai.backGraphics = m_ai.backImage.getGraphics();
			}
		}
		else if (cheatCode == 9177)
		{
			clearCheatBuffer();
			i.m_dZ = !i.m_dZ;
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
			for (int count = 0; count < m_an.m_ad.m_cVector.size();count++)
			{
				f unit = (f) m_an.m_ad.m_cVector.elementAt(count);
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
			m_an.m_ad._abV(dis);
			m_an._abV(dis);

			m_an._aIV(1);
			Main.stopSound(280);
			m_jZ= false;
		}
	}

	public void _aIV(int level)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MyOutputStream dos = new MyOutputStream(baos);

		// The write order must match the read order in _bIV.
		m_an.m_ad._akV(dos);
		m_an._akV(dos);

		Main.saveGame(level, baos.toByteArray());
	}

	/** Checks the map triggers for the current state. */
	public void _bvV()
	{
		boolean options_on = false;

		if ( (m_an.m_ad.m_aI > 0) ||
			(n.m_BI != 0) )
		{
			// Only the first matching trigger sets m_gI. Later matches in this loop are skipped by
			// the break.
			for ( int l = 0; l < m_an.m_ad.m_aag.length; l++ )
			{
				if ( m_an.m_ad.m_aag[l].m_aI == -1 )
				{
					continue;
				}
				short tile = m_an.m_ad.m_aag[l].m_eS;

				if ( m_an.m_ad._aIZZ(tile, false) )
				{
					m_an.m_ad.m_gI = m_an.m_ad.m_aag[l].m_aI;
					if (m_an.m_ad.m_aag[l].m_bS == 2 )
					{
						options_on = true;
					}
					else
					{
						m_an._aIStringV(15, null);
					}
					break;                                              // Has to be ONLY ONE!
				}
			}

			if ( options_on && (n.m_BI == 0) )
			{
				m_an._aIStringV(15, null);
				m_an.m_ad.m_dZ = false;
				m_an.m_jI = 2;
				return;
			}

			for ( int k = 0; k < m_an.m_ad.m_aag.length; k++ )
			{
				if ( m_an.m_ad.m_aag[k].m_bS == 1 &&
					m_an.m_ad._aIZZ(m_an.m_ad.m_aag[k].m_eS, false) )
				{
					// An m_aB of -1 does nothing. 127 is handled below, and any other value is a
					// map to switch to via _dIV.
					if ( m_an.m_ad.m_aag[k].m_aB != -1 &&
						m_an.m_ad.m_aag[k].m_aB != 127 )
					{
						_dIV(m_an.m_ad.m_aag[k].m_aB);
						m_an.m_ad.m_af = null;
					}
					else
					{
						if ( m_an.m_ad.m_aag[k].m_aB == 127  )
						{
							m_an.m_ad.m_dZ = false;
							m_an.m_jI = 1;
							if (n.m_BI == 1)
							{
								try
								{
									m_aq._aIIStringV(15,1,null, false,false);
								}
								catch(IOException err)
								{
								}

								m_an.m_hI = 8;
							}
							else
							{
								m_an.m_ad.m_gI = 186;
								m_an._aIStringV(15, null);
							}
						}
					}
				}
			}
		}
		else
		{
			m_an.m_ad.m_gI = 217;
			options_on = true;
		}
	}

	/***************************************************************
	 * Tidy this class up a little before quitting.
	 **************************************************************/
	public void _gvV()
	{
		m_an.m_ad.m_dZ    = false;
		m_an.m_hZ    = false;
		m_dZ = false;
		m_aZ = false;

		// Sets n.m_BI back to 0, so code that checks it afterwards takes the single-player (SP)
		// branches.
		n.m_BI = 0;

		if ( m_aq != null )
		{
			// Shutdown any networks
			m_aq._evV();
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
		for (count = 0; count < m_an.m_ad.m_aaf.length; count++)
		{
			// Only units with m_zI 0 are carried over. They hold references taken before _abbV
			// replaces m_aaf.
			if (m_an.m_ad.m_aaf[count].m_zI == 0)
			{
				oldMap.addElement(m_an.m_ad.m_aaf[count]);
			}
		}

// Load the new map
		m_an.m_ad._abbV(m_an.m_ad._aIb(mapfile), false, null);

// Inject the player units back in after the new map load
		for (int loop = 0; loop < m_an.m_ad.m_aaf.length; loop++)
		{
			if (m_an.m_ad.m_aaf[loop].m_zI == 0)
			{
				for (count = 0; count < oldMap.size(); count++)
				{
					f lastUnit =
						(f) oldMap.elementAt(count);
					// Carried state is matched by m_gI. Old units with no matching m_gI in the new
					// map are dropped, and m_aVector is shared, not copied.
					if (lastUnit.m_gI == m_an.m_ad.m_aaf[loop].m_gI)
					{
						m_an.m_ad.m_aaf[loop].m_xI = lastUnit.m_xI;
						m_an.m_ad.m_aaf[loop].m_aI = lastUnit.m_aI;
						m_an.m_ad.m_aaf[loop].m_aVector = lastUnit.m_aVector;
						m_an.m_ad.m_aaf[loop].m_AI = lastUnit.m_AI;

						m_an.m_ad.m_aaf[loop].m_jI = lastUnit.m_jI;
						m_an.m_ad.m_aaf[loop]._bvV();
						m_an.m_ad.m_aaf[loop]._dvV();
					}
				}
			}
		}
		m_an.m_ad._evV();

		m_an._aIStringV(15, null);
		m_jZ = false;

		// Strip any temporary units
		stripTemporaryItems();

		if (m_an.m_ad.m_cVector.size() > 0)
		{
			m_an.m_ad._aevV(
				((f) m_an.m_ad.m_cVector.firstElement()).m_ae,
				true);
		}
	}

	private void stripTemporaryItems()
	{
		for (int count = 0; count < m_an.m_ad.m_aaf.length; count++)
		{
			f unit = m_an.m_ad.m_aaf[count];
			if (unit.m_gI == 0 ||
				unit.m_gI == 1 ||
				unit.m_gI == 2)
			{
				Vector v = new Vector();
				for (int loop = 0; loop < unit.m_aVector.size(); loop++)
				{
					m item = (m) unit.m_aVector.elementAt(loop);
					if (item.m_qI != 2)
						v.addElement(item);
				}
				unit.m_aVector =v;
				// Resets the index because the item list may now be shorter.
				unit.m_cI = 0;
			}
		}
	}

	private void centerOn(e targetPos)
	{
		e endPos = new e(targetPos.m_bI * 2 - m_an.m_ad.m_mI, targetPos.m_aI * 2 - m_an.m_ad.m_kI);
		e centerPos = new e();
		centerPos._aIIe(i.wid / 2, i.hei / 2);
		i._beV(centerPos, endPos);

		animFrom = new e(m_an.m_ad.m_mI, m_an.m_ad.m_kI);
		animOffset = new e((targetPos.m_bI << 1) - (endPos.m_bI * 2) - animFrom.m_bI,
						   (targetPos.m_aI << 1) - (endPos.m_aI * 2) - animFrom.m_aI);

		animFromPos = new e(m_an.m_ad.m_uI, m_an.m_ad.m_rI);
		animOffsetPos = new e((targetPos.m_bI * 2) - animFromPos.m_bI,
							  (targetPos.m_aI * 2) - animFromPos.m_aI);
		animating = true;
		// Setting m_jZ blocks most key handling until stepAnimation finishes.
		m_jZ = true;
		animStep = 0;
		m_an.m_ad.m_bZ = true;
		m_an.m_ad.m_cZ = true;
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
			m_an.m_ad._aevV(m_an.m_ad.m_df.m_ae, true);
		}
		else
		{
			m_an.m_ad.m_mI = animFrom.m_bI + (animOffset.m_bI * animStep / 100);
			m_an.m_ad.m_kI = animFrom.m_aI + (animOffset.m_aI * animStep / 100);
			m_an.m_ad.m_uI = animFromPos.m_bI + (animOffsetPos.m_bI * animStep / 100);
			m_an.m_ad.m_rI = animFromPos.m_aI + (animOffsetPos.m_aI * animStep / 100);
		}
		m_an.m_ad.m_bZ = true;
		m_an.m_ad.m_cZ = true;
	}
}
