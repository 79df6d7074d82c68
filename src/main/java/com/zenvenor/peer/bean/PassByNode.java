/*
 * Serializable holder pairing two lists of MyPlanNode, one for pass-by nodes and one for plan
 * nodes; each setter stores the given list by reference.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;
import java.util.List;

public class PassByNode implements Serializable {
	private List<MyPlanNode> passByNodes;

	private List<MyPlanNode> planNodes;

	public List<MyPlanNode> getPassByNodes() {
		return passByNodes;
	}

	public void setPassByNodes(List<MyPlanNode> passByNodes) {
		this.passByNodes = passByNodes;
	}

	public List<MyPlanNode> getPlanNodes() {
		return planNodes;
	}

	public void setPlanNodes(List<MyPlanNode> planNodes) {
		this.planNodes = planNodes;
	}

}
