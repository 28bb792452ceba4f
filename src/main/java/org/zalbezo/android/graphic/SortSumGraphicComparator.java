package org.zalbezo.android.graphic;

import java.util.Comparator;

import org.zalbezo.android.group.GroupTree;

/*
 * Класс для сортирования данных в диаграмме
 * 	сортируем по сумме
 */
public class SortSumGraphicComparator implements Comparator<GroupTree> {
	@Override
	public int compare(GroupTree el1, GroupTree el2) {
		// Orders by sum, largest first. A null on either side compares as equal.
		if (el1 == null || el2 == null)
			return 0;
		return el2.getSum().compareTo(el1.getSum());
	}
}
