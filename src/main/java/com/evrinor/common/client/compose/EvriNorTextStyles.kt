/*
 * Holds the app's typography as lazily built Compose TextStyles that all take their font from one
 * settable FontFamily. Code must assign evrinorFont before the first style is read. Each style
 * captures the font on that first read, so a later reassignment does not reach styles already
 * built.
 */
package com.evrinor.common.client.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

object EvriNorTextStyles {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, and any
     * style's first access reads it.
     */
    lateinit var evrinorFont: FontFamily

    /**
     * hero and h1 share an 80sp line height despite different font sizes.
     */
    val hero: TextStyle by lazy {
        TextStyle(
            fontSize = 72.sp,
            letterSpacing = (-0.8).sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = evrinorFont,
            lineHeight = 80.sp
        )
    }

    val h1: TextStyle by lazy {
        TextStyle(
            fontSize = 60.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = evrinorFont,
            lineHeight = 80.sp
        )
    }

    val h2: TextStyle by lazy {
        TextStyle(
            fontSize = 48.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = evrinorFont,
            lineHeight = 64.sp
        )
    }

    /**
     * Heading weights step down with size: ExtraBold through h2, Bold at h3, and SemiBold at h4
     * and h5.
     */
    val h3: TextStyle by lazy {
        TextStyle(
            fontSize = 32.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = evrinorFont,
            lineHeight = 40.sp
        )
    }

    /**
     * h4 and h5 use a line height of 1.5 times the font size, e.g. 18sp × 1.5 = 27sp for h5. h3
     * uses 1.25, so 32sp × 1.25 = 40sp.
     */
    val h4: TextStyle by lazy {
        TextStyle(
            fontSize = 24.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = evrinorFont,
            lineHeight = 36.sp
        )
    }

    val h5: TextStyle by lazy {
        TextStyle(
            fontSize = 18.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = evrinorFont,
            lineHeight = 27.sp
        )
    }

    /**
     * body is the only style with 0.3sp spacing; the smaller body styles use 0.4sp.
     */
    val body: TextStyle by lazy {
        TextStyle(
            fontSize = 16.sp,
            letterSpacing = 0.3.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = evrinorFont,
            lineHeight = 24.sp
        )
    }

    val bodyXSmall: TextStyle by lazy {
        TextStyle(
            fontSize = 12.sp,
            letterSpacing = 0.4.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = evrinorFont,
            lineHeight = 16.sp
        )
    }

    /**
     * Line height here is 1.2 times the font size (10sp → 12sp), tighter than body's 1.5 (16sp →
     * 24sp).
     */
    val bodyXXSmall: TextStyle by lazy {
        TextStyle(
            fontSize = 10.sp,
            letterSpacing = 0.4.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = evrinorFont,
            lineHeight = 12.sp
        )
    }

    /**
     * Button labels: body size, semi-bold.
     */
    val button: TextStyle by lazy {
        // It differs from body only in weight, so labels keep the same 24sp line height as body
        // text.
        TextStyle(
            fontSize = 16.sp,
            letterSpacing = 0.3.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = evrinorFont,
            lineHeight = 24.sp
        )
    }

    /**
     * An h5-sized title with no letter spacing and no text decoration.
     */
    val noDecorationsTitle1: TextStyle by lazy {
        // Because TextDecoration.None is set rather than left null, merging this style over one
        // with an underline or strike-through replaces that decoration with none.
        TextStyle(
            fontSize = 18.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = evrinorFont,
            lineHeight = 27.sp,
            textDecoration = TextDecoration.None
        )
    }

    /**
     * Body-sized text with the font's own line height instead of a fixed one.
     */
    val normalTextSizeLineHeight: TextStyle by lazy {
        // letterSpacing and lineHeight stay Unspecified, so when this style is merged onto
        // another, that style's values for them are kept.
        TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = evrinorFont
        )
    }
}
