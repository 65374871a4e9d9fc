package com.obvelia.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import app.core.ThemeRes;

/**
 * A dialog the main screen opens with a long press of a playback button: it sits above the
 * button bar, centred on the pressed button (x is the button's centre, y the distance from the
 * window's bottom).
 */
public abstract class ChooserDialog {
  /** Hands on the value the user chose. */
  public interface IntCallback {
    void onChosen(int value);
  }

  protected final Context context;
  private final int x, y;

  /**
   * x is the pressed button's centre in pixels from the window's left; y its distance from the
   * window's bottom.
   */
  protected ChooserDialog(Context context, int x, int y) {
    this.context = context;
    this.x = x;
    this.y = y;
  }

  /** Fills the builder: title, items or message, buttons. */
  protected abstract void build(AlertDialog.Builder builder);

  public AlertDialog show() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeRes.DIALOG);
    // The subclass fills the builder before the dialog is created from it.
    build(builder);
    AlertDialog dialog = builder.create();
    Window window = dialog.getWindow();
    if (window != null) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      // With these gravities the window's x counts from the horizontal centre and its y up from
      // the bottom edge.
      window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      WindowManager.LayoutParams params = window.getAttributes();
      // Turns the button's centre into an offset from the screen's centre: width 1080 and centre
      // 270 give x = -270.
      params.x = x - metrics.widthPixels / 2;
      params.y = y;
      window.setAttributes(params);
    }
    dialog.show();
    return dialog;
  }
}
