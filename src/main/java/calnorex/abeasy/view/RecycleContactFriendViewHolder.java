/*
 * Binds one phone-contact row: the contact's name and mobile number, plus an add button whose
 * label, colour and clickability depend on the request status. Two listeners are attached, one to
 * the button and one to the whole row. Both read the stored ContactPhone at click time, so they
 * stay correct after the row is rebound.
 */
package calnorex.abeasy.view;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.network.response.ContactPhone;

/*通讯录导入所有的联系人adater的viewholder*/
public class RecycleContactFriendViewHolder extends RecyclerView.ViewHolder {
    private TextView text_view_nick_name;
    private TextView text_view_calnorex_account;
    private LinearLayout recycler_friend_item_ll;
    private Button button_add_friend;
    private ContactPhone contactPhone;

    public interface onToAddContactFriend {
        void onToAddfriend(ContactPhone contactPhone);
    }

    public interface onToFriendUserInfo {
        void onToFriendUserInfo(ContactPhone contactPhone);
    }


    public RecycleContactFriendViewHolder(View parent) {
        super(parent);
        recycler_friend_item_ll = (LinearLayout) parent.findViewById(R.id.recycler_friend_item_ll);
        text_view_nick_name = (TextView) parent.findViewById(R.id.text_view_nick_name);
        text_view_calnorex_account = (TextView) parent.findViewById(R.id.text_view_calnorex_account);
        button_add_friend = (Button) parent.findViewById(R.id.button_add_friend);

    }

    public static RecycleContactFriendViewHolder newInstance(View parent) {

        return new RecycleContactFriendViewHolder(parent);
    }

    /**
     * A status of "0" shows the applied, non-clickable gray state. An empty status, or any other
     * value, shows the clickable blue add state.
     */
    public void BindContactFriend(final ContactPhone contactPhone) {
        this.contactPhone = contactPhone;
        //绑定联系人的信息
        text_view_nick_name.setText(contactPhone.getSystem_name());
        text_view_calnorex_account.setText(contactPhone.getMobile());
        // The two branches that show "添加" set the same label, colour and clickability, so a
        // recycled row that was in the applied state is fully reset.
        if (TextUtils.isEmpty(contactPhone.getStatus())) {
            button_add_friend.setText("添加");
            button_add_friend.setClickable(true);
            button_add_friend.setTextColor(0xff4da5fe)   ;
        } else {
            if (TextUtils.equals(contactPhone.getStatus(), "0")) {//已申请好友
                button_add_friend.setText("已申请");
                // View.setOnClickListener marks a view clickable again. This disabled state
                // therefore only holds if the button's listener was set before this bind.
                button_add_friend.setClickable(false);
                button_add_friend.setTextColor(0xff656474);
            } else {
                button_add_friend.setText("添加");
                button_add_friend.setClickable(true);
                button_add_friend.setTextColor(0xff4da5fe);
            }
        }
    }


    /**
     * 添加联系人为好友
     */
    public void setOnAddContactFriend(final onToAddContactFriend onAddContactFriendListener) {
        // Reports the contact bound at click time, not the one bound when the listener was set.
        button_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddContactFriendListener.onToAddfriend(contactPhone);
            }
        });
    }

    /***
     * 跳转到用户信息页面
     * */

    public void setToFriendUserInfo(final onToFriendUserInfo toFriendUserInfoListener) {
        // Tapping anywhere on the row layout opens the profile; the add button has its own handler
        // above.
        recycler_friend_item_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toFriendUserInfoListener.onToFriendUserInfo(contactPhone);
            }
        });
    }
}
