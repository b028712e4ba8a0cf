/*
 * Immutable pair naming the word before and the word after a linking point.
 */
package com.lanvatia.cube.pattern;

/**
 * 连读：前一个词和后一个词
 */
public class Continue {
	private final String previous;
	private final String next;

	public Continue(String previous, String next) {
		this.previous = previous;
		this.next = next;
	}

	public String getPrevious() {
		return previous;
	}

	public String getNext() {
		return next;
	}
}
