/*
 * Carousel entry stored by BarnerNewsDAO; the four-argument constructor takes values in the
 * table's column order, and setId lets the DAO write back the row id after insert.
 */
package com.norvelia.edushi.bean;

/**
 * 轮播图资讯
 */
public class BarnerNews {
	private Long id;
	private String term;
	private String post_title;
	private String imgUrl1;

	public BarnerNews() {
	}

	public BarnerNews(Long id, String term, String post_title, String imgUrl1) {
		this.id = id;
		this.term = term;
		this.post_title = post_title;
		this.imgUrl1 = imgUrl1;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTerm() {
		return term;
	}

	public String getPost_title() {
		return post_title;
	}

	public String getImgUrl1() {
		return imgUrl1;
	}
}
