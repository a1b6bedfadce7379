/*
 * RecyclerView that drops its adapter whenever it leaves the window, so a detached list keeps no
 * adapter or bound views.
 */
package com.mivorio.dev781143.app1017844;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true recycles the current child views as the adapter is removed. After
		// reattaching, the list stays empty until an adapter is set again.
		swapAdapter(null, true);
	}
}
