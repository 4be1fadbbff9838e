/*
 * Private enum of three tabs, each carrying its display label.
 */
package com.beldaza.phone

enum class HubTab(val label: String) {
    LOOK("外观与宫格"),
    APPS("应用"),
    ACTIVITY("动态"),
}
