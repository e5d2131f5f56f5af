/*
 * A color picker card inflated from the color_card layout, with a title, a refresh icon, a
 * transparency seek bar with its percentage label, a hex text field with a button, and a grid
 * inside a horizontal scroll view. The card itself fills in only the title, from the
 * colorCardTitle attribute. Every other view is looked up in init and handed to hosting code
 * through getters, which is where listeners and values have to be attached.
 */
package com.pro.volumiui10pro.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pro.volumiui10pro.R;

public class ColorCard extends LinearLayout {
    TypedArray typedArray;
    String titleString;
    TextView title;
    ImageView refresh;
    TextView transparencyPercentage;
    SeekBar seekBarTransparency;
    EditText hexEditText;
    Button hexButton;
    /**
     * Looked up but returned by no getter, so callers reach the grid inside it only through
     * getGridLayout.
     */
    HorizontalScrollView horizontalScrollView;
    GridLayout gridLayout;


    /**
     * Skips init and readAttr, so every view field stays null with this constructor.
     */
    public ColorCard(Context context) {
        super(context);
    }

    public ColorCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs first because readAttr writes the title into the view that init finds.
        init();
        readAttr(context, attrs);
    }

    public ColorCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttr(context, attrs);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.color_card, this);

        title = findViewById(R.id.title);
        refresh = findViewById(R.id.refresh);
        transparencyPercentage = findViewById(R.id.transparency_percentage);
        seekBarTransparency = findViewById(R.id.seekbar_transparency);
        hexEditText = findViewById(R.id.hex_edit_text);
        hexButton = findViewById(R.id.hex_button);
        horizontalScrollView = findViewById(R.id.horizontal_scroll);
        gridLayout = findViewById(R.id.grid);
    }

    /**
     * A missing title attribute gives null, which leaves the title blank.
     */
    private void readAttr(Context context, AttributeSet attrs) {
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorCard);
        titleString = typedArray.getString(R.styleable.ColorCard_colorCardTitle);
        typedArray.recycle();
        title.setText(titleString);
    }

    public ImageView getRefresh(){
        return refresh;
    }

    public TextView getTransparencyPercentage(){
        return transparencyPercentage;
    }

    public SeekBar getSeekBarTransparency(){
        return seekBarTransparency;
    }

    public EditText getHexEditText(){
        return hexEditText;
    }

    public Button getHexButton(){
        return hexButton;
    }

    public GridLayout getGridLayout(){
        return gridLayout;
    }

}
