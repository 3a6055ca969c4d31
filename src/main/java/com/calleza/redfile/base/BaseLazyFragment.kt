package com.calleza.redfile.base

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.calleza.redfile.util.ToastUtils

/**
 * A page of a ViewPager that loads its content (onLazyLoad) once, when it is first resumed while
 * visible to the user.
 */
abstract class BaseLazyFragment<P> : BaseFragment<P>() {

    /**
     * True only between onViewCreated and onDestroyView.
     */
    private var viewReady = false
    private var lazyLoaded = false

    open fun onLazyLoad() {}

    open fun onInvisible() {}

    /** Clears this page's selection. */
    open fun resetSelection() {}

    /** Passes on the host's selection mode (0 when nothing is selected). */
    open fun setSelectMode(mode: Int) {}

    /** Back pressed while this page is shown. */
    open fun handleBackPressed() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewReady = true
    }

    override fun onResume() {
        super.onResume()
        tryLazyLoad()
    }

    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // A page made visible before it resumes loads from onResume instead.
            if (isResumed) tryLazyLoad()
        } else if (viewReady) {
            onInvisible()
        }
    }

    @Suppress("DEPRECATION")
    private fun tryLazyLoad() {
        // Loads only with a view, while visible, and at most once per view.
        if (viewReady && userVisibleHint && !lazyLoaded) {
            // Set before onLazyLoad, so a call made during loading does not load again.
            lazyLoaded = true
            onLazyLoad()
        }
    }

    override fun onDestroyView() {
        viewReady = false
        // Cleared so a recreated view loads again.
        lazyLoaded = false
        super.onDestroyView()
    }

    fun showKeyboard(et: EditText) {
        et.requestFocus()
        val imm = et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        // Without a view there is no window token to hide the keyboard from.
        val root = view ?: return
        val imm = root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(root.windowToken, 0)
    }

    fun setOnTextChangedListener(et: EditText, cb: (String) -> Unit) = watchText(et, cb)

    open fun showToast(msg: String) {
        ToastUtils.showShort(msg)
    }
}
