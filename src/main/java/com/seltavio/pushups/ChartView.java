/*
 * Custom view that draws five horizontal grid bands and three bars whose heights are scaled to the
 * largest of three values. setValues stores the values and computes the heights at once.
 * onSizeChanged recomputes them through recalculateBars, because heights set before the first
 * layout use a height of zero. Both paths use the same scaling and end with invalidate, so onDraw
 * only reads the stored heights.
 */
package com.seltavio.pushups;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ChartView extends View {

	private float height;
	private float width;

	/**
	 * One fifth of the view height. A quarter of it is left as a gap above the tallest bar.
	 */
	private float uGridHeight;
	private float uBar1Height;
	private float uBar2Height;
	private float uBar3Height;

	private float uValue1;
	private float uValue2;
	private float uValue3;

	private int tallestBarIndex;

	private Paint mPtGrid;
	private Paint mPtBar;

	public ChartView(Context context) {
		this(context, null);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPtGrid = new Paint();
		mPtGrid.setAntiAlias(true);
		mPtGrid.setColor(Color.GRAY);
		mPtGrid.setStrokeWidth(.1f);

		mPtBar = new Paint();
		mPtBar.setAntiAlias(true);
		mPtBar.setColor(0xff519008);
		mPtBar.setStrokeWidth(1f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.width = w;
		this.height = h;
		this.uGridHeight = this.height / 5f;
		recalculateBars();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Six lines mark the edges of five bands, the first at 0 and the last at the full height.
		for (int i = 0; i < 5 + 1; i++) {
			canvas.drawLine(0f, uGridHeight * i, width, uGridHeight * i, mPtGrid);
		}

		// Each bar is one fifth of the width wide, centered at 14%, 50% and 86% of the width, and
		// rises from the bottom edge.
		canvas.drawRect(0.14f * width - this.width / 10f, this.height
				- uBar1Height, 0.14f * width + this.width / 10f, this.height,
				mPtBar);
		canvas.drawRect(0.5f * width - this.width / 10f, this.height
				- uBar2Height, 0.5f * width + this.width / 10f, this.height,
				mPtBar);
		canvas.drawRect(width - 0.14f * width - this.width / 10f, this.height
				- uBar3Height, width - 0.14f * width + this.width / 10f,
				this.height, mPtBar);
	}

	public void setValues(float value1, float value2, float value3) {
		this.uValue1 = value1;
		this.uValue2 = value2;
		this.uValue3 = value3;
		// When all three values are zero, every bar is empty and no division by zero happens.
		if (uValue1 == 0 && uValue2 == 0 && uValue3 == 0) {
			this.uBar1Height = 0.0f;
			this.uBar2Height = 0.0f;
			this.uBar3Height = 0.0f;
		} else {

			final float MARGIN_DIFF = 0.25f;

			final float MARGIN = uGridHeight * MARGIN_DIFF;

			// A tie goes to the earlier bar. The tallest bar fills the height minus the margin,
			// and the others scale by their ratio to it: with height 500, the band is 100 and the
			// margin 25, so values 10, 5 and 0 give bars of 475, 237.5 and 0.
			if ((value1 >= value2) && (value1 >= value3)) {
				tallestBarIndex = 0;
			} else if ((value2 >= value1) && (value2 >= value3)) {
				tallestBarIndex = 1;
			} else if ((value3 >= value1) && (value3 >= value2)) {
				tallestBarIndex = 2;
			}

			switch (tallestBarIndex) {
			case 0:
				uBar1Height = (height - MARGIN);
				uBar2Height = (value2 / value1) * (height - MARGIN);
				uBar3Height = (value3 / value1) * (height - MARGIN);
				break;

			case 1:
				uBar2Height = (height - MARGIN);
				uBar1Height = (value1 / value2) * (height - MARGIN);
				uBar3Height = (value3 / value2) * (height - MARGIN);
				break;
			case 2:
				uBar3Height = (height - MARGIN);
				uBar1Height = (value1 / value3) * (height - MARGIN);
				uBar2Height = (value2 / value3) * (height - MARGIN);
				break;

			default:
				break;
			}
		}

		invalidate();
	}

	/**
	 * Same scaling as setValues, but from the stored values and the current size, so a new size
	 * rescales the bars.
	 */
	public void recalculateBars() {
		final float MARGIN_DIFF = 0.25f;

		final float MARGIN = uGridHeight * MARGIN_DIFF;
		if (uValue1 == 0 && uValue2 == 0 && uValue3 == 0) {
			this.uBar1Height = 0.0f;
			this.uBar2Height = 0.0f;
			this.uBar3Height = 0.0f;
		} else {
			if ((uValue1 >= uValue2) && (uValue1 >= uValue3)) {
				tallestBarIndex = 0;
			} else if ((uValue2 >= uValue1) && (uValue2 >= uValue3)) {
				tallestBarIndex = 1;
			} else if ((uValue3 >= uValue1) && (uValue3 >= uValue2)) {
				tallestBarIndex = 2;
			}

			switch (tallestBarIndex) {
			case 0:
				uBar1Height = (height - MARGIN);
				uBar2Height = (uValue2 / uValue1) * (height - MARGIN);
				uBar3Height = (uValue3 / uValue1) * (height - MARGIN);
				break;

			case 1:
				uBar2Height = (height - MARGIN);
				uBar1Height = (uValue1 / uValue2) * (height - MARGIN);
				uBar3Height = (uValue3 / uValue2) * (height - MARGIN);
				break;
			case 2:
				uBar3Height = (height - MARGIN);
				uBar1Height = (uValue1 / uValue3) * (height - MARGIN);
				uBar2Height = (uValue2 / uValue3) * (height - MARGIN);
				break;

			default:
				break;
			}
		}

		invalidate();
	}

}
