/*
 * Stand-in for the charging SDK (com.letang.framework.plugin.cz.LTCharge), which can't be had here.
 * It keeps the price and the text it is given and never reports a payment.
 */
package com.letang.framework.plugin.cz;

public class LTCharge {
    private static LTCharge instance;
    private int price;
    private String text;

    public static LTCharge getInstance() {
        if (instance == null) {
            instance = new LTCharge();
        }
        return instance;
    }

    public void setPrice(int price, String text) {
        this.price = price;
        this.text = text;
    }

    public int getPrice() {
        return price;
    }

    public String getText() {
        return text;
    }
}
