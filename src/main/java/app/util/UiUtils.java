/*
 * Static helpers for the app's user interface, plus a few text and number conversions. The dialog
 * builders pick a theme from AppGlobals.isLargeScreen and fall back to AppStrings labels for zero
 * button ids. After show() they replace each button's listener so the dialog closes, and the
 * callback runs, 333 ms after a tap, posted on AppGlobals.handler. Other helpers cover the soft
 * keyboard, window flags, snackbars over the current activity, icon spans built from drawables
 * turned into bitmaps, and parsing or formatting of ints, versions, flags and colours.
 */
package app.util;

import app.core.AppGlobals;
import app.core.AppStrings;
import app.core.BaseActivity;
import app.core.ColorIds;
import app.core.ThemeRes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.obvelia.topsnackbar.TopSnackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
public class UiUtils
{
    @SuppressWarnings("NullableProblems")
    static public class IntPair
    {
        final public int first;
        final public int second;

        public IntPair( int first, int second )
        {
            this.first  = first;
            this.second = second;
        }

        /**
         * Splits at the first occurrence of delim and parses both sides as ints, so "3x4" with 'x'
         * gives (3, 4). A missing delimiter, or one at index 0, gives null; a side that isn't a
         * number, or a second delimiter, throws NumberFormatException.
         */
        static public @Nullable IntPair parse( String str, int delim )
        {
            int pos = str.indexOf( delim );
            return pos > 0 ? new IntPair( Integer.parseInt( str.substring( 0, pos ) ), Integer.parseInt( str.substring( pos + 1 ) ) )
                           : null;
        }
    }

    static public AlertDialog showDialogRes( Context context, @StringRes int title, @StringRes int message, @StringRes int positive, DialogInterface.OnClickListener onClick )
    {
        // Resolves the message resource through AppGlobals.getText and leaves the rest to
        // showDialog.
        return showDialog( context, title, AppGlobals.getText( message ), positive, onClick );
    }
    static public AlertDialog showDialog( Context context, @StringRes int title, CharSequence message, @StringRes int positive, DialogInterface.OnClickListener onClick )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( context, AppGlobals.isLargeScreen ? ThemeRes.DIALOG_LARGE : ThemeRes.DIALOG );
        if ( title != 0 )
            builder.setTitle( title );
        builder.setMessage( message )
               .setPositiveButton( positive == 0 ? AppStrings.OK : positive, onClick );

        AlertDialog dialog = builder.create();
        // show() must come first because the dialog's buttons are only created then; before it,
        // getButton returns null.
        dialog.show();
        // Setting the button's own listener replaces the dialog's handler, which would otherwise
        // dismiss at once and call onClick itself. Here the dismiss and the callback wait 333 ms,
        // and onClick may be null.
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setOnClickListener( v -> AppGlobals.handler.postDelayed( () ->
                                                                                                                   {
                                                                                                                       dialog.dismiss();
                                                                                                                       if ( onClick != null )
                                                                                                                           onClick.onClick( dialog, DialogInterface.BUTTON_POSITIVE );
                                                                                                                   }, 333 ) );
        return dialog;
    }

    static public List<String> addTrailingSpaces( List<String> list )
    {
        // From API 23 on, the same list instance is returned unchanged; on older releases a new
        // list gets two spaces appended to each entry.
        if ( AppGlobals.sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1 ) return list;

        List<String> sized = new ArrayList<>( list.size() );
        for ( String s : list )
            sized.add( s+"  " );
        return sized;
    }

    static public int parseVersion( String version )
    {
        int value = 0;
        if (version != null)
        {
            String[] parts = version.split( "\\." );
            // Only "a.b.c" counts: the value is a*100 + b*10 + the first character of c, so
            // "2.3.45" gives 234. Null or any other number of parts gives 0, and a part that isn't
            // numeric throws NumberFormatException.
            if ( parts.length == 3 )
            {
                value = Integer.parseInt( parts[0] ) * 100
                        + Integer.parseInt( parts[1] ) * 10
                        + Integer.parseInt( parts[2].substring( 0, 1 ) );
            }
        }
        return value;
    }

    @SuppressWarnings("ConstantConditions")
    public static void runOnMainThread(Runnable runnable)
    {
        // On the main thread the runnable runs at once, before this returns; from any other thread
        // it is posted to AppGlobals.handler and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            AppGlobals.handler.post(runnable);
    }

    static public void setKeepScreenOn( Activity activity, boolean enabled )
    {
        // Passing true sets FLAG_KEEP_SCREEN_ON and false clears it.
        if ( !enabled )
            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        else
            activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }
    static public void setTransparentStatusBar( Activity activity )
    {
        Window window = activity.getWindow();
        // Window.setStatusBarColor only takes effect while the window draws system bar backgrounds
        // and translucent status is off, hence both flag changes before the colour is set.
        window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
        window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        window.setStatusBarColor( AppGlobals.getColor( ColorIds.STATUS_BAR ) );
    }

    static public void showSoftKeyboard( View who )
    {
        // Uses the application context's service; if none is returned, nothing happens.
        InputMethodManager imm = (InputMethodManager)AppGlobals.appContext.getSystemService( Context.INPUT_METHOD_SERVICE );
        if ( imm == null ) return;
        imm.showSoftInput( who, 0 );
    }

    @NonNull
    private static TopSnackbar buildSnackbar(@NonNull CharSequence text, int duration)
    {
        BaseActivity activity = AppGlobals.currentActivity();
        // Anchors to the current activity's root view, or passes null when AppGlobals reports no
        // current activity.
        TopSnackbar bar = TopSnackbar.make(activity != null ? activity.getRootView() : null, text, duration);
        bar.setStyle(0);
        return bar;
    }

    static public AlertDialog showDialogRes3Buttons( Context context, @StringRes int title, @StringRes int message, @StringRes int positive, @StringRes int neutral, @StringRes int negative, DialogInterface.OnClickListener onClick )
    {
        // Same as showDialog3Buttons, with the message taken from a string resource.
        return showDialog3Buttons( context, title, AppGlobals.getText( message ), positive, neutral, negative, onClick );
    }
    static public AlertDialog showDialog3Buttons( Context context, @StringRes int title, CharSequence message, @StringRes int positive, @StringRes int neutral, @StringRes int negative, DialogInterface.OnClickListener onClick )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( context, AppGlobals.isLargeScreen ? ThemeRes.DIALOG_LARGE : ThemeRes.DIALOG );
        if ( title != 0 )
            builder.setTitle( title );
        builder.setMessage( message )
               .setPositiveButton( positive == 0 ? AppStrings.YES     : positive, onClick )
               .setNeutralButton(  neutral  == 0 ? AppStrings.NEUTRAL : neutral,  onClick )
               .setNegativeButton( negative == 0 ? AppStrings.NO      : negative, onClick );

        AlertDialog dialog = builder.create();
        dialog.show();
        // Each of the three buttons gets its own delayed handler, which dismisses the dialog and
        // reports that button's constant to onClick; zero ids fall back to YES, NEUTRAL and NO.
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setOnClickListener( v -> AppGlobals.handler.postDelayed( () ->
                                                                                                                   {
                                                                                                                       dialog.dismiss();
                                                                                                                       if ( onClick != null )
                                                                                                                           onClick.onClick( dialog, DialogInterface.BUTTON_POSITIVE );
                                                                                                                   }, 333 ) );
        dialog.getButton( DialogInterface.BUTTON_NEUTRAL  ).setOnClickListener( v -> AppGlobals.handler.postDelayed( () ->
                                                                                                                   {
                                                                                                                       dialog.dismiss();
                                                                                                                       if ( onClick != null )
                                                                                                                           onClick.onClick( dialog, DialogInterface.BUTTON_NEUTRAL );
                                                                                                                   }, 333 ) );
        dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).setOnClickListener( v -> AppGlobals.handler.postDelayed( () ->
                                                                                                                   {
                                                                                                                       dialog.dismiss();
                                                                                                                       if ( onClick != null )
                                                                                                                           onClick.onClick( dialog, DialogInterface.BUTTON_NEGATIVE );
                                                                                                                   }, 333 ) );
        return dialog;
    }

    static public int findFloorIndex( int[] array, int key )
    {
        // Note: array must be sorted in ascending order

        int l = 0, r = array.length - 1;
        // The array must be sorted ascending and non-empty, since array[0] is read first. A key
        // below the first element gives -1, and a key above the last gives the last index.
        if ( key < array[0] ) return -1;
        if ( key > array[r] ) return r;
        // Binary search for the largest element not above key; an exact match returns its index at
        // once, and with duplicates it may be any one of them.
        while( l <= r )
        {
            int m = (r + l) / 2;
            if ( key < array[m] ) r = m - 1;
            else if ( key > array[m] ) l = m + 1;
            else return m;
        }
        // When the loop ends without a match, r sits on the last element below key. Worked: [10,
        // 20, 30] with key 25 moves l to 2, then r to 1, and returns 1.
        return r;
    }

    @SuppressLint("SimpleDateFormat")
    static public String formatTimestamp( long timestamp )
    {
        // The calendar uses the default time zone; the pattern gives day, month and year, then the
        // time, all as numbers.
        final Calendar cal = Calendar.getInstance( Locale.ENGLISH );
        cal.setTimeInMillis( timestamp );
        // The "HH" pattern is a 24-hour clock, so morning and evening times differ.
        return DateFormat.format( "dd-MM-yyyy HH:mm:ss", cal ).toString();
    }

    static public Drawable tintDrawable( Drawable drawable, @ColorInt int color )
    {
        // The same drawable object is tinted and returned, not a copy.
        drawable.setTint( color );
        return drawable;
    }

    static public String joinIntegers( List<Integer> source )
    {
        if ( source != null )
        {
            final int l = source.size();
            if ( l == 0 )
                return "";

            StringBuilder sb = new StringBuilder();
            // Appends an element, stops after the last one, and otherwise adds a comma, so [1, 2,
            // 3] gives "1,2,3" with no trailing comma. An empty list gives an empty string, and a
            // null list gives null.
            for ( int i = 0; ; )
            {
                final int pos = i + 1;
                sb.append( source.get( i ) );
                if ( pos == l )
                    break;
                sb.append( ',' );
                i = pos;
            }
            return sb.toString();
        }
        return null;
    }

    static public AlertDialog showDialogRes2Buttons( Context context, @StringRes int title, @StringRes int message, @StringRes int positive, @StringRes int negative, DialogInterface.OnClickListener onClick )
    {
        return showDialog2Buttons( context, title, AppGlobals.getText( message ), positive, negative, onClick );
    }
    static public AlertDialog showDialog2Buttons( Context context, @StringRes int title, CharSequence message, @StringRes int positive, @StringRes int negative, DialogInterface.OnClickListener onClick )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( context, AppGlobals.isLargeScreen ? ThemeRes.DIALOG_LARGE : ThemeRes.DIALOG );
        if ( title != 0 )
            builder.setTitle( title );
        builder.setMessage( message )
               .setPositiveButton( positive == 0 ? AppStrings.YES : positive, onClick )
               .setNegativeButton( negative == 0 ? AppStrings.NO  : negative, onClick );

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setOnClickListener( v -> AppGlobals.handler.postDelayed( () ->
                                                                                                                   {
                                                                                                                       dialog.dismiss();
                                                                                                                       if ( onClick != null )
                                                                                                                           onClick.onClick( dialog, DialogInterface.BUTTON_POSITIVE );
                                                                                                                   }, 333 ) );
        dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).setOnClickListener( v -> AppGlobals.handler.postDelayed( () ->
                                                                                                                   {
                                                                                                                       dialog.dismiss();
                                                                                                                       if ( onClick != null )
                                                                                                                           onClick.onClick( dialog, DialogInterface.BUTTON_NEGATIVE );
                                                                                                                   }, 333 ) );
        return dialog;
    }

    static public Spanned createIconSpan( Context context, int drawableRes, String text, @Nullable @ColorInt Integer colorInt )
    {
        ImageSpan icon = new ImageSpan( context, drawableRes );

        // The tint applies to the drawable the span holds, and only when a colour is given.
        if ( colorInt != null )
            tintDrawable( icon.getDrawable(), colorInt );

        SpannableString src = new SpannableString( "   " + text ); // the icon replaces the first leading space

        // The span covers index 0 only, leaving two spaces between the icon and the text.
        src.setSpan( icon, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        return src;
    }

    static public CharSequence[] toArray( List<? extends CharSequence> list )
    {
        // Passing a zero-length array lets List.toArray allocate one of the right size and
        // CharSequence type.
        return list.toArray( new CharSequence[0] );
    }

    // Linear scan returning the first matching index, or -1; indexOfValue does the same.
    static public int indexOfInt( int[] values, int item )
    {
        for ( int i = 0; i < values.length; i++ )
            if ( values[i] == item )
                return i;
        return -1;
    }

    static public String flagsToString( int flags, String[] names )
    {
        StringBuilder sb = new StringBuilder( "{" );
        if ( flags != 0 )
        {
            // Bit i of flags is named by names[i], taken from the lowest bit up and joined with
            // '|', so flags 5 with names [A, B, C] gives "{A|C}", and 0 gives "{}".
            int bits = flags;
            for ( String name : names )
            {
                if ( (bits & 1) == 1 )
                {
                    sb.append( name );
                    sb.append( '|' );
                }
                bits >>= 1;
            }
            // Set bits left over after the names run out have no name, so flags 5 with names [A,
            // B] gives "ILLEGAL(00000005)". A negative value keeps its sign bit through the
            // arithmetic shift and always ends here.
            if ( bits != 0 )
                return String.format( AppGlobals.LOCALE, "ILLEGAL(%08x)", flags );
            // At least one name was appended by now, because flags was non-zero and every set bit
            // was named, so this drops the last '|'.
            sb.deleteCharAt( sb.length() - 1 );
        }
        return sb.append( '}' ).toString();
    }

    static public void sleepQuietly( long millis )
    {
        // Zero or negative durations return at once. An interrupt ends the sleep early and is
        // swallowed; Thread.sleep has already cleared the thread's interrupt flag when it throws.
        if ( millis > 0 )
        {
            try
            { Thread.sleep( millis ); }
            catch( InterruptedException ignored ) { }
        }
    }

    static public int dpToPx( Context context, int dpValue )
    {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 3 dp gives 4.5, rounded
        // to 5.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The scale is the logical density factor, as for any dp size the layouts give.
        return Math.round(dpValue * metrics.density);
    }

    @NonNull
    @SuppressWarnings("NullableProblems")
    static public List<Integer> parseIntList( @Nullable String str )
    {
        // Null or empty input gives Collections.emptyList(), which can't be modified, unlike the
        // ArrayList built otherwise.
        if ( str != null && str.length() != 0 )
        {
            // String.split drops trailing empty parts, so "1,2," gives [1, 2], but an empty middle
            // part or a space makes Integer.parseInt throw.
            String[]      spl = str.split( "," );
            int           l   = spl.length;
            List<Integer> lst = new ArrayList<>( l );
            for ( int i = 0; i < l; i++ )
                lst.add( i, Integer.parseInt( spl[i] ) );
            return lst;
        }
        return Collections.emptyList();
    }

    static public Bitmap drawableToBitmap( Context context, @DrawableRes int resId, int height, int width )
    {
        Drawable drawable = AppCompatResources.getDrawable( context, resId );

        // A bitmap drawable's own bitmap comes back as it is; height and width are ignored for it.
        if ( drawable instanceof BitmapDrawable )
            return ((BitmapDrawable)drawable).getBitmap();

        if ( drawable instanceof VectorDrawableCompat || drawable instanceof VectorDrawable )
        {
            // With no height, both sizes come from the drawable; with a height but no width, the
            // width keeps the aspect ratio, truncated, so 24 wide by 48 high at height 96 gives
            // width 48. When both are positive they are used as given.
            if ( height <= 0 )
            {
                height = drawable.getIntrinsicHeight();
                width  = drawable.getIntrinsicWidth();
            }
            else if ( width <= 0 )
                width = (int)(drawable.getIntrinsicWidth() * ((double)height / drawable.getIntrinsicHeight()));

            Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas( bitmap );
            // The bounds match the canvas so the vector is scaled to fill the whole bitmap.
            drawable.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
            drawable.draw( canvas );
            return bitmap;
        }
        // Any other drawable type, or a null drawable, ends here.
        throw new IllegalArgumentException( "unsupported drawable type" );
    }

    static public String colorToHex( int colorInt )
    {
        // The mask drops the alpha byte and %06X pads to six upper-case digits, so 0xFF0000FF
        // gives "#0000FF".
        return String.format( AppGlobals.LOCALE, "#%06X", colorInt & 0xFF_FF_FF);
    }

    static public void hideSoftKeyboard( Activity activity )
    {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        if ( imm == null ) return;
        View view = activity.getCurrentFocus(); // the currently focused view
        // With nothing focused, a new View on the activity is used; it belongs to no window, so
        // its window token is null.
        if ( view == null )
            view = new View( activity );
        imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    @SuppressWarnings({"SameParameterValue", "UnnecessaryLocalVariable"})
    static public SpannableStringBuilder addIconAtChar( Context context, CharSequence src, char posChar, @DrawableRes int iconRes, int iconHeightPx )
    {
        // posChar must occur in src: otherwise indexOf gives -1, and setSpan rejects that
        // position.
        return addIconAt( context, src, src.toString().indexOf( posChar ), iconRes, iconHeightPx );
    }
    @SuppressWarnings({"SameParameterValue", "UnnecessaryLocalVariable"})
    static public SpannableStringBuilder addIconAt( Context context, CharSequence src, int iconPos, @DrawableRes int iconRes, int iconHeightPx )
    {
        // A zero height falls back to the line height of a new TextView in this context, and width
        // 0 lets drawableToBitmap keep the drawable's aspect ratio.
        Bitmap bmp          = UiUtils.drawableToBitmap( context, iconRes, iconHeightPx != 0 ? iconHeightPx : new TextView( context ).getLineHeight(), 0 );
        SpannableStringBuilder ssb = new SpannableStringBuilder( src );

        // The image replaces the single character at iconPos in a copy of src.
        ssb.setSpan( new ImageSpan( context, bmp ), iconPos, iconPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        return ssb;
    }

    static public int indexOfValue( int[] list, int searchValue )
    {
        for ( int i=0; i < list.length; i++ )
            if ( list[i] == searchValue )
                return i;
        return -1;
    }

    @NonNull
    static public TopSnackbar makeSnackbar(@NonNull CharSequence text, int duration)
    {
        return buildSnackbar(text, duration);
    }

    @NonNull
    static public TopSnackbar makeSnackbarWithAction(@NonNull CharSequence text, int duration, String label)
    {
        // Same snackbar as makeSnackbar, with label set as its action text; no action listener is
        // attached here.
        return buildSnackbar(text, duration).setActionText(label);
    }
}
