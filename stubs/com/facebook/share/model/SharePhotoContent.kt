// Stand-in for the Facebook SDK's share content: a photo by its URI, and content holding photos.
package com.facebook.share.model

import android.net.Uri

class SharePhoto private constructor(val imageUrl: Uri?) {
    class Builder {
        private var imageUrl: Uri? = null

        fun setImageUrl(imageUrl: Uri?) = apply { this.imageUrl = imageUrl }

        fun build() = SharePhoto(imageUrl)
    }
}

class SharePhotoContent private constructor(val photos: List<SharePhoto>) {
    class Builder {
        private val photos = mutableListOf<SharePhoto>()

        fun addPhoto(photo: SharePhoto) = apply { photos.add(photo) }

        fun build() = SharePhotoContent(photos.toList())
    }
}
