/*
 * Carries no data; a receiver can act only on its type.
 */
package com.solnorel.longcube.event;

public class FileAddEvent {
}
