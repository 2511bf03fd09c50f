// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): base of the message bodies.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
