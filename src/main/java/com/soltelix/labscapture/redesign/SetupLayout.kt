package com.soltelix.labscapture.redesign

/**
 * Shape of the setup hero: a sub line under the heading, a numbered step list
 * and the verdict lines under it, resolved from a [ScreenModel]'s branch and
 * blocks by [of].
 */
data class SetupLayout(
    /** [ScreenModel.branch] id this layout was resolved from, or `"none"`. */
    val branch: String,
    /** Hint line under the heading (`su.sub3` or `su.sub`); null when the
     *  model carries neither. */
    val sub: Block?,
    val steps: List<SetupStep>,
    /** True on the `chooseSource` branch. */
    val chooseSource: Boolean,
    /** True on the `ready` branch when the model carries `su.ready`. */
    val ready: Boolean,
    /** True on the `arrivedOffline` branch when the model carries `su.works`. */
    val works: Boolean,
    /** Lines drawn under the step list. */
    val verdictLines: List<Block>,
    /** `true` when the model carries `su.skip`. */
    val showSkip: Boolean,
    /** `true` when the model carries `src.line.change`. */
    val showChange: Boolean,
    /** `true` when the model carries `su.waive`. */
    val showWaive: Boolean,
) {
    companion object {
        /** How many steps read `done` for [branch]. */
        fun doneCount(branch: String, phone: Boolean): Int = when (branch) {
            "joinCard" -> 1
            "chooseSource" -> 0
            "arrived", "arrivedOffline" -> if (phone) 2 else 3
            "shot" -> if (phone) 1 else 2
            "connect" -> 1
            // Every other branch: all four steps are done.
            else -> 4
        }

        /**
         * Resolves [model]'s [ScreenModel.branch] (or `"none"` when it has
         * none) into a sub line, a step list and verdict lines. [eventName]
         * fills the sub line's `event` slot.
         */
        fun of(model: ScreenModel, f: ClaimFacts, eventName: String): SetupLayout {
            // A null branch becomes "none". It matches no case below, so it yields no steps and no
            // verdict lines, and doneCount gives 4.
            val branch = model.branch ?: "none"

            // On duplicate keys the last block in model.blocks wins.
            val byKey = model.blocks.associateBy { it.key }
            val phone = f.source == ClaimSource.PHONE
            val c = doneCount(branch, phone)
            // su.sub3 is given one step fewer than su.sub.
            val subKey = if (byKey.containsKey("su.sub3")) "su.sub3" else "su.sub"
            // When neither sub key is present, sub stays null and eventName goes unused.
            val sub = if (byKey.containsKey(subKey)) {
                // Worked number: "shot" from a phone gives c = 1, so su.sub gets "1" and su.sub3
                // would get "0".
                Block(
                    key = subKey,
                    args = mapOf(
                        "event" to eventName,
                        "c" to (if (subKey == "su.sub3") c - 1 else c).toString(),
                    ),
                )
            } else null

            // With no source, step 1 on joinCard and connect has no detail.
            val sourceShort = when (f.source) {
                ClaimSource.CABLE -> Block("src.cable.short")
                ClaimSource.WIFI -> Block("src.wifi.short")
                ClaimSource.PHONE -> Block("src.phone.short")
                ClaimSource.NONE -> null
            }
            // Detail for the connected step: the found/joined block, else the
            // camera name reported over cable.
            val foundDetail = blockAt(byKey, "su.found")
                ?: blockAt(byKey, "su.joined")
                ?: if (f.source == ClaimSource.CABLE) f.cameraName?.let { Block("su.found", mapOf("model" to it)) } else null
            val steps = ArrayList<SetupStep>()

            // Only these branches build steps here. chooseSource and unknown branches keep an
            // empty list.
            when (branch) {
                "joinCard", "connect" -> {
                    steps.add(SetupStep(1, StepState.Done, Block("su.s1"), sourceShort))
                    // The model must carry su.s2 on these branches or `!!` throws. The other `!!`
                    // lookups below need su.s3 and su.s4 the same way.
                    steps.add(
                        SetupStep(2, StepState.Current, blockAt(byKey, "su.s2")!!,
                            instruction = blockAt(byKey, "a.plugin") ?: blockAt(byKey, "a.join")),
                    )
                    steps.add(SetupStep(3, StepState.Todo, Block("su.s3")))
                    steps.add(SetupStep(4, StepState.Todo, Block("su.s4")))
                }
                "arrived" -> if (phone) {
                    // Phone lists number their steps 1, 3 and 4, skipping 2. Other sources number
                    // 1, 2 and 3, with su.s3 as step 2.
                    steps.add(SetupStep(1, StepState.Done, Block("su.s1"), sourceShort))
                    steps.add(
                        SetupStep(3, StepState.Done, Block("su.s3"), blockAt(byKey, "su.arrived")),
                    )
                    steps.add(
                        SetupStep(4, StepState.Current, blockAt(byKey, "su.s4")!!,
                            instruction = blockAt(byKey, "su.putting")),
                    )
                } else {
                    steps.add(SetupStep(1, StepState.Done, Block("su.connected"), foundDetail))
                    steps.add(
                        SetupStep(2, StepState.Done, Block("su.s3"), blockAt(byKey, "su.arrived")),
                    )
                    steps.add(
                        SetupStep(3, StepState.Current, blockAt(byKey, "su.s4")!!,
                            instruction = blockAt(byKey, "su.putting")),
                    )
                }
                "shot" -> {
                    val connected = blockAt(byKey, "su.connected")
                    val joined = blockAt(byKey, "su.joined")
                    if (phone) {
                        steps.add(SetupStep(1, StepState.Done, Block("su.s1"), sourceShort))
                        steps.add(
                            SetupStep(3, StepState.Current, blockAt(byKey, "su.s3")!!,
                                instruction = blockAt(byKey, "a.phoneshoot"),
                                waiting = blockAt(byKey, "wt.photo")),
                        )
                        steps.add(SetupStep(4, StepState.Todo, Block("su.s4")))
                    } else {
                        // The step 1 label falls back from su.connected to su.joined, then to
                        // su.s2.
                        steps.add(
                            SetupStep(1, StepState.Done, connected ?: joined ?: Block("su.s2"), blockAt(byKey, "su.found")),
                        )
                        steps.add(
                            SetupStep(2, StepState.Current, blockAt(byKey, "su.s3")!!,
                                instruction = blockAt(byKey, "su.press"),
                                waiting = blockAt(byKey, "wt.photo")),
                        )
                        steps.add(SetupStep(3, StepState.Todo, Block("su.s4")))
                    }
                }
            }

            // The when above has no case for these two branches, so their steps are appended here
            // to the still-empty list.
            if (branch == "arrivedOffline" || branch == "ready") {
                // The last step only reads done once the branch is ready.
                val last = if (branch == "ready") StepState.Done else StepState.Todo
                if (phone) {
                    steps.add(SetupStep(1, StepState.Done, Block("su.s1"), sourceShort))
                    steps.add(
                        SetupStep(3, StepState.Done, Block("su.s3"), blockAt(byKey, "su.arrived")),
                    )
                    steps.add(SetupStep(4, last, Block("su.s4")))
                } else {
                    steps.add(SetupStep(1, StepState.Done, Block("su.connected"), foundDetail))
                    steps.add(
                        SetupStep(2, StepState.Done, Block("su.s3"), blockAt(byKey, "su.arrived")),
                    )
                    steps.add(SetupStep(3, last, Block("su.s4")))
                }
            }

            // Missing blocks are dropped, so ready yields zero to three lines. su.keepopen is
            // taken over su.keepopenoff when both are present.
            val verdict = when (branch) {
                "arrivedOffline" -> listOfNotNull(blockAt(byKey, "su.offp"))
                "ready" -> listOfNotNull(
                    blockAt(byKey, "su.readyp"), blockAt(byKey, "su.keepopen") ?: blockAt(byKey, "su.keepopenoff"), blockAt(byKey, "su.readyu"),
                )
                else -> emptyList()
            }

            return SetupLayout(
                branch = branch,
                sub = sub,
                steps = steps,
                chooseSource = branch == "chooseSource",
                ready = branch == "ready" && byKey.containsKey("su.ready"),
                works = branch == "arrivedOffline" && byKey.containsKey("su.works"),
                verdictLines = verdict,
                showSkip = byKey.containsKey("su.skip"),
                showChange = byKey.containsKey("src.line.change"),
                showWaive = byKey.containsKey("su.waive"),
            )
        }

        /**
         * Null when the key is absent.
         */
        private fun blockAt(byKey: Map<String, Block>, k: String): Block? = byKey[k]
    }
}
