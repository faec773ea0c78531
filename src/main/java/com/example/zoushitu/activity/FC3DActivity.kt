/*
 * Shows a trend table for a three-digit draw: a header built in code, a RecyclerView of issue
 * rows, and an FC3DLineView drawn over those rows and redrawn on every scroll. onCreate checks the
 * local license, binds views, applies the title and screen-mode settings, starts the countdown and
 * requests data. Sizing waits for the first global layout that gives contentLayout a positive
 * height; that pass stores realContentHeight and realContentWidth, then passes pendingData to
 * setupDisplay. setupDisplay sizes the header, adapter, data frame and line layer from one row
 * height and one cell width, then hides the loading overlay. updateFooterInfo fills the prize
 * line, sales text and per-position recommendation from the raw draw list.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.FC3DAdapter
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FC3DItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.FC3DLineView

/**
 * 福彩3D走势图
 * 
 * 技术特点：
 * 1. 布局设计：采用表头组件与RecyclerView设计，支持期数垂直滚动。
 * 2. 坐标系统：线条绘制在自定义的FC3DLineView上，随RecyclerView滚动重绘。
 * 3. 网格对齐：假设Items等高，手动计算行高(rowH)。
 * 
 * 视觉配置：
 * - 结构框架：表头 + RecyclerView。
 * - 列划分：百位(红) | 十位(蓝) | 个位(紫) | 组选(绿) | 和值 | 跨度。
 */
class FC3DActivity : BaseLotteryActivity() {
    
    /**
     * Holds the layout limits, the column weights shared with the header code, and the colour
     * tables indexed by zone: 0 to 2 are the three positions, 3 is the group zone, 4 is sum and 5
     * is span.
     */
    companion object {
        private const val TAG = "FC3DTrendActivity"
        
        // 最大显示行数
        private const val MAX_DISPLAY_ROWS = 40

        // 最小行高（dp）
        private const val MIN_ROW_HEIGHT_DP = 26

        // FC3D 彩种 key
        private const val LOTTERY_KEY = "fc3d"

        
        // 列宽权重
        const val SUM_WEIGHT = 2.0f // 和值列权重（2个单元格宽度）
        /**
         * Each weight unit is one digit cell wide, so the span column is as wide as two digit
         * cells.
         */
        const val SPAN_WEIGHT = 2.0f // 跨度列权重（2个单元格宽度）
        /**
         * Forty units are four zones of ten digit cells (header1, header2, header3, headerZuXuan),
         * plus 2 for sum and 2 for span. setupDisplay divides the grid width by this, so a 1853px
         * grid gives cells about 42.1px wide.
         */
        const val TOTAL_WEIGHT = 44 // 总权重 = 数字区40 + 和值2 + 跨度2

        
        // 区域配色（紧凑款配色）
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), // 百位-红色
            Color.parseColor("#1976D2"), // 十位-蓝色
            Color.parseColor("#7B1FA2"), // 个位-紫色
            Color.parseColor("#388E3C"), // 组选-绿色
            Color.parseColor("#FF6D00"), // 和值-橙色
            Color.parseColor("#00796B")  // 跨度-青色
        )

        /**
         * Uses the same indices as ZONE_COLORS. createHeader reads entries 0 to 3 for the digit
         * zones, 4 for the sum label and 5 for the span label.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), // 百位背景
            Color.parseColor("#E3F2FD"), // 十位背景
            Color.parseColor("#F3E5F5"), // 个位背景
            Color.parseColor("#E8F5E9"), // 组选背景
            Color.parseColor("#FFF3E0"), // 和值背景
            Color.parseColor("#E0F2F1")  // 跨度背景
        )

        // 圆圈数字常量（0-9）
        val CIRCLED = arrayOf("⓪", "①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨")
    }
    
    /**
     * Passed to loadWithCache by loadData as the key for this lottery.
     */
    override val lotteryKey: String = LOTTERY_KEY


    /**
     * Assigned in onCreate only after the license check passes, so code that runs after a failed
     * check must not read it.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: FC3DLineView
    private lateinit var tvDate: TextView
    
    // 布局测量完成前暂存的数据
    var pendingData: List<FC3DItem>? = null
    
    /**
     * Set once, when the first global layout with a positive content height is handled. After that
     * the listener removes itself as soon as it is called again.
     */
    var isLayoutMeasured = false
    /**
     * Stays 0 until the layout pass is measured. setupDisplay and applyBannerConfig compute every
     * height from it, so they must run after that pass.
     */
    private var realContentHeight = 0
    private var realContentWidth = 0
    
    private var titleBar : View? = null
    private var tvTime: TextView? = null
    private var tvSales: TextView? = null

    /**
     * Nullable so that showLoading and hideLoading do nothing when called before binding or when
     * the layout has no overlay.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView?  = null

    /**
     * Read by applyBannerConfig and loadBannerImages. The list itself is also stored as the
     * flipper tag to detect a repeat load.
     */
    var bannerImgs: List<String>? = null  // 轮播图 URL 列表

    
    /**
     * Order matters: window flags first, then the license check, then the content view, and only
     * then the view lookups that depend on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // ✅ 立即隐藏系统 UI（全屏）并保持屏幕常亮
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        
        // Returning before setContentView leaves every lateinit view unassigned. onDestroy still
        // runs after finish and only cancels auto refresh.
        if (!checkAuth()) {
            finish()
            return
        }
        
        setContentView(R.layout.activity_fc3d)
        setupQrOverlay()
        
        // 绑定启动蒙层视图
        loadingOverlay  = findViewById(R.id.loadingOverlay)
        tvLoadingHint   = findViewById(R.id.tvLoadingHint)
        // Shown before any data exists. The overlay stays visible until setupDisplay calls
        // hideLoading.
        showLoading("数据加载中…")


        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById<TextView>(R.id.tvTime)
        tvSales = findViewById<TextView>(R.id.fc_sales)
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)
        
        // 设置自定义LayoutManager，禁用预测动画以避免监听器冲突
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            // Turning this off together with the null item animator keeps rows from being animated
            // while the line layer reads their positions.
            override fun supportsPredictiveItemAnimations(): Boolean = false
        }
        
        // 禁用item动画，避免预测动画的监听器问题
        recyclerView.setHasFixedSize(true)
        // With no item animator, rows appear at their final positions at once, which lets the line
        // layer match them.
        recyclerView.itemAnimator = null
        
        // Links the line layer to the list so it can read row positions when it draws.
        lineView.setRecyclerView(recyclerView)
        
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Each scroll step forces a redraw so the lines follow the rows.
                lineView.invalidate()
            }
        })
        // ✅ 应用显示配置
        applyDisplayConfig()
        
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // WindowInsets.Type and getInsets(type) exist only from API level 30 on, which is what
            // this annotation records.
            @RequiresApi(Build.VERSION_CODES.R)
            override fun onGlobalLayout() {
                // Another layout pass can arrive after measurement has been taken; this path only
                // detaches the listener.
                if (isLayoutMeasured) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    return
                }
                
                val publicHeight = contentLayout.height
                
                // The first passes can report 0. The listener stays registered until a positive
                // height arrives.
                if (publicHeight > 0) {
                    isLayoutMeasured = true
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    
                    val insets = window.decorView.rootWindowInsets
                    val statusBarHeight = insets?.getInsets(android.view.WindowInsets.Type.statusBars())?.top ?: 0
                    val navigationBarHeight = insets?.getInsets(android.view.WindowInsets.Type.navigationBars())?.bottom ?: 0
                    
                    // For example, a 1080px content layout with a 40px status bar and no
                    // navigation bar gives 1040px. Missing insets count as 0.
                    realContentHeight = publicHeight - statusBarHeight - navigationBarHeight
                    realContentWidth = window.decorView.width
                    
                    // Rows delivered before measurement are drawn here, once, and then cleared so
                    // they are not drawn again.
                    if (pendingData != null) {
                        setupDisplay(pendingData!!)
                        pendingData = null
                    }
                    
                    // 应用 Banner 配置
                    applyBannerConfig()
                }
            }
        })
        // ✅ 启动倒计时
        val tvCountdown = findViewById<TextView>(R.id.tvCountdown)
        // The countdown text is driven by LotteryCountdownHelper for the FC3D draw type.
        LotteryCountdownHelper.start(
            this, tvCountdown,
            LotteryCountdownHelper.LotteryType.FC3D
        )        
        // ✅ 使用统一的数据加载管理器
        loadData()
    }
    
    /**
     * Stops the shared auto-refresh so it does not keep running for a finished screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        AutoRefreshHelper.cancel()
    }
    // 检查授权
    private fun checkAuth(): Boolean {
        // A missing license or any status other than "active" shows a toast and returns false, and
        // onCreate then closes the screen.
        val license = AuthManager.getLocalLicense(this)
        if(license  == null || license.status  != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }
    
    // 应用 Banner 配置
    private fun applyBannerConfig() {
        // Returns quietly when the layout has no flipper.
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val config = getDisplayConfig()

        // 半屏模式：横幅固定占内容高度的 35%；全屏模式隐藏横幅，数据区独占。
        if (config.screenMode  == "half") {
            // Same formula that setupDisplay subtracts, so the banner and table fit together:
            // 1040px of content gives a 364px banner.
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            // The cast requires the flipper's parent to be a LinearLayout. Setting weight to 0
            // makes the fixed height apply.
            val params = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerHeight
                this.weight = 0.0f
            }
            bannerFlipper.layoutParams = params
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // Images are loaded only when URLs exist. With none, the flipper stays visible but
            // empty here.
            if(!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            bannerFlipper.visibility = View.GONE
            val params = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0f
            }
            bannerFlipper.layoutParams = params
        }
    }

    // 加载轮播图（用 Glide）
    fun loadBannerImages(flipper: ViewFlipper) {
        // Reads the field once so the checks and the loop below all see the same list.
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        // With no URLs, a single dark placeholder is added, and only when the flipper has no
        // children, so repeat calls do not stack placeholders.
        if (imgs.isNullOrEmpty()) {
            // 没有图片时添加占位背景
            if (flipper.childCount == 0) {
                val iv = android.widget.ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(iv)
            }
            return
        }

        // Images are added once. Later calls with the same images keep the existing children
        // instead of adding duplicates; a placeholder or other images are replaced.
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping is stopped before children are removed, and the tag is set to the new list.
        // List equality compares the elements, so the same URLs in the same order are skipped next
        // time.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        imgs.forEach { url ->
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            // The view is attached first, then Glide fills it asynchronously, showing black while
            // loading and grey on error.
            flipper.addView(iv)
            // 加载图片
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        //--开启轮播动画---------------------
        if (flipper.childCount > 1) {
            // Runs only with two or more images: each slide stays 4000ms, then cross-fades.
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }



    /**
     * 应用显示配置
     */
    private fun applyDisplayConfig() {
        // Picks one of three title modes, then sets the fullscreen flag to match screenMode and
        // shows or hides the recommendation label.
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // ✅ 样式 fancy（样式1）
        val config = getDisplayConfig()
        // In "fancy" mode the standard bar is hidden, and the clock is started on the fancy bar's
        // date view instead of tvDate.
        if (config.titleStyle  == "fancy") {


            // 隐藏标准标题区，显示 fancy 标题区
            titleBar?.visibility = View.GONE
            fancyTitleBar?.visibility = View.VISIBLE

            // 样式信息
            findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式1"

            // 启动日期时钟
            val tvDate_fan = findViewById<TextView>(R.id.tvDate_fan)
            // The job returned by ClockTextHelper is passed to setClockJob.
            setClockJob(ClockTextHelper.start(this, tvDate_fan))


        } else if (config.titleStyle == "none") {
            // 无标题：GONE，让表格从顶部开始
            titleBar?.visibility = View.GONE
            // With no title, both bars are GONE, so titleHeight in setupDisplay becomes 0.
            fancyTitleBar?.visibility = View.GONE
        } else {
            // 标准模式：恢复原始标题栏
            titleBar?.visibility = View.VISIBLE
            fancyTitleBar?.visibility = View.GONE
            // 启动时间流动
            setClockJob(ClockTextHelper.start(this, tvDate))
        }
        //--2. 应用屏幕显示模式------------------------
        // ✅ standardMode：在 setContentView 之前已处理 FLAG_FULLSCREEN，
        //    这里负责 half 模式需要清除全屏标志的逻辑。
        if (config.screenMode == "half") {
            // onCreate always adds FLAG_FULLSCREEN, so half mode has to clear it here.
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d(TAG, "  屏幕模式: 半屏")
        } else {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d(TAG, "  屏幕模式: 全屏")
        }
        //--3. 应用推荐奖号显示------------------------
        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        // The label is optional in the layout, so a missing view leaves only the log line.
        if(tvRecommendLabel  != null) {
            tvRecommendLabel.visibility = if (config.showRecommend) View.VISIBLE else View.GONE
            Log.d(TAG, "  推荐奖号: ${config.showRecommend}")
        }
        //--4. 输出显示配置
        Log.d(TAG, "  显示期数: ${if(config.displayRows  == 0) "自适应" else "${config.displayRows}期"}")
        Log.d(TAG, "  显示遗漏: ${config.showMissCount}")
    }
    
    /**
     * 加载数据（先缓存后网络，见 loadWithCache.kt）
     */
    fun loadData() {
        // The cache-then-network loading is handled by loadWithCache in the base class, keyed by
        // lotteryKey.
        loadWithCache(lotteryKey)
    }

    /**
     * Sorts by issueNo, so the order of rawList does not matter. An empty list returns before any
     * text changes.
     */
    fun updateFooterInfo(rawList: List<FC3DData>) {
        //--取最新一期------------------------
        val latest = rawList.sortedByDescending { it.issueNo }.firstOrNull() ?: return
        // The converted item supplies the digits used for sum, span and the pair/triple check.
        val item   = latest.toFC3DItem()

        // Keeps the last three characters without leading zeros: an issue ending in 007 shows 7,
        // and one ending in 000 shows 0.
        val issueShort = latest.issueNo.toString().takeLast(3).trimStart('0').ifEmpty { "0" }
        // With digits 3 7 3, the sum is 13 and the span is 7 − 3 = 4.
        val sum  = item.nums.sum()
        val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)

        // 同一数字出现的最多次数：2=对子，3=豹子
        val maxCount = item.nums.groupBy { it }.values.maxOfOrNull { it.size } ?: 0
        // Counts the most frequent digit: 3 7 3 gives 2 (pair), 5 5 5 gives 3 (triple), and three
        // different digits give 1.
        val isPair = maxCount == 2
        val isTriple = maxCount == 3

        val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val ssb = android.text.SpannableStringBuilder()
        ssb.append("第${issueShort}期 开奖号码: ")

        // 开奖号码（对子/豹子时标红）
        val redStart = ssb.length
        // redStart marks where the digits begin, so the spans below colour only the digits, not
        // the prefix.
        ssb.append(item.nums.joinToString(" "))

        // 标记对子/豹子
        if (maxCount >= 2) {
            // Any repeated digit turns the whole digit run red and bold.
            ssb.setSpan(
                android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#D32F2F")),
                redStart, ssb.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ssb.setSpan(
                android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                redStart, ssb.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // isPair and isTriple cannot both be true, so at most one tag is added.
        if (isPair) {
            val typeStart = ssb.length
            ssb.append(" (对子)")
            ssb.setSpan(
                android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#D32F2F")),
                typeStart, ssb.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ssb.setSpan(
                android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                typeStart, ssb.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (isTriple) {
            val typeStart = ssb.length
            ssb.append(" (豹子)")
            ssb.setSpan(
                android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#D32F2F")),
                typeStart, ssb.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ssb.setSpan(
                android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                typeStart, ssb.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // The sum and span are added after any tag and are never styled.
        ssb.append("  和值:$sum 跨度:$span")
        tvPrizeInfo.text = ssb

        // ✅ 显示销售额
        val tvSales = findViewById<TextView>(R.id.fc_sales)

        // 找到第一条有销售额的数据（优先最新期）
        val firstValidSales = rawList.sortedByDescending { it.issueNo }
            .firstOrNull { it.sales > 0.0 }

        // Uses the newest issue with sales above zero, so a newest row with no sales data falls
        // back to an older one.
        if (firstValidSales != null) {
            val salesStr = firstValidSales.sales
            val salesText = when {
                // Above one hundred million the value is shown in 亿 with two decimals, so
                // 250,000,000 gives 2.50.
                salesStr >= 100_000_000 -> "本期销售额：%.2f亿元".format(salesStr / 100_000_000)
                // Rounded to whole 万, so 36,000 gives 4.
                salesStr >= 10_000 -> "本期销售额：%.0f万元".format(salesStr / 10_000)
                else -> "本期销售额：%.0f元".format(salesStr)
            }
            tvSales.text = salesText
        } else {
            tvSales.text = ""
        }

        // 计算并显示推荐
        val itemList = rawList.sortedBy { it.issueNo }.map { it.toFC3DItem() }
        // The list is passed oldest first, which calculateRecommend relies on to measure misses
        // from the last row.
        val recommend = calculateRecommend(itemList)
        // Uses the same suffix rule as issueShort. A suffix of 123 gives 124 as the next issue,
        // and a suffix of 999 gives 1000.
        val latestIssue = (rawList.maxOfOrNull { it.issueNo } ?: "0").takeLast(3).trimStart('0').ifEmpty { "0" }
        val nextIssueNo = latestIssue.toInt() + 1
        displayRecommend(recommend, nextIssueNo)
    }
    
    /**
     * 计算推荐号码（基于频率与遗漏）
     * @return Array<IntArray> 三个位置（百位、十位、个位）的推荐数字（0-9）
     */
    private fun calculateRecommend(data: List<FC3DItem>): Array<IntArray> {
        // With no rows, every position gets the digits 0, 1 and 2.
        if (data.isEmpty()) {
            //--默认推荐（每个位置取前3个数字）
            return Array(3) { intArrayOf(0, 1, 2) }
        }
        //--统计每个位置（百位、十位、个位）的每个数字（0-9）出现频率
        val positionFrequency = Array(3) { IntArray(10) }
        // A digit never drawn at a position keeps a miss of data.size, the largest possible value.
        val positionMissing = Array(3) { IntArray(10) { data.size } }

        // Rows run oldest to newest, so the last write wins and miss becomes the distance from the
        // newest row. In 10 rows, a digit last seen at index 7 has miss 2. Values outside 0..9 and
        // any fourth digit are ignored.
        data.forEachIndexed { index, item ->
            item.nums.forEachIndexed { posIndex, num ->
                if (num in 0..9 && posIndex < 3) {
                    positionFrequency[posIndex][num]++
                    positionMissing[posIndex][num] = data.size - 1 - index // 从最新一期开始计算遗漏
                }
            }
        }

        // 计算每个位置的推荐数字（选择综合得分最高的3个）

        return Array(3) { posIndex ->
            val scores = (0..9).map { num ->
                val freq = positionFrequency[posIndex][num]
                // Combined as score = freq × 2 + miss, so a digit seen 3 times and missing for 2
                // rows scores 8.
                val miss = positionMissing[posIndex][num]

                // 得分 = 频率×2 + 遗漏
                val score = freq * 2 + miss

                num to score
            }
            //--选择得分最高的前3个,返回 IntArray
            val top3 = scores.sortedByDescending { it.second }.take(3)
            // The sort keeps ties in their original order, so equal scores favour the smaller
            // digit. Ten candidates always exist, so three entries are always available.
            intArrayOf(top3[0].first, top3[1].first, top3[2].first)
        }

    }
    
    /**
     * 显示推荐奖号
     * @param recommend Array<IntArray> 三个位置（百位、十位、个位）的推荐数字列表
     * @param nextIssueNo 下一期期号（本期期号 +1）
     */
    private fun displayRecommend(recommend: Array<IntArray>, nextIssueNo: Int) {
        //--获取推荐显示标签
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)

        // 各位置配色
        val positionColors = intArrayOf(
            Color.parseColor("#D32F2F"), // 百位红色
            Color.parseColor("#1976D2"),  // 十位蓝色
            Color.parseColor("#7B1FA2")   // 个位紫色
        )
        // The labels line up with positionColors and with the recommend rows by index.
        val positionLabels = arrayOf("百位", "十位", "个位")

        // 创建 Spannable 实现混合格式
        val ssb = android.text.SpannableStringBuilder()
        // nextIssueNo comes from updateFooterInfo's suffix + 1.
        val titleText = "第${nextIssueNo}期推荐  "
        ssb.append(titleText)
        //-- 设置标题样式（深灰色加粗）
        ssb.setSpan(
            android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
            0, titleText.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Bold and dark grey cover only the title text, so they do not spread to appended text.
        ssb.setSpan(
            android.text.style.ForegroundColorSpan(Color.parseColor("#333333")),
            0, titleText.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Each position is written as its coloured label followed by three circled digits.
        for (posIndex in 0 until 3) {
            // A separator goes before each position except the first.
            if (posIndex > 0) {
                ssb.append("  ")  // 三个位置之间的间隔
            }
            //--设置位置标签样式
            val labelStart = ssb.length
            // The trailing space is part of the label and is styled with it.
            val labelText = "${positionLabels[posIndex]} "
            ssb.append(labelText)
            // Label colours come from the position, not from ZONE_COLORS, although the first three
            // values are the same.
            ssb.setSpan(
                android.text.style.ForegroundColorSpan(positionColors[posIndex]),
                labelStart, ssb.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ssb.setSpan(
                android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                labelStart, ssb.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            //--逐个拼接 3 个圆圈数字（按从小到大排序）
            recommend[posIndex].sorted().forEach { num ->
                val charStart = ssb.length
                // Digits from calculateRecommend are always in 0..9, so indexing CIRCLED stays in
                // range. Sorting shows them in ascending order.
                ssb.append(CIRCLED[num])
                ssb.setSpan(
                    android.text.style.ForegroundColorSpan(positionColors[posIndex]),
                    charStart, ssb.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                ssb.setSpan(
                    android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    charStart, ssb.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // 圆圈数字相对字号略大
                ssb.setSpan(
                    android.text.style.RelativeSizeSpan(1.15f),
                    charStart, ssb.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        // Replaces the whole label text on each call.
        tvRecommend.text = ssb

    }
    
    /**
     * 设置显示参数
     * 关键改进：通过调整行高来控制显示期数
     */
    fun setupDisplay(allData: List<FC3DItem>) {
        // Both values are set by the global layout listener, which is why this method is only
        // called from that listener or once it has run.
        val screenW = realContentWidth
        val screenH = realContentHeight
        // Converts the dp fallbacks and limits below to pixels.
        val density = resources.displayMetrics.density
        
        //--1. 安全地计算 banner 区域高度-----------------------
        val config = getDisplayConfig()
        //--半屏模式：横幅占内容高度的 35%
        val bannerHeight = if (config.screenMode  == "half") (realContentHeight * 0.35f).toInt() else 0

        //--2. 计算标题栏高度---------------------
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // A bar that has not been laid out yet reports height 0, so 50dp is used instead. The
        // fancy bar falls back to 56dp.
        val titleHeight = if (titleBar.visibility  != View.GONE) {
            if (titleBar.height  > 0) titleBar.height else (50 * density).toInt()
        } else if (fancyTitleBar != null && fancyTitleBar.visibility  == View.VISIBLE) {
            if (fancyTitleBar.height  > 0) fancyTitleBar.height else (56 * density).toInt()
        } else 0
        
        //--3. 计算 footer 高度---------------
        val footerHeight = findViewById<View>(R.id.footerBar).let {
            // The footer falls back to 44dp when it has no height yet.
            if (it.height  > 0) it.height else (44 * density).toInt()
        }

        // The rows share this remainder. At density 2, half mode gives 1040 − 364 (banner) − 100
        // (title) − 88 (footer) = 488px.
        val actualScreenH = screenH - bannerHeight - titleHeight - footerHeight

        //--4. 计算数据行数----------------
        //--总行数 = HEADER_ROWS(4) + displayRows，dataRows = total - 4 = displayRows
        val minRowHeightPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Takes the configured row count, the free height and a 26dp minimum row height, with 4
        // non-data rows and a cap of 40.
        val maxPossibleRows = resolveMaxDataRows(
            displayRows    = config.displayRows,
            availableH     = actualScreenH,
            minRowHeightPx = minRowHeightPx,
            headerRows     = 4,
            maxDisplayRows = MAX_DISPLAY_ROWS
        )
        // At least one row is always planned, even when allData is empty.
        val dataRows = minOf(allData.size, maxPossibleRows).coerceAtLeast(1)
        // Keeps the newest rows, because the data is ordered oldest to newest.
        val finalData = allData.takeLast(dataRows)

        //--5. 计算行高----------------
        // ✅ 用“整除 + 余数到表头”的方式做行高布局：数据区严格填满，表头与数据合计=总行数
        val totalRows = dataRows + 4                       // 4=两行合并表头 + 2行遗漏
        // Every row has the same height, and the leftover pixels go to the header. For example,
        // 488px over 12 data rows plus 4 gives 30px rows and 8px left over.
        val baseRowH = actualScreenH / totalRows
        val remainder = actualScreenH - baseRowH * totalRows

        //--6. 计算列宽：保留期号列，其余按权重分配----------------
        val issueColW = (screenW * 0.035f)             // 基准占比，不完全固定
            .toInt()
            .coerceIn((18 * density).toInt(), (50 * density).toInt())  // 最窄18dp，最宽50dp
        // The issue column is 3.5% of the width, clamped to 18–50dp. At width 1920 and density 2
        // it is 67px, which leaves 1853px for the grid.
        val gridW     = screenW - issueColW
        val cellW     = gridW.toFloat() / TOTAL_WEIGHT  // 每单位权重对应的宽度

        // Text sizes follow the row height, so 30px rows give 21px data text and 19.5px header
        // text.
        val cellTextSize   = baseRowH * 0.7f           // 数据文字大小（放大）
        val headerTextSize = baseRowH * 0.65f  // 表头文字大小

        // （保留日志定位：打印填满计算结果）
        Log.d(TAG, "screen=${screenW}x$screenH availH=$actualScreenH rows=$totalRows " + "rowH=$baseRowH issueW=$issueColW cellW=$cellW")

        // The header takes two rows plus the remainder, keeping the data rows at exactly baseRowH.
        createHeader(headerTextSize, cellW, issueColW, baseRowH, remainder)
        
        // 创建Adapter和数据
        val hotCold = calculateHotCold(finalData)
        
        // ✅ 传递 cellW 给适配器
        val adapter = FC3DAdapter(
            data                    = finalData,
            hotCold                 = hotCold,
            cellTextSizePx          = cellTextSize,
            cellWidthPx             = cellW,
            rowHeightPx             = baseRowH,
            issueColumnWidthPx      = issueColW,
            showMissCount           = config.showMissCount
        ) { lineView.invalidate() }
        // Setting a new adapter replaces the old rows. The adapter's callback redraws the line
        // layer whenever it asks.
        recyclerView.adapter = adapter
        
        // 应用期数配置
        //--同时调整 recyclerView 与 lineView 的 layoutParams 高度，使连线层与数据区对齐
        val dataFrameH = (dataRows + 2) * baseRowH
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            // Weight is set to 0 so the fixed height overrides any weight in the layout.
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                height = dataFrameH
                weight = 0.0f
            }
        }
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = dataFrameH
        }
        // The line layer covers only the data rows, so lines stay within the draw rows.
        lineView.layoutParams = (lineView.layoutParams as FrameLayout.LayoutParams).apply {
            height = baseRowH * dataRows
        }
        
        // 先滚动到底部，再设置连线数据并绘制
        recyclerView.post {
            // 先滚动到底部
            recyclerView.scrollToPosition(finalData.size - 1)
            // 等待滚动完成后再设置数据和绘制线条
            recyclerView.post {
                // The second post runs after the scroll has been laid out, so the lines are
                // computed from the final row positions.
                lineView.setData(finalData)
                lineView.invalidate()
            }
        }
        // ✅ 渲染完成，隐藏蒙层
        hideLoading()

        // Logs the final row count and row height for checking the fit.
        Log.d(TAG, "✅ setupDisplay 完成: 数据${dataRows}行, 行高${baseRowH}px, " + "遗漏=${config.showMissCount}")
    }
    
    /**
     * 创建组合表头（期号列占两行高，跟随数据区首列宽度）
     */
    private fun createHeader(textSize: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // 两行合并：2×rowH + remainder（余数高度整体加到表头）
        val headerH = rowH * 2 + remainder
        findViewById<LinearLayout>(R.id.headerContainer).apply {
            layoutParams.height = headerH
            requestLayout()
        }

        val headerTextSize = textSize

        // ── 期号列：占两行高，宽度与数据区首列一致 ──
        findViewById<BorderTextView>(R.id.headerIssue).apply {
            // Uses the same width given to the adapter, so the issue column lines up with the
            // rows.
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueW
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            lp.weight = 0f
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            requestLayout()
        }

        // ── 中间数字区（权重 40）──
        findViewById<LinearLayout>(R.id.headerMiddle).apply {
            // A weight of 40 out of the 44 shared with the sum and span labels makes each header
            // digit cell cellW wide, matching the rows.
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = 40.0f
            requestLayout()
        }

        // ── 和值/跨度列设置高度（填满整个表头两行）──
        findViewById<BorderTextView>(R.id.headerSumLabel).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            // Index 4 selects the sum background in ZONE_BG_COLORS.
            val sumIndex = 4  // 和值背景色
            lp.width = 0
            lp.weight = SUM_WEIGHT
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            setBorderAndBackground(ZONE_BG_COLORS[sumIndex])
            requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerSpanLabel).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            // Index 5 selects the span background.
            val spanIndex = 5 // 跨度背景色
            lp.width = 0
            lp.weight = SPAN_WEIGHT
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            setBorderAndBackground(ZONE_BG_COLORS[spanIndex])
            requestLayout()
        }

        // ── 上行：高度 = rowH + 余数 ──
        findViewById<LinearLayout>(R.id.headerPositionRow).apply {
            // The upper row absorbs the remainder, so the digit row below stays exactly rowH and
            // lines up with the data cells.
            layoutParams.height = rowH + remainder
            requestLayout()
        }
        // ── 下行：0~9 共10个数字格，高度=1*rowH ──
        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            // The digit row is one row high, the same as every data row.
            layoutParams.height = rowH
            requestLayout()
        }

        // ✅ 按字符 "0" 的宽度横向缩放，使表头数字填满格宽
        //--cellW * 0.88f：留 6% 左右净空，不贴死格子线
        val targetCellW = cellW * 0.88f  // 数据格可视宽度目标
        val paint = android.graphics.Paint().apply { this.textSize = headerTextSize }
        val rawCharW    = paint.measureText("0")                       // 固有（未缩放）字符宽
        // Stretches or narrows the text horizontally by target width ÷ width of "0", limited to
        // 0.30–2.0. A 37px target with a 12px glyph would give 3.1, which is capped at 2.0.
        val uniformScX  = (targetCellW / rawCharW).coerceIn(0.30f, 2.0f)

        // ── 动态创建表头数字格，带 1px 边框 ──
        val indices = listOf(R.id.header1, R.id.header2, R.id.header3, R.id.headerZuXuan)
        // The order of these ids matches colour indices 0 to 3.
        indices.forEachIndexed { index, layoutId ->
            val layout = findViewById<LinearLayout>(layoutId)
            // Clearing the zone first keeps repeated setupDisplay calls from adding a second set
            // of ten cells.
            layout.removeAllViews()

            val textColor = ZONE_COLORS[index]
            val bgColor = ZONE_BG_COLORS[index]
            val strokeW = 1
            val strokeColor = android.graphics.Color.parseColor("#CCCCCC")
            val labelBg = android.graphics.Color.parseColor("#333333")

            // Each cell gets its own drawable, so borders and layers are never shared between
            // views.
            for (i in 0..9) {
                val isZero = (i == 0)
                val drawable = android.graphics.drawable.GradientDrawable().apply {
                    setColor(bgColor)
                    setStroke(strokeW, strokeColor)  // 1px 边框
                }
                // Digits 1 to 9 use the plain bordered background.
                val finalDrawable = if (!isZero) {
                    drawable  // 直接使用带边框的背景
                } else {
                    // 0 号：底层深色，上层左侧内缩 1px，形成左侧深色分隔线
                    val inner = GradientDrawable().apply { setColor(labelBg) }
                    // The dark bottom layer fills the cell, and the bordered layer is inset 1px on
                    // the left, leaving a dark line at the start of each zone.
                    LayerDrawable(arrayOf(inner, drawable)).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, strokeW, 0, 0, 0)
                    }
                }
                // Each cell has weight 1, splitting its zone into ten equal parts.
                val tv = BorderTextView(this).apply {
                    layoutParams    = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
                    text            = i.toString()
                    setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, headerTextSize)
                    this.setTextColor(textColor)
                    gravity         = android.view.Gravity.CENTER
                    maxLines        = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background  = finalDrawable
                    textScaleX  = uniformScX
                }
                layout.addView(tv)
            }
        }
    }
    
    /**
     * 热冷号统计结果
     */
    data class HotColdNumbers(
        val hotPos: Array<IntArray>,
        val coldPos: Array<IntArray>,
        val hotZuXuan: IntArray,
        val coldZuXuan: IntArray,
        val hotSum: Int,
        val coldSum: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )
    
    /**
     * Every result comes from the rows passed in, which setupDisplay has already cut to the
     * displayed rows.
     */
    private fun calculateHotCold(data: List<FC3DItem>): HotColdNumbers {
        val displayData = data
        
        // 热冷号统计
        val positionFrequency = Array(3) { IntArray(10) }
        /**
         * −1 marks a digit that never appears at that position.
         */
        val positionLastAppear = Array(3) { IntArray(10) { -1 } }
        val zuXuanFrequency = IntArray(10)
        val zuXuanLastAppear = IntArray(10) { -1 }
        /**
         * Three digits sum to 0..27, giving 28 slots. Out-of-range sums and spans are clamped into
         * the end slots.
         */
        val sumFrequency = IntArray(28)
        val spanFrequency = IntArray(10)
        
        displayData.forEachIndexed { index, item ->
            item.nums.forEachIndexed { posIndex, num ->
                if (num in 0..9 && posIndex < 3) {
                    positionFrequency[posIndex][num]++
                    positionLastAppear[posIndex][num] = index
                }
            }
            // The set removes repeats, so a pair counts once in the group frequency.
            item.nums.toSet().forEach { num ->
                if (num in 0..9) {
                    zuXuanFrequency[num]++
                    zuXuanLastAppear[num] = index
                }
            }
            val sum = item.nums.sum()
            sumFrequency[sum.coerceIn(0, 27)]++
            val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            spanFrequency[span.coerceIn(0, 9)]++
        }
        
        /**
         * For empty data this is −1, but every last-appearance value then stays −1, so the miss is
         * 0.
         */
        val lastRowIndex = displayData.size - 1
        val coldPos = Array(3) { posIndex ->
            IntArray(10) { num ->
                if (positionLastAppear[posIndex][num] == -1) {
                    // A digit never seen gets a miss equal to the row count.
                    displayData.size
                } else {
                    // With 20 rows and the last appearance at index 15, the miss is 4.
                    lastRowIndex - positionLastAppear[posIndex][num]
                }
            }
        }
        val coldZuXuan = IntArray(10) { num ->
            if (zuXuanLastAppear[num] == -1) {
                displayData.size
            } else {
                lastRowIndex - zuXuanLastAppear[num]
            }
        }
        
        /**
         * Ties go to the first value checked, so the lowest sum or span wins for both hot and
         * cold.
         */
        val hotSum = (0..27).maxByOrNull { sumFrequency[it] } ?: 0
        val coldSum = (0..27).minByOrNull { sumFrequency[it] } ?: 0
        val hotSpan = (0..9).maxByOrNull { spanFrequency[it] } ?: 0
        val coldSpan = (0..9).minByOrNull { spanFrequency[it] } ?: 0
        
        return HotColdNumbers(
            hotPos = positionFrequency,
            coldPos = coldPos,
            hotZuXuan = zuXuanFrequency,
            coldZuXuan = coldZuXuan,
            hotSum = hotSum,
            coldSum = coldSum,
            hotSpan = hotSpan,
            coldSpan = coldSpan
        )
    }
    
    /**
     * The dialog cannot be dismissed. Its only button closes the screen. runOnUiThread allows it
     * to be called from a background thread.
     */
    private fun showLicenseDialog(expireTime: String?) {
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("授权已过期")
                .setMessage("设备码: ${DeviceUtil.getDeviceCode(this)}\n到期: ${expireTime ?: "未知"}\n\n请联系管理员")
                .setCancelable(false)
                .setPositiveButton("退出") { _, _ -> finish() }
                .show()
        }
    }

    // ── 启动蒙层控制 ─────────────────────────────────────────────────────────

    fun showLoading(hint: String = "数据加载中…") {
        // Makes the overlay visible and sets its hint text. Does nothing if the overlay is not
        // bound.
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        // Fades out over 300ms, then sets the overlay to GONE and restores full alpha so a later
        // showLoading is not invisible.
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = android.view.View.GONE
                overlay.alpha = 1f  // 重置 alpha，防止再次 show 时透明
            }
            .start()
    }

}
