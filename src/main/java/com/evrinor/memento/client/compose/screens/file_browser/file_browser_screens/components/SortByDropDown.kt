/*
 * Shows a fixed-width toggle button that opens a menu with one row for each SortBy entry. The
 * isExpanded flag is shared by the button, the menu and each row, and it decides whether the menu
 * exists at all. Picking a row closes the menu, stores the entry in selectedSort and then passes
 * it to the sortBy callback.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.ui.MementoColors

@Composable
fun SortByDropDown(sortBy: (SortBy) -> Unit) {
    // Because this is remembered, the open or closed state survives recomposition. It always
    // starts closed.
    var isExpanded by remember { mutableStateOf(value = false) }
    // Starts at BY_NAME. Each row writes this before calling sortBy, so the callback always gets
    // the entry that was just clicked.
    val selectedSort = remember { mutableStateOf(SortBy.BY_NAME) }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // toggle button that drops down the menu sorting options
        Button(
            onClick = { isExpanded = !isExpanded },
            modifier = Modifier
                .width(80.dp)
                .defaultMinSize(1.dp, 1.dp),
            colors = ButtonDefaults.buttonColors(backgroundColor = composeColor(MementoColors.Primary100)),
            contentPadding = PaddingValues()
        ) {
            // The button's only content comes from sortByDropDownLambda. The empty PaddingValues
            // and the 1.dp minimum size let that content decide the button's height.
            sortByDropDownLambda()
        }

        // align composable to left of the anchor and offset top edge to be just underneath the anchor
        if (isExpanded) {
            // The menu is composed only while isExpanded is true. The offset moves it 20dp left
            // and 8dp down from where the column would place it.
            Column(
                modifier = Modifier.offset((-20).dp, 8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // expanded is always true inside this branch. Tapping outside the menu sets the
                // flag to false, which removes this whole block.
                DropdownMenu(
                    expanded = isExpanded,
                    onDismissRequest = { isExpanded = false },
                    modifier = Modifier
                ) {
                    // Rows follow the declaration order of SortBy, so a new entry shows up with no
                    // change here.
                    SortBy.entries.forEach { sort ->
                        TextButton(
                            onClick = {
                                isExpanded = false
                                selectedSort.value = sort
                                sortBy.invoke(selectedSort.value)
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Long descriptions stay on one line and end with an ellipsis.
                            Text(
                                text = sort.description(),
                                modifier = Modifier.fillMaxSize(),
                                color = composeColor(MementoColors.Shade900),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                                lineHeight = 20.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
