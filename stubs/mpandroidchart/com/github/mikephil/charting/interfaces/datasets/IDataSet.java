// A small stand-in for MPAndroidChart 2.x, written for this project. Not the real library: it
// holds only the members this app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);
}
