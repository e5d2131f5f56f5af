/*
 * Runs one shared check on four single-colour screens. Each card's swatch grid, hex field and
 * transparency bar must write to that screen's own preference keys. check() drives the card in a
 * fixed order, so later assertions also show whether an earlier value was replaced or kept.
 */
package com.pro.volumiui10pro.ui;

import static com.pro.volumiui10pro.TestSupport.prefs;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;

import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.CardLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleColorActivitiesTest {

    private static void check(Class<? extends Activity> screen, int cardId, String key, String transparencyKey, int swatches) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        CardLayout card = activity.findViewById(cardId);
        int[] colours = activity.getResources().getIntArray(swatches);
        // There must be exactly one swatch for each entry of the screen's colour array.
        assertEquals(colours.length, card.getGridLayout().getChildCount());

        card.getGridLayout().getChildAt(1).performClick();
        assertEquals(key, colours[1], prefs().getInt(key, 0));
        card.getHexEditText().setText("A1B2C3");
        card.getHexButton().performClick();
        assertEquals(key, Color.parseColor("#A1B2C3"), prefs().getInt(key, 0));
        // G is not a hex digit, so the colour stored in the step before must stay.
        card.getHexEditText().setText("A1B2CG");
        card.getHexButton().performClick();
        assertEquals("the field takes hex digits only", Color.parseColor("#A1B2C3"), prefs().getInt(key, 0));
        card.getTransparency().setProgress(25);
        assertEquals(transparencyKey, 25, prefs().getInt(transparencyKey, 0));
        // The label wording is matched exactly, so changing its text breaks this check.
        assertEquals("Transparency Percentage: 25", card.getTransparencyPercentage().getText().toString());
    }

    @Test
    public void eachScreenStoresItsColourAndTransparency() {
        check(AccentColorActivity.class, R.id.accent_color, "accentColorKey", "accentTransparencyKey",
                R.array.material_accent_colors);
        check(BackgroundColorActivity.class, R.id.background_color, "backgroundColorKey", "backgroundTransparencyKey",
                R.array.material_colors);
        check(SelectedColorActivity.class, R.id.selected_icons_color, "selectedIconsColorKey",
                "selectedIconsColorTransparencyKey", R.array.material_accent_colors);
        // This screen reuses the accent_color card id but writes to the unselected-icons keys.
        check(UnselectedColorActivity.class, R.id.accent_color, "unselectedIconsColorKey",
                "unselectedIconsColorTransparencyKey", R.array.material_accent_colors);
    }
}
