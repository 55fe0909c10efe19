/*
 * Holds one cell's index, weight and percent in public mutable fields, and compares cells by value
 * across all three fields.
 */
package com.elvora.fileformat;

/**
 * Value store for a given table cell: index, weight and percent.
 */
public class CellValue {
	public CellValue() {
	}
	public CellValue(int index, float weight, int percent) {
		this.index = index;
		this.weight = weight;
		this.percent = percent;
	}
	public int index = 0;
	public float weight = ZERO_WEIGHT;
	public int percent = 0;
	
	public final static float ZERO_WEIGHT = 0.0f;
	public final static int FULL_PERCENT = 100;
	
	public Object copy() {
		return new CellValue(index, weight, percent);
	}
	
	public boolean isDefault() {
		return weight == ZERO_WEIGHT && percent == FULL_PERCENT;
	}
	
	public boolean sameAs(CellValue cell) {
		return cell != this ? (cell.index == index && cell.weight == weight && cell.percent == percent) : true;
	}
	
	public boolean isActive() {
		// Active when percent and weight are both positive, or when percent is exactly 100
		// whatever the weight; percent 50 with weight 0 is inactive.
		return (percent > 0 && weight > ZERO_WEIGHT) || percent == FULL_PERCENT;
	}
	
	@Override
	public boolean equals(Object o) {
		return o == null || !(o instanceof CellValue) ? false : sameAs((CellValue)o);
	}
}
