/*
 * Shows a six-page swipeable guide in a dialog, with a row of dot indicators under the pager and a
 * close button. onCreateView inflates the layout and then builds everything in setupViews. That
 * method inflates each page binding up front, fills the last page's labels from formatted HTML
 * strings, adds one dot per page and hands the prebuilt page views to HelpPagerAdapter. The
 * page-change listener keeps the dots in step with the pager and records the farthest page reached
 * in currentPage. onCloseClicked reports that page to analytics before dismissing. showHelp is the
 * entry point that attaches the dialog to a FragmentManager.
 */
package app.help

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.binding.FragmentGuideBinding
import app.binding.GuideItem2Binding
import app.binding.GuideItem3Binding
import app.binding.GuideItem4Binding
import app.binding.GuideItem5Binding
import app.binding.ItemGuide6Binding
import app.binding.ItemGuideBinding
import app.ui.fragment.BaseLoadingDialogFragment
import helper.ContextHelper
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import java.util.Locale
import kotlin.math.max

class HelpDialogFragment : BaseLoadingDialogFragment() {
    private var _binding: FragmentGuideBinding? = null
    /**
     * Non-null view of _binding; reading it before onCreateView assigns _binding throws a
     * NullPointerException.
     */
    private val binding: FragmentGuideBinding get() = _binding!!
    /**
     * Read from the arguments once, on first access; it is false when there are no arguments or
     * the ARGS_ISHELP key is missing.
     */
    private val isHelp by lazy { readIsHelp() }
    /**
     * Farthest page seen, counted from 1; it starts at 1 because the first page is visible as soon
     * as the dialog opens, before any selection callback.
     */
    private var currentPage = 1

    private fun readIsHelp(): Boolean = arguments?.getBoolean("ARGS_ISHELP") ?: false

    private fun setupViews() {
        // Only an Arabic default locale counts here; for it, each page swaps its number image for
        // the alternate one, and every other language keeps the default images.
        val rtl = Locale.getDefault().language?.trim() == "ar"

        binding.apply {
            // Pages are inflated without a parent; HelpPagerAdapter attaches their roots to the
            // pager later.
            val layoutInflater = LayoutInflater.from(root.context)
            // Example: under Arabic, page one hides numImage1 and shows numImage11, and the next
            // five bindings repeat this pattern with their own image pair.
            val itemGuideBinding = ItemGuideBinding.inflate(layoutInflater).also {
                if (rtl) {
                    it.numImage1.visibility = View.GONE
                    it.numImage11.visibility = View.VISIBLE
                }
            }
            val guideItem2Binding = GuideItem2Binding.inflate(layoutInflater).also {
                if (rtl) {
                    it.ivNum2.visibility = View.GONE
                    it.ivNum22.visibility = View.VISIBLE
                }
            }
            val guideItem3Binding = GuideItem3Binding.inflate(layoutInflater).also {
                if (rtl) {
                    it.ivNum3.visibility = View.GONE
                    it.ivNum33.visibility = View.VISIBLE
                }
            }
            val guideItem4Binding = GuideItem4Binding.inflate(layoutInflater).also {
                if (rtl) {
                    it.ivNum4.visibility = View.GONE
                    it.ivNum44.visibility = View.VISIBLE
                }
            }
            val guideItem5Binding = GuideItem5Binding.inflate(layoutInflater).also {
                if (rtl) {
                    it.ivNum5.visibility = View.GONE
                    it.ivNum55.visibility = View.VISIBLE
                }
            }
            val itemGuide6Binding = ItemGuide6Binding.inflate(layoutInflater).also {
                if (rtl) {
                    it.numberImage6.visibility = View.GONE
                    it.numberImage66.visibility = View.VISIBLE
                }
            }
            // The order of this list is the page order, and its size of six also sets how many
            // dots are added to llTab below.
            val guideImagesViews = listOf(
                itemGuideBinding,
                guideItem2Binding,
                guideItem3Binding,
                guideItem4Binding,
                guideItem5Binding,
                itemGuide6Binding
            )

            // Labels and values are read once here and combined into per-tool lines below; several
            // of them, such as clickText, are shared by more than one tool.
            val propText = getString(R.string.prop_name)
            val attributeText = getString(R.string.attribute)
            val operationText = getString(R.string.operation)
            val featureText = getString(R.string.feature)

            val wandText = getString(R.string.magic_wand)
            val brushText = getString(R.string.magic_brush)
            val gunText = getString(R.string.pixel_gun)
            val bucketText = getString(R.string.pixel_bucket)

            val basicText = getString(R.string.basic_tools)
            val advancedText = getString(R.string.advanced_tools)

            val clickText = getString(R.string.click_pixel)
            val slidePixelText = getString(R.string.click_pixel_slide)

            val onePixelText = getString(R.string.color_neighboring)
            val pixelsText = getString(R.string.color_around)
            val slideText = getString(R.string.color_slide)
            val fullText = getString(R.string.color_same)


            // Every line comes from the same help_info format, given a label and a value, and each
            // of the four tools gets a name, tier, operation and effect line. Wand and brush use
            // the advanced tier, gun and bucket the basic one, and wand, gun and bucket share the
            // click operation.
            val wandPropStr = getString(R.string.help_info, propText, wandText)
            val wandAttrStr = getString(R.string.help_info, attributeText, advancedText)
            val wandOperStr = getString(R.string.help_info, operationText, clickText)
            val wandFeatStr = getString(R.string.help_info, featureText, fullText)

            val brushPropStr = getString(R.string.help_info, propText, brushText)
            val brushAttrStr = getString(R.string.help_info, attributeText, advancedText)
            val brushOperStr = getString(R.string.help_info, operationText, slidePixelText)
            val brushFeatStr = getString(R.string.help_info, featureText, slideText)
            
            val gunPropStr = getString(R.string.help_info, propText, gunText)
            val gunAttrStr = getString(R.string.help_info, attributeText, basicText)
            val gunOperStr = getString(R.string.help_info, operationText, clickText)
            val gunFeatStr = getString(R.string.help_info, featureText, pixelsText)

            val bucketPropStr = getString(R.string.help_info, propText, bucketText)
            val bucketAttrStr = getString(R.string.help_info, attributeText, basicText)
            val bucketOperStr = getString(R.string.help_info, operationText, clickText)
            val bucketFeatStr = getString(R.string.help_info, featureText, onePixelText)

            // 填充第6张引导图的说明文字
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Html.fromHtml with a mode flag exists only from API 24, hence the version
                // branch. Both branches must fill the same sixteen text views, so any new line has
                // to be added in both.
                itemGuide6Binding.guideText10.text = Html.fromHtml(wandPropStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText20.text = Html.fromHtml(brushPropStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText30.text = Html.fromHtml(gunPropStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText40.text = Html.fromHtml(bucketPropStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText1.text = Html.fromHtml(wandAttrStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText12.text = Html.fromHtml(wandOperStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText13.text = Html.fromHtml(wandFeatStr, Html.FROM_HTML_MODE_LEGACY)

                itemGuide6Binding.guideText2.text = Html.fromHtml(brushAttrStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText22.text = Html.fromHtml(brushOperStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText23.text = Html.fromHtml(brushFeatStr, Html.FROM_HTML_MODE_LEGACY)

                itemGuide6Binding.guideText3.text = Html.fromHtml(gunAttrStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText32.text = Html.fromHtml(gunOperStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText33.text = Html.fromHtml(gunFeatStr, Html.FROM_HTML_MODE_LEGACY)

                itemGuide6Binding.guideText4.text = Html.fromHtml(bucketAttrStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText42.text = Html.fromHtml(bucketOperStr, Html.FROM_HTML_MODE_LEGACY)
                itemGuide6Binding.guideText43.text = Html.fromHtml(bucketFeatStr, Html.FROM_HTML_MODE_LEGACY)

            } else {
                // The single-argument fromHtml is the form available below API 24.
                itemGuide6Binding.guideText10.text = Html.fromHtml(wandPropStr)
                itemGuide6Binding.guideText20.text = Html.fromHtml(brushPropStr)
                itemGuide6Binding.guideText30.text = Html.fromHtml(gunPropStr)
                itemGuide6Binding.guideText40.text = Html.fromHtml(bucketPropStr)
                itemGuide6Binding.guideText1.text = Html.fromHtml(wandAttrStr)
                itemGuide6Binding.guideText12.text = Html.fromHtml(wandOperStr)
                itemGuide6Binding.guideText13.text = Html.fromHtml(wandFeatStr)

                itemGuide6Binding.guideText2.text = Html.fromHtml(brushAttrStr)
                itemGuide6Binding.guideText22.text = Html.fromHtml(brushOperStr)
                itemGuide6Binding.guideText23.text = Html.fromHtml(brushFeatStr)

                itemGuide6Binding.guideText3.text = Html.fromHtml(gunAttrStr)
                itemGuide6Binding.guideText32.text = Html.fromHtml(gunOperStr)
                itemGuide6Binding.guideText33.text = Html.fromHtml(gunFeatStr)

                itemGuide6Binding.guideText4.text = Html.fromHtml(bucketAttrStr)
                itemGuide6Binding.guideText42.text = Html.fromHtml(bucketOperStr)
                itemGuide6Binding.guideText43.text = Html.fromHtml(bucketFeatStr)
            }

            // Builds the page indicator: one ImageView per page, all with the same drawable and
            // told apart only by their selected state.
            llTab.apply {
                guideImagesViews.forEachIndexed { index, item ->
                    val iv = ImageView(ContextHelper.getApplication(this))
                    // The view is added before its layout params are touched. addView gives it
                    // LinearLayout.LayoutParams, so iv.layoutParams is non-null and the cast below
                    // succeeds; in the reverse order, layoutParams would still be null.
                    addView(iv)

                    iv.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    iv.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    (iv.layoutParams as LinearLayout.LayoutParams).marginStart =
                        if (index == 0) 0 else ContextHelper.dpToPx(6)
                    // Only the first dot starts selected, to match the pager's initial page. The
                    // first dot also gets no start margin, while the others are spaced 6 dp apart.
                    iv.isSelected = index == 0

                    iv.setImageResource(R.drawable.ic_guide_point)
                }
            }

            vpGuide.apply {
                // The adapter gets the page root views in list order; they are created once here
                // and reused rather than rebuilt for each page.
                adapter = HelpPagerAdapter(guideImagesViews.map { it.root })
                addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
                    override fun onPageScrollStateChanged(state: Int) {}

                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {}

                    // Example: swiping to index 3 and then back to index 1 leaves currentPage at
                    // 4, since only a larger page number replaces it.
                    override fun onPageSelected(position: Int) {
                        // 记录看到的最远一页（从1开始）
                        currentPage = max(currentPage, position + 1)

                        // Selects only the dot whose index equals the new position, which relies
                        // on child i of llTab being the dot for page i.
                        for(i in 0 until llTab.childCount) {
                            val childView = llTab.getChildAt(i)
                            childView?.isSelected = i == position
                        }
                    }
                })
            }

            // The method reference passes in the clicked view, which onCloseClicked does not use.
            btnClose.setOnClickListener(this@HelpDialogFragment::onCloseClicked)
        }
    }

    /**
     * Plays the click sound, reports the farthest page reached, then closes the dialog.
     */
    private fun onCloseClicked(v: View) {
        val activity = requireActivity()
        SoundPoolPlayerUtil.playOld(activity, R.raw.sound_color)

        // The same page count goes to two logging calls, the escaped event name and help_pv, each
        // with a bundle holding number; e.g. after reaching the fourth page, number is the string
        // 4.
        binding.root.doAnalytics.
        logEvent(
            "\u5e2e\u52a9\u5f39\u7a97_\u9875PV",
            binding.root.getAnalyticsBundle("number" to currentPage.toString())
        ).logEventFacebook(
            "help_pv",
            binding.root.getAnalyticsBundle("number" to currentPage.toString())
        )

        dismiss()
    }

    /**
     * Serves a fixed list of prebuilt page views. instantiateItem attaches the view at a position
     * and returns that view itself as the page key, and isViewFromObject matches by equality, so
     * key and view are the same object.
     */
    class HelpPagerAdapter(private val views: List<View>): PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(views[position])
            return  views[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The view must be removed here because the same instance is added again when the page
            // is instantiated later, and a view can have only one parent.
            container.removeView(views[position])
        }

        /**
         * Six pages for the list built in setupViews.
         */
        override fun getCount(): Int = views.size

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // setupViews reads binding, so it must run after _binding is assigned.
        _binding = FragmentGuideBinding.inflate(inflater, container, false)
        setupViews()
        return binding.root
    }

    /**
     * Adds the dialog through a plain transaction with no transition. The commit runs
     * asynchronously and throws IllegalStateException if the manager has already saved its state.
     */
    fun showHelp(manager: FragmentManager, tag: String) {
        val transaction = manager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.add(this, tag)
        transaction.commit()
    }

}
