package app.norvoria.gate

/** 入口の「未来の自分」UI（文＋音声の有無）。 */
data class FutureSelfUi(val text: String, val hasVoice: Boolean)
