/*
 * Shows a swipeable series of help pages for one topic chosen in HelpActivity. initViews reads the
 * "item" title and the "index" extra and creates the empty page list. initData needs initViews to
 * have run first, because mListViews is lateinit and assigned there. initData fills that list with
 * one inflated page per step and hands it to MyViewPagerAdapter. The adapter adds and removes
 * those same prebuilt views as the ViewPager asks, instead of creating new ones.
 */
package com.calleza.redfile.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.contract.GuidView
import com.calleza.redfile.base.BaseActivity
import kotlinx.android.synthetic.main.activity_help_next.*

class HelpNextActivity : BaseActivity<Any>(), GuidView, View.OnClickListener {
    // Topic number taken from the "index" extra, 0 to 4. A missing extra gives 0, and any other
    // value matches no branch in initData, which leaves the pager with no pages.
    private var pageIndex = 0
    override fun getLayoutId(): Int {
        return R.layout.activity_help_next
    }

    // Prebuilt pages, one per help step, owned by this activity and read by position from the
    // adapter.
    lateinit var mListViews: ArrayList<View>
    lateinit var myAdapter: MyViewPagerAdapter

    override fun initImmersionBar() {
        // title bar view, dark status bar font on a white bar
        ImmersionBar.with(this).run {
            titleBar(2131231161)
            statusBarDarkFont(true)
            statusBarColor(R.color.white)
            statusBarDarkFont(true, 0.15f)
            init()
        }
    }

    override fun initViews() {
        val item = intent.getStringExtra("item")
        pageIndex = intent.getIntExtra("index", 0)
        tv_title.text = item
        iv_back.setOnClickListener(this)
        mListViews = ArrayList()
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Clearing first keeps pages from piling up if initData runs again on the same list.
        mListViews.clear()
        //create all the sub View
        val inflater = LayoutInflater.from(this)
        // Each branch builds one topic: index N uses resources named help_<N+1>_<step>. Indexes 0
        // to 4 have 4, 5, 4, 3 and 3 steps.
        when (pageIndex) {
            0 -> {
                for (index in 1..4) {
                    // The pager is passed as parent only so the page gets matching layout params.
                    // attachToRoot is false because the adapter adds the view itself in
                    // instantiateItem.
                    val view = inflater.inflate(R.layout.layout_help_content, vp_content, false).run {
                        val iv_banner = findViewById<ImageView>(R.id.iv_banner)
                        val textView = findViewById<TextView>(R.id.tv_content)
                        val textPage = findViewById<TextView>(R.id.tv_tip)

                        // Image and text are looked up by name at run time; for example, step 2 of
                        // topic 0 uses the drawable and string both named help_1_2. Every step
                        // number in the loop therefore needs a drawable and a string with that
                        // name.
                        iv_banner.setImageResource(resources.getIdentifier("help_1_$index", "drawable", packageName))
                        val resId = resources.getIdentifier("help_1_$index", "string", packageName)
                        textView.text = getString(resId)
                        // page_tip is formatted with the step and the total, so step 3 here
                        // receives 3 and 4. The total is written by hand in each branch and must
                        // match that loop's upper bound.
                        textPage.text = getString(R.string.page_tip, index, 4)
                        // run returns the inflated view itself so the loop can add it to the list.
                        this
                    }
                    mListViews.add(view)
                }
            }
            1 -> {
                for (index in 1..5) {
                    val view = inflater.inflate(R.layout.layout_help_content, vp_content, false).run {
                        val iv_banner = findViewById<ImageView>(R.id.iv_banner)
                        val textView = findViewById<TextView>(R.id.tv_content)
                        val textPage = findViewById<TextView>(R.id.tv_tip)

                        iv_banner.setImageResource(resources.getIdentifier("help_2_$index", "drawable", packageName))
                        val resId = resources.getIdentifier("help_2_$index", "string", packageName)
                        textView.text = getString(resId)
                        textPage.text = getString(R.string.page_tip, index, 5)
                        this
                    }
                    mListViews.add(view)
                }
            }
            2 -> {
                for (index in 1..4) {
                    val view = inflater.inflate(R.layout.layout_help_content, vp_content, false).run {
                        val iv_banner = findViewById<ImageView>(R.id.iv_banner)
                        val textView = findViewById<TextView>(R.id.tv_content)
                        val textPage = findViewById<TextView>(R.id.tv_tip)

                        iv_banner.setImageResource(resources.getIdentifier("help_3_$index", "drawable", packageName))
                        val resId = resources.getIdentifier("help_3_$index", "string", packageName)
                        textView.text = getString(resId)
                        textPage.text = getString(R.string.page_tip, index, 4)
                        this
                    }
                    mListViews.add(view)
                }
            }
            3 -> {
                for (index in 1..3) {
                    val view = inflater.inflate(R.layout.layout_help_content, vp_content, false).run {
                        val iv_banner = findViewById<ImageView>(R.id.iv_banner)
                        val textView = findViewById<TextView>(R.id.tv_content)
                        val textPage = findViewById<TextView>(R.id.tv_tip)

                        iv_banner.setImageResource(resources.getIdentifier("help_4_$index", "drawable", packageName))
                        val resId = resources.getIdentifier("help_4_$index", "string", packageName)
                        textView.text = getString(resId)
                        textPage.text = getString(R.string.page_tip, index, 3)
                        this
                    }
                    mListViews.add(view)
                }
            }
            4 -> {
                for (index in 1..3) {
                    val view = inflater.inflate(R.layout.layout_help_content, vp_content, false).run {
                        val iv_banner = findViewById<ImageView>(R.id.iv_banner)
                        val textView = findViewById<TextView>(R.id.tv_content)
                        val textPage = findViewById<TextView>(R.id.tv_tip)

                        iv_banner.setImageResource(resources.getIdentifier("help_5_$index", "drawable", packageName))
                        val resId = resources.getIdentifier("help_5_$index", "string", packageName)
                        textView.text = getString(resId)

                        textPage.text = getString(R.string.page_tip, index, 3)
                        this
                    }
                    mListViews.add(view)
                }
            }
        }

        myAdapter = MyViewPagerAdapter(mListViews)
        vp_content.adapter = myAdapter
        // Always opens on the first page, whichever topic was chosen.
        vp_content.currentItem = 0

        // A limit equal to the page count keeps every page within range on both sides of the
        // current one. With 5 pages the limit is 5, so the pager has no reason to drop pages while
        // swiping.
        vp_content.offscreenPageLimit = mListViews.size
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.iv_back) {
            onBackPressed()
        }
    }

    // Serves the prebuilt views as pages instead of creating them. The object returned for each
    // page is the View itself, which is why isViewFromObject compares by identity.
    inner class MyViewPagerAdapter(viewList: ArrayList<View>) : PagerAdapter() {
        private val viewList: ArrayList<View> = viewList

        //---返回要滑动的VIew的个数
        override fun getCount(): Int {
            return viewList.size
        }

        //---从当前container中删除指定位置（position）的View---
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the same prebuilt view that was added. The view stays in viewList, so
            // instantiating that position again reuses it.
            container.removeView(viewList[position])
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        //--做了两件事，第一：将当前的View添加到container中，第二：返回当前View
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // A view can have only one parent, so adding it again relies on destroyItem having
            // removed it first.
            container.addView(viewList[position], 0)//添加页卡
            return viewList[position]//返回页卡
        }
    }
}
