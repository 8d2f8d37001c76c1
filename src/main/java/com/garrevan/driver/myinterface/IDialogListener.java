/*
 * Callback interface whose implementers supply one method that takes no arguments.
 */
package com.garrevan.driver.myinterface;

public interface IDialogListener {

    void sureListener();
}
