package app.util;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import app.core.AppGlobals;
import app.core.LibraryUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML markup to styled text (bold, italics, colours, line breaks, links as URLSpans).
 */
public final class HtmlText
{
    /** Opens each verse of a chapter's text: {@code <sup>n</sup>}. */
    public static final Pattern VERSE_MARK = Pattern.compile( "<sup>(\\d+)</sup>" );

    private HtmlText() { }

    static public Spanned fromHtml( String html )
    {
        return HtmlCompat.fromHtml( html, HtmlCompat.FROM_HTML_MODE_LEGACY );
    }

    /** The chapter text file of a reference in the selected translation. */
    static public String textPath( VerseRef vrl )
    {
        return LibraryUtils.dirFor( AppGlobals.selectedTrs ) + "html/" + vrl.getBookId() + "." + vrl.getChapter() + ".html";
    }

    /**
     * The verses of a reference as HTML in the colour {@code color} ("#RRGGBB"), read from its
     * chapter's text in the selected translation ({@code html/B40.1.html}, each verse opened by
     * {@code <sup>n</sup>}); {@code numbered} keeps the verse numbers. Empty when there is no text.
     */
    static public String format( VerseRef vrl, boolean numbered, String color )
    {
        String html = FileUtils.readText( textPath( vrl ) );
        if ( html == null || vrl.getVerse() <= 0 )
            return "";
        // An endVerse of 0, or one below verse, makes a single verse: 3.16 gives last 16.
        int last = Math.max( vrl.getVerse(), vrl.getEndVerse() );
        StringBuilder sb = new StringBuilder();
        Matcher m = VERSE_MARK.matcher( html );
        int start = -1;
        while ( m.find() )
        {
            if ( start >= 0 )
                sb.append( html, start, m.start() );
            int verse = Integer.parseInt( m.group( 1 ) );
            // Verses outside the reference set start to -1 so their text is dropped; with numbered
            // the slice begins at the mark itself, keeping the sup tag. For 3.16-18, the mark of
            // 15 gives -1 and the mark of 16 starts a slice.
            start = verse < vrl.getVerse() || verse > last ? -1 : numbered ? m.start() : m.end();
            // The first mark past the range ends the scan; start is already -1, so nothing after
            // it is appended.
            if ( verse > last )
                break;
        }
        // The last verse in range has no later mark and runs to the end of the file.
        if ( start >= 0 )
            sb.append( html, start, html.length() );
        return "<font color=\"" + color + "\">" + sb.toString().trim() + "</font>";
    }
}
