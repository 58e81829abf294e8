/*
 * Base dialog fragment that inflates a shared layout holding a content frame and OK, cancel and
 * close controls, and hands them to subclasses. onCreateView inflates the binding and then calls
 * initViews, which subclasses may override after calling super. The binding is released in
 * onDestroy.
 */
package com.evrarel.pixelworld.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import app.ui.fragment.BaseLoadingDialogFragment
import app.binding.BaseDialogBinding
import com.evrarel.pixelworld.R

/**
 * 基础对话框
 * 包含内容视图、确定按钮、取消按钮和关闭按钮
 */
open class CommonDialog : BaseLoadingDialogFragment() {
    /**
     * Non-null only from onCreateView until onDestroy; dataBinding throws outside that window.
     */
    private var binding: BaseDialogBinding? = null
    protected val dataBinding: BaseDialogBinding
        get() = binding!!

    /**
     * Set in initViews, so reading any of these four before onCreateView has run throws.
     */
    protected lateinit var contentLayout: FrameLayout // 内容视图
    protected lateinit var okButton: Button // 确定按钮
    protected lateinit var cancelButton: Button // 取消按钮
    protected lateinit var closeImage: ImageView // 关闭按钮

    /**
     * Final, so every subclass gets the same layout; per-dialog setup goes through initViews
     * instead.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BaseDialogBinding.inflate(inflater, container, false)
        initViews(dataBinding.root)
        return dataBinding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    /**
     * 初始化所有视图
     */
    protected open fun initViews(rootView: View) {
        // Subclasses that override this must call super first, or the four view fields stay
        // uninitialised.
        contentLayout = rootView.findViewById(R.id.flContent)
        okButton = rootView.findViewById(R.id.btnOK)
        cancelButton = rootView.findViewById(R.id.btnCancel)
        closeImage = rootView.findViewById(R.id.ivCloseDialog)
    }
}
