// Stand-in for StfalconImageViewer (com.github.stfalcon-studio), which no registry here serves,
// with only the members that MainActivity calls: a full-screen dialog that shows the image through
// the caller's loader, with the overlay view on top.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.abs

class StfalconImageViewer<T> private constructor(private val dialog: Dialog) {

    fun close() = dialog.dismiss()

    class Builder<T>(
        private val context: Context,
        private val images: Array<T>,
        private val loader: (ImageView, T) -> Unit,
    ) {
        // Swipe to dismiss is off unless it is asked for, whereas the library enables it by
        // default.
        private var swipeToDismiss = false
        private var overlayView: View? = null

        fun allowSwipeToDismiss(allow: Boolean) = apply { swipeToDismiss = allow }

        fun withOverlayView(view: View) = apply { overlayView = view }

        fun show(): StfalconImageViewer<T> {
            val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val imageView = ImageView(context)
            // Only the first image is shown, where the library pages through all of them, and an
            // empty array throws here.
            loader(imageView, images.first())
            if (swipeToDismiss) {
                // A vertical drag over a quarter of the screen closes the viewer
                var startY = 0f
                imageView.setOnTouchListener { view, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> startY = event.rawY
                        MotionEvent.ACTION_UP -> if (abs(event.rawY - startY) > view.height / 4) dialog.dismiss()
                    }
                    true
                }
            }
            val root = FrameLayout(context)
            root.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            overlayView?.let { root.addView(it) }
            dialog.setContentView(root)
            dialog.show()
            return StfalconImageViewer(dialog)
        }
    }
}
