/*
 * Stand-in for the Java Card 3 classic-applet container's javacardx.framework.ClassicSIOProxy,
 * which no registry serves: the container hands the classic shareable object over through setSIO.
 */
package javacardx.framework;

import javacard.framework.Shareable;

public abstract class ClassicSIOProxy {
	protected static final Object CLASSIC_APPLET_CONTAINER_MUTEX = new Object();

	private Shareable sio;

	public void setSIO(Shareable sio) {
		this.sio = sio;
	}

	protected Shareable getSIO() {
		return sio;
	}

	/** Passes a parameter to the classic object: on this single-container card, the same object. */
	protected Object processParam(Object param) throws ClassNotFoundException, InstantiationException {
		return param;
	}
}
