/*
 * Holds one logged-in user's profile as strings, filled either field by field through the setters
 * or all at once from a map of saved values. setPwd is the only setter that changes its input: it
 * stores the salted text from Utils.hashPwd. The map constructor copies the saved "pwd" value as
 * it stands, so loading saved data does not hash it again.
 */
package com.garrevan.driver.model;

import com.garrevan.driver.utils.Utils;

import java.util.Map;

/**
 * 登录用户: the fields that UserService saves, read back from its SharedPreferences by UserInfo(Map).
 */
public class UserInfo {
    private String userId;
    private String userName;
    private String code;
    private String pwd;
    private String tel;
    private String img;
    private String carrierStatus;
    private String isPrivate;
    private String validateKey;
    private String token;
    private String isVIP;
    private String isSetPayPassword;

    public UserInfo() {
    }

    /**
     * Keys are read as they stand, with "userid" all lowercase unlike the other keys. An absent
     * key leaves its field null, and a value stored as anything but a String makes its cast throw
     * ClassCastException.
     */
    public UserInfo(Map<String, ?> map) {
        userId = (String) map.get("userid");
        userName = (String) map.get("userName");
        code = (String) map.get("code");
        pwd = (String) map.get("pwd");
        tel = (String) map.get("tel");
        img = (String) map.get("img");
        carrierStatus = (String) map.get("carrierStatus");
        isPrivate = (String) map.get("isPrivate");
        validateKey = (String) map.get("validateKey");
        token = (String) map.get("token");
        isVIP = (String) map.get("isVIP");
        isSetPayPassword = (String) map.get("isSetPayPassword");
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPwd() {
        // Returns what setPwd stored, the "salt:hash" text, not the password as typed.
        return pwd;
    }

    /** Keeps the password only as its salted hash, which is what UserService stores. */
    public void setPwd(String pwd) {
        // Each call draws a new random salt, so setting the same password twice stores two
        // different strings; null stays null.
        this.pwd = Utils.hashPwd(pwd);
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getCarrierStatus() {
        return carrierStatus;
    }

    public void setCarrierStatus(String carrierStatus) {
        this.carrierStatus = carrierStatus;
    }

    public String getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(String isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getValidateKey() {
        return validateKey;
    }

    public void setValidateKey(String validateKey) {
        this.validateKey = validateKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIsVIP() {
        return isVIP;
    }

    public void setIsVIP(String isVIP) {
        this.isVIP = isVIP;
    }

    public String getIsSetPayPassword() {
        return isSetPayPassword;
    }

    public void setIsSetPayPassword(String isSetPayPassword) {
        this.isSetPayPassword = isSetPayPassword;
    }
}
