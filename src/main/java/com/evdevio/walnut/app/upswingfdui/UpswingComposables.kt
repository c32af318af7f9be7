/*
 * These are the FD screens' Compose pieces. One card reads the journey state and shows invested
 * and earned amounts side by side; the rest are thin wrappers over Material Button, foundation
 * Image and Material Text with the parameter shapes these screens pass.
 */
package com.evdevio.walnut.app.upswingfdui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button as MaterialButton
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text as MaterialText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevio.walnut.app.R
import java.text.NumberFormat
import java.util.Locale

/** The user's deposits: amount invested and interest earned, or a spinner while they load; a tap goes to onClick. */
@Composable
fun InvestingEarningContent(fdData: UpswingFdDelegateState?, isOnHomeScreen: Boolean, onClick: () -> Unit) {
    // A null state and a state without details both end in the empty branch below.
    val details = fdData?.details
    Column(modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(16.dp)) {
        // Without details the card shows a spinner while loading and is otherwise empty, but it is
        // still padded and clickable.
        if (details == null) {
            if (fdData?.isLoading == true) CircularProgressIndicator()
            return@Column
        }
        // Amounts use the currency format of the en-IN locale. The instance is made again on each
        // recomposition.
        val format = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
        Row(modifier = Modifier.fillMaxWidth()) {
            // Both columns have weight 1, so each takes half the row's width.
            Column(modifier = Modifier.weight(1f)) {
                MaterialText(stringResource(R.string.fd_invested))
                // On the home screen the amount is 16sp, elsewhere 22sp; the earned amount below
                // follows the same rule.
                MaterialText(format.format(details.investedAmount), fontSize = if (isOnHomeScreen) 16.sp else 22.sp, fontWeight = FontWeight.Bold)
            }
            Column(modifier = Modifier.weight(1f)) {
                MaterialText(stringResource(R.string.fd_earned))
                MaterialText(format.format(details.earnedAmount), fontSize = if (isOnHomeScreen) 16.sp else 22.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** A button of the FD screens. */
@Composable
fun Button(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) {
    // The label is plain Material text with its default style; only the modifier reaches the
    // button.
    MaterialButton(onClick = onClick, modifier = modifier) { MaterialText(text) }
}

/** An image of the FD screens, drawn from a resource; a tap goes to onClick. */
@Composable
fun Image(
    modifier: Modifier = Modifier,
    id: Int,
    onClick: () -> Unit,
    imageModifier: Modifier = Modifier,
    colorFilter: ColorFilter? = null,
    contentDescription: String?
) {
    // The click is added before imageModifier, so sizes or padding in imageModifier apply inside
    // the tappable area.
    androidx.compose.foundation.Image(
        painter = painterResource(id),
        contentDescription = contentDescription,
        colorFilter = colorFilter,
        modifier = modifier.clickable { onClick() }.then(imageModifier)
    )
}

/** A text of the FD screens; fontSize in sp. */
@Composable
fun Text(
    text: String,
    fontSize: Int,
    maxLines: Int = Int.MAX_VALUE,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null
) {
    // The Int size is turned into sp here, so 14 becomes 14.sp.
    MaterialText(text = text, fontSize = fontSize.sp, maxLines = maxLines, color = color, modifier = modifier, textAlign = textAlign)
}
