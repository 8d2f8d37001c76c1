/*
 * Callback interface whose one method receives an int position from its caller.
 */
package com.garrevan.driver.myinterface;

public interface IInterface {

    void iListener(int position);
}
