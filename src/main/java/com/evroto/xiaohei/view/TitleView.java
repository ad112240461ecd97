/*
 * Custom title bar that inflates view_title into itself and configures it from the TitleView
 * styleable attributes. It shows either a centred text title or a two-button radio group, plus an
 * optional right-hand text, left and right icons, and background and divider colours. After
 * construction, the setters and getters let the hosting screen change texts, attach click and
 * checked-change listeners, or swap the left icon for a round image. Both constructors take an
 * AttributeSet, so the view is always created from attributes.
 */
package com.evroto.xiaohei.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.ui.RoundImage;

/**
 * @ClassName: TitleView
 * @Description: 头title
 */
public class TitleView extends RelativeLayout {

    private ImageView img_tile_left, img_tile_right;
    private RoundImage roundImg_tile_left;
    private TextView txt_title, title_right_txt;
    private RadioGroup rg_title;
    private View title_line;
    private RadioButton rb_title_left, rb_title_right;
    /**
     * Read from styleable index 0 during init(). It chooses between radio-group mode and
     * plain-text mode.
     */
    private boolean need_radio;

    
    String appNamespace = "http://schemas.android.com/apk/res/com.evroto.erp.activity";
    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        // Inflated without a parent and attached by addView at the end of init(), after every
        // child has been configured.
        final View contentView = View.inflate(context, R.layout.view_title, null);
        
        img_tile_left=(ImageView)contentView.findViewById(R.id.img_tile_left);
        roundImg_tile_left = (RoundImage) contentView.findViewById(R.id.roundimg_tile_left);
        txt_title=(TextView)contentView.findViewById(R.id.txt_title);
        title_right_txt = (TextView) contentView.findViewById(R.id.title_right_txt);
        img_tile_right=(ImageView)contentView.findViewById(R.id.img_tile_right);
        
        rg_title=(RadioGroup)contentView.findViewById(R.id.rg_title);
        rb_title_left=(RadioButton)contentView.findViewById(R.id.rb_title_left);
        rb_title_right=(RadioButton)contentView.findViewById(R.id.rb_title_right);
        
        title_line=contentView.findViewById(R.id.title_line);

        // attribute indices of R.styleable.TitleView
        TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.TitleView);
        
        // Indices used below: 0 is radio mode, 1 the centre title, 2 and 3 the radio texts, 4 the
        // right text, 5 and 6 the left and right icons, 7 the bar background colour and 8 the
        // divider colour.
        need_radio = a.getBoolean(0, false);
        
        // In radio mode the centre text is hidden and index 1 is ignored. Otherwise the group and
        // both buttons are hidden, and indices 2 and 3 are ignored.
        if (need_radio) {
            txt_title.setVisibility(View.GONE);
            rb_title_left.setText(getText(a, 2));
            rb_title_right.setText(getText(a, 3));
        }else {
            rg_title.setVisibility(View.GONE);
            rb_title_left.setVisibility(View.GONE);
            rb_title_right.setVisibility(View.GONE);
            txt_title.setText(getText(a, 1));
        }
        String right_txt = getText(a, 4);
        // The right text is made visible only when the attribute gives non-empty text; otherwise
        // its visibility stays as the layout defines it.
        if(!TextUtils.isEmpty(right_txt)) {
            title_right_txt.setVisibility(View.VISIBLE);
            title_right_txt.setText(right_txt);
        }
        // If no resource is given, the left icon falls back to the left arrow and the right image
        // falls back to the transparent colour.
        img_tile_left.setImageResource(a.getResourceId(5, R.drawable.arrow_left));
        img_tile_right.setImageResource(a.getResourceId(6, R.color.trans));
        
        // Indices 7 and 8 hold colour resource ids resolved through getColor. Both default to
        // all_title_bg1, so the divider matches the background unless index 8 is set.
        contentView.setBackgroundColor(getResources().getColor(a.getResourceId(7, R.color.all_title_bg1)));
        title_line.setBackgroundColor(getResources().getColor(a.getResourceId(8, R.color.all_title_bg1)));
        
        addView(contentView);
        // Recycled only after the last read, because a TypedArray must not be used after
        // recycle().
        a.recycle();
    }

    /**
     * Turns a missing attribute into an empty string, so setText and the isEmpty check never
     * receive null.
     */
    private String getText(TypedArray a, int index){
        String txt = a.getString(index);
        if(txt == null)
            txt = "";
        return txt;
    }
    
    private String getText(AttributeSet attrs, String attribute){
        int text_id = attrs.getAttributeResourceValue(appNamespace, attribute, R.string.app_name);
        return text_id == R.string.app_name ? attrs.getAttributeValue(
                appNamespace, attribute) : getResources()
                .getString(text_id);
    }
    
    /**
     * Switches a radio-mode bar back to a plain centred title. Empty or null text is ignored and
     * leaves the bar unchanged.
     */
    public void setTextCenter(String txt){
        if(!TextUtils.isEmpty(txt)){
            txt_title.setText(txt);
            txt_title.setVisibility(View.VISIBLE);
            rg_title.setVisibility(View.GONE);
            rb_title_left.setVisibility(View.GONE);
            rb_title_right.setVisibility(View.GONE);
        }
    }
    
    /**
     * Makes the left icon finish the given activity. It replaces any listener set earlier on that
     * icon, as setBackButton and setClickListener also do.
     */
    public void setBack(final Activity baseActivity){
        img_tile_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.finish();
            }
        });
    }
    
    public void setBackButton(final OnClickListener onClickListener) {
        img_tile_left.setOnClickListener(onClickListener);
    }
    
    public void setTextRadio(String left,String right){
        rb_title_left.setText(left);
        rb_title_right.setText(right);
    }
    
    /**
     * Null arguments are skipped, so any listener already on that control stays in place.
     */
    public void setClickListener(OnClickListener left_btn, OnClickListener right_btn, OnCheckedChangeListener onCheckedChangeListener){
        if(left_btn!=null){
            img_tile_left.setOnClickListener(left_btn);
        }
        if(right_btn!=null){
            img_tile_right.setOnClickListener(right_btn);
        }
        if (onCheckedChangeListener!=null) {
            rg_title.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }
    
    public TextView getTitle_right_txt() {
        return title_right_txt;
    }

    public ImageView getImg_tile_left() {
        return img_tile_left;
    }

    public TextView getTxt_title() {
        return txt_title;
    }
    public ImageView getImg_tile_right() {
        return img_tile_right;
    }
    
    public RadioGroup getRg_title() {
        return rg_title;
    }

    public RadioButton getRb_title_left() {
        return rb_title_left;
    }

    public RadioButton getRb_title_right() {
        return rb_title_right;
    }
    
    /**
     * More than a getter: each call hides the left icon and shows the round image in its place, so
     * the left slot then displays the round image instead of the icon.
     */
    public RoundImage getRoundImage() {
        img_tile_left.setVisibility(View.GONE);
        roundImg_tile_left.setVisibility(View.VISIBLE);
        return roundImg_tile_left;
    }
}
