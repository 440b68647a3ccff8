/*
 * Represents a whole program: its title, description, file path, int screenshot and an ordered
 * list of days, each holding sections of content. It also keeps a running total of time spent
 * outside the app. A map from content id to Content is filled lazily so that getContent does not
 * have to rescan the nested lists.
 */
package com.lanlalix.android.rem.api.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class REM implements Serializable{

    private String title;
    private String description;
    private String filePath;
    private int screenshot;
    private long dedicatedTimeOutsideApp;
    private List<Day> days;
    //local cache
    private Map<Integer, Content> cache;

    public REM(String title, String description, String filePath, int screenshot, List<Day> days){
        this.title = title;
        this.description = description;
        this.filePath = filePath;
        this.screenshot = screenshot;
        this.days = days;
        cache = new HashMap<>();
    }

    public String getTitle(){
        return title;
    }

    public String getDescription(){
        return description;
    }

    public String getFilePath(){
        return filePath;
    }

    public int getScreenshot(){
        return screenshot;
    }

    public List<Day> getDays(){
        return days;
    }

    public long getDedicatedTimeOutsideApp() {
        return dedicatedTimeOutsideApp;
    }

    public void setDedicatedTimeOutsideApp(long dedicatedTimeOutsideApp) {
        this.dedicatedTimeOutsideApp = dedicatedTimeOutsideApp;
    }

    /**
     * Adds to the running total instead of replacing it, unlike setDedicatedTimeOutsideApp. A
     * negative argument lowers the total.
     */
    public void addDedicatedTimeOutsideApp(long dedicatedTimeOutsideApp) {
        this.dedicatedTimeOutsideApp += dedicatedTimeOutsideApp;
    }

    /**
     * Checks the cache first, then walks days, sections and contents in order and caches the first
     * item whose id matches, so with duplicate ids the earliest item wins. An id that is not found
     * returns null and is not cached, so every later lookup of that id scans everything again.
     */
    public Content getContent(int id){
        //from cache
        Content content = cache.get(id);
        if(content != null) return content;
        //otherwise find in days and cache
        for(Day d : days){
            for(Section s : d.getSections()){
                for(Content c : s.getContents()){
                    if(c.getId() == id){
                        cache.put(c.getId(), c);
                        return c;
                    }
                }
            }
        }

        return null;
    }
}
