/*
 * Runs a block inside a KotprefModel bulk edit; if the block throws, the edit is cancelled and the
 * exception rethrown, and otherwise the edit is committed.
 */
package com.chibatching.kotpref

/**
 * Basic bulk helper
 *
 * Use [KotprefModel.beginBulkEdit] and [KotprefModel.commitBulkEdit]
 */
fun <T : KotprefModel> T.bulk(block: T.() -> Unit) {
    beginBulkEdit()
    try {
        block()
    } catch (e: Exception) {
        cancelBulkEdit()
        throw e
    }
    commitBulkEdit()
}

/**
 * Same as bulk, but commits with blockingCommitBulkEdit.
 */
fun <T : KotprefModel> T.blockingBulk(block: T.() -> Unit) {
    beginBulkEdit()
    try {
        block()
    } catch (e: Exception) {
        cancelBulkEdit()
        throw e
    }
    blockingCommitBulkEdit()
}
