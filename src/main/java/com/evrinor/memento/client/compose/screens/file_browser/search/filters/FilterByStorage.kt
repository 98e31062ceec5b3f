/*
 * Draws a "drives" filter button that opens a dropdown of storages with checkboxes, and records
 * the checked storage ids in the file browser's search filter state. FilterByStorage reads that
 * state from FileBrowserLocalProviders and writes back a copy with an id added or removed.
 * StorageWithCheckbox draws one row and reports each press through its onPress callback. The
 * checkbox always shows the parent's selection, so a press only changes what is shown once the
 * parent's state is updated.
 */
package com.evrinor.memento.client.compose.screens.file_browser.search.filters

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.getIconForController
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors

/**
 * The button toggles isExpanded, which controls both the chevron direction and whether the storage
 * dropdown is composed.
 */
@Composable
fun FilterByStorage(storages: List<IndividualStorageState>) {
    var isExpanded by remember { mutableStateOf(false) }
    val searchFilterStateMutable = FileBrowserLocalProviders.searchFilterStateExtractor()
    // remember has no keys, so the first delegate returned by the extractor is kept across
    // recompositions. Assigning searchFilterState writes through that delegate, not into a local
    // copy.
    var searchFilterState by remember { searchFilterStateMutable }
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
    ) {
        // contentPadding is zeroed so the children fit in the 24dp height. Each child sets its own
        // horizontal spacing instead.
        Button(
            modifier = Modifier
                .padding(end = 16.dp)
                .height(24.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = MementoColors.Primary100.composeColor(),
            ),
            onClick = {
                isExpanded = !isExpanded
            },
            contentPadding = PaddingValues()
        ) {
            // The dot shows whenever at least one storage id is selected, whether or not the
            // dropdown is open.
            if (searchFilterState.selectedStorages.isNotEmpty()) {
                Canvas(modifier = Modifier.padding(start = 8.dp).size(8.dp), onDraw = {
                    drawCircle(color = EvriNorColors.Primary500.composeColor())
                })
            }
            Text(
                text = MementoStrings.mementoSearchStrings.drives,
                modifier = Modifier.padding(
                    start = 8.dp,
                    end = 8.dp,
                ).offset(x=0.dp, y=-1.dp),
                color = MementoColors.Primary900.composeColor(),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp
            )

            Image(painter = if (isExpanded) {
                MementoDrawables.chevronUp.asPainter()
            } else {
                MementoDrawables.chevronDown.asPainter()
            },
                contentDescription = if (isExpanded) {
                    MementoDrawables.chevronUp.description()
                } else {
                    MementoDrawables.chevronDown.description()
                },
                modifier = Modifier.align(Alignment.CenterVertically).offset(x = 0.dp, y = 1.dp),
                colorFilter =  ColorFilter.tint(color = MementoColors.Primary900.composeColor()))
        }


        // The menu gets expanded = isExpanded and is only composed while that flag is true.
        // Dismissing it sets the flag to false, which also flips the chevron back.
        if (isExpanded) {
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.offset(x = 0.dp, y = 8.dp)
            ) {
                DropdownMenu(
                    modifier = Modifier,
                    expanded = isExpanded, onDismissRequest = {
                        isExpanded = false

                    }) {
                    // Rows follow the order of the storages list. Each row's checked state is
                    // worked out again from the filter on every recomposition.
                    storages.forEach {
                        val isPreselected = searchFilterState.selectedStorages.contains(it.storageId)
                        // The callback builds a new state with copy instead of changing it in
                        // place. For example, with selectedStorages holding "a", pressing "b"
                        // while selected gives "a","b", and pressing "a" again while deselected
                        // leaves "b".
                        StorageWithCheckbox(preselected = isPreselected, storageState = it, onPress = { storageId: String, isSelected: Boolean ->
                            val oldStorages = searchFilterState.selectedStorages
                            if (isSelected) {
                                searchFilterState = searchFilterState.copy(selectedStorages = oldStorages + storageId )
                            } else {
                                searchFilterState = searchFilterState.copy(selectedStorages = oldStorages - storageId)
                            }
                        })

                    }
                }

            }
        }
    }

}

/**
 * isSelected is local and saveable, but nothing reads it for display. The checkbox and the value
 * sent to onPress depend on preselected.
 */
@Composable
fun StorageWithCheckbox(preselected: Boolean, storageState: IndividualStorageState, onPress: (String, Boolean) -> Unit) {
    var isSelected by rememberSaveable { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .clickable {
                // Toggle relative to the shown checkbox state
                isSelected = !preselected
                onPress(storageState.storageId, isSelected)
            }
            .padding(
                start = 0.dp,
                top = 16.dp,
                end = 0.dp,
                bottom = 16.dp,
            )
            .height(24.dp)
            .fillMaxWidth(1f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // A direct tap on the checkbox reports the value the Checkbox passes in, which is the
        // opposite of preselected. This matches what a row click sends.
        Checkbox(checked = preselected, onCheckedChange = {
            isSelected = it
            onPress(storageState.storageId, it)

        }, modifier = Modifier.scale(0.8f))
        // The provider icon is looked up twice, once for the painter and once for its description,
        // from the same supportedStorageProvider.
        Image(
            painter = getIconForController(storageState.supportedStorageProvider).asPainter(),
            contentDescription = getIconForController(storageState.supportedStorageProvider).description(),
            modifier = Modifier.size(20.dp)
        )
        // Long storage names stay on one line and end in an ellipsis, so every row keeps its 24dp
        // height.
        Text(
            modifier = Modifier.padding(
                start = 8.dp,
                end = 8.dp,
                top = 0.dp,
                bottom = 0.dp
            ),
            text = storageState.storageMementoName,
            color = EvriNorColors.Shade800.composeColor(),
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false,
        )
    }
}
