/*
 * Feature switches and a version number. Each field keeps its default of false or 0 until it is
 * assigned.
 */
package com.ralvirix.common.bean;

public class Configuration {


    public boolean newVipCourse;
    public int versions;
    public boolean role; //true: 公共英语登录返回角色
    public boolean errorGuide; //错题指导功能开关
    public boolean errorBookNewLabel; //是否使用新标签
    public boolean errorBookLearnAnalogy; //是否展示类比表达;false:类比表达,true:学习类比表达
    public boolean setUpPassword;//是否设置密码

}
