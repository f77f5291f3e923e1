package ralrarex.android.ui;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import ralrarex.android.util.ObjectList;
import ralrarex.android.util.StreamUtil;

/**
 * One sound, played through a MediaPlayer. kind picks the volume channel of SoundPlayer (0 music,
 * 1 effects); priority decides which clip may take a busy slot. getState is 2 while the clip
 * plays and 0 otherwise. A clip whose data cannot be read stays silent.
 */
public class SoundClip {

	public static final ObjectList instances = new ObjectList();

	final int id;
	int kind;
	int priority;
	private MediaPlayer player;
	private boolean playing;

	/**
	 * Loads the sound from the bundled resource (a classpath name such as "/se3.wav") for sound id
	 * id.
	 */
	public SoundClip(int id, String resource, int kind, int priority) {
		this.id = id;
		this.kind = kind;
		this.priority = priority;
		instances.add(this);
		try {
			InputStream in = SoundClip.class.getResourceAsStream(resource);
			if (in == null) {
				return;
			}
			byte[] data = StreamUtil.readToEnd(in);
			in.close();
			File file = new File(IApplication.getInstance().getCacheDir(), "snd" + id);
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(file.getPath());
			mp.prepare();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer m) {
					playing = false;
				}
			});
			player = mp;
		}
		catch (Exception e) {
			player = null;
		}
	}

	/** Starts the clip from its current position at volume 0-255, or silent when muted. */
	public void play(int volume, boolean mute) {
		applyVolume(volume, mute);
		if (player != null) {
			player.start();
			playing = true;
		}
	}

	public void applyVolume(int volume, boolean mute) {
		if (player != null) {
			float v = mute ? 0 : Math.max(0, Math.min(255, volume)) / 255.0F;
			player.setVolume(v, v);
		}
	}

	/** Stops the clip and rewinds it. */
	public void stop() {
		playing = false;
		if (player != null && player.isPlaying()) {
			player.pause();
			player.seekTo(0);
		}
	}

	/** Playback mode: 0 plays the clip once, any other value repeats it until stopped. */
	public void setMode(int mode) {
		if (player != null) {
			player.setLooping(mode != 0);
		}
	}

	public int getState() {
		return playing ? 2 : 0;
	}

	public void setPosition(int ms) {
		if (player != null) {
			player.seekTo(ms);
		}
	}
}
