/*
 * Holds one set of settings: an id, an on flag, an hour and minute, a days value, a vibrate flag
 * and a ringtone path, each with a plain getter and setter that does no checks.
 */
package com.seltavio.pushups;

/**
 *  每次锻炼记录
 */
public class TrainingRecord {
	/**
	 * -1 marks hours and minutes as not yet set. turnOn and vibrate start at 0, days at 1.
	 */
	public static final Integer NONE = -1;
	/**
	 * Null until setId is called.
	 */
	private Long id;
	/**
	 * Boxed Integer fields accept null through the setters, and unboxing such a getter result into
	 * an int throws NullPointerException.
	 */
	private Integer turnOn = 0;
	private Integer hours = NONE;
	private Integer minutes = NONE;
	private Integer days = 1;
	private Integer vibrate = 0;
	private String ringtonePath = "#";
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Integer getTurnOn() {
		return turnOn;
	}
	public void setTurnOn(Integer turnOn) {
		this.turnOn = turnOn;
	}
	public Integer getHours() {
		return hours;
	}
	public void setHours(Integer hours) {
		this.hours = hours;
	}
	public Integer getMinutes() {
		return minutes;
	}
	public void setMinutes(Integer minutes) {
		this.minutes = minutes;
	}
	public Integer getVibrate() {
		return vibrate;
	}
	public void setVibrate(Integer vibrate) {
		this.vibrate = vibrate;
	}
	public String getRingtonePath() {
		return ringtonePath;
	}
	public void setRingtonePath(String ringtonePath) {
		this.ringtonePath = ringtonePath;
	}
	public Integer getDays() {
		return days;
	}
	public void setDays(Integer days) {
		this.days = days;
	}
	
	
}
