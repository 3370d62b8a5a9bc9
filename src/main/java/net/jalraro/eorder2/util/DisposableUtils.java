/*
 * Calls dispose on each element that implements Disposable and skips every other element.
 */
package net.jalraro.eorder2.util;

import java.util.Collection;

import net.jalraro.eorder2.behavior.Disposable;

public class DisposableUtils {

	public static void dispose(Collection<?> objects) {
		for (Object o : objects) {
			if (o instanceof Disposable) {
				((Disposable) o).dispose();
			}
		}
	}
}
