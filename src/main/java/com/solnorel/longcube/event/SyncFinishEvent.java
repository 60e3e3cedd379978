/*
 * Immutable event holding one isUpdate flag, fixed when it is built.
 */
package com.solnorel.longcube.event;

public class SyncFinishEvent {
    public final boolean isUpdate;

    public SyncFinishEvent(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }
}
