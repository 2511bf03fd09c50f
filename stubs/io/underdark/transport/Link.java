// Stand-in for the Underdark mesh library (not served by any reachable registry): a connection to one other node.
package io.underdark.transport;

public interface Link {
    void sendFrame(byte[] frameData);
}
