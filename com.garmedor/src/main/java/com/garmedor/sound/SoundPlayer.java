package com.garmedor.sound;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays one of the program's sounds, made as tones, in the background. Where the machine has no
 * sound output nothing is played and no error is raised.
 */
public class SoundPlayer {

	private static final Logger LOG = LoggerFactory.getLogger(SoundPlayer.class);

	/**
	 * The sounds of the program: each a sequence of tones (frequency in Hz, length in ms).
	 */
	public enum Sound {
		/** The chime when a comparison ends. */
		END_COMPARE(new int[][] { { 880, 140 }, { 1320, 260 } });

		private final int[][] tones;

		private Sound(int[][] tones) {
			this.tones = tones;
		}
	}

	private static final float RATE = 22050f;

	private final Sound sound;

	/**
	 * @param soundName the name of a {@link Sound}; an unknown name plays nothing
	 */
	public SoundPlayer(String soundName) {
		Sound found = null;
		for (Sound candidate : Sound.values())
			if (candidate.toString().equals(soundName))
				found = candidate;
		sound = found;
	}

	/**
	 * Starts playing the sound and returns at once.
	 */
	public void play() {
		if (sound == null)
			return;
		Thread player = new Thread(this::playNow, "SoundPlayer " + sound); //$NON-NLS-1$
		player.setDaemon(true);
		player.start();
	}

	private void playNow() {
		byte[] samples = synthesize(sound.tones);
		AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
		try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
			line.open(format);
			line.start();
			line.write(samples, 0, samples.length);
			line.drain();
		} catch (Exception | LinkageError e) {
			// No sound device (or none that takes the format): nothing is played.
			LOG.debug("No sound played: " + e); //$NON-NLS-1$
		}
	}

	/**
	 * @return 16-bit little-endian mono samples of the tones, each fading out
	 */
	static byte[] synthesize(int[][] tones) {
		int total = 0;
		for (int[] tone : tones)
			total += (int)(RATE * tone[1] / 1000);
		byte[] samples = new byte[total * 2];
		int pos = 0;
		for (int[] tone : tones) {
			int count = (int)(RATE * tone[1] / 1000);
			for (int i = 0; i < count; i++) {
				double fade = 1.0 - (double)i / count;
				double value = Math.sin(2 * Math.PI * tone[0] * i / RATE) * fade * 0.3;
				short sample = (short)(value * Short.MAX_VALUE);
				samples[pos++] = (byte)sample;
				samples[pos++] = (byte)(sample >> 8);
			}
		}
		return samples;
	}
}
