/*
 * Turns raw Android touch input into gesture events for rectangular hit regions and delivers them
 * once per frame to the subclass's onGesture. onTouchEvent converts each MotionEvent, and
 * processEvent records the last event, the first event since the previous frame and the spacing of
 * the first two pointers; events that arrive mid-frame are queued instead. A frame is
 * beginGestureFrame, then processRegion for each region, then endGestureFrame, which rebuilds the
 * pointer lists, adds exit and idle gestures, dispatches in order and replays the queue. Regions,
 * pointers and gesture events come from pools reused across frames, and positions map to model
 * space as (screen - origin) / (zoom / 100).
 */
package ralrarex.android.gesture;

import android.os.Build;
import android.view.MotionEvent;

import ralrarex.android.ui.Graphics;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.ObjectList;

public abstract class BaseGestureHandler {

    /**
     * Shared by every handler as the conversion buffer for onTouchEvent. processEvent copies it
     * into lastEvent, downEvent or a queue slot, so the next call may overwrite it.
     */
    private static TouchEvent tmpEvent = new TouchEvent();

    // pointers that pressed a region
    private ObjectList touchedPointers = new ObjectList();
    
    // pointers currently over a region
    private ObjectList currentPointers = new ObjectList();
    // pool of pointers ready to be re-used
    private ObjectList pointerPool = new ObjectList();

    // regions in current view
    private ObjectList activeRegions = new ObjectList();
    // pool of regions ready to be re-used
    private ObjectList regionPool = new ObjectList();

    /**
     * Gestures of the current frame in dispatch order. beginGestureFrame clears the list and
     * endGestureFrame drains it from the front.
     */
    private ObjectList gestures = new ObjectList();

    /**
     * True from beginGestureFrame until endGestureFrame has dispatched. While it is set,
     * processEvent stores events in queuedEvents instead of changing the frame's state.
     */
    private boolean queueing = false;
    /**
     * Grows by one slot whenever the queue is full and never shrinks. Each slot holds its own
     * TouchEvent so copyFrom has a target, and only the first queuedEventCount slots are live.
     */
    private TouchEvent[] queuedEvents = new TouchEvent[0];
    private int queuedEventCount = 0;

    /**
     * Set by onAttach and cleared by onDetach; addRegion creates no regions while it is false.
     */
    public boolean active;

    /**
     * Model-space position of the last touch, refreshed by beginGestureFrame. With origin 40 and
     * zoom 200, a screen x of 240 gives (240 - 40) / 2 = 100.
     */
    public int cellX;
    public int cellY;

    // last touch event received - action is reset to -1 after each frame
    private TouchEvent lastEvent = new TouchEvent();
    // first touch event received since the last frame - action is reset to -1 after each frame
    private TouchEvent downEvent = new TouchEvent();

    /**
     * Recomputed at the end of each frame that had an event: true while the last action was a
     * press or a move.
     */
    private boolean dragging;
    
    
    /**
     * Two-finger pinch tracking in processEvent and processRegion runs only on API level 7 or
     * higher.
     */
    private boolean supportsMultiTouch = Build.VERSION.SDK_INT >= 7;
    /**
     * Slot 0 serves every gesture type except the two pinch types, which use slot 1 so their
     * anchor arrays are allocated only once. gesturePoolUsed counts the objects handed out from
     * each pool this frame.
     */
    private ObjectList[] gesturePools = new ObjectList[]{ new ObjectList(), new ObjectList() };
    private int[] gesturePoolUsed = new int[2];
    /**
     * Gestures produced by processRegion for the current frame. beginGestureFrame creates this
     * list lazily, so it must run before processRegion or endGestureFrame.
     */
    private ObjectList pendingActions;
    
    private int[][] pointerSlots = {{0, 0, -1}, // x/y/id for pointer 0
            {0, 0, -1}};    // x/y/id for pointer 1
    /**
     * Sum of the changes in distance between the two tracked pointers, in screen pixels. For
     * example, pointers 100 px apart that move to 130 px add 30. It restarts when a pointer is
     * missing, on cancel or outside, and after a region receives a pinch drag.
     */
    private int accumulatedDelta;
    /**
     * Screen positions of both pointers at the moment the second one came down. A pinch only goes
     * to a region that contains both.
     */
    private int[][] anchorPoints = new int[2][2];
    /**
     * Set when the second pointer arrives, so the next pinch reported is preceded by PINCH_START.
     * Cleared after that, or at frame end when either slot is empty.
     */
    private boolean hasAnchor = false;

    protected BaseGestureHandler(){
    }

    public static void prepare(){
    	
    }
    
    /**
     * Add a region to be tracked for gestures. Returns null while the handler is not active.
     */
    public final HitRegion addRegion(int id, int x, int y, int width, int height, int cellY, RegionStyle style){
        if(!active) return null;
        HitRegion found = null;
        // The first pooled region not marked inUse is reset and reused; a new region is pooled
        // only when all are in use.
        for(int i = 0; i < regionPool.size; i++){
            if(!((HitRegion) regionPool.items[i]).inUse){
                found = (HitRegion) regionPool.items[i];
                found.reset();
                break;
            }
        }
        if(found == null){
            regionPool.add(found = new HitRegion());
        }
        found.owner = this;
        found.id = id;
        found.x = x;
        found.y = y;
        found.width = width;
        found.height = height;
        found.cellY = cellY;
        found.style = style;
        // The flag stays set even after clearActiveRegions empties the list, until onAttach
        // recomputes it, so addRegion will not hand this region out again before then.
        found.inUse = true;
        
        activeRegions.add(found);
        return found;
    }
    
    public final void clearActiveRegions(){
        // Only the list count is reset and the regions keep their inUse flags. addRegion therefore
        // keeps growing the pool until onAttach frees the regions that are no longer listed.
        this.activeRegions.size = 0;
    }

    public final int getActiveRegionCount(){
        return this.activeRegions.size;
    }
    
    public final HitRegion getActiveRegion(int index){
        // The index is not checked against getActiveRegionCount. After beginGestureFrame the list
        // is ordered by ascending zOrder.
        return (HitRegion) this.activeRegions.items[index];
    }

    public final HitRegion getRegionById(int id){
        // Returns the first match in list order, or null when no active region has that id.
        for(int i = 0; i < activeRegions.size; i++){
            HitRegion region = (HitRegion) activeRegions.items[i];
            if(region.id == id) return region;
        }
        return null;
    }

    /**
     * Find a gesture of the current frame by region key; a type of -1 matches any type.
     */
    protected final GestureEvent findGesture(long regionKey, int type){
        // Only gestures still waiting in the list are searched. endGestureFrame removes each
        // gesture before passing it to onGesture, so during dispatch only later gestures of the
        // frame can be found.
        for(int i = 0; i < gestures.size; i++){
            GestureEvent gesture = (GestureEvent) gestures.items[i];
            if(gesture.region.key() == regionKey && (type == -1 || gesture.type == type)) return gesture;
        }
        return null;
    }

    /**
     * Find a gesture of the current frame by region id; a type of -1 matches any type.
     */
    protected final GestureEvent findGestureById(int id, int type){
        // Same search as findGesture, but compares the region id instead of the combined key.
        for(int i = 0; i < gestures.size; i++){
            GestureEvent gesture = (GestureEvent) gestures.items[i];
            if(gesture.region.id == id && (type == -1 || gesture.type == type)) return gesture;
        }
        return null;
    }

    /**
     * Start processing updates to positions etc based on last known touch events. Should be
     * called each update and before any calls to {@link #processRegion(HitRegion)}.
     */
    protected final void beginGestureFrame(){
        // Set first so that touches arriving during the frame are queued rather than overwriting
        // lastEvent and downEvent mid-frame.
        queueing = true;
        // Scale factor from the zoom percentage: 100 maps screen pixels one to one, and 200 halves
        // every distance.
        double p = zoom / 100.0F;
        // clear the list of gesture events from last update burst
        gestures.size = 0;
        // Resetting the counters hands last frame's gesture objects out again, so a GestureEvent
        // must not be kept past the frame it was delivered in.
        for(int i = 0; i < gesturePoolUsed.length; i++) gesturePoolUsed[i] = 0;
        
        // drop pointers from a list if none of the active regions is tracked in it
        for(int i = 0; i < 2; i++){
            // Pass 0 checks touched pointers and pass 1 checks current pointers. Each dropped
            // pointer first produces an OOR gesture for its region. Iterating backwards keeps
            // removeAt from skipping entries.
            ObjectList pointers = i == 0 ? this.touchedPointers : this.currentPointers;
            for(int j = pointers.size - 1; j >= 0; j--){
                boolean found = false;
                for(int k = 0; k < this.activeRegions.size; k++){
                    if(((PointerState) pointers.items[j]).id == ((HitRegion) this.activeRegions.items[k]).key()){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    this.gestures.add(obtainGesture(OOR, ((PointerState) pointers.items[j]).region));
                    pointers.removeAt(j);
                }
            }
        }

        // sort active regions by z order
        for(int i = 0; i < this.activeRegions.size - 1; i++){
            for(int j = this.activeRegions.size - 1; j > i; j--){
                HitRegion a = (HitRegion) this.activeRegions.items[j-1];
                HitRegion b = (HitRegion) this.activeRegions.items[j];
                int ao = a.zOrder(); int bo = b.zOrder();
                if(ao > bo){
                    this.activeRegions.items[j] = a;
                    this.activeRegions.items[j - 1] = b;
                }
            }
        }

        // save the current touch position
        if(!lastEvent.isEmpty()){
            // The cast truncates toward zero after the origin and zoom are removed, the same
            // mapping that processRegion uses.
            this.cellX = (int) ((this.lastEvent.x - this.originX) / p);
            this.cellY = (int) ((this.lastEvent.y - this.originY) / p);
        }
        if(this.pendingActions == null) this.pendingActions = new ObjectList();
        // Emptied each frame; processRegion appends to it and endGestureFrame moves its contents
        // into gestures.
        this.pendingActions.size = 0;
    }
    
    /**
     * Activates the handler and marks the regions that are still active or referenced by pointers as in use.
     */
    public void onAttach(Graphics g){
        // set all regions to deactivated 
        for(int i = 0; i < this.regionPool.size; i++){
            ((HitRegion) this.regionPool.items[i]).inUse = false;
        }
        
        // After every pooled region was marked free, each region still listed as active is marked
        // in use again and its style is flagged dirty.
        for(int j = 0; j < this.activeRegions.size; j++){
            HitRegion r = (HitRegion) this.activeRegions.items[j];
            r.inUse = true;
            if(r.style != null){
                r.style.dirty = true;
            }

        }
        
        // keep regions referenced by pointers
        for(int i = 0; i < this.touchedPointers.size; i++){
            // Regions still referenced by a pressed or current pointer are kept in use too, so
            // addRegion cannot recycle a region that pointer state still points at.
            HitRegion r = ((PointerState) this.touchedPointers.items[i]).region;
            if(r != null){
                r.inUse = true;
                if(r.style != null){
                    r.style.dirty = true;
                }
                
            }
        }
        
        for(int i = 0; i < this.currentPointers.size; i++){
            HitRegion r = ((PointerState) this.currentPointers.items[i]).region;
            if(r != null){
                r.inUse = true;
                if(r.style != null){
                    r.style.dirty = true;
                }
            }
        }
          
        // addRegion accepts regions only from this point on.
        this.active = true;
    }

    /**
     * End processing start in previous call to {@link #beginGestureFrame()}, and fire any generated gestures.
     */
    protected void endGestureFrame(){
        // Same scale factor as in beginGestureFrame.
        double p = zoom / 100.0F;
        // Gestures before this index are the OOR gestures from beginGestureFrame; the idle
        // insertion below only looks past them.
        int initialGestureCount = this.gestures.size;
        
        if(!lastEvent.isEmpty()){
            int cx = (int) ((this.lastEvent.x - originX) / p);
            int cy = (int) ((this.lastEvent.y - originY) / p);
            
            // fire exit events for current pointers whose last event didn't keep them on their region
            for(int i = this.currentPointers.size - 1; i >= 0; i--){
                PointerState pointer = (PointerState) this.currentPointers.items[i];
                
                // Finds where this pointer's exit belongs: after the last pending gesture for its
                // region key, or at the end when there is none. If that last gesture reports
                // isFinished(), index becomes -1 and the pointer is skipped.
                int index = this.pendingActions.size;
                for(int j = 0; j < this.pendingActions.size; j++){
                    GestureEvent e = (GestureEvent) this.pendingActions.items[j];
                    if(e.region.key() != pointer.id) continue;
                    if(e.isFinished()){
                        index = -1;
                    } else {
                        index = j + 1;
                    }
                }
                
                if(index == -1) continue;
                
                int pointerCellX = pointer.cellX;
                int pointerCellY = pointer.cellY;

                // Looks up the active region whose id equals the pointer's cellX and whose cellY
                // equals the pointer's cellY. When none matches, no exit is generated.
                HitRegion currentRegion = null;
                for(int j = 0; j < this.activeRegions.size; j++){
                    HitRegion test = (HitRegion) this.activeRegions.items[j];
                    if(test.id == pointerCellX && test.cellY == pointerCellY){
                        currentRegion = (HitRegion) this.activeRegions.items[j];
                        break;
                    }
                }
                if(currentRegion != null){
                    // EXIT goes in at the computed index, and TOUCH_END goes right after it when
                    // the region was also pressed.
                    this.pendingActions.insert(obtainGesture(EXIT, currentRegion), index);
                    if(hasPointer(this.touchedPointers, currentRegion.key())){
                        this.pendingActions.insert(obtainGesture(TOUCH_END, currentRegion), index + 1);
                    }
                }
            }

            // we repopulate the current pointers list - so just clear it
            currentPointers.size = 0;
            
            // add regions that are considered under the pointer
            for(int j = 0; j < this.activeRegions.size; j++){
                HitRegion reg = (HitRegion) this.activeRegions.items[j];

                // A region becomes current again only if one of its pending gestures reports
                // isFinished(). Its new pointer sits at the last event's model position.
                boolean pending = false;
                for(int k = this.pendingActions.size - 1; k >= 0; k--){
                    GestureEvent e = (GestureEvent) this.pendingActions.items[k];
                    if(e.region == reg && e.isFinished()) pending = true;
                }
                if(pending){
                    this.currentPointers.add(obtainPointer(reg.key(), cx, cy, reg));
                }
            }
            // clear any 'touched' pointers that are no longer current
            for(int j = this.touchedPointers.size - 1; j >= 0; j--){
                PointerState p1 = (PointerState) this.touchedPointers.items[j];
                boolean found = false;
                for(int k = 0; k < this.currentPointers.size; k++){
                    PointerState p2 = (PointerState) this.currentPointers.items[k];
                    if(p1.id == p2.id){
                        found = true;
                        break;
                    }
                }
                if(!found) this.touchedPointers.removeAt(j);
            }

            // A pinch start stays pending only while both slots hold a pointer.
            if(pointerSlots[0][2] == -1 || pointerSlots[1][2] == -1) this.hasAnchor = false;
            
            // Pending gestures are appended after the OOR gestures already in the list.
            for(int i = 0; i < this.pendingActions.size; i++){
                this.gestures.add(this.pendingActions.items[i]);
            }

            // Any other action, such as a release or a cancel, ends the drag and forgets all
            // pointers, so the next press starts fresh.
            dragging = this.lastEvent.action == MotionEvent.ACTION_DOWN || this.lastEvent.action == MotionEvent.ACTION_MOVE;
            if(!dragging){
                this.currentPointers.size = 0;
                this.touchedPointers.size = 0;
            }
        }
        
        // add an idle gesture for each current pointer
        for(int i = 0; i < this.currentPointers.size; i++){
            PointerState current = (PointerState) this.currentPointers.items[i];
            // Each idle gesture goes right after the first gesture past the OOR block that reports
            // isFinished(), or at the end of the list when none does.
            int index = -1;
            for(int j = initialGestureCount; j < this.gestures.size; j++){
                GestureEvent e = (GestureEvent) this.gestures.items[j];
                if(e.isFinished()){
                    index = j + 1;
                    break;
                }
            }
            if(index == -1) index = this.gestures.size; 
            this.gestures.insert(obtainGesture(IDLE, current.region), index);
        }

        if(!lastEvent.isEmpty()){
            // Every gesture except OOR is stamped with the last event's model position; OOR
            // gestures keep their own values.
            int cx = (int) ((this.lastEvent.x - originX) / p);
            int cy = (int) ((this.lastEvent.y - originY) / p);
            for(int i = 0; i < this.gestures.size; i++){
                GestureEvent gesture = (GestureEvent) gestures.items[i];
                if(gesture.type != OOR){
                    gesture.x = cx;
                    gesture.y = cy;
                }
            }
        }

        // Each gesture is removed before onGesture runs, so lookups from inside the handler only
        // see the gestures still waiting.
        while(this.gestures.size > 0){
            GestureEvent gesture = (GestureEvent) this.gestures.items[0];
            this.gestures.removeAt(0);
            onGesture(gesture);
        }
        
        // After this, lastEvent.action no longer matches any action processRegion handles until a
        // new event is copied in.
        downEvent.action = -1;
        lastEvent.action = -1;

        // process the events queued while this frame was running
        queueing = false;
        // Queueing is already off, so replayed events update lastEvent directly. With several
        // queued events, each overwrites lastEvent, and only the last one's action reaches the
        // next frame.
        for(int i = 0; i < queuedEventCount; i++){
            processEvent(queuedEvents[i]);
        }
        queuedEventCount = 0;
    }
    
    private PointerState obtainPointer(long regionKey, float x, float y, HitRegion region){
        // re-use a pooled pointer that is in neither list if we've got one
        PointerState found = null;
        // A pooled pointer is free when it is in neither list. The scan leaves found null when
        // every pooled pointer is in use.
        for(int i = 0; i < this.pointerPool.size; i++){
            found = (PointerState) this.pointerPool.items[i];
            if(!this.touchedPointers.contains(found) && !this.currentPointers.contains(found)){
                break;
            }
            found = null;
        }
        if(found == null) this.pointerPool.add(found = new PointerState(this, (byte) 0));

        // The region key is split into two ints that become cellX and cellY; hasDownPointer and
        // endGestureFrame match pointers by these parts.
        int[] splits = BitUtil.splitLong(regionKey);
        
        found.id = regionKey;
        found.x = x;
        found.y = y;
        found.cellX = splits[0];
        found.cellY = splits[1];
        // The anchor starts at the press position. DRAG_STEP advances it by whole cells so partial
        // movement carries over.
        found.anchorX = x;
        found.anchorY = y;
        found.region = region;
        
        return found;
    }
    
    /**
     * Take a gesture event from the pools (pinch gestures use their own pool) and initialise it.
     */
    private GestureEvent obtainGesture(int gesture, HitRegion region){
        // Pinch gestures are drawn from the second pool.
        int index = 0;
        if(gesture == PINCH_DRAG || gesture == PINCH_START){
            index = 1;
        }
        // When every object in the pool has been handed out this frame, one new object is added.
        // For example, the third DOWN in a frame with a pool of two grows it to three.
        if(this.gesturePoolUsed[index] >= this.gesturePools[index].size){
            this.gesturePools[index].add(new GestureEvent());
        }
        GestureEvent found = (GestureEvent) this.gesturePools[index].items[this.gesturePoolUsed[index]++];
        // Anchor arrays are allocated on first use and kept across resets.
        if(index == 1 && found.startAnchors == null){
            found.startAnchors = new int[2][2];
            found.endAnchors = new int[2][2];
        }
        found.reset();
        found.type = gesture;
        found.region = region;
        return found;
    }
    
    
    /**
     * Handle a motion event (update current state), or queue it while a frame is being processed.
     */
    private synchronized void processEvent(TouchEvent event){
        // During a frame the event is copied into the next queue slot; between frames it updates
        // state directly.
        if(this.queueing){
            if(this.queuedEventCount >= this.queuedEvents.length){
                TouchEvent[] events = new TouchEvent[this.queuedEvents.length + 1];
                System.arraycopy(this.queuedEvents, 0, events, 0, this.queuedEvents.length);
                events[events.length - 1] = new TouchEvent();
                this.queuedEvents = events;
            }
            this.queuedEvents[this.queuedEventCount].copyFrom(event);
            this.queuedEventCount++;
        } else {
            // downEvent keeps the first event since it was last cleared, while lastEvent takes
            // every event.
            if(this.downEvent.isEmpty()) this.downEvent.copyFrom(event);
            // save off the 'raw' event (without zoom / translation applied)
            this.lastEvent.copyFrom(event);
            if(supportsMultiTouch){
                int action = event.action;
                // Cancel or outside empties both pointer slots and ends any pinch in progress.
                if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE){
                    pointerSlots[0][2] = -1;
                    pointerSlots[1][2] = -1;
                    accumulatedDelta = 0;
                } else {
                    int dx; int dy;
                    // Distance between the two slots before this event, or -1 unless both held a
                    // pointer. Slots at (0,0) and (30,40) give 50.
                    int distanceStart = (pointerSlots[0][2] != -1 && pointerSlots[1][2] != -1) ? (int) Math.sqrt((dx = pointerSlots[1][0] - pointerSlots[0][0]) * dx + (dy = pointerSlots[1][1] - pointerSlots[0][1]) * dy) : -1;
                    pointerSlots[0][2] = -1;
                    pointerSlots[1][2] = -1;
                    // Slots are refilled from the event. Only pointer ids 0 and 1 are tracked, and
                    // each is skipped when the action has all bits of its up flag set
                    // (ACTION_POINTER_UP for id 0, ACTION_POINTER_2_UP for id 1), so a lifted
                    // finger leaves its slot at -1.
                    for(int i = 0; i < event.pointerCount; i++){
                        int id = event.pointerIndices[i];
                        if(id >= 2) continue;
                        if(id != 0 || (action & MotionEvent.ACTION_POINTER_UP) != MotionEvent.ACTION_POINTER_UP){
                            if(id != 1 || (action & MotionEvent.ACTION_POINTER_2_UP) != MotionEvent.ACTION_POINTER_2_UP){
                                pointerSlots[i][0] = (int) event.pointerCoords[i * 2 + 0];
                                // touchYOffset shifts only these multi-touch positions, not
                                // lastEvent.
                                pointerSlots[i][1] = (int) event.pointerCoords[i * 2 + 1] + this.touchYOffset;
                                pointerSlots[i][2] = id;
                            }
                        }
                    }
                    int distanceEnd = (pointerSlots[0][2] != -1 && pointerSlots[1][2] != -1) ? (int) Math.sqrt((dx = pointerSlots[1][0] - pointerSlots[0][0]) * dx + (dy = pointerSlots[1][1] - pointerSlots[0][1]) * dy) : -1;
                    // The second pointer has just arrived, so both current positions become the
                    // pinch anchors.
                    if(distanceStart == -1 && distanceEnd != -1){
                        // start of resize
                        anchorPoints[0][0] = pointerSlots[0][0];
                        anchorPoints[0][1] = pointerSlots[0][1];
                        anchorPoints[1][0] = pointerSlots[1][0];
                        anchorPoints[1][1] = pointerSlots[1][1];
                        hasAnchor = true; 
                    }
                    // While two pointers stay down, each change in their distance accumulates; 50
                    // followed by 62 adds 12. Otherwise the sum restarts at zero.
                    if(distanceStart != -1 && distanceEnd != -1){
                        accumulatedDelta += distanceEnd - distanceStart;
                    } else {
                        accumulatedDelta = 0;
                    }
                }
            }
        }
    }

    /**
     * Check if a current pointer is tracked for the specified region key parts.
     */
    public final boolean isPointerAt(int x, int y){
        // Builds the region key from the two parts with BitUtil.toLong and checks it against the
        // current pointers.
        return hasPointer(this.currentPointers, BitUtil.toLong(x, y));
    }

    /**
     * Check if a touched pointer is tracked for the specified region key parts.
     */
    public final boolean hasGestureAt(int x, int y){
        return hasPointer(this.touchedPointers, BitUtil.toLong(x, y));
    }
    
    /**
     * Process the last touch event against the region and queue the resulting gestures.
     * 
     * @return false if the region was not hit, otherwise true unless the region consumes the event
     */
    protected final boolean processRegion(HitRegion r){
        // There is nothing to test until an event has been recorded.
        if(lastEvent.isEmpty()) return false;

        double p = zoom / 100.0F;

        // model positions are the touch positions with zoom / translation removed
        int modelX = (int) ((this.lastEvent.x - originX) / p);
        int modelY = (int) ((this.lastEvent.y - originY) / p);
        
        // The first event since the last frame, mapped to model space the same way as the last
        // event.
        int modelOriginX = (int) ((downEvent.x - originX) / p);
        int modelOriginY = (int) ((downEvent.y - originY) / p);
        
        int action = this.lastEvent.action;

        RegionStyle style = r.style;
        
        // check if hit point is contained by region
        boolean modelHit = containsPoint(modelX, modelY, r.x, r.y, r.width, r.height);

        // shortcut if region doesn't contain point anyway
        if(!modelHit) return false;

        // Whether the first event also fell inside this region; used below to recover presses that
        // began here but were never tracked.
        boolean originHit = containsPoint(modelOriginX, modelOriginY, r.x, r.y, r.width, r.height);
        // Current means the region was under the pointer at the end of the previous frame; touched
        // means it was pressed.
        boolean hasTrackingRegion = hasPointer(this.currentPointers, r.key());
        int pointerIndex = indexOfPointer(this.touchedPointers, r.key());
        indexOfPointer(this.currentPointers, r.key());

        // Gestures for this region are added from this index on; the pinch insertion below
        // searches from here.
        int size = this.pendingActions.size;

        switch(action){
            case MotionEvent.ACTION_DOWN:    
                // A press on a region that no pointer is over enters it, and presses it unless it
                // is already pressed.
                if(!hasTrackingRegion){
                    pendingActions.add(obtainGesture(ENTER, r));
                    if(pointerIndex == -1){
                        pendingActions.add(obtainGesture(DOWN, r));

                        // add to touched
                        touchedPointers.add(obtainPointer(r.key(), modelX, modelY, r));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(hasTrackingRegion){
                    // A release over a current region clicks only if the region was also pressed,
                    // then always ends with UP.
                    if(pointerIndex != -1){
                        pendingActions.add(obtainGesture(CLICK, r));
                    }
                    pendingActions.add(obtainGesture(UP, r));
                    break;
                }
                // Requires the recorded first event to be a press that landed inside this region.
                if(originHit && downEvent.action == MotionEvent.ACTION_DOWN){
                    // touch started inside the region but was never tracked - fire the whole sequence
                    pendingActions.add(obtainGesture(DOWN, r));
                    pendingActions.add(obtainGesture(CLICK, r));
                    pendingActions.add(obtainGesture(UP, r));
                    pendingActions.add(obtainGesture(EXIT, r));
                    pendingActions.add(obtainGesture(TOUCH_END, r));
                    break;
                }
                // A release that slides in from elsewhere enters, releases and leaves without a
                // click.
                pendingActions.add(obtainGesture(ENTER, r));
                pendingActions.add(obtainGesture(UP, r));
                pendingActions.add(obtainGesture(EXIT, r));
                break;
            case MotionEvent.ACTION_MOVE: // drag
                if(hasTrackingRegion){
                    if(pointerIndex != -1){
                        PointerState current = (PointerState) touchedPointers.items[pointerIndex];
                        int mx = 0; int my = 0;

                        // With a cell size set, movement is counted in whole cells since the
                        // anchor, truncated toward zero. With cellWidth 20, anchor 100 and modelX
                        // 145, deltaX is 45 and mx is 2.
                        if(style != null && (style.cellWidth > 0 || style.cellHeight > 0)){
                            float deltaX = modelX - current.anchorX;
                            float deltaY = modelY - current.anchorY;
                            // number of whole cells moved since the anchor
                            if(style.cellWidth > 0) mx = (int) (deltaX / style.cellWidth);
                            if(style.cellHeight > 0) my = (int) (deltaY / style.cellHeight);

                        }
                        // mx and my can only be nonzero when style is non-null.
                        if(mx != 0 || my != 0){
                            GestureEvent gesture = obtainGesture(DRAG_STEP, r);
                            gesture.dx = mx;
                            gesture.dy = my;
                            pendingActions.add(gesture);

                            // Continuing the example, the anchor moves to 140, so the leftover 5
                            // pixels count toward the next step.
                            current.anchorX += mx * style.cellWidth;
                            current.anchorY += my * style.cellHeight;
                        } else {
                            // layout holds the grid's x, y, width, height, column count and row
                            // count, with an optional merge start and merge count at 6 and 7. The
                            // width must be at least the column count so that the integer cell
                            // width is not zero.
                            if(style != null && style.layout != null){
                                // map the position to a cell of the style's layout grid
                                GestureEvent gesture = obtainGesture(CELL_SELECT, r);
                                if(style.layout[4] > 1){
                                    // With layout x 0, width 300 and 3 columns, cells are 100
                                    // wide, so modelX 250 selects column 2.
                                    gesture.dx = (modelX - style.layout[0]) / (style.layout[2] / style.layout[4]);
                                }
                                if(style.layout[5] > 1){
                                    gesture.dy = (modelY - style.layout[1]) / (style.layout[3] / style.layout[5]);
                                }
                                // Cells from mergeStart to mergeStart + mergeCount - 1 act as one.
                                // With start 1 and count 2, column 2 maps to 1 and column 3 maps
                                // to 2; rows follow the same rule.
                                if(7 < style.layout.length){
                                    int mergeStart = style.layout[6];
                                    int mergeCount = style.layout[7];
                                    if(mergeStart < gesture.dx && gesture.dx < mergeStart + mergeCount){
                                        gesture.dx = mergeStart;
                                    } else if(mergeStart + mergeCount <= gesture.dx){
                                        gesture.dx -= mergeCount - 1;
                                    }
                                    if(mergeStart < gesture.dy && gesture.dy < mergeStart + mergeCount){
                                        gesture.dy = mergeStart;
                                    } else if(mergeStart + mergeCount <= gesture.dy){
                                        gesture.dy -= mergeCount - 1;
                                    }
                                }
                                // The result is clamped to the grid, so points past the layout
                                // select the nearest edge cell.
                                if(gesture.dx >= style.layout[4]){
                                    gesture.dx = style.layout[4] - 1;
                                }
                                if(gesture.dx < 0){
                                    gesture.dx = 0;
                                }
                                if(gesture.dy >= style.layout[5]){
                                    gesture.dy = style.layout[5] - 1;
                                }
                                if(gesture.dy < 0){
                                    gesture.dy = 0;
                                }
                                pendingActions.add(gesture);
                            } else {
                                // The offset is measured from the position stored when the pointer
                                // was obtained, so it is the total movement since the press, not
                                // since the last move.
                                GestureEvent gesture = obtainGesture(DRAG, r);
                                gesture.dx = (int) (modelX - current.x);
                                gesture.dy = (int) (modelY - current.y);
                                pendingActions.add(gesture);
                            }
                        }
                    } else {
                        // The region is current but not pressed: the pointer is over it without
                        // holding it.
                        pendingActions.add(obtainGesture(HOVER, r));
                    }
                } else {
                    // The pointer has moved onto a region it was not over before.
                    pendingActions.add(obtainGesture(ENTER, r));
                    // create 'fake' press and drag since the touch started inside the region but wasn't tracked
                    if(originHit && downEvent.action == MotionEvent.ACTION_DOWN){
                        pendingActions.add(obtainGesture(DOWN, r));
                        GestureEvent gesture = obtainGesture(DRAG, r);
                        // The offset covers the whole movement from the recorded first event.
                        gesture.dx = modelX - modelOriginX;
                        gesture.dy = modelY - modelOriginY;
                        pendingActions.add(gesture);
                        if(pointerIndex != -1){
                            touchedPointers.removeAt(pointerIndex);
                        }
                        // The touched pointer for this key is replaced by a new one anchored at
                        // the current position.
                        touchedPointers.add(obtainPointer(r.key(), modelX, modelY, r));
                    }
                }
                break;
            default:
                break;
        }

        if(supportsMultiTouch){
            // Dividing by the scale turns the screen-pixel sum into model units; 30 at zoom 150
            // gives 20.
            if((accumulatedDelta / p) != 0){
                int p0x = (int) ((anchorPoints[0][0] - originX) / p);
                int p0y = (int) ((anchorPoints[0][1] - originY) / p);
                int p1x = (int) ((anchorPoints[1][0] - originX) / p);
                int p1y = (int) ((anchorPoints[1][1] - originY) / p);
                // Both anchors are mapped to model space, and only a region containing both
                // starting finger positions receives the pinch.
                if(containsPoint(p0x, p0y, r.x, r.y, r.width, r.height) && containsPoint(p1x, p1y, r.x, r.y, r.width, r.height)){
                    int i = size;
                    // skip the gestures of this region that keep the pointer
                    while(i < pendingActions.size && ((GestureEvent) pendingActions.items[i]).isFinished()) i++;
                    // The first pinch after the second finger arrived is preceded by PINCH_START;
                    // clearing hasAnchor keeps it from repeating.
                    if(hasAnchor){
                        GestureEvent drag = obtainGesture(PINCH_START, r);
                        drag.zoomDelta = 0;
                        System.arraycopy(anchorPoints[0], 0, drag.startAnchors[0], 0, 2);
                        System.arraycopy(anchorPoints[1], 0, drag.startAnchors[1], 0, 2);
                        System.arraycopy(pointerSlots[0], 0, drag.startAnchors[0], 0, 2);
                        System.arraycopy(pointerSlots[1], 0, drag.startAnchors[1], 0, 2);
                        pendingActions.insert(drag, i);
                        i++;
                        hasAnchor = false;
                    }

                    GestureEvent drag = obtainGesture(PINCH_DRAG, r);
                    // zoomDelta carries the distance change in model units. startAnchors hold the
                    // screen positions where the second finger came down, and endAnchors hold the
                    // current screen positions.
                    drag.zoomDelta = (int) (accumulatedDelta / p);
                    System.arraycopy(anchorPoints[0], 0, drag.startAnchors[0], 0, 2);
                    System.arraycopy(anchorPoints[1], 0, drag.startAnchors[1], 0, 2);
                    System.arraycopy(pointerSlots[0], 0, drag.endAnchors[0], 0, 2);
                    System.arraycopy(pointerSlots[1], 0, drag.endAnchors[1], 0, 2);
                    pendingActions.insert(drag, i);

                    // Resetting here means only the first qualifying region processed after an
                    // event gets the delta.
                    accumulatedDelta = 0;
                }
            }
        }
        
        // A hit region reports true unless consumes(1) returns true for it.
        return !r.consumes(1);
    }
    
    /**
     * Queue or process the specified motion event.
     * 
     * @param event motion event
     */
    public final synchronized void onTouchEvent(android.view.MotionEvent event){
        // The shared buffer is filled and processed while this handler's lock is held.
        tmpEvent.fromMotionEvent(this, event);
        processEvent(tmpEvent);
    }

    public final synchronized void resetState(){
    }

    public final boolean isActive(){
        return active;
    }

    /**
     * Drops every tracked pointer, every pending or queued touch and the handler's presses, so a
     * task that starts or comes back on top does not act on a press made before.
     */
    public final synchronized void cancel(){
        // Only list counts are reset and the pools are kept, so their objects are reused later.
        touchedPointers.size = 0;
        currentPointers.size = 0;
        gestures.size = 0;
        if(pendingActions != null) pendingActions.size = 0;
        queuedEventCount = 0;
        downEvent.action = -1;
        lastEvent.action = -1;
        // The subclass reset runs after the base state has been cleared.
        onReset();
    }
    
    protected abstract void onGesture(GestureEvent event);

    public void onPause(){
    	
    }
    
    public void onResume(){
    	
    }
    
    /**
     * Deactivates the handler.
     */
    public void onDetach(Graphics g){
    
        // Region and pointer state are kept; addRegion returns null until onAttach runs again.
        this.active = false;
    }
    
    public void onStart(){
    }

    public abstract void onReset();
    
    public abstract void onRender(Graphics g);

    public final boolean hasDownPointer(int pointerIndex){
        // Matches a pressed pointer by the first part of its region key, not by an Android pointer
        // id.
        int index = -1;
        for(int i = 0; i < this.touchedPointers.size; i++){
            if(((PointerState) this.touchedPointers.items[i]).cellX == pointerIndex){
                index = i;
                break;
            }
        }
        return index != -1;
    }

    private static int indexOfPointer(ObjectList pointers, long pointerId){
        // Returns the index of the first pointer with that region key, or -1.
        int result = -1;
        for(int i = 0; i < pointers.size;i++){
            if(((PointerState) pointers.items[i]).id == pointerId){
                result = i;
                break;
            }
        }
        return result;
    }
    
    private static boolean hasPointer(ObjectList pointers, long pointerId){
        return indexOfPointer(pointers, pointerId) != -1;
    }
    
    private static boolean containsPoint(int x, int y, int x2, int y2, int w2, int h2){
        // Half-open bounds: a region at x 10 with width 5 covers x 10 to 14, unlike the inclusive
        // MathUtils.rectsIntersect.
        return x2 <= x && x < x2 + w2 && y2 <= y && y < y2 + h2;
    }

    public final void setZoom(int zoom){
        // The new percentage takes effect at the next mapping. Setting it between
        // beginGestureFrame and endGestureFrame changes the scale partway through a frame.
        this.zoom = zoom;
    }
    /**
     * Set the origin subtracted from touch positions.
     */
    public final void setOrigin(int x, int y){
        // The origin is in screen pixels and is subtracted before dividing by the zoom scale.
        this.originX = x;
        this.originY = y;
    }
    
    public final boolean isDragging(){
        return dragging;
    }

    public final void setTranslationY(int offset){
        this.translationY = offset;
    }
    
    public final void setTranslation(int offsetX, int offsetY){
        this.translationX = offsetX;
        this.translationY = offsetY;
    }
    
    public final int getZoom(){
        return this.zoom;
    }

    public final int getOriginX(){
        return originX;
    }

    public final int getOriginY(){
        return originY;
    }
    
    public final int getTranslationX(){
        return this.translationX;
    }
    
    public final int getTranslationY(){
        return this.translationY;
    }

    public abstract boolean shouldHandle();

    /** Width of the handler's area on the screen, in pixels. */
    public abstract int getWidth();

    /** Height of the handler's area on the screen, in pixels. */
    public abstract int getHeight();

    /**
     * 100 means no scaling. Every mapping divides by zoom / 100, so the value must not be 0.
     */
    protected int zoom = 100; // zoom in percent
    private int originX; // x subtracted from touch positions
    private int originY; // y subtracted from touch positions
    private int translationY;
    private int translationX;
    
    // vertical offset added to multi-touch pointer positions
    int touchYOffset = -18;

    
    
    /**
     * Gesture type codes stored in GestureEvent.type. PINCH_START and PINCH_DRAG are drawn from
     * the second pool, and OOR gestures keep their own position at dispatch.
     */
    private static final int DOWN = 0;
    private static final int UP = 1;
    private static final int ENTER = 2;
    private static final int EXIT = 3;
    private static final int HOVER = 4;
    private static final int CLICK = 5;
    private static final int TOUCH_END = 6;
    private static final int DRAG = 7;
    private static final int DRAG_STEP = 8;
    private static final int CELL_SELECT = 9;
    private static final int OOR = 10;
    private static final int PINCH_START = 11;
    private static final int PINCH_DRAG = 12;
    private static final int IDLE = 13;


}
