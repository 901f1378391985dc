/*
 * Draws a button's content as a composable function object inside a supplied
 * ConstraintLayoutScope. Each call resets the scope and creates two references. It places a
 * centered box holding the label, the optional icon and the progress indicator, and it can pin a
 * count badge to the box's top-end corner. The scope's helpersHashCode is read before and compared
 * after composing, so the onLayoutChanged callback runs only when the helpers changed.
 */
package io.tormera.sdk

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayoutScope

/**
 * Content of a button laid out in a [ConstraintLayoutScope]: a box with the label, an optional
 * icon and a loading indicator, plus an optional count badge.
 */
internal class ButtonContent(
    private val layoutScope: ConstraintLayoutScope,
    private val onLayoutChanged: () -> Unit,
    private val showCount: Boolean,
    private val count: Int?,
    private val enabled: Boolean,
    private val focusState: State<Boolean>,
    private val pressedState: State<Boolean>,
    private val large: Boolean,
    private val fontSize: TextUnit,
    private val padding: Dp,
    private val loading: Boolean,
    private val icon: (@Composable (Modifier) -> Unit)?,
    private val label: String,
    private val labelColor: Color
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Captured before the reset so the comparison at the end reflects only what this
        // composition did to the scope.
        val helpersHashCode = layoutScope.helpersHashCode
        // Resetting first lets createRefs hand out fresh references on every recomposition instead
        // of piling onto the previous ones.
        layoutScope.reset()
        with(layoutScope) {
            // The textRef reference is constrained only when the badge is shown.
            val (backgroundRef, textRef) = createRefs()
            Box(modifier = Modifier.constrainAs(backgroundRef) { centerTo(parent) }) {
                // Icon and loading indicator take the label's scaled height plus the padding
                val iconModifier = Modifier
                    .align(Alignment.Center)
                    .size((scaledTextUnit(fontSize).value * 1.2f).dp + padding)
                // The label stays in place but is hidden while an icon or the indicator is shown
                Text(
                    text = label,
                    modifier = Modifier
                        .alpha(if (!loading && icon == null) 1f else 0f)
                        .padding(horizontal = 0.dp, vertical = padding),
                    color = labelColor,
                    fontSize = scaledTextUnit(fontSize),
                    fontWeight = FontWeight.Bold,
                    letterSpacing = defaultLetterSpacing()
                )
                // The icon and the indicator share iconModifier, so both are centered over the
                // hidden label, and both are drawn if both are present.
                if (icon != null) {
                    icon(iconModifier)
                }
                if (loading) {
                    CircularProgressIndicator(
                        modifier = iconModifier,
                        color = MaterialTheme.colors.background,
                        strokeWidth = (if (large) 3 else 2).dp
                    )
                }
            }
            if (showCount) {
                val badgeColor = MaterialTheme.colors.background
                // Splitting on an empty string yields an empty part at each end plus one part per
                // character, so a count of 7 gives 3.dp of padding and 12 gives 4.dp.
                val badgePadding = count.toString().split("").size
                Text(
                    text = count.toString(),
                    color = MaterialTheme.colors.primary,
                    modifier = Modifier
                        .constrainAs(textRef) {
                            // Linking top and end to the box puts the badge's corner on the box's
                            // top-end corner.
                            top.linkTo(backgroundRef.top)
                            end.linkTo(backgroundRef.end)
                        }
                        .drawBehind {
                            // The circle fills the padded badge and drops to half opacity while
                            // the button is disabled, focused or pressed.
                            drawCircle(
                                color = badgeColor,
                                alpha = if (!enabled || focusState.value || pressedState.value) 0.5f else 1f
                            )
                        }
                        .padding(badgePadding.dp),
                    letterSpacing = scaledTextUnit(0.sp),
                    fontSize = scaledTextUnit(if (large) 16.sp else 12.sp)
                )
            }
        }
        // The callback fires only when composing changed the helpers, not on every recomposition.
        if (layoutScope.helpersHashCode != helpersHashCode) {
            onLayoutChanged()
        }
    }
}
