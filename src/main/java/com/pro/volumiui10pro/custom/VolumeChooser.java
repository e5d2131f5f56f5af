/*
 * A small selectable row inflated from volume_chooser, showing an icon and a label. Icon and text
 * come from XML attributes, with ic_other as the icon when none is given, and select switches the
 * row's background between none and the unselected drawable.
 */
package com.pro.volumiui10pro.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pro.volumiui10pro.R;

public class VolumeChooser extends LinearLayout {
    TypedArray typedArray;
    LinearLayout linearLayout;
    ImageView imageView;
    int volumeIcon;
    TextView textView;
    String volumeText;

    /**
     * Inflates the layout but reads no attributes, so icon and text stay as the layout defines
     * them.
     */
    public VolumeChooser(Context context) {
        super(context);
        init();
    }

    public VolumeChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttr(context, attrs);
    }

    public VolumeChooser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttr(context, attrs);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.volume_chooser, this);

        linearLayout = findViewById(R.id.volume_chooser);
        imageView = findViewById(R.id.volume_chooser_icon);
        textView = findViewById(R.id.volume_chooser_text);


    }

    private void readAttr(Context context, AttributeSet attrs) {
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.VolumeChooser);
        volumeIcon = typedArray.getResourceId(R.styleable.VolumeChooser_chooserIcon, R.drawable.ic_other);
        volumeText = typedArray.getString(R.styleable.VolumeChooser_chooserText);
        typedArray.recycle();
        imageView.setImageResource(volumeIcon);
        // A missing chooserText gives null, which leaves the label blank.
        textView.setText(volumeText);
    }

    /**
     * true removes the background and false sets the unselected drawable; each call replaces
     * whatever background was there before, including any set by the layout.
     */
    public void select(boolean b){
        if (b){
            linearLayout.setBackground(null);
        }else {
            linearLayout.setBackground(getResources().getDrawable(R.drawable.unselected));
        }
    }

}
