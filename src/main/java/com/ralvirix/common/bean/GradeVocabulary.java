/*
 * A grade's vocabulary level: its standard value next to an evaluated value. The evaluated value
 * is stored either as an int or as a double, depending on which constructor or setter is used.
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * 年级词汇量信息
 */
@Keep
public class GradeVocabulary implements Serializable {
	private int evaluated;	//评测值
	private String grade;		//年级
	private int standard; 	//课标值
	private double evaluatedDouble;     //评测小数值


	public GradeVocabulary() {
		super();
	}

	public int getEvaluated() {
		return evaluated;
	}
	/**
	 * The two evaluated values are separate fields and are never synced: setting one leaves the
	 * other unchanged.
	 */
	public double getEvaluatedDouble() { return evaluatedDouble; }
	public String getGrade() {
		return grade;
	}
	public int getStandard() {
		return standard;
	}
	public void setEvaluated(int evaluated) {
		this.evaluated = evaluated;
	}
	public void setEvaluatedDouble(double evaluatedDouble) { this.evaluatedDouble = evaluatedDouble; }
	public void setGrade(String grade) {
		this.grade = grade;
	}
	public void setStandard(int standard) {
		this.standard = standard;
	}
	/**
	 * Puts the score into evaluatedDouble only, so getEvaluated() stays 0 for objects built this
	 * way.
	 */
	public GradeVocabulary(String grade, double evaluated, int standard) {
		super();
		this.grade = grade;
		this.evaluatedDouble = evaluated;
		this.standard = standard;
	}
}
