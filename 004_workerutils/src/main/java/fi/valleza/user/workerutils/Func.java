/*
 * Declares a two-argument operation that merges two values of one type into one.
 */
package fi.valleza.user.workerutils;

public interface Func<T> {
	T op(T a, T b);
}
