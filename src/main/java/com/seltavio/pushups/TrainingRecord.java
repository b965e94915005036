package com.seltavio.pushups;

/**
 *  每次锻炼记录
 */
public class TrainingRecord {
	/**
	 * -1 marks goal and best as not yet set. count and done start at 0 and step starts at 1.
	 */
	public static final Integer NONE = -1;
	private Long time;
	private Integer count = 0;
	private Integer goal = NONE;
	private Integer best = NONE;
	private Integer step = 1;
	private Integer done = 0;
	/**
	 * Defaults to "#". This class only stores it.
	 */
	private String separator = "#";
	
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public Integer getCount() {
		return count;
	}
	public void setCount(Integer count) {
		this.count = count;
	}
	public Integer getGoal() {
		return goal;
	}
	public void setGoal(Integer goal) {
		this.goal = goal;
	}
	public Integer getBest() {
		return best;
	}
	public void setBest(Integer best) {
		this.best = best;
	}
	public Integer getDone() {
		return done;
	}
	public void setDone(Integer done) {
		this.done = done;
	}
	public String getSeparator() {
		return separator;
	}
	public void setSeparator(String separator) {
		this.separator = separator;
	}
	public Integer getStep() {
		return step;
	}
	public void setStep(Integer step) {
		this.step = step;
	}
	
	
}
