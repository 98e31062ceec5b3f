/*
 * Declares Checkout as an interface that has no members.
 */
package com.evrinor.payments

interface Checkout {

}
