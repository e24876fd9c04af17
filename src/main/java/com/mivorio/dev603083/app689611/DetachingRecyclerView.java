/*
 * Drops its adapter whenever it leaves the window, recycling the item views it was showing.
 */
package com.mivorio.dev603083.app689611;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true recycles the current item views as the adapter is removed. A view attached
		// again shows nothing until an adapter is set.
		swapAdapter(null, true);
	}
}
