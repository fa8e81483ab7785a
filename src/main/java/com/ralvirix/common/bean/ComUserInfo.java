package com.ralvirix.common.bean;

import java.util.List;

/**
 * 用户信息
 */
public class ComUserInfo {
    public String accountStatus;//学生账号状态
    public String nickname;//昵称
    public String phoneNumber;//手机号
    public String password;//密码
    public int charactar;
    public int isBinding;
    public int isFree;//是否免费
    public int roleId;//角色ID
    public String name; //姓名
    public int quantity;
    public String city;//地区
    public String deadLine; //学生账号到期时间
    public String province;//省份
    public int serviceNumber;
    public String grade;//年级
    public String headPortrait; //头像
    public String birth;//生日
    public String paymentDate; //支付时间
    public String county; //县区
    /**
     * roleName and roleKey start as empty strings, not null.
     */
    public String roleName = ""; //角色的中文
    public String roleKey = ""; // 角色的key
    public String school;//学校
    public String userId;//用户唯一标识
    public String unionid;//微信唯一标识
    public String duration;//课程时长
    public int sex;//性别
    public List<String> permissions;//功能域代码（users/me 的 permissions[]）
    public List<UserStatus> userStatus;//用户状态

    /**
     * 用户状态
     */
    public static class UserStatus {
        /**
         * createTime and updateTime are boxed Long and may be null. Unboxing a null one throws
         * NullPointerException.
         */
        public Long createTime;
        public int id;
        public String status;
        public Long updateTime;
        public String userId;
    }
}
