package app.screen;

import app.game.Attraction;
import app.game.CityFacility;
import app.game.CityQuest;
import app.game.CityUpgrade;
import app.game.CityZone;
import app.game.Entity;
import app.game.Facility2;
import app.game.Mission;
import app.game.Plot;
import app.game.Rank;
import app.game.Research;
import app.game.Student;
import app.Game;
import app.MathUtils;
import java.util.Vector;
import ralrarex.android.math.Easing;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.util.DebugLog;
import ralrarex.urls.UrlConfig;
import map.Building2;
import map.BuildingRecord;
import map.Magazine;
import map.Soldier;
import app.game.Stage;
import map.Tile;

public final class AwardScreen
extends BaseScene
implements Runnable {
    public static int[] selectedCell = new int[2];
    public boolean isPaused;
    public boolean awardPending;
    private Dialog animator;
    private int actionTimer;
    private int phase;
    private int animStep;
    public int gold;
    public int blinkCounter;
    public int mode2;
    private int[][] bucketCounts;
    private Vector effects;
    private Magazine activeList;
    private int highlightTimer;
    private int countdown2;
    private int alertLevel;
    public int frame;
    public int healthPoints;
    public int attackPower;
    public int crowd;
    public int cursorFrame;
    public int bonusCount2;
    public int budget;
    public int fieldDepth;
    public int avgValue = 0;

    /**
     * Runs one game tick and reports whether the screen should update. A positive frames value
     * marks a catch-up tick. On such a tick a pending dialog result is left for a later zero-frame
     * tick, and the tick ends early if another scene is on top.
     */
    private boolean tick(int frames) {
        this.phase = 1;
        this.gameData.lastPick = -1;
        this.gameData.pickTarget = -1;
        this.gameData.pickTimer = -1;
        this.phase = 2;
        if (pendingRequest != null) {
            if (frames > 0) {
                return true;
            }
            try {
                if (pendingRequest.code == 100) {
                    ScreenManager.open(UrlConfig.homeUrl);
                    sceneStack.closeAll();
                    return true;
                }
                if (pendingRequest.type == 60) {
                    Building2 building = (Building2)this.gameData.session.buildings.elementAt(pendingRequest.items[pendingRequest.index]);
                    for (int k = 0; k < this.gameData.session.slots.length; ++k) {
                        if (this.gameData.session.slots[k] != building) continue;
                        // Slots are a grid ten wide, so slot 23 becomes column 3, row 2.
                        AwardScreen.selectedCell[0] = k % 10;
                        AwardScreen.selectedCell[1] = k / 10;
                        break;
                    }
                } else if (pendingRequest.type == 74) {
                    DebugLog.print("\u2605dialog_.result_ : " + pendingRequest.result);
                    // A dialog result of -1 is stored as -99. Every other result is passed through
                    // unchanged.
                    this.gameData.resultCode = pendingRequest.result == -1 ? -99 : pendingRequest.result;
                    DebugLog.print("\u25b3dialog_.result_ : " + this.gameData.resultCode);
                    this.gameData.resultPending = 0;
                }
            }
            finally {
                // Clears the request even when handling it throws. That way a bad result cannot be
                // replayed on every tick.
                pendingRequest = null;
            }
        }
        this.phase = 3;
        if (pendingRequest != null) {
            return true;
        }
        if (frames > 0 && sceneStack.current() != this) {
            return false;
        }
        // Taking the value modulo MAX_VALUE wraps the timer to 0 instead of letting it overflow to
        // a negative number.
        this.actionTimer = (this.actionTimer + 1) % Integer.MAX_VALUE;
        int tickValue = this.gameData.tickCount();
        this.phase = 4;
        // In modes 0 and 1 the tick cannot go on until flag 100 is set. Until then this message is
        // posted again on every tick.
        if (!this.gameData.hasFlag(100) && (this.mode2 == 0 || this.mode2 == 1)) {
            this.gameData.postMessage(100, this.gameData.vars.strings[0], null);
            return false;
        }
        if ((this.mode2 == 0 || this.mode2 == 1) && this.isPaused) {
            this.initState();
            return false;
        }
        if (this.awardPending) {
            // messageCount spaces out the reward messages queued in this pass.
            int messageCount = 0;
            // trend ranks the outcome of the awards. Kind 7 sets 2 and nothing overrides it. Kind
            // 6 sets -1 unless trend is already 2. Any other kind sets 1 only while trend is still
            // 0.
            int trend = 0;
            for (int row = 0; row < this.bucketCounts.length; ++row) {
                Mission mission = this.gameData.missions[this.bucketCounts[row][0]];
                int code = this.bucketCounts[row][1];
                // Only codes of 1000 and above refer to a magazine, at index code - 1000. Lower
                // codes are skipped.
                if (code < 1000) continue;
                Magazine magazine = (Magazine)this.gameData.magazines.elementAt(code - 1000);
                if (mission.kindCode == 7) {
                    trend = 2;
                } else if (mission.kindCode == 6) {
                    if (trend != 2) {
                        trend = -1;
                    }
                } else if (trend == 0) {
                    trend = 1;
                }
                if (mission.hasFlag(2) && mission.state != 2) {
                    mission.repeatable = true;
                }
                // The rewards and penalties are granted only the first time a mission finishes.
                // Progress and history still advance on every award.
                if (!mission.finished) {
                    mission.finished = true;
                    if (mission.limits.length > 0) {
                        int[] rewardArgs = mission.limits;
                        if (rewardArgs[0] == 0) {
                            this.gameData.addReward(new int[]{19, rewardArgs[1]}, this.formatLabelPadded("\u526f\u8cde\u300e<co=0000C8><0></co>\u300f<1>\uff8e\uff9f\uff72\uff9d\uff84\u7372\u5f97", "\u77e5\u8b58\uff83\uff9e\uff70\uff80\t" + rewardArgs[1]));
                        } else {
                            Research research = this.gameData.researches[rewardArgs[1]];
                            // A reward count of 0 or 1 is treated as one item. The count suffix is
                            // added to the label only for counts above 1.
                            int rewardCount = rewardArgs[2] > 1 ? rewardArgs[2] : 1;
                            String label = this.formatLabelPadded("\u526f\u8cde\u300e<co=0000C8><0></co>\u300f", research.name);
                            if (rewardCount > 1) {
                                label = label + this.formatLabel("<0>\u500b", rewardCount);
                            }
                            this.gameData.addReward(new int[]{24, research.id, rewardCount}, this.formatLabelPadded("<0>\u7372\u5f97", label));
                        }
                    }
                    if (mission.penalties.length > 0) {
                        // Queued penalty messages are spaced 40 apart, so the first waits 40 and
                        // the second 80.
                        BuildingRecord message = new BuildingRecord(mission.penalties, 0, messageCount * 40 + 40, mission.rewardItem, magazine.title + "\t" + this.gameData.students[mission.rewardItem].name, null);
                        this.gameData.messages.addElement(message);
                        ++messageCount;
                    }
                }
                ++mission.progress;
                // This shifts the history one slot toward the end. The oldest entry drops off, and
                // slot 0 takes the newest title and year.
                for (int shift = mission.labels.length - 1; shift > 0; --shift) {
                    mission.labels[shift] = mission.labels[shift - 1];
                    mission.counts[shift] = mission.counts[shift - 1];
                }
                mission.labels[0] = magazine.title;
                mission.counts[0] = this.gameData.vars.ints[0];
            }
            Vector candidates = new Vector();
            for (int row = 0; row < this.gameData.soldierLists[0].size(); ++row) {
                Soldier soldier = (Soldier)this.gameData.soldierLists[0].elementAt(row);
                if (!soldier.isIdleNow()) continue;
                candidates.addElement(soldier);
            }
            if (trend > 0) {
                for (int row = 0; row < candidates.size(); ++row) {
                    Soldier soldier = (Soldier)candidates.elementAt(row);
                    if (!soldier.isIdleNow()) continue;
                    soldier.clearOrders();
                    // When trend is 2, one idle soldier in four, on average, gets stage 1 instead
                    // of retreating.
                    if (trend == 2 && MathUtils.randomInt(4) == 0) {
                        soldier.stageA = 1;
                        soldier.stageB = 1;
                        continue;
                    }
                    soldier.orderRetreat(3);
                }
            }
            if (trend != 0) {
                // If nobody was idle, soldiers in mode 1 that have no order 25 become the
                // candidates for the balloon.
                if (candidates.size() == 0) {
                    for (int row = 0; row < this.gameData.soldierLists[0].size(); ++row) {
                        Soldier soldier = (Soldier)this.gameData.soldierLists[0].elementAt(row);
                        if (soldier.mode != 1 || soldier.indexOfOrder(25) != -1) continue;
                        candidates.addElement(soldier);
                    }
                }
                if (candidates.size() > 0) {
                    Soldier soldier = (Soldier)candidates.elementAt(MathUtils.randomInt(candidates.size()));
                    // Balloon 0/16/2 only shows for a soldier that got stage 1 above. Otherwise
                    // the sign of trend picks the balloon.
                    if (trend == 2 && soldier.stageB > 0) {
                        soldier.showBalloon(0, 16, 2);
                    } else if (trend < 0) {
                        soldier.showBalloon(7, 20, 5);
                    } else {
                        soldier.showBalloon(0, 20, 5);
                    }
                }
            }
            this.awardPending = false;
        }
        if (this.mode2 == 0 || this.mode2 == 1) {
            this.gameData.tickSystems();
            this.gameData.refreshRates();
            // Once started, alertLevel cycles 1 through 9 and stops when it returns to 0.
            if (this.alertLevel > 0) {
                this.alertLevel = (this.alertLevel + 1) % 10;
            }
            // When the countdown reaches zero, the alert cycle starts.
            if (this.countdown2 > 0 && --this.countdown2 == 0) {
                this.alertLevel = 1;
            }
            // A highlighted magazine list stays for 160 ticks.
            if (this.activeList != null && ++this.highlightTimer >= 160) {
                this.activeList = null;
            }
            for (int k = 0; k < this.gameData.meters.length; ++k) {
                // Every meter is capped at 10000 on each tick.
                this.gameData.meters[k] = Game.min(this.gameData.meters[k], 10000);
            }
        }
        // cursorFrame runs from 0 to 3. Mode 0 steps it down, mode 1 steps it up, and the other
        // modes set it directly.
        if (this.mode2 == 0) {
            if (this.cursorFrame > 0) {
                --this.cursorFrame;
            }
        } else if (this.mode2 == 1) {
            if (this.cursorFrame < 3) {
                ++this.cursorFrame;
            }
        } else if (this.mode2 == 3) {
            this.cursorFrame = 3;
        } else if (this.mode2 == 5) {
            this.cursorFrame = 0;
        } else if (this.mode2 == 2) {
            this.cursorFrame = 3;
        } else if (this.mode2 == 4) {
            this.cursorFrame = 3;
        }
        if (this.mode2 == 5) {
            return this.handleInput();
        }
        if (this.mode2 == 6) {
            // Mode 6 is a scripted sequence keyed to actionTimer values 20, 30, 60 and 70.
            if (this.actionTimer == 20) {
                this.gameData.openPanel(18);
            }
            if (this.actionTimer == 30) {
                this.gameData.setSpeed(this.gold);
            }
            if (this.actionTimer == 60) {
                this.gameData.markFlag(204);
                return true;
            }
            if (this.actionTimer == 70) {
                this.gameData.flags.flagInts[12] = 1;
                this.setState(0);
                return true;
            }
        }
        if (this.mode2 == 0 || this.mode2 == 1) {
            this.phase = 12;
            if ((this.mode2 == 3 || this.mode2 == 1 && this.cursorFrame >= 3) && !this.gameData.hasFlag(222)) {
                this.gameData.markFlag(222);
                this.gameData.eventFlags[313] = 1;
            }
            // The loop runs backwards so that removing an effect does not skip the next one. The
            // effect layout is kind, y, x, position, velocity, age. An effect is removed once it
            // passes 60 in its direction of travel.
            for (int idx = this.effects.size() - 1; idx >= 0; --idx) {
                int[] effect = (int[])this.effects.elementAt(idx);
                ++effect[5];
                effect[3] = effect[3] + effect[4];
                if (effect[4] > 0 && effect[3] > 60 || effect[4] < 0 && effect[3] < -60) {
                    this.effects.removeElementAt(idx);
                }
            }
            // When ints[23] is 2, a new effect is tried on about one tick in five.
            if (this.gameData.vars.ints[23] == 2 && MathUtils.randomInt(5) == 0) {
                // y falls in -19..0. x falls in 0..19, because randomInt(25) - 5 is clamped at 0.
                int effectY = -MathUtils.randomInt(20);
                int effectX = Game.max(MathUtils.randomInt(25) - 5, 0);
                // The direction is -1 or +1, and one time in eight it is doubled to speed 2. The
                // effect starts at -40 or 40, on the side it moves away from.
                int dir = MathUtils.randomInt(2) * 2 - 1;
                if (MathUtils.randomInt(8) == 0) {
                    dir *= 2;
                }
                int startX = dir > 0 ? -40 : 40;
                boolean free = true;
                // Effects within 6 in y and 13 in x are checked for overlap. A spawn is refused if
                // it lands within 20 of one moving the same way, or if it would meet one coming
                // the other way.
                for (int idx = 0; idx < this.effects.size() && free; ++idx) {
                    int[] effect = (int[])this.effects.elementAt(idx);
                    if (Math.abs(effectY - effect[1]) <= 6 && Math.abs(effectX - effect[2]) <= 13) {
                        int gap = Math.abs(startX - effect[3]);
                        if (effect[4] * dir > 0 && gap < 20) {
                            free = false;
                        }
                        if (dir > 0 && effect[4] < 0 && startX - 10 < effect[3]) {
                            free = false;
                        }
                        if (dir < 0 && effect[4] > 0 && startX + 10 > effect[3]) {
                            free = false;
                        }
                    }
                }
                if (free) {
                    int[] effect = new int[]{MathUtils.randomInt(5), effectY, effectX, startX, dir, 0};
                    this.effects.addElement(effect);
                }
            }
            this.gameData.session.recalc();
            for (int idx = 0; idx < this.gameData.students.length; ++idx) {
                Student student = this.gameData.students[idx];
                student.counter = Game.max(student.counter - 1, 0);
            }
            // ints[48] is -1 while no facility effect is queued. The first unvisited sublevel that
            // has effects is queued, to fire after 40 to 79 ticks.
            if (this.gameData.vars.ints[48] == -1) {
                search:
                for (int idx = 0; idx < this.gameData.facilities.length; ++idx) {
                    CityFacility facility = this.gameData.facilities[idx];
                    if (facility.state == 1) {
                        for (int sub = 0; sub <= facility.level && sub < facility.visited.length; ++sub) {
                            if (!facility.visited[sub]) {
                                // A sublevel is marked visited even when it has no effects, so it
                                // is never checked again.
                                facility.visited[sub] = true;
                                if (facility.effectTables[sub].length > 0) {
                                    this.gameData.vars.ints[48] = facility.facilityId;
                                    this.gameData.vars.ints[49] = sub;
                                    this.gameData.vars.ints[47] = MathUtils.randomInt(40) + 40;
                                    break search;
                                }
                            }
                        }
                    }
                }
            } else if (--this.gameData.vars.ints[47] <= 0) {
                CityFacility facility = this.gameData.facilities[this.gameData.vars.ints[48]];
                int sub = this.gameData.vars.ints[49];
                this.gameData.vars.ints[6] = facility.index;
                this.gameData.runScript(facility.effectTables[sub], true, null, null, 0);
                this.gameData.vars.ints[48] = -1;
            }
            Stage stageRef = (Stage)this.gameData.town.slotLists[3].elementAt(0);
            if (this.gameData.findSoldier(1) == null) {
                int[] pos = stageRef.tile.getPosition();
                Soldier soldier = this.gameData.spawnSoldier(1, 1);
                soldier.setPosition((float)pos[0], (float)pos[1], 0);
                soldier.setMode(2);
                soldier.moveTo(0);
                soldier.setTargetTile((Stage)this.gameData.town.slotLists2[4].firstElement());
            }
            if (this.gameData.findSoldier(0) == null) {
                int[] pos = stageRef.tile.getPosition();
                Soldier soldier = this.gameData.spawnSoldier(1, 0);
                soldier.setPosition((float)pos[0], (float)pos[1], 0);
                soldier.setMode(2);
                soldier.moveTo(0);
                soldier.setTargetTile((Stage)this.gameData.town.slotLists2[6].firstElement());
                // When ints[69] is 1, the soldier is placed directly on its tile in mode 1 instead
                // of walking in.
                if (this.gameData.vars.ints[69] == 1) {
                    soldier.clearOrders();
                    soldier.targetTile = soldier.currentTile;
                    int[] pos2 = soldier.currentTile.getSpriteTable();
                    soldier.setPosition((float)pos2[0], (float)pos2[1], soldier.currentTile.getTypeId());
                    soldier.setMode(1);
                }
            }
            for (int idx = 0; idx < this.gameData.students.length; ++idx) {
                Student student = this.gameData.students[idx];
                if (student.state == 2 && this.gameData.findSoldier(student.targetSlot) == null) {
                    int[] pos = stageRef.tile.getPosition();
                    Soldier soldier = this.gameData.spawnSoldier(0, student.targetSlot);
                    soldier.setPosition((float)pos[0], (float)pos[1], 0);
                    soldier.setMode(2);
                    soldier.addOrder(student.getEvent());
                    soldier.moveTo(0);
                    if (this.gameData.vars.ints[69] == 1) {
                        soldier.clearOrders();
                        soldier.targetTile = soldier.currentTile;
                        int[] pos2 = soldier.currentTile.getSpriteTable();
                        soldier.setPosition((float)pos2[0], (float)pos2[1], soldier.currentTile.getTypeId());
                        soldier.setMode(1);
                        Stage stage = soldier.targetTile.getBuildingRef();
                        stage.height = 1;
                        stage.width = 20;
                    }
                }
            }
            // ints[69] only applies to soldiers spawned on this tick, so it is cleared after both
            // spawn passes.
            this.gameData.vars.ints[69] = 0;
            this.tickEvents();
            for (int idx = 0; idx < this.gameData.session.buildings.size(); ++idx) {
                Building2 building = (Building2)this.gameData.session.buildings.elementAt(idx);
                if (building.status != 0) {
                    ++building.progress;
                    if (building.progress >= building.level) {
                        if (building.status == 1) {
                            this.gameData.addNotice(0, this.formatLabelPadded("<co=60,100,200><0></co>\u304c\u5b8c\u6210!!", building.getDisplayName()));
                            building.reset();
                        } else if (building.status == 2) {
                            this.gameData.addNotice(0, this.formatLabelPadded("<co=60,100,200><0></co>\u304c\u7acb\u3061\u9000\u304d\u307e\u3057\u305f", building.getDisplayName()));
                            this.gameData.session.removeBuilding(building);
                        }
                    }
                }
            }
            // at most one finished zone is handled per tick
            for (int zoneIdx = 0; zoneIdx < this.gameData.cityZones.length; ++zoneIdx) {
                CityZone zone = this.gameData.cityZones[zoneIdx];
                // elapsed only counts up for zones in state 2, because the increment is skipped
                // for other states.
                if (zone.state != 2 || ++zone.elapsed < zone.subState) continue;
                this.gameData.flushPending();
                String zoneText = zone.name;
                Plot plot;
                if (zone.hasFlag(12)) {
                    plot = this.gameData.plots[zone.lastPeriod];
                    zoneText = zoneText + "\t" + plot.name + "\t" + this.gameData.students[plot.studentIndex].name;
                } else {
                    plot = null;
                }
                if (zone.hasFlag(4)) {
                    this.gameData.vars.ints[6] = this.gameData.plots[zone.lastPeriod].studentIndex;
                }
                this.gameData.runScript(zone.costTable, true, zoneText, null, 0);
                if (zone.hasFlag(8) && !this.gameData.hasFlag(160)) {
                    this.gameData.recordEvent(160, this.gameData.plots[zone.lastPeriod].name);
                }
                if (zone.hasFlag(8) && !this.gameData.hasFlag(323)) {
                    this.gameData.recordEvent(323, this.gameData.plots[zone.lastPeriod].name);
                }
                if (zone.hasFlag(4) && !this.gameData.hasFlag(324)) {
                    this.gameData.recordEvent(324, this.gameData.plots[zone.lastPeriod].name);
                }
                if (zone.hasFlag(4)) {
                    zone.setState(1);
                    plot.setState(2);
                    this.gameData.session.score += plot.points;
                    this.gameData.session.addIncome(plot.income);
                    // Every attraction still in state 0 is moved to state 1. Entries of -1 are
                    // empty slots.
                    for (int sub = plot.attractionIds.length - 1; sub >= 0; --sub) {
                        if (plot.attractionIds[sub] != -1) {
                            Attraction attraction = this.gameData.attractions[plot.attractionIds[sub]];
                            if (attraction.state == 0) {
                                attraction.setState(1);
                            }
                        }
                    }
                    // unlocks is indexed by plot. Only plots still in state 0 are planted.
                    for (int sub = 0; sub < plot.unlocks.length; ++sub) {
                        if (plot.unlocks[sub]) {
                            Plot other = this.gameData.plots[sub];
                            if (other.state == 0) {
                                other.plant();
                            }
                        }
                    }
                } else if (zone.hasFlag(2)) {
                    zone.setState(3);
                } else {
                    zone.setState(4);
                    if (zone.moveCount < zone.rate) {
                        // The duration in days is converted to ticks of 540 seconds. For example,
                        // 2 days is 172800 / 540 = 320 ticks.
                        zone.cooldown = zone.durationDays * 24 * 60 * 60 / 540;
                    }
                }
                // Rebuild and recalc run before the dialog so that it reflects the new zone state.
                this.gameData.session.rebuild();
                this.gameData.session.recalc();
                Dialog dialog = this.gameData.makeDialog(this.formatLabelPadded("<0>\u3092\u5b9f\u65bd", zone.name));
                if (dialog != null) {
                    this.showDialog(dialog);
                }
                if (zone.hasFlag(4)) {
                    this.gameData.recordEvent(250, plot.name + "\t" + this.gameData.students[plot.studentIndex].name);
                    for (int sub = 0; sub < plot.attractionIds.length; ++sub) {
                        if (plot.attractionIds[sub] != -1) {
                            Attraction attraction = this.gameData.attractions[plot.attractionIds[sub]];
                            attraction.activate();
                            Dialog effectDialog = new Dialog(39);
                            effectDialog.attraction = attraction;
                            this.showDialog(effectDialog);
                        }
                    }
                    this.gameData.recordEvent(251, plot.name + "\t" + this.gameData.students[plot.studentIndex].name);
                }
                if (zone.hasFlag(2) && !this.gameData.hasFlag(293)) {
                    this.gameData.recordEvent(293, zone.name);
                }
                break;
            }
            // Every pending event's delay is decremented. Only the first one that is ready is
            // started, and only when the event queue is empty, so at most one starts per tick.
            int pendingIdx = -1;
            for (int i = 0; i < this.gameData.pendingEvents.size(); ++i) {
                Object[] descriptor = (Object[])this.gameData.pendingEvents.elementAt(i);
                int[] timing = (int[])descriptor[3];
                if (timing[1] > 0) {
                    --timing[1];
                }
                if (pendingIdx == -1 && timing[1] <= 0) {
                    pendingIdx = i;
                }
            }
            if (this.gameData.eventQueue.size() == 0 && pendingIdx != -1) {
                Object[] descriptor = (Object[])this.gameData.pendingEvents.elementAt(pendingIdx);
                this.gameData.pendingEvents.removeElementAt(pendingIdx);
                String pendingText = (String)descriptor[2];
                // An event with empty text starts with the second argument set to true and posts
                // no notice.
                this.gameData.startScript((int[])descriptor[0], pendingText.length() == 0);
                if (pendingText.length() > 0) {
                    int pendingKind = (Integer)descriptor[1];
                    int[] timing = (int[])descriptor[3];
                    if (pendingKind == 2) {
                        this.gameData.addNoticeAt(pendingKind, pendingText, timing[0]);
                    } else {
                        this.gameData.addNotice(pendingKind, pendingText);
                    }
                }
            }
            int messageTotal = this.gameData.messages.size();
            // When an entry is removed, both the index and the total are moved back so the loop
            // stays in step.
            for (int row = 0; row < messageTotal; ++row) {
                BuildingRecord entry = (BuildingRecord)this.gameData.messages.elementAt(row);
                // a record bound to a tick waits until that tick comes
                if (entry.counter != -1) {
                    if (tickValue != entry.counter) {
                        continue;
                    }
                    // Once its tick has come, the record is unbound and then counts down its
                    // timer.
                    entry.counter = -1;
                }
                --entry.timer;
                if (entry.timer <= 0) {
                    this.gameData.messages.removeElementAt(row);
                    this.gameData.vars.ints[6] = entry.flag;
                    this.gameData.vars.ints[7] = -1;
                    this.gameData.runScript(entry.script, true, entry.text, entry.extra, entry.tag);
                    --row;
                    --messageTotal;
                }
            }
            this.phase = 13;
            if (frames == 0) {
                this.gameData.ui.panels[3].refresh();
                this.gameData.ui.panels[4].refresh();
            }
            // rotations holds a cursor into each entity group that persists across ticks. Group
            // 1's cursor is reset on every tick, so that group is always rescanned, while later
            // groups resume where they stopped.
            this.gameData.rotations[1] = 0;
            if (this.gameData.eventCountdown <= 0) {
                int[] rotations = this.gameData.rotations;
                scan:
                for (int group = 1; group < this.gameData.entityGroups.length; ++group) {
                    Entity[] entities = this.gameData.entityGroups[group];
                    while (rotations[group] < entities.length) {
                        Entity entity = entities[rotations[group]];
                        // The first entity that unlocks ends the scan and sets a gap of 40 to 79
                        // ticks before the next try.
                        if (entity.isAvailable() && entity.tryUnlock()) {
                            this.gameData.eventCountdown = MathUtils.randomInt(40) + 40;
                            break scan;
                        }
                        ++rotations[group];
                    }
                }
            } else {
                --this.gameData.eventCountdown;
            }
            this.advanceTime();
            this.phase = 14;
            // game time is kept as year, month, week and seconds; one tick is 540 seconds
            if (this.gameData.vars.ints[45] != this.gameData.vars.ints[0] && this.gameData.vars.ints[1] == 2 && this.gameData.vars.ints[2] == 3 && this.gameData.vars.ints[3] + 540 >= 86400) {
                // A value of 1 makes the check at ints[74] fire on the next tick.
                this.gameData.vars.ints[74] = 1;
            }
            int yearNow = this.gameData.vars.ints[0];
            int yearPart = this.gameData.vars.ints[1];
            int dayNow = this.gameData.vars.ints[2];
            int secondNow = this.gameData.vars.ints[3];
            // From month 2, week 3 of year 2 onward, these dialogs are shown. The last one carries
            // code 100, which the start of this method handles by opening UrlConfig.homeUrl and
            // closing every scene.
            if (yearNow > 2 || yearNow == 2 && yearPart > 2 || yearNow == 2 && yearPart == 2 && dayNow == 3 && secondNow + 540 >= 86400) {
                this.showDialog(Dialog.of(this.getLabel("\u304a\u3064\u304b\u308c\u3055\u307e\u3067\u3057\u305f\u3002\n\u3053\u3053\u3067Lite\u7248\u306f\u7d42\u4e86\u3068\u306a\u308a\u307e\u3059")));
                this.showDialog(Dialog.of(this.getLabel("\u306a\u304a\u88fd\u54c1\u7248\u3067\u306f\u5e74\u6570\u5236\u9650\u306a\u304f\u5fc3\u3086\u304f\u307e\u3067\u30b2\u30fc\u30e0\u304c\u904a\u3079\u3001\u96a3\u753a\u3068\u306e\u5408\u4f75\u3082\u53ef\u80fd\u3067\u3059\u3002")));
                this.showDialog(Dialog.of(this.getLabel("\u3053\u306e\u3042\u3068\u6b63\u5f0f\u7248\u306e\u30b5\u30a4\u30c8\u306b\u30a2\u30af\u30bb\u30b9\u3059\u308b\u3053\u3068\u304c\u51fa\u6765\u307e\u3059\u3002")));
                pendingRequest = Dialog.of(this.getLabel("\u305d\u308c\u3067\u306f\u307e\u305f\u4f1a\u3044\u307e\u3057\u3087\u3046\u3002"));
                pendingRequest.code = 100;
                return this.showDialog(pendingRequest);
            }
            // ints[10] makes this year-19 event fire only once. If a payment is armed, it is
            // delayed to 20 ticks.
            if (this.gameData.vars.ints[10] == 0 && this.gameData.vars.ints[0] == 19 && this.gameData.vars.ints[1] == 2 && this.gameData.vars.ints[2] == 3 && this.gameData.vars.ints[3] + 540 >= 86400) {
                if (this.gameData.vars.ints[74] > 0) {
                    this.gameData.vars.ints[74] = 20;
                }
                this.gameData.vars.ints[10] = 1;
                this.gameData.flags.flagInts[11] = 1;
                this.gameData.resetBoard();
                this.gameData.postMessage(101, this.gameData.vars.strings[0] + "\t20", null);
                return this.showDialog(new Dialog(16));
            }
            // ints[74] counts down to the payment. When the payment posts, the year is recorded in
            // ints[45].
            if (this.gameData.vars.ints[74] > 0 && --this.gameData.vars.ints[74] <= 0) {
                int amount = this.gameData.rollAmount();
                this.gameData.postMessage(193, this.formatWithUnit(amount, "\u4e07\u5186"), new int[]{-amount});
                this.gameData.vars.ints[45] = this.gameData.vars.ints[0];
                if (!this.gameData.hasFlag(302)) {
                    this.gameData.postMessage(302, this.formatWithUnit(amount, "\u4e07\u5186"), new int[]{amount});
                }
            }
            this.phase = 15;
            if (!this.advanceScene()) {
                return true;
            }
            this.phase = 133;
            // ints[72] counts ticks while upgrade 4 is held. After 3600 ticks it marks flag 312
            // and stops at -1.
            if (this.gameData.vars.ints[72] != -1 && this.gameData.hasUpgrade(4)) {
                ++this.gameData.vars.ints[72];
                if (this.gameData.vars.ints[72] >= 3600) {
                    this.gameData.markFlag(312);
                    this.gameData.vars.ints[72] = -1;
                }
            }
            // ints[75] counts down until it reaches -1. The student acts at 0 if no soldier
            // exists, or at 20 if one does.
            if (this.gameData.vars.ints[75] >= 0) {
                --this.gameData.vars.ints[75];
                Student student = this.gameData.students[this.gameData.selectedIndex];
                Soldier soldier = this.gameData.findSoldier(student.targetSlot);
                if (soldier == null && this.gameData.vars.ints[75] == 0 || soldier != null && this.gameData.vars.ints[75] == 20) {
                    if (student.state == 0) {
                        student.setState(1);
                    }
                    Stage stage = (Stage)this.gameData.town.slotLists2[3].firstElement();
                    int facing = stage.getRotation();
                    int tileRow;
                    int tileCol;
                    // This finds the tile in front of the stage. Facing 2 centres on the width one
                    // row below. Any other facing centres on the height one column to the right.
                    // For example, width 3 gives column x - 1.
                    if (facing == 2) {
                        tileCol = stage.tile.x - (stage.getWidth() - 1) / 2;
                        tileRow = stage.tile.y + 1;
                    } else {
                        tileCol = stage.tile.x + 1;
                        tileRow = stage.tile.y - (stage.getHeight() - 1) / 2;
                    }
                    Tile frontTile = this.gameData.town.tiles[tileRow][tileCol];
                    if (student.state != 2) {
                        if (this.gameData.canSpend()) {
                            if (soldier == null) {
                                soldier = this.gameData.spawnSoldier(0, student.targetSlot);
                                int[] pos = ((Stage)this.gameData.town.slotLists[3].firstElement()).tile.getPosition();
                                soldier.setPosition((float)pos[0], (float)pos[1], 0);
                            }
                            soldier.setMode(0);
                            soldier.setTargetTile((Stage)null);
                            if (soldier.indexOfOrder(27) == -1) {
                                soldier.clearOrders();
                                soldier.moveTo(frontTile.getPosition());
                                // (facing + 2) % 4 turns the soldier to face the stage.
                                soldier.orderFace((facing + 2) % 4);
                                soldier.orderIdle();
                            }
                        }
                    } else if (this.gameData.canSpend() && soldier != null) {
                        soldier.clearOrders();
                        soldier.setMode(0);
                        soldier.moveTo(frontTile.getPosition());
                        soldier.orderFace((facing + 2) % 4);
                        soldier.orderMarch();
                    }
                }
            }
            try {
                // Update errors are rethrown unchanged.
                for (int idx = this.gameData.soldiers.size() - 1; idx >= 0; --idx) {
                    ((Soldier)this.gameData.soldiers.elementAt(idx)).updateTick();
                }
            }
            catch (Exception e) {
                throw e;
            }
            this.phase = 134;
            Vector pendingSoldiers;
            try {
                pendingSoldiers = null;
                // Soldiers that end their orders are collected here and removed after the loop.
                // Removing them inside the loop would shift the indices.
                for (int idx = this.gameData.soldiers.size() - 1; idx >= 0; --idx) {
                    Soldier soldier = (Soldier)this.gameData.soldiers.elementAt(idx);
                    if (!soldier.decideNextOrder()) {
                        if (pendingSoldiers == null) {
                            pendingSoldiers = new Vector();
                        }
                        pendingSoldiers.addElement(soldier);
                    } else {
                        soldier.recordPosition();
                    }
                }
            }
            catch (Exception e) {
                throw e;
            }
            this.phase = 135;
            if (pendingSoldiers != null) {
                for (int idx = 0; idx < pendingSoldiers.size(); ++idx) {
                    // A failed removal is ignored, so the remaining soldiers are still removed.
                    try {
                        this.gameData.removeSoldier((Soldier)pendingSoldiers.elementAt(idx));
                    }
                    catch (Exception e) {
                    }
                }
            }
            // updating is off while the history stages reset. An entry that throws is dropped, and
            // the index steps back to stay in step.
            this.gameData.town.updating = false;
            for (int idx = 0; idx < this.gameData.town.history.size(); ++idx) {
                try {
                    ((Stage)this.gameData.town.history.elementAt(idx)).reset();
                }
                catch (Exception e) {
                    this.gameData.town.history.removeElementAt(idx);
                    --idx;
                }
            }
            this.gameData.town.updating = true;
            if (this.gameData.activeMagazine != null && this.gameData.activeMagazine.type == 1) {
                Magazine magazine = this.gameData.activeMagazine;
                for (int r = 0; r < magazine.changedFlags.length; ++r) {
                    for (int c = 0; c < magazine.changedFlags[r].length; ++c) {
                        if (magazine.changedFlags[r][c] != 0) {
                            // A nonzero changed flag counts 1 through 9 and then stops at 0.
                            magazine.changedFlags[r][c] = (magazine.changedFlags[r][c] + 1) % 10;
                        }
                    }
                }
                for (int changedIndex = 0; changedIndex < magazine.events.length; ++changedIndex) {
                    if (magazine.events[changedIndex][0] != -1 && magazine.events[changedIndex][1] != 0) {
                        int[] ev = magazine.events[changedIndex];
                        magazine.eventFlags[changedIndex]++;
                        // On every second tick, an event value steps toward zero by 1 to 5
                        // depending on its size, and never past zero. For example, 45 becomes 41
                        // and -12 becomes -11.
                        if (magazine.eventFlags[changedIndex] % 2 == 0) {
                            int absVal = Math.abs(ev[1]);
                            int delta = Game.min(absVal > 50 ? 5 : (absVal > 40 ? 4 : (absVal > 30 ? 3 : (absVal > 20 ? 2 : 1))), absVal);
                            if (ev[1] < 0) {
                                delta = -delta;
                            }
                            ev[1] -= delta;
                            magazine.adjustScore(ev[0], delta);
                        }
                    }
                }
                int[] idleIds = this.gameData.idleSoldierIds();
                int idleA = 0;
                for (int k = 0; k < idleIds.length; ++k) {
                    Soldier soldier = this.gameData.findSoldier(idleIds[k]);
                    if (soldier != null && soldier.mode == 1) {
                        ++idleA;
                    }
                }
                int[] reserveIds = this.gameData.reserveSoldierIds();
                int idleB = 0;
                for (int k = 0; k < reserveIds.length; ++k) {
                    Soldier soldier = this.gameData.findSoldier(reserveIds[k]);
                    if (soldier != null && soldier.mode == 1) {
                        ++idleB;
                    }
                }
                int idleTotal = idleA + idleB;
                if (magazine.phase == 1) {
                    // The gain comes from the idle count: 0 gives 0, 1-2 give 10, 3-4 give 15, 5-6
                    // give 20, and more give 25. Any marker that is already set stops the gain.
                    int gain = idleTotal <= 0 ? 0 : (idleTotal <= 2 ? 10 : (idleTotal <= 4 ? 15 : (idleTotal <= 6 ? 20 : 25)));
                    if (magazine.marker != -1) {
                        gain = 0;
                    }
                    for (int s = 0; s < magazine.status.length; ++s) {
                        if (magazine.slotIds[s] != -1 && magazine.status[s] != -1 && magazine.status[s] != 0) {
                            CityUpgrade upgrade = this.gameData.upgrades[magazine.slotIds[s]];
                            magazine.status[s]--;
                            if (magazine.status[s] == 1 && !this.gameData.hasFlag(180)) {
                                this.gameData.recordEvent(180, upgrade.name);
                            }
                            if (magazine.status[s] == 0) {
                                magazine.timeLimits[s] = upgrade.currentLevel;
                                int[] rollInfo = upgrade.levelRange();
                                int rollKind = rollInfo[0];
                                // Roll kinds 2, 3 and 4 map to event slots 0, 1 and 2. Other kinds
                                // leave the event unchanged.
                                if (rollKind == 2 || rollKind == 3 || rollKind == 4) {
                                    int rollSlot = 0;
                                    if (rollKind == 2) {
                                        rollSlot = 0;
                                    }
                                    if (rollKind == 3) {
                                        rollSlot = 1;
                                    }
                                    if (rollKind == 4) {
                                        rollSlot = 2;
                                    }
                                    magazine.events[s][0] = rollSlot;
                                    magazine.events[s][1] = rollInfo[1];
                                    magazine.eventFlags[s] = 0;
                                }
                            }
                        }
                    }
                    if (gain > 0) {
                        if (magazine.bonusA == 0) {
                            Vector eligible = new Vector();
                            for (int k = 0; k < reserveIds.length; ++k) {
                                Soldier soldier = this.gameData.findSoldier(reserveIds[k]);
                                if (soldier != null && soldier.mode == 1 && this.gameData.students[reserveIds[k]].total > 4) {
                                    eligible.addElement(soldier);
                                }
                            }
                            if (eligible.size() > 0 && (this.gameData.meters[14] > 10000 || MathUtils.randomInt(3) == 0)) {
                                ((Soldier)eligible.elementAt(MathUtils.randomInt(eligible.size()))).showBalloon(14, 20, MathUtils.randomInt(10) + 2);
                            }
                        }
                        int prevBonus = magazine.bonusA;
                        // The bonus is capped at bonusB. Each threshold is checked as prev < limit
                        // <= now, so it fires only on the tick it is crossed. For example, with
                        // bonusB 200, going from 70 to 90 moves from 35% to 45% and crosses 40.
                        magazine.bonusA = Game.min(gain + magazine.bonusA, magazine.bonusB);
                        if (prevBonus != magazine.bonusA) {
                            int prevPct = prevBonus * 100 / magazine.bonusB;
                            int percTotal = magazine.bonusA * 100 / magazine.bonusB;
                            for (int s = 0; s < magazine.slotIds.length; ++s) {
                                if (magazine.slotIds[s] != -1) {
                                    CityUpgrade upgrade = this.gameData.upgrades[magazine.slotIds[s]];
                                    if (prevPct < magazine.limitValue[s] && magazine.limitValue[s] <= percTotal) {
                                        if (!upgrade.isMaxLevel()) {
                                            upgrade.remaining += upgrade.costValue();
                                            if (upgrade.remaining >= upgrade.thresholdForLevel()) {
                                                upgrade.upgrade();
                                            }
                                        }
                                        this.gameData.addNotice(0, this.formatLabelPadded("<co=60,100,200><0></co>\u304c\u5c4a\u304d\u307e\u3057\u305f", upgrade.name));
                                        // Status 10 starts the countdown above. At 1 it records
                                        // event 180, and at 0 it rolls the next event.
                                        magazine.status[s] = 10;
                                    }
                                }
                            }
                            // Sections are scanned backwards because a crossed section is removed.
                            for (int s = magazine.sections.size() - 1; s >= 0; --s) {
                                int[] section = (int[])magazine.sections.elementAt(s);
                                if (prevPct < section[0] && section[0] <= percTotal) {
                                    magazine.sections.removeElementAt(s);
                                    if (section[1] == 0) {
                                        Facility2 facility2 = this.gameData.facilities2[magazine.topicIndex];
                                        if (!facility2.isAtMax()) {
                                            facility2.cooldown += Facility2.getBaseValue();
                                            if (facility2.cooldown >= facility2.getBonus()) {
                                                facility2.levelUp();
                                            }
                                        }
                                    } else if (section[1] == 1) {
                                        Rank rank = this.gameData.ranks[magazine.genreIndex];
                                        if (!rank.isVeteran()) {
                                            rank.ticks += Rank.getLimit();
                                            if (rank.ticks >= rank.getRankBonus()) {
                                                rank.advanceRank();
                                            }
                                        }
                                    }
                                }
                            }
                            // This is an else-if chain, so one crossing sets at most one marker
                            // per tick. 40% takes precedence over 80%, and 80% over full.
                            if (prevPct < 40 && 40 <= percTotal) {
                                magazine.marker = 0;
                                magazine.reserve = 0;
                            } else if (prevPct < 80 && 80 <= percTotal) {
                                magazine.marker = 1;
                                magazine.reserve = 0;
                            } else if (magazine.bonusA >= magazine.bonusB) {
                                magazine.marker = 2;
                                magazine.reserve = 0;
                            }
                        }
                    }
                }
                if (magazine.phase == 2 && magazine.scores[3] <= 0 && magazine.marker == -1) {
                    Vector withBonus = new Vector();
                    for (int k = 0; k < this.gameData.students.length; ++k) {
                        Student student = this.gameData.students[k];
                        if (student.state == 2) {
                            Soldier soldier = this.gameData.findSoldier(student.targetSlot);
                            // A soldier shared by several students is added only once.
                            if (soldier != null && soldier.mode == 1 && withBonus.indexOf(soldier) == -1) {
                                withBonus.addElement(soldier);
                            }
                        }
                    }
                    Vector readySoldiers = new Vector();
                    for (int k = 0; k < withBonus.size(); ++k) {
                        Soldier soldier = (Soldier)withBonus.elementAt(k);
                        if (soldier.isIdleNow() || soldier.indexOfOrder(16) != -1) {
                            soldier.clearOrders();
                        }
                        if (soldier.mode == 1 && soldier.orders.size() == 0) {
                            soldier.countAttacking();
                            readySoldiers.addElement(soldier);
                            soldier.targetId = -1;
                        }
                    }
                    if (readySoldiers.size() > 0) {
                        ((Soldier)readySoldiers.elementAt(MathUtils.randomInt(readySoldiers.size()))).orderHold(0);
                    }
                    magazine.marker = 3;
                    magazine.reserve = 0;
                }
                magazine.counter++;
            }
            if (this.gameData.isLateGame() && this.gameData.activeMagazine.marker != -1) {
                Magazine magazine = this.gameData.activeMagazine;
                boolean allIdle = true;
                for (int k = 0; k < this.gameData.soldierLists[0].size(); ++k) {
                    Soldier soldier = (Soldier)this.gameData.soldierLists[0].elementAt(k);
                    if (soldier.mode == 0 || soldier.mode == 1) {
                        if (soldier.mode == 1 && soldier.isIdleNow()) {
                            soldier.clearOrders();
                        }
                        // Leaving this block with break check clears allIdle. The continue skips
                        // that and leaves the soldier counted as idle.
                        check: {
                            if (soldier.indexOfOrder(23) == -1) {
                                int[] guard = soldier.getFirstOrderData(15);
                                if (guard == null) {
                                    guard = soldier.getFirstOrderData(16);
                                }
                                if (guard == null) {
                                    guard = soldier.getFirstOrderData(17);
                                }
                                if (guard != null) {
                                    if (soldier.isRetreating()) {
                                        break check;
                                    }
                                    soldier.clearOrders();
                                }
                                int orderType = soldier.currentOrderType();
                                if (orderType != 24 && orderType != 25) {
                                    continue;
                                }
                            }
                        }
                        allIdle = false;
                    }
                }
                Soldier soldier1 = this.gameData.findSoldier(1);
                if (soldier1 != null && soldier1.mode == 1) {
                    soldier1.clearOrders();
                }
                Soldier soldier0 = this.gameData.findSoldier(0);
                if (soldier0 != null && soldier0.mode == 1) {
                    soldier0.clearOrders();
                }
                if (magazine.isFinished() && allIdle) {
                    magazine.reserve++;
                } else {
                    magazine.reserve = 0;
                }
                // The outcome is handled only after the magazine has been finished, with everyone
                // idle, for 30 ticks in a row.
                if (magazine.reserve >= 30) {
                    int pendingCount = 0;
                    for (int k = 0; k < this.gameData.students.length; ++k) {
                        Student student = this.gameData.students[k];
                        if (student.state == 1 && student.hasFlag(8) || student.state == 2 && !student.hasBonusLink()) {
                            ++pendingCount;
                        }
                    }
                    Vector openTargets = null;
                    int doneCount = 0;
                    if (magazine.marker == 0 || magazine.marker == 1) {
                        openTargets = new Vector();
                        for (int k = 0; k < this.gameData.students.length; ++k) {
                            Student student = this.gameData.students[k];
                            if (student.state == 2) {
                                if (student.hasBonusLink()) {
                                    ++doneCount;
                                } else {
                                    openTargets.addElement(student);
                                }
                            }
                        }
                    }
                    boolean keepMarker = false;
                    // If nobody is pending, marker 0 or 1 is kept. With one open target and at
                    // least one done, a forced dialog names that target.
                    if (magazine.marker == 0) {
                        if (pendingCount <= 0) {
                            keepMarker = true;
                        } else if (openTargets.size() == 1 && doneCount > 0) {
                            Student student = (Student)openTargets.firstElement();
                            Dialog dlg2 = new Dialog(32);
                            dlg2.owner = this.gameData.activeMagazine;
                            dlg2.target = student;
                            dlg2.forced = 1;
                            this.showDialog(dlg2);
                            this.gameData.vars.ints[70] = student.targetSlot;
                        } else {
                            Dialog dlg2 = new Dialog(30);
                            dlg2.owner = magazine;
                            this.showDialog(dlg2);
                        }
                    } else if (magazine.marker == 1) {
                        if (pendingCount <= 0) {
                            keepMarker = true;
                        } else if (openTargets.size() == 1 && doneCount > 0) {
                            Student student = (Student)openTargets.firstElement();
                            Dialog dlg2 = new Dialog(33);
                            dlg2.owner = this.gameData.activeMagazine;
                            dlg2.target = student;
                            dlg2.forced = 1;
                            this.showDialog(dlg2);
                            this.gameData.vars.ints[71] = student.targetSlot;
                        } else {
                            Dialog dlg2 = new Dialog(31);
                            dlg2.owner = magazine;
                            this.showDialog(dlg2);
                        }
                    } else if (magazine.marker == 2) {
                        magazine.setOutcome(2);
                        magazine.applyOutcome(2);
                        if (magazine.scores[3] > 0) {
                            if (!this.gameData.hasFlag(303)) {
                                this.gameData.markFlag(303);
                            } else {
                                this.gameData.markFlag(128);
                            }
                        }
                    } else if (magazine.marker == 3) {
                        this.gameData.recordEvent(123, magazine.getLabel());
                        // activeMagazine is cleared before the outcome is applied, but the local
                        // reference keeps the magazine.
                        magazine = this.gameData.activeMagazine;
                        this.gameData.activeMagazine = null;
                        magazine.setOutcome(0);
                        magazine.applyOutcome(0);
                        Dialog dlg2 = new Dialog(50);
                        dlg2.owner = magazine;
                        this.showDialog(dlg2);
                    }
                    if (!keepMarker) {
                        magazine.marker = -1;
                        magazine.reserve = 0;
                    }
                }
            }
            // Only the first three magazines are advanced.
            for (int slot = 0; slot < this.gameData.magazines.size() && slot < 3; ++slot) {
                Magazine magazine = (Magazine)this.gameData.magazines.elementAt(slot);
                int kind = magazine == null ? -1 : magazine.type;
                if (kind == 3) {
                    // limitY is 45 ticks before the period ends. From that point the records leave
                    // in the reverse order of their entry.
                    int limitY = magazine.periodEnd - 45;
                    for (int r2 = magazine.records.size() - 1; r2 >= 0; --r2) {
                        int[] rec = (int[])magazine.records.elementAt(r2);
                        if (rec[0] == 0) {
                            if (magazine.periodStart < 10) {
                                int[] baseRec = magazine.findBestRecords();
                                rec[2] -= 2;
                                rec[4] = 8;
                                rec[5] = this.gameData.animFrame(rec[4], rec[8]);
                                if (rec[2] < baseRec[2]) {
                                    rec[2] = baseRec[2];
                                    rec[4] = 4;
                                    rec[5] = 0;
                                }
                            } else if (magazine.periodStart < 15) {
                                rec[4] = 4;
                                rec[5] = 0;
                            } else if (magazine.periodStart < 20) {
                                rec[4] = 5;
                                rec[5] = 0;
                            } else if (magazine.periodStart < 25) {
                                rec[4] = 26;
                                rec[5] = 1;
                            } else if (magazine.periodStart < limitY) {
                                rec[4] = 26;
                                rec[5] = rec[8] / 2 % 3 + 1;
                            } else if (magazine.periodStart < limitY + 5) {
                                rec[4] = 5;
                                rec[5] = 0;
                            } else if (magazine.periodStart < limitY + 10) {
                                rec[4] = 4;
                                rec[5] = 0;
                            } else {
                                rec[2] -= 2;
                                rec[4] = 8;
                                rec[5] = this.gameData.animFrame(rec[4], rec[8]);
                            }
                            boolean adding = true;
                            if (magazine.periodStart >= limitY) {
                                int rel = magazine.periodStart - limitY;
                                if (rel == 1) {
                                    magazine.records.removeElement(magazine.findRecord(1, 0));
                                } else if (rel == 3) {
                                    magazine.records.removeElement(magazine.findRecord(1, 1));
                                } else if (rel >= 5) {
                                    adding = false;
                                }
                            }
                            // Records are added at 26 and 28 ticks into the period, then at 30 and
                            // every third tick after that, until limitY.
                            if (magazine.periodStart < limitY && adding) {
                                int rel = magazine.periodStart - 25;
                                if (rel == 1) {
                                    magazine.addRecord(1, 0, 0, 46, 0);
                                } else if (rel == 3) {
                                    magazine.addRecord(1, 1, 0, 46, 3);
                                } else if (rel >= 5) {
                                    rel -= 5;
                                    if (rel % 3 == 0) {
                                        magazine.addRecord(1, 2, 0, 46, 6);
                                    }
                                }
                            }
                        } else if (rec[0] == 1) {
                            if (rec[1] == 0) {
                                rec[5]++;
                                if (rec[5] >= 3) {
                                    rec[5] = 0;
                                }
                            } else if (rec[1] == 1) {
                                rec[5]++;
                                if (rec[5] >= 6) {
                                    rec[5] = 3;
                                }
                            } else {
                                rec[2] -= 3;
                                if (rec[2] < -60) {
                                    magazine.records.removeElementAt(r2);
                                }
                            }
                        }
                        rec[8]++;
                    }
                    // At the end of the period, the wait until release is worked out. price packs
                    // the date as year*1000 + month*10 + week, so 3021 means year 3, month 2, week
                    // 1. Both dates are converted to seconds, with 86400 seconds per week slot,
                    // and the difference is divided by 540 to give ticks.
                    if (++magazine.periodStart >= magazine.periodEnd) {
                        int nowSeconds = ((this.gameData.vars.ints[0] * 12 + this.gameData.vars.ints[1]) * 4 + this.gameData.vars.ints[2]) * 24 * 60 * 60 + this.gameData.vars.ints[3];
                        int ticksToRelease = (((magazine.price / 1000 * 12 + magazine.price % 1000 / 10) * 4 + magazine.price % 10) * 24 * 60 * 60 - nowSeconds) / 540;
                        magazine.periodStart = 0;
                        magazine.periodEnd = ticksToRelease;
                        magazine.setType(4);
                        magazine.records = new Vector();
                    }
                } else if (kind == 4) {
                    // This uses the same packed date. The magazine switches once the current date
                    // reaches price.
                    if (this.gameData.vars.ints[0] * 1000 + this.gameData.vars.ints[1] * 10 + this.gameData.vars.ints[2] >= magazine.price) {
                        magazine.periodStart = 0;
                        magazine.periodEnd = 640;
                        magazine.sampleTimes = new int[8];
                        magazine.sampleValues = new int[8];
                        magazine.sectionIds = new int[8];
                        magazine.computeSales();
                        magazine.setType(5);
                    }
                } else if (kind == 5 || kind == 6) {
                    if (kind == 5) {
                        if (magazine.lowB < magazine.sampleValues.length && magazine.sampleValues[magazine.lowB] != -1) {
                            // lowA counts seconds, 540 per tick, so 21600 is 40 ticks.
                            magazine.lowA += 540;
                            if (!this.gameData.hasFlag(285) && magazine.lowA >= 21600) {
                                this.gameData.markFlag(285);
                                int[] bonusGrid = new int[10];
                                bonusGrid[1] = 3;
                                bonusGrid[0] = 5;
                                bonusGrid[3] = 9;
                                bonusGrid[2] = 9;
                                bonusGrid[5] = 8;
                                bonusGrid[4] = 10;
                                bonusGrid[7] = 8;
                                bonusGrid[6] = 8;
                                bonusGrid[9] = 6;
                                bonusGrid[8] = 4;
                                Dialog bonusDialog = new Dialog(35);
                                bonusDialog.items = bonusGrid;
                                this.showDialog(bonusDialog);
                            }
                            // basePoints drops by 1 every 20 ticks until it reaches 0.
                            if (magazine.basePoints > 0 && ++magazine.extraPoints >= 20) {
                                --magazine.basePoints;
                                magazine.extraPoints = 0;
                            }
                            // 120 ticks is 64800 seconds into the first sample.
                            int elapsedTicks = magazine.lowA / 540;
                            if (magazine.lowB == 0 && elapsedTicks == 120) {
                                if (magazine.bonus >= 0) {
                                    int sameCount = 1;
                                    for (int s = 1; s < this.gameData.magazines.size(); ++s) {
                                        Magazine other = (Magazine)this.gameData.magazines.elementAt(s);
                                        // This counts the magazines that follow index 0 with the
                                        // same topic, genre and author. The count stops at the
                                        // first one that differs.
                                        if (other.topicIndex != magazine.topicIndex || other.genreIndex != magazine.genreIndex || other.authorIndex != magazine.authorIndex) break;
                                        ++sameCount;
                                    }
                                    if (sameCount >= 3) {
                                        this.gameData.markFlag(296);
                                        Dialog groupDialog = this.gameData.makeDialogForGroup(2 - sameCount);
                                        if (groupDialog != null) {
                                            this.showDialog(groupDialog);
                                        }
                                        // Only the later samples are cut, divided by 2, 3, 4 or 5
                                        // for a run of 3, 4, 5, or 6 and more.
                                        for (int s = magazine.lowB + 1; s < magazine.sampleValues.length; ++s) {
                                            if (sameCount == 3) {
                                                magazine.sampleValues[s] /= 2;
                                            } else if (sameCount == 4) {
                                                magazine.sampleValues[s] /= 3;
                                            } else if (sameCount == 5) {
                                                magazine.sampleValues[s] /= 4;
                                            } else {
                                                magazine.sampleValues[s] /= 5;
                                            }
                                        }
                                    }
                                } else {
                                    this.gameData.markFlag(297);
                                    Dialog groupDialog = this.gameData.makeDialogForGroup(magazine.bonus);
                                    if (groupDialog != null) {
                                        this.showDialog(groupDialog);
                                    }
                                    for (int s = magazine.lowB + 1; s < magazine.sampleValues.length; ++s) {
                                        magazine.sampleValues[s] /= 5;
                                    }
                                }
                            }
                            if (magazine.lowA > Magazine.daySeconds() || ++magazine.highA % 1 == 0) {
                                // gainA is the eased target for the sample, plus its bonus so far,
                                // minus what has already been counted. Only the new amount is
                                // added.
                                int gainA = magazine.sectionIds[magazine.lowB] + Easing.value(0, magazine.sampleValues[magazine.lowB], Magazine.daySeconds(), magazine.lowA, 25) - magazine.sampleTimes[magazine.lowB];
                                int gainB = Easing.value(0, 10, 20, magazine.basePoints, 0) * gainA / 100;
                                int gainSum = gainA + gainB;
                                if (gainSum > 0) {
                                    magazine.sampleTimes[magazine.lowB] += gainSum;
                                    magazine.sectionIds[magazine.lowB] += gainB;
                                    int pageGain = Magazine.pageCost(gainSum, magazine.printRun);
                                    magazine.revenue += (long)pageGain;
                                    magazine.printRun += gainSum;
                                    this.gameData.vars.longs[4] += (long)gainSum;
                                    this.gameData.vars.longs[5] += (long)gainSum;
                                    // ints[27] keeps the remainder below 10000. For example, 23456
                                    // adds 2 to the funds and keeps 3456.
                                    this.gameData.vars.ints[27] += pageGain;
                                    int wholeUnits = this.gameData.vars.ints[27] / 10000;
                                    this.gameData.vars.ints[27] %= 10000;
                                    this.gameData.addFunds((long)wholeUnits, 1);
                                    if (magazine.printRun > this.gameData.vars.ints[60]) {
                                        if (this.gameData.vars.ints[73] != -1 && this.gameData.vars.ints[73] != magazine.issueNumber) {
                                            this.gameData.addNotice(0, this.getLabel("\u6700\u9ad8\u58f2\u308a\u4e0a\u3052\u90e8\u6570\u3092\u66f4\u65b0\u3057\u307e\u3057\u305f!!"));
                                        }
                                        this.gameData.vars.ints[73] = magazine.issueNumber;
                                        this.gameData.vars.ints[60] = magazine.printRun;
                                        this.gameData.vars.strings[2] = magazine.getLabel();
                                    }
                                }
                                if (magazine.lowA > Magazine.daySeconds()) {
                                    magazine.lowA = 0;
                                    magazine.highA = 0;
                                    magazine.rank = Magazine.hitRate(magazine.sampleTimes[magazine.lowB]);
                                    // lastIndex keeps the best, meaning lowest, rank reached.
                                    if (magazine.lastIndex == -1 || magazine.lastIndex > magazine.rank) {
                                        magazine.lastIndex = magazine.rank;
                                    }
                                    if (magazine.rank == 0 && !this.gameData.hasFlag(326)) {
                                        this.gameData.recordEvent(326, magazine.getLabel());
                                    }
                                    magazine.lowB++;
                                    // After the last sample, the magazine moves to type 6 and is
                                    // highlighted for 160 ticks.
                                    if (magazine.lowB >= magazine.sampleTimes.length) {
                                        magazine.periodStart = 0;
                                        magazine.periodEnd = 80;
                                        magazine.setType(6);
                                        this.activeList = magazine;
                                        this.highlightTimer = 0;
                                    }
                                    if (!this.gameData.hasFlag(287)) {
                                        if (magazine.lowB == 100) {
                                            this.gameData.recordEvent(286, magazine.getLabel() + "\t" + this.formatWithCommas((long)magazine.printRun));
                                        } else {
                                            this.gameData.recordEvent(287, magazine.getLabel() + "\t" + this.formatWithCommas((long)magazine.printRun) + "\t" + magazine.rank);
                                        }
                                        this.gameData.eventFlags[286] = 1;
                                        this.gameData.eventFlags[287] = 1;
                                    }
                                    // ints[59] keeps the best rank ever reached. Events 288 to 290
                                    // are marked together, so reaching a higher tier suppresses
                                    // the lower ones.
                                    if (magazine.rank < this.gameData.vars.ints[59]) {
                                        this.gameData.vars.ints[59] = magazine.rank;
                                        if (this.gameData.vars.ints[59] == 1 && !this.gameData.hasFlag(290)) {
                                            this.gameData.recordEvent(290, magazine.getLabel());
                                            this.gameData.eventFlags[288] = 1;
                                            this.gameData.eventFlags[289] = 1;
                                        }
                                        if (this.gameData.vars.ints[59] <= 3 && !this.gameData.hasFlag(289)) {
                                            this.gameData.recordEvent(289, magazine.getLabel());
                                            this.gameData.eventFlags[288] = 1;
                                        }
                                        if (this.gameData.vars.ints[59] <= 10 && !this.gameData.hasFlag(288)) {
                                            this.gameData.recordEvent(288, magazine.getLabel());
                                        }
                                    }
                                }
                            }
                        }
                    } else if (kind == 6) {
                        if (magazine.periodStart == 20) {
                            if (!this.gameData.hasFlag(299)) {
                                if (!this.gameData.isLateGame()) {
                                    this.gameData.recordEvent(299, this.formatTenThousandDefault(magazine.revenue / 10000L));
                                } else {
                                    this.gameData.recordEvent(300, this.formatTenThousandDefault(magazine.revenue / 10000L));
                                }
                                this.gameData.eventFlags[300] = 1;
                                this.gameData.eventFlags[299] = 1;
                            }
                            if (!this.gameData.hasFlag(340) && magazine.printRun >= 1000000) {
                                this.gameData.recordEvent(340, magazine.getLabel() + "\t" + this.formatWithCommas((long)magazine.printRun));
                            }
                            if (!this.gameData.hasFlag(357) && magazine.printRun >= 10000000) {
                                this.gameData.recordEvent(357, magazine.getLabel() + "\t" + this.formatWithCommas((long)magazine.printRun));
                            }
                        }
                        if (++magazine.periodStart >= magazine.periodEnd) {
                            magazine.setType(0);
                            if (!this.gameData.hasFlag(325)) {
                                this.gameData.recordEvent(325, magazine.getLabel() + "\t" + this.formatWithCommas((long)magazine.printRun));
                            }
                            if (this.gameData.magazines.size() >= 3 && !this.gameData.hasFlag(218)) {
                                this.gameData.markFlag(218);
                            }
                        }
                    }
                    for (int r3 = magazine.records.size() - 1; r3 >= 0; --r3) {
                        int[] rec = (int[])magazine.records.elementAt(r3);
                        if (rec[0] == 0) {
                            if (rec[1] == 0) {
                                rec[2] -= 2;
                                rec[4] = 8;
                                rec[5] = this.gameData.animFrame(rec[4], rec[8]);
                                if (rec[2] < -30) {
                                    magazine.records.removeElementAt(r3);
                                }
                            } else {
                                if (rec[6] == 0) {
                                    if (rec[7] == 0) {
                                        rec[2] += 3;
                                        rec[4] = 7;
                                        if (rec[2] > 100) {
                                            magazine.records.removeElementAt(r3);
                                        }
                                    } else {
                                        rec[2] -= 3;
                                        rec[4] = 8;
                                        if (rec[2] < -30) {
                                            magazine.records.removeElementAt(r3);
                                        }
                                    }
                                }
                                rec[5] = this.gameData.animFrame(rec[4], rec[8]);
                            }
                        }
                        rec[8]++;
                    }
                }
            }
            this.phase = 22;
            for (int idx = 0; idx < this.gameData.researches.length; ++idx) {
                Research research = this.gameData.researches[idx];
                if (research.state == 2) {
                    // countA stops at countB. countC then counts 20 triggered ticks before the
                    // research completes.
                    research.countA = Game.min(research.countA + 1, research.countB);
                    if (research.countA >= research.countB) {
                        if (research.countC == 0) {
                            this.gameData.addNotice(0, this.formatLabelPadded("<co=0,0,200><0></co>\u306e\u7814\u7a76\u5b8c\u4e86", research.name));
                            research.countC = 20;
                        } else {
                            if (Game.shouldTrigger(this)) {
                                --research.countC;
                            }
                            if (research.countC <= 0) {
                                research.setState(3);
                                if (research.conditions.length == 0 && research.effects.length > 0) {
                                    this.gameData.runScript(research.effects, true, null, null, 0);
                                } else {
                                    this.gameData.runScript(research.conditions, true, null, null, 0);
                                }
                                if (research.category == 7 || research.category == 8) {
                                    int mode = research.category == 7 ? 1 : 2;
                                    this.gameData.postMessage(203, null, new int[]{mode});
                                    // Categories 7 and 8 end the tick here, so the rest of this
                                    // pass is skipped.
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            if (this.gameData.vars.ints[41] != -1) {
                this.gameData.vars.ints[42] = Game.min(this.gameData.vars.ints[42] + 1, this.gameData.vars.ints[43]);
                // The quest fires only after its count is full and shouldTrigger allows it. Its
                // state is cleared before the dialog.
                if (this.gameData.vars.ints[42] >= this.gameData.vars.ints[43] && Game.shouldTrigger(this)) {
                    CityQuest quest = this.gameData.cityQuests[this.gameData.vars.ints[41]];
                    this.gameData.vars.ints[41] = -1;
                    this.gameData.vars.ints[42] = 0;
                    this.gameData.vars.ints[43] = 0;
                    int[] ids = MathUtils.toIntArray(this.gameData.findSoldiers(quest.capacity, quest.period));
                    if (ids.length == 0) {
                        this.gameData.recordEvent(191, quest.name);
                    } else {
                        this.gameData.recordEvent(190, quest.name + "\t" + ids.length);
                        Dialog questDialog = new Dialog(21);
                        questDialog.items = ids;
                        this.showDialog(questDialog);
                    }
                }
            }
            if (this.gameData.vars.ints[66] > 0 && --this.gameData.vars.ints[66] <= 0) {
                if (this.gameData.eventQueue.size() == 0 && this.gameData.pendingEvents.size() == 0) {
                    this.gameData.addNotice(0, this.getLabel("\u63a2\u691c\u306e\u6e96\u5099\u304c\u6574\u3044\u307e\u3057\u305f"));
                } else {
                    // While events are queued or pending, the notice is retried on the next tick.
                    this.gameData.vars.ints[66] = 1;
                }
            }
            this.gameData.endTick();
        }
        boolean updateFlag = true;
        this.phase = 10000;
        if (frames == 0) {
            updateFlag = this.updateRequired();
        }
        int[] levels = this.getChoices();
        // budget moves toward ints[26] * 100 by a clamped step and is bounded by the number of
        // choices.
        int targetW = this.gameData.vars.ints[26] * 100;
        if (this.budget != targetW) {
            int stepSize = Game.clamp(25, 5, Math.abs(this.budget - targetW) / 2);
            if (this.budget < targetW) {
                this.budget = Game.min(this.budget + stepSize, targetW);
            }
            if (this.budget > targetW) {
                this.budget = Game.max(this.budget - stepSize, targetW);
            }
            this.budget = Game.clamp(this.budget, 0, (levels.length - 1) * 100);
        }
        this.phase = 10001;
        this.gameData.refreshView(false);
        return updateFlag;
    }

}
