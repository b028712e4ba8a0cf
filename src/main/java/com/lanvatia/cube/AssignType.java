/*
 * Four task kinds; declaration order fixes each constant's ordinal value.
 */
package com.lanvatia.cube;

/**
 * 任务类型：评测、重评、回放、合成
 */
public enum AssignType {
	score, redo, play, syn
}
