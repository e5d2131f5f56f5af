/*
 * Card view that inflates card_layout into itself and binds its child views. It then reads XML
 * attributes to set the header image's tint, drawable and alpha, the title and description text,
 * and which of the grid, list and radio-group sections show. Callers reach the child views through
 * getters and can change the tint and alpha later. Only the constructors taking an AttributeSet
 * run init and readAttr; with the Context-only one, every child-view field stays null.
 */
package com.pro.volumiui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class CardLayout extends CardView {

    ImageView cardImage;
    TextView title, description;
    RadioGroup radioGroup;
    RadioButton topLeft, centerLeft, bottomLeft, topRight, centerRight, bottomRight;
    GridLayout gridLayout;
    ListView listView;

    String titleString;
    int image;
    int imageAlpha;
    String descriptionString;
    boolean gridBoolean;
    boolean listBoolean;
    int cardImageColor;

    boolean radioBoolean;

    SharedPreferences preferences;
    final String CONTROLCENTER_PREFERENCES = "ControlCenterPreference";

    TypedArray typedArray;

    public CardLayout(Context context) {
        super(context);
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttr(context, attrs);
    }

    public CardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttr(context, attrs);
    }

    /**
     * Must run before readAttr, which writes into the views found here.
     */
    private void init() {
        preferences = getContext().getSharedPreferences(CONTROLCENTER_PREFERENCES, Context.MODE_PRIVATE);

        // Passing this card as root attaches the layout's views as its children, so the
        // findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.card_layout, this);

        cardImage = (ImageView) findViewById(R.id.card_image);
        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        gridLayout = (GridLayout) findViewById(R.id.grid);
        listView = (ListView) findViewById(R.id.listview);

        radioGroup = (RadioGroup) findViewById(R.id.radio);
        topLeft = (RadioButton) findViewById(R.id.topLeft);
        centerLeft = (RadioButton) findViewById(R.id.centerLeft);
        bottomLeft = (RadioButton) findViewById(R.id.bottomLeft);
        topRight = (RadioButton) findViewById(R.id.topRight);
        centerRight = (RadioButton) findViewById(R.id.centerRight);
        bottomRight = (RadioButton) findViewById(R.id.bottomRight);
    }

    private void readAttr(Context context, AttributeSet attributeSet) {

        // The numbers passed to the getters below are positions in the CardLayout styleable array
        // and must follow its attribute order. A change there makes a getter read a different
        // attribute.
        typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CardLayout);

        cardImageColor = typedArray.getInt(1, getResources().getColor(R.color.gray));
        image = typedArray.getResourceId(4, 0);
        // With no alpha attribute, 102 out of 255 applies, which makes the image about 40% opaque.
        imageAlpha = typedArray.getInt(5, 102);
        // A missing title or description gives null, which setText shows as empty text.
        titleString = typedArray.getString(8);
        descriptionString = typedArray.getString(2);

        gridBoolean = typedArray.getBoolean(3, false);
        listBoolean = typedArray.getBoolean(6, false);
        radioBoolean = typedArray.getBoolean(7, false);
        // Every value is copied into a field before recycling, because the array must not be read
        // after it is returned.
        typedArray.recycle();

        // MULTIPLY multiplies the tint with the drawable's pixels, so white areas take the tint
        // colour and transparent areas stay clear.
        cardImage.setColorFilter(cardImageColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        cardImage.setImageDrawable(getResources().getDrawable(image));
        cardImage.setImageAlpha(imageAlpha);

        title.setText(titleString);

        description.setText(descriptionString);

        // When its flag is false or absent, each section is GONE rather than INVISIBLE, so it
        // takes no space in the card.
        if(gridBoolean)
            gridLayout.setVisibility(View.VISIBLE);
        else
            gridLayout.setVisibility(View.GONE);

        if(listBoolean)
            listView.setVisibility(View.VISIBLE);
        else
            listView.setVisibility(View.GONE);

        if(radioBoolean)
            radioGroup.setVisibility(View.VISIBLE);
        else
            radioGroup.setVisibility(View.GONE);

    }

    public void setCardImageColor(int color) {
        // Uses the same mode as readAttr; each call replaces the earlier tint and does not stack
        // on it.
        cardImage.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    public TextView getDescription() {
        return description;
    }

    public GridLayout getGridLayout() {
        return gridLayout;
    }

    public ListView getListView() {
        return listView;
    }

    public void setImageAlpha(int alpha) {
        cardImage.setImageAlpha(alpha);
    }

    public RadioButton getTopLeft() {
        return topLeft;
    }

    public RadioButton getCenterLeft() {
        return centerLeft;
    }

    public RadioButton getBottomLeft() {
        return bottomLeft;
    }

    public RadioButton getTopRight() {
        return topRight;
    }

    public RadioButton getCenterRight() {
        return centerRight;
    }

    public RadioButton getBottomRight() {
        return bottomRight;
    }
}
