/*
 * Draws one selectable subscription-plan entry with a store icon, a fixed plan heading, the plan
 * name and offer, a price badge pinned to the top-right corner, and a thin divider below. The
 * caller supplies all text and the click handler. isCurrentSubscription both turns the click off
 * and adds a check mark to the badge. Nothing is remembered between recompositions, so the entry
 * is drawn only from its arguments.
 */
package com.evrinor.memento.client.compose.screens.payments

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.localization.MementoStrings

/**
 * Emits two siblings into the caller's layout, the plan box and the divider, so how they stack
 * depends on the calling container.
 */
@Composable
fun SubscriptionPlan(
    name: String,
    planOffer: String,
    isCurrentSubscription: Boolean,
    price: String,
    onClick: () -> Unit
) {
    // The click is enabled only when isCurrentSubscription is false, so tapping the plan already
    // held never calls onClick.
    Box(
        modifier = Modifier
            .clickable(isCurrentSubscription.not(), onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = MementoDrawables.storeFront.asPainter(),
                contentDescription = MementoDrawables.storeFront.description(),
                modifier = Modifier.padding(top = 2.dp, end = 8.dp)
            )
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The heading comes from the localized strings and is the same for every plan;
                // only name and planOffer differ between entries.
                val individualPlan = MementoStrings.accountManagementStrings.individualPlan
                Text(
                    text = individualPlan,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = EvriNorColors.Shade500.composeColor(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = name,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = planOffer,
                    color = EvriNorColors.Shade500.composeColor(),
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.weight(1f))
        }
        // This box comes after the Row inside the outer Box, fills that Box and aligns its content
        // to TopEnd. The price badge therefore overlaps the Row's top-right corner instead of
        // following the Row.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
            Row(
                modifier = Modifier.background(
                    EvriNorColors.Primary100.composeColor(),
                    shape = ShapeUtil.roundedCornerShape6dp
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Padding calls add up: 8dp on each side, then 4dp more below the price, all
                // inside the rounded Primary100 background.
                Text(
                    text = price,
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .padding(bottom = 4.dp),
                    color = EvriNorColors.Primary600.composeColor(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // Only the current plan gets a trailing check mark, drawn at its own intrinsic
                // size because of ContentScale.None; otherwise the badge holds just the price.
                if (isCurrentSubscription) {
                    Image(
                        painter = MementoDrawables.checkedCircle.asPainter(),
                        contentDescription = MementoDrawables.checkedCircle.description(),
                        modifier = Modifier.padding(end = 8.dp),
                        contentScale = ContentScale.None
                    )
                }
            }
        }
    }
    // Background is applied after the padding, so only the inner 2dp strip is coloured. The spacer
    // takes 16 + 2 + 16 = 34dp of height, with transparent margins above and below the line.
    Spacer(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp).fillMaxWidth().height(2.dp).background(color = EvriNorColors.Shade200.composeColor()))
}
