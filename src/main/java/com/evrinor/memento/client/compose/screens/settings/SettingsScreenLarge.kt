/*
 * Lays out the wide-layout settings screen: a brand bar on top, then a rounded card split into a
 * scrollable 320dp menu on the left, a 2dp divider, and a content panel on the right. The caller's
 * MutableState<MementoSettingsScreenState> holds the shared state. Menu rows write its
 * `subScreen`, the `when` block reads it to pick the panel, and each panel receives the same
 * MutableState. Navigation leaves the screen only as actions sent through `communicator()`:
 * BackPressed from the system back handler and RemoveFromStack from the back row.
 * `lockToAccountManagement` makes every menu row and the back row ignore clicks, except the
 * account-management row.
 */
package com.evrinor.memento.client.compose.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.util.BackHandler
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.client.ui.BackPressed
import com.evrinor.common.client.ui.RemoveFromStack
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserState
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.MementoSettingsScreenToken
import com.evrinor.memento.client.compose.MementoTheme
import com.evrinor.memento.client.compose.screens.settings.subscreens.AboutMementoSubScreenContent
import com.evrinor.memento.client.compose.screens.settings.subscreens.AccountManagementSubScreenContent
import com.evrinor.memento.client.compose.screens.settings.subscreens.ImpressumSubScreenContent
import com.evrinor.memento.client.compose.screens.settings.subscreens.ManageDevicesSubScreenLarge
import com.evrinor.memento.client.compose.screens.settings.subscreens.OpenSourceLicencesSubScreenContent
import com.evrinor.memento.client.compose.screens.settings.subscreens.PrivacyPolicySubScreenContent
import com.evrinor.memento.client.compose.screens.settings.subscreens.TermsSubScreenContent
import com.evrinor.memento.client.compose.screens.sync.MementoSyncingScreen
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.payments.client.common.statemachine.PaymentState
import com.evrinor.utils.versioning.buildVersionName

/**
 * Draws the 96dp full-width bar in the theme's primary color with the logo at its left edge. It
 * takes no parameters and reads no screen state, so it looks the same for every sub-screen and
 * lock value.
 */
@Composable
fun TopBar() {
    // Arrangement.Center centers the single Row vertically inside the 96dp height, so the 48dp
    // logo box sits 24dp from the top and bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .background(MementoTheme.colors.primary),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween with one child places that child at the start. A second child added here
        // would be pushed to the far right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // The logo box is 48dp tall and a third (0.33f) of the Row width, inset 30dp from the
            // left. The fraction applies to the bar width, so the box widens on wider windows.
            Column(
                modifier = Modifier
                    .height(48.dp)
                    .fillMaxWidth(0.33f)
                    .padding(start = 30.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // fillMaxHeight(0.5f) of the 48dp box gives a 24dp tall logo.
                // ContentScale.FillHeight then lets the width follow the image's aspect ratio
                // instead of stretching it.
                Image(
                    painter = MementoDrawables.mementoLogoNoPadding.asPainter(),
                    contentDescription = MementoDrawables.mementoLogo.description(),
                    modifier = Modifier.fillMaxHeight(0.5f),
                    contentScale = ContentScale.FillHeight,
                )
            }
        }
    }
}

/**
 * Takes four read-only states that it only forwards to sub-screens, and the MutableState the
 * caller also holds, so subScreen changes made here are visible to the caller.
 * `lockToAccountManagement` decides both the initial panel (see the LaunchedEffect) and which menu
 * rows react to clicks.
 */
@Composable
fun MementoSettingsScreenLarge(
    identityState: State<IdentityState>,
    paymentState: State<PaymentState>,
    mementoUserState: State<MementoUserState>,
    storageState: State<UserFileStorageState>,
    settingsScreenStateMutable: MutableState<MementoSettingsScreenState>,
    lockToAccountManagement: Boolean,
) {

    // `remember` without keys keeps the first MutableState instance passed in. Reads and writes
    // through this delegate go to that instance's `value`. If the caller later passes a different
    // instance, the menu keeps using the first one, while the `when` block below forwards the
    // newer parameter.
    var settingsScreenState by remember { settingsScreenStateMutable }

    // `processAction` is the function this screen uses to send BackPressed and RemoveFromStack. It
    // is captured once per composition and used from the click and back callbacks.
    val processAction = communicator()
    // The system back gesture always sends BackPressed, even when `lockToAccountManagement` is
    // true. The on-screen back row below, by contrast, does nothing when locked.
    BackHandler {
        processAction(BackPressed)
    }

    // The `true` key never changes, so this runs once, when the screen first enters composition.
    // It replaces whatever `subScreen` the caller passed in: MANAGE_DEVICES normally,
    // ACCOUNT_MANAGEMENT when locked. Because it runs after the first composition, that first
    // frame can still show the incoming `subScreen` before switching.
    LaunchedEffect(true) {
        // `copy` keeps every other field of the state and only swaps `subScreen`. For example,
        // incoming ABOUT with lock false becomes MANAGE_DEVICES, and with lock true becomes
        // ACCOUNT_MANAGEMENT. The assignment goes through the delegate, so the caller's
        // MutableState and the `when` block both see the new value.
        settingsScreenState =  if (!lockToAccountManagement) {
            settingsScreenState.copy(
                subScreen = SubSettingsScreen.MANAGE_DEVICES,
            )
        } else {
            settingsScreenState.copy(
                subScreen = SubSettingsScreen.ACCOUNT_MANAGEMENT,
            )
        }
    }



    // Remembered so the menu keeps its scroll offset when a click changes `subScreen` and the
    // screen recomposes.
    val scrollState = rememberScrollState()

    // No size modifier here: the column wraps its children, and the card below uses fillMaxSize to
    // take the space under the bar.
    Column(
        modifier = Modifier.background(MaterialTheme.colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        TopBar()
        // Modifier order matters. The padding comes first, so the shadow, clip and surface
        // background sit inside the 24dp/16dp margins. The background comes after the clip, so its
        // corners are cut to ShapeUtil.roundedCornerShape, while the shadow is cast with the
        // 6dp-rounded shape. fillMaxSize last makes the card fill what remains after the margins.
        Column(
            modifier = Modifier
                .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 24.dp)
                .shadow(
                    2.dp,
                    ShapeUtil.roundedCornerShape6dp,
                )
                .clip(ShapeUtil.roundedCornerShape)
                .background(MaterialTheme.colors.surface)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Places the menu, divider and panel side by side. The plain Modifier lets the Row
            // wrap its children, so the panel gets whatever width the card leaves after 320dp plus
            // 2dp.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The menu has a fixed 320dp width and its own vertical scroll, independent of the
                // panel. All rows below live inside this one scrolling column.
                Column(modifier = Modifier.verticalScroll(scrollState).width(320.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    // Back row. When unlocked, a click sends two RemoveFromStack actions in order,
                    // one for MementoSettingsScreenToken(false) and one for
                    // MementoSettingsScreenToken(true). When locked, the click handler runs but
                    // sends nothing.
                    Row(
                        modifier = Modifier
                            .padding(top = 32.dp, bottom = 8.dp)
                            .height(56.dp)
                            .fillMaxWidth()
                            .clickable {
                                if (!lockToAccountManagement) {
                                    processAction(RemoveFromStack(MementoSettingsScreenToken(false)))
                                    processAction(RemoveFromStack(MementoSettingsScreenToken(true)))
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The arrow is tinted Shade600 and capped at 24dp high, with 24dp padding
                        // on both sides. That puts the title text 72dp from the left, the same
                        // start used by the item labels below.
                        Image(
                            painter = IdentityDrawables.arrowLeftLarge.asPainter(),
                            contentDescription = IdentityDrawables.arrowLeftLarge.description(),
                            modifier = Modifier.padding(start = 24.dp, end = 24.dp).sizeIn(maxHeight = 24.dp),
                            colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor())
                        )
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.screenTitle,
                            color = EvriNorColors.Shade900.composeColor(),
                            style = EvriNorTextStyles.h4
                        )
                    }
                    // Section header for the cloud items. It is not clickable and has no
                    // highlight, and the 64dp top padding separates it from the title row. Without
                    // fillMaxWidth it is only as wide as its icon and text.
                    Row(
                        modifier = Modifier
                            .padding( top = 64.dp)
                            .height(56.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = MementoDrawables.cloudConture.asPainter(),
                            contentDescription = MementoStrings.mementoDrawablesStrings.cloudContourIcon,
                            modifier = Modifier.padding(start = 24.dp,  end = 24.dp).sizeIn(maxHeight =  24.dp),
                            colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor())
                        )
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.cloudManagementSectionTitle,
                            color = EvriNorColors.Shade600.composeColor(),
                            style = EvriNorTextStyles.h5
                        )
                    }
                    // Every selectable row follows this pattern. The background is Shade300 when
                    // `subScreen` equals the row's SubSettingsScreen value, otherwise transparent,
                    // and a click writes that value unless locked. Here the background comes
                    // before fillMaxWidth, while the other rows put it after. Both orders paint
                    // the full row width, because the background draws at the row's final size.
                    Row(
                        modifier = Modifier
                            .height(56.dp)
                            .background(
                                if (settingsScreenState.subScreen == SubSettingsScreen.MANAGE_DEVICES) {
                                    EvriNorColors.Shade300.composeColor()
                                } else {
                                    Color.Transparent
                                }
                            )
                            .fillMaxWidth()
                            .clickable {
                                if (!lockToAccountManagement) {
                                    settingsScreenState = settingsScreenState.copy(
                                        subScreen =  SubSettingsScreen.MANAGE_DEVICES,
                                    )
                                }
                            },

                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.manageDevices,
                            modifier = Modifier.padding(start = 72.dp),
                            color = EvriNorColors.Shade900.composeColor(),
                            style = EvriNorTextStyles.body
                        )
                    }
                    // The only menu row without a lock check. When `lockToAccountManagement` is
                    // true, it is the one row whose click still changes `subScreen`, which keeps
                    // the panel on ACCOUNT_MANAGEMENT.
                    Row(
                        modifier = Modifier
                            .height(56.dp)
                            .fillMaxWidth()
                            .background(
                                if (settingsScreenState.subScreen == SubSettingsScreen.ACCOUNT_MANAGEMENT) {
                                    EvriNorColors.Shade300.composeColor()
                                } else {
                                    Color.Transparent
                                }
                            )
                            .clickable {
                                settingsScreenState = settingsScreenState.copy(
                                    subScreen =  SubSettingsScreen.ACCOUNT_MANAGEMENT,
                                )
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.accountManagement,
                            modifier = Modifier.padding(start = 72.dp),
                            color = EvriNorColors.Shade900.composeColor(),
                            style = EvriNorTextStyles.body
                        )
                    }
                    // Selects SYNCHRONIZATION, whose panel below is MementoSyncingScreen. The
                    // click is ignored when locked.
                    Row(
                        modifier = Modifier
                            .height(56.dp)
                            .fillMaxWidth()
                            .background(
                                if (settingsScreenState.subScreen == SubSettingsScreen.SYNCHRONIZATION) {
                                    EvriNorColors.Shade300.composeColor()
                                } else {
                                    Color.Transparent
                                }
                            )
                            .clickable {
                                if (!lockToAccountManagement) {
                                    settingsScreenState = settingsScreenState.copy(
                                        subScreen =  SubSettingsScreen.SYNCHRONIZATION,
                                    )
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.synchronization,
                            modifier = Modifier.padding(start = 72.dp),
                            color = EvriNorColors.Shade900.composeColor(),
                            style = EvriNorTextStyles.body
                        )
                    }
                    // Header for the personal items, with the same 56dp height as the cloud
                    // header. Its icon has no colorFilter, so it keeps the drawable's own colors,
                    // while the cloud icon is tinted Shade600.
                    Row(
                        modifier = Modifier
                            .padding(top = 32.dp)
                            .height(56.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = MementoDrawables.userGear.asPainter(),
                            contentDescription = MementoStrings.mementoDrawablesStrings.userGear,
                            modifier = Modifier.padding(start = 24.dp, end = 24.dp).sizeIn(maxHeight =  24.dp)
                        )
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.personalSectionTitle,
                            color = EvriNorColors.Shade600.composeColor(),
                            style = EvriNorTextStyles.h5
                        )
                    }
                    // Selects ABOUT, shown by AboutMementoSubScreenContent. The click is ignored
                    // when locked.
                    Row(
                        modifier = Modifier
                            .height(56.dp)
                            .fillMaxWidth()
                            .background(
                                if (settingsScreenState.subScreen == SubSettingsScreen.ABOUT) {
                                    EvriNorColors.Shade300.composeColor()
                                } else {
                                    Color.Transparent
                                }
                            )
                            .clickable {
                                if (!lockToAccountManagement) {
                                    settingsScreenState = settingsScreenState.copy(
                                        subScreen =  SubSettingsScreen.ABOUT,
                                    )
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.about,
                            modifier = Modifier.padding(start = 72.dp),
                            color = EvriNorColors.Shade900.composeColor(),
                            style = EvriNorTextStyles.body
                        )
                    }

                    // Selects IMPRESSUM, shown by ImpressumSubScreenContent. The click is ignored
                    // when locked.
                    Row(
                        modifier = Modifier
                            .height(56.dp)
                            .fillMaxWidth()
                            .background(
                                if (settingsScreenState.subScreen == SubSettingsScreen.IMPRESSUM) {
                                    EvriNorColors.Shade300.composeColor()
                                } else {
                                    Color.Transparent
                                }
                            )
                            .clickable {
                                if (!lockToAccountManagement) {
                                    settingsScreenState = settingsScreenState.copy(
                                        subScreen =  SubSettingsScreen.IMPRESSUM,
                                    )
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.impressum,
                            modifier = Modifier.padding(start = 72.dp),
                            color = EvriNorColors.Shade900.composeColor(),
                            style = EvriNorTextStyles.body
                        )
                    }
                    // Selects TERMS_OF_USE, shown by TermsSubScreenContent. The click is ignored
                    // when locked.
                    Row(
                        modifier = Modifier
                            .height(56.dp)
                            .fillMaxWidth()
                            .background(
                                if (settingsScreenState.subScreen == SubSettingsScreen.TERMS_OF_USE) {
                                    EvriNorColors.Shade300.composeColor()
                                } else {
                                    Color.Transparent
                                }
                            )
                            .clickable {
                                if (!lockToAccountManagement) {
                                    settingsScreenState = settingsScreenState.copy(
                                        subScreen =  SubSettingsScreen.TERMS_OF_USE,
                                    )
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.termsOfUse,
                            modifier = Modifier.padding(start = 72.dp),
                            color = EvriNorColors.Shade900.composeColor(),
                            style = EvriNorTextStyles.body
                        )
                    }
                    // Selects PRIVACY_POLICY, shown by PrivacyPolicySubScreenContent. The click is
                    // ignored when locked.
                    Row(
                        modifier = Modifier
                            .height(56.dp)
                            .fillMaxWidth()
                            .background(
                                if (settingsScreenState.subScreen == SubSettingsScreen.PRIVACY_POLICY) {
                                    EvriNorColors.Shade300.composeColor()
                                } else {
                                    Color.Transparent
                                }
                            )
                            .clickable {
                                if (!lockToAccountManagement) {
                                    settingsScreenState = settingsScreenState.copy(
                                        subScreen =  SubSettingsScreen.PRIVACY_POLICY,
                                    )
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.privacyPolicy,
                            modifier = Modifier.padding(start = 72.dp),
                            color = EvriNorColors.Shade900.composeColor(),
                            style = EvriNorTextStyles.body
                        )
                    }
                    // Last menu row: selects OPEN_SOURCE_LICENSES, shown by
                    // OpenSourceLicencesSubScreenContent. The click is ignored when locked.
                    Row(
                        modifier = Modifier
                            .height(56.dp)
                            .fillMaxWidth()
                            .background(
                                if (settingsScreenState.subScreen == SubSettingsScreen.OPEN_SOURCE_LICENSES) {
                                    EvriNorColors.Shade300.composeColor()
                                } else {
                                    Color.Transparent
                                }
                            )
                            .clickable {
                                if (!lockToAccountManagement) {
                                    settingsScreenState = settingsScreenState.copy(
                                        subScreen =  SubSettingsScreen.OPEN_SOURCE_LICENSES,
                                    )
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = MementoStrings.mementoSettingsScreenStrings.openSourceLicenses,
                            modifier = Modifier.padding(start = 72.dp),
                            color = EvriNorColors.Shade900.composeColor(),
                            style = EvriNorTextStyles.body
                        )
                    }
                }
                // Vertical divider, 2dp wide in Shade200. fillMaxHeight makes it span the Row's
                // height, so it reaches as far down as the Row extends.
                Spacer(Modifier.fillMaxHeight().width(2.dp).background(EvriNorColors.Shade200.composeColor()))

                // This `when` must cover every SubSettingsScreen value, so adding a value means
                // adding a branch here. SELECTION shares the devices panel. No menu row here
                // selects SELECTION or DEVELOPMENT, so those branches show only when
                // `subScreen` already holds them.
                when(settingsScreenState.subScreen) {
                    SubSettingsScreen.MANAGE_DEVICES,
                    SubSettingsScreen.SELECTION -> {
                        // The sub-screens get the MutableState itself, not a snapshot, so they can
                        // change `subScreen` or other fields. The menu highlight then follows
                        // their change.
                        ManageDevicesSubScreenLarge(identityState = identityState, storageState = storageState, settingsScreenStateMutable = settingsScreenStateMutable)
                    }
                    SubSettingsScreen.TERMS_OF_USE -> {
                        // The terms, impressum, about, privacy and licence panels take only the
                        // MutableState and none of the read-only identity, payment or storage
                        // states.
                        TermsSubScreenContent(settingsScreenStateMutable = settingsScreenStateMutable)
                    }
                    SubSettingsScreen.IMPRESSUM -> {
                        ImpressumSubScreenContent(settingsScreenStateMutable = settingsScreenStateMutable)
                    }
                    SubSettingsScreen.ABOUT -> {
                        AboutMementoSubScreenContent(settingsScreenStateMutable = settingsScreenStateMutable)
                    }
                    SubSettingsScreen.DEVELOPMENT -> {
                        // The DEVELOPMENT panel is a single unstyled Text built from
                        // `buildVersionName`. It uses a literal label rather than a MementoStrings
                        // entry and receives no state at all.
                        Text("Build version: $buildVersionName")
                    }
                    SubSettingsScreen.PRIVACY_POLICY -> {
                        PrivacyPolicySubScreenContent(settingsScreenStateMutable = settingsScreenStateMutable)
                    }
                    SubSettingsScreen.OPEN_SOURCE_LICENSES -> {
                        OpenSourceLicencesSubScreenContent(settingsScreenStateMutable = settingsScreenStateMutable)
                    }
                    SubSettingsScreen.ACCOUNT_MANAGEMENT -> {
                        // The only panel given `paymentState`, `mementoUserState` and the lock
                        // flag. It therefore can act on the lock itself, besides reading and
                        // writing the shared MutableState.
                        AccountManagementSubScreenContent(identityState = identityState, paymentState = paymentState, mementoUserState = mementoUserState, settingsScreenStateMutable = settingsScreenStateMutable, lockToAccountManagement = lockToAccountManagement)
                    }
                    SubSettingsScreen.SYNCHRONIZATION -> {
                        // MementoSyncingScreen is reused as a panel here with `showDismiss =
                        // false`. It receives the storage state and the same MutableState that the
                        // menu highlight reads.
                        MementoSyncingScreen(storageState = storageState, showDismiss = false, settingsScreenStateMutable = settingsScreenStateMutable)
                    }
                }
            }
        }
    }
}
