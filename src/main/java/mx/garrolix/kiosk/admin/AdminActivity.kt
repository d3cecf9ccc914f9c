/*
 * Runs the administrator panel: it loads the stored kiosk configuration into a form, validates and
 * saves it, and shows status for kiosk mode, boot launch, remote support, updates, printing and
 * hardware. Most actions are not carried out here. The panel closes with a result code, plus an
 * APK path extra for installs, and the activity that opened it does the work. The config is read
 * once in a coroutine into loaded, and save copies that snapshot so fields the form does not edit
 * keep their values. The status sections are rebuilt on every resume, and an idle timer closes the
 * panel after three minutes without input.
 */
package mx.garrolix.kiosk.admin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.garrolix.kiosk.BuildConfig
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.config.ScreenOrientation
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.core.security.OriginPolicy
import mx.garrolix.kiosk.core.security.PinHasher
import mx.garrolix.kiosk.databinding.ActivityAdminBinding
import mx.garrolix.kiosk.databinding.DialogChangePinBinding
import mx.garrolix.kiosk.hardware.CapabilityState
import mx.garrolix.kiosk.hardware.printer.PrinterException
import mx.garrolix.kiosk.hardware.printer.SampleTickets
import mx.garrolix.kiosk.kiosk.AppUpdater
import mx.garrolix.kiosk.kiosk.BootPermission
import mx.garrolix.kiosk.kiosk.KioskController
import mx.garrolix.kiosk.kiosk.KioskMode
import mx.garrolix.kiosk.kiosk.RemoteSupport
import mx.garrolix.kiosk.printers.PrintersActivity

/**
 * Panel de administración.
 *
 * Escribe la configuración y cierra con un código de resultado para quien
 * lo abrió.
 */
class AdminActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any listener is attached. Every refresh method and listener
     * reads views through it, so none of them may run before setContentView.
     */
    internal lateinit var binding: ActivityAdminBinding

    /**
     * Starts as defaults and is replaced when the coroutine in onCreate returns. save builds its
     * result with copy from this value, and printTest and checkUpdate read it. If any of them runs
     * before the load completes, it sees the default config.
     */
    internal var loaded: KioskConfig = KioskConfig()

    /** Cierra el panel si nadie toca la pantalla. */
    private val idle = Handler(Looper.getMainLooper())
    /**
     * Posted by resetIdle with IDLE_MS delay. It calls finish without setResult, so the opener
     * gets the activity's default canceled result and applies nothing.
     */
    private val idleTimeout = Runnable {
        AppLog.i("Panel de administración cerrado por inactividad")
        finish()
    }

    /**
     * Wires every control first, then starts the config load. Until bind runs on the loaded value,
     * the form shows only layout defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.versionText.text =
            "Acme Kiosk Browser ${BuildConfig.VERSION_NAME} · © Acme Systems"

        // These three only report the request through the result code. The opener reloads, goes
        // home or tests the bridge after the panel closes.
        binding.reloadButton.setOnClickListener { finishWith(RESULT_RELOAD) }
        binding.homeButton.setOnClickListener { finishWith(RESULT_GO_HOME) }
        binding.testBridgeButton.setOnClickListener { finishWith(RESULT_TEST_BRIDGE) }
        // Diagnostics opens on top of the panel without finishing it. When it is closed, onResume
        // refreshes all status sections here.
        binding.diagnosticsButton.setOnClickListener {
            startActivity(Intent(this, DiagnosticsActivity::class.java))
        }

        binding.changePinButton.setOnClickListener { changePin() }
        binding.saveButton.setOnClickListener { save() }

        // Flips the alias to the opposite of its current state. refreshKiosk is called directly
        // because no resume happens to redraw the button text.
        binding.homeAliasButton.setOnClickListener {
            KioskController.setHomeAliasEnabled(this, !KioskController.isHomeAliasEnabled(this))
            refreshKiosk()
        }
        binding.homeSettingsButton.setOnClickListener {
            // If the home settings screen cannot be started on this device, the catch falls back
            // to the general settings screen.
            try {
                startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            } catch (e: Throwable) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
        binding.exitKioskButton.setOnClickListener { toggleKioskSuspended() }
        binding.pinSettingsButton.setOnClickListener {
            // Lleva a la pantalla de seguridad de Android. El quiosco se
            // suspende mientras tanto.
            ServiceLocator.kioskSuspended = true
            // The kiosk is marked suspended and lock task is left before the settings screen is
            // started, so that screen can come to the front instead of being held back by the
            // locked task.
            KioskController.exitLockTask(this)
            try {
                startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            } catch (e: Throwable) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
            // Closing with RESULT_CONFIG_CHANGED tells the opener that state changed, including
            // the suspended flag set just above.
            finishWith(RESULT_CONFIG_CHANGED)
        }
        binding.clearOwnerButton.setOnClickListener { confirmClearOwner() }

        // Re-queries the printer on demand, the same query onResume runs.
        binding.printerRefreshButton.setOnClickListener { refreshPrinter() }
        binding.printTestButton.setOnClickListener { printTest() }
        binding.printersButton.setOnClickListener {
            startActivity(Intent(this, PrintersActivity::class.java))
        }
        binding.openDrawerButton.setOnClickListener { openDrawer() }

        binding.remoteSupportButton.setOnClickListener { remoteSupport() }
        // The panel stays open, so the remote status is redrawn right away to hide this button and
        // the open-session warning.
        binding.remoteEndButton.setOnClickListener {
            RemoteSupport.endSession(this)
            refreshRemote()
            Toast.makeText(this, "Soporte remoto terminado", Toast.LENGTH_SHORT).show()
        }
        binding.updateButton.setOnClickListener { checkUpdate() }
        binding.bootPermissionButton.setOnClickListener { pedirPermisoArranque() }
        // Al prender el interruptor, si el equipo no tiene el permiso se pide en
        // el acto. Solo cuando lo mueve una persona (isPressed), no al cargar el panel.
        binding.bootSwitch.setOnCheckedChangeListener { b, marcado ->
            if (marcado && b.isPressed && !BootPermission.granted(this)) pedirPermisoArranque()
        }

        // Shown at once, before any update check. checkUpdate overwrites it with the result.
        binding.updateStatus.text = "Versión instalada: ${AppUpdater.currentVersion()}"

        // lifecycleScope runs on the main thread, so bind can touch views after current() returns.
        // A Save tap before this finishes would copy the default config.
        lifecycleScope.launch {
            loaded = ServiceLocator.config.current()
            bind(loaded)
        }
    }

    /**
     * Runs on first show and on every return from settings, printers, diagnostics or the remote
     * support app. Status changes made there appear without reopening the panel.
     */
    override fun onResume() {
        super.onResume()
        refreshKiosk()
        refreshBoot()
        refreshHardware()
        refreshPrinter()
        refreshRemote()
        resetIdle()
    }

    override fun onPause() {
        // Removed while the panel is not in front, so a long visit to a settings screen opened
        // from here does not close the panel in the background.
        idle.removeCallbacks(idleTimeout)
        super.onPause()
    }

    /**
     * Any touch or key on this activity restarts the three-minute countdown.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        resetIdle()
    }

    private fun resetIdle() {
        // Removing first keeps a single pending callback. Without it, every interaction would add
        // another, and the oldest one would close the panel early.
        idle.removeCallbacks(idleTimeout)
        idle.postDelayed(idleTimeout, IDLE_MS)
    }

    internal fun finishWith(code: Int) {
        // The code has to be set before finish to reach the opener.
        setResult(code)
        finish()
    }

    // ------------------------------------------------------------- página

    private fun bind(c: KioskConfig) {
        // A blank device name turns into null, which hides the subtitle instead of showing an
        // empty line.
        binding.toolbar.subtitle = c.deviceName.ifBlank { null }

        binding.nameInput.setText(c.deviceName)
        binding.urlInput.setText(c.startUrl)
        // Lists are edited as one entry per line. save parses the same text back through
        // ConfigValidator.
        binding.hostsInput.setText(c.allowedHosts.joinToString("\n"))
        binding.originsInput.setText(c.bridgeOrigins.joinToString("\n"))
        // Minutes are shown as plain text. save accepts only whole numbers from 0 to 1440.
        binding.reloadInput.setText(c.autoReloadMinutes.toString())

        // The when is exhaustive over ScreenOrientation. A new orientation value will not compile
        // until it is mapped here and in save.
        binding.orientationGroup.check(
            when (c.orientation) {
                ScreenOrientation.AUTO -> binding.orientAuto.id
                ScreenOrientation.LANDSCAPE -> binding.orientLandscape.id
                ScreenOrientation.PORTRAIT -> binding.orientPortrait.id
            }
        )
        binding.immersiveSwitch.isChecked = c.immersive
        binding.keepOnSwitch.isChecked = c.keepScreenOn
        // Setting this programmatically fires the switch listener, but isPressed is false then, so
        // no permission prompt opens when the panel loads.
        binding.bootSwitch.isChecked = c.launchOnBoot
        binding.reconnectSwitch.isChecked = c.reloadOnReconnect
        binding.uploadSwitch.isChecked = c.allowFileUpload
        binding.cameraSwitch.isChecked = c.allowCamera
        binding.locationSwitch.isChecked = c.allowLocation
        binding.clearSessionSwitch.isChecked = c.clearSessionOnStart
        binding.lockTaskSwitch.isChecked = c.kioskLockTask
        binding.adminButtonSwitch.isChecked = c.showAdminButton

        binding.reprintSwitch.isChecked = c.allowReprint

        // Only 58 and 80 have their own buttons. Any other stored width selects auto, and save
        // writes auto back as 0. For example, a stored 0 shows auto and stays 0.
        binding.paperGroup.check(
            when (c.paperWidthMm) {
                58 -> binding.paper58.id
                80 -> binding.paper80.id
                else -> binding.paperAuto.id
            }
        )
    }

    private fun save() {
        // Errors from an earlier attempt are cleared so only the current problems are shown.
        listOf(binding.urlLayout, binding.hostsLayout, binding.originsLayout, binding.reloadLayout)
            .forEach { it.error = null }

        // normalizeStartUrl returns null for an unusable address. hostRules and originRules split
        // the typed lines into valid and invalid lists.
        val url = ConfigValidator.normalizeStartUrl(binding.urlInput.text.toString())
        val hosts = ConfigValidator.hostRules(binding.hostsInput.text.toString())
        val origins = ConfigValidator.originRules(binding.originsInput.text.toString())
        // toIntOrNull yields null for empty or non-numeric text such as "" or "5m". The range
        // check below then rejects it.
        val reload = binding.reloadInput.text.toString().toIntOrNull()

        var ok = true
        if (url == null) { binding.urlLayout.error = "Escriba una dirección HTTPS válida"; ok = false }
        if (hosts.invalid.isNotEmpty()) {
            binding.hostsLayout.error = "No válidos: ${hosts.invalid.joinToString()}"; ok = false
        }
        if (origins.invalid.isNotEmpty()) {
            binding.originsLayout.error =
                "No válidos (use https://dominio): ${origins.invalid.joinToString()}"
            ok = false
        }
        // 1440 is 24 × 60, so the reload interval can be at most one day. A value of 0 passes.
        if (reload == null || reload !in 0..1440) {
            binding.reloadLayout.error = "Entre 0 y 1440"; ok = false
        }
        // Se valida todo junto para mostrar todos los errores a la vez; con
        // cualquier error no se guarda nada.
        if (!ok || url == null || reload == null) return

        // El host de inicio se agrega a la lista permitida si no la cubre.
        val startHost = ConfigValidator.hostOf(url)!!
        // A mutable copy of the valid hosts, so the start host can be appended without changing
        // hosts.
        val allowed = hosts.valid.toMutableList()
        // An OriginPolicy with an empty bridge list is used only to ask whether the typed hosts
        // allow navigating to the start URL. If they do not, for example when the list names only
        // another domain, the start URL's host is added so the start page stays reachable.
        if (!OriginPolicy(allowed, emptyList()).isNavigationAllowed(url)) {
            allowed.add(startHost)
        }

        // copy keeps every loaded field the form does not edit. Only the values listed here are
        // replaced.
        val updated = loaded.copy(
            startUrl = url,
            allowedHosts = allowed,
            bridgeOrigins = origins.valid,
            deviceName = binding.nameInput.text.toString().trim(),
            orientation = when (binding.orientationGroup.checkedButtonId) {
                binding.orientLandscape.id -> ScreenOrientation.LANDSCAPE
                binding.orientPortrait.id -> ScreenOrientation.PORTRAIT
                else -> ScreenOrientation.AUTO
            },
            immersive = binding.immersiveSwitch.isChecked,
            keepScreenOn = binding.keepOnSwitch.isChecked,
            autoReloadMinutes = reload,
            reloadOnReconnect = binding.reconnectSwitch.isChecked,
            allowFileUpload = binding.uploadSwitch.isChecked,
            allowCamera = binding.cameraSwitch.isChecked,
            allowLocation = binding.locationSwitch.isChecked,
            clearSessionOnStart = binding.clearSessionSwitch.isChecked,
            launchOnBoot = binding.bootSwitch.isChecked,
            kioskLockTask = binding.lockTaskSwitch.isChecked,
            showAdminButton = binding.adminButtonSwitch.isChecked,
            paperWidthMm = when (binding.paperGroup.checkedButtonId) {
                // Mirrors bind: 58 and 80 map back to themselves, and the auto button, or no
                // selection, stores 0.
                binding.paper58.id -> 58
                binding.paper80.id -> 80
                else -> 0
            },
            allowReprint = binding.reprintSwitch.isChecked
        )

        lifecycleScope.launch {
            // The panel closes only after saveConfig has stored and applied it, so when the opener
            // handles RESULT_CONFIG_CHANGED the new config is already stored.
            saveConfig(this@AdminActivity, updated)
        }
    }

    // ------------------------------------------------------------- PIN

    private fun changePin() {
        // The PIN dialog stands apart from the form. A new PIN is stored as soon as it passes the
        // checks, whether or not Save is tapped later.
        val dialogBinding = DialogChangePinBinding.inflate(LayoutInflater.from(this))
        // The positive button is created with a null listener and gets its real one in the show
        // listener. That keeps the dialog open when validation fails, instead of dismissing it on
        // every tap.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Cambiar PIN")
            .setView(dialogBinding.root)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar", null)
            .create()

        dialog.setOnShowListener {
            // getButton returns the dialog's button only once the dialog is shown, which is why
            // the listener is attached here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                dialogBinding.pinLayout.error = null
                dialogBinding.pin2Layout.error = null
                val pin = dialogBinding.pinInput.text.toString()
                when {
                    // The format rule belongs to PinHasher. The message tells the user it expects
                    // 4 to 12 digits.
                    !PinHasher.isValidFormat(pin) ->
                        dialogBinding.pinLayout.error = "De 4 a 12 dígitos"
                    // The confirmation must match exactly. For example, "1234" against "12345"
                    // marks only the second field.
                    pin != dialogBinding.pin2Input.text.toString() ->
                        dialogBinding.pin2Layout.error = "Los PIN no coinciden"
                    else -> lifecycleScope.launch {
                        // applyNewPin dismisses the dialog only after the hash is stored. While it
                        // runs, the dialog stays visible.
                        applyNewPin(this@AdminActivity, dialog, pin)
                    }
                }
            }
        }
        dialog.show()
    }

    // ------------------------------------------------------------ quiosco

    private fun refreshKiosk() {
        // Reads live device state on every refresh rather than caching it, since the other buttons
        // in this section change it.
        val owner = KioskController.isDeviceOwner(this)
        val mode = KioskController.currentMode(this)
        val alias = KioskController.isHomeAliasEnabled(this)
        val suspended = ServiceLocator.kioskSuspended

        binding.kioskStatus.text = buildString {
            append("Modo actual: ")
            append(
                when (mode) {
                    // The when is exhaustive over KioskMode. Each text tells the operator how hard
                    // it is to leave the app in that mode.
                    KioskMode.LOCK_TASK -> "Quiosco administrado (Lock Task) — salida bloqueada"
                    KioskMode.SCREEN_PINNED ->
                        "App fijada — para salir se requiere el gesto de Android (y el PIN del equipo si está activado)"
                    KioskMode.HOME_LAUNCHER -> "App de inicio — el botón Inicio vuelve al navegador"
                    KioskMode.IMMERSIVE -> "Pantalla completa — un usuario puede salir deslizando"
                }
            )
            append("\nDevice Owner: ").append(if (owner) "sí" else "no (ver guía para activarlo)")
            append("\nRegistrada como app de inicio: ").append(if (alias) "sí" else "no")
            if (suspended) append("\n⚠ Quiosco suspendido por el administrador")
        }

        binding.homeAliasButton.text = if (alias) "Dejar de ofrecer como app de inicio"
        else "Ofrecer como app de inicio (launcher)"
        binding.exitKioskButton.text =
            if (suspended) "Reanudar modo quiosco" else "Salir del modo quiosco"
        // Removing device owner makes sense only when the app is owner, so the button is hidden
        // otherwise.
        binding.clearOwnerButton.visibility = if (owner) View.VISIBLE else View.GONE
    }

    /** Pausa o reanuda el quiosco; en ambos casos cierra el panel con
     *  [RESULT_CONFIG_CHANGED]. */
    private fun toggleKioskSuspended() {
        if (ServiceLocator.kioskSuspended) {
            // The flag is cleared before the panel closes, so the opener already sees the kiosk as
            // active when it handles RESULT_CONFIG_CHANGED.
            ServiceLocator.kioskSuspended = false
            KioskController.resetPinAttempt()
            AppLog.i("Modo quiosco reanudado")
            finishWith(RESULT_CONFIG_CHANGED)
        } else {
            // The same order as the security settings button: mark suspended, leave lock task,
            // then open settings so it can take the screen.
            ServiceLocator.kioskSuspended = true
            KioskController.exitLockTask(this)
            AppLog.w("Modo quiosco suspendido por el administrador")
            startActivity(Intent(Settings.ACTION_SETTINGS))
            finishWith(RESULT_CONFIG_CHANGED)
        }
    }

    private fun confirmClearOwner() {
        // Asks for confirmation because, as the message says, restoring device owner needs the ADB
        // procedure again. refreshKiosk then redraws the status and hides the button.
        MaterialAlertDialogBuilder(this)
            .setTitle("Quitar Device Owner")
            .setMessage(
                "El equipo dejará de estar bloqueado en modo quiosco administrado. " +
                    "Para volver a activarlo hay que repetir el procedimiento con ADB " +
                    "(ver guía). ¿Continuar?"
            )
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Quitar") { _, _ ->
                KioskController.clearDeviceOwner(this)
                refreshKiosk()
            }
            .show()
    }

    // --------------------------------------------------------- remoto

    private fun refreshRemote() {
        // status reports installed, enabled, launchable and versionName for the remote support
        // app.
        val r = RemoteSupport.status(this)
        // The checks run in order: not installed, installed but disabled, otherwise installed. The
        // version is appended only when versionName is not null.
        binding.remoteStatus.text = when {
            !r.installed -> "○ Zoho no instalado"
            !r.enabled -> "◐ Zoho instalado pero deshabilitado en Android"
            else -> "● Zoho instalado" + (r.versionName?.let { " (versión $it)" } ?: "")
        } + buildString {
            if (r.installed) append("\nRegistro y sesión: verificar en Zoho Assist (consola del técnico)")
            append("\nModo: ")
            // The mode line depends only on device owner status. An open session adds a warning
            // below it.
            append(
                if (KioskController.isDeviceOwner(this@AdminActivity)) {
                    "Zoho se abre dentro del quiosco (Device Owner)"
                } else {
                    "Zoho se abre en mantenimiento temporal " +
                        "(el quiosco se restablece al volver)"
                }
            )
            if (RemoteSupport.sessionOpen) {
                append("\n⚠ Sesión de soporte abierta: Zoho permitido dentro del quiosco")
            }
        }
        binding.remoteSupportButton.text = if (r.installed)
            "Soporte remoto: abrir Zoho Assist" else "Soporte remoto: cómo instalar Zoho Assist"
        // Shown only while RemoteSupport.sessionOpen is true, and cleared by the end-session
        // button.
        binding.remoteEndButton.visibility =
            if (RemoteSupport.sessionOpen) View.VISIBLE else View.GONE
    }

    private fun remoteSupport() {
        val r = RemoteSupport.status(this)
        // Both installed and launchable are required. An installed app that cannot be launched
        // also gets the install instructions.
        if (r.installed && r.launchable) {
            // The panel does not start the app itself. Confirming closes with
            // RESULT_REMOTE_SUPPORT, and the opener does the launch.
            MaterialAlertDialogBuilder(this)
                .setTitle("Soporte remoto")
                .setMessage(
                    "Se abre Zoho Assist sin cerrar la venta en curso.\n\n" +
                        "1. En Zoho Assist revisa que el equipo esté conectado. " +
                        "El registro en la cuenta de Acme se confirma en la consola de Zoho Assist.\n\n" +
                        "2. Cuando el técnico se conecte, Android mostrará un aviso para " +
                        "compartir o grabar la pantalla. El operador debe tocar " +
                        "«Iniciar ahora» (o «Comenzar ahora»). Esta app no lo acepta por ti.\n\n" +
                        "3. Toca ◁ Atrás para volver al POS. La venta sigue igual y el técnico " +
                        "verá la pantalla de ventas.\n\n" +
                        "Si el técnico ve la pantalla en negro o se corta, vuelve a abrir Soporte " +
                        "remoto y acepta el aviso otra vez (Android lo pide de nuevo después de " +
                        "reiniciar el equipo)."
                )
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Abrir Zoho Assist") { _, _ ->
                    finishWith(RESULT_REMOTE_SUPPORT)
                }
                .show()
        } else {
            showZohoInstall()
        }
    }

    /** Explica cómo instalar y registrar Zoho Assist, con o sin Play Store. */
    private fun showZohoInstall() {
        // Decides both the first instruction step and whether the dialog offers a button to open
        // the store.
        val play = RemoteSupport.hasPlayStore(this)
        MaterialAlertDialogBuilder(this)
            .setTitle("Instalar Zoho Assist")
            .setMessage(
                "Zoho Assist – Customer (paquete com.zoho.assist.agent) " +
                    "no está instalada. La instala y la registra un administrador, " +
                    "una sola vez:\n\n" +
                    (if (play) {
                        "1. Toca «Abrir Play Store» e instálala. Al terminar toca ◁ Atrás " +
                            "hasta volver aquí.\n"
                    } else {
                        "1. Este equipo no tiene Play Store. Instala la APK oficial que Zoho " +
                            "publica en ${RemoteSupport.ZOHO_DOWNLOADS} " +
                            "(desde la tienda de SUNMI, por USB o con adb install).\n"
                    }) +
                    "2. Ábrela con la liga de instalación desatendida de la cuenta de Acme " +
                    "(consola de Zoho Assist, sección de implementación para Android) y " +
                    "acepta registrar el equipo.\n" +
                    "3. Dale a Zoho los permisos que pide (accesibilidad o administrador " +
                    "del dispositivo, según el modelo).\n" +
                    "4. Vuelve a este panel: debe decir «Zoho instalado»."
            )
            .setNegativeButton("Cerrar", null)
            .apply {
                // Without a store only the close button is shown, and the text describes manual
                // installation instead.
                if (play) {
                    setPositiveButton("Abrir Play Store") { _, _ ->
                        finishWith(RESULT_REMOTE_STORE)
                    }
                }
            }
            .show()
    }

    // ------------------------------------------------ abrir sola al encender

    private fun refreshBoot() {
        // Re-checked on every resume, so the text updates after the user grants the permission in
        // settings and comes back.
        val ok = BootPermission.granted(this)
        binding.bootStatus.text = if (ok) {
            "✓ Lista para abrir sola al encender. Se puede salir de ella normalmente."
        } else {
            "Falta un permiso de Android para que abra sola al encender (Android 10 o más)."
        }
        // The button is hidden once the permission is granted. The switch listener then stops
        // prompting as well.
        binding.bootPermissionButton.visibility = if (ok) View.GONE else View.VISIBLE
    }

    /**
     * Explains the setting first, then closes with RESULT_BOOT_PERMISSION so the opener opens the
     * overlay setting. Choosing later leaves the panel open.
     */
    private fun pedirPermisoArranque() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Permitir abrir al encender")
            .setMessage(
                "Se abrirá el ajuste de Android «Mostrar sobre otras apps». Activa " +
                    "Acme Kiosk Browser y toca ◁ Atrás para volver. Solo se hace una " +
                    "vez en este equipo."
            )
            .setNegativeButton("Después", null)
            .setPositiveButton("Abrir el ajuste") { _, _ ->
                finishWith(RESULT_BOOT_PERMISSION)
            }
            .show()
    }

    // ----------------------------------------------------- actualización

    private fun checkUpdate() {
        // Disabled so a second check cannot start while one is running.
        binding.updateButton.isEnabled = false
        binding.updateStatus.text = "Buscando actualización…"
        lifecycleScope.launch {
            // runCatching turns any failure from check into a Result. also runs before onFailure
            // and onSuccess, so the button is enabled again on both paths.
            runCatching { AppUpdater.check(loaded) }
                .also { binding.updateButton.isEnabled = true }
                .onFailure {
                    binding.updateStatus.text = "No se pudo revisar: ${it.message}"
                    AppLog.w("Buscar actualización falló", it)
                }
                .onSuccess { update ->
                    if (update == null) {
                        // A null result from check means no newer version is available.
                        binding.updateStatus.text =
                            "Ya tienes la versión más reciente (${AppUpdater.currentVersion()})."
                    } else {
                        binding.updateStatus.text =
                            "Hay una versión nueva: ${update.version} " +
                                "(tienes ${AppUpdater.currentVersion()})."
                        // The download starts only after the operator confirms, because the
                        // message warns that the app restarts during installation.
                        MaterialAlertDialogBuilder(this@AdminActivity)
                            .setTitle("Actualizar a ${update.version}")
                            .setMessage(
                                "Se descarga del servidor del POS y se instala. La app se " +
                                    "cierra y se vuelve a abrir sola. Hazlo cuando no haya " +
                                    "una venta en curso."
                            )
                            .setNegativeButton("Después", null)
                            .setPositiveButton("Actualizar") { _, _ ->
                                downloadUpdate(update)
                            }
                            .show()
                    }
                }
        }
    }

    private fun downloadUpdate(update: AppUpdater.Update) {
        // Disabled for the length of the download, and enabled again by also on both outcomes.
        binding.updateButton.isEnabled = false
        binding.updateStatus.text = "Descargando ${update.version}…"
        lifecycleScope.launch {
            runCatching { AppUpdater.download(this@AdminActivity, update) }
                .also { binding.updateButton.isEnabled = true }
                .onFailure {
                    binding.updateStatus.text = "No se pudo descargar: ${it.message}"
                    AppLog.w("Descarga de actualización falló", it)
                }
                .onSuccess { apk ->
                    if (!AppUpdater.canInstall(this@AdminActivity)) {
                        binding.updateStatus.text =
                            "Descargada. Falta permitir que esta app instale actualizaciones."
                        MaterialAlertDialogBuilder(this@AdminActivity)
                            .setTitle("Permiso de Android")
                            .setMessage(
                                "Android pide permitir que Acme Kiosk Browser instale apps " +
                                    "(solo la primera vez). Se abrirá el ajuste: activa " +
                                    "«Permitir de esta fuente», toca ◁ Atrás para volver y " +
                                    "luego vuelve a tocar «Buscar actualización»."
                            )
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Abrir el ajuste") { _, _ ->
                                finishWith(RESULT_UNKNOWN_SOURCES)
                            }
                            .show()
                    } else {
                        // Se entrega la ruta del archivo a quien abrió el panel.
                        setResult(
                            RESULT_INSTALL_UPDATE,
                            Intent().putExtra(EXTRA_APK, apk.absolutePath)
                        )
                        // finish comes after setResult, so the opener gets RESULT_INSTALL_UPDATE
                        // along with the path.
                        finish()
                    }
                }
        }
    }

    // ------------------------------------------------------------ impresión

    private fun refreshPrinter() {
        val provider = ServiceLocator.printing
        // With no printing provider, all three printer buttons are disabled and the query is
        // skipped.
        if (provider == null) {
            binding.printerStatus.text =
                "Este equipo no tiene una impresora soportada (se integrarán impresoras externas)."
            binding.printTestButton.isEnabled = false
            binding.openDrawerButton.isEnabled = false
            binding.printerRefreshButton.isEnabled = false
            return
        }

        // Placeholder text while the status is read. The coroutine replaces it with the result or
        // the error.
        binding.printerStatus.text = "Consultando impresora…"
        lifecycleScope.launch {
            // RefreshPrinter.kt writes the status text, with jobLabel for the job counts.
            runCatching { refreshPrinter(this@AdminActivity, provider) }
                .onSuccess {
                    // Print and drawer are enabled only after a successful status read, and
                    // disabled again if the read fails.
                    binding.printTestButton.isEnabled = true
                    binding.openDrawerButton.isEnabled = true
                }
                .onFailure {
                    binding.printerStatus.text = "No se pudo leer el estado: ${it.message}"
                    binding.printTestButton.isEnabled = false
                    binding.openDrawerButton.isEnabled = false
                }
        }
    }

    /** Etiqueta en español para el estado de una orden de impresión. */
    internal fun jobLabel(status: String): String = when (status) {
        "PRINTED" -> "impresos"
        "FAILED" -> "fallidos"
        else -> "pendientes"
    }

    private fun printTest() {
        // Returns silently when no provider exists. refreshPrinter has already disabled the button
        // in that case.
        val provider = ServiceLocator.printing ?: return
        binding.printTestButton.isEnabled = false
        lifecycleScope.launch {
            // The ticket carries the device name from loaded, so it shows defaults if printed
            // before the config has loaded.
            val ticket = SampleTickets.test(loaded.deviceName, BuildConfig.VERSION_NAME)
            val result = runCatching { provider.printTest(ticket) }
            // Enabled again before the outcome is reported, so a failure dialog does not leave the
            // button stuck off.
            binding.printTestButton.isEnabled = true
            result
                .onSuccess {
                    AppLog.i("Ticket de prueba impreso")
                    Toast.makeText(
                        this@AdminActivity,
                        "Ticket de prueba enviado",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .onFailure {
                    AppLog.e("Ticket de prueba falló", it)
                    showPrinterError(it)
                }
            // Runs after either outcome, so paper and error state reflect the printer after the
            // attempt.
            refreshPrinter()
        }
    }

    private fun openDrawer() {
        // The drawer button is not disabled while a call is in flight, so repeated taps launch
        // separate openDrawer calls.
        val provider = ServiceLocator.printing ?: return
        lifecycleScope.launch {
            runCatching { provider.openDrawer() }
                .onSuccess {
                    Toast.makeText(this@AdminActivity, "Cajón abierto", Toast.LENGTH_SHORT).show()
                }
                .onFailure { showPrinterError(it) }
        }
    }

    private fun showPrinterError(error: Throwable) {
        // A PrinterException adds its code under the message. Other errors show their message, or
        // their class name when the message is null, for example "IllegalStateException".
        val detail = when (error) {
            is PrinterException -> "${error.message}\n\nCódigo: ${error.code}"
            else -> error.message ?: error::class.java.simpleName
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("No se pudo completar")
            .setMessage(detail)
            .setPositiveButton("Aceptar", null)
            .show()
    }

    // --------------------------------------------------------- hardware

    private fun refreshHardware() {
        lifecycleScope.launch {
            // El informe se arma fuera del hilo principal.
            val report = withContext(Dispatchers.Default) { detectHardware() }
            binding.hardwareSummary.text = buildString {
                append("${report.info.manufacturer} ${report.info.model} " +
                    "· Android ${report.info.androidVersion}")
                append(" · proveedor: ${report.providerId}\n")
                for (cap in report.capabilities) {
                    // Each capability state gets a symbol. The legend appended at the end explains
                    // all four.
                    val mark = when (cap.state) {
                        CapabilityState.AVAILABLE -> "●"
                        CapabilityState.DETECTED -> "◐"
                        CapabilityState.UNKNOWN -> "?"
                        CapabilityState.UNAVAILABLE -> "○"
                    }
                    append("\n$mark ${cap.label}")
                    // The detail is appended only when it is not blank, so capabilities without
                    // one show a bare label.
                    if (!cap.detail.isBlank()) append(" — ${cap.detail}")
                }
                append(
                    "\n\n● disponible   ◐ detectado, pendiente de integrar   " +
                        "? requiere SDK   ○ no disponible"
                )
            }
        }
    }

    companion object {
        /**
         * Codes start at 2, so they never collide with the platform's RESULT_OK (-1),
         * RESULT_CANCELED (0) or RESULT_FIRST_USER (1).
         */
        const val RESULT_CONFIG_CHANGED = 2
        const val RESULT_RELOAD = 3
        const val RESULT_GO_HOME = 4
        const val RESULT_TEST_BRIDGE = 5
        const val RESULT_REMOTE_SUPPORT = 6
        const val RESULT_REMOTE_STORE = 7
        const val RESULT_UNKNOWN_SOURCES = 8

        /** Se pidió instalar la actualización descargada. El archivo viaja en
         *  el extra [EXTRA_APK]. */
        const val RESULT_INSTALL_UPDATE = 9
        /**
         * Holds the downloaded APK's absolute path as a string.
         */
        const val EXTRA_APK = "apk"

        /** Se pidió abrir el ajuste del permiso de arranque. */
        const val RESULT_BOOT_PERMISSION = 10

        /**
         * 3 × 60 × 1000 = 180000 ms, three minutes without user interaction.
         */
        private const val IDLE_MS = 3 * 60 * 1000L
    }
}
