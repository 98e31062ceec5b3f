/*
 * Lays out the start screens, which the program shows before its main content. The private
 * StartScreen wrapper draws the logo above whatever content a screen passes in.
 * UnsupportedVersionScreen fills that slot with a centred message. UnlockScreen fills it with a
 * masked code field and a button that hands the typed code to the caller.
 */
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.identity.common.localization.IdentityStrings
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables

/**
 * The logo above the content, centred in the window.
 */
@Composable
private fun StartScreen(content: @Composable () -> Unit) {
    // Arrangement.Center centres the logo and content as one block, so taller content moves the
    // logo up with it.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = MementoDrawables.mementoLogo.asPainter(),
            contentDescription = MementoDrawables.mementoLogo.description(),
            modifier = Modifier.size(96.dp)
        )
        // A fixed 24 dp gap separates the logo from the caller's content.
        Spacer(Modifier.height(24.dp))
        content()
    }
}

/**
 * Shown when the stored data is of a version this program does not know.
 */
@Composable
fun UnsupportedVersionScreen() = StartScreen {
    Text(IdentityStrings.registerOrAddDeviceScreenStrings.olderVersion, textAlign = TextAlign.Center)
}

/**
 * Asks for the code the app was locked with; the start waits for it.
 */
@Composable
fun UnlockScreen(provideCode: (String) -> Unit) = StartScreen {
    // The typed code lives only in this composition's remembered state, so it starts empty
    // whenever the screen enters composition again.
    var code by remember { mutableStateOf("") }
    Text("Enter your unlock code")
    Spacer(Modifier.height(16.dp))
    // PasswordVisualTransformation masks the characters on screen while code keeps the plain text.
    // The test tag lets UI tests find the field.
    TextField(
        value = code,
        onValueChange = { code = it },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.testTag("unlockCodeField")
    )
    Spacer(Modifier.height(16.dp))
    // The button stays disabled while the field is empty, so provideCode is never called with an
    // empty string from here. A non-empty code is passed exactly as typed, without trimming.
    Button(onClick = { provideCode(code) }, enabled = code.isNotEmpty(), modifier = Modifier.testTag("unlockButton")) {
        Text("Unlock")
    }
}
