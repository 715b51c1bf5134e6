/*
 * Holds a grid position as column and row, plus an optional MealTimes link.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

public class IconResult {

	public int column;
	public int row;
	public MealTimes link;

	public IconResult(int column, int row) {
		this.column = column;
		this.row = row;
	}
}
