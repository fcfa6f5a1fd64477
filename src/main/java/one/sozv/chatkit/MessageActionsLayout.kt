/*
 * Lays out a message-actions overlay: a full-screen backdrop, a message preview, a reactions bar
 * above it and an actions panel below it. onMeasure sizes the reactions first. It then gives the
 * actions the height left after the reactions, two gaps and the preview minimum, and gives the
 * preview what remains. onLayout puts the preview at the anchor, converted to local coordinates,
 * or centers the stack vertically without one. It then centers the reactions and actions on the
 * preview. Everything stays inside the safe insets plus a 12dp edge.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private class MessageActionsLayout(
  context: Context,
  private val backdrop: View,
  private val reactions: View,
  private val preview: View,
  private val actions: View,
  private val anchorOnScreen: Rect?,
  private val alignEnd: Boolean,
) : FrameLayout(context) {
  private val density = context.resources.displayMetrics.density
  private val safe = Rect()

  /**
   * Adding order sets drawing order, so reactions draw on top of the actions and preview.
   * Disabling clipChildren lets children draw past their own bounds.
   */
  init {
    clipChildren = false
    addView(backdrop)
    addView(preview)
    addView(actions)
    addView(reactions)
  }

  fun setSafeInsets(left: Int, top: Int, right: Int, bottom: Int) {
    // Unchanged insets skip requestLayout, so repeated identical calls cause no relayout.
    if (safe.left == left && safe.top == top && safe.right == right && safe.bottom == bottom) return
    safe.set(left, top, right, bottom)
    requestLayout()
  }

  private fun px(value: Float) = (value * density).roundToInt()

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(width, height)
    backdrop.measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )

    val edge = px(EDGE_DP)
    val gap = px(GAP_DP)
    val usableWidth = max(0, width - safe.left - safe.right - edge * 2)
    val usableHeight = max(0, height - safe.top - safe.bottom - edge * 2)
    reactions.measure(
      MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.AT_MOST),
      MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
    )

    val previewMinHeight = px(PREVIEW_MIN_DP)
    // The width minus 84dp is clamped to 228–276dp and then capped at the usable width. A 360dp
    // screen gives 276dp, and a 300dp screen gives 228dp.
    val actionWidth = min(px(276f), max(px(228f), width - px(84f))).coerceAtMost(usableWidth)
    val actionMaxHeight = px(ACTIONS_MAX_DP)
    val availableForActions = usableHeight - reactions.measuredHeight - gap * 2 - previewMinHeight
    // The actions keep at least 120dp even when the remaining space is smaller, and the preview
    // still keeps its 64dp minimum. On short screens the stack can therefore exceed the usable
    // height.
    val actionHeight = min(actionMaxHeight, availableForActions).coerceAtLeast(px(ACTIONS_MIN_DP))
    actions.measure(
      MeasureSpec.makeMeasureSpec(actionWidth, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(actionHeight, MeasureSpec.AT_MOST),
    )
    // This is measured after the actions, so it uses their actual height rather than the AT_MOST
    // limit.
    val previewHeight = (usableHeight - reactions.measuredHeight - actions.measuredHeight - gap * 2)
      .coerceAtLeast(previewMinHeight)
    val previewWidth = min(usableWidth, (width * 0.86f).roundToInt())
    preview.measure(
      MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.AT_MOST),
      MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.AT_MOST),
    )
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val width = right - left
    val height = bottom - top
    backdrop.layout(0, 0, width, height)

    val edge = px(EDGE_DP)
    val gap = px(GAP_DP)
    val contentLeft = safe.left + edge
    val contentRight = width - safe.right - edge
    val contentTop = safe.top + edge
    val contentBottom = height - safe.bottom - edge
    val reactionsHeight = reactions.measuredHeight
    val previewWidth = preview.measuredWidth
    val previewHeight = preview.measuredHeight
    val actionHeight = actions.measuredHeight

    // The anchor rectangle is in screen coordinates; shifting it by this view's screen position
    // makes it local.
    val location = IntArray(2)
    getLocationOnScreen(location)
    val local = anchorOnScreen?.let {
      Rect(it).apply {
        offset(-location[0], -location[1])
      }
    }

    // The preview top is clamped so the reactions fit above it and the actions below it. The max
    // keeps the range valid when the stack is too tall, pinning the top just under the reactions.
    val previewTop = (
      local?.top
        ?: ((contentBottom - contentTop - (reactionsHeight + previewHeight + actionHeight + gap * 2)) / 2 + contentTop + reactionsHeight + gap)
      ).coerceIn(contentTop + reactionsHeight + gap, max(contentTop + reactionsHeight + gap, contentBottom - actionHeight - gap - previewHeight))
    // With alignEnd, the preview's right edge follows the anchor's right edge, or the content's
    // right edge when there is no anchor.
    val previewLeft = (
      if (local == null) if (alignEnd) contentRight - previewWidth else contentLeft
      else if (alignEnd) local.right - previewWidth else local.left
      ).coerceIn(contentLeft, max(contentLeft, contentRight - previewWidth))

    preview.layout(previewLeft, previewTop, previewLeft + previewWidth, previewTop + previewHeight)

    val previewCenter = previewLeft + previewWidth / 2
    fun centeredLeft(centerX: Int, width: Int) =
      (centerX - width / 2).coerceIn(contentLeft, max(contentLeft, contentRight - width))

    reactions.layout(
      centeredLeft(previewCenter, reactions.measuredWidth),
      max(contentTop, previewTop - gap - reactionsHeight),
      centeredLeft(previewCenter, reactions.measuredWidth) + reactions.measuredWidth,
      max(contentTop, previewTop - gap - reactionsHeight) + reactionsHeight,
    )
    // The actions sit below the preview but are pulled up to end at the content bottom, never
    // above the content top. They may then overlap the preview.
    val actionTop = min(previewTop + previewHeight + gap, max(contentTop, contentBottom - actionHeight))
    actions.layout(
      centeredLeft(previewCenter, actions.measuredWidth),
      actionTop,
      centeredLeft(previewCenter, actions.measuredWidth) + actions.measuredWidth,
      actionTop + actionHeight,
    )
  }

  private companion object {
    const val EDGE_DP = 12f
    const val GAP_DP = 8f
    const val PREVIEW_MIN_DP = 64f
    const val ACTIONS_MIN_DP = 120f
    const val ACTIONS_MAX_DP = 334f
  }
}
