package com.obvelia.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import app.core.AppGlobals;
import app.util.UiUtils;

/**
 * A message bar shown over the top of an activity's content: a text, an optional action button and
 * a display time. When the time is over, a {@link Callback} may keep the bar up for another period
 * while the thing it reports on is still active. The setters may be called from any thread; the
 * views are changed on the main thread.
 */
public class TopSnackbar
{
    public interface Callback
    {
        /** Asked when the display time is over: true keeps the bar up for another period. */
        boolean isActive( TopSnackbar bar );
    }

    /**
     * Null when make() found no FrameLayout; show() then does nothing.
     */
    private final ViewGroup parent;
    private final int duration;
    private CharSequence text;
    private CharSequence actionText;
    private View.OnClickListener actionListener;
    private String label;
    private int style;
    private Object payload;
    private Callback callback;

    private LinearLayout bar;
    private TextView message;
    private Button action;
    /**
     * One Runnable kept for the bar's lifetime, so removeCallbacks() can find the posted timeout
     * again.
     */
    private final Runnable timeout = this::timedOut;

    private TopSnackbar( ViewGroup parent, CharSequence text, int duration )
    {
        this.parent   = parent;
        this.text     = text;
        // The sign is dropped, so -3000 and 3000 both give 3 seconds.
        this.duration = Math.abs( duration );
    }

    /**
     * @param view     a view of the screen (its root view); null when no screen is shown, then the
     *                 bar is never drawn
     * @param duration display time in ms (the sign is ignored); 0 keeps the bar until dismissed
     */
    public static TopSnackbar make( View view, CharSequence text, int duration )
    {
        // the bar overlays the nearest FrameLayout at or above the view (the content frame)
        while ( view != null && !(view instanceof FrameLayout) )
        {
            // Stops at the first parent that is not a View (the view root), leaving view null.
            ViewParent p = view.getParent();
            view = p instanceof View ? (View)p : null;
        }
        return new TopSnackbar( (ViewGroup)view, text, duration );
    }

    /** 0 for the default look, else a text appearance style for the message. */
    public TopSnackbar setStyle( int style )
    {
        this.style = style;
        // Views are only updated once built; until then show() applies the stored values.
        return update();
    }

    public TopSnackbar setMessage( CharSequence text )
    {
        this.text = text;
        return update();
    }

    /** An empty or null text hides the action button. */
    public TopSnackbar setAction( CharSequence text, View.OnClickListener listener )
    {
        actionText     = text;
        actionListener = listener;
        return update();
    }

    public TopSnackbar setActionText( String text )
    {
        actionText = text;
        return update();
    }

    /** The bar's description for accessibility services. */
    public TopSnackbar setLabel( String label )
    {
        this.label = label;
        return update();
    }

    public TopSnackbar setCallback( Callback callback )
    {
        this.callback = callback;
        // No update(): the callback is only read when a display period ends.
        return this;
    }

    public TopSnackbar setPayload( Object payload )
    {
        this.payload = payload;
        return this;
    }

    public Object getPayload()
    {
        return payload;
    }

    public void show()
    {
        // Safe to call again while shown: the bar is built once, added only when detached,
        // refreshed, and its timer restarted.
        UiUtils.runOnMainThread( () ->
                                 {
                                     if ( parent == null ) return;
                                     if ( bar == null ) build();
                                     // The bar spans the frame's width and sits at its top, over
                                     // the content.
                                     if ( bar.getParent() == null )
                                         parent.addView( bar, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP ) );
                                     apply();
                                     // Cancels a pending timeout first, so repeated show() calls
                                     // restart the period instead of stacking timers.
                                     AppGlobals.handler.removeCallbacks( timeout );
                                     // A duration of 0 posts no timeout; the bar stays until
                                     // dismiss() or an action click.
                                     if ( duration != 0 )
                                         AppGlobals.handler.postDelayed( timeout, duration );
                                 } );
    }

    public void dismiss()
    {
        UiUtils.runOnMainThread( () ->
                                 {
                                     AppGlobals.handler.removeCallbacks( timeout );
                                     if ( isShown() )
                                         parent.removeView( bar );
                                 } );
    }

    private void timedOut()
    {
        // Asked again at the end of every period, so the bar stays up as long as the callback
        // returns true.
        if ( callback != null && callback.isActive( this ) )
            AppGlobals.handler.postDelayed( timeout, duration );
        else
            dismiss();
    }

    private boolean isShown()
    {
        return bar != null && bar.getParent() != null;
    }

    private TopSnackbar update()
    {
        // Posted to the main thread, so setters can be called from any thread.
        UiUtils.runOnMainThread( () -> { if ( bar != null ) apply(); } );
        return this;
    }

    private void build()
    {
        Context context = parent.getContext();
        // 12 dp in pixels: with density 2 the bar gets 24 px at the sides, 12 px above and below,
        // and 12 px elevation.
        int     pad     = Math.round( 12 * context.getResources().getDisplayMetrics().density );
        bar = new LinearLayout( context );
        bar.setOrientation( LinearLayout.HORIZONTAL );
        bar.setGravity( Gravity.CENTER_VERTICAL );
        bar.setBackgroundColor( 0xFF323232 );
        bar.setPadding( pad, pad / 2, pad, pad / 2 );
        bar.setElevation( pad / 2f );
        message = new TextView( context );
        message.setTextColor( Color.WHITE );
        // Width 0 with weight 1 gives the message all width the action button leaves.
        bar.addView( message, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f ) );
        action = new Button( context );
        action.setTextColor( 0xFFFFD740 );
        action.setBackgroundColor( Color.TRANSPARENT );
        // Any click on the action also dismisses the bar, after the listener has run.
        action.setOnClickListener( v ->
                                   {
                                       if ( actionListener != null ) actionListener.onClick( v );
                                       dismiss();
                                   } );
        bar.addView( action, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
    }

    private void apply()
    {
        message.setText( text );
        // Style 0 applies no text appearance.
        if ( style != 0 )
            TextViewCompat.setTextAppearance( message, style );
        // An empty or null action text hides the button with GONE, so the message takes the full
        // width.
        boolean hasAction = actionText != null && actionText.length() > 0;
        action.setText( actionText );
        action.setVisibility( hasAction ? View.VISIBLE : View.GONE );
        bar.setContentDescription( label );
    }
}
