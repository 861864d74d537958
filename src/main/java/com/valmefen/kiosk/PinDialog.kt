/*
 * Shows a modal keypad dialog that collects a four-digit PIN, checks it through
 * AppSettings.verifyPin and calls onPinVerified only when the check passes. createMainLayout
 * builds the view tree once in onCreate and stores the dot row and error label in lateinit fields,
 * so nothing may touch them before onCreate has run. Each keypad press first hides the error, then
 * edits currentPin through appendDigit or deleteLastDigit, which redraw the dots. Reaching
 * maxLength triggers verify, which either dismisses and calls back or resets the entry and shows
 * the error.
 */
package com.valmefen.kiosk

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * onPinVerified is invoked once per successful check, after dismiss() has already been called.
 */
class PinDialog(
    context: Context,
    private val onPinVerified: () -> Unit,
) : Dialog(context) {

    /**
     * Holds the digits entered so far; appendDigit and deleteLastDigit keep its length between
     * zero and maxLength, and a failed check resets it to empty.
     */
    private var currentPin = ""
    private val maxLength = 4

    private lateinit var dots: LinearLayout
    private lateinit var errorText: TextView

    private fun dpToPx(value: Int): Int {
        return Ui.dp(context, value)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, so it comes first; with the
        // transparent window background, only the rounded card stays visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(createMainLayout())
        // A tap outside the card does not close the dialog, so the close button is the visible way
        // out.
        setCanceledOnTouchOutside(false)
    }

    private fun createMainLayout(): View {
        val card = Ui.card(context, paddingDp = 32)

        card.addView(Ui.title(context, context.getString(R.string.pin_title)).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        })
        card.addView(Ui.subtitle(context, context.getString(R.string.pin_hint), widthDp = 280).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                topMargin = dpToPx(8)
                bottomMargin = dpToPx(20)
            }
        })

        // Holds one dot per PIN position, and updateDots walks its children by index, so the child
        // count must stay equal to maxLength.
        dots = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        repeat(maxLength) {
            dots.addView(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    dpToPx(16),
                    dpToPx(16)
                ).apply {
                    marginStart = dpToPx(8)
                    marginEnd = dpToPx(8)
                }
            })
        }
        card.addView(dots)

        // The label starts INVISIBLE rather than GONE, so it keeps its space and the keypad does
        // not shift when the error appears.
        errorText = TextView(context).apply {
            text = this.context.getString(R.string.pin_wrong)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
            setTextColor(Ui.ERROR)
            visibility = View.INVISIBLE
            setPadding(0, dpToPx(12), 0, 0)
        }
        card.addView(errorText)

        card.addView(
            createKeypad(),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(16)
            }
        )

        card.addView(Ui.secondaryButton(context, context.getString(R.string.settings_close), widthDp = 264, heightDp = 46).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = dpToPx(14)
            setOnClickListener { dismiss() }
        })

        // Draws every dot empty at this point, since currentPin is still empty.
        updateDots()
        // If the card is taller than 90% of the screen, it scrolls instead of overflowing.
        return Ui.BoundedScrollView(context, Ui.dialogMaxHeightPx(context)).apply {
            addView(card)
            isFillViewport = false
        }
    }

    private fun createKeypad(): View {
        val grid = GridLayout(context).apply {
            columnCount = 3
            rowCount = 4
        }

        // Twelve labels fill the 3x4 grid row by row. The empty label becomes a blank spacer under
        // 7, which puts 0 in the middle of the last row, and the last label is the delete key.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫")
        keys.forEach { label ->
            grid.addView(createKey(label))
        }

        return grid
    }

    private fun createKey(label: String): View {
        // The spacer has the same 76 by 64 dp size as a key, but no margins.
        if (label.isEmpty()) {
            return View(context).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    width = dpToPx(76)
                    height = dpToPx(64)
                }
            }
        }

        val isDelete = label == "⌫"
        return Button(context).apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isDelete) 20f else 22f)
            isAllCaps = false
            setTextColor(if (isDelete) Ui.MUTED else Ui.TEXT)
            background = Ui.rounded(
                context,
                fill = if (isDelete) Color.TRANSPARENT else Ui.PRIMARY_SOFT,
                radiusDp = 14,
                strokeColor = if (isDelete) null else Ui.LINE,
            )
            // Removing the state list animator drops the default press elevation change, so the
            // key stays flat when pressed.
            stateListAnimator = null
            layoutParams = GridLayout.LayoutParams().apply {
                width = dpToPx(76)
                height = dpToPx(64)
                setMargins(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6))
            }
            setOnClickListener {
                // Any key press clears a leftover error before the PIN changes.
                hideError()
                if (isDelete) {
                    deleteLastDigit()
                } else {
                    appendDigit(label)
                }
            }
        }
    }

    private fun appendDigit(digit: String) {
        if (currentPin.length >= maxLength) return
        currentPin += digit
        updateDots()
        // Verification runs by itself on the final digit; there is no confirm key. Example: after
        // 1, 2 and 3 the length is 3 and nothing happens; pressing 4 makes it 4 and calls verify.
        if (currentPin.length == maxLength) verify()
    }

    private fun deleteLastDigit() {
        if (currentPin.isEmpty()) return
        currentPin = currentPin.dropLast(1)
        updateDots()
    }

    private fun verify() {
        // On success the dialog is dismissed before the callback runs. On failure the entry is
        // wiped, so the next four digits start a fresh attempt.
        if (AppSettings.verifyPin(context, currentPin)) {
            dismiss()
            onPinVerified()
        } else {
            currentPin = ""
            updateDots()
            errorText.visibility = View.VISIBLE
        }
    }

    private fun hideError() {
        errorText.visibility = View.INVISIBLE
    }

    private fun updateDots() {
        // Example with two digits entered: children 0 and 1 get a solid PRIMARY fill, while
        // children 2 and 3 get a transparent fill with a 2 dp LINE outline. Each call builds a new
        // drawable for every dot.
        repeat(dots.childCount) { index ->
            val filled = index < currentPin.length
            dots.getChildAt(index).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (filled) Ui.PRIMARY else Color.TRANSPARENT)
                if (!filled) setStroke(dpToPx(2), Ui.LINE)
            }
        }
    }
}
