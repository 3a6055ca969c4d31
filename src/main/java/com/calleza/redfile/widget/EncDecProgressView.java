/*
 * Shows encryption or decryption progress as a two-decimal percentage in a text view and in a
 * picture progress bar inflated from a layout. setProgress picks the mode from the bean's count:
 * below 8000 it plays a fixed three-second 0 to 100 animation and ignores the real progress,
 * otherwise it shows the bean's progress directly. setComplete and the animator's end callback
 * share animationFinished and completeRequested, so the listener fires from whichever of the two
 * happens second. release drops the listener and stops the animator before the view is discarded.
 */
package com.calleza.redfile.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calleza.redfile.R;
import com.calleza.redfile.bean.EncDecProgressBean;
import com.calleza.redfile.widget.progressbar.PictureProgressBar;

import java.text.DecimalFormat;

public class EncDecProgressView extends FrameLayout {
    private TextView progressText;
    private PictureProgressBar progressBar;
    private ValueAnimator progressAnimator;
    /**
     * Set when the animation ends or on the first update at or above the count threshold; once
     * true, setProgress never starts the timed animation again.
     */
    private boolean animationFinished = false;
    private boolean completeRequested = false;
    private OnCompleteListener completeListener;
    private DecimalFormat decimalFormat;
    public EncDecProgressView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public void stopAnimation(){
        progressBar.setAnimRun(false);
    }
    /**
     * If the animation has already ended, the listener runs at once; otherwise it is stored and
     * run from onAnimationEnd. A second call replaces the earlier listener.
     */
    public void setComplete(OnCompleteListener listener) {
        completeRequested  = true;
        this.completeListener = listener;
        if (animationFinished && listener != null) {
            listener.onComplete();
        }
    }
    public void setProgress(EncDecProgressBean bean){
        // Below 8000 the real progress is ignored and only the timed animation runs; the isStarted
        // and animationFinished checks keep repeated or late updates from restarting it at zero.
        if (bean.getCount()< 8000) {
            if (!progressAnimator.isStarted() && !animationFinished) {
                animationFinished = false;
                progressAnimator.start();
            }
        } else {
            // Marking the view finished here lets setComplete call its listener immediately and
            // stops a later small-count update from starting the timed animation.
            animationFinished = true;
            float progress = bean.getProgress();
            String value = decimalFormat.format(progress);
            progressText.setText(value + "%");
            // The cast truncates, so a progress of 99.99 shows as 99.99% in the text but as 99 on
            // the bar.
            progressBar.setProgress((int) progress);
        }
    }
    public void startAnimation(){
        progressBar.setAnimRun(true);
    }
    public void initView(Context context) {
        inflate(context, R.layout.widget_enc_dec_progress_layout, this);
        progressText = findViewById(R.id.progress_text);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setDrawableIds(new int[]{
                R.drawable.tem_sel1,
        });
        // Always two decimals, so 12.5 becomes 12.50.
        decimalFormat = new DecimalFormat("0.00");
        progressAnimator = ValueAnimator.ofFloat(0, 100);
        progressAnimator.setDuration(3000); // 设置动画时长
        progressAnimator.setInterpolator(new LinearInterpolator()); // 设置插值器，这里用线性插值
        progressAnimator.addUpdateListener(animation ->  {
                    float value = (float) animation.getAnimatedValue();
                    String percent = decimalFormat.format(value);
                    progressText.setText(percent + "%"); // 更新TextView的文本内容
                    progressBar.setProgress((int) value); // 更新进度条的进度

        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls this after cancel, which is why release clears the
                // listener before cancelling.
                animationFinished  = true;
                if (completeRequested && completeListener != null) {
                    completeListener.onComplete();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public EncDecProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EncDecProgressView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    public void release(){
        // The listener is cleared first so that the onAnimationEnd triggered by cancel below does
        // not run it.
        if (completeListener != null) {
            completeListener = null;
        }
        if (progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
    }
    // 完成操作的回调接口
    public interface OnCompleteListener {
        void onComplete();
    }

}
