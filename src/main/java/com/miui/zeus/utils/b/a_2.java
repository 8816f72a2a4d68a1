package com.miui.zeus.utils.b;

import com.miui.zeus.logger.d;

/**
 * A task whose failure is logged with its message under its tag instead of ending the thread.
 */
public abstract class a_2 implements Runnable {

	private final String gP;

	private final String gQ;

	public a_2(String tag, String errorMessage) {
		this.gP = tag;
		this.gQ = errorMessage;
	}

	@Override
	public void run() {
		// Only Exception is caught; an Error still ends the thread.
		try {
			execute();
		} catch (Exception e) {
			d.b(gP, gQ, e);
		}
	}

	protected abstract void execute() throws Exception;
}
