package com.obvelia.streamer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process's hold on {@link StreamService}: tells its listeners when the service comes up or
 * goes, and carries the settings the service's downloads use.
 */
public class ServiceHolder {

	/** Called from any thread. */
	public interface Listener {
		void onConnected(boolean wasRelaunched);
		void onDisconnected();
	}

	private static final ServiceHolder instance = new ServiceHolder();
	/**
	 * Copy-on-write, so events may be handed out from any thread while listeners change.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private boolean started;

	public static ServiceHolder getInstance() {
		return instance;
	}

	public void addListener(Listener l) {
		if (l != null && !listeners.contains(l)) listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	/** The service is busy downloading. */
	public boolean isBusy() {
		return StreamRegistry.isBusy();
	}

	/** Keeps at most {@code cap} downloaded chapters; 0 keeps all. */
	public void setFileCap(int cap) {
		StreamRegistry.setFileCap(cap);
	}

	/** The indexes were rebuilt: the listeners reload as after a relaunch. */
	public void refreshIndexes() {
		// Same call as a relaunch, so listeners reload through one path.
		for (Listener l : listeners) l.onConnected(true);
	}

	void onServiceStarted() {
		// started is never reset, so the first start reports false and every later one true.
		boolean relaunched = started;
		started = true;
		for (Listener l : listeners) l.onConnected(relaunched);
	}

	void onServiceStopped() {
		for (Listener l : listeners) l.onDisconnected();
	}
}
