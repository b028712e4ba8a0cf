/*
 * Score scale; rank100 is the only value, and its rank() returns 100.
 */
package com.lanvatia.cube.pattern;

/**
 * 评分分制
 */
public enum Rank {
	rank100(100);

	private final int rank;

	Rank(int rank) {
		this.rank = rank;
	}

	public int rank() {
		return rank;
	}
}
