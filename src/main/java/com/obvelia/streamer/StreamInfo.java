package com.obvelia.streamer;

/** A buffered track: its duration in ms and whether it plays from the data directory. */
public class StreamInfo {
	public final int duration;
	/**
	 * True when the file came from the data directory, false when streamed.
	 */
	public final boolean local;

	public StreamInfo(int duration, boolean local) {
		this.duration = duration;
		this.local = local;
	}
}
