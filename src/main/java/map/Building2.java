/*
 * Holds one placed facility's state; getBuildingType resolves typeIndex through the shared Game
 * instance and yields null while it is -1.
 */
package map;

import app.Game;
import app.game.CityFacility;

public final class Building2
{
	public int status;
	public int    progress;
	public int    level;
	public long    revenue;
	public int    id;
	public int    typeIndex;

	public Building2()
	{
		id= -1;
		typeIndex= -1;
	}

	public Building2(int typeIndex, int id)
	{
		// Type 3 with serial 7 gives 30007; getDisplayName takes id % 10000 + 1, so it shows 8.
		this.id= (typeIndex * 10000) + id;
		this.typeIndex= typeIndex;
		setStatus(0, 0);
	}

	public final void reset()
	{
		setStatus(0, 0);
	}
	public final void setStatus(int status, int level)
	{
		this.status= status;
		this.progress= 0;
		this.level= level;
	}

	public final String getDisplayName() 
	{
		CityFacility  typ= getBuildingType();
		String name= typ.name;

		if(typ.hasFlag(8))
			name+= (this.id % 10000) + 1;

		return name;
	}

	public final CityFacility getBuildingType()
	{
		return (typeIndex == -1 ? null : Game.getInstance().cityFacilities[typeIndex]);
	}
}
