/*
 * Shows the share rewards of a DrawWork passed in through DataCache, one row per reward type, and
 * closes on the close button. onViewCreated takes the DrawWork from the cache and dismisses at
 * once if none is there; otherwise it fills each row and plays a sound. The binding lives from
 * onCreateView to onDestroyView.
 */
package app.help

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.RewardBinding
import cache.DataCache
import app.ui.fragment.BaseLoadingDialogFragment
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.RI

class RewardDialogFragment : BaseLoadingDialogFragment() {

    private var _binding: RewardBinding? = null
    private val binding: RewardBinding get() = _binding!!

    private var drawWork: DrawWork? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = RewardBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnClose.setOnClickListener(this::onCloseClicked)

        // The entry is taken out of the cache, so the reward is read only once. If it is absent or
        // not a DrawWork, the dialog dismisses and returns before touching any row.
        drawWork = DataCache.instance.getCache().remove(RI.KEY_DRAW_CARD) as? DrawWork
        if (drawWork == null) {
            dismissAllowingStateLoss()
            return
        }

        // Each row shows its count through challenge_reward_add and is hidden when the count is
        // zero or negative; e.g. a shareRewardWand of 0 hides layoutWand, while 3 shows it. The
        // brush row tests greater than zero instead, which gives the same result.
        drawWork?.let {

            binding.tvMagicBrush.text = getString(
                R.string.challenge_reward_add,
                it.shareRewardMagicBrush.toString()
            )
            binding.layoutMagicBrush.visibility =
                if (it.shareRewardMagicBrush <= 0) View.GONE else View.VISIBLE

            binding.tvWand.text = getString(
                R.string.challenge_reward_add,
                it.shareRewardWand.toString()
            )
            binding.layoutWand.visibility =
                if (it.shareRewardWand <= 0) View.GONE else View.VISIBLE

            binding.tvBucket.text = getString(
                R.string.challenge_reward_add,
                it.shareRewardBucket.toString()
            )
            binding.layoutBucket.visibility =
                if (it.shareRewardBucket <= 0) View.GONE else View.VISIBLE

            binding.tvBrush.text = getString(
                R.string.challenge_reward_add,
                it.shareRewardBrush.toString()
            )
            binding.layoutBrush.visibility =
                if (it.shareRewardBrush > 0) View.VISIBLE else View.GONE

        }


        binding.root.setBackgroundColor(Color.TRANSPARENT)

        val activity = requireActivity()
        // Plays the progress sound once the rows are filled.
        SoundPoolPlayerUtil.playOld(activity, R.raw.sound_progress, 940)
    }



    private fun onCloseClicked(v: View) {
        val activity = requireActivity()
        SoundPoolPlayerUtil.playOld(activity, R.raw.sound_color)

        // dismissAllowingStateLoss closes the dialog even after its state has been saved, where
        // dismiss would throw.
        dismissAllowingStateLoss()
    }

    companion object {
        /**
         * Combines the class's simple name with a fixed suffix.
         */
        private val TAG = "${RewardDialogFragment::class.java.simpleName}key.reward.home"
    }
}
