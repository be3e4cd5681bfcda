/*
 * Steps through an array of states by posting every lifecycle call and event to one Handler, so
 * they run in that thread's queue order. The current state is looked up when each runnable runs,
 * not when it is posted. States must be assigned before start is called.
 */
package com.braroto.tovinapp.util

import android.os.Handler

class StateMachine<Event>(var handler: Handler) {

    open abstract class State<Event> {
        abstract fun didEnter()
        abstract fun willExit()
        abstract fun willReset()
        abstract fun process(event: Event)
    }

    var states: Array<State<Event>> = arrayOf()
    private var stateIndex = 0

    fun start() {
        handler.post{
            this.states[this.stateIndex].didEnter()
        }
    }

    fun reset() {
        for (state in this.states) {
            handler.post{
                state.willReset()
            }
        }
        // The index resets at once, but the willReset calls run later; a start posted right after
        // them, as restart does, runs its didEnter after all of them.
        stateIndex = 0
    }

    fun restart() {
        this.reset()
        this.start()
    }

    fun transferTo(state: State<in Event>) {
        val index = this.states.indexOf<State<in Event>>(state)
        if (index > 0) {
            handler.post{
                // The entry call is posted from inside the exit runnable, so the new state's
                // didEnter always runs after the old state's willExit.
                this.states[stateIndex].willExit()
                stateIndex = index
                handler.post{
                    this.states[stateIndex].didEnter()
                }
            }
        }
    }

    fun next() {
        handler.post{
            this.states[stateIndex].willExit()
            stateIndex += 1
            handler.post{
                this.states[stateIndex].didEnter()
            }
        }
    }

    fun post(event: Event) {
        handler.post {
            this.states[stateIndex].process(event)
        }
    }

    /**
     * The delay is in seconds. Pass the returned Runnable to cancel to drop the event before it
     * fires.
     */
    fun post(event: Event, delay: Int): Runnable {
        val runner: Runnable = Runnable { this.states[stateIndex].process(event) }
        handler.postDelayed(runner, 1000L * delay)
        return runner
    }

    fun cancel(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }
}
