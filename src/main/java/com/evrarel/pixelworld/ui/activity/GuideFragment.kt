/*
 * Shows a help guide as a dialog with six swipeable pages, a row of indicator dots and a close
 * button. onCreateView inflates the outer binding and then calls initViews. initViews inflates
 * each page, fills page six's tool descriptions from formatted string resources rendered as HTML,
 * adds one dot per page and gives the page roots to GuidePagerAdapter. A page-change listener
 * keeps the dot selection in step with the pager and records the furthest page reached in
 * currentPage, which the close button sends to analytics before dismissing.
 */
package com.evrarel.pixelworld.ui.activity

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.base.BaseDialogFragment
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.getDoAnalytics
import helper.ContextHelper
import databinding.GuideFragmentBinding
import databinding.GuidePage1Binding
import databinding.GuidePage2Binding
import databinding.GuidePage3Binding
import databinding.GuidePage4Binding
import databinding.GuidePage5Binding
import databinding.GuidePage6Binding
import java.util.Locale

class GuideFragment : BaseDialogFragment() {
    /**
     * Evaluated on first access; it is false when the fragment has no arguments or the
     * "ARGS_ISHELP" key is absent.
     */
    private val bIsHelp: Boolean by lazy { arguments?.getBoolean("ARGS_ISHELP") ?: false }

    /**
     * Throws a NullPointerException if it is read before onCreateView assigns binding, so
     * initViews and the listeners must run only after that point.
     */
    private val requireBinding get() = binding!!
    /**
     * Stays null until onCreateView runs, and nothing in this class clears it afterwards.
     */
    private var binding: GuideFragmentBinding? = null

    // Highest page number the user has reached
    private var currentPage = 1

    /**
     * This must run only from onCreateView, after binding is set, because it reads requireBinding
     * straight away.
     */
    private fun initViews() {
        // Only the language code is compared, so any Arabic region variant such as ar-EG also
        // takes the Arabic images.
        val isArabic = Locale.getDefault().language?.trim() == "ar"
        val holder = requireBinding

        // Arabic locale swaps in the alternative guide images
        val p1 = GuidePage1Binding.inflate(LayoutInflater.from(holder.root.context)).apply {
            // Every page binding has an ivGuide and an ivGuideAr view; for other locales their
            // visibility is left as the layouts declare it.
            if (isArabic) {
                ivGuide.isGone = true
                ivGuideAr.isVisible = true
            }
        }
        val p2 = GuidePage2Binding.inflate(LayoutInflater.from(holder.root.context)).apply {
            if (isArabic) {
                ivGuide.isGone = true
                ivGuideAr.isVisible = true
            }
        }
        val p3 = GuidePage3Binding.inflate(LayoutInflater.from(holder.root.context)).apply {
            if (isArabic) {
                ivGuide.isGone = true
                ivGuideAr.isVisible = true
            }
        }
        val p4 = GuidePage4Binding.inflate(LayoutInflater.from(holder.root.context)).apply {
            if (isArabic) {
                ivGuide.isGone = true
                ivGuideAr.isVisible = true
            }
        }
        val p5 = GuidePage5Binding.inflate(LayoutInflater.from(holder.root.context)).apply {
            if (isArabic) {
                ivGuide.isGone = true
                ivGuideAr.isVisible = true
            }
        }
        val p6 = GuidePage6Binding.inflate(LayoutInflater.from(holder.root.context)).apply {
            if (isArabic) {
                ivGuide.isGone = true
                ivGuideAr.isVisible = true
            }
        }


        // The label strings are fetched once here and then combined into the page-six lines below.
        val propName = getString(R.string.prop_name)
        val attribute = getString(R.string.attribute)
        val operation = getString(R.string.operation)
        val feature = getString(R.string.feature)

        val magic_wand = getString(R.string.magic_wand)
        val magic_brush = getString(R.string.magic_brush)
        val pixel_gun = getString(R.string.pixel_gun)
        val pixel_bucket = getString(R.string.pixel_bucket)

        val basic_tools = getString(R.string.basic_tools)
        val advanced_tools = getString(R.string.advanced_tools)

        val click_pixel = getString(R.string.click_pixel)
        val click_pixel_slide = getString(R.string.click_pixel_slide)

        val color_neighboring = getString(R.string.color_neighboring)
        val color_around = getString(R.string.color_around)
        val color_slide = getString(R.string.color_slide)
        val color_same = getString(R.string.color_same)


        // Each line is help_info formatted with a label and a value, for example
        // help_info(prop_name, magic_wand) for the magic wand's name row. The result is later
        // parsed as HTML, so any markup in the resource is rendered rather than shown as text.
        val magic_wand_user_guide = getString(R.string.help_info, propName, magic_wand)
        val magic_wand_user_guide_attribute = getString(R.string.help_info, attribute, advanced_tools)
        val magic_wand_user_guide_operation = getString(R.string.help_info, operation, click_pixel)
        val magic_wand_user_guide_feature = getString(R.string.help_info, feature, color_same)

        val magic_brush_user_guide = getString(R.string.help_info, propName, magic_brush)
        val magic_brush_user_guide_attribute = getString(R.string.help_info, attribute, advanced_tools)
        val magic_brush_user_guide_operation = getString(R.string.help_info, operation, click_pixel_slide)
        val magic_brush_user_guide_feature = getString(R.string.help_info, feature, color_slide)

        val pixel_gun_guide_information = getString(R.string.help_info, propName, pixel_gun)
        val pixel_gun_basic_attribute = getString(R.string.help_info, attribute, basic_tools)
        val pixel_gun_basic_operation = getString(R.string.help_info, operation, click_pixel)
        val pixel_gun_basic_feature = getString(R.string.help_info, feature, color_around)

        val pixel_bucket_guide_information = getString(R.string.help_info, propName, pixel_bucket)
        val pixel_bucket_basic_attribute = getString(R.string.help_info, attribute, basic_tools)
        val pixel_bucket_basic_operation = getString(R.string.help_info, operation, click_pixel)
        val pixel_bucket_basic_feature = getString(R.string.help_info, feature, color_neighboring)

        // The fromHtml overload that takes flags only exists from API 24, so older devices fall
        // back to the one-argument form; FROM_HTML_MODE_LEGACY keeps both branches rendering the
        // same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            p6.tvMagicWandName.text = (Html.fromHtml(magic_wand_user_guide, Html.FROM_HTML_MODE_LEGACY))
            p6.tvMagicBrushName.text = (Html.fromHtml(magic_brush_user_guide, Html.FROM_HTML_MODE_LEGACY))
            p6.tvPixelGunName.text = (Html.fromHtml(pixel_gun_guide_information, Html.FROM_HTML_MODE_LEGACY))
            p6.tvPixelBucketName.text = (Html.fromHtml(pixel_bucket_guide_information, Html.FROM_HTML_MODE_LEGACY))

            p6.tvMagicWandAttribute.text = (Html.fromHtml(magic_wand_user_guide_attribute, Html.FROM_HTML_MODE_LEGACY))
            p6.tvMagicWandOperation.text = (Html.fromHtml(magic_wand_user_guide_operation, Html.FROM_HTML_MODE_LEGACY))
            p6.tvMagicWandFeature.text = (Html.fromHtml(magic_wand_user_guide_feature, Html.FROM_HTML_MODE_LEGACY))

            p6.tvMagicBrushAttribute.text = (Html.fromHtml(magic_brush_user_guide_attribute, Html.FROM_HTML_MODE_LEGACY))
            p6.tvMagicBrushOperation.text = (Html.fromHtml(magic_brush_user_guide_operation, Html.FROM_HTML_MODE_LEGACY))
            p6.tvMagicBrushFeature.text = (Html.fromHtml(magic_brush_user_guide_feature, Html.FROM_HTML_MODE_LEGACY))

            p6.tvPixelGunAttribute.text = (Html.fromHtml(pixel_gun_basic_attribute, Html.FROM_HTML_MODE_LEGACY))
            p6.tvPixelGunOperation.text = (Html.fromHtml(pixel_gun_basic_operation, Html.FROM_HTML_MODE_LEGACY))
            p6.tvPixelGunFeature.text = (Html.fromHtml(pixel_gun_basic_feature, Html.FROM_HTML_MODE_LEGACY))

            p6.tvPixelBucketAttribute.text = (Html.fromHtml(pixel_bucket_basic_attribute, Html.FROM_HTML_MODE_LEGACY))
            p6.tvPixelBucketOperation.text = (Html.fromHtml(pixel_bucket_basic_operation, Html.FROM_HTML_MODE_LEGACY))
            p6.tvPixelBucketFeature.text = (Html.fromHtml(pixel_bucket_basic_feature, Html.FROM_HTML_MODE_LEGACY))
        } else {
            p6.tvMagicWandName.text = (Html.fromHtml(magic_wand_user_guide))
            p6.tvMagicBrushName.text = (Html.fromHtml(magic_brush_user_guide))
            p6.tvPixelGunName.text = (Html.fromHtml(pixel_gun_guide_information))
            p6.tvPixelBucketName.text = (Html.fromHtml(pixel_bucket_guide_information))

            p6.tvMagicWandAttribute.text = (Html.fromHtml(magic_wand_user_guide_attribute))
            p6.tvMagicWandOperation.text = (Html.fromHtml(magic_wand_user_guide_operation))
            p6.tvMagicWandFeature.text = (Html.fromHtml(magic_wand_user_guide_feature))

            p6.tvMagicBrushAttribute.text = (Html.fromHtml(magic_brush_user_guide_attribute))
            p6.tvMagicBrushOperation.text = (Html.fromHtml(magic_brush_user_guide_operation))
            p6.tvMagicBrushFeature.text = (Html.fromHtml(magic_brush_user_guide_feature))

            p6.tvPixelGunAttribute.text = (Html.fromHtml(pixel_gun_basic_attribute))
            p6.tvPixelGunOperation.text = (Html.fromHtml(pixel_gun_basic_operation))
            p6.tvPixelGunFeature.text = (Html.fromHtml(pixel_gun_basic_feature))

            p6.tvPixelBucketAttribute.text = (Html.fromHtml(pixel_bucket_basic_attribute))
            p6.tvPixelBucketOperation.text = (Html.fromHtml(pixel_bucket_basic_operation))
            p6.tvPixelBucketFeature.text = (Html.fromHtml(pixel_bucket_basic_feature))
        }

        // The order of this list sets both the page order in the pager and the order of the
        // indicator dots.
        val holders = listOf(
            p1,
            p2,
            p3,
            p4,
            p5,
            p6
        )

        // Adds one dot per page, six in all, to llIndicator; only the index is used.
        holders.forEachIndexed { index, _ ->
            holder.llIndicator.apply {
                // The dot is created with the application context returned by ContextHelper rather
                // than the fragment's context.
                val iv = ImageView(ContextHelper.getApplication(this))
                // The view has to be added first, because LinearLayout gives it default
                // LinearLayout.LayoutParams during addView; before that layoutParams is null and
                // the cast below would fail.
                addView(iv)
                iv.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                iv.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                val lp = iv.layoutParams as LinearLayout.LayoutParams
                // The first dot has no leading margin, and each later dot sits 6dp after the one
                // before it.
                lp.marginStart = if (index == 0) 0 else ContextHelper.dp(6)
                // The first dot starts out selected because the pager opens at position 0.
                iv.isSelected = index == 0
                iv.setImageResource(R.drawable.ic_guide_point)
            }
        }

        // The adapter holds the six root views directly, so no page is ever re-inflated.
        holder.viewPager.adapter = GuidePagerAdapter(holders.map {
            it.root
        })

        holder.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {


            }

            override fun onPageSelected(position: Int) {
                // position is zero-based and currentPage one-based, and the value only grows.
                // Swiping to index 3 sets it to 4; swiping back to index 1 leaves it at 4.
                currentPage = if(position + 1 <= currentPage) currentPage else position + 1
                val childCount = requireBinding.llIndicator.childCount
                // Exactly one dot ends up selected, the one whose index equals the new position;
                // all the others are cleared.
                for (position1 in 0 until childCount) {
                    requireBinding.llIndicator.apply {
                        getChildAt(position1)?.let {
                            it.isSelected = position1 == position
                        }
                    }
                }
            }
        })

        // Plays a sound, logs the furthest page reached and then dismisses the dialog.
        holder.btnClose.setOnClickListener {
            SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
            // currentPage is sent as the string parameter "number" in both events, so the two logs
            // report the same page count.
            holder.root.getDoAnalytics().logEvent("帮助弹窗_页PV", holder.root.getAnalyticsBundle("number" to "$currentPage"))
                .logEventFacebook("help_pv", holder.root.getAnalyticsBundle("number" to "$currentPage"))
            dismiss()
        }
    }

    /**
     * binding has to be assigned before initViews runs, because initViews and everything it sets
     * up read requireBinding.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = GuideFragmentBinding.inflate(inflater, container, false)
        initViews()
        return requireBinding.root
    }

    /**
     * Adds this fragment under the given tag with no transition. A plain commit is only scheduled,
     * and it throws if the manager has already saved its state.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val ft: FragmentTransaction = manager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.add(this, tag)
        ft.commit()
    }

    /**
     * Pages over a fixed list of views. Each view doubles as the key object returned for its
     * position.
     */
    class GuidePagerAdapter(private val views: List<View>) : PagerAdapter() {
        /**
         * The count is fixed at the size of the list, six pages here.
         */
        override fun getCount(): Int {
            return views.size
        }

        /**
         * Detaches the page's view from the pager but keeps it in the list, so instantiateItem can
         * add the same view again later.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(views[position])
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // This works because instantiateItem returns the view itself as the key.
            return view == `object`
        }

        /**
         * Attaches the stored view for this position and returns that same view as the key
         * ViewPager will pass back later.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(views[position])
            return views[position]
        }
    }

}
