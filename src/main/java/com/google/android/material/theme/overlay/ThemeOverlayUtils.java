/*
 * Builds the Context a view should inflate and style itself with, taking the theme named by the
 * themeOverlay attribute and layering on top any theme set directly in the view's XML. The overlay
 * id is resolved through the given default style attribute and resource, then wrapped in a
 * ContextThemeWrapper. The directly set theme is applied with force so its values win. When no
 * overlay resolves, or the context already wraps that exact overlay, the original context is
 * returned unchanged.
 */
package com.google.android.material.theme.overlay;

import app.res.theme.attr.ThemeAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlayUtils {
  /**
   * Read back by position: index 0 is the platform android:theme, index 1 is the app theme
   * attribute.
   */
  private static final int[] themeAttrs =
  {
    android.R.attr.theme,
    ThemeAttrs.theme,
  };
  private static final int[] overlayAttrs =
  {
    ThemeAttrs.themeOverlay,
  };

  @StyleRes private static int readOverlayTheme(@NonNull Context ctx,
      AttributeSet set) {
    TypedArray a = ctx.obtainStyledAttributes(set, themeAttrs);
    int themeId = a.getResourceId(0, 0);
    int overlayId = a.getResourceId(1, 0);
    a.recycle();
    // The platform attribute takes precedence, e.g. themeId 0 and overlayId X gives X, while any
    // nonzero themeId is returned as is.
    return (themeId == 0) ? overlayId : themeId;
  }

  @StyleRes private static int readThemeOverlayAttr(@NonNull Context ctx,
      @Nullable AttributeSet set, @AttrRes int defStyleAttr,
      @StyleRes int defStyleRes) {
    TypedArray a = ctx.obtainStyledAttributes(set, overlayAttrs, defStyleAttr, defStyleRes);
    int overlayId = a.getResourceId(0, 0);
    a.recycle();
    return overlayId;
  }

  @NonNull public static Context createThemedContext(@NonNull Context ctx,
      @Nullable AttributeSet attrs,
      @AttrRes int defStyleAttr,
      @StyleRes int defStyleRes) {
    int themeOverlayId = readThemeOverlayAttr(ctx, attrs, defStyleAttr, defStyleRes);
    // Skips wrapping a context that already carries this overlay, so nesting does not stack the
    // same theme twice.
    boolean alreadyThemed = (ctx instanceof ContextThemeWrapper)
        && ((ContextThemeWrapper) ctx).getThemeResId() == themeOverlayId;
    if (!alreadyThemed && themeOverlayId != 0) {
      Context themeContext = new ContextThemeWrapper(ctx, themeOverlayId);
      int themeId = readOverlayTheme(ctx, attrs);
      if (themeId != 0) {
        // Passing true as force lets values from the view's own theme override those from the
        // overlay.
        themeContext.getTheme().applyStyle(themeId, true);
      }
      return themeContext;
    }
    return ctx;
  }
}
