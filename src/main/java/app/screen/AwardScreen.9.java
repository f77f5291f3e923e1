package app.screen;

import app.game.Mission;
import app.game.Notice;
import app.game.Rank;
import app.game.Stage;

import app.Game;
import app.MathUtils;
import java.util.Vector;
import ralrarex.android.resource.PaletteFactory;
import ralrarex.android.ui.ImageSet;
import ralrarex.android.ui.MessageWindow;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.BitUtil;
import map.Magazine;

public final class AwardScreen extends BaseScene implements Runnable {
	public int budget;
	public int crowd;
	public int bonusCount2;
	public int cachedSlot;
	public int unitCount;
	public int fieldDepth;
	public int fieldHeight;
	public boolean alarmPlayed;
	public boolean battleOver;
	public boolean autoPlay;
	public boolean enabled;
	public int mode2;
	public boolean isActive;
	public int pendingCount;
	public String title2;
	public String nextKey;
	private int mode;
	private boolean alertShown;
	private String hint;
	private Vector entries;
	private int phase2;
	private int[][] bucketCounts;
	private int bannerY;
	private Vector candidateList;
	private Vector actionQueue;
	private int actionTimer;
	private int hoverIndex;
	private int countdown;
	private MessageWindow labelView;
	private Vector markers;
	private int animState;
	private int cursorX;
	private int cursorY;
	private int[] animState2 = new int[5];
	private int blinkTick;
	private int labelTimer;
	private int[][] gridCells;
	public static int[] selectedCell = new int[2];
	private Dialog animator;
	final int cellWidth;

	private boolean updateTick() {
		int l;
		int i1;
		loop.update();
		SoundPlayer.update();
		for (int j = 0; j < gridCells.length; j++) {
			for (int k = 0; k < gridCells[j].length; k++) {
				gridCells[j][k] = (gridCells[j][k] + 1) % 50;
			}

		}

		if (animState == -1) {
			if (hoverIndex != -1) {
				i1 = hoverIndex;
				labelStep: {
					if (labelView == null) {
						break labelStep;
					}
					// the label text is revealed in steps of 15
					if (labelTimer % 15 != 0) {
						// Mid-step, the timer climbs 4 at a time to the next multiple of 15 and no
						// further: 17 becomes 21, then 25, then 30.
						labelTimer = labelTimer / 15 * 15
								+ Game.min(labelTimer % 15 + 4, 15);
						break labelStep;
					}
					if (!labelView.isComplete()) {
						// While over 27 characters remain beyond the timer, keep revealing;
						// otherwise page the window.
						if (labelView.getTextLength() > labelTimer + 27) {
							labelTimer += 4;
						} else {
							labelView.advance();
						}
						break labelStep;
					}
					if (countdown != -1) {
						countdown--;
						if (countdown <= 0) {
							setLabel(i1, null, -1);
						}
					}
				}
			}
			mode++;
			cursorY++;
			if (uiManager.isKeyPressed(1048576)) {
				autoPlay = true;
			}
			switch (phase2) {
			default:
				break;

			case 1:
				if (bucketCounts[bannerY][1] == -99) {
					break;
				}
				if (!alarmPlayed && cursorY >= cursorX - 90) {
					alarmPlayed = true;
					SoundPlayer.stop(gameData.audio.clips[2]);
					gameData.playSound(20);
				}
				// Roulette: every second frame a title is shown, every 20th drawn from a candidate
				// magazine, the rest from notices whose body differs from the last. At frame 90 it
				// stops and the result is revealed.
				if (alarmPlayed) {
					if (pendingCount % 2 == 0) {
						if (pendingCount % 20 == 0
								&& candidateList.size() > 0) {
							int j1 = MathUtils.randomInt(candidateList.size());
							title2 = ((Magazine) candidateList
									.elementAt(j1)).note;
							nextKey = gameData.record.names[0];
						} else {
							// Up to 100 tries for a different notice; after that the previous
							// title stays.
							for (int k2 = 0; k2 < 100; k2++) {
								int i2 = MathUtils
										.randomInt(actionQueue.size());
								Notice question1 = (Notice) actionQueue
										.elementAt(i2);
								if (!question1.body.equals(nextKey)) {
									title2 = question1.name;
									nextKey = question1.body;
									break;
								}
							}

						}
					}
					if (pendingCount >= 90) {
						SoundPlayer.update();
						SoundPlayer.stop(gameData.audio.clips[20]);
						gameData.playSound(21);
						hint = null;
						entries.removeAllElements();
						advanceMessage(2);
						blinkTick = 0;
						alertShown = false;
						// Slot 1000 and above means a magazine won, so reward markers are spawned
						// and the banner sweeps off to whichever side is nearer.
						if (bucketCounts[bannerY][1] >= 1000) {
							if (gameData.missions[bucketCounts[bannerY][0]].category > 0) {
								markers = new Vector();
								int j2 = 4;
								int k2 = 0;
								// Marker rows run from y = -14 up to -180 every 6, each row wider
								// spaced (step 4, 7, 10...) and shifted 8 mod 20, with a +/-3
								// jitter.
								for (int l2 = -14; l2 >= -180; l2 -= 6) {
									for (int i3 = 10; i3 < 240; i3 += j2) {
										int x = (i3 + k2)
												+ MathUtils.randomInt(6) - 3;
										int y = l2
												+ MathUtils.randomInt(6) - 3;
										int[] p = new int[4];
										p[0] = x;
										p[1] = y;
										p[2] = MathUtils.randomInt(9);
										p[3] = MathUtils.randomInt(20);
										markers.addElement(p);
									}

									k2 = (k2 + 8) % 20;
									j2 += 3;
								}

							}
							animState2[0] = 0;
							animState2[3] = 0;
							if (animState2[1] < 120) {
								animState2[4] = 1;
							} else {
								animState2[4] = -1;
							}
						}
					}
					pendingCount++;
				}
				break;
			}
			// Entries are processed in order until a hint blocks or a type-2 wait entry still has
			// frames left; that entry stays queued and counts down one per frame.
			while (entries.size() > 0) {
				Object[] args = (Object[]) entries.firstElement();
				int seq[] = (int[]) args[0];
				Object obj = args.length > 1 ? args[1] : null;
				if (hint != null) {
					break;
				}
				if (seq[0] == 0) {
					advanceMessage(seq[1]);
				} else if (seq[0] == 1) {
					setLabel(seq[1] != -99 ? seq[1] : hoverIndex,
							(String) obj, seq[2]);
				} else if (seq[0] == 2) {
					seq[1]--;
					if (seq[1] > 0) {
						break;
					}
				} else if (seq[0] == 3) {
					int j3 = 0;
					int k3 = 0;
					int l3 = 0;
					int i4 = 0;
					Mission mission = null;
					// Negative slots (no match or -99) are skipped; cards just count a use, and
					// magazine wins are tallied by mission type and their category summed as
					// funds.
					for (i1 = 0; i1 < bucketCounts.length; i1++) {
						mission = gameData.missions[bucketCounts[i1][0]];
						l = bucketCounts[i1][1];
						if (l < 0) {
							continue;
						}
						if (l < 1000) {
							gameData.cards[l].useCount++;
						} else {
							l3++;
							if (mission.type == 7) {
								i4++;
							}
							if (mission.type == 6) {
								k3++;
							}
							j3 += mission.category;
							if (mission.repeatable) {
								mission.setState(2);
								mission.repeatable = false;
							}
						}
					}

					// Display failures are ignored so the rewards below are always applied.
					try {
						if (i4 > 0) {
							gameData.showMessage(255);
						} else if (k3 > 0) {
							gameData.showMessage(256);
						} else if (l3 > 0) {
							gameData.showMessage(257, String.valueOf(l3));
						} else {
							gameData.showMessage(258);
						}
						if (i4 > 0 && !gameData.hasShownMessage(322)) {
							for (i1 = 0; i1 < bucketCounts.length; i1++) {
								mission = gameData.missions[bucketCounts[i1][0]];
								l = bucketCounts[i1][1];
								if (l >= 1000 && mission.type == 7) {
									Magazine magazine = (Magazine) gameData.magazines
											.elementAt(l - 1000);
									gameData.showMessage(322,
											(mission.name + "\t" + magazine.note));
									break;
								}
							}

						} else if (l3 > 0 && !gameData.hasShownMessage(321)) {
							for (i1 = 0; i1 < bucketCounts.length; i1++) {
								mission = gameData.missions[bucketCounts[i1][0]];
								l = bucketCounts[i1][1];
								if (l >= 1000
										&& (mission.type == 0 || mission.type == 1
												|| mission.type == 2 || mission.type == 3
												|| mission.type == 4 || mission.type == 5)) {
									Magazine magazine = (Magazine) gameData.magazines
											.elementAt(l - 1000);
									gameData.showMessage(321,
											(mission.name + "\t" + magazine.note));
									break;
								}
							}

						}
					} catch (Exception exception) {
					}
					// Reputation change by best outcome: type 7 gives +20, type 6 gives -10,
					// otherwise +4 per magazine win (3 wins = +12), none 0; result clamped to
					// 0..100.
					int k4 = i4 <= 0 ? k3 <= 0 ? l3 <= 0 ? 0 : l3 * 4 : -10
							: 20;
					gameData.record.values[68] = Game.clamp(gameData.record.values[68] + k4, 0, 100);
					gameData.addFunds((long) j3, 0);
					battleOver = true;
					startAnimation(0);
				}
				if (entries.size() > 0) {
					entries.removeElementAt(0);
				}
			}

		}
		if (markers != null) {
			// Iterates backwards so removing markers that fall past y 152 does not skip elements.
			for (int i2 = markers.size() - 1; i2 >= 0; i2--) {
				int li[] = (int[]) markers.elementAt(i2);
				li[1] += MathUtils.randomInt(2) + 1;
				if (li[3] % 30 < 4 || 26 < li[3] % 30) {
					li[1]--;
				}
				// li[3] is a 60-step cycle: the low bit of li[2] selects the frame half, and x
				// drifts right in 11..19 and left in 31..49.
				li[3] = (li[3] + 1 + MathUtils.randomInt(5)) % 60;
				if (li[3] < 30) {
					li[2] = li[2] / 2 * 2;
				}
				if (li[3] >= 30) {
					li[2] = li[2] / 2 * 2 + 1;
				}
				if (10 < li[3] && li[3] < 20) {
					li[0]++;
				}
				if (30 < li[3] && li[3] < 50) {
					li[0]--;
				}
				if (li[1] > 152) {
					markers.removeElementAt(i2);
				}
			}

		}
		if (!alertShown && phase2 == 2
				&& bucketCounts[bannerY][1] >= 1000
				&& gameData.audio.clips[21].getState() != 2) {
			gameData.playLoop(12);
			alertShown = true;
		}
		// The loop started for a magazine win is stopped as soon as the reveal is no longer
		// showing one.
		if (gameData.audio.clips[12].getState() != 2
				&& (phase2 != 2 || bucketCounts[bannerY][1] < 1000)) {
			SoundPlayer.stop(gameData.audio.clips[12]);
		}
		// Banner state machine: 0 slides to x 120 by 5, 1 holds, 2 slides out by 5 in the
		// direction set in animState2[4] until off-screen (-30 or 270), then -1.
		if (animState2[0] == 0) {
			if (animState2[1] < 120) {
				animState2[1] = Game.min(animState2[1] + 5, 120);
			} else if (animState2[1] > 120) {
				animState2[1] = Game.max(animState2[1] - 5, 120);
			}
			animState2[3]++;
			if (animState2[1] == 120) {
				animState2[0] = 1;
				animState2[3] = 0;
			}
		} else if (animState2[0] == 1) {
			int k = gameData.missions[bucketCounts[bannerY][0]].category < 0 ? 31 : 25;
			animState2[3]++;
			boolean flag = true;
			if (phase2 != 2 || bucketCounts[bannerY][1] < 1000) {
				flag = false;
			}
			boolean flag1 = !flag;
			// On a win, the banner holds until the reveal has run and one cycle of the win
			// animation (3 ticks per frame, period 25) passes its last frame.
			if (flag && phase2 == 2 && cursorX - 40 <= cursorY
					&& (animState2[3] - 5) % 25 / 3 > gameData.animations.items[k]
							.frameCount() - 1) {
				flag1 = true;
			}
			if (flag1) {
				animState2[3] = 0;
				animState2[0] = 2;
			}
		} else if (animState2[0] == 2) {
			animState2[3]++;
			if (animState2[4] == 1) {
				animState2[1] += 5;
			} else if (animState2[4] == -1) {
				animState2[1] -= 5;
			}
			if (animState2[1] <= -30 || 270 <= animState2[1]) {
				animState2[0] = -1;
				animState2[3] = 0;
			}
		}
		return true;
	}

	@Override
	public final int readSetting(int id, int arg) {
		// Only the high 16 bits select the setting; the low bits are dropped, even when passed to
		// the parent.
		switch (id & 0xffff0000) {
		case 983040:
			arg = fieldHeight;
			break;

		case 786432:
			// Packs the selected cell's two coordinates, each cast to a byte, into one short.
			arg = BitUtil.toShort((byte) selectedCell[0],
					(byte) selectedCell[1]);
			break;

		case 262144:
			arg = gameData.record.values[26];
			break;

		case 917504:
			arg = enabled ? 1 : 0;
			break;

		default:
			arg = super.readSetting(id & 0xffff0000, arg);
			break;
		}
		return arg;
	}

	/**
	 * Same price filter as buildSlotLayout: price / 1000 is the period and (price % 1000) / 10 the
	 * sub-step. With values[0] = 5, price 5010 (5, 1) and 4030 (4, 3) qualify, 5030 does not.
	 */
	private Vector collectVisibleItems() {
		Vector<Magazine> items = new Vector<Magazine>();
		for (int i = 0; i < gameData.magazines.size(); i++) {
			Magazine magazine = (Magazine) gameData.magazines.elementAt(i);
			int price = magazine.price / 1000;
			int remainder = magazine.price % 1000 / 10;
			if ((price == gameData.record.values[0] && remainder < 2)
					|| (price == gameData.record.values[0] - 1 && 2 <= remainder)) {
				items.addElement(magazine);
			}
		}
		return items;
	}

	/**
	 * Pairs each state-1 mission with at most one eligible magazine, else a random usable card.
	 * Row is {mission type, slot}: slot is 1000 + magazine index, a card index below 1000, -99 for
	 * repeatable missions, never -1 on return.
	 */
	private int[][] buildSlotLayout() {
		if (isActive && gameData.magazines.size() == 0) {
			Magazine magazine = new Magazine().reset();
			magazine.issueNumber = gameData.record.values[24] + 1;
			magazine.start(0, 0, 0);
			magazine.note = "\u30c6\u30b9\u30c8";
			magazine.setType(0);
			gameData.magazines.addElement(magazine);
		}
		Vector<Mission> missionVec = new Vector<Mission>();
		for (int i = 0; i < gameData.missions.length; i++) {
			Mission mission = gameData.missions[i];
			if ((mission.type == 2 && gameData.record.values[85] == 1)
					|| (mission.type == 3 && gameData.record.values[86] == 1)
					|| (mission.type == 4 && gameData.record.values[87] == 1)) {
				continue;
			}
			if (mission.state == 1) {
				missionVec.addElement(mission);
			}
		}
		Mission[] missions = new Mission[missionVec.size()];
		for (int i = 0; i < missions.length; i++) {
			missions[i] = (Mission) missionVec.elementAt(i);
			missions[i].pending = new Vector();
		}
		Vector<Magazine> eligibleMag = new Vector<Magazine>();
		for (int i = 0; i < gameData.magazines.size(); i++) {
			Magazine s = (Magazine) gameData.magazines.elementAt(i);
			int i1 = s.price / 1000;
			int j1 = s.price % 1000 / 10;
			if ((i1 == gameData.record.values[0] && j1 < 2)
					|| (i1 == gameData.record.values[0] - 1 && 2 <= j1)) {
				eligibleMag.addElement(s);
			}
		}
		Magazine[] magazineArr = new Magazine[eligibleMag.size()];
		for (int i = 0; i < magazineArr.length; i++) {
			magazineArr[i] = (Magazine) eligibleMag.elementAt(i);
			magazineArr[i].history = new Vector();
		}
		for (int i = 0; i < missions.length; i++) {
			Mission mission = missions[i];
			if (mission.repeatable) {
				continue;
			}
			for (int k = 0; k < magazineArr.length; k++) {
				boolean flag = false;
				Magazine magazine = magazineArr[k];
				if (Mission.game.topics[magazine.topicIndex].allowedTypes[mission.type]) {
					Rank genres = Mission.game.genres[magazine.genreIndex];
					Stage ages = Mission.game.authors[magazine.authorIndex];
					int popularity = magazine.scores[2];
					int taste = magazine.scores[0];
					int originality = magazine.scores[1];
					int accuracy = magazine.scores[3];
					int tier = magazine.tier;
					boolean flag1 = tier == 3 || tier == 4;
					if (mission.type == 0) {
						flag = taste >= 50 && popularity >= 30;
					} else if (mission.type == 1) {
						flag = originality >= 80 && popularity >= 30;
					} else if (mission.type == 2) {
						flag = popularity >= 80
								&& (taste >= 60 || originality >= 60);
					} else if (mission.type == 3) {
						flag = popularity >= 100
								&& (taste >= 80 || originality >= 80);
					} else if (mission.type == 4) {
						flag = popularity >= 120
								&& (taste >= 100 || originality >= 100);
					} else if (mission.type == 6) {
						// Accuracy 50 or more always passes; 45 to 49 passes 5% of the time; 30 to
						// 44 passes with both the 5% and a 1-in-3 draw; below 30 passes on the 5%
						// draw alone.
						flag = !(accuracy < 50
								&& (accuracy < 45 || MathUtils
										.randomInt(100) >= 95)
								&& (accuracy < 30 || MathUtils.randomInt(3) != 0));
					} else if (mission.type == 5) {
						flag = popularity >= 140
								&& (taste >= 120 || originality >= 120)
								&& accuracy < 30;
					} else if (mission.type == 7) {
						flag = flag1 && popularity >= 180 && taste >= 180
								&& originality >= 180 && accuracy < 10;
					}
				}
				if (flag) {
					mission.pending.addElement(magazine);
					magazine.history.addElement(mission);
				}
			}

		}
		Magazine missionMags[] = new Magazine[missions.length];
		// Missions are filled from the last one back, so on ties earlier missions see fewer
		// remaining magazines.
		for (int i = missions.length - 1; i >= 0; i--) {
			Mission mission = missions[i];
			if (mission.pending.size() != 0 && missionMags[i] == null) {
				int priorities[] = new int[mission.pending.size()];
				for (int k = 0; k < mission.pending.size(); k++) {
					Magazine s7 = (Magazine) mission.pending.elementAt(k);
					int popularity = s7.scores[2];
					int taste = s7.scores[0];
					int originality = s7.scores[1];
					int accuracy = s7.scores[3];
					int priority = accuracy;
					if (mission.type == 0) {
						priority = taste + popularity;
					} else if (mission.type == 1) {
						priority = originality + popularity;
					} else if (mission.type == 2) {
						priority = (taste <= originality ? originality : taste)
								+ popularity;
					} else if (mission.type == 3) {
						priority = popularity
								+ (taste <= originality ? originality : taste);
					} else if (mission.type == 4) {
						priority = popularity
								+ (taste <= originality ? originality : taste);
					} else if (mission.type == 6) {
						priority = accuracy;
					} else if (mission.type == 5) {
						priority = popularity
								+ (taste <= originality ? originality : taste);
					} else if (mission.type == 7) {
						priority = popularity + taste + originality;
					} else {
						priority = 0;
					}
					priorities[k] = priority;
				}

				// Bubble sort ascending by priority, swapping the pending vector in step so both
				// stay aligned; the first element taken is therefore the lowest-scoring match.
				for (int k = 0; k < priorities.length - 1; k++) {
					for (int i1 = priorities.length - 1; i1 > k; i1--) {
						if (priorities[i1 - 1] > priorities[i1]) {
							MathUtils.swap(priorities, i1 - 1, i1);
							MathUtils.swapElements(mission.pending, i1 - 1, i1);
						}
					}

				}

				while (mission.pending.size() > 0
						&& missionMags[i] == null) {
					Magazine magazine = (Magazine) mission.pending
							.firstElement();
					boolean flag = true;
					Mission mission1 = mission;
					// A magazine may be diverted to another mission in its history that has flag
					// 2, zero progress and this magazine as its only candidate, so that mission is
					// not left empty.
					if (mission.progress > 0) {
						int l1 = 0;
						do {
							if (l1 >= magazine.history.size()) {
								break;
							}
							mission1 = (Mission) magazine.history
									.elementAt(l1);
							int i2 = MathUtils.indexOf(missions, mission1);
							if (mission1.hasFlag(2)
									&& mission1.progress == 0
									&& mission1.pending.size() == 1
									&& missions[i2] == null) {
								flag = false;
								break;
							}
							l1++;
						} while (true);
					}
					if (flag) {
						mission1 = mission;
					}
					// Once claimed, the magazine is removed from every mission's pending list and
					// the receiving mission is cleared too, so no magazine or mission is matched
					// twice.
					missionMags[MathUtils.indexOf(missions, mission1)] = magazine;
					for (int j1 = 0; j1 < magazine.history.size(); j1++) {
						((Mission) magazine.history.elementAt(j1)).pending
								.removeElement(magazine);
					}

					magazine.history.removeAllElements();
					for (int j1 = 0; j1 < mission1.pending.size(); j1++) {
						Magazine magazine1 = (Magazine) mission1.pending
								.elementAt(j1);
						magazine1.history.removeElement(mission1);
					}

					mission1.pending.removeAllElements();
				}

			}
		}

		boolean usedCard[] = new boolean[gameData.cards.length];
		int result[][] = new int[missions.length][2];
		for (int i = 0; i < result.length; i++) {
			Mission mission = missions[i];
			result[i][0] = mission.type;
			result[i][1] = -1;
			if (mission.repeatable) {
				result[i][1] = -99;
			} else {
				Magazine magazine = missionMags[i];
				if (magazine != null) {
					result[i][1] = 1000 + gameData.magazines.indexOf(magazine);
				} else {
					// Loops until a free card allowing this mission type is drawn; if none exists
					// this never ends, and usedCard keeps each card to one mission.
					do {
						if (result[i][1] != -1) {
							break;
						}
						int j2 = MathUtils.randomInt(usedCard.length);
						if (!usedCard[j2]
								&& gameData.cards[j2].usable[mission.type]) {
							result[i][1] = j2;
							usedCard[j2] = true;
						}
					} while (true);
				}
			}
		}

		// In active mode every non-repeatable slot points at magazine index 0, which the
		// placeholder created above guarantees exists when the list was empty.
		if (isActive) {
			for (int i = 0; i < result.length; i++) {
				if (result[i][1] == -99) {
					continue;
				}
				result[i][1] = 1000;
			}

		}
		// Active mode is one-shot: the next layout uses real matching.
		isActive = false;
		return result;
	}

	public final void setState(int newMode) {
		playSlotSound(newMode);
		// Mode 5 uses its own image set; the other set is disposed first, and load failures leave
		// an empty set.
		if (mode2 != 5 && newMode == 5) {
			if (gameData.baseImages != null) {
				gameData.baseImages.dispose();
			}
			gameData.baseImages = null;
			if (gameData.altImages == null) {
				gameData.altImages = new ImageSet();
				try {
					gameData.altImages.load(PaletteFactory.create(1, 5));
				} catch (Exception exception) {
				}
			}
		}
		if (mode2 == 5 && newMode != 5) {
			if (gameData.altImages != null) {
				gameData.altImages.dispose();
			}
			gameData.altImages = null;
			if (gameData.baseImages == null) {
				gameData.baseImages = new ImageSet();
				try {
					gameData.baseImages.load(PaletteFactory.create(1, 12));
				} catch (Exception exception) {
				}
			}
		}
		actionTimer = 0;
		if (newMode == 3 || newMode == 4) {
			bonusCount2 = 0;
			if (mode2 == 1) {
				bonusCount2 = mode2;
			}
		}
		if (newMode == 0) {
			resetBounds();
		} else if (newMode == 1 || newMode == 3) {
			selectedCell[1] = selectedCell[0] = 0;
			updateAverage();
			if (!gameData.hasShownMessage(222) && newMode == 3) {
				try {
					gameData.showMessage(222);
					gameData.showMessage(313);
				} catch (Exception exception) {
				}
			}
		} else if (newMode == 5) {
			gameData.audio.clips[2].setPosition(0);
			gameData.playMusic(2);
		}
		// The mode is recorded last so the transition checks above compare against the old mode.
		pendingRequest = null;
		mode2 = newMode;
	}

}
