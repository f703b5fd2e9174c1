/*
 * Maps the device maker to a display label, a settings tip and a list of candidate activities that
 * may hold the autostart permission. current reads the build's manufacturer and brand strings once
 * and returns the first matching entry, falling back to OTHER. hasAutostart tells callers whether
 * there is any candidate component.
 */
package app.norvoria.ui

import android.content.ComponentName
import android.os.Build

/**
 * Dónde esconden el permiso de autoinicio cada marca, para llevarte directo al
 * lugar correcto.
 */
enum class Brand(
    val label: String,
    val tip: String,
    /** Pantallas candidatas al autoinicio. */
    val autostart: List<ComponentName> = emptyList()
) {
    /**
     * One candidate component; the tip also asks for a background pop-up permission that this
     * component does not cover.
     */
    XIAOMI(
        "Xiaomi",
        "En Xiaomi, Redmi y POCO: activa el inicio automático y, en Otros permisos, \"Mostrar ventanas emergentes en segundo plano\".",
        listOf(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
        )
    ),
    /**
     * Two candidates that share one activity class name under different packages.
     */
    SAMSUNG(
        "Samsung",
        "En Samsung: batería sin restricciones y que Norvoria no esté en \"Aplicaciones en suspensión\".",
        listOf(
            ComponentName(
                "com.samsung.android.lool",
                "com.samsung.android.sm.battery.ui.BatteryActivity"
            ),
            ComponentName(
                "com.samsung.android.sm",
                "com.samsung.android.sm.battery.ui.BatteryActivity"
            )
        )
    ),
    /**
     * Three candidates: two activities in one package and a third in another package.
     */
    HUAWEI(
        "Huawei",
        "En Huawei y Honor: en Inicio de aplicaciones, pon Norvoria en manual con todo activado.",
        listOf(
            ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ),
            ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"
            ),
            ComponentName(
                "com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )
        )
    ),
    /**
     * Four candidates spread over three packages; the tip also mentions battery optimization.
     */
    OPPO(
        "Oppo",
        "En Oppo, Realme y OnePlus: permite el inicio automático y quita a Norvoria de la optimización de batería.",
        listOf(
            ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            ),
            ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity"
            ),
            ComponentName(
                "com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity"
            ),
            ComponentName(
                "com.oneplus.security",
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
            )
        )
    ),
    /**
     * Two candidates, each in its own package.
     */
    VIVO(
        "Vivo",
        "En Vivo e iQOO: permite el inicio automático y el uso alto en segundo plano.",
        listOf(
            ComponentName(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            ),
            ComponentName(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
            )
        )
    ),
    /**
     * One candidate, a power-saver settings activity.
     */
    ASUS(
        "Asus",
        "En Asus: permite el inicio automático de Norvoria en el gestor de energía.",
        listOf(
            ComponentName(
                "com.asus.mobilemanager",
                "com.asus.mobilemanager.powersaver.PowerSaverSettings"
            )
        )
    ),
    /**
     * This entry has an empty label and the default empty list, so hasAutostart is false and only
     * the generic tip applies.
     */
    OTHER(
        "",
        "En la mayoría de teléfonos basta con la batería sin restricciones."
    );

    /**
     * True for every entry except OTHER, which is the only one that uses the default empty list.
     */
    val hasAutostart: Boolean get() = autostart.isNotEmpty()

    companion object {
        // Computed on first access and then cached; Kotlin's default lazy is synchronized, so
        // concurrent first reads get one value.
        val current: Brand by lazy {
            // Joining both fields lets a keyword in either one match, and lowercase() is
            // locale-invariant. For MANUFACTURER "Acme" and BRAND "Nova", m is "acme nova".
            val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
            // Branches are checked from the top with substring matching, and the first hit wins. A
            // string with keywords from both the first and fourth branches resolves to XIAOMI, and
            // a string with no keyword gives OTHER.
            when {
                listOf("xiaomi", "redmi", "poco").any { m.contains(it) } -> XIAOMI
                m.contains("samsung") -> SAMSUNG
                listOf("huawei", "honor").any { m.contains(it) } -> HUAWEI
                listOf("oppo", "realme", "oneplus").any { m.contains(it) } -> OPPO
                listOf("vivo", "iqoo").any { m.contains(it) } -> VIVO
                m.contains("asus") -> ASUS
                else -> OTHER
            }
        }
    }
}
