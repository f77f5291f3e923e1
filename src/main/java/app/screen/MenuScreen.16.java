package app.screen;

import ralrarex.android.ui.Panel;
import ralrarex.android.ui.Widget;
import map.BuildingRecord;

public final class MenuScreen extends BaseScene {
   public int[] levels;
   public BuildingRecord pendingBuilding;
   private boolean[][] dirtyCells;
   private boolean[] changedFlags;
   private Widget[] widgets;
   private Panel panel;
   public int actionCode;
   public int screenId;

   // Releases the form's UI and clears the notice flags that this form had marked.
   @Override
   public final boolean isReady() {
      // The base class is released first, and its result is ignored; this method always returns
      // true.
      super.isReady();
      if (this.panel != null) {
         this.panel.dispose();
         this.panel = null;
      }

      if (this.widgets != null) {
         // Widgets are released from last to first. Every slot is nulled, including empty ones,
         // before the array itself is dropped.
         for(int i = this.widgets.length - 1; i >= 0; --i) {
            if (this.widgets[i] != null) {
               this.widgets[i].release();
            }

            this.widgets[i] = null;
         }

         this.widgets = null;
      }

      // For these screens, levels is read in parallel with zones: a positive entry at index i
      // clears the unlock notice of zone i. levels must be non-null here and no longer than zones.
      if (this.screenId == 20 || this.screenId == 21 || this.screenId == 22 || this.screenId == 24 || this.screenId == 27 || this.screenId == 83 || this.screenId == 30 || this.screenId == 31) {
         for(int i = 0; i < this.levels.length; ++i) {
            if (this.levels[i] > 0) {
               this.gameData.zones[i].unlockNotice = false;
            }
         }
      }

      // Row i of dirtyCells maps to zone i, and column j to that zone's cellNotices[j]. Only true
      // cells clear a notice.
      if (this.dirtyCells != null) {
         for(int i = 0; i < this.dirtyCells.length; ++i) {
            for(int j = 0; j < this.dirtyCells[i].length; ++j) {
               if (this.dirtyCells[i][j]) {
                  this.gameData.zones[i].cellNotices[j] = false;
               }
            }
         }
      }

      if (this.screenId == 82) {
         for(int i = 0; i < this.levels.length; ++i) {
            if (this.levels[i] > 0) {
               this.gameData.upgrades[i].upgradeNotice = false;
            }
         }
      }

      if (this.screenId == 52) {
         // changedFlags must be non-null for every screen that reads it. Entry i marks element i
         // of the matching array, so its length must not exceed that array's.
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.shopItems[i].itemNotice = false;
            }
         }
      }

      if (this.screenId == 53) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.stockItems[i].stockNotice = false;
            }
         }
      }

      if (this.screenId == 54) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.eventItems[i].eventNotice = false;
            }
         }
      }

      if (this.screenId == 67) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.facilities[i].facilityNotice = false;
            }
         }
      }

      if (this.screenId == 68) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.services[i].serviceNotice = false;
            }
         }
      }

      if (this.screenId == 25) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.records[i].recordNotice = false;
            }
         }
      }

      if (this.screenId == 79) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.installations[i].installNotice = false;
            }
         }
      }

      if (this.screenId == 55) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.projects[i].projectNotice = false;
            }
         }
      }

      if (this.screenId == 69) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.staff[i].staffNotice = false;
            }
         }
      }

      // These screens clear the same upgrade notices as screen 82, but they are driven by
      // changedFlags rather than levels.
      if (this.screenId == 80 || this.screenId == 81) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.upgrades[i].upgradeNotice = false;
            }
         }
      }

      if (this.screenId == 62) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.orgItems[i].purchaseNotice = false;
            }
         }
      }

      if (this.screenId == 65 || this.screenId == 66 || this.screenId == 95) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.workRequests[i].requestNotice = false;
            }
         }
      }

      if (this.screenId == 89) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.landProducts[i].productNotice = false;
            }
         }
      }

      // Screen 71 ignores the per-form flags. It clears the option notice of every unlocked option
      // across all shop items.
      if (this.screenId == 71) {
         for(int i = 0; i < this.gameData.shopItems.length; ++i) {
            for(int j = 0; j < this.gameData.shopItems[i].optionNotices.length; ++j) {
               if (this.gameData.shopItems[i].optionUnlocked[j]) {
                  this.gameData.shopItems[i].optionNotices[j] = false;
               }
            }
         }
      }

      // These screens share the facility notices with screen 67.
      if (this.screenId == 59 || this.screenId == 57) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.facilities[i].facilityNotice = false;
            }
         }
      }

      // pendingBuilding is not cleared here, so every call to isReady places it again. Slots 6 and
      // 7 of status.values are written before placeBuilding so that the call sees this building's
      // level and a reset value of -1.
      if (this.pendingBuilding != null) {
         this.gameData.status.values[6] = this.pendingBuilding.level;
         this.gameData.status.values[7] = -1;
         this.gameData.placeBuilding(this.pendingBuilding.footprint, true, this.pendingBuilding.label, this.pendingBuilding.params, this.pendingBuilding.originX);
      }

      return true;
   }

   public final boolean isRepeating() {
      // Column 3 of the screenId row in formSpecs is a flag that counts as set only when it equals
      // 1. screenId must be a valid row index.
      return formSpecs[this.screenId][3] == 1;
   }

   public final boolean isExclusive() {
      // Column 4 is read the same way.
      return formSpecs[this.screenId][4] == 1;
   }

   @Override
   public final String toString() {
      return "SubForm:" + this.screenId;
   }
}
