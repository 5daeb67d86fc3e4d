// Stand-in for the QuickBlox Android SDK 1.x: a user account (plain fields, so Gson can write and read it).
package com.quickblox.module.users.model;

import com.quickblox.internal.core.helper.StringifyArrayList;

import java.util.Date;

/**
 * This stub lacks several fields of the SDK's user, such as phone and the Facebook, Twitter and
 * external ids.
 */
public class QBUser {
	private Integer id;
	private String login, email, password, fullName, website;
	private Integer fileId;
	private StringifyArrayList<String> tags = new StringifyArrayList<String>();
	public Date createdAt, lastRequestAt; // set by the server

	public QBUser() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public StringifyArrayList<String> getTags() {
		return tags;
	}

	public void setTags(StringifyArrayList<String> tags) {
		this.tags = tags;
	}

	public Integer getFileId() {
		return fileId;
	}

	public void setFileId(Integer fileId) {
		this.fileId = fileId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getLastRequestAt() {
		return lastRequestAt;
	}

	/** Copies every field into target; target keeps its password when this one has none. */
	public void copyFieldsTo(QBUser target) {
		target.id = id;
		target.login = login;
		target.email = email;
		if (password != null) target.password = password;
		target.fullName = fullName;
		target.website = website;
		target.fileId = fileId;
		target.tags = new StringifyArrayList<String>();
		target.tags.addAll(tags);
		target.createdAt = createdAt;
		target.lastRequestAt = lastRequestAt;
	}

	@Override
	public String toString() {
		return "QBUser{id=" + id + ", login=" + login + ", email=" + email + ", fullName=" + fullName + ", fileId=" + fileId
				+ ", tags=" + tags + ", lastRequestAt=" + lastRequestAt + "}";
	}
}
