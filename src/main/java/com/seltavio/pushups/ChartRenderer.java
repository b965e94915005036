package com.seltavio.pushups;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;
import java.util.Locale;

/**
 * Draws a month of daily values as bars over the day axis, with the largest value written at the
 * top. Points left of day 1, such as the (-1000, -1000) ChartActivity passes when the month has
 * no record, are not drawn, which leaves the empty axis.
 */
public class ChartRenderer {

	private final Context context;

	public ChartRenderer(Context context) {
		this.context = context;
	}

	/**
	 * xValues holds the days and yValues the values of each series, index for index.
	 */
	public View createView(List<List<Double>> xValues, List<List<Double>> yValues,
			boolean calorieMode) {
		return new ChartCanvas(context, xValues, yValues, calorieMode);
	}

	private static class ChartCanvas extends View {
		private final List<List<Double>> xValues;
		private final List<List<Double>> yValues;
		private final boolean calorieMode;
		private final float density;
		private final Paint axisPaint = new Paint();
		private final Paint barPaint = new Paint();
		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ChartCanvas(Context context, List<List<Double>> xValues, List<List<Double>> yValues,
				boolean calorieMode) {
			super(context);
			this.xValues = xValues;
			this.yValues = yValues;
			this.calorieMode = calorieMode;
			density = context.getResources().getDisplayMetrics().density;
			axisPaint.setColor(Color.GRAY);
			axisPaint.setStrokeWidth(density);
			barPaint.setColor(0xFFF2B100);
			textPaint.setColor(0xFFF2B100);
			textPaint.setTextSize(12 * density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float left = 4 * density;
			float top = 20 * density;
			float bottom = getHeight() - 16 * density;
			float right = getWidth() - 4 * density;
			canvas.drawLine(left, bottom, right, bottom, axisPaint);
			canvas.drawLine(left, top, left, bottom, axisPaint);

			double days = 0;
			double max = 0;
			for (int s = 0; s < xValues.size(); s++) {
				for (int i = 0; i < xValues.get(s).size(); i++) {
					days = Math.max(days, xValues.get(s).get(i));
					max = Math.max(max, yValues.get(s).get(i));
				}
			}
			if (days < 1) {
				return;
			}
			float slot = (float) ((right - left) / days);
			for (int s = 0; s < xValues.size(); s++) {
				for (int i = 0; i < xValues.get(s).size(); i++) {
					double day = xValues.get(s).get(i);
					double value = yValues.get(s).get(i);
					if (day < 1) {
						continue;
					}
					float x = left + (float) (day - 1) * slot;
					if (value > 0) {
						float barTop = bottom - (float) (value / max) * (bottom - top);
						canvas.drawRect(x + slot * 0.15f, barTop, x + slot * 0.85f, bottom, barPaint);
					}
					// Days 1, 5, 10, ... are numbered under the axis.
					if (day == 1 || day % 5 == 0) {
						canvas.drawText(String.valueOf((int) day), x, getHeight() - 2 * density,
								textPaint);
					}
				}
			}
			if (max > 0) {
				String label = calorieMode ? String.format(Locale.US, "%.1f", max)
						: String.valueOf((int) max);
				canvas.drawText(label, left + 4 * density, 14 * density, textPaint);
			}
		}
	}
}
