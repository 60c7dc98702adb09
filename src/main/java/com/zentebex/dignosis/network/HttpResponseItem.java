/*
 * Result of one request: a response code, an optional message, and list items that are handed to
 * the ResultCallback.
 */
package com.zentebex.dignosis.network;

import com.zentebex.dignosis.core.ListItem;

import java.util.ArrayList;
import java.util.List;

public class HttpResponseItem {

	private List<ListItem> items = null;

	private String message = null;

	/**
	 * Stays 0 unless set.
	 */
	private int responseCode;

	public List<ListItem> getItems() {
		return this.items;
	}

	public String getMessage() {
		return this.message;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public void setItems(List<ListItem> items) {
		this.items = items;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Creates the list on the first add, so getItems returns null until an item is added or a list
	 * is set.
	 */
	public void addItem(ListItem item) {
		if (this.items == null) {
			this.items = new ArrayList<ListItem>();
		}

		this.items.add(item);
	}

	@Override
	public String toString() {
		return "HttpResponseItem{" +
				"responseCode=" + responseCode +
				", items=" + items +
				", message='" + message + '\'' +
				'}';
	}
}
