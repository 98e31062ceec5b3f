/*
 * Builds the Barlow FontFamily from eighteen bundled font resources: nine weights from Thin to
 * Black, each with an upright and an italic face. Compose matches a TextStyle's weight and style
 * against these entries. A style that asks for ExtraBold upright therefore gets the
 * barlow_extra_bold face.
 */
package com.evrinor.common.client.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Nothing here is remembered, so each call builds a new FontFamily instance. The Normal weight's
 * upright face is barlow_regular and its italic is barlow_italic. These are the only two entries
 * without a weight word in their resource names. A new weight needs both an upright and an italic
 * entry to keep every weight paired.
 */
@Composable
fun barlowFontFamily() = FontFamily(
        Font(resource = "barlow_black", weight = FontWeight.Black, style = FontStyle.Normal, name = "Barlow black"),
        Font(resource = "barlow_black_italic", weight = FontWeight.Black, style = FontStyle.Italic, name = "Barlow black italic"),
        Font(resource = "barlow_bold", weight = FontWeight.Bold, style = FontStyle.Normal, name = "Barlow bold"),
        Font(resource = "barlow_bold_italic", weight = FontWeight.Bold, style = FontStyle.Italic, name = "Barlow bold italic"),
        Font(resource = "barlow_extra_bold", weight = FontWeight.ExtraBold, style = FontStyle.Normal, name = "Barlow extra bold"),
        Font(resource = "barlow_extra_bold_italic", weight = FontWeight.ExtraBold, style = FontStyle.Italic, name = "Barlow extra bold italic"),
        Font(resource = "barlow_extra_light", weight = FontWeight.ExtraLight, style = FontStyle.Normal, name = "Barlow extra light"),
        Font(resource = "barlow_extra_light_italic", weight = FontWeight.ExtraLight, style = FontStyle.Italic, name = "Barlow extra light italic"),
        Font(resource = "barlow_italic", weight = FontWeight.Normal, style = FontStyle.Italic, name = "Barlow italic"),
        Font(resource = "barlow_light", weight = FontWeight.Light, style = FontStyle.Normal, name = "Barlow light"),
        Font(resource = "barlow_light_italic", weight = FontWeight.Light, style = FontStyle.Italic, name = "Barlow light italic"),
        Font(resource = "barlow_medium", weight = FontWeight.Medium, style = FontStyle.Normal, name = "Barlow medium"),
        Font(resource = "barlow_medium_italic", weight = FontWeight.Medium, style = FontStyle.Italic, name = "Barlow medium italic"),
        Font(resource = "barlow_regular", weight = FontWeight.Normal, style = FontStyle.Normal, name = "Barlow regular"),
        Font(resource = "barlow_semi_bold", weight = FontWeight.SemiBold, style = FontStyle.Normal, name = "Barlow semi bold"),
        Font(resource = "barlow_semi_bold_italic", weight = FontWeight.SemiBold, style = FontStyle.Italic, name = "Barlow semi bold italic"),
        Font(resource = "barlow_thin", weight = FontWeight.Thin, style = FontStyle.Normal, name = "Barlow thin"),
        Font(resource = "barlow_thin_italic", weight = FontWeight.Thin, style = FontStyle.Italic, name = "Barlow thin italic"),
)
