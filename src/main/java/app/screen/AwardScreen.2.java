package app.screen;

import app.Game;
import app.MathUtils;
import app.region.LayoutSolver;
import app.region.LinkTracker;
import app.game.Item;
import app.game.Student;
import ralrarex.android.anim.Interpolator;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpritePart;
import ralrarex.android.util.BitUtil;
import map.Building;
import map.Soldier;
import map.Tile;
import map.TileMap;

import java.util.Vector;

/**
 * Renders the award scene: tiles, linked building sprites, seated occupants, unit order sprites
 * and overlays, then draws everything clipped to the view rectangle.
 */
public final class AwardScreen extends BaseScene implements Runnable {
   public static int viewX = 0;
   public static int viewY = 24;
   public static int viewWidth = 240;
   /**
    * The view band starts 24 pixels down and leaves 44 at the bottom of a 240-pixel screen, so the
    * height is 240 - 24 - 44 = 172.
    */
   public static int viewHeight = 240 - AwardScreen.viewY - 44;
   /**
    * Scratch buffer shared by every drawWorld call. It holds the sprite id added on each of the
    * four layers for the current part, and -1 where no sprite was added.
    */
   private static int[] layerIds = new int[4];
   public int waitTimer;
   public int fadeTimer;
   public int fadeLevel;
   public int targetX;
   public int targetY;
   public int requestId;
   public boolean paused;
   public boolean dirty;
   public boolean finished;
   private int drawPhase;
   private int subState;
   public int mode2;
   private Vector messages;
   private Vector effects;
   public int frameCounter;
   public int cursorX;
   public int cursorY;
   public int selection;
   public int selectionCount;
   public int pageIndex;
   public int pageCount;
   public int menuIndex;
   public int menuCount;
   public int scrollX;
   public int scrollY;
   public int[] viewRect = new int[4];
   public int[] params = new int[10];
   public int[] touchPoint = new int[2];
   final int baseWidth;
   final int baseHeight;

   /**
    * Queues every sprite for one frame. The tile pass runs first because it writes building.state,
    * stage and level, which later passes read. The queue is flushed between the tile pass and the
    * unit pass.
    */
   private void drawWorld(int[] clipRect, int[][] clipShapes) {
      this.game.beginFrame();
      int offsetX = viewX - this.scrollX;
      int offsetY = viewY - scrollY;
      drawPhase = 13;
      this.game.tileMap.refresh();
      Game.flushQueue();
      TileMap tileMap = this.game.tileMap;
      // This has the same value as offsetX/offsetY. The tile pass uses these names and the unit
      // and effect passes use the others.
      int screenX = viewX - this.scrollX;
      int screenY = viewY - scrollY;

      for (int i = 0; i < tileMap.tiles.length; i++) {
         Tile tile = tileMap.tiles[i];
         Item tileType = tile.getType();
         Building building = tile.getBuilding();

         int buildingType = tileType.linkIndex;
         int kind = tileType.type;
         int animFrame = tile.getVariant();

         int baseX = tile.terrain + screenX;

         int baseY = tile.elevation + screenY;
         int sortZ = tile.getDepthOf(0);
         // Flag 128 shifts tiles that carry a building offset. The y shift is scaled by 100 so it
         // sorts in the same units as the rest of the depth.
         if (tileType.hasFlag(128)) {
            int[] bounds = building.getOffset();
            baseX += bounds[0];
            baseY += bounds[1];
            sortZ += bounds[1] * 100;
         }

         // Flag 256 advances the frame while progress[1] is positive. Type 9 advances it by the
         // progress amount, clamped to the last frame. For example, with progress 3, variant 1 and
         // 4 frames, the frame is min(4, 3) = 3. Other types advance it by one.
         if (tileType.hasFlag(256)) {
            Sprite sprite = tileType.getConfig();
            if (building.progress[1] > 0) {
               if (building.type.type == 9) {
                  animFrame = Game.min(building.progress[1] + animFrame, sprite.frameCount() - 1);
               } else {
                  animFrame++;
               }
            }
         }

         if (buildingType != -1) {
            Building linkedBuilding = tile.getBuilding();
            Item item = this.game.items[buildingType];
            Sprite spriteCfg = item.getConfig();
            boolean multiPart = item.hasFlag(2);
            SpritePart[] parts = spriteCfg.getParts(animFrame, 4);

            for (int p = 0; p < parts.length; p++) {
               SpritePart part = parts[p];
               int[] partRect = part.getBounds(baseX, baseY);
               int z = part.depth;
               // bit k of the mask selects drawing layer k
               int mask;
               // Multi-part sprites, and parts whose depth is at or below -99900, can land on
               // several layers, so they get a mask over all the clip shapes. A part at -99950 is
               // rebased to 100400 - 99950 = 450.
               if (multiPart) {
                  mask = overlapMask(clipShapes, partRect);
               } else if (z <= -99900) {
                  mask = overlapMask(clipShapes, partRect);
                  z = 100400 + z;
               } else {
                  // Any other part goes only to layer 0, and only if its rectangle overlaps
                  // clipRect. The edges count as touching.
                  mask = 0;
                  if (clipRect[0] <= partRect[0] + partRect[2] && clipRect[1] <= partRect[1] + partRect[3]
                          && clipRect[0] + clipRect[2] >= partRect[0] && clipRect[1] + clipRect[3] >= partRect[1]) {
                     mask = 1;
                  }
               }

               if (mask != 0) {
                  int depth = z + sortZ;
                  // The sort key packs the link index, row and column as link*10000 + y*100 + x.
                  // This stays unique only while x and y are below 100.
                  int idx = item.linkIndex * 10000 + tile.y * 100 + tile.x;
                  int spriteFlags = item.spriteFlags;
                  // The part's bank goes in bits 16 and up and its index in bits 8 to 15.
                  int flags = part.bank << 16 | part.index() << 8;
                  // Clear the ids left over from the previous part so that unused layers read as
                  // -1 below.
                  MathUtils.fill(AwardScreen.layerIds, -1);

                  if (mask != 0) {
                     for (int k = 0; k < 4; k++) {
                        if (BitUtil.isSet(mask, 1 << k)) {
                           AwardScreen.layerIds[k] = this.game.addSprite(k, 6, idx, depth, spriteFlags, animFrame, baseX, baseY, 0, flags);
                        }
                     }
                  }

                  int[] ids = AwardScreen.layerIds;
                  if (part.effect != null) {
                     for (int k = 0; k < ids.length; k++) {
                        if (ids[k] != -1) {
                           // Effects are attached only on layers where a sprite was actually
                           // added.
                           LayoutSolver.attach(k, baseX, tile.elevation * 100, part.effect, ids[k]);
                        }
                     }
                  }

                  if (linkedBuilding != null) {
                     // This stores the layer-0 sprite id, or -1 if the part was not drawn on layer
                     // 0.
                     linkedBuilding.level = ids[0];
                  }
               }
            }
         }

         if (kind == 3 || kind == 5) {
            int rotation = building.getRotation();
            int[] drawOffset = building.getDrawOffset();
            int drawX = drawOffset[0];
            int drawY = drawOffset[1];
            int depth = drawY * 100;
            Soldier occupant = building.findLinkedNeighbor().slots[0];
            if (occupant != null) {
               // Each rotation has two frames. The odd frame is used while the occupant's first
               // order is of type 1, its order-table entry has category 2, and its sub-code is 11
               // or 12.
               int frame = rotation * 2;
               int[] currentOrder = occupant.paths[0];
               if (occupant.pathLength > 0 && currentOrder[0] == 1 && Game.orderTable[currentOrder[3]][2] == 2
                   && (currentOrder[4] == 11 || currentOrder[4] == 12)) {
                  frame++;
               }

               this.game.addBuildingSprite(building, this.game.unitSprites, screenX + drawX - 10,
                       screenY + drawY - building.getSize() + 5, depth + 500, 16, frame);
            }

            // Link indexes 36 and 38 get an extra overlay. It uses frame 0 for kind 3 and frame 1
            // for kind 5.
            if (buildingType == 36 || buildingType == 38) {
               this.game.addBuildingSprite(building, this.game.unitSprites, baseX, baseY - building.getSize(), depth,
                       24, kind == 3 ? 0 : 1);
            }
         }

         if (kind == 7) {
            int rotation = building.getRotation();
            int[] drawOffset = building.getDrawOffset();
            int drawX = drawOffset[0];
            int drawY = drawOffset[1];
            int depth = drawY * 100;
            Soldier occupant = building.findLinkedNeighbor().slots[0];
            if (occupant != null) {
               // Map the occupant's order onto the seat state. If several checks match, the later
               // assignments win.
               int orderType = occupant.currentOrderType();

               if (orderType == 21) {
                  building.state = 4;
               }

               if (orderType == 15) {
                  building.state = 6;
               }

               if (orderType == 16) {
                  building.state = 3;
               }

               if (orderType == 17) {
                  building.state = 4;
               }

               if (orderType == 22) {
                  building.state = 5;
               }

               // Solid states fall back to 1 unless an event is running at stage 1.
               if (Building.solidFlags[building.state]
                       && (this.game.currentEvent == null || this.game.currentEvent.stage != 1)) {
                  building.state = 1;
               }

               // The order here matters. State 0 becomes 2, and then 2 becomes 1 when the
               // occupant's posture is 1.
               if (building.state == 0) {
                  building.state = 2;
               }

               if (building.state == 2 && occupant.posture == 1) {
                  building.state = 1;
               }

               boolean idle;
               if (building.state != 0 && building.state != 2) {
                  idle = false;
               } else {
                  idle = true;
               }

               if (idle) {
                  building.stage = 0;
               } else {
                  // stage counts up to at most 20 while the seat is busy and resets to 0 when it
                  // is idle. That count drives the bob.
                  building.stage = Game.min(building.stage + 1, 20);
               }

               // small vertical bob while the seat is in use
               int bob;
               if (building.stage > 0) {
                  bob = Interpolator.interpolate(-1, 0, 1, building.stage - 1, 0);
               } else {
                  bob = 0;
               }

               if (!idle) {
                  int jobIndex = 0;
                  // This check is always true, because this block is only reached with a non-null
                  // occupant.
                  if (occupant != null) {
                     jobIndex = occupant.currentActor().getSelected().index;
                  }

                  this.game.addBuildingSprite(building, this.game.unitSprites, baseX,
                          baseY + bob, sortZ + building.getSize() * 100,
                          jobIndex + 47, rotation);
               }

               int frame = rotation * 2;
               int[] currentOrder = occupant.paths[0];
               if (occupant.pathLength > 0 && currentOrder[0] == 1 && Game.orderTable[currentOrder[3]][2] == 2
                   && (currentOrder[4] == 11 || currentOrder[4] == 12)) {
                  frame++;
               }

               if (!idle) {
                  this.game.addBuildingSprite(building, this.game.unitSprites, screenX + drawX + 12,
                          screenY + drawY - building.getSize() + 6 + bob, depth + 600,
                          16, frame);
               }

               if (building.state == 2) {
                  this.game.addBuildingSprite(building, this.game.unitSprites, screenX + drawX,
                          screenY + drawY - building.getSize() + bob,
                          depth, 18, rotation);
               } else if (building.state == 3) {
                  Soldier.updateFastTimer();
                  int work = occupant.workTimer;
                  // The work timer is mapped onto the frames of animation 35 over a range of 2000,
                  // so the timer selects how far through the animation to draw.
                  int animIndex = Interpolator.interpolate(0, this.game.unitSprites.animations[35].frameCount() - 1, 2000, work, 0);
                  this.game.addBuildingSprite(building, this.game.unitSprites, screenX + drawX,
                          screenY + drawY - building.getSize() + bob,
                          depth,
                          rotation == 0 ? 35 : 36, animIndex);
               } else if (building.state == 4) {
                  int animIndex = 0;
                  if (occupant.currentActor().workStyle == 2) {
                     Soldier.updateTimer();
                     int work = occupant.workTimer;
                     animIndex = Interpolator.interpolate(0, this.game.unitSprites.animations[14].frameCount() - 1, 2000, work, 0);
                  }

                  this.game.addBuildingSprite(building, this.game.unitSprites, screenX + drawX,
                          screenY + drawY - building.getSize() + bob,
                          depth,
                          rotation == 0 ? 14 : 15, animIndex);
               } else if (building.state == 5) {
                  this.game.addBuildingSprite(building, this.game.unitSprites, screenX + drawX,
                          screenY + drawY - building.getSize() + bob,
                          depth, 4, rotation);
               } else if (building.state == 6) {
                  this.game.addBuildingSprite(building, this.game.unitSprites, screenX + drawX,
                          screenY + drawY - building.getSize() + bob,
                          depth, 4, rotation);
                  if (rotation == 0 || rotation == 3) {
                     int work;
                     // This is always true inside the state-6 branch, so the else branch is never
                     // taken.
                     if (building.state == 6) {
                        work = occupant.workTimer;
                        // The timer is read before it is updated, so this frame draws the previous
                        // value. Event type 2 uses the fast timer.
                        if (this.game.currentEvent.type == 2) {
                           Soldier.updateFastTimer();
                        } else {
                           Soldier.updateTimer();
                        }
                     } else {
                        work = occupant.workTimer;
                        Soldier.updateTimer();
                     }

                     int animIndex = Interpolator.interpolate(0, this.game.unitSprites.animations[5].frameCount() - 1, 2000, work, 0);
                     // The extra 1 in depth places this overlay just in front of the seat sprite
                     // drawn above.
                     this.game.addBuildingSprite(building, this.game.unitSprites, screenX + drawX,
                             screenY + drawY - building.getSize() + bob,
                             depth + 1,
                             5, animIndex);
                  }
               }
            }
         }
      }

      // Flush the tile sprites before the unit pass adds its own.
      Game.flushQueue();

      for (int i = 0; i < this.game.units.size(); i++) {
         Soldier agent = (Soldier) this.game.units.elementAt(i);
         Student student = agent.currentActor();
         int unitX = (int) agent.posX + offsetX;
         int depth = (int) agent.posY * 100;

         if (agent.moving) {
            for (int j = 0; j < agent.pathLength; j++) {
               int[] orderData = agent.paths[j];
               // An owner of -1 is replaced with this unit's index, and the change is written back
               // into the order data.
               if (orderData[1] == -1) {
                  orderData[1] = i;
               }

               int spriteId = this.game.addSprite(0, orderData[0],
                       orderData[1], orderData[2],
                       orderData[3], orderData[4],
                       orderData[5], orderData[6],
                       orderData[7] | 0, orderData[8]);
               // Sub-codes 11 and 12 link the new sprite to the target tile so they stay tied
               // together.
               if (agent.targetTile != null && (orderData[3] == 11 || orderData[3] == 12)) {
                  LinkTracker.link(0, agent.targetTile.updateNeighbors().game, spriteId);
               }
            }
         }

         if (isActive()) {
            if (agent.targetId != -1 && agent.idleTimer <= 0 && (this.mode2 == 0 || this.mode2 == 1)) {
               int markerY = agent.cursorY + offsetY - 4;
               this.game.addSprite(0, 0, -1, depth + 1000 + 100,
                       7, agent.targetId, unitX, markerY, 0, agent.targetCounter);
            }

            if (agent.targetId != -1 && agent.idleTimer <= 0) {
               // Clear the marker flag for a target that now has a visible marker.
               this.game.markerFlags[agent.targetId] = 0;
            }

            if (agent.pathData[0] != -1 && (this.mode2 == 0 || this.mode2 == 1)) {
               int bubbleX = agent.pathData[1] + offsetX;
               int bubbleY = agent.pathData[2] + offsetY - student.weight - 44;
               // Type 3 with a negative pathData[4] gets a fixed bubble sprite. Other types pop up
               // 10 pixels over six steps, then settle 4 pixels lower. Bubbles use sprite 8 for
               // types below 100 and sprite 10 from 100 up.
               if (agent.pathData[0] == 3 && agent.pathData[4] < 0) {
                  if (agent.pathData[6] == 1) {
                     bubbleY -= Interpolator.interpolate(-6, 5, 4, agent.pathData[3], 80);
                  }

                  this.game.addSprite(0, 9, i, depth + 900 + 100, 0, agent.pathData[3], bubbleX, bubbleY);
               } else {
                  int step = agent.pathData[3];
                  int drawY;
                  if (agent.pathData[6] == 1) {
                     drawY = bubbleY - Interpolator.interpolate(-6, 5, 4, step, 80);
                  } else if (step < 6) {
                     drawY = Interpolator.interpolate(bubbleY, bubbleY - 10, 6, step, 30);
                  } else {
                     step -= 6;
                     drawY = Interpolator.interpolate(bubbleY - 10, bubbleY - 6, 4, step, -10);
                  }

                  if (agent.pathData[0] < 100) {
                     this.game.addSprite(0, 8, i, depth + 900 + 100, 0, 0, bubbleX, drawY);
                  } else {
                     this.game.addSprite(0, 10, i, depth + 900 + 100, 0, 0, bubbleX, drawY);
                  }
               }
            }
         }
      }

      if (this.game.state.values[23] == 2) {
         // Effects are placed around building (21, 8) on an isometric grid. For example, effect[1]
         // = 2 and effect[3] = 1 give ux = origin + 3 and uy = origin + 0.5.
         int[] origin = this.game.tileMap.buildingGrid[21][8].getOffset();

         for (int i = 0; i < this.effects.size(); i++) {
            int[] effect = (int[]) this.effects.elementAt(i);
            int ux = MathUtils.round(origin[0] + (effect[1] * 2 + effect[3] * 2) / 2.0F);
            int uy = MathUtils.round(origin[1] + (effect[1] * 1 - effect[3] * 1) / 2.0F);
            int renderZ = effect[1] * 10 + uy - 100;
            int drawY = uy - effect[2] - 16;

            // faster movers cycle their frames faster
            int frameDelay = 4;
            if (Math.abs(effect[4]) >= 2) {
               frameDelay = 3;
            }

            // Each effect kind gets a block of 10 frames. Four frames cycle, and movers with a
            // negative speed take the frames shifted by 5.
            int circleFrame = effect[0] * 10 + effect[5] / frameDelay % 4;
            if (effect[4] < 0) {
               circleFrame += 5;
            }

            this.game.addSprite(0, 3, -1, renderZ * 100, 42, circleFrame, ux + offsetX, drawY + offsetY);
         }
      }

      // Refill the clip rectangle from the statics each frame, since the static view values are
      // public and can change.
      this.viewRect[0] = viewX;
      this.viewRect[1] = viewY;
      this.viewRect[2] = viewWidth;
      this.viewRect[3] = viewHeight;
      this.game.drawSprites(offsetX, offsetY, this.viewRect);
   }

   private void addMessage(String text, int value) {
      messages.addElement(new Object[]{new int[]{1, -2, value}, text});
   }
}
