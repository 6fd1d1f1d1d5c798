// Stand-in for the Facebook SDK's ShareDialog: it shows when the Facebook app is installed, by handing the
// photos to that app with ACTION_SEND and a read grant.
package com.facebook.share.widget

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.facebook.FacebookSdk
import com.facebook.share.model.SharePhotoContent

class ShareDialog(private val activity: Activity) {
    fun show(content: SharePhotoContent) {
        val intent = Intent(Intent.ACTION_SEND)
            .setPackage(FACEBOOK_APP)
            .setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, content.photos.first().imageUrl)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }

    companion object {
        private const val FACEBOOK_APP = "com.facebook.katana"

        fun canShow(contentType: Class<out SharePhotoContent>): Boolean = try {
            FacebookSdk.applicationContext.packageManager.getPackageInfo(FACEBOOK_APP, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
