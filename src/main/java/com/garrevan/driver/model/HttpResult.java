package com.garrevan.driver.model;

/**
 * 接口返回结果: result "1" success, "2" failure, "6" session taken over; rsObj is the map, list or
 * text that the server answered.
 */
public class HttpResult {
    private String result;
    private String info;
    private Object rsObj;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Object getRsObj() {
        return rsObj;
    }

    public void setRsObj(Object rsObj) {
        this.rsObj = rsObj;
    }
}
