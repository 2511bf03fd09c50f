/*
 * Holds one recommended-friend row. bindRecommendFriend stores the RecommendFriend and fills the
 * gender icon, name, mobile number, a shared-activity sentence, a Glide-loaded avatar and the add
 * button's state. The add button and the whole row each report the stored item, read at click
 * time, so listeners set once follow later rebinds. Android's setOnClickListener makes a view
 * clickable, so the add listener must be attached before binding if the 申请中 state is to stay
 * unclickable.
 */
package calnorex.abeasy.view;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import calnorex.abeasy.R;
import calnorex.abeasy.model.RecommendFriend;
import calnorex.abeasy.network.Host;

public class RecyleRecommendItemHolder extends RecyclerView.ViewHolder {

    private LinearLayout      recycler_friend_item_ll;// 点击跳转到好友
    private TextView          text_view_nick_name;// 用户名称
    private TextView          text_view_calnorex_tel;// 用户 电话
    private TextView          text_view_calnorex_active;// 最近 一起活动
    private Button            button_add_friend;// 添加好友按钮
    private ImageView         text_view_nick_img;// 用户性别
    private ImageView         mUserThumbnailImageView;//用户头像

    private Fragment          mEngagedFragment;
    private RecommendFriend   recommendFriend;

    public RecyleRecommendItemHolder(View itemView,Fragment fragment) {
        super(itemView);
        recycler_friend_item_ll = (LinearLayout) itemView.findViewById(R.id.recycler_friend_item_ll);
        text_view_nick_name = (TextView) itemView.findViewById(R.id.text_view_nick_name);
        text_view_calnorex_tel = (TextView) itemView.findViewById(R.id.text_view_calnorex_tel);
        text_view_calnorex_active = (TextView) itemView.findViewById(R.id.text_view_calnorex_active);
        button_add_friend = (Button) itemView.findViewById(R.id.button_add_friend);
        text_view_nick_img = (ImageView) itemView.findViewById(R.id.text_view_nick_img);
        // Hidden until bindRecommendFriend picks an icon for gender 0 or 1.
        text_view_nick_img.setVisibility(View.GONE);
        mUserThumbnailImageView = (ImageView) itemView.findViewById(R.id.image_view_user_thumbnail);
        mEngagedFragment =fragment;
    }

    public static RecyleRecommendItemHolder newInstance(View parent,Fragment fragment) {
        return new RecyleRecommendItemHolder(parent,fragment);
    }

    public void bindRecommendFriend(RecommendFriend recommendFriend) {
        this.recommendFriend =recommendFriend;
        // Pronoun for the activity sentence; it stays empty when the gender is neither 0 nor 1.
        String sex ="";
        if (recommendFriend.getGender() == 0) {
            text_view_nick_img.setImageResource(R.mipmap.profile_sex_girl);
            text_view_nick_img.setVisibility(View.VISIBLE);
            sex ="她";
        } else if (recommendFriend.getGender() == 1) {
            text_view_nick_img.setImageResource(R.mipmap.profile_sex_boy);
            text_view_nick_img.setVisibility(View.VISIBLE);
            sex ="他";
        } else {
            text_view_nick_img.setVisibility(View.GONE);
        }
        text_view_nick_name.setText(recommendFriend.getSystem_name());
        text_view_calnorex_tel.setText(recommendFriend.getMobile());
        // With gender 1 and 3 shared activities this reads 你与他有3个活动共同参与过; with any other gender
        // the pronoun slot is simply empty.
        text_view_calnorex_active.setText("你与"+sex +"有"+recommendFriend.getTimes()+"个活动共同参与过");
        // The URL is Host.RetrieveFile, a slash and the thumbnail path, decoded at 50 by 50
        // pixels, cropped to fill and disk-cached, with woniu shown until the image arrives.
        Glide.with(mEngagedFragment)
                .load(Host.RetrieveFile + "/" + recommendFriend.getThumbnail())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .override(50, 50)
                .placeholder(R.mipmap.woniu)
                .into(mUserThumbnailImageView);
        // An empty or null status, and any status other than "0", give an active 添加 (add) button;
        // only "0" gives the unclickable 申请中 (pending) label in the other colour. Each case sets
        // text, colour and clickability together, so a recycled row keeps nothing from its
        // previous item.
        if (TextUtils.isEmpty(recommendFriend.getStatus())) {
            button_add_friend.setText("添加");
            button_add_friend.setClickable(true);
            button_add_friend.setTextColor(0xff4da5fe);
        }else if (TextUtils.equals(recommendFriend.getStatus(), "0")) {
            button_add_friend.setText("申请中");
            button_add_friend.setClickable(false);
            button_add_friend.setTextColor(0xff656474);
        }else  {
            button_add_friend.setText("添加");
            button_add_friend.setClickable(true);
            button_add_friend.setTextColor(0xff4da5fe);
        }
    }


    public void setOnAddRecommendFriend(final onToAddRecommendFriend toAddRecommendFriendListener ){
        button_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toAddRecommendFriendListener.onToAddRecommendFriend(recommendFriend);
            }
        });
    }


    public void setToFriendUserInfo(final onToFriendUserInfo toFriendUserInfoListener){
        recycler_friend_item_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toFriendUserInfoListener.onToFriendUserInfo(recommendFriend);
            }
        });
    }


    public interface  onToFriendUserInfo{
        void onToFriendUserInfo(RecommendFriend recommendFriend);
    }

    public interface onToAddRecommendFriend{
        void onToAddRecommendFriend(RecommendFriend recommendFriend);
    }
}
