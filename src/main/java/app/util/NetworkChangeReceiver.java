package app.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppGlobals;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive( Context context, Intent intent )
    {
        boolean isOnline   = DataStore.isOnline();
        String  connection = null;
        // A network type outside 0 to 2 leaves the label null.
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
        // debugStack does nothing, so this receiver currently has no effect beyond the
        // DataStore.isOnline call.
        Logger.debugStack( "NetworkChangeReceiver: online=%s %s", isOnline, connection );
    }
}
