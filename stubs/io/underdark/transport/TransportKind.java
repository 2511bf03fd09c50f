// Stand-in for the Underdark mesh library (not served by any reachable registry): the radio kinds a transport may use.
package io.underdark.transport;

public enum TransportKind {
    WIFI,
    BLUETOOTH
}
