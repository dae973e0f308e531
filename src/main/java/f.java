import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Movement and hit-point state, carried items, the four step paths and up to four nearby units
 * found by _adZ(d).
 */
public class f extends MapObject
{
	private static final Random m_aRandom = new Random();
	public int m_rI, m_eI, m_yI, m_AI, m_jI, m_xI;
	public int m_tI, m_aI;
	public Entity m_aa;

	public f[] m_aaf = new f[4];
	public int m_bI = 0;
	public Vector[] m_aaVector = new Vector[4];
	public byte[][] m_aaaB = new byte[2][10];

	public int m_vI, m_hI, m_sI, m_uI, m_wI, m_iI, m_BI, m_DI;
	public boolean m_fZ = false;
	public int m_kI, m_fI, m_lI;
	public Position m_be = new Position();
	public boolean m_bZ, m_dZ;
	public int m_zI;
	public Vector m_aVector;
	public int m_cI, m_mI;

	public f ()
	{
		super(1);
		for (int i = 0; i < 4; i++)
		{
			// Each path vector starts with room for one step and grows by ten.
			m_aaVector[i] = new Vector(1, 10);
		}
	}

	/**
	 * _bvV must run before _dvV, because _dvV copies the maxima that _bvV just computed into m_wI
	 * and m_iI.
	 */
	public void _cvV ()
	{
		m_dZ = false;
		m_cI = 0;

		_bvV();
		_dvV();

		m_wI = m_rI;
		m_uI = 0;
		// Counts only the leading run of items with m_dI 4; the first other item ends the count.
		for (int i = 0; i < m_aVector.size(); i++)
		{   
			if(((MapObject)m_aVector.elementAt(i)).type != 4)
				break;
			m_uI++;
		}

		// random facing direction
		int i = 0;
		try
		{
			// The four cases give the same m_BI/m_DI pairs that _aeV sets for the four directions.
			i = Math.abs(m_aRandom.nextInt()) % 4 ;
			switch (i)
			{
				case 0:
					m_BI = 3;
					m_DI = 2;
					break;
				case 1:
					m_BI = 0;
					m_DI = 1;
					break;
				case 2:
					m_BI = 2;
					m_DI = 0;
					break;
				case 3:
					m_BI = 1;
					m_DI = 3;
					break;
				default:
					break;
			}
		}
		catch (Exception e) {}

		m_be.assign(position);
	}
	
	// returns true if the selected item was used
	public boolean _aeZ(Position target, d game)
	{
		MapObject item = (MapObject)m_aVector.elementAt(m_cI);
		int value = Position.isqrt(target.distanceSquared(position));
		// Out of range: a message is shown and neither m_wI nor the item is spent.
		if (value > item.maxLevel)
		{
			game.addMessage(Main.getStrings(109), position, true);
			return false;
		}
		else if (m_wI >= item.speed)
		{
			m_wI -= item.speed;

			int power = item.scaledPower(value);
			// Area item: every unit within 4 of the target with hit points left is hit, and the
			// item is used up.
			if (item.mode == 0)
			{
				n.instance.setPending(target);
				int range = 4;
				for (int i = 0; i < game.m_figures.length; i++)
				{
					f other = game.m_figures[i];
					if (target.distanceSquared(other.position) > range || other.m_iI<=0)
						continue;
					// Capped at power, so power - value is never negative.
					value = Math.min(item.damageFor(m_jI, other.m_jI, game.m_mapFlag ? 1 : 0),
						power);
					_afdV(other, Main.getRnd(value, power - value), game);
				}

				for (Enumeration en = game.aiEnemySquad.elements(); en.hasMoreElements();)
				{
					MapObject cell = (MapObject)en.nextElement();
					if (cell != null && cell.type == 3)
					{
						if (cell.active && cell.position.distanceSquared(target) <= range)
						{
							cell.animIndex++;
							// Each cell in range is counted once per use; m_aZ is cleared only
							// while the count stays below 62.
							if (cell.animIndex < 62)
							{
								cell.blocking = false;
							}
							cell.active = false;
						}
					}
				}

				Main.startSound(276, 1, false);
				Main.doVibra(1000);

				if (m_aVector.size() > m_cI)
				{
					m_aVector.removeElementAt(m_cI);
				}
				// Points at the new last item, or -1 when the list is now empty.
				m_cI = m_aVector.size() - 1;
				return true;
			}
			else
			{
				f victim = game.figureIterator(target);
				if (victim == null)
					return false;

				value = Math.min(item.damageFor(m_jI, victim.m_jI,
					game.m_mapFlag ? 1 : 0), power);

				// Items that reach past distance 1 play a two-sided animation with a short pause.
				if (item.maxLevel > 1)
				{
					Main.startSound(272, 1, false);
    				n.instance.startMove(victim, 1);					
   					n.instance.startMove(this, 0);
					try{ Thread.sleep(100);}catch(Exception e1){}
				}
				
				_afdV(victim, Main.getRnd(value, power - value), game);
				return true;
			}
		}
		else
		{
			game.addMessage(Main.getStrings(110), position, true);
			return false;
		}
	}

	private void _afdV(f victim, int damage, d game)
	{
		if (damage > 0 && victim.m_zI == 0)
		{
			Main.doVibra(300);
		}

		// Lethal when damage reaches the remaining hit points; only those points count toward
		// m_xI, so 50 damage on 30 left adds 30.
		if (victim.m_iI <= damage)
		{
			// if killing the target
			m_xI += victim.m_iI;

			game.m_needRepaintMap = true;
			game.m_needRepaint = true;

			victim.m_iI = 0;
			victim._cdZ(game);
			victim.m_bZ = false;
			// The tile keeps a type-3 marker; otherwise it gets 5 for m_zI 1 and 6 for the rest.
			if ( d.getWallDurability(game.m_cells[victim.position.x][victim.position.y]) 
				!= 3)
			{
				game.m_cells[victim.position.x][victim.position.y] = 
						d.setHpB2( game.m_cells
	    				[victim.position.x][victim.position.y], 
						(victim.m_zI == 1) ? 5 : 6);
			}

			Main.startSound(279, 1, false);
						
			game.buildSelectable();

			if (victim.m_zI == 2)
			{
				game.m_gold--;
			}

			if (victim.m_zI == 0)
			{
				game.scrollToObject(victim.position, false);
				MyCanvas.m_dJ = System.currentTimeMillis();
			}
			else
			{
				if (Main.options[Main.sfxIndex])
					MyCanvas.m_dJ = System.currentTimeMillis() + 1500L;
			}

			MyCanvas.m_kZ = true;

		}
			// if only hit
		else
		{
			m_xI += damage;
			victim.m_iI -= damage;
			victim.m_fZ = true;
			// Stored negative for display; m_fI restarts its count.
			victim.m_kI = damage * -1;
			victim.m_fI = 0;
			MyCanvas.m_jZ = true;
		}
	}


	public void _dvV ()
	{
		m_wI = m_rI;
		m_iI = m_eI;
	}

	/**
	 * With m_jI 5, m_AI 3, m_zI not 0, n.m_BI not 1 and n.m_JI 1, m_rI is 15 and m_eI 270;
	 * otherwise 10 and 300.
	 */
	public void _bvV ()
	{
		m_mI = m_AI;
		if (m_zI != 0
			&& n.menuKind != 1 )
		{
			int firstFactor = n.saveStatus == 0 ? 2 :
					( n.saveStatus == 1 ? 3 : 4 );
			int secondFactor = n.saveStatus == 0 ? 70 :
					( n.saveStatus == 1 ? 90 : 120 );
			m_rI = m_jI * firstFactor;
			m_eI = m_AI * secondFactor;
		}
		else
		{
			m_rI = m_jI * 2;
			m_eI = m_AI * 100;
		}
	}

	public int _aIII (int low, int high)
	{
		if (m_iI >= high)
			return 100;
		else if (m_iI <= low)
			return 0;
		// Reached only when m_iI lies between low and high, so the divisor is never zero.
		return 100 * (m_iI - low) / (high - low);
	}

	public int _amfvI (MapObject item, int distance, f target, int mode)
	{
		int weaponAtt = item.scaledPower(distance);
		int weaponAtq = Math.min(weaponAtt, item.damageFor(
			target.m_jI, m_jI, mode));
		// eva 50 adds 50*50*50/1000 = 125 to the average, and the sum is scaled by m_yI.
		int dam = (weaponAtt + weaponAtq) >> 1;
		int eva = _aIII(weaponAtq, weaponAtt);
		return m_yI * (dam + eva * eva * eva / 1000); 
	}

	/**
	 * Field order must match readBase; byte fields keep only their low 8 bits.
	 */
	public void writeBase (MyOutputStream dos) throws IOException
	{
		super.writeBase(dos);
		dos.writeByte(m_AI);
		dos.writeByte(m_jI);
		dos.writeByte(m_tI);
		dos.writeBoolean(m_bZ);
		dos.writeByte(m_zI);
		dos.writeByte(m_yI);
		MapObject.writeList(dos, m_aVector);
		m_aa.write(dos);
	}

	public void _akV (MyOutputStream dos) throws IOException
	{
		dos.writeShort(m_rI);
		dos.writeShort(m_eI);
		dos.writeInt(m_xI);
		dos.writeByte(m_aI);
		dos.writeByte(m_uI);
		dos.writeShort(m_wI);
		dos.writeShort(m_iI);

		dos.writeByte(m_BI);
		dos.writeByte(m_DI);
		dos.writeByte(m_cI);
		dos.writeByte(m_mI);
		dos.writeByte(m_aa.cursor);
	}

	public void readBase (MyStream is) throws IOException
	{
		super.readBase(is);
		m_AI = is.readByte();
		m_jI = is.readByte();
		m_tI = is.readByte();
		m_bZ = is.readBoolean();
		m_zI = is.readByte();
		m_yI = is.readByte();

		m_aVector =  MapObject.readList(is);
		m_aa = new Entity();
		m_aa.read(is);

		// Resets turn state; _cbV must be read afterwards to restore the saved values.
		_cvV();
	}

	public void _cbV (MyStream is) throws IOException
	{
		m_rI = is.readShort();
		m_eI = is.readShort();
		m_xI = is.readInt();
		m_aI = is.readByte();
		m_uI = is.readByte();
		m_wI = is.readShort();
		m_iI = is.readShort();
		m_BI = is.readByte();
		m_DI = is.readByte();
		m_cI = is.readByte();
		m_mI = is.readByte();
		m_aa.cursor = is.readByte();		
	}

	public boolean _aIZZ(int i, boolean fighter, boolean yellbow)
	{       
		// This pops the last step before the move, so the move targets the step before it.
		if(yellbow && fighter)
		{
			if(m_wI >= 2 && m_aaVector[i].size() > 0)
			{
				Position step = (Position)m_aaVector[i].elementAt(
					m_aaVector[i].size()-1);
				n.instance.display.setBit14Bool(step, false);	
				m_aaVector[i].removeElementAt(m_aaVector[i].size()-1);		
			}
		}

			if(m_wI >= 2 && m_aaVector[i].size() > 0)
			{
				// Each step costs 2 of m_wI; with less, nothing moves and false is returned.
				m_wI -=2;
				m_lI = 0;
				MyCanvas.m_jZ = true;
				m_be.assign((Position)m_aaVector[i].lastElement());

				try{
					m_BI = position.directionTo(m_be);
					m_DI = position.adjacentDirection(m_be);
	
					if( m_DI == 5 || m_DI == 4)					
						d.m_moveStep = 15;			
					else
						d.m_moveStep = 25;			
					}
				catch(Exception e){}				

				if(!yellbow && fighter)
					m_aaVector[i].removeElementAt(m_aaVector[i].size()-1);		

				return true;
			}

		return false;
	}

	// index of the position in the first path, or -1
	public int _aeI(Position pos)
	{
		int i=0;
		for(Enumeration en = m_aaVector[0].elements() ; en.hasMoreElements() ; )
		{
			Object step = en.nextElement();
			if(pos.equals(step))
				return i;
			i++;
		}
		return -1;
	}

	public int _avI() 
	{
		// Rounds up from 1150: m_xI 1150 gives (1150 + 350) / 1500 = 1.
		return ( (m_xI + 350) / 1500 );
	}

	public void _evV ()
	{
		m_AI++;
		m_aI++;
		_bvV();
		m_iI = m_eI;
	}

	public void _avV ()
	{
		m_jI++;
		m_aI++;

		int oldR = m_rI;
		_bvV();
		// Keeps the same fraction: 6 of 10 becomes 7 of 12.
		m_wI = (m_wI * m_rI) / oldR;
	}

	public boolean _bdZ (d game)
	{
		MapObject item = (MapObject)m_aVector.elementAt(m_cI);
		if (!game.addSquad(item, position))
			return false;
		m_aVector.removeElementAt(m_cI);
		if (item.type == 4)
		{
			m_uI--;
		}
		// Keeps m_cI inside the list; an empty list leaves it at 0.
		if (m_cI >= m_aVector.size() && m_cI > 0)
		{
			m_cI--;
		}
		return true;
	}
	
	private boolean _cdZ (d game)
	{
		for (Enumeration en = m_aVector.elements(); en.hasMoreElements();)
		{
			MapObject item = (MapObject)en.nextElement();
			game.addSquad (item, position);
		}
		m_aVector.removeAllElements();
		m_cI = 0;
		return true;
	}

	public boolean _adZ (d game, MapObject item)
	{
		// Full when the list already holds m_mI items.
		if (m_mI <= m_aVector.size())
		{
			game.addMessage(Main.getStrings(220), null, false);
			return false;
		}

		if (!game.deleteSquad(item))
			return false;

		m_aVector.addElement(item);
		if (item.type == 4)
		{
			m_uI++;
		}

		return true;
	}

	public void _aIV (int i)
	{
		// Healing is scaled to 100, 175 or 300 percent, so 20 at n.m_JI 1 gives 35, capped at
		// m_eI.
		m_iI += i * (n.saveStatus == 0 ? 100 :
							( n.saveStatus == 1 ? 175 : 300 )) / 100;
		m_iI = (m_iI <= m_eI ? m_iI : m_eI);
		// deleting an item
		if (m_aVector.size() > 0)
		{
			m_aVector.removeElementAt(m_cI);
			m_cI -= (m_cI == 0 ? 0 : 1);
		}
	}

	public boolean _adZ (d game)
	{
		m_bI = 0;
		for (int i = 0; i < game.m_figures.length; i++)
		{
			f other = game.m_figures[i];

			if (other.m_yI <= 0)
				continue;
			if (other.m_iI <= 0)
				continue;

			int j;
			if ((j = other.position.distanceSquared(position)) > m_tI * m_tI)
				continue;

			// The line check applies only when n.m_JI is 0.
			if ((n.saveStatus != 0) || 
				game.screenRayTraceVbb(position.x, position.y,
					other.position.x, other.position.y))
			{
				if (m_bI < 3)
				{
					m_aaf[m_bI++] = other;
					continue;
				}

				// One bubble pass over four slots moves the farthest to slot 3, so a new candidate
				// there replaces it and the three nearest stay in slots 0 to 2.
				m_aaf[3] = other;
				for (int j1 = 0; j1 < 3; j1++)
				{
					if (m_aaf[j1].position.distanceSquared(position) > 
						m_aaf[j1 + 1].position.distanceSquared(position))
					{
						f temp = m_aaf[j1];
						m_aaf[j1] = m_aaf[j1 + 1];
						m_aaf[j1 + 1] = temp;
					}
				}
			}
		}
		return m_bI > 0;
	}

	public void _aaaBV (byte[][] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			for (int j = 0; j < values[i].length; j++)
			{
				m_aaaB[i][j] = values[i][j];
			}
		}
	}

	public void _aeV (Position target)
	{
		int dx = position.x - target.x;
		int dy = position.y - target.y;
		// Turns along the longer axis; a tie turns horizontally.
		if (((dx < 0) ? dx * -1 : dx) >= ((dy < 0) ? dy * -1 : dy))
		{
			if (dx >= 0)
			{
				m_BI = 0;
				m_DI = 1;
			}
			else
			{
				m_BI = 2;
				m_DI = 0;
			}
		}
		else
		{
			if (dy >= 0)
			{
				m_BI = 1;
				m_DI = 3;
			}
			else
			{
				m_BI = 3;
				m_DI = 2;
			}
		}
	}

	public boolean _avZ ()
	{
		return m_iI > 0;
	}

	public boolean _aeZ (Position target)
	{
		// Only items with m_dI 4 qualify, and only within range and with enough m_wI.
		MapObject item = (MapObject)m_aVector.elementAt(m_cI);
		if (item.type == 4)
		{
			int distance = Position.isqrt(target.distanceSquared(position));
			return (distance <= item.maxLevel) ? 
				(m_wI >= item.speed ? true : false)
				: false;
		}
		return false;
	}
}
