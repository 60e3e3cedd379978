package com.solnorel.longcube.event;

/**
 * RefreshCubeEvent
 */
public class RefreshCubeEvent {
}
