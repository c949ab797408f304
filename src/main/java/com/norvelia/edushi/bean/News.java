/*
 * News row stored by NewsDAO; the eleven-argument constructor takes values in NEWS column order,
 * which readEntity relies on. Boxed fields may be null and map to nullable columns, while the
 * primitive dates and image count map to NOT NULL columns.
 */
package com.norvelia.edushi.bean;

/**
 * 资讯
 */
public class News {
	/**
	 * NewsDAO overwrites this with the SQLite row id after each insert.
	 */
	private Long id;
	private Long post_term;
	private String post_title;
	private String post_author;
	private Integer comment_count;
	/**
	 * Primitive, so an unset date is written to its NOT NULL column as 0 rather than null.
	 */
	private long post_date;
	private long sort_date;
	private int imgNum;
	private String imgUrl1;
	private String imgUrl2;
	private String imgUrl3;

	public News() {
	}

	public News(Long id, Long post_term, String post_title, String post_author, Integer comment_count,
			long post_date, long sort_date, int imgNum, String imgUrl1, String imgUrl2, String imgUrl3) {
		this.id = id;
		this.post_term = post_term;
		this.post_title = post_title;
		this.post_author = post_author;
		this.comment_count = comment_count;
		this.post_date = post_date;
		this.sort_date = sort_date;
		this.imgNum = imgNum;
		this.imgUrl1 = imgUrl1;
		this.imgUrl2 = imgUrl2;
		this.imgUrl3 = imgUrl3;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getPost_term() {
		return post_term;
	}

	public String getPost_title() {
		return post_title;
	}

	public String getPost_author() {
		return post_author;
	}

	public Integer getComment_count() {
		return comment_count;
	}

	public long getPost_date() {
		return post_date;
	}

	public long getSort_date() {
		return sort_date;
	}

	public int getImgNum() {
		return imgNum;
	}

	public String getImgUrl1() {
		return imgUrl1;
	}

	public String getImgUrl2() {
		return imgUrl2;
	}

	public String getImgUrl3() {
		return imgUrl3;
	}
}
