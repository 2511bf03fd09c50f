/*
 * Hosts the message list. onCreate registers this activity on the application object and adds a
 * MessageListFragment to the container, so other code can forward new conversations through
 * NotificationNewMessageIn. onDestroy clears that reference only if it still points here. Back
 * press records the list as closed in SharedPreferences and finishes.
 */
package calnorex.abeasy.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.hyphenate.easeui.model.Conversation;

import calnorex.abeasy.R;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.fragment.MessageListFragment;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.abeasy.utils.StatusBarUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FriendMessageListActivity extends AppCompatActivity {
    private MessageListFragment messageListFragment;
    public BaseAppliaction mApp=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setStatusBar();
        mApp= (BaseAppliaction) getApplication();
        mApp.friendMessageListActivity=this;
        messageListFragment=MessageListFragment.newInstance();
        // The fragment goes on the back stack, but onBackPressed finishes the activity directly
        // instead of popping it.
        getSupportFragmentManager().beginTransaction().add(R.id.container,messageListFragment).addToBackStack(MessageListFragment.class.getSimpleName()).commit();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced the reference, so only this instance's own
        // entry is cleared.
        if (mApp.friendMessageListActivity == this) {
            mApp.friendMessageListActivity = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Writes false under "isMessageListOpen" before finishing; this class never writes true.
        SharedPreferencesUtils.putBoolean(this,"isMessageListOpen",false);
        finish();
    }

    /**
     * Same pass-through client and Gson converter; each call builds a new Retrofit instance.
     */
    public Retrofit getRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request());
            }
        }).build();

        return new Retrofit.Builder()
                .baseUrl(Host.BaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }

    /**
     * Does nothing until onCreate has created the fragment.
     */
    public void NotificationNewMessageIn(Conversation conversation){
        if (messageListFragment!=null){
            messageListFragment.refreshRecyclerViewNewMessage(conversation);
        }
    }

    protected void setStatusBar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.colorPrimary));
    }
}
