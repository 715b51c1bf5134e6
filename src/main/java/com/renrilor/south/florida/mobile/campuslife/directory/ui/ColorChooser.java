package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.AppConstants;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Hidden theme screen, opened by tapping a screen title three times: the user enters colors for
 * the theme resources and, optionally, another config URL. The user colors replace the config
 * colors while the stored "com.dub.app.use" value starts with "t".
 */
public class ColorChooser extends com.renrilor.south.florida.mobile.campuslife.ui.Activity {

    private static final String COLORS_PREFS = "com.dub.app.user_colors";

    private final Map<String, EditText> colorFields = new HashMap<String, EditText>();
    private EditText configUrlField;

    /**
     * The colors the user entered, by theme resource name; names without a color are left out.
     */
    public static Map<String, Integer> getUserColors(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(COLORS_PREFS, Context.MODE_PRIVATE);
        Map<String, Integer> colors = new HashMap<String, Integer>();
        for (String name : AppConstants.themeResourceNames) {
            if (prefs.contains(name)) {
                colors.put(name, prefs.getInt(name, Color.BLACK));
            }
        }
        return colors;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_color_chooser);

        Map<String, Integer> userColors = getUserColors(this);
        LinearLayout container = (LinearLayout) findViewById(R.id.color_chooser_container);
        for (String name : AppConstants.themeResourceNames) {
            TextView label = new TextView(this);
            label.setText(name);
            container.addView(label);

            EditText field = new EditText(this);
            field.setSingleLine(true);
            field.setHint("#AARRGGBB");
            if (userColors.containsKey(name)) {
                field.setText(String.format("#%08X", userColors.get(name)));
            }
            container.addView(field);
            colorFields.put(name, field);
        }

        configUrlField = (EditText) findViewById(R.id.color_chooser_config_url);
        configUrlField.setText(PropertyStore.getInstance().getProperty("com.dub.app.config_url"));

        findViewById(R.id.color_chooser_apply).setOnClickListener(v -> applyChoices());
    }

    /**
     * Stores the colors that parse, turns the user theme on when there is at least one, and
     * returns result 1000 with "reset" set when a different config URL was entered.
     */
    private void applyChoices() {
        SharedPreferences.Editor editor = getSharedPreferences(COLORS_PREFS, MODE_PRIVATE).edit();
        boolean hasColors = false;
        for (Map.Entry<String, EditText> entry : colorFields.entrySet()) {
            String value = entry.getValue().getText().toString().trim();
            editor.remove(entry.getKey());
            if (!TextUtils.isEmpty(value)) {
                try {
                    editor.putInt(entry.getKey(), Color.parseColor(value.startsWith("#") ? value : "#" + value));
                    hasColors = true;
                } catch (IllegalArgumentException e) {
                    // an unreadable color is left out
                }
            }
        }
        editor.apply();

        PropertyStore.getInstance().setProperty("com.dub.app.use", hasColors ? "true" : null);
        Style.loadColorOverrides(this);

        String url = configUrlField.getText().toString().trim();
        String currentUrl = PropertyStore.getInstance().getProperty("com.dub.app.config_url");
        Intent data = new Intent();
        data.putExtra("reset", !TextUtils.isEmpty(url) && !url.equals(currentUrl));
        data.putExtra("url", url);
        setResult(1000, data);
        finish();
    }
}
