/*
 * Holds the state of one magazine issue and the rules that act on it: defaults, starting
 * production, score changes, publishing, sales estimates, labels and saving. reset() supplies
 * defaults and is the only place here that assigns the shared static game, so instance methods and
 * refreshMarket rely on a reset() having run first. start() copies game rank, ad slots and serial
 * slots into the issue and re-orders idle soldiers. adjustScore() and boostFor() keep scores and
 * page values within 0..999; publish() records best scores, pushes the issue onto game.magazines
 * and rolls a penalty, and computeSales() turns scores and game totals into a curve of sample
 * values. read() and write() walk the same field order, with blocks gated by type, so the two must
 * always change together.
 */
package map;

import app.Game;
import app.MathUtils;
import app.game.Facility2;
import app.game.Rank;
import app.game.Stage;
import app.game.Student;
import app.screen.BaseScene;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.ui.Font;
import ralrarex.android.util.TextTable;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Magazine
{
	/**
	 * Shared Game instance used by instance methods and refreshMarket; assigned lazily by reset().
	 */
	protected static Game game;
	
	public int type;
	public int topicIndex;
	public int authorIndex;
	public int genreIndex;
	public int bonusA;
	public int bonusB;
	public int bonusC;
	public String title;
	public int issueNumber;
	public int price;
	public int printRun;
	public int[] position;
	public int tier;
	public int periodStart;
	public int periodEnd;
	public int layout;
	public int ratingA;
	public int ratingB;
	public int ratingC;
	public int bonus;
	public int phase;
	/**
	 * Four score columns. computeSales reads columns 0 to 2, publish uses column 3 for its penalty
	 * roll, and adjustScore keeps each column within 0..999.
	 */
	public int[] scores;
	public boolean soldOut;
	public int circulation;
	/**
	 * Rows of three ints. start() puts an ad slot id in index 0, and adjustScore addresses index 1
	 * through column numbers of 100 and up.
	 */
	public int[][] pageStats;
	public int[] slotIds;
	/**
	 * Per serial slot; start() fills these with -1.
	 */
	public int[] status;
	public int[] progress;
	public int[] timeLimits;
	public long revenue;
	public int counter;
	public int marker;
	public int reserve;
	/**
	 * Pairs of {id, count} per serial slot, where id -1 marks an empty slot; isFinished() reads
	 * both values.
	 */
	public int[][] events;
	public int[] eventFlags;
	public int extraId;
	public int[] extraIds;
	/**
	 * Row 0 has one flag per score column and row 1 has one per page row; adjustScore sets a flag
	 * to 1 when that value rises. Their sizes come from reset() and fix how many bytes read() and
	 * write() use.
	 */
	public int[][] changedFlags;
	/** Times each item (Research, by recordId) has been used on this issue. */
	public int[] itemUses;
	public int[] tasteScores;
	public String note;
	/**
	 * Pairs of ints; start() seeds two pairs, and read/write store both values of each pair.
	 */
	public Vector sections;
	public Vector records;
	/**
	 * NaN until a value is loaded; it is saved through its float bit pattern.
	 */
	public float ratio;
	/**
	 * Parallel arrays, sized together by computeSales and by read().
	 */
	public int[] sampleTimes;
	public int[] sampleValues;
	public int[] sectionIds;
	public int lowA;
	public int lowB;
	public int highA;
	public int highB;
	public int limitValue;
	public Vector history;
	public int basePoints;
	public int extraPoints;
	
	
	/**
	 * Returns this issue with defaults: no author or topic (-1), both position entries set to 3,
	 * tier 2, marker -1 and ratio NaN. It also allocates the fixed-size arrays that start(),
	 * read() and write() later fill in place, so it must run before them.
	 */
	public Magazine reset( )
	{
		if ( game == null ) game = Game.getInstance( );
		
		periodStart = 0;
		periodEnd = 0;
		revenue = 0L;
		bonus = 0;
		phase = 0;
		
		scores = new int[4];
		changedFlags = new int[][] { new int[4], new int[10] };
		// Has one entry per game item, or none when game.items is null.
		itemUses = new int[game.items == null ? 0 : game.items.length];
		
		authorIndex = -1;
		topicIndex = -1;
		
		bonusA = bonusB = bonusC = 0;
		
		basePoints = 0;
		extraPoints = 0;
		note = "";
		
		pageStats = new int[0][];
		
		ratingA = ratingB = ratingC = 0;
		layout = 0;
		
		// 販売する?
		soldOut = false;
		// 発行部数
		circulation = 0;
		
		counter = 0;
		marker = -1;
		reserve = 0;
		
		// Has one entry per Student.ageGenderNames label; read() rebuilds it at this same size.
		tasteScores = new int[app.game.Student.ageGenderNames.length];
		
		sections = new Vector( );
		
		lastIndex = -1;
		
		history = new Vector( );
		
		position = new int[2];
		MathUtils.fill( position, 3 );
		
		tier = 2;
		
		ratio = Float.NaN;
		limitValue = -1;
		
		// The default title is the player's stored string 0, the same fallback used by write() and
		// getLabel().
		title = game.record.strings[0];
		
		return this;
	}
	
	
	/**
	 * Adds up the income of each facility listed in slotIds, skipping -1. It then starts a
	 * percentage at 100 and adds info[1] from every upgrade whose levelRange()[0] is 1. Example:
	 * incomes 200 and 300 with one upgrade giving {1, 20} return 120 * 500 / 100 = 600. Integer
	 * division rounds down.
	 */
	public static int computeBonus( int[] slotIds, int[] bonusIds )
	{
		int total = 0;
		Game game = Game.getInstance( );
		for ( int i = 0; i < slotIds.length; i++ )
		{
			if ( slotIds[i] == -1 ) continue;
			total += game.cityFacilities[slotIds[i]].income;
		}
		int ratio = 100;
		for ( int i = 0; i < bonusIds.length; i++ )
		{
			if ( bonusIds[i] == -1 ) continue;
			int[] info = game.cityUpgrades[bonusIds[i]].levelRange( );
			if ( info[0] == 1 )
			{
				ratio += info[1];
			}
		}
		return ratio * total / 100;
	}
	
	
	public final void setType( int type )
	{
		this.type = type;
	}
	
	
	/**
	 * Begins a new issue as type 1. It copies the first position.length entries of game.rank,
	 * builds one pageStats row per ad slot, gives new orders to idle working soldiers and sets
	 * time limits for the active serial slots. position and scores must already exist, which
	 * reset() ensures.
	 */
	public final void start( int authorIndex, int topicIndex, int genreIndex )
	{
		type = 1;
		
		System.arraycopy( game.rank, 0, position, 0, position.length );
		
		this.authorIndex = authorIndex;
		this.topicIndex = topicIndex;
		this.genreIndex = genreIndex;
		
		bonusA = bonusB = bonusC = 0;
		
		this.phase = 0;
		
		MathUtils.fill( scores, 0 );
		
		// Each row is {adSlotId, 0, 0}; pageCount counts the slots that are not -1.
		Vector v = new Vector( );
		int pageCount = 0;
		for ( int i = 0; i < game.adSlots.length; i++ )
		{
			int[] d = new int[3];
			d[0] = game.adSlots[i];
			if ( d[0] != -1 )
				pageCount++;
			v.addElement( d );
		}
		this.pageStats = new int[v.size( )][];
		
		for ( int i = 0; i < v.size( ); i++ )
			pageStats[i] = (int[])v.elementAt( i );
		
		this.ratingA = 0;
		this.ratingB = 0;
		ratingC = 0;
		layout = 1;
		
		this.soldOut = false;
		this.circulation = 0;
		
		// Soldiers of group-0 students in state 2 get a random skill order unless they are in mode
		// 2; every one of them gets its wait timer reset.
		for ( int i = 0; i < game.students.length; i++ )
		{
			if ( game.students[i].state != 2 || game.students[i].group != 0 ) continue;
			Soldier soldier = game.findSoldier( game.students[i].recordId );
			if ( soldier == null ) continue;
			if ( soldier.mode != 2 )
			{
				soldier.clearOrders( );
				soldier.orderSkillA( MathUtils.randomInt( 5 ) );
			}
			soldier.waitTimer = 0;
		}
		
		// Group-1 students are only re-ordered when at least one ad slot holds a page.
		if ( pageCount > 0 )
		{
			for ( int i = 0; i < game.students.length; i++ )
			{
				if ( game.students[i].state != 2 || game.students[i].group != 1 ) continue;
				Soldier soldier = game.findSoldier( game.students[i].recordId );
				if ( soldier == null ) continue;
				if ( soldier.mode != 2 )
				{
					soldier.clearOrders( );
					soldier.orderSkillA( MathUtils.randomInt( 5 ) );
				}
				soldier.waitTimer = 0;
			}
		}
		
		Vector vec = new Vector( );
		for ( int i = 0; i < game.serialSlots.length; i++ )
		{
			if ( game.serialSlots[i] == -1 ) continue;
			vec.addElement( new Integer( i ) );
		}
		int[] activeIndices = MathUtils.toIntArray( vec );
		slotIds = MathUtils.copy( game.serialSlots );
		this.progress = new int[slotIds.length];
		this.timeLimits = new int[slotIds.length];
		status = new int[slotIds.length];
		events = new int[slotIds.length][2];
		eventFlags = new int[slotIds.length];
		// An id of -1 marks an event slot as empty, and isFinished() treats empty slots as done.
		for ( int i = 0; i < events.length; i++ )
			events[i][0] = -1;
		MathUtils.fill( status, -1 );
		// Time limits depend on how many serial slots are active: one gives 60; two give 60 and
		// 90; three give 50, 70 and 90. Any other count leaves every limit at 0.
		if ( activeIndices.length == 1 )
		{
			timeLimits[activeIndices[0]] = 60;
		}
		if ( activeIndices.length == 2 )
		{
			timeLimits[activeIndices[0]] = 60;
			timeLimits[activeIndices[1]] = 90;
		}
		if ( activeIndices.length == 3 )
		{
			timeLimits[activeIndices[0]] = 50;
			timeLimits[activeIndices[1]] = 70;
			timeLimits[activeIndices[2]] = 90;
		}
		
		sections = new Vector( );
		sections.addElement( new int[]{ 45, 0 } );
		sections.addElement( new int[]{ 85, 1 } );
	}
	
	
	/**
	 * Appends a 9-int record, creating the list on first use. Fields 3 and 6 to 8 stay 0. write()
	 * saves each field as a short, so values must fit 16 bits to survive saving.
	 */
	public final void addRecord( int topicIndex, int topicValue, int stageKind, int stageData, int interestData )
	{
		if ( records == null ) records = new Vector( );
		
		int[] rec = new int[9];
		rec[0] = topicIndex;
		rec[1] = topicValue;
		rec[2] = stageKind;
		rec[3] = 0;
		rec[4] = stageData;
		rec[5] = interestData;
		rec[7] = 0;
		records.addElement( rec );
	}
	
	
	/**
	 * Returns the first record, in insertion order, that matches both keys, where -1 matches
	 * anything, or null if none matches. Example: (2, -1) finds the first record with topic index
	 * 2 whatever its value. records must already exist.
	 */
	public final int[] findRecord( int topicIndex, int topicValue )
	{
		for ( int i = 0; i < records.size( ); i++ )
		{
			int[] r = (int[])records.elementAt( i );
			if ( ( topicValue != -1 && r[1] != topicValue ) ||
					( topicIndex != -1 && r[0] != topicIndex ) )
				continue;
			return r;
		}
		return null;
	}
	
	
	/**
	 * Loads fields in exactly the order write() saves them. The type byte read partway through
	 * decides which later blocks are present. scores, position and changedFlags are filled in
	 * place, so their lengths from reset() fix how many values are read.
	 */
	public final void read( InputStream s )
	{
		title = StringUtil.decodeBytes( StreamUtil.readAllBytesWithLength( s ) );
		issueNumber = StreamUtil.readInt( s );
		int count = StreamUtil.readFully( s, 1 )[0];
		slotIds = new int[count];
		progress = new int[count];
		timeLimits = new int[count];
		status = new int[count];
		// Each of the four per-slot values is a single byte in the stream.
		for ( int i = 0; i < slotIds.length; i++ )
		{
			slotIds[i] = StreamUtil.readFully( s, 1 )[0];
			progress[i] = StreamUtil.readFully( s, 1 )[0];
			timeLimits[i] = StreamUtil.readFully( s, 1 )[0];
			status[i] = StreamUtil.readFully( s, 1 )[0];
		}
		soldOut = StreamUtil.readBoolean( s );
		circulation = StreamUtil.readShort( s );
		revenue = StreamUtil.readLong( s );
		extraCounter = StreamUtil.readInt( s );
		printRun = StreamUtil.readInt( s );
		price = StreamUtil.readInt( s );
		type = StreamUtil.readFully( s, 1 )[0];
		tier = StreamUtil.readFully( s, 1 )[0];
		for ( int i = 0; i < scores.length; i++ )
			scores[i] = StreamUtil.readShort( s );
		for ( int i = 0; i < position.length; i++ )
			position[i] = StreamUtil.readShort( s );
		// Types other than 0 carry a period.
		if ( type != 0 )
		{
			periodStart = StreamUtil.readInt( s );
			periodEnd = StreamUtil.readInt( s );
		}
		// Types 3 to 6 carry records of nine shorts each.
		if ( type == 3 || type == 4 || type == 5 || type == 6 )
		{
			records = new Vector( );
			int count2 = StreamUtil.readShort( s );
			for ( int i = 0; i < count2; i++ )
			{
				int[] rec = new int[9];
				for ( int j = 0; j < rec.length; j++ )
					rec[j] = StreamUtil.readShort( s );
				records.addElement( rec );
			}
		}
		// Types 5 and 6 carry the sample arrays, the four bounds, the ratio bits and the limit.
		if ( type == 5 || type == 6 )
		{
			int sampleCount = StreamUtil.readByte( s );
			sampleTimes = new int[sampleCount];
			sampleValues = new int[sampleCount];
			sectionIds = new int[sampleCount];
			for ( int i = 0; i < sampleTimes.length; i++ )
			{
				sampleTimes[i] = StreamUtil.readInt( s );
				sampleValues[i] = StreamUtil.readInt( s );
				sectionIds[i] = StreamUtil.readInt( s );
			}
			lowA = StreamUtil.readInt( s );
			lowB = StreamUtil.readInt( s );
			highA = StreamUtil.readInt( s );
			highB = StreamUtil.readInt( s );
			ratio = Float.intBitsToFloat( StreamUtil.readInt( s ) );
			limitValue = StreamUtil.readInt( s );
		}
		// Types 2 to 5 carry the point pair.
		if ( type == 2 || type == 3 || type == 4 || type == 5 )
		{
			basePoints = StreamUtil.readInt( s );
			extraPoints = StreamUtil.readInt( s );
		}
		// A leading boolean says whether extraId and its list follow; when it is false those
		// fields keep their old values.
		if ( type == 5 || type == 6 )
		{
			boolean hasData = StreamUtil.readBoolean( s );
			if ( hasData )
			{
				extraId = StreamUtil.readInt( s );
				extraIds = new int[StreamUtil.readByte( s )];
				for ( int i = 0; i < extraIds.length; i++ )
					extraIds[i] = StreamUtil.readInt( s );
			}
		}
		if ( type == 1 )
		{
			for ( int i = 0; i < changedFlags.length; i++ )
				for ( int j = 0; j < changedFlags[i].length; j++ )
					changedFlags[i][j] = StreamUtil.readByte( s );
			// The stored length is used as is, so it may differ from the current number of game
			// items.
			itemUses = new int[StreamUtil.readShort( s )];
			for ( int i = 0; i < itemUses.length; i++ )
				itemUses[i] = StreamUtil.readShort( s );
		}
		note = StreamUtil.readString( s );
		authorIndex = StreamUtil.readInt( s );
		topicIndex = StreamUtil.readInt( s );
		genreIndex = StreamUtil.readInt( s );
		if ( type == 1 )
		{
			phase = StreamUtil.readInt( s );
			bonusA = StreamUtil.readInt( s );
			bonusB = StreamUtil.readInt( s );
			bonusC = StreamUtil.readInt( s );
			marker = StreamUtil.readInt( s );
			reserve = StreamUtil.readInt( s );
			// count is reused to size both event arrays from one byte.
			events = new int[count = StreamUtil.readByte( s )][2];
			eventFlags = new int[count];
			for ( int i = 0; i < events.length; i++ )
			{
				events[i][0] = StreamUtil.readShort( s );
				events[i][1] = StreamUtil.readShort( s );
				eventFlags[i] = StreamUtil.readShort( s );
			}
		}
		// pageStats is stored for every type, always as rows of three ints.
		this.pageStats = new int[StreamUtil.readInt( s )][3];
		for ( int i = 0; i < pageStats.length; i++ )
			for ( int j = 0; j < pageStats[i].length; j++ )
				pageStats[i][j] = StreamUtil.readInt( s );
		if ( type == 1 )
		{
			layout = StreamUtil.readInt( s );
			ratingA = StreamUtil.readInt( s );
			ratingB = StreamUtil.readInt( s );
			ratingC = StreamUtil.readInt( s );
			history = new Vector( );
			count = StreamUtil.readInt( s );
			for ( int i = 0; i < count; i++ )
			{
				int[] ls = new int[2];
				for ( int j = 0; j < ls.length; j++ )
					ls[j] = StreamUtil.readInt( s );
				history.addElement( ls );
			}
			counter = StreamUtil.readInt( s );
			tasteScores = new int[app.game.Student.ageGenderNames.length];
			// The stored count may differ from the current Student.ageGenderNames length; extra bytes are
			// still consumed to keep the stream aligned but are dropped.
			int count2 = StreamUtil.readByte( s );
			for ( int i = 0; i < count2; i++ )
			{
				int ls = StreamUtil.readByte( s );
				if ( i < tasteScores.length )
					tasteScores[i] = ls;
			}
			sections = new Vector( );
			count = StreamUtil.readInt( s );
			for ( int i = 0; i < count; i++ )
			{
				int[] ls = new int[2];
				ls[0] = StreamUtil.readInt( s );
				ls[1] = StreamUtil.readInt( s );
				sections.addElement( ls );
			}
		}
		// The trailing bonus exists only for types other than 0, and lastIndex is always last.
		if ( type != 0 ) bonus = StreamUtil.readInt( s );
		lastIndex = StreamUtil.readShort( s );
	}
	
	
	/**
	 * Saves fields in the exact order read() expects, applying the same type gates. A null title
	 * is first replaced with the default title. Types 3 to 6 need records to be non-null, and
	 * types 5 and 6 need the sample arrays.
	 */
	public final void write( OutputStream s ) throws IOException
	{
		if ( title == null )
			title = game.record.strings[0];
		StreamUtil.writeString( s, title );
		StreamUtil.writeInt( s, issueNumber );
		// The slot count and each per-slot value are written as single bytes.
		s.write( (byte)slotIds.length );
		for ( int i = 0; i < slotIds.length; i++ )
		{
			s.write( (byte)slotIds[i] );
			s.write( (byte)progress[i] );
			s.write( (byte)timeLimits[i] );
			s.write( (byte)status[i] );
		}
		StreamUtil.writeBoolean( s, soldOut );
		StreamUtil.writeShort( s, (short)circulation );
		StreamUtil.writeLong( s, revenue );
		StreamUtil.writeInt( s, extraCounter );
		StreamUtil.writeInt( s, printRun );
		StreamUtil.writeInt( s, price );
		s.write( (byte)type );
		s.write( (byte)tier );
		for ( int i = 0; i < scores.length; i++ )
			StreamUtil.writeShort( s, (short)scores[i] );
		for ( int i = 0; i < position.length; i++ )
			StreamUtil.writeShort( s, (short)position[i] );
		if ( type != 0 )
		{
			StreamUtil.writeInt( s, periodStart );
			StreamUtil.writeInt( s, periodEnd );
		}
		if ( type == 3 || type == 4 || type == 5 || type == 6 )
		{
			StreamUtil.writeShort( s, (short)records.size( ) );
			for ( int i = 0; i < records.size( ); i++ )
			{
				int[] rec = (int[])records.elementAt( i );
				for ( int j = 0; j < rec.length; j++ )
					StreamUtil.writeShort( s, (short)rec[j] );
			}
		}
		if ( type == 5 || type == 6 )
		{
			s.write( (byte)sampleTimes.length );
			for ( int i = 0; i < sampleTimes.length; i++ )
			{
				StreamUtil.writeInt( s, sampleTimes[i] );
				StreamUtil.writeInt( s, sampleValues[i] );
				StreamUtil.writeInt( s, sectionIds[i] );
			}
			StreamUtil.writeInt( s, lowA );
			StreamUtil.writeInt( s, lowB );
			StreamUtil.writeInt( s, highA );
			StreamUtil.writeInt( s, highB );
			StreamUtil.writeFloat( s, ratio );
			StreamUtil.writeInt( s, limitValue );
		}
		if ( type == 2 || type == 3 || type == 4 || type == 5 )
		{
			StreamUtil.writeInt( s, basePoints );
			StreamUtil.writeInt( s, extraPoints );
		}
		if ( type == 5 || type == 6 )
		{
			// The flag is true only when extraId is positive; for 0 or a negative value only false
			// is written, and read() then skips the id and its list.
			if ( extraId > 0 )
			{
				StreamUtil.writeBoolean( s, true );
				StreamUtil.writeInt( s, extraId );
				s.write( (byte)extraIds.length );
				for ( int i = 0; i < extraIds.length; i++ )
					StreamUtil.writeInt( s, extraIds[i] );
			}
			else
			{
				StreamUtil.writeBoolean( s, false );
			}
		}
		if ( type == 1 )
		{
			for ( int i = 0; i < changedFlags.length; i++ )
				for ( int j = 0; j < changedFlags[i].length; j++ )
					s.write( (byte)changedFlags[i][j] );
			StreamUtil.writeShort( s, (short)itemUses.length );
			for ( int i = 0; i < itemUses.length; i++ )
				StreamUtil.writeShort( s, (short)itemUses[i] );
		}
		StreamUtil.writeString( s, note );
		StreamUtil.writeInt( s, authorIndex );
		StreamUtil.writeInt( s, topicIndex );
		StreamUtil.writeInt( s, genreIndex );
		if ( type == 1 )
		{
			StreamUtil.writeInt( s, phase );
			StreamUtil.writeInt( s, bonusA );
			StreamUtil.writeInt( s, bonusB );
			StreamUtil.writeInt( s, bonusC );
			StreamUtil.writeInt( s, marker );
			StreamUtil.writeInt( s, reserve );
			s.write( (byte)events.length );
			for ( int i = 0; i < events.length; i++ )
			{
				StreamUtil.writeShort( s, (short)events[i][0] );
				StreamUtil.writeShort( s, (short)events[i][1] );
				StreamUtil.writeShort( s, (short)eventFlags[i] );
			}
		}
		StreamUtil.writeInt( s, pageStats.length );
		for ( int i = 0; i < pageStats.length; i++ )
			for ( int j = 0; j < pageStats[i].length; j++ )
				StreamUtil.writeInt( s, pageStats[i][j] );
		if ( type == 1 )
		{
			StreamUtil.writeInt( s, layout );
			StreamUtil.writeInt( s, ratingA );
			StreamUtil.writeInt( s, ratingB );
			StreamUtil.writeInt( s, ratingC );
			StreamUtil.writeInt( s, history.size( ) );
			for ( int i = 0; i < history.size( ); i++ )
			{
				int[] ls = (int[])history.elementAt( i );
				for ( int j = 0; j < ls.length; j++ )
					StreamUtil.writeInt( s, ls[j] );
			}
			StreamUtil.writeInt( s, counter );
			// The taste count is one byte, matching the single-byte read that drops extra entries.
			s.write( (byte)tasteScores.length );
			for ( int i = 0; i < tasteScores.length; i++ )
				s.write( (byte)tasteScores[i] );
			StreamUtil.writeInt( s, sections.size( ) );
			for ( int i = 0; i < sections.size( ); i++ )
			{
				int[] ls = (int[])sections.elementAt( i );
				StreamUtil.writeInt( s, ls[0] );
				StreamUtil.writeInt( s, ls[1] );
			}
		}
		if ( type != 0 ) StreamUtil.writeInt( s, bonus );
		StreamUtil.writeShort( s, (short)lastIndex );
	}
	
	
	/**
	 * Stores the phase, clears bonusA and bonusC and puts workType in bonusB. With phase 1, a
	 * selected soldier whose current order type is 16 has its orders cleared. Every soldier found
	 * from selectedIds(0) has its work timer reset.
	 */
	public final void applyPhase( int phase, int workType )
	{
		this.phase = phase;
		bonusA = bonusC = 0;
		bonusB = workType;
		int[] ids = game.selectedIds( 0 );
		for ( int i = 0; i < ids.length; i++ )
		{
			Soldier soldier = game.findSoldier( ids[i] );
			if ( soldier == null ) continue;
			if ( phase == 1 )
			{
				int orderType = soldier.currentOrderType( );
				if ( orderType == 15 && phase != 1 )
				{
					soldier.clearOrders( );
				}
				else if ( orderType == 16 && phase != 2 )
				{
					soldier.clearOrders( );
				}
			}
			soldier.workTimer = 0;
		}
	}
	
	
	/**
	 * Same as applyPhase with work type 0.
	 */
	public final void applyPhaseDefault( int phase )
	{
		applyPhase( phase, 0 );
	}
	
	
	/**
	 * Stores the season in layout and clears ratingC. While the issue is in phase 1, soldiers from
	 * selectedIds(1) drop order type 21, and also drop type 17 unless layout is 1. Every soldier
	 * found has its work timer reset.
	 */
	public final void setSeason( int season )
	{
		layout = season;
		ratingC = 0;
		int[] ids = game.selectedIds( 1 );
		for ( int i = 0; i < ids.length; i++ )
		{
			Soldier soldier = game.findSoldier( ids[i] );
			if ( soldier == null ) continue;
			if ( phase == 1 )
			{
				int orderType = soldier.currentOrderType( );
				if ( orderType == 21 )
				{
					soldier.clearOrders( );
				}
				else if ( orderType == 17 && layout != 1 )
				{
					soldier.clearOrders( );
				}
			}
			soldier.workTimer = 0;
		}
	}
	
	
	/**
	 * Columns below 100 address scores; 100 and above address pageStats[column % 100][1]. For
	 * example, 102 targets pageStats[2][1]. The result is clamped to 0..999, and the matching
	 * changedFlags entry is set only when the value rises. Example: 995 + 10 stores 999 and sets
	 * the flag; 995 - 5 stores 990 and leaves the flag alone.
	 */
	public final void adjustScore( int column, int amount )
	{
		if ( column < 100 )
		{
			int prev = scores[column];
			scores[column] = Game.clamp( scores[column] + amount, 0, 999 );
			if ( prev < scores[column] )
			{
				changedFlags[0][column] = 1;
			}
		}
		else
		{
			column %= 100;
			int prev = pageStats[column][1];
			pageStats[column][1] = Game.clamp( pageStats[column][1] + amount, 0, 999 );
			if ( prev < pageStats[column][1] )
			{
				changedFlags[1][column] = 1;
			}
		}
	}
	
	
	/**
	 * Returns the first record whose topic index is 2, whatever its value, or null.
	 */
	public final int[] findBestRecords( )
	{
		return findRecord( 2, -1 );
	}
	
	
	public final boolean hasProgress( int index )
	{
		return progress[index] > 0;
	}
	
	
	/**
	 * Row is levelBracket and column is ageBracket; each cell equals row * 3 + column, giving
	 * 0..8.
	 */
	private static final int[][] cellTable = new int[][]
	{
		new int[] { 0, 1, 2 },
		new int[] { 3, 4, 5 },
		new int[] { 6, 7, 8 },
	};
	
	
	/**
	 * 1 or less (negatives included) maps to 0, 2 to 4 maps to 1, and 5 or more maps to 2.
	 */
	public static int ageBracket( int grade )
	{
		int sub;
		if ( grade <= 1 )
		{
			sub = 0;
		}
		else if ( grade <= 4 )
		{
			sub = 1;
		}
		else
		{
			sub = 2;
		}
		return sub;
	}
	
	
	/**
	 * Example: grade 3 and slot 6 give age bracket 1 and level bracket 2, so cellTable[2][1]
	 * returns 7.
	 */
	public static int gridCell( int grade, int slot )
	{
		int a = ageBracket( grade );
		int b = levelBracket( slot );
		return cellTable[b][a];
	}
	
	
	/**
	 * Uses the same thresholds as ageBracket: 1 or less maps to 0, 2 to 4 to 1, and 5 or more to
	 * 2.
	 */
	public static int levelBracket( int slot )
	{
		int sub;
		if ( slot <= 1 )
		{
			sub = 0;
		}
		else if ( slot <= 4 )
		{
			sub = 1;
		}
		else
		{
			sub = 2;
		}
		return sub;
	}
	
	
	/**
	 * Uses position[0] as grade and position[1] as slot; after reset() both are 3, giving cell 4.
	 */
	public final int getGridCell( )
	{
		return gridCell( position[0], position[1] );
	}
	
	
	/**
	 * Parallel with categoryValues, one entry each for four categories.
	 */
	public static final String[] categoryNames = new String[]
	{
		"文章", "ﾃﾞｻﾞｲﾝ", "面白さ", "誤植"
	};
	
	
	public static final int[] categoryValues = new int[]
	{
		50, 51, 52, 53
	};
	
	
	// 読者層名(level[0-2] × grade[0-2])
	private static final String[][] audienceTable = new String[][]
	{
		new String[] { "若い男性", "若い男女", "若い女性" },
		new String[] { "壮年男性", "壮年の人", "壮年女性" },
		new String[] { "中年男性", "中年の人", "中年女性 " },
	};
	
	
	/**
	 * Picks the label with the same bracket indexing as gridCell and passes it through
	 * BaseScene.getLabel.
	 */
	public static String audienceLabel( int grade, int slot )
	{
		int a = ageBracket( grade );
		int b = levelBracket( slot );
		return BaseScene.getLabel( audienceTable[b][a] );
	}
	
	
	/**
	 * The cost per page falls as copies rise: below 100000 it is 650, below 200000 it is 550,
	 * below 400000 it is 450, and from 400000 up it is 350. Example: 20 pages at 150000 copies
	 * cost 550 * 20 = 11000. Exactly 100000 copies already uses 550.
	 */
	public static int pageCost( int pages, int copies )
	{
		int mult;
		if ( copies < 100000 )
		{
			mult = 650;
		}
		else if ( copies < 200000 )
		{
			mult = 550;
		}
		else if ( copies < 400000 )
		{
			mult = 450;
		}
		else
		{
			mult = 350;
		}
		return mult * pages;
	}
	
	
	/**
	 * Records new best scores, makes this the newest entry in magazines (capped at 32, with the
	 * oldest dropped), and then rolls a penalty bonus from scores[3].
	 */
	public final void publish( )
	{
		// Column 0 keeps its best in record int 64, column 1 in 65, and column 2 in 63; a stored
		// value is only replaced when the new score is higher.
		for ( int i = 0; i < weightIndices.length; i++ )
		{
			int col = weightIndices[i];
			int key = 63;
			if ( col == 0 )
				key = 64;
			else if ( col == 1 )
				key = 65;
			if ( scores[col] > game.record.ints[key] )
				game.record.ints[key] = scores[col];
		}
		
		type = 2;
		
		// The newest issue goes first; once the list passes 32 entries, the last (oldest) one is
		// removed.
		game.magazines.insertElementAt( this, 0 );
		if ( game.magazines.size( ) > 32 )
		{
			game.magazines.removeElementAt( game.magazines.size( ) - 1 );
		}
		
		game.playSound( 127 );
		
		game.record.ints[24]++;
		
		// Only an issue that has pages is marked sold out with circulation 100.
		if ( pageStats.length > 0 )
		{
			soldOut = true;
			circulation = 100;
		}
		
		// Soldier 0 must exist, since its orders are cleared without a null check.
		game.findSoldier( 0 ).clearOrders( );
		
		// Soldiers holding order 15, 16 or 17 anywhere in their queue are re-ordered with skill
		// 10, 20 or 30.
		for ( int i = 0; i < game.soldierLists[0].size( ); i++ )
		{
			Soldier soldier = (Soldier)game.soldierLists[0].elementAt( i );
			if ( soldier.indexOfOrder( 15 ) != -1 ||
					soldier.indexOfOrder( 16 ) != -1 ||
					soldier.indexOfOrder( 17 ) != -1 )
			{
				soldier.clearOrders( );
				soldier.orderSkillA( MathUtils.randomInt( 3 ) * 10 + 10 );
			}
		}
		
		bonus = 0;
		
		// The penalty depends on scores[3] and one roll s: 1 to 4 gives -2 when s < 10; 5 to 9
		// gives -3 when s < 20; 10 to 19 gives -4 when s < 40; 20 to 29 gives -5 when s < 80; 30
		// or more gives -7 when s < 90. Example: scores[3] = 12 with s = 25 gives -4. A score of 0
		// keeps bonus at 0.
		if ( scores[3] > 0 )
		{
			int s = MathUtils.randomInt( 100 );
			if ( scores[3] < 5 )
			{
				if ( s < 10 )
				{
					bonus = -2;
				}
			}
			else
			{
			if ( scores[3] < 10 )
			{
				if ( s < 20 )
				{
					bonus = -3;
				}
			}
			else
			{
			if ( scores[3] < 20 )
			{
				if ( s < 40 )
				{
					bonus = -4;
				}
			}
			else
			{
			if ( scores[3] < 30 )
			{
				if ( s < 80 )
				{
					bonus = -5;
				}
			}
			else
			{
				if ( s < 90 )
				{
					bonus = -7;
				}
			}
			}
			}
			}
		}
	}
	
	
	// ポイント種別
	public static final int[] weightIndices = new int[]
	{
		0, 1, 2
	};
	
	
	/**
	 * Returns amount clamped so that the addressed value plus amount stays within 0..999, using
	 * the same column addressing as adjustScore. Example: a value of 990 with amount 20 returns 9,
	 * and a value of 30 with amount -50 returns -30.
	 */
	public final int boostFor( int index, int amount )
	{
		int prev = index < 100 ? scores[index] : pageStats[index % 100][1];
		return Game.clamp( amount, -prev, 999 - prev );
	}
	
	
	/**
	 * Builds weighted candidate titles from whichever of topic, audience and category are present;
	 * a null topic gives the empty string. Placeholder arguments are joined with tabs in order.
	 * With all three present there are five weight-2 phrasings and one weight-1 phrasing.
	 */
	public static String describeTopic( Facility2 topic, Rank audience, Stage category )
	{
		Vector options = new Vector( );
		String text;
		if ( topic == null )
		{
			text = "";
		}
		else
		{
			if ( audience != null )
			{
				if ( category != null )
				{
					options.addElement( new Object[]
					{
						new int[]{ 2 },
						BaseScene.formatLabelPadded( "<0>で<1>する<2>", category.name + "\t" + topic.name + "\t" + audience.name )
					} );
					options.addElement( new Object[]
					{
						new int[]{ 2 },
						BaseScene.formatLabelPadded( "<0>で<1>in<2>", audience.name + "\t" + topic.name + "\t" + category.name )
					} );
					options.addElement( new Object[]
					{
						new int[]{ 2 },
						BaseScene.formatLabelPadded( "<0>の<1><2>", audience.name + "\t" + category.name + "\t" + topic.name )
					} );
					options.addElement( new Object[]
					{
						new int[]{ 2 },
						BaseScene.formatLabelPadded( "<0>と<1>で<2>", audience.name + "\t" + category.name + "\t" + topic.name )
					} );
					options.addElement( new Object[]
					{
						new int[]{ 2 },
						( TextTable.isJapanese( ) ) ? BaseScene.formatLabelPadded( "<0>の<1><2>", audience.name + "\t" + category.name + "\t" + topic.name ) :
							BaseScene.formatLabelPadded( "<0>の<1><2>", category.name + "\t" + audience.name + "\t" + topic.name )
					} );
					options.addElement( new Object[]
					{
						new int[]{ 1 },
						BaseScene.formatLabelPadded( "<0>で<1>", category.name + "\t" + topic.name )
					} );
				}
				else
				{
					options.addElement( new Object[]
					{
						new int[]{ 2 },
						BaseScene.formatLabelPadded( "<0>の<1>", audience.name + "\t" + topic.name )
					} );
				}
			}
			else
			{
				options.addElement( new Object[]
				{
					new int[]{ 2 },
					topic.name
				} );
			}
			// Each candidate takes the wrapped "<0>特集" form if that fits within 120 pixels of the
			// Font, and otherwise stays plain. A plain text that is still wider than 120 drops to
			// weight 0. Afterwards a random pick is made among the candidates that share the
			// highest weight.
			Font q = new Font( );
			int best = 0;
			for ( int i = 0; i < options.size( ); i++ )
			{
				Object[] op = (Object[])options.elementAt( i );
				int[] weight = (int[])op[0];
				text = (String)op[1];
				String s = BaseScene.formatLabelPadded( "<0>特集", text );
				int a = q.stringWidth( s );
				text = a <= 120 ? s : text;
				op[1] = text;
				a = q.stringWidth( text );
				if ( a > 120 )
					weight[0] = 0;
				best = best < weight[0] ? weight[0] : best;
			}
			Vector chosen = new Vector( );
			for ( int i = 0; i < options.size( ); i++ )
			{
				Object[] op = (Object[])options.elementAt( i );
				int[] weight = (int[])op[0];
				if ( weight[0] >= best )
					chosen.addElement( op );
			}
			if ( chosen.size( ) == 0 )
				chosen.addElement( options.firstElement( ) );
			text = (String)( (Object[])chosen.elementAt( MathUtils.randomInt( chosen.size( ) ) ) )[1];
		}
		return text;
	}
	
	
	/**
	 * authorIndex, topicIndex and genreIndex must be valid indexes into stages, facilities2 and
	 * ranks; reset() leaves two of them at -1. The base score adds topic rate and audience tier at
	 * 25 each, category power * 40 / 3, both levels * 6, and half of record int 68.
	 */
	public final void computeSales( )
	{
		Stage category = game.stages[authorIndex];
		Facility2 topic = game.facilities2[topicIndex];
		Rank audience = game.ranks[genreIndex];
		
		int score = topic.getRate( ) * 50 / 2 + audience.getTierValue( ) * 50 / 2;
		score = category.power * 40 / 3 + score + topic.level * 30 / 5 + audience.level * 30 / 5;
		score = game.record.ints[68] / 2 + score;
		
		// scores[2], scores[0] and scores[1] each go through the same diminishing curve: below 100
		// it gives s * 45 / 100, then 45 + (s - 100) / 4, then 70 + (s - 200) / 15, then from 500
		// up 90 + (s - 500) / 50. Example: 300 gives 70 + 6 = 76. The three results are weighted
		// at 100%, 50% and 200%.
		int s = scores[2];
		int gain;
		if ( s < 100 )
		{
			gain = s * 45 / 100;
		}
		else if ( s < 200 )
		{
			s -= 100;
			gain = 45 + s / 4;
		}
		else if ( s < 500 )
		{
			s -= 200;
			gain = 70 + s / 15;
		}
		else
		{
			s -= 500;
			gain = 90 + s / 50;
		}
		score += gain * 100 / 100;
		
		s = scores[0];
		if ( s < 100 )
		{
			gain = s * 45 / 100;
		}
		else if ( s < 200 )
		{
			s -= 100;
			gain = 45 + s / 4;
		}
		else if ( s < 500 )
		{
			s -= 200;
			gain = 70 + s / 15;
		}
		else
		{
			s -= 500;
			gain = 90 + s / 50;
		}
		score += gain * 50 / 100;
		
		s = scores[1];
		if ( s < 100 )
		{
			gain = s * 45 / 100;
		}
		else if ( s < 200 )
		{
			s -= 100;
			gain = 45 + s / 4;
		}
		else if ( s < 500 )
		{
			s -= 200;
			gain = 70 + s / 15;
		}
		else
		{
			s -= 500;
			gain = 90 + s / 50;
		}
		score = gain * 200 / 100 + score;
		
		// Both boosts stack: above 100, scores[2] gives 120% and then 108%.
		if ( scores[2] > 50 )
		{
			score = score * 120 / 100;
		}
		if ( scores[2] > 100 )
		{
			score = score * 108 / 100;
		}
		// Tier 0 gives 50% (one chance in four) or 70%; tier 1 gives 90% on three rolls of four
		// and 100% otherwise; tier 2 gives 100%; tiers 3 and 4 add 20 or 40 before applying 110%
		// or 120%. Any other tier leaves the score unchanged.
		int extra = 0;
		int multiplier = 100;
		if ( tier == 0 )
		{
			multiplier = MathUtils.randomInt( 4 ) == 0 ? 50 : 70;
		}
		else if ( tier == 1 )
		{
			if ( MathUtils.randomInt( 4 ) <= 2 )
				multiplier = 90;
		}
		else if ( tier == 2 )
		{
			multiplier = 100;
		}
		else if ( tier == 3 )
		{
			extra = 20;
			multiplier = 110;
		}
		else if ( tier == 4 )
		{
			extra = 40;
			multiplier = 120;
		}
		score = ( score + extra ) * multiplier / 100;
		// Issue numbers 0, 1 and 2 scale the score to 70%, 90% and 110%; later issues keep it as
		// is.
		if ( issueNumber == 0 )
		{
			score = score * 70 / 100;
		}
		else if ( issueNumber == 1 )
		{
			score = score * 90 / 100;
		}
		else if ( issueNumber == 2 )
		{
			score = score * 110 / 100;
		}
		
		if ( score < 300 )
		{
			if ( MathUtils.randomInt( 4 ) == 0 )
				score = score * 133 / 100;
		}
		
		// The sample count comes from a 30/70 blend of scores[2] and scores[0]. For example, a
		// blend of 120 falls in the 100..150 band and gives 7 samples. The count is always 4 to
		// 12, which keeps the division by length - 1 below from dividing by zero.
		int c = scores[2] * 30 / 100 + scores[0] * 70 / 100;
		if ( c <= 30 )
		{
			c = 4;
		}
		else if ( c <= 60 )
		{
			c = 5;
		}
		else if ( c <= 100 )
		{
			c = 6;
		}
		else if ( c <= 150 )
		{
			c = 7;
		}
		else if ( c <= 200 )
		{
			c = 8;
		}
		else if ( c <= 300 )
		{
			c = 9;
		}
		else if ( c <= 400 )
		{
			c = 10;
		}
		else if ( c <= 500 )
		{
			c = 11;
		}
		else
		{
			c = 12;
		}
		sampleTimes = new int[c];
		sampleValues = new int[c];
		sectionIds = new int[c];
		s = 0;
		// c is reused as a percentage taken from the summed topic scores. Example: a total of 500
		// gives 120 + 200 * 40 / 700 = 131.
		for ( int i = 0; i < game.topicScores.length; i++ )
		{
			s += game.topicScores[i] * 100 / 100;
		}
		if ( s < 300 )
		{
			c = 100 + s * 20 / 300;
		}
		else if ( s < 1000 )
		{
			c = 120 + ( s -= 300 ) * 40 / 700;
		}
		else if ( s < 2000 )
		{
			c = 140 + ( s -= 1000 ) * 40 / 1000;
		}
		else if ( s < 3000 )
		{
			c = 180 + ( s -= 2000 ) * 50 / 1000;
		}
		else if ( s < 5000 )
		{
			c = 230 + ( s -= 3000 ) * 40 / 2000;
		}
		else
		{
			c = 270 + ( s -= 5000 ) * 40 / 5000;
		}
		// The int cast applies to the difference before the multiplication by 3. Each later band
		// compresses only the excess above its threshold, one after another. Example: a stored
		// value of 7000 gives 12000, which becomes 10000 + 2000 * 90 / 100 = 11800.
		s = (int) ( game.record.longs[0] - 3000 ) * 3;
		if ( s > 10000 )
		{
			s -= 10000;
			s = s * 90 / 100 + 10000;
		}
		if ( s > 15000 )
		{
			s -= 15000;
			s = s * 80 / 100 + 15000;
		}
		if ( s > 20000 )
		{
			s -= 20000;
			s = s * 70 / 100 + 20000;
		}
		if ( s > 30000 )
		{
			s -= 30000;
			s = s * 60 / 100 + 30000;
		}
		if ( s > 40000 )
		{
			s -= 40000;
			s = s * 50 / 100 + 40000;
		}
		int[] area = new int[2];
		for ( int i = 0; i < sampleValues.length; i++ )
		{
			// quadratic curve evaluated in 12-bit fixed point
			int x = i * 4096 / ( sampleValues.length - 1 );
			// x runs from 0 to 4096 across the samples, and dividing by 4096 squared (16777216)
			// removes the scale. area[1] falls along the curve from 100 at the first sample to 10
			// at the last. Example: at x = 2048 it is (100 + 20 + 10) / 4 = 32. Integer steps are
			// evaluated left to right.
			area[0] = (int)( ( (long)0 * ( 4096 - x ) * ( 4096 - x ) + (long)20 * x * ( 4096 - x ) + (long)100 * x * x ) / 16777216L );
			area[1] = (int)( ( (long)100 * ( 4096 - x ) * ( 4096 - x ) + (long)20 * x * ( 4096 - x ) + (long)10 * x * x ) / 16777216L );
			int value = s * score / 200 * c / 100 * area[1] / 100;
			sampleValues[i] = value;
		}
	}
	
	
	/**
	 * Issue 1 uses the first-issue text, and every other number is formatted into the numbered
	 * label.
	 */
	public final String getIssueNumber( )
	{
		int issue = issueNumber;
		return issue == 1 ? TextTable.get( "創刊号" ) : BaseScene.formatLabel( "第<0>号", issue );
	}
	
	
	/**
	 * A null title is first replaced with the player's stored string 0.
	 */
	public final String getLabel( )
	{
		if ( title == null )
			title = game.record.strings[0];
		return formatIssue( title, issueNumber );
	}
	
	
	private static String formatIssue( String title, int issue )
	{
		return issue == 1 ? BaseScene.formatLabelPadded( "<0> 創刊号", title ) :
			BaseScene.formatLabelPadded( "<0> 第<1>号", title + "\t" + issue );
	}
	
	
	/**
	 * Formats an issue label for any number, using the player's stored title.
	 */
	public static String issueLabel( int issue )
	{
		return formatIssue( Game.getInstance( ).record.strings[0], issue );
	}
	
	
	/**
	 * Seconds in one day (24 * 60 * 60).
	 */
	public static int daySeconds( )
	{
		return 86400;
	}
	
	
	/**
	 * Higher circulation gives a smaller value. At 310000 or more it is 1, and below 5000 it is
	 * 100. Bands from 120000 down to 5000 add MathUtils.randomInt to a base; for example, 45000
	 * gives 20 plus randomInt(20).
	 */
	public static int reachFactor( int circulation )
	{
		int value;
		if ( circulation >= 310000 )
		{
			value = 1;
		}
		else if ( circulation >= 230000 )
		{
			value = 2;
		}
		else if ( circulation >= 160000 )
		{
			value = 3;
		}
		else if ( circulation >= 120000 )
		{
			value = 4 + MathUtils.randomInt( 2 );
		}
		else if ( circulation >= 110000 )
		{
			value = 6 + MathUtils.randomInt( 2 );
		}
		else if ( circulation >= 100000 )
		{
			value = 8 + MathUtils.randomInt( 3 );
		}
		else if ( circulation >= 80000 )
		{
			value = 11 + MathUtils.randomInt( 4 );
		}
		else if ( circulation >= 60000 )
		{
			value = 15 + MathUtils.randomInt( 5 );
		}
		else if ( circulation >= 40000 )
		{
			value = 20 + MathUtils.randomInt( 20 );
		}
		else if ( circulation >= 30000 )
		{
			value = 40 + MathUtils.randomInt( 20 );
		}
		else if ( circulation >= 20000 )
		{
			value = 60 + MathUtils.randomInt( 20 );
		}
		else if ( circulation >= 10000 )
		{
			value = 80 + MathUtils.randomInt( 20 );
		}
		else if ( circulation >= 5000 )
		{
			value = 90 + MathUtils.randomInt( 10 );
		}
		else
		{
			value = 100;
		}
		return value;
	}
	
	
	/**
	 * Clears the current magazine and clears the orders of every mode-1 soldier belonging to a
	 * state-2 student. The sound call is wrapped so that a failure there is ignored after the
	 * state changes are done.
	 */
	public static void refreshMarket( )
	{
		game.magazine = null;
		
		for ( int l = 0; l < game.students.length; l++ )
		{
			Student student = game.students[l];
			if ( student.state != 2 ) continue;
			Soldier soldier = game.findSoldier( student.recordId );
			if ( soldier == null || soldier.mode != 1 ) continue;
			soldier.clearOrders( );
		}
		
		try
		{
			game.playSound( 122 );
		}
		catch ( Exception ex )
		{
		}
	}
	
	
	/**
	 * Types 0, 5 and 6 count as special.
	 */
	public final boolean isSpecialKind( )
	{
		return type == 5 || type == 6 || type == 0;
	}
	
	
	/**
	 * Returns false as soon as any used event slot (id not -1) still has a positive count;
	 * otherwise, including when events is null, it returns true. Example: {{-1,3},{4,0}} gives
	 * true, and {{4,2}} gives false.
	 */
	public final boolean isFinished( )
	{
		boolean finished = false;
		if ( events != null )
		{
			for ( int i = 0; i < events.length; i++ )
			{
				if ( events[i][0] != -1 && events[i][1] > 0 )
				{
					return finished;
				}
			}
			return true;
		}
		return true;
	}
	
	
	/**
	 * lastIndex is set to -1 by reset() and saved as the final short of the stream; extraCounter
	 * is saved as an int right after revenue.
	 */
	public int lastIndex;
	public int extraCounter;
}
