/*
 * Setters only store values and do not redraw. refresh invalidates, and onDraw then reads every
 * field at once, so all of a row's values must be set first. The line joins because each row knows
 * its neighbours' hit indexes. Each row draws from its own circle to the shared midpoint on its
 * top or bottom edge.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * One row of a KL8 sum section (12 sum intervals or 10 sum tails): equal cells with 1 px grid
 * lines, the hit cell filled as a circle with its value in white bold, the other cells' texts (miss
 * counts) in light grey when shown, and the trend line from the hit cell to the row edges halfway
 * towards the hit cells of the rows above and below, so consecutive rows join into one line.
 * The adapters call every setter and then [refresh].
 */
class TrendSectionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var columnCount = 10
    /**
     * -1, or any index outside 0 until columnCount, means no hit: no circle, no line and no white
     * text.
     */
    private var highlighted = -1
    /**
     * A neighbour index out of range drops only that half of the line.
     */
    private var prevHighlighted = -1
    private var nextHighlighted = -1
    private var highlightColor = Color.RED
    private var lineColor = Color.RED
    private var textSizePx = 12f
    private var showMiss = false
    private var displayTexts: Array<String> = emptyArray()

    private val gridPaint = Paint().apply { color = Color.parseColor("#CCCCCC"); strokeWidth = 1f; style = Paint.Style.STROKE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2f }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    init {
        setWillNotDraw(false)
    }

    /**
     * At least 1, so the cell width in onDraw never comes from a division by zero.
     */
    fun setColumnCount(count: Int) { columnCount = count.coerceAtLeast(1) }
    fun setHighlightedIndex(index: Int) { highlighted = index }
    fun setPrevHighlightedIndex(index: Int) { prevHighlighted = index }
    fun setNextHighlightedIndex(index: Int) { nextHighlighted = index }
    fun setHighlightColor(color: Int) { highlightColor = color }
    fun setLineColor(color: Int) { lineColor = color }
    fun setTextSizePx(px: Float) { textSizePx = px }
    fun setShowMiss(show: Boolean) { showMiss = show }
    fun setDisplayTexts(texts: Array<String>) { displayTexts = texts }
    fun refresh() = invalidate()

    /** The text shown in cell [index]: the value in the hit cell, else the miss count when shown, else "". */
    fun shownText(index: Int): String =
        displayTexts.getOrNull(index)?.takeIf { index == highlighted || showMiss }.orEmpty()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val cellW = w / columnCount
        fun cx(i: Int) = (i + 0.5f) * cellW
        // Draws columnCount + 1 vertical lines, so both outer edges are drawn.
        for (i in 0..columnCount) canvas.drawLine(i * cellW, 0f, i * cellW, h, gridPaint)
        canvas.drawLine(0f, 0f, w, 0f, gridPaint); canvas.drawLine(0f, h, w, h, gridPaint)

        val hit = highlighted in 0 until columnCount
        if (hit) {
            linePaint.color = lineColor
            // With width 300 and 10 columns, cellW is 30. Hit 2 has centre 75 and the previous hit
            // 6 has centre 195, so this segment ends at (135, 0). The row above, with hit 6 and
            // next 2, ends its segment at that same x on its bottom edge.
            if (prevHighlighted in 0 until columnCount) canvas.drawLine(cx(highlighted), h / 2, (cx(highlighted) + cx(prevHighlighted)) / 2, 0f, linePaint)
            if (nextHighlighted in 0 until columnCount) canvas.drawLine(cx(highlighted), h / 2, (cx(highlighted) + cx(nextHighlighted)) / 2, h, linePaint)
            fillPaint.color = highlightColor
            // Drawn after the lines so it covers their start, and before the text so the value
            // shows on top. The radius is 90% of half the smaller of cell width and height.
            canvas.drawCircle(cx(highlighted), h / 2, minOf(cellW, h) / 2 * 0.9f, fillPaint)
        }
        textPaint.textSize = textSizePx
        // Ascent is negative, so this centres the ascent-to-descent span on the middle of the row.
        val baseline = h / 2 - (textPaint.descent() + textPaint.ascent()) / 2
        for (i in 0 until columnCount) {
            val text = shownText(i)
            if (text.isEmpty()) continue
            val isHit = hit && i == highlighted
            textPaint.color = if (isHit) Color.WHITE else Color.parseColor("#CCCCCC")
            textPaint.typeface = if (isHit) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // Wide texts (a 4-digit sum in a narrow cell) are squeezed to fit the cell.
            textPaint.textScaleX = 1f
            val tw = textPaint.measureText(text)
            // With cellW 30 the limit is 27 px, so a 36 px text is drawn at scale 0.75. The scale
            // is reset above because the paint is shared across cells.
            if (tw > cellW * 0.9f) textPaint.textScaleX = cellW * 0.9f / tw
            canvas.drawText(text, cx(i), baseline, textPaint)
        }
    }
}
