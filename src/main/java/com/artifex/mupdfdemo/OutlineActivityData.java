/*
 * Keeps one shared outline state in a static field, which set replaces.
 */
package com.artifex.mupdfdemo;

/**
 * Holds the outline (table of contents) state of the open document; a document opening resets it
 * with set(null).
 */
public class OutlineActivityData {
	private static OutlineActivityData singleton;

	public static void set(OutlineActivityData d) {
		singleton = d;
	}
}
