package app.screen;

import app.game.Facility2;
import app.game.Quest;
import app.game.Stage;
import map.Building;
import map.Soldier;
import app.MathUtils;
import util.Utility;

import java.util.Vector;

/**
 * Per-frame driver for the award sequence. Entries in gameData.objectList are int arrays whose
 * slot 0 selects the kind and whose other slots vary by kind; the loops below read and write those
 * slots directly.
 */
public final class AwardScreen extends BaseScene implements Runnable {
	
	private int[] pendingCost;
	private Vector candidateList;
	private Vector actionQueue;
	private int[][] bucketCounts;
	private int cursorX;
	private int countdown2;
	public int bonusCount;
	public int attackPower;
	public int crowd;
	private int[] animState = new int[5];
	
	// 毎フレームの進行処理
	private void tickEvents() {
		// Mode 0 freezes everything, so the timer does not advance and no entry ages.
		if (gameData.mode != 0) {
			int prevTime = gameData.timer;
			gameData.timer++;
			if (gameData.mode == 2 && gameData.record.values[77] >= 4) {
				// With record value 77 at 4 or more, mode 2 runs three times faster, which
				// shortens the wait before the timer reaches 90 and 100.
				gameData.timer+=2;
			}
			
			// [0]: 種類, [5]: 経過フレーム, [6]: 状態
			for(int i = gameData.objectList.size()-1; i >= 0; i--) {
				int[] data = (int[]) gameData.objectList.elementAt(i);
				// Kind 1 entries never age; every other kind counts frames in slot 5, and the
				// checks below compare against that count.
				if (data[0] != 1) data[5]++;

				if (data[0] == 0) {
					Quest q = gameData.quests[data[1]];
					if (q.type == 2) {
						if (data[6] == 1) {
							if (data[5] >= 10) {
								data[6] = 0;
								data[5] = 0;
							}
						}
						else if (data[6] == 2) {
							if (data[5] >= 40) {
								gameData.objectList.removeElementAt(i);
							}
						}
					}
					// For a quest with a power, slot 3 falls by one per frame while the state is
					// 1, so the return to idle comes 15 frames after slot 3 was 0.
					if (q.power != -1 && data[6] == 1) {
						data[3]--;
						if (data[3] <= -15) {
							data[6] = 0;
							data[5] = 0;
						}
					}
				}
				else if (data[0] == 3) {
					if (data[13] > 0) data[13]--;
					
					if (data[6] == 6) {
						if (data[5] == 10) {
							int atkBase = gameData.stages[gameData.stageIndex].getDifficulty(gameData.floor) * 70 + 500;
							// The strength percentage is doubled around 100. For example, at
							// difficulty 5 the base is 850; with strength 120 the factor is 140,
							// so 850 * 140 / 100 / 100 gives 11. Integer division drops the
							// fraction at each step.
							int dmg = atkBase * (2 * (gameData.currentQuest.strength-100) + 100) / 100 / 100;
							gameData.addPoints(dmg);
							countdown2 = 1;
						}
						// Runs on the same frame as the damage above. It is kept apart, so it
						// resets slots 12 and 13 whatever the points outcome.
						if (data[5] == 10) {
							data[12] = 0;
							data[13] = 20;
						}
						if (data[5] >= 46) {
							markPending(0);
							setMode(3);
						}
					}
					else if (data[6] == 7) {
						if (data[5] >= 20) {
							int index = data[1];
							for(int j = 0; j < gameData.members.length; j++) {
								if (gameData.members[j][0] == index)
									gameData.members[j][1] = 0;
							}

							gameData.objectList.removeElementAt(i);
							// A negative timer adds a short pause after a member is removed before
							// mode timing resumes.
							gameData.timer = -10;

							// 残り人数
							int count = 0;
							for(int j = 0; j < gameData.objectList.size(); j++) {
								int[] data2 = (int[])gameData.objectList.elementAt(j);
								if (data2[0] == 3) count++;
							}
							// This count runs after the removal, so when the last kind 3 entry
							// leaves, the result is a failure for the current quest.
							if (count <= 0) {
								gameData.resultData = new int[] {1, gameData.currentQuest.id, 0};
								setMode(7);
							}
						}
					}
				}
				else if (data[0] == 4) {
					if (data[5] >= gameData.effectSet.entries[data[1]].getFrameCount()) {
						gameData.objectList.removeElementAt(i);
					}
				}
				else if (data[0] == 5 || data[0] == 6 || data[0] == 7) {
					// Each reward is granted once only, on frame 5 after its state is set to 1,
					// and never again on later frames.
					if (data[6] == 1 && data[5] == 5) {
						if (data[0] == 5)
							gameData.addItem((long) data[9], 2);
						else if (data[0] == 6) {
							gameData.addPoints(data[9]);
							countdown2 = 10;
						}
						else {
							// 知識Get
							Facility2 f = gameData.facilities[data[1]];
							int dt = f.getMaxKnowledge();
							if (dt != -1) {
								// Gain is capped at the room left below the maximum. For example,
								// maximum 50, current 45 and reward 10 add 5 and call finish(). A
								// maximum of -1 means no gain at all.
								int dv = MathUtils.min(data[9], dt - f.knowledge);
								if (dv > 0) {
									f.knowledge += dv;
									if (f.knowledge >= dt) {
										f.finish();
									}
									else {
										gameData.addLog(0, formatText("\uff83\uff70\uff8f\u300e<co=60,100,200><0></co>\u300f\u306e\u77e5\u8b58\u304c\u4e0a\u6607",
												f.name.trim()));
									}
								}
							}
						}
					}
				}
				else if (data[0] == 8 && data[6] == 1) {
					if (data[5] == 20) {
						if (gameData.ranks[gameData.ranks.length-1].isReached()) {
							gameData.showEvent(328);
						}
						else {
							gameData.showEvent(329);
						}
					}
					if (data[5] == 40) {
						markPending(0);
						setMode(3);
					}
				}
			}
			
			if (gameData.mode == 1) {
				// 全員帰還したか
				boolean finishCheck = true;
				for(int i = 0; i < gameData.members.length; i++) {
					int index = gameData.members[i][0];
					
					Soldier actor = gameData.findSoldier(index);
					// Any member without a soldier, or not in state 6, keeps the run going.
					// Members already heading home are still ordered below only if they lack
					// command 6.
					if (actor == null || actor.state != 6) finishCheck = false;
					
					if (actor == null || actor.state == 6) continue;
					int[] cc = actor.getCommand(4);
					// Skip soldiers already carrying the return command, so they are not re-routed
					// each frame.
					if (cc != null && cc[1] == 6) continue;
					Building to = (Building)gameData.map.objects[3].elementAt(0); //home
					actor.stop();
					actor.setAction(0);
					int[] target = to.cell.getPosition();
					// Clears the path cache before setDestination, so a route is not reused.
					Soldier.clearPaths();
					actor.setDestination(target);
					actor.setCommand(6);
					if (Utility.random(2) == 0 && gameData.itemCounts[14] > 200) {
						actor.showEmotion(14, 20, 3);
					}
				}
				if (finishCheck) {
					gameData.progress = gameData.startProgress;
					// Resumes 4 short of the starting progress when the start was past 0.
					if (gameData.startProgress > 0)
						gameData.progress-=4;
					
					gameData.stages[gameData.stageIndex].visitCounts[gameData.floor]++;
					setMode(2);
					markPending(3);
					selectPage(3);
				}
			}
			else if (gameData.mode == 2) {
				// Fires only on the frame the timer crosses 90. This holds even when the 3x
				// speed-up skips 90 itself.
				if (prevTime < 90 && 90 <= gameData.timer) {
					markPending(0);
				}
				if (gameData.timer >= 100) {
					setMode(3);
				}
			}
			else if (gameData.mode == 3) {
				Stage s = gameData.stages[gameData.stageIndex];
				
				int boost1= gameData.progress;
				
				for(int i = 0; i < gameData.objectList.size(); i++) {
					int[] data = (int[])gameData.objectList.elementAt(i);
					if (data[0] == 3) {
						boost1 = data[2];
						break;
					}
				}
				// Advance is half the gap to the leading kind 3 entry, with a minimum of 4. With
				// no such entry the gap is 0, so the step is 4.
				boost1 = (boost1 - gameData.progress)/2;
				
				boost1 = MathUtils.max(boost1, 4);
				int boost2 = gameData.progress+boost1;
				
				// boost1 is always at least 4 here, so this branch always runs.
				if (boost1 > 0) {
					// 今回の移動範囲で最も手前の依頼
					int[] nearest = null;
					for(int i = 0; i < gameData.objectList.size(); i++) {
						int[] data = (int[])gameData.objectList.elementAt(i);
						if (data[6] == 0 && data[10] != 0 && data[0] == 0) {
							Quest q = gameData.quests[data[1]];
							if (q.state != 2 && gameData.progress < data[10] && data[10] <= boost2
									&& (nearest == null || data[10] < nearest[10])) {
								// A quest with a special drop blocks the way only when flag 4 is
								// set. Otherwise it is passed by, and event 314 is shown once.
								if (gameData.hasFlag(4) || !q.hasSpecialDrop()) {
									nearest = data;
								}
								else if (!gameData.isEventShown(314)) {
									gameData.showEvent(314);
								}
							}
						}
					}
					if (nearest != null) {
						// Clamps the advance so it stops exactly on the nearest eligible quest.
						// Later entries in the range then wait for the next step.
						boost2 = nearest[10];
					}

					for(int i = 0; i < gameData.objectList.size(); i++) {
						int[] data = (int[])gameData.objectList.elementAt(i);
						if (data[6] == 0 && data[10] != 0 && gameData.progress < data[10] && data[10] <= boost2) {
							if (data[0] == 0) {
								Quest q = gameData.quests[data[1]];
								if (q.state != 2 && (gameData.hasFlag(4) || !q.hasSpecialDrop())) {
									setMode(4);
									gameData.currentQuest = q;
									gameData.questResult = -1;
									markPending(4);
									gameData.currentEntry = data;
									gameData.attacker = null;
									gameData.playSound(24);
								}
							}
							else if (data[0] == 5) {
								data[6] = 1;
								data[5] = 0;
								gameData.rewards.addElement(Utility.copy(data));
								gameData.playSound(10);
							}
							else if (data[0] == 6) {
								// Points are capped so record value 15 does not exceed 999. When
								// the cap is already reached, the reward becomes a rolled item
								// drop.
								int s2 = MathUtils.min(data[9], 999-gameData.record.values[15]);
								if (s2 <= 0) {
									// 上限なのでアイテムに差し替え
									int[] result = Stage.rollDrop(data[11]);
									data[0] = 5;
									data[9] = result[0];
								}
								else data[9] = s2;
								data[6] = 1;
								data[5] = 0;
								gameData.rewards.addElement(Utility.copy(data));
								gameData.playSound(10);
							}
							else if (data[0] == 7) {
								// 知識Get
								if (gameData.facilities[data[1]].isMaxed()) {
									// 上限なのでアイテムに差し替え
									int[] result = Stage.rollDrop(data[11]);
									data[0] = 5;
									data[9] = result[0];
								}
								data[6] = 1;
								data[5] = 0;
								gameData.rewards.addElement(Utility.copy(data));
								gameData.playSound(10);
							}
							else if (data[0] == 8) {
								data[6] = 1;
								data[5] = 0;
								setMode(8);
								markPending(0);
								gameData.currentEntry = data;
								gameData.attacker = null;
								gameData.playSound(10);
								// Pulls progress back so it does not move during the kind 8 event.
								boost2 = gameData.progress;
							}
						}
					}
				}
				
				gameData.progress = boost2;
				
				int phaseCount = 0;
				for(int i = 0; i < gameData.objectList.size(); i++) {
					int[] data = (int[])gameData.objectList.elementAt(i);
					if (data[0] == 3) {
						
						// Each kind 3 entry trails the one before it by 18. Each moves at most 8
						// per frame toward its target.
						int total = gameData.progress-phaseCount*18;
						
						int beforeXX = data[2];
						if (data[2] < total)
							data[2] = MathUtils.min(data[2]+8, total);

						if (beforeXX != data[2] && data[6] == 0) {
							data[6] = 1;
							// Starts the walk animation partway through, at the frame from
							// frameTable row 7.
							data[5] = MathUtils.frameTable[7][1] * 1;
						}
						if (beforeXX == data[2] && data[6] == 1) {
							data[6] = 0;
							data[5] = 0;
						}
						phaseCount++;
					}
				}
				// 目的地に到着
				if (gameData.progress >= s.getRewardGold(gameData.floor)) {
					gameData.resultData = new int[] {0};
					setMode(5);
					markPending(2);
					for(int i = 0; i < gameData.objectList.size(); i++) {
						int[] data = (int[])gameData.objectList.elementAt(i);
						if (data[0] == 3) {
							data[12] = 27;
							data[13] = 20;
							break;
						}
					}
				}
			}
			else if (gameData.mode == 4) {
				Stage s = gameData.stages[gameData.stageIndex];
				Quest q = gameData.currentQuest;
				
				if (gameData.questResult == -1) {
					// 成否
					if (gameData.timer >= 10) {
						if (q.state == 0) {
							q.setState(1);
						}
						
						if (q.type == 2 && !gameData.isEventShown(172)) {
							gameData.showEvent(172);
						}
						if (q.type == 1 && !gameData.isEventShown(173)) {
							// Events 172 and 173 are one-time intros, one for each quest type.
							gameData.showEvent(173);
						}
						gameData.playScript(q.costTable, true, s.getStageName(gameData.floor), null, 0);
						if (q.type == 1) {
							pendingRequest = new Dialog(74);
							pendingRequest.questData = gameData.currentEntry;
							pendingRequest.stage = s;
							pendingRequest.quest = q;
							showDialog(pendingRequest);
						}
						else if (q.type == 2) {
							setMode(6);
							pendingCost = null;
							gameData.record.values[78] = 0;
							gameData.record.values[79] = -1;
						}
						else if (q.type == 0) {
							ralrarex.android.util.DebugLog.print("\u4ee3\u5165");
							// Type 0 quests succeed at once. The timer reset makes the outcome
							// steps below run from timer 1.
							gameData.questResult = 1;
							gameData.timer = 0;
						}
					}
				}
				else {
					ralrarex.android.util.DebugLog.print("\u5f8c\u534a");
					if (gameData.timer == 1) {
						ralrarex.android.util.DebugLog.print("\u308d\u3050");
						int[] data = gameData.currentEntry;
						if (gameData.questResult == 1) {
							ralrarex.android.util.DebugLog.print("\u6210\u529f");
							// 成功
							q.setState(2);
							if (q.type != 0) {
								markPending(0);
							}
							gameData.rewards.addElement(Utility.copy(data));
						}
						else if (gameData.questResult == 0) {
							ralrarex.android.util.DebugLog.print("\u5931\u6557");
							// 失敗
							gameData.resultData = new int[] {1, gameData.currentQuest.id, 0};
							setMode(7);
							markPending(0);
						}
						else if (gameData.questResult == -99) {
							// Result -99 goes back to travel and turns every kind 8 entry into an
							// item drop placed 16 behind its position.
							setMode(3);
							markPending(1);
							for(int i = 0; i < gameData.objectList.size(); i++) {
								int[] data2 = (int[])gameData.objectList.elementAt(i);
								if (data2[0] == 8) {
								int[] f = Stage.rollDrop(1);
								data2[0] = 5;
								data2[9] = f[0];
								data2[11] = f[1];
								data2[10] = data2[2] - 16;
								}
							}
						}
					}
					if (gameData.timer == 5) {
						if (gameData.questResult == 1) {
							int[] data = gameData.currentEntry;
							data[6] = 1;
							data[5] = 0;
							gameData.record.values[6] = q.power;
							gameData.playScript(q.dropTable, true, gameData.characters[q.power].name, null, 0);
						}
					}
					if (gameData.timer == 6) {
						if (gameData.questResult == 1) {
							if (q.type == 0) {
								markPending(0);
							}
						}
					}
					if (gameData.timer == 8) {
						if (gameData.questResult == 1) {
							pendingCost = null;
							setMode(3);
						}
					}
				}
			}
			else if (gameData.mode == 6) {
				if (gameData.timer == 5) {
					int livingTower = 0;
					for(int i = 0; i < gameData.objectList.size(); i++) {
						int[] data1 = (int[])gameData.objectList.elementAt(i);
						if (data1[0] == 3) livingTower++;
					}
					
					for(int i = 0; i < gameData.objectList.size(); i++) {
						int[] data1 = (int[])gameData.objectList.elementAt(i);
						if (data1[0] == 3) {
							gameData.attacker = data1;
							data1[6] = 5;
							data1[5] = 0;
							// {行動, 重み}
							Vector heap = new Vector();
							
							// Remaining share of slot 8 as a percentage. Slot 8 must be nonzero.
							int base = gameData.currentEntry[7]*100/gameData.currentEntry[8];
							
							// Record value 78 counts the actions in this encounter, and value 79
							// holds the last action chosen.
							if (gameData.record.values[78] == 0 && livingTower > 1) {
								heap.addElement(new int[] {26, 50});
							}
							if (gameData.record.values[78] > 0 && livingTower == 1) {
								heap.addElement(new int[] {25, 100});
							}
							if (gameData.record.values[78] > 0 && base > 80) {
								heap.addElement(new int[] {22, 30});
							}
							if (base < 30) {
								heap.addElement(new int[] {15, 50});
							}
							if (gameData.record.values[78] > 0) {
								heap.addElement(new int[] {24, 20});
							}
							
							heap.addElement(new int[] {14, 10});
							heap.addElement(new int[] {21, 10});
							heap.addElement(new int[] {23, 10});
							
							// 前回と同じ行動は選ばない
							int max = 0;
							for(int j = 0; j < heap.size(); j++) {
								int[] data = (int[])heap.elementAt(j);
								// Zeroing the previous action's weight stops it repeating. Entries
								// with weight 10 are always present, so max stays positive.
								if (data[0] == gameData.record.values[79]) data[1] = 0;
								max+=data[1];
							}
							
							int r = Utility.random(max);
							int current = 0;
							for(int j = 0; j < heap.size(); j++) {
								int[] data = (int[])heap.elementAt(j);
								current += data[1];
								if (r < current) {
									data1[12] = data[0];
									gameData.record.values[79] = data[0];
									break;
								}
							}
							data1[13] = 10;
							gameData.record.values[78]++;
							break;
						}
					}
				}
				
				if (gameData.attacker != null) {
					int[] data = gameData.attacker;
					if (data[6] == 6) {
						int inc = 0;
						// Slot 5 has just been reset by the state change, so the lunge is 8 on the
						// first frame and 3 on the next.
						if (data[5] <= 0) inc = 8;
						else if (data[5] < 2) inc = 3;
						data[2]+=inc;
					}
					else if (data[6] == 5) {
						// Holds back 1 per frame, then waits, then speeds up: 0 until frame 15,
						// then 2, 3, 4, 8, and 15 per frame from frame 19 on.
						int total = data[5] < 7 ? -1 : 
							data[5] < 15 ? 0 : 
								data[5] < 16 ? 2 : 
									data[5] < 17 ? 3 : 
										data[5] < 18 ? 4 : 
											data[5] < 19 ? 8 : 15;
						data[2] += total;
						if (data[2] >= gameData.currentEntry[2]) {
							// One hit removes up to the attacker's slot 7. When the target's count
							// reaches 0 the quest is won. Otherwise the attacker loses the same
							// amount and leaves in state 7.
							int scount = MathUtils.min(data[7], gameData.currentEntry[7]);
							pendingCost = new int[] {scount, 0};
							gameData.currentEntry[7]-=scount;
							if (gameData.currentEntry[7] <= 0) {
								gameData.currentEntry[6] = 2;
								gameData.currentEntry[5] = 0;
								gameData.currentEntry[9] = scount;
								gameData.playSound(14);
								
								gameData.currentQuest.setState(2);
								data[6] = 6;
								data[5] = 0;
								int[] data2 = new int[14];
								data2[0] = 4;
								data2[1] = 14;
								data2[2] = gameData.currentEntry[2];
								data2[3] = gameData.currentEntry[3];
								data2[4] = 8*2+6;
								gameData.objectList.addElement(data2);
							}
							else {
								gameData.currentEntry[6] = 1;
								gameData.currentEntry[5] = 0;
								gameData.currentEntry[9] = scount;
								gameData.playSound(23);
								
								data[7]-=scount;
								data[6] = 7;
								data[5] = 0;
								data[2] = gameData.currentEntry[2];
								int[] data2 = new int[14];
								data2[0] = 4;
								data2[1] = 13;
								data2[2] = data[2];
								data2[3] = data[3];
								data2[4] = 10;
								gameData.objectList.addElement(data2);
							}
						}
					}
				}
			}
			else if (gameData.mode == 5) {
				// Mode 5 and mode 7 show the result dialog on every frame once their threshold is
				// reached.
				if (gameData.timer >= 54) {
					Dialog d = new Dialog(75);
					showDialog(d);
				}
			}
			else if (gameData.mode == 7) {
				if (gameData.timer >= 30) {
					Dialog d = new Dialog(75);
					showDialog(d);
				}
			}
		}
	}
	
}
