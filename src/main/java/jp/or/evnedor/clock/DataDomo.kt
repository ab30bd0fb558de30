package jp.or.evnedor.clock

/**
 * One entry of R.raw.domo: the drawables shown on the time signal and the message after the hour.
 */
data class DataDomo(
    val src: String,
    val logoSrc: String,
    val jihoMessage: String
)
