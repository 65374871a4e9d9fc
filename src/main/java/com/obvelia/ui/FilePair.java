package com.obvelia.ui;

/**
 * Pairs file absolute path strings.
 */
class FilePair {
	/**
	 * The source and target paths of one move, so a failed batch can be moved back.
	 */
	final String source;
	final String target;

	FilePair(String source, String target) {
		this.source = source;
		this.target = target;
	}
}
