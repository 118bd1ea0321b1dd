/*
 * Three row kinds: normal row, inline ad and edit button.
 */
package com.ralnoren.android.api.model;

public enum RowType {
    NORMAL_ROW,
    INLINE_AD,
    EDIT_BUTTON,
}
