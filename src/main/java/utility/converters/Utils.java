package utility.converters;

import java.util.ArrayList;
import java.util.Calendar;

import library.types.postgres.Pair;

import system.dbmanager.DBManager;
import system.language.Query;

/**
 * Static helpers shared by plugins, types and distance functions. Coordinates are degrees with
 * x = longitude and y = latitude.
 */
public class Utils {

	/** Earth radius in metres: 3958.75 miles of 1609 m, the radius Statistics.computeLength uses */
	public static final double EARTH_RADIUS = 3958.75 * 1609;

	/**
	 * Great-circle (haversine) distance in metres between (x1,y1) and (x2,y2).
	 */
	public static double geoDistance(double x1, double y1, double x2, double y2) {
		double dLat = Math.toRadians(y2 - y1);
		double dLng = Math.toRadians(x2 - x1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return EARTH_RADIUS * c;
	}

	/**
	 * Length in metres of an arc of the given degrees on the same sphere.
	 */
	public static double angleToDist(double degrees) {
		return Math.toRadians(degrees) * EARTH_RADIUS;
	}

	/**
	 * Inverse of angleToDist: the degrees spanned by the given metres.
	 */
	public static double distToAngle(double metres) {
		return Math.toDegrees(metres / EARTH_RADIUS);
	}

	/**
	 * "SELECT * FROM (source) alias(names)": the first names.length columns of the source (a query
	 * text or a table name) renamed to names, in order; the other columns keep their names.
	 */
	public static String generalizeQuery(String source, DBManager db, String[] names, String alias) {
		String sql = source.trim().matches("[\\w$.\"]+") ? "SELECT * FROM " + source : source;
		return "SELECT * FROM (" + sql + ") " + alias + "(" + String.join(", ", names) + ")";
	}

	/** Same as the String form, for a data source (its text is q.query). */
	public static String generalizeQuery(Query q, String[] names, String alias) {
		return generalizeQuery(q.query, null, names, alias);
	}

	/**
	 * One moving-point unit from (x1,y1) to (x2,y2): [x1, y1, x2, y2, m1, m2], with k as the m
	 * value of both ends (Moving_point.getSQLValue writes indexes 4 and 5 as the m ordinate).
	 */
	public static ArrayList<String> buildLine(String x1, String y1, String x2, String y2, int k) {
		ArrayList<String> m = new ArrayList<String>();
		m.add(x1);
		m.add(y1);
		m.add(x2);
		m.add(y2);
		m.add("" + (double) k);
		m.add("" + (double) k);
		return m;
	}

	/**
	 * The begin and end field lists [year, month 1-12, day, hour, minute, second] of a period.
	 */
	public static Pair<ArrayList<String>, ArrayList<String>> buildPeriod(Calendar b, Calendar e) {
		return new Pair<ArrayList<String>, ArrayList<String>>(fields(b), fields(e));
	}

	private static ArrayList<String> fields(Calendar c) {
		ArrayList<String> a = new ArrayList<String>();
		a.add(c.get(Calendar.YEAR) + "");
		a.add((c.get(Calendar.MONTH) + 1) + "");
		a.add(c.get(Calendar.DAY_OF_MONTH) + "");
		a.add(c.get(Calendar.HOUR_OF_DAY) + "");
		a.add(c.get(Calendar.MINUTE) + "");
		a.add(c.get(Calendar.SECOND) + "");
		return a;
	}
}
