/*
 * Serializable wrapper around a single ArrayList of MyPlanNode, stored and returned as the same
 * reference.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class PassByNote implements Serializable {
	private ArrayList<MyPlanNode> list;

	public ArrayList<MyPlanNode> getList() {
		return list;
	}

	public void setList(ArrayList<MyPlanNode> list) {
		this.list = list;
	}

}
