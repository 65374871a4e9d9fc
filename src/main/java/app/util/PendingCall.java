/*
 * Holds every argument of one DataStore.execute call in final fields so the call can be passed
 * around as a Runnable, and each run() makes it on the same target with exactly those values.
 */
package app.util;

import java.util.List;

// A Runnable that captures a call to DataStore.execute()
//
public final class PendingCall implements Runnable
{
    public final DataStore          target;
    public final DataStore.Listener listener;
    public final String             name;
    public final String             label;
    public final UrlBuilder         config;
    public final int                flags;
    public final DataStore.Mode     mode;
    public final ResultHandler      handler;
    /**
     * Kept by reference, so changes made to the list before run() are seen by the call.
     */
    public final List               items;

    public PendingCall( DataStore target, DataStore.Listener listener, String name, String label, UrlBuilder config, int flags, DataStore.Mode mode, ResultHandler handler, List items )
    {
        this.target   = target;
        this.listener = listener;
        this.name     = name;
        this.label    = label;
        this.config   = config;
        this.flags    = flags;
        this.mode     = mode;
        this.handler  = handler;
        this.items    = items;
    }

    @Override
    final public void run()
    {
        target.execute( listener, name, label, config, flags, mode, handler, items );
    }
}
