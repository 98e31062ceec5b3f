package com.evrinor.common.client.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object EvriNorTextStyles {
    /**
     * Must be assigned before any style below is first read, or the read throws. Each style is
     * built once, on first access, so reassigning the font afterwards does not change styles
     * already created.
     */
    lateinit var evrinorFont: FontFamily

    /**
     * Hero and H1 share an 80sp line height despite different font sizes.
     */
    val Hero: TextStyle by lazy {
        TextStyle(
            fontSize = 72.sp,
            letterSpacing = (-0.8).sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = evrinorFont,
            lineHeight = 80.sp
        )
    }

    val H1: TextStyle by lazy {
        TextStyle(
            fontSize = 60.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = evrinorFont,
            lineHeight = 80.sp
        )
    }

    val H2: TextStyle by lazy {
        TextStyle(
            fontSize = 48.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = evrinorFont,
            lineHeight = 64.sp
        )
    }

    val H3: TextStyle by lazy {
        TextStyle(
            fontSize = 32.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = evrinorFont,
            lineHeight = 40.sp
        )
    }

    val H4: TextStyle by lazy {
        TextStyle(
            fontSize = 24.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = evrinorFont,
            lineHeight = 36.sp
        )
    }

    val H5: TextStyle by lazy {
        TextStyle(
            fontSize = 18.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = evrinorFont,
            lineHeight = 27.sp
        )
    }

    /**
     * Body is the only style with 0.3sp spacing; the smaller body styles use 0.4sp.
     */
    val Body: TextStyle by lazy {
        TextStyle(
            fontSize = 16.sp,
            letterSpacing = 0.3.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = evrinorFont,
            lineHeight = 24.sp
        )
    }

    val BodyXSmall: TextStyle by lazy {
        TextStyle(
            fontSize = 12.sp,
            letterSpacing = 0.4.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = evrinorFont,
            lineHeight = 16.sp
        )
    }

    val BodyXXSmall: TextStyle by lazy {
        TextStyle(
            fontSize = 10.sp,
            letterSpacing = 0.4.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = evrinorFont,
            lineHeight = 12.sp
        )
    }
}
