/*
 * Sends messages to android.util.Log under the tag "A_P". Only the warn and error families write
 * anything: verbose, trace, debug and info take arguments but have empty bodies, and isLoggable
 * lets logAt through only at WARN or ERROR. warn and error build their text with formatMessage, a
 * printf-style format whose arguments pass through describe so that exceptions, intents and
 * bundles are expanded. warnStack and errorStack use formatCaller, which also puts the calling
 * class and method in front.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.core.AppGlobals;

import java.util.Arrays;

@SuppressWarnings({"unused", "SameParameterValue", "BooleanMethodIsAlwaysInverted"})
public class Logger
{
    static public void verbose( Object arg, Object... args )
    {
        // verbose logging is switched off
    }

    static public void verboseStack(Object... args )
    {
        // verbose logging is switched off
    }

    static public void trace( Object... args )
    {
        // trace logging is switched off
    }

    static public void flush()
    {
        // every line goes straight to the log, so nothing is buffered
    }

    // Starts with the bundle's own toString, then adds one indented line per key giving the
    // value's class, the key and the value; a key whose value is null gets an ERROR line instead.
    // A null bundle gives the text "null".
    static public String bundleToString( Bundle bundle )
    {
        if ( bundle != null )
        {
            StringBuilder sb = new StringBuilder( bundle.toString() );
            sb.append( ':' );
            for ( String key : bundle.keySet() )
            {
                Object val = bundle.get( key );
                sb.append( val == null
                               ? String.format( AppGlobals.LOCALE, "\n  ERROR: key:'%s' val:null", key )
                               : String.format( AppGlobals.LOCALE, "\n  class:'%s' key:'%s' val:'%s'", val.getClass().getName(), key, val )
                );
            }
            return sb.toString();
        }
        return "null";
    }

    static private String formatCaller( Object... args )
    {
        // Index 0 is this method and 1 is warnStack or errorStack, so 2 is the code that called
        // them; calling formatCaller from any other depth would name a different frame.
        StackTraceElement st = new Throwable().getStackTrace()[2];
        StringBuilder     sb = new StringBuilder( st.getClassName() );
        sb.append( '.' )
          .append( st.getMethodName() );
        final int l = args.length;
        if ( l > 0 )
        {
            sb.append( ": " );
            // With several arguments the first is the format string and the rest are expanded by
            // describe; a single argument is only described.
            if ( l > 1 )
            {
                Object[] objects = new Object[l - 1];
                for ( int i = 1; i < l; i++ )
                    objects[i - 1] = describe( args[i] );
                try
                {
                    sb.append( String.format( AppGlobals.LOCALE, (String)args[0], objects ) );
                }
                catch( ClassCastException exc )
                {
                    // Reached when the first argument isn't a String, so the raw arguments are
                    // printed as an array instead.
                    sb.append( Arrays.toString( args ) );
                }
            }
            else
                sb.append( describe( args[0] ) );
        }
        return sb.toString();
    }

    static public void debug( Object arg, Object... args )
    {
        // debug logging is switched off
    }

    static public void debugStack(Object... args )
    {
        // debug logging is switched off
    }

    static public void error( Object arg, Object... args )
    {
        Log.e( "A_P", formatMessage( arg, args ) );
    }

    static public void errorStack(Object... args )
    {
        Log.e( "A_P", formatCaller( args ) );
    }

    static private Object describe( Object obj )
    {
        if ( obj instanceof Throwable )
        {
            Throwable thrw  = (Throwable)obj;
            Throwable cause = thrw.getCause();
            String    msg   = thrw.getMessage();
            String    trace = Log.getStackTraceString( thrw );
            // A throwable with neither cause nor message is shown as its stack trace alone;
            // otherwise exception, cause, message and trace go on separate labelled lines.
            return cause == null && msg == null
                    ? trace
                    : "Exception: " + thrw + "\n    Cause: " + cause + "\n  Message: " + msg + "\n    Trace: " + trace;
        }
        if ( obj instanceof Intent )
            return intentToString( (Intent)obj );
        if ( obj instanceof Bundle )
            return bundleToString( (Bundle)obj );
        // Other objects come back unchanged so that String.format converts them itself.
        return obj;
    }

    static public void info( Object arg, Object... args )
    {
        // info logging is switched off
    }

    static public String intentToString( Intent intent )
    {
        if ( intent != null )
        {
            StringBuilder sb = new StringBuilder( intent.toString() );
            // Intent.getExtras gives null when there are no extras, which bundleToString prints as
            // "null".
            sb.append( " extras=" ).append( bundleToString( intent.getExtras() ) );
            return sb.toString();
        }
        return "null";
    }

    static public boolean isLoggable( int level )
    {
        // BulkLogger also checks this before building its lines, so at any other level it skips
        // that work.
        return level == Log.WARN || level == Log.ERROR;
    }

    static private String formatMessage( Object arg, Object... args )
    {
        // Without format arguments the message is the described first argument alone, so a text
        // containing a percent sign isn't treated as a format.
        if ( args.length == 0 )
            return describe( arg ).toString();
        Object[] argv = new Object[args.length];
        final int l = args.length;
        for ( int i = 0; i < l; i++ )
            argv[i] = describe( args[i] );
        return String.format( AppGlobals.LOCALE, (String)arg, argv );
    }

    @SuppressLint("LogTagMismatch")
    static public void logAt( int level, String msg )
    {
        if ( isLoggable( level ) )
            Log.println( level, "A_P", msg );
    }

    static public void warn( Object arg, Object... args )
    {
        Log.w( "A_P", formatMessage( arg, args ) );
    }

    static public void warnStack( Object... args )
    {
        Log.w( "A_P", formatCaller( args ) );
    }
}
