package com.eg.jtm;

import java.util.Comparator;
import java.util.List;

/**
 * Helper class to sort URL entries by the Double value at index 3.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
class JTMUrlComparator implements Comparator<List>{

	// Each list must hold a non-null Double at index 3; otherwise this throws a
	// ClassCastException, NullPointerException or IndexOutOfBoundsException. Smaller values sort
	// first.
	public int compare(List a1, List b1) {

        Double objectA = (Double) a1.get(3);
        Double objectB = (Double) b1.get(3);
        return objectA.compareTo(objectB);
	}
}
