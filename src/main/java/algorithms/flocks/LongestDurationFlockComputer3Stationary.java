package algorithms.flocks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import uk.me.jstott.jcoord.LatLng;

/**
 * For each object taken as base, finds the other objects within RADIUS of it at each time slice,
 * merges consecutive slices while enough neighbours stay shared, measures how far the group
 * spreads, and marks the members' points so later bases skip them.
 */
public class LongestDurationFlockComputer3Stationary {

	static boolean REMOVE_STATIONARY = false;
	static boolean IN_LAT_LON = false;
	static double RADIUS = 150;
	static int MIN_POINTS = 3;
	static int MIN_TIME_SLICES = 3;

	static int TIME_INTERVAL_IN_INPUT_FILE = 5;

	public static void main(String[] args) throws Exception {

		// Argument layout: 0 radius, 1 min points, 2 min time slices, 3 sampling interval, 4 input
		// file, 5 output file, 6 remove stationary, 7 output directory, 8 lat/lon input; all nine
		// are required.
		RADIUS = Double.parseDouble(args[0]);
		MIN_POINTS = Integer.parseInt(args[1]);
		MIN_TIME_SLICES = Integer.parseInt(args[2]);
		TIME_INTERVAL_IN_INPUT_FILE = Integer.parseInt(args[3]);
		REMOVE_STATIONARY = Boolean.parseBoolean(args[6]);
		IN_LAT_LON = Boolean.parseBoolean(args[8]);

		long startTime = System.currentTimeMillis();

		ArrayList<ObjectEntry> objList = new ArrayList<ObjectEntry>();

		FileReader input = new FileReader(args[4]);
		BufferedReader bufRead = new BufferedReader(input);
		FileWriter outFile = new FileWriter(args[5]);
		String directory = args[7];

		BufferedWriter bufWrite = new BufferedWriter(outFile);

		int count = 0; // number of transactions
		int objCount = 1; // number of objects
		int currCount = 0; // number of transactions per object
		String tempID = null;
		String currID = null;

		ArrayList<PointTimeEntry> tempPointTimeList = new ArrayList<PointTimeEntry>();

		String line = bufRead.readLine();

		// read the file and keep in array list to be accessed faster
		System.out.println("Reading....");
		while (line != null) {

			StringTokenizer st = new StringTokenizer(line);
			// a blank line is skipped
			if (!st.hasMoreTokens()) {
				line = bufRead.readLine();
				continue;
			}

			tempID = st.nextToken();

			long tempTimeSlice = Long.parseLong(st.nextToken());
			double tempX;
			double tempY;

			try {
				// The third token goes to Y and the fourth to X, and X is later passed as the
				// first LatLng argument (latitude), so lat/lon files list longitude before
				// latitude.
				if (IN_LAT_LON) {
					tempY = Double.parseDouble(st.nextToken());
					tempX = Double.parseDouble(st.nextToken());
				} else {
					tempX = Double.parseDouble(st.nextToken());
					tempY = Double.parseDouble(st.nextToken());
				}

			} catch (Exception ex) {
				// A line with unparseable coordinates is skipped; tempID is restored so the final
				// add after the loop still uses the last accepted ID.
				tempID = currID;
				line = bufRead.readLine();

				continue;
			}

			if (count == 0) {
				currID = tempID;
			}

			// if the entry of the next object is reached, add the previous
			// object into list of all objects of Type ObjectEntry and reset
			// temporary variables to initial values for data on next object
			if (!currID.equals(tempID)) {
				// Input rows must be grouped by object ID; an ID that reappears later becomes a
				// second entry with the same id, and computeSpatialRange treats the two as one
				// object.
				currCount = 0;

				objList.add(new ObjectEntry(currID, tempPointTimeList));

				tempPointTimeList = new ArrayList<PointTimeEntry>();

				currID = tempID;
				objCount++;
			}

			if (currCount == 0) {
				// The first point of an object has no predecessor, so its speed is stored as -1.
				tempPointTimeList.add(new PointTimeEntry(tempTimeSlice, tempX,
						tempY, -1));

			} else {
				// Speed assumes consecutive rows are exactly one interval apart, e.g. a planar
				// step of (3, 4) is 5 units, and 5 / interval 5 gives 1.
				double prevX = tempPointTimeList.get(currCount - 1).x;
				double prevY = tempPointTimeList.get(currCount - 1).y;

				if (IN_LAT_LON) {
					LatLng latLng1 = new LatLng(tempX, tempY);
					LatLng latLng2 = new LatLng(prevX, prevY);

					tempPointTimeList.add(new PointTimeEntry(tempTimeSlice,
							tempX, tempY, latLng1.distance(latLng2) * 1000
									/ TIME_INTERVAL_IN_INPUT_FILE));
				} else {
					tempPointTimeList.add(new PointTimeEntry(tempTimeSlice,
							tempX, tempY, Math.sqrt(Math.pow((tempX - prevX), 2)
									+ Math.pow((tempY - prevY), 2))
									/ TIME_INTERVAL_IN_INPUT_FILE));

				}

			}

			currCount++;
			line = bufRead.readLine();

			count++;

		}

		// Adds the last object, which no ID change follows.
		objList.add(new ObjectEntry(tempID, tempPointTimeList));

		System.out.println("Start Process...");

		BufferedWriter bufWriteFlockMembers = new BufferedWriter(new FileWriter(
				directory + "\\" + "flockMembers.txt"));

		BufferedWriter bufWriteFlockProperties = new BufferedWriter(
				new FileWriter(directory + "\\" + "flockProperties.txt"));

		ArrayList<NeighborsPerTimeSlice> neighborsPerTime = null;
		ArrayList<NeighborsPerTimeSlice> neighborsPerTimeAll = new ArrayList<NeighborsPerTimeSlice>();

		bufWriteFlockProperties
				.write("FLOCK_ID	START_TIME_MS	END_TIME_MS	BASE_ID	EXTENT	MIN_DURATION_PARAM	SAMPLING_RATE_PARAM	RADIUS_PARAM	MIN_POINTS_PARAM	");
		bufWriteFlockProperties
				.write("NUM_OF_TIME_SLICES	NUM_OF_NEIGHBORS	START_DATE_TIME	END_DATE_TIME	MIN_SPEED	MAX_SPEED	AVE_SPEED\n");

		// Order matters: markObjsInFlock flags points before the next base is processed, so a
		// later base skips its flagged slices and results depend on object order.
		for (int i = 0; i < objCount; i++) {
			// for debug purpose print current base index
			System.out.println(i);
			neighborsPerTime = computeSpatialRange(objList.get(i), objList);
			mergeAdjSlices(neighborsPerTime);
			computeExtentOfSegment(objList, neighborsPerTime, i);

			markObjsInFlock(objList, neighborsPerTime, i);

			for (int j = 0; j < neighborsPerTime.size(); j++) {
				neighborsPerTimeAll.add(neighborsPerTime.get(j));
			}

		}

		Collections.sort(neighborsPerTimeAll); // sort the result

		// print returns the updated count, so flock ids continue across entries.
		int flockCnt = 0;
		for (int i = 0; i < neighborsPerTimeAll.size(); i++) {
			// flock id is assigned in print method because only after calling
			// print method we know whether the current entry
			// is a flock or not or a duplicate of a previous entry
			flockCnt = neighborsPerTimeAll.get(i).print(MIN_TIME_SLICES,
					TIME_INTERVAL_IN_INPUT_FILE, bufWrite, objList,
					RADIUS, flockCnt, bufWriteFlockMembers,
					bufWriteFlockProperties, MIN_POINTS, null,
					directory, REMOVE_STATIONARY);
		}
		System.out.println("Flock count: " + flockCnt);

		bufWrite.close();
		bufWriteFlockMembers.close();
		bufWriteFlockProperties.close();
		bufRead.close();
		System.out.println("running time: "
				+ (System.currentTimeMillis() - startTime));

	}

	/**
	 * Neighbour lists hold positions in objList and never the base itself, which is why later
	 * checks compare against MIN_POINTS - 1.
	 */
	static ArrayList<NeighborsPerTimeSlice> computeSpatialRange(
			ObjectEntry currObj, ArrayList<ObjectEntry> objList) {
		ArrayList<NeighborsPerTimeSlice> neighborsPerTime = new ArrayList<NeighborsPerTimeSlice>();

		for (int j = 0; j < currObj.pointTimeList.size(); j++) {
			long currTimeSlice = currObj.pointTimeList.get(j).timeSlice;
			neighborsPerTime.add(new NeighborsPerTimeSlice(currTimeSlice));
			// This slice keeps a null list and is removed at the end of the method.
			if (currObj.pointTimeList.get(j).isInFlock == true) { // if the point is
												// already marked as part of a
												// flock, no need to check for it
				continue;
			}

			// current x, and y for the object
			double xi = currObj.pointTimeList.get(j).x;
			double yi = currObj.pointTimeList.get(j).y;

			currObj.pointTimeList.get(j).neighborsIdxList = new ArrayList<Integer>();
			neighborsPerTime.get(j).neighborsIdxList = new ArrayList<Integer>();

			for (int k = 0; k < objList.size(); k++) {
				// skip if otherObject == currentObject
				if (currObj.id.equals(objList.get(k).id)) {
					continue;
				}
				for (int m = 0; m < objList.get(k).pointTimeList.size(); m++) {
					long otherTimeSlice = objList.get(k).pointTimeList.get(m).timeSlice;

					if (currTimeSlice != otherTimeSlice) {
						continue;
					}

					double xk = objList.get(k).pointTimeList.get(m).x;
					double yk = objList.get(k).pointTimeList.get(m).y;

					LatLng latLng1 = new LatLng(xi, yi);
					LatLng latLng2 = new LatLng(xk, yk);

					// && binds tighter than ||, so each test applies only in its own mode; planar
					// mode compares squared distances, e.g. RADIUS 150 against 22500.
					if (IN_LAT_LON
							&& latLng1.distance(latLng2) * 1000 <= RADIUS
							|| !IN_LAT_LON
							&& (xk - xi) * (xk - xi) + (yk - yi) * (yk - yi) <= RADIUS
									* RADIUS) {
						// if other object's distance is within the radius
						// (given threshold)
						// add it to list of candidate neighbors of current
						// object

						currObj.pointTimeList.get(j).neighborsIdxList.add(new Integer(
								k));

						neighborsPerTime.get(j).neighborsIdxList.add(new Integer(
								k));

					}
				} // end of loop on other object's points

			} // end of loop on other objects
		}
		// remove the null entries from neighborsPerTime list
		for (int j = 0; j < neighborsPerTime.size(); j++) {
			if (neighborsPerTime.get(j).neighborsIdxList == null) {
				neighborsPerTime.remove(j);
				// Step back so the entry shifted into j is not skipped.
				j--;
			}
		}

		return neighborsPerTime;

	}

	/**
	 * Each pass drops slices with fewer than MIN_POINTS - 1 neighbours and merges touching or
	 * overlapping neighbours by intersecting their lists, e.g. [10,10]{2,5,7} and [11,11]{5,7,9}
	 * give [10,11]{5,7}, kept when MIN_POINTS is 3.
	 */
	static void mergeAdjSlices(
			ArrayList<NeighborsPerTimeSlice> neighborsPerTime) {

		int toProcessCount = 0;

		for (int i = 0; i < neighborsPerTime.size(); i++) {
			int matchedCount = 0;

			if (i == neighborsPerTime.size() - 1) {
				// the final slice so no way to merge it with the slice after
				// it
				if (neighborsPerTime.get(i).neighborsIdxList.size() < MIN_POINTS - 1) {
					neighborsPerTime.remove(i);

				} else if (i != 0
						&& neighborsPerTime.get(i - 1).endTime == neighborsPerTime
								.get(i).endTime) {
					// if I didn't remove the previous then remove current
					// since they are
					// both
					// the same, only one is representative
					neighborsPerTime.remove(i);

				} else {

					neighborsPerTime.get(i).isProcessed = true;
				}

			} else { // not the final slice so try to merge

				if (neighborsPerTime.get(i).neighborsIdxList.size() < MIN_POINTS - 1) {
					neighborsPerTime.remove(i);
					// Revisit index i, which now holds the following slice.
					i--;

				} else if (neighborsPerTime.get(i + 1).neighborsIdxList.size() < MIN_POINTS - 1
						&& i != 0
						&& neighborsPerTime.get(i - 1).endTime == neighborsPerTime
								.get(i).endTime) {
					// if next  slice is not flock then only mark
					// current as processed if previous is not the same
					// otherwise remove current because same as previous
					neighborsPerTime.remove(i);

				} else if (neighborsPerTime.get(i + 1).neighborsIdxList.size() < MIN_POINTS - 1) {
					neighborsPerTime.get(i).isProcessed = true;
				} else {
					if (neighborsPerTime.get(i).endTime + 1 == neighborsPerTime
							.get(i + 1).startTime // adjacent slices
							|| neighborsPerTime.get(i).endTime >= neighborsPerTime
									.get(i + 1).startTime) // overlapping slices
																	// then I
																	// can
																	// merge
					{
						NeighborsPerTimeSlice tempNPTS = new NeighborsPerTimeSlice();
						tempNPTS.startTime = neighborsPerTime.get(i).startTime;
						tempNPTS.endTime = neighborsPerTime.get(i + 1).endTime;
						tempNPTS.neighborsIdxList = new ArrayList<Integer>();

						// break keeps each shared index from being added twice.
						for (int j = 0; j < neighborsPerTime.get(i).neighborsIdxList
								.size(); j++) {
							for (int k = 0; k < neighborsPerTime.get(i + 1).neighborsIdxList
									.size(); k++) {
								if (neighborsPerTime.get(i).neighborsIdxList
										.get(j).equals(
												neighborsPerTime.get(i + 1).neighborsIdxList
														.get(k))) {
									tempNPTS.neighborsIdxList
											.add(neighborsPerTime.get(i).neighborsIdxList
													.get(j));
									break;
								}
							}
						}

						if (tempNPTS.neighborsIdxList.size() >= MIN_POINTS - 1) {
							neighborsPerTime.remove(i);
							// The merged slice stays unprocessed, so a later pass may extend it
							// further.
							neighborsPerTime.add(i, tempNPTS);
						}

						else {
							if (i != 0
									&& neighborsPerTime.get(i - 1).endTime == neighborsPerTime
											.get(i).endTime) {
								neighborsPerTime.remove(i);
							} else {
								neighborsPerTime.get(i).isProcessed = true;
							}
						}

					} else // slices are neither adjacent nor overlapping
					{
						if (i != 0
								&& neighborsPerTime.get(i - 1).endTime == neighborsPerTime
										.get(i).endTime) {
							neighborsPerTime.remove(i);
						} else {
							neighborsPerTime.get(i).isProcessed = true;
						}

					}

				}
			}
		}

		for (int i = 0; i < neighborsPerTime.size(); i++) {
			if (neighborsPerTime.get(i).isProcessed == false) {
				toProcessCount++;
			}
		}
		// Recurse until at most one slice remains unprocessed; depth grows with the number of
		// slices.
		if (toProcessCount > 1) {

			mergeAdjSlices(neighborsPerTime);
		}

	}

	// classify the flock members
	static void markObjsInFlock(ArrayList<ObjectEntry> objList,
			ArrayList<NeighborsPerTimeSlice> neighborsPerTime, int baseIdx) {

		for (int i = 0; i < neighborsPerTime.size(); i++) {
			// Duration counts slices inclusively, e.g. 10..12 is 3, assuming consecutive integer
			// slices. With REMOVE_STATIONARY the group must also spread at least RADIUS.
			if ((neighborsPerTime.get(i).endTime - neighborsPerTime.get(i).startTime + 1 >= MIN_TIME_SLICES)
					&& (!REMOVE_STATIONARY || 
							neighborsPerTime.get(i).shortestExtent >= RADIUS)) {

				for (int j = 0; j < neighborsPerTime.get(i).neighborsIdxList
						.size(); j++) {
					int currNeighborIdx = neighborsPerTime.get(i).neighborsIdxList
							.get(j);
					// Only neighbours' points are marked, not the base object's.
					for (int k = 0; k < objList.get(currNeighborIdx).pointTimeList
							.size(); k++) {
						PointTimeEntry pointTimeEnt = objList
								.get(currNeighborIdx).pointTimeList.get(k);
						if (pointTimeEnt.timeSlice <= neighborsPerTime.get(i).endTime
								&& pointTimeEnt.timeSlice >= neighborsPerTime
										.get(i).startTime) {

							pointTimeEnt.isInFlock = true; // mark the point as
															// part of a flock
						}
					}
				}

			}
		}

	}

	// compute the extent/width in favor of comparison with the radius
	// threshold
	static void computeExtentOfSegment(ArrayList<ObjectEntry> objList,
			ArrayList<NeighborsPerTimeSlice> neighborsPerTime, int baseIdx) {

		double width = -1;
		double height = -1;
		double extent;
		double minX, maxX, minY, maxY;
		int currIdx;
		ObjectEntry currObj;
		double shortestExtent = 0;
		for (int j = 0; j < neighborsPerTime.size(); j++) {

			// Stored for print, which runs after all bases.
			neighborsPerTime.get(j).baseIdx = baseIdx;
			neighborsPerTime.get(j).heightList = new ArrayList<Double>();
			neighborsPerTime.get(j).widthList = new ArrayList<Double>();
			// now we take all points in the group, to compute their extent
			// the extent is the min bounding square that cover the
			// participating objects in the group
			for (int i = 0; i < neighborsPerTime.get(j).neighborsIdxList.size(); i++) {
				ArrayList<Double> xList = new ArrayList<Double>();
				ArrayList<Double> yList = new ArrayList<Double>();

				currIdx = neighborsPerTime.get(j).neighborsIdxList.get(i);
				currObj = objList.get(currIdx);

				for (int k = 0; k < currObj.pointTimeList.size(); k++) {
					long currTime = currObj.pointTimeList.get(k).timeSlice;
					if (currTime >= neighborsPerTime.get(j).startTime
							&& currTime <= neighborsPerTime.get(j).endTime) {
						xList.add(currObj.pointTimeList.get(k).x);
						yList.add(currObj.pointTimeList.get(k).y);
					}
				}

				// get(0) requires the member to have at least one point inside the time range.
				maxX = minX = xList.get(0);

				for (int k = 1; k < xList.size(); k++) {
					if (maxX < xList.get(k)) {
						maxX = xList.get(k);
					} else if (minX > xList.get(k)) {
						minX = xList.get(k);
					}
				}

				maxY = minY = yList.get(0);

				for (int k = 1; k < yList.size(); k++) {
					if (maxY < yList.get(k)) {
						maxY = yList.get(k);
					} else if (minY > yList.get(k)) {
						minY = yList.get(k);
					}
				}
				if (IN_LAT_LON) {
					// Height spans minY to maxY at minX; width spans minX to maxX at maxY;
					// distances are scaled by 1000 to match RADIUS.
					LatLng latLng1 = new LatLng(minX, minY);
					LatLng latLng2 = new LatLng(minX, maxY);
					height = latLng1.distance(latLng2) * 1000;

					latLng1 = new LatLng(minX, maxY);
					latLng2 = new LatLng(maxX, maxY);
					width = latLng1.distance(latLng2) * 1000;

					neighborsPerTime.get(j).heightList.add(height);
					neighborsPerTime.get(j).widthList.add(width);

					extent = (height > width) ? height : width;
				} else {

					neighborsPerTime.get(j).heightList.add(maxY - minY);
					neighborsPerTime.get(j).widthList.add(maxX - minX);

					extent = ((maxY - minY) > (maxX - minX)) ? (maxY - minY)
							: (maxX - minX);
				}

				// i == 0 resets the value carried over from the previous slice.
				if (i == 0 || shortestExtent > extent) {
					shortestExtent = extent;
				}
			}
			neighborsPerTime.get(j).shortestExtent = shortestExtent;
		}

		// now we take the current moving object the owner of spatial range
		// to compute its extent in every time slot
		// the extent is the min bounding square that cover the participating
		// objects in the group
		ObjectEntry baseObj = objList.get(baseIdx);

		for (int j = 0; j < neighborsPerTime.size(); j++) {
			ArrayList<Double> xList = new ArrayList<Double>();
			ArrayList<Double> yList = new ArrayList<Double>();

			for (int i = 0; i < baseObj.pointTimeList.size(); i++) {
				if (baseObj.pointTimeList.get(i).timeSlice >= neighborsPerTime
						.get(j).startTime
						&& baseObj.pointTimeList.get(i).timeSlice <= neighborsPerTime
								.get(j).endTime) {
					xList.add(baseObj.pointTimeList.get(i).x);
					yList.add(baseObj.pointTimeList.get(i).y);
				}
			}

			maxX = minX = xList.get(0);

			for (int k = 1; k < xList.size(); k++) {
				if (maxX < xList.get(k)) {
					maxX = xList.get(k);
				} else if (minX > xList.get(k)) {
					minX = xList.get(k);
				}
			}

			maxY = minY = yList.get(0);

			for (int k = 1; k < yList.size(); k++) {
				if (maxY < yList.get(k)) {
					maxY = yList.get(k);
				} else if (minY > yList.get(k)) {
					minY = yList.get(k);
				}
			}
			if (IN_LAT_LON) {
				LatLng latLng1 = new LatLng(minX, minY);
				LatLng latLng2 = new LatLng(minX, maxY);
				neighborsPerTime.get(j).height = latLng1.distance(latLng2) * 1000;

				latLng1 = new LatLng(minX, maxY);
				latLng2 = new LatLng(maxX, maxY);
				neighborsPerTime.get(j).width = latLng1.distance(latLng2) * 1000;

				extent = (neighborsPerTime.get(j).height > neighborsPerTime
						.get(j).width) ? neighborsPerTime.get(j).height
						: neighborsPerTime.get(j).width;

			} else {
				neighborsPerTime.get(j).height = maxY - minY;
				neighborsPerTime.get(j).width = maxX - minX;

				extent = ((maxY - minY) > (maxX - minX)) ? (maxY - minY)
						: (maxX - minX);
			}

			// The base object's extent can only lower shortestExtent.
			if (neighborsPerTime.get(j).shortestExtent > extent) {
				neighborsPerTime.get(j).shortestExtent = extent;
			}
		}
	}

}
