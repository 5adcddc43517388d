// Stand-in for the game SDK, a sign-in and billing service not to be had here.
package cn.gundam.sdk.shell.open;

/** An order as the SDK reports it back: the app's order id and amount; this stand-in has no pay ways. */
public class OrderInfo {
    private final String orderId;
    private final String orderAmount;

    public OrderInfo(String orderId, String orderAmount) {
        this.orderId = orderId;
        this.orderAmount = orderAmount;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public int getPayWay() {
        return 0;
    }
}
