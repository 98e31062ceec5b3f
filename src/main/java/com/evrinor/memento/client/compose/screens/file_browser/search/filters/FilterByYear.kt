/*
 * Renders a "last touched" chip that opens a dropdown for entering a from/to year range, then
 * sends that range as a search request. FilterByYear keeps an expanded flag and a filter state
 * taken from FileBrowserLocalProviders. Its two YearField instances edit the first and second
 * elements of that state's yearRange pair. Edits change only that state; the range reaches
 * processAction only when OK is pressed, which also closes the menu. YearField holds no text of
 * its own: it shows the text it is given and passes every change back through its callback,
 * leaving validation to the caller.
 */
package com.evrinor.memento.client.compose.screens.file_browser.search.filters

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.onShiftAndBackspacePressed
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.memento.client.common.statemachine.storage.MementoSearchFilters
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedFilterSearchResults
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors

@Composable
fun FilterByYear() {
    // Drives the chevron direction and whether the dropdown is composed; the chip button toggles
    // it and both OK and dismissal clear it.
    var isExpanded by remember {
        mutableStateOf(false)
    }
    val processAction = communicator()
    val searchFilterStateMutable = FileBrowserLocalProviders.searchFilterStateExtractor()
    // remember keeps the first MutableState object across recompositions, so later values returned
    // by the extractor are ignored; reads and writes go through that object's value by delegation.
    var searchFilterState by remember { searchFilterStateMutable }
    // Remembered so the same instance is attached to the "from" field and later asked for focus by
    // the LaunchedEffect.
    val focusRequester = remember { FocusRequester() }
    Column() {
        Button(
            onClick = { isExpanded = !isExpanded },
            modifier = Modifier
                .defaultMinSize(minWidth = 1.dp, minHeight = 1.dp)
                .height(24.dp)
                .padding(end = 16.dp),
            colors = ButtonDefaults.buttonColors(backgroundColor = MementoColors.Primary100.composeColor()),
            contentPadding = PaddingValues()
        ) {
            // The dot marks an active filter when either bound is set, e.g. Pair(2020, null) shows
            // it and Pair(null, null) hides it.
            if(searchFilterState.yearRange.first != null || searchFilterState.yearRange.second != null) {
            Canvas(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(8.dp)
            ) {
                drawCircle(
                    color = EvriNorColors.Primary500.composeColor()
                )
            }
        }
            val lastTouched = MementoStrings.mementoFileBrowserScreenStrings.lastTouched
            Text(
                lastTouched,
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .offset(y = (-1).dp),
                color = MementoColors.Primary900.composeColor(),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp
            )

            // Up when open and down when closed, with a matching content description.
            val painter = if (isExpanded) MementoDrawables.chevronUp.asPainter() else MementoDrawables.chevronDown.asPainter()
            val description = if (isExpanded) MementoDrawables.chevronUp.description() else MementoDrawables.chevronDown.description()
            Image(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .offset(y = 1.dp),
                painter = painter,
                contentDescription = description,
                colorFilter = ColorFilter.tint(
                    MementoColors.Primary900.composeColor()
                )
            )
        }


        // The DropdownMenu is composed only while expanded, so its expanded argument is true
        // whenever it exists, and closing removes it from composition.
        if (isExpanded) {
            Column(modifier = Modifier.offset(y = 8.dp), horizontalAlignment = Alignment.Start) {
                DropdownMenu(
                    expanded = isExpanded,
                    onDismissRequest = { isExpanded = false },
                    modifier = Modifier.width(200.dp)
                        .padding(horizontal = 16.dp),
                ) {
                    // Runs each time the menu enters composition, after the modifier has attached
                    // focusRequester, so the "from" field gets focus on every opening.
                    LaunchedEffect(key1 = isExpanded) {
                        focusRequester.requestFocus()
                    }
                    val yearsFrom = MementoStrings.mementoSearchStrings.yearsFrom
                    // The field shows the stored bound as text, so whatever the callback refuses
                    // to store never appears on screen.
                    YearField(
                        modifier = Modifier.focusRequester(focusRequester),
                        showPlaceholder = searchFilterState.yearRange.first == null,
                        placeholderText = yearsFrom,
                        text = if(searchFilterState.yearRange.first != null) searchFilterState.yearRange.first.toString() else ""
                    ) {

                        // Non-empty input is stored only if it parses as an Int and has at most
                        // four characters, otherwise the state stays unchanged. For example,
                        // typing a fifth digit after "2024" gives "20245", which is refused, so
                        // the field keeps showing 2024; "20a" fails toIntOrNull and is refused
                        // too.
                        if(it.isNotEmpty()) {
                            if(it.toIntOrNull() != null && it.length <= 4){
                                searchFilterState = searchFilterState.copy(yearRange = Pair(
                                    it.toInt(), searchFilterState.yearRange.second
                                ))
                            }
                        } else {
                            // Clearing the field stores null, which brings the placeholder back
                            // and may remove the chip's dot.
                            searchFilterState = searchFilterState.copy(yearRange = Pair(null, searchFilterState.yearRange.second))
                        }

                    }

                    val yearsTo = MementoStrings.mementoSearchStrings.yearsTo
                    YearField(
                        showPlaceholder = searchFilterState.yearRange.second == null,
                        placeholderText = yearsTo,
                        text = if(searchFilterState.yearRange.second != null) searchFilterState.yearRange.second.toString() else ""
                    ) {
                        // The same rules apply to the upper bound, checked on its own without
                        // reference to the lower one; the lower bound is carried over unchanged.
                        if(it.isNotEmpty()) {
                            if(it.toIntOrNull() != null && it.length <= 4){
                                searchFilterState = searchFilterState.copy(yearRange = Pair(
                                    searchFilterState.yearRange.first, it.toInt() )
                                )
                            }
                        } else {
                            searchFilterState = searchFilterState.copy(yearRange = Pair(searchFilterState.yearRange.first, null))
                        }

                    }

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        // Closes the menu and sends a request whose filters carry only yearRange.
                        // Dismissing the menu instead sends nothing, but the edited range stays in
                        // the state and appears again on the next opening.
                        TextButton(onClick = {
                            isExpanded = false
                            processAction(
                                UserRequestedFilterSearchResults(MementoSearchFilters(yearRange = searchFilterState.yearRange))
                            )

                        }) {
                            Text(EvriNorStrings.commonStrings.ok)
                        }
                    }

                }

            }
        }
    }
}

/**
 * A stateless single-line input with a calendar icon, a placeholder and an underline; the modifier
 * parameter goes to the text field, not to the outer row.
 */
@Composable
fun YearField(
    modifier: Modifier = Modifier,
    showPlaceholder: Boolean,
    placeholderText: String,
    text: String,
    onValueChange: (String) -> Unit
) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            val painter = MementoDrawables.calendar.asPainter()
            val colorFilter = ColorFilter.tint(EvriNorColors.Shade700.composeColor())
            Image(
                painter = painter,
                contentDescription = MementoDrawables.calendar.description(),
                Modifier.padding(start = 8.dp, top = 8.dp).size(18.dp),
                colorFilter = colorFilter
            )
            // Putting the caller's modifier here lets a focusRequester target the editable field
            // itself.
            BasicTextField(
                modifier = modifier.padding(start = 8.dp, top = 8.dp).onShiftAndBackspacePressed {
                    // Shift+Backspace reports the current text minus its last character. On empty
                    // text, dropLast gives an empty string, which FilterByYear stores as null.
                    onValueChange(text.dropLast(1))
                }.fillMaxWidth(),
                value = text,
                onValueChange = {
                    onValueChange(it)
                },
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box( modifier = Modifier.height(24.dp), contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn in the same Box beneath the inner text field,
                        // and the caller decides when it shows, from whether the bound is null
                        // rather than from the text.
                        if (showPlaceholder) {
                            Text(
                                placeholderText,
                                modifier = Modifier.offset(y = -(4).dp),
                                maxLines = 1,
                                style = LocalTextStyle.current.copy(color = MaterialTheme.colors.onSurface.copy(alpha = 0.4f))
                            )
                        }
                        innerTextField()
                    }

                }
            )
        }

        // A 2.dp line under each field separates the "from" and "to" inputs.
        Divider(
            Modifier.padding(vertical = 8.dp).fillMaxWidth().height(2.dp)
                .background(MementoColors.Shade700.composeColor()))

    }
}
