/*
 * Draws the question-mark icon and writes to two states the caller owns: a tap sets
 * showExplanation to true, and every global layout pass stores the icon's window position in
 * explanationOffset, where the caller can read it.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import com.evrinor.common.client.compose.asPainter
import com.evrinor.identity.client.compose.drawables.IdentityDrawables

@Composable
fun QuestionIconContent(showExplanation: MutableState<Boolean>, explanationOffset: MutableState<Offset>) {
    // Remembered so the same click lambda is reused across recompositions instead of being
    // rebuilt.
    val showExplanationLambda: () -> Unit = remember { { showExplanation.value = true } }
    // positionInWindow gives the icon's top-left corner in window coordinates, not relative to its
    // parent.
    val questionModifier = Modifier
        .clickable(onClick = showExplanationLambda)
    .onGloballyPositioned(remember { { coordinates: LayoutCoordinates ->
        explanationOffset.value = coordinates.positionInWindow()
    }})
    Image(painter = IdentityDrawables.questionIcon.asPainter(), contentDescription = IdentityDrawables.questionIcon.description(), modifier = questionModifier)
}
