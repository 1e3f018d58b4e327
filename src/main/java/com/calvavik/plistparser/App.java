/*
 * Plain holder for one more-apps entry: name, url, image url and description, each null until it
 * is set. MoreAppsAdapter uses these for the row text, the icon and the tap target.
 */
package com.calvavik.plistparser;

/**
 * One promoted app of the more-apps list.
 */
public class App {
	private String	name;
	private String	url;
	private String	image;
	private String	desc;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return "App [name=" + name + ", url=" + url + ", image=" + image + ", desc=" + desc + "]";
	}
}
