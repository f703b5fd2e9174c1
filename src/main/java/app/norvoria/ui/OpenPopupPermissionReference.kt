package app.norvoria.ui

/** Open the popup permission screen. */
class OpenPopupPermissionReference(private val receiver: MainActivity) : () -> Unit {
    /**
     * This holds the activity itself, which stays referenced while the callback does.
     */
    override fun invoke() = receiver.openPopupPermission()
}
