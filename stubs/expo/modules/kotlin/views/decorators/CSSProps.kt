// Stand-in for Expo Modules Core's UseCSSProps decorator (see ../../AppContext.kt).
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.views.ViewDefinitionBuilder

/**
 * In Expo it gives the view React Native's CSS style props (background, box shadow...). The
 * stand-in host has no JavaScript style layer, so there are no props to give: it changes nothing.
 */
@Suppress("FunctionName")
fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() = Unit
