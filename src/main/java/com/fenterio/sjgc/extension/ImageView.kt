/*
 * Loads an image URL into an ImageView through Glide. The image is loaded as-is, with rounded
 * corners, or with options that the caller's function builds from a new RequestOptions.
 */
package com.fenterio.sjgc.extension

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.fenterio.sjgc.R
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

fun ImageView.load(url:String,round: Float=0f,cornerType:RoundedCornersTransformation.CornerType=RoundedCornersTransformation.CornerType.ALL){
    // A radius of exactly 0 skips both the rounding transform and the loading placeholder. Any
    // other radius is converted from dp to pixels.
    if (round==0f){
        Glide.with(context).load(url).into(this)
    }else{
        val requestOptions = RequestOptions
            .bitmapTransform(RoundedCornersTransformation(dp2px(round),0,cornerType))
            .placeholder(R.drawable.shape_album_loading_bg)
        Glide.with(context).load(url).apply(requestOptions).into(this)
    }
    
}

fun ImageView.load(url:String, options: (requestOptions: RequestOptions) -> RequestOptions){
   val requestOptions = options(RequestOptions())
    Glide.with(context).load(url).apply(requestOptions).into(this)
}
