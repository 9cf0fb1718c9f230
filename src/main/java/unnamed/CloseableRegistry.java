/*
 * Keeps a static table of Disposable objects and disposes whatever is still registered when the VM
 * exits, through a shutdown hook installed on class load. register and unregister change the table
 * under one lock, and once closeAll has nulled the table both do nothing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class CloseableRegistry {
	static int count = 0;
	static Object lock = new Object();
	static Hashtable registry = new Hashtable();

	static {
		// Whatever is still registered is disposed once, when the VM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(CloseableRegistry::closeAll));
	}

	public static void register(Disposable c) {
		synchronized (lock) {
			if (registry != null) {
				registry.put(c, c);
			}
		}
	}

	public static void unregister(Disposable c) {
		synchronized (lock) {
			if (registry != null) {
				registry.remove(c);
			}
		}
	}

	private static void closeAll() {
		Hashtable oldReg = null;
		synchronized (lock) {
			oldReg = registry;
			registry = null;
		}

		Enumeration e = oldReg.elements();
		while (e.hasMoreElements()) {
			try {
				// Each dispose runs outside the lock, and any Throwable is swallowed so one
				// failing object does not stop the rest.
				Disposable c = (Disposable) e.nextElement();
				c.dispose();
			} catch (Throwable ex) {
			}
		}
	}
}
