/*
 * Builds the consent line linking to the terms of service and the privacy policy, and a card for
 * reading either document. TosPPAnnotatedString produces styled text in which the two link phrases
 * carry "tos" and "pp" string annotations. TosPPClickableText must be given that same string,
 * because it maps each tap offset back to those annotations to choose a callback. TosPPCard shows
 * a title, a close icon wired to onClick and Markdown content in a scrolling column sized as a
 * fraction of the space available.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.Markdown
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.identity.common.localization.IdentityStrings

@Composable
fun TosPPAnnotatedString(): AnnotatedString {
    // Four spans are appended in order: plain left text, the underlined terms link, plain "and"
    // text and the underlined privacy link; the styles repeat per span, so a font or size change
    // must be made in all four.
    return buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = EvriNorColors.Shade700.composeColor(),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontStyle = FontStyle.Normal,
                fontFamily = EvriNorTextStyles.evrinorFont
            )
        ) {
            append(IdentityStrings.registerOrAddDeviceScreenStrings.termsStringLeft)
        }
        // The annotation is opened just before the link span and closed by the pop below, so its
        // range covers exactly the termStringRightBlue text; the tag must match the one
        // TosPPClickableText queries.
        pushStringAnnotation(tag = "tos", annotation = "tos")

        withStyle(
            SpanStyle(
                color = EvriNorColors.Primary500.composeColor(),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontStyle = FontStyle.Normal,
                fontFamily = EvriNorTextStyles.evrinorFont,
                textDecoration = TextDecoration.Underline
            )
        ) {
            append(IdentityStrings.registerOrAddDeviceScreenStrings.termStringRightBlue)
        }
        // pop closes the most recently pushed annotation; without it the "and" text and the
        // privacy link would also fall inside the "tos" range.
        pop()
        withStyle(
            SpanStyle(
                color = EvriNorColors.Shade700.composeColor(),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontStyle = FontStyle.Normal,
                fontFamily = EvriNorTextStyles.evrinorFont
            )
        ) {
            append(IdentityStrings.registerOrAddDeviceScreenStrings.and)
        }
        // Same pattern as the terms link, closed by the final pop so no annotation is left open
        // when the builder finishes.
        pushStringAnnotation("pp", "pp")
        withStyle(
            SpanStyle(
                color = EvriNorColors.Primary500.composeColor(),
                fontSize = 12.sp,
                fontWeight = FontWeight.W400,
                fontStyle = FontStyle.Normal,
                fontFamily = EvriNorTextStyles.evrinorFont,
                textDecoration = TextDecoration.Underline
            )
        ) {
            // FontWeight.W400 is the same weight as FontWeight.Normal used in the other spans.
            append(IdentityStrings.registerOrAddDeviceScreenStrings.privacyStringRightBlue)
        }
        pop()
    }
}

@Composable
fun TosPPClickableText(
    tosPP: AnnotatedString,
    onClickTos: () -> Unit,
    onClickPP: () -> Unit
) {
    // onClick receives the tapped character offset, and querying with start and end both equal to
    // it returns the annotations whose range covers that character. For example, with a
    // 10-character left text and a 5-character terms phrase, a tap at offset 12 lies in the "tos"
    // range 10 to 15 and runs onClickTos, while a tap at offset 3 matches neither tag and does
    // nothing. The two ranges never overlap, so a tap triggers at most one callback.
    ClickableText(
        text = tosPP,
        onClick = {
            val tosAnnotation = tosPP.getStringAnnotations("tos", it, it)
            val ppAnnotation = tosPP.getStringAnnotations("pp", it, it)
            tosAnnotation.firstOrNull()?.let { annotation ->
                if (annotation.tag == "tos") {
                    onClickTos()
                }
            }
            ppAnnotation.firstOrNull()?.let { annotation ->
                if (annotation.tag == "pp") {
                    onClickPP()
                }
            }
        }
    )

}

@Composable
fun TosPPCard(title: String, content: String, isLargeScreen: Boolean, onClick: () -> Unit) {
    // Width is 75% in both cases; height is 75% on large screens and 85% otherwise, as fractions
    // of the incoming maximum constraints.
    val (modifierWidth, modifierHeight) = if (isLargeScreen) {
        0.75f to 0.75f
    } else {
        0.75f to 0.85f
    }
    Card(modifier = Modifier.fillMaxWidth(modifierWidth).fillMaxHeight(modifierHeight)) {
        // dispatchRawDelta moves the scroll position at once, without fling; the drag delta is
        // negated so that dragging down lowers the scroll value and reveals earlier content.
        val termsScrollState = rememberScrollState()
        // Vertical drags are forwarded to the scroll state by hand
        Column(
            modifier = Modifier
                .padding(16.dp)
                .verticalScroll(termsScrollState)
                .draggable(
                    orientation = Orientation.Vertical,
                    state = rememberDraggableState { delta ->
                        termsScrollState.dispatchRawDelta(-1 * delta)
                    }

                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // This copy of the exit icon is tinted fully transparent and is not clickable, so
                // it takes up the same width as the real close icon and SpaceBetween keeps the
                // title centered.
                Image(
                    painter = EvriNorDrawables.exitIcon.asPainter(),
                    contentDescription = EvriNorDrawables.exitIcon.description(),
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 16.dp),
                    colorFilter = ColorFilter.tint(Color.Transparent)
                )
                Text(text = title, fontSize = 24.sp)
                // The visible close icon is the only clickable element in the header.
                Image(
                    painter = EvriNorDrawables.exitIcon.asPainter(),
                    contentDescription = EvriNorDrawables.exitIcon.description(),
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(end = 16.dp)
                        .clickable {
                            onClick()
                        },
                    colorFilter = ColorFilter.tint(EvriNorColors.Shade900.composeColor())
                )
            }
            // The content sits in the same scrolling column as the header, so the title row
            // scrolls out of view along with the text.
            Markdown(content)

        }
    }
}
