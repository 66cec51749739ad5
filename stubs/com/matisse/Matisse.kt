// Stand-in for the Matisse picker, which is not served: it hands the choice to the system picker
// (ACTION_GET_CONTENT with the chosen MIME types) and reads that picker's result.
package com.matisse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.ImageView

/** Loads the picker's thumbnails; the system picker draws its own, so nothing calls it here. */
interface ImageEngine {
    fun loadImage(context: Context, imageView: ImageView, uri: Uri?)
}

object MimeTypeManager {
    fun ofImage(): Set<String> = setOf("image/*")
    fun ofVideo(): Set<String> = setOf("video/*")
}

class Matisse private constructor(private val activity: Activity) {
    private var types: Set<String> = MimeTypeManager.ofImage()
    private var maxSelectable = 1

    fun choose(types: Set<String>) = apply { this.types = types }
    fun theme(themeId: Int) = this
    fun countable(countable: Boolean) = this
    fun maxSelectable(max: Int) = apply { maxSelectable = max }
    fun imageEngine(engine: ImageEngine) = this

    fun forResult(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType(types.singleOrNull() ?: "*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        fun from(activity: Activity) = Matisse(activity)

        fun obtainResult(data: Intent): List<Uri>? {
            val clip = data.clipData ?: return data.data?.let { listOf(it) }
            return (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        }
    }
}
