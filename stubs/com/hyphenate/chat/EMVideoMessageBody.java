// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): a video body.
package com.hyphenate.chat;

public class EMVideoMessageBody extends EMFileMessageBody {
    private final String mThumbPath;
    private final int mDuration;
    private final long mFileLength;

    public EMVideoMessageBody(String videoFilePath, String thumbPath, int duration, long fileLength) {
        super(videoFilePath);
        mThumbPath = thumbPath;
        mDuration = duration;
        mFileLength = fileLength;
    }

    public String getLocalThumb() {
        return mThumbPath;
    }

    public int getDuration() {
        return mDuration;
    }

    public long getVideoFileLength() {
        return mFileLength;
    }
}
