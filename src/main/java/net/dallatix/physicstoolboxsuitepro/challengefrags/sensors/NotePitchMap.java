package net.dallatix.physicstoolboxsuitepro.challengefrags.sensors;

/**
 * Maps a pitch to the nearest equal-tempered note (A4 = 440 Hz), named in scientific octaves as HTML.
 */
public class NotePitchMap {
	private static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

	public static class Note {
		/** Name with the octave as subscript, e.g. "A&lt;sub&gt;4&lt;/sub&gt;"; null outside C0-B8. */
		public String str;
		/** Distance from the note in cents (0-50). */
		public double err;
		/** The measured pitch in Hz. */
		public double pitch;
	}

	/**
	 * Returns null for no pitch (0, negative or NaN).
	 */
	public static Note getNoteFit(double pitch) {
		if (Double.isNaN(pitch) || pitch <= 0) return null;
		int midi = (int) (69 + Math.round(12 * Math.log(pitch / 440) / Math.log(2)));
		Note note = new Note();
		note.pitch = pitch;
		note.str = midi >= 12 && midi <= 119 ? NAMES[midi % 12] + "<sub>" + (midi / 12 - 1) + "</sub>" : null;
		note.err = Math.abs(1200 * Math.log(pitch / (440 * Math.pow(2, (midi - 69) / 12.0))) / Math.log(2));
		return note;
	}
}
