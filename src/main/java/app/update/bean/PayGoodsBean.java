/*
 * Holds one purchasable goods record with price, status, quota, purchase count and audit dates.
 * quota and purchasedNumber are boxed Integer values, so they can be null, and toString then
 * prints "null" for them.
 */
package app.update.bean;

public class PayGoodsBean {

    public int id;
    public String name;
    public int price;
    public int status;
    public String goodsType;
    public long createUserId;
    public long departmentId;
    public int productId;
    public Integer quota;
    public String description;
    public int addTime;
    public String addTimeUnit;
    public Integer purchasedNumber;
    public String createDate;
    public String updateDate;

    /**
     * The output starts with payGoodsBean and labels goodsType as type, so log searches must use
     * those names rather than the field names.
     */
    @Override
    public String toString() {
        return "payGoodsBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", price=" + price +
                ", status=" + status +
                ", type='" + goodsType + '\'' +
                ", createUserId=" + createUserId +
                ", departmentId=" + departmentId +
                ", productId=" + productId +
                ", quota=" + quota +
                ", description='" + description + '\'' +
                ", addTime=" + addTime +
                ", addTimeUnit='" + addTimeUnit + '\'' +
                ", purchasedNumber=" + purchasedNumber +
                ", createDate='" + createDate + '\'' +
                ", updateDate='" + updateDate + '\'' +
                '}';
    }
}
