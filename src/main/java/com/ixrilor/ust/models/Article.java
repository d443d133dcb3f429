/*
 * Plain data for one article, Serializable so it can be put in a Bundle or Intent; test replies
 * give isPaid as "1" or "0", with an empty iapId when free.
 */
package com.ixrilor.ust.models;

import java.io.Serializable;

public class Article implements Serializable {
    public String id;
    public String title;
    public String image;
    public String content;
    public String isPaid;
    public String iapId;

    public Article(String id, String title, String image, String content, String isPaid, String iapId) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.content = content;
        this.isPaid = isPaid;
        this.iapId = iapId;
    }
}
