// Stand-in for the EaseUI library of the Hyphenate SDK (not served by any reachable registry): posts a notification for a new message and plays the notification sound.
package com.hyphenate.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.HashSet;
import java.util.Set;

public class EaseNotifier {
    private static final int NOTIFY_ID = 341;
    private static final String CHANNEL_ID = "easeui_message";
    // Digests in the order of EMMessage.Type: TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD.
    private static final String[] DIGESTS = {"", "[图片]", "[视频]", "[位置]", "[声音]", "[文件]", "[推送]"};

    private final Context mContext;
    private final Set<String> mFromUsers = new HashSet<>();
    private int mNotificationNum;
    private EaseNotificationInfoProvider mProvider;

    /** Any method may return null (or 0 for the icon) to keep the notifier's own default. */
    public interface EaseNotificationInfoProvider {
        String getDisplayedText(EMMessage message);

        String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

        String getTitle(EMMessage message);

        int getSmallIcon(EMMessage message);

        Intent getLaunchIntent(EMMessage message);
    }

    public EaseNotifier(Context context) {
        mContext = context;
    }

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        mProvider = provider;
    }

    public synchronized void onNewMsg(EMMessage message) {
        mFromUsers.add(message.getFrom());
        mNotificationNum++;
        String title = mContext.getPackageManager().getApplicationLabel(mContext.getApplicationInfo()).toString();
        String ticker = getNick(message.getFrom()) + ": " + (message.getType() == EMMessage.Type.TXT
                ? ((EMTextMessageBody) message.getBody()).getMessage() : DIGESTS[message.getType().ordinal()]);
        String text = mFromUsers.size() + "个联系人发来" + mNotificationNum + "条消息";
        int icon = mContext.getApplicationInfo().icon;
        Intent intent = null;
        if (mProvider != null) {
            title = orDefault(mProvider.getTitle(message), title);
            ticker = orDefault(mProvider.getDisplayedText(message), ticker);
            text = orDefault(mProvider.getLatestText(message, mFromUsers.size(), mNotificationNum), text);
            int providedIcon = mProvider.getSmallIcon(message);
            icon = providedIcon != 0 ? providedIcon : icon;
            intent = mProvider.getLaunchIntent(message);
        }
        if (intent == null) {
            intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        }
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(mContext, NOTIFY_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFY_ID, builder.build());
        viberateAndPlayTone(message);
    }

    /**
     * This stub only plays the default notification sound: the message is ignored and the device
     * never vibrates, while EaseUI's notifier also vibrates here.
     */
    public void viberateAndPlayTone(EMMessage message) {
        Ringtone ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    private static String orDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    private String getNick(String username) {
        EaseUI.EaseUserProfileProvider profiles = EaseUI.getInstance().getUserProfileProvider();
        EaseUser user = profiles == null ? null : profiles.getUser(username);
        return user == null || user.getNick() == null ? username : user.getNick();
    }
}
