/*
 * Three states a step can be in: done, current or still to do.
 */
package com.soltelix.labscapture.redesign

enum class StepState { Done, Current, Todo }
