/*
 * Builds a compound slider from the volume_slider layout: a VerticalSeekBar and an ImageButton
 * icon, which callers reach through the getters. Colours come from the "VoluMIUIPreference" shared
 * preferences. updateColors uses the stored darkModeBoolean to choose the dark or light key set.
 * setColors turns each transparency index and colour into a hex string, and updateColors then
 * tints the seek bar's second layer and the icon with those strings. Construction runs init before
 * readAttr, because readAttr needs the icon to exist before it can apply the XML sliderImage
 * attribute.
 */
package com.pro.volumiui10pro.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pro.volumiui10pro.R;

public class VolumeSlider extends RelativeLayout {

    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";
    SharedPreferences preferences;
    VerticalSeekBar volumeSeekBar;
    ImageButton volumeIcon;
    TypedArray typedArray;
    int image;

    LayerDrawable volumeLayerDrawable;
    boolean darkModeBoolean;
    int lightIconsKey, lightIconsTransparencyKey,
            darkIconsKey, darkIconsTransparencyKey,
            lightAccentKey, lightAccentTransparencyKey,
            darkAccentKey, darkAccentTransparencyKey;
    String accentColor, selectedIconsColor;


    public VolumeSlider(Context context) {
        super(context);
        // With no AttributeSet there is nothing to read, so the icon keeps whatever image the
        // inflated layout gives it.
        init();
    }

    public VolumeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttr(context,attrs);
    }

    public VolumeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttr(context,attrs);
    }

    public VolumeSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        readAttr(context,attrs);
    }

    /**
     * The preferences and view lookups must be set before updateColors runs. The cast assumes the
     * seek bar's progress drawable is a LayerDrawable.
     */
    private void init(){
        preferences = getContext().getSharedPreferences(VOLUMIUI_PREFERENCES, Context.MODE_PRIVATE);
        LayoutInflater.from(getContext()).inflate(R.layout.volume_slider,this);

        volumeSeekBar = findViewById(R.id.volume_seekbar);
        volumeIcon = findViewById(R.id.volume_icon);
        volumeLayerDrawable = (LayerDrawable) volumeSeekBar.getProgressDrawable();

        updateColors();
    }

    /**
     * Loads four values for the current mode, falling back to resource colours and transparency
     * index 0, and applies them. Call it again after the preferences change to retint.
     */
    public void updateColors(){
        darkModeBoolean = preferences.getBoolean("darkModeBoolean", false);
        if(darkModeBoolean){
            darkAccentTransparencyKey = preferences.getInt("darkAccentTransparencyKey", 0);
            darkAccentKey = preferences.getInt("darkAccentKey", getResources().getColor(R.color.colorAccentDark));

            darkIconsTransparencyKey = preferences.getInt("darkIconsTransparencyKey", 0);
            darkIconsKey = preferences.getInt("darkIconsKey", getResources().getColor(R.color.settingsColorDark));

            setColors(darkAccentTransparencyKey,darkAccentKey,darkIconsTransparencyKey,darkIconsKey);
        } else {
            lightAccentTransparencyKey = preferences.getInt("lightAccentTransparencyKey",0);
            lightAccentKey = preferences.getInt("lightAccentKey", getResources().getColor(R.color.colorAccent));

            lightIconsTransparencyKey = preferences.getInt("lightIconsTransparencyKey", 0);
            lightIconsKey = preferences.getInt("lightIconsKey", getResources().getColor(R.color.settingsColorLight));

            setColors(lightAccentTransparencyKey,lightAccentKey,lightIconsTransparencyKey,lightIconsKey);
        }

        // Only the layer at index 1 is tinted, and MULTIPLY blends the parsed colour with that
        // layer's pixels. Color.parseColor throws IllegalArgumentException if the built string is
        // not a format it accepts.
        volumeLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColor), PorterDuff.Mode.MULTIPLY);
        volumeIcon.setColorFilter(Color.parseColor(selectedIconsColor), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Each transparency key is an index into the transparency string array, so it must be within
     * that array's bounds. Masking with 0xFFFFFF drops the alpha byte, and the format pads to six
     * digits. For example, 0xFF3F51B5 becomes "#3F51B5", split("#")[1] gives "3F51B5", and the
     * result is "#" plus the chosen transparency entry plus "3F51B5".
     */
    public void setColors(int accentTransparencyKey, int accentKey, int iconsTransparencyKey , int iconsKey) {
        accentColor = "#" + getResources().getStringArray(R.array.transparency)[accentTransparencyKey]
                + String.format("#%06X", (0xFFFFFF & accentKey)).split("#")[1];

        selectedIconsColor = "#" + getResources().getStringArray(R.array.transparency)[iconsTransparencyKey]
                + String.format("#%06X", (0xFFFFFF & iconsKey)).split("#")[1];
    }

    private void readAttr(Context context, AttributeSet attrs){
        this.typedArray = context.obtainStyledAttributes(attrs,R.styleable.VolumeSlider);
        // ic_other is used when the image is not set.
        image = typedArray.getResourceId(R.styleable.VolumeSlider_sliderImage,R.drawable.ic_other);
        // The TypedArray is recycled right after its one read and must not be used afterwards.
        typedArray.recycle();
        volumeIcon.setImageResource(image);
    }

    public ImageButton getVolumeIcon() {
        return volumeIcon;
    }

    public VerticalSeekBar getVolumeSeekBar() {
        return volumeSeekBar;
    }

    public void setVolumeIcon(Drawable image) {
        volumeIcon.setImageDrawable(image);
    }
}
