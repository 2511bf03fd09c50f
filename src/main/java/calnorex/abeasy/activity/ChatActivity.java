package calnorex.abeasy.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import calnorex.abeasy.R;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.fragment.ChatFragment;
import calnorex.abeasy.utils.StatusBarUtils;

/**
 * Online chat (chatType 1 one-to-one, 3 an event's chat room); the chat itself is ChatFragment,
 * which gets this activity's extras as its arguments.
 */
public class ChatActivity extends AppCompatActivity {
    private ChatFragment chatFragment;
    public BaseAppliaction mApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setStatusBar();
        mApp = (BaseAppliaction) getApplication();
        // ChatGroupUserListActivity finishes this screen through mApp.chatActivity when the user quits the event.
        mApp.chatActivity = this;
        chatFragment = ChatFragment.newInstance(getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras());
        getFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
    }

    protected void setStatusBar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.colorPrimary));
    }
}
