package com.seltavio.pushups;

import android.content.Context;

import com.seltavio.pushups.util.PreferenceStore;

/**
 * The day's sets for a training target (0..23) and difficulty (0 easy, 1 normal, 2 hard).
 */
public class SetCalculator {

	/**
	 * Each set as a percentage of the base; the second set is above it and the last one is the
	 * biggest, close to a maximum effort.
	 */
	private static final int[] SET_PERCENT = { 100, 120, 90, 90, 130 };

	/**
	 * Five sets and their total as a sixth, last entry. The base is 3 reps, 1.5 more per target
	 * and 4 more per difficulty step, so target 0 easy gives {3, 4, 3, 3, 4, 17} and target 21
	 * hard {42, 50, 38, 38, 55, 223}. At the top target 23 every set also gets the stored RC.
	 */
	public static int[] getSets(Context context, int target, int level) {
		int base = 3 + target * 3 / 2 + level * 4;
		int extra = target == 23 ? PreferenceStore.getRc(context) : 0;
		int[] sets = new int[SET_PERCENT.length + 1];
		for (int i = 0; i < SET_PERCENT.length; i++) {
			sets[i] = (base * SET_PERCENT[i] + 50) / 100 + extra;
			sets[SET_PERCENT.length] += sets[i];
		}
		return sets;
	}
}
