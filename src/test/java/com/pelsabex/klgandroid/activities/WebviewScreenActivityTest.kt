/*
 * Robolectric tests that drive WebviewScreenActivity from outside: the helpers fire its
 * WebViewClient and WebChromeClient callbacks through shadows instead of loading real pages. The
 * tests then read the last loaded URL, PelsaBexApp.prefs, toasts, dialogs and the stub Firebase
 * maps. Tests that depend on the sign-in flag write isLogin first.
 */
package com.pelsabex.klgandroid.activities

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelsabex.klgandroid.PelsaBexApp
import com.pelsabex.klgandroid.R
import com.pelsabex.klgandroid.data.FcmTokenData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebviewScreenActivityTest {

    /**
     * Prefix of every URL the tests open or expect the web view to load.
     */
    private val portal = "https://portal.example/priority/"

    @Before
    fun clearFirebase() {
        // Both maps belong to process-wide objects, so without clearing, an earlier test's entries
        // would show up here.
        FirebaseDatabase.values.clear()
        FirebaseRemoteConfig.values.clear()
    }

    /**
     * setup runs the whole lifecycle, so the first page is already loaded when this returns.
     */
    private fun start(intent: Intent = Intent()) =
        Robolectric.buildActivity(WebviewScreenActivity::class.java, intent).setup()

    private fun ActivityController<WebviewScreenActivity>.webView() = get().findViewById<WebView>(R.id.webview)

    /**
     * Returns the client's override decision; true means the activity handled the link instead of
     * the WebView.
     */
    private fun ActivityController<WebviewScreenActivity>.open(url: String) =
        shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), url)

    private fun ActivityController<WebviewScreenActivity>.pageFinished(url: String, vararg cookies: String) {
        // Clearing first means the activity sees exactly the cookies given here, in order, when it
        // reads them for the finished page.
        CookieManager.getInstance().removeAllCookie()
        cookies.forEach { CookieManager.getInstance().setCookie(url, it) }
        shadowOf(webView()).webViewClient.onPageFinished(webView(), url)
    }

    private fun ActivityController<WebviewScreenActivity>.lastUrl() = shadowOf(webView()).lastLoadedUrl

    @Test
    fun opensLoginWhenSignedOutNotificationLinksAndTheSavedPage() {
        PelsaBexApp.prefs.push("isLogin", false)
        assertEquals(portal + "login", start().lastUrl())
        // A click_action extra, as a notification carries, wins over the signed-out login page.
        assertEquals(portal + "orders", start(Intent().putExtra("click_action", portal + "orders")).lastUrl())

        val screen = start()
        screen.open(portal + "profile")
        // recreate builds a new instance, so the profile URL must come from what the activity kept
        // when the link was opened.
        assertEquals(portal + "profile", screen.recreate().lastUrl())
    }

    @Test
    fun linksLoadInTheSameWebViewAndLogoutSignsOut() {
        val screen = start()
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, screen.webView().settings.mixedContentMode)
        assertTrue(screen.open(portal + "orders"))
        assertEquals(portal + "orders", screen.lastUrl())
        screen.open(portal + "logout")
        // The default true makes this fail unless logout actually wrote false.
        assertFalse(PelsaBexApp.prefs.pull("isLogin", true))
    }

    @Test
    fun cookiesAreKeptAndHomeSignsIn() {
        PelsaBexApp.prefs.push("isLogin", false)
        start().pageFinished(portal + "home", "PHPSESSID=abc")
        assertEquals("PHPSESSID=abc", PelsaBexApp.prefs.pull("myCookies", ""))
        assertTrue(PelsaBexApp.prefs.pull("isLogin", false))

        CookieManager.getInstance().removeAllCookie()
        start()
        // Cookies were wiped just before, so this shows the new activity restores the stored
        // cookie string on create.
        assertTrue(CookieManager.getInstance().hasCookies())
    }

    @Test
    fun deviceIsRegisteredOnceUnderTheHashedSessionId() {
        val screen = start()
        screen.pageFinished(portal + "login")
        assertTrue(FirebaseDatabase.values.isEmpty())
        screen.pageFinished(portal + "home", "lang=en", "PHPSESSID=abc")
        screen.pageFinished(portal + "orders", "PHPSESSID=def")
        val key = "fcmtokens/ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        // One key only, although a later page came with another PHPSESSID, so the device is
        // registered once.
        assertEquals(setOf(key), FirebaseDatabase.values.keys)
        assertTrue(FirebaseDatabase.values[key] is FcmTokenData)
    }

    @Test
    fun qrLinksOpenTheScannerAndItsResultOpensTheForm() {
        val screen = start()
        // Opening each name's scan URL must start the scanner with that name's request code, 1001
        // for Stron up to 1005 for Stvklgv.
        mapOf("Stron" to 1001, "Sklgv" to 1003, "Sklgt" to 1004, "Stvklgv" to 1005).forEach { (name, code) ->
            FirebaseRemoteConfig.values["qrscannerUrl$name"] = "${portal}scan$name"
            FirebaseRemoteConfig.values["qrscannerTargetUrl$name"] = "${portal}form$name?id=1"
            screen.open("${portal}scan$name")
            val scan = shadowOf(screen.get()).nextStartedActivityForResult
            assertEquals(code, scan.requestCode)
            assertEquals(QRScannerScreenActivity::class.java.name, scan.intent.component!!.className)
            shadowOf(screen.get()).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "42"))
            // The scan text 42 is appended after %26, the encoded ampersand, so ?id=1 becomes
            // ?id=1%2642.
            assertEquals("${portal}form$name?id=1%2642", screen.lastUrl())
        }
        screen.open("${portal}scanStron")
        shadowOf(screen.get()).receiveResult(
            shadowOf(screen.get()).nextStartedActivity, Activity.RESULT_CANCELED, null)
        // A cancelled scan arrives with null data, and the activity answers with a toast.
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uploadHandsThePageOnlyTheFileJustPicked() {
        val screen = start()
        // Collects what each chooser callback receives, null standing for no file.
        val picks = mutableListOf<List<Uri>?>()
        fun choose(): AlertDialog {
            shadowOf(screen.webView()).webChromeClient.onShowFileChooser(
                screen.webView(), ValueCallback { picks.add(it?.toList()) }, null)
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        // Answers the latest request 1002 and returns its intent action, telling a camera launch
        // from a gallery one.
        fun pick(resultCode: Int, path: String) = shadowOf(screen.get()).nextStartedActivityForResult.let {
            assertEquals(1002, it.requestCode)
            shadowOf(screen.get()).receiveResult(it.intent, resultCode, Intent().setData(Uri.parse("file://$path")))
            it.intent.action
        }

        val dialog = choose()
        assertEquals("Choose an image from", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.findViewById<TextView>(R.id.lytCameraPick)!!.apply { assertEquals("Camera", text) }.performClick()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick(Activity.RESULT_OK, "/photos/a.jpg"))
        choose().findViewById<TextView>(R.id.lytGalleryPick)!!.apply { assertEquals("Gallery", text) }.performClick()
        assertEquals(Intent.ACTION_GET_CONTENT, pick(Activity.RESULT_OK, "/photos/b.png"))
        choose().findViewById<TextView>(R.id.lytGalleryPick)!!.performClick()
        // A cancelled pick, the Cancel button and cancelling the dialog must each hand the
        // callback null once.
        pick(Activity.RESULT_CANCELED, "/photos/c.png")
        choose().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        choose().cancel()
        // Runs the dialog's posted cancel callbacks before the list is checked.
        shadowOf(Looper.getMainLooper()).idle()

        // Five choose calls give five entries, so every chooser answers its own callback exactly
        // once and never repeats an earlier file.
        assertEquals(listOf(listOf(Uri.parse("file:///photos/a.jpg")), listOf(Uri.parse("file:///photos/b.png")),
            null, null, null), picks)
    }

    @Test
    fun permissionResultOpensTheChooserOrAsksForApproval() {
        val screen = start()
        // Request code 0 with a single CAMERA result: granted shows a dialog, denied shows the
        // approval toast.
        screen.get().onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        screen.get().onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Approve permissions to open ImagePicker", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backFollowsHistoryButNeverIntoOrOutOfSignIn() {
        // Builds a fresh screen, pushes the given history, presses back once and returns the
        // WebView to read its url.
        fun back(vararg history: String) = start().apply {
            history.forEach { shadowOf(webView()).pushEntryToHistory(it) }
            get().onBackPressed()
        }.webView()
        assertEquals(portal + "home", back(portal + "home", portal + "orders").url)
        // Login before orders: back does not step into login, it stays on orders and warns
        // instead.
        assertEquals(portal + "orders", back(portal + "login", portal + "orders").url)
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertEquals(portal + "login", back(portal + "home", portal + "login").url)
    }

    @Test
    fun backWithNowhereToGoWarnsThenCloses() {
        val screen = start()
        screen.get().onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        // The first press with no history warns and leaves the activity open.
        assertFalse(screen.get().isFinishing)
        screen.get().onSupportNavigateUp()
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun notificationLinkWhileOpenLoadsIt() {
        val screen = start()
        // newIntent reaches the running instance, which loads the link without being recreated.
        screen.newIntent(Intent().putExtra("click_action", portal + "orders/7"))
        assertEquals(portal + "orders/7", screen.lastUrl())
    }

    @Test
    fun unknownRequestCodeIsReported() {
        // Code 7 is none of the 1001 to 1005 codes the activity starts with, and data is null.
        shadowOf(start().get()).callOnActivityResult(7, Activity.RESULT_OK, null)
        assertEquals("Unsupported Request Code", ShadowToast.getTextOfLatestToast())
    }
}
