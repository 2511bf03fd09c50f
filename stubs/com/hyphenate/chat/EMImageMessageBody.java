// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): an image body; the image file is its own thumbnail.
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {
    public EMImageMessageBody(File imageFile) {
        super(imageFile.getAbsolutePath());
    }

    public String thumbnailLocalPath() {
        return getLocalUrl();
    }
}
