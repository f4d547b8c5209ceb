// Stand-in for Compose-Android's testTagsAsResourceId semantics flag (exposes test tags as view ids).
package androidx.compose.ui.semantics

val TestTagsAsResourceId = SemanticsPropertyKey<Boolean>("TestTagsAsResourceId", mergePolicy = { parent, _ -> parent })

var SemanticsPropertyReceiver.testTagsAsResourceId by TestTagsAsResourceId
