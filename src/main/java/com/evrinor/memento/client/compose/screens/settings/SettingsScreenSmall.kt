/*
 * Shows the settings area on small screens: a router composable shows whichever sub screen the
 * shared settings state names, and a scrolling list lets the user pick one. Both composables, and
 * every sub screen they call, get the same MutableState<MementoSettingsScreenState> and move
 * between screens by replacing its value. Back presses are handled in two steps: from any sub
 * screen they return to the list, and from the list they go on as BackPressed through the
 * communicator. The domain states (identity, payment, user, storage) are not read here; they are
 * only passed on to the sub screens that use them.
 */
package com.evrinor.memento.client.compose.screens.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.common.client.compose.util.BackHandler
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.common.client.ui.BackPressed
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserState
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.screens.settings.subscreens.AboutMementoSubScreenContent
import com.evrinor.memento.client.compose.screens.settings.subscreens.AccountManagementSubScreenContent
import com.evrinor.memento.client.compose.screens.settings.subscreens.ImpressumSubScreenContent
import com.evrinor.memento.client.compose.screens.settings.subscreens.ManageDevicesSubScreenSmall
import com.evrinor.memento.client.compose.screens.settings.subscreens.OpenSourceLicencesSubScreenContent
import com.evrinor.memento.client.compose.screens.settings.subscreens.PrivacyPolicySubScreenContent
import com.evrinor.memento.client.compose.screens.settings.subscreens.SmallSubScreenWrapper
import com.evrinor.memento.client.compose.screens.settings.subscreens.TermsSubScreenContent
import com.evrinor.memento.client.compose.screens.sync.MementoSyncingScreen
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.payments.client.common.statemachine.PaymentState
import com.evrinor.utils.versioning.buildVersionName

/**
 * Small-screen settings show one sub screen at a time, chosen by subScreen in
 * settingsScreenStateMutable. The sub screens and the selection list switch screens by writing to
 * that same state. There is no back stack, only SELECTION and one level below it.
 */
@Composable
fun MementoSettingsScreenSmall(
    identityState: State<IdentityState>,
    paymentState: State<PaymentState>,
    mementoUserState: State<MementoUserState>,
    storageState: State<UserFileStorageState>,
    settingsScreenStateMutable: MutableState<MementoSettingsScreenState>,
    lockToAccountManagement: Boolean,
) {
    // remember keeps the logger from the first composition, so recomposition does not look it up
    // again; it is the one instance held by the SettingsScreenSmall object below.
    val logger = remember { SettingsScreenSmall.logger }
    // The MutableState from the first composition is kept for as long as this composable stays in
    // composition; BackHandler and the when below read and write through this reference.
    val settingsScreenState = remember { settingsScreenStateMutable }
    // processAction is the function this composable calls to send actions out of the settings UI;
    // here it only ever gets BackPressed.
    val processAction = communicator()
    // Every back press goes through this one handler. For example, on ABOUT the first press goes
    // back to SELECTION and the second sends BackPressed, so the user always passes through the
    // list before leaving settings.
    BackHandler {
        // Logged on every press, before the branch is chosen, so the log shows presses that leave
        // settings as well as those that return to the list.
        logger.debug("Settings screen small got back press")
        // Any value other than SELECTION counts as a sub screen, DEVELOPMENT included, so all of
        // them go back to the list the same way.
        if (settingsScreenState.value.subScreen != SubSettingsScreen.SELECTION) {
            // copy keeps every other field of the settings state and changes only subScreen.
            settingsScreenState.value = settingsScreenState.value.copy(subScreen = SubSettingsScreen.SELECTION)
        } else {
            // Only reached at the list level. The settings state is left unchanged, and leaving
            // settings is handled wherever BackPressed is processed.
            processAction(BackPressed)
        }
    }

    // Reading subScreen here subscribes this composable to the state, so a write from the list
    // or a sub screen recomposes into the new branch. A new SubSettingsScreen value needs its own
    // branch here before it can be shown.
    when(settingsScreenState.value.subScreen) {
        // The list is the only branch that gets no domain state; it only needs the settings state
        // to change subScreen.
        SubSettingsScreen.SELECTION -> {
            SmallSettingsSelectionScreen(
                settingsScreenStateMutable = settingsScreenStateMutable
            )
        }
        // Manage devices gets only identityState and draws its own small-screen layout, so it is
        // not wrapped in SmallSubScreenWrapper.
        SubSettingsScreen.MANAGE_DEVICES -> {
            ManageDevicesSubScreenSmall(
                identityState = identityState,
                settingsScreenStateMutable = settingsScreenStateMutable,
            )
        }
        // The sync screen is reused here with showDismiss = false, so inside settings the user
        // leaves it by back rather than a dismiss control; it reads storageState for its content.
        SubSettingsScreen.SYNCHRONIZATION -> {
            MementoSyncingScreen(
                storageState = storageState,
                showDismiss = false,
                settingsScreenStateMutable = settingsScreenStateMutable
            )
        }
        // The text sub screens below all share one pattern: SmallSubScreenWrapper around the
        // content, with isSmall = true so the content picks its small-screen layout.
        SubSettingsScreen.TERMS_OF_USE -> {
            SmallSubScreenWrapper {
                TermsSubScreenContent(
                    settingsScreenStateMutable = settingsScreenStateMutable,
                    isSmall = true,
                )
            }
        }
        // Same wrapper pattern as terms of use; it needs only the settings state.
        SubSettingsScreen.IMPRESSUM -> {
            SmallSubScreenWrapper {
                ImpressumSubScreenContent(
                    settingsScreenStateMutable = settingsScreenStateMutable,
                    isSmall = true,
                )
            }
        }
        // Same wrapper pattern; it needs only the settings state.
        SubSettingsScreen.ABOUT -> {
            SmallSubScreenWrapper {
                AboutMementoSubScreenContent(
                    settingsScreenStateMutable = settingsScreenStateMutable,
                    isSmall = true,
                )
            }
        }
        // Shows just the build version as plain text, with no wrapper or back row, so only the
        // system back through BackHandler leaves it. None of the rows in
        // SmallSettingsSelectionScreen set this value.
        SubSettingsScreen.DEVELOPMENT -> {
            Text(
                text = "Build version: $buildVersionName"
            )
        }
        // Same wrapper pattern as the other text sub screens.
        SubSettingsScreen.PRIVACY_POLICY -> {
            SmallSubScreenWrapper {
                PrivacyPolicySubScreenContent(
                    settingsScreenStateMutable = settingsScreenStateMutable,
                    isSmall = true,
                )
            }
        }
        // Same wrapper pattern as the other text sub screens.
        SubSettingsScreen.OPEN_SOURCE_LICENSES -> {
            SmallSubScreenWrapper {
                OpenSourceLicencesSubScreenContent(
                    settingsScreenStateMutable = settingsScreenStateMutable,
                    isSmall = true,
                )
            }
        }
        // Account management needs the most input: identity, payment and user state, plus
        // lockToAccountManagement passed through unchanged. It is the only sub screen that gets
        // that flag.
        SubSettingsScreen.ACCOUNT_MANAGEMENT -> {
            SmallSubScreenWrapper{
                AccountManagementSubScreenContent(
                    identityState = identityState,
                    paymentState = paymentState,
                    mementoUserState = mementoUserState,
                    settingsScreenStateMutable = settingsScreenStateMutable,
                    isSmall = true,
                    lockToAccountManagement = lockToAccountManagement,
                )
            }

        }
    }
}

/**
 * The selection list is a scrolling card of section titles and rows. Tapping a row sets
 * subScreen to the matching sub screen, and the top row sends BackPressed to leave settings.
 */
@Composable
fun SmallSettingsSelectionScreen(
    settingsScreenStateMutable: MutableState<MementoSettingsScreenState>,
) {
    // Kept from the first composition like in the router, so every row's click writes to the same
    // state object the router reads.
    val settingsScreenState = remember { settingsScreenStateMutable }
    // Used only by the top row to send BackPressed.
    val processAction = communicator()
    // Keeps the list's scroll offset across recompositions while the list stays in composition.
    val scrollState = rememberScrollState()
    // The status bar height is added to the card's top margin so the card starts below it; for
    // example, a 24dp status bar gives 16dp + 24dp = 40dp of top padding.
    val statusBarTop = LocalInsets.current.statusBarPaddingValues.calculateTopPadding()
    // Padding comes before fillMaxWidth and fillMaxHeight, so the card fills the space left inside
    // the margins rather than the whole screen.
    Card(
        modifier = Modifier.padding(start = 16.dp, top = 16.dp + statusBarTop, end = 16.dp, bottom = 16.dp)
            .fillMaxWidth()
            .fillMaxHeight(),
    ) {
        // The card has a fixed height, so this scroll is what keeps the lower rows, up to open
        // source licenses, reachable on short screens.
        Column(modifier = Modifier.verticalScroll(scrollState)) {
            /*
             * Back button
             */
            Row(
                modifier = Modifier.padding(start = 0.dp, top = 24.dp, end = 0.dp, bottom = 0.dp)
                    .fillMaxWidth()
                    .clickable {
                        // The top row sends BackPressed itself instead of going through
                        // BackHandler, which gives the same result as a system back press at the
                        // list level: settings are left and subScreen is not touched.
                        processAction(BackPressed)
                    }.padding(horizontal = 0.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The arrow is tinted Shade600 so it matches the section header icons below it.
                Image(
                    painter = IdentityDrawables.arrowLeftLarge.asPainter(),
                    contentDescription = IdentityDrawables.arrowLeftLarge.description(),
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp),
                    colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor())
                )
                // The settings title sits next to the arrow, so the whole row, title included, is
                // the tap target for leaving.
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.screenTitle,
                    color = EvriNorColors.Shade900.composeColor(),
                    style = EvriNorTextStyles.h4
                )
            }
            /*
             * Cloud management title
             */
            Row(
                modifier = Modifier
                    .height(64.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Section headers have no clickable, so tapping them does nothing; only the rows
                // below them change subScreen.
                Image(
                    painter = MementoDrawables.cloudConture.asPainter(),
                    contentDescription = MementoStrings.mementoDrawablesStrings.cloudContourIcon,
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp),
                    colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor())
                )
                // Header text uses Shade600 and h5, set apart from the Shade900 body text of the
                // tappable rows.
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.cloudManagementSectionTitle,
                    color = EvriNorColors.Shade600.composeColor(),
                    style = EvriNorTextStyles.h5
                )
            }
            /*
             * Manage devices
             */
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clickable {
                        // Each row writes a copy of the state with only subScreen changed.
                        // MementoSettingsScreenSmall reads subScreen and shows that sub screen
                        // on the next recomposition.
                        settingsScreenState.value = settingsScreenState.value
                            .copy(subScreen = SubSettingsScreen.MANAGE_DEVICES)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The 72dp start padding lines the row text up with the header text: 24dp icon
                // padding + at most 24dp icon + 24dp padding = 72dp.
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.manageDevices,
                    modifier = Modifier.padding(start = 72.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                    color = EvriNorColors.Shade900.composeColor(),
                    style = EvriNorTextStyles.body
                )
                // The weighted spacer takes all the width left over, which pushes the chevron to
                // the row's end whatever the text length.
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = MementoDrawables.chevronRight.asPainter(),
                    contentDescription = MementoStrings.mementoDrawablesStrings.cloudContourIcon,
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp)
                )
            }

            /*
             * Acount management
             */
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clickable {
                        // Opens account management; the router passes lockToAccountManagement on
                        // to it from there.
                        settingsScreenState.value = settingsScreenState.value
                            .copy(subScreen = SubSettingsScreen.ACCOUNT_MANAGEMENT)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.accountManagement,
                    modifier = Modifier.padding(start = 72.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                    color = EvriNorColors.Shade900.composeColor(),
                    style = EvriNorTextStyles.body
                )
                // Same spacer pattern as the other rows, keeping the chevron at the end.
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = MementoDrawables.chevronRight.asPainter(),
                    contentDescription = MementoStrings.mementoDrawablesStrings.cloudContourIcon,
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp)
                )
            }

            /*
             * Synchronization
             */
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clickable {
                        // Opens the sync screen, which the router shows without a dismiss control.
                        settingsScreenState.value = settingsScreenState.value
                            .copy(subScreen = SubSettingsScreen.SYNCHRONIZATION)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Text is indented 72dp like the other tappable rows.
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.synchronization,
                    modifier = Modifier.padding(start = 72.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                    color = EvriNorColors.Shade900.composeColor(),
                    style = EvriNorTextStyles.body
                )
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = MementoDrawables.chevronRight.asPainter(),
                    contentDescription = MementoStrings.mementoDrawablesStrings.cloudContourIcon,
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp)
                )
            }
            /*
             * Personal title
             */
            Row(
                modifier = Modifier
                    .padding(start = 0.dp, top = 32.dp, end = 0.dp, bottom = 0.dp)
                    .height(64.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Unlike the cloud header icon, this one has no colorFilter, so it is drawn in the
                // drawable's own colours.
                Image(
                    painter = MementoDrawables.userGear.asPainter(),
                    contentDescription = MementoStrings.mementoDrawablesStrings.userGear,
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp)
                )
                // The 32dp top padding on this row's modifier separates the personal section from
                // the cloud section above it.
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.personalSectionTitle,
                    color = EvriNorColors.Shade600.composeColor(),
                    style = EvriNorTextStyles.h5
                )
            }
            /*
             * About
             */
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clickable {
                        // Opens the about sub screen in its wrapper.
                        settingsScreenState.value = settingsScreenState.value
                            .copy(subScreen = SubSettingsScreen.ABOUT)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.about,
                    modifier = Modifier.padding(start = 72.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                    color = EvriNorColors.Shade900.composeColor(),
                    style = EvriNorTextStyles.body
                )
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = MementoDrawables.chevronRight.asPainter(),
                    contentDescription = MementoStrings.mementoDrawablesStrings.cloudContourIcon,
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp)
                )
            }
            /*
             * Impressum
             */
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clickable {
                        // Opens the impressum sub screen in its wrapper.
                        settingsScreenState.value = settingsScreenState.value
                            .copy(subScreen = SubSettingsScreen.IMPRESSUM)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.impressum,
                    modifier = Modifier.padding(start = 72.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                    color = EvriNorColors.Shade900.composeColor(),
                    style = EvriNorTextStyles.body
                )
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = MementoDrawables.chevronRight.asPainter(),
                    contentDescription = MementoStrings.mementoDrawablesStrings.cloudContourIcon,
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp)
                )
            }
            /*
             * Terms of use
             */
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clickable {
                        // Opens the terms of use sub screen in its wrapper.
                        settingsScreenState.value = settingsScreenState.value
                            .copy(subScreen = SubSettingsScreen.TERMS_OF_USE)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.termsOfUse,
                    modifier = Modifier.padding(start = 72.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                    color = EvriNorColors.Shade900.composeColor(),
                    style = EvriNorTextStyles.body
                )
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = MementoDrawables.chevronRight.asPainter(),
                    contentDescription = MementoStrings.mementoDrawablesStrings.cloudContourIcon,
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp)
                )
            }
            /*
             * Privacy policy
             */
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clickable {
                        // Opens the privacy policy sub screen in its wrapper.
                        settingsScreenState.value = settingsScreenState.value
                            .copy(subScreen = SubSettingsScreen.PRIVACY_POLICY)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.privacyPolicy,
                    modifier = Modifier.padding(start = 72.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                    color = EvriNorColors.Shade900.composeColor(),
                    style = EvriNorTextStyles.body
                )
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = MementoDrawables.chevronRight.asPainter(),
                    contentDescription = MementoStrings.mementoDrawablesStrings.cloudContourIcon,
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp)
                )
            }
            /*
             * Open source licenses
             */
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clickable {
                        // Opens the open source licenses sub screen, the last row, which is why
                        // the list needs to scroll on short screens.
                        settingsScreenState.value = settingsScreenState.value
                            .copy(subScreen = SubSettingsScreen.OPEN_SOURCE_LICENSES)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = MementoStrings.mementoSettingsScreenStrings.openSourceLicenses,
                    modifier = Modifier.padding(start = 72.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                    color = EvriNorColors.Shade900.composeColor(),
                    style = EvriNorTextStyles.body
                )
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = MementoDrawables.chevronRight.asPainter(),
                    contentDescription = MementoStrings.mementoDrawablesStrings.cloudContourIcon,
                    modifier = Modifier.padding(horizontal = 24.dp).sizeIn(maxHeight = 24.dp)
                )
            }
        }
    }
}

/**
 * Holds the logger outside the composables, so it is created once, when the object is first used,
 * and shared by every composition that remembers it.
 */
object SettingsScreenSmall {
    /**
     * Every log line from the small settings screen is tagged with this name, whichever composable
     * writes it.
     */
    val logger = LoggerFactory.createLogger("SettingsScreenSmall")
}
