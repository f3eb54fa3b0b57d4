/*
 * Small stand-in for the outside OPTICS library of this package, which no package registry
 * serves. Written from its callers in this project: only the members they use.
 */
package it.unipi.di.sax.optics;

/** Receives the objects of an OPTICS run, one call per object, in cluster order. */
public interface ClusterListener {

	@SuppressWarnings("rawtypes")
	void emit(ClusterObject o);
}
