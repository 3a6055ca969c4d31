/*
 * A feedback screen told whether its submission succeeded.
 */
package com.calleza.redfile.contract

interface FeedbackView : BaseView {
    fun onSubmitResult(success: Boolean)
}
