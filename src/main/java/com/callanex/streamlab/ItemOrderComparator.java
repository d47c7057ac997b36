/*
 * Sorts channel indices by the position of each channel's url in the order list.
 */
package com.callanex.streamlab;

import java.util.Comparator;
import java.util.List;

public final class ItemOrderComparator implements Comparator {
	public final List order, items;

	public ItemOrderComparator(List order, List items) {
		this.order = order;
		this.items = items;
	}

	@Override public int compare(Object o1, Object o2) {
		int lefti = (Integer) o1;
		int righti = (Integer) o2;
		List items = this.items;
		String left = ((ChannelInfo) items.get(lefti)).url;
		String right = ((ChannelInfo) items.get(righti)).url;
		List order = this.order;
		// indexOf is a linear search, and a url missing from order yields -1, so such items sort
		// before every listed one; e.g. positions 2 and -1 put the unlisted item first.
		return Integer.compare(
				order.indexOf(left),
				order.indexOf(right));
	}
}
