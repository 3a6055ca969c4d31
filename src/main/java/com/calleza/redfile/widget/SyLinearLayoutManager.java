/*
 * A linear layout manager that sizes itself from its items, for a RecyclerView that should wrap
 * its content. onMeasure measures every adapter item through the recycler, adds up their sizes
 * along the orientation and takes the cross size from the first item. It then replaces a dimension
 * with the parent's size only when that dimension's mode is EXACTLY.
 */
package com.calleza.redfile.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SyLinearLayoutManager extends LinearLayoutManager {
    private int[] measuredSizes = new int[2];

    /**
     * Fetches the view for the position and measures it with the given width spec and a height
     * spec adjusted for vertical padding. It stores the size plus margins in measuredDimension,
     * then hands the view back to the recycler.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position,  int widthSpec, int heightSpec,
                              int[] measuredDimension) {

        View view = recycler.getViewForPosition(position);

        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
            view.measure(widthSpec, childHeightSpec);

            // Measured size including margins
            measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

            recycler.recycleView(view);
        }
    }

    protected SyLinearLayoutManager(){
        super(null);
    }
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        Log.d("state:", state.toString());
        for (int i = 0; i < getItemCount(); i++) {

            try {

                // The height spec is UNSPECIFIED, so a wrap-content item reports its full natural
                // height.
                measureChild(recycler, i, widthSpec,View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), measuredSizes);

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            if (getOrientation() == RecyclerView.HORIZONTAL) {
                width = width + measuredSizes[0];
                if (i == 0) {
                    height = measuredSizes[1];
                }
            } else {
                // In a vertical list, items 50, 60 and 70 pixels high give a height of 180, while
                // the width is the first item's width.
                height = height + measuredSizes[1];
                if (i == 0) {
                    width = measuredSizes[0];
                }
            }

        }

        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            // AT_MOST and UNSPECIFIED keep the summed size, which is not clamped to the parent's
            // limit.
            case View.MeasureSpec.UNSPECIFIED:
            default:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case View.MeasureSpec.UNSPECIFIED:
            default:
        }

        setMeasuredDimension(width, height);
    }
}
