/*
 * Sorts spots so that a spot with the larger getIsDest value comes first. Spots with equal
 * getIsDest values are ordered by their distance from the position stored in Memory.la and
 * Memory.lo, nearest first.
 */
package com.obmelix.app.activity.destination;

import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Spot;
import com.obmelix.util.DistanceCalculator;

import java.util.Comparator;

public final class SpotComparator implements Comparator<Spot> {

	@Override
	public int compare(Spot lhs, Spot rhs) {
		int result;
		
		if(lhs.getIsDest() != rhs.getIsDest()) {
			// Higher getIsDest sorts earlier. For example, comparing a spot with 1 against one
			// with 0 gives -1, so the spot with 1 precedes it.
			result = lhs.getIsDest() > rhs.getIsDest() ? -1 : 1;
		} else {
			double d1, d2;
			// Both distances are measured from the same shared Memory position, so the order
			// changes if that position is updated between sorts.
			d1 = DistanceCalculator.getDistance(Memory.la, Memory.lo, lhs.getLa(), lhs.getLo());
			d2 = DistanceCalculator.getDistance(Memory.la, Memory.lo, rhs.getLa(), rhs.getLo());
			result = Double.compare(d1, d2);
			
		}
		return result;
	}
	
}
