/*
 * Lists every LibraryManager entry as a grid of buttons, highlights the selected one, and on a
 * click switches the active entry or stops playback. onCreate measures each label with one spare
 * button to size the window, then hands the labels and index tags to ButtonGridRecycler, which
 * calls styleButton as each button is bound. onStart shows the grid and, if the selection is past
 * the first entry, waits for one global layout to scroll it into view. A click sets a one-shot
 * flag, acts on the owner activity and dismisses after a delay, and the dismiss listener then
 * drops the owner, grid and manager references.
 */
package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.ColorIds;
import app.core.DimenIds;
import app.core.DrawableIds;
import app.core.LayoutRes2;
import app.core.LibraryManager;
import app.core.StringRes2;
import app.core.ThemeRes;
import app.core.text.BookRepository;
import app.util.Logger;
import app.util.UiUtils;
import app.util.VerseRef;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.obvelia.streamer.PlaybackController;
import com.obvelia.widgets.ButtonGridRecycler;

import java.util.ArrayList;
import java.util.List;

public class OptionsDialog extends Dialog implements ButtonGridRecycler.ButtonClickListener, ViewTreeObserver.OnGlobalLayoutListener
{
	/**
	 * The colours are static, so all instances share them, and each onCreate reloads them.
	 * styleButton compares a button's text colour against selectedColor to learn its current
	 * state.
	 */
	private static int selectedColor, defaultColor;

	private BaseStreamActivity owner;
	private ButtonGridRecycler gridView;
	private LibraryManager choices;
	private final int maxRows;
	private final float selectedScale, selectedScaleX;
	/**
	 * Set by the first click and never cleared, so at most one click is handled per dialog.
	 */
	private boolean dismissing;
	/**
	 * A single field for all buttons: it holds the size from before the last enlargement, and
	 * restoring a button uses it.
	 */
	private float savedTextSize;

	public OptionsDialog(BaseStreamActivity owner, final int maxRows)
	{
		super(owner, AppGlobals.useAltTheme ? ThemeRes.dialogAlt : ThemeRes.dialog);

		this.owner = owner;
		this.maxRows = maxRows;

		choices = LibraryManager.getInstance();
		// The resource is a percentage increase, so 20 gives a scale of 1.2.
		selectedScale = owner.getResources().getInteger(DimenIds.selectedTextScale) / 100.0f + 1;
		selectedScaleX = owner.getResources().getInteger(DimenIds.selectedTextScaleX) / 100.0f + 1;

		// After dismissal these references are null, so the dialog must not be shown again.
		setOnDismissListener(d -> onDismissed(d));
	}

	//------------------------------------------------

	private void onDismissed(final DialogInterface d)
	{
		choices = null;
		gridView = null;
		owner = null;
	}

	//------------------------------------------------

	private void styleButton(final AppCompatButton b, final int bnum)
	{
		// The text colour marks the styled state, because recycled buttons keep their old styling.
		// This keeps the selected style from being applied twice and undoes it on a button rebound
		// to another entry.
		final int textColor = b.getCurrentTextColor();
		int nextColor;

		if (bnum == choices.getSelectedIndex() && textColor != selectedColor)
		{
			// Saves the unscaled size before enlarging it, so the else-if branch can restore it.
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (savedTextSize = b.getTextSize()) * selectedScale);
			b.setTextScaleX(selectedScaleX);
			b.setTypeface(null, Typeface.BOLD_ITALIC);
			nextColor = selectedColor;
		}
		else if (bnum != choices.getSelectedIndex() && textColor == selectedColor)
		{
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, savedTextSize);
			b.setTextScaleX(1.0f);
			b.setTypeface(null, Typeface.NORMAL);
			nextColor = defaultColor;
		}
		else
			return;

		b.setTextColor(nextColor);
	}

	//------------------------------------------------
	// ButtonGridRecycler.ButtonClickListener

	@Override
	public void onButtonClicked(final Button b, final ButtonGridRecycler recycler)
	{
		if (dismissing)
			return;

		dismissing = true;

		// The tag is the entry's index in the list, and resolveId maps that index to an entry id.
		final int prevId = choices.getActiveId();
		final int nextId = choices.resolveId((int) b.getTag(), true);

		// ids above 0xffff are compared by their upper 16 bits only
		if (prevId > 0xffff ? (prevId & ~0xffff) != (nextId & ~0xffff) : prevId != nextId)
		{
			choices.setActiveId(nextId);

			final VerseRef verse = choices.getSelectedVerse();

			// Without a verse, the active id still changes but the owner is not notified.
			if (verse != null)
				owner.onTrackChanged(verse.toStreamUrl(false), true, 100);
		}
		else // same entry chosen again
		{
			final PlaybackController streamer = owner.getStreamer();

			// Choosing the current entry again stops the stream only when the controller reports
			// playback state 2.
			if (streamer != null && streamer.getPlaybackState() == 2)
				owner.onStreamStopped();
		}

		// dismissing stays true during the 333 ms wait, so other buttons clicked in that time are
		// ignored.
		b.postDelayed(this::dismiss, 333);
	}

	//------------------------------------------------
	// Dialog

	@Override
	protected void onCreate(final Bundle ss)
	{
		Logger.debugStack(ss);

		super.onCreate(ss);

		setContentView(LayoutRes2.optionsDialog);
		setTitle(StringRes2.optionsTitle);

		// The colours must be loaded before setItems, because binding calls styleButton, which
		// reads them.
		selectedColor = AppGlobals.getColor(ColorIds.textSelected);
		defaultColor = AppGlobals.getColor(ColorIds.textDefault);
		gridView = findViewById(DrawableIds.buttonGrid);
		gridView.setButtonClickListener(this);

		final List<CharSequence> labels = new ArrayList<>(choices.size());
		final List<Integer> tags = new ArrayList<>(choices.size());
		// This button is never added to the grid. It is reused to measure each label's natural
		// width.
		final AppCompatButton b = (AppCompatButton) getLayoutInflater().inflate(LayoutRes2.gridButton, gridView, false);
		final ViewGroup.LayoutParams btParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int txIdx = 0;
		int maxW = 0;

		for (final LibraryManager.Entry c : choices)
		{
			b.setLayoutParams(btParams);

			final String s = BookRepository.formatLabel(c.getLabel(), false);

			b.setText(s);
			b.measure(0, 0);

			maxW = Math.max(maxW, b.getMeasuredWidth());
			labels.add(s);
			// The tag is the iteration index, and onButtonClicked later passes it to resolveId.
			tags.add(txIdx++);
		}

		gridView.setItems(LayoutRes2.gridButton, labels, tags, (btn, bnum) -> styleButton(btn, bnum));

		final TextView tv = findViewById(DrawableIds.optionsLabel);
		tv.measure(0, 0);

		// The width is the widest label or header plus 80 dp, capped below at the display width
		// minus 32 dp.
		final int optionsWidth = Math.max(maxW, tv.getMeasuredWidth()) + UiUtils.dpToPx(owner, 80);

		final Point displaySize = new Point();

		owner.getWindowManager().getDefaultDisplay().getSize(displaySize);

		final int buffer = UiUtils.dpToPx(owner, 32);
		final int windowHeight = Math.min(tv.getMeasuredHeight() * 5, displaySize.y - buffer);
		final int windowWidth = Math.min(optionsWidth, displaySize.x - buffer);

		// Example: a display height of 1920 with maxRows 10 gives 1900. With a header 60 px tall,
		// windowHeight is 300, so the window is 1900 px tall.
		getWindow().setLayout(windowWidth, Math.max(displaySize.y - maxRows * 2, windowHeight));
	}

	//------------------------------------------------
	// ViewTreeObserver.OnGlobalLayoutListener

	@Override
	public void onGlobalLayout()
	{
		// Removing the listener first means the scroll happens only after the first layout.
		gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		final LinearLayoutManager layoutManager = gridView.getLayoutManager();
		final int itemCount = layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition() + 1;

		// Targets the position half a screen past the selection, clamped to the last entry.
		// Example: selected 20, 8 visible and 30 entries gives 24; with 22 entries it gives 21.
		layoutManager.scrollToPosition(Math.min(choices.getSelectedIndex() + (itemCount / 2), choices.size() - 1));
	}

	//------------------------------------------------

	@Override
	protected void onStart()
	{
		super.onStart();
		gridView.setVisibility(View.VISIBLE);

		// At index 0 the selection is already at the top, so no scroll is needed.
		if (choices.getSelectedIndex() > 0)
			gridView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
}
