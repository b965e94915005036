/*
 * Plain holder for one PushUpsRecord row. RecordDatabase fills it from a cursor and reads it when
 * a record is inserted, and the type maps to the which column through its value.
 */
package com.seltavio.pushups;

public class WorkoutRecord {
	/**
	 * Row id from the database; insertRecord does not copy the id it returns back into this field.
	 */
	private int id;
	private int year;
	private int month;
	private int day;
	private int target;
	private int level;
	private int num;
	/**
	 * Null until set, and insertRecord calls getValue on it, so it must be set first.
	 */
	private WorkoutType type;
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getYear() {
		return year;
	}
	
	public void setYear(int year) {
		this.year = year;
	}
	
	public int getMonth() {
		return month;
	}
	
	public void setMonth(int month) {
		this.month = month;
	}
	
	public int getDay() {
		return day;
	}
	
	public void setDay(int day) {
		this.day = day;
	}
	
	public int getTarget() {
		return target;
	}
	
	public void setTarget(int target) {
		this.target = target;
	}
	
	public int getLevel() {
		return level;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getNum() {
		return num;
	}
	
	public void setNum(int num) {
		this.num = num;
	}

	public WorkoutType getType() {
		return type;
	}

	public void setType(WorkoutType type) {
		this.type = type;
	}
	
}
