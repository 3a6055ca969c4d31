package com.calleza.redfile.contract;

import android.content.Context;

/**
 * What every presenter needs from its screen.
 */
public interface BaseView {
    /**
     * BaseActivity already provides all three, so its subclasses implement this without extra
     * code.
     */
    Context getContext();

    void showLoading(String msg);

    void hideLoading();
}
