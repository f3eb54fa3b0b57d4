package library.distance_functions;

import it.unipi.di.sax.optics.DistanceMeter;

import library.types.postgres.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * Base of the distance functions: subclasses give distance(), the neighbourhood query is a
 * linear scan over it.
 */
public abstract class AbstactDistance<T> implements DistanceMeter<T> {

	public AbstactDistance() {
	}

	/**
	 * The objects of all within eps of o (distance <= eps), nearest first; o itself (the same
	 * instance) is left out. Ties keep the order of all.
	 */
	public Collection<T> neighbors(T o, Collection<T> all, double eps) {
		ArrayList<Pair<T, Double>> near = new ArrayList<Pair<T, Double>>();
		for (T x : all) {
			if (x == o)
				continue;
			double d = distance(o, x);
			if (d <= eps)
				near.add(new Pair<T, Double>(x, d));
		}
		// a stable sort: ties keep their order
		near.sort(Comparator.comparing(Pair::getSecond));
		ArrayList<T> result = new ArrayList<T>();
		for (Pair<T, Double> p : near)
			result.add(p.getFirst());
		return result;
	}
}
