/*
 * Names the four states of a run: active, completed, failed and abandoned.
 */
package com.quadevik.nuush.data.model

enum class RunStatus { ACTIVE, COMPLETED, FAILED, ABANDONED }
