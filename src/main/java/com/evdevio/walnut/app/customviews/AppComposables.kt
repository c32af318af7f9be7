/*
 * Small Compose building blocks for the app's screens: a resource icon, a fixed-height toolbar, a
 * round contact avatar and a centred loading spinner. They keep no state of their own. Colours
 * come from colour resources at the moment of composition, and AppToolbar and ContactAvatar draw
 * their text through AppText. Callers size and place each part through the Modifier they pass in;
 * the toolbar's click handlers are attached through appClickable on those modifiers.
 */
package com.evdevio.walnut.app.customviews

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.utility.AppText
import com.evdevio.walnut.app.utility.appClickable

/** A drawable resource at [size] dp, tinted with the colour resource [tintRes] when given. */
@Composable
fun AppIcon(iconRes: Int, tintRes: Int?, size: Int, circular: Boolean, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, then the size, then the circle clip. With tintRes
    // null there is no colour filter, so the drawable keeps its own colours. A null content
    // description leaves the icon unlabelled for accessibility.
    Image(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = modifier.size(size.dp).let { if (circular) it.clip(CircleShape) else it },
        colorFilter = tintRes?.let { ColorFilter.tint(colorResource(it)) }
    )
}

/**
 * A top bar: a navigation icon, the title, and an action icon on the right when [actionIcon] is
 * given.
 */
@Composable
fun AppToolbar(
    navigationIcon: Int,
    onNavigationClick: () -> Unit,
    navigationModifier: Modifier = Modifier,
    navigationColorFilter: ColorFilter? = null,
    title: String,
    actionIcon: Int? = null,
    actionModifier: Modifier = Modifier,
    actionColorFilter: ColorFilter? = null,
    onActionClick: () -> Unit = {}
) {
    // The row is 56 dp high, and its children are centred vertically inside that height.
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon's size and padding come only from navigationModifier, and the click is added
        // after the caller's modifiers.
        Image(
            painter = painterResource(navigationIcon),
            contentDescription = null,
            modifier = navigationModifier.appClickable { onNavigationClick() },
            colorFilter = navigationColorFilter
        )
        // The weight makes the title take all the width the icons leave free. This keeps the
        // action icon at the right edge, even when the title is short.
        AppText(
            title, 17, 1, colorResource(R.color.primary_text_color),
            Modifier.weight(1f).padding(horizontal = 8.dp), true
        )
        // With no action icon, the weighted title runs to the end of the row.
        if (actionIcon != null) {
            Image(
                painter = painterResource(actionIcon),
                contentDescription = null,
                modifier = actionModifier.appClickable { onActionClick() },
                colorFilter = actionColorFilter
            )
        }
    }
}

/** A round contact picture: the thumbnail when there is one, else the initials on a plain disc. */
@Composable
fun ContactAvatar(thumbnail: Drawable?, initials: String?, modifier: Modifier = Modifier) {
    // Clipping comes before the background, so the background fills the circle rather than the
    // square box.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(colorResource(R.color.back_arrow_background)),
        contentAlignment = Alignment.Center
    ) {
        // The drawable is turned into a 120 by 120 pixel bitmap only when the thumbnail changes,
        // not on every recomposition. A null thumbnail gives a null bitmap, and the initials are
        // shown instead.
        val bitmap = remember(thumbnail) { thumbnail?.toBitmap(120, 120)?.asImageBitmap() }
        if (bitmap != null) {
            // Crop scales the picture to fill the whole circle, trimming whatever falls outside
            // it.
            Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            AppText(initials, 16, 1, colorResource(R.color.primary_text_color), bold = true)
        }
    }
}

/** The progress spinner of a loading screen, centred in what it is given. */
@Composable
fun LoadingIndicator(modifier: Modifier = Modifier) {
    // fillMaxSize is added after the caller's modifier, so the spinner is centred in all the space
    // the parent allows.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
