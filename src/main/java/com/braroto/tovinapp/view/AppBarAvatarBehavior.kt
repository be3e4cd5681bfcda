/*
 * CoordinatorLayout behavior that makes its child depend on any AppBarLayout and moves the child
 * whenever that app bar moves. The other overrides only log and defer to the base class. As the
 * bar collapses, the child slides from horizontally centered to the left edge, while its vertical
 * position tracks the bar's bottom edge.
 */
package com.braroto.tovinapp.view

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.util.Log
import android.view.View

class AppBarAvatarBehavior<V: View>(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<V>(context, attrs) {

    companion object {
        private const val TAG = "AppBarAvatarBehavior"
    }

    override fun onAttachedToLayoutParams(params: CoordinatorLayout.LayoutParams) {
        super.onAttachedToLayoutParams(params)
        Log.d(TAG, "onAttachedToLayoutParams: ${params}")
    }


    override fun onMeasureChild(parent: CoordinatorLayout?, child: V, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int): Boolean {
        Log.d(TAG, "onMeasureChild")
        return super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
    }

    override fun onLayoutChild(parent: CoordinatorLayout?, child: V, layoutDirection: Int): Boolean {
        Log.d(TAG, "onLayoutChild")
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun layoutDependsOn(parent: CoordinatorLayout?, child: V, dependency: View?): Boolean {
        Log.d(TAG, "layoutDependsOn")
        if (dependency is AppBarLayout) {
            return true
        }
        return super.layoutDependsOn(parent, child, dependency)
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout?, child: V, dependency: View?): Boolean {
        dependency?.let {
            // The cast relies on layoutDependsOn above, which claims a dependency on app bars.
            val appbar = dependency as AppBarLayout
            Log.d(TAG, "onDependentViewChanged left: ${appbar.left}, right: ${appbar.right}, top: ${appbar.top}, bottom: ${appbar.bottom}, height: ${appbar.height}, range: ${appbar.totalScrollRange}")
            // shrink
            val bottom = appbar.bottom
            val appbarHeight = appbar.height
            val appbarMinHeight = appbarHeight - appbar.totalScrollRange
            // k is the expanded fraction, 1 when fully open and 0 when fully collapsed. For
            // example, height 300 and scroll range 200 give a minimum of 100, so a bottom of 200
            // gives k = 0.5.
            val k = (bottom - appbarMinHeight).toFloat() / (appbarHeight - appbarMinHeight)

            // At k = 1 the child is centered in the bar's width, and at k = 0 it sits at x = 0.
            child.x = k * (appbar.width.toFloat() - child.width)/2

            // Puts the child's top one child-width above the bar's bottom, so a square child's
            // bottom edge lines up with the bar's bottom.
            child.y = appbar.bottom.toFloat() - child.width
        }
        return super.onDependentViewChanged(parent, child, dependency)
    }

}
