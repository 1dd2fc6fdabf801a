/*
 * Runnable base for tasks that carry a type, a name with optional label and path, forced and
 * silent flags, and a PageInfo callback. Each constructor sets only the fields it takes, leaving
 * the rest at zero, null or false; subclasses supply run.
 */
package com.syvimex.OHA;

public abstract class BaseTask implements Runnable {
	protected int type;
	protected String name;
	protected String label;
	protected String path;
	protected boolean forced;
	protected boolean silent;
	protected PageInfo callback;

	public BaseTask(int type) {
		this.type = type;
	}

	public BaseTask(int type, PageInfo callback) {
		this.type = type;
		this.callback = callback;
	}

	public BaseTask(String name) {
		this.name = name;
	}
	
	public BaseTask(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public BaseTask(String name, String label, String path) {
		this.name = name;
		this.label = label;
		this.path = path;
	}
	
	public BaseTask(boolean forced) {
		this.forced = forced;
	}
	
	public BaseTask(boolean forced, int type) {
		this.forced = forced;
		this.type = type;
	}
	
	public BaseTask(boolean forced, boolean silent) {
		this.forced = forced;
		this.silent = silent;
	}
}
