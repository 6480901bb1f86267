/*
 * Reuses the journeyapps CaptureActivity unchanged under this app's own class.
 */
package com.pelsabex.klgandroid.activities

import com.journeyapps.barcodescanner.CaptureActivity

class QRScannerScreenActivity : CaptureActivity()
