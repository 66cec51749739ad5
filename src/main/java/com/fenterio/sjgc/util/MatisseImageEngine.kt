/*
 * Lets the Matisse picker draw its images with Glide, loading each uri into its view under the
 * given context's lifecycle.
 */
package com.fenterio.sjgc.util

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.matisse.ImageEngine

class MatisseImageEngine : ImageEngine {
    override fun loadImage(context: Context, imageView: ImageView, uri: Uri?) {
        Glide.with(context).load(uri).into(imageView)
    }
}
