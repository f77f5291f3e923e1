/*
 * A lazily created singleton that plays SoundClip instances in four slots, with one volume and one
 * mute flag for each clip kind (0 and 1). playSample finds a clip by id, gives it a slot from
 * findFreeSlot, registers it and starts it. setVolume and setMute push the new level to the
 * registered clips of that kind. update frees slots whose clip is no longer in state 2. suspend
 * snapshots the registered clips and stops every clip; resume replays the snapshot once input is
 * unlocked and the app is active.
 */
package ralrarex.android.ui;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import ralrarex.android.util.ObjectList;

public class SoundPlayer extends BroadcastReceiver {
    private static SoundPlayer instance = null;
    /**
     * Indexed by clip kind. Only 0 and 1 are valid, so any other kind passed in or carried by a
     * clip throws ArrayIndexOutOfBoundsException.
     */
    private int[] volumes = new int[2];
    private boolean[] mutes = new boolean[2];
    
    private ObjectList registered = null;
    
    private boolean silenced = false;
    private boolean suspended;
    
    private SoundClip[] deferredSounds;
    /**
     * playSample clears a clip's old slots before placing it, so a clip it plays holds a single
     * slot.
     */
    private SoundClip[] channels;
    
    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    private SoundPlayer() {
        this.registered = new ObjectList();
        this.volumes[0] = 127;
        this.volumes[1] = 127;
        this.mutes[0] = false;
        this.mutes[1] = false;
        this.channels = new SoundClip[4];
        IApplication app = IApplication.getInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // IApplication.getInstance() must be ready before the first getInstance call, because the
        // constructor registers for ringer-mode broadcasts through it.
        app.registerReceiver(this, filter);

        silenced = false;
    }
    
    public final void setVolume(int i, int volume) {
        volumes[i] = volume;
        for (int j = 0; j < registered.size; j++) {
            SoundClip sound = (SoundClip)registered.items[j];
            if (i == sound.kind) {
                sound.applyVolume(volumes[i], mutes[i]);
            }
        }
    }
    
    /**
     * The music level (0-255) now set.
     */
    public final int getVolume() {
        return volumes[0];
    }

    public static void stop(SoundClip channel) {
        channel.stop();
    }
    
    public final void setMute(int i, boolean mute) {
        mutes[i] = mute;
        for (int j = 0; j < registered.size; j++) {
            SoundClip sound = (SoundClip)registered.items[j];
            if (i == sound.kind) {
                sound.applyVolume(volumes[i], mutes[i]);
            }
        }
    }
    
    protected final void clearSlotsOf(SoundClip channel) {
        for (int i = 0; i < channels.length; i++) {
            if (channels[i] == channel) {
                clearSlot(i);
            }
        }
    }

    /**
     * Returns the first empty slot. If all slots are full, it returns the first slot whose clip
     * has the lowest priority from 0 up to the requested one, so a sound only displaces clips of
     * equal or lower priority. For example, slot priorities 3,1,2,1 with request 2 give slot 1,
     * while request 0 gives -1.
     */
    protected final int findFreeSlot(int priority) {
        for (int i = 0; i < channels.length; i++) {
            if (channels[i] == null) {
                return i;
            }
        }

        for (int level = 0; level <= priority; level++) {
            for (int i = 0; i < channels.length; i++) {
                // No null check is needed here, because the first loop already returned on any
                // empty slot.
                if (channels[i].priority == level) {
                    return i;
                }
            }
        }

        return -1;
    }

    protected final void setChannel(int slot, SoundClip channel) {
        if (channels[slot] != null) {
            clearSlot(slot);
        }
        channels[slot] = channel;
    }

    protected final void register(SoundClip channel) {
        if (!registered.contains(channel)) {
            registered.add(channel);
        }
    }

    public final void reapplyLevels() {
        setVolume(0, volumes[0]);
        setMute(0, mutes[0]);
        setVolume(1, volumes[1]);
        setMute(1, mutes[1]);
    }

    protected final void clearSlot(int slot) {
        if (channels[slot] != null) {
            try {
                SoundClip sound = channels[slot];
                // The slot is emptied before stop is called, so a clip whose stop throws still
                // loses its slot; the exception is ignored.
                channels[slot] = null;
                sound.stop();
            } catch (Exception e) {
            }
        }
    }

    protected final void unregister(SoundClip sound) {
        this.registered.remove(sound);
    }

    public final void resume() {
        IApplication app = IApplication.getInstance();
        KeyguardManager keyguard = (KeyguardManager) app
                .getSystemService(Context.KEYGUARD_SERVICE);
        // If the keyguard blocks input or the app is inactive, suspended stays true and a later
        // call can retry. Deferred clips replay with their kind's current levels.
        if (!keyguard.inKeyguardRestrictedInputMode() && app.isActive()) {
            if (suspended) {
                suspended = false;

                if (deferredSounds != null) {
                    for (int i = 0; i < deferredSounds.length; i++) {
                        SoundClip sound = deferredSounds[i];
                        sound.play(volumes[sound.kind], mutes[sound.kind]);
                    }

                    deferredSounds = null;
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public final void applyLevels(SoundClip sound) {
        if (!silenced) {
            // Plays only while silenced is false.
            sound.play(volumes[sound.kind], mutes[sound.kind]);
        }
    }

    /**
     * Plays the clip made for sound id id in a free slot, with its kind's level; nothing happens
     * when no such clip exists or every slot is taken.
     */
    public final void playSample(int id) {
        for (int i = 0; i < SoundClip.instances.size; i++) {
            SoundClip sound = (SoundClip) SoundClip.instances.items[i];
            if (sound.id == id) {
                int slot = findFreeSlot(sound.priority);
                if (slot >= 0) {
                    // Only the first clip with a matching id is used. If the free slot is the
                    // clip's own slot, the clip is stopped here and then put straight back.
                    clearSlotsOf(sound);
                    setChannel(slot, sound);
                    register(sound);
                    applyLevels(sound);
                }
                return;
            }
        }
    }

    /**
     * Frees the slots of clips that have finished playing.
     */
    public static void update() {
        if (instance != null) {
            for (int i = 0; i < instance.channels.length; i++) {
                // Any state other than 2 frees the slot, and clearSlot also stops that clip.
                if (instance.channels[i] != null && instance.channels[i].getState() != 2) {
                    instance.clearSlot(i);
                }
            }
        }
    }

    public final void suspend() {
        if (!suspended) {
            suspended = true;

            // Starting from an empty array means resume never sees null after a suspend.
            deferredSounds = new SoundClip[0];

            if (registered != null) {
                deferredSounds = new SoundClip[registered.size];
                for (int i = 0; i < deferredSounds.length; i++) {
                    deferredSounds[i] = (SoundClip) registered.items[i];
                }
            }

            for (int i = 0; i < SoundClip.instances.size; i++) {
                SoundClip sound = (SoundClip) SoundClip.instances.items[i];
                try {
                    // Every clip instance is stopped, not only the registered ones. Each failure
                    // is ignored so that the rest still stop.
                    sound.stop();
                } catch (Exception e) {
                }
            }
        }
    }
}
