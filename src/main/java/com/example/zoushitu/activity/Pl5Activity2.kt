/*
 * Shows a PL5 trend chart whose row heights, column widths and text sizes are computed from the
 * measured content area, so the chosen number of draws fits on one screen without scrolling.
 * onCreate checks the local license and links a non-scrolling RecyclerView to a Pl5LineView
 * overlay and a bottom bar. It then applies the display settings and starts loadData. A one-shot
 * layout listener records the content size. Until it fires, loadData parks sorted draws in
 * pendingData; after that, setupDisplay runs directly. loadData shows the file cache first, then
 * fetches, caches and redraws changed data, and schedules an auto-refresh that runs loadData
 * again.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.Pl5Adapter2
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl5BottomBarHelper
import com.example.zoushitu.view.Pl5LineView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Pl5Activity2 : BaseLotteryActivity() {

  /**
   * Also names the cache file cache_pl5.json, which loadData reads and writes.
   */
  override val lotteryKey: String = "pl5"

  private val handler = Handler(Looper.getMainLooper())

  companion object {
    private const val TAG          = "Pl5Activity2"
    private const val LOTTERY_KEY  = "pl5"
    // Upper bound passed to resolveMaxDataRows together with the configured displayRows.
    private const val MAX_DISPLAY_ROWS = 40

    // 每行最小高度（dp）
    private const val MIN_ROW_HEIGHT_DP = 26

    // 各位置的数字颜色
    val POSITION_COLORS = arrayOf(
      Color.parseColor("#D32F2F"),
      Color.parseColor("#1976D2"),
      Color.parseColor("#388E3C"),
      Color.parseColor("#F57C00"),
      Color.parseColor("#7B1FA2")
    )

    // 位置背景色 - 白/浅蓝交替
    val POSITION_BG_COLORS = arrayOf(
      Color.parseColor("#FFFFFF"),
      Color.parseColor("#E3F2FD"),
      Color.parseColor("#FFFFFF"),
      Color.parseColor("#E3F2FD"),
      Color.parseColor("#FFFFFF")
    )


  }

  private var tvTime: TextView? = null
  private var loadingOverlay: FrameLayout? = null
  private var tvLoadingHint: TextView? = null
  /**
   * Holds sorted draws that arrive before the first measured layout. The layout listener draws
   * them once and clears the field. A later arrival before measurement replaces an earlier one, so
   * the newest list wins.
   */
  private var pendingData: List<PlData>? = null
  /**
   * These three fields are set together by the layout listener. setupDisplay sizes everything from
   * realContentWidth and realContentHeight, so it must not run while they are still 0.
   */
  private var isLayoutMeasured = false
  private var realContentWidth  = 0
  private var realContentHeight = 0
  private var bannerImgs: List<String>? = null


  private var bottomBarHelper: Pl5BottomBarHelper? = null

  private lateinit var tvDate: TextView
  private var titleBar: View? = null
  private lateinit var recyclerView: RecyclerView
  private lateinit var lineView: Pl5LineView

  // ── 列宽网格缓存 ──
  private var cachedCellW: Float = 0f
  private var cachedCellTextPx: Float = 0f
  private var cachedIssueColW: Int = 0
  private var cachedLotteryNumTotalW: Int = 0
  private var cachedSumSpanColW: Int = 0
  private var cachedRowH: Int = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps the screen on. applyDisplayConfig clears the fullscreen flag again in half-screen
    // mode.
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Without an active local license, the activity finishes before any layout is inflated.
    if (!checkAuth()) { finish(); return }

    setContentView(R.layout.activity_pl5_trend2)
    setupQrOverlay()

    loadingOverlay = findViewById(R.id.loadingOverlay)
    tvLoadingHint  = findViewById(R.id.tvLoadingHint)


    titleBar         = findViewById<View>(R.id.titleBar)
    tvDate           = findViewById(R.id.tvDate)
    tvTime           = findViewById(R.id.tvTime)
    recyclerView     = findViewById(R.id.recyclerView)
    lineView         = findViewById(R.id.lineView)
    // Rows are sized to fit the area, so user scrolling is off. The only scrolling is
    // setupDisplay's programmatic jump to the newest row.
    recyclerView.layoutManager = object : LinearLayoutManager(this) {
      override fun canScrollVertically() = false
    }
    recyclerView.setHasFixedSize(true)
    recyclerView.itemAnimator = null

    lineView.setRecyclerView(recyclerView)
    // The overlay is given the list and redrawn on every scroll, so its lines follow the rows
    // beneath it.
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        lineView.invalidate()
      }
    })

    // ── 底部条 Helper ──
    bottomBarHelper = Pl5BottomBarHelper(this, findViewById(R.id.footerBar), this)

    // 应用显示配置
    applyDisplayConfig()

    val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
    // Ignores layout passes where width or height is 0. On the first nonzero pass the listener
    // removes itself, so later size changes are not picked up.
    contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        if (w > 0 && h > 0) {
          contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
          realContentWidth  = w
          realContentHeight = h
          isLayoutMeasured  = true
          // Draws data that loaded before measurement. The banner is configured after this, so it
          // uses the measured height.
          pendingData?.let { setupDisplay(it); pendingData = null }
          applyBannerConfig()  // 加载Banner配置
        }
      }
    })

    loadData()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops the bottom bar helper and cancels the auto-refresh, whose callback would otherwise run
    // loadData again.
    bottomBarHelper?.destroy()
    AutoRefreshHelper.cancel()
  }

  private fun checkAuth(): Boolean {
    val l = AuthManager.getLocalLicense(this)
    return l != null && l.status == "active"
  }

  /**
   * In half mode the banner takes a fixed 35% of the measured content height with weight 0, so
   * 1000px gives 350px. setupDisplay subtracts the same 35%, so the two factors must change
   * together. In any other mode the banner is hidden with zero height.
   */
  private fun applyBannerConfig() {
    val bannerFlipper = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return
    if (displayConfig.screenMode == "half") {
      val bannerHeight = (realContentHeight * 0.35f).toInt()
      val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
      lp.height = bannerHeight
      lp.weight = 0f
      bannerFlipper.layoutParams = lp
      bannerFlipper.visibility = View.VISIBLE
      Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
      // Images load here only if a fetch has already filled bannerImgs. Otherwise loadData loads
      // them after its fetch.
      if (!bannerImgs.isNullOrEmpty()) loadBannerImages(bannerFlipper)
    } else {
      bannerFlipper.visibility = View.GONE
      val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
      lp.height = 0; lp.weight = 0f
      bannerFlipper.layoutParams = lp
    }
  }

  /**
   * With no URLs, one dark placeholder is added, and only if the flipper is empty. With URLs, the
   * flipper is rebuilt with one Glide-loaded, center-cropped ImageView per URL.
   */
  private fun loadBannerImages(flipper: ViewFlipper) {
    Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
    val imgs = bannerImgs
    if (imgs.isNullOrEmpty()) {
      if (flipper.childCount == 0) {
        val iv = ImageView(this)
        iv.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
        iv.layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        flipper.addView(iv)
      }
      return
    }
    // A flipper already showing these images is left alone, so reloads never duplicate them; a
    // placeholder or other images are replaced.
    if (flipper.tag == imgs) {
      Log.d(TAG, "Banner已加载，跳过")
      return
    }
    flipper.stopFlipping()
    flipper.removeAllViews()
    // The list is stored as the tag, so the next call can compare against it.
    flipper.tag = imgs

    imgs.forEach { url ->
      val imageView = ImageView(this)
      imageView.scaleType = ImageView.ScaleType.CENTER_CROP
      imageView.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
      )
      flipper.addView(imageView)

      com.bumptech.glide.Glide.with(this)
        .load(url)
        .placeholder(android.R.color.black)
        .error(android.R.color.darker_gray)
        .into(imageView)

      Log.d(TAG, "Glide加载图片: $url")
    }

    // A single image stays still. Two or more fade in turn every 4000 ms.
    if (flipper.childCount > 1) {
      flipper.setInAnimation(this, android.R.anim.fade_in)
      flipper.setOutAnimation(this, android.R.anim.fade_out)
      flipper.setFlipInterval(4000)
      flipper.startFlipping()
      Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
    }
  }

  /**
   * Fades the overlay out over 300 ms, then hides it and restores full alpha. This matters because
   * showLoading only sets VISIBLE, so the overlay would otherwise reappear transparent.
   */
  private fun hideLoading() {
    loadingOverlay?.let { overlay ->
      overlay.animate().alpha(0f).setDuration(300).withEndAction {
        overlay.visibility = View.GONE
        overlay.alpha = 1f
      }.start()
    }
  }

  /** 应用显示配置（titleStyle、screenMode、showRecommend、showMissCount）*/
  private fun applyDisplayConfig() {
    // titleStyle selects one of three layouts: fancy, none, or the normal bar for any other value.
    // The matching clock is started into clockJob, and none starts no clock. setupDisplay reads
    // these visibilities to compute the title height, so this must run first.
    val normalTitleBar = findViewById<View?>(R.id.titleBar)
    val fancyTitleBar  = findViewById<View?>(R.id.fancyTitleBar)

    val titleStyle = displayConfig.titleStyle
    if (titleStyle == "fancy") {
      normalTitleBar?.visibility = View.GONE
      fancyTitleBar?.visibility  = View.VISIBLE
      // 更新样式类型显示
      findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式2"
      // 启动花式标题（日期+时间）
      clockJob = ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan))
    } else if (titleStyle == "none") {
      normalTitleBar?.visibility = View.GONE
      fancyTitleBar?.visibility  = View.GONE
    } else {
      normalTitleBar?.visibility = View.VISIBLE
      fancyTitleBar?.visibility  = View.GONE
      // 启动普通标题（日期+时间）
      clockJob = ClockTextHelper.start(this, tvDate)
    }

    // ── 屏幕模式：全屏/半屏 ──
    if (displayConfig.screenMode == "half") {
      // Half mode brings back the status bar, undoing the flag set in onCreate.
      window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      Log.d(TAG, "  屏幕模式: 半屏")
    } else {
      window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      Log.d(TAG, "  屏幕模式: 全屏")
    }

    // ── 推荐奖号 ──
    val tvRecommendLabel = findViewById<TextView?>(R.id.tvRecommendLabel)
    if (tvRecommendLabel != null) {
      if (displayConfig.showRecommend) {
        tvRecommendLabel.visibility = View.VISIBLE
        Log.d(TAG, "  推荐奖号: 显示")
      } else {
        tvRecommendLabel.visibility = View.GONE
        Log.d(TAG, "  推荐奖号: 隐藏")
      }
    }

    Log.d(TAG, "  显示期数: ${if (displayConfig.displayRows == 0) "自适配" else "${displayConfig.displayRows}期"}")
    Log.d(TAG, "  显示遗漏: ${displayConfig.showMissCount}")
  }

  /**
   * Runs in lifecycleScope, so it stops with the activity. It has two phases, cache and then
   * network. A missing or unparsable cache file yields null and is not treated as an error.
   */
  private fun loadData() {
    lifecycleScope.launch {
      val gson = Gson()
      val cacheKey = lotteryKey

      val cached = withContext(Dispatchers.IO) {
        try {
          openFileInput("cache_$cacheKey.json").bufferedReader().readText().let {
            gson.fromJson<List<PlData>>(it, object : TypeToken<List<PlData>>() {}.type)
          }
        } catch (_: Exception) { null }
      }

      if (cached != null) {
        // Sorting ascending by issueNo puts the newest draws last, which is what takeLast in
        // setupDisplay keeps.
        val sorted = cached.sortedBy { it.issueNo }
        if (sorted.isEmpty()) {
          hideLoading()
        } else {
          // Adds the placeholder, or banners from an earlier fetch, when the flipper is still
          // empty.
          if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
            if (flipper != null && flipper.childCount == 0) {
              loadBannerImages(flipper)
            }
          }
          if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
          // Each refresh shows the overlay and repeats the whole load, starting from the cache.
          AutoRefreshHelper.schedule(this@Pl5Activity2, AutoRefreshHelper.LotteryType.PL) {
            showLoading("开奖数据更新中…"); loadData()
          }
        }
      }

      try {
        val fresh = withContext(Dispatchers.IO) {
          val deviceCode = DeviceUtil.getDeviceCode(this@Pl5Activity2)
          val response = LotteryApi.getPlCompat(deviceCode, "pl", 50)
          try {
            // The banner URL list is read by reflection from a field named imgs. If the field is
            // missing or its value is not a List, bannerImgs becomes null and the banner falls
            // back to the placeholder.
            val imgsField = response.javaClass.getDeclaredField("imgs")
            imgsField.isAccessible = true
            bannerImgs = imgsField.get(response) as? List<String>
          } catch (_: Exception) { bannerImgs = null }
          response.list
        }
        // The fresh list overwrites the cache before it is shown, so the next start can display it
        // at once.
        withContext(Dispatchers.IO) {
          openFileOutput("cache_$cacheKey.json", MODE_PRIVATE).bufferedWriter()
            .use { it.write(gson.toJson(fresh)) }
        }
        // The fetched banners load whether or not the list changed.
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
          val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
          if (flipper != null) {
            loadBannerImages(flipper)
          }
        }
        // Redraws only when the fetched list differs from the cached one, which avoids a second
        // full rebuild. On a first run cached is null, so the fetched list is always drawn.
        if (fresh != cached) {
          val sorted = fresh.sortedBy { it.issueNo }
          if (sorted.isEmpty()) { hideLoading() } else {
            if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
            AutoRefreshHelper.schedule(this@Pl5Activity2, AutoRefreshHelper.LotteryType.PL) {
              showLoading("开奖数据更新中…"); loadData()
            }
          }
        }
      } catch (e: Exception) {
        // If a cached chart is already shown, a failed fetch or cache write is silent and that
        // chart stays. Only a start without cache shows the error toast.
        if (cached == null) {
          hideLoading()
          Toast.makeText(this@Pl5Activity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
      }
    }
  }

  /**
   * Public so the refresh callback can call it. The overlay stays visible until setupDisplay, or
   * an empty result, calls hideLoading.
   */
  fun showLoading(hint: String = "数据加载中…") {
    loadingOverlay?.visibility = View.VISIBLE
    tvLoadingHint?.text = hint
  }

  /**
   * Splits the available height into 4 fixed rows plus the data rows. The header gets two rows
   * plus the integer remainder, and the data frame gets the rest. For example, availH 848 with 30
   * draws gives totalRows 34, rowH 848/34 = 24 and remainder 848 - 816 = 32. That makes the header
   * 2·24 + 32 = 80 and the data frame 24·32 = 768, which add up to exactly 848.
   */
  private fun setupDisplay(allData: List<PlData>) {
    val density = resources.displayMetrics.density
    val screenW = realContentWidth
    val screenH = realContentHeight

    val titleH = run {
      val normalTitle = findViewById<View?>(R.id.titleBar)
      val fancyTitle = findViewById<View?>(R.id.fancyTitleBar)
      when {
        // The normal bar counts whenever it is not GONE, so the fancy bar is checked only when the
        // normal one is hidden. Each uses its measured height, or 50dp or 56dp if it has not been
        // laid out yet.
        normalTitle?.visibility != View.GONE -> if (normalTitle!!.height > 0) normalTitle.height else (50 * density).toInt()
        fancyTitle?.visibility == View.VISIBLE -> if (fancyTitle!!.height > 0) fancyTitle.height else (56 * density).toInt()
        else -> 0
      }
    }

    val footerH = findViewById<View>(R.id.footerBar).let {
      if (it.height > 0) it.height else (66 * density).toInt()
    }

    // Banner高度计算（半屏模式时Banner占35%）
    val bannerH = if (displayConfig.screenMode == "half") {
      (realContentHeight * 0.35f).toInt()
    } else {
      0
    }

    val fixedRows   = 4
    val availH      = screenH - bannerH - titleH - footerH  // 扣除Banner高度
    val minRowHPx   = (MIN_ROW_HEIGHT_DP * density).toInt()
    val maxDataRows = resolveMaxDataRows(
      displayConfig.displayRows,
      availH,
      minRowHPx,
      fixedRows,
      MAX_DISPLAY_ROWS
    )
    // At least one row is kept even if the limit resolves to 0. This keeps totalRows at 5 or more.
    val dataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
    val displayData = allData.takeLast(dataCount)

    val totalRows = fixedRows + dataCount
    val rowH      = availH / totalRows
    val remainder = availH - rowH * totalRows

    // Column widths scale with the content width. At 1920px and density 2: the issue column is
    // 76px (clamped to 20–60dp, here 40–120px), sum and span are 57 each, and the lottery numbers
    // take 159. That leaves 1571px for 50 cells (5 positions × 10 digits), about 31.4px each.
    val issueColW        = (screenW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
    val sumSpanColW      = (screenW * 0.03f).toInt()
    val lotteryNumTotalW = (sumSpanColW * 2.8f).toInt()
    val gridW            = screenW - issueColW - lotteryNumTotalW - sumSpanColW * 2
    val cellW            = gridW / 50f

    val cellTextPx   = rowH * 0.88f
    // Text sizes follow the row height, so rowH 24 gives 21.12px cell text and 16.8px header text.
    val headerTextPx = rowH * 0.7f

    // 保存列宽网格到缓存
    cachedIssueColW        = issueColW
    cachedSumSpanColW      = sumSpanColW
    cachedLotteryNumTotalW = lotteryNumTotalW
    cachedCellW            = cellW
    cachedCellTextPx       = cellTextPx
    cachedRowH             = rowH

    createHeader(headerTextPx, cellW, issueColW, lotteryNumTotalW, sumSpanColW, rowH, remainder)

    val hotColdNumbers = calculateHotCold(displayData)

    recyclerView.adapter = Pl5Adapter2(
      displayData,
      hotColdNumbers.hotDigits,
      hotColdNumbers.coldDigits,
      cellTextPx,
      cellW,
      rowH,
      issueColW,
      lotteryNumTotalW,
      sumSpanColW,
      displayConfig.showMissCount,
      { lineView.invalidate() }
    )

    // The data frame holds dataCount + 2 rows, while the line overlay covers only the dataCount
    // draw rows.
    val dataFrameH = rowH * (dataCount + 2)
    val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
    (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
      height = dataFrameH; weight = 0f; dataFrame.layoutParams = this
    }
    (recyclerView.layoutParams as FrameLayout.LayoutParams).height = dataFrameH
    (lineView.layoutParams as FrameLayout.LayoutParams).height     = rowH * dataCount

    // Scrolls to the newest draw once the adapter is attached. The overlay gets its data in a
    // later posted step, so it draws against the already scrolled rows.
    recyclerView.post {
      recyclerView.scrollToPosition(displayData.size - 1)
      recyclerView.post { lineView.setData(displayData); lineView.invalidate() }
    }

    bottomBarHelper?.setup(displayData, rowH)

    hideLoading()
    Log.d(TAG, "✅ setupDisplay 完成: 数据${dataCount}行, 行高${rowH}px, 遗漏=${displayConfig.showMissCount}")
  }

  data class HotColdNumbers(val hotDigits: IntArray, val coldDigits: IntArray)

  /**
   * For each position, counts how often each digit appears and records the last index where it
   * appeared. Hot is the most frequent digit, with ties going to the most recent; cold is the
   * least frequent, with ties going to the one last seen earliest (unseen digits stay at -1). For
   * example, if 3 and 7 each appear 4 times, last at indexes 15 and 20, hot is 7. Each numbers
   * list needs at least five entries in the range 0–9, or indexing throws.
   */
  private fun calculateHotCold(data: List<PlData>): HotColdNumbers {
    val freq       = Array(5) { IntArray(10) }
    val lastAppear = Array(5) { IntArray(10) { -1 } }
    data.forEachIndexed { idx, d ->
      for (pos in 0 until 5) {
        val num = d.numbers[pos]
        freq[pos][num]++; lastAppear[pos][num] = idx
      }
    }
    /**
     * sortedWith is stable, so digits tied on both keys keep their 0..9 order and the lowest digit
     * is chosen.
     */
    val hotDigits  = IntArray(5) { pos -> (0..9).sortedWith(compareByDescending<Int>{ freq[pos][it] }.thenByDescending{ lastAppear[pos][it] }).first() }
    val coldDigits = IntArray(5) { pos -> (0..9).sortedWith(compareBy<Int>{ freq[pos][it] }.thenBy{ lastAppear[pos][it] }).first() }
    return HotColdNumbers(hotDigits, coldDigits)
  }

  /**
   * Sizes the fixed header columns to the widths the adapter uses and to a height of two rows plus
   * the remainder. It then rebuilds the digit cells for each position. removeAllViews stops
   * repeated setupDisplay calls from stacking cells.
   */
  private fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, lotteryNumW: Int, sumSpanW: Int, rowH: Int, remainder: Int) {
    val headerContainer   = findViewById<LinearLayout>(R.id.headerContainer)
    val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
    val headerNumberRow   = findViewById<LinearLayout>(R.id.headerNumberRow)
    val headerH = rowH * 2 + remainder

    val lineColor     = Color.parseColor("#CCCCCC")
    val lineColorDark = Color.parseColor("#333333")

    findViewById<TextView>(R.id.headerIssue)!!.apply {
      layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = issueW; weight = 0f; height = headerH }
      setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
    }

    findViewById<LinearLayout>(R.id.headerLotteryNums)!!.apply {
      layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = lotteryNumW; weight = 0f; height = headerH }
      (getChildAt(0) as? View)?.layoutParams = (getChildAt(0).layoutParams as LinearLayout.LayoutParams).apply { height = rowH + remainder }
    }

    findViewById<LinearLayout>(R.id.headerNumRow)!!.apply {
      layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { height = rowH }
    }
    fillHeaderNumRow(findViewById(R.id.headerNumRow), textSizePx, lineColor)

    findViewById<View>(R.id.headerSum)!!.apply {
      layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanW; weight = 0f; height = headerH }
      // The white layer is inset 1px on the left over a dark layer, which leaves a 1px dark line
      // on the left edge of the column.
      background = android.graphics.drawable.LayerDrawable(
        arrayOf(
          android.graphics.drawable.GradientDrawable().apply { setColor(lineColorDark) },
          android.graphics.drawable.GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, lineColor) }
        )
      ).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
    }
    findViewById<View>(R.id.headerSpan)!!.apply {
      layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanW; weight = 0f; height = headerH }
      background = android.graphics.drawable.LayerDrawable(
        arrayOf(
          android.graphics.drawable.GradientDrawable().apply { setColor(lineColorDark) },
          android.graphics.drawable.GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, lineColor) }
        )
      ).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
    }

    // 第1行：高度 rowH + remainder
    headerPositionRow.layoutParams = (headerPositionRow.layoutParams as LinearLayout.LayoutParams).apply {
      height = rowH + remainder
    }
    // 第2行：高度 rowH
    headerNumberRow.layoutParams = (headerNumberRow.layoutParams as LinearLayout.LayoutParams).apply {
      height = rowH
    }

    listOf(R.id.headerWan, R.id.headerQian, R.id.headerBai, R.id.headerShi, R.id.headerGe)
      .forEachIndexed { posIndex, containerId ->
        val container = findViewById<LinearLayout>(containerId)
        container.removeAllViews()
        val posColor = POSITION_COLORS[posIndex]
        val posBg    = POSITION_BG_COLORS[posIndex]

        // Adds ten equal-weight cells per position, labeled 0–9 and drawn in that position's text
        // and background colors.
        repeat(10) { digit ->
          val isFirstDigit = digit == 0
          container.addView(TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity      = Gravity.CENTER
            text         = digit.toString()
            setTextColor(posColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTypeface(null, Typeface.NORMAL)
            maxLines        = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // 每格1px灰色边框；每位第一格左侧加1px深色分隔线
            background = if (isFirstDigit) {
                android.graphics.drawable.LayerDrawable(arrayOf(
                    android.graphics.drawable.GradientDrawable().apply { setColor(lineColorDark) },
                    android.graphics.drawable.GradientDrawable().apply { setColor(posBg); setStroke(1, lineColor) }
                )).apply { setLayerInset(0,0,0,0,0); setLayerInset(1,1,0,0,0) }
            } else {
                android.graphics.drawable.GradientDrawable().apply { setColor(posBg); setStroke(1, lineColor) }
            }
          })
        }
      }

    // Fixes the header at its computed height, so together with the data frame it fills exactly
    // availH.
    headerContainer.layoutParams = (headerContainer.layoutParams as LinearLayout.LayoutParams).apply {
      height = headerH; weight = 0f
    }
  }


  /**
   * Rebuilds the five bold position labels 1–5 in the position colors. Old labels are cleared
   * first, so repeated calls never add duplicates.
   */
  private fun fillHeaderNumRow(headerNumRow: LinearLayout, textSizePx: Float, lineColor: Int) {
    headerNumRow.removeAllViews()
    arrayOf("1","2","3","4","5").forEachIndexed { i, label ->
      headerNumRow.addView(TextView(this).apply {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        text         = label
        gravity      = Gravity.CENTER
        setTextColor(POSITION_COLORS[i])
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        setTypeface(null, Typeface.BOLD)
        includeFontPadding = false
        setPadding(0,0,0,0)
        background = android.graphics.drawable.GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, lineColor) }
      })
    }
  }
}
