package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.ColorIds;
import app.core.DimenIds;
import app.core.DrawableIds;
import app.core.LayoutRes2;
import app.core.LibraryManager;
import app.core.StringRes2;
import app.core.ThemeRes;
import app.core.books.BookRepository;
import app.core.data.Database;
import app.util.Logger;
import app.util.Permutation;
import app.util.UiUtils;
import app.util.VerseRef;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.obvelia.widgets.ButtonGridRecycler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the distinct Bible books in the current library for selection.
 */
public class TrackPickerDialog extends Dialog implements ButtonGridRecycler.ButtonClickListener {
	final private float textScale;
	final private float scaleX;
	final private BaseActivity context;
	final private LibraryManager playlist;
	private ButtonGridRecycler grid;
	/** True when in the process of selecting something. */
	private boolean picked;
	final private int margin;
	private float fontSize;
	/** The layout's own text size and colours, which a recycled button gets back. */
	private float plainSize;
	private ColorStateList plainColors;
	/** The books that the sampled playlist has chapters of, found once when the list is made. */
	final private Set<Integer> sampledBooks = new HashSet<>();

	/**
	 * Makes a dialog for picking a book of the given playlist.
	 * @param context the context to pick from
	 * @param forPlaylist the playlist to be sampled
	 */
	public TrackPickerDialog(BaseActivity context, LibraryManager forPlaylist) {
		super(context, AppGlobals.useAltTheme ? ThemeRes.altDialog : ThemeRes.dialog);
		Logger.debugStack(forPlaylist);
		this.context = context;
		playlist = forPlaylist;
		margin = UiUtils.dpToPx(AppGlobals.appContext, 32);
		// A resource value of 25 gives a scale of 1.25.
		textScale = context.getResources().getInteger(DimenIds.enlargeTextPercent) / 100f + 1.f;
		scaleX = context.getResources().getInteger(DimenIds.spaceTextPercent) / 100f + 1.f;
		setOnDismissListener(this::onDismissed);
	}

	/**
	 * Cleans up resources.
	 */
	private void onDismissed(DialogInterface dialog) {
		grid = null;
	}

	/**
	 * Styles and limits buttons.
	 */
	private void styleButton(AppCompatButton button, int position) {
		final int bookId = (int) button.getTag();
		// A recycled button comes back styled for its former book: it starts plain again
		if (plainColors == null) {
			plainSize = button.getTextSize();
			plainColors = button.getTextColors();
		}
		button.setEnabled(true);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, plainSize);
		button.setTextScaleX(1.f);
		button.setTypeface(null, Typeface.NORMAL);
		button.setTextColor(plainColors);
		// The current book, unavailable books and books without chapters in the sampled playlist
		// stay as disabled buttons in the list; only the others are enlarged and highlighted.
		if (bookId == AppGlobals.currentBook || !LibraryManager.isAvailable(bookId)
				|| !sampledBooks.contains(bookId)) {
			button.setEnabled(false);
		}
		else {
			fontSize = button.getTextSize();
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * textScale);
			button.setTextScaleX(scaleX);
			button.setTypeface(null, Typeface.BOLD_ITALIC);
			button.setTextColor(AppGlobals.getColor(ColorIds.highlight));
		}
	}

	/**
	 * True when an entry of the sampled playlist has chapters of the given Bible book.
	 */
	private boolean sampled(int bookId) {
		for (LibraryManager.Row detail : playlist) {
			if (!BookRepository.getChapters(bookId, detail.getTrack()).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new Bible chapter playlist filtered for the given Bible book.
	 * @param bookId the Bible book
	 */
	private LibraryManager buildPlaylist(int bookId) {
		final LibraryManager current = playlist.copy();
		// Sized for each entry plus at least one chapter.
		final List<LibraryManager.Row> detailedList = new ArrayList<>(current.size() * 2);
		for (LibraryManager.Row detail : current) {
			List<VerseRef> chapters = BookRepository.getChapters(bookId, detail.getTrack());
			// Entries with no chapters of the chosen book are left out.
			if (chapters.isEmpty()) {
				continue;
			}
			detailedList.add(detail);
			for (VerseRef chapter : chapters) {
				detailedList.add(new LibraryManager.Row(
						chapter,
						detail.getFlags()));
			}
		}
		final LibraryManager distinctChapters = Database.getInstance()
				.create(AppGlobals.getString(StringRes2.book_playlist),
						true);
		distinctChapters.setEntries(detailedList);
		// Sets flags 32 and 128 on the new playlist before it is made current.
		distinctChapters.setFlag(32, true);
		distinctChapters.setFlag(128, true);
		distinctChapters.setMarker(0);
		Database.getInstance().save(distinctChapters, false);
		return distinctChapters;
	}

	/**
	 * Selects the chapters of the pressed book and closes the dialog.
	 */
	@Override
	public void onButtonClicked(Button selectedButton, ButtonGridRecycler parent) {
		if (picked) {
			return;
		}
		picked = true;
		final int bookNum = (int) selectedButton.getTag();
		LibraryManager.setActive(buildPlaylist(bookNum));
		// The short delay lets the button press show before the dialog closes.
		selectedButton.postDelayed(this::dismiss, 333);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debugStack(savedInstanceState);
		super.onCreate(savedInstanceState);

		final Window window = getWindow();
		if (window == null) {
			return;
		}
		// Touches outside the dialog go to the activity behind it, and the dialog is told about
		// them.
		window.setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		setContentView(LayoutRes2.track_tray);

		final TextView title = findViewById(DrawableIds.title);
		List<Integer> topBooks = LibraryManager.getHistory().getRecentBooks();
		final LibraryManager library = LibraryManager.getHistory();
		final int len = LibraryManager.getBooks().length;
		List<Integer> allBooks = new ArrayList<>(len);
		List<Integer> relBooks = new ArrayList<>(len - 1);
		List<String> relTexts = new ArrayList<>(len - 1);
		for (int i = 0; i < len; ++i) {
			allBooks.add(i);
		}
		final Permutation<Integer> perm = new Permutation<>(allBooks);
		// Walks the recent books from last to first, so the most recent ends up nearest the front.
		for (int i = topBooks.size() - 1; i >= 0; --i) {
			int bookId = topBooks.get(i);
			perm.shiftTo(1, perm.getRank(bookId));
		}
		// Available books are moved up after that, ahead of the recent ones.
		for (int bookId : allBooks) {
			if (LibraryManager.isAvailable(bookId)) {
				perm.shiftTo(1, perm.getRank(bookId));
			}
		}
		for (int bookId : perm) {
			if (bookId == LibraryManager.NO_BOOK) continue;
			relBooks.add(bookId);
			if (sampled(bookId)) sampledBooks.add(bookId);
			relTexts.add(library.getBookName(bookId));
		}
		grid = findViewById(DrawableIds.grid);
		grid.setButtonClickListener(this);
		grid.setItems(
				LayoutRes2.track_tray_button, relTexts, relBooks,
				(b, i) -> styleButton(b, i));
		// Size the dialog to fit the widest book title.
		final AppCompatButton btn = (AppCompatButton) getLayoutInflater()
			.inflate(LayoutRes2.track_tray_button, null);
		int maxWidth = 0;
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		for (String name : relTexts) {
			btn.setLayoutParams(params);
			btn.setText(name);
			// A zero measure spec is UNSPECIFIED, so each title is measured at its natural width.
			btn.measure(0, 0);
			maxWidth = Math.max(maxWidth, btn.getMeasuredWidth());
		}
		title.measure(0, 0);
		maxWidth = Math.max(maxWidth, title.getMeasuredWidth()) + UiUtils.dpToPx(context, 80);
		final Point size = new Point();
		context.getWindowManager().getDefaultDisplay().getSize(size);
		final int sideMargin = UiUtils.dpToPx(context, 32);
		int height = title.getMeasuredHeight() * 5;
		height = Math.min(height, size.y - sideMargin);
		window.setLayout(
				Math.min(maxWidth, size.x - sideMargin),
				Math.min(size.y - margin * 2, height));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// grid is set only in onCreate, so the dialog must be created before it starts.
		grid.setVisibility(View.VISIBLE);
	}
}
