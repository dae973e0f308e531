import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Movement and hit-point state, carried items, the four step paths and up to four nearby units
 * found by findTargets(GameMap).
 */
public class Figure extends MapObject
{
	private static final Random random = new Random();
	public int maxPoints, maxHealth, worth, stamina, skill, experience;
	public int sight, level;
	public Entity ai;

	public Figure[] targets = new Figure[4];
	public int targetCount = 0;
	public Vector[] paths = new Vector[4];
	public byte[][] plan = new byte[2][10];

	public int planPath, planLength, planStep, weaponCount, points, health, facing, heading;
	public boolean damageShown = false;
	public int shownDamage, damageProgress, stepProgress;
	public Position stepTarget = new Position();
	public boolean selectable, marked;
	public int team;
	public Vector items;
	public int itemIndex, maxItems;

	public Figure ()
	{
		super(1);
		for (int i = 0; i < 4; i++)
		{
			// Each path vector starts with room for one step and grows by ten.
			paths[i] = new Vector(1, 10);
		}
	}

	/**
	 * updateMaxima must run before refill, because refill copies the maxima that updateMaxima just
	 * computed into points and health.
	 */
	public void reset ()
	{
		marked = false;
		itemIndex = 0;

		updateMaxima();
		refill();

		points = maxPoints;
		weaponCount = 0;
		// Counts only the leading run of items with type 4; the first other item ends the count.
		for (int i = 0; i < items.size(); i++)
		{   
			if(((MapObject)items.elementAt(i)).type != 4)
				break;
			weaponCount++;
		}

		// random facing direction
		int i = 0;
		try
		{
			// The four cases give the same facing/heading pairs that turnTo sets for the four
			// directions.
			i = Math.abs(random.nextInt()) % 4 ;
			switch (i)
			{
				case 0:
					facing = 3;
					heading = 2;
					break;
				case 1:
					facing = 0;
					heading = 1;
					break;
				case 2:
					facing = 2;
					heading = 0;
					break;
				case 3:
					facing = 1;
					heading = 3;
					break;
				default:
					break;
			}
		}
		catch (Exception e) {}

		stepTarget.assign(position);
	}
	
	// returns true if the selected item was used
	public boolean useItem(Position target, GameMap map)
	{
		MapObject item = (MapObject)items.elementAt(itemIndex);
		int value = Position.isqrt(target.distanceSquared(position));
		// Out of range: a message is shown and neither points nor the item is spent.
		if (value > item.range)
		{
			map.addMessage(Main.getStrings(109), position, true);
			return false;
		}
		else if (points >= item.cost)
		{
			points -= item.cost;

			int power = item.scaledPower(value);
			// Area item: every unit within 4 of the target with hit points left is hit, and the
			// item is used up.
			if (item.mode == 0)
			{
				Game.instance.startBlast(target);
				int blastRange = 4;
				for (int i = 0; i < map.m_figures.length; i++)
				{
					Figure other = map.m_figures[i];
					if (target.distanceSquared(other.position) > blastRange || other.health<=0)
						continue;
					// Capped at power, so power - value is never negative.
					value = Math.min(item.damageFor(skill, other.skill, map.m_night ? 1 : 0),
						power);
					hit(other, Main.getRnd(value, power - value), map);
				}

				for (Enumeration en = map.m_objects.elements(); en.hasMoreElements();)
				{
					MapObject object = (MapObject)en.nextElement();
					if (object != null && object.type == 3)
					{
						if (object.active && object.position.distanceSquared(target) <= blastRange)
						{
							object.animIndex++;
							// Each cell in range is counted once per use; blocking is cleared only
							// while the count stays below 62.
							if (object.animIndex < 62)
							{
								object.blocking = false;
							}
							object.active = false;
						}
					}
				}

				Main.startSound(276, 1, false);
				Main.doVibra(1000);

				if (items.size() > itemIndex)
				{
					items.removeElementAt(itemIndex);
				}
				// Points at the new last item, or -1 when the list is now empty.
				itemIndex = items.size() - 1;
				return true;
			}
			else
			{
				Figure victim = map.figureAt(target);
				if (victim == null)
					return false;

				value = Math.min(item.damageFor(skill, victim.skill,
					map.m_night ? 1 : 0), power);

				// Items that reach past distance 1 play a two-sided animation with a short pause.
				if (item.range > 1)
				{
					Main.startSound(272, 1, false);
    				Game.instance.startEffect(victim, 1);					
   					Game.instance.startEffect(this, 0);
					try{ Thread.sleep(100);}catch(Exception e1){}
				}
				
				hit(victim, Main.getRnd(value, power - value), map);
				return true;
			}
		}
		else
		{
			map.addMessage(Main.getStrings(110), position, true);
			return false;
		}
	}

	private void hit(Figure victim, int damage, GameMap map)
	{
		if (damage > 0 && victim.team == 0)
		{
			Main.doVibra(300);
		}

		// Lethal when damage reaches the remaining hit points; only those points count toward
		// experience, so 50 damage on 30 left adds 30.
		if (victim.health <= damage)
		{
			// if killing the target
			experience += victim.health;

			map.m_needRepaintMap = true;
			map.m_needRepaint = true;

			victim.health = 0;
			victim.dropAll(map);
			victim.selectable = false;
			// The tile keeps a type-3 marker; otherwise it gets 5 for team 1 and 6 for the rest.
			if ( GameMap.getCategory(map.m_cells[victim.position.x][victim.position.y]) 
				!= 3)
			{
				map.m_cells[victim.position.x][victim.position.y] = 
						GameMap.setMark( map.m_cells
	    				[victim.position.x][victim.position.y], 
						(victim.team == 1) ? 5 : 6);
			}

			Main.startSound(279, 1, false);
						
			map.buildSelectable();

			if (victim.team == 2)
			{
				map.m_lives--;
			}

			if (victim.team == 0)
			{
				map.scrollToObject(victim.position, false);
				MyCanvas.killTime = System.currentTimeMillis();
			}
			else
			{
				if (Main.options[Main.sfxIndex])
					MyCanvas.killTime = System.currentTimeMillis() + 1500L;
			}

			MyCanvas.killPause = true;

		}
			// if only hit
		else
		{
			experience += damage;
			victim.health -= damage;
			victim.damageShown = true;
			// Stored negative for display; damageProgress restarts its count.
			victim.shownDamage = damage * -1;
			victim.damageProgress = 0;
			MyCanvas.busy = true;
		}
	}


	public void refill ()
	{
		points = maxPoints;
		health = maxHealth;
	}

	/**
	 * With skill 5, stamina 3, team not 0, Game.playMode not 1 and Game.difficulty 1, maxPoints is
	 * 15 and maxHealth 270; otherwise 10 and 300.
	 */
	public void updateMaxima ()
	{
		maxItems = stamina;
		if (team != 0
			&& Game.playMode != 1 )
		{
			int firstFactor = Game.difficulty == 0 ? 2 :
					( Game.difficulty == 1 ? 3 : 4 );
			int secondFactor = Game.difficulty == 0 ? 70 :
					( Game.difficulty == 1 ? 90 : 120 );
			maxPoints = skill * firstFactor;
			maxHealth = stamina * secondFactor;
		}
		else
		{
			maxPoints = skill * 2;
			maxHealth = stamina * 100;
		}
	}

	public int healthPercent (int low, int high)
	{
		if (health >= high)
			return 100;
		else if (health <= low)
			return 0;
		// Reached only when health lies between low and high, so the divisor is never zero.
		return 100 * (health - low) / (high - low);
	}

	public int rateAttack (MapObject item, int distance, Figure target, int night)
	{
		int maxDamage = item.scaledPower(distance);
		int minDamage = Math.min(maxDamage, item.damageFor(
			target.skill, skill, night));
		// rating 50 adds 50*50*50/1000 = 125 to the average, and the sum is scaled by worth.
		int average = (maxDamage + minDamage) >> 1;
		int rating = healthPercent(minDamage, maxDamage);
		return worth * (average + rating * rating * rating / 1000); 
	}

	/**
	 * Field order must match readBase; byte fields keep only their low 8 bits.
	 */
	public void writeBase (MyOutputStream dos) throws IOException
	{
		super.writeBase(dos);
		dos.writeByte(stamina);
		dos.writeByte(skill);
		dos.writeByte(sight);
		dos.writeBoolean(selectable);
		dos.writeByte(team);
		dos.writeByte(worth);
		MapObject.writeList(dos, items);
		ai.write(dos);
	}

	public void writeState (MyOutputStream dos) throws IOException
	{
		dos.writeShort(maxPoints);
		dos.writeShort(maxHealth);
		dos.writeInt(experience);
		dos.writeByte(level);
		dos.writeByte(weaponCount);
		dos.writeShort(points);
		dos.writeShort(health);

		dos.writeByte(facing);
		dos.writeByte(heading);
		dos.writeByte(itemIndex);
		dos.writeByte(maxItems);
		dos.writeByte(ai.patrolIndex);
	}

	public void readBase (MyStream is) throws IOException
	{
		super.readBase(is);
		stamina = is.readByte();
		skill = is.readByte();
		sight = is.readByte();
		selectable = is.readBoolean();
		team = is.readByte();
		worth = is.readByte();

		items =  MapObject.readList(is);
		ai = new Entity();
		ai.read(is);

		// Resets turn state; readState must be read afterwards to restore the saved values.
		reset();
	}

	public void readState (MyStream is) throws IOException
	{
		maxPoints = is.readShort();
		maxHealth = is.readShort();
		experience = is.readInt();
		level = is.readByte();
		weaponCount = is.readByte();
		points = is.readShort();
		health = is.readShort();
		facing = is.readByte();
		heading = is.readByte();
		itemIndex = is.readByte();
		maxItems = is.readByte();
		ai.patrolIndex = is.readByte();		
	}

	public boolean startStep(int path, boolean consume, boolean afterArrival)
	{       
		// This pops the last step before the move, so the move targets the step before it.
		if(afterArrival && consume)
		{
			if(points >= 2 && paths[path].size() > 0)
			{
				Position step = (Position)paths[path].elementAt(
					paths[path].size()-1);
				Game.instance.map.setOnPath(step, false);	
				paths[path].removeElementAt(paths[path].size()-1);		
			}
		}

			if(points >= 2 && paths[path].size() > 0)
			{
				// Each step costs 2 of points; with less, nothing moves and false is returned.
				points -=2;
				stepProgress = 0;
				MyCanvas.busy = true;
				stepTarget.assign((Position)paths[path].lastElement());

				try{
					facing = position.directionTo(stepTarget);
					heading = position.adjacentDirection(stepTarget);
	
					if( heading == 5 || heading == 4)					
						GameMap.m_moveStep = 15;			
					else
						GameMap.m_moveStep = 25;			
					}
				catch(Exception e){}				

				if(!afterArrival && consume)
					paths[path].removeElementAt(paths[path].size()-1);		

				return true;
			}

		return false;
	}

	// index of the position in the first path, or -1
	public int pathIndexOf(Position pos)
	{
		int i=0;
		for(Enumeration en = paths[0].elements() ; en.hasMoreElements() ; )
		{
			Object step = en.nextElement();
			if(pos.equals(step))
				return i;
			i++;
		}
		return -1;
	}

	public int earnedLevel() 
	{
		// Rounds up from 1150: experience 1150 gives (1150 + 350) / 1500 = 1.
		return ( (experience + 350) / 1500 );
	}

	public void raiseStamina ()
	{
		stamina++;
		level++;
		updateMaxima();
		health = maxHealth;
	}

	public void raiseSkill ()
	{
		skill++;
		level++;

		int oldMax = maxPoints;
		updateMaxima();
		// Keeps the same fraction: 6 of 10 becomes 7 of 12.
		points = (points * maxPoints) / oldMax;
	}

	public boolean dropItem (GameMap map)
	{
		MapObject item = (MapObject)items.elementAt(itemIndex);
		if (!map.addObject(item, position))
			return false;
		items.removeElementAt(itemIndex);
		if (item.type == 4)
		{
			weaponCount--;
		}
		// Keeps itemIndex inside the list; an empty list leaves it at 0.
		if (itemIndex >= items.size() && itemIndex > 0)
		{
			itemIndex--;
		}
		return true;
	}
	
	private boolean dropAll (GameMap map)
	{
		for (Enumeration en = items.elements(); en.hasMoreElements();)
		{
			MapObject item = (MapObject)en.nextElement();
			map.addObject (item, position);
		}
		items.removeAllElements();
		itemIndex = 0;
		return true;
	}

	public boolean pickUp (GameMap map, MapObject item)
	{
		// Full when the list already holds maxItems items.
		if (maxItems <= items.size())
		{
			map.addMessage(Main.getStrings(220), null, false);
			return false;
		}

		if (!map.removeObject(item))
			return false;

		items.addElement(item);
		if (item.type == 4)
		{
			weaponCount++;
		}

		return true;
	}

	public void heal (int amount)
	{
		// Healing is scaled to 100, 175 or 300 percent, so 20 at difficulty 1 gives 35, capped at
		// maxHealth.
		health += amount * (Game.difficulty == 0 ? 100 :
							( Game.difficulty == 1 ? 175 : 300 )) / 100;
		health = (health <= maxHealth ? health : maxHealth);
		// deleting an item
		if (items.size() > 0)
		{
			items.removeElementAt(itemIndex);
			itemIndex -= (itemIndex == 0 ? 0 : 1);
		}
	}

	public boolean findTargets (GameMap map)
	{
		targetCount = 0;
		for (int i = 0; i < map.m_figures.length; i++)
		{
			Figure other = map.m_figures[i];

			if (other.worth <= 0)
				continue;
			if (other.health <= 0)
				continue;

			if (other.position.distanceSquared(position) > sight * sight)
				continue;

			// The line check applies only when Game.difficulty is 0.
			if ((Game.difficulty != 0) || 
				map.hasLineOfSight(position.x, position.y,
					other.position.x, other.position.y))
			{
				if (targetCount < 3)
				{
					targets[targetCount++] = other;
					continue;
				}

				// One bubble pass over four slots moves the farthest to slot 3, so a new candidate
				// there replaces it and the three nearest stay in slots 0 to 2.
				targets[3] = other;
				for (int j1 = 0; j1 < 3; j1++)
				{
					if (targets[j1].position.distanceSquared(position) > 
						targets[j1 + 1].position.distanceSquared(position))
					{
						Figure temp = targets[j1];
						targets[j1] = targets[j1 + 1];
						targets[j1 + 1] = temp;
					}
				}
			}
		}
		return targetCount > 0;
	}

	public void setPlan (byte[][] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			for (int j = 0; j < values[i].length; j++)
			{
				plan[i][j] = values[i][j];
			}
		}
	}

	public void turnTo (Position target)
	{
		int dx = position.x - target.x;
		int dy = position.y - target.y;
		// Turns along the longer axis; a tie turns horizontally.
		if (((dx < 0) ? dx * -1 : dx) >= ((dy < 0) ? dy * -1 : dy))
		{
			if (dx >= 0)
			{
				facing = 0;
				heading = 1;
			}
			else
			{
				facing = 2;
				heading = 0;
			}
		}
		else
		{
			if (dy >= 0)
			{
				facing = 1;
				heading = 3;
			}
			else
			{
				facing = 3;
				heading = 2;
			}
		}
	}

	public boolean isAlive ()
	{
		return health > 0;
	}

	public boolean canUseItemAt (Position target)
	{
		// Only items with type 4 qualify, and only within range and with enough points.
		MapObject item = (MapObject)items.elementAt(itemIndex);
		if (item.type == 4)
		{
			int distance = Position.isqrt(target.distanceSquared(position));
			return distance <= item.range && points >= item.cost;
		}
		return false;
	}
}
