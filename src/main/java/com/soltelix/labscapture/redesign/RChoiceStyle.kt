/*
 * Two style values, Primary and Secondary, carrying no data of their own.
 */
package com.soltelix.labscapture.redesign

enum class RChoiceStyle { Primary, Secondary }
