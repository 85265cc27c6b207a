/*
 * Wraps ScrollLinearLayoutManager so the list never scrolls horizontally, whatever its
 * orientation.
 */
package com.bravilin.king.downloader.ui.activity

import com.bravilin.king.downloader.widget.ScrollLinearLayoutManager

class UserCommentLayoutManager(activity: VipActivity) : ScrollLinearLayoutManager(activity) {
    override fun canScrollHorizontally() = false
}
