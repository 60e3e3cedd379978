/*
 * Immutable event holding one connection flag, fixed when it is built.
 */
package com.solnorel.longcube.event;

public class ConnectEvent {

    public final boolean isConnected;

    public ConnectEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
