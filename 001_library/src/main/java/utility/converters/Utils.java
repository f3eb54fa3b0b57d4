package utility.converters;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import library.types.postgres.Pair;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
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
	 * Returns "SELECT ... FROM (source) alias" whose first names.length columns are renamed to
	 * names, in order. The source is a query text or a bare table name (parameters arrive
	 * upper-cased); db runs it with no rows to read the column names.
	 */
	public static String generalizeQuery(String source, DBManager db, String[] names, String alias) throws SQLException {
		if (source == null || source.trim().length() == 0)
			throw new IllegalArgumentException("No table or query given for " + alias);
		String sql = source.trim();
		while (sql.endsWith(";"))
			sql = sql.substring(0, sql.length() - 1).trim();
		// a single word (possibly schema.table or quoted) is a table name
		if (sql.matches("[\\w$.\"]+"))
			sql = "SELECT * FROM " + sql;
		Query probe = db.execQuery("SELECT * FROM (" + sql + ") " + alias + " " + Static.limit + "0");
		try {
			return buildSelect(sql, columnLabels(probe.res.getMetaData()), names, alias);
		} finally {
			probe.close();
		}
	}

	/**
	 * Same as the String form, for a data source: the text is q.query and the column names come
	 * from its open result set.
	 */
	public static String generalizeQuery(Query q, String[] names, String alias) throws SQLException {
		String[] labels = null;
		try {
			labels = columnLabels(q.res.getMetaData());
		} catch (Exception e) {
			// no readable result set: rename by position only
		}
		return buildSelect(q.query, labels, names, alias);
	}

	private static String[] columnLabels(ResultSetMetaData md) throws SQLException {
		String[] labels = new String[md.getColumnCount()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = md.getColumnLabel(i + 1);
		return labels;
	}

	/**
	 * Renames the first columns to names; later columns keep their name unless it clashes with
	 * one of names. Without usable labels (unknown or repeated) it falls back to the column
	 * alias list "alias(n1,n2,...)".
	 */
	private static String buildSelect(String sql, String[] labels, String[] names, String alias) {
		if (labels != null && labels.length < names.length)
			throw new IllegalArgumentException("The source of " + alias + " has " + labels.length
					+ " columns, " + names.length + " are needed");
		HashSet<String> seen = new HashSet<String>();
		boolean usable = labels != null;
		for (int i = 0; usable && i < labels.length; i++)
			usable = seen.add(labels[i]);
		if (!usable)
			return "SELECT * FROM (" + sql + ") " + alias + "(" + String.join(", ", names) + ")";

		HashSet<String> taken = new HashSet<String>();
		for (String n : names)
			taken.add(n.toLowerCase());
		StringBuilder s = new StringBuilder("SELECT ");
		for (int i = 0; i < labels.length; i++) {
			String col = alias + ".\"" + labels[i].replace("\"", "\"\"") + "\"";
			if (i < names.length)
				col += " AS " + names[i];
			else if (taken.contains(labels[i].toLowerCase()))
				continue;
			if (s.length() > 7)
				s.append(", ");
			s.append(col);
		}
		s.append(" FROM (").append(sql).append(") ").append(alias);
		return s.toString();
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
