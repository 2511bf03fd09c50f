/*
 * Binds one event card in a list. Glide loads the background image. The card also shows a
 * device-type indicator with fallback backgrounds, the event name, a lock icon for password
 * events, the attendee count, the distance in metres or kilometres and the friend count. The bound
 * Event is kept so the click listener on the background image reports the event shown at the time
 * of the tap. Glide is tied to the given fragment, so loads follow that fragment's lifecycle.
 */
package calnorex.abeasy.view;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import calnorex.abeasy.R;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.network.Host;

/**
 * Viewholder for campaign in the list of campaign
 */
public class RecyclerEventItemViewHolder extends RecyclerView.ViewHolder {

    private ImageView mEventBgImageView;
    private TextView mEventNameTextView;
    private TextView mTotalAttendeeTextView;
    private ImageView mEncryptedEventImageView;
    private ImageView mEventConnectionTypeImageView;
    private TextView mEventDistanceTextView;
    private TextView mWfdIndicatorTextView;
    private TextView text_view_total_attendee_friend;//参与活动用户中的好友总数;
    private Fragment mEngagedFragment;
    /**
     * Set by setBindEvent and read by the click handler, so one listener serves every rebind.
     */
    private Event mBindEvent;

    public interface OnEventClickListener {
        void onEventClick(Event e);
    }

    public RecyclerEventItemViewHolder(View parent, Fragment fragment) {
        super(parent);

        mEventBgImageView = (ImageView) parent.findViewById(R.id.image_view_event_bg);
        mEventNameTextView = (TextView) parent.findViewById(R.id.text_view_event_name);
        mTotalAttendeeTextView = (TextView) parent.findViewById(R.id.text_view_total_attendee);
        mEncryptedEventImageView = (ImageView) parent.findViewById(R.id.image_encrypted_event);
        mEventConnectionTypeImageView = (ImageView) parent.findViewById(R.id.image_event_connection_type);
        // The lock icon starts hidden; setBindEvent shows it only for events with a password.
        mEncryptedEventImageView.setVisibility(View.GONE);
        mEventDistanceTextView = (TextView) parent.findViewById(R.id.text_view_distance);
        mWfdIndicatorTextView = (TextView) parent.findViewById(R.id.text_view_wfd_indicator);
        text_view_total_attendee_friend = (TextView) parent.findViewById(R.id.text_view_total_attendee_friend);
        mEngagedFragment = fragment;
    }

    public static RecyclerEventItemViewHolder newInstance(View parent, Fragment fragment) {

        return new RecyclerEventItemViewHolder(parent, fragment);
    }

    public void setBindEvent(Event event) {
        mBindEvent = event;

        // The load runs even when the background URL is empty. The image is centre-cropped, fades
        // in, and is cached on disk in all forms.
        Glide.with(mEngagedFragment)
                .load(Host.RetrieveFile + "/" + event.getBackgroundUrl())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .into(mEventBgImageView);

        // Device type 3 always shows the indicator text and any other type hides it. Only when the
        // background URL is empty is a fallback background set: gray for type 3, blue otherwise.
        if (!TextUtils.isEmpty(event.getBackgroundUrl()))//显示活动的背景图片
        {
            if (event.getDevice_type() != 3) {
                mWfdIndicatorTextView.setVisibility(View.GONE);
            } else {
                mWfdIndicatorTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (event.getDevice_type() != 3) {
                mWfdIndicatorTextView.setVisibility(View.GONE);
                mEventBgImageView.setBackgroundResource(R.drawable.bg_blue_event);
            } else {
                mWfdIndicatorTextView.setVisibility(View.VISIBLE);
                mEventBgImageView.setBackgroundResource(R.drawable.bg_gray_event);
            }
        }
        mEventNameTextView.setText(event.getmEventName());

        // A null or empty password hides the lock icon; any non-empty password shows it.
        if (event.getPassword() != null && event.getPassword().length() > 0) {
            mEncryptedEventImageView.setVisibility(View.VISIBLE);
        } else {
            mEncryptedEventImageView.setVisibility(View.GONE);
        }

        // The online count is followed by "人". For example, 12 shows "12人".
        mTotalAttendeeTextView.setText(String.valueOf(event.getmOnLineCounts()) + "人");
        // The distance string is parsed as whole metres, and a non-numeric value throws
        // NumberFormatException. Below 1000 it shows as metres ("850" gives "850m"). Otherwise
        // integer division truncates to kilometres ("2500" gives "2km").
        if (Integer.parseInt(event.getDistance()) < 1000) {
            mEventDistanceTextView.setText(String.format("%s%s", String.valueOf(event.getDistance()), "m"));
        } else {
            mEventDistanceTextView.setText(String.format("%s", String.valueOf(Integer.parseInt(event.getDistance()) / 1000 + "km")));
        }
        // The friend count among attendees, followed by "好友". For example, 3 shows "3好友".
        text_view_total_attendee_friend.setText(event.getFriendCount() + "好友");
    }


    public void setOnEventClickListener(final OnEventClickListener onEventClickListener) {
        // Only the background image takes taps; the text and icons on the card do not call the
        // listener.
        mEventBgImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEventClickListener.onEventClick(mBindEvent);
            }
        });
    }

}
