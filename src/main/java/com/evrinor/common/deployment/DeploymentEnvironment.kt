/*
 * The deployment environments, ordered from development through test and staging to production.
 */
package com.evrinor.common.deployment

enum class DeploymentEnvironment {
    DEV,
    TEST,
    STAGING,
    PRODUCTION
}
