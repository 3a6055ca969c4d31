package com.calleza.redfile.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A drop-down popup sized to its content. Its width is measured when it is created, so callers can
 * read it to place the popup before it is shown.
 */
public class CustomPopWindow extends PopupWindow {

    private CustomPopWindow(View contentView, boolean focusable) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
    }

    public static class CustomPopWindowBuilder {
        private View contentView;
        private boolean focusable;
        private boolean outsideTouchable;
        private OnDismissListener onDismissListener;

        /**
         * The popup takes its context from the content view; the context is accepted as the
         * callers pass it.
         */
        public CustomPopWindowBuilder(Context context) {
        }

        public CustomPopWindowBuilder setView(View view) {
            this.contentView = view;
            return this;
        }

        public CustomPopWindowBuilder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public CustomPopWindowBuilder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public CustomPopWindowBuilder setOnDismissListener(OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public CustomPopWindow create() {
            // setView must run before create, because contentView is measured below.
            CustomPopWindow popWindow = new CustomPopWindow(contentView, focusable);
            // A background is needed for touches outside the popup to reach it and close it.
            popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With outsideTouchable false, touches outside the popup do not dismiss it.
            popWindow.setOutsideTouchable(outsideTouchable);
            if (onDismissListener != null) {
                popWindow.setOnDismissListener(onDismissListener);
            }
            // UNSPECIFIED lets the content take its natural size. Only the width is fixed from it;
            // the height stays WRAP_CONTENT.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            popWindow.setWidth(contentView.getMeasuredWidth());
            return popWindow;
        }
    }
}
