/*
 * Pairs an object's id with its list of time-stamped points; print writes the id and then each
 * point to standard output.
 */
package algorithms.flocks;

import java.util.ArrayList;

public class ObjectEntry{
	public String id;
	public ArrayList<PointTimeEntry> pointTimeList;
	public ObjectEntry(){}
	public ObjectEntry(String id_, ArrayList<PointTimeEntry> pointTimeList_){
		id=id_;
		pointTimeList=pointTimeList_;
	}
	public void print(float timeIntervalInFile){
		System.out.println("id: "+id);
		for(int i=0;i<this.pointTimeList.size();i++)
			pointTimeList.get(i).print(timeIntervalInFile);
	}
}
