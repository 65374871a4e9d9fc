/*
 * Abstract activity for screens that watch the library and act as a client of a
 * PlaybackController; subclasses supply the controller and handle stream stop and track-change
 * events.
 */
package com.obvelia.ui;

import app.core.BaseActivity;
import app.core.LibraryManager;
import app.util.VerseRef;

import androidx.annotation.Nullable;

import com.obvelia.streamer.PlaybackController;

public abstract class BaseStreamActivity extends BaseActivity implements LibraryManager.Observer, PlaybackController.Client {

    public abstract void onStreamStopped();

    public abstract void onTrackChanged(@Nullable VerseRef cursor, boolean cursorDidMove, int totalTracks);

    public abstract PlaybackController getStreamer();
}
