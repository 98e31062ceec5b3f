/*
 * Holds two fixed strings: a heading and a long plain-text notice listing bundled open source
 * packages. Each package line gives a name, a version and a licence, and some are followed by a
 * description or a web address. Nothing here computes, formats or reads anything at run time;
 * callers read the two properties off the shared object and use them as they are. The heading and
 * the notice are independent values, so either can be read without the other, in any order.
 * Changing the listed packages means editing the text by hand, because this code does not check it
 * against the dependencies actually in use.
 */
package com.evrinor.common.client.legal

/**
 * A Kotlin object is one shared instance created on first access, and the JVM runs that
 * initialisation once even if several threads touch it together. Both members are read-only vals
 * holding immutable Strings, so there is no state to reset and no setup call needed before reading
 * them. The object takes no parameters and has no methods or dependencies. Its members have
 * default public visibility, so any code that can import this package can read them.
 */
object OpenSourceLicences {

    /**
     * Short heading kept separate from licences so a caller can show it as a title rather than as
     * part of the body text. It is a plain val with a public getter and a fixed English value.
     * Nothing here picks a language, so any translation has to happen where the heading is
     * displayed.
     */
    val title = "Licences of open source projects used"

    /**
     * Raw triple-quoted string: backslashes are not escapes, and line breaks and leading spaces
     * are kept exactly, since neither trimIndent nor trimMargin is applied. For example, the value
     * starts with eight spaces before the header and ends with a newline after the last entry.
     * Entries are separated by blank lines and are shown as written, and repeated ones are not
     * merged. A dollar sign followed by a name would be read as a template, and three quotes in a
     * row would end the string, so new text must avoid both or write the dollar as ${'$'}.
     */
    val licences = """        Notice for packages


Jakarta Transactions API (2.0.0) - EPL 2.0,GPL2 w/ CPE
Jakarta Transactions
https://projects.eclipse.org/projects/ee4j.jt

Accompanist Insets library (0.25.1) - The Apache Software License, Version 2.0
Utilities for Jetpack Compose
https://github.com/google/accompanist/

Accompanist Permissions (0.25.1) - The Apache Software License, Version 2.0
Utilities for Jetpack Compose
https://github.com/google/accompanist/

Accompanist System UI Controller library (0.25.1) - The Apache Software License, Version 2.0
Utilities for Jetpack Compose
https://github.com/google/accompanist/

ACRA (5.9.6) - Apache-2.0
Publishes reports of Android application crashes to an end point.
https://acra.ch

ACRA (5.9.6) - Apache-2.0
Publishes reports of Android application crashes to an end point.
https://acra.ch

ACRA (5.9.6) - Apache-2.0
Publishes reports of Android application crashes to an end point.
https://acra.ch

ACRA (5.9.6) - Apache-2.0
Publishes reports of Android application crashes to an end point.
https://acra.ch

Activity (1.7.0) - The Apache Software License, Version 2.0
Provides the base Activity subclass and the relevant hooks to build a composable structure on top.
https://developer.android.com/jetpack/androidx/releases/activity#1.7.0

Activity Compose (1.7.0) - The Apache Software License, Version 2.0
Compose integration with Activity
https://developer.android.com/jetpack/androidx/releases/activity#1.7.0

Activity Kotlin Extensions (1.7.0) - The Apache Software License, Version 2.0
Kotlin extensions for 'activity' artifact
https://developer.android.com/jetpack/androidx/releases/activity#1.7.0

Android App Startup Runtime (1.1.1) - The Apache Software License, Version 2.0
Android App Startup Runtime
https://developer.android.com/jetpack/androidx/releases/startup#1.1.1

Android AppCompat Library (1.5.1) - The Apache Software License, Version 2.0
The Support Library is a static library that you can add to your Android application in order to use APIs that are either not available for older platform versions or utility APIs that aren't a part of the framework APIs. Compatible on devices running API 14 or later.
https://developer.android.com/jetpack/androidx/releases/appcompat#1.5.1

Android Arch-Common (2.2.0) - The Apache Software License, Version 2.0
Android Arch-Common
https://developer.android.com/jetpack/androidx/releases/arch-core#2.2.0

Android Arch-Runtime (2.2.0) - The Apache Software License, Version 2.0
Android Arch-Runtime
https://developer.android.com/jetpack/androidx/releases/arch-core#2.2.0

Android Resource Inspection - Annotations (1.0.1) - The Apache Software License, Version 2.0
Annotation processors for Android resource and layout inspection
https://developer.android.com/jetpack/androidx/releases/resourceinspection#1.0.1

Android Resources Library (1.5.1) - The Apache Software License, Version 2.0
The Resources Library is a static library that you can add to your Android application in order to use resource APIs that backport the latest APIs to older versions of the platform. Compatible on devices running API 14 or later.
https://developer.android.com/jetpack/androidx/releases/appcompat#1.5.1

Android Support AnimatedVectorDrawable (1.1.0) - The Apache Software License, Version 2.0
Android Support AnimatedVectorDrawable
https://developer.android.com/jetpack/androidx

Android Support Custom Tabs (1.4.0) - The Apache Software License, Version 2.0
Android Support Custom Tabs
https://developer.android.com/jetpack/androidx/releases/browser#1.4.0

Android Support DynamicAnimation (1.1.0-alpha03) - The Apache Software License, Version 2.0
Physics-based animation in support library, where the animations are driven by physics force. You can use this Animation library to create smooth and realistic animations.
https://developer.android.com/jetpack/androidx

Android Support ExifInterface (1.3.2) - The Apache Software License, Version 2.0
Android Support ExifInterface
https://developer.android.com/jetpack/androidx/releases/exifinterface#1.3.2

Android Support Library Cursor Adapter (1.0.0) - The Apache Software License, Version 2.0
The Support Library is a static library that you can add to your Android application in order to use APIs that are either not available for older platform versions or utility APIs that aren't a part of the framework APIs. Compatible on devices running API 14 or later.
http://developer.android.com/tools/extras/support-library.html

Android Support Library Custom View (1.0.0) - The Apache Software License, Version 2.0
The Support Library is a static library that you can add to your Android application in order to use APIs that are either not available for older platform versions or utility APIs that aren't a part of the framework APIs. Compatible on devices running API 14 or later.
http://developer.android.com/tools/extras/support-library.html

Android Support Library Drawer Layout (1.0.0) - The Apache Software License, Version 2.0
The Support Library is a static library that you can add to your Android application in order to use APIs that are either not available for older platform versions or utility APIs that aren't a part of the framework APIs. Compatible on devices running API 14 or later.
http://developer.android.com/tools/extras/support-library.html

Android Support Library fragment (1.3.6) - The Apache Software License, Version 2.0
The Support Library is a static library that you can add to your Android application in order to use APIs that are either not available for older platform versions or utility APIs that aren't a part of the framework APIs. Compatible on devices running API 14 or later.
https://developer.android.com/jetpack/androidx/releases/fragment#1.3.6

Android Support Library Interpolators (1.0.0) - The Apache Software License, Version 2.0
The Support Library is a static library that you can add to your Android application in order to use APIs that are either not available for older platform versions or utility APIs that aren't a part of the framework APIs. Compatible on devices running API 14 or later.
http://developer.android.com/tools/extras/support-library.html

Android Support Library loader (1.0.0) - The Apache Software License, Version 2.0
The Support Library is a static library that you can add to your Android application in order to use APIs that are either not available for older platform versions or utility APIs that aren't a part of the framework APIs. Compatible on devices running API 14 or later.
http://developer.android.com/tools/extras/support-library.html

Android Support Library View Pager (1.0.0) - The Apache Software License, Version 2.0
The Support Library is a static library that you can add to your Android application in order to use APIs that are either not available for older platform versions or utility APIs that aren't a part of the framework APIs. Compatible on devices running API 14 or later.
http://developer.android.com/tools/extras/support-library.html

Android Support VectorDrawable (1.1.0) - The Apache Software License, Version 2.0
Android Support VectorDrawable
https://developer.android.com/jetpack/androidx

Android Tracing (1.0.0) - The Apache Software License, Version 2.0
Android Tracing
https://developer.android.com/jetpack/androidx/releases/tracing#1.0.0

AndroidX Autofill (1.0.0) - The Apache Software License, Version 2.0
AndroidX Autofill
https://developer.android.com/jetpack/androidx

AndroidX Futures (1.1.0) - The Apache Software License, Version 2.0
Androidx implementation of Guava's ListenableFuture
https://developer.android.com/topic/libraries/architecture/index.html

AndroidX Security (1.1.0-alpha06) - The Apache Software License, Version 2.0
AndroidX Security
https://developer.android.com/jetpack/androidx/releases/security#1.1.0-alpha06

androidx.customview:poolingcontainer (1.0.0) - The Apache Software License, Version 2.0
Utilities for listening to the lifecycle of containers that manage their child Views' lifecycle, such as RecyclerView
https://developer.android.com/jetpack/androidx/releases/customview#1.0.0

androidx.profileinstaller:profileinstaller (1.3.1) - The Apache Software License, Version 2.0
Allows libraries to prepopulate ahead of time compilation traces to be read by ART
https://developer.android.com/jetpack/androidx/releases/profileinstaller#1.3.1

Annotation (1.8.0) - The Apache Software License, Version 2.0
Provides source annotations for tooling and readability.
https://developer.android.com/jetpack/androidx/releases/annotation#1.8.0

asm (9.3) - BSD-3-Clause
ASM, a very small and fast Java bytecode manipulation framework
http://asm.ow2.io/

asm-analysis (9.3) - BSD-3-Clause
Static code analysis API of ASM, a very small and fast Java bytecode manipulation framework
http://asm.ow2.io/

asm-commons (9.3) - BSD-3-Clause
Usefull class adapters based on ASM, a very small and fast Java bytecode manipulation framework
http://asm.ow2.io/

asm-tree (9.3) - BSD-3-Clause
Tree API of ASM, a very small and fast Java bytecode manipulation framework
http://asm.ow2.io/

atomicfu (0.23.2) - The Apache Software License, Version 2.0
AtomicFU utilities
https://github.com/Kotlin/kotlinx.atomicfu

Auto Common Libraries (1.2) - Apache 2.0
Common utilities for creating annotation processors.
https://github.com/google/auto/tree/master/common

AutoService (1.0.1) - Apache 2.0
Provider-configuration files for ServiceLoader.
https://github.com/google/auto/tree/master/service

AutoService Processor (1.0.1) - Apache 2.0
Provider-configuration files for ServiceLoader.
https://github.com/google/auto/tree/master/service

AutoValue Annotations (1.6.3) - Apache 2.0
Immutable value-type code generation for Java 1.6+.

billing (6.0.1) - Android Software Development Kit License

billing-ktx (6.0.1) - Android Software Development Kit License

          Checker Qual (3.12.0) - The MIT License
          checker-qual contains annotations (type qualifiers) that a programmer
writes to specify Java code for type-checking by the Checker Framework.
          https://checkerframework.org

collections (1.4.0) - The Apache Software License, Version 2.0
Standalone efficient collections.
https://developer.android.com/jetpack/androidx/releases/collection#1.4.0

Collections Kotlin Extensions (1.4.0) - The Apache Software License, Version 2.0
Kotlin extensions for 'collection' artifact
https://developer.android.com/jetpack/androidx/releases/collection#1.4.0

Compose Animation (1.6.7) - The Apache Software License, Version 2.0
Compose animation library
https://developer.android.com/jetpack/androidx/releases/compose-animation#1.6.7

Compose Animation Core (1.6.7) - The Apache Software License, Version 2.0
Animation engine and animation primitives that are the building blocks of the Compose animation library
https://developer.android.com/jetpack/androidx/releases/compose-animation#1.6.7

Compose Foundation (1.6.7) - The Apache Software License, Version 2.0
Higher level abstractions of the Compose UI primitives. This library is design system agnostic, providing the high-level building blocks for both application and design-system developers
https://developer.android.com/jetpack/androidx/releases/compose-foundation#1.6.7

Compose Geometry (1.6.7) - The Apache Software License, Version 2.0
Compose classes related to dimensions without units
https://developer.android.com/jetpack/androidx/releases/compose-ui#1.6.7

Compose Graphics (1.6.7) - The Apache Software License, Version 2.0
Compose graphics
https://developer.android.com/jetpack/androidx/releases/compose-ui#1.6.7

Compose Layouts (1.6.7) - The Apache Software License, Version 2.0
Compose layout implementations
https://developer.android.com/jetpack/androidx/releases/compose-foundation#1.6.7

Compose Material Components (1.6.7) - The Apache Software License, Version 2.0
Compose Material Design Components library
https://developer.android.com/jetpack/androidx/releases/compose-material#1.6.7

Compose Material Icons Core (1.6.7) - The Apache Software License, Version 2.0
Compose Material Design core icons. This module contains the most commonly used set of Material icons.
https://developer.android.com/jetpack/androidx/releases/compose-material#1.6.7

Compose Material Ripple (1.6.7) - The Apache Software License, Version 2.0
Material ripple used to build interactive components
https://developer.android.com/jetpack/androidx/releases/compose-material#1.6.7

Compose Runtime (1.6.7) - The Apache Software License, Version 2.0
Tree composition support for code generated by the Compose compiler plugin and corresponding public API
https://developer.android.com/jetpack/androidx/releases/compose-runtime#1.6.7

Compose Saveable (1.6.7) - The Apache Software License, Version 2.0
Compose components that allow saving and restoring the local ui state
https://developer.android.com/jetpack/androidx/releases/compose-runtime#1.6.7

Compose UI (1.6.7) - The Apache Software License, Version 2.0
Compose UI primitives. This library contains the primitives that form the Compose UI Toolkit, such as drawing, measurement and layout.
https://developer.android.com/jetpack/androidx/releases/compose-ui#1.6.7

Compose UI Text (1.6.7) - The Apache Software License, Version 2.0
Compose Text primitives and utilities
https://developer.android.com/jetpack/androidx/releases/compose-ui#1.6.7

Compose Unit (1.6.7) - The Apache Software License, Version 2.0
Compose classes for simple units
https://developer.android.com/jetpack/androidx/releases/compose-ui#1.6.7

Compose Util (1.6.7) - The Apache Software License, Version 2.0
Internal Compose utilities used by other modules
https://developer.android.com/jetpack/androidx/releases/compose-ui#1.6.7

Core (1.12.0) - The Apache Software License, Version 2.0
Provides backward-compatible implementations of Android platform APIs and features.
https://developer.android.com/jetpack/androidx/releases/core#1.12.0

Core Kotlin Extensions (1.12.0) - The Apache Software License, Version 2.0
Kotlin extensions for 'core' artifact
https://developer.android.com/jetpack/androidx/releases/core#1.12.0

Dynamic animation Kotlin Extensions (1.0.0-alpha03) - The Apache Software License, Version 2.0
Kotlin extensions for 'dynamicanimation' artifact
https://developer.android.com/jetpack/androidx

Emoji2 (1.4.0) - The Apache Software License, Version 2.0
Core library to enable emoji compatibility in Kitkat and newer devices to avoid the empty emoji characters.
https://developer.android.com/jetpack/androidx/releases/emoji2#1.4.0

Emoji2 Views Helper (1.4.0) - The Apache Software License, Version 2.0
Provide helper classes for Emoji2 views.
https://developer.android.com/jetpack/androidx/releases/emoji2#1.4.0

error-prone annotations (2.11.0) - Apache 2.0

Experimental annotation (1.3.0) - The Apache Software License, Version 2.0
Java annotation for use on unstable Android API surfaces. When used in conjunction with the Experimental annotation lint checks, this annotation provides functional parity with Kotlin's Experimental annotation.
https://developer.android.com/jetpack/androidx/releases/annotation#1.3.0

FindBugs-jsr305 (3.0.2) - The Apache Software License, Version 2.0
JSR305 Annotations for Findbugs
http://findbugs.sourceforge.net/

firebase-encoders (17.0.0) - The Apache Software License, Version 2.0

firebase-encoders-json (18.0.0) - The Apache Software License, Version 2.0

firebase-encoders-proto (16.0.0) - The Apache Software License, Version 2.0

Gson (2.8.9) - Apache-2.0

      Guava InternalFutureFailureAccess and InternalFutures (1.0.1) - The Apache Software License, Version 2.0
      Contains
com.google.common.util.concurrent.internal.InternalFutureFailureAccess and
InternalFutures. Most users will never need to use this artifact. Its
classes is conceptually a part of Guava, but they're in this separate
artifact so that Android libraries can use them without pulling in all of
Guava (just as they can use ListenableFuture by depending on the
listenablefuture artifact).

      Guava ListenableFuture only (9999.0-empty-to-avoid-conflict-with-guava) - The Apache Software License, Version 2.0
      An empty artifact that Guava depends on to signal that it is providing
ListenableFuture -- but is also available in a second "version" that
contains com.google.common.util.concurrent.ListenableFuture class, without
any other Guava classes. The idea is:

- If users want only ListenableFuture, they depend on listenablefuture-1.0.

- If users want all of Guava, they depend on guava, which, as of Guava
27.0, depends on
listenablefuture-9999.0-empty-to-avoid-conflict-with-guava. The 9999.0-...
version number is enough for some build systems (notably, Gradle) to select
that empty artifact over the "real" listenablefuture-1.0 -- avoiding a
conflict with the copy of ListenableFuture in guava itself. If users are
using an older version of Guava or a build system other than Gradle, they
may see class conflicts. If so, they can solve them by manually excluding
the listenablefuture artifact or manually forcing their build systems to
use 9999.0-....

      Guava: Google Core Libraries for Java (31.1-android) - Apache License, Version 2.0
      Guava is a suite of core and expanded libraries that include
utility classes, Google's collections, I/O classes, and
much more.
      https://github.com/google/guava

      J2ObjC Annotations (1.3) - The Apache Software License, Version 2.0
      A set of annotations that provide additional information to the J2ObjC
translator to modify the result of translation.
      https://github.com/google/j2objc/

Jakarta Annotations API (2.1.1) - EPL 2.0,GPL2 w/ CPE
Jakarta Annotations API
https://projects.eclipse.org/projects/ee4j.ca

      Java Advanced Imaging Image I/O Tools API core (standalone) (1.4.0)
      Java Advanced Imaging Image I/O Tools API core, but without the classes 
involved with javax.media.jai dependencies, JPEG2000 or 
codecLibJIIO, meaning that this library can be distributed under the 
modified BSD license and should be GPL compatible.
      https://github.com/jai-imageio/jai-imageio-core

Java Native Access (5.12.1) - LGPL-2.1-or-later,Apache-2.0
Java Native Access
https://github.com/java-native-access/jna

javalin (5.1.4) - The Apache Software License, Version 2.0

javax.inject (1) - The Apache Software License, Version 2.0
The javax.inject API
http://code.google.com/p/atinject/

jcommander (1.82) - Apache License, Version 2.0
Command line parsing library for Java
https://jcommander.org

JetBrains Java Annotations (23.0.0) - The Apache Software License, Version 2.0
A set of annotations used for code inspection support and code documentation.
https://github.com/JetBrains/java-annotations

Jetpack Camera Core Library (1.3.0-alpha01) - The Apache Software License, Version 2.0,BSD License
Core components for the Jetpack Camera Library, a library providing a consistent and reliable camera foundation that enables great camera driven experiences across all of Android.
https://developer.android.com/jetpack/androidx/releases/camera#1.3.0-alpha01

Jetpack Camera Library Camera2 Implementation/Extensions (1.3.0-alpha01) - The Apache Software License, Version 2.0
Camera2 implementation and extensions for the Jetpack Camera Library, a library providing a consistent and reliable camera foundation that enables great camera driven experiences across all of Android.
https://developer.android.com/jetpack/androidx/releases/camera#1.3.0-alpha01

Jetpack Camera Lifecycle Library (1.3.0-alpha01) - The Apache Software License, Version 2.0
Lifecycle components for the Jetpack Camera Library, a library providing a consistent and reliable camera foundation that enables great camera driven experiences across all of Android.
https://developer.android.com/jetpack/androidx/releases/camera#1.3.0-alpha01

Jetpack Camera View Library (1.3.0-alpha01) - The Apache Software License, Version 2.0
UI tools for the Jetpack Camera Library, a library providing a consistent and reliable camera foundation that enables great camera driven experiences across all of Android.
https://developer.android.com/jetpack/androidx/releases/camera#1.3.0-alpha01

Jetty :: Http Utility (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0

Jetty :: IO Utility (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0

Jetty :: Jakarta Servlet API and Schemas for JPMS and OSGi (5.0.2) - Apache Software License - Version 2.0,Eclipse Public License - Version 1.0

Jetty :: JNDI Naming (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0
JNDI spi impl for java namespace.

Jetty :: Plus (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0
Jetty JavaEE style services

Jetty :: Security (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0
Jetty security infrastructure

Jetty :: Server Core (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0
The core jetty server artifact.

Jetty :: Servlet Annotations (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0
Annotation support for deploying servlets in jetty.

Jetty :: Servlet Handling (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0
Jetty Servlet Container

Jetty :: Utilities (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0
Utility classes for Jetty

Jetty :: Webapp Application Support (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0
Jetty web application support

Jetty :: Websocket :: Core :: Common (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0

Jetty :: Websocket :: Core :: Server (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0

Jetty :: Websocket :: org.eclipse.jetty.websocket :: API (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0

Jetty :: Websocket :: org.eclipse.jetty.websocket :: Common (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0

Jetty :: Websocket :: org.eclipse.jetty.websocket :: Server (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0

Jetty :: Websocket :: Servlet (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0

Jetty :: XML utilities (11.0.12) - Eclipse Public License - Version 2.0,Apache Software License - Version 2.0
The jetty xml utilities.

Kaverit (2.4.0) - MIT
Kodein Type System
http://kodein.org

Kodein (7.20.2) - MIT
Kodein Core
http://kodein.org

Kodein-Framework-Android (7.20.2) - MIT
Kodein extensions with AndroidX compatibility
http://kodein.org

Kodein-Framework-Android (7.20.2) - MIT
Standard Kodein classes & extensions for Android
http://kodein.org

Kotlin Android Extensions Runtime (1.7.22) - The Apache License, Version 2.0
Kotlin Android Extensions Runtime
https://kotlinlang.org/

Kotlin Multiplatform BigNum (0.3.8) - The Apache License, Version 2.0
Kotlin Multiplatform BigNum library
https://github.com/evrinor/kotlin-multiplatform-bignum

Kotlin Multiplatform BigNum kotlinx serialization (0.3.8) - The Apache License, Version 2.0
Kotlin Multiplatform BigNum serialization modules for kotlinx serialization
https://github.com/evrinor/kotlin-multiplatform-bignum

Kotlin Multiplatform Crypto (0.9.1) - The Apache License, Version 2.0
Kotlin Multiplatform Libsodium Wrapper
https://github.com/evrinor/kotlin-multiplatform-crypto

Kotlin Stdlib (2.0.0) - The Apache License, Version 2.0
Kotlin Standard Library
https://kotlinlang.org/

Kotlin Stdlib Jdk7 (2.0.0) - The Apache License, Version 2.0
Kotlin Standard Library JDK 7 extension
https://kotlinlang.org/

Kotlin Stdlib Jdk8 (2.0.0) - The Apache License, Version 2.0
Kotlin Standard Library JDK 8 extension
https://kotlinlang.org/

kotlinx-coroutines-android (1.8.0) - The Apache Software License, Version 2.0
Coroutines support libraries for Kotlin
https://github.com/Kotlin/kotlinx.coroutines

kotlinx-coroutines-core (1.8.0) - The Apache Software License, Version 2.0
Coroutines support libraries for Kotlin
https://github.com/Kotlin/kotlinx.coroutines

kotlinx-coroutines-jdk8 (1.8.0) - The Apache Software License, Version 2.0
Coroutines support libraries for Kotlin
https://github.com/Kotlin/kotlinx.coroutines

kotlinx-coroutines-slf4j (1.8.0) - The Apache Software License, Version 2.0
Coroutines support libraries for Kotlin
https://github.com/Kotlin/kotlinx.coroutines

kotlinx-datetime (0.4.0) - The Apache License, Version 2.0
Kotlin Datetime Library
https://github.com/Kotlin/kotlinx-datetime

kotlinx-serialization-core (1.6.0-RC) - The Apache Software License, Version 2.0
Kotlin multiplatform serialization runtime library
https://github.com/Kotlin/kotlinx.serialization

kotlinx-serialization-json (1.6.0-RC) - The Apache Software License, Version 2.0
Kotlin multiplatform serialization runtime library
https://github.com/Kotlin/kotlinx.serialization

ktor-client-android (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-client-auth (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-client-content-negotiation (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-client-core (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-client-json (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-client-logging (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-client-okhttp (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-client-serialization (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-events (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-http (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-io (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-serialization (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-serialization-kotlinx (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-serialization-kotlinx-json (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-utils (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-websocket-serialization (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

ktor-websockets (2.3.9) - The Apache Software License, Version 2.0
Ktor is a framework for quickly creating web applications in Kotlin with minimal effort.
https://github.com/ktorio/ktor

Lifecycle Kotlin Extensions (2.8.0) - The Apache Software License, Version 2.0
Kotlin extensions for 'lifecycle' artifact
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Lifecycle LiveData (2.8.0) - The Apache Software License, Version 2.0
Android Lifecycle LiveData
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Lifecycle LiveData Core (2.8.0) - The Apache Software License, Version 2.0
Android Lifecycle LiveData Core
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Lifecycle Process (2.8.0) - The Apache Software License, Version 2.0
Android Lifecycle Process
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Lifecycle Runtime (2.8.0) - The Apache Software License, Version 2.0
Android Lifecycle Runtime
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Lifecycle Runtime Compose (2.8.0) - The Apache Software License, Version 2.0
Compose integration with Lifecycle
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Lifecycle ViewModel (2.8.0) - The Apache Software License, Version 2.0
Android Lifecycle ViewModel
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Lifecycle ViewModel (2.8.0) - The Apache Software License, Version 2.0
Android Lifecycle ViewModel
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Lifecycle ViewModel Kotlin Extensions (2.8.0) - The Apache Software License, Version 2.0
Kotlin extensions for 'viewmodel' artifact
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Lifecycle ViewModel with SavedState (2.8.0) - The Apache Software License, Version 2.0
Android Lifecycle ViewModel
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Lifecycle-Common (2.8.0) - The Apache Software License, Version 2.0
Android Lifecycle-Common
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

LiveData Core Kotlin Extensions (2.8.0) - The Apache Software License, Version 2.0
Kotlin extensions for 'livedata-core' artifact
https://developer.android.com/jetpack/androidx/releases/lifecycle#2.8.0

Multiplatform Settings (1.0.0) - The Apache Software License, Version 2.0
A Kotlin Multiplatform library for saving simple key-value data
https://github.com/russhwolf/multiplatform-settings

napier (1.4.1) - The Apache Software License, Version 2.0
Kotlin Multiplatform libraries that show logs in common module.
https://github.com/aakira/Napier

okhttp (4.12.0) - The Apache Software License, Version 2.0
Square’s meticulous HTTP client for Java and Kotlin.
https://square.github.io/okhttp/

okio (3.7.0) - The Apache Software License, Version 2.0
A modern I/O library for Android, Java, and Kotlin Multiplatform.
https://github.com/square/okio/

okio-fakefilesystem (3.3.0) - The Apache Software License, Version 2.0
A modern I/O API for Java
https://github.com/square/okio/

qrcode-kotlin (3.3.0) - MIT
A Kotlin Library to generate QR Codes without any other dependencies.
https://github.com/g0dkar/qrcode-kotlin

resource-loader (2.0.3-SNAPSHOT) - MIT
Resource Loader gives you the functions to load resource files inside or outside JARs.
https://github.com/terl/resource-loader

Resources for Compose JB (1.6.20-dev1667) - The Apache License, Version 2.0
https://github.com/JetBrains/compose-jb

Saved State (1.2.1) - The Apache Software License, Version 2.0
Android Lifecycle Saved State
https://developer.android.com/jetpack/androidx/releases/savedstate#1.2.1

SavedState Kotlin Extensions (1.2.1) - The Apache Software License, Version 2.0
Kotlin extensions for 'savedstate' artifact
https://developer.android.com/jetpack/androidx/releases/savedstate#1.2.1

SLF4J API Module (2.0.3) - MIT License
The slf4j API
http://www.slf4j.org

Tink Cryptography API for Android (1.8.0) - Apache License, Version 2.0
Tink is a small cryptographic library that provides a safe, simple, agile and fast way to accomplish some common cryptographic tasks.
http://github.com/tink-crypto/tink-java

transport-api (3.0.0) - The Apache Software License, Version 2.0

transport-backend-cct (3.1.8) - The Apache Software License, Version 2.0

transport-runtime (3.1.8) - The Apache Software License, Version 2.0

UUID (0.3.1) - MIT License
A Kotlin multiplatform implementation of a v4 RFC4122 UUID
https://github.com/benasher44/uuid/

VersionedParcelable (1.1.1) - The Apache Software License, Version 2.0
Provides a stable but relatively compact binary serialization format that can be passed across processes or persisted safely.
http://developer.android.com/tools/extras/support-library.html

ZXing Core (3.5.0) - The Apache Software License, Version 2.0
Core barcode encoding/decoding library

ZXing Java SE extensions (3.5.0) - The Apache Software License, Version 2.0
Java SE-specific extensions to core ZXing library
"""
}
