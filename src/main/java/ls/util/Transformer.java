/*
 * Turns one value into another, as used by Lists.map.
 */
package ls.util;

public interface Transformer<T, R> {
  R apply(T entity);
}
