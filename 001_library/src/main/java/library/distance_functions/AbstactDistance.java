package library.distance_functions;

import it.unipi.di.sax.optics.DistanceMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
		ArrayList<T> objects = new ArrayList<T>();
		final ArrayList<Double> dists = new ArrayList<Double>();
		for (T x : all) {
			if (x == o)
				continue;
			double d = distance(o, x);
			if (d <= eps) {
				objects.add(x);
				dists.add(d);
			}
		}
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < objects.size(); i++)
			order.add(i);
		Collections.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(dists.get(a), dists.get(b));
			}
		});
		ArrayList<T> result = new ArrayList<T>();
		for (int i : order)
			result.add(objects.get(i));
		return result;
	}
}
