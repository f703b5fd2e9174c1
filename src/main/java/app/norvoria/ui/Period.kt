package app.norvoria.ui

/** Which span the counts cover: today or the week. */
internal enum class Period { TODAY, WEEK }
