/*
 * Keeps a fixed, read-only registry of the chart styles for each lottery or sports game, and lets
 * callers look a game up by its short key. Each game entry holds a display name, an icon string
 * and an ordered list of style entries, and each style entry ties a style id and label to the
 * Activity class that draws that chart. `get` is a plain map lookup, so an unknown key gives null
 * rather than an error. `defaultStyle` is always the first item in a game's style list, and
 * `hasMultiStyle` is true only when that list has more than one item. `defaultStyle` calls
 * `first()`, which throws on an empty list, so every game entry must keep at least one style.
 */
package com.example.zoushitu.config

import com.example.zoushitu.activity.BasketballActivity
import com.example.zoushitu.activity.DltActivity
import com.example.zoushitu.activity.DltActivity10
import com.example.zoushitu.activity.DltActivity2
import com.example.zoushitu.activity.DltActivity3
import com.example.zoushitu.activity.DltActivity4
import com.example.zoushitu.activity.DltActivity5
import com.example.zoushitu.activity.DltActivity6
import com.example.zoushitu.activity.DltActivity7
import com.example.zoushitu.activity.DltActivity8
import com.example.zoushitu.activity.DltActivity9
import com.example.zoushitu.activity.FC3DActivity
import com.example.zoushitu.activity.FC3DStyle2Activity
import com.example.zoushitu.activity.FC3DStyle3Activity
import com.example.zoushitu.activity.FC3DStyle4Activity
import com.example.zoushitu.activity.FC3DStyle5Activity
import com.example.zoushitu.activity.FootballActivity
import com.example.zoushitu.activity.GoalsActivity
import com.example.zoushitu.activity.KL8Activity
import com.example.zoushitu.activity.KL8Activity2
import com.example.zoushitu.activity.KL8Activity3
import com.example.zoushitu.activity.KL8Activity4
import com.example.zoushitu.activity.KL8Activity5
import com.example.zoushitu.activity.Pl35Activity
import com.example.zoushitu.activity.Pl35Activity2
import com.example.zoushitu.activity.Pl35Style3Activity
import com.example.zoushitu.activity.Pl35Style4Activity
import com.example.zoushitu.activity.Pl35Style5Activity
import com.example.zoushitu.activity.Pl35Style6Activity
import com.example.zoushitu.activity.Pl35Style7Activity
import com.example.zoushitu.activity.Pl3Activity
import com.example.zoushitu.activity.Pl3Activity2
import com.example.zoushitu.activity.Pl3Style3Activity
import com.example.zoushitu.activity.Pl3Style4Activity
import com.example.zoushitu.activity.Pl3Style5Activity
import com.example.zoushitu.activity.Pl5Activity
import com.example.zoushitu.activity.Pl5Activity2
import com.example.zoushitu.activity.Pl5Activity3
import com.example.zoushitu.activity.Pl5Activity4
import com.example.zoushitu.activity.Pl5Activity5
import com.example.zoushitu.activity.QLCActivity
import com.example.zoushitu.activity.QLCActivity2
import com.example.zoushitu.activity.QLCActivity3
import com.example.zoushitu.activity.QLCActivity4
import com.example.zoushitu.activity.QLCActivity5
import com.example.zoushitu.activity.QLCActivity6
import com.example.zoushitu.activity.QxcActivity
import com.example.zoushitu.activity.QxcActivity2
import com.example.zoushitu.activity.QxcStyle3Activity
import com.example.zoushitu.activity.QxcStyle4Activity
import com.example.zoushitu.activity.QxcStyle5Activity
import com.example.zoushitu.activity.QxcStyle6Activity
import com.example.zoushitu.activity.SSQActivity
import com.example.zoushitu.activity.SSQStyle2Activity
import com.example.zoushitu.activity.SSQStyle3Activity
import com.example.zoushitu.activity.SSQStyle4Activity
import com.example.zoushitu.activity.SSQStyle5Activity
import com.example.zoushitu.activity.SSQStyle6Activity
import com.example.zoushitu.activity.SSQStyle7Activity
import com.example.zoushitu.activity.SSQStyle8Activity
import com.example.zoushitu.activity.WorldCupTournamentActivity

// ── 样式配置管理器 ──────────────────────────────────────────────────────────────
//
// 注册表模式：在 ALL 映射中按彩种 key 登记该彩种的所有样式
//
// ────────────────────────────────────────────────────────────────────────────────

object StyleConfig {

    /** 每个彩种的样式定义 */
    data class StyleItem(
        val styleId: String,       // 唯一标识
        val styleName: String,     // 显示名称
        val activity: Class<*>,    // 对应的 Activity
        val desc: String = "",     // 简短描述
    )

    /** 彩种配置，包含其所有可选样式 */
    data class LotteryConfig(
        val key: String,           // 彩种标识
        val name: String,          // 显示名称
        val icon: String,          // 图标文字
        val styles: List<StyleItem>,
    ) {
        /** 默认样式，即第一个样式 */
        val defaultStyle: StyleItem get() = styles.first()

        /** 是否有多个样式 */
        val hasMultiStyle: Boolean get() = styles.size > 1
    }

    /**
     * `mapOf` keeps the order in which the pairs are written, so iterating `ALL` gives dlt, pl3,
     * pl5, pl, qxc, ssq, fc3d, qlc, kl8, football, worldcup_tournament, basketball, goals: 13
     * entries in all. Each map key is typed again as the config's own `key`, and the two copies
     * must match by hand. A key repeated in `mapOf` would silently keep only the last pair. For
     * example, `ALL["dlt"]` has 10 styles, so `hasMultiStyle` is true and `defaultStyle` is
     * `dlt_1`, which uses `DltActivity`. The four sports entries each have one style, so their
     * `hasMultiStyle` is false.
     */
    val ALL: Map<String, LotteryConfig> = mapOf(
        "dlt" to LotteryConfig(
            "dlt", "大乐透走势图", "🎱",
            listOf(
                StyleItem("dlt_1", "样式1·经典版",   DltActivity::class.java,  "七区 / 经典版"),
                StyleItem("dlt_2", "样式2·热力版",   DltActivity2::class.java, "连号醒目 / 热度高亮"),
                StyleItem("dlt_3", "样式3·连出版",   DltActivity3::class.java,  "前后区+连出高亮"),
                StyleItem("dlt_4", "样式4·前后区分布",DltActivity4::class.java,  "仅*前后区分布+连出高亮"),
                StyleItem("dlt_5", "样式5·和值跨度",  DltActivity5::class.java,  "前后区+和值跨度"),
                StyleItem("dlt_6", "样式6·奖号+前区",DltActivity6::class.java,  "奖号+前区号分布+前后区和值|跨度"),
                StyleItem("dlt_7", "样式7·前区和值分布",DltActivity7::class.java,  "奖号+前区和值分布"),
                StyleItem("dlt_8", "样式8·后区和值区间",DltActivity8::class.java,  "后区和值区间"),
                StyleItem("dlt_9", "样式9·奇偶走势", DltActivity9::class.java,  "奇偶走势"),
                StyleItem("dlt_10","样式10·前区跨度", DltActivity10::class.java, "前区跨度"),
            )
        ),
        "pl3" to LotteryConfig(
            "pl3", "排列3走势图", "🔢",
            listOf(
                StyleItem("pl3_1", "样式1·标准版",   Pl3Activity::class.java),
                StyleItem("pl3_2", "样式2·醒目版",   Pl3Activity2::class.java, "和值 / 跨度"),
                StyleItem("pl3_3", "样式3·和尾走势", Pl3Style3Activity::class.java, "和值 / 和尾走势"),
                StyleItem("pl3_4", "样式4·和值走势", Pl3Style4Activity::class.java, "和值 / 和值走势"),
                StyleItem("pl3_5", "样式5·和值走势", Pl3Style5Activity::class.java, "和值 / 和值走势"),
            )
        ),
        "pl5" to LotteryConfig(
            "pl5", "排列5走势图", "🔢",
            listOf(
                StyleItem("pl5_1", "样式1·标准版",   Pl5Activity::class.java,   "万千百十个位走势图"),
                StyleItem("pl5_2", "样式2·开奖版",   Pl5Activity2::class.java,  "含开奖号码列"),
                StyleItem("pl5_3", "样式3·颜色区别2", Pl5Activity3::class.java,  "颜色区别样式2"),
                StyleItem("pl5_4", "样式4·和值跨度走势", Pl5Activity4::class.java, "和值/跨度走势"),
                StyleItem("pl5_5", "样式5·和值和尾走势", Pl5Activity5::class.java, "和值/和尾走势"),
            )
        ),
        "pl" to LotteryConfig(
            "pl", "排列3/5走势图", "🔢",
            listOf(
                StyleItem("pl_1", "标准版",   Pl35Activity::class.java),
                StyleItem("pl_2", "样式2·醒目版",   Pl35Activity2::class.java, "和值 / 跨度"),
                StyleItem("pl_3", "样式3·排列3跨度", Pl35Style3Activity::class.java, "排列3跨度"),
                StyleItem("pl_4", "样式4·排列5跨度", Pl35Style4Activity::class.java, "排列5跨度"),
                StyleItem("pl_5", "样式5·排列5分布", Pl35Style5Activity::class.java, "排列5跨度"),
                StyleItem("pl_6", "样式6·和尾", Pl35Style6Activity::class.java, "排列5跨度"),
                StyleItem("pl_7", "样式7·和尾", Pl35Style7Activity::class.java, "排列5跨度"),
            )
        ),
        "qxc" to LotteryConfig(
            "qxc", "七星彩走势图", "⭐",
            listOf(
                StyleItem("qxc_1", "样式1·标准版", QxcActivity::class.java),
                StyleItem("qxc_2", "样式2·奇偶版", QxcActivity2::class.java, "奇偶 / 跨度"),
                StyleItem("qxc_3", "样式3·和尾版", QxcStyle3Activity::class.java, "和值 / 和尾"),
                StyleItem("qxc_4", "样式4·和值走势", QxcStyle4Activity::class.java, "和值走势"),
                StyleItem("qxc_5", "样式5·七位走势", QxcStyle5Activity::class.java, "七位走势"),
                StyleItem("qxc_6", "样式6·前后区走势", QxcStyle6Activity::class.java, "前后区走势"),
            )
        ),
        "ssq" to LotteryConfig(
            "ssq", "双色球走势图", "🔴",
            listOf(
                StyleItem("ssq_1", "样式1.标准版", SSQActivity::class.java),
                StyleItem("ssq_2", "样式2·经典版", SSQStyle2Activity::class.java, "斑马条纹·黑字简洁版"),
                StyleItem("ssq_3", "样式3·前后区", SSQStyle3Activity::class.java, "斑马条纹·区分前后区"),
                StyleItem("ssq_4", "样式4·开奖号码列(7列)", SSQStyle4Activity::class.java, "开奖号码列(7列) + 连号红色字"),
                StyleItem("ssq_5", "样式5·小奇/小偶/大奇/大偶", SSQStyle5Activity::class.java, "小奇/小偶/大奇/大偶 + 蓝球走势 + 连号红色字"),
                StyleItem("ssq_6", "样式6·开奖号码列", SSQStyle6Activity::class.java, "开奖号码列(7列) - 蓝球走势"),
                StyleItem("ssq_7", "样式78+和值走势", SSQStyle7Activity::class.java, "开奖号码列(7列) - 和值走势"),
                StyleItem("ssq_8", "样式8+蓝球号码走势(16列)", SSQStyle8Activity::class.java, "开奖号码列(7列) - 蓝球走势"),
            )
        ),
        "fc3d" to LotteryConfig(
            "fc3d", "福彩3D走势图", "🎰",
            listOf(
                StyleItem("fc3d_1", "标准版", FC3DActivity::class.java),
                StyleItem("fc3d_2", "样式2·热力版", FC3DStyle2Activity::class.java, "经典版"),
                StyleItem("fc3d_3", "样式3·热力版", FC3DStyle3Activity::class.java, "经典版"),
                StyleItem("fc3d_4", "样式4·热力版", FC3DStyle4Activity::class.java, "经典版"),
                StyleItem("fc3d_5", "样式5·热力版", FC3DStyle5Activity::class.java, "经典版"),
            )
        ),
        "qlc" to LotteryConfig(
            "qlc", "七乐彩走势图", "🎪",
            listOf(
                StyleItem("qlc_1", "样式1·标准版", QLCActivity::class.java),
                StyleItem("qlc_2", "样式2·热力版", QLCActivity2::class.java, "热力版"),
                StyleItem("qlc_3", "样式3·经典版", QLCActivity3::class.java, "经典版"),
                StyleItem("qlc_4", "样式4·经典版", QLCActivity4::class.java, "圈号样式·连号红字·含开奖号码列"),
                StyleItem("qlc_5", "样式5·经典版", QLCActivity5::class.java, "和值区间"),
                StyleItem("qlc_6", "样式6·经典版", QLCActivity6::class.java, "基本号跨度"),
            )
        ),
        "kl8" to LotteryConfig(
            "kl8", "快乐8走势图", "🎯",
            listOf(
                StyleItem("kl8_1", "样式1·标准版", KL8Activity::class.java, "多色连号高亮"),
                StyleItem("kl8_2", "样式2·简洁版", KL8Activity2::class.java, "深色分区线 / 红色连号 / 遗漏值"),
                StyleItem("kl8_3", "样式3·无区版", KL8Activity3::class.java, "无区"),
                StyleItem("kl8_4", "样式4·和值版", KL8Activity4::class.java, "和值版"),
                StyleItem("kl8_5", "样式5·连号醒目", KL8Activity5::class.java, "连号醒目"),
            )
        ),
        "football" to LotteryConfig(
            "football", "竞彩足球", "⚽",
            listOf(
                StyleItem("football_1", "标准版", FootballActivity::class.java),
            )
        ),
        "worldcup_tournament" to LotteryConfig(
            "worldcup_tournament", "世界杯冠军/冠亚军", "🏆",
            listOf(
                StyleItem("worldcup_tournament_1", "标准版", WorldCupTournamentActivity::class.java, "体彩世界杯冠军 / 冠亚军赔率"),
            )
        ),
        "basketball" to LotteryConfig(
            "basketball", "竞彩篮球", "🏀",
            listOf(
                StyleItem("basketball_1", "标准版", BasketballActivity::class.java),
            )
        ),
        "goals" to LotteryConfig(
            "goals", "竞彩足球·进球数走势图", "⚽",
            listOf(
                StyleItem("goals_1", "样式1·标准版", GoalsActivity::class.java, "进球数 0-7+ 走势 / 倒计时 / 推荐"),
            )
        ),
    )

    /** 获取彩种配置 */
    fun get(key: String): LotteryConfig? = ALL[key]
}
