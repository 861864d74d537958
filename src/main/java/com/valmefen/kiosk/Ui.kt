/*
 * Builds styled Android views and drawables in code from one shared palette, with every size given
 * in dp and turned into pixels by dp. rounded produces the base rounded-rectangle drawable, and
 * clickable wraps it in a ripple for the two button styles. The text, button and divider helpers
 * set LinearLayout params, so their views are meant for a LinearLayout parent such as the one card
 * returns. The sizing helpers read the current display metrics, and BoundedScrollView applies its
 * height cap while it is being measured.
 */
package com.valmefen.kiosk

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Shared visual helpers (cards, buttons, dialogs, switches), all built
 * programmatically in one consistent style.
 */
object Ui {

    // --- Palette ---
    val PRIMARY: Int = Color.parseColor("#8A6025")
    val PRIMARY_DARK: Int = Color.parseColor("#6E4C1D")
    val PRIMARY_SOFT: Int = Color.parseColor("#F3EDE2")
    val SCREEN_BG: Int = Color.parseColor("#F2EFE9")
    val CARD: Int = Color.WHITE
    val TEXT: Int = Color.parseColor("#1F1B16")
    val MUTED: Int = Color.parseColor("#8A8279")
    val LINE: Int = Color.parseColor("#E3DDD3")
    val ERROR: Int = Color.parseColor("#C62828")
    val ERROR_SOFT: Int = Color.parseColor("#FDECEA")

    /**
     * Scales by the display density and truncates toward zero. For example, 16 dp at density 2.75
     * gives 44 px, while 6 dp at density 2.75 gives 16.5, which becomes 16.
     */
    fun dp(context: Context, value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            context.resources.displayMetrics,
        ).toInt()
    }

    /**
     * Radius and stroke width are given in dp and converted here. The outline is drawn only when
     * strokeColor is non-null, and its width defaults to 1 dp.
     */
    fun rounded(
        context: Context,
        fill: Int,
        radiusDp: Int,
        strokeColor: Int? = null,
        strokeDp: Int = 1,
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = dp(context, radiusDp).toFloat()
            if (strokeColor != null) {
                setStroke(dp(context, strokeDp), strokeColor)
            }
        }
    }

    /**
     * No mask layer is passed, so the ripple is masked against the rounded content shape and
     * follows its corners.
     */
    private fun clickable(
        context: Context,
        fill: Int,
        radiusDp: Int,
        strokeColor: Int? = null,
        rippleColor: Int,
    ): Drawable {
        val shape = rounded(context, fill, radiusDp, strokeColor)
        return RippleDrawable(ColorStateList.valueOf(rippleColor), shape, null)
    }

    /**
     * A null widthDp means MATCH_PARENT; any other value fixes the width in dp. The height
     * defaults to 56 dp.
     */
    fun primaryButton(
        context: Context,
        label: String,
        widthDp: Int?,
        heightDp: Int = 56,
    ): Button {
        return Button(context).apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            isAllCaps = false
            setTextColor(Color.WHITE)
            background =
                clickable(context, PRIMARY, radiusDp = 12, rippleColor = Color.parseColor("#33FFFFFF"))
            // Clearing the state list animator removes the default press elevation, so the ripple
            // is the only press feedback.
            stateListAnimator = null
            layoutParams = LinearLayout.LayoutParams(
                if (widthDp != null) dp(this.context, widthDp) else LinearLayout.LayoutParams.MATCH_PARENT,
                dp(this.context, heightDp),
            )
        }
    }

    /**
     * Uses the same width and height rules as primaryButton, but with a white fill, a LINE
     * outline, PRIMARY_DARK text and a default height of 48 dp.
     */
    fun secondaryButton(
        context: Context,
        label: String,
        widthDp: Int?,
        heightDp: Int = 48,
    ): Button {
        return Button(context).apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            isAllCaps = false
            setTextColor(PRIMARY_DARK)
            background = clickable(
                context,
                CARD,
                radiusDp = 12,
                strokeColor = LINE,
                rippleColor = Color.parseColor("#22000000"),
            )
            stateListAnimator = null
            layoutParams = LinearLayout.LayoutParams(
                if (widthDp != null) dp(this.context, widthDp) else LinearLayout.LayoutParams.MATCH_PARENT,
                dp(this.context, heightDp),
            )
        }
    }

    /** A white, softly rounded "card" container with standard padding. */
    fun card(context: Context, paddingDp: Int = 32): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = rounded(context, CARD, radiusDp = 20)
            // The 6 dp elevation casts a shadow that follows the outline of the rounded
            // background.
            elevation = dp(context, 6).toFloat()
            setPadding(
                dp(context, paddingDp),
                dp(context, paddingDp),
                dp(context, paddingDp),
                dp(context, paddingDp),
            )
        }
    }

    fun title(context: Context, text: String): TextView {
        return TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            setTextColor(TEXT)
            gravity = Gravity.CENTER
        }
    }

    fun subtitle(context: Context, text: String, widthDp: Int): TextView {
        return TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(MUTED)
            gravity = Gravity.CENTER
            // Adds 3 dp of extra space between lines, with the multiplier left at 1.
            setLineSpacing(dp(context, 3).toFloat(), 1f)
            // The width is fixed in dp, so long text wraps instead of stretching the parent card.
            layoutParams = LinearLayout.LayoutParams(dp(context, widthDp), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
    }

    fun sectionLabel(context: Context, text: String): TextView {
        return TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(MUTED)
            // letterSpacing is measured in em, so 0.08 adds 8% of the text size between
            // characters.
            letterSpacing = 0.08f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(context, 18)
                bottomMargin = dp(context, 8)
            }
        }
    }

    /**
     * The preferred width, clamped to the screen width minus a small margin
     * so the content never overflows the window.
     */
    fun cardWidthPx(context: Context, preferredDp: Int): Int {
        val screenWidth = context.resources.displayMetrics.widthPixels
        val preferredPx = dp(context, preferredDp)
        // Example at density 3 on a 1080 px wide screen: a preferred 400 dp is 1200 px, but 1080
        // minus 120 is 960, so the result is 960 px. On a screen wider than 1320 px, the preferred
        // width wins.
        return minOf(preferredPx, screenWidth - dp(context, 40))
    }

    /** Maximum height for dialog content: 90% of the screen height. */
    fun dialogMaxHeightPx(context: Context): Int {
        // Truncates to whole pixels; for example, a 2400 px tall display gives 2160.
        return (context.resources.displayMetrics.heightPixels * 0.9f).toInt()
    }

    /**
     * A ColorStateList takes the first state set that matches, so CHECKED is tried first and
     * UNCHECKED covers every view without state_checked.
     */
    fun switchThumbColors(): ColorStateList {
        return ColorStateList(
            arrayOf(CHECKED, UNCHECKED),
            intArrayOf(PRIMARY, Color.parseColor("#FAFAFA")),
        )
    }

    fun switchTrackColors(): ColorStateList {
        return ColorStateList(
            arrayOf(CHECKED, UNCHECKED),
            intArrayOf(Color.parseColor("#C9AC7E"), Color.parseColor("#D6D0C6")),
        )
    }

    fun divider(context: Context): View {
        return View(context).apply {
            setBackgroundColor(LINE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 1),
            ).apply {
                topMargin = dp(context, 4)
                bottomMargin = dp(context, 4)
            }
        }
    }

    /** A ScrollView whose height is capped at [maxHeightPx]. */
    class BoundedScrollView(
        context: Context,
        private val maxHeightPx: Int,
    ) : ScrollView(context) {

        /**
         * The parent's height spec is replaced with AT_MOST maxHeightPx. The view wraps its
         * content up to the cap, and any content beyond the cap scrolls.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST),
            )
        }
    }

    /**
     * A negated attribute id in a state set means that state must be absent. These fields are set
     * up last in the object, but they are read only inside the switch colour functions, which run
     * after the object is fully initialised.
     */
    private val CHECKED = intArrayOf(android.R.attr.state_checked)
    private val UNCHECKED = intArrayOf(-android.R.attr.state_checked)
}
