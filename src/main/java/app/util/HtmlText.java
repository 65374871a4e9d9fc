package app.util;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

/**
 * HTML markup to styled text (bold, italics, colours, line breaks, links as URLSpans).
 */
public final class HtmlText
{
    private HtmlText() { }

    static public Spanned fromHtml( String html )
    {
        return HtmlCompat.fromHtml( html, HtmlCompat.FROM_HTML_MODE_LEGACY );
    }
}
