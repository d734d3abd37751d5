/*
 * Holds shared building blocks: a logo image, a rounded card, a one-letter avatar and a filled
 * primary button. The card and the avatar's text colour come from LocalYoyoColors, so they follow
 * the palette the surrounding theme provides. The avatar background and the button fill are fixed
 * brand colours that stay the same in every palette.
 */
package com.vallaria.messenger.nativeapp.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.R

/** The YOYO logo at the drawable's own 96 dp. */
@Composable
fun YoyoChatLogo(modifier: Modifier = Modifier) {
    // size(96.dp) comes after the caller's modifier. Any size the caller has already set comes
    // earlier in the chain and limits this one.
    Image(
        painter = painterResource(R.drawable.ic_yoyo_logo),
        contentDescription = "YOYO",
        modifier = modifier.size(96.dp),
    )
}

/** Rounded card on the palette's card colour; clickable only when [onClick] is given. */
@Composable
fun YCard(
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The palette is read from the composition, so the card redraws when the provided palette
    // changes.
    val palette = LocalYoyoColors.current
    val shape = RoundedCornerShape(14.dp)
    // The order matters. clip comes first, so the background and the click ripple stay inside the
    // 14 dp corners. The border uses the same shape, so its line follows the clipped edge.
    // clickable comes before padding, so the whole card, padding included, reacts to a tap. When
    // onClick is null, an empty Modifier is added, so the card has no click semantics.
    Column(
        modifier = modifier
            .clip(shape)
            .background(palette.card)
            .border(1.dp, palette.stroke, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(12.dp),
        content = content,
    )
}

/** Round avatar showing the first character of [name], uppercased, on the brand purple. */
@Composable
fun YAvatar(name: String, modifier: Modifier = Modifier) {
    // The avatar sets no size of its own. The caller's modifier decides how big the circle is.
    val palette = LocalYoyoColors.current
    Box(
        modifier = modifier.clip(CircleShape).background(YoyoPurpleSoft),
        contentAlignment = Alignment.Center,
    ) {
        // With an empty name, take(1) gives an empty string, so only the coloured circle shows.
        Text(
            name.take(1).uppercase(),
            color = palette.textOnPurple,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The main call-to-action button, filled with the brand purple. */
@Composable
fun YPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // contentColor is white, so Text inside content is white unless it sets its own colour.
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple, contentColor = Color.White),
        content = content,
    )
}
