/*
 * Plain data for one row of the links tab: id, title, target address.
 */
package com.ixrilor.ust.models;

public class Link {
    public String id;
    public String title;
    public String link;

    public Link(String id, String title, String link) {
        this.id = id;
        this.title = title;
        this.link = link;
    }
}
