/*
 * Holds a rectangular block of grid cells by its start and end row and its start and end column.
 * getSri, getEri, getSci and getEci return startRowIndex, endRowIndex, startColIndex and
 * endColIndex. Neither the constructor nor the setters check that a start is at or before its end.
 * Two ranges are equal when all four indices match.
 */
package org.jeecg.modules.jmreport.desreport.model;

public class Range {
	private int startRowIndex;
	private int endRowIndex;
	private int startColIndex;
	private int endColIndex;
	
	/**
	 * Both row indices come first and then both column indices, so the block from row 1, column 2
	 * to row 3, column 4 is new Range(1, 3, 2, 4).
	 */
	public Range(int startRowIndex,int endRowIndex,int startColIndex,int endColIndex) {
		this.startRowIndex = startRowIndex;
		this.endRowIndex = endRowIndex;
		this.startColIndex = startColIndex;
		this.endColIndex = endColIndex;
	}
	public int getSri() {
		return startRowIndex;
	}
	public int getEri() {
		return endRowIndex;
	}
	public int getSci() {
		return startColIndex;
	}
	public int getEci() {
		return endColIndex;
	}
	public void setSri(int sri) {
		this.startRowIndex = sri;
	}
	public void setEri(int eri) {
		this.endRowIndex = eri;
	}
	public void setSci(int sci) {
		this.startColIndex = sci;
	}
	public void setEci(int eci) {
		this.endColIndex = eci;
	}
	public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Range)) return false;
        final Range other = (Range)o;
        if (!other.canEqual((Object)this)) return false;
        if (this.getSri() != other.getSri()) return false;
        if (this.getEri() != other.getEri()) return false;
        if (this.getSci() != other.getSci()) return false;
        if (this.getEci() != other.getEci()) return false;
        return true;
    }
    protected boolean canEqual(final Object other) {
        return other instanceof Range;
    }
    /**
     * The indices are folded in declaration order with multiplier 59, so Range(1, 3, 2, 4) and
     * Range(3, 1, 2, 4) get different hashes.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getSri();
        result = result * PRIME + this.getEri();
        result = result * PRIME + this.getSci();
        result = result * PRIME + this.getEci();
        return result;
    }
    public String toString() {
        return "Range(sri=" + this.getSri() + ", eri=" + this.getEri() + ", sci=" + this.getSci() + ", eci=" + this.getEci() + ")";
    }
}
