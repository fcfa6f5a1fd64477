/*
 * A FrameLayout for a story viewer that turns touch gestures into swipe and tap-zone callbacks
 * unless a child view accepts the gesture. dispatchTouchEvent records the down point and whether a
 * child accepted ACTION_DOWN. If a child did, later moves and the up are forwarded to the
 * children. Otherwise moves are swallowed and the up is classified by its displacement. This
 * per-gesture state is reset on cancel.
 */
package one.sozv.chatkit

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max

/** Контейнер истории: горизонтальные свайпы и тапы по зонам экрана, если жест не забрал дочерний view. */
private class MediaViewerStoryFrameLayout(
  context: Context,
  private val onSwipeLeft: () -> Unit,
  private val onSwipeRight: () -> Unit,
  private val onTapPreviousItem: () -> Unit,
  private val onTapNextItem: () -> Unit,
  private val onTapPreviousGroup: () -> Unit,
  private val onTapNextGroup: () -> Unit,
) : FrameLayout(context) {
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
  private val minSwipeDistance = touchSlop * 6f
  private var downX = 0f
  private var downY = 0f
  private var downHandledByChild = false

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.rawX
        downY = event.rawY
        downHandledByChild = super.dispatchTouchEvent(event)
        // Returning true even when no child took the down keeps the rest of the gesture coming to
        // this view.
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        return if (downHandledByChild) super.dispatchTouchEvent(event) else true
      }
      MotionEvent.ACTION_UP -> {
        if (downHandledByChild) {
          downHandledByChild = false
          return super.dispatchTouchEvent(event)
        }
        val dx = event.rawX - downX
        val dy = event.rawY - downY
        // A swipe needs more than six slops horizontally and at least 1.25 times the vertical
        // travel. For example, dx=-200 with dy=100 fires onSwipeLeft once the minimum is under
        // 200px.
        if (abs(dx) > minSwipeDistance && abs(dx) > abs(dy) * 1.25f) {
          if (dx < 0f) onSwipeLeft() else onSwipeRight()
          return true
        }
        if (abs(dx) <= touchSlop * 2.2f && abs(dy) <= touchSlop * 2.2f) {
          val top = 132f * resources.displayMetrics.density
          val bottom = 148f * resources.displayMetrics.density
          // Taps count only in a band that skips the top 132dp and the bottom 148dp; anything else
          // falls through to super.
          if (event.y in top..(height - bottom)) {
            // The outer zones are 18% of the width or 58dp, whichever is larger. At a width of
            // 1080px and density 3, the edge is 194px: taps there switch group, and the inner
            // halves switch item.
            val edge = max(width * 0.18f, 58f * resources.displayMetrics.density)
            when {
              event.x <= edge -> onTapPreviousGroup()
              event.x >= width - edge -> onTapNextGroup()
              event.x < width / 2f -> onTapPreviousItem()
              else -> onTapNextItem()
            }
            performClick()
            return true
          }
        }
      }
      MotionEvent.ACTION_CANCEL -> {
        downX = 0f
        downY = 0f
        downHandledByChild = false
      }
    }
    return super.dispatchTouchEvent(event)
  }

  override fun performClick(): Boolean {
    super.performClick()
    return true
  }
}
