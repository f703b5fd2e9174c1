package app.norvoria.ui

/** Permission status plus the device brand, collected for setup. */
data class SetupStatus(
    val accessibility: Boolean,
    val battery: Boolean,
    val notifications: Boolean,
    val brand: Brand,
)
