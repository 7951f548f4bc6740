/*
 * Extends GridView so that it reports the height of all its rows rather than a limited height; the
 * three constructors only pass through to GridView.
 */
package com.brivenor.eso.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView 
{

	public MyGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public MyGridView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public MyGridView(Context context) {
		super(context);
	}


	// Measure at the largest possible height so every row is shown
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// MeasureSpec keeps the mode in the top two bits, so the size is shifted right by two to
		// fit the remaining bits; AT_MOST lets the grid take as much height as its rows need.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);

	} 

}
