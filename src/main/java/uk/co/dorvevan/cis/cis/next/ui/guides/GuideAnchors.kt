package uk.co.dorvevan.cis.cis.next.ui.guides

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/** Where each anchored element is on screen, and how to scroll it into view. */
@OptIn(ExperimentalFoundationApi::class)
class GuideAnchorRegistry {
    /** Anchor id to the element's visible bounds, in root coordinates. */
    val bounds = mutableStateMapOf<String, Rect>()

    internal val requesters = mutableMapOf<String, BringIntoViewRequester>()

    /** Scrolls the anchored element into view; does nothing when no element has that id. */
    suspend fun bringIntoView(id: String) {
        requesters[id]?.let { runCatching { it.bringIntoView() } }
    }
}

val LocalGuideAnchors = staticCompositionLocalOf<GuideAnchorRegistry?> { null }
val LocalGuideController = staticCompositionLocalOf<GuideController?> { null }

/** Registers this element as guide anchor [id]; a no-op where no registry is provided. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.guideAnchor(id: String): Modifier = composed {
    val registry = LocalGuideAnchors.current ?: return@composed Modifier
    val requester = remember { BringIntoViewRequester() }
    DisposableEffect(registry, id) {
        registry.requesters[id] = requester
        onDispose {
            // Another element may have taken the id over meanwhile; only our own entry goes.
            if (registry.requesters[id] === requester) {
                registry.requesters.remove(id)
                registry.bounds.remove(id)
            }
        }
    }
    Modifier
        .bringIntoViewRequester(requester)
        .onGloballyPositioned { registry.bounds[id] = it.boundsInRoot() }
}
