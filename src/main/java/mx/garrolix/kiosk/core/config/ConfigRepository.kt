/*
 * Persists the kiosk settings in a preferences DataStore named "kiosk_config" and rebuilds a
 * KioskConfig from it whenever the stored data changes. Reads go through the config flow, which
 * maps each stored snapshot field by field, and current() takes a single snapshot from that flow.
 * Writes happen in two independent edits: save() writes every field except the PIN hash, and
 * setPinHash() writes only that key, so saving settings never resets the PIN. List fields are
 * stored as newline-joined strings and split back into lists on read.
 */
package mx.garrolix.kiosk.core.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Extensión para acceder fácilmente al DataStore desde cualquier Context. */
private val Context.kioskStore: DataStore<Preferences> by preferencesDataStore(name = "kiosk_config")

/**
 * Repositorio del `KioskConfig` respaldado por DataStore. Los valores
 * ausentes o inválidos se completan con los de un `KioskConfig` por defecto.
 */
class ConfigRepository(private val context: Context) {

    // Emits a new KioskConfig each time the DataStore data changes, building a fresh defaults
    // instance for every emission to take fallback values from.
    val config: Flow<KioskConfig> = context.kioskStore.data.map { p ->
        val defaults = KioskConfig()
        // Unlike the other fields, the two list fields never fall back to defaults: an absent key
        // yields an empty list. For orientation, a stored name that matches no ScreenOrientation
        // constant makes valueOf throw, runCatching turns that into null, and the default
        // orientation is used.
        KioskConfig(
            deviceName = p[Keys.deviceName] ?: defaults.deviceName,
            startUrl = p[Keys.startUrl] ?: defaults.startUrl,
            allowedHosts = p[Keys.allowedHosts].toLines(),
            bridgeOrigins = p[Keys.bridgeOrigins].toLines(),
            orientation = p[Keys.orientation]?.let { name ->
                runCatching { ScreenOrientation.valueOf(name) }.getOrNull()
            } ?: defaults.orientation,
            immersive = p[Keys.immersive] ?: defaults.immersive,
            keepScreenOn = p[Keys.keepScreenOn] ?: defaults.keepScreenOn,
            autoReloadMinutes = p[Keys.autoReloadMinutes] ?: defaults.autoReloadMinutes,
            reloadOnReconnect = p[Keys.reloadOnReconnect] ?: defaults.reloadOnReconnect,
            allowFileUpload = p[Keys.allowFileUpload] ?: defaults.allowFileUpload,
            allowCamera = p[Keys.allowCamera] ?: defaults.allowCamera,
            allowLocation = p[Keys.allowLocation] ?: defaults.allowLocation,
            clearSessionOnStart = p[Keys.clearSessionOnStart] ?: defaults.clearSessionOnStart,
            launchOnBoot = p[Keys.launchOnBoot] ?: defaults.launchOnBoot,
            kioskLockTask = p[Keys.kioskLockTask] ?: defaults.kioskLockTask,
            showAdminButton = p[Keys.showAdminButton] ?: defaults.showAdminButton,
            paperWidthMm = p[Keys.paperWidthMm] ?: defaults.paperWidthMm,
            allowReprint = p[Keys.allowReprint] ?: defaults.allowReprint,
            pinHash = p[Keys.pinHash] ?: defaults.pinHash,
        )
    }

    // Suspends until the first snapshot has been read and returns it; changes made afterwards are
    // not seen by the caller.
    suspend fun current(): KioskConfig = config.first()

    /** Guarda todos los campos de la configuración salvo el hash del PIN. */
    suspend fun save(c: KioskConfig) {
        // All assignments in this block are applied together as one DataStore transaction, so
        // readers of config never observe a partly saved configuration.
        context.kioskStore.edit { p ->
            p[Keys.deviceName] = c.deviceName
            p[Keys.startUrl] = c.startUrl
            // Entries are joined with "\n" and split again by toLines, so blank or whitespace-only
            // entries are lost. For example, ["a.com", " ", "b.com "] is stored as "a.com\n
            // \nb.com " and reads back as ["a.com", "b.com"].
            p[Keys.allowedHosts] = c.allowedHosts.joinToString("\n")
            p[Keys.bridgeOrigins] = c.bridgeOrigins.joinToString("\n")
            // Stored by enum constant name, so renaming a constant makes previously saved values
            // fall back to the default orientation on read.
            p[Keys.orientation] = c.orientation.name
            p[Keys.immersive] = c.immersive
            p[Keys.keepScreenOn] = c.keepScreenOn
            p[Keys.autoReloadMinutes] = c.autoReloadMinutes
            p[Keys.reloadOnReconnect] = c.reloadOnReconnect
            p[Keys.allowFileUpload] = c.allowFileUpload
            p[Keys.allowCamera] = c.allowCamera
            p[Keys.allowLocation] = c.allowLocation
            p[Keys.clearSessionOnStart] = c.clearSessionOnStart
            p[Keys.launchOnBoot] = c.launchOnBoot
            p[Keys.kioskLockTask] = c.kioskLockTask
            p[Keys.showAdminButton] = c.showAdminButton
            p[Keys.paperWidthMm] = c.paperWidthMm
            p[Keys.allowReprint] = c.allowReprint
        }
    }

    /** Guarda el hash del PIN por separado del resto de la configuración. */
    suspend fun setPinHash(hash: String) {
        // Only the pin_hash key is written; every other stored key keeps its value.
        context.kioskStore.edit { p -> p[Keys.pinHash] = hash }
    }

    // A null value, meaning the key was never saved, gives an empty list. For example, "x\n\n y "
    // becomes ["x", "y"].
    private fun String?.toLines(): List<String> =
        this?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    // These strings are the keys on disk. Renaming one leaves the old stored value unread, and the
    // field reverts to its default.
    private object Keys {
        val deviceName = stringPreferencesKey("device_name")
        val startUrl = stringPreferencesKey("start_url")
        val allowedHosts = stringPreferencesKey("allowed_hosts")
        val bridgeOrigins = stringPreferencesKey("bridge_origins")
        val orientation = stringPreferencesKey("orientation")
        val immersive = booleanPreferencesKey("immersive")
        val keepScreenOn = booleanPreferencesKey("keep_screen_on")
        val autoReloadMinutes = intPreferencesKey("auto_reload_minutes")
        val reloadOnReconnect = booleanPreferencesKey("reload_on_reconnect")
        val allowFileUpload = booleanPreferencesKey("allow_file_upload")
        val allowCamera = booleanPreferencesKey("allow_camera")
        val allowLocation = booleanPreferencesKey("allow_location")
        val clearSessionOnStart = booleanPreferencesKey("clear_session_on_start")
        val launchOnBoot = booleanPreferencesKey("launch_on_boot")
        val kioskLockTask = booleanPreferencesKey("kiosk_lock_task")
        val showAdminButton = booleanPreferencesKey("show_admin_button")
        val paperWidthMm = intPreferencesKey("paper_width_mm")
        val allowReprint = booleanPreferencesKey("allow_reprint")
        val pinHash = stringPreferencesKey("pin_hash")
    }
}
