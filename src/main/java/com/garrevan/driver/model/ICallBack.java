/*
 * Takes a request's HttpResult. LocationService's callback treats null as a connection failure.
 */
package com.garrevan.driver.model;

public interface ICallBack {

    void execute(HttpResult result);
}
