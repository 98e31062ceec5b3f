package com.evrinor.common.architecture

import io.ktor.client.HttpClient

/**
 * A use case: the contract between a server and its clients for one job.
 */
interface UseCase

interface ClientUseCase

interface ServerUseCase

/**
 * A long-lived part of the program that the DI container hands out.
 */
interface Component

interface HasHttpClient {
    val httpClient: HttpClient
}
