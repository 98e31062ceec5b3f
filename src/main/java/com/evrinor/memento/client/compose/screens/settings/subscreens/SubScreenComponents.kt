package com.evrinor.memento.client.compose.screens.settings.subscreens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.memento.common.localization.MementoStrings

/**
 * A sub-screen of the small settings layout: one card filling the screen below the status bar.
 * The content scrolls itself.
 */
@Composable
fun SmallSubScreenWrapper(content: @Composable () -> Unit) {
    val top = LocalInsets.current.statusBarPaddingValues.calculateTopPadding()
    Card(modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 16.dp + top, end = 16.dp, bottom = 16.dp)) {
        content()
    }
}

/**
 * The title inside a card heading a list.
 */
@Composable
fun MediumHeader(text: String) {
    Text(text = text, modifier = Modifier.padding(16.dp), color = EvriNorColors.Primary800.composeColor, style = EvriNorTextStyles.h4)
}

/**
 * Body text of the settings pages.
 */
@Composable
fun MementoText(text: String) {
    Text(text = text, color = EvriNorColors.Shade900.composeColor, style = EvriNorTextStyles.body)
}

/**
 * The version of this build and the maker's address.
 */
@Composable
fun CopyrightInfo() {
    MementoText(MementoStrings.aboutMementoStrings.version + "\n" + MementoStrings.aboutMementoStrings.email)
}
