package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Seconds a workout spent in each heart-rate zone 1 to 10 of the given zone bundle.
 */
public class HeartRateZone {

	@Expose
	@SerializedName("bundle_id")
	private int bundleId;

	@Expose
	@SerializedName("x1")
	private int x1;

	@Expose
	@SerializedName("x2")
	private int x2;

	@Expose
	@SerializedName("x3")
	private int x3;

	@Expose
	@SerializedName("x4")
	private int x4;

	@Expose
	@SerializedName("x5")
	private int x5;

	@Expose
	@SerializedName("x6")
	private int x6;

	@Expose
	@SerializedName("x7")
	private int x7;

	@Expose
	@SerializedName("x8")
	private int x8;

	@Expose
	@SerializedName("x9")
	private int x9;

	@Expose
	@SerializedName("x10")
	private int x10;

	public HeartRateZone(int bundleId) {
		this.bundleId = bundleId;
	}

	public int getBundleId() {
		return bundleId;
	}

	public int getX1() {
		return x1;
	}

	public void setX1(int x1) {
		this.x1 = x1;
	}

	public int getX2() {
		return x2;
	}

	public void setX2(int x2) {
		this.x2 = x2;
	}

	public int getX3() {
		return x3;
	}

	public void setX3(int x3) {
		this.x3 = x3;
	}

	public int getX4() {
		return x4;
	}

	public void setX4(int x4) {
		this.x4 = x4;
	}

	public int getX5() {
		return x5;
	}

	public void setX5(int x5) {
		this.x5 = x5;
	}

	public int getX6() {
		return x6;
	}

	public void setX6(int x6) {
		this.x6 = x6;
	}

	public int getX7() {
		return x7;
	}

	public void setX7(int x7) {
		this.x7 = x7;
	}

	public int getX8() {
		return x8;
	}

	public void setX8(int x8) {
		this.x8 = x8;
	}

	public int getX9() {
		return x9;
	}

	public void setX9(int x9) {
		this.x9 = x9;
	}

	public int getX10() {
		return x10;
	}

	public void setX10(int x10) {
		this.x10 = x10;
	}
}
