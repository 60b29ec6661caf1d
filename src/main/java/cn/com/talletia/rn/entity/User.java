/*
 * Holds a logged-in user's account data. create() builds it from JSON and toJson() writes it back,
 * both through one shared Gson instance. Several getters fall back between overlapping fields:
 * phone falls back to mobile, userId to uid, and userName to the phone result. Callers therefore
 * get a value whichever field the JSON filled. Bound-account data sits in the nested FnAccount and
 * is read through getters that check for null.
 */
package cn.com.talletia.rn.entity;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * 登录成功用户实体类
 */
public class User {


    public String userName;    //登录用户名

    public String phone;

    public String token;   //帐号内部使用的token

    public String country;

    public String email;

    public String userId;    //帐号id

    public String accountId;

    public String nickname;    //昵称

    public String imgUrl;

    public String loginNameFlag;   //登录名。可能是手机号，也可能是邮箱

    //用于微信判断
    public String wxOpenId;
    public String wxUnionId;
    public String wxNickName;  //微信昵称
    public String wxImgUrl;

    public boolean wechatIn = false;//是否是微信登录
    public boolean zteAuthed = false;

    /**
     * Because it is static, Gson leaves it out of the JSON by default, and every create and toJson
     * call shares this one instance.
     */
    public static Gson gson = new Gson();

    //绑定的账号信息
    public FnAccount fnAccount;
    //手机号码字段
    public String mobile;
    public String uid;    //帐号id


    /**
     * Nested bound-account record; by default Gson fills it from a nested JSON object under the
     * fnAccount key.
     */
    public static class FnAccount{
        public String uid;
        public String username;
    }

    /**
     * Malformed JSON makes Gson throw JsonSyntaxException; fields absent from the JSON keep their
     * declared defaults, such as wechatIn false.
     */
    public static User create(String json) {
        return gson.fromJson(json, User.class);
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * 被绑后的username
     */
    public String getBindedName() {
        // Gives the same result as getFnUserName: null when no account is bound.
        return fnAccount == null ? null : fnAccount.username;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    /**
     * 绑定的账号信息
     */
    public FnAccount getFnAccount() {
        return fnAccount;
    }

    /**
     * 被绑后的uid
     */
    public String getFnUid() {
        return fnAccount == null ? null : fnAccount.uid;
    }

    /**
     * 被绑后的username
     */
    public String getFnUserName() {
        return fnAccount == null ? null : fnAccount.username;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLoginNameFlag() {
        return loginNameFlag;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOpenid() {
        return wxOpenId;
    }

    public String getPhone() {
        // Falls back to mobile when phone is null or empty, e.g. phone "" with mobile "x" returns
        // "x".
        return TextUtils.isEmpty(phone) ? mobile:phone;
    }

    public String getToken() {
        return token;
    }

    public String getUnionid() {
        return wxUnionId;
    }

    public String getUserId() {
        // Only null triggers the fallback; an empty userId is returned as is, unlike the TextUtils
        // checks in getPhone and getUserName.
        return userId == null ? uid : userId;
    }

    public String getUserName() {
        // Chains through getPhone, so with userName and phone both empty it returns mobile, which
        // may itself be null.
        return TextUtils.isEmpty(userName) ? getPhone() : userName;
    }

    public String getWechatImgUrl() {
        return wxImgUrl;
    }

    public String getWechatNick() {
        return wxNickName;
    }

    /**
     *  判断是否有绑定账号
     * @return true:有 false:空
     */
    public boolean isBindAccount() {
        // True only when a bound account exists and its username is non-empty; a bound uid alone
        // does not count.
        return (fnAccount != null && !TextUtils.isEmpty(fnAccount.username));
    }

    public boolean isWechatIn() {
        return wechatIn;
    }

    public boolean isZteAuth() {
        return zteAuthed;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLoginNameFlag(String loginNameFlag) {
        this.loginNameFlag = loginNameFlag;
    }


    public void setToken(String token) {
        this.token = token;
    }


    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setWechatIn(boolean wechatIn) {
        this.wechatIn = wechatIn;
    }

    public void setZteAuth(boolean zteAuth) {
        this.zteAuthed = zteAuth;
    }

    /**
     * Serializes every instance field, token included.
     */
    public String toJson() {
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        // fnAccount is printed through FnAccount's default Object.toString, so it shows a class
        // name and hash rather than uid and username.
        return "{" + "userName='" + userName + '\'' +
                ", phone='" + phone + '\'' +
                ", token='" + token + '\'' +
                ", email='" + email + '\'' +
                ", userId='" + userId + '\'' +
                ", accountId='" + accountId + '\'' +
                ", nickname='" + nickname + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", wxOpenId='" + wxOpenId + '\'' +
                ", wxUnionId='" + wxUnionId + '\'' +
                ", wxNickName='" + wxNickName + '\'' +
                ", wxImgUrl='" + wxImgUrl + '\'' +
                ", wechatIn=" + wechatIn +
                ", zteAuthed=" + zteAuthed +
                ", fnAccount=" + fnAccount +
                ", mobile='" + mobile + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
