/*
 * Action delivering a retrieved memento user, which may be null.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.memento.common.model.MementoUser

data class MementoUserRetrieved(val mementoUser: MementoUser?) : MementoUserAction()
