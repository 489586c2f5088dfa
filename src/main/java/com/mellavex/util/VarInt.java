/*
 * Holds one int, 0 until set, that a method fills as an extra result.
 */
package com.mellavex.util;

/**
 * A mutable int, used to hand a second result back from a method (for example the index after
 * the closing quote in StrFunc.extractQuotedStr).
 */
public class VarInt {

	private int value;

	public VarInt() {
		super();
	}

	public int get() {
		return value;
	}

	public void set(int value) {
		this.value = value;
	}
}
