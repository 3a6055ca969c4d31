package com.calleza.redfile.base

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Base of the app's fragments: the view is inflated from getLayoutId(), then initView and
 * initData run once it exists.
 */
abstract class BaseFragment<P> : Fragment() {

    var presenter: P? = null

    val hostActivity: FragmentActivity?
        get() = activity

    private var loadingDialog: ProgressDialog? = null

    abstract fun getLayoutId(): Int

    open fun initView(view: View?, savedInstanceState: Bundle?) {}

    open fun initData(savedInstanceState: Bundle?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view, savedInstanceState)
        initData(savedInstanceState)
    }

    override fun onDestroyView() {
        loadingDialog?.dismiss()
        loadingDialog = null
        super.onDestroyView()
    }

    @Suppress("DEPRECATION")
    open fun showLoading(msg: String) {
        val context = context ?: return
        val dialog = loadingDialog ?: ProgressDialog(context).also {
            it.setCancelable(false)
            loadingDialog = it
        }
        dialog.setMessage(msg)
        if (!dialog.isShowing) dialog.show()
    }

    open fun hideLoading() {
        loadingDialog?.dismiss()
    }
}
