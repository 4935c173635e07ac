/*
 * Jackson binding holder: the plural JSON property userSpaceDetails maps to the singular-named
 * field holding UserSpaceDetail entries.
 */
package com.taltevik.jss.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserSpaceDetailList {

	@JsonProperty("userSpaceDetails")
	private List<UserSpaceDetail> userSpaceDetail;

	public List<UserSpaceDetail> getUserSpaceDetail() {
		return userSpaceDetail;
	}

	public void setUserSpaceDetail(List<UserSpaceDetail> userSpaceDetail) {
		this.userSpaceDetail = userSpaceDetail;
	}
	

}
