package library.shape_types;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;

import library.types.Clusters;
import library.types.Moving_point;
import library.types.TranslationLibrary;
import library.types.postgres.Pair;

/**
 * A cluster: the ids of its members, each with a number (0 when read from the database). It has
 * no geometry of its own; centroid starts as an empty moving point for callers to fill.
 */
public class ClusterType implements SimpleType {

	public ArrayList<Pair<String, Double>> data;
	public Moving_point centroid = Moving_point.getInstance();
	public String id = null;

	public ClusterType(Clusters c) {
		data = new ArrayList<Pair<String, Double>>(c.data);
		centroid.data = new ArrayList<Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>>>();
	}

	@Override
	public TranslationLibrary getTranslationLibray() {
		Clusters c = Clusters.getInstance();
		c.data = new ArrayList<Pair<String, Double>>(data);
		return c;
	}

	/**
	 * A cluster holds the objects whose ids it lists.
	 */
	@Override
	public boolean contains(SimpleType other, Hashtable<String, Object> otherParams) {
		for (Pair<String, Double> p : data)
			if (p.getFirst() != null && p.getFirst().equals(other.getId()))
				return true;
		return false;
	}

	@Override
	public boolean intersects(SimpleType other, Hashtable<String, Object> otherParams) {
		return contains(other, otherParams);
	}

	@Override
	public void render(Graphics2D g, Color color, double scale) {
	}

	// No geometry: every spatial test is false and there are no bounds.
	@Override
	public boolean contains(Point2D p) {
		return false;
	}

	@Override
	public boolean contains(Rectangle2D r) {
		return false;
	}

	@Override
	public boolean contains(double x, double y) {
		return false;
	}

	@Override
	public boolean contains(double x, double y, double w, double h) {
		return false;
	}

	@Override
	public Rectangle getBounds() {
		return null;
	}

	@Override
	public Rectangle2D getBounds2D() {
		return null;
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		return null;
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return null;
	}

	@Override
	public boolean intersects(Rectangle2D r) {
		return false;
	}

	@Override
	public boolean intersects(double x, double y, double w, double h) {
		return false;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
}
