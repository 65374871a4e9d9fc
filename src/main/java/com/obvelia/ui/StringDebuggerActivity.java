/*
 * Debug screen that lists string resource names from stringNames.json in a spinner. For the chosen
 * name it shows the English text above the text in the current locale. Names resolve to ids
 * through getIdentifier, and a name without a resource gets id 0, which blanks both views. Both
 * texts pass through formatForDisplay, which fills placeholders with sample values, renders HTML
 * and turns marker symbols into icons, while raw and escaped forms are logged. Previous and next
 * buttons step the spinner, and the local text can be copied to the clipboard.
 */
package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.DrawableIds;
import app.core.DrawableRes2;
import app.core.LayoutRes2;
import app.core.ThemeRes;
import app.util.FileUtils;
import app.util.HtmlText;
import app.util.Logger;
import app.util.UiUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import com.obvelia.streamer.StreamService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows each listed string resource in English and in the current locale, to help check translations.
 */

public class StringDebuggerActivity extends BaseActivity
{
    private Intent serviceIntent;
    private AppCompatTextView englishView;
    private AppCompatTextView localView;
    private AppCompatSpinner stringSpinner;
    private List<Integer> stringIds;
    private Resources englishResources;

    /**
     * These match positional placeholders with a single digit, such as %1$d and %2$s; "%10$s" does
     * not match.
     */
    final Pattern percentDPattern = Pattern.compile("%[0-9]\\$d");
    final Pattern percentSPattern = Pattern.compile("%[0-9]\\$s");
    final Pattern symbolPattern = Pattern.compile("[\u2601\u266a\u2630\u2386\u23f5]");

    private String escapeNonText(final String in) {
        final StringBuilder out = new StringBuilder();
        for (char ch : in.toCharArray()) {
            Character escapedCh = ch;
            out.append('{');
            if ("".equals(escapedCh.toString().replaceAll("[\\p{L}\\p{P}\\p{M} ]", ""))) {
                out.append(escapedCh);
            }
            else {
                out.append(String.format("\\u%04X",(int) escapedCh));
            }
            out.append('}');
        }
        return out.toString();
    }

    private Configuration englishConfiguration() {
        // Copies the current configuration so only the locale differs, and
        // createConfigurationContext then yields resources in English.
        final Configuration englishConfiguration = new Configuration(getResources().getConfiguration());
        englishConfiguration.setLocale(new Locale("en"));
        return englishConfiguration;
    }

    private void copyToClipboard() {
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText("text", localView.getText());
        clipboard.setPrimaryClip(clip);
    }

    private void matchSpinnerWidth() {
        // Copies the width of one view onto the other. It is called through post so that widths
        // are already measured.
        int spinnerWidth = findViewById(DrawableIds.debugWidthSource).getWidth();
        final View otherView = findViewById(DrawableIds.debugWidthTarget);
        otherView.getLayoutParams().width = spinnerWidth;
        otherView.requestLayout();
    }

    /**
     * Each loop restarts its matcher after a replacement because the string length changes. For
     * example, "%1$s has %2$d items" becomes "STRING has 777 items". HTML parsing happens after
     * placeholders are filled, and only if the text contains '<'.
     */
    private CharSequence formatForDisplay(@NonNull final String inStr, @NonNull final String rtlReplaceWord) {
        String tempStr = inStr;
        Spanned outCs;

        Matcher matcher = percentDPattern.matcher(tempStr);
        while (matcher.find()) {
            tempStr = tempStr.substring(0, matcher.start()) + "777" + tempStr.substring(matcher.end());
            matcher = percentDPattern.matcher(tempStr);
        }

        matcher = percentSPattern.matcher(tempStr);
        while (matcher.find()) {
            tempStr = tempStr.substring(0, matcher.start()) + rtlReplaceWord + tempStr.substring(matcher.end());
            matcher = percentSPattern.matcher(tempStr);
        }

        // This already has the %1$s, etc. handled above.
        if (tempStr.contains("<")) {
            outCs = HtmlText.fromHtml(tempStr);
        }
        else {
            outCs = new SpannableStringBuilder(tempStr);
        }

        // Replace each expected symbol with an icon. The plain String is updated after each match
        // so that the positions of the remaining matches are found in the current text.
        tempStr = outCs.toString();

        matcher = symbolPattern.matcher(tempStr);
        while (matcher.find()) {
            tempStr = tempStr.substring(0, matcher.start()) + '\u2665' + tempStr.substring(matcher.end());
            outCs = UiUtils.addIconAt(this, outCs, matcher.start(), DrawableRes2.symbolIcon, 0);
            matcher = symbolPattern.matcher(tempStr);
        }

        return outCs;
    }

    public void copyText(final View ignored) {
        final long delay = 333;
        // The copy runs on the main handler after a short delay rather than inside the click.
        AppGlobals.handler.postDelayed(this::copyToClipboard, delay);
    }

    public void nextClicked(final View ignored) {
        final int currIdx = stringSpinner.getSelectedItemPosition();

        // With no items getSelectedItemPosition returns -1, and -1 >= -1 also returns, so no
        // selection is set.
        if (currIdx >= stringIds.size() - 1) {
            return;
        }

        stringSpinner.setSelection(currIdx + 1);
    }

    public void okClicked(final View ignored) {
        final long delay = 333;
        AppGlobals.handler.postDelayed(this::finish, delay);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState)
    {
        Logger.debugStack("savedInstanceState=%s", savedInstanceState);
        setTheme(AppGlobals.darkTheme ? ThemeRes.debugDark : ThemeRes.debugLight);
        // Passing null means saved state is not restored, so the screen starts fresh.
        super.onCreate(null);

        serviceIntent = StreamService.redirectIntent(this);
        if (serviceIntent != null) return;

        setContentView(LayoutRes2.stringDebugger);
        stringSpinner = findViewById(DrawableIds.debugStringSpinner);
        englishView = findViewById(DrawableIds.debugEnglishText);
        localView = findViewById(DrawableIds.debugLocalText);

        // English resources to compare against, and the list of string names to show.
        englishResources = createConfigurationContext(englishConfiguration()).getResources();
        JSONArray stringNamesArray = FileUtils.readJsonArray("stringNames.json");
        final Resources resources = getResources();
        final int arrayLength = stringNamesArray.length();
        final List<String> stringNames = new ArrayList<>(arrayLength);
        stringIds = new ArrayList<>(arrayLength);

        for (int idx = 0; idx < arrayLength; ++idx) {
            try {
                // An entry that get cannot read is skipped for both lists, so names and ids stay
                // aligned by index.
                final String name = (String) stringNamesArray.get(idx);
                stringNames.add(name);
                // getIdentifier returns 0 for a name with no string resource, and onItemSelected
                // checks for it.
                stringIds.add(resources.getIdentifier(name, "string", AppGlobals.packageName));
            } catch (JSONException ignored) {
            }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stringNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stringSpinner.setAdapter(adapter);

        final boolean rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        stringSpinner.setSelection(AppGlobals.prefs.getInt("fontSize", 2), false);
        stringSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // A listed name with no string resource (id 0) has no text to show.
                if (stringIds.get(position) == 0) {
                    localView.setText("");
                    englishView.setText("");
                    return;
                }
                final String engStr = englishResources.getString(stringIds.get(position));
                Logger.warn("ENG>{%s}",engStr);
                Logger.warn("ENG>{{%s}}",escapeNonText(engStr));
                Logger.warn(" ");
                final String locStr = AppGlobals.getString(stringIds.get(position));
                Logger.warn("LOC>{%s}",locStr);
                Logger.warn("LOC>{{%s}}",escapeNonText(locStr));
                // Right-to-left locales get an RTL placeholder word so the filled text keeps its
                // direction. English always uses "STRING".
                localView.setText(formatForDisplay(locStr, rtl ? "אאאאא" : "STRING"));
                englishView.setText(formatForDisplay(engStr, "STRING"));
            }
            @Override public void onNothingSelected(final AdapterView<?> parent) { }
        });

        // Match the widths once the layout is done.
        findViewById(DrawableIds.debugWidthSource).post(this::matchSpinnerWidth);
    }

    @Override
    protected void onDestroy()
    {
        if (serviceIntent != null) startActivity(serviceIntent);

        // Drops view and resource references when the activity is destroyed.
        englishView = null;
        localView = null;
        englishResources = null;
        stringSpinner = null;
        stringIds = null;

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    public void prevClicked(final View ignored) {
        final int currIdx = stringSpinner.getSelectedItemPosition();

        // Also covers an empty list, where the position is -1.
        if (currIdx <= 0) {
            return;
        }
        stringSpinner.setSelection(currIdx - 1);
    }
}
