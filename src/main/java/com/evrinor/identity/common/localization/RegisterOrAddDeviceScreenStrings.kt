/*
 * Holds the English default texts for the device registration, linking, e-mail code and
 * QR-scanning screens as open properties and functions of one abstract class. A localized variant
 * subclasses it and overrides only the entries it translates, and any entry left alone falls back
 * to the text given here. The functions take the app name and splice it into a fixed sentence.
 * Several properties are fragments that a screen joins in order to build one sentence with
 * differently styled parts. No state is shared and no call order is needed.
 */
package com.evrinor.identity.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * Declares no abstract members, so a subclass compiles with no overrides at all; being abstract
 * only stops direct instantiation.
 */
abstract class RegisterOrAddDeviceScreenStrings : LocalizationDefinitions {

     open val addDeviceTitle: String = "Link a new device"
     open val heresHowTitle: String = "Here's how:"
     open val explanationText: String =
        "If you'd like to enjoy full memento experience here are instructions on how to link a new device"
     /**
      * Keeps its own copy of the three steps, so overriding stepOne, stepTwo or stepThree does not
      * change this text, nor the other way round.
      */
     open val explanationBulletPoints =
        "1. Open mementō on your other device\n" +
                "2. Head to the link new device section\n" +
                "3. Scan the QR-code, or type in the one-use-only code we can generate for you."

     open val explanationLastLine: String = "Et voilà, you’re good to go! (Well, more like stay)"
     open val stepOne: String = "Open memento on the new device"
     open val stepTwo: String = "Head to link new device section"
     open val stepThree: String = "Scan the QR-code, or type in the one-use-only code we can generate for you"
     open val conclusion: String = "Et voila, you're good to go! (Well, more like stay)"
     open val noCamera: String = "Don't have a camera available?"
     open val noWorries: String = "No worries, we can generate a code instead."
     open val selectCode: String = "Gimme that code, please!"
     open val linkCodeTitle: String = "Your one-use-only personal code is"
     /**
      * The newline after the trailing space splits the title in two, so for appName "X" it reads
      * "Welcome to " on one line and "X" on the next.
      */
     open fun registrationTitleSmall(appName: String): String {
          return "Welcome to \n$appName"
     }
    /**
     * Shares its name with the explanationText property above; Kotlin keeps the two apart, so a
     * translation must override both to replace both.
     */
    open fun explanationText(appName: String): String {
          return "$appName uses a passwordless approach to authorization. " +
                  "This means that you will never have to remember a password, " +
                  "while enjoying higher security.\n\nTo start the registration procedure, you need to provide " +
                  "us with your email address. We will send an authentication code to that email address"
    }

    open fun passwordlessExplanationText(appName: String): String {
          return "$appName uses a passwordless approach to authorization. " +
                  "This means that you will never have to remember a password."
    }

     /**
      * Quotes the link button label as literal text rather than reading selectCode, so an override
      * of that label is not reflected here.
      */
     open val linkCodeExplanation = "Linking is only possible after you have created an account and have at least one already linked device.\n" +
             "\n" +
             "You should use your linked device to generate a link code. You should follow these steps: \n" +
             "1. On the already linked device open the app menu. \n" +
             "2. Click on \"Link another device\"\n" +
             "3. Scan the QR code or if you don't have a camera click on \"Gimme that code please\" and enter the code manually.\n" +
             "\n" +
             "If you don't have a linked device, go back to the registration screen, and create or reset your account there."
    /**
     * Ends in two newlines, so any text placed right after the result starts after one blank line.
     */
    open fun linkText(appName: String): String {
          return "$appName uses a passwordless approach to authorization. " +
                  "This means that you will never have to remember a password, " +
                  "while enjoying higher security.\n\n"

    }
     open val registrationTitle = "Registration"
     open val whatsThat = "What's that?"
     open val howCanILink = "How can I link this device?"

     /**
      * termsStringLeft, termStringRightBlue, and, and privacyStringRightBlue joined in that order
      * give "By signing up, you agree to our Terms & Conditions and Privacy Policy"; the spaces
      * live inside the left piece and inside and, so the two link pieces carry none.
      */
     open val termsStringLeft =         "By signing up, you agree to our "
     open val termStringRightBlue =         "Terms & Conditions"
     open val and = " and "
     open val privacyStringRightBlue = "Privacy Policy"
     open val signMeUp = "Sign me up"
     open val alreadyHaveAnAccount = "Already have an account?"
     open val switchToLinkButtonText = "Link this device"

     open val emailHint = "Enter e-mail address"
     open val emailError = "Email error"
     open val emailTryAgain = "Please check the email you entered and try again."
     open val linkTitle = "Link"
     open val linkHint = "To link a new device you need a link code. Click on question mark icon to learn more."

    /**
     * The leading and trailing spaces let the three camera pieces be joined with no separator into
     * "Or link by scanning the QR code with the camera on this device".
     */
    open val cameraOptionLeft = "Or link by "
    open val cameraOptionMiddle = "scanning the QR code"
    open val cameraOptionRight = " with the camera on this device"
    open val letMeIn = "Let me in"
    open val dontHaveAnAccount = "Don't have an account yet?"
    open val switchToRegisterButtonText = "Register"

    open val codeHint = "Enter link code"
    open val emailCodeHint = "Enter e-mail code"
    open val welcomeTo = "Welcome to"
    open val synchronizing = "Synchronizing"
    open val appTooOldError = "App is too old"
    open val serverError = "Server error"
    open val linkError = "Link error"
    open val connectorCodeExpired = "Code expired"
    open val connectorCodeExpiredSolution = "Please try the registration/reset process again."
    open val linkCodeInvalid = "Please check the link code you entered and try again."
    open val serverProblem = "There seems to be a problem with the server, please try again."
    open val olderVersion = "Your version of the app is too old and can not sync with the servers. Please update the app."

    open val emailRequestText = "To start the registration procedure, please provide us with your email address. " +
                "We will send an authentication code to that email address."

     open val enterCodeManually: String = "Use code instead"
     open val requestQrCodeScanning: String = "Scan QR code"
     open val linkNow: String = "Link now"

     /**
      * Unlike the terms and camera pieces, this one and passwordLess and approachToAuth carry no
      * edge spaces, so plain concatenation would run the words together; the spaces must come from
      * however they are joined.
      */
     open val mementoUses: String = "mementō uses a"

     open val passwordLess: String = "passwordless"

     open val approachToAuth: String = "approach to authorization."

     open val grantAccess: String = "Grant access"

     open val cameraPermission: String = "Camera Permission"


     open val scanQrCode: String = "Scan QR-code"

     open val scanQrCodeExplanation: String = "Scan the QR-Code on your other device, to link this device with your mementō account."

     open val cameraPlea1: String = "For QR code scanning to work we need to be granted camera permission. " +
               "Without the granted camera permission we cannot scan QR codes and you'll have to enter the code manually."
     open val cameraPlea2: String = "We didn't receive permission to user camera. Without the granted camera permission we cannot scan QR codes and you'll have to enter the code manually. If you change your mind you can enable camera permission through your phone settings."
     open val cameraProblemTitle: String = "Opening camera failed"
     open val cameraProblemText: String = "There was a problem accessing the camera, please enter the code manually"

}
