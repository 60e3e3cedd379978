/*
 * An adapter class that declares no fields, methods or base type.
 */
package com.solnorel.longcube.adapter;

public class GridViewAdapter {
}
