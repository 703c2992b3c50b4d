/*
 * Receives the value a LookupTask computes, passed on as-is even when it is null.
 */
package app.util;

public interface LookupCallback<T> {
   void call(T result);
}
