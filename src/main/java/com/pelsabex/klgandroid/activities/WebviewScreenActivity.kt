/*
 * Hosts a web portal in a WebView and connects it to native QR scanning, image picking for file
 * inputs, and push-token registration. onCreate picks a start URL, then fetches Firebase Remote
 * Config; the WebView is configured and loaded only once that fetch completes, so remoteConfig is
 * assigned before any navigation callback reads it. The WebViewClient sends URLs that match
 * remote-config values to the scanner under request codes 1001 and 1003–1005, and onActivityResult
 * maps each code back to a target URL. File-chooser requests wait in mUploadMessage until the
 * picker result (code 1002) or a cancel answers them, and back navigation skips login/logout pages
 * and takes two presses to leave.
 */
package com.pelsabex.klgandroid.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.github.drjacky.imagepicker.ImagePicker
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.zxing.integration.android.IntentIntegrator
import com.pelsabex.klgandroid.PelsaBexApp
import com.pelsabex.klgandroid.R
import com.pelsabex.klgandroid.data.FcmTokenData
import com.pelsabex.klgandroid.databinding.ActivityWebviewScreenBinding
import com.pelsabex.klgandroid.utils.sha256

class WebviewScreenActivity : AppCompatActivity() {

    private lateinit var binding : ActivityWebviewScreenBinding

    /**
     * Counts closeScreen calls for the life of the activity; the first call only warns, and the
     * second and any later call finishes the screen.
     */
    private var countBack = 0
    /**
     * Pending WebView file-chooser callback; each request stored here is answered by
     * onReceiveValue and then cleared, either by cancelWebViewFilePicker or by the 1002 result
     * branch.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    private lateinit var remoteConfig: FirebaseRemoteConfig
    private var lastUrl = ""
    /**
     * Overwritten in generateCurrentUrl before first use; updated on every in-app navigation so it
     * can be saved and restored across recreation.
     */
    private var currentUrl = "https://portal.example/priority/home"
    /**
     * Reused list for the chooser result; it is cleared before each use, so exactly one Uri is
     * ever delivered.
     */
    private val results= mutableListOf<Uri>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before initRemoteConfig, because initWebView loads currentUrl once the config
        // fetch completes.
        generateCurrentUrl(savedInstanceState)
        initRemoteConfig()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read back in generateCurrentUrl.
        outState.putString("currentUrl", currentUrl)
    }

    /**
     * Later assignments win, so the precedence is saved state, then the notification's
     * click_action extra, then the login-based default; a missing isLogin preference counts as
     * logged in and opens home.
     */
    private fun generateCurrentUrl(instanceState: Bundle?){
        //set default url based on login status
        currentUrl =
            if(PelsaBexApp.prefs.pull("isLogin", true)) "https://portal.example/priority/home"
            else "https://portal.example/priority/login"

        intent.getStringExtra("click_action")?.also {
            currentUrl = it
        }

        instanceState?.let {
            it.getString("currentUrl")?.let {
                currentUrl = it
            }
        }
    }

    private fun initRemoteConfig(){
        remoteConfig = Firebase.remoteConfig
        // onComplete runs on success and on failure, so the WebView is initialized either way; on
        // failure getString serves whatever values are already active.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(object : OnCompleteListener<Boolean> {
                override fun onComplete(task: Task<Boolean>) {
                    initWebView()
                }
            })
    }

    private fun initWebView(){
        binding.webview.apply{

            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            with(settings){
                javaScriptEnabled = true
                domStorageEnabled = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Blocks insecure subresources on secure pages; the API check is needed
                    // because this property only exists from Lollipop.
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                }
            }

            webViewClient = object : WebViewClient() {
                // Returning true stops the WebView from loading by itself, so every URL goes
                // through this method and is either sent to the scanner, loaded explicitly, or
                // handed to another app.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    url?.let {
                        // Branches compare the exact URL against remote-config values in order, so
                        // if two keys held the same value the first branch would win.
                        when(it){
                            remoteConfig.getString("qrscannerUrlStron") -> {
                                openQRScannerWithRequestCode(1001)
                            }
                            remoteConfig.getString("qrscannerUrlSklgv") -> {
                                openQRScannerWithRequestCode(1003)
                            }
                            remoteConfig.getString("qrscannerUrlSklgt") -> {
                                openQRScannerWithRequestCode(1004)
                            }
                            remoteConfig.getString("qrscannerUrlStvklgv") -> {
                                openQRScannerWithRequestCode(1005)
                            }
                            else -> {
                                // URLs passing this prefix check stay in the WebView and are
                                // tracked in currentUrl; any other URL is handed to another app
                                // through ACTION_VIEW.
                                if(it.startsWith("") || it.startsWith("")){
                                    lastUrl = currentUrl
                                    currentUrl = it
                                    binding.webview.loadUrl(it)
                                    // Reaching login or logout marks the user as logged out, so
                                    // the next cold start opens the login page instead of home.
                                    if(it == "https://portal.example/priority/logout"
                                        || it == "https://portal.example/priority/login"
                                    ){
                                        PelsaBexApp.prefs.push("isLogin", false)
                                    }
                                } else {
                                    Intent(Intent.ACTION_VIEW, Uri.parse(it)).let {
                                        startActivity(it)
                                    }
                                }

                            }
                        }
                    }
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    url?.let {
                        if(url.startsWith("") || url.startsWith("")){
                            // The page's cookies are persisted as one "; "-separated string for
                            // setCookieManager to restore later. The session id is taken from it;
                            // for example, "a=1; PHPSESSID=xyz" gives "xyz".
                            CookieManager.getInstance().getCookie(url).also { cookiesString ->
                                PelsaBexApp.prefs.push("myCookies", cookiesString)
                                //save fcm token once the session cookie is set
                                val sessionCookie = cookiesString?.split("; ")?.firstOrNull { it.startsWith("PHPSESSID=") }
                                // Registration happens only once, and only after a session cookie
                                // exists, because the session id becomes the database key.
                                if(!isMyFcmTokenSaved() && sessionCookie != null){
                                    saveToken(
                                        sessionCookie.removePrefix("PHPSESSID="),
                                        PelsaBexApp.prefs.pull("", "")
                                    )
                                }
                            }
                            //update isLogin
                            if(url == "https://portal.example/priority/home"){
                                // Landing on home marks the user as logged in for the next cold
                                // start.
                                PelsaBexApp.prefs.push("isLogin", true)
                            }
                        }
                    }

                    super.onPageFinished(view, url)
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Any earlier request is answered with null before it is replaced, so the page
                    // is not left waiting on an abandoned chooser.
                    if(mUploadMessage != null){
                        mUploadMessage?.onReceiveValue(null)
                    }
                    mUploadMessage = filePathCallback
                    openImagePicker()
                    return true
                }
            }

            // Cookies are restored before loadUrl so that the saved session is sent with the first
            // request.
            setCookieManager(binding.webview)

            loadUrl(currentUrl)
        }
    }

    private fun setCookieManager(webView : WebView){
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        }


        //set old cookies
        PelsaBexApp.prefs.pull("myCookies", "").also {
            if(it.isNotEmpty()){
                // Clears the current cookie jar so that only the saved set remains. Each ";
                // "-separated entry is then set one at a time; "a=1; b=2" gives two setCookie
                // pairs.
                cookieManager.removeAllCookie()
                it.split("; ").forEach { cookie ->
                    cookieManager.setCookie("", cookie)
                    cookieManager.setCookie("", cookie)
                }
            }
        }

    }

    private fun isMyFcmTokenSaved() : Boolean {
        return PelsaBexApp.prefs.pull("", false)
    }

    /**
     * The saved flag is set as soon as the write is issued, whatever its result. The record,
     * holding the token and the current epoch milliseconds, is stored under fcmtokens/<SHA-256 of
     * the session id>.
     */
    private fun saveToken(sessionId : String, fcmToken : String){
        PelsaBexApp.prefs.push("", true)
        val dataToken = FcmTokenData(fcmToken, System.currentTimeMillis())

        Firebase.database.reference.child("fcmtokens").child(sessionId.sha256())
            .setValue(dataToken)
    }

    /**
     * Launches ZXing with the app's own capture activity and an unlocked orientation; the scan
     * comes back to onActivityResult under the given request code.
     */
    private fun openQRScannerWithRequestCode(requestCode: Int) {
        IntentIntegrator(this)
            .setOrientationLocked(false)
            .setRequestCode(requestCode)
            .setCaptureActivity(QRScannerScreenActivity::class.java)
            .initiateScan()
    }

    /**
     * Lets the user pick camera or gallery. Cancel or back answers the chooser with null, while
     * choosing an option only dismisses the dialog, which does not fire the cancel listener, so
     * the callback stays pending until the 1002 result.
     */
    private fun openImagePicker(){

        LayoutInflater.from(this).inflate(R.layout.dialog_choose_app, null).also {
            val cameraProvider = it.findViewById<View>(R.id.lytCameraPick)
            val galleryProvider = it.findViewById<View>(R.id.lytGalleryPick)
            val alertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.title_choose_image_provider)
                .setView(it)
                .setOnCancelListener {
                    cancelWebViewFilePicker()
                }
                .setNegativeButton(R.string.action_cancel) { _, _ ->
                    cancelWebViewFilePicker()
                }
                .show()

            cameraProvider.setOnClickListener {
                openImagePickerCameraOnly()
                alertDialog.dismiss()
            }

            galleryProvider.setOnClickListener {
                openImagePickerGalleryOnly()
                alertDialog.dismiss()
            }
        }
    }

    private fun cancelWebViewFilePicker(){
        mUploadMessage?.onReceiveValue(null)
        mUploadMessage = null
    }

    /**
     * Gallery picks are limited to PNG/JPEG, then cropped, compressed and capped at 1080×1080
     * before returning under code 1002.
     */
    private fun openImagePickerGalleryOnly() {
        ImagePicker.with(this)
            .galleryOnly()
            .galleryMimeTypes(  //Exclude gif images
                mimeTypes = arrayOf(
                    "image/png",
                    "image/jpg",
                    "image/jpeg"
                )
            )
            .crop()
            .compress(1024)
            .maxResultSize(1080, 1080)
            .start(1002)
    }

    /**
     * Same pipeline and request code as the gallery path, but it captures a new photo with the
     * camera.
     */
    private fun openImagePickerCameraOnly() {
        ImagePicker.with(this)
            .cameraOnly()
            .galleryMimeTypes(  //Exclude gif images
                mimeTypes = arrayOf(
                    "image/png",
                    "image/jpg",
                    "image/jpeg"
                )
            )
            .crop()
            .compress(1024)
            .maxResultSize(1080, 1080)
            .start(1002)
    }

    /**
     * Request codes here mirror those used by the scanner launches (1001, 1003–1005) and the image
     * picker (1002).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            1001 -> {
                val targetUrl = remoteConfig.getString("qrscannerTargetUrlStron")
                goToForm(resultCode, data, targetUrl)
            }

            1002 -> {
                if (resultCode != Activity.RESULT_OK) {
                    mUploadMessage?.onReceiveValue(null)
                } else {
                    ImagePicker.getFilePath(data)!!
                        .let {
                            if(!it.startsWith("file://")) "file://$it" else it
                        }
                        .also{
                            results.clear()
                            results.add(Uri.parse(it))
                            mUploadMessage?.onReceiveValue(results.toTypedArray())
                        }

                }
                // Cleared after both outcomes, so the next chooser request starts with no pending
                // callback.
                mUploadMessage = null
            }
            1003 -> {
                val targetUrl = remoteConfig.getString("qrscannerTargetUrlSklgv")
                goToForm(resultCode, data, targetUrl)
            }
            1004 -> {
                val targetUrl = remoteConfig.getString("qrscannerTargetUrlSklgt")
                goToForm(resultCode, data, targetUrl)
            }
            1005 -> {
                val targetUrl = remoteConfig.getString("qrscannerTargetUrlStvklgv")
                goToForm(resultCode, data, targetUrl)
            }
            else ->  {
                // Unknown codes show a toast and are passed on to the default handling.
                showMessage("Unsupported Request Code")
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun goToForm(resultCode: Int, data: Intent?, scannerTargetUrl: String){
        IntentIntegrator.parseActivityResult(resultCode, data)?.also {
            // Null contents means the user backed out of the scanner without a result.
            if (it.contents == null) {
                showMessage("Cancelled")
            } else {
                showMessage("Scanned: " + it.contents)
                // the scanned content is encoded and appended to the target url after an encoded '&'
                binding.webview.loadUrl(
                    "${scannerTargetUrl.trimEnd(*charArrayOf())}%26${Uri.encode(it.contents)}"
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The request code is not checked; any result whose first permission was granted reopens
        // the picker dialog.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openImagePicker()
        } else {
            showMessage("Approve permissions to open ImagePicker")
        }
    }

    override fun onBackPressed() {
        // backUrl is the page now shown, and preBackUrl is the one goBack would reveal; canGoBack
        // guarantees that currentIndex - 1 is a valid index.
        if (binding.webview.canGoBack()) {
            val backUrl =
                binding.webview.copyBackForwardList().run {
                    getItemAtIndex(currentIndex)
                        .url.toString()
                        .trimEnd(*charArrayOf())
                }

            val backForwardList = binding.webview.copyBackForwardList()
            val indexBackUrl = backForwardList.currentIndex - 1
            val preBackUrl = backForwardList.getItemAtIndex(indexBackUrl).url.toString().trimEnd(*charArrayOf())

            // never navigate back into the login/logout pages, leave the screen instead
            when(preBackUrl){
                "https://portal.example/priority/login", "https://portal.example/priority/logout" -> {
                    // Example: with history [login, home] and home showing, going back would
                    // reveal login, so the screen closes instead.
                    closeScreen()
                }
                "https://portal.example/priority/home" -> {
                    // With home behind, the screen also closes when the current page is login or
                    // logout; otherwise it goes back as usual.
                    when(backUrl){
                        "https://portal.example/priority/login", "https://portal.example/priority/logout" -> {
                            closeScreen()
                        }
                        else -> {
                            binding.webview.goBack()
                        }
                    }
                }
                else -> {
                    binding.webview.goBack()
                }
            }

        } else {
            closeScreen()
        }
    }

    /**
     * Two calls are needed to finish: the first shows the exit warning and the second and any
     * later call finish the activity.
     */
    private fun closeScreen() {
        countBack++
        if (countBack <= 1) {
            Toast.makeText(this, getString(R.string.exit_warning), Toast.LENGTH_SHORT).show()
        } else {
            finish()
        }
    }

    /**
     * A notification tapped while this instance is running loads its click_action URL in place,
     * and currentUrl is updated so that it is saved on recreation.
     */
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        newIntent?.let {
            it.getStringExtra("click_action")?.also {
                currentUrl = it
                binding.webview.loadUrl(currentUrl)
            }
        }
    }

    private fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Routes the toolbar's up arrow through the same history rules as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
