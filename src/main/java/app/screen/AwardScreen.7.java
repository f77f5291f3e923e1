package app.screen;

import app.game.Expedition;
import app.game.CityZone;
import app.game.Facility;
import app.game.Mission;
import app.game.Student;
import app.Game;
import app.MathUtils;
import map.Building2;
import map.Town;
import map.Magazine;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.ui.LabelView;
import ralrarex.android.ui.Graphics;

public final class AwardScreen extends BaseScene implements Runnable {
	// reused buffer for computeStreaks()
	private static int[] emptyRow = new int[0];
	public boolean blinking;
	public boolean needsRefresh;
	public String title2;
	public String nextKey;
	public boolean alarmPlayed;
	public int pendingCount;
	private int mode;
	private int bannerY;
	private Vector markers;
	private int[][] gridCells;
	private Vector candidateList;
	private Vector actionQueue;
	private int[][] bucketCounts;
	private int cursorX;
	private int cursorY;
	private int hoverIndex;
	private LabelView labelView;
	private int countdown;
	private Vector entries;
	public int healthPoints;
	public int attackPower;
	public int crowd;
	public int idleTicks;
	public int bonusCount2;
	public int unitCount;
	public int fieldHeight;
	public int fieldDepth;
	public int avgValue = 0;
	public int dropCount = 0;

	private int[] animState2 = new int[5];
	final int screenType;

	private void advanceTime() {
		int[] clock = app.record.values;

		// The old year, month and day are read between beginTick and updateTick, and the later
		// steps compare against these readings to detect the day, month and year rollovers.
		app.beginTick();

		// record
		int oldYear = app.record.values[0];
		int oldMonth = app.record.values[1];
		int oldDay = app.record.values[2];

		app.updateTick();
		app.endTick();

		Town town = app.town;

		// calculate calendar
		app.record.values[3] += 540;
		// values[3] counts seconds within a day; each tick adds 540, so one day takes 160 ticks,
		// and the loop carries any overflow into day, month and year.
		while (app.record.values[3] >= 86400) {
			app.record.values[2]++;
			app.record.values[3] -= 86400;
			// A month is four days (0 to 3) and a year is twelve months (0 to 11), so a year is 48
			// days.
			if (app.record.values[2] >= 4) // 4day 1month
			{
				app.record.values[2] = 0;
				app.record.values[1]++;
				if (app.record.values[1] >= 12) // 12month 1year
				{
					app.record.values[1] = 0;
					app.record.values[0]++;
				}
			}
		}

		if (oldDay != app.record.values[2]) {
			// day up
			blinking = true;
		}

		int[] clock2 = app.record.values;

		// toggle display
		if (oldDay != app.record.values[2]) {
			app.record.values[17] = 80;
		}
		if (oldMonth != app.record.values[1]) {
			app.record.values[18] = 120;
			if (app.record.values[1] % 3 == 0) {
				app.record.values[19] = 160;
			}
		}
		// values[17] to [19] are countdowns in ticks, set on the day, month and quarter change;
		// when one reaches zero it clears the matching notice flag.
		if (app.record.values[17] > 0) {
			if (--app.record.values[17] <= 0) {
				app.noticeFlags[2] = 0;
			}
		}
		if (app.record.values[18] > 0) {
			if (--app.record.values[18] <= 0) {
				app.noticeFlags[3] = 0;
			}
		}
		if (app.record.values[19] > 0) {
			if (--app.record.values[19] <= 0) {
				app.noticeFlags[4] = 0;
			}
		}

		// idleTicks counts consecutive ticks with amounts[0] below 500 and resets as soon as it
		// reaches 500 or more; the hints below fire after 80 or 100 such ticks.
		if (app.record.amounts[0] < 500) {
			idleTicks++;
		} else {
			idleTicks = 0;
		}

		if (!app.isEventDone(104)) {
			if (idleTicks >= 80) {
				app.startEventWithValues(104,
						BaseScene.formatTenThousand(
								2000L,
								true),
						new int[] { 2000 });
				idleTicks = 0;
			}
		}
		if (!app.isEventDone(215)) {
			if (app.isEventDone(104)) {
				if (idleTicks >= 80) {
					boolean hasBuilding = false;
					for (int i = 0; i < app.facilities.length; i++) {
						Facility db = app.facilities[i];

						if (db.state != 1) {
							continue;
						}
						if (db.isOpen()) {
							continue;
						}

						hasBuilding = true;
					}

					if (hasBuilding) {
						app.startEvent(215);
					}
				}
			}
		}
		if (!app.isEventDone(216)) {
			if (idleTicks >= 100) {
				if (app.facilities[0].isOpen()) {
					app.startEventWithText(
							216,
							new StringBuilder(
									app.facilities[1].name)
									.append("\t")
									.append(BaseScene	.formatTenThousand(
											app.facilities[1].capacity,
													true))
									.toString());
					idleTicks = 0;
				}
			}
		}
		{
			// bank loan
			Facility db = app.bank;

			long price = db.loanLimit();
			// While startTime is positive it is updated to the current loan limit, with a floor of
			// 1000.
			if (db.startTime > 0) {
				db.startTime = price;
				if (db.startTime < 1000) {
					db.startTime = 1000;
				}
			}

			long amount = 0;
			if (db.remainingTime <= 0) {
				amount = 0;
			} else {
				long rest = Facility.game.record.amounts[0];
				if (rest <= 5000) {
					amount = 0;
				} else {
					// Repayment keeps at least 3000 in hand and never exceeds the balance.
					// Example: rest 7450 and balance 9000 gives 4450, rounded up to 4500. A
					// partial amount below 1000 is dropped.
					amount = Game.min(rest - 3000, db.remainingTime);
					if (amount != db.remainingTime) {
						// round up to a multiple of 100
						amount = (amount + 100 - 1) / 100 * 100;
						if (amount < 1000) {
							amount = 0;
						}
					}
				}
			}

			if (price <= 0 || db.startTime > 0) {
				// repayment of the loan
				if (amount > 0 && --app.record.values[82] <= 0) {
					if (++app.record.values[46] >= 80) {
						if (amount == db.remainingTime) {
							app.startEventWithValues(
									229,
									BaseScene	.formatTenThousand(
											amount,
											true),
							new int[] { (int) (-amount) });
						} else {
							app.startEventWithValues(
									228,
									BaseScene	.formatTenThousand(
											amount,
											true),
							new int[] { (int) (-amount) });
						}
						app.addLog(
								0,
								formatLabel("<co=60,100,200><0></co>\u3078<co=60,100,200><1></co>\u8fd4\u6e08", new StringBuilder(db.name)
										.append("\t")
										.append(BaseScene
												.formatTenThousand(amount, true))
										.toString()));

						// The balance is reduced only after the event and log have used the
						// amount, so event 229 can tell a full repayment from a partial one.
						db.remainingTime -= amount;
						app.record.values[46] = 0;
						app.record.values[82] = 20 * 60;
					}
				} else {
					app.record.values[46] = 0;
				}

			} else {
				// the loan limit became available
				if (++app.record.values[46] >= 80) {
					if (db.remainingTime > 0) {
						app.startEvent(227);
						app.addLog(
								0,
								formatLabel("<co=60,100,200><0></co>\u306e\u878d\u8cc7\u9650\u5ea6\u984d\u304c\uff71\uff6f\uff8c\uff9f", db.name));
					} else {
						if (app.isEventDone(225) == false) {
							app.startEvent(225);
						} else {
							if (app.isEventDone(226) == false) {
								app.startEvent(226);
								app.addLog(
										0,
										formatLabel("<co=60,100,200><0></co>\u304b\u3089\u878d\u8cc7\u304c\u53ef\u80fd\u3067\u3059", 
										db.name));
							}
						}
					}
					// Setting startTime to the limit makes this branch run only once; later ticks
					// go to the repayment branch while startTime stays positive.
					db.startTime = price;
					app.record.values[46] = 0;
				}
			}
		}

		if (Game.seasonOf(oldMonth) != app.currentSeason()) {
			onSeasonChange();
			attackPower = 0;
		}

		// magazine advertising
		for (int i = 0; i < app.magazines.size(); i++) {
			Magazine mag = (Magazine) app.magazines.elementAt(i);
			if (mag == null) {
				continue;
			}
			if (mag.type != 0) {
				continue;
			}
			if (mag.running) {
				if (--mag.circulation <= 0) {

					if (mag.pageStats.length > 0) {
						showMessage(formatLabel("<co=60,100,200><0></co> \u306e\n\u5e83\u544a\u7d50\u679c\u304c\u51fa\u307e\u3057\u305f", mag.getLabel()));
						Dialog dlg = new Dialog(70);
						dlg.target = mag;
						showDialog(dlg);
					}
					mag.running = false;
				}
			}
		}
		town.bonus += 540;
		// town.bonus moves forward 540 per tick and triggers every 28800, which is 4 times per
		// day. The fractional part of ratio is carried over so that small gains build up into
		// rating.
		if (town.bonus >= 28800) {
			town.bonus -= 28800;
			int rank = town.rating;
			town.ratio = (town.totalValue - rank) / 30.0F
					* Town.computeIncome() / 100.0F / 3.0F + town.ratio;
			town.rating += (int) town.ratio;
			town.ratio -= (int) town.ratio;

		}

		if (app.hasActivity()) {
			app.record.values[80] = 0;
		} else {
			app.record.values[80] += 540;
			if (app.isEventDone(339) == false) {
				// 2419200 seconds of inactivity is 4480 ticks, or 28 in-game days.
				if (app.record.values[80] >= 2419200) {
					app.startEvent(339);
				}
			}
		}

		// calculate daily
		if (oldDay != app.record.values[2]) {
			app.town.recalcTotalValue();

			if (app.currentPlace.state == 3) {

				app.places[app.currentPlace.index].refresh();

			}

			if ((app.record.values[1] == 0)
					&& (app.record.values[2] == 2)) {

				showDialog(new Dialog(80));
			}

			if (app.record.values[0] <= 1 && app.record.values[1] == 0
					&& app.record.values[2] == 2) {
				app.startEvent(192);
			}

			if (app.isUnlocked(4)) {
				if ((app.record.values[1] == 2 || app.record.values[1] == 8)
						&& app.record.values[2] == 1) {
					app.startEvent(134);
					showDialog(new Dialog(48));
				}
				if (app.record.values[1] == 3 && app.record.values[2] == 1) {
					int result = app.town.yearlyResult();
					if (!ralrarex.android.util.Lang.isOverseas()) {
						app.startEventWithValues(284,
								BaseScene.formatTenThousand(result, true),
								new int[] { result });
					} else {
						app.startEventWithValues(284, formatMoney((long) result),
								new int[] { result });
					}
				}
			}
		}

		// calculate monthly
		if (oldMonth != app.record.values[1]) {
			for (int s = 0; s < app.ledgers[0].length; s++) {
				for (int k = 0; k < app.ledgers[0][s].length; k++) {
					app.ledgers[0][s][k] = 0;
				}
			}
			app.town.ledger[0][0] = 0;
			app.town.ledger[0][1] = 0;

			if (app.record.values[0] == 1
					&& app.record.values[1] == 5) {
				if (app.record.values[77] == 0 && app.isEventDone(353) == false) {
					app.startEvent(353);
				}
			}

			if (app.record.values[84] != -1) {
				// values[84] is read as year * 1000 + month * 10, so 3050 means year 3 and month
				// 5. The event fires in the same month ten or more years later.
				int year = app.record.values[84] / 1000;
				int month = (app.record.values[84] % 1000) / 10;

				if (year + 10 <= app.record.values[0]) {
					if (month == app.record.values[1]) {
						if (app.isEventDone(356) == false) {
							app.startEvent(356);
						}
					}
				}
			}

			// student level up every 8 months
			Student student = app.students[app.studentIndex];
			int target = -1;
			if (student.state == 2) {
			} else {
				app.record.values[76]++;

				// values[76] counts months in which the student's state is not 2, and a level-up
				// happens on every eighth such month.
				if ((app.record.values[76] % 8) == 0) {
					Vector targets = new Vector();
					for (int i = 0; i < 4; i++) {
						if (student.hasCompleted(i) == false) {
							targets.addElement(new Integer(i));
						}
					}
					if (targets.size() == 0) {
						// The expeditions from index 4 upward are considered only after the first
						// four are all completed.
						for (int i = 4; i < app.expeditions.length; i++) {
							if (student.hasCompleted(i) == false) {
								targets.addElement(new Integer(i));
							}
						}
					}

					if (targets.size() > 0) {
						target = ((Integer) targets.elementAt(MathUtils.randomInt(targets.size()))).intValue();

						Expedition mission = app.expeditions[target];
						int level = student.levels[target];
						// A level of zero is treated as 1, so rules[level - 1] is never indexed at
						// -1.
						if (level <= 0) {
							level = 1;
						}
						for (int i = 0; i < student.baseStats.length; i++) {
							student.stats[i] += mission.rules[level - 1][i];
						}
						student.amount = student.amount * student.rate()
								/ 100;

						student.amount = student.amount / 10 * 10;

						student.levels[target] = level + 1;
						student.upgraded[target] = true;
						student.update(false);
					}
				}
			}

			long gross = app.town.monthlyRevenue();
			app.recordIncome(gross);

			app.town.reserve = gross;

			if (app.record.values[62] > 0) {
				boolean skip2 = false;

				if (app.isEventDone(259) == false) {
					Mission mission = app.missions[2];
					int perc = 0;
					int req = 0;
					for (int r = 0; r < app.receptions.length; r++) {
						if (app.receptions[r].targeted[mission.slot] == true) {
							req++;
							if (app.receptions[r].result == 1) {
								perc++;
							}
						}
					}
					// Integer division makes the threshold lenient. With 3 targeted receptions
					// only 1 success is needed, and with none targeted 0 >= 0 passes.
					if (perc >= (req / 2)) {
						app.record.values[6] = mission.rewardItem;
						app.startEventWithText(
								259,
								new StringBuilder(mission.name)
										.append("\t")
										.append(app.students[mission.rewardItem].title)
										.toString());
						skip2 = true;
					}
				}

				// Only the first of missions 2 to 4 that passes triggers its event in a given
				// month.
				if (skip2 == false) {
					if (app.isEventDone(260) == false) {
						Mission mission = app.missions[3];
						int perc = 0;
						int req = 0;
						for (int r = 0; r < app.receptions.length; r++) {
							if (app.receptions[r].targeted[mission.slot] == true) {
								req++;
								if (app.receptions[r].result == 1) {
									perc++;
								}
							}
						}
						if (perc >= (req / 2)) {
							app.record.values[6] = mission.rewardItem;
							app.startEventWithText(
									260,
									new StringBuilder(mission.name)
											.append("\t")
											.append(app.students[mission.rewardItem].title)
											.toString());
							skip2 = true;
						}
					}
				}

				if (skip2 == false) {
					if (app.isEventDone(261) == false) {
						Mission mission = app.missions[4];
						int perc = 0;
						int req = 0;
						for (int r = 0; r < app.receptions.length; r++) {
							if (app.receptions[r].targeted[mission.slot] == true) {
								req++;
								if (app.receptions[r].result == 1) {
									perc++;
								}
							}
						}
						if (perc >= (req / 2)) {
							app.record.values[6] = mission.rewardItem;
							app.startEventWithText(
									261,
									new StringBuilder(mission.name)
											.append("\t")
											.append(app.students[mission.rewardItem].title)
											.toString());
							skip2 = true;
						}
					}
				}
			}

			long total = Town.totalType3Value(); // all expenses

			app.recordExpense(total);

			if (app.town.funds < 0) {
				// release rented zones to cover the shortfall
				long amount = total - gross; // total to recover

				Vector to = new Vector();
				for (int j = 0; j < app.zones.length; j++) {
					CityZone db = app.zones[j];
					if (db.state != 3) {
						continue;
					}

					int[] v = new int[] { j, db.rent() };
					to.addElement(v);
				}

				int[][] plots = new int[to.size()][];
				for (int s = 0; s < plots.length; s++) {
					plots[s] = (int[]) to.elementAt(s);
				}
				// sort by rent, highest first
				for (int a = 0; a < plots.length - 1; a++) {
					for (int b = plots.length - 1; b > a; b--) {
						if (plots[b - 1][1] < plots[b][1]) {
							MathUtils.swap(plots, b - 1, b);
						}
					}
				}
				to.removeAllElements();
				while (amount > 0) {
					int near = -1;
					int exact = -1;
					for (int j = 0; j < plots.length; j++) {
						if (plots[j][1] > 0) {
							if (near == -1) {
								near = j;
							}

							// Because plots is sorted in descending order, the last matching j is
							// the smallest rent that still covers the remaining amount.
							if (amount <= plots[j][1]) {
								exact = j;
							}
						}
					}

					// prefer the smallest rent that still covers the rest
					if (exact != -1) {
						near = exact;
					}

					if (near == -1) // not found
					{
						break;
					}

					to.addElement(app.zones[plots[near][0]]);
					amount -= plots[near][1];

					// exclude the processed zone
					plots[near][1] = 0;
				}

				if (to.size() > 0) {
					app.beginRelease();

					for (int s = 0; s < to.size(); s++) {
						CityZone db = (CityZone) to.elementAt(s);
						db.setState(1);
						db.lastPeriod = -1;
					}

					app.startEventWithText(254, new StringBuilder().append(to.size())
							.toString());

					app.town.refresh();

					Dialog dlg = app.findDialog(ralrarex.android.util.Lang.text("\u4e8b\u696d\u4e88\u7b97\u306e\u4e0d\u8db3"));
					if (dlg != null) {
						showDialog(dlg);
					}

				}

				app.eventFlags[252] = 1;

			} else {

				if (gross >= total) {
					app.record.values[61] = 0; // ok
				} else {
					if (app.record.values[61] == 0) {
						// The warning fires when three more months of the current deficit would
						// push funds below zero. values[61] latches it until income covers
						// expenses again.
						if ((gross - total) * 3 + app.town.funds < 0) {
							app.record.values[61] = 1;
							if (app.isEventDone(252) == false) {
								app.startEvent(252);
							} else {
								app.startEvent(253);
							}

						}
					}
				}
			}

			app.record.values[13]++;

			app.town.rankings.addElement(new int[] { app.record.values[1], app.town.computeRank() });
			// Only the latest 36 monthly rankings are kept; updateAverage reads the last 25 of
			// them.
			if (app.town.rankings.size() > 36) {
				app.town.rankings.removeElementAt(0);
			}

			if (app.record.values[68] > 30) {
				if (MathUtils.randomInt(3) == 0) {
					app.record.values[68] = Game.max(app.record.values[68] - 1, 0);
				}
			}
		}

		// calculate yearly
		if (oldYear != app.record.values[0]) {
			for (int s = 0; s < app.ledgers[1].length; s++) {
				for (int k = 0; k < app.ledgers[1][s].length; k++) {
					app.ledgers[1][s][k] = 0;
				}
			}
			app.town.ledger[1][0] = 0;
			// Unlike the monthly reset, ledger[1][1] is set to 1 rather than 0.
			app.town.ledger[1][1] = 1;

			app.record.values[28] = MathUtils.sum(app.yearValues);

			app.record.amounts[3] = 0;
			app.record.amounts[4] = 0;
		}

		// facility events
		for (int i = 0; i < app.facilities.length; i++) {
			Facility db = app.facilities[i];

			if (db.hasType(2)) {
				continue;
			}
			if (db.isOpen() == false) {
				continue;
			}

			// encoded as year * 100 + month
			int sales = db.eventDate;
			int year = sales / 100;
			int month = sales % 100;

			if ((app.record.values[0] < year)
					|| ((app.record.values[0] == year) && (app.record.values[1] < month))) {
				continue;
			}

			boolean row = false;

			if ((app.record.values[0] > year)
					|| ((app.record.values[0] == year) && (app.record.values[1] > month))) {
				row = true;
			} else {
				if (app.record.values[3] > (i * 2 + 2) * 60 * 60) {
					row = true;
				}
			}

			if (row) {
				app.record.values[6] = db.code;
				app.startEventWithValues(164, BaseScene.formatTenThousand(db.eventAmount, true), new int[] { db.eventAmount });

				// eventDate is set to -1 so the event fires only once.
				db.eventDate = -1;
			}
		}

		if (oldMonth != app.record.values[1]) {
			if (app.record.values[1] == 2) {
				if (app.isUnlocked(8)) {
					app.record.values[31]++;
					Vector to = collectVisibleItems();
					if (to.size() == 0) {
						app.startEvent(135);
					} else {
						app.record.values[62]++;
						app.startEventWithText(136, String.valueOf(to.size()));
						needsRefresh = true;
					}
				}
			}
		}
	}

	private void initState() {
		needsRefresh = false;
		markers = null;
		mode = 0;
		bannerY = -1;
		entries = new Vector();

		alarmPlayed = false;
		pendingCount = 0;
		cursorX = 0;
		cursorY = 0;
		bucketCounts = buildSlotLayout();
		candidateList = collectVisibleItems();
		title2 = "";
		nextKey = "";

		actionQueue = new Vector();
		for (int i = 0; i < app.actions.length; i++) {
			actionQueue.addElement(app.actions[i]);
		}

		hoverIndex = -1;
		labelView = null;

		countdown = 0;

		labelView = new LabelView();
		labelView
				.setColor(Graphics.rgb(7, 7, 7));
		labelView.setLimit(1000);
		labelView.setSize(204f, 27f);
		labelView
				.setAlign(3);
		labelView.init();

		int[] key = { 3, 13 };
		// This is a 3 x 13 grid filled with random values from 0 to 49.
		gridCells = (int[][]) Array.newInstance(Integer.TYPE, key);
		for (int i = 0; i < gridCells.length; i++) {
			for (int j = 0; j < gridCells[i].length; j++) {
				gridCells[i][j] = MathUtils.randomInt(50);
			}
		}

		MathUtils.fill(this.animState2, 0);

		animState2[0] = -1;
		animState2[1] = -30;
		advanceMessage(0);
		startAnimation(5);
	}

	private int[] computeStreaks() {
		final int size = app.town.slots.length;
		// The shared buffer is reallocated only when the slot count changes, so the returned array
		// is overwritten by the next call and must not be kept.
		if (size != emptyRow.length) {
			emptyRow = new int[size];
		}

		int[] s = emptyRow;

		MathUtils.fill(s, 0);
		// count how many preceding slots hold the same building
		Building2 prev = null;
		for (int i = 0; i < s.length; i++) {
			Building2 sub = app.town.slots[i];
			if (sub != null) {
				if (sub == prev) {
					// i is never 0 here, because prev is null on the first pass and sub is
					// non-null, so s[i - 1] cannot go out of range.
					s[i] = s[i - 1] + 1;
				}
			}
			prev = sub;
		}

		return s;
	}

	private void updateAverage() {
		// average and peak of the latest 25 rankings
		final int ranking_count = 25;
		int begin = Game.max(app.town.rankings.size() - ranking_count, 0);

		avgValue = 0;
		int cnt = 0;

		int maxRanking = 0;
		for (int i = 0; i < ranking_count; i++) {
			int index = begin + i;
			if (index < app.town.rankings.size()) {
				int[] hr = (int[]) app.town.rankings.elementAt(index);
				if (maxRanking < hr[1]) {
					maxRanking = hr[1];
				}
				avgValue += hr[1];
				cnt++;
			}
		}

		// cnt is zero when rankings is empty, and this division then throws ArithmeticException,
		// so callers must not run this before the first monthly ranking has been added.
		avgValue /= cnt;

		// The window is at least 50, growing by one for every 50 of average above 10000. It is
		// widened to the gap between the peak and the average when that gap is larger.
		dropCount = Game.max(avgValue - 10000, 0) / 50 + 50;

		if (dropCount < maxRanking - avgValue) {
			dropCount = maxRanking - avgValue;
		}
	}

}
