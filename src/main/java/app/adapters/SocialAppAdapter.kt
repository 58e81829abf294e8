/*
 * Builds the list of share-target icons once, at construction. An icon is kept only if the package
 * manager finds the app it stands for. The "more" icon has no package, so it passes unchecked.
 * Kept icons stay in iconResIds order and are shown as plain ImageViews created in code. A
 * debounced click calls completion with 0 and the icon's drawable id, so the caller tells targets
 * apart by resource id.
 */
package app.adapters

import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.utils.CommonUtil

import helper.ContextHelper

class SocialAppAdapter(val completion: (Int, Int) -> Unit) : RecyclerView.Adapter<SocialAppAdapter.SocialAppViewHolder>() {
    private val iconResIds = intArrayOf(R.drawable.icon_social_whatsapp, R.drawable.icon_social_messenger, R.drawable.icon_social_ins, R.drawable.icon_social_fb, R.drawable.icon_social_snap, R.drawable.icon_social_twitter, R.drawable.icon_social_more)
    private val availableIcons = mutableListOf<Int>()

    init {
        // Keep only icons whose app is installed; "more" is always shown
        for (resId in iconResIds) {
            // Stays null for icons with no mapped package, which skips the install check.
            var packageName: String? = null
            when (resId) {
                R.drawable.icon_social_fb -> packageName = "com.facebook.katana"
                R.drawable.icon_social_ins -> packageName = "com.instagram.android"
                R.drawable.icon_social_messenger -> packageName = "com.facebook.orca"
                R.drawable.icon_social_snap -> packageName = "com.snapchat.android"
                R.drawable.icon_social_twitter -> packageName = "com.twitter.android"
                R.drawable.icon_social_whatsapp -> packageName = "com.whatsapp"
            }
            if (packageName != null) {
                try {
                    // Throws NameNotFoundException when the package is absent, and continue then
                    // leaves the icon out. Apps installed after construction do not appear.
                    ContextHelper.getContext(this).packageManager.getPackageInfo(packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    continue
                }
            }
            availableIcons.add(resId)
        }
    }

    override fun getItemCount(): Int = availableIcons.size

    override fun onBindViewHolder(socialAppViewHolder: SocialAppViewHolder, i: Int) {
        (socialAppViewHolder.itemView.layoutParams as? RecyclerView.LayoutParams)?.marginStart = if (i == 0) 0 else ContextHelper.dpToPx(6)
        socialAppViewHolder.bindIcon(availableIcons[i])
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SocialAppViewHolder {
        return SocialAppViewHolder(ImageView(ContextHelper.getContext(this)).apply {
            this.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        })
    }

    inner class SocialAppViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val iconView: ImageView = view as ImageView
        private var iconRes = 0

        init {
            itemView.setOnClickListener(this)
        }

        fun bindIcon(i: Int) {
            iconRes = i
            iconView.setImageResource(iconRes)
        }

        override fun onClick(view: View) {
            if (!CommonUtil.isFastClick()) return
            // The first argument is always 0; only the icon resource id varies.
            completion(0, iconRes)
        }
    }
}
