/*
 * Tests three behaviours of the state machine: actions are routed by each sub-machine's
 * listeningForActionTypes, the machine survives an exception thrown in handleAction, and
 * askToDestroy gathers excuses. Every test starts its machine behind a Portal with startMachine.
 * It then reads sub-machine state back through that portal.
 */
package com.evrinor.common.statemachine

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class StateMachineTest {
    @Test
    fun actionsReachTheSubMachineListeningForThemAndTheStateComesBackThroughThePortal() = runBlocking {
        // Two WorkSubMachine instances sit under different identifiers. One listens only for Add
        // and the other only for StartWork, so Add reaches only "WorkState".
        val (portal, _) = startMachine {
            registerSubMachine(WorkSubMachine(this, "WorkState", listOf(Add::class)))
            registerSubMachine(WorkSubMachine(this, "Other", listOf(StartWork::class)))
        }
        portal.send(Add(2))
        portal.send(Add(3))
        assertEquals(5, portal.awaitWork { it.count == 5 }.count)
        // "Other" still holds its initial count of 0, which shows that Add was never delivered to
        // it.
        assertEquals(0, (portal.currentState().submachineStates["Other"] as WorkState).count)
    }

    @Test
    fun anActionThatThrowsInASubMachineLeavesTheMachineTakingTheNextOne() = runBlocking {
        val (portal, _) = startMachine { registerSubMachine(WorkSubMachine(this)) }
        // A progress update for an operation that never started throws in the sub-machine.
        runCatching { portal.send(AdvanceWork(99u)) }
        // The timeout turns a machine that stopped taking actions into a failure instead of a hung
        // test.
        withTimeout(10_000) { portal.send(Add(2)) }
        assertEquals(2, portal.awaitWork { it.count == 2 }.count)
    }

    @Test
    fun askToDestroyCollectsTheExcusesOfEverySubMachine() = runBlocking {
        val (_, environment) = startMachine {
            registerSubMachine(WorkSubMachine(this, "A", excuse = "saving A"))
            registerSubMachine(WorkSubMachine(this, "B"))
            registerSubMachine(WorkSubMachine(this, "C", excuse = "uploading C"))
        }
        val machine = environment.stateMachine
        // A second sub-machine under a taken identifier is refused and takes no part afterwards.
        assertFailsWith<RuntimeException> { machine.registerSubMachine(WorkSubMachine(machine, "A", excuse = "again")) }
        // Only A and C were given an excuse, and B returns an empty list. The rejected duplicate's
        // "again" is absent, and the messages arrive in the order the sub-machines were
        // registered.
        assertEquals(listOf("saving A", "uploading C"), machine.askToDestroy(machine.currentState()).map { it.message })
    }
}
