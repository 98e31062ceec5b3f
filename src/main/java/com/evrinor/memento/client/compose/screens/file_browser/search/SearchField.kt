/*
 * Renders a search text field whose text lives in the shared search-filter state taken from
 * FileBrowserLocalProviders, so typing writes the query there and then notifies the caller. A UI
 * state object, taken the same way, holds the flag that decides how the cursor is drawn. Pressing
 * the field or leaving composition sets that flag to true. On entry the field requests focus, and
 * while it is focused with a non-empty query it asks the caller to show the search drop-down.
 */
package com.evrinor.memento.client.compose.screens.file_browser.search

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.client.compose.util.cursorColor
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders

/**
 * Single-line search text field with optional leading and trailing icons and a placeholder.
 */
@Composable
fun SearchTextField(
    modifier: Modifier = Modifier,
    isEnabled: Boolean,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    placeholder: String = "",
    fontSize: TextUnit = MaterialTheme.typography.body2.fontSize,
    onValueChange: () -> Unit,
    showSearchDropDown: () -> Unit,
) {

    val searchFilterStateMutable = FileBrowserLocalProviders.searchFilterStateExtractor()
    // remember without keys keeps the first object extracted here, so a different object supplied
    // later by the provider is not picked up by this composition.
    val searchFilterState = remember { searchFilterStateMutable }
    val searchUiStateMutable = FileBrowserLocalProviders.searchUiStateExtractor()
    val searchUiState = remember { searchUiStateMutable }

    val interactionSource = remember { MutableInteractionSource() }

    val focusRequester = remember { FocusRequester() }

    // This check runs on every recomposition, so showSearchDropDown is called again each time the
    // field recomposes while focused with a query, not once per focus change.
    if (interactionSource.collectIsFocusedAsState().value && searchFilterState.value.query.isNotEmpty()) {
        showSearchDropDown()
    }

    if (interactionSource.collectIsPressedAsState().value) {
        // A press sets the flag back to true, whatever code had set it to false.
        searchUiState.value = searchUiState.value.copy(showSearchFieldCursor = true)
    }

    // The key never changes, so focus is requested once per entry into composition, after the
    // focusRequester modifier below has been attached.
    LaunchedEffect(true) {
        focusRequester.requestFocus()
    }

    DisposableEffect(true) {
        // Resetting the flag on dispose means the shared state reads true after the field leaves
        // composition.
        onDispose {
            searchUiState.value = searchUiState.value.copy(showSearchFieldCursor = true)
        }
    }

    // Transparent handle and highlight colours hide selection visuals, only for the text field
    // inside this provider.
    val customTextSelectionColors = TextSelectionColors(
        handleColor = Color.Transparent,
        backgroundColor = Color.Transparent
    )
    CompositionLocalProvider(LocalTextSelectionColors provides customTextSelectionColors) {
        val query = searchFilterState.value.query
        // The flag is turned into a brush by cursorColor, so the cursor's look follows the shared
        // state.
        val brush = cursorColor(searchUiState.value.showSearchFieldCursor)

        val textColorStyle = LocalTextStyle.current.copy(
            color = MaterialTheme.colors.onSurface,
            fontSize = fontSize,
        )

        // The background is applied before the horizontal padding, so the rounded background also
        // covers the 16dp inset. The field fills half of its parent's height.
        BasicTextField(
            value = query,
            onValueChange = {
                searchFilterState.value = searchFilterState.value.copy(query = it)
                onValueChange()
            },
            modifier = modifier
                .background(MaterialTheme.colors.background, ShapeUtil.roundedCornerShape)
                .fillMaxWidth()
                .fillMaxHeight(0.5f)
                .focusRequester(focusRequester)
                .padding(horizontal = 16.dp),
            enabled = isEnabled,
            textStyle = textColorStyle,
            singleLine = true,
            interactionSource = interactionSource,
            cursorBrush = brush,
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    leadingIcon?.invoke()
                    // weight(1f) gives the text area all the width the two optional icons leave.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {


                        // The placeholder shares the Box with the inner field at TopStart, so it
                        // sits under the caret and disappears as soon as the query has a
                        // character.
                        if (searchFilterState.value.query.isEmpty()) {
                            Text(
                                placeholder,
                                maxLines = 1,
                                style = LocalTextStyle.current.copy(
                                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.4f),
                                    fontSize = fontSize
                                ),

                                )
                        }
                        // decorationBox must call innerTextField for the editable text to appear.
                        innerTextField()
                    }

                    // The trailing icon follows the weighted Box, so it stays at the right end.
                    trailingIcon?.invoke()
                }
            },
        )
    }
}
