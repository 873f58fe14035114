/*
 * Custom view that draws an x and y axis with arrowheads, set in from its edges by fixed margins.
 * onDraw draws only the axes, recomputing their positions from the current width and height on
 * every draw.
 */
package org.soltador.accountrecorder.ui.statistics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

import org.soltador.accountrecorder.data.Credit;

class StatisticsView extends View {
	
	private static final int MARGIN_BOTTOM = 15;
	private static final int MARGIN_LEFT = 15;
	private static final int MARGIN_RIGHT = 10;
	private static final int MARGIN_TOP = 10;

	public StatisticsView(Context context) {
		super(context);
	}
	
	public void init(ArrayList<Credit> credits) {
		double maxSpend = 0;
		for(Credit credit : credits) {
			if(credit.type == 0) {
				if(credit.price > maxSpend) {
					maxSpend = credit.price;
				}
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		onDrawXY(canvas);
	}

	
	/**
	 * 初始化y轴  x轴
	 * @param canvas
	 */
	private void onDrawXY(Canvas canvas){
		// A new 1 px antialiased Paint with the default colour is made on each draw.
		Paint paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		
		//x轴
		/**
		 * 参数一：x轴的初始x坐标
		 * 参数二：x轴的初始y坐标
		 * 参数三：x轴的终点x坐标
		 * 参数四：x轴的终点y坐标
		 * paint：画笔
		 */
		canvas.drawLine(0, getHeight()-MARGIN_BOTTOM, getWidth()-MARGIN_RIGHT, getHeight()-MARGIN_BOTTOM, paint);
		//y轴
		canvas.drawLine(MARGIN_LEFT, getHeight(), MARGIN_LEFT, MARGIN_TOP, paint);
				
		//画箭头
		canvas.drawLine(MARGIN_LEFT, MARGIN_TOP, MARGIN_LEFT-3, MARGIN_TOP+7, paint);
		// The y axis arrowhead has two strokes from the top point (15,10), each 3 px to one side
		// and 7 px down.
		canvas.drawLine(MARGIN_LEFT, MARGIN_TOP, MARGIN_LEFT+3, MARGIN_TOP+7, paint);

		// The x axis arrowhead has two strokes from the tip, each 7 px back and 3 px off the axis.
		// With width 200 and height 100, the tip is at (190,85) and the strokes end at (183,88)
		// and (183,82).
		canvas.drawLine(getWidth()-MARGIN_RIGHT, getHeight()-MARGIN_BOTTOM, getWidth()-MARGIN_RIGHT-7, getHeight()-MARGIN_BOTTOM+3, paint);
		canvas.drawLine(getWidth()-MARGIN_RIGHT, getHeight()-MARGIN_BOTTOM, getWidth()-MARGIN_RIGHT-7, getHeight()-MARGIN_BOTTOM-3, paint);
	
	}

}
