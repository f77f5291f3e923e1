package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.game.Badge;
import app.game.CityEvent;
import app.game.CityFacility;
import app.game.CityQuest;
import app.game.CityUpgrade;
import app.game.CityZone;
import app.game.Entity;
import app.game.Event;
import app.game.Expedition;
import app.game.Facility;
import app.game.Facility2;
import app.game.Item;
import app.game.Mission;
import app.game.Notice;
import app.game.Plot;
import app.game.Quest;
import app.game.Rank;
import app.game.Recipe;
import app.game.Research;
import app.game.Stage;
import app.game.Student;
import app.region.LayoutSolver;
import app.region.PieceCache;
import app.screen.AwardScreen;
import app.screen.BootForm;
import app.screen.GameLoop;
import app.screen.MenuScreen;
import app.screen.TitleForm;
import map.Building;
import map.Cursor;
import map.Magazine;
import map.Soldier;
import map.Tile;
import map.TileMap;
import map.Town;
import ralrarex.android.data.PaletteFactory;
import ralrarex.android.scene.Task;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.Message;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextTable;

/**
 * The game singleton: master data loaded by BootForm, the state of the game in progress (the
 * GAME record, town, tile map, soldiers, magazines), the SYSTEM record, and the rules that act on
 * them (tick, money, flags, events, save and load), plus drawing and layout helpers shared by the
 * screens.
 * <p>
 * Record store 0 holds record 0 = SYSTEM (settings, slot summaries, crash log), records 1-2 = save
 * slots, records 3-4 = suspend slots. Both records are {@link Message}s; a slot record carries the
 * GAME record's ints/longs/strings and, in its blobs, the saved state of the entity tables, the
 * town, the tile map, the soldiers and the magazines.
 */
public final class Game {

	private static Game instance;

	// =========================================================================
	// Colours and static tables
	// =========================================================================

	/** Lines of frames and boxes. */
	public static final int COLOR_LINE = 0x5a4632;
	/** Text of a selected row. */
	public static final int COLOR_SELECTED = 0xd04010;
	/** Plain text. */
	public static final int textColor = 0x303030;
	/** Background of the cursor row. */
	public static final int COLOR_CURSOR = 0xffe890;
	/** Text on the cursor row. */
	public static final int COLOR_CURSOR_TEXT = 0x802000;
	/** Fill of a selected cell. */
	public static final int selectionColor = 0xfff4c0;
	/** Divider lines inside panels. */
	public static final int dividerColor = 0xb4a08c;
	/** Colour set before drawing divider lines. */
	public static final int dividerImage = 0xc8b4a0;
	/** Colour set before drawing highlight bands. */
	public static final int highlightImage = 0xfff0a0;
	/** Line style for dotted separators. */
	public static final int lineStyle = 1;

	/**
	 * Map pixel steps of the four walking directions (a cell's -y, +x, +y, -x neighbour), x
	 * halved: the callers double x, so that a step goes along the 2:1 slope of the cells.
	 */
	public static final int[][] DIRS = { { 1, -1 }, { 1, 1 }, { -1, 1 }, { -1, -1 } };
	/** Four grid neighbours used by path search, with the direction id of each step. */
	public static final int[][] directionOffsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
	public static final int[] directionIds = { 0, 1, 2, 3 };
	/** Neighbour cells checked around a building or tile. */
	public static final int[][] neighborDeltas = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
	/** The four cells next to a tile, in the order of a tile's shadowState directions. */
	public static final int[][] neighborOffsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
	/** Map pixel step of a building's facing per rotation, x halved (as DIRS): Building.getOffsetFor doubles x. */
	public static final int[][] rangeTable = { { 1, -1 }, { 1, 1 }, { -1, 1 }, { -1, -1 } };
	/** Frames (0-19) of a walker's seated animations that show a hit. */
	public static final boolean[] FRAME_FLAGS = { false, false, true, false, false, true, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false };
	/**
	 * Per walker animation of charSprites (poseAnimation): {animation, frames, group, speed,
	 * range, extra}. Group 0 standing (2-5, and 16-19 carrying), 1 walking (6-9, and 20-23
	 * carrying), 2 seated (11-14), 3 other; extra 1: a second sprite (animation 13) one key
	 * behind the body.
	 */
	public static final int[][] SPRITE_INFO = {
			{ 0, 4, 3, 2, 0, 0 }, { 1, 4, 3, 2, 0, 0 }, { 2, 4, 0, 2, 0, 0 }, { 3, 4, 0, 2, 0, 0 }, { 4, 4, 0, 2, 0, 0 },
			{ 5, 4, 0, 2, 0, 0 }, { 6, 4, 1, 2, 0, 0 }, { 7, 4, 1, 2, 0, 0 }, { 8, 4, 1, 2, 0, 0 }, { 9, 4, 1, 2, 0, 0 },
			{ 10, 4, 3, 2, 0, 0 }, { 11, 4, 2, 2, 1, 1 }, { 12, 4, 2, 2, 1, 1 }, { 13, 4, 2, 2, 1, 1 }, { 14, 4, 2, 2, 1, 1 },
			{ 15, 4, 3, 2, 0, 0 }, { 16, 4, 0, 2, 0, 0 }, { 17, 4, 0, 2, 0, 0 }, { 18, 4, 0, 2, 0, 0 }, { 19, 4, 0, 2, 0, 0 },
			{ 20, 4, 1, 2, 0, 0 }, { 21, 4, 1, 2, 0, 0 }, { 22, 4, 1, 2, 0, 0 }, { 23, 4, 1, 2, 0, 0 } };
	/** Per command piece: {width, height, sprite, frames, cost, blocking}. */
	public static final int[][] pieceInfo = { { 1, 1, 0, 1, 0, 0 }, { 1, 1, 1, 1, 0, 1 }, { 2, 1, 2, 1, 0, 1 }, { 1, 2, 3, 1, 0, 1 } };
	/** Cell index tables for sprite sheets built in code; [1][3] is the tile grid. */
	public static final int[][][] gridIndices = {
			{ { 0 }, { 1 }, { 2 }, { 3 } },
			{ { 0 }, { 1 }, { 2 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 } } };
	/** Tile cells open from the start. */
	public static final int[] unlockedIds = { 0, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Caption of each soft-key command id (translated through the soft-key table when shown). A
	 * command is pressed when a soft key that shows its caption is pressed, so captions are unique.
	 */
	public static final String[] labels = {
			"", "\u30e1\u30cb\u30e5\u30fc", "\u7d42\u4e86", "\u623b\u308b", "\u6c7a\u5b9a", "\u306f\u3044", "\u3044\u3044\u3048", "\u30bb\u30fc\u30d6", "\u30b3\u30de\u30f3\u30c9", "\u6b21\u3078",
			"\u524d\u3078", "\u6b63\u5f0f\u7248\u3078", "\u95b2\u89a7", "\u5207\u66ff", "\u8a73\u7d30", "\u89e3\u7d04", "\u5168\u4f53", "\u4e26\u66ff", "\u9078\u629e", "\u4e2d\u65ad",
			"\u5b8c\u4e86", "\u8cfc\u5165", "\u8a2d\u5b9a", "\u8ffd\u52a0", "\u524a\u9664", "\u6253\u5207\u308a", "\u4e00\u89a7", "\u60c5\u5831", "\u7d99\u7d9a", "\u78ba\u5b9a",
			"\u30d8\u30eb\u30d7", "\u9280\u884c", "\u30b9\u30ad\u30c3\u30d7", "\u5c65\u6b74", "\u5909\u66f4", "\u51fa\u7248\u60c5\u5831", "\u5730\u56f3", "\u5e97\u8217\u4e00\u89a7", "\u9589\u3058\u308b" };
	/**
	 * Event messages (evtmsgs.txt), set by BootForm; entry i is event i's conversation:
	 * "speaker\tface\tcost\tnext script\tline\t...", &lt;n&gt; replaced by the event's arguments.
	 */
	public static String[] messageTable;
	/**
	 * Ledger columns, the kinds that spend and addFunds are given: 0 other (prizes), 1 the magazine
	 * (sales, ad results, issues, freelancers), 2 exploration, 3 the lab, 4 reporters (recruiting,
	 * hiring, training, part-time pay), 5 advertising, 6 business (contracts, the item shop, the bank).
	 */
	public static final String[] costLabels = { "\u305d\u306e\u4ed6", "\u96d1\u8a8c", "\u63a2\u691c", "\u7814\u7a76\u5ba4", "\u8a18\u8005", "\u5e83\u544a", "\u4e8b\u696d" };
	/** Per ledger column: bit 1 = has income, bit 2 = has expenses. */
	public static final int[] costFlags = { 1, 3, 3, 2, 3, 2, 3 };
	/**
	 * Talk scripts (talk.txt), set by BootForm; a conversation goes on with script "next script":
	 * "speaker\tface\tend type\tnext script\tline\t...".
	 */
	public static String[] talkLines;

	/** Blobs of a slot record: blob 0 one byte a student (Student.setState marks it), then the saved state of these parts, in this order. */
	private static final int BLOB_STUDENTS = 0, BLOB_ENTITIES = 1, BLOB_TOWN = 2, BLOB_MAP = 3, BLOB_SOLDIERS = 4, BLOB_MAGAZINES = 5, BLOB_RECORDS = 6,
			BLOB_COUNT = 7;

	/**
	 * Template of a GAME record (Message children, ints, longs, strings, blobs), used to parse a slot
	 * record or its header: {@code new Message(intSizes, longSizes, stringSizes, blobSizes, childSizes)}.
	 */
	public static final Message[] intSizes = new Message[0];
	public static final int[] longSizes = new int[256];
	public static final long[] stringSizes = new long[16];
	public static final String[] blobSizes = { "", "", "", "", "", "", "", "" };
	public static final byte[][] childSizes = new byte[BLOB_COUNT][0];

	/** The off-screen map image and its graphics, shared by the field screens. */
	public static Image mapImage;
	public static Graphics mapGraphics;
	/** The field's second off-screen buffer, made and dropped together with the map image. */
	public static Image spareImage;
	public static Graphics spareGraphics;

	// =========================================================================
	// Records
	// =========================================================================

	/** SYSTEM record (store record 0): ints, strings (slot summaries, crash log), blobs[0] seen students. */
	public Message saveData;
	/** GAME record of the game in progress: ints (date, flags), longs (money), strings (names). */
	public Message record;
	/** Not null once the SYSTEM record exists, so a crash can be logged into it. */
	public Boolean crashReport;
	/** Slot of the game in progress: 0-1 save slots, 2-3 suspend slots. */
	private int currentSlot;
	/** Game flags (event ids done), kept in the GAME record's blob of entity state. */
	private byte[] flagBits = new byte[512];
	/** Identifier sent with a save transfer. */
	public String deviceId = Long.toHexString(System.currentTimeMillis());

	// =========================================================================
	// Tasks
	// =========================================================================

	/** The program's first task. */
	public Task initialTask;
	/** The task shown once BootForm has loaded the data. */
	public Task lastMode;
	/** The field screen of the game in progress. */
	public AwardScreen awardScreen;
	/** The scene that opened a sub-screen, cleared when a game starts. */
	public Task currentScene;

	// =========================================================================
	// Master data (BootForm)
	// =========================================================================

	public String[] helpLines;
	public String[] studentDefs;
	public int[] tagIds;
	public String[] tagNames;
	public String[] tagValues;
	public String[] categoryNames;
	public int[] levelDeltas;
	public int mainCharaIndex;
	public Facility mainFacility;

	public Recipe[] recipes;
	/** The events in file order (BootForm): the field's unlock scan tries them, entity group 1. */
	public Recipe[] visibleRecipes;
	public Student[] students;
	public Research[] items;
	public Research[] itemsByIndex;
	public CityQuest[] recruits;
	public Expedition[] jobs;
	public Facility[] banks;
	public CityFacility[] cityFacilities;
	public CityEvent[] cityEvents;
	public CityUpgrade[] cityUpgrades;
	public Notice[] notices;
	public Mission[] missions;
	public Stage[] stages;
	public Facility2[] facilities2;
	public Rank[] ranks;
	public Badge[] badges;
	public Event[] events;
	public Plot[] plots;
	public CityZone[] zones;
	public Item[] chips;
	public Quest[] quests;

	public SpriteSet headerSprite;
	public SpriteSet cellSprite;
	public SpriteSet panelSprite;
	public SpriteSet iconSprite;
	public SpriteSet tileSprite;
	public SpriteSet pictureSprite;
	public SpriteSet bgSprite;
	public SpriteSet frameSprite;
	public SpriteSet cursorSprite;
	public SpriteSet shopSprite;
	public SpriteSet dialogSprite;
	public SpriteSet stampSprite;
	public SpriteSet[] textSprites = new SpriteSet[1];

	// =========================================================================
	// State of the game in progress
	// =========================================================================

	public Town town;
	public TileMap tileMap;
	/** Soldiers on the field (Soldier). */
	public Vector soldiers = new Vector();
	/** Published and running magazines (Magazine). */
	public Vector magazines = new Vector();
	/** The magazine in production, or null. */
	public Magazine magazine;
	/** The exploration course: members and events (int[], see startExplore). */
	public Vector objectList = new Vector();
	/** Events waiting for the field screen to show them: Object[]{Integer id, String text, int[] values}. */
	public Vector eventQueue = new Vector();
	/** Delayed events: Object[]{int[] action, Integer kind, String text, int[] {tick, delay}}. */
	public Vector pendingEvents = new Vector();
	/** Timed scripts (BuildingRecord) run by the field screen. */
	public Vector messages = new Vector();
	/** Rewards collected on an exploration (int[]). */
	public Vector rewards = new Vector();
	/** Simple counter of game ticks. */
	private int ticks;
	/** A counter compared by the field's exploration code. */
	public int progress;

	// =========================================================================
	// Singleton
	// =========================================================================

	private Game() {
		this.saveData = newSystemRecord();
		this.record = new Message(intSizes, longSizes, stringSizes, blobSizes, childSizes);
		this.initialTask = new BootForm();
		this.lastMode = new TitleForm();
	}

	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}
		return instance;
	}

	private static Message newSystemRecord() {
		int[] ints = new int[32];
		for (int i = 6; i <= 9; i++) {
			ints[i] = -1;
		}
		ints[3] = 3;
		ints[4] = 3;
		String[] strings = new String[16];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = "";
		}
		for (int i = 4; i <= 9; i++) {
			strings[i] = "0";
		}
		return new Message(null, ints, new long[4], strings, new byte[][] { new byte[0] });
	}

	// =========================================================================
	// Save and load (record store 0)
	// =========================================================================

	/**
	 * Reads the SYSTEM record (record 0); false when there is none yet (first run).
	 */
	public boolean isLoaded() {
		try {
			byte[] bytes = PaletteFactory.loadBytes(0, 0);
			if (bytes == null || bytes.length == 0) {
				return false;
			}
			Message system = newSystemRecord();
			system.parseFrom(bytes);
			this.saveData = system;
			this.crashReport = Boolean.TRUE;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Sets up a fresh SYSTEM record on the first run; the caller saves it. */
	public void initNewGame() {
		this.saveData = newSystemRecord();
		this.saveData.ints[0] = 104;
		this.crashReport = Boolean.TRUE;
	}

	/** Writes the SYSTEM record (record 0): settings, slot summaries, crash log. */
	public void save() {
		PaletteFactory.writeBytes(0, this.saveData.toByteArray());
	}

	/**
	 * Writes the game in progress to its save slot (records 1-2) and its summary into the SYSTEM
	 * record, then saves that too.
	 */
	public void saveGame() throws IOException {
		writeSlot(this.currentSlot % 2);
	}

	private void writeSlot(int slot) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtil.writeBytes(out, this.flagBits, true);
		Entity[][] groups = entityGroups();
		for (int i = 0; i < groups.length; i++) {
			for (int j = 0; j < groups[i].length; j++) {
				if (groups[i][j] != null) {
					groups[i][j].save(out);
				}
			}
		}
		this.record.blobs[BLOB_ENTITIES] = out.toByteArray();
		out = new ByteArrayOutputStream();
		if (this.town != null) {
			this.town.save(out);
		}
		this.record.blobs[BLOB_TOWN] = out.toByteArray();
		out = new ByteArrayOutputStream();
		if (this.tileMap != null) {
			this.tileMap.save(out);
		}
		this.record.blobs[BLOB_MAP] = out.toByteArray();
		out = new ByteArrayOutputStream();
		StreamUtil.writeShort(out, (short) this.soldiers.size());
		for (int i = 0; i < this.soldiers.size(); i++) {
			Soldier s = (Soldier) this.soldiers.elementAt(i);
			StreamUtil.writeInt(out, s.type);
			StreamUtil.writeInt(out, s.owner);
			s.save(out);
		}
		this.record.blobs[BLOB_SOLDIERS] = out.toByteArray();
		out = new ByteArrayOutputStream();
		StreamUtil.writeShort(out, (short) this.magazines.size());
		for (int i = 0; i < this.magazines.size(); i++) {
			((Magazine) this.magazines.elementAt(i)).write(out);
		}
		// The current issue: its index in magazines once published, -1 for none, or -2 and the
		// issue itself while it is in production (not yet in magazines).
		int current = this.magazine == null ? -1 : this.magazines.indexOf(this.magazine);
		StreamUtil.writeInt(out, this.magazine != null && current == -1 ? -2 : current);
		if (this.magazine != null && current == -1) {
			this.magazine.write(out);
		}
		this.record.blobs[BLOB_MAGAZINES] = out.toByteArray();
		out = new ByteArrayOutputStream();
		StreamUtil.writeShort(out, (short) this.objectList.size());
		for (int i = 0; i < this.objectList.size(); i++) {
			// an exploration's course entries (startExplore)
			int[] entry = (int[]) this.objectList.elementAt(i);
			StreamUtil.writeShort(out, (short) entry.length);
			for (int j = 0; j < entry.length; j++) {
				StreamUtil.writeInt(out, entry[j]);
			}
		}
		this.record.blobs[BLOB_RECORDS] = out.toByteArray();

		// Slot 0-1 = records 1-2 (save), 2-3 = records 3-4 (suspend).
		PaletteFactory.writeBytes(1 + slot, this.record.toByteArray());
		int[] sys = this.saveData.ints;
		sys[(slot < 2 ? 6 : 8) + slot % 2] = this.record.ints[0] * 100 * 100 + this.record.ints[1] * 100 + this.record.ints[2];
		this.saveData.strings[(slot < 2 ? 2 : 6) + slot % 2] = this.record.strings[0] == null ? "" : this.record.strings[0];
		this.saveData.strings[(slot < 2 ? 4 : 8) + slot % 2] = String.valueOf(this.record.longs[0]);
		sys[10] = slot % 2;
		save();
	}

	/**
	 * Loads a game: from save slot {@code slot} (records 1-2), or from suspend slot {@code slot}
	 * (records 3-4) when {@code suspended}.
	 */
	public void startGame(int slot, boolean suspended) {
		this.currentSlot = slot + (suspended ? 2 : 0);
		newGameState();
		byte[] bytes = PaletteFactory.loadBytes(0, 1 + this.currentSlot);
		try {
			Message rec = new Message(intSizes, longSizes, stringSizes, blobSizes, childSizes);
			rec.parseFrom(bytes);
			this.record = rec;
			readParts(rec.blobs);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		this.saveData.ints[10] = slot;
		this.currentScene = null;
	}

	/**
	 * Starts a new game in slot {@code slot}: the town name and the magazine name given in the
	 * new-game dialog.
	 */
	public void startGame(int slot, String townName, String magazineName) {
		this.currentSlot = slot;
		this.record = new Message(intSizes, longSizes, stringSizes, blobSizes, childSizes);
		for (int i = 0; i < this.record.strings.length; i++) {
			this.record.strings[i] = "";
		}
		this.flagBits = new byte[this.flagBits.length];
		newGameState();
		this.record.strings[0] = magazineName;
		this.record.strings[1] = townName;
		this.record.ints[0] = 0;
		this.record.ints[41] = -1;
		this.record.ints[48] = -1;
		this.record.ints[84] = -1;
		this.record.ints[75] = -1;
		this.record.longs[0] = START_FUNDS;
		this.town.reset();
		this.town.name = townName;
		// The company starts with the two reporters that the new-game screen (MenuScreen 37) shows
		// joining it: the first and the third of the students with flag 2.
		Vector members = new Vector();
		for (int i = 0; i < this.students.length; i++) {
			if (this.students[i].hasFlag(2)) {
				members.addElement(this.students[i]);
			}
		}
		((Student) members.elementAt(0)).setState(2);
		((Student) members.elementAt(2)).setState(2);
		this.currentScene = null;
	}

	/** Money a new game starts with. */
	private static final long START_FUNDS = 5000L;

	private void newGameState() {
		this.record.blobs[BLOB_STUDENTS] = new byte[this.students.length];
		this.town = new Town().initialize();
		this.soldiers = new Vector();
		for (int i = 0; i < this.soldierLists.length; i++) {
			this.soldierLists[i] = new Vector();
		}
		this.magazines = new Vector();
		this.magazine = null;
		MathUtils.fill(this.adSlots, -1);
		MathUtils.fill(this.serialSlots, -1);
		calcRank();
		this.objectList = new Vector();
		// out of any exploration (startExplore): a load brings back only its course entries
		this.mode = 0;
		this.timer = 0;
		this.progress = 0;
		this.members = new int[2][0];
		this.currentEntry = null;
		this.currentQuest = null;
		this.eventQueue = new Vector();
		this.eventScreen = null;
		this.pendingEvents = new Vector();
		this.messages = new Vector();
		this.rewards = new Vector();
		Entity[][] groups = entityGroups();
		for (int i = 0; i < groups.length; i++) {
			for (int j = 0; j < groups[i].length; j++) {
				if (groups[i][j] != null) {
					groups[i][j].reset();
				}
			}
		}
		// The map is placed once the chips are reset: Item.reset builds the footprints and
		// shapes of their rotations that the placing reads.
		this.tileMap = new TileMap();
		this.tileMap.setData(new ralrarex.android.util.ResourcePack(PaletteFactory.loadBytes(1, 0)).readBytes("map.dat"));
	}

	private void readParts(byte[][] blobs) throws IOException {
		InputStream in = new ByteArrayInputStream(blobs[BLOB_ENTITIES]);
		this.flagBits = StreamUtil.readAllBytesWithLength(in);
		Entity[][] groups = entityGroups();
		for (int i = 0; i < groups.length; i++) {
			for (int j = 0; j < groups[i].length; j++) {
				if (groups[i][j] != null) {
					groups[i][j].load(in);
				}
			}
		}
		if (blobs[BLOB_TOWN].length > 0) {
			this.town.load(new ByteArrayInputStream(blobs[BLOB_TOWN]));
		}
		if (blobs[BLOB_MAP].length > 0) {
			this.tileMap.load(new ByteArrayInputStream(blobs[BLOB_MAP]));
		}
		in = new ByteArrayInputStream(blobs[BLOB_SOLDIERS]);
		for (int n = StreamUtil.readShort(in), i = 0; i < n; i++) {
			Soldier s = new Soldier(StreamUtil.readInt(in), StreamUtil.readInt(in));
			s.load(in);
			s.restoreTiles();
			this.soldiers.addElement(s);
			this.soldierLists[s.type].addElement(s);
			this.nextSoldierId = Math.max(this.nextSoldierId, s.id + 1);
		}
		if (blobs[BLOB_MAP].length > 0) {
			this.tileMap.reload();
		}
		in = new ByteArrayInputStream(blobs[BLOB_MAGAZINES]);
		for (int n = StreamUtil.readShort(in), i = 0; i < n; i++) {
			Magazine m = new Magazine().reset();
			m.read(in);
			this.magazines.addElement(m);
		}
		int current = StreamUtil.readInt(in);
		this.magazine = current == -2 ? new Magazine().reset() : current < 0 ? null : (Magazine) this.magazines.elementAt(current);
		if (current == -2) {
			this.magazine.read(in);
		}
		in = new ByteArrayInputStream(blobs[BLOB_RECORDS]);
		for (int n = StreamUtil.readShort(in), i = 0; i < n; i++) {
			int[] entry = new int[StreamUtil.readShort(in)];
			for (int j = 0; j < entry.length; j++) {
				entry[j] = StreamUtil.readInt(in);
			}
			this.objectList.addElement(entry);
		}
	}

	/**
	 * The entity tables whose state is saved with a game, in save order (rebuilt when a game
	 * starts and after loading, since BootForm and TitleForm replace the tables). The field tries
	 * to unlock the records of groups 1 and up as time passes, group 1 (the events) on every
	 * tick.
	 */
	public Entity[][] entities = new Entity[0][];

	private Entity[][] entityGroups() {
		this.entities = new Entity[][] { nonNull(this.students), nonNull(this.visibleRecipes), nonNull(this.items), nonNull(this.recruits), nonNull(this.jobs), nonNull(this.banks),
				nonNull(this.cityFacilities), nonNull(this.cityEvents), nonNull(this.cityUpgrades), nonNull(this.notices), nonNull(this.missions),
				nonNull(this.stages), nonNull(this.facilities2), nonNull(this.ranks), nonNull(this.events), nonNull(this.plots),
				nonNull(this.zones), nonNull(this.chips), nonNull(this.quests), nonNull(this.partners) };
		return this.entities;
	}

	private static Entity[] nonNull(Entity[] group) {
		return group == null ? new Entity[0] : group;
	}

	/** Reads a soldier's order list: a short count, then each order as length-prefixed ints. */
	public static Vector readOrders(InputStream in) {
		Vector orders = new Vector();
		int n = StreamUtil.readShort(in);
		for (int i = 0; i < n; i++) {
			int[] order = new int[StreamUtil.readShort(in)];
			for (int j = 0; j < order.length; j++) {
				order[j] = StreamUtil.readInt(in);
			}
			orders.addElement(order);
		}
		return orders;
	}

	/** Writes a soldier's order list in the form {@link #readOrders} reads. */
	public static void writeOrders(OutputStream out, Vector orders) throws IOException {
		StreamUtil.writeShort(out, (short) orders.size());
		for (int i = 0; i < orders.size(); i++) {
			int[] order = (int[]) orders.elementAt(i);
			StreamUtil.writeShort(out, (short) order.length);
			for (int j = 0; j < order.length; j++) {
				StreamUtil.writeInt(out, order[j]);
			}
		}
	}

	/**
	 * Pack (1, n) of each sprite set that BootForm does not load itself; in the order finishLoad
	 * assigns them.
	 */
	private static final int[] SPRITE_PACKS = { 20, 21, 22, 23, 24, 25, 26, 27, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
			42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

	/**
	 * Called by BootForm once every table is loaded: loads the screens' sprite sets (a missing pack
	 * leaves an empty set), the off-screen map image and a first game state.
	 */
	public void finishLoad() {
		SpriteSet[] sets = new SpriteSet[SPRITE_PACKS.length];
		for (int i = 0; i < sets.length; i++) {
			sets[i] = new SpriteSet().init(0);
			try {
				sets[i].load(PaletteFactory.loadBytes(1, SPRITE_PACKS[i]));
			} catch (Exception e) {
				// no such pack: the set stays empty
			}
		}
		int k = 0;
		this.sprites = sets[k++];
		this.icons = sets[k++];
		this.iconSprites = sets[k++];
		this.iconSheet = sets[k++];
		this.uiSprites = sets[k++];
		this.ui = sets[k++];
		this.uiSkin = sets[k++];
		this.fieldSprites = sets[k++];
		this.gridSprites = sets[k++];
		this.hudSprites = sets[k++];
		this.windowSheet = sets[k++];
		this.awardSprites = sets[k++];
		this.spriteSheet = sets[k++];
		this.effectSheet = sets[k++];
		this.popupSprites = sets[k++];
		this.stageFrames = sets[k++];
		this.zoneSprites = sets[k++];
		this.characterSprites = sets[k++];
		this.effects = sets[k++];
		this.portraits = sets[k++];
		this.mapLayer = sets[k++];
		this.groundLayer = sets[k++];
		this.backLayer = sets[k++];
		this.frontLayer = sets[k++];
		this.mainLayer = sets[k++];
		this.fontSheet = sets[k++];
		this.sourceSprites = sets[k++];
		this.rings = sets[k++];
		this.tileSprites = sets[k++];
		this.tiles = sets[k++];
		this.arrowSet = sets[k++];
		this.charSprites = sets[k++];
		this.effectSprites = sets[k++];
		this.cityRenderer = sets[k++];
		this.markers = sets[k++];
		this.itemSprites = this.iconSprites;
		this.unitSprites = new SpriteSet[] { this.charSprites };
		loadSounds();
		this.panelSprites = new SpriteSet[] { this.tileSprites };
		loadPartners();
		prepareMap();
		if (this.town == null) {
			newGameState();
		}
	}

	/** The newest published issue (Magazine.publish puts it first in magazines), or null. */
	public Magazine newMagazine() {
		return this.magazines.size() == 0 ? null : (Magazine) this.magazines.firstElement();
	}

	// =========================================================================
	// Tick
	// =========================================================================

	/** The queued event's screen that tick opened last; the next one waits until it is closed. */
	private Task eventScreen;
	/** The top task at the last tick: a screen just opened runs a frame before an event covers it. */
	private Task lastTop;

	/**
	 * Once per frame (GameLoop): while the field runs, opens the next queued event over whatever
	 * screen is in front, once the one opened before is closed.
	 */
	public void tick() {
		Task top = GameLoop.acquireLock().getTopTask();
		boolean started = top == this.lastTop;
		this.lastTop = top;
		if (started && this.eventQueue.size() > 0 && this.awardScreen != null && this.awardScreen.isActive()
				&& (this.eventScreen == null || !this.eventScreen.isActive())) {
			Object[] event = (Object[]) this.eventQueue.elementAt(0);
			this.eventQueue.removeElementAt(0);
			int id = ((Integer) event[0]).intValue();
			// The event's row (events.txt, its level column) tells how it shows: 1 the newsletter
			// (screen 14), 2 the event pictures (screen 10, pages of pictures.txt), else a
			// conversation.
			int kind = this.recipes != null && id < this.recipes.length && this.recipes[id] != null ? this.recipes[id].level : 0;
			MenuScreen screen = id == 0 ? MenuScreen.create((String) event[1])
					: kind == 1 ? MenuScreen.create(id, (String) event[1])
							: kind == 2 ? MenuScreen.loadFromFile("pictures.txt", String.valueOf(id)) : MenuScreen.fromTable(id, (String) event[1]);
			this.eventScreen = screen;
			openScreen(screen);
		}
	}

	/** Start of a game tick. */
	public void beginTick() {
		this.ticks = (this.ticks + 1) % Integer.MAX_VALUE;
	}

	/**
	 * Per game tick: the yearly salaries (Student.amount, shown as 年俸) are paid out of the money,
	 * spread over the year's ticks.
	 */
	public void updateTick() {
		this.salaryDue += totalSalary();
		long cost = this.salaryDue / TICKS_PER_YEAR;
		this.salaryDue %= TICKS_PER_YEAR;
		if (cost > 0) {
			spend(cost, 1);
		}
	}

	/** Salary owed but not yet paid, in 1/TICKS_PER_YEAR units. */
	private long salaryDue;

	/** Ticks in a year: 12 months of 4 days of 86400 seconds at 540 per tick. */
	private static final int TICKS_PER_YEAR = 12 * 4 * 86400 / 540;

	/** End of a game tick. */
	public void endTick() {
		this.hud.tick++;
	}

	/** Ticks since the game started (this run). */
	public int tickCount() {
		return this.ticks;
	}

	/** Sum of the monthly salaries (Student.amount) of the hired students (state 2). */
	public long totalSalary() {
		long total = 0;
		if (this.students != null) {
			for (int i = 0; i < this.students.length; i++) {
				if (this.students[i].state == 2) {
					total += this.students[i].amount;
				}
			}
		}
		return total;
	}

	// =========================================================================
	// Money
	// =========================================================================

	public boolean canAfford(long amount) {
		return this.record.longs[0] >= amount;
	}

	public boolean canAfford(int amount) {
		return canAfford((long) amount);
	}

	/**
	 * Takes money (GAME longs[0]). It counts against the year's profit (GAME longs[3]) and into
	 * the month's and the year's ledger under column {@code kind} (see {@link #costLabels}).
	 */
	public void spend(long amount, int kind) {
		// a negative fee is earned rather than paid, by its screen when it is done (26)
		if (amount < 0) {
			return;
		}
		this.record.longs[0] -= amount;
		this.record.longs[3] -= amount;
		this.ledger[0][1][kind] += amount;
		this.ledger[1][1][kind] += amount;
	}

	/** Adds money; counted like {@link #spend} as income (profit up, ledger [*][0]). */
	public void addFunds(long amount, int kind) {
		this.record.longs[0] += amount;
		this.record.longs[3] += amount;
		this.ledger[0][0][kind] += amount;
		this.ledger[1][0][kind] += amount;
	}

	/** True when the town's budget (Town.funds), which the town's works are paid from, holds {@code amount}. */
	public boolean hasBudget(long amount) {
		return this.town.funds >= amount;
	}

	/** Pays from the town's budget; counted as the town's spending of the month and the year (Town.ledger[*][1]). */
	public void spendBudget(long amount) {
		this.town.funds -= amount;
		this.town.ledger[0][1] += amount;
		this.town.ledger[1][1] += amount;
	}

	/** Adds to the town's budget; counted as the town's income of the month and the year (Town.ledger[*][0]). */
	public void recordIncome(long amount) {
		this.town.funds += amount;
		this.town.ledger[0][0] += amount;
		this.town.ledger[1][0] += amount;
	}

	/** Knowledge points, kept in GAME ints[15]. */
	public void spendKnowledge(int amount) {
		this.record.ints[15] -= amount;
	}

	// =========================================================================
	// Flags
	// =========================================================================

	public boolean hasFlag(int id) {
		return id >= 0 && id / 8 < this.flagBits.length && (this.flagBits[id / 8] & (1 << (id % 8))) != 0;
	}

	public void setFlag(int id) {
		if (id / 8 >= this.flagBits.length) {
			byte[] grown = new byte[id / 8 + 1];
			System.arraycopy(this.flagBits, 0, grown, 0, this.flagBits.length);
			this.flagBits = grown;
		}
		this.flagBits[id / 8] |= (byte) (1 << (id % 8));
	}

	// =========================================================================
	// Conditions, actions and events
	// =========================================================================

	/**
	 * True when every condition row holds. A row is {kind, a, b}: 0 money >= a; 1 flag a set;
	 * 2 flag a not set; 3 year >= a; 4 knowledge >= a; 5 entity group a has record b completed.
	 */
	public boolean checkCosts(int[][] rows) {
		for (int i = 0; i < rows.length; i++) {
			int[] row = rows[i];
			if (row.length == 0) {
				continue;
			}
			int a = row.length > 1 ? row[1] : 0;
			int b = row.length > 2 ? row[2] : 0;
			boolean ok;
			switch (row[0]) {
			case 0:
				ok = canAfford((long) a);
				break;
			case 1:
				ok = hasFlag(a);
				break;
			case 2:
				ok = !hasFlag(a);
				break;
			case 3:
				ok = this.record.ints[0] >= a;
				break;
			case 4:
				ok = this.record.ints[15] >= a;
				break;
			case 5:
				ok = !entityGroups()[a][b].isAvailable();
				break;
			default:
				ok = true;
				break;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs action rows. A row is {op, a, b, c}: 0 add money a (negative = pay); 1 set flag a;
	 * 2 show event a; 3 add knowledge a; 4 unlock record b of entity group a; 5 delay action
	 * {a, b, c} by c ticks; 6 play sound a; 39 recheck the unlock conditions of every table.
	 * {@code args} is the text that the event messages show, {@code target} their values. GAME ints[6]
	 * (the speaker of a message whose column is -1) stays as the caller set it.
	 */
	public void triggerEvent(int[][] actions, boolean notify, String args, Object target, int param) {
		if (actions == null) {
			return;
		}
		for (int i = 0; i < actions.length; i++) {
			int[] row = actions[i];
			if (row.length == 0) {
				continue;
			}
			int a = row.length > 1 ? row[1] : 0;
			int b = row.length > 2 ? row[2] : 0;
			switch (row[0]) {
			case 0:
				if (a >= 0) {
					addFunds(a, 0);
				} else {
					spend(-a, 0);
				}
				break;
			case 1:
				setFlag(a);
				break;
			case 2:
				if (notify) {
					showMessage(a, args, target instanceof int[] ? (int[]) target : null);
				}
				break;
			case 3:
				this.record.ints[15] += a;
				break;
			case 4:
				entityGroups()[a][b].tryUnlock();
				break;
			case 5:
				this.pendingEvents.addElement(new Object[] { new int[] { a, b }, Integer.valueOf(0), notify && args != null ? args : "",
						new int[] { this.ticks, row.length > 3 ? row[3] : 0 } });
				break;
			case 6:
				playSound(a);
				break;
			case 39:
				refreshUnlocks();
				break;
			default:
				break;
			}
		}
	}

	/** Runs one delayed action row (from pendingEvents); {@code quiet} = no message. */
	public void startScript(int[] action, boolean quiet) {
		triggerEvent(new int[][] { action }, !quiet, null, null, 0);
	}

	/** Lets every table try to unlock the records whose conditions now hold. */
	private void refreshUnlocks() {
		Entity[][] groups = entityGroups();
		for (int i = 0; i < groups.length; i++) {
			for (int j = 0; j < groups[i].length; j++) {
				if (groups[i][j] != null && groups[i][j].isAvailable()) {
					groups[i][j].tryUnlock();
				}
			}
		}
	}

	public void showMessage(int id) {
		showMessage(id, null, null);
	}

	public void showMessage(int id, String args) {
		showMessage(id, args, null);
	}

	/**
	 * Event {@code id}: marks it done (flag id), runs the results of the event table row with that
	 * id, and queues its conversation (messageTable entry id, &lt;n&gt; replaced by the
	 * tab-separated {@code args}) for the field screen. Id 0 shows {@code args} itself.
	 */
	public void showMessage(int id, String args, int[] values) {
		boolean shown;
		if (id == 0) {
			shown = args != null && args.length() > 0;
		} else {
			shown = messageTable != null && id < messageTable.length && messageTable[id].length() > 0;
		}
		if (id > 0) {
			boolean first = !hasFlag(id);
			setFlag(id);
			if (first && this.recipes != null) {
				for (int i = 0; i < this.recipes.length; i++) {
					if (this.recipes[i] != null && this.recipes[i].recordId == id) {
						triggerEvent(this.recipes[i].results, false, args, values, id);
					}
				}
			}
		}
		if (shown) {
			this.eventQueue.addElement(new Object[] { Integer.valueOf(id), args, values });
		}
	}

	/**
	 * Replaces &lt;0&gt;, &lt;1&gt;, ... in {@code template} with the tab-separated {@code args},
	 * each told through the text table.
	 */
	public String format(String template, String args) {
		return args == null ? template : StringUtil.replaceTags(template, args);
	}

	// =========================================================================
	// Sound
	// =========================================================================

	/** Plays the clip of sound id {@code id} (music ids on channel 0, effects on channel 1). */
	public void playSound(int id) {
		SoundPlayer.getInstance().playSample(id);
	}

	// =========================================================================
	// Screens, focus and keys
	// =========================================================================

	/** Opens a menu screen over the current task. */
	public static void openScreen(MenuScreen screen) {
		GameLoop.acquireLock().append(screen);
	}

	/** True when {@code scene} is the top task, so it may take input. */
	public static boolean isActive(Task scene) {
		return scene != null && GameLoop.acquireLock().getTopTask() == scene;
	}

	/**
	 * True when this frame's input is soft-key command {@code id} (a key bit mask from 65536 up is
	 * tested as a key press).
	 */
	public static boolean isCommand(int id) {
		ScreenManager screen = ScreenManager.getInstance();
		if (id >= 65536) {
			return screen.isKeyPressed(id);
		}
		if (id <= 0 || id >= labels.length) {
			return false;
		}
		return screen.isKeyPressed(SOFT_KEY_LEFT) && TextTable.get(labels[id]).equals(screen.softKeyLabels[0])
				|| screen.isKeyPressed(SOFT_KEY_RIGHT) && TextTable.get(labels[id]).equals(screen.softKeyLabels[1]);
	}

	/** Soft-key command {@code id} or key mask {@code key}. */
	public static boolean isCommand(int id, int key) {
		return isCommand(id) || isCommand(key);
	}

	private static final int SOFT_KEY_LEFT = 1 << 21, SOFT_KEY_RIGHT = 1 << 22;

	/** Ends a task's update step: the task keeps running. */
	public static boolean proceed() {
		GameLoop.acquireLock().requestRedraw();
		return true;
	}

	// =========================================================================
	// Static math helpers
	// =========================================================================

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static long min(long a, long b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int clamp(int value, int low, int high) {
		return value < low ? low : value > high ? high : value;
	}

	public static long clamp(long value, long low, long high) {
		return value < low ? low : value > high ? high : value;
	}

	public static float clamp(float value, float low, float high) {
		return value < low ? low : value > high ? high : value;
	}

	/** {@code value}, no higher than {@code high}. */
	public static float clamp(float value, float high) {
		return value > high ? high : value;
	}

	/** {@code value}, no lower than {@code low}. */
	public static int clampMin(int value, int low) {
		return value < low ? low : value;
	}

	/** {@code value}, no higher than {@code high}. */
	public static int clampMax(int value, int high) {
		return value > high ? high : value;
	}

	/**
	 * The records of a table placed at their recordId, in a new array of the same type (length =
	 * highest id + 1; an id no row has stays null). {@code kind} names the table (0 students,
	 * 1 chips, 2 events, 3 awards).
	 */
	public static Entity[] copyArray(Entity[] source, int kind) {
		int n = 0;
		for (int i = 0; i < source.length; i++) {
			if (source[i] != null && source[i].recordId >= n) {
				n = source[i].recordId + 1;
			}
		}
		Entity[] out = (Entity[]) java.lang.reflect.Array.newInstance(source.getClass().getComponentType(), n);
		for (int i = 0; i < source.length; i++) {
			if (source[i] != null && source[i].recordId >= 0) {
				out[source[i].recordId] = source[i];
			}
		}
		return out;
	}

	/**
	 * Animation of a walker (charSprites) in pose {@code pose} facing {@code direction} (0-3): the
	 * four directions of a pose are four animations in a row (the standing pose 2 is 2-5, walking
	 * 6-9).
	 */
	public static int poseAnimation(int pose, int direction) {
		return pose + direction;
	}

	/** Frame of animation {@code anim} of the shared sprite set at time {@code tick} (2 ticks a frame). */
	public static int spriteIndex(int anim, int tick) {
		SpriteSet set = getInstance().sprites;
		if (set == null || anim < 0 || anim >= set.animations.length) {
			return 0;
		}
		int count = set.animations[anim].getFrameCount();
		return count <= 0 ? 0 : tick / 2 % count;
	}

	/**
	 * Bounds of column {@code column} of {@code columns} equal columns between {@code left} and
	 * {@code right}, {@code gap} apart: {x0, x1, centre x}.
	 */
	public int[] columnBounds(int left, int right, int gap, int column, int columns) {
		int width = (right - left - gap * (columns - 1)) / columns;
		int x0 = left + column * (width + gap);
		return new int[] { x0, x0 + width, x0 + width / 2 };
	}

	/** Number of columns for {@code count} items side by side, at least {@code per}. */
	public static int columnSpan(int count, int per) {
		return Math.max(count, per);
	}

	// =========================================================================
	// Drawing helpers
	// =========================================================================

	/** Sprites shared by the screens (icons, faces, frames). */
	public SpriteSet sprites;

	/** A framed box from (x1,y1) to (x2,y2). */
	public static void drawBox(Graphics g, int x1, int y1, int x2, int y2) {
		g.setColor(0xfffaf0);
		g.fillRectCorners(x1, y1, x2, y2);
		g.setColor(COLOR_LINE);
		g.drawRect(x1, y1, x2 - x1, y2 - y1);
	}


	// =========================================================================
	// The field view
	// =========================================================================

	/** State of the field view that the map code and the field screen share. */
	public static final class View {
		/** Frames counted by the view (drives blinking and cycling sprites). */
		public int tick;
		/** Zoom in percent. */
		public int zoom = 100;
		/** Set when the map must be redrawn. */
		public boolean dirty = true;
		/** Panel asked for by the map code, -1 = none. */
		public int panel = -1;
		/** Frames the view still shakes. */
		int shaking;

		public void refresh() {
			this.dirty = true;
		}

		public void showPanel(int id) {
			this.panel = id;
		}

		public void shake(int frames) {
			this.shaking = frames;
		}
	}

	/** The field view. */
	public final View hud = new View();

	// =========================================================================
	// Best scores (SYSTEM record longs: [0] best funds, [1] best clear points)
	// =========================================================================

	public void updateBestFunds() {
		if (this.record.longs[0] > this.saveData.longs[0]) {
			this.saveData.longs[0] = this.record.longs[0];
		}
	}

	public long getBestFunds() {
		return this.saveData.longs[0];
	}

	public void updateBestClearPoints() {
		if (this.record.ints[15] > this.saveData.longs[1]) {
			this.saveData.longs[1] = this.record.ints[15];
		}
	}

	public long getBestClearPoints() {
		return this.saveData.longs[1];
	}

	/**
	 * Input stage of the program: 0 running, 1 suspended. Suspending while a game runs (its field in
	 * the loop) writes it to its suspend slot (records 3-4).
	 */
	public void setStage(int stage) {
		if (stage == 1 && this.stage != 1 && GameLoop.acquireLock().indexOf(this.awardScreen) != -1) {
			try {
				writeSlot(2 + this.currentSlot % 2);
			} catch (IOException e) {
			}
		}
		this.stage = stage;
	}

	private int stage;

	// =========================================================================
	// Soldiers
	// =========================================================================

	/** Soldiers by type (Soldier.type). */
	public Vector[] soldierLists = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };

	/** The soldier (walker) of student {@code id} (its owner), or null. */
	public Soldier findSoldier(int id) {
		for (int i = 0; i < this.soldiers.size(); i++) {
			Soldier s = (Soldier) this.soldiers.elementAt(i);
			if (s.owner == id) {
				return s;
			}
		}
		return null;
	}

	/** A magazine is in production (type 1; publishing makes it type 2). */
	public boolean isMagazineActive() {
		return this.magazine != null && this.magazine.type == 1;
	}

	/** No event is queued or waiting, so a new one may start. */
	public boolean isEventAvailable() {
		return this.eventQueue.size() == 0 && this.pendingEvents.size() == 0;
	}

	/** Score of the company: the explore rates of its areas (Stage.getAverageScore) added up. */
	public int getTotalScore() {
		int total = 0;
		for (int i = 0; i < this.stages.length; i++) {
			total += this.stages[i].getAverageScore();
		}
		return total;
	}

	/** Level of the company: its town stage, from 1. */
	public int getLevel() {
		return this.town == null ? 1 : this.town.stage + 1;
	}

	/** Adds {@code n} points, at most 999 in all (GAME ints[15]). */
	public void addPoints(int n) {
		this.record.ints[15] = min(this.record.ints[15] + n, 999);
	}

	/** Pays the costs of {@code costs} when they can be met; false otherwise. */
	public boolean spend(int[][] costs) {
		if (!checkCosts(costs)) {
			return false;
		}
		for (int i = 0; i < costs.length; i++) {
			if (costs[i].length > 1 && costs[i][0] == 0) {
				spend((long) costs[i][1], 0);
			} else if (costs[i].length > 1 && costs[i][0] == 4) {
				spendKnowledge(costs[i][1]);
			}
		}
		return true;
	}

	/** Amount scaled by {@code factor}. */
	public static int scaleAmount(int value, int factor) {
		return value * factor;
	}

	/** Price of a shortfall: the amount with a 10% premium. */
	public static long priceFor(long amount) {
		return amount * 11 / 10;
	}

	/** {@code value} wrapped into 0..range-1. */
	public static int wrap(int value, int range) {
		return (value % range + range) % range;
	}

	/** The step {@code step}, no longer than the distance left. */
	public static float clampStep(int step, float distance) {
		return step < distance ? step : distance;
	}

	/** True when {@code candidate} is a target other than {@code current}. */
	public static boolean isNewTarget(int candidate, int current) {
		return candidate != current;
	}

	// =========================================================================
	// Map helpers
	// =========================================================================

	/**
	 * Map point of the centre of cell (cx, cy) (inverse of TileMap.pixelToCellIndex): where a
	 * walker stands on it (Tile.getLayers) and passes through it (Soldier's paths).
	 */
	public int[] cellToPixel(byte cx, byte cy) {
		return new int[] { 8 * cx - 8 * cy + 8, 4 * cx + 4 * cy + 4 };
	}

	/** Map x of the tile at (x, y): the left of its cell (16 x 8 pixels), where its sprites are drawn. */
	public static int terrainAt(int x, int y) {
		return 8 * x - 8 * y;
	}

	/** Map y of the tile at (x, y): the top of its cell, where its sprites are drawn. */
	public static int elevationAt(int x, int y) {
		return 4 * x + 4 * y;
	}

	/** The reached cell (odd steps) nearest to (x, y), or null. */
	public Cursor findOpenCell(Cursor[][] nodes, int x, int y) {
		Cursor best = null;
		int bestDist = Integer.MAX_VALUE;
		for (int j = 0; j < nodes.length; j++) {
			for (int i = 0; i < nodes[j].length; i++) {
				Cursor c = nodes[j][i];
				if (c != null && (c.steps & 1) != 0) {
					int d = Math.abs(i - x) + Math.abs(j - y);
					if (d < bestDist) {
						bestDist = d;
						best = c;
					}
				}
			}
		}
		return best;
	}

	public Cursor findOpenCell(Cursor[][] nodes, byte x, byte y) {
		return findOpenCell(nodes, (int) x, (int) y);
	}

	/** A tile next to (x, y) whose cell the search reached, or null. */
	public Tile findAltTile(Cursor[][] nodes, int x, int y) {
		for (int i = 0; i < neighborOffsets.length; i++) {
			int nx = x + neighborOffsets[i][0];
			int ny = y + neighborOffsets[i][1];
			if (ny >= 0 && ny < nodes.length && nx >= 0 && nx < nodes[ny].length && nodes[ny][nx] != null && (nodes[ny][nx].steps & 1) != 0) {
				Tile t = this.tileMap.getTile(nx, ny);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * First waypoint of a two-leg route from (x, y) to (tx, ty): along x first when
	 * {@code horizontalFirst}, else along y.
	 */
	public int[] planRoute(int x, int y, int tx, int ty, boolean horizontalFirst) {
		return horizontalFirst ? new int[] { tx, y } : new int[] { x, ty };
	}

	/** Footprints of building records, by id. */
	private final Vector patterns = new Vector();

	/** Id of a footprint; an equal footprint registered before keeps its id. */
	public int registerPattern(int[][] footprint) {
		for (int i = 0; i < this.patterns.size(); i++) {
			int[][] p = (int[][]) this.patterns.elementAt(i);
			if (java.util.Arrays.deepEquals(p, footprint)) {
				return i;
			}
		}
		this.patterns.addElement(footprint);
		return this.patterns.size() - 1;
	}

	public int[][] getPatterns(int id) {
		return (int[][]) this.patterns.elementAt(id);
	}

	// =========================================================================
	// Field sprites: per map layer (0-3) a list of entries {kind, owner, depth, anim, frame, x, y,
	// flags, part} (the form of a walker's draw commands, Soldier.paths) in drawEntries and
	// drawCounts, where LayoutSolver and PieceCache order them; drawLayer draws a layer.
	// =========================================================================

	public int addSprite(int layer, int kind, int owner, int depth, int anim, int frame, int x, int y) {
		return addSprite(layer, kind, owner, depth, anim, frame, x, y, 0, -1);
	}

	/**
	 * Adds a sprite to map layer {@code layer} and returns its index in the layer. kind picks the
	 * sheet (see {@link #sheetOf(int, int)}); owner the object it belongs to (-1 none); depth
	 * orders the layer; part -1 draws the whole frame, else only the frame's part of type
	 * part &gt;&gt; 16 cut from image (part &gt;&gt; 8) &amp; 255.
	 */
	public int addSprite(int layer, int kind, int owner, int depth, int anim, int frame, int x, int y, int flags, int part) {
		int n = this.drawCounts[layer];
		if (n >= this.drawEntries[layer].length) {
			int[][] grown = new int[n + 16][];
			System.arraycopy(this.drawEntries[layer], 0, grown, 0, n);
			for (int i = n; i < grown.length; i++) {
				grown[i] = new int[9];
			}
			this.drawEntries[layer] = grown;
		}
		int[] e = this.drawEntries[layer][n];
		e[0] = kind;
		e[1] = owner;
		e[2] = depth;
		e[3] = anim;
		e[4] = frame;
		e[5] = x;
		e[6] = y;
		e[7] = flags;
		e[8] = part;
		this.drawCounts[layer] = n + 1;
		return n;
	}

	/**
	 * An actor sprite, on layer 3 with the map pieces it stands by: kind (2 a person, owner the
	 * student; 3 an effect), owner, depth, anim, frame, x, y, flags.
	 */
	public int addActorSprite(int kind, int owner, int depth, int anim, int frame, int x, int y, int flags) {
		return addSprite(3, kind, owner, depth, anim, frame, x, y, flags, -1);
	}

	/** A map piece (building part): layer, columns, rows, depth, anim, frame, x, y. */
	public int spawnPiece(int layer, int columns, int rows, int depth, int anim, int frame, int x, int y) {
		return addSprite(layer, columns, rows, depth, anim, frame, x, y);
	}

	public void clearSprites() {
		for (int i = 0; i < this.drawCounts.length; i++) {
			this.drawCounts[i] = 0;
		}
	}

	/** Orders every layer by depth (equal depths keep their order). */
	public void sortSprites() {
		for (int layer = 0; layer < this.drawCounts.length; layer++) {
			sortByDepth(this.drawEntries[layer], this.drawCounts[layer]);
		}
	}

	/** Orders the first n entries by depth (entry[2]); equal depths keep their order. */
	private static void sortByDepth(int[][] entries, int n) {
		for (int i = 1; i < n; i++) {
			int[] e = entries[i];
			int j = i - 1;
			while (j >= 0 && entries[j][2] > e[2]) {
				entries[j + 1] = entries[j];
				j--;
			}
			entries[j + 1] = e;
		}
	}

	/**
	 * The sheet of a sprite of kind {@code kind} (as Soldier.getBounds picks it: 3 effects, 4
	 * items, else characters; 6 is a map chip, drawn from panelSprites; 2 and 15 are the
	 * exploration's people), and for the other kinds of the exploration and office views the sheet
	 * of its layer.
	 */
	private SpriteSet sheetOf(int kind, int layer) {
		if (kind == 1 || kind == 2 || kind == 15) {
			return this.charSprites;
		}
		if (kind == 3) {
			return this.effectSprites;
		}
		if (kind == 4) {
			return this.itemSprites;
		}
		return layer == 1 ? this.charSprites : layer == 2 ? this.effectSprites : layer == 3 ? this.fieldSprites : this.sprites;
	}

	/** Draws every layer, each in its order. */
	public void drawSprites(Graphics g) {
		for (int layer = 0; layer < this.drawCounts.length; layer++) {
			for (int i = 0; i < this.drawCounts[layer]; i++) {
				drawSprite(g, layer, this.drawEntries[layer][i], 0);
			}
		}
	}

	/**
	 * Ends the field's sprites of a frame: those whose point lies more than 64 pixels outside the
	 * view {x, y, w, h} are left out of the drawing (their animation is set to -1). The sprites
	 * already carry the view's offset (dx, dy).
	 */
	public void drawSprites(int dx, int dy, int[] view) {
		for (int layer = 0; layer < 4; layer++) {
			for (int i = 0; i < this.drawCounts[layer]; i++) {
				int[] e = this.drawEntries[layer][i];
				if (e[5] < view[0] - 64 || e[6] < view[1] - 64 || e[5] > view[0] + view[2] + 64 || e[6] > view[1] + view[3] + 64) {
					e[3] = -1;
				}
			}
		}
	}

	private void drawSprite(Graphics g, int layer, int[] e, int dy) {
		if (e[3] < 0) {
			return;
		}
		if (e[0] == 6) {
			SpriteSet set = this.panelSprites[e[3] / 1000];
			int anim = e[3] % 1000;
			if (anim >= set.animations.length || e[4] < 0 || e[4] >= set.animations[anim].getFrameCount()) {
				return;
			}
			int[][] rows = set.animations[anim].getTable(e[4]);
			for (int i = 0; i < rows.length; i++) {
				if (e[8] == -1 || rows[i][0] == e[8] >> 16 && rows[i][1] == (e[8] >> 8 & 255)) {
					set.draw(g, e[5], e[6] + dy, anim, e[4], i);
				}
			}
			return;
		}
		if (e[0] == 14) {
			// an exploration's pick-up (owner: its course entry) lies on the way until it is picked up,
			// with the icon that 75 gives money (5) or data (6, 7)
			int[] entry = (int[]) this.objectList.elementAt(e[1]);
			if (entry[6] == 0) {
				this.sprites.drawAligned(g, e[5], e[6] + dy, entry[0] == 5 ? 82 : 79, 0, 2 | 64);
			}
			return;
		}
		SpriteSet set = sheetOf(e[0], layer);
		if (set != null && e[3] < set.animations.length) {
			set.draw(g, e[5], e[6] + dy, e[3], e[4]);
		}
	}

	/** A short effect (animation {@code anim} of effectSprites) at map position (x, y); drawUnits draws it. */
	public void spawnEffect(int x, int y, int anim) {
		this.units.addElement(new int[] { 0, x, y, anim, 0, 16 });
	}

	/** A rising "+n" marker at map position (x, y); drawUnits draws it. */
	public void showPointsPopup(int x, int y, int points) {
		this.units.addElement(new int[] { 1, x, y, points, 0, 20 });
	}

	/** Bounds {x, y, w, h} of frame {@code frame} of an animation drawn at (x, y). */
	public int[] boundsOf(ralrarex.android.ui.Animation anim, int x, int y, int frame) {
		int[] f = anim.getFrame(frame, 0);
		return new int[] { x + f[6], y + f[7], f[4], f[5] };
	}

	public SpriteSet charSprites;
	public SpriteSet effectSprites;
	public SpriteSet itemSprites;

	// =========================================================================
	// Time, seasons and small rules
	// =========================================================================

	/** Season 0..3 of month 0..11. */
	public static int seasonOf(int month) {
		return month / 3 % 4;
	}

	public int currentSeason() {
		return seasonOf(this.record.ints[1]);
	}

	/** Offset 0..max that eases in over {@code max} frames (slides a row into place). */
	public static int slide(int time, int max) {
		return time >= max ? max : time * (2 * max - time) / max;
	}

	/** Triangle wave 0..amplitude..0 over {@code 2 * amplitude} steps. */
	public static int wave(int time, int amplitude) {
		if (amplitude <= 0) {
			return 0;
		}
		int t = wrap(time, 2 * amplitude);
		return t <= amplitude ? t : 2 * amplitude - t;
	}

	/** {@code value} limited to 0..max. */
	public static int fitLength(int value, int max) {
		return clamp(value, 0, max);
	}

	/** Bounce of a step animation: 0 outside 0..limit, else a small hop that peaks mid-way. */
	public static int stepSize(int time, int limit) {
		if (time < 0 || time > Math.max(limit, 12)) {
			return 0;
		}
		int half = Math.max(limit, 12) / 2;
		return half - Math.abs(time - half);
	}

	/** Money in ten thousands with the unit, e.g. 12345 -> "1億2345万". */
	public static String toMoneyString(long value) {
		long oku = value / 10000;
		long man = value % 10000;
		return (oku != 0 ? oku + "\u5104" : "") + (man != 0 || oku == 0 ? man + "\u4e07" : "");
	}

	/** A random amount for a field pick-up: 10..100 in steps of 10. */
	public int rollAmount() {
		return (1 + MathUtils.randomInt(10)) * 10;
	}

	/** Base of the company's scores: its level times 10. */
	public int baseScore() {
		return getLevel() * 10;
	}

	// =========================================================================
	// Staff and research
	// =========================================================================

	/** Most members an exploration team takes (screens 72, 73): 3, plus 2 per town stage. */
	public int teamSize() {
		return 3 + 2 * (this.town == null ? 0 : this.town.stage);
	}

	/** Most students the company may employ: one a desk (the map's type-8 objects, Student.setState). */
	public int maxStaff() {
		return this.tileMap.type8Objects.length;
	}

	/** Students employed now (state 2). */
	public int staffCount() {
		int n = 0;
		if (this.students != null) {
			for (int i = 0; i < this.students.length; i++) {
				if (this.students[i].state == 2) {
					n++;
				}
			}
		}
		return n;
	}

	/** Indices of the employed students in {@code group}. */
	public int[] selectedIds(int group) {
		Vector v = new Vector();
		for (int i = 0; this.students != null && i < this.students.length; i++) {
			if (this.students[i].state == 2 && this.students[i].group == group) {
				v.addElement(Integer.valueOf(i));
			}
		}
		return MathUtils.toIntArray(v);
	}

	/** Cells of each work team's row on screen 76: one for every desk, so one team may hold all the staff. */
	public int getGroupCount() {
		return maxStaff();
	}

	/** The laboratory's research (kind 1): {researchable (state 1), running (state 2), the first running one or -1}. */
	public int[] researchCounts() {
		int[] counts = { 0, 0, -1 };
		for (int i = 0; this.items != null && i < this.items.length; i++) {
			Research r = this.items[i];
			if (r.kind == 1 && r.state == 1) {
				counts[0]++;
			} else if (r.kind == 1 && r.state == 2 && counts[1]++ == 0) {
				counts[2] = i;
			}
		}
		return counts;
	}

	/** Research projects that may run at once. */
	public static int researchLimit() {
		return 3;
	}

	/** Indices of the research items being worked on (state 1). */
	public int[] getResearchIndices() {
		Vector v = new Vector();
		for (int i = 0; this.items != null && i < this.items.length; i++) {
			if (this.items[i].state == 1) {
				v.addElement(Integer.valueOf(i));
			}
		}
		return MathUtils.toIntArray(v);
	}

	/** Something is going on on the field: a recruitment, a magazine or a queued event. */
	public boolean hasActivity() {
		return this.record.ints[41] != -1 || isMagazineActive() || !isEventAvailable();
	}

	/** The stage (area) picked for the exploration in progress. */
	public Stage getCurrentStage() {
		return this.stages[this.currentStage];
	}

	/** Cost of exploring {@code stage} at level {@code level} with the given members: the course's cost and their wages (getLimit, as screen 72 lists them). */
	public int calcCost(Stage stage, int level, int[] members) {
		int cost = stage.getScaledValue(level);
		for (int i = 0; i < members.length; i++) {
			cost += this.students[members[i]].getLimit();
		}
		return cost;
	}

	// =========================================================================
	// Soldiers on the field
	// =========================================================================

	/** A new soldier of {@code type} owned by {@code owner} (student index or -1). */
	public Soldier spawnSoldier(int type, int owner) {
		Soldier s = new Soldier(type, owner);
		s.id = this.nextSoldierId++;
		this.soldiers.addElement(s);
		this.soldierLists[type].addElement(s);
		return s;
	}

	private int nextSoldierId = 1;

	public void removeSoldier(Soldier s) {
		this.soldiers.removeElement(s);
		for (int i = 0; i < this.soldierLists.length; i++) {
			this.soldierLists[i].removeElement(s);
		}
	}

	/**
	 * The candidates a recruitment of {@code period} days finds (AwardScreen, for hire screen 21):
	 * up to {@code count} students known in town (state 1) who are not freelancers (flag 8) and
	 * whom a search of that many days reaches (Student.getRequiredLevel: the days a search needs to
	 * find them), the hardest to find first.
	 */
	public Vector findSoldiers(int count, int period) {
		Vector found = new Vector();
		for (int days = period; days >= 0 && found.size() < count; days--) {
			for (int i = 0; i < this.students.length && found.size() < count; i++) {
				if (this.students[i].state == 1 && !this.students[i].hasFlag(8) && this.students[i].getRequiredLevel() == days) {
					found.addElement(Integer.valueOf(i));
				}
			}
		}
		return found;
	}

	// =========================================================================
	// Rewards and dialogs
	// =========================================================================

	/** Runs reward action {@code action} and shows {@code text}. */
	public void addReward(int[] action, String text) {
		triggerEvent(new int[][] { action }, false, text, null, 0);
		showMessage(0, text);
	}

	/** A dialog telling how many staff of a group are still missing. */
	public MenuScreen makeDialogForGroup(int missing) {
		return MenuScreen.create(format("\u3042\u3068<0>\u4eba\u5fc5\u8981\u3067\u3059", String.valueOf(missing)));
	}

	/** Selected row of the lists (-1 none). */
	public void setSelection(int index) {
		this.selectedIndex = index;
	}

	public int selectedIndex = -1;

	/** Game speed (GAME ints[9]). */
	public void setSpeed(int speed) {
		this.record.ints[9] = speed;
	}

	/**
	 * Text {@code key} of text file {@code resource} of the tables pack (1, 0), as BootForm reads the
	 * tables (rows "key\ttext").
	 */
	public String loadText(String resource, String key) {
		String[] lines;
		ralrarex.android.util.ResourcePack rp = null;
		try {
			rp = new ralrarex.android.util.ResourcePack(PaletteFactory.loadBytes(1, 0));
			lines = StringUtil.readTextLines(rp, resource);
		} catch (Exception e) {
			return "";
		} finally {
			if (rp != null) {
				rp.release();
			}
		}
		if (lines == null) {
			return "";
		}
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(key + "\t")) {
				return lines[i].substring(key.length() + 1);
			}
		}
		return "";
	}

	// =========================================================================
	// Per-tick systems of the field
	// =========================================================================

	/**
	 * Runs the field's systems once a day (the first tick of a day): every opened plot (stage 1 and
	 * up) advances a turn and takes the town's incomes.
	 */
	public void tickSystems() {
		if (this.plots == null || this.town == null || this.record.ints[3] >= 540) {
			return;
		}
		for (int i = 0; i < this.plots.length; i++) {
			if (this.plots[i].stage > 0) {
				this.plots[i].advance();
			}
		}
	}

	/** Recomputes the town's income rates and value after a change. */
	public void refreshRates() {
		if (this.town != null) {
			this.town.recalcBaseIncomes();
			this.town.recalcTotalValue();
		}
	}

	/** Marks the field view for redraw; {@code full} also rebuilds the map. */
	public void refreshView(boolean full) {
		this.hud.refresh();
		if (full && this.tileMap != null) {
			this.tileMap.notifyChange();
		}
	}

	/** Empties the delayed-event list into the queue (all start now). */
	public void flushPending() {
		for (int i = 0; i < this.pendingEvents.size(); i++) {
			((int[]) ((Object[]) this.pendingEvents.elementAt(i))[3])[1] = 0;
		}
	}

	/** Clears the field's layers (and the solver's pieces) at the start of a frame. */
	public void beginFrame() {
		clearSprites();
		LayoutSolver.resetAll();
	}

	/** Sets up the off-screen map image and its spare (240 x 240) when they are missing. */
	public void prepareMap() {
		if (mapImage == null) {
			mapImage = Image.create(240, 240);
			mapGraphics = mapImage.getGraphics();
			spareImage = Image.create(240, 240);
			spareGraphics = spareImage.getGraphics();
		}
	}

	/** Starts a new game board: empty field, no soldiers. */
	public void resetBoard() {
		this.soldiers.removeAllElements();
		for (int i = 0; i < this.soldierLists.length; i++) {
			this.soldierLists[i].removeAllElements();
		}
		clearSprites();
	}

	// =========================================================================
	// Sprite sets used by the screens (loaded by finishLoad, pack ids in SPRITE_PACKS)
	// =========================================================================

	public SpriteSet icons;
	public SpriteSet iconSprites;
	public SpriteSet iconSheet;
	public SpriteSet uiSprites;
	public SpriteSet ui;
	public SpriteSet uiSkin;
	public SpriteSet uiSheet;
	public SpriteSet fieldSprites;
	public SpriteSet gridSprites;
	public SpriteSet hudSprites;
	public SpriteSet windowSheet;
	public SpriteSet awardSprites;
	public SpriteSet spriteSheet;
	public SpriteSet effectSheet;
	public SpriteSet popupSprites;
	public SpriteSet stageFrames;
	public SpriteSet zoneSprites;
	public SpriteSet characterSprites;
	public SpriteSet effects;
	public SpriteSet portraits;
	public SpriteSet mapLayer;
	public SpriteSet groundLayer;
	public SpriteSet backLayer;
	public SpriteSet frontLayer;
	public SpriteSet mainLayer;
	public SpriteSet fontSheet;
	public SpriteSet sourceSprites;
	public SpriteSet rings;
	public SpriteSet tileSprites;
	public SpriteSet tiles;
	public SpriteSet arrowSet;
	public SpriteSet altImages;
	public SpriteSet baseImages;
	public SpriteSet tileImages;
	/** Unit sprites by unit kind. */
	public SpriteSet[] unitSprites = new SpriteSet[0];
	/** Panel sprites by page (Item.panelIndex / 1000). */
	public SpriteSet[] panelSprites = new SpriteSet[0];
	/** The back image of the field: the layers and the top HUD, copied under the map each frame. */
	public Image backgroundImage;
	public Graphics backgroundGraphics;

	/** Sound sample ids by use (index 16 = the level-test sample). */
	public static final int[] soundIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };

	// =========================================================================
	// Game state read and written by the screens
	// =========================================================================

	public int[] noticeFlags = new int[16];
	public int[] markerFlags = new int[64];
	public int[] resultData;
	public int[] attacker;
	public int[] currentEntry;
	public int[] itemCounts = new int[64];
	/** Ticks since each soldier reaction (target counter index 0..20) was last used, capped at 10000. */
	public int[] meters = new int[21];
	public int[] stats = new int[16];
	public int[] statValues = new int[8];
	public int[] rotations = new int[32];
	public int[] yearValues = new int[16];
	/**
	 * Page layout (screen 36) that each new issue takes: sponsor (cityFacilities) and serial
	 * (cityUpgrades) per slot, -1 empty. Screen 36 keeps the magazine name in cursor position 5,
	 * so the slots are fewer than 5.
	 */
	public int[] adSlots = { -1, -1 };
	public int[] serialSlots = { -1, -1 };
	public int[] topicScores = new int[8];
	public int[] firstHistory = new int[12];
	public int[] secondHistory = new int[12];
	public int[] drawCounts = new int[8];
	public int[][][] drawEntries = new int[8][0][];
	public int[][] members = new int[2][0];
	public int[][] listed = new int[2][0];
	/** Money by period (0 this month, 1 this year), direction (0 income, 1 expenses) and ledger column. */
	public long[][][] ledger = new long[2][2][7];
	public boolean[] unlocked = new boolean[256];
	/** Vectors of field objects: buildings and placed objects (int[]). */
	public Vector fieldObjects = new Vector();
	public Vector eventLog = new Vector();
	public Vector units = new Vector();

	public int mode;
	public int modeTimer;
	public int gameMode;
	public int phase;
	public int phaseTick;
	public int timer;
	public int floor;
	public int questResult;
	public int stageIndex;
	public int startProgress;
	public int currentStage;
	public int lastPick;
	public int pickTarget;
	public int pickTimer;
	public int eventCountdown;
	public int tickerState;
	public int tickerScroll;
	public int messageIndex;
	/** The ticker's messages; messageIndex picks the one shown. */
	public Message[] tickerMessages = new Message[0];
	public int messageFlag;
	public int studentIndex;
	public int listMode;
	public int lastViewId;
	public Quest currentQuest;
	public CityZone currentZone;
	public CityZone scheduler;
	public String saveName = "";

	// =========================================================================
	// Drawing helpers
	// =========================================================================

	/** Draws frame {@code frame} of animation {@code anim} of {@code set} at (x, y), if both exist. */
	private static void drawFrameOf(SpriteSet set, Graphics g, int x, int y, int anim, int frame) {
		if (set != null && set.animations != null && anim >= 0 && anim < set.animations.length) {
			set.draw(g, x, y, anim, frame);
		}
	}

	/** A box of width w, height h at (x, y) in the current colour, its corners cut by r px. */
	public static void drawRoundBox(Graphics g, int x, int y, int w, int h, int r) {
		g.fillRect(x + r, y, w - 2 * r, h);
		g.fillRect(x, y + r, w, h - 2 * r);
	}

	/** A box of width w, height h at (x, y); style 0 plain, 1 selected, 2 rounded inset. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int style) {
		g.setColor(style == 1 ? selectionColor : 0xfffaf0);
		g.fillRect(x, y, w, h);
		g.setColor(style == 2 ? dividerColor : COLOR_LINE);
		g.drawRect(x, y, w, h);
	}

	/**
	 * A window of w x h centred on the 240 x 240 screen (moved down by dy) with a title bar;
	 * returns its rectangle {x1, y1, x2, y2}.
	 */
	public int[] drawTitledWindow(Graphics g, int w, int h, int dy, String title) {
		int x1 = (240 - w) / 2;
		int y1 = (240 - h) / 2 + dy;
		drawBox(g, x1, y1, x1 + w, y1 + h);
		g.setColor(COLOR_LINE);
		g.fillRect(x1, y1, w, 16);
		g.setColor(0xffffff);
		g.drawString(title == null ? "" : title, x1 + w / 2, y1 + 2, 2);
		return new int[] { x1, y1, x1 + w, y1 + h };
	}

	/** {@code value} with at least {@code pad} digits, drawn at (x, y) with {@code anchor}; style picks the colour. */
	public void drawNumber(Graphics g, int style, long value, int x, int y, int pad, int anchor) {
		drawNumber(g, style, "", value, "", x, y, pad, anchor);
	}

	public void drawNumber(Graphics g, int style, long value, int x, int y, int anchor) {
		drawNumber(g, style, "", value, "", x, y, 0, anchor);
	}

	public void drawNumber(Graphics g, int style, String prefix, long value, String suffix, int x, int y, int anchor) {
		drawNumber(g, style, prefix, value, suffix, x, y, 0, anchor);
	}

	public void drawNumber(Graphics g, int style, String prefix, long value, String suffix, int x, int y, int pad, int anchor) {
		String digits = String.valueOf(Math.abs(value));
		while (digits.length() < pad) {
			digits = "0" + digits;
		}
		g.setColor(style == 39 || style == 35 ? COLOR_SELECTED : textColor);
		g.drawString((prefix == null ? "" : prefix) + (value < 0 ? "-" : "") + digits + (suffix == null ? "" : suffix), x, y, anchor);
	}

	/** A small number at (x, y). */
	public void drawNumber(Graphics g, int x, int y, long value, int anchor) {
		drawNumber(g, 0, "", value, "", x, y, 0, anchor);
	}

	/** Level {@code level} as "Lv.n". */
	public void drawLevel(Graphics g, int x, int y, int level, int anchor) {
		drawNumber(g, 0, "Lv.", level, "", x, y, 0, anchor);
	}

	/** Grade 0..n as a letter (S, A, B, C, D, E). */
	public void drawGrade(Graphics g, int x, int y, int grade, int anchor) {
		String letters = "EDCBAS";
		g.setColor(COLOR_SELECTED);
		g.drawString(String.valueOf(letters.charAt(clamp(grade, 0, letters.length() - 1))), x, y, anchor);
	}

	/** Rank 0..n as stars. */
	public void drawRank(Graphics g, int x, int y, int rank, int anchor) {
		String stars = "";
		for (int i = 0; i < rank; i++) {
			stars += "\u2605";
		}
		g.setColor(COLOR_SELECTED);
		g.drawString(stars, x, y, anchor);
	}

	/** Star rating {@code count} (animation 0 of the effect sheet) or, for 0, the twinkle at time {@code tick}. */
	public void drawStars(Graphics g, int x, int y, int count, int tick) {
		if (count == 0) {
			drawFrameOf(this.effectSheet, g, x, y, 0, tick / 4);
		} else {
			drawRank(g, x, y, count, tick);
		}
	}

	/**
	 * Readies the character sheet of {@code who} before a screen draws that person. Every sheet is
	 * loaded with the game data (finishLoad), so there is nothing left to load here.
	 */
	public void prepareCharacter(int who) {
	}

	/** A person: animation {@code anim}, frame {@code frame} of the character sheet of {@code who}. */
	public void drawCharacter(Graphics g, int x, int y, int anim, int frame, int who) {
		drawCharacter(g, x, y, anim, frame, who, 0);
	}

	/** A person with drawing flags (anchor or tint offset). */
	public void drawCharacter(Graphics g, int x, int y, int anim, int frame, int who, int flags) {
		drawFrameOf(this.charSprites, g, x, y, anim, frame);
	}

	/** The person a soldier stands for. */
	public void drawCharacter(Graphics g, int x, int y, int anim, int frame, Soldier soldier) {
		drawCharacter(g, x, y, anim, frame, soldier.owner);
	}

	/** The leader of a quest. */
	public void drawCharacter(Graphics g, int x, int y, int anim, Quest quest) {
		drawCharacter(g, x, y, anim, 0, quest.recordId);
	}

	/** An effect or emotion balloon: animation {@code anim} of the effect sheet at time {@code tick}. */
	public void drawEffect(Graphics g, int x, int y, int anim, int tick) {
		drawFrameOf(this.effectSheet, g, x, y, anim, tick);
	}

	/** Icon {@code id} of the icon sheet. */
	public void drawIcon(Graphics g, int x, int y, int id) {
		drawFrameOf(this.iconSprites, g, x, y, id, 0);
	}

	/** Icon {@code id} in the frame {@code anim}/{@code frame} of the icon sheet. */
	public void drawIcon(Graphics g, int x, int y, int anim, int frame, int id) {
		drawFrameOf(this.iconSprites, g, x, y, anim, frame);
		drawIcon(g, x, y, id);
	}

	/** Map sprite {@code id} (bank * 1000 + animation, as Item.panelIndex) at frame {@code base + frame}. */
	public void drawTile(Graphics g, int x, int y, int base, int frame, int id) {
		if (id >= 0 && id / 1000 < this.panelSprites.length) {
			drawFrameOf(this.panelSprites[id / 1000], g, x, y, id % 1000, base + frame);
		}
	}

	/** Frame {@code frame} of {@code anim} scaled into a w x h cell. */
	public static void drawIcon(Graphics g, int x, int y, ralrarex.android.ui.Animation anim, int frame, int w, int h) {
		int[] f = anim.getFrame(frame, 0);
		Game game = getInstance();
		if (f != null && game.icons != null && f[1] < game.icons.images.length) {
			g.drawImage(game.icons.images[f[1]], x, y, w, h, f[2], f[3], f[4], f[5]);
		}
	}

	/** The icon of a serial (cityUpgrades id). */
	public void drawSerialIcon(Graphics g, int x, int y, int id) {
		drawFrameOf(this.iconSprites, g, x, y, 20, id);
	}

	/** The icon of a magazine's author. */
	public void drawMagazineIcon(Graphics g, int x, int y, int author) {
		drawFrameOf(this.iconSprites, g, x, y, 21, author);
	}

	/** The slot icon of a stage (area). */
	public void drawSlot(Graphics g, int x, int y, int stage) {
		drawFrameOf(this.iconSprites, g, x, y, 22, stage);
	}

	/** A research item's icon. */
	public void drawResearchIcon(Graphics g, int x, int y, Research research) {
		drawFrameOf(this.iconSprites, g, x, y, 23, research.category);
	}

	/** An item card: icon and name. */
	public void drawItem(Graphics g, int x, int y, Research item) {
		drawResearchIcon(g, x, y, item);
		g.setColor(textColor);
		g.drawString(item.name, x + 18, y, 0);
	}

	/** A sponsor's (city facility's) icon. */
	public void drawFacilityIcon(Graphics g, int x, int y, CityFacility facility) {
		drawFrameOf(this.iconSprites, g, x, y, 24, facility.recordId);
	}

	/** A sponsor's icon (its callers draw the name where they lay it out); {@code marked} adds the new-mark. */
	public void drawFacility(Graphics g, int x, int y, CityFacility facility, boolean marked, boolean dimmed) {
		drawFacilityIcon(g, x, y, facility);
		if (marked) {
			drawFrameOf(this.iconSprites, g, x - 4, y - 4, 25, 0);
		}
	}

	/** A badge: animation {@code anim}, badge {@code id}, at time {@code tick}. */
	public void drawBadge(Graphics g, int x, int y, int anim, int id, int tick) {
		drawFrameOf(this.awardSprites, g, x, y, anim, id);
	}

	/** A trophy of {@code mission} at time {@code tick}. */
	public void drawTrophy(Graphics g, Mission mission, int x, int y, int tick) {
		drawFrameOf(this.awardSprites, g, x, y, 0, mission.recordId);
	}

	/** The item a mission awards. */
	public void drawMissionItem(Graphics g, Mission mission, int x, int y, int frame) {
		drawFrameOf(this.awardSprites, g, x, y, 1, mission.recordId);
	}

	/** A banner of w x h at (x, y) sliding in over {@code time} frames. */
	public void drawBanner(Graphics g, int x, int y, int w, int time, int h, int style) {
		int shown = min(w, time * 8);
		drawBox(g, x, y, shown, h, style);
	}

	/** A hint arrow of kind {@code kind} pointing at (x, y). */
	public void drawHint(Graphics g, int x, int y, int kind, int tick) {
		drawFrameOf(this.hudSprites, g, x, y, kind, this.hud.tick / 4);
	}

	/** The frame around the bottom buttons at y, of width w. */
	public void drawButtonFrame(Graphics g, int y, int w) {
		drawBox(g, (240 - w) / 2, y, (240 + w) / 2, y + 20);
	}

	/** A bar w wide at (x, y): {@code value} of {@code max}; style 0 normal, 1 alert, 2 thin. */
	public void drawBar(Graphics g, int x, int y, int w, int value, int max, int style) {
		int h = style == 2 ? 3 : 6;
		g.setColor(dividerColor);
		g.fillRect(x, y, w, h);
		g.setColor(style == 1 ? COLOR_SELECTED : 0x40a040);
		g.fillRect(x, y, max <= 0 ? 0 : w * clamp(value, 0, max) / max, h);
	}

	/** A 60-wide bar: {@code value} of {@code max}. */
	public void drawBar(Graphics g, int x, int y, int value, int max) {
		drawBar(g, x, y, 60, value, max, 0);
	}

	/** A gauge drawn as frame {@code frame} of {@code anim}, shown up to {@code value} of {@code max} of its width. */
	public void drawBar(Graphics g, int x, int y, ralrarex.android.ui.Animation anim, Image[] images, int frame, int value, int max) {
		int[] b = boundsOf(anim, x, y, frame);
		g.setClip(b[0], b[1], max <= 0 ? 0 : b[2] * clamp(value, 0, max) / max, b[3]);
		anim.draw(g, x, y, images, frame);
		g.resetClip();
	}

	/** Progress of a project (zone) being prepared: elapsed of subState ticks; an empty bar for none (null). */
	public static void drawBar(Graphics g, int x, int y, int w, int h, CityZone zone) {
		fillBar(g, x, y, w, h, zone == null ? 0 : zone.elapsed, zone == null ? 0 : zone.subState);
	}

	/** Progress of a building's works (built or moved out): progress of level ticks; an empty bar for none (null). */
	public static void drawBar(Graphics g, int x, int y, int w, int h, map.Building2 building) {
		fillBar(g, x, y, w, h, building == null ? 0 : building.progress, building == null ? 0 : building.level);
	}

	/** Progress of a research item. */
	public static void drawBar(Graphics g, int x, int y, int w, Research research) {
		fillBar(g, x, y, w, 3, research.countA, research.countB);
	}

	private static void fillBar(Graphics g, int x, int y, int w, int h, int value, int max) {
		g.setColor(dividerColor);
		g.fillRect(x, y, w, h);
		g.setColor(0x40a040);
		g.fillRect(x, y, max <= 0 ? 0 : w * clamp(value, 0, max) / max, h);
	}

	/** A magazine cover: grid cell {@code cell}, colour {@code color}; {@code blank} draws an empty frame. */
	public void drawCover(Graphics g, int x, int y, int cell, int color, boolean blank, int style) {
		drawBox(g, x, y, 30, 40, style);
		if (!blank && cell >= 0) {
			// the picture stays inside the cover's box
			g.setClip(x, y, 30, 40);
			drawFrameOf(this.pictureSprite, g, x, y, cell, color < 0 ? 0 : color);
			g.resetClip();
		}
	}

	public void drawCover(Graphics g, int x, int y, int cell, int color, boolean blank) {
		drawCover(g, x, y, cell, color, blank, 0);
	}

	/** Text in a colour, optionally with a shadow and a border; {@code size} in points. */
	public void drawText(Graphics g, String text, int x, int y, int color, boolean shadow, boolean border, Task owner, int size) {
		if (shadow || border) {
			g.setColor(0xffffff);
			g.drawString(text, x + 1, y + 1, 0);
		}
		g.setColor(color);
		g.drawString(text, x, y, 0);
	}

	/**
	 * Draws a one-line text button at (x, y) with {@code anchor}; {@code caret} marks it as the
	 * cursor row, {@code pointer} adds the cursor's pointer (frame {@code frame}) while
	 * {@code owner} is the top task, as the title's slot rows draw it. Returns its touch area
	 * {x, y, width, height}.
	 */
	public int[] layoutText(Font font, Graphics g, String text, int x, int y, int anchor, boolean caret, int style, boolean pointer, Task owner, int frame) {
		Font f = font != null ? font : g.getFont();
		int w = f.stringWidth(text) + 16;
		int h = f.getHeight() + 6;
		int x1 = anchor == 2 ? x - w / 2 : anchor == 4 ? x - w : x;
		drawBox(g, x1, y, w, h, caret ? 1 : 0);
		g.setColor(caret ? COLOR_SELECTED : textColor);
		g.drawString(f, text, x1 + w / 2, y + 3, 2);
		if (pointer && isActive(owner)) {
			drawFrameOf(this.iconSheet, g, x1 + w - 6, y + h / 2, 3, frame);
		}
		return new int[] { x1, y, w, h };
	}

	public int[] layoutText(Graphics g, String text, int x, int y, int anchor, boolean caret, int style, boolean pointer, Task owner, int frame) {
		return layoutText(null, g, text, x, y, anchor, caret, style, pointer, owner, frame);
	}

	/**
	 * Draws the field's sprites of map layer {@code layer} whose kind is in {@code mask} (bit k:
	 * kind k; kind 0, the markers over the walkers, is drawn last, above the map), in the order
	 * LayoutSolver and PieceCache give them at the layer's scroll.
	 */
	public void drawLayer(Graphics g, int layer, int mask) {
		int shake = 0;
		if (this.hud.shaking > 0) {
			shake = this.hud.shaking % 2 * 2;
			if (layer == 0) {
				this.hud.shaking--;
			}
		}
		int n = this.drawCounts[layer];
		if (n == 0) {
			return;
		}
		LayoutSolver.solve(layer, this.layerScroll[layer]);
		PieceCache.applyRanking(layer);
		int[][] order = new int[n][];
		System.arraycopy(this.drawEntries[layer], 0, order, 0, n);
		sortByDepth(order, n);
		for (int i = 0; i < n; i++) {
			if ((mask & 1 << order[i][0]) != 0) {
				drawSprite(g, layer, order[i], shake);
			}
		}
	}

	private final int[] layerScroll = new int[4];

	/** Vertical scroll of a map layer (in 1/100 px). */
	public void setLayerScroll(int layer, int scroll) {
		this.layerScroll[clamp(layer, 0, 3)] = scroll;
	}

	/** Ends drawing the layers: the map no longer needs a redraw. */
	public void finishLayers() {
		this.hud.dirty = false;
	}

	/**
	 * Draws the short effects and popups the walkers started (at map positions, drawn shifted by
	 * (-dx, -dy)) and drops those whose time is up.
	 */
	public void drawUnits(Graphics g, int dx, int dy) {
		for (int i = this.units.size() - 1; i >= 0; i--) {
			int[] u = (int[]) this.units.elementAt(i);
			if (u[0] == 0) {
				drawFrameOf(this.effectSprites, g, u[1] - dx, u[2] - dy, u[3], u[4] / 2);
			} else {
				drawNumber(g, 32, (long) u[3], u[1] - dx, u[2] - dy - u[4], 2);
			}
			if (++u[4] >= u[5]) {
				this.units.removeElementAt(i);
			}
		}
	}

	/** Dims the screen below {@code bottom} while a panel is open. */
	public void drawMapOverlay(Graphics g, int bottom) {
		if (this.hud.panel != -1) {
			g.setBlend(1, 128, 128);
			g.setColor(0);
			g.fillRect(0, bottom, 240, 240 - bottom);
			g.resetBlend();
		}
	}

	/**
	 * Draws the sprites gathered on map layer 3 over a map view (a menu's part of the office: its
	 * chips and figures), as the field draws its layers.
	 */
	public void drawOverlay(Graphics g) {
		drawLayer(g, 3, -1);
	}

	// =========================================================================
	// Sounds: clip of each sound id, "/se<id>.wav" (ids below 10 are music, channel 0)
	// =========================================================================

	/** The sound clips by id. */
	public ralrarex.android.ui.SoundClip[] clips = new ralrarex.android.ui.SoundClip[0];

	private static final int SOUND_COUNT = 340;

	private void loadSounds() {
		this.clips = new ralrarex.android.ui.SoundClip[SOUND_COUNT];
		for (int i = 0; i < SOUND_COUNT; i++) {
			this.clips[i] = new ralrarex.android.ui.SoundClip(i, "/se" + i + ".wav", i < 10 ? 0 : 1, i < 10 ? 0 : 1);
		}
	}

	// =========================================================================
	// Projects (policies) and the rest of the screens' state
	// =========================================================================

	/**
	 * The readership that the page layout gives {gender axis, age axis}, each 0..6 (Magazine's
	 * brackets 0-1, 2-4, 5-6); a new issue takes it as its position.
	 */
	public int[] rank = { 3, 3 };
	/** Students marked as favourites. */
	public int[] favoriteIds;

	/**
	 * Works out the readership from the page layout (screen 36, then 77 shows the change): from
	 * the middle (3, 3), each sponsor in an ad slot and each serial in a serial slot moves it by
	 * its readership tendency (CityFacility.genderRates, CityUpgrade.sizes, as screen 67 shows
	 * them), kept within 0..6. That becomes the readership (rank); the one before is returned.
	 */
	public int[] calcRank() {
		int[] before = this.rank;
		int[] now = { 3, 3 };
		for (int k = 0; k < now.length; k++) {
			for (int i = 0; i < this.adSlots.length; i++) {
				if (this.adSlots[i] != -1) {
					now[k] += this.cityFacilities[this.adSlots[i]].genderRates[k];
				}
			}
			for (int i = 0; i < this.serialSlots.length; i++) {
				if (this.serialSlots[i] != -1) {
					now[k] += this.cityUpgrades[this.serialSlots[i]].sizes[k];
				}
			}
			now[k] = clamp(now[k], 0, 6);
		}
		this.rank = now;
		return before;
	}

	/** Draws frame {@code frame} of animation {@code anim} of {@code set} stretched to {@code width}. */
	/** A source's (stage's) picture: frame {@code image} of sourceSprites' animation 0, scaled to {@code height}; returns its size {w, h}. */
	public int[] drawSourceImage(Graphics g, int x, int y, int height, int image) {
		if (this.sourceSprites == null || this.sourceSprites.animations.length == 0 || image < 0 || image >= this.sourceSprites.animations[0].getFrameCount()) {
			return new int[] { 0, height };
		}
		int[] f = this.sourceSprites.animations[0].getFrame(image, 0);
		int w = f[5] <= 0 ? 0 : f[4] * height / f[5];
		if (f[1] >= 0 && f[1] < this.sourceSprites.images.length) {
			g.drawImage(this.sourceSprites.images[f[1]], x, y, w, height, f[2], f[3], f[4], f[5]);
		}
		return new int[] { w, height };
	}

	public static void drawStretched(Graphics g, SpriteSet set, int x, int y, int anim, int frame, int width) {
		if (set == null || anim < 0 || anim >= set.animations.length) {
			return;
		}
		int[] f = set.animations[anim].getFrame(frame, 0);
		if (f != null && f[1] < set.images.length) {
			g.drawImage(set.images[f[1]], x, y, width, f[5], f[2], f[3], f[4], f[5]);
		}
	}

	/** Adds a sprite of a building's occupant (a character sheet, kind 1) to map layer 0. */
	public void addBuildingSprite(Building building, SpriteSet[] sheets, int x, int y, int depth, int anim, int frame) {
		addSprite(0, 1, -1, depth, anim, frame, x, y);
	}

	/** View of the field shown now: the top task's priority and the draw mode. */
	public int getViewId() {
		Task top = GameLoop.acquireLock().getTopTask();
		return (top == null ? 0 : top.getPriority()) * 10 + this.record.ints[8];
	}

	/** Remembers the view now shown and asks for a redraw. */
	public void updateView() {
		this.lastViewId = getViewId();
		this.hud.refresh();
	}

	/** Ends the field: clears the draw list and the queues of the game that ends. */
	public void release() {
		clearSprites();
		this.eventQueue.removeAllElements();
		this.pendingEvents.removeAllElements();
		this.messages.removeAllElements();
		this.awardScreen = null;
	}

	/**
	 * Called by the field before it releases running business plans for want of budget. Nothing
	 * of the first commit reads a state that it would prepare (the released zones are set by the
	 * caller), so it changes nothing.
	 */
	public void beginRelease() {
	}

	/**
	 * Called by the field between its passes over the map. The sprites stay in their layers until
	 * drawLayer (the walkers' sprites are linked to the tiles' sprites by their index), so nothing
	 * is drawn or dropped here.
	 */
	public static void flushQueue() {
	}

	/** Clears the layout draw counts (LayoutSolver's per-group entries) after a row is drawn. */
	public static void resetDraw() {
		Game game = getInstance();
		for (int i = 0; i < game.drawCounts.length; i++) {
			game.drawCounts[i] = 0;
		}
	}

	/** Distance between two lengths. */
	public static int distance(int a, int b) {
		return Math.abs(a - b);
	}

	/** Frame {@code frame} of animation {@code anim} of {@code set}, clipped to {@code width}. */
	public static void drawClipped(Graphics g, SpriteSet set, int x, int y, int anim, int frame, int width) {
		g.setClip(x, y, width, 240);
		drawFrameOf(set, g, x, y, anim, frame);
		g.resetClip();
	}

	/** The zone being explored. */
	public int selectedZone;
	/** Town pictures by zone image id. */
	public SpriteSet cityRenderer;
	/** Map markers. */
	public SpriteSet markers;
	/** The running news ticker of the field. */
	public ralrarex.android.ui.TextBox tickerText = new ralrarex.android.ui.TextBox();

	// =========================================================================
	// Exploration, end of game, histories
	// =========================================================================

	/**
	 * Starts exploring course {@code level} of area {@code area} with the given students: the
	 * field's exploration (AwardScreen.tickEvents, mode 1 on) walks them out of the office, then
	 * along the course (its length the area's getRewardGold(level)), where the area's events of
	 * that course (Stage.tasks, from explore_events.txt) and its pick-ups wait spread along the way.
	 */
	public void startExplore(int area, int level, int[] memberIds) {
		this.stageIndex = area;
		this.floor = level;
		this.members = new int[memberIds.length][];
		this.objectList = new Vector();
		// an entry of the course: {kind, id, x, y, height, frame, state, strength, full strength, amount, position, drop type, label, label time}
		for (int i = 0; i < memberIds.length; i++) {
			this.members[i] = new int[] { memberIds[i], 1 };
			int strength = this.students[memberIds[i]].calcValue(4);
			this.objectList.addElement(new int[] { 3, memberIds[i], -18 * i, 0, 0, 0, 0, strength, strength, 0, 0, 0, 0, 0 });
		}
		Stage stage = this.stages[area];
		Quest[] events = stage.tasks[level];
		for (int i = 0; i < events.length; i++) {
			int at = stage.getRewardGold(level) * (i + 1) / (events.length + 1);
			this.objectList.addElement(new int[] { 0, events[i].recordId, at, 0, 0, 0, 0, events[i].baseValue, events[i].baseValue, 0, at, 0, 0, 0 });
		}
		// the course's pick-ups, getRewardExp(level) of them, of the kinds its row of the area's item
		// column lists in turn: money (5), data (6) or a theme's knowledge (7, money when no theme takes it)
		int[] kinds = stage.itemTable[level];
		for (int i = 0, n = stage.getRewardExp(level); i < n; i++) {
			int at = stage.getRewardGold(level) * (2 * i + 1) / (2 * n);
			int kind = kinds[i % kinds.length];
			int[] drop = kind == 6 ? Stage.rollGold() : kind == 7 ? Stage.rollTreasure() : null;
			if (drop == null) {
				kind = 5;
				drop = Stage.rollBasicDrop();
			}
			int k = kind == 7 ? 1 : 0;
			this.objectList.addElement(new int[] { kind, kind == 7 ? drop[0] : 0, at, 0, 0, 0, 0, 0, 0, drop[k], at, drop[k + 1], 0, 0 });
		}
		this.rewards.removeAllElements();
		this.resultData = null;
		this.progress = 0;
		this.startProgress = 0;
		this.mode = 1;
		this.timer = 0;
	}

	/**
	 * Ends the exploration: the field leaves its exploration mode and drops the course's entries;
	 * the course's best rate is kept, and a cleared deepest course opens the next one (screen 90
	 * shows it).
	 */
	public void endExplore() {
		Stage stage = this.stages[this.stageIndex];
		stage.bestScores[this.floor] = max(stage.bestScores[this.floor], stage.getStarRating(this.floor));
		if (this.resultData[0] == 0 && this.floor == stage.rank && stage.rank + 1 < stage.getStageCount()) {
			stage.rank++;
		}
		this.objectList.removeAllElements();
		this.mode = 0;
		// the members, waiting at the office (mode 6), go back to the field's work
		for (int i = 0; i < this.members.length; i++) {
			Soldier walker = findSoldier(this.members[i][0]);
			if (walker != null) {
				walker.setMode(0);
				walker.resetState();
			}
		}
	}

	/** The game has ended (final tally shown): the best funds are kept in the SYSTEM record. */
	public void setGameOver(boolean over) {
		if (over) {
			updateBestFunds();
			save();
		}
	}

	/** Records a new best score (the final clear points, screen 16). */
	public void setBestScore(long score) {
		this.saveData.longs[1] = score;
	}

	/** Last feature themes, angles and areas used (newest first, -1 empty). */
	public int[] recentThemes = { -1, -1, -1 };
	public int[] recentAngles = { -1, -1, -1 };
	public int[] recentAreas = { -1, -1, -1 };

	/** Pack (1, n) of the map's tile sheet (tileSprites, panelSprites[0]) by office level; the data has one level. */
	private static final int[] TILE_PACKS = { 49 };

	/**
	 * Reloads the map's tile sheet of office level {@code level} (GAME ints[23]) and asks for a
	 * redraw.
	 */
	public void loadResource(int level) {
		try {
			this.tileSprites.load(PaletteFactory.loadBytes(1, TILE_PACKS[clamp(level, 0, TILE_PACKS.length - 1)]));
		} catch (Exception e) {
			// no such pack: the sheet stays as it is
		}
		this.hud.refresh();
	}

	/** Runs {@code steps} animation steps of the field view at once and asks for a redraw. */
	public void advance(int steps) {
		this.hud.tick += steps;
		this.hud.refresh();
	}

	// =========================================================================
	// Neighbouring towns
	// =========================================================================

	/** The neighbouring towns (towns.txt in the tables pack (1, 0); none when the table is missing). */
	public app.game.Partner[] partners = new app.game.Partner[0];

	private void loadPartners() {
		ralrarex.android.util.ResourcePack rp = null;
		try {
			rp = new ralrarex.android.util.ResourcePack(PaletteFactory.loadBytes(1, 0));
			String[] lines = StringUtil.readTextLines(rp, "towns.txt");
			if (lines != null) {
				this.partners = new app.game.Partner[lines.length];
				for (int i = 0; i < lines.length; i++) {
					this.partners[i] = new app.game.Partner(i, lines[i]);
				}
			}
		} catch (Exception e) {
			// no neighbouring towns
		} finally {
			if (rp != null) {
				rp.release();
			}
		}
	}
}
