/*
 * Shows a full-screen four-page guide before the main screen. The inner adapter builds all four
 * pages once from one item layout, each with its own image and two strings. The pager keeps every
 * page alive, and a circle indicator follows it. A page listener shows tv_join_app1 only on the
 * last page and tv_join_app0 elsewhere; either button opens MainActivity and ends the guide. Back
 * presses are ignored, and the hidden bars are applied again on each resume.
 */
package com.calleza.redfile.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.contract.GuidView
import kotlinx.android.synthetic.main.activity_guid.*

/**
 * 引导界面.
 */
class GuidActivity : BaseActivity<Any>(), GuidView, View.OnClickListener {

    override fun getLayoutId() = R.layout.activity_guid

    // Lays content under the system bars and hides both the status bar and the navigation bar.
    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .fitsSystemWindows(false)
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_BAR)   // 隐藏状态栏和导航栏
            .init()
    }

    override fun initViews() {
        vp_step.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Position 3 is the last of the four pages (indices 0–3), so this number must
                // follow the page count.
                if (position == 3) {
                    tv_join_app0.visibility = View.GONE
                    tv_join_app1.visibility = View.VISIBLE
                } else {
                    // Visibility is only set when it differs, which restores tv_join_app0 after
                    // swiping back from the last page.
                    if (tv_join_app0.visibility == View.GONE) {
                        tv_join_app0.visibility = View.VISIBLE
                    }
                    if (tv_join_app1.visibility == View.VISIBLE) {
                        tv_join_app1.visibility = View.GONE
                    }
                }
            }
        })
        tv_join_app0.setOnClickListener(this)
        tv_join_app1.setOnClickListener(this)
    }

    // The empty override keeps back from leaving the guide; only the join buttons exit.
    override fun onBackPressed() {
        // do nothing
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The adapter's init inflates into vp_step, so it is built here after the views exist.
        adapter = MyViewPagerAdapter()
        vp_step.adapter = adapter
        vp_step.currentItem = 0
        // With four pages, a limit of 4 keeps every created page attached instead of tearing it
        // down and rebuilding it.
        vp_step.offscreenPageLimit = 4
        indicator_circle.setViewPager(vp_step)
    }

    override fun onClick(v: View?) {
        // Both join buttons share this handler, which does not check v.
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Repeats the bar setup from initImmersionBar on every resume, not only at creation.
        ImmersionBar.with(this)
            .fitsSystemWindows(false)
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_BAR)
            .init()
    }

    // Assigned in initData; no other code in this class reads it.
    private var adapter: MyViewPagerAdapter? = null

    inner class MyViewPagerAdapter : PagerAdapter() {
        /**
         * Filled once in init; instantiateItem and destroyItem reuse these same view objects.
         */
        private val views: MutableList<View> = mutableListOf()

        init {
            val inflater = LayoutInflater.from(this@GuidActivity)!!
            // vp_step is passed only as the layout parent (attachToRoot false), so each page gets
            // pager layout params without being attached yet.
            val tab01 = inflater.inflate(R.layout.list_guid_item, vp_step, false)
            tab01.findViewById<ImageView>(R.id.iv_splash).setImageResource(R.drawable.w1)
            tab01.findViewById<TextView>(R.id.tv_title1).text = getString(R.string.guid_title1)
            tab01.findViewById<TextView>(R.id.tv_title2).text = getString(R.string.guid_title2)

            val tab02 = inflater.inflate(R.layout.list_guid_item, vp_step, false)
            tab02.findViewById<ImageView>(R.id.iv_splash).setImageResource(R.drawable.w2)
            tab02.findViewById<TextView>(R.id.tv_title1).text = getString(R.string.guid_title3)
            tab02.findViewById<TextView>(R.id.tv_title2).text = getString(R.string.guid_title4)

            val tab03 = inflater.inflate(R.layout.list_guid_item, vp_step, false)
            tab03.findViewById<ImageView>(R.id.iv_splash).setImageResource(R.drawable.w3)
            tab03.findViewById<TextView>(R.id.tv_title1).text = getString(R.string.guid_title5)
            tab03.findViewById<TextView>(R.id.tv_title2).text = getString(R.string.guid_title6)

            val tab04 = inflater.inflate(R.layout.list_guid_item, vp_step, false)
            tab04.findViewById<ImageView>(R.id.iv_splash).setImageResource(R.drawable.w4)
            tab04.findViewById<TextView>(R.id.tv_title1).text = getString(R.string.guid_title7)
            tab04.findViewById<TextView>(R.id.tv_title2).text = getString(R.string.guid_title8)

            views.add(tab01)
            views.add(tab02)
            views.add(tab03)
            views.add(tab04)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The returned view doubles as the page key that isViewFromObject compares by
            // identity.
            container.addView(views[position], 0)
            return views[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Detaches the view but keeps it in views, ready for instantiateItem to re-add it.
            container.removeView(views[position])
        }

        override fun getCount(): Int {
            // Always 4, matching the pages added in init.
            return views.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }
}
