/*
 * Declares the identity server's HTTP route table as nested singleton objects, each a RouteHolder
 * built from a base and a path segment. Top-level groups start from CommonApiEndpoints.baseV1.
 * Nested groups pass their parent's complete value as their base, so device routes extend the user
 * path and exchange-point routes extend the device path. Each property pairs an HTTP method with a
 * relative path template whose braced segments are path parameters.
 */
package com.evrinor.identity.common.endpoints

import com.evrinor.common.routing.CommonApiEndpoints
import com.evrinor.common.routing.RouteEntry
import com.evrinor.common.routing.RouteHolder

import io.ktor.http.HttpMethod

object IdentityServerEndpoints {

        object UserEndpoints: RouteHolder(CommonApiEndpoints.baseV1, "user") {
            /**
             * Shares the "{userId}" template with getUserEmail, so only the HTTP method separates
             * deleting an account from reading its email.
             */
            val deleteAccount = route(HttpMethod.Delete, "{userId}")
            val getUserEmail = route(HttpMethod.Get, "{userId}")
            /**
             * Nested holders use the enclosing holder's complete value, so moving one changes
             * every path beneath it.
             */
            object DevicesEndpoints: RouteHolder(complete, "devices") {
                //POST
                val addNewDevice = route(HttpMethod.Post, "")
                //POST
                val provideNewEvriNorTicket = route(HttpMethod.Post, "requestNewEvriNorTicket")

                //GET
                val listDevices = route(HttpMethod.Get, "all/{userId}")
                //GET
                val deviceLimit = route(HttpMethod.Get, "/{userId}/limit")
                //PATCH
                val modifyDevice = route(HttpMethod.Patch, "{userId}/{deviceId}")
                //DELETE
                val deleteDevice = route(HttpMethod.Delete, "{userId}/{deviceId}")
                //GET
                val getDeviceById = route(HttpMethod.Get, "{deviceId}")

                // Names DevicesEndpoints.complete explicitly rather than relying on the inherited
                // complete.
                object ExchangePointEndpoints: RouteHolder(DevicesEndpoints.complete, "exchangePoint") {
                    //POST
                    val createExchangePoint = route(HttpMethod.Post, "")
                    // Must stay above the routes that interpolate it: object properties initialize
                    // in declaration order, so a later declaration would still be null when those
                    // templates are built. Handlers reading the code parameter need this same
                    // name.
                    val EXCHANGE_POINT_CODE_ARGUMENT = "exchangePointCode"
                    //PATCH
                    val supplyNewDeviceTemporaryKeys = route(HttpMethod.Patch, "{${EXCHANGE_POINT_CODE_ARGUMENT}}/supplyNewDeviceTemporaryKeys")
                    //PATCH
                    val supplyOnBoardingPackage = route(HttpMethod.Patch, "{${EXCHANGE_POINT_CODE_ARGUMENT}}/supplyOnBoardingPackage")
                    //GET
                    val getExchangePoint = route(HttpMethod.Get, "{${EXCHANGE_POINT_CODE_ARGUMENT}}")
                    //DELETE
                    val cancelExchange = route(HttpMethod.Delete, "{${EXCHANGE_POINT_CODE_ARGUMENT}}")

                    //GET
                    val getOnBoardingPackage = route(HttpMethod.Get, "{${EXCHANGE_POINT_CODE_ARGUMENT}}/onboardingPackage")

                }
            }

        }

        /**
         * Registration starts from the connector code flow: one route issues a code and the other
         * claims it for the first device.
         */
        object RegistrationEndpoints: RouteHolder(CommonApiEndpoints.baseV1, "register") {
            //POST
            val connectorCode = route(HttpMethod.Post,"connectorCode")
            //POST
            val registerInitialDevice = route(HttpMethod.Post, "claimConnectorCode")
        }

        object IdentityChainAndAdminEndpoints: RouteHolder(CommonApiEndpoints.baseV1, "identity") {
            //POST
            val provideIdentityChain = route(HttpMethod.Post, "provideChain")
            //POST
            val provideIdentityChainWithValidTicket = route(HttpMethod.Post, "provideChainWithValidTicket")
            //POST
            val providePrivilegedIdentityChain = route(HttpMethod.Post, "providePrivilegedIdentityChain")

            /**
             * getUserIdByEmail and getAllUserIdsWithEncryptedEmails are both GET under "user/", so
             * only the literal allEmails segment distinguishes them from an email parameter.
             */
            object AdminEndpoints: RouteHolder(complete, "admin") {

                //GET
                val getUserIdByEmail = route(HttpMethod.Get, "user/{userEmail}")
                //GET
                val getFullUserById = route(HttpMethod.Get, "user/{userId}/full")
                //GET
                val getAllUserIdsWithEncryptedEmails = route(HttpMethod.Get, "user/allEmails")
            }
        }
    }
