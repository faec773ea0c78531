/*
 * Orders FC3DData by issueNo in descending order, because the operands are swapped so higher issue
 * numbers come first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData

// ──────────────────────────────────────────────────────
// 页脚更新：按期号降序
// ──────────────────────────────────────────────────────

private class FooterIssueComparator : Comparator<FC3DData> {
    override fun compare(a: FC3DData, b: FC3DData): Int = b.issueNo compareTo a.issueNo
}
