package base.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound resources through MIDP media players. A sound that cannot be made or played is
 * skipped, because play and stop run inside the frame.
 */
public class SoundPlayer {
	public static boolean enabled = false;
	private final String[] paths;
	private Player[] players;
	private Player current;

	public SoundPlayer(String[] paths) {
		this.paths = paths;
	}

	public void load(String filetype) {
		players = new Player[paths.length];
		for (int i = 0; i < paths.length; i++) {
			try {
				players[i] = Manager.createPlayer(getClass().getResourceAsStream(paths[i]), filetype);
				players[i].realize();
			} catch (Exception e) {
				players[i] = null;
			}
		}
	}

	/**
	 * duration is the loop count: the intro's 1000 repeats it, an effect's 1 plays it once.
	 */
	public void play(int soundId, int duration) {
		stop();
		if (!enabled || players[soundId] == null) {
			return;
		}
		try {
			current = players[soundId];
			current.setLoopCount(duration);
			current.start();
		} catch (Exception e) {
			current = null;
		}
	}

	public void stop() {
		try {
			if (current != null) {
				current.stop();
			}
		} catch (Exception e) {
		}
		current = null;
	}
}
