/*
 * Wires the shared top bar in an activity's layout: a title text plus optional left and right
 * image buttons. Every constructor funnels into init, which finds the bar in the given activity,
 * sets the title and shows or hides each side. The shorter constructors put a back icon on the
 * left whose click finishes the activity, while the two full ones let the caller choose both
 * sides. Afterwards the setters change the title and side visibility through the views that init
 * kept.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TiTleBar
{
    private TextView tvTitle;
    private RelativeLayout loLeft;
    private RelativeLayout loRight;
    private Activity con;

    /**
     * The activity's content must already contain lo_topbar, because all lookups go through it. A
     * button id of zero or less hides that whole side. Otherwise the icon is set and the same
     * listener is put on both the surrounding layout and the button, so a tap anywhere in that
     * area fires it.
     */
    private void init(final Activity con, String title, int leftBtnId, View.OnClickListener clLeft, int rightBtnId, View.OnClickListener clRight)
    {
        this.con = con;
        RelativeLayout loMain = (RelativeLayout) con.findViewById(R.id.lo_topbar);
        //set title
        tvTitle = (TextView) loMain.findViewById(R.id.tv_top_title);
        tvTitle.setText(title);

        //left layout
        loLeft = (RelativeLayout) loMain.findViewById(R.id.lo_top_left);
        ImageButton btnLeft = (ImageButton) loMain.findViewById(R.id.btn_top_left);
        if (leftBtnId > 0)
        {
            loLeft.setVisibility(View.VISIBLE);
            btnLeft.setImageResource(leftBtnId);
            loLeft.setOnClickListener(clLeft);
            btnLeft.setOnClickListener(clLeft);
        }
        else
        {
            loLeft.setVisibility(View.GONE);
        }

        //right layout
        loRight = (RelativeLayout) loMain.findViewById(R.id.lo_top_right);
        ImageButton btnRight = (ImageButton) loMain.findViewById(R.id.btn_top_right);
        if (rightBtnId > 0)
        {
            loRight.setVisibility(View.VISIBLE);
            btnRight.setImageResource(rightBtnId);
            loRight.setOnClickListener(clRight);
            btnRight.setOnClickListener(clRight);
        }
        else
        {
            loRight.setVisibility(View.GONE);
        }
    }

    public TiTleBar(final Activity con, int id)
    {
        // Title from a string resource, a back icon on the left that finishes con, and -1 with a
        // null listener so the right side is hidden.
        init(con, con.getResources().getString(id), R.drawable.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View paramView)
            {
                con.finish();
            }
        }, -1, null);
    }

    public TiTleBar(final Activity con, String title)
    {
        init(con, title, R.drawable.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View paramView)
            {
                con.finish();
            }
        }, -1, null);
    }

    /**
     * Same back button on the left, with a caller-chosen right icon and listener; a rightBtnId of
     * zero or less still hides the right side.
     */
    public TiTleBar(final Activity con, int id, int rightBtnId, View.OnClickListener clRight)
    {
        init(con, con.getResources().getString(id), R.drawable.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View paramView)
            {
                con.finish();
            }
        }, rightBtnId, clRight);
    }

    public TiTleBar(final Activity con, String title, int rightBtnId, View.OnClickListener clRight)
    {
        init(con, title, R.drawable.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View paramView)
            {
                con.finish();
            }
        }, rightBtnId, clRight);
    }

    /**
     * Full control over both sides: the caller passes each icon and listener, and an id of zero or
     * less hides that side.
     */
    public TiTleBar(Activity con, int id, int leftBtnId, View.OnClickListener clLeft, int rightBtnId, View.OnClickListener clRight)
    {
        init(con, con.getResources().getString(id), leftBtnId, clLeft, rightBtnId, clRight);
    }

    public TiTleBar(Activity con, String title, int leftBtnId, View.OnClickListener clLeft, int rightBtnId, View.OnClickListener clRight)
    {
        init(con, title, leftBtnId, clLeft, rightBtnId, clRight);
    }

    public void setTitle(int id)
    {
        // Resolves the string resource through the activity saved by init, so it only works after
        // construction.
        setTitle(con.getResources().getString(id));
    }

    public void setTitle(String title)
    {
        tvTitle.setText(title);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE and applies it to the whole left
     * area, replacing what init chose.
     */
    public void showLeftBtn(int visibility)
    {
        loLeft.setVisibility(visibility);
    }

    public void showRightBtn(int visibility)
    {
        loRight.setVisibility(visibility);
    }
}
