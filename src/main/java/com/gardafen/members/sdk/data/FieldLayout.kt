package com.gardafen.members.sdk.data

/** The layout data of a field under the name that some views give it. */
typealias FieldLayout = LayoutInfo
