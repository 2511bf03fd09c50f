/*
 * Holds one chat message as a serializable row of public fields that callers read and write
 * directly. Each public constructor fills sender, text, time, event id and type; the longer ones
 * add the sending user, picture bytes and sender user id, and only the last sets a time stamp.
 * When time is null, the first and third constructors store the current clock time as "h:mm a"
 * (for example "3:05 PM"), while the second stores Date.toString().
 */
package calnorex.abeasy.chat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageRow implements Serializable {
	private static final String TAG = "PTP_MSG";
	private static final long serialVersionUID = -1728959499L;

	public String	mSender;
	public String	mTime;
	public String	mMsg;
	public long		mEventId;
	public int		mType;
	public String	mSendUser;
	public byte[]	mPicture;
	public String	mTimeStamp;
	public static final String mDel = "^&^";
	public long mSenderUserId;

	/**
	 * Empty defaults, with -1 marking that no event is attached.
	 */
	private MessageRow() {
		mSender = null;
		mTime = null;
		mMsg = null;
		mEventId = -1;
		mType = 0;
		mSendUser = null;
		mPicture = null;
	}

	/**
	 * Leaves mSendUser, mPicture, mTimeStamp and mSenderUserId at their field defaults.
	 */
	public MessageRow(String sender, String msg, String time, long EventId, int mtype) {
		mTime = time;
		if (time == null) {
			Date now = new Date();
			mTime = new SimpleDateFormat("h:mm a").format(now);
		}
		mSender = sender;
		mMsg = msg;
		mEventId = EventId;
		mType = mtype;
	}

	public MessageRow(String sender, String msg, String time, long EventId, int mtype,  String sendUser, byte[] picture, long senderUserId) {
		mTime = time;
		if (time == null) {
			Date now = new Date();
			mTime = now.toString();
		}
		mSender = sender;
		mMsg = msg;
		mEventId = EventId;
		mType = mtype;
		mSendUser = sendUser;
		mPicture = picture;
		mSenderUserId = senderUserId;
	}

	public MessageRow(String sender, String msg, String time, long EventId, int mtype,  String sendUser, byte[] picture, String timeStamp, long senderUserId) {
		mTime = time;
		if (time == null) {
			Date now = new Date();
			mTime = new SimpleDateFormat("h:mm a").format(now);
		}
		mSender = sender;
		mMsg = msg;
		mEventId = EventId;
		mType = mtype;
		mSendUser = sendUser;
		mPicture = picture;
		mTimeStamp = timeStamp;
		mSenderUserId = senderUserId;
	}
}
