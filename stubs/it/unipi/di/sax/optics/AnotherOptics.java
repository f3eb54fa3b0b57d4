/*
 * Small stand-in for the outside OPTICS library of this package, which no package registry
 * serves. Written from its callers in this project: only the members they use.
 */
package it.unipi.di.sax.optics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * OPTICS cluster ordering. Each object is passed to the listeners once, when it is appended to
 * the ordering, with its final reachability and its core distance; undefined values are
 * reported as the infinity value.
 */
public class AnotherOptics<T> {

	private final DistanceMeter<T> dm;
	private final List<ClusterListener> listeners = new ArrayList<ClusterListener>();
	private double infinity = Double.POSITIVE_INFINITY;

	public AnotherOptics(DistanceMeter<T> dm) {
		this.dm = dm;
	}

	/** The value reported for undefined reachability and core distances */
	public void setInfinity(double infinity) {
		this.infinity = infinity;
	}

	public void addClusterListener(ClusterListener l) {
		listeners.add(l);
	}

	/**
	 * Orders data. The eps-neighbourhood of p is every object at distance <= eps, p included;
	 * the core distance is the distance to the minPts-th nearest of them (undefined with fewer).
	 * Components start in input order; seeds are taken by smallest reachability, then input
	 * order.
	 */
	public void optics(Collection<T> data, double eps, int minPts) {
		final List<T> objs = new ArrayList<T>(data);
		int n = objs.size();
		final double[] reach = new double[n];
		boolean[] done = new boolean[n];
		for (int i = 0; i < n; i++)
			reach[i] = Double.POSITIVE_INFINITY;

		// entries {reachability, index}; an entry is stale once its object is done
		PriorityQueue<double[]> seeds = new PriorityQueue<double[]>(11,
				(a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));

		for (int start = 0; start < n; start++) {
			if (done[start])
				continue;
			seeds.add(new double[] { Double.POSITIVE_INFINITY, start });
			while (!seeds.isEmpty()) {
				double[] top = seeds.poll();
				int p = (int) top[1];
				if (done[p] || top[0] > reach[p])
					continue;
				done[p] = true;

				// neighbours other than p, with their distances
				List<Integer> idx = new ArrayList<Integer>();
				List<Double> dist = new ArrayList<Double>();
				for (int q = 0; q < n; q++) {
					if (q == p)
						continue;
					double d = dm.distance(objs.get(p), objs.get(q));
					if (d <= eps) {
						idx.add(q);
						dist.add(d);
					}
				}
				double core = coreDistance(dist, minPts);
				emit(objs.get(p), reach[p], core);

				if (core == Double.POSITIVE_INFINITY)
					continue;
				for (int k = 0; k < idx.size(); k++) {
					int q = idx.get(k);
					if (done[q])
						continue;
					double r = Math.max(core, dist.get(k));
					if (r < reach[q]) {
						reach[q] = r;
						seeds.add(new double[] { r, q });
					}
				}
			}
		}
	}

	/** Distance to the minPts-th nearest, counting the object itself at distance 0 */
	private static double coreDistance(List<Double> dist, int minPts) {
		if (minPts <= 1)
			return 0;
		if (dist.size() < minPts - 1)
			return Double.POSITIVE_INFINITY;
		List<Double> sorted = new ArrayList<Double>(dist);
		Collections.sort(sorted);
		return sorted.get(minPts - 2);
	}

	private void emit(T o, double reach, double core) {
		ClusterObject<T> co = new ClusterObject<T>(o,
				reach == Double.POSITIVE_INFINITY ? infinity : reach,
				core == Double.POSITIVE_INFINITY ? infinity : core);
		for (ClusterListener l : listeners)
			l.emit(co);
	}
}
