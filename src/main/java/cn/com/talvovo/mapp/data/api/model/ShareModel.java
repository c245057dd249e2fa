/*
 * A plain mutable holder for share content: text fields (title, short subtitle, content, summary),
 * three URLs and a UMImage that is already built. It has no constructor arguments and no
 * validation, so each field stays null until its setter is called.
 */
package cn.com.talvovo.mapp.data.api.model;

import com.umeng.socialize.media.UMImage;

public class ShareModel {
    private String title;
    private String url;
    private String content;
    private String imageUrl;
    private String summary;
    /**
     * Held apart from imageUrl, and nothing here keeps the two consistent.
     */
    private UMImage image;

    /**
     * Stored separately from url; neither one is derived from or checked against the other here.
     */
    private String targetUrl;

    private String subtitle; //分享的短标题

    public String getTitle() {
        return title;
    }

    public void setImage(UMImage image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public UMImage getImage() {
        return image;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
