/*
 * A tutorial card inflated from the tutorial layout, showing a text and three buttons. Every
 * constructor runs init, so it works both from XML and from code; callers set the text with
 * setCardText and attach actions to the buttons returned by the getters.
 */
package com.pro.volumiui10pro.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.pro.volumiui10pro.R;

public class Tutorial extends RelativeLayout {
    CardView card;
    TextView cardText;
    Button cardPermissions;
    Button cardAccessibility;
    Button cardChanges;

    public Tutorial(Context context) {
        super(context);
        init();
    }

    public Tutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Tutorial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.tutorial, this);

        card = findViewById(R.id.card);
        cardText = findViewById(R.id.card_text);
        cardPermissions = findViewById(R.id.card_permissions_button);
        cardAccessibility = findViewById(R.id.card_accessibility_button);
        cardChanges = findViewById(R.id.card_changes_button);
    }

    /**
     * Replaces the whole text; the card reads no attributes, so the text comes only from this call
     * or from the layout.
     */
    public void setCardText(String string){
        cardText.setText(string);
    }

    public Button getCardPermissions(){
        return cardPermissions;
    }

    public Button getCardAccessibility(){
        return cardAccessibility;
    }

    public Button getCardChanges(){
        return cardChanges;
    }

}
