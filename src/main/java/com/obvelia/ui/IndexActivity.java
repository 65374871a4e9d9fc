package com.obvelia.ui;

import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.core.books.BookRepository.BookEntry;
import app.core.AppGlobals;
import app.core.AppStrings;
import app.core.BaseActivity;
import app.core.DrawableIds;
import app.core.LayoutRes2;
import app.core.ThemeRes;
import app.util.Logger;
import app.util.VerseRef;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;

import com.obvelia.streamer.StreamService;
import com.obvelia.widgets.SeekRing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class IndexActivity extends BaseActivity {

	private boolean skipOldTestament;
	private List<BookEntry> books;
	private boolean booksSorted;
	private AppCompatSpinner bookSpinner;
	private AppCompatEditText primaryValueText;
	private AppCompatCheckBox primaryCheckBox;
	private SeekRing primaryRing;
	private AppCompatEditText secondaryValueText;
	private AppCompatCheckBox secondaryCheckBox;
	private SeekRing secondaryRing;
	private boolean showRings;
	private Intent streamIntent;

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		Logger.debugStack( "savedInstanceState=%s", savedInstanceState );
		setTheme( AppGlobals.darkTheme ? ThemeRes.dialogDark : ThemeRes.dialogLight );
		// Passing null discards any saved view state, so the selection is always rebuilt from the
		// "indexVrl" preference in onStart.
		super.onCreate( null );

		// If there is valid StreamService, return to it and do not create this activity.
		streamIntent = StreamService.redirectIntent( this );
		// With a live stream this activity builds no views; onDestroy then starts the stored
		// stream intent.
		if( streamIntent != null )
			return;

		setContentView( LayoutRes2.INDEX_ACTIVITY );

		bookSpinner = findViewById( DrawableIds.bookSpinner );
		primaryValueText = findViewById( DrawableIds.primaryValueText );
		primaryCheckBox = findViewById( DrawableIds.primaryCheckBox );
		primaryRing = findViewById( DrawableIds.primaryRing );
		secondaryValueText = findViewById( DrawableIds.secondaryValueText );
		secondaryCheckBox = findViewById( DrawableIds.secondaryCheckBox );
		secondaryRing = findViewById( DrawableIds.secondaryRing );

		final Bundle extra = getIntent().getExtras();
		// "noBookVRL" raises the lowest chapter to 1, so a whole-book choice (chapter 0) is
		// impossible and the chapter checkbox is hidden.
		primaryRing.setMinVal( extra != null && extra.getBoolean( "noBookVRL" ) ? 1 : 0 );

		skipOldTestament = extra != null && extra.getBoolean( "noOT" );

		if( primaryRing.getMinVal() == 0 )
			primaryCheckBox.setOnCheckedChangeListener( ( button, checked ) -> onPrimaryToggled( button, checked ) );
		else
			primaryCheckBox.setVisibility( View.GONE );

		secondaryCheckBox.setOnCheckedChangeListener( ( button, checked ) -> onSecondaryToggled( button, checked ) );

		bookSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			public void onNothingSelected( final AdapterView<?> parent ) {}

			public void onItemSelected( final AdapterView<?> av, final View view, final int pos, final long id ) {
				if( !isActive() )
					return;
				final BookDetail bookDetail = BookRepository.findBook( books.get( pos ).id );
				if( bookDetail == null ) {
					DialogHelper.reportFailure( 25, AppStrings.MSG_NOT_FOUND );
					return;
				}
				final int chapterCount = bookDetail.getChapterCount();
				// A book with a single chapter hides the chapter ring even when rings are shown.
				primaryRing.setVisibility( showRings && chapterCount > 1 ? View.VISIBLE : View.INVISIBLE );
				primaryRing.setMaxVal( chapterCount );
			}
		} );

		primaryRing.setOnValueChangedListener( ( ring, value ) -> onPrimaryRingChanged( ring, value ) );
		secondaryRing.setOnValueChangedListener( ( ring, value ) -> onSecondaryRingChanged( ring, value ) );
		primaryValueText.setOnEditorActionListener( ( value, actionId, event ) -> onPrimaryEditorAction( value, actionId, event ) );
		secondaryValueText.setOnEditorActionListener( ( value, actionId, event ) -> onSecondaryEditorAction( value, actionId, event ) );
		}

	/** Cancel button handler for Dialog.  Dismiss dialog. */
	public void indexCancelClicked( final View view ) {
		// Cancel returns no data, so the caller keeps its current position.
		setResult( Activity.RESULT_CANCELED );
		finish();
		Logger.debugStack( "Canceled" );
		}

	/** OK button handler for Dialog.  Dismiss dialog and pass values back to calling process. */
	public void indexOkClicked( final View view ) {
		final Bundle extra = new Bundle();

		// Get current VRef from UI; a book with a single chapter gets chapter 1.
		final VerseRef vrl = buildSelectedVrl();
		if( !vrl.hasChapter() ) {
			final BookDetail bookDetail = BookRepository.findBook( vrl.getBookId() );
			if( bookDetail == null ) {
				DialogHelper.reportFailure( 27, AppStrings.MSG_NOT_FOUND );
				return;
				}
			else if( bookDetail.getChapterCount() == 1 )
				vrl.setChapter( 1 );
		}

		extra.putParcelable( "VRL", vrl );
		// The result always asks for continuous, manually started play.
		extra.putBoolean( "continuous", true );
		extra.putBoolean( "manPlay", true );

		final Intent intent = new Intent();
		intent.putExtras( extra );
		setResult( Activity.RESULT_OK, intent );
		finish();
		Logger.debugStack( "vrl=%s", vrl );
		}

	/** Build a {@link VerseRef} from the selected book and values from the number rings. */
	private VerseRef buildSelectedVrl() {
		final VerseRef vrl = new VerseRef();
		final int bookNum = bookSpinner.getSelectedItemPosition();
		final int chapterNum = (int)primaryRing.getValue();
		// A verse only has meaning within a chapter, so chapter 0 forces verse 0.
		final int verseNum = chapterNum > 0 ? (int)secondaryRing.getValue() : 0;
		// Book ids carry one leading character before the number; for example, an id ending in
		// "40" after that character gives book 40.
		vrl.setBook( Integer.parseInt( books.get( bookNum ).id.substring( 1 ) ) ).setChapter( chapterNum ).setVerse( verseNum );
		return vrl;
		}

	/**
	 * Read saved selected verse reference from Preferences and select appropriate book,
	 * chapter, and verse.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Logger.debugStack();

		showRings = AppGlobals.prefs.getBoolean( "showRings", true );
		primaryRing.setVisibility( showRings ? View.VISIBLE : View.INVISIBLE );
		secondaryRing.setVisibility( showRings ? View.VISIBLE : View.INVISIBLE );

		// Load the book list and sort it if necessary.
		loadBooks();

		// Build an adapter and populate spinner from it.
		final List<String> bookList = new ArrayList<>( books.size() );
		for( final BookEntry book : books )
			bookList.add( book.title );
		final ArrayAdapter<String> adapter = new ArrayAdapter<>( this, android.R.layout.simple_spinner_item, bookList );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		bookSpinner.setAdapter( adapter );

		// Get selected index and verse from preferences.
		int bookNum = 0, chapterVal = 0, verseVal = 0;
		VerseRef vrl = null;
		final String saved = AppGlobals.prefs.getString( "indexVrl", null );
		if( saved != null ) {
			vrl = new VerseRef( saved );
			// Ignore a saved vrl whose book comes before the first known book.
			if( vrl.getBook() < BookRepository.getFirstBookNumber() )
				vrl = null;
		}
		if( vrl != null ) {
			if( booksSorted || skipOldTestament ) {
				// Sorted or skipped books no longer match book numbers, so the saved book id is
				// searched for; a book no longer listed gives the first one.
				for( ; bookNum < books.size(); ++bookNum ) {
					if( vrl.getBookId().equals( books.get( bookNum ).id ) )
						break;
				}
				if( bookNum == books.size() )
					bookNum = 0;
			}
			else
				bookNum = vrl.getBook() - BookRepository.getFirstBookNumber();
			chapterVal = vrl.getChapter();
			verseVal = vrl.getVerse();
		}
		// The selection listener sets the chapter ring's maximum for the chosen book at the next
		// layout, after initVal; the ring then fits the saved chapter to it and reports it, which
		// fills the fields and the verse ring's maximum.
		bookSpinner.setSelection( bookNum );
		primaryRing.initVal( chapterVal );
		secondaryRing.initVal( verseVal );
		}

	@Override
	protected void onResume() {
		Logger.debugStack();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.debugStack();
		super.onPause();
	}

	/**
	 * Write current selected verse reference to Preferences for recall when activity
	 * restarts.
	 */
	@Override
	protected void onStop() {
		Logger.debugStack();

		// The current selection is saved on every stop so onStart can restore it, including after
		// OK or Cancel.
		final VerseRef vrl = buildSelectedVrl();
		AppGlobals.prefs.edit().putString( "indexVrl", vrl.toString() ).apply();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Logger.debugStack();
		if( streamIntent != null ) {
			startActivity( streamIntent );
			super.onDestroy();
		} else
			super.onDestroy();
	}

	private boolean onPrimaryEditorAction( final TextView v, final int actionId, final KeyEvent event ) {
		if( !isActive() )
			return true;
		int n = 0;
		try {
			n = Integer.parseInt( v.getText().toString() );
			} catch( final NumberFormatException e ) {}
		// setVal returns false when the value is refused. Only a value above the maximum is
		// replaced by the maximum, on the ring and so in the text; text that is not a number is
		// read as 0.
		if( !primaryRing.setVal( n ) ) {
			final int m = (int)primaryRing.getMaxVal();
			if( n > m )
				primaryRing.setVal( m );
			}
		// Returning false leaves the editor action to its default handling; while not ready the
		// action is consumed.
		return false;
		}

	private boolean onSecondaryEditorAction( final TextView v, final int actionId, final KeyEvent event ) {
		if( !isActive() )
			return true;
		int n = 0;
		try {
			n = Integer.parseInt( v.getText().toString() );
			} catch( final NumberFormatException e ) {}
		if( !secondaryRing.setVal( n ) ) {
			final int m = (int)secondaryRing.getMaxVal();
			if( n > m )
				secondaryRing.setVal( m );
			}
		return false;
		}

	private void onPrimaryRingChanged( final SeekRing aSeekRing, final float value ) {
		if( !isActive() )
			return;
		final int n = (int)value;
		primaryValueText.setText( n == 0 ? "" : String.format( Locale.getDefault(), "%d", n ) );
		final boolean hasChapter = n > 0;
		// The checkbox and the secondary controls change only when the chapter crosses zero, so a
		// checkbox listener is not triggered on every ring step.
		if( primaryCheckBox.isChecked() != hasChapter ) {
			primaryCheckBox.setChecked( hasChapter );
			secondaryCheckBox.setEnabled( hasChapter );
			secondaryValueText.setEnabled( hasChapter );
			secondaryRing.setEnabled( hasChapter );
			}
		if( hasChapter ) {
			final BookDetail bookDetail = BookRepository.findBook( books.get( bookSpinner.getSelectedItemPosition() ).id );
			if( bookDetail == null ) {
				DialogHelper.reportFailure( 26,AppStrings.MSG_NOT_FOUND );
				return;
				}
			// Chapters are stored from index 0 while ring values start at 1, so chapter n is at n
			// - 1.
			secondaryRing.setMaxVal( bookDetail.getChapters().get( n - 1 ).getVerseCount() );
			}
		}

	private void onSecondaryRingChanged( final SeekRing aSeekRing, final float value ) {
		if( !isActive() )
			return;
		final int n = (int)value;
		secondaryValueText.setText( n == 0 ? "" : String.format( Locale.getDefault(), "%d", n ) );
		final boolean hasVerse = n > 0;
		if( secondaryCheckBox.isChecked() != hasVerse )
			secondaryCheckBox.setChecked( hasVerse );
		}

	private void onPrimaryToggled( final CompoundButton button, final boolean checked ) {
		if( !isActive() )
			return;
		final int nv = (int)primaryRing.getValue();
		int min = 0;
		if( checked ) {
			// Checking the box with no chapter picks chapter 1 and keeps any chapter already set;
			// unchecking sets 0, which means the whole book.
			min = nv == 0 ? 1 : nv;
			secondaryCheckBox.setEnabled( true );
			secondaryValueText.setEnabled( true );
			secondaryRing.setEnabled( true );
		} else {
			secondaryCheckBox.setEnabled( false );
			secondaryValueText.setEnabled( false );
			secondaryRing.setEnabled( false );
		}
		primaryRing.setVal( min );
		}

	private void onSecondaryToggled( final CompoundButton button, final boolean checked ) {
		if( !isActive() )
			return;
		final int nv = (int)secondaryRing.getValue();
		int min = 0;
		// As with the chapter, checking selects verse 1 when none is set, and unchecking sets 0.
		if( checked )
			min = nv == 0 ? 1 : nv;
		secondaryRing.setVal( min );
		}

	/**
	 * Load the book list and sort it when the "sortBooks" preference is set. When the caller
	 * asked for it, drop every book numbered below 40.
	 */
	private void loadBooks() {
		final boolean sortBooks = AppGlobals.prefs.getBoolean( "sortBooks", true );
		// Sorting is in place and the load order is lost, so turning the preference off forces a
		// reload.
		if( books == null || booksSorted && !sortBooks ) {	// Need to build book list?
			books = BookRepository.getBooks();
			booksSorted = false;	// Order is as loaded.
		}
		if( !booksSorted && sortBooks ) {
			Collections.sort( books );
			booksSorted = true;
		}
		if( skipOldTestament ) {
			// i advances only when nothing is removed, because removal shifts the next book into
			// index i.
			for( int i = 0; i < books.size(); ) {
				final int n = Integer.parseInt( books.get( i ).id.substring( 1 ) );
				int skip = 0;
				// Only the id number decides removal; the same one-character prefix is skipped as
				// in buildSelectedVrl.
				if( n < 40 )
					skip = 1;
				if( skip != 0 )
					books.remove( i );
				else
					++i;
				}
		}
	}
}
