package com.obvelia.streamer;

/** What went wrong with a track: the player's error code (or {@link #SOURCE}), its source and cause. */
public class StreamEvent {
	/** The data source could not be opened. */
	public static final int SOURCE = -1;

	/**
	 * A MediaPlayer error code, or SOURCE when setting the data source threw.
	 */
	public final int code;
	public final String source;
	/**
	 * Null for errors the player reports itself.
	 */
	public final Throwable cause;

	public StreamEvent(int code, String source, Throwable cause) {
		this.code = code;
		this.source = source;
		this.cause = cause;
	}

	@Override
	public String toString() {
		return "StreamEvent{" + code + ", " + source + (cause != null ? ", " + cause : "") + "}";
	}
}
