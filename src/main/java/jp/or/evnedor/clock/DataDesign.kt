package jp.or.evnedor.clock

/**
 * One entry of R.raw.design. backgroundMode "png" shows srcBackPortrait or srcBackLandscape,
 * anything else the colour colorBack; the src fields name drawables.
 */
data class DataDesign(
    val id: Int,
    val title: String,
    val backgroundMode: String,
    val srcBackPortrait: String,
    val srcBackLandscape: String,
    val colorBack: String,
    val srcPedestal: String,
    val srcClock: String
)
