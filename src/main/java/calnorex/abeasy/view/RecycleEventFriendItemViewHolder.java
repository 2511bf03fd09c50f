/*
 * Binds one member row in an event's member list. The row shows the name (or "我" for the signed-in
 * user), an add-friend button chosen by friendship, a gender icon, the account label and a rounded
 * avatar. The user used for the self check is held in a static field, so every holder compares
 * against the user passed to the most recent construction. Two listeners read the member bound at
 * click time: one on the whole row for the profile, one on the add button.
 */
package calnorex.abeasy.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import calnorex.abeasy.R;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.EventFriend;
import calnorex.abeasy.utils.ImageUtil;

/*用于活动详情 (活动成员)viewholder */
public class RecycleEventFriendItemViewHolder extends RecyclerView.ViewHolder {

    private RelativeLayout event_friend_list_rl;
    private ImageView event_friend_list_img;
    private TextView event_friend_list_tv_name;
    private ImageView event_friend_list_gender;
    private TextView event_friend_list_calnorex;
    private Button event_friend_list_add;
    private EventFriend eventFriend;
    /**
     * Static and overwritten by each constructor, so all holders share the last user given.
     */
    private static User user;
    private Activity activity;

    public interface OnToFriendUserInfoListenr {
        public void ToFriendUserInfo(EventFriend eventFriend);
    }

    public interface OnAddEventFriendListenr {
        public void AddEventFriend(EventFriend eventFriend);

    }

    /**
     * The Activity is kept, but nothing in this class reads it.
     */
    public RecycleEventFriendItemViewHolder(Activity activity, View parent, User muser) {
        super(parent);
        user = muser;
        this.activity = activity;
        event_friend_list_rl = (RelativeLayout) parent.findViewById(R.id.event_friend_list_rl);
        event_friend_list_img = (ImageView) parent.findViewById(R.id.event_friend_list_img);
        event_friend_list_tv_name = (TextView) parent.findViewById(R.id.event_friend_list_tv_name);
        event_friend_list_gender = (ImageView) parent.findViewById(R.id.event_friend_list_gender);
        event_friend_list_calnorex = (TextView) parent.findViewById(R.id.event_friend_list_calnorex);
        event_friend_list_add = (Button) parent.findViewById(R.id.event_friend_list_add);

    }

    public static RecycleEventFriendItemViewHolder newInstance(Activity activity, View parent, User user) {
        return new RecycleEventFriendItemViewHolder(activity, parent, user);
    }

    public void bindEventFriend(EventFriend eventFriend) {
        this.eventFriend = eventFriend;

        // The member's user id arrives as a string and is parsed here; a non-numeric id throws
        // NumberFormatException. When it matches the signed-in user, the row shows "我" and never
        // offers the add button.
        if (Integer.parseInt(eventFriend.getUser_id()) == user.getId()) {//自己
            event_friend_list_tv_name.setText("我");
            event_friend_list_add.setVisibility(View.GONE);
        } else {//非自己
            // 0 shows the add button and 1 hides it. Any other value leaves the button as the
            // row's previous bind left it.
            if (eventFriend.getIsFriend() == 0) {//非好友
                event_friend_list_add.setVisibility(View.VISIBLE);
            } else if (eventFriend.getIsFriend() == 1) {
                event_friend_list_add.setVisibility(View.GONE);//好友
            }
            // The member's own name is shown only for other users; the self branch has already set
            // "我".
            event_friend_list_tv_name.setText(eventFriend.getSystem_name());
        }
        // Gender 0 shows the girl icon, 1 the boy icon and -1 the unknown icon. Other values keep
        // whatever icon and visibility the recycled row had before.
        if (eventFriend.getGender() == 0) {
            event_friend_list_gender.setVisibility(View.VISIBLE);
            event_friend_list_gender.setImageResource(R.mipmap.profile_sex_girl);
        } else if (eventFriend.getGender() == 1) {
            event_friend_list_gender.setImageResource(R.mipmap.profile_sex_boy);
            event_friend_list_gender.setVisibility(View.VISIBLE);
        } else if (eventFriend.getGender() == -1) {//用户未知
            event_friend_list_gender.setImageResource(R.mipmap.no);
            event_friend_list_gender.setVisibility(View.VISIBLE);
        }
        // The account number is shown after the "泛泛号:" label. For example, account 10086 becomes
        // "泛泛号:10086".
        event_friend_list_calnorex.setText("泛泛号:" + eventFriend.getUser_account());

        // The image is fetched only when a thumbnail path exists, joined to the file host with a
        // slash, and rounded when it arrives; until then (or without one) the placeholder shows,
        // not the avatar of the member a recycled row showed before.
        ImageLoader.getInstance().cancelDisplayTask(event_friend_list_img);
        event_friend_list_img.setImageResource(R.mipmap.woniu);
        if (!TextUtils.isEmpty(eventFriend.getThumbnail_url())) {
            // The URL is the file host, a slash and the thumbnail path. For example, the path
            // "u/1.jpg" gives RetrieveFile + "/u/1.jpg". The shared display options come from the
            // application object.
            ImageLoader.getInstance().displayImage(Host.RetrieveFile + "/" + eventFriend.getThumbnail_url(), this.event_friend_list_img,
                    BaseAppliaction.getBaseApp().options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Runs after the download finishes, possibly after the synchronous
                            // rounding below, and then replaces the placeholder.
                            event_friend_list_img.setImageBitmap(ImageUtil.getRoundCornerBitmap(bitmap));
                        }
                    });
        }
        // Rounds the drawable current at this moment: the placeholder, or an avatar shown at once.
        event_friend_list_img.setImageBitmap(ImageUtil.getRoundCornerBitmap(((BitmapDrawable) event_friend_list_img.getDrawable()).getBitmap()));
    }

    /**
     * set listener for rl_root to jump to user's details
     */
    public void setOnToFriendUserInfoListenr(final OnToFriendUserInfoListenr onToFriendUserInfoListenr) {
        // Tapping anywhere on the row reports the member currently bound, for opening that user's
        // details.
        event_friend_list_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToFriendUserInfoListenr.ToFriendUserInfo(eventFriend);
            }
        });
    }

    /*添加好友*/
    public void setOnAddEventFriendListenr(final OnAddEventFriendListenr onAddEventFriendListenr) {
        // Reports the bound member to the add-friend handler. The button is only visible for
        // non-friends who are not the signed-in user.
        event_friend_list_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onAddEventFriendListenr.AddEventFriend(eventFriend);
            }
        });

    }


}
