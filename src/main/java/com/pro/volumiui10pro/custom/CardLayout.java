/*
 * Builds a settings card from the card_layout layout: an image, title, description, an on/off
 * label and a collapsible area holding optional sections such as a theme preview, position seek
 * bar, app list, radio groups, a draggable volume list and a color picker. XML attributes read in
 * readAttr decide which sections are visible, and enabling the themes, list, drag or color section
 * starts the card expanded. When collapsed, the area is shifted up by 68dp; descriptionView slides
 * it back and forth and turns the expand arrow to 90 degrees when opening and to 0 when closing.
 * Hosting code reaches the inner views through the getters to attach listeners and set values.
 */
package com.pro.volumiui10pro.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.pro.volumiui10pro.DimensionConverter;
import com.pro.volumiui10pro.R;

public class CardLayout extends RelativeLayout {

    /**
     * Used only inside readAttr; it is recycled there and must not be read afterwards.
     */
    TypedArray typedArray;
    ImageView cardImage;
    ImageView expand;
    TextView title;
    TextView description;
    TextView onOff;
    LinearLayout themes;
    LinearLayout position;
    LinearLayout descriptionAndRest;
    RelativeLayout themeBg;
    RelativeLayout themeBg2;
    ImageView themeMute;
    FrameLayout themeProgress;
    ImageView themeIcon;
    SeekBar seekBarPosition;
    RecyclerView listView;
    RadioGroup radioGroupSide;
    RadioButton left;
    RadioButton right;
    RadioGroup radioGroupAnimation;
    RadioButton accelerateDecelerate;
    RadioButton accelerate;
    RadioButton anticipate;
    RadioButton anticipateOvershoot;
    RadioButton decelerate;
    RadioButton linear;
    RadioButton overshoot;
    RadioGroup radioGroupAnimationSpeed;
    RadioButton halfAnimation;
    RadioButton oneAnimation;
    RadioButton doubleAnimation;
    DragLinearLayout dragLinearLayout;
    VolumeChooser music;
    VolumeChooser alarm;
    VolumeChooser ring;
    VolumeChooser voiceCall;
    VolumeChooser notifications;
    VolumeChooser system;
    LinearLayout colorSection;
    TextView transparencyPercentage;
    SeekBar transparency;
    GridLayout gridLayout;
    EditText hexEditText;
    Button hexButton;
    /**
     * Created in init, bound to the looper of the thread building the view, and used only to delay
     * the visibility changes in descriptionView.
     */
    Handler handler;
    String titleString;
    String descriptionString;
    int image;
    int cardImageColor;
    /**
     * Section flags read once from XML attributes in readAttr, each defaulting to false; changing
     * them later has no effect because visibility is applied only there.
     */
    boolean themesBoolean;
    boolean onOffBoolean;
    boolean positionBoolean;
    boolean radioAnimationBoolean;
    boolean radioAnimationSpeedBoolean;
    boolean radioSideBoolean;
    boolean listBoolean;
    boolean dragLinearLayoutBoolean;
    boolean colorSectionBoolean;

    /**
     * Inflates nothing and reads no attributes, so every view field stays null with this
     * constructor.
     */
    public CardLayout(Context context) {
        super(context);
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run before readAttr because readAttr writes into the views that init looks up.
        init();
        readAttr(context, attrs);
    }

    public CardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttr(context, attrs);
    }

    private void init() {
        // The layout is inflated with this view as parent, so its children sit directly under the
        // card and the findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.card_layout, this);

        cardImage = findViewById(R.id.card_image);
        expand = findViewById(R.id.expand);
        descriptionAndRest = findViewById(R.id.description_rest);
        // The collapsible area starts shifted up by the value DimensionConverter gives for "68dp"
        // on this display, its collapsed position; the int cast truncates, so for example 136.5
        // gives a shift of -136.
        descriptionAndRest.setTranslationY(-(int) DimensionConverter.stringToDimension("68dp",getResources().getDisplayMetrics()));

        // The arrow is the only control the card wires itself; it opens or closes the area through
        // descriptionView.
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionView();
            }
        });

        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        onOff = findViewById(R.id.on_off);
        themes = findViewById(R.id.themes);
        themeBg = findViewById(R.id.theme_bg);
        themeBg2 = findViewById(R.id.theme_bg_2);
        themeMute = findViewById(R.id.theme_mute);
        themeProgress = findViewById(R.id.theme_progress);
        themeIcon = findViewById(R.id.theme_icon);
        seekBarPosition = findViewById(R.id.seekbar_position);
        listView = findViewById(R.id.listview);
        radioGroupSide = findViewById(R.id.radio_side);
        left = findViewById(R.id.left);
        right = findViewById(R.id.right);
        position = findViewById(R.id.position_card);
        radioGroupAnimation = findViewById(R.id.radio_animation);
        accelerateDecelerate = findViewById(R.id.accelerate_decelerate);
        accelerate = findViewById(R.id.accelerate);
        anticipate = findViewById(R.id.anticipate);
        anticipateOvershoot = findViewById(R.id.anticipate_overshoot);
        decelerate = findViewById(R.id.decelerate);
        linear = findViewById(R.id.linear);
        overshoot = findViewById(R.id.overshoot);
        radioGroupAnimationSpeed = findViewById(R.id.radio_animation_speed);
        halfAnimation = findViewById(R.id.half_animation);
        oneAnimation = findViewById(R.id.one_animation);
        doubleAnimation = findViewById(R.id.double_animation);
        dragLinearLayout = findViewById(R.id.volumes_list);
        music = findViewById(R.id.music);
        ring = findViewById(R.id.ring);
        alarm = findViewById(R.id.alarm);
        voiceCall = findViewById(R.id.voice_call);
        notifications = findViewById(R.id.notification);
        system = findViewById(R.id.system);
        colorSection = findViewById(R.id.color_section);
        transparencyPercentage = findViewById(R.id.transparency_percentage);
        transparency = findViewById(R.id.seekbar_transparency);
        gridLayout = findViewById(R.id.grid);
        hexEditText = findViewById(R.id.hex_edit_text);
        hexButton = findViewById(R.id.hex_button);
        handler = new Handler();
    }

    private void readAttr(Context context, AttributeSet attrs) {
        // Only the CardLayout styleable is read; every missing boolean falls back to false and a
        // missing image color falls back to colorAccent.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardLayout);
        colorSectionBoolean = typedArray.getBoolean(R.styleable.CardLayout_cardColorSection, false);
        cardImageColor = typedArray.getInt(R.styleable.CardLayout_cardImageColor, getResources().getColor(R.color.colorAccent));
        image = typedArray.getResourceId(R.styleable.CardLayout_cardImage, 0);
        titleString = typedArray.getString(R.styleable.CardLayout_cardTitle);
        descriptionString = typedArray.getString(R.styleable.CardLayout_cardDescription);
        onOffBoolean = typedArray.getBoolean(R.styleable.CardLayout_cardOnOff, false);
        positionBoolean = typedArray.getBoolean(R.styleable.CardLayout_cardPositionSection, false);
        themesBoolean = typedArray.getBoolean(R.styleable.CardLayout_cardThemesSection, false);
        listBoolean = typedArray.getBoolean(R.styleable.CardLayout_cardListSection, false);
        radioSideBoolean = typedArray.getBoolean(R.styleable.CardLayout_cardSideRadios, false);
        radioAnimationBoolean = typedArray.getBoolean(R.styleable.CardLayout_cardAnimationRadios, false);
        radioAnimationSpeedBoolean = typedArray.getBoolean(R.styleable.CardLayout_cardSpeedRadios, false);
        dragLinearLayoutBoolean = typedArray.getBoolean(R.styleable.CardLayout_cardDragSection, false);
        // Recycled right after reading so the attribute storage can be reused; every value needed
        // later was copied into a field first.
        typedArray.recycle();

        // MULTIPLY tints the icon by multiplying each pixel with cardImageColor, so white areas
        // take the color and black stays black.
        cardImage.setColorFilter(cardImageColor, PorterDuff.Mode.MULTIPLY);
        cardImage.setImageDrawable(getResources().getDrawable(image));
        title.setText(titleString);
        description.setText(descriptionString);

        // The on/off label is only shown or hidden here; its text is set by setOn.
        if (onOffBoolean) {
            onOff.setVisibility(VISIBLE);
        } else {
            onOff.setVisibility(GONE);
        }
        // The position seek bar and its container are toggled together so neither is left visible
        // alone.
        if (positionBoolean) {
            seekBarPosition.setVisibility(VISIBLE);
            position.setVisibility(VISIBLE);
        } else {
            seekBarPosition.setVisibility(GONE);
            position.setVisibility(GONE);
        }

        // Each section that must be seen at start undoes the 68dp shift from init and makes the
        // area visible, so the card opens expanded.
        if (themesBoolean) {
            descriptionAndRest.setTranslationY(0);
            descriptionAndRest.setVisibility(VISIBLE);
            themes.setVisibility(VISIBLE);
        } else {
            themes.setVisibility(GONE);
        }

        if (listBoolean) {
            // Sets the arrow to its open angle at once to match the expanded area; the drag
            // section below animates to the same angle instead.
            expand.setRotation(90);
            descriptionAndRest.setTranslationY(0);
            descriptionAndRest.setVisibility(VISIBLE);
            listView.setVisibility(VISIBLE);
        } else {
            listView.setVisibility(GONE);

        }

        if (radioSideBoolean) {
            radioGroupSide.setVisibility(VISIBLE);
        } else {
            radioGroupSide.setVisibility(GONE);
        }

        if (radioAnimationBoolean) {
            radioGroupAnimation.setVisibility(VISIBLE);
        } else {
            radioGroupAnimation.setVisibility(GONE);
        }

        if (radioAnimationSpeedBoolean){
            radioGroupAnimationSpeed.setVisibility(VISIBLE);
        }else {
            radioGroupAnimationSpeed.setVisibility(GONE);
        }

        if (dragLinearLayoutBoolean){
            expand.animate().rotation(90);
            descriptionAndRest.setTranslationY(0);
            descriptionAndRest.setVisibility(VISIBLE);
            dragLinearLayout.setVisibility(VISIBLE);
        }else {
            dragLinearLayout.setVisibility(GONE);
        }

        // A card with several expanding flags just repeats the same reset, ending in the same
        // expanded state.
        if (colorSectionBoolean) {
            descriptionAndRest.setTranslationY(0);
            descriptionAndRest.setVisibility(VISIBLE);
            colorSection.setVisibility(VISIBLE);
        } else {
            colorSection.setVisibility(GONE);
        }
    }

    /**
     * Changes only the label text; whether the label is visible at all is fixed by cardOnOff in
     * readAttr.
     */
    public void setOn(boolean b){
        if (b){
            onOff.setText(getResources().getString(R.string.on));
        }else {
            onOff.setText(getResources().getString(R.string.off));
        }
    }


    /**
     * The area's visibility is the open/closed state, with VISIBLE meaning open; opening slides it
     * back to 0 over 400 ms, shows it after 250 ms and turns the arrow to 90 degrees.
     */
    public void descriptionView(){
        if (descriptionAndRest.getVisibility() == VISIBLE){
            // Closing slides up by the same 68dp used in init over 400 ms, and hiding after 200 ms
            // removes the area while it is still halfway through the slide.
            descriptionAndRest.animate().translationY(-(int) DimensionConverter.stringToDimension("68dp",getResources().getDisplayMetrics())).setDuration(400);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    descriptionAndRest.setVisibility(GONE);
                }
            }, 200);
            expand.animate().rotation(0);
        }else {
            descriptionAndRest.animate().translationY(0).setDuration(400);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The area only becomes VISIBLE 250 ms into its slide, which is also when a
                    // later tap starts to treat the card as open.
                    descriptionAndRest.setVisibility(VISIBLE);
                }
            }, 250);
            expand.animate().rotation(90);
        }

    }



    /**
     * The value is used directly as an ARGB color for the MULTIPLY tint, replacing the one set
     * from cardImageColor.
     */
    public void setCardImageColor(int colorId){
        cardImage.setColorFilter(colorId, PorterDuff.Mode.MULTIPLY);
    }

    public void setCardImageDrawable(Drawable drawable){
        cardImage.setImageDrawable(drawable);
    }

    /**
     * The getters below hand out the inner views so the hosting screen can attach listeners, set
     * values and read selections.
     */
    public RelativeLayout getThemeBg() {
        return themeBg;
    }

    public RelativeLayout getThemeBg2() {
        return themeBg2;
    }

    public ImageView getThemeMute() {
        return themeMute;
    }

    public FrameLayout getThemeProgress() {
        return themeProgress;
    }

    public ImageView getThemeIcon() {
        return themeIcon;
    }

    public SeekBar getSeekBarPosition() {
        return seekBarPosition;
    }

    public RecyclerView getListView() {
        return listView;
    }

    public RadioButton getLeftSide() {
        return left;
    }

    public RadioButton getRightSide() {
        return right;
    }

    public RadioButton getAccelerateDecelerate() {
        return accelerateDecelerate;
    }

    public RadioButton getAccelerate() {
        return accelerate;
    }

    public RadioButton getAnticipate() {
        return anticipate;
    }

    public RadioButton getAnticipateOvershoot() {
        return anticipateOvershoot;
    }

    public RadioButton getDecelerate() {
        return decelerate;
    }

    public RadioButton getLinear() {
        return linear;
    }

    public RadioButton getOvershoot() {
        return overshoot;
    }

    public RadioButton getHalfAnimation() {
        return halfAnimation;
    }

    public RadioButton getOneAnimation() {
        return oneAnimation;
    }

    public RadioButton getDoubleAnimation() {
        return doubleAnimation;
    }

    public DragLinearLayout getDragLinearLayout(){ return dragLinearLayout;}

    /**
     * Each chooser comes from the inflated layout; the card sets no icon, text or selection on
     * them itself.
     */
    public VolumeChooser getMusic() { return music;}

    public VolumeChooser getAlarm() { return alarm;}

    public VolumeChooser getRing() { return ring;}

    public VolumeChooser getVoiceCall() { return voiceCall;}

    public VolumeChooser getNotifications() { return notifications;}

    public VolumeChooser getSystem() { return system;}

    public TextView getTransparencyPercentage() { return transparencyPercentage;}

    public SeekBar getTransparency() { return transparency;}

    public GridLayout getGridLayout() { return gridLayout;}

    public EditText getHexEditText() { return hexEditText;}

    public Button getHexButton() { return hexButton;}

}
