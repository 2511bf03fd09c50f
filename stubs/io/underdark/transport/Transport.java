// Stand-in for the Underdark mesh library (not served by any reachable registry): a node's transport.
package io.underdark.transport;

public interface Transport {
    void start();

    void stop();
}
