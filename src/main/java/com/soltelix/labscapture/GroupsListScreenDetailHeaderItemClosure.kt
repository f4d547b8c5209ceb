/*
 * Builds the lazy-grid item for a group's detail view, stacking the header, optional action
 * buttons, and up to four text lines in one column with 14dp between children. The button
 * callbacks only set the caller-owned showQr and showNumbers states to true, and nothing here sets
 * them back to false. The content depends entirely on the fields of GroupDetailState that are read
 * at composition time.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The grid item: header, buttons, the others line, notices, and the empty state. */
internal fun GroupsListScreenDetailHeaderItemClosure(
    store: AppStore,
    state: GroupDetailState,
    showQr: MutableState<Boolean>,
    showNumbers: MutableState<Boolean>,
): @Composable LazyGridItemScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        DetailHeader(store, state)
        // A pile has no action buttons, so in that case this item can never raise the QR or
        // numbers flags.
        if (!state.isPile) {
            DetailButtons(
                state = state,
                onShowQr = { showQr.value = true },
                onShowNumbers = { showNumbers.value = true },
            )
        }
        // othersLine, notice and problem each appear only when non-null, always in this order, and
        // each has its own test tag.
        state.othersLine?.let {
            Text(
                text = it,
                modifier = Modifier.testTagId("group.detail.others"),
                color = Color(0xFF5F6F7A),
                fontSize = 13.sp,
            )
        }
        state.notice?.let {
            Text(
                text = it,
                modifier = Modifier.testTagId("group.detail.notice"),
                color = Brand.tealText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        state.problem?.let {
            Text(
                text = it,
                modifier = Modifier.testTagId("group.detail.problem"),
                color = Brand.warnText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The empty message shows below the header rather than replacing it. With zero rows, a
        // pile reads NOTHING_UNGROUPED and any other group reads NO_PHOTOS_ON_THIS_PHONE.
        if (state.rows.isEmpty()) {
            val text = if (state.isPile) {
                GroupDetailModel.NOTHING_UNGROUPED
            } else {
                GroupDetailModel.NO_PHOTOS_ON_THIS_PHONE
            }
            Text(
                text = text,
                modifier = Modifier.testTagId("group.detail.empty"),
                color = Color(0xFF5F6F7A),
                fontSize = 14.sp,
            )
        }
    }
}
