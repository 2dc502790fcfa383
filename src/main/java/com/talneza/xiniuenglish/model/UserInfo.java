/*
 * Plain data holder for the logged-in user's profile: one private field per value with a getter
 * and setter each, so a JSON mapper can create it with the no-argument constructor and fill it by
 * property name.
 */
package com.talneza.xiniuenglish.model;

/**
 * 用户信息，由 fastjson 从后台的 user 对象填充（需要无参构造和 getter/setter）
 */
public class UserInfo {
    private String id;
    private String name;                // 未填写资料前为 null
    private String tel;
    private int sex;                    // 1 男 2 女
    private String birthday;            // yyyy-MM-dd
    /**
     * The current book is kept as an id and a display name that are set separately. Nothing here
     * keeps the two in step.
     */
    private String nowBookID;
    private String nowBookName;
    /**
     * Like sex, this int stays 0 when the JSON gives no value for it.
     */
    private int userPracticeWordNum;
    private String headPortrait;        // 以 "/" 开头，拼在 appIpUpload 后面

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getNowBookID() {
        return nowBookID;
    }

    public void setNowBookID(String nowBookID) {
        this.nowBookID = nowBookID;
    }

    public String getNowBookName() {
        return nowBookName;
    }

    public void setNowBookName(String nowBookName) {
        this.nowBookName = nowBookName;
    }

    public int getUserPracticeWordNum() {
        return userPracticeWordNum;
    }

    public void setUserPracticeWordNum(int userPracticeWordNum) {
        this.userPracticeWordNum = userPracticeWordNum;
    }

    public String getHeadPortrait() {
        return headPortrait;
    }

    public void setHeadPortrait(String headPortrait) {
        this.headPortrait = headPortrait;
    }
}
