/*
 * Shows a dialog with a title, a formatted message and an optional HTML link, and closes it
 * shortly after the OK button is pressed. The constructor only stores the three strings, and
 * onCreate fills the views from them. The dialog registers itself as the OK button's click
 * listener, and onClick schedules the dismissal on the shared handler instead of calling it at
 * once.
 */
package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.DrawableIds;
import app.core.LayoutRes2;
import app.core.LibraryUtils;
import app.util.HtmlText;
import app.util.Logger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

public class InfoDialog extends Dialog implements View.OnClickListener
{
	private final String title, message, linkText;

	public InfoDialog(final Activity activity, final String ttl, final String msg, final String link)
	{
		// A theme id of 0 makes Dialog use the default dialog theme of the activity's context.
		super(activity, 0);

		title = ttl;
		message = msg;
		linkText = link;
	}

	//------------------------------------------------
	// View.OnClickListener

	@Override
	public void onClick(final View v)
	{
		// Dismissal runs 333 ms after the click, and each further click in that window posts
		// another dismiss.
		AppGlobals.handler.postDelayed(this::dismiss, 333);
	}

	//------------------------------------------------
	// Dialog

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(final Bundle ss)
	{
		Logger.debugStack(ss);

		super.onCreate(ss);
		setContentView(LayoutRes2.infoDialog);

		((AppCompatTextView) findViewById(DrawableIds.infoTitle)).setText(title);
		((AppCompatTextView) findViewById(DrawableIds.infoMessage)).setText(LibraryUtils.getInstance().formatText(message, 0));

		final TextView infolink = findViewById(DrawableIds.infoLink);

		// linkText must not be null. An empty link hides the view with INVISIBLE, so it still
		// keeps its space in the layout.
		if (linkText.length() > 0)
		{
			infolink.setText(HtmlText.fromHtml(linkText));
			infolink.setVisibility(View.VISIBLE);
		}
		else
			infolink.setVisibility(View.INVISIBLE);

		// The movement method lets the user click links in the spanned text from fromHtml.
		infolink.setMovementMethod(new LinkMovementMethod());

		AppCompatButton okButton = findViewById(DrawableIds.infoOkButton);

		okButton.setOnClickListener(this);
	}
}
