// Stand-in for the maker's factory, which no registry serves: written from its callers, the
// IMessagesList interfaces of FileUtil and ZipUtil. It knows no locales: every message is the
// method's @DefaultString text with its arguments put in by java.text.MessageFormat.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Creates implementations of {@link Localizable} interfaces.
 */
public final class LocalizableFactory {

	/**
	 * Creates an implementation of the given interface whose methods return their
	 * {@link DefaultString} text, with {0}, {1}... replaced by the call's arguments.
	 *
	 * @param <T> the interface type
	 * @param type the {@link Localizable} interface. Must not be {@code null}.
	 *
	 * @return the implementation.
	 */
	public static <T> T create(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(),
						args)));
	}

	private LocalizableFactory() {
		/* Cannot be instantiated */
	}
}
