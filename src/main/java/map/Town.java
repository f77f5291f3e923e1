/*
 * Keeps one town's state: money, rating, a ledger, one income per stat, a list of facilities and a
 * slot array in which each facility fills cost consecutive slots. initialize must run first, since
 * it sets the static gameData and creates the arrays that reset and load fill. placeBuilding opens
 * a run of slots by shifting neighbours with shiftSlots, and removeBuildingWith either clears a
 * building's run or only changes its status. save writes fields in the order load reads them,
 * storing slots as indexes into facilities. The static helpers read zones and plots through the
 * gameData that initialize sets.
 */
package map;

import app.Game;
import app.MathUtils;
import app.game.CityFacility;
import app.game.CityZone;
import app.game.Plot;
import ralrarex.android.anim.Tween;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Town
{
	public String name;
	public int    stage;
	public long   funds;
	public int    rating;
	public float  ratio;
	public int    totalValue;
	public int    baseValue;
	public int    bonus;
	public Vector history;
	public Vector rankings;
	public int[]  incomes;
	public int[]  baseIncomes;
	public int    slotCount;
	public int    usedSlots;
	public long[][]    ledger;
	public long   reserve;
	public Vector        facilities;
	public Building2[]   slots;

														public static final String[] cityTierNames = { "ド田舎", "地方都市", "政令指定都市", "大都会" };
														// rate percentage and revenue cap per price tier
														private static int[][] rateTable = { {96, 1000}, {98, 1500}, {100, 2000}, {102, 2500}, {104, 3000}, {106, 3500}, {108, 4000}, {110, 4500}, {112, 5000}, {114, 5500}, {116, 6000}, {120, 7000} };
														/**
														 * Scratch counts reused across computeRevenue calls;
														 * allocated once and sized to the number of facility
														 * types at first use.
														 */
														private static int[] usageCounts;
														/**
														 * Indexed by month 0..11; computeIncome maps each
														 * value v to (v-100)*3+50, so 75 gives -25 and 200
														 * gives 350.
														 */
														public static final int[] monthFactors = { 75, 100, 200, 150, 130, 110, 130, 150, 130, 150, 100, 50 };
														

																						public static int getRequiredKind(){ return 2;}
																						/**
																						 * Counts zones whose state is 2; like every static
																						 * helper here, it needs gameData set by an earlier
																						 * initialize call.
																						 */
																						public static int countType2(){
																							int t=0;
																							
																							for (int i = 0; i < gameData.zones.length; i++) {
																								CityZone zone = gameData.zones[i];
																								if( zone.state==2)t++;
																							}
																							return t;
																						}
																						/**
																						 * True once at least two zones are in state 2, the
																						 * threshold that getRequiredKind returns.
																						 */
																						public static boolean hasEnoughType2(){
																							return getRequiredKind() <= countType2();
																						}
																						
																						public static long totalType3Value(){
																								long t = 0l;
																								for (int i = 0; i < gameData.zones.length; i++) {
																									CityZone z= gameData.zones[i];
																									if( z.state == 3){
																										t+=z.currentValue();
																									}
																								}
																								return t;
																						}
																						public static int countType3(){
																								int t = 0;
																								for (int i = 0; i < gameData.zones.length; i++) {
																									CityZone z= gameData.zones[i];
																									if( z.state == 3){
																										t++;
																									}
																								}
																								return t;
																						}
																						
																						/**
																						 * Gives the plot indexed by the current zone's
																						 * lastPeriod when that zone is in state 3 and
																						 * lastPeriod is not -1, otherwise null.
																						 */
																						public static Plot getSelectedItem(){
																								Plot p = null;
																								CityZone z = gameData.currentZone;
																								if( z.state == 3 ){
																									if( z.lastPeriod != -1 ){
																										p = gameData.plots[z.lastPeriod];
																									}
																								}
																								return p;
																						}
																						
																						/**
																						 * Adds the second entry of every rate pair whose
																						 * first entry equals type, over all zones in state
																						 * 3; callers use 0 for rank, 1 for total value, 2
																						 * for income and 1000+i for stat i.
																						 */
																						private static int sumBonusFor(int type){
																							int b = 0;
																							for( int i =0; i< gameData.zones.length;i++){
																								CityZone z = gameData.zones[i];
																								if( z.state == 3 ){
																									int[][] e  = z.currentRates();
																									for( int j = 0; j < e.length;j++){
																										if( e[j][0] == type ){
																											b += e[j][1];
																										}
																									}
																								}
																							}
																							return b;
																						}
																						public static int countCategory(){
																								return 3;
																						}
																						
																						public static int computeIncome(){
																								// record.ints[1] serves as the month index, so it
																								// must lie in 0..11; month 2 gives 350 and month 3
																								// gives 200.
																								int month = gameData.record.ints[1];
																								int thisMonth = (monthFactors[month  ]-100)*3+50;
																								// The modulo wraps month 11 to month 0 for the next
																								// value.
																								int nextMonth = (monthFactors[(month+1)%12]-100)*3+50;
																								// Both month values go to Tween.interpolate with 4
																								// and record.ints[2], and type-2 zone bonuses are
																								// added on top.
																								return Tween.interpolate(thisMonth,nextMonth,4, gameData.record.ints[2],0) + sumBonusFor(2);
																						}
	// moves the block at slotfrom one slot toward the nearest free slot on the given side
	private boolean shiftSlots(int slotfrom, boolean right) 
	{
		boolean result= false;
		// An empty source counts as success, so callers keep looping without anything being moved.
		if( this.slots[slotfrom] == null)
		{

			result= true;
		}
		else
		{
			if((slotfrom >= 0) && (this.slots.length > slotfrom))
			{

				int slotto = -1;
				// With right true the search runs downward; for [A, null, B, C] and slotfrom 3 it
				// finds slot 1, and each slot up to slotfrom takes its upper neighbour, giving [A,
				// B, C, null].
				if( right)
				{
					for( int n = slotfrom; n>= 0; --n) {
						if( this.slots[n] == null)
						{
							slotto= n;
							break;
						}
					}
					if(slotto != -1)
					{
						int curslot= slotto;

						while(curslot < slotfrom)
						{
							this.slots[curslot]= this.slots[curslot + 1];
							this.slots[curslot + 1]= null;
							++curslot;
						}
					}
				}
				else
				{
					// Here the search runs upward and the run moves toward the end; for [A, B,
					// null] and slotfrom 0 the result is [null, A, B].
					for( int n = slotfrom; n < this.slots.length; ++n) {
						if( this.slots[n] == null)
						{
							slotto= n;
							break;
						}
					}

					if(slotto != -1)
					{
						int curslot= slotto;

						while(curslot > slotfrom)
						{
							this.slots[curslot]= this.slots[curslot - 1];
							this.slots[curslot - 1]= null;

							--curslot;
						}
					}
				}
				// False when no free slot exists on that side, in which case the array is left
				// unchanged.
				result = ( slotto != -1);

			}
		}
		return result;
	}

	/**
	 * Must run before load or reset: both index incomes, baseIncomes and ledger, whose sizes are
	 * fixed here from the town's stats (gameData.badges) and a 2x2 table.
	 */
	public final Town initialize() 
	{
		// gameData is static, so this sets the Game reference that every Town and every static
		// helper reads.
		gameData = Game.getInstance();
		history= new Vector();
		rankings= new Vector();
		// One income per badge; load and save read and write this many pairs, so the badge count
		// must match the saved data.
		incomes= new int[gameData.badges.length];
		baseIncomes= new int[incomes.length];
		facilities= new Vector();
		ledger= new long[2][2];

		return this;
	}

	/**
	 * Gets cost consecutive free slots at or near insertPos and returns the new building, or null
	 * when the run can't be made; slots moved while trying stay moved. visible 0 gives status 0,
	 * any other value gives status 1 with that level.
	 */
	public final Building2 placeBuilding(int typeIndex, int insertPos, int visible) 
	{
		Building2 building;
		place: 
		{
			CityFacility  buildingType;

			buildingType= gameData.cityFacilities[typeIndex];

			// -1 means append: the slot after the last occupied one, 0 when all are empty, clamped
			// to the last slot, so 8 slots whose slot 7 is full give 7.
			if(insertPos == -1)
			{
				int sl;

				for(sl = slots.length - 1; sl >= 0; --sl)
				{
					if(slots[sl] != null)
					{
						insertPos= sl + 1;
						break;
					}
				}

				if(insertPos == -1)
					insertPos= 0;

				if(insertPos >= slots.length)
					insertPos= slots.length - 1;
			}

			// When the target is taken, n0 moves to the last slot of the block at insertPos, and
			// that block is pushed toward index 0 until insertPos is free or no shift succeeds.
			if(slots[insertPos] != null)
			{
				int n0= insertPos;
				for(int sl = insertPos + 1 ; sl < slots.length; sl++) {
					if(slots[sl] != slots[insertPos])
						break;
					n0= sl;
				}
				
				for(; slots[insertPos] != null && shiftSlots(n0, true); n0--) {}
				Building2[] slots = this.slots;
			}

			findFree: 
			{
				// Takes the first free slot at or after insertPos; if there is none, insertPos
				// stays occupied and the check below returns null.
				for(int n0= insertPos; n0 < slots.length; n0++) {
					if(slots[n0] == null)
					{
						insertPos= n0;
						break findFree;
					}
				}
			}

			if(slots[insertPos] != null)
			{
				building= null;
				break place;
			}

			// shiftCount counts slots held for the building; this pass walks upward, pushing
			// occupied slots toward the end, until cost is reached, the array ends or a shift
			// fails.
			int shiftCount= 0;
			for (int i = insertPos;; ++i) {
				if(i >= slots.length)
					break;

				if(shiftCount >= buildingType.cost)
					break;

				if(slots[i] == null)
				{
					++shiftCount;
				}
				else
				{
					boolean shiftResult= shiftSlots(i,false);

					if(!shiftResult)
						break;

					++shiftCount;
				}
			}
			// If the upward pass fell short, the run grows downward and insertPos moves back one
			// per slot; with cost 3, insertPos 6 of 8 and slot 5 empty, insertPos becomes 5.
			for(int n0= insertPos - 1; n0 >= 0; n0--){
				if(shiftCount>=buildingType.cost)
					break;

				if(slots[n0] == null)
				{
					--insertPos;
					++shiftCount;
				}
				else
				{
					boolean shiftResult= this.shiftSlots(n0, true);

					if(!shiftResult)
						break;
					--insertPos;
					++shiftCount;
				}
			}

			if(shiftCount < buildingType.cost)
			{
				building= null;
				break place;
			}

			// visits is used as the per-type serial and advances by one for each building of that
			// type that is placed.
			building= new Building2(typeIndex, buildingType.visits++);
			if(visible == 0)
				building.setStatus(0, 0);
			else
				building.setStatus(1, visible);

			facilities.addElement(building);

			// Every slot of the run holds the same Building2, which removeBuildingWith, save and
			// load rely on to find the whole run.
			for(shiftCount= 0; shiftCount < buildingType.cost; ++shiftCount)
				slots[insertPos + shiftCount]= building;

			usedSlots+= buildingType.cost;
		}

		return building;
	}

	/**
	 * Grows slots by extra and keeps the old entries at the front; slotCount stays equal to the
	 * new length.
	 */
	public final void expandSlots(int extra)
	{
		this.slotCount+= extra;
		Building2[] newSlots= new Building2[this.slotCount];
		System.arraycopy(this.slots, 0, newSlots, 0, this.slots.length);
		this.slots= newSlots;
	}

	public final void removeBuilding(Building2 building) 
	{
		removeBuildingWith(building, 0);
	}

	/**
	 * num 0 removes the building from facilities, clears every slot that refers to it and returns
	 * its cost to usedSlots; any other num only sets status 2 with level num. A null building or
	 * typeIndex -1 does nothing.
	 */
	public final void removeBuildingWith(Building2 building, int num) 
	{
		do 
		{
			if((building != null) && (building.typeIndex != -1))
			{
				int posInBuildings;
				CityFacility  buildingType= building.getBuildingType();
				if(num == 0)
				{
					facilities.removeElement(building);
					for(posInBuildings= 0;posInBuildings < slots.length; posInBuildings ++) {
						if(slots[posInBuildings] == building)
							slots[posInBuildings]= null;
					}

					usedSlots-= buildingType.cost;
				}
				else
				{
					building.setStatus(2, num);
				}
			}
		} while(false);
	}

	/**
	 * Reads fields in the order save writes them; ledger, incomes and baseIncomes must already
	 * exist from initialize, since their lengths decide how many values are read.
	 */
	public final void load(InputStream is) 
	{
		int sl;

		sl = 0;

		name= StringUtil.decodeBytes(StreamUtil.readAllBytesWithLength(is));

		stage= StreamUtil.readInt(is);
		funds= StreamUtil.readLong(is);
		rating= StreamUtil.readInt(is);
		// The float is rebuilt from its raw int bits.
		ratio= Float.intBitsToFloat(StreamUtil.readInt(is));
		totalValue= StreamUtil.readInt(is);
		baseValue= StreamUtil.readInt(is);
		bonus= StreamUtil.readInt(is);
		slotCount= StreamUtil.readInt(is);
		usedSlots= StreamUtil.readInt(is);
		reserve= StreamUtil.readLong(is);

		for(int i= 0; i < ledger.length; i++) {
			for(int j= 0; j < ledger[i].length; ++j)
			{
				ledger[i][j]= StreamUtil.readLong(is);
			}
		}

		for(int i= 0; i < incomes.length; i++) {
			incomes[i]= StreamUtil.readInt(is);
			baseIncomes[i]= StreamUtil.readInt(is);
		}

		history= new Vector();

		int count= StreamUtil.readInt(is);

		for(int i= 0; i < count; ++i)
		{
			int[] entry=
				{
					StreamUtil.readInt(is), StreamUtil.readInt(is)
				};
			history.addElement(entry);
		}

		rankings= new Vector();
		count= StreamUtil.readInt(is);

		for(int i= 0; i < count; ++i)
		{
			int[] event=
				{
					StreamUtil.readInt(is), StreamUtil.readInt(is)
				};
			rankings.addElement(event);
		}

		facilities= new Vector();
		// Facility and slot counts are shorts, while history and rankings counts are ints.
		count= StreamUtil.readShort(is);

		for(int i= 0; i < count; ++i)
		{
			Building2 building=
				new Building2();

			building.id= StreamUtil.readInt(is);
			building.typeIndex= StreamUtil.readInt(is);
			building.status= StreamUtil.readInt(is);
			building.progress= StreamUtil.readInt(is);
			building.level= StreamUtil.readInt(is);
			// revenue is stored as an int and widened to long here.
			building.revenue= StreamUtil.readInt(is);

			facilities.addElement(building);
		}

		count= StreamUtil.readShort(is);
		slots= new Building2[count];

		// Each slot holds an index into facilities or -1 for empty; slots with the same index
		// resolve to one Building2, which restores multi-slot runs.
		for(; sl < slots.length; ++sl)
		{
			int building= StreamUtil.readInt(is);

			if(building == -1)
				continue;

			slots[sl]= (Building2 )facilities.elementAt(building);
		}
	}

	public final void save(OutputStream os) throws IOException 
	{
		int  slotIndex;
		int[]  entry;
		int index;

		slotIndex= 0;

		// Runs first, so the incomes written are rebuilt from baseIncomes, the current buildings
		// and zone bonuses.
		recalcBaseIncomes();

		StreamUtil.writeString(os, name);

		StreamUtil.writeInt(os, stage);
		StreamUtil.writeLong(os, funds);
		StreamUtil.writeInt(os, rating);
		StreamUtil.writeFloat(os, ratio);
		StreamUtil.writeInt(os, totalValue);
		StreamUtil.writeInt(os, baseValue);
		StreamUtil.writeInt(os, bonus);

		StreamUtil.writeInt(os, slotCount);
		StreamUtil.writeInt(os, usedSlots);
		StreamUtil.writeLong(os, reserve);
		int i;
		for(i = 0; i < ledger.length; ++i)
		{
			for(int j= 0; j < ledger[i].length; j++) {
				StreamUtil.writeLong(os, ledger[i][j]);
			}
		}
		for(i = 0; i < incomes.length; ++i)
		{
			StreamUtil.writeInt(os, incomes[i]);
			StreamUtil.writeInt(os, baseIncomes[i]);
		}

		StreamUtil.writeInt(os, history.size());

		for(i = 0; i < history.size(); ++i)
		{
			entry= (int[] )history.elementAt(i);
			StreamUtil.writeInt(os, entry[0]);
			StreamUtil.writeInt(os, entry[1]);
		}

		StreamUtil.writeInt(os, rankings.size());

		for(i = 0; i < rankings.size(); ++i)
		{
			entry= (int[] )rankings.elementAt(i);
			StreamUtil.writeInt(os, entry[0]);
			StreamUtil.writeInt(os, entry[1]);
		}

		StreamUtil.writeShort(os, (short)facilities.size());

		for(i = 0; i < facilities.size(); ++i)
		{
			Building2 building= (Building2 )facilities.elementAt(i);

			StreamUtil.writeInt(os, building.id);
			StreamUtil.writeInt(os, building.typeIndex);
			StreamUtil.writeInt(os, building.status);
			StreamUtil.writeInt(os, building.progress);
			StreamUtil.writeInt(os, building.level);
			// revenue is cut to int on write, matching the int read in load.
			StreamUtil.writeInt(os, (int)building.revenue);
		}

		StreamUtil.writeShort(os, (short)this.slots.length);
		for(; slotIndex < this.slots.length; ++slotIndex)
		{
			// Slots go out as facilities indexes, -1 for empty, which load resolves back to shared
			// objects.
			index= -1;
			if(this.slots[slotIndex] != null)
				index= this.facilities.indexOf(this.slots[slotIndex]);

			StreamUtil.writeInt(os, index);
		}
	}

	/**
	 * Counts facilities, not slots, whose typeIndex equals typeId.
	 */
	public final int countSlotsOfType(int typeId) 
	{
		int t = 0;

		for(int i = 0; i < facilities.size(); ++i)
		{
			if(((Building2 )facilities.elementAt(i)).typeIndex == typeId)
				t++;
		}

		return t;
	}

	/**
	 * Needs initialize first, since it reuses ledger, incomes, baseIncomes and rankings.
	 */
	public final void reset() 
	{
		this.name= gameData.record.strings[1];
		this.stage= 0;
		this.rating= 0;
		this.ratio= 0;
		this.bonus= 0;
		this.baseValue= 4600;
		this.funds= 100000;
		this.slotCount= 8;
		this.usedSlots= 0;
		this.reserve= 0;
		this.slots=
			new Building2[slotCount];

		MathUtils.zeroGrid(this.ledger);

		MathUtils.fill(this.incomes, 0);
		MathUtils.fill(this.baseIncomes, 0);
		// These run before facilities is replaced below, so they count whatever buildings that
		// vector holds at this point.
		recalcBaseIncomes();
		recalcTotalValue();

		{
			// The starting rating is totalValue times 95 plus MathUtils.randomInt(11) percent.
			this.rating= (this.totalValue * (MathUtils.randomInt(11) + 95)) / 100;
			// The rankings entry pairs record.ints[1] with the new rating.
			this.rankings.addElement(new int[]
				{gameData.record.ints[1], this.rating });

			this.facilities= new Vector();

			// Each facility type with flag 2 is placed once at the append position with status 0;
			// its recordId is used as the index into cityFacilities.
			for(int i= 0; i < gameData.cityFacilities.length; i++) {
				CityFacility buildingType= gameData.cityFacilities[i];

				if(buildingType.hasFlag(2))
				{
					placeBuilding(buildingType.recordId, -1, 0);
				}
			}
		}

		recordRank();
	}

	/**
	 * Rebuilds incomes as baseIncomes plus building contributions plus zone bonuses, each then
	 * clamped to 0..999.
	 */
	public final void recalcBaseIncomes() 
	{
		System.arraycopy(baseIncomes, 0, incomes, 0, incomes.length);

		int[] counts= countSlotTypes();

		for(int i= 0; i < counts.length; ++i)
		{
			CityFacility buildingType= gameData.cityFacilities[i];
			int count= counts[i];

			if(count > 0)
			{
				// age indexes incomes directly, so a type's ageRates must not be longer than
				// incomes; ages whose levelValue is -1 add nothing.
				for(int age= 0; age < buildingType.ageRates.length; ++age)
				{
					if(buildingType.levelValue(age) != -1)
					{
						// each additional building of the same type adds 65% of the previous amount
						int cost= buildingType.costAt(age);
						// Three buildings with a cost of 100 add 100 + 65 + 42 = 207.
						for (int j = 0; j < count; ++j) {
							incomes[age]+= cost;
							cost= (cost * 65) / 100;
						}
					}
				}
			}
		}

		for(int i = 0; i < incomes.length; ++i)
		{
			// Stat i takes the zone bonuses keyed 1000+i.
			incomes[i]+= sumBonusFor(1000 + i);
		}

		for(int i = 0; i < incomes.length; ++i)
		{
			incomes[i]= Game.clamp(incomes[i],0, 999);
		}
	}

	/**
	 * Appends record.ints[0]*100 + record.ints[1] with computeRank(); values 3 and 4 give 304.
	 */
	public final void recordRank() 
	{
		this.history.addElement(new int[]
			{(gameData.record.ints[0] * 100) + gameData.record.ints[1],computeRank()});
	}

	/**
	 * Starts from baseValue, adds the rate of each plot at stage 2, 90 per unit of incomes[0], 50
	 * per unit of each other stat and the type-1 zone bonuses, then applies a random 95 plus
	 * randomInt(11) percent, so repeated calls can differ. With base 4600, nothing else and
	 * randomInt giving 5, the result is 4600.
	 */
	public final int recalcTotalValue() 
	{
		int income;
		this.totalValue= this.baseValue;

		for(int i = 0; i < gameData.plots.length; ++i)
		{
			Plot plot= gameData.plots[i];
			if(plot.stage == 2)
			{
				this.totalValue+= plot.rate;
			}
		}

		for(int i= 0; i < this.incomes.length; ++i)
		{
			income= this.incomes[i];
			if(i == 0) {
				this.totalValue+= income * 90;
			} else {
				this.totalValue+= income * 50;
			}
		}

		this.totalValue+= sumBonusFor(1);
		this.totalValue= (this.totalValue * ( 95 + MathUtils.randomInt(11))) / 100;

		return totalValue;
	}

	/**
	 * Counts facilities, not slots, whose type kind isn't 2.
	 */
	public final int countActiveSlots() 
	{
		int[] counts= countSlotTypes();
		int totallydidnotknow= 0;

		for(int i= 0; i < counts.length; ++i)
		{
			if(gameData.cityFacilities[i].kind == 2)
				continue;

			totallydidnotknow+= counts[i];
		}

		return totallydidnotknow;
	}

	/**
	 * This year's balance: income less spending from row 1 of the ledger.
	 */
	public final int yearlyResult() 
	{
		return (int) (this.ledger[1][0] - this.ledger[1][1]);
	}

	/**
	 * rating plus type-0 zone bonuses, floored at 0.
	 */
	public final int computeRank() 
	{
		return Game.max(this.rating + sumBonusFor(0), 0);
	}

	/**
	 * Only buildings with status 0 and a price other than -1 earn; each building's result is
	 * stored in its revenue field and added to the total. price indexes rateTable, so it must lie
	 * in 0..11.
	 */
	public final long computeRevenue() 
	{
		if(usageCounts == null)
			usageCounts= new int[gameData.cityFacilities.length];

		int[] counts= usageCounts;
		MathUtils.fill(counts, 0);

		long totalRevenue= 0;
		for(int i = 0; i < facilities.size(); ++i)
		{
			Building2 building= (Building2 )facilities.elementAt(i);
			CityFacility  buildingType= building.getBuildingType();

			if(buildingType.priceAt() == -1)
				continue;

			if(building.status != 0)
				continue;

			int price= buildingType.priceAt();
			int sq= rating;

			// Rating 30000 gives 27500 here, then 5500 after dividing by 5; in tier 2, with no
			// earlier building of the type, that is 5500, above the cap of 2000, so the result is
			// 2000 + 1750 = 3750.
			if(sq > 25000)
				sq= (sq - 25000) / 2 + 25000;

			long revenue= ((sq / 5) * rateTable[price][0]) / 100;
			// every earlier building of the same type lowers the rate by 20 points, down to 30
			revenue= (revenue * Game.max(100 - (counts[building.typeIndex] * 20), 30)) / 100;

			long maxRevenue= rateTable[price][1];
			// Above the tier cap the value is replaced by cap plus half of (revenue minus cap).
			if(maxRevenue < revenue)
				revenue= maxRevenue + (revenue - maxRevenue) / 2;

			totalRevenue+= revenue;

			building.revenue= revenue;

			// The count rises after use, so the first building of a type gets the full rate, the
			// fourth 40% and the fifth and later 30%; the order of facilities decides which are
			// reduced.
			counts[building.typeIndex]++;
		}

		return totalRevenue;
	}

	/**
	 * Counts facilities with status 1 or 2.
	 */
	public final int countCommercial() 
	{
		int count= 0;
		for(int i= 0; i < facilities.size(); ++i)
		{
			Building2 building= (Building2 )facilities.elementAt(i);
			if((building.status == 1) || (building.status == 2))
				count++;
		}
		return count;
	}

	/**
	 * Bubble-sorts a copy of facilities by ascending id, clears all slots, then lays each
	 * building's cost slots end to end from index 0; since id is typeIndex*10000 plus serial,
	 * buildings come out grouped by type. Total cost must fit in slots.length.
	 */
	public final void rebuildSlots() 
	{
		Building2[] orderedBuildings= new Building2[this.facilities.size()];
		for(int i = 0; i < this.facilities.size(); ++i)
		{
			orderedBuildings[i]= (Building2)this.facilities.elementAt(i);
		}

		for (int i = 0; i < orderedBuildings.length - 1; ++i)
		{
			for(int j = (orderedBuildings.length - 1); j > i; --j)
			{
				if(orderedBuildings[j - 1].id > orderedBuildings[j].id)
					MathUtils.swap(orderedBuildings, j - 1,j);
			}
		}

		for(int i = 0; i < this.slots.length; ++i)
			this.slots[i]= null;

		int curSlot = 0;
		for(int i = 0; i < orderedBuildings.length; ++i)
		{
			CityFacility  buildingType= orderedBuildings[i].getBuildingType();
			for(int b= 0; b < buildingType.cost; b++,++curSlot) 
			{
				this.slots[curSlot]= orderedBuildings[i];
			}
		}
	}

	/**
	 * Counts facilities per typeIndex into a static array shared by all Towns and refilled on
	 * every call, so the next call overwrites an earlier result.
	 */
	private int[] countSlotTypes() 
	{
		if( typeCounts == null )
			typeCounts = new int[gameData.cityFacilities.length];
		
		int[] counts= typeCounts;
		MathUtils.fill(counts, 0);

		for(int i = 0; i < facilities.size(); ++i)
		{
			++counts[((Building2 )facilities.elementAt(i)).typeIndex];
		}

		return counts;
	}

	// scales the rating with diminishing returns per bracket, rounded down to hundreds, at least 10000
	public final int computeRating() 
	{
		// Rating 3000 gives 30000, which becomes 20000 + 9000 = 29000 in the first bracket and
		// stays there.
		int rating = this.rating * 10;
		if(rating > 20000){
			rating -= 20000;
			rating = 20000+(rating*90) / 100;
		}

		if(rating > 40000)
			rating= 40000 + ((rating - 40000) * 80) / 100;

		if(rating > 70000)
			rating= 70000 + ((rating - 70000) * 70) / 100;

		if(rating > 100000)
			rating= 100000 + ((rating - 100000) * 60) / 100;

		if(rating > 150000)
			rating= 150000 + ((rating - 150000) * 50) / 100;

		// Truncates to a multiple of 100 with a floor of 10000; rating 500 gives 5000, raised to
		// 10000.
		rating = Game.max(rating/100*100, 10000);
		return rating;
	}

	private static int[] typeCounts;
	protected static Game gameData;
	
	
	
}
