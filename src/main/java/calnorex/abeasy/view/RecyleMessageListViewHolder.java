/*
 * Holds one conversation row. setBindConversation stores the Conversation, picks the avatar by
 * chat type, shows or hides the unread badge, and writes the name, last content and time. The
 * row's click and long-press listeners read the stored conversation when they fire, so they can be
 * attached once and still report the current item after a rebind. One-to-one chat avatars come
 * from the application's userAvatarHashMap, keyed by conversation id, so that map must hold the id
 * before binding for an avatar URL to be found.
 */
package calnorex.abeasy.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.easeui.model.Conversation;

import calnorex.abeasy.R;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecyleMessageListViewHolder extends RecyclerView.ViewHolder {

    /**
     * Last bound conversation; both listeners pass it on when fired.
     */
    public  Conversation            conversation;
    public  RelativeLayout          recycler_friend_item_ll;  //  点击跳转 整行 条栏
    public  ImageView                image_view_user_thumbnail; // 显示头像
    public  TextView                 text_nick_name; //姓名；
    public  TextView                 text_view_content;//聊天内容
    public  TextView                 text_time ;//时间
    public  TextView                unread_msg_number;// 未读消息数量
    /**
     * Used only to start Glide loads for the avatar.
     */
    private Context context;
    public static  RecyleMessageListViewHolder newInstance(View parent,Context context) {
        return new RecyleMessageListViewHolder(parent,context);
    }

    public RecyleMessageListViewHolder(View parent,Context context) {
        super(parent);
        this.context =context;
        recycler_friend_item_ll= (RelativeLayout) parent.findViewById(R.id.recycler_friend_item_ll);
        image_view_user_thumbnail = (ImageView) parent.findViewById(R.id.image_view_user_thumbnail);
        text_nick_name = (TextView) parent.findViewById(R.id.text_nick_name);
        text_view_content = (TextView) parent.findViewById(R.id.text_view_content);
        text_time =(TextView)parent.findViewById(R.id.text_time);
        unread_msg_number =(TextView)parent.findViewById(R.id.unread_msg_number);
    }


    public void setBindConversation(Conversation conversation) {
        this.conversation = conversation;
        // A load still pending for the row's previous conversation is cancelled.
        Glide.clear(image_view_user_thumbnail);
        // Both branches choose the avatar the same way. Chat type 3 shows the logo drawable, 7
        // shows logo_gray_2_120x120, and 1 loads the mapped avatar URL. Other types set no image
        // after the clear above.
        if (conversation.getIsFriend() == 0) { // 不是好友  陌生人
            if (conversation.getChatType() == 3) { //发现 应用推送
                image_view_user_thumbnail.setImageResource(R.mipmap.logo);
            }else if (conversation.getChatType() == 7) { // 阿宝
                image_view_user_thumbnail.setImageResource(R.mipmap.logo_gray_2_120x120);
            }else if (conversation.getChatType() == 1) { // 单聊
                // Decodes at 50 by 50 pixels, crops to fill and caches both source and resized
                // forms on disk, with woniu shown until the image arrives.
                Glide.with(context)
                        .load(BaseAppliaction.getBaseApp().userAvatarHashMap.get(conversation.getConversationId()))
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .override(50, 50)
                        .placeholder(R.mipmap.woniu)
                        .into(image_view_user_thumbnail);
            }
        }else{// 是好友类型
            if (conversation.getChatType() == 3) { //发现 应用推送
                image_view_user_thumbnail.setImageResource(R.mipmap.logo);
            }else if (conversation.getChatType() == 7) { // 阿宝
                image_view_user_thumbnail.setImageResource(R.mipmap.logo_gray_2_120x120);
            } else if (conversation.getChatType() == 1) { // 单聊
                Glide.with(context)
                        .load(BaseAppliaction.getBaseApp().userAvatarHashMap.get(conversation.getConversationId()))
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .override(50, 50)
                        .placeholder(R.mipmap.woniu)
                        .into(image_view_user_thumbnail);
            }
        }

        // Any count above zero shows as its decimal text, so 12 becomes "12"; zero or less hides
        // the badge, so a recycled row drops an old count.
        if(conversation.getUnReadCount()>0){
                unread_msg_number.setVisibility(View.VISIBLE);
                unread_msg_number.setText(conversation.getUnReadCount()+"");
        }else{
                unread_msg_number.setVisibility(View.GONE);
        }
        text_nick_name.setText(conversation.getUserNickName());
        text_view_content.setText(conversation.getContent());
        // Only chat type 7 times are parsed and reformatted; other types show the stored string
        // unchanged.
        if (conversation.getChatType() == 7) { //时间
            text_time.setText(formatDate(conversation.getChatTime()));
        }else {
            text_time.setText(conversation.getChatTime());
        }
    }

    /**
     * Parses the text with DateUtil.convertStringToDateGMT and prints it as month, day, hour and
     * minute in the device's default time zone and locale. An instant that falls on 5 March at
     * 14:07 local time becomes 03月05日 14:07. A new formatter on each call means no formatter state
     * is shared between rows.
     */
    private String formatDate(String time) {
        SimpleDateFormat df = new SimpleDateFormat("MM月dd日 HH:mm");
        return df.format(new Date(DateUtil.convertStringToDateGMT(time).getTime()));
    }


    public void setToChatListener(final OnTochatListener toTochat){
        recycler_friend_item_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toTochat.OnTochat(conversation);
            }
        });
    }

    public void setOnLongClick(final OnLongClick onLongClick){
        recycler_friend_item_ll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClick.onLongClick(v,conversation);
                // The long press is consumed, so no click follows it on release.
                return true;
            }
        });
    }

    public  interface  OnTochatListener{
        void OnTochat(Conversation conversation);
    }

    public  interface  OnLongClick{
        void onLongClick(View view,Conversation conversation);
    }

}
