/*
 * Writes collections, maps and float arrays to the log as right-aligned columns, several items per
 * line, through Logger.logAt. Each public method checks Logger.isLoggable first and logs the
 * joined headers as a line of their own via startBlock. It then passes every item to appendItem,
 * which logs a full line, and ends with flushLine for any partial line. The static batchSize is
 * shared by every call; logMap changes it for its own run and then puts it back.
 */
package app.util;

import android.util.Log;

import app.core.AppGlobals;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unused")
public class BulkLogger
{
    /**
     * Ten spaces; appendItem takes a suffix of this so each item fills at least ten characters and
     * has at least one space before it.
     */
    private static String indentPad = "          ";
    /**
     * Holds the line size minus one: the default 9 means ten items per line, and setBatchSize
     * stores its argument less one.
     */
    private static int    batchSize = 9;

    private static void flushLine( int level, StringBuilder sb, int idx )
    {
        // idx is 0 right after a full line was logged or when nothing was added, so no empty line
        // is written.
        if ( idx > 0 )
            Logger.logAt( level, sb.toString() );
    }

    /**
     * idx counts the items already on the current line; when it equals batchSize the line is
     * logged and cleared and 0 is returned, so with batchSize 9 a line ends after every tenth
     * item.
     */
    private static int appendItem( int level, StringBuilder sb, int idx, String str )
    {
        int l = str.length();
        // Worked: "abc" has length 3, so substring(3) adds seven spaces for ten characters in all,
        // while a twelve-character string gets substring(9), a single space.
        sb.append( indentPad.substring( l > indentPad.length() - 1 ? indentPad.length() - 1 : l ) );
        sb.append( str );
        if ( idx == batchSize )
        {
            Logger.logAt( level, sb.toString() );
            sb.delete( 0, sb.length() );
            idx = -1;
        }
        return idx + 1;
    }

    /**
     * A size of 0 or less leaves batchSize negative, which idx never equals, so everything lands
     * on one line written by flushLine.
     */
    static public void setBatchSize( int size )
    {
        batchSize = size - 1;
    }

    static private StringBuilder startBlock( int level, String[] headers )
    {
        if ( headers.length > 0 )
        {
            StringBuilder sb = new StringBuilder();
            for ( String hdr : headers )
                sb.append( hdr );
            Logger.logAt( level, sb.toString() );
        }
        return new StringBuilder();
    }

    static public <T> void logIterable( int level, Iterable<T> iterable, String... headers )
    {
        if ( Logger.isLoggable( level ) )
        {
            StringBuilder sb  = startBlock( level, headers );
            int           idx = 0;
            for ( T item : iterable )
                idx = appendItem( level, sb, idx, String.valueOf( item ) );
            flushLine( level, sb, idx );
        }
    }

    static public <K,V> void logMap( int level, HashMap<K,V> map, String... headers )
    {
        if ( Logger.isLoggable( level ) )
        {
            // Keys and values alternate in one flat list, in the HashMap's own iteration order.
            List<Object> list = new LinkedList<>();
            for ( K key : map.keySet() )
            {
                list.add( key );
                list.add( map.get( key ) );
            }
            int savedBatchSize = batchSize;
            // Two items per line puts each key next to its value; the previous stored size is
            // restored afterwards as it was.
            setBatchSize( 2 );
            logIterable( level, list, headers );
            batchSize = savedBatchSize;
        }
    }

    static public <T> void logFloats( int level, float[] floats, String... headers )
    {
        if ( Logger.isLoggable( level ) )
        {
            StringBuilder sb  = startBlock( level, headers );
            int           idx = 0;
            for ( float f : floats )
                idx = appendItem( level, sb, idx, String.format( AppGlobals.LOCALE, "%.7f", f ) );
            flushLine( level, sb, idx );
        }
    }

    /**
     * Logger.isLoggable accepts only WARN and ERROR, so at DEBUG level this returns without
     * logging anything.
     */
    static public <K,V> void logMapAtDebug( HashMap<K,V> map, String... headers )
    {
        logMap( Log.DEBUG, map, headers );
    }
}
