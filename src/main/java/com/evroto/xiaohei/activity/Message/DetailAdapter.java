/*
 * Renders a chat conversation as list rows, with each MessageBean becoming a bubble that shows
 * text, a picture, a location or a voice clip. getView picks the own or other layout by comparing
 * the sender with userId. It reuses cached view lookups and resets each row before filling it. It
 * shows a timestamp only after a gap from the previous message. Pictures and voice clips come from
 * a server folder chosen by which side sent them. Voice playback is handed to
 * MessagesContentActivity through SoundClickListener, which animates the speaker icon while it
 * plays. The context must be an Activity, and a MessagesContentActivity for resend and playback.
 */
package com.evroto.xiaohei.activity.Message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.Message.image.ImageLoader;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.location.LocationActivity;
import com.evroto.xiaohei.imageview.ImageViewActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.obj.MessageBean;
import com.evroto.xiaohei.ui.RoundImage;
import com.evroto.xiaohei.utils.DateUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DetailAdapter extends BaseAdapter {

    /**
     * Pixel widths of the voice bubble spacer, indexed by clip length in whole seconds. Indices 0
     * to 2 are zero and each index from 3 on adds one unit, so entry i is (i - 2) units. The array
     * is static, so each new adapter rebuilds it for the current screen and all instances share
     * the latest result.
     */
    private static int[] voiceBubbleWidths;

    private Context ctx;
    /**
     * The message list is held by reference. getCount and getView read it directly, so changes
     * made by its owner show up on the next refresh.
     */
    private ArrayList<MessageBean> coll;
    private LayoutInflater mInflater;
    /**
     * Id of the local user. isSelf compares senders with it, and it names the server folder for
     * files that the other side sent.
     */
    private String userId;
    /**
     * Id of the other party. It names the server folder for files that the local user sent.
     */
    private String mRelationId;

    public DetailAdapter(Context context, ArrayList<MessageBean> coll, String userId, String _relationId) {
        this.ctx = context;
        this.coll = coll;
        mInflater = LayoutInflater.from(ctx);
        this.userId = userId;
        this.mRelationId = _relationId;
        initArray();
    }

    /**
     * Fills voiceBubbleWidths from getUnitWidth. For example, on a 1080 pixel wide screen the unit
     * is 21, so entry 3 is 21, entry 4 is 42 and entry 10 is 168.
     */
    private void initArray() {

        voiceBubbleWidths = new int[35];
        voiceBubbleWidths[0] = 0;
        voiceBubbleWidths[1] = 0;
        voiceBubbleWidths[2] = 0;
        voiceBubbleWidths[3] = getUnitWidth();
        for (int i = 4; i < voiceBubbleWidths.length; i++) {
            voiceBubbleWidths[i] = voiceBubbleWidths[i - 1] + voiceBubbleWidths[3];
        }

    }

    @Override
    public int getCount() {
        return coll.size();
    }

    @Override
    public Object getItem(int position) {
        return coll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setVisiable(View v, int id) {
        v.findViewById(id).setVisibility(View.VISIBLE);
    }

    /**
     * One thirtieth of three fifths of the screen width, so a bubble of 30 units spans 60% of the
     * screen. For example, 1080 px gives 1080*3/5 = 648, and 648/30 = 21 after integer truncation.
     * ctx must be an Activity, since it is cast to reach the window manager.
     */
    public int getUnitWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        w = w * 3 / 5;
        int _max = 30;
        return w / _max;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MessageBean entity = coll.get(position);

        // 1 for messages sent by the local user, 0 otherwise. This value selects the layout, the
        // bubble background and the holder's tag key.
        int come = isSelf(entity.getSend()) ? 1 : 0;
        // Own rows and other rows use different tag keys. A recycled view inflated for the other
        // side has no holder under this key, so a fresh view of the right layout is inflated
        // instead.
        final int idTag = 2130837763 + come;
        final ChatHolder chatHolder;

        if (convertView != null && convertView.getTag(idTag) != null) {
            chatHolder = (ChatHolder) convertView.getTag(idTag);
        } else {
            if (come == 1) {

                convertView = mInflater.inflate(R.layout.list_say_me_item, parent, false);

            } else {

                convertView = mInflater.inflate(R.layout.list_say_he_item, null);

            }

            chatHolder = new ChatHolder();
            chatHolder.tvSendName = (TextView) convertView.findViewById(R.id.messagedetail_row_name);
            chatHolder.pb_sending = (ProgressBar) convertView.findViewById(R.id.messagedetail_row_send_state);
            chatHolder.iv_send_error = (ImageView) convertView.findViewById(R.id.iv_send_error);
            chatHolder.tvTime = (TextView) convertView.findViewById(R.id.messagedetail_row_date);
            chatHolder.ivUser = (RoundImage) convertView.findViewById(R.id.messagegedetail_rov_icon);
            chatHolder.messagedetail_row_bg = (RelativeLayout) convertView.findViewById(R.id.messagedetail_row_bg);

            chatHolder.lo_chat_item_msg_location = (RelativeLayout) convertView
                    .findViewById(R.id.lo_chat_item_msg_location);
            chatHolder.lo_chat_item_msg_picture = (RelativeLayout) convertView
                    .findViewById(R.id.lo_chat_item_msg_picture);
            chatHolder.lo_chat_item_msg_text = (RelativeLayout) convertView.findViewById(R.id.lo_chat_item_msg_text);
            chatHolder.lo_chat_item_msg_voice = (RelativeLayout) convertView
                    .findViewById(R.id.lo_chat_item_msg_voice);

            chatHolder.tv_chat_item_msg_text = (TextView) convertView.findViewById(R.id.tv_chat_item_msg_text);
            chatHolder.iv_chat_item_msg_picture = (ImageView) convertView.findViewById(R.id.iv_chat_item_msg_picture);
            chatHolder.tv_chat_item_msg_location = (TextView) convertView.findViewById(R.id.tv_chat_item_msg_location);

            chatHolder.iv_chat_item_msg_voice = (ImageView) convertView.findViewById(R.id.iv_chat_item_msg_voice);
            chatHolder.voice_time_left = (TextView) convertView.findViewById(R.id.voice_time_left);
            chatHolder.voice_time_right = (TextView) convertView.findViewById(R.id.voice_time_right);
            chatHolder.v_space_left = (LinearLayout) convertView.findViewById(R.id.v_space_left);
            chatHolder.v_space_right = (LinearLayout) convertView.findViewById(R.id.v_space_right);

            chatHolder.tv_chat_item_msg_location_desc = (TextView) convertView
                    .findViewById(R.id.tv_chat_item_msg_location_desc);

            // Caches the view lookups under the side-specific key so that later reuse skips
            // findViewById.
            convertView.setTag(idTag, chatHolder);

            // Also records, under a separate key, which key holds this row's holder.
            convertView.setTag(R.string.app_name, idTag);
        }

        // set userIcon
        UserInfo.setHead1(entity.getSend(), chatHolder.ivUser, false);

        // init view
        convertView.setOnClickListener(null);
        convertView.setClickable(false);
        // A recycled row keeps the sections and click state of its last message. All four content
        // sections are hidden here, and exactly one branch below shows its own; "affix" shows
        // none.
        chatHolder.lo_chat_item_msg_location.setVisibility(View.GONE);
        chatHolder.lo_chat_item_msg_picture.setVisibility(View.GONE);
        chatHolder.lo_chat_item_msg_text.setVisibility(View.GONE);
        chatHolder.lo_chat_item_msg_voice.setVisibility(View.GONE);

        chatHolder.voice_time_left.setVisibility(View.GONE);
        chatHolder.voice_time_right.setVisibility(View.GONE);

        String mType = entity.getType();
        // Rows of type "person" hide the sender name. Every other type shows sendName.
        if (mType.equals("person")) {
            chatHolder.tvSendName.setVisibility(View.GONE);
        } else {
            chatHolder.tvSendName.setText(entity.getSendName());
            chatHolder.tvSendName.setVisibility(View.VISIBLE);
        }
        String time = entity.getTime();
        // The timestamp shows only when this message is at least three minutes after the previous
        // one; see isVisible.
        Boolean flag = isVisible(position);
        if (flag) {
            chatHolder.tvTime.setVisibility(View.VISIBLE);
        } else {
            chatHolder.tvTime.setVisibility(View.GONE);
        }
        chatHolder.tvTime.setText(DateUtils.formatDate(time, "yyyy-MM-dd HH:mm:ss"));

        // Only messages of the MessageSendState subtype carry a send state. It shows as a spinner
        // while sending, an error icon when sending failed, and neither once sent.
        if (entity instanceof MessageSendState) {

            chatHolder.pb_sending.setVisibility(View.VISIBLE);

            final MessageSendState state = (MessageSendState) entity;
            if (state.getState() == MessageSendState.State.SENDING) {

                chatHolder.pb_sending.setVisibility(View.VISIBLE);
                chatHolder.iv_send_error.setVisibility(View.GONE);

            } else if (state.getState() == MessageSendState.State.SEND_FAILED) {

                chatHolder.pb_sending.setVisibility(View.GONE);
                chatHolder.iv_send_error.setVisibility(View.VISIBLE);
                // Tapping the error icon asks the hosting MessagesContentActivity to resend this
                // same state object. With any other context the tap does nothing.
                chatHolder.iv_send_error.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ctx instanceof MessagesContentActivity) {
                            MessagesContentActivity messagesContentActivity = (MessagesContentActivity) ctx;
                            messagesContentActivity.resendMessage(state);
                        }

                    }
                });

            } else if (state.getState() == MessageSendState.State.SEND_SUCCEED) {

                chatHolder.pb_sending.setVisibility(View.GONE);
                chatHolder.iv_send_error.setVisibility(View.GONE);

            }

        }

        // set ChildView
        if (entity.getMsgType().equals("content")) {

            // Text bubbles get the side-specific background, while picture and location rows clear
            // the background to 0.
            if (come == 1) {
                chatHolder.messagedetail_row_bg.setBackgroundResource(R.drawable.chat_user_bg_nor);
            } else {
                chatHolder.messagedetail_row_bg.setBackgroundResource(R.drawable.chat_friend_bg_nor);
            }

            chatHolder.tv_chat_item_msg_text.setText(entity.getMsg());
            chatHolder.lo_chat_item_msg_text.setVisibility(View.VISIBLE);

        } else if (entity.getMsgType().equals("image")) {

            // Pictures have no bubble background, and the placeholder image stays until the loader
            // replaces it.
            chatHolder.messagedetail_row_bg.setBackgroundResource(0);
            chatHolder.iv_chat_item_msg_picture.setImageResource(R.drawable.btn_picture_nor);

            chatHolder.lo_chat_item_msg_picture.setVisibility(View.VISIBLE);

            if (chatHolder.iv_chat_item_msg_picture != null) {
                // load the picture from the server and open it full size on click
                ImageLoader imageLoader = new ImageLoader(ctx);
                // The URL is rebuilt from the saved host setting on each bind; see
                // genImageDownloadUrl.
                imageLoader.DisplayImage(genImageDownloadUrl(entity), chatHolder.iv_chat_item_msg_picture);

                chatHolder.iv_chat_item_msg_picture.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent it = new Intent(ctx, ImageViewActivity.class);
                        it.putExtra("imageUrl", genImageDownloadUrl(entity));
                        // Passes the viewer both the download URL and a local file path under the
                        // message temp folder, named by the URL's hash code.
                        it.putExtra("imagepath", MessagesContentActivity.MESSAGE_TEMP_FILE_PATH
                                + genImageDownloadUrl(entity).hashCode());
                        ctx.startActivity(it);

                    }
                });

            }

        } else if (entity.getMsgType().equals("location")) {

            chatHolder.messagedetail_row_bg.setBackgroundResource(0);

            chatHolder.tv_chat_item_msg_location.setText(entity.getMsg().toString().replace("1", "\n"));

            chatHolder.lo_chat_item_msg_location.setVisibility(View.VISIBLE);

            // Location messages keep the address text in msg, optionally as "place@description",
            // and the coordinates in affix as "latitude,longitude".
            final String mAddress = entity.getMsg();
            // For example, affix "31.2,121.5" gives latitude "31.2" and longitude "121.5". Both
            // stay strings until a tap parses them as doubles.
            final String mLatitude = entity.getAffix().split(",")[0];
            final String mLongitude = entity.getAffix().split(",")[1];

            // With an "@", the text before it is the place name and the text after it is the
            // description. Without one, the whole text is the name.
            if (mAddress.contains("@")) {
                String[] str = mAddress.split("@");
                chatHolder.tv_chat_item_msg_location.setText(str[0]);
                if (str.length > 1)
                    chatHolder.tv_chat_item_msg_location_desc.setText(str[1]);
            } else {
                chatHolder.tv_chat_item_msg_location.setText(mAddress);
            }

            Log.i("MessageDetailAdapter", "位置信息： " + entity.getMsg() + " [" + entity.getAffix() + "]");

            // Tapping anywhere on the row opens LocationActivity with the description and the
            // coordinates.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent it = new Intent(ctx, LocationActivity.class);
                    it.putExtra("desc", mAddress);
                    it.putExtra("lat", Double.parseDouble(mLatitude));
                    it.putExtra("lng", Double.parseDouble(mLongitude));
                    ctx.startActivity(it);

                }
            });

        } else if (entity.getMsgType().equals("sounds")) {

            if (come == 1) {
                chatHolder.messagedetail_row_bg.setBackgroundResource(R.drawable.chat_user_bg_nor);
            } else {
                chatHolder.messagedetail_row_bg.setBackgroundResource(R.drawable.chat_friend_bg_nor);
            }
            chatHolder.lo_chat_item_msg_voice.setVisibility(View.VISIBLE);

            // prepare data for this msg
            String tvText = formatSoundTime(entity.getMsg());
            // msg holds the clip length in seconds, and a blank value counts as 1. Otherwise the
            // value is rounded; for example, "4.6" becomes 5, the same number formatSoundTime
            // shows. That number indexes voiceBubbleWidths, so 5 seconds gives a spacer of 3
            // units.
            int t = entity.getMsg().trim().equals("") ? 1 : Math.round(Float.parseFloat(entity.getMsg()));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(voiceBubbleWidths[t],
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Own clips use the left time label and the left spacer, and clips from the other side
            // use the right ones. The speaker drawable also differs by side.
            if (isSelf(entity.getSend())) {

                chatHolder.iv_chat_item_msg_voice.setImageResource(R.drawable.sound_playing_me);
                chatHolder.voice_time_left.setText(tvText);
                chatHolder.voice_time_left.setVisibility(View.VISIBLE);
                chatHolder.voice_time_right.setVisibility(View.GONE);
                chatHolder.v_space_left.setLayoutParams(lp);
                chatHolder.v_space_right.setVisibility(View.GONE);

            } else {

                chatHolder.iv_chat_item_msg_voice.setImageResource(R.drawable.sound_playing_friend);
                chatHolder.voice_time_right.setText(tvText);
                chatHolder.voice_time_right.setVisibility(View.VISIBLE);
                chatHolder.voice_time_left.setVisibility(View.GONE);
                chatHolder.v_space_right.setLayoutParams(lp);
                chatHolder.v_space_left.setVisibility(View.GONE);

            }

            ((AnimationDrawable) chatHolder.iv_chat_item_msg_voice.getDrawable()).stop();

            // When tapped, the listener looks up the icon again by this id inside the clicked
            // view.
            final int imageViewId = chatHolder.iv_chat_item_msg_voice.getId();
            // Voice files are cached in the message temp folder under their affix name. Whether
            // the file exists decides whether it must be downloaded first.
            File amrPath = new File(MessagesContentActivity.MESSAGE_TEMP_FILE_PATH + entity.getAffix());
            final View v = chatHolder.lo_chat_item_msg_voice;

            if (amrPath.exists() == false) {
                // 文件不存在
                // 设置 loading 效果

                // download file automatically
                chatHolder.pb_sending.setVisibility(View.VISIBLE);
                // When the download reports success, playback is attached to the voice section
                // rather than to the whole row.
                Handler msgHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == DownloadMessageAffixAsyncTask.DOWNLOAD_SUCCEED) {
                            v.setOnClickListener(new SoundClickListener(imageViewId,
                                    MessagesContentActivity.MESSAGE_TEMP_FILE_PATH + entity.getAffix()));
                        }
                    }
                };

                // The server folder is the other party's id for own messages and the local user's
                // id otherwise, matching genImageDownloadUrl.
                new DownloadMessageAffixAsyncTask(ctx, msgHandler).execute(isSelf(entity.getSend()) ? mRelationId
                        : userId, entity.getAffix());

            } else {
                // The file is already cached, so the spinner is hidden and a tap anywhere on the
                // row plays it.
                chatHolder.pb_sending.setVisibility(View.GONE);
                convertView.setOnClickListener(new SoundClickListener(imageViewId,
                        MessagesContentActivity.MESSAGE_TEMP_FILE_PATH + entity.getAffix()));
            }

        } else if (entity.getMsgType().equals("affix")) {
            // attachments get no bubble content
        } else {
            if (come == 1) {
                chatHolder.messagedetail_row_bg.setBackgroundResource(R.drawable.chat_user_bg_nor);
            } else {
                chatHolder.messagedetail_row_bg.setBackgroundResource(R.drawable.chat_friend_bg_nor);
            }

            chatHolder.tv_chat_item_msg_text.setText(entity.getMsg());
            chatHolder.lo_chat_item_msg_text.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Case-insensitive match of a sender id against the local user id. userId must not be null,
     * since the call is made on it.
     */
    private boolean isSelf(String send) {

        return userId.equalsIgnoreCase(send);

    }

    /**
     * Parses both times as "yyyy-MM-dd HH:mm:ss", and the first row always shows its timestamp.
     * For example, a previous time of 10:00:00 and a current time of 10:02:30 are 150000 ms apart,
     * under 180000, so the timestamp is hidden; at 10:03:00 it shows. An earlier current time also
     * falls under the limit and is hidden. A parse failure shows the timestamp.
     */
    private Boolean isVisible(int position) {
        Boolean visible = true;
        if (position == 0) {
            visible = true;
        } else {
            MessageBean current = coll.get(position);
            MessageBean previous = coll.get(position - 1);

            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                Date begin = dfs.parse(previous.getTime());
                Date end = dfs.parse(current.getTime());
                long between = end.getTime() - begin.getTime();
                if (between < 3 * 60 * 1000) {
                    visible = false;
                } else {
                    visible = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                visible = true;
            }

        }
        return visible;
    }

    /**
     * Builds the picture URL from the saved "host" setting and the server folder of the sending
     * side. Double quotes are stripped from the affix file name.
     */
    private String genImageDownloadUrl(MessageBean entity) {
        String _host = Configmanage.getInstance().getSharedata(ctx).getString("host", "");
        String url = _host + "/ReadFile?mobile=true&tempFile=path&path=/message/"
                + (isSelf(entity.getSend()) ? mRelationId : userId) + "/" + "&fileName="
                + entity.getAffix().replace("\"", "");

        return url;
    }

    /**
     * Label for a clip length. A blank msg gives 1" and any other value gives the rounded seconds
     * followed by a quote mark; for example, "12.4" gives 12". A non-numeric msg throws
     * NumberFormatException.
     */
    private String formatSoundTime(String msg) {

        return msg.trim().equals("") ? "1\"" : Math.round(Float.parseFloat(msg)) + "\"";

    }

    // holder class
    private class ChatHolder {
        private TextView tvSendName;
        private TextView tvTime;
        private ProgressBar pb_sending;
        private ImageView iv_send_error;

        private RoundImage ivUser;
        private RelativeLayout messagedetail_row_bg;
        private RelativeLayout lo_chat_item_msg_text;
        private RelativeLayout lo_chat_item_msg_picture;
        private RelativeLayout lo_chat_item_msg_location;
        private RelativeLayout lo_chat_item_msg_voice;

        private TextView tv_chat_item_msg_text;
        private ImageView iv_chat_item_msg_picture;
        private TextView tv_chat_item_msg_location;

        private TextView tv_chat_item_msg_location_desc;

        private TextView voice_time_left;
        private TextView voice_time_right;
        private ImageView iv_chat_item_msg_voice;
        private LinearLayout v_space_left;
        private LinearLayout v_space_right;
    }

    /**
     * Click handler for one voice clip. It starts the speaker animation, asks
     * MessagesContentActivity to play the file, and resets the animation when playback completes.
     */
    private class SoundClickListener implements View.OnClickListener {

        int imageViewId;
        String amrPath;
        ImageView animationIV;
        AnimationDrawable animationDrawable;

        /**
         * what 0x1 takes the icon's AnimationDrawable fresh from the clicked view and starts it.
         * what 0x0 stops it and returns it to its first frame.
         */
        Handler animationHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {

                case 0x0:
                    animationDrawable.stop();
                    animationDrawable.selectDrawable(0);
                    break;

                case 0x1:
                    animationDrawable = (AnimationDrawable) animationIV.getDrawable();
                    animationDrawable.start();
                    break;
                }

            }
        };

        public SoundClickListener(int imageViewId, String amrPath) {
            this.imageViewId = imageViewId;
            this.amrPath = amrPath;
        }

        @Override
        public void onClick(View v) {
            // The icon is found inside whichever view was clicked, so the listener works on the
            // row or on the voice section as long as that view contains the icon id.
            animationIV = (ImageView) v.findViewById(imageViewId);
            animationHandler.sendEmptyMessage(0x1);

            // The adapter's context must be a MessagesContentActivity, or this cast throws.
            MessagesContentActivity _messageContentActivy = (MessagesContentActivity) ctx;

            // The completion callback sends 0x0 so the animation stops and resets. The same
            // handler is also passed to playMedia.
            _messageContentActivy.playMedia(amrPath, new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    animationHandler.sendEmptyMessage(0x0);

                    Log.i("DetailAdapter", "Playback onCompletion: " + amrPath);

                }
            }, animationHandler);

        }

    }

}
