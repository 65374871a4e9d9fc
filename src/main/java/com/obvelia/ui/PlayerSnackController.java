/*
 * Turns stream-service events into top snackbars: an animated download-progress bar, a short
 * playing notice, failure messages with an optional manual-play help action, and a rate dialog
 * when nothing is left to play. Event callbacks run under this object's lock and post UI work to
 * the main thread. activeTracks records downloads that have started and not yet finished, stopped
 * or failed; the snackbar asks isActive about its payload. currentTrack marks the track the
 * progress snackbar belongs to, so only that track's end dismisses it. The inherited hidden flag
 * suppresses most UI.
 */
package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.DrawableRes2;
import app.core.StringRes2;
import app.core.books.BookRepository;
import app.util.DataStore;
import app.util.HtmlText;
import app.util.Logger;
import app.util.UiUtils;
import app.util.VerseRef;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.annotation.DrawableRes;

import com.obvelia.streamer.StreamEvent;
import com.obvelia.streamer.StreamService;
import com.obvelia.topsnackbar.TopSnackbar;

import java.util.HashSet;
import java.util.Set;

public class PlayerSnackController extends StreamService.Listener implements TopSnackbar.Callback {

    /**
     * Nine progress frames; the progress value is used directly as the index, so it must stay
     * within 0..8.
     */
    @DrawableRes
    private static final int[] frameIcons =
            new int[]{
                    DrawableRes2.progressFrame0, DrawableRes2.progressFrame1, DrawableRes2.progressFrame2,
                    DrawableRes2.progressFrame3, DrawableRes2.progressFrame4, DrawableRes2.progressFrame5,
                    DrawableRes2.progressFrame6, DrawableRes2.progressFrame7, DrawableRes2.progressFrame8
            };

    private BaseActivity context;
    private final boolean noGate;
    private TopSnackbar snack;
    /**
     * Kept up to date even while hidden, since isActive relies on it.
     */
    private Set<VerseRef> activeTracks;
    /**
     * Compared by reference, so end events must carry the same VerseRef instance passed to
     * onDownloadStarted.
     */
    private VerseRef currentTrack;

    /**
     * Formatted download message and the index of its marker character, which each frame icon
     * covers.
     */
    private String progressText;
    private int spanStart;
    /**
     * Pending auto-dismiss; cancelled when a new download snackbar is shown or the snack is
     * dismissed.
     */
    private Runnable clearRunnable;

    public PlayerSnackController(final BaseActivity context, boolean allowNoGateway) {
        this.context = context;
        noGate = allowNoGateway;
        activeTracks = new HashSet<>();
        // The shared download snackbar is built once and reused; this object is its callback for
        // isActive.
        snack = UiUtils.makeSnackbar("", -2000)
                .setAction("", null)
                .setCallback(this);
    }

    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Spanned message = HtmlText.fromHtml(
                    AppGlobals.formatString(StringRes2.manualPlayMessage, AppGlobals.getString(StringRes2.manualPlayDetail), AppGlobals.getString(StringRes2.manualPlayNote)));
            SpannableStringBuilder withPlayIcon = UiUtils.addIconAtChar(context, message, '\u23F5', DrawableRes2.playIcon, 0);//U+23F5=BLACK MEDIUM RIGHT-POINTING TRIANGLE
            SpannableStringBuilder withIcons = UiUtils.addIconAtChar(context, withPlayIcon, '\u2386', DrawableRes2.enterIcon, 0);
            UiUtils.showDialog(context, 0, withIcons, StringRes2.manualPlayTitle, null);
            // showFailure offers the retry action only while "manPlay" is stored false, so after
            // this dialog it is not offered again.
            AppGlobals.prefs.edit().putBoolean("manPlay", true).apply();
        }
    };

    private void showRateDialog() {
        DialogHelper.showRateDialog(context);
    }

    private void dismissSnack() {
        if (clearRunnable != null) {
            AppGlobals.handler.removeCallbacks(clearRunnable);
            clearRunnable = null;
        }

        if (snack != null) snack.dismiss();

        // Clearing currentTrack makes later finish, stop or fail events for that track leave the
        // snackbar alone.
        currentTrack = null;
    }

    private SpannableStringBuilder buildProgressText(int frameIndex) {
        // Starts from the template each time so exactly one frame icon spans the single marker
        // character.
        SpannableStringBuilder sbb = new SpannableStringBuilder(progressText);
        ImageSpan fr = new ImageSpan(context, frameIcons[frameIndex]);
        sbb.setSpan(fr, spanStart, spanStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sbb;
    }

    private void showFailure(VerseRef vrl) {
        synchronized (this) {
            String message;
            int duration = 3000;
            boolean showRetry = false;
            if (AppGlobals.verbose) message = AppGlobals.formatString(StringRes2.playbackFailedFor, BookRepository.getTitle(vrl, true));
            else {
                message = AppGlobals.getString(StringRes2.playbackFailed);
                // Auto-play failures get a retry action and one extra second, 3000 to 4000 ms,
                // only before manual play has been explained; a separate snackbar is used, leaving
                // the shared download bar untouched.
                if (vrl.isAutoPlay() && !AppGlobals.prefs.getBoolean("manPlay", true)) {
                    duration += 1000;
                    showRetry = true;
                }
            }
            TopSnackbar snack = UiUtils.makeSnackbarWithAction(message, duration, "FAILED");
            if (showRetry)
                snack.setAction(AppGlobals.getString(StringRes2.manualPlayAction), retryListener);
            snack.show();
        }
    }

    private void showDownloading(VerseRef vrl, String title) {
        synchronized (this) {
            if (clearRunnable != null) AppGlobals.handler.removeCallbacks(clearRunnable);
            // The payload is what isActive checks against activeTracks.
            snack.setPayload(vrl);
            snack.setLabel("Downloading:" + title);
            snack.setMessage(buildProgressText(0)).show();
            // Dismiss the download snackbar after 25 seconds
            clearRunnable = () -> dismissSnack();
            AppGlobals.handler.postDelayed(clearRunnable, 25000);
        }
    }

    private void showPlaying(VerseRef vrl) {
        synchronized (this) {
            if (!hidden) {
                String title = BookRepository.getTitle(vrl, true);
                if (title == null) return;
                UiUtils.makeSnackbarWithAction(title, 3000, "Playing:" + title).setAction("", null).show();
            }
        }
    }

    /**
     * @return true if the snackbar's track is still active
     */
    @Override
    public synchronized boolean isActive(TopSnackbar bar) {
        return activeTracks.contains((VerseRef) bar.getPayload());
    }

    @Override
    public synchronized void onFinished(VerseRef vrl) {
        activeTracks.remove(vrl);
        // Only the track the snackbar shows clears it; another track's end leaves it up.
        if ((!hidden && currentTrack == vrl)) dismissSnack();
    }

    @Override
    public synchronized boolean onStopped(VerseRef vrl, boolean hasNext) {
        activeTracks.remove(vrl);
        // True only when the snack belonged to vrl and was dismissed here.
        boolean handled = !hidden && currentTrack == vrl;
        if (handled) dismissSnack();
        return handled;
    }

    @Override
    public synchronized void onFailed(VerseRef vrl, StreamEvent serviceEvent) {
        activeTracks.remove(vrl);
        if (!hidden && currentTrack == vrl) {  // current playback failed, we wanna display to the user
            dismissSnack();
            // When failures are reported the base handling is skipped; otherwise, and for tracks
            // other than the current one, super.onFailed runs.
            if (AppGlobals.reportFailures) {
                UiUtils.runOnMainThread(() -> showFailure(vrl));
                return;
            }
        }
        super.onFailed(vrl, serviceEvent);
    }

    @Override
    public synchronized void onDownloadStarted(String audioFile, VerseRef vrl) {
        // Recorded before the hidden check so isActive and end events still work while the UI is
        // suppressed.
        activeTracks.add(vrl);
        currentTrack = vrl;
        if (hidden && !AppGlobals.verbose) return;

        String title = BookRepository.getTitle(vrl, true);
        progressText = AppGlobals.formatString(StringRes2.downloadingFormat, title);
        spanStart = progressText.indexOf(9729);

        DataStore.watchProgress(
                audioFile,
                new DataStore.ProgressListener() {
                    // Only increasing progress redraws, so a repeated or older value never steps
                    // the animation back; onReset lowers it to -1 so a new pass starts again at
                    // frame 0.
                    int lastProgress = -1;

                    @Override
                    public void onProgress(String name, int sectionProgress) {
                        synchronized (PlayerSnackController.this) {
                            if (snack != null && sectionProgress > lastProgress) {
                                lastProgress = sectionProgress;
                                snack.setMessage(buildProgressText(sectionProgress));
                                // Pauses 100 ms while holding the controller's lock, so other
                                // synchronized events wait until the frame has been set.
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    // no op
                                }
                            } else Logger.error("Prog.update %s %d called with null dSnack!", name, sectionProgress);
                        }
                    }
                    @Override
                    public void onReset() {
                        lastProgress = -1;  // reset state
                    }
                });
        UiUtils.runOnMainThread(() -> showDownloading(vrl, title));
    }

    @Override
    public synchronized StreamService.Listener release() {
        // Dismisses first so no snackbar or timer outlives the released listener.
        dismissSnack();
        return super.release();
    }

    @Override
    public synchronized StreamService.PlaybackRequest onPlayRequested(VerseRef vrl) {
        Logger.debugStack("vrl=%s hidden=%b noGate=%b", vrl, hidden, noGate);
        if (!hidden) {
            UiUtils.runOnMainThread(() -> showPlaying(vrl));
            // When visible, a play request is returned unless noGate is set; hidden or noGate
            // yields null.
            if (!noGate)
                return new StreamService.PlaybackRequest(vrl, true);
        }
        return null;
    }

    @Override
    public synchronized StreamService.Listener reset() {
        // Forgets the current track so events from before the reset do not dismiss a later
        // snackbar.
        currentTrack = null;
        return super.reset();
    }

    @Override
    public synchronized void onNothingToPlay(final VerseRef vrl) {
        if (hidden) return;
        Logger.debugStack("vrl=%s", vrl);
        // Shown only when not hidden, on the main thread.
        UiUtils.runOnMainThread(() -> showRateDialog());
    }

}
