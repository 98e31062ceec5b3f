package com.evrinor.memento.client.common.util

//TODO: THIS IS A HUGE WORKAROUND
// On iOS, hardware keyboard backspace doesn't trigger `onValueChanged`
// As a consequence, text can't be updated for single user
// This can be an issue only if app is used on real client (not possible for Android) and with hardware keyboard on iPad.
// Still, this is not an ideal solution, and hopefully this issue is going to be fixed ASAP
var iosHardwareKeyboardBackspaceWorkaroundLambda: (() -> Unit)? =  null
