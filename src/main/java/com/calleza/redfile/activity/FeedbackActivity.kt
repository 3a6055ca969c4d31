/*
 * Collects a feedback message, an optional contact and a category, and hands them to
 * FeedbackPresenter for submission. initData creates the presenter and attaches this activity as
 * its view. initViews sets the default category and wires the back button, the submit button and
 * the radio-group listeners. onClick validates the inputs before calling submitFeedback, and the
 * presenter reports back through onSubmitResult, which shows a toast and closes the screen on
 * success. The category lives in feedbackType, which both the radio-group listener and the submit
 * path use.
 */
package com.calleza.redfile.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.contract.FeedbackView
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.presenter.FeedbackPresenter
import com.calleza.redfile.util.RegexValidator
import com.calleza.redfile.util.ToastUtils

class FeedbackActivity : BaseActivity<FeedbackPresenter>(), FeedbackView, View.OnClickListener {
    /**
     * Holds the type sent with feedback; initViews sets the default before any click can read it.
     */
    private var feedbackType= ""

    override fun getLayoutId(): Int
        = R.layout.activity_feedback

    /**
     * onClick and onSubmitResult use presenter with !!, so they depend on the presenter being
     * created and attached here.
     */
    override fun initData(savedInstanceState: Bundle?) {
        presenter = FeedbackPresenter()
        presenter!!.attachView(this)
    }

    /**
     * The radio-group listener in initViews changes the category only through this setter.
     */
    fun setFeedbackType(feedbackType: String) {
        this.feedbackType = feedbackType
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_back -> onBackPressed()
            R.id.tv_right -> {
                val feedContent = findViewById<EditText>(R.id.et_text)
                        .text.toString()
                val phone = findViewById<EditText>(R.id.et_phone)
                        .text.toString().trim()
                // The message is not trimmed, so text of only spaces passes this check. The
                // contact is trimmed, so spaces alone count as empty and the feedback is sent with
                // an empty contact. A non-empty contact must match an email or a phone number. For
                // example, "abc" fails both checks, so a toast appears and nothing is sent.
                if (!TextUtils.isEmpty(feedContent)) {
                    if (!TextUtils.isEmpty(phone)) {
                        if (RegexValidator.isEmail(phone) || RegexValidator.isPhoneNumber(phone)) {
                            presenter!!.submitFeedback(feedbackType, feedContent, phone)
                        } else {
                            ToastUtils.show("请输入正确的手机号或邮箱地址")
                        }
                    } else {
                        presenter!!.submitFeedback(feedbackType, feedContent, phone)
                    }
                } else {
                    ToastUtils.show("请输入反馈信息")
                }
            }
        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.ll_main)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.colorW99)
                .statusBarDarkFont(true, 0.15F)
                .init()
    }

    override fun initViews() {
        // This default is the same string that rb_advice sets, so a category is sent even if the
        // user never touches the radio group.
        feedbackType = getString(R.string.feedback_feature)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = getString(R.string.title_feedback_title)
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener(this)
        val tvRight = findViewById<TextView>(R.id.tv_right)
        tvRight.visibility = View.VISIBLE
        tvRight.text = getString(R.string.title_feedback)
        findViewById<TextView>(R.id.tv_right).setOnClickListener(this)
        val rgType = findViewById<RadioGroup>(R.id.rg_type)
        rgType.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // Any other checked id leaves the current category unchanged.
                when (checkedId) {
                    R.id.rb_advice -> setFeedbackType(getString(R.string.feedback_feature))
                    R.id.rb_problem -> setFeedbackType(getString(R.string.feedback_experience))
                    R.id.rb_crash -> setFeedbackType(getString(R.string.feedback_bug))
                }
            }
        })
    }

    /**
     * On failure the activity stays open, so the typed text remains and the user can submit again.
     */
    override fun onSubmitResult(success: Boolean) {
        val msg = if (success) getString(R.string.feedback_success) else getString(R.string.feedback_fail)
        ToastUtils.show(msg)
        if (success) finish()
    }
}
