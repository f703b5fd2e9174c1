package app.norvoria.gate

/**
 * ゲート入口で追加表示するオプションUIの束。
 * いずれも既定値＝無効／非表示（onPlay は何もしない）。
 *
 * - future …… 「未来の自分」のメッセージ（テキスト＋音声の有無）
 * - playing/onPlay …… 音声の再生状態と再生操作
 */
data class GateExtras(
    val breathe: Boolean = false,
    val watchIntent: Boolean = false,
    val riskNear: Boolean = false,
    val future: FutureSelfUi? = null,
    val playing: Boolean = false,
    /** ゲートからボイスを再生する。 */
    val onPlay: () -> Unit = {},
    val stepsToNext: Int? = null,
    val drifted: Boolean = false,
)
