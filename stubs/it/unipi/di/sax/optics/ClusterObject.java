/*
 * Small stand-in for the outside OPTICS library of this package, which no package registry
 * serves. Written from its callers in this project: only the members they use.
 */
package it.unipi.di.sax.optics;

/** An object as placed in the OPTICS ordering, with its reachability and core distance. */
public class ClusterObject<T> {

	private final T object;
	private final double reachability;
	private final double core;

	public ClusterObject(T object, double reachability, double core) {
		this.object = object;
		this.reachability = reachability;
		this.core = core;
	}

	public T getOriginalObject() {
		return object;
	}

	public double getReachabilityDistance() {
		return reachability;
	}

	public double getCoreDistance() {
		return core;
	}
}
