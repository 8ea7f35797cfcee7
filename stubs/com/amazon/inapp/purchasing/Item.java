// Stand-in for Amazon's in-app purchasing SDK: an item's details.
package com.amazon.inapp.purchasing;

public class Item {
    private final String price;
    private final String title;

    public Item(String price, String title) {
        this.price = price;
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
