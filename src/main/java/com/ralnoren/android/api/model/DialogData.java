/*
 * Serializable holder for a dialog's message, title and three button labels.
 */
package com.ralnoren.android.api.model;

import java.io.Serializable;

public class DialogData implements Serializable {
    public String message;
    public String title;
    public String positiveButton;
    public String neutralButton;
    public String negativeButton;
}
