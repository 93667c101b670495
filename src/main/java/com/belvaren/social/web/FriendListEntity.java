/*
 * Parses one JSON page of friends: the superclass parses its own fields first, then each object of
 * the "data" array becomes a Friend, kept in array order.
 */
package com.belvaren.social.web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FriendListEntity extends SocialEntity {
	private List<Friend> friends = new ArrayList<Friend>();

	public List<Friend> getFriends() {
		return friends;
	}

	@Override
	public void parse(JSONObject json) throws Exception {
		super.parse(json);
		// data is the array of friends of this page
		JSONArray array = json.getJSONArray("data");
		// A new list on each parse, so a repeat parse replaces rather than appends; a missing
		// "data" key throws on the line above, which leaves the old list in place.
		friends = new ArrayList<Friend>();
		for (int i = 0; i < array.length(); i++) {
			Friend friend = new Friend();
			friend.parse(array.getJSONObject(i));
			friends.add(friend);
		}
	}

}
