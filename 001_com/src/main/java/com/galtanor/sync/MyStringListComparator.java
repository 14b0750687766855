/*
 * Sorts lists of strings by comparing the entries at the positions held in orders, in that
 * sequence, as plain string comparisons. A null or empty list, a position past a list's end, or a
 * null or empty entry sorts before a present value. When both sides lack the value, compare
 * returns 0 at once and skips the remaining positions.
 */
package com.galtanor.sync;

import bof.util.StringUtil;

import java.util.Comparator;
import java.util.List;

class MyStringListComparator implements Comparator<List<String>> {

	/**
	 * Positions compared, highest priority first; with the default empty array any two non-empty
	 * lists compare equal.
	 */
	private int[] orders = new int[0];

	/**
	 * Sentinel from checkEnd meaning neither side has ended; it must differ from -1, 0 and 1.
	 */
	private final int NOT_END_VALUE = 1000;

	public MyStringListComparator() {
	}

	public int[] getOrders() {
		return orders;
	}

	public void setOrders(int[] orders) {
		this.orders = orders;
	}

	public int compare(List<String> o1, List<String> o2) {

		int result = checkEnd(o1 == null || o1.size() == 0, o2 == null
				|| o2.size() == 0);
		if (result != NOT_END_VALUE) {
			return result;
		}

		int lastIndex1 = o1.size() - 1;
		int lastIndex2 = o2.size() - 1;

		for (int i = 0; i < orders.length; i++) {

			int index = orders[i];

			result = checkEnd(index > lastIndex1, index > lastIndex2);
			if (result != NOT_END_VALUE) {
				return result;
			}

			String s1 = o1.get(index);
			String s2 = o2.get(index);

			result = checkEnd(StringUtil.isNullOrEmpty(s1), StringUtil
					.isNullOrEmpty(s2));
			if (result != NOT_END_VALUE) {
				return result;
			}

			result = s1.compareTo(s2);

			if (result != 0) {
				return result;
			}

		}

		return 0;
	}

	/**
	 * For example (true, false) gives -1, so the missing side sorts first; (true, true) gives 0.
	 */
	private int checkEnd(boolean b1, boolean b2) {

		if (b1) {
			// b1 <=> o1 List is end
			return b2 ? 0 : -1;
		}

		if (b2) {
			return 1;
		}

		return NOT_END_VALUE;
	}

}
