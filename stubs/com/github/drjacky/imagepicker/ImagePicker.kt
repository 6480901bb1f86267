// Stand-in for the ImagePicker library (not served by a reachable registry): it hands the pick to the
// device's own camera or gallery app; cropping, compressing and resizing are left to that app
package com.github.drjacky.imagepicker

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore

class ImagePicker private constructor(private val activity: Activity) {

    companion object {
        fun with(activity: Activity) = ImagePicker(activity)

        fun getFilePath(data: Intent?): String? = data?.data?.path
    }

    private var cameraOnly = false
    private var mimeTypes = arrayOf("image/*")

    fun cameraOnly() = apply { cameraOnly = true }

    fun galleryOnly() = apply { cameraOnly = false }

    fun galleryMimeTypes(mimeTypes: Array<String>) = apply { this.mimeTypes = mimeTypes }

    fun crop() = this

    fun compress(maxSize: Int) = this

    fun maxResultSize(width: Int, height: Int) = this

    fun start(requestCode: Int) = activity.startActivityForResult(
        if (cameraOnly) Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        else Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes),
        requestCode
    )
}
