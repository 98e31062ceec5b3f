/*
 * Defines the organization's fixed role set and a rule table that decides whether a parent holding
 * some roles may grant a set of roles. Grants flow downward: ROOT may grant every role but NONE,
 * SUB_ROOT everything except ROOT and SUB_ROOT, DEVELOPER only DEPLOY_SERVER, and DEPLOY_SERVER
 * only SIGN_USER_PUBLIC_KEY.
 */
package com.evrinor.common.model.crypto

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the stored form.
 */
@Serializable
enum class OrganizationalPermissions: EvriNorPermission {
    ROOT,
    SUB_ROOT,
    DEVELOPER,
    DEPLOY_SERVER,
    SIGN_USER_PUBLIC_KEY,
    NONE,
    TRUSTED_TIME_KEEPER,
    IDENTITY_SERVER,
    MEMENTO_SERVER,
    PAYMENTS_SERVER,
    SHARED_STATE_UPDATER,
    DESIGNER;

    companion object {

        /**
         * Returns true only if every permission in [currentPermission] may be granted
         * by a holder of [parentPermission].
         */
        fun checkPermission(parentPermission: Set<OrganizationalPermissions>, currentPermission: Set<OrganizationalPermissions>): Boolean {
            var valid = false
            // Starting at true means an empty currentPermission set passes, even against an empty
            // parent set.
            valid = true
            currentPermission.forEach {
                // Because of the short-circuiting &&, once any permission fails, later ones are
                // not checked and the result stays false. Example: parent {DEVELOPER} with current
                // {DEPLOY_SERVER, DEVELOPER} gives true and then false, so the call returns false.
                valid = valid && when (it) {
                    OrganizationalPermissions.ROOT -> {
                        parentPermission.contains(OrganizationalPermissions.ROOT)
                    }
                    OrganizationalPermissions.SUB_ROOT -> {
                        parentPermission.contains(OrganizationalPermissions.ROOT)
                    }
                    OrganizationalPermissions.DEVELOPER -> {
                        parentPermission.contains(OrganizationalPermissions.ROOT) || parentPermission.contains(OrganizationalPermissions.SUB_ROOT)
                    }
                    OrganizationalPermissions.DESIGNER -> {
                        parentPermission.contains(OrganizationalPermissions.ROOT) || parentPermission.contains(OrganizationalPermissions.SUB_ROOT)
                    }
                    OrganizationalPermissions.DEPLOY_SERVER -> {
                        parentPermission.contains(OrganizationalPermissions.ROOT) ||
                                parentPermission.contains(OrganizationalPermissions.SUB_ROOT) ||
                                parentPermission.contains(OrganizationalPermissions.DEVELOPER)
                    }
                    OrganizationalPermissions.SIGN_USER_PUBLIC_KEY -> {
                        parentPermission.contains(OrganizationalPermissions.DEPLOY_SERVER) ||
                                parentPermission.contains(OrganizationalPermissions.ROOT) ||
                                parentPermission.contains(OrganizationalPermissions.SUB_ROOT)
                    }
                    OrganizationalPermissions.TRUSTED_TIME_KEEPER -> {
                        parentPermission.contains(OrganizationalPermissions.ROOT) ||
                                parentPermission.contains(OrganizationalPermissions.SUB_ROOT)
                    }
                    OrganizationalPermissions.SHARED_STATE_UPDATER -> {
                        parentPermission.contains(OrganizationalPermissions.ROOT) ||
                                parentPermission.contains(OrganizationalPermissions.SUB_ROOT)
                    }
                    // A set containing NONE is always rejected, even when the parent holds ROOT.
                    OrganizationalPermissions.NONE -> false
                    else -> {
                        parentPermission.contains(OrganizationalPermissions.ROOT) ||
                                parentPermission.contains(OrganizationalPermissions.SUB_ROOT)
                    }
                }
            }
            return valid
        }

    }
}
