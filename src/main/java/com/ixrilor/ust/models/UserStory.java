/*
 * Plain data for one user story, Serializable so it can be put in a Bundle; the detail shows age
 * after "Date:" and location after "Location:".
 */
package com.ixrilor.ust.models;

import java.io.Serializable;

public class UserStory implements Serializable {
    public String id;
    public String title;
    public String location;
    public String age;
    public String image;
    public String content;

    public UserStory(String id, String title, String location, String age, String image, String content) {
        this.id = id;
        this.title = title;
        this.location = location;
        this.age = age;
        this.image = image;
        this.content = content;
    }
}
