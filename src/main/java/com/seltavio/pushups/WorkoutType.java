package com.seltavio.pushups;

/**
 * The kind of a PushUpsRecord row, kept in its "which" column.
 */
public enum WorkoutType {
	TRAINING(0), TEST(1), PRACTICE(2);

	private final int value;

	WorkoutType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns null for a value that names no type.
	 */
	public static WorkoutType fromValue(int value) {
		for (WorkoutType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return null;
	}
}
