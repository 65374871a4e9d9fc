/*
 * An Interpolator whose subclasses must also implement advance().
 */
package app.util;

import android.view.animation.Interpolator;

public abstract class TimedInterpolator implements Interpolator
{
    public abstract void advance();
}
