// Stand-in for the maker's annotation, which no registry serves: written from its callers, the
// methods of the IMessagesList interfaces of FileUtil and ZipUtil.
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the text of a message method of a {@link Localizable} interface; {0}, {1}... stand for
 * the method's arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {

	/**
	 * @return the message pattern.
	 */
	String value();
}
