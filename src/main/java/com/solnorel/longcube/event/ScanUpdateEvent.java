/*
 * Immutable event holding one isUpdate flag, fixed when it is built.
 */
package com.solnorel.longcube.event;

public class ScanUpdateEvent {
    public final boolean isUpdate;

    public ScanUpdateEvent(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }
}
