// Stand-in for the maker's annotation, which no registry serves: written from its callers in
// ZipUtil, where it only marks parameters that must not be null. It has no behaviour of its own.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a parameter that must not be {@code null}.
 */
@Documented
public @interface Nonnull {
}
