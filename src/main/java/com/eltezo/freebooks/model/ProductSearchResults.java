package com.eltezo.freebooks.model;

/**
 * One paperback offer from getItems/compare: the store's product page, title, price and image.
 */
public class ProductSearchResults {
    /**
     * No setters. Jackson fills these private fields through the getters' property names, so JSON
     * keys must match.
     */
    private String title;
    private String price;
    private String imgUrl;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getUrl() {
        return url;
    }
}
