/*
 * Tests the light and dark theme editors. Their colour cards each hold a swatch grid, a refresh
 * button, a transparency bar and a hex field. previewBackground reads the tint on a preview card's
 * background, and checkedSwatches counts the swatches that show ic_check. Together they let the
 * tests check that at most one swatch is marked and that the preview follows the stored colour.
 */
package com.pro.volumiui10pro.ui;

import static com.pro.volumiui10pro.TestSupport.idle;
import static com.pro.volumiui10pro.TestSupport.preferenceBroadcasts;
import static com.pro.volumiui10pro.TestSupport.prefs;
import static com.pro.volumiui10pro.TestSupport.resId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.PorterDuffColorFilter;
import android.widget.GridLayout;
import android.widget.ImageButton;

import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.CardLayout;
import com.pro.volumiui10pro.custom.ColorCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeEditorsTest {

    private static int previewBackground(CardLayout card) {
        // If the background has no colour filter, the cast gives null and getColor throws.
        return ((PorterDuffColorFilter) card.getThemeBg().getBackground().getColorFilter()).getColor();
    }

    private static int checkedSwatches(GridLayout grid) {
        int checked = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageButton swatch = (ImageButton) grid.getChildAt(i);
            // Swatches with no drawable count as unmarked, and the null check keeps resId from
            // getting null.
            if (swatch.getDrawable() != null && resId(swatch.getDrawable()) == R.drawable.ic_check) {
                checked++;
            }
        }
        return checked;
    }

    @Test
    public void swatchStoresTheColourMarksOneSwatchAndRepaintsThePreview() {
        LightThemeActivity activity = Robolectric.buildActivity(LightThemeActivity.class).setup().get();
        idle();
        ColorCard background = activity.findViewById(R.id.light_background_color);
        GridLayout grid = background.getGridLayout();
        int[] colours = activity.getResources().getIntArray(R.array.material_colors);
        assertEquals(colours.length, grid.getChildCount());

        long before = preferenceBroadcasts();
        // Two clicks in a row: the second must replace the first, leaving one mark and two
        // broadcasts.
        grid.getChildAt(2).performClick();
        grid.getChildAt(4).performClick();
        assertEquals(colours[4], prefs().getInt("lightBgKey", 0));
        assertEquals(1, checkedSwatches(grid));
        assertEquals(colours[4], previewBackground(activity.findViewById(R.id.light_theme_card)));
        assertEquals(before + 2, preferenceBroadcasts());

        // Refresh must remove the key rather than write a default, clear every mark and return the
        // preview to light_gray.
        background.getRefresh().performClick();
        assertFalse(prefs().contains("lightBgKey"));
        assertEquals(0, checkedSwatches(grid));
        assertEquals(activity.getColor(R.color.light_gray),
                previewBackground(activity.findViewById(R.id.light_theme_card)));
    }

    @Test
    public void transparencyAndSixDigitHexAreStored() {
        LightThemeActivity activity = Robolectric.buildActivity(LightThemeActivity.class).setup().get();
        ColorCard accent = activity.findViewById(R.id.light_accent_color);
        // The progress is stored as-is and shown in the label: 40 gives "Transparency Percentage:
        // 40".
        accent.getSeekBarTransparency().setProgress(40);
        assertEquals(40, prefs().getInt("lightAccentTransparencyKey", 0));
        assertEquals("Transparency Percentage: 40", accent.getTransparencyPercentage().getText().toString());

        // G is not a hex digit, so only five digits remain and nothing may be stored.
        accent.getHexEditText().setText("12AB4G");
        accent.getHexButton().performClick();
        assertFalse("five digits are not a colour", prefs().contains("lightAccentKey"));
        accent.getHexEditText().setText("12AB40");
        accent.getHexButton().performClick();
        // Six digits are read as RGB with full alpha, so 12AB40 becomes 0xFF12AB40.
        assertEquals(0xFF12AB40, prefs().getInt("lightAccentKey", 0));
    }

    @Test
    public void darkEditorStoresUnderTheDarkKeys() {
        // The card type is the same as in the light editor, but the keys start with "dark" and the
        // grid uses the accent colour array.
        DarkThemeActivity activity = Robolectric.buildActivity(DarkThemeActivity.class).setup().get();
        ColorCard icons = activity.findViewById(R.id.dark_icon_color);
        int[] colours = activity.getResources().getIntArray(R.array.material_accent_colors);
        icons.getGridLayout().getChildAt(3).performClick();
        assertEquals(colours[3], prefs().getInt("darkIconsKey", 0));
        assertEquals(1, checkedSwatches(icons.getGridLayout()));
        icons.getSeekBarTransparency().setProgress(10);
        assertEquals(10, prefs().getInt("darkIconsTransparencyKey", 0));
    }
}
