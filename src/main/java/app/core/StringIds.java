/*
 * Two literal integer constants followed by aliases into R.string. Each upper-case name reads the
 * resource with the same words after a stream_ prefix, for example PLAYER_ERROR reads
 * stream_player_error.
 */
package app.core;

public final class StringIds
{
  public static final int stringIdA = 2131492864;
  public static final int stringIdB = 2131492865;
  public static final int CHANNEL_ID = com.obvelia.bible.R.string.stream_channel_id;
  public static final int CHANNEL_NAME = com.obvelia.bible.R.string.stream_channel_name;
  public static final int PAUSE = com.obvelia.bible.R.string.stream_pause;
  public static final int PLAY = com.obvelia.bible.R.string.stream_play;
  public static final int PREVIOUS = com.obvelia.bible.R.string.stream_previous;
  public static final int NEXT = com.obvelia.bible.R.string.stream_next;
  public static final int PLAYER_ERROR = com.obvelia.bible.R.string.stream_player_error;
}
