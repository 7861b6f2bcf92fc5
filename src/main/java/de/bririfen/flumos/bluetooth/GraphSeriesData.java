/*
 * Builds the chart model for a list of measurement channels: one line data set per channel, plus
 * numbered groups of channel indices with display labels. The constructor walks the channels once.
 * Consecutive channels of the same class (ISO, SAE, NAS, FE, NFE prefixes) form one group, a
 * satellite channel directly followed by a temperature channel forms a pair, and every other
 * channel gets its own group. updateValues then appends samples by list position, while the group
 * accessors derive value ranges, unit descriptions and the group holding a channel.
 */
package de.bririfen.flumos.bluetooth;

import android.util.Log;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import de.bririfen.flumos.data.ChannelInfo;
import de.bririfen.flumos.data.Sample;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class GraphSeriesData {
  /**
   * Parallel to points: data set i belongs to channel i, which is how updateValues maps samples to
   * sets.
   */
  private ArrayList<LineDataSet> series;
  /**
   * Keys come from putGroup as 0, 1, 2 in insertion order, so a key is also the index of its label
   * in groupNames.
   */
  private Hashtable<Integer, ArrayList<Integer>> groups;
  private ArrayList<String> groupNames;
  private ArrayList<ChannelInfo> points;
  private int updateCount;
  private boolean ready;
  
  public GraphSeriesData(ArrayList<ChannelInfo> points) {
    series = new ArrayList<LineDataSet>();
    groups = new Hashtable<Integer, ArrayList<Integer>>();
    groupNames = new ArrayList<String>();
    updateCount = 0;
    ready = false;
    this.points = points;

    Integer currentClass = 0;
    ArrayList<Integer> currentGroup = new ArrayList<Integer>();
    boolean skipOne = false;
    
    // Example: ISO4, ISO6, SatA, TempB, Flow gives group 0 [0,1] "ISO code", group 1 [2,3] "SatA,
    // TempB" and group 2 [4] "Flow"; each index lands in exactly one group.
    for (int i = 0; i < points.size(); i++) {
      ChannelInfo info = points.get(i);
      String sid = info.getName();
      addSeries(sid);
      Integer seriesClass = classOf(sid);
      String nextSid = "";
      if (i < (points.size() - 1)) {
        nextSid = points.get(i + 1).getName();
      }      

      // The skipped temperature channel already got its data set above; only its grouping is
      // skipped, because the pair holds it.
      if (skipOne) {
        skipOne = false;
        continue;
      }
      if (seriesClass>0) {
          if (currentGroup.size()==0) {
            currentGroup.add(i);
            currentClass = seriesClass;
          } else {
            if (seriesClass == currentClass) {
              currentGroup.add(i);
            } else {
             // not matching any more, store old group
              putGroup(currentGroup, groupLabel(currentClass));
              currentClass = seriesClass;
              currentGroup.clear();
              currentGroup.add(i);
            }
          }
      } else {
        if (currentGroup.size() > 0) {
          // put out existing group
          putGroup(currentGroup, groupLabel(currentClass));
          currentGroup.clear();
        }
        // a satellite series followed by a temperature series forms one group
        if ((i<(points.size()-1)) && isSatellite(sid) && isTemperature(nextSid)) {
          currentGroup.add(i);
          currentGroup.add(i+1);
          putGroup(currentGroup, sid + ", " + nextSid);
          currentGroup.clear();
          skipOne = true;
        } else 
        {
          ArrayList<Integer> newGroup = new ArrayList<Integer>();
          newGroup.add(i);
          putGroup(newGroup, sid);
          currentClass = 0;
        }
      } // seriesClass == 0
    } // for i
    // Flushes a run of classed channels that reaches the end of the list.
    if (currentGroup.size() > 0) {
      putGroup(currentGroup, groupLabel(currentClass));
    }
    
    Log.d("GraphSeriesData", "end");
  }
  
  // create series specific name string for groups of series
  private String groupLabel(Integer seriesClass) { 
    String sName = "";

    if (seriesClass==1) {
      sName = "ISO code";
    } else if (seriesClass==2) {
      sName = "SAE class";
    } else if (seriesClass==3) {
      sName = "NAS class";
    } else if (seriesClass==4) {
      sName = "FE counts";
    } else if (seriesClass==5) {
      sName = "NFE counts";
    } 
    
    return sName;
  }
  
  /**
   * Maps a name prefix to class 1 to 5; 0 means the channel is grouped alone or as a satellite
   * pair. "NFE" names do not start with "FE", so they reach class 5.
   */
  private Integer classOf(String sid) {
    int result = 0;
    
    if (sid.startsWith("ISO")) {
      result = 1;
    } else if (sid.startsWith("SAE")) {
      result = 2;
    } else if (sid.startsWith("NAS")) {
      result = 3;
    } else if (sid.startsWith("FE")) {
      result = 4;
    } else if (sid.startsWith("NFE")) {
      result = 5;
    }
    
    return result;
  }  
  
  // re-writes the content of a group into a description that list the series
  public ArrayList<String> describeGroup(int groupNr) {
    ArrayList<Integer> series = groups.get(groupNr);
    ArrayList<String> desc = new ArrayList<String>();
    String channelDesc;
    String lastUnit = "";
    
    for (Integer pos : series) {
      ChannelInfo point = points.get(pos);
      String unit = point.getUnit();
      if (!unit.equals(lastUnit)) {
        lastUnit = unit;
        channelDesc = point.getName() + " in "  + unit;
        desc.add(channelDesc);
      }
    }
    
    return desc;
  }

  public void addSeries(String id) {
    LineDataSet s = new LineDataSet(new ArrayList<Entry>(), id);
    s.setDrawValues(false);
    series.add(s);
  }
  
  /**
   * Sample i goes to data set i, with the set's current entry count as x index. A set that grows
   * past 998 entries drops its oldest one, so each set keeps at most 998.
   */
  public void updateValues(ArrayList<Sample> samplePoints) {
    for (int i=0; i<samplePoints.size(); i++) {
      Sample datapoint = samplePoints.get(i);
      LineDataSet s = series.get(i);
      s.addEntry(new Entry(datapoint.getValueOrDefault().floatValue(), s.getEntryCount()));
      if (s.getEntryCount()>998) {
        s.removeEntry(0);
      }
    }
    updateCount++;
  }
  
  public void putGroup(ArrayList<Integer> group, String label) {
    // log the label
    Log.d("GraphSeriesData", "putSeriesGroup: " + groups.size() + " " + label + " (" + group.size() + ")");
    // the running group number is the key
    groups.put(groups.size(), (ArrayList<Integer>) group.clone());
    groupNames.add(label);
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public boolean isReady() {
    return ready;
  }

  public int getGroupCount() {
    return groupNames.size();
  }

  /**
   * Returns the key of a group containing the channel index, or -1 if none does.
   */
  public int findGroup(int pointNr) {
    for (Map.Entry<Integer, ArrayList<Integer>> groupData: groups.entrySet()) {
      ArrayList<Integer> seriesData = groupData.getValue();
      if (seriesData.contains(pointNr)) {
        return groupData.getKey();
      }
    }
    return -1;
  }
  
  public boolean isSatellite(String sid) {
      return sid.startsWith("Sat");
  }
  
  /**
   * Lowest lower range limit among the group's channels; an empty group returns Double.MAX_VALUE.
   */
  public double getMinValue(int groupNr) {
    double v = Double.MAX_VALUE; 
    ArrayList<Integer> pointNrs = groups.get(groupNr);
    
    for (Integer pointNr : pointNrs) {
      ChannelInfo info = points.get(pointNr);
      if (v>info.getLowerRangeValue())
          v = info.getLowerRangeValue();
    }
    
    return v;
  }
  
  public ArrayList<LineDataSet> getSeries() {
    return series;
  }

  public boolean isTemperature(String sid) {
     return sid.startsWith("Temp");
  }

  
  public double getMaxValue(int groupNr) {
    double v = -Double.MAX_VALUE; 
    ArrayList<Integer> pointNrs = groups.get(groupNr);
    
    for (Integer pointNr : pointNrs) {
      ChannelInfo info = points.get(pointNr);
      if (v<info.getUpperRangeValue())
          v = info.getUpperRangeValue();
    }
    
    return v;
  }
  
  /**
   * Zero for the first 997 updates, then one more per update: after 1000 updates it returns 3.
   */
  public int getOverflow() {
    return Math.max(updateCount - 997, 0);
  }

  public ArrayList<Integer> getGroup(int groupNr) {
    return groups.get(groupNr);
  }

  public boolean hasPoints() {
    return (points.size()>0);
  }

  public String getGroupName(int groupNr) {
    return groupNames.get(groupNr);
  }

  /* returns if class series are included */
  public boolean hasClassData() {
    boolean result = false;
    
    for (ChannelInfo info : points) {
      String sid = info.getName();
      if (sid.startsWith("ISO") || (sid.startsWith("SAE") || (sid.startsWith("NAS")))) {
        result = true;
        break;
      }
    }
    
    return result;
  }  
}
