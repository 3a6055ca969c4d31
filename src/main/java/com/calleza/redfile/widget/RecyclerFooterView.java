/*
 * A centred, full-width text row, built entirely in code, with 16 dp padding and grey 12 sp text.
 */
package com.calleza.redfile.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.calleza.redfile.R;

/**
 * The footer row the file lists add below their items: a small grey "no more" line.
 */
public class RecyclerFooterView extends AppCompatTextView {
    public RecyclerFooterView(@NonNull Context context) {
        super(context);
        // 16 dp as whole pixels: at density 2.75 this gives 44 px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        // The size is in scaled pixels, the unit setTextSize uses by default.
        setTextSize(12);
        setTextColor(Color.parseColor("#FF999999"));
        setText(R.string.footer_no_more);
    }
}
