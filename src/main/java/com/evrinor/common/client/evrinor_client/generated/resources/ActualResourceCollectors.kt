/*
 * Each property below lazily creates an empty LinkedHashMap on first access and returns that same
 * instance on every later read. The declared type is the read-only Map, and nothing in this file
 * adds entries, so iterating any of these collections yields no resources.
 */
package com.evrinor.common.client.evrinor_client.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@ExperimentalResourceApi
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy { LinkedHashMap<String, DrawableResource>() }

@ExperimentalResourceApi
public val Res.allStringResources: Map<String, StringResource> by lazy { LinkedHashMap<String, StringResource>() }

@ExperimentalResourceApi
public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { LinkedHashMap<String, StringArrayResource>() }

@ExperimentalResourceApi
public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { LinkedHashMap<String, PluralStringResource>() }

@ExperimentalResourceApi
public val Res.allFontResources: Map<String, FontResource> by lazy { LinkedHashMap<String, FontResource>() }
