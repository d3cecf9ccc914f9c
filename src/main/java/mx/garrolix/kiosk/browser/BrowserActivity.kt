/*
 * The kiosk's main screen. onCreate makes the scanner and NFC controllers (the scanner registers
 * for an activity result, so it must exist before the activity starts), then reads the stored
 * config: an unprovisioned kiosk goes to SetupActivity, a provisioned one gets its hardware
 * settings, window mode and Lock Task, a WebView on the start URL gated by OriginPolicy, and the
 * HardwareBridge. Admin entry goes through PinPrompt, and every AdminActivity result code is acted
 * on here. Connectivity, scanner and NFC readings reach the page as bridge events.
 */
package mx.garrolix.kiosk.browser

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.launch
import mx.garrolix.kiosk.ServiceLocator
import mx.garrolix.kiosk.admin.AdminActivity
import mx.garrolix.kiosk.admin.PinPrompt
import mx.garrolix.kiosk.admin.SetupActivity
import mx.garrolix.kiosk.bridge.HardwareBridge
import mx.garrolix.kiosk.core.config.KioskConfig
import mx.garrolix.kiosk.core.log.AppLog
import mx.garrolix.kiosk.core.security.OriginPolicy
import mx.garrolix.kiosk.databinding.ActivityBrowserBinding
import mx.garrolix.kiosk.devices.CustomerDisplayHub
import mx.garrolix.kiosk.devices.Devices
import mx.garrolix.kiosk.devices.NfcController
import mx.garrolix.kiosk.devices.ScannerController
import mx.garrolix.kiosk.kiosk.AppUpdater
import mx.garrolix.kiosk.kiosk.BootPermission
import mx.garrolix.kiosk.kiosk.KioskController
import mx.garrolix.kiosk.kiosk.RemoteSupport
import mx.garrolix.kiosk.kiosk.ZohoInstaller
import org.json.JSONObject

/** Pantalla principal del quiosco: la web del POS con el puente de hardware. */
class BrowserActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBrowserBinding
    private lateinit var scanner: ScannerController
    private lateinit var nfc: NfcController
    private lateinit var devices: Devices
    private lateinit var policy: OriginPolicy

    // Null hasta que la configuración cargó y resultó aprovisionada.
    internal var webView: WebView? = null
    internal var bridge: HardwareBridge? = null
    private var bridgeStatus: HardwareBridge.Status? = null
    private var connectivity: ConnectivityMonitor? = null
    // La pantalla del cliente se crea la primera vez que la página la usa.
    private var display: CustomerDisplayHub? = null
    private var config = KioskConfig()

    // Origen de la última navegación: al cambiar, el lector y la antena se detienen.
    private var currentOrigin: String? = null
    // Un error del documento principal deja el aviso visible aunque luego termine la carga.
    private var loadFailed = false

    private val handler = Handler(Looper.getMainLooper())
    private val autoReload = object : Runnable {
        override fun run() {
            AppLog.i("Recarga periódica (${config.autoReloadMinutes} min)")
            webView?.reload()
            handler.postDelayed(this, config.autoReloadMinutes * 60_000L)
        }
    }

    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        fileCallback = null
    }

    // Una sola petición de permiso de Android a la vez; la anterior se niega.
    private var onPermission: ((Boolean) -> Unit)? = null
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        onPermission?.invoke(ok)
        onPermission = null
    }

    private val adminLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        onAdminResult(r.resultCode, r.data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        scanner = ScannerController(this) { bridge?.emit("scan", it) }
        nfc = NfcController(this) { bridge?.emit("nfc", it) }
        devices = Devices(scanner, nfc) { display ?: CustomerDisplayHub(this, policy).also { display = it } }

        lifecycleScope.launch {
            val c = ServiceLocator.config.current()
            if (!c.isProvisioned) {
                AppLog.i("Equipo sin configurar: abriendo asistente")
                startActivity(Intent(this@BrowserActivity, SetupActivity::class.java))
                finish()
                return@launch
            }
            start(c)
        }
    }

    private fun start(c: KioskConfig) {
        config = c
        policy = OriginPolicy(c.allowedHosts, c.bridgeOrigins)
        ServiceLocator.applyHardwareSettings(c)
        applyKiosk()
        if (c.clearSessionOnStart) {
            CookieManager.getInstance().removeAllCookies(null)
            WebStorage.getInstance().deleteAllData()
            AppLog.i("Sesión web borrada al iniciar")
        }

        binding.splashDevice.text = c.deviceName
        binding.splash.isVisible = true
        binding.errorOverlay.isVisible = false
        binding.adminButton.isVisible = c.showAdminButton
        binding.adminHotspot.isVisible = !c.showAdminButton
        binding.adminButton.setOnClickListener { openAdmin() }
        // Entrada oculta: mantener presionada la esquina.
        binding.adminHotspot.setOnLongClickListener { openAdmin(); true }
        binding.retryButton.setOnClickListener {
            binding.errorOverlay.isVisible = false
            webView?.reload()
        }

        val web = createWebView()
        binding.webContainer.addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView = web
        bridge = HardwareBridge(
            this, lifecycleScope, policy, { config }, { connectivity?.isOnline == true },
            ::printPage, devices,
            onOpenAdmin = ::openAdmin,
            onGoHome = { web.loadUrl(config.startUrl) },
            onRemoteSupport = ::remoteSupport,
        ).also { bridgeStatus = it.install(web) }

        connectivity = ConnectivityMonitor(this) { online ->
            binding.offlineBadge.isVisible = !online
            bridge?.emit("connectivity", JSONObject().put("online", online))
            AppLog.i(if (online) "Red recuperada" else "Sin red")
            if (online && config.reloadOnReconnect) web.reload()
        }.also {
            binding.offlineBadge.isVisible = !it.isOnline
            it.start()
        }
        if (c.autoReloadMinutes > 0) handler.postDelayed(autoReload, c.autoReloadMinutes * 60_000L)

        AppLog.i("Abriendo ${AppLog.redactUrl(c.startUrl)}")
        web.loadUrl(c.startUrl)
    }

    private fun applyKiosk() {
        KioskController.applyWindow(this, config, ServiceLocator.kioskSuspended)
        KioskController.enterLockTaskIfAllowed(this, config, ServiceLocator.kioskSuspended)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (policy.isNavigationAllowed(url)) return false
                AppLog.w("Navegación bloqueada: ${AppLog.redactUrl(url)}")
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                loadFailed = false
                bridge?.onNavigationStarted(url)
                val origin = url?.let { OriginPolicy.originOf(it) }
                if (currentOrigin != null && origin != currentOrigin) devices.stopForNewOrigin()
                currentOrigin = origin
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (!loadFailed) {
                    binding.splash.isVisible = false
                    binding.errorOverlay.isVisible = false
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                loadFailed = true
                AppLog.w("Error de carga ${error.errorCode}: ${error.description} (${AppLog.redactUrl(request.url.toString())})")
                binding.splash.isVisible = false
                binding.errorTitle.text = "No se pudo abrir la página"
                binding.errorMessage.text = error.description
                binding.errorDetail.text = "Código ${error.errorCode} · ${AppLog.redactUrl(request.url.toString())}"
                binding.errorOverlay.isVisible = true
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progress.progress = newProgress
                binding.progress.isVisible = newProgress < 100
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                if (!config.allowFileUpload) {
                    callback.onReceiveValue(null)
                    return true
                }
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                runCatching { fileChooser.launch(params.createIntent()) }.onFailure {
                    AppLog.w("No se pudo abrir el selector de archivos", it)
                    fileCallback = null
                    callback.onReceiveValue(null)
                }
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                if (!config.allowCamera || PermissionRequest.RESOURCE_VIDEO_CAPTURE !in request.resources) {
                    request.deny()
                    return
                }
                withPermission(Manifest.permission.CAMERA) { ok ->
                    if (ok) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else request.deny()
                }
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                if (!config.allowLocation) {
                    callback.invoke(origin, false, false)
                    return
                }
                withPermission(Manifest.permission.ACCESS_FINE_LOCATION) { ok -> callback.invoke(origin, ok, false) }
            }
        }
    }

    /** Concede solo si Android ya otorgó el permiso o el usuario lo otorga ahora. */
    private fun withPermission(permission: String, then: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            then(true)
            return
        }
        onPermission?.invoke(false)
        onPermission = then
        permissionLauncher.launch(permission)
    }

    private fun printPage() {
        val web = webView ?: return
        val job = "${config.deviceName.ifBlank { "Quiosco" }} · ${web.title.orEmpty()}"
        getSystemService(PrintManager::class.java)?.print(job, web.createPrintDocumentAdapter(job), null)
        AppLog.i("Impresión de la página solicitada")
    }

    // ------------------------------------------------------------ admin

    private fun openAdmin() {
        PinPrompt.show(this, config.pinHash) {
            adminLauncher.launch(Intent(this, AdminActivity::class.java))
        }
    }

    private fun onAdminResult(code: Int, data: Intent?) {
        val web = webView ?: return
        when (code) {
            // Recrear vuelve a leer la configuración y a aplicarla entera (política de orígenes,
            // puente, ventana, Lock Task con la bandera de suspensión).
            AdminActivity.RESULT_CONFIG_CHANGED -> recreate()
            AdminActivity.RESULT_RELOAD -> web.reload()
            AdminActivity.RESULT_GO_HOME -> web.loadUrl(config.startUrl)
            AdminActivity.RESULT_TEST_BRIDGE -> testBridge(web)
            AdminActivity.RESULT_REMOTE_SUPPORT ->
                if (!RemoteSupport.openZoho(this)) message("Soporte remoto", "No se pudo abrir Zoho Assist.")
            AdminActivity.RESULT_REMOTE_STORE ->
                if (!RemoteSupport.openStore(this)) message("Soporte remoto", "No se pudo abrir Play Store.")
            AdminActivity.RESULT_UNKNOWN_SOURCES -> openOutside(AppUpdater.unknownSourcesIntent(this), "permiso de instalar")
            AdminActivity.RESULT_INSTALL_UPDATE -> data?.getStringExtra(AdminActivity.EXTRA_APK)?.let { path ->
                runCatching { AppUpdater.install(this, File(path)) }.onFailure {
                    AppLog.e("No se pudo instalar la actualización", it)
                    message("Actualización", "No se pudo instalar: ${it.message}")
                }
            }
            AdminActivity.RESULT_BOOT_PERMISSION -> openOutside(BootPermission.settingsIntent(this), "permiso de arranque")
        }
    }

    /** Abre un ajuste de Android en modo mantenimiento; el quiosco se restablece al volver. */
    private fun openOutside(intent: Intent, label: String) {
        RemoteSupport.beginMaintenance(this, label)
        runCatching { startActivity(intent) }.onFailure {
            AppLog.e("No se pudo abrir $label", it)
            message(label, "No se pudo abrir el ajuste de Android.")
        }
    }

    private fun testBridge(web: WebView) {
        web.evaluateJavascript("typeof ISTCNative + ' / ' + typeof ISTCKiosk") { js ->
            val origin = web.url?.let { OriginPolicy.originOf(it) }
            val allowed = origin != null && policy.isBridgeOriginAllowed(origin)
            message(
                "Prueba del puente",
                "Instalación: $bridgeStatus\nOrigen: ${origin ?: "—"} (${if (allowed) "autorizado" else "sin acceso"})" +
                    "\nEn la página (ISTCNative / ISTCKiosk): ${js?.trim('"')}",
            )
        }
    }

    /** app.remoteSupport(liga): PIN, instalar Zoho si falta, y abrir la liga de registro. */
    private fun remoteSupport(liga: String) {
        PinPrompt.show(this, config.pinHash) {
            lifecycleScope.launch {
                if (!RemoteSupport.status(this@BrowserActivity).installed) {
                    Toast.makeText(this@BrowserActivity, "Descargando Zoho Assist…", Toast.LENGTH_SHORT).show()
                    val failure = runCatching {
                        ZohoInstaller.instalar(this@BrowserActivity, ZohoInstaller.descargar(this@BrowserActivity, config))
                    }.exceptionOrNull()
                    if (failure != null) {
                        AppLog.e("Soporte remoto: no se pudo instalar Zoho Assist", failure)
                        message("Soporte remoto", "No se pudo instalar Zoho Assist: ${failure.message}")
                        return@launch
                    }
                }
                AppLog.i("Soporte remoto: liga de registro ${AppLog.redactUrl(liga)}")
                openOutside(ZohoInstaller.intentRegistro(this@BrowserActivity, liga), "registro de Zoho Assist")
            }
        }
    }

    private fun message(title: String, text: String) {
        MaterialAlertDialogBuilder(this).setTitle(title).setMessage(text).setPositiveButton("Aceptar", null).show()
    }

    // -------------------------------------------------------- ciclo de vida

    /** El lector de teclado ve las teclas antes que la página. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        scanner.onKeyEvent(event) || super.dispatchKeyEvent(event)

    override fun onResume() {
        super.onResume()
        nfc.onResume()
        // Al volver de Zoho o de un ajuste, el quiosco se aplica otra vez.
        if (RemoteSupport.onBrowserResumed(this) && webView != null) applyKiosk()
    }

    override fun onPause() {
        nfc.onPause()
        RemoteSupport.onBrowserPaused()
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(autoReload)
        connectivity?.stop()
        scanner.release()
        display?.release()
        webView?.destroy()
        super.onDestroy()
    }
}
