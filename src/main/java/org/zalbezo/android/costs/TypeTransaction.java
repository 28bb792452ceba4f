/*
 * Kinds of transaction row; TOTAL_DAY marks the per-day totals row the list adapter draws with its
 * own layout.
 */
package org.zalbezo.android.costs;

public enum TypeTransaction {
	COSTS, INCOME, TRANSFER,CORRECTION,TOTAL_DAY
}
