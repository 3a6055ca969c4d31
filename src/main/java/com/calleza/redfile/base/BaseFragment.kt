package com.calleza.redfile.base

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

    /**
     * Null while the fragment is not attached.
     */
    val hostActivity: FragmentActivity?
        get() = activity

    abstract fun getLayoutId(): Int

    open fun initView(view: View?, savedInstanceState: Bundle?) {}

    open fun initData(savedInstanceState: Bundle?) {}

    /**
     * attachToRoot is false because the fragment manager adds the view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both run after the view exists: initView first, then initData.
        initView(view, savedInstanceState)
        initData(savedInstanceState)
    }

    /** The loading dialog is the host screen's. */
    open fun showLoading(msg: String) {
        (activity as? BaseActivity<*>)?.showLoading(msg)
    }

    /**
     * Does nothing when the host is not a BaseActivity.
     */
    open fun hideLoading() {
        (activity as? BaseActivity<*>)?.hideLoading()
    }
}
