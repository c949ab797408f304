/*
 * Category with an id, display name and ordering value; every field is boxed and settable, so any
 * may be null. NewsDAO's POST_TERM column holds a term_id.
 */
package com.norvelia.edushi.bean;

/**
 * 资讯类型
 */
public class NewsType {
	private Long term_id;
	private String name;
	private Integer listorder;

	public NewsType() {
	}

	public NewsType(Long term_id, String name, Integer listorder) {
		this.term_id = term_id;
		this.name = name;
		this.listorder = listorder;
	}

	public Long getTerm_id() {
		return term_id;
	}

	public void setTerm_id(Long term_id) {
		this.term_id = term_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getListorder() {
		return listorder;
	}

	public void setListorder(Integer listorder) {
		this.listorder = listorder;
	}
}
