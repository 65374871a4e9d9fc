/*
 * Reacts to every broadcast it receives by asking DataStore whether the device is online, calling
 * StreamRegistry.resumeQueue when it is, and turning AppGlobals.networkType into a label for a
 * debug message. Neither the context nor the intent's action is read.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppGlobals;
import com.obvelia.streamer.StreamRegistry;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive( Context context, Intent intent )
    {
        boolean isOnline   = DataStore.isOnline();
        // downloads queued while offline go on once the connection is back
        if ( isOnline )
            StreamRegistry.resumeQueue();
        String  connection = null;
        // Only 0, 1 and 2 are mapped; any other value leaves connection null.
        switch ( AppGlobals.networkType )
        {
            case 0:
                connection = "NO_CONNECTION";
                break;
            case 1:
                connection = "CELL_CONNECTION";
                break;
            case 2:
                connection = "WIFI_CONNECTION";
                break;
        }
        // debugStack does nothing.
        Logger.debugStack( "NetworkChangeReceiver: online=%s %s", isOnline, connection );
    }
}
