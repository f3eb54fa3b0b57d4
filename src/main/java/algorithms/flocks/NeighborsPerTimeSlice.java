/*
 * Holds one candidate flock: a base object, the indices of its neighbor objects in a shared object
 * list, the span of time slices they stay together and the flock's extent. print tests the span
 * and extent against thresholds. If the flock passes, it writes the members and their in-span
 * points to a report writer, member pairs to a second writer and one tab-separated property row to
 * a third; the row ends with the base object's speed statistics. The flock ID is passed in and
 * returned, incremented only when a flock is written, so callers carry it through successive
 * calls. compareTo orders flocks by extent, largest first.
 */
package algorithms.flocks;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Calendar;

public class NeighborsPerTimeSlice implements Comparable{
	public NeighborsPerTimeSlice(){
		// Starts very large; the time-slice constructor sets no extent, so the field stays null
		// there.
		shortestExtent=9999999.99;
	}
	public NeighborsPerTimeSlice(long currTime){endTime=startTime=currTime;		}
	public long startTime, endTime;
	public ArrayList<Integer> neighborsIdxList;
	public boolean isProcessed;
	public ArrayList<Double> heightList;
	public ArrayList<Double> widthList;
	public Double height, width;
	public Double shortestExtent;
	public int baseIdx;
	public int print(int minTimeDuration, int timeInterval, BufferedWriter bufWrite, ArrayList<ObjectEntry> objList, double radius, int flockID, BufferedWriter bufWriteFlockMembers, BufferedWriter bufWriteFlockProperties, int minMembers, BufferedWriter bufWriteFlockPoints, String pointsWriterDir, boolean REMOVE_STATIONARY) throws Exception{
		// The span counts both ends, so slices 5 to 9 make 5 slices. With REMOVE_STATIONARY set,
		// flocks whose extent is below radius are not written.
		if((endTime-startTime+1 >=minTimeDuration) && ((!REMOVE_STATIONARY) || shortestExtent>=radius)){
			Calendar calendar = Calendar.getInstance();
			// Slice number times timeInterval seconds gives epoch milliseconds: slice 10 at 60 s
			// per slice is 600000 ms.
			double temp=startTime*timeInterval*1000.0;
			calendar.setTimeInMillis((new Double(temp)).longValue());			
			bufWrite.write("Flock ID: "+flockID+"\n");
			bufWrite.write("Number of Time Slices: "+(endTime-startTime+1)+"\n");			
			bufWrite.write("Start and End Time: "+startTime+"\t"+endTime+"\t");
			bufWrite.write(calendar.getTime()+"\t");	
			temp=endTime*timeInterval*1000.0;
			calendar.setTimeInMillis((new Double(temp)).longValue());	
			bufWrite.write(calendar.getTime()+"\nNeighbors: ");
			
			for(int i=0;i<neighborsIdxList.size();i++){		
				String currMemberID=objList.get(neighborsIdxList.get(i)).id;
				bufWrite.write(currMemberID+"\n");

				ArrayList<PointTimeEntry> curPTList=objList.get(neighborsIdxList.get(i)).pointTimeList;
				for(int j=0;j<curPTList.size();j++){
					if(curPTList.get(j).timeSlice>=startTime && curPTList.get(j).timeSlice<=endTime){
						bufWrite.write(curPTList.get(j).timeSlice+"\t"+curPTList.get(j).x+"\t"+curPTList.get(j).y+"\n");						
					}
				}
				// Only the part of the id before the first '_' is written; an id with no '_' makes
				// substring throw.
				bufWriteFlockMembers.append(flockID+"\t"+currMemberID.substring(0, currMemberID.indexOf('_'))+"\n");
			}
			String base=objList.get(baseIdx).id;
			bufWrite.write("Base "+base+"\n");
			bufWriteFlockMembers.write(flockID+"\t"+base.substring(0, base.indexOf('_'))+"\n");
			
			bufWriteFlockProperties.append(flockID+"\t"+startTime+"\t"+endTime+"\t"+base.substring(0, base.indexOf('_'))+"\t"+shortestExtent +"\t");
			bufWriteFlockProperties.append(minTimeDuration+"\t"+timeInterval+"\t"+radius+ "\t"+minMembers+"\t");
			temp=startTime*timeInterval*1000.0;
			calendar.setTimeInMillis((new Double(temp)).longValue());
			// The member count adds one for the base, which neighborsIdxList does not include.
			bufWriteFlockProperties.append((endTime-startTime+1)+"\t"+(neighborsIdxList.size()+1)+"\t"+calendar.getTime()+"\t");
			temp=endTime*timeInterval*1000.0;
			calendar.setTimeInMillis((new Double(temp)).longValue());
			bufWriteFlockProperties.append(calendar.getTime()+"\t");
			
			//---- writing the statistics for the base points
			ArrayList<PointTimeEntry> curPTList=objList.get(baseIdx).pointTimeList;
			double minSpeed=0;
			double maxSpeed=0;
			double aveSpeed=0;
			boolean isFirstEntry=true;
			int pointInFlockCount=0; //counts how many non -1 speed points exist for a flock duration
			
			bufWrite.write("\n");
			// --------write base point line ---------
			for(int j=0;j<curPTList.size();j++){
				if(curPTList.get(j).timeSlice>=startTime && curPTList.get(j).timeSlice<=endTime){
					bufWrite.write(curPTList.get(j).timeSlice +"\t"+ curPTList.get(j).x+"\t"+ curPTList.get(j).y+"\t"+curPTList.get(j).speed +"\n");
				}
			}
			
			///writing minspeed, maxspeed and average speed for the base point
			for(int j=0;j<curPTList.size();j++){
				if(curPTList.get(j).timeSlice>=startTime && curPTList.get(j).timeSlice<=endTime){
					// A speed of -1 counts as unknown. The minimum starts from the first in-span
					// entry even when that is -1, and the next valid speed replaces it. For speeds
					// -1, 3, 2 the minimum ends at 2, the maximum at 3 and the average at 2.5.
					if(isFirstEntry){
						isFirstEntry=false;
						minSpeed=maxSpeed=curPTList.get(j).speed;		
					}
					else{
						if((minSpeed>curPTList.get(j).speed || minSpeed==-1)&& curPTList.get(j).speed!=-1)
							minSpeed=curPTList.get(j).speed;
						if(maxSpeed<curPTList.get(j).speed)
							maxSpeed=curPTList.get(j).speed;
					}
					if(curPTList.get(j).speed!=-1){
						aveSpeed+=curPTList.get(j).speed;						
						pointInFlockCount++;
					}
				}
			}
			// With no valid speed in the span this is 0.0/0, so NaN is written.
			aveSpeed=aveSpeed/pointInFlockCount;
			bufWriteFlockProperties.append(minSpeed+"\t"+maxSpeed+"\t"+aveSpeed+"\n");
			bufWrite.write("Flock Extent:"+shortestExtent+"\n");
			
			// Only a written flock uses up an ID, so IDs in the output stay consecutive.
			flockID++;
		}
		return flockID;
	}
	public int compareTo(Object obj)
	{
		if(obj instanceof NeighborsPerTimeSlice){			
			NeighborsPerTimeSlice slice=(NeighborsPerTimeSlice)obj;			
			// Reversed comparison, so an ascending sort puts the widest flock first; an argument
			// of any other type compares equal.
			if(this.shortestExtent>slice.shortestExtent)				
				return -1;
			else if(this.shortestExtent<slice.shortestExtent)
				return 1;
			else
				return 0;
		}			
		return 0;
	}

}
