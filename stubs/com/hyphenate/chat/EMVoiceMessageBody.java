// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): a voice body.
package com.hyphenate.chat;

import java.io.File;

public class EMVoiceMessageBody extends EMFileMessageBody {
    private final int mLength;

    public EMVoiceMessageBody(File voiceFile, int duration) {
        super(voiceFile.getAbsolutePath());
        mLength = duration;
    }
}
