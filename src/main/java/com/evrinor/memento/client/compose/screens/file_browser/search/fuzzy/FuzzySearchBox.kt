/*
 * Shows the current fuzzy search text in a fixed-width card, with a search icon and a clear icon.
 * The text lives in a MutableState shared with the caller. Clicking the clear icon writes an empty
 * string into that state, which then hides the card on the next recomposition.
 */
package com.evrinor.memento.client.compose.screens.file_browser.search.fuzzy

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.visibility

/**
 * Card showing the current fuzzy search string, visible only while the string is not empty,
 * with an icon that clears the search.
 */
@Composable
internal fun FuzzySearchBox(fuzzySearchStringMutable: MutableState<String>) {
    // Reading .value below subscribes this composable to the shared state, so edits from the
    // caller or from the clear icon recompose it.
    val fuzzySearchString = remember { fuzzySearchStringMutable }
    // Padding comes after width, so the 244dp includes 16dp on each side: the card and its shadow
    // get 212dp. The visibility argument is false for "", so the card shows only while text is
    // present.
    Card(modifier = Modifier
        .width(244.dp)
        .padding(16.dp)
        .shadow(2.dp)
        .focusable(false)
        .visibility(fuzzySearchString.value.isNotEmpty()), content = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is 24dp plus 8dp on each side, taking 40dp of the row.
            Image(
                painter = MementoDrawables.searchIcon.asPainter(),
                modifier = Modifier
                    .padding(start = 8.dp, end = 8.dp)
                    .size(24.dp),
                contentDescription = MementoDrawables.searchIcon.description(),
                colorFilter = ColorFilter.tint(EvriNorColors.Shade700.composeColor())
            )
            // weight(1f) gives the text the width left after both icons: 212 − 40 − 32 = 140dp.
            Text(
                fuzzySearchString.value,
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 8.dp, bottom = 8.dp)
            )
            // clickable comes after padding and size, so only the 16dp icon reacts to clicks, not
            // its end padding.
            Image(painter = EvriNorDrawables.exitIcon.asPainter(),
                modifier = Modifier
                    .padding(end = 16.dp)
                    .size(16.dp).clickable {
                        // This clears the caller's state too.
                        fuzzySearchString.value = ""
                    },
                colorFilter = ColorFilter.tint(EvriNorColors.Shade900.composeColor()),
                contentScale = ContentScale.Fit,
                contentDescription = EvriNorDrawables.exitIcon.description()
            )

        }
    })
}
