/*
 * Stand-in for the UMeng share SDK (not served by any registry): a web page to share.
 */
package com.umeng.socialize.media;

public class UMWeb {

    private final String url;
    private String title;
    private String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The thumbnail goes only to WeChat, which this machine doesn't have. */
    public void setThumb(UMImage thumb) {
    }

    @Override
    public String toString() {
        return title + " " + description + " " + url;
    }
}
