/*
 * Holds one friend row. The constructor looks up the row's views once and fixes which of the three
 * action buttons show. setBindUser or setBindComposedFriend then fills the name, account, gender
 * icon and a Glide-loaded avatar from the item. Each setter stores its item in a field, and every
 * click listener reads that field at click time, so listeners attached once keep reporting
 * whatever item the row holds after a rebind. Android's setOnClickListener marks a view clickable,
 * so the review listener must be attached before setBindComposedFriend if a disabled review button
 * is to stay disabled.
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
import calnorex.abeasy.model.ComposedFriend;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.Host;

public class RecyclerFriendItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Item from the last setBindUser call; only the add button's listener reports it, and it stays
     * null if the row was only filled through setBindComposedFriend.
     */
    private User              mBindUser;
    /**
     * Item from the last setBindComposedFriend call; the row, review and delete listeners report
     * it, and it stays null if only setBindUser has run.
     */
    private ComposedFriend    mBindComposedFriend;
    private TextView          mNickNameTextView;
    private TextView          mCalnoRexAccountTextView;
    private Button            mAddFriendButton;
    private Button            mReviewFriendRequestButton;
    private Button            mDeleteFriendButton;
    private ImageView         mUserThumbnailImageView;
    private ImageView         text_view_nick_img;// 用户性别
    private Fragment          mEngagedFragment;
    private LinearLayout      recycler_friend_item_ll;// 点击跳转到好友

    public RecyclerFriendItemViewHolder(View parent, Fragment fragment,
                                         boolean showAddFriendButton,
                                         boolean showReviewButton,
                                         boolean showDeleteButton) {
        super(parent);
        recycler_friend_item_ll= (LinearLayout) parent.findViewById(R.id.recycler_friend_item_ll);
        mNickNameTextView = (TextView) parent.findViewById(R.id.text_view_nick_name);
        mCalnoRexAccountTextView = (TextView) parent.findViewById(R.id.text_view_calnorex_account);
        mAddFriendButton = (Button) parent.findViewById(R.id.button_add_friend);
        // GONE rather than INVISIBLE, so a hidden button takes no room in the row; no other method
        // changes these three visibilities, so the choice holds for the holder's whole life.
        mAddFriendButton.setVisibility(showAddFriendButton ? View.VISIBLE : View.GONE);
        mReviewFriendRequestButton = (Button) parent.findViewById(R.id.button_review_friend_request);
        mReviewFriendRequestButton.setVisibility(showReviewButton ? View.VISIBLE : View.GONE);
        mDeleteFriendButton= (Button) parent.findViewById(R.id.button_review_delete_friend);
        mDeleteFriendButton.setVisibility(showDeleteButton?View.VISIBLE :View.GONE);
        text_view_nick_img = (ImageView) parent.findViewById(R.id.text_view_nick_img);
        // Hidden until a bind picks an icon; each bind hides it again for any gender other than 0
        // or 1.
        text_view_nick_img.setVisibility(View.GONE);
        mUserThumbnailImageView = (ImageView) parent.findViewById(R.id.image_view_user_thumbnail);
        mEngagedFragment = fragment;
    }


    public static RecyclerFriendItemViewHolder newInstance(View parent, Fragment fragment, boolean showAddFriendButton, boolean showReviewButton,boolean showDelFriendButton) {
        return new RecyclerFriendItemViewHolder(parent, fragment, showAddFriendButton, showReviewButton, showDelFriendButton);
    }

    public void setBindUser(User user) {
        mBindUser = user;
        mNickNameTextView.setText(mBindUser.getNickName());
        mCalnoRexAccountTextView.setText(mBindUser.getUserAccount());
        // Gender 0 shows profile_sex_girl, 1 shows profile_sex_boy, and any other value hides the
        // icon, which also removes an icon left by the row's previous item.
        if(mBindUser.getGender()==0){
            text_view_nick_img.setImageResource(R.mipmap.profile_sex_girl);
            text_view_nick_img.setVisibility(View.VISIBLE);
        }else if(mBindUser.getGender()==1){
            text_view_nick_img.setImageResource(R.mipmap.profile_sex_boy);
            text_view_nick_img.setVisibility(View.VISIBLE);
        }else{
            text_view_nick_img.setVisibility(View.GONE);
        }
        // The avatar URL is Host.RetrieveFile, a slash, then the thumbnail path, so a path of
        // a.jpg ends in /a.jpg. Glide decodes it at 50 by 50 pixels, crops it to fill the view and
        // caches both the source and the resized result on disk. It shows woniu until the load
        // finishes, and a new load into the same view replaces a pending one.
        Glide.with(mEngagedFragment)
                .load(Host.RetrieveFile + "/" + user.getThumbnailUrl())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .override(50, 50)
                .placeholder(R.mipmap.woniu)
                .into(mUserThumbnailImageView);
    }

    public void setBindComposedFriend(ComposedFriend composedFriend) {
        mBindComposedFriend = composedFriend;
        mNickNameTextView.setText(mBindComposedFriend.getNickName());
        mCalnoRexAccountTextView.setText(mBindComposedFriend.getCalnoRexAccount());
        if(mBindComposedFriend.getGender()==0){
            text_view_nick_img.setImageResource(R.mipmap.profile_sex_girl);
            text_view_nick_img.setVisibility(View.VISIBLE);
        }else if(mBindComposedFriend.getGender()==1){
            text_view_nick_img.setImageResource(R.mipmap.profile_sex_boy);
            text_view_nick_img.setVisibility(View.VISIBLE);
        }else{
            text_view_nick_img.setVisibility(View.GONE);
        }
        // Status "0" makes the review button an active 接受 (accept) button, and "1" makes it an
        // unclickable 已添加 (added) label. Any other status, null included, leaves the text, colour
        // and clickability that the row's previous binding set.
        if (TextUtils.equals(mBindComposedFriend.getStatus(), "0")) {
            mReviewFriendRequestButton.setText("接受");
            mReviewFriendRequestButton.setClickable(true);
            // Colour literals are ARGB with full alpha in the top byte.
            mReviewFriendRequestButton.setTextColor(0xff4da5fe);
        } else if (TextUtils.equals(mBindComposedFriend.getStatus(), "1")) {
            mReviewFriendRequestButton.setText("已添加");
            mReviewFriendRequestButton.setTextColor(0xff656474);
            mReviewFriendRequestButton.setClickable(false);
        }
        // Same request as in setBindUser, built from the ComposedFriend's thumbnail path.
        Glide.with(mEngagedFragment)
                .load(Host.RetrieveFile + "/" + composedFriend.getThumbnail())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .override(50, 50)
                .placeholder(R.mipmap.woniu)
                .into(mUserThumbnailImageView);

    }

    public void setToFriendListener(final OnToFriendListener toFriendListener) {
        recycler_friend_item_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toFriendListener.onToFriend(mBindComposedFriend);
            }
        });

    }

    public void setOnAddFriendListener(final OnAddFriendListener onAddFriendListener) {
        mAddFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddFriendListener.onAddFriend(mBindUser);
            }
        });

    }

    public void setOnReviewFriendRequestListener(final OnReviewFriendRequestListener onReviewFriendRequestListener) {
        mReviewFriendRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReviewFriendRequestListener.onReviewFriendRequest(mBindComposedFriend);
            }
        });

    }
    public void setOnDeleteFriendListener(final OnDeleteFriendListener onDeleteFriendListener) {
        mDeleteFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteFriendListener.onDeleteFriend(mBindComposedFriend);
            }
        });

    }

    public interface OnAddFriendListener {
        void onAddFriend(User user);
    }

    public interface OnReviewFriendRequestListener {
        void onReviewFriendRequest(ComposedFriend composedFriend);
    }

    public interface OnDeleteFriendListener{
        void onDeleteFriend(ComposedFriend composedFriend);
    }
    public interface OnToFriendListener{
        void onToFriend(ComposedFriend composedFriend);
    }
}
