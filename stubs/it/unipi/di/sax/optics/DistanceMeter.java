/*
 * Small stand-in for the outside OPTICS library of this package, which no package registry
 * serves. Written from its callers in this project: only the members they use.
 */
package it.unipi.di.sax.optics;

import java.util.Collection;

/** A distance between objects and the neighbourhood query built on it. */
public interface DistanceMeter<T> {

	double distance(T a, T b);

	/** The objects of all within eps of o, nearest first. */
	Collection<T> neighbors(T o, Collection<T> all, double eps);
}
