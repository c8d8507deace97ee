public final class AudioFormats {
	/**
	 * MIME content type strings for WAV, MIDI, tone sequence and AMR audio.
	 */
	static final String[] formats = {
			"audio/x-wav", "audio/midi", "audio/x-tone-seq", "audio/amr"
	};

	public static final synchronized void reset() {
	}
}
