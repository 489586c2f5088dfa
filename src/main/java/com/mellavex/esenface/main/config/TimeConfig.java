/*
 * Value pair holding one item name and the time it was last fetched, both as text.
 */
package com.mellavex.esenface.main.config;

/**
 * One row of the timeconfig table: the last time an item was fetched.
 */
public class TimeConfig{
	private String item;
	private String lastTime;

	public TimeConfig(String item, String lastTime) {
		super();
		this.item = item;
		this.lastTime = lastTime;
	}

	public String getItem() {
		return item;
	}

	public String getLastTime() {
		return lastTime;
	}
}
